import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class BallTest {

	Ball ball;

	@Before
	public void playTheFirstTable() {
		Game.table(0);
		ball = BlockBreakerCanvas.balls[0];
	}

	/**
	 * In play, a ball turns off the left wall, breaks the lowest tile above it and comes back
	 * down, and the paddle under it sends it up again.
	 */
	@Test
	public void turnsOffTheWallBreaksATileAndComesBackOffThePaddle() {
		ball.x = 3200;
		ball.y = 25600;
		ball.dx = -768;
		ball.dy = -128;
		Game.frame();
		assertTrue(ball.dx > 0);
		assertTrue(ball.x - ball.radius >= 2560);

		Level level = BlockBreakerCanvas.level;
		int col = 4;
		int row = Level.height - 1;
		while (level.tiles[col][row] == 0) {
			row--;
		}
		int tile = level.tiles[col][row];
		long money = BlockBreakerCanvas.money;
		ball.x = (col + Level.originX) * 2560 + 2560 + 1280;
		ball.dx = 0;
		ball.dy = -ball.speed;
		BlockBreakerCanvas.paddle.posX = ball.x;
		for (int i = 0; i < 100 && ball.dy < 0; i++) {
			Game.frame();
		}
		assertNotEquals(tile, level.tiles[col][row]);
		assertTrue(BlockBreakerCanvas.money > money);
		for (int i = 0; i < 200 && ball.dy > 0; i++) {
			Game.frame();
		}
		assertEquals(1, BlockBreakerCanvas.ballCount);
		assertTrue(ball.dy < 0);
	}

	/**
	 * A cycling tile that a chain empties while it cycles stays empty.
	 */
	@Test
	public void aCyclingTileThatAChainEmptiesStaysEmpty() {
		Game.table(3);
		Level level = BlockBreakerCanvas.level;
		assertEquals(25, level.tiles[0][2]);
		level.applyTile(Level.originX, Level.originY + 2, false, 0, false, false);
		level.enqueue(Level.originX, Level.originY + 2);
		level.enqueue(-1, -1);
		Game.frames(6);
		assertEquals(0, level.tiles[0][2]);
	}

	/**
	 * A ball of power 2049 left straddling two solid tiles that stand corner to corner, a row
	 * too low for it between them (table 3's (6,6) and (5,8), with (4,6)), gets out and goes on.
	 */
	@Test
	public void aBigBallWedgedBetweenTwoSolidTilesGetsOut() {
		Game.table(3);
		Level level = BlockBreakerCanvas.level;
		int[][] cells = {{4, 6, 19}, {6, 6, 19}, {5, 8, 19}, {5, 6, 0}, {5, 7, 0}, {6, 8, 0}};
		for (int i = 0; i < cells.length; i++) {
			level.tiles[cells[i][0] - Level.originX][cells[i][1] - Level.originY] = (byte) cells[i][2];
		}
		ball.power = 2049;
		ball.radius = 1024;
		ball.x = 17760;
		ball.y = 13900;
		ball.dx = -1280;
		ball.dy = -744;
		Game.frames(10);
		assertTrue(Math.abs(ball.x - 17760) + Math.abs(ball.y - 13900) > 2560);
	}

	/**
	 * A whole side turns the ball away from it, a lone corner on the axis it crosses first, two
	 * opposite corners send it back, and all four, a ball breaking through, change nothing.
	 */
	@Test
	public void bouncesAwayFromWhatTheProbesFound() {
		int[][] cases = {
			// edgeMask, dx, dy, then dx, dy after
			{12, 100, -300, 100, 300}, {3, 100, 300, 100, -300}, {10, -300, 100, 300, 100},
			{5, 300, 100, -300, 100}, {14, -300, -300, 300, 300},
			{8, -100, -300, -100, 300}, {1, 300, 100, -300, 100}, {9, 300, 100, -300, -100},
			{15, 300, 100, 300, 100},
		};
		for (int i = 0; i < cases.length; i++) {
			ball.dx = cases[i][1];
			ball.dy = cases[i][2];
			ball.bounce(cases[i][0], 2560, 1280);
			assertEquals("mask " + cases[i][0], cases[i][3], ball.dx);
			assertEquals("mask " + cases[i][0], cases[i][4], ball.dy);
		}
	}

	/**
	 * The paddle sends a falling ball up at its speed, never flatter than 7/8 of it sideways, and
	 * leaves a rising ball alone.
	 */
	@Test
	public void paddleBounceGoesUpAtTheBallsSpeed() {
		ball.speed = 1024;
		ball.dx = 0;
		ball.dy = 1024;
		assertTrue(ball.bounce(5000, 256, true));
		assertEquals(896, ball.dx);
		assertTrue(ball.dy < 0);
		assertEquals(1024, BlockBreakerCanvas.sqrt(ball.dx * ball.dx + ball.dy * ball.dy), 16);
		assertFalse(ball.bounce(0, 0, true));
		assertEquals(896, ball.dx);
	}

	/**
	 * The top wall leaves the ball's top edge on 15 px, which the secret table's check on its
	 * extra balls needs, and sends it down.
	 */
	@Test
	public void topWallStopsTheBallAt15Pixels() {
		ball.y = 3840 + ball.radius + 100;
		ball.dx = 0;
		ball.dy = -800;
		ball.move();
		assertEquals(3840, ball.y - ball.radius);
		assertEquals(800, ball.dy);
	}

	/**
	 * A speed pickup rescales dx and dy to the new speed and keeps the direction.
	 */
	@Test
	public void speedRefreshKeepsTheDirection() {
		ball.dx = 300;
		ball.dy = -400;
		ball.speed = 1000;
		ball.speedRefresh();
		assertEquals(600, ball.dx, 8);
		assertEquals(-800, ball.dy, 8);
	}
}
