import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class PaddleTest {

	Paddle paddle;
	Ball ball;

	@Before
	public void playTheFirstTable() {
		Game.table(0);
		paddle = BlockBreakerCanvas.paddle;
		ball = BlockBreakerCanvas.balls[0];
	}

	/**
	 * Catches a pickup of the given kind, dropped onto the paddle as a broken tile drops it.
	 */
	void catchPickup(int kind) {
		BlockBreakerCanvas.spawnPickup(kind + 1, paddle.posX, 25600);
		for (int i = 0; i < 30 && BlockBreakerCanvas.dropCount > 0; i++) {
			Game.frame();
		}
	}

	/**
	 * Held left, the paddle runs to the wall and stops there; the magnet pickup makes it hold a
	 * ball that lands on it until fire sends it up; with the laser, fire sends two shots up into
	 * the tiles above.
	 */
	@Test
	public void runsToTheWallHoldsABallWithTheMagnetAndFiresTheLaser() {
		cMIDlet.game.keyPressed(Game.LEFT);
		Game.frames(30);
		cMIDlet.game.keyReleased(Game.LEFT);
		Game.frame();
		assertEquals(2560, paddle.getLeft());

		catchPickup(3);
		ball.x = paddle.posX + 1024;
		ball.y = 27000;
		ball.dx = 0;
		ball.dy = 512;
		for (int i = 0; i < 20 && paddle.heldBall == null; i++) {
			Game.frame();
		}
		assertSame(ball, paddle.heldBall);
		Game.frames(3);
		assertEquals(paddle.posX + 1024, ball.x);
		Game.press(Game.FIRE);
		assertNull(paddle.heldBall);
		assertTrue(ball.dy < 0);

		// The ball is parked low on the right, where it meets no tile.
		ball.x = 28000;
		ball.y = 26000;
		ball.dx = 0;
		ball.dy = 0;
		catchPickup(8);
		Level level = BlockBreakerCanvas.level;
		int col = (paddle.getRight() - 512 - 2560) / 2560 - Level.originX;
		int row = Level.height - 1;
		while (level.tiles[col][row] == 0) {
			row--;
		}
		int tile = level.tiles[col][row];
		Game.press(Game.FIRE);
		assertTrue(Paddle.rightY[0] > 0);
		for (int i = 0; i < 40 && Paddle.rightY[0] > 0; i++) {
			Game.frame();
		}
		assertEquals(-1, Paddle.rightY[0]);
		assertNotEquals(tile, level.tiles[col][row]);
	}

	/**
	 * Each frame the key is held takes a larger step; turning round starts again from the
	 * smallest, and a frame without a move leaves the paddle still.
	 */
	@Test
	public void speedsUpWhileHeldAndStartsAgainOnTurning() {
		int x = paddle.posX;
		paddle.move(true);
		paddle.move(true);
		paddle.move(true);
		assertEquals(x + 512 + 768 + 1024, paddle.posX);
		paddle.move(false);
		assertEquals(-512, paddle.facing);
		paddle.update();
		paddle.update();
		assertEquals(0, paddle.facing);
	}

	/**
	 * A paddle already past a wall does not move, so the leaving paddle of state 50 can go off
	 * the table.
	 */
	@Test
	public void doesNotMoveFromPastAWall() {
		paddle.posX = 32000;
		paddle.move(true);
		assertEquals(32000, paddle.posX);
	}

	/**
	 * Out after a lost life, the paddle rises back and its timer runs down to the respawn; power
	 * hits last 300 frames; the no-power pickup sets noPowerHits, which Level reads.
	 */
	@Test
	public void timersRunAndEnd() {
		paddle.posY = 33280;
		paddle.addFlag(8192);
		for (int i = 0; i < 40; i++) {
			paddle.update();
		}
		assertEquals(0, paddle.timer);
		assertEquals(29952, paddle.posY);

		paddle.flags = 1;
		paddle.powerFresh = true;
		paddle.addFlag(8);
		paddle.update();
		assertEquals(299, Paddle.powerTimer);
		for (int i = 0; i < 299; i++) {
			paddle.update();
		}
		assertEquals(0, paddle.flags & 8);

		paddle.addFlag(16384);
		paddle.update();
		assertTrue(Paddle.noPowerHits);
	}

	/**
	 * Without the laser a fire press sends nothing, and with all four slots in flight nothing
	 * more.
	 */
	@Test
	public void firesOnlyWithTheLaserAndAFreeSlot() {
		paddle.fireLaser();
		assertEquals(-1, Paddle.leftY[0]);
		paddle.addFlag(16);
		for (int i = 0; i < 5; i++) {
			paddle.fireLaser();
		}
		for (int i = 0; i < 4; i++) {
			assertEquals(paddle.posY, Paddle.leftY[i]);
		}
	}
}
