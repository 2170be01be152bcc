import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class PauseMenuTest {

	/**
	 * The menu soft key pauses play: resume goes back to it, the sound item turns the sound
	 * over, quit asks first and No comes back, and the main-menu item leaves the table, which the
	 * handset may then hide.
	 */
	@Test
	public void resumesTogglesSoundAsksBeforeQuittingAndLeaves() {
		Game.table(0);
		Game.soft(false);
		assertEquals(7, BlockBreakerCanvas.screenState);
		Game.press(Game.FIRE);
		assertEquals(5, BlockBreakerCanvas.screenState);

		Game.soft(false);
		Game.press(Game.DOWN);
		boolean sound = BlockBreakerCanvas.soundOn;
		Game.press(Game.FIRE);
		assertEquals(!sound, BlockBreakerCanvas.soundOn);
		assertEquals(7, BlockBreakerCanvas.screenState);

		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(40, BlockBreakerCanvas.screenState);
		Game.press(Game.FIRE);
		assertEquals(7, BlockBreakerCanvas.screenState);

		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertEquals(20, BlockBreakerCanvas.screenState);
		assertEquals(null, BlockBreakerCanvas.level);
		// The handset hides the game, as an incoming call does, back on the main menu.
		cMIDlet.game.hideNotify();
		assertEquals(20, BlockBreakerCanvas.screenState);
	}
}
