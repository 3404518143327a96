/*
 * Runs the whole game on one canvas, created lazily by getInstance, which reloads saved progress
 * and the text bundle and rebuilds the per-character string tables. run() is a frame loop that
 * queues itself with callSerially after every pass. While a match is requested it feeds
 * MatchScreen one load step per frame; otherwise it updates the current scene. paint() draws a
 * loading screen, a transition frame or the current scene. finishRound turns a fight result into
 * the next menu scene, updates the static progress fields and stores them through saveGameData,
 * which writes the fields in the same order loadGameData reads them. Text is drawn glyph by glyph:
 * each character's position in charset is a font sprite frame, and wrapping splits on '<' and
 * spaces.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Holds most game state in static fields shared with MenuScreen, MatchScreen, Resources and
 * KOF2Dbi, so the single instance mainly carries the scene, the MIDI set-up and the hidden flag.
 */
public class Device extends Canvas implements Runnable {
	/**
	 * While true, paint() waits until more than three frames have passed after a resume request,
	 * instead of one, before drawing again.
	 */
	static boolean firstRun = true;
	public static Image splashImage = null;
	/** Instancia de este canvas. */
	static Device instance = null;
	static boolean pendingSave = false;
	static boolean langForced = false;
	static boolean softkeySwap = false;
	static boolean tuneLoaded = false;
	/** When false, key events are ignored. */
	static boolean keysEnabled = false;
	/**
	 * Filled by loadTextBundle and read through fixed indices; releaseTexts nulls some entries
	 * during a match, and a null texts[11] later tells switchScene and finishRound to reload the
	 * bundle.
	 */
	public static String[] texts = null;
	public static int highlightColor = 131;
	static boolean initialized = false;
	public static final int[] shadowColors = { 0x202020, 0x303018, 0x182030, 0x301818 };
	/** Sine lookup table for 0..87 degrees, where 256 stands for 1.0. */
	static final char[] sineTable = { 0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83, 88,
			92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161, 165, 168, 171,
			175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219, 222, 224, 226, 228, 230,
			232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 254, 255, 255, 255,
			256 };
	static boolean tutorialFromStory = false;
	/** Version de la aplicacion. */
	static String appVersion = null;
	static boolean soundPresent = true;
	static boolean soundDefault = false;
	/**
	 * Indexed [stage][fightIndex] by storyOpponent; each row lists the three characters other than
	 * the one playerCharacter assigns to that stage (stage 0 gives character 0, so row 0 holds 1,
	 * 2, 3).
	 */
	static final byte[][] opponentTable = { { 1, 2, 3 }, { 0, 1, 3 }, { 0, 1, 2 }, { 0, 2, 3 } };
	static boolean unlockPending = false;
	public static boolean gameOver = false;
	/**
	 * Indexed by leftIndex and rightIndex, and used both as fighter names for MatchScreen and as
	 * labels on the pre-fight screen.
	 */
	static final String[] labels = { "", "", "", "" };
	static String[] characterIntros = null;
	static String[] characterNames = null;
	static String[] lostTexts = null;
	static String[] stageClearTexts = null;
	static String[] endingTexts = null;
	/**
	 * Indexed [leftIndex][rightIndex]; the diagonal is null, and neither the story table nor the
	 * arcade pick pairs a character with itself.
	 */
	static String[][] preFightLines = null;
	/** Pre-fight lines used in tournament mode, texts 115 to 118. */
	static String[] tournamentLines = null;
	/**
	 * keyFrom and keyTo are parallel arrays read from the "keys" table; mapKeyCode replaces a code
	 * found in keyFrom with the entry at the same index in keyTo.
	 */
	static byte[] keyFrom;
	static byte[] keyTo;
	/**
	 * Counts the MatchScreen.loadStep calls made during the current match load; it goes back to 0
	 * once loading reports completion.
	 */
	int stepCount = 0;
	/**
	 * Filled width of the loading bar, which paint() draws inside a 100-pixel outline; run() sets
	 * it back to 0 when loading ends.
	 */
	static int progressWidth = 0;
	/**
	 * One flag per character, set when that character clears a story stage; playerCharacter and
	 * the tournament unlock read it.
	 */
	static boolean[] cleared = new boolean[4];
	static int difficulty = 1;
	static int stage = 0;
	static int fightIndex = 0;
	public static boolean extraUnlocked = false;
	static int[] scores = { 0, 0, 0, 0 };
	static int bestStoryScore = 150000;
	static int lastStoryScore = 150000;
	static boolean tutorialSeen = false;
	static int storyScore = 0;
	public static Random random = new Random();
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static int frameDelay = 0;
	static byte cmdByte = 0;
	public static boolean tournamentMode = false;
	public static boolean storyStarted = false;
	public static boolean arcadeMode = false;
	public static boolean extraMode = false;
	/**
	 * Overwritten with the matchCount argument of finishRound after an arcade or extra win, and
	 * persisted.
	 */
	static int arcadeEnergy = 100;
	/**
	 * savedEnergyLeft and savedEnergyRight are copied from finishRound arguments in tournament
	 * mode and reset to 100 by resetProgress or by a win or loss on the matching side.
	 */
	static int savedEnergyLeft = 100;
	static int savedEnergyRight = 100;
	public static byte selectedIndex = 0;
	static byte leftIndex = 0;
	static byte rightIndex = 0;
	/**
	 * Passed to MatchScreen as the per-side clothing flags; setFighters sets only the right one,
	 * and only in tournament mode.
	 */
	static boolean leftBotClothes = false;
	static boolean rightBotClothes = false;
	static boolean multiLanguage = true;
	static int chargeTimeout = 1000;
	static byte barSpeedFast = 0x15;
	static byte barSpeedMedium = 0x13;
	static byte barSpeedSlow = 0x11;
	static byte barSpeed = 0;
	static int magicNumber = 13260;
	static int[] skyColors = { 0x4060A0, 0x806040, 0x203060, 0xA06080 };
	static int[] floorColors = { 0x505050, 0x705030, 0x304030, 0x604040 };
	/**
	 * While true, run() drives staged match loading, paint() draws the loading screen, and
	 * keyPressed ignores input.
	 */
	static boolean matchRequested = false;
	/**
	 * While true, paint() shows only the loading text and keyPressed ignores input; switchScene
	 * and finishRound set it around their work.
	 */
	static boolean transitioning = false;
	static boolean paused = false;
	/**
	 * Non-zero only while paused, when it holds the wall-clock time at which the pause began.
	 */
	static long timeStart = 0L;
	/** For recording the time paused. (In Millis). */
	static long pausedTime = 0;
	static byte slotCount = 3;
	/** Default font data. */
	static AnimatedSprite defaultFont = null;
	/** Small font data. */
	static AnimatedSprite smallFont = null;
	/** White font data. */
	static AnimatedSprite whiteFont = null;
	/** Data for all the available chars. */
	static String charset = null;
	/**
	 * Captured from playTime() when the class initialises, before any pause has been recorded.
	 */
	static long startTime = playTime();
	GameObject currentScene = null;
	static int totalScore = 0;
	static int lastScore = 0;
	static String playerName = "";
	/**
	 * File names and byte sizes are parallel arrays, passed together to MidiPlayer.
	 */
	String[] midiFiles = { "/KOF2_Theme.mid", "/Hit_PlayerOnCpu.mid", "/WinnerJingle.mid" };
	int[] midiSizes = { 8499, 107, 212 };
	/** Midi player. */
	static MidiPlayer midiPlayer = null;
	/** When the device has been hidden. */
	boolean wasHidden = false;
	int pauseFrames = 0;
	static long lastPause = 0L;
	static int lastKey = -1;
	/**
	 * Cache of the last wrapped text, shared by every wrapped-drawing call; a call with rewrap
	 * false draws whatever this cache already holds.
	 */
	static String[] wrappedLines = null;
	public static boolean storySeen = false;
	static boolean needsSave = false;
	static int winCount = 0;
	static long idleTime = 0L;
	static int bonusTime = 0;
	static int hudGap = 0;
	static boolean smallScreen = false;
	static boolean inMatch = false;
	/** Board names, texts 65 to 68. */
	static String[] boardNames = null;

