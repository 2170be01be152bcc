import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class MidletPauseTest {

	/**
	 * The emulator pauses the MIDlet when its window is minimised and starts it again when the
	 * window is restored: the main menu and play both go on where they were.
	 */
	@Test
	public void minimisedAndRestoredTheGameGoesOnWhereItWas() {
		Game.menu();
		minimiseAndRestore();
		Game.press(Game.DOWN);
		assertEquals(20, BlockBreakerCanvas.screenState);
		assertEquals(1, BlockBreakerCanvas.cursor);

		Game.table(0);
		minimiseAndRestore();
		Ball ball = BlockBreakerCanvas.balls[0];
		int y = ball.y;
		Game.frames(3);
		assertEquals(5, BlockBreakerCanvas.screenState);
		assertNotEquals(y, ball.y);
	}

	void minimiseAndRestore() {
		cMIDlet.instance.pauseApp();
		Game.sleep(300);
		cMIDlet.instance.startApp();
		Game.sleep(300);
	}
}
