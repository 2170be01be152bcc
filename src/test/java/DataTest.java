import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class DataTest {

	@Before
	public void load() {
		Game.boot();
	}

	/**
	 * What the loading screens built from /strings.str, /s, /d and /i: the texts, the decoded
	 * frames of every sheet at their sizes, the tables, and the 14 pictures.
	 */
	@Test
	public void loadingBuildsTextsSheetsTablesAndPictures() {
		assertTrue(SpriteSheet.texts.length >= 338);
		int[] split = { 145, 197, 244, 245, 261, 263, 264, 267, 271, 303, 305, 307, 309, 311 };
		for (int i = 0; i < split.length; i++) {
			assertTrue("text " + split[i], SpriteSheet.texts[split[i]].indexOf('*') > 0);
		}

		for (int k = 0; k < 35; k++) {
			SpriteSheet sheet = BlockBreakerCanvas.getSheet(k);
			for (int f = 0; f < sheet.frameCount; f++) {
				assertNotNull("sheet " + k + " frame " + f, sheet.images[0][f]);
			}
		}
		SpriteSheet tiles = BlockBreakerCanvas.getSheet(22);
		tiles.setCurrent(0, 0);
		assertEquals(10, tiles.getWidth());
		assertEquals(5, tiles.images[0][0].getHeight());
		assertEquals(5, BlockBreakerCanvas.getSheet(0).setCount);
		assertTrue(BlockBreakerCanvas.getSheet(30).frameCount >= 62);
		// tableF lends sheet 3 the first picture of sheet 6.
		assertSame(BlockBreakerCanvas.getSheet(6).images[0][0], BlockBreakerCanvas.getSheet(3).images[0][0]);

		assertEquals(1000, BlockBreakerCanvas.sqrt(1000000), 10);
		for (int i = 1; i < 5; i++) {
			assertTrue(BlockBreakerCanvas.stepOffsets[i] > BlockBreakerCanvas.stepOffsets[i - 1]);
		}

		for (int i = 0; i < 14; i++) {
			assertNotNull(BlockBreakerCanvas.loadImage(i));
		}
		assertEquals(143, BlockBreakerCanvas.loadImage(12).getHeight());
	}

	/**
	 * /levels.dat and /levels_txt.dat: the walker's table where state 5 expects it, and in each
	 * of the tables 0..4 one gift and only tiles a ball can clear.
	 */
	@Test
	public void levelsHoldTheirGridsAndGifts() {
		assertTrue(BlockBreakerCanvas.levelCount >= 7);
		Level level = new Level();
		level.loadLevel(6);
		assertEquals(1, Level.originX);
		assertEquals(4, Level.originY);
		assertEquals(9, Level.width);
		assertEquals(16, Level.height);

		for (int n = 0; n < 5; n++) {
			level.loadLevel(n);
			int gifts = 0;
			for (int x = 0; x < Level.width; x++) {
				for (int y = 0; y < Level.height; y++) {
					int tile = level.tiles[x][y];
					assertTrue("table " + n + " tile " + tile,
							tile != 5 && tile != 7 && tile != 8 && tile != 10 && tile != 29);
					if (level.objects[x][y] == 29) {
						gifts++;
					}
				}
			}
			assertEquals("table " + n, 1, gifts);
			BlockBreakerCanvas.loadLevelText(n);
			assertTrue(BlockBreakerCanvas.levelText.length() > 0);
		}
	}
}
