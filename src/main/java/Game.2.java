/*
 * Drives a 128 by 128 full-screen canvas as a state machine. Each paint call reads screenState and
 * runs one frame of the splash, the sound prompt, the title, the main menu, staged level loading,
 * gameplay, the pause menu or an information screen. Key presses come from keyStates, and screen
 * switches go through changeScene. Nearly all state is static and survives across frames.
 * menuStep, menuIndex and itemCount drive whichever menu is active, and menuStep doubles as a
 * sprite-load counter while loading. Loading is spread over frames by loadStep so progress can be
 * drawn between steps, and every frame ends in finishFrame.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All fields are static, so any instances of this canvas share one set of screen, menu and level
 * state.
 */
public final class Game extends FullCanvas
    implements Runnable
{

    /**
     * Draws every piece of text; setPalette switches between plain, highlighted and dimmed looks
     * before each draw.
     */
    private static SpriteSheet font;
    /**
     * sprites[3] is drawn behind the highlighted main-menu entry when present. Load step 7 wraps
     * sprites[4], [6] and [5] in cacheA, cacheB and cacheC.
     */
    static SpriteSheet[] sprites;
    static short[] drawOffsets;
    static short[] gridY;
    /**
     * Selects the paint branch; any value without a case is handed to changeScene(-1).
     */
    private static int screenState;
    /**
     * Read to decide whether the main menu plays sound 0 (not for 7 or 4) and what loadLevel
     * receives; resuming from the pause menu calls changeScene with it.
     */
    private static int menuSection;
    /**
     * Holds the choice a confirmation dialog acts on: -1 means quit, -2 is set before the new-game
     * prompt and 12 before the return-to-menu prompt. Leaving a main-menu dialog turns -1 into 7
     * and anything else into 0.
     */
    private static int pendingAction;
    /**
     * Sub-state of the active menu; load step 5 also uses it as a counter, so loading resets it to
     * 0 first.
     */
    private static byte menuStep;
    /**
     * Selected row of the active list; the up and down handlers wrap it modulo itemCount.
     */
    private static int menuIndex;
    private static int optionIndex;
    /**
     * Heading of a main-menu dialog; its ending is tested later to decide where Back returns the
     * selection.
     */
    private static String extraString;
    private static Image titleImage;
    private static Image bottomImage;
    /**
     * In the main menu it saves menuIndex before the quit prompt. In the pause menu the value 1
     * marks a return from the audio options, which skips stopSound.
     */
    private static int returnScreen;
    /**
     * First text id of the two dialog options, so 23 draws ids 23 and 24.
     */
    private static int scrollOffset;
    private static int itemCount;
    static Graphics screenGraphics;
    /**
     * A negative entry is treated as a press this frame. Index 3 moves back, 9 moves forward, 6
     * and 13 confirm, 14 cancels, and 5 and 7 toggle sound on the prompt.
     */
    private static byte[] keyStates;
    /**
     * While set, paint returns at once without drawing or counting a frame.
     */
    private static boolean hidden;
    /**
     * Re-entry guard, so a paint call arriving while one is running does nothing.
     */
    private static boolean painting;
    /**
     * Counts painted frames; bit 4 of it gives a four-frame-on, four-frame-off blink.
     */
    static long elapsedTime2;
    static long startTime;
    static int frameCounter;
    /**
     * Set to -1 when gameplay starts.
     */
    private static long lastTickTime;
    /**
     * Audio option ids listed on the audio screens; ids 0, 1 and 2 map directly onto gameMode2.
     */
    private static byte[] menuIds;
    /**
     * Audio mode 0, 1 or 2. Mode 0 makes the main menu call playSound(0) every frame, and mode 1
     * does so once when musicAction is set.
     */
    static byte gameMode2;
    /**
     * Maps a menu position to an action id from 0 to 7; both the arc labels and the confirm
     * handler read it.
     */
    private static int[] menuOrder;
    /**
     * Set when leaving for the main menu from the pause menu, so mode 1 replays sound 0 once there
     * before the flag clears.
     */
    private static boolean musicAction;
    /**
     * One row per grid cell with seven ints per block. [0] and [1] are the position passed to
     * isBlockedDirection, [2] holds two flag bits per direction, [5] packs the links for
     * directions 0 (high half) and 1 (low half), and [6] those for 2 and 3.
     */
    static int[][] buildingData;
    static short[][] layerE;
    static byte[][] cellData;
    static byte[][] actorLayers;
    /**
     * Its first four bytes select what loadMapBlocks, loadTileData2, loadMapDecoder and
     * loadTileData load.
     */
    private static byte[] configBytes;
    static boolean minimapVisible;
    /**
     * Progress through the loading screen; loading completes once it reaches 15.
     */
    private static int loadStep;
    static boolean bossActive;
    /**
     * Both flags default to true and become false only when the matching application property
     * equals "1".
     */
    static boolean censorCop;
    static boolean isRunning;
    static boolean fireHeld2;
    private static byte extraSaveByte;
    /**
     * Requests a one-time redraw of the game scene beneath the pause overlay; it is cleared at the
     * end of any frame not spent in the pause screen.
     */
    private static boolean dirty;
    private static boolean redrawPending;
    /**
     * When set, the end of the frame clears it and switches to the pause screen.
     */
    private static boolean pendingRestart;
    /**
     * Chooses the labels of menu actions 0 and 1, and whether action 0 asks for confirmation
     * first.
     */
    private static boolean polished;
    private static int cheatProgress;
    /**
     * Rebuilt as ten false entries each time the main menu initialises.
     */
    private static boolean channelMuted[];
    static boolean debugMode;
    private static byte cooldownA;
    private static byte cooldownB;
    static short delayTicks;
    static Actor anchor;
    private static Actor cursorEntity;
    static int counter;
    static boolean dialogOpen;
    private static AnimationPlayer cacheA;
    private static AnimationPlayer cacheB;
    private static AnimationPlayer cacheC;
    /**
     * The value 255 asks a screen to do its one-time full redraw, which then resets it to 0;
     * callers use |= 0xff so the low eight bits all become set.
     */
    public static int fadeState;
    private static boolean cheatMenuClosed;
    static int selectedMission;
    static boolean alternateMode;
    private static String statusText;
    private static int pendingChoice;
    /**
     * Pool of 40 actors recreated at load step 8, with poolCount set to match.
     */
    private static Actor actorSlots[];
    private static int poolCount;
    private static int unitCounts[];
    /**
     * Six ints per grid cell. Loading resets them to -1, -1, 0, 0, -1, 0, and gridCells holds one
     * actor per six-int group.
     */
    private static int gridTable[];
    private static Actor gridCells[];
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
    private static Actor bucketUnits[];
    /**
     * Reset to -1 whenever a level loads or play resumes from the pause menu.
     */
    private static int lastCellX;
    private static int lastCellY;

    /**
     * Runs one frame: it stores g for the helpers, dispatches on screenState, applies a pending
     * restart and calls finishFrame. Exceptions inside the frame are swallowed, so finishFrame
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
        elapsedTime2++;
        if(debugMode)
            frameCounter++;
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
                quitApp();
                bucketHeads = null;
                titleImage = null;
                bottomImage = null;
                break;

            case 12: // '\f'
                returnToMainMenu();
                break;

            case 1: // '\001'
                // The splash runs its background effect once, on the first frame after fadeState
                // is set to 255.
                if(fadeState == 255)
                {
                    fadeState = 0;
                    flickerBackground();
                }
                if(titleImage != null)
                    screenGraphics.drawImage(titleImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                break;

            case 3: // '\003'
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
                font.setPalette(ResourceArchive.soundEnabled && (elapsedTime2 & 4L) == 0L ? 1 : 0);
                font.drawTextById(screenGraphics, 23, 49, 77, Graphics.HCENTER | Graphics.BOTTOM);
                font.setPalette(!ResourceArchive.soundEnabled && (elapsedTime2 & 4L) == 0L ? 1 : 0);
                font.drawTextById(screenGraphics, 24, 79, 77, Graphics.HCENTER | Graphics.BOTTOM);
                font.setPalette(0);
                drawMenuCursors(21, -1, -1);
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

            case 4: // '\004'
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 128);
                if(bottomImage != null)
                    screenGraphics.drawImage(bottomImage, 14, 3, 0);
                font.setPalette(0);
                // The title screen shows a blinking prompt; key 6 opens the main menu with
                // pendingAction -1.
                font.drawText(screenGraphics, "\u00a9 2011 EXAMPLE STUDIO", 64, 122, Graphics.HCENTER | Graphics.BOTTOM);
                font.setPalette((elapsedTime2 & 4L) == 0L ? 1 : 0);
                font.drawTextById(screenGraphics, 2, 64, 93, Graphics.HCENTER | Graphics.VCENTER);
                if(keyStates[6] < 0)
                {
                    pendingAction = -1;
                    changeScene(5);
                }
                break;

            case 5: // '\005'
                // Plays sound 0 on entry unless the section is 7 or 4. Mode 0 always plays it,
                // while mode 1 plays it only once after musicAction was set.
                if(menuSection != 7 && menuSection != 4 && (gameMode2 == 0 || gameMode2 == 1 && musicAction))
                {
                    ResourceArchive.playSound(0);
                    musicAction = false;
                }
                if(gameMode2 == 0)
                    ResourceArchive.playSound(0);
menuSteps:
                switch(menuStep)
                {
                // Initialisation runs on the first frame of the menu and after any dialog closes,
                // reloading the record and rebuilding menuOrder.
                case 0: // '\0'
                    saveLoadRecord(false);
                    initMenuOrder();
                    menuStep = 1;
                    scrollOffset = 0;
                    extraString = "";
                    channelMuted = new boolean[10];
                    for(int i1 = 0; i1 < 10; i1++)
                        channelMuted[i1] = false;

                    cheatProgress = 0;
                    break;

                case 3: // '\003'
                    break;

                default:
                    menuStep = 1;
                    break;

                case 1: // '\001'
                    // Cheat input is read every frame of the arc menu; without a confirm key
                    // nothing else happens and the menu is drawn.
                    handleCheatInput(false);
                    if(keyStates[6] >= 0 && keyStates[13] >= 0)
                        break;
                    int j1 = menuOrder[menuIndex];
                    delayTicks = 0;
                    switch(j1)
                    {
                    // With polished set, action 0 opens a confirmation preselecting its second
                    // option. Otherwise it restores defaults and starts loading directly through
                    // step 4.
                    case 0: // '\0'
                        if(polished)
                        {
                            pendingAction = -2;
                            extraString = ResourceArchive.getString(15);
                            menuStep = 5;
                            menuIndex = 1;
                            cheatMenuClosed = false;
                            scrollOffset = 23;
                            itemCount = 2;
                        } else
                        {
                            menuStep = 4;
                            restoreDefaults();
                            extraSaveByte = 3;
                        }
                        break;

                    // Quit prompt: returnScreen keeps the current position so Back can restore it.
                    case 7: // '\007'
                        pendingAction = -1;
                        extraString = ResourceArchive.getString(14);
                        menuStep = 5;
                        returnScreen = menuIndex;
                        menuIndex = 1;
                        scrollOffset = 23;
                        itemCount = 2;
                        break;

                    case 1: // '\001'
                        menuStep = 4;
                        break;

                    case 5: // '\005'
                        changeScene(14);
                        break;

                    case 6: // '\006'
                        changeScene(15);
                        break;

                    // Opens the audio list and falls through to drawing, unlike the other actions.
                    case 2: // '\002'
                        menuStep = 6;
                        itemCount = menuIds.length;
                        menuIndex = 0;
                        break menuSteps;

                    default:
                        break menuSteps;
                    }
                    // Reached after actions 0, 7, 1, 5 and 6, which skip drawing for this frame.
                    break screens;

                case 4: // '\004'
                    // Only selections 0 and 1 start a level; any other value just falls through to
                    // drawing.
                    if(menuIndex != 0 && menuIndex != 1)
                        break;
                    // Selection 0 additionally sets cooldownA to 29 before sounds are released and
                    // loading begins.
                    cooldownB = -1;
                    if(menuIndex == 0)
                        cooldownA = 29;
                    ResourceArchive.releaseSounds(0, 0);
                    System.gc();
                    changeScene(6);
                    break screens;

                case 5: // '\005'
                    // Without a confirm key only Back acts. It closes the dialog and restores the
                    // saved position, or position 1 when the heading ends with string 15.
                    if(keyStates[6] >= 0 && keyStates[13] >= 0)
                    {
                        if(keyStates[14] < 0)
                        {
                            pendingAction = pendingAction != -1 ? 0 : 7;
                            menuStep = 0;
                            if(!extraString.endsWith(ResourceArchive.getString(15)))
                                menuIndex = returnScreen;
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

                case 6: // '\006'
                    // Confirm applies the selected audio mode, and in the same frame confirm or
                    // Back returns to the arc menu.
                    if(keyStates[6] < 0 || keyStates[13] < 0)
                    {
                        switch(menuIds[menuIndex])
                        {
                        case 0: // '\0'
                            gameMode2 = 0;
                            break;

                        case 1: // '\001'
                            gameMode2 = 1;
                            break;

                        case 2: // '\002'
                            gameMode2 = 2;
                            break;
                        }
                        handleAudioState();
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
                    int k = 0;
                    String s1 = null;
                    // the five visible entries are laid out along an arc
                    for(int j = menuIndex - 2; j <= menuIndex + 2; j++)
                    {
                        // Wraps the visible row to a menu position: with menuIndex 0 and itemCount
                        // 8, k from 0 to 4 gives positions 6, 7, 0, 1 and 2.
                        int k2 = (((menuIndex + itemCount) + k) - 2) % itemCount;
                        int i2;
                        int j2;
                        // For k 0 and 4, x is 10 and y is 74 minus or plus about 40.8, giving 33
                        // and 114. For k 1 and 3, x is 33 and y is 48 and 99. The centre row sits
                        // at 42, 74.
                        if(k > 2)
                        {
                            i2 = 10 + 23 * (4 - k);
                            j2 = (int)(74D + Math.sqrt(1764 - i2 * i2));
                        } else
                        if(k < 2)
                        {
                            i2 = 10 + k * 23;
                            j2 = (int)(74D - Math.sqrt(1764 - i2 * i2));
                        } else
                        {
                            i2 = 42;
                            j2 = 74;
                        }
                        switch(menuOrder[k2])
                        {
                        case 0: // '\0'
                            if(polished)
                                s1 = ResourceArchive.getString(5);
                            else
                                s1 = ResourceArchive.getString(4);
                            break;

                        case 7: // '\007'
                            s1 = ResourceArchive.getString(11);
                            break;

                        case 1: // '\001'
                            if(polished)
                                s1 = ResourceArchive.getString(3);
                            else
                                s1 = ResourceArchive.getString(5);
                            break;

                        case 3: // '\003'
                            s1 = ResourceArchive.getString(7);
                            break;

                        case 4: // '\004'
                            s1 = ResourceArchive.getString(8);
                            break;

                        case 5: // '\005'
                            s1 = ResourceArchive.getString(9);
                            break;

                        case 6: // '\006'
                            s1 = ResourceArchive.getString(10);
                            break;

                        case 2: // '\002'
                            s1 = ResourceArchive.getString(6);
                            break;
                        }
                        // j equals menuIndex only for the middle row, k 2, which gets the
                        // highlight bar and palette 2.
                        if(j == menuIndex)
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
                        if(menuOrder[k2] == 3 || menuOrder[k2] == 4)
                            font.setPalette(1);
                        font.drawText(screenGraphics, s1, i2, j2, Graphics.LEFT | Graphics.VCENTER);
                        k++;
                    }

                } else
                if(menuStep == 6)
                {
                    font.drawText(screenGraphics, ResourceArchive.getString(30), 64, 20, Graphics.HCENTER | Graphics.VCENTER);
                    for(int l = 0; l < itemCount; l++)
                    {
                        // Audio rows are 25 pixels apart starting at y 43, and the highlight bar
                        // begins two pixels above each row.
                        int l1 = 13 + l * 25 + 30;
                        if(l == menuIndex)
                        {
                            drawColorGradient(screenGraphics, 1, 11 + l * 25 + 30, 126, 11, 12515879, 3573256);
                            font.setPalette(2);
                        } else
                        {
                            font.setPalette(0);
                        }
                        String s2 = "";
                        switch(menuIds[l])
                        {
                        case 0: // '\0'
                            s2 = ResourceArchive.getString(31);
                            break;

                        case 1: // '\001'
                            s2 = ResourceArchive.getString(32);
                            break;

                        case 2: // '\002'
                            s2 = ResourceArchive.getString(17);
                            break;
                        }
                        font.drawText(screenGraphics, s2, 64, l1, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                // Every step except the arc shows the heading; for the audio list it is whatever
                // extraString last held.
                if(menuStep != 1)
                {
                    font.setPalette(2);
                    font.drawText(screenGraphics, extraString, 64, 42, Graphics.HCENTER | Graphics.BOTTOM);
                }
                font.setPalette(2);
                if(menuStep != 1 && menuStep != 6)
                {
                    // Two option bars at y 48 and 70; each label is drawn one pixel lower, with a
                    // ">" marker beside the selected one.
                    for(int i3 = 0; i3 < 2; i3++)
                        drawColorGradient(screenGraphics, 24, (87 + i3 * 22) - 39, 80, 9, 14741600, 2652232);

                    for(int l2 = 0; l2 < itemCount; l2++)
                    {
                        if(l2 == menuIndex)
                        {
                            font.setPalette(2);
                            font.drawText(screenGraphics, ">", 49, (87 + l2 * 22) - 38, Graphics.HCENTER | Graphics.TOP);
                        } else
                        {
                            font.setPalette(0);
                        }
                        font.drawTextById(screenGraphics, scrollOffset + l2, 64, (87 + l2 * 22) - 38, Graphics.HCENTER | Graphics.TOP);
                    }

                }
                if(menuStep != 1)
                {
                    font.setPalette(0);
                    drawMenuCursors(21, -1, 18);
                } else
                {
                    font.setPalette(0);
                    drawMenuCursors(21, -1, -1);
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

            case 6: // '\006'
                switch(loadStep)
                {
                // The first loading frame only sets up the redraw, so the loading screen appears
                // before any heavy work.
                case 0: // '\0'
                    pendingChoice = -1;
                    fadeState = 255;
                    loadStep++;
                    break;

                case 1: // '\001'
                    fadeState = 255;
                    lastCellX = lastCellY = -1;
                    // Empties the three bucket lists and rebuilds the free list 1 → 2 → … → 254 →
                    // 0, with freeHead 1.
                    if(bucketHeads == null)
                        bucketHeads = new int[3];
                    for(int i1 = 0; i1 < 3; i1++)
                        bucketHeads[i1] = 0;

                    if(bucketNext == null)
                    {
                        bucketNext = new int[255];
                        bucketUnits = new Actor[255];
                    }
                    freeHead = 1;
                    for(int k1 = 1; k1 < 254; k1++)
                        bucketNext[k1] = k1 + 1;

                    bucketNext[254] = 0;
                    // Resets every six-int grid entry and its actor slot before the new map fills
                    // them.
                    for(int l1 = 0; l1 < gridTable.length; l1 += 6)
                    {
                        gridTable[l1] = -1;
                        gridTable[l1 + 1] = -1;
                        gridTable[l1 + 2] = 0;
                        gridTable[l1 + 3] = 0;
                        gridTable[l1 + 4] = -1;
                        gridTable[l1 + 5] = 0;
                        gridCells[l1 / 6] = null;
                    }

                    Actor.counter = 0;
                    Actor.phase = false;
                    ResourceArchive.loadStrings(0);
                    bottomImage = null;
                    titleImage = null;
                    String s3;
                    // Reads launch properties of the running MIDlet; only the exact value "1"
                    // clears the flag.
                    if((s3 = ((MIDlet) GloftGRIO.instance).getAppProperty("Blood-Censor")) != null && s3.compareTo("1") == 0)
                        censorCop = false;
                    else
                        censorCop = true;
                    String s4;
                    if((s4 = ((MIDlet) GloftGRIO.instance).getAppProperty("Cop-Censor")) != null && s4.compareTo("1") == 0)
                        isRunning = false;
                    else
                        isRunning = true;
                    ResourceArchive.releaseSounds(0, 0);
                    loadStep++;
                    break;

                case 2: // '\002'
                    ResourceArchive.open("/h");
                    loadMapBlocks(configBytes[0]);
                    loadStep++;
                    break;

                // Step 3 falls straight into step 4, so tile data and the map decoder load in the
                // same frame.
                case 3: // '\003'
                    loadTileData2(configBytes[1]);
                    ResourceArchive.close();
                    loadStep++;
                    // fall through

                case 4: // '\004'
                    ResourceArchive.open("/g");
                    loadMapDecoder(configBytes[2]);
                    ResourceArchive.close();
                    loadStep++;
                    menuStep = 0;
                    break;

                case 5: // '\005'
                    // Sub-steps 0 to 6 open the archive and load six sprites, one per frame; the
                    // next sub-step closes it and advances loadStep.
                    switch(menuStep)
                    {
                    case 0: // '\0'
                        ResourceArchive.open("/c");
                        break;

                    case 1: // '\001'
                        loadSprite(0, 4, 0, 1);
                        break;

                    case 2: // '\002'
                        loadSprite(1, 5, 0, 3);
                        break;

                    case 3: // '\003'
                        loadSprite(2, 6, 0, 15);
                        break;

                    case 4: // '\004'
                        loadSprite(3, 7, 0, 1);
                        break;

                    case 5: // '\005'
                        loadSprite(4, 8, 0, 1);
                        break;

                    case 6: // '\006'
                        loadSprite(5, 9, 0, 3);
                        break;

                    default:
                        ResourceArchive.close();
                        loadStep++;
                        break;
                    }
                    menuStep++;
                    break;

                case 6: // '\006'
                    ResourceArchive.loadSounds("/n", 0, 8);
                    loadStep++;
                    break;

                case 7: // '\007'
                    lastCellX = lastCellY = -1;
                    font.setPalette(1);
                    // The animation players need the sprites loaded in step 5, so this step must
                    // come after it.
                    cacheA = new AnimationPlayer(sprites[4]);
                    cacheB = new AnimationPlayer(sprites[6]);
                    cacheC = new AnimationPlayer(sprites[5]);
                    loadStep++;
                    break;

                case 8: // '\b'
                    // Refills the 40-actor pool and zeroes the five unit counters before tile data
                    // spawns anything into them.
                    for(int j2 = 0; j2 < 40; j2++)
                        actorSlots[j2] = new Actor();

                    for(int k2 = 0; k2 < 5; k2++)
                        unitCounts[k2] = 0;

                    poolCount = 40;
                    loadTileData(configBytes[3]);
                    cursorEntity.spawnBasic((byte)1, -1, -1, null, -1, (byte)-1, 0);
                    loadStep++;
                    break;

                case 9: // '\t'
                    // link every building block to its neighbours in the four directions
                    if(buildingData != null)
                    {
                        // First pass: findNearestLink gives one 16-bit link per direction, packed
                        // two per int into slots 5 and 6.
                        for(int i3 = 0; i3 < buildingData.length; i3++)
                            if(buildingData[i3] != null)
                                for(int k3 = 0; k3 < buildingData[i3].length; k3 += 7)
                                {
                                    short word1 = findNearestLink(i3, k3, 0);
                                    short word5 = findNearestLink(i3, k3, 1);
                                    buildingData[i3][k3 + 5] = (word1 & 0xffff) << 16 | word5 & 0xffff;
                                    short word2 = findNearestLink(i3, k3, 2);
                                    short word6 = findNearestLink(i3, k3, 3);
                                    buildingData[i3][k3 + 6] = (word2 & 0xffff) << 16 | word6 & 0xffff;
                                }

                        // Second pass: each direction still flagged in slot 2 but not marked
                        // linked by the sign test on its link word searches the neighbouring cell
                        // for a matching block.
                        for(int l3 = 0; l3 < buildingData.length; l3++)
                            if(buildingData[l3] != null)
                                for(int i4 = 0; i4 < buildingData[l3].length; i4 += 7)
                                {
                                    int i5 = i4;
                                    int j5 = l3;
                                    // Cell-index offsets for directions 0 to 3: right, up a row,
                                    // left, down a row. Direction d ^ 2 is the opposite one.
                                    int dirs[] = {
                                        1, -gridWidth, -1, gridWidth
                                    };
                                    for(int l5 = 0; l5 < 4; l5++)
                                    {
                                        // Bit 2d of slot 2 marks direction d as one to link; the
                                        // whole two-bit field is cleared when no partner is found.
                                        if((buildingData[j5][i5 + 2] & 1 << (l5 << 1)) == 0)
                                            continue;
                                        boolean flag3 = false;
                                        switch(l5)
                                        {
                                        default:
                                            break;

                                        case 0: // '\0'
                                            flag3 = buildingData[j5][i5 + 5] >> 16 >= 0;
                                            break;

                                        case 1: // '\001'
                                            flag3 = buildingData[j5][i5 + 5] >= 0;
                                            break;

                                        case 2: // '\002'
                                            flag3 = buildingData[j5][i5 + 6] >> 16 >= 0;
                                            break;

                                        case 3: // '\003'
                                            flag3 = buildingData[j5][i5 + 6] >= 0;
                                            break;
                                        }
                                        if(flag3)
                                            continue;
                                        int i6;
                                        // Neighbours past the bounds check, in an empty cell, or
                                        // across the left or right edge (direction 0 from the last
                                        // column, direction 2 from the first) cannot be linked, so
                                        // the direction is dropped.
                                        if((i6 = j5 + dirs[l5]) < 0 || i6 >= gridHeight)
                                        {
                                            buildingData[j5][i5 + 2] &= ~(3 << (l5 << 1));
                                            continue;
                                        }
                                        if(buildingData[i6] == null)
                                        {
                                            buildingData[j5][i5 + 2] &= ~(3 << (l5 << 1));
                                            continue;
                                        }
                                        if((l5 == 0 && j5 % gridWidth == gridWidth - 1 || l5 == 2 && j5 % gridWidth == 0))
                                        {
                                            buildingData[j5][i5 + 2] &= ~(3 << (l5 << 1));
                                            continue;
                                        }
                                        int k6 = buildingData[j5][i5];
                                        int j7 = buildingData[j5][i5 + 1];
                                        // A link is the block number in the low byte and the cell
                                        // index in the high byte. Block offset 14 in cell 5 gives
                                        // 2 | 5 << 8 = 1282.
                                        short word7 = (short)((i4 / 7 & 0xff) | (j5 & 0xff) << 8);
                                        boolean flag6 = false;
                                        // Takes the first block in the neighbour that
                                        // isBlockedDirection allows and whose second flag bit for
                                        // the opposite direction is set, writing links on both
                                        // blocks so later visits see them as linked.
                                        for(int i8 = 0; !flag6 && i8 < buildingData[i6].length; i8 += 7)
                                            if(!isBlockedDirection(l5, buildingData[i6][i8], buildingData[i6][i8 + 1], k6, j7) && (buildingData[i6][i8 + 2] & 2 << ((l5 ^ 2) << 1)) != 0)
                                            {
                                                short word11 = (short)((i8 / 7 & 0xff) | (i6 & 0xff) << 8);
                                                switch(l5)
                                                {
                                                case 0: // '\0'
                                                    buildingData[j5][i5 + 5] = word11 << 16 | buildingData[j5][i5 + 5] & 0xffff;
                                                    buildingData[i6][i8 + 6] = word7 << 16 | buildingData[i6][i8 + 6] & 0xffff;
                                                    break;

                                                case 1: // '\001'
                                                    buildingData[j5][i5 + 5] = buildingData[j5][i5 + 5] & ~0xffff | word11;
                                                    buildingData[i6][i8 + 6] &= buildingData[i6][i8 + 6] & ~0xffff | word7;
                                                    break;

                                                case 2: // '\002'
                                                    buildingData[j5][i5 + 6] = word11 << 16 | buildingData[j5][i5 + 6] & 0xffff;
                                                    buildingData[i6][i8 + 5] = word7 << 16 | buildingData[i6][i8 + 5] & 0xffff;
                                                    break;

                                                case 3: // '\003'
                                                    buildingData[j5][i5 + 6] = buildingData[j5][i5 + 6] & ~0xffff | word11;
                                                    buildingData[i6][i8 + 5] = buildingData[i6][i8 + 5] & ~0xffff | word7;
                                                    break;
                                                }
                                                flag6 = true;
                                            }

                                        if(!flag6)
                                            buildingData[j5][i5 + 2] &= ~(3 << (l5 << 1));
                                    }

                                }

                    }
                    loadStep++;
                    break;

                case 10: // '\n'
                    // Passes false only when menuSection is 12.
                    loadLevel(menuSection != 12);
                    loadStep++;
                    break;

                default:
                    loadStep++;
                    break;
                }
                // On the frame fadeState is 255 the screen is cleared once and, from step 2 on,
                // the loading text is drawn; later frames only update the progress bar.
                if(fadeState == 255)
                {
                    fadeState = 0;
                    clearScreen();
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
                    clearScreen();
                    startLevel();
                    changeScene(7);
                    fadeState = 255;
                    lastTickTime = -1L;
                }
                break;

            case 7: // '\007'
                updateGame();
                break;

            case 9: // '\t'
                // Before the overlay, the game advances one update and the scene is redrawn once
                // underneath.
                if(dirty)
                {
                    updateGame();
                    redrawScene();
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
                drawMenuCursors(366, -1, Graphics.HCENTER | Graphics.TOP);
                screenGraphics.setClip(0, 0, 128, 128);
                switch(menuStep)
                {
                // Entering the pause menu selects row 0, draws the scene and stops sound, except
                // when returning from the audio options.
                case 0: // '\0'
                    menuIndex = 0;
                    menuStep = 1;
                    redrawScene();
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 128, 0);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 128, 128);
                    if(returnScreen != 1)
                        ResourceArchive.stopSound();
                    break;

                case 4: // '\004'
                    // Acts on the row chosen in step 1, since confirming or cancelling there sets
                    // step 4.
                    switch(menuIndex)
                    {
                    case 0: // '\0'
                        // Resuming forces a full redraw and resets the cell cache before switching
                        // back to the stored section.
                        fadeState |= 0xff;
                        lastCellX = lastCellY = -1;
                        changeScene(menuSection);
                        font.setPalette(1);
                        redrawPending = true;
                        break;

                    case 1: // '\001'
                        flickerBackground();
                        font.setPalette(2);
                        font.drawText(screenGraphics, ResourceArchive.getString(2), 16, 26, Graphics.LEFT | Graphics.BOTTOM);
                        for(int l3 = 0; l3 < 3; l3++)
                        {
                            int j4 = 34;
                            if(l3 == optionIndex)
                            {
                                drawColorGradient(screenGraphics, 1, (j4 + l3 * 11) - 3, 126, 11, 12515879, 3573256);
                                font.setPalette(2);
                            } else
                            {
                                font.setPalette(0);
                            }
                            String s5 = "";
                            switch(menuIds[l3])
                            {
                            case 1: // '\001'
                                s5 = ResourceArchive.getString(386);
                                break;

                            case 0: // '\0'
                                s5 = ResourceArchive.getString(385);
                                break;

                            case 2: // '\002'
                                s5 = ResourceArchive.getString(7);
                                break;
                            }
                            font.drawText(screenGraphics, s5, 64, j4 + l3 * 11, Graphics.HCENTER | Graphics.TOP);
                        }

                        drawMenuCursors(366, -1, Graphics.HCENTER | Graphics.TOP);
                        // Confirm applies the highlighted mode, and up or down move the selection
                        // with wrap over three rows and request a scene redraw.
                        if(keyStates[6] < 0 || keyStates[13] < 0)
                        {
                            switch(menuIds[optionIndex])
                            {
                            case 0: // '\0'
                                gameMode2 = 0;
                                break;

                            case 1: // '\001'
                                gameMode2 = 1;
                                break;

                            case 2: // '\002'
                                gameMode2 = 2;
                                break;
                            }
                            handleAudioState();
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
                        // Confirm or Back also leaves the audio options, with returnScreen 1 so
                        // that step 0 keeps the sound playing.
                        if(keyStates[13] < 0 || keyStates[6] < 0 || keyStates[14] < 0)
                        {
                            returnScreen = 1;
                            menuStep = 0;
                            dirty = true;
                            itemCount = 2;
                            menuIndex = 0;
                        }
                        break;

                    case 5: // '\005'
                        // Rows 5 and 4 open the confirmation with "No" preselected; row 4 targets
                        // screen 12 and flags the menu music.
                        menuStep = 5;
                        pendingAction = -1;
                        menuIndex = 1;
                        break;

                    case 4: // '\004'
                        menuStep = 5;
                        pendingAction = 12;
                        menuIndex = 1;
                        musicAction = true;
                        break;

                    case 3: // '\003'
                        setSceneQuiet(14);
                        menuStep = 0;
                        break;

                    case 2: // '\002'
                        setSceneQuiet(11);
                        break;
                    }
                    break;

                case 5: // '\005'
                    redrawScene();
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

                case 1: // '\001'
                    font.setPalette(1);
                    font.drawTextById(screenGraphics, 365, 14, 22, Graphics.LEFT);
                    // Six rows from strings 1 to 6, 11 pixels apart. Row 2 is dimmed while the
                    // statusText test holds, and navigation skips it in both directions.
                    for(int j3 = 0; j3 < 6; j3++)
                    {
                        if(j3 == menuIndex)
                            font.setPalette(0);
                        else
                            font.setPalette(-4);
                        if(j3 == 2 && statusText == "")
                            font.setPalette(-1);
                        String s6 = ResourceArchive.getString(j3 + 1);
                        font.drawText(screenGraphics, s6, 64, 34 + j3 * 11, Graphics.HCENTER | Graphics.TOP);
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

            case 14: // '\016'
            case 15: // '\017'
                drawInfoScreen();
                break;

            case 13: // '\r'
                drawTimedMessage();
                break;

            case 11: // '\013'
                flickerBackground();
                font.setPalette(3);
                // The mission title shows selectedMission plus one, so mission 0 reads as 1; the
                // body text is string 370 plus selectedMission.
                font.drawText(screenGraphics, (new StringBuffer()).append(ResourceArchive.getString(45)).append(" ").append(selectedMission + 1).toString(), 64, 30, Graphics.HCENTER | Graphics.VCENTER);
                font.setPalette(1);
                font.drawTextByIdAligned(screenGraphics, 370 + selectedMission, 64, 64, Graphics.HCENTER | Graphics.VCENTER, 100);
                drawMenuCursors(-1, -1, Graphics.HCENTER | Graphics.TOP);
                // Back returns to the pause list at row 0 and flags a scene redraw behind it.
                if(keyStates[14] < 0)
                {
                    fadeState |= 0xff;
                    dirty = true;
                    setSceneQuiet(9);
                    pendingAction = -1;
                    menuIndex = 0;
                    menuStep = 1;
                }
                // Leaves the frame block directly, skipping the restart check and the dirty reset
                // but not finishFrame.
                break frame;
            }
            if(pendingRestart)
            {
                pendingRestart = false;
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
        // released.
        finishFrame();
        painting = false;
    }
}
