/*
 * Drives the game's screen flow from one static method that switches on gameState and, inside
 * several states, on subState and cursor. Each call reads keyStates, where a negative entry counts
 * as a pressed key. It draws into screenGraphics over a 128 by 160 area and moves to another
 * screen through setScreen or by writing gameState directly. State 0 prepares tables and hands
 * over to the logo (1), the staged loader (2), a two-choice prompt (3), a blinking title (4) and
 * the main menu (5), which leads on to the game, options, help and dialog screens. All data sits
 * in static fields, so what one state loads or releases decides what later states can draw.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{
	private static int[] levelParams;
	private static byte[] levelData;
	private static int[] colorTable;
	private static byte[] tileData;
	private static byte[] spriteData;
	private static byte[] mapData;
	private static byte[] soundData;
	private static int[] animFrames2;
	static byte[]		 tileMap;
	private static byte[] colorData;

	static short[] coordTable;
	private static short[] frameDurations;
	static short[] doorPositions;
	static short[] enemyTypes;

	private static short[] itemPos;
	static short[] frameSizes;
	static short[] costTable;
	private static short[] buildCosts;
	private static InputStream resourceStream;
	private static Random random;
	private static int[] sineTable;
	private static short textCount;
	private static byte[] textBytes;
	private static boolean musicEnabled;
	private static Player musicPlayer;

	private static ByteArrayInputStream[] soundStreams;
	private static String[] mimeTypes;
	/**
	 * Set by the two-choice prompt in state 3: the first choice turns 0 into 3 and keeps any other
	 * value, the second choice resets it to 0.
	 */
	private static int lastSelection;
	private static boolean confirmed;
	private static byte[] cutsceneData;
	/**
	 * Chooses the branch runState takes. setScreen changes it, and states 11 and 12 also assign it
	 * directly to return to state 9.
	 */
	private static int gameState;
	private static int busyFlag;
	private static int nextState;
	/**
	 * Step inside the current state. The logo, menu and help screens each read it with their own
	 * meanings, so a value only makes sense together with gameState.
	 */
	private static byte subState;
	/**
	 * Menu and prompt selection in most states, but in state 2 it is the index of the next loading
	 * step, counted up from 0 to 7.
	 */
	static int cursor;
	private static boolean redrawNeeded2;
	private static boolean redrawNeeded3;
	private static boolean gamePaused;
	private static String statusText;
	static boolean bloodEnabled;
	static boolean copEnabled;
	private static Sprite bgLayer;
	private static Sprite backdropSprite;
	private static boolean unlocked;
	private static boolean adPending;
	private static Image splashImage;
	private static Sprite dialogBox;
	private static int menuCount;
	private static int cursorY;

	/**
	 * In state 11 a negative value adds a second soft key, and key 6 increments it while it is
	 * still negative.
	 */
	private static int counter;

	static Graphics screenGraphics;

	private static long lastUpdate;
	/**
	 * Indexed by key slot. Every check in runState treats a value below zero as pressed.
	 */
	static byte[] keyStates;
	private static byte[] keyCounters;

	/**
	 * Only bit 3 is tested here: blinking text is drawn while that bit is clear, so it shows and
	 * hides in turns of 8 counts.
	 */
	static long frameTime;
	private static boolean hasOptionFour;
	private static int[] menuOrder;
	private static int lastChoice;
	private static byte[] heroSteps;
	private static byte audioMode;
	private static int frameCounter;
	private static boolean redrawNeeded;
	private static int animTimer;
	private static int cursorAnim;


	private static byte[] rotationRecords;
	private static byte[] sheetEntries;
	private static byte[][] pageFlagsA;
	private static boolean[] dirtyRows;
	private static byte[][] animFrames;
	static int animFrame;
	static short[][] animTable;
	private static boolean fullRedraw;
	static Sprite[] spriteSheets;
	private static long lastFrameTime2;
	private static boolean hudVisible;
	/**
	 * runState clears this at its end only if it was already set when the call began and cheatMode
	 * is off, so a request raised during the call lasts one more call.
	 */
	public static boolean repaintRequested;
	private static boolean pendingSound;
	static byte gameMode;
	static byte currentMode;
	static byte itemAnim;
	static int currentRank;
	private static byte[] keyBuffer;
	private static Sprite gameBackdrop;
	private static Sprite font;
	public static int dirtyFlags;
	private static int[] colorTable2;
	private static int[] itemGroupB;
	private static int[][] bonusTable;
	public static boolean cheatMode;

	static short[] endingData;
	private static short[][] endingFrames;
	static int activeMission;
	private static int difficulty;
	static boolean audioSuspended;
	static int actorCount;
	private static String playerName;
	private static int battleState;
	private static boolean allowRetry;
	private static int[] bucketHeads;
	private static Image maskImage;
	static Graphics backBuffer;
	private static int clipMinX;
	private static int[] stateTable;
	private static int cameraLeadX;
	private static int cameraLeadY;

	/**
	 * Runs one step of the current screen. Each call both handles input and draws, so states that
	 * redraw every call must repaint their whole area, while states 5 and 12 repaint only when
	 * their dirty or redraw flags are set.
	 */
	private static void runState()
	{
		// Captured before dispatch so the clear at the end affects only a request that existed on
		// entry, not one raised by the branch below.
		boolean wasRepaintRequested = GameCanvas.repaintRequested;

// The label lets menu actions nested inside the inner switch of state 5 leave the whole state
// switch and skip the shared cursor handling after it.
menuSwitch:
		switch(GameCanvas.gameState)
		{
		case 6:
			updateAndPaint();
			break;
		case 7:
			updateTransition();
			break;
		case 11:
			GameCanvas.screenGraphics.setColor(8461190);
			setClipRect(GameCanvas.screenGraphics, 0, 0, 128, 160);
			fillRectangle(GameCanvas.screenGraphics, 0, 0, 128, 160);
			GameCanvas.font.setAlign(2);
			// Bar and title redraw every call, because this state keeps no redraw flag.
			drawGradientBar(GameCanvas.screenGraphics, 0, 10, 128, 20, 7787032, 1076545, true);
			GameCanvas.font.drawText(GameCanvas.screenGraphics, getString(21), 64, 20, 3);
			// The value is saved and handed back to setStyle after the wrapped text, so the style
			// change stays local to this screen.
			int savedStyle = GameCanvas.font.getLineHeight();
			GameCanvas.font.setStyle(5);
			// The summary is drawn only when a slot is active. The slot picks a string from one of
			// two blocks of 599 or 568 depending on gameMode, plus a second string from the block
			// at 257.
			if(GameCanvas.activeMission >= 0)
			{
				String summary = new StringBuffer().append(getString(235)).append(" ").append(bonusTable[GameCanvas.gameMode][difficulty]).append(" : ").append(getString((GameCanvas.gameMode == 0 ? 599 : 568) + GameCanvas.activeMission)).append("\n\n").append(getString(21)).append(" : ").append(getString(257 + GameCanvas.activeMission)).toString();
				short[] summaryLines = GameCanvas.font.wrap(summary, 124, -1);
				GameCanvas.font.drawWrapped(GameCanvas.screenGraphics, summary, summaryLines, 64, 60, 0, -1, 3);
			}

			drawGradientBar(GameCanvas.screenGraphics, 0, 105, 128, 30, 5619707, 15661307, false);
			GameCanvas.screenGraphics.setColor(16554516);
			drawLineSegment(GameCanvas.screenGraphics, 0, 105, 128, 105);
			drawLineSegment(GameCanvas.screenGraphics, 0, 135, 128, 135);
			short[] nameLines = GameCanvas.font.wrap(GameCanvas.playerName, 120, -1);
			GameCanvas.font.drawWrapped(GameCanvas.screenGraphics, GameCanvas.playerName, nameLines, 64, 120, 0, -1, 3);
			GameCanvas.font.setStyle(savedStyle);
			if(counter < 0)
			{
				drawSoftKeys(38, 39, -1);
			}
			else
			{
				drawSoftKeys(38, -1, -1);
			}

			// Key 13 returns to state 9. cursorY restores the cursor saved there, and the added
			// dirty flags make that screen repaint.
			if(GameCanvas.keyStates[13] < 0)
			{
				GameCanvas.dirtyFlags |= 49;
				GameCanvas.repaintRequested = true;
				GameCanvas.gameState = 9;
				GameCanvas.cursor = GameCanvas.cursorY;
				GameCanvas.subState = 1;
				drawMarkers(6, 6, GameCanvas.currentRank, false);
			}

			if(GameCanvas.keyStates[6] < 0 && counter < 0)
			{
				GameCanvas.counter += 1;
			}
			break;
		case 14:
			// The offscreen buffer is dropped on every dialog call and is rebuilt at 136 by 168
			// only when Dialog.update reports completion.
			backBuffer = null;
			maskImage = null;
			int dialogKey = 0;
			// Maps a single pressed key to a dialog code. Keys 6 or 14 take priority and always
			// send 25, and with no key pressed 0 is sent.
			if(GameCanvas.keyStates[6] >= 0 && GameCanvas.keyStates[14] >= 0)
			{
				if(GameCanvas.keyStates[3] < 0)
				{
					dialogKey = 21;
				}
				else if(GameCanvas.keyStates[9] < 0)
				{
					dialogKey = 32;
				}
				else if(GameCanvas.keyStates[5] < 0)
				{
					dialogKey = 23;
				}
				else if(GameCanvas.keyStates[7] < 0)
				{
					dialogKey = 24;
				}
				else if(GameCanvas.keyStates[13] < 0)
				{
					dialogKey = 26;
				}
			}
			else
			{
				dialogKey = 25;
			}

			// On completion the flow moves to the menu (state 5) with nextState 4, restarts sound
			// 0 and forces a full redraw.
			if(Dialog.update(dialogKey))
			{
				backBuffer = (maskImage = Image.createImage(136, 168)).getGraphics();
				setScreen(5);
				GameCanvas.nextState = 4;
				playSound(0);
				redrawNeeded2 = true;
				redrawNeeded3 = false;
				fullRedraw = true;
				clipMinX = 1;
				clearAllLists();
			}

			Dialog.draw(GameCanvas.screenGraphics);
			// While the dialog reports state 0, a line of text is drawn over it at y 94.
			if(Dialog.getState() == 0)
			{
				GameCanvas.gameBackdrop.setAlign(0);
				GameCanvas.gameBackdrop.drawText(GameCanvas.screenGraphics, getString(0), 64, 94, 3);
			}
			break;
		case 9:
			updateMenu();
			break;
		case 10:
			updateOptions();
			break;
		case -1:
			// Teardown state: saves through syncRecordStore(true), then drops the cached buckets,
			// sine table, random source and backdrop so they are loaded again on the next start.
			syncRecordStore(true);
			clearBuckets();
			bucketHeads = null;
			sineTable = null;
			random = null;
			backdropSprite = null;
			break;
		case 3:
			GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
			drawBackdrop(0);
			String prompt = getString(2);
			short[] promptLines = GameCanvas.gameBackdrop.wrap(prompt, 116, -1);
			int savedLine = GameCanvas.gameBackdrop.getLineHeight();
			GameCanvas.gameBackdrop.setStyle(5);
			// Box height grows with the wrapped text. With promptLines[0] = 3 and spacing plus
			// line height of 12, boxHeight is 24, so the bar starts at y 54 and is 54 pixels tall,
			// reaching y 108 just under the choices at y 100.
			int boxHeight = (promptLines[0] -1) * (GameCanvas.gameBackdrop.getSpacing() + GameCanvas.gameBackdrop.getLineHeight());
			drawGradientBar(GameCanvas.screenGraphics, 2, 78 - boxHeight, 124, boxHeight + 30, 7787032, 1076545, true);
			GameCanvas.screenGraphics.setColor(16359443);
			GameCanvas.screenGraphics.drawRect(2, 78 - boxHeight, 124, boxHeight + 30);
			GameCanvas.gameBackdrop.setAlign(0);
			GameCanvas.gameBackdrop.drawWrapped(GameCanvas.screenGraphics, prompt, promptLines, 64, 90, 0, -1, 33);
			GameCanvas.gameBackdrop.setStyle(savedLine);
			// the selected option blinks
			int yesAlign = cursor == 0 && (frameTime & 8L) == 0L ? 2 : 0;
			GameCanvas.gameBackdrop.setAlign(yesAlign);
			GameCanvas.gameBackdrop.drawText(GameCanvas.screenGraphics, getString(14), 40, 100, 3);
			if(cursor == 0)
			{
				// measureText runs first, presumably so Sprite.lineSpacing holds this label's
				// width before the frame is centred on x 40.
				GameCanvas.gameBackdrop.measureText(getString(14));
				dialogBox.drawFrame(GameCanvas.screenGraphics, 1, 40 - (Sprite.lineSpacing >> 1) - 4 - 3, 100, 3);
			}

			int noAlign = cursor == 1 && (frameTime & 8L) == 0L ? 2 : 0;
			GameCanvas.gameBackdrop.setAlign(noAlign);
			GameCanvas.gameBackdrop.drawText(GameCanvas.screenGraphics, getString(15), 88, 100, 3);
			if(cursor == 1)
			{
				GameCanvas.gameBackdrop.measureText(getString(15));
				dialogBox.drawFrame(GameCanvas.screenGraphics, 1, 88 - (Sprite.lineSpacing >> 1) - 3 - 4, 100, 3);
			}

			GameCanvas.gameBackdrop.setAlign(0);
			GameCanvas.gameBackdrop.drawText(GameCanvas.screenGraphics, getString(31), 2, 155, 36);
			// Left and right both flip the cursor between 0 and 1 with XOR, so the two choices
			// wrap into each other.
			if(GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[7] < 0)
			{
				GameCanvas.cursor ^= 1;
			}

			// Either choice leaves confirmed false. They differ only in lastSelection, and both
			// continue to state 4 after noting whether a dialog is available.
			if(GameCanvas.keyStates[6] < 0 || GameCanvas.keyStates[14] < 0)
			{
				if(cursor == 0)
				{
					confirmed = false;
					if(lastSelection == 0)
					{
						lastSelection = 3;
					}
				}
				else
				{
					confirmed = false;
					lastSelection = 0;
				}

				playSound(0);
				adPending = Dialog.isAvailable();
				setScreen(4);
			}
			break;
		case 4:
			setClipRect(GameCanvas.screenGraphics, 0, 0, 128, 160);
			drawBackdrop(0);
			GameCanvas.gameBackdrop.setLimit(-1);
			GameCanvas.font.setLimit(-1);
			GameCanvas.gameBackdrop.setAlign(0);
			// The prompt blinks with frameTime, while the footer line below is drawn on every
			// call.
			if((frameTime & 8L) == 0L)
			{
				GameCanvas.gameBackdrop.drawText(GameCanvas.screenGraphics, getString(3), 64, 136, 17);
			}

			// Key 6 leaves through the menu state with nextState -1.
			if(GameCanvas.keyStates[6] < 0)
			{
				nextState = -1;
				setScreen(5);
			}

			// The footer is guarded because font is only created in loading step 0.
			if(GameCanvas.font != null)
			{
				GameCanvas.font.setAlign(0);
				GameCanvas.font.drawText(GameCanvas.screenGraphics, new StringBuffer().append('\u00a9').append(" 2011 SAMPLE STUDIO").toString(), 64, 156, 33);
			}
			break;
		case 2:
			// resources are loaded one step per frame
			if(cursor == 0)
			{
				openArchive("/c");
				GameCanvas.font = new Sprite();
				GameCanvas.font.load(readEntry(0), 0);
				GameCanvas.gameBackdrop = new Sprite();
				GameCanvas.gameBackdrop.load(readEntry(1), 0);
				byte[] paletteBytes;
				// Palette entries are 16-bit little-endian pairs after a 3-byte header. A 9-byte
				// entry gives (9 - 3) / 2 = 3 colours, and colour 0 is bytes 3 and 4.
				int[] palette = new int[((paletteBytes = readEntry(3)).length - 3) / 2];

				for(int index = 0; index < palette.length; ++index)
				{
					palette[index] = (paletteBytes[(index << 1) + 3] & 255) + ((paletteBytes[(index << 1) + 4] & 255) << 8) & '\uffff';
				}

				GameCanvas.gameBackdrop.setPalette(palette);
				GameCanvas.font.setPalette(palette);
				GameCanvas.font.setSpacing(2);
				GameCanvas.gameBackdrop.setSpacing(2);
				GameCanvas.font.setStyle(2);
				GameCanvas.gameBackdrop.setStyle(4);
				closeArchive();
				GameCanvas.font.setLimit(-1);
				GameCanvas.gameBackdrop.setLimit(-1);
				// The backdrop and sine table survive state -1 only until it nulls them, so these
				// guards reload them only after a teardown or on first start.
				if(backdropSprite == null)
				{
					openArchive("/t");
					backdropSprite = new Sprite();
					backdropSprite.load(readEntry(2), 0);
					// When busyFlag is 1 region 0 starts at row 0. Otherwise it starts two rows
					// above the sprite's bottom edge.
					if(busyFlag == 1)
					{
						backdropSprite.setRegion(0, 0, -1, -1);
					}
					else
					{
						backdropSprite.setRegion(0, backdropSprite.getHeight() - 2, -1, -1);
					}

					backdropSprite.setRegion(1, 0, -1, -1);
					backdropSprite.finish();
					closeArchive();
				}

				if(sineTable == null)
				{
					openArchive("/a");
					seekEntry(0);

					if(sineTable != null)
					{
						sineTable = null;
					}

					// Reads exactly 256 ints from entry 0 of the archive. A shorter entry would
					// make readInt run past the data.
					sineTable = new int[256];

					for(int index = 0; index < 256; ++index)
					{
						sineTable[index] = readInt();
					}

					closeArchive();
					// Seeded from the clock once, together with the sine table, so the random
					// source exists whenever sineTable does.
					random = new Random(System.currentTimeMillis());
				}

				clipMinX = 1;
				clearAllLists();
			}
			else if(cursor == 1)
			{
				// The tables are read once. Sprite2.backdropSprite doubles as the loaded marker,
				// while loadTexts(2) below runs on every pass through this step.
				if(Sprite2.backdropSprite == null)
				{
					openArchive("/e");
					byte[][] byteTables = readByteTable(0);
					short[][] shortTables = readShortTable(1);
					int[][] intTables = readIntTable(2);
					closeArchive();
					Sprite2.backdropSprite = shortTables[0];
					Sprite2.rowHeights = shortTables[1];
					itemPos = shortTables[2];
					frameSizes = shortTables[3];
					costTable = shortTables[4];
					buildCosts = shortTables[5];
					coordTable = shortTables[6];
					frameDurations = shortTables[7];
					doorPositions = shortTables[8];
					enemyTypes = shortTables[9];
					// Tables 12 to 16 become the five animation rows and tables 21 to 26 the six
					// ending frames, so the archive's table order must match these indexes.
					animTable = new short[5][];

					int index;
					for(index = 0; index < 5; ++index)
					{
						animTable[index] = shortTables[index + 12];
					}

					endingData = shortTables[20];
					endingFrames = new short[6][];

					for(index = 0; index < 6; ++index)
					{
						endingFrames[index] = shortTables[index + 21];
					}

					levelParams = intTables[0];
					colorTable = intTables[1];
					animFrames2 = intTables[2];
					stateTable = intTables[4];
					Sprite2.sectorCount = intTables[7];
					tileData = byteTables[0];
					spriteData = byteTables[1];
					tileMap = byteTables[2];
					colorData = byteTables[3];
					sheetEntries = byteTables[8];
					pageFlagsA = new byte[2][];
					pageFlagsA[0] = byteTables[9];
					pageFlagsA[1] = byteTables[10];
					// One dirty flag per entry of the first page flag table, so both page tables
					// are expected to share that length.
					dirtyRows = new boolean[pageFlagsA[0].length];
					animFrames = new byte[2][];
					animFrames[0] = byteTables[11];
					animFrames[1] = byteTables[12];
					Sprite2.cutsceneBytes = byteTables[13];
					levelData = byteTables[14];
					soundData = byteTables[15];
					mapData = byteTables[16];
				}

				loadTexts(2);
			}
			else if(cursor == 2)
			{
				;
			}
			else if(cursor == 3)
			{
				if(splashImage == null)
				{
					// If the image fails to load, only the trace is printed and splashImage stays
					// null.
					try
					{
						splashImage = Image.createImage("/igp_new.png");
					}
					catch (IOException ioe)
					{
						ioe.printStackTrace();
					}
				}
			}
			else if(cursor == 6)
			{
				loadSound(1);
				loadSound(0);
				loadSound(9);
				closeArchive();
			}
			else if(cursor == 4)
			{
				openArchive("/b");
				byte[] boxBytes = readEntry(1);
				dialogBox = new Sprite();
				dialogBox.load(boxBytes, 0);
				dialogBox.setRegion(0, 0, -1, -1);
				dialogBox.finish();
				closeArchive();
			}

			// Progress is scaled to 0 through 128. With busyFlag 1, step 3 gives (3 << 7) / 6 =
			// 64. Otherwise the shift applies after the addition, so step 0 gives (31 << 7) / 36 =
			// 110 and step 5 gives 128.
			int progress;
			if(busyFlag == 1)
			{
				progress = (cursor << 7) / 6;
			}
			else
			{
				progress = (31 + cursor << 7) / 36;
			}
			drawSplash(progress);

			++cursor;
			if(cursor >= 7)
			{
				// busyFlag below 2 is the first-boot path: save data is synced without the flag,
				// the dialog is opened, and hasOptionFour records whether it failed to stay open
				// before the prompt in state 3.
				if(busyFlag < 2)
				{
					syncRecordStore(false);
					Dialog.open(GloftGRIO.instance, GloftGRIO.display, 128, 160);
					hasOptionFour = !Dialog.isOpen();
					setScreen(3);
					cursor = 0;
				}
				else
				{
					// The later path skips the prompt, resuming into state 13 when paused or else
					// into the menu with battle state and slot cleared.
					if(allowRetry)
					{
						syncRecordStore(true);
					}

					if(gamePaused)
					{
						setScreen(13);
					}
					else
					{
						setScreen(5);
						battleState = 0;
						activeMission = -1;
						if(!isPlaying())
						{
							playSound(0);
						}
					}
				}
			}
			break;
		case 13:
			updateTimers();
			break;
		case 8:
			break;
		case 0:
			// Installs the four built-in tables before any archive is read.
			Sprite.allocTables(4);
			for(int slot = 0; slot < 4; ++slot)
			{
				Sprite.setTable(slot, Tables.data[slot]);
			}
			setScreen(1);
			break;
		case 1:
			// The first call only clears the screen and resets the frame count that times the
			// logo.
			if(subState == 0)
			{
				setClipRect(GameCanvas.screenGraphics, 0, 0, 128, 160);
				GameCanvas.screenGraphics.setColor(0);
				fillRectangle(GameCanvas.screenGraphics, 0, 0, 128, 160);
				++subState;
				lastUpdate = 0L;
			}
			else
			{
				lastUpdate += 1L;
				if(subState == 1)
				{
					// On a load error the break leaves subState at 1, so the load is retried on
					// the next call while lastUpdate keeps counting.
					try
					{
						openArchive("/t");
						byte[] logoBytes = readEntry(1);
						(GameCanvas.bgLayer = new Sprite()).load(logoBytes, 0);
						GameCanvas.bgLayer.setRegion(0, 0, -1, -1);
						GameCanvas.bgLayer.finish();
						closeArchive();
					}
					catch (Exception ex)
					{
						break;
					}

					// Together with the increment below, a successful load moves subState from 1
					// to 3, so the load runs only once.
					++subState;
				}

				++subState;
				setClipRect(GameCanvas.screenGraphics, 0, 0, 128, 160);
				GameCanvas.screenGraphics.setColor(0);
				fillRectangle(GameCanvas.screenGraphics, 0, 0, 128, 160);
				GameCanvas.bgLayer.draw(GameCanvas.screenGraphics, 0, 64, 80, 0, 0, 0);
				// The logo is shown for 30 counted calls, then released before the loader starts.
				if(lastUpdate == 30L)
				{
					setScreen(2);
					GameCanvas.bgLayer = null;
				}
			}
			break;
		case 5:
			// Menu setup: builds the visible order of entries, marks a full repaint and resets
			// mission flags before input is read.
			if(subState == 0)
			{
				buildMenuOrder();
				GameCanvas.redrawNeeded = true;
				dirtyFlags = 1;
				subState = 1;
				getString(13);
				resetMissionFlags();
			}
			else if(subState == 1)
			{
				if(GameCanvas.keyStates[6] < 0 || GameCanvas.keyStates[14] < 0)
				{
					// The chosen entry is looked up through menuOrder, so the cursor position and
					// the action may differ when some entries are hidden.
					lastChoice = cursor;

					switch(menuOrder[cursor])
					{
					case 0:
						GameCanvas.subState = 5;
						resetGame();
						break menuSwitch;
					case 1:
						// When unlocked, this entry opens a two-button confirmation (subState 6)
						// instead of resetting at once.
						if(unlocked)
						{
							GameCanvas.nextState = -2;
							getString(5);
							GameCanvas.subState = 6;
							GameCanvas.dirtyFlags = 1;
							GameCanvas.cursor = 1;
							GameCanvas.menuCount = 2;
							GameCanvas.statusText = getString(22);
							break menuSwitch;
						}

						GameCanvas.subState = 5;
						resetGame();
						break menuSwitch;
					case 2:
						if(unlocked)
						{
							GameCanvas.subState = 5;
							break menuSwitch;
						}
						// When locked, this plain break leaves only the inner switch, so the
						// shared cursor handling below still runs.
						break;
					case 3:
						GameCanvas.subState = 7;
						GameCanvas.dirtyFlags = 1;
						getString(16);
						GameCanvas.menuCount = heroSteps.length;
						GameCanvas.cursor = 0;
						break;
					case 4:
						releasePlayer();
						Dialog.showText("", 0);
						setScreen(14);
						break menuSwitch;
					case 5:
						if(Dialog.isAvailable())
						{
							releasePlayer();
							Dialog.close();
							Dialog.update(0);
							Dialog.draw(GameCanvas.screenGraphics);
						}
						break menuSwitch;
					case 6:
						setScreen(12);
						break menuSwitch;
					case 7:
						setScreen(13);
						break menuSwitch;
					case 8:
						releasePlayer();
						nextState = -1;
						getString(12);
						GameCanvas.subState = 6;
						GameCanvas.cursor = 1;
						GameCanvas.dirtyFlags = 1;
						GameCanvas.menuCount = 0;
						GameCanvas.statusText = getString(21);
						break menuSwitch;
					default:
						break;
					}
				}
			}
			else if(subState == 7)
			{
				if(GameCanvas.keyStates[6] < 0 || GameCanvas.keyStates[14] < 0)
				{
					// heroSteps maps the cursor to an audio mode from 0 to 3, and music is
					// refreshed right away so the choice can be heard.
					switch(heroSteps[GameCanvas.cursor])
					{
					case 0:
						GameCanvas.audioMode = 0;
						break;
					case 1:
						GameCanvas.audioMode = 1;
						break;
					case 2:
						GameCanvas.audioMode = 2;
						break;
					case 3:
						GameCanvas.audioMode = 3;
					}

					refreshMusic();
				}

				// Confirm or back both save and return to the main list. A confirm key therefore
				// applies a choice and leaves in the same call.
				if(GameCanvas.keyStates[13] < 0 || GameCanvas.keyStates[6] < 0 || GameCanvas.keyStates[14] < 0)
				{
					saveGame();
					GameCanvas.subState = 1;
					GameCanvas.nextState = 3;
					buildMenuOrder();
					GameCanvas.dirtyFlags = 1;
				}
			}
			else if(subState == 4)
			{
				;
			}
			else if(subState == 5)
			{
				// Starting a game releases the menu sprites, dialog box, player and the three menu
				// sounds, and zeroes the camera lead before state 6.
				if(GameCanvas.cursor == 1 || GameCanvas.cursor == 2 || GameCanvas.cursor == 0)
				{
					GameCanvas.animFrame = 0;
					GameCanvas.currentMode = -1;
					GameCanvas.itemAnim = -1;
					// hudVisible is worked out after currentMode is set to -1, so it depends only
					// on cursor, audioSuspended and unlocked.
					GameCanvas.hudVisible = GameCanvas.cursor != 0 && !GameCanvas.audioSuspended && GameCanvas.currentMode == -1 && !unlocked;
					if(GameCanvas.hudVisible)
					{
						GameCanvas.lastFrameTime2 = System.currentTimeMillis();
					}

					splashImage = null;
					backdropSprite = null;
					if(dialogBox != null)
					{
						dialogBox.release();
						dialogBox = null;
					}

					gameBackdrop = null;
					releasePlayer();
					unloadSound(9);
					unloadSound(1);
					unloadSound(0);
					cameraLeadX = 0;
					cameraLeadY = 0;
					setScreen(6);
					fullRedraw = true;
					drawSplash(0);
					break menuSwitch;
				}
			}
			else if(subState == 6)
			{
				// In the confirmation, key 14 quits when nextState is -1 and otherwise starts a
				// new game. Key 13 goes back, sending nextState 8 after a quit prompt or 1
				// otherwise.
				if(GameCanvas.keyStates[14] < 0)
				{
					if(nextState == -1)
					{
						setScreen(-1);
						break;
					}

					GameCanvas.audioSuspended = false;
					GameCanvas.hudVisible = true;
					GameCanvas.resetGame();
					GameCanvas.subState = 5;
					GameCanvas.cursor = 1;
					GameCanvas.dirtyFlags = 1;
					GameCanvas.statusText = "";
					break menuSwitch;
				}
				else if(GameCanvas.keyStates[13] < 0)
				{
					GameCanvas.nextState = nextState == -1 ? 8 : 1;
					GameCanvas.subState = 0;
					GameCanvas.statusText = "";
					break menuSwitch;
				}
			}
			else
			{
				subState = 1;
				getString(13);
				dirtyFlags = 1;
			}

			updateScreen();
			if(GameCanvas.keyStates[3] < 0 && GameCanvas.menuCount > 1)
			{
				// Wraps both ways. With 4 entries, cursor 0 moving up gives (-1 + 4) % 4 = 3, and
				// cursor 3 moving down gives 4 % 4 = 0.
				GameCanvas.cursor = (--GameCanvas.cursor + GameCanvas.menuCount) % GameCanvas.menuCount;
				GameCanvas.dirtyFlags = 4;
			}
			else if(GameCanvas.keyStates[9] < 0 && GameCanvas.menuCount > 1)
			{
				GameCanvas.cursor = (++GameCanvas.cursor + GameCanvas.menuCount) % GameCanvas.menuCount;
				GameCanvas.dirtyFlags = 4;
			}
			break;
		case 16:
			GameCanvas.screenGraphics.setColor(0);
			fillRectangle(GameCanvas.screenGraphics, 0, 0, 128, 160);
			if(gamePaused)
			{
				resetGame();
				gamePaused = false;
			}

			// With a dialog available, the screen goes straight to the menu. Otherwise help text
			// stays up until key 14 opens the dialog state.
			if(hasOptionFour)
			{
				setScreen(5);
				if(!isPlaying())
				{
					playSound(0);
				}

				redrawNeeded2 = true;
			}
			else
			{
				if(GameCanvas.gameBackdrop != null)
				{
					GameCanvas.gameBackdrop.setAlign(0);
					short[] helpLines = GameCanvas.gameBackdrop.wrap(getString(239), 124, 148);
					GameCanvas.gameBackdrop.drawWrapped(GameCanvas.screenGraphics, getString(239), helpLines, 64, 74, 0, helpLines[0], 3);
					GameCanvas.gameBackdrop.setAlign(0);
					GameCanvas.gameBackdrop.drawText(GameCanvas.screenGraphics, getString(247), 2, 155, 36);
				}

				if(GameCanvas.keyStates[14] < 0)
				{
					Dialog.showText("", 0);
					setScreen(14);
					redrawNeeded2 = true;
				}
			}
			break;
		case 12:
			// The screen is cleared only when the pages need a redraw, so the arrow animation
			// below draws over the last page.
			if(GameCanvas.redrawNeeded)
			{
				GameCanvas.screenGraphics.setColor(0);
				fillRectangle(GameCanvas.screenGraphics, 0, 0, 128, 160);
			}

			switch(subState)
			{
			case 0:
				GameCanvas.cursor = 0;
				GameCanvas.subState = 1;
				getString(13);
				break;
			case 5:
				// Leaving help returns to state 9 when busyFlag is 7 and to the menu otherwise.
				if(GameCanvas.busyFlag == 7)
				{
					GameCanvas.dirtyFlags |= 49;
					GameCanvas.repaintRequested = true;
					GameCanvas.gameState = 9;
					GameCanvas.cursor = GameCanvas.cursorY;
					GameCanvas.subState = 1;
					getString(13);
					drawMarkers(6, 6, GameCanvas.currentRank, false);
				}
				else
				{
					nextState = 6;
					GameCanvas.redrawNeeded = true;
					setScreen(5);
				}
				break;
			case 1:
				if(GameCanvas.redrawNeeded)
				{
					int textIndex;
					if(GameCanvas.busyFlag == 7)
					{
						GameCanvas.font.setAlign(1);
						GameCanvas.font.setStyle(6);
						GameCanvas.font.drawText(GameCanvas.screenGraphics, getString(22), 64, 8, 3);
						// Each page uses a title and body pair. Cursor 1 gives strings 28 and 29
						// here, or 235 and 236 in the other branch.
						textIndex = 26 + (GameCanvas.cursor << 1);
						GameCanvas.font.drawText(GameCanvas.screenGraphics, getString(textIndex), 64, 27, 3);
						GameCanvas.font.setAlign(0);
						short[] pageLines = GameCanvas.font.wrap(getString(textIndex + 1), 124, -1);
						GameCanvas.font.drawWrapped(GameCanvas.screenGraphics, getString(textIndex + 1), pageLines, 64, 90, 0, -1, 3);
						GameCanvas.font.drawText(GameCanvas.screenGraphics, getString(38), 126, 157, 40);
						GameCanvas.font.drawText(GameCanvas.screenGraphics, new StringBuffer().append(GameCanvas.cursor + 1).append("/").append(3).toString(), 2, 157, 36);
					}
					else
					{
						GameCanvas.gameBackdrop.setAlign(1);
						GameCanvas.gameBackdrop.drawText(GameCanvas.screenGraphics, getString(10), 64, 8, 3);
						textIndex = 233 + (GameCanvas.cursor << 1);
						GameCanvas.gameBackdrop.setAlign(1);
						GameCanvas.gameBackdrop.drawText(GameCanvas.screenGraphics, getString(textIndex), 64, 27, 3);
						GameCanvas.gameBackdrop.setAlign(0);
						short[] pageLines = GameCanvas.gameBackdrop.wrap(getString(textIndex + 1), 124, -1);
						GameCanvas.gameBackdrop.drawWrapped(GameCanvas.screenGraphics, getString(textIndex + 1), pageLines, 64, 90, 0, -1, 3);
						GameCanvas.gameBackdrop.setAlign(0);
						GameCanvas.gameBackdrop.drawText(GameCanvas.screenGraphics, getString(30), 126, 155, 40);
						GameCanvas.gameBackdrop.drawText(GameCanvas.screenGraphics, new StringBuffer().append(GameCanvas.cursor + 1).append("/").append(3).toString(), 2, 155, 36);
					}

					GameCanvas.redrawNeeded = false;
				}

				if(GameCanvas.keyStates[3] < 0)
				{
					// Page index is clamped to 0 through 2 instead of wrapping, matching the fixed
					// "of 3" counter.
					--GameCanvas.cursor;
					if(GameCanvas.cursor < 0)
					{
						GameCanvas.cursor = 0;
					}

					GameCanvas.redrawNeeded = true;
				}
				else if(GameCanvas.keyStates[9] < 0)
				{
					if(GameCanvas.gameState == 12 && GameCanvas.cursor + 1 < 3)
					{
						++GameCanvas.cursor;
					}
					else if(GameCanvas.gameState == 12)
					{
						GameCanvas.cursor = 2;
					}

					GameCanvas.redrawNeeded = true;
				}
				else if(GameCanvas.gamePaused && GameCanvas.keyStates[14] < 0 || !GameCanvas.gamePaused && GameCanvas.keyStates[13] < 0)
				{
					GameCanvas.subState = 5;
				}

				if(GameCanvas.cursor != 0)
				{
					if(dialogBox != null)
					{
						// The clip box follows the arrow's bobbing offset animTimer % 6 / 2, which
						// gives 0, 0, 1, 1, 2, 2, so only the arrow area is repainted.
						GameCanvas.screenGraphics.setClip(64 - (dialogBox.getFrameWidth(4) >> 1) - 2, 14 - GameCanvas.animTimer % 6 / 2 - dialogBox.getFrameHeight(4) + 3 + 8, dialogBox.getFrameWidth(4) + 4, dialogBox.getFrameHeight(4) + 3);
					}
					else if(GameCanvas.spriteSheets[1] != null)
					{
						GameCanvas.screenGraphics.setClip(64 - (GameCanvas.spriteSheets[1].getFrameWidth(4) >> 1) - 2, 14 - GameCanvas.animTimer % 6 / 2 - GameCanvas.spriteSheets[1].getFrameHeight(4) - 4 + 8, GameCanvas.spriteSheets[1].getFrameWidth(4) + 4, GameCanvas.spriteSheets[1].getFrameHeight(4) + 3);
					}

					drawScrollArrow(64, 22, false, -5);
				}

				// The down arrow shows only while a later page exists, the up arrow above only
				// after the first.
				if(GameCanvas.gameState == 12 && GameCanvas.cursor < 2)
				{
					if(dialogBox != null)
					{
						GameCanvas.screenGraphics.setClip(64 - (dialogBox.getFrameWidth(4) >> 1) - 2, 152 + GameCanvas.animTimer % 6 / 2 - 1, dialogBox.getFrameWidth(4) + 4, dialogBox.getFrameHeight(4) + 3);
					}
					else if(GameCanvas.spriteSheets[1] != null)
					{
						GameCanvas.screenGraphics.setClip(64 - (GameCanvas.spriteSheets[1].getFrameWidth(4) >> 1) - 2, 152 + GameCanvas.animTimer % 6 / 2 - 1, GameCanvas.spriteSheets[1].getFrameWidth(4) + 4, GameCanvas.spriteSheets[1].getFrameHeight(4) + 3);
					}

					drawScrollArrow(64, 152, false, 5);
				}

				++GameCanvas.animTimer;
				break;
			default:
				break;
			}
			break;
		default:
			// Any unknown state goes to the teardown state.
			setScreen(-1);
			break;
		}

		// A pending sound request redirects to state 9 after the current state has run, overriding
		// any screen it chose.
		if(pendingSound)
		{
			pendingSound = false;
			setScreen(9);
			repaintRequested = true;
		}

		if(wasRepaintRequested && !cheatMode)
		{
			repaintRequested = false;
		}
	}
}
