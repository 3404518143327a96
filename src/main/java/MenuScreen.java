/*
 * Runs the menu-side screens of the game as one shared GameObject: the startup intro, the main and
 * options menus, character select, the score tables and the full-screen text pages. update(),
 * render() and onKeyPressed() are its entry points. Screens are byte codes kept on a stack in
 * states: setState pushes a code (or clears the stack for 0), goBack pops or jumps, and states[0]
 * picks both what drawState paints and how keys are handled. Painting also records layout that
 * input later reads: drawTextBox stores the scroll limits and arrow positions, and the menu
 * drawers fill menuItems, which onKeyPressed matches by text. Settings and results live in static
 * Device fields, and several choices hand control on by setting Device.matchRequested.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen implements GameObject {
    /**
     * Singleton set by getInstance and cleared by reset(); a null value makes the next getInstance
     * build a new object and reload the icons and menu resources.
     */
    public static MenuScreen instance = null;
    /**
     * Set whenever the main menu (state 0) is drawn. Before it is set, back does nothing on the
     * language screen 49 and picking a language leads to the main menu; afterwards picking one
     * leads to options (3).
     */
    static boolean initialized = false;
    static boolean needsRefresh = false;
    /**
     * Slots used here: 0 and 1 are the intro splash pictures, 2 is shown when there are no
     * sprites, 3 is the tile for state 44's strip, 4 is the scroll-arrow picture whose width is
     * also the text margin, 5 to 7 are optional pictures for some text screens and 8 is the
     * scrolling background tile. Reads of slots 5 to 8 check the array length first.
     */
    Image[] images = null;
    AnimatedSprite[] sprites = null;
    /**
     * Passed to drawWrappedText and cleared right after, so body text is rewrapped only on the
     * first draw after setState or goBack sets it.
     */
    public static boolean reflowNeeded = false;
    /**
     * While set, the confirm key on screens 15 and 41 opens the high-score table instead of
     * continuing; that branch clears it.
     */
    static boolean keyLatched = false;
    /**
     * Top of drawTextBox's image row plus 2, and the upper bound of state 44's moving strip.
     */
    int scrollTop = 0;
    /**
     * Left x of the first image drawn by drawTextBox; state 44 clips its strip to the icon
     * starting here.
     */
    int iconX = 0;
    byte lineGap = 3;
    /**
     * arrowTopY and arrowBottomY are the top and bottom edges of the text box from the last
     * drawTextBox call; drawSoftkeys places the scroll arrows there.
     */
    public static int arrowBottomY = 0;
    public static int arrowTopY = 0;
    /**
     * Estimated start of the body text in drawTextBox, used there only to size the content and the
     * box.
     */
    public static int textY = 0;
    int frameRect = 0;
    String title = null;
    byte mode = 13;
    String label = "";
    /**
     * Background tile offsets; update() lowers each by 2 per tick and resets it to 0 once it
     * passes minus one tile size.
     */
    int bgOffsetY = 0;
    int bgOffsetX = 0;
    int mainMenuTop = 0;
    int optionsTop = 0;
    /**
     * Bottom of state 44's strip. It moves by scrollStep each update and turns round at scrollTop
     * and at scrollTop plus the icon height; setState resets it to screenHeight/2 - 30.
     */
    int scrollY = Device.screenHeight / 2;
    int scrollStep = 5;
    boolean scrollDown = true;
    /**
     * Frame color passed to drawSelection for the focused icon; idleColor belongs to the other
     * branch.
     */
    int focusColor = -1;
    int idleColor = -65536;
    public boolean introDone = false;
    // Screen stack; states[0] is the screen currently shown.
    private byte[] states = new byte[]{0};
    /**
     * Four character icons decoded by loadIcons. They are indexed by Device.leftIndex, rightIndex
     * and selectedIndex, so those values must stay within 0..3.
     */
    static Image[] icons = null;
    /**
     * Vertical start for menus and tables, derived in loadIcons from the intro sprite or picture
     * height.
     */
    byte lineOffset = 0;
    /**
     * Highlighted menu row, and on screen 49 the index into Resources.languages. setState and
     * goBack reset it to 0.
     */
    byte selectedIndex = 0;
    /**
     * Focused icon on character select, 0..3, laid out with 0 and 1 on top and 2 and 3 below.
     */
    byte iconIndex = 0;
    /**
     * Opponent index drawn at random in arcade and extra mode.
     */
    byte pendingChoice = 0;
    /**
     * Intro phase: -1 until the first render, then 0 to 3 as update and onKeyPressed move it on.
     */
    byte phase = -1;
    /**
     * Set by reset() so that a later render through the old object stops after the background
     * instead of reaching the released menus.
     */
    boolean exiting = false;
    /**
     * Tells the options, exit and reset menus to rebuild menuItems on their next draw; cleared
     * once they are rebuilt. The main menu rebuilds on every draw regardless.
     */
    boolean rebuildMenu = true;
    /**
     * Item texts and their y offsets from the menu top, filled by setMenuItems; onKeyPressed reads
     * the text of the selected entry.
     */
    String[] menuItems = null;
    int[] menuItemY = null;
    /**
     * Set by drawTextBox when the body does not fit or is scrolled; cleared on every key press and
     * decided again on the next draw.
     */
    boolean showScrollArrows = false;
    /**
     * Start time of the current intro phase, used for the 2000 ms phase length and for the flash
     * and exit delays.
     */
    long phaseStartTime = 0;
    /**
     * Lines the body text is scrolled by, kept within 0..textScrollMax by the select methods;
     * textScrollMax stays 0 when the text fits.
     */
    int textScroll = 0;
    int textScrollMax = 0;
    private static boolean ready = true;
    static int frameCount = 0;
    /**
     * Scratch list for assembling menu items before they are copied into an array.
     */
    Vector pendingItems = new Vector();

    /**
     * Single shared instance. Icons and menu resources load only on first creation or after
     * reset(). Until KOF2Dbi.started is set, state 14 (the intro) is pushed on top of the
     * requested state.
     */
    public static final GameObject getInstance(byte state) {
        // First call, or first call after reset(): creates the object, loads icons and menu
        // resources and starts the phase clock.
        if (instance == null) {
            instance = new MenuScreen();
            instance.loadIcons();
            instance.phaseStartTime = System.currentTimeMillis();
        }
        instance.setState(state);
        if (!KOF2Dbi.started) {
            instance.setState((byte) 14);
        }
        instance.exiting = false;
        return instance;
    }

    private MenuScreen() {
    }

    /**
     * Enters a screen: clears text scrolling, selection and reflow state, then either empties the
     * stack down to the main menu (0) or pushes the code on top. Example: with states {3, 0},
     * setState(4) gives {4, 3, 0}, and setState(0) from there gives {0}. Pushing the code already
     * on top adds a second copy.
     */
    public final void setState(byte screen) {
        reflowNeeded = true;
        textScrollMax = 0;
        textScroll = 0;
        ready = true;
        mode = 0;
        scrollY = (Device.screenHeight / 2) - 30;
        scrollTop = 0;
        selectedIndex = 0;
        if (screen == 0) {
            states = new byte[]{0};
            return;
        }
        byte[] buf = new byte[states.length + 1];
        // Shifts the old stack down by one so that index 0 is free for the new screen.
        System.arraycopy(states, 0, buf, 1, states.length);
        buf[0] = screen;
        states = null;
        states = buf;
    }

    /**
     * Decodes the four character icons, then has Resources.loadMenu fill this object's pictures or
     * sprites, and derives lineOffset from them.
     */
    private void loadIcons() {
        icons = new Image[4];
        byte[][] resourceData = Resources.readResources("/i");
        icons[0] = Image.createImage(resourceData[0], 0, resourceData[0].length);
        icons[1] = Image.createImage(resourceData[1], 0, resourceData[1].length);
        icons[2] = Image.createImage(resourceData[2], 0, resourceData[2].length);
        icons[3] = Image.createImage(resourceData[3], 0, resourceData[3].length);
        // instance must already refer to this object, which getInstance arranges before calling.
        Resources.loadMenu(instance);
        // Sprites take priority: lineOffset is their first frame height plus 7 (a 40 px frame
        // gives 47), otherwise images[2]'s height plus 10. The byte cast wraps sums above 127.
        if (sprites != null) {
            lineOffset = (byte)(sprites[0].frameHeight[0] + 7);
        } else if (images[2] != null) {
            lineOffset = (byte)(images[2].getHeight() + 10);
        }
    }

    /**
     * Per-frame tick: pauses briefly, scrolls the background, drives the intro phases or state
     * 44's strip, and copies Device.pendingSave into needsSave last.
     */
    public final void update() {
        // delay() sleeps 5 ms per tick.
        delay(Device.frameDelay);
        frameCount++;
        // Scrolls only when a background tile exists. Example with a 32 px tile: bgOffsetX runs 0,
        // -2, ... -32, then -34 passes the bound and resets to 0.
        if (images.length > 8 && images[8] != null) {
            bgOffsetY = bgOffsetY - 2;
            if (bgOffsetY < -images[8].getHeight()) {
                bgOffsetY = 0;
            }
            bgOffsetX = bgOffsetX - 2;
            if (bgOffsetX < -images[8].getWidth()) {
                bgOffsetX = 0;
            }
        }
        // Intro state 14 runs through phases. Phase -1 is set to 0 by render(). Phases 0 and 1 show
        // images[0] and images[1]. Phase 2 plays the sprites, and phases 3 and 4 lead out to the
        // menu.
        if (states[0] == 14) {
            if (phase == 2 && sprites != null) {
                // In phase 2 each sprite moves one step per update and then holds its last frame.
                // Sprite 0 reaching its end sets introDone and restarts the phase timer, which the
                // white flash in render() measures from.
                for (int i = 0; i < sprites.length; i++) {
                    sprites[i].sequenceStep++;
                    if (sprites[i].sequenceStep >= sprites[i].frameHeight.length) {
                        sprites[i].sequenceStep = (short)(sprites[i].frameHeight.length - 1);
                        if (!introDone && i == 0) {
                            introDone = true;
                            phaseStartTime = System.currentTimeMillis();
                        }
                    }
                    sprites[i].setFrameIndex(sprites[i].sequenceStep);
                }
            }
            // Phases below 3 move on after 2000 ms or on a resume request, and the phase < 3 test
            // stops the count at 3. A resume request in phase 2 is therefore taken here, not by
            // the branch below.
            if (phase != 4 && phase != 3
                    && (KOF2Dbi.resumeRequested || System.currentTimeMillis() - phaseStartTime > 2000L)) {
                KOF2Dbi.resumeRequested = false;
                if (phase < 3) {
                    phase++;
                    phaseStartTime = System.currentTimeMillis();
                }
            } else if (phase == 3 && (images[2] == null || KOF2Dbi.resumeRequested)
                    || phase == 2 && (KOF2Dbi.resumeRequested || introDone && Device.playTime() - phaseStartTime > 1000L)) {
                // Leaves the intro in three cases: phase 3 without images[2], a resume request in
                // phase 3, or phase 2 with the animation done and more than 1000 ms of playTime
                // since introDone restarted the timer.
                KOF2Dbi.resumeRequested = false;
                // An empty language string leads to the language screen 49, pushed above 14;
                // otherwise setState(0) drops 14 and everything under it.
                if (Resources.getLanguage().equals("")) {
                    setState((byte) 49);
                } else {
                    setState((byte) 0);
                }
                // Sprites are snapped to their final frames so that later screens calling
                // drawSprites show the finished pose.
                if (null != sprites) {
                    for (int x = 0; x < sprites.length; x++) {
                        sprites[x].sequenceStep = (short)(sprites[x].frameHeight.length - 1);
                        sprites[x].setFrameIndex(sprites[x].sequenceStep);
                    }
                }
                // needsSave is recopied from pendingSave at the end of every update, so it stays
                // set while pendingSave does.
                Device.pendingSave = true;
                Device.needsSave = true;
            } else if (phase == 4) {
                // Same exit as the branch above, for phase 4.
                KOF2Dbi.resumeRequested = false;
                if (Resources.getLanguage().equals("")) {
                    setState((byte) 49);
                } else {
                    setState((byte) 0);
                }
                for (int x = 0; x < sprites.length; x++) {
                    sprites[x].sequenceStep = (short)(sprites[x].frameHeight.length - 1);
                    sprites[x].setFrameIndex(sprites[x].sequenceStep);
                }
                Device.pendingSave = true;
                Device.needsSave = true;
            }
        } else if (states[0] == 44) {
            // State 44: the strip bottom scrollY runs between scrollTop and scrollTop plus the
            // left icon's height, flipping direction and the sign of scrollStep at each end.
            // Example: scrollTop 40, a 60 px icon and step 5: scrollY climbs to 100, then falls
            // back to 40.
            if (scrollY <= scrollTop && !scrollDown) {
                scrollDown = !scrollDown;
                scrollStep = -scrollStep;
            }
            if (scrollY >= scrollTop + icons[Device.leftIndex].getHeight() && scrollDown) {
                scrollDown = !scrollDown;
                scrollStep = -scrollStep;
            }
            scrollY = scrollY + scrollStep;
        }
        // Runs on every tick, so needsSave follows pendingSave whatever screen is shown.
        Device.needsSave = Device.pendingSave;
    }

    /**
     * Lays out a full-screen text box. Arguments: an optional heading string (`title`), an optional
     * row of images, optional body text, and the top edge borderY. Sets textY, iconX, scrollTop,
     * arrowTopY and arrowBottomY, and on the first draw after setState it also sets textScrollMax.
     */
    public final void drawTextBox(Graphics graphics, String title, Image[] images, String body, int borderY) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Device.screenWidth, Device.screenHeight);
        // s starts as a quarter of the width and is replaced when images are shown; only its
        // quarter is used, in the text and box widths.
        int s = Device.screenWidth / 4;
        // The arrow picture's width is the left margin for the text and the x of the divider line.
        int margin = this.images[4].getWidth();
        int lineCount = 0;
        int y = 0;
        // y adds up the heights of the parts to stack (title line, image row, text) so the block
        // can be centred below borderY.
        textY = Device.screenHeight / 2 + lineGap;
        if (title != null) {
            y += Device.getLineHeight(Device.defaultFont);
        }
        if (images != null && images[0] != null) {
            y += images[0].getHeight();
        } else if (title == null) {
            textY = Device.screenHeight - lineOffset;
        }
        if (body != null) {
            y += textY;
        }
        // Centres y between borderY and the screen bottom. Example: height 320, borderY 0 and y
        // 200 give 160 - 100 + 0 = 60.
        int contentY = (Device.screenHeight - borderY) / 2 - y / 2 + borderY;
        if (title != null) {
            // Keeps the content below the title, which is drawn at y 0, with 10 px to spare.
            if (Device.getLineHeight(Device.defaultFont) + 10 > contentY) {
                contentY = Device.getLineHeight(Device.defaultFont) + 10;
            }
            Device.drawCenteredDefault(graphics, title, 0);
        }
        if (images != null) {
            s = (Device.screenWidth - images[0].getWidth() * images.length) / 3;
            // Centres the row in the right two-thirds of the screen. Example: width 240 and one 60
            // px image give 80 + 80 - 30 = 130, so the image spans 130..190 around x 160. Each
            // image advances by images[0]'s width, and null entries are skipped without advancing.
            int imageX = (Device.screenWidth - Device.screenWidth / 3) / 2 + Device.screenWidth / 3 - images[0].getWidth() * images.length / 2;
            int frameX = Device.screenWidth / 3;
            iconX = imageX;
            for (int i = 0; i < images.length; i++) {
                if (images[i] != null) {
                    graphics.drawImage(images[i], imageX, contentY, Graphics.TOP | Graphics.LEFT);
                    imageX += images[0].getWidth();
                }
            }
            // Records the row top as the bound for state 44's strip.
            scrollTop = contentY + 2;
            graphics.setColor(13260);
            // Three offset rounded rectangles in two colours frame the row from a third of the way
            // across and run past the right edge.
            graphics.drawRoundRect(frameX - 1, contentY - 1, Device.screenWidth, images[0].getHeight() + 2, 10, 10);
            graphics.drawRoundRect(frameX - 2, contentY, Device.screenWidth, images[0].getHeight() + 2, 10, 10);
            graphics.setColor(4176879);
            graphics.drawRoundRect(frameX - 2, contentY - 2, Device.screenWidth, images[0].getHeight() + 6, 10, 10);
            // Text under an image row starts at mid-screen whatever height the row had.
            contentY = Device.screenHeight / 2;
        } else {
            contentY += 2;
        }
        if (body != null) {
            // State 42 lifts its text 21 px.
            if (states[0] == 42) {
                contentY -= 21;
            }
            // Starting box height is the text estimate minus two line heights. Example: textY 163
            // and line height 16 give 162 - 32 = 130.
            int boxY = textY - 1;
            int boxH = Device.getLineHeight(Device.defaultFont);
            boxH = boxY - (boxH + boxH);
            // Wraps and draws the body from line textScroll, and its return value is used as the
            // wrapped line count. The width leaves room for the margin and s/4, and the bottom
            // limit keeps four small-font lines free for the softkeys.
            lineCount = Device.drawWrappedText(graphics, body, textScroll, margin + 2, contentY - 2, Device.screenWidth - s / 4 - (margin + 18) - 9 + 10, Device.screenHeight - (Device.getLineHeight(Device.smallFont) << 2), reflowNeeded);
            // Later frames reuse the last wrap until setState or goBack sets the flag again.
            reflowNeeded = false;
            graphics.setColor(13260);
            int r2 = 3;
            // Arrows are needed when the lines, at small-font height plus 4, need more than boxH -
            // 10. Otherwise the box shrinks to fit: 3 lines at line height 16 give 48 + 12 + 5 =
            // 65.
            if (contentY + lineCount * (Device.getLineHeight(Device.smallFont) + 4) > contentY + boxH - 10) {
                showScrollArrows = true;
            } else {
                showScrollArrows = false;
                boxH = lineCount * Device.getLineHeight(Device.defaultFont) + 4 * lineCount + 5;
            }
            // The box may not reach into the four small-font lines kept for the softkeys. When it
            // is cut there, r2 drops to 0; otherwise 3 px are added. It is also never shorter than
            // those four lines.
            if (boxH + contentY > Device.screenHeight - (Device.getLineHeight(Device.smallFont) << 2)) {
                boxH = Device.screenHeight - (Device.getLineHeight(Device.smallFont) << 2) - contentY + 2;
                r2 = 0;
            } else if (boxH < (Device.getLineHeight(Device.smallFont) << 2)) {
                boxH = Device.getLineHeight(Device.smallFont) << 2;
            }
            // A scrolled position keeps the arrows on so the up arrow can show.
            if (textScroll != 0) {
                showScrollArrows = true;
            }
            // The frame is drawn rb px higher and made rb px taller to match.
            int rb = 3;
            boxH += rb;
            // The frame starts left of the screen, so only its top, right and bottom edges show.
            graphics.drawRoundRect(-20, contentY - 1 - rb, Device.screenWidth - s / 4 + 5 + 21, boxH + r2, 10, 10);
            graphics.drawRoundRect(-19, contentY - rb, Device.screenWidth - s / 4 + 5 + 21, boxH + r2, 10, 10);
            graphics.setColor(4176879);
            graphics.drawRoundRect(-22, contentY + 1 - rb, Device.screenWidth - s / 4 + 5 + 21, boxH + r2, 10, 10);
            graphics.drawLine(margin, contentY - 2, margin, contentY + boxH - 2);
            arrowBottomY = contentY + boxH - rb;
            arrowTopY = contentY - rb;
            if (showScrollArrows && textScroll == 0) {
                // textScrollMax is fixed from the unscrolled layout: the lines that do not fit at
                // small-font height plus 2, plus 1, then 2 more. Example: 20 lines, boxH 150 and
                // small height 13 give 20 - 10 + 1 = 11, so the maximum is 13.
                int hiddenLines = (lineCount - boxH / (Device.getLineHeight(Device.smallFont) + 2)) + 1;
                if (hiddenLines > 0) {
                    textScrollMax = hiddenLines + 2;
                }
            }
        }
    }

    /**
     * Tiles images[8] from the current offsets. The two extra columns and rows cover the gap left
     * while the grid is shifted by up to one tile up and left; width 240 with a 32 px tile gives 9
     * columns.
     */
    public final void drawBackground(Graphics graphics) {
        for (int col = 0; col < Device.screenWidth / images[8].getWidth() + 2; col++) {
            for (int row = 0; row < Device.screenHeight / images[8].getHeight() + 2; row++) {
                graphics.drawImage(images[8], bgOffsetX + col * images[8].getWidth(),
                        bgOffsetY + row * images[8].getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Paints the intro while state 14 is on top; otherwise clears to black, tiles the background
     * when images has a ninth slot, and hands over to drawState.
     */
    public final void render(Graphics graphics) {
        if (states[0] == 14) {
            // The first intro paint starts phase 0 and its clock, so the 2000 ms count begins when
            // drawing does.
            if (phase == -1) {
                phase = 0;
                phaseStartTime = System.currentTimeMillis();
            }
            // Phases 0 and 1 each show one centred picture on a filled screen.
            if (phase == 0) {
                graphics.setColor(268435455);
                graphics.fillRect(0, 0, Device.screenWidth, Device.screenHeight);
                graphics.drawImage(images[0], Device.screenWidth / 2 - images[0].getWidth() / 2,
                        Device.screenHeight / 2 - images[0].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (phase == 1) {
                graphics.setColor(268435455);
                graphics.fillRect(0, 0, Device.screenWidth, Device.screenHeight);
                graphics.drawImage(images[1], Device.screenWidth / 2 - images[1].getWidth() / 2,
                        Device.screenHeight / 2 - images[1].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                return;
            }
            // Short white flash once the intro animation has finished
            if (introDone && Device.playTime() - phaseStartTime < 200L) {
                graphics.setColor(-1);
                graphics.fillRect(0, 0, Device.screenWidth, Device.screenHeight);
                return;
            }
            // In phase 3 the sprite named "M2" is drawn only once introDone is set; every other
            // sprite is drawn in both phase 2 and phase 3.
            if (phase == 2 || phase == 3) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Device.screenWidth, Device.screenHeight);
                if (sprites != null) {
                    for (int i = 0; i < sprites.length; i++) {
                        if (phase == 3 && introDone && sprites[i].name.equals("M2")
                                || phase == 3 && !sprites[i].name.equals("M2") || phase != 3) {
                            sprites[i].paint(graphics);
                        }
                    }
                } else {
                    // Without sprites, images[2] is centred on black if it exists.
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Device.screenWidth, Device.screenHeight);
                    if (images[2] != null) {
                        graphics.drawImage(images[2], Device.screenWidth / 2 - images[2].getWidth() / 2,
                                Device.screenHeight / 2 - images[2].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, Device.screenWidth, Device.screenHeight);
        if (images.length > 8) {
            drawBackground(graphics);
        }
        // After reset() the menu items and sprites are gone, so only the background is drawn.
        if (exiting) {
            return;
        }
        drawState(graphics);
    }

    /**
     * Draws the intro sprites in their current frames, or images[2] centred at the top when there
     * are none.
     */
    private void drawSprites(Graphics graphics) {
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                sprites[i].paint(graphics);
            }
        } else if (images[2] != null) {
            graphics.drawImage(images[2], Device.screenWidth / 2 - images[2].getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Paints the screen for states[0]. Most text screens go through drawTextBox with their own
     * heading, icon row and text. The closing clip reset undoes the clip state 44 sets before the
     * softkeys are drawn.
     */
    public final void drawState(Graphics graphics) {
        switch (states[0]) {
            case 0:
                // Drawing the main menu marks setup as done and clears arcade mode, which also
                // changes how screen 49 and goBack behave.
                initialized = true;
                Device.arcadeMode = false;
                Device.tutorialFromStory = true;
                drawSprites(graphics);
                drawMainMenu(graphics);
                break;
            case 1:
                drawCharacterSelect(graphics);
                break;
            case 2:
                drawHighScores(graphics);
                drawSprites(graphics);
                break;
            case 3:
                drawOptionsMenu(graphics);
                drawSprites(graphics);
                break;
            case 4:
                drawTextBox(graphics, null, null,
                        new StringBuffer().append(Device.texts[9]).append(" << ").append(Device.texts[106]).append(" ").append(Device.appVersion)
                        .toString(), lineOffset);
                drawSprites(graphics);
                break;
            case 5:
                drawTextBox(graphics, null, null, Device.texts[13], lineOffset);
                drawSprites(graphics);
                break;
            case 10:
                drawExitPrompt(graphics);
                break;
            case 13:
                drawTextBox(graphics, null, null, Device.texts[11], lineOffset);
                drawSprites(graphics);
                break;
            case 15:
                drawStats(graphics);
                break;
            case 38:
                // Per screen, the icon comes from Device.selectedIndex, rightIndex or leftIndex,
                // so those values must be 0..3.
                drawTextBox(graphics, Device.texts[38], new Image[]{icons[Device.selectedIndex]}, Device.stageClearTexts[Device.selectedIndex], 0);
                break;
            case 39:
                {
                    Image image = icons[Device.rightIndex];
                    drawTextBox(graphics, Device.texts[73], new Image[]{image}, Device.characterNames[Device.rightIndex], 0);
                    break;
                }
            case 40:
                drawTextBox(graphics, Device.texts[39], new Image[]{icons[Device.leftIndex]}, Device.lostTexts[Device.selectedIndex], 0);
                break;
            case 41:
                {
                    // icons is indexed like Device.cleared, so only the first four unlock flags
                    // can have icons.
                    int count = 0;
                    for (int i = 0; i < Device.cleared.length; i++) {
                        if (Device.cleared[i]) {
                            count++;
                        }
                    }
                    Image[] shown = new Image[count];
                    int next = 0;
                    for (int i = 0; i < Device.cleared.length; i++) {
                        if (Device.cleared[i]) {
                            shown[next] = icons[i];
                            next++;
                        }
                    }
                    // An images[6] picture, when loaded, replaces the icon row built above.
                    if (images.length > 6 && images[6] != null) {
                        shown = new Image[]{images[6]};
                    }
                    drawTextBox(graphics, null, shown, Device.texts[76], 0);
                    break;
                }
            case 42:
                {
                    StringBuffer buffer = new StringBuffer(Device.texts[74]);
                    buffer.append("<");
                    buffer.append(new StringBuffer().append(Device.texts[79]).append(" ").append(Device.lastStoryScore).toString());
                    drawTextBox(graphics, Device.texts[38], new Image[]{icons[Device.selectedIndex]}, buffer.toString(), 0);
                    break;
                }
            case 43:
                {
                    Image[] shown = null;
                    if (images.length > 6 && images[6] != null) {
                        shown = new Image[]{images[6]};
                    }
                    drawTextBox(graphics, null, shown, Device.texts[75], 0);
                    break;
                }
            case 44:
                {
                    // drawTextBox runs first so that iconX and scrollTop are current before the
                    // strip is drawn.
                    drawTextBox(graphics, null, new Image[]{icons[Device.leftIndex]}, getResultText(), 0);
                    int centerX = iconX + icons[Device.leftIndex].getWidth() / 2 - images[3].getWidth() / 2;
                    // Clips to the icon and stacks images[3] tiles from just above the icon top
                    // down to scrollY, so the covered part follows update()'s bounce.
                    graphics.setClip(iconX, scrollTop - 2, icons[Device.leftIndex].getWidth(), icons[Device.leftIndex].getHeight());
                    for (int y = scrollTop - 2; y < scrollY; y += images[3].getHeight()) {
                        graphics.drawImage(images[3], iconX, y, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                }
            case 45:
                {
                    Image[] shown = null;
                    if (images.length > 5 && images[5] != null) {
                        shown = new Image[]{images[5]};
                    }
                    drawTextBox(graphics, null, shown, Device.texts[46], 0);
                    break;
                }
            case 46:
                {
                    // Without images[7], all four icons form the row.
                    Image[] shown = icons;
                    if (images.length > 7 && images[7] != null) {
                        shown = new Image[]{images[7]};
                    }
                    drawTextBox(graphics, null, shown, Device.texts[62], 0);
                    break;
                }
            case 47:
                drawTextBox(graphics, Device.texts[39], new Image[]{icons[Device.leftIndex]}, Device.endingTexts[Device.leftIndex], 0);
                break;
            case 48:
                drawTextBox(graphics, null, null, Device.texts[100], 0);
                break;
            case 49:
                // Screen 49 is drawn by Resources.drawMenu, which is given this object.
                Resources.drawMenu(graphics, this);
                drawSprites(graphics);
                break;
            case 50:
                {
                    Image[] shown = icons;
                    if (images.length > 6 && images[6] != null) {
                        shown = new Image[]{images[6]};
                    }
                    drawTextBox(graphics, null, shown, Device.texts[63], 0);
                    break;
                }
            case 51:
                drawResetPrompt(graphics);
                break;
            case 52:
                drawTextBox(graphics, Device.texts[81], null, Device.texts[82], 0);
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, Device.screenWidth, Device.screenHeight);
        drawSoftkeys(graphics);
    }

    /**
     * Statistics table. Each label column divider is as many dashes as texts[78] has characters.
     * The value divider matches " " plus lastScore, e.g. 1234 gives 5 dashes.
     */
    public final void drawStats(Graphics graphics) {
        int dashCount = Device.texts[78].length();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < dashCount; i++) {
            buffer.append("-");
        }
        String[] labels = {Device.texts[121], Device.texts[120], Device.texts[122], Device.texts[123], Device.texts[124],
                Device.texts[125], buffer.toString(), Device.texts[22], Device.texts[79]};
        int valueDashCount = new StringBuffer().append(" ").append(Device.lastScore).toString().length();
        StringBuffer valueBuffer = new StringBuffer();
        for (int i = 0; i < valueDashCount; i++) {
            valueBuffer.append("-");
        }
        String[] values = {new StringBuffer().append(" ").append(Fighter.hitScore).toString(),
                new StringBuffer().append(" ").append(Fighter.energyScore).toString(),
                new StringBuffer().append(" ").append(Fighter.timeScore).toString(),
                new StringBuffer().append(" ").append(Fighter.guardScore).toString(),
                new StringBuffer().append(" ").append(Fighter.perfectScore).toString(),
                new StringBuffer().append(" ").append(Fighter.superScore).toString(), valueBuffer.toString(),
                new StringBuffer().append(" ").append(Device.lastScore).toString(),
                new StringBuffer().append(" ").append(Device.totalScore).toString()};
        drawTable(graphics, Device.texts[78], labels, values, 0);
    }

    public final void setImages(Image[] images) {
        this.images = images;
    }

    public final void setSprites(AnimatedSprite[] sprites) {
        this.sprites = sprites;
    }

    /**
     * The right label defaults to texts[6] and the left to texts[45]. -100 marks a label as
     * hidden, and both are swapped when Device.softkeySwap is set. The softkey strip is blacked
     * out only when there is no background tile.
     */
    public final void drawSoftkeys(Graphics graphics) {
        int leftLabel = 45;
        int rightLabel = 6;
        if (images.length < 9 || images[8] == null) {
            graphics.setColor(0);
            graphics.fillRect(0, Device.screenHeight - Device.getLineHeight(Device.smallFont) - 8, Device.screenWidth,
                    Device.getLineHeight(Device.smallFont) + 8);
        }
        // -100 hides a softkey label
        if (states[0] == 39) {
            rightLabel = 18;
        } else if (states[0] == 0 || states[0] == 10 || states[0] == 15 || states[0] == 42
                || states[0] == 47 || states[0] == 38 || states[0] == 44 || states[0] == 49 && !initialized
                || states[0] == 43 || states[0] == 41 || states[0] == 40
                || states.length > 1 && states[1] != 0 && states[0] == 2) {
            // The right label is hidden on the screens that ignore back in goBack, on 49 before
            // setup, and on 2 when it was not opened from the main menu.
            rightLabel = -100;
        }
        if (states[0] == 4 || states[0] == 13 || states[0] == 5
                || states.length > 1 && states[1] == 0 && states[0] == 2) {
            // The left label is hidden on the text pages 4, 5 and 13, and on 2 when it was opened
            // from the main menu.
            leftLabel = -100;
        }
        // Swapping happens after hiding, so a hidden label changes sides too.
        if (Device.softkeySwap) {
            int swap = rightLabel;
            rightLabel = leftLabel;
            leftLabel = swap;
        }
        if (rightLabel > -100) {
            // The right label ends 11 px from the right edge; both labels sit a small-font line
            // plus 17 px above the bottom.
            Device.drawWhiteText(graphics, Device.texts[rightLabel],
                    Device.screenWidth - Device.measureText(Device.texts[rightLabel], Device.defaultFont) - 6 - 5,
                    Device.screenHeight - Device.getLineHeight(Device.smallFont) - 12 - 5);
        }
        if (leftLabel > -100) {
            Device.drawWhiteText(graphics, Device.texts[leftLabel], 1,
                    Device.screenHeight - Device.getLineHeight(Device.smallFont) - 12 - 5);
        }
        // While scrolled, the upper half of images[4] is shown at the box top; while more text
        // remains, its lower half is shown at the box bottom. Each clip limits the picture to its
        // half.
        if (showScrollArrows) {
            graphics.setClip(0, Device.screenHeight - 20 - images[4].getHeight() / 2, images[4].getWidth(),
                    images[4].getHeight());
            if (textScroll != 0) {
                graphics.setClip(0, arrowTopY, images[4].getWidth(), images[4].getHeight() / 2 + 3);
                graphics.drawImage(images[4], 0, arrowTopY + 3, Graphics.TOP | Graphics.LEFT);
            }
            if (textScroll != textScrollMax) {
                graphics.setClip(0, arrowBottomY - images[4].getHeight() / 2, images[4].getWidth(),
                        images[4].getHeight() / 2);
                graphics.drawImage(images[4], 0, arrowBottomY - images[4].getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Prompt text with a two-item menu, texts[3] then texts[4]. On screen 51, onKeyPressed treats
     * texts[3] as the reset path and texts[4] as going back.
     */
    private final void drawResetPrompt(Graphics graphics) {
        Device.drawFormattedText(graphics, 2, 0, Device.texts[119], 2, 10, true);
        if (rebuildMenu) {
            setMenuItems(new String[]{Device.texts[3], Device.texts[4]}, false);
            rebuildMenu = false;
        }
        drawMenu(graphics, Device.screenHeight / 2);
    }

    /**
     * On screen 10 the same texts[3] item saves and closes the app through
     * KOF2Dbi.instance.destroyApp, and texts[4] returns to the main menu.
     */
    private final void drawExitPrompt(Graphics graphics) {
        Device.drawCenteredSmall(graphics, Device.texts[5], Device.screenHeight / 2 - 30);
        if (rebuildMenu) {
            setMenuItems(new String[]{Device.texts[3], Device.texts[4]}, false);
            rebuildMenu = false;
        }
        drawMenu(graphics, Device.screenHeight / 2);
    }

    /**
     * Places the four icons in a 2x2 grid with equal gaps: marginX = (width - 2w) / 3, so width
     * 240 and 60 px icons give gaps of 40 and x positions 40 and 140, and y works the same way.
     * Only the icon at iconIndex gets a frame and name, in focusColor.
     */
    public final void drawCharacterSelect(Graphics graphics) {
        int screenWidth = Device.screenWidth;
        int width = icons[0].getWidth();
        int marginX = (screenWidth - (width + width)) / 3;
        int screenHeight = Device.screenHeight;
        int height = icons[0].getHeight();
        int marginY = (screenHeight - (height + height)) / 3;
        int firstX = marginX;
        int firstY = marginY;
        graphics.setColor(-65536);
        graphics.drawImage(icons[0], marginX, marginY, Graphics.TOP | Graphics.LEFT);
        if (iconIndex == 0) {
            int x = marginX;
            int y = marginY;
            if (iconIndex == 0) {
                drawSelection(graphics, x, y, iconIndex, focusColor);
            } else {
                drawSelection(graphics, x, y, pendingChoice, idleColor);
            }
        }
        graphics.drawImage(icons[1], Device.screenWidth - icons[1].getWidth() - marginX, marginY, Graphics.TOP | Graphics.LEFT);
        if (iconIndex == 1) {
            int x = Device.screenWidth - icons[1].getWidth() - marginX;
            int y = marginY;
            if (iconIndex == 1) {
                drawSelection(graphics, x, y, iconIndex, focusColor);
            } else {
                drawSelection(graphics, x, y, pendingChoice, idleColor);
            }
        }
        graphics.drawImage(icons[2], marginX, Device.screenHeight - icons[2].getHeight() - marginY, Graphics.TOP | Graphics.LEFT);
        if (iconIndex == 2) {
            int x = marginX;
            int y = Device.screenHeight - icons[2].getHeight() - marginY;
            if (iconIndex == 2) {
                drawSelection(graphics, x, y, iconIndex, focusColor);
            } else {
                drawSelection(graphics, x, y, pendingChoice, idleColor);
            }
        }
        graphics.drawImage(icons[3], Device.screenWidth - icons[3].getWidth() - marginX,
                Device.screenHeight - icons[0].getHeight() - marginY, Graphics.TOP | Graphics.LEFT);
        if (iconIndex == 3) {
            int x = Device.screenWidth - icons[3].getWidth() - marginX;
            int y = Device.screenHeight - icons[3].getHeight() - marginY;
            if (iconIndex == 3) {
                drawSelection(graphics, x, y, iconIndex, focusColor);
            } else {
                drawSelection(graphics, x, y, pendingChoice, idleColor);
            }
        }
        Device.drawCenteredDefault(graphics, Device.texts[7], 2);
    }

    /**
     * Frames icon index at (x, y) in the given color and centres the upper-cased character name
     * over it, two line heights above its top edge.
     */
    private void drawSelection(Graphics graphics, int x, int y, byte index, int color) {
        graphics.setColor(color);
        graphics.drawRect(x, y, icons[index].getWidth(), icons[index].getHeight());
        String name = Device.characterNames[index].toUpperCase();
        int nameX = x + (icons[index].getWidth() / 2 - Device.measureText(Device.characterNames[index].toUpperCase(), Device.defaultFont) / 2);
        int fontHeight = Device.getLineHeight(Device.defaultFont);
        Device.drawDefaultText(graphics, name, nameX, y - (fontHeight + fontHeight));
    }

    /**
     * Builds two columns of equal length: a header row, one row per character pairing
     * characterNames[i] with scores[i], a blank row, and texts[2] with bestStoryScore. Scores fill
     * rows 1 to scores.length and names rows 1 to characterNames.length, so the two arrays need
     * the same length for the rows to match.
     */
    public final void drawHighScores(Graphics graphics) {
        String[] scoreColumn = new String[Device.scores.length + 3];
        scoreColumn[0] = " ";
        for (int i = 1; i < scoreColumn.length - 2; i++) {
            scoreColumn[i] = new StringBuffer().append("").append(Device.scores[i - 1]).toString();
        }
        scoreColumn[scoreColumn.length - 2] = "";
        scoreColumn[scoreColumn.length - 1] = new StringBuffer().append(Device.bestStoryScore).append("").toString();
        String[] nameColumn = new String[Device.characterNames.length + 3];
        nameColumn[0] = Device.texts[15];
        System.arraycopy(Device.characterNames, 0, nameColumn, 1, Device.characterNames.length);
        nameColumn[nameColumn.length - 2] = " ";
        nameColumn[nameColumn.length - 1] = Device.texts[2];
        drawTable(graphics, Device.texts[16], nameColumn, scoreColumn, lineOffset);
    }

    /**
     * Rows step down one font line plus 2 px. Value x is fixed by the width of scores[0] as
     * text, and labels past the end of values get no value.
     */
    public final void drawTable(Graphics graphics, String title, String[] labels, String[] values, int top) {
        int left = 5;
        Device.drawDefaultText(graphics, title, left + 4, top + 4);
        // The frame starts one default-font line below top, under the title.
        int boxTop = top + Device.getLineHeight(Device.defaultFont);
        int quarter = Device.screenWidth / 4;
        // The box ends 20 px above the screen bottom.
        int boxHeight = Device.screenHeight - boxTop - 20;
        int rowY = boxTop;
        for (int i = 0; i < labels.length; i++) {
            rowY = rowY + Device.getLineHeight(Device.defaultFont) + 2;
            Device.drawSmallText(graphics, labels[i], left + 2, rowY);
            if (i < values.length) {
                Device.drawSmallText(graphics, new StringBuffer().append("").append(values[i]).toString(),
                        Device.screenWidth - 22 - quarter / 4
                                - Device.measureText(new StringBuffer().append("").append(Device.scores[0]).toString(), Device.defaultFont),
                        rowY);
            }
        }
        graphics.setColor(13260);
        // As in drawTextBox, the frame starts off-screen left; the line at x 5 marks the left
        // side.
        graphics.drawRoundRect(-20, boxTop - 1, Device.screenWidth - quarter / 4 + 14, boxHeight, 10, 10);
        graphics.drawRoundRect(-19, boxTop, Device.screenWidth - quarter / 4 + 14, boxHeight, 10, 10);
        graphics.setColor(4176879);
        graphics.drawRoundRect(-22, boxTop + 1, Device.screenWidth - quarter / 4 + 14, boxHeight - 2, 10, 10);
        graphics.drawLine(left, boxTop - 1, left, boxTop - 1 + boxHeight);
    }

    /**
     * playerCharacter() 0, 1 and 2 pick texts 48, 50 and 52; any other value picks 54.
     */
    private String getResultText() {
        int base = 0;
        int textIndex;
        switch (Device.playerCharacter()) {
            case 0:
                textIndex = 48;
                break;
            case 1:
                textIndex = 50;
                break;
            case 2:
                textIndex = 52;
                break;
            default:
                textIndex = 54;
                break;
        }
        return Device.texts[textIndex];
    }

    /**
     * Rebuilt on every paint because the extra-mode item comes and goes. onKeyPressed therefore
     * matches items by text, not by position.
     */
    public final void drawMainMenu(Graphics graphics) {
        pendingItems = new Vector();
        pendingItems.addElement(Device.texts[2]);
        pendingItems.addElement(Device.texts[15]);
        // The extra-mode item sits third only when Device.extraUnlocked is set, moving every item
        // after it down by one.
        if (Device.extraUnlocked) {
            pendingItems.addElement(Device.texts[64]);
        }
        pendingItems.addElement(Device.texts[16]);
        pendingItems.addElement(Device.texts[17]);
        pendingItems.addElement(Device.texts[18]);
        String[] items = new String[pendingItems.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = (String) pendingItems.elementAt(i);
        }
        setMenuItems(items, false);
        pendingItems = new Vector();
        rebuildMenu = false;
        drawMenu(graphics, lineOffset);
    }

    /**
     * Copies the items and gives row i the offset i times (default line height + 10), so line
     * height 16 gives 0, 26 and 52. selectedIndex is left unchanged.
     */
    public final void setMenuItems(String[] items, boolean flag) {
        menuItems = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            menuItems[i] = items[i];
        }
        menuItemY = new int[items.length];
        for (int i = 0; i < menuItemY.length; i++) {
            menuItemY[i] = (Device.getLineHeight(Device.defaultFont) + 10) * i;
        }
    }

    /**
     * Rebuilt only when rebuildMenu is set, which the sound toggle does so the new on/off word
     * shows. The sound item appears only with Device.soundPresent and the language item only with
     * multiLanguage and not langForced, so positions vary and onKeyPressed matches items by text.
     */
    public final void drawOptionsMenu(Graphics graphics) {
        if (rebuildMenu) {
            pendingItems = new Vector();
            // The sound item is texts[19], a space, then texts[20] or texts[21] depending on
            // soundDefault. onKeyPressed recognises it by the texts[19] prefix.
            String soundItem = new StringBuffer().append(Device.texts[19]).append(" ").append(Device.texts[20]).toString();
            if (!Device.soundDefault) {
                soundItem = new StringBuffer().append(Device.texts[19]).append(" ").append(Device.texts[21]).toString();
            }
            pendingItems.addElement(Device.texts[8]);
            if (Device.soundPresent) {
                pendingItems.addElement(soundItem);
            }
            pendingItems.addElement(Device.texts[126]);
            pendingItems.addElement(Device.texts[12]);
            pendingItems.addElement(Device.texts[81]);
            pendingItems.addElement(Device.texts[10]);
            if (Device.multiLanguage && !Device.langForced) {
                pendingItems.addElement(Device.texts[131]);
            }
            String[] items = new String[pendingItems.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = (String) pendingItems.elementAt(i);
            }
            setMenuItems(items, false);
            rebuildMenu = false;
        }
        drawMenu(graphics, lineOffset);
    }

    /**
     * Draws each item centred at top + its offset + 20. The selected item first gets a
     * highlightColor bar of line height + 4, starting at top + offset + line height + 18.
     */
    public final void drawMenu(Graphics graphics, int top) {
        graphics.setClip(0, 0, Device.screenWidth, Device.screenHeight);
        for (int i = 0; i < menuItems.length; i++) {
            if (i == selectedIndex) {
                graphics.setColor(Device.highlightColor);
                graphics.fillRect(0, top + menuItemY[i] + Device.getLineHeight(Device.defaultFont) + 18, Device.screenWidth,
                        Device.getLineHeight(Device.defaultFont) + 4);
                Device.drawCenteredDefault(graphics, menuItems[i], top + menuItemY[i] + 20);
            } else {
                Device.drawCenteredDefault(graphics, menuItems[i], top + menuItemY[i] + 20);
            }
        }
        graphics.setClip(0, 0, Device.screenWidth, Device.screenHeight);
    }

    /**
     * Releases the menus and sprites and drops the singleton, so the next getInstance builds a new
     * object and reloads the icons. exiting is set on the old object so that any render through a
     * kept reference stops after the background.
     */
    public final void reset() {
        if (instance != null) {
            instance.exiting = true;
            instance.menuItems = null;
            instance.menuItemY = null;
            instance.sprites = null;
        }
        instance = null;
        System.gc();
    }

    /**
     * Moves the selection up, wrapping from 0 to the last item, and scrolls text up one line but
     * not below 0; both happen on each call because the same keys serve menus and scrollable text.
     * Example: textScroll 1 fails the 1 - 1 > 0 test and is set to 0.
     */
    private void selectPrevious() {
        if (selectedIndex > 0) {
            selectedIndex--;
        } else if (menuItems != null && menuItems.length > 0) {
            selectedIndex = (byte) (menuItems.length - 1);
        }
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        if (textScroll - 1 > 0) {
            textScroll--;
            return;
        }
        textScroll = 0;
    }

    /**
     * Moves the selection down, wrapping past the last item to 0 (also when menuItems is null),
     * and scrolls text down one line up to textScrollMax. Example: max 13 and scroll 12 fail 13 <
     * 13, so scroll is set to 13.
     */
    private void selectNext() {
        if (menuItems != null && selectedIndex < menuItems.length - 1) {
            selectedIndex++;
        } else {
            selectedIndex = 0;
        }
        if (textScroll + 1 < textScrollMax) {
            textScroll++;
            return;
        }
        textScroll = textScrollMax;
    }

    /**
     * Handles the back key. Screens 10, 15, 38, 40, 41, 42, 43, 44, 47, and 49 before setup ignore
     * it. The others clear scroll and menu state, then: 2 returns to the main menu only when
     * opened from it; 3 saves first and 48 marks the tutorial seen; 39, 3 and 45 go to the main
     * menu; the rest pop the stack, or open the exit prompt when nothing lies under them.
     */
    public final void goBack() {
        if (states[0] != 10 && states[0] != 15 && states[0] != 15 && states[0] != 42 && states[0] != 47
                && states[0] != 38 && states[0] != 41 && states[0] != 44 && (states[0] != 49 || initialized)
                && states[0] != 43 && states[0] != 40) {
            reflowNeeded = true;
            textScrollMax = 0;
            selectedIndex = 0;
            textScroll = 0;
            rebuildMenu = true;
            // menuItems is dropped, and the next menu draw fills it again.
            menuItems = null;
            if (states[0] == 2) {
                if (states.length > 1 && states[1] == 0 && states[0] == 2) {
                    needsRefresh = false;
                    setState((byte) 0);
                }
                return;
            }
            if (states[0] == 3) {
                Device.saveGameData();
            }
            if (states[0] == 48) {
                Device.tutorialSeen = true;
            }
            if (states[0] != 39 && states[0] != 40 && states[0] != 15 && states[0] != 2 && states[0] != 3
                    && states[0] != 45) {
                // Example: {52, 0} pops to {0}, and {51, 3, 0} pops to {3, 0}.
                if (states.length > 1) {
                    if (states.length > 1) {
                        // Pop the current screen off the stack
                        byte[] buf = new byte[states.length - 1];
                        for (int i = 0; i < buf.length; i++) {
                            buf[i] = states[i + 1];
                        }
                        states = buf;
                        return;
                    }
                    setState((byte) 10);
                    return;
                }
                // A screen with nothing under it leads to the exit prompt, pushed above it.
                setState((byte) 10);
                return;
            }
            setState((byte) 0);
            return;
        }
    }

    /**
     * Input entry point. Key 53 acts like 6, the confirm key here, and 7 is back; 1/50 and 2/56
     * move up and down, while on character select 3/52 step back and 4/54 step forward. The intro
     * skip runs first, then back and text scrolling for all screens, then each screen's own case;
     * screens 0, 3, 10 and 51 continue to the shared menu handling at the end.
     */
    public final void onKeyPressed(int key) {
        if (key == 53) {
            key = 6;
        }
        Device.idleTime = 0L;
        // The arrows stay hidden until the next drawTextBox decides again.
        showScrollArrows = false;
        try {
            // A key in phase 2 jumps to phase 3. When images[2] exists, the check below then goes
            // straight to the main menu in the same call, without the language check update()
            // makes on its way out.
            if (states[0] == 14 && phase == 2) {
                phase = 3;
                // Without images[2], the sprites are rewound to step 0 and update() ends the intro
                // on its next tick.
                if (images[2] == null) {
                    for (int i = 0; i < sprites.length; i++) {
                        sprites[i].sequenceStep = 0;
                    }
                }
            }
            if (states[0] == 14 && phase == 3 && images[2] != null) {
                setState((byte) 0);
                return;
            }
            // Back works on every screen except the main menu, where key 7 does nothing.
            if (key == 7 && states[0] != 0) {
                goBack();
                return;
            }
            // While text scrolls (textScrollMax not 0), up and down are taken here before any
            // screen's own handling.
            if (textScrollMax != 0) {
                switch (key) {
                    case 1:
                    case 50:
                        selectPrevious();
                        return;
                    case 2:
                    case 56:
                        selectNext();
                        return;
                    default:
                        break;
                }
            }
            if (key == 53) {
                key = 6;
            }
            // Cases that return handle the key fully; cases that break (0, 3, 10, 51) go on to the
            // shared menu handling below.
            switch (states[0]) {
                case 0:
                case 3:
                case 51:
                    break;
                case 1:
                    {
                        byte choice = this.iconIndex;
                        // Grid moves: up from 2 or 3 goes to 0 or 1 and down does the reverse;
                        // 3/52 step down, wrapping 0 to 3, and 4/54 step up, wrapping 3 to 0.
                        // Example: from 1, key 4 gives 2.
                        switch (key) {
                            case 1:
                            case 50:
                                if (choice == 2) {
                                    choice = 0;
                                    break;
                                }
                                if (choice == 3) {
                                    choice = 1;
                                }
                                break;
                            case 2:
                            case 56:
                                if (choice == 0) {
                                    choice = 2;
                                    break;
                                }
                                if (choice == 1) {
                                    choice = 3;
                                }
                                break;
                            case 3:
                            case 52:
                                if (choice > 0) {
                                    choice--;
                                    break;
                                }
                                if (choice == 0) {
                                    choice = 3;
                                }
                                break;
                            case 4:
                            case 54:
                                choice++;
                                if (choice > 3) {
                                    choice = 0;
                                }
                                break;
                            case 6:
                            case 53:
                                Resources.stopSong();
                                // Outside arcade and extra mode, select only records the choice as
                                // the opponent icon. In arcade and extra mode the fight starts with
                                // the chosen character and a random different opponent.
                                if (!Device.arcadeMode && !Device.extraMode) {
                                    Device.rightIndex = this.iconIndex;
                                    Device.matchRequested = true;
                                    break;
                                }
                                Device.setFighters(this.iconIndex);
                                Device.startTime = System.currentTimeMillis();
                                // Pick a random opponent other than the player's character
                                pendingChoice = (byte) Device.randomRange(0, 3);
                                while (pendingChoice == Device.leftIndex) {
                                    pendingChoice = (byte) Device.randomRange(0, 3);
                                }
                                Device.rightIndex = pendingChoice;
                                Device.matchRequested = true;
                                break;
                            default:
                                break;
                        }
                        this.iconIndex = choice;
                        return;
                    }
                case 2:
                    // After a match (states[1] not 0), confirm returns to the main menu. Otherwise
                    // in arcade mode confirm counts a win, raises difficulty on every second win
                    // up to 2, and requests the next match: winCount 1 becomes 2, so difficulty 0
                    // becomes 1.
                    if (states.length > 1 && states[1] != 0 && key == 6) {
                        needsRefresh = false;
                        setState((byte) 0);
                        return;
                    }
                    if (Device.arcadeMode && key == 6) {
                        Device.winCount++;
                        if (Device.winCount % 2 == 0 && Device.difficulty < 2) {
                            Device.difficulty++;
                        }
                        Device.matchRequested = true;
                    }
                    return;
                case 4:
                case 5:
                case 13:
                    // Reached only while textScrollMax is 0, because the scroll block above
                    // returns first otherwise.
                    switch (key) {
                        case 1:
                        case 50:
                            if (textScroll < textScrollMax) {
                                textScroll++;
                                return;
                            }
                            return;
                        case 2:
                        case 56:
                            if (textScroll > 0) {
                                textScroll--;
                            }
                            return;
                        default:
                            return;
                    }
                case 10:
                    // Confirm saves first, then the shared handling runs the selected item, where
                    // texts[3] closes the app.
                    if (key == 6) {
                        Device.saveGameData();
                    }
                    break;
                case 15:
                case 41:
                    if (key == 6) {
                        // While keyLatched is set, confirm opens the high-score table (2) and
                        // clears the latch.
                        if (keyLatched) {
                            setState((byte) 2);
                            keyLatched = false;
                            return;
                        }
                        // Here arcade mode raises difficulty on every third win, up to 2: winCount
                        // 2 becomes 3 and difficulty rises.
                        if (Device.arcadeMode) {
                            Device.winCount++;
                            if (Device.winCount % 3 == 0 && Device.difficulty < 2) {
                                Device.difficulty++;
                            }
                            Device.matchRequested = true;
                            return;
                        }
                        // A running story outside extra mode starts the next match with the
                        // player's character; anything else returns to the main menu.
                        if (Device.storyStarted && !Device.extraMode) {
                            Device.setFighters(Device.playerCharacter());
                            Device.matchRequested = true;
                            return;
                        }
                        setState((byte) 0);
                    }
                    return;
                case 38:
                    // Confirm leads from 38 to 44, and 44 then goes to 41 when an unlock is
                    // pending, otherwise to the next match.
                    if (key == 6) {
                        setState((byte) 44);
                    }
                    return;
                case 39:
                    if (key == 6) {
                        Device.matchRequested = true;
                    }
                    return;
                case 40:
                case 47:
                    if (key == 6) {
                        if (!Device.arcadeMode && !Device.extraMode) {
                            // Story mode: before the final stage the opponent screen (39) follows.
                            // The final stage shows 43 and resets progress. gameOver is cleared
                            // on both paths.
                            if (!Device.gameOver && Device.stage < 4) {
                                setState((byte) 39);
                                if (Device.storyStarted) {
                                    Device.setFighters(Device.playerCharacter());
                                }
                                return;
                            }
                            // Reached with gameOver set or with stage 4 or above: without gameOver
                            // this still opens 39; with it, 43 follows and progress is reset.
                            if (!Device.gameOver) {
                                setState((byte) 39);
                                if (Device.storyStarted) {
                                    Device.setFighters(Device.playerCharacter());
                                }
                            } else {
                                setState((byte) 43);
                                Device.resetProgress();
                            }
                            Device.gameOver = false;
                            return;
                        }
                        // A new best score is kept per character, indexed by leftIndex.
                        if (Device.totalScore > Device.scores[Device.leftIndex]) {
                            Device.scores[Device.leftIndex] = Device.totalScore;
                            needsRefresh = true;
                        }
                        // Arcade shows the stats screen (15); extra mode returns to the main menu.
                        if (Device.arcadeMode) {
                            setState((byte) 15);
                            return;
                        }
                        setState((byte) 0);
                    }
                    return;
                case 42:
                case 43:
                    if (key == 6) {
                        Device.lastStoryScore = 150000;
                        setState((byte) 0);
                    }
                    return;
                case 44:
                    if (key == 6) {
                        if (Device.unlockPending) {
                            setState((byte) 41);
                            Device.unlockPending = false;
                            return;
                        }
                        Device.playerCharacter();
                        Device.setFighters(Device.playerCharacter());
                        Device.matchRequested = true;
                    }
                    return;
                case 45:
                    // Confirm walks 45, 46 and 50 in turn. 50 then requests the match and sets
                    // storySeen, so later story starts skip these pages.
                    if (key == 6) {
                        setState((byte) 46);
                    }
                    return;
                case 46:
                    if (key == 6) {
                        setState((byte) 50);
                    }
                    return;
                case 48:
                    if (key == 6) {
                        // A tutorial reached through a story start goes on to the story pages (45)
                        // and turns demo mode off; otherwise it returns to options (3). Either way
                        // the game is saved and the flag cleared.
                        if (Device.tutorialFromStory) {
                            Device.tutorialSeen = true;
                            setState((byte) 45);
                            MatchScreen.demoMode = false;
                        } else {
                            setState((byte) 3);
                        }
                        Device.saveGameData();
                        Device.tutorialFromStory = false;
                    }
                    return;
                case 49:
                    // Confirm stores the language at selectedIndex, then goes to options if the
                    // main menu has been shown, else to the main menu. setState resets
                    // selectedIndex, and confirm then only reaches the default of the key switch
                    // below.
                    if (key == 6 || key == 53) {
                        Resources.setLanguage(Resources.languages[selectedIndex]);
                        if (initialized) {
                            setState((byte) 3);
                        } else {
                            setState((byte) 0);
                        }
                    }
                    switch (key) {
                        case 1:
                        case 50:
                            selectPrevious();
                            return;
                        case 2:
                        case 56:
                            selectNext();
                            return;
                        default:
                            return;
                    }
                case 50:
                    if (key == 6) {
                        Device.setFighters(Device.playerCharacter());
                        Device.matchRequested = true;
                        Device.storySeen = true;
                        Resources.stopSong();
                    }
                    return;
                case 52:
                    if (key == 6) {
                        startNewGame();
                    }
                    return;
                default:
                    return;
            }
            switch (key) {
                case 1:
                case 50:
                    selectPrevious();
                    return;
                case 2:
                case 56:
                    selectNext();
                    return;
                case 6:
                case 53:
                    // Items are matched by text in this order, so the earlier test wins when two
                    // texts are equal. texts[2] and texts[1] both lead to the story branch at the
                    // end of this block.
                    if (menuItems != null && menuItems[selectedIndex] != null) {
                        if (!menuItems[selectedIndex].equals(Device.texts[2]) && !menuItems[selectedIndex].equals(Device.texts[1])) {
                            if (menuItems[selectedIndex].equals(Device.texts[131])) {
                                selectedIndex = 0;
                                rebuildMenu = true;
                                setState((byte) 49);
                                return;
                            }
                            if (menuItems[selectedIndex].equals(Device.texts[17])) {
                                selectedIndex = 0;
                                rebuildMenu = true;
                                setState((byte) 3);
                                return;
                            }
                            if (menuItems[selectedIndex].equals(Device.texts[81])) {
                                Device.extraMode = false;
                                Resources.stopSong();
                                Device.tutorialFromStory = false;
                                startNewGame();
                                return;
                            }
                            if (menuItems[selectedIndex].equals(Device.texts[6])) {
                                selectedIndex = 0;
                                rebuildMenu = true;
                                goBack();
                                return;
                            }
                            if (menuItems[selectedIndex].equals(Device.texts[16])) {
                                selectedIndex = 0;
                                rebuildMenu = true;
                                setState((byte) 2);
                                return;
                            }
                            // Arcade and extra mode (below) both reset difficulty, wins and score
                            // and open character select at icon 0; only arcade also sets energy to
                            // 100 and clears extraMode.
                            if (menuItems[selectedIndex].equals(Device.texts[15])) {
                                Device.extraMode = false;
                                Device.arcadeEnergy = 100;
                                selectedIndex = 0;
                                Device.difficulty = 0;
                                Device.winCount = 0;
                                rebuildMenu = true;
                                setState((byte) 1);
                                this.iconIndex = 0;
                                Device.arcadeMode = true;
                                Device.totalScore = 0;
                                return;
                            }
                            if (menuItems[selectedIndex].equals(Device.texts[64])) {
                                selectedIndex = 0;
                                Device.difficulty = 0;
                                Device.winCount = 0;
                                rebuildMenu = true;
                                setState((byte) 1);
                                this.iconIndex = 0;
                                Device.arcadeMode = false;
                                Device.extraMode = true;
                                Device.totalScore = 0;
                                return;
                            }
                            if (menuItems[selectedIndex].equals(Device.texts[18])) {
                                selectedIndex = 0;
                                rebuildMenu = true;
                                setState((byte) 10);
                                return;
                            }
                            // Sound item text starts with the sound label followed by its state
                            if (menuItems[selectedIndex].length() >= Device.texts[19].length()
                                    && menuItems[selectedIndex].substring(0, Device.texts[19].length()).equals(Device.texts[19])) {
                                // Turning sound on restarts song 0. Both directions stop the
                                // current song, rebuild the options list so the on/off word
                                // updates, and save.
                                Device.soundDefault = !Device.soundDefault;
                                if (!Device.soundDefault) {
                                    Resources.stopSong();
                                } else {
                                    Resources.stopSong();
                                    Resources.playSong(0);
                                }
                                rebuildMenu = true;
                                Device.saveGameData();
                                return;
                            }
                            if (menuItems[selectedIndex].equals(Device.texts[126])) {
                                textScroll = 0;
                                textScrollMax = 0;
                                selectedIndex = 0;
                                rebuildMenu = true;
                                setState((byte) 51);
                                return;
                            }
                            if (menuItems[selectedIndex].equals(Device.texts[8])) {
                                textScroll = 0;
                                textScrollMax = 0;
                                selectedIndex = 0;
                                rebuildMenu = true;
                                setState((byte) 4);
                                return;
                            }
                            if (menuItems[selectedIndex].equals(Device.texts[12])) {
                                textScroll = 0;
                                textScrollMax = 0;
                                selectedIndex = 0;
                                rebuildMenu = true;
                                setState((byte) 5);
                                return;
                            }
                            if (menuItems[selectedIndex].equals(Device.texts[10])) {
                                textScroll = 0;
                                textScrollMax = 0;
                                selectedIndex = 0;
                                rebuildMenu = true;
                                setState((byte) 13);
                                return;
                            }
                            if (menuItems[selectedIndex].equals(Device.texts[3])) {
                                // On the reset prompt (51), texts[3] erases progress, marks the
                                // tutorial unseen, saves and returns to options. Elsewhere (exit
                                // prompt 10) it saves and closes the app.
                                if (states[0] == 51) {
                                    Device.tutorialSeen = false;
                                    Device.resetProgress();
                                    Device.saveGameData();
                                    Device.totalScore = 0;
                                    selectedIndex = 0;
                                    rebuildMenu = true;
                                    setState((byte) 3);
                                    return;
                                }
                                Device.saveGameData();
                                phase = 0;
                                KOF2Dbi.instance.destroyApp(true);
                                return;
                            }
                            if (menuItems[selectedIndex].equals(Device.texts[4])) {
                                // On 51, texts[4] pops back to options through goBack; on 10 it
                                // returns to the main menu and leaves the switch by break.
                                if (states[0] == 51) {
                                    selectedIndex = 0;
                                    goBack();
                                    return;
                                }
                                rebuildMenu = true;
                                selectedIndex = 0;
                                setState((byte) 0);
                                break;
                            }
                            return;
                        }
                        // Story start (texts[2] or texts[1]) clears modes, difficulty and score,
                        // then shows the tutorial (52) if it was not seen, the story pages (45) if
                        // they were not seen, or requests the match directly. storyStarted is set
                        // in all three cases.
                        selectedIndex = 0;
                        Device.winCount = 0;
                        rebuildMenu = true;
                        Device.extraMode = false;
                        Device.difficulty = 0;
                        this.iconIndex = 0;
                        Device.arcadeMode = false;
                        Device.totalScore = 0;
                        if (!Device.tutorialSeen) {
                            setState((byte) 52);
                            Device.tutorialFromStory = true;
                        } else if (!Device.storySeen) {
                            setState((byte) 45);
                        } else {
                            Resources.stopSong();
                            Device.setFighters(Device.playerCharacter());
                            Device.matchRequested = true;
                        }
                        Device.storyStarted = true;
                        return;
                    }
                    return;
                default:
                    break;
            }
        } catch (Throwable e) {
            // Errors while handling a key press are ignored
        }
    }

    /**
     * Menus act on presses only.
     */
    public final void onKeyReleased(int key) {
    }

    /**
     * Fresh game: the player starts as icon 0 against icon 1 from stage 0, and the switch request
     * is set for Device.run to pick up.
     */
    private void startNewGame() {
        selectedIndex = 0;
        rebuildMenu = true;
        Device.leftIndex = 0;
        Device.rightIndex = 1;
        Device.matchRequested = true;
        MatchScreen.demoMode = true;
        MatchScreen.stageIndex = 0;
        Resources.stopSong();
    }

    /**
     * Sleeps 5 ms on the calling thread; an interruption just ends the wait.
     */
    public final void delay(int time) {
        int waited = 0;
        try {
            Thread.sleep(5L);
            return;
        } catch (Exception e) {
            return;
        }
    }
}
