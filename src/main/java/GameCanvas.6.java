/*
 * A staged level loader for a MIDP game canvas. runLoadStep is called repeatedly and does the work
 * for one value of cursor per call, then increments it, so loading is spread over many frames
 * while a loading screen and progress bar stay on screen. Early steps drop the previous level's
 * sheets, tables, sounds and actors. Later steps read the archives chosen by cameraRotation,
 * rebuild the sprite sheets selected in dirtyRows, parse object records into per-type tables and
 * link hit boxes across neighbouring cells. Every step reads and writes the shared static fields,
 * so the steps must run in cursor order.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    private static byte[] levelData;
    private static int[] colorTable;
    private static byte[] tileData;
    private static byte[] spriteData;
    private static byte[] mapData;
    static byte[] tileMap;
    private static byte[] layerData;
    static short[] tableValues;
    static short[] tableOffsets;
    private static short[] itemPos;
    static short[] tableLengths;
    private static InputStream resourceStream;
    private static Random random;
    private static byte[] readBuffer;
    private static Player musicPlayer;
    private static String[] mimeTypes;
    private static int volume;
    private static int nextState;
    private static byte subState;
    /**
     * Step counter for runLoadStep: 0 loads the texts, 1 starts a load, 2 to 30 tear down the old
     * level, and 31 to 96 build the new one.
     */
    static int cursor;
    private static boolean redrawNeeded2;
    private static boolean gamePaused;
    private static int activeSlot;
    static boolean bloodEnabled;
    static boolean copEnabled;
    private static boolean unlocked;
    private static int cameraX2;
    private static boolean gamePaused2;
    private static int cameraY2;
    private static long lastFrameTime;
    private static int lastPressedKey;
    private static int cursorY;
    private static int idleTimer;
    /**
     * One int array per map cell, or null; each hit box row in a cell takes 7 ints: x, y,
     * direction bits, two words of four biased bytes each, and two link words.
     */
    static int[][] hitBoxes;
    /**
     * One int array per object slot; each row takes 5 ints: x, y, three packed values, a zero, and
     * two packed 16-bit values.
     */
    static int[][] collisionGrid;
    private static short[][] objectSpritesA;
    private static short[][] objectSpawns;
    private static short[][] doorSprites;
    private static short[][] itemSprites;
    private static short[][] doorShapes;
    private static short[][] npcSprites;
    static short[][] animationTable;
    static short[][] mapTiles;
    private static short[][] pickupSprites;
    static byte[][] dialogTexts;
    static byte[][] dialogSpeakers;
    /**
     * Table read in step 32 that holds 11 bytes per cameraRotation value: +0 is the map entry, +1
     * the mask entry, +2 the frame set entry, +3 the object entry and +4 the variant for
     * battleSubState.
     */
    private static byte[] rotationRecords;
    private static int[] levelSizes;
    private static String[] resourceNames;
    /**
     * Entry indices in load order, where a -1 marks the start of the next archive in
     * resourceNames.
     */
    private static byte[] sheetEntries;
    private static byte[][] pageFlagsA;
    /**
     * Reused flags per sheet slot: during teardown they mark slots that held a sheet, and from
     * step 36 on they mark slots that must be loaded.
     */
    private static boolean[] dirtyRows;
    private static byte[][] animFrames;
    static int animFrame;
    static short[][] animTable;
    /**
     * Count of -1 separators passed in sheetEntries during steps 37 to 63; it also indexes
     * resourceNames for the archive currently open.
     */
    private static int archiveIndex;
    /**
     * Sheet slots 0 to 26; slot 26 holds the sheet loaded at the start of a load, and it is
     * cleared again only in step 96.
     */
    static Sprite[] spriteSheets;
    private static int hintTimer2;
    private static long lastFrameTime2;
    private static int hudTop;
    /**
     * Five ints per exit: left, top, right, bottom and a facing value taken from the record.
     */
    private static int[] exitZones;
    static Sprite2 player;
    static Sprite2 savedPlayer;
    static byte cameraRotation;
    static byte currentMode;
    static Sprite2 currentTarget;
    static Sprite2 riddenUnit;
    private static Sprite2 focus;
    private static Sprite2 aimTarget;
    private static boolean bossAwake;
    private static Font fontSmall;
    private static Font fontLarge;
    private static Font cursorIcon;
    private static Sprite currentLayer;
    private static Sprite font;
    public static int dirtyFlags;
    private static int[] scratchIndices;
    private static short[][] missionScripts;
    private static short[][] spawnQueues;
    private static short[][] extraSpritesC;
    private static short[][] cameraScripts;
    static boolean audioSuspended;
    static final Sprite2[] activeSprites;
    private static int battleSubState;
    private static boolean paused;
    private static final Sprite2[] actorPool;
    private static int exitCount;
    private static int poolCount;
    static final Sprite2[] spriteLists;
    private static int[] unitCounts;
    private static int triggerCount;
    private static short[] currentTriggers;
    /**
     * Six-int records; step 31 resets each one and also clears the effectUnits entry at the same
     * record index.
     */
    private static final int[] shotTable;
    private static final Sprite2[] effectUnits;
    private static final int[] popups;
    private static Sprite cachedFrameSet;
    private static byte[] terrainCodes;
    private static byte[] cellFrames;
    private static byte[] cellTransforms;
    private static int tileCellsWide;
    private static int tileCellsHigh;
    private static int tileCells;
    static int tileWidth;
    static int tileHeight;
    /**
     * One byte per map cell; its low 5 bits give the object slot that step 93 uses to place type 0
     * and type 4 records.
     */
    static byte[] tileIndices;
    static int mapColumns;
    private static int mapRows;
    /**
     * mapColumns times mapRows, read from the map header in step 34.
     */
    static int mapSize;
    /**
     * Number of object slots, read from the map header; it sets the outer length of the per-slot
     * object tables.
     */
    private static int objectSlotCount;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private static int[] bucketHeads;
    private static int freeNode;
    /**
     * Free chain of 255 entries built in step 31; entry 0 is the end marker.
     */
    private static int[] bucketLinks;
    private static Sprite2[] actors;
    static Graphics backBuffer;
    private static int cachedTileX;
    private static int cachedTileY;
    static Sprite2 cameraTarget;

    // Performs one step of level loading and advances the step counter
    private static void runLoadStep() {
        // Loop index shared by several steps below.
        int i;

        // --- Step 0: reset the tile cache and load the texts ---
        if (cursor == 0) {
            clearTileCache();
            // Any cameraRotation other than 0 selects text entry 1.
            if (cameraRotation == 0) {
                loadTexts(0);
            } else {
                loadTexts(1);
            }
        }

        // --- Step 1: choose which sheets to reload and load sheet 26 ---
        else if (cursor == 1) {
            // A resumed load restarts the animation frame here as well as in step 36.
            if (audioSuspended) {
                animFrame = 0;
            }

            hudTop = 233;
            // A fresh load, with no pending state 2, no suspended audio and currentMode at -1,
            // jumps cursor to 31 and skips all teardown. Because the per-step chain below tests
            // cursor again, step 31 runs in this same call, and the cursor++ at the end leaves 32
            // for the next call.
            if (nextState != 2 && !audioSuspended && currentMode == -1) {
                cursor = 31;
            } else {
                if (audioSuspended && currentMode == -1) {
                    audioSuspended = false;
                    for (i = 0; i < activeSprites.length; i++) {
                        activeSprites[i] = null;
                    }
                }
                // Marks every slot that still holds a sheet, so teardown frees those slots even
                // when currentMode is not -1.
                for (i = 0; i < dirtyRows.length; i++) {
                    dirtyRows[i] = spriteSheets[i] != null;
                }
                // cursor stays 1, so the step-1 clearing in the chain below runs in this same
                // call.
                releasePlayer();
                cursor = 1;
            }

            // The loading sheet goes into slot 26 on every path. Teardown skips that slot, and it
            // is freed only after the load finishes.
            openArchive("/p");
            byte[] sheetBytes = readEntry(1);
            spriteSheets[26] = new Sprite();
            spriteSheets[26].load(sheetBytes, 0);
            closeArchive();
        }

        // Loading progress, scaled to 0..128
        int progress;
        // Each path divides by its own number of steps so that the bar ends at 128. For example,
        // an exit load ends at cursor 30, and cursor 15 gives 15*128/30 = 64.
        if (nextState == 2) {
            progress = (cursor << 7) / 30;
        } else if (!audioSuspended && currentMode == -1) {
            // This subtraction binds before the shift, so a fresh load runs from 0 at cursor 31 to
            // (96-31)*128/65 = 128 at cursor 96.
            progress = (cursor - 31 << 7) / 65;
        } else {
            // A full teardown and reload spans 96 steps, so cursor 48 gives 64.
            progress = (cursor << 7) / 96;
        }

        // --- Loading screen, drawn once ---
        if (!gamePaused) {
            redrawNeeded2 = false;
            setClip(backBuffer, 0, 0, 128, 160);
            backBuffer.setColor(0);
            fillRect(backBuffer, 0, 0, 128, 160);
            font.setPalette(2);
            font.drawString(backBuffer, getString(10), 64, 50, 33);
            font.setPalette(0);
            font.setLineSpacing(5);
            activeSlot = 11;
            // Text is wrapped to 118 pixels and centred at x 64, which leaves 5 pixels on each
            // side of the 128-wide screen.
            short[] lines = font.wrapText(getString(activeSlot), 118, -1);
            font.drawWrappedText(backBuffer, getString(activeSlot), lines, 64, 60, 0, -1, 17);
            // The string drawn is always 11; activeSlot is re-rolled only after drawing.
            activeSlot = 11 + randomRange(0, 2);
            gamePaused = true;
        }
        drawSplash(progress);

        // --- Per-step work ---
        if (cursor == 1) {
            // Step 1 drops the references to the key actors before any pools are cleared.
            clearAllLists();
            resetState();
            player = null;
            savedPlayer = null;
            currentTarget = null;
            riddenUnit = null;
            focus = null;
            cameraTarget = null;
        } else if (cursor == 2) {
            // Step 2 empties the actor pool, the lists, the exits, the triggers, the map tiles,
            // the cell data and tile caches, and the queued messages.
            clearBuckets();
            for (i = 0; i < 48; i++) {
                actorPool[i] = null;
            }
            for (i = 0; i < 5; i++) {
                spriteLists[i] = null;
            }
            exitCount = 0;
            exitZones = null;
            bucketHeads = null;
            currentTriggers = null;
            tileIndices = null;
            releaseCellData();
            releaseTileCache();
            Sprite2.clearAll();
            clearMessages();
        } else if (cursor >= 3 && cursor < 30) {
            // Steps 3 to 29 map to slots 0 to 26. For example, cursor 10 frees slot 7 when
            // currentMode is -1 or slot 7 held a sheet. Slot 26 is always kept, because it is the
            // loading sheet in use.
            subState = (byte)(cursor - 3);
            if ((currentMode == -1 || dirtyRows[subState]) && subState != 26) {
                spriteSheets[subState] = null;
            }
        } else if (cursor == 30) {
            // Step 30 drops every table that was parsed from the level archives, so step 93 has to
            // rebuild all of them.
            fontSmall = null;
            fontLarge = null;
            cursorIcon = null;
            currentLayer = null;
            Sprite2.markerImage = null;
            dialogTexts = null;
            dialogSpeakers = null;
            hitBoxes = null;
            collisionGrid = null;
            objectSpritesA = null;
            objectSpawns = null;
            doorSprites = null;
            itemSprites = null;
            doorShapes = null;
            npcSprites = null;
            animationTable = null;
            mapTiles = null;
            pickupSprites = null;
            missionScripts = null;
            spawnQueues = null;
            extraSpritesC = null;
            cameraScripts = null;
            Sprite2.motionTable = null;
            Sprite2.actionTable = null;
            rotationRecords = null;
            releasePlayer();
            // Sounds 1 to 11 are unloaded here, and step 91 loads the same range.
            for (i = 1; i < 12; i++) {
                unloadSound(i);
            }
            clearTileCache();
            paused = false;
            // An exit load ends here. It returns before the final increment so that cursor is left
            // at 0 for the next load, and the new screen takes over.
            if (nextState == 2) {
                cursor = 0;
                currentMode = -1;
                setScreen(nextState);
                nextState = -1;
                return;
            }
        } else if (cursor == 31) {
            loadResources(true);
            // A value of -1 invalidates the cached tile position, so the next lookup cannot reuse
            // one from the previous level.
            cachedTileX = -1;
            cachedTileY = -1;
            if (bucketHeads == null) {
                bucketHeads = new int[3];
            }
            for (i = 0; i < 3; i++) {
                bucketHeads[i] = 0;
            }
            // The arrays are allocated once, on the first load, and are reused after that.
            if (bucketLinks == null) {
                bucketLinks = new int[255];
                actors = new Sprite2[255];
            }
            freeNode = 1;
            // Entries 1 to 253 each point to the next one, and 254 points to 0, so the chain runs
            // 1, 2, ..., 254 and then ends.
            for (i = 1; i < 254; i++) {
                bucketLinks[i] = i + 1;
            }
            bucketLinks[254] = 0;
            // Each 6-int record is reset to -1, -1, 0, 0, -1, 0, and its paired effect unit at
            // index i/6 is cleared.
            for (i = 0; i < shotTable.length; i += 6) {
                shotTable[i] = -1;
                shotTable[i + 1] = -1;
                shotTable[i + 2] = 0;
                shotTable[i + 3] = 0;
                shotTable[i + 4] = -1;
                shotTable[i + 5] = 0;
                effectUnits[i / 6] = null;
            }
            // Only the first int of each 4-int timer record is set to -1.
            for (i = 0; i < popups.length; i += 4) {
                popups[i] = -1;
            }
            String blood;
            // Only a property value of exactly "1" turns blood off; a missing property or any
            // other value leaves it on.
            if ((blood = GloftGRIO.instance.getAppProperty("Blood-Censor")) != null && blood.compareTo("1") == 0) {
                bloodEnabled = false;
            } else {
                bloodEnabled = true;
            }
            String cop;
            // Uses the same rule as the blood setting: only "1" disables it.
            if ((cop = GloftGRIO.instance.getAppProperty("Cop-Censor")) != null && cop.compareTo("1") == 0) {
                copEnabled = false;
            } else {
                copEnabled = true;
            }
        } else if (cursor == 32) {
            openArchive("/e");
            seekEntry(10);
            // The entry starts with an unsigned 16-bit length followed by that many bytes, so the
            // length is masked to 0 to 65535 before the buffer is sized.
            byte[] data = new byte[readShort() & 0xFFFF];
            readFully(data, 0, data.length);
            rotationRecords = data;
            closeArchive();
        } else if (cursor == 33) {
            if (cameraRotation == 0) {
                openArchive("/r");
            } else {
                openArchive("/g");
            }
            // Offset 2 of this rotation's 11-byte record selects the frame set entry. For rotation
            // 1 this reads rotationRecords[13].
            byte _entryIdx = rotationRecords[cameraRotation * 11 + 2];
            // The frame set is built only if none is cached. It is drawn into its cache and its
            // raw data is released, and the next entry is kept as terrainCodes. Any exception
            // releases the partly built cache.
            if (cachedFrameSet == null) {
                try {
                    byte[] _data = readEntry(_entryIdx);
                    cachedFrameSet = new Sprite();
                    cachedFrameSet.load(_data, 0);
                    cachedFrameSet.buildCache(0, 0, -1, -1);
                    cachedFrameSet.releaseData();
                    terrainCodes = readEntry(_entryIdx + 1);
                } catch (Exception _e) {
                    releaseTileCache();
                }
            }
            closeArchive();
        } else if (cursor == 34) {
            // This archive is left open on purpose, because step 35 seeks in the same stream and
            // then closes it.
            if (cameraRotation == 0) {
                openArchive("/s");
            } else {
                openArchive("/h");
            }
            byte _entryIdx = rotationRecords[cameraRotation * 11];
            if (tileIndices == null) {
                try {
                    seekEntry(_entryIdx);
                    // The header holds unsigned bytes for width, rows, a third value and the slot
                    // count. For example, width 20 and 15 rows give mapSize 300 tile bytes.
                    mapColumns = readByte() & 0xFF;
                    mapRows = readByte() & 0xFF;
                    int _biomeSet = readByte() & 0xFF;
                    mapSize = mapColumns * mapRows;
                    objectSlotCount = readByte() & 0xFF;
                    byte[] _tileArr = new byte[mapSize];
                    tileIndices = _tileArr;
                    readFully(_tileArr, 0, mapSize);
                } catch (Exception _e) {
                    // On a read failure tileIndices goes back to null, so a later load retries.
                    tileIndices = null;
                }
            }
        } else if (cursor == 35) {
            byte _entryIdx = rotationRecords[cameraRotation * 11 + 1];
            if (cellFrames == null) {
                try {
                    seekEntry(_entryIdx);
                    // The zone count comes from levelSizes for this rotation. Each zone stores
                    // tileCellsWide*tileCellsHigh frame bytes and a quarter as many rounded-up
                    // transform bytes. For example, tileCellsWide 4 and tileCellsHigh 3 give a
                    // tileWidth of 32, a tileHeight of 24, 12 frame bytes and (12+3)/4 = 3
                    // transform bytes per zone.
                    int _mapCount = levelSizes[cameraRotation];
                    tileCellsWide = readByte() & 0xFF;
                    tileCellsHigh = readByte() & 0xFF;
                    tileWidth = tileCellsWide << 3;
                    tileHeight = tileCellsHigh << 3;
                    tileCells = tileCellsWide * tileCellsHigh;
                    cellFrames = new byte[_mapCount * tileCells];
                    int _bytesPerZone = (tileCells + 3) / 4;
                    cellTransforms = new byte[_mapCount * _bytesPerZone];
                    // Two bytes lie between the size header and the frame data.
                    resourceStream.skip(2L);
                    readFully(cellFrames, 0, _mapCount * tileCells);
                    readFully(cellTransforms, 0, _mapCount * _bytesPerZone);
                } catch (Exception _e) {
                    // A failure drops the partly read frame and transform arrays.
                    releaseCellData();
                }
                // The map's pixel size is tile count times tile size in each direction. These
                // lines run even after a read failure, using whatever tile sizes were set.
                mapPixelWidth = tileWidth * mapColumns;
                mapPixelHeight = tileHeight * mapRows;
            }
            closeArchive();
        } else if (cursor == 36) {
            archiveIndex = 0;
            animFrame = 0;
            // Triggers are stored as triples in the first animTable row.
            triggerCount = animTable[0].length / 3;
            currentTriggers = animTable[0];
            int _archIdx = 0;
            int _cur;
            if (audioSuspended) {
                // Walks the load list, where each -1 advances the archive index. The slot is the
                // position minus the separators seen: for {5, -1, 7, 8}, position 2 is slot 1 in
                // archive 1 and position 3 is slot 2.
                for (_cur = 0; _cur < sheetEntries.length; _cur++) {
                    if (sheetEntries[_cur] == -1) {
                        _archIdx++;
                    } else {
                        int _slot = _cur - _archIdx;
                        // == compares string references, so this matches only when resourceNames
                        // holds this same interned literal.
                        if (resourceNames[_archIdx] == "/k") {
                            dirtyRows[_slot] = false;
                            // In a resumed load, a "/k" slot is loaded only if some trigger's
                            // first value names that slot and the slot has no sheet yet.
                            for (int _t = 0; _t < triggerCount * 3; _t += 3) {
                                if (currentTriggers[_t] == _slot) {
                                    dirtyRows[_slot] = spriteSheets[_slot] == null;
                                    break;
                                }
                            }
                        } else {
                            // Other archives follow this rotation's animFrames flag, and a slot
                            // that still holds a sheet is never reloaded.
                            dirtyRows[_slot] = animFrames[cameraRotation][_slot] == 1 && spriteSheets[_slot] == null;
                        }
                    }
                }
            } else {
                for (_cur = 0; _cur < sheetEntries.length; _cur++) {
                    if (sheetEntries[_cur] == -1) {
                        _archIdx++;
                    } else {
                        int _slot = _cur - _archIdx;
                        // When the level is unlocked and the boss is not awake, "/k" slots load
                        // only for entry indices 0 and 1; otherwise the pageFlagsA row for the
                        // rotation decides.
                        if (unlocked && resourceNames[_archIdx] == "/k" && !bossAwake) {
                            dirtyRows[_slot] = false;
                            if (sheetEntries[_cur] == 0 || sheetEntries[_cur] == 1) {
                                dirtyRows[_slot] = spriteSheets[_slot] == null;
                            }
                        } else {
                            dirtyRows[_slot] = pageFlagsA[cameraRotation][_slot] == 1 && spriteSheets[_slot] == null;
                        }
                        // Under the same condition, a "/i" entry with index 1 is never loaded.
                        if (unlocked && resourceNames[_archIdx] == "/i" && !bossAwake && sheetEntries[_cur] == 1) {
                            dirtyRows[_slot] = false;
                        }
                    }
                }
            }
        } else if (cursor >= 37 && cursor < 64) {
            // subState is the position in sheetEntries, counting the separators passed so far. For
            // example, at cursor 39 with archiveIndex 1, subState is 3; if sheetEntries[3] is -1,
            // it moves to 4, archiveIndex becomes 2, resourceNames[2] is opened, and slot 2 is
            // loaded.
            subState = (byte)(cursor + archiveIndex - 37);
            boolean _srcSkip = false;
            // Position 0 opens the first archive, and each separator reopens the next one, since
            // every archive's entries follow its -1 marker.
            if (subState == 0) {
                _srcSkip = true;
            }
            if (sheetEntries[subState] == -1) {
                subState++;
                archiveIndex++;
                _srcSkip = true;
            }
            if (_srcSkip) {
                closeArchive();
                openArchive(resourceNames[archiveIndex]);
            }
            if (dirtyRows[subState - archiveIndex]) {
                byte[] sheetData = readEntry(sheetEntries[subState]);
                spriteSheets[subState - archiveIndex] = new Sprite();
                spriteSheets[subState - archiveIndex].load(sheetData, 0);
                // Bit 29 of the sheet flags decides whether the palette and cache mode are set
                // here.
                if ((spriteSheets[subState - archiveIndex].flags & 536870912) == 0) {
                    // Slot 2 uses palette 1 in rotation 1, and "/i" sheets use cache mode 1.
                    if (subState - archiveIndex == 2 && cameraRotation == 1) {
                        spriteSheets[subState - archiveIndex].setPalette(1);
                    }
                    if (resourceNames[archiveIndex] == "/i") {
                        spriteSheets[subState - archiveIndex].setCacheMode(1);
                    } else {
                        spriteSheets[subState - archiveIndex].setCacheMode(0);
                    }
                }
            }
        } else if (cursor >= 64 && cursor < 91) {
            // Steps 64 to 90 build the cache for slots 0 to 26 that were loaded in this pass and
            // then free their raw data.
            subState = (byte)(cursor - 64);
            if (dirtyRows[subState]) {
                Sprite sheet;
                // A sheet that already has a cached palette and has bit 29 clear is skipped. The
                // early return misses the final increment, so the cursor++ here keeps the step
                // count the same.
                if ((sheet = spriteSheets[subState]).cachedPalette >= 0 && (sheet.flags & 536870912) == 0) {
                    cursor++;
                    return;
                } else {
                    if (subState == 2 && cameraRotation == 1) {
                        sheet.setPalette(1);
                        sheet.buildCache(1, 0, -1, -1);
                    } else {
                        sheet.buildCache(0, 0, -1, -1);
                    }
                    sheet.releaseData();
                }
            }
        } else if (cursor == 91) {
            // Draws a 16x5 marker shaped by five centred lines whose widths are 5, 12, 16, 12 and
            // 5 pixels.
            Graphics gfx = (Sprite2.markerImage = Image.createImage(16, 5)).getGraphics();
            gfx.setColor(16777215);
            fillRect(gfx, 0, 0, 16, 5);
            gfx.setColor(7500402);
            drawLine(gfx, 6, 0, 10, 0);
            drawLine(gfx, 2, 1, 13, 1);
            drawLine(gfx, 0, 2, 15, 2);
            drawLine(gfx, 2, 3, 13, 3);
            drawLine(gfx, 6, 4, 10, 4);
            int[] pixels = new int[80];
            Sprite2.markerImage.getRGB(pixels, 0, 16, 0, 0, 16, 5);
            // White background becomes transparent
            for (int px = 0; px < pixels.length; px++) {
                // The colour is compared against getDisplayColor of white rather than plain white,
                // so devices that round colours still match the background pixels and turn them
                // transparent.
                if ((pixels[px] & 16777215) == gfx.getDisplayColor(16777215)) {
                    pixels[px] = 0;
                }
            }
            // An RGB image with alpha replaces the mutable one, so the zeroed pixels stay
            // transparent when drawn.
            Sprite2.markerImage = Image.createRGBImage(pixels, 16, 5, true);

            for (int _i = 1; _i < 12; _i++) {
                loadSound(_i);
            }
            // Closes the last sheet archive, which was left open at the end of steps 37 to 63.
            closeArchive();
        } else if (cursor == 92) {
            // The tile position cache is invalidated again before the fonts are built.
            cachedTileX = -1;
            cachedTileY = -1;
            currentLayer = font;
            font.setPalette(2);
            // The fonts are built from sheets 0, 18 and 1, so those slots must have been loaded by
            // the earlier steps.
            fontSmall = new Font(spriteSheets[0], 0, 0);
            fontLarge = new Font(spriteSheets[18], 0, 0);
            (cursorIcon = new Font(spriteSheets[1], 0, 0)).setMode(1);
        } else if (cursor == 93) {
            openArchive("/e");
            // A negative variant byte at offset 4 skips the three variant tables. Otherwise the
            // variant picks entries 3+n, 5+n and 7+n.
            if ((battleSubState = rotationRecords[cameraRotation * 11 + 4]) >= 0) {
                missionScripts = readShortTable(3 + battleSubState);
                spawnQueues = readShortTable(5 + battleSubState);
                extraSpritesC = readShortTable(7 + battleSubState);
            }
            cameraScripts = readShortTable(9);
            dialogTexts = readByteTable(11);
            dialogSpeakers = readByteTable(12);
            Sprite2.motionTable = readShortTable(13);
            Sprite2.actionTable = readShortTable(14);
            closeArchive();

            // A pool of 48 fresh actors is created, and poolCount matches its size.
            for (i = 0; i < 48; i++) {
                actorPool[i] = new Sprite2();
            }
            for (i = 0; i < 5; i++) {
                unitCounts[i] = 0;
            }
            poolCount = 48;

            byte _entryIdx = rotationRecords[cameraRotation * 11 + 3];
            short[][][] _byTypeSlot = new short[12][][];
            // The number of shorts stored per row for each record type. Types 0 and 1 go to
            // hitBoxes and collisionGrid instead, so their -1 is never read.
            int[] _counts = new int[]{-1, -1, 3, 5, 5, 4, 3, 6, 6, 5, 4, 3};
            short[] _offs = new short[11];
            short[] _dst = null;
            // If the object entry cannot be read, the block is left, and every per-type table
            // stays null from step 30.
            parseObjects: {
                byte[] _data;
                try {
                    if (cameraRotation == 0) {
                        openArchive("/u");
                    } else {
                        openArchive("/f");
                    }
                    _data = readEntry(_entryIdx);
                    closeArchive();
                } catch (Exception _e) {
                    break parseObjects;
                }
                int _off = 0;
                int _slot;
                // Each slot begins with a row-count byte, followed by groups made of type,
                // row-count and column-count bytes plus rows*cols 16-bit values. _cur adds up rows
                // across groups until it reaches the slot's count, and slots advance until the
                // data ends.
                for (_slot = 0; _off < _data.length; _slot++) {
                    int _cnt = _data[_off++];
                    int _rows;
                    for (int _cur = 0; _cur < _cnt; _cur += _rows) {
                        int _type = _data[_off++] & 0xFF;
                        _rows = _data[_off++] & 0xFF;
                        int _cols = _data[_off++] & 0xFF;
                        if (_type == 0) {
                            if (hitBoxes == null) {
                                hitBoxes = new int[mapSize][];
                            }
                        } else if (_type == 1) {
                            if (collisionGrid == null) {
                                collisionGrid = new int[objectSlotCount][];
                            }
                            collisionGrid[_slot] = new int[_rows * 5];
                        } else {
                            if (_byTypeSlot[_type] == null) {
                                _byTypeSlot[_type] = new short[objectSlotCount][];
                            }
                            _byTypeSlot[_type][_slot] = new short[_rows * _counts[_type]];
                            _dst = _byTypeSlot[_type][_slot];
                        }

                        for (int _row = 0; _row < _rows; _row++) {
                            int _v;
                            for (int _col = 0; _col < _cols; _col++) {
                                // Values are little-endian: bytes 0x34 and 0x12 give 0x1234.
                                _offs[_col] = (short)((_data[_off++] & 0xFF) | (_data[_off++] & 0xFF) << 8);
                            }
                            // A type 0 row is copied into every cell whose tile byte has low 5
                            // bits equal to the slot. Its x and y are offset by the cell's origin.
                            // Columns 2 to 9 are biased by 128 into unsigned bytes, so -3 becomes
                            // 125, and the two link words start at -1.
                            if (_type == 0) {
                                for (int _cell = 0; _cell < mapSize; _cell++) {
                                    if ((tileIndices[_cell] & 31) == _slot) {
                                        if (hitBoxes[_cell] == null) {
                                            hitBoxes[_cell] = new int[_rows * 7];
                                        }
                                        // The zero check keeps the first values written for a row
                                        // when another record later targets the same cell.
                                        if (hitBoxes[_cell][_row * 7] == 0) {
                                            hitBoxes[_cell][_row * 7] = _offs[0] + columnToX(_cell);
                                            hitBoxes[_cell][_row * 7 + 1] = _offs[1] + rowToY(_cell);
                                            _v = (_offs[3] + 128 & 255) << 24
                                                | (_offs[2] + 128 & 255) << 16
                                                | (_offs[5] + 128 & 255) << 8
                                                | _offs[4] + 128 & 255;
                                            hitBoxes[_cell][_row * 7 + 3] = _v;
                                            _v = (_offs[6] + 128 & 255) << 24
                                                | (_offs[7] + 128 & 255) << 16
                                                | (_offs[8] + 128 & 255) << 8
                                                | _offs[9] + 128 & 255;
                                            hitBoxes[_cell][_row * 7 + 4] = _v;
                                            hitBoxes[_cell][_row * 7 + 2] = _offs[10] & 255;
                                            hitBoxes[_cell][_row * 7 + 5] = -1;
                                            hitBoxes[_cell][_row * 7 + 6] = -1;
                                        }
                                    }
                                }
                            } else if (_type == 1) {
                                // Column 5 gives the cell whose origin is added to the x and y
                                // offsets.
                                collisionGrid[_slot][_row * 5] = _offs[0] + columnToX(_offs[5]);
                                collisionGrid[_slot][_row * 5 + 1] = _offs[1] + rowToY(_offs[5]);
                                // Packs column 2 as the low byte with columns 3 and 4 shifted in
                                // above it; the next word packs column 6 as the low 16 bits and
                                // column 7 as the high bits.
                                _v = _offs[2] & 255 | _offs[3] << 8 | _offs[4] << 16;
                                collisionGrid[_slot][_row * 5 + 2] = _v;
                                collisionGrid[_slot][_row * 5 + 3] = 0;
                                _v = _offs[6] & '\uffff' | _offs[7] << 16;
                                collisionGrid[_slot][_row * 5 + 4] = _v;
                            } else {
                                // Every generic type stores its first two columns as x and y
                                // offsets.
                                _dst[_row * _counts[_type]] = _offs[0];
                                _dst[_row * _counts[_type] + 1] = _offs[1];
                                int _cell;
                                switch (_type) {
                                    case 2:
                                    case 3:
                                    case 5:
                                    case 9:
                                    case 11:
                                        for (int _col = 2; _col < _cols; _col++) {
                                            _dst[_row * _counts[_type] + _col] = _offs[_col];
                                        }
                                        break;
                                    case 4:
                                        // Exit zones are found by matching column 4 against each
                                        // cell's slot bits. Their size comes from frame 0 of sheet
                                        // 17, and column 3 being zero places the box to the right
                                        // of the x position, otherwise to the left.
                                        if (exitZones == null) {
                                            exitZones = new int[400];
                                        }
                                        for (_cell = 0; _cell < tileIndices.length; _cell++) {
                                            if (_offs[4] == (tileIndices[_cell] & 31) && exitCount * 5 < exitZones.length) {
                                                if (_offs[3] == 0) {
                                                    exitZones[exitCount * 5] = _offs[0] + _cell % mapColumns * tileWidth;
                                                    exitZones[exitCount * 5 + 2] = _offs[0] + _cell % mapColumns * tileWidth + spriteSheets[17].getFrameWidth(0);
                                                } else {
                                                    exitZones[exitCount * 5] = _offs[0] + _cell % mapColumns * tileWidth - spriteSheets[17].getFrameWidth(0);
                                                    exitZones[exitCount * 5 + 2] = _offs[0] + _cell % mapColumns * tileWidth;
                                                }
                                                exitZones[exitCount * 5 + 1] = _offs[1] + _cell / mapColumns * tileHeight;
                                                exitZones[exitCount * 5 + 3] = _offs[1] + _cell / mapColumns * tileHeight + spriteSheets[17].getFrameHeight(0);
                                                exitZones[exitCount * 5 + 4] = _offs[3];
                                                exitCount++;
                                            }
                                        }
                                        break;
                                    case 6:
                                        // Column 2's low byte and column 3 are combined into one
                                        // short.
                                        _dst[_row * 3 + 2] = (short)(_offs[2] & 255 | _offs[3] << 8);
                                        break;
                                    case 7:
                                        _dst[_row * 6 + 2] = _offs[2];
                                        // The fourth short of each type 7 row starts at -1.
                                        _dst[_row * 6 + 3] = -1;
                                        break;
                                    case 8:
                                        _dst[_row * 6 + 2] = _offs[2];
                                        _dst[_row * 6 + 3] = (short)(_offs[3] | _offs[4] << 8);
                                        _dst[_row * 6 + 4] = (short)(_offs[5] & 255 | _offs[6] << 8);
                                        _dst[_row * 6 + 5] = (short)(_offs[7] | _offs[8] << 8);
                                        break;
                                    case 10:
                                        // Row stride is 4, which matches the count for type 10 in
                                        // _counts.
                                        _dst[(_row << 2) + 2] = (short)(_offs[2] | _offs[3] << 8);
                                        _dst[(_row << 2) + 3] = _offs[4];
                                }
                            }
                        }
                    }
                }
                // The parsed tables are published by type index; types that had no records stay
                // null.
                objectSpritesA = _byTypeSlot[2];
                objectSpawns = _byTypeSlot[3];
                doorSprites = _byTypeSlot[4];
                itemSprites = _byTypeSlot[5];
                doorShapes = _byTypeSlot[6];
                npcSprites = _byTypeSlot[7];
                animationTable = _byTypeSlot[8];
                mapTiles = _byTypeSlot[9];
                pickupSprites = _byTypeSlot[10];
            }
            aimTarget.init((byte)1, -1, -1, null, -1, (byte)-1, 0);
        } else if (cursor == 94) {
            // Link hit boxes with their neighbours in adjacent cells
            int _cell;
            int _idx;
            int _high;
            int _low;
            // The first pass fills each row's link words from findNearestIndex for directions 0 to
            // 3. The high half of word 5 holds direction 0 and the low half direction 1, and word
            // 6 holds directions 2 and 3 the same way.
            if (hitBoxes != null) {
                for (_cell = 0; _cell < hitBoxes.length; _cell++) {
                    if (hitBoxes[_cell] != null) {
                        for (_idx = 0; _idx < hitBoxes[_cell].length; _idx += 7) {
                            _high = findNearestIndex(_cell, _idx, 0);
                            _low = findNearestIndex(_cell, _idx, 1);
                            hitBoxes[_cell][_idx + 5] = (_high & '\uffff') << 16 | _low & '\uffff';
                            _high = findNearestIndex(_cell, _idx, 2);
                            _low = findNearestIndex(_cell, _idx, 3);
                            hitBoxes[_cell][_idx + 6] = (_high & '\uffff') << 16 | _low & '\uffff';
                        }
                    }
                }
                for (_cell = 0; _cell < hitBoxes.length; _cell++) {
                    if (hitBoxes[_cell] != null) {
                        for (_idx = 0; _idx < hitBoxes[_cell].length; _idx += 7) {
                            if (hitBoxes[_cell] != null) {
                                // Cell offsets for each direction: one column forward, one row
                                // back, one column back and one row forward.
                                int[] _deltas = new int[]{1, -mapColumns, -1, mapColumns};

                                for (int _dir = 0; _dir < 4; _dir++) {
                                    // A direction is tried only when its bit 2*dir is set and its
                                    // link is still negative. For example, dir 2 tests flag bit 4
                                    // and the high half of word 6.
                                    if ((hitBoxes[_cell][_idx + 2] & 1 << (_dir << 1)) != 0) {
                                        boolean _skip = false;
                                        switch (_dir) {
                                            case 0:
                                                if (hitBoxes[_cell][_idx + 5] >> 16 >= 0) {
                                                    _skip = true;
                                                }
                                                break;
                                            case 1:
                                                if ((short)hitBoxes[_cell][_idx + 5] >= 0) {
                                                    _skip = true;
                                                }
                                                break;
                                            case 2:
                                                if (hitBoxes[_cell][_idx + 6] >> 16 >= 0) {
                                                    _skip = true;
                                                }
                                                break;
                                            case 3:
                                                if ((short)hitBoxes[_cell][_idx + 6] >= 0) {
                                                    _skip = true;
                                                }
                                        }
                                        if (_skip) {
                                            continue;
                                        }

                                        int _neighbor;
                                        if ((_neighbor = _cell + _deltas[_dir]) >= 0 && _neighbor < mapSize && hitBoxes[_neighbor] != null) {
                                            // Stops direction 0 at the last column and direction 2
                                            // at the first column, so a step does not wrap into
                                            // the next row.
                                            if ((_dir != 0 || _cell % mapColumns != mapColumns - 1) && (_dir != 2 || _cell % mapColumns != 0)) {
                                                int _tx = hitBoxes[_cell][_idx];
                                                int _ty = hitBoxes[_cell][_idx + 1];
                                                // A link packs the row index in the low byte and the
                                                // cell's low 8 bits in the high byte.
                                                short _link = (short)((_idx / 7 & 255) | (_cell & 255) << 8);
                                                boolean _found = false;

                                                for (int _k = 0; !_found && _k < hitBoxes[_neighbor].length; _k += 7) {
                                                    switch (_dir) {
                                                        case 0:
                                                            // A candidate must lie on the same line, with the
                                                            // same y for directions 0 and 2 or the same x for 1
                                                            // and 3, and on the far side of the current point.
                                                            if (hitBoxes[_neighbor][_k + 1] != _ty || hitBoxes[_neighbor][_k] < _tx) {
                                                                continue;
                                                            }
                                                            break;
                                                        case 1:
                                                            if (hitBoxes[_neighbor][_k] != _tx || hitBoxes[_neighbor][_k + 1] > _ty) {
                                                                continue;
                                                            }
                                                            break;
                                                        case 2:
                                                            if (hitBoxes[_neighbor][_k + 1] != _ty || hitBoxes[_neighbor][_k] > _tx) {
                                                                continue;
                                                            }
                                                            break;
                                                        case 3:
                                                            if (hitBoxes[_neighbor][_k] != _tx || hitBoxes[_neighbor][_k + 1] < _ty) {
                                                                continue;
                                                            }
                                                    }

                                                    // The candidate must also allow the opposite
                                                    // direction: for dir 3, the opposite is 1, and the
                                                    // bit tested is 2 << 2, which is 8.
                                                    if ((hitBoxes[_neighbor][_k + 2] & 2 << ((_dir ^ 2) << 1)) != 0) {
                                                        short _q = (short)((_k / 7 & 255) | (_neighbor & 255) << 8);
                                                        switch (_dir) {
                                                            case 0:
                                                                // A match is stored both ways: in this row's slot
                                                                // for the direction and in the neighbour's slot for
                                                                // the opposite direction.
                                                                hitBoxes[_cell][_idx + 5] = _q << 16 | hitBoxes[_cell][_idx + 5] & '\uffff';
                                                                hitBoxes[_neighbor][_k + 6] = _link << 16 | hitBoxes[_neighbor][_k + 6] & '\uffff';
                                                                break;
                                                            case 1:
                                                                hitBoxes[_cell][_idx + 5] = hitBoxes[_cell][_idx + 5] & -65536 | _q;
                                                                hitBoxes[_neighbor][_k + 6] = hitBoxes[_neighbor][_k + 6] & -65536 | _link;
                                                                break;
                                                            case 2:
                                                                hitBoxes[_cell][_idx + 6] = _q << 16 | hitBoxes[_cell][_idx + 6] & '\uffff';
                                                                hitBoxes[_neighbor][_k + 5] = _link << 16 | hitBoxes[_neighbor][_k + 5] & '\uffff';
                                                                break;
                                                            case 3:
                                                                hitBoxes[_cell][_idx + 6] = hitBoxes[_cell][_idx + 6] & -65536 | _q;
                                                                hitBoxes[_neighbor][_k + 5] = hitBoxes[_neighbor][_k + 5] & -65536 | _link;
                                                        }

                                                        _found = true;
                                                    }
                                                }

                                                // If no match is found, or the neighbour is off the
                                                // map or empty, both bits for that direction are
                                                // cleared. For dir 1 the mask is 3 << 2, which is
                                                // 12.
                                                if (!_found) {
                                                    hitBoxes[_cell][_idx + 2] &= ~(3 << (_dir << 1));
                                                }
                                            } else {
                                                hitBoxes[_cell][_idx + 2] &= ~(3 << (_dir << 1));
                                            }
                                        } else {
                                            hitBoxes[_cell][_idx + 2] &= ~(3 << (_dir << 1));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (cursor == 95) {
            // Step 95 runs only after all tables and links exist, so the actors can use them.
            Sprite2.prepareAll();
        } else if (cursor == 96) {
            // The fresh-load flag is passed on, the loading sheet in slot 26 is freed, and play
            // starts on screen 7 with all 8 dirty bits set.
            resetLevel(!audioSuspended && currentMode == -1);
            spriteSheets[26] = null;
            hintTimer2 = 0;
            resetKeys();
            setScreen(7);
            dirtyFlags = 255;
            // The frame clock is restarted only when no state 2 is pending.
            if (nextState != 2) {
                lastFrameTime2 = System.currentTimeMillis();
            }
            releasePlayer();
        }

        // Every step except the two early returns moves on by exactly one.
        cursor++;
    }

}