	/**
	 * Even when the instance already exists, each call reloads the saved record and the text
	 * bundle for the language that record may have just set.
	 */
	public static final Device getInstance() {
		if (instance == null) {
			instance = new Device();
		}
		loadGameData();

		String language = Resources.language;
		if (language.equals("")) {
			language = "";
		}

		texts = loadTextBundle(language);

		buildStringTables();

		return instance;
	}

	/**
	 * Copies references out of texts by fixed index, so texts must be loaded and hold at least 119
	 * entries (the highest index read is 118).
	 */
	public static final void buildStringTables() {
		int[] indices = { 30, 31, 32, 33 };
		characterNames = new String[4];
		for (int i = 0; i < 4; ++i) {
			characterNames[i] = texts[indices[i]];
		}
		int[] indices2 = { 34, 35, 36, 37 };
		characterIntros = new String[4];
		for (int i = 0; i < 4; ++i) {
			characterIntros[i] = texts[indices2[i]];
		}
		int[] indices3 = { 102, 103, 104, 105 };
		endingTexts = new String[4];
		for (int i = 0; i < 4; ++i) {
			endingTexts[i] = texts[indices3[i]];
		}
		int[] indices4 = { 69, 70, 71, 72 };
		lostTexts = new String[4];
		for (int i = 0; i < 4; ++i) {
			lostTexts[i] = texts[indices4[i]];
		}
		stageClearTexts = new String[] { texts[41], texts[42], texts[43], texts[44] };
		preFightLines = new String[][] { { null, texts[108], texts[47], texts[107] },
				{ texts[49], null, texts[113], texts[114] }, { texts[110], texts[109], null, texts[51] },
				{ texts[111], texts[53], texts[112], null } };

		boardNames = new String[] { texts[65], texts[66], texts[67], texts[68] };

		// The order is not ascending, so tournamentLines[1] comes from texts[118] and
		// tournamentLines[3] from texts[117].
		int[] indices5 = { 115, 118, 116, 117 };
		tournamentLines = new String[4];
		for (int i = 0; i < 4; ++i) {
			tournamentLines[i] = texts[indices5[i]];
		}
	}

	/**
	 * Goes full screen, reads the key map, and builds the MIDI player; if MidiPlayer construction
	 * throws, midiPlayer stays null.
	 */
	private Device() {
		Resources.enableFullScreen(this);

		loadKeyMap();

		try {
			midiPlayer = new MidiPlayer(midiFiles, midiSizes);
		} catch (Exception ex) {
		}
	}

	/**
	 * Maps five state codes to columns 1 to 5; every other state maps to column 0.
	 */
	public static final int damageColumn(int state) {
		switch (state) {
		case 3:
			return 1;
		case 10:
			return 2;
		case 15:
			return 3;
		case 17:
			return 4;
		case 16:
			return 5;
		default:
			return 0;
		}
	}

	/**
	 * Reads "/name.bin" as a big-endian short count followed by that many DataInputStream UTF
	 * strings. A missing resource or a bad count yields null, and a stream that ends early leaves
	 * the later entries null.
	 */
	public static final String[] loadTextBundle(String bundleName) {
		String[] result = null;
		try {
			DataInputStream stream = new DataInputStream(
					new Object().getClass().getResourceAsStream("/" + bundleName + ".bin"));
			short count = stream.readShort();
			result = new String[count];
			for (int i = 0; i < count; ++i) {
				result[i] = stream.readUTF();
			}

			stream.close();
		} catch (Throwable ex) {
		}

		return result;
	}

	/**
	 * Reads a plain-text table: the first line holds the entry count and each following line is
	 * one entry. LF ends a line, CR is skipped, and each byte becomes one char. The resource name
	 * is resolved relative to Device's package, and a stream that ends early leaves the remaining
	 * entries null.
	 */
	protected static final String[] loadKeyTable(String resourceName) {
		String[] result = null;

		try {
			DataInputStream stream = new DataInputStream(Device.class.getResourceAsStream(resourceName));
			boolean done = false;
			StringBuffer buffer = new StringBuffer();
			while (!done) {
				byte byteVal = stream.readByte();
				switch (byteVal) {
				case 10:
					done = true;
					break;
				case 13:
					break;
				default:
					buffer.append((char) byteVal);
				}

			}

			// The header line is trimmed before parsing, so "3" followed by CR and LF gives a
			// table of three entries.
			int count = Integer.parseInt(buffer.toString().trim());
			result = new String[count];

			int attempts = 0;
			for (int i = 0; i < count; ++i) {
				boolean lineDone = false;
				buffer.setLength(0);

				while (!lineDone) {
					byte byteVal = stream.readByte();
					switch (byteVal) {
					case 10:
						lineDone = true;
						break;
					case 13:
						break;
					default:
						buffer.append((char) (byteVal & 255));
					}

				}

				result[attempts++] = buffer.toString();
			}

			stream.close();
		} catch (Throwable ex) {
		}
		return result;
	}

