/*
 * Runs the per-tick game-world logic: projectiles and short-lived effects, area blasts, tile and
 * terrain lookups, depth-sorted actor rings and an off-screen map image. moveActors advances every
 * active shot through tryMoveActor, which damages what it hits and can trigger applyBlast.
 * drawPopups renders and retires the effects that addNotice records in popups. Actors sit in
 * per-bucket circular lists kept ordered by vertical position, and updateBuckets walks them each
 * tick. updateViewport keeps backBuffer in step with the camera by repainting whole 8-pixel cells
 * through repaintRegion, or by rebuilding the image through buildMinimap.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int blastScale;
    private static byte[] primaryBytes;
    private static byte[] secondaryBytes;
    private static byte[] tertiaryBytes;
    static short[] shortValues;
    private static short[] itemPos;
    private static byte[] spareBytes;
    private static int stateValue;
    static boolean bloodEnabled;
    private static int tickValue;
    private static int limitValue;
    static Graphics screenGraphics;
    static byte[] keyStates;
    private static int stageValue;
    private static long timestamp;
    private static int offsetValueX;
    private static int offsetValueY;
    private static int sizeValue;
    private static int countValue;
    private static short[][] shortGrid;
    static byte[][] byteGrid;
    private static boolean[] switches;
    static SpriteSheet[] spriteSheets;
    static int actionPhase;
    static int offsetX;
    static int offsetY;
    static Sprite2 player;
    static Sprite2 currentTarget;
    static Sprite2 riddenUnit;
    static boolean gameOver2;
    static boolean bossActive;
    public static int dirtyFlags;
    static int currentCommand;
    static boolean fontLoaded;
    static int spotX;
    static int spotY;
    private static int boxW;
    private static int hitFlashTimer;
    private static int menuIndex;
    private static int shakeX;
    private static int shakeY;
    private static int boxPixelW;
    private static int boxPixelH;
    private static byte baseFrame;
    private static short boxY;
    private static Sprite2 cursorSprite;
    /**
     * Actor lists walked through Sprite2.next; the shot and blast code use indices 1 to 3.
     */
    static final Sprite2[] spriteLists;
    /**
     * Six ints per shot: x and y in 8.8 fixed point, x and y velocity, an index into itemPos for
     * base damage, and age; an x of -1 marks a free slot.
     */
    private static final int[] shotTable;
    private static final Sprite2[] effectUnits;
    /**
     * Four ints per effect: x and y in 8.8 fixed point, effect type (0 to 3) and age; an x of -1
     * marks a free slot.
     */
    private static final int[] popups;
    private static SpriteSheet cachedFrameSet;
    /**
     * Two-bit terrain codes packed four to a byte, one code per 8-pixel cell of each tile type.
     */
    private static byte[] terrainCodes;
    private static byte[] cellFrames;
    private static byte[] cellTransforms;
    private static int tileCellsWide;
    private static int tileCellsHigh;
    private static int tileCells;
    static int tileWidth;
    static int tileHeight;
    /**
     * One entry per map tile; the low five bits give the tile type.
     */
    static byte[] tileIndices;
    static int mapColumns;
    private static int mapRows;
    /**
     * Head node of each bucket's ring; 0 means the bucket is empty, so node 0 is never handed out.
     */
    private static int[] bucketHeads;
    /**
     * Head of the free-node chain; each free node's bucketLinks entry holds the next free node,
     * and 0 means no node is free.
     */
    private static int freeNode;
    /**
     * Ring links per node: previous node in bits 8 to 15 and next node in bits 0 to 7, which
     * limits a ring to node numbers below 256.
     */
    private static int[] bucketLinks;
    /**
     * Actor stored at each node number.
     */
    private static Sprite2[] actors;
    private static Image maskImage;
    static Graphics backBuffer;
    /**
     * Camera cell that backBuffer was last painted for; -1 in both forces a full repaint.
     */
    private static int cachedTileX;
    private static int cachedTileY;
    /**
     * Camera pixel position from the previous updateViewport call, used to find which strips were
     * uncovered.
     */
    private static int drawnX;
    private static int drawnY;
    /**
     * Compared with clipMinY to detect a change that needs buildMinimap; the values 1 and 22 also
     * skip parts of that work.
     */
    private static int clipMinX;
    private static int clipMinY;
    /**
     * Colours indexed by a two-bit terrain code.
     */
    private static int[] terrainColors;
    /**
     * Cell-to-pixel scale in 8.8 fixed point, capped at 256 so a cell never covers more than one
     * pixel.
     */
    private static int minimapScaleX;
    private static int minimapScaleY;
    static int cameraCenterX;
    static int cameraCenterY;
    static int cameraX;
    static int cameraY;

    /**
     * Advances shots and ages effects for one tick.
     */
    private static void moveActors() {
        for (int shot = 0; shot < shotTable.length; shot += 6) {
            if (shotTable[shot] < 0) continue;
            boolean hit = false;
            // Each shot travels velocity times 125 per tick; for example, vx 40 moves x by 5000,
            // about 19 pixels.
            int targetX = shotTable[shot] + shotTable[shot + 2] * 125;
            int targetY = shotTable[shot + 1] + shotTable[shot + 3] * 125;
            do {
                int distX = targetX - shotTable[shot];
                int distY = targetY - shotTable[shot + 1];
                // move in steps of at most 2048 so that nothing along the path is skipped
                int stepX = (distX > 0 ? 1 : (distX == 0 ? 0 : -1)) * Math.min(Math.abs(distX), 2048);
                int stepY = (distY > 0 ? 1 : (distY == 0 ? 0 : -1)) * Math.min(Math.abs(distY), 2048);
                // Shots from the player, or from an actor whose attributes[6] is 3, test lists 3
                // down to 1; every other shot tests only the player.
                if (effectUnits[shot / 6] == player || effectUnits[shot / 6].attributes[6] == 3) {
                    for (int list = 3; !hit && list >= 1; --list) {
                        // A list walk also stops at the player or at any attributes[6] == 3 actor,
                        // so those are never hit by friendly shots.
                        for (Sprite2 target = spriteLists[list]; !hit && target != null && target != player && target.attributes[6] != 3; target = target.next) {
                            hit = tryMoveActor(shot, target, stepX, stepY);
                        }
                    }
                } else {
                    hit = tryMoveActor(shot, player, stepX, stepY);
                }
                // Position advances only on a miss, because a hit already freed the slot.
                if (!hit) {
                    shotTable[shot] = shotTable[shot] + stepX;
                    shotTable[shot + 1] = shotTable[shot + 1] + stepY;
                }
            } while (!hit && (shotTable[shot] != targetX || shotTable[shot + 1] != targetY));
            // Shots whose pixel position leaves the window from the camera corner (128 wide, 160
            // tall) are freed.
            if (shotTable[shot] >> 8 > cameraCenterX + 128 || shotTable[shot + 1] >> 8 > cameraCenterY + 160 || shotTable[shot] >> 8 < cameraCenterX || shotTable[shot + 1] >> 8 < cameraCenterY) {
                shotTable[shot] = -1;
                shotTable[shot + 1] = -1;
            }
            shotTable[shot + 5] = shotTable[shot + 5] + 125;
        }
        for (int popup = 0; popup < popups.length; popup += 4) {
            if (popups[popup] == -1) continue;
            popups[popup + 3] = popups[popup + 3] + 125;
            // Type 2 effects expire after age 300 and type 1 effects after age 400; other types
            // expire in drawPopups.
            if (popups[popup + 2] == 2 && popups[popup + 3] > 300 || popups[popup + 2] == 1 && popups[popup + 3] > 400) {
                popups[popup] = -1;
            }
        }
    }

    /**
     * Tests one step of a shot against a target's path check; on a hit, it applies damage and
     * frees the shot.
     */
    private static boolean tryMoveActor(int shot, Sprite2 target, int stepX, int stepY) {
        if (target.intersects(shotTable[shot], shotTable[shot + 1], shotTable[shot] + stepX, shotTable[shot + 1] + stepY)) {
            int damage;
            // Damage falls with age once age passes 100; for example, base 1000 at age 250 gives
            // 4, and a zero result sends no event.
            if ((damage = itemPos[shotTable[shot + 4]] / Math.max(shotTable[shot + 5], 100)) != 0) {
                int noticeType = 0;
                // Because && binds tighter than ||, attributes[0] == 5 selects effect type 1 even
                // without bloodEnabled.
                if (bloodEnabled && target.attributes[0] == 9 || target.attributes[0] == 5) {
                    noticeType = 1;
                }
                addNotice(target.pixelX(), target.pixelY(), noticeType);
                // The event code 6 carries the low byte of the damage in bits 8 to 15, with the
                // shooter as the sender.
                target.sendEvent(6 | (damage & 255) << 8, effectUnits[shot / 6]);
            }
            // Shots with damage index 5 also explode, and the blast is always credited to the
            // player.
            if (shotTable[shot + 4] == 5) {
                applyBlast(shotTable[shot], shotTable[shot + 1], 35, 15000, player);
            }
            shotTable[shot] = -1;
            shotTable[shot + 1] = -1;
            return true;
        }
        return false;
    }

    /**
     * Draws every live effect at its screen position, using age to choose the animation frame or
     * the spread.
     */
    private static void drawPopups() {
        for (int popup = 0; popup < popups.length; popup += 4) {
            if (popups[popup] == -1) continue;
            int screenX = (popups[popup] >> 8) + offsetX;
            int screenY = (popups[popup + 1] >> 8) + offsetY;
            int frame;
            if (popups[popup + 2] == 0) {
                // Type 0 shows one frame per 70 age units of sheet 22, sequence 0, and frees
                // itself after the last frame.
                if ((frame = popups[popup + 3] / 70) >= spriteSheets[22].frameCount(0)) {
                    popups[popup] = -1;
                    continue;
                }
                spriteSheets[22].drawFrame(screenGraphics, 0, frame, screenX, screenY, 0, 0, 0);
                continue;
            }
            if (bloodEnabled && popups[popup + 2] == 1) {
                screenGraphics.setColor(16711680);
                // Five 2x2 drops spread sideways by age/40 and move down once age exceeds 120; for
                // example, at age 200 the outer drops sit 6+5 pixels out and 2 pixels lower.
                int rise = (popups[popup + 3] - 120) / 40;
                int spread = popups[popup + 3] / 40;
                for (int drop = 0; drop < 5; ++drop) {
                    int side = drop - 2;
                    fillRectangle(screenGraphics, screenX + side * 3 + (side > 0 ? 1 : side == 0 ? 0 : -1) * spread, screenY + rise + -Math.abs(side) * 3, 2, 2);
                }
                continue;
            }
            if (popups[popup + 2] == 2) {
                screenGraphics.setColor(16776960 + randomRange(40, 256));
                // Type 2 sparks use a radius of age/80 times a random factor, placed along
                // directions picked from the 16 entries of directionOffsets.
                int radius = popups[popup + 3] / 80 * randomRange(1, 4);
                int spark = 0;
                while (spark < 5) {
                    int direction = popup + spark * 3 & 15;
                    fillRectangle(screenGraphics, screenX + Sprite2.directionOffsets[direction << 1] * radius, screenY + Sprite2.directionOffsets[(direction << 1) + 1] * radius, 2, 2);
                    ++spark;
                }
                continue;
            }
            if (popups[popup + 2] == 3) {
                // Type 3 shows one frame per 100 age units of sheet 21, sequence 26.
                if ((frame = popups[popup + 3] / 100) >= spriteSheets[21].frameCount(26)) {
                    popups[popup] = -1;
                    continue;
                }
                spriteSheets[21].drawFrame(screenGraphics, 26, frame, screenX, screenY, 0, 0, 0);
            }
        }
    }

    /**
     * Pushes and hurts everything in list 2 (and list 3 when strength is nonzero) within radius,
     * with force and damage falling off linearly in squared distance.
     */
    static void applyBlast(int centerX, int centerY, int strength, int radius, Sprite2 source) {
        // set once the player has been handled after the ordinary lists
        int playerChecked = 0;
        // A strength of 0 skips list 3 and also skips the push branch of list 2, so it only sends
        // zero-valued events.
        int lastList = strength == 0 ? 2 : 3;
        for (int list = 2; list <= lastList; ++list) {
            Sprite2 target = spriteLists[list];
            while (target != null) {
                int distX = target.x - centerX >> 8;
                int distY = target.y - centerY >> 8;
                // An actor exactly at the centre has no direction to push along, so it is skipped.
                if (distX == 0 && distY == 0) {
                    target = target.next;
                    continue;
                }
                int distSq = distX * distX + distY * distY;
                // radius is in 8.8 fixed point; for example, 15000 gives 58 pixels and rangeSq
                // 3364.
                int rangeSq = (radius >> 8) * (radius >> 8);
                if (distSq < rangeSq) {
                    // The shift binds after the multiplications, so the result is two thirds of
                    // the linear falloff times strength, scaled by typeStats[0][6] over
                    // blastScale.
                    int force = (Sprite2.typeStats[0][6] * (rangeSq - distSq) / (rangeSq * blastScale) * strength << 1) / 3;
                    // The force is split along the offset in proportion to each axis over the
                    // Manhattan distance; the +1 avoids dividing by zero.
                    int pushX = force * distX / (Math.abs(distX) + Math.abs(distY) + 1) << 8;
                    int pushY = force * distY / (Math.abs(distX) + Math.abs(distY) + 1) << 8;
                    if (list == 3) {
                        if (pushX != 0 || pushY != 0) {
                            if (target.attributes[0] == 7) {
                                target.changeState((byte) 9, source);
                            }
                            // A higher stats[8] reduces the push, and the result is scaled by
                            // 12/8.
                            target.vx = target.vx + pushX / ((target.stats[8] >> 8) + 1) * 12 / 8;
                            target.vy = target.vy + pushY / ((target.stats[8] >> 8) + 1) * 12 / 8;
                            resolveCollision(target, source);
                        }
                        if (source == player) {
                            advanceRank(1);
                        }
                        // Damage is linear in squared distance; for example, strength 35 at half
                        // of rangeSq gives 17.
                        target.applyDamage((rangeSq - distSq) * strength / rangeSq);
                    } else {
                        if (strength > 0 && (pushX != 0 || pushY != 0)) {
                            // Clears flag bits 8, 16, 256 and 512, which stops the target's
                            // current behaviour before it is flung.
                            target.flags = target.flags & -25;
                            target.flags = target.flags & -257;
                            target.flags = target.flags & -513;
                            if (target.attributes[0] != 4) {
                                target.flags = target.flags | 1024;
                            }
                            if (target.attributes[0] == 5) {
                                bossActive = false;
                                riddenUnit = null;
                                currentTarget = null;
                                actionPhase = 0;
                            }
                            resolveCollision(target, source);
                            // Type 9 actors turn to face the direction of their main push axis: 0
                            // for right, 8 for left, 12 for down and 4 for up.
                            if (target.attributes[0] == 9) {
                                if (Math.abs(target.vx) > Math.abs(target.vy)) {
                                    if (target.vx > 0) {
                                        target.attributes[1] = 0;
                                    } else {
                                        target.attributes[1] = 8;
                                    }
                                } else if (target.vy > 0) {
                                    target.attributes[1] = 12;
                                } else {
                                    target.attributes[1] = 4;
                                }
                            }
                            target.refreshAnimation();
                        }
                        if (source == player) {
                            advanceRank(1);
                        }
                        // The event value is nonzero only when distSq is below a third of rangeSq,
                        // so this effect reaches less far than the push.
                        target.sendEvent(10 | Math.max(0, (rangeSq - distSq * 3) * strength / rangeSq) << 8, source);
                    }
                }
                // Once the player has been visited as an extra target, meeting the player again
                // ends the current list walk.
                if (playerChecked != 0 && target == player) {
                    target = null;
                    continue;
                }
                target = target.next;
                // After list 2 runs out, the player is handled once as a list-2 target, unless
                // fontLoaded is set.
                if (playerChecked == 0 && target == null && !fontLoaded) {
                    target = player;
                    playerChecked = 1;
                }
            }
        }
    }

    /**
     * Resets the target's motion while keeping its position, facing and tag; if that position is
     * blocked, it stops the target instead of restoring the push.
     */
    private static void resolveCollision(Sprite2 target, Sprite2 source) {
        int savedX = target.x;
        int savedY = target.y;
        int savedVx = target.vx;
        int savedVy = target.vy;
        int savedMotionState = target.motionState;
        int savedMotionTimer = target.motionTimer;
        byte savedDirection = target.attributes[1];
        int savedTag = target.tag;
        // reset clears all motion, so the needed fields are saved first and put back afterwards.
        target.reset();
        target.x = savedX;
        target.y = savedY;
        target.attributes[1] = savedDirection;
        target.tag = savedTag;
        if (target.isBlocked(false)) {
            target.setAction(0);
            return;
        }
        target.vx = savedVx;
        target.vy = savedVy;
        target.motionState = savedMotionState;
        target.motionTimer = savedMotionTimer;
        if (target.attributes[0] == 7) {
            target.changeState((byte) 9, source);
        }
    }

    private static void releaseTileCache() {
        cachedFrameSet = null;
        terrainCodes = null;
    }

    private static void releaseCellData() {
        if (cellFrames != null) {
            cellFrames = null;
            cellTransforms = null;
            terrainCodes = null;
        }
    }

    /**
     * tile is a flat map index; the column times tileWidth gives the x position.
     */
    static int columnToX(int tile) {
        return tile % mapColumns * tileWidth;
    }

    /**
     * The row of the flat index times tileHeight gives the y position.
     */
    static int rowToY(int tile) {
        return tile / mapColumns * tileHeight;
    }

    /**
     * x and y are in 8.8 fixed point; only indices past the end are clamped, to the last tile.
     */
    static int tileIndexAt(int x, int y) {
        return (x / tileWidth >> 8) + (y / tileHeight >> 8) * mapColumns >= tileIndices.length ? tileIndices.length - 1 : (x / tileWidth >> 8) + (y / tileHeight >> 8) * mapColumns;
    }

    static int tileTypeAt(int x, int y) {
        return tileIndices[tileIndexAt(x, y)] & 31;
    }

    /**
     * Returns the two-bit terrain code of the 8-pixel cell under a fixed-point position; anything
     * outside the map counts as 3.
     */
    static int terrainAt(int x, int y) {
        if (x < 0 || y < 0) {
            return 3;
        }
        int cellX = (x >> 8) / 8;
        int cellY = (y >> 8) / 8;
        if (cellX >= tileCellsWide * mapColumns || cellY >= tileCellsHigh * mapRows) {
            return 3;
        }
        // The tile's type selects a block of tileCells cells in terrainCodes, and the cell's offset
        // inside the tile is added.
        int tile = cellX / tileCellsWide + cellY / tileCellsHigh * mapColumns;
        int cell = (tileIndices[tile] & 31) * tileCells;
        cell += cellX % tileCellsWide + cellY % tileCellsHigh * tileCellsWide;
        // two bits per cell, four cells per byte
        return terrainCodes[cell / 4] >> (3 - (cell & 3) << 1) & 3;
    }

    /**
     * Updates one bucket's actors in two passes over its ring: first those with flag 1024, then
     * the rest.
     */
    private static void updateBuckets(int bucket) {
        int head;
        if ((head = bucketHeads[bucket]) == 0) {
            return;
        }
        Sprite2 actor;
        int node = head;
        do {
            if (((actor = actors[node]).flags & 1024) == 1024) {
                // While this condition holds for bucket 1, each update is preceded by nextState
                // and followed by checkTileColor.
                if (fontLoaded && menuIndex == 0 && bucket == 1 && keyStates[6] > 0 && !gameOver2 && player.chargeTime >= boxY) {
                    nextState();
                    actor.update();
                    checkTileColor(actor);
                } else {
                    actor.update();
                }
            }
        } while ((node = bucketLinks[node] & 255) != head);
        node = head;
        do {
            actor = actors[node];
            // The player without flag 1024 is updated here only when flag 256 is clear and
            // fontLoaded is not set, and it never receives the commanded setting.
            if (actor == player && (player.flags & 1024) != 1024) {
                if ((player.flags & 256) == 0 && !fontLoaded) {
                    player.update();
                }
            } else if ((actor.flags & 1024) == 0) {
                if (fontLoaded && menuIndex == 0 && bucket == 1 && keyStates[6] > 0 && !gameOver2 && player.chargeTime >= boxY) {
                    nextState();
                    actor.update();
                    checkTileColor(actor);
                } else {
                    if (currentCommand == 3) {
                        actor.commanded = true;
                    } else {
                        actor.commanded = false;
                    }
                    actor.update();
                }
            }
        } while ((node = bucketLinks[node] & 255) != head);
        // Same condition as in the passes; it uses up one charge: it notifies the cursor actor or
        // marks the box centre, clears the charge, and ends the game once baseFrame reaches 0.
        if (fontLoaded && bucket == 1 && menuIndex == 0 && keyStates[6] > 0 && !gameOver2 && player.chargeTime >= boxY) {
            if (cursorSprite != null) {
                cursorSprite.sendEvent(10246, player);
            } else {
                addNotice(cameraX + shakeX + boxPixelW / 2, cameraY + shakeY + boxPixelH / 2, 0);
            }
            --baseFrame;
            player.chargeTime = 0;
            if (baseFrame == 0) {
                gameOver2 = true;
            }
            hitFlashTimer = 24;
            player.vx = 0;
            player.vy = 0;
            dirtyFlags |= 4;
        }
    }

    private static void clearBuckets() {
        bucketLinks = null;
        actors = null;
    }

    // Each link holds the previous node in the high byte and the next node in the low byte;
    // free slots are chained through freeNode.
    static byte addToBucket(byte bucket, Sprite2 actor) {
        // A full pool returns 0, which removeFromBucket treats as no node.
        if (freeNode == 0) {
            return 0;
        }
        int node = freeNode;
        freeNode = bucketLinks[node];
        actors[node] = actor;
        int head;
        if ((head = bucketHeads[bucket]) != 0) {
            int depth = actor.pixelY();
            int next = head;
            // keep the ring ordered by depth
            do {
                // The new node goes before the first actor that is at least as low on screen; if
                // none is, the walk returns to head and the node is placed last.
                if (actors[next].pixelY() >= depth) {
                    if (next == head) {
                        bucketHeads[bucket] = node;
                    }
                    break;
                }
            } while ((next = bucketLinks[next] & 255) != head);
            int prev = bucketLinks[next] >>> 8;
            bucketLinks[prev] = bucketLinks[prev] & 0xff00 | node;
            bucketLinks[next] = node << 8 | bucketLinks[next] & 255;
            bucketLinks[node] = prev << 8 | next;
        } else {
            bucketHeads[bucket] = node;
            bucketLinks[node] = node << 8 | node;
        }
        return (byte) node;
    }

    /**
     * Moves a node after its actor's y has changed, walking only in the direction the order is
     * broken; it does nothing when the previous and next nodes are the same.
     */
    private static void reorderBucketNode(byte bucket, byte node) {
        int links;
        int next = (links = bucketLinks[node]) & 255;
        int prev;
        if ((prev = links >>> 8) == next) {
            return;
        }
        int nodeY = actors[node].y;
        int head = bucketHeads[bucket];
        if (node != head && actors[prev].y > nodeY) {
            // unlink, then walk backwards to the new place
            bucketLinks[prev] = bucketLinks[prev] & 0xff00 | next;
            bucketLinks[next] = prev << 8 | bucketLinks[next] & 255;
            for (; actors[prev].y > nodeY; prev = bucketLinks[prev] >>> 8) {
                // Reaching the head means the node is the new topmost, so it becomes head and is
                // linked in after the old tail.
                if (prev == head) {
                    bucketHeads[bucket] = node;
                    prev = bucketLinks[prev] >>> 8;
                    break;
                }
            }
            int after = bucketLinks[prev] & 255;
            bucketLinks[prev] = bucketLinks[prev] & 0xff00 | node;
            bucketLinks[after] = node << 8 | bucketLinks[after] & 255;
            bucketLinks[node] = prev << 8 | after;
            return;
        }
        if (next != head && actors[next].y < nodeY) {
            // unlink, then walk forwards to the new place
            bucketLinks[prev] = bucketLinks[prev] & 0xff00 | next;
            bucketLinks[next] = prev << 8 | bucketLinks[next] & 255;
            // If the head node moves forward, head passes to its successor first so the walk can
            // detect wrap-around.
            if (node == bucketHeads[bucket]) {
                bucketHeads[bucket] = next;
                head = next;
            }
            // Stops before the first actor not above the node, or at head after a full lap, which
            // places the node last.
            while (actors[next].y < nodeY && (next = bucketLinks[next] & 255) != head) {
            }
            int before = bucketLinks[next] >>> 8;
            bucketLinks[before] = bucketLinks[before] & 0xff00 | node;
            bucketLinks[next] = node << 8 | bucketLinks[next] & 255;
            bucketLinks[node] = before << 8 | next;
        }
    }

    /**
     * A negative bucket or node 0 means the actor was never added, so nothing is done.
     */
    static void removeFromBucket(byte bucket, byte node) {
        if (bucket < 0 || node == 0) {
            return;
        }
        int links;
        int next = (links = bucketLinks[node]) & 255;
        int prev;
        // A node that links to itself is the only member, so the bucket becomes empty.
        if ((prev = links >>> 8) == node) {
            bucketHeads[bucket] = 0;
        } else {
            bucketLinks[prev] = bucketLinks[prev] & 0xff00 | next;
            bucketLinks[next] = prev << 8 | bucketLinks[next] & 255;
            if (node == bucketHeads[bucket]) {
                bucketHeads[bucket] = next;
            }
        }
        // The freed node is pushed onto the free chain for reuse by addToBucket.
        bucketLinks[node] = freeNode;
        freeNode = node;
    }

    /**
     * Creates the 136x168 image on first use; unless clipMinX is 1, it paints one pixel per cell
     * of each tile pattern, coloured by its terrain code.
     */
    private static void buildMinimap() {
        if (maskImage == null) {
            maskImage = Image.createImage(136, 168);
            backBuffer = maskImage.getGraphics();
        }
        if (clipMinX != 1) {
            // Scales fit the whole map into 128 by 108 pixels; for example, 64 cells across gives
            // 512, which is capped to 256.
            minimapScaleX = 32768 / (mapColumns * tileCellsWide);
            minimapScaleY = 27648 / (mapRows * tileCellsHigh);
            if (minimapScaleX > 256) {
                minimapScaleX = 256;
            }
            if (minimapScaleY > 256) {
                minimapScaleY = 256;
            }
            int tilesPerRow = 136 / tileCellsWide;
            for (int tile = 0; tile < cellFrames.length / tileCells; ++tile) {
                int left = tile % tilesPerRow * tileCellsWide;
                int top = tile / tilesPerRow * tileCellsHigh;
                for (int cellX = 0; cellX < tileCellsWide; ++cellX) {
                    for (int cellY = 0; cellY < tileCellsHigh; ++cellY) {
                        int cell = cellFrames[tile * tileCells + cellX + cellY * tileCellsWide] & 255;
                        backBuffer.setColor(terrainColors[terrainCodes[cell / 4] >> (3 - (cell & 3) << 1) & 3]);
                        backBuffer.fillRect(left + cellX * minimapScaleX / 256, top + cellY * minimapScaleY / 256, 1, 1);
                    }
                }
            }
        }
        // Invalidating the cached cell makes updateViewport repaint the whole view next.
        cachedTileX = -1;
        cachedTileY = -1;
    }

    /**
     * Paints the half-open cell rectangle, clipped to the map's far edges; an empty rectangle
     * paints nothing.
     */
    private static void repaintRegion(int fromColumn, int fromRow, int toColumn, int toRow) {
        if (toColumn > mapColumns * tileCellsWide) {
            toColumn = mapColumns * tileCellsWide;
        }
        if (toRow > mapRows * tileCellsHigh) {
            toRow = mapRows * tileCellsHigh;
        }
        if (fromColumn == toColumn || fromRow == toRow) {
            return;
        }
        backBuffer.setClip(0, 0, 136, 168);
        for (int column = fromColumn; column < toColumn; ++column) {
            for (int row = fromRow; row < toRow; ++row) {
                drawMapCell(column, row);
            }
        }
    }

    /**
     * Keeps backBuffer matching the camera, repainting only the cells that became visible since
     * the last call.
     */
    private static void updateViewport() {
        if (fontLoaded) {
            int firstColumn = (spotX + cameraCenterX) / 8;
            int firstRow = (spotY + cameraCenterY) / 8;
            // Covers boxW pixels plus a cell of slack on each side; for example, boxW 32 gives 5
            // cells square.
            int span = (boxW - 1) / 8 + 2;
            for (int column = firstColumn; column < firstColumn + span; ++column) {
                for (int row = firstRow; row < firstRow + span; ++row) {
                    if (column >= 0 && row >= 0) {
                        drawMapCell(column, row);
                    }
                }
            }
            return;
        }
        // clipMinY remembers the last clipMinX handled, so a change triggers exactly one rebuild.
        if (clipMinX != clipMinY) {
            cachedTileX = -1;
            cachedTileY = -1;
            buildMinimap();
            clipMinY = clipMinX;
        }
        if (clipMinX == 22) {
            return;
        }
        int viewX = cameraCenterX;
        int viewY = cameraCenterY;
        int column = viewX / 8;
        int row = viewY / 8;
        // The previous camera cell comes from the stored pixel position.
        int lastColumn = drawnX / 8;
        int lastRow = drawnY / 8;
        if (column == cachedTileX && row == cachedTileY) {
            drawnX = viewX;
            drawnY = viewY;
            return;
        }
        // No cached view, or a move of a full view (17 by 21 cells of 8 pixels, the 136x168
        // image), needs a full repaint.
        if (cachedTileX == -1 && cachedTileY == -1 || Math.abs(column - lastColumn) >= 17 || Math.abs(row - lastRow) >= 21) {
            repaintRegion(column, row, column + 17, row + 21);
        } else {
            // only the strips uncovered by the scroll are repainted
            int startColumn = viewX >= drawnX ? lastColumn : column;
            int startRow = viewY >= drawnY ? lastRow : row;
            int otherColumn = column + lastColumn - startColumn;
            int otherRow = row + lastRow - startRow;
            int fromColumn = drawnX < viewX ? startColumn + 17 : startColumn;
            int toColumn = fromColumn - startColumn + otherColumn;
            // A pixel move within the same cell still repaints the edge column on the side of
            // travel.
            if (fromColumn == toColumn) {
                if (viewX > drawnX) {
                    --fromColumn;
                } else if (viewX < drawnX) {
                    ++toColumn;
                }
            }
            int fromRow = drawnY <= viewY ? otherRow : startRow;
            // First the uncovered columns over the full new height, then the uncovered rows across
            // the remaining columns.
            repaintRegion(fromColumn, fromRow, toColumn, fromRow + 21);
            int stripTop = drawnY < viewY ? startRow + 21 : startRow;
            int stripBottom = drawnY < viewY ? otherRow + 21 : otherRow;
            if (stripTop == stripBottom) {
                if (viewY > drawnY) {
                    --stripTop;
                } else if (viewY < drawnY) {
                    ++stripBottom;
                }
            }
            repaintRegion(otherColumn, stripTop, startColumn + 17, stripBottom);
        }
        // The cell and pixel position are stored so the next call repaints only the difference.
        cachedTileX = column;
        cachedTileY = row;
        drawnX = viewX;
        drawnY = viewY;
    }

}
