/*
 * Runs one screen of the game on a 128x128 FullCanvas. Each frame, updateAndRender first advances
 * counters and the key-sequence input. It then draws one of three things: the mission title, a
 * message box, or the live scene with camera scroll, shake, actors, explosions, health bars and
 * on-screen key hints. All state is static and shared: keyStates holds key presses (a value below
 * 0 is tested as pressed), viewX/viewY and scrollX/scrollY hold the camera in 8.8 fixed point, and
 * the cheat fields hold sequence progress. loadLevel must have placed player and the camera before
 * updateAndRender reads them.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布：负责画面绘制、镜头与作弊输入处理
 */
public final class Game extends FullCanvas implements Runnable {
    /**
     * Sprite used for all text; callers switch its palette with setPalette and return it to 0
     * afterwards.
     */
    private static Sprite font;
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
    /**
     * updateAndRender only goes on to collision and drawing when this is 7. drawBlankScreen uses
     * the other fill colour when it is 1.
     */
    private static int screenState;
    private static int shippingCount;
    private static boolean skippable;
    static Graphics screenGraphics;
    /**
     * Indexed 0..14, the same range handleCheatInput scans; a negative entry counts as pressed
     * this frame.
     */
    private static byte[] keyStates;
    static int sharedIndex;
    private static long effectTimer;
    private static long elapsedTime;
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
    static boolean fireHeld2;
    static Sprite[] sprites;
    /**
     * Frame counter raised every non-menu frame. Below 4 it drives the message box opening; it
     * also sets the alert clip size. It is jumped to 4 to skip the opening and set to 25 after a
     * skipped dialog.
     */
    static int keyInputCooldown;
    static int bulletSpawnInterval;
    static int actorGroupState;
    private static int hitFlashCount;
    static boolean flashPending;
    static int cameraOffsetX;
    static int cameraOffsetY;
    /**
     * Despite its name, this is the screen-shake countdown: startShakeEffect sets it to 14 and
     * resetShake sets it to -1 (off).
     */
    private static int isMenuAnimRunning;
    /**
     * Bit 1 is set once the grid key hint has been shown for 3200 ms, bit 2 once the rotated hint
     * has; while a bit is set, that hint is not drawn.
     */
    private static byte bannerTimer;
    private static boolean menuActive;
    private static boolean redrawNeeded;
    private static boolean cameraResetPending;
    private static int cameraShakeX;
    private static int cameraShakeY;
    private static boolean flickerState;
    /**
     * Number of cheatCode entries matched so far. While the unlock screen is open it instead holds
     * the chosen mission, 0..14. A value above 3 shows the cheat prompt and also stops the overlay
     * branch of updateAndRender.
     */
    private static int cheatProgress;
    /**
     * Per-option toggles flipped by cheat options and read through isCheatActive; entry 0 keeps
     * the mission-unlock screen open.
     */
    private static boolean[] channelMuted;
    private static byte[] cheatCode;
    private static byte[] cheatKeys;
    static Actor player;
    static Actor cursor;
    private static byte layout;
    private static byte levelIndex;
    private static byte companionType;
    /**
     * Packed per-slot values: cheat option 4 adds to the upper 16 bits and replaces the lower 16
     * bits with baseValues; slot 0 is reset from baseValues[0] in loadLevel.
     */
    static final int[] bestTimes;
    static short health;
    static int recordValue;
    private static long lastTimeMillis;
    static Actor boss;
    static Actor anchor;
    static int killCount;
    private static int deathCount;
    private static int hitCount;
    private static int displayScore;
    static boolean autoAim;
    static boolean alertActive;
    static boolean busy;
    static boolean exitRequested;
    private static boolean inCutscene;
    static boolean cheatMenuMode;
    private static int[] slotTimers;
    private static int[] placeTypes;
    private static int bangOnLeft;
    private static int finalPasswordLabel;
    private static boolean introAnimActive;
    private static int messageTimer;
    public static int fadeLevel;
    private static boolean cheatMode;
    private static boolean extraOne;
    private static boolean gameCleared;
    static int selectedMission;
    static int gameMode;
    static boolean letterboxActive;
    private static int messageCache;
    private static int progressValue;
    static boolean viewReady;
    private static Actor excludedActor;
    private static String menuOrigin;
    private static String statusText;
    private static int inputCount;
    static int dialogPhase;
    /**
     * Two bits per mission, four missions per byte, so 14 missions fill bytes 0..3: 2 is done, 1
     * is current, 0 is locked.
     */
    private static byte[] bitFlags;
    private static boolean closingDialog;
    static final Actor[] actorLists;
    private static int animStep;
    static int animPhase;
    private static int aggressionThreshold;
    static byte[] tempData;
    private static int mapWidth;
    private static int mapHeight;
    private static int lastCellX;
    private static int lastCellY;
    /**
     * Camera top-left in whole pixels, taken as viewX >> 8 and viewY >> 8; its negation becomes
     * cameraOffsetX/Y.
     */
    private static int cameraPixelX;
    private static int cameraPixelY;
    /**
     * Current camera position in 8.8 fixed point; scrollX/scrollY is the target it moves toward.
     */
    static int viewX;
    static int viewY;
    private static int scrollX;
    private static int scrollY;
    /**
     * Per-frame camera step; each unit moves the view by 128 (half a pixel), since it is shifted
     * left by 7.
     */
    private static int scrollDeltaX;
    private static int scrollDeltaY;
    /**
     * 0 follows the player with a dead zone; 2 is a scripted pan that becomes 3 once it reaches
     * the target.
     */
    private static byte cameraMode;
    static Actor defaultActor;

