/**
 * Derives half the display width, a tile count of 2*(halfWidth/32+4), and the squared display
 * height.
 */
interface Metrics {
	int halfWidth = Display.width / 2;
	int tileCount = 2 * (Metrics.halfWidth / 32 + 1 + 3);
	int areaSquared = Display.height * Display.height;
}
