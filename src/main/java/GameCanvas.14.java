/*
 * Holds the game's shared state in static fields of a Canvas that is also a Runnable, and runs the
 * mission script. runMissionScript reads the script missionScripts[scriptIndex] as a run of
 * entries, each a length word followed by a command code and its arguments, with actionCount2
 * marking the current entry. A command either finishes at once and hands on to the next entry,
 * through a recursive call or a continue, or stops so the script waits until runMissionScript is
 * called again. Spawn commands read a second, similarly packed table in spawnQueues and create or
 * alter units in the linked lists of spriteLists. Positions use fixed point with 8 fraction bits,
 * so shifting right by 8 gives pixels.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

/**
 * All state is static, so there is one shared game state and runMissionScript works without an
 * instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] levelParams;
    private static byte[] levelData;
    /**
     * Indexed by rank minus one; spawn kind 11 sets rankValue to the entry plus 10.
     */
    private static int[] rankTable;
    private static byte[] textBytes;
    private static byte[] keyCounters;
    private static byte[] soundData;
    private static byte[] tileMap;
    static byte[] spriteData;
    private static byte[] colorData;
    static short[] frameDurations;
    private static short[] frameOffsets;
    static short[] frameLengths;
    private static short frameTotal;
    private static byte[] animData3;
    private static int[] colorTable;
    private static int gameState;
    private static Player musicPlayer;
    private static ByteArrayInputStream[] soundStreams;
    private static String[] mimeTypes;
    private static int currentSound;
    private static int currentMusic;
    private static int musicVolume;
    private static byte soundMode;
    static int cursor;
    private static boolean soundEnabled;
    private static boolean skipRequested;
    private static String titleText;
    private static Sprite fontImage;
    private static byte[] fontData;
    static long startTime;
    private static long lastTime;
    /**
     * Rows of packed map cells, seven ints per cell; runMissionScript reads the flag word at
     * col * 7 + 2 and tests bit 2 << (side * 2) for a side.
     */
    static int[][] mapCells;
    /**
     * Spawn kinds 2 to 4 index it directly, while kinds 0, 1 and 13 index it through coordTable.
     */
    static Sprite[] spriteSheets;
    /**
     * Set by command 96 to 9 when a dialog line follows another 96 or a 144, to 0 otherwise.
     */
    static int bombType;
    private static long lastFrameTime2;
    private static boolean hudVisible;
    public static boolean repaintRequested;
    public static boolean inputLocked;
    private static int hintBoxX;
    private static boolean fadeIn;
    /**
     * The unit under control; spawn kinds 13 and 14 swap it with savedPlayer.
     */
    static Sprite2 player;
    /**
     * Keeps the previous player while a kind 13 unit is in control; kind 14 restores it and sets
     * this back to null.
     */
    static Sprite2 savedPlayer;
    static byte cameraRotation;
    static byte currentMode;
    static short savedHealth;
    static Sprite2 currentTarget;
    static Sprite2 riddenUnit;
    static int rankLevel;
    private static int rankValue;
    /**
     * Command 184 takes money from it in thousands, never below zero.
     */
    static int cash;
    static boolean playerOnFoot;
    static boolean inputEnabled;
    static boolean waitingForStage;
    private static int actionType;
    private static int actionParam;
    /**
     * Bit set of pending redraw work: 0x20 after a command that stops, 0x10 on a rank change, all
     * of 0xff after control changes.
     */
    public static int dirtyFlags;
    private static boolean needsRedraw;
    /**
     * Scripts, one per index, each a sequence of length-prefixed entries whose first word after
     * the length is the command code.
     */
    private static short[][] missionScripts;
    /**
     * Spawn queues for command 176, packed the same way with a kind word in place of a command
     * code.
     */
    private static short[][] spawnQueues;
    /**
     * The running script; a negative value means none, and runMissionScript returns at once.
     */
    static int scriptIndex;
    /**
     * Offset of the current entry's length word in the running script.
     */
    private static int actionCount2;
    /**
     * Code of the command being handled; command 96 compares it with the one before.
     */
    static int currentCommand;
    private static int targetAreaX;
    private static int targetAreaY;
    /**
     * The word after the command code, or 0 when the command is the script's last word.
     */
    private static short commandArg;
    static boolean hasPendingMap;
    static boolean audioSuspended;
    static boolean fontLoaded;
    private static int hintTime;
    /**
     * Command 80 resets it to 0; while audio is suspended, cursorY2 rising above it starts the
     * stage.
     */
    private static byte cursorX3;
    private static byte cursorY2;
    /**
     * Filled at index nextUnitId by kind 1 spawns while audio is suspended.
     */
    static final Sprite2[] formationSlots;
    /**
     * Milliseconds; commands give seconds and multiply by 1000.
     */
    private static int delayTimer;
    /**
     * A negative value means no attack countdown; command 4 loads it from the focus unit's
     * stats[0].
     */
    private static int attackTimer;
    private static String hintText;
    private static int alertOffset;
    private static boolean hintShown;
    static Sprite2 focusUnit;
    /**
     * Next id handed to spawned units flagged 0x800; also decides the formation position of kind 1
     * units.
     */
    static int nextUnitId;
    private static String dialogText;
    private static String statusText;
    private static int messageTimer;
    /**
     * Non-zero while a tip is shown; commands 43 and 128 leave an existing tip alone.
     */
    static int tipPopup;
    static String tipText;
    private static int commandTimeout;
    private static boolean pauseRequested;
    private static boolean controlSwapped;
    /**
     * While false, runMissionScript returns before reading anything, so the script is paused.
     */
    static boolean canJump;
    private static boolean menuLocked;
    private static boolean hudLocked;
    private static boolean boxVisible;
    /**
     * Four singly linked lists chained through next, indexed 0 to 3; units are looked up in them
     * by id.
     */
    static final Sprite2[] spriteLists;
    private static int unitLimit;
    private static int materialScale;
    private static int attackPositionY;
    /**
     * Three shorts per unit type: the first is a sheet index into spriteSheets, the second a
     * frame.
     */
    private static short[] coordTable;
    /**
     * In pixels: command 160 sets it from originX >> 8.
     */
    static int cameraX;
    static int cameraY;
    /**
     * In fixed point with 8 fraction bits, unlike cameraX and cameraY.
     */
    static int originX;
    static int originY;
    public static int transitionSteps;
    private static int cameraScript;
    private static int cameraScriptPos;
    static Sprite2 cameraTarget;
    private static int statsPanelWidth;
    private static int regionX;

    // Runs script commands until one of them has to wait or ends the script.
    public static void runMissionScript() {
        // Each pass handles one entry and then returns, except where a command ends with continue;
        // commands that go on to the next entry at once mostly do so by calling runMissionScript
        // recursively before reaching the shared return.
        while (true) {
            // Spawn entries clear canJump when they create a unit that has to act first, and this
            // check then halts the script.
            if (!canJump) {
                return;
            }
            if (scriptIndex < 0) {
                return;
            }
            // Skips the current entry, meaning its length word plus that many words, and lands on
            // the next length word; pos is the command code after it. Example: actionCount2 = 0
            // and script[0] = 3 give actionCount2 = 4 and pos = 5, so script[4] holds the new
            // entry's length and can be read back as script[pos - 1].
            int pos = (actionCount2 += missionScripts[scriptIndex][actionCount2] + 1) + 1;
            // After command 80 has set audioSuspended, the stage begins once cursorY2 rises above
            // cursorX3 or equals 127. Command 80 sets them to 0 and -1, so this fires only after
            // cursorY2 has been raised. The test comes before the end-of-script check.
            if (audioSuspended && (cursorY2 > cursorX3 || cursorY2 == 127)) {
                cursor = 0;
                beginStage();
                return;
            }
            // Past the last word the script is finished and control passes to runScript.
            if (pos > missionScripts[scriptIndex].length) {
                if (audioSuspended) {
                    player.setFlags(0);
                }
                runScript();
                return;
            }
            short[] script = missionScripts[scriptIndex];
            int prevCommand = currentCommand;
            currentCommand = script[pos];
            if (pos + 1 < missionScripts[scriptIndex].length) {
                commandArg = script[pos + 1];
            } else {
                commandArg = 0;
            }
            // Every new command starts with a fresh timeout of 2000.
            commandTimeout = 2000;
            switch (currentCommand) {
                // Focuses on the list 2 unit with the id in argument 1, then waits.
                case 1:
                    focusUnit = findSprite(2, -1, script[pos + 1]);
                    focusCamera();
                    break;
                // Drops the focus and moves the target area far off the map.
                case 2:
                case 24:
                    focusUnit = null;
                    targetAreaX = -65535;
                    targetAreaY = -65535;
                    break;
                // If no list 3 unit has the id, the command is skipped by running the next one at
                // once; otherwise the unit gets flag 4 and the script waits.
                case 3:
                    if ((focusUnit = findSprite(3, -1, script[pos + 2])) == null) {
                        runMissionScript();
                        break;
                    }
                    focusUnit.flags |= 4;
                    focusCamera();
                    break;
                // Sets a tile. If the focus is not a type 4 unit, the first list 3 unit flagged
                // both 0x800 and 0x4000 becomes the focus. Its stats[0] and stats[1] then start
                // the attack countdown and the alert offset, with string 74 as the hint.
                case 4:
                    setSpriteTile(script[pos + 3], script[pos + 2]);
                    if (focusUnit == null || focusUnit.attrs[0] != 4) {
                        for (Sprite2 sprite = spriteLists[3]; sprite != null; sprite = sprite.next) {
                            if ((sprite.flags & 0x800) == 2048 && (sprite.flags & 0x4000) != 0) {
                                focusUnit = sprite;
                                break;
                            }
                        }
                    }
                    attackTimer = focusUnit.stats[0];
                    alertOffset = focusUnit.stats[1];
                    hintText = getString(74);
                    break;
                // Sets a tile, drops the focus and waits.
                case 8:
                    setSpriteTile(script[pos + 3], script[pos + 2]);
                    focusUnit = null;
                    break;
                // Focuses on a list 0 unit, looked up with the extra argument 2.
                case 16:
                    focusUnit = findSprite(0, 2, script[pos + 2]);
                    focusCamera();
                    break;
                // A missing target begins the stage at once and returns without touching
                // dirtyFlags.
                case 32:
                    if ((focusUnit = findSprite(3, -1, script[pos + 1])) == null) {
                        beginStage();
                        return;
                    }
                    focusCamera();
                    break;
                // Reconfigures a list 2 unit by id: attrs[3] from argument 2, attrs[8] one below
                // it when positive, attrs[6] from argument 3. A five-word entry, where script[pos
                // - 1] is 5, also carries attrs[2]. The script goes on whether or not the unit
                // exists.
                case 35:
                    {
                        Sprite2 sprite;
                        if ((sprite = findSprite(2, -1, script[pos + 1])) != null) {
                            sprite.attrs[3] = (byte) script[pos + 2];
                            if (sprite.attrs[3] > 0) {
                                sprite.attrs[8] = (byte) (sprite.attrs[3] - 1);
                            }
                            sprite.attrs[6] = (byte) script[pos + 3];
                            if (script[pos - 1] == 5) {
                                sprite.attrs[2] = (byte) script[pos + 4];
                            }
                        }
                        runMissionScript();
                        break;
                    }
                // Resources are reloaded only for script 0. A transition then starts and the HUD
                // timing restarts from the current clock.
                case 36:
                    if (scriptIndex == 0) {
                        loadResources(false);
                    }
                    beginTransition(false);
                    hudVisible = true;
                    fadeIn = false;
                    lastFrameTime2 = System.currentTimeMillis();
                    hintBoxX = script[pos + 1];
                    runMissionScript();
                    break;
                // With an id, removes only the first matching unit from the given list; with -1
                // the whole list is cleared. The next link is read before removeUnit so the walk
                // still works after unlinking.
                case 37:
                    if (script[pos + 2] != -1) {
                        short listIndex = script[pos + 1];
                        short unitId = script[pos + 2];
                        Sprite2 nextSprite;
                        for (Sprite2 sprite = spriteLists[listIndex]; sprite != null; sprite = nextSprite) {
                            nextSprite = sprite.next;
                            if (sprite.id >= 0 && sprite.id == unitId) {
                                removeUnit(listIndex, sprite);
                                break;
                            }
                        }
                    } else {
                        clearSpriteList(script[pos + 1], false);
                    }
                    runMissionScript();
                    break;
                // Argument 0 clears list 3 and reloads with true, 1 reloads with false, and any
                // other value only starts the transition.
                case 38:
                    statsPanelWidth = 0;
                    regionX = 0;
                    if (script[pos + 1] == 0) {
                        clearSpriteList(3, false);
                        loadResources(true);
                    } else if (script[pos + 1] == 1) {
                        loadResources(false);
                    }
                    beginTransition(false);
                    runMissionScript();
                    break;
                // Sets a tile and waits.
                case 40:
                    setSpriteTile(script[pos + 3], script[pos + 2]);
                    break;
                // The text becomes both status and a 4000 tip only when no tip is up; otherwise it
                // is dropped. The script waits either way.
                case 43:
                    if (tipPopup == 0) {
                        tipText = statusText = getString(script[pos + 1]);
                        tipPopup = 4000;
                    }
                    break;
                case 44:
                    pauseRequested = true;
                    break;
                // Adds seconds to the delay and restarts from zero if it had run out; an expired
                // timer and argument 5 give 5000. With no attack countdown the alert offset grows
                // the same way and the hint comes from argument 2.
                case 56:
                    if (delayTimer <= 0) {
                        delayTimer = 0;
                        alertOffset = 0;
                    }
                    delayTimer += script[pos + 1] * 1000;
                    if (attackTimer < 0) {
                        alertOffset += script[pos + 1] * 1000;
                        hintText = getString(script[pos + 2]);
                    }
                    runMissionScript();
                    break;
                // Cancels both the delay and the attack countdown, then continues.
                case 64:
                    delayTimer = 0;
                    attackTimer = -1;
                    runMissionScript();
                    break;
                // Starts a delay of the given seconds with an empty hint and input disabled, then
                // waits.
                case 72:
                    delayTimer = script[pos + 1] * 1000;
                    attackTimer = -1;
                    hintText = "";
                    alertOffset = 0;
                    hintShown = false;
                    inputEnabled = false;
                    break;
                // Starts a path step and resets cursorX3 and cursorY2 so the check at the top of
                // the loop can later begin the stage. Scripts whose index modulo 30 is 20 to 29
                // only set waitingForStage. The others suspend audio, copy cameraRotation into
                // currentMode and enter state 6. Both paths return without setting dirtyFlags.
                case 80:
                    hintTime = script[pos + 2];
                    cursorX3 = 0;
                    cursorY2 = -1;
                    setPathStep();
                    if (scriptIndex % 30 >= 20) {
                        waitingForStage = true;
                        bombType = 0;
                        return;
                    }
                    updateStatusBar();
                    audioSuspended = true;
                    currentMode = cameraRotation;
                    enterState(6);
                    return;
                // A fixed delay of 4000, with cursorY2 set back to -1.
                case 88:
                    delayTimer = 4000;
                    cursorY2 = -1;
                    break;
                // While fontLoaded is false, the action type and parameter come from the script;
                // once it is true the type is forced to 1. Type 20 also requests a repaint. The
                // script waits.
                case 96:
                    needsRedraw = true;
                    if (prevCommand != 96 && prevCommand != 144) {
                        bombType = 0;
                    } else {
                        bombType = 9;
                    }
                    dialogText = getString(script[pos + 1]);
                    messageTimer = 0;
                    if (!fontLoaded) {
                        actionType = script[pos + 2];
                        actionParam = script[pos + 3];
                    } else {
                        actionType = 1;
                    }
                    if (actionType == 20) {
                        repaintRequested = true;
                    }
                    break;
                // Sets a camera target, runs one script step and marks a map as pending. The
                // player's flags are reset unless bit 0x100 is set, and bits 0x40 and 0x80 are
                // always cleared before the refresh.
                case 112:
                    {
                        needsRedraw = true;
                        cameraScript = script[pos + 1];
                        cameraScriptPos = -1;
                        runScriptStep();
                        hasPendingMap = true;
                        if ((player.flags & 0x100) == 0) {
                            player.setFlags(0);
                        }
                        player.flags &= ~0xc0;
                        player.refresh();
                        break;
                    }
                // Shows a tip for argument 2 times 2000 (3 gives 6000) only if none is up, then
                // continues.
                case 128:
                    if (tipPopup == 0) {
                        tipText = getString(script[pos + 1]);
                        tipPopup = script[pos + 2] * 2000;
                    }
                    runMissionScript();
                    break;
                // originX and originY are the fixed-point position of the cell in arguments 2 and
                // 3. The player is first put 128 and 160 pixels (32768 and 40960) past it, and the
                // camera goes to the pixel midpoint for updateCamera before being set back to the
                // origin.
                case 160:
                    player.flags = 2;
                    riddenUnit = null;
                    currentTarget = null;
                    dirtyFlags = 255;
                    originX = computeX(script[pos + 3], script[pos + 2]);
                    originY = computeY(script[pos + 3], script[pos + 2]);
                    player.x = originX + 32768;
                    player.y = originY + 40960;
                    cameraX = (originX + player.x >> 8) / 2;
                    cameraY = (originY + player.y >> 8) / 2;
                    updateCamera();
                    cameraX = originX >> 8;
                    cameraY = originY >> 8;
                    // The player then moves to the cell in arguments 4 and 5, plus half of
                    // getTileFlagA or getTileFlagB shifted into fixed point; a value of 24 adds 12
                    // pixels, which is 3072.
                    player.x = computeX(script[pos + 5], script[pos + 4]) + (getTileFlagA(script[pos + 5], script[pos + 4]) / 2 << 8);
                    player.y = computeY(script[pos + 5], script[pos + 4]) + (getTileFlagB(script[pos + 5], script[pos + 4]) / 2 << 8);
                    fontLoaded = true;
                    openPanel(52, 68, 24, 24, 5, 2, 3000, 500);
                    runMissionScript();
                    break;
                // Delay and alert offset both become the given seconds in milliseconds, with
                // string 76 as the hint and no attack countdown. The script waits.
                case 168:
                    alertOffset = delayTimer = script[pos + 1] * 1000;
                    attackTimer = -1;
                    hintText = getString(76);
                    break;
                // Runs every entry of spawn queue spawnQueues[argument 1] in one go, then
                // continues the script.
                case 176:
                    {
                        short queueIndex = script[pos + 1];
                        short[] spawnQueue = spawnQueues[queueIndex];
                        Sprite2 sprite = null;
                        int tileY = 0;
                        short entryLength;
                        // Each queue entry starts with its length, followed by its kind and arguments.
                        for (int entry = 0; entry < spawnQueue.length; entry += entryLength) {
                            // entryLength counts the kind word and its arguments but not itself.
                            // Moving entry past the length word here lets the loop's entry +=
                            // entryLength land on the next length word. For example, a length of 7
                            // at 0 puts the kind at 1 and the next entry at 8.
                            entryLength = spawnQueue[entry];
                            entry++;
                            switch (spawnQueue[entry]) {
                                // Kind 0 is a type 6 unit in list 3 at the cell in arguments 2 and
                                // 3. Argument 6 picks extra flags and stats: 2 gives 35, 3 gives
                                // 400, and 5 gives 32000 together with flag 4.
                                case 0:
                                    {
                                        int tileX = (computeX(spawnQueue[entry + 3], spawnQueue[entry + 2]) >> 8) + getTileFlagA(spawnQueue[entry + 3], spawnQueue[entry + 2]) / 2;
                                        tileY = (computeY(spawnQueue[entry + 3], spawnQueue[entry + 2]) >> 8) + getTileFlagB(spawnQueue[entry + 3], spawnQueue[entry + 2]) / 2;
                                        sprite = obtainActor(3);
                                        short sheetIndex = coordTable[spawnQueue[entry + 1] * 3];
                                        short frame = coordTable[spawnQueue[entry + 1] * 3 + 1];
                                        sprite.init((byte) 6, tileX, tileY, spriteSheets[sheetIndex], frame, (byte) 1, 2051, 3300, 500, 40, -1);
                                        sprite.setGroup(spawnQueue[entry + 4]);
                                        if (spawnQueue[entry + 1] == 0) {
                                            sprite.flags |= 0x20;
                                        }
                                        sprite.attrs[8] = (byte) spawnQueue[entry + 5];
                                        if (spawnQueue[entry + 6] == 1) {
                                            sprite.flags |= 4;
                                        } else if (spawnQueue[entry + 6] == 2) {
                                            sprite.flags |= 0x4000;
                                            sprite.stats[1] = 35;
                                            sprite.stats[0] = 35;
                                        } else if (spawnQueue[entry + 6] == 3) {
                                            sprite.stats[1] = 400;
                                            sprite.stats[0] = 400;
                                            sprite.flags |= 0x10000;
                                        } else if (spawnQueue[entry + 6] == 4) {
                                            sprite.flags |= 0x8000;
                                        } else if (spawnQueue[entry + 6] == 5) {
                                            sprite.stats[1] = 32000;
                                            sprite.stats[0] = 32000;
                                            sprite.flags |= 4;
                                        }
                                        sprite.attrs[14] = (byte) spawnQueue[entry + 1];
                                        sprite.flags |= 0x100000;
                                        removeOverlaps(sprite);
                                        break;
                                    }
                                // Kind 1 is a type 7 unit. Its y first takes tileY from an earlier
                                // entry of this queue, or 0 if there is none, but moveToCell or
                                // moveToTile then places it. side is (argument 4 >> 2) ^ 2, so 4
                                // gives 3 and 0 gives 2.
                                case 1:
                                    {
                                        short sheetIndex = coordTable[spawnQueue[entry + 1] * 3];
                                        short frame = coordTable[spawnQueue[entry + 1] * 3 + 1];
                                        (sprite = obtainActor(3))
                                                .init((byte) 7, -1, tileY, spriteSheets[sheetIndex], frame, (byte) 1, 2051, 3300, 500, 40,
                                                spawnQueue[entry + 5]);
                                        if (spawnQueue[entry + 1] == 0) {
                                            sprite.flags |= 0x20;
                                        }
                                        sprite.attrs[6] = (byte) spawnQueue[entry + 6];
                                        short row = spawnQueue[entry + 3];
                                        short col = spawnQueue[entry + 2];
                                        int cellFlags = -1;
                                        int side = spawnQueue[entry + 4] >> 2 ^ 2;
                                        // Only a non-negative row and column are used to index
                                        // mapCells.
                                        if (row >= 0 && col >= 0) {
                                            cellFlags = mapCells[row][col * 7 + 2];
                                            sprite.setGroup(spawnQueue[entry + 4]);
                                            sprite.moveToCell(row, col, side);
                                        } else {
                                            sprite.setGroup(spawnQueue[entry + 4]);
                                            sprite.moveToTile(row, col);
                                        }
                                        sprite.refresh();
                                        sprite.attrs[15] = sprite.attrs[1];
                                        sprite.faceCell(row, col, side);
                                        // Heading in fixed point: attrs[1] of 2 gives (256 - 32)
                                        // << 8 = 57344, so each direction step is 16 of 256.
                                        sprite.heading = 256 - (sprite.attrs[1] << 4) << 8;
                                        // While audio is suspended, units line up by nextUnitId.
                                        // Each is pushed (id + 2) * spacing along the signs of its
                                        // direction, where spacing is twice its larger size. Odd
                                        // ids also shift by 1.5 times the smaller size with the
                                        // axes swapped. Example: id 0 with spacing 40 moves 80.
                                        // Stats 6 and 7 rise 10% for id 0, stay the same for id 1
                                        // and fall 10% for each id above 1.
                                        if (audioSuspended) {
                                            int minSize = Math.min(sprite.stats[4], sprite.stats[5]);
                                            int spacing = Math.max(sprite.stats[4], sprite.stats[5]) << 1;
                                            int dirX = Sprite2.directions[sprite.attrs[1] << 1] > 0 ? 1 : Sprite2.directions[sprite.attrs[1] << 1] == 0 ? 0 : -1;
                                            int dirY = Sprite2.directions[(sprite.attrs[1] << 1) + 1] > 0 ? 1
                                                    : Sprite2.directions[(sprite.attrs[1] << 1) + 1] == 0 ? 0 : -1;
                                            sprite.x += dirX * (nextUnitId + 2) * spacing;
                                            sprite.y += dirY * (nextUnitId + 2) * spacing;
                                            if ((nextUnitId & 1) != 0) {
                                                sprite.x += dirY * (minSize * 3) / 2;
                                                sprite.y += dirX * (minSize * 3) / 2;
                                            }
                                            sprite.stats[6] += (1 - nextUnitId) * (sprite.stats[6] / 10);
                                            sprite.stats[7] -= (nextUnitId - 1) * (sprite.stats[7] / 10);
                                            formationSlots[nextUnitId] = sprite;
                                        } else if (cellFlags != -1 && (cellFlags & 2 << (side << 1)) != 0) {
                                            short neighbor;
                                            byte neighborRow = (byte) ((neighbor = Sprite2.neighborCell(row, col, side)) >>> 8);
                                            short neighborCol;
                                            int dx;
                                            int dy;
                                            int step;
                                            if ((neighborCol = (short) (neighbor & 0xff)) >= 0 && neighborRow >= 0) {
                                                dx = Sprite2.cellX(neighborRow, neighborCol, side, 0) - sprite.x;
                                                dy = Sprite2.cellY(neighborRow, neighborCol, side, 0) - sprite.y;
                                                step = 0;
                                            } else {
                                                dx = 0;
                                                dy = 0;
                                                step = 5;
                                            }
                                            int blocked;
                                            // Slide towards the neighbouring cell until the sprite no longer overlaps another one.
                                            do {
                                                // Each pass adds dx * step / 5 on top of the last,
                                                // with step growing from 0, so the first pass only
                                                // tests the start. A dx of 100 moves 0, 20, 40, 60,
                                                // reaching 120 after step 3. The loop stops at the
                                                // first pass with no overlap in list 3, or after
                                                // step 5.
                                                sprite.x += dx * step / 5;
                                                sprite.y += dy * step / 5;
                                                blocked = 0;
                                                for (Sprite2 other = spriteLists[3]; other != null; other = other.next) {
                                                    if (other != sprite && other.overlaps(sprite)) {
                                                        blocked = 1;
                                                        break;
                                                    }
                                                }
                                            } while (++step <= 5 && blocked != 0);
                                        }
                                        sprite.attrs[8] = (byte) spawnQueue[entry + 5];
                                        sprite.attrs[14] = (byte) spawnQueue[entry + 1];
                                        removeOverlaps(sprite);
                                        break;
                                    }
                                // Kinds 2 and 3 are type 9 units in list 2. Kind 2 with frame -1
                                // uses frame 0 and 8 * 35 = 280 in place of 35. Kind 3 uses flag
                                // word 6145, which is kind 2's 2049 plus 0x1000.
                                case 2:
                                case 3:
                                    {
                                        int tileX = (computeX(spawnQueue[entry + 4], spawnQueue[entry + 3]) >> 8) + getTileFlagA(spawnQueue[entry + 4], spawnQueue[entry + 3]) / 2;
                                        tileY = (computeY(spawnQueue[entry + 4], spawnQueue[entry + 3]) >> 8) + getTileFlagB(spawnQueue[entry + 4], spawnQueue[entry + 3]) / 2;
                                        sprite = obtainActor(2);
                                        if (spawnQueue[entry] == 2) {
                                            sprite.init((byte) 9, tileX, tileY, spriteSheets[spawnQueue[entry + 1]],
                                                    spawnQueue[entry + 2] == -1 ? 0 : (int) spawnQueue[entry + 2], (byte) 1, 2049, levelParams[0],
                                                    85, (spawnQueue[entry + 2] == -1 ? 8 : 1) * 35, spawnQueue[entry + 7]);
                                        } else {
                                            sprite.init((byte) 9, tileX, tileY, spriteSheets[spawnQueue[entry + 1]], spawnQueue[entry + 2], (byte) 1, 6145,
                                                    levelParams[0], 85, 35, spawnQueue[entry + 7]);
                                        }
                                        sprite.attrs[3] = (byte) spawnQueue[entry + 5];
                                        // A non-negative argument 7 pauses the script by clearing
                                        // canJump, counts the unit in Sprite2.spawnCount (raised
                                        // from a negative value to 0 first) and leaves the unit
                                        // asleep.
                                        if (spawnQueue[entry + 7] >= 0) {
                                            canJump = false;
                                            if (Sprite2.spawnCount < 0) {
                                                Sprite2.spawnCount = 0;
                                            }
                                            Sprite2.spawnCount++;
                                            sprite.awake = false;
                                        }
                                        if (spawnQueue[entry + 2] == 1) {
                                            sprite.flags |= 0x20;
                                        }
                                        if (sprite.attrs[2] >= 0) {
                                            sprite.clearCooldown();
                                        }
                                        if (sprite.attrs[3] > 0) {
                                            sprite.attrs[8] = (byte) (sprite.attrs[3] - 1);
                                        }
                                        // Attach modes 0 and 2 clear flag 0x800, so such units get
                                        // no id at the end of the loop. Mode 2 before fontLoaded
                                        // also gets a stats[7] of 1536.
                                        sprite.attach((byte) spawnQueue[entry + 6], player);
                                        if (spawnQueue[entry + 6] == 0) {
                                            sprite.flags &= ~0x800;
                                        }
                                        if (spawnQueue[entry + 6] == 2) {
                                            sprite.flags &= ~0x800;
                                            if (!fontLoaded) {
                                                sprite.stats[7] = 1536;
                                            }
                                        }
                                        // Nine-word entries mark the unit with attrs[18] = 1,
                                        // which command 194 uses to remove it again.
                                        if (entryLength == 9) {
                                            sprite.attrs[18] = 1;
                                        }
                                        break;
                                    }
                                // Kind 4 is an item in list 0 whose stats[9] comes from argument
                                // 5. For an item with attrs[12] of 6 whose value cash already
                                // covers, it becomes 100; for example 500 with cash 800 becomes
                                // 100.
                                case 4:
                                    {
                                        int tileX = (computeX(spawnQueue[entry + 4], spawnQueue[entry + 3]) >> 8) + getTileFlagA(spawnQueue[entry + 4], spawnQueue[entry + 3]) / 2;
                                        tileY = (computeY(spawnQueue[entry + 4], spawnQueue[entry + 3]) >> 8) + getTileFlagB(spawnQueue[entry + 4], spawnQueue[entry + 3]) / 2;
                                        (sprite = obtainActor(0))
                                                .initItem((byte) 2, tileX, tileY, spriteSheets[spawnQueue[entry + 1]], spawnQueue[entry + 2], (byte) 0, 2048);
                                        sprite.stats[9] = spawnQueue[entry + 5];
                                        if (sprite.attrs[12] == 6 && cash >= sprite.stats[9]) {
                                            sprite.stats[9] = 100;
                                        }
                                        break;
                                    }
                                // Kind 5 finds a unit flagged 0x800 by id, first in list 2 and
                                // then in list 3, and makes it the focus. It takes attrs[2] from
                                // argument 2, pauses the script like kinds 2 and 3 when that is
                                // non-negative, turns type 6 into type 7 and clears attrs[16].
                                case 5:
                                    for (sprite = spriteLists[2]; sprite != null; sprite = sprite.next) {
                                        if ((sprite.flags & 0x800) != 0 && sprite.id == spawnQueue[entry + 1]) {
                                            focusUnit = sprite;
                                            break;
                                        }
                                    }
                                    if (sprite == null) {
                                        for (sprite = spriteLists[3]; sprite != null; sprite = sprite.next) {
                                            if ((sprite.flags & 0x800) != 0 && sprite.id == spawnQueue[entry + 1]) {
                                                focusUnit = sprite;
                                                break;
                                            }
                                        }
                                    }
                                    if (sprite != null) {
                                        sprite.attrs[2] = (byte) spawnQueue[entry + 2];
                                        if (sprite.attrs[2] >= 0) {
                                            canJump = false;
                                            if (Sprite2.spawnCount < 0) {
                                                Sprite2.spawnCount = 0;
                                            }
                                            Sprite2.spawnCount++;
                                            sprite.awake = false;
                                        }
                                        if (sprite.attrs[0] == 6) {
                                            sprite.attrs[0] = 7;
                                        }
                                        sprite.attrs[16] = 0;
                                    }
                                    // continue skips the id assignment at the end of the loop, so
                                    // the found unit keeps its id.
                                    continue;
                                // Kinds 6 and 7: across lists 0 to 3, the first unit flagged 0x800
                                // with the id loses flag 0x1000 for kind 7, or both 0x800 and
                                // 0x1000 for kind 6.
                                case 6:
                                case 7:
                                    {
                                        int found = 0;
                                        for (int listIndex = 0; listIndex < 4 && found == 0; listIndex++) {
                                            sprite = spriteLists[listIndex];
                                            while (sprite != null) {
                                                if ((sprite.flags & 0x800) == 0 || sprite.id != spawnQueue[entry + 1]) {
                                                    sprite = sprite.next;
                                                    continue;
                                                }
                                                if (spawnQueue[entry] == 7) {
                                                    sprite.flags &= ~0x1000;
                                                } else {
                                                    sprite.flags &= ~0x1800;
                                                }
                                                found = 1;
                                                break;
                                            }
                                        }
                                        // continue keeps the found unit's id, as for kind 5.
                                        continue;
                                    }
                                // Kinds 8 to 10 only store their argument.
                                case 8:
                                    unitLimit = spawnQueue[entry + 1];
                                    break;
                                case 9:
                                    materialScale = spawnQueue[entry + 1];
                                    break;
                                case 10:
                                    attackPositionY = spawnQueue[entry + 1];
                                    break;
                                // Kind 11 sets the rank and plays sound 11 when it rises. A rank n
                                // above 0 gives rankValue = rankTable[n - 1] + 10; rank 0 gives 0.
                                case 11:
                                    if (rankLevel < spawnQueue[entry + 1]) {
                                        playSound(11);
                                    }
                                    if ((rankLevel = spawnQueue[entry + 1]) > 0) {
                                        rankValue = rankTable[rankLevel - 1] + 10;
                                    } else {
                                        rankValue = 0;
                                    }
                                    dirtyFlags |= 0x10;
                                    break;
                                case 12:
                                    boxVisible = spawnQueue[entry + 1] == 1;
                                    break;
                                // Kind 13 hands control to a new type 4 unit. The old player is
                                // kept in savedPlayer after endStage gets its attrs[10] and
                                // attrs[9], which are then reset to 0 and -1. Player and camera
                                // switch to the new unit, with playerOnFoot false.
                                case 13:
                                    {
                                        int tileX = (computeX(spawnQueue[entry + 3], spawnQueue[entry + 2]) >> 8) + getTileFlagA(spawnQueue[entry + 3], spawnQueue[entry + 2]) / 2;
                                        tileY = (computeY(spawnQueue[entry + 3], spawnQueue[entry + 2]) >> 8) + getTileFlagB(spawnQueue[entry + 3], spawnQueue[entry + 2]) / 2;
                                        sprite = obtainActor(3);
                                        short sheetIndex = coordTable[spawnQueue[entry + 1] * 3];
                                        short frame = coordTable[spawnQueue[entry + 1] * 3 + 1];
                                        sprite.init((byte) 4, tileX, tileY, spriteSheets[sheetIndex], frame, (byte) 1, 2051, 3300, 500, 40, -1);
                                        sprite.setGroup(spawnQueue[entry + 4]);
                                        savedPlayer = player;
                                        endStage(player.attrs[10], player.attrs[9]);
                                        player.attrs[9] = 0;
                                        player.attrs[10] = -1;
                                        player = sprite;
                                        cameraTarget = sprite;
                                        playerOnFoot = false;
                                        sprite.refresh();
                                        sprite.attrs[14] = (byte) spawnQueue[entry + 1];
                                        sprite.flags |= 0x100000;
                                        removeOverlaps(sprite);
                                        break;
                                    }
                                // Kind 14 undoes kind 13 and needs the savedPlayer it saved. The
                                // temporary unit becomes type 6, and the saved player returns as
                                // type 5 with savedHealth, stats[1] of 100 and mode 1, at the cell
                                // in arguments 1 and 2.
                                case 14:
                                    {
                                        controlSwapped = false;
                                        player.attrs[0] = 6;
                                        player = savedPlayer;
                                        savedPlayer = null;
                                        cameraTarget = player;
                                        player.attrs[0] = 5;
                                        player.flags = 2;
                                        player.stats[0] = savedHealth;
                                        player.stats[1] = 100;
                                        player.mode = 1;
                                        int tileX = (computeX(spawnQueue[entry + 2], spawnQueue[entry + 1]) >> 8) + getTileFlagA(spawnQueue[entry + 2], spawnQueue[entry + 1]) / 2;
                                        tileY = (computeY(spawnQueue[entry + 2], spawnQueue[entry + 1]) >> 8) + getTileFlagB(spawnQueue[entry + 2], spawnQueue[entry + 1]) / 2;
                                        // tileX and tileY are pixels, so << 8 turns them into
                                        // fixed point; scrollTo then aims 64 and 80 pixels (16384
                                        // and 20480) less than the player's position.
                                        player.x = tileX << 8;
                                        player.y = tileY << 8;
                                        scrollTo(player.x - 16384, player.y - 20480);
                                        player.refresh();
                                        // The restored player gets a slot again and is marked with
                                        // attrs[10] = 1, the reverse of the reset in kind 13.
                                        player.attrs[9] = assignSlot((byte) 1, player);
                                        player.attrs[10] = 1;
                                        playerOnFoot = true;
                                        redraw();
                                        dirtyFlags |= 0xff;
                                        break;
                                    }
                                // Kind 15 changes a tile's state with false.
                                case 15:
                                    setTileState(spawnQueue[entry + 1], spawnQueue[entry + 2], false);
                                    break;
                                default:
                                    break;
                            }
                            // Each entry ending in break gives the unit held in sprite, if it has
                            // flag 0x800, the next id from nextUnitId.
                            if (sprite != null && (sprite.flags & 0x800) != 0) {
                                sprite.id = nextUnitId++;
                            }
                        }
                        // needsRedraw ends up false only if input is locked and a spawned unit has
                        // paused the script.
                        runMissionScript();
                        if (inputLocked && !canJump) {
                            needsRedraw = false;
                            break;
                        }
                        needsRedraw = true;
                        break;
                    }
                // Removes the given thousands from cash but never more than it holds: 2 with a
                // cash of 1500 removes 1500.
                case 184:
                    {
                        addCash(-Math.min(script[pos + 1] * 1000, cash));
                        refreshCashDisplay(true);
                        runMissionScript();
                        break;
                    }
                // Sets skipRequested and goes straight to the next entry through the loop, with no
                // recursion and no dirtyFlags.
                case 192:
                    skipRequested = true;
                    continue;
                // Locks input, menu and HUD for five transition steps. With the player on foot, the
                // player is released and the script waits; otherwise the loop moves on.
                case 193:
                    needsRedraw = true;
                    player.setTarget(0, player);
                    transitionSteps = 5;
                    inputEnabled = false;
                    inputLocked = true;
                    menuLocked = true;
                    hudLocked = true;
                    if (playerOnFoot) {
                        releaseActor(player);
                        return;
                    }
                    continue;
                // Unlocks input and removes the list 2 units marked by nine-word spawn entries. It
                // then continues the script before redrawing with every dirty flag set; states 5
                // and 6 get a second redraw.
                case 194:
                    {
                        needsRedraw = true;
                        inputEnabled = true;
                        inputLocked = false;
                        Sprite2 nextSprite;
                        for (Sprite2 sprite = spriteLists[2]; sprite != null; sprite = nextSprite) {
                            nextSprite = sprite.next;
                            if (sprite.attrs[18] == 1) {
                                removeUnit(2, sprite);
                            }
                        }
                        runMissionScript();
                        dirtyFlags |= 0xff;
                        if (gameState == 5 || gameState == 6) {
                            redraw();
                        }
                        redraw();
                        return;
                    }
                default:
                    break;
            }
            // Reached by every command that ends with break, including after a recursive call, so
            // the flag can be set more than once per chain.
            dirtyFlags |= 0x20;
            return;
        }
    }
}
