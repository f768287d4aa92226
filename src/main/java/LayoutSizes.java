// fixed layout sizes
interface LayoutSizes {
	/**
	 * Implicitly public static final, yet its elements stay writable and shared.
	 */
	int[] sizes = {150, 200, 100, 150};
}
