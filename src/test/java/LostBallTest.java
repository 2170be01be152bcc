import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class LostBallTest {

	/**
	 * The last ball lost costs a life: the paddle sinks and comes back holding a new ball. With
	 * no life left comes the continue offer, paid on either answer: yes plays the table again
	 * with ten lives, no goes back to the main menu.
	 */
	@Test
	public void aLostBallCostsALifeAndNoneLeftOffersAContinue() {
		Game.table(0);
		int lives = BlockBreakerCanvas.lives;
		Game.loseBall();
		assertEquals(51, BlockBreakerCanvas.screenState);
		assertEquals(lives - 1, BlockBreakerCanvas.lives);
		for (int i = 0; i < 100 && BlockBreakerCanvas.paddle.heldBall == null; i++) {
			Game.frame();
		}
		assertEquals(5, BlockBreakerCanvas.screenState);
		assertEquals(1, BlockBreakerCanvas.ballCount);
		assertNotNull(BlockBreakerCanvas.paddle.heldBall);

		Game.press(Game.FIRE);
		noLifeLeft();
		Game.press(Game.FIRE);
		assertEquals(0, BlockBreakerCanvas.money);
		assertEquals(10, BlockBreakerCanvas.lives);
		assertEquals(0, BlockBreakerCanvas.phase);

		Game.launch();
		noLifeLeft();
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		Game.until(20);
		assertEquals(0, BlockBreakerCanvas.money);
	}

	void noLifeLeft() {
		BlockBreakerCanvas.lives = 1;
		BlockBreakerCanvas.money = 5000;
		Game.loseBall();
		assertEquals(8, BlockBreakerCanvas.screenState);
		assertEquals(4000, BlockBreakerCanvas.money);
	}
}
