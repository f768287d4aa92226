import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;

/**
 * Starts GloftGRIO in MicroEmulator without a window, as the README's start command does but from
 * the compiled classes, and drives its canvas: key events in, Game's fields out. The emulator's
 * MIDlet class loader holds the game's classes, so they are reached through reflection.
 */
final class GameHarness {
    static final int KEY_0 = Canvas.KEY_NUM0, KEY_1 = Canvas.KEY_NUM1, KEY_2 = Canvas.KEY_NUM2, KEY_3 = Canvas.KEY_NUM3,
            KEY_4 = Canvas.KEY_NUM4, KEY_5 = Canvas.KEY_NUM5, KEY_6 = Canvas.KEY_NUM6, KEY_7 = Canvas.KEY_NUM7,
            KEY_8 = Canvas.KEY_NUM8, KEY_9 = Canvas.KEY_NUM9, STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND,
            LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final MIDlet midlet;
    final Canvas canvas;
    final Class<?> game;

    private GameHarness(MIDlet midlet, Canvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        this.game = canvas.getClass();
    }

    /** Starts the MIDlet and waits until Game is the current displayable. */
    static GameHarness start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclasspath", "target/classes", "GloftGRIO"});
        return shown();
    }

    /**
     * Starts a new emulator with a new GloftGRIO, as the phone would after the MIDlet ended, on
     * the record store the ended one used.
     */
    static GameHarness startAgain() throws Exception {
        org.microemu.RecordStoreManager store = MIDletBridge.getRecordStoreManager();
        org.microemu.app.Headless headless = new org.microemu.app.Headless();
        org.microemu.app.Common emulator = (org.microemu.app.Common) field(headless.getClass(), "emulator").get(headless);
        emulator.initParams(new java.util.ArrayList<String>(java.util.Arrays.asList(
                "--rms", "memory", "--appclasspath", "target/classes", "GloftGRIO")),
                new org.microemu.app.util.DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                org.microemu.device.j2se.J2SEDevice.class);
        emulator.setRecordStoreManager(store);
        emulator.initMIDlet(true);
        return shown();
    }

    private static GameHarness shown() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            Displayable current = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
            if (current != null && current.getClass().getName().equals("Game")) {
                return new GameHarness(midlet, (Canvas) current);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Game never became the current displayable");
    }

    Object get(String name) throws Exception {
        return field(game, name).get(null);
    }

    void set(String name, Object value) throws Exception {
        field(game, name).set(null, value);
    }

    int state() throws Exception {
        return (Integer) get("screenState");
    }

    long frames() throws Exception {
        return (Long) get("paintedFrames");
    }

    /** Waits until the canvas has painted n more frames. */
    void frames(int n) throws Exception {
        long target = frames() + n;
        long end = System.currentTimeMillis() + 20000 + n * 200L;
        while (frames() < target) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the canvas stopped painting");
            Thread.sleep(10);
        }
    }

    /** Waits until screenState is the given one, failing after the timeout. */
    void awaitState(int wanted, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != wanted) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screenState " + state() + ", wanted " + wanted);
            }
            Thread.sleep(20);
        }
    }

    // Key events go through the emulator's event queue, as the phone's keypad sends them, so
    // they never land in the middle of a frame.
    void keyDown(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
    }

    void keyUp(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
    }

    /** Presses and releases a key, each held over a few frames, as a player taps it. */
    void press(int keyCode) throws Throwable {
        keyDown(keyCode);
        frames(2);
        keyUp(keyCode);
        frames(3);
    }

    /** Holds a key down for n frames, then lets it go. */
    void hold(int keyCode, int n) throws Throwable {
        keyDown(keyCode);
        frames(n);
        keyUp(keyCode);
        frames(2);
    }


    /** From the sound prompt, by keys, to the main menu. */
    void toMainMenu() throws Throwable {
        awaitState(3, 20000);
        press(KEY_5);
        awaitState(4, 5000);
        press(KEY_5);
        awaitState(5, 5000);
        frames(3);
    }

    /** New game from the main menu, into play. */
    void newGame() throws Throwable {
        toMainMenu();
        press(KEY_5);
        awaitState(7, 20000);
        frames(3);
    }

    Object player() throws Exception {
        return get("player");
    }

    /** The actors linked in one of Game's five lists. */
    java.util.List<Object> actors(int list) throws Exception {
        java.util.List<Object> all = new java.util.ArrayList<Object>();
        for (Object a = ((Object[]) get("actorLists"))[list]; a != null; a = of(a, "next")) all.add(a);
        return all;
    }

    /** Game state changed by a test between two frames. */
    interface Step {
        void run() throws Throwable;
    }

    /**
     * Runs step on the emulator's event thread, which paints the frames, so it lands between two
     * of them as Display.callSerially does on the phone; returns once it has run.
     */
    void serially(Step step) throws Throwable {
        Throwable[] failure = new Throwable[1];
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                step.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        if (!done.await(5, java.util.concurrent.TimeUnit.SECONDS)) throw new AssertionError("the event thread stopped");
        if (failure[0] != null) throw failure[0];
    }

    /**
     * A policeman on foot, spawned between frames the way the game spawns one, at a map position
     * in pixels.
     */
    Object spawnPolice(int x, int y) throws Throwable {
        Object[] unit = new Object[1];
        serially(() -> {
            unit[0] = call("obtainUnit", 2);
            call("placeUnit", unit[0], x << 8, y << 8, true, -1);
        });
        return unit[0];
    }

    /**
     * Turns the player west by key and punches, by key, a live walker of list 2. Between frames
     * the walker is put just west of the player, who has bare fists (slot 0: a dead walker may
     * drop a gun), police and the other walkers 40 pixels east, in view and out of reach, and the
     * game's own police out of view. Returns the walker.
     */
    Object punchWalker(Object police) throws Throwable {
        press(KEY_4);
        Object[] walker = new Object[1];
        serially(() -> {
            Object player = player();
            ((byte[]) of(player, "data"))[3] = 0;
            int x = px(player), y = py(player);
            for (Object a : actors(2)) {
                boolean flagged = ((Integer) of(a, "flags") & 0x20) != 0;
                if (!flagged && (Short) of(a, "life") > 0) walker[0] = a;
                place(a, x + 40, flagged && a != police ? y + 200 : y);
            }
            place(walker[0], x - 6, y);
        });
        press(KEY_5);
        return walker[0];
    }

    /** Moves an actor to a map position in pixels. */
    static void place(Object actor, int x, int y) throws Exception {
        field(actor.getClass(), "posX").set(actor, x << 8);
        field(actor.getClass(), "posY").set(actor, y << 8);
    }

    static int px(Object actor) throws Exception {
        return (Integer) of(actor, "posX") >> 8;
    }

    static int py(Object actor) throws Exception {
        return (Integer) of(actor, "posY") >> 8;
    }

    static Object of(Object object, String name) throws Exception {
        return field(object.getClass(), name).get(object);
    }

    /** Calls one of Game's static methods. */
    Object call(String name, Object... args) throws Throwable {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The game's record store: the one store of this MIDlet suite, listed by the emulator. */
    private static javax.microedition.rms.RecordStore store() throws Exception {
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        return names == null ? null : javax.microedition.rms.RecordStore.openRecordStore(names[0], false);
    }

    /** The game's saved record, or null when the store holds none. */
    static byte[] record() throws Exception {
        javax.microedition.rms.RecordStore store = store();
        if (store == null) return null;
        try {
            javax.microedition.rms.RecordEnumeration e = store.enumerateRecords(null, null, false);
            return e.hasNextElement() ? store.getRecord(e.nextRecordId()) : null;
        } finally {
            store.closeRecordStore();
        }
    }

    /** Puts data in place of the game's saved record. */
    static void replaceRecord(byte[] data) throws Exception {
        javax.microedition.rms.RecordStore store = store();
        try {
            store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Taps the key that answers Yes to a quit prompt, then waits until the MIDlet is destroyed
     * and the emulator is back at its launcher.
     */
    void confirmQuit(int keyCode) throws Exception {
        keyDown(keyCode);
        frames(2);
        keyUp(keyCode);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) Thread.sleep(50);
        if (MIDletBridge.getCurrentMIDlet() == midlet) throw new AssertionError("the MIDlet was not ended");
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