	/**
	 * Reads application properties from the running MIDlet to set the version, a forced language,
	 * softkey swapping, sound flags and forced screen sizes.
	 */
	public final void loadAppProperties() {
		String var = KOF2Dbi.instance.getAppProperty("MIDlet-Version").trim();
		if (var != null) {
			appVersion = var.trim();
		}

		if (KOF2Dbi.instance.getAppProperty("UNITYFORCELANGUAGE") != null) {
			var = KOF2Dbi.instance.getAppProperty("UNITYFORCELANGUAGE").trim();
			if (var != null) {
				Resources.setLanguage(var.trim());
				langForced = true;
			}
		}

		if (KOF2Dbi.instance.getAppProperty("SOFTKEY_SWAP") != null
				&& KOF2Dbi.instance.getAppProperty("SOFTKEY_SWAP").trim() != null) {
			softkeySwap = true;
		}
		var = KOF2Dbi.instance.getAppProperty("Sound-Default");
		// Sound-Default is only consulted while soundDefault is false, so a true value already
		// restored from the saved record is kept.
		if (!soundDefault) {
			if (var == null) {
				soundDefault = false;
			} else {
				var = var.trim();
				if (var.equals("") || var.equals("")) {
					soundDefault = true;
				} else if (var.equals("") || var.equals("")) {
					soundDefault = false;
				}
			}
		}
		var = KOF2Dbi.instance.getAppProperty("Sound-Present");
		// Without a Sound-Present property both sound flags are forced off, whatever Sound-Default
		// said.
		if (var == null) {
			soundPresent = false;
			soundDefault = false;
		} else {
			var = var.trim();
			if (var.equals("") || var.equals("")) {
				soundPresent = true;
			} else if (var.equals("") || var.equals("")) {
				soundPresent = false;
				soundDefault = false;
			}
		}
		var = KOF2Dbi.instance.getAppProperty("ForcedScreenWidth");
		// A forced size is used only when it parses to a positive integer; switchScene later fills
		// a size still at 0 or below from the canvas.
		if (var != null) {
			int value = Integer.parseInt(var.trim());
			if (value > 0) {
				screenWidth = value;
			}
		}

		var = KOF2Dbi.instance.getAppProperty("ForcedScreenHeight");
		if (var != null) {
			int value = Integer.parseInt(var.trim());
			if (value > 0) {
				screenHeight = value;
			}
		}
	}

	/**
	 * Each table line has the form from=to with decimal byte values, for example "21=5". A line
	 * that does not split into exactly two parts leaves its pair as 0 and 0.
	 */
	public static final void loadKeyMap() {
		String[] lines = loadKeyTable("keys");

		keyFrom = new byte[lines.length];
		keyTo = new byte[lines.length];

		for (int i = 0; i < lines.length; ++i) {
			Vector values = splitString(lines[i], '=');
			if (values.size() == 2) {
				keyFrom[i] = Byte.parseByte((String) values.elementAt(0));
				keyTo[i] = Byte.parseByte((String) values.elementAt(1));
			}
		}

	}

