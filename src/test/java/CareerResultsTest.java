import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Career event 1 of cup 1 raced to its end, lost first and then won, and the screens that follow. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerResultsTest extends GameDriver {
    /**
     * From the event grid (reached from a new career if not there yet) starts the selected event;
     * once racing, puts the player two segments before the line on the last lap, the rival
     * standing for the leader (won) or left where it is, ahead (lost), and lets the car stop.
     */
    static void raceFirstEventToItsEnd(boolean won) throws Exception {
        if (screen() != 48) {
            toDemoOffer();
            declineDemo();
            press(FIRE);
            waitFor(48, 3000);
        }
        press(FIRE);
        toRace();
        frames(4);
        Car player = (Car) get(GameCanvas.class, "player");
        Car rival = (Car) get(GameCanvas.class, "rivalCar");
        if (won) {
            rival.lane = 0;
        }
        player.prevSegment = player.segment = value("trackSegments") - 2;
        player.prevLap = player.lap = value("lapCount");
        driveToStop(player, 0, 8000);
        assertTrue(flag("finished"));
        assertEquals(won, flag("raceWon"));
    }

    @Test
    public void aLostEventPaysNothingAndOpensNothing() throws Exception {
        raceFirstEventToItsEnd(false);
        int money = value("playerMoney");
        assertTrue("rank " + value("playerRank"), value("playerRank") > 2);
        assertEquals(0, ((int[]) get(GameCanvas.class, "scores"))[9]);
        // The retry prompt (35): row 0 gives up, to the ranking (51), which leads back to the grid.
        press(FIRE);
        waitFor(35, 3000);
        press(UP);
        press(FIRE);
        waitFor(51, 8000);
        press(FIRE);
        waitFor(48, 3000);
        frames(2);
        // Screen 30 lasts one frame and may pass unseen.
        assertTrue(visited.toString(), visited.toString().matches(".* 42 35( 30)? 8 51 48"));
        assertEquals(money, value("playerMoney"));
        assertEquals(0, value("doneEventBits"));
        assertEquals(1, value("openEventBits"));
        assertEquals(0, value("achievementBits"));
    }

    @Test
    public void bWonEventPaysItsRewardMarksTheEventAndOpensTheNext() throws Exception {
        int money = value("playerMoney");
        raceFirstEventToItsEnd(true);
        assertEquals(0, value("playerRank"));
        // The reward for first place in cup 1 plus the 200 bonus is paid as the race ends; the
        // event is marked won and the next one opened.
        int reward = ((int[]) get(GameCanvas.class, "scores"))[9];
        assertTrue("reward " + reward, reward >= 6700 + 200);
        assertEquals(money + reward, value("playerMoney"));
        assertEquals(1, value("doneEventBits"));
        assertEquals(3, value("openEventBits"));
        // Ranking (51) -> reward breakdown (52, fire once it has counted) -> achievements (25):
        // "first event won" -> the message that the next event is open (26) -> the grid (48).
        press(FIRE);
        waitFor(51, 8000);
        press(FIRE);
        waitFor(52, 3000);
        long end = System.currentTimeMillis() + 8000;
        while (screen() == 52 && System.currentTimeMillis() < end) {
            press(FIRE);
        }
        waitFor(25, 3000);
        frames(2);
        assertEquals(1, value("achievementBits") & 1);
        press(FIRE);
        waitFor(26, 3000);
        assertTrue(flag("eventUnlocked"));
        press(FIRE);
        waitFor(48, 3000);
        frames(2);
        assertTrue(visited.toString(), visited.toString().matches(".* 42( 30)? 8 51 52 25 26 48"));
        assertEquals(money + reward, value("playerMoney"));
        assertEquals(1, value("doneEventBits"));
        assertFalse(flag("eventUnlocked"));
        assertEquals(1, value("careerCol"));
    }
}
