/*
 * Runs the game's full-screen canvas, its loading sequence and its main loop. The constructor sets
 * the key bindings, enters scene 1, shows the canvas and starts a thread on `run()`. `run()` loads
 * strings, images, fonts and animations from the resource archive, calling `pumpRepaint` between
 * steps, then moves to scene 3 and repaints about every 80 ms until `screenState` turns negative,
 * after which it destroys the midlet. Nearly all state is static and shared by every method.
 * `changeScene` keeps the previous screen and resets the per-screen counters, while `hideNotify`
 * and `showNotify` set flags that the loop and later frames read.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost every field is static, so the whole game shares one set of state no matter how many
 * instances exist. Only `lastFrameTime` belongs to the instance that the constructor creates and
 * runs.
 */
public final class Game extends FullCanvas implements Runnable {
  private static SpriteSheet font;
  private static SpriteSheet font2;
  static short[][] shortGrid = new short[3][3];
  private static int[] spriteXs;
  private static int[] spriteYs;
  private static int[] spriteFlags;
  /**
   * Filled by the constructor and never reset. It has 15 entries, the same length as
   * `keyBindings`.
   */
  private static byte[] frameIds;
  private static byte[] frameCounts;
  private static int[] layerXs;
  private static int[] layerYs;
  private static int[] layerColors;
  static byte[] mapBytes;
  private static byte[] mapFlags;
  static short[] tileShorts;
  private static short[] tileExtras;
  static short[] collisionShorts;
  static short[] collisionExtras;
  private static int defaultDelay;
  /**
   * Holds the current scene number. Any negative value ends the main loop in `run()`, and
   * `exitGame` sets it to -1 for that purpose.
   */
  private static int screenState;
  private static int menuSection;
  private static int pendingAction;
  private static byte menuStep;
  private static int menuIndex;
  private static int levelNumber;
  private static int returnScreen;
  private static String titleText;
  private static Image titleImage;
  private static Image bottomImage;
  private static boolean imagesReady;
  private static int scrollX;
  private static int scrollY;
  static Graphics screenGraphics;
  private static int pendingSong;
  private static long startTime;
  /**
   * Starts at 0, so the first pass of the 80 ms wait in `run()` finds a large elapsed time and
   * does not wait.
   */
  private long lastFrameTime;
  private static byte[] keyStates;
  private static int keyCount;
  private static boolean pauseRequested;
  private static boolean hidden;
  private static boolean exitRequested;
  private static long frameClock;
  static long gameTime;
  static long pauseTime;
  static int frameCount;
  private static long lastUpdateTime;
  /**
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
  private static int loadStep;
  private static boolean loadingDone;
  private static Image[] images;
  private static String[] labels;
  private static int screenTicks;
  static boolean showHud;
  static boolean showMap;
  static boolean showHelp;
  static boolean gameOver;
  static SpriteSheet[] sprites;
  static int cameraX;
  static int cameraY;
  static int cameraSpeed;
  private static int cameraTarget;
  static boolean cameraLocked;
  static int mapWidth;
  static int mapHeight;
  private static int mapTiles;
  private static byte alertLevel;
  private static boolean dirty;
  private static boolean redrawPending;
  private static boolean pendingRestart;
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
  private static byte fadeLevel;
  private static byte fadeStep;
  private static byte fadeTop;
  static final int[] bestTimes;
  static short currentWeapon;
  static short currentAmmo;
  static int health;
  private static long missionStart;
  static Actor boss;
  static Actor anchor;
  private static Actor defaultActor;
  static int killCount;
  private static int deathCount;
  private static int focusX;
  private static int focusY;
  private static byte wantedLevel;
  private static byte extraSaveByte;
  static boolean minimapVisible;
  static boolean bigAlertFlag;
  static boolean fireHeld;
  static boolean fireHeld2;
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
  private static int bannerTimer;
  private static AnimationPlayer playerAnim;
  private static AnimationPlayer effectAnim;
  private static AnimationPlayer overlayAnim;
  private static String[] messages;
  private static int[] messageTimers;
  private static int messageCount;
  private static int messageIndex;
  /**
   * Setting it to 255 turns on all eight low bits at once. `hideNotify` and `showNotify` do this
   * so the next frames redraw everything.
   */
  public static int repaintFlags;
  private static boolean cheatMode;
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
  private static int missionStep;
  static int missionCount;
  private static int eventArg;
  private static int eventTarget;
  private static int scriptDelay;
  private static int cameraMode;
  private static short hintId;
  private static int hintCount;
  private static int groupCount;
  private static int spawnCooldown;
  private static int spawnTimer;
  static boolean spawnEnabled;
  private static int waveTimer;
  private static int pressureTimer;
  private static String inputBuffer;
  private static int idleTicks;
  static boolean firstRun;
  static boolean tutorialDone;
  static int score;
  private static int displayScore;
  private static Actor cursorEntity;
  private static int pendingChoice;
  private static int fallbackIndex;
  private static Actor[] guards;
  private static String statusText;
  private static String defaultValue;
  private static int progressMax;
  private static int progressValue;
  static int money;
  private static int extraLayers;
  private static int aggressionThreshold;
  private static byte[] saveBuffer;
  private static int animStep;
  private static int sceneDelay;
  private static boolean alternateMode;
  private static Actor[] actorSlots;
  private static int actorCount;
  static final Actor[] specialActors;
  private static int[] specialTimers;
  private static int[] selection;
  private static int sceneTick;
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
  static int viewX;
  static int viewY;
  static byte[] viewFlags;
  static int viewMode;
  private static int itemIndex;
  static int timeOfDay;
  private static int stuckTicks;
  private static int lastDistance;
  private static int valueHigh;
  private static int[] sortKeys;
  private static int sortCount;
  private static int[] sortOrder;
  private static Actor[] sortedActors;
  private static Image backBuffer;
  private static Graphics backBuffer2;
  private static int lastCellX;
  private static int lastCellY;
  private static int cellX;
  private static int cellY;
  private static int offsetX;
  private static int offsetY;
  private static int shakeX;
  private static int shakeY;
  private static int shakeTimer;
  private static int viewWidth;
  private static int viewHeight;
  private static int[] clipRect;
  private static int markX;
  private static int markY;
  static int markW;
  static int markH;
  private static int timer;
  private static int timer2;
  private static int flashCounter;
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
    exitRequested = false;
    gameTime = 0L;
    pauseTime = 0L;
    frameCount = 0;
    lastUpdateTime = 0L;
    lastTickTime = -1L;
    frameDelta = 0L;
    durationMs = 0L;
    soundIds = new byte[] {0, 1, 2};
    soundLevel = 1;
    keyBuffer = new int[8];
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
    pendingRestart = false;
    cameraResetPending = false;
    muted = false;
    slotItems = new byte[] {11, 11, 11, 11};
    menuIds = new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12};
    player = null;
    target = null;
    bossActive = false;
    bestTimes = new int[5];
    defaultActor = new Actor();
    // Holds four x,y pairs that lie on the corners and edges of a 128 by 128 area, the same as
    // `viewWidth` and `viewHeight`.
    cornerCoords = new int[] {0, 0, 128, 0, 0, 128, 128, 128};
    rectX = new int[4];
    rectY = new int[4];
    rectColor = new int[4];
    keyBindings = new byte[15];
    lastKey = -1;
    heldKey = -1;
    messages = new String[5];
    messageTimers = new int[5];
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
    saveBuffer = new byte[5];
    animStep = 0;
    sceneDelay = 0;
    alternateMode = false;
    actorSlots = new Actor[40];
    specialActors = new Actor[5];
    specialTimers = new int[5];
    selection = new int[2];
    scrollDeltaX = 0;
    scrollDeltaY = 0;
    eventPhase = 0;
    tileCache = new int[96];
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
    scratchBytes = new byte[36];
  }

  /**
   * Leaves the current screen in `menuSection` and, unless `menuStep` is 4, saves `menuIndex` in
   * `returnScreen` before the reset. After that it zeroes the step, index, load and tick counters,
   * so every new scene starts its menu at entry 0 and its tick count at 0.
   */
  private static void changeScene(int newScreen) {
    // Scene 7 alone switches on the SpriteSheet style offset. `run()` turns it off again through
    // `resetStyleOffset` after each font it loads.
    if (newScreen == 7) SpriteSheet.enableStyleOffset();
    menuSection = screenState;
    if (menuStep != 4) returnScreen = menuIndex;
    screenState = newScreen;
    menuStep = (byte) 0;
    menuIndex = 0;
    loadStep = 0;
    screenTicks = 0;
    if (newScreen == 6 || newScreen == 12) System.currentTimeMillis();
    // The sort buffers are released only once `screenGraphics` has been set. Before that, as
    // during loading, this step is skipped.
    if (screenGraphics != null) releaseSortBuffers();
  }

  /**
   * Switches the scene without touching `menuSection`, `returnScreen` or any counters, so the new
   * screen inherits the old menu position.
   */
  private static void setSceneQuiet(int newScreen) {
    screenState = newScreen;
    if (screenGraphics != null) releaseSortBuffers();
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
   * Shows the canvas before starting the thread. `run()` calls `pumpRepaint` from its first line,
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
    // `changeScene` copies the old `screenState`, still its initial 0, into `menuSection`. The
    // next two lines overwrite that with -1 so the first scene has no previous section.
    changeScene(1);
    menuSection = -1;
    pendingAction = -1;
    Display.getDisplay(GloftGRIO.midlet).setCurrent(this);
    new Thread(this).start();
  }

  /**
   * Redisplays the canvas only when `pauseGame` has set the flag, and clears the flag so the
   * redisplay happens once. It always requests a repaint.
   */
  public final void resumeIfPaused() {
    if (pauseRequested) {
      pauseRequested = false;
      Display.getDisplay(GloftGRIO.midlet).setCurrent(this);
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
    Display.getDisplay(GloftGRIO.midlet).setCurrent(null);
  }

  /**
   * Clears the keys and sets `hidden`, so the main loop stops its timing and repainting until
   * `showNotify`.
   */
  public final void hideNotify() {
    clearKeys();
    hidden = true;
    // A hide during scene 7 while no banner is showing queues a restart for later.
    if (screenState == 7 && !bannerVisible) pendingRestart = true;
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
    this.pumpRepaint();
    repaintFlags = 255;
    // Loads string bank 2 only to copy entries 147 to 150 into `labels`, then switches to bank 1.
    ResourceArchive.loadStrings(2);
    labels = new String[4];
    for (int i = 0; i < labels.length; i++) labels[i] = ResourceArchive.getString(i + 147);
    ResourceArchive.loadStrings(1);
    this.pumpRepaint();
    // The archive stays open from here until `close()` below, so every image, block and palette
    // read has to fall between the two calls.
    ResourceArchive.open("/a");
    titleImage = ResourceArchive.createImage(0);
    bottomImage = ResourceArchive.createImage(12);
    this.pumpRepaint();
    // Any exception in the font and character-table loading is caught and ignored, and loading
    // goes on with the next step.
    try {
      byte[] bytes = ResourceArchive.readBlock(2);
      font = new SpriteSheet(bytes);
      // Each SpriteSheet construction is followed by `resetStyleOffset`, so the next sheet starts
      // without the offset.
      SpriteSheet.resetStyleOffset();
      byte[] bytes2 = ResourceArchive.readBlock(3);
      font2 = new SpriteSheet(bytes2);
      SpriteSheet.resetStyleOffset();
      font2.resetSpacing(0);
      System.gc();
      SpriteSheet.charIndex = ResourceArchive.readBlock(4);
      SpriteSheet.charIndexHigh = ResourceArchive.readBlock(5);
      this.loadAnimation(13, 3, 0, 1);
    } catch (Exception ex) {
    }
    this.pumpRepaint();
    ResourceArchive.loadPalette(1);
    this.pumpRepaint();
    this.loadAnimation(6, 0, 0, 1);
    this.pumpRepaint();
    this.loadAnimation(7, 1, 2, 15);
    this.pumpRepaint();
    this.loadAnimation(8, 2, 2, 7);
    this.pumpRepaint();
    // Archive images 9, 10 and 11 go into `images[0]` to `images[2]`.
    for (int i = 0; i <= 2; i++) images[i] = ResourceArchive.createImage(i + 9);
    this.pumpRepaint();
    ResourceArchive.close();
    this.pumpRepaint();
    // The 136 by 136 back buffer is created only once and kept for later runs through this code.
    if (backBuffer == null) {
      backBuffer2 = (backBuffer = Image.createImage(136, 136)).getGraphics();
    }
    lastCellX = -1;
    lastCellY = -1;
    this.pumpRepaint();
    this.loadLevelData();
    this.pumpRepaint();
    // Calls `pumpRepaint` again for each remaining step from the current `loadStep` up to 20. If
    // `loadStep` is already 20 or more, no calls are made.
    for (int idx = loadStep; idx < 20; idx++) this.pumpRepaint();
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
        long l1;
        // Waits until at least 80 ms have passed since the previous frame.
        do {
          l1 = System.currentTimeMillis() - lastFrameTime;
          Thread.yield();
        } while (l1 >= 0L && l1 < 80L);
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
    GloftGRIO.midlet.destroyApp(true);
  }
}
