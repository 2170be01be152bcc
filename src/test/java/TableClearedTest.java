import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class TableClearedTest {

	/**
	 * Tiles pay as they break; with none left the table ends, and with the emulator painting as
	 * its window does, the fireworks give way to the summary, which pays the time left, and on to
	 * the next table.
	 */
	@Test
	public void aClearedTableReachesTheSummaryAndTheNextTable() {
		Game.table(0);
		// The card offers a challenge at random, and a won one waits for a key: ChallengeTest
		// plays those, this table has none.
		BlockBreakerCanvas.choiceAvailable = false;
		long money = BlockBreakerCanvas.money;
		Game.clearTable();
		assertEquals(0, Level.remaining);
		assertTrue(BlockBreakerCanvas.money > money);

		Game.live();
		Game.until(14);
		money = BlockBreakerCanvas.money;
		for (int i = 0; i < 100 && BlockBreakerCanvas.timeLeft > 0; i++) {
			Game.frame();
		}
		assertEquals(0, BlockBreakerCanvas.timeLeft);
		assertTrue(BlockBreakerCanvas.money > money);
		Game.press(Game.FIRE);
		Game.until(80);
		assertEquals(1, BlockBreakerCanvas.levelNumber);
	}
}
