/*
 * Static state and helpers for a MIDP game canvas: it decodes strings from a packed byte table,
 * loads sound clips from an archive into in-memory streams, and plays them through one shared
 * Player. A clip must be loaded with loadSound before playSound can use its stream. playSound
 * filters requests by volume level, enable flag, audio mode and a per-index priority table, then
 * either restarts the existing player or builds a new one. refreshMusic resets the volume and
 * picks a track from the current screen and mode. setScreen records the previous screen and resets
 * the per-screen cursor fields.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas
extends Canvas
implements Runnable {
    private static int[] levelParams;
    private static byte[] tileData;
    private static byte[] spriteData;
    private static byte[] mapData;
    static short[] doorPositions;
    private static byte[] textBytes;
    private static int[] textOffsets;
    private static boolean musicEnabled;
    private static int currentSound;
    private static Player musicPlayer;
    private static ByteArrayInputStream[] soundStreams;
    private static String[] mimeTypes;
    private static int volume;
    private static int lastSound;
    private static byte[] cutsceneData;
    private static int gameState;
    private static int busyFlag;
    private static byte subState;
    static int cursor;
    private static boolean redrawNeeded2;
    private static boolean gamePaused;
    private static byte audioMode;

    // Decodes a UTF-8 encoded entry of the packed text table
    static String getString(int idx) {
        if (textBytes == null) {
            return "";
        }
        if (idx < 0 || idx >= textOffsets.length) {
            return "";
        }
        // A nonzero offset is stepped past by one byte, so entry idx spans textOffsets[idx]+1 up to
        // textOffsets[idx+1]. With offsets 0, 5, 9, entry 0 is bytes 0–4 and entry 1 is bytes 6–8.
        int start = textOffsets[idx] == 0 ? 0 : textOffsets[idx] + 1;
        int length = textOffsets[idx + 1] - start;
        if (length == 0) {
            return "";
        }
        byte[] c = textBytes;
        char[] chars = new char[length];
        int j = 0;
        int pos = start;
        int end = pos + length;
        while (pos < end) {
            // A byte with the top bit clear is one ASCII character.
            if ((c[pos] & 128) == 0) {
                chars[j++] = (char)c[pos++];
                continue;
            }
            // A three-byte sequence needs both following bytes in range with the 10xxxxxx
            // continuation pattern.
            if ((c[pos] & 224) == 224 && pos + 2 < end && (c[pos + 1] & 192) == 128 && (c[pos + 2] & 192) == 128) {
                chars[j++] = (char)((c[pos] & 15) << 12 | (c[pos + 1] & 63) << 6 | c[pos + 2] & 63);
                pos += 3;
                continue;
            }
            if ((c[pos] & 192) == 192 && pos + 1 < end && (c[pos + 1] & 192) == 128) {
                chars[j++] = (char)((c[pos] & 31) << 6 | c[pos + 1] & 63);
                pos += 2;
                continue;
            }
            // Any malformed or truncated sequence makes the whole entry decode to an empty string.
            return "";
        }
        // j can be smaller than the byte length because each multi-byte sequence yields one char.
        return new String(chars, 0, j);
    }

    private static String keyForIndex(int value) {
        // Builds "$" followed by the decimal value, so 12 gives "$12".
        return new String(String.valueOf(new StringBuffer().append("$").append(new String(new StringBuffer().append("").append(value).toString()))));
    }

    private static void loadSound(int idx) {
        if (idx < 0) {
            return;
        }
        if (soundStreams == null) {
            // There are 12 slots, which matches the idx >= 12 bound in playSound.
            soundStreams = new ByteArrayInputStream[12];
        }
        GameCanvas.openArchive("/n");
        // The entry is read between openArchive and closeArchive.
        byte[] data = GameCanvas.readEntry(idx);
        soundStreams[idx] = new ByteArrayInputStream(data);
        GameCanvas.closeArchive();
    }

    private static void unloadSound(int idx) {
        if (idx < 0) {
            return;
        }
        soundStreams[idx] = null;
    }

    static void playSound(int idx) {
        if (volume == 0) {
            return;
        }
        if (!musicEnabled || idx < 0 || soundStreams == null || idx >= 12) {
            return;
        }
        // Mode 3 silences everything. Mode 1 drops indices 7 and up except on screen 9.
        if (audioMode == 1 && idx >= 7 && gameState != 9 || audioMode == 3) {
            return;
        }
        // While a clip is playing, a request is ignored if it repeats that clip or if the new
        // index has a higher priority value than the current one.
        if (GameCanvas.isPlaying() && cutsceneData[currentSound] < cutsceneData[idx] || GameCanvas.isPlaying() && currentSound == idx) {
            return;
        }
        if (currentSound == idx && musicPlayer != null) {
            try {
                // Indices 9 and above are stopped and deallocated before start. Lower ones just
                // call start on the existing player.
                if (currentSound >= 9) {
                    musicPlayer.stop();
                    musicPlayer.deallocate();
                }
                musicPlayer.start();
            }
            catch (Exception e) {
                currentSound = -1;
            }
        } else {
            GameCanvas.releasePlayer();
            try {
                int tp = idx == 10 ? 3 : 2;
                // reset rewinds the stream so that a clip already read by an earlier player is
                // read from the beginning again.
                soundStreams[idx].reset();
                musicPlayer = Manager.createPlayer(soundStreams[idx], mimeTypes[tp]);
                musicPlayer.realize();
                musicPlayer.prefetch();
                musicPlayer.setLoopCount(1);
                ((VolumeControl)((Controllable)musicPlayer).getControl("VolumeControl")).setLevel(volume * 33);
                musicPlayer.start();
                currentSound = idx;
            }
            catch (Exception e) {
                // Setting -1 makes the next request for any index build a fresh player.
                currentSound = -1;
            }
        }
        lastSound = idx;
    }

    private static boolean isPlaying() {
        if (musicPlayer != null) {
            try {
                // Only Player.STARTED counts, so a realized, prefetched or stopped player counts as
                // not playing.
                if (musicPlayer.getState() != Player.STARTED) {
                    return false;
                }
            }
            catch (Exception r) {
                return false;
            }
            return true;
        }
        return false;
    }

    public static void releasePlayer() {
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
            }
            catch (Exception r) {
            }
            // The reference is cleared even if stop, deallocate or close threw.
            musicPlayer = null;
        }
    }

    private static void refreshMusic() {
        // The volume is reset before the player is released, so mode 3 leaves audio silent.
        volume = audioMode == 3 ? 0 : 3;
        GameCanvas.releasePlayer();
        if (volume == 0) {
            return;
        }
        if (gameState == 5) {
            if (audioMode == 1 || audioMode == 0) {
                GameCanvas.playSound(1);
                return;
            }
            if (audioMode == 2) {
                GameCanvas.playSound(9);
                return;
            }
        }
        // On screen 9, mode 0 plays nothing, whereas on screen 5 it plays index 1.
        if (gameState == 9) {
            if (audioMode == 1) {
                GameCanvas.playSound(1);
                return;
            }
            if (audioMode == 2) {
                GameCanvas.playSound(9);
                return;
            }
        }
    }

    static void setScreen(int screen) {
        // busyFlag keeps the screen being left.
        busyFlag = gameState;
        gameState = screen;
        subState = 0;
        cursor = 0;
        if (screen == 6) {
            redrawNeeded2 = true;
            if (gamePaused) {
                gamePaused = false;
            }
        }
    }

}
