/*
 * Holds the whole game world in static fields and runs its per-tick unit logic. A fixed pool of
 * Actor objects is handed out into five doubly linked lists, updated each tick, and returned to
 * the pool when it drifts out of range. Timers that drop by 128 per call trigger spawning into
 * lists 2 and 3 near the player but out of view. findTarget picks an aim target by sector and
 * priority, and applyRadialPush spreads force and damage from a point. Map data is read from
 * ResourceArchive, and loadMapBlocks must run before loadTileData because mapWidth and mapHeight
 * use gridWidth and gridHeight.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field and method is static, so all callers share one world no matter which instance drives
 * it.
 */
public final class Game extends FullCanvas implements Runnable {
    private static int[] spawnSpeeds;
    private static byte[] rankWeights;
    private static byte[] chanceTable;
    private static int[] pressureLimits;
    private static int[] releaseRanges;
    static short[] drawOffsets;
    static short[] gridY;
    static Graphics screenGraphics;
    private static byte[] keyStates;
    static long startTime;
    static int[][] buildingData;
    static short[][] spawnPoints;
    static byte[][] cellData;
    static byte[][] actorLayers;
    static boolean busy;
    static boolean bossActive;
    static boolean flaggedOnScreen;
    static SpriteSheet[] sprites;
    static Actor player;
    static short delayTicks;
    static Actor boss;
    static Actor anchor;
    static int counter;
    private static byte level;
    static boolean cheatMode;
    static boolean alertActive;
    static boolean isPaused;
    static boolean exitRequested;
    static short pendingValue;
    static boolean dialogOpen;
    private static int fallbackIndex;
    private static int[] placeIndices;
    private static int[] placeTypes;
    private static Actor defaultActor;
    private static Actor[] actorSlots;
    private static int poolCount;
    /**
     * List 2 is filled by trySpawnEnemy, list 3 by trySpawnBuilding, and list 0 receives units
     * moved by recycleToList; findTarget scans only lists 2 and 3.
     */
    static final Actor[] actorLists = new Actor[5];
    /**
     * Per-list unit counts, kept in step with the links by obtainUnit, recycleToList and
     * releaseUnit; the spawners compare them with enemyLimit and buildingLimit.
     */
    private static int[] unitCounts;
    /**
     * Rebuilt on every updateAllUnits pass: index 0 counts flag-0x20 units whose data[0] is 8, and
     * index 1 counts the other flagged units.
     */
    private static int[] flaggedCounts;
    private static int releaseTimer;
    private static int spawnTimer;
    private static int waveTimer;
    private static int pressureTimer;
    private static int enemyLimit;
    static int buildingLimit;
    private static int aggressionThreshold;
    private static SpriteSheet mapDecoder;
    private static byte[] palette;
    private static byte[] tileImageIds;
    private static byte[] tileAttrBits;
    private static int tileWidth;
    private static int tileHeight;
    private static int tileCount;
    static int cellWidth;
    static int cellHeight;
    static byte[] levelTemplates;
    static int gridWidth;
    private static int gridHeight;
    static int blockCount;
    private static int groupCount;
    private static int mapWidth;
    private static int mapHeight;
    private static int[] bucketHeads;
    private static int[] bucketNext;
    /**
     * bucketHeads holds a starting slot per bucket, with 0 meaning empty; bucketNext links the
     * slots into a ring, and bucketUnits holds the actor for each slot.
     */
    private static Actor[] bucketUnits;
    static Actor cameraTarget;

