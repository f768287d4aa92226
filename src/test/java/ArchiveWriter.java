import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder archives a, b, c, f, g, h, n and o that the game reads from the jar root
 * (formats: ResourceArchive, SpriteSheet and the loaders in Game). Not a test: run it with the
 * output folder as argument (src/main/resources) and commit what it writes.
 */
public class ArchiveWriter {
    /**
     * Map of 6 x 5 blocks of 16 x 16 tiles of 8 px: 768 x 640 px. A block is as large as the
     * 128 x 128 screen, so one of the screen-corner probes of Game.refreshSpawns falls in every
     * block in view, and the parked cars and pickups of that block spawn.
     */
    static final int GRID_W = 6, GRID_H = 5, TILES = 16, START_BLOCK = 29, CAR_BLOCK = 17,
            MISSIONS = 14, STRINGS = 400;

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        byte[] font = font();
        // /a: 0 splash, 1 trig table, 2-3 fonts, 4-5 char maps, 6-8 sprites[0..2], 9-11 dialog
        // portraits, 12 menu logo (drawn at 14,3), 13 sprites[3] (menu highlight)
        write(dir, "a", png(128, 128, 0x203060), trigTable(), font, font, charMap(false),
                charMap(true),
                sheet(0, 1, 13, 1, -4, 0xFF80), // car overlays anims 0-11, explosion anim 12
                sheet(2, 317, 239, 1, -4, 0xFFFF), // walkers: anims up to 238, frames 309-316
                sheet(2, 1, 48, 1, -4, 0xFF22), // cars: 12 facings per data[11] 0-3
                png(20, 24, 0xC08040), png(20, 24, 0x4080C0), png(20, 24, 0x808080),
                png(100, 40, 0x806020), sheet(0, 1, 1, 1, 0, 0xF44F));
        // /c: sprites[4..9] (weapon icons, HUD, pickups, decals, unused, car overlays); HUD anim 3
        // is drawn at cells 2 and 4-11, anim 6 at cells below cellCount(3)
        write(dir, "c", sheet(0, 1, 7, 1, -4, 0xFFF0), sheet(0, 1, 7, 12, -4, 0xF0F0),
                sheet(0, 6, 10, 1, -4, 0xF0FF), sheet(0, 1, 1, 1, -4, 0xF800),
                sheet(0, 1, 1, 1, -4, 0xF888), sheet(0, 1, 24, 1, -4, 0xFF00));
        // /g: tile sheet (version 1; frame 0 road, 1 pavement), then one colour nibble per tile:
        // 4 = road (cars drive only on 4), 1 = pavement (12 would be solid)
        write(dir, "g", sheet(1, 2, 0, 0, 0, 0xF555, 0xFAA9), raw(0x41));
        write(dir, "h", mapBlocks(), tileTemplates());
        write(dir, "f", roomData());
        write(dir, "b", b());
        byte[] tone = raw(0); // sounds 0-8: the Sound stand-in takes any bytes and plays none
        write(dir, "n", tone, tone, tone, tone, tone, tone, tone, tone, tone);
        write(dir, "o", strings(0), strings(1), strings(2)); // entry k = string bank k
    }

    /** Road in row 2 and column 2 (block 17, two up from the start: road with the parked car). */
    static int template(int block) {
        if (block == CAR_BLOCK) return 2;
        return block / GRID_W == 2 || block % GRID_W == 2 ? 1 : 0;
    }

    /** Mission m starts in the m-th pavement block counted down from the start block. */
    static int missionBlock(int m) {
        for (int b = START_BLOCK - 1; b >= 0; b--) if (template(b) == 0 && m-- == 0) return b;
        throw new IllegalArgumentException();
    }

    // ---- /b: tables, missions, config; each entry exactly as long as its reader reads ----

    static byte[][] b() {
        int[] dirs = new int[32], side = new int[32];
        for (int f = 0; f < 16; f++) { // facing f: 0 E, 4 N (screen y down); 256 = one unit
            dirs[2 * f] = (int) Math.round(256 * Math.cos(f * Math.PI / 8));
            dirs[2 * f + 1] = (int) -Math.round(256 * Math.sin(f * Math.PI / 8));
        }
        for (int i = 0; i < 32; i++) side[i] = -dirs[i]; // only signs are read (pushing walkers)
        int[] turns = {0, 1, -1, 2, 0, -1, 1, 2, 1, 0, -1, 2, -1, 0, 1, 2, 2}; // 4 rows + 1
        int[] gears = {-800, 0, 600, 1200, 1800, 2400, 3000}; // reverse, neutral, gears 1-5
        int[][] missions = new int[MISSIONS][], rewards = new int[MISSIONS][];
        for (int m = 0; m < MISSIONS; m++) {
            // header [4, op, cell 0, block, marker 0] (walk in to start), opcode 1 [4, 1, flags,
            // cell 1, block]: reach the next mission's block; the last adds opcode 14 (ending)
            missions[m] = new int[] {4, 1, 0, missionBlock(m), 0, 4, 1, 0, 1, missionBlock(m + 1),
                    1, 14};
            if (m < MISSIONS - 1) missions[m] = Arrays.copyOf(missions[m], 10);
            // reward 0: $100 and a positive banner phase; reward 3: unlock mission m + 1
            rewards[m] = new int[] {2, 0, 10, 2, 3, m + 1};
        }
        // mission 0 opens with a dialog, opcode 32 [4, 32, text, speaker, bonus], held until 5
        missions[0] = new int[] {4, 1, 0, missionBlock(0), 0, 4, 32, 384, 1, 0, 4, 1, 0, 1,
                missionBlock(1)};
        // opcode 4 [2, 4, unit]: no marked unit is on the map, so mission 1 aborts (fails)
        missions[1] = new int[] {4, 1, 0, missionBlock(1), 0, 2, 4, 0};
        rewards[0] = new int[] {2, 0, 10, 2, 3, 1, 2, 3, 2}; // 1 always fails: 0 opens 2 as well
        rewards[MISSIONS - 1] = new int[] {2, 0, 10}; // the last unlocks nothing
        // Slices with no fixed content get 64 equal positive entries: room for every index of
        // the thresholds, weights, limits and ranges cut from them, and no zero divisor.
        int[][] shorts = new int[10][], ints = new int[7][], bytes = new int[4][];
        for (int i = 0; i < 10; i++) shorts[i] = fill(64, 2000);
        for (int i = 0; i < 7; i++) ints[i] = fill(64, 20000); // [4]: no reader in Game
        for (int i = 0; i < 4; i++) bytes[i] = fill(64, 50);
        shorts[0] = dirs;
        shorts[1] = side;
        ints[0] = turns;
        // [1] colorValues: [0] walker, [1] flagged walker top speed, 8.8 per tick taken / 200, so
        // 1000 and 1400 move 2.5 and 3.5 px a frame (the player 1792: 4). [crime * 5 + rank],
        // crimes 3-8 (entries 15-44): rank gain; 600 is two crimes a star, killing a cop (crimes
        // 3, 4 and 5 at once) one.
        ints[1] = slice(1000, 1400, 600);
        ints[2] = slice(10, 25, 40, 55, 70, 85, 100); // flagged share (%) still spawned, by rank
        ints[3] = slice(1000, 2000, 3000, 4000, 5000, 6000); // rankPoints to reach rank 1, 2, ...
        ints[5] = fill(64, 256 * 256); // release range per list, squared px: two screens
        ints[6] = fill(64, 30 * 128); // pressure on and off for 30 frames each (-128 a frame)
        // config: u8 length 11; /h map entry 0, /h tiles entry 1, /g entry 0, /f entry 0, mission
        // shift e = 0, then block/record of the level start, respawn after death, after arrest
        int[] cfg = {11, 0, 1, 0, 0, 0, START_BLOCK, 0, START_BLOCK, 0, START_BLOCK, 0};
        int[][] none = {};
        return new byte[][] {table(1, bytes), table(2, shorts), table(4, ints),
                table(2, missions), table(2, none), table(2, rewards), table(2, none), raw(cfg),
                table(1, none), table(1, none), table(2, new int[][] {gears, gears, gears}),
                table(2, new int[][] {fill(7, 100), fill(7, 100), fill(7, 100)})};
    }

    /** u8 count, then per array u8 length and little-endian elements of the given width. */
    static byte[] table(int width, int[][] arrays) {
        Out o = new Out().b(arrays.length);
        for (int[] a : arrays) {
            o.b(a.length);
            for (int v : a) o.n(v, width);
        }
        return o.toByteArray();
    }

    // ---- /h, /f: map ----

    static byte[] mapBlocks() { // width, height, (skipped), section count, template per block
        Out o = new Out().b(GRID_W).b(GRID_H).b(3).b(3);
        for (int b = 0; b < GRID_W * GRID_H; b++) o.b(template(b));
        return o.toByteArray();
    }

    static byte[] tileTemplates() { // always 17 templates, then 2 flip bits per tile of each
        Out o = new Out().b(TILES).b(TILES);
        for (int t = 0; t < 17; t++) { // tile 0 road (templates 1, 2), tile 1 pavement
            for (int i = 0; i < TILES * TILES; i++) o.b(t == 1 || t == 2 ? 0 : 1);
        }
        for (int i = 0; i < 17 * TILES * TILES / 4; i++) o.b(0);
        return o.toByteArray();
    }

    /**
     * Section per template: u8 record total, then {type, count, fields, count x fields i16}.
     * Positions are pixels in the 128 x 128 block.
     */
    static byte[] roomData() {
        Out o = new Out().b(6); // pavement
        rec(o, 2, 3, 64, 64, 8); // spawn record 0: x, y, facing W
        rec(o, 9, 5, 16, 32, 0xFF01, 0xFFFF, 1, 112, 32, 0xFFFF, 0xFF00, 4); // walk nodes 0 <-> 1
        rec(o, 10, 5, 0, 0, 64, 48, 0, 64, 88, 64, 40, 0); // mission cells 0, 1: x, y, w, h, -
        rec(o, 5, 4, 96, 24, 0, START_BLOCK); // pickup type 0 (weapon 1), in the start block only
        o.b(1); // road: a node in the centre, exits and links in all 4 directions
        rec(o, 0, 11, 64, 64, 0, 0, 0, 0, 0, 0, 0, 0, 0xFF);
        o.b(2); // road with a parked car 16 px above the node: kind 0, facing E
        rec(o, 0, 11, 64, 64, 0, 0, 0, 0, 0, 0, 0, 0, 0xFF);
        rec(o, 6, 4, 64, 48, 0, 0);
        return o.toByteArray();
    }

    static void rec(Out o, int type, int fields, int... values) {
        o.b(type).b(values.length / fields).b(fields);
        for (int v : values) o.n(v, 2);
    }

    // ---- /o: string banks (1: menus at start, 0: game and everything after, 2: help) ----

    static final String MENU = "1=Enable sound?|2=Press 5|3=Resume|4=New game|5=Continue|6=Sound"
            + "|9=Help|10=About|11=Quit|14=Quit game?|15=Start a new game?|17=Sound off|18=Back"
            + "|21=Select|23=Yes|24=No|30=Sound|31=Music only|32=Music and effects";
    static final String GAME = "1=Resume|2=Sound|3=Mission info|4=Help|5=Main menu|6=Quit"
            + "|7=Sound off|10=Are you sure?|12=Weapon 1|13=Weapon 2|14=Weapon 3|15=Weapon 4"
            + "|16=Weapon 5|17=Back|19=cash|20=Wanted level down|21=Health|22=Health"
            + "|23=Wanted level |24=You died|25=Arrested|26=Out of ammo|27=Target|28=Car"
            + "|30=Following|31=Too close|32=Too far|33=Follow|35=Target health|37=Mission failed"
            + "|39=Mission passed|41=Yes|42=No|43=[Yes]|44=[No]|45=Mission|47=Please wait"
            + "|48=Congratulations!|49=You finished every mission|160=Destroy the marked cars"
            + "|203=Press 5 to select|364=Tip: press 0 near a car to drive it|365=Paused"
            + "|366=Select|367=Skip|368=Mission|369=New mission|385=Music only"
            + "|386=Music and effects";
    static final String HELP = "147=Controls|148=2 4 6 8 walk or steer, 5 fire, 0 get in or out"
            + " of a car, # change weapon|149=Missions|150=Walk into a marker to start a mission."
            + " The left soft key pauses.";

    /** 400 zero-terminated strings, above the highest id (386); an unused id holds its number. */
    static byte[] strings(int bank) {
        String[] s = new String[STRINGS];
        for (int i = 0; i < STRINGS; i++) s[i] = "" + i;
        put(s, "0=Loading|145=OK|146=Back|151=About");
        put(s, bank == 2 ? HELP : MENU); // the menu reads bank 0 after a game: MENU fills its gaps
        if (bank == 0) {
            put(s, GAME);
            for (int k = 0; k < 14; k++) s[50 + k] = "Speaker " + k;
            for (int m = 0; m < MISSIONS; m++) s[370 + m] = "Walk to the next marker";
            s[371] = "Find the marked car";
            s[383] = "Walk to the last marker";
            s[384] = "Meet me at the next marker";
        }
        Out o = new Out();
        for (String t : s) o.str(t).b(0);
        return o.toByteArray();
    }

    static void put(String[] s, String spec) {
        for (String e : spec.split("\\|")) {
            int eq = e.indexOf('=');
            s[Integer.parseInt(e.substring(0, eq))] = e.substring(eq + 1);
        }
    }

    // ---- art ----

    /** 256 LE ints, 256 * cos: RA.sin(256 - 16 f) is the x of facing f (cars, camera, hints). */
    static byte[] trigTable() {
        Out o = new Out();
        for (int i = 0; i < 256; i++) o.n((int) Math.round(256 * Math.cos(i * Math.PI / 128)), 4);
        return o.toByteArray();
    }

    /**
     * Sprite sheet: an 8 x 8 one-colour region per colour, side by side in one image; frame f is
     * one part showing region f % regions at (off, off); anims x cells cells, all frame 0, held.
     */
    static byte[] sheet(int version, int frames, int anims, int cells, int off, int... colours) {
        int r = colours.length, c = anims * cells;
        Out o = new Out().n(r, 2);
        for (int i = 0; i < r; i++) o.b(8 * i).b(0).b(8).b(8);
        o.n(frames, 2);
        for (int i = 0; i < frames * (version == 2 ? 5 : 4); i++) { // region, dx, dy, flags, pal.
            int col = i / frames;
            o.b(col == 0 ? i % frames % r : col < 3 ? off : 0);
        }
        o.n(frames, 2);
        for (int f = 0; f < frames; f++) o.n(f, 2);
        o.n(c, 2);
        for (int i = 0; i < 5 * c; i++) o.b(0); // frame, duration, dx, dy, flags
        o.n(anims, 2);
        for (int a = 0; a < anims; a++) o.n(a * cells, 2);
        o.b(8 * r).b(8).b(1).b(r); // image size, 1 palette of r colours
        for (int col : colours) o.n(col, 2);
        o.n(64 * r, 2);
        for (int i = 0; i < 64 * r; i++) o.b(i % (8 * r) / 8);
        return o.toByteArray();
    }

    /** Font: 10 palettes (setPalette -4..5, +4 in game), black outline, box glyph per char. */
    static byte[] font() {
        int[] fills = {0xFFFF, 0xFFF0, 0xF0FF, 0xFF80, 0xF8F8};
        Out o = new Out().b(0xA2);
        for (int p = 0; p < 10; p++) o.b(0xF0).b(0).b(fills[p % 5] >> 8).b(fills[p % 5]);
        o.b(96).b(8); // glyph count, line height
        o.b(0x40).b(0); // space: advance 4, no box
        for (int g = 1; g < 96; g++) o.b(0x50).b(0x01).b(0x01).b(0x46); // advance 5, 4 x 6 box
        return o.toByteArray();
    }

    /** Glyph per char: ' '..'~' are glyphs 0-94, any other char (such as the sign) is 95. */
    static byte[] charMap(boolean high) {
        byte[] m = new byte[256];
        for (int c = 0; c < 256; c++) m[c] = (byte) (!high && c >= 32 && c < 127 ? c - 32 : 95);
        return m;
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return o.toByteArray();
    }

    // ---- container and helpers ----

    /** u16 N = entries + 1, N u32 offsets from the first data byte (last = end), the data. */
    static void write(File dir, String name, byte[]... entries) throws IOException {
        Out o = new Out().n(entries.length + 1, 2);
        int pos = 0;
        for (byte[] e : entries) {
            o.n(pos, 4);
            pos += e.length;
        }
        o.n(pos, 4);
        for (byte[] e : entries) o.write(e, 0, e.length);
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            o.writeTo(f);
        }
    }

    static byte[] raw(int... v) {
        Out o = new Out();
        for (int b : v) o.b(b);
        return o.toByteArray();
    }

    /** 64 entries: the given ones, then the last repeated. */
    static int[] slice(int... head) {
        int[] a = fill(64, head[head.length - 1]);
        System.arraycopy(head, 0, a, 0, head.length);
        return a;
    }

    static int[] fill(int n, int value) {
        int[] a = new int[n];
        Arrays.fill(a, value);
        return a;
    }

    static class Out extends ByteArrayOutputStream {
        Out b(int v) {
            write(v);
            return this;
        }

        Out n(int v, int bytes) { // little-endian
            for (int i = 0; i < bytes; i++) write(v >> 8 * i);
            return this;
        }

        Out str(String s) { // ASCII only
            for (char c : s.toCharArray()) write(c);
            return this;
        }
    }
}
