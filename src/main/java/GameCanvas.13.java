/*
 * Runs the mission and race layer of a 128x160 game screen. Each frame it draws zone arrows, rings
 * and pointers toward objectives. It reacts to object events by checking or advancing the current
 * mission, and it keeps a ranking of four racers. All state lives in static fields shared by every
 * method. World positions are fixed point values with 8 fractional bits, shifted down and offset
 * by scroll or camera values before drawing. A negative missionIndex means no mission is running;
 * the drawing methods then mark the chapter's available slots from the packed missionProgress
 * bits, which startMission snapshots so restoreMissionProgress can undo its marking.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    private static byte[] mapData;
    private static byte[] tileData;
    private static byte[] layerData;
    private static byte[] paletteData;
    private static int scrollLimitX;
    private static int scrollLimitY;
    private static short levelId;
    private static int loadStep;
    private static Player musicPlayer;
    private static int displayMode;
    static int gameState;
    private static String statusText;
    static Graphics screenGraphics;
    private static boolean soundEnabled;
    static long frameTime;
    private static long lastFrameTime;
    /**
     * One checkpoint table per route, picked by a racer's attributes[2]; updateRanking compares
     * its length with the racer's attributes[16].
     */
    static byte[][] checkpointTables;
    static int scrollX;
    static int scrollY;
    public static boolean paused;
    private static int markerX;
    private static int markerY;
    static Sprite2 player;
    static Sprite2 attacker;
    static Sprite2 selectedObject;
    static int pendingCount;
    static boolean conditionMet;
    static boolean cutsceneActive;
    static boolean dialogActive;
    private static byte missionFlag;
    private static int cameraX;
    private static int cameraY;
    private static IconSprite iconSprite;
    /**
     * Bits set here mark parts of the display as changed: 4 when the player's rank moves, 0x20
     * when a zone message is started.
     */
    public static int dirtyFlags;
    /**
     * Rows of the current chapter, indexed by slot within the chapter (0..29). Column 1 is the
     * mission type, columns 3 and 2 the tile position of its entry marker, column 4 an icon number
     * (negative for none), and later columns step flags.
     */
    private static short[][] missionTable;
    static int missionIndex;
    private static int missionStep;
    static int missionType;
    /**
     * Zone position in world units with 8 fractional bits, so zoneX >> 8 is the pixel column;
     * width and height are already in pixels.
     */
    private static int zoneX;
    private static int zoneY;
    private static int zoneWidth;
    private static int zoneHeight;
    /**
     * Values 255 and -1 mean no direction and select the ring or box outline; 0, 4 and 8 pick the
     * right, top and left edges for arrows, and any other value the bottom edge.
     */
    private static int zoneDirection;
    private static short zoneFlags;
    private static int flashX;
    private static int flashY;
    private static int flashWidth;
    private static int flashHeight;
    static boolean raceMode;
    static boolean finalPhase;
    private static byte progressLimit;
    /**
     * Highest progress of any racer other than the player; 127, the largest byte, is forced once a
     * racer has passed the end of its checkpoint table.
     */
    private static byte leaderProgress;
    private static byte playerRank;
    /**
     * Parallel with raceOrder: entry i is the progress of raceOrder[i], and sortRanking swaps both
     * arrays together so they stay paired.
     */
    static final byte[] raceProgress;
    static final Sprite2[] raceOrder;
    private static int missionTimer;
    private static int messageTimer;
    private static String messageText;
    private static int messageDuration;
    private static int animTick;
    static Sprite2 missionTarget;
    private static Sprite2 savedTarget;
    static int taggedCount;
    static int escortCount;
    static final Sprite2[] escorts;
    static int hintDelay;
    private static int missionPhase;
    private static int chapterIndex;
    /**
     * Two bits per mission slot, four slots per byte, with slot = chapterIndex * 30 + index;
     * startMission sets both bits of the slot it starts.
     */
    private static byte[] missionProgress;
    /**
     * Copy of missionProgress taken just before a mission marks its slot, so the marking can be
     * undone.
     */
    private static byte[] savedMissionProgress;
    static boolean hintsEnabled;
    /**
     * Heads of four singly linked object lists chained through Sprite2.next; the loops below walk
     * lists 0 to 3.
     */
    static final Sprite2[] objectLists;

    // True when none of the zone's flag conditions blocks it.
    private static boolean zoneConditionsMet() {
        // Each flag bit adds one blocking test: 2 blocks while conditionMet, 1 while it is not, 4
        // while the player's active state is nonzero, 8 while anything is pending, and 0x10 unless
        // the player is active with attributes[0] equal to 4.
        if ((zoneFlags & 2) == 2 && conditionMet || (zoneFlags & 1) == 1 && !conditionMet || (zoneFlags & 4) == 4 && player.getActiveState() != 0
                || (zoneFlags & 8) == 8 && pendingCount > 0 || (zoneFlags & 0x10) == 16 && (player.attributes[0] != 4 || (player.flags & 0x800) == 0)) {
            return false;
        }
        return true;
    }

    /**
     * Draws the in-world highlight for the running zone mission, or the pulsing entry rings of the
     * chapter's available missions when missionIndex is negative. Nothing is drawn in the final
     * phase, outside phase 0, or with a negative chapter. animTick grows by one on every call and
     * drives all the animation.
     */
    private static void drawZoneEffects() {
        animTick++;
        if (!finalPhase && missionPhase == 0 && chapterIndex >= 0) {
            if (missionIndex >= 0) {
                if (missionType == 40 || missionType == 4 || missionType == 8 || missionType == 88) {
                    // True only when zoneFlags holds no bits above the low five, since OR with
                    // 0x1f then leaves exactly 31; only then can the two tests below hide the
                    // zone.
                    boolean noExtraFlags = (zoneFlags | 0x1f) == 31;
                    boolean blockedByCondition = (zoneFlags & 2) == 2 && conditionMet;
                    boolean blockedByPlayer = (zoneFlags & 0x10) == 16 && (player.attributes[0] != 4 || (player.flags & 0x800) == 0);
                    if (noExtraFlags && (blockedByCondition || blockedByPlayer)) {
                        return;
                    }
                    int zoneLeft = zoneX >> 8;
                    int zoneTop = zoneY >> 8;
                    int screenX = zoneLeft + scrollX;
                    int screenY = zoneTop + scrollY;
                    // Skips drawing unless part of the zone overlaps the 128x160 screen area.
                    if (screenX < 128 && screenX + zoneWidth >= 0 && screenY < 160 && screenY + zoneHeight >= 0) {
                        if (zoneDirection != 255 && zoneDirection != -1) {
                            // Leaving out every tenth tick makes the arrows blink.
                            if (animTick % 10 != 0) {
                                // Direction 0, 4 and 8 give frames 6, 7 and 8; a direction of 12
                                // would give frame 9.
                                iconSprite.setFrame(6 + (zoneDirection >> 2));
                                // four arrows along the zone edge facing the direction
                                for (int k = 0; k < 4; k++) {
                                    if (zoneDirection == 0) {
                                        iconSprite.x = screenX + zoneWidth;
                                        // (2k+1)/8 places the four arrows at 1/8, 3/8, 5/8 and 7/8
                                        // of the edge; for a zone 40 pixels high the offsets are
                                        // 5, 15, 25 and 35.
                                        iconSprite.y = screenY + (k * 2 + 1) * zoneHeight / 8;
                                    } else if (zoneDirection == 8) {
                                        iconSprite.x = screenX;
                                        iconSprite.y = screenY + (k * 2 + 1) * zoneHeight / 8;
                                    } else if (zoneDirection == 4) {
                                        iconSprite.x = screenX + (k * 2 + 1) * zoneWidth / 8;
                                        iconSprite.y = screenY;
                                    } else {
                                        iconSprite.x = screenX + (k * 2 + 1) * zoneWidth / 8;
                                        iconSprite.y = screenY + zoneHeight;
                                    }
                                    iconSprite.draw(screenGraphics);
                                }
                            }
                        } else {
                            screenGraphics.setColor(16733695);
                            // Small zones get two circles of 12 and 10 pixels centred on a 10
                            // pixel box. For zoneWidth 10 the first starts at screenX - 1 and
                            // spans 12 pixels, so it just encloses the zone. Type 40 zones always
                            // use the rounded box.
                            if (missionType != 40 && zoneWidth <= 10) {
                                for (int k = 0; k < 2; k++) {
                                    drawArc(screenGraphics, screenX - 1 - ((10 - zoneWidth) >> 1) + k, screenY - 1 - ((10 - zoneHeight) >> 1) + k, 12 - (k << 1),
                                            12 - (k << 1), 0, 360);
                                }
                            } else {
                                for (int k = 0; k < 2; k++) {
                                    // Same centring for a 30 pixel box: rings of 32 and 30 pixels,
                                    // each inset by one pixel per pass.
                                    int left = screenX - 1 - ((30 - zoneWidth) >> 1) + k;
                                    int top = screenY - 1 - ((30 - zoneHeight) >> 1) + k;
                                    int height = 32 - (k << 1);
                                    int width = 32 - (k << 1);
                                    screenGraphics.drawRoundRect(left, top, width, height, 5, 5);
                                }
                            }
                        }
                    }
                    int flashScreenX = (flashX >> 8) + scrollX;
                    int flashScreenY = (flashY >> 8) + scrollY;
                    if (flashScreenX < 128 && flashScreenX + flashWidth >= 0 && flashScreenY < 160 && flashScreenY + flashHeight >= 0) {
                        if (animTick == 1 || animTick == 3) {
                            screenGraphics.setColor(16777215);
                            return;
                        }
                        if (animTick > 2) {
                            flashX = -1;
                            flashY = -1;
                            return;
                        }
                    }
                }
            } else {
                // Each chapter owns 30 consecutive slots of missionProgress, so chapter 1 covers
                // slots 30..59.
                int first = chapterIndex * 30;
                int end = first + 30;
                for (int slot = first; slot < end; slot++) {
                    // two bits per mission slot, the low bit marks it as available
                    if ((((missionProgress[slot / 4] & 0xff) >> (slot % 4 << 1)) & 1) == 1) {
                        short entryX = missionTable[slot - first][3];
                        short entryY = missionTable[slot - first][2];
                        // The table stores tile coordinates; the tileToWorld conversions yield
                        // fixed point world positions that are shifted by 8 below.
                        markerX = tileToWorldX(entryX, entryY);
                        markerY = tileToWorldY(entryX, entryY);
                        int left = markerX >> 8;
                        int top = markerY >> 8;
                        int screenX = left + scrollX;
                        int screenY = top + scrollY;
                        // 26 + 2 and 14 + 2 cover the 26x14 ellipse plus its offset rings when
                        // testing whether the marker overlaps the screen.
                        if (screenX <= 128 && screenX + 26 + 2 >= 0 && screenY <= 160 && screenY + 14 + 2 >= 0) {
                            // The angle wraps at 256, so the pulse repeats about every 43 ticks
                            // (256 / 6). It brightens the red and green parts of the colour, while
                            // blue stays at 255.
                            int pulse = sine(animTick * 6 & 0xff) * 255 / 256;
                            screenGraphics.setColor(127 + pulse / 2, 191 + pulse / 4, 255);
                            if (displayMode == 10) {
                                fillEllipse(screenGraphics, screenX, screenY, 26, 14);
                            } else {
                                for (int k = 0; k < 3; k++) {
                                    // Three nested rings of 26x14, 24x12 and 22x10, each shifted
                                    // one pixel in, drawn 6 pixels lower than the filled ellipse.
                                    drawArc(screenGraphics, screenX + k, screenY + k + 6, 26 - (k << 1), 14 - (k << 1), 0, 360);
                                }
                                int icon;
                                if ((icon = missionTable[slot - first][4]) >= 0) {
                                    // The icon bobs above the ring with a period of about 26 ticks
                                    // (256 / 10), its offset being 5/3 of the sine scaled down by
                                    // 256, plus 10.
                                    int iconY = screenY - (((5 * sine(animTick * 10 & 0xff) / 3) >> 8) + 10);
                                    // Table icon numbers are shifted by 2 to reach the sprite
                                    // frame, so entry 0 shows frame 2.
                                    icon += 2;
                                    iconSprite.setFrame(icon);
                                    iconSprite.x = screenX + 13;
                                    iconSprite.y = iconY + 14 + 4;
                                    iconSprite.draw(screenGraphics);
                                }
                            }
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Draws screen-edge pointers and blinking markers that guide the player to the current
     * objective. It draws nothing during cutscenes, dialogs, pause, the final phase, or when hints
     * are off. Pointer positions use cameraX/cameraY, unlike drawZoneEffects, which uses the
     * scroll values.
     */
    private static void drawObjectiveIndicators() {
        if (!finalPhase && missionPhase == 0 && chapterIndex >= 0 && !cutsceneActive && !dialogActive && !paused && hintsEnabled) {
            if (missionIndex >= 0) {
                if (missionType == 40 || missionType == 4 || missionType == 8 || missionType == 88) {
                    boolean noExtraFlags = (zoneFlags | 0x1f) == 31;
                    boolean blockedByCondition = (zoneFlags & 2) == 2 && conditionMet;
                    boolean blockedByPlayer = (zoneFlags & 0x10) == 16 && (player.attributes[0] != 4 || (player.flags & 0x800) == 0);
                    // The zone pointer is hidden under the same rule drawZoneEffects uses to hide
                    // the zone itself.
                    if (!noExtraFlags || !blockedByCondition && !blockedByPlayer) {
                        screenGraphics.setColor(16711935);
                        setClip(screenGraphics, 0, 0, 128, 160);
                        drawPointer((zoneX >> 8) - cameraX + zoneWidth / 2, (zoneY >> 8) - cameraY + zoneHeight / 2, true);
                    }
                    // The low four bits of frameTime ramp brightness from 0 to 255 and then wrap;
                    // for frameTime & 15 equal to 6 the value is 6 * 255 / 15 = 102.
                    int blink = (int) ((frameTime & 0xfL) * 255L / 15L);
                    screenGraphics.setColor(blink, 0, blink);
                    // 2048 is 8 pixels in fixed point, so the marker sits 8 pixels above the zone
                    // centre.
                    drawMarker(zoneX + (zoneWidth / 2 << 8), zoneY + (zoneHeight / 2 << 8) - 2048, true, false, false, true);
                    // Only type 40 combines the zone with a target, so it falls through to the
                    // target checks below.
                    if (missionType != 40) {
                        return;
                    }
                }
                // Targets only count while active (flag 0x800) and not already selected; types 2
                // and 42 without a target instead mark every matching enemy.
                if (missionTarget != null && (missionTarget.flags & 0x800) != 0 && missionTarget != selectedObject || missionTarget == null && (missionType == 2 || missionType == 42)) {
                    if (missionType != 1 && missionType != 2 && missionType != 3) {
                        screenGraphics.setColor(16776960);
                    } else {
                        screenGraphics.setColor(16776960);
                    }
                    setClip(screenGraphics, 0, 0, 128, 160);
                    int blink = (int) ((frameTime & 0xfL) * 255L / 15L);
                    if (missionTarget == null) {
                        if (missionType == 2 || missionType == 42) {
                            for (int list = 0; list < 4; list++) {
                                for (Sprite2 object = objectLists[list]; object != null; object = object.next) {
                                    // Marks each active non-player object whose attributes[0] is
                                    // 9, across all four lists, with a red pointer and a blinking
                                    // red marker.
                                    if ((object.flags & 0x800) == 2048 && object != player && object.attributes[0] == 9) {
                                        int centerX = object.getCenterX();
                                        int centerY = object.getCenterY();
                                        screenGraphics.setColor(16711680);
                                        drawPointer((centerX >> 8) - cameraX, (centerY >> 8) - cameraY, true);
                                        screenGraphics.setColor(blink, 0, 0);
                                        drawMarker(centerX, centerY - 2048, false, false, false, false);
                                    }
                                }
                            }
                        }
                    } else {
                        int centerX = missionTarget.getCenterX();
                        int centerY = missionTarget.getCenterY();
                        // Types 1 and 3 show the target in red, all others in yellow.
                        if (missionType != 1 && missionType != 3) {
                            screenGraphics.setColor(blink, blink, 0);
                        } else {
                            screenGraphics.setColor(blink, 0, 0);
                        }
                        drawPointer((centerX >> 8) - cameraX, (centerY >> 8) - cameraY, true);
                        drawMarker(centerX, centerY - 2048, false, false, false, missionType != 40);
                    }
                    return;
                }
                // Types 96 and 144 get no per-object markers.
                if (missionType == 96 || missionType == 144) {
                    return;
                }
                boolean markedOne = false;
                for (int list = 0; list < 4; list++) {
                    for (Sprite2 object = objectLists[list]; object != null; object = object.next) {
                        if ((object.flags & 0x800) == 2048 && object != player) {
                            if (missionType == 2 && object.attributes[0] == 9 || missionType == 3) {
                                screenGraphics.setColor(16711680);
                            } else {
                                screenGraphics.setColor(16776960);
                            }
                            setClip(screenGraphics, 0, 0, 128, 160);
                            int centerX = object.getCenterX();
                            int centerY = object.getCenterY();
                            // The pointer is kept back while hintDelay is positive and only ever
                            // points at the mission target.
                            if (hintDelay <= 0 && missionTarget == object) {
                                drawPointer((centerX >> 8) - cameraX, (centerY >> 8) - cameraY, true);
                            }
                            int blink = (int) ((frameTime & 0xfL) * 255L / 15L);
                            if (missionType == 2 && object.attributes[0] == 9 || missionType == 3) {
                                screenGraphics.setColor(blink, 0, 0);
                            } else {
                                screenGraphics.setColor(blink, blink, 0);
                            }
                            // The marker appears, once hintDelay has run out, for list 3 objects
                            // in types 32 and 40 when either nothing is selected and the object is
                            // the target, or the selection is something other than the target. In
                            // type 16 it appears for every list 0 object.
                            if (hintDelay <= 0 && ((selectedObject == null && object == missionTarget || selectedObject != null && selectedObject != missionTarget) && list == 3
                                    && (missionType == 32 || missionType == 40) || missionType == 16 && list == 0)) {
                                drawMarker(centerX, centerY - 2048, false, false, false, !markedOne && missionType != 40);
                            }
                            // Only the first active non-player object found passes true as the
                            // last drawMarker argument; every later object gets false.
                            if (!markedOne) {
                                markedOne = true;
                            }
                        }
                    }
                }
            } else {
                // With no mission running, every available slot in the chapter gets a light blue
                // pointer.
                int first = chapterIndex * 30;
                int end = first + 30;
                for (int slot = first; slot < end; slot++) {
                    if ((((missionProgress[slot / 4] & 0xff) >> (slot % 4 << 1)) & 1) == 1) {
                        short entryX = missionTable[slot - first][3];
                        short entryY = missionTable[slot - first][2];
                        int worldX = tileToWorldX(entryX, entryY) >> 8;
                        int worldY = tileToWorldY(entryX, entryY) >> 8;
                        screenGraphics.setColor(41215);
                        setClip(screenGraphics, 0, 0, 128, 160);
                        drawPointer(worldX - cameraX, worldY - cameraY, true);
                        // Shift binds looser than +, so this is (worldX + 12) << 8, turning the
                        // pixel position back into fixed point; the fifth argument is true for the
                        // chapter's last ten slots (20..29).
                        drawMarker(worldX + 12 << 8, worldY + 12 << 8, false, true, slot - first >= 20, false);
                    }
                }
            }
            return;
        }
    }

    /**
     * Called with a racer whose progress changed. A racer whose attributes[16] has reached the
     * length of its checkpoint table and exceeds progressLimit pins leaderProgress at 127.
     * sortRanking never lowers leaderProgress, so the value stays at 127.
     */
    public static void updateRanking(Sprite2 object) {
        if (object.attributes[16] >= checkpointTables[object.attributes[2]].length && object.attributes[16] > progressLimit) {
            leaderProgress = 127;
        }
        sortRanking();
    }

    // Sorts the racers by progress, highest first, and updates the player's rank.
    private static void sortRanking() {
        // Exchange sort of the four entries, highest first. For progress [3,5,2,5], pass 0 swaps
        // positions 0 and 1 to give [5,3,2,5]. Pass 1 swaps positions 1 and 3 to give [5,5,2,3].
        // Pass 2 swaps positions 2 and 3 to give [5,5,3,2]. Removed racers hold -1 and so sink to
        // the end.
        for (int i = 0; i < 3; i++) {
            for (int k = i + 1; k < 4; k++) {
                if (raceProgress[i] < raceProgress[k]) {
                    byte progress = raceProgress[i];
                    raceProgress[i] = raceProgress[k];
                    raceProgress[k] = progress;
                    Sprite2 racer = raceOrder[i];
                    raceOrder[i] = raceOrder[k];
                    raceOrder[k] = racer;
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            // leaderProgress only rises here, taking the best progress among non-player racers.
            if (raceOrder[i] != player && leaderProgress < raceProgress[i]) {
                leaderProgress = raceProgress[i];
            }
        }
        byte rank;
        // Requires the player to be in raceOrder; otherwise the scan runs past the four entries
        // and throws ArrayIndexOutOfBoundsException.
        for (rank = 0; raceOrder[rank] != player; rank++) {}
        if (playerRank != rank) {
            playerRank = rank;
            dirtyFlags |= 4;
        }
    }

    /**
     * Dispatches an event code for an object: first to every escort, then to the running mission's
     * rules. Deaths of escorts, of objects with flag 0x1000, or of final-phase enemies lead
     * straight to checkMission. Player events 1, 2 and 14 drive the mission types that finish on
     * those events. Deaths of other active objects are checked by mission type, and race mode
     * removes racers on event 8.
     */
    public static void onObjectEvent(Sprite2 object, int event) {
        // Escorts react even when no mission is running, before the missionIndex test below.
        if (escortCount > 0) {
            for (int i = 0; i < escortCount; i++) {
                if (event == 1) {
                    escorts[i].handleEvent(1, object);
                    escorts[i].flags &= ~0x200100;
                } else if (event == 2) {
                    escorts[i].handleEvent(514, object);
                    escorts[i].stopMoving();
                } else if (event == 4 && attacker != null && ((attacker.flags & 0x800) == 2048 || attacker.attributes[6] == 7 || attacker.attributes[6] == 5)) {
                    escorts[i].setBehavior((byte) 3, attacker);
                }
            }
        }
        if (missionIndex < 0) {
            return;
        }
        // A dead escort that was still active settles the mission at once.
        if (escortCount > 0 && object.health[0] <= 0) {
            for (int i = 0; i < escortCount; i++) {
                if (object == escorts[i] && (object.flags & 0x800) != 0) {
                    checkMission();
                    return;
                }
            }
        }
        if ((object.flags & 0x1000) == 4096 && object.health[0] <= 0) {
            checkMission();
            return;
        }
        if (finalPhase && (object.attributes[6] == 2 || object.attributes[6] == 3) && object.health[0] <= 0) {
            checkMission();
            return;
        }
        if (missionPhase != 0) {
            return;
        }
        short[] entry = missionTable[missionIndex];
        // entry[stepIndex + 1] holds the flags of the current step, so for missionStep 0 the flags
        // come from column 2 of the row.
        int stepIndex = missionStep + 1;
        if (object == player) {
            if (raceMode && event == 8) {
                checkMission();
                return;
            }
            switch (event) {
                case 1:
                    // Event 1 saves the target and event 2 restores it, so a target cleared
                    // between the two comes back.
                    savedTarget = missionTarget;
                    if (missionType == 32 && (object.flags & 0x800) != 0 && object == missionTarget) {
                        missionTarget = null;
                        nextObjective();
                        return;
                    }
                    if (missionType == 40 && (object.flags & 0x800) != 0 && object == missionTarget) {
                        missionTarget = null;
                    }
                    if (missionType == 33) {
                        missionTarget = null;
                        nextObjective();
                    }
                    break;
                case 2:
                    missionTarget = savedTarget;
                    // Only when the player is active with flag 0x4000 and inside the zone
                    // rectangle, whose size is converted to fixed point by shifting 8: it shows
                    // text 68 for 7000 and marks the player with flag 4.
                    if (missionType == 4 && (object.flags & 0x4000) != 0 && object.intersects(zoneX, zoneY, zoneX + (zoneWidth << 8), zoneY + (zoneHeight << 8))) {
                        messageTimer = 7000;
                        messageDuration = 7000;
                        messageText = getText(68);
                        object.flags |= 4;
                        dirtyFlags |= 0x20;
                    }
                    if (missionType == 34) {
                        missionTarget = null;
                        nextObjective();
                    }
                    break;
                case 14:
                    if (missionType == 41) {
                        // 16384 and 20480 are 64 and 80 pixels in fixed point, half of the 128x160
                        // area, so the camera is offset by half a screen from the player's
                        // position.
                        setCamera(player.x - 16384, player.y - 20480);
                        missionTarget = null;
                        nextObjective();
                    }
                    break;
                default:
                    break;
            }
        }
        // Below this point only active objects matter.
        if ((object.flags & 0x800) == 0) {
            return;
        }
        if (raceMode) {
            if (event == 8) {
                // A racer that gets event 8 leaves the race: its slot is emptied, its progress set
                // to -1 and the order re-sorted, which moves it to the end.
                for (int i = 0; i < raceOrder.length; i++) {
                    if (raceOrder[i] == object) {
                        raceOrder[i] = null;
                        raceProgress[i] = -1;
                        sortRanking();
                    }
                }
            }
            return;
        }
        switch (missionType) {
            case 1:
            case 2:
                if (object.health[0] <= 0) {
                    if (object == missionTarget) {
                        // A non-negative tagIndex means the target was counted in taggedCount, so
                        // the count drops and the tag is cleared.
                        if (object.tagIndex >= 0) {
                            taggedCount--;
                            object.tagIndex = -1;
                        }
                        missionTarget = null;
                    }
                    short stepFlags;
                    if (((stepFlags = entry[stepIndex + 1]) & 2) == 2 && conditionMet
                            || (stepFlags & 0x10) == 16 && (player.attributes[0] != 4 || (player.flags & 0x800) == 0)) {
                        checkMission();
                    }
                    // When all objectives are cleared while conditionMet is false, the player is
                    // stopped and sent event 2, and checkMission is not called from here.
                    if (objectivesCleared() && !conditionMet) {
                        player.velocityX = 0;
                        player.velocityY = 0;
                        player.handleEvent(2, null);
                        return;
                    }
                }
                return;
            case 4:
            case 32:
            case 40:
                // Only objects with both flag bits 0 and 1 set count as kills for these types.
                if ((object.flags & 3) == 3 && object.health[0] <= 0) {
                    if (object == missionTarget) {
                        missionTarget = null;
                    }
                    break;
                }
                return;
            case 8:
                // Type 8 only counts deaths of objects with attributes[0] equal to 6, and only
                // when the current step has flag 2.
                if (object.attributes[0] == 6 && object.health[0] <= 0 && (entry[stepIndex + 1] & 2) == 2) {
                    break;
                }
                return;
            default:
                return;
        }
        checkMission();
    }

    /**
     * Removes every object of one list and then empties its head. The second parameter is never
     * read.
     */
    private static void clearObjectList(int list, boolean force) {
        Sprite2 next;
        for (Sprite2 object = objectLists[list]; object != null; object = next) {
            // next is read before removeObject so the walk does not rely on the removed node's
            // link.
            next = object.next;
            removeObject(list, object);
        }
        objectLists[list] = null;
    }

    /**
     * Resets step, phase, timer and tag count, reads the type from column 1 of the row, and marks
     * the slot started by setting both of its bits. For chapter 1, index 7 gives slot 37, byte 9
     * and shift 2, so the mask is 0x0C.
     */
    private static void startMission() {
        missionStep = 0;
        missionPhase = 0;
        missionTimer = 0;
        taggedCount = 0;
        missionType = missionTable[missionIndex][1];
        int slot = missionIndex + chapterIndex * 30;
        int byteIndex = slot / 4;
        if (slot == 1) {
            missionFlag = 1;
        }
        // The snapshot is taken before the slot is marked, so restoreMissionProgress can return to
        // the state before this start.
        System.arraycopy(missionProgress, 0, savedMissionProgress, 0, missionProgress.length);
        missionProgress[byteIndex] &= ~(3 << (slot % 4 << 1));
        missionProgress[byteIndex] |= 3 << (slot % 4 << 1);
        flashX = -128;
        flashY = -160;
    }

    public static void restoreMissionProgress() {
        // Undoes every progress change made since the last startMission, including the slot
        // marking.
        System.arraycopy(savedMissionProgress, 0, missionProgress, 0, savedMissionProgress.length);
    }

    /**
     * Returns the first active object in the list with the given tagIndex and, unless type is
     * negative, the given attributes[0]; returns null when none matches.
     */
    public static Sprite2 findObject(int list, int type, int tag) {
        for (Sprite2 object = objectLists[list]; object != null; object = object.next) {
            if ((type < 0 || object.attributes[0] == type) && (object.flags & 0x800) == 2048 && object.tagIndex == tag) {
                return object;
            }
        }
        return null;
    }
}
