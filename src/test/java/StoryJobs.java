import org.junit.Assert;

/** Jobs 8 and 9: the story with its tournament, and the tutorial. */
public class StoryJobs {
	/** The phone key for each game code the tutorial expects. */
	static int key(int code) {
		switch (code) {
		case 52:
			return Phone.LEFT;
		case 53:
			return Phone.RIGHT;
		case 50:
			return Phone.UP;
		case 54:
			return Phone.FIRE;
		case 7:
			return Phone.RIGHT_SOFT;
		default:
			return code; // 49 and 51 are the keys 1 and 3
		}
	}

	/** Plays the seventeen steps, each with its key, until the tutorial hands over to screen 48. */
	static void playTutorial() {
		MatchScreen match = Phone.waitMatch();
		Assert.assertTrue(MatchScreen.demoMode);
		Assert.assertEquals(17, match.keys.length);
		for (int step = 0; step < 17; step++) {
			Assert.assertEquals(step, MatchScreen.stageIndex);
			int code = match.keys[step][1];
			long end = System.currentTimeMillis() + 15000;
			while (MatchScreen.demoMode && MatchScreen.stageIndex == step) {
				Assert.assertTrue("step " + step + " waits for its key", System.currentTimeMillis() < end);
				// Like a player reading the step's text: the previous move ends first.
				for (int i = 0; i < 40 && match.players[0].state != 0 && step != 6; i++) {
					Phone.pause(50);
				}
				if (step == 12) {
					// the charge: key 54 held for more than Device.chargeTimeout
					Phone.send("keyPressed", Phone.FIRE);
					Phone.pause(Device.chargeTimeout + 400);
					Phone.send("keyReleased", Phone.FIRE);
				}
				Phone.press(key(code));
				Phone.pause(700);
			}
		}
		Phone.waitScreen(48);
	}

	public static void tutorial() {
		Phone.toMainMenu();
		Phone.choose("Story");
		Phone.waitScreen(52);
		Phone.press(Phone.FIRE);
		playTutorial();
		Assert.assertTrue(Device.tutorialSeen);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(45);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(0);
		Phone.choose("Options");
		Phone.waitScreen(3);
		Phone.choose("Tutorial");
		playTutorial();
		Phone.press(Phone.FIRE);
		Phone.waitScreen(3);
	}

	/** Waits for the loaded match and checks who fights whom. */
	static MatchScreen fight(int player, int opponent) {
		MatchScreen match = Phone.waitMatch();
		Assert.assertEquals(player, match.players[0].character);
		Assert.assertEquals(opponent, match.players[1].character);
		return match;
	}

	public static void story() {
		Device.tutorialSeen = true; // the tutorial was played (TutorialTest)
		Phone.toMainMenu();
		Phone.choose("Story");
		Phone.waitScreen(45);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(46);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(50);
		Phone.press(Phone.FIRE);
		// Stage 0: Aiko against the three others of opponentTable[0].
		fight(0, 1);
		Phone.cheat('9');
		Phone.waitScreen(39);
		Assert.assertEquals(1, Device.fightIndex);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(0);
		Phone.choose("Story"); // resumes at once
		fight(0, 2);
		Phone.cheat('9');
		Phone.waitScreen(39);
		Phone.press(Phone.FIRE);
		fight(0, 3);
		Phone.cheat('9');
		Phone.waitScreen(38);
		Assert.assertTrue(Device.cleared[0]);
		Assert.assertEquals(1, Device.stage);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(44);
		Phone.press(Phone.FIRE);
		// Stages 1 to 3 (Carla, Dante, Bruno) are lost: game over, then the next stage.
		int[] players = { 2, 3, 1 };
		for (int stage = 1; stage <= 3; stage++) {
			fight(players[stage - 1], 0);
			Phone.cheat('8');
			if (stage < 3) {
				Phone.waitScreen(47);
				Phone.press(Phone.FIRE);
				Phone.waitScreen(39);
				Phone.press(Phone.FIRE);
			}
		}
		// The tournament, for the one who cleared a stage.
		Phone.waitScreen(41);
		Assert.assertTrue(Device.tournamentMode);
		Phone.press(Phone.FIRE);
		MatchScreen match = fight(0, 0);
		match.players[0].energy = 70;
		Phone.cheat('9');
		Phone.waitScreen(39);
		Phone.press(Phone.FIRE);
		match = fight(0, 2);
		Assert.assertEquals("energy kept from the last fight", 70, match.players[0].energy);
		Assert.assertEquals(100, match.players[1].energy);
		Phone.waitStage(0);
		Phone.timeOverAhead(match.players[1]);
		Phone.waitStage(7); // one round decides a tournament fight
		Phone.waitScreen(39);
		Phone.press(Phone.FIRE);
		fight(0, 3);
		Phone.cheat('9');
		Phone.waitScreen(39);
		Phone.press(Phone.FIRE);
		fight(0, 1);
		Phone.cheat('9');
		Phone.waitScreen(42);
		Assert.assertTrue(Device.extraUnlocked);
		Assert.assertFalse(Device.tournamentMode);
		Assert.assertTrue(Device.bestStoryScore > 0);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(0);
		Assert.assertEquals("Extra mode", MenuScreen.instance.menuItems[2]);
	}

	/** A lost tournament with no other cleared stage ends on 43 and resets the progress. */
	public static void tournamentLost() {
		Device.tutorialSeen = true; // resetProgress offers the tutorial again
		Device.tournamentMode = true;
		Device.cleared = new boolean[] { false, false, true, false };
		Device.stage = 4;
		Phone.choose("Story");
		fight(2, 0);
		Phone.cheat('8');
		Phone.waitScreen(43);
		Assert.assertFalse(Device.tournamentMode);
		Assert.assertEquals(0, Device.stage);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(0);
	}
}
