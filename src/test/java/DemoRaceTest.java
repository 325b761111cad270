import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DemoRaceTest extends GameDriver {
    @Test
    public void theDemoOffersYesRunsTheDemoRaceWithItsPromptsToItsEndAndTheHub() throws Exception {
        toDemoOffer();
        press(FIRE);
        fireWhenLoaded();
        waitFor(43, 5000);
        assertTrue(flag("demoMode"));
        assertTrue(flag("tutorialActive"));

        // The prompt script holds the countdown until its first rows are read, then the race
        // starts and further prompts stop the car at segments 4, 8, 13 and 18 until fire.
        Car player = (Car) get(GameCanvas.class, "player");
        int held = 0;
        long end = System.currentTimeMillis() + 40000;
        while (flag("tutorialActive") && System.currentTimeMillis() < end) {
            if (flag("holdLine")) {
                press(FIRE);
            }
            if (screen() == 42) {
                held = steer(player, held);
            }
            frames(1);
        }
        assertFalse(flag("tutorialActive"));
        assertEquals(42, screen());
        assertTrue("segment " + player.segment, player.segment >= 18);

        // As later on the one lap: two segments before the line; the car stops and the end text
        // waits for fire, which leaves for the hub (37), the career untouched.
        player.prevSegment = player.segment = value("trackSegments") - 2;
        driveToStop(player, held, 10000);
        assertTrue(flag("finished"));
        assertEquals(42, screen());
        press(FIRE);
        waitFor(37, 8000);
        frames(2);
        // Screen 30 lasts one frame and may pass unseen.
        assertTrue(visited.toString(), visited.toString().matches(".* 41 58 28 9 29 43 42( 30)? 8 37"));
        assertFalse(flag("demoMode"));
        assertEquals(0, value("playerMoney"));
        assertEquals(0, value("doneEventBits"));
    }
}
