/*
 * Drives the in-game heads-up display and its text message queue on a 128x128 full-screen canvas.
 * applyAction turns an action type into changes to the packed counters in bestTimes, the score,
 * counter or player life, and queues a message for it. renderFrame draws one overlay per frame: an
 * alert banner, a red warning banner, a dialog banner, or the normal HUD. Which one it draws
 * depends on alertActive, fireHeld2 and dialogPhase, and the banners read keyStates to change
 * scene or set exitRequested. All state is static and shared; renderFlags collects redraw bits
 * that the other methods set and that the normal HUD path clears at its end.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends FullCanvas implements Runnable
{
    private static SpriteSheet font, digits;
    private static int[] killCountTable, aggressionTable;
    private static byte[] baseValues;
    static short[] shortData, shortExtra;
    /**
     * messageTimeout is the number of frames the front message stays before renderFrame pops it.
     */
    private static int messageTimeout, screenState, pendingAction;
    private static boolean confirmHeld;
    static Graphics screenGraphics;
    private static byte[] keyStates;
    static long elapsedTime;
    static byte modeByte;
    static byte[][] byteTables;
    static boolean busy;
    private static boolean finishing;
    static boolean toggled;
    static SpriteSheet[] sprites;
    static int countdown;
    static int auxValue;
    static boolean auxFlag;
    static int cameraOffsetX, cameraOffsetY;
    private static boolean dirty;
    static Actor player;
    // Each entry packs two 16-bit counters: low half and high half.
    static final int[] bestTimes;
    static short health, delayTicks;
    static int lastCollision;
    private static long lastTimeMillis;
    static Actor anchor;
    static int counter;
    /**
     * displayScore is printed as "$n" at the top right; killCount is reloaded from killCountTable
     * whenever counter drops.
     */
    private static int killCount, deathCount, displayScore;
    static boolean autoAim, alertActive, cheatMode, exitRequested, fireHeld2;
    private static int cameraX, cameraY;
    private static AnimationPlayer cacheA, cacheB;

    /**
     * Fixed five-slot queue: messages[0] is always the one shown, and messageCount says how many
     * slots are live.
     */
    private static String[] messages;
    private static int[] messageFlags;
    /**
     * messageQueueDepth counts the frames the front message has been shown; pushes and pops reset
     * it.
     */
    private static int messageCount, messageQueueDepth;
    /**
     * Bitmask of pending redraws. Bits 1, 2, 4, 8, 16 and 32 are set by the methods below, and bit
     * 65536 makes renderFrame keep the other bits for one more frame.
     */
    public static int renderFlags;
    private static boolean exitRequested2;
    private static int lastCursorX, lastCursorY, cursorX, cursorY, cursorColor;

    private static int[] barColors;
    private static int barWidth, barTotal, barX, barY, barHeight;

    private static boolean clearOnStart;
    private static short[][] levelLayouts;
    static  int     selectedMission;
    private static int missionStep;
    static  int     gameMode;
    static  boolean alternateMode;

    /**
     * openingTimer is decremented by 128 per dialog frame; 5000 is the value that re-arms the
     * one-time save.
     */
    private static int openingTimer, progressValue;
    private static String message;
    private static int progressMax;
    static boolean menuActive;
    private static String inputBuffer, statusText;
    private static int inputVisibleLines, pendingChoice;
    static int dialogPhase;
    private static boolean closingDialog;
    private static int aggressionThreshold;
    static int cellWidth, cellHeight;
    private static int cameraPixelX, cameraPixelY;

    static void applyAction(int actionType, int scoreDelta)
    {
        // String ids are 12 + actionType, but types 7 to 9 use 13 + actionType, skipping id 19,
        // which case 6 uses as its suffix. For example, type 7 reads string 20 and type 6 reads
        // string 18.
        String msg = Resources.getString(12 + (actionType != 7 && actionType != 8 && actionType != 9 ? actionType : actionType + 1));
        Resources.playSound(7);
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
                    // subtraction) and baseValues[slot] in the low half. For example, scoreDelta 3
                    // and base 10 give 2 << 16 | 10 = 131082. A scoreDelta of 0 makes the value
                    // negative, and it then becomes 1.
                    packed = scoreDelta - 1 << 16 | baseValues[slot];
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
                pushMessage(new StringBuffer().append("$").append(scoreDelta).append(" ").append(Resources.getString(19)).toString(), 0, false);
                return;
            case 7:
                // At zero or below, killCount and counter are both pinned to 0 and no message is
                // shown. Otherwise the new counter indexes killCountTable and is appended to
                // string 23. After this branch counter is never negative, so it is a valid index
                // into aggressionTable.
                --counter;
                renderFlags |= 16;
                if (counter <= 0)
                {
                    killCount = 0;
                    counter = 0;
                }
                else
                {
                    killCount = killCountTable[counter];
                    pushMessage(new StringBuffer().append(Resources.getString(23)).append(counter).toString(), 0, false);
                }
                aggressionThreshold = aggressionTable[counter];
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
                bestTimes[idx] = (slot - 65536 & -65536) + baseValues[idx];
            }
        }
    }

    /**
     * Pages inputBuffer three lines at a time. When not forced and the wrapped text still has more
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
        if (!force && font.countLines(inputBuffer, 124) > inputVisibleLines + 3)
        {
            triggeredAction = true;
        }

        if (!force && triggeredAction)
        {
            inputVisibleLines += 3;
        }
        else
        {
            statusText = inputBuffer;
            inputBuffer = "";
            inputVisibleLines = 0;
            if (alternateMode)
            {
                // In alternate mode, nothing reloads until canAdvanceScript allows it. Until then
                // viewportComplete stays false and the result is just !force.
                if (canAdvanceScript())
                {
                    alternateMode = false;
                    renderFlags = 255;
                    reloadScene();
                    busy = false;
                    viewportComplete = !(selectedMission >= 0 && missionStep + 1 < levelLayouts[selectedMission].length && gameMode == 33);
                }
            }
            else
            {
                renderFlags = 255;
                reloadScene();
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
        exitRequested2 = false;

        font.setPalette(1);

        if ((player.flags & 512) != 0 && !exitRequested)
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
        if (alertActive && countdown > 0)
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

                font.drawTextById(screenGraphics, 24, 64, 51, 3);

                // A negative state on key 13 leaves to scene 9 and cancels pendingAction.
                if (keyStates[13] < 0)
                {
                    dirty = true;
                    changeScene(9);
                    pendingAction = -1;
                }

                if (keyStates[14] < 0)
                {
                    // When countdown is above 10, key 14 restores full life, marks the low eight
                    // redraw bits, zeroes counter and returns before the cursors are drawn.
                    // Otherwise it forces countdown to 4 and requests exit.
                    if (countdown > 10)
                    {
                        player.life = player.maxLife;
                        health = player.life;
                        renderFlags |= 255;
                        counter = 0;
                        return;
                    }

                    countdown = 4;
                    exitRequested = true;
                }

                font.setPalette(1);

                if (countdown > 10)
                {
                    drawMenuCursors(-1, -1, 367);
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
        else if (fireHeld2 && countdown > 0)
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

            font.drawTextById(screenGraphics, 25, 64, 50, 3);

            if (keyStates[13] < 0)
            {
                dirty = true;
                changeScene(9);
                pendingAction = -1;
            }

            if (keyStates[14] < 0)
            {
                // This branch's threshold is 4 rather than 10, so any countdown from 5 up restores
                // life here.
                if (countdown > 4)
                {
                    player.life = player.maxLife;
                    health = player.life;
                    renderFlags |= 255;
                    counter = 0;
                    return;
                }

                countdown = 4;
                exitRequested = true;
            }

            if (countdown > 10)
            {
                drawMenuCursors(-1, -1, 367);
            }
        }
        else if (dialogPhase != 0 && !alertActive && !fireHeld2)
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
                font.drawTextById(screenGraphics, 39, 64, 58, 3);
                busy = true;

                if (autoAim)
                {
                    exitRequested = false;
                }

                if (countdown >= 5)
                {
                }
            }
            else
            {
                SpriteSheet.highlightPending = false;
                font.drawTextById(screenGraphics, 37, 64, 55, 3);
            }

            resetClip();
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 14);
            screenGraphics.fillRect(0, 128, 128, 0);
            screenGraphics.setClip(0, 0, 128, 128);

            // The record is saved once, on the first frame the timer differs from 5000.
            // confirmHeld then blocks repeat saves until the timer is back at 5000.
            if (openingTimer == 5000)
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

            // Breaking out, when key 14 is pressed with countdown above 4, skips the cursors and
            // the end-of-dialog check, but the timer below still counts down.
            label395:
            {
                if (keyStates[14] < 0)
                {
                    if (countdown > 4)
                    {
                        break label395;
                    }

                    countdown = 4;
                    exitRequested = true;
                }

                if (confirmHeld)
                {
                    font.setPalette(1);
                    drawMenuCursors(-1, -1, 367);
                }

                // The dialog ends once the timer is used up and countdown exceeds 24. It clears
                // the phase, mission and input, and with clearOnStart it stamps the start time and
                // moves to scene 13.
                if (openingTimer <= 0 && countdown > 24)
                {
                    renderFlags = 255;
                    dialogPhase = 0;
                    selectedMission = -1;
                    inputBuffer = "";
                    inputVisibleLines = 0;

                    if (clearOnStart)
                    {
                        lastTimeMillis = System.currentTimeMillis();
                        changeScene(13);
                    }

                    exitRequested = true;
                }
            }

            // Starting from 5000, the timer reaches -120 after 40 frames, which is the first value
            // at or below zero.
            openingTimer -= 128;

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

            // Blinking needs a positive counter, a negative deathCount and an even tick.
            if (counter > 0 && deathCount < 0 && elapsedTime % 2L == 0L)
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
            // it stays false, so icons before index counter use animation 7 and the rest use
            // animation 5. For example, counter 3 fills icons 0 to 2. While blinking, icon counter
            // - 1 also goes empty on alternate pairs of ticks.
            for (int icon = 0; icon < 5; ++icon)
            {
                if (icon == counter || icon == counter - 1 && blink && elapsedTime / 2L % 2L == 0L)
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

            digits.drawText(screenGraphics, (new StringBuffer()).append("$").append(displayScore).toString(), 126, 4, 24);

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

                    font.drawWrappedText(screenGraphics, messages[0], 64, 44, 17, 108);
                }
                else
                {
                    resetClip();
                    SpriteSheet.highlightPending = true;
                    font.setPalette(1);
                    font.drawText(screenGraphics, messages[0], 64, 24, 17);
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

            digits.drawText(screenGraphics, ammoText, 116 - column - 4, 117, 17);

            int barFill;
            if (autoAim)
            {
                drawMinimapCursor();
                short currentHealth = health;
                int barRight = 122;
                int barMiddle = 67;
                int barTop = 118;
                int barLeft = 39;
                // Health is scaled so that 100 fills 28 pixels; health 50 draws 14.
                int healthWidth = currentHealth * 28 / 100;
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
                    barFill = Actor.savedLife * 1;
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(2, 4, 42, 8);
                    screenGraphics.setColor(16711680);
                    screenGraphics.fillRect(3, 5, barFill, 6);
                }
                else
                {
                    short ticks = delayTicks;
                    // The division is done first in integer arithmetic, then multiplied by
                    // delayTicks. For example, barWidth 40 and barTotal 10 give 4 pixels per tick.
                    barFill = barWidth / barTotal * ticks;
                    screenGraphics.setColor(0);
                    screenGraphics.drawRect(barX - 1, barY - 1, barWidth + 2, barHeight + 1);
                    screenGraphics.setColor(1044480);
                    screenGraphics.fillRect(barX, barY, barFill, barHeight);
                }
            }

            // The mission bar shows openingTimer when progressValue is negative. Below a fifth of
            // progressMax it blinks faster as progress falls: with max 100 and value 10, the
            // modulus is 30 * 10 / 100 + 1 = 4, so it is empty every fourth tick.
            if (selectedMission >= 0 && menuActive && (progressValue >= 0 || dialogPhase == 0 && openingTimer > 0))
            {
                if (progressValue < 0)
                {
                    barFill = 40 * openingTimer / progressMax;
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
                    font.drawText(screenGraphics, message, 0, 16, 20);

                    if (gameMode == 12)
                    {
                        font.drawTextByIdAligned(screenGraphics, 160, -45, 28, 20, 124);
                    }

                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(70, 14, 42, 8);
                    screenGraphics.setColor(16711680);
                    screenGraphics.fillRect(71, 15, barFill, 6);
                }
            }

            renderOverlay();

            if (gameMode == 54)
            {
                font.drawTextByIdAligned(screenGraphics, 203, -45, 28, 20, 124);
            }

            // Any cursor movement since the last minimap draw marks bit 8.
            if (cursorX != lastCursorX || cursorY != lastCursorY)
            {
                renderFlags |= 8;
            }

            drawMinimapCursor();
            exitRequested2 = true;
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
        int maxVal = Actor.lookupSpeed(6, player.flags, player.data[11]);

        for (int idx = 0; idx < 5; ++idx)
        {
            screenGraphics.setColor(barColors[idx]);
            screenGraphics.fillRect(51 + idx * 4, 117, 4, 5);
        }

        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(50, 116, 21, 6);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(51 + absSpeed * 20 / maxVal, 117, 20 - absSpeed * 20 / maxVal, 5);
        int label = absSpeed / 17;
        digits.drawText(screenGraphics, new StringBuffer().append("").append(label).toString(), 39, 117, 17);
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
        int sprite;
        int barColor;

        if (actor.data[0] == 3)
        {
            scale = 2560;
            sprite = 25;
            barColor = 255;
        }
        else if (actor.data[0] == 5)
        {
            scale = 768;
            sprite = 28;
            barColor = 16746029;
        }
        else
        {
            scale = 1536;
            sprite = 27;
            barColor = 16746029;
        }

        // The bar fills 30 pixels at full scale. For example, lastCollision 1280 with scale 2560
        // fills 15 pixels.
        int fillWidth = collision * 30 / scale;

        int dx = actor.getCenterX() - 16384;
        int dy = actor.getCenterY() - 16384;

        // Also moves the camera: each call pulls it toward the actor's centre less 64 pixels
        // (16384 is 64 << 8) by 128 / scale of the gap. With scale 1536 that is one twelfth of the
        // gap per call.
        int shiftX = 128 * ((cameraPixelX << 8) - dx) / scale;
        int shiftY = 128 * ((cameraPixelY << 8) - dy) / scale;

        clampAndSetCamera((cameraPixelX << 8) - shiftX, (cameraPixelY << 8) - shiftY);
        screenGraphics.setClip(0, 0, 128, 128);

        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(barX - 16, barY - 17, 32, 6);
        screenGraphics.setColor(barColor);
        screenGraphics.fillRect(barX - 15, barY - 16, fillWidth, 4);
        SpriteSheet.highlightPending = false;
        font.drawTextById(screenGraphics, sprite, barX, barY - 18, 33);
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
}
