/*
 * Runs the game's frame loop on its own thread, pacing frames at 125 ms and painting each one
 * through runState, and draws the pause menu and the level map screen. The constructor builds the
 * key-code tables, sets the first screen and starts the thread. run() then repaints synchronously
 * until gameState goes negative, and after that the app is destroyed. paint() guards against
 * reentry, runs the current state, plays queued music and ages the per-key press counters that the
 * menu code reads from keyStates. hideNotify and showNotify adjust the cursor, redraw flags and
 * pending audio. Nearly all state is static and shared by these methods.
 */
import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

  private static byte[] tileData;

  private static int[] colorTable;

  private static byte[] levelData;

  static short[] frameSizes;

  static short[] doorPositions;

  private static String archiveName;

  private static int entryCount;

  private static Player musicPlayer;

  private static ByteArrayInputStream[] soundStreams;

  private static String[] mimeTypes;

  private static int menuOrigin;

  private static int lastSound;

  private static byte[] cutsceneData;

  /**
   * A value of -1 means no music is waiting; paint and the menu's resume path play the queued
   * index and then clear it.
   */
  private static int currentMusic;

  private static int gameState;

  private static int busyFlag;

  private static int nextState;

  private static byte subState;

  static int cursor;

  private static boolean menuFlag;

  private static int menuCount;

  private static boolean gameOver;

  private static int cursorY;

  private static boolean backPending;

  private static int counter;

  private static int boardX;

  private static int boardY;

  static Graphics screenGraphics;

  /**
   * Per-frame snapshot of keyCounters, copied at the end of each paint. The menu code treats a
   * negative entry as a press to act on.
   */
  static byte[] keyStates;

  /**
   * Press counter per key index. Positive values climb by one per painted frame up to 126;
   * negative values last one frame and then reset to 0.
   */
  private static byte[] keyCounters;

  private static int lastPressedKey;

  private static boolean displayPending;

  private static boolean hidden;

  private static boolean painting;

  private static long currentTime;

  private boolean dirty;

  /**
   * Counts painted frames, not milliseconds. It advances once per paint that runs a state and
   * drives the map marker's pulse.
   */
  static long frameTime;

  private static long elapsedTicks;

  /**
   * Sound index to replay after the canvas returns; run treats -1 as nothing queued.
   */
  private static int resumeSound;

  private static long lastPaintTime;

  private static long maxFrameTime;

  private static byte[] heroSteps;

  private static byte audioMode;

  private static boolean redrawNeeded;

  private static int volume;

  private static byte[] terrainCodes;

  static int actionCount2;

  private static boolean hudVisible;

  public static boolean repaintRequested;

  private static boolean pendingSound;

  public static boolean debugMode;

  static Sprite2 player;

  static byte cameraRotation;

  static byte currentMode;

  static int currentRank;

  static boolean playerOnFoot;

  static boolean cinematic;

  static boolean heroDucking;

  static boolean blockAttacks;

  private static boolean bossAwake;

  private static byte[] keyBuffer;

  private static Sprite font;

  /**
   * Groups of redraw bits. drawLevel redraws the whole board while any bit is set, and clears only
   * bits 8–15 itself.
   */
  public static int dirtyFlags;

  private static boolean exitPending;

  public static boolean cheatMode;

  static boolean hasPendingMap;

  static boolean audioSuspended;

  static boolean fontLoaded;

  private static int delayTimer;

  static int progress;

  private static String playerName;

  static int cooldown2;

  private static int battleState;

  private static boolean allowRetry;

  static boolean canJump;

  private static boolean storeSynced;

  private static byte[] minimapPixels;

  private static byte[] tileSheetData;

  private static int tileCellsWide;

  private static int tileCellsHigh;

  private static int tileArea;

  static byte[] tileIndices;

  static int mapColumns;

  private static int mapRows;

  private static Image maskImage;

  static Graphics minimapGraphics;

  private static int cachedTileX;

  private static int cachedTileY;

  private static int minimapPhase;

  private static int savedMinimapPhase;

  private static int[] palette;

  /**
   * Map-to-screen scale in 8.8 fixed point, where 256 means one screen pixel per map pixel.
   */
  private static int minimapScaleX;

  private static int minimapScaleY;

  private static int shiftX;

  private static int shiftY;

  static int cameraX;

  static int cameraY;

  private static int cameraLeadX;

  private static int cameraLeadY;

  private static Display display;

  private static long lastTick;

  static GameCanvas instance;

  /**
   * Maps device key codes to key indices; the constructor fills it.
   */
  private static Hashtable keyCodeMap;

  private static Hashtable keyToDirection;

  /**
   * Runs one frame of the pause menu as a state machine on subState: 0 places the cursor, 1 shows
   * the main list, 5 acts on the chosen item, 6 asks for confirmation and 7 lists audio options.
   * Input comes from keyStates, and most transitions set repaintRequested and dirtyFlags so the
   * next frame redraws the screen underneath.
   */
  private static void updateMenu() {
    // A requested repaint first redraws the game screen beneath the menu, then restores the full
    // 128×160 clip for the menu drawing.
    if (GameCanvas.repaintRequested) {
      updateAndPaint();
      setClipRect(GameCanvas.screenGraphics, 0, 0, 128, 160);
      GameCanvas.repaintRequested = false;
    }
    // Default text origin; in the boxed substates it is replaced below by a value centred with the
    // box.
    int listY = (GameCanvas.subState == 1) ? 41 : 37;
    if (GameCanvas.subState != 6 && GameCanvas.subState != 0 && GameCanvas.subState != 5) {
      // n counts rows to drop from the box height. Hidden main-menu items shrink the box; subState
      // 7 grows it by one row.
      int n = 0;
      if (GameCanvas.subState == 6) {
        n = 3;
      } else {
        if (GameCanvas.subState == 1 && GameCanvas.playerName == "") {
          n++;
        }
        if (GameCanvas.subState == 1 && GameCanvas.fontLoaded) {
          n++;
        }
        if (GameCanvas.subState == 2) {
          n++;
        }
        if (GameCanvas.subState == 7) {
          n--;
        }
      }
      // Box height is rows times 15 pixels, less the font line offset. Example: in subState 1 with
      // both conditional items hidden, n is 2, so h = (7 − 2 + 1) × 15 − offset = 90 − offset.
      // startY = 86 − h/2 then centres the box near y 86, with the 15-pixel title bar above it.
      final int h = (((GameCanvas.subState == 1) ? 7 : 3) - n + 1) * 15 - GameCanvas.font.getLineOffset();
      final int startY = 86 - h / 2;
      final int x = 0;
      final int y = startY;
      final int w = 128;
      // Title bar and list box
      GameCanvas.screenGraphics.setColor(1582344);
      fillRectangle(GameCanvas.screenGraphics, x, y - 15, w, 15);
      GameCanvas.screenGraphics.setColor(2776074);
      fillRectangle(GameCanvas.screenGraphics, x, y, w, h);
      GameCanvas.screenGraphics.setColor(16776960);
      drawRectangle(GameCanvas.screenGraphics, x, y, w - 1, h);
      drawRectangle(GameCanvas.screenGraphics, x, y - 15, w - 1, 15);
      listY = 87 - h / 2 + GameCanvas.font.getLineOffset();
      GameCanvas.screenGraphics.setColor(0);
      // Clears the bottom 14-pixel strip before the soft-key labels are drawn over it.
      GameCanvas.screenGraphics.fillRect(0, 146, 128, 14);
      drawSoftKeys(38, -1, 42);
    }
    switch (GameCanvas.subState) {
      // Entry substate: it only picks where the cursor starts and which substate follows, and
      // draws nothing.
      case 0:
        // After a cancelled confirmation (gameOver is set by subState 6), the cursor returns to
        // the row stored in cursorY instead of the top.
        if (GameCanvas.gameOver == false) {
          GameCanvas.cursor = 0;
        } else {
          GameCanvas.cursor = GameCanvas.cursorY;
          GameCanvas.gameOver = false;
        }
        // nextState 2 routes to subState 2 and picks the row from menuOrigin. Otherwise the main
        // list opens and cursorY remembers the row.
        if (GameCanvas.nextState == 2) {
          GameCanvas.subState = 2;
          if (GameCanvas.menuOrigin == 3) {
            GameCanvas.cursor = 1;
          }
          if (GameCanvas.menuOrigin == 0) {
            GameCanvas.cursor = 2;
          }
        } else {
          GameCanvas.subState = 1;
          GameCanvas.cursorY = GameCanvas.cursor;
        }
        // backPending is set when leaving the audio list, so this return skips releasePlayer.
        if (GameCanvas.backPending) {
          GameCanvas.backPending = false;
          return;
        }
        releasePlayer();
        return;
      // Main list of seven items using strings 18 to 24. row counts only visible rows, so hidden
      // items leave no gap.
      case 1: {
        GameCanvas.font.setPalette(2);
        GameCanvas.font.drawString(GameCanvas.screenGraphics, getString(41), 64, listY - 11, 33);
        GameCanvas.font.setPalette(0);
        int row = 0;
        for (int item = 0; item < 7; ++item) {
          if (item == GameCanvas.cursor) {
            GameCanvas.font.setPalette(2);
            drawGradientBar(
                GameCanvas.screenGraphics,
                1,
                listY + row * 15 - 4,
                126,
                15,
                12515879,
                3573256,
                false);
          } else {
            GameCanvas.font.setPalette(0);
          }
          // Item 3 is hidden without a player name, item 1 while fontLoaded is set
          if ((item != 3 || GameCanvas.playerName != "") && (item != 1 || GameCanvas.fontLoaded == false)) {
            GameCanvas.font.drawString(GameCanvas.screenGraphics, getString(item + 18), 64, listY + row * 15, 17);
            ++row;
          }
        }
        // Moving up wraps from 0 to 6 and steps once more past a hidden item; e.g. from cursor 4
        // with item 3 hidden, it lands on 2.
        if (GameCanvas.keyStates[3] < 0) {
          if (--GameCanvas.cursor < 0) {
            GameCanvas.cursor = 6;
          }
          if (GameCanvas.cursor == 3 && GameCanvas.playerName == "") {
            --GameCanvas.cursor;
          } else if (GameCanvas.cursor == 1 && GameCanvas.fontLoaded) {
            --GameCanvas.cursor;
          }
          GameCanvas.cursorY = GameCanvas.cursor;
        }
        // Moving down wraps through % 7, so cursor 6 becomes 0. Landing on a hidden item 1 or 3
        // advances once more.
        if (GameCanvas.keyStates[9] < 0) {
          GameCanvas.cursor = ++GameCanvas.cursor % 7;
          if (GameCanvas.cursor == 3 && GameCanvas.playerName == "") {
            ++GameCanvas.cursor;
          } else if (GameCanvas.cursor == 1 && GameCanvas.fontLoaded) {
            ++GameCanvas.cursor;
          }
          GameCanvas.cursorY = GameCanvas.cursor;
        }
        // Key 13 chooses item 0 directly by way of subState 5.
        if (GameCanvas.keyStates[13] < 0) {
          GameCanvas.cursor = 0;
          GameCanvas.subState = 5;
        }
        // Nothing further happens unless key 6 or 14 is pressed this frame.
        if (GameCanvas.keyStates[6] >= 0 && GameCanvas.keyStates[14] >= 0) {
          return;
        }
        // Item 2 opens the audio list in subState 7, sized by heroSteps. Every other item is
        // carried out by subState 5 on the next frame.
        if (GameCanvas.cursor == 2) {
          GameCanvas.subState = 7;
          GameCanvas.dirtyFlags = 1;
          GameCanvas.repaintRequested = true;
          GameCanvas.dirtyFlags = 49;
          getString(5);
          GameCanvas.menuCount = GameCanvas.heroSteps.length;
          GameCanvas.cursor = 0;
          return;
        }
        GameCanvas.subState = 5;
        return;
      }
      case 5:
        switch (GameCanvas.cursor) {
          // Item 0 resumes play: it restores the screen saved in busyFlag and the camera, sets all
          // low dirty bits and plays any music queued in currentMusic.
          case 0:
            GameCanvas.cursorY = -1;
            GameCanvas.dirtyFlags |= 255;
            setCameraPosition(GameCanvas.cameraX, GameCanvas.cameraY);
            setScreen(GameCanvas.busyFlag);
            GameCanvas.font.setPalette(2);
            if (GameCanvas.audioSuspended && GameCanvas.battleState == 0 && GameCanvas.delayTimer > 0
                && GameCanvas.delayTimer < 4000 || GameCanvas.debugMode) {
              GameCanvas.repaintRequested = true;
              if (GameCanvas.debugMode) {
                GameCanvas.exitPending = true;
                GameCanvas.dirtyFlags = 49;
              }
            }
            if (GameCanvas.currentMusic != -1) {
              playSound(GameCanvas.currentMusic);
              GameCanvas.currentMusic = -1;
            }
            // Off foot, a moving player is stepped back by half its velocity and the
            // camera lead is zeroed; e.g. vx 512 moves x back by 256.
            if (!GameCanvas.playerOnFoot && (GameCanvas.player.vx != 0 || GameCanvas.player.vy != 0)) {
              GameCanvas.player.x -= GameCanvas.player.vx / 2;
              GameCanvas.player.y -= GameCanvas.player.vy / 2;
              GameCanvas.cameraLeadX = 0;
              GameCanvas.cameraLeadY = 0;
              break;
            }
            break;
          // Item 1 draws a loading screen, switches to gameState 10 and resets the menu.
          case 1: {
            GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
            GameCanvas.screenGraphics.setColor(0);
            GameCanvas.screenGraphics.fillRect(0, 0, 128, 160);
            drawCenterImage(72, 88);
            GameCanvas.font.drawString(GameCanvas.screenGraphics, getString(0), 64, 80, 3);
            GameCanvas.gameState = 10;
            GameCanvas.subState = 0;
            GameCanvas.cursor = 0;
            break;
          }
          case 3: {
            GameCanvas.gameState = 11;
            GameCanvas.counter = 0;
            break;
          }
          case 4:
            GameCanvas.redrawNeeded = true;
            GameCanvas.gameState = 12;
            GameCanvas.subState = 0;
            break;
          // Items 5 and 6 both open the confirmation in subState 6. nextState 6 or -1 tells it
          // which prompt to show and which screen to switch to.
          case 5:
            GameCanvas.subState = 6;
            GameCanvas.nextState = 6;
            GameCanvas.cursor = 1;
            GameCanvas.repaintRequested = true;
            GameCanvas.dirtyFlags = 49;
            break;
          case 6:
            GameCanvas.subState = 6;
            GameCanvas.nextState = -1;
            GameCanvas.cursor = 1;
            GameCanvas.repaintRequested = true;
            GameCanvas.dirtyFlags = 49;
            break;
          default:
            break;
        }
        break;
      // Confirmation: key 14 saves through syncRecordStore when needed, resets shared counters and
      // switches to nextState. Key 13 cancels back to subState 0.
      case 6: {
        final String text = getString((GameCanvas.nextState == -1) ? 4 : 25);
        drawHighlightedText(text, GameCanvas.font);
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.fillRect(0, 146, 128, 14);
        drawSoftKeys(95, -1, 94);
        if (GameCanvas.keyStates[14] < 0) {
          GameCanvas.allowRetry = false;
          GameCanvas.bossAwake = false;
          if (GameCanvas.currentMode != -1 || !GameCanvas.storeSynced) {
            syncRecordStore(false);
          }
          GameCanvas.cooldown2 = 0;
          GameCanvas.canJump = true;
          Sprite2.sharedCounter = 0;
          // nextState is used here before being reset to 2 for later menu entries.
          setScreen(GameCanvas.nextState);
          GameCanvas.redrawNeeded = true;
          GameCanvas.nextState = 2;
          GameCanvas.currentMusic = -1;
        }
        if (GameCanvas.keyStates[13] < 0) {
          GameCanvas.subState = 0;
          // gameOver tells subState 0 to restore the previous row.
          GameCanvas.gameOver = true;
          GameCanvas.repaintRequested = true;
          GameCanvas.nextState = -1;
          return;
        }
        break;
      }
      // Audio list with one row per heroSteps entry. Values 0 to 3 show strings 6 to 9; any other
      // value shows empty text.
      case 7: {
        GameCanvas.font.setPalette(2);
        GameCanvas.font.drawString(GameCanvas.screenGraphics, getString(5), 16, listY - 11, 36);
        int row = 0;
        for (int item = 0; item < GameCanvas.menuCount; ++item) {
          if (item == GameCanvas.cursor) {
            drawGradientBar(
                GameCanvas.screenGraphics,
                1,
                listY + row * 15 - 4,
                126,
                15,
                12515879,
                3573256,
                false);
            GameCanvas.font.setPalette(2);
          } else {
            GameCanvas.font.setPalette(0);
          }
          String label = "";
          switch (GameCanvas.heroSteps[item]) {
            case 0:
              label = getString(6);
              break;
            case 1:
              label = getString(7);
              break;
            case 2:
              label = getString(8);
              break;
            case 3:
              label = getString(9);
              break;
            default:
              break;
          }
          GameCanvas.font.drawString(GameCanvas.screenGraphics, label, 64, listY + row * 15, 17);
          ++row;
        }
        // Up and down wrap modulo menuCount; e.g. cursor 0 moving up with menuCount 3 gives (−1 +
        // 3) % 3 = 2.
        if (GameCanvas.keyStates[6] >= 0 && GameCanvas.keyStates[14] >= 0) {
          if (GameCanvas.keyStates[3] < 0) {
            GameCanvas.cursor = (--GameCanvas.cursor + GameCanvas.menuCount) % GameCanvas.menuCount;
            GameCanvas.dirtyFlags = 1;
            GameCanvas.repaintRequested = true;
          } else if (GameCanvas.keyStates[9] < 0) {
            GameCanvas.cursor = (++GameCanvas.cursor + GameCanvas.menuCount) % GameCanvas.menuCount;
            GameCanvas.dirtyFlags = 1;
            GameCanvas.repaintRequested = true;
          }
        } else {
          // Selecting copies the chosen heroSteps value into audioMode and calls refreshMusic. The
          // same press then also leaves the list below.
          switch (GameCanvas.heroSteps[GameCanvas.cursor]) {
            case 0:
              GameCanvas.audioMode = 0;
              break;
            case 1:
              GameCanvas.audioMode = 1;
              break;
            case 2:
              GameCanvas.audioMode = 2;
              break;
            case 3:
              GameCanvas.audioMode = 3;
              break;
            default:
              break;
          }
          refreshMusic();
        }
        // Keys 13, 6 or 14 return to subState 0 with backPending set, so the main list reopens
        // next frame without releasing the player.
        if (GameCanvas.keyStates[13] >= 0 && GameCanvas.keyStates[6] >= 0 && GameCanvas.keyStates[14] >= 0) {
          break;
        }
        GameCanvas.subState = 0;
        GameCanvas.backPending = true;
        GameCanvas.dirtyFlags = 1;
        GameCanvas.repaintRequested = true;
        getString(20);
        GameCanvas.menuCount = 2;
        GameCanvas.cursor = 0;
        return;
      }
      default:
        break;
    }
  }

  /**
   * Draws the level map screen. While subState is not 1, it builds scaled tile images one step per
   * frame, using cursor as the step counter: step 0 computes the scale, step n draws tile n − 1,
   * and the step after the last tile switches to subState 1. In subState 1 it redraws the board
   * when dirtyFlags is set, then draws the pulsing player marker and title every frame; key 13
   * returns to the pause menu.
   */
  private static void drawLevel() {
    if (subState != 1) {
      // Builds the minimap one tile per frame before showing it
      minimapPhase = 22;
      setClipRect(screenGraphics, 0, 0, 128, 160);
      screenGraphics.setColor(0);
      fillRectangle(screenGraphics, 0, 0, 128, 160);
      drawCenterImage(72, 88);
      font.drawString(screenGraphics, getString(0), 64, 80, 3);
      if (cursor == 0) {
        // Scale fits the map into 128×108 pixels in 8.8 fixed point; e.g. 32 tiles of 8 pixels
        // give 32768 / 256 = 128, which is half size. The cap at 256 means small maps are never
        // enlarged. mapColumns, mapRows, tileCellsWide and tileCellsHigh must be nonzero.
        minimapScaleX = 32768 / (mapColumns * tileCellsWide);
        minimapScaleY = 27648 / (mapRows * tileCellsHigh);
        if (minimapScaleX > 256) {
          minimapScaleX = 256;
        }
        if (minimapScaleY > 256) {
          minimapScaleY = 256;
        }
        cachedTileX = -1;
        cachedTileY = -1;
      } else if (cursor <= tileSheetData.length / tileArea) {
        int tile = cursor - 1;
        int tilesPerRow = 136 / tileCellsWide;
        int originX = tile % tilesPerRow * (tileCellsWide * minimapScaleX >> 8);
        int originY = tile / tilesPerRow * (tileCellsHigh * minimapScaleY >> 8);
        for (int px = 0; px < tileCellsWide; px++) {
          for (int py = 0; py < tileCellsHigh; py++) {
            // Pixels are stored row-major within a tile: index = tile × tileArea + px + py ×
            // tileCellsWide. For pixel 5 the colour comes from byte 1, shifted right by 4.
            int pixel = tile * tileArea + px + py * tileCellsWide;
            // Four 2-bit palette indices per byte
            minimapGraphics.setColor(palette[minimapPixels[pixel / 4] >> (3 - (pixel & 3) << 1) & 3]);
            // Each source pixel lands at its scaled offset, so with scales below 256 several
            // source pixels overwrite the same spot.
            minimapGraphics.fillRect(originX + px * minimapScaleX / 256, originY + py * minimapScaleY / 256, 1, 1);
          }
        }
      } else {
        // Once every tile is drawn, the phase is saved and the board view takes over with all low
        // dirty bits set.
        savedMinimapPhase = minimapPhase;
        subState = 1;
        dirtyFlags = 255;
      }
      // cursor serves as the build step counter here and advances every frame until the board
      // shows.
      cursor++;
      return;
    }
    if (dirtyFlags != 0) {
      setClipRect(screenGraphics, 0, 0, 128, 160);
      screenGraphics.setColor(2513926);
      fillRectangle(screenGraphics, 0, 0, 128, 160);
      // Centres the board horizontally. Its width is mapColumns × tileCellsWide × scale / 256; e.g.
      // 256 map pixels at scale 128 give 128, so boardX = −1.
      boardX = (128 - (mapColumns * tileCellsWide * minimapScaleX >> 8)) / 2 - 1;
      boardY = 12;
      screenGraphics.setColor(2513926);
      fillRectangle(
          screenGraphics, boardX, boardY, 128 - (boardX << 1), 160);
      // cellsPerRow, cellWidth and cellHeight repeat the build grid: cells per row, and the scaled
      // cell width and height used to cut cells out of maskImage.
      int cellsPerRow = 136 / tileCellsWide;
      int cellWidth = minimapScaleX * tileCellsWide >> 8;
      int cellHeight = minimapScaleY * tileCellsHigh >> 8;
      shiftX = 0;
      shiftY = 0;
      // Camera rotation 1 shifts the whole board 2 pixels right; the marker clamps below add the
      // same shift.
      if (cameraRotation == 1) {
        shiftX = 2;
        shiftY = 0;
      }
      for (int column = 0; column < mapColumns; ++column) {
        for (int row = 0; row < mapRows; ++row) {
          // The low five bits of each map cell select one of up to 32 tile cells.
          int cell = tileIndices[column + row * mapColumns] & 31;
          screenGraphics.drawRegion(
              maskImage,
              cell % cellsPerRow * cellWidth,
              cell / cellsPerRow * cellHeight,
              cellWidth,
              cellHeight,
              0,
              boardX + column * cellWidth + shiftX,
              boardY + row * cellHeight,
              Graphics.TOP | Graphics.LEFT);
        }
      }
      updateViewport();
      drawOverlay();
      setClipRect(screenGraphics, 0, 0, 128, 160);
      font.setPalette(2);
      // Legend rows sit 10 pixels apart, each with an 8×8 colour swatch inside a 9×9 black border.
      font.drawString(screenGraphics, getString(234), 46, 127, 36);
      screenGraphics.setColor(41215);
      fillRectangle(screenGraphics, 37, 130, 8, 8);
      screenGraphics.setColor(0);
      drawRectangle(screenGraphics, 36, 129, 9, 9);
      font.drawString(screenGraphics, getString(235), 46, 137, 36);
      screenGraphics.setColor(16711935);
      fillRectangle(screenGraphics, 37, 140, 8, 8);
      screenGraphics.setColor(0);
      drawRectangle(screenGraphics, 36, 139, 9, 9);
      font.drawString(screenGraphics, getString(238), 46, 147, 36);
      screenGraphics.setColor(16776960);
      fillRectangle(screenGraphics, 37, 150, 8, 8);
      screenGraphics.setColor(0);
      drawRectangle(screenGraphics, 36, 149, 9, 9);
      font.drawString(screenGraphics, getString(237), 46, 157, 36);
      // Only bits 8–15 are cleared here, so while any lower bit stays set the board is redrawn
      // every frame.
      dirtyFlags &= ~0xff00;
    }
    setClipRect(screenGraphics, 0, 0, 128, 160);
    // Player position as map tile and offset inside the tile
    int cellX = (player.x >> 8 >> 8) / 8;
    int restX = (player.x >> 8) - (cellX << 3 << 8);
    int cellY = (player.y >> 8 >> 8) / 8;
    int restY = (player.y >> 8) - (cellY << 3 << 8);
    // Marker position on the board, moved 1 pixel up and left so the 3×3 box centres on the point.
    int markerX = boardX + cellX * minimapScaleX + (restX * minimapScaleX / 8 >> 8) - 1;
    int markerY = boardY + cellY * minimapScaleY + (restY * minimapScaleY / 8 >> 8) - 1;
    // The marker is clamped inside the left, right and bottom board edges; the top edge is not
    // clamped.
    if (markerX < boardX + shiftX) {
      markerX = boardX + shiftX;
    }
    if (markerX + 3 > mapColumns * (minimapScaleX * tileCellsWide >> 8) + (boardX + shiftX)) {
      markerX = mapColumns * (minimapScaleX * tileCellsWide >> 8) + (boardX + shiftX) - 3;
    }
    if (markerY + 3 > mapRows * (minimapScaleY * tileCellsHigh >> 8) + boardY) {
      markerY = mapRows * (minimapScaleY * tileCellsHigh >> 8) + boardY - 3;
    }
    // Pulsing red marker
    int red = Math.abs(((int) frameTime * 6 & 255) - 127) + 126;
    // The red level swings between 126 and 253 as frameTime advances; e.g. frameTime 0 gives 253,
    // and frameTime 21 gives |126 − 127| + 126 = 127.
    screenGraphics.setColor(red, 0, 0);
    fillRectangle(screenGraphics, markerX, markerY, 3, 3);
    // The same pulsing red fills the legend swatch at y 120, so it matches the marker.
    fillRectangle(
        screenGraphics, 37, 120, 8, 8);
    screenGraphics.setColor(0);
    drawRectangle(screenGraphics, 36, 119, 9, 9);
    drawSoftKeys(38, -1, -1);
    drawGradientBar(
        screenGraphics, 0, 0, 128, 10, 7787032, 1076545, true);
    font.setPalette(2);
    font.drawString(screenGraphics, getString(19) + "-" + getString(cameraRotation == 0 ? 231 : 232), 64, 5, 3);
    // Key 13 leaves the map: it resets the build phase, frees the minimap and returns to the pause
    // menu (gameState 9, subState 1) on the row remembered in cursorY.
    if (keyStates[13] < 0) {
      minimapPhase = 1;
      cachedTileX = -1;
      cachedTileY = -1;
      releaseMinimap();
      dirtyFlags = 49;
      repaintRequested = true;
      gameState = 9;
      cursor = cursorY;
      subState = 1;
      drawMarkers(6, 6, currentRank, false);
      return;
    }
  }

  /**
   * Registers the canvas as the static instance and shows it full screen on the Display passed as
   * displayObject. It then builds the key tables and sets the key arrays, and starts the game thread
   * last.
   */
  public GameCanvas(
      final Object istore,
      final Object displayObject) {
    super();
    instance = this;
    display = (Display) displayObject;
    this.setFullScreenMode(true);
    if (display != null && display.getCurrent() != this) {
      display.setCurrent(this);
    }
    // Key code to game key index tables
    keyToDirection = new Hashtable();
    (GameCanvas.keyCodeMap = new Hashtable()).put(
        new Integer(Canvas.KEY_NUM0),
        new Integer(6));
    // The number keys and the '#' and '*' keys below each map to a key index.
    keyCodeMap.put(
        new Integer(Canvas.KEY_NUM1),
        new Integer(7));
    keyCodeMap.put(
        new Integer(Canvas.KEY_NUM2),
        new Integer(1));
    keyCodeMap.put(
        new Integer(Canvas.KEY_NUM3),
        new Integer(9));
    keyCodeMap.put(
        new Integer(Canvas.KEY_NUM4),
        new Integer(3));
    keyCodeMap.put(
        new Integer(Canvas.KEY_NUM5),
        new Integer(5));
    keyCodeMap.put(
        new Integer(Canvas.KEY_NUM6),
        new Integer(4));
    keyCodeMap.put(
        new Integer(Canvas.KEY_NUM7),
        new Integer(13));
    keyCodeMap.put(
        new Integer(Canvas.KEY_NUM8),
        new Integer(2));
    keyCodeMap.put(
        new Integer(Canvas.KEY_NUM9),
        new Integer(15));
    keyCodeMap.put(
        new Integer(Canvas.KEY_POUND),
        new Integer(17));
    keyCodeMap.put(
        new Integer(Canvas.KEY_STAR),
        new Integer(16));
    keyCodeMap.put(
        new Integer(-21),
        new Integer(19));
    keyCodeMap.put(
        new Integer(-22),
        new Integer(18));
    keyCodeMap.put(
        new Integer(-8),
        new Integer(24));
    // keyToDirection maps five further negative device codes to indices 1 to 5.
    keyToDirection.put(
        new Integer(-20),
        new Integer(5));
    keyToDirection.put(
        new Integer(-1),
        new Integer(1));
    keyToDirection.put(
        new Integer(-6),
        new Integer(2));
    keyToDirection.put(
        new Integer(-2),
        new Integer(3));
    keyToDirection.put(
        new Integer(-5),
        new Integer(4));
    GameCanvas.lastTick = System.currentTimeMillis();
    this.dirty = false;
    // Both arrays cover key indices 0 to 14, matching the loop in paint.
    GameCanvas.keyStates = new byte[15];
    GameCanvas.keyCounters = new byte[15];
    // Every keyBuffer entry starts at -1; indices 2 to 10, except 6, then get even values from 0
    // to 14.
    for (int i = 0; i < GameCanvas.keyBuffer.length; ++i) {
      GameCanvas.keyBuffer[i] = -1;
    }
    GameCanvas.keyBuffer[7] = 0;
    GameCanvas.keyBuffer[5] = 8;
    GameCanvas.keyBuffer[3] = 4;
    GameCanvas.keyBuffer[9] = 12;
    GameCanvas.keyBuffer[4] = 2;
    GameCanvas.keyBuffer[2] = 6;
    GameCanvas.keyBuffer[8] = 10;
    GameCanvas.keyBuffer[10] = 14;
    setScreen(0);
    GameCanvas.busyFlag = -1;
    GameCanvas.nextState = -1;
    // The thread starts only after all fields above are set, so its first frame sees them.
    new Thread(this).start();
  }

  /**
   * Re-shows the canvas once after markDisplayPending, then always asks for a repaint.
   */
  public final void resumeDisplay() {
    if (GameCanvas.displayPending) {
      GameCanvas.displayPending = false;
      Display.getDisplay(GloftGRIO.instance).setCurrent(this);
    }
    this.repaint();
  }

  public static void markDisplayPending() {
    GameCanvas.displayPending = true;
  }

  /**
   * gameState −1 ends the loop in run, which then destroys the app; the current display is also
   * cleared now.
   */
  public static void quitGame() {
    GameCanvas.gameState = -1;
    Display.getDisplay(GloftGRIO.instance).setCurrent(null);
  }

  /**
   * Called when the canvas is hidden, and also from paint after a long gap between paints. It
   * stops frame work, queues the playing sound for replay, and picks redraw flags and pending
   * audio from gameState so the screen is rebuilt on return.
   */
  public final void hideNotify() {
    GameCanvas.exitPending = true;
    resetKeys();
    GameCanvas.hidden = true;
    // resumeSound keeps the playing sound so that run can start it again once the canvas is visible,
    // outside states 9 to 12.
    if (isPlaying()) {
      GameCanvas.resumeSound = GameCanvas.lastSound;
    }
    releasePlayer();
    // cursor returns to 0 in gameState 3, or when subState is 6 outside gameState 14. Otherwise it
    // resets only when audioSuspended is set and battleState is negative.
    if (GameCanvas.gameState != 3
        && (GameCanvas.gameState == 14
            || GameCanvas.subState != 6)) {
      if (GameCanvas.audioSuspended && GameCanvas.battleState < 0) {
        GameCanvas.cursor = 0;
      }
    } else {
      GameCanvas.cursor = 0;
    }
    // This test fails only when audio is suspended with delayTimer at or below 0, actionCount2
    // above 25 and a negative battleState; then no per-state flag is set.
    if (!GameCanvas.audioSuspended || GameCanvas.delayTimer > 0 || GameCanvas.actionCount2 <= 25
        || GameCanvas.battleState >= 0) {
      if (GameCanvas.audioSuspended && GameCanvas.battleState == 0 && GameCanvas.delayTimer > 0
          && GameCanvas.delayTimer < 4000) {
        GameCanvas.repaintRequested = true;
        // pendingSound stops paint from playing queued music until it is cleared.
        GameCanvas.pendingSound = true;
      } else if (GameCanvas.gameState == 7 && !hasPendingMap && !hudVisible) {
        GameCanvas.repaintRequested = true;
        if (!blockAttacks && !cinematic && !heroDucking && battleState == 0) {
          GameCanvas.pendingSound = true;
        }
      } else if (GameCanvas.gameState == 9) {
        GameCanvas.repaintRequested = true;
      } else if (GameCanvas.gameState == 8) {
        // Per-state redraw masks: bits 16–19 for state 8, bits 8–15 for state 10, and bit 0 for
        // states 5 and 14.
        GameCanvas.dirtyFlags = 983040;
      } else if (GameCanvas.gameState == 10) {
        GameCanvas.dirtyFlags = 65280;
      } else if (GameCanvas.gameState == 5 || GameCanvas.gameState == 14) {
        GameCanvas.dirtyFlags = 1;
      }
    }
    // Any requested repaint replaces the masks above with the low eight bits.
    if (GameCanvas.repaintRequested) {
      GameCanvas.dirtyFlags = 255;
    }
    GameCanvas.redrawNeeded = true;
    if (cheatMode) {
      pendingSound = false;
    }
    if (blockAttacks) {
      GameCanvas.cursor = 1;
    }
  }

  /**
   * Clears hidden so run resumes painting frames. It plays sound 0 in gameState 4, or in gameState
   * 5 with subState 1.
   */
  public final void showNotify() {
    GameCanvas.hidden = false;
    if (5 == GameCanvas.gameState && 1 == GameCanvas.subState
        || 4 == GameCanvas.gameState) {
      playSound(0);
    }
  }

  /**
   * Frame loop: each pass paints synchronously through repaint and serviceRepaints, then waits
   * until 125 ms have passed since the pass began. It runs while gameState is non-negative; any
   * exception sets gameState to −1, and destroyApp is called either way.
   */
  public final void run() {
    try {
      this.setCommandListener(null);
      // paint does nothing until dirty is set here, so paints that arrive before the loop starts
      // are ignored.
      this.dirty = true;
      while (GameCanvas.gameState >= 0) {
        Thread.yield();
        // While hidden, the loop only yields and paints no frames.
        if (!GameCanvas.hidden) {
          GameCanvas.currentTime = System.currentTimeMillis();
          this.repaint();
          Thread.yield();
          this.serviceRepaints();
          // Frame pacing at 125 ms, except in state 2
          if (GameCanvas.gameState != 2) {
            long elapsed;
            // The wait also ends if the clock goes backwards, because elapsed then becomes
            // negative.
            do {
              elapsed = System.currentTimeMillis() - GameCanvas.currentTime;
              Thread.yield();
            } while (elapsed >= 0L && elapsed < 125L);
          }
          // A sound queued by hideNotify plays once, outside states 9 to 12, and resumeSound then
          // returns to -1.
          if (GameCanvas.resumeSound != -1 && !GameCanvas.hidden
              && GameCanvas.gameState != 9 && GameCanvas.gameState != 10
              && GameCanvas.gameState != 11 && GameCanvas.gameState != 12) {
            playSound(GameCanvas.resumeSound);
            GameCanvas.resumeSound = -1;
          }
        }
      }
    } catch (final Exception ex) {
      GameCanvas.gameState = -1;
    }
    GloftGRIO.instance.destroyApp(true);
  }

  /**
   * Runs one frame. It skips the work when dirty is unset, when hidden, or when a paint is already
   * in progress. Otherwise it advances frameTime, runs the current state on the given Graphics,
   * plays queued music and ages the key counters.
   */
  public final void paint(final Graphics graphics) {
    final long millis = System.currentTimeMillis();
    // A long gap between paints is treated like a hide/show cycle
    if (millis - GameCanvas.lastPaintTime >= maxFrameTime) {
      this.hideNotify();
      this.showNotify();
    }
    GameCanvas.lastPaintTime = millis;
    // painting is a reentry guard: it stays set for the whole frame and is cleared on every exit
    // path.
    if (GameCanvas.painting == false) {
      GameCanvas.painting = true;
      if (this.dirty == false) {
        GameCanvas.painting = false;
      } else if (GameCanvas.hidden) {
        GameCanvas.painting = false;
      } else {
        ++GameCanvas.frameTime;
        try {
          // screenGraphics is replaced at each paint, and the drawing code reads it during
          // runState.
          GameCanvas.screenGraphics = graphics;
          runState();
          // Queued music waits while pendingSound is set or while in states 9 to 12.
          if (GameCanvas.currentMusic != -1 && !GameCanvas.pendingSound && GameCanvas.gameState != 9
              && GameCanvas.gameState != 10 && GameCanvas.gameState != 11
              && GameCanvas.gameState != 12) {
            playSound(GameCanvas.currentMusic);
            GameCanvas.currentMusic = -1;
          }
        } catch (final Exception ex) {
        }
        // An exception from runState is dropped, so the key counters below are still aged this
        // frame.
        GameCanvas.lastPressedKey = -1;
        // Age key press counters; keys 13 and 14 fire only once
        for (int i = 0; i < 15; ++i) {
          // Trace for a key whose counter holds 1: this frame reads 1 and records lastPressedKey,
          // then the counter rises through 2, 3 and on to 126, where it stays. For keys 13 and 14,
          // the 2 is negated to −2, so the next frame reads −2 once and the counter then resets to
          // 0.
          keyStates[i] = keyCounters[i];
          if (keyCounters[i] == 0) {
            continue;
          }
          if (keyCounters[i] < 0) {
            keyCounters[i] = 0;
          } else if (keyCounters[i] < 126) {
            if (keyCounters[i] == 1) {
              GameCanvas.lastPressedKey = i;
            }
            ++keyCounters[i];
            if (i >= 13) {
              keyCounters[i] = (byte) -keyCounters[i];
            }
          }
        }
        GameCanvas.painting = false;
      }
    }
  }
}
