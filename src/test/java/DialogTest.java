import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class DialogTest {

	/**
	 * The first table's story has two pages. Keys wait until the dialog has been up a moment;
	 * select turns the page and closes the dialog on the last one, skip closes it at once, and
	 * play goes on to the table's card.
	 */
	@Test
	public void selectTurnsThePagesAndSkipClosesTheDialog() {
		Game.menu();
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		Game.until(33);
		assertEquals(2, BlockBreakerCanvas.dialogCount);
		Game.press(Game.FIRE);
		assertEquals(0, BlockBreakerCanvas.dialogLine);
		Game.turnPage(false);
		assertEquals(1, BlockBreakerCanvas.dialogLine);
		assertEquals(33, BlockBreakerCanvas.screenState);
		Game.turnPage(false);
		assertEquals(80, BlockBreakerCanvas.screenState);

		Game.launch();
		BlockBreakerCanvas.startLevel(0);
		Game.frame();
		assertEquals(33, BlockBreakerCanvas.screenState);
		Game.turnPage(true);
		assertEquals(80, BlockBreakerCanvas.screenState);
		assertEquals(1, BlockBreakerCanvas.dialogRepeats);
	}
}
