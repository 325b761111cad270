import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerSaveTest extends GameDriver {
    /**
     * Forgets the career in memory, as a new start of the game would, and runs the boot again from
     * the splash, which loads the record.
     */
    static void restart() throws Exception {
        set(GameCanvas.class, "bestLapTimes", null);
        set(GameCanvas.class, "carPaint", null);
        set(GameCanvas.class, "purchasedUpgrades", null);
        set(GameCanvas.class, "playerName", null);
        set(GameCanvas.class, "playerMoney", Integer.valueOf(0));
        set(GameCanvas.class, "careerStage", Integer.valueOf(0));
        set(GameCanvas.class, "demoOffered", Boolean.FALSE);
        set(GameCanvas.class, "openEventBits", Integer.valueOf(0));
        set(GameCanvas.class, "mainMenuIndex", Integer.valueOf(0));
        set(GameCanvas.class, "screenStep", Byte.valueOf((byte) 0));
        set(GameCanvas.class, "screenId", Integer.valueOf(1));
        waitFor(10, 20000);
        press(FIRE);
        waitFor(11, 5000);
        press(FIRE);
        waitFor(12, 5000);
        frames(3);
    }

    @Test
    public void aStartedCareerIsSavedAndLoadedAgainAfterARestart() throws Exception {
        toDemoOffer();
        set(GameCanvas.class, "playerMoney", Integer.valueOf(4321));
        // The first answer to the demo offer saves the career.
        declineDemo();
        press(SOFT_RIGHT);
        waitFor(12, 3000);
        // The hub has moved the career on from stage 3 to its first news day.
        int stage = value("careerStage");
        assertTrue(stage >= 3);
        restart();
        assertEquals("A", get(GameCanvas.class, "playerName"));
        assertEquals(4321, value("playerMoney"));
        assertEquals(stage, value("careerStage"));
        assertEquals(1, value("openEventBits"));
        assertEquals(Boolean.TRUE, get(GameCanvas.class, "demoOffered"));
        // The loaded career opens at the hub and its event grid, with no name entry or demo offer.
        int mark = visited.length();
        press(RIGHT);
        press(FIRE);
        waitFor(37, 3000);
        press(FIRE);
        waitFor(48, 3000);
        frames(1);
        assertEquals(" 37 48", visited.substring(mark));
        // Deleting the career (options 15 -> 13 -> 19, which reloads the record) starts afresh.
        press(SOFT_RIGHT);
        waitFor(37, 3000);
        press(SOFT_RIGHT);
        waitFor(12, 3000);
        press(LEFT);
        press(DOWN);
        press(FIRE);
        waitFor(15, 3000);
        deleteCareer();
        press(FIRE);
        waitFor(15, 3000);
        assertEquals(0, value("playerMoney"));
        assertEquals(0, value("careerStage"));
        press(SOFT_RIGHT);
        waitFor(12, 3000);
        press(UP);
        press(RIGHT);
        press(FIRE);
        waitFor(57, 3000);
    }
}
