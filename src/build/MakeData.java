/*
 * Build step, not part of the MIDlet: writes the data files that the game reads into the class
 * folder, in the formats that the game's readers expect (see README). Maven runs it as
 * "java MakeData.java <text folder> <class folder>". Pictures are blank placeholders (solid
 * colours, sized as the code needs); the three fonts are rendered from a font the JDK finds.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class MakeData {
	static File out;

	static final String[] LANGUAGES = { "EN", "IT", "FR", "ES", "DE" };
	/** Character colours: icons, name plates and fighter pictures. */
	static final int[] COLOURS = { 0xD04040, 0x4060D0, 0x40A040, 0x9040B0 };
	/** Picture widths per fighter index; Fighter.loadFrames assumes them (primaryWidth, secondaryWidth, tertiaryWidth). */
	static final int[][] PICTURE_WIDTHS = { { 508, 1028, 122 }, { 287, 833, 234 }, { 498, 957, 191 }, { 266, 768, 283 } };

	public static void main(String[] args) throws IOException {
		File text = new File(args[0]);
		out = new File(args[1]);
		out.mkdirs();
		for (String language : LANGUAGES) {
			byte[] bundle = bundle(new File(text, language + ".txt"));
			write("/" + language + ".bin", bundle);
			if (language.equals("EN")) {
				write("/.bin", bundle); // the bundle read before a language is chosen
			}
		}
		write("/font", fonts());
		write("/i", blocks(png(48, 48, COLOURS[0]), png(48, 48, COLOURS[1]), png(48, 48, COLOURS[2]), png(48, 48, COLOURS[3])));
		write("/m", menu());
		write("/b", blocks(png(176, 120, 0x305070), png(176, 120, 0x706030), png(176, 120, 0x403850), png(176, 120, 0x605040),
				png(8, 8, 0xF0C020)));
		write("/effectPal.png", effectPicture());
		write("/s", effects());
		for (int i = 0; i < 4; i++) {
			write("/f" + i, fighter(i));
			write("/fi" + i + ".dat", fighterPictures(i));
		}
		write("/KOF2_Theme.mid", midi(theme(), 8499));
		write("/Hit_PlayerOnCpu.mid", midi(new int[][] { { 9, 38, 24 }, { 9, 36, 24 } }, 107));
		write("/WinnerJingle.mid", midi(new int[][] { { 0, 60, 24 }, { 0, 64, 24 }, { 0, 67, 24 }, { 0, 72, 72 } }, 212));
	}

	static void write(String name, byte[] data) throws IOException {
		Files.write(new File(out, name.substring(1)).toPath(), data);
	}

	/** Text bundle: short count, then one writeUTF string per line of the text file. */
	static byte[] bundle(File file) throws IOException {
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeShort(lines.size());
		for (String line : lines) {
			data.writeUTF(line);
		}
		return bytes.toByteArray();
	}

	/** Blocks file: short count, then per block an int length and the bytes. */
	static byte[] blocks(byte[]... blocks) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeShort(blocks.length);
		for (byte[] block : blocks) {
			data.writeInt(block.length);
			data.write(block);
		}
		return bytes.toByteArray();
	}

	/** Frame records: int count, then offsetX, offsetY, width, height, image, x, y per frame. */
	static byte[] frames(int[][] frames) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeInt(frames.length);
		for (int[] frame : frames) {
			for (int value : frame) {
				data.writeInt(value);
			}
		}
		return bytes.toByteArray();
	}

	/** Point lists: byte frame count; per frame a byte point count and x,y byte pairs. */
	static byte[] points(int[][] frames) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeByte(frames.length);
		for (int[] frame : frames) {
			data.writeByte(frame.length / 2);
			for (int value : frame) {
				data.writeByte(value);
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Sequences: byte count; per sequence its name, byte speed, byte frame count, the frames, byte
	 * link count, and per link a byte step and the linked sequence's name.
	 */
	static byte[] sequences(Object[][] sequences) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeByte(sequences.length);
		for (Object[] sequence : sequences) {
			data.writeUTF((String) sequence[0]);
			data.writeByte((Integer) sequence[1]);
			int[] steps = (int[]) sequence[2];
			data.writeByte(steps.length);
			for (int step : steps) {
				data.writeByte(step);
			}
			data.writeByte(sequence.length > 3 ? 1 : 0);
			if (sequence.length > 3) {
				data.writeByte((Integer) sequence[3]);
				data.writeUTF((String) sequence[4]);
			}
		}
		return bytes.toByteArray();
	}

	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	static BufferedImage solid(int width, int height, int rgb) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, width, height);
		g.dispose();
		return image;
	}

	static byte[] png(int width, int height, int rgb) throws IOException {
		return png(solid(width, height, rgb));
	}

	/**
	 * Block 0 is the charset (space first, whose width is the space advance), then the default,
	 * small and white fonts, each as frame records and a picture holding one glyph a frame.
	 */
	static byte[] fonts() throws IOException {
		StringBuilder charset = new StringBuilder(" ");
		for (char c = 33; c < 127; c++) {
			if (c != '<') { // '<' breaks lines in the texts; it is never drawn
				charset.append(c);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeInt(charset.length());
		for (int i = 0; i < charset.length(); i++) {
			data.writeByte(1);
			data.writeByte(charset.charAt(i));
		}
		byte[][] plain = font(charset.toString(), new Font(Font.SANS_SERIF, Font.BOLD, 10), 0xFFD040);
		byte[][] small = font(charset.toString(), new Font(Font.SANS_SERIF, Font.PLAIN, 10), 0xE0E0E0);
		byte[][] white = font(charset.toString(), new Font(Font.SANS_SERIF, Font.PLAIN, 10), 0xFFFFFF);
		return blocks(bytes.toByteArray(), plain[0], plain[1], small[0], small[1], white[0], white[1]);
	}

	/** One glyph a frame, side by side; the rows that no ASCII glyph uses are left out. */
	static byte[][] font(String charset, Font font, int rgb) throws IOException {
		Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		FontMetrics metrics = probe.getFontMetrics(font);
		int[][] records = new int[charset.length()][];
		int x = 0;
		for (int i = 0; i < charset.length(); i++) {
			int width = metrics.charWidth(charset.charAt(i));
			records[i] = new int[] { 0, 0, width, 0, 0, x, 0 };
			x += width + 2; // a gap, so that no glyph shows a part of its neighbour
		}
		BufferedImage image = new BufferedImage(x, metrics.getAscent() + metrics.getDescent(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(font);
		g.setColor(new Color(rgb));
		for (int i = 0; i < charset.length(); i++) {
			g.setClip(records[i][5], 0, records[i][2], image.getHeight());
			g.drawString(String.valueOf(charset.charAt(i)), records[i][5], metrics.getAscent());
		}
		g.dispose();
		int top = image.getHeight(), bottom = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int column = 0; column < x; column++) {
				if (image.getRGB(column, y) != 0) {
					top = Math.min(top, y);
					bottom = y;
				}
			}
		}
		for (int[] record : records) {
			record[3] = bottom - top + 1;
		}
		return new byte[][] { frames(records), png(image.getSubimage(0, top, x, bottom - top + 1)) };
	}

	/**
	 * 17 blocks: two intro pictures, the fill tile of screen 44, the splash, the scroll arrow,
	 * three story pictures, the four title layers (picture and frame records, rebased on their
	 * last frame, which places them) and the background tile.
	 */
	static byte[] menu() throws IOException {
		return blocks(png(120, 60, 0x203080), png(120, 60, 0x802020), png(8, 8, 0xE0B020), png(8, 8, 0xF0C020),
				png(8, 16, 0x40C0FF), png(64, 48, 0x406080), png(64, 48, 0x608040), png(64, 48, 0x804060),
				png(80, 18, 0x801818), titleLayer(0, 0, 80, 18, 0, -6),
				png(136, 6, 0xE0E0E0), titleLayer(-28, 6, 136, 6, -24, 0),
				png(14, 14, 0xF0A000), titleLayer(33, 2, 14, 14, 0, 0),
				png(60, 4, 0xC0C0C0), titleLayer(10, 2, 60, 4, 24, 0),
				png(32, 32, 0x101830));
	}

	/** Six frames that slide by (dx, dy) a frame into the last one, which sits at (x, y). */
	static byte[] titleLayer(int x, int y, int width, int height, int dx, int dy) throws IOException {
		int[][] records = new int[6][];
		for (int k = 0; k < 6; k++) {
			records[k] = new int[] { x + (5 - k) * dx, y + (5 - k) * dy, width, height, 0, 0, 0 };
		}
		return frames(records);
	}

	/** 160 px wide (EffectView mirrors around 159): hit sparks on the left, guard sparks on the right. */
	static byte[] effectPicture() throws IOException {
		BufferedImage image = solid(160, 16, 0xFFE040);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x60C0FF));
		g.fillRect(80, 0, 80, 16);
		g.dispose();
		return png(image);
	}

	/** Frame records, two spare blocks, sequences (0 hit spark, 1 guard spark) and point lists. */
	static byte[] effects() throws IOException {
		int[][] records = { { -4, -4, 8, 8, 0, 0, 0 }, { -6, -6, 12, 12, 0, 8, 0 }, { -8, -8, 16, 16, 0, 20, 0 },
				{ -4, -4, 8, 8, 0, 80, 0 }, { -6, -6, 12, 12, 0, 88, 0 }, { -8, -8, 16, 16, 0, 100, 0 } };
		Object[][] sequences = { { "hit", 0, new int[] { 0, 1, 2, 2 } }, { "guard", 0, new int[] { 3, 4, 5, 5 } } };
		int[][] centres = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
		return blocks(frames(records), new byte[1], new byte[1], sequences(sequences), points(centres));
	}

	/**
	 * Fighter frames, facing right from posX: offsetX, offsetY, width, height, picture (0 body, 1
	 * attack, 2 hurt), then 0, 0. Jump heights come from the offsets.
	 */
	static final int[][] FRAMES = {
			{ 0, 0, 40, 70, 0 }, { 0, 1, 40, 69, 0 }, // 0, 1 stance
			{ 0, 0, 40, 70, 0 }, { 1, 2, 38, 68, 0 }, // 2, 3 walk
			{ 0, 0, 42, 70, 1 }, { 0, 0, 54, 70, 1 }, { 0, 6, 58, 64, 1 }, // 4 wind-up, 5 punch, 6 kick
			{ 0, -18, 40, 62, 0 }, { 0, -32, 40, 58, 0 }, { 0, -40, 40, 56, 0 }, // 7 to 9 jump
			{ 0, -32, 54, 58, 1 }, { 0, -40, 56, 56, 1 }, // 10, 11 jump kick
			{ 0, 4, 34, 66, 0 }, { -4, 2, 40, 68, 2 }, { -20, 54, 70, 16, 2 }, { 0, 30, 40, 40, 2 }, // 12 guard, 13 hit, 14 down, 15 up
			{ 0, -4, 40, 74, 0 }, { 0, 0, 48, 70, 1 }, { 0, 0, 62, 70, 1 }, // 16 taunt, 17, 18 super move
			{ 36, 24, 16, 12, 2 }, { 0, -6, 40, 76, 0 }, { 0, 0, 50, 70, 1 } }; // 19 projectile, 20 victory, 21 grab

	/** Hit points per frame: only the attacking frames reach the opponent standing next to it. */
	static int[][] hitPoints() {
		int[][] points = new int[FRAMES.length][0];
		points[5] = new int[] { 50, 18 };
		points[6] = new int[] { 55, 40 };
		points[10] = new int[] { 52, -10 };
		points[11] = new int[] { 54, -15 };
		points[18] = new int[] { 60, 30, 44, 40 };
		return points;
	}

	/** Body points per frame; their bounding box is the hurt box. */
	static int[][] bodyPoints() {
		int[][] points = new int[FRAMES.length][];
		for (int i = 0; i < FRAMES.length; i++) {
			int[] f = FRAMES[i];
			int width = Math.min(f[2], 40);
			points[i] = new int[] { f[0], f[1], f[0] + width, f[1] + f[3] };
		}
		return points;
	}

	/**
	 * Fighter.initialize reads: sequences, hit points, body points, name plate, AI table. The
	 * sequence names are those Fighter.resolveIndex knows; speeds are pixels a frame. Guard and
	 * taunt keep the step of the sequence they interrupt, so they are longer than the others.
	 */
	static byte[] fighter(int index) throws IOException {
		int[] jump = { 7, 8, 9, 9, 8, 7 };
		int[] jumpKick = { 7, 10, 11, 11, 10, 7 };
		Object[][] sequences = { { "stnc", 0, new int[] { 0, 0, 0, 1, 1, 1 } }, { "wlkf", 6, new int[] { 2, 2, 3, 3 } },
				{ "wlkb", -5, new int[] { 3, 3, 2, 2 } }, { "pnch", 0, new int[] { 4, 5, 4 } },
				{ "kick", 0, new int[] { 4, 4, 6, 4 } }, { "taun", 0, new int[] { 16, 16, 16, 16, 16, 16, 16, 16, 16, 0 } },
				{ "jump", 0, jump }, { "jmpf", 7, jump }, { "jmpb", -6, jump }, { "jkic", 0, jumpKick },
				{ "jkcf", 7, jumpKick }, { "jkcb", -6, jumpKick }, { "blck", 0, new int[] { 12, 12, 12, 12, 12, 12, 12, 12, 12, 12 } },
				{ "ghit", 0, new int[] { 13, 13, 13 } }, { "gtup", 0, new int[] { 15, 15, 15 } },
				{ "kout", 0, new int[] { 13, 14, 14 } }, { "dlmv", 0, new int[] { 17, 18, 18, 18, 18, 18, 18, 17 }, 1, "proj" },
				{ "dsmv", 0, new int[] { 17, 18, 18, 18, 17 } }, { "stmv", 0, new int[] { 17, 18, 18, 18, 18, 17 } },
				{ "proj", 16, new int[] { 19, 19 } }, { "vict", 0, new int[] { 20, 20, 20 } },
				{ "grab", 0, new int[] { 21, 21, 21 } } };
		// AI table: base weights, then threshold and three weights per band for categories 1 (ms
		// since the last move), 2 (distance), 3 (energy), 4 and 5 (combo meter), and category 6.
		// Weights add to the attack, unused and defence scores.
		short[] ai = { 10, 0, 0,
				800, 0, 0, 0, 2000, 3, 0, 0, 4000, 6, 0, 0,
				-100, 0, 0, 14, 50, 6, 0, 0, 100, 12, 0, 0,
				0, 0, 0, 4, 35, 0, 0, 2, 70, 2, 0, 0,
				0, 0, 0, 0, 60, 2, 0, 0, 100, 4, 0, 0,
				0, 0, 0, 0, 60, 0, 0, 0, 100, 0, 0, 0,
				0, 0, 0, 3 };
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(table);
		for (short value : ai) {
			data.writeShort(value);
		}
		return blocks(sequences(sequences), points(hitPoints()), points(bodyPoints()), png(44, 8, COLOURS[index]),
				table.toByteArray());
	}

	/**
	 * Frame records, then three pictures, each a base block (int length, int split, the bytes)
	 * and an insert block (int length, the bytes), then the inserts of the tournament look. The
	 * base holds the PNG signature and header; the insert the rest.
	 */
	static byte[] fighterPictures(int index) throws IOException {
		int[][] records = new int[FRAMES.length][];
		for (int i = 0; i < FRAMES.length; i++) {
			records[i] = Arrays.copyOf(FRAMES[i], 7);
		}
		Color colour = new Color(COLOURS[index]);
		int[] looks = { colour.getRGB(), colour.brighter().getRGB(), colour.darker().darker().getRGB() };
		int[] tournament = { 0x404040, 0xA0A0A0, 0x202020 };
		byte[][] blocks = new byte[10][];
		blocks[0] = frames(records);
		for (int p = 0; p < 3; p++) {
			byte[] picture = png(PICTURE_WIDTHS[index][p], 80, looks[p]);
			byte[] other = png(PICTURE_WIDTHS[index][p], 80, tournament[p]);
			if (!Arrays.equals(picture, 0, 33, other, 0, 33)) {
				throw new IOException("picture headers differ");
			}
			ByteArrayOutputStream base = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(base);
			data.writeInt(33);
			data.writeInt(33);
			data.write(picture, 0, 33);
			blocks[1 + 2 * p] = base.toByteArray();
			blocks[2 + 2 * p] = insert(picture);
			blocks[7 + p] = insert(other);
		}
		return blocks(blocks);
	}

	static byte[] insert(byte[] picture) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeInt(picture.length - 33);
		data.write(picture, 33, picture.length - 33);
		return bytes.toByteArray();
	}

	/** A short tune on channel 0: {channel, note, ticks} steps. */
	static int[][] theme() {
		int[] notes = { 64, 67, 69, 67, 64, 62, 60, 62, 64, 64, 67, 72, 71, 69, 67, 64, 65, 69, 72, 69, 67, 64, 62, 60 };
		int[][] steps = new int[notes.length][];
		for (int i = 0; i < notes.length; i++) {
			steps[i] = new int[] { 0, notes[i], i % 4 == 3 ? 96 : 48 };
		}
		return steps;
	}

	/** Standard MIDI file, format 0, one track of notes played one after another. */
	static byte[] midi(int[][] steps, int limit) throws IOException {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		track.write(new byte[] { 0, (byte) 0xC0, 80 }); // lead voice on channel 0
		for (int[] step : steps) {
			track.write(new byte[] { 0, (byte) (0x90 | step[0]), (byte) step[1], 100 });
			writeVariable(track, step[2]);
			track.write(new byte[] { (byte) (0x80 | step[0]), (byte) step[1], 0 });
		}
		track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeBytes("MThd");
		data.writeInt(6);
		data.writeShort(0);
		data.writeShort(1);
		data.writeShort(96);
		data.writeBytes("MTrk");
		data.writeInt(track.size());
		track.writeTo(data);
		if (bytes.size() > limit) {
			throw new IOException("MIDI file over " + limit + " bytes");
		}
		return bytes.toByteArray();
	}

	static void writeVariable(ByteArrayOutputStream out, int value) {
		if (value > 127) {
			out.write(0x80 | (value >> 7));
		}
		out.write(value & 127);
	}
}
