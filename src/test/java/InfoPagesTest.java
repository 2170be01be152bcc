import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class InfoPagesTest {

	/**
	 * Help has two pages, about four, the bank one: select goes on through them and back to the
	 * menu, the left soft key goes straight back.
	 */
	@Test
	public void helpAboutAndBankPagesOpenAndLeadBack() {
		Game.menu();
		open(3);
		assertEquals(23, BlockBreakerCanvas.screenState);
		Game.press(Game.FIRE);
		assertEquals(1, BlockBreakerCanvas.cursor);
		Game.press(Game.FIRE);
		assertEquals(20, BlockBreakerCanvas.screenState);
		open(3);
		Game.soft(true);
		assertEquals(20, BlockBreakerCanvas.screenState);

		open(4);
		for (int page = 1; page < 4; page++) {
			Game.press(Game.FIRE);
			assertEquals(24, BlockBreakerCanvas.screenState);
			assertEquals(page, BlockBreakerCanvas.cursor);
		}
		Game.press(Game.FIRE);
		assertEquals(20, BlockBreakerCanvas.screenState);

		open(5);
		assertEquals(43, BlockBreakerCanvas.screenState);
		Game.soft(true);
		assertEquals(20, BlockBreakerCanvas.screenState);
	}

	void open(int item) {
		for (int i = 0; i < item; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
	}
}
