import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Assert;

/** Jobs 15 and 16: suspend and resume, and the JAD settings. */
public class LifecycleJobs {
	static void host(String call) {
		Phone.host("org.microemu.MIDletAccess", call, Phone.access(), null);
	}

	static boolean musicStopped() {
		return MidiPlayer.player == null || MidiPlayer.player.getState() != Player.STARTED;
	}

	public static void suspendAndResume() {
		// Hidden during the intro (another screen shown over it), the intro gives way to the menu.
		Phone.waitScreen(14);
		while (MenuScreen.instance.phase < 1) {
			Phone.pause(10);
		}
		KOF2Dbi.display.setCurrent(new Form(""));
		Phone.pause(300);
		Assert.assertSame("the game takes the screen back", Device.instance, KOF2Dbi.display.getCurrent());
		Phone.waitScreen(49);
		Assert.assertTrue(musicStopped());
		Phone.press(Phone.FIRE);
		Phone.waitScreen(0);

		// In the menus, with the theme playing (sound switched off and on again).
		Phone.choose("Options");
		Phone.waitScreen(3);
		Phone.choose("Sound on");
		Phone.choose("Sound off");
		Assert.assertFalse(musicStopped());
		host("pauseApp");
		Assert.assertTrue(Device.paused);
		Assert.assertTrue(musicStopped());
		host("startApp");
		Assert.assertTrue(KOF2Dbi.resumeRequested || !KOF2Dbi.pendingResume);
		Phone.pause(300);
		Assert.assertFalse("the resume frames are over", KOF2Dbi.pendingResume);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(0);
		Phone.press(Phone.DOWN);
		Assert.assertEquals(1, MenuScreen.instance.selectedIndex);

		// In a match: the clock stops, and the game comes back on its pause menu.
		MatchScreen match = Phone.select("Arcade", 0);
		Phone.waitStage(0);
		host("pauseApp");
		long clock = match.roundTimeLeft;
		Phone.pause(1500);
		Assert.assertEquals(clock, match.roundTimeLeft);
		host("startApp");
		Phone.pause(500);
		Assert.assertTrue(Device.paused);
		Assert.assertEquals(0, match.viewMode);
		Phone.press(Phone.FIRE);
		Assert.assertFalse(Device.paused);
		Phone.pause(2200);
		Assert.assertTrue("the clock runs again", match.roundTimeLeft < clock);
	}

	public static void settings() {
		// UNITYFORCELANGUAGE: the intro goes to the main menu in that language.
		Phone.waitScreen(0);
		Assert.assertEquals("FR", Resources.getLanguage());
		Assert.assertEquals("Histoire", MenuScreen.instance.menuItems[0]);
		Assert.assertTrue(Device.softkeySwap);
		Assert.assertEquals(160, Device.screenWidth);
		Assert.assertEquals(200, Device.screenHeight);
		Assert.assertFalse("no Sound-Default: sound off", Device.soundDefault);
		// No Sound-Present: no sound item; the forced language hides the language item.
		Phone.choose("Options");
		Phone.waitScreen(3);
		String[] items = { "Aide", "Effacer", "A propos", "Tutoriel", "Credits" };
		Assert.assertArrayEquals(items, MenuScreen.instance.menuItems);
		Phone.choose("Aide");
		Phone.waitScreen(4);
		Assert.assertEquals("2.3.4", Device.appVersion);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(3);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(0);
		// The pause menu without sound: resume, then leave the match.
		MatchScreen match = Phone.select("Arcade", 0);
		Phone.press(Phone.LEFT_SOFT);
		Assert.assertEquals(2, match.viewModeCount);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Assert.assertTrue("the second item asks to leave", match.exiting);
		Assert.assertFalse(Device.soundDefault);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(0);
	}
}
