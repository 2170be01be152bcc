import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class NewGameTest {

	/**
	 * A new game wipes the saved progress, shows the table's intro, loads the first table and,
	 * past its opening dialog, shows the card before play.
	 */
	@Test
	public void wipesProgressAndLoadsTheFirstTableToItsCard() {
		Game.menu();
		BlockBreakerCanvas.money = 55555;
		BlockBreakerCanvas.levelDone[3] = true;
		BlockBreakerCanvas.saveProgress();

		Game.press(Game.FIRE);
		assertEquals(49, BlockBreakerCanvas.screenState);
		assertEquals(100, BlockBreakerCanvas.money);
		assertFalse(BlockBreakerCanvas.levelDone[3]);
		BlockBreakerCanvas.money = 55555;
		BlockBreakerCanvas.loadProgress();
		assertEquals(100, BlockBreakerCanvas.money);

		Game.press(Game.FIRE);
		Game.until(33);
		assertEquals(0, BlockBreakerCanvas.levelNumber);
		assertEquals(57, Level.remaining);
		Game.turnPage(true);
		Game.until(80);
		assertEquals(0, BlockBreakerCanvas.phase);
	}
}
