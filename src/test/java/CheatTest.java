/*
 * Tests the cheat code in a running game. One game is started in play and shared, and the tests
 * run in name order. Each enters four stars and a digit through cheat, then checks Game's fields
 * and the saved record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Cheats: * four times, then a digit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {
    static GameHarness h;

    @BeforeClass
    public static void start() throws Throwable {
        h = GameHarness.start();
        h.newGame();
    }

    static void cheat(int digitKey) throws Throwable {
        for (int i = 0; i < 4; i++) h.press(GameHarness.STAR);
        h.press(digitKey);
    }

    @Test
    public void a_theUnlockScreenMarksMissionsAvailableAndSaves() throws Throwable {
        cheat(GameHarness.KEY_0);
        assertTrue((Boolean) ((boolean[]) h.get("cheatToggles"))[0]);
        // 6 picks the next mission three times, 5 commits: 0 to 2 done, 3 open.
        for (int i = 0; i < 3; i++) h.press(GameHarness.KEY_6);
        h.press(GameHarness.KEY_5);
        // Each mission takes two bits of record byte 6, lowest first, with 2 for done and 1 for
        // open, as in ContinueTest's saved game: 0x6a is 01 10 10 10, so missions 0 to 2 are done
        // and 3 is open.
        assertEquals(0x6a, GameHarness.record()[6]);
        assertEquals(false, ((boolean[]) h.get("cheatToggles"))[0]);
    }

    @Test
    public void b_noPoliceKeepsTheWantedLevelDownAfterACrime() throws Throwable {
        cheat(GameHarness.KEY_3);
        assertTrue(((boolean[]) h.get("cheatToggles"))[3]);
        // Two walkers punched down in front of the player and a policeman raise no star.
        Object police = h.spawnPolice(GameHarness.px(h.player()) + 40, GameHarness.py(h.player()));
        for (int kill = 0; kill < 2; kill++) {
            assertTrue("the punch lands on the placed walker", (Short) GameHarness.of(h.punchWalker(police), "life") <= 0);
        }
        assertEquals(0, h.get("rank"));
        assertEquals(0, h.get("rankPoints"));
    }
}
