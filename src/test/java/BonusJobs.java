import org.junit.Assert;

/** The bonus games inside a match, one character each in extra mode. */
public class BonusJobs {
	static MatchScreen match;
	static Fighter player;

	/** Extra mode, with the character at that place of the select grid. */
	static void fightAs(int character) {
		Device.extraUnlocked = true;
		Phone.waitScreen(0);
		match = Phone.select("Extra mode", character);
		player = match.players[0];
		Assert.assertEquals(character, player.character);
	}

	static void leave() {
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.DOWN, 2);
		Phone.press(Phone.FIRE, 2);
		Phone.waitScreen(0);
	}

	/** Waits until the game's curtain is open and its countdown runs. */
	static void waitOpen(int stage) {
		Phone.waitStage(stage);
		while (MatchScreen.screenPhase != 1) {
			Phone.pause(10);
		}
	}

	/** Waits for the end of the game; true when the player's super move (that state) followed. */
	static boolean superMove(int state) {
		int stage = MatchScreen.stage;
		boolean seen = false;
		long end = System.currentTimeMillis() + 15000;
		while (MatchScreen.stage == stage) {
			Assert.assertTrue("the game ends", System.currentTimeMillis() < end);
			Phone.pause(5);
		}
		for (int i = 0; i < 30; i++) {
			seen |= player.state == state;
			Phone.pause(10);
		}
		Assert.assertEquals("back in the fight", 0, MatchScreen.stage);
		return seen;
	}

	/** Aiko: coins to catch in the box; then the bar, from a charge held with a stock. */
	public static void coinsAndBar() {
		Phone.toMainMenu();
		fightAs(0);
		Phone.cheat('4');
		waitOpen(15);
		Assert.assertEquals(0, match.subMode);
		int caught = 0;
		while (MatchScreen.stage == 15 && !match.busy) {
			for (int i = 0; i < match.slotX.length; i++) {
				int x = match.slotX[i];
				if (!match.slotLocked[i] && x > MatchScreen.slotLeft + 10 && x < MatchScreen.slotLeft + MatchScreen.slotRight) {
					Phone.tap(Phone.FIRE);
					break;
				}
			}
			caught = Math.max(caught, MatchScreen.slotFill);
			Phone.pause(5);
		}
		Assert.assertTrue("a coin pressed in the box counts", caught > 0);
		Assert.assertEquals("five coins win", MatchScreen.slotFill > 4, superMove(17));

		Phone.waitStage(0);
		player.comboHits = 1; // a stock
		Phone.send("keyPressed", Phone.FIRE);
		Phone.pause(Device.chargeTimeout + 500);
		Phone.send("keyReleased", Phone.FIRE);
		waitOpen(11);
		while (!match.busy) {
			Phone.tap(Phone.FIRE);
		}
		Assert.assertTrue(match.winFlag);
		Assert.assertTrue("the super move", superMove(15));
		boolean projectile = false;
		for (int i = 0; i < 50 && !projectile; i++) {
			projectile = player.activeSequence == 22;
			Phone.pause(10);
		}
		Assert.assertTrue("with its projectile", projectile);
		leave();
	}

	/** Bruno: the gauges; then the plank, lost by pushing it one way. */
	public static void gaugesAndPlank() {
		fightAs(1);
		Phone.cheat('4');
		waitOpen(15);
		Assert.assertEquals(3, match.subMode);
		// Press when all three gauges will be past the mark on the next frame.
		while (!match.busy) {
			boolean past = true;
			for (int i = 0; i < 3; i++) {
				int value = match.gaugeValues[i];
				int delta = match.gaugeDeltas[i];
				int next = delta == 0 || value <= 0 ? value + 14 : value >= 100 ? value - delta : Math.min(100, value + delta);
				past &= next > 60;
			}
			if (past) {
				Phone.tap(Phone.FIRE);
			}
			Phone.pause(5);
		}
		boolean above = match.gaugeValues[0] > 60 && match.gaugeValues[1] > 60 && match.gaugeValues[2] > 60;
		Assert.assertEquals("all three past the mark win", above, match.winFlag);
		Assert.assertEquals(above, superMove(17));

		Phone.cheat('*');
		waitOpen(12);
		Assert.assertEquals("the plank tilts by sineTable", 128, Device.sineValue(30));
		int energy = player.energy;
		Phone.send("keyPressed", Phone.RIGHT);
		Phone.waitStage(0);
		Phone.send("keyReleased", Phone.RIGHT);
		Assert.assertTrue("the plank fell before the time ran out", match.countdownSeconds > 0);
		Assert.assertTrue(player.energy <= energy);
		leave();
	}

	/** Carla: the code to type; then the coin stop, from a rush at low energy. */
	public static void codeAndCoinStop() {
		fightAs(2);
		Phone.cheat('4');
		waitOpen(15);
		Assert.assertEquals(1, match.subMode);
		while (match.codeText == null) {
			Phone.pause(5);
		}
		String code = match.codeText;
		for (int i = 0; i < code.length(); i++) {
			Phone.tap(code.charAt(i));
			Assert.assertEquals(i + 1, match.codeIndex);
		}
		Assert.assertTrue("the typed code wins", superMove(17));

		Phone.waitStage(0);
		player.energy = 15;
		Phone.press('3');
		waitOpen(14);
		int inside = Device.screenWidth / 2 - match.coinArea / 2 - Device.screenWidth / 2 + 50;
		int span = match.coinArea;
		while (!match.busy) {
			if (match.upperCoin > inside && match.upperCoin < inside + span && match.lowerCoin > inside && match.lowerCoin < inside + span) {
				Phone.tap(Phone.FIRE);
			}
			Phone.pause(2);
		}
		boolean stopped = match.upperCoin > inside && match.upperCoin < inside + span && match.lowerCoin > inside
				&& match.lowerCoin < inside + span;
		Assert.assertEquals("both coins in the box win", stopped, match.winFlag);
		Assert.assertEquals(stopped, superMove(16));
		leave();
	}

	/** Dante: the digit pad, five lit digits pressed. */
	public static void digitPad() {
		fightAs(3);
		Phone.cheat('4');
		waitOpen(15);
		Assert.assertEquals(2, match.subMode);
		for (int hit = 1; hit <= 5; hit++) {
			while (match.digitCursor < 1 || match.lastDigit != -1) {
				Phone.pause(5);
			}
			Phone.tap('0' + match.digitCursor);
			Assert.assertTrue("the lit digit counts", match.strikeCount >= hit || match.busy);
		}
		Assert.assertTrue("five digits win", superMove(17));
		leave();
	}
}