	/**
	 * Runs one frame, then reschedules itself through callSerially at the end, outside the try
	 * block, so the loop continues after a frame throws.
	 */
	public final void run() {
		try {
			if (matchRequested) {
				if (!arcadeMode && !extraMode) {
					// Story matches take their difficulty from matchType; arcade and extra keep
					// the current value.
					difficulty = matchType();
				}

				setPlayTimer(false);
				wrappedLines = null;
				timeStart = 0L;
				// startMatch builds the MatchScreen only while none exists, so calling it on every
				// loading frame creates it once.
				startMatch();

				if (!paused) {
					// Texts not needed during the fight are released before the first load step,
					// to free memory while match resources are created.
					if (stepCount == 0) {
						releaseTexts();
					}

					boolean advanced = MatchScreen.loadStep(stepCount);
					++stepCount;

					// loadStep returns true on the final step; clearing matchRequested ends the
					// loading phase, and the next frame updates the match scene.
					if (advanced) {
						matchRequested = false;
						progressWidth = 0;
						stepCount = 0;
					}
				}
			}

			if (!matchRequested) {
				if (wasHidden) {
					hideNotify();
				} else {
					currentScene.update();
				}
			}

			// Repaints only while the canvas is shown, or when there is no match scene yet.
			if (isShown() || MatchScreen.instance == null) {
				repaint();
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		// Fetches the display lazily, puts this canvas back on screen if another displayable took
		// over, and queues the next frame.
		if (KOF2Dbi.display == null) {
			KOF2Dbi.display = Display.getDisplay(KOF2Dbi.instance);
		}

		if (KOF2Dbi.display.getCurrent() != this) {
			KOF2Dbi.display.setCurrent(this);
		}

		KOF2Dbi.display.callSerially(this);
	}

	/**
	 * Frees text entries not used during a match, with more freed in demo mode. Nulling texts[11]
	 * is the marker that later makes switchScene or finishRound reload the whole bundle and
	 * rebuild the tables.
	 */
	public final void releaseTexts() {
		if (MatchScreen.demoMode) {
			for (int i = 46; i < 76; ++i) {
				texts[i] = null;
			}

			characterNames = null;
			characterIntros = null;
			tournamentLines = null;
		}

		for (int i = 102; i < 118; ++i) {
			texts[i] = null;
		}

		endingTexts = null;
		lostTexts = null;
		stageClearTexts = null;
		preFightLines = null;
		texts[11] = null;
		texts[13] = null;
		texts[9] = null;
		texts[62] = null;
		texts[46] = null;
		texts[63] = null;
	}

	/**
	 * The "/font" resource is an array of blocks: block 0 holds the character set, and blocks 1 to
	 * 6 hold frame data and image pairs for the default, small and white fonts.
	 */
	public final void loadFonts() {
		try {
			byte[][] resources = Resources.readResources("/font");
			defaultFont = new AnimatedSprite("");
			defaultFont.setImage(Image.createImage(resources[2], 0, resources[2].length), 0);
			defaultFont.loadFrames(resources[1], false);
			int count = defaultFont.offsetX.length;
			// The default font's x offsets are replaced by an all-zero array of the same length,
			// so its glyphs ignore per-frame offsets in drawGlyphs.
			defaultFont.offsetX = new short[count];

			smallFont = new AnimatedSprite("smallFont");
			smallFont.setImage(Image.createImage(resources[4], 0, resources[4].length), 0);
			smallFont.loadFrames(resources[3], false);

			whiteFont = new AnimatedSprite("whiteFont");
			whiteFont.setImage(Image.createImage(resources[6], 0, resources[6].length), 0);
			whiteFont.loadFrames(resources[5], false);

			ByteArrayInputStream inputStream = new ByteArrayInputStream(resources[0]);
			DataInputStream dataStream = new DataInputStream(inputStream);
			StringBuffer sb = new StringBuffer();
			// The character set is an int count of chunks, each chunk a length byte followed by
			// that many bytes; the chunks are joined, and a character's position in the result is
			// its frame index.
			int size = dataStream.readInt();

			for (int i = 0; i < size; ++i) {
				int length = dataStream.read();
				byte[] chars = new byte[length];

				for (int j = 0; j < length; ++j) {
					chars[j] = (byte) dataStream.read();
				}
				// new String(byte[]) decodes with the platform default encoding.
				sb.append(new String(chars));
			}

			charset = sb.toString();
			resources = null;
		} catch (Throwable ex) {
		}
	}

	/**
	 * Draws the loading screen while a match loads, a bare transition frame while transitioning,
	 * and otherwise the current scene; any exception during painting is dropped.
	 */
	public final void paint(Graphics g) {
		try {
			// After a resume request, frames are skipped: only one when firstRun is false, four
			// when it is true (pauseFrames must exceed 3).
			if (KOF2Dbi.pendingResume) {
				++pauseFrames;
				if (!firstRun || (firstRun && pauseFrames > 3)) {
					KOF2Dbi.pendingResume = false;
					pauseFrames = 0;
				}

				return;
			}

			if (matchRequested) {
				if (KOF2Dbi.resumeRequested) {
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					KOF2Dbi.resumeRequested = false;
				}

				// The pre-fight screen, with both fighters, their labels and the intro line, is
				// drawn once; nulling MenuScreen.icons stops it being redrawn, and later frames
				// repaint only the lower progress area.
				if (MenuScreen.icons != null && !MatchScreen.demoMode) {
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					// Icons are centred on quarter points of the screen: at width 240 the left one
					// is centred on x 60 and the right on x 180, both at a quarter of the height.
					g.drawImage(MenuScreen.icons[leftIndex],
							screenWidth / 4 - MenuScreen.icons[leftIndex].getWidth() / 2,
							screenHeight / 4 - MenuScreen.icons[leftIndex].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
					g.drawImage(MenuScreen.icons[rightIndex],
							screenWidth * 3 / 4 - MenuScreen.icons[rightIndex].getWidth() / 2,
							screenHeight / 4 - MenuScreen.icons[rightIndex].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
					drawDefaultText(g, labels[leftIndex], screenWidth / 4 - MenuScreen.icons[leftIndex].getWidth() / 2,
							screenHeight / 4 - MenuScreen.icons[leftIndex].getHeight() / 2 - 20 - 6);
					drawDefaultText(g, labels[rightIndex],
							screenWidth * 3 / 4 - MenuScreen.icons[rightIndex].getWidth() / 2,
							screenHeight / 4 - MenuScreen.icons[rightIndex].getHeight() / 2 - 20 - 6);
					drawCenteredDefault(g, "", screenHeight / 4 - MenuScreen.icons[leftIndex].getHeight() / 2);
					drawWrappedText(g, preFightLine(), 0, 1, screenHeight / 2 - 20 - 15, screenWidth - 7, screenHeight,
							true);
					MenuScreen.icons = null;
					KOF2Dbi.resumeRequested = false;
				} else if (MatchScreen.demoMode) {
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					MenuScreen.icons = null;
				}

				g.setColor(0);
				// The lower half, starting 18 pixels below the middle, is cleared and redrawn
				// every frame, so the bar can grow without touching the fighter art above.
				g.fillRect(0, screenHeight / 2 + 18, screenWidth, screenHeight / 2);
				drawCenteredDefault(g, texts[77], screenHeight / 2 + 20);
				// A red fill of progressWidth pixels sits inside a white 100-pixel outline that
				// starts 50 pixels left of centre.
				g.setColor(16711680);
				g.fillRect(screenWidth / 2 - 50, screenHeight / 2 + 40, progressWidth, 10);
				g.setColor(16777215);
				g.drawRect(screenWidth / 2 - 50, screenHeight / 2 + 40, 100, 10);
			} else {
				if (transitioning) {
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					drawCenteredDefault(g, texts[77], screenHeight / 2 + 20);
					return;
				}

				currentScene.render(g);
			}
		} catch (Throwable ex) {
		}
	}

	/**
	 * Tournament lines depend only on the opponent; story lines depend on both fighters.
	 */
	private static String preFightLine() {
		if (tournamentMode) {
			return tournamentLines[rightIndex];
		}
		return preFightLines[leftIndex][rightIndex];
	}

	/**
	 * Fonts must load before any scene draws text, and the saved record before the first scene
	 * reads progress.
	 */
	public final void startGame() {
		loadFonts();
		loadGameData();
		currentScene = MenuScreen.getInstance((byte) 0);
		startScene();
	}

	/**
	 * Chooses scene 49 or scene 0 from a check on the language Resources reports.
	 */
	public final void startScene() {
		int nextScene = 0;
		if (Resources.getLanguage().equals("")) {
			nextScene = 49;
		}
		switchScene(nextScene, true);
	}

	/**
	 * Sets the player side and then derives the opponent from tournament progress or from the
	 * story table.
	 */
	public static final void setFighters(byte idx) {
		leftIndex = idx;
		if (tournamentMode) {
			rightIndex = tournamentOpponent();
		} else {
			rightIndex = storyOpponent(idx);
		}

		leftBotClothes = false;
		rightBotClothes = false;
		if (tournamentMode) {
			rightBotClothes = true;
		}
	}

	/**
	 * Maps fightIndex 0 to 3 onto characters 0, 2, 3, 1, the same order playerCharacter uses for
	 * story stages; any other index gives 1.
	 */
	public static final byte tournamentOpponent() {
		if (fightIndex == 0) {
			return 0;
		}
		if (fightIndex == 1) {
			return 2;
		}
		if (fightIndex == 2) {
			return 3;
		}
		return 1;
	}

	/**
	 * serviceRepaints forces the transition frame to be drawn at once, before the slower scene
	 * change starts.
	 */
	public final void switchScene(int nextScene, boolean reset) {
		try {
			if (MenuScreen.initialized) {
				transitioning = true;
				repaint();
				serviceRepaints();
			}
			wrappedLines = null;
			if (currentScene != null) {
				currentScene.reset();
			}
			// Reloads the bundle only after releaseTexts has cleared the texts[11] marker.
			if (!Resources.language.equals("")) {
				if (texts[11] == null) {
					texts = null;
					texts = loadTextBundle(Resources.language);
					buildStringTables();
				}
			}
			// Application properties are read again on every switch, which also fixes the screen
			// size before the size checks below.
			loadAppProperties();
			currentScene = MenuScreen.getInstance((byte) nextScene);
			if (screenWidth <= 0) {
				screenWidth = getWidth();
			}
			if (screenHeight <= 0) {
				screenHeight = getHeight();
			}
			frameDelay = 10;
			// The first song starts only on the first successful switch; initialized then stays
			// true.
			if (!initialized) {
				Resources.playSong(0);
			}
			initialized = true;
			setPlayTimer(false);

			transitioning = false;
			// Keys are enabled only once the new scene is in place.
			keysEnabled = true;
		} catch (Throwable ex) {
		}
	}

	/**
	 * Keeps the play clock stopped during pauses; a call that asks for the state already in force
	 * does nothing.
	 */
	public static final void setPlayTimer(boolean pause) {
		if (!paused && pause) {
			paused = pause;
			if (timeStart > 0L) {
				// Time from an older pause start that was never closed is added to pausedTime
				// before a new start is recorded.
				pausedTime = pausedTime + (System.currentTimeMillis() - timeStart);
			}

			timeStart = System.currentTimeMillis();
			lastPause = timeStart;
		} else if (paused && !pause) {
			if (timeStart > 0L) {
				// Closing a pause adds its length to pausedTime: paused at 10000 ms and resumed at
				// 13000 ms, pausedTime grows by 3000, lastPause becomes 3000, and playTime() keeps
				// counting from where it stopped.
				lastPause = System.currentTimeMillis() - timeStart;
				pausedTime += System.currentTimeMillis() - timeStart;
			}

			timeStart = 0L;
			if (MatchScreen.instance != null) {
				MatchScreen.instance.lastSpawnTime = 0L;
			}

			paused = false;
			if (MatchScreen.instance != null) {
				MatchScreen.redrawNeeded = true;
			}
		}
	}

	/**
	 * Random percent.
	 */
	public static final int randomPercent() {
		// nextInt() % 1000 lies in -999..999; the absolute value divided by 10 gives 0 to 99.
		return Math.abs(random.nextInt() % 1000) / 10;
	}

	/**
	 * Random value between min and max, both included.
	 */
	public static final int randomRange(int min, int max) {
		// The unsigned shift makes the value non-negative before the modulo, so (0, 3) gives 0 to
		// 3; max must not be below min.
		return (random.nextInt() >>> 1) % (max + 1 - min) + min;
	}

	/**
	 * The argument is ignored; the opponent comes from stage and fightIndex, which must stay
	 * within 0..3 and 0..2.
	 */
	public static final byte storyOpponent(int val) {
		return opponentTable[stage][fightIndex];
	}

	/**
	 * The play clock: the current time less the time spent paused; while paused, the moment the
	 * pause began.
	 */
	public static final long playTime() {
		if (timeStart > 0L) {
			return timeStart;
		}

		return System.currentTimeMillis() - pausedTime;
	}

	/**
	 * In tournament mode it returns the first cleared character in the order 0, 2, 3, 1, or 0 if
	 * none is cleared. In story mode stages 0 to 3 map to characters 0, 2, 3, 1.
	 */
	public static final byte playerCharacter() {
		if (tournamentMode) {
			if (cleared[0])
				return 0;
			if (cleared[2])
				return 2;
			if (cleared[3])
				return 3;
			if (cleared[1]) {
				return 1;
			}
			return 0;
		}

		if (stage == 0)
			return 0;
		if (stage == 1)
			return 2;
		if (stage == 2)
			return 3;
		if (stage == 3) {
			return 1;
		}
		return 0;
	}

	public final void startMatch() {
		if (MatchScreen.instance == null) {
			currentScene.reset();
			// The third argument is a random value from 0 to 3.
			currentScene = MatchScreen.getInstance(new String[] {labels[leftIndex], labels[rightIndex]},
					new int[] {leftIndex, rightIndex}, (byte) randomRange(0, 3), new boolean[] {leftBotClothes, rightBotClothes});
		}
	}

	/**
	 * Clears story and tournament progress, but keeps totalScore, scores, bestStoryScore and
	 * extraUnlocked.
	 */
	public static final void resetProgress() {
		unlockPending = false;
		stage = 0;
		fightIndex = 0;
		tournamentMode = false;
		storyStarted = false;
		cleared = new boolean[4];
		storyScore = 0;
		tutorialSeen = false;
		savedEnergyLeft = 100;
		savedEnergyRight = 100;
	}

	public final void finishRound(boolean isPlayer, boolean won, byte side, boolean special, int score, int matchCount,
			int secondsTotal) {
		try {
			// The transition frame is painted first so the screen shows the loading text during
			// the work below.
			transitioning = true;

			long requestedTransition = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			Resources.stopSong();
			gameOver = false;
			if (!Resources.language.equals("")) {
				if (texts[11] == null) {
					texts = null;
					texts = loadTextBundle(Resources.language);
					buildStringTables();
				}
			}

			// A result with isPlayer set goes straight back to scene 0, without scoring or
			// progression.
			if (isPlayer) {
				currentScene = MenuScreen.getInstance((byte) 0);
			} else {
				totalScore += score;
				lastScore = score;

				Thread.yield();
				currentScene.reset();
				Thread.yield();
				currentScene = null;
				int sceneId = 0;
				if (storyStarted && !arcadeMode && !extraMode) {
					if (tournamentMode) {
						savedEnergyLeft = matchCount;
						savedEnergyRight = secondsTotal;
					}

					storyScore += score;
					lastStoryScore = storyScore;

					if (storyScore > bestStoryScore) {
						bestStoryScore = storyScore;
					}

					if (won) {
						if (tournamentMode) {
							savedEnergyRight = 100;

							// Tournament runs have four fights (fightIndex 0 to 3); winning the
							// last one unlocks extra content and resets progress.
							if (fightIndex < 3) {
								sceneId = 39;
								++fightIndex;

								if (storyStarted) {
									setFighters(playerCharacter());
								}
							} else {
								sceneId = 42;
								extraUnlocked = true;
								resetProgress();
							}
						} else if (fightIndex == 2 && stage < 4) {
							sceneId = 38;

							cleared[leftIndex] = true;

							++stage;
							fightIndex = 0;
						} else {
							sceneId = 39;
							if (fightIndex == 2) {
								++stage;
								fightIndex = 0;
							} else {
								++fightIndex;
							}

							setFighters(playerCharacter());
						}
					} else if (tournamentMode) {
						savedEnergyLeft = 100;
						cleared[leftIndex] = false;
						boolean hasWins = false;

						for (int i = 0; i < cleared.length; ++i) {
							if (cleared[i]) {
								hasWins = true;
							}
						}

						if (hasWins) {
							sceneId = 40;
						} else {
							sceneId = 43;

							resetProgress();
						}
					} else {
						// A story loss still moves on to the next stage, but without marking the
						// stage cleared.
						sceneId = 47;
						++stage;
						fightIndex = 0;
					}

					// Once story stage 3 is done, any cleared character switches the game into
					// tournament mode; with none cleared, the story ends in game over and progress
					// is reset.
					if (stage > 3 && !tournamentMode) {
						for (int i = 0; i < cleared.length; ++i) {
							if (cleared[i]) {
								tournamentMode = true;
								selectedIndex = (byte) i;
								unlockPending = true;
								if (won) {
									sceneId = 38;
								} else {
									sceneId = 41;
								}
							}
						}

						if (!tournamentMode) {
							sceneId = 47;
							gameOver = true;

							resetProgress();
						}
					}

					currentScene = MenuScreen.getInstance((byte) sceneId);
				} else if (won) {
					arcadeEnergy = matchCount;
					if (arcadeMode) {
						currentScene = MenuScreen.getInstance((byte) 15);

						// Pick an opponent different from both current fighters.
						byte pick;
						// Redraws until the pick differs from both current fighters; with four
						// characters and two excluded, two values can end the loop.
						for (pick = (byte) randomRange(0, 3); pick == leftIndex
								|| pick == rightIndex; pick = (byte) randomRange(0, 3)) {
						}

						rightIndex = pick;
					} else {
						currentScene = MenuScreen.getInstance((byte) 0);
					}
				} else {
					if (arcadeMode) {
						currentScene = MenuScreen.getInstance((byte) 40);
					} else {
						currentScene = MenuScreen.getInstance((byte) 0);
					}

					MenuScreen.keyLatched = true;
				}

				// Every result not flagged isPlayer ends by storing side in selectedIndex.
				selectedIndex = side;
			}

			saveGameData();

			setPlayTimer(false);

			// Keeps the transition visible for at least two seconds: if the work took 500 ms, the
			// thread sleeps for the remaining 1500 ms.
			if (System.currentTimeMillis() - requestedTransition < 2000L) {
				Thread.sleep(2000L - (System.currentTimeMillis() - requestedTransition));
			}
		} catch (Throwable ex) {
		}

		// Cleared after the try block, so it also runs when an exception cut the work short.
		transitioning = false;
	}

	/**
	 * Tournament fights use 3, story stages above 2 use 2, and earlier stages use 1.
	 */
	private byte matchType() {
		if (tournamentMode) {
			return 3;
		}
		if (stage > 2) {
			return 2;
		}
		return 1;
	}

	/**
	 * Reads record 1 without creating the store, so before the first save the exception is dropped
	 * and the defaults stay. A short record updates only the fields read before the end of the
	 * data.
	 */
	private static final void loadGameData() {
		byte[] data = null;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("fRecordStore", false);
			if (store != null) {
				data = store.getRecord(1);
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
				arcadeEnergy = stream.readInt();
				savedEnergyLeft = stream.readInt();
				savedEnergyRight = stream.readInt();
				playerName = stream.readUTF();
				Resources.language = stream.readUTF();
				totalScore = stream.readInt();
				soundDefault = stream.readBoolean();
				tournamentMode = stream.readBoolean();
				tutorialSeen = stream.readBoolean();

				for (int i = 0; i < cleared.length; ++i) {
					cleared[i] = stream.readBoolean();
				}

				storyStarted = stream.readBoolean();
				stage = stream.readByte();
				fightIndex = stream.readByte();
				storySeen = stream.readBoolean();
				extraUnlocked = stream.readBoolean();

				for (int i = 0; i < scores.length; ++i) {
					scores[i] = stream.readInt();
				}

				bestStoryScore = stream.readInt();
				stream.close();
				data = null;
			}

		} catch (Throwable ex) {
		}

		// store is null when opening failed; the resulting exception is dropped.
		try {
			store.closeRecordStore();
		} catch (Throwable ex) {
		}
	}

	/**
	 * Field order must match loadGameData exactly, since the record has no tags or lengths.
	 */
	static final void saveGameData() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(baos);
		try {
			stream.writeInt(arcadeEnergy);
			stream.writeInt(savedEnergyLeft);
			stream.writeInt(savedEnergyRight);
			stream.writeUTF(playerName);
			stream.writeUTF(Resources.language);
			stream.writeInt(totalScore);
			stream.writeBoolean(soundDefault);
			stream.writeBoolean(tournamentMode);
			stream.writeBoolean(tutorialSeen);

			for (int i = 0; i < cleared.length; ++i) {
				stream.writeBoolean(cleared[i]);
			}

			stream.writeBoolean(storyStarted);
			stream.writeByte(stage);
			stream.writeByte(fightIndex);
			stream.writeBoolean(storySeen);
			stream.writeBoolean(extraUnlocked);

			for (int i = 0; i < scores.length; ++i) {
				stream.writeInt(scores[i]);
			}

			stream.writeInt(bestStoryScore);

			// DataOutputStream writes straight into the byte array stream, so toByteArray already
			// holds every field before the stream is closed.
			writeRecordStore(baos.toByteArray(), "fRecordStore");
			stream.close();
		} catch (Exception ex) {
		}

		baos = null;
	}

	/**
	 * Clearing wasHidden lets run() go back to updating the scene.
	 */
	public final void showNotify() {
		wasHidden = false;
		KOF2Dbi.repaintScreen();
	}

	/**
	 * A new store gets a single record through addRecord, which MIDP numbers 1; later saves
	 * overwrite record 1.
	 */
	public static final void writeRecordStore(byte[] data, String recordStoreName) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(recordStoreName, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception ex) {
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Throwable ex) {
			}
		}
	}

