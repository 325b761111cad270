import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceRulesTest extends GameDriver {
    static int rank() throws Exception {
        return value("playerRank");
    }

    /** Moves the rival by whole segments along the track (negative: back), across the line. */
    static void moveRival(Car rival, Car player, int segments) throws Exception {
        int count = value("trackSegments");
        int at = player.lap * count + player.segment + segments;
        rival.offset = player.offset;
        rival.segment = at % count;
        rival.lap = at / count;
    }

    /**
     * In a normal race the rival stands for one opponent of the standings (its lane): passing it
     * hands over to the opponent ahead and raises the rank by one; when the rival pulls far away
     * the opponent behind takes its place just behind the player, and the rank stays.
     */
    @Test
    public void rankFollowsTheStandingsAsTheRivalIsPassedOrPullsAway() throws Exception {
        toMainMenu(false);
        toQuickRace();
        Car player = (Car) get(GameCanvas.class, "player");
        Car rival = (Car) get(GameCanvas.class, "rivalCar");
        frames(3);
        assertEquals(4, rival.lane);
        assertEquals(5, rank());

        moveRival(rival, player, -3);
        frames(4);
        assertEquals(3, rival.lane);
        assertEquals(3, Car.racerStats[3][2]);
        assertTrue(rival.distanceTo(player) > 0);
        assertEquals(4, rank());

        moveRival(rival, player, 12);
        frames(4);
        assertEquals(4, rival.lane);
        assertTrue(rival.distanceTo(player) < 0);
        assertEquals(4, rank());
    }

    /**
     * A roadside shape hit on a segment passed earlier in the step pulls the car back to the start
     * of that segment, not further on. The race is paused so that only the scan moves the car.
     */
    @Test
    public void aShapeHitEarlierInTheStepPullsTheCarBackToItsSegment() throws Exception {
        if (screen() != 42) {
            toMainMenu(false);
            toQuickRace();
        }
        press(SOFT_LEFT);
        waitFor(32, 2000);
        Car player = (Car) get(GameCanvas.class, "player");
        short[] events = (short[]) get(GameCanvas.class, "segmentEvents");
        int seg = 2;
        while ((events[seg] & 0xf000) != 0x3000) {
            seg++;
        }
        short[] shape = ((short[][]) get(GameCanvas.class, "obstacleShapes"))[events[seg] & 0x7ff];
        int x = (shape[0] + shape[1]) / 2;
        player.x = player.prevX = (events[seg] & 0x800) != 0 ? -x : x;
        player.prevSegment = seg - 1;
        player.segment = seg + 1;
        player.offset = 300;
        player.scanTrack();
        assertEquals(seg, player.segment);
        assertEquals(0, player.offset);
    }
}
