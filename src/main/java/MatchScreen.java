/*
 * Runs a two-fighter match screen as a lazily built singleton. getInstance creates it, loadStep is
 * called with rising step numbers until it returns true, and then update drives each frame while
 * render paints it. Key presses arrive through onKeyPressed and onKeyReleased, which store
 * pendingKey; update compares that with activeKey and calls handleKey for a release and
 * handleAction for a new press. A static stage number selects the intro, live fighting, result
 * screens and four mini-game kinds (stages 11, 12, 14, 15). setState changes the stage, and
 * setPhase moves the letterbox bars through phases 2, 1, 4 and 0. getInstance builds a new screen
 * only after reset has set the singleton back to null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MatchScreen implements GameObject {

	/**
	 * The single shared screen. getInstance creates it and reset sets it back to null.
	 */
	static MatchScreen instance = null;

	/**
	 * A screen is built only when none exists, and stage is then set to 2, the intro. An existing
	 * screen is returned with all four arguments ignored. Every call, new or reused, empties the
	 * coin slots.
	 */
	public static final GameObject getInstance(String[] fighterNames,
			int[] characters, byte boardIndex, boolean[] botClothesFlags) {
		if (instance == null) {
			instance = new MatchScreen(fighterNames, characters,
					boardIndex, botClothesFlags);

			stage = 2;
		}
		instance.clearSlots();
		return instance;
	}

	/**
	 * Runs one loading step; returns true once loading is complete.
	 */
	public static final boolean loadStep(int state) {
		boolean ret = false;
		// Steps 0 to 6 each do one part of the load; any other value runs the final step, which is
		// the only one returning true. Case 0 has no break, so step 0 also creates players[1] and
		// sets the bar to 40.
		switch (state) {

		case 0:
			Device.progressWidth = 10;
			// The array length follows fighterNames, but every step indexes players 0 and 1, so at
			// least two names and two characters are required.
			instance.players = new Fighter[instance.fighterNames.length];
			instance.players[0] = Fighter.create(instance,
					instance.fighterNames[0], instance.characters[0],
					(byte) 0);
		case 1:
			Device.progressWidth = 40;
			instance.players[1] = Fighter.create(instance,
					instance.fighterNames[1], instance.characters[1],
					(byte) 1);
			break;
		case 2:
			// Frames load only after both fighters exist, one fighter per step, so the progress
			// bar moves between them.
			instance.players[0].loadFrames(instance.characters[0],
					instance.botClothesFlags[0], (byte) 0);
			Device.progressWidth = 50;
			break;
		case 3:
			instance.players[1].loadFrames(instance.characters[1],
					instance.botClothesFlags[1], (byte) 1);
			Device.progressWidth = 60;
			break;
		case 4:
			// Both fighters get the narrower of the two first-frame widths as reach; widths 40
			// and 30 give 30 to each.
			if (instance.players[0].frameWidth[0] > instance.players[1].frameWidth[0]) {
				instance.players[0].reach = instance.players[1].frameWidth[0];
				instance.players[1].reach = instance.players[1].frameWidth[0];
			} else {
				instance.players[0].reach = instance.players[0].frameWidth[0];
				instance.players[1].reach = instance.players[0].frameWidth[0];
			}

			instance.players[0].initialize(instance,
					instance.fighterNames[0], instance.characters[0],
					(byte) 0, instance.botClothesFlags[0]);
			instance.players[1].initialize(instance,
					instance.fighterNames[1], instance.characters[1],
					(byte) 0, instance.botClothesFlags[1]);

			// Arcade starts players[0] at arcadeEnergy + 25, capped at 100, so a bonus of 50
			// gives 75. fullEnergy is set only when the value is below 100.
			if (Device.arcadeMode) {
				instance.players[0].energy = 100;
				if (Device.arcadeEnergy + 25 < 100) {
					instance.players[0].energy = Device.arcadeEnergy + 25;
					instance.players[0].fullEnergy = Device.arcadeEnergy + 25;
				}
			} else if (Device.tournamentMode && !Device.extraUnlocked) {
				instance.players[0].energy = 100;
				if (Device.savedEnergyLeft < 100) {
					instance.players[0].energy = Device.savedEnergyLeft;
					instance.players[0].fullEnergy = Device.savedEnergyLeft;
				}

				instance.players[1].energy = 100;
				if (Device.savedEnergyRight < 100) {
					instance.players[1].energy = Device.savedEnergyRight;
					instance.players[1].fullEnergy = Device.savedEnergyRight;
				}
			}

			Device.progressWidth = 80;
			break;
		case 5:
			if (!demoMode) {
				instance.boardImage = loadBoardImage(instance.boardIndex);
			}

			// players[0]'s frame bottom sits 10 pixels below panelTarget, and players[1] is
			// shifted by the height difference so both frames end on the same line. Example:
			// screen height 208 gives panelTarget 156, and frame heights 60 and 50 give groundY
			// values 106 and 116.
			int groundY = panelTarget - instance.players[0].frameHeight[0] + 10;
			instance.players[0].groundY = groundY;
			instance.players[1].groundY = instance.players[0].groundY
					+ (instance.players[0].frameHeight[0] - instance.players[1].frameHeight[0]);

			// Demo mode starts the fighters near the centre, one frame width either side. Outside
			// demo mode the block below replaces this with 10 pixels from each edge.
			instance.players[0].posX = Device.screenWidth / 2
					- instance.players[0].frameWidth[0];
			instance.players[0].direction = 0;
			instance.players[1].posX = Device.screenWidth / 2
					+ instance.players[1].frameWidth[1];
			instance.players[1].direction = 1;

			if (!demoMode) {
				instance.players[0].posX = 10;
				instance.players[0].direction = 0;
				instance.players[1].posX = Device.screenWidth - 10;
				instance.players[1].direction = 1;
			}
			break;
		case 6:
			Device.progressWidth = 90;

			// Both effect panels are static. dispatchInput plays on leftPanel for direction 0 and
			// on rightPanel for direction 1.
			leftPanel = new EffectView(false);
			rightPanel = new EffectView(true);
			break;
		default:
			// Final step: restart resets the round, startIntro places the bars and enters phase 1,
			// and subTimer starts the two-second caption clock that updateGame reads in stage 2.
			Device.progressWidth = 100;
			instance.restart();
			instance.startIntro();
			subTimer = Device.playTime();
			ret = true;

			// Only demo mode builds the tutorial table. update checks each queued key against the
			// current row and advances stageIndex through it, and render shows the text named by
			// the row.
			if (demoMode) {
				// tutorial steps: text index, expected key, action to play
				instance.keys = new int[][] {
						{ 84, 52, 2 },
						{ 83, 53, 1 },
						{ 86, 49, 8 },
						{ 85, 50, 7 },
						{ 87, 54, 4 },

						{ 88, 7, -1 },
						{ 89, 54, 10 },
						{ 90, 52, 12 },
						{ 91, 7, -1 },

						{ 92, 51, 5 },

						{ 93, 7, -1 },
						{ 94, 54, 4 },
						{ 95, 54, -1 },
						{ 96, 54, 17 },
						{ 97, 51, 16 },
						{ 98, 52, 12 },
						{ 99, 7, -1 } };
			} else {
				instance.keys = null;
			}
			break;
		}

		return ret;
	}

	/**
	 * subStep 0 makes the stage-2 captions start again from the board name.
	 */
	public final void restart() {
		subStep = 0;
		resetRound();
	}

	/**
	 * Plays an effect on the panel matching the owner's facing, and only when that panel reports
	 * isAtStart; otherwise the request is dropped. Only the right panel is drawn flipped.
	 */
	public static final void dispatchInput(byte action, Fighter owner,
			int fighter, int eventType) {
		if (owner.direction == 0 && leftPanel.isAtStart()) {
			leftPanel.direction = 0;
			leftPanel.flipped = false;
			leftPanel.play(action, owner, fighter, eventType);
		} else if (owner.direction == 1 && rightPanel.isAtStart()) {
			rightPanel.flipped = true;
			rightPanel.direction = 1;
			rightPanel.play(action, owner, fighter, eventType);
		}
	}

	/**
	 * Parks all 15 coins at x -100, which both updateGame and drawSlots treat as an empty slot,
	 * puts them back on slotBaseY unlocked, and zeroes the caught count.
	 */
	public final void clearSlots() {
		for (int i = 0; i < slotX.length; i++) {
			slotX[i] = -100;
			slotY[i] = slotBaseY;
			slotLocked[i] = false;
		}
		slotFill = 0;
	}

	/**
	 * Clears both key markers so no held key is handled after the reset, refills the round clock
	 * to 60 and clears both fighters' charge. updateGame calls this on every stage-2 frame, so the
	 * clock and fighters stay reset for the whole intro.
	 */
	public final void resetRound() {
		activeKey = -1;

		pendingKey = -1;

		clearSlots();

		roundTimeLeft = 60;

		// Skipped while the fighters are not yet created.
		if (players != null && players[0] != null) {
			players[0].reset();
			players[0].charged = false;
			players[0].chargeStart = 0L;
			players[1].reset();
			players[1].charged = false;
			players[1].chargeStart = 0L;
		}

		// Makes drawFrame repaint sky and floor and drawScene repaint the HUD on the next frame.
		redrawNeeded = true;
	}

	/**
	 * Decodes the background image of the given board.
	 */
	public static final Image loadBoardImage(int boardIndex) {

		// Reads the board resource set, clears entries 0 to 2 other than boardIndex, decodes the
		// chosen entry as an image and passes the thinned array to Resources.loadLogo. Example:
		// boardIndex 1 keeps only entry 1 among the first three.
		byte[][] boardData = Resources.readResources("/b");

		for (int i = 0; i < 3; i++) {
			if (i != boardIndex) {
				boardData[i] = null;
			}
		}
		Image image = Image.createImage(boardData[boardIndex], 0,
				boardData[boardIndex].length);
		Resources.loadLogo(boardData);

		return image;
	}

	/**
	 * Releases every fighter's resources and drops the board image, both panels and the singleton,
	 * so the next getInstance builds a fresh screen. Static fields such as stage, demoMode and
	 * stageIndex keep their values.
	 */
	public final void reset() {
		keys = null;

		for (int i = 0; i < instance.players.length; i++) {
			instance.players[i].releaseResources();
		}

		instance.players = null;
		instance.boardImage = null;
		leftPanel = null;
		rightPanel = null;
		instance = null;
	}

	private MatchScreen(String[] fighterNames, int[] characters,
			byte boardIndex, boolean[] botClothesFlags) {

		// Field initialisers have already run, so slotHeight is 10 here. Example: screen width 176
		// gives slotLeft 10 + 6 - 5 = 11, and slotRight becomes 26.
		slotLeft = (byte) (slotHeight + (Device.screenWidth % 10) - slotHeight / 2);
		slotRight = (byte) (slotLeft + 15);

		// Demo mode moves the HUD row down. Example: screen height 208 gives rowHeight 8, so
		// boardCenter becomes 8 + 8 - 5 + 45 = 56 instead of 16.
		if (demoMode) {
			boardCenter = rowHeight + rowHeight - 5 + 45;
		} else {
			levelTable = new byte[][][][] {
					{ { { 5, 5, 5, 20, 20, 20 }, { 5, 5, 5, 20, 20, 20 },
							{ 6, 6, 6, 20, 20, 20 }, { 8, 8, 8, 22, 22, 22 } },
							{ { 3, 3, 3, 20, 20, 25 }, { 4, 4, 4, 20, 20, 20 },
									{ 6, 6, 6, 20, 20, 25 },
									{ 7, 7, 7, 22, 22, 27 } },
							{ { 4, 4, 4, 20, 20, 15 }, { 5, 5, 5, 22, 20, 15 },
									{ 7, 7, 7, 25, 20, 15 },
									{ 8, 8, 8, 27, 22, 17 } },
							{ { 3, 3, 3, 25, 20, 20 }, { 4, 4, 4, 25, 20, 20 },
									{ 6, 6, 6, 25, 20, 20 },
									{ 7, 7, 7, 27, 22, 22 } } },
					{ { { 4, 4, 4, 16, 16, 16 }, { 4, 4, 4, 16, 16, 16 },
							{ 4, 4, 4, 14, 14, 14 }, { 5, 5, 5, 16, 16, 16 } },
							{ { 2, 2, 2, 16, 16, 20 }, { 3, 3, 3, 16, 16, 16 },
									{ 4, 4, 4, 14, 14, 19 },
									{ 5, 5, 5, 16, 16, 16 } },
							{ { 3, 3, 3, 20, 16, 12 }, { 4, 4, 4, 20, 16, 12 },
									{ 5, 5, 5, 18, 14, 10 },
									{ 5, 5, 5, 16, 16, 16 } },
							{ { 2, 2, 2, 20, 16, 16 }, { 3, 3, 3, 20, 16, 16 },
									{ 4, 4, 4, 18, 14, 14 },
									{ 5, 5, 5, 16, 16, 16 } } } };

			rowTable = new byte[][] { { 0, 0, 0, 0, 10, 10, 15 },
					{ 0, 10, 10, 15, 15, 25 }, { 0, 20, 20, 25, 25, 50 },
					{ 0, 50, 50, 35, 35, 100 } };
		}

		this.fighterNames = fighterNames;
		this.characters = characters;
		this.boardIndex = boardIndex;
		this.botClothesFlags = botClothesFlags;

		// The division comes first, so height 210 gives 52 * 3 = 156. The ground line and the bar
		// stops are measured from panelTarget and panelBase.
		panelTarget = Device.screenHeight / 4 * 3;

		panelBase = Device.screenHeight / 4;

		// Leaves room for one small-font line, the charge meter height and margins. paintHud draws
		// the combo counts just above bottomY.
		bottomY = Device.screenHeight
				- (Device.getLineHeight(Device.smallFont) + 8 + panelHeight + 10);
	}

	/**
	 * Places the top bar 10 pixels below panelBase and the bottom bar 15 pixels below panelTarget,
	 * then enters phase 1 directly without the moving-in animation.
	 */
	private void startIntro() {
		panelOffset = 10 + panelBase;
		panelY = panelTarget + 15;
		setPhase((byte) 1);
	}

	/**
	 * Starts the mini-game countdown once the curtain has opened.
	 */
	public static final void onSceneEvent(int sceneType) {
		// setPhase calls this for phases 0 and 1. Reaching phase 1 in a mini-game stage starts its
		// countdown. After startCountdown removes 999 ms, 5999 gives 5 seconds, 10999 gives 10 and
		// 8999 gives 8.
		if (stage == 11 || stage == 14 || stage == 12) {
			if (sceneType == 1) {
				startCountdown(5999);
			}
		} else if (stage == 15) {
			if (sceneType == 1) {
				// timeoutMillis is also the digit timer of subMode 2, so it restarts from the
				// moment the game opens.
				instance.timeoutMillis = Device.playTime();

				switch (instance.subMode) {
				case 0:
					startCountdown(10999);
					break;
				case 3:
					startCountdown(8999);
					break;
				default:
					startCountdown(5999);
					break;
				}
			}
		}

		// Phase 0 is reached once the bars have left the screen.
		if (sceneType == 0) {
			instance.pendingReset = false;
		}
	}

	/**
	 * Returns players[1] for players[0] and players[0] for any other fighter, including one not in
	 * this match. It returns null only when no screen exists.
	 */
	public static final Fighter getOpponent(Fighter me) {
		if (instance == null) {
			return null;
		}

		if (instance.players[0] == me) {
			return instance.players[1];

		} else {
			return instance.players[0];
		}
	}

	/**
	 * One frame: handle a changed key, check the tutorial, sleep to pace the frame, then run the
	 * match logic and effect panels. Any Throwable is swallowed, so an exception ends only the
	 * current frame's work.
	 */
	public final void update() {
		try {
			// activeKey is the key whose press was already handled. A difference means a release,
			// a new press or both since the last frame, and the release is handled first.
			if (activeKey != pendingKey) {
				if (-1 != activeKey) {
					handleKey(activeKey);

					activeKey = -1;
				}

				if (-1 != pendingKey) {
					handleAction(pendingKey);
				}

				activeKey = pendingKey;
			}
			// Tutorial input: a queued action is checked against the expected key of the current
			// row. A mismatch outside pause ends the frame before the sleep and the fighter
			// updates, so the scene waits for the right key.
			if (demoMode && actionQueued) {
				actionQueued = false;

				// Key 6 outside pause calls Device.setPlayTimer(true) and ends the frame.
				if (lastAction == 6 && !Device.paused) {
					Device.setPlayTimer(true);
					return;
				} else if (lastAction == keys[stageIndex][1]) {
					// Row 13 arms a charge on players[0] instead of playing an action, and the
					// frame ends without advancing the row.
					if (stageIndex == 13) {
						players[0].chargeStart = System.currentTimeMillis();
						players[0].charged = true;
						return;
					}

					if (stageIndex == 15) {
						players[1].setState((byte) 15);
					}

					// A matching key clears players[1]'s pending action before any action plays.
					players[1].actionPending = false;

					// The row's action plays only when players[0] is in state 0 and the row names
					// an action. Rows marked -1, or a press while players[0] is busy, go on to the
					// advance checks below.
					if (players[0].state == 0
							&& keys[stageIndex][2] != -1) {
						if (lastAction == 54 && players[0].hitsTaken < 6
								&& stageIndex == 13) {

							players[0].addComboDamage(20);
							players[0].hitsTaken++;
							players[1].addDamage(5);
							players[1].landHit();
							players[0].setState((byte) 4);
						} else {
							players[0].setState((byte) keys[stageIndex][2]);
							if (stageIndex == 4 || stageIndex == 5) {
								players[1].addDamage(20);
								players[1].landHit();
							}

							if (lastAction == 52
									&& (stageIndex == 7
											|| stageIndex == 15)) {
								players[1].setState((byte) 4);
							} else if (lastAction == 54
									&& stageIndex == 11) {
								if (players[0].comboHits == 0) {
									players[0].addComboDamage(20);
								} else {

									if (stageIndex > 14) {
										stageIndex++;
									}
									players[0].hitsTaken = 0;
								}
							}

							// Rows 14 and 15 move to the next row as soon as their action has been
							// played.
							if (stageIndex == 14 || stageIndex == 15) {
								stageIndex++;
							}
							return;
						}
					}

					// Reaching here on row 6 sets players[0] to state 10 and moves straight on to
					// row 7.
					if (stageIndex == 6) {
						players[0].setState((byte) 10);
						stageIndex++;
					}

					// Rows 5, 8, 10 and every row after 13 advance here. On the last row the
					// tutorial is marked seen, demo mode and inMatch are cleared and scene 48 is
					// shown.
					if (stageIndex == 5 || stageIndex == 8
							|| stageIndex == 10 || stageIndex > 13) {
						if (stageIndex >= instance.keys.length - 1) {

							Device.tutorialSeen = true;
							stageIndex = 0;
							demoMode = false;
							Device.inMatch = false;

							Device.instance.switchScene(48, false);
						} else {
							stageIndex++;
						}
					}
				} else if (!Device.paused) {
					return;
				}
			} else if (demoMode && stageIndex == 15) {
				players[0].energy = 100;
			}

			// Frames are paced to frameMillis. If the clock has passed the target, the target
			// moves 1 ms ahead so the sleep stays short and never negative. Example: target 1000
			// at time 970 sleeps 30 ms, and the next target is 1090.
			if (!Device.paused) {
				long frameTime = Device.playTime();

				if (frameTime > nextFrameTime) {
					nextFrameTime = frameTime + 1;
				}

				Thread.yield();
				Thread.sleep(nextFrameTime - frameTime);

				nextFrameTime += frameMillis;

				if (players != null) {
					// In tutorial row 6 players[0] is forced back into state 7 on every frame.
					if (players[0].state != 7
							&& stageIndex == 6 && demoMode) {
						players[0].setState((byte) 7);
					}

					// Outside the tutorial the match logic runs first, then the round clock in
					// stage 0 or the mini-game countdown in stages 11, 12, 14 and 15.
					if (!demoMode) {
						updateGame();

						if (stage == 0) {
							tickTimer();
						} else if (stage == 11 || stage == 15 || stage == 14
								|| stage == 12) {
							tickCountdown();
						}
					}

					// The tap-bar, coin-stop and panel games (stages 11, 14, 15) freeze the
					// fighters. updateFighters applies its own stage check as well.
					if (!isActiveStage()) {
						updateFighters();
					}

					leftPanel.nextFrame();
					rightPanel.nextFrame();
				}
			}

			// pressCount counts key-54 presses since the last frame. The tap bar multiplies its
			// gain by pressCount + 1 before this reset.
			pressCount = 0;
		} catch (Throwable t) {
		}

		if (Device.firstRun) {
		}
	}

	/**
	 * Takes one second off when gaugeTimer has passed and sets the next tick a second later. At
	 * zero or below the countdown stops, and updateGame reads a stopped countdown with the bars in
	 * place as time up.
	 */
	public final void tickCountdown() {
		if (!timerPaused && gaugeTimer < System.currentTimeMillis()) {
			countdownSeconds--;
			gaugeTimer = System.currentTimeMillis() + 1000;
		}

		if (countdownSeconds <= 0) {
			timerPaused = true;
		}
	}

	/**
	 * Lowers the round clock once per second, but a clock at 99 is held. At zero the clock is
	 * pinned to 0 and stage 5 scores the round.
	 */
	public final void tickTimer() {

		if (nextClockTick < System.currentTimeMillis()) {
			if (roundTimeLeft != 99) {
				roundTimeLeft--;
			}

			nextClockTick = System.currentTimeMillis() + 1000;
		}

		if (roundTimeLeft <= 0) {
			roundTimeLeft = 0;
			stage = 5;
		}
	}

	/**
	 * Each fighter moves only in demo mode or stages 0 and 16, and only while its opponent is not
	 * hurt. players[0] also moves in action states 3 and 52, and players[1] in state 12. Stage 16
	 * only animates the fighters instead of running full updates.
	 */
	public final void updateFighters() {
		if ((!players[1].isHurt() || players[0].actionState == 3
				|| players[0].actionState == 52)
				&& (demoMode || stage == 0 || stage == 16)) {
			if (stage == 16) {
				players[0].animate();
			} else {
				players[0].update();
			}
		}

		if ((!players[0].isHurt() || players[1].state == 12)
				&& (demoMode || stage == 0 || stage == 16)) {
			if (stage == 16) {
				players[1].animate();
				return;
			}
			players[1].update();
		}
	}

	/**
	 * Draws the text for the current stage: the end messages in 7 and 9, the round-end message in
	 * 16, and in stage 2 the intro line chosen by subStep.
	 */
	public final void drawCaptions(Graphics g) {
		switch (stage) {
		case 7:
			Device.drawCenteredDefault(g, Device.texts[38],
					Device.screenHeight / 2
							- Device.getLineHeight(Device.defaultFont) - 10);
			break;
		case 9:
			Device.drawCenteredDefault(g, Device.texts[39],
					Device.screenHeight / 2
							- Device.getLineHeight(Device.defaultFont) - 10);
			break;
		case 16:
			// Full energy takes priority over a timeout when choosing the round-end message.
			String ss = Device.texts[127];
			if (players[0].energy == 100) {
				ss = Device.texts[128];
			} else if (roundTimeLeft == 0) {
				ss = Device.texts[129];
			}
			Device.drawCenteredDefault(g, ss,
					Device.screenHeight / 2
							- Device.getLineHeight(Device.defaultFont) - 10);
			break;
		case 2:
			// updateGame raises subStep every two seconds. Steps 0 and 1 show the board name, 2
			// the matchup, 3 and 4 the two fighters' intro texts, and 5 to 7 the round number and
			// two further lines.
			switch (subStep) {
			case 0:
			case 1:
				Device.drawSmallText(
						g,
						Device.boardNames[boardIndex],
						2,
						panelBase
								- Device.getLineHeight(Device.defaultFont) - 10);
				break;
			case 2:
				Device.drawCenteredDefault(g, Device.characterNames[players[0].character] + " V "
						+ Device.characterNames[players[1].character], panelBase
						- Device.getLineHeight(Device.defaultFont) - 10);
				break;
			case 3:
				Device.drawTextBlock(g, Device.characterIntros[players[0].character], 0, 0,
						Device.screenWidth);
				break;
			case 4:
				String f2 = Device.characterIntros[players[1].character];
				if (Device.tournamentMode) {
					f2 = Device.tournamentLines[players[1].character];
				}
				// Right-aligns the second intro with a 30-pixel margin, starting at 0 when the
				// text is too wide. Example: width 176 and a text 100 pixels wide start at x 46.
				int width2 = Device.screenWidth
						- Device.measureText(f2, Device.defaultFont)
						- 20
						- 10;
				if (width2 < 0) {
					width2 = 0;
				}

				Device.wrapText(f2, 0, Device.screenWidth,
						Device.defaultFont);
				Device.drawTextBlock(g, f2, width2, 0, Device.screenWidth);

				break;
			case 5:
				Device.drawCenteredDefault(g, Device.texts[22]
						+ " " + roundNumber, panelBase
						- Device.getLineHeight(Device.defaultFont));
				break;
			case 6:
				Device.drawCenteredDefault(g, Device.texts[23], panelBase
						- Device.getLineHeight(Device.defaultFont));
				break;
			case 7:
				Device.drawCenteredDefault(g, Device.texts[24], panelBase
						- Device.getLineHeight(Device.defaultFont));
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs the non-fighting logic for one frame: mini-game scoring, the frame counter, screen
	 * shake, mini-game time-outs, then the per-stage flow. Every stage except 0, which returns
	 * early, leaves players[0].actionState at -10000, so one action state is read at most once.
	 */
	public final void updateGame() {
		if (stage != 0) {

			// Action state 54 on players[0] while the bars are in place becomes the one-shot
			// scoreSignal, and the state is overwritten so that press counts once.
			if (screenPhase == 1 && players[0].actionState == 54) {
				scoreSignal = true;
				players[0].actionState = -1000;
			}

			switch (stage) {

			/*
			 * stop both coins inside the box.
			 */
			case 14:
				if (scoreSignal && !busy) {
					// busy holds the outcome through a one-second pause, and the branch below then
					// applies it.
					busy = true;
					roundStartTime = System.currentTimeMillis();

					// Coins are drawn at screenWidth/2 - 50 plus upperCoin or lowerCoin, and both must
					// lie strictly inside the coinArea box centred on screen. Example: at width
					// 176, coinArea is 29 and the box edges are 88 ± 14, so each offset must be
					// 37 to 63.
					if (upperCoin + Device.screenWidth / 2 - 50  > Device.screenWidth / 2
							- coinArea / 2
							&& upperCoin + Device.screenWidth / 2 - 50 < Device.screenWidth / 2
									+ coinArea / 2
							&& lowerCoin + Device.screenWidth / 2 - 50 > Device.screenWidth / 2
									- coinArea / 2
							&& lowerCoin + Device.screenWidth / 2 - 50 < Device.screenWidth / 2
									+ coinArea / 2) {
						winFlag = true;
					} else {
						winFlag = false;
					}
					return;
				} else if (busy && System.currentTimeMillis() - roundStartTime 
						> 1000) {
					// A hit closes the bars, returns to stage 0 and plays state 16 on players[0];
					// a miss runs finishRound.
					if (winFlag) {
						setPhase((byte) 4);
						setState((byte) 0);
						players[0].setState((byte) 16);
					} else {
						finishRound();
					}
					busy = false;
				}
				break;

			/*
			 * fill the bar by tapping.
			 */
			case 11:
				// The win test uses one barSpeed step before the add, so a press that brings the
				// fill within one step of the end wins. Example: width 176 makes the target 49 +
				// 20 = 69, and a fill of 65 with barSpeed 4 wins on this press.
				if (!demoMode && scoreSignal && !busy) {
					if (players[0].barFill + Device.barSpeed >= barWidth
							+ 20) {
						busy = true;
						roundStartTime = System.currentTimeMillis();
						winFlag = true;
					}

					players[0].barFill += Device.barSpeed * (pressCount + 1);
					players[0].setPendingAction(35);
				}

				// The signal is cleared on every stage-11 frame, so a press that is not used in
				// this frame is lost.
				scoreSignal = false;

				if (busy
						&& System.currentTimeMillis() - roundStartTime 
						> 1000) {
					// After the win pause, chargeLevel takes the combo count, strikeCount rises,
					// the bars close and players[0] plays state 15. clearFighters then empties the
					// bar and combo values.
					players[0].chargeLevel = players[0].comboHits;

					digitCursor = -100;

					strikeCount++;

					setPhase((byte) 4);
					setState((byte) 0);

					if (winFlag) {
						players[0].setState((byte) 15);
					}

					clearFighters();

					busy = false;
				}
				break;

			default:
				break;
			}
		}

		// Counts frames for one second of play time, then publishes the count as fpsValue and
		// starts again.
		if (showFps) {
			if (Device.playTime() - fpsStart > 1000) {
				fpsValue = chainSpeed;
				chainSpeed = 0;
				fpsStart = Device.playTime();
			} else {
				chainSpeed++;
			}
		}

		// A set shakeFlag resets the round once and is then cleared.
		if (shakeFlag) {
			resetRound();
			shakeFlag = false;
		}

		// During a shake the offset moves 5 pixels per frame and turns once it passes either
		// ±shakeAmp limit; drawBoard adds it to the board's y. Example: amplitude 6 gives 5, 10,
		// 5, 0, -5, -10, -5 and so on. When the duration ends, the offset returns to 0 and a full
		// redraw is forced.
		if (shakeStart != 0
				&& ((Device.playTime() - shakeStart) < shakeDuration)) {
			final int shakeSpeed = 5;
			if (shakeRising) {
				shakeOffset += shakeSpeed;
				if (shakeOffset > shakeAmp) {
					shakeRising = false;
				}
			} else {
				shakeOffset -= shakeSpeed;
				if (shakeOffset < -shakeAmp) {
					shakeRising = true;
				}
			}

		} else if (shakeStart != 0) {
			redrawNeeded = true;
			shakeStart = 0;
			shakeOffset = 0;
		}

		// A countdown that runs out while the bars are in place and no result is pending ends the
		// game. Stage 12 closes at once, resets the plank and plays effect 1 for players[0]. The
		// other stages start a one-second pause that ends in finishRound.
		if (stage == 11 || stage == 15  || stage == 14 || stage == 12) {
			if (!Device.paused && !busy && timerPaused && screenPhase == 1) {
				if (stage == 12) {
					players[0].pendingDamage = 0;
					players[1].resetState();
					setPhase((byte) 4);
					setState((byte) 0);
					swingX = 0;
					swingAngle = 0;
					swingVelocity = 0;
					codeText = null;

					dispatchInput((byte) 1, players[0], players[0].posX,
							players[0].posY);
				} else {
					busy = true;
					roundStartTime = System.currentTimeMillis();

					winFlag = false;
					winFlag = false;

					resultPending = true;
				}
			} else if (resultPending && !winFlag && busy
					&& 
					System.currentTimeMillis() - roundStartTime 
					> 1000) {
				finishRound();
				busy = false;
				resultPending = false;
			}
		}

		// Per-stage flow: 0 is live fighting and returns early, 2 runs the intro captions, 3
		// enters 0, and 5 scores the round. Stages 16, 7 and 9 wait three seconds before the next
		// step, 13 reports the match, and 11, 12, 14 and 15 run the mini-games.
		switch (stage) {
		case 0:
			return;

		default:
			break;
		case 2:
			resetRound();
			switch (subStep) {
			case 7:
				// The last caption stays for two seconds, then stage 3 starts the fight and the
				// captions hide.
				if (stage == 2
						&& System.currentTimeMillis() - subTimer > 2000) {
					subStep = 0;
					setState((byte) 3);

					showTimer = false;
				}

				players[0].actionState = -10000;
				return;
			case 0:
				showTimer = true;
				break;
			default:
				break;
			}

			// From subStep 5 on, bars still in place are sent away first, and subStep does not
			// advance on that frame.
			if (subStep >= 5) {
				if (screenPhase == 1) {
					setPhase((byte) 4);
					break;
				}
			}

			// Example: subStep 2 becomes 3 once 2000 ms have passed since subTimer, and the clock
			// restarts.
			if (System.currentTimeMillis() - subTimer > 2000) {
				subStep++;
				subTimer = System.currentTimeMillis();
			}
			break;
		case 3:
			setState((byte) 0);
			break;
		case 5:
			// Equal energy counts as a round won by players[1].
			if (players[0].energy > players[1].energy) {
				roundNumber++;
				players[0].wins++;
			} else {
				roundNumber++;
				players[1].wins++;
			}

			// Stage 16 shows the round-end caption, and its three-second wait starts now.
			setState((byte) 16);
			showTimer = true;
			subTimer = System.currentTimeMillis();
			break;

		case 16:

			if (System.currentTimeMillis() - subTimer > 3000) {

				// The match ends at two round wins, or at the first win in arcade and unfinished
				// tournament modes; otherwise the next round's intro runs.
				if (players[0].wins > 1
						|| players[1].wins > 1
						|| ((players[0].wins == 1 || players[1].wins == 1) && (Device.arcadeMode || (Device.tournamentMode && !Device.extraUnlocked)))) {

					// Equal win counts go to the losing branch for players[0].
					if (players[0].wins > players[1].wins) {
						setState((byte) 7);
						Resources.playSong(2);
					} else {
						setState((byte) 9);
						Resources.playSong(2);
					}
				} else {
					setState((byte) 2);
				}

				subTimer = System.currentTimeMillis();
			}

			break;
		case 7:
		case 9:
			if (System.currentTimeMillis() - subTimer > 3000) {

				// The same end test as in stage 16 chooses between stage 13, the final report, and
				// another intro. setState keeps subStep 5 here because the stage is 7 or 9, so
				// that intro starts at the round caption.
				if (players[0].wins > 1
						|| players[1].wins > 1
						|| ((players[0].wins == 1 || players[1].wins == 1) && (Device.arcadeMode || (Device.tournamentMode && !Device.extraUnlocked)))) {
					setState((byte) 13);

				} else {
					subStep = 5;

					subTimer = Device.playTime();

					setState((byte) 2);
				}
			}
			break;

		case 11:
			// The tap bar drains by 2 per frame while no result is pending.
			if (players[0].barFill > 0 && !busy) {
				players[0].barFill -= 2;
			}
			break;

		/*
		 * keep the plank balanced.
		 */
		case 12:
			// Plank physics: keys 52 or 3 push swingX left by 5, and keys 53 or 4 push it right.
			// swingX feeds swingVelocity and swingVelocity feeds swingAngle, each scaled by
			// swingScale, and a random push of -4 to 4 is added every frame. Example: swingX 5
			// from rest gives velocity 15 and angle 45.
			if (screenPhase == 1) {
				if (lastAction == 52 || lastAction == 3) {
					swingX -= 5;
				} else if (lastAction == 53 || lastAction == 4) {
					swingX += 5;
				}

				/*
				 * fall.
				 */
				if (Math.abs(swingAngle) > maxSwing) {
					setPhase((byte) 4);
					setState((byte) 0);

					swingX = 0;
					swingAngle = 0;
					swingVelocity = 0;
					players[0].setState((byte) 0);
					players[1].setState((byte) 0);

					players[0].landHit();
					break;
				}

				swingVelocity += (swingX) * swingScale;
				swingAngle += (swingVelocity) * swingScale;


				int windForce = Device.randomRange(-4, 4);
				swingX += windForce;
			}
			break;

		case 13:
			// After three seconds inMatch is cleared, and Device.finishRound receives the outcome,
			// players[0]'s character, computeScore and both energies.
			if (System.currentTimeMillis() - subTimer > 3000) {
				Device.inMatch = false;

				// In arcade a loss is the lower energy; otherwise it is fewer round wins.
				if ((Device.arcadeMode && players[0].energy < players[1].energy)
						|| players[0].wins < players[1].wins) {
					Device.instance.finishRound(false,
							false,
							(byte) players[0].character,
							true, computeScore(),
							players[0].energy,
							players[1].energy);
				} else {
					Device.instance.finishRound(false,
							true,
							(byte) players[0].character,
							true, computeScore(),
							players[0].energy,
							players[1].energy);
				}
			}
			break;

		case 14:
			// bounce both coins along their lines
			if (!scoreSignal && !busy) {
				// A coin whose next step would reach 0 or 100 reverses with a new random speed of
				// 8 to 19. Example: a coin at 95 with step 8 would reach 103, so its step becomes
				// negative. The coins freeze once a press is signalled or a result is pending.
				if (upperCoin + upperCoinStep >= 100 || upperCoin + upperCoinStep <= 0) {
					int speed = Device.randomRange(8, 19);
					if (upperCoinStep > 0) {
						upperCoinStep = -speed;
					} else {
						upperCoinStep = speed;
					}
				}

				if (lowerCoin + lowerCoinStep >= 100 || lowerCoin + lowerCoinStep <= 0) {
					int speed = Device.randomRange(8, 19);
					if (lowerCoinStep > 0) {
						lowerCoinStep = -speed;
					} else {
						lowerCoinStep = speed;
					}
				}

				upperCoin += upperCoinStep;
				lowerCoin += lowerCoinStep;
			}
			break;

		case 15:
			if (!busy) {
				switch (subMode) {

				/*
				 * catch the passing coins.
				 */
				case 0:
					// Coins enter at the right edge and move 10 pixels left per frame. A press
					// catches the first unlocked coin on the baseline inside the catch box, and
					// the scan stops after one catch.
					boolean caught = false;
					for (int i = 0; i < slotX.length; i++) {
						int slotY = this.slotY[i];

						if (scoreSignal) {
							if (Device.splashImage != null) {
								slotHeight = Device.splashImage.getWidth();
							}

							// On small screens any coin past x 0 counts as past the box's left
							// edge.
							boolean pastLeft = slotX[i] > slotLeft
									|| (Device.smallScreen && slotX[i] > 0);
							// Example: slotLeft 11 and slotRight 26 make the catch range x 12 to
							// 36.
							if (!slotLocked[i] && pastLeft && slotX[i] < slotLeft + slotRight
									&& this.slotY[i] == slotBaseY) {
								slotLocked[i] = true;
								caught = true;
							}
						}

						// Parked coins at -100 stay where they are, and every other coin moves
						// left.
						if (slotX[i] != -100 || slotX[i] > -10 && slotX[i] <= Device.screenWidth) {
							slotX[i] = slotX[i] - 10;
						}

						// A coin that has left past x -10 or below the screen is parked again.
						if (slotY > Device.screenHeight
								|| slotX[i] < -10) {

							slotX[i] = -100;
							this.slotY[i] = slotBaseY;
							slotLocked[i] = false;
						}

						// only one coin per press
						if (caught) {
							break;
						}
					}

					// A press that catches nothing costs one caught coin, never going below zero.
					if (caught) {
						slotFill++;
					} else if ((scoreSignal && slotFill > 0)) {
						slotFill--;
					}

					scoreSignal = false;
					players[0].onKey(54);

					// slot ends as the last parked index, or 0 when no slot is parked.
					int slot = 0;
					for (int j = 0; j < slotX.length; j++) {
						int sx = slotX[j];
						if (sx == -100) {
							slot = j;
						}
					}

					// At most one coin starts per 300 ms of play time, and only when
					// Device.randomPercent returns more than 20.
					if (Device.playTime() - lastSpawnTime  > 300) {

						if (Device.randomPercent() > 20) {
							slotX[slot] = Device.screenWidth;
						}
						lastSpawnTime = Device.playTime();
					}

					if (Device.playTime() - this.lastSpawnTime  > 300) {
						slotX[slot] = Device.screenWidth;
						this.lastSpawnTime = Device.playTime();
					}

					// Five caught coins win.
					if (slotFill > 4) {
						busy = true;
						roundStartTime = System.currentTimeMillis();
						winFlag = true;
					}
					break;

				/*
				 * type in the shown code.
				 */
				case 1:
					// Each correct digit replaces the next dash of codeMask. Example: code
					// 48213579 and presses 4 then 8 give "4-------" then "48------". lastDigit
					// holds a key code, and 0 means no new key.
					int digit = keyToDigit(lastDigit);
					if (!busy && codeMask != null && codeText != null
							&& codeText.charAt(codeIndex) == ("" + digit)
									.charAt(0)) {
						String rep = codeMask.substring(0, codeIndex);

						codeMask = rep + digit + "-------";

						codeMask = codeMask.substring(0, 8);

						if (codeIndex < 8) {
							codeIndex++;
						}

						lastDigit = 0;
					} else if (!busy && lastDigit != 0 && codeIndex > 0) {
						busy = true;
						roundStartTime = System.currentTimeMillis();
						winFlag = false;
					}

					// All eight digits typed win, and the whole code is shown.
					if (codeIndex == 8 && !busy) {
						codeMask = codeText;
						busy = true;
						roundStartTime = System.currentTimeMillis();
						winFlag = true;
					}

					break;

				/*
				 * press the highlighted digit.
				 */
				case 2:
					// Five hits win. A pressed digit equal to the highlighted one counts a hit and
					// clears the cursor. A new random digit from 1 to 9 is picked once the cursor
					// is clear or has been shown for 2500 ms.
					if (!busy && strikeCount >= 5) {
						busy = true;
						roundStartTime = System.currentTimeMillis();

						winFlag = true;
					}

					if (!busy) {

						if (keyToDigit(lastDigit) == digitCursor) {
							digitCursor = -100;
							strikeCount++;
						}

						if (digitCursor != -100
								&& Device.playTime() - MatchScreen.instance.timeoutMillis <= 2500) {
							// current digit is still shown
						} else {

							digitCursor = (byte) Device.randomRange(1, 9);

							MatchScreen.instance.timeoutMillis = Device.playTime();
							// lastDigit -1 maps to digit -1, so an old press cannot match the new
							// digit.
							lastDigit = -1;
						}
					}
					break;

				/*
				 * stop all three gauges above the mark.
				 */
				case 3:
					if (!busy) {
						// Each gauge moves by its delta and is capped at 100. A delta restarts at
						// a random 14 to 20 when it is zero or its gauge is at 0 or below, and
						// flips sign at 100. Example: 90 with delta 15 is capped to 100, then
						// falls by 15 per frame.
						for (int i = 0; i < gaugeDeltas.length; i++) {

							if (gaugeDeltas[i] == 0 || gaugeValues[i] <= 0) {
								gaugeDeltas[i] = Device.randomRange(14, 20);
							} else if (gaugeValues[i] >= 100) {
								gaugeDeltas[i] = -gaugeDeltas[i];
							}

							if (gaugeValues[i] + gaugeDeltas[i] > 100) {
								gaugeValues[i] = 100;
							} else {
								gaugeValues[i] = gaugeValues[i] + gaugeDeltas[i];
							}
						}

						// A press freezes the gauges, and it wins only when all three are above
						// 60.
						if (scoreSignal) {
							busy = true;
							roundStartTime = System.currentTimeMillis();
							if (gaugeValues[0] > 60 && gaugeValues[1] > 60
									&& gaugeValues[2] > 60) {
								winFlag = true;
							} else {
								winFlag = false;
							}
						}
					}

					scoreSignal = false;
					break;

				default:
					break;
				}
			}

			// Shared one-second result pause for the panel games. A win closes the bars, plays
			// state 17 on players[0] and clears the code, digit, strike and coin state; a loss
			// runs finishRound.
			if (busy
					&& 
					System.currentTimeMillis() - roundStartTime 
					> 1000) {
				if (winFlag) {
					setPhase((byte) 4);
					setState((byte) 0);
					players[0].setState((byte) 17);

					codeIndex = 0;
					codeMask = "-------";
					codeText = null;
					digitCursor = -100;
					strikeCount = 0;

					clearSlots();
				} else {
					finishRound();
				}
				busy = false;
			}
			break;
		}

		players[0].actionState = -10000;
	}

	/**
	 * Sums superScore, 50 per hit, 100 per energy point, 50 per second left, 2500 per guard
	 * point left and 10000 for full energy, and stores each part in Fighter. Example: 4 hits,
	 * energy 80, 30 s and 2 guard points give 200 + 8000 + 1500 + 5000 = 14700 plus superScore.
	 */
	public final int computeScore() {

		int base = Fighter.superScore;
		Fighter.hitScore = 50 * players[0].hitsLanded;
		base += Fighter.hitScore;

		Fighter.energyScore = players[0].energy * 100;
		base += Fighter.energyScore;

		// The long multiply keeps the product in long before the cast back to int.
		Fighter.timeScore = (int) (roundTimeLeft * 50L);
		base += Fighter.timeScore;

		// per guard point left
		Fighter.guardScore = players[0].guardsLeft * 2500;
		base += Fighter.guardScore;

		// full energy bonus
		Fighter.perfectScore = 0;
		if (players[0].energy == 100) {
			Fighter.perfectScore = 10000;
			base += 10000;
		}
		return base;
	}

	/**
	 * Stage 12 is excluded, so the plank game keeps the fighter updates running.
	 */
	public final boolean isActiveStage() {
		if (stage != 15 && stage != 14 && stage != 11) {
			return false;
		}
		return true;
	}

	/**
	 * Outside pause the key waits in pendingKey until the next update. In pause it is handled at
	 * once, after releasing any held key, and both markers are cleared so update sees no change.
	 */
	public final void onKeyPressed(int k) {
		if (Device.paused) {
			if (-1 != activeKey) {
				handleKey(activeKey);
			}

			activeKey = pendingKey = -1;
			handleAction(k);
			return;
		}
		pendingKey = k;
	}

	/**
	 * Handles one press: maps 4 and 3 to 53 and 52 outside pause, counts key-54 presses and
	 * filters tutorial input. It then runs the pause menu, tracks the debug key sequence and
	 * finally hands the key to players[0]. Any Throwable ends the call quietly.
	 */
	private void handleAction(int k) {
		try {
			if (k == 4 && !Device.paused) {
				k = 53;
			} else if (k == 3 && !Device.paused) {
				k = 52;
			}

			if (k == 54) {
				pressCount++;
			}

			if (demoMode) {
				// Tutorial rows 12 and 15 ignore every key except their expected one and key 6.
				// Other rows queue every press for update.
				if ((stageIndex == 12 && k != 6 && k != 54 && !Device.paused)
						|| (stageIndex == 15 && k != 6
								&& k != 52 && !Device.paused)) {
					return;
				}
				actionQueued = true;
			}

			if (k == 6 && !Device.paused) {
				Device.setPlayTimer(true);
				return;
			}

			// The else branch runs only for keys 6 or 53 while paused, which select the current
			// menu entry. Other paused keys move viewMode with wrap-around.
			if (k != 6 && k != 53 || !Device.paused) {
				if (Device.paused
						&& (k == 2 || k == 56)) {
					// Example with three entries: the next key moves from entry 2 to 0, and the
					// previous key moves from 0 to 2.
					if (viewMode + 1 < viewModeCount) {
						viewMode++;
					} else {
						viewMode = 0;
					}
				} else if (Device.paused
						&& (k == 1 || k == 50)) {
					if (viewMode > 0) {
						viewMode--;
					} else {
						viewMode = (byte) (viewModeCount - 1);
					}
				} else if (k == 7 && Device.paused && exiting) {
					exiting = false;
				}
			} else {
				// Second confirm on the exit prompt leaves the match. In tournament mode it stores
				// both energies, which loadStep reads back.
				if (exiting) {
					exiting = false;
					Device.paused = false;
					stageIndex = 0;
					demoMode = false;

					if (Device.tournamentMode && (!Device.extraUnlocked || !Device.arcadeMode)) {
						Device.savedEnergyLeft = players[0].energy;
						Device.savedEnergyRight = players[1].energy;
					}

					Device.instance.switchScene(0, false);
					Device.saveGameData();
				}

				// Entry 0 resumes play, entry 1 toggles sound when sound is present, and the last
				// entry opens the exit prompt. The exit itself needs a further select while the
				// prompt is shown.
				if (viewMode == 0) {
					needsRedraw = true;
					Device.setPlayTimer(false);
					return;
				}

				if (viewMode == 1 && Device.soundPresent) {
					Device.soundDefault = !Device.soundDefault;
				} else if (viewMode == 2 || (viewMode == 1 && !Device.soundPresent)) {
					exiting = true;
					return;
				}
			}

			// cheat codes: "#2" arms, then "0" twice, then the command key
			boolean playIntro = false;
			// A key other than 48 runs a command if at least two 48 presses were counted, and the
			// count is always cleared first. Without enough presses, only key 50 after lastDigit
			// 35 arms the sequence; any other key disarms it.
			if (k == 48 && doubleTap) {
				chordCount++;
			} else {
				if (chordCount >= 2) {
					doubleTap = false;
					chordCount = 0;

					// Commands: 42, 49 and 51 open mini-game stages 12, 11 and 14, with 49 setting
					// three combo hits. 50 adds 30 combo damage, 52 starts players[0]'s panel
					// game, 53 toggles the fps display, 54 empties the clock and 55 sets
					// extraUnlocked. 56 and 57 end the match with players[1] or players[0] as the
					// winner.
					switch (k) {
					case 42:
						setState((byte) 12);
						break;

					case 49:
						players[0].comboHits = 3;
						setState((byte) 11);
						chordCount = 0;
						break;

					case 50:
						players[0].addComboDamage(30);
						chordCount = 0;
						break;

					case 51:
						setState((byte) 14);
						countdownStart = Device.playTime();
						chordCount = 0;
						break;

					case 52:
						playIntro = true;
						onPlayerTurn(players[0]);
						chordCount = 0;
						break;

					case 53:
						players[1].actionPending = false;

						showFps = !showFps;
						chordCount = 0;
						break;

					case 54:
						roundTimeLeft = 0L;
						chordCount = 0;
						break;

					case 55:
						Device.extraUnlocked = true;
						break;

					case 56:
						players[0].addDamage(101);
						players[1].wins = 2;
						players[0].landHit();
						setState((byte) 13);
						break;

					case 57:
						players[1].addDamage(101);
						players[1].landHit();
						players[0].wins = 2;
						setState((byte) 13);
						break;

					default:
						break;
					}
				} else if (k == 50 && lastDigit == 35) {
					doubleTap = true;
				} else {
					doubleTap = false;
					chordCount = 0;
				}
			}

			// Outside pause a press reaches players[0] only while accepting is true. lastDigit and
			// lastAction keep the raw key for the mini-games and the tutorial.
			if (!Device.paused && !accepting) {
				return;
			}

			if (accepting) {
				accepting = false;

				players[0].setPendingAction(k);

				lastDigit = k;

				accepting = true;
				lastAction = k;
			}

			// After the command that opens a panel game, lastDigit is cleared so the command key
			// cannot count as code input.
			if (playIntro) {
				lastDigit = 0;
			}
		} catch (Throwable t) {
			return;
		}
	}

	/**
	 * Empties players[0]'s bar, combo and charge values after the tap-bar game.
	 */
	private final void clearFighters() {
		players[0].barFill = 0;
		players[0].comboHits = 0;
		players[0].comboDamage = 0;
		players[0].exhausted = false;
		players[0].charged = false;
		players[0].chargeStart = 0L;
	}

	/**
	 * Common losing end of a mini-game. It clears the combo values after the tap bar, restarts
	 * players[0]'s charge timer, zeroes both hit counts, the code and strike state, closes the
	 * bars and returns the stage and players[0] to state 0.
	 */
	private final void finishRound() {
		Device.idleTime = 0L;

		if (stage == 11) {
			players[0].comboHits = 0;
			players[0].exhausted = false;
			players[0].comboDamage = 0;
		}
		players[0].chargeStart = Device.playTime();
		players[0].hitsTaken = 0;
		players[1].hitsTaken = 0;
		codeText = null;

		strikeCount = 0;

		setPhase((byte) 4);
		setState((byte) 0);
		players[0].setState((byte) 0);

		blinkOn = false;
	}

	/**
	 * Maps key codes 48 to 57 to digits 0 to 9 and every other key to -1, which no mini-game digit
	 * matches.
	 */
	public final int keyToDigit(int key) {
		switch (key) {
		case 48:
			return 0;
		case 49:
			return 1;
		case 50:
			return 2;
		case 51:
			return 3;
		case 52:
			return 4;
		case 53:
			return 5;
		case 54:
			return 6;
		case 55:
			return 7;
		case 56:
			return 8;
		case 57:
			return 9;
		default:
			return -1;
		}
	}

	/**
	 * Clearing pendingKey makes update see a change and release activeKey there. In pause the
	 * release is handled at once.
	 */
	public final void onKeyReleased(int k) {
		pendingKey = -1;
		if (Device.paused) {
			handleKey(k);
		}
	}

	/**
	 * Release path: maps 4 and 3 as handleAction does, clears lastAction and forwards the key to
	 * players[0].onKey. Outside stage 11 it also drops a pending scoreSignal.
	 */
	private void handleKey(int k) {
		if (k == 4) {
			k = 53;
		} else if (k == 3) {
			k = 52;
		}

		lastAction = 0;

		players[0].onKey(k);

		if (stage != 11) {
			scoreSignal = false;
		}
	}

	/**
	 * countdownCode keeps the full milliseconds for drawCode's blink test, while countdownSeconds
	 * gets the whole seconds left after 999 ms is removed.
	 */
	public static final void startCountdown(int countdownStartMillis) {
		timerPaused = false;

		countdownStart = Device.playTime();

		countdownCode = countdownStartMillis;

		countdownSeconds = ((countdownStartMillis - 999) / 1000);
	}

	/**
	 * Starts players[0]'s panel game chosen by character: 0 the coin catch, 2 code entry, 3 the
	 * digit pad and any other character the gauges. Nothing starts while either fighter is in
	 * state 18.
	 */
	public static final void onPlayerTurn(Fighter player) {

		if (instance != null && getOpponent(player).state == 18
				|| player.state == 18) {
			return;
		}

		switch (player.character) {
		case 0:
			setPanelState((byte) 0);
			slotFill = 0;
			break;
		case 2:
			instance.codeText = null;
			instance.codeMask = "---------";
			instance.codeIndex = 0;

			instance.lastDigit = 0;

			instance.blinkOn = false;
			setPanelState((byte) 1);
			break;
		case 3:

			setPanelState((byte) 2);
			instance.timeoutMillis = Device.playTime();

			break;
		default:
			setPanelState((byte) 3);
			break;
		}
	}

	/**
	 * Stores the panel-game kind, then asks setState for stage 15, which it may refuse.
	 */
	public static final void setPanelState(byte state) {
		instance.subMode = state;
		setState((byte) 15);
	}

	/**
	 * updateGame runs the shake for shakeDuration ms from now with swing limit shakeAmp.
	 */
	public static final void setShake(long shakeDuration, int shakeAmp) {
		shakeStart = Device.playTime();
		MatchScreen.shakeAmp = shakeAmp;
		MatchScreen.shakeDuration = (int) shakeDuration;
	}

	/**
	 * Changes the stage with side effects. Leaving stage 5 or 2 restarts the caption clock at
	 * subStep 5, and entering 13 restarts subTimer for its three-second wait. Mini-game stages are
	 * refused on result screens 7, 9 and 16 or while a fighter is in state 18, after the clock
	 * updates above.
	 */
	public static final void setState(byte state) {
		if (stage == 5) {
			subTimer = Device.playTime();
			subStep = 5;
			redrawNeeded = true;
		} else if (stage == 2) {
			subTimer = Device.playTime();
			subStep = 5;
			redrawNeeded = true;
		} else if (state == 13) {
			subTimer = Device.playTime();
		}

		if ((stage == 7 || stage == 9 || stage == 16
				|| instance.players[0].state == 18 || instance.players[1].state == 18)
				&& (state == 11 || state == 14 || state == 15 || state == 12)) {
			return;
		}

		// Entering a mini-game idles both fighters, except in stage 12, and starts the bars moving
		// in. Entering any other stage sends bars that are in place away.
		if (state == 11 || state == 14 || state == 15 || state == 12) {
			if (state != 12) {
				instance.players[0].setState((byte) 0);
				instance.players[1].setState((byte) 0);
			}

			// Bar speed follows players[0].comboHits from 1 to 3; any other score keeps the previous
			// barSpeed.
			if (state == 11) {
				if (instance.players[0].comboHits == 1) {
					Device.barSpeed = Device.barSpeedSlow;
				} else if (instance.players[0].comboHits == 2) {
					Device.barSpeed = Device.barSpeedMedium;
				} else if (instance.players[0].comboHits == 3) {
					Device.barSpeed = Device.barSpeedFast;
				}
			}

			// drawResult draws at frozenY, so the instruction text starts from the screen bottom
			// until render ties it to the moving bar.
			frozenY = Device.screenHeight;
			setPhase((byte) 2);
		} else if (screenPhase == 1) {
			setPhase((byte) 4);
		}

		stage = state;
	}

	static MatchScreen placeholderUnused;

	/**
	 * Multiplier for both plank integration steps.
	 */
	int swingScale = 3;
	public Fighter[] players = null;
	public Image boardImage = null;
	public byte boardIndex;
	byte[][][][] levelTable = null;
	byte[][] rowTable = null;

	long idleStart = 0;
	boolean busy = false;
	long roundStartTime = 0;
	boolean winFlag = false;
	boolean resultPending = false;
	public static boolean doubleTap = false;
	static boolean keyHeld = false;
	boolean locked = false;
	/**
	 * Target frame length in ms for update's pacing.
	 */
	private long frameMillis = 90;

	private long nextFrameTime = 0;
	public boolean actionQueued = false;
	public boolean exiting = false;
	static long shakeStart = 0;
	static int shakeOffset = 0;
	static boolean shakeRising = true;

	static int shakeAmp = 6;

	static int shakeDuration = 1000;

	boolean needsRedraw = false;

	static EffectView leftPanel = null;

	static EffectView rightPanel = null;

	public long timeoutMillis = 0;
	public boolean accepting = true;
	boolean showTimer = false;

	/**
	 * Up to 15 coins in flight; x -100 marks a parked slot.
	 */
	int[] slotX = new int[15];
	int[] slotY = new int[15];

	boolean[] slotLocked = new boolean[15];

	public long lastSpawnTime = 0;
	public byte viewMode = 0;
	public byte viewModeCount = 2;
	int frameCounter = 0;
	public static boolean scoreSignal = false;
	public static byte slotFill = 0;

	public byte slotBaseY = (byte) (Device.getLineHeight(
			Device.defaultFont) * 3);
	/**
	 * Left edge and width of the catch box; the constructor replaces both defaults.
	 */
	public static byte slotLeft = 20;
	public static byte slotRight = 30;
	public int[] gaugeValues = new int[3];

	int[] gaugeDeltas = new int[3];

	String codeText = null;
	String codeMask = null;
	int codeIndex = 0;

	/**
	 * Highlighted pad digit, 1 to 9, or -100 for none.
	 */
	byte digitCursor = -100;
	int lastAction = 0;
	byte strikeCount = 0;
	int rowHeight = Device.screenHeight / 26;
	int panelHeight = Device.screenHeight / 30;
	int barWidth = Device.screenWidth / 4 + 5;

	int barInnerWidth = Device.screenWidth / 4 - 5;

	int barLeftX = Device.screenWidth / 2 - barWidth - Device.hudGap / 2
			- 10;

	int barRightX = Device.screenWidth - barLeftX 
			- barWidth;

	int panelLeftX = Device.screenWidth / 2 - barInnerWidth - 20;
	int panelRightX = Device.screenWidth / 2 + 20;

	int bottomY = 0;

	boolean pendingReset = false;

	int boardCenter = rowHeight + rowHeight;

	/**
	 * Coin offsets along their 100-pixel tracks; the lower coin starts at the far end.
	 */
	int upperCoin = 0;
	int lowerCoin = 100;

	int upperCoinStep = 5;

	int lowerCoinStep = 5;
	int coinArea = Device.screenWidth / 6;

	byte roundNumber = 1;
	boolean showFps = false;
	boolean dirtyFlag = false;
	boolean shakeFlag = false;
	int chordCount = 0;

	int lastDigit = 0;

	long fpsStart = 0;

	int fpsValue = 0;
	int chainSpeed = 0;

	public static boolean demoMode = false;
	int[][] keys;
	public static byte stageIndex = 0;
	String[] fighterNames;
	int[] characters;
	boolean[] botClothesFlags;
	/**
	 * Set when the next frame must repaint sky, floor and HUD.
	 */
	static boolean redrawNeeded = true;
	/**
	 * Bar phase: 0 no bars, 2 moving in, 1 in place, 4 moving out.
	 */
	static byte screenPhase = 0;
	int slotHeight = 10;
	int panelY = Device.screenHeight;

	int panelOffset;

	static int panelTarget = 0;
	static int panelBase = 0;
	static byte subStep = 0;

	static long subTimer = 0;
	int swingX;

	int swingAngle;

	int swingVelocity;

	/**
	 * Plank fall limit: 7680, which is 30 after the / 256 in drawPlank.
	 */
	int maxSwing = (1920 * 4);
	long nextClockTick;
	long roundTimeLeft;

	static int plankMeter = 0;
	static int plankStep = 0;

	/**
	 * Current stage; it starts at 2 and is set to 2 again for each new screen.
	 */
	static byte stage = 2;

	public byte subMode = -1;

	static long countdownCode = 0;

	static int frozenY = 0;

	boolean blinkOn;

	/**
	 * Countdown stopped; startCountdown clears it and tickCountdown sets it at zero.
	 */
	static boolean timerPaused = true;

	static long countdownStart = 0;

	static int countdownSeconds = 0;

	long gaugeTimer = 0;

	static int pressCount = 0;

	/**
	 * Key currently held, or -1 for none; activeKey below is the key whose press update last
	 * handled.
	 */
	static int pendingKey;

	static int activeKey;

	/**
	 * Repaints the whole fighting scene behind a mini-game's instructions.
	 */
	private final void drawBoth(Graphics g) {
		drawFrame(g, true);
		players[0].paint(g);
		players[1].paint(g);
	}

	/**
	 * Draws the panel-game title and the instruction text for subMode at frozenY, which follows
	 * the bottom bar while it moves.
	 */
	private void  drawResult(Graphics g) {
		Device.drawCenteredSmall(g, Device.texts[57], 0);
		switch (subMode) {

		case 0:
			Device.drawTextBlock(g, Device.texts[58], 0, frozenY - 6,
					Device.screenWidth);
			break;
		case 1:
			Device.drawTextBlock(g, Device.texts[60], 0, frozenY - 6,
					Device.screenWidth);
			break;
		case 3:
			Device.drawTextBlock(g, Device.texts[59], 0, frozenY - 6,
					Device.screenWidth);
			break;
		default:
			Device.drawTextBlock(g, Device.texts[61], 0, frozenY - 6,
					Device.screenWidth);
			break;
		}
	}

	/**
	 * Draws the tilting plank; the angle is kept in 1/256 units.
	 */
	public final void drawPlank(Graphics g) {
		int center = Device.screenWidth / 2;
		int halfWidth = 30;
		int hubY = slotBaseY + 5;

		drawCoin(g, center + swingX, hubY);

		// swingAngle / 256 is the angle passed to Device.cosineValue and Device.sineValue.
		int angle = swingAngle / 256;
		int cos = Device.cosineValue(angle);
		int sin = Device.sineValue(angle);

		// Corners of a 60 by 8 rectangle, shifted by -swingX so the plank turns about the coin.
		// Each rotated product is divided by 256, with +128 for rounding.
		int[] rxOff = new int[] { -halfWidth, halfWidth, halfWidth,
				-halfWidth };

		int[] ryOff = new int[] { 0, 0, 8, 8 };

		int i = 0;
		for (; i < 4; i++) {
			int dx = rxOff[i] - swingX;
			int dy = ryOff[i];

			int x = cos * dx - sin * dy;
			int y = sin * dx + cos * dy;

			rxOff[i] = ((x + 128) / 256);
			ryOff[i] = ((y + 128) / 256);
		}

		int[] lineX = new int[4];
		int[] lineY = new int[4];
		for (i = 0; i < 4; i++) {
			// swingX is added back, and y is subtracted because screen y grows downward.
			lineX[i] = center + rxOff[i] + swingX;
			lineY[i] = hubY - ryOff[i];
		}

		int[] redTab = new int[] { 0, 0, 100, 200 };
		int[] greenTab = new int[] { 200, 100, 100, 0 };
		int[] blueTab = new int[] { 0, 0, 0, 0 };

		// The colour step follows how close the tilt is to maxSwing, one step per quarter and
		// capped at the last entry. Example: swingAngle 3840 gives 15360 / 7680 = 2.
		i = (Math.abs(swingAngle) << 2) / maxSwing;
		if (i >= greenTab.length) {
			i = greenTab.length - 1;
		}

		g.setColor(redTab[i], greenTab[i], blueTab[i]);

		g.drawLine(lineX[0], lineY[0], lineX[1], lineY[1]);
		g.drawLine(lineX[1], lineY[1], lineX[2], lineY[2]);
		g.drawLine(lineX[2], lineY[2], lineX[3], lineY[3]);
		g.drawLine(lineX[3], lineY[3], lineX[0], lineY[0]);
	}

	/**
	 * Draws the target box centred on screen and two 100-pixel tracks at one and three quarters of
	 * its height, each with its coin at its offset.
	 */
	public final void drawCoinStop(Graphics g) {
		g.setColor(178956970);

		g.drawRect(Device.screenWidth / 2 - coinArea / 2 + 1, slotBaseY + 1,
				coinArea, coinArea);

		g.setColor(16711680);
		g.drawRect(Device.screenWidth / 2 - coinArea / 2, slotBaseY, coinArea,
				coinArea);

		g.setColor(268431360);
		g.drawLine(Device.screenWidth / 2 - 50, slotBaseY + coinArea / 4,
				Device.screenWidth / 2  + 50,
				slotBaseY + ((coinArea / 4)));
		g.drawLine((Device.screenWidth / 2) - 50, slotBaseY
				+ ((coinArea / 4) * 3),
				Device.screenWidth / 2  + 50,
				slotBaseY + ((coinArea / 4) * 3));

		drawCoin(g, Device.screenWidth / 2 - 50
				+ upperCoin, slotBaseY + (coinArea / 4) - 4);

		drawCoin(g, Device.screenWidth / 2 - 50
				+ lowerCoin, slotBaseY
				+ ((coinArea / 4) * 3) - 4);
	}

	/**
	 * digitCursor 1 to 9 selects the row. The box x is the row's centred start plus the width of
	 * the row text before the digit. Example: digit 5 measures " 4 5 6".substring(0, 3), which is
	 * " 4 ".
	 */
	public final void drawDigitPad(Graphics g) {
		g.setClip(0, 0, Device.screenWidth, Device.screenHeight);

		int cursorX, cursorY;

		cursorY = slotBaseY + 15;

		if (digitCursor < 4) {

			String digits = " 1 2 3";

			cursorX = Device.screenWidth / 2
					- Device.measureText(digits, Device.smallFont) / 2
					+ Device.measureText(
							digits.substring(0, digitCursor + (digitCursor - 1)),
							Device.smallFont);

			cursorY = slotBaseY - 15 + 1;
		} else if (digitCursor < 7) {
			String digits = " 4 5 6";

			cursorX = Device.screenWidth / 2
					- Device.measureText(digits, Device.smallFont) / 2
					+ Device.measureText(digits.substring(0, digitCursor - 3
							+ (digitCursor - 4)), Device.smallFont);

			cursorY = slotBaseY;
		} else {
			String digits = " 7 8 9";
			cursorX = Device.screenWidth / 2
					- Device.measureText(digits, Device.smallFont) / 2
					+ Device.measureText(
							digits.substring(0, digitCursor - 6
									+ (digitCursor - 7)), Device.smallFont);
		}

		g.setColor(0);
		g.fillRect(Device.screenWidth / 2 - 20,
				slotBaseY - 11, 40, 30);

		Device.drawCenteredSmall(g, " 1 2 3", slotBaseY - 15);
		Device.drawCenteredSmall(g, " 4 5 6", slotBaseY);
		Device.drawCenteredSmall(g, " 7 8 9", slotBaseY + 15);

		g.setColor(0);
		g.fillRect(cursorX, cursorY - 1 + Device.getLineHeight(Device.defaultFont) / 2, 9,
				9);

		if (digitCursor == 1 || digitCursor == 4 || digitCursor == 7
				|| digitCursor == 5) {
			Device.drawDefaultText(g, "" + digitCursor, cursorX, cursorY);
		} else {
			Device.drawDefaultText(g, "" + digitCursor, cursorX + 3, cursorY);
		}

		// hits.
		g.setColor(-1);

		// One mark per hit, placed right to left from 16 pixels inside the right edge.
		for (int i = 0; i < strikeCount; i++) {
			g.fillRect(Device.screenWidth - (i * 6 + 16), slotBaseY + 15,
					5, 5);
		}
	}

	/**
	 * Shows the code to type and the digits entered so far; blinks near the end.
	 */
	private void drawCode(Graphics g) {
		// The code is created the first time it is drawn, together with a fresh mask.
		if (codeText == null) {
			codeText = "" + randomCode();
			codeMask = "---------";
		}

		// In the last 2000 ms of the countdown, blinkOn flips every frame, hiding both lines on
		// alternate frames. Example: countdownCode 5999 starts the blink 3999 ms after
		// countdownStart.
		if (countdownCode
				- (Device.playTime() - 
						countdownStart) < 2000L) {
			blinkOn = !blinkOn;
		}

		if (!blinkOn) {
			Device.drawCenteredSmall(g, codeText, slotBaseY - 6);
			Device.drawCenteredSmall(g, codeMask, slotBaseY + 4);
		}
	}

	private int randomCode() {
		return Device.randomRange(10000000, 99999999);
	}

	/**
	 * Values below 60 use one colour, and 60 or more use the other.
	 */
	public final int colorFor(int energy) {
		if (energy < 60) {
			return 16711680;
		}

		return 65280;
	}

	/**
	 * Each gauge is a bar whose length equals its value, spaced 6 pixels apart. Marks stand at 0,
	 * 60 and 100 pixels.
	 */
	private void drawGauges(Graphics g) {
		int gaugeX = Device.screenWidth / 2 - 50;
		int gaugeY = Device.getLineHeight(Device.smallFont) + 15;

		for (int i = 0; i < 3; i++) {
			g.setColor(colorFor(gaugeValues[i]));
			g.fillRect(gaugeX, gaugeY + 2 + i * 6, gaugeValues[i], 4);
		}

		g.setColor(268435455);
		g.drawRect(gaugeX, gaugeY - 2, 100, 22);
		g.drawRect(gaugeX + 1, gaugeY - 1, 100, 22);

		g.fillRect(gaugeX, gaugeY, 3, 20);
		g.fillRect(gaugeX + 100 - 40,
				gaugeY, 3, 20);
		g.fillRect(gaugeX + 100, gaugeY, 3, 20);
	}

	/**
	 * Draws the baseline, the catch box (half size on small screens) centred on it, every coin at
	 * least partly on screen and one mark per caught coin.
	 */
	private void drawSlots(Graphics g) {
		g.setColor(-1);
		g.drawLine(0, slotBaseY, Device.screenWidth, slotBaseY);

		int boxSize = slotRight;
		if (Device.smallScreen) {
			boxSize = slotRight / 2;
		}

		g.setColor(-1);

		int ny = slotBaseY - boxSize / 2;

		g.drawRect(slotLeft, ny, boxSize, boxSize);

		for (int i = 0; i < slotX.length; i++) {
			if (slotX[i] < Device.screenWidth && slotX[i] + slotHeight > 0) {
				drawCoin(g, slotX[i], slotY[i] - 4);
			}
		}

		g.setColor(-1);
		for (int i = 0; i < slotFill; i++) {
			g.fillRect(i * 6 + 16, slotBaseY + 15, 5, 5);
		}
	}

	/**
	 * Uses Device.splashImage when it is loaded, otherwise a small drawn circle.
	 */
	private void drawCoin(Graphics g, int x, int y) {
		if (Device.splashImage != null) {
			g.drawImage(Device.splashImage, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(11167334);
			g.fillArc(x, y + 1, 6, 6, 360, 360);
			g.setColor(13260);
			g.drawArc(x, y + 1, 6, 6, 360, 360);
		}
	}

	/**
	 * Draws the remaining seconds of the mini-game.
	 */
	private final void drawCounter(Graphics g, boolean positionH) {
		// Draws only while the bars are in place. frameCounter stops following the countdown
		// during the result pause, so the shown seconds freeze.
		if (screenPhase == 1) {

			if (!busy) {
				frameCounter = countdownSeconds;
			}

			int minLen = Device.measureText("00", Device.smallFont);

			if (positionH) {
				Device.drawCenteredDefault(g, "" + frameCounter, slotBaseY + 22);
			} else {
				Device.drawSmallText(g, "" + frameCounter, minLen / 2
						+ 3, slotBaseY + 4);
			}
		}
	}

	/**
	 * Draws a fill of fillLen inside a framed box, with all y values shifted 20 pixels down.
	 */
	private void drawPanel(Graphics g, int x, int y, int areaWidth,
			int height, int fillLen, int fillColor) {
		g.setColor(fillColor);
		g.fillRect(x, y + 20, fillLen, height);

		g.setColor(268435455);

		g.drawRect(x, y + 20, areaWidth, height);
		g.drawRect(x - 1, y + 20, areaWidth, height);
		g.drawRect(x - 1, y + 20 - 1, areaWidth + 2, height + 2);

		g.setColor(178956970);

		g.drawLine(x, y + height + 1 + 20, x + areaWidth - 2, y + height + 1
				+ 20);
		g.drawLine(x, y + 1 + 20, x
				+ areaWidth - 2, y + 1 + 20);
	}

	/**
	 * topY is measured up from the screen bottom. A locked (exhausted) meter uses the other colour
	 * and shows its label above.
	 */
	private void drawMeter(Graphics g, int x, int topY, int areaWidth,
			int height, int fillLen, boolean locked, int labelX) {
		if (!locked) {
			g.setColor(28912);
		} else {
			g.setColor(15785984);
		}

		g.fillRect(x, Device.screenHeight - topY - 20, fillLen, height);

		g.setColor(0);

		g.drawLine(x, Device.screenHeight - topY + 1 - 20, x + areaWidth
				- 2, Device.screenHeight - topY + 1 - 20);

		g.drawLine(x, Device.screenHeight - topY + 1
				+ height - 20, x + areaWidth - 2,
				Device.screenHeight - topY + 1 + height - 20);

		g.setColor(268435455);

		g.drawRect(x, Device.screenHeight - topY - 20, areaWidth, height);

		if (locked) {
			Device.drawWhiteText(g, Device.texts[80], labelX,
					Device.screenHeight - topY
							- Device.getLineHeight(Device.defaultFont)
							- topY / 4 - 25);
		}
	}

	/**
	 * Draws energy bars, guard points, names, wins and charge meters.
	 */
	public final void paintHud(Graphics g) {
		// The fill scales barWidth - 1 by the energy percent. A non-zero fill under 5 pixels is
		// widened to 5 and drawn in the other colour so it stays visible. Example: barWidth 49 and
		// energy 5 give 48 * 5 / 100 = 2, drawn as 5.
		int leftFill = (barWidth - 1) * players[0].energy / 100;
		int rightFill = (barWidth - 1) * players[1].energy / 100;

		int leftBarColor = 15785984;
		if (leftFill > 0 && leftFill < 5) {
			leftBarColor = 16711680;
			leftFill = 5;
		}

		drawPanel(g, barLeftX, boardCenter, barWidth, rowHeight, leftFill,
				leftBarColor);

		int rightBarColor = 15785984;
		if (rightFill > 0 && rightFill < 5) {
			rightBarColor = 16711680;
			rightFill = 5;
		}

		drawPanel(g, barRightX, boardCenter, barWidth, rowHeight, rightFill,
				rightBarColor);

		int leftGuards = players[0].guardsLeft;
		// While stateEndTime is ahead, the point row flashes each frame. Extra guardChange points
		// show on the frames when it is not flashing and are cleared once the time runs out.
		if (players[0].stateEndTime - System.currentTimeMillis() > 0) {
			players[0].flashing = !players[0].flashing;
			redrawNeeded = true;
		} else if (players[0].guardChange != 0) {
			players[0].flashing = false;
			players[0].guardChange = 0;
		}

		if (!players[0].flashing && players[0].guardChange != 0) {
			leftGuards += players[0].guardChange;
		}

		// Left guard dots run leftward from the bar's right end, and right dots run rightward from
		// the right bar's start.
		for (int i = 0; i < leftGuards; i++) {
			drawDot(g, barLeftX
					+ barWidth - 2 - i * 3, boardCenter + rowHeight
					+ 3);
		}

		byte rightGuards = players[1].guardsLeft;
		if (players[1].stateEndTime - System.currentTimeMillis() > 0) {
			players[1].flashing = !players[1].flashing;
			redrawNeeded = true;
		} else if (players[1].guardChange != 0) {
			players[1].flashing = false;
			players[1].guardChange = 0;
		}

		if (!players[1].flashing && players[1].guardChange != 0) {
			rightGuards += players[1].guardChange;
		}

		for (int i = 0; i < rightGuards; i++) {
			drawDot(g, barRightX + i * 3, boardCenter + rowHeight
					+ 3);
		}

		// Each name image keeps to the outer bar edge. The left one starts at barLeftX unless it
		// is wide enough to reach further left, and the right one ends at the bar's right edge
		// unless it is narrow enough to start 15 pixels in.
		int leftNameX = barLeftX + barWidth - 2 - 15
				- players[0].image.getWidth();
		if (leftNameX > barLeftX) {
			leftNameX = barLeftX;
		}

		int rightNameX = barRightX + 15;
		if (rightNameX < barRightX + barWidth - players[1].image.getWidth()) {
			rightNameX = barRightX + barWidth - players[1].image.getWidth();
		}

		g.drawImage(players[0].image, leftNameX, boardCenter + rowHeight
				+ 3 + 20, Graphics.TOP | Graphics.LEFT);
		g.drawImage(players[1].image, rightNameX, boardCenter + rowHeight
				+ 3 + 20, Graphics.TOP | Graphics.LEFT);

		// Round-win marks are not drawn in arcade or unfinished tournament modes.
		if (Device.arcadeMode || (Device.tournamentMode && !Device.extraUnlocked)) {
		} else {

			/*
			 * round wins.
			 */
			for (int i = 0; i < players[0].wins; i++) {
				g.setColor(0);

				g.drawArc(barLeftX + 10 * i, boardCenter + rowHeight + 3
						+ players[0].image.getHeight() + 22, 5, 5, 360, 360);

				g.setColor(119, 255, 116);

				g.fillArc(barLeftX + 10 * i, boardCenter + rowHeight + 3
						+ players[0].image.getHeight() + 22, 5, 5, 360, 360);

			}
			for (int i = 0; i < players[1].wins; i++) {
				g.setColor(0);

				g.drawArc(barRightX + barWidth - 10 * i, boardCenter
						+ rowHeight + 3 + players[1].image.getHeight() + 22, 5,
						5, 360, 360);
				g.setColor(119, 255, 116);

				g.fillArc(barRightX + barWidth - 10 * i, boardCenter
						+ rowHeight + 3 + players[1].image.getHeight() + 22, 5,
						5, 360, 360);
			}
		}

		// Combo meters scale barInnerWidth - 1 by comboDamage as a percent.
		int leftBarLen = (barInnerWidth - 1) * players[0].comboDamage
				/ 100;

		int rightBarLen = (barInnerWidth - 1) * players[1].comboDamage
				/ 100;

		drawMeter(g, panelLeftX, Device.getLineHeight(Device.smallFont) + 10
				+ panelHeight, barInnerWidth, panelHeight, leftBarLen,

		players[0].exhausted, panelLeftX + barInnerWidth
				- Device.measureText(Device.texts[80], Device.smallFont));

		drawMeter(g, panelRightX, Device.getLineHeight(Device.smallFont) + 10
				+ panelHeight, barInnerWidth, panelHeight, rightBarLen,

		players[1].exhausted, panelRightX);

		String leftScore = "" + players[0].comboHits;
		Device.drawSmallText(g, leftScore, panelLeftX
				- 8, bottomY - 2 - 20);

		String rightScore = "" + players[1].comboHits;
		Device.drawSmallText(g, rightScore, panelRightX
				+ barInnerWidth + 3, bottomY - 2 - 20);

	}

	public final void drawDot(Graphics g, int x, int y) {
		g.setColor(16711680);
		g.fillRect(x, y + 20, 2, 9);

		g.setColor(0);
		g.drawLine(x, y + 5 + 1 + 24, x + 2, y + 5 + 1 + 24);
	}

	/**
	 * Background of the fighting view. A hurt fighter blanks the screen and forces a redraw next
	 * frame, a pending redraw repaints sky and floor, and fighting stages otherwise refill only
	 * the floor strip below the board. A shake or stage 16 forces the board and HUD.
	 */
	private final void drawFrame(Graphics g, boolean positionH) {
		if (shakeStart != 0 || stage == 16) {
			positionH = true;
		}

		boolean flash = false;

		if (!demoMode) {
			if (players[0].isHurt() || players[1].isHurt()) {
				flash = true;
				g.setColor(0);
				g.fillRect(0, 0, Device.screenWidth, Device.screenHeight);
			} else if (redrawNeeded) {
				drawSky(g, positionH);
			} else if (stage == 0 || stage == 16 || stage == 15) {

				g.setColor(Device.floorColors[boardIndex]);
				final int floorShadow = Device.screenHeight
						- (Device.screenHeight / 2 + boardImage.getHeight() /
								2) + 5 - Device.getLineHeight(Device.smallFont) * 5;
				g.fillRect(0, Device.screenHeight / 2 + boardImage.getHeight() /
						2, Device.screenWidth, floorShadow);
			}
		} else {
			g.setColor(0);
			g.fillRect(0, 0, Device.screenWidth, Device.screenHeight);
			redrawNeeded = true;
		}
		if (!flash && positionH && !demoMode) {
			drawBoard(g);

			paintHud(g);
		} else if (flash) {
			redrawNeeded = true;
		}

		drawSection(g, flash, true, false);
	}

	/**
	 * While bars are on screen outside demo mode, only the bars are drawn; otherwise the HUD and
	 * stats are drawn when tags is true.
	 */
	public final void drawSection(Graphics g, boolean active,
			boolean tags, boolean subLayer) {
		if (screenPhase != 0 && !demoMode) {
			drawCurtain(g, subLayer);
			return;
		}

		if (tags) {
			drawScene(g, active);
		}
	}

	/**
	 * The sky and floor fills each reach shakeAmp pixels into the board's area.
	 */
	private final void drawSky(Graphics g, boolean yes) {
		g.setColor(Device.skyColors[boardIndex]);

		g.fillRect(0, 0, Device.screenWidth, Device.screenHeight / 2
				- boardImage.getHeight() / 2 + shakeAmp + 15);

		g.setColor(Device.floorColors[boardIndex]);

		g.fillRect(0, Device.screenHeight / 2 + boardImage.getHeight() /
				2 - shakeAmp, Device.screenWidth, Device.screenHeight / 2
				- boardImage.getHeight() / 2);
	}

	/**
	 * The HUD is repainted only after a redraw request or while a fighter is exhausted. A board
	 * taller than the screen keeps redrawNeeded set.
	 */
	private final void drawScene(Graphics g, boolean ishurt) {
		if (redrawNeeded || players[0].exhausted || players[1].exhausted) {
			if (!demoMode) {
				if (boardImage.getHeight() <= Device.screenHeight) {
					redrawNeeded = false;
				}
			}
			paintHud(g);
		}

		if (!demoMode) {
			Resources.drawStat(g, ishurt);
		}
	}

	/**
	 * Centres the board vertically, shifted by the current shake offset.
	 */
	public final void drawBoard(Graphics g) {
		g.drawImage(boardImage, 0,
				Device.screenHeight / 2
						- boardImage.getHeight() / 2 + shakeOffset, Graphics.TOP
						| Graphics.LEFT);
	}

	/**
	 * Moves and draws the black bars that open (phase 2) and close (phase 4)
	 * around a mini-game.
	 */
	public final void drawCurtain(Graphics g, boolean yes) {
		// Phase 2 moves the bars 4 pixels per frame until the bottom one reaches panelTarget + 13
		// and the top one panelBase + 15, then phase 1 holds them. Phase 4 moves them apart until
		// both are off screen, then phase 0. The bottom bar is not filled when yes is true.
		if (screenPhase == 2) {
			int barStep = 4;
			boolean bUp = false;
			boolean bDown = false;
			if (panelY > panelTarget + 13) {
				panelY -= barStep;
			} else {
				bUp = true;
			}

			if (panelOffset < panelBase + 15) {
				panelOffset += barStep;
			} else {
				bDown = true;
			}

			if (bUp && bDown) {
				setPhase((byte) 1);
			}
		} else if (screenPhase == 4) {
			redrawNeeded = true;

			if (panelOffset < 0 && panelY > Device.screenHeight) {
				setPhase((byte) 0);
			} else {
				panelY += 4;
				panelOffset -= 4;
			}
		}

		if (screenPhase == 1 || screenPhase == 4
				|| screenPhase == 2) {
			g.setColor(0);
			g.fillRect(0, 0, Device.screenWidth, panelOffset);

			if (!yes) {
				g.fillRect(0, panelY, Device.screenWidth, Device.screenHeight - panelY);
			}
		}
	}

	/**
	 * Only phases 0 and 1 notify onSceneEvent, which starts the mini-game countdowns.
	 */
	public static final void setPhase(byte phase) {
		screenPhase = phase;
		if (screenPhase == 0 || screenPhase == 1) {
			onSceneEvent(phase);
		}
	}

	/**
	 * Pause shows the menu or the exit prompt; otherwise the stage picks the view. Mini-game
	 * stages draw the full scene and instructions once per needsRedraw, then only the clipped game
	 * area while the bars are in place.
	 */
	public final void render(Graphics g) {
		if (Device.paused) {
			g.setColor(0);
			g.fillRect(0, 0, Device.screenWidth, Device.screenHeight);

			if (exiting) {
				Device.drawCenteredSmall(g, Device.texts[5],
						Device.screenHeight / 2);
				Device.drawWhiteText(g, Device.texts[4],
						Device.screenWidth - Device.measureText(Device.texts[4], Device.defaultFont)
								- 6, Device.screenHeight - Device.getLineHeight(
								Device.smallFont) - 15);

				Device.drawWhiteText(g, Device.texts[3], 0, Device.screenHeight
						- Device.getLineHeight(Device.smallFont) - 15);
			} else {
				// The entry count follows Device.soundPresent, 2 or 3, and handleAction wraps
				// viewMode with it.
				viewModeCount = 2;

				int lineSpacing = Device.getLineHeight(Device.defaultFont);

				Device.drawCenteredDefault(g, Device.texts[0], 5);

				int yCommand1 = 35;
				if (viewMode == 0) {
					g.setColor(Device.highlightColor);

					g.fillRect(0, yCommand1 + lineSpacing / 2
							+ 1 + 2, Device.screenWidth, lineSpacing + 4);
				}

				Device.drawCenteredSmall(g, Device.texts[1], yCommand1);

				int yCommand2 = 60;

				if (Device.soundPresent) {
					viewModeCount = 3;
					if (viewMode == 1) {
						g.setColor(Device.highlightColor);

						g.fillRect(0, yCommand2 + lineSpacing / 2
								+ 1 + 2, Device.screenWidth, lineSpacing + 4);
					}

					if (Device.soundDefault) {
						Device.drawCenteredSmall(g, Device.texts[19] + " "
								+ Device.texts[20], yCommand2);
					} else {
						Device.drawCenteredSmall(
								g,
								Device.texts[19]
										+ " "
										+ Device.texts[21],
								yCommand2);
					}

					yCommand2 = 85;
				}
				if (Device.soundPresent && viewMode == 2 || !Device.soundPresent && viewMode == 1) {
					g.setColor(Device.highlightColor);

					g.fillRect(0, yCommand2 + lineSpacing / 2
							+ 1 + 2, Device.screenWidth, lineSpacing + 4);
				}

				Device.drawCenteredSmall(g, Device.texts[18], yCommand2);

				Device.drawWhiteText(g, Device.texts[45], 0, Device.screenHeight
						- Device.getLineHeight(Device.smallFont) - 10);
			}
		} else {
			switch (stage) {

			case 0:
			case 2:
			case 3:
				drawFrame(g, true);
				if (showTimer) {
					drawCaptions(g);
				} else if (demoMode) {
					Device.drawWrappedSmall(g, Device.texts[keys[stageIndex][0]], 2,
							0, 4, 0, Device.screenWidth - 10);
				}
				players[0].paint(g);
				// In the tutorial players[1] appears from row 4 on.
				if (!demoMode || demoMode && stageIndex >= 4) {
					players[1].paint(g);
				}
				leftPanel.paint(g);
				rightPanel.paint(g);
				break;

			case 5:
			case 7:
			case 9:
			case 13:
			case 16:
				drawFrame(g, true);
				if (showTimer) {
					drawCaptions(g);
				}
				players[0].paint(g);
				players[1].paint(g);
				break;

			case 12:
				if (needsRedraw) {
					drawBoth(g);
					Device.drawCenteredSmall(g, Device.texts[27], 0);
					Device.drawTextBlock(g, Device.texts[28], 0,
							panelY - 6, Device.screenWidth);
					needsRedraw = false;
				}

				if (screenPhase == 1) {
					int cy = Device.getLineHeight(Device.defaultFont);
					// The clip limits mini-game drawing to a band from two text lines down to half
					// the screen height, leaving the rest of the scene untouched.
					g.setClip(0, cy * 2, Device.screenWidth, Device.screenHeight / 2);
					drawSection(g, true, false, true);
					drawPlank(g);
					drawCounter(g, true);
				} else {
					drawSection(g, true, false, false);
					Device.drawCenteredSmall(g, Device.texts[27], 0);
					Device.drawTextBlock(g, Device.texts[28], 0,
							panelY - 6, Device.screenWidth);
				}
				break;

			case 11:
				if (needsRedraw) {
					drawBoth(g);
					Device.drawCenteredSmall(g, Device.texts[25], 0);
					Device.drawTextBlock(g, Device.texts[26], 0,
							panelY - 6, Device.screenWidth);
					needsRedraw = false;
				}

				if (screenPhase == 1) {
					int cy = Device.getLineHeight(Device.defaultFont);
					g.setClip(0, cy * 2, Device.screenWidth, Device.screenHeight / 2);
					drawSection(g, true, false, true);

					// Presses can push barFill past the box, so the drawn fill is clamped to its
					// width.
					int realBarLen = players[0].barFill;
					if (realBarLen > barWidth + 20) {
						realBarLen = barWidth + 20;
					}

					drawPanel(g, Device.screenWidth / 2 - (barWidth + 20)
							/ 2, slotBaseY - 4,
							barWidth + 20, rowHeight, realBarLen,
							15785984);
					drawCounter(g, true);
				} else {
					drawSection(g, true, false, false);
					Device.drawCenteredSmall(g, Device.texts[25], 0);
					Device.drawTextBlock(g, Device.texts[26], 0,
							panelY - 6, Device.screenWidth);
				}
				break;
			case 14:
				if (needsRedraw) {
					drawBoth(g);
					Device.drawCenteredSmall(g, Device.texts[55],
							0);
					Device.drawTextBlock(g, Device.texts[56],
							0, panelY - 6, Device.screenWidth);
					needsRedraw = false;
				}

				if (screenPhase == 1) {
					int cy = Device.getLineHeight(Device.defaultFont);
					g.setClip(0, cy * 2, Device.screenWidth, Device.screenHeight / 2);
					drawSection(g, true, false, true);
					drawCoinStop(g);
					drawCounter(g, false);
				} else {
					drawSection(g, true, false, false);
					Device.drawCenteredSmall(g,
							Device.texts[55], 0);
					Device.drawTextBlock(g, Device.texts[56],
							0, panelY - 6, Device.screenWidth);
				}
				break;
			case 15:
				if (needsRedraw) {
					drawBoth(g);
					drawResult(g);
					needsRedraw = false;
				}

				if (screenPhase == 1) {
					int lineSpacing = Device.getLineHeight(
							Device.defaultFont);
					g.setClip(0, lineSpacing * 2, Device.screenWidth, Device.screenHeight / 2);
					drawSection(g, true, false, true);

					switch (subMode) {
					case 0:
						drawSlots(g);
						drawCounter(g, true);
						break;
					case 1:
						drawCode(g);
						drawCounter(g, false);
						break;

					case 3:
						drawGauges(g);
						drawCounter(g, false);
						break;
					default:
						drawDigitPad(g);
						drawCounter(g, false);
						break;
					}
				} else {
					// While the bars move, frozenY follows the bottom bar so the instruction text
					// rides with it.
					frozenY = panelY;
					drawSection(g, true, false, false);
					drawResult(g);
				}
				break;
			default:
				break;
			}

			// The clip is reset so the footer texts can draw anywhere on screen.
			g.setClip(0, 0, Device.screenWidth, Device.screenHeight);
			String s = Device.texts[101];
			Device.drawWhiteText(g, s, 1,
					Device.screenHeight - Device.getLineHeight(Device.defaultFont)
							* 2 - 5);

			// The extra hint shows on tutorial rows 5, 8, 10 and 16, the rows whose expected key
			// is 7.
			if ((stageIndex == 5 || stageIndex == 8 || stageIndex == 10 || stageIndex == 16)) {
				s = Device.texts[45];
				Device.drawWhiteText(g, s, Device.screenWidth
						- Device.measureText(Device.texts[45],
								Device.defaultFont), Device.screenHeight
						- Device.getLineHeight(Device.defaultFont) * 2 - 5);
			}
		}
		// The fps readout is toggled by debug command 53.
		if (showFps) {
			g.setColor(268435455);
			g.drawString("fps" + fpsValue, 50, 10, Graphics.TOP | Graphics.LEFT);
		}
	}

}
