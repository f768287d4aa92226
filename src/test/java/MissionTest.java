import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Missions from play: started, passed, failed, the player wasted or arrested and back, and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {
    static GameHarness h;

    @BeforeClass
    public static void start() throws Throwable {
        h = GameHarness.start();
        h.newGame();
    }

    /** Mission m's two-bit state in a mission-state array. */
    static int state(byte[] states, int m) {
        return states[m / 4] >> (m % 4 * 2) & 3;
    }

    /** Puts the player beside a spot and walks it in from the east. */
    static void walkInto(int x, int y) throws Throwable {
        GameHarness.place(h.player(), x + 20, y);
        h.hold(GameHarness.KEY_4, 8);
    }

    /** Presses 5 until the dialog box has closed; the first press may only finish its opening. */
    static void closeDialog() throws Throwable {
        for (int i = 0; i < 5 && !"".equals(h.get("dialogText")); i++) h.press(GameHarness.KEY_5);
        assertEquals("", h.get("dialogText"));
    }

    static void awaitBanner(boolean passed) throws Throwable {
        for (int i = 0; i < 100 && (Integer) h.get("dialogPhase") == 0; i++) h.frames(1);
        int phase = (Integer) h.get("dialogPhase");
        assertTrue(passed ? phase > 0 : phase < 0);
        for (int i = 0; i < 200 && (Integer) h.get("dialogPhase") != 0; i++) h.frames(1);
        assertEquals(0, h.get("dialogPhase"));
    }

    @Test
    public void a_aMissionStartsInItsCellAndItsObjectivePassesIt() throws Throwable {
        // Mission 0 starts at the first cell of block 28 (512, 512) with a dialog; 5 closes it.
        walkInto(512, 516);
        assertEquals(0, h.get("selectedMission"));
        assertEquals("Meet me at the next marker", h.get("dialogText"));
        closeDialog();
        // Its objective: the second cell of block 27, (448, 600).
        walkInto(470, 610);
        awaitBanner(true);
        assertEquals(120, h.get("money"));
        byte[] saved = GameHarness.record();
        assertEquals(2, state(new byte[] {saved[6]}, 0));
        assertEquals(1, state(new byte[] {saved[6]}, 1));
    }

    @Test
    public void b_aMissionFails() throws Throwable {
        // Mission 1 (block 27, at (384, 512)) wants a marked unit that is not on the map.
        walkInto(384, 516);
        awaitBanner(false);
        assertEquals(-1, h.get("selectedMission"));
        // Its state keeps bit 0, so it can be started again.
        assertEquals(1, state((byte[]) h.get("missionStates"), 1) & 1);
    }

    @Test
    public void ba_aCommandOnAMissingUnitIsSkipped() throws Throwable {
        // Mission 2 (block 25, at (128, 512)) runs command block 0 (opcode 64), whose command 5
        // names unit 99, which is not on the map; the mission then ends.
        h.serially(() -> {
            ((short[][]) h.get("levelLayouts"))[2] = new short[] {4, 1, 0, 25, 0, 2, 64, 0};
            h.set("levelScripts", new short[][] {{3, 5, 99, 0}});
        });
        walkInto(128, 516);
        awaitBanner(true);
    }

    @Test
    public void bb_aMarkedTargetThatIsMissingCountsAsGone() throws Throwable {
        // Mission 3's one step (opcode 10) marks unit 99, which is not on the map.
        h.serially(() -> {
            ((short[][]) h.get("levelLayouts"))[3] = new short[] {4, 1, 0, 24, 0, 3, 10, 0, 99};
            h.set("selectedMission", 3);
            h.set("missionStep", 0);
            h.call("stepScript");
        });
        awaitBanner(true);
    }

    /** Sends the player an event, as the other actors do. */
    static void event(int code) throws Throwable {
        Object player = h.player();
        java.lang.reflect.Method m = player.getClass().getMethod("onEvent", int.class, player.getClass());
        m.setAccessible(true);
        java.lang.invoke.MethodHandles.lookup().unreflect(m).invoke(player, code, null);
    }

    @Test
    public void c_theWastedPlayerComesBackAtTheHospitalWithFullHealth() throws Throwable {
        // A hit (event 9) of 200 points, more than the player's life.
        event(9 | 200 << 8);
        for (int i = 0; i < 100 && !(Boolean) h.get("wasted"); i++) h.frames(1);
        assertTrue("wasted", (Boolean) h.get("wasted"));
        for (int i = 0; i < 200 && (Boolean) h.get("wasted"); i++) h.frames(1);
        assertEquals(7, h.state());
        // The respawn record of /b entry 7 is the start: block 29, record 0.
        assertEquals(704, GameHarness.px(h.player()));
        assertEquals(576, GameHarness.py(h.player()));
        assertEquals((short) 100, GameHarness.of(h.player(), "life"));
    }

    @Test
    public void ca_theArrestedPlayerComesBackAtThePoliceSpawnWithFullHealth() throws Throwable {
        h.hold(GameHarness.KEY_4, 8);
        event(9 | 30 << 8);
        // The arrest (event 10), as police units send it.
        event(10);
        assertTrue("busted", (Boolean) h.get("busted"));
        for (int i = 0; i < 200 && (Boolean) h.get("busted"); i++) h.frames(1);
        assertFalse((Boolean) h.get("busted"));
        assertEquals(7, h.state());
        // The police spawn of /b entry 7 is the start too: block 29, record 0.
        assertEquals(704, GameHarness.px(h.player()));
        assertEquals(576, GameHarness.py(h.player()));
        assertEquals((short) 100, GameHarness.of(h.player(), "life"));
    }

    @Test
    public void d_theLastMissionPassedLeadsToTheEndingAndTheCredits() throws Throwable {
        // Missions 0 to 12 done, 13 open.
        byte[] states = (byte[]) h.get("missionStates");
        states[0] = states[1] = states[2] = (byte) 0xaa;
        states[3] = 0x06;
        // Mission 13 starts in block 6 (0, 128); its goal is the second cell of block 5.
        walkInto(0, 132);
        assertEquals(13, h.get("selectedMission"));
        walkInto(704, 90);
        awaitBanner(true);
        h.awaitState(13, 5000);
        // The two ending texts show for five seconds each.
        h.set("lastTimeMillis", System.currentTimeMillis() - 10000);
        h.awaitState(15, 20000);
        h.press(GameHarness.RIGHT_SOFT);
        h.awaitState(5, 5000);
    }
}
