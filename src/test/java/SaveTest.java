import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class SaveTest {

	@Before
	public void load() {
		Game.boot();
	}

	/**
	 * Progress saved to the record store comes back as it was, and a new game wipes it back to
	 * the starting money.
	 */
	@Test
	public void progressComesBackFromTheRecordStore() {
		BlockBreakerCanvas.money = 123456;
		BlockBreakerCanvas.levelDone[2] = true;
		BlockBreakerCanvas.highScores[0] = 70000;
		BlockBreakerCanvas.bestLevel = 3;
		BlockBreakerCanvas.saveProgress();

		BlockBreakerCanvas.money = 0;
		BlockBreakerCanvas.levelDone[2] = false;
		BlockBreakerCanvas.highScores[0] = 0;
		BlockBreakerCanvas.bestLevel = 0;
		BlockBreakerCanvas.loadProgress();
		assertEquals(123456, BlockBreakerCanvas.money);
		assertTrue(BlockBreakerCanvas.levelDone[2]);
		assertEquals(70000, BlockBreakerCanvas.highScores[0]);
		assertEquals(3, BlockBreakerCanvas.bestLevel);

		BlockBreakerCanvas.deleteProgress();
		BlockBreakerCanvas.saveProgress();
		BlockBreakerCanvas.loadProgress();
		assertEquals(100, BlockBreakerCanvas.money);
	}
}
