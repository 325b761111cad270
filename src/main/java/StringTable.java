/*
 * The one static helper of the game: numbered resource packs ("/1" .. "/12") and the images and
 * sprite data in them, the text table, sounds, random numbers and the cosine table.
 *
 * Every pack, and the text table "/t", has the same layout, all numbers big-endian: a u16 entry
 * count n, then n + 1 u32 offsets counted from the end of that header, then the entries. Entry i
 * runs from offset i up to offset i + 1. gen/make_resources.py writes them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class StringTable {

    /** Sound ids run from 0 to 13; entry id of "/10" is a WAV file. */
    private static final int SOUND_COUNT = 14;

    /**
     * Cosine of 2048 steps a turn, 1024 = 1.0. Callers index it with 512 - a for the sine of a
     * and shift the value left by 2 to get 4096 = 1.0.
     */
    static final short[] cosTable = new short[2048];

    /** Bytes of the open pack, null when none is open. */
    private static byte[] pack;
    /** Read position in pack. */
    private static int pos;

    /** Texts by id, filled by loadTexts(). */
    private static String[] texts;

    /** WAV bytes of each loaded sound, null when not loaded. */
    private static byte[][] sounds = new byte[SOUND_COUNT][];
    /** The player last started for each sound. */
    private static Player[] players = new Player[SOUND_COUNT];
    /** Sounds queued by requestSound for the next loadRequestedSounds. */
    private static boolean[] requested = new boolean[SOUND_COUNT];

    private static Random rnd = new Random();

    static {
        for (int i = 0; i < 2048; i++) {
            cosTable[i] = (short) Math.floor(Math.cos(i * Math.PI / 1024) * 1024 + 0.5);
        }
    }

    // ---------------------------------------------------------------- packs

    /** Opens a pack such as "/12"; it replaces the pack that is open. Reads start at entry 0. */
    static void open(String name) {
        pack = readResource(name);
        pos = entryStart(pack, 0);
    }

    /** Closes the open pack; closing twice is fine. */
    static void close() {
        pack = null;
    }

    /** Moves the read position to the start of entry i. */
    static void seek(int i) {
        pos = entryStart(pack, i);
    }

    static int readUnsignedByte() {
        return pack[pos++] & 0xFF;
    }

    /** Signed 16-bit value, big-endian. */
    static int readShort() {
        int value = (short) ((pack[pos] & 0xFF) << 8 | pack[pos + 1] & 0xFF);
        pos += 2;
        return value;
    }

    static void readBytes(byte[] dest, int offset, int length) {
        System.arraycopy(pack, pos, dest, offset, length);
        pos += length;
    }

    static void skip(int n) {
        pos += n;
    }

    /** Image from the PNG in entry i of the open pack. */
    static Image loadImage(int i) {
        int start = entryStart(pack, i);
        return Image.createImage(pack, start, entryStart(pack, i + 1) - start);
    }

    /** A copy of entry i of the open pack (a sprite or font for Sprite.load). */
    static byte[] loadSpriteData(int i) {
        return entry(pack, i);
    }

    /**
     * Boot step 2 calls this on "/6" and the first menu load on "/1". Nothing in the game reads
     * what it would load, so it loads nothing.
     */
    static void loadResource(int i) {
    }

    /**
     * Called on "/6" (the first menu load) and on "/7" (race load). Nothing in the game reads
     * what it would load, so it loads nothing.
     */
    static void loadBlock(int i, int j) {
    }

    /**
     * A car's acceleration from the short its "/12" record holds. The record gives the fraction of
     * the gap to the target speed that one 300-unit step closes, in 1/4096; Car uses
     * acceleration * 300 >> 12 as that fraction.
     */
    static int toAcceleration(int value) {
        return (value << 12) / 300;
    }

    // ---------------------------------------------------------------- texts

    /** Reads the text table "/t": entry id is the UTF-8 text of that id. */
    static void loadTexts() {
        byte[] table = readResource("/t");
        texts = new String[u16(table, 0)];
        try {
            for (int i = 0; i < texts.length; i++) {
                int start = entryStart(table, i);
                texts[i] = new String(table, start, entryStart(table, i + 1) - start, "UTF-8");
            }
        } catch (Exception e) {
        }
    }

    /** Text id; an id the table does not hold gives "". */
    static String getString(int id) {
        if (id < 0 || id >= texts.length || texts[id] == null) {
            return "";
        }
        return texts[id];
    }

    // ---------------------------------------------------------------- sounds

    /** Sound is on unless the sound setting (toggled on the sound prompt and options) is 0. */
    private static boolean soundOn() {
        return GameCanvas.soundSetting != 0;
    }

    /**
     * Adds a sound to the list that loadRequestedSounds loads; -1 ends a list and loads it at once.
     */
    static void requestSound(int id) {
        if (id < 0) {
            loadRequestedSounds();
        } else if (id < SOUND_COUNT) {
            requested[id] = true;
        }
    }

    /** Loads the queued sounds. */
    static void loadRequestedSounds() {
        for (int id = 0; id < SOUND_COUNT; id++) {
            if (requested[id]) {
                requested[id] = false;
                loadSound(id);
            }
        }
    }

    /** Stops every sound and frees all loaded ones; a sound played later loads again. */
    static void resetSounds() {
        stopSounds();
        for (int id = 0; id < SOUND_COUNT; id++) {
            sounds[id] = null;
            requested[id] = false;
        }
    }

    /** Stops what is playing and plays sound id once; -1 plays nothing. */
    static void playSound(int id) {
        if (id < 0 || id >= SOUND_COUNT || !soundOn()) {
            return;
        }
        stopSounds();
        try {
            loadSound(id);
            Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/x-wav");
            players[id] = player;
            player.start();
        } catch (Throwable e) {
            // No sound device or no player for the format: the game goes on silent.
            players[id] = null;
        }
    }

    /** Plays sound id unless it is already playing, so callers may call it every frame. */
    static void queueSound(int id) {
        if (!isSoundPlaying(id)) {
            playSound(id);
        }
    }

    /** Whether sound id is playing; -1 never is. */
    static boolean isSoundPlaying(int id) {
        if (id < 0 || id >= SOUND_COUNT || players[id] == null) {
            return false;
        }
        try {
            return players[id].getState() == Player.STARTED;
        } catch (Throwable e) {
            return false;
        }
    }

    static void stopSound(int id) {
        if (id >= 0 && id < SOUND_COUNT && players[id] != null) {
            try {
                players[id].close();
            } catch (Throwable e) {
            }
            players[id] = null;
        }
    }

    static void stopSounds() {
        for (int id = 0; id < SOUND_COUNT; id++) {
            stopSound(id);
        }
    }

    private static void loadSound(int id) {
        if (sounds[id] == null) {
            sounds[id] = entry(readResource("/10"), id);
        }
    }

    // ---------------------------------------------------------------- numbers

    /** A random number from lo up to but not including hi. */
    static int random(int lo, int hi) {
        return lo + rnd.nextInt(hi - lo);
    }

    /** Cosine of a, 2048 units a turn, 4096 = 1.0; cos(512 - a) is the sine of a. */
    static int cos(int a) {
        return cosTable[a & 0x7FF] << 2;
    }

    /** n as a 12-bit fixed-point value. */
    static int scaled(int n) {
        return n << 12;
    }

    // ---------------------------------------------------------------- pack layout

    private static byte[] readResource(String name) {
        InputStream in = StringTable.class.getResourceAsStream(name);
        if (in == null) {
            throw new RuntimeException("missing resource " + name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException("cannot read " + name);
        }
    }

    /** Where entry i of a pack starts. */
    private static int entryStart(byte[] data, int i) {
        int header = 2 + 4 * (u16(data, 0) + 1);
        return header + u32(data, 2 + 4 * i);
    }

    private static byte[] entry(byte[] data, int i) {
        int start = entryStart(data, i);
        byte[] out = new byte[entryStart(data, i + 1) - start];
        System.arraycopy(data, start, out, 0, out.length);
        return out;
    }

    private static int u16(byte[] data, int at) {
        return (data[at] & 0xFF) << 8 | data[at + 1] & 0xFF;
    }

    private static int u32(byte[] data, int at) {
        return (data[at] & 0xFF) << 24 | (data[at + 1] & 0xFF) << 16 | (data[at + 2] & 0xFF) << 8
                | data[at + 3] & 0xFF;
    }
}
