import java.lang.reflect.Field;
import javax.microedition.rms.RecordStore;

/**
 * Runs the game once per test JVM in MicroEmulator's headless device (records kept in memory) and
 * drives it as a player would: key presses and releases on the canvas, frames painted by the
 * game's own thread.
 */
abstract class GameDriver {
    static final int FIRE = '5', UP = '2', LEFT = '4', RIGHT = '6', DOWN = '8', SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** The screens shown so far, in order, each after a space. */
    static final StringBuffer visited = new StringBuffer();

    static synchronized void start() throws Exception {
        if (GloftGT2M.canvas == null) {
            new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GloftGT2M"});
                }
            }.start();
            Thread recorder = new Thread() {
                public void run() {
                    try {
                        int last = -99;
                        while (true) {
                            int s = screen();
                            if (s != last) {
                                visited.append(' ').append(s);
                                last = s;
                            }
                            Thread.sleep(10);
                        }
                    } catch (Exception ex) {}
                }
            };
            recorder.setDaemon(true);
            recorder.start();
            long end = System.currentTimeMillis() + 20000;
            while (GloftGT2M.canvas == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        }
    }

    /** Starts the game and answers the sound prompt (row 0 No, row 1 Yes, where the cursor starts) up to the main menu. */
    static void toMainMenu(boolean sound) throws Exception {
        start();
        waitFor(10, 20000);
        press(sound ? DOWN : UP);
        press(FIRE);
        waitFor(11, 5000);
        press(FIRE);
        waitFor(12, 5000);
        frames(3);
    }

    /** Reads a static field of GameCanvas (or of the class given) by name. */
    static Object get(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(Class c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static int value(String name) throws Exception {
        return ((Integer) get(GameCanvas.class, name)).intValue();
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) get(GameCanvas.class, name)).booleanValue();
    }

    /** The career record the game saves (its only record store, record 1). */
    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    static int screen() throws Exception {
        return ((Integer) get(GameCanvas.class, "screenId")).intValue();
    }

    /**
     * Waits until the game shows the screen, failing once the game has drawn the frames that the
     * time takes at 8 frames a second (a slow machine draws them later) or four times the time.
     */
    static void waitFor(int screen, long millis) throws Exception {
        int start = frameCount();
        long end = System.currentTimeMillis() + 4 * millis;
        while (screen() != screen) {
            if (frameCount() - start > millis / 125 || System.currentTimeMillis() > end) {
                throw new AssertionError("expected screen " + screen + " but is on " + screen());
            }
            Thread.sleep(10);
        }
        while (!visited.toString().endsWith(" " + screen) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    /** Waits for n frames (on the pause and help screens, which count none, for their time). */
    static void frames(int n) throws Exception {
        int start = frameCount();
        long now = System.currentTimeMillis(), time = now + 130L * n, cap = now + 520L * n;
        while (now < cap && (now < time || frameCount() != start && frameCount() - start < n)) {
            Thread.sleep(5);
            now = System.currentTimeMillis();
        }
    }

    static int frameCount() throws Exception {
        return ((Integer) get(GameCanvas.class, "frameCounter")).intValue();
    }

    /** Presses and releases a key, holding it over two frames. */
    static void press(int key) throws Exception {
        GloftGT2M.canvas.keyPressed(key);
        frames(2);
        GloftGT2M.canvas.keyReleased(key);
        frames(2);
    }

    /** Starts a career from main-menu entry 1 with the one-letter name "A", up to the demo offer (58). */
    static void toDemoOffer() throws Exception {
        toMainMenu(false);
        press(RIGHT);
        press(FIRE);
        waitFor(57, 3000);
        press(FIRE);
        press(SOFT_LEFT);
        waitFor(58, 3000);
    }

    /** Declines the demo offer (row 0) and waits for the career hub (37). */
    static void declineDemo() throws Exception {
        press(UP);
        press(FIRE);
        waitFor(37, 3000);
        frames(2);
    }

    /**
     * From the main menu: quick race (entry 0), first track and mode (56), the first car (39), the
     * race setup and loading (28, 9, 29); fire once loaded, then the fly-by and countdown (43) up
     * to the race (42).
     */
    static void toQuickRace() throws Exception {
        press(FIRE);
        waitFor(56, 3000);
        press(FIRE);
        waitFor(39, 3000);
        press(FIRE);
        toRace();
    }

    /** From the race load (29): waits for the load to end and starts with fire. */
    static void fireWhenLoaded() throws Exception {
        waitFor(29, 8000);
        long end = System.currentTimeMillis() + 10000;
        while (!flag("raceLoaded") && System.currentTimeMillis() < end) {
            frames(1);
        }
        press(FIRE);
    }

    /** From the race load (29): fire once loaded, then waits for the race. */
    static void toRace() throws Exception {
        fireWhenLoaded();
        waitFor(42, 25000);
    }

    /** Holds left or right, as a player watching the road would, to keep the car near the centre. */
    static int steer(Car player, int held) throws Exception {
        int want = player.x > 250 ? LEFT : player.x < -250 ? RIGHT : 0;
        if (want != held) {
            if (held != 0) {
                GloftGT2M.canvas.keyReleased(held);
            }
            if (want != 0) {
                GloftGT2M.canvas.keyPressed(want);
            }
        }
        return want;
    }

    /**
     * Steers on (held: the key steer last pressed, or 0) until the race is finished and the car
     * has stopped, then lets go of the key.
     */
    static void driveToStop(Car player, int held, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!(flag("finished") && player.speed == 0) && System.currentTimeMillis() < end) {
            held = steer(player, held);
            Thread.sleep(40);
        }
        if (held != 0) {
            GloftGT2M.canvas.keyReleased(held);
        }
    }

    /** From the options list (15) on its first row: its last row, delete career (13), yes (19). */
    static void deleteCareer() throws Exception {
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitFor(13, 3000);
        press(DOWN);
        press(FIRE);
        waitFor(19, 3000);
    }
}
