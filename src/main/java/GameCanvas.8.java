/*
 * Runs one frame of the game, deciding in a fixed order what gets drawn and what gets updated.
 * Timed message screens and the demo end screen come first and can end the frame. Cheat input
 * comes next. A labelled block then handles modal overlays: the bonus countdown, dialog boxes,
 * result timing and the confirm prompt. When one of these owns the screen and the game is not
 * paused, the frame stops there. Otherwise the world or the scope view is updated and drawn layer
 * by layer, with foreground pieces sorted around the actors, followed by fades, level transitions,
 * prompts and hints. All state lives in static fields shared with the rest of the game.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Divisor applied to player.speed before it is added to the player velocity in scope mode.
     */
    static int speedDivisor;
    private static int[] valueTable;
    private static byte[] resourceBytes;
    private static byte[] levelBytes;
    private static byte[] scriptBytes;
    static short[] soundOffsets;
    private static boolean musicEnabled;
    private static int musicStatus;
    private static Player musicPlayer;
    private static ByteArrayInputStream[] soundStreams;
    private static int currentSound;
    private static boolean soundEnabled;
    private static byte[] mapBytes;
    /**
     * Compared against 7, where the world keeps updating and the camera follows, and 9, the screen
     * that the pause key opens through setState(9).
     */
    private static int currentScreen;
    private static int previousScreen;
    private static int menuState;
    static int menuSelection;
    private static boolean running;
    private static int frameDelay;
    private static boolean demoMode;
    static boolean paused;
    private static boolean levelWon;
    private static int resultCode;
    private static int bestScore;
    private static boolean vibrationOn;
    private static int livesLeft;
    private static int bonusPoints;
    private static int timeBonus;
    static Graphics screenGraphics;
    // Below zero when a key was just pressed, above zero while it is held.
    static byte[] keyStates;
    private static boolean soundLoaded;
    private static boolean fontLoaded;
    private static boolean imagesLoaded;
    /**
     * Compared with messageStartTime to time the full-screen messages. The code pulls
     * messageStartTime back if the clock reads earlier than it.
     */
    private static long currentTime;
    /**
     * Its parity makes the dialog status bar draw on every other frame, and its low 16 bits drive
     * the scope sway and the tutorial pointer animation.
     */
    static long frameTime;
    private static long idleTime;
    private static long playTime;
    private static boolean skipHintPending;
    private static byte dialogSoundType;
    private static int scrollSpeed;
    private static int tickCount;
    static Sprite[] spriteSheets;
    static int stateFrames;
    static int animFrames;
    static int blinkFrames;
    private static int hitEffectFrames;
    static boolean hitFlash;
    static int viewportX;
    static int viewportY;
    /**
     * While it is zero or above and the game is unpaused, each frame is blacked out and the
     * counter drops by one.
     */
    private static int blackoutFrames;
    /**
     * A positive value counts down a scanline fade. In demo mode, reaching 0 starts the end
     * message and -1 marks that the message is showing.
     */
    private static int fadeFrames;
    private static int pointerFrames;
    /**
     * Start of a 10000-unit message window, measured against currentTime. Zero means no window is
     * open.
     */
    private static long messageStartTime;
    private static boolean showingMessage;
    public static boolean gamePaused;
    public static boolean scriptRunning;
    private static Graphics savedGraphics;
    private static boolean frameStarted;
    private static int messageTextId;
    // Five ints per entry: left, top, right, bottom and frame flags.
    private static int[] foregroundRects;
    public static boolean overlayActive;
    /**
     * How many keys of cheatCode have been matched in order. Once it reaches cheatCode.length, the
     * next key that matches a cheatKeys entry picks a cheat.
     */
    private static int cheatProgress;
    /**
     * Toggle state per cheat index. Only indices 1, 2, 3 and 9 are flipped here, and index 0 is
     * read when a level ends.
     */
    private static boolean[] cheatFlags;
    private static int[] cheatCode;
    private static int[] cheatKeys;
    private static int checkpointX;
    private static int checkpointY;
    private static boolean debugOverlay;
    private static boolean debugFirstTry;
    private static int debugLevel;
    static Sprite2 player;
    static byte characterIndex;
    static byte pendingCharacter;
    static final int[] weaponAmmo;
    static short healthValue;
    static Sprite2 targetActor;
    static Sprite2 bossActor;
    static int promptId;
    static int hudMode;
    private static int hudOffset;
    static int scoreValue;
    static boolean timedMode;
    static boolean transitionActive;
    static boolean timerRunning;
    static boolean levelActive;
    static boolean menuOpen;
    static boolean confirmOpen;
    private static boolean restarting;
    /**
     * Frame counter for the scrolling dialog in scope mode. In the boxed dialog a value of zero or
     * more also selects the name label text, at 240 plus this value.
     */
    private static int dialogFrames;
    private static int speakerIndex;
    private static int dialogOffsetY;
    private static boolean resultSoundPlayed;
    /**
     * Index of the two-line page shown in the dialog box, counting from zero, below
     * dialogPageCount.
     */
    private static int dialogPage;
    private static int dialogPageCount;
    private static Sprite font;
    private static String[] hintTexts;
    private static int hintTimer;
    public static int repaintFlags;
    private static int[][] levelNumbers;
    static boolean levelCompleted;
    private static boolean introShown;
    private static boolean hintVisible;
    public static boolean transitionRunning;
    private static int transitionTimer;
    /**
     * Steps from 1 to 3. A step advances each time transitionTimer runs out, and step 3 ends the
     * transition.
     */
    private static int transitionStep;
    /**
     * Height of the white bars at the top and bottom during step 2, shrinking from 80 to 0.
     */
    private static int transitionBarHeight;
    private static boolean showLevelTitle;
    private static boolean restartPending;
    /**
     * One short array per level. Each entry holds its length first and a tag second, and the next
     * entry starts length plus one slots further on.
     */
    private static short[][] levelScripts;
    static int currentLevel;
    private static int levelIndex;
    private static int scriptPos;
    static int tutorialStage;
    private static int spawnX;
    private static int spawnY;
    static boolean cutscenePlaying;
    static boolean bonusStage;
    static boolean scopeMode;
    private static byte scriptFlag;
    private static byte scriptTarget;
    /**
     * Countdown taken down by 125 a frame. The value 1500 is a resting state during a result: it
     * does not count down, and it re-arms the result sound.
     */
    private static int stageTimer;
    private static int countdown;
    private static boolean hudVisible;
    static int scriptStep;
    static int turnCount;
    private static String dialogText;
    private static int dialogTimer;
    static int levelTimer;
    /**
     * Sign of the outcome of a level: positive plays sound 1 and sets levelWon, negative plays
     * sound 2, and zero means no result is pending.
     */
    private static int levelResult;
    private static int retryCount;
    private static byte[] levelFlags;
    private static boolean screenFlash;
    private static int flashFrames;
    private static boolean cheatsLocked;
    private static byte nextLevelOffset;
    private static boolean dialogSoundPending;
    private static boolean voicePending;
    private static int dialogDelay;
    private static boolean showResult;
    static int scopeX;
    static int scopeY;
    private static int scopeWidth;
    private static int scopeHeight;
    private static int bounceVelocity;
    private static int bounceHeight;
    /**
     * Scope position with 8 fractional bits. It is clamped to 0..65535 horizontally and 0..81919
     * vertically, which is a 256 by 320 pixel area drawn at half scale.
     */
    private static int scopePosX;
    private static int scopePosY;
    private static int scopeHalfWidth;
    private static int scopeHalfHeight;
    private static int scopeVelX;
    private static int scopeVelY;
    private static byte shotCount;
    private static byte shotsPerClip;
    private static byte clipsLeft;
    private static short reloadTime;
    private static short aimDelay;
    private static Image scopeImage;
    private static Sprite2 scopeTarget;
    /**
     * Number of entries in foregroundRects, five ints each.
     */
    private static int foregroundCount;
    static final Sprite2[] actorList;
    /**
     * Start index of each draw layer's actor ring. The frame walks layer 1 through actorLinks
     * until it comes back to this index.
     */
    private static int[] layerHeads;
    /**
     * Next index in a circular list, masked with 0xff, so at most 256 actors can be linked.
     */
    private static int[] actorLinks;
    private static Sprite2[] actors;
    /**
     * Off-screen image the scope view is drawn into through scopeGraphics, then copied onto the
     * screen in a scopeWidth by scopeHeight region.
     */
    private static Image scopeBuffer;
    static Graphics scopeGraphics;
    static int cameraX;
    static int cameraY;
    private static int shakeX;
    private static int shakeY;

    private static void updateAndPaint() {
        // Lets the pause-key check near the end of the frame know that a frame has really run.
        frameStarted = true;
        // A full-screen white message holds the frame for 10000 units of currentTime, then clears
        // itself.
        if (showingMessage) {
            // If the clock reads earlier than the recorded start, the window is restarted from now
            // so it still closes later.
            if (currentTime < messageStartTime) {
                messageStartTime = currentTime;
            }
            if (currentTime - messageStartTime < 10000L) {
                clip(screenGraphics, 0, 0, 128, 160);
                screenGraphics.setColor(16777215);
                fillRect(screenGraphics, 0, 0, 128, 160);
                font.setLineSpacing(4);
                font.setColorIndex(0);
                // The first element of the returned array is used as the line count throughout
                // this method.
                short[] lines = font.wrapText(getText(messageTextId), 120, -1);
                font.drawWrapped(screenGraphics, getText(messageTextId), lines, 64, 80, 0, -1, 3);
                return;
            }
            // Only a window that actually started is closed. A start time of zero means it was
            // never opened.
            if (messageStartTime > 0L) {
                showingMessage = false;
                messageStartTime = 0L;
            }
        }
        // End of a demo: the fade loop brings fadeFrames to 0, this branch records the start time
        // and sets -1, and for the next 10000 units the message screen with three icons replaces
        // the frame.
        if (demoMode && levelResult == 0) {
            if (fadeFrames == 0) {
                fadeFrames--;
                messageStartTime = System.currentTimeMillis();
            } else if (fadeFrames == -1) {
                if (currentTime < messageStartTime) {
                    messageStartTime = currentTime;
                }
                if (currentTime - messageStartTime < 10000L) {
                    clip(screenGraphics, 0, 0, 128, 160);
                    screenGraphics.setColor(0);
                    fillRect(screenGraphics, 0, 0, 128, 160);
                    spriteSheets[18].drawFrame(screenGraphics, 5, 44, 9, 0, 0, 0);
                    spriteSheets[18].drawFrame(screenGraphics, 5, 64, 9, 0, 0, 0);
                    spriteSheets[18].drawFrame(screenGraphics, 5, 84, 9, 0, 0, 0);
                    String text = getText(239);
                    short[] lines = font.wrapText(text, 120, -1);
                    font.setLineSpacing(3);
                    font.drawWrapped(screenGraphics, text, lines, 64, 78, 0, -1, 3);
                    return;
                }
                if (messageStartTime > 0L) {
                    // After the message, the game returns to screen 6 with menuState 2. The -1
                    // branch always returns, so the world is never drawn beneath the message.
                    demoMode = true;
                    setState(6);
                    menuState = 2;
                    messageStartTime = 0L;
                }
                return;
            }
        }
        if (!gamePaused) {
            // These frame counters advance only while the game is unpaused, so overlays that test
            // stateFrames wait during a pause.
            stateFrames++;
            blinkFrames++;
            animFrames++;
            // Cheat input: once the code is typed, the next key picks the cheat.
            keys: for (int key = 0; key < 15; key++) {
                if (keyStates[key] < 0) {
                    // The code is complete, so this key picks a cheat. A key that matches no
                    // cheatKeys entry leaves the progress armed and sets a full repaint.
                    if (cheatProgress >= cheatCode.length) {
                        for (int cheat = 0; cheat < 11; cheat++) {
                            if (key == cheatKeys[cheat]) {
                                switch (cheat) {
                                    case 0:
                                        // The debug overlay works only inside a level and when
                                        // cheats are not locked. It records the level and whether
                                        // this is the first try.
                                        if (currentLevel >= 0 && !cheatsLocked) {
                                            debugOverlay = !debugOverlay;
                                            debugLevel = currentLevel;
                                            debugFirstTry = retryCount == 0;
                                        }
                                        break;
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 9:
                                        // Cheats 1, 2, 3 and 9 are plain toggles. Cheat 3 also
                                        // sets the HUD mode and offset back to zero.
                                        cheatFlags[cheat] = !cheatFlags[cheat];
                                        if (cheat == 3) {
                                            hudOffset = 0;
                                            hudMode = 0;
                                        }
                                        break;
                                    case 4:
                                        // Sets health to zero in both the shared field and the
                                        // player's first stat.
                                        healthValue = 0;
                                        player.stats[0] = healthValue;
                                        break;
                                    case 6:
                                        // Moves the player to the spawn point, or to the
                                        // checkpoint when outside a level. The camera offset of
                                        // 16384 and 20480 is 64 and 80 pixels in 8-bit fixed
                                        // point, half of the 128 by 160 screen, so the player ends
                                        // up centred.
                                        if (spawnX > 0 && spawnY > 0) {
                                            player.x = spawnX;
                                            player.y = spawnY;
                                            centerCamera(player.x - 16384, player.y - 20480);
                                        }
                                        if (currentLevel < 0 && checkpointX > 0 && checkpointY > 0) {
                                            player.x = checkpointX;
                                            player.y = checkpointY;
                                            centerCamera(player.x - 16384, player.y - 20480);
                                        }
                                        break;
                                    case 7:
                                        if (currentLevel >= 0) {
                                            // The script, the level timer and the dialog timer are
                                            // stopped before restarting, so nothing left over from
                                            // the old run carries into the new one.
                                            scriptRunning = false;
                                            levelTimer = 0;
                                            dialogTimer = 0;
                                            restartLevel();
                                        }
                                        break;
                                    case 8:
                                        if (currentLevel >= 0) {
                                            // Same clean-up as the restart cheat, but the level is
                                            // finished instead.
                                            scriptRunning = false;
                                            levelTimer = 0;
                                            dialogTimer = 0;
                                            finishLevel();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Each cheat use resets the progress, so the full code must be
                                // typed again before the next cheat.
                                cheatProgress = 0;
                                continue keys;
                            }
                            repaintFlags = 255;
                        }
                        continue keys;
                    }
                    // A wrong key drops the progress to zero and is not counted as a first key.
                    // With a code 3,3,5, typing 3,3,3 leaves progress at 0, not 1.
                    if (key == cheatCode[cheatProgress]) {
                        cheatProgress++;
                    } else {
                        cheatProgress = 0;
                    }
                }
            }
        }
        boolean overlayShown;
        // Works out whether a modal overlay took over this frame. A true result ends the frame
        // early unless the game is paused.
        overlay: {
            if (!transitionRunning) {
                // Bonus countdown: above 4000 it only counts down. Below that it draws digit frame
                // stageTimer/1000, so 3875 shows frame 3 and 1000 shows frame 1.
                if (bonusStage && levelResult == 0 && stageTimer > 0) {
                    if (stageTimer < 4000) {
                        spriteSheets[24].drawFrame(screenGraphics, stageTimer / 1000, 64, 80, 0, 0, 0);
                        stageTimer -= 125;
                        if (keyStates[14] < 0) {
                            setState(9);
                        }
                        overlayShown = true;
                        break overlay;
                    }
                    stageTimer -= 125;
                }
                clip(screenGraphics, 0, 0, 128, 160);
                if (dialogText != "" && levelResult == 0) {
                    // In scope mode the dialog text scrolls instead of sitting in a box. It rises
                    // 3 pixels a frame for 20 frames (an offset of 60, 30, then 0) and waits until
                    // frame 100. If advanceDialog then reports true, the text slides down;
                    // otherwise the hold restarts at frame 20.
                    if (scopeMode) {
                        dialogOffsetY = 0;
                        if (dialogFrames < 20) {
                            dialogOffsetY = 60 - 3 * dialogFrames;
                        } else if (dialogFrames > 100) {
                            if (advanceDialog(false, true)) {
                                dialogOffsetY = (dialogFrames - 100) * 3;
                            } else {
                                dialogFrames = 20;
                            }
                        }
                        // After frame 120 the text has slid off, so the dialog is cleared.
                        if (dialogFrames > 120) {
                            dialogText = "";
                            dialogTimer = 0;
                            dialogFrames = 0;
                        }
                        clip(screenGraphics, 0, 0, 128, 160);
                        short[] lines = font.wrapText(dialogText, 120, -1);
                        font.drawWrapped(screenGraphics, dialogText, lines, 2, 155 + dialogOffsetY, 0, -1, 36);
                        // Keys are cleared on the first dialog frame so that a key still held from
                        // before cannot skip the new text.
                        if (dialogFrames == 0) {
                            clearKeys();
                        }
                        dialogFrames++;
                        overlayShown = false;
                        break overlay;
                    }
                    // The boxed dialog reacts to keys only after its first frame: key 14 opens the
                    // pause screen, and key 13 calls advanceDialog until it returns true, skipping
                    // the remaining dialog.
                    if (stateFrames > 1) {
                        if (keyStates[14] < 0) {
                            setState(9);
                            gamePaused = true;
                            overlayShown = true;
                            break overlay;
                        }
                        if (keyStates[13] < 0) {
                            stateFrames = 9;
                            dialogPage = 0;
                            while (!advanceDialog(true, false)) {}
                            overlayShown = true;
                            break overlay;
                        }
                        // Key 6 turns the page. On the last page it goes back to page 0 and moves
                        // to the next dialog entry; if advanceDialog returns true, the frame ends.
                        if (keyStates[6] < 0) {
                            gamePaused = true;
                            keyStates[6] = 0;
                            if (dialogPage < dialogPageCount - 1) {
                                dialogPage++;
                            } else {
                                dialogPage = 0;
                                if (advanceDialog(false, false)) {
                                    overlayShown = true;
                                    break overlay;
                                }
                            }
                        }
                        // The status bar sits in the bottom 16 pixels and is hidden on the pause
                        // screen. HUD and score are drawn only on even frameTime values.
                        if (currentScreen != 9) {
                            clip(screenGraphics, 0, 0, 128, 160);
                            screenGraphics.setColor(0);
                            fillRect(screenGraphics, 0, 144, 128, 16);
                            if (frameTime % 2L == 0L) {
                                drawStatusBar(6, 6, hudMode, true);
                                font.setColorIndex(0);
                                font.drawString(screenGraphics, formatNumber(scoreValue), 126, 3, 24);
                            }
                            drawSoftKeys(40, 39, -1);
                            clip(screenGraphics, 0, 0, 128, 160);
                        }
                        // When stateFrames is 9 or 2, the speaker is 3 or 4 and dialogSoundPending
                        // is set, sound 8 plays once and starts a 10-frame delay. Otherwise
                        // speaker voices play: type 1 plays sound 5 every frame, and type 2 plays
                        // sound 6 once per voicePending.
                        if (stateFrames != 9 && stateFrames != 2 || speakerIndex != 3 && speakerIndex != 4
                                || !dialogSoundPending) {
                            if (speakerIndex >= 0 && currentScreen != 9) {
                                if (dialogSoundType == 1) {
                                    playSound(5);
                                    voicePending = false;
                                } else if (dialogSoundType == 2 && voicePending) {
                                    playSound(6);
                                    voicePending = false;
                                }
                            }
                        } else {
                            playSound(8);
                            dialogSoundPending = false;
                            dialogDelay = 10;
                        }
                        // During the delay the box is not drawn, but the overlay still owns the
                        // frame.
                        if (dialogDelay >= 0) {
                            dialogDelay--;
                            overlayShown = true;
                            break overlay;
                        }
                        int savedSpacing = font.lineSpacing();
                        font.setLineSpacing(5);
                        short[] lines = font.wrapText(dialogText, 120, -1);
                        // two lines per page
                        dialogPageCount = (lines[0] + 2 - 1) / 2;
                        int shrink = 0;
                        // A last page with fewer than two lines shrinks the box by one line height
                        // per missing line. With 5 lines on page 2, it shrinks by (6 − 5) times
                        // glyph height plus spacing.
                        if (lines[0] - (dialogPage << 1) < 2) {
                            shrink = ((dialogPage + 1 << 1) - lines[0]) * (font.glyphHeight() + font.lineSpacing());
                        }
                        // The box ends at y 144, just above the status bar, and is 29 pixels tall
                        // when full.
                        int boxY = 144 - (29 - shrink);
                        fillGradient(screenGraphics, 0, boxY - 1, 128, 29 - shrink, 7787032, 1076545, true);
                        screenGraphics.setColor(5244753);
                        drawLine(screenGraphics, 0, boxY - 1, 128, boxY - 1);
                        drawLine(screenGraphics, 0, boxY + 26 + 2 - shrink, 128, boxY + 26 + 2 - shrink);
                        clip(screenGraphics, 0, 0, 128, 160);
                        int portraitWidth;
                        // Speaker 4 uses frame 1 of sheet 4, and the others use frame 0 of sheet 4
                        // plus the speaker index. Speakers 0 and 4 sit on the left, and the rest
                        // are right-aligned against the 128-pixel width.
                        if (speakerIndex == 4) {
                            portraitWidth = spriteSheets[4].frameWidth(1);
                        } else {
                            portraitWidth = spriteSheets[4 + speakerIndex].frameWidth(0);
                        }
                        if (speakerIndex >= 0) {
                            if (speakerIndex == 4) {
                                spriteSheets[4].drawFrame(screenGraphics, 1, 0, boxY, 0, 0, 0);
                            } else {
                                spriteSheets[4 + speakerIndex].drawFrame(screenGraphics, 0,
                                        speakerIndex != 0 ? 128 - portraitWidth : 0, boxY, 0, 0, 0);
                            }
                        }
                        font.setColorIndex(0);
                        // Draws two lines starting at line dialogPage * 2, centred vertically in
                        // the box.
                        font.drawWrapped(screenGraphics, dialogText, lines, 2, boxY + 1 + (29 - shrink >> 1),
                                dialogPage << 1, 2, 6);
                        // Puts back the spacing saved before the box, since the font is shared
                        // with other drawing code.
                        font.setLineSpacing(savedSpacing);
                        // The name label sits on the same side as the portrait. font.measure
                        // leaves the name width in Sprite.textWidth, which sizes the box with a
                        // 4-pixel margin.
                        if (dialogFrames >= 0) {
                            int labelY = boxY - 2 - 7;
                            String name = getText(240 + dialogFrames);
                            font.measure(name);
                            screenGraphics.setColor(11260425);
                            fillRect(screenGraphics,
                                    speakerIndex != 0 && speakerIndex != 4 ? 128 - portraitWidth - Sprite.textWidth - 4
                                            : portraitWidth,
                                    boxY - 1 - 15, Sprite.textWidth + 4, 15);
                            screenGraphics.setColor(5244753);
                            drawRect(screenGraphics,
                                    speakerIndex != 0 && speakerIndex != 4 ? 128 - portraitWidth - Sprite.textWidth - 4
                                            : portraitWidth,
                                    boxY - 1 - 15, Sprite.textWidth + 3, 14);
                            font.setColorIndex(0);
                            font.drawString(screenGraphics, name,
                                    speakerIndex != 0 && speakerIndex != 4 ? 128 - portraitWidth - 3 : portraitWidth + 1,
                                    labelY, speakerIndex != 0 && speakerIndex != 4 ? 10 : 6);
                        }
                        // One-shot skip hint: a ring with "5" and an icon, centred as a group.
                        // With size 12 and icon width 10, left = (128 − (18 + 10)) / 2 = 50.
                        if (skipHintPending && currentScreen != 9) {
                            skipHintPending = false;
                            int size = font.lineHeight() + 4;
                            int left = 128 - (size * 3 / 2 + spriteSheets[1].frameWidth(1)) >> 1;
                            screenGraphics.setColor(5244753);
                            drawArc(screenGraphics, left, 144, size, size + 2, 0, 360);
                            screenGraphics.setColor(7787032);
                            fillArc(screenGraphics, left + 1, 145, size - 2, size, 0, 360);
                            fillArc(screenGraphics, left + 1, 145, size - 1, size + 1, 0, 360);
                            drawArc(screenGraphics, left + 1, 145, size - 2, size, 0, 360);
                            font.drawString(screenGraphics, "5", left + (size >> 1), 144 + (size + 2 >> 1), 3);
                            spriteSheets[1].drawAnchored(screenGraphics, 1, left + size * 3 / 2,
                                    144 + (size + 2 >> 1) + 1, 3);
                        }
                        overlayShown = true;
                        break overlay;
                    }
                }
                if (levelResult != 0) {
                    // Result timing. The countdown runs only when stageTimer is not 1500. Key 13
                    // during a win before frame 10 jumps ahead to frame 10; otherwise it sets
                    // stageTimer -1 and stateFrames 26, which meets the exit test for result
                    // screens.
                    if (stageTimer != 1500) {
                        stageTimer -= 125;
                        if (keyStates[13] < 0) {
                            if (levelResult > 0 && stateFrames < 10) {
                                stateFrames = 10;
                            } else {
                                stageTimer = -1;
                                stateFrames = 26;
                            }
                            keyStates[14] = 0;
                        }
                    }
                    overlayShown = false;
                } else if (confirmOpen) {
                    if (promptId != -1) {
                        drawPanel(55, 105);
                        font.setColorIndex(0);
                        String text;
                        if (promptId != -1) {
                            text = getText(65 + characterIndex);
                        } else {
                            text = getText(67);
                        }
                        short[] lines = font.wrapText(text, 120, -1);
                        font.drawWrapped(screenGraphics, text, lines, 64, 58, 0, -1, 17);
                        fillGradient(screenGraphics, 0, (menuSelection == 0 ? 88 : 98) - (font.lineHeight() >> 1) - 1,
                                128, font.lineHeight() + 2, 5291515, 14737632, false);
                        font.setColorIndex(menuSelection == 0 ? 2 : 0);
                        font.drawString(screenGraphics, getText(94), 64, 88, 3);
                        font.setColorIndex(menuSelection == 1 ? 2 : 0);
                        font.drawString(screenGraphics, getText(95), 64, 98, 3);
                        clip(screenGraphics, 0, 0, 128, 160);
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, 0, 0, 128, 15);
                        fillRect(screenGraphics, 0, 144, 128, 16);
                        drawSoftKeys(38, -1, 42);
                        restarting = false;
                        if (keyStates[9] >= 0 && keyStates[3] >= 0) {
                            if (keyStates[6] >= 0 && keyStates[14] >= 0) {
                                if (keyStates[13] < 0) {
                                    keyStates[13] = 0;
                                    confirmOpen = false;
                                    closePrompt();
                                }
                            } else {
                                keyStates[6] = 0;
                                confirmOpen = false;
                                // Confirming the first choice: if a prompt is still pending after
                                // updateScene, the player takes action 9 and progress is saved
                                // with a restart flagged. Otherwise a bonus stage for the current
                                // character starts through screen 6.
                                if (menuSelection == 0) {
                                    updateScene();
                                    if (promptId != -1) {
                                        player.setAction(9, null);
                                        restarting = true;
                                        restartPending = true;
                                        levelCompleted = false;
                                        saveProgress(true);
                                    } else {
                                        bonusStage = true;
                                        pendingCharacter = characterIndex;
                                        setState(6);
                                    }
                                } else {
                                    closePrompt();
                                }
                            }
                        } else {
                            menuSelection ^= 1;
                            keyStates[9] = 0;
                            keyStates[3] = 0;
                        }
                    } else {
                        confirmOpen = false;
                    }
                    // The prompt counts as a full overlay only after its first frame.
                    overlayShown = stateFrames > 1;
                } else {
                    overlayShown = false;
                }
            } else {
                overlayShown = false;
            }
        }
        // Published so that other code can tell an overlay took this frame.
        overlayActive = overlayShown;
        // When the game is paused the frame goes on, so the frozen world is still drawn behind the
        // pause state.
        if (overlayShown && !gamePaused) {
            return;
        }
        // In a timed level only the overlay is drawn while levelTimer is not a multiple of 2000,
        // unless a full repaint is pending or the pause screen is up.
        if (levelTimer > 0 && levelTimer % 2000 != 0 && currentLevel >= 0 && timedMode && repaintFlags != 255
                && currentScreen != 9) {
            drawOverlay();
            if (keyStates[14] < 0) {
                setState(9);
                gamePaused = true;
            }
            return;
        }
        // Result screen, skipped while a transition or a menu is active. It waits until after
        // frame 3 and until the intro has not been shown.
        if (levelResult != 0 && !transitionActive && !menuOpen) {
            if (stateFrames > 3 && !introShown) {
                // A loss always gets the banner, but a win gets it only when showResult is set.
                // The text holds the level number from levelNumbers and a level name whose text
                // offset depends on the character.
                if (levelResult < 0 || levelResult > 0 && showResult) {
                    String text = new StringBuffer().append("\\0").append(getText(235)).append(" ")
                            .append(levelNumbers[characterIndex][levelIndex]).append(": ")
                            .append(getText((characterIndex == 0 ? 599 : 568) + levelIndex)).append(" \\1")
                            .append(getText(levelResult > 0 ? 90 : 91)).toString();
                    short[] lines = font.wrapText(text, 120, -1);
                    font.setLineSpacing(5);
                    // Height is lines × (glyph + spacing) + glyph: 3 lines with glyph 8 and
                    // spacing 5 give 47, inside a panel 77 tall.
                    int textHeight = lines[0] * (font.glyphHeight() + font.lineSpacing()) + font.glyphHeight();
                    drawPanel(30, textHeight + 30);
                    if (stateFrames > 5) {
                        font.drawWrapped(screenGraphics, text, lines, 64, 30 + (textHeight >> 1), 0, -1, 3);
                    }
                    font.setColorIndex(0);
                    // The result sound plays once after the countdown leaves 1500. A win not yet
                    // completed also saves progress with next offset -1 and sets levelWon.
                    if (stageTimer == 1500) {
                        resultSoundPlayed = false;
                    } else if (!resultSoundPlayed) {
                        if (levelResult > 0) {
                            playSound(1);
                        } else {
                            playSound(2);
                        }
                        if (levelResult > 0 && !levelCompleted) {
                            nextLevelOffset = -1;
                            saveProgress(true);
                            levelWon = true;
                        }
                        stopMusic();
                        resultSoundPlayed = true;
                    }
                    // Once the timer has run out and more than 25 frames have passed, the result
                    // ends. A full repaint is forced because the screen content changes
                    // completely.
                    if (stageTimer <= 0 && stateFrames > 25) {
                        repaintFlags = 255;
                        if (bonusStage) {
                            // A lost bonus stage shows a retry menu. Keys 9 and 3 swap the two
                            // labels by offsetting the text index with menuSelection × 2, and key
                            // 6 or any key-14 state confirms.
                            if (levelResult <= 0) {
                                levelActive = false;
                                player.speed = 0;
                                drawPanel(55, 105);
                                screenGraphics.setClip(0, 0, 128, 160);
                                screenGraphics.setColor(0);
                                fillRect(screenGraphics, 0, 0, 128, 14);
                                fillRect(screenGraphics, 0, 144, 128, 16);
                                drawSoftKeys(-1, -1, 42);
                                font.drawString(screenGraphics, getText(93), 64, 58, 17);
                                font.drawString(screenGraphics, getText(96 - (menuSelection << 1)), 64, 88, 3);
                                font.drawString(screenGraphics, getText(95 + (menuSelection << 1)), 64, 98, 3);
                                if (keyStates[9] >= 0 && keyStates[3] >= 0) {
                                    if (keyStates[6] < 0 || keyStates[14] != 0) {
                                        levelResult = 0;
                                        if (menuSelection == 0) {
                                            scriptPos = 0;
                                            scriptStep = 0;
                                            // skip script entries up to the one tagged 80
                                            while (levelScripts[currentLevel][scriptPos + 1] != 80) {
                                                scriptPos += levelScripts[currentLevel][scriptPos] + 1;
                                            }
                                            initScript();
                                            scriptFlag = 0;
                                            scriptTarget = -1;
                                            loadScript();
                                            startLevel(false);
                                            gamePaused = true;
                                        } else {
                                            currentLevel = -1;
                                            pendingCharacter = -1;
                                            setState(6);
                                        }
                                    }
                                } else {
                                    menuSelection ^= 1;
                                }
                            } else {
                                // A won bonus stage returns to screen 6 outside any level, with
                                // dialog and shake cleared.
                                pendingCharacter = -1;
                                setState(6);
                                levelResult = 0;
                                currentLevel = -1;
                                dialogText = "";
                                dialogTimer = 0;
                                shakeX = 0;
                                shakeY = 0;
                                updateResult();
                            }
                        } else {
                            // An ordinary result leaves the level for the hub (currentLevel -1).
                            // When cheat flag 0 is set, the character is switched and screen 6
                            // reloads for them.
                            levelResult = 0;
                            currentLevel = -1;
                            dialogText = "";
                            dialogTimer = 0;
                            if (cheatFlags[0]) {
                                swapCharacter();
                                characterIndex = (byte) (characterIndex == 0 ? 1 : 0);
                                pendingCharacter = characterIndex;
                                setState(6);
                            }
                            shakeX = 0;
                            shakeY = 0;
                            updateResult();
                        }
                    } else {
                        updateResult();
                    }
                    // Keeps counting down while the result stays up. In demo mode, the end of the
                    // result arms the 10-frame fade that leads to the demo end message.
                    stageTimer -= 125;
                    if (demoMode && levelResult == 0) {
                        fadeFrames = 10;
                    }
                    return;
                }
                // When the wait for the intro or for frame 3 is not met, the pending result is
                // dropped. During a transition or a menu, the game is paused instead.
                levelResult = 0;
            } else {
                gamePaused = true;
            }
        }
        updateScene();
        // Blackout frames are drawn in black over the scene and force a full repaint each frame.
        if (!gamePaused && blackoutFrames >= 0) {
            blackoutFrames--;
            clip(screenGraphics, 0, 0, 128, 160);
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, 128, 160);
            repaintFlags = 255;
        }
        if (!cutscenePlaying && currentLevel >= 0 && !bonusStage && (countdown >= 0 || levelResult == 0 && stageTimer > 0)) {
            clip(screenGraphics, 0, 12, 128, 148);
        }
        // While scope-mode dialog is on screen, the world is clipped to stop just above the
        // scrolling text.
        if (scopeMode && dialogText != "" && levelResult == 0) {
            clip(screenGraphics, 0, 0, 128, 155 + dialogOffsetY - Sprite.fontHeight - 4);
        } else {
            clip(screenGraphics, 0, 0, 128, 160);
        }
        savedGraphics = null;
        // The world can stay frozen only while a level is active.
        if (!levelActive) {
            Sprite2.frozen = false;
        }
        // Normal view: the world updates only while unpaused and unfrozen, and the draw offset is
        // the negated camera.
        if (!scopeMode) {
            if (!gamePaused && !Sprite2.frozen) {
                updateWorld();
            }
            viewportX = -cameraX;
            viewportY = -cameraY;
        } else {
            // Scope view: everything is drawn into the scope buffer. The position moves by
            // velocity × 125 and is clamped so the scope, two half-sizes wide, stays inside the
            // 256 by 320 area.
            repaintFlags |= 0xff;
            setDrawTarget(true, 0);
            scopeTarget = null;
            if (!gamePaused) {
                scopePosX += scopeVelX * 125;
                scopePosY += scopeVelY * 125;
                if (scopePosX < 0) {
                    scopePosX = 0;
                } else if (scopePosX + (scopeHalfWidth << 1) >= 65536) {
                    scopePosX = 65536 - (scopeHalfWidth << 1) - 1;
                }
                if (scopePosY < 0) {
                    scopePosY = 0;
                } else if (scopePosY + (scopeHalfHeight << 1) >= 81920) {
                    scopePosY = 81920 - (scopeHalfHeight << 1) - 1;
                }
                // Vertical bounce: gravity takes 4 off the velocity each frame. Below a height of
                // 3072 (12 pixels) the velocity loses 2/5 of itself, so -50 becomes -30. It stops
                // once both values are no longer positive.
                if (bounceVelocity <= 0 && bounceHeight <= 0) {
                    if (bounceHeight < 0) {
                        bounceHeight = 0;
                        bounceVelocity = 0;
                    }
                } else {
                    bounceHeight += bounceVelocity * 125;
                    bounceVelocity -= 4;
                    if (bounceHeight < 3072) {
                        bounceVelocity -= (bounceVelocity << 1) / 5;
                    }
                }
                // idle sway of the scope, halved while it is being moved
                int swayX = sine((int) (frameTime & 0xffffL) * 10) / 2;
                int swayY = sine(64 - (int) (frameTime & 0xffffL) * 15) / 2;
                if (scopeVelX != 0 || scopeVelY != 0) {
                    swayX /= 2;
                    swayY /= 2;
                }
                scopePosX += swayX;
                scopePosY += swayY;
                scopeX = scopePosX >> 8;
                // The bounce height is subtracted so that a bounce lifts the view upward.
                scopeY = scopePosY - bounceHeight >> 8;
            }
            // Clears the play area below the 12-pixel top bar before the scope scene is drawn.
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 12, 128, 148);
            viewportX = -(cameraX + scopeX);
            viewportY = -(cameraY + scopeY);
            drawScopeScene();
            // From here on, drawing goes to the scope buffer. savedGraphics being non-null tells
            // the end of the frame to composite the buffer and restore the screen.
            savedGraphics = screenGraphics;
            screenGraphics = scopeGraphics;
        }
        if (!gamePaused) {
            updateInput();
            updateEffects();
            if (scopeMode) {
                // The timer runs while a reload is in progress, or until aimDelay has passed.
                if (timerRunning || player.timer < aimDelay) {
                    player.timer += 125;
                }
                int direction = -1;
                byte held = 0;
                // Picks one direction from the held keys in a fixed priority, using directions 0
                // to 14 in steps of 2. held is how many frames the key has been down.
                if (keyStates[7] > 0) {
                    direction = 0;
                    held = keyStates[7];
                } else if (keyStates[5] > 0) {
                    direction = 8;
                    held = keyStates[5];
                } else if (keyStates[3] > 0) {
                    direction = 4;
                    held = keyStates[3];
                } else if (keyStates[9] > 0) {
                    direction = 12;
                    held = keyStates[9];
                } else if (keyStates[4] > 0) {
                    direction = 2;
                    held = keyStates[4];
                } else if (keyStates[2] > 0) {
                    direction = 6;
                    held = keyStates[2];
                } else if (keyStates[8] > 0) {
                    direction = 10;
                    held = keyStates[8];
                } else if (keyStates[10] > 0) {
                    direction = 14;
                    held = keyStates[10];
                }
                // Speed is stat × held / 4, capped at the stat. With stat 40, held 2 gives 20 and
                // held 6 is capped at 40.
                int speed = 2 * player.stats[7] * held * 125 / 1000;
                if (speed > player.stats[7]) {
                    speed = player.stats[7];
                }
                if (direction >= 0) {
                    player.setDirection(direction);
                    player.speed = speed;
                    // Adds a third of the direction vector, scaled by speed over speedDivisor, for
                    // the facing stored in attributes[1].
                    player.velX += Sprite2.directionVectors[player.attributes[1] << 1] * (player.speed / speedDivisor) / 3;
                    player.velY += Sprite2.directionVectors[(player.attributes[1] << 1) + 1]
                            * (player.speed / speedDivisor) / 3;
                }
                // Damps the velocity to 3/4 each frame, so 400 becomes 300 and then 225.
                player.velX *= 3;
                player.velY *= 3;
                player.velX /= 4;
                player.velY /= 4;
                // The scope velocity drops the 8 fractional bits and scales by 8/12. A velocity of
                // 3072 gives (12 << 3) / 12 = 8.
                scopeVelX = (player.velX >> 8 << 3) / 12;
                scopeVelY = (player.velY >> 8 << 3) / 12;
                // When the reload time has passed, the level finishes if no clips are left.
                // Otherwise a clip is used and the shots are refilled, and repaint bit 4 refreshes
                // that part of the display.
                if (timerRunning && player.timer > reloadTime) {
                    timerRunning = false;
                    if (clipsLeft == 0) {
                        finishLevel();
                    } else if (clipsLeft > 0) {
                        clipsLeft--;
                        shotCount = shotsPerClip;
                    }
                    repaintFlags |= 4;
                }
                if (checkScopeHit()) {}
            } else if (!confirmOpen) {
                // Normal mode moves the player, then rebuilds its bounds before colliding with the
                // first actor in actorList.
                updatePlayer();
                player.computeBounds();
                player.collide(actorList[0], true, false);
            }
            // Off the game screen (7), the frame ends after the updates and neither the camera nor
            // the scene is drawn.
            if (currentScreen != 7) {
                return;
            }
            updateCamera();
        }
        // The flash lasts 3 frames and then clears the keys. On odd frames the whole screen is
        // drawn white.
        if (screenFlash && ++flashFrames > 3) {
            screenFlash = false;
            flashFrames = 0;
            clearKeys();
        }
        if (!scopeMode) {
            if (screenFlash && flashFrames % 2 != 0) {
                clip(screenGraphics, 0, 0, 128, 160);
                screenGraphics.setColor(16777215);
                fillRect(screenGraphics, 0, 0, 128, 160);
            } else {
                clip(screenGraphics, 0, 0, 128, 160);
                Graphics g = screenGraphics;
                // the background wraps every 136 x 168 pixels, drawn in four pieces
                int tileOffsetX = cameraX % 136;
                int tileOffsetY = cameraY % 168;
                int leftWidth = 136 - tileOffsetX;
                int rightWidth = 136 - leftWidth;
                int topHeight = 168 - tileOffsetY;
                int bottomHeight = 168 - topHeight;
                drawBackground(0, 0, leftWidth, topHeight, -tileOffsetX, -tileOffsetY);
                drawBackground(leftWidth, 0, rightWidth, topHeight, leftWidth, -tileOffsetY);
                drawBackground(0, topHeight, leftWidth, bottomHeight, -tileOffsetX, topHeight);
                drawBackground(leftWidth, topHeight, rightWidth, bottomHeight, leftWidth, topHeight);
                g.setClip(0, 0, 128, 160);
                clip(screenGraphics, 0, 0, 128, 160);
                drawTiles();
                drawDecor();
            }
        }
        // Layer 0 is drawn before any foreground piece.
        drawLayer(0);
        int head = layerHeads[1];
        // 1: drawn below the actor layer, 0: drawn above it because an actor is behind it, -1: off screen
        byte[] coverage = new byte[foregroundCount];
        boolean markerCovered = false;
        // First the piece is tested against the 128 by 160 camera rectangle.
        for (int rect = 0; rect < foregroundCount; rect++) {
            if (foregroundRects[rect * 5] <= cameraX + 128 && foregroundRects[rect * 5 + 2] >= cameraX
                    && foregroundRects[rect * 5 + 1] <= cameraY + 160 && foregroundRects[rect * 5 + 3] >= cameraY) {
                int index = head;
                boolean covered = false;
                do {
                    Sprite2 actor = actors[index];
                    if (actor != null && isVisible(actor)) {
                        // Actor types 4 and 6 are tested with the three boxes computeBounds leaves
                        // in Sprite2.boundsX and boundsY. Other actors must intersect the piece
                        // with their pixel y strictly between its top and bottom.
                        if (actor.attributes[0] == 4 || actor.attributes[0] == 6) {
                            int[] box = new int[4];
                            actor.computeBounds();
                            for (int part = 0; part < 3; part++) {
                                box[0] = Sprite2.boundsX[part] >> 8;
                                box[1] = Sprite2.boundsY[part] >> 8;
                                box[2] = box[0] + (Sprite2.boundsWidth >> 8);
                                box[3] = box[1] + (Sprite2.boundsHeight >> 8);
                                if (foregroundRects[rect * 5] <= box[2] && foregroundRects[rect * 5 + 2] >= box[0]
                                        && foregroundRects[rect * 5 + 1] <= box[3]
                                        && foregroundRects[rect * 5 + 3] >= box[1]) {
                                    covered = true;
                                    break;
                                }
                            }
                            if (covered) {
                                break;
                            }
                        } else if (actor.intersects(foregroundRects[rect * 5] << 8, foregroundRects[rect * 5 + 1] << 8,
                                foregroundRects[rect * 5 + 2] << 8, foregroundRects[rect * 5 + 3] << 8)
                                && actor.y >> 8 > foregroundRects[rect * 5 + 1]
                                && actor.y >> 8 < foregroundRects[rect * 5 + 3]) {
                            // A covered type-9 actor sets markerCovered, which makes the player
                            // redraw in timed mode.
                            if (actor.attributes[0] == 9) {
                                markerCovered = true;
                            }
                            covered = true;
                            break;
                        }
                    }
                } while ((index = actorLinks[index] & 0xff) != head);
                coverage[rect] = covered ? (byte) 0 : (byte) 1;
            } else {
                coverage[rect] = -1;
            }
        }
        // Pieces that cover no actor go under layer 1. The low 4 bits of the flags shift x by that
        // many frame widths, the full flags go to drawAnchored, and y is shifted down 14 pixels.
        for (int rect = 0; rect < foregroundCount; rect++) {
            if (coverage[rect] == 1) {
                spriteSheets[17].drawAnchored(screenGraphics, 0,
                        foregroundRects[rect * 5] - cameraX
                                + (foregroundRects[rect * 5 + 4] & 0xf) * spriteSheets[17].frameWidth(0),
                        foregroundRects[rect * 5 + 1] - cameraY + 14, foregroundRects[rect * 5 + 4]);
            }
        }
        drawLayer(1);
        // Pieces that overlap an actor are drawn after layer 1, on top of it.
        for (int rect = 0; rect < foregroundCount; rect++) {
            if (coverage[rect] == 0) {
                spriteSheets[17].drawAnchored(screenGraphics, 0,
                        foregroundRects[rect * 5] - cameraX
                                + (foregroundRects[rect * 5 + 4] & 0xf) * spriteSheets[17].frameWidth(0),
                        foregroundRects[rect * 5 + 1] - cameraY + 14, foregroundRects[rect * 5 + 4]);
            }
        }
        // The player is drawn again on top when flag 0x100 is set, or when a marker actor is
        // hidden in a timed level.
        if ((player.flags & 0x100) != 0 || timedMode && markerCovered) {
            player.redraw();
        }
        // Tutorial pointer at the player's centre for at most 30 frames. (frameTime % 15) / 8
        // gives frame 0 for 0 to 7 and frame 1 for 8 to 14.
        if (levelActive && !cutscenePlaying && !scriptRunning && tutorialStage == 8 && (levelFlags[0] & 3) != 2
                && pointerFrames < 30) {
            spriteSheets[1].drawAnimFrame(screenGraphics, 11, (int) (frameTime % 15L) / 8,
                    (player.centerX() >> 8) + viewportX, (player.centerY() >> 8) + viewportY, 0, 0, 0);
            pointerFrames++;
        }
        // Enemies and projectiles move only while unpaused, but effects and layer 2 are always
        // drawn.
        if (!gamePaused) {
            updateEnemies();
            updateProjectiles();
        }
        Sprite2.drawEffects();
        drawLayer(2);
        if (!scopeMode) {
            // Marks the target while the player has flag 8 set. Weapon 5 blinks the target. Other
            // weapons tint it only if they are weapon 0 or have ammo, and actor type 4 counts as
            // weapon 3.
            if (targetActor != null && (player.flags & 8) != 0 && !targetActor.isDead()) {
                hitEffectFrames++;
                byte weapon = player.attributes[3];
                if (player.attributes[0] == 4) {
                    weapon = 3;
                }
                if (player.attributes[3] == 5) {
                    targetActor.blink(8, hitEffectFrames);
                } else if (weapon == 0 || weaponAmmo[weapon] > 0) {
                    // A hit flash tints the target white for one frame, with the frame count
                    // capped at 8. Weapon 0's plain tint stops after 15 frames.
                    if (hitFlash) {
                        hitEffectFrames = Math.min(8, hitEffectFrames);
                        targetActor.tint(16777215, 6, hitEffectFrames);
                        hitFlash = false;
                    } else if (weapon != 0 || hitEffectFrames <= 15) {
                        targetActor.tint(-1, 6, hitEffectFrames);
                    }
                }
            } else {
                hitEffectFrames = 0;
            }
            if (bossActor != null) {
                bossActor.animate();
            }
        } else if (savedGraphics != null) {
            setDrawTarget(false, 0);
            screenGraphics = savedGraphics;
            screenGraphics.drawRegion(scopeBuffer, 0, 0, scopeWidth, scopeHeight, 0, scopeX / 2, scopeY / 2 + 12, Graphics.TOP | Graphics.LEFT);
            screenGraphics.drawImage(scopeImage, scopeX / 2, scopeY / 2 + 12, Graphics.TOP | Graphics.LEFT);
            setDrawTarget(true, 11189247);
            int left = scopeX / 2;
            int top = scopeY / 2 + 12;
            // crosshair
            screenGraphics.setColor(0);
            drawLine(screenGraphics, left + scopeWidth / 4, top + scopeHeight / 2, left + (scopeWidth - 8) / 2,
                    top + scopeHeight / 2);
            drawLine(screenGraphics, left + scopeWidth * 3 / 4, top + scopeHeight / 2, left + (scopeWidth + 8) / 2,
                    top + scopeHeight / 2);
            drawLine(screenGraphics, left + scopeWidth / 2, top + scopeHeight / 4, left + scopeWidth / 2,
                    top + (scopeHeight - 8) / 2);
            drawLine(screenGraphics, left + scopeWidth / 2, top + scopeHeight * 3 / 4, left + scopeWidth / 2,
                    top + (scopeHeight + 8) / 2);
        }
        drawOverlay();
        if (!scopeMode && !cutscenePlaying && currentScreen == 7) {
            // In normal play idleTime grows only outside a level, while playTime always grows by
            // 125 per frame.
            if (currentLevel < 0) {
                idleTime += 125L;
            }
            playTime += 125L;
            // Scanline fade. Normally the step is 10 − fadeFrames, going from 1 (solid) to 10
            // (sparse), so the view opens up. In a demo the step is fadeFrames + 1, going from 10
            // down to 1, so the view closes to black before the demo message.
            if (fadeFrames > 0) {
                fadeFrames--;
                clip(screenGraphics, 0, 0, 128, 160);
                screenGraphics.setColor(0);
                int step;
                if (demoMode && levelResult == 0) {
                    step = fadeFrames + 1;
                    fillRect(screenGraphics, 0, 0, 128, 15);
                    fillRect(screenGraphics, 0, 144, 128, 16);
                } else {
                    step = 10 - fadeFrames;
                }
                for (int lineY = 0; lineY < 160; lineY += step) {
                    drawLine(screenGraphics, 0, lineY, 128, lineY);
                }
                repaintFlags = 255;
            }
        }
        // The pause key opens screen 9 only after a frame has started, and never during cutscenes,
        // results, dialog, transitions or menus.
        if (!gamePaused && keyStates[14] < 0 && frameStarted && !cutscenePlaying && levelResult == 0 && dialogText == ""
                && !transitionActive && !menuOpen) {
            setState(9);
            gamePaused = true;
            return;
        }
        // Level transition: each step lasts 1500, or 3000 with a level title, and the level timer
        // is reset when a step advances under a title. Step 3 unpauses the game and ends the
        // transition.
        if (transitionRunning) {
            if (transitionStep == 3) {
                gamePaused = false;
                transitionRunning = false;
                repaintFlags = 255;
                showLevelTitle = false;
                if (restartPending) {
                    restartPending = false;
                }
            } else {
                if ((transitionTimer -= 125) <= 0) {
                    transitionStep++;
                    transitionTimer = 1500;
                    if (transitionStep == 2) {
                        transitionTimer = transitionTimer;
                    }
                    if (showLevelTitle) {
                        repaintFlags |= 0xff;
                        transitionTimer += 1500;
                        levelTimer = 0;
                    }
                }
                switch (transitionStep) {
                    // Step 1 is a white screen.
                    case 1:
                        transitionBarHeight = 80;
                        clip(screenGraphics, 0, 0, 128, 160);
                        screenGraphics.setColor(16777215);
                        fillRect(screenGraphics, 0, 0, 128, 160);
                        break;
                    case 2:
                        // Step 2 shows either the level title card between two black bars, or
                        // white bars shrinking 5 pixels a frame from 80, taking 16 frames to fully
                        // open.
                        if (showLevelTitle) {
                            clip(screenGraphics, 0, 0, 128, 160);
                            screenGraphics.setColor(0);
                            fillRect(screenGraphics, 0, 0, 128, 14);
                            fillRect(screenGraphics, 0, 146, 128, 14);
                            String text = new StringBuffer().append("\\0").append(getText(235)).append(" ")
                                    .append(levelNumbers[characterIndex][levelIndex]).append(":\n\n").append("\\0")
                                    .append(getText((characterIndex == 0 ? 599 : 568) + levelIndex)).toString();
                            short[] lines = font.wrapText(text, 120, -1);
                            font.setLineSpacing(5);
                            int textHeight = lines[0] * (font.glyphHeight() + font.lineSpacing()) + font.glyphHeight();
                            fillGradient(screenGraphics, 0, 30, 128, textHeight, 15724288, 5596672, true);
                            font.drawWrapped(screenGraphics, text, lines, 64, 30 + (textHeight >> 1), 0, -1, 3);
                            font.setColorIndex(0);
                            break;
                        }
                        if (transitionBarHeight <= 14 || transitionBarHeight >= 146) {
                            repaintFlags = 255;
                        }
                        if ((transitionBarHeight -= 5) <= 0) {
                            transitionBarHeight = 0;
                        }
                        clip(screenGraphics, 0, 0, 128, 160);
                        screenGraphics.setColor(16777215);
                        fillRect(screenGraphics, 0, 0, 128, transitionBarHeight);
                        fillRect(screenGraphics, 0, 160 - transitionBarHeight, 128, transitionBarHeight);
                        break;
                    default:
                        break;
                }
                // The game stays paused during the transition, and introShown stops the result
                // screen from starting.
                gamePaused = true;
                introShown = true;
            }
        }
        updateSounds();
        // pollPrompt runs every frame and its value is stored in promptId. While the confirm box
        // is closed, the prompt text shows as a banner with its top edge at y 40.
        if ((promptId = pollPrompt()) != -1 && !confirmOpen) {
            clip(screenGraphics, 0, 0, 128, 160);
            int savedSpacing = font.lineSpacing();
            String text = getText(3);
            short[] lines = font.wrapText(text, 120, -1);
            font.setLineSpacing(5);
            font.setColorIndex(0);
            int textHeight = lines[0] * (font.glyphHeight() + font.lineSpacing()) + font.lineSpacing();
            fillGradient(screenGraphics, 0, 40, 128, textHeight, 7787032, 1076545, false);
            screenGraphics.setColor(0);
            drawLine(screenGraphics, 0, 40, 128, 40);
            drawLine(screenGraphics, 0, textHeight + 40, 128, textHeight + 40);
            font.drawWrapped(screenGraphics, text, lines, 64, 40 + textHeight / 2, 0, -1, 3);
            // Puts back the shared font's spacing for later drawing.
            font.setLineSpacing(savedSpacing);
        }
        if (hintVisible) {
            // The hint is hidden once its timer reaches zero.
            if (hintTimer == 0) {
                hintVisible = false;
                return;
            }
            // The hint is not drawn during transitions or cutscenes, nor inside a regular level
            // while the HUD is up and a countdown or stage timer is running, unless scope-mode
            // dialog is showing.
            if (transitionRunning || cutscenePlaying || !bonusStage && currentLevel >= 0 && hudVisible
                    && (countdown >= 0 || levelResult == 0 && stageTimer > 0) && (!scopeMode || dialogText == "")) {
                return;
            }
            font.setColorIndex(2);
            if (hintTexts[0] != null) {
                font.drawString(screenGraphics, hintTexts[0], 64, 113, 17);
            }
        }
    }
}
