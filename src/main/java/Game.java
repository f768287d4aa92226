/*
 * Runs the game's full-screen canvas, its loading sequence and its main loop. The constructor sets
 * the key bindings, enters scene 1, shows the canvas and starts a thread on `run()`. `run()` loads
 * strings, images, fonts and animations from the resource archive, calling `stepLoading` between
 * steps, then moves to scene 3 and repaints about every 80 ms until `screenState` turns negative,
 * after which it destroys the midlet. Nearly all state is static and shared by every method.
 * `changeScene` keeps the previous screen and resets the per-screen counters, while `hideNotify`
 * and `showNotify` set flags that the loop and later frames read.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Almost every field is static, so the whole game shares one set of state no matter how many
 * instances exist. Only `lastFrameTime` belongs to the instance that the constructor creates and
 * runs.
 */
public final class Game extends FullCanvas implements Runnable {
  /**
   * Sprite used for all text but the HUD figures, which hudFont draws; callers switch its
   * palette with setPalette and return it to 0 afterwards.
   * setPalette switches between plain, highlighted and dimmed looks before each draw.
   */
  private static SpriteSheet font;
  private static SpriteSheet hudFont;
  static short[][] shortGrid = new short[3][3];
  private static int[] spriteXs;
  private static int[] spriteYs;
  private static int[] spriteFlags;
  private static byte[] frameIds;
  private static byte[] frameCounts;
  private static int[] layerXs;
  private static int[] layerYs;
  private static int[] layerColors;
  static byte[] mapBytes;
  static short[] tileShorts;
  private static short[] tileExtras;
  static short[] collisionShorts;
  static short[] collisionExtras;
  private static int defaultDelay;
  /**
   * updateAndRender only goes on to collision and drawing when this is 7. drawBlankScreen uses
   * the other fill colour when it is 1.
   * Current screen code; 14 selects the help branch and 15 the credits branch of
   * updateTextScreen.
   * Selects the paint branch; any value without a case is handed to changeScene(-1).
   * Holds the current scene number. Any negative value ends the main loop in `run()`, and
   * `exitGame` sets it to -1 for that purpose.
   */
  private static int screenState;
  /**
   * Read to decide whether the main menu plays sound 0 (not for 7 or 4) and what loadLevel
   * receives; resuming from the pause menu calls changeScene with it.
   */
  private static int previousScreen;
  /**
   * Holds the choice a confirmation dialog acts on: -1 means quit, -2 is set before the new-game
   * prompt and 12 before the return-to-menu prompt. Leaving a main-menu dialog turns -1 into 7
   * and anything else into 0.
   */
  private static int pendingAction;
  /**
   * Phase of the text screen: 0 sets up, 1 draws and reads keys each frame, 4 leaves.
   * Sub-state of the active menu; load step 5 also uses it as a counter, so loading resets it to
   * 0 first.
   */
  private static byte menuStep;
  private static int levelNumber;
  /**
   * In the main menu it saves menuIndex before the quit prompt. In the pause menu the value 1
   * marks a return from the audio options, which skips stopSound.
   */
  private static int returnIndex;
  private static String titleText;
  private static Image titleImage;
  private static Image bottomImage;
  private static boolean imagesReady;
  static Graphics screenGraphics;
  private static int pendingSong;
  /**
   * Starts at 0, so the first pass of the 80 ms wait in `run()` finds a large elapsed time and
   * does not wait.
   */
  private long lastFrameTime;
  /**
   * Per-key state read by sign: != 0 as active, > 0 and < 0 as two distinct states. Index 1, 6,
   * 12, 13 and 14 trigger separate actions.
   * Indexed 0..14, the same range handleCheatInput scans; a negative entry counts as pressed
   * this frame.
   * Per-key press counters: positive while held, negative once released.
   * A negative entry is treated as a press this frame. Index 3 moves back, 9 moves forward, 6
   * and 13 confirm, 14 cancels, and 5 and 7 toggle sound on the prompt.
   * Filled by the constructor and never reset. It has 15 entries, the same length as
   * `keyBindings`.
   */
  private static byte[] keyStates;
  private static int keyCount;
  private static boolean pauseRequested;
  /**
   * While set, paint returns at once without drawing or counting a frame. Volatile, so the main
   * loop, which spins on it, reads it afresh on each pass.
   */
  private static volatile boolean hidden;
  private static long frameClock;
  static long gameTime;
  static long pauseTime;
  static int frameCount;
  private static long lastUpdateTime;
  /**
   * Set to -1 when gameplay starts.
   * Starts at -1 to mean no frame has run yet. The long-gap check in `run()` is skipped while it
   * holds that value.
   */
  private static long lastTickTime;
  private static long frameDelta;
  /**
   * Holds the length of the last whole frame, including the wait, measured just before
   * `lastFrameTime` moves on.
   */
  private static long durationMs;
  /**
   * Audio option ids listed on the audio screens; ids 0, 1 and 2 map directly onto soundMode.
   */
  private static byte[] soundIds;
  static byte soundLevel;
  private static int[] keyBuffer;
  private static boolean keyLocked;
  private static int keyRepeat;
  static int[][] spriteRects;
  private static short[][] pathNodes;
  private static short[][] pathLinks;
  private static short[][] zoneRects;
  private static short[][] zoneLinks;
  static short[][] triggerRects;
  private static short[][] triggerData;
  static byte[][] actorTemplates;
  static byte[][] actorParams;
  private static byte[] actorFlags;
  static boolean paused;
  private static boolean musicOn;
  static boolean vibrationOn;
  private static int loadTotal;
  /**
   * Progress of updateLoading, finished at 18; stepLoading also raises it while drawWhileLoading
   * is set.
   * Progress through the level loading screen in paint; that loading completes once it reaches
   * 15.
   */
  private static int loadStep;
  private static boolean loadingDone;
  private static Image[] images;
  private static String[] labels;
  private static int screenTicks;
  static boolean showHud;
  static boolean showMap;
  static boolean showHelp;
  static boolean gameOver;
  /**
   * sprites[3] is drawn behind the highlighted main-menu entry when present. Load step 7 wraps
   * sprites[4], [6] and [5] in cacheA, cacheB and cacheC.
   */
  static SpriteSheet[] sprites;
  /**
   * Camera top-left in whole pixels, taken as viewX >> 8 and viewY >> 8; its negation becomes
   * cameraOffsetX/Y.
   */
  static int cameraX;
  static int cameraY;
  static int cameraSpeed;
  private static int cameraTargetIndex;
  static boolean cameraLocked;
  static int mapWidth;
  static int mapHeight;
  private static int mapTiles;
  private static byte alertLevel;
  /**
   * Requests a one-time redraw of the game scene beneath the pause overlay; it is cleared at the
   * end of any frame not spent in the pause screen.
   */
  private static boolean dirty;
  private static boolean redrawPending;
  /**
   * When set, the end of the frame clears it and switches to the pause screen.
   */
  private static boolean pendingPause;
  private static boolean cameraResetPending;
  private static int restartTimer;
  private static int restartDelay;
  private static boolean muted;
  private static int menuCount;
  private static boolean[] menuEnabled;
  private static byte[] slotItems;
  private static byte[] menuIds;
  static Actor player;
  static Actor target;
  static boolean bossActive;
  private static byte fadeStep;
  private static byte fadeTop;
  /**
   * Each entry packs two 16-bit counters: low half and high half.
   * Packed per-slot values: cheat option 4 adds to the upper 16 bits and replaces the lower 16
   * bits with flagBytes; slot 0 is reset from flagBytes[0] in loadLevel.
   */
  static final int[] bestTimes;
  static short currentWeapon;
  static short currentAmmo;
  static short health;
  private static long missionStart;
  static Actor aimTarget;
  static Actor anchor;
  /**
   * Rank progress points, raised by addRankProgress and lowered by one for every 200 that
   * rankDecay accumulates; they are set from scoreValues whenever rank drops.
   */
  static int rankPoints;
  /**
   * Negative values are a grace period (addRankProgress sets -2000). updateGame adds 128 per
   * frame while no police unit is on screen (flaggedOnScreen), and each 200 above zero costs one
   * point of rankPoints.
   */
  private static int rankDecay;
  /**
   * Focus box corner scaled by 256 (8 fractional bits), the same scale as cellPixelX; boxW and
   * boxH are unscaled.
   * focusX and focusY are fixed point, while boxW and boxH are added
   * after the >> 8, so they are pixels.
   */
  private static int focusX;
  private static int focusY;
  static byte wantedLevel;
  private static byte extraSaveByte;
  static boolean minimapVisible;
  static boolean bigAlertFlag;
  static boolean fireHeld;
  static boolean busted;
  private static boolean flickerState;
  static short weaponTimer;
  static boolean flashPending;
  private static int alertTimer;
  private static long alertStart;
  private static int[] cornerCoords;
  private static int[] rectX;
  private static int[] rectY;
  private static int[] rectColor;
  private static int boxW;
  private static int boxH;
  /**
   * Each index left at -1 is unbound. The constructor fills eight of the slots with the even
   * values 0 through 14.
   */
  private static byte[] keyBindings;
  private static int lastKey;
  private static int heldKey;
  private static boolean bannerVisible;
  /**
   * Script values are multiplied by 1000 before they are stored or added here; a finish or abort
   * sets 5000.
   * bannerTimer is decremented by 128 per dialog frame; 5000 is the value that re-arms the
   * one-time save.
   */
  private static int bannerTimer;
  private static AnimationPlayer playerAnim;
  private static AnimationPlayer effectAnim;
  private static AnimationPlayer overlayAnim;
  /**
   * Fixed five-slot queue: messages[0] is always the one shown, and messageCount says how many
   * slots are live.
   */
  private static String[] messages;
  private static int[] messageTimers;
  private static int messageCount;
  private static int messageIndex;
  /**
   * Setting it to 255 turns on all eight low bits at once. `hideNotify` and `showNotify` do this
   * so the next frames redraw everything.
   */
  public static int repaintFlags;
  private static int cursorX;
  private static int cursorY;
  private static int lastCursorX;
  private static int lastCursorY;
  private static int colorIndex;
  private static int[] heatColors;
  private static int barWidth;
  private static int selectedItem;
  private static int columns;
  private static int rows;
  private static int maxItems;
  private static boolean goalAchieved;
  private static boolean goalChecked;
  private static short[][] routeNodes;
  private static short[][] routeLinks;
  private static short[][] patrolNodes;
  private static short[][] patrolLinks;
  static int currentMission;
  /**
   * Index of the length entry of the current record in the selected mission's script.
   */
  private static int missionStep;
  static int missionCount;
  private static int eventArg;
  /**
   * Offset of the current entry in the active camera script; a negative value makes
   * advanceScript start at 0.
   */
  private static int eventTarget;
  private static int scriptDelay;
  /**
   * updateScrollTarget does nothing in modes 2 and 3; advanceScript puts the camera back to mode
   * 0 following the player.
   * 0 follows the player with a dead zone; 2 is a scripted pan that becomes 3 once it reaches
   * the target.
   */
  private static byte cameraMode;
  private static short hintId;
  private static int hintCount;
  private static int groupCount;
  private static int spawnCooldown;
  private static int spawnTimer;
  static boolean spawnEnabled;
  private static int waveTimer;
  private static int pressureTimer;
  private static String dialogText;
  private static int idleTicks;
  static boolean firstRun;
  static boolean tutorialDone;
  static int score;
  private static int displayScore;
  private static Actor cursorEntity;
  private static int pendingChoice;
  private static int fallbackIndex;
  /**
   * Units spawned in state 2 by sub-command 2; resetLevel returns them to state 0 and empties
   * the array.
   */
  private static Actor[] guards;
  private static String statusText;
  private static String defaultValue;
  private static int progressMax;
  /**
   * -1 after a reset or after modes 17 and 18; mode 6 sets it to 1500 against a progressMax of
   * 3000.
   * A progressValue of zero or more, or a running timer outside menus, moves drawTargetArrow's band
   * down 12 pixels.
   */
  private static int progressValue;
  /**
   * money is printed as "$n" at the top right.
   */
  static int money;
  private static int extraLayers;
  private static int aggressionThreshold;
  /**
   * Must hold at least 36 bytes, the record layout saveLoadRecord reads and writes.
   */
  private static byte[] saveBuffer;
  private static int animStep;
  private static int sceneDelay;
  /**
   * Pool of 40 actors recreated at load step 8, with poolCount set to match.
   */
  private static Actor[] actorSlots;
  private static int actorCount;
  static final Actor[] specialActors;
  private static int[] specialTimers;
  private static int[] selection;
  private static int sceneTick;
  /**
   * Per-frame camera step; each unit moves the view by 128 (half a pixel), since it is shifted
   * left by 7.
   */
  private static int scrollDeltaX;
  private static int scrollDeltaY;
  private static int eventPhase;
  private static int labelIndex;
  static int level;
  private static int goalCount;
  private static int[] tileCache;
  private static Actor[] gridCells;
  private static SpriteSheet cursorSprite;
  private static byte[] tileImageIds;
  private static byte[] tileAttrBits;
  private static byte[] tileVariants;
  private static int countdownTimer;
  private static int goalFrame;
  private static int acceleration;
  /**
   * Current camera position in 8.8 fixed point; scrollX/scrollY is the target it moves toward.
   */
  static int viewX;
  static int viewY;
  static byte[] viewFlags;
  static int viewMode;
  private static int itemIndex;
  static int timeOfDay;
  private static int stuckTicks;
  /**
   * lastDistance and stuckTicks let drawTargetMarkers label an arrow once the player has stopped
   * closing in for over 100 ticks.
   */
  private static int lastDistance;
  private static int valueHigh;
  private static int[] sortKeys;
  private static int sortCount;
  private static int[] sortOrder;
  private static Actor[] sortedActors;
  private static Image backBuffer;
  private static Graphics backBuffer2;
  /**
   * Reset to -1 whenever a level loads or play resumes from the pause menu.
   */
  private static int lastCellX;
  private static int lastCellY;
  private static int cellX;
  private static int cellY;
  private static int shakeX;
  private static int shakeY;
  private static int shakeTimer;
  private static int viewWidth;
  private static int viewHeight;
  private static int[] clipRect;
  static int markW;
  static int markH;
  private static int timer;
  private static int timer2;
  static int flashCounter;
  private static int fireKey;
  private static byte blinkFrame;
  private static int modeText;
  private static int valueLow;
  private static int frame;
  static Actor cursor;
  private static byte[] scratchBytes;

