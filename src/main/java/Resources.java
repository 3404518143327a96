/*
 * Static loaders and helpers. readResources unpacks packed files into byte blocks, loadMenu builds
 * the menu images and four title sprites from the "/m" pack, and the song methods go through
 * Device's MidiPlayer. A language change reloads the texts, rebuilds the string tables and saves
 * game data.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class Resources {
	static String[] languages = { "EN", "IT", "FR", "ES", "DE" };
	static Player[] players = null;
	static byte[][] resourceData = null;
	int pendingIndex = -1;
	static long lastPlayTime = -1L;
	static int currentSong = -1;

	public static String language = "";

	public static final String getLanguage() {
		return language;
	}

	/**
	 * Builds the splash image from block 4 of a pack that has already been read.
	 */
	public static final void loadLogo(byte[][] imgData) {
		int idx = 4;
		Device.splashImage = Image.createImage(imgData[idx], 0,
				imgData[idx].length);
	}

	public static final void loadMenu(MenuScreen menuScreen) {
		try {
			// Slot 2 stays null, and block 3 becomes the splash image instead of a menu image.
			Image[] menuImages = new Image[9];
			byte[][] imgData = readResources("/m");

			menuImages[0] = Image.createImage(imgData[0], 0,imgData[0].length);
			menuImages[1] = Image.createImage(imgData[1], 0,imgData[1].length);
			menuImages[2] = null;
			menuImages[3] = Image.createImage(imgData[2], 0,imgData[2].length);
			Device.splashImage = Image.createImage(imgData[3], 0,imgData[3].length);
			menuImages[4] = Image.createImage(imgData[4], 0,imgData[4].length);
			
			
			int idx = 5;
			menuImages[idx + 0] = Image.createImage(imgData[idx], 0, imgData[idx].length);
			menuImages[idx + 1] = Image.createImage(imgData[idx + 1], 0, imgData[idx + 1].length);
			menuImages[idx + 2] = Image.createImage(imgData[idx + 2], 0, imgData[idx + 2].length);
			
			
			// Each title sprite takes an image block and a frame block, is rebased on its last
			// frame and shows that frame.
			AnimatedSprite backSprite = new AnimatedSprite("backF");
			backSprite.setImage(Image.createImage(imgData[idx + 3], 0, imgData[idx + 3].length), 0);
			backSprite.loadFrames(imgData[idx + 4], true);
			backSprite.setFrameIndex(backSprite.frameHeight.length - 1);
			
			int backBaseYY = backSprite.baseY;
			
			AnimatedSprite fightersTextSprite = new AnimatedSprite("FightersText");
			fightersTextSprite.setImage(Image.createImage(imgData[idx + 5], 0, imgData[idx + 5].length), 0);
			fightersTextSprite.loadFrames(imgData[idx + 6], true);
			fightersTextSprite.setFrameIndex(fightersTextSprite.frameHeight.length - 1);

			int backBaseXX = backSprite.baseX;
			
			AnimatedSprite m2Sprite = new AnimatedSprite("M2");
			m2Sprite.setImage(Image.createImage(imgData[idx + 7], 0, imgData[idx + 7].length), 0);
			m2Sprite.loadFrames(imgData[idx + 8], true);
			m2Sprite.setFrameIndex(m2Sprite.frameHeight.length - 1);
			

			AnimatedSprite theKingOfSprite = new AnimatedSprite("TheKingOf");
			theKingOfSprite.setImage(Image.createImage(imgData[idx + 9], 0, imgData[idx + 9].length), 0);
			theKingOfSprite.loadFrames(imgData[idx + 10], true);
			theKingOfSprite.setFrameIndex(theKingOfSprite.frameHeight.length - 1);
			
			menuImages[8] = Image.createImage(imgData[idx + 11], 0, imgData[idx + 11].length);		

			
			// Negates half of the text sprite's last offset minus its width, then subtracts 20:
			// offset 0 and width 100 give 50 - 20 = 30.
			int centerX = 0;
			centerX=-((fightersTextSprite.offsetX[fightersTextSprite.offsetX.length-1]-fightersTextSprite.frameWidth[fightersTextSprite.offsetX.length-1])/2);
			centerX= centerX-20;
			
			// Subtracting the last offset puts that frame at centerX. The other sprites also
			// subtract the gap to the back sprite's base, so their raw positions relative to it
			// are kept, and +5 lowers all of them.
			backSprite.posX=centerX-backSprite.offsetX[backSprite.offsetX.length-1];
			backSprite.posY=-backSprite.offsetY[backSprite.offsetY.length-1]+5;
			
			fightersTextSprite.posX=centerX-fightersTextSprite.offsetX[fightersTextSprite.offsetX.length-1]-(backBaseXX-fightersTextSprite.baseX);
			fightersTextSprite.posY=-fightersTextSprite.offsetY[fightersTextSprite.offsetY.length-1]-(backBaseYY-fightersTextSprite.baseY)+5;
			
			m2Sprite.posX=centerX-m2Sprite.offsetX[m2Sprite.offsetX.length-1]-(backBaseXX-m2Sprite.baseX);
			m2Sprite.posY=-m2Sprite.offsetY[m2Sprite.offsetY.length-1]-(backBaseYY-m2Sprite.baseY)+5;

			theKingOfSprite.posX=centerX-theKingOfSprite.offsetX[theKingOfSprite.offsetX.length-1]-(backBaseXX-theKingOfSprite.baseX);
			theKingOfSprite.posY=-theKingOfSprite.offsetY[theKingOfSprite.offsetY.length-1]-(backBaseYY-theKingOfSprite.baseY)+5;
			
			menuScreen.setImages(menuImages);
			AnimatedSprite[] sprites = new AnimatedSprite[] { backSprite, fightersTextSprite, m2Sprite, theKingOfSprite };
			menuScreen.setSprites(sprites);
		} catch (Throwable throwable) {
		}
	}

	/**
	 * Order matters: the bundle must load before the string tables are rebuilt from it.
	 */
	public static final void setLanguage(String language) {
		Resources.language = language;
		Device.texts = Device.loadTextBundle(Resources.language);
		Device.buildStringTables();
		Device.saveGameData();
	}

	/**
	 * Labels are text entries 132 to 136, rebuilt on each draw so a language change shows at once.
	 */
	public static final void drawMenu(Graphics g, MenuScreen menuScreen) {
		String[] menuItems = new String[] { Device.texts[132],
				Device.texts[133], Device.texts[134],
				Device.texts[135],
				Device.texts[136] };
		menuScreen.setMenuItems(menuItems, false);
		menuScreen.drawMenu(g, menuScreen.lineOffset);
	}

	/**
	 * Draws MatchScreen's remaining round time as a centred number.
	 */
	public static final void drawStat(Graphics g, boolean secondLine) {
		MatchScreen ms = MatchScreen.instance;
		long timeLeft = ms.roundTimeLeft;
		Device.drawCenteredDefault(g, Long.toString(timeLeft), Graphics.BOTTOM | Graphics.LEFT | Graphics.HCENTER);
	}

	public static final void enableFullScreen(Canvas canvas) {
		canvas.setFullScreenMode(true);
	}

	// reads a resource made of a short count followed by length-prefixed blocks
	public static final byte[][] readResources(String file) {
		byte[][] result = null;
		try {
			InputStream is = new Object().getClass().getResourceAsStream(file);
			DataInputStream dis = new DataInputStream(is);
			// Layout is a big-endian short count, then per block an int length and its bytes. On
			// an error the result is null, or an array whose later entries are null.
			short count = dis.readShort();
			result = new byte[count][];

			for (int i = 0; i < count; i++) {
				result[i] = new byte[dis.readInt()];
				dis.readFully(result[i]);
			}

			is.close();
		} catch (Throwable wth) {
		}

		return result;
	}

	/**
	 * Ids of 3 and up are ignored, and playTrack itself rejects negatives.
	 */
	public static final void playSong(int midi) {
		if(midi>=3){
			return;
		}
		if (Device.soundDefault) {
			Device.midiPlayer.playTrack(midi); 
		}
	}
   
	/**
	 * Releases or stops the player, then asks for garbage collection.
	 */
	public static final void stopSong() {
		Device.midiPlayer.releasePlayer(); 
		System.gc();
	}

}
