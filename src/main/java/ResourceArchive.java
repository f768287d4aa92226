/*
 * Reads a packed resource archive from the application jar through static state shared by all
 * callers, so one archive is open at a time. open reads the offset header, seek moves the single
 * forward-only stream to an entry, reopening it to go backwards, and the read methods decode
 * little-endian values from wherever seek left it. The same class keeps a 256-step sine table with
 * an integer angle function, a zero-separated UTF-8 string table loaded from "/o", and up to ten
 * sounds played one at a time. loadSinTable must run before sin, cos or randomInt.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

final class ResourceArchive {
    private static InputStream stream;
    private static String resourceName;
    private static int entryCount;
    /**
     * Absolute byte offsets of each entry from the start of the resource; the last marks the end,
     * so there are entryCount - 1 entries.
     */
    private static int[] offsets;
    private static int position; // tracks the next entry index to read
    private static Random random;
    /**
     * One value per 1/256 of a turn, indexed by angle & 0xFF.
     */
    private static int[] sinTable;
    private static short stringCount;
    static byte[] data;
    /**
     * Positions of the zero separators in data, with 0 first and data.length last, so string i
     * spans stringOffsets[i] to stringOffsets[i + 1].
     */
    private static short[] stringOffsets;
    static boolean soundEnabled = true;
    private static Sound[] sounds = new Sound[10];
    /**
     * -1 when no sound is recorded as playing.
     */
    private static int currentSound = -1;

    static boolean open(String name) {
        try {
            // Compares references, not contents; string literals are interned, so passing the same
            // literal again skips reopening.
            if (name == resourceName) {
                return true;
            }

            if (stream != null) {
                stream.close();
                stream = null;
                System.gc();
            }
            System.gc();

            resourceName = name;
            stream = name.getClass().getResourceAsStream(name);

            // Archive header is a little-endian unsigned 16-bit offset count followed by that many
            // 32-bit offsets, one per entry and a last one marking the end of the data.
            position = 0;
            entryCount = readUnsignedShort();

            if (offsets != null) {
                offsets = null;
            }
            offsets = new int[entryCount];

            for (int i = 0; i < entryCount; i++) {
                // Stored offsets are relative to the data after the header, so 2 bytes for the
                // count plus 4 per offset are added; with 3 offsets a stored 0 becomes 14.
                offsets[i] = readInt() + 2 + 4 * entryCount;
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * The stream sits at offsets[position] as long as the entry sought before was read to its end;
     * seek keeps that rule by setting position to index + 1 once the stream reaches
     * offsets[index].
     */
    static void seek(int index) {
        try {
            // The previous entry was read through, so the stream is already at offsets[index].
            if (position == index) {
                position = index + 1;
                return;
            }

            // Going back needs a fresh stream, since bytes are only skipped forward; skipping
            // offsets[0] bytes passes the header to entry 0.
            if (position > index) {
                stream = resourceName.getClass().getResourceAsStream(resourceName);
                position = 0;
                for (int i = offsets[0]; i > 0; i--) {
                    stream.read();
                }
            }

            int diff;
            // Skips single bytes up to the target entry, e.g. 240 reads from offsets[2] = 100 to
            // offsets[5] = 340.
            if ((diff = offsets[index] - offsets[position]) > 0) {
                for (; diff > 0; diff--) {
                    stream.read();
                }
            }

            position = index + 1;
        } catch (Exception e) {
        }
    }

    static void close() {
        try {
            // Clearing resourceName makes the next open reload even the same name.
            if (resourceName != null) {
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
                offsets = null;
                resourceName = null;
                System.gc();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Gives -1 at end of stream as InputStream.read does, and 0 if reading throws.
     */
    private static int readUnsignedByte() {
        try {
            return stream.read();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Loops because one read may return fewer bytes than asked; the result is always length, not
     * the count actually read.
     */
    private static int readFully(byte[] bytes, int offset, int length) {
        int pos = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = stream.read(bytes, pos, remaining);
                remaining -= read;
                pos += read;
            }
        } catch (Exception e) {
        }
        return length;
    }

    static byte[] readBlock(int index) {
        // Only indices 0 to entryCount - 2 name entries; with entryCount 4 that is 0, 1 and 2, and
        // anything else gives null.
        if (index >= 0 && index < entryCount - 1) {
            seek(index);
            // The entry size is the next offset minus this one, so the last offset is no entry.
            byte[] block = new byte[offsets[index + 1] - offsets[index]];
            readFully(block, 0, block.length);
            return block;
        }
        return null;
    }

    static int readByte() {
        // Masking turns an end-of-stream -1 into 255.
        return readUnsignedByte() & 0xFF;
    }

    private static int readUnsignedShort() {
        // Little-endian: bytes 0x34 then 0x12 give 0x1234.
        return (readUnsignedByte() & 0xFF) | ((readUnsignedByte() & 0xFF) << 8);
    }

    private static int readInt() {
        int b0 = readUnsignedByte() & 0xFF;
        int b1 = readUnsignedByte() & 0xFF;
        int b2 = readUnsignedByte() & 0xFF;
        int b3 = readUnsignedByte() & 0xFF;
        // b3 << 24 can set the sign bit, so the value is a signed 32-bit int.
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }

    static byte[] readBytes(int section) {
        seek(7); // always reads section 7; the argument is unused
        int length;
        // A single length byte limits the result to 255 bytes.
        byte[] bytes = new byte[length = readUnsignedByte() & 0xFF];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) readUnsignedByte();
        }
        return bytes;
    }

    static byte[][] readByteArrays(int index) {
        // Layout is a count byte, then for each array a length byte and its bytes, so both counts
        // are at most 255.
        seek(index);
        int count;
        byte[][] arrays = new byte[count = readUnsignedByte() & 0xFF][];
        for (int i = 0; i < count; i++) {
            int length = readUnsignedByte() & 0xFF;
            if (arrays[i] != null) {
                arrays[i] = null;
            }
            arrays[i] = new byte[length];
            for (int j = 0; j < length; j++) {
                arrays[i][j] = (byte) readUnsignedByte();
            }
        }
        return arrays;
    }

    static short[][] readShortArrays(int index) {
        seek(index);
        int count;
        short[][] arrays = new short[count = readUnsignedByte() & 0xFF][];
        for (int i = 0; i < count; i++) {
            int length = readUnsignedByte() & 0xFF;
            if (arrays[i] != null) {
                arrays[i] = null;
            }
            arrays[i] = new short[length];
            for (int j = 0; j < length; j++) {
                // Casting keeps the low 16 bits, so stored values of 32768 and up come back
                // negative.
                arrays[i][j] = (short) readUnsignedShort();
            }
        }
        return arrays;
    }

    static int[][] readIntArrays(int index) {
        // Reads entry 2 in the same count and length layout, with four little-endian bytes per
        // value.
        seek(2);
        int count;
        int[][] arrays = new int[count = readUnsignedByte() & 0xFF][];
        for (int i = 0; i < count; i++) {
            int length = readUnsignedByte() & 0xFF;
            if (arrays[i] != null) {
                arrays[i] = null;
            }
            arrays[i] = new int[length];
            for (int j = 0; j < length; j++) {
                arrays[i][j] = readInt();
            }
        }
        return arrays;
    }

    static void loadSinTable(int index) {
        seek(1); // hardcoded section 1
        if (sinTable != null) {
            sinTable = null;
        }
        // 256 ints, one per 1/256 of a turn, read in order.
        sinTable = new int[256];
        for (int i = 0; i < 256; i++) {
            sinTable[i] = readInt();
        }
        // randomInt relies on the generator seeded here.
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Folds a negative draw to positive and takes it modulo the span, giving min up to max - 1;
     * e.g. min 3, max 7 and draw -10 give 3 + 10 % 4 = 5. Equal bounds return max.
     */
    static int randomInt(int min, int max) {
        if (max != min) {
            int next;
            if ((next = random.nextInt()) < 0) {
                next = -next;
            }
            return min + next % (max - min);
        }
        return max;
    }

    static int cos(int angle) {
        // A quarter turn is 64 steps, so cos(a) = sin(64 - a); cos(0) reads sinTable[64].
        return sin(64 - angle);
    }

    static int sin(int angle) {
        // Masking wraps any angle into 0..255, so sin(-1) reads sinTable[255] and sin(256) reads
        // sinTable[0].
        return sinTable[angle & 0xFF];
    }

    /**
     * t is a slope scaled by 256: t up to 256 is measured from start, larger t back from end; t =
     * 256 gives start + 65536 / 1968 = start + 33, and t = 512 gives end - 131072 / 6576 = end -
     * 19.
     */
    private static int arctan(int start, int end, int t) {
        if (t <= 256) {
            return start + t * 256 / (1536 + t * 432 * t / 65536);
        }
        return end - (t << 8) / (432 + t * t * 6 / 256);
    }

    // returns the direction of (x, y) in 256ths of a full turn
    static int angle(int x, int y) {
        // 0 points along +x, 64 along +y, 128 along -x and 192 along -y; e.g. (1, 1) gives
        // arctan(0, 64, 256) = 33.
        if (x > 0) {
            if (y > 0) {
                // The ratio is scaled by 256 before dividing so the arctangent works on a
                // fixed-point slope.
                return arctan(0, 64, (y << 8) / x);
            } else if (y == 0) {
                return 0;
            } else {
                // Below the x axis the angle is mirrored from a full turn, so (1, -1) gives 256 -
                // 33 = 223.
                return 256 - arctan(0, 64, -(y << 8) / x);
            }
        } else if (x == 0) {
            if (y > 0) {
                return 64;
            } else if (y == 0) {
                // The origin has no direction and gets 0.
                return 0;
            } else {
                return 192;
            }
        } else if (y > 0) {
            // -(y << 8) / x is positive here since x < 0, and the result mirrors from 128; (-1, 1)
            // gives 95.
            return 128 - arctan(0, 64, -(y << 8) / x);
        } else if (y == 0) {
            return 128;
        } else {
            // Both signs are negative, so the slope is positive and counted from 128; (-1, -1)
            // gives 161.
            return arctan(128, 192, (y << 8) / x);
        }
    }

    /**
     * Opens "/o" and closes it at the end, so any archive open before is closed afterwards and
     * must be reopened before further reads.
     */
    static void loadStrings(int index) {
        stringCount = 0;
        stringOffsets = null;
        data = null;
        open("/o");
        data = readBlock(index);
        stringCount = 1;
        // Each zero byte ends one string, so n zeros give n + 1 strings.
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                stringCount++;
            }
        }
        if (stringOffsets != null) {
            stringOffsets = null;
        }
        stringOffsets = new short[stringCount + 1];
        int n = 0;
        // Slot 0 stays 0 from array creation, slot k holds the k-th zero and the last slot is
        // data.length; for "ab\0c" the offsets are 0, 2, 4.
        for (short s = 0; s < data.length; s++) {
            if (data[s] == 0) {
                n++;
                stringOffsets[n] = s;
            }
        }
        stringOffsets[stringCount] = (short) data.length;
        close();
    }

    static String getString(int index) {
        if (data == null) {
            return "";
        }
        if (index < 0 || index >= stringCount) {
            return "";
        }
        int start;
        // Every start but the first points at a separator, so it is stepped past; in "ab\0c"
        // string 1 starts at 3 with length 1.
        if ((start = stringOffsets[index] & 0xFFFF) != 0) {
            start++;
        }
        int length;
        if ((length = (stringOffsets[index + 1] & 0xFFFF) - start) == 0) {
            return "";
        }
        byte[] bytes = data;
        // UTF-8 never yields more chars than bytes, so length is enough and n counts what was
        // filled.
        char[] chars = new char[length];
        int n = 0;
        int p = start;
        while (p < start + length) {
            if ((bytes[p] & 0x80) == 0) {
                chars[n++] = (char) bytes[p++];
                continue;
            }
            // Two-byte form: 0xC3 0xA9 gives (3 << 6) | 0x29 = 233.
            if ((bytes[p] & 0xE0) == 0xC0 && p + 1 < start + length && (bytes[p + 1] & 0xC0) == 0x80) {
                chars[n++] = (char) ((bytes[p] & 0x1F) << 6 | bytes[p + 1] & 0x3F);
                p += 2;
                continue;
            }
            // Anything else must be a full three-byte sequence; a bad lead or continuation byte
            // makes the whole string empty.
            if ((bytes[p] & 0xE0) != 0xE0 || p + 2 >= start + length || (bytes[p + 1] & 0xC0) != 0x80 || (bytes[p + 2] & 0xC0) != 0x80) {
                return "";
            }
            chars[n++] = (char) ((bytes[p] & 0xF) << 12 | (bytes[p + 1] & 0x3F) << 6 | bytes[p + 2] & 0x3F);
            p += 3;
        }
        return new String(chars, 0, n);
    }

    static Image loadImage(String name, int index) {
        open(name);
        // The archive stays open after the image is read.
        return createImage(12); // hardcoded index 12
    }

    static Image createImage(int index) {
        byte[] bytes;
        // An index outside the archive makes readBlock return null, and bytes.length then throws a
        // NullPointerException.
        return Image.createImage(bytes = readBlock(index), 0, bytes.length);
    }

    static synchronized void playSound(int index) {
        // Mode 0 plays only indices up to 5, mode 1 plays all, and any other mode plays nothing.
        switch (Game.soundMode) {
            case 0:
                if (index > 5) {
                    return;
                }
                break;
            case 1:
                break;
            default:
                return;
        }
        try {
            if (!soundEnabled || index < 0 || index >= 10 || sounds[index] == null) {
                return;
            }
            // A repeated request is ignored while the same sound is still playing, except sounds
            // 4, 6 and 7, which restart.
            if (currentSound != 4 && currentSound != 7 && currentSound != 6 && index == currentSound && sounds[currentSound].getState() == Sound.SOUND_PLAYING) {
                return;
            }
            // Only one sound plays at a time, so the previous one is stopped first.
            stopSound();
            sounds[index].setGain(100);
            // Plays with a loop count of 1 at gain 100 and records the index for the repeat check.
            sounds[index].play(1);
            currentSound = index;
        } catch (Exception e) {
        }
    }

    static synchronized void stopSound() {
        try {
            if (sounds != null) {
                for (int i = 0; i < 9; i++) {
                    if (sounds[i] != null) {
                        sounds[currentSound].stop();
                    }
                }
            }
            // With currentSound at -1, the next playSound never counts as a repeat.
            currentSound = -1;
        } catch (Exception e) {
        }
    }

    /**
     * Creates sounds from entries 0 to last of the named archive, keeping slots already filled; an
     * exception, such as last reaching 10, ends the loop and the archive is still closed.
     */
    static void loadSounds(String name, int first, int last) {
        currentSound = -1;
        open(name);
        int i = 0;
        try {
            for (; i <= last; i++) {
                if (sounds[i] == null) {
                    sounds[i] = new Sound(readBlock(i), 1);
                }
            }
        } catch (Exception e) {
        }
        close();
    }

    static void releaseSounds(int from, int to) {
        if (currentSound >= from && currentSound <= to) {
            stopSound();
        }
        if (sounds != null) {
            // Slots from through to - 1 are cleared, e.g. (0, 6) clears 0 to 5, while the stop
            // check above includes to.
            for (int i = from; i < to; i++) {
                sounds[i] = null;
            }
        }
    }
}