	/**
	 * Negative codes are folded onto positive ones before lookup, so -21 and 21 map the same way.
	 * Setting i to the array length stops the loop at the first match.
	 */
	public final int mapKeyCode(int keyCode) {
		keyCode = Math.abs(keyCode);

		for (int i = 0; i < keyFrom.length; ++i) {
			if (keyFrom[i] == keyCode) {
				keyCode = keyTo[i];
				i = keyFrom.length;
			}
		}

		// After remapping, code 5 becomes 54 when no menu is active and the game is not paused,
		// and 6 otherwise.
		if (MenuScreen.instance == null && !paused) {
			if (keyCode == 5) {
				keyCode = 54;
			}
		} else if (keyCode == 5) {
			keyCode = 6;
		}

		return keyCode;
	}

	public final void keyPressed(int keyCode) {
		if (matchRequested || transitioning) {
			return;
		}

		// The raw code is stored before the keysEnabled check, but not while a match loads or a
		// transition runs.
		lastKey = keyCode;
		if (!keysEnabled) {
			return;
		}
		keyCode = mapKeyCode(keyCode);
		currentScene.onKeyPressed(keyCode);
	}

	/**
	 * Unlike keyPressed, releases are not blocked during match loading or transitions.
	 */
	public final void keyReleased(int keyCode) {
		if (!keysEnabled) {
			return;
		}
		keyCode = mapKeyCode(keyCode);

		currentScene.onKeyReleased(keyCode);
	}

