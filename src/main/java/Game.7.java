/*
 * Runs the mission logic and the target overlays of a canvas, with all state held in static fields
 * that every method shares. Each tick, updateObjective checks the current objective type and
 * either advances through nextObjective and checkObjective or ends the mission through
 * failMission. onActorEvent reacts to deaths and player events against the same objective row.
 * drawTargetHighlights and drawTargetMarkers then draw area rings, map markers and screen-edge
 * arrows from the same fields, and both call drawTargetArrow.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * World positions are fixed point with 8 fractional bits and become pixels with >> 8; the screen
 * is treated as 128 by 128 pixels throughout.
 */
public final class Game extends FullCanvas implements Runnable {
	private static SpriteSheet hudSprites;
	static short[] shortValues;
	private static int screenMode;
	static Graphics graphics;
	static long tick;
	static long timeMarker;
	static boolean objectiveBusy;
	static boolean active;
	static SpriteSheet[] sprites;
	static int viewOffsetX;
	static int viewOffsetY;
	static Actor player;
	static Actor focusActor;
	static boolean toggle;
	static final int[] values;
	static short markX;
	static short markY;
	static int pendingValue;
	static Actor lastTarget;
	static int collectedCount;
	private static int money;
	static boolean playerDetected;
	static boolean menuVisible;
	static boolean cutsceneEnded;
	private static boolean cutsceneActive;
	static boolean dialogVisible;
	private static int cameraX;
	private static int cameraY;
	private static AnimationPlayer markerAnim;
	public static int hudFlags;
	/**
	 * Rows are selected by objectiveIndex; in the region view, index - first selects a point's
	 * row, where column 3 and column 2 are passed as tile coordinates and column 4 decides whether
	 * the marker animation is drawn.
	 */
	private static short[][] objectiveTable;
	static int objectiveIndex;
	private static int objectiveOffset;
	static int objectiveType;
	/**
	 * targetAreaX and targetAreaY are fixed point, while targetAreaW and targetAreaH are added
	 * after the >> 8, so they are pixels.
	 */
	private static int targetAreaX;
	private static int targetAreaY;
	private static int targetAreaW;
	private static int targetAreaH;
	private static short objectiveFlags;
	private static int secondAreaX;
	private static int secondAreaY;
	private static int secondAreaW;
	private static int secondAreaH;
	static boolean arrowsHidden;
	private static int timeLeft;
	/**
	 * A progress of zero or more, or a running timer outside menus, moves drawTargetArrow's band
	 * down 12 pixels.
	 */
	private static int progress;
	private static String progressLabel;
	private static int progressMax;
	static boolean missionWon;
	static boolean triggerHit;
	private static int animFrame;
	private static Actor targetActor;
	private static int guardCount;
	private static Actor[] guards;
	private static String messageText;
	static int menuState;
	private static int selectedRegion;
	private static int targetCount;
	/**
	 * Holds two bits per region point, four points to a byte; only the low bit of each pair is
	 * tested here.
	 */
	private static byte[] unlockBits;
	/**
	 * lastDistance and stuckTicks let drawTargetMarkers label an arrow once the player has stopped
	 * closing in for over 100 ticks.
	 */
	private static int lastDistance;
	private static int stuckTicks;
	/**
	 * Holds the heads of four actor lists, linked through next and prev.
	 */
	static final Actor[] actorLists;
	private static int hudMode;
	static int hudVariant;
	private static int introTicks;
	private static int boxX;
	private static int boxY;
	static int viewX;
	static int viewY;

