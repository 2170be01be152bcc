import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Drives the game as the emulator does: the MIDlet is made once, frames are painted into an
 * off-screen 128x143 image on the emulator's event thread (as its own repaints are), and keys go
 * through the canvas. The headless emulator never paints by itself, so nothing moves between
 * frames, until live() lets it paint the game as its window does.
 */
class Game {

	static final int FIRE = -5;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int UP = -1;
	static final int DOWN = -2;

	static Image screen;
	static boolean live;

	/**
	 * From here on the emulator paints the game at the game's own pace, and a frame is a wait.
	 */
	static void live() {
		Emulator.live(cMIDlet.instance);
		live = true;
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	static void frame() {
		if (live) {
			sleep(BlockBreakerCanvas.frameMillis);
			return;
		}
		final Throwable[] failure = new Throwable[1];
		final boolean[] done = new boolean[1];
		// Anonymous, not a lambda: the emulator's class rewriter reads no invokedynamic.
		Display.getDisplay(cMIDlet.instance).callSerially(new Runnable() {
			public void run() {
				try {
					cMIDlet.game.paint(screen.getGraphics());
				} catch (Throwable t) {
					failure[0] = t;
				}
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			while (!done[0]) {
				try {
					done.wait();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
		if (failure[0] instanceof RuntimeException) {
			throw (RuntimeException) failure[0];
		} else if (failure[0] != null) {
			throw (Error) failure[0];
		}
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			frame();
		}
	}

	/**
	 * Runs frames at the game's own pace until it shows state, for 20 s at most.
	 */
	static void until(int state) {
		long end = System.currentTimeMillis() + 20000;
		while (BlockBreakerCanvas.screenState != state && System.currentTimeMillis() < end) {
			frame();
			if (!live) {
				sleep(BlockBreakerCanvas.frameMillis);
			}
		}
		assertEquals(state, BlockBreakerCanvas.screenState);
	}

	/**
	 * A soft key, as the emulator hands it over: the command shown on that side.
	 */
	static void soft(boolean left) {
		cMIDlet.game.commandAction(left ? BlockBreakerCanvas.leftCommand : BlockBreakerCanvas.rightCommand,
				cMIDlet.game);
		frame();
		frame();
	}

	/**
	 * Turns a dialog page, or skips the dialog, once it takes keys.
	 */
	static void turnPage(boolean skip) {
		for (int i = 0; i < 20 && BlockBreakerCanvas.stateTicks < 10; i++) {
			frame();
		}
		if (skip) {
			soft(true);
		} else {
			press(FIRE);
		}
	}

	/**
	 * A tap as a player makes it: a frame sees the key down, the next one sees it up.
	 */
	static void press(int keyCode) {
		cMIDlet.game.keyPressed(keyCode);
		frame();
		cMIDlet.game.keyReleased(keyCode);
		frame();
	}

	/**
	 * Starts the MIDlet and runs the loading frames up to the sound question.
	 */
	static void boot() {
		if (cMIDlet.instance == null) {
			screen = Image.createImage(128, 143);
			new cMIDlet();
			for (int i = 0; i < 300 && BlockBreakerCanvas.screenState != -2; i++) {
				frame();
			}
		}
	}

	/**
	 * Starts the MIDlet and answers the sound question, to the main menu.
	 */
	static void menu() {
		boot();
		press(FIRE);
		frame();
	}

	/**
	 * Breaks every tile as a power ball's hit does, the paddle following the ball, reads the
	 * dialogs that follow, and stops when the table's fireworks start.
	 */
	static void clearTable() {
		Level level = BlockBreakerCanvas.level;
		for (int i = 0; i < 300 && BlockBreakerCanvas.screenState != 50; i++) {
			for (int x = 0; x < Level.width; x++) {
				for (int y = 0; y < Level.height; y++) {
					if (level.tiles[x][y] != 0) {
						level.applyTile(x + Level.originX, y + Level.originY, true, 0, false, false);
					}
				}
			}
			if (BlockBreakerCanvas.screenState == 33) {
				turnPage(false);
			} else {
				BlockBreakerCanvas.paddle.posX = BlockBreakerCanvas.balls[0].x;
				frame();
			}
		}
	}

	/**
	 * Sends the ball out under the table, away from the paddle, until play sees it lost.
	 */
	static void loseBall() {
		Ball ball = BlockBreakerCanvas.balls[0];
		BlockBreakerCanvas.paddle.posX = 4000;
		ball.x = 28000;
		ball.y = 35000;
		ball.dx = 0;
		ball.dy = 1024;
		for (int i = 0; i < 10 && BlockBreakerCanvas.screenState == 5; i++) {
			frame();
		}
	}

	/**
	 * Plays to table level with its ball launched: the first time through the main menu's new
	 * game, then as state 70 starts the next table.
	 */
	static void table(int level) {
		boot();
		if (BlockBreakerCanvas.balls == null) {
			for (int i = 0; i < 10 && BlockBreakerCanvas.screenState != 20; i++) {
				press(FIRE);
			}
			BlockBreakerCanvas.cursor = 0;
			for (int i = 0; i < 20 && BlockBreakerCanvas.screenState != 5; i++) {
				press(FIRE);
			}
		}
		BlockBreakerCanvas.startLevel(level);
		launch();
	}

	/**
	 * Reads the table's dialogs, passes its card and launches the ball.
	 */
	static void launch() {
		for (int i = 0; i < 200 && BlockBreakerCanvas.phase < 2; i++) {
			if (BlockBreakerCanvas.screenState == 33 && BlockBreakerCanvas.stateTicks < 10) {
				frame();
			} else {
				press(FIRE);
			}
		}
	}
}
