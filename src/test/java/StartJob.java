import org.junit.Assert;

/** The start, from the intro to the language menu on a first run. */
public class StartJob {
	public static void firstRun() {
		Phone.waitScreen(14);
		boolean[] seen = new boolean[3];
		while (Phone.screen() == 14) {
			if (MenuScreen.instance.phase >= 0 && MenuScreen.instance.phase < 3) {
				seen[MenuScreen.instance.phase] = true;
			}
			Phone.pause(10);
		}
		Assert.assertTrue("intro phases 0, 1 and 2 shown", seen[0] && seen[1] && seen[2]);
		Assert.assertEquals(49, Phone.screen());
		Assert.assertEquals("", Resources.getLanguage());
		Assert.assertNotNull(Device.defaultFont);
		Assert.assertEquals("English", MenuScreen.instance.menuItems[0]);
		Assert.assertEquals(0, MidiPlayer.currentTrack);
	}

	/** A key during the title animation leads on to the language menu. */
	public static void keyDuringTitle() {
		long end = System.currentTimeMillis() + 20000;
		while (Phone.screen() != 14 || MenuScreen.instance.phase != 2) {
			Assert.assertTrue("title animation expected", System.currentTimeMillis() < end);
			Phone.pause(5);
		}
		Phone.press(Phone.FIRE);
		Phone.waitScreen(49);
	}
}
