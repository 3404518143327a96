/*
 * Runs ten cheat command keys in turn inside one match and checks what each changes in game state.
 * Each bonus game a cheat opens is closed again, so the next cheat starts from the fight (stage
 * 0). The lose cheat ends that match, so the time and win cheats run in a new extra-mode match.
 */
import org.junit.Assert;

/** #, 2, 0, 0 and a command key, in a match. */
public class CheatJobs {
	public static void cheats() {
		Phone.toMainMenu();
		MatchScreen match = Phone.select("Arcade", 1);
		// The messages name each key by its character code, so '5' is 53 and '*' is 42.
		Phone.cheat('5');
		Assert.assertTrue("53 shows the frame rate", match.showFps);
		Phone.cheat('2');
		Assert.assertEquals("50 charges the meter", 30, match.players[0].comboDamage);
		Phone.cheat('7');
		Assert.assertTrue("55 unlocks extra mode", Device.extraUnlocked);

		Phone.cheat('*');
		Assert.assertEquals("42 opens the plank", 12, MatchScreen.stage);
		BonusJobs.waitOpen(12);
		Phone.send("keyPressed", Phone.RIGHT);
		Phone.waitStage(0);
		Phone.send("keyReleased", Phone.RIGHT);

		Phone.cheat('1');
		Assert.assertEquals("49 opens the bar", 11, MatchScreen.stage);
		Assert.assertEquals("with three stocks", Device.barSpeedFast, Device.barSpeed);
		BonusJobs.waitOpen(11);
		Phone.waitStage(0); // lost when the time runs out

		Phone.cheat('3');
		Assert.assertEquals("51 opens the coin stop", 14, MatchScreen.stage);
		BonusJobs.waitOpen(14);
		Phone.press(Phone.FIRE);
		Phone.waitStage(0);

		Phone.cheat('4');
		Assert.assertEquals("52 opens Bruno's bonus game", 15, MatchScreen.stage);
		Assert.assertEquals(3, match.subMode);
		BonusJobs.waitOpen(15);
		Phone.press(Phone.FIRE);
		Phone.waitStage(0);

		// Screen 40 follows the loss; two FIRE presses reach screen 2, and one more reaches the
		// main menu.
		Phone.cheat('8');
		Assert.assertEquals("56 loses the match", 13, MatchScreen.stage);
		Phone.waitScreen(40);
		Phone.press(Phone.FIRE, 2);
		Phone.waitScreen(2);
		Phone.press(Phone.FIRE);

		Phone.waitScreen(0);
		match = Phone.select("Extra mode", 0);
		Phone.waitStage(0);
		Phone.cheat('6');
		Assert.assertEquals("54 ends the round's time", 0, match.roundTimeLeft);
		// Stage 16 and then stage 2 pass before round two starts.
		Phone.waitStage(16);
		Phone.waitStage(2);
		Assert.assertEquals(2, match.roundNumber);
		Phone.cheat('9');
		Assert.assertEquals("57 wins the match", 13, MatchScreen.stage);
		Assert.assertEquals(2, match.players[0].wins);
		Phone.waitScreen(0);
	}
}
