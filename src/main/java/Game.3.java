/*
 * Runs a full-screen game canvas: it turns key events into per-key counters, draws the splash,
 * help and credits screens, and releases and reloads game data in stages. The key event handlers
 * write to keyStates on the event thread, and updateKeys ages those counters once per frame; the
 * screens then act on a negative counter, which marks a release. updateLoading frees the current
 * level one step per call, so a progress bar can be drawn between steps, then calls loadGameData,
 * which reads tables from the "/b" archive into static fields. loadRoomData builds the per-room
 * node arrays from "/f", and findNeighbor searches those arrays by direction.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends FullCanvas implements Runnable {
    private static SpriteSheet font;
    private static int[] colorValues;
    private static int[] scoreValues;
    private static int[] pathValues;
    private static byte[] typeBytes;
    private static byte[] flagBytes;
    private static int[] limitValues;
    private static int[] speedValues;
    private static int[] timerValues;
    static byte[] frameBytes;
    private static byte[] stateBytes;
    static short[] animTable;
    private static short[] blockTable;
    static short[] drawOffsets;
    static short[] offsetTable;
    /**
     * Current screen code; 14 selects the help branch and 15 the credits branch of
     * updateTextScreen.
     */
    private static int screenState;
    private static int prevState;
    private static int nextState;
    /**
     * Phase of the text screen: 0 sets up, 1 draws and reads keys each frame, 4 leaves.
     */
    private static byte menuStep;
    private static int menuIndex;
    private static int savedMenuIndex;
    private static Image backgroundImage;
    private static boolean alternateMode;
    private static int itemCount;
    static Graphics screenGraphics;
    // Per-key press counters: positive while held, negative once released
    private static byte[] keyStates;
    /**
     * Index of the key whose counter was 1 when updateKeys last ran, so a press is reported for
     * one frame only; -1 when there is none.
     */
    private static int pressedKey;
    static long startTime;
    static long lastTime;
    static int frameCounter;
    static byte soundMode;
    /**
     * Order of the six menu entries; initMenuOrder swaps the first two in alternateMode.
     */
    private static int[] menuOrder;
    private static int blinkTimer;
    // Seven ints per node: x, y, exit mask, two packed values, two neighbour links
    static int[][] roomNodes;
    private static short[][] spawnPoints;
    private static short[][] itemPoints;
    private static short[][] enemyPoints;
    private static short[][] exitPoints;
    static short[][] pathPoints;
    private static short[][] linkPoints;
    static byte[][] mapData;
    static byte[][] mapFlags;
    /**
     * Byte 4 gives extraLayerIndex, and a negative value there skips the overlay tables.
     */
    private static byte[] configBytes;
    static boolean isRunning;
    private static int animFrameCount;
    /**
     * Progress of updateLoading, finished at 18; stepLoading also raises it while drawWhileLoading
     * is set.
     */
    private static int loadStep;
    private static boolean drawWhileLoading;
    private static String[] helpPages;
    static boolean gameStarted;
    static boolean gamePaused;
    static boolean gameFinished;
    static SpriteSheet[] sprites;
    static int cameraX;
    static int cameraY;
    static int currentLevel;
    private static boolean returningFromHelp;
    static Actor player;
    static Actor companion;
    static final int[] stageValues;
    static short spawnX;
    static short spawnY;
    private static long splashStartTime;
    static Actor focusActor;
    static Actor bossActor;
    static boolean levelComplete;
    static short levelTime;
    static boolean levelFailed;
    private static Overlay hudOverlay;
    private static Overlay messageOverlay;
    private static Overlay menuOverlay;
    public static int repaintFlags;
    private static boolean helpOnStartup;
    private static boolean showLoadingHint;
    private static short[][] overlayFrames;
    private static short[][] overlayTimes;
    private static short[][] overlayOffsets;
    private static short[][] tileAnims;
    static boolean saveExists;
    private static int extraLayerIndex;
    private static Actor[] actorPool;
    static final Actor[] actorLists;
    /**
     * Low five bits of each entry give the section whose nodes that room uses.
     */
    static byte[] roomSections;
    static int roomCount;
    private static int sectionCount;
    private static int[] scratchBuffer;
    static Actor cursorActor;

    // Draws the soft key labels; the middle label is not drawn
    private static void drawSoftKeys(int leftLabel, int middleLabel, int rightLabel) {
        // The arrow takes the place of a missing left label, except on the help, credits and state
        // 11 screens.
        if (leftLabel == -1 && screenState != 14 && screenState != 15 && screenState != 11) {
            drawArrow(5, 123, 6, 16776960, 16711680);
        }
        font.setPalette(0);
        if (leftLabel >= 0) {
            font.drawTextById(screenGraphics, leftLabel, 2, 128, 36);
        }
        if (rightLabel >= 0) {
            font.drawTextById(screenGraphics, rightLabel, 126, 128, 40);
        }
    }

    protected final synchronized void keyPressed(int keyCode) {
        byte key = mapKey(keyCode);
        // A key already counted as held ignores further press events, so repeated press events
        // can't restart its counter.
        if (keyStates[key] > 0) {
            return;
        }
        // A release that updateKeys has not yet consumed is dropped, so the key counts as freshly
        // pressed and reaches 1 below.
        if (keyStates[key] < 0) {
            keyStates[key] = 0;
        }
        // The cap keeps the signed byte below its 127 limit.
        if (keyStates[key] < 126) {
            keyStates[key]++;
        }
    }

    // Repeats are ignored; held keys are counted in updateKeys()
    protected final synchronized void keyRepeated(int keyCode) {}

    protected final synchronized void keyReleased(int keyCode) {
        byte key = mapKey(keyCode);
        // Negating keeps the hold length as a release marker: a key held 10 frames goes from 10 to
        // -10. A release with no recorded press leaves 0.
        if (keyStates[key] > 0) {
            byte[] states = keyStates;
            states[key] = (byte) -states[key];
        }
    }

    // Maps a key code to an index into keyStates
    private byte mapKey(int keyCode) {
        // Game actions are tried first; if getGameAction throws, or the action matches none of
        // these, the raw key codes below decide.
        mapping: {
            int gameAction;
            try {
                if ((gameAction = getGameAction(keyCode)) == Canvas.UP) {
                    return 3;
                }
            } catch (Exception ex) {
                break mapping;
            }
            if (gameAction == Canvas.LEFT) {
                return 5;
            }
            if (gameAction == Canvas.RIGHT) {
                return 7;
            }
            if (gameAction == Canvas.DOWN) {
                return 9;
            }
            if (gameAction == Canvas.FIRE) {
                return 6;
            }
        }
        // Raw codes 1, 2, 5 and 6 share the indices of up, left, right and down.
        if (keyCode == 1) {
            return 3;
        }
        if (keyCode == 2) {
            return 5;
        }
        if (keyCode == 5) {
            return 7;
        }
        if (keyCode == 6) {
            return 9;
        }
        if (keyCode == Canvas.KEY_POUND) {
            return 12;
        }
        if (keyCode == Canvas.KEY_STAR) {
            return 11;
        }
        // Digit keys map to digit plus one, so 2, 4, 6 and 8 share the indices of up, left, right
        // and down, and 5 shares fire.
        if (keyCode == Canvas.KEY_NUM0) {
            return 1;
        }
        if (keyCode == Canvas.KEY_NUM1) {
            return 2;
        }
        if (keyCode == Canvas.KEY_NUM2) {
            return 3;
        }
        if (keyCode == Canvas.KEY_NUM3) {
            return 4;
        }
        if (keyCode == Canvas.KEY_NUM4) {
            return 5;
        }
        if (keyCode == Canvas.KEY_NUM5) {
            return 6;
        }
        if (keyCode == Canvas.KEY_NUM6) {
            return 7;
        }
        if (keyCode == Canvas.KEY_NUM7) {
            return 8;
        }
        if (keyCode == Canvas.KEY_NUM8) {
            return 9;
        }
        if (keyCode == Canvas.KEY_NUM9) {
            return 10;
        }
        // Left and right soft keys
        if (keyCode == -6) {
            return 13;
        }
        if (keyCode == -7) {
            return 14;
        }
        // Every unmapped key falls into slot 0, which is counted like any other slot.
        return 0;
    }

    // Advances the key counters once per frame and records the key pressed this frame
    private static void updateKeys() {
        pressedKey = -1;
        // Fifteen slots cover every index mapKey returns, 0 to 14.
        for (int key = 0; key < 15; key++) {
            if (keyStates[key] != 0) {
                // A release marker lasts only until this call, which clears it; screens must read
                // it before updateKeys runs again.
                if (keyStates[key] < 0) {
                    keyStates[key] = 0;
                } else if (keyStates[key] < 126) {
                    // A counter of 1 means the key went down since the last call. It is raised to
                    // 2 here, so the press is reported once, and held keys keep counting up to
                    // 126.
                    if (keyStates[key] == 1) {
                        pressedKey = key;
                    }
                    keyStates[key]++;
                }
            }
        }
    }

    private static void clearKeys() {
        for (int key = 0; key < 15; key++) {
            keyStates[key] = 0;
        }
    }

    private static void initMenuOrder() {
        // Only the first two entries depend on the mode; the other four are fixed.
        if (alternateMode) {
            menuOrder[0] = 1;
            menuOrder[1] = 0;
        } else {
            menuOrder[0] = 0;
            menuOrder[1] = 1;
        }
        menuOrder[2] = 2;
        menuOrder[3] = 5;
        menuOrder[4] = 6;
        menuOrder[5] = 7;
        itemCount = 6;
    }

    private static void applySoundSettings() {
        // Mode 2 turns sound off; modes 0 and 1 both keep it on.
        ResourceArchive.soundEnabled = soundMode != 2;
        ResourceArchive.updateVolume();
        if (ResourceArchive.soundEnabled && screenState == 5) {
            if (soundMode == 0) {
                ResourceArchive.playMusic(0);
            } else if (soundMode == 1) {
                ResourceArchive.playMusic(0);
            }
        }
        // On state 9, mode 0 plays track 1 and mode 1 plays track 6; on state 5 both modes play
        // track 0.
        if (ResourceArchive.soundEnabled && screenState == 9) {
            if (soundMode == 0) {
                ResourceArchive.playMusic(1);
                return;
            }
            if (soundMode == 1) {
                ResourceArchive.playMusic(6);
            }
        }
    }

    // Shows two timed splash messages, then moves on
    private static void drawSplash() {
        clearScreen();
        for (int i = 0; i < 3; i++) {
            // Draws three frames stacked at y 49, 64 and 79.
            sprites[6].paintFrame(screenGraphics, 5, 64 + 15 * (i - 1), 15, 0, 0, 0);
        }
        // Text 48 shows for the first five seconds and text 49 for the next five.
        if (System.currentTimeMillis() - splashStartTime < 5000L) {
            font.setPalette(1);
            font.drawWrapped(screenGraphics, 48, 64, 72, 3, 124);
        } else if (System.currentTimeMillis() - splashStartTime < 10000L) {
            font.setPalette(3);
            font.drawWrapped(screenGraphics, 49, 64, 64, 3, 124);
        }
        // After ten seconds the screen moves to state 12; nextState is set after changeState, so
        // it holds 15 whatever that call leaves in it.
        if (System.currentTimeMillis() - splashStartTime >= 10000L) {
            changeState(12);
            nextState = 15;
        }
    }

    // Paged help (state 14) and credits (state 15) screens
    private static void updateTextScreen() {
        // Set when help was opened from state 7; it switches colours, title and labels, and
        // sprites stay running.
        int inGame = 0;
        clearScreen();
        switch (menuStep) {
            case 0:
                // The set-up frame only resets the page and draws nothing; drawing starts on the
                // next call.
                if (screenState == 15) {
                    ResourceArchive.stopMusic(2);
                }
                menuIndex = 0;
                menuStep = 1;
                return;
            case 1:
                {
                    String version = ((MIDlet) GloftGRIO.instance).getAppProperty("MIDlet-Version");
                    if (screenState == 15) {
                        font.setPalette(5);
                        font.drawWrapped(screenGraphics, 151, 3, 5, 20, 124);
                        // Four credit lines per page
                        int first = 2 + (menuIndex << 2);
                        int last = Math.min(first + 4, 144);
                        font.setPalette(0);
                        for (int line = first; line < last; line++) {
                            font.setPalette(0);
                            String text;
                            if (line == 5) {
                                text = ResourceArchive.getString(5) + " " + version;
                            } else {
                                text = ResourceArchive.getString(line);
                            }
                            font.drawWrappedString(screenGraphics, text, 64, 15 + (line - first) * 22, 17, 120);
                        }
                        int page = menuIndex + 1;
                        font.setPalette(0);
                        font.drawString(screenGraphics, page + "/" + 36, 64, 123, 3);
                    } else {
                        if (prevState == 7) {
                            inGame = 1;
                        }
                        font.setPalette(inGame != 0 ? 1 : 5);
                        font.drawWrapped(screenGraphics, inGame != 0 ? 4 : 9, 3, 5, 20, 124);
                        if (inGame == 0) {
                            SpriteSheet.suspendAll();
                        }
                        // Each help page is a title and a body
                        int pageStart = menuIndex << 1;
                        if (inGame != 0) {
                            font.setPalette(-2);
                        }
                        font.drawString(screenGraphics, helpPages[pageStart], 64, 24, 3);
                        font.setPalette(inGame != 0 ? 1 : 0);
                        font.drawWrappedString(screenGraphics, helpPages[pageStart + 1], 64,
                                helpPages[pageStart + 1].length() > 100 ? 36 : 54, 1, 124);
                        int page = menuIndex + 1;
                        font.drawString(screenGraphics, page + "/" + 2, 64, 123, 3);
                    }
                    int leftLabel;
                    int middleLabel;
                    int rightLabel;
                    // After startup help only the left soft key leaves; otherwise the right soft
                    // key does, labelled 17 or 18 for help and 146 for credits.
                    if (helpOnStartup) {
                        leftLabel = 145;
                        middleLabel = -1;
                        rightLabel = -1;
                    } else {
                        leftLabel = -1;
                        middleLabel = -1;
                        rightLabel = screenState == 14 ? inGame != 0 ? 17 : 18 : 146;
                    }
                    drawSoftKeys(leftLabel, middleLabel, rightLabel);
                    // Up and down page through the text
                    if (keyStates[3] < 0) {
                        if (--menuIndex < 0) {
                            menuIndex = 0;
                        }
                    } else if (keyStates[9] < 0) {
                        if (screenState == 15 && menuIndex + 1 < 36 || screenState == 14 && menuIndex + 1 < 2) {
                            menuIndex++;
                        } else {
                            if (screenState == 15) {
                                menuIndex = 35;
                            }
                            if (screenState == 14) {
                                menuIndex = 1;
                            }
                        }
                    }
                    if (helpOnStartup) {
                        if (keyStates[13] < 0) {
                            menuStep = 4;
                            if (helpOnStartup) {
                                ResourceArchive.playMusic(0);
                            }
                        }
                    } else if (keyStates[14] < 0) {
                        menuStep = 4;
                        if (helpOnStartup) {
                            ResourceArchive.playMusic(0);
                        }
                    }
                    if (menuIndex != 0) {
                        // blinkTimer % 6 / 2 runs 0, 0, 1, 1, 2, 2, so the arrows bob by up to two
                        // pixels. The up arrow shows after the first page and the down arrow while
                        // more pages follow.
                        drawArrow(64, 10 - blinkTimer % 6 / 2, -6, 16777215, 16711680);
                    }
                    if (screenState == 15 && menuIndex < 35 || screenState == 14 && menuIndex < 1) {
                        drawArrow(64, 118 + blinkTimer % 6 / 2, 6, 16777215, 16711680);
                    }
                    blinkTimer++;
                    return;
                }
            case 4:
                // Returning to the game resumes sprites and sets every repaint flag so the whole
                // game screen is redrawn.
                if (prevState == 7) {
                    SpriteSheet.resumeAll();
                    repaintFlags |= 0xff;
                    returningFromHelp = true;
                    resumeState(9);
                    menuIndex = 3;
                    menuStep = 1;
                    menuIndex = 0;
                    return;
                }
                // Otherwise state 5 is entered with nextState chosen by the source: 1 after
                // startup help, 6 after credits, 5 after help. The saved menu position is then
                // restored.
                ResourceArchive.stopMusic(1);
                if (helpOnStartup) {
                    nextState = 1;
                    helpOnStartup = false;
                } else if (screenState == 15) {
                    nextState = 6;
                } else {
                    nextState = 5;
                }
                changeState(5);
                menuIndex = savedMenuIndex;
                break;
            default:
                break;
        }
    }

    private void loadGameData() {
        // Each stepLoading call raises loadStep only when drawWhileLoading is set, so the progress
        // bar then jumps ahead during this load.
        stepLoading();
        if (!drawWhileLoading) {
            ResourceArchive.stopMusic(1);
        }
        stepLoading();
        ResourceArchive.open("/b");
        // Entries 0 to 2 each hold several tables, and the fields below are slices of them by
        // fixed index.
        byte[][] byteTables = ResourceArchive.readByteTables(0);
        short[][] shortTables = ResourceArchive.readShortTables(1);
        int[][] intTables = ResourceArchive.readIntTables(2);
        configBytes = ResourceArchive.readBytes(7);
        extraLayerIndex = configBytes[4];
        if (extraLayerIndex >= 0) {
            // The overlay tables sit at entries shifted by extraLayerIndex.
            overlayFrames = ResourceArchive.readShortTables(3 + extraLayerIndex);
            overlayTimes = ResourceArchive.readShortTables(4 + extraLayerIndex);
            overlayOffsets = ResourceArchive.readShortTables(5 + extraLayerIndex);
        }
        tileAnims = ResourceArchive.readShortTables(6);
        mapData = ResourceArchive.readByteTables(8);
        mapFlags = ResourceArchive.readByteTables(9);
        Actor.frames = ResourceArchive.readShortTables(10);
        // Fixed cell of the frame table, read once after the frames are loaded.
        animFrameCount = Actor.frames[2][6];
        Actor.sequences = ResourceArchive.readShortTables(11);
        stepLoading();
        Actor.widths = shortTables[0];
        Actor.heights = shortTables[1];
        offsetTable = shortTables[3];
        animTable = shortTables[6];
        blockTable = shortTables[7];
        drawOffsets = shortTables[9];
        Actor.attributes = intTables[0];
        colorValues = intTables[1];
        pathValues = intTables[2];
        scoreValues = intTables[3];
        timerValues = intTables[4];
        speedValues = intTables[5];
        limitValues = intTables[6];
        typeBytes = byteTables[0];
        flagBytes = byteTables[1];
        frameBytes = byteTables[2];
        stateBytes = byteTables[3];
        // If no save can be read, the save state is reset instead.
        if (!loadSave(false)) {
            resetSave();
        }
        stepLoading();
        backgroundImage = ResourceArchive.loadImage("/a", 12);
        ResourceArchive.close();
        stepLoading();
        ResourceArchive.loadSounds("/n", 0, 0);
        System.gc();
    }

    // Releases the current level step by step, then reloads the game data
    private void updateLoading() {
        switch (loadStep) {
            case 0:
                // Each call runs one step and returns, so the progress bar is drawn between steps.
                SpriteSheet.suspendAll();
                // 255 forces the screen refresh after this step, so the frozen game screen is
                // drawn once.
                repaintFlags = 255;
                loadStep++;
                break;
            case 1:
                // Sprite slots 0 to 3 are kept; only 4 to 10 are dropped and reloaded.
                for (int slot = 4; slot < 11; slot++) {
                    sprites[slot] = null;
                }
                for (int slot = 0; slot < 40; slot++) {
                    actorPool[slot] = null;
                }
                for (int list = 0; list < 5; list++) {
                    Actor next;
                    for (Actor actor = actorLists[list]; actor != null; actor = next) {
                        // next is read before releaseActor, so the walk continues after the actor
                        // is handed back.
                        next = actor.next;
                        releaseActor(list, actor);
                    }
                    actorLists[list] = null;
                }
                clearActorData();
                scratchBuffer = null;
                player = null;
                companion = null;
                focusActor = null;
                bossActor = null;
                cursorActor = null;
                loadStep++;
                break;
            case 2:
                clearEffects();
                roomSections = null;
                clearTriggers();
                clearMessages();
                clearHud();
                loadStep++;
                menuStep = 0;
                break;
            case 3:
                hudOverlay = null;
                messageOverlay = null;
                menuOverlay = null;
                loadStep++;
                break;
            case 4:
                if (mapData != null) {
                    // Rows are cleared before the outer arrays so that nothing else still holding
                    // a row keeps the data alive.
                    for (int i = 0; i < mapData.length; i++) {
                        mapData[i] = null;
                    }
                    mapData = null;
                }
                if (mapFlags != null) {
                    for (int i = 0; i < mapFlags.length; i++) {
                        mapFlags[i] = null;
                    }
                    mapFlags = null;
                }
                if (roomNodes != null) {
                    for (int i = 0; i < roomCount; i++) {
                        roomNodes[i] = null;
                    }
                    roomNodes = null;
                }
                System.gc();
                spawnPoints = null;
                itemPoints = null;
                enemyPoints = null;
                exitPoints = null;
                pathPoints = null;
                linkPoints = null;
                overlayFrames = null;
                overlayTimes = null;
                overlayOffsets = null;
                tileAnims = null;
                Actor.frames = null;
                Actor.sequences = null;
                System.gc();
                ResourceArchive.releaseSounds(1, 2);
                loadStep++;
                break;
            case 5:
                loadGameData();
                loadStep++;
                break;
            // Steps 6 to 17 only advance the counter, so the bar runs on to 18.
            default:
                loadStep++;
                break;
        }
        if (repaintFlags == 255) {
            repaintFlags = 0;
            refreshScreen();
        }
        drawProgress(0, loadStep, 18);
        System.gc();
        // At 18 the screen switches to the queued state, and nextState is cleared so it is not
        // reused.
        if (loadStep >= 18) {
            menuIndex = 0;
            changeState(nextState);
            nextState = -1;
        }
    }

    private static void drawProgress(int unused, int step, int total) {
        screenGraphics.setColor(2652232);
        screenGraphics.fillRect(0, 110, 128, 16);
        screenGraphics.setColor(14741600);
        // Bar width is step * 128 / total; step 9 of 18 gives 64 pixels.
        screenGraphics.fillRect(0, 110, (step << 7) / total, 16);
        drawLoadingAnimation();
        // Text is skipped until the font and strings exist, since the bar is also drawn before
        // they are loaded.
        if (font != null && ResourceArchive.texts != null) {
            if (showLoadingHint && screenState == 6) {
                font.setPalette(1);
                font.drawWrapped(screenGraphics, 364, 64, 10, 3, 124);
            }
            font.setPalette(0);
            font.drawTextById(screenGraphics, 0, 64, 125, 33);
        }
    }

    // Counts a loading step and repaints when progress is shown while loading
    private void stepLoading() {
        if (drawWhileLoading) {
            loadStep++;
            // serviceRepaints makes the paint happen now, so progress shows during the blocking
            // load.
            repaint();
            serviceRepaints();
        }
    }

    // Reads the point tables and room nodes of one section set from "/f"
    private static void loadRoomData(int entry) {
        // Each section starts with a record total, then blocks of type, record count and field
        // count bytes, then 16-bit little-endian fields. The block loop advances by each block's
        // record count, so the leading byte counts records, not blocks.
        short[][][] tables = new short[12][][];
        // Shorts kept per record for each table type; type 0 goes to roomNodes instead.
        int[] recordSizes = {-1, -1, 3, 5, 5, 4, 3, 6, 6, 5, 4, 3};
        short[] values = new short[11];
        short[] target = null;
        byte[] data;
        int pos;
        int section;
        try {
            ResourceArchive.open("/f");
            data = ResourceArchive.readEntry(entry);
            ResourceArchive.close();
            pos = 0;
            section = 0;
        } catch (Exception ex) {
            return;
        }
        while (pos < data.length) {
            byte blockCount = data[pos++];
            short count;
            for (int block = 0; block < blockCount; block += count) {
                short type = (short) (data[pos++] & 0xff);
                count = (short) (data[pos++] & 0xff);
                short fieldCount = (short) (data[pos++] & 0xff);
                if (type == 0) {
                    // roomCount, sectionCount and roomSections must be set before this runs.
                    if (roomNodes == null) {
                        roomNodes = new int[roomCount][];
                    }
                } else {
                    if (tables[type] == null) {
                        tables[type] = new short[sectionCount][];
                    }
                    tables[type][section] = new short[count * recordSizes[type]];
                    target = tables[type][section];
                }
                for (short record = 0; record < count; record++) {
                    for (short field = 0; field < fieldCount; field++) {
                        // Low byte first: bytes 0x34 then 0x12 give 0x1234.
                        values[field] = (short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
                    }
                    if (type == 0) {
                        for (int room = 0; room < roomCount; room++) {
                            // Every room that uses this section gets its own copy of the nodes,
                            // moved by that room's position.
                            if ((roomSections[room] & 0x1f) == section) {
                                if (roomNodes[room] == null) {
                                    roomNodes[room] = new int[count * 7];
                                }
                                // A zero x marks an unfilled node, so a node is filled only once.
                                if (roomNodes[room][record * 7] == 0) {
                                    roomNodes[room][record * 7] = values[0] + roomX(room);
                                    roomNodes[room][record * 7 + 1] = values[1] + roomY(room);
                                    // Four values, each offset by 128, are packed one per byte; -3
                                    // becomes 125.
                                    roomNodes[room][record * 7 + 3] = (values[3] + 128 & 0xff) << 24 | (values[2] + 128 & 0xff) << 16
                                            | (values[5] + 128 & 0xff) << 8 | values[4] + 128 & 0xff;
                                    roomNodes[room][record * 7 + 4] = (values[6] + 128 & 0xff) << 24 | (values[7] + 128 & 0xff) << 16
                                            | (values[8] + 128 & 0xff) << 8 | values[9] + 128 & 0xff;
                                    roomNodes[room][record * 7 + 2] = values[10] & 0xff;
                                    // Neighbour links start at -1, meaning none.
                                    roomNodes[room][record * 7 + 5] = -1;
                                    roomNodes[room][record * 7 + 6] = -1;
                                }
                            }
                        }
                    } else {
                        target[record * recordSizes[type]] = values[0];
                        target[record * recordSizes[type] + 1] = values[1];
                        switch (type) {
                            case 2:
                            case 3:
                            case 5:
                            case 9:
                            case 11:
                                for (short field = 2; field < fieldCount; field++) {
                                    target[record * recordSizes[type] + field] = values[field];
                                }
                                break;
                            case 4:
                                target[record * 5 + 2] = values[2];
                                target[record * 5 + 3] = values[3];
                                target[record * 5 + 4] = values[4];
                                break;
                            case 6:
                                // Fields 2 and 3 are merged into one short: the low byte of field
                                // 2 and field 3 shifted up eight bits.
                                target[record * 3 + 2] = (short) (values[2] & 0xff | values[3] << 8);
                                break;
                            case 10:
                                target[(record << 2) + 2] = (short) (values[2] | values[3] << 8);
                                target[(record << 2) + 3] = values[4];
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            // Each pass of the outer loop reads one section.
            section++;
        }
        spawnPoints = tables[2];
        itemPoints = tables[3];
        enemyPoints = tables[5];
        exitPoints = tables[6];
        pathPoints = tables[9];
        linkPoints = tables[10];
        System.gc();
    }

    // Finds the closest node in the given direction; returns node index and room packed, or -1
    private static short findNeighbor(int room, int offset, int direction) {
        // Direction d uses bit 2*d of the exit mask; a direction without an exit has no neighbour.
        if ((roomNodes[room][offset + 2] & 1 << (direction << 1)) == 0) {
            return -1;
        }
        int x = roomNodes[room][offset];
        int y = roomNodes[room][offset + 1];
        int bestDistance = 268435455;
        byte best = -1;
        byte roomByte = (byte) room;
        for (int other = 0; other < roomNodes[room].length; other += 7) {
            if (other != offset) {
                int otherX = roomNodes[room][other];
                int otherY = roomNodes[room][other + 1];
                int distance;
                // Only nodes on the ray from this node count, compared by squared distance.
                if (!isOffAxis(direction, otherX, otherY, x, y)
                        && (distance = (otherX - x) * (otherX - x) + (otherY - y) * (otherY - y)) < bestDistance) {
                    bestDistance = distance;
                    best = (byte) (other / 7);
                }
            }
        }
        if (best == -1) {
            return -1;
        }
        // The node index goes in the low byte and the room in the high byte; node 3 in room 2
        // gives 0x0203.
        return (short) (best & 0xff | (roomByte & 0xff) << 8);
    }

    // True unless the point lies on the axis from the origin in the given direction
    private static boolean isOffAxis(int direction, int x, int y, int originX, int originY) {
        // Direction 0 is x increasing, 1 is y decreasing, 2 is x decreasing and 3 is y increasing;
        // a point at the origin counts as on the axis.
        switch (direction) {
            case 0:
                if (y == originY && x >= originX) {
                    break;
                }
                return true;
            case 1:
                if (x == originX && y <= originY) {
                    break;
                }
                return true;
            case 2:
                if (y == originY && x <= originX) {
                    break;
                }
                return true;
            case 3:
                if (x == originX && y >= originY) {
                    break;
                }
                return true;
            default:
                break;
        }
        return false;
    }

    private void loadSprite(int entry, int slot, int flags, int unused) {
        // A loaded slot is kept, so only the slots cleared in updateLoading are read again.
        if (sprites[slot] != null) {
            return;
        }
        byte[] data = ResourceArchive.readEntry(entry);
        sprites[slot] = new SpriteSheet();
        sprites[slot].load(data, 0, flags);
        stepLoading();
        SpriteSheet sprite;
        (sprite = sprites[slot]).buildImages();
        sprite.releaseData();
        System.gc();
    }
}
