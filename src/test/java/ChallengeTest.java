import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class ChallengeTest {

	/**
	 * The card before a table can offer a challenge, here to lose no life. Met, the result
	 * screen shows the prize and pays it on select; missed, it pays nothing and goes on to the
	 * summary.
	 */
	@Test
	public void theCardOffersAChallengeThatIsWonOrLost() {
		Game.table(0);
		BlockBreakerCanvas.startLevel(1);
		offer();
		Game.clearTable();
		Game.until(42);
		Game.frames(3);
		assertEquals(42, BlockBreakerCanvas.screenState);
		assertEquals(600, BlockBreakerCanvas.prize);
		long money = BlockBreakerCanvas.money;
		Game.press(Game.FIRE);
		assertEquals(14, BlockBreakerCanvas.screenState);
		assertTrue(BlockBreakerCanvas.money >= money + 600);

		Game.press(Game.FIRE);
		offer();
		Game.loseBall();
		for (int i = 0; i < 100 && BlockBreakerCanvas.paddle.heldBall == null; i++) {
			Game.frame();
		}
		Game.clearTable();
		Game.until(14);
		assertEquals(0, BlockBreakerCanvas.prize);
	}

	/**
	 * The card of the table just started offers the first challenge, and play begins.
	 */
	void offer() {
		Game.until(80);
		// The first roll offers a challenge, the second picks challenge 0.
		BlockBreakerCanvas.rng = new Random(2);
		Game.press(Game.FIRE);
		assertTrue(BlockBreakerCanvas.choiceAvailable);
		assertEquals(0, BlockBreakerCanvas.choiceIndex);
		Game.launch();
	}
}