    /**
     * Updates every unit in all five lists. releaseTimer loses 128 per call and is reset to 300
     * only after a pass in which it reached zero, so units are checked for release on every third
     * call (300, 172, 44, then -84).
     */
    private static void updateAllUnits() {
        flaggedOnScreen = false;
        releaseTimer -= 128;
        flaggedCounts[0] = 0;
        flaggedCounts[1] = 0;
        for (int list = 0; list < 5; list++) {
            Actor actor = actorLists[list];
            while (actor != null) {
                // next is read before update and release, because releaseUnit resets the actor and
                // relinks it into the pool.
                Actor next = actor.next;
                actor.update();
                // Flagged units count toward the spawn balance unless data[0] is 5 or 3, or an
                // alert or dialog is active.
                if ((actor.flags & 0x20) != 0 && actor.data[0] != 5
                        && actor.data[0] != 3 && !alertActive
                        && !dialogOpen) {
                    flaggedCounts[actor.data[0] == 8 ? 0 : 1]++;
                    if (isOnScreen(actor)) {
                        flaggedOnScreen = true;
                    }
                }
                if (actor.data[9] != 0) {
                    handleActorEvent(actor.data[10], actor.data[9]);
                }
                // Only a unit with nonzero data[0], still alive or without a life limit, without
                // flag 0x800, and with data[6] not 2 or 3 can be released.
                if (releaseTimer <= 0 && actor.data[0] != 0
                        && (actor.maxLife <= 0 || actor.life > 0)
                        && (actor.flags & 0x800) == 0
                        && actor.data[6] != 2
                        && actor.data[6] != 3) {
                    // A zone of -1 marks a free unit, released once it is farther from the player
                    // than this list's releaseRanges entry.
                    if (actor.zone == -1) {
                        int d = player.distanceTo(actor);
                        if (d > releaseRanges[list])
                            releaseUnit(list, actor);
                    } else {
                        // The upper 16 bits of zone name a block; the unit is released once that
                        // block is no longer one of the four in placeTypes.
                        int zoneOf = actor.zone >> 16;
                        boolean found = false;
                        for (int i = 0; !found && i < 4; i++) {
                            if (placeTypes[i] == zoneOf)
                                found = true;
                        }
                        if (!found)
                            releaseUnit(list, actor);
                    }
                }
                actor = next;
            }
        }
        if (releaseTimer <= 0) {
            releaseTimer = 300;
        }
    }

    /**
     * Pops the top free actor off the actorSlots stack and pushes it onto the front of the list.
     * Returns null when the pool is empty, leaving the counts unchanged.
     */
    static Actor obtainUnit(int listIndex) {
        if (poolCount <= 0)
            return null;
        poolCount--;
        unitCounts[listIndex]++;
        Actor actor = actorSlots[poolCount];
        // Clearing the slot leaves no stale reference above poolCount.
        actorSlots[poolCount] = null;
        actor.next = actorLists[listIndex];
        actorLists[listIndex] = actor;
        if (actor.next != null)
            actor.next.prev = actor;
        return actor;
    }

    /**
     * Whatever listIndex is, it unlinks the actor from list 2 and pushes it onto the front of list
     * 0, moving one count from unitCounts[2] to unitCounts[0]. The actor must be linked in list 2.
     */
    static void recycleToList(int listIndex, Actor actor, int someId) {
        if (actor == actorLists[2]) {
            actorLists[2] = actor.next;
            if (actorLists[2] != null)
                actorLists[2].prev = null;
        } else {
            actor.prev.next = actor.next;
            if (actor.next != null)
                actor.next.prev = actor.prev;
        }
        unitCounts[2]--;
        unitCounts[0]++;
        actor.next = actorLists[0];
        actor.prev = null;
        actorLists[0] = actor;
        if (actor.next != null)
            actor.next.prev = actor;
    }

    /**
     * Returns an actor to the pool. The player is never released, and every global reference to
     * the actor is cleared first so nothing keeps pointing at a pooled object. The actor must be
     * linked in the given list, because unlinking relies on prev and on that list's head.
     */
    static void releaseUnit(int listIndex, Actor actor) {
        if (actor == player)
            return;
        if (actor == boss)
            boss = null;
        if (actor == anchor)
            anchor = null;
        if (actor == defaultActor)
            defaultActor = null;
        if (actor == cameraTarget)
            cameraTarget = player;
        if (actor == actorLists[listIndex]) {
            actorLists[listIndex] = actor.next;
            if (actorLists[listIndex] != null)
                actorLists[listIndex].prev = null;
        } else {
            actor.prev.next = actor.next;
            if (actor.next != null)
                actor.next.prev = actor.prev;
        }
        // reset runs before the actor goes back on the stack, so obtainUnit always hands out a
        // cleared actor.
        actor.reset();
        unitCounts[listIndex]--;
        actorSlots[poolCount] = actor;
        poolCount++;
    }

