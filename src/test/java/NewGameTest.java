import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** By keys from the sound prompt to the main menu, then New game loads the level into play. */
public class NewGameTest {
    @Test
    public void newGameReachesPlayWithTheDefaults() throws Throwable {
        GameHarness h = GameHarness.start();
        h.newGame();
        // The new-game start: block 29 (column 5, row 4 of 128-pixel blocks), spawn record 0 at
        // (64, 64) in it, so (704, 576).
        assertEquals(704, GameHarness.px(h.player()));
        assertEquals(576, GameHarness.py(h.player()));
        assertEquals(20, h.get("money"));
        assertEquals((short) 100, GameHarness.of(h.player(), "life"));
        // Only mission 0 is open, and the defaults are saved.
        assertEquals(1, ((byte[]) h.get("missionStates"))[0]);
        byte[] record = GameHarness.record();
        assertEquals(20, record[3]);
        assertEquals(29, record[33]);
    }
}
