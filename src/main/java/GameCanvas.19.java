/*
 * Holds the game's shared static state, saves it to and loads it from a single record in an RMS
 * store, and supplies thin drawing helpers over MIDP Graphics. syncRecordStore packs the static
 * fields into recordBuffer at fixed byte offsets to save, or unpacks a stored record back into
 * them to load. resetGame zeroes the progress fields and then saves them at once. The drawing
 * helpers all reach drawRGB through drawRgbImageTransformed, which can rotate pixel data first.
 * fillPatternRect tiles a 16x16 colour buffer that setPatternColor must prepare beforehand, and
 * fillGradientRect steps its colours in 16.16 fixed point.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {

  private static byte[] levelData;
  private static byte[] tileData;
  private static int volume;
  private static int gameState;
  private static int busyFlag;
  private static boolean dirty2;
  private static boolean unlocked;

  private static long lastFrameTime;
  private static long lastPaintTime;
  private static int cursorAnim;
  private static int frameDelay;
  private static short[][] objectSpritesA;

  private static short[][] doorSprites;
  private static int arrowTimer;

  static byte cameraRotation;
  static byte cursorX2;

  static byte bulletDir;
  static short bonus;
  /**
   * Six timers stored in the record as four big-endian bytes each, at offsets 30 to 53.
   */
  static final int[] actionTimers;
  static short cooldownValue;
  static int cash;
  private static byte lives;
  private static byte morale;
  private static byte firstRun;
  static boolean hasRecord;
  static int activeMission;
  private static byte[] character;
  private static String playerName;
  /**
   * Packs 60 two-bit entries into 15 bytes, four per byte, lowest bits first; syncRecordStore
   * copies all 15 bytes to record offsets 10 to 24.
   */
  private static byte[] bitFlags;
  /**
   * Record offset of the four bytes that hold lastFrameTime in whole seconds; hasRecordOffset is
   * the offset of the hasRecord byte.
   */
  private static int timeOffset;
  private static int hasRecordOffset;
  /**
   * Exact record length that a load accepts; a stored record of any other length is rejected.
   */
  private static int recordLength;
  private static byte[] recordBuffer;

  /**
   * Saves when save is true and loads otherwise, returning true on success; only the first
   * enumerated record is used. Any RecordStoreException gives false, and the finally block always
   * releases the enumeration and closes the store.
   */
  static boolean syncRecordStore(final boolean save) {
    RecordEnumeration records = null;
    RecordStore recordStore = null;
    try {
      recordStore = RecordStore.openRecordStore("GangStarRIO", true);
      records = recordStore.enumerateRecords(null, null, false);
      if (save) {
        recordBuffer[0] = (byte) volume;
        recordBuffer[2] = firstRun;
        // Caps cash at 999,999,999 before packing; the capped value also stays in the field.
        if (cash > 999999999) {
          cash = 999999999;
        }
        recordBuffer[3] = (byte) (cash >> 24);
        recordBuffer[4] = (byte) (cash >>> 16);
        recordBuffer[5] = (byte) (cash >>> 8);
        recordBuffer[6] = (byte) cash;
        recordBuffer[7] = lives;
        recordBuffer[8] = (byte) cooldownValue;
        System.arraycopy(character, 0, recordBuffer, 9, 1);
        System.arraycopy(bitFlags, 0, recordBuffer, 9 + 1, 15);
        // Morale is a rank of up to 25 plus up to 75 for the entries equal to 2. Example: cash
        // 1,250,000 gives rank 12, and 20 such entries add 75*20/60 = 25, so morale is 37; the
        // maximum is 25 + 75 = 100.
        int rank = Math.min(25, cash / 100000);
        // Count the 2-bit entries in bitFlags that hold the value 2
        int total = 0;
        for (int i = 0; i < 60; i++) {
          // i >> 2 picks the byte and (i % 4) << 1 the shift. Example: i = 6 reads bits 4 and 5 of
          // bitFlags[1].
          final int level = ((bitFlags[i >> 2] & 255) >> (i % 4 << 1)) & 3;
          if (level == 2) {
            total++;
          }
        }
        morale = (byte) (rank + (75 * total) / 60);
        recordBuffer[25] = morale;
        recordBuffer[26] = 0;
        for (int i = 0; i < 6; i++) {
          recordBuffer[30 + (i << 2)] = (byte) (actionTimers[i] >> 24);
          recordBuffer[30 + (i << 2) + 1] = (byte) (actionTimers[i] >>> 16);
          recordBuffer[30 + (i << 2) + 2] = (byte) (actionTimers[i] >>> 8);
          recordBuffer[30 + (i << 2) + 3] = (byte) actionTimers[i];
        }
        recordBuffer[54] = cameraRotation;
        recordBuffer[3 * 18 + 1] = cursorX2;
        recordBuffer[56] = bulletDir;
        recordBuffer[timeOffset] = (byte) ((int) (lastFrameTime / 1000L) >> 24);
        recordBuffer[timeOffset + 1] = (byte) ((int) (lastFrameTime / 1000L) >>> 16);
        recordBuffer[timeOffset + 2] = (byte) ((int) (lastFrameTime / 1000L) >>> 8);
        recordBuffer[timeOffset + 3] = (byte) (int) (lastFrameTime / 1000L);
        recordBuffer[hasRecordOffset] = hasRecord ? (byte) 1 : 0;
        // An existing record is overwritten in place, so the store never grows past one record
        // through this path.
        if (records.hasNextElement()) {
          recordStore.setRecord(records.nextRecordId(), recordBuffer, 0, recordBuffer.length);
        } else {
          recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
        }
        return true;
      }
      try {
        // On an empty store, nextRecordId throws InvalidRecordIDException, which the inner catch
        // turns into false. Since that exception is a RecordStoreException, it must be caught here
        // before the outer catch.
        final byte[] loaded = recordStore.getRecord(records.nextRecordId());
        if (loaded.length != recordLength) {
          return false;
        }
        volume = loaded[0] & 255;
        firstRun = loaded[2];
        cash = ((loaded[3] & 255) << 24) | ((loaded[4] & 255) << 16) | ((loaded[5] & 255) << 8) | (loaded[6] & 255);
        lives = loaded[7];
        cooldownValue = loaded[8];
        System.arraycopy(loaded, 9, character, 0, 1);
        System.arraycopy(loaded, 9 + 1, bitFlags, 0, 15);
        morale = loaded[25];
        for (int i = 0; i < 6; i++) {
          actionTimers[i] = ((loaded[30 + (i << 2)] & 255) << 24)
              | ((loaded[30 + (i << 2) + 1] & 255) << 16)
              | ((loaded[30 + (i << 2) + 2] & 255) << 8)
              | (loaded[30 + (i << 2) + 3] & 255);
        }
        cameraRotation = loaded[54];
        cursorX2 = loaded[3 * 18 + 1];
        bulletDir = loaded[56];
        // unlocked is only ever set here, when the first two-bit entry equals 2; a load never
        // clears it.
        if ((bitFlags[0] & 3) == 2) {
          unlocked = true;
        }
        // The stored value is in seconds and is multiplied back to milliseconds.
        lastFrameTime = ((loaded[timeOffset] & 255) << 24 | (loaded[timeOffset + 1] & 255) << 16
            | (loaded[timeOffset + 2] & 255) << 8 | (loaded[timeOffset + 3] & 255)) * 1000;
        hasRecord = loaded[hasRecordOffset] != 0;
        return true;
      } catch (InvalidRecordIDException e) {
        records.reset();
        return false;
      }
    } catch (RecordStoreException e) {
    } finally {
      if (records != null) {
        records.reset();
        records.destroy();
      }
      if (recordStore != null) {
        try {
          recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
      }
    }
    return false;
  }

  /**
   * Resets progress to starting values and then persists them, so a later load returns the reset
   * state rather than the old save. bitFlags[0] = 1 sets the first two-bit entry to 1 and all
   * others to 0.
   */
  private static void resetGame() {
    dirty2 = false;
    lastFrameTime = 0;
    arrowTimer = 0;
    cash = 0;
    lives = 0;
    cooldownValue = 100;
    for (int i = 0; i < bitFlags.length; i++) {
      bitFlags[i] = 0;
    }
    bitFlags[0] = 1;
    for (int i = 0; i < 6; i++) {
      actionTimers[i] = 0;
    }
    removeAllActors();
    updateStatusBar();
    actionTimers[0] = -1;
    cameraRotation = 0;
    bulletDir = 56;
    cursorX2 = 0;
    activeMission = -1;
    playerName = "";
    hasRecord = false;
    unlocked = false;
    syncRecordStore(true);
  }

  /**
   * Each packed tileIds entry holds a column in its upper bits and a row in its low 10 bits.
   * Example: (3 << 10) | 17 = 3089 gives tx 3 and ty 17. A negative entry marks an empty slot and
   * is only reset.
   */
  private static void clearTileCache() {
    for (int i = 0; i < Sprite.rowCounts.length; i++) {
      for (int j = 0; j < Sprite.tileIds[i].length; j++) {
        final short packed = Sprite.tileIds[i][j];
        final int tx = packed >> 10;
        final int ty = packed & 1023;
        if (packed >= 0) {
          final Sprite owner = Sprite.owners[i][j];
          if (owner != null) {
            // Drops the owner's reference to the cell so the cached tile can be collected by the
            // System.gc call below.
            owner.cells[tx][ty] = null;
          }
        }
        // Every slot ends as -1 with no owner, and each row count returns to 0.
        Sprite.tileIds[i][j] = -1;
        Sprite.owners[i][j] = null;
      }
      Sprite.rowCounts[i] = 0;
    }
    System.gc();
  }

  private static int canvasWidth = 128;
  private static int canvasHeight = 160;
  private static int fullCircleUnits = 256;

  /**
   * Stores the new full width and height in canvasWidth and canvasHeight.
   */
  public final void sizeChanged(final int width, final int height) {
    canvasWidth = width;
    canvasHeight = height;
  }

  /**
   * Integer division truncates. With 256 units per circle, 90 degrees gives 64 and 1 degree gives
   * 0.
   */
  private static int degreesToUnits(final int degrees) {
    return (degrees * fullCircleUnits) / 360;
  }

  static final int absValue(final int n) {
    return Math.abs(n);
  }

  private static void setRgbColor(final Graphics gfx, final int r, final int g, final int b) {
    gfx.setColor((r << 16) | (g << 8) | b);
  }

  static final int clipLeft(final Graphics gfx) {
    return gfx.getClipX();
  }

  static final int clipTop(final Graphics gfx) {
    return gfx.getClipY();
  }

  static final int clipWidth(final Graphics gfx) {
    return gfx.getClipWidth();
  }

  static final int clipHeight(final Graphics gfx) {
    return gfx.getClipHeight();
  }

  static final void setClipRect(final Graphics gfx, final int x, final int y, final int w, final int h) {
    gfx.setClip(x, y, w, h);
  }

  static final boolean isNotNull(final Graphics gfx) {
    return gfx != null;
  }

  static final void drawLineSegment(
      final Graphics gfx, final int x1, final int y1, final int x2, final int y2) {
    gfx.drawLine(x1, y1, x2, y2);
  }

  static final void fillRectangle(
      final Graphics gfx, final int x, final int y, final int w, final int h) {
    gfx.fillRect(x, y, w, h);
  }

  static final void drawRectangle(
      final Graphics gfx, final int x, final int y, final int w, final int h) {
    gfx.drawRect(x, y, w, h);
  }

  static final void fillArcShape(
      final Graphics gfx,
      final int x,
      final int y,
      final int w,
      final int h,
      final int startAngle,
      final int arcAngle) {
    gfx.fillArc(x, y, w, h, startAngle, arcAngle);
  }

  static final void drawArcShape(
      final Graphics gfx,
      final int x,
      final int y,
      final int w,
      final int h,
      final int startAngle,
      final int arcAngle) {
    gfx.drawArc(x, y, w, h, startAngle, arcAngle);
  }

  /**
   * Draws the three edges before the fill, so the outline pixels are painted in the current colour
   * as well as the interior.
   */
  static final void fillTriangleOutlined(
      final Graphics gfx,
      final int x1,
      final int y1,
      final int x2,
      final int y2,
      final int x3,
      final int y3) {
    drawLineSegment(gfx, x1, y1, x2, y2);
    drawLineSegment(gfx, x1, y1, x3, y3);
    drawLineSegment(gfx, x3, y3, x2, y2);
    gfx.fillTriangle(x1, y1, x2, y2, x3, y3);
  }

  static final Image createRgbImage(final int[] data, final int w, final int h, final boolean hasAlpha) {
    return Image.createRGBImage(data, w, h, hasAlpha);
  }

  static final void drawRgbImage(
      final Graphics gfx,
      final int[] data,
      final int offset,
      final int scanLength,
      final int dstX,
      final int dstY,
      final int w,
      final int h,
      final boolean hasAlpha) {
    drawRgbImageOriented(gfx, data, offset, scanLength, dstX, dstY, w, h, hasAlpha, true, 0);
  }

  static final void drawRgbImageOriented(
      final Graphics gfx,
      final int[] data,
      final int offset,
      final int scanLength,
      final int dstX,
      final int dstY,
      final int w,
      final int h,
      final boolean hasAlpha,
      final boolean processAlpha,
      final int transform) {
    drawRgbImageTransformed(
        gfx,
        data,
        offset,
        scanLength,
        dstX,
        dstY,
        w,
        h,
        hasAlpha,
        processAlpha,
        transform,
        -1,
        true);
  }

  static final void drawRgbImageTransformed(
      final Graphics gfx,
      int[] data,
      final int offset,
      int scanLength,
      final int dstX,
      final int dstY,
      int w,
      int h,
      final boolean hasAlpha,
      final boolean processAlpha,
      final int transform,
      final int screenOrientation,
      final boolean scale) {
    // Bit value 4 in transform swaps width and height before rotation. Example: 16 wide by 8 high
    // with scanLength 16 becomes w 8 and scanLength 8, with rotatePixels given h 16, and then h
    // becomes the original width 16. The result is drawn 8 wide and 16 high.
    if (transform != 0) {
      int originalW = 0;
      if ((transform & 4) != 0) {
        originalW = w;
        w = h;
        h = scanLength;
        scanLength = w;
      }
      data = Sprite.rotatePixels(data, w, h, transform);
      if ((transform & 4) != 0) {
        h = originalW;
      }
    }
    gfx.drawRGB(data, offset, scanLength, dstX, dstY, w, h, hasAlpha);
  }

  public static final Image createImageFromBytes(
      final byte[] data, final int offset, final int length) {
    return Image.createImage(data, offset, length);
  }

  private static int patternColor;
  private static int[] pattern;

  /**
   * Refills the 256-entry (16x16) buffer only when the colour changes or the buffer does not exist
   * yet, so repeated calls with the same colour cost nothing.
   */
  public static void setPatternColor(final int argb) {
    if (argb != patternColor || pattern == null) {
      patternColor = argb;
      if (pattern == null) {
        pattern = new int[256];
      }
      for (int i = 256; i > 0; i--) {
        pattern[i - 1] = argb;
      }
    }
  }

  /**
   * Requires setPatternColor to have run first so that pattern exists. Draws only inside the
   * intersection of the rectangle and the current clip, and nothing if that intersection is empty.
   */
  public static void fillPatternRect(
      final Graphics gfx, final int x, final int y, final int w, final int h) {
    final int clipX = gfx.getClipX();
    final int clipY = gfx.getClipY();
    final int clipW = gfx.getClipWidth();
    final int clipH = gfx.getClipHeight();
    final int x1 = x > clipX ? x : clipX;
    final int y1 = y > clipY ? y : clipY;
    final int x2 = x + w < clipX + clipW ? x + w : clipX + clipW;
    final int y2 = y + h < clipY + clipH ? y + h : clipY + clipH;
    final int wc = x2 - x1;
    final int hc = y2 - y1;
    if (wc <= 0 || hc <= 0) {
      return;
    }
    // Narrowing the clip to the intersection trims the last row and column of 16x16 tiles where
    // they overhang the area; the original clip is restored at the end.
    setClipRect(gfx, x1, y1, wc, hc);
    // An area under 256 pixels fits in the buffer as one block with scan width wc. Example: 10x20
    // is 200 pixels, drawn in one call with scanLength 10.
    if (wc * hc < 256) {
      drawRgbImage(gfx, pattern, 0, wc, x1, y1, wc, hc, true);
    } else {
      // Tile the area with 16x16 blocks of the pattern buffer
      final int right = wc + x1;
      final int bottom = hc + y1;
      for (int i = x1; i < right; i += 16) {
        for (int j = y1; j < bottom; j += 16) {
          drawRgbImage(gfx, pattern, 0, 16, i, j, 16, 16, true);
        }
      }
    }
    setClipRect(gfx, clipX, clipY, clipW, clipH);
  }

  /**
   * Direction 4 runs from the right edge leftward, 8 from the left edge rightward, 16 from the
   * bottom upward and 32 from the top downward; any other value draws nothing. Width or height,
   * whichever the direction steps along, must be at least 2, since the span between the first and
   * last line is the divisor.
   */
  public static void fillGradientRect(
      final Graphics gfx,
      final int x,
      final int y,
      final int w,
      final int h,
      final int startColor,
      final int endColor,
      final int direction) {
    final int R1 = (startColor >> 16) & 255;
    final int G1 = (startColor >> 8) & 255;
    final int B1 = startColor & 255;
    final int R2 = (endColor >> 16) & 255;
    final int G2 = (endColor >> 8) & 255;
    final int B2 = endColor & 255;
    final int R = R2 - R1;
    final int G = G2 - G1;
    final int B = B2 - B1;
    final int left = x;
    final int top = y;
    final int right = x + w - 1;
    final int bottom = y + h - 1;
    // Channels are carried in 16.16 fixed point so that fractional steps accumulate. Example:
    // black to pure red over 256 columns gives str 255 and kR = (255 << 16) / 255 = 65536, so red
    // rises by 1 per column from 0 to 255.
    int r = R1 << 16;
    int g = G1 << 16;
    int b = B1 << 16;
    if (direction == 4) {
      final int str = right - left;
      final int kR = (R << 16) / str;
      final int kG = (G << 16) / str;
      final int kB = (B << 16) / str;
      for (int i = right; i >= left; i--) {
        setRgbColor(gfx, r >> 16, g >> 16, b >> 16);
        drawLineSegment(gfx, i, top, i, bottom);
        r += kR;
        g += kG;
        b += kB;
      }
    } else if (direction == 8) {
      final int str = right - left;
      final int kR = (R << 16) / str;
      final int kG = (G << 16) / str;
      final int kB = (B << 16) / str;
      for (int i = left; i <= right; i++) {
        setRgbColor(gfx, r >> 16, g >> 16, b >> 16);
        drawLineSegment(gfx, i, top, i, bottom);
        r += kR;
        g += kG;
        b += kB;
      }
    } else if (direction == 16) {
      final int str = bottom - top;
      final int kR = (R << 16) / str;
      final int kG = (G << 16) / str;
      final int kB = (B << 16) / str;
      for (int i = bottom; i >= top; i--) {
        setRgbColor(gfx, r >> 16, g >> 16, b >> 16);
        drawLineSegment(gfx, left, i, right, i);
        r += kR;
        g += kG;
        b += kB;
      }
    } else if (direction == 32) {
      final int str = bottom - top;
      final int kR = (R << 16) / str;
      final int kG = (G << 16) / str;
      final int kB = (B << 16) / str;
      for (int i = top; i <= bottom; i++) {
        setRgbColor(gfx, r >> 16, g >> 16, b >> 16);
        drawLineSegment(gfx, left, i, right, i);
        r += kR;
        g += kG;
        b += kB;
      }
    }
  }

  public final void addCommand(final Command cmd) {
    super.addCommand(cmd);
  }

  protected final void pointerReleased(final int x, final int y) {
  }

  protected final void pointerPressed(final int x, final int y) {
  }

  protected final void pointerDragged(final int x, final int y) {
  }
}
