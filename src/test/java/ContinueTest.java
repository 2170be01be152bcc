import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class ContinueTest {

	/**
	 * Continue brings back the table and the money of the saved game and starts that table.
	 */
	@Test
	public void startsTheSavedTableWithTheSavedMoney() {
		Game.menu();
		BlockBreakerCanvas.levelNumber = 2;
		BlockBreakerCanvas.money = 4321;
		BlockBreakerCanvas.saveProgress();
		BlockBreakerCanvas.levelNumber = 0;
		BlockBreakerCanvas.money = 0;

		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.until(80);
		assertEquals(2, BlockBreakerCanvas.levelNumber);
		assertEquals(4321, BlockBreakerCanvas.money);
		assertEquals(2, Level.originY);
	}
}