	// Draws a marker over a target on screen, or an edge arrow pointing to it when it is off screen
	private static void drawTargetArrow(int worldX, int worldY, boolean diamond, boolean noOnScreenMark,
			boolean onScreenOnly, boolean showLabel) {
		if (!arrowsHidden && !cutsceneActive) {
			// rangeY is the band height in fixed point: 97 << 8 = 24832, and after the 12-pixel
			// shrink 85 << 8 = 21760.
			int top = 14;
			int height = 97;
			int rangeY = 24832;
			if (progress >= 0 || timeLeft > 0 && menuState == 0) {
				top += 12;
				height -= 12;
				rangeY = 21760;
			}
			// 16384 is 64 << 8, half the 128-pixel width, so centerX is the horizontal middle of
			// the view.
			int centerX = viewX + 16384;
			int centerY = viewY + rangeY / 2;
			int dx = worldX - centerX;
			int dy = worldY - centerY;
			if (Math.abs(dx) < 16384 && Math.abs(dy) < rangeY / 2) {
				graphics.setClip(0, top, 128, height);
				// bob is subtracted before the >> 8, so it shifts the mark in fixed-point units,
				// not whole pixels.
				int bob = 5 * ResourceArchive.sin(animFrame << 2 & 0xff) / 3;
				int screenX = (worldX >> 8) + viewOffsetX;
				int screenY = (worldY - bob >> 8) + viewOffsetY - 10;
				if (!noOnScreenMark) {
					if (diamond) {
						// Types 1 and 7 with flag 2 set and flag 4 clear get no diamond, which is
						// the same test drawTargetHighlights uses for its rings.
						if (objectiveType != 1 && objectiveType != 7 || (objectiveFlags & 2) == 0
								|| (objectiveFlags & 4) != 0) {
							for (int row = 0; row < 5; row++) {
								graphics.setColor(10027161);
								graphics.drawLine(screenX - (5 - row) / 3, screenY + row, screenX, screenY + row);
								graphics.setColor(13369565);
								graphics.drawLine(screenX + 1, screenY + row, screenX + 1 + (5 - row) / 3, screenY + row);
								graphics.setColor(14483660);
								graphics.drawLine(screenX - (5 - row) / 3, screenY - row, screenX, screenY - row);
								graphics.setColor(16711680);
								graphics.drawLine(screenX + 1, screenY - row, screenX + 1 + (5 - row) / 3, screenY - row);
							}
						}
					} else {
						// This draws a 7-row downward triangle whose half-width (7 - row) / 3 runs
						// 2, 2, 1, 1, 1, 0, 0.
						screenY -= 3;
						for (int row = 0; row < 7; row++) {
							graphics.drawLine(screenX - (7 - row) / 3, screenY + row, screenX + (7 - row) / 3,
									screenY + row);
						}
						if (objectiveType == 4) {
							sprites[5].drawFrame(graphics, 6, ((int) tick & 0xff) % sprites[5].getFrameCount(3),
									screenX, screenY, 0, 0, 0);
						}
					}
				}
				return;
			}
			// Callers that pass onScreenOnly never get an edge arrow for an off-screen target.
			if (onScreenOnly) {
				return;
			}
			// Compares the target direction with the 97:128 proportion to choose the top or bottom
			// edge over a side edge.
			if (Math.abs(dx / 97) < Math.abs(dy / 128)) {
				// Arrow on the top or bottom edge
				int arrowX = (int) (64L + (58L * dx << 7) / Math.abs(dy * 97));
				int arrowY;
				int direction;
				if (dy > 0) {
					arrowY = 104;
					direction = 1;
				} else {
					arrowY = top + 6;
					direction = -1;
				}
				for (int row = 0; row < 6; row++) {
					graphics.drawLine(arrowX - (6 - row), arrowY + row * direction, arrowX + (6 - row),
							arrowY + row * direction);
				}
				graphics.setColor(16777215);
				graphics.drawLine(arrowX - 6, arrowY, arrowX, arrowY + direction * 6);
				graphics.drawLine(arrowX + 6, arrowY, arrowX, arrowY + direction * 6);
				graphics.drawLine(arrowX - 6, arrowY, arrowX + 6, arrowY);
				if (showLabel) {
					hudSprites.selectPalette(1);
					if (arrowX < 28) {
						arrowX = 29;
					}
					if (arrowX > 99) {
						arrowX = 99;
					}
					if (direction == 1) {
						hudSprites.drawImage(graphics, 11, arrowX, arrowY - 2, 33);
						return;
					}
					hudSprites.drawImage(graphics, 11, arrowX, arrowY + 2, 17);
					return;
				}
			} else {
				// Arrow on the left or right edge
				int arrowY = (int) (height / 2 + top + (long) ((height - 12) / 2) * dy * height / Math.abs(dx << 7));
				int arrowX;
				int direction;
				if (dx > 0) {
					arrowX = 121;
					direction = 1;
				} else {
					arrowX = 6;
					direction = -1;
				}
				for (int column = 0; column < 6; column++) {
					graphics.drawLine(arrowX + column * direction, arrowY - (6 - column), arrowX + column * direction,
							arrowY + (6 - column));
				}
				graphics.setColor(16777215);
				graphics.drawLine(arrowX, arrowY - 6, arrowX + direction * 6, arrowY);
				graphics.drawLine(arrowX, arrowY + 6, arrowX + direction * 6, arrowY);
				graphics.drawLine(arrowX, arrowY - 6, arrowX, arrowY + 6);
				if (showLabel) {
					hudSprites.selectPalette(1);
					if (direction == 1) {
						hudSprites.drawImage(graphics, 11, arrowX - 1, arrowY, 10);
						return;
					}
					hudSprites.drawImage(graphics, 11, arrowX + 3, arrowY, 6);
				}
			}
		}
	}

