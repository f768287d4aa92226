/*
 * Runs the shared world logic of a MIDP canvas game. Actors live in four doubly linked lists
 * headed in spriteLists. unitCounts holds the count of each list, and released actors are kept in
 * actorPool for reuse. updateTimers paces trySpawnUnit and trySpawnVehicle, which pick map points
 * near the camera or player but out of view and place actors there. removeUnit unlinks an actor
 * and returns it to the pool. chooseTarget and findNearestUnit scan lists 2 and 3 relative to
 * player, with isInSector filtering by direction. spawnMapObjects recreates level-placed objects
 * that are not still alive, and addEffect and addNotice write fixed-width records into slot
 * arrays.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    static int blastScale;
    private static int[] levelParams;
    private static byte[] soundData;
    private static byte[] tileData;
    private static byte[] spriteData;
    private static byte[] waveDurations;
    private static int[] animationTable;
    static byte[] stageData;
    static short[] enemyTypes;
    private static short[] buildCosts;
    private static int[] entryOffsets;
    private static byte phase;
    static boolean bloodEnabled;
    private static int frameCounter;
    static byte[] keyStates;
    private static long currentTime;
    private static long lastFrameTime;
    static int[][] hitBoxes;
    private static short[][] doorSprites;
    private static short[][] itemSprites;
    private static short[][] doorShapes;
    private static short[][] npcSprites;
    static short[][] pathTable;
    static short[][] mapTiles;
    static byte[][] levelMaps;
    static Sprite[] spriteSheets;
    static Sprite2 player;
    static Sprite2 currentTarget;
    static Sprite2 riddenUnit;
    private static Sprite2 focus;
    static int currentRank;
    private static byte morale;
    static int animIndex;
    private static int[] bulletX;
    private static int[] activeIds;
    static boolean fontLoaded;
    static Sprite2 focusUnit;
    static int activeCount;
    private static final byte[] directionMasks;
    private static boolean autoSpawn;
    /**
     * Stack of released actors that removeUnit pushes onto; poolCount is the index of its next
     * free slot.
     */
    private static final Sprite2[] actorPool;
    private static int poolCount;
    /**
     * Heads of the actor lists, indexed by list number; each actor links through nextInList and
     * prevInList, and a head's prevInList is null.
     */
    static final Sprite2[] spriteLists;
    /**
     * Number of actors currently in each list; spawners compare entries 2 and 3 against the caps
     * unitLimit and vehicleLimit.
     */
    private static int[] unitCounts;
    private static int[] killCounts;
    /**
     * spawnTimer, buildTimer and waveTimer are countdowns that updateTimers lowers by 125 on every
     * call.
     */
    private static int spawnTimer;
    private static int buildTimer;
    private static int waveTimer;
    private static int unitLimit;
    private static int vehicleLimit;
    private static int bgZ;
    /**
     * Triples per object kind, read as sheet index at kind*3 and frame at kind*3+1; a sheet index
     * of -1 makes spawnMapObjects skip that kind.
     */
    private static short[] currentTriggers;
    private static int actionCount;
    /**
     * Six ints per record; a -1 in a record's first field marks it free, and effectUnits holds the
     * source actor at record index slot/6.
     */
    private static final int[] effectQueue;
    private static final Sprite2[] effectUnits;
    /**
     * Four ints per record (x, y, mode, counter starting at 0), found free the same way as
     * effectQueue records.
     */
    private static final int[] popups;
    static int cameraX;
    static int cameraY;
    static Sprite2 cameraTarget;

    /**
     * Unlinks unit from spriteLists[listIndex], drops the global references that point at it, and
     * pushes it onto actorPool. The caller must pass the list the unit really belongs to: a
     * non-head unit is unlinked through prevInList, which must then be non-null. cameraTarget
     * falls back to player, not null, so the camera keeps a target.
     */
    static void removeUnit(int listIndex, Sprite2 unit) {
        if (unit == currentTarget) {
            currentTarget = null;
        }
        if (unit == riddenUnit) {
            riddenUnit = null;
        }
        if (unit == focus) {
            focus = null;
        }
        if (unit == focusUnit) {
            focusUnit = null;
        }
        if (unit == cameraTarget) {
            cameraTarget = player;
        }
        // Removing the head promotes the next actor and clears its back link, so the head rule
        // (prevInList null) still holds.
        if (unit == spriteLists[listIndex]) {
            spriteLists[listIndex] = unit.nextInList;
            if (spriteLists[listIndex] != null) {
                spriteLists[listIndex].prevInList = null;
            }
        } else {
            unit.prevInList.nextInList = unit.nextInList;
            if (unit.nextInList != null) {
                unit.nextInList.prevInList = unit.prevInList;
            }
        }
        // activeCount only counts actors with group >= 0, so the decrement mirrors that rule.
        if (unit.group >= 0) {
            activeCount--;
        }
        unit.release();
        unitCounts[listIndex]--;
        actorPool[poolCount] = unit;
        poolCount++;
    }

    /**
     * Returns the list-3 actor nearest to player, not to any other point, whose flag bit 4 is
     * clear and whose stats[0] is positive. A distance of 0 is rejected, and bestDist starts at
     * maxDist, so only actors strictly closer than maxDist can win; otherwise the result is null.
     */
    private static Sprite2 findNearestUnit(int category, int maxDist) {
        Sprite2 unit = spriteLists[3];
        Sprite2 nearest = null;
        int bestDist = maxDist;
        for (; unit != null; unit = unit.nextInList) {
            int dist;
            if ((unit.flags & 4) == 0 && unit.stats[0] > 0 && (dist = unit.distanceTo(player)) > 0 && dist < bestDist) {
                bestDist = dist;
                nearest = unit;
            }
        }
        return nearest;
    }

    /**
     * Tests whether to lies on one side of one of sixteen lines through from, comparing dy with 0,
     * ±dx or ±2·dx (or 2·dy with ±dx). For example, sector 2 with from at (0,0) and to at (10,4)
     * gives dy 4 < dx 10, so true. Out-of-range sectors return false.
     */
    private static boolean isInSector(Sprite2 from, Sprite2 to, int sector) {
        int dx = to.x - from.x;
        int dy = to.y - from.y;
        switch (sector) {
            case 0:
                if (dx > 0) {
                    return true;
                }
                break;
            case 1:
                if (dy < dx * 2) {
                    return true;
                }
                break;
            case 2:
                if (dy < dx) {
                    return true;
                }
                break;
            case 3:
                if (dy * 2 < dx) {
                    return true;
                }
                break;
            case 4:
                if (dy < 0) {
                    return true;
                }
                break;
            case 5:
                if (dy * 2 < -dx) {
                    return true;
                }
                break;
            case 6:
                if (dy < -dx) {
                    return true;
                }
                break;
            case 7:
                if (dy < dx * -2) {
                    return true;
                }
                break;
            case 8:
                if (dx < 0) {
                    return true;
                }
                break;
            case 9:
                if (dy > dx * 2) {
                    return true;
                }
                break;
            case 10:
                if (dy > dx) {
                    return true;
                }
                break;
            case 11:
                if (dy * 2 > dx) {
                    return true;
                }
                break;
            case 12:
                if (dy > 0) {
                    return true;
                }
                break;
            case 13:
                if (dy * 2 > -dx) {
                    return true;
                }
                break;
            case 14:
                if (dy > -dx) {
                    return true;
                }
                break;
            case 15:
                if (dy > 2 * -dx) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Picks a target for attacker from list 2, then list 3. It returns as soon as list 2 yields
     * any candidate, so list 3 is searched only when list 2 has none. Within a list, candidates
     * are ranked by priority classes: 1 is state[6] > 4, 2 is flag 0x20 while currentRank is
     * nonzero, and 3 is flag 0x800. Distance decides within a class. currentTarget is
     * considered last.
     */
    private static Sprite2 chooseTarget(Sprite2 attacker, int filter, int maxDist) {
        Sprite2 best = null;
        int bestDist = maxDist;
        int priority = 0;
        byte attackType = attacker.state[1];
        int angleMode;
        // When attacker is in state 4, its own state[1] chooses the sector. Otherwise player's
        // next direction times 4 is used, which only selects sectors 0, 4, 8 or 12.
        if (attacker.state[0] == 4) {
            // Side effect on player: while key 6 is held, its state[5] is set to 6 during this
            // search.
            if (keyStates[6] > 0) {
                player.state[5] = 6;
            }
            angleMode = attackType % 16;
        } else {
            angleMode = player.nextDirection() << 2;
        }
        for (int team = 2; team != 4; team++) {
            for (Sprite2 candidate = spriteLists[team]; candidate != null; candidate = candidate.nextInList) {
                if (candidate.stats[0] > 0 && candidate.state[0] != 11) {
                    int candFlags = candidate.flags;
                    // When player is the attacker, it skips candidates with state[6] 2 or 3 or
                    // flag 0x800000. While currentRank is 0, a 0x20-flagged candidate is skipped
                    // once a best without that flag exists.
                    if ((attacker != player || (candidate.state[6] != 2 && candidate.state[6] != 3 && (candidate.flags & 0x800000) == 0))
                            && (currentRank != 0 || (candFlags & 0x20) == 0 || best == null || (best.flags & 0x20) != 0)) {
                        // Once a priority class has been reached, only candidates of that class or a higher one qualify
                        switch (priority) {
                            case 0:
                                break;
                            case 1:
                                if (candidate.state[6] > 4 || (candFlags & 0x20) != 0 || (candFlags & 0x800) != 0) {
                                    break;
                                }
                                continue;
                            case 2:
                                if ((candFlags & 0x20) != 0 || (candFlags & 0x800) != 0) {
                                    break;
                                }
                                continue;
                            case 3:
                                if ((candFlags & 0x800) == 0) {
                                    continue;
                                }
                                break;
                            default:
                                continue;
                        }
                        int dist;
                        // Candidates must be in the sector and strictly under maxDist from player.
                        // A farther candidate can still replace best when best carries 0x20 at
                        // currentRank 0, or when it is the first state[6] > 4 candidate before any
                        // class is set.
                        if (isInSector(attacker, candidate, angleMode) && (dist = candidate.distanceTo(player)) > 0 && dist < maxDist && (dist < bestDist
                                || (best != null && (best.flags & 0x20) != 0 && currentRank == 0) || (candidate.state[6] > 4 && priority < 1))) {
                            if (currentRank != 0 && (candFlags & 0x20) != 0) {
                                if (priority > 2 || dist > bestDist) {
                                    continue;
                                }
                                priority = 2;
                            } else if ((candFlags & 0x800) != 0) {
                                if (priority > 3 || dist > bestDist) {
                                    continue;
                                }
                                priority = 3;
                            } else if (candidate.state[6] > 4) {
                                if (priority > 1 || dist > bestDist) {
                                    continue;
                                }
                                priority = 1;
                            }
                            bestDist = dist;
                            best = candidate;
                        }
                    }
                }
            }
            if (best != null) {
                return best;
            }
        }
        // currentTarget wins only if it is alive, in the sector, and strictly closer to player
        // than the chosen best, or if no best exists.
        if (currentTarget != null && currentTarget.stats[0] > 0 && isInSector(attacker, currentTarget, angleMode) && (best == null || best.distanceTo(player) > currentTarget.distanceTo(player))) {
            return currentTarget;
        }
        return best;
    }

    /**
     * Called once per tick. spawnTimer is reset to 1000 plus randomRange(0, 500), so a unit spawn
     * is tried roughly every 8 to 12 calls. waveTimer swings from +wave·1000 down past -wave·1000
     * and then resets. With a wave of 3, it runs 3000, 2875, ... and stays positive for the first
     * 23 calls of each cycle.
     */
    private static void updateTimers() {
        if ((spawnTimer -= 125) <= 0) {
            // The attempt < 1 test runs first, so trySpawnUnit is called exactly once per expiry
            // whatever it returns.
            for (int attempt = 0; attempt < 1 && trySpawnUnit(); attempt++) {
            }
            spawnTimer = 1000 + randomRange(0, 500);
        }
        // buildTimer keeps falling even while autoSpawn is false and is only reset after an
        // attempt, so the first call after autoSpawn becomes true tries a vehicle at once.
        if ((buildTimer -= 125) <= 0 && autoSpawn) {
            for (int attempt = 0; attempt < 1 && trySpawnVehicle(); attempt++) {
            }
            buildTimer = 1000 + randomRange(0, 1000);
        }
        if ((waveTimer -= 125) < -waveDurations[currentRank] * 1000) {
            waveTimer = waveDurations[currentRank] * 1000;
        }
    }

    /**
     * Inclusive rectangle-overlap test against every list-3 actor's box, which spans x - stats[2]
     * to that plus stats[4], and likewise for y with stats[3] and stats[5]. A point query passes
     * the same x and y twice.
     */
    private static boolean isAreaOccupied(int left, int top, int right, int bottom) {
        for (Sprite2 sprite = spriteLists[3]; sprite != null; sprite = sprite.nextInList) {
            int sx0 = sprite.x - sprite.stats[2];
            int sy0 = sprite.y - sprite.stats[3];
            int sx1 = sx0 + sprite.stats[4];
            int sy1 = sy0 + sprite.stats[5];
            if (left <= sx1 && right >= sx0 && top <= sy1 && bottom >= sy0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Spawns a list-2 unit only while that list holds fewer than unitLimit actors. mapTiles rows
     * hold five values per spawn point. It returns false both when nothing could be placed and
     * after a unit was placed. It returns true only when the jittered spot is occupied or has
     * terrain 2.
     */
    private static boolean trySpawnUnit() {
        if (unitLimit - unitCounts[2] > 0) {
            int attempts = 0;
            int entry = randomRange(0, 4);
            // One of four entries is chosen; if its mapTiles row is null, the row at animIndex is
            // used instead, and if that is null too, nothing spawns.
            int mapIndex = bulletX[entry];
            if (mapTiles[mapIndex] == null) {
                mapIndex = animIndex;
                if (mapTiles[mapIndex] == null) {
                    return false;
                }
            }
            // Region origins are shifted left by 8 into the same scaled units as the frame
            // offsets; configure later receives them shifted back.
            int baseX = columnToX(activeIds[entry]) << 8;
            int baseY = rowToY(activeIds[entry]) << 8;
            int count;
            if ((count = mapTiles[mapIndex].length / 5) == 0) {
                return false;
            }
            int point = randomRange(0, count);
            int px;
            int py;
            int dist;
            // Walks the points circularly from a random start. It rejects a point when either
            // probe around it is in view, or when its squared distance is negative or above
            // animationTable[2] << 3. Distance is measured from an offset camera point when
            // fontLoaded, otherwise from player.
            do {
                point++;
                point %= count;
                px = Sprite2.frameOffsetX(mapIndex, point) + baseX;
                py = Sprite2.frameOffsetY(mapIndex, point) + baseY;
                if (fontLoaded) {
                    int dxTile = (px >> 8) - ((cameraX + 32768) >> 8);
                    int dyTile = (py >> 8) - ((cameraY + 40960) >> 8);
                    dist = dxTile * dxTile + dyTile * dyTile;
                } else {
                    dist = player.distanceSqTo(px, py);
                }
            } while (attempts++ < count && (isPointInView(px - 3072, py - 6144) || isPointInView(px + 3072, py) || dist < 0 || dist > animationTable[2] << 3));
            // attempts reaches count only when every point was rejected.
            if (attempts >= count) {
                return false;
            }
            int spawnX = Sprite2.frameOffsetX(mapIndex, point) + baseX;
            int spawnY = Sprite2.frameOffsetY(mapIndex, point) + baseY;
            // A unit is urgent while waveTimer is positive and the kill percentage of list 2 is
            // at most bgZ; the unitCounts[2] test guards the division. With 3 kills and 10 units
            // the result is 30, so it is urgent when bgZ >= 30.
            boolean urgent = waveTimer > 0 && unitCounts[2] != 0 && killCounts[0] * 100 / unitCounts[2] <= bgZ;
            int jitterX = spawnX + randomRange(-768, 1024);
            int jitterY = spawnY + randomRange(-768, 1024);
            if (!isAreaOccupied(jitterX, jitterY, jitterX, jitterY) && terrainAt(jitterX, jitterY) != 2) {
                Sprite2 unit;
                initUnit(unit = obtainActor(2), jitterX, jitterY, urgent, -1);
                unit.setMapCell(mapIndex, point);
                unit.setFacing(randomRange(0, 4) << 2);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Configures a freshly obtained list-2 actor. Urgent units use type 1; others use type 0 for a
     * roll above 40 (about 60%) and type 2 otherwise. Afterwards state[3] holds a rank and
     * state[8] an optional secondary value.
     */
    static void initUnit(Sprite2 unit, int x, int y, boolean urgent, int owner) {
        int flagVariant = 0;
        int typeIndex;
        if (urgent) {
            typeIndex = 1;
        } else if (randomRange(0, 100) > 40) {
            typeIndex = 0;
        } else {
            typeIndex = 2;
            flagVariant = 1;
        }
        unit.configure((byte) 9, x >> 8, y >> 8, spriteSheets[2], typeIndex, (byte) 1, 1, levelParams[typeIndex], 85, 35, -1);
        // Urgent units get flag 0x20, rank 1 for beats 0 to 2, 2 at beat 3 and 4 after that, with
        // state[8] set one below the rank.
        if (urgent) {
            unit.flags |= 0x20;
            if (currentRank < 3) {
                unit.state[3] = 1;
            } else if (currentRank == 3) {
                unit.state[3] = 2;
            } else {
                unit.state[3] = 4;
            }
            unit.state[8] = (byte) (unit.state[3] - 1);
            return;
        }
        if (flagVariant != 0) {
            unit.state[3] = 0;
            if (randomRange(0, 100) < 50) {
                unit.state[8] = 6;
            }
            return;
        }
        int roll = randomRange(0, 100);
        byte rank = 0;
        // Only the first 19 ordinary units get a weighted rank; once actionCount reaches 20, rank
        // stays 0. The morale percentage picks a threshold from spriteData, for example morale 50
        // on a 10-entry table reads spriteData[5].
        if (++actionCount < 20) {
            if (roll < spriteData[((morale) * spriteData.length) / 100]) {
                unit.attach((byte) 7, player);
                // Rerolling from tileData[0] upward skips the first weight, so attached units get
                // rank 1 or more.
                roll = randomRange(tileData[0], 100);
            }
            // Subtracts weights until the roll goes negative. With weights {50,30,20}, roll 60
            // gives 10, then -20, so rank 2, reduced below to 1. Roll 40 gives -10, so rank 1,
            // reduced to 0.
            while (roll >= 0) {
                roll -= tileData[rank];
                rank++;
            }
            if (rank > 0) {
                rank--;
            }
        }
        unit.state[3] = rank;
        // Half of units get state[8]. Of those, about 30% with rank > 0 get rank - 1 and the rest
        // get 6.
        if (randomRange(0, 100) < 50) {
            if (randomRange(0, 100) < 30 && rank > 0) {
                unit.state[8] = (byte) (rank - 1);
                return;
            }
            unit.state[8] = 6;
        }
    }

    /**
     * Places a list-3 vehicle while that list holds fewer than vehicleLimit actors. hitBoxes rows
     * hold seven values per entry point, and the point nearest to the camera or player, at positive
     * distance, is chosen. It returns false after a successful placement and also when no spawn is
     * attempted. It returns true when a point was sought but no placement held.
     */
    private static boolean trySpawnVehicle() {
        if (vehicleLimit - unitCounts[3] > 0) {
            int idx = activeIds[randomRange(0, 4)];
            if (hitBoxes == null || hitBoxes[idx] == null) {
                return false;
            }
            int count;
            if ((count = hitBoxes[idx].length / 7) == 0) {
                return false;
            }
            int bestDist = 268435455;
            int bestIndex = -1;
            for (int k = 0; k < count; k++) {
                int dist;
                if (fontLoaded) {
                    int dxc = (Sprite2.pointX(idx, k) >> 8) - ((cameraX + 32768) >> 8);
                    int dyc = (Sprite2.pointY(idx, k) >> 8) - ((cameraY + 40960) >> 8);
                    dist = dxc * dxc + dyc * dyc;
                } else {
                    dist = player.distanceSqTo(Sprite2.pointX(idx, k), Sprite2.pointY(idx, k));
                }
                if (dist < bestDist && dist > 0) {
                    bestDist = dist;
                    bestIndex = k;
                }
            }
            int pick = bestIndex;
            if (bestIndex == -1) {
                return true;
            }
            int kind;
            // Kind 0 is chosen when waveTimer is positive and the kill percentage is strictly
            // below bgZ. Its sheet and frame come from currentTriggers at kind*3.
            if (waveTimer > 0 && unitCounts[3] != 0 && killCounts[1] * 100 / unitCounts[3] < bgZ) {
                kind = 0;
            } else {
                kind = 1;
            }
            Sprite2 unit;
            (unit = obtainActor(3)).state[14] = (byte) kind;
            // Configured at player's position first; the loop below moves it to the chosen cell.
            unit.configure((byte) 7, player.x >> 8, player.y >> 8, spriteSheets[currentTriggers[kind * 3]], currentTriggers[kind * 3 + 1], (byte) 1, 3, 3300, 500, 40, -1);
            if (kind == 0) {
                unit.flags |= 0x20;
                unit.state[8] = 1;
            } else {
                if (randomRange(0, 100) < 5) {
                    unit.state[8] = 0;
                } else if (randomRange(0, 100) - 5 < 10) {
                    unit.state[8] = 6;
                }
            }
            Sprite2 vehicle = unit;
            int dir = randomRange(0, 4);
            // The mask holds two bits per direction, and bit 2 << (dir*2) marks an open exit; for
            // dir 1 that is 8.
            int mask = hitBoxes[idx][pick * 7 + 2];
            int tries = 0;
            int step = 5;
            // Tries up to four directions after a random start. For each open one, it faces the
            // vehicle the opposite way (dir ^ 2) and nudges it toward the linked cell while it
            // overlaps another list-3 actor or is in view. The inner loop leaves step at 6 when it
            // never found a clear spot, which keeps the outer loop going.
            do {
                dir++;
                dir %= 4;
                if ((mask & 2 << (dir << 1)) != 0) {
                    vehicle.setFacing((dir ^ 2) << 2);
                    vehicle.linkEntry(idx, pick, dir);
                    vehicle.clearPath();
                    short packed;
                    byte cellDir = (byte) ((packed = Sprite2.packedCell(idx, pick, dir)) >>> 8);
                    int cellIndex;
                    int dxT;
                    int dyT;
                    if ((cellIndex = packed & 0xff) >= 0 && cellDir >= 0) {
                        dxT = Sprite2.cellX(cellDir, cellIndex, dir, 0) - vehicle.x;
                        dyT = Sprite2.cellY(cellDir, cellIndex, dir, 0) - vehicle.y;
                        step = 0;
                    } else {
                        dxT = 0;
                        dyT = 0;
                        step = 5;
                    }
                    int overlapFlag;
                    do {
                        vehicle.x += dxT * step / 5;
                        vehicle.y += dyT * step / 5;
                        overlapFlag = 0;
                        for (Sprite2 other = spriteLists[3]; other != null; other = other.nextInList) {
                            if (other != vehicle && other.overlaps(vehicle)) {
                                overlapFlag = 1;
                                break;
                            }
                        }
                    } while (++step <= 5 && (overlapFlag != 0 || isEntityInView(vehicle)));
                }
            } while (tries++ < 4 && step >= 5);
            // All four directions failed, so the vehicle goes straight back to the pool.
            if (tries >= 4) {
                removeUnit(3, vehicle);
                return true;
            }
            vehicle.state[15] = (byte) ((dir ^ 2) << 2);
            vehicle.setEntry(idx, pick, dir);
            vehicle.setSpeed(blastScale);
            // A final overlap check after the speed is set; any overlap discards the vehicle.
            for (Sprite2 other = spriteLists[3]; other != null; other = other.nextInList) {
                if (other != vehicle && other.overlaps(vehicle)) {
                    removeUnit(3, vehicle);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Respawns level-placed objects for region from three per-level tables with strides 3, 6 and 4
     * shorts. Each pass first sets a flag bit (0x4000 or 0x80) in the record of every live object,
     * found through its tag. It then spawns unflagged records and clears flags on flagged ones, so
     * the flags only last for one call.
     */
    private static void spawnMapObjects(int levelIndex, int region) {
        int baseX = columnToX(region);
        int baseY = rowToY(region);
        int[] bounds = new int[4];
        if (doorShapes != null && doorShapes[levelIndex] != null) {
            short[] shapes = doorShapes[levelIndex];
            for (Sprite2 sprite = spriteLists[3]; sprite != null; sprite = sprite.nextInList) {
                if (sprite.state[0] == 6 && (sprite.flags & 0x800) == 0 && sprite.tag != -1 && sprite.tag >> 16 == region) {
                    shapes[(sprite.tag >> 8 & 0xff) * 3 + 2] |= 0x4000;
                }
            }
            for (int j = 0; j < shapes.length; j += 3) {
                if ((shapes[j + 2] & 0x4000) == 0) {
                    int shapeType = shapes[j + 2] & 0xff;
                    if (currentTriggers[shapeType * 3] != -1) {
                        Sprite sheet = spriteSheets[currentTriggers[shapeType * 3]];
                        short frame = currentTriggers[shapeType * 3 + 1];
                        int worldX = shapes[j] + baseX;
                        int worldY = shapes[j + 1] + baseY;
                        // Projects the frame's box at the world position so occupancy is tested
                        // against list 3 before spawning.
                        sheet.project(bounds, frame << 4, 0, worldX << 8, worldY << 8, 0);
                        if (!isAreaOccupied(bounds[0], bounds[1], bounds[2], bounds[3])) {
                            Sprite2 sprite;
                            (sprite = obtainActor(3)).configure((byte) 6, worldX, worldY, sheet, frame, (byte) 1, 3, 3300, 500, 40, -1);
                            sprite.state[14] = (byte) shapeType;
                            sprite.setFacing(shapes[j + 2] >> 8);
                            sprite.clearPath();
                            // tag packs level index, entry index and region
                            sprite.tag = levelIndex & 0xff | ((j / 3) & 0xff) << 8 | (region & 0xff) << 16;
                        }
                    }
                } else {
                    shapes[j + 2] &= ~0x4000;
                }
            }
        }
        if (npcSprites != null && npcSprites[levelIndex] != null) {
            short[] shapes = npcSprites[levelIndex];
            for (Sprite2 sprite = spriteLists[2]; sprite != null; sprite = sprite.nextInList) {
                if (sprite.state[0] == 11 && (sprite.flags & 0x800) == 0 && sprite.tag != -1 && sprite.tag >> 16 == region) {
                    shapes[(sprite.tag >> 8 & 0xff) * 6 + 2] |= 0x80;
                }
            }
            for (int j = 0; j < shapes.length; j += 6) {
                if ((shapes[j + 2] & 0x80) == 0) {
                    // A record with a negative fourth value always spawns. Otherwise its high byte
                    // must equal region and directionMasks at its low four bits must be nonzero.
                    if (shapes[j + 3] < 0 || ((shapes[j + 3] >> 8 == region) && (directionMasks[shapes[j + 3] & 0xf] != 0))) {
                        Sprite2 sprite;
                        (sprite = obtainActor(2)).configure((byte) 11, shapes[j] + baseX, shapes[j + 1] + baseY, spriteSheets[2], shapes[j + 2], (byte) 1, 0, -1, -1, 35, -1);
                        sprite.tag = levelIndex & 0xff | ((j / 6) & 0xff) << 8 | (region & 0xff) << 16;
                    }
                } else {
                    shapes[j + 2] &= ~0x80;
                }
            }
        }
        if (doorSprites != null && doorSprites[levelIndex] != null) {
            short[] shapes = doorSprites[levelIndex];
            for (int j = 0; j < 2; j++) {
                for (Sprite2 sprite = spriteLists[j]; sprite != null; sprite = sprite.nextInList) {
                    if (sprite.state[0] == 1 && (sprite.flags & 0x800) == 0 && sprite.tag != -1 && sprite.tag >> 16 == region) {
                        shapes[(sprite.tag >> 8 & 0xff) * 5 + 2] |= 0x80;
                    }
                }
            }
        }
        if (itemSprites != null && itemSprites[levelIndex] != null) {
            short[] shapes = itemSprites[levelIndex];
            for (Sprite2 sprite = spriteLists[0]; sprite != null; sprite = sprite.nextInList) {
                if (sprite.state[0] == 2 && (sprite.flags & 0x800) == 0 && sprite.tag != -1 && sprite.tag >> 16 == region) {
                    shapes[((sprite.tag >> 8 & 0xff) << 2) + 2] |= 0x80;
                }
            }
            for (int j = 0; j < shapes.length; j += 4) {
                // The region filter comes before the flag test, so flags on item records outside
                // this region are not cleared by this call.
                if (shapes[j + 3] < 0 || shapes[j + 3] == region) {
                    if ((shapes[j + 2] & 0x80) == 0) {
                        Sprite2 sprite;
                        (sprite = obtainActor(0)).configureBasic((byte) 2, shapes[j] + baseX, shapes[j + 1] + baseY, spriteSheets[18], shapes[j + 2], (byte) 0, 0);
                        sprite.tag = levelIndex & 0xff | ((j / 4) & 0xff) << 8 | (region & 0xff) << 16;
                    } else {
                        shapes[j + 2] &= ~0x80;
                    }
                }
            }
        }
    }

    /**
     * Stores an effect in the first free six-int record, or overwrites record 0 when all are
     * taken. source must be non-null because its state[3] is read. The spread table depends on
     * whether source is player, and fields 2 and 3 are each shifted by randomRange(-spread,
     * spread); with spread 4, each moves within about ±4.
     */
    static void addEffect(int typeId, int posX, int posY, int param, Sprite2 source) {
        int slot;
        for (slot = 0; slot < effectQueue.length && effectQueue[slot] != -1; slot += 6) {
        }
        if (slot >= effectQueue.length) {
            slot = 0;
        }
        effectQueue[slot] = typeId;
        effectQueue[slot + 1] = posX;
        effectQueue[slot + 2] = posY;
        effectQueue[slot + 3] = param;
        effectQueue[slot + 4] = source.state[3];
        effectQueue[slot + 5] = 1;
        short spread;
        if (source == player) {
            spread = enemyTypes[effectQueue[slot + 4]];
        } else {
            spread = buildCosts[effectQueue[slot + 4]];
        }
        effectQueue[slot + 2] += randomRange(-spread, spread);
        effectQueue[slot + 3] += randomRange(-spread, spread);
        effectUnits[slot / 6] = source;
    }

    /**
     * Stores a notice of the given mode in a four-int record, overwriting record 0 when full. Mode
     * 1 is dropped entirely while bloodEnabled is false. Mode 0 also calls applyBlast with 4096,
     * passing player as the source only when fontLoaded.
     */
    static void addNotice(int x, int y, int mode) {
        if (!bloodEnabled && mode == 1) {
            return;
        }
        if (mode == 0) {
            if (fontLoaded) {
                applyBlast(x, y, 0, 4096, player);
            } else {
                applyBlast(x, y, 0, 4096, null);
            }
        }
        int slot;
        for (slot = 0; slot < popups.length && popups[slot] != -1; slot += 4) {
        }
        if (slot == popups.length) {
            slot = 0;
        }
        popups[slot] = x;
        popups[slot + 1] = y;
        popups[slot + 2] = mode;
        popups[slot + 3] = 0;
    }
}