	/**
	 * Draw small text.
	 */
	public static final void drawSmallText(Graphics g, String text, int x, int y) {
		drawText(g, text, x, y, smallFont);
	}

	/**
	 * Draw white text.
	 */
	public static final void drawWhiteText(Graphics g, String text, int x, int y) {
		drawText(g, text, x, y, whiteFont);
	}

	/**
	 * Draw text block.
	 */
	public static final int drawTextBlock(Graphics g, String text, int x, int y, int maxWidth) {
		// Uses the small font with 4-pixel line spacing, a width 2 pixels narrower than requested,
		// and a fresh wrap on every call.
		return (drawWrappedSmall(g, text, 4, 0, x, y, maxWidth - 2));
	}

	public static final int drawWrappedText(Graphics g, String text, int skipLines, int x, int y, int maxWidth,
			int maxY, boolean rewrap) {
		return drawWrappedWhite(g, text, 4, skipLines, x, y, maxWidth - 2, maxY, rewrap);
	}

	private static final void drawText(Graphics g, String text, int x, int y, AnimatedSprite font) {
		drawGlyphs(g, text, x, y, font);
	}

	public static final int drawFormattedText(Graphics g, int lineSpacing, int skipLines, String text, int x, int y,
			boolean rewrap) {
		// Wraps to the screen width less 4 pixels with the small font, clipping at the screen
		// bottom.
		return (drawWrappedLines(g, text, lineSpacing, skipLines, x, y, screenWidth - 4, smallFont, screenHeight,
				rewrap));
	}

