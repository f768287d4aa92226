import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** By keys from the sound prompt to the main menu, then New game loads the level into play. */
public class NewGameTest {
    @Test
    public void bootsToTheMainMenuAndNewGameLoadsTheLevel() throws Exception {
        GameHarness h = GameHarness.start();
        h.awaitState(3, 20000);
        h.press(GameHarness.KEY_5);
        h.awaitState(4, 5000);
        h.press(GameHarness.KEY_5);
        h.awaitState(5, 5000);
        h.frames(3);
        h.press(GameHarness.KEY_5);
        h.awaitState(7, 20000);
        assertNotNull(h.get("player"));
    }
}
