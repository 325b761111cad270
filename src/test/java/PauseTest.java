import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu (32) with URL-SUPPORT set as README's run sets it (GloftGT2M.jad), so its rows are:
 * 0 link, 1 resume, 2 restart, 3 options, 4 quit the race, 5 exit. Both tests share one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends GameDriver {
    static final StringBuffer messages = new StringBuffer();

    /** Starts the game with the JAD beside the build, as README's run does, and records the screens as start() does. */
    static void startWithJad() throws Exception {
        if (GloftGT2M.canvas == null) {
            org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
                public void showMessage(int level, String title, String text, Throwable throwable) {
                    messages.append(text).append('\n');
                }
            });
            new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", "GloftGT2M.jad", "GloftGT2M"});
                }
            }.start();
            long end = System.currentTimeMillis() + 20000;
            while (GloftGT2M.canvas == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            Thread recorder = new Thread() {
                public void run() {
                    try {
                        for (int last = -99, s; true; Thread.sleep(10)) {
                            if ((s = screen()) != last) {
                                visited.append(' ').append(last = s);
                            }
                        }
                    } catch (Exception ex) {}
                }
            };
            recorder.setDaemon(true);
            recorder.start();
        }
    }

    static void row(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    @Test
    public void a_softKeyAndHidingPauseTheRaceAndTheEntriesLeadBackToIt() throws Exception {
        startWithJad();
        toMainMenu(false);
        toQuickRace();
        assertTrue(flag("urlSupported"));
        Car player = (Car) get(GameCanvas.class, "player");
        int lap = player.lap;
        int segment = player.segment;
        frames(10);

        // Soft key: pause, resume.
        press(SOFT_LEFT);
        waitFor(32, 2000);
        row(1);
        waitFor(42, 2000);

        // Hiding the window pauses; the back key resumes.
        GloftGT2M.canvas.hideNotify();
        frames(3);
        GloftGT2M.canvas.showNotify();
        waitFor(32, 2000);
        press(SOFT_RIGHT);
        waitFor(42, 2000);

        // Options (47) -> help (36) -> back, back to the pause menu.
        press(SOFT_LEFT);
        waitFor(32, 2000);
        row(3);
        waitFor(47, 2000);
        row(2);
        waitFor(36, 2000);
        press(SOFT_RIGHT);
        waitFor(47, 2000);
        press(SOFT_RIGHT);
        waitFor(32, 2000);

        // Restart, confirmed: the race starts again from the line with its countdown.
        player.lap = lap + 1;
        player.segment = 20;
        player.speed = 100;
        row(2);
        waitFor(33, 2000);
        row(1);
        waitFor(43, 3000);
        assertEquals(lap, player.lap);
        assertEquals(segment, player.segment);
        assertEquals(0, player.speed);
    }

    @Test
    public void b_quitTheRaceThenTheLinkOpensTheAddressAndEndsTheGame() throws Exception {
        startWithJad();
        // (Pausing also works during the countdown that the restart began.)
        // Quit the race, confirmed: through the results router back to the main menu.
        press(SOFT_LEFT);
        waitFor(32, 2000);
        row(4);
        waitFor(33, 2000);
        row(1);
        waitFor(12, 8000);
        frames(3);

        // Exit asks first (No goes back); the link entry (row 0): Loader asks the platform for the
        // address, then the game ends.
        toQuickRace();
        press(SOFT_LEFT);
        waitFor(32, 2000);
        row(5);
        waitFor(33, 2000);
        row(0);
        waitFor(32, 2000);
        press(FIRE);
        waitFor(-1, 5000);
        assertTrue(messages.toString(), messages.indexOf("http://localhost:8080/") >= 0);
    }
}
