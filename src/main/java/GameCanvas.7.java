/*
 * Draws the loading screen and finds directional neighbours among hitBoxes records, all through
 * static shared state. screenGraphics receives every draw. drawSplash picks one background per
 * call from the mask image, a one-off text page or the backdrop, then overlays a progress bar and
 * a label. findNearestIndex searches one hitBoxes row, and loadSprite fills a spriteSheets slot
 * from a data entry.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

	private static byte[] soundData;

	private static byte[] colorData;

	private static byte[] terrainCodes;

	private static Player musicPlayer;

	private static Sprite backdropSprite;

	static Graphics screenGraphics;

	/**
	 * Each row is a flat run of 7-int records, where offset 0 is x, 1 is y and 2 is a flag word
	 * with one bit per direction.
	 */
	static int[][] hitBoxes;

	private static boolean redrawNeeded2;

	private static boolean fullRedraw;

	/** Sprite sheet slots. */
	static Sprite[] spriteSheets;

	private static Sprite font;

	private static Image maskImage;

	// Loading screen with a progress bar
	private static void drawSplash(int progress) {
		setClipRect(screenGraphics, 0, 0, 128, 160);
		screenGraphics.setColor(0);
		fillRectangle(screenGraphics, 0, 0, 128, 160);

		if (maskImage != null && !redrawNeeded2) {
			screenGraphics.drawImage(maskImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			if (fullRedraw) {
				// Cleared first so the text page is drawn on this frame only, and later frames
				// fall through to the backdrop.
				fullRedraw = false;
				font.setColorSet(2);
				font.drawText(screenGraphics, getString(252), 64, 50,
						33 /* BOTTOM | HCENTER */);
				font.setColorSet(0);
				font.setSpacing(5);
				short[] wrappedText = font.wrapText(getString(253), 118, -1);
				font.drawWrappedText(screenGraphics, getString(253), wrappedText, 64, 60, 0, -1,
						17 /* TOP | HCENTER */);
			} else if (backdropSprite != null) {
				drawBackdrop(0);
			}
		}

		// The full-width track is drawn first, then clipping to the 12-pixel strip keeps the fill
		// of width progress inside it.
		drawGradientBar(screenGraphics, 0, 120, 128, 12, 0, 3026967, true);
		setClipRect(screenGraphics, 0, 120, 128, 12);
		drawGradientBar(screenGraphics, 0, 120, progress, 12, 10639365, 15124744, true);

		// Restoring the clip lets the label and later drawing reach the whole screen again.
		setClipRect(screenGraphics, 0, 0, 128, 160);
		font.setColorSet(0);
		font.drawText(screenGraphics, getString(0), 64, 125, 3 /* VCENTER | HCENTER */);
	}

	// Finds the nearest record in the given direction; returns (table << 8 | index) or -1
	private static short findNearestIndex(int cell, int startIndex, int direction) {
		// The bit for direction d sits at position 2*d, so left (2) tests value 16; if it is
		// clear, no search is done.
		if ((hitBoxes[cell][startIndex + 2] & 1 << (direction << 1)) == 0) {
			return -1;
		}
		int startX = hitBoxes[cell][startIndex];
		int startY = hitBoxes[cell][startIndex + 1];
		int minDistance = 268435455;
		int bestIndex = -1;
		byte cellByte = (byte) cell;
		for (int i = 0; i < hitBoxes[cell].length; i += 7) {
			// Equal coordinates pass the side test, so a record at the same point can win with
			// distance 0.
			if (i != startIndex) {
				switch (direction) {
					case 0: // Right
						if (hitBoxes[cell][i + 1] != startY || hitBoxes[cell][i] < startX) {
							continue;
						}
						break;
					case 1: // Up
						if (hitBoxes[cell][i] != startX || hitBoxes[cell][i + 1] > startY) {
							continue;
						}
						break;
					case 2: // Left
						if (hitBoxes[cell][i + 1] != startY || hitBoxes[cell][i] > startX) {
							continue;
						}
						break;
					case 3: // Down
						if (hitBoxes[cell][i] != startX || hitBoxes[cell][i + 1] < startY) {
							continue;
						}
						break;
				}
				int dxSquared = (hitBoxes[cell][i] - startX) * (hitBoxes[cell][i] - startX);
				int distance = dxSquared + (hitBoxes[cell][i + 1] - startY) * (hitBoxes[cell][i + 1] - startY);
				if (distance < minDistance) {
					minDistance = distance;
					// Stores the record number rather than the array offset, so offset 21 becomes
					// 3.
					bestIndex = (byte) (i / 7);
				}
			}
		}
		if (bestIndex == -1) {
			return -1;
		}
		// Packs the table into the high byte and the record into the low byte, so table 2, record
		// 3 gives 515.
		return (short) (bestIndex & 255 | (cellByte & 255) << 8);
	}

	private static void loadSprite(int slot, int dataIndex, boolean disableTransparency,
			boolean asOpaque) {
		spriteSheets[slot] = new Sprite();
		byte[] data = readEntry(dataIndex);
		spriteSheets[slot].loadData(data, 0);
		spriteSheets[slot].setFrame(0);
	}
}
