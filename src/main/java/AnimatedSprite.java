/*
 * Holds frame geometry, animation sequences and up to three images for one figure, and paints a
 * frame by clipping to its rectangle and shifting the source image into it. loadFrames parses
 * per-frame rectangles and offsets, then rebases them on one reference frame. loadSequences parses
 * sequences, their speeds and links, and subclasses map names to slots through resolveIndex. A
 * sequence begun by startSequence moves a travel x through updateSequence until it leaves the
 * screen, and paintSequence draws it there. paint draws frameIndex at posX, posY, and a direction
 * other than 0 mirrors x offsets.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames are rectangles cut from up to three images; frameImage picks the image per frame: 0
 * primary, 1 secondary, any other value tertiary.
 */
public class AnimatedSprite {
	public Image primaryImage = null;
	public Image secondaryImage = null;
	public Image tertiaryImage = null;
	short[][] frameLookup = null;
	public int posX = 0;
	public int posY = 0;
	byte state = 0;
	int frameCount = 0;
	/**
	 * Direction 0 adds x offsets, and any other value subtracts them; paintFrame also mirrors the
	 * image, but only for 1.
	 */
	protected byte direction = 0;
	public String name = null;
	short sequenceStep = 0;
	int frameIndex = 0;
	/**
	 * Per-frame arrays filled by loadFrames, all frameCount long and indexed by frame; after
	 * rebase the offsets are relative to the reference frame.
	 */
	public short[] offsetX = null;
	public short[] offsetY = null;
	public short[] frameWidth = null;
	public short[] frameHeight = null;
	public short[] frameImage = null;
	public short[] imageX = null;
	public short[] imageY = null;
	
	boolean cpu=false;
	int reach=0;
	/**
	 * Indexed by sequence slot, and each row lists frame indices in play order; linkTargets,
	 * sequenceNames and speeds use the same slot index.
	 */
	byte[][] sequenceFrames = null;
	byte[][] linkTargets = null;
	String[] sequenceNames = null;
	byte[][] hitX = null;
	byte[][] hitY = null;
	
	/**
	 * Byte-sized per-frame tables read by getDrawX and getFrameWidth; loadFrames does not fill
	 * them.
	 */
	byte[] frameOffsetX = null;
	byte[] frameOffsetY = null;
	byte[] frameHeights = null;
	byte[] frameWidths = null;
	
	/**
	 * Raw offset of the reference frame, which rebase subtracts from every offset; it keeps the
	 * raw value, so sprites can be aligned by their bases.
	 */
	int baseX = 0;
	int baseY = 0;
	byte[] speeds = null;
	/**
	 * -1 means no travelling sequence; while it is set, both hit x getters return travel.
	 */
	int activeSequence = -1;
	int sequenceFrame = 0;
	int sequencePos = 0;
	int travel = 0;
	int character=-1;
	Sprite sprite;
	
	// x correction of the image last chosen by selectImage
	public static int imageAlign;
	
	protected AnimatedSprite(String name) {
		this.name = name;
	}

	/**
	 * Indices 0 to 2 fill the primary, secondary and tertiary slots, and any other index is
	 * ignored.
	 */
	public final void setImage(Image img, int idx) {
		switch (idx) {
		case 0:
			this.primaryImage = img;
			return;
		case 1:
			this.secondaryImage = img;
			return;
		case 2:
			this.tertiaryImage = img;
			return;
		default:  
		}
	}

	/**
	 * Adds the widths of every frame cut from image index seq; for example, frames of width 10 and
	 * 12 on image 0 give 22.
	 */
	public final int sumFrameWidth(int seq) {
		int sum = 0;
		for (int i = 0; i < this.frameImage.length; i++)
			if (this.frameImage[i] == seq)
				sum += this.frameWidth[i];

		return sum;
	}

	/**
	 * Tallest frame cut from image index seq, or 0 if no frame uses it.
	 */
	public final int maxFrameHeight(int seq) {
		short max = 0;
		for (int i = 0; i < this.frameImage.length; i++)
			if (this.frameImage[i] == seq && this.frameHeight[i] > max)
				max = this.frameHeight[i];

		return max;
	}

	// reads the frame rectangles and offsets, then rebases them on the first or last frame
	public final void loadFrames(byte[] data, boolean fromLast) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			// Layout is an int frame count, then seven ints per frame, each cast to short: offset
			// x, offset y, width, height, image index, source x, source y.
			frameCount = dis.readInt();
			this.offsetX = new short[this.frameCount];
			this.offsetY = new short[this.frameCount];
			this.frameWidth = new short[this.frameCount];
			this.frameHeight = new short[this.frameCount];
			this.frameImage = new short[this.frameCount];
			this.imageX = new short[this.frameCount];
			this.imageY = new short[this.frameCount];
			