    /**
     * Tests which side of a line through from the target lies on. The dividing line's slope
     * depends on mode: the vertical or horizontal axis, or a slope of 1/2, 1 or 2, either way.
     * Example: dx 256 and dy 100 pass mode 2 because 100 < 256. Modes outside 0 to 15 return
     * false.
     */
    private static boolean isInSector(Actor from, Actor to, int mode) {
        int dx = to.posX - from.posX;
        int dy = to.posY - from.posY;
        switch (mode) {
            case 0:
                if (dx > 0)
                    return true;
                break;
            case 1:
                if (dy < (dx * 2))
                    return true;
                break;
            case 2:
                if (dy < dx)
                    return true;
                break;
            case 3:
                if (dy * 2 < dx)
                    return true;
                break;
            case 4:
                if (dy < 0)
                    return true;
            case 5:
                if (dy * 2 < -dx)
                    return true;
                break;
            case 6:
                if (dy < -dx)
                    return true;
                break;
            case 7:
                if (dy < (-2 * dx))
                    return true;
                break;
            case 8:
                if (dx < 0)
                    return true;
                break;
            case 9:
                if (dy > dx * 2)
                    return true;
                break;
            case 10:
                if (dy > dx)
                    return true;
                break;
            case 11:
                if (dy * 2 > dx)
                    return true;
                break;
            case 12:
                if (dy > 0)
                    return true;
                break;
            case 13:
                if (dy * 2 > -dx)
                    return true;
                break;
            case 14:
                if (dy > -dx)
                    return true;
                break;
            case 15:
                if (dy > (2 * -dx))
                    return true;
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Finds a target for from among living units in lists 2 and 3, within maxDist of the player,
     * inside the sector given by angleLimit. Distances are measured to the player, not to from. A
     * unit with flag 0x800 outranks a flagged unit while counter is nonzero, which outranks one
     * with data[6] above 4. Within a rank, the nearer unit wins.
     */
    private static Actor findTarget(Actor from, int listIndex, int maxDist) {
        Actor best = null;
        int bestDist = maxDist;
        int priority = 0;
        int sector = from.data[1];
        int angleLimit;

        // For this kind of unit, keys 6, 4 and 2 choose a sector offset of 0, 12 or 4.
        // player.data[5] remembers the last of these keys, so the offset stays once the key is
        // released.
        if (from.data[0] == 3) {
            if (keyStates[6] > 0) {
                player.data[5] = 6;
            } else if (keyStates[4] > 0) {
                sector += 12;
                player.data[5] = 4;
            } else if (keyStates[2] > 0) {
                sector += 4;
                player.data[5] = 2;
            } else if (player.data[5] == 4) {
                sector += 12;
            } else if (player.data[5] == 2) {
                sector += 4;
            }
            // Wraps the offset sector into range, for example data[1] 5 plus 12 gives 17, and 17 %
            // 15 is 2.
            angleLimit = sector % 15;
        } else {
            angleLimit = player.getDirection() << 2;
        }

        // List 3 is searched only when list 2 yields nothing, so any list-2 target is preferred.
        for (int list = 2; list != 4; list++) {
            for (Actor candidate = actorLists[list]; candidate != null; candidate = candidate.next) {
                if (candidate.life <= 0)
                    continue;
                int flags = candidate.flags;
                boolean skip = from == player
                        && (candidate.data[6] == 2 || candidate.data[6] == 3);
                // While counter is zero, a flagged candidate cannot displace a best target that is
                // unflagged.
                if (skip || !(counter != 0 || (flags & 0x20) == 0 || best == null
                        || (best.flags & 0x20) != 0))
                    continue;
                // Once a higher priority class was found, only candidates of that class or above are considered
                boolean eligible;
                switch (priority) {
                    case 0:
                        eligible = true;
                        break;
                    case 1:
                        eligible = candidate.data[6] > 4 || (flags & 0x20) != 0 || (flags & 0x800) != 0;
                        break;
                    case 2:
                        eligible = (flags & 0x20) != 0 || (flags & 0x800) != 0;
                        break;
                    case 3:
                        eligible = (flags & 0x800) != 0;
                        break;
                    default:
                        eligible = false;
                        break;
                }
                if (!eligible)
                    continue;
                int distance;
                if (isInSector(from, candidate, angleLimit)
                        && (distance = candidate.distanceTo(player)) > 0
                        && distance < maxDist
                        && (distance < bestDist
                        || (best != null && (best.flags & 0x20) != 0 && counter == 0)
                        || (candidate.data[6] > 4 && priority < 1))) {
                    // With player.data[3] zero, any match farther than the current best ends the
                    // search with no target.
                    if (player.data[3] == 0 && distance > bestDist)
                        return null;
                    if (counter != 0 && (flags & 0x20) != 0) {
                        if (priority > 2 || distance > bestDist)
                            continue;
                        priority = 2;
                    } else if ((flags & 0x800) != 0) {
                        if (priority > 3 || distance > bestDist)
                            continue;
                        priority = 3;
                    } else if (candidate.data[6] > 4) {
                        if (priority > 1 || distance > bestDist)
                            continue;
                        priority = 1;
                    }
                    bestDist = distance;
                    best = candidate;
                }
            }
            if (best != null)
                return best;
        }

        // After both lists fail, the boss is chosen when it is alive, inside the sector, and
        // nearer to the player than any remaining best.
        if (player.data[3] == 0)
            return null;
        if (boss != null && boss.life > 0 && isInSector(from, boss, angleLimit)
                && (best == null || best.distanceTo(player) > boss.distanceTo(player)))
            return boss;
        return best;
    }

    /**
     * Advances the three spawn clocks by 128 per call. A reset of 1500 lasts 12 calls (1500 minus
     * 11 times 128 is 92, then -36).
     */
    private static void updateTimers() {
        spawnTimer -= 128;
        if (spawnTimer <= 0) {
            trySpawnEnemy();
            spawnTimer = 1500 + ResourceArchive.randomInt(0, 1500);
        }
        waveTimer -= 128;
        if (waveTimer <= 0) {
            // Slots are tried in order until trySpawnBuilding returns false, which happens at the
            // limit, with no data, or once a unit is placed.
            for (int i = 0; i < buildingLimit; i++) {
                if (!trySpawnBuilding(i))
                    break;
            }
            waveTimer = 600 + ResourceArchive.randomInt(0, 100);
        }
        pressureTimer -= 128;
        // pressureTimer runs down to minus the limit for the current counter and then jumps back
        // to plus the limit, so it is positive for about half of each cycle; both spawners treat a
        // positive value as pressure.
        if (pressureTimer < -(pressureLimits[counter])) {
            pressureTimer = pressureLimits[counter];
        }
    }

    /**
     * Picks one of the four placement slots at random and looks for a spawn point in its block,
     * falling back to fallbackIndex when the slot has no points. Each point takes five values.
     * Spawn positions are in 8.8 fixed point, so block pixel offsets are shifted left by 8.
     */
    private static boolean trySpawnEnemy() {
        Actor newActor;
        int needed = enemyLimit - unitCounts[2];
        if (needed <= 0) return false;

        int attempts = 0;
        int typeSlot = ResourceArchive.randomInt(0, 4);
        int enemyId = placeIndices[typeSlot];
        if (spawnPoints[enemyId] == null) {
            enemyId = fallbackIndex;
            if (spawnPoints[enemyId] == null) return false;
        }

        int baseX = blockX(placeTypes[typeSlot]) << 8;
        int baseY = blockY(placeTypes[typeSlot]) << 8;
        int count = spawnPoints[enemyId].length / 5;
        if (count == 0) return false;

        int start = ResourceArchive.randomInt(0, count);
        int cx;
        int cy;
        int h;
        // The search starts one past a random index and wraps, so with four points and a start of
        // 3 the first point tried is 0. It rejects points whose boxes touch the view, and points
        // outside the list-2 release range, which updateAllUnits would release at once.
        do {
            start++;
            start %= count;
            cx = Actor.spawnPointX(enemyId, start) + baseX;
            cy = Actor.spawnPointY(enemyId, start) + baseY;
            h = player.distanceToPoint(cx, cy);
        } while (attempts++ < count && (isInsideView(cx - 3072, cy - 6144)
                || isInsideView(cx + 3072, cy) || h < 0 || h >= releaseRanges[2]));
        // Every point was rejected, so nothing is spawned this time.
        if (attempts >= count) return false;

        int spawnX = cx;
        int spawnY = cy;
        // The unit becomes a fast, flagged one when pressure is positive and the flagged share of
        // list 2 is at most aggressionThreshold percent; for example, 2 flagged out of 8 gives 25.
        boolean fast = pressureTimer > 0 && unitCounts[2] != 0
                && (flaggedCounts[0] * 100 / unitCounts[2]) <= aggressionThreshold;
        int jitterX = spawnX + ResourceArchive.randomInt(-768, 1024);
        int jitterY = spawnY + ResourceArchive.randomInt(-768, 1024);
        placeUnit(newActor = obtainUnit(2),
                jitterX, jitterY, fast, -1);
        newActor.setTargetCell(enemyId, start);
        newActor.setDirection(ResourceArchive.randomInt(0, 4) << 2);
        return false;
    }

    /**
     * Initialises a pooled actor as a data[0] 8 unit, converting x and y from fixed point to
     * pixels. variant picks spawnSpeeds[0] or [1]. Fast units get flag 0x20 and a data[3] that
     * rises with counter: 1 below 3, 2 at 3, and 4 above.
     */
    static void placeUnit(Actor target, int x, int y, boolean fast, int something) {
        int variant;
        if (fast) {
            variant = 1;
        } else {
            variant = 0;
        }
        target.init((byte) 8, x >> 8, y >> 8, sprites[1], variant, (byte) 1, 1, spawnSpeeds[variant], 85, 35, -1);
        if (fast) {
            target.flags |= 0x20;
            if (counter < 3)
                target.data[3] = 1;
            else if (counter == 3)
                target.data[3] = 2;
            else
                target.data[3] = 4;
            target.data[8] = (byte) (target.data[3] - 1);
            return;
        }
        int roll = ResourceArchive.randomInt(0, 100);
        byte rewardLevel = 0;
        // The chance threshold is looked up by scaling level to the table length; for example,
        // level 50 with a 10-entry table reads index 5.
        if (roll < chanceTable[level * chanceTable.length / 100]) {
            target.setState((byte) 6, player);
            // The reroll starts at rankWeights[0], so the rank lost after the first subtraction is
            // always recovered and a unit in state 6 never gets rank 0.
            roll = ResourceArchive.randomInt(rankWeights[0], 100);
        }
        // Weighted pick: weights are subtracted until roll goes negative, which leaves rewardLevel
        // one past the chosen rank. With weights 50, 30, 20 and a roll of 60: 60 becomes 10, then
        // -20, rewardLevel reaches 2 and is then lowered to 1.
        while (roll >= 0) {
            roll -= rankWeights[rewardLevel];
            rewardLevel++;
        }
        if (rewardLevel > 0)
            rewardLevel--;
        target.data[3] = rewardLevel;
        if (ResourceArchive.randomInt(0, 25) < 30) {
            // Roughly half of these units get data[8] one below their rank, and the rest get 6.
            if (ResourceArchive.randomInt(0, 40) < 20) {
                target.data[8] = (byte) (rewardLevel - 1);
                return;
            }
            target.data[8] = 6;
        }
    }

    /**
     * Spawns one list-3 unit at the node of block placeTypes[slot] nearest the player, with seven
     * values per node. The return value tells updateTimers whether to go on to the next slot: true
     * only when this slot placed nothing for lack of a node or room.
     */
    private static boolean trySpawnBuilding(int slot) {
        int needed = buildingLimit - unitCounts[3];
        if (needed <= 0) return false;

        int typeIdx = placeTypes[slot];
        if (buildingData == null || buildingData[typeIdx] == null) return false;
        int count = buildingData[typeIdx].length / 7;
        if (count == 0) return false;

        int bestDist = 0x0fffffff;
        int bestIndex = -1;
        for (int i = 0; i < count; i++) {
            int h = player.distanceToPoint(
                    Actor.nodeX(typeIdx, i),
                    Actor.nodeY(typeIdx, i));
            if (h < bestDist && h > 0) {
                bestDist = h;
                bestIndex = i;
            }
        }
        int i = bestIndex;
        if (bestIndex == -1) return true;

        int i2 = 1;
        // i3 is 0, meaning a flagged, aggressive unit, when counter is positive or pressure is on
        // and flagged list-3 units are under aggressionThreshold percent. It is kept in data[13].
        if (counter > 0 || (pressureTimer > 0 && unitCounts[3]
                != 0 && (flaggedCounts[1] * 100) / unitCounts[3]
                < aggressionThreshold))
            i2 = 0;
        int i3 = i2;

        Actor newActor;
        (newActor = obtainUnit(3)).data[13] = (byte) i3;
        // The unit starts at the player's position only to get initialised; setPosition moves it
        // onto the node below.
        newActor.init((byte) 6, player.posX >> 8, player.posY >> 8, sprites[2], rollOutcome(),
                (byte) 1, 3, 3300, 500, 40, -1);
        if (i3 == 0) {
            newActor.flags |= 0x20;
            newActor.data[8] = 1;
        } else if (ResourceArchive.randomInt(0, 100) < 5) {
            newActor.data[8] = 0;
        } else if ((ResourceArchive.randomInt(0, 100) - 5) < 10) {
            newActor.data[8] = (byte) ResourceArchive.randomInt(6, 7);
        }

        Actor lc1 = newActor;
        int i4 = ResourceArchive.randomInt(0, 4);
        // The node's third value holds one exit bit per direction at 2 << (dir * 2), so direction
        // 1 tests the value 8. The unit faces the opposite way, (dir ^ 2) << 2.
        int i6 = buildingData[typeIdx][i * 7 + 2];
        int tries = 0;
        int i8 = 5;
        // Try the node's open exits in turn until the new unit is placed without overlap
        do {
            i4++;
            i4 %= 4;
            if ((i6 & 2 << (i4 << 1)) != 0) {
                lc1.setDirection((i4 ^ 2) << 2);
                lc1.setPosition(typeIdx, i, i4);
                lc1.updateSprite();
                short c1 = Actor.nodeLink(
                        typeIdx, i, i4);
                int i13;
                int i19;
                int i20;
                byte b1 = (byte) (c1 >>> 8);
                // A valid link gives the offset toward the linked node and starts i8 at 0. Each
                // pass then adds i8 fifths of that offset, moving the unit further out until it no
                // longer overlaps a list-3 unit and is off screen. An exit with no valid link
                // starts at 5, so it is tried once in place and never counts.
                if ((i13 = c1 & 0xff) >= 0
                        && b1 >= 0) {
                    i19 = Actor
                            .nodeOffsetX(b1, i13, i4, 0)
                            - lc1.posX;
                    i20 = Actor
                            .nodeOffsetY(b1, i13, i4, 0)
                            - lc1.posY;
                    i8 = 0;
                } else {
                    i19 = 0;
                    i20 = 0;
                    i8 = 5;
                }
                boolean c11;
                do {
                    lc1.posX += i19 * i8
                            / 5;
                    lc1.posY += i20 * i8
                            / 5;
                    c11 = false;
                    for (Actor lc2 = actorLists[3]; lc2 != null;
                         lc2 = lc2.next) {
                        if (lc2 != lc1 && lc2.overlaps(lc1)
                                ) {
                            c11 = true;
                            break;
                        }
                    }
                } while (++i8 <= 5
                        && (c11 || isOnScreen(lc1))
                        );
            }
        } while (tries++ < 4 && i8 >= 5);
        // After four exits without a clear spot, the unit goes back to the pool.
        if (tries >= 4) {
            if (lc1 != player)
                releaseUnit(3, lc1);
            return true;
        }
        // data[14] keeps the facing for the exit used, and planTarget routes the unit along that
        // exit.
        lc1.data[14] = (byte) ((i4 ^ 2) << 2);
        lc1.planTarget(typeIdx, i, i4);
        lc1.accelerate(200);
        // A last overlap check undoes the spawn if the unit still touches another list-3 unit.
        for (Actor lc2 = actorLists[3]; lc2 != null;
             lc2 = lc2.next) {
            if (lc2 != lc1 && lc2.overlaps(
                    lc1)) {
                releaseUnit(3, lc1);
                return true;
            }
        }
        return false;
    }

    /**
     * Only mode 0 acts, as a radius-4096 burst of strength 0. Because force and damage are
     * multiplied by the strength, list-2 units and the player receive only applyHit with code 9
     * and no push.
     */
    static void applyPushAt(int x, int y, int mode) {
        if (!bossActive && mode == 1)
            return;
        if (mode == 0) {
            applyRadialPush(x, y, 0, 4096, null);
        }
    }

    /**
     * Pushes and hurts units within radius of (x, y). Distances are in whole pixels ((posX - x) >>
     * 8), and strength falls with squared distance. Example: radius 4096 gives 16 and radiusSq
     * 256; a unit at dx 3, dy 4 has distSq 25, so 231 / 256 of mode is applied. Mode 0 covers list
     * 2 only.
     */
    static void applyRadialPush(int x, int y, int mode, int radius,
                                Actor source) {
        Actor unit;
        int wrapped = 0;
        int lastList = 3;
        if (mode == 0)
            lastList = 2;

        for (int list = 2; list <= lastList; list++) {
            unit = actorLists[list];
            while (unit != null) {
                int dx = unit.posX - x >> 8;
                int dy = unit.posY - y >> 8;
                // A unit exactly at the centre has no direction to push along, so it is skipped.
                if (dx == 0 && dy == 0) {
                    unit = unit.next;
                    continue;
                }
                int distSq = dx * dx + dy * dy;
                int radiusSq = (radius >> 8) * (radius >> 8);
                if (distSq < radiusSq) {
                    int push = Actor.lookupSpeed(6, 0, 0)
                            * (radiusSq - distSq) / (radiusSq * 200) * mode;
                    int force = (push << 1) / 3;
                    // Force is split along dx and dy in proportion to their sizes; the +1 avoids
                    // division by zero, and the shift returns it to fixed point.
                    int pushX = force * dx
                            / (Math.abs(dx) + Math.abs(dy) + 1) << 8;
                    int pushY = force * dy
                            / (Math.abs(dx) + Math.abs(dy) + 1) << 8;
                    // List-3 units receive half the velocity of other units (divided by 38 rather
                    // than 19) and take damage through takeDamage.
                    if (list == 3) {
                        if (pushX != 0 || pushY != 0) {
                            if (unit.data[0] == 6)
                                unit.setState((byte) 8, source);
                            unit.velX += pushX / 38;
                            unit.velY += pushY / 38;
                            if (unit.data[0] == 6)
                                unit.setState((byte) 8, source);
                        }
                        unit.takeDamage((radiusSq - distSq) * mode / radiusSq);
                    } else {
                        if (mode > 0 && (pushX != 0 || pushY != 0)) {
                            unit.flags &= ~0x18;
                            unit.flags &= ~0x100;
                            unit.flags &= ~0x200;
                            unit.flags |= 0x400;
                            // Hitting a unit whose data[0] is 4 drops the exit request and the
                            // boss and anchor references.
                            if (unit.data[0] == 4) {
                                exitRequested = false;
                                anchor = null;
                                boss = null;
                            }
                            unit.velX += pushX / 19;
                            unit.velY += pushY / 19;
                            unit.updateSprite();
                        }
                        // Shift binds tighter than OR, so hit code 9 sits in the low byte and the
                        // strength, floored at 0, sits above it.
                        unit.applyHit(9 | Math.max(0,
                                (radiusSq - distSq * 3) * mode / radiusSq) << 8, source);
                    }
                }
                // wrapped is never cleared, so the player is visited once per call, after the
                // first non-empty list, and the walk stops there.
                if (wrapped != 0 && unit == player) {
                    unit = null;
                    continue;
                }
                unit = unit.next;
                // after the last unit of the list, the player is visited once as well
                if (wrapped != 0 || unit != null)
                    continue;
                unit = player;
                wrapped = 1;
            }
        }
    }

    /**
     * Loads only when no decoder is held. The block at resource is a sprite sheet, and the block
     * at resource + 1 is kept raw as the palette. Any exception clears both, so a later call tries
     * again.
     */
    private static void loadMapDecoder(int resource) {
        if (mapDecoder == null) {
            try {
                byte[] data = ResourceArchive.readBlock(resource);
                mapDecoder = new SpriteSheet();
                mapDecoder.load(data, 0, 1);
                mapDecoder.buildImages();
                mapDecoder.clear();
                data = ResourceArchive.readBlock(resource + 1);
                palette = data;
            } catch (Exception ex) {
                clearMapDecoder();
            }
        }
    }

    /**
     * Reads the tile width and height of a block, each tile 8 pixels, followed by 17 templates of
     * tile image ids and 17 runs of attribute bytes. Any exception clears the arrays so a later
     * call retries.
     */
    private static void loadTileData(int resource) {
        if (tileImageIds == null) {
            try {
                ResourceArchive.seek(resource);
                tileWidth = ResourceArchive.readByte();
                tileHeight = ResourceArchive.readByte();
                cellWidth = tileWidth << 3;
                cellHeight = tileHeight << 3;
                tileCount = tileWidth * tileHeight;
                tileImageIds = new byte[17 * tileCount];
                // Four attribute entries are packed per byte, rounded up; for example, 10 tiles
                // need 3 bytes per template.
                int packed = tileCount / 4;
                if (tileCount % 4 != 0)
                    packed++;
                tileAttrBits = new byte[packed * 17];
                for (int i3 = 0; i3 < 17; i3++) {
                    for (int i4 = 0; i4 < tileCount; i4++)
                        tileImageIds[i3 * tileCount + i4] = (byte) ResourceArchive.readByte();
                }
                for (int i3 = 0; i3 < 17; i3++) {
                    for (int i4 = 0; i4 < packed; i4++)
                        tileAttrBits[i3 * packed + i4] = (byte) ResourceArchive.readByte();
                }
            } catch (Exception ex) {
                clearTileData();
            }
            // This runs even after a failed read and uses gridWidth and gridHeight from
            // loadMapBlocks.
            mapWidth = cellWidth * gridWidth;
            mapHeight = cellHeight * gridHeight;
        }
    }

    /**
     * The header holds grid width, grid height, one skipped byte and a group count, followed by
     * one template byte per block in row order.
     */
    private static void loadMapBlocks(int resource) {
        if (levelTemplates == null) {
            try {
                ResourceArchive.seek(resource);
                gridWidth = ResourceArchive.readByte();
                gridHeight = ResourceArchive.readByte();
                ResourceArchive.readByte();
                blockCount = gridWidth * gridHeight;
                groupCount = ResourceArchive.readByte();
                levelTemplates = new byte[blockCount];
                for (int i2 = 0; i2 < blockCount; i2++)
                    levelTemplates[i2] = (byte) ResourceArchive.readByte();
            } catch (Exception ex) {
                levelTemplates = null;
            }
        }
    }

    private static void clearMapDecoder() {
        mapDecoder = null;
        palette = null;
    }

    /**
     * palette is dropped together with the tile arrays, so loadMapDecoder must run again before
     * tileColorAt.
     */
    private static void clearTileData() {
        if (tileImageIds != null) {
            tileImageIds = null;
            tileAttrBits = null;
            palette = null;
        }
    }

    /**
     * Converts a block index to its left edge in pixels; for example, with gridWidth 4 and
     * cellWidth 64, index 6 gives x 128 and, through blockY, y 64.
     */
    static int blockX(int index) {
        return index % gridWidth * cellWidth;
    }

    static int blockY(int index) {
        return index / gridWidth * cellHeight;
    }

    /**
     * Takes 8.8 fixed-point coordinates; for example, x 32768 with cellWidth 64 gives 512, which
     * shifts down to column 2. Coordinates off the map are not checked.
     */
    static int blockIndexAt(int x, int y) {
        return (x / cellWidth >> 8) + (y / cellHeight >> 8) * gridWidth;
    }

    /**
     * The low 5 bits of a block's template byte select which of the 17 tile templates it uses.
     */
    static int tileTypeAt(int x, int y) {
        return levelTemplates[blockIndexAt(x, y)] & 0x1f;
    }

    /**
     * Returns a 4-bit palette colour for the 8-pixel tile under a fixed-point point, or 12 outside
     * the map. It finds the block and the tile within it, reads the tile's image id from that
     * block's template, and uses the id to index the palette.
     */
    static int tileColorAt(int x, int y) {
        if (x < 0 || y < 0)
            return 12;
        int i3 = (x >> 8) / 8;
        int i4 = (y >> 8) / 8;
        int i5 = i3;
        if (i3 >= tileWidth * gridWidth || i4 >= tileHeight * gridHeight)
            return 12;
        int i6 = i5 / tileWidth;
        int i7 = i5 % tileWidth;
        int i8 = i4 / tileHeight;
        int i9 = i4 % tileHeight;
        int i10 = i6 + i8 * gridWidth;
        int i11 = levelTemplates[i10] & 0x1f;
        int i12 = i7 + i9 * tileWidth;
        int i13 = tileImageIds[i11 * tileCount + i12] & 0xff;
        // two 4-bit values are packed per byte, the high nibble first
        return palette[i13 / 2] >> (1 - i13 % 2 << 2) & 0xf;
    }

    /**
     * Renders every actor in one bucket's ring, starting at the head and stopping once bucketNext
     * (read as 0 to 255) comes back to it. The player is skipped while its flag 0x100 is set.
     */
    private static void processBucket(int bucket) {
        int head = bucketHeads[bucket];
        if (head == 0)
            return;
        int i3 = head;
        do {
            Actor actor;
            if ((actor = bucketUnits[i3]) == player) {
                if ((player.flags & 0x100) == 0)
                    player.render();
            } else
                actor.render();
        }
        while ((i3 = bucketNext[i3] & 0xff) != head);
    }
}
