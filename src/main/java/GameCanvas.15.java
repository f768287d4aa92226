/*
 * Holds the game's shared state in static fields and runs scripted events, targeting, a round
 * scope view and pooled entity lists on a 128 by 160 screen. Entities are taken from a fixed pool
 * by spawn and kept in five doubly linked lists. updateEntities walks those lists on each tick to
 * update entities, count visible ones and despawn those too far away or outside active areas.
 * runScript and endScript each act only while scriptResult is 0, and both finish in
 * resetTargeting, which clears marks, leaves scope mode and sets every dirtyFlags bit. Positions
 * use 8 fractional bits, so values are shifted by 8 between pixel and position units.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static byte[] soundData;

    private static byte[] textData;

    private static byte[] cursorValues;

    private static byte[] tileData;

    /**
     * Indexed by list number; updateEntities compares squared distances against these per-list
     * limits.
     */
    private static int[] despawnDistances;

    private static byte[] mapData;

    private static int keyState;

    private static int keyPressed;

    private static int textCount;

    private static int frameCount;

    private static int loadStep;

    private static int loadTotal;

    private static int menuSelection;

    private static int menuTop;

    private static String loadingText;

    private static int score;

    private static int highScore;

    static Graphics graphics;

    private static long startTime;

    private static long frameTime;

    private static long pauseTime;

    static int[][] spawnPoints;

    static int[][] zoneRects;

    /**
     * Rows are chosen by the low 5 bits of areaWaypointSet; each waypoint uses four shorts: x, y,
     * packed size, direction.
     */
    private static short[][] waypointTable;

    /**
     * Each route step takes three bytes; targetRouteStep reads the row at step+1 and the column at
     * step+2.
     */
    static byte[][] routes;

    private static byte[] levelData;

    static boolean enemyVisible;

    static Sprite[] sprites;

    static int selectedIndex;

    static int screenOffsetX;

    static int screenOffsetY;

    private static int redrawCounter;

    public static boolean freezeDespawn;

    private static Graphics savedGraphics;

    static Sprite2 player;

    static byte level;

    static byte eventType;

    static byte eventParam;

    static short eventTimer;

    static int menuIndex;

    private static int menuOffset;

    static boolean firstRun;

    static boolean cutscene;

    static boolean viewChanged;

    static boolean gameOver;

    static int area;

    /**
     * Four area ids; an entity whose origin names none of them is despawned.
     */
    private static int[] activeAreas;

    /**
     * Bit mask; resetTargeting sets all eight bits, and menu reset sets 0x10.
     */
    public static int dirtyFlags;

    static boolean showZones;

    private static short[][] scripts;

    static int pendingScript;

    private static int tutorialStep;

    private static int targetX;

    private static int targetY;

    private static int targetWidth;

    private static int targetHeight;

    private static int targetDir;

    private static int prevTargetX;

    private static int prevTargetY;

    private static int prevTargetWidth;

    private static int prevTargetHeight;

    static boolean targeting;

    static boolean demoMode;

    static boolean scopeMode;

    private static int routeIndex;

    private static byte routeStep;

    private static int messageDelay;

    private static int targetIndex;

    private static int targetAnim;

    static Sprite2 focus;

    static int trackedCount;

    static final Sprite2[] tracked;

    private static byte[] trackedHealth;

    private static String titleText;

    private static String messageText;

    private static int messageScroll;

    static String subtitleText;

    /**
     * 0 means a script may start; runScript and endScript move it away from 0 so only the first of
     * them acts.
     */
    private static int scriptResult;

    private static int scriptBank;

    /**
     * Two bits of state per script, four scripts per byte: 0 cleared, 1 set by opcode 3, 2 marks a
     * script as run.
     */
    private static byte[] scriptFlags;

    private static final byte[] unlocked;

    private static boolean showMessage;

    static int viewX;

    static int viewY;

    private static int viewWidth;

    private static int viewHeight;

    private static int bobVelocity;

    private static int bobOffset;

    /**
     * Fixed-point copies of viewX and friends (pixels shifted left by 8), used against entity
     * positions.
     */
    private static int viewXFixed;

    private static int viewYFixed;

    private static int viewWidthFixed;

    private static int viewHeightFixed;

    private static byte targetZoom;

    private static byte zoom;

    private static byte zoomRate;

    private static short markX;

    private static short markY;

    private static boolean blinkOn;

    private static Image lensMask;

    private static Sprite2 hitTarget;

    /**
     * One-int buffer for reading back the lens centre pixel.
     */
    private static int[] pixelBuffer;

    /**
     * Stack of free entities; poolSize is the number still available at the front.
     */
    private static final Sprite2[] pool;

    private static int poolSize;

    /**
     * Heads of five doubly linked entity lists joined through next and prev.
     */
    static final Sprite2[] lists;

    private static int[] listCounts;

    private static int[] visibleCounts;

    /**
     * Counts down by 125 per updateEntities call; despawn checks run only when it reaches 0 or
     * below.
     */
    private static int despawnTimer;

    private static int cursorCol;

    private static int cursorRow;

    private static int cursorValue;

    static byte[] areaWaypointSet;

    private static Image lensImage;

    static Graphics lensGraphics;

    private static int lastLensX;

    private static int lastLensY;

    static int cameraX;

    static int cameraY;

    private static void runScript() {
        if (scriptResult == 0) {
            // The script is fetched before pendingScript is cleared below, and the event lookup
            // also reads pendingScript first, so this order must stay.
            short[] script = scripts[pendingScript];
            int bit;
            // The flag position counts 30 scripts per bank. For example, pendingScript 5 in bank 1
            // gives bit 35, byte 8 and shift 6, so the run state 2 sets 0x80 in that byte.
            int index = (bit = pendingScript + scriptBank * 30) / 4;
            // each script keeps a 2-bit state; 2 marks it as run
            scriptFlags[index] &= ~(3 << (bit % 4 << 1));
            scriptFlags[index] |= 2 << (bit % 4 << 1);
            scriptResult = 1;
            // This holds only for script 0 of bank 0; it loads the event from bytes 6 and 5 of the
            // level's 11-byte row in levelData.
            if (pendingScript == 0 && index == 0) {
                eventType = levelData[level * 11 + 6];
                eventParam = levelData[level * 11 + 5];
            }

            pendingScript = -1;
            messageText = "";
            showMessage = true;

            // each command starts with its length, followed by its opcode and arguments
            short length;
            // i is already at the opcode when length is added, so length counts the opcode plus
            // its arguments. For example, [2, 3, 7, ...] runs opcode 3 with argument 7, and the
            // next command starts at index 3. Unknown opcodes are skipped by the same length.
            for (int i = 0; i < script.length; i += length) {
                length = script[i];
                i++;
                switch (script[i]) {
                    case 0:
                        setScriptValue(6, script[i + 1], false);
                        // Overrides the 1 set above, so the argument becomes the script result.
                        scriptResult = script[i + 1];
                        break;
                    case 2: {
                        short value = script[i + 1];
                        setScriptValue(value, 1, true);
                        break;
                    }
                    case 3: {
                        short value = script[i + 1];
                        // Sets the 2-bit state of the script numbered by the argument to 1, using
                        // the same byte and shift scheme as above.
                        scriptFlags[value / 4] &= ~(3 << (value % 4 << 1));
                        scriptFlags[value / 4] |= 1 << (value % 4 << 1);
                        break;
                    }
                    case 4: {
                        short value = script[i + 1];
                        // Clears the 2-bit state of the given script back to 0.
                        scriptFlags[value / 4] &= ~(3 << (value % 4 << 1));
                        break;
                    }
                    case 5:
                        unlocked[script[i + 1]] = 1;
                        // The area is refreshed at the player's current cell so the unlocked entry
                        // takes effect at once.
                        refreshArea(area, cellAt(player.x, player.y));
                        break;
                    case 6:
                        menuOffset = 0;
                        menuIndex = 0;
                        dirtyFlags |= 0x10;
                        break;
                    case 7:
                        showZones = script[i + 1] > 0;
                        refreshZones(true);
                        break;
                    case 8:
                        showMessage = false;
                        break;
                    default:
                        break;
                }
            }

            // Both script paths set the same delay before targeting is reset.
            messageDelay = 1500;
            resetTargeting();
        }

    }

    static void endScript() {
        // Acts only if runScript has not already taken this script; -1 marks it as ended instead.
        if (scriptResult == 0) {
            scriptResult = -1;
            messageDelay = 1500;
            titleText = "";
            subtitleText = "";
            messageText = "";
            messageScroll = 0;
            resetTargeting();
            // The two blocks exclude each other through firstRun; both start event 56 with a
            // 100-tick timer but pass a different flag to beginSequence.
            if (tutorialStep == 0 && level == 0 && firstRun && player.stats[0] > 0) {
                applyEffect(player.params[10], player.params[9]);
                eventType = 0;
                eventParam = 56;
                startEvent(true);
                eventTimer = 100;
                beginSequence(true);
            }

            if (pendingScript == 0 && level == 0 && !firstRun && !player.isDisabled() && player.stats[0] > 0) {
                eventType = 0;
                eventParam = 56;
                startEvent(true);
                eventTimer = 100;
                beginSequence(false);
            }
        }

    }

    private static void resetTargeting() {
        // Only lists 0 to 3 are scanned; list 4 keeps its 0x800 marks.
        for (int listIndex = 0; listIndex < 4; listIndex++) {
            for (Sprite2 entity = lists[listIndex]; entity != null; entity = entity.next) {
                if ((entity.flags & 0x800) != 0) {
                    entity.flags &= ~0x800;
                    entity.tag = -1;
                }
            }
        }

        focus = null;
        targetIndex = -1;
        targeting = false;
        selectedIndex = 0;
        // In demo mode the cursor keeps its position and value.
        if (!demoMode) {
            cursorCol = 3;
            cursorRow = 2;
            cursorValue = cursorValues[menuIndex];
        }

        if (scopeMode) {
            // scopeMode is cleared before setView so that setView takes its non-scope branch,
            // which restores the saved Graphics and the full clip.
            scopeMode = false;
            setView(0, 0, 0, 0, 0, 0, 0, 0);
            // The offsets are half of 32768 and 40960, the extents used elsewhere for the camera
            // area.
            centerCamera(player.x - 16384, player.y - 20480);
            removeOverlapping(player);
        }

        dirtyFlags = 255;
    }

    private static void targetWaypoint(int areaIndex, int waypoint) {
        // The old rectangle is kept and targetAnim restarted whenever a new target is chosen.
        prevTargetX = targetX;
        prevTargetY = targetY;
        prevTargetWidth = targetWidth;
        prevTargetHeight = targetHeight;
        targetAnim = 0;
        targetX = waypointX(areaIndex, waypoint);
        targetY = waypointY(areaIndex, waypoint);
        // The third short packs the width in its low byte and the height in its high byte. For
        // waypoint 3 the four values are at indexes 12 to 15.
        targetWidth = waypointTable[areaWaypointSet[areaIndex] & 0x1f][(waypoint << 2) + 2] & 0xff;
        targetHeight = waypointTable[areaWaypointSet[areaIndex] & 0x1f][(waypoint << 2) + 2] >> 8 & 0xff;
        // The direction is the low byte; any value other than 255 is scaled by 4, so 2 becomes 8,
        // matching the 0, 4, 8, 12 used in targetRouteStep.
        if ((targetDir = waypointTable[areaWaypointSet[areaIndex] & 0x1f][(waypoint << 2) + 3] & 0xff) != -1 && targetDir != 255) {
            targetDir <<= 2;
        }

    }

    private static void targetRouteStep() {
        prevTargetX = targetX;
        prevTargetY = targetY;
        prevTargetWidth = targetWidth;
        prevTargetHeight = targetHeight;
        targetAnim = 0;
        // 42 is the route box size, and 5376 is 21 shifted left by 8, so subtracting it centres
        // the box on the tile position.
        targetWidth = 42;
        targetHeight = 42;
        byte column = routes[routeIndex][routeStep + 2];
        byte row = routes[routeIndex][routeStep + 1];
        targetX = Sprite2.tileToX(column, row) - 5376;
        targetY = Sprite2.tileToY(column, row) - 5376;
        targetDir = -1;
        // A direction is set only if a next step exists; the last step keeps -1.
        if (routeStep + 3 < routes[routeIndex].length) {
            byte nextColumn = routes[routeIndex][routeStep + 3 + 2];
            byte nextRow = routes[routeIndex][routeStep + 3 + 1];
            // Only the sign of the move to the next step is kept; a horizontal move takes priority
            // over a vertical one.
            int stepX = Sprite2.tileToX(nextColumn, nextRow) - 5376 - targetX > 0 ? 1
                    : Sprite2.tileToX(nextColumn, nextRow) - 5376 - targetX == 0 ? 0 : -1;
            int stepY = Sprite2.tileToY(nextColumn, nextRow) - 5376 - targetY > 0 ? 1
                    : Sprite2.tileToY(nextColumn, nextRow) - 5376 - targetY == 0 ? 0 : -1;
            // point towards the next step of the route
            if (stepX == 1) {
                targetDir = 0;
                return;
            }

            if (stepX == -1) {
                targetDir = 8;
                return;
            }

            if (stepY == -1) {
                targetDir = 4;
                return;
            }

            if (stepY == 1) {
                targetDir = 12;
            }
        }

    }

    static int waypointX(int areaIndex, int waypoint) {
        // The table value and the area offset are each in pixels and are shifted into position
        // units before being added.
        return (waypointTable[areaWaypointSet[areaIndex] & 0x1f][waypoint << 2] << 8) + (areaOffsetX(areaIndex) << 8);
    }

    static int waypointY(int areaIndex, int waypoint) {
        return (waypointTable[areaWaypointSet[areaIndex] & 0x1f][(waypoint << 2) + 1] << 8) + (areaOffsetY(areaIndex) << 8);
    }

    private static int waypointWidth(int areaIndex, int waypoint) {
        return waypointTable[areaWaypointSet[areaIndex] & 0x1f][(waypoint << 2) + 2] & 0xff;
    }

    private static int waypointHeight(int areaIndex, int waypoint) {
        return waypointTable[areaWaypointSet[areaIndex] & 0x1f][(waypoint << 2) + 2] >> 8 & 0xff;
    }

    private static void targetFocus() {
        if (focus != null) {
            targetX = focus.centerX();
            targetY = focus.centerY();
            // The size comes from stats 4 and 5 in position units; the width and height are stored
            // in pixels, while the corner stays in position units, offset by half the size.
            targetWidth = focus.stats[4] >> 8;
            targetHeight = focus.stats[5] >> 8;
            targetX -= focus.stats[4] / 2;
            targetY -= focus.stats[5] / 2;
        }

    }

    private static void removeOverlapping(Sprite2 entity) {
        Sprite2 next;
        // next is read before any despawn so the walk can go on after other is unlinked.
        for (Sprite2 other = lists[3]; other != null; other = next) {
            next = other.next;
            if (entity != other && entity.intersects(other)) {
                // The player gets state 2 before it is despawned.
                if (other == player) {
                    player.setState(2, null);
                }

                despawn(3, other);
            }
        }

    }

    public static void untrack(Sprite2 entity) {
        for (int i = 0; i < trackedCount; i++) {
            if (entity == tracked[i]) {
                // Later entries shift down one place to keep the array packed, and the freed last
                // slot is set to null.
                for (int j = i + 1; j < trackedCount; j++) {
                    tracked[j - 1] = tracked[j];
                }

                trackedCount--;
                tracked[trackedCount] = null;
            }
        }

    }

    private static void despawnTracked() {
        for (int i = 0; i < trackedCount; i++) {
            if (tracked[i] != null) {
                despawn(2, tracked[i]);
                // i steps back so the same slot is checked again; after an entry is removed and
                // the rest shift down, that slot holds the next tracked entity.
                i--;
            }
        }

    }

    private static void updateTrackedHealth() {
        if (demoMode) {
            return;
        }
        for (int i = 0; i < 1; i++) {
            if (tracked[0] != null) {
                // Only the first tracked entity's stat 0 is copied, cut to a byte; an empty slot
                // reads as 0.
                trackedHealth[0] = (byte) tracked[0].stats[0];
            } else {
                trackedHealth[0] = 0;
            }
        }
    }

    private static void setView(int x, int y, int width, int height, int zoomLevel, int rate, int newMarkX, int newMarkY) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
        // Both pixel and fixed-point forms are stored so that later code can use either without
        // converting.
        viewXFixed = x << 8;
        viewYFixed = y << 8;
        viewWidthFixed = width << 8;
        viewHeightFixed = height << 8;
        zoom = targetZoom = (byte) zoomLevel;
        zoomRate = (byte) rate;
        markX = (short) newMarkX;
        markY = (short) newMarkY;
        viewChanged = false;
        bobOffset = 0;
        bobVelocity = 0;
        if (scopeMode) {
            // build a round mask: the inside of the circle becomes transparent
            int[] pixels = new int[width * height];
            lensGraphics.setColor(0);
            lensGraphics.fillRect(0, 0, width, height);
            lensGraphics.setColor(16776960);
            lensGraphics.fillArc(0, 0, width, height, 0, 360);
            int displayColor = lensGraphics.getDisplayColor(16776960);
            lensImage.getRGB(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < width * height; i++) {
                if ((pixels[i] & 0xffffff) == displayColor) {
                    pixels[i] = 16777215;
                }
            }
            lensMask = Image.createRGBImage(pixels, width, height, true);
            // The clip leaves out the bottom 14 rows of the 160-row screen, while the whole screen
            // is cleared to black.
            setClip(graphics, 0, 0, 128, 146);
            graphics.setColor(0);
            fillArea(graphics, 0, 0, 128, 160);
        } else {
            lensMask = null;
            if (savedGraphics != null) {
                graphics = savedGraphics;
                savedGraphics = null;
            }
            setClip(graphics, 0, 0, 128, 160);
            // Leaving scope mode restores any saved Graphics and sets redrawCounter to 10.
            redrawCounter = 10;
        }
        // Reset to -1 so that no earlier lens position carries over into the new view.
        lastLensX = -1;
        lastLensY = -1;
    }

    private static void drawMarkers(boolean outside, int color) {
        for (int listIndex = 2; listIndex <= 3; listIndex++) {
            for (Sprite2 entity = lists[listIndex]; entity != null; entity = entity.next) {
                // Only marked entities other than the player in lists 2 and 3 get markers; dx and
                // dy are their pixel offsets from the lens centre.
                if ((entity.flags & 0x800) == 2048 && entity != player) {
                    int entityX = entity.centerX();
                    int entityY = entity.centerY();
                    int lensCenterX = cameraX + viewXFixed + viewWidthFixed / 2;
                    int lensCenterY = cameraY + viewYFixed + viewHeightFixed / 2;
                    int dx = entityX - lensCenterX >> 8;
                    int dy = entityY - lensCenterY >> 8;
                    int markerX = viewWidth / 2 + dx;
                    int markerY = viewHeight / 2 + dy;
                    int radiusX = viewWidth / 2;
                    int radiusY = viewHeight / 2;
                    // The circle test compares the squared distance with radiusX times radiusY. A
                    // flags value of 2048 under mask 0x1800 means bit 0x800 is set and 0x1000 is
                    // clear.
                    if (!outside && dx * dx + dy * dy <= radiusX * radiusY && (entity.flags & 0x1800) == 2048) {
                        if (blinkOn) {
                            sprites[1].draw(lensGraphics, 3, 0, markerX, markerY - 8 + (bobOffset >> 8), 0, 0, 0);
                        }
                    } else if (outside && dx * dx + dy * dy > radiusX * radiusY && entityX > cameraX && entityX < cameraX + 65536
                            && entityY > cameraY && entityY < cameraY + 81920 && blinkOn && (entity.flags & 0x1800) == 2048) {
                        // arrow at the lens border pointing towards the marked target
                        int originX = 0 + viewX / 2 + radiusX;
                        int originY = viewY / 2 + radiusY + 12;
                        int total = Math.abs(dx) + Math.abs(dy);
                        // The direction is scaled so that the absolute values add up to about 100.
                        // For example, dx 30 and dy -10 give dirX 75 and dirY -25.
                        int dirY = dy * 100 / total;
                        int dirX = dx * 100 / total;
                        int length;
                        if ((length = Math.abs(dirX) + Math.abs(dirY)) == 0) {
                            length = 1;
                        }
                        // Continuing that example, length is 100, shadowX is 49/101 = 0 and
                        // shadowY is 150/101 = 1, so the shadow is shifted one pixel down.
                        int shadowX = ((Math.abs(dirY) << 1) - 1) / (length + 1);
                        int shadowY = (Math.abs(dirX) << 1) / (length + 1);
                        int squareX = dirX * Math.abs(dirX);
                        int squareY = dirY * Math.abs(dirY);
                        int squareSum;
                        if ((squareSum = Math.abs(squareX) + Math.abs(squareY)) == 0) {
                            squareSum = 1;
                        }
                        // Mixing the squared-weight vector with the linear one gives a vector of
                        // roughly length 100. In the example, curveX is 119 and curveY is -39,
                        // blend is (194, -64), and unit is (97, -32).
                        int curveX = dirX * 100 * length / (squareSum + 1);
                        int curveY = dirY * 100 * length / (squareSum + 1);
                        int blendX = curveX + dirX * 100 / length;
                        int blendY = curveY + dirY * 100 / length;
                        int unitX = blendX / 2;
                        int unitY = blendY / 2;
                        graphics.setColor(color);
                        // Thirteen strokes side by side, each shortened by the distance from the
                        // middle, fill a wedge just outside the lens radius; each stroke is drawn
                        // first shifted as a shadow and then in place.
                        for (int offset = -6; offset < 7; offset++) {
                            int extent = 6 - Math.abs(offset);
                            int startX = originX + (-(unitY * offset) / 2 + unitX * (radiusX + 5)) / 100;
                            int startY = originY + (unitX * offset / 2 + unitY * (radiusY + 5)) / 100;
                            int endX = originX + (-(unitY * offset) / 2 + unitX * (radiusX + 5 + extent)) / 100;
                            int endY = originY + (unitX * offset / 2 + unitY * (radiusY + 5 + extent)) / 100;
                            drawLine(graphics, startX + shadowX, startY + shadowY, endX + shadowX, endY + shadowY);
                            drawLine(graphics, startX, startY, endX, endY);
                        }
                        // The mask stops each channel's low bit from spilling into the next
                        // channel when shifted, so each channel is halved. For example, 0xFF8040
                        // becomes 0x7F4020.
                        graphics.setColor((color & 0xfefefe) >> 1);
                        int leftX = originX + (-(unitY * -7) / 2 + unitX * (radiusX + 5)) / 100;
                        int leftY = originY + (unitX * -7 / 2 + unitY * (radiusY + 5)) / 100;
                        int rightX = originX + (-(unitY * 7) / 2 + unitX * (radiusX + 5)) / 100;
                        int rightY = originY + (unitX * 7 / 2 + unitY * (radiusY + 5)) / 100;
                        // The outline tip is 13 pixels past the radius, and the base corners are 7
                        // steps either side of the axis.
                        int tipX = originX + unitX * (radiusX + 5 + 8) / 100;
                        int tipY = originY + unitY * (radiusY + 5 + 8) / 100;
                        drawLine(graphics, tipX, tipY, leftX, leftY);
                        drawLine(graphics, tipX, tipY, rightX, rightY);
                        drawLine(graphics, tipX + shadowX, tipY + shadowY, leftX + shadowX, leftY + shadowY);
                        drawLine(graphics, tipX + shadowX, tipY + shadowY, rightX + shadowX, rightY + shadowY);
                    }
                }
            }
        }
    }

    private static void drawLensCenter() {
        lensGraphics.setColor(16711680);
        // A zero-length line paints just the single red centre pixel that checkLensHit later reads
        // back.
        drawLine(lensGraphics, viewWidth / 2, viewHeight / 2, viewWidth / 2, viewHeight / 2);
    }

    private static void checkLensHit(Sprite2 candidate) {
        // the lens center was painted red; any other colour there means something covers it
        lensImage.getRGB(pixelBuffer, 0, 1, viewWidth / 2, viewHeight / 2, 1, 1);
        int red = lensGraphics.getDisplayColor(16711680);
        // Both reference colours go through getDisplayColor so that they match what the lens image
        // actually stores.
        int grey = lensGraphics.getDisplayColor(6579300);
        int pixel;
        if ((pixel = pixelBuffer[0] & 0xffffff) != red && pixel != grey) {
            hitTarget = candidate;
        }
    }

    private static void updateEntities() {
        enemyVisible = false;
        // Starting from 300, the timer passes 175 and 50 and reaches -75, so despawn checks run on
        // every third call before the reset at the end.
        despawnTimer -= 125;
        visibleCounts[0] = 0;
        visibleCounts[1] = 0;
        for (int listIndex = 0; listIndex < 5; listIndex++) {
            Sprite2 next;
            for (Sprite2 entity = lists[listIndex]; entity != null; entity = next) {
                // next is saved first because update or despawn may unlink the entity.
                next = entity.next;
                entity.update();
                if ((entity.flags & 0x20) != 0 && entity.params[0] != 6 && entity.params[0] != 4 && !cutscene && !gameOver) {
                    // Entities with flag 0x20 are counted, except those whose params[0] is 6 or 4;
                    // type 9 goes in slot 0 and all others in slot 1. During cutscenes or game
                    // over nothing is counted.
                    visibleCounts[entity.params[0] == 9 ? 0 : 1]++;
                    if (canSee(entity)) {
                        enemyVisible = true;
                    }
                }
                if (entity.params[9] != 0) {
                    updateEffect(entity.params[10], entity.params[9]);
                }
                // Despawning skips marked entities (0x800), those with flag 0x800000, those with
                // params[6] 2 or 3, and entities whose params[0] is 0.
                if (despawnTimer <= 0 && entity.params[0] != 0 && (entity.stats[1] <= 0 || entity.stats[0] > 0)
                        && (entity.flags & 0x800) == 0 && entity.params[6] != 2 && entity.params[6] != 3
                        && (entity.flags & 0x800000) == 0) {
                    if (entity.origin == -1) {
                        int distance;
                        if (scopeMode) {
                            // In scope mode the distance is measured from the point 32768 and
                            // 40960 units past the camera, in squared pixels, rather than from the
                            // player.
                            int dx = entity.x - (cameraX + 32768) >> 8;
                            int dy = entity.y - (cameraY + 40960) >> 8;
                            distance = dx * dx + dy * dy;
                        } else {
                            distance = player.distanceSq(entity);
                        }
                        // freezeDespawn suspends only the distance rule; area-bound entities still
                        // go.
                        if (distance > despawnDistances[listIndex] && !freezeDespawn) {
                            despawn(listIndex, entity);
                        }
                    } else {
                        // entities bound to an area go once that area is no longer active
                        int areaId = entity.origin >> 16;
                        boolean found = false;
                        for (int i = 0; !found && i < 4; i++) {
                            if (activeAreas[i] == areaId) {
                                found = true;
                            }
                        }
                        if (!found) {
                            despawn(listIndex, entity);
                        }
                    }
                }
            }
        }
        if (despawnTimer <= 0) {
            despawnTimer = 300;
        }
    }

    private static void drawZones() {
        if (!showZones) {
            return;
        }
        if (demoMode) {
            return;
        }
        if (zoneRects == null) {
            return;
        }
        int[] rects;
        if ((rects = zoneRects[area]) == null) {
            return;
        }
        // five values per zone: x, y, unused, counter, packed width and height
        for (int i = 0; i < rects.length; i += 5) {
            // Each zone's counter is increased on every draw, whether or not the zone is on
            // screen.
            rects[i + 3]++;
            int x = rects[i];
            int y = rects[i + 1];
            int width = rects[i + 4] & 0xffff;
            // The unsigned shift keeps the height positive even when its top bit is set.
            int height = rects[i + 4] >>> 16;
            int screenX = x + screenOffsetX;
            int screenY = y + screenOffsetY;
            if (screenX <= 128 && screenX + width >= 0 && screenY <= 160 && screenY + height >= 0) {
                graphics.setColor(16711680);
                // The box is drawn taller by the height of frame 0 of sprites[2], minus 5 pixels.
                drawBox(graphics, screenX, screenY, width, height + sprites[2].height(0) - 5);
            }
        }
    }

    private static void removeAllActors() {
        for (int listIndex = 0; listIndex < 5; listIndex++) {
            Sprite2 next;
            for (Sprite2 entity = lists[listIndex]; entity != null; entity = next) {
                // next is read before despawn so the walk continues; the head is then set to null
                // even if despawn left entities linked.
                next = entity.next;
                despawn(listIndex, entity);
            }
            lists[listIndex] = null;
        }
    }

    static Sprite2 spawn(int listIndex) {
        // Returns null when the pool is empty; callers must handle that case.
        if (poolSize <= 0) {
            return null;
        }
        poolSize--;
        listCounts[listIndex]++;
        Sprite2 entity = pool[poolSize];
        pool[poolSize] = null;
        // The entity is pushed to the front of the list, and the old head's prev is pointed back
        // at it.
        entity.next = lists[listIndex];
        lists[listIndex] = entity;
        if (entity.next != null) {
            entity.next.prev = entity;
        }
        return entity;
    }

    static void moveToFirstList(int type, Sprite2 entity, int option) {
        // The entity must currently be in list 2; it is unlinked there, either as the head or
        // through its prev, before being pushed onto the front of list 0.
        if (entity == lists[2]) {
            lists[2] = entity.next;
            if (lists[2] != null) {
                lists[2].prev = null;
            }
        } else {
            entity.prev.next = entity.next;
            if (entity.next != null) {
                entity.next.prev = entity.prev;
            }
        }
        // The counts move from list 2 to list 0, to match the relinking.
        listCounts[2]--;
        listCounts[0]++;
        entity.next = lists[0];
        entity.prev = null;
        lists[0] = entity;
        if (entity.next != null) {
            entity.next.prev = entity;
        }
    }
}
