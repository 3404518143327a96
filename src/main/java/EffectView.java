/*
 * Plays one-shot effect animations loaded from the "/s" pack. loadResources reads frames,
 * sequences and point tables, play picks a sequence and a position, nextFrame advances it once per
 * call, and paint draws it until the sequence ends. Each sequence keeps its file position as its
 * slot.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EffectView extends AnimatedSprite {

	public int effectIndex = -1;
	public boolean flipped = false;
	public byte[] pointX = null;
	public byte[] pointY = null;
	/**
	 * Filled from pack blocks 1 and 2 while loading, then set to null at its end.
	 */
	protected static byte[] rawData = new byte[1611];
	protected static byte[] vector = new byte[140];
	public Fighter owner = null;

	public EffectView(boolean flip) {
		super("effect");
		loadResources(flip);
		flipped = flip;
	}

	public final void loadResources(boolean flip) {
		try {
			byte[][] images = Resources.readResources("/s");
			loadFrames(images[0], false);
			int tw = sumFrameWidth(0);
			int h = maxFrameHeight(0);
			try {
				DataInputStream dataInputStream;
				rawData = new byte[(images[1]).length];
				(dataInputStream = new DataInputStream(new ByteArrayInputStream(
						images[1]))).readFully(rawData);
				dataInputStream.close();
				vector = new byte[(images[2]).length];
				(dataInputStream = new DataInputStream(new ByteArrayInputStream(
						images[2]))).readFully(vector);
				dataInputStream.close();
				
				} catch (Throwable e) {
			}

			loadSequences(images[3]);
			loadTables(images[4]);
			Image img;
			if (!flip) {
				img = Image.createImage("/effectPal.png");
			} else {
				img = Image.createImage("/effectPal.png");
			}

			primaryImage = img;
		} catch (Throwable e) {
		}

		// Cleared even when loading fails, so both tables are null after construction.
		rawData = null;
		vector = null;
		System.gc();
	}

	public final void loadTables(byte[] data) {
		try {
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(stream);
			// Layout is a byte count, then per entry a pair count and that many x,y bytes, each
			// rebased by the frame base; only the last pair of an entry stays stored.
			byte count = dis.readByte();
			this.pointX = new byte[count];
			this.pointY = new byte[count];
			for (int i = 0; i < count; i++) {
				byte pairs = dis.readByte();
				for (int j = 0; j < pairs; j++) {
					this.pointX[i] = (byte) (dis.readByte() - baseX);
					this.pointY[i] = (byte) (dis.readByte() - baseY);
				}
			}
			stream.close();
		} catch (Throwable e) {
		}
	}

	/**
	 * The i-th name in the file maps to slot i.
	 */
	protected final int resolveIndex(String name, int index) {
		return index;
	}

	public final boolean isAtStart() {
		if (this.sequenceStep == 0) {
			return true;
		} else
			return false;
	}

	/**
	 * Shows one frame per call in sequence order. When the step reaches the last position, it
	 * resets and ends the effect, so a 4-frame sequence shows positions 0 to 2.
	 */
	public final void nextFrame() {
		if (this.effectIndex == -1)
			return;
		if (this.sequenceStep < (this.sequenceFrames[this.effectIndex]).length - 1) {
			frameIndex = sequenceFrames[this.effectIndex][sequenceStep];
			this.sequenceStep++;

		} else {
			this.sequenceStep = 0;
			this.effectIndex = -1;
		}
	}

	/**
	 * frameIndex keeps its old value until the first nextFrame.
	 */
	public final void play(byte index, Fighter fighter, int x, int y) {
		this.effectIndex = index;
		this.owner = fighter;
		this.sequenceStep = 0;
		this.posX = x;
		this.posY = y;
	}

	/**
	 * Effect 1 draws at the given x, and the others shift 10 pixels: right when flipped, left
	 * otherwise.
	 */
	public final void paint(Graphics graphics) {
		if (this.effectIndex != -1 && this.frameIndex != -1) {
			int off = 10;

			if (this.effectIndex == 1)
				off = 0;
			if (this.flipped)
				this.paintMirrored(graphics, this.frameIndex, this.posX + off,
						this.posY, true);
			else
				this.paintFrame(graphics, this.frameIndex, this.posX - off,
						this.posY);
		}
	}
}