			int i = 0;
			for (i = 0; i < this.frameCount; i++) {
				this.offsetX[i] = (short) dis.readInt();
				this.offsetY[i] = (short) dis.readInt();
				this.frameWidth[i] = (short) dis.readInt();
				this.frameHeight[i] = (short) dis.readInt();
				this.frameImage[i] = (short) dis.readInt();
				this.imageX[i] = (short) dis.readInt();
				this.imageY[i] = (short) dis.readInt();
			}
			// The chosen frame's offsets become the base, so after rebase that frame sits at 0,0;
			// offsets 30 and 45 with base 30 become 0 and 15. A count of 0 or a read error lands
			// in the catch before rebase runs.
			if(fromLast){
				this.baseX = this.offsetX[this.offsetX.length - 1];
				this.baseY = this.offsetY[this.offsetY.length - 1];
			}else{
				this.baseX = this.offsetX[0];
				this.baseY = this.offsetY[0];
			}
			bais.close();
			this.rebase();
		} catch (Throwable e) {
		}
	}

	/**
	 * Works in place, so each further call shifts the offsets by the base again.
	 */
	public final void rebase() {
		for (int i = 0; i < this.offsetX.length; i++) {
			this.offsetX[i] = (short) (this.offsetX[i] - this.baseX);
			this.offsetY[i] = (short) (this.offsetY[i] - this.baseY);
		}
	}
	
	/**
	 * Travel starts from the sprite's current x; sequencePos and sequenceFrame keep their old
	 * values.
	 */
	public final void startSequence(int sequence) {
		this.activeSequence = sequence;
		this.travel = this.posX;
	}

	/**
	 * Steps to the next frame and wraps to 0 past the end, so a 3-frame sequence goes 1, 2, 0.
	 * activeSequence must not be -1.
	 */
	public final void advanceSequence() {
		this.sequencePos++;
		if (this.sequencePos >= (this.sequenceFrames[this.activeSequence]).length)
			this.sequencePos = 0;
		this.sequenceFrame = this.sequenceFrames[this.activeSequence][this.sequencePos];
	}

	/**
	 * Moves travel by the sequence speed, forward for direction 0 and backward otherwise. The
	 * sequence ends once travel leaves 0 to screenWidth: speed 8 from 236 on a 240-wide screen
	 * reaches 244 and stops.
	 */
	public final void updateSequence() {
		if (this.direction == 0)
			this.travel += this.speeds[this.activeSequence];
		else
			this.travel -= this.speeds[this.activeSequence];
		if (this.travel > Device.screenWidth || this.travel < 0)
			this.activeSequence = -1;
	}

	/**
	 * Maps a sequence name read by loadSequences to its array slot; this base version returns -1,
	 * which is no valid slot.
	 */
	protected int resolveIndex(String name, int index) {
		return -1;
	}

	public final void loadSequences(byte[] data) {
		try {
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(stream);
			// Layout is a byte count, then per sequence a UTF name, a speed byte, a frame-count
			// byte with that many frame bytes, and a link-count byte with that many slot-byte and
			// UTF-name pairs. The arrays get 10 slots beyond the counted entries.
			this.sequenceFrames = new byte[dis.readByte() + 10][];
			this.linkTargets = new byte[this.sequenceFrames.length][];
			this.sequenceNames = new String[this.sequenceFrames.length];
			this.speeds = new byte[this.sequenceFrames.length];
			String seqName = "";
			int index = 0;
			for (int i = 0; i < (this.sequenceFrames.length - 10); i++) {
				seqName = dis.readUTF();
				index = this.resolveIndex(seqName, i);
				this.sequenceNames[index] = seqName;
				this.speeds[index] = dis.readByte();
				byte count;
				// The links row has one entry per frame, so each link slot read below must be less
				// than this count.
				this.sequenceFrames[index] = new byte[count = dis.readByte()];
				this.linkTargets[index] = new byte[count];
				for (int j = 0; j < count; j++)
					this.sequenceFrames[index][j] = dis.readByte();
				count = dis.readByte();
				for (int j = 0; j < count; j++) {
					byte slot = dis.readByte();
					seqName = dis.readUTF();
					this.linkTargets[index][slot] = (byte) this.resolveIndex(seqName,
							i);
				}
			}

			stream.close();
		} catch (Throwable e) {
		}
	}

	public final void setFrameIndex(int idx) {
		this.frameIndex = idx;
	}
	
	/**
	 * Left x of the frame rectangle for an anchor at baseX. For other directions it is mirrored
	 * about the anchor: offset 5, width 20 and anchor 100 give 75 rather than 105.
	 */
	public final int computeDrawX(int baseX, int frameIdx) {
		if (this.direction == 0)
			return baseX + this.offsetX[frameIdx];
		else
			return baseX - this.offsetX[frameIdx]
					- this.frameWidth[frameIdx];
	}

	/**
	 * Same mirroring as computeDrawX, but it uses the byte tables at the current frameIndex and
	 * posX.
	 */
	final int getDrawX() {
		if (this.direction == 0)
			return this.posX + this.frameOffsetX[this.frameIndex];
		else
			return this.posX - this.frameOffsetX[this.frameIndex]
					- this.getFrameWidth();
	}

	final int getFrameWidth() {
		return this.frameWidths[this.frameIndex];
	}

	/**
	 * The frame's first hit x (0 when the row is empty) is added to posX for direction 0 and
	 * subtracted otherwise; while a sequence travels, travel is returned instead.
	 */
	public final int getFirstHitX() { 
		byte offset = 0;
		if ((this.hitX[this.frameIndex]).length > 0)
			offset = this.hitX[this.frameIndex][0];
		if (this.activeSequence != -1)
			return this.travel;
		if (this.direction == 0) 
			return this.posX + offset;
		else
			return this.posX - offset;
	}

	/**
	 * The x of the frame's second hit point (hitX holds the x of each point), which
	 * findHitPart tests against the opponent's span as it does getFirstHitX.
	 */
	public final int getSecondHitX() {
		byte offset = 0;
		// Frames with fewer than two hit points use offset 0, which gives posX itself.
		if ((this.hitX[this.frameIndex]).length > 1)
			offset = this.hitX[this.frameIndex][1];

		if (this.activeSequence != -1)
			return this.travel; 
		if (this.direction == 0)
			return this.posX + offset;
		else
			return this.posX - offset;
	}

	public void paint(Graphics g) {
		paintFrame(g, this.frameIndex, this.posX, this.posY);
	}

	/**
	 * Draws the sequence's current frame at the travelling x on the sprite's own row.
	 */
	public final void paintSequence(Graphics g) {
		paintFrame(g, this.sequenceFrame, this.travel, this.posY);
	}
	
	/**
	 * Besides returning the frame's image, it sets the static imageAlign from the matching Fighter
	 * width, which paintFrame's mirrored branch reads right after.
	 */
	private final Image selectImage(int frameIdx) {
		  switch (frameImage[frameIdx]) {
			    case 0:
			      imageAlign = Fighter.primaryWidth;
			      return primaryImage;
			    case 1:
			      imageAlign = Fighter.secondaryWidth;
			      return secondaryImage;
			    default:
			      imageAlign = Fighter.tertiaryWidth;
			      return tertiaryImage;
		  }
	}
	
	
 		/**
 		 * The clip limits drawing to the frame rectangle, and the whole image is shifted so the
 		 * inset region lands in it. The clip returns to full screen after the draw, or a failed one.
 		 */
 		public final void paintFrame(Graphics g, int frameIdx, int baseX, int baseY) {
 		try {
			g.setClip(computeDrawX(baseX, frameIdx),baseY + offsetY[frameIdx], frameWidth[frameIdx],
					frameHeight[frameIdx]);
			// inset is the distance from the image's left edge to the frame's region. When the
			// image is mirrored it is measured from the right: width 100, imageX 10 and frame
			// width 20 give 70.
			int inset = imageX[frameIdx];

			if (direction == 1) 
				inset = selectImage(frameIdx).getWidth() - imageX[frameIdx] - frameWidth[frameIdx];
	
			if (direction == 1) {
				sprite = new Sprite(selectImage(frameIdx));
				sprite.setTransform(Sprite.TRANS_MIRROR);
				// After TRANS_MIRROR the reference pixel (the untransformed top-left) sits in the
				// rightmost column. Adding imageAlign - 1 therefore puts the left edge at drawX -
				// inset when imageAlign equals the image width.
				sprite.setRefPixelPosition(computeDrawX(baseX, frameIdx) - inset+imageAlign-1,baseY + offsetY[frameIdx] - imageY[frameIdx]);
				sprite.paint(g);
			} else {
				
				g.drawImage(selectImage(frameIdx),
						computeDrawX(baseX, frameIdx) - inset,
						baseY + offsetY[frameIdx] - imageY[frameIdx],
						Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(0, 0, Device.screenWidth, Device.screenHeight);
		} catch (Throwable e) {
			g.setClip(0, 0, Device.screenWidth, Device.screenHeight);
		}
	}


	/**
	 * Always draws the frame mirrored, placed as in paintFrame's mirrored branch, but adds a fixed
	 * 159 where that branch adds imageAlign - 1.
	 */
	public final void paintMirrored(Graphics g, int frameIdx, int baseX, int baseY,
			boolean mirrored) {
		try {
			g.setClip(this.computeDrawX(baseX, frameIdx),
					baseY + this.offsetY[frameIdx], this.frameWidth[frameIdx],
					this.frameHeight[frameIdx]);
		
			int imageOffset = selectImage(frameIdx).getWidth() - this.imageX[frameIdx]
					- this.frameWidth[frameIdx];

			sprite = new Sprite(selectImage(frameIdx));
			sprite.setTransform(Sprite.TRANS_MIRROR);
			sprite.setRefPixelPosition(computeDrawX(baseX, frameIdx) - imageOffset + 159,
					baseY + this.offsetY[frameIdx] - this.imageY[frameIdx]);
			sprite.paint(g);
			g.setClip(0, 0, Device.screenWidth, Device.screenHeight);
		} catch (Throwable e) {
			g.setClip(0, 0, Device.screenWidth, Device.screenHeight);
		}
	}
}
