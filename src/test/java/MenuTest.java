/*
 * Walks the menus of one emulator run by keys alone. The tests run in name order, and each starts
 * on the screen the one before it left. They check screenState, menuStep, menuIndex, soundMode and
 * the saved record, and choose steps the cursor down to a position and confirms with 5.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus by keys, one job a test, in the order a player meets them on one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static final int UP = GameHarness.KEY_2, DOWN = GameHarness.KEY_8;
    static GameHarness h;

    @BeforeClass
    public static void start() throws Throwable {
        h = GameHarness.start();
        h.awaitState(3, 20000);
    }

    /** Moves the arc menu's cursor to position i (0 New game .. 5 Quit) and confirms. */
    static void choose(int i) throws Throwable {
        while ((Integer) h.get("menuIndex") != i) h.press(DOWN);
        h.press(GameHarness.KEY_5);
    }

    @Test
    public void a_soundPromptChoiceReachesTheTitleAndIsSaved() throws Throwable {
        h.press(GameHarness.KEY_4);
        h.press(GameHarness.KEY_5);
        h.awaitState(4, 5000);
        byte[] record = GameHarness.record();
        // The answer given at the sound prompt with 4 then 5 writes the record: it is 36 bytes
        // long, and byte 34 holds 0.
        assertEquals(36, record.length);
        assertEquals(0, record[34]);
    }

    @Test
    public void b_titleLeadsToTheMainMenu() throws Throwable {
        h.press(GameHarness.KEY_5);
        h.awaitState(5, 5000);
        h.frames(3);
        assertEquals((byte) 1, h.get("menuStep"));
    }

    @Test
    public void c_audioOptionChangesTheSoundMode() throws Throwable {
        choose(2);
        assertEquals((byte) 6, h.get("menuStep"));
        // Two steps down and 5 give soundMode 2, and confirming also closes the list.
        h.press(DOWN);
        h.press(DOWN);
        h.press(GameHarness.KEY_5);
        assertEquals((byte) 2, h.get("soundMode"));
        assertEquals((byte) 1, h.get("menuStep"));
    }

    @Test
    public void d_helpTurnsItsPagesAndBackReturns() throws Throwable {
        choose(3);
        h.awaitState(14, 5000);
        h.press(DOWN);
        assertEquals(1, h.get("menuIndex"));
        h.press(GameHarness.RIGHT_SOFT);
        h.awaitState(5, 5000);
        // Back from help puts the cursor on Help again, position 3, not on the page index that was
        // left at 1.
        assertEquals(3, h.get("menuIndex"));
    }

    @Test
    public void e_aboutTurnsItsPagesAndReturns() throws Throwable {
        choose(4);
        h.awaitState(15, 5000);
        h.press(DOWN);
        h.press(DOWN);
        assertEquals(2, h.get("menuIndex"));
        h.press(GameHarness.RIGHT_SOFT);
        h.awaitState(5, 5000);
    }

    @Test
    public void f_quitAsksNoStaysYesEndsTheMidlet() throws Throwable {
        choose(5);
        assertEquals((byte) 5, h.get("menuStep"));
        // The quit prompt's cursor starts on No, so pressing 5 at once keeps the menu. UP then
        // moves it to Yes for confirmQuit, and after that screenState is -1.
        h.press(GameHarness.KEY_5);
        h.frames(3);
        assertEquals(5, h.state());
        assertEquals((byte) 1, h.get("menuStep"));
        choose(5);
        h.press(UP);
        h.confirmQuit(GameHarness.KEY_5);
        assertEquals(-1, h.state());
    }
}
