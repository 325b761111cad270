import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RetryTest extends GameDriver {
    /**
     * As after three laps behind every opponent (the rival in the last lane, ahead): the player is
     * put two segments before the line on the last lap, crosses it last and rolls to a stop; fire
     * then brings the retry prompt.
     */
    static void finishLast(Car player) throws Exception {
        player.prevSegment = player.segment = value("trackSegments") - 2;
        player.prevLap = player.lap = 3;
        long end = System.currentTimeMillis() + 8000;
        while (!flag("finished") && System.currentTimeMillis() < end) {
            frames(1);
        }
        assertTrue(flag("finished"));
        assertFalse(flag("raceWon"));
        end = System.currentTimeMillis() + 8000;
        while (player.speed > 0 && System.currentTimeMillis() < end) {
            frames(1);
        }
        press(FIRE);
        waitFor(35, 3000);
    }

    @Test
    public void aFailedRaceOffersARetryThatRestartsTheStageAndNoGoesOn() throws Exception {
        toMainMenu(false);
        toQuickRace();
        Car player = (Car) get(GameCanvas.class, "player");
        int lap = player.lap;
        int segment = player.segment;

        // Yes (row 1, where the cursor starts): the stage starts again from the line.
        finishLast(player);
        assertTrue(value("playerRank") > 2);
        press(FIRE);
        waitFor(43, 3000);
        assertFalse(flag("finished"));
        assertEquals(lap, player.lap);
        assertEquals(segment, player.segment);
        waitFor(42, 25000);

        // No (row 0): on through the results to the quick-race menu.
        finishLast(player);
        press(UP);
        press(FIRE);
        waitFor(56, 8000);
        frames(1);
        assertTrue(visited.toString(), visited.toString().endsWith(" 42 35 43 42 35 30 8 56"));
    }
}
