import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The race modes, each from the main menu through the quick race (56 -> 39 -> 28 -> 29 -> 43 -> 42)
 * to its end, and back to the main menu; the tests share one game, so each starts and ends on 12.
 * The quick race offers modes 0, 1 and 4 (row 1 of screen 56, unlocked by cup 1's events 2 and 3).
 * Modes 2 and 3 are career modes: the mode, missionType and missionRow are set at the car choice as
 * loadSelectedEvent sets them, and the load's finishLoading (resetRace, initStage) sets the limits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceModesTest extends GameDriver {
    static void setInt(String name, int v) throws Exception {
        set(GameCanvas.class, name, new Integer(v));
    }

    /**
     * Quick race on track 0 with the mode row moved right `rights` times; mode >= 0 then sets the
     * state a career event of that mode, missionType and missionRow sets before its race loads.
     */
    static void race(int rights, int mode, int type, int row) throws Exception {
        if (GloftGT2M.canvas == null) {
            toMainMenu(false);
        }
        waitFor(12, 8000);
        setInt("doneEventBits", value("doneEventBits") | 6);
        press(FIRE);
        waitFor(56, 3000);
        press(DOWN);
        for (int i = 0; i < rights; i++) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor(39, 3000);
        setInt("missionType", 0);
        if (mode >= 0) {
            setInt("gameMode", mode);
            setInt("missionType", type);
            setInt("missionRow", row);
        }
        press(FIRE);
        toRace();
        frames(2);
    }

    /** Puts the player two segments before the line on the last lap, the leader far behind. */
    static void lastLap(Car player) throws Exception {
        if (flag("hasRival")) {
            ((Car) get(GameCanvas.class, "rivalCar")).lane = 0;
        }
        player.prevSegment = player.segment = value("trackSegments") - 2;
        player.prevLap = player.lap = value("lapCount");
    }

    static void waitFinished() throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!flag("finished") && System.currentTimeMillis() < end) {
            frames(1);
        }
        assertTrue(flag("finished"));
    }

    /** Lets the car stop, then fire: a win goes to the results (30), a loss to the retry prompt (35). */
    static void leave(boolean won) throws Exception {
        Car player = (Car) get(GameCanvas.class, "player");
        long end = System.currentTimeMillis() + 8000;
        while (player.speed > 0 && System.currentTimeMillis() < end) {
            frames(1);
        }
        press(FIRE);
        if (!won) {
            waitFor(35, 5000);
            press(UP);
            press(FIRE);
        }
        waitFor(56, 8000);
        press(SOFT_RIGHT);
        waitFor(12, 5000);
    }

    /** Mode 1: the HUD clock counts down from the track's limit; the race ends lost when it runs out. */
    @Test
    public void a_timeTrialIsLostWhenTheClockRunsOut() throws Exception {
        race(1, -1, 0, 0);
        assertEquals(1, value("gameMode"));
        // Track 0 (text 342) reads column 1 of the limits row: 90 s.
        assertEquals(90000, value("timeLimit"));
        frames(8);
        int shown = value("raceTime");
        assertTrue(shown > 0);
        assertEquals(shown, ((int[]) get(GameCanvas.class, "scores"))[11], 200);
        assertFalse(flag("finished"));
        // As when the limit has almost run out.
        setInt("timeLimit", shown + 1000);
        waitFinished();
        assertFalse(flag("raceWon"));
        leave(false);
        assertTrue(visited.toString(), visited.toString().endsWith(" 42 35 30 8 56 12"));
    }

    /** Mode 4: the rival waits ahead and wakes within 80 segments; ahead of it at the line wins. */
    @Test
    public void b_duelIsWonAheadOfTheRival() throws Exception {
        race(2, -1, 0, 0);
        assertEquals(4, value("gameMode"));
        Car player = (Car) get(GameCanvas.class, "player");
        Car rival = (Car) get(GameCanvas.class, "rivalCar");
        assertFalse(rival.active);
        assertEquals(1, value("playerRank"));
        // It stands a whole lap (plus the head start) ahead of the start line.
        assertEquals(1, rival.lap);
        // The player closes in within 80 segments: the rival sets off at the player's speed.
        rival.lap = player.lap;
        rival.segment = player.segment;
        rival.offset = player.offset;
        rival.lap += (rival.segment + 70) / value("trackSegments");
        rival.segment = (rival.segment + 70) % value("trackSegments");
        frames(3);
        assertTrue(rival.active);
        assertEquals(1, value("playerRank"));
        // The last lap, the rival passed and far behind.
        lastLap(player);
        rival.lap = player.lap - 1;
        waitFinished();
        assertEquals(0, value("playerRank"));
        assertTrue(flag("raceWon"));
        leave(true);
        assertTrue(visited.toString(), visited.toString().endsWith(" 8 56 12"));
    }

    /**
     * Mode 2 (career type 5): the HUD shows the score; below the target (missionRow row 7: 11 s as a
     * time) at the line the race is lost, and a retry keeps the target.
     */
    @Test
    public void c_scoreRaceBelowTheTargetIsLostAndTheRetryKeepsTheTarget() throws Exception {
        race(0, 2, 5, 7);
        assertEquals(2, value("gameMode"));
        assertEquals(11000, value("targetScore"));
        Car player = (Car) get(GameCanvas.class, "player");
        lastLap(player);
        setInt("bankedScore", 5000);
        waitFinished();
        assertFalse(flag("raceWon"));
        long end = System.currentTimeMillis() + 8000;
        while (player.speed > 0 && System.currentTimeMillis() < end) {
            frames(1);
        }
        press(FIRE);
        waitFor(35, 5000);
        press(FIRE);
        waitFor(42, 25000);
        assertEquals(11000, value("targetScore"));
        assertEquals(0, value("bankedScore"));
        lastLap(player);
        setInt("bankedScore", 12000);
        waitFinished();
        assertTrue(flag("raceWon"));
        leave(true);
    }

    /** Mode 3, missionType 2: reaching the collision limit (row 4: 2) loses the mission. */
    @Test
    public void d_collisionMissionIsLostAtTheLimit() throws Exception {
        race(0, 3, 2, 4);
        assertEquals(3, value("gameMode"));
        assertEquals(2, value("collisionLimit"));
        Car player = (Car) get(GameCanvas.class, "player");
        lastLap(player);
        setInt("objectiveCount", 2);
        waitFinished();
        assertFalse(flag("raceWon"));
        leave(false);
    }

    /** Mode 3, missionType 4: every speed trap (row 9: 150 km/h in segments 0..300) hit and first place wins. */
    @Test
    public void e_speedTrapMissionIsWonWithEveryTrapHitInFirstPlace() throws Exception {
        race(0, 3, 4, 9);
        assertEquals(3, value("gameMode"));
        Car player = (Car) get(GameCanvas.class, "player");
        int trap = value("checkpointSpeed");
        assertTrue(trap > 0);
        assertTrue(player.speed < trap);
        assertEquals(0, ((int[]) get(GameCanvas.class, "checkpointHits"))[0]);
        player.speed = trap + 1000;
        lastLap(player);
        waitFinished();
        assertEquals(1, ((int[]) get(GameCanvas.class, "checkpointHits"))[0]);
        assertEquals(0, value("playerRank"));
        assertTrue(flag("raceWon"));
        leave(true);
    }
}
