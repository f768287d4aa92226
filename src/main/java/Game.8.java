/*
 * Runs the per-mission level scripts of a game canvas and holds the shared static state those
 * scripts drive. stepScript walks the selected mission's record list in levelLayouts. Each
 * record's opcode changes the camera focus, timers, dialog text or actors, and opcode 64 runs a
 * sub-block from levelScripts that spawns or reconfigures units in the four actorLists. When the
 * records run out, finishScript writes completion into two-bit save slots and applies rewards from
 * scriptLevel, while abortLevel is the failure path. Both end in resetLevel, and countdown lets
 * only whichever comes first act. Cell positions come from layerF through levelTemplates, and
 * drawBadge draws a numbered marker whose sprite cell depends on the player's facing.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so every method reads and writes the same fields without a receiver.
 */
public final class Game extends FullCanvas implements Runnable {
    private static SpriteSheet font;
    /**
     * frames[0] is passed as a spawn argument by sub-command 2.
     */
    private static int[] frames;
    /**
     * Indexed by count - 1 when sub-command 11 sets count above zero.
     */
    private static int[] collisionTable;
    /**
     * Indexed by count in resetLevel to restore aggressionThreshold.
     */
    private static int[] aggressionTable;
    static short[] drawOffsets;
    static short[] gridY;
    /**
     * Set to 40 or 15 just before mode 32 pushes a timed message.
     */
    private static int messageTimeout;
    static Graphics screenGraphics;
    static int frameCounter;
    static byte stateId;
    /**
     * Per tile, seven ints per column; the entry at col * 7 + 2 holds bits that sub-command 1
     * tests against a side.
     */
    static int[][] buildingData;
    /**
     * Per layout, four shorts per cell: x, y, and a packed size with the width in the low byte and
     * the height in the high byte.
     */
    private static short[][] layerF;
    /**
     * Entries 6 and 5 are copied into fadeTop and fadeBottom when save slot 0 is completed.
     */
    private static byte[] configBytes;
    static boolean busy;
    static SpriteSheet[] sprites;
    static int dialogStyle;
    static int offsetX;
    static int offsetY;
    static Actor player;
    private static byte fadeTop;
    private static byte fadeBottom;
    static short viewFlags;
    static int viewTimer;
    static Actor selectedActor;
    static Actor targetActor;
    /**
     * Set by sub-command 11 and cleared by reward 6; it indexes collisionTable (one lower) and
     * aggressionTable.
     */
    static int count;
    private static int lastCollision;
    private static int displayScore;
    static boolean autoAim;
    private static int bannerOffset;
    private static int bonusPending;
    public static int R;
    private static int barTotal;
    private static boolean clearOnStart;
    private static boolean cheatMenuClosed;
    /**
     * Per mission, a run of records, each a length entry followed by that many values: the opcode
     * first, then its arguments.
     */
    private static short[][] levelLayouts;
    /**
     * Command blocks run by mode 64, in the same length-prefixed layout as levelLayouts.
     */
    private static short[][] levelScripts;
    /**
     * Per-mission reward records read by finishScript, in the same length-prefixed layout.
     */
    private static short[][] scriptLevel;
    /**
     * -1 when no script runs; stepScript then returns at once, and finishScript sets it back to
     * -1.
     */
    static int selectedMission;
    /**
     * Index of the length entry of the current record in the selected mission's script.
     */
    private static int missionStep;
    /**
     * Opcode of the current record, or -1 after resetLevel.
     */
    static int gameMode;
    /**
     * Focus box corner scaled by 256 (8 fractional bits), the same scale as cellPixelX; boxW and
     * boxH are unscaled.
     */
    private static int focusX;
    private static int focusY;
    private static int boxW;
    private static int boxH;
    private static short flags;
    /**
     * Copy of the previous focus box, taken by setFocusCell before it moves the focus.
     */
    private static int markX;
    private static int markY;
    private static int markW;
    private static int markH;
    static boolean alternateMode;
    /**
     * Script values are multiplied by 1000 before they are stored or added here; a finish or abort
     * sets 5000.
     */
    private static int bannerTimer;
    /**
     * -1 after a reset or after modes 17 and 18; mode 6 sets it to 1500 against a progressMax of
     * 3000.
     */
    private static int progressValue;
    private static String message;
    private static int progressMax;
    static boolean virtualHold;
    static int shakeAmount;
    private static int frame;
    private static Actor defaultActor;
    /**
     * Next routeId handed to spawned units that carry flag 0x800; it is only ever incremented.
     */
    private static int cellCount;
    private static int guardCount;
    /**
     * Units spawned in state 2 by sub-command 2; resetLevel returns them to state 0 and empties
     * the array.
     */
    private static Actor[] guards;
    private static String inputBuffer;
    private static String statusText;
    private static int inputCount;
    private static int dialogTextId;
    /**
     * 0 while a level runs; finishScript and abortLevel act only at 0 and make it non-zero (-1 on
     * abort), so only the first of them counts.
     */
    static int countdown;
    /**
     * Multiplied by 14 and added to the mission index to form the save slot.
     */
    private static int levelOffset;
    private static int dialogPhase;
    /**
     * Two bits per save slot, packed four slots to a byte.
     */
    private static byte[] userSave;
    private static boolean doMessage;
    /**
     * Heads of four actor lists, indexed 0 to 3, chained through Actor.next.
     */
    static final Actor[] actorLists;
    private static int animStep;
    static int animPhase;
    private static int aggressionThreshold;
    /**
     * Per tile; the low five bits choose the layerF layout.
     */
    static byte[] levelTemplates;
    private static int cursorX2;
    private static int cursorY2;
    private static int eventTarget;
    private static int eventArg;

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
                    defaultActor = null;
                    break scriptLoop;
                case 2:
                    defaultActor = findActor(0, 2, script[pos + 2]);
                    refocusActor();
                    break scriptLoop;
                case 4:
                    // Without this actor the level cannot go on, so it aborts and the script stops
                    // at this record.
                    if ((defaultActor = findActor(3, -1, script[pos + 1])) == null) {
                        abortLevel();
                        return;
                    }
                    refocusActor();
                    break scriptLoop;
                case 5:
                    setFocusCell(script[pos + 3], script[pos + 2]);
                    defaultActor = null;
                    break scriptLoop;
                case 6:
                    // Keeps an actor chosen by an earlier record; progress then starts half way,
                    // at 1500 of 3000.
                    if (defaultActor == null) {
                        defaultActor = findActor(3, -1, script[pos + 2]);
                    }
                    progressValue = 1500;
                    progressMax = 1500 << 1;
                    message = ResourceArchive.getString(33);
                    break scriptLoop;
                case 8:
                    defaultActor = findActor(2, -1, script[pos + 2]);
                    refocusActor();
                    break scriptLoop;
                case 9:
                case 12:
                    defaultActor = null;
                    focusX = -65535;
                    focusY = -65535;
                    break scriptLoop;
                case 10:
                    {
                        Actor target = findActor(3, -1, script[pos + 2]);
                        defaultActor = target;
                        target.flags |= 4;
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
                    virtualHold = false;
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
                        inputBuffer = ResourceArchive.getString(script[pos + 1]);
                        inputCount = 0;
                        bonusPending = script[pos + 3];
                        bannerOffset = script[pos + 2];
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
                        eventTarget = script[pos + 1];
                        eventArg = -1;
                        advanceScript();
                        alternateMode = true;
                        // The player's work, target, shield and death values and flags 0x1c0 are
                        // cleared before updateSprite, so the refreshed sprite reflects the
                        // cleared state.
                        player.workState = 0;
                        player.targetX = 0;
                        player.shield = 0;
                        player.deathTimer = 0;
                        player.flags &= ~0x1c0;
                        player.updateSprite();
                        break scriptLoop;
                    }
                case 52:
                    dialogPhase = script[pos + 2];
                    break scriptLoop;
                case 54:
                    // Drops the 8 fractional bits and adds the view offset. Note the argument
                    // order: the tile is argument 2 and the cell argument 1. Example: cellPixelX
                    // of 0x1400 gives 20 plus offsetX.
                    cursorX2 = (cellPixelX(script[pos + 2], script[pos + 1]) >> 8) + offsetX;
                    cursorY2 = (cellPixelY(script[pos + 2], script[pos + 1]) >> 8) + offsetY;
                    break scriptLoop;
                case 56:
                    shakeAmount = script[pos + 1];
                    break scriptLoop;
                case 57:
                    barTotal = script[pos + 1];
                    break scriptLoop;
                case 58:
                    (defaultActor = findActor(3, -1, script[pos + 1])).takeDamage(100);
                    defaultActor.elapsed = 5001;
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
                                        unit.spawn((byte) 5, spawnX, spawnY, sprites[2], CON_curID(), (byte) 1, unitFlags, 3300, 500, 40, -1);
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
                                                .spawn((byte) 6, spawnX, spawnY, sprites[2], CON_curID(), (byte) 1, 2051, 3300, 500, 40,
                                                commands[idx + 5]);
                                        if (commands[idx + 1] == 0) {
                                            unit.flags |= 0x20;
                                        }
                                        unit.data[6] = (byte) commands[idx + 6];
                                        short tile = commands[idx + 3];
                                        short col = commands[idx + 2];
                                        int building = buildingData[tile][col * 7 + 2];
                                        // Shift binds tighter than xor, so this is (argument 4 >>
                                        // 2) ^ 2. Direction 0 gives side 2, and direction 4 gives
                                        // side 3.
                                        int side = commands[idx + 4] >> 2 ^ 2;
                                        unit.setDirection(commands[idx + 4]);
                                        unit.setPosition(tile, col, side);
                                        unit.updateSprite();
                                        unit.data[14] = unit.data[1];
                                        unit.planTarget(tile, col, side);
                                        // Minus binds tighter than the shift, so this is (256 -
                                        // data[1] * 16) << 8. Example: data[1] = 4 gives 192 << 8
                                        // = 49152.
                                        unit.posOffsetZ = 256 - (unit.data[1] << 4) << 8;
                                        // Bit 2 << (side * 2) of the building entry marks a linked
                                        // side; only then is the unit nudged away from other
                                        // units.
                                        if ((building & 2 << (side << 1)) != 0) {
                                            short link;
                                            // The link's high byte gives nodeY and its low byte
                                            // nodeX. nodeX is always 0 to 255, so only a negative
                                            // high byte skips the node.
                                            byte nodeY = (byte) ((link = Actor.nodeLink(tile, col, side)) >>> 8);
                                            short nodeX;
                                            int deltaX;
                                            int deltaY;
                                            int step;
                                            if ((nodeX = (short) (link & 0xff)) >= 0 && nodeY >= 0) {
                                                deltaX = Actor.nodeOffsetX(nodeY, nodeX, side, 0) - unit.posX;
                                                deltaY = Actor.nodeOffsetY(nodeY, nodeX, side, 0) - unit.posY;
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
                                            unit.spawn((byte) 8, spawnX, spawnY, sprites[commands[idx + 1]], commands[idx + 2], (byte) 1, 2049, frames[0],
                                                    85, 35, commands[idx + 7]);
                                        } else {
                                            unit.spawn((byte) 8, spawnX, spawnY, sprites[commands[idx + 1]], commands[idx + 2], (byte) 1, 6145, frames[0],
                                                    85, 35, commands[idx + 7]);
                                        }
                                    } else if (commands[idx] == 2) {
                                        unit.spawn((byte) 8, spawnX, spawnY, sprites[commands[idx + 1]], commands[idx + 2], (byte) 1, 1, frames[0], 85, 35,
                                                commands[idx + 7]);
                                    } else {
                                        unit.spawn((byte) 8, spawnX, spawnY, sprites[commands[idx + 1]], commands[idx + 2], (byte) 1, 4097, frames[0], 85,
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
                                    // When data[11] is 6 and displayScore already reaches the
                                    // requested power, power is raised to 100.
                                    if (unit.data[11] == 6 && displayScore >= unit.power) {
                                        unit.power = 100;
                                    }
                                    break;
                                case 5:
                                    // Searches list 2 first, then list 3, for a flagged unit with
                                    // the given routeId; that unit becomes defaultActor and takes
                                    // data[2] from argument 2.
                                    for (unit = actorLists[2]; unit != null; unit = unit.next) {
                                        if ((unit.flags & 0x800) != 0 && unit.routeId == commands[idx + 1]) {
                                            defaultActor = unit;
                                            break;
                                        }
                                    }
                                    if (unit == null) {
                                        for (unit = actorLists[3]; unit != null; unit = unit.next) {
                                            if ((unit.flags & 0x800) != 0 && unit.routeId == commands[idx + 1]) {
                                                defaultActor = unit;
                                                break;
                                            }
                                        }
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
                                    animPhase = commands[idx + 1];
                                    break;
                                case 10:
                                    aggressionThreshold = commands[idx + 1];
                                    break;
                                case 11:
                                    // count indexes collisionTable one lower, so count 1 reads
                                    // entry 0, and a count of 0 clears lastCollision.
                                    if ((count = commands[idx + 1]) > 0) {
                                        lastCollision = collisionTable[count - 1];
                                    } else {
                                        lastCollision = 0;
                                    }
                                    R |= 0x10;
                                    break;
                                case 12:
                                    player.data[1] = 8;
                                    player.handleEvent(4, findTarget(player, 0, 6050));
                                    break;
                                case 13:
                                    defaultActor = null;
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
                            // cellCount, which sub-commands 5 and 6 later look up.
                            if (unit != null && (unit.flags & 0x800) != 0) {
                                unit.routeId = cellCount++;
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
     * Acts once per level, only while countdown is 0: it marks the mission completed, applies its
     * rewards, then resets the level.
     */
    private static void finishScript() {
        if (countdown == 0) {
            // rewards is read before selectedMission is set to -1 below; that -1 also makes later
            // stepScript calls return at once.
            short[] rewards = scriptLevel[selectedMission];
            int slot;
            // Save slot = mission + levelOffset * 14, stored four to a byte. Example: slot 5 is
            // byte 1, bits 2 and 3.
            int saveByte = (slot = selectedMission + levelOffset * 14) / 4;
            // two bits of save state per mission, 2 = completed
            userSave[saveByte] &= ~(3 << (slot % 4 << 1));
            userSave[saveByte] |= 2 << (slot % 4 << 1);
            // countdown 1 blocks a second finish or an abort; reward 0 may replace it with its own
            // value.
            countdown = 1;
            ResourceArchive.stopSound();
            // Only slot 0 (mission 0 with saveByte 0) copies the two config bytes into the fade
            // values.
            if (selectedMission == 0 && saveByte == 0) {
                fadeTop = configBytes[6];
                fadeBottom = configBytes[5];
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
                        // countdown; for example, argument 5 gives 50.
                        applyAction(6, rewards[idx + 1] * 10);
                        countdown = rewards[idx + 1] * 10;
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
                            userSave[unlocked / 4] &= ~(3 << (unlocked % 4 << 1));
                            userSave[unlocked / 4] |= 1 << (unlocked % 4 << 1);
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
     * Failure path: countdown -1 marks the abort and blocks finishScript; the texts are cleared
     * and the level reset, while the save data is left unchanged.
     */
    static void abortLevel() {
        if (countdown == 0) {
            countdown = -1;
            ResourceArchive.stopSound();
            bannerTimer = 5000;
            inputBuffer = "";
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
                    guards[idx].handleEvent(2, null);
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
        defaultActor = null;
        progressValue = -1;
        alternateMode = false;
        dialogStyle = 0;
        animStep = 5;
        animPhase = 3;
        // aggressionThreshold returns to the table value for the current count, undoing changes
        // made by sub-command 10.
        aggressionThreshold = aggressionTable[count];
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
        boxW = layerF[layout][(col << 2) + 2] & 0xff;
        boxH = layerF[layout][(col << 2) + 2] >> 8 & 0xff;
    }

    /**
     * Returns the cell's x scaled by 256: the cell's offset inside its layout plus the tile's
     * block x. Example: offset 10 and block x 96 give (10 + 96) << 8 = 27136.
     */
    static int cellPixelX(int tile, int col) {
        return (layerF[levelTemplates[tile] & 0x1f][col << 2] << 8) + (blockPixelX(tile) << 8);
    }

    /**
     * Same as cellPixelX, but using the second of the cell's four entries and the tile's block y.
     */
    static int cellPixelY(int tile, int col) {
        return (layerF[levelTemplates[tile] & 0x1f][(col << 2) + 1] << 8) + (blockPixelY(tile) << 8);
    }

    /**
     * Unscaled width from the low byte of the cell's packed size, read as in setFocusCell.
     */
    private static int cellWidth(int tile, int col) {
        return layerF[levelTemplates[tile] & 0x1f][(col << 2) + 2] & 0xff;
    }

    private static int cellHeight(int tile, int col) {
        return layerF[levelTemplates[tile] & 0x1f][(col << 2) + 2] >> 8 & 0xff;
    }

    /**
     * Turns the actor's centre and 8-bit fixed-point size into the focus box corner and an
     * unscaled box size. Example: centre 0x5000 and width 0x1000 give focusX 0x4800 and boxW 16.
     */
    private static void refocusActor() {
        if (defaultActor != null) {
            focusX = defaultActor.getCenterX();
            focusY = defaultActor.getCenterY();
            boxW = defaultActor.width >> 8;
            boxH = defaultActor.height >> 8;
            focusX -= defaultActor.width / 2;
            focusY -= defaultActor.height / 2;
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
    private static void drawBadge(int x, int y, int magWidth, int magHeight, int color, int val) {
        screenGraphics.setColor(color);
        int badgeX = x + magWidth - 4;
        int badgeY = y + magHeight - 4;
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
}
