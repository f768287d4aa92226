import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The pause menu from play, and interruptions. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static GameHarness h;

    @BeforeClass
    public static void start() throws Throwable {
        h = GameHarness.start();
        h.newGame();
    }

    static void pause() throws Throwable {
        h.press(GameHarness.LEFT_SOFT);
        h.awaitState(9, 5000);
        h.frames(2);
    }

    /** Moves the pause list's cursor to row i and confirms it. */
    static void row(int i) throws Throwable {
        while ((Integer) h.get("menuIndex") != i) h.press(MenuTest.DOWN);
        h.press(GameHarness.KEY_5);
    }

    @Test
    public void a_pauseAndResume() throws Throwable {
        pause();
        row(0);
        h.awaitState(7, 5000);
    }

    @Test
    public void b_missionInfoShowsTheRunningMission() throws Throwable {
        // Mission 0 runs once its cell is entered and its dialog closed.
        MissionTest.h = h;
        MissionTest.walkInto(512, 516);
        MissionTest.closeDialog();
        assertEquals(0, h.get("selectedMission"));
        pause();
        row(2);
        h.awaitState(11, 5000);
        h.press(GameHarness.RIGHT_SOFT);
        h.awaitState(9, 5000);
        row(0);
        h.awaitState(7, 5000);
    }

    @Test
    public void c_mainMenuWithYesReachesTheMainMenuAndANewGameStartsAgain() throws Throwable {
        pause();
        row(4);
        assertEquals((byte) 5, h.get("menuStep"));
        h.press(MenuTest.UP);
        h.press(GameHarness.KEY_5);
        h.awaitState(12, 5000);
        h.awaitState(5, 20000);
        h.frames(3);
        h.press(GameHarness.KEY_5);
        h.awaitState(7, 20000);
        assertEquals(-1, h.get("selectedMission"));
    }

    @Test
    public void d_anotherScreenInPlayThenTheGameComesBackPaused() throws Throwable {
        // As a phone shows an incoming call: another screen takes the display, then the game's.
        h.frames(3);
        Display display = Display.getDisplay(h.midlet);
        display.setCurrent(new Form("call"));
        Thread.sleep(1000);
        display.setCurrent(h.canvas);
        h.awaitState(9, 5000);
        row(0);
        h.awaitState(7, 5000);
    }

    @Test
    public void e_pauseAppThenStartAppGoesOn() throws Throwable {
        // As MicroEmulator does when its window is minimised and restored.
        MIDletAccess access = MIDletBridge.getMIDletAccess(h.midlet);
        access.pauseApp();
        access.startApp();
        h.frames(5);
        pause();
    }
}
