/**
 * Holds one shared table of three delay values as an interface constant.
 */
interface FrameDelays
{
    public static final int[] delays = {
        60, 70, 70
    };
}
