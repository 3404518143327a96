import javax.microedition.rms.RecordStore;

import org.junit.Assert;

/** Jobs 2, 3, 11, 12 and 13: the language, the main menu, options, high scores and exit. */
public class MenuJobs {
	/** The language the record store holds (the fifth field of record 1). */
	static String savedLanguage() throws Exception {
		RecordStore store = RecordStore.openRecordStore("fRecordStore", false);
		java.io.DataInputStream data = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		data.readInt();
		data.readInt();
		data.readInt();
		data.readUTF();
		return data.readUTF();
	}

	public static void language() throws Exception {
		Phone.waitScreen(49);
		Assert.assertEquals(5, MenuScreen.instance.menuItems.length);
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
		Phone.press(Phone.UP);
		Assert.assertEquals(4, MenuScreen.instance.selectedIndex);
		Phone.press(Phone.DOWN);
		Assert.assertEquals(0, MenuScreen.instance.selectedIndex);
		int[] opens = { 52, 1, 2, 3 };
		for (int i = 0; i < opens.length; i++) {
			Phone.choose(items[i]);
			Phone.waitScreen(opens[i]);
			Phone.press(Phone.RIGHT_SOFT);
			Phone.waitScreen(0);
		}
		Phone.choose("Exit");
		Phone.waitScreen(10);
		Device.finished = true;
		Phone.choose("No");
		Phone.waitScreen(0);
		Assert.assertEquals("Extra mode", MenuScreen.instance.menuItems[2]);
	}
}