	/**
	 * Draw centered small.
	 */
	public static final int drawCenteredSmall(Graphics g, String text, int y) {
		// Returns the left x at which the centred text was drawn.
		drawText(g, text, screenWidth / 2 - measureText(text, smallFont) / 2, y, smallFont);
		return (screenWidth / 2 - measureText(text, smallFont) / 2);
	}

	/**
	 * Draw default text.
	 */
	public static final void drawDefaultText(Graphics g, String text, int x, int y) {
		// Draws one pixel left of the given x.
		drawTextOffset(g, text, x, y, defaultFont);
	}

	/**
	 * Text Draw centered default.
	 */
	public static final void drawCenteredDefault(Graphics g, String text, int y) {
		drawText(g, text, screenWidth / 2 - measureText(text, defaultFont) / 2, y, defaultFont);
	}

	/**
	 * Cosine value.
	 */
	public static final int cosineValue(int start) {
		return sineValue(start + 90);
	}

	/**
	 * Sine value.
	 */
	public static final int sineValue(int start) {
		// Works in whole degrees and returns the sine scaled by 256, folding the angle into 0..90
		// and tracking the sign. For -200 the sign flips twice and the angle folds to 20, giving
		// +88.
		boolean negative = false;
		if (start < 0) {
			start = -start;
			negative = !negative;
		}

		// Exactly 360 is not reduced, but it still folds to 0 through the later steps.
		if (start > 360) {
			start %= 360;
		}
		if (start > 180) {
			start -= 180;
			negative = !negative;
		}
		if (start > 90) {
			start = 180 - start;
		}
		char value = 256;

		// Angles of 88 to 90 are past the end of the table and return 256.
		if (start < 88) {
			value = sineTable[start];
		}

		if (negative) {
			return -value;
		}
		return value;
	}

	/**
	 * Each character's position in charset selects a font frame. A space advances by the width of
	 * frame 0 without drawing. A character missing from charset is not drawn, but the pen still
	 * advances by the width of the frame drawn before it.
	 */
	public static final void drawGlyphs(Graphics g, String text, int x, int y, AnimatedSprite font) {
		int lineIndex = 0;
		int drawX = x;
		// The sprite's y is set to the top plus the height of frame 0.
		font.posY = y + font.frameHeight[0];

		for (int i = 0; i < text.length(); ++i) {
			if (text.charAt(i) != ' ') {
				lineIndex = charset.indexOf(text.charAt(i));
				if (lineIndex != -1) {
					font.setFrameIndex(lineIndex);
					font.posX = drawX;
					font.paint(g);
				}

				if (text.charAt(i) == '.') {
					// A full stop always advances 6 pixels, whatever its frame width.
					drawX = 4 + drawX + 2;
				} else if (text.charAt(i) == 'I') {
					drawX = font.frameWidth[font.frameIndex] + font.offsetX[font.frameIndex] + drawX + 1;
				} else if (text.charAt(i) == 'T') {
					drawX = font.frameWidth[font.frameIndex] + font.offsetX[font.frameIndex] + drawX + 1;
				} else if (text.charAt(i) == '!') {
					drawX = font.frameWidth[font.frameIndex] + font.offsetX[font.frameIndex] + drawX;
				} else if (text.charAt(i) == 'F') {
					drawX = font.frameWidth[font.frameIndex] + font.offsetX[font.frameIndex] + drawX;
				} else if (font == whiteFont) {
					drawX = font.frameWidth[font.frameIndex] + font.offsetX[font.frameIndex] + drawX + 1;
				} else {
					drawX = font.frameWidth[font.frameIndex] + font.offsetX[font.frameIndex] + drawX;
				}
			} else {
				drawX = font.frameWidth[0] + drawX;
			}
		}
	}

	/**
	 * Every font other than the default, the white font included, uses the small font's frame
	 * height.
	 */
	public static final int getLineHeight(AnimatedSprite font) {
		if (font == defaultFont) {
			return defaultFont.frameHeight[0];
		}
		return smallFont.frameHeight[0];
	}

	/**
	 * Text measure.
	 */
	public static final int measureText(String text, AnimatedSprite font) {
		// Sums frame widths without x offsets. A space or a '<' counts as the width of frame 0,
		// and a character missing from charset counts as 8 pixels; the white font adds one pixel
		// per glyph.
		int lineIndex = 0;
		int totalWidth = 0;

		for (int i = 0; i < text.length(); ++i) {
			if (text.charAt(i) != ' ' && text.charAt(i) != '<') {
				lineIndex = charset.indexOf(text.charAt(i));
				if (lineIndex == -1) {
					totalWidth += 8;
				} else if (font == whiteFont) {
					totalWidth = font.frameWidth[lineIndex] + totalWidth + 1;
				} else {
					totalWidth = font.frameWidth[lineIndex] + totalWidth;
				}
			} else {
				totalWidth = font.frameWidth[0] + totalWidth;
			}
		}

		return totalWidth;
	}

	private static final void drawTextOffset(Graphics g, String text, int x, int y, AnimatedSprite font) {
		drawGlyphs(g, text, x - 1, y, font);
	}

