import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** By keys from the sound prompt to the main menu, then New game loads the level into play. */
public class NewGameTest {
    @Test
    public void bootsToTheMainMenuAndNewGameLoadsTheLevel() throws Throwable {
        GameHarness h = GameHarness.start();
        h.awaitState(3, 20000);
        h.press(GameHarness.KEY_5);
        h.awaitState(4, 5000);
        h.press(GameHarness.KEY_5);
        h.awaitState(5, 5000);
        h.frames(3);
        h.press(GameHarness.KEY_5);
        h.awaitState(7, 20000);
        // The new-game start: block 29 (column 5, row 4 of 128-pixel blocks), spawn record 0 at
        // (64, 64) in it, so (704, 576) in 8.8 fixed point.
        Object player = h.get("player");
        assertEquals(704 << 8, GameHarness.field(player.getClass(), "posX").get(player));
        assertEquals(576 << 8, GameHarness.field(player.getClass(), "posY").get(player));
    }
}