    /**
     * Order of one frame: counters and cheat input, then the overlay (title or message box), then
     * shake and clip, camera scroll, game logic, world drawing with shake offset, and finally the
     * menu check, camera recentre and renderFrame. When the overlay handles the frame, the method
     * returns early unless a menu is active.
     */
    private static void updateAndRender() {
        resetClip();
        if (!menuActive) {
            // Counters only advance outside menus; passing true lets all ten cheat options be
            // chosen.
            keyInputCooldown++;
            actorGroupState++;
            bulletSpawnInterval++;
            handleCheatInput(true);
        }
        drawScene: {
            // The unlock screen or the cheat prompt (cheatProgress above 3) replaces the overlay,
            // so control goes to the menuActive check instead of drawing the scene.
            if (!channelMuted[0] && cheatProgress <= 3) {
                // One-shot background repaint, cleared right after so it runs once per request.
                if (redrawNeeded) {
                    drawWrappedTiles(screenGraphics);
                    processBucket(1);
                    redrawNeeded = false;
                }
                int handled;
                overlay: {
                    // 开场任务标题
                    if (introAnimActive) {
                        // The title stays up while the timer is positive after losing 128 per
                        // frame; a start of 1280 shows it for 9 frames and reaches 0 on the 10th.
                        if ((messageTimer -= 128) > 0) {
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 128, 128);
                            font.setPalette(2);
                            font.drawTextById(screenGraphics, 369, 64, 59, 33);
                            font.setPalette(0);
                            // String id 370 plus the mission index picks the per-mission
                            // description.
                            font.drawTextBlockById(screenGraphics, 370 + selectedMission, 64, 69, 17, 118);
                            handled = 1;
                            break overlay;
                        }
                        introAnimActive = false;
                    }
                    // Message box branch. keyInputCooldown above 1 keeps the box from taking key
                    // input on the frame it opens.
                    if (menuOrigin != "" && dialogPhase == 0 && keyInputCooldown > 1) {
                        // Key 13 leaves the message for scene 9 and marks shippingCount with -1.
                        if (keyStates[13] < 0) {
                            menuActive = true;
                            changeScene(9);
                            shippingCount = -1;
                        }
                        if (keyStates[6] < 0) {
                            menuActive = true;
                            // The key is cleared so it acts only once. If the box is still
                            // opening, the press only finishes the animation by setting the
                            // cooldown to 4.
                            keyStates[6] = 0;
                            if (keyInputCooldown > 4) {
                                if (submitInput(false)) {
                                    handled = 1;
                                    break overlay;
                                }
                            } else {
                                keyInputCooldown = 4;
                            }
                        }
                        if (keyStates[14] < 0) {
                            if (keyInputCooldown > 4) {
                                // Calls submitInput(true) again and again until it returns true,
                                // then lets the overlay own the frame.
                                while (!submitInput(true)) {
                                }
                                handled = 1;
                                break overlay;
                            }
                            keyInputCooldown = 4;
                        }
                        resetClip();
                        if (selectedMission >= 0) {
                            font.setPalette(1);
                            font.drawText(screenGraphics,
                                    ResourceArchive.getString(45) + " " + (selectedMission + 1), 2, 4, 20);
                        }
                        drawMenuCursors(-1, -1, 367);
                        screenGraphics.setClip(0, 0, 128, 128);
                        // 提示框展开动画
                        if (keyInputCooldown < 4) {
                            int barHeight;
                            if (keyInputCooldown < 2) {
                                barHeight = 2;
                            } else {
                                barHeight = 25 * (keyInputCooldown - 2) / 2;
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
                            font.drawParagraph(screenGraphics, menuOrigin, 64, 90, 3, 124, inputCount, 3, false);
                            // The absolute value picks string 50+result. The sign and the special
                            // values 0, 3 and -13 decide how the icon and the name are placed.
                            int result = Math.abs(bangOnLeft);
                            resetClip();
                            screenGraphics.setColor(1275078);
                            int onRight = 0;
                            int showIcon = 0;
                            // Speakers 1..12 sit on the right: icon at x=105 and name
                            // right-aligned to 113. Otherwise the icon is at x=3 and the name
                            // starts at 47.
                            if (result > 0 && result < 13) {
                                onRight = 1;
                            }
                            // The icon shows only for 3 or 0, so the image index in the drawImage
                            // below is always 1 or 0.
                            if (bangOnLeft == 3 || bangOnLeft == 0) {
                                showIcon = 1;
                            }
                            // Mission 0 with speaker 3 hides the icon and sets finalPasswordLabel,
                            // which nothing in this method clears; later boxes keep drawing
                            // logoImages[2].
                            if (selectedMission == 0 && bangOnLeft == 3) {
                                showIcon = 0;
                                finalPasswordLabel = 1;
                            }
                            if (showIcon != 0) {
                                screenGraphics.drawImage(logoImages[bangOnLeft > 0 ? 1 : bangOnLeft],
                                        onRight == 0 ? 3 : 105, 39, 0);
                            }
                            String message = ResourceArchive.getString(result + 50);
                            if (showIcon != 0) {
                                // -13 suppresses the name text entirely.
                                if (bangOnLeft != -13) {
                                    font.drawTextById(screenGraphics, result + 50,
                                            onRight == 0 ? 47 : 113 - font.measureRange(message, 0, message.length()),
                                            59, 17);
                                }
                            } else if (bangOnLeft != -13) {
                                // Without an icon, the name is right-aligned to x=90 when the
                                // label image occupies the right side, and to 125 otherwise.
                                if (finalPasswordLabel > 0) {
                                    font.drawTextById(screenGraphics, result + 50,
                                            90 - font.measureRange(message, 0, message.length()), 59, 4);
                                } else {
                                    font.drawTextById(screenGraphics, result + 50,
                                            125 - font.measureRange(message, 0, message.length()), 59, 4);
                                }
                            }
                            if (finalPasswordLabel > 0) {
                                if (showIcon != 0) {
                                    screenGraphics.drawImage(logoImages[2], onRight == 1 ? 3 : 95, 37, 0);
                                } else {
                                    screenGraphics.drawImage(logoImages[2], 93, 37, 0);
                                }
                            }
                        }
                        handled = 1;
                    } else if (dialogPhase != 0) {
                        // The message countdown loses 128 per frame except at 5000, which holds
                        // the message. A skippable message jumps to -1 on key 14 and sets the
                        // cooldown to 25.
                        if (messageCache != 5000) {
                            messageCache -= 128;
                            if (keyStates[14] < 0 && skippable) {
                                messageCache = -1;
                                keyInputCooldown = 25;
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
            if (!menuActive) {
                return;
            }
        }
        // 屏幕震动
        if (!menuActive && isMenuAnimRunning >= 0) {
            isMenuAnimRunning--;
            flickerBackground();
            if (isMenuAnimRunning > 0 && !alertActive && !cheatMenuMode) {
                int shakeX = isMenuAnimRunning / 2 % 7;
                int shakeY = isMenuAnimRunning / 2 % 7;
                if ((isMenuAnimRunning & 1) == 1) {
                    shakeX = -shakeX;
                }
                if ((isMenuAnimRunning & 2) == 2) {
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
            drawMenuCursors(-1, -1, 367);
        } else if (selectedMission >= 0 && (progressValue >= 0 || dialogPhase == 0 && messageCache > 0)) {
            screenGraphics.setClip(0, 12, 128, 116);
        } else if (alertActive) {
            // 黑框收缩动画
            if (keyInputCooldown < 0) {
                keyInputCooldown = 0;
            }
            // Both sides shrink by 128*cooldown*3/30 around the centre. Cooldown 5 leaves a
            // 64-pixel square at (32,32); cooldown 10 or more leaves nothing visible.
            int clipWidth = Math.max(0, 128 - 128 * keyInputCooldown * 3 / 30);
            int clipHeight = Math.max(0, 128 - 128 * keyInputCooldown * 3 / 30);
            int clipX = 0 + (128 - clipWidth) / 2;
            int clipY = 0 + (128 - clipHeight) / 2;
            screenGraphics.setClip(0, 0, 128, 128);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 128);
            screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            screenGraphics.setClip(0, 0, 128, 128);
        }
        // 镜头向目标位置滚动
        if (!menuActive && gameMode != 54) {
            // Within 768 (3 pixels) of the target on both axes the camera stops stepping and a
            // scripted pan is marked finished.
            if (Math.abs(viewX - scrollX) < 768 && Math.abs(viewY - scrollY) < 768) {
                scrollDeltaX = 0;
                scrollDeltaY = 0;
                redrawView();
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
                        && Math.abs(viewX - player.getCenterX() + 16384) > 14336
                        || viewY > 2048 && viewY < (mapHeight - 128 - 1 << 8) - 2048
                        && Math.abs(viewY - player.getCenterY() + 16384) > 14336)) {
                    scrollDeltaX = 0;
                    scrollDeltaY = 0;
                    viewX = previousX;
                    viewY = previousY;
                }
                cameraPixelX = viewX >> 8;
                cameraPixelY = viewY >> 8;
                redrawView();
            }
        }
        cameraOffsetX = -cameraPixelX;
        cameraOffsetY = -cameraPixelY;
        if (!menuActive) {
            updateTimers();
            Actor.updatePhase();
            updateGame();
            updateGame2();
            // Any scene change made by the update calls leaves screenState off 7 and ends the
            // frame before drawing.
            if (screenState != 7) {
                return;
            }
            player.computeBoundingBoxes();
            player.collidesWith(actorLists[0], true, false);
            updateAllUnits();
        }
        // The shake offset applies to all world drawing and is undone before the menu check below.
        screenGraphics.translate(cameraShakeX, cameraShakeY);
        screenGraphics.setClip(0, 0, 128, 128);
        drawWrappedTiles(screenGraphics);
        screenGraphics.setClip(0, 0, 128, 128);
        drawHighlights();
        processBucket(0);
        processBucket(1);
        // Flag 0x100 draws the player again on top of the buckets already drawn.
        if ((player.flags & 0x100) != 0) {
            player.render();
        }
        // 玩家周围的方向按键提示
        if (exitRequested && !letterboxActive && !inCutscene && gameMode == 1) {
            // Grid hint: eight badges at 20-pixel offsets around the player for slots 0..8 except
            // the centre slot 4, labelled slot+1. Colour follows keyStates[slot+2]. It shows for
            // 3200 ms of summed elapsedTime, then bit 1 stops it.
            if ((bannerTimer & 1) == 0 && autoAim && selectedMission != -1 && !fireHeld2) {
                if (effectTimer < 3200L) {
                    for (int slot = 0; slot < 9; slot++) {
                        if (slot != 4) {
                            int color = keyStates[slot + 2] > 0 ? 16638723 : 16026921;
                            drawBadge((slot % 3 - 1) * 20, (slot / 3 - 1) * 20,
                                    (player.getCenterX() >> 8) + cameraOffsetX,
                                    (player.getCenterY() >> 8) + cameraOffsetY, color, slot + 1);
                        }
                    }
                    effectTimer += elapsedTime;
                } else {
                    bannerTimer |= 1;
                    effectTimer = 0L;
                }
            } else if ((bannerTimer & 2) == 0 && !autoAim && gameMode != 32) {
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
                                (player.getCenterX() >> 8) + cameraOffsetX,
                                (player.getCenterY() >> 8) + cameraOffsetY, color, slot + 1);
                    }
                    effectTimer += elapsedTime;
                } else {
                    bannerTimer |= 2;
                    effectTimer = 0L;
                }
            }
        }
        processBucket(2);
        // 爆炸动画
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
        // The boss bar shows when a boss exists and either player.data[3] is 0, or flag 8 is set
        // with a nonzero data[3] whose bestTimes slot is positive. hitFlashCount counts frames
        // shown and is reset when hidden.
        if (boss != null && (player.flags & 8) != 0 && player.data[3] != 0 && bestTimes[player.data[3]] > 0
                || player.data[3] == 0 && boss != null) {
            hitFlashCount++;
            if (player.data[3] == 4) {
                boss.drawSelection(16, hitFlashCount);
            } else if (flashPending) {
                // A pending flash caps the count at 8 and draws the bar once with the flash
                // colour, then clears the request.
                hitFlashCount = Math.min(8, hitFlashCount);
                boss.drawHealthBar(16777215, 6, hitFlashCount);
                flashPending = false;
            } else {
                boss.drawHealthBar(-1, 6, hitFlashCount);
            }
        } else {
            hitFlashCount = 0;
        }
        if (anchor != excludedActor && anchor != null) {
            anchor.drawIcon();
        }
        screenGraphics.translate(-cameraShakeX, -cameraShakeY);
        // Outside menus, key 13 opens scene 9 only with cheatMode set and no dialog or message
        // showing.
        if (!menuActive && keyStates[13] < 0 && dialogPhase == 0 && menuOrigin == "" && cheatMode) {
            menuActive = true;
            changeScene(9);
            return;
        }
        // One-shot recentre. The distance from the screen centre to the player beyond 10922 (about
        // 42.7 pixels) is removed. A distance of 15000 gives an offset of 4078, moving the camera
        // that far toward the player.
        if (cameraResetPending) {
            cameraResetPending = false;
            int distanceX = 16384 + (cameraPixelX << 8) - player.getCenterX();
            int distanceY = 16384 + (cameraPixelY << 8) - player.getCenterY();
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
                clampAndSetCamera((cameraPixelX << 8) - offsetX, (cameraPixelY << 8) - offsetY);
            }
        }
        // Mode 32 ends here without calling renderFrame.
        if (gameMode == 32) {
            return;
        }
        renderFrame();
    }