	// Per-tick check of the current objective
	private static void updateObjective() {
		// Both player states set hudMode 4; only hudVariant differs, 1 when data[0] is 3 and 3
		// otherwise.
		if (player != null) {
			if (player.data[0] == 3) {
				hudMode = 4;
				hudVariant = 1;
			} else {
				hudMode = 4;
				hudVariant = 3;
			}
		}
		// introTicks counts up and stops at 20.
		if (introTicks < 20) {
			introTicks++;
		}
		if (objectiveIndex >= 0 && menuState == 0) {
			// The timer drops 128 per call when the message test passes; on expiry, type 18 counts
			// as a win and every other type fails the mission.
			if (timeLeft > 0) {
				if (messageText == "") {
					timeLeft -= 128;
				}
				if (objectiveType == 18) {
					if (timeLeft <= 0) {
						nextObjective();
						objectiveBusy = false;
						missionWon = true;
					}
					return;
				}
				if (timeLeft <= 0) {
					failMission();
					return;
				}
			}
			switch (objectiveType) {
				case 2:
				case 4:
				case 8:
					checkObjective();
					return;
				case 6:
					{
						// Distances are squared, so 1600 means within 40 units and 160000 means
						// within 400. Close range drains 192 per tick, and far range refills 42 up
						// to progressMax.
						int distance = player.distanceSq(targetActor);
						hudFlags |= 0x20;
						if (distance < 1600) {
							progress -= 192;
							progressLabel = ResourceArchive.getText(31);
						} else if (distance < 160000) {
							progressLabel = ResourceArchive.getText(30);
						} else {
							progress = Math.min(progress += 42, progressMax);
							progressLabel = ResourceArchive.getText(32);
						}
						// The mission fails when the bar empties or when it fills all the way to
						// progressMax.
						if (progress > 0 && progress != progressMax) {
							break;
						}
						failMission();
						missionWon = false;
						return;
					}
				case 10:
					if (targetActor == null) {
						return;
					}
					checkObjective();
					// Shows the target's health as the bar only while it does not exceed
					// maxHealth; otherwise the code breaks out with no bar.
					if (targetActor.health <= targetActor.maxHealth) {
						progress = targetActor.health;
						progressMax = targetActor.maxHealth;
						progressLabel = ResourceArchive.getText(35);
						hudFlags |= 0x20;
						return;
					}
					break;
				case 13:
					nextObjective();
					objectiveBusy = false;
					checkObjective();
					return;
				case 35:
					player.handleEvent(2, null);
					return;
				case 36:
					// Needs more than 1000; with exactly 1000 the test 0 > 0 fails, so the
					// objective waits.
					if (money - 1000 > 0) {
						money -= 1000;
						nextObjective();
						objectiveBusy = false;
						checkObjective();
						return;
					}
					break;
				case 50:
					cutsceneActive = true;
					return;
				case 51:
					{
						cutsceneActive = false;
						cutsceneEnded = true;
						// Remove the actors of list 2 that are marked with -1
						Actor actor = actorLists[2];
						while (actor != null) {
							if (actor.data[17] == -1) {
								if (actor == actorLists[2]) {
									removeActor(2, actor);
									actor = actorLists[2];
									continue;
								}
								Actor previous = actor.prev;
								removeActor(2, actor);
								actor = previous.next;
								continue;
							}
							actor = actor.next;
						}
						break;
					}
				case 52:
					// Advances only on exact equality, so a collected count that passes
					// targetCount never matches.
					if (collectedCount == targetCount) {
						nextObjective();
						objectiveBusy = false;
						checkObjective();
						return;
					}
					break;
				case 54:
					if (triggerHit) {
						triggerHit = false;
						nextObjective();
						objectiveBusy = false;
						checkObjective();
						return;
					}
					break;
				case 56:
					if (triggerHit) {
						nextObjective();
						objectiveBusy = false;
						checkObjective();
						triggerHit = false;
						return;
					}
					break;
				case 58:
					// Waits only while not busy and the player is its own target; any other state
					// advances without calling checkObjective.
					if (!objectiveBusy && targetActor == player) {
						break;
					}
					nextObjective();
					objectiveBusy = false;
					return;
				default:
					break;
			}
		}
	}

