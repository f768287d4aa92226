/*
 * Runs the per-frame game logic for a full-screen canvas, with nearly all state held in static
 * fields that these methods read and write. updateGame2 is the frame entry point. It clamps the
 * player to the map and calls refreshSpawns to populate map blocks that come into view. It then
 * advances the selected mission's script once the current step's condition holds, decays the rank
 * counter, and dispatches to either updatePlaying or the throttle-and-steer control code. While an
 * alert or dialog is up it reloads the level instead. addRankProgress raises killCount and counter
 * and starts the grace period that the decay in updateGame2 later consumes.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends FullCanvas implements Runnable {
    /**
     * Rank gain per event, read at index * 5 + counter, so each event index has one row of five
     * values, one per rank.
     */
    private static int[] levelGainTable;
    /**
     * killCount needed to reach each rank. The decay loop compares against levelThresholds[counter
     * - 1] to decide when to drop a rank.
     */
    private static int[] levelThresholds;
    /**
     * Indexed by the current rank counter. The value is copied into aggressionThreshold every time
     * counter is set.
     */
    private static int[] doorTable;
    static byte[] coordBuffer;
    private static short[] blockTable;
    static short[] drawOffsets;
    static short[] gridY;
    static Graphics screenGraphics;
    /**
     * Per-key state read by sign: != 0 as active, > 0 and < 0 as two distinct states. Index 1, 6,
     * 12, 13 and 14 trigger separate actions.
     */
    private static byte[] keyStates;
    private static int fireKey;
    private static long frameClock;
    static long elapsedTime2;
    static long startTime;
    static int frameCounter;
    static byte gameMode2;
    static int[][] buildingData;
    private static short[][] itemSpawns;
    private static short[][] enemySpawns;
    static byte[][] cellData;
    static byte[][] actorLayers;
    private static byte[] configBytes;
    static boolean busy;
    static boolean minimapVisible;
    static boolean isRunning;
    static SpriteSheet[] sprites;
    static int countdown;
    static int cooldown;
    static int cameraOffsetX;
    static int cameraOffsetY;
    private static boolean cameraResetPending;
    private static boolean[] channelMuted;
    static Actor player;
    static Actor cursor;
    static boolean debugMode;
    private static byte fadeTop;
    private static byte cooldownA;
    static final int[] bestTimes;
    static short health;
    static short delayTicks;
    static int lastCollision;
    static Actor boss;
    static Actor anchor;
    static int counter;
    /**
     * Rank progress points, raised by addRankProgress and lowered by one for every 200 that
     * deathCount accumulates.
     */
    private static int killCount;
    /**
     * Negative values are a grace period (addRankProgress sets -2000). updateGame2 adds 128 per
     * frame while isRunning is false, and each 200 above zero costs one killCount.
     */
    private static int deathCount;
    static boolean autoAim;
    static boolean alertActive;
    static boolean cheatMode;
    static boolean exitRequested;
    private static boolean inCutscene;
    static short lastSelection;
    static boolean dialogOpen;
    private static int fallbackIndex;
    private static long lastMoveTime;
    /**
     * Four probe points stored as x,y pairs, so slot s uses entries 2s and 2s+1.
     */
    private static int[] spawnOffsets;
    private static int[] placeIndices;
    /**
     * refreshSpawns stores each probe's previous block index here before recomputing placeTypes,
     * so the two arrays together describe last frame and this frame.
     */
    private static int[] slotTimers;
    /**
     * Block index currently under each of the four probes.
     */
    private static int[] placeTypes;
    private static int cameraX;
    private static int cameraY;
    private static byte[] keyBindings;
    private static boolean bannerVisible;
    private static int alertTimer;
    /**
     * Bit mask of areas needing redraw. 4, 16 and 255 are set by this code, and 255 marks
     * everything.
     */
    public static int redrawFlags;
    private static int cursorColor;
    private static int barTotal;
    private static short[][] levelLayouts;
    private static short[][] scriptTable;
    static int selectedMission;
    private static int missionStep;
    static int gameMode;
    private static int focusX;
    private static int focusY;
    private static int boxW;
    private static int boxH;
    private static int markX;
    private static int markY;
    static boolean alternateMode;
    private static int bannerTimer;
    static boolean menuActive;
    static boolean fireHeld;
    private static Actor defaultActor;
    private static int hintCount;
    private static int guardCount;
    private static String statusText;
    static int dialogPhase;
    private static int extraLayers;
    /**
     * Two bits per mission cell, four cells per byte. The low bit means the cell's marker is
     * active, and starting a mission sets both bits.
     */
    private static byte[] bitFlags;
    static final Actor[] actorLists;
    private static int aggressionThreshold;
    static int cellWidth;
    static int cellHeight;
    private static int mapWidth;
    private static int mapHeight2;
    private static int cursorX2;
    private static int cursorY2;
    private static int cameraPixelX;
    private static int cameraPixelY;
    private static int scrollX;
    private static int scrollY;
    private static int scrollDeltaX;
    private static int scrollDeltaY;
    private static byte cameraMode;
    private static int eventArg;
    private static int eventTarget;
    private static int scriptDelay;
    static Actor cameraTarget;

    /**
     * Finds the block under each of four probe points around cameraPixelX/Y and spawns the enemy
     * and item actors of any block that newly came into view. Actors already alive for a block are
     * not spawned twice. Example: posX = 5000 << 8 with cellWidth 176 gives 5000 / 176 = 28, so
     * cameraX = 28 * 176 = 4928.
     */
    private static void refreshSpawns() {
        fallbackIndex = tileTypeAt(player.posX, player.posY);
        cameraX = (player.posX >> 8) / cellWidth * cellWidth;
        cameraY = (player.posY >> 8) / cellHeight * cellHeight;

        for (int slot = 0; slot < 4; ++slot) {
            // The addition binds tighter than the shift, so (cameraPixelX + offset) is shifted
            // into the 8-bit fractional position units used by tileTypeAt and blockIndexAt.
            int px = cameraPixelX + spawnOffsets[slot << 1] << 8;
            int py = cameraPixelY + spawnOffsets[(slot << 1) + 1] << 8;
            placeIndices[slot] = tileTypeAt(px, py);
            slotTimers[slot] = placeTypes[slot];
            placeTypes[slot] = blockIndexAt(px, py);

            // Nothing happens for a probe whose block is unchanged since the last call.
            if (slotTimers[slot] != placeTypes[slot]) {
                boolean dup = false;

                for (int k = 0; !dup && k < 4; ++k) {
                    // A block counts as already handled if any probe saw it last call, or if
                    // another probe sees it now. Lower slots already hold this call's value and
                    // higher slots still hold last call's, so a block reached by several probes
                    // spawns only once.
                    if (slotTimers[k] == placeTypes[slot]
                            || k != slot && placeTypes[k] == placeTypes[slot]) {
                        dup = true;
                    }
                }

                // Only a block that newly came into view gets its actors spawned
                if (!dup) {
                    int placeIdx = placeIndices[slot];
                    int tile = placeTypes[slot];
                    int mapIdx = placeIdx;
                    int offX = blockPixelX(tile);
                    int offY = blockPixelY(tile);

                    // Enemy spawn entries are triples (x, y, packed word). The packed word holds
                    // the kind in the low 8 bits and the direction from bit 8 up, and bit 14 is a
                    // temporary "already alive" mark.
                    if (enemySpawns != null && enemySpawns[mapIdx] != null) {
                        short[] entries = enemySpawns[mapIdx];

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
                                        sprites[2], rollOutcome(), (byte) 1, 3, 3300, 500, 40, -1);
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
                    if (itemSpawns != null && itemSpawns[mapIdx] != null) {
                        short[] entries = itemSpawns[mapIdx];

                        Actor actor;
                        for (actor = actorLists[0]; actor != null; actor = actor.next) {
                            if (actor.data[0] == 2 && (actor.flags & 2048) == 0
                                    && actor.zone != -1 && actor.zone >> 16 == tile) {
                                // The same marking as for enemies, but with a stride of four, so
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
    private static void updateGame2() {
        // Keeps the player between 1 and (map size - 1) shifted left 8 bits, so the later cell
        // lookups stay inside the map.
        player.posX = Math.max(1, player.posX);
        player.posX = Math.min(player.posX, mapWidth - 1 << 8);
        player.posY = Math.max(1, player.posY);
        player.posY = Math.min(player.posY, mapHeight2 - 1 << 8);
        refreshSpawns();
        // A negative selectedMission means no mission is active, and the whole step check is
        // skipped.
        if (selectedMission >= 0) {
            if (dialogPhase == 0) {
                boolean flag1;
                // Each case decides whether the current mission step is complete. Cases that leave
                // the switch by break, instead of jumping out of the labelled block, fall through
                // to flag1 = false.
                label884:
                {
                    label870:
                    switch (gameMode) {
                        case 1:
                        case 7:
                            // The step completes when an item can be used and the player overlaps
                            // the focus box, whose size boxW x boxH is shifted into position
                            // units.
                            flag1 = canUseItem() && player.overlapsRect(focusX, focusY, focusX + (boxW << 8), focusY + (boxH << 8));
                            break label884;

                        case 2:
                        case 4:
                        case 8:
                        case 10:
                            flag1 = canUseItem() && defaultActor == null;
                            if (flag1 && gameMode == 10) {
                                menuActive = false;
                            }
                            break label884;

                        case 6:
                            // Completes once defaultActor's progress index data[15] has passed the
                            // end of its cellData row data[2]. Its flag 2048 is then cleared
                            // (-2049 is ~2048) and it is released.
                            if (defaultActor.data[2] > 0 && defaultActor.data[15] >= cellData[defaultActor.data[2]].length) {
                                flag1 = canUseItem();
                                if (flag1) {
                                    defaultActor.flags &= -2049;
                                    defaultActor = null;
                                    menuActive = false;
                                }
                                break label884;
                            }
                            flag1 = false;
                            break label884;

                        case 9:
                            if (canUseItem()) {
                                // Any actor in list 2 that still has flag 2048 keeps the step
                                // open.
                                for (Actor actor = actorLists[2]; actor != null; actor = actor.next) {
                                    if ((actor.flags & 2048) != 0) {
                                        break label870;
                                    }
                                }
                                flag1 = true;
                                break label884;
                            }
                            break;

                        case 12:
                            if (canUseItem()) {
                                // The same check as case 9, but over actor list 3.
                                for (Actor actor = actorLists[3]; actor != null; actor = actor.next) {
                                    if ((actor.flags & 2048) != 0) {
                                        break label870;
                                    }
                                }
                                flag1 = true;
                                break label884;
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
                                scrollX = cameraTarget.getCenterX() - 16384;
                                scrollY = cameraTarget.getCenterY() - 16384;
                                scrollDeltaX = 0;
                                scrollDeltaY = 0;
                                resetCamera(scrollX, scrollY);
                                eventTarget = script.length;
                                flag1 = true;
                            } else if (eventTarget >= script.length) {
                                cameraMode = 0;
                                cameraTarget = player;
                                flag1 = true;
                            } else if (cameraMode == 2) {
                                flag1 = false;
                            } else {
                                // The opcode sits at eventTarget + 1. Opcode 0 waits, using up 128
                                // of scriptDelay per frame before advancing, while every other
                                // opcode advances at once.
                                switch (script[eventTarget + 1]) {
                                    case 0:
                                        scriptDelay -= 128;
                                        if (scriptDelay > 0) {
                                            flag1 = false;
                                        } else {
                                            flag1 = advanceScript();
                                        }
                                        break;

                                    default:
                                        flag1 = advanceScript();
                                        break;
                                }
                            }
                            if (flag1) {
                                alternateMode = false;
                                // 255 sets every redraw bit, so the whole screen repaints after
                                // the script.
                                redrawFlags = 255;
                                flag1 = true;
                            } else {
                                flag1 = false;
                            }
                            break label884;
                        }

                        case 50:
                        case 51:
                            flag1 = true;
                            break label884;

                        case 57:
                            // Completes when delayTicks has counted up to barTotal. Both are then
                            // reset so the bar does not trigger again.
                            if (delayTicks == barTotal) {
                                barTotal = -1;
                                delayTicks = 0;
                                flag1 = true;
                            } else {
                                flag1 = false;
                            }
                            break label884;

                        default:
                            break;
                    }
                    flag1 = false;
                }
                // busy is held true only around stepScript.
                if (flag1) {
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
        if (counter > 0) {
            // Marks the rank display for redraw on the last frame of the grace period, when
            // deathCount is within 128 of zero.
            if (deathCount < 0 && 128 >= -deathCount) {
                redrawFlags |= 16;
            }
            if (!isRunning) {
                // Each frame adds 128, and every full 200 removes one killCount. Starting from
                // -2000, deathCount is still negative after 16 frames (48 after 16 steps of 128),
                // and the first point is lost at frame 18 (304 → 104).
                deathCount += 128;
                for (; deathCount >= 200; deathCount -= 200) {
                    --killCount;
                    int k2 = counter;
                    // Drops rank while killCount is below the previous rank's threshold, so one
                    // lost point can lower several ranks.
                    for (; counter >= 1 && killCount < levelThresholds[counter - 1]; --counter) {
                        ;
                    }
                    if (counter <= 0) {
                        killCount = 0;
                        counter = 0;
                    }
                    // Only a real rank change triggers a redraw and a message, and no message is
                    // shown for rank 0.
                    if (k2 != counter) {
                        redrawFlags |= 16;
                        if (counter != 0) {
                            pushMessage((new StringBuffer()).append(ResourceArchive.getString(23)).append(counter).toString(), 0, false);
                        }
                    }
                    aggressionThreshold = doorTable[counter];
                }

            }
        }
        if (!alertActive && !dialogOpen) {
            // autoAim routes the frame through updatePlaying. Otherwise the throttle-and-steer
            // controls below run only while exitRequested is set.
            if (autoAim) {
                updatePlaying();
            } else if (exitRequested) {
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
                    defaultActor = null;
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
                    player.handleEvent(2, null);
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
                            boss = findTarget(player, 0, 6050);
                        } else {
                            player.flags &= -9;
                            player.data[5] = 0;
                        }
                    } else {
                        boss = null;
                        player.data[5] = 0;
                    }
                }
            }
        } else {
            // With an alert or dialog showing, the player stops. After more than 30 countdown
            // frames, or more than 10 if key 13 is in its < 0 state, the level reloads with full
            // health.
            boss = null;
            anchor = null;
            player.setSpeed(0);
            updateScrollTarget();
            if (countdown > 30 || countdown > 10 && keyStates[13] < 0) {
                if (alertActive) {
                    // The fade and cooldown values are taken from configBytes, with a different
                    // pair for alert and for dialog.
                    fadeTop = configBytes[10];
                    cooldownA = configBytes[9];
                } else if (dialogOpen) {
                    fadeTop = configBytes[8];
                    cooldownA = configBytes[7];
                }
                health = 100;
                loadLevel(true);
                return;
            }
        }
        // The camera follows the player except while a target is locked and the player is
        // stationary, when updatePlaying sets the scroll itself.
        if (boss == null || player.velX != 0 || player.velY != 0) {
            updateScrollTarget();
        }
    }

    /**
     * Handles the frame when updateGame2 routes through autoAim. While exitRequested is set, keys
     * drive the player directly: mission start, target choice, slot cycling, firing and movement.
     * Otherwise the player follows its chase or path target and control returns to the keys once
     * it is passed.
     */
    private static void updatePlaying() {
        if (exitRequested) {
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
                drawSelectionBox(cursorX2, cursorY2);
                return;
            }
            if (selectedMission == -1) {
                int idx;
                label1326:
                {
                    if (selectedMission < 0 && dialogPhase == 0) {
                        // Each layer owns 14 mission cells. The player starts a cell's mission by
                        // overlapping the 4608 x 3072 rectangle at that cell while its active bit
                        // is set.
                        if (extraLayers < 0) {
                            idx = -1;
                        } else {
                            idx = extraLayers * 14;
                            for (int cell = idx; cell < idx + 14; ++cell) {
                                int bits;
                                if (((bits = (bitFlags[cell / 4] & 255) >> (cell % 4 << 1) & 3) & 1) == 1) {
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
                                        break label1326;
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
                    bannerTimer = 0;
                    hintCount = 0;
                    guardCount = 0;
                    menuActive = true;
                    // Row 1 of the layout gives the mission's game mode, which the step check in
                    // updateGame2 switches on.
                    gameMode = levelLayouts[selectedMission][1];
                    int bit;
                    // Example: mission 5 on layer 1 is bit 19, so byte 4 and shift (19 % 4) * 2 =
                    // 6, and bits 6-7 of bitFlags[4] become 3.
                    int byteIdx = (bit = selectedMission + extraLayers * 14) / 4;
                    bitFlags[byteIdx] &= ~(3 << (bit % 4 << 1));
                    bitFlags[byteIdx] |= 3 << (bit % 4 << 1);
                    markX = -128;
                    markY = -128;
                    ResourceArchive.playSound(3);
                    stepScript();
                    busy = false;
                }
            }
            if (!inCutscene && exitRequested) {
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
                    player.setTargetPoint(anchor.getCenterX(), anchor.getCenterY());
                }
                // Key 12 advances the slot through 0-4, skipping slots whose bestTimes entry is
                // not positive. Slot 0 is always accepted.
                if (keyStates[12] < 0) {
                    boss = null;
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
                        boss = findTarget(player, 0, 110);
                    } else {
                        boss = findTarget(player, 0, 6050);
                    }
                    if (keyStates[6] != 0) {
                        if (player.data[3] == 0) {
                            // With key 6 active, slot 0 sends event 13 and sets debugMode, which
                            // disables key movement below. Other slots send event 4 and start the
                            // -30 cooldown when a target exists.
                            player.handleEvent(13, boss);
                            debugMode = true;
                        } else {
                            player.handleEvent(4, boss);
                            if (boss != null) {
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
                        debugMode = true;
                    }
                    player.updateSprite();
                    cooldown = -30;
                    applyRadialPush(player.posX, player.posY, 0, 6144, player);
                    if (player.data[3] == 4) {
                        player.data[3] = 0;
                    }
                }
                // The firing state and target lock end once cooldown passes 30.
                if ((boss != null || (player.flags & 8) != 0) && cooldown > 30) {
                    updateScrollTarget();
                    player.flags &= -25;
                    boss = null;
                    player.updateSprite();
                }
                // Reports rank event 10 while the locked target has flag 32 and is not of type 5.
                // addRankProgress only lets event 10 raise rank 0 to 1.
                if (boss != null && (boss.flags & 32) == 32 && boss.data[0] != 5) {
                    addRankProgress(10);
                }
                // Key 1 with a nearby actor hands movement over to chasing it. exitRequested is
                // cleared, so the next frames take the path-following branch.
                if (keyStates[1] < 0 && anchor != null) {
                    exitRequested = false;
                    player.setChaseTarget(anchor);
                    lastSelection = player.life;
                }
                byte key;
                label1294:
                {
                    // The first bound key that is active gives the direction and clears flag 1024.
                    // In debugMode no key is read and the player stops.
                    if (!debugMode) {
                        for (int k = 0; k < keyStates.length; ++k) {
                            if (keyBindings[k] >= 0 && keyStates[k] != 0) {
                                player.flags &= -1025;
                                key = keyBindings[k];
                                break label1294;
                            }
                        }
                    }
                    key = -1;
                }
                byte dir = key;
                if (key >= 0) {
                    if (dir != player.data[1]) {
                        lastMoveTime = frameClock;
                    }
                    // A direction change records the time, and drops the target if it no longer
                    // lies in the sector the player now faces.
                    if (boss != null && !isInSector(player, boss, dir)) {
                        boss = null;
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
                if (boss != null && player.velX == 0 && player.velY == 0) {
                    Actor target;
                    int bossX = (target = boss).getCenterX();
                    int bossY = target.getCenterY();
                    int playerX = player.posX;
                    int playerY = player.posY;
                    // Uses the midpoint of the player and target, then clamps it to within 30720
                    // of the player. Example: player 100000 and target 200000 give 133616, which
                    // is clamped to 130720.
                    scrollX = (bossX + playerX) / 2 - 16384;
                    scrollY = (bossY + playerY) / 2 - 16384;
                    scrollX = Math.min(scrollX, playerX + 32768 - 2048);
                    scrollY = Math.min(scrollY, playerY + 32768 - 2048);
                    scrollX = Math.max(scrollX, playerX - 32768 + 2048);
                    scrollY = Math.max(scrollY, playerY - 32768 + 2048);
                }
                player.update();
                cellPixelX(player.data[10], player.data[9]);
                return;
            }
            return;
        }
        // Flag 1024 follows a path. When flag 256 is set, there is no anchor and the target has
        // been passed, direct control returns with flags reset to 2.
        if ((player.flags & 1024) != 0) {
            player.update();
            cellPixelX(player.data[10], player.data[9]);
            updateScrollTarget();
            if ((player.flags & 256) != 0 && anchor == null && player.isPastTarget()) {
                exitRequested = true;
                player.flags = 2;
                player.updateSprite();
                return;
            }
            return;
        }
        // Without flag 1024, direct control also returns once no anchor remains and the target
        // point has been passed.
        if (anchor == null && player.isPastTarget()) {
            exitRequested = true;
            player.flags = 2;
            player.updateSprite();
            return;
        }
        player.update();
        cellPixelX(player.data[10], player.data[9]);
        if (anchor != null) {
            // While chasing, event 1 is sent toward the anchor every frame.
            player.handleEvent(1, anchor);
        }
    }

    /**
     * Adds rank progress for event index, which is ignored while channel 3 is muted, while not
     * running, or while player flag 0x8000 is set without autoAim. Index 12 always raises rank (up
     * to 4). Other indexes of 9 and above only raise rank 0 to 1, and lower indexes add
     * levelGainTable points until the threshold is met. Every rise sets the -2000 grace period
     * that updateGame2's decay counts down.
     */
    static void addRankProgress(int index) {
        if (channelMuted[3]) {
            return;
        }
        if (!autoAim && (player.flags & 0x8000) != 0) {
            return;
        }
        if (!isRunning) {
            return;
        }
        // Any progress clears accumulated decay, so a partial 200 toward losing a point is
        // forgotten.
        if (deathCount > 0) {
            deathCount = 0;
        }
        // Rank 5 takes no further progress.
        if (counter == 5) {
            return;
        }
        if (index >= 9) {
            if (index == 12) {
                ++counter;
                deathCount = -2000;
                counter = Math.min(counter, 4);
                redrawFlags |= 16;
                // killCount is set to the new rank's threshold, so decay has to remove points
                // before the rank can drop again.
                killCount = levelThresholds[counter];
                aggressionThreshold = doorTable[counter];
                return;
            }
            if (counter == 0) {
                counter = 1;
                deathCount = -2000;
                redrawFlags |= 16;
                // Rank 1 starts at 140 killCount, regardless of the table.
                killCount = 140;
                pushMessage((new StringBuffer()).append(ResourceArchive.getString(23)).append(counter).toString(), 0, false);
                aggressionThreshold = doorTable[counter];
                return;
            }
        } else if ((killCount += levelGainTable[index * 5 + counter]) >= levelThresholds[counter]) {
            if (counter == 0) {
                killCount = levelThresholds[counter] + 15;
            }
            ++counter;
            deathCount = -2000;
            redrawFlags |= 16;
            pushMessage((new StringBuffer()).append(ResourceArchive.getString(23)).append(counter).toString(), 0, false);
            aggressionThreshold = doorTable[counter];
            return;
        }
    }

}