  static {
    byte[] levelLimits = {2, 25, 25, 15, 5, 5, 20, 10, 100, 20, 100, 10};
    defaultDelay = 15;
    levelNumber = 1;
    titleImage = null;
    bottomImage = null;
    screenGraphics = null;
    pendingSong = -1;
    startTime = 0L;
    pauseRequested = false;
    hidden = false;
    manualControl = false;
    gameTime = 0L;
    pauseTime = 0L;
    frameCount = 0;
    lastUpdateTime = 0L;
    lastTickTime = -1L;
    frameDelta = 0L;
    durationMs = 0L;
    soundIds = new byte[] {0, 1, 2};
    soundMode = 1;
    menuOrder = new int[8];
    keyLocked = false;
    keyRepeat = 0;
    paused = false;
    musicOn = false;
    vibrationOn = false;
    loadTotal = 0;
    loadStep = 0;
    loadingDone = true;
    images = new Image[3];
    screenTicks = 0;
    gameOver = false;
    sprites = new SpriteSheet[11];
    alertLevel = 0;
    dirty = false;
    redrawPending = false;
    pendingPause = false;
    cameraResetPending = false;
    muted = false;
    cheatCode = new byte[] {11, 11, 11, 11};
    cheatKeys = new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12};
    player = null;
    target = null;
    bossActive = false;
    bestTimes = new int[5];
    cursorEntity = new Actor();
    // Holds four x,y pairs that lie on the corners and edges of a 128 by 128 area, the same as
    // `viewWidth` and `viewHeight`.
    probeOffsets = new int[] {0, 0, 128, 0, 0, 128, 128, 128};
    probeTemplates = new int[4];
    lastProbeBlocks = new int[4];
    probeBlocks = new int[4];
    keyBindings = new byte[15];
    lastKey = -1;
    heldKey = -1;
    messages = new String[5];
    messageFlags = new int[5];
    messageCount = 0;
    messageIndex = 0;
    cheatMode = false;
    int[] barColors = {16372515, 0, 4, 14661898, 4, 4, 14726154, 8, 3, 14726154, 11, -11};
    int[] barColorsEnd = {
      15639049, 128, 4, 15378441, 132, 4, 14726154, 136, 4, 14661898, 140, 4, 12559110, 144, -16
    };
    cursorX = -1;
    cursorY = -1;
    lastCursorX = -1;
    lastCursorY = -1;
    colorIndex = 0;
    heatColors = new int[] {10092288, 13434624, 16776960, 16737792, 16711680};
    barWidth = 42;
    selectedItem = -1;
    columns = 2;
    rows = 2;
    maxItems = 10;
    goalAchieved = false;
    goalChecked = false;
    currentMission = -1;
    firstRun = true;
    tutorialDone = false;
    score = 0;
    guards = new Actor[3];
    aggressionThreshold = 0;
    missionStates = new byte[5];
    animStep = 0;
    sceneDelay = 0;
    alternateMode = false;
    actorSlots = new Actor[40];
    specialActors = new Actor[5];
    unitCounts = new int[5];
    flaggedCounts = new int[2];
    scrollDeltaX = 0;
    scrollDeltaY = 0;
    eventPhase = 0;
    gridTable = new int[96];
    gridCells = new Actor[16];
    offsetX = 0;
    offsetY = 0;
    shakeX = 0;
    shakeY = 0;
    shakeTimer = 0;
    viewWidth = 128;
    viewHeight = 128;
    clipRect = new int[4];
    modeText = -1;
    valueLow = -1;
    saveBuffer = new byte[36];
  }

  /**
   * Leaves the current screen in `previousScreen` and, unless `menuStep` is 4, saves `menuIndex` in
   * `returnIndex` before the reset. After that it zeroes the step, index, load and tick counters,
   * so every new scene starts its menu at entry 0 and its tick count at 0.
   */
  private static void changeScene(int newScreen) {
    // Scene 7 alone switches on the SpriteSheet style offset. `run()` turns it off again through
    // `resetStyleOffset` after each font it loads.
    if (newScreen == 7) SpriteSheet.enableStyleOffset();
    previousScreen = screenState;
    if (menuStep != 4) returnIndex = menuIndex;
    screenState = newScreen;
    menuStep = 0;
    menuIndex = 0;
    loadStep = 0;
    screenTicks = 0;
    if (newScreen == 6 || newScreen == 12) System.currentTimeMillis();
    // The clip is reset only once `screenGraphics` has been set by the first paint.
    if (screenGraphics != null) resetClip();
  }

  /**
   * Switches the scene without touching `previousScreen`, `returnIndex` or any counters, so the new
   * screen inherits the old menu position.
   */
  private static void setSceneQuiet(int newScreen) {
    screenState = newScreen;
    if (screenGraphics != null) resetClip();
  }

  // Fills a vertical gradient from colorB to colorA in 2-pixel bands.
  private static void drawColorGradient(
      Graphics graphics, int x, int y, int w, int h, int colorA, int colorB) {
    // Halves `h` into a count of 2-pixel bands, and returns for a height under 2 so the divisions
    // below never divide by zero.
    if ((h /= 2) == 0) return;
    // Each channel step uses integer division, which truncates toward zero. For example, red going
    // from 0 to 255 over 5 bands gives a step of 51 and reaches 255 exactly, but over 4 bands it
    // gives 63 and stops at 252.
    int redStep = ((colorA >> 16 & 0xFF) - (colorB >> 16 & 0xFF)) / h;
    int greenStep = ((colorA >> 8 & 0xFF) - (colorB >> 8 & 0xFF)) / h;
    int blueStep = ((colorA & 0xFF) - (colorB & 0xFF)) / h;
    // Runs h+1 bands, from `colorB` at the top to about `colorA` at the bottom. For example, h=10
    // gives 5 bands, and steps 0 to 5 fill y to y+12, which is two pixels more than the height
    // passed in.
    for (int step = 0; step <= h; step++) {
      graphics.setColor(
          colorB
              + (step * redStep << 16)
              + (step * greenStep << 8)
              + step * blueStep);
      graphics.fillRect(x, y + (step << 1), w, 2);
    }
  }

  /**
   * Shows the canvas before starting the thread. `run()` calls `stepLoading` from its first line,
   * so the canvas is already current by then.
   */
  Game() {
    keyStates = new byte[15];
    // Marks every binding unused first, so only the eight slots set below are bound.
    for (int i = 0; i < keyBindings.length; i++) keyBindings[i] = -1;
    keyBindings[7] = 0;
    keyBindings[5] = 8;
    keyBindings[3] = 4;
    keyBindings[9] = 12;
    keyBindings[4] = 2;
    keyBindings[2] = 6;
    keyBindings[8] = 10;
    keyBindings[10] = 14;
    // `changeScene` copies the old `screenState`, still its initial 0, into `previousScreen`. The
    // next two lines overwrite that with -1 so the first scene has no previous section.
    changeScene(1);
    previousScreen = -1;
    pendingAction = -1;
    Display.getDisplay(GloftGRIO.instance).setCurrent(this);
    new Thread(this).start();
  }

  /**
   * Redisplays the canvas only when `pauseGame` has set the flag and the canvas is not shown, and
   * clears the flag so the redisplay happens once. It always requests a repaint.
   */
  public final void resumeIfPaused() {
    if (pauseRequested) {
      pauseRequested = false;
      if (!this.isShown()) Display.getDisplay(GloftGRIO.instance).setCurrent(this);
    }
    this.repaint();
  }

  /**
   * Only raises a flag, which `resumeIfPaused` consumes.
   */
  public static void pauseGame() {
    pauseRequested = true;
  }

  public static void exitGame() {
    // A negative `screenState` stops the loop in `run()`, which then calls `destroyApp`. The null
    // argument asks the display to show nothing.
    screenState = -1;
    Display.getDisplay(GloftGRIO.instance).setCurrent(null);
  }

  /**
   * Clears the keys and sets `hidden`, so the main loop stops its timing and repainting until
   * `showNotify`.
   */
  public final void hideNotify() {
    clearKeys();
    hidden = true;
    // A hide during scene 7 while no banner is showing queues a restart for later.
    if (screenState == 7 && !bannerVisible) pendingPause = true;
    ResourceArchive.stopSound();
    // On the title scene (3), or when `menuStep` is 5, the menu cursor is moved to entry 1.
    // `showNotify` repeats the `menuStep` 5 case.
    if (screenState == 3 || menuStep == 5) menuIndex = 1;
    // Scenes 7 and 9 only mark `dirty` and return early, so the repaint-flag reset below applies
    // only to scenes 6 and 12.
    if (screenState == 7) {
      dirty = true;
      return;
    }
    if (screenState == 9) {
      dirty = true;
      return;
    }
    if (screenState == 6 || screenState == 12) repaintFlags = 255;
  }

  /**
   * Sets every repaint flag so the whole screen is redrawn after the canvas comes back.
   */
  public final void showNotify() {
    hidden = false;
    repaintFlags |= 255;
    // Sound is re-enabled only when returning to scene 3. `hideNotify` has already stopped
    // playback for every scene.
    if (screenState == 3) ResourceArchive.soundEnabled = true;
    if (menuStep == 5) menuIndex = 1;
  }

  public final void run() {
    this.stepLoading();
    repaintFlags = 255;
    // Loads string bank 2 only to copy entries 147 to 150 into `labels`, then switches to bank 1.
    ResourceArchive.loadStrings(2);
    labels = new String[4];
    for (int i = 0; i < labels.length; i++) labels[i] = ResourceArchive.getString(i + 147);
    ResourceArchive.loadStrings(1);
    this.stepLoading();
    // The archive stays open from here until `close()` below, so every image, block and sine table
    // read has to fall between the two calls.
    ResourceArchive.open("/a");
    titleImage = ResourceArchive.createImage(0);
    bottomImage = ResourceArchive.createImage(12);
    this.stepLoading();
    // Any exception in the font and character-table loading is caught and ignored, and loading
    // goes on with the next step.
    try {
      font = new SpriteSheet(ResourceArchive.readBlock(2));
      // Each SpriteSheet construction is followed by `resetStyleOffset`, so the next sheet starts
      // without the offset.
      SpriteSheet.resetStyleOffset();
      hudFont = new SpriteSheet(ResourceArchive.readBlock(3));
      SpriteSheet.resetStyleOffset();
      hudFont.resetSpacing(0);
      System.gc();
      SpriteSheet.charMap = ResourceArchive.readBlock(4);
      SpriteSheet.charMapHigh = ResourceArchive.readBlock(5);
      this.loadSprite(13, 3, 0, 1);
    } catch (Exception ex) {
    }
    this.stepLoading();
    ResourceArchive.loadSinTable(1);
    this.stepLoading();
    this.loadSprite(6, 0, 0, 1);
    this.stepLoading();
    this.loadSprite(7, 1, 2, 15);
    this.stepLoading();
    this.loadSprite(8, 2, 2, 7);
    this.stepLoading();
    // Archive images 9, 10 and 11 go into `images[0]` to `images[2]`.
    for (int i = 0; i <= 2; i++) images[i] = ResourceArchive.createImage(i + 9);
    this.stepLoading();
    ResourceArchive.close();
    this.stepLoading();
    // The 136 by 136 back buffer is created only once and kept for later runs through this code.
    if (tiledImage == null) {
      bufferGraphics = (tiledImage = Image.createImage(136, 136)).getGraphics();
    }
    lastCellX = -1;
    lastCellY = -1;
    this.stepLoading();
    this.loadGameData();
    this.stepLoading();
    // Calls `stepLoading` again for each remaining step from the current `loadStep` up to 20. If
    // `loadStep` is already 20 or more, no calls are made.
    for (int idx = loadStep; idx < 20; idx++) this.stepLoading();
    // `changeScene` resets `menuIndex` to 0, so it is set to 1 right after to start the title menu
    // on its second entry.
    changeScene(3);
    menuIndex = 1;
    loadingDone = false;
    // Drops the title image and asks for garbage collection once the loading screen is no longer
    // needed.
    titleImage = null;
    System.gc();
    // Loops until `screenState` goes negative. While `hidden` is set, the body does nothing, so no
    // frames are timed or repainted.
    while (screenState >= 0) {
      if (!hidden) {
        // A long gap between frames is treated like the canvas being hidden and shown again.
        if ((frameDelta = (frameClock = System.currentTimeMillis())
                    - lastTickTime)
                > 2500L
            && lastTickTime != -1L
            && screenState != 12) {
          this.hideNotify();
          this.showNotify();
        }
        lastTickTime = frameClock;
        this.repaint();
        long elapsed;
        // Waits until at least 80 ms have passed since the previous frame.
        do {
          elapsed = System.currentTimeMillis() - lastFrameTime;
          Thread.yield();
        } while (elapsed >= 0L && elapsed < 80L);
        // A pending song 7 is played once and then cleared to -1. The `> 100` test compares
        // against the absolute clock, not the frame time.
        if (pendingSong == 7 && System.currentTimeMillis() > 100L) {
          System.out.println(" -- ************************* ---- ******** = ");
          ResourceArchive.playSound(7);
          pendingSong = -1;
        }
        // The frame length is read before `lastFrameTime` is updated, so it covers the repaint,
        // the wait and any sound start.
        durationMs = System.currentTimeMillis() - lastFrameTime;
        lastFrameTime = System.currentTimeMillis();
      }
    }
    // Reached only after `screenState` goes negative, usually through `exitGame`.
    GloftGRIO.instance.destroyApp(true);
  }

  /*
   * Drives a 128 by 128 full-screen canvas as a state machine. Each paint call reads screenState and
   * runs one frame of the splash, the sound prompt, the title, the main menu, staged level loading,
   * gameplay, the pause menu or an information screen. Key presses come from keyStates, and screen
   * switches go through changeScene. Nearly all state is static and survives across frames.
   * menuStep, menuIndex and itemCount drive whichever menu is active, and menuStep doubles as a
   * sprite-load counter while loading. Loading is spread over frames by loadStep so progress can be
   * drawn between steps, and every frame ends in updateKeys.
   */
    static short[] drawOffsets;
    static short[] gridY;
    private static int optionIndex;
    /**
     * Heading of a main-menu dialog; its ending is tested later to decide where Back returns the
     * selection.
     */
    private static String dialogHeading;
    /**
     * First text id of the two dialog options, so 23 draws ids 23 and 24.
     */
    private static int firstOptionId;
    private static int itemCount;
    /**
     * Re-entry guard, so a paint call arriving while one is running does nothing.
     */
    private static boolean painting;
    /**
     * Counts painted frames; bit 4 of it gives a four-frame-on, four-frame-off blink.
     */
    static long paintedFrames;
    static long startTime;
    static int punchFrames;
    static byte gameMode2;
    /**
     * Order of the six menu entries; initMenuOrder swaps the first two in alternateMode.
     * Maps a menu position to an action id from 0 to 7; both the arc labels and the confirm
     * handler read it.
     */
    private static int[] menuOrder;
    /**
     * Set when leaving for the main menu from the pause menu, so mode 1 replays sound 0 once there
     * before the flag clears.
     */
    private static boolean musicAction;
    static int[][] buildingData;
    static short[][] layerE;
    static byte[][] cellData;
    static byte[][] actorLayers;
    /**
     * Entries 6 and 5 are copied into layout and levelIndex when save slot 0 is completed.
     * Byte 4 gives extraLayerIndex, and a negative value there skips the overlay tables.
     * Its first four bytes select what loadMapBlocks, loadTileData, loadMapDecoder and
     * loadRoomData load.
     */
    private static byte[] configBytes;
    /**
     * Both flags default to true and become false only when the matching application property
     * equals "1".
     */
    static boolean bloodShown;
    static boolean copsKillable;
    /**
     * Chooses the labels of menu actions 0 and 1, and whether action 0 asks for confirmation
     * first.
     */
    private static boolean polished;
    /**
     * Number of cheatCode entries matched so far. While the unlock screen is open it instead holds
     * the chosen mission, 0..14. A value above 3 shows the cheat prompt and also stops the overlay
     * branch of updateAndRender.
     */
    private static int cheatProgress;
    /**
     * Per-option toggles flipped by cheat options and read through isCheatActive; entry 0 keeps
     * the mission-unlock screen open.
     * Rebuilt as ten false entries each time the main menu initialises.
     */
    private static boolean cheatToggles[];
    static boolean punching;
    private static byte cooldownA;
    private static byte cooldownB;
    static short delayTicks;
    static int rank;
    static boolean dialogOpen;
    private static AnimationPlayer cacheA;
    private static AnimationPlayer cacheB;
    private static AnimationPlayer cacheC;
    /**
     * The value 255 asks a screen to do its one-time full redraw, which then resets it to 0;
     * callers use |= 0xff so the low eight bits all become set.
     */
    public static int redrawRequest;
    private static boolean cheatMenuClosed;
    /**
     * -1 when no script runs; stepScript then returns at once, and finishScript sets it back to
     * -1.
     */
    static int selectedMission;
    static boolean alternateMode;
    private static int poolCount;
    /**
     * Per-list unit counts, kept in step with the links by obtainUnit, recycleToList and
     * releaseUnit; the spawners compare them with pedestrianLimit and trafficLimit.
     */
    private static int unitCounts[];
    /**
     * Six ints per grid cell. Loading resets them to -1, -1, 0, 0, -1, 0, and gridCells holds one
     * actor per six-int group.
     */
    private static int gridTable[];
    static int gridWidth;
    static int gridHeight;
    /**
     * Heads of three lists over bucketNext; 0 means empty, which is why slot 0 is never handed
     * out.
     */
    private static int bucketHeads[];
    private static int freeHead;
    /**
     * Free list over slots 1 to 254, chained in order with 0 as terminator; bucketUnits shares the
     * same indices.
     */
    private static int bucketNext[];
    /**
     * bucketHeads holds a starting slot per bucket, with 0 meaning empty; bucketNext links the
     * slots into a ring, and bucketUnits holds the actor for each slot.
     */
    private static Actor bucketUnits[];

    /**
     * Runs one frame: it stores g for the helpers, dispatches on screenState, applies a pending
     * restart and calls updateKeys. Exceptions inside the frame are swallowed, so updateKeys
     * still runs and painting is cleared.
     */
    public final void paint(Graphics g)
    {
        if(painting) return;
        painting = true;
        if(hidden)
        {
            painting = false;
            return;
        }
        // Counted before any drawing, so the blink phase also advances on frames that switch
        // screens.
        paintedFrames++;
        if(punching)
            punchFrames++;
frame:
        {
        try
        {
            // Helpers draw through this shared field, so it must be set before any of them runs.
            screenGraphics = g;
screens:
            switch(screenState)
            {
            default:
                changeScene(-1);
                break;

            // Quits, then drops the bucket heads and both images so they can be collected.
            case -1:
                exitGame();
                sortHeads = null;
                titleImage = null;
                bottomImage = null;
                break;

            case 12:
                updateLoading();
                break;

            case 1:
                // The splash runs its background effect once, on the first frame after redrawRequest
                // is set to 255.
                if(redrawRequest == 255)
                {
                    redrawRequest = 0;
                    flickerBackground();
                }
                if(titleImage != null)
                    screenGraphics.drawImage(titleImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                break;

            case 3:
                flickerBackground();
                // Dialog box for the sound prompt, filled and then covered by a gradient and an
                // outline.
                screenGraphics.fillRect(15, 42, 98, 37);
                drawColorGradient(screenGraphics, 15, 42, 98, 37, 14741600, 2652232);
                screenGraphics.setColor(16359443);
                screenGraphics.drawRect(15, 42, 98, 37);
                font.setPalette(0);
                font.drawTextByIdAligned(screenGraphics, 1, 64, 57, Graphics.HCENTER | Graphics.BOTTOM, 88);
                // The current choice uses palette 1 during blinking phases, where bit 4 of the
                // frame count is clear: frames 0 to 3 highlight it and frames 4 to 7 do not.
                font.setPalette(ResourceArchive.soundEnabled && (paintedFrames & 4L) == 0L ? 1 : 0);
                font.drawTextById(screenGraphics, 23, 49, 77, Graphics.HCENTER | Graphics.BOTTOM);
                font.setPalette(!ResourceArchive.soundEnabled && (paintedFrames & 4L) == 0L ? 1 : 0);
                font.drawTextById(screenGraphics, 24, 79, 77, Graphics.HCENTER | Graphics.BOTTOM);
                font.setPalette(0);
                drawSoftKeys(21, -1, -1);
                // Either key flips the setting, so the highlighted option moves at once.
                if(keyStates[5] < 0 || keyStates[7] < 0)
                    ResourceArchive.soundEnabled = !ResourceArchive.soundEnabled;
                // Confirming saves the record, plays sound 0 and moves on to the title screen.
                if(keyStates[6] < 0 || keyStates[13] < 0)
                {
                    saveLoadRecord(true);
                    ResourceArchive.playSound(0);
                    changeScene(4);
                }
                break;

            case 4:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 128);
                if(bottomImage != null)
                    screenGraphics.drawImage(bottomImage, 14, 3, 0);
                font.setPalette(0);
                // The title screen shows a blinking prompt; key 6 opens the main menu with
                // pendingAction -1.
                font.drawText(screenGraphics, "\u00a9 2011 EXAMPLE STUDIO", 64, 122, Graphics.HCENTER | Graphics.BOTTOM);
                font.setPalette((paintedFrames & 4L) == 0L ? 1 : 0);
                font.drawTextById(screenGraphics, 2, 64, 93, Graphics.HCENTER | Graphics.VCENTER);
                if(keyStates[6] < 0)
                {
                    pendingAction = -1;
                    changeScene(5);
                }
                break;

            case 5:
                // Plays sound 0 on entry unless the section is 7 or 4. Mode 0 always plays it,
                // while mode 1 plays it only once after musicAction was set.
                if(previousScreen != 7 && previousScreen != 4 && (soundMode == 0 || soundMode == 1 && musicAction))
                {
                    ResourceArchive.playSound(0);
                    musicAction = false;
                }
                if(soundMode == 0)
                    ResourceArchive.playSound(0);
menuSteps:
                switch(menuStep)
                {
                // Initialisation runs on the first frame of the menu and after any dialog closes,
                // reloading the record and rebuilding menuOrder.
                case 0:
                    saveLoadRecord(false);
                    initMenuOrder();
                    menuStep = 1;
                    firstOptionId = 0;
                    dialogHeading = "";
                    cheatToggles = new boolean[10];
                    for(int i = 0; i < 10; i++)
                        cheatToggles[i] = false;

                    cheatProgress = 0;
                    break;

                case 3:
                    break;

                default:
                    menuStep = 1;
                    break;

                case 1:
                    // Cheat input is read every frame of the arc menu; without a confirm key
                    // nothing else happens and the menu is drawn.
                    handleCheatInput(false);
                    if(keyStates[6] >= 0 && keyStates[13] >= 0)
                        break;
                    int action = menuOrder[menuIndex];
                    delayTicks = 0;
                    switch(action)
                    {
                    // With polished set, action 0 opens a confirmation preselecting its second
                    // option. Otherwise it restores defaults and starts loading directly through
                    // step 4.
                    case 0:
                        if(polished)
                        {
                            pendingAction = -2;
                            dialogHeading = ResourceArchive.getString(15);
                            menuStep = 5;
                            menuIndex = 1;
                            cheatMenuClosed = false;
                            firstOptionId = 23;
                            itemCount = 2;
                        } else
                        {
                            menuStep = 4;
                            restoreDefaults();
                            extraSaveByte = 3;
                        }
                        break;

                    // Quit prompt: returnIndex keeps the current position so Back can restore it.
                    case 7:
                        pendingAction = -1;
                        dialogHeading = ResourceArchive.getString(14);
                        menuStep = 5;
                        returnIndex = menuIndex;
                        menuIndex = 1;
                        firstOptionId = 23;
                        itemCount = 2;
                        break;

                    case 1:
                        menuStep = 4;
                        break;

                    case 5:
                        changeScene(14);
                        break;

                    case 6:
                        changeScene(15);
                        break;

                    // Opens the audio list and falls through to drawing, unlike the other actions.
                    case 2:
                        menuStep = 6;
                        itemCount = soundIds.length;
                        menuIndex = 0;
                        break menuSteps;

                    default:
                        break menuSteps;
                    }
                    // Reached after actions 0, 7, 1, 5 and 6, which skip drawing for this frame.
                    break screens;

                case 4:
                    // Only selections 0 and 1 start a level; any other value just falls through to
                    // drawing.
                    if(menuIndex != 0 && menuIndex != 1)
                        break;
                    // Selection 0 additionally sets levelIndex to 29 before sounds are released and
                    // loading begins.
                    companionType = -1;
                    if(menuIndex == 0)
                        levelIndex = 29;
                    ResourceArchive.releaseSounds(0, 0);
                    System.gc();
                    changeScene(6);
                    break screens;

                case 5:
                    // Without a confirm key only Back acts. It closes the dialog and restores the
                    // saved position, or position 1 when the heading ends with string 15.
                    if(keyStates[6] >= 0 && keyStates[13] >= 0)
                    {
                        if(keyStates[14] < 0)
                        {
                            pendingAction = pendingAction != -1 ? 0 : 7;
                            menuStep = 0;
                            if(!dialogHeading.endsWith(ResourceArchive.getString(15)))
                                menuIndex = returnIndex;
                            else
                                menuIndex = 1;
                            break screens;
                        }
                        break;
                    }
                    // Option 0 confirms: a quit dialog exits the application, and any other
                    // restores defaults and starts loading. Option 1 closes the dialog.
                    if(menuIndex == 0)
                    {
                        if(pendingAction == -1)
                        {
                            changeScene(-1);
                            break screens;
                        }
                        restoreDefaults();
                        menuStep = 4;
                        menuIndex = 0;
                        break screens;
                    }
                    pendingAction = pendingAction != -1 ? 0 : 7;
                    menuStep = 0;
                    break screens;

                case 6:
                    // Confirm applies the selected audio mode, and in the same frame confirm or
                    // Back returns to the arc menu.
                    if(keyStates[6] < 0 || keyStates[13] < 0)
                    {
                        switch(soundIds[menuIndex])
                        {
                        case 0:
                            soundMode = 0;
                            break;

                        case 1:
                            soundMode = 1;
                            break;

                        case 2:
                            soundMode = 2;
                            break;
                        }
                        applySoundSettings();
                    }
                    if(keyStates[13] < 0 || keyStates[6] < 0 || keyStates[14] < 0)
                    {
                        menuStep = 1;
                        pendingAction = 2;
                        initMenuOrder();
                    }
                    break;
                }
                flickerBackground();
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 128);
                if(bottomImage != null && menuStep != 6)
                    screenGraphics.drawImage(bottomImage, 14, 3, 0);
                if(menuStep == 1)
                {
                    // Five entries are drawn, from two before to two after the selection, on the
                    // right half of a circle of radius 42 centred at x 0, y 74.
                    int row = 0;
                    String label = null;
                    // the five visible entries are laid out along an arc
                    for(int entry = menuIndex - 2; entry <= menuIndex + 2; entry++)
                    {
                        // Wraps the visible row to a menu position: with menuIndex 0 and itemCount
                        // 8, row from 0 to 4 gives positions 6, 7, 0, 1 and 2.
                        int position = (menuIndex + itemCount + row - 2) % itemCount;
                        int x;
                        int y;
                        // For row 0 and 4, x is 10 and y is 74 minus or plus about 40.8, giving 33
                        // and 114. For row 1 and 3, x is 33 and y is 48 and 99. The centre row sits
                        // at 42, 74.
                        if(row > 2)
                        {
                            x = 10 + 23 * (4 - row);
                            y = (int)(74D + Math.sqrt(1764 - x * x));
                        } else
                        if(row < 2)
                        {
                            x = 10 + row * 23;
                            y = (int)(74D - Math.sqrt(1764 - x * x));
                        } else
                        {
                            x = 42;
                            y = 74;
                        }
                        switch(menuOrder[position])
                        {
                        case 0:
                            if(polished)
                                label = ResourceArchive.getString(5);
                            else
                                label = ResourceArchive.getString(4);
                            break;

                        case 7:
                            label = ResourceArchive.getString(11);
                            break;

                        case 1:
                            if(polished)
                                label = ResourceArchive.getString(3);
                            else
                                label = ResourceArchive.getString(5);
                            break;

                        case 3:
                            label = ResourceArchive.getString(7);
                            break;

                        case 4:
                            label = ResourceArchive.getString(8);
                            break;

                        case 5:
                            label = ResourceArchive.getString(9);
                            break;

                        case 6:
                            label = ResourceArchive.getString(10);
                            break;

                        case 2:
                            label = ResourceArchive.getString(6);
                            break;
                        }
                        // entry equals menuIndex only for the middle row, row 2, which gets the
                        // highlight bar and palette 2.
                        if(entry == menuIndex)
                        {
                            drawColorGradient(screenGraphics, 21, 61, 107, 26, 2652232, 14741600);
                            screenGraphics.setColor(0);
                            screenGraphics.drawRect(21, 61, 107, 27);
                            if(sprites[3] != null)
                                sprites[3].drawFrame(screenGraphics, 0, 0, 74, 0, 0, 0);
                            font.setPalette(2);
                        } else
                        {
                            font.setPalette(0);
                        }
                        // Actions 3 and 4 always use palette 1, overriding the highlight.
                        if(menuOrder[position] == 3 || menuOrder[position] == 4)
                            font.setPalette(1);
                        font.drawText(screenGraphics, label, x, y, Graphics.LEFT | Graphics.VCENTER);
                        row++;
                    }

                } else
                if(menuStep == 6)
                {
                    font.drawText(screenGraphics, ResourceArchive.getString(30), 64, 20, Graphics.HCENTER | Graphics.VCENTER);
                    for(int row = 0; row < itemCount; row++)
                    {
                        // Audio rows are 25 pixels apart starting at y 43, and the highlight bar
                        // begins two pixels above each row.
                        int y = 13 + row * 25 + 30;
                        if(row == menuIndex)
                        {
                            drawColorGradient(screenGraphics, 1, 11 + row * 25 + 30, 126, 11, 12515879, 3573256);
                            font.setPalette(2);
                        } else
                        {
                            font.setPalette(0);
                        }
                        String label = "";
                        switch(soundIds[row])
                        {
                        case 0:
                            label = ResourceArchive.getString(31);
                            break;

                        case 1:
                            label = ResourceArchive.getString(32);
                            break;

                        case 2:
                            label = ResourceArchive.getString(17);
                            break;
                        }
                        font.drawText(screenGraphics, label, 64, y, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                // Every step except the arc shows the heading; for the audio list it is whatever
                // dialogHeading last held.
                if(menuStep != 1)
                {
                    font.setPalette(2);
                    font.drawText(screenGraphics, dialogHeading, 64, 42, Graphics.HCENTER | Graphics.BOTTOM);
                }
                font.setPalette(2);
                if(menuStep != 1 && menuStep != 6)
                {
                    // Two option bars at y 48 and 70; each label is drawn one pixel lower, with a
                    // ">" marker beside the selected one.
                    for(int bar = 0; bar < 2; bar++)
                        drawColorGradient(screenGraphics, 24, 87 + bar * 22 - 39, 80, 9, 14741600, 2652232);

                    for(int option = 0; option < itemCount; option++)
                    {
                        if(option == menuIndex)
                        {
                            font.setPalette(2);
                            font.drawText(screenGraphics, ">", 49, 87 + option * 22 - 38, Graphics.HCENTER | Graphics.TOP);
                        } else
                        {
                            font.setPalette(0);
                        }
                        font.drawTextById(screenGraphics, firstOptionId + option, 64, 87 + option * 22 - 38, Graphics.HCENTER | Graphics.TOP);
                    }

                }
                if(menuStep != 1)
                {
                    font.setPalette(0);
                    drawSoftKeys(21, -1, 18);
                } else
                {
                    font.setPalette(0);
                    drawSoftKeys(21, -1, -1);
                }
                // The itemCount check avoids a modulo by zero and leaves single-entry lists fixed.
                // Back wins when both keys are pressed, because of the break.
                if(keyStates[3] < 0 && itemCount > 1)
                {
                    // Steps back with wrap-around: index 0 with itemCount 2 becomes (-1 + 2) % 2 =
                    // 1.
                    menuIndex = (--menuIndex + itemCount) % itemCount;
                    break;
                }
                if(keyStates[9] < 0 && itemCount > 1)
                    menuIndex = (++menuIndex + itemCount) % itemCount;
                break;

            case 6:
                switch(loadStep)
                {
                // The first loading frame only sets up the redraw, so the loading screen appears
                // before any heavy work.
                case 0:
                    pendingChoice = -1;
                    redrawRequest = 255;
                    loadStep++;
                    break;

                case 1:
                    redrawRequest = 255;
                    lastCellX = lastCellY = -1;
                    // Empties the three bucket lists and rebuilds the free list 1 → 2 → … → 254 →
                    // 0, with freeSlot 1.
                    if(sortHeads == null)
                        sortHeads = new int[3];
                    for(int i = 0; i < 3; i++)
                        sortHeads[i] = 0;

                    if(sortLinks == null)
                    {
                        sortLinks = new int[255];
                        sortActors = new Actor[255];
                    }
                    freeSlot = 1;
                    for(int slot = 1; slot < 254; slot++)
                        sortLinks[slot] = slot + 1;

                    sortLinks[254] = 0;
                    // Resets every six-int grid entry and its actor slot before the new map fills
                    // them.
                    for(int entry = 0; entry < gridTable.length; entry += 6)
                    {
                        gridTable[entry] = -1;
                        gridTable[entry + 1] = -1;
                        gridTable[entry + 2] = 0;
                        gridTable[entry + 3] = 0;
                        gridTable[entry + 4] = -1;
                        gridTable[entry + 5] = 0;
                        gridCells[entry / 6] = null;
                    }

                    Actor.phaseTimer = 0;
                    Actor.phase = false;
                    ResourceArchive.loadStrings(0);
                    bottomImage = null;
                    titleImage = null;
                    String bloodCensor;
                    // Reads launch properties of the running MIDlet; only the exact value "1"
                    // clears the flag.
                    if((bloodCensor = GloftGRIO.instance.getAppProperty("Blood-Censor")) != null && bloodCensor.compareTo("1") == 0)
                        bloodShown = false;
                    else
                        bloodShown = true;
                    String copCensor;
                    if((copCensor = GloftGRIO.instance.getAppProperty("Cop-Censor")) != null && copCensor.compareTo("1") == 0)
                        copsKillable = false;
                    else
                        copsKillable = true;
                    ResourceArchive.releaseSounds(0, 0);
                    loadStep++;
                    break;

                case 2:
                    ResourceArchive.open("/h");
                    loadMapBlocks(configBytes[0]);
                    loadStep++;
                    break;

                // Step 3 falls straight into step 4, so tile data and the map decoder load in the
                // same frame.
                case 3:
                    loadTileData(configBytes[1]);
                    ResourceArchive.close();
                    loadStep++;
                    // fall through

                case 4:
                    ResourceArchive.open("/g");
                    loadMapDecoder(configBytes[2]);
                    ResourceArchive.close();
                    loadStep++;
                    menuStep = 0;
                    break;

                case 5:
                    // Sub-steps 0 to 6 open the archive and load six sprites, one per frame; the
                    // next sub-step closes it and advances loadStep.
                    switch(menuStep)
                    {
                    case 0:
                        ResourceArchive.open("/c");
                        break;

                    case 1:
                        loadSprite(0, 4, 0, 1);
                        break;

                    case 2:
                        loadSprite(1, 5, 0, 3);
                        break;

                    case 3:
                        loadSprite(2, 6, 0, 15);
                        break;

                    case 4:
                        loadSprite(3, 7, 0, 1);
                        break;

                    case 5:
                        loadSprite(4, 8, 0, 1);
                        break;

                    case 6:
                        loadSprite(5, 9, 0, 3);
                        break;

                    default:
                        ResourceArchive.close();
                        loadStep++;
                        break;
                    }
                    menuStep++;
                    break;

                case 6:
                    ResourceArchive.loadSounds("/n", 0, 8);
                    loadStep++;
                    break;

                case 7:
                    lastCellX = lastCellY = -1;
                    font.setPalette(1);
                    // The animation players need the sprites loaded in step 5, so this step must
                    // come after it.
                    cacheA = new AnimationPlayer(sprites[4]);
                    cacheB = new AnimationPlayer(sprites[6]);
                    cacheC = new AnimationPlayer(sprites[5]);
                    loadStep++;
                    break;

                case 8:
                    // Refills the 40-actor pool and zeroes the five unit counters before tile data
                    // spawns anything into them.
                    for(int slot = 0; slot < 40; slot++)
                        actorSlots[slot] = new Actor();

                    for(int list = 0; list < 5; list++)
                        unitCounts[list] = 0;

                    poolCount = 40;
                    loadRoomData(configBytes[3]);
                    cursorEntity.spawnBasic((byte)1, -1, -1, null, -1, (byte)-1, 0);
                    loadStep++;
                    break;

                case 9:
                    // link every road node to its neighbours in the four directions
                    if(roomNodes != null)
                    {
                        // First pass: findNeighbor gives one 16-bit link per direction, packed
                        // two per int into slots 5 and 6.
                        for(int cell = 0; cell < roomNodes.length; cell++)
                            if(roomNodes[cell] != null)
                                for(int node = 0; node < roomNodes[cell].length; node += 7)
                                {
                                    short linkRight = findNeighbor(cell, node, 0);
                                    short linkUp = findNeighbor(cell, node, 1);
                                    roomNodes[cell][node + 5] = (linkRight & 0xffff) << 16 | linkUp & 0xffff;
                                    short linkLeft = findNeighbor(cell, node, 2);
                                    short linkDown = findNeighbor(cell, node, 3);
                                    roomNodes[cell][node + 6] = (linkLeft & 0xffff) << 16 | linkDown & 0xffff;
                                }

                        // Second pass: each direction still flagged in slot 2 but not marked
                        // linked by the sign test on its link word searches the neighbouring cell
                        // for a matching block.
                        for(int cell = 0; cell < roomNodes.length; cell++)
                            if(roomNodes[cell] != null)
                                for(int node = 0; node < roomNodes[cell].length; node += 7)
                                {
                                    // Cell-index offsets for directions 0 to 3: right, up a row,
                                    // left, down a row. Direction d ^ 2 is the opposite one.
                                    int dirs[] = {
                                        1, -gridWidth, -1, gridWidth
                                    };
                                    for(int dir = 0; dir < 4; dir++)
                                    {
                                        // Bit 2d of slot 2 marks direction d as one to link; the
                                        // whole two-bit field is cleared when no partner is found.
                                        if((roomNodes[cell][node + 2] & 1 << (dir << 1)) == 0)
                                            continue;
                                        boolean linked = false;
                                        switch(dir)
                                        {
                                        default:
                                            break;

                                        case 0:
                                            linked = roomNodes[cell][node + 5] >> 16 >= 0;
                                            break;

                                        case 1:
                                            linked = roomNodes[cell][node + 5] >= 0;
                                            break;

                                        case 2:
                                            linked = roomNodes[cell][node + 6] >> 16 >= 0;
                                            break;

                                        case 3:
                                            linked = roomNodes[cell][node + 6] >= 0;
                                            break;
                                        }
                                        if(linked)
                                            continue;
                                        int neighbour;
                                        // Neighbours past the bounds check, in an empty cell, or
                                        // across the left or right edge (direction 0 from the last
                                        // column, direction 2 from the first) cannot be linked, so
                                        // the direction is dropped.
                                        if((neighbour = cell + dirs[dir]) < 0 || neighbour >= blockCount)
                                        {
                                            roomNodes[cell][node + 2] &= ~(3 << (dir << 1));
                                            continue;
                                        }
                                        if(roomNodes[neighbour] == null)
                                        {
                                            roomNodes[cell][node + 2] &= ~(3 << (dir << 1));
                                            continue;
                                        }
                                        if((dir == 0 && cell % gridWidth == gridWidth - 1 || dir == 2 && cell % gridWidth == 0))
                                        {
                                            roomNodes[cell][node + 2] &= ~(3 << (dir << 1));
                                            continue;
                                        }
                                        int x = roomNodes[cell][node];
                                        int y = roomNodes[cell][node + 1];
                                        // A link is the block number in the low byte and the cell
                                        // index in the high byte. Block offset 14 in cell 5 gives
                                        // 2 | 5 << 8 = 1282.
                                        short backLink = (short)((node / 7 & 0xff) | (cell & 0xff) << 8);
                                        boolean found = false;
                                        // Takes the first block in the neighbour that
                                        // isOffAxis allows and whose second flag bit for
                                        // the opposite direction is set, writing links on both
                                        // blocks so later visits see them as linked.
                                        for(int other = 0; !found && other < roomNodes[neighbour].length; other += 7)
                                            if(!isOffAxis(dir, roomNodes[neighbour][other], roomNodes[neighbour][other + 1], x, y) && (roomNodes[neighbour][other + 2] & 2 << ((dir ^ 2) << 1)) != 0)
                                            {
                                                short link = (short)((other / 7 & 0xff) | (neighbour & 0xff) << 8);
                                                switch(dir)
                                                {
                                                case 0:
                                                    roomNodes[cell][node + 5] = link << 16 | roomNodes[cell][node + 5] & 0xffff;
                                                    roomNodes[neighbour][other + 6] = backLink << 16 | roomNodes[neighbour][other + 6] & 0xffff;
                                                    break;

                                                case 1:
                                                    roomNodes[cell][node + 5] = roomNodes[cell][node + 5] & ~0xffff | link;
                                                    roomNodes[neighbour][other + 6] = roomNodes[neighbour][other + 6] & ~0xffff | backLink;
                                                    break;

                                                case 2:
                                                    roomNodes[cell][node + 6] = link << 16 | roomNodes[cell][node + 6] & 0xffff;
                                                    roomNodes[neighbour][other + 5] = backLink << 16 | roomNodes[neighbour][other + 5] & 0xffff;
                                                    break;

                                                case 3:
                                                    roomNodes[cell][node + 6] = roomNodes[cell][node + 6] & ~0xffff | link;
                                                    roomNodes[neighbour][other + 5] = roomNodes[neighbour][other + 5] & ~0xffff | backLink;
                                                    break;
                                                }
                                                found = true;
                                            }

                                        if(!found)
                                            roomNodes[cell][node + 2] &= ~(3 << (dir << 1));
                                    }

                                }

                    }
                    loadStep++;
                    break;

                case 10:
                    // Passes false only when previousScreen is 12.
                    loadLevel(previousScreen != 12);
                    loadStep++;
                    break;

                default:
                    loadStep++;
                    break;
                }
                // On the frame redrawRequest is 255 the screen is cleared once and, from step 2 on,
                // the loading text is drawn; later frames only update the progress bar.
                if(redrawRequest == 255)
                {
                    redrawRequest = 0;
                    drawBlankScreen();
                    if(loadStep > 1)
                    {
                        font.setPalette(0);
                        font.drawTextByIdAligned(screenGraphics, 47, 64, 59, Graphics.HCENTER | Graphics.VCENTER, 124);
                    }
                }
                // Progress is drawn against 14 steps.
                drawProgress(0, loadStep, 14);
                System.gc();
                // Step 15 finishes loading: startLevel runs, the game screen follows with a full
                // redraw, and the tick clock is reset.
                if(loadStep >= 15)
                {
                    drawBlankScreen();
                    startLevel();
                    changeScene(7);
                    redrawRequest = 255;
                    lastTickTime = -1L;
                }
                break;

            case 7:
                updateAndRender();
                break;

            case 9:
                // Before the overlay, the game advances one update and the scene is redrawn once
                // underneath.
                if(dirty)
                {
                    updateAndRender();
                    drawWrappedTiles(screenGraphics);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 128, 0);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 128, 128);
                    screenGraphics.fillRect(0, 128, 128, 0);
                    dirty = false;
                }
                if(menuStep != 0 && menuStep != 4)
                {
                    flickerBackground();
                    drawColorGradient(screenGraphics, 14, 31, 100, 68, 2652232, 14741600);
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawRect(13, 30, 101, 70);
                }
                screenGraphics.setColor(0);
                font.setPalette(1);
                drawSoftKeys(366, -1, 17);
                screenGraphics.setClip(0, 0, 128, 128);
                switch(menuStep)
                {
                // Entering the pause menu selects row 0, draws the scene and stops sound, except
                // when returning from the audio options.
                case 0:
                    menuIndex = 0;
                    menuStep = 1;
                    drawWrappedTiles(screenGraphics);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 128, 0);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 128, 128);
                    if(returnIndex != 1)
                        ResourceArchive.stopSound();
                    break;

                case 4:
                    // Acts on the row chosen in step 1, since confirming or cancelling there sets
                    // step 4.
                    switch(menuIndex)
                    {
                    case 0:
                        // Resuming forces a full redraw and resets the cell cache before switching
                        // back to the stored section.
                        redrawRequest |= 0xff;
                        lastCellX = lastCellY = -1;
                        changeScene(previousScreen);
                        font.setPalette(1);
                        redrawPending = true;
                        break;

                    case 1:
                        flickerBackground();
                        font.setPalette(2);
                        font.drawText(screenGraphics, ResourceArchive.getString(2), 16, 26, Graphics.LEFT | Graphics.BOTTOM);
                        for(int row = 0; row < 3; row++)
                        {
                            int top = 34;
                            if(row == optionIndex)
                            {
                                drawColorGradient(screenGraphics, 1, top + row * 11 - 3, 126, 11, 12515879, 3573256);
                                font.setPalette(2);
                            } else
                            {
                                font.setPalette(0);
                            }
                            String label = "";
                            switch(soundIds[row])
                            {
                            case 1:
                                label = ResourceArchive.getString(386);
                                break;

                            case 0:
                                label = ResourceArchive.getString(385);
                                break;

                            case 2:
                                label = ResourceArchive.getString(7);
                                break;
                            }
                            font.drawText(screenGraphics, label, 64, top + row * 11, Graphics.HCENTER | Graphics.TOP);
                        }

                        drawSoftKeys(366, -1, 17);
                        // Confirm applies the highlighted mode, and up or down move the selection
                        // with wrap over three rows and request a scene redraw.
                        if(keyStates[6] < 0 || keyStates[13] < 0)
                        {
                            switch(soundIds[optionIndex])
                            {
                            case 0:
                                soundMode = 0;
                                break;

                            case 1:
                                soundMode = 1;
                                break;

                            case 2:
                                soundMode = 2;
                                break;
                            }
                            applySoundSettings();
                        } else
                        if(keyStates[3] < 0)
                        {
                            dirty = true;
                            optionIndex = (--optionIndex + 3) % 3;
                        } else
                        if(keyStates[9] < 0)
                        {
                            dirty = true;
                            optionIndex = (++optionIndex + 3) % 3;
                        }
                        // Confirm or Back also leaves the audio options, with returnIndex 1 so
                        // that step 0 keeps the sound playing.
                        if(keyStates[13] < 0 || keyStates[6] < 0 || keyStates[14] < 0)
                        {
                            returnIndex = 1;
                            menuStep = 0;
                            dirty = true;
                            itemCount = 2;
                            menuIndex = 0;
                        }
                        break;

                    case 5:
                        // Rows 5 and 4 open the confirmation with "No" preselected; row 4 targets
                        // screen 12 and flags the menu music.
                        menuStep = 5;
                        pendingAction = -1;
                        menuIndex = 1;
                        break;

                    case 4:
                        menuStep = 5;
                        pendingAction = 12;
                        menuIndex = 1;
                        musicAction = true;
                        break;

                    case 3:
                        setSceneQuiet(14);
                        menuStep = 0;
                        break;

                    case 2:
                        setSceneQuiet(11);
                        break;
                    }
                    break;

                case 5:
                    drawWrappedTiles(screenGraphics);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 20, 128, 10);
                    if(pendingAction == -1)
                    {
                        font.setPalette(1);
                        font.drawTextById(screenGraphics, 6, 14, 22, Graphics.LEFT);
                    } else
                    {
                        font.setPalette(1);
                        font.drawTextById(screenGraphics, 5, 14, 22, Graphics.LEFT);
                    }
                    font.setPalette(1);
                    font.drawTextByIdAligned(screenGraphics, 10, 64, 44, Graphics.HCENTER | Graphics.TOP, 124);
                    // The two answers swap text ids and palettes with the selection: index 0 draws
                    // id 43 in palette 0 above id 42 in palette 1, and index 1 draws id 41 in
                    // palette 1 above id 44 in palette 0.
                    font.setPalette(menuIndex);
                    font.drawTextById(screenGraphics, 43 - (menuIndex << 1), 64, 66, Graphics.HCENTER | Graphics.TOP);
                    font.setPalette(menuIndex ^ 1);
                    font.drawTextById(screenGraphics, 42 + (menuIndex << 1), 64, 77, Graphics.HCENTER | Graphics.TOP);
                    if(keyStates[3] < 0 || keyStates[9] < 0)
                        menuIndex ^= 1;
                    // Answer 0 switches to the stored target. Answer 1, like Back, returns to step
                    // 0, which redraws the pause screen.
                    if(keyStates[6] < 0 || keyStates[13] < 0)
                    {
                        if(menuIndex == 0)
                        {
                            changeScene(pendingAction);
                            pendingAction = 5;
                        } else
                        {
                            menuStep = 0;
                            pendingAction = -1;
                        }
                    }
                    if(keyStates[14] < 0)
                    {
                        menuStep = 0;
                        pendingAction = -1;
                    }
                    break;

                case 1:
                    font.setPalette(1);
                    font.drawTextById(screenGraphics, 365, 14, 22, Graphics.LEFT);
                    // Six rows from strings 1 to 6, 11 pixels apart. Row 2 is dimmed while the
                    // statusText test holds, and navigation skips it in both directions.
                    for(int row = 0; row < 6; row++)
                    {
                        if(row == menuIndex)
                            font.setPalette(0);
                        else
                            font.setPalette(-4);
                        if(row == 2 && statusText == "")
                            font.setPalette(-1);
                        font.drawText(screenGraphics, ResourceArchive.getString(row + 1), 64, 34 + row * 11, Graphics.HCENTER | Graphics.TOP);
                    }

                    if(keyStates[3] < 0)
                    {
                        if(--menuIndex < 0)
                            menuIndex = 5;
                        if(menuIndex == 2 && statusText == "")
                            menuIndex--;
                    }
                    if(keyStates[9] < 0)
                    {
                        menuIndex = ++menuIndex % 6;
                        if(menuIndex == 2 && statusText == "")
                            menuIndex++;
                    }
                    // Back resets the selection to 0, which step 4 treats as resume; confirm keeps
                    // the selected row.
                    if(keyStates[14] < 0)
                    {
                        menuIndex = 0;
                        menuStep = 4;
                    } else
                    if(keyStates[6] < 0 || keyStates[13] < 0)
                        menuStep = 4;
                    break;
                }
                break;

            case 14:
            case 15:
                updateTextScreen();
                break;

            case 13:
                drawSplash();
                break;

            case 11:
                flickerBackground();
                font.setPalette(3);
                // The mission title shows selectedMission plus one, so mission 0 reads as 1; the
                // body text is string 370 plus selectedMission.
                font.drawText(screenGraphics, (new StringBuffer()).append(ResourceArchive.getString(45)).append(" ").append(selectedMission + 1).toString(), 64, 30, Graphics.HCENTER | Graphics.VCENTER);
                font.setPalette(1);
                font.drawTextByIdAligned(screenGraphics, 370 + selectedMission, 64, 64, Graphics.HCENTER | Graphics.VCENTER, 100);
                drawSoftKeys(-1, -1, 17);
                // Back returns to the pause list at row 0 and flags a scene redraw behind it.
                if(keyStates[14] < 0)
                {
                    redrawRequest |= 0xff;
                    dirty = true;
                    setSceneQuiet(9);
                    pendingAction = -1;
                    menuIndex = 0;
                    menuStep = 1;
                }
                // Leaves the frame block directly, skipping the restart check and the dirty reset
                // but not updateKeys.
                break frame;
            }
            if(pendingPause)
            {
                pendingPause = false;
                changeScene(9);
            }
            // dirty only survives while the pause screen is showing, where it triggers the one
            // redraw underneath.
            if(dirty && screenState != 9)
                dirty = false;
        }
        catch(Exception exception) { }
        }
        // Runs after every frame, including frames that threw, before the re-entry guard is
        // released; it holds the key handlers' lock.
        synchronized(this)
        {
            updateKeys();
        }
        painting = false;
    }

  /*
   * Runs a full-screen game canvas: it turns key events into per-key counters, draws the splash,
   * help and credits screens, and releases and reloads game data in stages. The key event handlers
   * write to keyStates on the event thread, and updateKeys ages those counters once per frame; the
   * screens then act on a negative counter, which marks a release. updateLoading frees the current
   * level one step per call, so a progress bar can be drawn between steps, then calls loadGameData,
   * which reads tables from the "/b" archive into static fields. loadRoomData builds the per-room
   * node arrays from "/f", and findNeighbor searches those arrays by direction.
   */
    /**
     * Rank gain per event, read at index * 5 + rank, so each event index has one row of five
     * values, one per rank.
     */
    private static int[] colorValues;
    /**
     * rankPoints needed to reach each rank. The decay loop compares against scoreValues[rank
     * - 1] to decide when to drop a rank.
     * Indexed by count - 1 when sub-command 11 sets count above zero.
     */
    private static int[] scoreValues;
    /**
     * Indexed by the current rank. The value is copied into aggressionThreshold every time
     * rank is set.
     * Indexed by count in resetLevel to restore aggressionThreshold.
     */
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
    static short[] offsetTable;
    private static int prevState;
    private static int nextState;
    private static int savedMenuIndex;
    private static Image backgroundImage;
    /**
     * Index of the key whose counter was 1 when updateKeys last ran, so a press is reported for
     * one frame only; -1 when there is none.
     */
    private static int pressedKey;
    static long lastTime;
    /**
     * Audio mode 0, 1 or 2. Mode 0 makes the main menu call playSound(0) every frame, and mode 1
     * does so once when musicAction is set.
     */
    static byte soundMode;
    private static int blinkTimer;
    /**
     * Seven ints per node: x, y, exit mask, two packed values, two neighbour links.
     * Per tile, seven ints per column; the entry at col * 7 + 2 holds bits that sub-command 1
     * tests against a side.
     * One row per grid cell with seven ints per block. [0] and [1] are the position passed to
     * isOffAxis, [2] holds two flag bits per direction, [5] packs the links for
     * directions 0 (high half) and 1 (low half), and [6] those for 2 and 3.
     */
    static int[][] roomNodes;
    private static short[][] itemPoints;
    private static short[][] pickupPoints;
    private static short[][] parkedCarPoints;
    static short[][] pathPoints;
    /**
     * Per layout, four shorts per cell: x, y, and a packed size with the width in the low byte and
     * the height in the high byte.
     */
    private static short[][] linkPoints;
    static byte[][] mapData;
    static byte[][] mapFlags;
    private static int animFrameCount;
    private static boolean drawWhileLoading;
    private static String[] helpPages;
    static boolean gameStarted;
    static boolean gamePaused;
    static boolean gameFinished;
    static byte currentLevel;
    private static boolean returningFromHelp;
    static Actor companion;
    static int[] stageValues;
    static short spawnX;
    static short spawnY;
    private static long splashStartTime;
    static Actor focusActor;
    static Actor bossActor;
    static boolean levelComplete;
    static short levelTime;
    static boolean levelFailed;
    private static boolean helpOnStartup;
    private static boolean showLoadingHint;
    private static short[][] overlayFrames;
    private static short[][] overlayTimes;
    private static short[][] overlayOffsets;
    private static short[][] tileAnims;
    static boolean saveExists;
    /**
     * Multiplied by 14 and added to the mission index to form the save slot.
     */
    private static int extraLayerIndex;
    private static Actor[] actorPool;
    static byte[] roomSections;
    static int roomCount;
    private static int sectionCount;
    private static int[] scratchBuffer;
    static Actor cursorActor;

    // Starts play on the loaded level: every part of the HUD is redrawn on its first frame
    private static void startLevel() {
        renderFlags = 255;
    }

    // Draws the soft key labels; the middle label is not drawn
    private static void drawSoftKeys(int leftLabel, int middleLabel, int rightLabel) {
        // The arrow takes the place of a missing left label, except on the help, credits and state
        // 11 screens.
        if (leftLabel == -1 && screenState != 14 && screenState != 15 && screenState != 11) {
            drawSlantedBar(5, 123, 6, 16776960, 16711680);
        }
        font.setPalette(0);
        if (leftLabel >= 0) {
            font.drawTextById(screenGraphics, leftLabel, 2, 128, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (rightLabel >= 0) {
            font.drawTextById(screenGraphics, rightLabel, 126, 128, Graphics.RIGHT | Graphics.BOTTOM);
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
            keyStates[key] = (byte) -keyStates[key];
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
        ResourceArchive.stopSound();
        if (ResourceArchive.soundEnabled && screenState == 5) {
            if (soundMode == 0) {
                ResourceArchive.playSound(0);
            } else if (soundMode == 1) {
                ResourceArchive.playSound(0);
            }
        }
        // On state 9, mode 0 plays track 1 and mode 1 plays track 6; on state 5 both modes play
        // track 0.
        if (ResourceArchive.soundEnabled && screenState == 9) {
            if (soundMode == 0) {
                ResourceArchive.playSound(1);
                return;
            }
            if (soundMode == 1) {
                ResourceArchive.playSound(6);
            }
        }
    }

    // Shows two timed splash messages, then moves on
    private static void drawSplash() {
        drawBlankScreen();
        for (int i = 0; i < 3; i++) {
            // Draws three frames stacked at y 49, 64 and 79.
            sprites[6].drawFrame(screenGraphics, 5, 64 + 15 * (i - 1), 15, 0, 0, 0);
        }
        // Text 48 shows for the first five seconds and text 49 for the next five.
        if (System.currentTimeMillis() - lastTimeMillis < 5000L) {
            font.setPalette(1);
            font.drawTextByIdAligned(screenGraphics, 48, 64, 72, Graphics.HCENTER | Graphics.VCENTER, 124);
        } else if (System.currentTimeMillis() - lastTimeMillis < 10000L) {
            font.setPalette(3);
            font.drawTextByIdAligned(screenGraphics, 49, 64, 64, Graphics.HCENTER | Graphics.VCENTER, 124);
        }
        // After ten seconds the screen moves to state 12; pendingAction is set after changeScene, so
        // it holds 15 whatever that call leaves in it.
        if (System.currentTimeMillis() - lastTimeMillis >= 10000L) {
            changeScene(12);
            pendingAction = 15;
        }
    }

    // Paged help (state 14) and credits (state 15) screens
    private static void updateTextScreen() {
        // Set when help was opened from state 7; it switches colours, title and labels, and
        // sprites stay running.
        int inGame = 0;
        drawBlankScreen();
        switch (menuStep) {
            case 0:
                // The set-up frame only resets the page and draws nothing; drawing starts on the
                // next call.
                if (screenState == 15) {
                    ResourceArchive.stopSound();
                }
                menuIndex = 0;
                menuStep = 1;
                return;
            case 1:
                {
                    String version = GloftGRIO.instance.getAppProperty("MIDlet-Version");
                    if (screenState == 15) {
                        font.setPalette(5);
                        font.drawTextByIdAligned(screenGraphics, 151, 3, 5, Graphics.LEFT | Graphics.TOP, 124);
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
                            font.drawWrappedText(screenGraphics, text, 64, 15 + (line - first) * 22, Graphics.HCENTER | Graphics.TOP, 120);
                        }
                        int page = menuIndex + 1;
                        font.setPalette(0);
                        font.drawText(screenGraphics, page + "/" + 36, 64, 123, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        if (previousScreen == 7) {
                            inGame = 1;
                        }
                        font.setPalette(inGame != 0 ? 1 : 5);
                        font.drawTextByIdAligned(screenGraphics, inGame != 0 ? 4 : 9, 3, 5, Graphics.LEFT | Graphics.TOP, 124);
                        if (inGame == 0) {
                            paused = true;
                        }
                        // Each help page is a title and a body
                        int pageStart = menuIndex << 1;
                        if (inGame != 0) {
                            font.setPalette(-2);
                        }
                        font.drawText(screenGraphics, labels[pageStart], 64, 24, Graphics.HCENTER | Graphics.VCENTER);
                        font.setPalette(inGame != 0 ? 1 : 0);
                        font.drawWrappedText(screenGraphics, labels[pageStart + 1], 64,
                                labels[pageStart + 1].length() > 100 ? 36 : 54, Graphics.HCENTER, 124);
                        int page = menuIndex + 1;
                        font.drawText(screenGraphics, page + "/" + 2, 64, 123, Graphics.HCENTER | Graphics.VCENTER);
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
                                ResourceArchive.playSound(0);
                            }
                        }
                    } else if (keyStates[14] < 0) {
                        menuStep = 4;
                        if (helpOnStartup) {
                            ResourceArchive.playSound(0);
                        }
                    }
                    if (menuIndex != 0) {
                        // blinkTimer % 6 / 2 runs 0, 0, 1, 1, 2, 2, so the arrows bob by up to two
                        // pixels. The up arrow shows after the first page and the down arrow while
                        // more pages follow.
                        drawSlantedBar(64, 10 - blinkTimer % 6 / 2, -6, 16777215, 16711680);
                    }
                    if (screenState == 15 && menuIndex < 35 || screenState == 14 && menuIndex < 1) {
                        drawSlantedBar(64, 118 + blinkTimer % 6 / 2, 6, 16777215, 16711680);
                    }
                    blinkTimer++;
                    return;
                }
            case 4:
                // Returning to the game resumes sprites and sets every repaint flag so the whole
                // game screen is redrawn.
                if (previousScreen == 7) {
                    paused = false;
                    repaintFlags |= 0xff;
                    returningFromHelp = true;
                    setSceneQuiet(9);
                    menuIndex = 3;
                    menuStep = 1;
                    menuIndex = 0;
                    return;
                }
                // Otherwise state 5 is entered with pendingAction chosen by the source: 1 after
                // startup help, 6 after credits, 5 after help. The saved menu position is then
                // restored.
                ResourceArchive.stopSound();
                if (helpOnStartup) {
                    pendingAction = 1;
                    helpOnStartup = false;
                } else if (screenState == 15) {
                    pendingAction = 6;
                } else {
                    pendingAction = 5;
                }
                changeScene(5);
                menuIndex = returnIndex;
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
            ResourceArchive.stopSound();
        }
        stepLoading();
        ResourceArchive.open("/b");
        // Entries 0 to 2 each hold several tables, and the fields below are slices of them by
        // fixed index.
        byte[][] byteTables = ResourceArchive.readByteArrays(0);
        short[][] shortTables = ResourceArchive.readShortArrays(1);
        int[][] intTables = ResourceArchive.readIntArrays(2);
        configBytes = ResourceArchive.readBytes(7);
        extraLayerIndex = configBytes[4];
        if (extraLayerIndex >= 0) {
            // The overlay tables sit at entries shifted by extraLayerIndex.
            levelLayouts = ResourceArchive.readShortArrays(3 + extraLayerIndex);
            levelScripts = ResourceArchive.readShortArrays(4 + extraLayerIndex);
            scriptLevel = ResourceArchive.readShortArrays(5 + extraLayerIndex);
        }
        scriptTable = ResourceArchive.readShortArrays(6);
        mapData = ResourceArchive.readByteArrays(8);
        mapFlags = ResourceArchive.readByteArrays(9);
        Actor.speedTable = ResourceArchive.readShortArrays(10);
        // Fixed cell of the frame table, read once after the frames are loaded.
        animFrameCount = Actor.speedTable[2][6];
        Actor.accelTable = ResourceArchive.readShortArrays(11);
        stepLoading();
        Actor.directions = shortTables[0];
        Actor.sideDirections = shortTables[1];
        offsetTable = shortTables[3];
        animTable = shortTables[6];
        blockTable = shortTables[7];
        drawOffsets = shortTables[9];
        Actor.turnOrder = intTables[0];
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
        if (!saveLoadRecord(false)) {
            restoreDefaults();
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
                paused = true;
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
                    actorSlots[slot] = null;
                }
                for (int list = 0; list < 5; list++) {
                    Actor next;
                    for (Actor actor = actorLists[list]; actor != null; actor = next) {
                        // next is read before releaseUnit, so the walk continues after the actor
                        // is handed back.
                        next = actor.next;
                        releaseUnit(list, actor);
                    }
                    actorLists[list] = null;
                }
                releaseSortBuffers();
                scratchBuffer = null;
                player = null;
                companion = null;
                focusActor = null;
                bossActor = null;
                cursorActor = null;
                loadStep++;
                break;
            case 2:
                clearMapDecoder();
                levelTemplates = null;
                clearTileData();
                clearMessages();
                resetShake();
                loadStep++;
                menuStep = 0;
                break;
            case 3:
                cacheA = null;
                cacheB = null;
                cacheC = null;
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
                    for (int i = 0; i < blockCount; i++) {
                        roomNodes[i] = null;
                    }
                    roomNodes = null;
                }
                System.gc();
                spawnPoints = null;
                itemPoints = null;
                pickupPoints = null;
                parkedCarPoints = null;
                pathPoints = null;
                linkPoints = null;
                levelLayouts = null;
                levelScripts = null;
                scriptLevel = null;
                scriptTable = null;
                Actor.speedTable = null;
                Actor.accelTable = null;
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
            drawWrappedTiles(screenGraphics);
        }
        drawProgress(0, loadStep, 18);
        System.gc();
        // At 18 the screen switches to the queued state, and pendingAction is cleared so it is not
        // reused.
        if (loadStep >= 18) {
            menuIndex = 0;
            changeScene(pendingAction);
            pendingAction = -1;
        }
    }

    // Blinks a marker at the right end of the progress bar while a step runs
    private static void drawLoadingAnimation() {
        screenGraphics.setColor((paintedFrames & 4L) == 0L ? 16777215 : 2652232);
        screenGraphics.fillRect(122, 104, 4, 4);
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
        if (font != null && ResourceArchive.data != null) {
            if (showLoadingHint && screenState == 6) {
                font.setPalette(1);
                font.drawTextByIdAligned(screenGraphics, 364, 64, 10, Graphics.HCENTER | Graphics.VCENTER, 124);
            }
            font.setPalette(0);
            font.drawTextById(screenGraphics, 0, 64, 125, Graphics.HCENTER | Graphics.BOTTOM);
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
            data = ResourceArchive.readBlock(entry);
            ResourceArchive.close();
            pos = 0;
            section = 0;
        } catch (Exception ex) {
            return;
        }
        while (pos < data.length) {
            byte recordTotal = data[pos++];
            short count;
            for (int block = 0; block < recordTotal; block += count) {
                short type = (short) (data[pos++] & 0xff);
                count = (short) (data[pos++] & 0xff);
                short fieldCount = (short) (data[pos++] & 0xff);
                if (type == 0) {
                    // blockCount, groupCount and levelTemplates must be set before this runs.
                    if (roomNodes == null) {
                        roomNodes = new int[blockCount][];
                    }
                } else {
                    if (tables[type] == null) {
                        tables[type] = new short[groupCount][];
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
                        for (int room = 0; room < blockCount; room++) {
                            // Every room that uses this section gets its own copy of the nodes,
                            // moved by that room's position.
                            if ((levelTemplates[room] & 0x1f) == section) {
                                if (roomNodes[room] == null) {
                                    roomNodes[room] = new int[count * 7];
                                }
                                // A zero x marks an unfilled node, so a node is filled only once.
                                if (roomNodes[room][record * 7] == 0) {
                                    roomNodes[room][record * 7] = values[0] + blockX(room);
                                    roomNodes[room][record * 7 + 1] = values[1] + blockY(room);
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
        pickupPoints = tables[5];
        parkedCarPoints = tables[6];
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
        byte[] data = ResourceArchive.readBlock(entry);
        sprites[slot] = new SpriteSheet();
        sprites[slot].load(data, 0, flags);
        stepLoading();
        SpriteSheet sprite;
        (sprite = sprites[slot]).buildImages();
        sprite.clear();
        System.gc();
    }

  /*
   * Runs one screen of the game on a 128x128 FullCanvas. Each frame, updateAndRender first advances
   * counters and the key-sequence input. It then draws one of three things: the mission title, a
   * message box, or the live scene with camera scroll, shake, actors, explosions, health bars and
   * on-screen key hints. All state is static and shared: keyStates holds key presses (a value below
   * 0 is tested as pressed), viewX/viewY and scrollX/scrollY hold the camera in 8.8 fixed point, and
   * the cheat fields hold sequence progress. loadLevel must have placed player and the camera before
   * updateAndRender reads them.
   */
    /**
     * Three explosion slots, each holding {cell index or -1 when free, x, y}. updateAndRender
     * advances the cell each frame and frees the slot once it reaches sprites[0].cellCount(12).
     */
    static short[][] effectTimers = new short[3][3];
    private static int[] doorTable;
    static byte[] sharedBytes;
    private static byte[] baseValues;
    static short[] primaryShorts;
    static short[] secondaryShorts;
    private static int shippingCount;
    private static boolean skippable;
    static int sharedIndex;
    private static long effectTimer;
    static byte stateByte;
    static int[][] intGrid;
    private static short[][] mapIndices;
    static byte[][] byteGrid;
    static byte[][] secondByteGrid;
    private static byte[] comingUp;
    static boolean stateFlag;
    private static boolean finishing;
    static boolean readyFlag;
    private static Image[] logoImages;
    static boolean enabledFlag;
    static boolean optionFlag;
    static boolean displayFlag;
    /**
     * Frame counter raised every non-menu frame. Below 4 it drives the message box opening; it
     * also sets the alert clip size. It is jumped to 4 to skip the opening and set to 25 after a
     * skipped dialog.
     */
    static int stateFrames;
    static int bulletSpawnInterval;
    static int actorGroupState;
    private static int hitFlashCount;
    static int cameraOffsetX;
    static int cameraOffsetY;
    /**
     * Screen-shake countdown: startShakeEffect sets it to 14 and resetShake sets it to -1 (off).
     */
    private static int shakeCountdown;
    /**
     * Bit 1 is set once the grid key hint has been shown for 3200 ms, bit 2 once the rotated hint
     * has; while a bit is set, that hint is not drawn.
     */
    private static byte hintFlags;
    private static boolean redrawNeeded;
    private static int cameraShakeX;
    private static int cameraShakeY;
    private static byte[] cheatCode;
    private static byte[] cheatKeys;
    private static byte layout;
    private static byte levelIndex;
    private static byte companionType;
    static int recordValue;
    private static long lastTimeMillis;
    private static int hitCount;
    static boolean autoAim;
    static boolean wasted;
    static boolean busy;
    static boolean manualControl;
    private static boolean inCutscene;
    static boolean cheatMenuMode;
    /**
     * refreshSpawns stores each probe's previous block index here before recomputing probeBlocks,
     * so the two arrays together describe last frame and this frame.
     */
    private static int[] lastProbeBlocks;
    /**
     * Block index currently under each of the four probes.
     */
    private static int[] probeBlocks;
    private static int bangOnLeft;
    private static int labelImageShown;
    private static boolean introAnimActive;
    private static int messageTimer;
    public static int fadeLevel;
    private static boolean extraOne;
    private static boolean gameCleared;
    static boolean letterboxActive;
    private static int messageCache;
    static boolean viewReady;
    private static Actor excludedActor;
    private static String menuOrigin;
    private static int inputCount;
    /**
     * 0 while a level runs; finishScript and abortLevel act only at 0 and make it non-zero (-1 on
     * abort), so only the first of them counts.
     */
    static int dialogPhase;
    private static byte[] bitFlags;
    private static boolean closingDialog;
    static int animPhase;
    static byte[] tempData;
    private static int cameraPixelX;
    private static int cameraPixelY;
    static Actor missionTarget;

    /**
     * Order of one frame: counters and cheat input, then the overlay (title or message box), then
     * shake and clip, camera scroll, game logic, world drawing with shake offset, and finally the
     * menu check, camera recentre and renderFrame. When the overlay handles the frame, the method
     * returns early unless a menu is active.
     */
    private static void updateAndRender() {
        resetClip();
        if (!dirty) {
            // Counters only advance outside menus; passing true lets all ten cheat options be
            // chosen.
            stateFrames++;
            actorGroupState++;
            bulletSpawnInterval++;
            handleCheatInput(true);
        }
        drawScene: {
            // The unlock screen or the cheat prompt (cheatProgress above 3) replaces the overlay,
            // so control goes to the dirty check instead of drawing the scene.
            if (!cheatToggles[0] && cheatProgress <= 3) {
                // One-shot background repaint, cleared right after so it runs once per request.
                if (redrawNeeded) {
                    drawWrappedTiles(screenGraphics);
                    processBucket(1);
                    redrawNeeded = false;
                }
                int handled;
                overlay: {
                    // Opening mission title
                    if (introAnimActive) {
                        // The title stays up while the timer is positive after losing 128 per
                        // frame; a start of 1280 shows it for 9 frames and reaches 0 on the 10th.
                        if ((messageTimer -= 128) > 0) {
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 128, 128);
                            font.setPalette(2);
                            font.drawTextById(screenGraphics, 369, 64, 59, Graphics.HCENTER | Graphics.BOTTOM);
                            font.setPalette(0);
                            // String id 370 plus the mission index picks the per-mission
                            // description.
                            font.drawTextByIdAligned(screenGraphics, 370 + selectedMission, 64, 69, Graphics.HCENTER | Graphics.TOP, 118);
                            handled = 1;
                            break overlay;
                        }
                        introAnimActive = false;
                    }
                    // Message box branch. stateFrames above 1 keeps the box from taking key
                    // input on the frame it opens.
                    if (dialogText != "" && dialogPhase == 0 && stateFrames > 1) {
                        // Key 13 leaves the message for scene 9 and marks shippingCount with -1.
                        if (keyStates[13] < 0) {
                            dirty = true;
                            changeScene(9);
                            shippingCount = -1;
                        }
                        if (keyStates[6] < 0) {
                            dirty = true;
                            // The key is cleared so it acts only once. If the box is still
                            // opening, the press only finishes the animation by setting
                            // stateFrames to 4.
                            keyStates[6] = 0;
                            if (stateFrames > 4) {
                                if (submitInput(false)) {
                                    handled = 1;
                                    break overlay;
                                }
                            } else {
                                stateFrames = 4;
                            }
                        }
                        if (keyStates[14] < 0) {
                            if (stateFrames > 4) {
                                // Calls submitInput(true) again and again until it returns true,
                                // then lets the overlay own the frame.
                                while (!submitInput(true)) {
                                }
                                handled = 1;
                                break overlay;
                            }
                            stateFrames = 4;
                        }
                        resetClip();
                        if (selectedMission >= 0) {
                            font.setPalette(1);
                            font.drawText(screenGraphics,
                                    ResourceArchive.getString(45) + " " + (selectedMission + 1), 2, 4, Graphics.LEFT | Graphics.TOP);
                        }
                        drawSoftKeys(-1, -1, 367);
                        screenGraphics.setClip(0, 0, 128, 128);
                        // Message box opening animation
                        if (stateFrames < 4) {
                            int barHeight;
                            if (stateFrames < 2) {
                                barHeight = 2;
                            } else {
                                barHeight = 25 * (stateFrames - 2) / 2;
                            }
                            drawColorGradient(screenGraphics, 0, 89 - barHeight, 128, barHeight * 2 + 1, 2652232,
                                    14741600);
                            screenGraphics.setColor(2232576);
                            screenGraphics.drawLine(0, 89 - barHeight, 128, 89 - barHeight);
                            screenGraphics.setColor(2232576);
                            screenGraphics.drawLine(0, barHeight + 89, 128, barHeight + 89);
                        } else {
                            drawColorGradient(screenGraphics, 0, 64, 128, 49, 2652232, 9681237);
                            screenGraphics.setColor(2232576);
                            screenGraphics.drawLine(0, 64, 128, 64);
                            screenGraphics.setColor(2232576);
                            screenGraphics.drawLine(0, 114, 128, 114);
                            sprites[5].drawCell(screenGraphics, 3, 2, 120, 106, 0, 0, 0);
                            font.setPalette(1);
                            font.drawParagraph(screenGraphics, dialogText, 64, 90, Graphics.HCENTER | Graphics.VCENTER, 124, inputCount, 3, false);
                            // The absolute value picks string 50+result. The sign and the special
                            // values 0, 3 and -13 decide how the icon and the name are placed.
                            int result = Math.abs(speakerId);
                            resetClip();
                            screenGraphics.setColor(1275078);
                            int onRight = 0;
                            int showIcon = 0;
                            labelImageShown = 0;
                            // Speakers 1..12 sit on the right: icon at x=105 and name
                            // right-aligned to 113. Otherwise the icon is at x=3 and the name
                            // starts at 47.
                            if (result > 0 && result < 13) {
                                onRight = 1;
                            }
                            // The icon shows only for 3 or 0, so the image index in the drawImage
                            // below is always 1 or 0.
                            if (speakerId == 3 || speakerId == 0) {
                                showIcon = 1;
                            }
                            // Mission 0 with speaker 3 hides the icon and sets labelImageShown,
                            // so this box draws images[2].
                            if (selectedMission == 0 && speakerId == 3) {
                                showIcon = 0;
                                labelImageShown = 1;
                            }
                            if (showIcon != 0) {
                                screenGraphics.drawImage(images[speakerId > 0 ? 1 : speakerId],
                                        onRight == 0 ? 3 : 105, 39, 0);
                            }
                            String message = ResourceArchive.getString(result + 50);
                            if (showIcon != 0) {
                                // -13 suppresses the name text entirely.
                                if (speakerId != -13) {
                                    font.drawTextById(screenGraphics, result + 50,
                                            onRight == 0 ? 47 : 113 - font.measureRange(message, 0, message.length()),
                                            59, Graphics.HCENTER | Graphics.TOP);
                                }
                            } else if (speakerId != -13) {
                                // Without an icon, the name is right-aligned to x=90 when the
                                // label image occupies the right side, and to 125 otherwise.
                                if (labelImageShown > 0) {
                                    font.drawTextById(screenGraphics, result + 50,
                                            90 - font.measureRange(message, 0, message.length()), 59, Graphics.LEFT);
                                } else {
                                    font.drawTextById(screenGraphics, result + 50,
                                            125 - font.measureRange(message, 0, message.length()), 59, Graphics.LEFT);
                                }
                            }
                            if (labelImageShown > 0) {
                                if (showIcon != 0) {
                                    screenGraphics.drawImage(images[2], onRight == 1 ? 3 : 95, 37, 0);
                                } else {
                                    screenGraphics.drawImage(images[2], 93, 37, 0);
                                }
                            }
                        }
                        handled = 1;
                    } else if (dialogPhase != 0) {
                        // The message countdown loses 128 per frame except at 5000, which holds
                        // the message. A skippable message jumps to -1 on key 14 and sets
                        // stateFrames to 25.
                        if (bannerTimer != 5000) {
                            bannerTimer -= 128;
                            if (keyStates[14] < 0 && skippable) {
                                bannerTimer = -1;
                                stateFrames = 25;
                            }
                            // Non-skippable messages play sound 1 (also clearing anchor and
                            // closingDialog) when dialogPhase is positive, and sound 2 otherwise,
                            // on each counted frame.
                            if (!skippable) {
                                if (dialogPhase > 0) {
                                    anchor = null;
                                    ResourceArchive.playSound(1);
                                    closingDialog = false;
                                } else {
                                    ResourceArchive.playSound(2);
                                }
                            }
                        }
                        // 0 means the overlay did not take the frame, so the scene below is drawn
                        // as well.
                        handled = 0;
                    } else {
                        handled = 0;
                    }
                }
                if (handled == 0) {
                    break drawScene;
                }
            }
            if (!dirty) {
                return;
            }
        }
        // Screen shake
        if (!dirty && shakeCountdown >= 0) {
            shakeCountdown--;
            flickerBackground();
            if (shakeCountdown > 0 && !wasted && !busted) {
                int shakeX = shakeCountdown / 2 % 7;
                int shakeY = shakeCountdown / 2 % 7;
                if ((shakeCountdown & 1) == 1) {
                    shakeX = -shakeX;
                }
                if ((shakeCountdown & 2) == 2) {
                    shakeY = -shakeY;
                }
                cameraShakeX = shakeX;
                cameraShakeY = shakeY;
            } else {
                resetShake();
            }
            fadeLevel = 255;
        }
        // The clip is chosen per mode: letterbox bars cover the top and bottom 32 rows; while
        // mission text is showing, the top 12 rows are kept out of the scene; an alert shrinks the
        // visible square.
        if (letterboxActive) {
            resetClip();
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 32);
            screenGraphics.fillRect(0, 96, 128, 32);
            drawSoftKeys(-1, -1, 367);
        } else if (selectedMission >= 0 && (progressValue >= 0 || dialogPhase == 0 && bannerTimer > 0)) {
            screenGraphics.setClip(0, 12, 128, 116);
        } else if (wasted) {
            // Shrinking black frame
            if (stateFrames < 0) {
                stateFrames = 0;
            }
            // Both sides shrink by 128*stateFrames*3/30 around the centre. stateFrames 5 leaves a
            // 64-pixel square at (32,32); 10 or more leaves nothing visible.
            int clipWidth = Math.max(0, 128 - 128 * stateFrames * 3 / 30);
            int clipHeight = Math.max(0, 128 - 128 * stateFrames * 3 / 30);
            int clipX = (128 - clipWidth) / 2;
            int clipY = (128 - clipHeight) / 2;
            screenGraphics.setClip(0, 0, 128, 128);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 128);
            screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            screenGraphics.setClip(0, 0, 128, 128);
        }
        // Camera scrolls toward the target position
        if (!dirty && gameMode != 54) {
            // Within 768 (3 pixels) of the target on both axes the camera stops stepping and a
            // scripted pan is marked finished.
            if (Math.abs(viewX - scrollX) < 768 && Math.abs(viewY - scrollY) < 768) {
                scrollDeltaX = 0;
                scrollDeltaY = 0;
                scrollTileCache();
                if (cameraMode == 2) {
                    cameraMode = 3;
                }
            } else if (cameraMode != 0 || (player.flags & 8) != 0 || player.velX != 0 || player.velY != 0
                    || lastCellX == -1 || lastCellY == -1) {
                int previousX = viewX;
                int previousY = viewY;
                viewX += scrollDeltaX << 7;
                viewY += scrollDeltaY << 7;
                if (cameraMode == 2) {
                    // In pan mode, once the remaining gap fits in one step, the step becomes
                    // gap/256. That halves the gap each frame (1024 gives a step of 4, which moves
                    // 512) instead of overshooting.
                    if (Math.abs(viewX - scrollX) <= Math.abs(scrollDeltaX << 7)) {
                        scrollDeltaX = (scrollX - viewX) / 256;
                    }
                    if (Math.abs(viewY - scrollY) <= Math.abs(scrollDeltaY << 7)) {
                        scrollDeltaY = (scrollY - viewY) / 256;
                    }
                } else {
                    // Follow mode also eases by (gap<<7)/900, about 14% of the gap per frame; a
                    // gap of 9000 adds 1280.
                    viewX += (scrollX - viewX << 7) / 900;
                    viewY += (scrollY - viewY << 7) / 900;
                }
                viewX = Math.max(0, viewX);
                viewY = Math.max(0, viewY);
                // Clamped so the 128-pixel view stays inside the map: the maximum is
                // (mapWidth-129) pixels in 8.8.
                viewX = Math.min(viewX, mapWidth - 128 - 1 << 8);
                viewY = Math.min(viewY, mapHeight - 128 - 1 << 8);
                // Dead zone for follow mode. When the view is more than 8 pixels (2048) from both
                // edges and its centre (view+16384) would be over 56 pixels (14336) from the
                // player, the move and the step are undone.
                if (cameraMode == 0 && (viewX > 2048 && viewX < (mapWidth - 128 - 1 << 8) - 2048
                        && Math.abs(viewX - player.centerX() + 16384) > 14336
                        || viewY > 2048 && viewY < (mapHeight - 128 - 1 << 8) - 2048
                        && Math.abs(viewY - player.centerY() + 16384) > 14336)) {
                    scrollDeltaX = 0;
                    scrollDeltaY = 0;
                    viewX = previousX;
                    viewY = previousY;
                }
                cameraX = viewX >> 8;
                cameraY = viewY >> 8;
                scrollTileCache();
            }
        }
        cameraOffsetX = -cameraX;
        cameraOffsetY = -cameraY;
        if (!dirty) {
            updateTimers();
            Actor.phaseStep();
            updateObjective();
            updateGame();
            // Any scene change made by the update calls leaves screenState off 7 and ends the
            // frame before drawing.
            if (screenState != 7) {
                return;
            }
            player.updateHitSlots();
            player.collideActors(actorLists[0], true, false);
            updateAllUnits();
        }
        // The shake offset applies to all world drawing and is undone before the menu check below.
        screenGraphics.translate(cameraShakeX, cameraShakeY);
        screenGraphics.setClip(0, 0, 128, 128);
        drawWrappedTiles(screenGraphics);
        screenGraphics.setClip(0, 0, 128, 128);
        drawTargetHighlights();
        processBucket(0);
        processBucket(1);
        // Flag 0x100 draws the player again on top of the buckets already drawn.
        if ((player.flags & 0x100) != 0) {
            player.render();
        }
        // Direction key hints around the player
        if (manualControl && !letterboxActive && !inCutscene && gameMode == 1) {
            // Grid hint: eight badges at 20-pixel offsets around the player for slots 0..8 except
            // the centre slot 4, labelled slot+1. Colour follows keyStates[slot+2]. It shows for
            // 3200 ms of summed elapsedTime, then bit 1 stops it.
            if ((hintFlags & 1) == 0 && autoAim && selectedMission != -1 && !busted) {
                if (effectTimer < 3200L) {
                    for (int slot = 0; slot < 9; slot++) {
                        if (slot != 4) {
                            int color = keyStates[slot + 2] > 0 ? 16638723 : 16026921;
                            drawBadge((slot % 3 - 1) * 20, (slot / 3 - 1) * 20,
                                    (player.centerX() >> 8) + cameraOffsetX,
                                    (player.centerY() >> 8) + cameraOffsetY, color, slot + 1);
                        }
                    }
                    effectTimer += elapsedTime;
                } else {
                    hintFlags |= 1;
                    effectTimer = 0L;
                }
            } else if ((hintFlags & 2) == 0 && !autoAim && gameMode != 32) {
                if (effectTimer < 3200L) {
                    // Rotated hint: odd slots 1, 3, 5, 7 are the four side neighbours (slot 1
                    // gives column 0, row 1), turned by 256-16*data[1]. The sin/cos results are
                    // scaled by 256, hence the >> 8, at a radius of 27 pixels.
                    int sinValue = ResourceArchive.sin(256 - 16 * player.data[1]);
                    int cosValue = ResourceArchive.cos(256 - 16 * player.data[1]);
                    for (int slot = 1; slot < 8; slot += 2) {
                        int color = keyStates[slot + 2] > 0 ? 16711680 : 65280;
                        int column = -(slot % 3) + 1;
                        int row = -(slot / 3) + 1;
                        drawBadge(27 * (row * sinValue + column * cosValue) >> 8,
                                27 * (row * cosValue - column * sinValue) >> 8,
                                (player.centerX() >> 8) + cameraOffsetX,
                                (player.centerY() >> 8) + cameraOffsetY, color, slot + 1);
                    }
                    effectTimer += elapsedTime;
                } else {
                    hintFlags |= 2;
                    effectTimer = 0L;
                }
            }
        }
        processBucket(2);
        // Explosion animation
        for (int index = 0; index < 3; index++) {
            // Each active explosion plays sound 8 and draws its current cell of animation 12 every
            // frame until the last cell.
            if (effectTimers[index][0] != -1) {
                ResourceArchive.playSound(8);
                sprites[0].drawCell(screenGraphics, 12, effectTimers[index][0], effectTimers[index][1],
                        effectTimers[index][2], 0, 0, 0);
                effectTimers[index][0]++;
                if (effectTimers[index][0] >= sprites[0].cellCount(12)) {
                    effectTimers[index][0] = -1;
                }
            }
        }
        // The target bar shows when aimTarget exists and either player.data[3] is 0, or flag 8 is set
        // with a nonzero data[3] whose bestTimes slot is positive. hitFlashCount counts frames
        // shown and is reset when hidden.
        if (aimTarget != null && (player.flags & 8) != 0 && player.data[3] != 0 && bestTimes[player.data[3]] > 0
                || player.data[3] == 0 && aimTarget != null) {
            hitFlashCount++;
            if (player.data[3] == 4) {
                aimTarget.drawLockBox(16, hitFlashCount);
            } else if (flashPending) {
                // A pending flash caps the count at 8 and draws the bar once with the flash
                // colour, then clears the request.
                hitFlashCount = Math.min(8, hitFlashCount);
                aimTarget.drawTargetMarker(16777215, 6, hitFlashCount);
                flashPending = false;
            } else {
                aimTarget.drawTargetMarker(-1, 6, hitFlashCount);
            }
        } else {
            hitFlashCount = 0;
        }
        if (anchor != excludedActor && anchor != null) {
            anchor.drawMarker();
        }
        screenGraphics.translate(-cameraShakeX, -cameraShakeY);
        // Outside menus, key 13 opens scene 9 only after a frame that drew the full HUD, with no
        // dialog or message showing.
        if (!dirty && keyStates[13] < 0 && dialogPhase == 0 && dialogText == "" && hudDrawn) {
            dirty = true;
            changeScene(9);
            return;
        }
        // One-shot recentre. The distance from the screen centre to the player beyond 10922 (about
        // 42.7 pixels) is removed. A distance of 15000 gives an offset of 4078, moving the camera
        // that far toward the player.
        if (cameraResetPending) {
            cameraResetPending = false;
            int distanceX = 16384 + (cameraX << 8) - player.centerX();
            int distanceY = 16384 + (cameraY << 8) - player.centerY();
            int offsetX;
            if (Math.abs(distanceX) > 10922) {
                offsetX = distanceX - (distanceX >= 0 ? 1 : -1) * 10922;
            } else {
                offsetX = 0;
            }
            int offsetY;
            if (Math.abs(distanceY) > 10922) {
                offsetY = distanceY - (distanceY >= 0 ? 1 : -1) * 10922;
            } else {
                offsetY = 0;
            }
            if (offsetX != 0 || offsetY != 0) {
                clampAndSetCamera((cameraX << 8) - offsetX, (cameraY << 8) - offsetY);
            }
        }
        // Mode 32 ends here without calling renderFrame.
        if (gameMode == 32) {
            return;
        }
        renderFrame();
    }

    static void startShakeEffect() {
        shakeCountdown = 14;
    }

    private static void resetShake() {
        shakeCountdown = -1;
        cameraShakeX = 0;
        cameraShakeY = 0;
    }

    /**
     * The assignment inside the condition flips flickerState on every call, so fills alternate
     * between the two colours each frame.
     */
    private static void flickerBackground() {
        resetClip();
        if (flickerState = !flickerState) {
            screenGraphics.setColor(0);
        } else {
            screenGraphics.setColor(1);
        }
        screenGraphics.fillRect(0, 0, 128, 128);
    }

    private static void drawBlankScreen() {
        resetClip();
        if (screenState == 1) {
            screenGraphics.setColor(16777215);
        } else {
            screenGraphics.setColor(0);
        }
        screenGraphics.fillRect(0, 0, 128, 128);
    }

    private static void resetClip() {
        screenGraphics.setClip(0, 0, 128, 128);
    }

    /**
     * With the unlock screen open, it handles only that screen. Otherwise, each pressed key either
     * extends the cheatCode match or, once the match is complete, is looked up among the first 10
     * (extended) or 4 cheatKeys entries to run an option.
     */
    private static void handleCheatInput(boolean extended) {
        // Mission unlock screen
        if (cheatToggles[0]) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 32, 128, 64);
            screenGraphics.setColor(16777215);
            screenGraphics.drawString("Mission unlocking", 64, 32, Graphics.HCENTER | Graphics.TOP);
            screenGraphics.drawString("Unlock #" + (cheatProgress + 1), 64, 64, Graphics.HCENTER | Graphics.TOP);
            // Key 5 steps the choice down, wrapping from 0 to 14. Key 7 steps it up modulo 15. Key
            // 6 commits. Key 1 closes the screen without changes.
            if (keyStates[5] < 0) {
                if (--cheatProgress < 0) {
                    cheatProgress = 14;
                    return;
                }
            } else {
                if (keyStates[7] < 0) {
                    cheatProgress = ++cheatProgress % 15;
                    return;
                }
                if (keyStates[6] < 0) {
                    // Choice 14 also marks the game cleared, records the time and switches to
                    // scene 13, then still writes the mission states below.
                    if (cheatProgress == 14) {
                        extraOne = true;
                        gameCleared = true;
                        lastTimeMillis = System.currentTimeMillis();
                        changeScene(13);
                    }
                    // Two bits per mission: 2 done, 1 current, 0 locked
                    for (int mission = 0; mission < 14; mission++) {
                        int state;
                        if (mission < cheatProgress) {
                            state = 2;
                        } else if (mission == cheatProgress) {
                            state = 1;
                        } else {
                            state = 0;
                        }
                        // Clears the mission's two bits, then ORs in the new state. For mission 5
                        // that is byte 1, shift (5%4)<<1 = 2, so bits 2..3.
                        missionStates[mission / 4] &= (byte) ~(3 << (mission % 4 << 1));
                        missionStates[mission / 4] |= (byte) (state << (mission % 4 << 1));
                    }
                    cheatToggles[0] = false;
                    cheatProgress = 0;
                    saveLoadRecord(true);
                    return;
                }
                if (keyStates[1] < 0) {
                    cheatToggles[0] = false;
                    cheatProgress = 0;
                }
            }
            return;
        }
        // The prompt appears once four keys of the sequence have matched.
        if (cheatProgress > 3) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 32, 128, 64);
            screenGraphics.setColor(16777215);
            screenGraphics.drawString("Press 0~9 for cheat", 64, 32, Graphics.HCENTER | Graphics.TOP);
            screenGraphics.drawString("Press * for cancel", 64, 64, Graphics.HCENTER | Graphics.TOP);
        }
        keyLoop: for (int key = 0; key < 15; key++) {
            if (keyStates[key] < 0) {
                // Once the cheat sequence is complete, the next key picks a cheat option
                if (cheatProgress >= cheatCode.length) {
                    // A key not found among the options leaves cheatProgress at the full length,
                    // so the next key can still choose. fadeLevel is set for each option checked
                    // that does not match.
                    int option = 0;
                    int optionCount;
                    if (extended) {
                        optionCount = 10;
                    } else {
                        optionCount = 4;
                    }
                    while (true) {
                        if (option >= optionCount) {
                            continue keyLoop;
                        }
                        if (key == cheatKeys[option]) {
                            switch (option) {
                                // Opens the unlock screen, preset to the first mission whose state
                                // has bit 0 set (current), or to 1 if none has.
                                case 0:
                                    cheatToggles[option] = true;
                                    cheatProgress = 1;
                                    for (int mission = 0; mission < 14; mission++) {
                                        int state = (missionStates[mission / 4] & 0xff) >> (mission % 4 << 1) & 3;
                                        if ((state & 1) == 1) {
                                            cheatProgress = mission;
                                            return;
                                        }
                                    }
                                    return;
                                case 1:
                                case 2:
                                case 3:
                                case 9:
                                    // Options 1, 2, 3 and 9 toggle their flag; turning option 3
                                    // either way also zeroes rankDecay and rankPoints.
                                    cheatToggles[option] = !cheatToggles[option];
                                    if (option == 3) {
                                        rankDecay = 0;
                                        rankPoints = 0;
                                    }
                                    break;
                                case 4:
                                    // 262144 is 4<<16: each slot gains 4 in its upper half and
                                    // takes flagBytes in its lower half. For example, 0x00010007
                                    // becomes 0x00050000+base. Slot 1 then keeps only its lower
                                    // half.
                                    for (int slot = 1; slot < 5; slot++) {
                                        bestTimes[slot] += 262144;
                                        bestTimes[slot] &= ~0xffff;
                                        bestTimes[slot] += flagBytes[slot];
                                    }
                                    bestTimes[1] &= 0xffff;
                                    break;
                                case 5:
                                    addScore(10000);
                                    break;
                                case 6:
                                    {
                                        // Spawns an ally from pool 3 near the player, with a
                                        // random facing that is a multiple of 4 and flag 0x100000
                                        // set.
                                        Actor ally;
                                        (ally = obtainUnit(3))
                                                .spawn((byte) 5, (player.posX >> 8) + ResourceArchive.randomInt(-10, 11),
                                                (player.posY >> 8) + ResourceArchive.randomInt(10, 20),
                                                sprites[2], 0, (byte) 1, 3, 3300, 500, 40, -1);
                                        ally.data[1] = (byte) (ResourceArchive.randomInt(0, 4) << 2);
                                        ally.flags |= 0x100000;
                                        ally.data[13] = 1;
                                        ally.updateSprite();
                                        break;
                                    }
                                case 7:
                                    if (selectedMission >= 0) {
                                        dialogPhase = 1;
                                        finishScript();
                                    }
                                    break;
                                case 8:
                                    if (selectedMission >= 0) {
                                        abortLevel();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            cheatProgress = 0;
                            continue keyLoop;
                        }
                        fadeLevel = 255;
                        option++;
                    }
                }
                // A mismatch resets to 0 without rechecking that key against cheatCode[0], so it
                // cannot start a new match.
                if (key == cheatCode[cheatProgress]) {
                    cheatProgress++;
                } else {
                    cheatProgress = 0;
                }
            }
        }
    }

    public static boolean isCheatActive(int index) {
        return cheatToggles[index];
    }

    /**
     * Resets per-level state and places the player. With fullReset it also clears kill, death and
     * hit counts and, when no dialog is running, the message state.
     */
    private static void loadLevel(boolean fullReset) {
        resetShake();
        for (int index = 0; index < 3; index++) {
            effectTimers[index][0] = -1;
        }
        autoAim = true;
        wasted = false;
        finishing = false;
        busy = false;
        manualControl = true;
        inCutscene = false;
        busted = false;
        bulletSpawnInterval = 0;
        viewReady = true;
        cursor = null;
        letterboxActive = false;
        if (fullReset) {
            rankPoints = 0;
            rankDecay = 0;
            hitCount = 0;
        }
        stateFrames = 0;
        // Reads the spawn point
        byte level = levelIndex;
        // The spawn entry is three shorts per layout (x, y, direction) in the map row picked by
        // the low 5 bits of levelTemplates[level], offset by that level's cell origin.
        int mapIndex = levelTemplates[level] & 0x1f;
        short spawnX = spawnPoints[mapIndex][layout * 3];
        short spawnY = spawnPoints[mapIndex][layout * 3 + 1];
        short direction = spawnPoints[mapIndex][layout * 3 + 2];
        int startX = spawnX + blockX(level);
        int startY = spawnY + blockY(level);
        // The spawn was read with the previous layout and levelIndex. Only after that are they
        // replaced from configBytes and the record saved.
        if (layout != configBytes[6] || levelIndex != configBytes[5]) {
            layout = configBytes[6];
            levelIndex = configBytes[5];
            saveLoadRecord(true);
        }
        // The existing player object is reused and reset rather than replaced.
        if (player == null) {
            player = new Actor();
        } else {
            player.reset();
        }
        player.spawn((byte) 4, startX, startY, sprites[1], 0, (byte) 1, 2, 1792, 32767, 100, -1);
        player.setDirection(direction);
        player.life = health;
        // Saved position is kept in 8.8 fixed point.
        Actor.savedPosX = startX << 8;
        Actor.savedPosY = startY << 8;
        player.flags &= ~0x18;
        player.data[3] = 0;
        bestTimes[0] = flagBytes[0];
        normalizeTimes();
        // With a companion chosen, the spawned player becomes cursor. A pool-3 unit of that
        // companion type takes over as player, with auto-aim off. companionType then returns to
        // -1, so this applies to one load only.
        if (companionType >= 0) {
            removeSorted((cursor = player).data[10], cursor.data[9]);
            (player = obtainUnit(3)).spawn((byte) 3, startX, startY, sprites[2], 0, (byte) 1, 3, -1, -1, 40, -1);
            player.setDirection(direction);
            player.data[13] = companionType;
            player.life = 0;
            player.takeDamage(0);
            if (companionType == 0) {
                player.flags |= 0x20;
            }
            autoAim = false;
        }
        companionType = -1;
        cameraTarget = player;
        // Centres the camera on the player (16384 is half the 128-pixel screen in 8.8). It runs
        // again after refreshSpawns.
        resetCamera(player.posX - 16384, player.posY - 16384);
        for (int slot = 0; slot < 4; slot++) {
            probeBlocks[slot] = -1;
            lastProbeBlocks[slot] = -1;
        }
        refreshSpawns();
        resetCamera(player.posX - 16384, player.posY - 16384);
        pedestrianLimit = 5;
        trafficLimit = 3;
        aggressionThreshold = pathValues[0];
        // Five pedestrian spawn attempts and one traffic attempt per probe slot 0..2.
        for (int count = 0; count < 5; count++) {
            trySpawnPedestrian();
        }
        for (int slot = 0; slot < 3; slot++) {
            trySpawnTraffic(slot);
        }
        fadeLevel = 255;
        if (fullReset) {
            if (dialogPhase == 0) {
                selectedMission = -1;
                progressValue = -1;
                dialogPhase = 0;
                dialogText = "";
                statusText = "";
                inputCount = 0;
            }
            clearMessages();
        }
    }

    /**
     * Adds to the score and clamps it to 0..999999999; for example, 999995000 plus 10000 stays at
     * 999999999.
     */
    private static void addScore(int value) {
        if ((money += value) > 999999999) {
            money = 999999999;
        }
        if (money < 0) {
            money = 0;
        }
    }

  /*
   * Runs the per-frame game logic for a full-screen canvas, with nearly all state held in static
   * fields that these methods read and write. updateGame is the frame entry point. It clamps the
   * player to the map and calls refreshSpawns to populate map blocks that come into view. It then
   * advances the selected mission's script once the current step's condition holds, decays the
   * rank, and dispatches to either updatePlaying or the throttle-and-steer control code. While an
   * alert or dialog is up it reloads the level instead. addRankProgress raises rankPoints and rank
   * and starts the grace period that the decay in updateGame later consumes.
   */
    private static int[] levelGainTable;
    private static int[] levelThresholds;
    static byte[] coordBuffer;
    private static short[][] itemSpawns;
    private static short[][] enemySpawns;
    static int countdown;
    static int cooldown;
    static int lastCollision;
    static boolean cheatMode;
    static short lastSelection;
    static int respawnTimer;
    static int trafficLights;
    static boolean triedEnter;
    static boolean routeActive;
    static boolean copHit;
    static boolean showHurtPose;
    static boolean showHurtPoseAlt;
    private static long lastMoveTime;
    /**
     * Four probe points stored as x,y pairs, so slot s uses entries 2s and 2s+1.
     */
    private static int[] probeOffsets;
    private static int[] probeTemplates;
    /**
     * Bit mask of areas needing redraw. 4, 16 and 255 are set by this code, and 255 marks
     * everything.
     */
    public static int redrawFlags;
    private static int cursorColor;
    private static int barTotal;
    /**
     * Per mission, a run of records, each a length entry followed by that many values: the opcode
     * first, then its arguments.
     * Rows are selected by selectedMission; in the region view, index - first selects a point's
     * row, where column 3 and column 2 are passed as tile coordinates and column 4 decides whether
     * the marker animation is drawn.
     */
    private static short[][] levelLayouts;
    private static short[][] scriptTable;
    static boolean menuActive;
    private static int guardCount;
    static int cellWidth;
    static int cellHeight;
    private static int mapHeight2;
    private static int selectBoxX;
    private static int selectBoxY;
    static Actor cameraTarget;
    private static int playerBlockX;
    private static int playerBlockY;

    /**
     * Finds the block under each of four probe points around cameraX/Y and spawns the parked cars
     * and pickups of any block that newly came into view. Actors already alive for a block are
     * not spawned twice. Example: posX = 5000 << 8 with cellWidth 176 gives 5000 / 176 = 28, so
     * playerBlockX = 28 * 176 = 4928.
     */
    private static void refreshSpawns() {
        fallbackIndex = tileTypeAt(player.posX, player.posY);
        playerBlockX = (player.posX >> 8) / cellWidth * cellWidth;
        playerBlockY = (player.posY >> 8) / cellHeight * cellHeight;

        for (int slot = 0; slot < 4; ++slot) {
            // The addition binds tighter than the shift, so (cameraX + offset) is shifted
            // into the 8-bit fractional position units used by tileTypeAt and blockIndexAt.
            int px = cameraX + probeOffsets[slot << 1] << 8;
            int py = cameraY + probeOffsets[(slot << 1) + 1] << 8;
            probeTemplates[slot] = tileTypeAt(px, py);
            lastProbeBlocks[slot] = probeBlocks[slot];
            probeBlocks[slot] = blockIndexAt(px, py);

            // Nothing happens for a probe whose block is unchanged since the last call.
            if (lastProbeBlocks[slot] != probeBlocks[slot]) {
                boolean dup = false;

                for (int k = 0; !dup && k < 4; ++k) {
                    // A block counts as already handled if any probe saw it last call, or if
                    // another probe sees it now. Lower slots already hold this call's value and
                    // higher slots still hold last call's, so a block reached by several probes
                    // spawns only once.
                    if (lastProbeBlocks[k] == probeBlocks[slot]
                            || k != slot && probeBlocks[k] == probeBlocks[slot]) {
                        dup = true;
                    }
                }

                // Only a block that newly came into view gets its actors spawned
                if (!dup) {
                    int mapIdx = probeTemplates[slot];
                    int tile = probeBlocks[slot];
                    int offX = blockX(tile);
                    int offY = blockY(tile);

                    // Parked-car spawn entries are triples (x, y, packed word). The packed word holds
                    // the kind in the low 8 bits and the direction from bit 8 up, and bit 14 is a
                    // temporary "already alive" mark.
                    if (parkedCarPoints != null && parkedCarPoints[mapIdx] != null) {
                        short[] entries = parkedCarPoints[mapIdx];

                        Actor actor;
                        for (actor = actorLists[3]; actor != null; actor = actor.next) {
                            // Marks every entry of this block whose actor still exists in list 3
                            // with flag 2048 clear, using the entry number stored in bits 8-15 of
                            // its zone.
                            if (actor.data[0] == 5 && (actor.flags & 2048) == 0
                                    && actor.zone != -1 && actor.zone >> 16 == tile) {
                                entries[(actor.zone >> 8 & 255) * 3 + 2] |= 16384;
                            }
                        }

                        // Unmarked entries get a new actor. Marked ones have their mark cleared
                        // (-16385 is ~16384), so the mark never survives past this pass.
                        for (int entry = 0; entry < entries.length; entry += 3) {
                            if ((entries[entry + 2] & 16384) == 0) {
                                actor = obtainUnit(3);
                                int kind = entries[entry + 2] & 255;
                                actor.spawn((byte) 5, entries[entry] + offX, entries[entry + 1] + offY,
                                        sprites[2], pickRandomType(), (byte) 1, 3, 3300, 500, 40, -1);
                                actor.data[13] = (byte) kind;
                                actor.setDirection(entries[entry + 2] >> 8);
                                actor.updateSprite();
                                // Packs map index, entry number and block so the marking loop
                                // above can find the entry again. Example: mapIdx 7, entry 6
                                // (triple 2), tile 12 gives 7 | 2 << 8 | 12 << 16 = 786951.
                                actor.zone = mapIdx & 255
                                        | (entry / 3 & 255) << 8
                                        | (tile & 255) << 16;
                            } else {
                                entries[entry + 2] &= -16385;
                            }
                        }
                    }

                    // Item entries are quadruples (x, y, value word with bit 7 as the alive mark,
                    // block filter), and the fourth value restricts the entry to one block.
                    if (pickupPoints != null && pickupPoints[mapIdx] != null) {
                        short[] entries = pickupPoints[mapIdx];

                        Actor actor;
                        for (actor = actorLists[0]; actor != null; actor = actor.next) {
                            if (actor.data[0] == 2 && (actor.flags & 2048) == 0
                                    && actor.zone != -1 && actor.zone >> 16 == tile) {
                                // The same marking as for parked cars, but with a stride of four, so
                                // entry number n maps to index n * 4 + 2.
                                entries[((actor.zone >> 8 & 255) << 2) + 2] |= 128;
                            }
                        }

                        for (int entry = 0; entry < entries.length; entry += 4) {
                            // A negative filter lets the entry spawn in any block. Otherwise it
                            // spawns only when the filter equals the block that just came into
                            // view.
                            if (entries[entry + 3] < 0 || entries[entry + 3] == tile) {
                                if ((entries[entry + 2] & 128) == 0) {
                                    actor = obtainUnit(0);
                                    actor.spawnBasic((byte) 2, entries[entry] + offX,
                                            entries[entry + 1] + offY, sprites[6],
                                            entries[entry + 2], (byte) 0, 0);
                                    actor.zone = mapIdx & 255
                                            | (entry / 4 & 255) << 8
                                            | (tile & 255) << 16;
                                } else {
                                    // -129 is ~128, clearing the alive mark for the next pass.
                                    entries[entry + 2] &= -129;
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Runs one game frame in this order: clamp, spawn refresh, mission step check, rank decay,
     * then input handling or level restart. stepScript is only ever called with busy set, and busy
     * is cleared afterwards.
     */
    private static void updateGame() {
        // Keeps the player between 1 and (map size - 1) shifted left 8 bits, so the later cell
        // lookups stay inside the map.
        player.posX = Math.max(1, player.posX);
        player.posX = Math.min(player.posX, mapWidth - 1 << 8);
        player.posY = Math.max(1, player.posY);
        player.posY = Math.min(player.posY, mapHeight - 1 << 8);
        refreshSpawns();
        // A negative selectedMission means no mission is active, and the whole step check is
        // skipped.
        if (selectedMission >= 0) {
            if (dialogPhase == 0) {
                boolean stepDone;
                // Each case decides whether the current mission step is complete. Cases that leave
                // the switch by break, instead of jumping out of the labelled block, fall through
                // to stepDone = false.
                stepCheck:
                {
                    modeCheck:
                    switch (gameMode) {
                        case 1:
                        case 7:
                            // The step completes when an item can be used and the player overlaps
                            // the focus box, whose size boxW x boxH is shifted into position
                            // units.
                            stepDone = objectiveConditionsMet() && player.overlapsRect(focusX, focusY, focusX + (boxW << 8), focusY + (boxH << 8));
                            break stepCheck;

                        case 2:
                        case 4:
                        case 8:
                        case 10:
                            stepDone = objectiveConditionsMet() && missionTarget == null;
                            if (stepDone && gameMode == 10) {
                                menuActive = false;
                            }
                            break stepCheck;

                        case 6:
                            // Completes once missionTarget's progress index data[15] has passed the
                            // end of its mapData row data[2]. Its flag 2048 is then cleared
                            // (-2049 is ~2048) and it is released.
                            if (missionTarget.data[2] > 0 && missionTarget.data[15] >= mapData[missionTarget.data[2]].length) {
                                stepDone = objectiveConditionsMet();
                                if (stepDone) {
                                    missionTarget.flags &= -2049;
                                    missionTarget = null;
                                    menuActive = false;
                                }
                                break stepCheck;
                            }
                            stepDone = false;
                            break stepCheck;

                        case 9:
                            if (objectiveConditionsMet()) {
                                // Any actor in list 2 that still has flag 2048 keeps the step
                                // open.
                                for (Actor actor = actorLists[2]; actor != null; actor = actor.next) {
                                    if ((actor.flags & 2048) != 0) {
                                        break modeCheck;
                                    }
                                }
                                stepDone = true;
                                break stepCheck;
                            }
                            break;

                        case 12:
                            if (objectiveConditionsMet()) {
                                // The same check as case 9, but over actor list 3.
                                for (Actor actor = actorLists[3]; actor != null; actor = actor.next) {
                                    if ((actor.flags & 2048) != 0) {
                                        break modeCheck;
                                    }
                                }
                                stepDone = true;
                                break stepCheck;
                            }
                            break;

                        // Plays the camera script scriptTable[eventArg] while the player stands
                        // still, and reports completion when the script ends or is skipped.
                        case 33: {
                            player.setSpeed(0);
                            player.updateSprite();
                            if (cooldown < 0) {
                                // -25 is ~24, so bits 8 and 16 are cleared and then only bit 8 is
                                // set again.
                                player.flags &= -25;
                                player.flags |= 8;
                            }
                            short[] script = scriptTable[eventArg];
                            // The skip key recentres the camera on the player and moves
                            // eventTarget to the script end, so the next frames take the finished
                            // branch.
                            if (keyStates[14] < 0) {
                                cameraMode = 0;
                                cameraTarget = player;
                                // Puts the scroll origin 16384 units up-left of the player's
                                // centre.
                                scrollX = cameraTarget.centerX() - 16384;
                                scrollY = cameraTarget.centerY() - 16384;
                                scrollDeltaX = 0;
                                scrollDeltaY = 0;
                                resetCamera(scrollX, scrollY);
                                eventTarget = script.length;
                                stepDone = true;
                            } else if (eventTarget >= script.length) {
                                cameraMode = 0;
                                cameraTarget = player;
                                stepDone = true;
                            } else if (cameraMode == 2) {
                                stepDone = false;
                            } else {
                                // The opcode sits at eventTarget + 1. Opcode 0 waits, using up 128
                                // of scriptDelay per frame before advancing, while every other
                                // opcode advances at once.
                                switch (script[eventTarget + 1]) {
                                    case 0:
                                        scriptDelay -= 128;
                                        if (scriptDelay > 0) {
                                            stepDone = false;
                                        } else {
                                            stepDone = advanceScript();
                                        }
                                        break;

                                    default:
                                        stepDone = advanceScript();
                                        break;
                                }
                            }
                            if (stepDone) {
                                alternateMode = false;
                                // 255 sets every redraw bit, so the whole screen repaints after
                                // the script.
                                redrawFlags = 255;
                                stepDone = true;
                            } else {
                                stepDone = false;
                            }
                            break stepCheck;
                        }

                        case 50:
                        case 51:
                            stepDone = true;
                            break stepCheck;

                        case 57:
                            // Completes when delayTicks has counted up to barTotal. Both are then
                            // reset so the bar does not trigger again.
                            if (delayTicks == barTotal) {
                                barTotal = -1;
                                delayTicks = 0;
                                stepDone = true;
                            } else {
                                stepDone = false;
                            }
                            break stepCheck;

                        default:
                            break;
                    }
                    stepDone = false;
                }
                // busy is held true only around stepScript.
                if (stepDone) {
                    busy = true;
                    player.updateSprite();
                    stepScript();
                    busy = false;
                }
            }
            // While alternateMode is set, rank decay and all player control are skipped for this
            // frame.
            if (alternateMode) {
                return;
            }
        }
        if (rank > 0) {
            // Marks the rank display for redraw on the last frame of the grace period, when
            // rankDecay is within 128 of zero.
            if (rankDecay < 0 && 128 >= -rankDecay) {
                redrawFlags |= 16;
            }
            if (!flaggedOnScreen) {
                // Each frame adds 128, and every full 200 removes one point. Starting from
                // -2000, rankDecay is still negative after 16 frames (48 after 16 steps of 128),
                // and the first point is lost at frame 18 (304 → 104).
                rankDecay += 128;
                for (; rankDecay >= 200; rankDecay -= 200) {
                    --rankPoints;
                    int previousRank = rank;
                    // Drops rank while rankPoints is below the previous rank's threshold, so one
                    // lost point can lower several ranks.
                    for (; rank >= 1 && rankPoints < scoreValues[rank - 1]; --rank) {
                        ;
                    }
                    if (rank <= 0) {
                        rankPoints = 0;
                        rank = 0;
                    }
                    // Only a real rank change triggers a redraw and a message, and no message is
                    // shown for rank 0.
                    if (previousRank != rank) {
                        redrawFlags |= 16;
                        if (rank != 0) {
                            pushMessage((new StringBuffer()).append(ResourceArchive.getString(23)).append(rank).toString(), 0, false);
                        }
                    }
                    aggressionThreshold = pathValues[rank];
                }

            }
        }
        if (!wasted && !busted) {
            // autoAim routes the frame through updatePlaying. Otherwise the throttle-and-steer
            // controls below run only while manualControl is set.
            if (autoAim) {
                updatePlaying();
            } else if (manualControl) {
                // In mode 5, reaching the focus box while flag 2048 is set ends the step. The
                // player's flag 2048 is cleared, flag 512 is set, and the player stops.
                if (gameMode == 5 && (player.flags & 2048) != 0) {
                    if (player.overlapsRect(focusX, focusY, focusX + (boxW << 8), focusY + (boxH << 8))) {
                        minimapVisible = true;
                        player.flags |= 512;
                        player.flags &= -2049;
                        player.setSpeed(0);
                        stepScript();
                        busy = false;
                    }
                }
                if (gameMode == 4 && (player.flags & 2048) != 0) {
                    minimapVisible = true;
                    player.setSpeed(0);
                    missionTarget = null;
                    stepScript();
                    busy = false;
                }
                anchor = null;
                // cheatMode lasts until player.ticks passes blockTable[3]. The timer is then reset
                // and the display is marked for redraw.
                if (cheatMode && player.ticks > blockTable[3]) {
                    normalizeTimes();
                    cheatMode = false;
                    redrawFlags |= 4;
                    player.ticks = 0;
                }
                // Key 1 in this state sends event 2 to the player, stops sound and asks for a
                // camera reset, instead of steering this frame.
                if (keyStates[1] < 0) {
                    player.onEvent(2, null);
                    cameraResetPending = true;
                    ResourceArchive.stopSound();
                } else {
                    // These flags are cleared every frame and then set only by the input that is
                    // active now.
                    Actor.boosting = false;
                    Actor.braking = false;
                    Actor.offscreen = false;
                    Actor.limitTurn = false;
                    if (keyStates[3] != 0) {
                        Actor.boosting = true;
                        player.throttle(1);
                    } else if (keyStates[9] != 0) {
                        Actor.braking = true;
                        player.throttle(-1);
                    }
                    // Key 7 alone steers one way and key 5 alone the other. When both are active,
                    // neither steers.
                    if (keyStates[7] > 0 && keyStates[5] == 0) {
                        // At speed (|velX| + |velY| of at least 512) with the matching fireKey,
                        // the heading jumps a whole step out of 16 instead of steering smoothly.
                        // Adding 15 and masking with 15 is one step back.
                        if (fireKey == 7 && player.speed > 0 && Math.abs(player.velX) + Math.abs(player.velY) >= 512) {
                            Actor.limitTurn = true;
                            player.data[1] += 15;
                            // Steps where (d + 2) % 4 == 0 (2, 6, 10, 14) are skipped. Example: d
                            // = 3 gives 18, which is skipped, then 33 & 15 = 1.
                            if ((player.data[1] + 2) % 4 == 0) {
                                player.data[1] += 15;
                            }
                            player.data[1] &= 15;
                            // The subtraction binds before the shift, so d = 1 gives (256 - 16) <<
                            // 8 = 61440.
                            player.heading = 256 - (player.data[1] << 4) << 8;
                            player.drift = 1;
                        } else {
                            player.steer(1);
                        }
                    } else if (keyStates[5] > 0 && keyStates[7] == 0) {
                        if (fireKey == 5 && player.speed > 0 && Math.abs(player.velX) + Math.abs(player.velY) >= 512) {
                            Actor.limitTurn = true;
                            player.data[1]++;
                            if ((player.data[1] + 2) % 4 == 0) {
                                player.data[1]++;
                            }
                            player.data[1] &= 15;
                            player.heading = 256 - (player.data[1] << 4) << 8;
                            player.drift = 1;
                        } else {
                            player.steer(-1);
                        }
                    } else if (keyStates[5] < 0 || keyStates[7] < 0) {
                        player.steer(0);
                    }
                    // Flag 8 is the firing state. It keeps a target within 6050 until cooldown
                    // reaches 30, then clears itself and data[5].
                    if ((player.flags & 8) != 0) {
                        if (cooldown < 30) {
                            aimTarget = findTarget(player, 0, 6050);
                        } else {
                            player.flags &= -9;
                            player.data[5] = 0;
                        }
                    } else {
                        aimTarget = null;
                        player.data[5] = 0;
                    }
                }
            }
        } else {
            // While wasted or busted, the player stops. Once stateFrames passes 30, or 10 if key
            // 13 is in its < 0 state, the level reloads with full health.
            aimTarget = null;
            anchor = null;
            player.setSpeed(0);
            updateScrollTarget();
            if (stateFrames > 30 || stateFrames > 10 && keyStates[13] < 0) {
                if (wasted) {
                    // The spawn record and block are taken from configBytes, with a different
                    // pair for wasted and for busted.
                    layout = configBytes[10];
                    levelIndex = configBytes[9];
                } else if (busted) {
                    layout = configBytes[8];
                    levelIndex = configBytes[7];
                }
                health = 100;
                loadLevel(true);
                return;
            }
        }
        // The camera follows the player except while a target is locked and the player is
        // stationary, when updatePlaying sets the scroll itself.
        if (aimTarget == null || player.velX != 0 || player.velY != 0) {
            updateScrollTarget();
        }
    }

    /**
     * Handles the frame when updateGame routes through autoAim. While manualControl is set, keys
     * drive the player directly: mission start, target choice, slot cycling, firing and movement.
     * Otherwise the player follows its chase or path target and control returns to the keys once
     * it is passed.
     */
    private static void updatePlaying() {
        if (manualControl) {
            // data[3] is the current slot. It also chooses the cheatMode duration from blockTable.
            byte slot = player.data[3];
            if (cheatMode && player.ticks > blockTable[slot]) {
                normalizeTimes();
                cheatMode = false;
                redrawFlags |= 4;
                player.ticks = 0;
            }
            // Mode 54 only moves the selection box and records whether fire (key 6) was in its > 0
            // state.
            if (gameMode == 54) {
                if (keyStates[6] > 0) {
                    fireHeld = true;
                }
                drawBox(selectBoxX, selectBoxY);
                return;
            }
            if (selectedMission == -1) {
                int idx;
                search:
                {
                    if (selectedMission < 0 && dialogPhase == 0) {
                        // Each layer owns 14 mission cells. The player starts a cell's mission by
                        // overlapping the 4608 x 3072 rectangle at that cell while its active bit
                        // is set.
                        if (extraLayerIndex < 0) {
                            idx = -1;
                        } else {
                            idx = extraLayerIndex * 14;
                            for (int cell = idx; cell < idx + 14; ++cell) {
                                int bits;
                                if (((bits = (missionStates[cell / 4] & 255) >> (cell % 4 << 1) & 3) & 1) == 1) {
                                    int x = cellPixelX(levelLayouts[cell - idx][3], levelLayouts[cell - idx][2]);
                                    int y = cellPixelY(levelLayouts[cell - idx][3], levelLayouts[cell - idx][2]);
                                    if (player.overlapsRect(x, y, x + 4608, y + 3072)) {
                                        int slotIdx;
                                        // Entering cell 0 shows no banner. Any other cell shows
                                        // the banner for 2500 alertTimer units.
                                        if ((slotIdx = cell - idx) != 0) {
                                            alertTimer = 2500;
                                            bannerVisible = true;
                                        }
                                        idx = slotIdx;
                                        break search;
                                    }
                                }
                            }

                            // No overlap resets the cursor colour and leaves no mission selected.
                            cursorColor = 0;
                            idx = -1;
                        }
                    } else {
                        idx = -1;
                    }
                }
                selectedMission = idx;
                if (idx != -1) {
                    statusText = "";
                    missionStep = 0;
                    dialogPhase = 0;
                    hintFlags = 0;
                    hintCount = 0;
                    guardCount = 0;
                    menuActive = true;
                    // Row 1 of the layout gives the mission's game mode, which the step check in
                    // updateGame switches on.
                    gameMode = levelLayouts[selectedMission][1];
                    int bit;
                    // Example: mission 5 on layer 1 is bit 19, so byte 4 and shift (19 % 4) * 2 =
                    // 6, and bits 6-7 of missionStates[4] become 3.
                    int byteIdx = (bit = selectedMission + extraLayerIndex * 14) / 4;
                    missionStates[byteIdx] &= ~(3 << (bit % 4 << 1));
                    missionStates[byteIdx] |= 3 << (bit % 4 << 1);
                    markX = -128;
                    markY = -128;
                    ResourceArchive.playSound(3);
                    stepScript();
                    busy = false;
                }
            }
            if (!inCutscene && manualControl) {
                // Candidates are alive actors in list 3 without flag 4 and closer than 2592.
                int limit = 2592;
                int mode = 3;
                Actor actor = actorLists[mode];
                Actor nearest = null;
                int nearestDist = limit;
                int found = 0;

                // Nearest living target, preferring flagged ones that are on screen
                for (; actor != null; actor = actor.next) {
                    if ((actor.flags & 4) == 0 && actor.life > 0
                            && ((actor.flags & 2048) != 0 || found == 0)) {
                        int dist = actor.distanceTo(player);
                        // The first on-screen flagged actor resets the search. The best distance
                        // goes back to the limit and any unflagged pick so far is dropped, so from
                        // then on only flagged actors can win.
                        if (found == 0 && (actor.flags & 2048) != 0 && isOnScreen(actor) && dist > 0) {
                            found = 1;
                            nearestDist = limit;
                            if (nearest != null && (nearest.flags & 2048) == 0) {
                                nearest = null;
                            }
                        }

                        if (dist > 0 && dist < nearestDist) {
                            nearestDist = dist;
                            nearest = actor;
                        }
                    }
                }

                anchor = nearest;
                if (nearest != null) {
                    player.setTarget(anchor.centerX(), anchor.centerY());
                }
                // Key 12 advances the slot through 0-4, skipping slots whose bestTimes entry is
                // not positive. Slot 0 is always accepted.
                if (keyStates[12] < 0) {
                    aimTarget = null;
                    if (!cheatMode) {
                        byte prevSlot = player.data[3];

                        do {
                            player.data[3]++;
                            player.data[3] %= 5;
                        } while (bestTimes[player.data[3]] <= 0
                                && player.data[3] != 0
                                && prevSlot != player.data[3]);

                        redrawFlags |= 4;
                        // A full loop back to the old slot, or landing on slot 4, falls back to
                        // slot 0.
                        if (player.data[3] == prevSlot || player.data[3] == 4) {
                            player.data[3] = 0;
                        }
                    }
                }
                if ((player.flags & 8) != 0) {
                    player.flags &= -25;
                    player.flags |= 8;
                    if (player.data[3] == 0) {
                        // Slot 0 aims only within 110, while other slots reach 6050.
                        aimTarget = findTarget(player, 0, 110);
                    } else {
                        aimTarget = findTarget(player, 0, 6050);
                    }
                    if (keyStates[6] != 0) {
                        if (player.data[3] == 0) {
                            // With key 6 active, slot 0 sends event 13 and sets punching, which
                            // disables key movement below. Other slots send event 4 and start the
                            // -30 cooldown when a target exists.
                            player.onEvent(13, aimTarget);
                            punching = true;
                        } else {
                            player.onEvent(4, aimTarget);
                            if (aimTarget != null) {
                                cooldown = -30;
                            }
                        }
                    }
                } else if (keyStates[6] != 0) {
                    // Key 6 outside the firing state enters it, starts the cooldown and pushes
                    // actors within 6144 of the player away. Slot 4 is then reset to 0.
                    player.flags &= -25;
                    player.flags |= 8;
                    if (player.data[3] == 0) {
                        punching = true;
                    }
                    player.updateSprite();
                    cooldown = -30;
                    applyRadialPush(player.posX, player.posY, 0, 6144, player);
                    if (player.data[3] == 4) {
                        player.data[3] = 0;
                    }
                }
                // The firing state and target lock end once cooldown passes 30.
                if ((aimTarget != null || (player.flags & 8) != 0) && cooldown > 30) {
                    updateScrollTarget();
                    player.flags &= -25;
                    aimTarget = null;
                    player.updateSprite();
                }
                // Reports rank event 10 while the locked target has flag 32 and is not of type 5.
                // addRankProgress only lets event 10 raise rank 0 to 1.
                if (aimTarget != null && (aimTarget.flags & 32) == 32 && aimTarget.data[0] != 5) {
                    addRankProgress(10);
                }
                // Key 1 with a nearby actor hands movement over to chasing it. manualControl is
                // cleared, so the next frames take the path-following branch.
                if (keyStates[1] < 0 && anchor != null) {
                    manualControl = false;
                    player.follow(anchor);
                    lastSelection = player.life;
                }
                byte dir;
                keyScan:
                {
                    // The first bound key that is active gives the direction and clears flag 1024.
                    // While punching, no key is read and the player stops.
                    if (!punching) {
                        for (int key = 0; key < keyStates.length; ++key) {
                            if (keyBindings[key] >= 0 && keyStates[key] != 0) {
                                player.flags &= -1025;
                                dir = keyBindings[key];
                                break keyScan;
                            }
                        }
                    }
                    dir = -1;
                }
                if (dir >= 0) {
                    if (dir != player.data[1]) {
                        lastMoveTime = frameClock;
                    }
                    // A direction change records the time, and drops the target if it no longer
                    // lies in the sector the player now faces.
                    if (aimTarget != null && !isInSector(player, aimTarget, dir)) {
                        aimTarget = null;
                    }
                    player.flags &= -25;
                    player.setDirection(dir);
                    player.accelerate(61439);
                } else if (player.getSpeed() != 0) {
                    updateScrollTarget();
                    player.setSpeed(0);
                    player.updateSprite();
                    if (cooldown < 0) {
                        player.flags &= -25;
                        player.flags |= 8;
                    }
                } else {
                    player.updateSprite();
                }
                // Keep the camera between the player and the target while standing still
                if (aimTarget != null && player.velX == 0 && player.velY == 0) {
                    int aimX = aimTarget.centerX();
                    int aimY = aimTarget.centerY();
                    int playerX = player.posX;
                    int playerY = player.posY;
                    // Uses the midpoint of the player and target, then clamps it to within 30720
                    // of the player. Example: player 100000 and target 200000 give 133616, which
                    // is clamped to 130720.
                    scrollX = (aimX + playerX) / 2 - 16384;
                    scrollY = (aimY + playerY) / 2 - 16384;
                    scrollX = Math.min(scrollX, playerX + 32768 - 2048);
                    scrollY = Math.min(scrollY, playerY + 32768 - 2048);
                    scrollX = Math.max(scrollX, playerX - 32768 + 2048);
                    scrollY = Math.max(scrollY, playerY - 32768 + 2048);
                }
                player.update();
                repairSortOrder(player.data[10], player.data[9]);
                return;
            }
            return;
        }
        // Flag 1024 follows a path. When flag 256 is set, there is no anchor and the target has
        // been passed, direct control returns with flags reset to 2.
        if ((player.flags & 1024) != 0) {
            player.update();
            repairSortOrder(player.data[10], player.data[9]);
            updateScrollTarget();
            if ((player.flags & 256) != 0 && anchor == null && player.passedTarget()) {
                manualControl = true;
                player.flags = 2;
                player.updateSprite();
                return;
            }
            return;
        }
        // Without flag 1024, direct control also returns once no anchor remains and the target
        // point has been passed.
        if (anchor == null && player.passedTarget()) {
            manualControl = true;
            player.flags = 2;
            player.updateSprite();
            return;
        }
        player.update();
        repairSortOrder(player.data[10], player.data[9]);
        if (anchor != null) {
            // While chasing, event 1 is sent toward the anchor every frame.
            player.onEvent(1, anchor);
        }
    }

    /**
     * Adds rank progress for event index, which is ignored while channel 3 is muted, while no
     * police unit is on screen, or while player flag 0x8000 is set without autoAim. Index 12
     * always raises rank (up to 4). Other indexes of 9 and above only raise rank 0 to 1, and lower
     * indexes add colorValues points until the threshold is met. Every rise sets the -2000 grace
     * period that updateGame's decay counts down.
     */
    static void addRankProgress(int index) {
        if (cheatToggles[3]) {
            return;
        }
        if (!autoAim && (player.flags & 0x8000) != 0) {
            return;
        }
        if (!flaggedOnScreen) {
            return;
        }
        // Any progress clears accumulated decay, so a partial 200 toward losing a point is
        // forgotten.
        if (rankDecay > 0) {
            rankDecay = 0;
        }
        // Rank 5 takes no further progress.
        if (rank == 5) {
            return;
        }
        if (index >= 9) {
            if (index == 12) {
                ++rank;
                rankDecay = -2000;
                rank = Math.min(rank, 4);
                redrawFlags |= 16;
                // rankPoints is set to the threshold the new rank starts at, as a rise by points
                // leaves it.
                rankPoints = scoreValues[rank - 1];
                aggressionThreshold = pathValues[rank];
                return;
            }
            if (rank == 0) {
                rank = 1;
                rankDecay = -2000;
                redrawFlags |= 16;
                // Rank 1 starts at 140 rankPoints, regardless of the table.
                rankPoints = 140;
                pushMessage((new StringBuffer()).append(ResourceArchive.getString(23)).append(rank).toString(), 0, false);
                aggressionThreshold = pathValues[rank];
                return;
            }
        } else if ((rankPoints += colorValues[index * 5 + rank]) >= scoreValues[rank]) {
            if (rank == 0) {
                rankPoints = scoreValues[rank] + 15;
            }
            ++rank;
            rankDecay = -2000;
            redrawFlags |= 16;
            pushMessage((new StringBuffer()).append(ResourceArchive.getString(23)).append(rank).toString(), 0, false);
            aggressionThreshold = pathValues[rank];
            return;
        }
    }

  /*
   * Drives the in-game heads-up display and its text message queue on a 128x128 full-screen canvas.
   * applyAction turns an action type into changes to the packed counters in bestTimes, the score,
   * rank or player life, and queues a message for it. renderFrame draws one overlay per frame: an
   * alert banner, a red warning banner, a dialog banner, or the normal HUD. Which one it draws
   * depends on wasted, busted and dialogPhase, and the banners read keyStates to change
   * scene or set manualControl. All state is static and shared; renderFlags collects redraw bits
   * that the other methods set and that the normal HUD path clears at its end.
   */
    private static SpriteSheet digits;
    private static int[] killCountTable, aggressionTable;
    static short[] shortData, shortExtra;
    /**
     * Set to 40 or 15 just before mode 32 pushes a timed message.
     * messageTimeout is the number of frames the front message stays before renderFrame pops it.
     */
    private static int messageTimeout;
    private static boolean confirmHeld;
    static long elapsedTime;
    static byte modeByte;
    static byte[][] byteTables;
    static boolean toggled;
    static int auxValue;
    static boolean auxFlag;
    private static int[] messageFlags;
    /**
     * messageQueueDepth counts the frames the front message has been shown; pushes and pops reset
     * it.
     */
    private static int messageQueueDepth;
    /**
     * Bitmask of pending redraws. Bits 1, 2, 4, 8, 16 and 32 are set by the methods below, and bit
     * 65536 makes renderFrame keep the other bits for one more frame.
     */
    public static int renderFlags;
    private static boolean hudDrawn;

    private static int[] barColors;
    private static int barX;
    private static int barY;
    private static int barHeight;

    private static boolean clearOnStart;

    private static int openingTimer;
    private static String message;
    private static int inputVisibleLines;

    static void applyAction(int actionType, int scoreDelta)
    {
        // String ids are 12 + actionType, but types 7 to 9 use 13 + actionType, skipping id 19,
        // which case 6 uses as its suffix. For example, type 7 reads string 20 and type 6 reads
        // string 18.
        String msg = ResourceArchive.getString(12 + (actionType != 7 && actionType != 8 && actionType != 9 ? actionType : actionType + 1));
        ResourceArchive.playSound(7);
        // While closingDialog is set, every type 0 to 5 is routed to the score case instead of its
        // own effect. Type 5 has no case of its own, so otherwise it only shows its message.
        if (actionType <= 5 && closingDialog) actionType = 6;
        switch (actionType)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // Types 0 to 4 map to bestTimes slots 1 to 5.
                int slot = 1 + actionType;
                int packed = bestTimes[slot];
                if (packed == 0)
                {
                    // A first fill puts scoreDelta - 1 in the high half (shift binds after the
                    // subtraction) and flagBytes[slot] in the low half. For example, scoreDelta 3
                    // and base 10 give 2 << 16 | 10 = 131082. A scoreDelta of 0 makes the value
                    // negative, and it then becomes 1.
                    packed = scoreDelta - 1 << 16 | flagBytes[slot];
                    if (packed < 0) packed = 1;
                    // player.data[3] is the index renderFrame reads as the current weapon. Filling
                    // that same slot sets cheatMode; with autoAim, a higher slot replaces it.
                    if (slot == player.data[3]) cheatMode = true;
                    else if (autoAim && slot > player.data[3]) player.data[3] = (byte) slot;
                }
                else
                {
                    // Adds scoreDelta to the high half, capped at 4095, and keeps the low half.
                    // For example, 131082 plus 5 gives (7 << 16) + 10.
                    int lo = packed & 65535;
                    int hi = packed >> 16;
                    packed = lo + (Math.min(hi + scoreDelta, 4095) << 16);
                }
                bestTimes[slot] = packed;
                renderFlags |= 4;
                break;
            case 6:
                // The score case returns early, so the string-18 text fetched above is never
                // queued; "$n" followed by string 19 is shown instead.
                addScore(scoreDelta);
                pushMessage(new StringBuffer().append("$").append(scoreDelta).append(" ").append(ResourceArchive.getString(19)).toString(), 0, false);
                return;
            case 7:
                // At zero or below, rankPoints and rank are both pinned to 0 and no message is
                // shown. Otherwise the new rank indexes scoreValues and is appended to
                // string 23. After this branch rank is never negative, so it is a valid index
                // into pathValues.
                --rank;
                renderFlags |= 16;
                if (rank <= 0)
                {
                    rankPoints = 0;
                    rank = 0;
                }
                else
                {
                    rankPoints = scoreValues[rank];
                    pushMessage(new StringBuffer().append(ResourceArchive.getString(23)).append(rank).toString(), 0, false);
                }
                aggressionThreshold = pathValues[rank];
                break;
            case 8:
                // Cases 8 and 9 do the same thing: they refill life to maximum and mirror it into
                // health for the HUD.
                player.life = player.maxLife;
                health = player.life;
                renderFlags |= 2;
                break;
            case 9:
                player.life = player.maxLife;
                health = player.life;
                renderFlags |= 2;
                break;
        }
        // Every case except 6 reaches this line, so the effect is applied first and then its
        // message is queued.
        pushMessage(msg, 0, false);
    }

    public static void normalizeTimes()
    {
        // Only slots 1 to 4 are normalized; slot 0 and slot 5 are left as they are.
        for (int idx = 1; idx < 5; idx++)
        {
            int slot = bestTimes[idx];
            // Empty low half with a non-zero high half: take one from the high half and refill the low half.
            if ((slot & 65535) == 0 && (slot & -65536) != 0)
            {
                // Subtraction binds before the mask. For example, 196608 (high 3, low 0) with base
                // 10 becomes 131072 + 10 = 131082.
                bestTimes[idx] = (slot - 65536 & -65536) + flagBytes[idx];
            }
        }
    }

    /**
     * Pages dialogText three lines at a time. When not forced and the wrapped text still has more
     * than visible + 3 lines, it only scrolls and returns false. Otherwise it commits the buffer
     * to statusText and reloads the scene. viewportComplete is true unless the selected mission
     * has another step and gameMode matches 33 (alternate mode) or 32. It returns true when not
     * forced, or when forced and complete. For example, 10 lines with 0 visible makes
     * inputVisibleLines 3 and returns false.
     */
    private static boolean submitInput(boolean force)
    {
        boolean triggeredAction = false;
        boolean viewportComplete = false;
        if (!force && font.countLines(dialogText, 124) > inputVisibleLines + 3)
        {
            triggeredAction = true;
        }

        if (!force && triggeredAction)
        {
            inputVisibleLines += 3;
        }
        else
        {
            statusText = dialogText;
            dialogText = "";
            inputVisibleLines = 0;
            if (alternateMode)
            {
                // In alternate mode, nothing reloads until advanceScript allows it. Until then
                // viewportComplete stays false and the result is just !force.
                if (advanceScript())
                {
                    alternateMode = false;
                    renderFlags = 255;
                    stepScript();
                    busy = false;
                    viewportComplete = !(selectedMission >= 0 && missionStep + 1 < levelLayouts[selectedMission].length && gameMode == 33);
                }
            }
            else
            {
                renderFlags = 255;
                stepScript();
                busy = false;
                viewportComplete = !(selectedMission >= 0 && missionStep + 1 < levelLayouts[selectedMission].length && gameMode == 32);
            }

            if (!force || viewportComplete)
            {
                if (viewportComplete)
                {
                    pendingChoice = -1;
                }

                return true;
            }
        }

        return false;
    }

    private static void renderFrame()
    {
        // Cleared here and set again only at the very end of the normal HUD path, so it is true
        // only after a frame that drew the full HUD.
        hudDrawn = false;

        font.setPalette(1);

        if ((player.flags & 512) != 0 && !manualControl)
        {
            drawUnitBar(anchor);
        }

        if (!autoAim && (player.flags & 4) != 0)
        {
            drawUnitBar(player);
        }

        // Alternate mode draws only the unit bars. messageQueueDepth is not advanced, so queued
        // messages do not time out.
        if (alternateMode) return;

        messageQueueDepth++;
        resetClip();

        int column;
        if (wasted && stateFrames > 0)
        {
            if (gameMode != 58 && !finishing)
            {
                // Blanks the top 14 rows to black, then restores a full-screen clip for the
                // banner.
                resetClip();
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 14);
                screenGraphics.fillRect(0, 128, 128, 0);
                screenGraphics.setClip(0, 0, 128, 128);

                // Grey band over rows 37 to 62 in 3-pixel columns; grey = column * 150 / 128 runs
                // from 0 at the left edge to 147 at column 126.
                for (column = 0; column < 128; column += 3)
                {
                    int grey = column * 150 / 128;
                    screenGraphics.setColor(grey, grey, grey);
                    screenGraphics.fillRect(column, 37, 3, 26);
                }

                screenGraphics.setColor(13158600);
                screenGraphics.drawLine(0, 37, 128, 37);
                screenGraphics.setColor(0);
                screenGraphics.drawLine(0, 63, 128, 63);

                // (elapsedTime >> 1) % 2 flips the palette between 1 and 3 every two ticks, so the
                // banner text flashes.
                font.setPalette((elapsedTime >> 1) % 2L == 0L ? 1 : 3);

                if (selectedMission != -1)
                {
                    int phase = dialogPhase;
                }

                font.drawTextById(screenGraphics, 24, 64, 51, Graphics.HCENTER | Graphics.VCENTER);

                // A negative state on key 13 leaves to scene 9 and cancels pendingAction.
                if (keyStates[13] < 0)
                {
                    dirty = true;
                    changeScene(9);
                    pendingAction = -1;
                }

                if (keyStates[14] < 0)
                {
                    // When stateFrames is above 10, key 14 restores full life, marks the low eight
                    // redraw bits, zeroes rank and returns before the cursors are drawn.
                    // Otherwise it forces stateFrames to 4 and sets manualControl.
                    if (stateFrames > 10)
                    {
                        player.life = player.maxLife;
                        health = player.life;
                        renderFlags |= 255;
                        rank = 0;
                        return;
                    }

                    stateFrames = 4;
                    manualControl = true;
                }

                font.setPalette(1);

                if (stateFrames > 10)
                {
                    drawSoftKeys(-1, -1, 367);
                }
            }
            else
            {
                // With gameMode 58 or finishing already set, no banner is drawn. busy and
                // finishing are latched, so later frames keep taking this branch.
                busy = true;
                finishing = true;
            }
        }
        else if (busted && stateFrames > 0)
        {
            resetClip();
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 14);
            screenGraphics.fillRect(0, 128, 128, 0);
            screenGraphics.setClip(0, 0, 128, 128);

            for (column = 0; column < 128; column += 3)
            {
                // 255 - red runs from 146 at column 0 down to 3 at column 126, while ch rises from
                // 10 to 39, giving a dark-red gradient.
                int red = 109 + column * 146 / 128;
                int ch = 10 + column * 30 / 128;
                screenGraphics.setColor(255 - red, ch, ch);
                screenGraphics.fillRect(column, 37, 3, 26);
            }

            screenGraphics.setColor(255, 100, 100);
            screenGraphics.drawLine(0, 37, 128, 37);
            screenGraphics.setColor(35, 0, 0);
            screenGraphics.drawLine(0, 63, 128, 63);

            // The animation advances three cells every four ticks and wraps at the sheet's cell
            // count. The same cell is drawn on both sides of the text.
            int frame = (int)elapsedTime >> 2;

            frame *= 3;
            frame %= sprites[9].cellCount(4);

            sprites[9].drawCell(screenGraphics, 3, frame, 20, 54, 0, 0, 0);
            sprites[9].drawCell(screenGraphics, 3, frame, 103, 54, 0, 0, 0);

            font.drawTextById(screenGraphics, 25, 64, 50, Graphics.HCENTER | Graphics.VCENTER);

            if (keyStates[13] < 0)
            {
                dirty = true;
                changeScene(9);
                pendingAction = -1;
            }

            if (keyStates[14] < 0)
            {
                // This branch's threshold is 4 rather than 10, so any stateFrames from 5 up restores
                // life here.
                if (stateFrames > 4)
                {
                    player.life = player.maxLife;
                    health = player.life;
                    renderFlags |= 255;
                    rank = 0;
                    return;
                }

                stateFrames = 4;
                manualControl = true;
            }

            if (stateFrames > 10)
            {
                drawSoftKeys(-1, -1, 367);
            }
        }
        else if (dialogPhase != 0 && !wasted && !busted)
        {
            // A positive dialogPhase draws the gradient banner with text 39 and sets busy; a
            // negative one draws only text 37.
            if (dialogPhase > 0)
            {
                drawColorGradient(screenGraphics, 0, 43, 128, 30, 14741600, 2652232);
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 42, 128, 1);
                screenGraphics.fillRect(0, 73, 128, 1);
                SpriteSheet.highlightPending = false;
                font.setPalette(1);
                font.drawTextById(screenGraphics, 39, 64, 58, Graphics.HCENTER | Graphics.VCENTER);
                busy = true;

                if (autoAim)
                {
                    manualControl = false;
                }

                if (stateFrames >= 5)
                {
                }
            }
            else
            {
                SpriteSheet.highlightPending = false;
                font.drawTextById(screenGraphics, 37, 64, 55, Graphics.HCENTER | Graphics.VCENTER);
            }

            resetClip();
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 14);
            screenGraphics.fillRect(0, 128, 128, 0);
            screenGraphics.setClip(0, 0, 128, 128);

            // The record is saved once, on the first frame the timer differs from 5000.
            // confirmHeld then blocks repeat saves until the timer is back at 5000.
            if (bannerTimer == 5000)
            {
                confirmHeld = false;
            }
            else if (!confirmHeld)
            {
                saveLoadRecord(true);
                confirmHeld = true;
            }

            if (keyStates[13] < 0)
            {
                dirty = true;
                changeScene(9);
                pendingAction = -1;
            }

            // Breaking out, when key 14 is pressed with stateFrames above 4, skips the cursors and
            // the end-of-dialog check, but the timer below still counts down.
            dialogEnd:
            {
                if (keyStates[14] < 0)
                {
                    if (stateFrames > 4)
                    {
                        break dialogEnd;
                    }

                    stateFrames = 4;
                    manualControl = true;
                }

                if (confirmHeld)
                {
                    font.setPalette(1);
                    drawSoftKeys(-1, -1, 367);
                }

                // The dialog ends once the timer is used up and stateFrames exceeds 24. It clears
                // the phase, mission and input, and with clearOnStart it stamps the start time and
                // moves to scene 13.
                if (bannerTimer <= 0 && stateFrames > 24)
                {
                    renderFlags = 255;
                    dialogPhase = 0;
                    selectedMission = -1;
                    dialogText = "";
                    inputVisibleLines = 0;

                    if (clearOnStart)
                    {
                        lastTimeMillis = System.currentTimeMillis();
                        changeScene(13);
                    }

                    manualControl = true;
                }
            }

            // Starting from 5000, the timer reaches -120 after 40 frames, which is the first value
            // at or below zero.
            bannerTimer -= 128;

            if (dialogPhase == 0)
            {
                renderFlags = 255;
            }
        }
        else
        {
            if (messageCount > 0)
            {
                // The front message is dropped once it has been shown for more than messageTimeout
                // frames. A message flagged 1 keeps bit 1 set on every frame until then.
                if (messageQueueDepth > messageTimeout)
                {
                    popMessage();
                    messageQueueDepth = 0;
                }
                else if (messageFlags[0] == 1)
                {
                    renderFlags |= 1;
                }
            }

            boolean blink = false;

            // Blinking needs a positive rank, a negative rankDecay and an even tick.
            if (rank > 0 && rankDecay < 0 && elapsedTime % 2L == 0L)
            {
                blink = true;
            }

            int iconX = 48;
            cacheB.setAnimation(7);
            cacheB.y = 1536;
            cacheA.setAnimation(5);
            cacheA.y = 1536;
            boolean filled = true;

            // Five icons at x 48, 57, 66, 75, 84, row 6 (1536 is 6 << 8). Once filled turns false
            // it stays false, so icons before index rank use animation 7 and the rest use
            // animation 5. For example, rank 3 fills icons 0 to 2. While blinking, icon rank
            // - 1 also goes empty on alternate pairs of ticks.
            for (int icon = 0; icon < 5; ++icon)
            {
                if (icon == rank || icon == rank - 1 && blink && elapsedTime / 2L % 2L == 0L)
                {
                    filled = false;
                }

                if (filled)
                {
                    cacheB.x = iconX << 8;
                    cacheB.paint(screenGraphics);
                }
                else
                {
                    cacheA.x = iconX << 8;
                    cacheA.paint(screenGraphics);
                }

                iconX += 9;
            }

            hudFont.drawText(screenGraphics, (new StringBuffer()).append("$").append(money).toString(), 126, 4, Graphics.RIGHT | Graphics.TOP);

            if (messageCount > 0)
            {
                if (messageFlags[0] == 0)
                {
                    resetClip();

                    // A flag-0 front message alternates palettes 1 and 0 on each tick and wraps
                    // within 108 pixels.
                    if (elapsedTime % 2L == 0L)
                    {
                        font.setPalette(1);
                    }
                    else
                    {
                        font.setPalette(0);
                    }

                    font.drawWrappedText(screenGraphics, messages[0], 64, 44, Graphics.HCENTER | Graphics.TOP, 108);
                }
                else
                {
                    resetClip();
                    SpriteSheet.highlightPending = true;
                    font.setPalette(1);
                    font.drawText(screenGraphics, messages[0], 64, 24, Graphics.HCENTER | Graphics.TOP);
                }
            }

            if (player.data[0] == 3 && player.data[3] != 3)
            {
                renderFlags |= 4;
            }

            // Weapon 0 uses animation 6 and any other weapon uses weapon - 1. Weapon 1 shifts the
            // icon and the text 5 pixels; the x is (column + 82) << 8 and the y is 124 << 8.
            int weapon = player.data[3];
            column = 0;

            if (weapon == 1)
            {
                column = 5;
            }

            if (weapon == 0)
            {
                cacheA.setAnimation(6);
            }
            else
            {
                cacheA.setAnimation(weapon - 1);
            }

            cacheA.x = column + 84 - 2 << 8;
            cacheA.y = 31744;

            if (player.data[0] != 3)
            {
                cacheA.paint(screenGraphics);
            }

            // -1 is mapped to 0 so it can index bestTimes. Weapons below 1 show empty text.
            if (weapon == -1)
            {
                weapon = 0;
            }

            int packed = bestTimes[weapon];
            String ammoText = "";

            if (weapon >= 1)
            {
                // Both halves are capped at 99 for a two-digit display. For example, (7 << 16) +
                // 10 prints "10-7".
                int low = packed & 65535;
                int high = packed >> 16;

                if (low > 99)
                {
                    low = 99;
                }

                if (high > 99)
                {
                    high = 99;
                }

                ammoText = (new StringBuffer()).append("").append(low).append("-").append(high).toString();
            }

            hudFont.drawText(screenGraphics, ammoText, 116 - column - 4, 117, Graphics.HCENTER | Graphics.TOP);

            int barFill;
            if (autoAim)
            {
                drawMinimapCursor();
                int barTop = 118;
                int barLeft = 39;
                // Health is scaled so that 100 fills 28 pixels; health 50 draws 14.
                int healthWidth = health * 28 / 100;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(barLeft - 8, barTop - 2, 38, 8);
                screenGraphics.setColor(16711731);
                screenGraphics.fillRect(barLeft, 118, healthWidth, 4);
                screenGraphics.fillRect(barLeft - 5, 117, 2, 6);
                screenGraphics.fillRect(barLeft - 7, 119, 6, 2);
            }
            else
            {
                drawEnergyBar();
                drawMinimapCursor();

                if (gameMode != 57)
                {
                    // One pixel per unit of Actor.savedLife, inside a 42x8 white frame.
                    barFill = Actor.savedLife;
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(2, 4, 42, 8);
                    screenGraphics.setColor(16711680);
                    screenGraphics.fillRect(3, 5, barFill, 6);
                }
                else
                {
                    // The division is done first in integer arithmetic, then multiplied by
                    // delayTicks. For example, barWidth 40 and barTotal 10 give 4 pixels per tick.
                    barFill = barWidth / barTotal * delayTicks;
                    screenGraphics.setColor(0);
                    screenGraphics.drawRect(barX - 1, barY - 1, barWidth + 2, barHeight + 1);
                    screenGraphics.setColor(1044480);
                    screenGraphics.fillRect(barX, barY, barFill, barHeight);
                }
            }

            // The mission bar shows bannerTimer when progressValue is negative. Below a fifth of
            // progressMax it blinks faster as progress falls: with max 100 and value 10, the
            // modulus is 30 * 10 / 100 + 1 = 4, so it is empty every fourth tick.
            if (selectedMission >= 0 && menuActive && (progressValue >= 0 || dialogPhase == 0 && bannerTimer > 0))
            {
                if (progressValue < 0)
                {
                    barFill = 40 * bannerTimer / progressMax;
                }
                else if (progressValue * 5 < progressMax && elapsedTime % (30 * progressValue / progressMax + 1) == 0L)
                {
                    barFill = 0;
                }
                else
                {
                    barFill = 40 * progressValue / progressMax;
                }

                resetClip();

                if ((renderFlags & 32) != 0 || barFill > 0)
                {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 12, 128, 12);
                    font.setPalette(1);
                    font.drawText(screenGraphics, message, 0, 16, Graphics.LEFT | Graphics.TOP);

                    if (gameMode == 12)
                    {
                        font.drawTextByIdAligned(screenGraphics, 160, -45, 28, Graphics.LEFT | Graphics.TOP, 124);
                    }

                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(70, 14, 42, 8);
                    screenGraphics.setColor(16711680);
                    screenGraphics.fillRect(71, 15, barFill, 6);
                }
            }

            drawTargetMarkers();

            if (gameMode == 54)
            {
                font.drawTextByIdAligned(screenGraphics, 203, -45, 28, Graphics.LEFT | Graphics.TOP, 124);
            }

            // Any cursor movement since the last minimap draw marks bit 8.
            if (cursorX != lastCursorX || cursorY != lastCursorY)
            {
                renderFlags |= 8;
            }

            drawMinimapCursor();
            hudDrawn = true;
            resetClip();
            drawSlantedBar(5, 123, 6, 16776960, 16711680);

            // A frame that carries bit 65536 removes only that bit and keeps the other redraw bits
            // for the next frame. Otherwise all bits are consumed here.
            if ((renderFlags & 65536) != 0)
            {
                renderFlags &= -65537;
            }
            else
            {
                renderFlags = 0;
            }

            screenGraphics.setClip(0, 0, 128, 128);
        }
    }

    private static void drawMinimapCursor()
    {
        // Drawn only in screenState 7: a 15x15 frame with crosshair lines at x 19 and y 119, and a
        // 2x2 dot in cursorColor. lastCursorX and lastCursorY record what was drawn, so
        // renderFrame can detect movement.
        if (screenState == 7)
        {
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(12, 112, 15, 15);
            screenGraphics.setColor(723209);
            screenGraphics.fillRect(13, 113, 13, 13);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(19, 113, 19, 125);
            screenGraphics.drawLine(13, 119, 25, 119);
            if (cursorColor != 0)
            {
                screenGraphics.setColor(cursorColor);
                screenGraphics.fillRect(cursorX, cursorY, 2, 2);
            }
            lastCursorX = cursorX;
            lastCursorY = cursorY;
        }
    }

    private static void updateCursor(int mx, int my)
    {
        if (alternateMode)
        {
        }
        else
        {
            // The offset from the player in pixels is scaled by 18 / cell size and capped at +5,
            // then centred on (19, 119) and floored at 13 and 113. For example, offset 10 with
            // cellWidth 36 gives 5, so x 24. In alternate mode the cursor is left unchanged.
            cursorX = mx + cameraX - (player.posX >> 8);
            cursorY = my + cameraY - (player.posY >> 8);
            cursorX = cursorX * 18 / cellWidth;
            cursorY = cursorY * 18 / cellHeight;

            if (cursorX > 5)
            {
                cursorX = 5;
            }

            if (cursorY > 5)
            {
                cursorY = 5;
            }

            cursorX += 19;
            cursorY += 119;

            if (cursorX <= 13)
            {
                cursorX = 13;
            }

            if (cursorY <= 113)
            {
                cursorY = 113;
            }

            // The dot colour is whatever colour the Graphics holds at call time, so callers must
            // set it before calling.
            cursorColor = screenGraphics.getColor();
        }
    }

    static void pushMessage(String text, int position, boolean isReplacement)
    {
        // A replacement overwrites the front slot in place and restarts its timer, without
        // shifting the queue.
        if (isReplacement)
        {
            messageQueueDepth = 0;
            messages[0] = text;
            messageFlags[0] = 0;
            if (messageCount == 0)
            {
                messageCount = 1;
            }

            renderFlags |= 1;
        }
        else
        {
            ++messageCount;

            // Overflow drops the oldest entry. With five queued, the count becomes 6, one pop
            // brings it back to 5, and the new text lands in slot 4.
            while (messageCount > 5)
            {
                popMessage();
            }

            messages[messageCount - 1] = text;
            messageFlags[messageCount - 1] = 0;

            if (messageCount == 1)
            {
                messageQueueDepth = 0;
                renderFlags |= 1;
            }
        }
    }

    private static void popMessage()
    {
        if (messageCount > 0)
        {
            --messageCount;

            // Shifts every slot left. Slot 4 keeps a stale copy, but messageCount already excludes
            // it.
            for (int i = 1; i < 5; ++i)
            {
                messages[i - 1] = messages[i];
                messageFlags[i - 1] = messageFlags[i];
            }

            renderFlags |= 1;
        }
    }

    private static void clearMessages()
    {
        while (messageCount > 0)
        {
            popMessage();
        }
    }

    private static void drawEnergyBar()
    {
        // Five coloured 4-pixel segments are drawn, then black covers the part beyond absSpeed /
        // maxVal. For example, speed 34 of 68 covers from x 61 for 10 pixels, and the label reads
        // 34 / 17 = 2.
        int absSpeed = Math.abs(player.speed);
        int maxVal = Actor.gearSpeed(6, player.flags, player.data[11]);

        for (int idx = 0; idx < 5; ++idx)
        {
            screenGraphics.setColor(heatColors[idx]);
            screenGraphics.fillRect(51 + idx * 4, 117, 4, 5);
        }

        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(50, 116, 21, 6);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(51 + absSpeed * 20 / maxVal, 117, 20 - absSpeed * 20 / maxVal, 5);
        int label = absSpeed / 17;
        hudFont.drawText(screenGraphics, new StringBuffer().append("").append(label).toString(), 39, 117, Graphics.HCENTER | Graphics.TOP);
    }

    private static void drawUnitBar(Actor actor)
    {
        // Screen position is the fixed-point position plus the camera offset, raised by 12 pixels
        // (3072 is 12 << 8) and 2 more. x below 24 is set to 26, x is capped at 102, and y is at
        // least 43.
        int barX = (actor.posX >> 8) + cameraOffsetX;
        int barY = (actor.posY - 3072 >> 8) + cameraOffsetY - 2;

        if (barX < 24)
        {
            barX = 26;
        }

        if (barX > 102)
        {
            barX = 102;
        }

        if (barY < 43)
        {
            barY = 43;
        }

        int collision = lastCollision;
        int scale;
        int labelId;
        int barColor;

        if (actor.data[0] == 3)
        {
            scale = 2560;
            labelId = 25;
            barColor = 255;
        }
        else if (actor.data[0] == 5)
        {
            scale = 768;
            labelId = 28;
            barColor = 16746029;
        }
        else
        {
            scale = 1536;
            labelId = 27;
            barColor = 16746029;
        }

        // The bar fills 30 pixels at full scale. For example, lastCollision 1280 with scale 2560
        // fills 15 pixels.
        int fillWidth = collision * 30 / scale;

        int dx = actor.centerX() - 16384;
        int dy = actor.centerY() - 16384;

        // Also moves the camera: each call pulls it toward the actor's centre less 64 pixels
        // (16384 is 64 << 8) by 128 / scale of the gap. With scale 1536 that is one twelfth of the
        // gap per call.
        int shiftX = 128 * ((cameraX << 8) - dx) / scale;
        int shiftY = 128 * ((cameraY << 8) - dy) / scale;

        clampAndSetCamera((cameraX << 8) - shiftX, (cameraY << 8) - shiftY);
        screenGraphics.setClip(0, 0, 128, 128);

        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(barX - 16, barY - 17, 32, 6);
        screenGraphics.setColor(barColor);
        screenGraphics.fillRect(barX - 15, barY - 16, fillWidth, 4);
        SpriteSheet.highlightPending = false;
        font.drawTextById(screenGraphics, labelId, barX, barY - 18, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Draws a triangle of rows 2 * row + 1 pixels wide, centred on x, stacked upward for a
     * positive width and downward for a negative one. For example, width 6 draws background rows
     * at y 123 to 119 and foreground rows one step inward at y 122 to 120.
     */
    private static void drawSlantedBar(int x, int y, int width, int color, int bgColor)
    {
        screenGraphics.setColor(bgColor);

        for (int row = 0; row < Math.abs(width) - 1; ++row)
        {
            screenGraphics.fillRect(x - row, y - (width >= 0 ? 1 : -1) * row, row * 2 + 1, 1);
        }

        screenGraphics.setColor(color);

        for (int row = 0; row < Math.abs(width) - 3; ++row)
        {
            screenGraphics.fillRect(x - row, y - (width >= 0 ? 1 : -1) * row - (width >= 0 ? 1 : -1), row * 2 + 1, 1);
        }
    }

  /*
   * Runs the mission logic and the target overlays of a canvas, with all state held in static fields
   * that every method shares. Each frameClock, updateObjective checks the current objective type and
   * either advances through stepScript and objectiveConditionsMet or ends the mission through
   * abortLevel. onActorEvent reacts to deaths and player events against the same objective row.
   * drawTargetHighlights and drawTargetMarkers then draw area rings, map markers and screen-edge
   * arrows from the same fields, and both call drawTargetArrow.
   */
	private static SpriteSheet hudSprites;
	static short[] shortValues;
	private static int screenMode;
	static Graphics graphics;
	static long tick;
	static long timeMarker;
	static boolean objectiveBusy;
	static boolean active;
	static int viewOffsetX;
	static int viewOffsetY;
	static boolean toggle;
	static int[] values;
	/**
	 * Copy of the previous focus box, taken by setFocusCell before it moves the focus.
	 */
	static int markX;
	static int markY;
	static int pendingValue;
	static Actor lastTarget;
	static int collectedCount;
	static boolean playerDetected;
	static boolean menuVisible;
	static boolean cutsceneEnded;
	private static boolean cutsceneActive;
	static boolean dialogVisible;
	private static AnimationPlayer markerAnim;
	public static int hudFlags;
	private static short[][] objectiveTable;
	static int objectiveIndex;
	private static int objectiveOffset;
	static int objectiveType;
	private static int targetAreaX;
	private static int targetAreaY;
	private static int targetAreaW;
	private static int targetAreaH;
	private static short objectiveFlags;
	private static int secondAreaX;
	private static int secondAreaY;
	private static int secondAreaW;
	private static int secondAreaH;
	static boolean arrowsHidden;
	private static int timeLeft;
	private static int progress;
	private static String progressLabel;
	static boolean missionWon;
	static boolean triggerHit;
	private static int animFrame;
	private static String messageText;
	static int menuState;
	private static int selectedRegion;
	private static int targetCount;
	private static byte[] unlockBits;
	private static int hudMode;
	static int hudVariant;
	private static int introTicks;
	private static int boxX;
	private static int boxY;

	// Draws a marker over a target on screen, or an edge arrow pointing to it when it is off screen
	private static void drawTargetArrow(int worldX, int worldY, boolean diamond, boolean noOnScreenMark,
			boolean onScreenOnly, boolean showLabel) {
		if (!alternateMode && !cutsceneActive) {
			// rangeY is the band height in fixed point: 97 << 8 = 24832, and after the 12-pixel
			// shrink 85 << 8 = 21760.
			int top = 14;
			int height = 97;
			int rangeY = 24832;
			if (progressValue >= 0 || bannerTimer > 0 && dialogPhase == 0) {
				top += 12;
				height -= 12;
				rangeY = 21760;
			}
			// 16384 is 64 << 8, half the 128-pixel width, so centerX is the horizontal middle of
			// the view.
			int centerX = viewX + 16384;
			int centerY = viewY + rangeY / 2;
			int dx = worldX - centerX;
			int dy = worldY - centerY;
			if (Math.abs(dx) < 16384 && Math.abs(dy) < rangeY / 2) {
				screenGraphics.setClip(0, top, 128, height);
				// bob is subtracted before the >> 8, so it shifts the mark in fixed-point units,
				// not whole pixels.
				int bob = 5 * ResourceArchive.sin(animFrame << 2 & 0xff) / 3;
				int screenX = (worldX >> 8) + cameraOffsetX;
				int screenY = (worldY - bob >> 8) + cameraOffsetY - 10;
				if (!noOnScreenMark) {
					if (diamond) {
						// Types 1 and 7 with flag 2 set and flag 4 clear get no diamond, which is
						// the same test drawTargetHighlights uses for its rings.
						if (gameMode != 1 && gameMode != 7 || (flags & 2) == 0
								|| (flags & 4) != 0) {
							for (int row = 0; row < 5; row++) {
								screenGraphics.setColor(10027161);
								screenGraphics.drawLine(screenX - (5 - row) / 3, screenY + row, screenX, screenY + row);
								screenGraphics.setColor(13369565);
								screenGraphics.drawLine(screenX + 1, screenY + row, screenX + 1 + (5 - row) / 3, screenY + row);
								screenGraphics.setColor(14483660);
								screenGraphics.drawLine(screenX - (5 - row) / 3, screenY - row, screenX, screenY - row);
								screenGraphics.setColor(16711680);
								screenGraphics.drawLine(screenX + 1, screenY - row, screenX + 1 + (5 - row) / 3, screenY - row);
							}
						}
					} else {
						// This draws a 7-row downward triangle whose half-width (7 - row) / 3 runs
						// 2, 2, 1, 1, 1, 0, 0.
						screenY -= 3;
						for (int row = 0; row < 7; row++) {
							screenGraphics.drawLine(screenX - (7 - row) / 3, screenY + row, screenX + (7 - row) / 3,
									screenY + row);
						}
						if (gameMode == 4) {
							sprites[5].drawCell(screenGraphics, 6, ((int) frameClock & 0xff) % sprites[5].cellCount(3),
									screenX, screenY, 0, 0, 0);
						}
					}
				}
				return;
			}
			// Callers that pass onScreenOnly never get an edge arrow for an off-screen target.
			if (onScreenOnly) {
				return;
			}
			// Compares the target direction with the 97:128 proportion to choose the top or bottom
			// edge over a side edge.
			if (Math.abs(dx / 97) < Math.abs(dy / 128)) {
				// Arrow on the top or bottom edge
				int arrowX = (int) (64L + (58L * dx << 7) / Math.abs(dy * 97));
				int arrowY;
				int direction;
				if (dy > 0) {
					arrowY = 104;
					direction = 1;
				} else {
					arrowY = top + 6;
					direction = -1;
				}
				for (int row = 0; row < 6; row++) {
					screenGraphics.drawLine(arrowX - (6 - row), arrowY + row * direction, arrowX + (6 - row),
							arrowY + row * direction);
				}
				screenGraphics.setColor(16777215);
				screenGraphics.drawLine(arrowX - 6, arrowY, arrowX, arrowY + direction * 6);
				screenGraphics.drawLine(arrowX + 6, arrowY, arrowX, arrowY + direction * 6);
				screenGraphics.drawLine(arrowX - 6, arrowY, arrowX + 6, arrowY);
				if (showLabel) {
					font.setPalette(1);
					if (arrowX < 28) {
						arrowX = 29;
					}
					if (arrowX > 99) {
						arrowX = 99;
					}
					if (direction == 1) {
						font.drawTextById(screenGraphics, 11, arrowX, arrowY - 2, Graphics.HCENTER | Graphics.BOTTOM);
						return;
					}
					font.drawTextById(screenGraphics, 11, arrowX, arrowY + 2, Graphics.HCENTER | Graphics.TOP);
					return;
				}
			} else {
				// Arrow on the left or right edge
				int arrowY = (int) (height / 2 + top + (long) ((height - 12) / 2) * dy * height / Math.abs(dx << 7));
				int arrowX;
				int direction;
				if (dx > 0) {
					arrowX = 121;
					direction = 1;
				} else {
					arrowX = 6;
					direction = -1;
				}
				for (int column = 0; column < 6; column++) {
					screenGraphics.drawLine(arrowX + column * direction, arrowY - (6 - column), arrowX + column * direction,
							arrowY + (6 - column));
				}
				screenGraphics.setColor(16777215);
				screenGraphics.drawLine(arrowX, arrowY - 6, arrowX + direction * 6, arrowY);
				screenGraphics.drawLine(arrowX, arrowY + 6, arrowX + direction * 6, arrowY);
				screenGraphics.drawLine(arrowX, arrowY - 6, arrowX, arrowY + 6);
				if (showLabel) {
					font.setPalette(1);
					if (direction == 1) {
						font.drawTextById(screenGraphics, 11, arrowX - 1, arrowY, Graphics.RIGHT | Graphics.VCENTER);
						return;
					}
					font.drawTextById(screenGraphics, 11, arrowX + 3, arrowY, Graphics.LEFT | Graphics.VCENTER);
				}
			}
		}
	}

	// Per-tick check of the current objective
	private static void updateObjective() {
		// Both player states set hudMode 4; only hudVariant differs, 1 when data[0] is 3 and 3
		// otherwise.
		if (player != null) {
			if (player.data[0] == 3) {
				hudMode = 4;
				hudVariant = 1;
			} else {
				hudMode = 4;
				hudVariant = 3;
			}
		}
		// introTicks counts up and stops at 20.
		if (introTicks < 20) {
			introTicks++;
		}
		if (selectedMission >= 0 && dialogPhase == 0) {
			// The timer drops 128 per call when the message test passes; on expiry, type 18 counts
			// as a win and every other type fails the mission.
			if (bannerTimer > 0) {
				if (dialogText == "") {
					bannerTimer -= 128;
				}
				if (gameMode == 18) {
					if (bannerTimer <= 0) {
						stepScript();
						objectiveBusy = false;
						missionWon = true;
					}
					return;
				}
				if (bannerTimer <= 0) {
					abortLevel();
					return;
				}
			}
			switch (gameMode) {
				case 2:
				case 4:
				case 8:
					objectiveConditionsMet();
					return;
				case 6:
					{
						// Distances are squared, so 1600 means within 40 units and 160000 means
						// within 400. Close range drains 192 per tick, and far range refills 42 up
						// to progressMax.
						int distance = player.distanceTo(missionTarget);
						hudFlags |= 0x20;
						if (distance < 1600) {
							progressValue -= 192;
							message = ResourceArchive.getString(31);
						} else if (distance < 160000) {
							message = ResourceArchive.getString(30);
						} else {
							progressValue = Math.min(progressValue += 42, progressMax);
							message = ResourceArchive.getString(32);
						}
						// The mission fails when the bar empties or when it fills all the way to
						// progressMax.
						if (progressValue > 0 && progressValue != progressMax) {
							break;
						}
						abortLevel();
						missionWon = false;
						return;
					}
				case 10:
					if (missionTarget == null) {
						return;
					}
					objectiveConditionsMet();
					// Shows the target's health as the bar only while it does not exceed
					// maxLife; otherwise the code breaks out with no bar.
					if (missionTarget.life <= missionTarget.maxLife) {
						progressValue = missionTarget.life;
						progressMax = missionTarget.maxLife;
						message = ResourceArchive.getString(35);
						hudFlags |= 0x20;
						return;
					}
					break;
				case 13:
					stepScript();
					objectiveBusy = false;
					objectiveConditionsMet();
					return;
				case 35:
					player.onEvent(2, null);
					return;
				case 36:
					// Needs more than 1000; with exactly 1000 the test 0 > 0 fails, so the
					// objective waits.
					if (money - 1000 > 0) {
						money -= 1000;
						stepScript();
						objectiveBusy = false;
						objectiveConditionsMet();
						return;
					}
					break;
				case 50:
					cutsceneActive = true;
					return;
				case 51:
					{
						cutsceneActive = false;
						cutsceneEnded = true;
						// Remove the actors of list 2 that are marked with -1
						Actor actor = actorLists[2];
						while (actor != null) {
							if (actor.data[17] == -1) {
								if (actor == actorLists[2]) {
									releaseUnit(2, actor);
									actor = actorLists[2];
									continue;
								}
								Actor previous = actor.prev;
								releaseUnit(2, actor);
								actor = previous.next;
								continue;
							}
							actor = actor.next;
						}
						break;
					}
				case 52:
					// Advances only on exact equality, so a collected count that passes
					// targetCount never matches.
					if (collectedCount == targetCount) {
						stepScript();
						objectiveBusy = false;
						objectiveConditionsMet();
						return;
					}
					break;
				case 54:
					if (fireHeld) {
						fireHeld = false;
						stepScript();
						objectiveBusy = false;
						objectiveConditionsMet();
						return;
					}
					break;
				case 56:
					if (fireHeld) {
						stepScript();
						objectiveBusy = false;
						objectiveConditionsMet();
						fireHeld = false;
						return;
					}
					break;
				case 58:
					// Waits only while not busy and the player is its own target; any other state
					// advances without calling objectiveConditionsMet.
					if (!objectiveBusy && missionTarget == player) {
						break;
					}
					stepScript();
					objectiveBusy = false;
					return;
				default:
					break;
			}
		}
	}

	private static boolean objectiveConditionsMet() {
		// Each set bit names a rule. Bit 2 requires the player to be undetected, bit 1 detected,
		// bit 4 a player status of 0, bit 8 nothing collected, and bit 0x10 player data[0] of 3
		// with flag 0x800. Breaking any set rule returns false.
		if ((flags & 2) == 2 && playerDetected || (flags & 1) == 1 && !playerDetected
				|| (flags & 4) == 4 && player.getSpeed() != 0
				|| (flags & 8) == 8 && collectedCount > 0
				|| (flags & 0x10) == 16 && (player.data[0] != 3 || (player.flags & 0x800) == 0)) {
			return false;
		}
		return true;
	}

	private static void drawBox(int x, int y) {
		screenGraphics.setColor(16711680);
		if (fireHeld) {
			screenGraphics.setColor(10092339);
		}
		// Objective 6 uses a wider box moved 20 right and 10 down.
		if (selectedMission == 6) {
			screenGraphics.drawRect(x - 15 + 20, y - 20 + 10, 46, 20);
			screenGraphics.drawRect(x - 2 + 20, y - 12 + 10, 20, 4);
			return;
		}
		screenGraphics.drawRect(x - 15, y - 24, 36, 24);
		screenGraphics.drawRect(x - 2, y - 16, 10, 8);
	}

	// Highlights target areas in the world view, or the unlocked points of the selected region
	private static void drawTargetHighlights() {
		// animFrame rises once per call and drives the pulse, the blink and drawTargetArrow's bob.
		animFrame++;
		if (dialogPhase == 0 && extraLayerIndex >= 0) {
			if (selectedMission >= 0) {
				if (gameMode == 5 || gameMode == 7 || gameMode == 1) {
					int areaX = focusX >> 8;
					int areaY = focusY >> 8;
					int screenX = areaX + cameraOffsetX;
					int screenY = areaY + cameraOffsetY;
					// The area is drawn only when some part of it overlaps the 128-pixel screen.
					if (screenX < 128 && screenX + boxW >= 0 && screenY < 128 && screenY + boxH >= 0) {
						if (gameMode != 1 && gameMode != 7 || (flags & 2) == 0
								|| (flags & 4) != 0) {
							if (missionTarget != null && (missionTarget.flags & 0x800) != 0 && missionTarget != player) {
								screenGraphics.setColor(16776960);
							} else {
								int pulse = ResourceArchive.sin(animFrame * 6 & 0xff) * 255 / 256;
								screenGraphics.setColor(255, 127 + pulse / 3 & 0xff, 33);
							}
							// Types 1, 5 and 7 with flags 2 and 4 both set get rectangles plus an
							// icon; all other cases get ellipses half the area's height.
							if (gameMode != 5 && gameMode != 1 && gameMode != 7
									|| (flags & 2) == 0 || (flags & 4) == 0) {
								for (int ring = 0; ring < 3; ring++) {
									screenGraphics.drawArc(screenX - 1 + ring, screenY - 1 + boxH / 4 + ring,
											boxW + 2 - (ring << 1), boxH / 2 + 2 - (ring << 1), 0, 360);
								}
							} else {
								for (int ring = 0; ring < 3; ring++) {
									screenGraphics.drawRect(screenX - 1 + ring, screenY - 1 + boxH / 4 + ring,
											boxW + 2 - (ring << 1), boxH + 2 - (ring << 1));
								}
								font.drawTextById(screenGraphics, 368, screenX + 14, screenY, Graphics.HCENTER | Graphics.VCENTER);
							}
						} else if (animFrame % 10 != 0) {
							int pulse = ResourceArchive.sin(animFrame * 6 & 0xff) * 255 / 256;
							screenGraphics.setColor(255, 127 + pulse / 3 & 0xff, 33);
							for (int ring = 0; ring < 3; ring++) {
								screenGraphics.drawRect(screenX - 1 + ring, screenY - 1 + boxH / 4 + ring,
										boxW + 2 - (ring << 1), boxH + 2 - (ring << 1));
							}
						}
					}
					// Once the second area overlaps the screen after frame 2, its position is set
					// to -1 and drawing stops for this call.
					int secondX = (markX >> 8) + cameraOffsetX;
					int secondY = (markY >> 8) + cameraOffsetY;
					if (secondX < 128 && secondX + markW >= 0 && secondY < 128 && secondY + markH >= 0
							&& animFrame != 1 && animFrame != 3 && animFrame > 2) {
						markX = -1;
						markY = -1;
						return;
					}
				}
			} else {
				// Each region holds 14 points, two bits per point in unlockBits
				int first = extraLayerIndex * 14;
				int last = first + 14;
				for (int index = first; index < last; index++) {
					// For example, index 6 reads byte 1, shifts right by 4 and tests bit 0 of that
					// pair.
					if ((((missionStates[index / 4] & 0xff) >> (index % 4 << 1)) & 1) == 1) {
						short tileX = levelLayouts[index - first][3];
						short tileY = levelLayouts[index - first][2];
						int pixelX = cellPixelX(tileX, tileY) >> 8;
						int pixelY = cellPixelY(tileX, tileY) >> 8;
						int screenX = pixelX + cameraOffsetX;
						int screenY = pixelY + cameraOffsetY;
						if (screenX <= 128 && screenX + 20 + 2 >= 0 && screenY <= 128 && screenY + 14 + 2 >= 0) {
							int pulse = ResourceArchive.sin(animFrame * 6 & 0xff) * 255 / 256;
							screenGraphics.setColor(255, 127 + pulse / 3 & 0xff, 33);
							// Screen mode 10 fills the point's box; other modes draw three nested
							// ellipses.
							if (screenMode == 10) {
								screenGraphics.fillRect(screenX, screenY, 20, 14);
							} else {
								for (int ring = 0; ring < 3; ring++) {
									screenGraphics.drawArc(screenX + ring, screenY + ring + 6, 20 - (ring << 1),
											14 - (ring << 1), 0, 360);
								}
								if (levelLayouts[index - first][4] == 0) {
									int markerY = screenY - ((5 * ResourceArchive.sin(animFrame * 10 & 0xff) / 3 >> 8) + 10);
									cacheA.setAnimation(1);
									// Marker coordinates are converted back to fixed point with <<
									// 8.
									cacheA.x = screenX + 10 << 8;
									cacheA.y = markerY + 14 + 4 << 8;
									cacheA.paint(screenGraphics);
								}
							}
						}
					}
				}
			}
		}
	}

	// Draws the map markers and arrows for the current objective's targets
	private static void drawTargetMarkers() {
		if (dialogPhase == 0 && extraLayerIndex >= 0 && !menuVisible && !dialogVisible && !cutsceneActive) {
			if (selectedMission >= 0) {
				resetClip();
				// Area types stop after the area arrow, except type 5, which also marks its target
				// actor below.
				if (gameMode == 5 || gameMode == 7 || gameMode == 1) {
					screenGraphics.setColor(16711935);
					screenGraphics.setClip(0, 0, 128, 128);
					updateCursor((focusX >> 8) - cameraX + boxW / 2,
							(focusY >> 8) - cameraY + boxH / 2);
					// Maps tick & 15 onto 0 to 255; 8 gives 136 and 15 gives 255.
					int pulse = (int) ((frameClock & 0xfL) * 255L / 15L);
					screenGraphics.setColor(pulse, 0, pulse);
					drawTargetArrow(focusX + (boxW / 2 << 8), focusY + (boxH / 2 << 8) - 2048,
							true, false, false, false);
					if (gameMode != 5) {
						return;
					}
				}
				if (missionTarget != null) {
					if (gameMode != 8 && gameMode != 9 && gameMode != 12 && gameMode != 10) {
						screenGraphics.setColor(16776960);
					} else {
						screenGraphics.setColor(16711680);
					}
					screenGraphics.setClip(0, 0, 128, 128);
					int targetX = missionTarget.posX;
					int targetY = missionTarget.posY;
					updateCursor((targetX >> 8) - cameraX, (targetY >> 8) - cameraY);
					int pulse = (int) ((frameClock & 0xfL) * 255L / 15L);
					if (gameMode != 8 && gameMode != 9 && gameMode != 10) {
						screenGraphics.setColor(pulse, pulse, 0);
					} else {
						screenGraphics.setColor(pulse, 0, 0);
					}
					// Counts the ticks in which the player does not get closer to the target
					int distance;
					if ((distance = missionTarget.distanceTo(player)) >= lastDistance) {
						stuckTicks++;
					} else {
						stuckTicks = 0;
					}
					lastDistance = distance;
					// Past 100 ticks without getting closer, the arrow is drawn with its label.
					if (stuckTicks > 100) {
						drawTargetArrow(targetX, targetY - 2048, false, false, false, true);
						return;
					}
					drawTargetArrow(targetX, targetY - 2048, false, false, false, false);
					return;
				}
				if (gameMode == 32) {
					return;
				}
				// With no single target, the code marks every flagged actor in all four lists;
				// counted lets stuckTicks rise at most once per call, and labelled limits the
				// label to one arrow.
				int counted = 0;
				int labelled = 0;
				for (int list = 0; list < 4; list++) {
					for (Actor actor = actorLists[list]; actor != null; actor = actor.next) {
						if ((actor.flags & 0x800) == 2048 && actor != player) {
							if (gameMode == 9 && actor.data[0] == 8 || gameMode == 10) {
								screenGraphics.setColor(16711680);
							} else {
								screenGraphics.setColor(16776960);
							}
							screenGraphics.setClip(0, 0, 128, 128);
							int actorX = actor.posX;
							int actorY = actor.posY;
							updateCursor((actorX >> 8) - cameraX, (actorY >> 8) - cameraY);
							int pulse = (int) ((frameClock & 0xfL) * 255L / 15L);
							if (gameMode == 9 && actor.data[0] == 8 || gameMode == 10) {
								screenGraphics.setColor(pulse, 0, 0);
							} else {
								screenGraphics.setColor(pulse, pulse, 0);
							}
							int distance;
							if ((distance = actor.distanceTo(player)) >= lastDistance && counted == 0) {
								stuckTicks++;
								counted = 1;
							}
							// lastDistance is overwritten for each actor, so each comparison is
							// against the actor marked just before.
							lastDistance = distance;
							if (stuckTicks > 100 && labelled == 0) {
								drawTargetArrow(actorX, actorY - 2048, false, false, false, true);
								labelled = 1;
							} else {
								drawTargetArrow(actorX, actorY - 2048, false, false, false, false);
							}
						}
					}
				}
				// stuckTicks resets only when no actor's distance failed to shrink.
				if (counted == 0) {
					stuckTicks = 0;
				}
			} else {
				resetClip();
				int first = extraLayerIndex * 14;
				int last = first + 14;
				for (int index = first; index < last; index++) {
					if ((((missionStates[index / 4] & 0xff) >> (index % 4 << 1)) & 1) == 1) {
						short tileX = levelLayouts[index - first][3];
						short tileY = levelLayouts[index - first][2];
						int pixelX = cellPixelX(tileX, tileY) >> 8;
						int pixelY = cellPixelY(tileX, tileY) >> 8;
						screenGraphics.setColor(41215);
						screenGraphics.setClip(0, 0, 128, 128);
						updateCursor(pixelX - cameraX, pixelY - cameraY);
						drawTargetArrow(pixelX + 12 << 8, pixelY + 12 << 8, false, true, index - first >= 14, false);
					}
				}
			}
			if (gameMode == 54) {
				drawBox(selectBoxX, selectBoxY);
			}
		}
	}

	public static void onActorEvent(Actor actor, int event) {
		if (selectedMission < 0) {
			return;
		}
		// The death of any guard fails the mission.
		if (guardCount > 0 && actor.life <= 0) {
			for (int i = 0; i < guardCount; i++) {
				if (actor == guards[i]) {
					abortLevel();
					return;
				}
			}
		}
		// An actor carrying flag 0x1000 also fails the mission when it dies.
		if ((actor.flags & 0x1000) == 4096 && actor.life <= 0) {
			abortLevel();
			return;
		}
		short[] objective = levelLayouts[selectedMission];
		// The objective's condition bits are read at missionStep + 2 in the row.
		int base = missionStep + 1;
		if (actor == player) {
			// Player events are passed on to guards: event 1 as 1 and event 2 as 514; event 4
			// sends the guards after aimTarget when it qualifies.
			switch (event) {
				case 1:
					if (guardCount > 0) {
						for (int i = 0; i < guardCount; i++) {
							guards[i].onEvent(1, actor);
						}
					}
					break;
				case 2:
					if (guardCount > 0) {
						for (int i = 0; i < guardCount; i++) {
							guards[i].onEvent(514, actor);
						}
					}
					if (gameMode == 35) {
						missionTarget = null;
						stepScript();
						objectiveBusy = false;
					}
					break;
				case 4:
					if (guardCount > 0) {
						for (int i = 0; i < guardCount; i++) {
							if (aimTarget != null && ((aimTarget.flags & 0x800) == 2048 || aimTarget.data[6] == 6
									|| aimTarget.data[6] == 5)) {
								guards[i].setState((byte) 3, aimTarget);
							}
						}
					}
					break;
				default:
					break;
			}
		}
		// Past this point, only actors with flag 0x800 can affect the objective.
		if ((actor.flags & 0x800) == 0) {
			return;
		}
		switch (gameMode) {
			case 1:
			case 7:
				// Types 1 and 7 fail when an actor of kind 5 dies while condition bit 2 is set.
				if (actor.data[0] == 5 && actor.life <= 0 && (objective[base + 1] & 2) == 2) {
					break;
				}
				return;
			case 4:
			case 5:
			case 6:
				// Types 4, 5 and 6 fail when an actor with both low flag bits set dies, and a dead
				// target is cleared first.
				if ((actor.flags & 3) == 3 && actor.life <= 0) {
					if (actor == missionTarget) {
						missionTarget = null;
					}
					break;
				}
				return;
			case 8:
			case 9:
			case 12:
				if (actor.life <= 0) {
					if (actor == missionTarget) {
						missionTarget = null;
					}
					short conditions;
					// Types 8, 9 and 12 allow the kill, but fail it when it breaks the detection
					// or disguise conditions; the bits mean the same as in objectiveConditionsMet.
					if (((conditions = objective[base + 1]) & 2) == 2 && playerDetected
							|| (conditions & 1) == 1 && !playerDetected
							|| (conditions & 0x10) == 16 && (player.data[0] != 3 || (player.flags & 0x800) == 0)) {
						abortLevel();
						return;
					}
				}
				return;
			default:
				return;
		}
		// Reached only through a break in the switch above.
		abortLevel();
	}

	private static int pickRandomType() {
		int roll;
		// Rolls below 30 give 1, rolls from 30 to 74 give 3, and higher rolls give 0.
		if ((roll = ResourceArchive.randomInt(0, 80)) < 30) {
			return 1;
		}
		if (roll < 75) {
			return 3;
		}
		return 0;
	}

	/**
	 * Returns the first actor in the list with flag 0x800 and a matching kind, where a type below
	 * 0 matches any kind. The group must also match unless the objective type is 4. Returns null
	 * when nothing matches.
	 */
	public static Actor findActor(int listIndex, int type, int group) {
		Actor actor = actorLists[listIndex];
		// For type 2, a list head whose data[11] is 9 is returned at once, without checking flags
		// or group.
		if (type == 2 && actor != null && actor.data[11] == 9) {
			return actor;
		}
		for (; actor != null; actor = actor.next) {
			if (gameMode == 4) {
				if ((type < 0 || actor.data[0] == type) && (actor.flags & 0x800) == 2048) {
					return actor;
				}
			} else if ((type < 0 || actor.data[0] == type) && (actor.flags & 0x800) == 2048 && actor.routeId == group) {
				return actor;
			}
		}
		return null;
	}

  /*
   * Runs the per-mission level scripts of a game canvas and holds the shared static state those
   * scripts drive. stepScript walks the selected mission's record list in levelLayouts. Each
   * record's opcode changes the camera focus, timers, dialog text or actors, and opcode 64 runs a
   * sub-block from levelScripts that spawns or reconfigures units in the four actorLists. When the
   * records run out, finishScript writes completion into two-bit save slots and applies rewards from
   * scriptLevel, while abortLevel is the failure path. Both end in resetLevel, and dialogPhase lets
   * only whichever comes first act. Cell positions come from linkPoints through levelTemplates, and
   * drawBadge draws a numbered marker whose sprite cell depends on the player's facing.
   */
    /**
     * frames[0] is passed as a spawn argument by sub-command 2.
     */
    private static int[] frames;
    private static int[] collisionTable;
    static byte stateId;
    private static short[][] layerF;
    static int dialogStyle;
    static int offsetX;
    static int offsetY;
    private static byte fadeBottom;
    static int viewTimer;
    static Actor selectedActor;
    static Actor targetActor;
    /**
     * Set by sub-command 11 and cleared by reward 6; it indexes scoreValues (one lower) and
     * pathValues.
     */
    static int count;
    private static int speakerId;
    private static int bonusPending;
    public static int R;
    /**
     * Command blocks run by mode 64, in the same length-prefixed layout as levelLayouts.
     */
    private static short[][] levelScripts;
    /**
     * Per-mission reward records read by finishScript, in the same length-prefixed layout.
     */
    private static short[][] scriptLevel;
    private static short flags;
    static boolean virtualHold;
    static int shakeAmount;
    /**
     * Next routeId handed to spawned units that carry flag 0x800; it is only ever incremented.
     */
    private static int nextRouteId;
    private static int dialogTextId;
    private static int levelOffset;
    private static byte[] userSave;
    private static boolean doMessage;
    /**
     * Per tile; the low five bits choose the linkPoints layout.
     * Block type of each map block in the low 5 bits, indexed col + row * gridWidth.
     * Low five bits of each entry give the section whose nodes that room uses.
     */
    static byte[] levelTemplates;

    /**
     * Advances to the next record and applies its opcode. Records that need no waiting (14, 16,
     * 17, 64, and 32 with a timed message) chain straight on to the following record; the others
     * stop with gameMode holding their opcode.
     */
    private static void stepScript() {
        scriptLoop: while (true) {
            if (selectedMission < 0) {
                return;
            }
            int pos;
            // Skips the current record, its length entry plus that many values, and points pos at
            // the next opcode. Example: missionStep 0 with script[0] = 3 moves missionStep to 4
            // and pos to 5. Running past the end finishes the mission.
            if ((pos = (missionStep += levelLayouts[selectedMission][missionStep] + 1) + 1) >= levelLayouts[selectedMission].length) {
                finishScript();
                return;
            }
            short[] script = levelLayouts[selectedMission];
            int previousMode = gameMode;
            gameMode = script[pos];
            // A record whose opcode is the array's last value has no arguments, so flags falls
            // back to 0.
            if (pos + 1 < levelLayouts[selectedMission].length) {
                flags = script[pos + 1];
            } else {
                flags = 0;
            }
            switch (gameMode) {
                // Focus on a layout cell: argument 3 is the tile and argument 2 the cell within
                // it.
                case 1:
                case 7:
                    setFocusCell(script[pos + 3], script[pos + 2]);
                    missionTarget = null;
                    break scriptLoop;
                case 2:
                    missionTarget = findActor(0, 2, script[pos + 2]);
                    refocusActor();
                    break scriptLoop;
                case 4:
                    // Without this actor the level cannot go on, so it aborts and the script stops
                    // at this record.
                    if ((missionTarget = findActor(3, -1, script[pos + 1])) == null) {
                        abortLevel();
                        return;
                    }
                    refocusActor();
                    break scriptLoop;
                case 5:
                    setFocusCell(script[pos + 3], script[pos + 2]);
                    missionTarget = null;
                    break scriptLoop;
                case 6:
                    // Keeps an actor chosen by an earlier record; progress then starts half way,
                    // at 1500 of 3000.
                    if (missionTarget == null) {
                        missionTarget = findActor(3, -1, script[pos + 2]);
                    }
                    progressValue = 1500;
                    progressMax = 1500 << 1;
                    message = ResourceArchive.getString(33);
                    break scriptLoop;
                case 8:
                    missionTarget = findActor(2, -1, script[pos + 2]);
                    refocusActor();
                    break scriptLoop;
                case 9:
                case 12:
                    missionTarget = null;
                    focusX = -65535;
                    focusY = -65535;
                    break scriptLoop;
                case 10:
                    {
                        Actor target = findActor(3, -1, script[pos + 2]);
                        missionTarget = target;
                        if (target != null) {
                            target.flags |= 4;
                        }
                        refocusActor();
                        break scriptLoop;
                    }
                case 14:
                    clearOnStart = true;
                    cheatMenuClosed = true;
                    // Takes the next record in the same loop pass, without recursion.
                    continue;
                case 16:
                    // A new banner starts from zero, while a running one (bannerTimer above 0) is
                    // extended. Example: argument 2 adds 2000.
                    if (bannerTimer <= 0) {
                        bannerTimer = 0;
                        progressMax = 0;
                    }
                    bannerTimer += script[pos + 1] * 1000;
                    if (progressValue < 0) {
                        progressMax += script[pos + 1] * 1000;
                        message = ResourceArchive.getString(script[pos + 2]);
                    }
                    // Then moves on to the next record at once, so the timer runs alongside it.
                    stepScript();
                    break scriptLoop;
                case 17:
                    bannerTimer = 0;
                    progressValue = -1;
                    // This break leaves only the switch, so the stepScript call after it moves on
                    // to the next record.
                    break;
                case 18:
                    bannerTimer = script[pos + 1] * 1000;
                    progressValue = -1;
                    message = "";
                    progressMax = 0;
                    fireHeld = false;
                    break scriptLoop;
                case 32:
                    if (script[pos + 2] == -1 && script[pos + 3] == 1) {
                        ResourceArchive.playSound(5);
                    }
                    // Arguments -15 and -16 show a timed message and go on to the next record; any
                    // other value opens dialog text that holds the script at this record.
                    if (script[pos + 2] != -15 && script[pos + 2] != -16) {
                        // A dialog record that directly follows another dialog record uses style
                        // 4.
                        if (previousMode == 32) {
                            dialogStyle = 4;
                        } else {
                            dialogStyle = 0;
                        }
                        dialogTextId = script[pos + 1];
                        dialogText = ResourceArchive.getString(script[pos + 1]);
                        inputCount = 0;
                        bonusPending = script[pos + 3];
                        speakerId = script[pos + 2];
                        break scriptLoop;
                    }
                    if (script[pos + 2] == -16) {
                        messageTimeout = 40;
                    } else {
                        messageTimeout = 15;
                    }
                    pushMessage(ResourceArchive.getString(script[pos + 1]), 0, false);
                    stepScript();
                    // busy is cleared after the recursive step, so any value the chained records
                    // gave it is overwritten.
                    busy = false;
                    break scriptLoop;
                case 33:
                    {
                        eventArg = script[pos + 1];
                        eventTarget = -1;
                        advanceScript();
                        alternateMode = true;
                        // The player's work, target, shield and death values and flags 0x1c0 are
                        // cleared before updateSprite, so the refreshed sprite reflects the
                        // cleared state.
                        player.ticks = 0;
                        player.targetX = 0;
                        player.speed = 0;
                        player.elapsed = 0;
                        player.flags &= ~0x1c0;
                        player.updateSprite();
                        break scriptLoop;
                    }
                case 52:
                    targetCount = script[pos + 2];
                    break scriptLoop;
                case 54:
                    // Drops the 8 fractional bits and adds the view offset. Note the argument
                    // order: the tile is argument 2 and the cell argument 1. Example: cellPixelX
                    // of 0x1400 gives 20 plus offsetX.
                    selectBoxX = (cellPixelX(script[pos + 2], script[pos + 1]) >> 8) + offsetX;
                    selectBoxY = (cellPixelY(script[pos + 2], script[pos + 1]) >> 8) + offsetY;
                    break scriptLoop;
                case 56:
                    shakeAmount = script[pos + 1];
                    break scriptLoop;
                case 57:
                    barTotal = script[pos + 1];
                    break scriptLoop;
                case 58:
                    (missionTarget = findActor(3, -1, script[pos + 1])).takeDamage(100);
                    missionTarget.elapsed = 5001;
                    busy = false;
                    break scriptLoop;
                case 64:
                    {
                        // runs a block of spawn and mission commands
                        short scriptId = script[pos + 1];
                        // Each command is a length entry, then the opcode at idx and its arguments
                        // after it; idx++ followed by idx += length lands on the next length
                        // entry. Example: a record 8, 0, a1..a7 at 0 puts the opcode at 1 and the
                        // next record at 9.
                        short[] commands = levelScripts[scriptId];
                        // unit, spawnX and spawnY carry over between commands, so sub-command 1
                        // spawns where the last cell-based spawn was placed.
                        Actor unit = null;
                        int spawnX = 0;
                        int spawnY = 0;
                        short length;
                        for (int idx = 0; idx < commands.length; idx += length) {
                            length = commands[idx];
                            idx++;
                            switch (commands[idx]) {
                                case 0:
                                    {
                                        // The spawn point is the cell's centre, unscaled: the
                                        // corner with its fractional bits dropped, plus half the
                                        // size. Example: corner 0x0A00 and width 16 give 10 + 8 =
                                        // 18.
                                        spawnX = (cellPixelX(commands[idx + 3], commands[idx + 2]) >> 8) + cellWidth(commands[idx + 3], commands[idx + 2]) / 2;
                                        spawnY = (cellPixelY(commands[idx + 3], commands[idx + 2]) >> 8) + cellHeight(commands[idx + 3], commands[idx + 2]) / 2;
                                        unit = obtainUnit(3);
                                        int unitFlags;
                                        // Argument 7 equal to 1 adds 0x800 to the base flags of 3,
                                        // and that flag later gives the unit a routeId.
                                        if (commands[idx + 7] == 1) {
                                            unitFlags = 2051;
                                        } else {
                                            unitFlags = 3;
                                        }
                                        if (commands[idx + 1] == 0) {
                                            unitFlags |= 0x20;
                                        }
                                        unit.spawn((byte) 5, spawnX, spawnY, sprites[2], pickRandomType(), (byte) 1, unitFlags, 3300, 500, 40, -1);
                                        unit.setDirection(commands[idx + 4]);
                                        unit.data[8] = (byte) commands[idx + 5];
                                        // Argument 6 picks a variant: 1 sets flag 4, 2 also adds
                                        // 0x800000, 3 gives 400 life with 0x10000, 4 sets 0x8000,
                                        // and 5 gives 32000 life with flag 4.
                                        if (commands[idx + 6] == 1) {
                                            unit.flags |= 4;
                                        } else if (commands[idx + 6] == 2) {
                                            unit.flags |= 0x800000;
                                            unit.flags |= 4;
                                        } else if (commands[idx + 6] == 3) {
                                            unit.maxLife = 400;
                                            unit.life = 400;
                                            unit.flags |= 0x10000;
                                        } else if (commands[idx + 6] == 4) {
                                            unit.flags |= 0x8000;
                                        } else if (commands[idx + 6] == 5) {
                                            unit.maxLife = 32000;
                                            unit.life = 32000;
                                            unit.flags |= 4;
                                        }
                                        unit.data[13] = (byte) commands[idx + 1];
                                        unit.flags |= 0x100000;
                                        // Every other list 3 actor overlapping the new unit is
                                        // released, so the new spawn keeps its place.
                                        removeCollided(unit);
                                        break;
                                    }
                                case 1:
                                    {
                                        (unit = obtainUnit(3))
                                                .spawn((byte) 6, spawnX, spawnY, sprites[2], pickRandomType(), (byte) 1, 2051, 3300, 500, 40,
                                                commands[idx + 5]);
                                        if (commands[idx + 1] == 0) {
                                            unit.flags |= 0x20;
                                        }
                                        unit.data[6] = (byte) commands[idx + 6];
                                        short tile = commands[idx + 3];
                                        short col = commands[idx + 2];
                                        int exits = roomNodes[tile][col * 7 + 2];
                                        // Shift binds tighter than xor, so this is (argument 4 >>
                                        // 2) ^ 2. Direction 0 gives side 2, and direction 4 gives
                                        // side 3.
                                        int side = commands[idx + 4] >> 2 ^ 2;
                                        unit.setDirection(commands[idx + 4]);
                                        unit.placeOnLane(tile, col, side);
                                        unit.updateSprite();
                                        unit.data[14] = unit.data[1];
                                        unit.setLaneTarget(tile, col, side);
                                        // Minus binds tighter than the shift, so this is (256 -
                                        // data[1] * 16) << 8. Example: data[1] = 4 gives 192 << 8
                                        // = 49152.
                                        unit.heading = 256 - (unit.data[1] << 4) << 8;
                                        // Bit 2 << (side * 2) of the node's exit bits marks a linked
                                        // side; only then is the unit nudged away from other
                                        // units.
                                        if ((exits & 2 << (side << 1)) != 0) {
                                            short link;
                                            // The link's high byte gives nodeY and its low byte
                                            // nodeX. nodeX is always 0 to 255, so only a negative
                                            // high byte skips the node.
                                            byte nodeY = (byte) ((link = Actor.roadNodeLink(tile, col, side)) >>> 8);
                                            short nodeX;
                                            int deltaX;
                                            int deltaY;
                                            int step;
                                            if ((nodeX = (short) (link & 0xff)) >= 0 && nodeY >= 0) {
                                                deltaX = Actor.laneX(nodeY, nodeX, side, 0) - unit.posX;
                                                deltaY = Actor.laneY(nodeY, nodeX, side, 0) - unit.posY;
                                                step = 0;
                                            } else {
                                                deltaX = 0;
                                                deltaY = 0;
                                                step = 5;
                                            }
                                            // move towards the linked node until it no longer overlaps another unit
                                            boolean collided;
                                            // Each pass adds step fifths of the full offset on top
                                            // of the earlier passes, for steps 0 to 5, and the
                                            // loop stops as soon as no other list 3 actor
                                            // overlaps.
                                            do {
                                                unit.posX += deltaX * step / 5;
                                                unit.posY += deltaY * step / 5;
                                                collided = false;
                                                for (Actor other = actorLists[3]; other != null; other = other.next) {
                                                    if (other != unit && other.overlaps(unit)) {
                                                        collided = true;
                                                        break;
                                                    }
                                                }
                                            } while (++step <= 5 && collided);
                                        }
                                        // data[8] and data[13] are set only after placement;
                                        // overlapping list 3 actors are then released, as for
                                        // sub-command 0.
                                        unit.data[8] = (byte) commands[idx + 5];
                                        unit.data[13] = (byte) commands[idx + 1];
                                        removeCollided(unit);
                                        break;
                                    }
                                case 2:
                                    spawnX = (cellPixelX(commands[idx + 4], commands[idx + 3]) >> 8) + cellWidth(commands[idx + 4], commands[idx + 3]) / 2;
                                    spawnY = (cellPixelY(commands[idx + 4], commands[idx + 3]) >> 8) + cellHeight(commands[idx + 4], commands[idx + 3]) / 2;
                                    unit = obtainUnit(2);
                                    // Argument 9 equal to 1 adds flag 0x800 (2049 instead of 1),
                                    // and that flag later assigns a routeId.
                                    if (commands[idx + 9] == 1) {
                                        if (commands[idx] == 2) {
                                            unit.spawn((byte) 8, spawnX, spawnY, sprites[commands[idx + 1]], commands[idx + 2], (byte) 1, 2049, colorValues[0],
                                                    85, 35, commands[idx + 7]);
                                        } else {
                                            unit.spawn((byte) 8, spawnX, spawnY, sprites[commands[idx + 1]], commands[idx + 2], (byte) 1, 6145, colorValues[0],
                                                    85, 35, commands[idx + 7]);
                                        }
                                    } else if (commands[idx] == 2) {
                                        unit.spawn((byte) 8, spawnX, spawnY, sprites[commands[idx + 1]], commands[idx + 2], (byte) 1, 1, colorValues[0], 85, 35,
                                                commands[idx + 7]);
                                    } else {
                                        unit.spawn((byte) 8, spawnX, spawnY, sprites[commands[idx + 1]], commands[idx + 2], (byte) 1, 4097, colorValues[0], 85,
                                                35, commands[idx + 7]);
                                    }
                                    unit.data[3] = (byte) commands[idx + 5];
                                    if (unit.data[2] >= 0) {
                                        unit.nextScriptStep();
                                    }
                                    // A positive data[3] also sets data[8] one lower; for example,
                                    // 3 gives 2.
                                    if (unit.data[3] > 0) {
                                        unit.data[8] = (byte) (unit.data[3] - 1);
                                    }
                                    unit.setState((byte) commands[idx + 6], player);
                                    // State 2 units lose flag 0x800, so they get no routeId, and
                                    // they are recorded in guards for resetLevel.
                                    if (commands[idx + 6] == 2) {
                                        unit.flags &= ~0x800;
                                        unit.maxSpeed = 1792;
                                        guards[guardCount] = unit;
                                        guardCount++;
                                    }
                                    unit.data[17] = (byte) commands[idx + 8];
                                    break;
                                case 4:
                                    spawnX = (cellPixelX(commands[idx + 4], commands[idx + 3]) >> 8) + cellWidth(commands[idx + 4], commands[idx + 3]) / 2;
                                    spawnY = (cellPixelY(commands[idx + 4], commands[idx + 3]) >> 8) + cellHeight(commands[idx + 4], commands[idx + 3]) / 2;
                                    (unit = obtainUnit(0)).spawnBasic((byte) 2, spawnX, spawnY, sprites[commands[idx + 1]], commands[idx + 2], (byte) 0, 2048);
                                    unit.power = commands[idx + 5];
                                    // When data[11] is 6 and money already reaches the
                                    // requested power, power is raised to 100.
                                    if (unit.data[11] == 6 && money >= unit.power) {
                                        unit.power = 100;
                                    }
                                    break;
                                case 5:
                                    // Searches list 2 first, then list 3, for a flagged unit with
                                    // the given routeId; that unit becomes missionTarget and takes
                                    // data[2] from argument 2. Without one the command does nothing.
                                    for (unit = actorLists[2]; unit != null; unit = unit.next) {
                                        if ((unit.flags & 0x800) != 0 && unit.routeId == commands[idx + 1]) {
                                            missionTarget = unit;
                                            break;
                                        }
                                    }
                                    if (unit == null) {
                                        for (unit = actorLists[3]; unit != null; unit = unit.next) {
                                            if ((unit.flags & 0x800) != 0 && unit.routeId == commands[idx + 1]) {
                                                missionTarget = unit;
                                                break;
                                            }
                                        }
                                    }
                                    if (unit == null) {
                                        continue;
                                    }
                                    unit.data[2] = (byte) commands[idx + 2];
                                    unit.data[15] = 0;
                                    if (unit.data[0] == 5) {
                                        unit.data[0] = 6;
                                    }
                                    // continue skips the routeId step below, so the found unit
                                    // keeps its id.
                                    continue;
                                case 6:
                                    {
                                        boolean released = false;
                                        // Only the first match across lists 0 to 3 has flags 0x800
                                        // and 0x1000 cleared, which also takes it out of
                                        // resetLevel's routeId sweep.
                                        for (int list = 0; list < 4 && !released; list++) {
                                            for (unit = actorLists[list]; unit != null; unit = unit.next) {
                                                if ((unit.flags & 0x800) != 0 && unit.routeId == commands[idx + 1]) {
                                                    unit.flags &= ~0x1800;
                                                    released = true;
                                                    break;
                                                }
                                            }
                                        }
                                        continue;
                                    }
                                case 9:
                                    trafficLimit = commands[idx + 1];
                                    break;
                                case 10:
                                    aggressionThreshold = commands[idx + 1];
                                    break;
                                case 11:
                                    // count indexes scoreValues one lower, so count 1 reads
                                    // entry 0, and a count of 0 clears lastCollision.
                                    if ((count = commands[idx + 1]) > 0) {
                                        lastCollision = scoreValues[count - 1];
                                    } else {
                                        lastCollision = 0;
                                    }
                                    R |= 0x10;
                                    break;
                                case 12:
                                    player.data[1] = 8;
                                    player.onEvent(4, findTarget(player, 0, 6050));
                                    break;
                                case 13:
                                    missionTarget = null;
                                    // Runs the next mission record from inside the block; the
                                    // remaining commands of this block still run afterwards.
                                    stepScript();
                                    busy = false;
                                    refocusActor();
                                    break;
                                default:
                                    break;
                            }
                            // Units with flag 0x800 get the next sequential routeId from
                            // nextRouteId, which sub-commands 5 and 6 later look up.
                            if (unit != null && (unit.flags & 0x800) != 0) {
                                unit.routeId = nextRouteId++;
                                System.out.println(" --------------- ent.m_missionIndex = " + unit.routeId);
                            }
                        }
                        // Leaves only the switch, so the stepScript call below moves past the mode
                        // 64 record once the whole block has run.
                        break;
                    }
                default:
                    // Opcodes without a case stop the script at this record.
                    break scriptLoop;
            }
            stepScript();
            break;
        }
        R |= 0x20;
    }

    /**
     * Acts once per level, only while dialogPhase is 0: it marks the mission completed, applies its
     * rewards, then resets the level.
     */
    private static void finishScript() {
        if (dialogPhase == 0) {
            // rewards is read before selectedMission is set to -1 below; that -1 also makes later
            // stepScript calls return at once.
            short[] rewards = scriptLevel[selectedMission];
            int slot;
            // Save slot = mission + extraLayerIndex * 14, stored four to a byte. Example: slot 5 is
            // byte 1, bits 2 and 3.
            int saveByte = (slot = selectedMission + extraLayerIndex * 14) / 4;
            // two bits of save state per mission, 2 = completed
            missionStates[saveByte] &= ~(3 << (slot % 4 << 1));
            missionStates[saveByte] |= 2 << (slot % 4 << 1);
            // dialogPhase 1 blocks a second finish or an abort; reward 0 may replace it with its own
            // value.
            dialogPhase = 1;
            ResourceArchive.stopSound();
            // Only slot 0 (mission 0 with saveByte 0) copies the two config bytes into the fade
            // values.
            if (selectedMission == 0 && saveByte == 0) {
                layout = configBytes[6];
                levelIndex = configBytes[5];
            }
            selectedMission = -1;
            statusText = "";
            short length;
            // Rewards use the same length-prefixed record layout as the scripts.
            for (int idx = 0; idx < rewards.length; idx += length) {
                length = rewards[idx];
                idx++;
                switch (rewards[idx]) {
                    case 0:
                        doMessage = true;
                        // Reward 0 calls applyAction(6, argument * 10), and the same value becomes
                        // dialogPhase; for example, argument 5 gives 50.
                        applyAction(6, rewards[idx + 1] * 10);
                        dialogPhase = rewards[idx + 1] * 10;
                        break;
                    case 2:
                        doMessage = true;
                        // Reward 2 passes its argument as the first applyAction value, with 3 as
                        // the second.
                        applyAction(rewards[idx + 1], 3);
                        break;
                    case 3:
                        {
                            // 1 = unlocked
                            short unlocked = rewards[idx + 1];
                            // Reward 3 writes value 1 into another slot, using the same two-bit
                            // packing.
                            missionStates[unlocked / 4] &= ~(3 << (unlocked % 4 << 1));
                            missionStates[unlocked / 4] |= 1 << (unlocked % 4 << 1);
                            break;
                        }
                    case 6:
                        // Reward 6 clears count and lastCollision, as sub-command 11 with 0 would.
                        lastCollision = 0;
                        count = 0;
                        R |= 0x10;
                        break;
                    default:
                        break;
                }
            }
            // bannerTimer is set before resetLevel, which leaves it untouched.
            bannerTimer = 5000;
            resetLevel();
        }
    }

    /**
     * Failure path: dialogPhase -1 marks the abort and blocks finishScript; the texts are cleared
     * and the level reset, while the save data is left unchanged.
     */
    static void abortLevel() {
        if (dialogPhase == 0) {
            dialogPhase = -1;
            ResourceArchive.stopSound();
            bannerTimer = 5000;
            dialogText = "";
            statusText = "";
            inputCount = 0;
            resetLevel();
        }
    }

    /**
     * Undoes the level-script state: guards, route ids on all lists, the focus actor and
     * script-driven values.
     */
    private static void resetLevel() {
        if (guardCount > 0) {
            for (int idx = 0; idx < guardCount; idx++) {
                // Guards with data[6] equal to 1 receive event 2 before they return to state 0;
                // each array slot is then nulled.
                if (guards[idx].data[6] == 1) {
                    guards[idx].onEvent(2, null);
                }
                guards[idx].setState((byte) 0, null);
                guards[idx] = null;
            }
            guardCount = 0;
        }
        for (int list = 0; list < 4; list++) {
            for (Actor unit = actorLists[list]; unit != null; unit = unit.next) {
                // Clears flag 0x800 and routeId so that sub-commands 5 and 6 of a later level
                // cannot match these units.
                if ((unit.flags & 0x800) != 0) {
                    unit.flags &= ~0x800;
                    unit.routeId = -1;
                }
            }
        }
        gameMode = -1;
        missionTarget = null;
        progressValue = -1;
        alternateMode = false;
        dialogStyle = 0;
        pedestrianLimit = 5;
        trafficLimit = 3;
        // aggressionThreshold returns to the table value for the current count, undoing changes
        // made by sub-command 10.
        aggressionThreshold = pathValues[count];
        R = 255;
    }

    /**
     * Saves the old focus box into the mark fields, restarts frame at 0 and moves the focus box to
     * the given cell; the position is scaled by 256 and the size is not.
     */
    private static void setFocusCell(int tile, int col) {
        markX = focusX;
        markY = focusY;
        markW = boxW;
        markH = boxH;
        frame = 0;
        focusX = cellPixelX(tile, col);
        focusY = cellPixelY(tile, col);
        int layout = levelTemplates[tile] & 0x1f;
        // The cell's size entry packs the width in its low byte and the height in its high byte;
        // example: 0x1020 gives width 32 and height 16.
        boxW = linkPoints[layout][(col << 2) + 2] & 0xff;
        boxH = linkPoints[layout][(col << 2) + 2] >> 8 & 0xff;
    }

    /**
     * Returns the cell's x scaled by 256: the cell's offset inside its layout plus the tile's
     * block x. Example: offset 10 and block x 96 give (10 + 96) << 8 = 27136.
     */
    static int cellPixelX(int tile, int col) {
        return (linkPoints[levelTemplates[tile] & 0x1f][col << 2] << 8) + (blockX(tile) << 8);
    }

    /**
     * Same as cellPixelX, but using the second of the cell's four entries and the tile's block y.
     */
    static int cellPixelY(int tile, int col) {
        return (linkPoints[levelTemplates[tile] & 0x1f][(col << 2) + 1] << 8) + (blockY(tile) << 8);
    }

    /**
     * Unscaled width from the low byte of the cell's packed size, read as in setFocusCell.
     */
    private static int cellWidth(int tile, int col) {
        return linkPoints[levelTemplates[tile] & 0x1f][(col << 2) + 2] & 0xff;
    }

    private static int cellHeight(int tile, int col) {
        return linkPoints[levelTemplates[tile] & 0x1f][(col << 2) + 2] >> 8 & 0xff;
    }

    /**
     * Turns the actor's centre and 8-bit fixed-point size into the focus box corner and an
     * unscaled box size. Example: centre 0x5000 and width 0x1000 give focusX 0x4800 and boxW 16.
     */
    private static void refocusActor() {
        if (missionTarget != null) {
            focusX = missionTarget.centerX();
            focusY = missionTarget.centerY();
            boxW = missionTarget.width >> 8;
            boxH = missionTarget.height >> 8;
            focusX -= missionTarget.width / 2;
            focusY -= missionTarget.height / 2;
        }
    }

    /**
     * Releases every other list 3 actor that overlaps unit; next is saved before releaseUnit, so
     * the walk never reads other.next after a release.
     */
    private static void removeCollided(Actor unit) {
        Actor next;
        for (Actor other = actorLists[3]; other != null; other = next) {
            next = other.next;
            if (unit != other && unit.overlaps(other)) {
                releaseUnit(3, other);
            }
        }
    }

    /**
     * Draws val as text plus a cell from row 3 of sprites[5], both placed 4 in from the box's
     * bottom-right corner. The cell depends on autoAim and on player.data[1], and with autoAim
     * off, facings other than 0, 4, 8 and 12 draw nothing.
     */
    private static void drawBadge(int x, int y, int centerX, int centerY, int color, int val) {
        screenGraphics.setColor(color);
        int badgeX = x + centerX - 4;
        int badgeY = y + centerY - 4;
        byte facing = player.data[1];
        screenGraphics.setColor(16777215);
        if (autoAim) {
            font.drawText(screenGraphics, "" + val, badgeX + 1, badgeY + 2, 0);
        }
        // Facing 12 mirrors the autoAim mapping within cells 4 to 11: 2, 4, 6 and 8 give 10, 8, 7
        // and 5.
        if (!autoAim && facing == 12) {
            font.drawText(screenGraphics, "" + val, badgeX + 1, badgeY + 2, 0);
            sprites[5].drawCell(screenGraphics, 3, 4 + (7 - (val > 4 ? val - 2 : val - 1)), badgeX, badgeY, 0, 0, 0);
        }
        // Facing 8 maps 2, 4, 6 and 8 to cells 7, 10, 5 and 8; any other val uses cell 4.
        if (!autoAim && facing == 8) {
            int cell = 0;
            switch (val) {
                case 2:
                    cell = 3;
                    break;
                case 4:
                    cell = 6;
                    break;
                case 6:
                    cell = 1;
                    break;
                case 8:
                    cell = 4;
                    break;
                default:
                    break;
            }
            font.drawText(screenGraphics, "" + val, badgeX + 1, badgeY + 2, 0);
            sprites[5].drawCell(screenGraphics, 3, cell + 4, badgeX, badgeY, 0, 0, 0);
        }
        // Facing 4 maps 2, 4, 6 and 8 to cells 5, 7, 8 and 10, the same cells as autoAim.
        if (!autoAim && facing == 4) {
            int cell = 0;
            switch (val) {
                case 2:
                    cell = 1;
                    break;
                case 4:
                    cell = 3;
                    break;
                case 6:
                    cell = 4;
                    break;
                case 8:
                    cell = 6;
                    break;
                default:
                    break;
            }
            font.drawText(screenGraphics, "" + val, badgeX + 1, badgeY + 2, 0);
            sprites[5].drawCell(screenGraphics, 3, cell + 4, badgeX, badgeY, 0, 0, 0);
        }
        if (!autoAim && facing == 0) {
            font.drawText(screenGraphics, "" + val, badgeX + 1, badgeY + 2, 0);
            int cell;
            // Multiples of 4 use |val - 5| (4 gives 1, 8 gives 3); other values use 4 below 4 and
            // 6 otherwise, and 4 is then added, so 2, 4, 6 and 8 give cells 8, 5, 10 and 7.
            if (val % 4 == 0) {
                int diff = val - 5;
                cell = diff > 0 ? diff : -diff;
            } else {
                cell = val < 4 ? 4 : 6;
            }
            sprites[5].drawCell(screenGraphics, 3, cell + 4, badgeX, badgeY, 0, 0, 0);
        }
        if (autoAim) {
            // With autoAim the cell is 4 + (val > 4 ? val - 2 : val - 1), so 2, 4, 6 and 8 give 5,
            // 7, 8 and 10.
            sprites[5].drawCell(screenGraphics, 3, 4 + (val > 4 ? val - 2 : val - 1), badgeX, badgeY, 0, 0, 0);
        }
    }

  /*
   * Holds the whole game world in static fields and runs its per-tick unit logic. A fixed pool of
   * Actor objects is handed out into five doubly linked lists, updated each tick, and returned to
   * the pool when it drifts out of range. Timers that drop by 128 per call trigger spawning into
   * lists 2 and 3 near the player but out of view. findTarget picks an aim target by sector and
   * priority, and applyRadialPush spreads force and damage from a point. Map data is read from
   * ResourceArchive, and loadMapBlocks must run before loadTileData because mapWidth and mapHeight
   * use gridWidth and gridHeight.
   */
    private static int[] spawnSpeeds;
    private static byte[] rankWeights;
    private static byte[] chanceTable;
    private static int[] pressureLimits;
    private static int[] releaseRanges;
    static short[][] spawnPoints;
    static boolean flaggedOnScreen;
    static boolean isPaused;
    /**
     * Heads of five actor lists, indexed 0 to 4, chained through Actor.next.
     * Holds the heads of five actor lists, linked through next and prev.
     * List 2 is filled by trySpawnPedestrian, list 3 by trySpawnTraffic, and list 0 receives units
     * moved by recycleToList; findTarget scans only lists 2 and 3.
     */
    static final Actor[] actorLists = new Actor[5];
    /**
     * Rebuilt on every updateAllUnits pass: index 0 counts flag-0x20 units whose data[0] is 8, and
     * index 1 counts the other flagged units.
     */
    private static int[] flaggedCounts;
    private static int releaseTimer;
    private static int pedestrianLimit;
    static int trafficLimit;
    private static SpriteSheet mapDecoder;
    private static byte[] palette;
    private static int tileWidth;
    private static int tileHeight;
    private static int tileCount;
    static int blockCount;

    /**
     * Updates every unit in all five lists. releaseTimer loses 128 per call and is reset to 300
     * only after a pass in which it reached zero, so units are checked for release on every third
     * call (300, 172, 44, then -84).
     */
    private static void updateAllUnits() {
        flaggedOnScreen = false;
        releaseTimer -= 128;
        flaggedCounts[0] = 0;
        flaggedCounts[1] = 0;
        for (int list = 0; list < 5; list++) {
            Actor actor = actorLists[list];
            while (actor != null) {
                // next is read before update and release, because releaseUnit resets the actor and
                // relinks it into the pool.
                Actor next = actor.next;
                actor.update();
                // Flagged units count toward the spawn balance unless data[0] is 5 or 3, or the
                // player is wasted or busted.
                if ((actor.flags & 0x20) != 0 && actor.data[0] != 5
                        && actor.data[0] != 3 && !wasted
                        && !busted) {
                    flaggedCounts[actor.data[0] == 8 ? 0 : 1]++;
                    if (isOnScreen(actor)) {
                        flaggedOnScreen = true;
                    }
                }
                if (actor.data[9] != 0) {
                    repairSortOrder(actor.data[10], actor.data[9]);
                }
                // Only a unit with nonzero data[0], still alive or without a life limit, without
                // flag 0x800, and with data[6] not 2 or 3 can be released.
                if (releaseTimer <= 0 && actor.data[0] != 0
                        && (actor.maxLife <= 0 || actor.life > 0)
                        && (actor.flags & 0x800) == 0
                        && actor.data[6] != 2
                        && actor.data[6] != 3) {
                    // A zone of -1 marks a free unit, released once it is farther from the player
                    // than this list's speedValues entry.
                    if (actor.zone == -1) {
                        int d = player.distanceTo(actor);
                        if (d > speedValues[list])
                            releaseUnit(list, actor);
                    } else {
                        // The upper 16 bits of zone name a block; the unit is released once that
                        // block is no longer one of the four in probeBlocks.
                        int zoneOf = actor.zone >> 16;
                        boolean found = false;
                        for (int i = 0; !found && i < 4; i++) {
                            if (probeBlocks[i] == zoneOf)
                                found = true;
                        }
                        if (!found)
                            releaseUnit(list, actor);
                    }
                }
                actor = next;
            }
        }
        if (releaseTimer <= 0) {
            releaseTimer = 300;
        }
    }

    /**
     * Pops the top free actor off the actorSlots stack and pushes it onto the front of the list.
     * Returns null when the pool is empty, leaving the counts unchanged.
     */
    static Actor obtainUnit(int listIndex) {
        if (poolCount <= 0)
            return null;
        poolCount--;
        unitCounts[listIndex]++;
        Actor actor = actorSlots[poolCount];
        // Clearing the slot leaves no stale reference above poolCount.
        actorSlots[poolCount] = null;
        actor.next = actorLists[listIndex];
        actorLists[listIndex] = actor;
        if (actor.next != null)
            actor.next.prev = actor;
        return actor;
    }

    /**
     * Whatever listIndex is, it unlinks the actor from list 2 and pushes it onto the front of list
     * 0, moving one count from unitCounts[2] to unitCounts[0]. The actor must be linked in list 2.
     */
    static void recycleToList(int listIndex, Actor actor, int someId) {
        if (actor == actorLists[2]) {
            actorLists[2] = actor.next;
            if (actorLists[2] != null)
                actorLists[2].prev = null;
        } else {
            actor.prev.next = actor.next;
            if (actor.next != null)
                actor.next.prev = actor.prev;
        }
        unitCounts[2]--;
        unitCounts[0]++;
        actor.next = actorLists[0];
        actor.prev = null;
        actorLists[0] = actor;
        if (actor.next != null)
            actor.next.prev = actor;
    }

    /**
     * Returns an actor to the pool. The player is never released, and every global reference to
     * the actor is cleared first so nothing keeps pointing at a pooled object. The actor must be
     * linked in the given list, because unlinking relies on prev and on that list's head.
     */
    static void releaseUnit(int listIndex, Actor actor) {
        if (actor == player)
            return;
        if (actor == aimTarget)
            aimTarget = null;
        if (actor == anchor)
            anchor = null;
        if (actor == missionTarget)
            missionTarget = null;
        if (actor == cameraTarget)
            cameraTarget = player;
        if (actor == actorLists[listIndex]) {
            actorLists[listIndex] = actor.next;
            if (actorLists[listIndex] != null)
                actorLists[listIndex].prev = null;
        } else {
            actor.prev.next = actor.next;
            if (actor.next != null)
                actor.next.prev = actor.prev;
        }
        // reset runs before the actor goes back on the stack, so obtainUnit always hands out a
        // cleared actor.
        actor.reset();
        unitCounts[listIndex]--;
        actorSlots[poolCount] = actor;
        poolCount++;
    }

    /**
     * Tests which side of a line through from the target lies on. The dividing line's slope
     * depends on mode: the vertical or horizontal axis, or a slope of 1/2, 1 or 2, either way.
     * Example: dx 256 and dy 100 pass mode 2 because 100 < 256. Modes outside 0 to 15 return
     * false.
     */
    private static boolean isInSector(Actor from, Actor to, int mode) {
        int dx = to.posX - from.posX;
        int dy = to.posY - from.posY;
        switch (mode) {
            case 0:
                if (dx > 0)
                    return true;
                break;
            case 1:
                if (dy < (dx * 2))
                    return true;
                break;
            case 2:
                if (dy < dx)
                    return true;
                break;
            case 3:
                if (dy * 2 < dx)
                    return true;
                break;
            case 4:
                if (dy < 0)
                    return true;
                break;
            case 5:
                if (dy * 2 < -dx)
                    return true;
                break;
            case 6:
                if (dy < -dx)
                    return true;
                break;
            case 7:
                if (dy < (-2 * dx))
                    return true;
                break;
            case 8:
                if (dx < 0)
                    return true;
                break;
            case 9:
                if (dy > dx * 2)
                    return true;
                break;
            case 10:
                if (dy > dx)
                    return true;
                break;
            case 11:
                if (dy * 2 > dx)
                    return true;
                break;
            case 12:
                if (dy > 0)
                    return true;
                break;
            case 13:
                if (dy * 2 > -dx)
                    return true;
                break;
            case 14:
                if (dy > -dx)
                    return true;
                break;
            case 15:
                if (dy > (2 * -dx))
                    return true;
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Finds a target for from among living units in lists 2 and 3, within maxDist of the player,
     * inside the sector given by angleLimit. Distances are measured to the player, not to from. A
     * unit with flag 0x800 outranks a flagged unit while rank is nonzero, which outranks one
     * with data[6] above 4. Within a rank, the nearer unit wins.
     */
    private static Actor findTarget(Actor from, int listIndex, int maxDist) {
        Actor best = null;
        int bestDist = maxDist;
        int priority = 0;
        int sector = from.data[1];
        int angleLimit;

        // For this kind of unit, keys 6, 4 and 2 choose a sector offset of 0, 12 or 4.
        // player.data[5] remembers the last of these keys, so the offset stays once the key is
        // released.
        if (from.data[0] == 3) {
            if (keyStates[6] > 0) {
                player.data[5] = 6;
            } else if (keyStates[4] > 0) {
                sector += 12;
                player.data[5] = 4;
            } else if (keyStates[2] > 0) {
                sector += 4;
                player.data[5] = 2;
            } else if (player.data[5] == 4) {
                sector += 12;
            } else if (player.data[5] == 2) {
                sector += 4;
            }
            // Wraps the offset sector into range, for example data[1] 5 plus 12 gives 17, and 17 %
            // 16 is 1.
            angleLimit = sector % 16;
        } else {
            angleLimit = player.getDirection() << 2;
        }

        // List 3 is searched only when list 2 yields nothing, so any list-2 target is preferred.
        for (int list = 2; list != 4; list++) {
            for (Actor candidate = actorLists[list]; candidate != null; candidate = candidate.next) {
                if (candidate.life <= 0)
                    continue;
                int flags = candidate.flags;
                boolean skip = from == player
                        && (candidate.data[6] == 2 || candidate.data[6] == 3);
                // While rank is zero, a flagged candidate cannot displace a best target that is
                // unflagged.
                if (skip || !(rank != 0 || (flags & 0x20) == 0 || best == null
                        || (best.flags & 0x20) != 0))
                    continue;
                // Once a higher priority class was found, only candidates of that class or above are considered
                boolean eligible;
                switch (priority) {
                    case 0:
                        eligible = true;
                        break;
                    case 1:
                        eligible = candidate.data[6] > 4 || (flags & 0x20) != 0 || (flags & 0x800) != 0;
                        break;
                    case 2:
                        eligible = (flags & 0x20) != 0 || (flags & 0x800) != 0;
                        break;
                    case 3:
                        eligible = (flags & 0x800) != 0;
                        break;
                    default:
                        eligible = false;
                        break;
                }
                if (!eligible)
                    continue;
                int distance;
                if (isInSector(from, candidate, angleLimit)
                        && (distance = candidate.distanceTo(player)) > 0
                        && distance < maxDist
                        && (distance < bestDist
                        || (best != null && (best.flags & 0x20) != 0 && rank == 0)
                        || (candidate.data[6] > 4 && priority < 1))) {
                    // With player.data[3] zero, any match farther than the current best ends the
                    // search with no target.
                    if (player.data[3] == 0 && distance > bestDist)
                        return null;
                    if (rank != 0 && (flags & 0x20) != 0) {
                        if (priority > 2 || distance > bestDist)
                            continue;
                        priority = 2;
                    } else if ((flags & 0x800) != 0) {
                        if (priority > 3 || distance > bestDist)
                            continue;
                        priority = 3;
                    } else if (candidate.data[6] > 4) {
                        if (priority > 1 || distance > bestDist)
                            continue;
                        priority = 1;
                    }
                    bestDist = distance;
                    best = candidate;
                }
            }
            if (best != null)
                return best;
        }

        // After both lists fail, aimTarget is kept when it is alive, inside the sector, and
        // nearer to the player than any remaining best.
        if (player.data[3] == 0)
            return null;
        if (aimTarget != null && aimTarget.life > 0 && isInSector(from, aimTarget, angleLimit)
                && (best == null || best.distanceTo(player) > aimTarget.distanceTo(player)))
            return aimTarget;
        return best;
    }

    /**
     * Advances the three spawn clocks by 128 per call. A reset of 1500 lasts 12 calls (1500 minus
     * 11 times 128 is 92, then -36).
     */
    private static void updateTimers() {
        spawnTimer -= 128;
        if (spawnTimer <= 0) {
            trySpawnPedestrian();
            spawnTimer = 1500 + ResourceArchive.randomInt(0, 1500);
        }
        waveTimer -= 128;
        if (waveTimer <= 0) {
            // Slots are tried in order until trySpawnTraffic returns false, which happens at the
            // limit, with no data, or once a unit is placed.
            for (int i = 0; i < trafficLimit; i++) {
                if (!trySpawnTraffic(i))
                    break;
            }
            waveTimer = 600 + ResourceArchive.randomInt(0, 100);
        }
        pressureTimer -= 128;
        // pressureTimer runs down to minus the limit for the current rank and then jumps back
        // to plus the limit, so it is positive for about half of each cycle; both spawners treat a
        // positive value as pressure.
        if (pressureTimer < -(limitValues[rank])) {
            pressureTimer = limitValues[rank];
        }
    }

    /**
     * Picks one of the four placement slots at random and looks for a spawn point in its block,
     * falling back to fallbackIndex when the slot has no points. Each point takes five values.
     * Spawn positions are in 8.8 fixed point, so block pixel offsets are shifted left by 8.
     */
    private static boolean trySpawnPedestrian() {
        Actor newActor;
        int needed = pedestrianLimit - unitCounts[2];
        if (needed <= 0) return false;

        int attempts = 0;
        int probe = ResourceArchive.randomInt(0, 4);
        int template = probeTemplates[probe];
        if (pathPoints[template] == null) {
            template = fallbackIndex;
            if (pathPoints[template] == null) return false;
        }

        int baseX = blockX(probeBlocks[probe]) << 8;
        int baseY = blockY(probeBlocks[probe]) << 8;
        int count = pathPoints[template].length / 5;
        if (count == 0) return false;

        int start = ResourceArchive.randomInt(0, count);
        int spawnX;
        int spawnY;
        int distance;
        // The search starts one past a random index and wraps, so with four points and a start of
        // 3 the first point tried is 0. It rejects points whose boxes touch the view, and points
        // outside the list-2 release range, which updateAllUnits would release at once.
        do {
            start++;
            start %= count;
            spawnX = Actor.walkNodeX(template, start) + baseX;
            spawnY = Actor.walkNodeY(template, start) + baseY;
            distance = player.distanceToPoint(spawnX, spawnY);
        } while (attempts++ < count && (isInsideView(spawnX - 3072, spawnY - 6144)
                || isInsideView(spawnX + 3072, spawnY) || distance < 0 || distance >= speedValues[2]));
        // Every point was rejected, so nothing is spawned this time.
        if (attempts > count) return false;

        // The unit becomes a fast, flagged one when pressure is positive and the flagged share of
        // list 2 is at most aggressionThreshold percent; for example, 2 flagged out of 8 gives 25.
        boolean fast = pressureTimer > 0 && unitCounts[2] != 0
                && (flaggedCounts[0] * 100 / unitCounts[2]) <= aggressionThreshold;
        int jitterX = spawnX + ResourceArchive.randomInt(-768, 1024);
        int jitterY = spawnY + ResourceArchive.randomInt(-768, 1024);
        placeUnit(newActor = obtainUnit(2),
                jitterX, jitterY, fast, -1);
        newActor.setWalkTarget(template, start);
        newActor.setDirection(ResourceArchive.randomInt(0, 4) << 2);
        return false;
    }

    /**
     * Initialises a pooled actor as a data[0] 8 unit, converting x and y from fixed point to
     * pixels. variant picks colorValues[0] or [1]. Fast units get flag 0x20 and a data[3] that
     * rises with rank: 1 below 3, 2 at 3, and 4 above.
     */
    static void placeUnit(Actor target, int x, int y, boolean fast, int something) {
        int variant;
        if (fast) {
            variant = 1;
        } else {
            variant = 0;
        }
        target.spawn((byte) 8, x >> 8, y >> 8, sprites[1], variant, (byte) 1, 1, colorValues[variant], 85, 35, -1);
        if (fast) {
            target.flags |= 0x20;
            if (rank < 3)
                target.data[3] = 1;
            else if (rank == 3)
                target.data[3] = 2;
            else
                target.data[3] = 4;
            target.data[8] = (byte) (target.data[3] - 1);
            return;
        }
        int roll = ResourceArchive.randomInt(0, 100);
        byte rewardLevel = 0;
        // The chance threshold is looked up by scaling level to the table length; for example,
        // level 50 with a 10-entry table reads index 5.
        if (roll < flagBytes[level * flagBytes.length / 100]) {
            target.setState((byte) 6, player);
            // The reroll starts at typeBytes[0], so the rank lost after the first subtraction is
            // always recovered and a unit in state 6 never gets rank 0.
            roll = ResourceArchive.randomInt(typeBytes[0], 100);
        }
        // Weighted pick: weights are subtracted until roll goes negative, which leaves rewardLevel
        // one past the chosen rank. With weights 50, 30, 20 and a roll of 60: 60 becomes 10, then
        // -20, rewardLevel reaches 2 and is then lowered to 1.
        while (roll >= 0) {
            roll -= typeBytes[rewardLevel];
            rewardLevel++;
        }
        if (rewardLevel > 0)
            rewardLevel--;
        target.data[3] = rewardLevel;
        if (ResourceArchive.randomInt(0, 25) < 30) {
            // Roughly half of these units get data[8] one below their rank, and the rest get 6.
            if (ResourceArchive.randomInt(0, 40) < 20) {
                target.data[8] = (byte) (rewardLevel - 1);
                return;
            }
            target.data[8] = 6;
        }
    }

    /**
     * Spawns one list-3 unit at the node of block probeBlocks[slot] nearest the player, with seven
     * values per node. The return value tells updateTimers whether to go on to the next slot: true
     * only when this slot placed nothing for lack of a node or room.
     */
    private static boolean trySpawnTraffic(int slot) {
        int needed = trafficLimit - unitCounts[3];
        if (needed <= 0) return false;

        int block = probeBlocks[slot];
        if (roomNodes == null || roomNodes[block] == null) return false;
        int count = roomNodes[block].length / 7;
        if (count == 0) return false;

        int bestDist = 0x0fffffff;
        int nearest = -1;
        for (int i = 0; i < count; i++) {
            int distance = player.distanceToPoint(
                    Actor.roadNodeX(block, i),
                    Actor.roadNodeY(block, i));
            if (distance < bestDist && distance > 0) {
                bestDist = distance;
                nearest = i;
            }
        }
        if (nearest == -1) return true;

        int kind = 1;
        // kind is 0, meaning a flagged, aggressive unit, when rank is positive or pressure is on
        // and flagged list-3 units are under aggressionThreshold percent. It is kept in data[13].
        if (rank > 0 || (pressureTimer > 0 && unitCounts[3]
                != 0 && (flaggedCounts[1] * 100) / unitCounts[3]
                < aggressionThreshold))
            kind = 0;

        Actor newActor;
        (newActor = obtainUnit(3)).data[13] = (byte) kind;
        // The unit starts at the player's position only to get initialised; placeOnLane moves it
        // onto the node below.
        newActor.spawn((byte) 6, player.posX >> 8, player.posY >> 8, sprites[2], pickRandomType(),
                (byte) 1, 3, 3300, 500, 40, -1);
        if (kind == 0) {
            newActor.flags |= 0x20;
            newActor.data[8] = 1;
        } else if (ResourceArchive.randomInt(0, 100) < 5) {
            newActor.data[8] = 0;
        } else if ((ResourceArchive.randomInt(0, 100) - 5) < 10) {
            newActor.data[8] = (byte) ResourceArchive.randomInt(6, 7);
        }

        int exit = ResourceArchive.randomInt(0, 4);
        // The node's third value holds one exit bit per direction at 2 << (dir * 2), so direction
        // 1 tests the value 8. The unit faces the opposite way, (dir ^ 2) << 2.
        int exits = roomNodes[block][nearest * 7 + 2];
        int tries = 0;
        int step = 5;
        // Try the node's open exits in turn until the new unit is placed without overlap
        do {
            exit++;
            exit %= 4;
            if ((exits & 2 << (exit << 1)) != 0) {
                newActor.setDirection((exit ^ 2) << 2);
                newActor.placeOnLane(block, nearest, exit);
                newActor.updateSprite();
                short link = Actor.roadNodeLink(block, nearest, exit);
                int nodeX;
                int deltaX;
                int deltaY;
                byte nodeY = (byte) (link >>> 8);
                // A valid link gives the offset toward the linked node and starts step at 0. Each
                // pass then adds step fifths of that offset, moving the unit further out until it
                // no longer overlaps a list-3 unit and is off screen. An exit with no valid link
                // starts at 5, so it is tried once in place and never counts.
                if ((nodeX = link & 0xff) >= 0 && nodeY >= 0) {
                    deltaX = Actor.laneX(nodeY, nodeX, exit, 0) - newActor.posX;
                    deltaY = Actor.laneY(nodeY, nodeX, exit, 0) - newActor.posY;
                    step = 0;
                } else {
                    deltaX = 0;
                    deltaY = 0;
                    step = 5;
                }
                boolean collided;
                do {
                    newActor.posX += deltaX * step / 5;
                    newActor.posY += deltaY * step / 5;
                    collided = false;
                    for (Actor other = actorLists[3]; other != null; other = other.next) {
                        if (other != newActor && other.overlaps(newActor)) {
                            collided = true;
                            break;
                        }
                    }
                } while (++step <= 5 && (collided || isOnScreen(newActor)));
            }
        } while (tries++ < 4 && step >= 5);
        // After four exits without a clear spot, the unit goes back to the pool.
        if (tries >= 4) {
            if (newActor != player)
                releaseUnit(3, newActor);
            return true;
        }
        // data[14] keeps the facing for the exit used, and setLaneTarget routes the unit along
        // that exit.
        newActor.data[14] = (byte) ((exit ^ 2) << 2);
        newActor.setLaneTarget(block, nearest, exit);
        newActor.accelerate(200);
        // A last overlap check undoes the spawn if the unit still touches another list-3 unit.
        for (Actor other = actorLists[3]; other != null; other = other.next) {
            if (other != newActor && other.overlaps(newActor)) {
                releaseUnit(3, newActor);
                return true;
            }
        }
        return false;
    }

    /**
     * Only mode 0 acts, as a radius-4096 burst of strength 0. Because force and damage are
     * multiplied by the strength, list-2 units and the player receive only onEvent with code 9
     * and no push.
     */
    static void applyPushAt(int x, int y, int mode) {
        if (!bossActive && mode == 1)
            return;
        if (mode == 0) {
            applyRadialPush(x, y, 0, 4096, null);
        }
    }

    /**
     * Pushes and hurts units within radius of (x, y). Distances are in whole pixels ((posX - x) >>
     * 8), and strength falls with squared distance. Example: radius 4096 gives 16 and radiusSq
     * 256; a unit at dx 3, dy 4 has distSq 25, so 231 / 256 of mode is applied. Mode 0 covers list
     * 2 only.
     */
    static void applyRadialPush(int x, int y, int mode, int radius,
                                Actor source) {
        Actor unit;
        int wrapped = 0;
        int lastList = 3;
        if (mode == 0)
            lastList = 2;

        for (int list = 2; list <= lastList; list++) {
            unit = actorLists[list];
            while (unit != null) {
                int dx = unit.posX - x >> 8;
                int dy = unit.posY - y >> 8;
                // A unit exactly at the centre has no direction to push along, so it is skipped.
                if (dx == 0 && dy == 0) {
                    unit = unit.next;
                    continue;
                }
                int distSq = dx * dx + dy * dy;
                int radiusSq = (radius >> 8) * (radius >> 8);
                if (distSq < radiusSq) {
                    int push = Actor.gearSpeed(6, 0, 0)
                            * (radiusSq - distSq) / (radiusSq * 200) * mode;
                    int force = (push << 1) / 3;
                    // Force is split along dx and dy in proportion to their sizes; the +1 avoids
                    // division by zero, and the shift returns it to fixed point.
                    int pushX = force * dx
                            / (Math.abs(dx) + Math.abs(dy) + 1) << 8;
                    int pushY = force * dy
                            / (Math.abs(dx) + Math.abs(dy) + 1) << 8;
                    // List-3 units receive half the velocity of other units (divided by 38 rather
                    // than 19) and take damage through takeDamage.
                    if (list == 3) {
                        if (pushX != 0 || pushY != 0) {
                            if (unit.data[0] == 6)
                                unit.setState((byte) 8, source);
                            unit.velX += pushX / 38;
                            unit.velY += pushY / 38;
                            if (unit.data[0] == 6)
                                unit.setState((byte) 8, source);
                        }
                        unit.takeDamage((radiusSq - distSq) * mode / radiusSq);
                    } else {
                        if (mode > 0 && (pushX != 0 || pushY != 0)) {
                            unit.flags &= ~0x18;
                            unit.flags &= ~0x100;
                            unit.flags &= ~0x200;
                            unit.flags |= 0x400;
                            // Hitting a unit whose data[0] is 4 drops manual control and the
                            // aimTarget and anchor references.
                            if (unit.data[0] == 4) {
                                manualControl = false;
                                anchor = null;
                                aimTarget = null;
                            }
                            unit.velX += pushX / 19;
                            unit.velY += pushY / 19;
                            unit.updateSprite();
                        }
                        // Shift binds tighter than OR, so hit code 9 sits in the low byte and the
                        // strength, floored at 0, sits above it.
                        unit.onEvent(9 | Math.max(0,
                                (radiusSq - distSq * 3) * mode / radiusSq) << 8, source);
                    }
                }
                // wrapped is never cleared, so the player is visited once per call, after the
                // first non-empty list, and the walk stops there.
                if (wrapped != 0 && unit == player) {
                    unit = null;
                    continue;
                }
                unit = unit.next;
                // after the last unit of the list, the player is visited once as well
                if (wrapped != 0 || unit != null)
                    continue;
                unit = player;
                wrapped = 1;
            }
        }
    }

    /**
     * Loads only when no decoder or no palette is held. The block at resource is a sprite sheet,
     * and the block at resource + 1 is kept raw as the palette. Any exception clears both, so a
     * later call tries again.
     */
    private static void loadMapDecoder(int resource) {
        if (mapDecoder == null || palette == null) {
            try {
                byte[] data = ResourceArchive.readBlock(resource);
                mapDecoder = new SpriteSheet();
                mapDecoder.load(data, 0, 1);
                mapDecoder.buildImages();
                mapDecoder.clear();
                data = ResourceArchive.readBlock(resource + 1);
                palette = data;
            } catch (Exception ex) {
                clearMapDecoder();
            }
        }
    }

    /**
     * Reads the tile width and height of a block, each tile 8 pixels, followed by 17 templates of
     * tile image ids and 17 runs of attribute bytes. Any exception clears the arrays so a later
     * call retries.
     */
    private static void loadTileData(int resource) {
        if (tileImageIds == null) {
            try {
                ResourceArchive.seek(resource);
                tileWidth = ResourceArchive.readByte();
                tileHeight = ResourceArchive.readByte();
                cellWidth = tileWidth << 3;
                cellHeight = tileHeight << 3;
                tileCount = tileWidth * tileHeight;
                tileImageIds = new byte[17 * tileCount];
                // Four attribute entries are packed per byte, rounded up; for example, 10 tiles
                // need 3 bytes per template.
                int packed = tileCount / 4;
                if (tileCount % 4 != 0)
                    packed++;
                tileAttrBits = new byte[packed * 17];
                for (int template = 0; template < 17; template++) {
                    for (int tile = 0; tile < tileCount; tile++)
                        tileImageIds[template * tileCount + tile] = (byte) ResourceArchive.readByte();
                }
                for (int template = 0; template < 17; template++) {
                    for (int tile = 0; tile < packed; tile++)
                        tileAttrBits[template * packed + tile] = (byte) ResourceArchive.readByte();
                }
            } catch (Exception ex) {
                clearTileData();
            }
            // This runs even after a failed read and uses gridWidth and gridHeight from
            // loadMapBlocks.
            mapWidth = cellWidth * gridWidth;
            mapHeight = cellHeight * gridHeight;
        }
    }

    /**
     * The header holds grid width, grid height, one skipped byte and a group count, followed by
     * one template byte per block in row order.
     */
    private static void loadMapBlocks(int resource) {
        if (levelTemplates == null) {
            try {
                ResourceArchive.seek(resource);
                gridWidth = ResourceArchive.readByte();
                gridHeight = ResourceArchive.readByte();
                ResourceArchive.readByte();
                blockCount = gridWidth * gridHeight;
                groupCount = ResourceArchive.readByte();
                levelTemplates = new byte[blockCount];
                for (int block = 0; block < blockCount; block++)
                    levelTemplates[block] = (byte) ResourceArchive.readByte();
            } catch (Exception ex) {
                levelTemplates = null;
            }
        }
    }

    private static void clearMapDecoder() {
        mapDecoder = null;
        palette = null;
    }

    /**
     * palette is dropped together with the tile arrays, so loadMapDecoder must run again before
     * tileColorAt.
     */
    private static void clearTileData() {
        if (tileImageIds != null) {
            tileImageIds = null;
            tileAttrBits = null;
            palette = null;
        }
    }

    /**
     * Converts a block index to its left edge in pixels; for example, with gridWidth 4 and
     * cellWidth 64, index 6 gives x 128 and, through blockY, y 64.
     */
    static int blockX(int index) {
        return index % gridWidth * cellWidth;
    }

    static int blockY(int index) {
        return index / gridWidth * cellHeight;
    }

    /**
     * Takes 8.8 fixed-point coordinates; for example, x 32768 with cellWidth 64 gives 512, which
     * shifts down to column 2. Coordinates off the map are not checked.
     */
    static int blockIndexAt(int x, int y) {
        return (x / cellWidth >> 8) + (y / cellHeight >> 8) * gridWidth;
    }

    /**
     * The low 5 bits of a block's template byte select which of the 17 tile templates it uses.
     */
    static int tileTypeAt(int x, int y) {
        return levelTemplates[blockIndexAt(x, y)] & 0x1f;
    }

    /**
     * Returns a 4-bit palette colour for the 8-pixel tile under a fixed-point point, or 12 outside
     * the map. It finds the block and the tile within it, reads the tile's image id from that
     * block's template, and uses the id to index the palette.
     */
    static int tileColorAt(int x, int y) {
        if (x < 0 || y < 0)
            return 12;
        int tileX = (x >> 8) / 8;
        int tileY = (y >> 8) / 8;
        if (tileX >= tileWidth * gridWidth || tileY >= tileHeight * gridHeight)
            return 12;
        int blockCol = tileX / tileWidth;
        int cellX = tileX % tileWidth;
        int blockRow = tileY / tileHeight;
        int cellY = tileY % tileHeight;
        int block = blockCol + blockRow * gridWidth;
        int blockType = levelTemplates[block] & 0x1f;
        int cell = cellX + cellY * tileWidth;
        int image = tileImageIds[blockType * tileCount + cell] & 0xff;
        // two 4-bit values are packed per byte, the high nibble first
        return palette[image / 2] >> (1 - image % 2 << 2) & 0xf;
    }

    /**
     * Renders every actor in one bucket's ring, starting at the head and stopping once sortLinks
     * (read as 0 to 255) comes back to it. The player is skipped while its flag 0x100 is set.
     */
    private static void processBucket(int bucket) {
        int head = sortHeads[bucket];
        if (head == 0)
            return;
        int slot = head;
        do {
            Actor actor;
            if ((actor = sortActors[slot]) == player) {
                if ((player.flags & 0x100) == 0)
                    player.render();
            } else
                actor.render();
        }
        while ((slot = sortLinks[slot] & 0xff) != head);
    }

  /*
   * Draws and scrolls a tile map, keeps depth-sorted actor lists per type, and saves or loads
   * progress in one persistent record. Actors enter a list with insertSorted, are moved by
   * repairSortOrder after their Y changes, and leave with removeSorted; all lists share one pool of
   * slots. Camera state (scrollX/scrollY in 1/256 pixels, cameraX/cameraY in pixels) drives
   * scrollTileCache, which repaints only newly exposed tiles into a 136x136 wrapping buffer.
   * drawWrappedTiles then copies that buffer to the 128x128 screen in up to four pieces.
   * saveLoadRecord packs money, missions, scores and options into a 36-byte record, and
   * restoreDefaults resets them and writes it.
   */
    static short[] cpSettingsBlock;
    static short[] extraSettingsBlock;
    private static boolean firstMissionCompleted;
    private static long frameTime;
    private static long recordTimer;
    private static short[][] tileOverlays;
    static short[][] levelShorts;
    static byte[][] levelBytes;
    static byte[][] levelFlags;
    private static int maxCameraSpeed;
    private static byte profileFlag;
    private static byte profileValue;
    static final int[] bestScores = new int[5];
    static short savedHealth;
    private static byte upgradeLevel;
    private static byte completionPercent;
    static boolean running;
    private static long lastPlayerEventTime;
    /**
     * Opcode of the current record, or -1 after resetLevel.
     */
    public static int gameMode;
    private static boolean soundEnabled;
    private static short[][] cameraScripts;
    static int selectedIndex;
    /**
     * Selected row of the active list; the up and down handlers wrap it modulo itemCount.
     */
    static int menuIndex;
    static boolean needsRepaint;
    /**
     * Two bits per mission cell, four cells per byte. The low bit means the cell's marker is
     * active, and starting a mission sets both bits.
     * Two bits per mission, four missions per byte, so 14 missions fill bytes 0..3: 2 is done, 1
     * is current, 0 is locked.
     * Holds two bits per region point, four points to a byte; only the low bit of each pair is
     * tested by drawTargetHighlights and drawTargetMarkers.
     * Two bits per save slot, packed four slots to a byte.
     */
    private static byte[] missionStates;
    private static SpriteSheet tileSheet;
    private static byte[] tileFrames;
    private static byte[] tileFlips;
    static int blockWidth;
    static int blockHeight;
    private static int blockCells;
    static byte[] blockMap;
    static int mapBlocksWide;
    private static int mapBlocksHigh;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    /**
     * Head slot of each type's circular list; 0 means the list is empty.
     */
    private static int[] sortHeads;
    /**
     * First free slot, with the free slots chained through sortLinks; 0 means the pool is full, so
     * slot 0 is never handed out.
     */
    private static int freeSlot;
    /**
     * For a used slot, the previous slot is in bits 8-15 and the next in bits 0-7, so slot numbers
     * must stay below 256; a free slot holds the next free slot instead.
     */
    private static int[] sortLinks;
    private static Actor[] sortActors;
    /**
     * Off-screen buffer of 17x17 tiles of 8 pixels that the map wraps around in; bufferGraphics
     * draws into it.
     */
    private static Image tiledImage;
    private static Graphics bufferGraphics;
    /**
     * Camera tile position the buffer was last filled for; -1 in both forces a full redraw.
     */
    private static int cachedTileX;
    private static int cachedTileY;
    /**
     * Camera pixel position at the last scrollTileCache call, compared with the new one to tell
     * which way the view moved.
     */
    private static int drawnX;
    private static int drawnY;
    private static int screenWidth;
    private static int screenHeight;
    private static int[] boundsBuffer;
    /**
     * Scroll position in 1/256 pixels, so 32768 spans the 128-pixel view; cameraX/cameraY hold the
     * same position in whole pixels.
     */
    static int scrollX;
    static int scrollY;
    private static int targetX;
    private static int targetY;
    private static int cameraVelX;
    private static int cameraVelY;
    private static int scriptIndex;
    private static int scriptPos;

    private static void releaseSortBuffers() {
        sortLinks = null;
        sortActors = null;
    }

    // Each link packs the previous slot in the high byte and the next slot in the low byte;
    // lists are circular and kept sorted by the actors' center Y.
    static byte insertSorted(byte type, Actor actor) {
        // A full pool returns 0, the same value removeSorted treats as "not in a list".
        if (freeSlot == 0) {
            return 0;
        }
        int instance = freeSlot;
        freeSlot = sortLinks[instance];
        sortActors[instance] = actor;
        int first;
        // The walk stops at the first actor whose center Y is at least the new one, and the new
        // actor goes just before it. If none qualifies, cur comes back to the head, so it lands
        // before the head, which in a circular list is the tail. Example: Ys 10, 20, 30 and a new
        // 25 stop at 30, so 25 is linked between 20 and 30.
        if ((first = sortHeads[type]) != 0) {
            int arg = actor.centerY();
            int cur = first;
            do {
                if (sortActors[cur].centerY() >= arg) {
                    // Only when the stop is at the head does the new actor become the new head;
                    // ties keep the new actor ahead of equal ones.
                    if (cur == first) {
                        sortHeads[type] = instance;
                    }
                    break;
                }
            } while ((cur = sortLinks[cur] & 0xff) != first);
            int prev = sortLinks[cur] >>> 8;
            sortLinks[prev] = sortLinks[prev] & 0xff00 | instance;
            sortLinks[cur] = instance << 8 | sortLinks[cur] & 0xff;
            sortLinks[instance] = prev << 8 | cur;
        } else {
            // A lone actor links to itself in both directions.
            sortHeads[type] = instance;
            sortLinks[instance] = instance << 8 | instance;
        }
        return (byte) instance;
    }

    /**
     * Moves one actor after its center Y changed, by unlinking it and walking backward or forward
     * from its old place until the order is restored. It returns at once when it is alone in its
     * list.
     */
    private static void repairSortOrder(byte type, byte cur) {
        int links;
        int next = (links = sortLinks[cur]) & 0xff;
        int prev;
        if ((prev = links >>> 8) == cur) {
            return;
        }
        int arg = sortActors[cur].centerY();
        int first = sortHeads[type];
        // Backward case: the actor now sorts above its predecessor, so it is unlinked and the walk
        // goes toward the head.
        if (cur != first && sortActors[prev].centerY() > arg) {
            sortLinks[prev] = sortLinks[prev] & 0xff00 | next;
            sortLinks[next] = prev << 8 | sortLinks[next] & 0xff;
            for (; sortActors[prev].centerY() > arg; prev = sortLinks[prev] >>> 8) {
                // Passing the head makes this actor the new head; prev steps back to the tail so
                // the insert goes between tail and old head.
                if (prev == first) {
                    sortHeads[type] = cur;
                    prev = sortLinks[prev] >>> 8;
                    break;
                }
            }
            // The actor is inserted right after prev, between prev and its former next.
            int last = sortLinks[prev] & 0xff;
            sortLinks[prev] = sortLinks[prev] & 0xff00 | cur;
            sortLinks[last] = cur << 8 | sortLinks[last] & 0xff;
            sortLinks[cur] = prev << 8 | last;
            return;
        }
        // Forward case: the actor now sorts below its successor; the head check stops a move
        // across the wrap point.
        if (next != first && sortActors[next].centerY() < arg) {
            sortLinks[prev] = sortLinks[prev] & 0xff00 | next;
            sortLinks[next] = prev << 8 | sortLinks[next] & 0xff;
            // The unlinked actor can't remain head, so its successor takes over and also becomes
            // the walk's stop point.
            if (cur == sortHeads[type]) {
                sortHeads[type] = next;
                first = next;
            }
            // walk forward to the first actor that is not above this one
            while (sortActors[next].centerY() < arg && (next = sortLinks[next] & 0xff) != first) {}
            // The actor is inserted just before next; if the walk wrapped back to the head, that
            // puts it at the tail.
            int last = sortLinks[next] >>> 8;
            sortLinks[last] = sortLinks[last] & 0xff00 | cur;
            sortLinks[next] = cur << 8 | sortLinks[next] & 0xff;
            sortLinks[cur] = last << 8 | next;
        }
    }

    static void removeSorted(byte type, byte instance) {
        // A negative type or slot 0 means the actor was never registered, so nothing is unlinked.
        if (type < 0 || instance == 0) {
            return;
        }
        int links;
        int next = (links = sortLinks[instance]) & 0xff;
        int prev;
        // A slot linked to itself is the only member, so the list becomes empty.
        if ((prev = links >>> 8) == instance) {
            sortHeads[type] = 0;
        } else {
            sortLinks[prev] = sortLinks[prev] & 0xff00 | next;
            sortLinks[next] = prev << 8 | sortLinks[next] & 0xff;
            if (instance == sortHeads[type]) {
                sortHeads[type] = next;
            }
        }
        // The freed slot goes to the front of the free list and is the next one insertSorted hands
        // out.
        sortLinks[instance] = freeSlot;
        freeSlot = instance;
    }

    /**
     * Takes tile coordinates, not pixels, with end bounds exclusive; ends are clamped to the map,
     * and an empty span returns before any drawing.
     */
    private static void redrawRegion(int startX, int startY, int endX, int endY) {
        if (endX > gridWidth * tileWidth) {
            endX = gridWidth * tileWidth;
        }
        if (endY > gridHeight * tileHeight) {
            endY = gridHeight * tileHeight;
        }
        if (startX == endX || startY == endY) {
            return;
        }
        bufferGraphics.setClip(0, 0, 136, 136);
        for (int tileX = startX; tileX < endX; tileX++) {
            for (int tileY = startY; tileY < endY; tileY++) {
                // Tiles are looked up in two steps: the block under the tile, then the cell within
                // that block's type. Example: with blockWidth 4, tileX 9 is block column 2, cell
                // column 1.
                int blockCol = tileX / tileWidth;
                int cellX = tileX % tileWidth;
                int blockRow = tileY / tileHeight;
                int cellY = tileY % tileHeight;
                int block = blockCol + blockRow * gridWidth;
                int blockType = levelTemplates[block] & 0x1f;
                int cell = cellX + cellY * tileWidth;
                int flipBase = blockType * (tileCount / 4);
                // low 16 bits: frame, bits 16-17: flip flags (four 2-bit entries per byte)
                int tile = tileImageIds[blockType * tileCount + cell] & 0xff
                        | (tileAttrBits[flipBase + cell / 4] >>> (3 - cell % 4 << 1) & 3) << 16;
                if (tile != 255) {
                    int frame = tile & 0xffff;
                    int flip = tile >> 16;
                    // Tile n lands at (n % 17) * 8 in the buffer, so the 136-pixel buffer wraps
                    // every 17 tiles and world pixel p sits at p % 136.
                    int drawX = tileX % 17 << 3;
                    int drawY = tileY % 17 << 3;
                    // Flipped frames are drawn 8 pixels further along the flipped axis.
                    if ((flip & 1) != 0) {
                        drawX += 8;
                    }
                    if ((flip & 2) != 0) {
                        drawY += 8;
                    }
                    mapDecoder.drawFrame(bufferGraphics, frame, drawX, drawY, flip, 0, 0);
                    int pixelX = tileX << 3;
                    int pixelY = tileY << 3;
                    if (tileOverlays != null) {
                        short[][] overlays = tileOverlays;
                        int overlayBlock = blockIndexAt(pixelX << 8, pixelY << 8);
                        if (overlays[levelTemplates[overlayBlock] & 0x1f] != null) {
                            bufferGraphics.setClip(0, 0, 136, 136);
                        }
                    }
                }
            }
        }
    }

    // Redraws only the tile rows and columns that scrolled into the 136x136 wrapping buffer.
    private static void scrollTileCache() {
        // Moving within the same tile only updates drawnX/drawnY; the buffer contents are still
        // valid.
        int camX = cameraX;
        int camY = cameraY;
        int tileX = camX / 8;
        int tileY = camY / 8;
        int oldTileX = drawnX / 8;
        int oldTileY = drawnY / 8;
        if (tileX == cachedTileX && tileY == cachedTileY) {
            drawnX = camX;
            drawnY = camY;
            return;
        }
        // A first draw or a jump of 17 tiles or more leaves nothing reusable, so the whole 17x17
        // window is repainted.
        if (cachedTileX == -1 && cachedTileY == -1 || Math.abs(tileX - oldTileX) >= 17
                || Math.abs(tileY - oldTileY) >= 17) {
            redrawRegion(tileX, tileY, tileX + 17, tileY + 17);
        } else {
            // minX/maxX are the smaller and larger of the old and new tile columns, and likewise
            // for rows. Example: moving right from pixel 80 to 88 gives old tile 10 and new tile
            // 11, so minX 10 and maxX 11.
            int minX = camX >= drawnX ? oldTileX : tileX;
            int minY = camY >= drawnY ? oldTileY : tileY;
            int maxX = tileX + oldTileX - minX;
            int maxY = tileY + oldTileY - minY;
            // The exposed columns lie 17 tiles past minX when moving right, else at minX. In the
            // example this is 27 up to 28, the single new column tileX + 16, drawn over the full
            // visible height.
            int colStart = drawnX < camX ? minX + 17 : minX;
            int colEnd = colStart - minX + maxX;
            // When the pixel position changed but the tile column did not, the empty span is
            // widened by one column toward the side the camera moved.
            if (colStart == colEnd) {
                if (camX > drawnX) {
                    colStart--;
                } else if (camX < drawnX) {
                    colEnd++;
                }
            }
            int rowStart = drawnY <= camY ? maxY : minY;
            redrawRegion(colStart, rowStart, colEnd, rowStart + 17);
            // The second pass repaints newly exposed rows, but only across columns the first pass
            // did not cover. With no vertical movement rowFrom equals rowTo, and redrawRegion
            // returns early.
            int stripStart = maxX;
            int stripEnd = minX + 17;
            int rowFrom = drawnY < camY ? minY + 17 : minY;
            int rowTo = drawnY < camY ? maxY + 17 : maxY;
            if (rowFrom == rowTo) {
                if (camY > drawnY) {
                    rowFrom--;
                } else if (camY < drawnY) {
                    rowTo++;
                }
            }
            redrawRegion(stripStart, rowFrom, stripEnd, rowTo);
        }
        cachedTileX = tileX;
        cachedTileY = tileY;
        drawnX = camX;
        drawnY = camY;
    }

    private static void drawWrappedTiles(Graphics target) {
        // wrapX/wrapY are where the view's corner falls in the wrapping buffer; leftWidth and
        // topHeight are the buffer width/height left after it, and rightWidth/bottomHeight equal
        // wrapX/wrapY. Example: cameraX 150 gives wrapX 14, so buffer columns 14-135 go to screen
        // x 0-121 and columns 0-13 follow at 122.
        int wrapX = cameraX % 136;
        int wrapY = cameraY % 136;
        int leftWidth = 136 - wrapX;
        int rightWidth = 136 - leftWidth;
        int topHeight = 136 - wrapY;
        int bottomHeight = 136 - topHeight;
        drawClippedImage(0, 0, leftWidth, topHeight, -wrapX, -wrapY);
        drawClippedImage(leftWidth, 0, rightWidth, topHeight, leftWidth, -wrapY);
        drawClippedImage(0, topHeight, leftWidth, bottomHeight, -wrapX, topHeight);
        drawClippedImage(leftWidth, topHeight, rightWidth, bottomHeight, leftWidth, topHeight);
        // Leaves the clip at the 128x128 view for later drawing.
        target.setClip(0, 0, 128, 128);
    }

    /**
     * Clips to the screen rectangle and skips drawing when nothing is left; the anchor is
     * LEFT | TOP, so imageX/imageY place the buffer's top-left corner.
     */
    private static void drawClippedImage(int clipX, int clipY, int clipW, int clipH, int imageX, int imageY) {
        if (clipX < 0) {
            clipW += clipX;
            clipX = 0;
        }
        if (clipY < 0) {
            clipH += clipY;
            clipY = 0;
        }
        if (clipX + clipW > viewWidth) {
            clipW = viewWidth - clipX;
        }
        if (clipY + clipH > viewHeight) {
            clipH = viewHeight - clipY;
        }
        if (clipW > 0 && clipH > 0) {
            screenGraphics.setClip(clipX, clipY, clipW, clipH);
            screenGraphics.drawImage(tiledImage, imageX, imageY, Graphics.LEFT | Graphics.TOP);
        }
    }

    static void drawWrappedLayer(SpriteSheet spriteSheet, int frame, int flags, int posX, int posY, int layer) {
        // Asks the sheet for the drawn bounds in 1/256 pixels; boundsBuffer holds left, top,
        // right, bottom.
        spriteSheet.fillCellRect(clipRect, frame, 0, posX, posY, flags, 0, 0);
        // Positions are taken relative to the tile-aligned camera origin and then moved by that
        // origin's offset in the buffer, the same mapping scrollTileCache uses.
        int baseX = cameraX / 8 << 3;
        int baseY = cameraY / 8 << 3;
        int left = (clipRect[0] >> 8) - baseX;
        int top = (clipRect[1] >> 8) - baseY;
        int offX = (posX >> 8) - baseX;
        int offY = (posY >> 8) - baseY;
        int wrapX = baseX % 136;
        int wrapY = baseY % 136;
        int destX = offX + wrapX;
        int destY = offY + wrapY;
        int right = left + (clipRect[2] - clipRect[0] >> 8);
        int bottom = top + (clipRect[3] - clipRect[1] >> 8);
        int spanX = 136 - wrapX;
        int spanY = 136 - wrapY;
        // Each of up to four draws covers one wrapped quadrant, shifted back by 136 on the axis
        // where the bounds spill past the buffer edge.
        if (left < spanX && top < spanY) {
            bufferGraphics.setClip(wrapX, wrapY, spanX, spanY);
            spriteSheet.drawCell(bufferGraphics, frame, 0, destX, destY, flags, 0, 0);
        }
        if (right > spanX && top < spanY) {
            bufferGraphics.setClip(0, wrapY, wrapX, spanY);
            spriteSheet.drawCell(bufferGraphics, frame, 0, destX - 136, destY, flags, 0, 0);
        }
        if (right > spanX && bottom > spanY) {
            bufferGraphics.setClip(0, 0, wrapX, wrapY);
            spriteSheet.drawCell(bufferGraphics, frame, 0, destX - 136, destY - 136, flags, 0, 0);
        }
        if (left < spanX && bottom > spanY) {
            bufferGraphics.setClip(wrapX, 0, spanX, wrapY);
            spriteSheet.drawCell(bufferGraphics, frame, 0, destX, destY - 136, flags, 0, 0);
        }
        // Restores the full-buffer clip that redrawRegion and the other buffer draws start from.
        bufferGraphics.setClip(0, 0, 136, 136);
    }

    static void drawWrappedLine(int fromX, int fromY, int toX, int toY, int thickness, int color) {
        int baseX = cameraX / 8 << 3;
        int baseY = cameraY / 8 << 3;
        int relX = (fromX >> 8) - baseX;
        int relY = (fromY >> 8) - baseY;
        int wrapX = baseX % 136;
        int wrapY = baseY % 136;
        int x1 = relX + wrapX;
        int y1 = relY + wrapY;
        int x2 = x1 + (toX - fromX >> 8);
        int y2 = y1 + (toY - fromY >> 8);
        bufferGraphics.setColor(color);
        bufferGraphics.setClip(wrapX, wrapY, 136 - wrapX, 136 - wrapY);
        for (int i = 0; i < thickness; i++) {
            bufferGraphics.drawLine(x1 + i, y1 + i / 2, x2 + i, y2 + i / 2);
        }
        if (x1 > 136 - wrapX || x2 > 136 - wrapX) {
            bufferGraphics.setClip(0, wrapY, wrapX, 136 - wrapY);
            for (int i = 0; i < thickness; i++) {
                bufferGraphics.drawLine(x1 + i - 136, y1 + i / 2, x2 + i - 136, y2 + i / 2);
            }
            if (y1 > 136 - wrapY || y2 > 136 - wrapY) {
                bufferGraphics.setClip(0, 0, wrapX, wrapY);
                for (int i = 0; i < thickness; i++) {
                    bufferGraphics.drawLine(x1 + i - 136, y1 + i / 2 - 136, x2 + i - 136, y2 + i / 2 - 136);
                }
            }
        }
        if (y1 > 136 - wrapY || y2 > 136 - wrapY) {
            bufferGraphics.setClip(wrapX, 0, 136 - wrapX, wrapY);
            for (int i = 0; i < thickness; i++) {
                bufferGraphics.drawLine(x1 + i, y1 + i / 2 - 136, x2 + i, y2 + i / 2 - 136);
            }
        }
        bufferGraphics.setClip(0, 0, 136, 136);
    }

    private static boolean isInsideView(int x, int y) {
        // Strictly inside the 128x128 view; points on the edge count as outside.
        if (x < viewX + 32768 && y < viewY + 32768 && x > viewX && y > viewY) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isOnScreen(Actor actor) {
        // Subtracting the offsets gives the actor's top-left corner; it counts as on screen if any
        // part of its box overlaps the view.
        int relX = actor.posX - actor.offsetX - viewX;
        int relY = actor.posY - actor.offsetY - viewY;
        if (relX > -actor.width && relX < 32768 && relY > -actor.height && relY < 32768) {
            return true;
        } else {
            return false;
        }
    }

    private static void clampAndSetCamera(int x, int y) {
        viewX = Math.max(0, x);
        viewY = Math.max(0, y);
        // Shift binds looser than minus, so the limit is (mapWidth - 129) << 8, keeping the
        // view inside the map.
        viewX = Math.min(viewX, mapWidth - 128 - 1 << 8);
        viewY = Math.min(viewY, mapHeight - 128 - 1 << 8);
        cameraX = viewX >> 8;
        cameraY = viewY >> 8;
        // Target and velocity are reset to the new position so the camera does not drift back
        // toward an old target.
        scrollX = viewX;
        scrollY = viewY;
        scrollDeltaX = 0;
        scrollDeltaY = 0;
    }

    private static void resetCamera(int x, int y) {
        clampAndSetCamera(x, y);
        // Invalidating the cached tile position makes scrollTileCache repaint the whole buffer, as
        // a jump needs.
        cachedTileX = -1;
        cachedTileY = -1;
        scrollTileCache();
    }

    private static void updateScrollTarget() {
        if (cameraMode == 3 || cameraMode == 2) {
            return;
        }
        // In mode 0 with the player still and flag bit 8 clear, the camera velocity is zeroed and
        // the old target kept.
        if (cameraMode == 0 && (player.flags & 8) == 0 && player.velX == 0 && player.velY == 0) {
            scrollDeltaX = 0;
            scrollDeltaY = 0;
            return;
        }
        int lead;
        // With both low flag bits set, lead grows with speed: speed is scaled by 29/25, capped at
        // maxCameraSpeed, then given as a share of Actor.gearSpeed(6, 0, 0) times 20. Otherwise lead
        // is fixed at 10.
        if ((cameraTarget.flags & 3) == 3) {
            int speed;
            if ((speed = 29 * cameraTarget.speed / 25) > maxCameraSpeed) {
                speed = maxCameraSpeed;
            }
            lead = speed * 20 / Actor.gearSpeed(6, 0, 0);
        } else {
            lead = 10;
        }
        scrollDeltaX = cameraTarget.velX >> 8;
        scrollDeltaY = cameraTarget.velY >> 8;
        // While frameTime is less than 200 past lastPlayerEventTime, the player gets no look-ahead
        // and no camera velocity.
        if (cameraTarget == player && frameTime - lastPlayerEventTime < 200L) {
            lead = 0;
            scrollDeltaX = 0;
            scrollDeltaY = 0;
        }
        // The facing angle comes from data[1] scaled by 16 and turned into direction components
        // with ResourceArchive sin/cos.
        int dirX = ResourceArchive.sin(256 - (cameraTarget.data[1] << 4));
        int dirY = ResourceArchive.cos(256 - (cameraTarget.data[1] << 4));
        // look ahead in the direction the target is facing
        scrollX = cameraTarget.centerX() - 16384 + (lead << 7) * dirX / 50;
        scrollY = cameraTarget.centerY() - 16384 + (lead << 7) * dirY / 50;
    }

    private static boolean advanceScript() {
        short[] script = scriptTable[eventArg];
        // Each entry holds its own count of following shorts in its first short, so adding that
        // count plus one reaches the next entry.
        if (eventTarget < 0) {
            eventTarget = 0;
        } else {
            eventTarget += script[eventTarget] + 1;
        }
        // Past the end the script finishes: the camera follows the player in mode 0, and true
        // tells the caller it is done.
        if (eventTarget >= script.length) {
            cameraMode = 0;
            cameraTarget = player;
            return true;
        }
        switch (script[eventTarget + 1]) {
            // Opcode 0 sets a delay of its argument times 1000.
            case 0:
                scriptDelay = script[eventTarget + 2] * 1000;
                break;
            default:
                break;
        }
        // Keeps the target inside the same limits clampAndSetCamera enforces.
        scrollX = Math.max(0, scrollX);
        scrollY = Math.max(0, scrollY);
        scrollX = Math.min(scrollX, mapWidth - 128 - 1 << 8);
        scrollY = Math.min(scrollY, mapHeight - 128 - 1 << 8);
        return false;
    }

    /**
     * Writes when writeData is true, otherwise reads; it returns false on any store error, a
     * missing record or a record not exactly 36 bytes. recordTimer is set to -1 on every path.
     */
    private static boolean saveLoadRecord(boolean writeData) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore("Gangstar Rio City of Saints", true);
            enumeration = store.enumerateRecords(null, null, false);
            if (writeData) {
                // Money is capped before packing so the stored value stays within nine digits.
                if (money > 999999999) {
                    money = 999999999;
                }
                // Layout: 0-3 money big-endian, 4 upgrade level, 5 low byte of health, mission
                // states from 6, 11 completion, 12-31 five best scores big-endian, 32-35 profile
                // flag, profile value, sound and level.
                saveBuffer[0] = (byte) (money >> 24);
                saveBuffer[1] = (byte) (money >>> 16);
                saveBuffer[2] = (byte) (money >>> 8);
                saveBuffer[3] = (byte) money;
                saveBuffer[4] = upgradeLevel;
                saveBuffer[5] = (byte) health;
                for (int i = 0; i < missionStates.length; i++) {
                    saveBuffer[i + 6] = missionStates[i];
                }
                // Completion is up to 25 points for money plus up to 75 for missions. Example:
                // money 1,234,567 gives 12, and 7 of 14 missions gives 37, for 49.
                int moneyPart = Math.min(25, money / 100000);
                int completed = 0;
                // each mission state takes two bits; state 2 means completed
                for (int mission = 0; mission < 14; mission++) {
                    // Each mission sits in byte mission / 4 at bits 2 * (mission % 4), so mission 0
                    // is the lowest two bits of byte 0.
                    int state = (missionStates[mission / 4] & 0xff) >> (mission % 4 << 1) & 3;
                    if (state == 2) {
                        completed++;
                    }
                }
                completionPercent = (byte) (moneyPart + completed * 75 / 14);
                saveBuffer[11] = completionPercent;
                for (int slot = 0; slot < 5; slot++) {
                    saveBuffer[12 + (slot << 2)] = (byte) (bestTimes[slot] >> 24);
                    saveBuffer[12 + (slot << 2) + 1] = (byte) (bestTimes[slot] >>> 16);
                    saveBuffer[12 + (slot << 2) + 2] = (byte) (bestTimes[slot] >>> 8);
                    saveBuffer[12 + (slot << 2) + 3] = (byte) bestTimes[slot];
                }
                saveBuffer[32] = layout;
                saveBuffer[33] = levelIndex;
                saveBuffer[34] = (byte) (ResourceArchive.soundEnabled ? 1 : 0);
                saveBuffer[35] = currentLevel;
                // Only the first enumerated record is ever used: it is overwritten if present,
                // otherwise one is added.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                } else {
                    store.addRecord(saveBuffer, 0, saveBuffer.length);
                }
            } else {
                try {
                    // An empty store makes nextRecordId throw, which is handled below as a failed
                    // load.
                    byte[] record = store.getRecord(enumeration.nextRecordId());
                    if (record.length != 36) {
                        recordTimer = -1L;
                        return false;
                    }
                    money = (record[0] & 0xff) << 24 | (record[1] & 0xff) << 16 | (record[2] & 0xff) << 8
                            | record[3] & 0xff;
                    upgradeLevel = record[4];
                    health = record[5];
                    for (int i = 0; i < missionStates.length; i++) {
                        missionStates[i] = record[i + 6];
                    }
                    completionPercent = record[11];
                    for (int slot = 0; slot < 5; slot++) {
                        bestTimes[slot] = (record[12 + (slot << 2)] & 0xff) << 24
                                | (record[12 + (slot << 2) + 1] & 0xff) << 16
                                | (record[12 + (slot << 2) + 2] & 0xff) << 8 | record[12 + (slot << 2) + 3] & 0xff;
                    }
                    layout = record[32];
                    levelIndex = record[33];
                    ResourceArchive.soundEnabled = record[34] == 1;
                    currentLevel = record[35];
                    // Only sets the flag; a load never clears it.
                    if ((missionStates[0] & 3) == 2) {
                        firstMissionCompleted = true;
                    }
                } catch (InvalidRecordIDException invalidRecordIdException) {
                    enumeration.reset();
                    recordTimer = -1L;
                    return false;
                }
            }
        } catch (RecordStoreException recordStoreException) {
            recordTimer = -1L;
            return false;
        } finally {
            // Enumeration and store are released on every path; a close failure is ignored so it
            // does not change the result.
            if (enumeration != null) {
                enumeration.reset();
                enumeration.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException closeException) {
                }
            }
            System.gc();
        }
        recordTimer = -1L;
        return true;
    }

    private static void restoreDefaults() {
        // Resets progress to starting values with only the first mission in state 1, then saves
        // them at once, overwriting any existing record.
        money = 20;
        upgradeLevel = 0;
        health = 100;
        for (int i = 0; i < missionStates.length; i++) {
            missionStates[i] = 0;
        }

        missionStates[0] = 1;
        for (int slot = 0; slot < 5; slot++) {
            bestTimes[slot] = 0;
        }

        bestTimes[0] = -1;
        levelIndex = 29;
        layout = 0;
        selectedIndex = -1;
        statusText = "";
        firstMissionCompleted = false;
        currentLevel = 0;
        saveLoadRecord(true);
    }
}