	private static boolean objectiveConditionsMet() {
		// Each set bit names a rule. Bit 2 requires the player to be undetected, bit 1 detected,
		// bit 4 a player status of 0, bit 8 nothing collected, and bit 0x10 player data[0] of 3
		// with flag 0x800. Breaking any set rule returns false.
		if ((objectiveFlags & 2) == 2 && playerDetected || (objectiveFlags & 1) == 1 && !playerDetected
				|| (objectiveFlags & 4) == 4 && player.getStatus() != 0
				|| (objectiveFlags & 8) == 8 && collectedCount > 0
				|| (objectiveFlags & 0x10) == 16 && (player.data[0] != 3 || (player.flags & 0x800) == 0)) {
			return false;
		}
		return true;
	}

	private static void drawBox(int x, int y) {
		graphics.setColor(16711680);
		if (triggerHit) {
			graphics.setColor(10092339);
		}
		// Objective 6 uses a wider box moved 20 right and 10 down.
		if (objectiveIndex == 6) {
			graphics.drawRect(x - 15 + 20, y - 20 + 10, 46, 20);
			graphics.drawRect(x - 2 + 20, y - 12 + 10, 20, 4);
			return;
		}
		graphics.drawRect(x - 15, y - 24, 36, 24);
		graphics.drawRect(x - 2, y - 16, 10, 8);
	}

