/*
 * Models one fighter in a match: it loads per-character sprite, hit-point, bounding-box and AI
 * tables, runs a numeric state machine through setState, moves and animates each tick, and settles
 * hits against the opponent returned by MatchScreen.getOpponent. Each tick, update runs updateAi
 * and processAction for the CPU, or processAction alone for the player. It then moves the fighter
 * for its state, animates it, and tests the current frame's hit points against the opponent.
 * Damage travels from applyHit through addDamage into pendingDamage, and landHit takes it off
 * energy, sometimes only once setState brings the attacker back to state 0. Much of the behaviour
 * also reads or changes shared static MatchScreen fields such as stageIndex, demoMode, stage and
 * redrawNeeded. initialize, or loadSequences, loadHitPoints and loadBoxes, must run before update
 * or paint, because those methods index the arrays the loaders fill.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Fighter extends AnimatedSprite
{
	/**
	 * Action code that processAction consumes. -1000 means no action: clearInput sets it, and so
	 * does the end of every processAction call, so a value stored by setPendingAction lasts only
	 * until the next tick.
	 */
	int actionState = -1;
	boolean actionPending = false;
	/**
	 * Wall-clock milliseconds. landHit sets this on the attacker, and processAction action 51
	 * enters state 5 only within 3000 ms of it.
	 */
	long lastActionTime = System.currentTimeMillis();
	/**
	 * Set the first time low energy (under 20) triggers state 16 for the CPU or MatchScreen state
	 * 14 for the player; reset() clears it, so this happens once per round.
	 */
	public boolean rushed = false;
	/**
	 * Damage collected by addDamage and not yet taken off energy; landHit subtracts it and sets it
	 * back to 0.
	 */
	int pendingDamage = 0;
	/**
	 * Demo-mode repeat counter for stageIndex 0 and 1; setState re-enters the practice move until
	 * it reaches 3, then resets it.
	 */
	byte retries = 0;
	/**
	 * Together with chargeStart, marks a charge started by action 54; update releases it once
	 * Device.chargeTimeout has passed.
	 */
	boolean charged = false;

	long chargeStart = Device.playTime();
	/**
	 * Pixels moved per tick in movement states. setState sets it from speeds, and it drops to 0
	 * when the fighter is blocked or returns to state 0.
	 */
	int attackRange = 0;

	/**
	 * landHit increments this on the attacker. update hands the player's turn over at 4, and
	 * computeScore uses the opponent's value to raise attackScore.
	 */
	int hitsTaken = 0;
	/**
	 * Raised together with hitsTaken in landHit outside demo mode; releaseResources clears it.
	 */
	int hitsLanded = 0;
	int wins = 0;
	/**
	 * Set when the combo bar overflows a third time. It skips the charge-level division in
	 * computeDamage and lets chooseMove pick state 15 on rolls under 80.
	 */
	boolean exhausted = false;
	/**
	* Timestamp when the flash effect ends
	*/
	public long stateEndTime = 0;

	/**
	 * Set together with stateEndTime and guardChange whenever the guard count changes in setState.
	 */
	public boolean flashing = false;

	byte barFill = 0;
	/**
	* Band limits per scoring category
	* 1 - time since the last move
	* 2 - distance to the opponent
	* 3 - energy
	* 4, 5 - combo damage
	*/
	short[][] thresholds = new short[7][3];
	/**
	* Score weights per category and band, added to the three scores
	* 0 - base scores
	* 6 - applied while the opponent is busy
	*/
	short[][][] weights = new short[7][3][3];

	/**
	 * playTime at which state 18 was entered; in stage 0, update switches MatchScreen to state 5
	 * once 1500 ms have passed.
	 */
	long knockdownStart = 0;
	/**
	 * AI mode: 0 scores and picks a move each tick, 1 approaches until within reach, 2 steps back
	 * once; updateAi resets it to 0.
	 */
	byte aiMode = 0;
	Image image = null;
	/**
	 * State to enter in place of 0 the next time setState returns the fighter to 0 from another
	 * state; 0 means none.
	 */
	byte queuedState = 0;
	/**
	 * Floor height: reset and the end of one-shot animations put posY back here.
	 */
	int groundY = 0;
	/**
	 * Value that reset restores to energy when the match mode allows a refill.
	 */
	int fullEnergy = 100;
	int energy = 100;
	/**
	 * Remaining guard uses, from 0 to 5. Entering state 12 costs one, and a successful state 5
	 * returns one.
	 */
	byte guardsLeft = 5;
	byte guardChange = 0;
	/**
	 * Rebuilt from weights[0][0] on every computeScore call and compared in planAction; they do
	 * not carry over between ticks.
	 */
	int attackScore = 0;
	int waitScore = 0;
	int defenseScore = 0;
	/**
	 * Combo bar and level kept by addComboDamage; comboHits stops at 3 and becomes chargeLevel
	 * when the AI picks state 15.
	 */
	byte comboDamage = 0;
	byte comboHits = 0;
	/**
	 * Divisor choice for the next state-15 damage; computeDamage clears it after every call, so it
	 * applies to one hit only.
	 */
	byte chargeLevel = 0;
	/**
	 * Shared by every Fighter. The constructor clears all of them, and in this class only setState
	 * adds to superScore afterwards.
	 */
	static int superScore = 0;
	static int hitScore = 0;
	static int energyScore = 0;
	static int timeScore = 0;
	static int guardScore = 0;
	static int perfectScore = 0;
	/**
	 * playTime of the AI's last plain attack; computeScore turns the time since then into attack
	 * weight.
	 */
	long lastMoveTime = 0;
	MatchScreen match = null;
	/**
	 * Opponent draw position and width cached by findHitPart on each test.
	 */
	int oppX = 0;
	int oppWidth = 0;
	/**
	 * Byte blocks from the last loadData call; null if the read failed.
	 */
	byte[][] chunks;
	/**
	 * Static, so they hold the values from the most recent loadFrames call with a nonzero side,
	 * for every fighter.
	 */
	public static int primaryWidth;
	public static int secondaryWidth;
	public static int tertiaryWidth;
	/**
	 * One-shot timer. restartTimer swaps in a new instance because a cancelled java.util.Timer
	 * cannot schedule again.
	 */
	private java.util.Timer uiTimer = new java.util.Timer();
	/**
	 * In demo mode, applyHit restarts the timer and song only while this is true; stopTimer sets
	 * it back.
	 */
	boolean timerReady = true;
	/**
	 * AI move counter. chooseMove lowers it in state 0, and once it reaches 0 or below the next
	 * move is a step back. planAction may also switch to defense.
	 */
	int cooldown = 5;

	// Private constructor, only used in create method
	private Fighter(String name, MatchScreen match1, byte cpu)
	{
		super(name);

		match = match1;
		lastMoveTime = Device.playTime();
		// These are static, so creating any fighter clears superScore and the other score parts
		// for both.
		superScore = 0;
		hitScore = 0;
		energyScore = 0;
		timeScore = 0;
		guardScore = 0;
		perfectScore = 0;
	}

	/**
	 * Sole entry point for building a fighter: only cpu value 1 marks the CPU side, and character
	 * is set after construction, so the constructor never sees it.
	 */
	public static final Fighter create(MatchScreen match1, String name, int character, byte cpu)
	{
		Fighter guy = new Fighter(name, match1, cpu);
		// Only 1 marks the fighter as the CPU's, and update then runs updateAi for it outside demo mode.
		if (cpu == 1)
		{
			guy.cpu = true;
		}
		guy.character = character;
		return guy;
	}

	// Inserts the second block into the first one at the offset stored in the first block's header
	private static Image buildImage(byte[] baseData, byte[] insertData)
	{
		// Base block layout: an int length, an int split offset, then length bytes. Insert block
		// layout: an int length, then its bytes. The result is base[0..mid) + insert +
		// base[mid..). For example, base length 10 with mid 4 and an insert of 3 gives 13 bytes:
		// base 0-3, insert 0-2, base 4-9. Any failure returns null.
		Image img = null;
		try
		{
			ByteArrayInputStream bytes = new ByteArrayInputStream(baseData);
			DataInputStream data = new DataInputStream(bytes);
			byte[] info = new byte[data.readInt()];
			int mid = data.readInt();
			data.read(info);
			data.close();
			bytes.close();
			bytes = null;
			data = null;
			ByteArrayInputStream bytes2 = new ByteArrayInputStream(insertData);
			DataInputStream data2 = new DataInputStream(bytes2);
			byte[] other = new byte[data2.readInt()];
			data2.read(other);
			byte[] join = new byte[info.length + other.length];
			// Head of the base block, up to the split offset.
			System.arraycopy(info, 0, join, 0, mid);
			System.arraycopy(other, 0, join, mid, other.length);
			// Rest of the base block, shifted right by the insert length.
			System.arraycopy(info, mid, join, mid + other.length, info.length - mid);
			img = Image.createImage(join, 0, join.length);
			data2.close();
			bytes2.close();
			data2 = null;
			bytes2 = null;
			other = null;
		}
		catch (Throwable t)
		{
		}
		return img;
	}

	/**
	 * Reads a resource into chunks through readArrays. If the stream cannot be read, readArrays
	 * returns null, and the close that follows may throw; the empty catch absorbs it.
	 */
	public final void loadData(String filename)
	{
		try
		{
			InputStream stream = this.getClass().getResourceAsStream(filename);
			DataInputStream data = new DataInputStream(stream);
			chunks = this.readArrays(data);
			stream.close();
			stream = null;
			data.close();
			data = null;
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Format: a short count, then for each entry an int length and that many bytes. readFully
	 * fills each array completely, and any failure returns null rather than a partial table.
	 */
	public final byte[][] readArrays(DataInputStream data)
	{
		byte[][] buffer;
		try
		{
			int numElements = data.readShort();
			buffer = new byte[numElements][];
			for (int l = 0; l < numElements; l++)
			{
				buffer[l] = new byte[data.readInt()];
				data.readFully(buffer[l]);
			}

		}
		catch (Throwable t)
		{
			buffer = null;
		}
		return buffer;
	}
	/**
	 * Chunk 0 of the same .dat resource goes to the inherited frame loader. Then three passes each
	 * reload the file and build image x-1 from base chunk 2x-1 with insert chunk 2x. On side 0,
	 * botClothes and the static widths are ignored.
	 */
	public final void loadFrames(int index, boolean botClothes, byte side)
	{
		loadFrames(Resources.readResources(new StringBuffer().append("/fi").append(index).append(".dat").toString())[0], false);
		Image image1 = null;
		for (int x = 1; x < 4; x++)
		{
			try
			{
				// Each pass reloads the whole file and asks for collection before and after, so
				// only one set of decoded blocks and one built image are live per pass.
				System.gc();
				loadData(new StringBuffer().append("/fi").append(index).append(".dat").toString());
				if (side == 0)
				{
					if (x == 1)
					{
						image1 = buildImage(chunks[1], chunks[2]);
					}
					if (x == 2)
					{
						image1 = buildImage(chunks[3], chunks[4]);
					}
					if (x == 3)
					{
						image1 = buildImage(chunks[5], chunks[6]);
					}
				}
				else
				{
					if (x == 1)
					{
						// Fixed widths for indexes 0 to 3; any other index leaves the previous
						// static value in place.
						if (index == 0)
						{
							primaryWidth = 508;
						}
						if (index == 1)
						{
							primaryWidth = 287;
						}
						if (index == 2)
						{
							primaryWidth = 498;
						}
						if (index == 3)
						{
							primaryWidth = 266;
						}
						// When botClothes is set, insert chunks 7, 8 and 9 replace 2, 4 and 6.
						if (!botClothes)
						{
							image1 = buildImage(chunks[1], chunks[2]);
						}
						else
						{
							image1 = buildImage(chunks[1], chunks[7]);
						}
					}
					if (x == 2)
					{
						if (index == 0)
						{
							secondaryWidth = 1028;
						}
						if (index == 1)
						{
							secondaryWidth = 833;
						}
						if (index == 2)
						{
							secondaryWidth = 957;
						}
						if (index == 3)
						{
							secondaryWidth = 768;
						}
						if (!botClothes)
						{
							image1 = buildImage(chunks[3], chunks[4]);
						}
						else
						{
							image1 = buildImage(chunks[3], chunks[8]);
						}
					}
					if (x == 3)
					{
						if (index == 0)
						{
							tertiaryWidth = 122;
						}
						if (index == 1)
						{
							tertiaryWidth = 234;
						}
						if (index == 2)
						{
							tertiaryWidth = 191;
						}
						if (index == 3)
						{
							tertiaryWidth = 283;
						}
						if (!botClothes)
						{
							image1 = buildImage(chunks[5], chunks[6]);
						}
						else
						{
							image1 = buildImage(chunks[5], chunks[9]);
						}
					}
				}
				System.gc();
			}
			catch (Throwable t)
			{
			}
			// Slots 0, 1 and 2 receive the images from passes 1, 2 and 3.
			this.setImage(image1, x - 1);
		}
		System.gc();
	}


	/**
	 * States 15, 16 and 17 count as hurt; setState, update and processAction refuse or freeze
	 * actions while the opponent is in one of them.
	 */
	public final boolean isHurt()
	{
		if (state == 15 || state == 16 || state == 17)
			return true;
		else
			return false;
	}

	/**
	 * Resource "/f"+index holds five blocks in order: sequences, hit points, boxes, an image and
	 * AI thresholds. direction is set before reset so that reset places posX on the correct side.
	 */
	public final void initialize(MatchScreen match1, String fname, int index, byte dir, boolean botClothes)
	{
		byte[][] resources = Resources.readResources(new StringBuffer().append("/f").append(index).toString());
		this.direction = dir;
		this.loadSequences(resources[0]);
		this.loadHitPoints(resources[1]);
		this.loadBoxes(resources[2]);
		this.image = Image.createImage(resources[3], 0, resources[3].length);
		this.loadThresholds(resources[4]);
		this.reset();
		lastMoveTime = Device.playTime();
	}
	/**
	 * Layout: three shorts of base weights; then for categories 1 to 5, three bands each of one
	 * threshold and three weights; then a single band for category 6, 67 shorts in all. A short
	 * buffer leaves the unread entries at 0. Only band 0 of category 6 is read, so its other bands
	 * keep zero weights.
	 */
	public final void loadThresholds(byte[] buffer)
	{
		try
		{
			ByteArrayInputStream bytes = new ByteArrayInputStream(buffer);
			DataInputStream data = new DataInputStream(bytes);
			weights[0][0][0] = data.readShort();
			weights[0][0][1] = data.readShort();
			weights[0][0][2] = data.readShort();
			for (int k = 1; k < this.thresholds.length - 1; k++)
			{
				for (int l = 0; l < this.thresholds[k].length; l++)
				{
					this.thresholds[k][l] = data.readShort();
					this.weights[k][l][0] = data.readShort();
					this.weights[k][l][1] = data.readShort();
					this.weights[k][l][2] = data.readShort();
				}

			}

			this.thresholds[this.weights.length - 1][0] = data.readShort();
			this.weights[this.weights.length - 1][0][0] = data.readShort();
			this.weights[this.weights.length - 1][0][1] = data.readShort();
			this.weights[this.weights.length - 1][0][2] = data.readShort();
		}
		catch (Throwable t)
		{
		}
	}
	public final void loadHitPoints(byte[] buffer)
	{
		try
		{
			ByteArrayInputStream bytes = new ByteArrayInputStream(buffer);
			DataInputStream data = new DataInputStream(bytes);
			// For each frame, a list of points relative to baseX and baseY. x goes into
			// hitX and y into hitY; update and findHitPart index them by frame.
			byte numEntries = data.readByte();
			this.hitX = new byte[numEntries][];
			this.hitY = new byte[numEntries][];
			for (int k = 0; k < numEntries; k++)
			{
				byte count = data.readByte();
				this.hitX[k] = new byte[count];
				this.hitY[k] = new byte[count];
				for (int m = 0; m < count; m++)
				{
					byte x = data.readByte();

					byte y = data.readByte();
					// Offsets are stored as bytes. For example, x 40 with baseX 25 gives 15, and a
					// difference outside -128..127 wraps in the cast.
					this.hitX[k][m] = (byte)(x - this.baseX);
					this.hitY[k][m] = (byte)(y - this.baseY);
				}

			}

			bytes.close();
		}
		catch (Throwable t)
		{
		}
	}
	/**
	 * For each frame, reduces a list of points to a bounding box relative to baseX and baseY. For
	 * example, points (3,5), (10,2) and (7,9) with base 0 give offset (3,2), width 7 and height 7.
	 * The min and max values are declared outside the loop, so a frame with no points takes the
	 * previous frame's box.
	 */
	public final void loadBoxes(byte[] buffer)
	{
		try
		{
			ByteArrayInputStream bytes = new ByteArrayInputStream(buffer);
			DataInputStream data = new DataInputStream(bytes);
			byte minY = 0;
			byte maxY = 0;
			byte minX = 0;
			byte maxX = 0;
			byte numEntries = data.readByte();
			this.frameOffsetX = new byte[numEntries];
			this.frameOffsetY = new byte[numEntries];
			this.frameHeights = new byte[numEntries];
			this.frameWidths = new byte[numEntries];
			for (int k = 0; k < numEntries; k++)
			{
				byte count = data.readByte();
				for (int i1 = 0; i1 < count; i1++)
				{
					byte x = data.readByte();
					byte y = data.readByte();
					// The first point seeds both min and max, which is why the following else-if
					// never needs to update both in one step.
					if (i1 == 0)
					{
						minX = x;
						maxX = minX;
						minY = y;
						maxY = minY;
					}
					if (x < minX)
						minX = x;
					else if (x > maxX)
						maxX = x;
					if (y < minY)
						minY = y;
					else if (y > maxY)
						maxY = y;
				}

				this.frameOffsetX[k] = (byte)(minX - this.baseX);
				this.frameOffsetY[k] = (byte)(minY - this.baseY);
				this.frameHeights[k] = (byte)(maxY - minY);
				this.frameWidths[k] = (byte)(maxX - minX);
			}

			bytes.close();
		}
		catch (Throwable t)
		{
		}
	}
	/**
	 * Returns the fighter to standing on the ground with no sequence, knockdown or movement, and
	 * five guards. The start position is 10 pixels in from the side given by direction.
	 */
	public final void reset()
	{
		setFrameIndex(1);
		state = 0;
		posY = groundY;
		knockdownStart = 0;
		activeSequence = -1;
		this.setState((byte)0);
		attackRange = 0;
		lastMoveTime = Device.playTime();
		rushed = false;
		guardsLeft = 5;
		// Energy is refilled unless tournamentMode or arcadeMode is on, and always when extraMode is set.
		if (!Device.tournamentMode && !Device.arcadeMode || Device.extraMode) energy = fullEnergy;
		if (!MatchScreen.demoMode)
		{
			if (direction == 0)
				posX = 10;
			else
				posX = Device.screenWidth - 10;
		}
	}

	/**
	 * Maps four-letter sequence names to state numbers, which also serve as sequenceFrames rows.
	 * proj, dmpr and prrb share 22, and unknown names give -1.
	 */
	protected final int resolveIndex(String name, int index)
	{
		if (name.equals("stnc"))
			return 0;
		else if (name.equals("wlkf"))
			return 1;
		else if (name.equals("wlkb"))
			return 2;
		else if (name.equals("pnch"))
			return 3;
		else if (name.equals("kick"))
			return 4;
		else if (name.equals("taun"))
			return 5;
		else if (name.equals("jump"))
			return 6;
		else if (name.equals("jmpf"))
			return 7;
		else if (name.equals("jmpb"))
			return 8;
		else if (name.equals("ghit"))
			return 13;
		else if (name.equals("gtup"))
			return 14;
		else if (name.equals("kout"))
			return 18;
		else if (name.equals("blck"))
			return 12;
		else if (name.equals("jkic"))
			return 9;
		else if (name.equals("jkcf"))
			return 10;
		else if (name.equals("jkcb"))
			return 11;
		else if (name.equals("dsmv"))
			return 16;
		else if (name.equals("dlmv"))
			return 15;
		else if (name.equals("stmv"))
			return 17;
		else if (name.equals("gtup"))
			return 19;
		else if (name.equals("proj") || name.equals("dmpr") || name.equals("prrb"))
			return 22;
		else if (name.equals("vict"))
		{
			return 23;
		}
		else if (name.equals("grab"))
		{
			return 24;
		}
		else
		{
			return -1;
		}
	}
	/**
	 * Clears the hit counter and drops image, lookup and name references, then asks for
	 * collection.
	 */
	public final void releaseResources()
	{
		this.hitsLanded = 0;
		this.image = null;
		this.primaryImage = null;
		this.secondaryImage = null;
		this.tertiaryImage = null;
		this.frameLookup = null;
		this.name = null;
		this.sequenceNames = null;
		System.gc();
	}
	/**
	 * code is not read. Only the first call switches MatchScreen to state 12; further calls do
	 * nothing while locked stays true.
	 */
	public final void lockInput(int code)
	{
		if (!MatchScreen.instance.locked)
		{
			MatchScreen.setState((byte)12);
			MatchScreen.instance.locked = true;
		}
	}
	/**
	 * Writes state directly, bypassing every transition rule in setState.
	 */
	public final void resetState()
	{
		this.state = 0;
	}

	public final void setState(byte newState)
	{
		// Guard state 12 is sticky: only a request for 0 leaves it, and leaving it also drops any
		// charge.
		if (state == 12 && newState == 0)
		{
			charged = false;
			chargeStart = 0;
		}
		else
		{
			if (state == 12)
				return;
		}
		// While attacking in state 3 or 4, requests for 3 or 4 are ignored, so an attack cannot
		// restart itself partway through.
		if ((newState != 4) && (newState != 3) || ((state != 4) && (state != 3)))
		{
			Fighter fighter = MatchScreen.getOpponent(this);
			// Hurt states 15-17 and the knockdown state 18 can only be left for 0.
			if ((newState == 0) || (((state != 15) && (state != 16)) && (state != 17)))
			{
				if ((state != 18) || (newState == 0))
				{
					// Outside demo mode, state 7 may only go to 10 and state 8 only to 11, apart
					// from returning to 0.
					if ((MatchScreen.demoMode) || (newState == 0) || (((state != 7) || (newState == 10)) && ((state != 8) || (newState == 11))))
					{
						// guardsLeft is the budget for state 12. Entering 12 costs one, and
						// entering 5 from 0, 2 or 21 gives one back, up to 5. Both start a 2500 ms
						// flash, with guardChange -1 for 5 and 1 for 12.
						if (newState == 5 && (((state == 0) || (state == 2)) || (state == 21)))
						{
							if (guardsLeft < 5)
							{
								guardChange = -1;
								stateEndTime = System.currentTimeMillis() + 2500;
								flashing = true;
								guardsLeft += 1;
								state = newState;
								MatchScreen.redrawNeeded = true;
								actionState = -1000;
								return;
							}
						}
						else if (newState == 5)
							return;
						if (newState == 15 || newState == 16 || newState == 17)
						{
							if (newState != 12 && (fighter.isHurt() || MatchScreen.instance.isActiveStage()))
								return;
							if (MatchScreen.demoMode && newState == 15)
								if (MatchScreen.stageIndex != 15)
									MatchScreen.stageIndex += 1;

						}
						if (newState == 0)
						{
							// With stageIndex 7, a request to leave guard for 0 advances
							// stageIndex and returns, so the fighter stays in 12.
							if ((MatchScreen.stageIndex == 7) && (state == 12))
							{
								MatchScreen.stageIndex += 1;
								return;
							}
							else if ((state == 0) && ((MatchScreen.stageIndex == 11) || (MatchScreen.stageIndex == 13)) && (MatchScreen.instance.players[0].hitsTaken < 7))
							{
								// Scripted exchange for stageIndex 11 or 13: each request from
								// state 0 gives player 0 twenty combo points and a hit count,
								// deals 5 to player 1 and lands it, then puts player 0 in state 4.
								// After seven rounds the next branch clears the count and advances
								// stageIndex.
								MatchScreen.instance.players[0].addComboDamage(20);
								MatchScreen.instance.players[0].hitsTaken += 1;
								MatchScreen.instance.players[1].addDamage(5);
								MatchScreen.instance.players[1].landHit();
								if (MatchScreen.stageIndex == 13)
									MatchScreen.instance.players[0].state = 0;

								MatchScreen.instance.players[0].setState((byte)4);
								return;
							}
							else if ((state == 0) && ((MatchScreen.stageIndex == 11) || (MatchScreen.stageIndex == 13)))
							{
								MatchScreen.instance.players[0].hitsTaken = 0;
								if (MatchScreen.stageIndex == 14)
									this.setState((byte)17);

								MatchScreen.stageIndex += 1;
								return;
							}

						}
						if ((state != 12) && (newState == 12) && (guardsLeft > 0))
						{
							// A player entering guard while the opponent is hurt, outside demo
							// mode, locks input. Otherwise pending damage is dropped and input
							// type 1 is dispatched at the fighter's position.
							if (!cpu && fighter.isHurt() && !MatchScreen.demoMode)
							{
								lockInput(0);
							}
							else
							{
								pendingDamage = 0;
								MatchScreen.dispatchInput((byte)1, this, posX, posY);
							}
							guardChange = 1;
							stateEndTime = System.currentTimeMillis() + 2500;
							flashing = true;
							guardsLeft -= 1;
							state = newState;
							MatchScreen.redrawNeeded = true;
							actionState = -1000;
							return;
						}
						else if (newState == 12)
						{
							if (guardsLeft != 0)
							{
								return;
							}
							else
							{
								setState((byte)0);
							}
						}
						// Entering state 15 spends the combo bar.
						if (newState == 15)
						{
							comboDamage = 0;
							comboHits = 0;
							exhausted = false;
						}
						if ((state == 15) || (state == 16) || (state == 17))
						{
							if (!cpu)
								superScore += 5000;
							// Leaving a hurt state (15 to 17) settles the attack on the opponent
							// here, before state is overwritten, because computeDamage reads the
							// current state. The player's fighter also adds 5000 to
							// superScore each time.
							fighter.applyHit(computeDamage());
							MatchScreen.setShake(1000L, 3);
							hitsTaken = 0;
						}
						// Stage 5 does not record the knockdown time, so update's 1500 ms timeout
						// does not apply there.
						if ((newState == 18) && (MatchScreen.stage != 5))
						{
							knockdownStart = Device.playTime();
						}
						// Movement states take their step from speeds. States 20 and 21 use
						// half the step of rows 1 and 2; for example, speeds[2] = 6 gives 3.
						if ((newState == 7) || (newState == 8) || (newState == 1) || (newState == 2) || (newState == 20) || (newState == 21))
						{
							byte b = newState;
							if (newState == 21)
							{
								this.setAttackRange(speeds[2] / 2);
							}
							else if (newState == 20)
							{
								this.setAttackRange(speeds[1] / 2);
							}
							else
							{
								this.setAttackRange(speeds[b]);
							}
						}
						// The step counter carries over from jump states 6, 7 and 8, so 7 to 10
						// and 8 to 11 continue the same jump timing.
						if ((state != 6) && (state != 7) && (state != 8))
						{
							sequenceStep = 0;
						}
						if ((newState == 0) && (state != 0))
						{
							// The opponent's pending damage is settled when this fighter returns
							// to 0. Leaving guard discards it; any other state lands it. This is
							// how hits that update applied during an attack take effect.
							if (fighter.pendingDamage != 0)
							{
								if (state == 12)
								{
									fighter.pendingDamage = 0;
								}
								else
								{
									fighter.landHit();
								}
							}
							// Demo practice progression for the player's fighter facing direction
							// 0. For stageIndex 0 and 1 the practice move is replayed three times
							// before the stage advances; most other stages advance at once.
							// Counters are then reset and the opponent's energy refilled.
							if ((direction == 0) && (!cpu) && (MatchScreen.demoMode) && ((MatchScreen.stageIndex != 11) && (MatchScreen.stageIndex != 13) && (MatchScreen.stageIndex != 7) || ((MatchScreen.stageIndex == 11) && (comboHits > 0)) || ((MatchScreen.stageIndex == 13) && (hitsTaken > 4))))
							{
								if (MatchScreen.stageIndex == 0)
								{
									if (retries < 3)
									{
										setState((byte)2);
										retries = (byte)(retries + 1);
										return;
									}
									else
									{
										MatchScreen.stageIndex += 1;
										retries = 0;
									}
								}
								else if (MatchScreen.stageIndex == 1)
								{
									if (retries < 3)
									{
										setState((byte)1);
										retries = (byte)(retries + 1);
										return;
									}
									else
									{
										MatchScreen.stageIndex += 1;
										retries = 0;
									}
								}
								else if ((MatchScreen.stageIndex != 8) && (MatchScreen.stageIndex != 12) && (MatchScreen.stageIndex != 14) && (MatchScreen.stageIndex != 15) && (MatchScreen.stageIndex != 16))
								{
									MatchScreen.stageIndex += 1;
								}
								if (MatchScreen.stageIndex == 13)
									comboHits = 0;
								if (MatchScreen.stageIndex != 13)
									hitsTaken = 0;
								if (MatchScreen.stageIndex == 14)
									energy = 15;
								fighter.energy = 100;
							}
							// A queued state replaces the requested 0 and is cleared, so it fires
							// only once.
							if (queuedState != 0)
							{
								newState = queuedState;
								this.setQueuedState((byte)0);
							}
							attackRange = 0;
						}
						state = newState;
					}
				}
			}
		}
	}
	public final void setQueuedState(byte newState)
	{
		queuedState = newState;
	}
	/**
	 * Base damage is 5 unless levelTable exists; its first index is 1 for the CPU's fighter and 0
	 * otherwise. For state 15 without exhaustion, chargeLevel 1 divides by 3 and 2 divides by 2,
	 * so 30 becomes 10 or 15.
	 */
	public final byte computeDamage()
	{
		byte b = 5;
		if (MatchScreen.instance.levelTable != null)
		{
			if (cpu)
				b = MatchScreen.instance.levelTable[1][character][Device.difficulty][Device.damageColumn(state)];
			else
				b = MatchScreen.instance.levelTable[0][character][Device.difficulty][Device.damageColumn(state)];
		}
		if (state == 15 && !exhausted)
		{
			if (chargeLevel == 1)
				b /= 3;
			else if (chargeLevel == 2)
				b /= 2;
		}
		// Cleared on every call, including calls outside state 15.
		chargeLevel = 0;
		return b;
	}
	public final void setAttackRange(int range)
	{
		attackRange = range;
	}
	/**
	 * -1 clears only the pending flag and leaves actionState as it was.
	 */
	public final void setPendingAction(int action)
	{
		if (action == -1)
		{
			actionPending = false;
			return;
		}
		actionPending = true;
		actionState = action;
	}
	/**
	 * Per-tick driver. It runs AI or input handling, charge timeout, movement, animation, then hit
	 * detection against the opponent. Any exception ends the tick silently.
	 */
	public final void update()
	{
		Fighter fighter = null;
		if (MatchScreen.instance != null)
			fighter = MatchScreen.getOpponent(this);
		try
		{
			if ((MatchScreen.stage == 0) && (state == 18) && (Device.playTime() - knockdownStart > 1500))
				MatchScreen.setState((byte)5);
			// The CPU decides only in stage 0 outside demo mode and while neither fighter is
			// knocked down.
			if ((!MatchScreen.demoMode) && (cpu) && (MatchScreen.stage == 0) && (state != 18) && (fighter != null) && (fighter.state != 18))
			{
				this.updateAi();
				this.processAction();
			}
			else if ((MatchScreen.stage == 0) || ((MatchScreen.demoMode) && ((MatchScreen.stageIndex == 12) || (MatchScreen.stageIndex == 15))))
			{
				// processAction runs outside demo mode always; in demo mode it runs at stageIndex
				// 12, for the CPU at stageIndex 15, or while the fighter is in state 0.
				if ((!MatchScreen.demoMode) || (MatchScreen.demoMode) && (MatchScreen.stageIndex == 12) || ((MatchScreen.stageIndex == 15) && (cpu)) || ((MatchScreen.demoMode) && (state == 0)))
					this.processAction();
				// A charge held longer than Device.chargeTimeout with combo hits available releases
				// state 15, or MatchScreen state 11 outside demo mode.
				if ((chargeStart > 0) && (System.currentTimeMillis() - chargeStart > Device.chargeTimeout) && (charged) && (comboHits > 0))
				{
					if (!MatchScreen.demoMode)
						MatchScreen.setState((byte)11);
					else
						this.setState((byte)15);
					MatchScreen.pendingKey = -1;
					chargeStart = 0;
					charged = false;
				}
			}
			if (this.match != null)
				fighter = MatchScreen.getOpponent(this);
			// The player's fighter passes the turn to MatchScreen after four counted hits, and the
			// count starts again.
			if ((hitsTaken >= 4) && (!cpu) && (!MatchScreen.demoMode))
			{
				hitsTaken = 0;
				MatchScreen.onPlayerTurn(this);
			}
			// Forward states move only while the gap exceeds reach and stay 10 px inside the
			// screen edge. Backward states stop at x 2 on the left and at the screen width on the
			// right.
			switch (state)
			{
				case 1:
				case 4:
				case 7:
				case 20:
					// For example, posX 100, reach 20, attackRange 6 and screenWidth 240: 126 is
					// below 230, so posX becomes 106.
					if (this.distance() > reach)
					{
						if (direction == 0 && (posX + reach + attackRange < Device.screenWidth - 10))
							posX = posX + attackRange;
						else if (direction == 1 && (posX - attackRange > 10))
							posX = posX - attackRange;
						else
						{
							attackRange = 0;
						}
					}
					if (direction == 0 && posX < 2)
					{
						posX = 2;
						attackRange = 0;
					}
					break;
				case 2:
				case 8:
				case 21:
					// Backward movement uses the current frame's width for the right edge, while
					// the forward check uses reach.
					if (direction == 0 && (posX + attackRange >= 2))
					{
						posX = posX + attackRange;
					}
					else if (direction == 1 && (posX + frameWidth[frameIndex] - attackRange < Device.screenWidth))
					{
						posX = posX - attackRange;
					}
					else
					{
						if (direction == 0 && posX < 2)
						{
							posX = 2;
							attackRange = 0;
						}
						attackRange = 0;
					}
			}
			if (activeSequence != -1)
				this.updateSequence();
			// Animation pauses while the opponent is hurt, unless this fighter is guarding.
			if ((state == 12) || (fighter == null) || (!fighter.isHurt()))
				this.animate();
			Object left = MatchScreen.leftPanel;
			if (direction != 0)
			{
				Object right = MatchScreen.rightPanel;
			}
			// Hits are tested only against an opponent that is not knocked down, and only when one
			// of the frame's first two hit points lies inside it.
			if ((fighter == null) || (fighter.state == 18))
				return;
			byte b = this.findHitPart(fighter);
			if (b == -1)
				return;
			int x = 0;
			int y = 0;
			x = posX + this.hitX[frameIndex][b];
			y = posY + this.hitY[frameIndex][b];
			// Facing direction 1 mirrors the hit offset around posX; x and y are used only for the
			// effect dispatched below.
			if (direction != 0)
				x = posX - this.hitX[frameIndex][b];
			// A guarding opponent takes no damage from the contact.
			if (fighter.state == 12)
				return;
			// Damage becomes pending on the opponent at every overlapping tick. It is landed now
			// only if this fighter is standing; otherwise setState lands it when this fighter
			// returns to 0.
			fighter.applyHit(this.computeDamage());
			if (state == 0)
				fighter.landHit();
			MatchScreen.dispatchInput((byte)0, this, x, y);
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * Cancels any running timer and schedules one RepaintTask to run after 1000 ms on a fresh
	 * Timer.
	 */
	private final void restartTimer()
	{
		RepaintTask task;
		if (uiTimer != null)
		{
			uiTimer.cancel();
		}
		uiTimer = new java.util.Timer();
		task = new RepaintTask(this);
		uiTimer.schedule(task, 1000);
	}

	/**
	 * Re-arms timerReady so the next demo-mode hit restarts the timer and song.
	 */
	final void stopTimer()
	{
		uiTimer.cancel();
		timerReady = true;
	}

	/**
	 * Action 52, or 3 while not already guarding, turns the incoming hit into a guard if guards
	 * remain. Only an unguarded hit changes the song and adds damage. In demo mode the song
	 * restarts at most once per timer cycle.
	 */
	public final void applyHit(byte damage)
	{
		if ((actionState == 52) || ((actionState == 3) && (state != 12)))
			if (guardsLeft > 0)
				setState((byte)12);
		if (state != 12)
		{
			hitsTaken = 0;
			if (!MatchScreen.demoMode)
			{
				Resources.stopSong();
				Resources.playSong(1);
			}
			else if (timerReady)
			{
				this.restartTimer();
				timerReady = false;
				Resources.stopSong();
				Resources.playSong(1);
			}
			this.addDamage(damage);
			MatchScreen.redrawNeeded = true;
		}
	}

	/**
	 * Damage adds up while the total is below 20; at 20 or more the next hit replaces it. For
	 * example 15 + 10 gives 25, and a further 10 gives 10.
	 */
	public final void addDamage(int damage)
	{
		if (pendingDamage < 20)
			pendingDamage = pendingDamage + damage;
		else
			pendingDamage = damage;
		// A fighter walking back (state 2 or 21) guards automatically when hit, if guards remain.
		if ((state == 2 || (state == 21)) && (state != 12) && (guardsLeft > 0))
			setState((byte)12);
	}

	/**
	 * Called on the fighter that was hit. The attacker's lastActionTime is updated even when the
	 * hit is then ignored because of stage 12 or this fighter's guard.
	 */
	public final void landHit()
	{
		Fighter fighter = MatchScreen.getOpponent(this);
		fighter.lastActionTime = System.currentTimeMillis();
		if (MatchScreen.stage == 12 || state == 12)
			return;
		if (!MatchScreen.demoMode)
		{
			fighter.hitsTaken += 1;
			fighter.hitsLanded += 1;
			if (fighter.state != 15)
				fighter.addComboDamage(20);
		}
		// For example, energy 30 with 12 pending leaves 18 and enters state 13; 12 pending against
		// energy 10 sets energy to 0 and knocks the fighter down.
		if ((energy - this.pendingDamage) <= 0)
		{
			energy = 0;
			this.setState((byte)18);
		}
		else
		{
			energy = (byte)(energy - pendingDamage);
			setState((byte)13);
		}
		MatchScreen.redrawNeeded = true;
		pendingDamage = 0;
	}

	/**
	 * Whatever the key, the charge is dropped and MatchScreen.keyHeld cleared. State changes here
	 * assign state directly, so attackRange keeps its previous value.
	 */
	public final void onKey(int key)
	{
		switch (key)
		{
			case 2:
			case 52:
				if ((state != 2) && (state != 21))
					break;
				state = 21;
				this.clearInput();
				break;
			case 5:
			case 53:
				if (state == 1)
				{
					state = 20;
				}
				break;
			case 54:
				actionState = -1000;
				break;
		}
		charged = false;
		chargeStart = 0;
		MatchScreen.keyHeld = false;
	}

	/**
	 * With comboHits below 3, a step that would pass 110 resets the bar and raises comboHits. The
	 * third overflow sets exhausted but keeps the bar. For example, 100 + 20 with comboHits 0
	 * gives a bar of 0 and comboHits 1. From comboHits 3 on, nothing more is added.
	 */
	public final void addComboDamage(int amount)
	{
		if (comboDamage + amount > 110 && comboHits < 3)
		{
			if (comboHits == 2)
				exhausted = true;
			else
			{
				comboDamage = 0;
				exhausted = false;
			}
			comboHits += 1;
		}
		else if (comboHits != 3)
			comboDamage = (byte)(comboDamage + amount);
	}
	public final void updateAi()
	{
		Fighter fighter = MatchScreen.getOpponent(this);
		// In states 7 and 10 movement modes are not applied, but scoring still runs when aiMode is
		// 0.
		if ((state != 10) && (state != 7))
			if (aiMode == 1)
			{
				// aiMode 1 keeps walking or, on rolls under 5, jumps forward until the gap is
				// within reach.
				if (distance() > reach)
				{
					if (state != 1)
					{
						Device.randomPercent();
						if ((5) > Device.randomPercent())
							this.setState((byte)7);
						else
							this.setState((byte)1);
					}
				}
				else
				{
					this.setState((byte)0);
					aiMode = 0;
				}
			}
			else if (aiMode == 2)
			{
				// aiMode 2 steps back only while the fighter is clear of both screen edges; at an
				// edge it stands instead. Either way the mode ends after one tick.
				if ((posX > 2) && posX < Device.screenWidth - frameWidth[0] - 5)
				{
					if (state != 21)
						if (3 > Device.randomPercent())
							this.setState((byte)8);
						else
							this.setState((byte)21);
					aiMode = 0;
				}
				else
				{
					this.setState((byte)0);
					aiMode = 0;
				}
			}
		if (aiMode == 0)
			this.computeScore(fighter);
	}

	/**
	 * Returns -1 for a value at or below the first limit, then band 0, 1 or 2 by strict
	 * comparison. For example, limits 10, 20 and 40 map 25 to 1 and 5 to -1, which addWeights
	 * ignores.
	 */
	private int classify(long value, byte category)
	{
		int result = -1;
		if (value > this.thresholds[category][0])
		{
			if (value > this.thresholds[category][1])
			{
				if (value > this.thresholds[category][2])
				{
					result = 2;
				}
				else
				{
					result = 1;
				}
			}
			else
			{
				result = 0;
			}
		}
		return result;
	}
	private void addWeights(int category, int action)
	{
		if (action == -1)
			return;
		attackScore = attackScore + this.weights[category][action][0];
		waitScore = waitScore + this.weights[category][action][1];
		defenseScore = defenseScore + this.weights[category][action][2];
	}
	/**
	 * Attacking states 3, 4 and 10 and hurt states count as busy; the AI guards only against a
	 * busy opponent.
	 */
	public final boolean isBusy()
	{
		if ((state == 3) || (state == 10) || (state == 4) || isHurt())
			return true;
		else
			return false;
	}
	private final void computeScore(Fighter fighter)
	{
		int aDiff;
		attackScore = this.weights[0][0][0];
		waitScore = this.weights[0][0][1];
		defenseScore = this.weights[0][0][2];
		aDiff = 1;
		// aDiff is 3 - difficulty, at least 1. At difficulty 0 it is 3, so an opponent hitsTaken
		// of 6 adds 2 to attackScore.
		if (3 - Device.difficulty > 0)
			aDiff = 3 - Device.difficulty;
		if (fighter.hitsTaken - (aDiff + 1) > 0)
			attackScore = attackScore + (fighter.hitsTaken - (aDiff + 1));
		// attackScore grows by one per second since the last chosen move, plus Device.bonusTime.
		attackScore = (int)(attackScore + ((Device.playTime() - lastMoveTime) / 1000 + Device.bonusTime));
		// Time since the last move counts twice: as the direct per-second bonus and through its
		// category 1 band.
		this.addWeights(1, this.classify(Device.playTime() - lastMoveTime, (byte)1));
		this.addWeights(2, this.classify(this.distance(), (byte)2));
		this.addWeights(3, this.classify(energy, (byte)3));
		this.addWeights(4, this.classify(comboDamage, (byte)4));
		// The category 5 band is reused to index category 6, which is added only while the
		// opponent is busy.
		int i = this.classify(comboDamage, (byte)5);
		this.addWeights(5, i);
		if (fighter.isBusy())
			this.addWeights(6, i);
		// New plans are made only when standing or in state 7.
		if ((state == 0) || (state == 7))
			this.planAction(attackScore, waitScore, defenseScore);
	}

	/**
	 * Once cooldown is spent and attack is not the top score, defense runs only if it is at least
	 * as high as both others. If wait leads, nothing happens this tick. For example, 5/8/3 does
	 * nothing, while 5/3/8 defends. With cooldown above 0 a move is always chosen.
	 */
	private void planAction(int first, int second, int third)
	{
		if (cooldown <= 0 && ((first < second) || (first < third)))
		{
			if ((third >= first) && (third >= second))
				this.chooseDefense();
			return;
		}
		this.chooseMove();
	}
	private final void chooseMove()
	{
		// Checks run in order: finish a state-7 jump with 10, approach when out of reach, make a
		// one-time low-energy move 16 on rolls under 30, then step back when cooldown is spent.
		int i = Device.randomPercent();
		if (state == 7)
		{
			this.setState((byte)10);
			return;
		}
		else if (this.distance() > reach)
		{
			aiMode = 1;
			return;
		}
		else if (energy < 20 && i < 30 && !rushed)
		{
			rushed = true;
			this.setState((byte)16);
			return;
		}
		else if (cooldown <= 0)
		{
			// New cooldown is between 1 and 3 + difficulty; for example, difficulty 2 gives
			// randomRange(1, 5).
			cooldown = Device.randomRange(1, 6 - (3 - Device.difficulty));
			this.setState((byte)21);
			return;
		}
		else
		{
			if (state == 0)
				cooldown -= 1;
			// comboHits << 3 is comboHits times 8, so with two combo hits a roll under 16 picks
			// state 15.
			if (exhausted && i < 80 || (comboHits > 0 && comboHits << 3 > i))
			{
				chargeLevel = comboHits;
				this.setState((byte)15);
				return;
			}
			else
			{
				// Rolls under 8 pick 10, rolls 8 to 29 pick 4, and higher rolls pick 3. Only these
				// plain attacks reset lastMoveTime.
				if (i < 8)
				{
					this.setState((byte)10);
				}
				else
				{
					if (i < 30)
					{
						this.setState((byte)4);
					}
					else
					{
						this.setState((byte)3);
					}
				}
				lastMoveTime = Device.playTime();
				return;
			}
		}
	}

	private final void chooseDefense()
	{
		Fighter fighter = MatchScreen.getOpponent(this);
		int i = 0;
		// The energy band picks the rowTable row used as the block chance for each value of
		// guardsLeft.
		if (energy > 80)
		{
			i = 0;
		}
		else if (energy > 50 && energy <= 80)
		{
			i = 1;
		}
		else if (energy > 30 && energy <= 50)
		{
			i = 2;
		}
		else if (energy <= 30)
		{
			i = 3;
		}
		int roll = Device.randomRange(0, 100);
		// The rowTable entry is a percentage: for example, energy 60 with 3 guards left uses
		// rowTable[1][3].
		if (fighter.isBusy() && roll < MatchScreen.instance.rowTable[i][guardsLeft] && guardsLeft > 0)
			this.setState((byte)12);
		// Within twice reach of the opponent, aiMode 2 makes updateAi step back on the following
		// ticks.
		int gap = this.distance();
		int twiceReach = this.reach + this.reach;
		if (gap < twiceReach && (state != 21))
		{
			aiMode = 2;
			return;
		}
		else if (guardsLeft < 2 && (Device.randomPercent() < 70 - (guardsLeft * 5)))
			this.setState((byte)5);
	}

	/**
	 * Gap from this fighter's front edge to the opponent's near edge, using frame 0 widths. For
	 * example, posX 50 with width 30 and the opponent at 100 gives 20. Overlap gives a negative
	 * value, and no opponent gives 0.
	 */
	public final int distance()
	{
		Fighter fighter = MatchScreen.getOpponent(this);
		int i = 0;
		if ((fighter != null) && (direction == 0))
		{
			i = fighter.posX - (posX + this.frameWidth[0]);
		}
		else if (fighter != null)
		{
			i = posX - (fighter.posX + fighter.frameWidth[0]);
		}
		return i;
	}

	public final void animate()
	{
		// Loop states wrap around, while one-shot states return to 0 through setState at the end
		// of their row. In demo mode, looping states 0-2 request 0 on every tick.
		this.sequenceStep += 1;
		byte i = this.state;
		switch (this.state)
		{
			case 0:
			case 1:
			case 2:
				if (this.sequenceStep >= this.sequenceFrames[this.state].length)
					this.sequenceStep = 0;
				if (MatchScreen.demoMode)
					this.setState((byte)0);
				break;
			case 20:
				if (this.sequenceStep >= this.sequenceFrames[1].length)
				{
					this.sequenceStep = 0;
					this.setState((byte)0);
				}
				i = 1;
				break;
			case 21:
				if (this.sequenceStep >= this.sequenceFrames[2].length)
				{
					this.sequenceStep = 0;
					this.setState((byte)0);
				}
				i = 2;
				break;
			case 3:
			case 4:
			case 6:
			case 7:
			case 8:
			case 13:
				if ((this.state == 7) && (MatchScreen.stageIndex == 6) && (MatchScreen.demoMode))
				{
					// In demo practice stage 6, a forward jump is held at the middle of its row.
					if (this.sequenceStep >= this.sequenceFrames[this.state].length / 2)
						this.sequenceStep = (short)(this.sequenceFrames[this.state].length / 2);
				}
				else
				{
					if (this.sequenceStep >= this.sequenceFrames[this.state].length)
					{
						this.setState((byte)0);
						this.sequenceStep = 0;
					}
				}
				break;
			case 18:
				if (this.sequenceStep >= this.sequenceFrames[this.state].length)
					this.sequenceStep = (short)(this.sequenceFrames[this.state].length - 1);
				break;
			case 5:
			case 9:
			case 10:
			case 11:
			case 12:
			case 14:
			case 15:
			case 16:
			case 17:
			case 19:
			default:
				if (this.sequenceStep >= this.sequenceFrames[this.state].length)
				{
					this.setState((byte)0);
					this.posY = this.groundY;
					this.sequenceStep = 0;
				}
				break;
		}
		// i is the row actually played: rows 1 and 2 for states 20 and 21, and the old row at step
		// 0 on the tick a one-shot state ends.
		if (this.linkTargets[i][this.sequenceStep] != 0)
			this.startSequence(this.linkTargets[i][this.sequenceStep]);
		this.setFrameIndex(this.sequenceFrames[i][this.sequenceStep]);
		if (this.activeSequence != -1)
		{
			this.advanceSequence();
			// For character 1, an attached sequence stops once its position wraps to 0.
			if ((this.sequencePos == 0) && (this.character == 1))
				this.activeSequence = -1;
		}
	}
	/**
	 * Drops the current action and any charge.
	 */
	private void clearInput()
	{
		actionState = -1000;
		charged = false;
		chargeStart = 0;
	}

	public final void processAction()
	{
		// While the opponent is hurt, every action except 52 is discarded.
		if (MatchScreen.getOpponent(this).isHurt())
		{
			if (actionState != 52)
			{
				clearInput();
				return;
			}
		}
		if (actionPending)
			switch (actionState)
			{
				case 3:
				case 52:
					charged = false;
					chargeStart = 0;
					Fighter fighter = MatchScreen.getOpponent(this);
					// Guarding needs guards left and a busy opponent; otherwise the input walks
					// back, or works the plank meter in stage 12.
					if ((guardsLeft > 0) && (state != 12) && (fighter.isBusy()))
					{
						this.setState((byte)12);
						MatchScreen.redrawNeeded = true;
						this.clearInput();
						return;
					}
					else
					{
						// In stage 12 each press shrinks plankStep by 2 before moving plankMeter. Input
						// 3/52 lowers plankMeter and 4/53 raises it.
						if (MatchScreen.stage == 12)
						{
							MatchScreen.plankStep -= 2;
							MatchScreen.plankMeter -= MatchScreen.plankStep;
							return;
						}
						if ((!fighter.isHurt()) && (state != 2) && (state != 21))
							this.setState((byte)2);
						return;
					}
				case 4:
				case 53:
					charged = false;
					chargeStart = 0;
					if (MatchScreen.stage == 12)
					{
						// For example, a plankStep of 10 moves the meter by 8, then 6, then 4 on
						// successive presses.
						MatchScreen.plankStep -= 2;
						MatchScreen.plankMeter += MatchScreen.plankStep;
					}
					else if ((state != 1) && (state != 20))
						this.setState((byte)1);
					break;
				case 49:
					charged = false;
					chargeStart = 0;
					this.setState((byte)8);
					break;
				case 50:
					charged = false;
					chargeStart = 0;
					this.setState((byte)7);
					break;
				case 51:
					charged = false;
					chargeStart = 0;
					// Low energy starts MatchScreen's countdown state once. Otherwise state 5 is
					// allowed only within 3000 ms of the last hit this fighter landed.
					if ((energy < 20) && (!rushed))
					{
						MatchScreen.setState((byte)14);
						MatchScreen.countdownStart = Device.playTime();
						rushed = true;
					}
					else if (System.currentTimeMillis() - lastActionTime < 3000)
					{
						this.setState((byte)5);
					}
					break;
				default:
					charged = false;
					chargeStart = 0;
					break;
				// Starts the charge timer that update checks against Device.chargeTimeout.
				case 54:
					charged = true;
					chargeStart = System.currentTimeMillis();
					if (!MatchScreen.demoMode)
					{
						if (state == 7)
						{
							this.setState((byte)10);
						}
						else if (state == 8)
						{
							this.setState((byte)11);
						}
						else if (Device.randomPercent() > 50)
							this.setState((byte)3);
						else
							this.setState((byte)4);
					}
			}
		actionPending = false;
		actionState = -1000;
	}

	/**
	 * Draws a shadow at the feet using frame 0's height and the current frame's width, then any
	 * attached sequence in stages 0 and 2, then the body on top. Any drawing error skips the rest
	 * of the frame.
	 */
	public final void paint(Graphics graphics)
	{
		try
		{
			graphics.setClip(0, 0, Device.screenWidth, Device.screenHeight);
			if (direction == 0)
			{
				graphics.setColor(Device.shadowColors[MatchScreen.instance.boardIndex]);
				graphics.fillRoundRect(posX, (posY + frameHeight[0]) - 5 + MatchScreen.shakeOffset, frameWidth[frameIndex], 8, 20, 10);
			}
			else
			{
				graphics.setColor(Device.shadowColors[MatchScreen.instance.boardIndex]);
				// Facing direction 1 draws the shadow left of posX, mirroring the body.
				graphics.fillRoundRect(posX - frameWidth[0], (posY + frameHeight[0]) - 5 + MatchScreen.shakeOffset, frameWidth[frameIndex], 8, 20, 10);
			}
			if ((activeSequence != -1) && ((MatchScreen.stage == 0) || (MatchScreen.stage == 2)))
				super.paintSequence(graphics);
			super.paintFrame(graphics, frameIndex, posX, posY + MatchScreen.shakeOffset);
			return;
		}
		catch (Throwable throwable)
		{
			return;
		}
	}

	/**
	 * Tests only the first two hit points of the current frame against the opponent's horizontal
	 * span and returns the index used into hitX and hitY, or -1.
	 */
	private final byte findHitPart(Fighter opponent)
	{
		if (this.hitX[frameIndex].length == 0)
			return -1;
		oppX = opponent.getDrawX();
		oppWidth = opponent.getFrameWidth();
		if (Fighter.inRange(oppX, oppWidth, getFirstHitX()))
			return 0;
		else if ((this.hitX[frameIndex].length > 1) && (Fighter.inRange(oppX, oppWidth, getSecondHitX())))
			return 1;
		else
			return -1;
	}
	/**
	 * Open interval: with start 100 and width 30, points 101 to 129 are inside, while 100 and 130
	 * are not.
	 */
	private static final boolean inRange(int start, int width, int point)
	{
		if ((start < point) && (start + width > point))
			return true;
		else
			return false;
	}

	/**
	 * Returns the timer object current at the time of the call; restartTimer later replaces it,
	 * leaving an earlier reference pointing at a cancelled timer.
	 */
	static final java.util.Timer getTimer(Fighter fighter)
	{
		return fighter.uiTimer;
	}

}
