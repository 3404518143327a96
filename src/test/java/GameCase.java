import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts KOF2Dbi in MicroEmulator's Headless host, once per test class (each class runs in a JVM
 * of its own), and runs the steps of a job inside the game's class loader, where they see the
 * game's classes and statics. Record stores are files in a folder of the JVM's own under target.
 */
public abstract class GameCase {
	static MIDlet midlet;
	static String home;

	@BeforeClass
	public static void startGame() throws Exception {
		startGame("target/KOF2Dbi.jad");
	}

	/** Starts the MIDlet; a second call starts it again on the same record store. */
	static void startGame(final String jad) throws Exception {
		final MIDlet before = MIDletBridge.getCurrentMIDlet();
		if (home == null) {
			home = Files.createTempDirectory(new File("target").toPath(), "rms").toString();
			System.setProperty("user.home", home);
		}
		Thread host = new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] { "--rms", "file", "--propertiesjad", jad, "KOF2Dbi" });
			}
		});
		host.setDaemon(true);
		host.start();
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			MIDlet current = MIDletBridge.getCurrentMIDlet();
			if (current != null && current != before && current.getClass().getName().equals("KOF2Dbi")) {
				midlet = current;
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("KOF2Dbi did not start");
	}

	/** Runs the public static method of that name of a class inside the game's loader. */
	static Object play(String className, String method) throws Throwable {
		try {
			return midlet.getClass().getClassLoader().loadClass(className).getMethod(method).invoke(null);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
