/*
 * Checks the language choice, the main menu, the options, the high scores kept across two runs,
 * and exiting. It presses keys through Phone and reads MenuScreen, Device and Resources. saved
 * opens the game's record store and skips the fields in front of the language, so savedLanguage
 * and exit can read what follows. storeScores must run before scoresAfterRestart, on the same
 * record store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Assert;

/** Jobs 2, 3, 11, 12 and 13: the language, the main menu, options, high scores and exit. */
public class MenuJobs {
	/** The saved record, read up to its language (the fifth field). */
	static DataInputStream saved() throws Exception {
		// createIfNecessary is false, so this throws if the game has not yet written its store.
		RecordStore store = RecordStore.openRecordStore("fRecordStore", false);
		// Record IDs in a record store start at 1.
		DataInputStream data = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// The skips must follow the game's write order: three ints, then a UTF string, before the
		// language.
		data.readInt();
		data.readInt();
		data.readInt();
		data.readUTF();
		return data;
	}

	static String savedLanguage() throws Exception {
		return saved().readUTF();
	}

	public static void language() throws Exception {
		Phone.waitScreen(49);
		Assert.assertEquals(5, MenuScreen.instance.menuItems.length);
		// On screen 49 the second entry is Italian, and it must be both applied and saved.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(0);
		Assert.assertEquals("IT", Resources.getLanguage());
		Assert.assertEquals("IT", savedLanguage());
		Assert.assertEquals("Storia", MenuScreen.instance.menuItems[0]);
		// Options offer it again, and it returns to options.
		Phone.choose(Device.texts[17]);
		Phone.waitScreen(3);
		Phone.choose(Device.texts[131]);
		Phone.waitScreen(49);
		// The fifth entry is German. When the language menu is reached from options, it returns to
		// options (screen 3).
		Phone.press(Phone.DOWN, 4);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(3);
		Assert.assertEquals("DE", savedLanguage());
		Assert.assertEquals("Hilfe", MenuScreen.instance.menuItems[0]);
	}

	public static void mainMenu() {
		Phone.toMainMenu();
		String[] items = { "Story", "Arcade", "High scores", "Options", "Exit" };
		Assert.assertArrayEquals(items, MenuScreen.instance.menuItems);
		// The highlight wraps: UP from item 0 reaches item 4, and DOWN goes back to 0.
		Phone.press(Phone.UP);
		Assert.assertEquals(4, MenuScreen.instance.selectedIndex);
		Phone.press(Phone.DOWN);
		Assert.assertEquals(0, MenuScreen.instance.selectedIndex);
		// Story opens 52 here, because the tutorial has not been seen, while story() with
		// tutorialSeen reaches 45.
		int[] opens = { 52, 1, 2, 3 };
		for (int i = 0; i < opens.length; i++) {
			Phone.choose(items[i]);
			Phone.waitScreen(opens[i]);
			Phone.press(Phone.RIGHT_SOFT);
			Phone.waitScreen(0);
		}
		Phone.choose("Exit");
		Phone.waitScreen(10);
		// Unlocked while the exit confirm is shown, so that No rebuilds the main menu with "Extra
		// mode" as item 2.
		Device.extraUnlocked = true;
		Phone.choose("No");
		Phone.waitScreen(0);
		Assert.assertEquals("Extra mode", MenuScreen.instance.menuItems[2]);
	}

	public static void options() {
		Phone.toMainMenu();
		Phone.choose("Options");
		Phone.waitScreen(3);
		String[] items = { "Help", "Sound on", "Reset", "About", "Tutorial", "Credits", "Language" };
		Assert.assertArrayEquals(items, MenuScreen.instance.menuItems);
		Phone.choose("Help");
		Phone.waitScreen(4);
		// The Help screen's version must equal the JAD's MIDlet-Version.
		Assert.assertEquals(KOF2Dbi.instance.getAppProperty("MIDlet-Version"), Device.appVersion);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(3);

		Phone.choose("Sound on");
		Assert.assertFalse(Device.soundDefault);
		Assert.assertEquals("Sound off", MenuScreen.instance.menuItems[1]);
		Phone.choose("Sound off");
		Assert.assertTrue(Device.soundDefault);
		// Switching sound back on restarts track 0.
		Assert.assertEquals(0, MidiPlayer.currentTrack);

		// Progress is faked so the reset can be checked: No must keep it, and Yes must clear both
		// stage and cleared.
		Device.stage = 2;
		Device.cleared[1] = true;
		Phone.choose("Reset");
		Phone.waitScreen(51);
		Phone.choose("No");
		Phone.waitScreen(3);
		Assert.assertEquals(2, Device.stage);
		Phone.choose("Reset");
		Phone.waitScreen(51);
		Phone.choose("Yes");
		Phone.waitScreen(3);
		Assert.assertEquals(0, Device.stage);
		Assert.assertFalse(Device.cleared[1]);

		int[] opens = { 5, 13, 49 };
		String[] texts = { "About", "Credits", "Language" };
		for (int i = 0; i < opens.length; i++) {
			Phone.choose(texts[i]);
			Phone.waitScreen(opens[i]);
			Phone.press(Phone.RIGHT_SOFT);
			Phone.waitScreen(3);
		}
		Phone.choose("Tutorial");
		// Tutorial leaves the menus, so screen() reports -1, and starts the match in demo mode.
		Phone.waitScreen(-1);
		Assert.assertTrue(MatchScreen.demoMode);
	}

	/** High scores, first run: a best score per character and the story best are stored by exiting. */
	public static void storeScores() {
		Phone.toMainMenu();
		Device.scores[2] = 4321;
		Device.bestStoryScore = 98765;
		Phone.choose("Exit");
		Phone.waitScreen(10);
		Phone.choose("Yes");
	}

	/** High scores, second run on the same record store: the main menu opens and shows the scores. */
	public static void scoresAfterRestart() {
		Phone.waitScreen(0);
		Phone.choose("High scores");
		Phone.waitScreen(2);
		Assert.assertEquals(4321, Device.scores[2]);
		Assert.assertEquals(98765, Device.bestStoryScore);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(0);
	}

	public static void exit() throws Exception {
		Phone.toMainMenu();
		Phone.choose("Exit");
		Phone.waitScreen(10);
		Phone.choose("No");
		Phone.waitScreen(0);
		// After No, the emulator still has this game as its current MIDlet.
		Assert.assertSame(KOF2Dbi.instance, Phone.host("org.microemu.MIDletBridge", "getCurrentMIDlet", null, null));
		Device.soundDefault = false;
		Phone.choose("Exit");
		Phone.waitScreen(10);
		Phone.choose("Yes");
		Phone.pause(500);
		Assert.assertNotSame(KOF2Dbi.instance, Phone.host("org.microemu.MIDletBridge", "getCurrentMIDlet", null, null));
		// After the language comes an int, then the sound flag.
		DataInputStream record = saved();
		record.readUTF();
		record.readInt();
		Assert.assertFalse("the sound setting was saved", record.readBoolean());
	}
}