	// Highlights target areas in the world view, or the unlocked points of the selected region
	private static void drawTargetHighlights() {
		// animFrame rises once per call and drives the pulse, the blink and drawTargetArrow's bob.
		animFrame++;
		if (menuState == 0 && selectedRegion >= 0) {
			if (objectiveIndex >= 0) {
				if (objectiveType == 5 || objectiveType == 7 || objectiveType == 1) {
					int areaX = targetAreaX >> 8;
					int areaY = targetAreaY >> 8;
					int screenX = areaX + viewOffsetX;
					int screenY = areaY + viewOffsetY;
					// The area is drawn only when some part of it overlaps the 128-pixel screen.
					if (screenX < 128 && screenX + targetAreaW >= 0 && screenY < 128 && screenY + targetAreaH >= 0) {
						if (objectiveType != 1 && objectiveType != 7 || (objectiveFlags & 2) == 0
								|| (objectiveFlags & 4) != 0) {
							if (targetActor != null && (targetActor.flags & 0x800) != 0 && targetActor != player) {
								graphics.setColor(16776960);
							} else {
								int pulse = ResourceArchive.sin(animFrame * 6 & 0xff) * 255 / 256;
								graphics.setColor(255, 127 + pulse / 3 & 0xff, 33);
							}
							// Types 1, 5 and 7 with flags 2 and 4 both set get rectangles plus an
							// icon; all other cases get ellipses half the area's height.
							if (objectiveType != 5 && objectiveType != 1 && objectiveType != 7
									|| (objectiveFlags & 2) == 0 || (objectiveFlags & 4) == 0) {
								for (int ring = 0; ring < 3; ring++) {
									graphics.drawArc(screenX - 1 + ring, screenY - 1 + targetAreaH / 4 + ring,
											targetAreaW + 2 - (ring << 1), targetAreaH / 2 + 2 - (ring << 1), 0, 360);
								}
							} else {
								for (int ring = 0; ring < 3; ring++) {
									graphics.drawRect(screenX - 1 + ring, screenY - 1 + targetAreaH / 4 + ring,
											targetAreaW + 2 - (ring << 1), targetAreaH + 2 - (ring << 1));
								}
								hudSprites.drawImage(graphics, 368, screenX + 14, screenY, 3);
							}
						} else if (animFrame % 10 != 0) {
							int pulse = ResourceArchive.sin(animFrame * 6 & 0xff) * 255 / 256;
							graphics.setColor(255, 127 + pulse / 3 & 0xff, 33);
							for (int ring = 0; ring < 3; ring++) {
								graphics.drawRect(screenX - 1 + ring, screenY - 1 + targetAreaH / 4 + ring,
										targetAreaW + 2 - (ring << 1), targetAreaH + 2 - (ring << 1));
							}
						}
					}
					// Once the second area overlaps the screen after frame 2, its position is set
					// to -1 and drawing stops for this call.
					int secondX = (secondAreaX >> 8) + viewOffsetX;
					int secondY = (secondAreaY >> 8) + viewOffsetY;
					if (secondX < 128 && secondX + secondAreaW >= 0 && secondY < 128 && secondY + secondAreaH >= 0
							&& animFrame != 1 && animFrame != 3 && animFrame > 2) {
						secondAreaX = -1;
						secondAreaY = -1;
						return;
					}
				}
			} else {
				// Each region holds 14 points, two bits per point in unlockBits
				int first = selectedRegion * 14;
				int last = first + 14;
				for (int index = first; index < last; index++) {
					// For example, index 6 reads byte 1, shifts right by 4 and tests bit 0 of that
					// pair.
					if ((((unlockBits[index / 4] & 0xff) >> (index % 4 << 1)) & 1) == 1) {
						short tileX = objectiveTable[index - first][3];
						short tileY = objectiveTable[index - first][2];
						int pixelX = tileToWorldX(tileX, tileY) >> 8;
						int pixelY = tileToWorldY(tileX, tileY) >> 8;
						int screenX = pixelX + viewOffsetX;
						int screenY = pixelY + viewOffsetY;
						if (screenX <= 128 && screenX + 20 + 2 >= 0 && screenY <= 128 && screenY + 14 + 2 >= 0) {
							int pulse = ResourceArchive.sin(animFrame * 6 & 0xff) * 255 / 256;
							graphics.setColor(255, 127 + pulse / 3 & 0xff, 33);
							// Screen mode 10 fills the point's box; other modes draw three nested
							// ellipses.
							if (screenMode == 10) {
								graphics.fillRect(screenX, screenY, 20, 14);
							} else {
								for (int ring = 0; ring < 3; ring++) {
									graphics.drawArc(screenX + ring, screenY + ring + 6, 20 - (ring << 1),
											14 - (ring << 1), 0, 360);
								}
								if (objectiveTable[index - first][4] == 0) {
									int markerY = screenY - ((5 * ResourceArchive.sin(animFrame * 10 & 0xff) / 3 >> 8) + 10);
									markerAnim.setAnimation(1);
									// Marker coordinates are converted back to fixed point with <<
									// 8.
									markerAnim.x = screenX + 10 << 8;
									markerAnim.y = markerY + 14 + 4 << 8;
									markerAnim.draw(graphics);
								}
							}
						}
					}
				}
			}
		}
	}

