/*
 * Game state for a MIDP canvas, kept in static fields and set to defaults by one static
 * initializer, together with the low-level helpers the game builds on. A small archive reader
 * opens one packed resource at a time, reads its header of entry offsets, seeks to an entry and
 * decodes little-endian bytes, shorts, ints or length-prefixed tables from it. Calls must come in
 * order: openArchive, then seekEntry or a reader, then closeArchive, because all of them share one
 * stream, its entry offsets and a position counter. Fixed-point math helpers cover a 256-unit sine
 * lookup, a 12-sector direction finder, an integer square root and a bounded random number.
 * loadTexts uses the reader to load one entry of the "/o" archive and index the zero bytes that
 * separate it into segments.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * All state is static, so this instance and the static helpers below share a single copy of it; it
 * runs as both the drawing surface and a Runnable.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Read once in the static initializer to derive spanX and spanY; both are final, so changing
     * blastScale later does not alter them.
     */
    static int blastScale;
    /**
     * Derived as 196608 / (2 * blastScale); with the default of 100 that is 196608 / 200 = 983
     * after integer division.
     */
    static final int spanX;
    private static int[] levelParams;
    /**
     * Derived as 65536 / (2 * blastScale); with the default of 100 that is 65536 / 200 = 327 after
     * integer division.
     */
    static final int spanY;
    private static byte[] levelData;
    private static int[] colorTable;
    private static byte[] tileData;
    private static byte[] spriteData;
    private static byte[] mapData;
    private static byte[] soundData;
    private static int[] animFrames2;
    static byte[] tileMap;
    private static byte[] colorData;
    static short[] coordTable;
    private static short[] frameDurations;
    static short[] doorPositions;
    static short[] enemyTypes;
    private static short[] itemPos;
    static short[] frameSizes;
    static short[] costTable;
    private static short[] buildCosts;
    /**
     * The only open archive stream: openArchive replaces it, seekEntry may reopen it, closeArchive
     * closes and clears it, and every read helper pulls bytes from it.
     */
    private static InputStream resourceStream;
    /**
     * Compared by reference in openArchive, so only the very same String object counts as the
     * archive already open.
     */
    private static String archiveName;
    /**
     * Offset count from the archive header; the last offset marks the end of the data, so
     * readEntry rejects indexes outside 0 to entryCount - 2.
     */
    private static int entryCount;
    /**
     * Absolute byte position of each entry from the start of the stream, header included, so two
     * neighbouring offsets give an entry's length and their difference gives the bytes to skip.
     */
    private static int[] entryOffsets;
    /**
     * Index of the entry at which the stream is positioned; after a seek it becomes the sought
     * index plus one because the caller is expected to read the whole entry.
     */
    private static int currentEntry;
    private static Random random;
    /**
     * The sine table, read in loading step 0; looked up with angle & 255, so one full turn is 256
     * units and any angle, negative ones included, wraps into the table.
     */
    private static int[] sineTable;
    /**
     * Segment count of textBytes as computed by loadTexts; it is held at 0 while a load is in
     * progress.
     */
    private static short textCount;
    /**
     * Raw bytes of the entry loaded by loadTexts; zero bytes in it act as separators.
     */
    private static byte[] textBytes;
    /**
     * Filled by loadTexts: slots from 1 upward hold the positions of the zero bytes in textBytes in
     * order, and slot textCount + 1 holds textBytes.length as an end marker.
     */
    private static int[] textOffsets;
    /**
     * Index of the entry now held in textBytes; loadTexts returns at once when asked for this index
     * again.
     */
    private static int loadedText;
    private static boolean musicEnabled;
    private static int currentSound;
    private static Player musicPlayer;
    private static ByteArrayInputStream[] soundStreams;
    /**
     * Standard MIME types for media players, in the order tone sequence, WAV, MIDI, AMR.
     */
    private static String[] mimeTypes;
    private static int pendingSound;
    private static int loadedMap2;
    private static boolean inputLocked;
    private static byte[] cutsceneData;
    private static int currentMusic;
    private static int gameState;
    private static int busyFlag;
    private static int nextState;
    private static byte subState;
    static int cursor;
    private static boolean redrawNeeded2;
    private static boolean gamePaused;
    private static int activeSlot;
    private static boolean dirty2;
    private static String statusText;
    static boolean bloodEnabled;
    static boolean copEnabled;
    private static Sprite bgLayer;
    private static Sprite backdropSprite;
    private static boolean unlocked;
    private static boolean adPending;
    private static Image splashImage;
    private static Sprite dialogBox;
    private static int trackIndex;
    private static boolean hidden;
    private static int cursorY;
    private static boolean backPending;
    static Graphics screenGraphics;
    private static long lastUpdate;
    static byte[] keyStates;
    private static byte[] prevKeyStates;
    private static int lastKeyCode;
    private static boolean displayPending;
    private static boolean hidden2;
    private static boolean painting;
    private static long lastFrameTime;
    private boolean dirty;
    static long frameTime;
    static long pauseTime;
    private static long lastFrameTime2;
    private static long elapsedTicks;
    private static int cameraX2;
    private static long lastPaintTime;
    private static long maxFrameTime;
    private static boolean hasSave;
    private static boolean hasOptionFour;
    private static int[] menuOrder;
    private static int heroX;
    private static byte[] heroSteps;
    private static byte audioMode;
    private static int frameCounter;
    private static boolean redrawNeeded;
    private static int animTimer;
    private static int heroY;
    private static int heroFrame;
    private static int heroState;
    private static int frameDelay;
    private static int missCount;
    private static int bonusCount;
    private static int bombCount;
    static int[][] frameOffsets;
    static int[][] frameLengths;
    private static short[][] mapLayers;
    private static short[][] collisionLayers;
    private static short[][] spawnTables;
    private static short[][] pathTables;
    private static short[][] waveTables;
    private static short[][] triggerTables;
    static short[][] spriteFrames;
    static short[][] spriteModules;
    private static short[][] animSequences;
    static byte[][] textBlocks;
    static byte[][] dialogBlocks;
    private static byte[] paletteData;
    private static int[] levelSizes;
    private static String[] resourceNames;
    private static byte[] imageFlags;
    private static byte[][] imageData;
    private static boolean[] imageLoaded;
    private static byte[][] paletteBlocks;
    static int loadedLevel;
    static short[][] levelObjects;
    private static int loadStep;
    private static boolean fullRedraw;
    static boolean levelReady;
    static Sprite[] spriteSheets;
    static int viewX;
    static int viewY;
    private static int viewWidth;
    static int worldWidth;
    private static int worldHeight;
    static boolean scrolling;
    static int scrollX;
    static int scrollY;
    private static int scrollSpeed;
    private static int enemyCount;
    private static int enemyLimit;
    private static long spawnTime;
    private static boolean hudVisible;
    public static boolean repaintRequested;
    private static boolean menuVisible;
    public static boolean fullscreen;
    private static Graphics offscreenGraphics;
    private static boolean softKeysVisible;
    private static int barColor;
    private static boolean showSoftKeys;
    private static int[] softKeyLabels;
    public static boolean touchEnabled;
    private static int touchState;
    private static boolean[] keyPressed;
    private static int[] arrowKeys;
    private static int[] numberKeys;
    private static int dragStartX;
    private static int dragStartY;
    private static boolean jumpHeld;
    private static boolean downtownSelected;
    private static int menuCursor;
    static Sprite2 player;
    static Sprite2 savedPlayer;
    static byte cameraRotation;
    static byte currentMode;
    static byte cursorX2;
    static byte bulletDir;
    static byte itemAnim;
    static short bonus;
    static final int[] actionTimers;
    static short cooldownValue;
    static int ammoCount2;
    static Sprite2 currentTarget;
    static Sprite2 riddenUnit;
    static Sprite2 approachTarget;
    private static Sprite2 aimTarget;
    private static Sprite2 focus;
    static int currentZone;
    static int currentRank;
    private static int menuState;
    private static int rankDecay;
    static int cash;
    private static byte lives;
    private static byte morale;
    static boolean playerOnFoot;
    static boolean cinematic;
    static boolean gameOver2;
    static boolean bossActive;
    static boolean heroDucking;
    static boolean blockAttacks;
    private static byte firstRun;
    static int animIndex;
    private static long nextTick;
    private static int[] routeDx;
    private static int[] bulletX;
    private static int[] bulletY;
    private static int[] activeIds;
    private static int updateCount;
    private static int missCounter;
    private static boolean hasRecord;
    private static byte[] keyBuffer;
    private static int actionType;
    private static int actionParam;
    private static int targetAreaY;
    private static boolean answered;
    private static int letterIndex;
    private static int letterCount;
    private static Font cursorIcon;
    private static Font titleFont;
    private static Font menuFont;
    private static Sprite gameBackdrop;
    private static Sprite font;
    private static Sprite menuSprite;
    private static String[] messageTexts;
    private static int[] choiceCounts;
    private static int queuedMessages;
    private static int menuOffsetY;
    public static int dirtyFlags;
    private static int[] itemGroupA;
    private static int[] itemGroupB;
    private static int[][] itemGroups;
    static boolean hasRecord2;
    private static boolean exitPending;
    private static boolean footerVisible;
    private static int hintTimer;
    private static boolean needsRedraw2;
    public static boolean cheatMode;
    private static int pageIndex;
    private static int cameraX3;
    private static int cameraY3;
    private static boolean saved;
    private static boolean fadeIn;
    static short[] endingData;
    private static short[][] endingFrames;
    static final short[] shapeTable;
    private static short[] shapeIndex;
    private static int stageCount;
    private static short[][] stageLayouts;
    private static short[][] stageEnemies;
    private static short[][] stageItems;
    private static short[][] stageTriggers;
    static int cursor3;
    private static int page2;
    private static int endingGroup;
    static int score2;
    private static int endingIndex;
    private static int page;
    private static int cursor2;
    private static int difficulty;
    private static int enemyPage;
    private static short enemyIndex;
    private static int lastFireTime;
    private static int spawnDelay;
    private static int spawnCounter;
    private static int waveIndex;
    static boolean waveActive;
    static boolean waveCleared;
    static boolean stageCleared;
    private static int stageTimer;
    private static byte hasSound;
    private static byte stageMode;
    private static byte stageResult;
    static final byte[] dirOffsets;
    static final Sprite2[] activeSprites;
    private static int bossHealth;
    private static int bossMaxHealth;
    private static String bossName;
    private static int bossTimer;
    private static boolean hasBoss;
    private static int bossSpawnTime;
    static Sprite2 bossActor;
    private static Sprite2 targetActor;
    static int targetX;
    static int targetY;
    static final Sprite2[] actors;
    private static byte[] character;
    private static String dialogText2;
    private static String dialogTitle;
    private static int page3;
    private static int cursor4;
    private static int selectedItem;
    static int cooldown2;
    static String bannerText;
    private static int ammo;
    private static int form;
    private static int cursor5;
    private static byte[] bitFlags;
    private static byte[] equipSlots;
    private static final byte[] directionMasks;
    private static boolean flashing;
    private static int failCount;
    private static boolean autoSpawn;
    private static boolean paused;
    private static boolean blocked;
    private static byte activeSlot2;
    static boolean canJump;
    private static boolean exitRequested;
    private static boolean jumpHeld2;
    private static int delayTicks;
    private static boolean allowRetry;
    static int offsetX;
    static int offsetY;
    private static int page4;
    private static int condition;
    private static int animationType;
    private static int dialogSpeed;
    private static int dialogState;
    private static int dialogLine;
    private static int dialogChar;
    private static int jumpPower;
    private static int timer;
    private static int hintTimer2;
    private static byte dialogMode;
    private static byte dialogFace;
    private static byte dialogSide;
    private static short dialogX;
    private static short dialogY;
    private static boolean dialogOpen;
    private static Image dialogImage;
    private static Sprite2 speaker;
    private static int[] pixelSample;
    private static final Sprite2[] actorPool;
    private static int exitCount;
    private static int actorCount;
    static final Sprite2[] spriteLists;
    private static int[] unitCounts;
    private static int[] killCounts;
    private static int battleState;
    private static int buildTimer;
    private static int waveTimer;
    private static int unitLimit;
    private static int battleSubState;
    private static int index;
    private static int animStep;
    private static int animFrame;
    private static short[] battleData;
    private static int vehicleLimit;
    private static final int[] shotTable;
    private static final Sprite2[] effectUnits;
    private static final int[] popups;
    private static Sprite effectSprite;
    private static byte[] actorStates;
    private static byte[] messages;
    private static byte[] effectFlags;
    private static int bgZ;
    private static int cellCount;
    private static int cellSize;
    static int gridX;
    static int gridY;
    static byte[] gridData;
    static int gridWidth;
    private static int gridHeight;
    static int gridCount;
    private static int bucketCount;
    private static int bucketIndex;
    private static int bucketSize;
    private static int[] bucketHeads;
    private static int bucketTotal;
    private static int[] bucketNext;
    private static Sprite2[] bucketActors;
    private static Image pulseImage;
    static Graphics savedGraphics;
    private static int tileCellsWide;
    private static int tileCellsHigh;
    private static int tileCells;
    private static int drawAnchor;
    private static int drawnX;
    private static int drawnY;
    private static int[] scratchPoints;
    private static int clipMinX;
    private static int clipMinY;
    private static int clipMaxX;
    private static int clipMaxY;
    private static int srcX;
    private static int srcY;
    private static int srcWidth;
    private static int srcHeight;
    private static int[] terrainColors;
    static int cameraCenterX;
    static int cameraCenterY;
    static int cameraX;
    static int cameraY;
    private static int cameraVelX;
    private static int cameraVelY;
    private static int cameraRange;
    private static int cameraScriptPos;
    private static byte cameraMode;
    public static int cameraCooldown;
    private static int cameraScript;
    private static int cameraLock;
    private static int page5;
    static Sprite2 cameraTarget;
    private static int textWidth;
    private static int textHeight;
    private static int bufferA;
    private static int timeOffset;
    private static int hasRecordOffset;
    private static int recordLength;
    private static byte[] recordBuffer;
    public static Graphics mainGraphics = null;
    private static Graphics altGraphics = null;
    /**
     * Default screen size of 128 by 160; the clip bounds set in the static initializer use the
     * same size.
     */
    private static int screenWidth = 128;
    private static int screenHeight = 160;
    private static Display display;
    private static long lastTick;
    static GameCanvas instance;
    private static Hashtable keyCodeMap;
    private static Hashtable keyToDirection;
    private static int mapPixelW = 256;
    /**
     * Matches the 256-entry wrap of sinLookup, where a quarter turn is 64 units.
     */
    private static int fullCircleUnits = 256;
    private static int angle90 = degreesToUnits(90);
    private static int angle180 = degreesToUnits(180);
    private static int angle270 = degreesToUnits(270);
    private static int angle360 = degreesToUnits(360);
    private static int maxTicks = 804;
    private static int patternColor;
    private static int[] pattern;
    private static boolean exitRequested2 = false;
    static final boolean debugBuild;
    private static int pulseTimer;
    private static int[][] pulseTable;
    private static Image pulseImageA;
    private static Image pulseImageB;
    private static int pulseCounter;

    static {
        debugBuild = false;
        pulseTimer = 0;
        pulseTable = null;
        pulseImageA = null;
        pulseImageB = null;
        pulseCounter = 0;
        blastScale = 100;
        // With blastScale at 100 the shift makes the divisor 200, giving 983 here.
        spanX = 196608 / (blastScale << 1);
        // Same divisor of 200, giving 327.
        spanY = 65536 / (blastScale << 1);
        musicEnabled = true;
        currentSound = -1;
        mimeTypes = new String[]{"audio/x-tone-seq", "audio/x-wav", "audio/midi", "audio/amr"};
        loadedMap2 = -1;
        loadedText = -1;
        inputLocked = false;
        cutsceneData = new byte[]{0, 1, 1, 1, 1, 1, 1, 3, 0, 2, 2, 4};
        currentMusic = -1;
        redrawNeeded2 = true;
        gamePaused = false;
        activeSlot = 11;
        dirty2 = false;
        bloodEnabled = true;
        copEnabled = true;
        adPending = false;
        hidden = false;
        cursorY = -1;
        backPending = false;
        screenGraphics = null;
        displayPending = false;
        hidden2 = false;
        painting = false;
        frameTime = 0L;
        pauseTime = 0L;
        lastFrameTime2 = 0L;
        elapsedTicks = 0L;
        cameraX2 = -1;
        lastPaintTime = 0L;
        maxFrameTime = 3000L;
        hasSave = false;
        hasOptionFour = true;
        menuOrder = new int[9];
        heroSteps = new byte[]{1, 2, 3};
        audioMode = 2;
        frameCounter = 3;
        redrawNeeded = true;
        animTimer = 0;
        frameDelay = 0;
        missCount = 0;
        bonusCount = 0;
        bombCount = 0;
        levelSizes = new int[]{19, 18};
        resourceNames = new String[]{"/d", "/i", "/j", "/k", "/l", "/m", "/p"};
        fullRedraw = false;
        spriteSheets = new Sprite[27];
        enemyCount = 0;
        spawnTime = 0L;
        hudVisible = false;
        repaintRequested = false;
        menuVisible = false;
        fullscreen = false;
        softKeysVisible = false;
        barColor = 233;
        showSoftKeys = true;
        touchEnabled = false;
        arrowKeys = new int[]{11, 4, 10, 8};
        numberKeys = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12};
        dragStartX = -1;
        dragStartY = -1;
        jumpHeld = false;
        downtownSelected = true;
        menuCursor = 0;
        player = null;
        savedPlayer = null;
        actionTimers = new int[6];
        focus = new Sprite2();
        firstRun = 1;
        routeDx = new int[]{0, 0, 128, 0, 0, 160, 128, 160};
        bulletX = new int[4];
        bulletY = new int[4];
        activeIds = new int[4];
        hasRecord = false;
        keyBuffer = new byte[15];
        actionType = -1;
        actionParam = -1;
        answered = true;
        messageTexts = new String[5];
        choiceCounts = new int[5];
        queuedMessages = 0;
        menuOffsetY = 0;
        itemGroupA = new int[]{1, 2, 3, 12, 16, 17, 19};
        itemGroupB = new int[]{4, 5, 6, 7, 8, 9, 10, 11, 13, 14, 15, 18};
        itemGroups = new int[][]{itemGroupA, itemGroupB};
        exitPending = false;
        footerVisible = false;
        hintTimer = 160;
        needsRedraw2 = true;
        cheatMode = false;
        saved = false;
        fadeIn = false;
        shapeTable = new short[70];
        shapeIndex = new short[14];
        stageCount = 6;
        cursor3 = -1;
        page2 = -1;
        dirOffsets = new byte[4];
        activeSprites = new Sprite2[4];
        hasBoss = true;
        actors = new Sprite2[1];
        character = new byte[1];
        cursor4 = -1;
        selectedItem = -1;
        cooldown2 = 0;
        bannerText = "";
        ammo = 0;
        bitFlags = new byte[15];
        equipSlots = new byte[15];
        directionMasks = new byte[4];
        flashing = false;
        failCount = 0;
        autoSpawn = false;
        paused = false;
        blocked = false;
        activeSlot2 = -1;
        canJump = true;
        exitRequested = true;
        jumpHeld2 = true;
        delayTicks = -1;
        allowRetry = true;
        pixelSample = new int[1];
        actorPool = new Sprite2[48];
        exitCount = 0;
        spriteLists = new Sprite2[5];
        unitCounts = new int[5];
        killCounts = new int[2];
        buildTimer = 0;
        waveTimer = 0;
        unitLimit = 0;
        vehicleLimit = 0;
        shotTable = new int[96];
        effectUnits = new Sprite2[16];
        popups = new int[64];
        drawnX = 1;
        drawnY = 1;
        clipMinX = 0;
        clipMinY = 0;
        // Clip bounds start as the whole 128 by 160 screen, the same as the screenWidth and
        // screenHeight defaults.
        clipMaxX = 128;
        clipMaxY = 160;
        terrainColors = new int[4];
        cameraCooldown = -1;
        cameraScript = -1;
        cameraLock = -1;
        // The four record marks are chained from one expression: 7 * stageCount << 1 groups as (7
        // * 6) << 1 = 84, so bufferA = 309, timeOffset = 310, hasRecordOffset = 314, recordLength =
        // 315, and recordBuffer gets 315 bytes.
        recordBuffer = new byte[recordLength = (hasRecordOffset = (timeOffset = (bufferA = 225 + (7 * stageCount << 1)) + 1) + 4) + 1];
    }

    /**
     * Opens a resource archive and reads its header, or keeps the current one when the same name
     * object is passed again.
     */
    private static boolean openArchive(String name) {
        try {
            // Reusing the open archive keeps both its stream position and currentEntry, so a
            // following seekEntry carries on from where the last read stopped.
            if (name == archiveName) {
                return true;
            }
            // The previous stream is closed first so only one archive is open at a time.
            if (null != resourceStream) {
                resourceStream.close();
                resourceStream = null;
            }
            archiveName = name;
            // Resources are loaded through the String class, so names such as "/o" resolve as
            // absolute paths in the application's resources.
            resourceStream = archiveName.getClass().getResourceAsStream(name);
            // Once the header has been read the stream sits at the first byte of entry 0, which is
            // what currentEntry 0 records.
            currentEntry = 0;
            // Header: offset count, then one offset per entry and an end offset, relative to the end
            // of the header.
            entryCount = readShort();
            if (null != entryOffsets) {
                entryOffsets = null;
            }
            entryOffsets = new int[entryCount];
            for (int i = 0; i < entryCount; i++) {
                // Stored offsets count from the end of the header, so each one gets the header
                // size added; with 3 offsets the header is 2 + 12 = 14 bytes, and stored offsets 0
                // and 40 become 14 and 54.
                entryOffsets[i] = readInt() + 2 + 4 * entryCount;
            }
        } catch (Exception e) {
        }
        // The result is true even when opening or reading the header threw, because the catch
        // block swallows the exception.
        return true;
    }

    /**
     * Moves the stream to the start of entry index and leaves currentEntry at index + 1, on the
     * rule that the caller then reads exactly that entry's bytes, which leaves the stream at the
     * start of the next entry.
     */
    private static void seekEntry(int index) {
        try {
            // The stream is already at the requested entry, so nothing is skipped and only the
            // counter moves on for the read that follows.
            if (currentEntry == index) {
                ++currentEntry;
                return;
            }
            // A resource stream cannot go backward, so the archive is reopened from its first byte
            // and the header is skipped by jumping to entryOffsets[0].
            if (currentEntry > index) {
                resourceStream = archiveName.getClass().getResourceAsStream(archiveName);
                currentEntry = 0;
                resourceStream.skip(entryOffsets[0]);
            }
            int gap;
            // Forward skip by the gap between offsets; standing at entry 1 and seeking entry 4
            // skips entryOffsets[4] - entryOffsets[1] bytes.
            if ((gap = entryOffsets[index] - entryOffsets[currentEntry]) > 0) {
                resourceStream.skip(gap);
            }
            currentEntry = ++index;
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing unless an archive is open; clearing archiveName means the next openArchive
     * reads the header again, even for the same name.
     */
    private static void closeArchive() {
        try {
            if (null != archiveName) {
                if (null != resourceStream) {
                    resourceStream.close();
                    resourceStream = null;
                }
                entryOffsets = null;
                archiveName = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns 0 to 255 for a byte, -1 at end of stream as InputStream.read does, and 0 when the
     * read throws.
     */
    private static int readByte() {
        try {
            return resourceStream.read();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Loops because a single read may return fewer bytes than asked for; the return value is
     * always the requested length, whatever was actually stored.
     */
    private static int readFully(byte[] output, int offset, int length) {
        int pos = offset;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read;
                remaining -= (read = resourceStream.read(output, pos, remaining));
                pos += read;
            }
        } catch (Exception e) {
        }
        return length;
    }

    /**
     * An index out of range returns null and leaves the stream and currentEntry untouched.
     */
    private static byte[] readEntry(int index) {
        if (index < 0 || index >= entryCount - 1) {
            return null;
        }
        seekEntry(index);
        // The entry's length is the distance from its own offset to the next entry's offset.
        byte[] data = new byte[entryOffsets[index + 1] - entryOffsets[index]];
        readFully(data, 0, data.length);
        return data;
    }

    /**
     * Little-endian unsigned 16-bit value from 0 to 65535; Java evaluates the left operand first,
     * so the first byte read is the low byte, and bytes 0x34 then 0x12 give 0x1234 = 4660.
     */
    private static int readShort() {
        return readByte() & 255 | (readByte() & 255) << 8;
    }

    /**
     * Little-endian 32-bit value built low byte first; a last byte of 0x80 or more makes the
     * result negative.
     */
    private static int readInt() {
        return readByte() & 255 | (readByte() & 255) << 8 | ((readByte() & 255) << 16 | (readByte() & 255) << 24);
    }

    /**
     * Reads a table entry laid out as one count byte, then for each row a 16-bit length followed
     * by that many bytes.
     */
    private static byte[][] readByteTable(int count) {
        seekEntry(count);
        // The parameter first names the entry to seek and is then overwritten with the row count,
        // read from a single byte, so a table holds at most 255 rows.
        byte[][] result = new byte[(count = readByte() & 255)][];
        for (int i = 0; i < count; ++i) {
            // Row lengths are read as unsigned 16-bit values, so each row holds from 0 to 65535
            // items.
            int length = readShort() & 65535;
            if (null != result[i]) {
                result[i] = null;
            }
            result[i] = new byte[length];
            for (int j = 0; j < length; ++j) {
                result[i][j] = (byte) readByte();
            }
        }
        return result;
    }

    /**
     * Same layout as readByteTable, but every row item is a little-endian 16-bit value.
     */
    private static short[][] readShortTable(int count) {
        seekEntry(count);
        short[][] result = new short[(count = readByte() & 255)][];
        for (int i = 0; i < count; ++i) {
            int length = readShort() & 65535;
            if (null != result[i]) {
                result[i] = null;
            }
            result[i] = new short[length];
            for (int j = 0; j < length; ++j) {
                // The cast keeps the low 16 bits as a signed short, so a stored 0xFFFF comes back
                // as -1.
                result[i][j] = (short) readShort();
            }
        }
        return result;
    }

    /**
     * Always seeks entry 2 whatever is passed in; the parameter is only reused to hold the row
     * count, and each row item is a 32-bit value.
     */
    private static int[][] readIntTable(int count) {
        seekEntry(2);
        int[][] result = new int[(count = readByte() & 255)][];
        int length;
        for (int i = 0; i < count; ++i) {
            length = readShort() & 65535;
            if (null != result[i]) {
                result[i] = null;
            }
            result[i] = new int[length];
            for (int j = 0; j < length; j++) {
                result[i][j] = readInt();
            }
        }
        return result;
    }

    /**
     * When max is greater than min the result lies from min up to max - 1, so randomRange(3, 7)
     * gives 3, 4, 5 or 6; equal bounds return that value without drawing a number.
     */
    static int randomRange(int min, int max) {
        if (max == min) {
            return (max);
        }
        int value;
        // A negative draw is negated so the remainder below stays non-negative.
        if ((value = random.nextInt()) < 0) {
            value = -value;
        }
        return (min + (value) % (max - (min)));
    }

    /**
     * With 256 units per turn, a quarter turn is 64, so cos(a) is read as sin(64 - a); for angle
     * 300, 64 - 300 = -236, and -236 & 255 = 20.
     */
    static int cosLookup(int angle) {
        return sinLookup(64 - (angle));
    }

    /**
     * The mask keeps only the low 8 bits, so 256 maps to 0 and -1 maps to 255.
     */
    static int sinLookup(int angle) {
        return sineTable[angle & 255];
    }

    // Maps a vector to one of 12 direction sectors.
    static int directionIndex(int dx, int dy) {
        // An axis wins when the other component is under 7/25 (0.28) of it; dx 10, dy 2 gives 70 >
        // 50 and so sector 0, while dx -10, dy 2 gives sector 6.
        if (Math.abs(dx) * 7 > Math.abs(dy) * 25) {
            if (dx > 0) {
                return 0;
            }
            return 6;
        }
        // The same ratio test on the vertical axis: a positive dy gives 9 and a negative dy gives
        // 3.
        if (Math.abs(dy) * 7 > Math.abs(dx) * 25) {
            if (dy > 0) {
                return 9;
            }
            return 3;
        }
        // In the diagonal bands the larger component picks the side; dx 10, dy 5 fails both axis
        // tests (70 > 125 and 35 > 250 are false), and with dx ahead and both positive it returns
        // 11.
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0) {
                if (dy > 0) {
                    return 11;
                }
                return 1;
            }
            if (dy > 0) {
                return 7;
            }
            return 5;
        }
        // When the vertical component is larger or the two are equal: dx 5, dy 10 gives 10, and dx
        // 5, dy -10 gives 2.
        if (dx > 0) {
            if (dy > 0) {
                return 10;
            }
            return 2;
        }
        if (dy > 0) {
            return 8;
        }
        // A zero vector fails every strict test and ends here with 4.
        return 4;
    }

    /**
     * Returns the floor of the square root; a negative value never passes the comparison and
     * yields 0.
     */
    static int isqrt(int value) {
        // Integer square root, one result bit per step from the highest bit down.
        long result = 0;
        // g starts at 2^15 with bshft 15, so the result fits in 16 bits; b works out to (2 *
        // result + g) * g, which is (result + g)^2 - result^2, so a bit is kept when the larger
        // square still fits into what is left of value.
        long g = 0x8000;
        long b;
        long bshft = 15;
        do {
            // Trace for 10: the high bits all fail; at g 2, b = 4 fits, so result 2 and value 6;
            // at g 1, b = 5 fits, so result 3 and value 1; the function returns 3.
            if (value >= (b = (result << 1) + g << (int) bshft--)) {
                result += g;
                value -= b;
            }
        } while ((g >>= 1) > 0);
        return (int) (result);
    }

    /**
     * Loads one entry of the "/o" archive into textBytes and indexes its zero-byte separators in
     * textOffsets, reusing the data when that index is already loaded.
     */
    private static void loadTexts(int index) {
        if (index == loadedText) {
            return;
        }
        // textCount stays 0 and the old tables are dropped while loading, so nothing holds a stale
        // count during the read.
        textCount = 0;
        textOffsets = null;
        textBytes = null;
        openArchive("/o");
        textBytes = readEntry(index);
        loadedText = index;
        // The count starts at 1 and grows by one per zero byte, so an entry with two zeros gives
        // textCount 3.
        textCount = 1;
        for (int i = 0; i < textBytes.length; i++) {
            if (textBytes[i] == 0x00) {
                textCount += 1;
            }
        }
        if (null != textOffsets)
            textOffsets = null;
        // Two more slots than textCount leave room for slot 0 and for the end marker at index
        // textCount + 1.
        textOffsets = new int[2 + textCount];
        int j = 0;

        for (int i = 0; i < textBytes.length; i++) {
            if (textBytes[i] == 0x00) {
                // The j-th zero byte found goes into slot j, counting from 1 in the order found.
                textOffsets[++j] = i;
            }
        }
        // The final slot holds the entry length, which marks where the last segment ends.
        textOffsets[1 + textCount] = textBytes.length;
        // The archive is closed after each load, so the next openArchive reads its header again.
        closeArchive();
    }
}
