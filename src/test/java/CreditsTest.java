import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CreditsTest extends GameDriver {
    static int speed() throws Exception {
        return value("creditsSpeed");
    }

    static int scroll() throws Exception {
        return value("scrollY");
    }

    @Test
    public void creditsScrollFasterSlowerStopAndBack() throws Exception {
        // This has to come before toMainMenu, because start() does nothing once the canvas exists.
        PauseTest.startWithJad();
        toMainMenu(false);
        press(DOWN);
        press(RIGHT);
        press(FIRE);
        waitFor(17, 3000);
        frames(4);
        assertEquals(1, speed());
        int before = scroll();
        frames(4);
        assertTrue("scrolls", scroll() != before);
        // line 57 carries the suite's version from GloftGT2M.jad
        String line = "";
        // Polls every 5 ms for up to 20 s while creditsTextId climbs, keeping the text shown at id
        // 57. If that line never appears, line stays empty and the assertion fails.
        for (long end = System.currentTimeMillis() + 20000; value("creditsTextId") <= 57 && System.currentTimeMillis() < end; Thread.sleep(5)) {
            if (value("creditsTextId") == 57) {
                line = (String) get(GameCanvas.class, "creditsText");
            }
        }
        assertTrue(line, line.endsWith(" 1.0.0"));

        press(DOWN); // faster: 1 -> 3 (2 is skipped)
        assertEquals(3, speed());
        press(UP); // slower by 2
        assertEquals(1, speed());
        press(FIRE); // stop
        assertEquals(0, speed());
        before = scroll();
        frames(4);
        // At speed 0, scrollY must not move over four frames.
        assertEquals(before, scroll());
        press(DOWN);
        assertEquals(1, speed());

        press(SOFT_RIGHT);
        waitFor(12, 3000);
        assertTrue(visited.toString(), visited.toString().endsWith(" 12 17 12"));
    }
}
