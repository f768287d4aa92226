/*
 * Checks how progress is saved to and loaded from the record store. All tests share one static
 * harness and run in name order. Test b plays mission 0, quits through the pause menu and restarts
 * the MIDlet. Test c then changes money and mission states in that restarted game and forces a
 * save. Test d quits again and swaps the stored record before the next start.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Progress in the record store: kept across runs of the MIDlet, and the record's rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * Each restart replaces this harness, so every later test drives the restarted MIDlet.
     */
    static GameHarness h;

    @BeforeClass
    public static void start() throws Throwable {
        h = GameHarness.start();
    }

    /** Ends the MIDlet from the pause menu's Quit, Yes. */
    static void quit() throws Throwable {
        h.press(GameHarness.LEFT_SOFT);
        h.awaitState(9, 5000);
        while ((Integer) h.get("menuIndex") != 5) h.press(MenuTest.UP);
        h.press(GameHarness.KEY_5);
        // UP moves the confirmation onto Yes, and the next press of 5 accepts it.
        h.press(MenuTest.UP);
        h.confirmQuit(GameHarness.KEY_5);
    }

    @Test
    public void a_anEmptyStoreGivesTheNewGameDefaults() throws Throwable {
        h.awaitState(3, 20000);
        assertEquals(20, h.get("money"));
        assertEquals(1, ((byte[]) h.get("missionStates"))[0]);
        assertEquals(36, GameHarness.record().length);
    }

    @Test
    public void b_progressSurvivesEndingAndRestartingTheMidlet() throws Throwable {
        h.press(GameHarness.KEY_5);
        h.awaitState(4, 5000);
        h.press(GameHarness.KEY_5);
        h.awaitState(5, 5000);
        h.frames(3);
        h.press(GameHarness.KEY_5);
        h.awaitState(7, 20000);
        // Mission 0 passed: its cell, its dialog, its goal, then the banner saves.
        MissionTest.h = h;
        MissionTest.walkInto(512, 516);
        MissionTest.closeDialog();
        MissionTest.walkInto(470, 610);
        MissionTest.awaitBanner(true);
        quit();
        h = GameHarness.startAgain();
        h.toMainMenu();
        h.press(MenuTest.DOWN);
        h.press(GameHarness.KEY_5);
        h.awaitState(7, 20000);
        assertEquals(120, h.get("money"));
        // 0x16 is 00 01 01 10 in two-bit fields: mission 0 is at state 2 (passed), and missions 1
        // and 2 are at state 1.
        assertEquals(0x16, ((byte[]) h.get("missionStates"))[0]);
        assertEquals(704, GameHarness.px(h.player()));
        assertEquals(576, GameHarness.py(h.player()));
    }

    @Test
    public void c_moneyIsCappedAndTheCompletionFigureCountsMoneyAndMissions() throws Throwable {
        // $1,234,567 and 7 of 14 missions done: 12 + 7 * 75 / 14 = 49.
        h.set("money", 1234567);
        byte[] states = (byte[]) h.get("missionStates");
        // 0xaa puts missions 0 to 3 at state 2, and 0x2a puts missions 4 to 6 there, so seven are
        // done.
        states[0] = (byte) 0xaa;
        states[1] = 0x2a;
        h.call("saveLoadRecord", true);
        assertEquals(49, GameHarness.record()[11]);
        h.set("money", 2000000000);
        h.call("saveLoadRecord", true);
        assertEquals(999999999, h.get("money"));
        // Money is stored big-endian in bytes 0 to 3.
        byte[] r = GameHarness.record();
        assertEquals(999999999, (r[0] & 0xff) << 24 | (r[1] & 0xff) << 16 | (r[2] & 0xff) << 8 | r[3] & 0xff);
        // With the full completion figure capped at 25 for money.
        assertEquals(25 + 37, r[11]);
    }

    @Test
    public void d_aRecordOfAnotherLengthGivesTheNewGameDefaults() throws Throwable {
        quit();
        // A 35-byte record is one byte short of the 36 the game writes, so loading falls back to
        // the defaults.
        GameHarness.replaceRecord(new byte[35]);
        h = GameHarness.startAgain();
        h.awaitState(3, 20000);
        assertEquals(20, h.get("money"));
        assertEquals(1, ((byte[]) h.get("missionStates"))[0]);
        assertEquals(36, GameHarness.record().length);
    }
}