	/**
	 * Draw wrapped text.
	 */
	public static final int drawWrappedSmall(Graphics g, String text, int lineSpacing, int skipLines, int x, int y,
			int maxWidth) {
		return drawWrappedLines(g, text, lineSpacing, skipLines, x, y, maxWidth, smallFont, screenHeight, true);
	}

	/**
	 * Draw wrapped text.
	 */
	public static final int drawWrappedWhite(Graphics g, String text, int lineSpacing, int skipLines, int x, int y,
			int maxWidth, int maxY, boolean rewrap) {
		return drawWrappedLines(g, text, lineSpacing, skipLines, x, y, maxWidth, whiteFont, maxY, rewrap);
	}

	/**
	 * Text that fits is drawn on one line and counts as 1. Longer text is wrapped into the shared
	 * cache, or the existing cache is reused when rewrap is false, and the return value is the
	 * number of cached lines.
	 */
	public static final int drawWrappedLines(Graphics g, String text, int lineSpacing, int skipLines, int x, int y,
			int maxWidth, AnimatedSprite font, int maxY, boolean rewrap) {
		if (measureText(text, font) > maxWidth) {
			if (rewrap) {
				wrappedLines = null;
				wrappedLines = wrapText(text, skipLines, maxWidth, font);
			}

			drawLineList(g, wrappedLines, skipLines, lineSpacing, x, y, font, maxY);
		} else {
			drawText(g, text, x, y, font);
			return 1;
		}

		if (wrappedLines != null) {
			return wrappedLines.length;
		} else {
			return 1;
		}
	}

	/**
	 * Places the lines at a fixed pitch of line height plus spacing: with height 10, spacing 4 and
	 * y 50, rows fall at 50, 64 and 78. A row is skipped when its bottom would reach maxY.
	 */
	private static final void drawLineList(Graphics g, String[] lines, int startLine, int lineSpacing, int x, int y,
			AnimatedSprite font, int maxY) {
		int drawY = 0;
		int lineIndex = 0;
		int charHeight = getLineHeight(font);
		drawY = y + charHeight + lineSpacing;

		for (int i = startLine; i < lines.length; ++i) {
			drawY = y + lineIndex * (charHeight + lineSpacing);
			if (lines[i] != null) {
				if (drawY + charHeight < maxY) {
					drawGlyphs(g, lines[i], x, drawY, font);
				}
			}

			++lineIndex;
		}
	}

	/**
	 * Wrap text.
	 */
	protected static final String[] wrapText(String text, int skipLines, int maxWidth, AnimatedSprite font) {
		// Returns null for null text and a single empty line for blank text. Otherwise '<' splits
		// the text into paragraphs, an empty paragraph becomes a blank line, and words are fitted
		// greedily into maxWidth.
		if (text == null) {
			return null;
		} else {
			Vector lines = new Vector();
			String[] result = null;

			if (text.trim().length() == 0) {
				lines.addElement("");
				result = new String[lines.size()];
				lines.copyInto(result);
				lines.setSize(0);

				return result;
			} else {
				Vector chunks = splitString(text, '<');

				for (int i = 0; i < chunks.size(); ++i) {
					if (((String) chunks.elementAt(i)).length() == 0) {
						lines.addElement("");
					} else {
						Vector words = splitString((String) chunks.elementAt(i), ' ');
						StringBuffer line = new StringBuffer();
						line.append((String) words.elementAt(0));

						for (short j = 1; j < words.size(); j = (short) (j + 1)) {
							String word = (String) words.elementAt(j);
							// A word wider than maxWidth ends the current line and is split once,
							// at the first character that makes the prefix too wide; the remainder
							// goes on its own line even if it is still too wide.
							if (measureText(word, font) > maxWidth) {
								lines.addElement(line.toString());
								line.setLength(0);
								int breakAt = 0;

								while (breakAt < word.length()) {
									if (measureText(
											new StringBuffer().append(word.substring(0, breakAt))
													.append(word.substring(breakAt, breakAt + 1)).toString(),
											font) > maxWidth) {
										lines.addElement(word.substring(0, breakAt));
										lines.addElement(word.substring(breakAt, word.length()));
										word = "";

										break;
									}

									++breakAt;
								}
							} else if (measureText(
									new StringBuffer().append(line.toString()).append(" ").append(word).toString(),
									font) > maxWidth) {
								if (line.length() > 0) {
									lines.addElement(line.toString());
								}

								line.setLength(0);
							} else {
								line.append(" ");
							}

							line.append(word);
						}

						if (line.length() > 0) {
							lines.addElement(line.toString());
						}

						line.setLength(0);
						words.setSize(0);
					}

					lines.trimToSize();
				}

				// The first skipLines lines are dropped from the result, and there must be at
				// least that many.
				for (int k = 0; k < skipLines; ++k) {
					lines.removeElementAt(0);
				}

				lines.trimToSize();
				result = new String[lines.size()];
				lines.copyInto(result);
				lines.setSize(0);

				lines = null;
				chunks = null;

				return result;
			}
		}
	}

	/**
	 * Trims the input, makes sure it ends with the separator, and collects the text between
	 * separators. "a=b" gives a and b, and two separators in a row give an empty token. Null or
	 * empty input gives an empty Vector.
	 */
	static final Vector splitString(String input, char separator) {
		Vector tokens = new Vector();
		short startIndex = 0;
		short index = 0;

		if (input == null || input.length() == 0) {
			return tokens;
		}

		input = input.trim();

		if (!input.endsWith(String.valueOf(separator))) {
			input = new StringBuffer().append(input).append(separator).toString();
		}

		// Indices are held in shorts, so the input must stay under 32768 characters.
		for (index = (short) input.indexOf(separator, startIndex); index >= 0; index = (short) input.indexOf(separator,
				startIndex)) {
			tokens.addElement(input.substring(startIndex, index));
			startIndex = (short) (index + 1);
		}

		return tokens;
	}

	public final void hideNotify() {
		wasHidden = true;
		if (MenuScreen.instance != null) {
			if (MenuScreen.instance.sprites != null) {
				// Moves each menu sprite's sequence step to its last index, one less than the
				// length of its frameHeight array.
				for (int i = 0; i < MenuScreen.instance.sprites.length; ++i) {
					MenuScreen.instance.sprites[i].sequenceStep = (short) (MenuScreen.instance.sprites[i].frameHeight.length
							- 1);
				}
			}

			// Puts the menu into phase 4 and clears introDone before KOF2Dbi suspends the game.
			MenuScreen.instance.phase = 4;
			MenuScreen.instance.introDone = false;
		}

		KOF2Dbi.suspendGame();
	}
}
