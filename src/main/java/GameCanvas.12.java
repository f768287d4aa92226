/*
 * Draws the in-game overlays for a 128x160 screen and steps its scripted sequences. The overlays
 * are a target marker (or an arrow at the screen edge when the target is off screen), a gauge and
 * label above an actor, a five-slot message queue and a black status strip. Almost all state is
 * static and shared. World positions are 8-bit fixed point: shifting right by 8 gives pixels, then
 * offsetX/offsetY are added. Timers drop by 125 per call. updateScript runs the current command,
 * and checkTriggers tests whether that command is finished; both switch on currentCommand and act
 * on player, focusUnit and riddenUnit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

	private static byte[] tileData;
	private static byte[] mapData;
	private static byte[] soundData;

	private static byte[] colorData;
	private static int currentEntry;

	private static int[] sineTable;

	private static short textCount;

	private static byte[] textBytes;
	private static int[] textOffsets;

	private static Player musicPlayer;
	private static int lastSound;

	private static int currentMusic;

	private static int gameState;

	static int cursor;

	private static String statusText;
	private static Sprite dialogBox;

	private static boolean gameOver;
	private static boolean backPending;

	static Graphics screenGraphics;

	static byte[] keyStates;
	private static boolean displayPending;
	private static boolean hidden;
	static long frameTime;

	private static long elapsedTicks;

	private static int cooldown;

	private static int hitCount;
	static int[][] hitBoxes;

	static short[][] animationTable;
	static byte[][] dialogTexts;

	static Sprite[] spriteSheets;
	static int actionPhase;
	static int offsetX;
	static int offsetY;
	public static boolean debugMode;
	private static boolean cheatEnabled;
	static Actor player;
	static byte cameraRotation;
	static int ammoCount2;
	static Actor riddenUnit;
	static int currentRank;
	static int cash;

	static boolean playerOnFoot;
	static boolean bossActive;

	private static Sprite font;

	/**
	 * messageTexts and choiceCounts are parallel arrays that form a queue of up to five messages,
	 * oldest in slot 0; queuedMessages holds how many slots are in use.
	 */
	private static String[] messageTexts;
	private static int[] choiceCounts;

	/**
	 * Count of queued messages, kept between 0 and 5 by addMessage and removeMessage.
	 */
	private static int queuedMessages;

	private static int menuOffsetY;

	/**
	 * Bit 0 is set whenever the message queue changes, 0x20 is set when a hint is raised, and 255
	 * marks everything for redraw.
	 */
	public static int dirtyFlags;

	private static int[][] bonusTable;

	private static int hintTimer;
	private static boolean needsRedraw;

	public static boolean cheatMode;
	private static int fadeTimer2;
	private static int cellSize;
	private static int bannerY;
	private static boolean fadeIn2;
	private static short[][] missionScripts;
	private static short[][] cameraScripts;
	static int activeMission;

	private static int difficulty;
	private static int introTimer;
	static int currentCommand;
	/**
	 * targetAreaX and targetAreaY are the fixed-point origin of the target area tested in
	 * checkTriggers; targetAreaW and targetAreaH are its size in pixels, shifted left by 8 before
	 * use.
	 */
	private static int targetAreaX;
	private static int targetAreaY;
	private static int targetAreaW;
	private static int targetAreaH;
	private static short actionFlags;
	private static int previousAreaX;
	private static int previousAreaY;
	private static int previousAreaW;
	private static int previousAreaH;

	static boolean hasPendingMap;
	static boolean audioSuspended;
	static boolean fontLoaded;
	private static int hintTime;
	private static byte cursorX3;
	/**
	 * Indexed in step with activeSprites: command 88 stores the player's read position here at the
	 * player's own index.
	 */
	static final byte[] dirOffsets;
	static final Actor[] activeSprites;
	private static int delayTimer;
	private static int attackTimer;
	private static String hintText;
	private static int alertOffset;

	private static boolean hasBoss;
	private static int frameCounter22;
	static Actor focusUnit;
	private static String dialogText;
	private static String playerName;
	static int cooldown2;
	static String bannerText;
	/**
	 * Budget for the blinking edge-arrow hint; each frame that shows it takes 125, so the hint
	 * stops once this drops to zero or below.
	 */
	private static int ammo;
	private static int battleState;
	private static int battleSubState;
	/**
	 * Two bits per waypoint, four waypoints per byte; bit 0 of each pair marks the waypoint
	 * enabled.
	 */
	private static byte[] bitFlags;
	private static boolean autoSpawn;
	private static boolean paused;

	private static boolean blocked;
	private static boolean boxVisible;
	/**
	 * Heads of singly linked actor lists chained through next; lists 0, 2 and 3 are walked here.
	 */
	static final Actor[] spriteLists;

	static int cameraX;
	static int cameraY;
	private static int cameraGoalX;
	private static int cameraGoalY;

	private static int cameraVelX;
	private static int cameraVelY;
	private static byte cameraMode;
	public static int cameraCooldown;
	private static int cameraScript;
	/**
	 * cameraScriptPos is the read index into the current camera sequence
	 * cameraScripts[cameraScript], and cameraStepTimer is the per-step counter that its wait and
	 * shrink steps use.
	 */
	private static int cameraScriptPos;
	private static int cameraStepTimer;
	static Actor cameraTarget;

	/**
	 * i and j are the target's fixed-point position. diamond picks the diamond marker, noMarker
	 * turns off the plain marker, noArrow turns off the edge arrow, and withHint allows the
	 * blinking hint and the early exit below.
	 */
	private static void drawTargetMarker(int i, int j, boolean diamond, boolean noMarker,
			boolean noArrow, boolean withHint) {
		if (debugMode || gameState == 10)
			return;
		boolean noExtraFlags = (actionFlags | 0x1f) == 31;
		boolean blockedWithActor = (actionFlags & 2) == 2 && playerOnFoot;
		boolean blockedByPlayer = (actionFlags & 16) == 16
				&& (player.traits[0] != 4 || (player.flags & 0x800) == 0);
		if (withHint && noExtraFlags && (blockedWithActor || blockedByPlayer))
			return;
		int bandTop = 0;
		// The visible band is normally 160 px tall. While an attack or delay timer runs, 12 px at
		// the top are reserved, so bandHeight (in fixed point) goes from 40960 (160 px) to 37888
		// (148 px).
		int height = 160;
		int bandHeight = 40 * 1024;
		if (attackTimer >= 0 || (delayTimer > 0 && battleState == 0)) {
			bandTop += 12;
			height -= 12;
			bandHeight = 148 * 1024 / 4;
		}
		// centerX and centerY are the view centre: cameraX plus 16384 (64 px, half of 128) and
		// cameraY plus half the band height.
		int centerX = cameraX + 16384;
		int centerY = cameraY + bandHeight / 2;
		int dx = i - centerX;
		int dy = j - centerY;
		// The target counts as on screen when it lies within half the width and half the band
		// height of the centre.
		if (Math.abs(dx) < 16384 && Math.abs(dy) < bandHeight / 2) {
			// target is on screen: draw a bobbing marker above it
			setClipRect(screenGraphics, 0, bandTop, 128, height);
			// The marker bobs by oscillate's output scaled by 5/3 and driven by frameCounter22,
			// then sits 10 px above the target.
			int bob = 5 * oscillate(frameCounter22 << 2 & 0xff) / 3;
			int sx = (i >> 8) + offsetX;
			int sy = (j - bob >> 8) + offsetY - 10;
			if (diamond) {
				if ((currentCommand != 8 || (actionFlags & 2) == 0 || (actionFlags & 4) != 0)
						&& currentCommand != 88) {
					// Draws a four-colour diamond: rows 0..4 above and below sy, with
					// half-width (5-row)/3, which gives 1,1,1,0,0 px.
					for (int row = 0; row < 5; row++) {
						screenGraphics.setColor(0x990099);
						drawLineSegment(screenGraphics, sx - (5 - row) / 3, sy + row, sx, sy + row);
						screenGraphics.setColor(0xcc00dd);
						drawLineSegment(screenGraphics, sx + 1, sy + row, sx + 1 + (5 - row) / 3, sy + row);
						screenGraphics.setColor(0xdd00cc);
						drawLineSegment(screenGraphics, sx - (5 - row) / 3, sy - row, sx, sy - row);
						screenGraphics.setColor(0xff66ff);
						drawLineSegment(screenGraphics, sx + 1, sy - row, sx + 1 + (5 - row) / 3, sy - row);
					}
				}
			} else if (!noMarker) {
				if (currentCommand == 40 && riddenUnit != null && !playerOnFoot && focusUnit == null)
					return;
				sy -= 3;
				for (int row = 0; row < 7; row++)
					drawLineSegment(screenGraphics, sx - (7 - row) / 3, sy + row, sx + (7 - row) / 3,
							sy + row);
			}
			return;
		}
		if (!fontLoaded && !noArrow && cooldown2 <= 0) {
			// target is off screen: draw an arrow at the screen edge
			if (Math.abs(dx / 160) < Math.abs(dy / 128)) {
				// Projects the target direction onto the horizontal edge. For dx = 8192 (32 px)
				// and dy = -20480 (-80 px): 57*8192*128 / (20480*160) = 18, so i = 82.
				i = (int) (64L + (57L * dx << 7) / Math.abs(dy * 160));
				int arrowY;
				int stepY;
				// A target below the view puts the arrow at the bottom pointing down (stepY = 1); a
				// target above puts it at the top pointing up.
				if (dy > 0) {
					arrowY = bandTop + height - 7 - 1;
					stepY = 1;
				} else {
					arrowY = bandTop + 7;
					stepY = -1;
				}
				for (int row = 0; row < 7; row++)
					drawLineSegment(screenGraphics, i - (7 - row), arrowY + row * stepY, i + (7 - row),
							arrowY + row * stepY);

				screenGraphics.setColor(0xffffff);
				drawLineSegment(screenGraphics, i - 7, arrowY, i, arrowY + stepY * 7);
				drawLineSegment(screenGraphics, i + 7, arrowY, i, arrowY + stepY * 7);
				drawLineSegment(screenGraphics, i - 7, arrowY, i + 7, arrowY);
				// frameTime % 8 < 4 shows the label on half the frames, four on and four off.
				if (withHint && ammo > 0 && frameTime % 8L < 4L) {
					ammo -= 125;
					font.setStyle(2);
					if (riddenUnit != null && (player.flags & 0x200) != 0 && !bossActive
							|| !playerOnFoot && (player.flags & 4) != 0)
						return;
					if (stepY == 1)
						font.drawString(screenGraphics, getString(44), i, arrowY - 3, 33);
					else
						font.drawString(screenGraphics, getString(44), i, arrowY + 3, 17);
				}
			} else {
				// Projects the target direction onto the vertical edge, centred in the visible
				// band, in the same way as the horizontal case.
				i = (int) (height / 2 + bandTop
						+ (long) ((height - 14) / 2) * dy * height / Math.abs(dx << 7));
				int arrowX;
				int stepX;
				// A target to the right puts the arrow at x 120 pointing right; a target to the
				// left puts it at x 7 pointing left.
				if (dx > 0) {
					arrowX = 120;
					stepX = 1;
				} else {
					arrowX = 7;
					stepX = -1;
				}
				for (int row = 0; row < 7; row++)
					drawLineSegment(screenGraphics, arrowX + row * stepX, i - (7 - row), arrowX + row * stepX,
							i + (7 - row));

				screenGraphics.setColor(0xffffff);
				drawLineSegment(screenGraphics, arrowX, i - 7, arrowX + stepX * 7, i);
				drawLineSegment(screenGraphics, arrowX, i + 7, arrowX + stepX * 7, i);
				drawLineSegment(screenGraphics, arrowX, i - 7, arrowX, i + 7);
				if (withHint && ammo > 0 && frameTime % 8L < 4L) {
					ammo -= 125;
					font.setStyle(2);
					if ((riddenUnit == null || (player.flags & 0x200) == 0 || bossActive)
							&& (playerOnFoot || (player.flags & 4) == 0))
						if (stepX == 1)
							font.drawString(screenGraphics, getString(44), arrowX, i, 10);
						else
							font.drawString(screenGraphics, getString(44), arrowX + 2, i, 6);
				}
			}
			return;
		}
	}

	/**
	 * Draws a 24-px gauge with a white border above the actor and a text label over it. The label
	 * string and the bar colour depend on traits[0] (4, 6 or other).
	 */
	private static void drawActorLabel(Actor actor) {
		int x = (actor.x >> 8) + offsetX;
		// Takes the actor's top (y minus stats[9]) in screen pixels, clamps it to at least 16,
		// then adds 25 px for the gauge row.
		int y = Math.max((actor.y - actor.stats[9] >> 8) + offsetY, 16) + 25;
		if (y - 4 <= 16 - 2)
			y += (16 - 2) - y + 12;
		int fill = ammoCount2;
		int labelId;
		int color;
		if (actor.traits[0] == 4) {
			labelId = 61;
			color = 255;
		} else
		if (actor.traits[0] == 6) {
			labelId = 64;
			// Type 6 doubles the fill: ammoCount2 = 750 gives 12 px normally but 24 px here.
			fill *= 2;
			color = 0xff862d;
		} else {
			labelId = 63;
			color = 0xff862d;
		}
		// Scales the value into a pixel width of value*8/500, capped at 24 px.
		fill = (fill * 8) / 500;
		if (fill > (8 * 3))
			fill = (8 * 3);
		screenGraphics.setColor(0xffffff);
		fillRectangle(screenGraphics, x - (8 * 3) / 2 - 1, y - 3,
				(8 * 3) + 2, 6);
		screenGraphics.setColor(color);
		fillRectangle(screenGraphics, x - (8 * 3) / 2, y - 8 / 4, fill, 4);
		font.measure(getString(labelId));
		screenGraphics.setColor(0);
		fillRectangle(screenGraphics, x - Sprite.lastWidth / 2 - 1,
				y - font.getHeight() - 8 + 1, Sprite.lastWidth + 2, font.getHeight() + 16 / 4);
		// Stores the label row's top y in hintTimer.
		hintTimer = y - 16 / 2 - (8 / 2) + 1;
		font.setStyle(0);
		font.drawString(screenGraphics, getString(labelId), x, y - font.getHeight() / 2 - (8 / 2), 33);
	}

	/**
	 * With replaceHead set, slot 0 is overwritten in place and the count becomes at least one.
	 * Otherwise the message is appended at the tail.
	 */
	static void addMessage(String text, int i, boolean replaceHead) {
		getString(89);
		if (replaceHead) {
			menuOffsetY = 0;
			messageTexts[0] = text;
			choiceCounts[0] = i;
			if(queuedMessages == 0)
				queuedMessages = 1;
			dirtyFlags = dirtyFlags | 1;
			return;
		}
		queuedMessages++;
		// On a full queue the count becomes 6, so one removeMessage drops the oldest entry and the
		// new message lands in slot 4.
		while (queuedMessages > 5) {
			removeMessage();
		}
		messageTexts[queuedMessages - 1] = text;
		choiceCounts[queuedMessages - 1] = i;
		// The first message into an empty queue resets the scroll offset and requests a redraw.
		if (queuedMessages == 1) {
			menuOffsetY = 0;
			dirtyFlags = dirtyFlags | 1;
		}
	}

	/**
	 * Drops the head message by shifting slots 1..4 down one place. Slot 4 keeps its old contents,
	 * but the count excludes it.
	 */
	private static void removeMessage() {
		if (queuedMessages > 0) {
			queuedMessages--;
			for (int i = 1; i < 5; i++) {
				messageTexts[i - 1] = messageTexts[i];
				choiceCounts[i - 1] = choiceCounts[i];

			}

			dirtyFlags = dirtyFlags | 1;
		}
	}

	private static void clearMessages() {
		while (queuedMessages > 0) {
			removeMessage();
		}
	}

	private static void drawScrollArrow(int x, int y, boolean flag, int direction) {
		Sprite sheet = spriteSheets[1];
		if (dialogBox != null)
			sheet = dialogBox;
		if (direction > 0) {
			sheet.drawFrame(screenGraphics, 4, 64, y, 0, 0, 0);
			return;
		}
		sheet.drawFrame(screenGraphics, 3, 64, y, 0, 0, 0);
	}

	/**
	 * Blanks the bottom 16-px strip (y 144 to 160). Soft keys are redrawn only when needsRedraw is
	 * set, and not while audio is suspended with battleState at -1.
	 */
	private static void updateStatusBar() {
		if (cheatMode)
			return;
		setClipRect(screenGraphics, 0, 0, 128, 160);
		screenGraphics.setColor(0);
		fillRectangle(screenGraphics, 0, 144, 128, 16);
		if (!audioSuspended || battleState != -1)
			if (needsRedraw) {

				drawSoftKeys(40, -1, -1);

			}
		setClipRect(screenGraphics, 0, 0, 128, 160);
	}

	/**
	 * Setting cheatMode makes updateStatusBar skip drawing until the transition clears it; the fade
	 * runs from 1500 with cell size 1.
	 */
	private static void beginTransition(boolean fadingIn) {
		fadeIn2 = fadingIn;
		cheatMode = true;
		fadeTimer2 = 1500;
		cellSize = 1;
		bannerY = 0;
	}

	/**
	 * Runs only with no active script slot and battleState 0. It scans the 30 waypoints of block
	 * battleSubState and returns the index, within that block, of the enabled waypoint the player
	 * touches, or -1.
	 */
	private static int findTargetWaypoint() {
		if (activeMission < 0 && battleState == 0) {

			if (battleSubState < 0)
				return -1;
			int startStep = battleSubState * 30;
			int stepCount = 30;
			for (int i = startStep; i < startStep + stepCount; i++) {
				// two bits per waypoint, bit 0 marks it as enabled
				int bits = (bitFlags[i / 4] & 0xff);
				// For example, waypoint i = 6 reads byte 1 and shifts right by (6 % 4) * 2 = 4,
				// taking bits 4 and 5.
				bits = (bits >> ((i % 4) << 1)) & 3;
				if ((bits & 1) == 1) {
					int targetX = computeX(missionScripts[i - startStep][3],
							missionScripts[i - startStep][2]);
					int targetY = computeY(missionScripts[i - startStep][3],
							missionScripts[i - startStep][2]);
					int width = getTileFlagA(missionScripts[i - startStep][3],
							missionScripts[i - startStep][2]);
					int height = getTileFlagB(missionScripts[i - startStep][3],
							missionScripts[i - startStep][2]);

					// Each waypoint is a 24-px square (6144 fixed-point units) from its computed
					// corner.
					if (player.intersects(targetX, targetY, targetX + (1024 * 6),
							targetY + (1024 * 6))) {
						// With currentRank at 0 the waypoint is taken, and unless it is waypoint 0
						// the player is moved inside it, the camera is centred 64 px by 80 px
						// behind the player, and a fade starts. Otherwise a banner is shown for
						// 4000 ticks.
						if (currentRank == 0) {
							if (i != 0) {
								player.x = targetX + ((width << 8) >> 1);
								player.y = targetY + ((height << 8) >> 1);
								setCameraPosition(player.x - 16384, player.y - 20480);
								beginTransition(true);
							}
							boxVisible = true;
							difficulty = i - startStep;

							cooldown2 = 0;
							playerName = "";
							bannerText = "";
							return difficulty;
						}

						if (cooldown2 == 0) {
							bannerText = playerName = getString(256);
							cooldown2 = 500 * 8;

						}

					}

				}

			}

			return -1;
		}
		return -1;
	}

	/**
	 * The paused flag makes this run once until something clears it. Each group of sprite loads
	 * sits between an openArchive and its closeArchive.
	 */
	private static void loadResources(boolean autoSpawnOn) {
		if (paused)
			return;

		paused = true;
		autoSpawn = autoSpawnOn;

		openArchive("/" + "k");
		loadSprite(15, 3, true, true);
		closeArchive();
		openArchive("/" + "i");
		loadSprite(3, 1, true, true);
		closeArchive();
		openArchive("/" + "k");
		loadSprite(12, 0, true, true);
		loadSprite(13, 1, true, true);
		closeArchive();

	}

	/**
	 * Steps the command at introTimer in the active slot's array script; arguments follow the
	 * command word. While delayTimer runs out, the stage ends, or for command 72 the boss is
	 * activated instead.
	 */
	private static void updateScript() {

		if (activeMission < 0 || battleState != 0)
			return;

		int pos = introTimer;
		short[] script = missionScripts[activeMission];
		// The delay counts down only while no banner is up or the player is not on foot, and pauses
		// while the font is loaded and dialog text is showing.
		if (delayTimer > 0 && (bannerText == "" || !playerOnFoot)) {
			if (!fontLoaded || dialogText == "") {
				delayTimer -= 125;
			}
			if (currentCommand == 72) {
				if (delayTimer <= 0) {
					bossActive = true;
					runMissionScript();
					hasBoss = true;
				}
				return;
			}
			if (delayTimer <= 0) {
				beginStage();
				return;
			}
		}
		switch (currentCommand) {
		case 1:
		case 16:
		case 32:
			focusCamera();
			return;
		case 3:
			if (focusUnit == null) {
				attackTimer = -1;
				return;
			}
			focusCamera();
			// Waits until the focus unit's stats[0] rises above stats[1].
			if (focusUnit.stats[0] <= focusUnit.stats[1]) {
				return;
			}
			break;
		case 4:
			// Off foot, arms the countdown from the focus unit's stats and raises the hint
			// flag 0x20. Each later call removes 125, and at zero the blast is applied at the
			// focus unit's position.
			if (!playerOnFoot) {
				attackTimer = focusUnit.stats[0];
				alertOffset = focusUnit.stats[1];
				hintText = getString(74);
				dirtyFlags = dirtyFlags | 0x20;
				return;
			}
			if (attackTimer > 0) {
				attackTimer -= 125;
				if (attackTimer <= 0) {
					applyBlast(focusUnit.x, focusUnit.y, 100, 26666, null);
					if (focusUnit != null)
						focusUnit.setState(8, null);
					// A blast that leaves the player at zero health ends the stage instead of
					// moving the script on.
					if(player.stats[0] <= 0) {
						beginStage();
						return;
					}
					attackTimer = -1;
					runMissionScript();
					return;
				}
			}
			break;
		case 33:
			riddenUnit = findNearestUnit(3, 1024 * 15);
			player.setState(1, riddenUnit);
			return;
		case 34:
			player.speedZ = 0;
			player.ready = true;
			player.setState(2, null);
			return;
		case 39: {
			if (playerOnFoot) {
				beginStage();
				return;
			}
			// After the increment, script[pos + 1] is the word two places past the command.
			pos++;
			if (currentRank != script[pos + 1]) {
				break;
			}
			runMissionScript();
			return;
		}
		case 40: {
			if (bonusTable[cameraRotation][difficulty] == 20) {
				Actor found = findSprite(3, -1, 0);
				// Ends the stage once the found actor is below 80% of stats[1]; for example, a
				// maximum of 500 gives a limit of 400.
				if (found.stats[0] < (found.stats[1] * 80 / 100))
					beginStage();
			}
			break;
		}
		case 41:
			blocked = true;
			currentRank = 0;
			riddenUnit = findNearestUnit(3, 1024 * 15);
			player.setState(14, riddenUnit);
			return;
		case 42: {
			pos++;
			Actor found = findSprite(script[pos + 1], -1, script[pos + 2]);
			// Moves on when the chosen actor's stats[0] is at or below the given percentage of
			// stats[1]; for example, 200 at 25 gives 50.
			if (found != null && found.stats[0] <= ((found.stats[1] * script[pos + 3]) / 100)) {
				runMissionScript();
				return;
			}
			break;
		}
		case 43:
			if (cooldown2 == 0) {
				runMissionScript();
				return;
			}
			break;
		case 45: {
			pos++;
			if (cash < script[pos + 1]) {
				break;
			}
			// The cost is paid only when cash covers it; dirtyFlags = 255 forces a full redraw of
			// the changed total.
			cash -= script[pos + 1];
			dirtyFlags = 255;
			runMissionScript();
			break;
		}
		case 193: {
			if (playerOnFoot) {
				if (cameraCooldown < 0) {
					runMissionScript();
					return;
				}
				updateCamera();
				return;
			}
			break;
		}
		case 195:
			// First sets the wanted animation, then keeps returning until that animation finishes.
			if (player.getAnimation() != script[pos + 2]) {
				player.setAnimation(script[pos + 2]);
				return;
			}
			if (player.isAnimationDone()) {
				runMissionScript();
				return;
			}
			break;
		case 197: {
			// Picks from list 3 the actor whose id matches script[pos + 3], quarters its stats[0],
			// and spawns a marker actor at its pixel position.
			for (Actor actor = spriteLists[3]; actor != null; actor = actor.next) {
				if (script[pos + 3] == actor.id) {
					focusUnit = actor;
					break;
				}
			}
			if (focusUnit != null) {
				focusUnit.stats[0] /= 4;
				focusUnit.setState(10, focusUnit);
				Actor marker = obtainActor(0);
				marker.spawn((byte)2, (focusUnit.x >> 8), (focusUnit.y >> 8), spriteSheets[21], 23, (byte)2, 1024 * 2);
				marker.stats[9] = 1;
				runMissionScript();
				return;
			}
			break;
		}
		default:
			break;
		}

	}

	/**
	 * Returns true when the current command's end condition holds. Commands without a case return
	 * false.
	 */
	private static boolean checkTriggers() {
		switch (currentCommand) {
		case 1:
			// Any active action-flag condition holds the command open; after that it ends once
			// focusUnit is cleared.
			if (((actionFlags & 2) == 2 && playerOnFoot)
					|| ((actionFlags & 4) == 4 && player.getCarried() != 0)
					|| ((actionFlags & 8) == 8 && currentRank > 0)
					|| ((actionFlags & 16) == 16
							&& (player.traits[0] != 4 || (player.flags & 0x800) == 0))) {
				return false;
			}
			if (focusUnit == null) {
				return true;
			}
			break;
		/* true once no actor in list 2 is flagged */
		case 2:
			for (Actor actor = spriteLists[2]; actor != null; actor = actor.next) {
				if ((actor.flags & 0x800) != 0) {
					return false;
				}
			}
			return true;

		case 3:
		case 4:
		case 16:
		case 32:
			if (!isAllowed() || focusUnit != null) {
				return false;
			}
			return true;
		case 24:
			if (!isAllowed()) {
				return false;
			}
			for (Actor actor = spriteLists[0]; actor != null; actor = actor.next) {
				if (actor.traits[0] != 2 || (actor.flags & 0x800) == 0) {
					continue;
				}
				return false;
			}
			return true;
		/* player inside the target area */
		case 8:
			if (!isAllowed()
					|| !player.intersects(targetAreaX, targetAreaY,
							targetAreaX + (targetAreaW << 8), targetAreaY + (targetAreaH << 8))
					|| (player.flags & 0x100) != 0) {
				return false;
			}
			// On entry into the area, player motion stops so the next command starts from rest.
			if (playerOnFoot) {
				player.speedZ = 0;
				player.speedY = 0;
				player.speedX = 0;
				player.updatePose();
			}
			return true;
		case 88: {
			if ((!player.intersects(targetAreaX, targetAreaY, targetAreaX + (targetAreaW << 8),
					targetAreaY + (targetAreaH << 8)))) {
				return false;
			}
			// Moves cursorX3 past the length byte at its position plus that many bytes. The loop
			// below relies on player being in activeSprites.
			cursorX3 += dialogTexts[hintTime][cursorX3] + 1;
			int slot = 0;
			while (activeSprites[slot] != player) {
				slot++;
			}
			dirOffsets[slot] = cursorX3;
			// At the end of the data the command finishes. Otherwise the current area is copied
			// into previousAreaX..previousAreaH and the next path step is set.
			if (cursorX3 >= dialogTexts[hintTime].length) {
				return true;
			} else {
				sortPriorities();
				addMessage(getString(100), 1, true);
				previousAreaX = targetAreaX;
				previousAreaY = targetAreaY;
				previousAreaW = targetAreaW;
				previousAreaH = targetAreaH;
				setPathStep();
			}
			break;
		}
		/* scripted camera sequence */
		case 112: {
			if ((player.flags & 0x100) == 0) {
				player.setAction(0);
			}
			player.updatePose();
			if (actionPhase < 0) {
				player.flags &= ~0x18;
				player.flags |= 8;
			}
			short[] sequence = cameraScripts[cameraScript];
			boolean done;
			// A negative keyStates[13] skips the sequence: the camera snaps to the player and
			// cameraScriptPos jumps to the end.
			if (keyStates[13] < 0) {
				// skipped: jump straight to the end of the sequence
				cameraMode = 0;
				cameraGoalX = (cameraTarget = player).centerX() - 16384;
				cameraGoalY = cameraTarget.centerY() - 20480;
				cameraVelX = 0;
				cameraVelY = 0;
				setCameraPosition(cameraGoalX, cameraGoalY);
				cameraScriptPos = sequence.length;
				done = true;
			} else if (cameraScriptPos >= sequence.length) {
				cameraMode = 0;
				cameraTarget = player;
				done = true;
			} else if (cameraMode == 2) {
				done = false;
			} else {
				// sequence[cameraScriptPos + 1] gives the step type; advanceCameraStep moves on and
				// reports whether the sequence is complete.
				switch (sequence[cameraScriptPos + 1]) {
				case 0:
				case 1:
				case 2:
					setCameraPosition(cameraGoalX, cameraGoalY);
					cameraMode = 3;
					done = advanceCameraStep();
					break;
				case 6:
					if (cameraTarget == null) {
						done = true;
						break;
					}
					trackCameraTarget();
					if (sequence[cameraScriptPos + 2] <= 0) {
						if (cameraTarget.traits[2] != -1) {
							done = false;
							break;
						}
						done = advanceCameraStep();
						break;
					}
					// Wait steps count cameraStepTimer down by 125 per call before moving on.
					if ((cameraStepTimer -= 125) > 0) {
						done = false;
						break;
					}
					done = advanceCameraStep();
					break;
				case 7:
					if ((cameraStepTimer -= 125) > 0) {
						done = false;
						break;
					}
					done = advanceCameraStep();
					break;
				case 8:
					// shrink the visible window towards the centre
					if (++cameraStepTimer * 3 < 30) {
						int clipWidth = 128 - 128 * cameraStepTimer * 3 / 30;
						int clipHeight = 112 - 112 * cameraStepTimer * 3 / 30;
						int clipX = 0 + (128 - clipWidth) / 2;
						int clipY = 24 + (112 - clipHeight) / 2;
						setClipRect(screenGraphics, 0, 24, 128, 112);
						screenGraphics.setColor(0);
						fillRectangle(screenGraphics, 0, 24, 128, 112);
						setClipRect(screenGraphics, clipX, clipY, clipWidth, clipHeight);
						done = false;
						break;
					}
					done = advanceCameraStep();
					break;
				case 9:
					done = false;
					break;
				default:
					done = advanceCameraStep();
					break;
				}
			}
			// When the sequence ends it clears the pending-map and cheat flags and forces a full
			// redraw.
			if (done) {
				hasPendingMap = false;
				cheatEnabled = false;
				dirtyFlags = 255;
				return true;
			}
			return false;
		}
		/* true once no actor in list 2 is flagged without the 0x1000 bit */
		case 168:
			for (Actor actor = spriteLists[2]; actor != null; actor = actor.next) {
				if (((actor.flags & 0x800) == 0) || ((actor.flags & 0x1000) != 0)) {
					continue;
				}
				return false;
			}
			return true;
		default:
			break;
		}
		return false;
	}

}
