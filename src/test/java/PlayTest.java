import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play on foot and at the wheel, by keys, and the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static GameHarness h;

    @BeforeClass
    public static void start() throws Throwable {
        h = GameHarness.start();
        h.newGame();
    }

    static int data(Object actor, int i) throws Exception {
        return ((byte[]) GameHarness.of(actor, "data"))[i];
    }

    @Test
    public void a_walkingMovesThePlayer() throws Throwable {
        int x = GameHarness.px(h.player()), y = GameHarness.py(h.player());
        h.hold(GameHarness.KEY_4, 8);
        assertTrue(GameHarness.px(h.player()) < x);
        h.hold(GameHarness.KEY_8, 4);
        assertTrue(GameHarness.py(h.player()) > y);
        h.hold(GameHarness.KEY_6, 8);
        h.hold(GameHarness.KEY_2, 4);
    }

    @Test
    public void b_zeroNextToACarPutsThePlayerInItAndTwoSpeedsItUp() throws Throwable {
        // The parked car stands on the road north of the start; walking up brings it into view.
        h.hold(GameHarness.KEY_2, 60);
        assertTrue("the parked car spawns", h.actors(3).size() > 0);
        h.press(GameHarness.KEY_0);
        for (int i = 0; i < 100 && data(h.player(), 0) != 3; i++) h.frames(1);
        Object car = h.player();
        assertEquals("the player drives", 3, data(car, 0));
        assertTrue("a car of the map", h.actors(3).contains(car));
        h.keyDown(GameHarness.KEY_2);
        h.frames(10);
        assertTrue((Integer) GameHarness.of(car, "speed") > 0);
        h.keyUp(GameHarness.KEY_2);
        h.frames(10);
    }

    @Test
    public void c_carsAreKeptOnTheRoadWhileWalkersCrossOntoPavement() throws Throwable {
        // The road of row 2 spans y 256 to 383; the blocks north of it are pavement.
        assertEquals(4, h.call("tileColorAt", 704 << 8, 300 << 8));
        assertEquals(1, h.call("tileColorAt", 704 << 8, 200 << 8));
        assertEquals(12, h.call("tileColorAt", -1, 0));
        Object car = h.player();
        GameHarness.place(car, 704, 276);
        h.call("normalizeTimes");
        java.lang.reflect.Method turn = car.getClass().getMethod("setDirection", int.class);
        turn.setAccessible(true);
        java.lang.invoke.MethodHandles.lookup().unreflect(turn).invoke(car, 4);
        h.hold(GameHarness.KEY_2, 25);
        assertTrue("the car stops at the pavement", GameHarness.py(car) > 240);
        // Out of the car, the walker goes on north onto the pavement.
        h.press(GameHarness.KEY_0);
        for (int i = 0; i < 60 && data(h.player(), 0) != 4; i++) h.frames(1);
        h.frames(20);
        Object walker = h.player();
        assertEquals(4, data(walker, 0));
        h.hold(GameHarness.KEY_2, 25);
        assertTrue("the walker crosses onto the pavement", GameHarness.py(walker) < 240);
    }

    /** The order of the depth-sorted draw list of one kind, read through its links. */
    static java.util.List<Integer> sortedYs(int type) throws Exception {
        int[] heads = (int[]) h.get("sortHeads"), links = (int[]) h.get("sortLinks");
        Object[] actors = (Object[]) h.get("sortActors");
        java.util.List<Integer> ys = new java.util.ArrayList<Integer>();
        int head = heads[type], slot = head;
        if (head != 0) {
            do {
                ys.add(GameHarness.py(actors[slot]));
            } while ((slot = links[slot] & 0xff) != head);
        }
        return ys;
    }

    @Test
    public void d_drawListsStaySortedByDepth() throws Throwable {
        // Paused, so the game's own frames leave the lists alone.
        h.press(GameHarness.LEFT_SOFT);
        h.awaitState(9, 5000);
        java.lang.reflect.Constructor<?> newActor = h.game.getClassLoader().loadClass("Actor").getDeclaredConstructor();
        newActor.setAccessible(true);
        Object[] added = new Object[4];
        byte[] slots = new byte[4];
        int[] ys = {50, 10, 30, 20};
        for (int i = 0; i < 4; i++) {
            added[i] = newActor.newInstance();
            GameHarness.place(added[i], 0, ys[i]);
            slots[i] = (Byte) h.call("insertSorted", (byte) 2, added[i]);
        }
        assertEquals(java.util.Arrays.asList(10, 20, 30, 50), sortedYs(2));
        // One moves below the others and its place is repaired.
        GameHarness.place(added[1], 0, 40);
        h.call("repairSortOrder", (byte) 2, slots[1]);
        assertEquals(java.util.Arrays.asList(20, 30, 40, 50), sortedYs(2));
        // Removed ones leave the list and their slots are handed out first again.
        h.call("removeSorted", (byte) 2, slots[2]);
        assertEquals(java.util.Arrays.asList(20, 40, 50), sortedYs(2));
        assertEquals(slots[2], (byte) (int) (Integer) h.get("freeSlot"));
        for (int i : new int[] {0, 1, 3}) h.call("removeSorted", (byte) 2, slots[i]);
        assertEquals(0, sortedYs(2).size());
        // In a list of two, the one that moves above the other becomes its head.
        for (int i = 0; i < 2; i++) slots[i] = (Byte) h.call("insertSorted", (byte) 2, added[i]);
        GameHarness.place(added[0], 0, 5);
        h.call("repairSortOrder", (byte) 2, slots[0]);
        assertEquals(java.util.Arrays.asList(5, 40), sortedYs(2));
        for (int i = 0; i < 2; i++) h.call("removeSorted", (byte) 2, slots[i]);
        h.press(GameHarness.RIGHT_SOFT);
        h.awaitState(7, 5000);
    }
    @Test
    public void e_punchingWalkersInSightOfThePoliceRaisesTheWantedLevel() throws Throwable {
        assertTrue("walkers spawn near the player", h.actors(2).size() > 1);
        // A policeman looks on while two walkers in turn are punched once each.
        Object police = h.spawnPolice(GameHarness.px(h.player()) + 40, GameHarness.py(h.player()));
        for (int kill = 0; kill < 2; kill++) {
            assertEquals("one death is not yet a star", 0, h.get("rank"));
            assertTrue("the punch lands on the placed walker", (Short) GameHarness.of(h.punchWalker(police), "life") <= 0);
        }
        assertEquals(1, h.get("rank"));
    }

    @Test
    public void f_aimingNorthLeavesAWalkerWestOfThePlayer() throws Throwable {
        Object[] target = {""};
        h.serially(() -> {
            // The player on foot faces north.
            Object player = h.player();
            assertEquals(4, data(player, 0));
            java.lang.reflect.Method turn = player.getClass().getMethod("setDirection", int.class);
            turn.setAccessible(true);
            java.lang.invoke.MethodHandles.lookup().unreflect(turn).invoke(player, 4);
            int x = GameHarness.px(player), y = GameHarness.py(player);
            for (int list = 2; list < 4; list++) for (Object a : h.actors(list)) GameHarness.place(a, x, y + 300);
            Object walker = null;
            for (Object a : h.actors(2)) if ((Short) GameHarness.of(a, "life") > 0 && data(a, 6) != 2 && data(a, 6) != 3) walker = a;
            // West of the player and a little south: in the west sector, not in the north one.
            GameHarness.place(walker, x - 60, y + 20);
            target[0] = h.call("findTarget", player, 0, 6050);
        });
        assertEquals(null, target[0]);
    }

    @Test
    public void g_aBlockWithOneWalkNodeSpawnsAWalkerOnIt() throws Throwable {
        int[] counts = new int[2];
        h.serially(() -> {
            Object player = h.player();
            int x = GameHarness.px(player), y = GameHarness.py(player);
            int block = (Integer) h.call("blockIndexAt", x << 8, y << 8);
            int bx = (Integer) h.call("blockX", block), by = (Integer) h.call("blockY", block);
            // Every placement slot is the player's block, with section 1's one node 100 pixels
            // west of the player: out of view and in range.
            short[][] nodes = (short[][]) h.get("pathPoints");
            int[] types = ((int[]) h.get("probeBlocks")).clone(), indices = ((int[]) h.get("probeTemplates")).clone();
            short[] kept = nodes[1];
            nodes[1] = new short[] {(short) (x - 100 - bx), (short) (y - by), -1, -1, 0};
            java.util.Arrays.fill((int[]) h.get("probeBlocks"), block);
            java.util.Arrays.fill((int[]) h.get("probeTemplates"), 1);
            int[] units = (int[]) h.get("unitCounts");
            Object limit = h.get("pedestrianLimit");
            h.set("pedestrianLimit", units[2] + 1);
            java.util.List<Object> before = h.actors(2);
            counts[0] = units[2];
            h.call("trySpawnPedestrian");
            counts[1] = units[2];
            // The new walker leaves again before a frame sees the borrowed node.
            for (Object a : h.actors(2)) if (!before.contains(a)) h.call("releaseUnit", 2, a);
            nodes[1] = kept;
            System.arraycopy(types, 0, h.get("probeBlocks"), 0, 4);
            System.arraycopy(indices, 0, h.get("probeTemplates"), 0, 4);
            h.set("pedestrianLimit", limit);
        });
        assertEquals(counts[0] + 1, counts[1]);
    }

    @Test
    public void h_carsMeetingCentreOnCentreArePushedApart() throws Throwable {
        // Two parked cars, spawned as the game spawns them, on one spot of the road in view; the
        // first creeps forward, so the two collide with their centres less than a pixel apart.
        Object[] cars = new Object[2];
        h.serially(() -> {
            GameHarness.place(h.player(), 704, 300);
            for (int i = 0; i < 2; i++) {
                cars[i] = h.call("obtainUnit", 3);
                java.lang.reflect.Method spawn = null;
                for (java.lang.reflect.Method m : cars[i].getClass().getDeclaredMethods()) {
                    if (m.getName().equals("spawn")) spawn = m;
                }
                spawn.setAccessible(true);
                spawn.invoke(cars[i], (byte) 5, 744, 330, ((Object[]) h.get("sprites"))[2], 0, (byte) 1, 3, 3300, 500, 40, -1);
            }
            GameHarness.field(cars[0].getClass(), "velX").set(cars[0], 1);
        });
        h.frames(5);
        assertTrue("the cars are pushed apart", Math.abs((Integer) GameHarness.of(cars[0], "posX") - (Integer) GameHarness.of(cars[1], "posX"))
                + Math.abs((Integer) GameHarness.of(cars[0], "posY") - (Integer) GameHarness.of(cars[1], "posY")) >= 256);
    }
}
