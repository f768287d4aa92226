/**
 * Holds constant offsets written as shifted values, so offsetA is 1536 times 4, or 6144, plus five
 * parallel frame arrays where one index picks a frame's position, size and shift; index 4 gives
 * 240, 262, 62 by 104, shifted 0, -8; baseOffset follows Display.width.
 */
interface SpriteLayout {
	int offsetA = 1536 << 2;
	int offsetB = 1184 << 4;
	int offsetC = 832 << 4;
	int offsetD = 704 << 4;
	int offsetE = 480 << 5;
	int offsetF = 160 << 6;
	int offsetG = 160 << 7;
	int offsetH = 160 << 7;
	int offsetI = 160 << 8;
	int offsetJ = 220 << 8;
	int offsetK = 160 << 8;
	int offsetL = 840 << 8;
	int offsetM = 760 << 8;
	int offsetN = 680 << 8;
	int offsetO = 360 << 8;
	int offsetP = 160 << 8;
	int offsetQ = 160 << 8;
	int offsetR = 200 << 8;
	int offsetS = 192 << 8;
	int offsetT = 192 << 8;
	int[] frameX = new int[]{242, 238, 236, 240, 240};
	int[] frameY = new int[]{224, 240, 234, 262, 262};
	int[] frameWidth = new int[]{20, 20, 10, 24, 62};
	int[] frameHeight = new int[]{86, 124, 48, 124, 104};
	int[] frameOffsetX = new int[]{0, 4, 0, -2, 0};
	int[] frameOffsetY = new int[]{0, 0, 0, 2, -8};
	int baseOffset = Display.width - 100;
}
