import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts: Game is shown, its loop paints, and boot loading ends at the sound prompt. */
public class StartupTest {
    @Test
    public void gameBecomesCurrentAndItsLoopRuns() throws Throwable {
        GameHarness h = GameHarness.start();
        assertEquals("Game", h.canvas.getClass().getName());
        long before = h.frames();
        h.frames(5);
        assertTrue(h.frames() > before);
        h.awaitState(3, 20000);
    }
}
