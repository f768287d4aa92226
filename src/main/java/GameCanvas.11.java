/*
 * Draws the game's heads-up display onto a 128×160 screen and keeps the ammo, weapon, dialog and
 * radar state behind it, all held in static fields. drawHud is the main painter. It shows a
 * loading or waiting band, or the lives, score, notice box, weapon counter, speed gauge, radar and
 * mission bar, and it hands over to drawOverlay when a dialog or overlay owns the screen. The
 * dirtyFlags bitmask is shared by every painter: each one sets bits for the regions it changed,
 * and drawHud clears or carries those bits at the end of each pass. drawRadar walks objectLists
 * and markers and maps each point through drawRadarDot onto either the small radar box or the map
 * view.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    static int speedDivisor;
    private static int[] valueTable;
    private static byte[] levelBytes;
    private static byte[] tileBytes;
    private static byte[] mapBytes;
    private static byte[] layerBytes;
    static byte[] sharedBytes;
    private static byte[] ammoRefill;
    static short[] shortTable;
    private static int gameCounter;
    private static short auxShort;
    private static int[] auxInts;
    private static Player musicPlayer;
    private static int mode;
    static boolean optionFlag;
    private static Sprite spareSprite;
    private static boolean stateFlag;
    private static boolean resetFlag;
    private static boolean exitFlag;
    private static int mapOriginX;
    private static int mapOriginY;
    static Graphics screenGraphics;
    static byte[] slotActive;
    private static boolean drawFlag;
    static long frameCount;
    private static long lastTime;
    static int[][] markers;
    static short[][] objectLists;
    static Sprite[] sprites;
    static int loadProgress;
    public static boolean radarMode;
    public static boolean overlayMode;
    private static boolean showSoftkey;
    private static boolean[] cheats;
    static Entity hero;
    // Per weapon: low 16 bits hold the loaded ammo, high 16 bits the spare clips.
    static final int[] ammo;
    static Entity target;
    static int lives;
    private static int hitTimer;
    static int score;
    static boolean onFoot;
    static boolean loading;
    static boolean targetHidden;
    static boolean waiting;
    static boolean radarHidden;
    private static int cameraX;
    private static int cameraY;
    private static byte[] slotTargets;
    private static Icon icon;
    private static Icon lifeIcon;
    private static Sprite bigFont;
    private static Sprite font;
    private static String[] messages;
    private static int[] messageState;
    private static int messageCount;
    private static int messageTimer;
    /**
     * Bitmask of HUD regions to repaint. The value 255 means the whole bottom bar, bit 4 the
     * weapon counter area, 0x100 a low-health pulse that drawHud turns into bit 2 on the next
     * pass, and 0x200 is set while the red warning border is drawn.
     */
    public static int dirtyFlags;
    static boolean showMarkers;
    private static boolean fullRedraw;
    private static boolean messageDone;
    private static int redrawTimer;
    public static boolean hideNotice;
    private static int phase;
    private static int phaseTime;
    private static short[][] missionSteps;
    static int mission;
    private static int missionStep;
    static int missionAction;
    static boolean dialogOpen;
    static boolean menuOpen;
    static boolean conversation;
    private static byte menuIndex;
    private static int missionProgress;
    private static int missionTimer;
    private static String missionLabel;
    private static int missionTotal;
    private static boolean showMissionBar;
    private static String dialogText;
    private static int dialogScroll;
    static int noticeTime;
    static String noticeText;
    private static int overlayState;
    /**
     * Indexed by the low 4 bits of an object's marker word; a zero entry keeps that kind of object
     * off the radar.
     */
    private static final byte[] markerVisible;
    private static int failCount;
    static boolean hudEnabled;
    private static boolean radarSuppressed;
    private static byte pageIndex;
    private static byte pageCount;
    static int radarScaleX;
    static int radarScaleY;
    /**
     * Each entry's low 5 bits pick the objectLists slot that drawRadar scans for that zone.
     */
    static byte[] zones;
    /**
     * Pixel size of one map cell in the map view (mode 10), used by drawRadarDot to scale world
     * positions.
     */
    private static int cellWidth;
    private static int cellHeight;

    /**
     * Returns the target of the first slot that is active and has a non-negative target, or -1.
     * Slots are only checked while the HUD is enabled and either no notice is showing or no
     * mission is running. Finding a slot also clears hero flag 0x400 unless the hero reports being
     * locked.
     */
    private static int nextSlotTarget() {
        if (hudEnabled && (noticeTime <= 0 || noticeTime > 0 && mission < 0)) {
            for (int slot = 0; slot < slotActive.length; slot++) {
                if (slotTargets[slot] >= 0 && slotActive[slot] != 0) {
                    if (!hero.isLocked(false)) {
                        hero.flags &= ~0x400;
                    }
                    return slotTargets[slot];
                }
            }
        }
        return -1;
    }

    private static boolean isDialogBlocking() {
        // Only an active mission can block. A pending event is resumed first when no overlay is
        // up, and the result is then just whether the dialog is still open.
        if (mission >= 0) {
            if (overlayState == 0 && hasPendingEvent()) {
                resumeGame();
            }
            if (dialogOpen) {
                return true;
            }
        }
        return false;
    }

    public static void refillAmmo() {
        // Weapon 0 is never refilled; only slots 1 to 5 hold packed ammo.
        for (int weapon = 1; weapon < 6; weapon++) {
            int value;
            // Empty weapon with spare clips left: take one clip and reload.
            if (((value = ammo[weapon]) & 0xffff) == 0 && (value & ~0xffff) != 0) {
                // Example: ammo 0x00020000 (2 clips, 0 loaded) drops one clip to 0x00010000, then
                // adds ammoRefill[weapon]. A refill of 30 gives 0x0001001E, which is 1 clip and 30
                // rounds.
                ammo[weapon] = ((value - 65536) & ~0xffff) + ammoRefill[weapon];
            }
        }
    }

    /**
     * Steps the hero's weapon slot (state[3]) by step modulo 6, skipping weapons whose packed ammo
     * is not positive. Returns true only when slot 5 is selected, after useSpecialWeapon has run.
     */
    private static boolean cycleWeapon(int step) {
        if ((hero.flags & 8) == 8) {
            hero.flags &= ~8;
        }
        byte previous = hero.state[3];
        do {
            hero.state[3] += step;
            hero.state[3] %= 6;
        } while (hero.state[3] != 0 && ammo[hero.state[3]] <= 0 && previous != hero.state[3]);
        dirtyFlags |= 4;
        // Coming back to the starting slot means nothing else had ammo, so the hero falls back to
        // slot 0.
        if (hero.state[3] == previous) {
            hero.state[3] = 0;
        }
        if (hero.state[3] == 5) {
            useSpecialWeapon();
            return true;
        }
        return false;
    }

    /**
     * Fills the box with 2-pixel strips that run from nearColor at the far edge (bottom or right)
     * to farColor, with channel steps kept in 8.8 fixed point. Width (or height when vertical)
     * must be at least 2, or steps is zero and the division throws.
     */
    private static void drawGradientBar(Graphics graphics, int x, int y, int width, int height, int farColor, int nearColor, boolean vertical) {
        int steps = width / 2;
        if (vertical) {
            steps = height / 2;
        }
        // Example: a red difference of 100 over 21 steps gives (100<<8)/21 = 1219. The last strip
        // adds 1219*21/256 = 99, so truncation can stop one shade short of farColor.
        int redStep = ((farColor >> 16 & 0xff) - (nearColor >> 16 & 0xff) << 8) / steps;
        int greenStep = ((farColor >> 8 & 0xff) - (nearColor >> 8 & 0xff) << 8) / steps;
        int blueStep = ((farColor & 0xff) - (nearColor & 0xff) << 8) / steps;
        for (int step = 1; step <= steps; step++) {
            graphics.setColor(nearColor + (step * redStep / 256 << 16) + (step * greenStep / 256 << 8) + step * blueStep / 256);
            if (vertical) {
                // Strips start at y+height-2 and move up by 2. With an odd height such as 43 the
                // lowest strip starts at y+1, so row y is left unpainted.
                fillRect(graphics, x, y + height - (step << 1), width, 2);
            } else {
                fillRect(graphics, x + width - (step << 1), y, 2, height);
            }
        }
    }

    /**
     * Clears the dialog text unless keepOpen, in which case it returns true at once. An
     * unconfirmed close first pushes the old text into the font. The result is true when the game
     * may carry on, and false when the dialog could not advance or a confirmed close must go on to
     * the next mission step.
     */
    private static boolean closeDialog(boolean confirmed, boolean keepOpen) {
        if (!confirmed) {
            font.setText(dialogText);
        }
        if (!keepOpen) {
            dialogText = "";
            dialogScroll = 0;
            if (dialogOpen) {
                // An open dialog only closes when advanceDialog reports it finished; otherwise the
                // method returns false and the dialog stays up.
                if (advanceDialog()) {
                    dialogOpen = false;
                    showSoftkey = false;
                    dirtyFlags = 255;
                    resumeGame();
                    // A confirmed close keeps the mission step chain going only when another step
                    // exists and the current action is 112. In that case false is returned.
                    if (!confirmed || mission < 0 || missionStep + 1 >= missionSteps[mission].length || missionAction != 112) {
                        return true;
                    }
                }
            } else {
                dirtyFlags = 255;
                resumeGame();
                // With no dialog open, the same chain check uses mission action 96 instead of 112.
                if (!confirmed || mission < 0 || missionStep + 1 >= missionSteps[mission].length || missionAction != 96) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private static void drawHud() {
        // After phase 3 nears its end without a hidden notice, or after three failures, the HUD is
        // forced to repaint in full and the phase is reset to -1.
        if (phase == 3 && !hideNotice && phaseTime < 14 || failCount >= 3) {
            fullRedraw = true;
            dirtyFlags |= 0x31;
            phase = -1;
        }
        // HUD painting only happens when no dialog or overlay covers the screen, unless a full
        // redraw is forced or mode is 9; otherwise drawOverlay paints instead.
        if (!dialogOpen && !overlayMode || fullRedraw || mode == 9) {
            fullRedraw = false;
            if (loading) {
                if (loadProgress < 0) {
                    loadProgress = 0;
                }
                drawGradientBar(screenGraphics, 0, 55, 128, 43, 7787032, 1076545, true);
                screenGraphics.setColor(5244753);
                drawLine(screenGraphics, 0, 55, 128, 55);
                drawLine(screenGraphics, 0, 98, 128, 98);
                font.drawString(screenGraphics, getText(60), 64, 77, 3);
                int frame;
                // Picks the loading animation frame from progress out of 30. Example: 8 frames and
                // progress 15 give (15*8*2)/30-2 = 6. Progress 3 gives -1, so nothing is drawn.
                // Values beyond the last frame are capped.
                if ((frame = (loadProgress * sprites[18].getFrameCount(11) << 1) / 30 - 2) >= 0) {
                    int min = Math.min(frame, sprites[18].getFrameCount(11) - 1);
                    sprites[18].drawFrame(screenGraphics, 11, min, 32, 53, 0, 0, 0);
                }
                // Blacks out the top 15 and bottom 16 rows so only the centre band shows while
                // loading.
                clip(screenGraphics, 0, 0, 128, 160);
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 0, 0, 128, 15);
                fillRect(screenGraphics, 0, 144, 128, 16);
                return;
            }
            if (waiting) {
                drawGradientBar(screenGraphics, 0, 55, 128, 43, 7787032, 1076545, true);
                screenGraphics.setColor(5244753);
                drawLine(screenGraphics, 0, 55, 128, 55);
                drawLine(screenGraphics, 0, 98, 128, 98);
                sprites[4].paintFrame(screenGraphics, 0, 64 - sprites[4].getFrameWidth(0) / 2, 84 - font.getLineHeight(), 0);
                font.drawString(screenGraphics, getText(61), 64, 84, 3);
                clip(screenGraphics, 0, 0, 128, 160);
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 0, 0, 128, 15);
                fillRect(screenGraphics, 0, 144, 128, 16);
                return;
            }
            clip(screenGraphics, 0, 0, 128, 160);
            // The front message stays up for 31 calls and is then replaced by nextMessage; a
            // message whose state is 1 keeps bit 1 set so its area repaints.
            messageTimer++;
            if (messageCount > 0) {
                if (messageTimer > 30) {
                    nextMessage();
                    messageTimer = 0;
                } else if (messageState[0] == 1) {
                    dirtyFlags |= 1;
                }
            }
            if ((dirtyFlags & 0x102) != 0 && onFoot) {
                dirtyFlags = 255;
            }
            if (!conversation) {
                // The last life only flashes while the hero has lives left and hitTimer is
                // negative, and only on even frames.
                boolean blink = lives > 0 && hitTimer < 0 && frameCount % 2L == 0L;
                drawLives(6, 6, lives, blink);
                if (overlayState == 0) {
                    if (messageCount > 0) {
                        if (messageState[0] == 0) {
                            messageDone = true;
                        } else {
                            clip(screenGraphics, 0, 0, 128, 160);
                            font.setPalette(2);
                            font.drawString(screenGraphics, messages[0], 64, 35, 17);
                        }
                    }
                    clip(screenGraphics, 51, 0, 77, 8);
                    font.setPalette(0);
                    font.drawString(screenGraphics, formatScore(score), 126, 3, 24);
                }
                // The score is repainted here too while loading, waiting or in a menu with no
                // overlay, because the first score draw only happens when overlayState is 0.
                if (loading || waiting || menuOpen && overlayState < 0) {
                    clip(screenGraphics, 51, 0, 77, 8);
                    font.drawString(screenGraphics, formatScore(score), 126, 3, 24);
                }
                clip(screenGraphics, 0, 0, 128, 160);
                if (!hideNotice) {
                    clip(screenGraphics, 0, 0, 128, 160);
                    if (noticeText.compareTo("") != 0 && noticeTime > 0) {
                        int oldSpacing = font.getLineSpacing();
                        short[] lines = font.wrapText(noticeText, 120, -1);
                        font.setLineSpacing(5);
                        font.setPalette(0);
                        // Box height covers every wrapped line plus one extra spacing. Example: 2
                        // lines with height 7 and spacing 5 give 2*12+5 = 29 pixels below y=40.
                        int boxHeight = lines[0] * (font.getLineHeight() + font.getLineSpacing()) + font.getLineSpacing();
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, 0, 40, 128, boxHeight);
                        screenGraphics.setColor(65280);
                        drawLine(screenGraphics, 0, 40, 128, 40);
                        drawLine(screenGraphics, 0, boxHeight + 40, 128, boxHeight + 40);
                        font.drawWrapped(screenGraphics, noticeText, lines, 64, 40 + boxHeight / 2, 0, -1, 3);
                        font.setLineSpacing(oldSpacing);
                        // Each painted frame uses up 200 of noticeTime. When it runs out, the
                        // notice text and dialog scroll are cleared.
                        if ((noticeTime -= 200) <= 0) {
                            noticeText = "";
                            noticeTime = 0;
                            dialogScroll = 0;
                        }
                    }
                }
            }
            if (menuOpen) {
                if ((dirtyFlags & 0xff) == 255) {
                    clip(screenGraphics, 0, 146, 128, 14);
                } else if ((dirtyFlags & 4) == 4) {
                    clip(screenGraphics, 77, 146, 51, 14);
                    // In a menu the counter shows the 1-based menu index with text 16 and the
                    // value 4.
                    drawCounter(112, 151, menuIndex + 1, 16, 4);
                }
            } else {
                if ((dirtyFlags & 0xff) == 255) {
                    clip(screenGraphics, 0, 146, 128, 14);
                } else if ((dirtyFlags & 4) != 0) {
                    clip(screenGraphics, 35, 146, 93, 14);
                }
                if (conversation) {
                    screenGraphics.setClip(0, 146, 128, 14);
                    sprites[1].drawFrame(screenGraphics, 3, 0, 40, 157, 0, 0, 0);
                    drawCounter(112, 151, pageIndex, 15, pageCount);
                } else {
                    clip(screenGraphics, 35, 146, 93, 14);
                    // In hero state 4 the counter always shows weapon 3, and it is hidden when
                    // weapon 3 has no ammo.
                    if (hero.state[0] != 4 || ammo[3] != 0) {
                        byte weapon;
                        if (hero.state[0] == 4) {
                            weapon = 3;
                        } else {
                            weapon = hero.state[3];
                        }
                        if (onFoot) {
                            if (weapon >= 0) {
                                icon.setFrame(weapon);
                                icon.x = 86;
                                icon.y = 159;
                                icon.paint(screenGraphics);
                                if (weapon >= 1) {
                                    int weaponAmmo = ammo[weapon];
                                    // Shows loaded rounds (low 16 bits) and spare clips (high 16
                                    // bits) through text 15. Slot 0 gets an icon but no counter.
                                    drawCounter(112, 157, weaponAmmo & 0xffff, 15, weaponAmmo >> 16);
                                }
                            }
                        }
                    }
                }
            }
            if (!onFoot) {
                int absSpeed = Math.abs(hero.speed);
                short maxSpeed = Entity.typeData[Entity.typeIndex][6];
                clip(screenGraphics, 56, 148, 38, 10);
                sprites[1].drawModule(screenGraphics, 5, 56, 148, 0, 0, 0);
                // The gauge fill is 18 pixels at full speed. Example: speed 270 with maxSpeed 540
                // fills 9 pixels starting at x=76.
                clip(screenGraphics, 76, 148, absSpeed * 18 / maxSpeed, 10);
                sprites[1].drawModule(screenGraphics, 6, 56, 148, 0, 0, 0);
                int scaled;
                if (Math.abs(hero.speed) > Math.abs(maxSpeed)) {
                    scaled = maxSpeed / 27;
                } else {
                    scaled = hero.speed / 27;
                }
                // The number shown is (speed/27) squared over speedDivisor, with speed capped at
                // maxSpeed. Example: 270/27 = 10, and 100/speedDivisor is printed.
                int shownSpeed = scaled * scaled / speedDivisor;
                clip(screenGraphics, 35, 146, 45, 14);
                font.setPalette(0);
                font.drawString(screenGraphics, new StringBuffer().append("").append(shownSpeed).toString(), 64, 156, 33);
            }
            if (!conversation && (!radarMode || !radarSuppressed)) {
                drawRadar();
            }
            // The mission bar needs a running timer, or progress above zero with no overlay. It
            // moves from y=14 to the top edge during a conversation, and only appears there when
            // no dialog text is pending.
            if (!menuOpen && mission >= 0 && showMissionBar && (missionTimer >= 0 || overlayState == 0 && missionProgress > 0) && (!conversation || dialogText == "")) {
                int offset = -14;
                if (conversation) {
                    offset = 0;
                }
                clip(screenGraphics, 0, 0 - offset, 128, 12);
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 0, 0 - offset, 128, 12);
                font.setPalette(0);
                if (missionLabel != null) {
                    font.drawString(screenGraphics, missionLabel, 62, 6 - offset, 6);
                }
                screenGraphics.setColor(16777215);
                fillRect(screenGraphics, 4, 2 - offset, 56, 8);
                screenGraphics.setColor(16711680);
                int barWidth;
                if (missionTimer < 0) {
                    // A progress bar fills 54 pixels in proportion, e.g. 3 of 12 gives 13 pixels.
                    barWidth = 54 * missionProgress / missionTotal;
                } else if (missionTimer * 5 < missionTotal && frameCount % (30 * missionTimer / missionTotal + 1) == 0L) {
                    // Flash the bar when little time is left.
                    barWidth = 0;
                } else {
                    barWidth = 54 * missionTimer / missionTotal;
                }
                fillRect(screenGraphics, 5, 3 - offset, barWidth, 6);
                // Below one fifth of the time left, or at zero, the screen gets a red border and
                // bit 0x200 is set so the border area is repainted next time.
                if (missionTimer >= 0 && missionTimer * 5 < missionTotal || missionTimer == 0) {
                    clip(screenGraphics, 0, 0, 128, 160);
                    screenGraphics.setColor(16711680);
                    drawRect(screenGraphics, 0, 0, 127, 159);
                    dirtyFlags |= 0x200;
                }
            }
            clip(screenGraphics, 0, 0, 128, 160);
            if (!radarMode) {
                drawPointer();
            }
            if (target != null && (hero.flags & 0x200) != 0 && !targetHidden) {
                drawHealthBar(target);
            }
            if (!onFoot && (hero.flags & 4) != 0) {
                drawHealthBar(hero);
            }
            if (showSoftkey && !dialogOpen && overlayState == 0 && dialogText == "" && !loading && !waiting && !radarMode) {
                clip(screenGraphics, 0, 0, 128, 160);
                sprites[1].drawModule(screenGraphics, 0, 7, 157, 0, 0, 0);
            }
            // A pending low-health pulse (0x100) becomes a request to repaint region 2 on the next
            // pass; otherwise all region bits are cleared once painted.
            if ((dirtyFlags & 0x100) != 0) {
                dirtyFlags = (dirtyFlags &= ~0x100) | 2;
            } else {
                dirtyFlags &= ~0x3ff;
            }
            // Below 20 health on foot, even frames request the pulse, so the health area repaints
            // every other frame.
            if (onFoot && hero.vitals[0] < 20 && (frameCount & 1L) == 0L) {
                dirtyFlags |= 0x100;
            }
            // With no target or hero health bar showing, redrawTimer is reset to 160 once it has
            // gone negative, and regions 0x31 are marked for repaint.
            if ((target == null || (hero.flags & 0x200) == 0 || targetHidden) && (onFoot || (hero.flags & 4) == 0) && redrawTimer < 0) {
                redrawTimer = 160;
                dirtyFlags |= 0x31;
            }
            if (cheats[1]) {
                font.setPalette(2);
                font.drawString(screenGraphics, "Invincible!!!", 160, 3, 0);
            }
            clip(screenGraphics, 0, 0, 128, 160);
            return;
        }
        drawOverlay();
    }

    /**
     * Paints five life slots at fixed positions starting at (6,6), 10 pixels apart, using lifeIcon
     * for full slots and icon for empty ones, both on frame 8.
     */
    private static void drawLives(int x, int y, int emptyFrom, boolean blinking) {
        int iconY = 6;
        int iconX = 6;
        lifeIcon.setFrame(8);
        lifeIcon.y = iconY;
        icon.setFrame(8);
        icon.y = iconY;
        int filled = 1;
        for (int index = 0; index < 5; index++) {
            // Once a slot is drawn empty, filled stays 0, so every later slot is empty too. When
            // blinking, the slot for the last life is emptied on alternate pairs of frames, since
            // frameCount/2 is tested.
            if (index == emptyFrom || index == lives - 1 && blinking && frameCount / 2L % 2L == 0L) {
                filled = 0;
            }
            if (filled != 0) {
                lifeIcon.x = iconX;
                lifeIcon.paint(screenGraphics);
            } else {
                icon.x = iconX;
                icon.paint(screenGraphics);
            }
            iconX += 10;
        }
    }

    private static void drawBand(int top, int bottom) {
        // Paints the same gradient band as the loading screen across the full width, from top down
        // for |bottom-top| rows.
        drawGradientBar(screenGraphics, 0, top, Math.abs(128), Math.abs(bottom - top), 7787032, 1076545, true);
    }

    /**
     * Shows value, then text textId, then extra, leaving out any part passed as -1. When both
     * numbers are -1 the text alone is drawn in bigFont. The position is shifted 5 pixels left and
     * 1 up before drawing.
     */
    private static void drawCounter(int x, int y, int value, int textId, int extra) {
        font.setPalette(0);
        x -= 5;
        if (value != -1) {
            if (extra != -1) {
                font.drawString(screenGraphics, new StringBuffer().append(value).append(getText(textId)).append(extra).toString(), x, y - 1, 33);
                return;
            }
            font.drawString(screenGraphics, new StringBuffer().append(value).append(getText(textId)).toString(), x, y - 1, 33);
            return;
        }
        if (extra != -1) {
            font.drawString(screenGraphics, new StringBuffer().append(getText(textId)).append(extra).toString(), x, y - 1, 33);
            return;
        }
        bigFont.drawString(screenGraphics, getText(textId), x, y - 1, 33);
    }

    private static void drawRadar() {
        if (hudEnabled && !overlayMode && overlayState == 0 && !radarHidden) {
            // The health bar and radar frame are only painted in mode 7 or radar mode. The bar is
            // skipped while a low-health pulse is pending, except in mode 8.
            if (mode == 7 || radarMode) {
                clip(screenGraphics, 0, 136, 38, 24);
                if ((dirtyFlags & 0x100) == 0 || mode == 8) {
                    clip(screenGraphics, 0, 0, 128, 160);
                    sprites[18].drawModule(screenGraphics, 22, 16, 131, 0, 0, 0);
                    // The fill is clipped to 20*health/max+1 pixels, e.g. 50 of 100 shows 11. A
                    // health of zero skips the fill.
                    clip(screenGraphics, 17, 131, 20 * hero.vitals[0] / hero.vitals[1] + 1, 12);
                    if (hero.vitals[0] > 0) {
                        sprites[18].drawModule(screenGraphics, 23, 16, 131, 0, 0, 0);
                    }
                }
                clip(screenGraphics, 0, 0, 128, 160);
                clip(screenGraphics, 0, 0, 128, 160);
                screenGraphics.setColor(11665597);
                // The radar is a 23×23 frame with a 21×21 dark inside, and its cross lines meet at
                // (22,146), the centre that drawRadarDot aims at.
                fillRect(screenGraphics, 11, 135, 23, 23);
                screenGraphics.setColor(723209);
                fillRect(screenGraphics, 12, 136, 21, 21);
                screenGraphics.setColor(7154035);
                drawLine(screenGraphics, 22, 136, 22, 156);
                drawLine(screenGraphics, 12, 146, 32, 146);
            }
            if (objectLists != null) {
                for (int zone = 0; zone < zones.length; zone++) {
                    int listIndex = zones[zone] & 0x1f;
                    if (objectLists[listIndex] != null) {
                        short[] objects = objectLists[listIndex];
                        for (int offset = 0; offset < objects.length; offset += 6) {
                            // Objects are stored 6 shorts each. The word at +3 must be
                            // non-negative, its low 4 bits must be visible in markerVisible, and
                            // its high byte must match the zone, so an object listed under several
                            // zones is drawn once.
                            if (objects[offset + 3] >= 0 && markerVisible[objects[offset + 3] & 0xf] != 0 && objects[offset + 3] >> 8 == zone) {
                                int objectX = objects[offset] + zoneOffsetX(zone);
                                int objectY = objects[offset + 1] + zoneOffsetY(zone);
                                screenGraphics.setColor(16744448);
                                clip(screenGraphics, 0, 0, 128, 160);
                                drawRadarDot(objectX - cameraX, objectY - cameraY, false);
                            }
                        }
                    }
                }
            }
            if (showMarkers && markers != null) {
                for (int list = 0; list < markers.length; list++) {
                    if (markers[list] != null) {
                        int[] entries = markers[list];
                        for (int offset = 0; offset < entries.length; offset += 5) {
                            // The marker colour ramps from cyan to red over 16 frames; at frame 15
                            // the pulse is 255, giving pure red.
                            int pulse = (int) ((frameCount & 0xfL) * 255L / 15L);
                            screenGraphics.setColor(pulse, 255 - pulse, 255 - pulse);
                            clip(screenGraphics, 0, 0, 128, 160);
                            // Markers are 5 ints each, with width in the low 16 bits and height in
                            // the high 16 bits of entry 4. The dot goes to the centre of that box,
                            // and the point is passed to trackPoint in 8.8 fixed point.
                            int markerX = entries[offset] + (entries[offset + 4] & 0xffff) / 2;
                            int markerY = entries[offset + 1] + (entries[offset + 4] >>> 16) / 2;
                            drawRadarDot(markerX - cameraX, markerY - cameraY, true);
                            trackPoint(markerX << 8, markerY << 8, false, false, false, false);
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Takes a position relative to the camera and paints a dot either on the map view (mode 10) or
     * on the radar box. Nothing is drawn while a dialog is open.
     */
    private static void drawRadarDot(int x, int y, boolean clampToEdge) {
        if (dialogOpen) {
            return;
        }
        int dotX;
        int dotY;
        int dotWidth;
        int dotHeight;
        if (mode == 10) {
            // Map view: world position in fixed point mapped onto map cells.
            int worldX = x + cameraX;
            int worldY = y + cameraY;
            // Cells are 8 units of 256. Example: worldX 5000 gives cell 2 with remainder 904. With
            // cellWidth 4 that is 2*4 + (904*4/8>>8) = 9 pixels past mapOriginX, minus 1 to centre
            // the 3×3 dot.
            int cellX = worldX / 8 >> 8;
            int restX = worldX - (cellX << 3 << 8);
            int cellY = worldY / 8 >> 8;
            int restY = worldY - (cellY << 3 << 8);
            dotX = mapOriginX + cellX * cellWidth + (restX * cellWidth / 8 >> 8) - 1;
            dotY = mapOriginY + cellY * cellHeight + (restY * cellHeight / 8 >> 8) - 1;
            dotWidth = 3;
            dotHeight = 3;
        } else {
            // The hero's fixed-point position is turned into pixels so the radar is centred on the
            // hero.
            int relX = x + cameraX - (hero.x >> 8);
            int relY = y + cameraY - (hero.y >> 8);
            dotX = relX * 17 / radarScaleX;
            dotY = relY * 17 / radarScaleY;
            int distanceSquared;
            // Points at radius 9 or more fall outside the radar. Plain dots are dropped, while
            // clamped markers are rescaled to radius 10. Example: (12,9) has squared distance 225,
            // isqrt gives 15, and the dot becomes (8,6).
            if ((distanceSquared = dotX * dotX + dotY * dotY) >= 81) {
                if (!clampToEdge) {
                    return;
                }
                dotX = dotX * 10 / isqrt(distanceSquared);
                dotY = dotY * 10 / isqrt(distanceSquared);
            }
            dotX += 2;
            dotY += 2;
            // Moves the dot, already offset by 2, onto the radar centre at (22,146). The clamps
            // below then keep the 2×2 dot inside the box, between 12 and 31 across and 136 and 155
            // down.
            dotX += 20;
            dotY += 144;
            dotWidth = 2;
            dotHeight = 2;
            if (dotX + 2 > 33) {
                dotX = 31;
            }
            if (dotX < 12) {
                dotX = 12;
            }
            if (dotY + 2 > 157) {
                dotY = 155;
            }
            if (dotY < 136) {
                dotY = 136;
            }
        }
        fillRect(screenGraphics, dotX, dotY, dotWidth, dotHeight);
    }
}
