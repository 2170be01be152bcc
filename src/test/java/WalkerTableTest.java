import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class WalkerTableTest {

	/**
	 * After the fifth table comes the walker's: six hits of the ball beat it, its story and the
	 * end screen follow, and with every gift found the secret table opens.
	 */
	@Test
	public void theWalkerBeatenWithEveryGiftOpensTheSecretTable() {
		everyGiftFoundAfter(4);
		assertTrue(BlockBreakerCanvas.secretMode);
		assertEquals(6, BlockBreakerCanvas.levelNumber);
		Game.launch();
		for (int i = 0; i < 400 && BlockBreakerCanvas.screenState == 5; i++) {
			Ball ball = BlockBreakerCanvas.balls[0];
			ball.x = BlockBreakerCanvas.cameraX;
			ball.y = BlockBreakerCanvas.cameraY - 2432;
			BlockBreakerCanvas.paddle.posX = ball.x;
			Game.frame();
		}
		assertEquals(6, BlockBreakerCanvas.walkerHits);
		Game.until(33);
		Game.turnPage(false);
		Game.until(44);
		Game.sleep(1000);
		Game.press(Game.FIRE);
		Game.until(80);
		assertEquals(5, BlockBreakerCanvas.levelNumber);
		assertFalse(BlockBreakerCanvas.secretMode);
	}

	/**
	 * The secret table cleared while the paddle still moves ends on the main menu, where select
	 * opens the item it shows: new game.
	 */
	@Test
	public void theSecretTableClearedOnTheMoveLeavesAMenuThatOpensItsItems() {
		everyGiftFoundAfter(6);
		assertEquals(5, BlockBreakerCanvas.levelNumber);
		Game.launch();
		BlockBreakerCanvas.choiceAvailable = false;
		// Its tiles break only when their spin stops on 27, at random: here they are plain ones.
		for (int x = 0; x < Level.width; x++) {
			for (int y = 0; y < Level.height; y++) {
				if (BlockBreakerCanvas.level.tiles[x][y] >= 25) {
					BlockBreakerCanvas.level.tiles[x][y] = 1;
				}
			}
		}
		cMIDlet.game.keyPressed(Game.RIGHT);
		Game.clearTable();
		cMIDlet.game.keyReleased(Game.RIGHT);
		Game.until(14);
		Game.press(Game.FIRE);
		Game.until(44);
		Game.sleep(5000);
		Game.press(Game.FIRE);
		Game.until(20);
		Game.press(Game.FIRE);
		assertEquals(49, BlockBreakerCanvas.screenState);
	}

	/**
	 * With every gift found, state 70 starts the table that follows this one.
	 */
	private static void everyGiftFoundAfter(int level) {
		Game.table(0);
		for (int i = 0; i < 5; i++) {
			BlockBreakerCanvas.levelDone[i] = true;
		}
		BlockBreakerCanvas.levelNumber = level;
		BlockBreakerCanvas.screenState = 70;
		Game.frame();
	}
}
