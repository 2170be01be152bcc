/*
 * Drives the menu's exit through the emulator and checks that the game stops by scanning every
 * live thread's stack for BlockBreakerCanvas.run, then reads the saved money back from storage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class ExitTest {

	/**
	 * Exit asks first: No, the default, stays on the menu; Yes saves the progress and ends the
	 * frame loop and the MIDlet.
	 */
	@Test
	public void noStaysAndYesSavesAndEnds() {
		Game.menu();
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertEquals(40, BlockBreakerCanvas.screenState);
		Game.press(Game.FIRE);
		assertEquals(20, BlockBreakerCanvas.screenState);

		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.press(Game.LEFT);
		assertTrue(BlockBreakerCanvas.confirmYes);
		BlockBreakerCanvas.money = 8765;
		assertTrue(frameLoopRuns());
		Game.press(Game.FIRE);
		// Polls for at most about 2 s (40 waits of 50 ms), since the loop thread stops on its own
		// schedule after the press.
		for (int i = 0; i < 40 && frameLoopRuns(); i++) {
			Game.sleep(50);
		}
		assertFalse(frameLoopRuns());
		// Zeroing money first means 8765 can only come back from the stored record.
		BlockBreakerCanvas.money = 0;
		BlockBreakerCanvas.loadProgress();
		assertEquals(8765, BlockBreakerCanvas.money);
	}

	static boolean frameLoopRuns() {
		for (Iterator<StackTraceElement[]> i = Thread.getAllStackTraces().values().iterator(); i.hasNext();) {
			StackTraceElement[] stack = i.next();
			for (int j = 0; j < stack.length; j++) {
				if (stack[j].getClassName().equals("BlockBreakerCanvas") && stack[j].getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}
}
