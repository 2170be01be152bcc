import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class MainMenuTest {

	/**
	 * Down steps through the seven items and wraps, up goes back round, and select on the sound
	 * item turns the sound over, shows it in the item and saves it.
	 */
	@Test
	public void movesThroughItsSevenItemsAndSavesTheSoundChoice() {
		Game.menu();
		for (int i = 1; i <= 7; i++) {
			Game.press(Game.DOWN);
			assertEquals(i % 7, BlockBreakerCanvas.cursor);
		}
		Game.press(Game.UP);
		assertEquals(6, BlockBreakerCanvas.cursor);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);

		boolean sound = BlockBreakerCanvas.soundOn;
		Game.press(Game.FIRE);
		assertEquals(20, BlockBreakerCanvas.screenState);
		assertEquals(!sound, BlockBreakerCanvas.soundOn);
		assertTrue(BlockBreakerCanvas.menuItems[2].endsWith(SpriteSheet.texts[sound ? 6 : 5]));
		BlockBreakerCanvas.soundOn = sound;
		BlockBreakerCanvas.loadProgress();
		assertEquals(!sound, BlockBreakerCanvas.soundOn);
	}
}
