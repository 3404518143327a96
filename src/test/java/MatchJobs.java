/*
 * Drives the running game from the test thread and checks four jobs: arcade progress, a full
 * extra-mode match, the pause menu and extra mode's unlock and refill. Phone supplies the key
 * presses and the waits. Device, MatchScreen and MidiPlayer statics are read to check results, and
 * are sometimes written to set up a case. Each job starts from the language menu of a fresh game
 * through Phone.toMainMenu. Phone.cheat commands end fights or rounds quickly. fight is used by
 * arcade.
 */
import java.lang.reflect.Method;

import org.junit.Assert;

/** Jobs 4, 5, 6 and 10: arcade, the match, the pause menu and extra mode. */
public class MatchJobs {
	/** From the main menu, the given mode's character select, then a fight as Aiko. */
	static MatchScreen fight(String mode) {
		Phone.choose(mode);
		Phone.waitScreen(1);
		// FIRE is held down, not tapped, and is released only after the match request has cleared.
		Phone.send("keyPressed", Phone.FIRE);
		int progress = 0;
		// Polls at least 2000 times with a 1 ms sleep, which is at least two seconds, for the game
		// to request a match.
		for (int i = 0; i < 2000 && !Device.matchRequested; i++) {
			Phone.pause(1);
		}
		// Keeps the widest loading bar seen while the request is pending, so one sample of 80 or
		// more is enough.
		while (Device.matchRequested) {
			progress = Math.max(progress, Device.progressWidth);
			Phone.pause(1);
		}
		Phone.send("keyReleased", Phone.FIRE);
		Assert.assertTrue("the loading bar advanced", progress >= 80);
		MatchScreen match = Phone.waitMatch();
		// Stage 0 is the stage in which match() walks and attacks, after the intro stage 2.
		Phone.waitStage(0);
		return match;
	}

	public static void arcade() {
		Phone.toMainMenu();
		MatchScreen match = fight("Arcade");
		// Character 0 is Aiko, and the CPU must get someone else.
		Assert.assertEquals(0, match.players[0].character);
		int opponent = match.players[1].character;
		Assert.assertTrue(opponent != 0);
		// Each cheat '9' win leads to screen 15, where rightIndex names the next opponent. That
		// opponent must differ from Aiko and from the last one, and it must then appear as
		// players[1] in the next match.
		for (int win = 1; win <= 3; win++) {
			Phone.cheat('9');
			Phone.waitScreen(15);
			Assert.assertTrue(Device.rightIndex != 0 && Device.rightIndex != opponent);
			Assert.assertTrue(Device.totalScore > 0);
			opponent = Device.rightIndex;
			Phone.press(Phone.FIRE);
			match = Phone.waitMatch();
			Assert.assertEquals(opponent, match.players[1].character);
		}
		Assert.assertEquals("the third win raises the difficulty", 1, Device.difficulty);
		// Cheat '8' ends the run on screen 40. Its total score must return as Aiko's best in
		// scores[0] on screen 15, before FIRE moves on through screen 2 to the main menu.
		Phone.cheat('8');
		Phone.waitScreen(40);
		int score = Device.totalScore;
		Phone.press(Phone.FIRE);
		Phone.waitScreen(15);
		Assert.assertEquals("a new best score for Aiko", score, Device.scores[0]);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(2);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(0);
	}

