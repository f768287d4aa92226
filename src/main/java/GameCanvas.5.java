/*
 * Turns key events into per-action counters and draws, on a fixed 128x160 screen, the main menu,
 * two option lists and a scrolling credits screen. Drawing and input share static state: subState
 * picks the screen, while cursor, optionCount and menuOrder describe the menu, and gameBackdrop
 * serves as the font sprite. buildMenuOrder must fill menuOrder and optionCount before
 * drawCurrentScreen draws subState 1, because the menu indexes wrap modulo optionCount. In
 * updateScreen, case 0 computes the scroll window and line range, then moves to case 1, which
 * scrolls and draws each frame until case 5 leaves for another screen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{
    private static byte[] levelData;
    private static byte[] tileData;
    private static byte[] soundData;
    static short[] doorPositions;
    private static Player musicPlayer;
    private static String[] mimeTypes;
    private static int gameState;
    private static int busyFlag;
    private static int nextState;
    private static byte subState;
    static int cursor;
    private static boolean alternate;
    private static String statusText;
    static boolean bloodEnabled;
    private static Sprite backdropSprite;
    private static boolean unlocked;
    private static boolean adPending;
    private static Image splashImage;
    private static Sprite dialogBox;
    private static int optionCount;
    static Graphics screenGraphics;
    static byte[] keyStates;
    /**
     * Indexed by action 0..14: a positive value counts an ongoing press and a negative value marks
     * a release.
     */
    private static byte[] keyCounters;
    private static boolean hasSave;
    private static boolean hasOptionFour;
    /**
     * Menu entry codes in display order; buildMenuOrder fills between six and eight of them.
     */
    private static int[] menuOrder;
    private static int cameraY2;
    private static byte[] heroSteps;
    private static int frameCounter;
    /**
     * In the credits screen, this holds the first string id in the visible window.
     */
    private static int cooldown;
    /**
     * In the credits screen, this holds one past the last string id drawn, capped at 233.
     */
    private static int hitCount;
    private static int cursorAnim;
    /**
     * In the credits screen, this holds the pixel offset within the current 12-pixel line.
     */
    private static int frameDelay;
    private static int missCount;
    private static int bonusCount;
    private static int bombCount;
    private static byte[] sheetEntries;
    static Sprite[] spriteSheets;
    private static boolean cheatEnabled;
    static boolean cinematic;
    static boolean heroDucking;
    private static byte[] keyBuffer;
    private static Sprite gameBackdrop;
    private static Sprite font;
    public static int dirtyFlags;
    private static int[] colorTable2;
    static boolean hasPendingMap;
    private static int battleState;
    private static byte cameraMode;

	private static void drawSoftKeys(int rightLabel, int centerLabel, int leftLabel) {
        // When no left label is given and none of the listed modes is active, an icon from sprite
        // sheet 1 is painted at the bottom left.
        if(leftLabel == -1 && gameState != 10 && gameState != 11 && cheatEnabled && !hasPendingMap && battleState == 0 && !cinematic && !heroDucking && cameraMode != 2)
            spriteSheets[1].paintAnimation(screenGraphics, 0, 7, 157, 0, 0, 0);
        setClipRect(screenGraphics, 0, 0, 128, 160);
        font.setPalette(0);
        font.setLineSpacing(2);
        // The labels are drawn on the bottom row at y=157: left near x=1, right near x=126 and
        // centre at x=64.
        font.drawString(screenGraphics, getString(leftLabel), 1, 157, 36);
        font.drawString(screenGraphics, getString(rightLabel), 126, 157, 40);
        // On screen 7, label 39 is not drawn in the centre; instead, hasSave is raised.
        if(centerLabel == 39 && gameState == 7) {
        	hasSave = true;
            return;
        }
        font.drawString(screenGraphics, getString(centerLabel), 64, 157, 33);
    }
	 protected final void keyPressed(int keyCode) {
      
		byte key= mapKeyToAction(keyCode);
        // A positive count means the key is still held, so a second press event is ignored until a
        // release is seen.
        if(keyCounters[key] > 0) return;
        else if(keyCounters[key] < 0) keyCounters[key] = 0;
        // The cap at 126 keeps the count inside a byte.
        if(keyCounters[key] < 126) keyCounters[key]++;
    } protected final void keyRepeated(int keyCode) {
    }
	

	 protected final void keyReleased(int keyCode) {
      
		byte key= mapKeyToAction(keyCode);
        // a negative count marks a key that has been released
        if(keyCounters[key] > 0) keyCounters[key] = (byte)-keyCounters[key];
    }


	    
	 private byte mapKeyToAction(int keyCode)
	    {
	        // Soft keys -7 and -6 skip game-action mapping and are handled at the end.
	        if(keyCode != -7 && keyCode != -6) {
	            try	{
	                // Game actions are tried first, so a key that the device maps to UP gives 3
	                // even if it is not KEY_NUM2; the digit table below then gives the same code
	                // for the number keys.
	                switch(getGameAction(keyCode)) {
	                    case Canvas.UP:
	                        return 3;	               
	                    case Canvas.DOWN:
	                        return 9;
	                    case Canvas.LEFT:
	                        return 5;
	                    case Canvas.RIGHT:
	                        return 7;
	                    case Canvas.FIRE:
	                        return 6;
	                }
	            }
	            catch(Exception _ex) { }
	            switch(keyCode)
	            {
	            case Canvas.KEY_NUM0:
	                return 1;
	            case Canvas.KEY_NUM1:
	                return 2;
	            case Canvas.KEY_NUM2:
	                return 3;
	            case Canvas.KEY_NUM3:
	                return 4;
	            case Canvas.KEY_NUM4:
	                return 5;
	            case Canvas.KEY_NUM5:
	                return 6;
	            case Canvas.KEY_NUM6:
	                return 7;
	            case Canvas.KEY_NUM7:
	                return 8;
	            case Canvas.KEY_NUM8:
	                return 9;
	            case Canvas.KEY_NUM9:
	                return 10;
	            case Canvas.KEY_STAR:
	                return 11;
	            case Canvas.KEY_POUND:
	                return 12;
	            default:
	                return 0;
	            }
	        }
	        if(keyCode == -7)
	            return 13;
	        // -7 gives 13, -6 gives 14 and any unknown key gives 0, so every result fits the
	        // 15-slot arrays.
	        return (byte)(keyCode != -6 ? 0 : 14);
	    }

	    static void resetKeys()
	    {
	        if(keyStates == null || keyCounters == null)
	            return;
	        // Slots 0..14 cover every code that mapKeyToAction can return.
	        for(int i = 0; i < 15; i++)
	        {
	            keyStates[i] = 0;
	            keyCounters[i] = 0;
	        }

	    }

	private static void buildMenuOrder()
	    {
	        int count = 0;
	        // Example: locked, with hasOptionFour false and adPending true, gives
	        // [0,1,4,5,3,6,7,8] and optionCount 8; the last four entries are always present.
	        if(unlocked)
	        {
	            menuOrder[count++] = 2;
	            menuOrder[count++] = 1;
	        } else
	        {
	            menuOrder[count++] = 0;
	            menuOrder[count++] = 1;
	        }
	        if(!hasOptionFour)
	            menuOrder[count++] = 4;
	        if(adPending)
	            menuOrder[count++] = 5;
	        menuOrder[count++] = 3;
	        menuOrder[count++] = 6;
	        menuOrder[count++] = 7;
	        menuOrder[count++] = 8;
	        optionCount = count;
	        // When busyFlag is 2 or 4 and nextState is not 1, 3 or 8, the cursor goes to the first
	        // entry; otherwise it returns to the value saved in cameraY2.
	        if((busyFlag == 2 || busyFlag == 4) && nextState != 3 && nextState != 8 && nextState != 1)
	        {
	            if(unlocked)
	                cursor = 0;
	            else
	                cursor = 0;
	            return;
	        }
	        cursor = cameraY2;
	    }

	private static void drawBackdrop(int palette) {
        if(backdropSprite != null) {
            backdropSprite.setPalette(palette);
            backdropSprite.paintFrame(screenGraphics, 0, 64, 80, 0);
        }
    }

    private static void drawHighlightedText(String text, Sprite sprite) {
        short lines[] = null;
        int savedSpacing = sprite.getLineSpacing();
        sprite.setLineSpacing(6);
        sprite.setPalette(0);
        // wrapText returns the line count in element 0. Example: 2 lines with line height 10 and
        // spacing 6 give 2*(10+6)+6 = 38 pixels.
        int boxHeight=(lines = sprite.wrapText(text, 120, -1))[0] * (sprite.getLineHeight() + sprite.getLineSpacing()) + sprite.getLineSpacing();
        // The box's bottom edge sits frameCounter line heights above the screen bottom, and the
        // text is centred on the box's middle.
        drawGradientBar(screenGraphics, 0, 160 - sprite.getLineHeight() * frameCounter - boxHeight, 128, boxHeight, 7787032, 1076545, true);
        screenGraphics.setColor(16776960);
        screenGraphics.drawRect(0, 160 - sprite.getLineHeight() * frameCounter - boxHeight, 127, boxHeight);
        sprite.drawWrappedString(screenGraphics, text, lines, 64, 160 - sprite.getLineHeight() * frameCounter - boxHeight / 2, 0, -1, 3);
        // The caller's line spacing is restored so that later text using the same sprite is not
        // affected.
        sprite.setLineSpacing(savedSpacing);
    }

    private static void drawCurrentScreen() {
        int alt = 0;
        // Screens 2 and 7 get a plain black background, and all other screens get the backdrop
        // sprite.
        if(subState != 2 && subState != 7) {
            drawBackdrop(1);
        } else {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
        }
        
        
        if(subState == 6) {
        	 alt = 1;
        }
        // Status text that is empty or only whitespace is not drawn.
        if(statusText != null && statusText.length() != 0 && statusText.trim().length() != 0) {
            
            drawHighlightedText(statusText, gameBackdrop);
        }
        if(subState == 1) {
            int row = 0;
            String label = null;
            dialogBox.paintFrame(screenGraphics, 5, 0, 80, 0);
            // The last five modules of frame 5 give the positions of the five visible rows.
            int firstModule = dialogBox.getFrameModuleCount(5) - 5;
            // shows five entries around the cursor, wrapping around the menu
            for(int idx = cursor - 2; idx <= cursor + 2; idx++)
            {
                // Adding optionCount keeps the value non-negative near the top. Example: cursor 0
                // with 6 options gives entries 4, 5, 0, 1, 2, so the selection is in the middle
                // row.
                int entry = (cursor + optionCount + row - 2) % optionCount;
                int x = dialogBox.getModuleX(5, firstModule + row);
                int y = (int)(80 + dialogBox.getModuleY(5, firstModule + row));
                switch(menuOrder[entry])
                {
                default:
                    break;

                case 2:
                    label = getString(6);
                    break;

                case 1:
                    label = getString(5);
                    break;

                case 0:
                    label = getString(4);
                    break;

                case 4:
                    label = getString(251);
                    break;

                case 5:
                    label = getString(9);
                    break;

                case 3:
                    label = getString(7);
                    break;

                case 6:
                    label = getString(10);
                    break;

                case 7:
                    label = getString(11);
                    break;

                case 8:
                    label = getString(12);
                    break;
                }
                if(idx == cursor) {
                    
                    gameBackdrop.setPalette(2);
                } else {
                    
                    gameBackdrop.setPalette(0);
                }
                gameBackdrop.setPalette(0);
                // Entries 4 and 5 are drawn in palette 1.
                if(menuOrder[entry] == 4 || menuOrder[entry] == 5)
                    gameBackdrop.setPalette(1);
                gameBackdrop.drawString(screenGraphics, label, x, y, 6);
                if(menuOrder[entry] == 4) {
                    // The image is loaded once, on first use, and then kept; if loading fails, it
                    // stays null.
                    if(splashImage == null) {
                        try {
                            splashImage = Image.createImage("/igp_new.png");
                        }
                        catch(IOException _ex) {
								_ex.printStackTrace();
                        }
                    }
                    gameBackdrop.updateStringSize(label);
                    // The image is placed to the right of the label, using half of
                    // Sprite.levelParams plus one, read right after updateStringSize(label).
                    Dialog.drawImage(screenGraphics, splashImage, x + Sprite.levelParams / 2 + 1, y - 10, 6);
                }
                row++;
            }
        } else
        if(subState == 7) {
        	gameBackdrop.drawString(screenGraphics, getString(16), 64, 8, 3);
            for(int option = 0; option < optionCount; option++) {
                int y = 68 + option * 12;
                if(option == cursor) {
                    // The highlight bar is omitted while a status box is shown.
                    if(statusText == null || statusText.length() == 0 || statusText.trim().length() == 0) {
                        dialogBox.paintAnimation(screenGraphics, 0, 0, y, 0, 0, 0);
                    }
                    
                    gameBackdrop.setPalette(2);
                } else {
                    
                    gameBackdrop.setPalette(0);
                }
                String label = "";
                // heroSteps values 0..3 choose strings 17..20; any other value leaves the label
                // empty.
                switch(heroSteps[option]) {
                case 0:
                    label = getString(17);
                    break;

                case 1:
                    label = getString(18);
                    break;

                case 2:
                    label = getString(19);
                    break;

                case 3:
                    label = getString(20);
                    break;
                }
                gameBackdrop.drawString(screenGraphics, label, 64, y, 17);
            }
   
        } else
        if(subState == 2) {
        	gameBackdrop.drawString(screenGraphics, getString(7), 64, 8, 3);
            for(int option = 0; option < optionCount; option++) {
                int y = 68 + option * 12;
                if(option == cursor) {
                    
                    if(statusText == null || statusText.length() == 0 || statusText.trim().length() == 0) {
                        dialogBox.paintAnimation(screenGraphics, 0, 0, y, 0, 0, 0);
                    }
                    
                    gameBackdrop.setPalette(2);
                } else {
                    
                    gameBackdrop.setPalette(0);
                }
                // Row 0 has no text; row 1 shows string 16.
                switch(option) {
                    case 0:
                        break;
                    case 1:
                        gameBackdrop.drawString(screenGraphics, getString(16), 64, y, 17);
                        break;
                }
            }
        }
        // The right soft label is hidden on the menu screen; on screen 6, strings 15 and 14
        // replace 30 and 31.
        if(subState != 1)
        {
            gameBackdrop.setPalette(0);
            gameBackdrop.drawString(screenGraphics, getString(alt != 0? 15 : 30), 126, 155, 40);
        }
        gameBackdrop.setPalette(0);
        gameBackdrop.drawString(screenGraphics, getString(alt != 0? 14 : 31), 2, 155, 36);
        dirtyFlags = 2;
    }

    private static void updateScreen() {
        screenGraphics.setColor(0);
        fillRectangle(screenGraphics, 0, 0, 128, 160);
        switch (subState) {
            case 0:
                subState = 1;
                getString(13);
                frameDelay = 0;
                cursorAnim = 2;
                // bonusCount is the top of the clip area, bombCount its height, and missCount the
                // visible line count plus 3. Example: a frame height of 10 gives top 26, height
                // 117, missCount 12, first id 24 and end 36.
                bonusCount = 16 + (int)dialogBox.getFrameHeight(4);
                bombCount = 160 - bonusCount - 5 - 12;
                missCount = bombCount / 12 + 3;
                cooldown = 33 - missCount;
                cooldown += 3;
                // Ids below 33 are skipped when drawing, so the text scrolls in from an empty
                // window.
                hitCount = Math.min(cooldown + missCount, 233);
                break;
            case 1:
                String version = GloftGRIO.instance.getAppProperty("MIDlet-Version");
                String title = getString(11);
                gameBackdrop.setPalette(0);
                gameBackdrop.drawString(screenGraphics, title, 64, 4, 3);
                // scroll the text by one line every 12 pixels
                if(frameDelay > 12) {
                    frameDelay %= 12;
                    hitCount = Math.min(++cooldown + missCount, 233);
                }
                if(alternate) {
                    // In alternate mode, the screen ends once half the window has passed the last
                    // string; otherwise it restarts near the top.
                    if(cooldown >= 233 - (missCount >> 1))
                        subState = 5;
                } else
                if(cooldown >= 233) {
                    frameDelay = 0;
                    cooldown = 33 - missCount;
                    cooldown += 2;
                    hitCount = Math.min(cooldown + missCount, 233);
                }
                setClipRect(screenGraphics, 0, bonusCount, 128, bombCount);
                int extraLines = 0;
                for(int id = cooldown; id < hitCount; id++) {
                    if(id >= 33) {
                        String line = getString(id);
                        gameBackdrop.setPalette(0);
                        // String 36 has the MIDlet-Version property appended.
                        if(id == 36) {
                            gameBackdrop.drawString(screenGraphics, (new StringBuffer()).append(line).append(" ").append(version).toString(), 64, bonusCount + (id - cooldown) * 12 - frameDelay, 17);
                        } else {
                            short lines[];
                            if((lines = gameBackdrop.wrapText(line, 124, -1))[0] > 1) {
                                gameBackdrop.drawWrappedString(screenGraphics, line, lines, 64, bonusCount + (id   - cooldown+ extraLines) * 11 + 4 - frameDelay, 0, -1, 17);
                                // Extra wrapped lines push every following string further down.
                                extraLines += lines[0] - 1;
                            } else {
                                gameBackdrop.drawString(screenGraphics, line, 64, bonusCount + (id - cooldown + extraLines) * 11 + 4 - frameDelay, 17);
                            }
                        }
                    }
                }

                // The exit key is action 14 in alternate mode and 13 otherwise; actions 3 and 9
                // lower or raise the scroll speed within 2..6.
                if((alternate && keyStates[14] < 0) || (!alternate && keyStates[13] < 0))
                    subState = 5;
                else
                if(keyStates[3] < 0) {
                    if(--cursorAnim < 2)
                        cursorAnim = 2;
                } else
                if(keyStates[9] < 0) {
                    if(++cursorAnim > 6)
                        cursorAnim = 6;
                }
                setClipRect(screenGraphics, 0, 0, 128, 160);
                gameBackdrop.setPalette(0);
                if(alternate) {
                    gameBackdrop.drawString(screenGraphics, getString(32), 2, 155, 36);
                } else {
                    gameBackdrop.drawString(screenGraphics, getString(30), 126, 155, 40);
                }
                // cursorAnim is added to the pixel offset every frame, so it acts as the scroll
                // speed.
                frameDelay += cursorAnim;
                // The bottom arrow frame is hidden at the highest speed, and the top arrow frame
                // is hidden at the lowest.
                if(cursorAnim != 6)
                    dialogBox.paintFrame(screenGraphics, 4, 64, 155 - dialogBox.getFrameHeight(4), 0);
                if(cursorAnim != 2) {
                    dialogBox.paintFrame(screenGraphics, 3, 64, bonusCount - dialogBox.getFrameHeight(4), 0);
                    return;
                }
                break;

            case 5:
                // In alternate mode, music is released and screen 16 is opened; otherwise, screen
                // 5 is opened with nextState 7.
                if(alternate) {
                    releasePlayer();
                    setScreen(16);
                } else {
                    nextState = 7;
                    setScreen(5);
                }
                break;
        }
    }

    
}