	// Draws the map markers and arrows for the current objective's targets
	private static void drawTargetMarkers() {
		if (menuState == 0 && selectedRegion >= 0 && !menuVisible && !dialogVisible && !cutsceneActive) {
			if (objectiveIndex >= 0) {
				beginOverlay();
				// Area types stop after the area arrow, except type 5, which also marks its target
				// actor below.
				if (objectiveType == 5 || objectiveType == 7 || objectiveType == 1) {
					graphics.setColor(16711935);
					graphics.setClip(0, 0, 128, 128);
					drawMapMarker((targetAreaX >> 8) - cameraX + targetAreaW / 2,
							(targetAreaY >> 8) - cameraY + targetAreaH / 2);
					// Maps tick & 15 onto 0 to 255; 8 gives 136 and 15 gives 255.
					int pulse = (int) ((tick & 0xfL) * 255L / 15L);
					graphics.setColor(pulse, 0, pulse);
					drawTargetArrow(targetAreaX + (targetAreaW / 2 << 8), targetAreaY + (targetAreaH / 2 << 8) - 2048,
							true, false, false, false);
					if (objectiveType != 5) {
						return;
					}
				}
				if (targetActor != null) {
					if (objectiveType != 8 && objectiveType != 9 && objectiveType != 12 && objectiveType != 10) {
						graphics.setColor(16776960);
					} else {
						graphics.setColor(16711680);
					}
					graphics.setClip(0, 0, 128, 128);
					int targetX = targetActor.getX();
					int targetY = targetActor.getY();
					drawMapMarker((targetX >> 8) - cameraX, (targetY >> 8) - cameraY);
					int pulse = (int) ((tick & 0xfL) * 255L / 15L);
					if (objectiveType != 8 && objectiveType != 9 && objectiveType != 10) {
						graphics.setColor(pulse, pulse, 0);
					} else {
						graphics.setColor(pulse, 0, 0);
					}
					// Counts the ticks in which the player does not get closer to the target
					int distance;
					if ((distance = targetActor.distanceSq(player)) >= lastDistance) {
						stuckTicks++;
					} else {
						stuckTicks = 0;
					}
					lastDistance = distance;
					// Past 100 ticks without getting closer, the arrow is drawn with its label.
					if (stuckTicks > 100) {
						drawTargetArrow(targetX, targetY - 2048, false, false, false, true);
						return;
					}
					drawTargetArrow(targetX, targetY - 2048, false, false, false, false);
					return;
				}
				if (objectiveType == 32) {
					return;
				}
				// With no single target, the code marks every flagged actor in all four lists;
				// counted lets stuckTicks rise at most once per call, and labelled limits the
				// label to one arrow.
				int counted = 0;
				int labelled = 0;
				for (int list = 0; list < 4; list++) {
					for (Actor actor = actorLists[list]; actor != null; actor = actor.next) {
						if ((actor.flags & 0x800) == 2048 && actor != player) {
							if (objectiveType == 9 && actor.data[0] == 8 || objectiveType == 10) {
								graphics.setColor(16711680);
							} else {
								graphics.setColor(16776960);
							}
							graphics.setClip(0, 0, 128, 128);
							int actorX = actor.getX();
							int actorY = actor.getY();
							drawMapMarker((actorX >> 8) - cameraX, (actorY >> 8) - cameraY);
							int pulse = (int) ((tick & 0xfL) * 255L / 15L);
							if (objectiveType == 9 && actor.data[0] == 8 || objectiveType == 10) {
								graphics.setColor(pulse, 0, 0);
							} else {
								graphics.setColor(pulse, pulse, 0);
							}
							int distance;
							if ((distance = actor.distanceSq(player)) >= lastDistance && counted == 0) {
								stuckTicks++;
								counted = 1;
							}
							// lastDistance is overwritten for each actor, so each comparison is
							// against the actor marked just before.
							lastDistance = distance;
							if (stuckTicks > 100 && labelled == 0) {
								drawTargetArrow(actorX, actorY - 2048, false, false, false, true);
								labelled = 1;
							} else {
								drawTargetArrow(actorX, actorY - 2048, false, false, false, false);
							}
						}
					}
				}
				// stuckTicks resets only when no actor's distance failed to shrink.
				if (counted == 0) {
					stuckTicks = 0;
				}
			} else {
				beginOverlay();
				int first = selectedRegion * 14;
				int last = first + 14;
				for (int index = first; index < last; index++) {
					if ((((unlockBits[index / 4] & 0xff) >> (index % 4 << 1)) & 1) == 1) {
						short tileX = objectiveTable[index - first][3];
						short tileY = objectiveTable[index - first][2];
						int pixelX = tileToWorldX(tileX, tileY) >> 8;
						int pixelY = tileToWorldY(tileX, tileY) >> 8;
						graphics.setColor(41215);
						graphics.setClip(0, 0, 128, 128);
						drawMapMarker(pixelX - cameraX, pixelY - cameraY);
						drawTargetArrow(pixelX + 12 << 8, pixelY + 12 << 8, false, true, index - first >= 14, false);
					}
				}
			}
			if (objectiveType == 54) {
				drawBox(boxX, boxY);
			}
		}
	}

