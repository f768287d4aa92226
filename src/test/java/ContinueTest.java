import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Continue loads the level with the progress the main menu read from the record. */
public class ContinueTest {
    @Test
    public void continueReachesPlayWithTheSavedMoney() throws Throwable {
        GameHarness h = GameHarness.start();
        h.awaitState(3, 20000);
        h.press(GameHarness.KEY_5);
        h.awaitState(4, 5000);
        // A saved game: $5000, missions 0 and 1 done and 2 open, spawn block 29, record 0.
        byte[] saved = GameHarness.record();
        saved[0] = 0;
        saved[1] = 0;
        saved[2] = 0x13;
        saved[3] = (byte) 0x88;
        saved[6] = 0x1a;
        GameHarness.replaceRecord(saved);
        h.press(GameHarness.KEY_5);
        h.awaitState(5, 5000);
        h.frames(3);
        h.press(MenuTest.DOWN);
        h.press(GameHarness.KEY_5);
        h.awaitState(7, 20000);
        assertEquals(5000, h.get("money"));
        assertEquals(0x1a, ((byte[]) h.get("missionStates"))[0]);
        assertEquals(704, GameHarness.px(h.player()));
    }
}
