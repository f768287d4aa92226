/*
 * Holds the game's shared state in static fields and uses it to show the map and mission picker,
 * to rebuild the player when a level starts, and to spawn objects for rooms next to the player.
 * drawMapSelect draws two mission rows and reads keys. On confirm it writes two-bit mission states
 * into playerMap, calls syncRecordStore(true) and resetState, and stops the picker by clearing
 * jumpHeld. resetLevel creates the player either as a vehicle beside a flagged layer-3 actor, or
 * on foot with an optional companion and vehicle. It then centers the camera and calls
 * updateNearbyTiles, which needs player already set. updateNearbyTiles compares the four rooms
 * around the player with the previous call's rooms so that each newly reached room is populated
 * once.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static byte[] spriteData;
    private static byte[] tileData;
    private static byte[] rotationRecords;
    private static byte[] spawnLimits;
    private static byte[] soundData;
    private static byte[] textBytes;
    private static int[] entryOffsets;
    private static byte[] colorData;
    private static boolean animRunning;
    private static int lastAnimId;
    private static boolean aiDisabled;
    private static int waitCountdown;
    private static byte rankTier;
    private static boolean keyLocked;
    private static Sprite overlaySprite;
    private static boolean unlocked;
    private static boolean spriteShow;
    static Graphics screenGraphics;
    static byte[] keyStates;
    private static long currentTime;
    private static long lastFrameTime;
    private static long elapsedTicks;
    static int[][] spriteOffsets;
    private static short[][] actionData;
    private static byte[] levelData;
    static Sprite[] spriteSheets;
    static int actionCount2;
    static int actionPhase;
    public static boolean debugMode;
    private static int achieveProgress;
    private static boolean[] achievementFlags;
    private static boolean jumpHeld;
    private static boolean downtownSelected;
    private static int menuCursor;
    static Sprite2 player;
    static Sprite2 onFootPlayer;
    static byte cameraRotation;
    static byte actionParam;
    static byte startCell;
    static byte itemAnim;
    static short bonus;
    static short bossLife;
    static int currentRank;
    private static int menuState;
    private static int menuScroll;
    static int money;
    static boolean playerOnFoot;
    static boolean cinematic;
    static boolean gameOver2;
    static boolean bossActive;
    static boolean heroDucking;
    static int playerRoomType;
    private static int[] DIR_OFFSETS;
    private static int[] nearbyRoomTypes;
    private static int[] previousRooms;
    private static int[] nearbyRooms;
    private static int snappedX;
    private static int snappedY;
    private static Sprite font;
    public static int dirtyFlags;
    private static int[][] mapMissions;
    static int activeMission;
    static boolean sequenceActive;
    static boolean audioSuspended;
    private static byte eventMode;
    static final byte[] itemCount;
    static final Sprite2[] activeSprites;
    private static int messageTimer;
    static int actionCount;
    static final Sprite2[] actorList;
    private static byte[] companionIds;
    private static String weakType;
    private static String playerName;
    private static int currentSetId;
    static int messageDelay;
    static String burnoutStr;
    private static int battleState;
    private static int battleSubState;
    private static byte[] playerMap;
    private static boolean blocked;
    private static byte upgradeCursor;
    private static boolean allowRetry;
    static final Sprite2[] actorLayers;
    private static int spawned;
    private static int spawnStage;
    private static int introState;
    private static short[] currentTriggers;
    static int tileWidth;
    static int tileHeight;
    static byte[] cellTypes;
    static int tileOffsetY;
    static int tileOffsetX;
    static Sprite2 cameraTarget;

    /**
     * Gives eleven fresh false flags and zero progress; isMissionDone reads this array, so it
     * throws until this method has run once.
     */
    private static void resetMissionFlags() {
        achievementFlags = new boolean[11];
        for (int j = 0; j < 11; j++)
            achievementFlags[j] = false;

        achieveProgress = 0;
    }

    /**
     * Draws nothing unless jumpHeld is set, activeMission is not negative and blocked is false; it
     * paints the whole 128x160 screen each call. The code treats a negative keyStates entry as a
     * pressed key.
     */
    private static void drawMapSelect() {
        if (jumpHeld) {
            if (activeMission < 0 || blocked) {
                return;
            }
            System.out.println((new StringBuffer()).append("current map is DownTown:").append(downtownSelected).toString());
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
            font.setStyle(0);
            // Holds the row the cursor moves in, so the cursor wraps by the selected map's mission
            // count rather than by the other row's.
            int missionRow[] = null;
            if (downtownSelected) {
                screenGraphics.setColor(2315794);
                screenGraphics.fillRect(0, 20, 128, font.getHeight());
                missionRow = mapMissions[0];
            } else {
                screenGraphics.setColor(2315794);
                screenGraphics.fillRect(0, 80, 128, font.getHeight());
                missionRow = mapMissions[1];
            }
            font.drawString(screenGraphics, "Downtown", 0, 20, 0);
            // Only the selected map's row can show style 1 on the cursor entry; entries sit 18
            // pixels apart along the x axis.
            for (int j = 0; j < mapMissions[0].length; j++) {
                if (j == menuCursor && downtownSelected) {
                    font.setStyle(1);
                } else {
                    font.setStyle(0);
                }
                font.drawString(screenGraphics, (new StringBuffer()).append(" ").append(mapMissions[0][j]).toString(), j * 18, 40, 0);
            }

            font.setStyle(0);
            font.drawString(screenGraphics, "Ocean", 0, 80, 0);
            for (int k = 0; k < mapMissions[1].length; k++) {
                if (k == menuCursor && !downtownSelected) {
                    font.setStyle(1);
                } else {
                    font.setStyle(0);
                }
                font.drawString(screenGraphics, (new StringBuffer()).append(" ").append(mapMissions[1][k]).toString(), k * 18, 100, 0);
            }

            font.drawString(screenGraphics, "5: select | * : BACK!", 64, 120, 33);
            // Wraps in both directions. With 5 missions and the cursor at 0, key 5 gives (0 - 1 +
            // 5) % 5 = 4, and key 7 from 4 gives (4 + 1 + 5) % 5 = 0.
            if (keyStates[5] < 0) {
                menuCursor = (menuCursor - 1 + missionRow.length) % missionRow.length;
            } else if (keyStates[7] < 0) {
                menuCursor = (menuCursor + 1 + missionRow.length) % missionRow.length;
            } else if (keyStates[3] >= 0 && keyStates[9] >= 0) {
                if (keyStates[6] < 0) {
                    debugMode = false;
                    messageDelay = 0;
                    currentSetId = 0;
                    // two state bits per mission, 30 missions per map
                    int doneSlot = activeMission + battleSubState * 30;
                    // Byte doneSlot / 4 holds four missions, two bits each. For doneSlot = 37 that
                    // is byte 9 with shift 2: bits 2 and 3 are cleared, and the current mission then
                    // gets state 2 (binary 10). Downtown missions take indices 0 to 29 and Ocean
                    // missions 30 to 59.
                    playerMap[doneSlot / 4] &= ~(3 << (doneSlot % 4) * 2);
                    playerMap[doneSlot / 4] |= 2 << (doneSlot % 4) * 2;
                    // The newly chosen mission gets state 1 with the same packing, so at most
                    // these two entries change on each confirm.
                    int chosenSlot = menuCursor + ((downtownSelected ? 0 : 1) * 30);
                    playerMap[chosenSlot / 4] &= ~(3 << (chosenSlot % 4) * 2);
                    playerMap[chosenSlot / 4] |= 1 << (chosenSlot % 4) * 2;
                    // Flag 0 is set only when the chosen map differs from the one cameraRotation
                    // selects, with 0 being Downtown and 1 Ocean, as the printed messages show.
                    if (cameraRotation == 0 && !downtownSelected) {
                        achievementFlags[0] = true;
                        System.out.println((new StringBuffer()).append("change map ,will go to OceanDrive,the mission index is :").append(menuCursor).toString());
                    } else if (cameraRotation == 1 && downtownSelected) {
                        achievementFlags[0] = true;
                        System.out.println((new StringBuffer()).append("change Map ,will go to DownTown,the mission index is :").append(menuCursor).toString());
                    }
                    System.out.println((new StringBuffer()).append("current Map is ").append(downtownSelected ? "DownTown" : "OceanDrive").toString());
                    // battleState is set before syncRecordStore and resetState run, so both see
                    // the new value; clearing jumpHeld afterwards closes the picker.
                    battleState = 1;
                    syncRecordStore(true);
                    unlocked = true;
                    resetState();
                    jumpHeld = false;
                } else if (keyStates[11] < 0) {
                    jumpHeld = false;
                }
            } else {
                // The cursor goes back to 0 because the other row may hold fewer missions.
                downtownSelected = !downtownSelected;
                menuCursor = 0;
            }
        }
    }

    /**
     * Valid indices are 0 to 10; any other index throws.
     */
    public static boolean isMissionDone(int index) {
        return achievementFlags[index];
    }

    /**
     * freshLoad also clears the beat and menu counters. At the end it calls resetPlayer and, when
     * battleState is 0, clears the mission slot and its strings.
     */
    private static void resetLevel(boolean freshLoad) {
        blocked = false;
        playerOnFoot = true;
        cinematic = false;
        gameOver2 = false;
        bossActive = true;
        debugMode = false;
        heroDucking = false;
        actionPhase = 0;
        onFootPlayer = null;
        sequenceActive = false;
        if (freshLoad) {
            currentRank = 0;
            menuState = 0;
            menuScroll = 0;
        }
        if (activeMission >= 0 && !audioSuspended) {
            initDebugTask();
        }
        actionCount2 = 0;

        boolean changed = false;
        // Unless startCell is 56, the start cell and action index are loaded from the
        // 11-byte row for cameraRotation, using byte 5 and byte 6. With cameraRotation 1 those are
        // bytes 16 and 17.
        if (startCell != 56) {
            actionParam = levelData[cameraRotation * 11 + 6];
            startCell = levelData[cameraRotation * 11 + 5];
            changed = true;
        }
        byte cell = startCell;
        // The low five bits of the cell type choose an actionData row, which stores one x, y,
        // facing triple per action index. For actionParam 2 that is entries 6, 7 and 8, and the
        // cell's own offsets are added to the coordinates.
        int cellType = cellTypes[cell] & 0x1f;
        int tx = actionData[cellType][actionParam * 3];
        int ty = actionData[cellType][actionParam * 3 + 1];
        int tz = actionData[cellType][actionParam * 3 + 2];
        int px = tx + columnToX(cell);
        int py = ty + rowToY(cell);
        // The position has already been taken from the values in force, including cell 56. Both
        // fields are still reset to the level's defaults, and changed records that they moved.
        if (actionParam != levelData[cameraRotation * 11 + 6] || startCell != levelData[cameraRotation * 11 + 5]) {
            actionParam = levelData[cameraRotation * 11 + 6];
            startCell = levelData[cameraRotation * 11 + 5];
            changed = true;
        }
        // Looks for the layer-3 actor flagged 0x800 with the highest sortKey. If none exists,
        // anchor stays null and anchor.data throws.
        if (audioSuspended) {
            resetBattle();
            Sprite2 actor = actorLayers[3];
            int maxPriority = -1;
            Sprite2 anchor = null;
            while (actor != null) {
                if ((actor.flags & 0x800) != 0 && actor.sortKey > maxPriority) {
                    maxPriority = actor.sortKey;
                    anchor = actor;
                }
                actor = actor.next;
            }
            player = obtainActor(3);
            byte dir = anchor.data[1];
            int minSize = Math.min(anchor.stats[4], anchor.stats[5]);
            int maxSize = Math.max(anchor.stats[4], anchor.stats[5]);
            // The vehicle goes half of maxSize ahead along the sign of the facing's table entries:
            // pos = maxSize * 8 / 4. With maxSize 10, x = 1 and y = 0, centerX = (posX + 20) >> 8.
            int pos = (maxSize << 3) / 4;
            int x = Sprite2.TRIGRTABLE[dir << 1] <= 0 ? (Sprite2.TRIGRTABLE[dir << 1] == 0 ? 0 : -1) : 1;
            int y = Sprite2.TRIGRTABLE[(dir << 1) + 1] <= 0 ? (Sprite2.TRIGRTABLE[(dir << 1) + 1] == 0 ? 0 : -1) : 1;
            // Because + binds tighter than &, even is 1 when maxPriority is even. The center then
            // moves 1.5 * minSize sideways, with y added to the x coordinate and x to the y
            // coordinate.
            int even = maxPriority + 1 & 1;
            int centerX = (anchor.posX + (pos * x)) >> 8;
            int centerY = (anchor.posY + (pos * y)) >> 8;
            if (even != 0) {
                centerX += (y * (minSize * 3) / 2) >> 8;
                centerY += (x * (minSize * 3) / 2) >> 8;
            }
            player.init((byte) 4, centerX, centerY, spriteSheets[15], 1, (byte) 1, 3, -1, -1, 40, -1);
            player.setFrame(dir);
            // currentTriggers is read as triples; the index of the first triple whose first value
            // is 15 and second value is 1 goes into data[14].
            for (int triple = 0; triple < currentTriggers.length / 3; triple++) {
                if (currentTriggers[3 * triple] == 15 && currentTriggers[3 * triple + 1] == 1) {
                    player.data[14] = (byte) triple;
                    break;
                }
            }
            playerOnFoot = false;
            for (int k = 0; k < 4; k++)
                itemCount[k] = 0;

            eventMode = 3;
            activeSprites[eventMode] = player;
            Sprite2.playerType = 5;
        } else {
            // Otherwise the player starts on foot. upgradeCursor keeps the start cell only when
            // the terrain at that pixel, shifted into 8.8, has type 2, and is -1 otherwise.
            player = new Sprite2();
            if (terrainType(px << 8, py << 8) == 2) {
                upgradeCursor = cell;
            } else {
                upgradeCursor = -1;
            }
            player.init((byte) 5, px, py, spriteSheets[2], 0, (byte) 1, 2, 1536, 32767, 100, -1);
            player.setFrame(tz);
            player.stats[0] = bossLife;
            player.flags &= ~0x18;
            player.data[3] = 0;
            calaPlayerdata();
            // Only companionIds[0] is checked. The companion sits (actionCount / 2) * 2 and
            // (actionCount % 2) * 2 pixels from the player, so actionCount 3 gives +2, +2. It then
            // takes slot actionCount in actorList.
            for (int k = 0; k < 1; k++) {
                if (companionIds[k] > 0) {
                    byte companionId = companionIds[k];
                    Sprite2 child = obtainActor(2);
                    child.init((byte) 9, (player.posX >> 8) + ((actionCount / 2) << 1), (player.posY >> 8) + ((actionCount % 2) << 1), spriteSheets[2], 0, (byte) 1, 1,
                            1536, 32767, 35, -1);
                    child.setFrame(0);
                    child.stats[0] = (short) companionId;
                    child.data[3] = 3;
                    child.attachTo((byte) 2, player);
                    child.flags |= 0x800000;
                    actorList[actionCount] = child;
                    actionCount++;
                }
            }
            // itemAnim chooses a currentTriggers triple whose first value is the sprite sheet
            // index. The vehicle faces frame 8 when cameraRotation is not 0 and frame 0 when it is
            // 0.
            if (itemAnim >= 0) {
                // keep the on-foot actor and replace the player by the vehicle
                onFootPlayer = player;
                prepareAnimation(onFootPlayer.data[10], onFootPlayer.data[9]);
                player = obtainActor(3);
                int frame = cameraRotation != 0 ? 8 : 0;
                player.init((byte) 4, px, py, spriteSheets[currentTriggers[itemAnim * 3]], currentTriggers[itemAnim * 3 + 1], (byte) 1, 3, -1, -1, 40,
                        -1);
                player.setFrame(frame);
                player.data[14] = itemAnim;
                player.stats[0] = bonus;

                player.setState(0);
                if (itemAnim == 0) {
                    player.flags |= 0x20;
                }
                playerOnFoot = false;
                handleEvent(player, 1);
            }
            // Cleared on every on-foot reset, so the player starts on foot next time unless
            // itemAnim is set again.
            itemAnim = -1;
        }
        calaPlayerbar();
        // The record store is synced only when the start point moved and allowRetry is set, and
        // never when activeMission is 0 while battleState is negative.
        if (changed && allowRetry && (activeMission != 0 || battleState >= 0)) {
            syncRecordStore(true);
        }
        cameraTarget = player;
        // center the view on the player (64, 80 pixels in 8.8 fixed point)
        wrapCamera(player.posX - 16384, player.posY - 20480);
        // Setting the room caches to -1 makes every neighbouring room count as new in
        // updateNearbyTiles, so each room id other than -1 gets its objects spawned.
        for (int k = 0; k < 4; k++) {
            nearbyRooms[k] = -1;
            previousRooms[k] = -1;
        }
        updateNearbyTiles();
        wrapCamera(player.posX - 16384, player.posY - 20480);
        spawned = 3;
        spawnStage = 2;
        introState = spawnLimits[0];
        // While audioSuspended is set, the spawn counters are zeroed and no unit or vehicle is
        // spawned.
        if (audioSuspended) {
            spawned = 0;
            spawnStage = 0;
            introState = 0;
        } else {
            trySpawnUnit();
            trySpawnVehicle();
        }
        // Marks all eight low bits dirty.
        dirtyFlags = 255;
        if (freshLoad) {
            if (battleState == 0) {
                activeMission = -1;
                messageTimer = -1;
                weakType = "";
                playerName = "";
                burnoutStr = "";
                currentSetId = 0;
            }
            resetPlayer();
        }
    }

    /**
     * Keeps money within 0 to 999999999: 999999990 + 20 gives 999999999, and a loss larger
     * than the balance gives 0.
     */
    private static void addMoney(int amount) {
        money += amount;
        if (money > 999999999) {
            money = 999999999;
        }
        if (money < 0) {
            money = 0;
        }
    }

    private static void updateNearbyTiles() {
        playerRoomType = collisionMap(player.posX, player.posY);
        // Snaps the player's pixel position down to the tile grid; posX 0x3200 is pixel 50, which
        // with tileWidth 16 becomes 48.
        snappedX = (player.posX >> 8) / tileWidth * tileWidth;
        snappedY = (player.posY >> 8) / tileHeight * tileHeight;
        for (int j = 0; j < 4; j++) {
            // Because + binds tighter than <<, each neighbour offset is added to tileOffsetY or
            // tileOffsetX before the sum moves into 8.8 fixed point.
            nearbyRoomTypes[j] = collisionMap(tileOffsetY + DIR_OFFSETS[j << 1] << 8, tileOffsetX + DIR_OFFSETS[(j << 1) + 1] << 8);
            // Saves the slot's previous room. A slot whose room did not change is skipped, so
            // nothing is spawned twice for it.
            previousRooms[j] = nearbyRooms[j];
            nearbyRooms[j] = roomId(tileOffsetY + DIR_OFFSETS[j << 1] << 8, tileOffsetX + DIR_OFFSETS[(j << 1) + 1] << 8);
            if (previousRooms[j] == nearbyRooms[j]) {
                continue;
            }
            // only spawn for a room that was not already around the player
            boolean seen = false;
            // Slots are updated in order, so for slots after j nearbyRooms still holds the
            // previous call's room and previousRooms the room from the call before that. A room
            // found in any of these places is not spawned again.
            for (int k = 0; !seen && k < 4; k++) {
                if (previousRooms[k] == nearbyRooms[j] || k != j && nearbyRooms[k] == nearbyRooms[j]) {
                    seen = true;
                }
            }

            if (!seen) {
                spawnMapObjects(nearbyRoomTypes[j], nearbyRooms[j]);
            }
        }

    }

}
