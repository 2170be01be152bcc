import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that MicroEmulator starts for the tests: it only gives them a MIDlet context and the
 * class loader that serves the game's classes and resources as the handset does.
 */
public class EmulatorHost extends MIDlet {

	protected void startApp() {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