	/** Intro, moves, the CPU, the HUD, the clock, rounds, captions, sounds, result. */
	public static void match() throws Exception {
		// Set before the main menu is built, so that it lists "Extra mode".
		Device.extraUnlocked = true;
		Phone.toMainMenu();
		MatchScreen match = Phone.select("Extra mode", 0);
		// Sampling every 10 ms during stage 2 must see each subStep from 0 to 7 at least once.
		boolean[] intro = new boolean[8];
		while (MatchScreen.stage == 2) {
			intro[MatchScreen.subStep] = true;
			Phone.pause(10);
		}
		for (int step = 0; step < 8; step++) {
			Assert.assertTrue("intro step " + step, intro[step]);
		}
		Phone.waitStage(0);
		Fighter player = match.players[0];
		Fighter cpu = match.players[1];
		int start = player.posX;
		Phone.send("keyPressed", Phone.RIGHT);
		Phone.pause(600);
		Phone.send("keyReleased", Phone.RIGHT);
		Assert.assertTrue("the player walked forward", player.posX > start);

		// Indexed by cpu.state. State 1 counts as approaching, 3 or 4 as attacking, and player
		// state 12 as guarding.
		boolean[] cpuStates = new boolean[25];
		boolean guarded = false, hitSound = false;
		// Fights for up to 25 seconds, or until every check below holds, so the asserts afterwards
		// name the one that failed.
		long end = System.currentTimeMillis() + 25000;
		while (System.currentTimeMillis() < end && !(cpuStates[1] && (cpuStates[3] || cpuStates[4]) && guarded && hitSound
				&& player.energy < 100 && cpu.energy < 100 && player.comboDamage > 0)) {
			// Attack, or guard as soon as the CPU attacks.
			for (int i = 0; i < 30 && !cpu.isBusy(); i++) {
				cpuStates[cpu.state] = true;
				guarded |= player.state == 12;
				hitSound |= MidiPlayer.currentTrack == 1;
				Phone.pause(10);
			}
			cpuStates[cpu.state] = true;
			// LEFT is pressed when the CPU is busy and FIRE otherwise. The guard state is read
			// again after the press, because it may only show then.
			Phone.press(cpu.isBusy() ? Phone.LEFT : Phone.FIRE);
			guarded |= player.state == 12;
		}
		Assert.assertTrue("the CPU approached", cpuStates[1]);
		Assert.assertTrue("the CPU attacked", cpuStates[3] || cpuStates[4]);
		Assert.assertTrue("the player guarded", guarded);
		Assert.assertTrue("both took damage", player.energy < 100 && cpu.energy < 100);
		Assert.assertTrue("the combo meter filled", player.comboDamage > 0);
		Assert.assertTrue("the hit sound played", hitSound);
		Assert.assertTrue("the round clock runs", match.roundTimeLeft < 60);

		// At energy 80 the CPU guards with the block chance of the band below full energy.
		Phone.press(Phone.LEFT_SOFT);
		byte[][] rows = match.rowTable;
		// Row 1 holds 100 in every column, so any chance read from that band makes the guard
		// certain.
		match.rowTable = new byte[][] { new byte[7], { 100, 100, 100, 100, 100, 100 }, new byte[6], new byte[6] };
		cpu.energy = 80;
		cpu.guardsLeft = 5;
		cpu.state = 0;
		// Player state 3 is one of the attack states counted for the CPU above.
		player.state = 3;
		Method chooseDefense = Fighter.class.getDeclaredMethod("chooseDefense");
		chooseDefense.setAccessible(true);
		chooseDefense.invoke(cpu);
		Assert.assertEquals("the CPU guards at energy 80", 12, cpu.state);
		match.rowTable = rows;
		player.state = 0;
		// FIRE on the first pause item resumes the match.
		Phone.press(Phone.FIRE);

		// Round one goes to the higher energy when the time is over.
		Phone.timeOverAhead(cpu);
		Phone.waitStage(16);
		Assert.assertEquals(1, player.wins);
		Assert.assertEquals(2, match.roundNumber);
		Phone.waitStage(0);
		Phone.timeOverAhead(cpu);
		// Stage 7 ends the match. About 200 ms later the winner jingle, track 2, should be
		// playing.
		Phone.waitStage(7);
		Phone.pause(200);
		Assert.assertEquals("the winner jingle", 2, MidiPlayer.currentTrack);
		// The winner's remaining energy must be carried into Device.arcadeEnergy by the time the
		// main menu returns.
		int energy = player.energy;
		Phone.waitScreen(0);
		Assert.assertEquals(energy, Device.arcadeEnergy);
		Assert.assertTrue(Device.lastScore > 0);
	}

	/** Pause resumes, switches the sound setting and leaves the match after a confirm. */
	public static void pause() {
		Phone.toMainMenu();
		MatchScreen match = Phone.select("Arcade", 0);
		Phone.waitStage(0);
		Phone.press(Phone.LEFT_SOFT);
		Assert.assertTrue(Device.paused);
		// While paused, the round clock must keep the same value for 1.5 seconds.
		long clock = match.roundTimeLeft;
		Phone.pause(1500);
		Assert.assertEquals("the clock stops", clock, match.roundTimeLeft);
		// render sets the item count on every paused frame, first to 2, then to 3 with sound
		for (int i = 0; i < 100 && match.viewModeCount != 3; i++) {
			Phone.pause(2);
		}
		Assert.assertEquals(3, match.viewModeCount);
		// DOWN and FIRE on the second item switch sound off, then UP and FIRE on the first item
		// resume.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Assert.assertFalse("sound off", Device.soundDefault);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Assert.assertFalse("resumed", Device.paused);

		Phone.press(Phone.LEFT_SOFT);
		// Two DOWN presses reach the leave item, and FIRE asks for a confirm.
		Phone.press(Phone.DOWN, 2);
		Phone.press(Phone.FIRE);
		Assert.assertTrue("the confirm", match.exiting);
		Phone.press(Phone.RIGHT_SOFT);
		Assert.assertFalse("back cancels the confirm", match.exiting);
		// The highlight is still on the leave item, so FIRE opens the confirm again.
		Phone.press(Phone.FIRE);
		// Set before confirming, so leaving must store both fighters' energies.
		Device.tournamentMode = true;
		int left = match.players[0].energy;
		int right = match.players[1].energy;
		Phone.press(Phone.FIRE);
		Phone.waitScreen(0);
		Assert.assertFalse(Device.paused);
		Assert.assertEquals("tournament energies kept", left, Device.savedEnergyLeft);
		Assert.assertEquals(right, Device.savedEnergyRight);
	}

	/** Extra mode, unlocked here by the cheat, refills energy every round. */
	public static void extra() {
		Phone.toMainMenu();
		// Before the unlock, the main menu has five items: Story, Arcade, High scores, Options,
		// Exit.
		Assert.assertEquals(5, MenuScreen.instance.menuItems.length);
		Phone.select("Arcade", 0);
		Phone.cheat('7');
		Assert.assertTrue(Device.extraUnlocked);
		Phone.press(Phone.LEFT_SOFT);
		// From the first pause item, UP should wrap to the leave item; the two FIRE presses select
		// it and confirm.
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(0);

		MatchScreen match = Phone.select("Extra mode", 1);
		Assert.assertEquals(1, match.players[0].character);
		Phone.waitStage(0);
		// Cheat '6' is time-over, as Phone.timeOverAhead uses it. By stage 2 of round two, the
		// energy of 40 must be back at 100.
		match.players[0].energy = 40;
		Phone.cheat('6');
		Phone.waitStage(16);
		Phone.waitStage(2);
		Phone.pause(300);
		Assert.assertEquals("energy refilled for round two", 100, match.players[0].energy);
		Phone.cheat('9');
		Phone.waitScreen(0);
	}
}
