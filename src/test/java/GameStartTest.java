import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class GameStartTest {

	/**
	 * The MIDlet loads its data behind the progress bar, asks about the sound, and select leads to
	 * the main menu over its own background picture.
	 */
	@Test
	public void startsThroughLoadingAndTheSoundQuestionToTheMainMenu() {
		Game.boot();
		assertEquals(-2, BlockBreakerCanvas.screenState);
		Game.frame();
		// The sound box's fill, beside its texts.
		assertEquals(9719888, Game.pixel(Game.screen, 31, 36));
		Game.press(Game.FIRE);
		Game.frame();
		assertEquals(20, BlockBreakerCanvas.screenState);
		Game.frame();
		assertEquals(Game.pixel(BlockBreakerCanvas.loadImage(12), 2, 2), Game.pixel(Game.screen, 2, 2));
		assertEquals(SpriteSheet.texts[0], BlockBreakerCanvas.menuItems[0]);
	}
}