	public static void onActorEvent(Actor actor, int event) {
		if (objectiveIndex < 0) {
			return;
		}
		// The death of any guard fails the mission.
		if (guardCount > 0 && actor.health <= 0) {
			for (int i = 0; i < guardCount; i++) {
				if (actor == guards[i]) {
					failMission();
					return;
				}
			}
		}
		// An actor carrying flag 0x1000 also fails the mission when it dies.
		if ((actor.flags & 0x1000) == 4096 && actor.health <= 0) {
			failMission();
			return;
		}
		short[] objective = objectiveTable[objectiveIndex];
		// The objective's condition bits are read at objectiveOffset + 2 in the row.
		int base = objectiveOffset + 1;
		if (actor == player) {
			// Player events are passed on to guards: event 1 as 1 and event 2 as 514; event 4
			// sends the guards after lastTarget when it qualifies.
			switch (event) {
				case 1:
					if (guardCount > 0) {
						for (int i = 0; i < guardCount; i++) {
							guards[i].handleEvent(1, actor);
						}
					}
					break;
				case 2:
					if (guardCount > 0) {
						for (int i = 0; i < guardCount; i++) {
							guards[i].handleEvent(514, actor);
						}
					}
					if (objectiveType == 35) {
						targetActor = null;
						nextObjective();
						objectiveBusy = false;
					}
					break;
				case 4:
					if (guardCount > 0) {
						for (int i = 0; i < guardCount; i++) {
							if (lastTarget != null && ((lastTarget.flags & 0x800) == 2048 || lastTarget.data[6] == 6
									|| lastTarget.data[6] == 5)) {
								guards[i].setBehavior((byte) 3, lastTarget);
							}
						}
					}
					break;
				default:
					break;
			}
		}
		// Past this point, only actors with flag 0x800 can affect the objective.
		if ((actor.flags & 0x800) == 0) {
			return;
		}
		switch (objectiveType) {
			case 1:
			case 7:
				// Types 1 and 7 fail when an actor of kind 5 dies while condition bit 2 is set.
				if (actor.data[0] == 5 && actor.health <= 0 && (objective[base + 1] & 2) == 2) {
					break;
				}
				return;
			case 4:
			case 5:
			case 6:
				// Types 4, 5 and 6 fail when an actor with both low flag bits set dies, and a dead
				// target is cleared first.
				if ((actor.flags & 3) == 3 && actor.health <= 0) {
					if (actor == targetActor) {
						targetActor = null;
					}
					break;
				}
				return;
			case 8:
			case 9:
			case 12:
				if (actor.health <= 0) {
					if (actor == targetActor) {
						targetActor = null;
					}
					short conditions;
					// Types 8, 9 and 12 allow the kill, but fail it when it breaks the detection
					// or disguise conditions; the bits mean the same as in objectiveConditionsMet.
					if (((conditions = objective[base + 1]) & 2) == 2 && playerDetected
							|| (conditions & 1) == 1 && !playerDetected
							|| (conditions & 0x10) == 16 && (player.data[0] != 3 || (player.flags & 0x800) == 0)) {
						failMission();
						return;
					}
				}
				return;
			default:
				return;
		}
		// Reached only through a break in the switch above.
		failMission();
	}

	private static int pickRandomType() {
		int roll;
		// Rolls below 30 give 1, rolls from 30 to 74 give 3, and higher rolls give 0.
		if ((roll = ResourceArchive.random(0, 80)) < 30) {
			return 1;
		}
		if (roll < 75) {
			return 3;
		}
		return 0;
	}

	/**
	 * Returns the first actor in the list with flag 0x800 and a matching kind, where a type below
	 * 0 matches any kind. The group must also match unless the objective type is 4. Returns null
	 * when nothing matches.
	 */
	public static Actor findActor(int listIndex, int type, int group) {
		Actor actor = actorLists[listIndex];
		// For type 2, a list head whose data[11] is 9 is returned at once, without checking flags
		// or group.
		if (type == 2 && actor != null && actor.data[11] == 9) {
			return actor;
		}
		for (; actor != null; actor = actor.next) {
			if (objectiveType == 4) {
				if ((type < 0 || actor.data[0] == type) && (actor.flags & 0x800) == 2048) {
					return actor;
				}
			} else if ((type < 0 || actor.data[0] == type) && (actor.flags & 0x800) == 2048 && actor.group == group) {
				return actor;
			}
		}
		return null;
	}
}
