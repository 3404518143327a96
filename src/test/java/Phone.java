import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import org.junit.Assert;

/**
 * Runs inside the game's class loader: presses keys the way the phone does (the emulator's
 * display access posts them to the event thread) and waits for the game to reach a state.
 */
public class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static void press(int key) {
		send("keyPressed", key);
		pause(100);
		settle();
		send("keyReleased", key);
		pause(100);
		settle();
	}

	/** Hands a key event to the emulator's display, unless the MIDlet has ended. */
	static void send(String event, int key) {
		if (alive()) {
			host("org.microemu.DisplayAccess", event, display(), key);
		}
	}

	static boolean alive() {
		return host("org.microemu.MIDletBridge", "getMIDletContext", null, KOF2Dbi.instance) != null;
	}

	/**
	 * Waits until the game's event thread has run two more of its serial calls, so that the game
	 * loop has run once after the last key event (a slow frame could otherwise miss a short press).
	 */
	static void settle() {
		for (int i = 0; i < 2 && alive(); i++) {
			final CountDownLatch ran = new CountDownLatch(1);
			KOF2Dbi.display.callSerially(new Runnable() {
				public void run() {
					ran.countDown();
				}
			});
			try {
				ran.await(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Calls the emulator's own classes: the game's loader holds copies of org.microemu classes
	 * whose statics are empty, so the host's are reached through the system class loader.
	 */
	static Object host(String type, String method, Object target, Object argument) {
		try {
			Class owner = ClassLoader.getSystemClassLoader().loadClass(type);
			if (argument == null) {
				return owner.getMethod(method).invoke(target);
			}
			Class parameter = argument instanceof Integer ? int.class : argument instanceof Boolean ? boolean.class : MIDlet.class;
			return owner.getMethod(method, parameter).invoke(target, argument);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The host's record of the game: its MIDletAccess. */
	static Object access() {
		return host("org.microemu.MIDletBridge", "getMIDletAccess", null, KOF2Dbi.instance);
	}

	static Object display() {
		return host("org.microemu.MIDletAccess", "getDisplayAccess", access(), null);
	}

	/** A quick press, held for a bit more than one match frame. */
	static void tap(int key) {
		send("keyPressed", key);
		pause(120);
		send("keyReleased", key);
		pause(100);
	}

	static void press(int key, int times) {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The menu screen on top of the stack, or -1 outside the menus. */
	static int screen() {
		MenuScreen menu = MenuScreen.instance;
		if (menu == null || Device.matchRequested || Device.instance.currentScene != menu) {
			return -1;
		}
		try {
			Field states = MenuScreen.class.getDeclaredField("states");
			states.setAccessible(true);
			return ((byte[]) states.get(menu))[0];
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void waitScreen(int screen) {
		long end = System.currentTimeMillis() + 20000;
		while (screen() != screen) {
			Assert.assertTrue("screen " + screen + " expected, on " + screen(), System.currentTimeMillis() < end);
			pause(20);
		}
		pause(100);
	}

	/** The main menu's items as drawn, for the selection index of one. */
	static int item(String text) {
		pause(100);
		String[] items = MenuScreen.instance.menuItems;
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(text)) {
				return i;
			}
		}
		throw new AssertionError("no item " + text);
	}

	/** Moves the highlight down to that item and selects it. */
	static void choose(String text) {
		int index = item(text);
		while (MenuScreen.instance.selectedIndex != index) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** From a fresh start: waits out the intro and picks English on the language menu. */
	static void toMainMenu() {
		waitScreen(49);
		press(FIRE);
		waitScreen(0);
	}

	/** From the main menu: the mode's character select, the character at that place, its match. */
	static MatchScreen select(String mode, int character) {
		choose(mode);
		waitScreen(1);
		press(RIGHT, character);
		press(FIRE);
		return waitMatch();
	}

	/** Waits until a match is loaded. */
	static MatchScreen waitMatch() {
		long end = System.currentTimeMillis() + 20000;
		while (Device.matchRequested || MatchScreen.instance == null || MatchScreen.instance.players == null
				|| Device.instance.currentScene != MatchScreen.instance) {
			Assert.assertTrue("no match", System.currentTimeMillis() < end);
			pause(20);
		}
		pause(200);
		return MatchScreen.instance;
	}

	/** Waits for that match stage. */
	static void waitStage(int stage) {
		long end = System.currentTimeMillis() + 30000;
		while (MatchScreen.stage != stage) {
			Assert.assertTrue("stage " + stage + " expected, on " + MatchScreen.stage + rounds(), System.currentTimeMillis() < end);
			pause(10);
		}
	}

	static String rounds() {
		MatchScreen match = MatchScreen.instance;
		if (match == null || match.players == null) {
			return "";
		}
		return " (energy " + match.players[0].energy + ":" + match.players[1].energy + ", wins " + match.players[0].wins + ":"
				+ match.players[1].wins + ", states " + match.players[0].state + ":" + match.players[1].state + ")";
	}

	/** The cheat sequence: #, 2, 0, 0, then the command key. */
	static void cheat(int command) {
		press('#');
		press('2');
		press('0', 2);
		press(command);
	}

	/**
	 * The time-over cheat, with the player's energy held above the CPU's until the round ends, so
	 * that the round goes to the player (the game thread may land a hit, or a CPU super move,
	 * between two writes of the test thread).
	 */
	static void timeOverAhead(Fighter cpu) {
		Fighter player = MatchScreen.getOpponent(cpu);
		int energy = Math.max(player.energy, 50);
		press('#');
		press('2');
		press('0', 2);
		send("keyPressed", '6');
		while (MatchScreen.stage == 0) {
			cpu.energy = 10;
			player.energy = energy;
			pause(2);
		}
		send("keyReleased", '6');
		pause(150);
	}
}
