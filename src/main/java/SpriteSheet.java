/*
 * Holds two kinds of graphics data: a sprite sheet read by load, turned into one PNG-decoded Image
 * per palette by buildImages, and drawn through cells, frames, parts and regions; and a bitmap
 * font built by the byte-array constructor and drawn as rectangles per glyph. Sprite drawing goes
 * drawCell → drawFrame (recursive for nested frames) → drawRegion, and each step XORs in its own
 * transform bits. load must run before buildImages, and buildImages must run before any image
 * region is drawn. Loop counters, the parse cursor and the PNG output buffer are static, so they
 * are shared by all instances.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class SpriteSheet {
  /**
   * Column starts inside partData, which stores each field for all parts in turn: region byte at
   * 0, then x, y, flags and, in extended data, a palette index.
   */
  private short partXOffset;
  private short partYOffset;
  private short partFlagsOffset;
  private short cellDurationOffset;
  private short cellXOffset;
  private short cellYOffset;
  private short cellFlagsOffset;
  private short partPaletteOffset;
  /**
   * Set by load when version is 2; it adds the fifth partData column that drawFrame reads to
   * switch palettes per part.
   */
  private boolean isExtended;
  /**
   * Start index in cellData for each cell group, with one extra entry equal to the cell total so
   * cellCount works for the last group.
   */
  short cellOffsets[];
  /**
   * Maps the 3 transform bits (bit 0 horizontal flip, bit 1 vertical flip, bit 2 a clockwise
   * quarter turn after them) to the Sprite transform constants passed to Graphics.drawRegion.
   */
  private static int spriteTransforms[] = {
    Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180,
    Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_ROT270
  };
  /**
   * Per-region tables indexed by the region number that partData stores; width and height are read
   * unsigned (0..255).
   */
  private byte regionX[];
  private byte regionY[];
  private byte regionWidth[];
  private byte regionHeight[];
  /**
   * 0 draws a rectangle of frameImages, 1 a filled colour box, 2 an outlined colour box.
   */
  private byte regionType[];
  /**
   * Index into colors, used only when regionType is 1 or 2.
   */
  private byte regionColor[];
  private int colors[];
  /**
   * In sprite mode this counts regions; in font mode it counts glyphs.
   */
  private int frameCount;
  private short imageWidth;
  private short imageHeight;
  private int paletteCount;
  private int paletteSize = 0;
  private int lineHeight = 0;
  /**
   * Index into frameImages when drawing sprites and into palettes when drawing text; it stays set
   * after a draw returns.
   */
  private int currentPalette;
  private short frameStarts[];
  /**
   * Four signed/unsigned bytes per frame: min x, min y, width, height, filled only when load's
   * version is not 1.
   */
  private byte frameBounds[];
  private byte partData[];
  private byte cellData[];
  private int palettes[][];
  private boolean hasAlphaChannel;
  /**
   * One decoded image per palette; image regions draw from the entry chosen by currentPalette.
   */
  private Image frameImages[];
  /**
   * In sprite mode these are palette indices of the sheet, imageWidth per row; in font mode they
   * are glyph records located through glyphOffsets.
   */
  private byte glyphData[];
  private short glyphOffsets[];
  /**
   * charIndex looks up glyph numbers here, so both tables must be filled before any text method
   * runs.
   */
  static byte charMap[];
  static byte charMapHigh[];
  /**
   * 8x8 mutable image used to paint filled colour boxes, so such boxes are cut to at most 8x8
   * pixels.
   */
  private static Image scratchImage;
  private static Graphics scratchGraphics;
  /**
   * Source and cursor for load only; readShort advances inputPos and load nulls inputData at the
   * end.
   */
  private static byte inputData[];
  private static int inputPos;
  private static byte pngSignature[] = {
    -119, 80, 78, 71, 13, 10, 26, 10
  };
  private static byte chunkIhdr[] = {
    73, 72, 68, 82
  };
  private static byte chunkPlte[] = {
    80, 76, 84, 69
  };
  private static byte chunkTrns[] = {
    116, 82, 78, 83
  };
  private static byte chunkIdat[] = {
    73, 68, 65, 84
  };
  private static byte ihdrIndexed[] = {
    8, 3, 0, 0, 0
  };
  private static byte pngEnd[] = {
    0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
  };
  private static byte zlibHeader[] = {
    120, -100, 1
  };
  /**
   * Shared scratch buffer: load packs solid-region colours into it, and buildImages writes each
   * whole PNG into it, which must fit in its 30000 bytes.
   */
  private static byte outputBuffer[];
  private static int outputPos;
  // shared loop counters and scratch index
  private static int outerIdx;
  /**
   * Because these counters are static and shared by every instance, a method must not call another
   * that reuses the same counter inside its loop; measureRange uses outerIdx, which is why
   * drawTextRange loops on tempIdx and innerIdx.
   */
  private static int innerIdx;
  private static int tempIdx;
  /**
   * Position just after a chunk's length field, so the CRC in endChunk covers the chunk type and
   * its data but not the length.
   */
  private static int chunkStart;
  private static int crcTable[];
  
  static 
  {
    crcTable = new int[256];
    // Created once at class load and reused by every filled colour region.
    scratchGraphics = (scratchImage = Image.createImage(8, 8)).getGraphics();
    outputBuffer = new byte[30000];
    // CRC-32 lookup table for PNG chunks
    for(outerIdx = 0; outerIdx < 256; outerIdx++)
    {
      // Reflected CRC-32 with polynomial 0xEDB88320, the checksum PNG requires on each chunk.
      int c = outerIdx;
      for(int bit = 8; bit > 0; bit--)
      {
        if((c & 1) == 1) 
          c = c >>> 1 ^ 0xEDB88320;
        else
          c >>>= 1;
      }

      crcTable[outerIdx] = c;
    }
  }

    SpriteSheet()
    {
    }
  
    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234; the result is signed, so values above 32767
     * come back negative.
     */
    private static short readShort()
    {
      return (short)((inputData[inputPos++] & 0xFF) + ((inputData[inputPos++] & 0xFF) << 8));
    }

    /**
     * Reads sections in a fixed order: regions, parts, frame starts (and bounds), cells, cell
     * groups, image size and palettes, then the indexed pixels; each count of zero skips its
     * section's arrays.
     */
    final void load(byte tileData[], int tileOffset, int version)
    {
      inputData = tileData;
      inputPos = 0;
      isExtended = version == 2;
      frameCount = readShort();
      if(frameCount > 0)
      {
        regionX = new byte[frameCount];
        regionY = new byte[frameCount];
        regionWidth = new byte[frameCount];
        regionHeight = new byte[frameCount];
        regionType = new byte[frameCount];
        regionColor = new byte[frameCount];
        innerIdx = 0;
        for(outerIdx = 0; outerIdx < frameCount; outerIdx++)
        {
          // A flag of -1 or -2 marks a solid colour region; any other value is the region's source
          // x.
          byte flag = inputData[inputPos++];
          regionColor[outerIdx] = 0;
          if(flag == -1 || flag == -2)
          {
            // solid colour region: two bytes of 4-bit colour channels, then the rectangle
            regionColor[outerIdx] = (byte)(innerIdx >> 2);
            byte colorLow = inputData[inputPos++];
            // Each 4-bit channel is shifted into the high nibble only, so colorLow 0x4C gives
            // green 0x40 and blue 0xC0.
            int blue = (colorLow & 0xF) << 4;
            int green = colorLow & 0xF0;
            byte colorHigh = inputData[inputPos++];
            int red = (colorHigh & 0xF) << 4;
            int alpha = colorHigh & 0xF0;
            regionX[outerIdx] = inputData[inputPos++];
            regionY[outerIdx] = inputData[inputPos++];
            regionWidth[outerIdx] = inputData[inputPos++];
            regionHeight[outerIdx] = inputData[inputPos++];
            // Colour bytes are staged here in alpha, red, green, blue order and packed into colors
            // after the loop.
            outputBuffer[innerIdx++] = (byte)alpha;
            outputBuffer[innerIdx++] = (byte)red;
            outputBuffer[innerIdx++] = (byte)green;
            outputBuffer[innerIdx++] = (byte)blue;
            if(flag == -1)
              regionType[outerIdx] = 2;
            else
            if(flag == -2)
              regionType[outerIdx] = 1;
          } else
          {
            regionX[outerIdx] = flag;
            regionY[outerIdx] = inputData[inputPos++];
            regionWidth[outerIdx] = inputData[inputPos++];
            regionHeight[outerIdx] = inputData[inputPos++];
            regionType[outerIdx] = 0;
          }
        }

        // Packs each four staged bytes into one ARGB int; with no solid regions, colors stays
        // unset.
        if(innerIdx > 0)
        {
          int colorCount = innerIdx >> 2;
          colors = new int[colorCount];
          for(int index = 0; index < colorCount; index++)
          {
            tempIdx = index << 2;
            colors[index] = (outputBuffer[tempIdx] & 0xFF) << 24 | (outputBuffer[tempIdx + 1] & 0xFF) << 16 | (outputBuffer[tempIdx + 2] & 0xFF) << 8 | outputBuffer[tempIdx + 3] & 0xFF;
          }

        }
      }
      short partCount;
      if((partCount = readShort()) > 0)
      {
        // Columns are partCount bytes long, so with 10 parts x starts at 10, y at 20, flags at 30
        // and palette at 40.
        partXOffset = partCount;
        partYOffset = (short)(partCount << 1);
        partFlagsOffset = (short)(partCount * 3);
        if(isExtended)
        {
          partData = new byte[partCount * 5];
          partPaletteOffset = (short)(partCount << 2);
        } else
        {
          partData = new byte[partCount << 2];
        }
        // Copies the columns as stored; partData.length already includes the palette column when
        // extended.
        System.arraycopy(inputData, inputPos, partData, 0, partData.length);
        inputPos += partData.length;
      }
      short frameTotal;
      if((frameTotal = readShort()) > 0)
      {
        // The extra entry set to partCount lets frameSpan compute the last frame's part count as a
        // difference.
        frameStarts = new short[frameTotal + 1];
        for(outerIdx = 0; outerIdx < frameTotal; outerIdx++)
          frameStarts[outerIdx] = readShort();

        frameStarts[frameTotal] = partCount;
        // Bounds are the union of each part's rectangle, using the width and height of the region
        // the part's first byte names.
        if(version != 1)
        {
          frameBounds = new byte[frameTotal << 2];
          for(outerIdx = 0; outerIdx < frameTotal; outerIdx++)
          {
            byte parts = (byte)frameSpan(outerIdx);
            int boundsIndex = outerIdx << 2;
            // Start values outside the signed-byte range any part offset can take, so the first
            // part always replaces them.
            int minX = 255;
            int minY = 255;
            int maxX = -255;
            int maxY = -255;
            for(int part = 0; part < parts; part++)
            {
              int partIndex = frameStarts[outerIdx] + part;
              tempIdx = partData[partIndex] & 0xFF;
              byte partX = partData[partIndex + partXOffset];
              byte partY = partData[partIndex + partYOffset];
              minX = Math.min(minX, partX);
              minY = Math.min(minY, partY);
              maxX = Math.max(maxX, partX + (regionWidth[tempIdx] & 0xFF));
              maxY = Math.max(maxY, partY + (regionHeight[tempIdx] & 0xFF));
            }

            frameBounds[boundsIndex] = (byte)minX;
            frameBounds[boundsIndex + 1] = (byte)minY;
            // Parts at x -3 (width 10) and x 4 (width 5) give minX -3, maxX 9 and a stored width
            // of 9 - (-3) + 1 = 13.
            frameBounds[boundsIndex + 2] = (byte)(maxX - minX + 1);
            frameBounds[boundsIndex + 3] = (byte)(maxY - minY + 1);
          }

        }
      }
      short cellTotal;
      if((cellTotal = readShort()) > 0)
      {
        // Cell data is also column-wise: frame low byte, the duration read by cellDuration, x, y,
        // and flags holding the transform in the low 4 bits and frame bits 8 and 9 in the top two.
        cellDurationOffset = cellTotal;
        cellXOffset = (short)(cellTotal << 1);
        cellYOffset = (short)(cellTotal * 3);
        cellFlagsOffset = (short)(cellTotal << 2);
        cellData = new byte[cellTotal * 5];
        System.arraycopy(inputData, inputPos, cellData, 0, cellData.length);
        inputPos += cellData.length;
      }
      short cellGroupTotal;
      if((cellGroupTotal = readShort()) > 0)
      {
        // Same sentinel scheme as frameStarts, with cellTotal closing the last group.
        cellOffsets = new short[cellGroupTotal + 1];
        for(outerIdx = 0; outerIdx < cellGroupTotal; outerIdx++)
          cellOffsets[outerIdx] = readShort();

        cellOffsets[cellGroupTotal] = cellTotal;
      }
      // Image size is one unsigned byte each, so at most 255 by 255.
      imageWidth = (short)(inputData[inputPos++] & 0xFF);
      imageHeight = (short)(inputData[inputPos++] & 0xFF);
      paletteCount = inputData[inputPos++] & 0xFF;
      int colorsPerPalette = inputData[inputPos++] & 0xFF;
      if(paletteCount != 0)
        palettes = new int[paletteCount][];
      for(outerIdx = 0; outerIdx < paletteCount; outerIdx++)
      {
        palettes[outerIdx] = new int[colorsPerPalette];
        for(int ci = 0; ci < colorsPerPalette; ci++)
        {
          short color = readShort();
          // Any colour whose alpha nibble is not 0xF makes buildImages emit a tRNS chunk for every
          // palette.
          if((color & 0xF000) != 0xF000)
            hasAlphaChannel = true;
          // Each 4-bit channel is duplicated into both nibbles: 0xF84C becomes alpha 0xFF, red
          // 0x88, green 0x44, blue 0xCC.
          palettes[outerIdx][ci] = (color & 0xF000) << 16 | (color & 0xF000) << 12 | (color & 0xF00) << 12 | (color & 0xF00) << 8 | (color & 0xF0) << 8 | (color & 0xF0) << 4 | (color & 0xF) << 4 | color & 0xF;
        }

      }

      if(frameCount > 0)
      {
        // Pixel data follows only when there are regions; its length is a little-endian count.
        int length = (inputData[inputPos++] & 0xFF) + ((inputData[inputPos++] & 0xFF) << 8);
        glyphData = new byte[length];
        System.arraycopy(inputData, inputPos, glyphData, 0, length);
      }
      inputData = null;
    }

    /**
     * Drops pixel and palette data once images exist; frameImages and the region tables stay, so
     * sprites still draw, but buildImages and text drawing need this data and must not run
     * afterwards.
     */
    final void clear()
    {
      glyphData = null;
      glyphOffsets = null;
      if(palettes != null)
      {
        for(outerIdx = 0; outerIdx < palettes.length; outerIdx++)
          palettes[outerIdx] = null;

      }
      palettes = null;
    }

    // builds one indexed PNG per palette in memory and decodes it
    final void buildImages()
    {
      // Kept across calls, so a second buildImages replaces images in the same array.
      if(frameImages == null)
        frameImages = new Image[paletteCount];
      // Each pass rewrites outputBuffer from position 0, so one PNG is decoded before the next
      // overwrites the buffer.
      for(innerIdx = paletteCount - 1; innerIdx >= 0; innerIdx--)
      {
        int paletteIndex = innerIdx;
        outputPos = 0;
        writeBytes(pngSignature);
        // IHDR data is 13 bytes: width and height as 4-byte big-endian ints plus five single-byte
        // fields.
        beginChunk(chunkIhdr, 13);
        writeInt(imageWidth);
        writeInt(imageHeight);
        // Bit depth 8, colour type 3 (indexed), default compression, no filter method change, no
        // interlacing.
        writeBytes(ihdrIndexed);
        endChunk();
        // Three bytes (red, green, blue) per palette colour; alpha goes into tRNS.
        beginChunk(chunkPlte, palettes[paletteIndex].length * 3);
        for(int ci = 0; ci < palettes[paletteIndex].length; ci++)
        {
          int color = palettes[paletteIndex][ci];
          outputBuffer[outputPos++] = (byte)(color >>> 16 & 0xFF);
          outputBuffer[outputPos++] = (byte)(color >>> 8 & 0xFF);
          outputBuffer[outputPos++] = (byte)color;
        }

        endChunk();
        // tRNS gives one alpha byte per palette entry, taken from the top byte of the ARGB colour.
        if(hasAlphaChannel)
        {
          beginChunk(chunkTrns, palettes[paletteIndex].length);
          for(int ci = 0; ci < palettes[paletteIndex].length; ci++)
            outputBuffer[outputPos++] = (byte)((palettes[paletteIndex][ci] & 0xFF000000) >> 24);

          endChunk();
        }
        // uncompressed deflate block: one filter byte per row plus the pixels
        int rawSize = imageWidth * imageHeight + imageHeight;
        // Eleven bytes beyond the pixels: two zlib header bytes, one block header byte, four for
        // LEN and NLEN, four for Adler-32.
        beginChunk(chunkIdat, rawSize + 11);
        // A zlib header followed by a single final stored (uncompressed) deflate block.
        System.arraycopy(zlibHeader, 0, outputBuffer, outputPos, 3);
        outputPos += 3;
        outputBuffer[outputPos++] = (byte)rawSize;
        outputBuffer[outputPos++] = (byte)(rawSize >> 8 & 0xFF);
        // Deflate stores LEN little-endian followed by its ones' complement NLEN, so rawSize must
        // stay below 65536 or the block is rejected.
        outputBuffer[outputPos++] = (byte)~rawSize;
        outputBuffer[outputPos++] = (byte)(~rawSize >> 8 & 0xFF);
        // Each scanline is a filter byte followed by imageWidth pixels, so rows sit imageWidth + 1
        // bytes apart; 16x2 pixels give rawSize 34.
        int scanlineStart = outputPos;
        int rowPos = ++outputPos;
        int stride = imageWidth + 1;
        for(int row = 0; row < imageHeight; row++)
        {
          System.arraycopy(glyphData, row * imageWidth, outputBuffer, rowPos, imageWidth);
          rowPos += stride;
        }

        // Filter type 0 (none) at each row start, so the decoder uses the pixel bytes as they are.
        for(int row = 0; row < imageHeight; row++)
          outputBuffer[scanlineStart + row * stride] = 0;

        // Moves past the scanlines, which were placed by arraycopy without advancing outputPos.
        outputPos = scanlineStart + rawSize;
        // Adler-32 of the raw scanlines
        int remaining = rawSize;
        int pos = scanlineStart;
        byte data[] = outputBuffer;
        long s1 = 1L;
        long s2 = 0L;
        while(remaining > 0) 
        {
          // 5552 bytes is the longest run after which the Adler-32 sums can still be reduced
          // modulo 65521 safely in 32-bit arithmetic, matching zlib's block size.
          int block = remaining < 5552 ? remaining : 5552;
          remaining -= block;
          while(block-- > 0) 
          {
            s1 += data[pos++] & 0xFF;
            s2 += s1;
          }
          s1 %= 65521L;
          s2 %= 65521L;
        }
        // Adler-32 is s2 in the high 16 bits and s1 in the low 16 bits; zlib stores it big-endian
        // after the data.
        long adlerChecksum = s2 << 16 | s1;
        writeInt((int)adlerChecksum);
        endChunk();
        writeBytes(pngEnd);
        // The IEND bytes above are a complete empty chunk with its fixed CRC, so the buffer now
        // holds a whole PNG.
        frameImages[paletteIndex] = Image.createImage(outputBuffer, 0, outputPos);
      }

    }

    /**
     * cell is a group index and offset the position within it; the duration is the second cellData
     * column, read unsigned.
     */
    final int cellDuration(int cell, int offset)
    {
      return cellData[cellOffsets[cell] + offset + cellDurationOffset] & 0xFF;
    }

    /**
     * Uses the sentinel in cellOffsets, so it works for the last group too.
     */
    final int cellCount(int cell)
    {
      return cellOffsets[cell + 1] - cellOffsets[cell];
    }

    /**
     * Part count of a frame from consecutive entries of frameStarts.
     */
    private int frameSpan(int frame)
    {
      return frameStarts[frame + 1] - frameStarts[frame];
    }

    /**
     * Writes the frame bounding box of one cell into rect, in the same 8-bit fixed point that
     * computeFrameRect uses.
     */
    final void fillCellRect(int rect[], int cell, int offset, int x, int y, int transform, int originX, int originY)
    {
      int cellIndex = cellOffsets[cell] + offset;
      byte offsetX = cellData[cellIndex + cellXOffset];
      byte offsetY = cellData[cellIndex + cellYOffset];
      int frame = cellData[cellIndex] & 0xFF;
      // The top two flag bits give frame bits 8 and 9: flags 0xC0 with low byte 5 select frame
      // 0x305.
      int frameHigh = (cellData[cellIndex + cellFlagsOffset] & 0xC0) << 2;
      frame |= frameHigh;
      // With bit 0x20 set, the origin comes from the cell's own offsets, negated unless that axis
      // is flipped.
      if((transform & 0x20) != 0)
      {
        if((transform & 1) != 0)
          originX = offsetX;
        else
          originX = -offsetX;
        if((transform & 2) != 0)
          originY = offsetY;
        else
          originY = -offsetY;
      }
      // The cell's low 4 flag bits are combined by XOR, so a flip in both caller and cell cancels
      // out.
      computeFrameRect(rect, frame, x, y, transform ^ cellData[cellIndex + cellFlagsOffset] & 0xF, originX, originY);
    }

    /**
     * rect receives left, top, right and bottom; x and y carry 8 fraction bits, so pixel sizes are
     * shifted left by 8.
     */
    final void computeFrameRect(int rect[], int frame, int x, int y, int transform, int originX, int originY)
    {
      int pos = frame << 2;
      byte boundX = frameBounds[pos++];
      byte boundY = frameBounds[pos++];
      int boundWidth = frameBounds[pos++] & 0xFF;
      int boundHeight = frameBounds[pos] & 0xFF;
      int left;
      // A flipped axis measures from the far edge: boundX -3, width 13 gives left 10 instead of 3.
      if((transform & 1) != 0)
        left = originX + (boundX + boundWidth);
      else
        left = originX - boundX;
      int top;
      if((transform & 2) != 0)
        top = originY + (boundY + boundHeight);
      else
        top = originY - boundY;
      rect[0] = x - (left << 8);
      rect[1] = y - (top << 8);
      rect[2] = rect[0] + (boundWidth << 8);
      rect[3] = rect[1] + (boundHeight << 8);
    }

    /**
     * The region's top-left is taken as x, y; its size is converted to the same 8-bit fixed point.
     */
    final void computeRegionRect(int rect[], int region, int x, int y)
    {
      rect[0] = x;
      rect[1] = y;
      rect[2] = x + ((regionWidth[region] & 0xFF) << 8);
      rect[3] = y + ((regionHeight[region] & 0xFF) << 8);
    }

    /**
     * Resolves a cell to its frame and draws it, shifting by the cell offset mirrored on flipped
     * axes.
     */
    final void drawCell(Graphics g, int cellIndex, int offset, int x, int y, int transform, int originX, int originY)
    {
      int cellBase = cellOffsets[cellIndex] + offset;
      byte offsetX = cellData[cellBase + cellXOffset];
      byte offsetY = cellData[cellBase + cellYOffset];
      int frame = cellData[cellBase] & 0xFF;
      int frameHigh = (cellData[cellBase + cellFlagsOffset] & 0xC0) << 2;
      frame |= frameHigh;
      int shiftX;
      if((transform & 1) != 0)
        shiftX = offsetX;
      else
        shiftX = -offsetX;
      int shiftY;
      if((transform & 2) != 0)
        shiftY = offsetY;
      else
        shiftY = -offsetY;
      // shiftX and shiftY are passed as origin only to be forwarded; drawFrame does not use them
      // for its own placement.
      drawFrame(g, frame, x - shiftX, y - shiftY, transform ^ cellData[cellBase + cellFlagsOffset] & 0xF, shiftX, shiftY);
    }

    /**
     * Draws each part of a frame in order; a part either recurses into another frame or draws a
     * region.
     */
    final void drawFrame(Graphics g, int frameIndex, int x, int y, int transform, int originX, int originY)
    {
      // drawFrame recurses through nested frames, so its part counter and limit are locals.
      int partTotal = frameSpan(frameIndex);
      for(int part = 0; part < partTotal; part++)
      {
        int partIndex = frameStarts[frameIndex] + part;
        byte partX = partData[partIndex + partXOffset];
        byte partY = partData[partIndex + partYOffset];
        int partFlags = partData[partIndex + partFlagsOffset] & 0xFF;
        int region = partData[partIndex] & 0xFF;
        int posX;
        // A flipped axis mirrors each part's offset around x or y.
        if((transform & 1) != 0)
          posX = x - partX;
        else
          posX = x + partX;
        int posY;
        if((transform & 2) != 0)
          posY = y - partY;
        else
          posY = y + partY;
        // In extended data each part chooses the image palette, and the choice remains in
        // currentPalette for later parts and calls.
        if(isExtended)
          currentPalette = partData[partIndex + partPaletteOffset];
        // flag 0x10: the part refers to a nested frame
        if((partFlags & 0x10) != 0)
          drawFrame(g, region, posX, posY, transform ^ partFlags & 0xF, originX, originY);
        else
        {
          // After mirroring, the region's far edge sits at the mirrored point, so the width is
          // subtracted to get its top-left.
          if((transform & 1) != 0)
            posX -= regionWidth[region] & 0xFF;
          if((transform & 2) != 0)
            posY -= regionHeight[region] & 0xFF;
          drawRegion(g, region, posX, posY, transform ^ partFlags & 0xF);
        }
      }

    }

    /**
     * Only the low 3 transform bits select a Sprite transform; bit 3 has no effect here.
     */
    final void drawRegion(Graphics g, int regionIndex, int x, int y, int transform)
    {
      if(regionType[regionIndex] == 0)
      {
        // Any exception while drawing, such as a source area outside the image, is caught and the
        // region is simply not drawn.
        try 
        {
          g.drawRegion(frameImages[currentPalette], regionX[regionIndex] & 0xFF, regionY[regionIndex] & 0xFF, regionWidth[regionIndex] & 0xFF, regionHeight[regionIndex] & 0xFF, spriteTransforms[transform & 7], x, y, 0);
        }
        catch(Exception exception) { }
      } else
      if(regionType[regionIndex] == 2)
      {
        // Graphics.drawRect outlines the box, covering width + 1 by height + 1 pixels.
        g.setColor(colors[regionColor[regionIndex]]);
        g.drawRect(x, y, regionWidth[regionIndex] & 0xFF, regionHeight[regionIndex] & 0xFF);
      } else
      if(regionType[regionIndex] == 1)
      {
        // Fills the 8x8 scratch image and copies its corner, so a filled box is at most 8x8 pixels
        // whatever its stored size.
        scratchGraphics.setColor(colors[regionColor[regionIndex]]);
        scratchGraphics.fillRect(0, 0, regionWidth[regionIndex] & 0xFF, regionHeight[regionIndex] & 0xFF);
        g.drawRegion(scratchImage, 0, 0, Math.min(regionWidth[regionIndex] & 0xFF, 8), Math.min(regionHeight[regionIndex] & 0xFF, 8), 0, x, y, 0);
      }
    }

    private static int styleOffset = 0;

    /**
     * styleOffset is added, so palette 1 becomes 5 after enableStyleOffset and stays 1 after
     * resetStyleOffset.
     */
    final void setPalette(int palette)
    {
      currentPalette = palette;
      currentPalette += styleOffset;
    }

    /**
     * Appends at outputPos and advances it; callers rely on that cursor for the chunk layout.
     */
    private static void writeBytes(byte src[])
    {
      System.arraycopy(src, 0, outputBuffer, outputPos, src.length);
      outputPos += src.length;
    }

    /**
     * PNG and zlib both store multi-byte integers big-endian, most significant byte first.
     */
    private static void writeInt(int value)
    {
      outputBuffer[outputPos++] = (byte)(value >>> 24);
      outputBuffer[outputPos++] = (byte)(value >> 16);
      outputBuffer[outputPos++] = (byte)(value >> 8);
      outputBuffer[outputPos++] = (byte)value;
    }

    /**
     * The length is written as given; the caller must then write exactly that many data bytes
     * before endChunk.
     */
    private static void beginChunk(byte type[], int length)
    {
      writeInt(length);
      chunkStart = outputPos;
      writeBytes(type);
    }

    // appends the CRC-32 of the chunk type and data
    private static void endChunk()
    {
      // Runs the table-driven CRC-32 from chunkStart: start at all ones, complement at the end.
      int remaining = outputPos - chunkStart;
      int pos = chunkStart;
      byte data[] = outputBuffer;
      int crc = -1;
      while(remaining-- != 0)
        crc = crcTable[(crc ^ data[pos++]) & 0xff] ^ crc >>> 8;

      writeInt(~crc);
    }

    /**
     * Clears the bottom and vertical-centre anchor bits so only horizontal alignment reaches
     * drawTextRange.
     */
    private static int textFlagMask = ~(Graphics.BOTTOM | Graphics.VCENTER);
    /**
     * When set, the next drawTextRange paints a blue bar behind its text and then clears the flag,
     * so it applies once.
     */
    static boolean highlightPending = false;
  
    /**
     * Font mode: everything comes from one byte array parsed by parseFont.
     */
    SpriteSheet(byte data[])
    {
      parseFont(data);
    }

    static void resetStyleOffset()
    {
      styleOffset = 0;
    }

    static void enableStyleOffset()
    {
      styleOffset = 4;
    }

    private void parseFont(byte data[])
    {
      // The first byte holds the palette count in its high nibble and colours per palette in its
      // low nibble.
      paletteCount = (data[0] & 0xF0) >> 4;
      paletteSize = data[0] & 0xF;
      palettes = new int[paletteCount][paletteSize];
      for(outerIdx = 0; outerIdx < paletteCount; outerIdx++)
      {
        for(innerIdx = 0; innerIdx < paletteSize; innerIdx++)
        {
          // Two bytes per colour after the header byte: palette 1, colour 2 with 4 colours per
          // palette starts at ((4 + 2) << 1) + 1 = 13.
          int entry = (outerIdx * paletteSize + innerIdx << 1) + 1;
          int alpha = data[entry] & 0xF0;
          int red = (data[entry] & 0xF) << 4;
          int green = data[entry + 1] & 0xF0;
          int blue = (data[entry + 1] & 0xF) << 4;
          // Nibbles are placed in the high half only, so bytes 0xF8, 0x4C give 0xF08040C0.
          palettes[outerIdx][innerIdx] = (alpha << 24) + (red << 16) + (green << 8) + blue;
        }

      }

      // After the palettes come the glyph count and a signed line height, then the glyph records.
      outerIdx = 1 + (paletteCount * paletteSize << 1);
      frameCount = data[outerIdx++] & 0xFF;
      lineHeight = data[outerIdx++];
      glyphData = new byte[data.length - outerIdx];
      System.arraycopy(data, outerIdx, glyphData, 0, glyphData.length);
      glyphOffsets = new short[frameCount];
      short offset = 0;
      for(outerIdx = 0; outerIdx < frameCount; outerIdx++)
      {
        // A glyph at 10 with 2 outline and 3 fill rectangles has its count byte at 11 and
        // rectangles at 12 to 21, so the next glyph starts at 22.
        glyphOffsets[outerIdx] = offset;
        offset++;
        // skip the header byte and two bytes per rectangle
        offset = (short)(offset + ((((glyphData[offset] & 0xF0) >> 4) + (glyphData[offset] & 0xF) << 1) + 1));
      }

    }

  /**
   * Extra pixels added after every glyph advance in width sums and in the drawing cursor.
   */
  private int spacing = 0;

  /**
   * Sums glyph advances (high nibble of each glyph's first byte) plus spacing over s from start up
   * to end.
   */
  final int measureRange(String s, int start, int end)
  {
    int width = 0;
    for(outerIdx = start; outerIdx < end; outerIdx++)
    {
      char c = s.charAt(outerIdx);
      // A backslash and the character after it are skipped and add no width, and so is the digit
      // of a three-character palette escape.
      if(c == '\\')
      {
        // The escape's second character is skipped; if it is another backslash, the palette digit
        // after it is skipped as well.
        if(s.charAt(++outerIdx) == '\\')
          outerIdx++;
      } else
      {
        width += ((glyphData[glyphOffsets[charIndex(c)]] & 0xF0) >> 4) + spacing;
      }
    }

    return width;
  }

  /**
   * Draws or measures one run of text using glyph rectangles; the alignment flags only move the
   * starting cursor.
   */
  private void drawTextRange(Graphics g, String s, int x, int y, 
      int start, int end, int flags, boolean draw)
  {
    int cursorX = x;
    int cursorY = y;
    int textWidth = 0;
    // The flags are Graphics anchors: HCENTER centres and RIGHT right-aligns horizontally; BOTTOM
    // bottom-aligns and VCENTER centres vertically.
    if((flags & (Graphics.HCENTER | Graphics.RIGHT)) != 0 || highlightPending)
    {
      // The width is measured only when horizontal alignment or the highlight needs it.
      textWidth = measureRange(s, start, end);
      if((flags & Graphics.HCENTER) != 0)
        cursorX = x - (textWidth >> 1);
      // Subtracts from cursorX, so RIGHT combined with HCENTER shifts by one and a half widths.
      if((flags & Graphics.RIGHT) != 0)
        cursorX -= textWidth;
    }
    if((flags & Graphics.BOTTOM) != 0)
      cursorY = y - lineHeight;
    if((flags & Graphics.VCENTER) != 0)
      cursorY -= lineHeight >> 1;
    if(highlightPending)
    {
      g.setColor(0xFF0000FF);
      g.fillRect(cursorX - 1, cursorY - 1, textWidth + 1, lineHeight);
      highlightPending = false;
    }
    for(tempIdx = start; tempIdx < end; tempIdx++)
    {
      char c = s.charAt(tempIdx);
      if(c == '\\')
      {
        // "\\\\" followed by a digit selects a palette, "\\n" is a line break
        if(s.charAt(tempIdx + 1) == '\\')
        {
          // tempIdx moves to the second backslash, the digit after it picks the palette, then
          // tempIdx steps onto the digit so the loop passes it.
          setPalette(s.charAt(++tempIdx + 1) - '0');
          tempIdx++;
        } else
        if(s.charAt(tempIdx + 1) == 'n')
          tempIdx++;
      } else
      {
        // Header byte: advance in the high nibble, a vertical shift in the low 3 bits, and bit 3
        // negating that shift.
        int glyphIdx = glyphOffsets[charIndex(c)];
        int advance = (glyphData[glyphIdx] & 0xF0) >> 4;
        int shiftY = glyphData[glyphIdx] & 0x7;
        if((glyphData[glyphIdx] & 8) != 0)
          shiftY = -shiftY;
        glyphIdx++;
        // The next byte counts the first rectangle set in its high nibble and the second in its
        // low nibble.
        int outlineRects = (glyphData[glyphIdx] & 0xF0) >> 4;
        int fillRects = glyphData[glyphIdx++] & 0xF;
        // The first set uses palette colour 0 and the second colour 1 of the current palette.
        g.setColor(palettes[currentPalette][0]);
        for(innerIdx = 0; innerIdx < outlineRects; innerIdx++)
        {
          int px = (glyphData[glyphIdx] & 0xF0) >> 4;
          int py = glyphData[glyphIdx++] & 0xF;
          int pw = (glyphData[glyphIdx] & 0xF0) >> 4;
          int ph = glyphData[glyphIdx++] & 0xF;
          // draw gates only this first set; the second set below is painted either way.
          if(draw)
            g.fillRect(cursorX + px, cursorY + py + shiftY, pw, ph);
        }

        g.setColor(palettes[currentPalette][1]);
        for(innerIdx = 0; innerIdx < fillRects; innerIdx++)
        {
          g.fillRect(cursorX + ((glyphData[glyphIdx] & 0xF0) >> 4), 
              cursorY + (glyphData[glyphIdx++] & 0xF) + shiftY, 
              (glyphData[glyphIdx] & 0xF0) >> 4, 
              glyphData[glyphIdx++] & 0xF);
        }

        // Advances by the glyph's own width so proportional glyphs line up.
        cursorX += advance + spacing;
      }
    }

  }

  /**
   * Counts wrapped lines: ' ' or a backslash-n pair seen under maxWidth is kept as a break point,
   * and when the width reaches maxWidth the scan goes back there; with advance 3, "ab cd" and
   * maxWidth 10 give 2.
   */
  final int countLines(String s, int maxWidth)
  {
    int textWidth = 0;
    int wordBreak = -1;
    int numLines = 0;
    for(int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      boolean newline = false;
      // The two characters backslash and 'n' form a forced break; i moves onto the 'n'.
      if(c == '\\' && s.charAt(i + 1) == 'n')
      {
        newline = true;
        i++;
      }
      if(textWidth < maxWidth && (c == ' ' || newline))
        wordBreak = i;
      if(textWidth >= maxWidth || newline)
      {
        textWidth = 0;
        numLines++;
        if(wordBreak == -1)
          wordBreak = i;
        // Rescanning restarts just after the break point, or at the current character when no
        // break was seen.
        i = wordBreak;
        wordBreak = -1;
      }
      textWidth += ((glyphData[glyphOffsets[charIndex(c)]] & 0xF0) >> 4) + spacing;
    }

    // Adds one for the final line, which has no break after it.
    return numLines + 1;
  }

  /**
   * Uses the same break rules as countLines and draws each line; it returns the total height,
   * lines times lineHeight.
   */
  final int drawWrappedText(Graphics g, String s, int x, int y, int flags, int maxWidth)
  {
    int lineY = y;
    int lineStart = 0;
    int textWidth = 0;
    int lastSpace = -1;
    // Counting first gives the block height that VCENTER needs before any line is drawn.
    int totalH = countLines(s, maxWidth) * lineHeight;
    if((flags & Graphics.VCENTER) != 0)
      lineY = y - (totalH >> 1);
    for(int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      boolean newline = false;
      if(c == '\\' && s.charAt(i + 1) == 'n')
      {
        newline = true;
        i++;
      }
      if(textWidth < maxWidth && (c == ' ' || newline))
        lastSpace = i;
      if(textWidth >= maxWidth || newline)
      {
        // textFlagMask strips the bottom-align and vertical-centre bits so each wrapped line is
        // placed only by x and the running lineY.
        textWidth = 0;
        if(lastSpace == -1)
          lastSpace = i;
        // The line ends before the break point; for a space break, the next line begins at that
        // space.
        drawTextRange(g, s, x, lineY, lineStart, lastSpace, flags & textFlagMask, true);
        i = lastSpace;
        lastSpace = -1;
        // After a backslash-n, the next line starts past the 'n'.
        if(newline)
          lineStart = i + 1;
        else
          lineStart = i;
        lineY += lineHeight;
      }
      textWidth += ((glyphData[glyphOffsets[charIndex(c)]] & 0xF0) >> 4) + spacing;
    }

    // Draws whatever remains after the last break.
    drawTextRange(g, s, x, lineY, lineStart, s.length(), flags & textFlagMask, true);
    return totalH;
  }

  final void drawText(Graphics g, String s, int x, int y, int flags)
  {
    drawTextRange(g, s, x, y, 0, s.length(), flags, true);
  }

  final void drawTextById(Graphics g, int id, int x, int y, int flags)
  {
    drawText(g, ResourceArchive.getString(id), x, y, flags);
  }

  final void drawTextByIdAligned(Graphics g, int id, int x, int y, int flags, int maxWidth)
  {
    drawWrappedText(g, ResourceArchive.getString(id), x, y, flags, maxWidth);
  }

  final void resetSpacing(int value)
  {
    spacing = 0;
  }

  /**
   * Draws a window of at most three lines, 124 pixels wide, centred on x 64 and y 90, starting
   * after linesToSkip wrapped lines; lines are spaced lineHeight + 2 apart.
   */
  final int drawParagraph(Graphics g, String s, int x, int y, int flags, int maxWidth, 
      int linesToSkip, int maxLines, boolean draw)
  {
    int lineStart = 0;
    int lineWidth = 0;
    int lastSpace = -1;
    int numLines;
    // Wraps at the fixed width 124 whatever maxWidth is passed.
    numLines = countLines(s, 124);
    // Near the end, the line count shrinks to what is left: 5 lines with linesToSkip 3 gives
    // maxLines 5 - 3 = 2.
    if(linesToSkip + 3 > numLines)
      maxLines = 3 - (linesToSkip + 3 - numLines);
    if(maxLines <= 0)
      return 0;
    // The 2 pixels of spacing under the last line are not counted, so the block is centred
    // exactly.
    int totalH = maxLines * (lineHeight + 2) - 2;
    int textY = 90 - (totalH >> 1);
    int currentLine = -1;
    for(int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      boolean newline = false;
      if(c == '\\' && s.charAt(i + 1) == 'n')
      {
        newline = true;
        i++;
      }
      if(lineWidth < 124 && (c == ' ' || newline))
        lastSpace = i;
      if(lineWidth >= 124 || newline)
      {
        lineWidth = 0;
        currentLine++;
        if(lastSpace == -1)
          lastSpace = i;
        // Lines before linesToSkip are only scanned, not drawn.
        if(currentLine >= linesToSkip)
        {
          // Each line goes through with draw false, so only each glyph's second rectangle set is
          // painted.
          drawTextRange(g, s, 64, textY, lineStart, lastSpace, (Graphics.HCENTER | Graphics.VCENTER) & textFlagMask, false);
          maxLines--;
          // Returns 0 once the window is full, so the block height is returned only when the text
          // ends inside the window.
          if(maxLines <= 0)
            return 0;
          textY += lineHeight + 2;
        }
        i = lastSpace;
        lastSpace = -1;
        if(newline)
          lineStart = i + 1;
        else
          lineStart = i;
      }
      lineWidth += ((glyphData[glyphOffsets[charIndex(c)]] & 0xF0) >> 4) + spacing;
    }

    drawTextRange(g, s, 64, textY, lineStart, s.length(), (Graphics.HCENTER | Graphics.VCENTER) & textFlagMask, false);
    return totalH;
  }

    /**
     * Characters above 0xFF are looked up by their low byte alone, so characters whose low bytes
     * match share one glyph.
     */
    private static int charIndex(char c)
    {
      if(c <= 0xff)
        return charMap[c];
      else
        return charMapHigh[c & 0xff];
    }
}
