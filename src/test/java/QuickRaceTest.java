import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickRaceTest extends GameDriver {
    @Test
    public void quickRaceFromTheMainMenuThroughTheLastLapToTheResults() throws Exception {
        toMainMenu(false);
        toQuickRace();
        assertTrue(visited.toString(), visited.toString().endsWith(" 12 56 39 28 9 29 43 42"));
        assertTrue(flag("quickRace"));
        assertEquals(3, value("lapCount"));
        Car player = (Car) get(GameCanvas.class, "player");
        Car rival = (Car) get(GameCanvas.class, "rivalCar");

        // The car accelerates by itself: steer through the start straight and the first bend.
        int held = 0;
        long end = System.currentTimeMillis() + 12000;
        while (!(player.lap == 1 && player.segment >= 32) && System.currentTimeMillis() < end) {
            held = steer(player, held);
            Thread.sleep(40);
        }
        assertEquals(1, player.lap);
        assertTrue("segment " + player.segment, player.segment >= 32);
        assertTrue(player.speed > 0);
        assertFalse(flag("finished"));

        // As after two more laps with every opponent passed: the rival stands for the leader
        // (lane 0) far behind, and the player is two segments before the line on the last lap.
        rival.lane = 0;
        int last = value("trackSegments") - 2;
        player.prevSegment = player.segment = last;
        player.prevLap = player.lap = 3;
        end = System.currentTimeMillis() + 8000;
        while (!flag("finished") && System.currentTimeMillis() < end) {
            held = steer(player, held);
            Thread.sleep(40);
        }
        if (held != 0) {
            GloftGT2M.canvas.keyReleased(held);
        }
        frames(2); // the race screen sets raceWon after finished, later in its frame
        assertTrue(flag("finished"));
        assertEquals(4, player.lap);
        assertEquals(0, value("playerRank"));
        assertTrue(flag("raceWon"));

        // The car rolls to a stop; fire leaves for the results, which lead back to the quick race.
        end = System.currentTimeMillis() + 8000;
        while (player.speed > 0 && System.currentTimeMillis() < end) {
            frames(1);
        }
        press(FIRE);
        waitFor(56, 8000);
        assertTrue(visited.toString(), visited.toString().matches(".* 42( 30)? 8 56"));
    }
}
