/*
 * Draws and scrolls a tile map, keeps depth-sorted actor lists per type, and saves or loads
 * progress in one persistent record. Actors enter a list with insertSorted, are moved by
 * repairSortOrder after their Y changes, and leave with removeSorted; all lists share one pool of
 * slots. Camera state (scrollX/scrollY in 1/256 pixels, cameraX/cameraY in pixels) drives
 * scrollTileCache, which repaints only newly exposed tiles into a 136x136 wrapping buffer.
 * drawWrappedTiles then copies that buffer to the 128x128 screen in up to four pieces.
 * saveLoadRecord packs money, missions, scores and options into a 36-byte record, and
 * restoreDefaults resets them and writes it.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Game extends FullCanvas implements Runnable {
    static short[] cpSettingsBlock;
    static short[] extraSettingsBlock;
    private static boolean firstMissionCompleted;
    static Graphics screenGraphics;
    private static long frameTime;
    private static long recordTimer;
    private static short[][] tileOverlays;
    static short[][] levelShorts;
    static byte[][] levelBytes;
    static byte[][] levelFlags;
    private static int maxCameraSpeed;
    private static byte currentLevel;
    static Actor player;
    private static byte profileFlag;
    private static byte profileValue;
    static final int[] bestScores = new int[5];
    static short savedHealth;
    private static int money;
    private static byte upgradeLevel;
    private static byte completionPercent;
    static boolean running;
    private static long lastPlayerEventTime;
    public static int gameMode;
    private static boolean soundEnabled;
    private static short[][] cameraScripts;
    static int selectedIndex;
    static int menuIndex;
    static boolean needsRepaint;
    private static String statusText;
    private static byte[] missionStates;
    private static SpriteSheet tileSheet;
    private static byte[] tileFrames;
    private static byte[] tileFlips;
    private static int blockWidth;
    private static int blockHeight;
    private static int blockCells;
    /**
     * Block type of each map block in the low 5 bits, indexed col + row * mapBlocksWide.
     */
    static byte[] blockMap;
    static int mapBlocksWide;
    private static int mapBlocksHigh;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    /**
     * Head slot of each type's circular list; 0 means the list is empty.
     */
    private static int[] sortHeads;
    /**
     * First free slot, with the free slots chained through sortLinks; 0 means the pool is full, so
     * slot 0 is never handed out.
     */
    private static int freeSlot;
    /**
     * For a used slot, the previous slot is in bits 8-15 and the next in bits 0-7, so slot numbers
     * must stay below 256; a free slot holds the next free slot instead.
     */
    private static int[] sortLinks;
    private static Actor[] sortActors;
    /**
     * Off-screen buffer of 17x17 tiles of 8 pixels that the map wraps around in; bufferGraphics
     * draws into it.
     */
    private static Image tiledImage;
    private static Graphics bufferGraphics;
    /**
     * Camera tile position the buffer was last filled for; -1 in both forces a full redraw.
     */
    private static int cachedTileX;
    private static int cachedTileY;
    /**
     * Camera pixel position at the last scrollTileCache call, compared with the new one to tell
     * which way the view moved.
     */
    private static int drawnX;
    private static int drawnY;
    private static int screenWidth;
    private static int screenHeight;
    private static int[] boundsBuffer;
    private static int cameraX;
    private static int cameraY;
    /**
     * Scroll position in 1/256 pixels, so 32768 spans the 128-pixel view; cameraX/cameraY hold the
     * same position in whole pixels.
     */
    static int scrollX;
    static int scrollY;
    private static int targetX;
    private static int targetY;
    private static int cameraVelX;
    private static int cameraVelY;
    /**
     * updateScrollTarget does nothing in modes 2 and 3; advanceScript puts the camera back to mode
     * 0 following the player.
     */
    private static byte cameraMode;
    private static int scriptIndex;
    /**
     * Offset of the current entry in the active camera script; a negative value makes
     * advanceScript start at 0.
     */
    private static int scriptPos;
    private static int scriptDelay;
    static Actor cameraTarget;
    /**
     * Must hold at least 36 bytes, the record layout saveLoadRecord reads and writes.
     */
    private static byte[] saveBuffer;

    private static void releaseSortBuffers() {
        sortLinks = null;
        sortActors = null;
    }

    // Each link packs the previous slot in the high byte and the next slot in the low byte;
    // lists are circular and kept sorted by the actors' center Y.
    static byte insertSorted(byte type, Actor actor) {
        // A full pool returns 0, the same value removeSorted treats as "not in a list".
        if (freeSlot == 0) {
            return (byte) 0;
        }
        int instance = freeSlot;
        freeSlot = sortLinks[instance];
        sortActors[instance] = actor;
        int first;
        // The walk stops at the first actor whose center Y is at least the new one, and the new
        // actor goes just before it. If none qualifies, cur comes back to the head, so it lands
        // before the head, which in a circular list is the tail. Example: Ys 10, 20, 30 and a new
        // 25 stop at 30, so 25 is linked between 20 and 30.
        if ((first = sortHeads[type]) != 0) {
            int arg = actor.getCenterY();
            int cur = first;
            do {
                if (sortActors[cur].getCenterY() >= arg) {
                    // Only when the stop is at the head does the new actor become the new head;
                    // ties keep the new actor ahead of equal ones.
                    if (cur == first) {
                        sortHeads[type] = instance;
                    }
                    break;
                }
            } while ((cur = sortLinks[cur] & 0xff) != first);
            int prev = sortLinks[cur] >>> 8;
            sortLinks[prev] = sortLinks[prev] & 0xff00 | instance;
            sortLinks[cur] = instance << 8 | sortLinks[cur] & 0xff;
            sortLinks[instance] = prev << 8 | cur;
        } else {
            // A lone actor links to itself in both directions.
            sortHeads[type] = instance;
            sortLinks[instance] = instance << 8 | instance;
        }
        return (byte) instance;
    }

    /**
     * Moves one actor after its center Y changed, by unlinking it and walking backward or forward
     * from its old place until the order is restored. It returns at once when its previous and
     * next slots are the same.
     */
    private static void repairSortOrder(byte type, byte cur) {
        int links;
        int next = (links = sortLinks[cur]) & 0xff;
        int prev;
        if ((prev = links >>> 8) == next) {
            return;
        }
        int arg = sortActors[cur].getCenterY();
        int first = sortHeads[type];
        // Backward case: the actor now sorts above its predecessor, so it is unlinked and the walk
        // goes toward the head.
        if (cur != first && sortActors[prev].getCenterY() > arg) {
            sortLinks[prev] = sortLinks[prev] & 0xff00 | next;
            sortLinks[next] = prev << 8 | sortLinks[next] & 0xff;
            for (; sortActors[prev].getCenterY() > arg; prev = sortLinks[prev] >>> 8) {
                // Passing the head makes this actor the new head; prev steps back to the tail so
                // the insert goes between tail and old head.
                if (prev == first) {
                    sortHeads[type] = cur;
                    prev = sortLinks[prev] >>> 8;
                    break;
                }
            }
            // The actor is inserted right after prev, between prev and its former next.
            int last = sortLinks[prev] & 0xff;
            sortLinks[prev] = sortLinks[prev] & 0xff00 | cur;
            sortLinks[last] = cur << 8 | sortLinks[last] & 0xff;
            sortLinks[cur] = prev << 8 | last;
            return;
        }
        // Forward case: the actor now sorts below its successor; the head check stops a move
        // across the wrap point.
        if (next != first && sortActors[next].getCenterY() < arg) {
            sortLinks[prev] = sortLinks[prev] & 0xff00 | next;
            sortLinks[next] = prev << 8 | sortLinks[next] & 0xff;
            // The unlinked actor can't remain head, so its successor takes over and also becomes
            // the walk's stop point.
            if (cur == sortHeads[type]) {
                sortHeads[type] = next;
                first = next;
            }
            // walk forward to the first actor that is not above this one
            while (sortActors[next].getCenterY() < arg && (next = sortLinks[next] & 0xff) != first) {}
            // The actor is inserted just before next; if the walk wrapped back to the head, that
            // puts it at the tail.
            int last = sortLinks[next] >>> 8;
            sortLinks[last] = sortLinks[last] & 0xff00 | cur;
            sortLinks[next] = cur << 8 | sortLinks[next] & 0xff;
            sortLinks[cur] = last << 8 | next;
        }
    }

    static void removeSorted(byte type, byte instance) {
        // A negative type or slot 0 means the actor was never registered, so nothing is unlinked.
        if (type < 0 || instance == 0) {
            return;
        }
        int links;
        int next = (links = sortLinks[instance]) & 0xff;
        int prev;
        // A slot linked to itself is the only member, so the list becomes empty.
        if ((prev = links >>> 8) == instance) {
            sortHeads[type] = 0;
        } else {
            sortLinks[prev] = sortLinks[prev] & 0xff00 | next;
            sortLinks[next] = prev << 8 | sortLinks[next] & 0xff;
            if (instance == sortHeads[type]) {
                sortHeads[type] = next;
            }
        }
        // The freed slot goes to the front of the free list and is the next one insertSorted hands
        // out.
        sortLinks[instance] = freeSlot;
        freeSlot = instance;
    }

    /**
     * Takes tile coordinates, not pixels, with end bounds exclusive; ends are clamped to the map,
     * and an empty span returns before any drawing.
     */
    private static void redrawRegion(int startX, int startY, int endX, int endY) {
        if (endX > mapBlocksWide * blockWidth) {
            endX = mapBlocksWide * blockWidth;
        }
        if (endY > mapBlocksHigh * blockHeight) {
            endY = mapBlocksHigh * blockHeight;
        }
        if (startX == endX || startY == endY) {
            return;
        }
        bufferGraphics.setClip(0, 0, 136, 136);
        for (int tileX = startX; tileX < endX; tileX++) {
            for (int tileY = startY; tileY < endY; tileY++) {
                // Tiles are looked up in two steps: the block under the tile, then the cell within
                // that block's type. Example: with blockWidth 4, tileX 9 is block column 2, cell
                // column 1.
                int blockCol = tileX / blockWidth;
                int cellX = tileX % blockWidth;
                int blockRow = tileY / blockHeight;
                int cellY = tileY % blockHeight;
                int block = blockCol + blockRow * mapBlocksWide;
                int blockType = blockMap[block] & 0x1f;
                int cell = cellX + cellY * blockWidth;
                int flipBase = blockType * (blockCells / 4);
                // low 16 bits: frame, bits 16-17: flip flags (four 2-bit entries per byte)
                int tile = tileFrames[blockType * blockCells + cell] & 0xff
                        | (tileFlips[flipBase + cell / 4] >>> (3 - cell % 4 << 1) & 3) << 16;
                if (tile != 255) {
                    int frame = tile & 0xffff;
                    int flip = tile >> 16;
                    // Tile n lands at (n % 17) * 8 in the buffer, so the 136-pixel buffer wraps
                    // every 17 tiles and world pixel p sits at p % 136.
                    int drawX = tileX % 17 << 3;
                    int drawY = tileY % 17 << 3;
                    // Flipped frames are drawn 8 pixels further along the flipped axis.
                    if ((flip & 1) != 0) {
                        drawX += 8;
                    }
                    if ((flip & 2) != 0) {
                        drawY += 8;
                    }
                    tileSheet.drawFrame(bufferGraphics, frame, drawX, drawY, flip, 0, 0);
                    int pixelX = tileX << 3;
                    int pixelY = tileY << 3;
                    if (tileOverlays != null) {
                        short[][] overlays = tileOverlays;
                        int overlayBlock = blockIndexAt(pixelX << 8, pixelY << 8);
                        if (overlays[blockMap[overlayBlock] & 0x1f] != null) {
                            bufferGraphics.setClip(0, 0, 136, 136);
                        }
                    }
                }
            }
        }
    }

    // Redraws only the tile rows and columns that scrolled into the 136x136 wrapping buffer.
    private static void scrollTileCache() {
        // Moving within the same tile only updates drawnX/drawnY; the buffer contents are still
        // valid.
        int camX = cameraX;
        int camY = cameraY;
        int tileX = camX / 8;
        int tileY = camY / 8;
        int oldTileX = drawnX / 8;
        int oldTileY = drawnY / 8;
        if (tileX == cachedTileX && tileY == cachedTileY) {
            drawnX = camX;
            drawnY = camY;
            return;
        }
        // A first draw or a jump of 17 tiles or more leaves nothing reusable, so the whole 17x17
        // window is repainted.
        if (cachedTileX == -1 && cachedTileY == -1 || Math.abs(tileX - oldTileX) >= 17
                || Math.abs(tileY - oldTileY) >= 17) {
            redrawRegion(tileX, tileY, tileX + 17, tileY + 17);
        } else {
            // minX/maxX are the smaller and larger of the old and new tile columns, and likewise
            // for rows. Example: moving right from pixel 80 to 88 gives old tile 10 and new tile
            // 11, so minX 10 and maxX 11.
            int minX = camX >= drawnX ? oldTileX : tileX;
            int minY = camY >= drawnY ? oldTileY : tileY;
            int maxX = tileX + oldTileX - minX;
            int maxY = tileY + oldTileY - minY;
            // The exposed columns lie 17 tiles past minX when moving right, else at minX. In the
            // example this is 27 up to 28, the single new column tileX + 16, drawn over the full
            // visible height.
            int colStart = drawnX < camX ? minX + 17 : minX;
            int colEnd = colStart - minX + maxX;
            // When the pixel position changed but the tile column did not, the empty span is
            // widened by one column toward the side the camera moved.
            if (colStart == colEnd) {
                if (camX > drawnX) {
                    colStart--;
                } else if (camX < drawnX) {
                    colEnd++;
                }
            }
            int rowStart = drawnY <= camY ? maxY : minY;
            redrawRegion(colStart, rowStart, colEnd, rowStart + 17);
            // The second pass repaints newly exposed rows, but only across columns the first pass
            // did not cover. With no vertical movement rowFrom equals rowTo, and redrawRegion
            // returns early.
            int stripStart = maxX;
            int stripEnd = minX + 17;
            int rowFrom = drawnY < camY ? minY + 17 : minY;
            int rowTo = drawnY < camY ? maxY + 17 : maxY;
            if (rowFrom == rowTo) {
                if (camY > drawnY) {
                    rowFrom--;
                } else if (camY < drawnY) {
                    rowTo++;
                }
            }
            redrawRegion(stripStart, rowFrom, stripEnd, rowTo);
        }
        cachedTileX = tileX;
        cachedTileY = tileY;
        drawnX = camX;
        drawnY = camY;
    }

    private static void drawWrappedTiles(Graphics target) {
        // x1/y1 are where the view's corner falls in the wrapping buffer; x2/x3 are the buffer
        // width/height left after it, and y2/y3 equal x1/y1. Example: cameraX 150 gives x1 14, so
        // buffer columns 14-135 go to screen x 0-121 and columns 0-13 follow at 122.
        int x1 = cameraX % 136;
        int y1 = cameraY % 136;
        int x2 = 136 - x1;
        int y2 = 136 - x2;
        int x3 = 136 - y1;
        int y3 = 136 - x3;
        drawClippedImage(0, 0, x2, x3, 0 - x1, 0 - y1);
        drawClippedImage(x2 + 0, 0, y2, x3, x2 + 0, 0 - y1);
        drawClippedImage(0, x3 + 0, x2, y3, 0 - x1, x3 + 0);
        drawClippedImage(x2 + 0, x3 + 0, y2, y3, x2 + 0, x3 + 0);
        // Leaves the clip at the 128x128 view for later drawing.
        target.setClip(0, 0, 128, 128);
    }

    /**
     * Clips to the screen rectangle and skips drawing when nothing is left; anchor 20 is TOP|LEFT,
     * so imageX/imageY place the buffer's top-left corner.
     */
    private static void drawClippedImage(int clipX, int clipY, int clipW, int clipH, int imageX, int imageY) {
        if (clipX < 0) {
            clipW += clipX;
            clipX = 0;
        }
        if (clipY < 0) {
            clipH += clipY;
            clipY = 0;
        }
        if (clipX + clipW > 0 + screenWidth) {
            clipW = 0 + screenWidth - clipX;
        }
        if (clipY + clipH > 0 + screenHeight) {
            clipH = 0 + screenHeight - clipY;
        }
        if (clipW > 0 && clipH > 0) {
            screenGraphics.setClip(clipX, clipY, clipW, clipH);
            screenGraphics.drawImage(tiledImage, imageX, imageY, 20);
        }
    }

    static void drawWrappedLayer(SpriteSheet spriteSheet, int frame, int flags, int posX, int posY, int layer) {
        // Asks the sheet for the drawn bounds in 1/256 pixels; boundsBuffer holds left, top,
        // right, bottom.
        spriteSheet.fillCellRect(boundsBuffer, 0, 0, posX, posY, 0, 0, 0);
        // Positions are taken relative to the tile-aligned camera origin and then moved by that
        // origin's offset in the buffer, the same mapping scrollTileCache uses.
        int baseX = cameraX / 8 << 3;
        int baseY = cameraY / 8 << 3;
        int left = (boundsBuffer[0] >> 8) - baseX;
        int top = (boundsBuffer[1] >> 8) - baseY;
        int offX = (posX >> 8) - baseX;
        int offY = (posY >> 8) - baseY;
        int wrapX = baseX % 136;
        int wrapY = baseY % 136;
        int destX = offX + wrapX;
        int destY = offY + wrapY;
        int right = left + (boundsBuffer[2] - boundsBuffer[0] >> 8);
        int bottom = top + (boundsBuffer[3] - boundsBuffer[1] >> 8);
        int spanX = 136 - wrapX;
        int spanY = 136 - wrapY;
        // Each of up to four draws covers one wrapped quadrant, shifted back by 136 on the axis
        // where the bounds spill past the buffer edge.
        if (left < spanX && top < spanY) {
            bufferGraphics.setClip(wrapX, wrapY, spanX, spanY);
            spriteSheet.drawCell(bufferGraphics, 0, 0, destX, destY, 0, 0, 0);
        }
        if (right > spanX && top < spanY) {
            bufferGraphics.setClip(0, wrapY, wrapX, spanY);
            spriteSheet.drawCell(bufferGraphics, 0, 0, destX - 136, destY, 0, 0, 0);
        }
        if (right > spanX && bottom > spanY) {
            bufferGraphics.setClip(0, 0, wrapX, wrapY);
            spriteSheet.drawCell(bufferGraphics, 0, 0, destX - 136, destY - 136, 0, 0, 0);
        }
        if (left < spanX && bottom > spanY) {
            bufferGraphics.setClip(wrapX, 0, spanX, wrapY);
            spriteSheet.drawCell(bufferGraphics, 0, 0, destX, destY - 136, 0, 0, 0);
        }
        // Restores the full-buffer clip that redrawRegion and the other buffer draws start from.
        bufferGraphics.setClip(0, 0, 136, 136);
    }

    static void drawWrappedLine(int fromX, int fromY, int toX, int toY, int thickness, int color) {
        int baseX = cameraX / 8 << 3;
        int baseY = cameraY / 8 << 3;
        int relX = (fromX >> 8) - baseX;
        int relY = (fromY >> 8) - baseY;
        int wrapX = baseX % 136;
        int wrapY = baseY % 136;
        int x1 = relX + wrapX;
        int y1 = relY + wrapY;
        int x2 = x1 + (toX - fromX >> 8);
        int y2 = y1 + (toY - fromY >> 8);
        bufferGraphics.setColor(color);
        bufferGraphics.setClip(wrapX, wrapY, 136 - wrapX, 136 - wrapY);
        for (int i = 0; i < thickness; i++) {
            bufferGraphics.drawLine(x1 + i, y1 + i / 2, x2 + i, y2 + i / 2);
        }
        if (x1 > 136 - wrapX || x2 > 136 - wrapX) {
            bufferGraphics.setClip(0, wrapY, wrapX, 136 - wrapY);
            for (int i = 0; i < thickness; i++) {
                bufferGraphics.drawLine(x1 + i - 136, y1 + i / 2, x2 + i - 136, y2 + i / 2);
            }
            if (y1 > 136 - wrapY || y2 > 136 - wrapY) {
                bufferGraphics.setClip(0, 0, wrapX, wrapY);
                for (int i = 0; i < thickness; i++) {
                    bufferGraphics.drawLine(x1 + i - 136, y1 + i / 2 - 136, x2 + i - 136, y2 + i / 2 - 136);
                }
            }
        }
        if (y1 > 136 - wrapY || y2 > 136 - wrapY) {
            bufferGraphics.setClip(wrapX, 0, 136 - wrapX, wrapY);
            for (int i = 0; i < thickness; i++) {
                bufferGraphics.drawLine(x1 + i, y1 + i / 2 - 136, x2 + i, y2 + i / 2 - 136);
            }
        }
        bufferGraphics.setClip(0, 0, 136, 136);
    }

    private static boolean isInsideView(int x, int y) {
        // Strictly inside the 128x128 view; points on the edge count as outside.
        if (x < scrollX + 32768 && y < scrollY + 32768 && x > scrollX && y > scrollY) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isOnScreen(Actor actor) {
        // Subtracting the offsets gives the actor's top-left corner; it counts as on screen if any
        // part of its box overlaps the view.
        int relX = actor.posX - actor.offsetX - scrollX;
        int relY = actor.posY - actor.offsetY - scrollY;
        if (relX > -actor.width && relX < 32768 && relY > -actor.height && relY < 32768) {
            return true;
        } else {
            return false;
        }
    }

    private static void clampAndSetCamera(int x, int y) {
        scrollX = Math.max(0, x);
        scrollY = Math.max(0, y);
        // Shift binds looser than minus, so the limit is (mapPixelWidth - 129) << 8, keeping the
        // view inside the map.
        scrollX = Math.min(scrollX, mapPixelWidth - 128 - 1 << 8);
        scrollY = Math.min(scrollY, mapPixelHeight - 128 - 1 << 8);
        cameraX = scrollX >> 8;
        cameraY = scrollY >> 8;
        // Target and velocity are reset to the new position so the camera does not drift back
        // toward an old target.
        targetX = scrollX;
        targetY = scrollY;
        cameraVelX = 0;
        cameraVelY = 0;
    }

    private static void resetCamera(int x, int y) {
        clampAndSetCamera(x, y);
        // Invalidating the cached tile position makes scrollTileCache repaint the whole buffer, as
        // a jump needs.
        cachedTileX = -1;
        cachedTileY = -1;
        scrollTileCache();
    }

    private static void updateScrollTarget() {
        if (cameraMode == 3 || cameraMode == 2) {
            return;
        }
        // In mode 0 with the player still and flag bit 8 clear, the camera velocity is zeroed and
        // the old target kept.
        if (cameraMode == 0 && (player.flags & 8) == 0 && player.velX == 0 && player.velY == 0) {
            cameraVelX = 0;
            cameraVelY = 0;
            return;
        }
        int lead;
        // With both low flag bits set, lead grows with speed: speed is scaled by 29/25, capped at
        // maxCameraSpeed, then given as a share of lookupSpeed(6, 0, 0) times 20. Otherwise lead
        // is fixed at 10.
        if ((cameraTarget.flags & 3) == 3) {
            int speed;
            if ((speed = 29 * cameraTarget.speed / 25) > maxCameraSpeed) {
                speed = maxCameraSpeed;
            }
            lead = speed * 20 / Actor.lookupSpeed(6, 0, 0);
        } else {
            lead = 10;
        }
        cameraVelX = cameraTarget.velX >> 8;
        cameraVelY = cameraTarget.velY >> 8;
        // While frameTime is less than 200 past lastPlayerEventTime, the player gets no look-ahead
        // and no camera velocity.
        if (cameraTarget == player && frameTime - lastPlayerEventTime < 200L) {
            lead = 0;
            cameraVelX = 0;
            cameraVelY = 0;
        }
        // The facing angle comes from data[1] scaled by 16 and turned into direction components
        // with ResourceArchive sin/cos.
        int dirX = ResourceArchive.sin(256 - (cameraTarget.data[1] << 4));
        int dirY = ResourceArchive.cos(256 - (cameraTarget.data[1] << 4));
        // look ahead in the direction the target is facing
        targetX = cameraTarget.getCenterX() - 16384 + (lead << 7) * dirX / 50;
        targetY = cameraTarget.getCenterY() - 16384 + (lead << 7) * dirY / 50;
    }

    private static boolean advanceScript() {
        short[] script = cameraScripts[scriptIndex];
        // Each entry holds its own count of following shorts in its first short, so adding that
        // count plus one reaches the next entry.
        if (scriptPos < 0) {
            scriptPos = 0;
        } else {
            scriptPos += script[scriptPos] + 1;
        }
        // Past the end the script finishes: the camera follows the player in mode 0, and true
        // tells the caller it is done.
        if (scriptPos >= script.length) {
            cameraMode = 0;
            cameraTarget = player;
            return true;
        }
        switch (script[scriptPos + 1]) {
            // Opcode 0 sets a delay of its argument times 1000.
            case 0:
                scriptDelay = script[scriptPos + 2] * 1000;
                break;
            default:
                break;
        }
        // Keeps the target inside the same limits clampAndSetCamera enforces.
        targetX = Math.max(0, targetX);
        targetY = Math.max(0, targetY);
        targetX = Math.min(targetX, mapPixelWidth - 128 - 1 << 8);
        targetY = Math.min(targetY, mapPixelHeight - 128 - 1 << 8);
        return false;
    }

    /**
     * Writes when writeData is true, otherwise reads; it returns false on any store error, a
     * missing record or a record not exactly 36 bytes. recordTimer is set to -1 on every path.
     */
    private static boolean saveLoadRecord(boolean writeData) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore("Gangstar Rio City of Saints", true);
            enumeration = store.enumerateRecords(null, null, false);
            if (writeData) {
                // Money is capped before packing so the stored value stays within nine digits.
                if (money > 999999999) {
                    money = 999999999;
                }
                // Layout: 0-3 money big-endian, 4 upgrade level, 5 low byte of health, mission
                // states from 6, 11 completion, 12-31 five best scores big-endian, 32-35 profile
                // flag, profile value, sound and level.
                saveBuffer[0] = (byte) (money >> 24);
                saveBuffer[1] = (byte) (money >>> 16);
                saveBuffer[2] = (byte) (money >>> 8);
                saveBuffer[3] = (byte) money;
                saveBuffer[4] = upgradeLevel;
                saveBuffer[5] = (byte) savedHealth;
                for (int i = 0; i < missionStates.length; i++) {
                    saveBuffer[i + 6] = missionStates[i];
                }
                // Completion is up to 25 points for money plus up to 75 for missions. Example:
                // money 1,234,567 gives 12, and 7 of 14 missions gives 37, for 49.
                int moneyPart = Math.min(25, money / 100000);
                int completed = 0;
                // each mission state takes two bits; state 2 means completed
                for (int j = 0; j < 14; j++) {
                    // Mission j sits in byte j / 4 at bits 2 * (j % 4), so mission 0 is the lowest
                    // two bits of byte 0.
                    int state = (missionStates[j / 4] & 0xff) >> (j % 4 << 1) & 3;
                    if (state == 2) {
                        completed++;
                    }
                }
                completionPercent = (byte) (moneyPart + completed * 75 / 14);
                saveBuffer[11] = completionPercent;
                for (int l = 0; l < 5; l++) {
                    saveBuffer[12 + (l << 2)] = (byte) (bestScores[l] >> 24);
                    saveBuffer[12 + (l << 2) + 1] = (byte) (bestScores[l] >>> 16);
                    saveBuffer[12 + (l << 2) + 2] = (byte) (bestScores[l] >>> 8);
                    saveBuffer[12 + (l << 2) + 3] = (byte) bestScores[l];
                }
                saveBuffer[32] = profileFlag;
                saveBuffer[33] = profileValue;
                saveBuffer[34] = (byte) (soundEnabled ? 1 : 0);
                saveBuffer[35] = currentLevel;
                // Only the first enumerated record is ever used: it is overwritten if present,
                // otherwise one is added.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                } else {
                    store.addRecord(saveBuffer, 0, saveBuffer.length);
                }
            } else {
                try {
                    // An empty store makes nextRecordId throw, which is handled below as a failed
                    // load.
                    byte[] record = store.getRecord(enumeration.nextRecordId());
                    if (record.length != 36) {
                        recordTimer = -1L;
                        return false;
                    }
                    money = (record[0] & 0xff) << 24 | (record[1] & 0xff) << 16 | (record[2] & 0xff) << 8
                            | record[3] & 0xff;
                    upgradeLevel = record[4];
                    savedHealth = (short) record[5];
                    for (int k = 0; k < missionStates.length; k++) {
                        missionStates[k] = record[k + 6];
                    }
                    completionPercent = record[11];
                    for (int l1 = 0; l1 < 5; l1++) {
                        bestScores[l1] = (record[12 + (l1 << 2)] & 0xff) << 24
                                | (record[12 + (l1 << 2) + 1] & 0xff) << 16
                                | (record[12 + (l1 << 2) + 2] & 0xff) << 8 | record[12 + (l1 << 2) + 3] & 0xff;
                    }
                    profileFlag = record[32];
                    profileValue = record[33];
                    soundEnabled = record[34] == 1;
                    currentLevel = record[35];
                    // Only sets the flag; a load never clears it.
                    if ((missionStates[0] & 3) == 2) {
                        firstMissionCompleted = true;
                    }
                } catch (InvalidRecordIDException invalidRecordIdException) {
                    enumeration.reset();
                    recordTimer = -1L;
                    return false;
                }
            }
        } catch (RecordStoreException recordStoreException) {
            recordTimer = -1L;
            return false;
        } finally {
            // Enumeration and store are released on every path; a close failure is ignored so it
            // does not change the result.
            if (enumeration != null) {
                enumeration.reset();
                enumeration.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException closeException) {
                }
            }
            System.gc();
        }
        recordTimer = -1L;
        return true;
    }

    private static void restoreDefaults() {
        // Resets progress to starting values with only the first mission in state 1, then saves
        // them at once, overwriting any existing record.
        money = 20;
        upgradeLevel = 0;
        savedHealth = 100;
        for (int i = 0; i < missionStates.length; i++) {
            missionStates[i] = 0;
        }

        missionStates[0] = 1;
        for (int j = 0; j < 5; j++) {
            bestScores[j] = 0;
        }

        bestScores[0] = -1;
        profileValue = 29;
        profileFlag = 0;
        selectedIndex = -1;
        statusText = "";
        firstMissionCompleted = false;
        currentLevel = 0;
        saveLoadRecord(true);
    }
}
