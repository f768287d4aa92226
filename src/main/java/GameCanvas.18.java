/*
 * Draws a tile map and its placed decorations into a 136x168 back buffer that wraps around, moves a
 * camera over the world, runs scripted camera moves, and saves a small record to the device record
 * store. Positions are 8.8 fixed point, so 32768 and 40960 are the 128x160 view and 16384 and 20480
 * are half of it. updateCameraTarget, centerCameraOn and runScriptStep set the goal
 * cameraGoalX/cameraGoalY. updateCamera then moves cameraX/cameraY toward that goal each tick and
 * calls updateViewport. The draw helpers turn world positions into buffer positions using
 * cameraCenterX/cameraCenterY. All state lives in static fields shared by these methods.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {

	private static byte[] levelData;

	private static byte[] tileData;

	private static byte[] mapData;

	private static byte[] soundData;

	private static short[] frameDurations;

	private static String archiveName;

	private static short textCount;

	private static int[] textOffsets;

	private static Player musicPlayer;

	private static int volume;

	private static int gameState;

	private static String statusText;

	static Graphics screenGraphics;

	private static long currentTime;

	private static long lastFrameTime;

	private static long elapsedTicks;

	private static int animTimer;

	private static int cooldown;

	private static int hitCount;

	private static short[][] objectSpawns;

	static Sprite[] spriteSheets;

	static int actionCount2;

	static Sprite2 player;

	static byte cameraRotation;

	static boolean playerOnFoot;

	private static byte firstRun;

	private static long lastActionTime;

	private static int actionType;

	public static boolean cheatMode;

	private static short[][] cameraScripts;

	static int currentCommand;

	static boolean fontLoaded;

	private static String dialogText;

	private static int messageTimer;

	static int mouseX;

	static int mouseY;

	private static int shakeX;

	private static int shakeY;

	private static int boxPixelW;

	private static int boxPixelH;

	/**
	 * Heads of singly linked entity lists, walked through next; runScriptStep searches slots 0, 2
	 * and 3.
	 */
	static final Sprite2[] spriteLists;

	private static Sprite cachedFrameSet;

	/**
	 * Low byte of the frame index for every 8-pixel cell of every tile kind, with a stride of
	 * tileCells entries per kind.
	 */
	private static byte[] cellFrames;

	/**
	 * Two flag bits per cell, packed four to a byte, so each tile kind takes tileCells / 4 bytes.
	 */
	private static byte[] cellTransforms;

	/**
	 * tileCellsWide and tileCellsHigh are a tile's size in 8-pixel cells; drawMapCell splits cell
	 * coordinates into tile and sub-cell with them.
	 */
	private static int tileCellsWide;

	private static int tileCellsHigh;

	private static int tileCells;

	static byte[] tileIndices;

	static int mapColumns;

	private static int mapRows;

	private static int mapPixelWidth;

	private static int mapPixelHeight;

	private static Image maskImage;

	static Graphics backBuffer;

	private static int cachedTileX;

	private static int cachedTileY;

	private static int texW;

	private static int texH;

	private static int[] scratchPoints;

	static int cameraCenterX;

	static int cameraCenterY;

	/**
	 * cameraX/cameraY are the view's top-left corner in fixed point; cameraCenterX/cameraCenterY
	 * are the same corner in whole pixels plus the lead offset.
	 */
	static int cameraX;

	static int cameraY;

	/**
	 * Goal position for the camera's top-left corner, in fixed point, which updateCamera moves
	 * toward.
	 */
	private static int cameraGoalX;

	private static int cameraGoalY;

	/**
	 * Per-tick camera velocity; each step moves by this value times 125.
	 */
	private static int cameraVelX;

	private static int cameraVelY;

	/**
	 * 0 follows the target with easing, 1 is set by script command 6, 2 pans at constant speed,
	 * and 3 means a pan has arrived; modes 2 and 3 skip updateCameraTarget.
	 */
	private static byte cameraMode;

	public static int cameraCooldown;

	private static int cameraScript;

	/**
	 * Offset of the current command in the active camera script; a negative value makes the next
	 * step start at 0.
	 */
	private static int cameraScriptPos;

	private static int cameraStepTimer;

	static Sprite2 cameraTarget;

	/**
	 * Extra pixel lead added to cameraCenterX/cameraCenterY, changed 2 pixels per tick; the camera
	 * counts as settled only while both are 0.
	 */
	private static int cameraLeadX;

	private static int cameraLeadY;

	/**
	 * Byte 0 holds volume truncated to 8 bits, and byte 2 holds firstRun, when saved.
	 */
	private static byte[] recordBuffer;



	/**
	 * x and y are 8-pixel cell coordinates; cells outside the map make packed -1 and are filled
	 * with a flat color.
	 */
	private static void drawMapCell(int x, int y) {
		int packed;
		int tileType;

		if (x < mapColumns * tileCellsWide && x >= 0 && y < mapRows * tileCellsHigh && y >= 0) {
			int tileCol = x / tileCellsWide;
			int tileRow = y / tileCellsHigh;
			int subX = x % tileCellsWide;
			int subY = y % tileCellsHigh;
			int cellIndex = tileCol + tileRow * mapColumns;
			tileType = tileIndices[cellIndex] & 31;
			int pixelIndex = subX + subY * tileCellsWide;
			// For pixelIndex 5, the flag byte is 5 / 4 = 1 and the shift is (3 - 5 % 4) << 1 = 4,
			// so bits 4-5 are read.
			int maskOffset = tileType * (tileCells / 4);
			// Low 16 bits hold the frame index, bits 16-17 the transform flags
			packed = (cellFrames[tileType * tileCells + pixelIndex] & 255)
					| ((cellTransforms[maskOffset + pixelIndex / 4] >>> (3 - pixelIndex % 4 << 1)) & 3) << 16;
		} else {
			packed = -1;
		}

		int frameIndex = packed & 65535;
		int flags = packed >> 16;
		int worldX = x << 3;
		int worldY = y << 3;
		int screenX;
		int screenY;
		// Without fontLoaded the cell goes into the buffer at x mod 17 and y mod 21, so 17x21
		// cells fill exactly 136x168 pixels and wrap.
		if (!fontLoaded) {
			screenX = (x % 17) << 3;
			screenY = (y % 21) << 3;
		} else {
			screenX = worldX - (mouseX + cameraCenterX);
			screenY = worldY - (mouseY + cameraCenterY);
		}

		// Difference between world and buffer position, used below to move placement coordinates
		// into the buffer.
		int offsetX = worldX - screenX;
		int offsetY = worldY - screenY;
		if (packed == -1) {
			backBuffer.setColor(12303325);
			backBuffer.fillRect(screenX, screenY, 8, 8);
		} else {
			// A flagged axis moves the draw anchor by one cell width before the frame is drawn
			// with those flags.
			if ((flags & 1) != 0) {
				screenX += 8;
			}
			if ((flags & 2) != 0) {
				screenY += 8;
			}
			cachedFrameSet.drawFrame(backBuffer, frameIndex, screenX, screenY, flags, 0, 0);
		}

		if (objectSpawns == null)
			return;

		short[][] spawnTable = objectSpawns;
		// Each entry has five shorts: dx, dy, frame, flip flags and a key. A key of 0 or more ties
		// the entry to one placement index; a negative key applies it to every placement of that
		// kind.
		int spawnIndex = tileIndexAt((worldX << 8), (worldY << 8));
		int spawnKind = tileIndices[spawnIndex] & 31;
		if (spawnTable[spawnKind] == null)
			return;

		Sprite sprite = spriteSheets[19];
		int baseX = columnToX(spawnIndex);
		int baseY = rowToY(spawnIndex);
		// The clip is limited to this 8x8 cell, so only the slice of each decoration that covers
		// the cell is drawn; the overlap test skips the rest.
		backBuffer.setClip(worldX - offsetX, worldY - offsetY, 8, 8);

		int entry = 0;
		while (entry < spawnTable[spawnKind].length) {
			short entryKey;
			if ((entryKey = spawnTable[spawnKind][entry + 4]) >= 0 && entryKey != spawnIndex) {
				entry += 5;
			} else {
				int entryX = spawnTable[spawnKind][entry] + baseX;
				int entryY = spawnTable[spawnKind][entry + 1] + baseY;
				short frame = spawnTable[spawnKind][entry + 2];
				short flip = spawnTable[spawnKind][entry + 3];
				int frameW = sprite.frameWidth(frame);
				int frameH = sprite.frameHeight(frame);
				if (entryX < worldX + 8 && entryX + frameW > worldX && entryY < worldY + 8 && entryY + frameH > worldY) {
					sprite.drawPart(backBuffer, frame, entryX - offsetX, entryY - offsetY, flip);
				}

				entry += 5;
			}
		}

		// The full buffer clip is restored so that later drawing is not limited to the last cell.
		backBuffer.setClip(0, 0, 136, 168);
	}

	/**
	 * Shrinks the rectangle to fit texW x texH; for example x = -3, w = 10 becomes x = 0, w = 7.
	 * maskImage is drawn at sx, sy with anchor TOP|LEFT inside that clip, and nothing is
	 * drawn if the rectangle is empty.
	 */
	private static void drawImageClipped(int x, int y, int w, int h, int sx, int sy) {
		if (x < 0) {
			w += x;
			x = 0;
		}

		if (y < 0) {
			h += y;
			y = 0;
		}

		if (x + w > 0 + texW) {
			w = 0 + texW - x;
		}

		if (y + h > 0 + texH) {
			h = 0 + texH - y;
		}

		if ((w > 0) && (h > 0)) {
			screenGraphics.setClip(x, y, w, h);
			screenGraphics.drawImage(maskImage, sx, sy, Graphics.TOP | Graphics.LEFT);
		}
	}

	// The back buffer wraps at 136x168, so a frame may be drawn in up to four pieces
	static void drawSpriteInView(Sprite sprite, int frame, int pad, int x, int y, int pad2) {
		// scratchPoints[0..3] receive the frame's bounding box in fixed point and are used only to
		// decide which wrapped pieces to draw.
		sprite.transformPoints(scratchPoints, frame, 0, x, y, 0);
		// The camera origin is snapped down to a multiple of 8. For cameraCenterX 150, baseX is
		// 144 and wrapX is 8, leaving 128 pixels before the right wrap edge.
		int baseX = cameraCenterX / 8 << 3;
		int baseY = cameraCenterY / 8 << 3;
		int sx0 = (scratchPoints[0] >> 8) - baseX;
		int sy0 = (scratchPoints[1] >> 8) - baseY;
		int dx = (x >> 8) - baseX;
		int dy = (y >> 8) - baseY;
		int wrapX = baseX % 136;
		int wrapY = baseY % 168;
		int px = dx + wrapX;
		int py = dy + wrapY;
		int sx1 = sx0 + (scratchPoints[2] - scratchPoints[0] >> 8);
		int sy1 = sy0 + (scratchPoints[3] - scratchPoints[1] >> 8);
		int rightSpace = 136 - wrapX;
		int bottomSpace = 168 - wrapY;
		if (sx0 < rightSpace && sy0 < bottomSpace) {
			backBuffer.setClip(wrapX, wrapY, rightSpace, bottomSpace);
			sprite.drawAnimationFrame(backBuffer, frame, 0, px, py, 0, 0, 0);
		}

		if (sx1 > rightSpace && sy0 < bottomSpace) {
			backBuffer.setClip(0, wrapY, wrapX, bottomSpace);
			sprite.drawAnimationFrame(backBuffer, frame, 0, px - 136, py, 0, 0, 0);
		}

		if (sx1 > rightSpace && sy1 > bottomSpace) {
			backBuffer.setClip(0, 0, wrapX, wrapY);
			sprite.drawAnimationFrame(backBuffer, frame, 0, px - 136, py - 168, 0, 0, 0);
		}

		if (sx0 < rightSpace && sy1 > bottomSpace) {
			backBuffer.setClip(wrapX, 0, rightSpace, wrapY);
			sprite.drawAnimationFrame(backBuffer, frame, 0, px, py - 168, 0, 0, 0);
		}

		backBuffer.setClip(0, 0, 136, 168);
	}

	/**
	 * Draws count parallel lines, each moved 1 pixel right and half a pixel down from the one
	 * before, to form a thick line. It uses the same wrap scheme as drawSpriteInView and draws a
	 * right, bottom-right and bottom piece when the ends pass the wrap edges.
	 */
	static void drawLinesInView(int x1, int y1, int x2, int y2, int count, int color) {
		int baseX = cameraCenterX / 8 << 3;
		int baseY = cameraCenterY / 8 << 3;
		int sx0 = (x1 >> 8) - baseX;
		int sy0 = (y1 >> 8) - baseY;
		int wrapX = baseX % 136;
		int wrapY = baseY % 168;
		int px = sx0 + wrapX;
		int py = sy0 + wrapY;
		int px2 = px + (x2 - x1 >> 8);
		int py2 = py + (y2 - y1 >> 8);
		backBuffer.setColor(color);
		backBuffer.setClip(wrapX, wrapY, 136 - wrapX, 168 - wrapY);
		int i = 0;
		while (i < count) {
			backBuffer.drawLine(px + i, py + i / 2, px2 + i, py2 + i / 2);
			++i;
		}

		if (px > 136 - wrapX || px2 > 136 - wrapX) {
			backBuffer.setClip(0, wrapY, wrapX, 168 - wrapY);
			i = 0;
			while (i < count) {
				backBuffer.drawLine(px + i - 136, py + i / 2, px2 + i - 136, py2 + i / 2);
				++i;
			}

			if (py > 168 - wrapY || py2 > 168 - wrapY) {
				backBuffer.setClip(0, 0, wrapX, wrapY);
				i = 0;
				while (i < count) {
					backBuffer.drawLine(px + i - 136, py + i / 2 - 168, px2 + i - 136, py2 + i / 2 - 168);
					++i;
				}
			}
		}

		if (py > 168 - wrapY || py2 > 168 - wrapY) {
			backBuffer.setClip(wrapX, 0, 136 - wrapX, wrapY);
			i = 0;
			while (i < count) {
				backBuffer.drawLine(px + i, py + i / 2 - 168, px2 + i, py2 + i / 2 - 168);
				++i;
			}
		}

		backBuffer.setClip(0, 0, 136, 168);
	}

	/**
	 * Strict comparisons leave points exactly on the view's left or top edge outside.
	 */
	private static boolean isPointInView(int x, int y) {
		if (x < (cameraX + 32768) && y < (cameraY + 40960) && x > cameraX && y > cameraY) {
			return true;
		}
		return false;
	}

	/**
	 * bounds[2] and bounds[3] are subtracted from the position to get the box's top-left corner,
	 * and bounds[4] and bounds[5] are its size. The box is tested for overlap with the 128x160
	 * view, or with the shaken boxPixelW x boxPixelH view when fontLoaded is set.
	 */
	public static boolean isEntityInView(Sprite2 entity) {
		if (!fontLoaded) {
			if (((entity.posX - entity.bounds[2]) + entity.bounds[4]) > cameraX && ((entity.posY - entity.bounds[3]) + entity.bounds[5]) > cameraY && (entity.posX - entity.bounds[2]) < (cameraX + 32768) && (entity.posY
					- entity.bounds[3]) < (cameraY + 40960))
				return true;
			return false;
		} else if (((entity.posX - entity.bounds[2]) + entity.bounds[4]) > (cameraX + shakeX) && ((entity.posY - entity.bounds[3]) + entity.bounds[5]) > (cameraY
				+ shakeY) && (entity.posX - entity.bounds[2]) < ((cameraX + shakeX) + boxPixelW) && (entity.posY - entity.bounds[3]) < ((cameraY + shakeY) + boxPixelH))
			return true;

		return false;
	}

	/**
	 * Jumps the camera at once: the position is clamped to the world, the goal is set equal to it
	 * so updateCamera sees it as arrived, velocity is cleared, and the tile cache is invalidated
	 * with -1.
	 */
	private static void setCameraPosition(int x, int y) {
		cameraX = x;
		cameraY = y;
		cameraX = Math.max(0, cameraX);
		cameraY = Math.max(0, cameraY);
		// These are the world's pixel width and height, so the top-left corner cannot pass width
		// minus 129 or height minus 160 minus 1.
		cameraX = Math.min(cameraX, (mapPixelWidth - 128 - 1) << 8);
		cameraY = Math.min(cameraY, (mapPixelHeight - 160 - 1) << 8);
		cameraCenterX = cameraX >> 8;
		cameraCenterY = cameraY >> 8;
		cameraGoalX = cameraX;
		cameraGoalY = cameraY;
		cameraVelY = (cameraVelX = 0);
		cachedTileX = (cachedTileY = -1);
		if (gameState != 6) {
			updateViewport();
		}
	}

	private static void updateCameraTarget() {
		if (cheatMode) {
			player.speed = 0;
			player.velY = 0;
			player.velX = 0;
			cameraVelX = 0;
		}

		if (cameraMode != 3 && (cameraMode != 2)) {
			// In follow mode an idle player (flag 8 clear and no velocity) stops the camera
			// instead of setting a new goal.
			if ((cameraMode != 0 || !((player.flags & 8) == 0 && player.velX == 0 && player.velY == 0))) {
				int scale;
				if ((cameraTarget.flags & 3) == 3) {
					// Lead scales with the target's speed against speedTable[0][6]; at equal
					// speed, s * 12 / 8 * 10 / s gives 15, compared with the fixed 10.
					scale = (cameraTarget.speed * 12 / 8 * 10) / Sprite2.speedTable[0][6];
				} else {
					scale = 10;
				}

				cameraVelX = (((cameraTarget.velX >> 8) << 3) / 12);
				cameraVelY = (((cameraTarget.velY >> 8) << 3) / 12);
				if (cameraTarget == player) {
					// For 200 ms after lastActionTime the camera neither leads nor moves when
					// following the player.
					if ((currentTime - lastActionTime >= 0L) && (currentTime - lastActionTime < 200L)) {
						scale = 0;
						cameraVelY = 0;
						cameraVelX = 0;
					}
				}

				// Look ahead in the direction the target is facing
				int dirX = sinLookup(256 - (cameraTarget.params[1] << 4));
				int dirY = sinLookup(64 - (256 - (cameraTarget.params[1] << 4)));
				int offsetX = 0;
				int offsetY = 0;
				// A nonzero direction also adds a fixed 8-pixel (2048) offset, with its sign, on
				// that axis.
				if (dirX != 0) {
					offsetX = ((dirX >= 0 ? 1 : -1) << 11);
				}

				if (dirY != 0) {
					offsetY = ((dirY >= 0 ? 1 : -1) << 11);
				}

				cameraGoalX = ((offsetX + cameraTarget.centerX()) - 16384);
				// With scale 10 the horizontal lead is ((10 << 3) / 12 << 7) * dirX / 50 = 768 *
				// dirX / 50.
				cameraGoalX = cameraGoalX + (((((scale << 3) / 12) << 7) * dirX) / 50);
				cameraGoalY = ((offsetY + cameraTarget.centerY()) - 20480);
				cameraGoalY = cameraGoalY + (((scale << 3) / 12) * 160 * dirY / 50);
				return;
			}

			cameraVelX = 0;
			cameraVelY = 0;
		}
	}

	/**
	 * The goal is centred on the midpoint between the target and the player, then kept within 120
	 * pixels horizontally and 152 pixels vertically of the player's position.
	 */
	private static void centerCameraOn(Sprite2 target) {
		int targetX = target.centerX();
		int targetY = target.centerY();
		int playerX = player.posX;
		int playerY = player.posY;
		cameraGoalX = (((targetX + playerX) / 2) - 16384);
		cameraGoalY = (((targetY + playerY) / 2) - 20480);
		cameraGoalX = Math.min(cameraGoalX, (playerX + 32768 - 2048));
		cameraGoalY = Math.min(cameraGoalY, (playerY + 40960 - 2048));
		cameraGoalX = Math.max(cameraGoalX, (playerX - 32768 + 2048));
		cameraGoalY = Math.max(cameraGoalY, (playerY - 40960 + 2048));
		cameraVelY = (cameraVelX = 0);
	}

	private static void updateCamera() {
		--cameraCooldown;
		// Within 3 pixels (768) of the goal and with no lead offset, the camera stops, and a
		// scripted pan (mode 2) becomes arrived (mode 3).
		if (Math.abs(cameraX - cameraGoalX) < 768 && Math.abs(cameraY - cameraGoalY) < 768 && cameraLeadX == 0 && cameraLeadY == 0) {
			cameraVelY = (cameraVelX = 0);
			updateViewport();
			if (cameraMode == 2) {
				cameraMode = 3;
			}
		} else {
			// Movement is skipped while following an idle player once cameraCooldown has run out,
			// the tile cache is valid, command 193 is not active and there is no lead offset.
			if (!((cameraCooldown < 0 && cameraMode == 0 && (player.flags & 8) == 0 && player.velX == 0 && player.velY == 0 && cachedTileX != -1 && cachedTileY != -1 && (currentCommand != 193) && cameraLeadX == 0 && cameraLeadY == 0))) {
				int prevX = cameraX;
				int prevY = cameraY;
				cameraX = cameraX + cameraVelX * 125;
				cameraY = cameraY + cameraVelY * 125;
				if (cameraMode == 2) {
					// When the next step would overshoot, velocity is cut to (goal - position) /
					// 250, so the next step covers about half the remaining distance.
					if ((Math.abs(cameraX - cameraGoalX) <= Math.abs(cameraVelX * 125))) {
						cameraVelX = ((cameraGoalX - cameraX) / 250);
					}

					if ((Math.abs(cameraY - cameraGoalY) <= Math.abs(cameraVelY * 125))) {
						cameraVelY = ((cameraGoalY - cameraY) / 250);
					}
				} else {
					// Easing moves 125/900, about 14%, of the remaining distance per tick; 9000
					// units away gives a step of 1250.
					cameraX = cameraX + (cameraGoalX - cameraX) * 125 / 900;
					cameraY = cameraY + (cameraGoalY - cameraY) * 125 / 900;
				}

				cameraX = Math.max(0, cameraX);
				cameraY = Math.max(0, cameraY);
				cameraX = Math.min(cameraX, (mapPixelWidth - 128 - 1) << 8);
				cameraY = Math.min(cameraY, (mapPixelHeight - 160 - 1) << 8);
				// If this step would put the player more than half a view away from the view's
				// centre while the player is inside the world, the move is undone and velocity is
				// cleared.
				if (cameraMode == 0 && playerOnFoot && (((Math.abs(cameraX - player.centerX() + 16384) > 16384) && (player.centerX() > 0) && (player.centerX() < mapPixelWidth << 8))
						|| ((Math.abs(cameraY - player.centerY() + 20480) > 20480) && (player.centerY() > 0) && (player.centerY() < mapPixelHeight << 8)))) {
					cameraVelY = (cameraVelX = 0);
					cameraX = prevX;
					cameraY = prevY;
				}

				cameraCenterX = cameraX >> 8;
				cameraCenterY = cameraY >> 8;
				// Off foot, the lead grows 2 pixels per tick in the direction of
				// motion while the player's position ahead of the view, minus the current lead,
				// passes 91/37 pixels horizontally or 131/29 vertically.
				if (!playerOnFoot && ((player.velX != 0) || (player.velY != 0))) {
					if (player.velX < 0) {
						if (((player.posX - player.velX / 4) >> 8) - cameraCenterX - cameraLeadX < 91) {
							cameraLeadX -= 2;
						}
					} else if (player.velX > 0) {
						if (((player.posX - player.velX / 4) >> 8) - cameraCenterX - cameraLeadX > 37) {
							cameraLeadX += 2;
						}
					}

					if (player.velY < 0) {
						if (((player.posY - player.velY / 4) >> 8) - cameraCenterY - cameraLeadY < 131) {
							cameraLeadY -= 2;
						}
					} else if (player.velY > 0) {
						if (((player.posY - player.velY / 4) >> 8) - cameraCenterY - cameraLeadY > 29) {
							cameraLeadY += 2;
						}
					}
				}

				// On an axis where the player has stopped, the lead decays 2 pixels per tick
				// toward 0.
				if (player.velX == 0 && cameraLeadX != 0) {
					if (cameraLeadX > 0) {
						cameraLeadX -= 2;
						if (cameraLeadX < 0) {
							cameraLeadX = 0;
						}
					} else {
						cameraLeadX += 2;
					}
				}

				if (player.velY == 0 && cameraLeadY != 0) {
					if (cameraLeadY > 0) {
						cameraLeadY -= 2;
						if (cameraLeadY < 0) {
							cameraLeadY = 0;
						}
					} else {
						cameraLeadY += 2;
					}
				}

				cameraCenterX += cameraLeadX;
				cameraCenterY += cameraLeadY;

				// The pixel origin is clamped again because the lead can push it past the world
				// edge.
				if (cameraCenterX < 0) {
					cameraCenterX = 0;
				} else if (cameraCenterX >= (mapPixelWidth - 128)) {
					cameraCenterX = (mapPixelWidth - 128 - 1);
				}

				if (cameraCenterY < 0) {
					cameraCenterY = 0;
				} else if (cameraCenterY >= (mapPixelHeight - 160)) {
					cameraCenterY = (mapPixelHeight - 160 - 1);
				}

				updateViewport();
			}
		}
	}

	// Advances to the next camera script command; returns true once the script has ended
	private static boolean runScriptStep() {
		// Each command is stored as a length, then the opcode, then length minus 1 arguments, so
		// the next command starts at cameraScriptPos plus script[cameraScriptPos] plus 1. Running
		// past the end gives control back to following the player.
		short[] script = cameraScripts[cameraScript];
		if (cameraScriptPos < 0) {
			cameraScriptPos = 0;

		} else {
			cameraScriptPos += script[cameraScriptPos] + 1;

		}

		if (cameraScriptPos >= script.length) {
			cameraMode = 0;
			cameraTarget = player;
			return true;
		}

		// Opcodes 3, 4 and 5 set pan mode and fall through to 0, 1 and 2. Opcodes 0 and 3 look up
		// a flagged entity by typeId in the list chosen by argument 1; opcodes 2 and 5 target the
		// player; opcode 1 aims at a point or a placement frame.
		switch (script[cameraScriptPos + 1]) {
		case 3:
		case 5:
			cameraMode = 2;

		case 0:
		case 2: {
			cameraTarget = null;
			if (script[cameraScriptPos + 1] != 5 && script[cameraScriptPos + 1] != 2) {
				int spriteSlot = -1;
				if (script[cameraScriptPos + 2] == 0) {
					spriteSlot = 2;
				} else if (script[cameraScriptPos + 2] == 1) {
					spriteSlot = 3;
				} else if (script[cameraScriptPos + 2] == 2) {
					spriteSlot = 0;
				}

				Sprite2 found = spriteLists[spriteSlot];

				while (found != null) {
					if ((found.flags & 2048) != 0 && found.typeId == script[cameraScriptPos + 3]) {
						cameraTarget = found;
						break;
					}

					found = found.next;
				}
			} else {
				cameraTarget = player;

			}

			cameraGoalX = cameraTarget.centerX() - 16384;
			cameraGoalY = cameraTarget.centerY() - 20480;
			break;
		}

		case 4:
			cameraMode = 2;

		case 1: {
			if (script[cameraScriptPos + 2] == 3) {
				cameraGoalX = computeX(script[cameraScriptPos + 4], script[cameraScriptPos + 3]) + ((computeY(script[cameraScriptPos + 4],
						script[cameraScriptPos + 3]) / 2) << 8);
				cameraGoalY = getTileFlagA(script[cameraScriptPos + 4], script[cameraScriptPos + 3]) + ((getTileFlagB(script[cameraScriptPos
						+ 4], script[cameraScriptPos + 3]) / 2) << 8);
			} else if (script[cameraScriptPos + 2] == 4) {
				short spawnIdx = script[cameraScriptPos + 4];
				int tileKind;
				cameraGoalX = Sprite2.frameOffsetX((tileKind = tileIndices[spawnIdx] & 31), script[cameraScriptPos + 3]) + (columnToX(spawnIdx) << 8);
				cameraGoalY = Sprite2.frameOffsetY(tileKind, script[cameraScriptPos + 3]) + (rowToY(spawnIdx) << 8);
			}

			// The goal is set so the chosen point ends up at the centre of the 128x160 view.
			cameraGoalX -= 16384;
			cameraGoalY -= 20480;
			break;
		}

		case 6:
			if (script[cameraScriptPos + 2] > 0) {
				cameraStepTimer = script[cameraScriptPos + 2] * 1000;
			} else {
				cameraStepTimer = -1;
			}

			cameraMode = 1;
			break;

		case 7:
			cameraStepTimer = script[cameraScriptPos + 2] * 1000;
			break;

		case 8:
			cameraStepTimer = 0;
			break;

		default:
			break;

		case 9:
			actionCount2 = 0;
			dialogText = getString(script[cameraScriptPos + 2]);
			messageTimer = 0;
			actionType = script[cameraScriptPos + 3];
		}

		cameraGoalX = Math.max(0, cameraGoalX);
		cameraGoalY = Math.max(0, cameraGoalY);
		cameraGoalX = Math.min(cameraGoalX, (mapPixelWidth - 128 - 1) << 8);
		cameraGoalY = Math.min(cameraGoalY, (mapPixelHeight - 160 - 1) << 8);
		// Commands 7, 8 and 9 change only cameraStepTimer or the dialog, so camera velocity is left
		// alone.
		if (script[cameraScriptPos + 1] != 7 && (script[cameraScriptPos + 1] != 8) && (script[cameraScriptPos + 1] != 9)) {
			if (cameraMode == 2) {
				int signX = cameraGoalX - cameraX > 0 ? 1 : -1;
				int signY = cameraGoalY - cameraY > 0 ? 1 : -1;
				// Pan speed is set to cover the distance in about 100 ticks, with a floor of 16
				// (2000 units per tick). For a distance of 100000 the computed velocity 8 moves
				// 1000, which is below 2048, so 16 is used.
				cameraVelX = ((cameraGoalX - cameraX) / 12500);
				cameraVelY = ((cameraGoalY - cameraY) / 12500);
				if ((Math.abs((cameraVelX * 125)) < 2048)) {
					if (signX < 0) {
						cameraVelX = -16;
					} else {
						cameraVelX = 16;
					}
				}

				if ((Math.abs((cameraVelY * 125)) < 2048)) {
					if (signY < 0) {
						cameraVelY = -16;
					} else {
						cameraVelY = 16;
					}
				}
			} else {
				cameraVelY = (cameraVelX = 0);
			}
		}

		return false;
	}

	/**
	 * Keeps a single record: the first existing record is overwritten, otherwise one is added. Any
	 * exception returns false, and finally still releases the enumeration and closes the store.
	 */
	private static boolean saveGame() {
		RecordStore store = null;
		RecordEnumeration enumeration = null;
		try {
			enumeration = (store = RecordStore.openRecordStore("Gangstar2", true)).enumerateRecords(null, null, false);
			recordBuffer[0] = (byte) volume;
			recordBuffer[2] = firstRun;
			if (enumeration.hasNextElement()) {
				store.setRecord(enumeration.nextRecordId(), recordBuffer, 0, recordBuffer.length);
			} else {
				store.addRecord(recordBuffer, 0, recordBuffer.length);
			}
		} catch (Exception exception) {
			return false;
		} finally {
			if (enumeration != null) {
				enumeration.reset();
				enumeration.destroy();
			}

			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException ignored) {
				}
			}

		}

		return true;
	}
}
