import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class PickupTest {

	/**
	 * The ball breaks a tile that holds a pickup, the pickup falls onto the paddle and its kind
	 * applies: here two more balls, and its name in the bottom strip.
	 */
	@Test
	public void aBrokenTilesPickupCaughtByThePaddleApplies() {
		Game.table(0);
		Ball ball = BlockBreakerCanvas.balls[0];
		// Column 4's lowest tile holds object 6, which drops kind 5.
		ball.x = (4 + Level.originX) * 2560 + 2560 + 1280;
		ball.y = 25600;
		ball.dx = 0;
		ball.dy = -ball.speed;
		BlockBreakerCanvas.paddle.posX = ball.x;
		for (int i = 0; i < 100 && BlockBreakerCanvas.dropCount == 0; i++) {
			Game.frame();
		}
		assertEquals(5, BlockBreakerCanvas.blockPool[0].type);
		for (int i = 0; i < 100 && BlockBreakerCanvas.dropCount > 0; i++) {
			Game.frame();
		}
		assertEquals(3, BlockBreakerCanvas.ballCount);
		assertEquals(SpriteSheet.texts[21], BlockBreakerCanvas.levelMessage);
	}

	/**
	 * The table's gift, falling from its broken tile, is caught by a paddle that meets only part
	 * of it.
	 */
	@Test
	public void theGiftIsCaughtByAPaddleThatMeetsPartOfIt() {
		Game.table(0);
		// The ball waits out of the way, so it is not lost while the gift falls.
		Ball ball = BlockBreakerCanvas.balls[0];
		ball.x = 4000;
		ball.y = 20000;
		ball.dx = 0;
		ball.dy = 0;
		// Column 4's tile in row 2 holds the gift.
		BlockBreakerCanvas.level.applyTile(4 + Level.originX, 2 + Level.originY, true, 0, false, false);
		// The paddle's centre under the gift's left edge.
		BlockBreakerCanvas.paddle.posX = BlockBreakerCanvas.giftX;
		for (int i = 0; i < 100 && BlockBreakerCanvas.giftY > -1; i++) {
			Game.frame();
		}
		assertTrue(BlockBreakerCanvas.levelDone[0]);
	}

	/**
	 * A sprite measures the frame that its sequence shows, before it has been drawn: here the
	 * ball sheet's big ball.
	 */
	@Test
	public void aSpriteMeasuresTheFrameItsSequenceShows() {
		Game.table(0);
		AnimatedSprite sprite = new AnimatedSprite(BlockBreakerCanvas.ballSprite);
		sprite.setSequence(1);
		assertEquals(8, sprite.getWidth());
	}
}