    static void startShakeEffect() {
        isMenuAnimRunning = 14;
    }

    private static void resetShake() {
        isMenuAnimRunning = -1;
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
        // 任务解锁界面
        if (channelMuted[0]) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 32, 128, 64);
            screenGraphics.setColor(16777215);
            screenGraphics.drawString("Mission unlocking", 64, 32, 17);
            screenGraphics.drawString("Unlock #" + (cheatProgress + 1), 64, 64, 17);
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
                    // 每个任务占两位：2 已完成，1 当前，0 未解锁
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
                        bitFlags[mission / 4] &= (byte) ~(3 << (mission % 4 << 1));
                        bitFlags[mission / 4] |= (byte) (state << (mission % 4 << 1));
                    }
                    channelMuted[0] = false;
                    cheatProgress = 0;
                    saveLoadRecord(true);
                    return;
                }
                if (keyStates[1] < 0) {
                    channelMuted[0] = false;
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
            screenGraphics.drawString("Press 0~9 for cheat", 64, 32, 17);
            screenGraphics.drawString("Press * for cancel", 64, 64, 17);
        }
        keyLoop: for (int key = 0; key < 15; key++) {
            if (keyStates[key] < 0) {
                // 输入完作弊序列后，再按键选择作弊项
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
                                    channelMuted[option] = true;
                                    cheatProgress = 1;
                                    for (int mission = 0; mission < 14; mission++) {
                                        int state = (bitFlags[mission / 4] & 0xff) >> (mission % 4 << 1) & 3;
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
                                    // either way also zeroes deathCount and killCount.
                                    channelMuted[option] = !channelMuted[option];
                                    if (option == 3) {
                                        deathCount = 0;
                                        killCount = 0;
                                    }
                                    break;
                                case 4:
                                    // 262144 is 4<<16: each slot gains 4 in its upper half and
                                    // takes baseValues in its lower half. For example, 0x00010007
                                    // becomes 0x00050000+base. Slot 1 then keeps only its lower
                                    // half.
                                    for (int slot = 1; slot < 5; slot++) {
                                        bestTimes[slot] += 262144;
                                        bestTimes[slot] &= ~0xffff;
                                        bestTimes[slot] += baseValues[slot];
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
        return channelMuted[index];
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
        alertActive = false;
        finishing = false;
        busy = false;
        exitRequested = true;
        inCutscene = false;
        cheatMenuMode = false;
        bulletSpawnInterval = 0;
        viewReady = true;
        cursor = null;
        letterboxActive = false;
        if (fullReset) {
            killCount = 0;
            deathCount = 0;
            hitCount = 0;
        }
        keyInputCooldown = 0;
        // 读取出生点
        byte level = levelIndex;
        // The spawn entry is three shorts per layout (x, y, direction) in the map row picked by
        // the low 5 bits of tempData[level], offset by that level's cell origin.
        int mapIndex = tempData[level] & 0x1f;
        short spawnX = mapIndices[mapIndex][layout * 3];
        short spawnY = mapIndices[mapIndex][layout * 3 + 1];
        short direction = mapIndices[mapIndex][layout * 3 + 2];
        int startX = spawnX + cellPixelX(level);
        int startY = spawnY + cellPixelY(level);
        // The spawn was read with the previous layout and levelIndex. Only after that are they
        // replaced from comingUp and the record saved.
        if (layout != comingUp[6] || levelIndex != comingUp[5]) {
            layout = comingUp[6];
            levelIndex = comingUp[5];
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
        bestTimes[0] = baseValues[0];
        normalizeTimes();
        // With a companion chosen, the spawned player becomes cursor. A pool-3 unit of that
        // companion type takes over as player, with auto-aim off. companionType then returns to
        // -1, so this applies to one load only.
        if (companionType >= 0) {
            applyAction((cursor = player).data[10], cursor.data[9]);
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
        defaultActor = player;
        // Centres the camera on the player (16384 is half the 128-pixel screen in 8.8). It runs
        // again after refreshSpawns.
        resetCamera(player.posX - 16384, player.posY - 16384);
        for (int slot = 0; slot < 4; slot++) {
            placeTypes[slot] = -1;
            slotTimers[slot] = -1;
        }
        refreshSpawns();
        resetCamera(player.posX - 16384, player.posY - 16384);
        animStep = 5;
        animPhase = 3;
        aggressionThreshold = doorTable[0];
        // Five enemy spawn attempts and one attempt per building slot 0..2.
        for (int count = 0; count < 5; count++) {
            trySpawnEnemy();
        }
        for (int building = 0; building < 3; building++) {
            trySpawnBuilding(building);
        }
        fadeLevel = 255;
        if (fullReset) {
            if (dialogPhase == 0) {
                selectedMission = -1;
                progressValue = -1;
                dialogPhase = 0;
                menuOrigin = "";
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
        if ((displayScore += value) > 999999999) {
            displayScore = 999999999;
        }
        if (displayScore < 0) {
            displayScore = 0;
        }
    }
}
