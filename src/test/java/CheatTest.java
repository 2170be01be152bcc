import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class CheatTest {

	/**
	 * '*', '#', '1', '3' in turn on the main menu unlock every gift and table, and the notice
	 * stays up for its 25 frames while the emulator paints the menu as its window does.
	 */
	@Test
	public void starHashOneThreeUnlocksEveryGift() {
		Game.menu();
		Game.live();
		Game.press('*');
		Game.press('#');
		Game.press('1');
		Game.press('3');
		for (int i = 0; i < BlockBreakerCanvas.levelDone.length; i++) {
			assertTrue(BlockBreakerCanvas.levelDone[i]);
		}
		assertEquals(255, BlockBreakerCanvas.unlockFlags);
		Game.sleep(500);
		assertTrue(BlockBreakerCanvas.cheatTimer > 0);
		Game.sleep(2500);
		assertEquals(0, BlockBreakerCanvas.cheatTimer);
	}
}
