import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs a test class inside MicroEmulator, headless: the emulator starts EmulatorHost from
 * target/classes and target/test-classes, and the test class is loaded through the same MIDlet
 * class loader, so the game's code meets the real javax.microedition classes, its record stores
 * (kept in memory) and its resources as a handset serves them.
 */
public class Emulator extends BlockJUnit4ClassRunner {

	private static ClassLoader loader;

	public Emulator(Class<?> test) throws Exception {
		super(midletLoader().loadClass(test.getName()));
	}

	static synchronized ClassLoader midletLoader() throws Exception {
		if (loader == null) {
			EmulatorContext context = new EmulatorContext() {
				DisplayComponent display = new NoUiDisplayComponent();
				InputMethod input = new J2SEInputMethod();
				DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				FontManager fonts = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() {
					return display;
				}

				public InputMethod getDeviceInputMethod() {
					return input;
				}

				public DeviceDisplay getDeviceDisplay() {
					return deviceDisplay;
				}

				public FontManager getDeviceFontManager() {
					return fonts;
				}

				public InputStream getResourceAsStream(String name) {
					return getClass().getResourceAsStream(name);
				}

				public boolean platformRequest(String url) {
					return false;
				}
			};
			Common emulator = new Common(context);
			List<String> params = new ArrayList<String>();
			params.add("--rms");
			params.add("memory");
			params.add("--appclasspath");
			params.add(new File("target/classes").getAbsolutePath() + File.pathSeparator
					+ new File("target/test-classes").getAbsolutePath());
			params.add("EmulatorHost");
			emulator.initParams(params, new DeviceEntry("Default device", null,
					"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			emulator.initMIDlet(true);
			Class<?> host = null;
			for (int i = 0; i < 100 && host == null; i++) {
				Thread.sleep(50);
				host = hostClass();
			}
			MIDletClassLoader midletLoader = (MIDletClassLoader) host.getClassLoader();
			// The tests and the runner must see one JUnit: these come from the test class path.
			String[] shared = { "org.junit.Test", "org.junit.Before", "org.junit.After",
					"org.junit.runner.RunWith", "org.junit.Assert", "Emulator" };
			for (int i = 0; i < shared.length; i++) {
				midletLoader.disableClassPreporcessing(shared[i]);
			}
			loader = midletLoader;
		}
		return loader;
	}

	/**
	 * From now on the emulator paints the game by itself, as its window does: on the game's own
	 * repaints and on every change of its commands.
	 */
	public static void live(javax.microedition.midlet.MIDlet game) {
		org.microemu.MIDletBridge.setCurrentMIDlet(game);
	}

	private static Class<?> hostClass() throws Exception {
		Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
		return midlet == null ? null : midlet.getClass();
	}
}
