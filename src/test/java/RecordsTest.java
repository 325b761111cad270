import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordsTest extends GameDriver {
    @Test
    public void statisticsShowTheCareerAndLeadToRecordPagesAndTrophies() throws Exception {
        toDemoOffer();
        declineDemo();
        // a career part of the way on: money, cars 0, 1 and 4 unlocked, cups 1 and 2 open, mode 1
        // played, four races won, a best time on cup 2's second track
        set(GameCanvas.class, "playerMoney", Integer.valueOf(12345));
        set(GameCanvas.class, "unlockFlags", Integer.valueOf(1 | 2 | 16));
        set(GameCanvas.class, "openGroupBits", Integer.valueOf(1 | 2 | 4));
        set(GameCanvas.class, "openEventBits", Integer.valueOf(2 | 16));
        set(GameCanvas.class, "doneEventBits", Integer.valueOf(15));
        ((int[]) get(GameCanvas.class, "bestLapTimes"))[4] = 83450;
        press(DOWN);
        press(RIGHT); // hub entry "statistics"
        press(FIRE);
        waitFor(54, 3000);
        frames(2);
        assertEquals("2 / 3", get(GameCanvas.class, "modesText"));
        assertEquals("3 / 5", get(GameCanvas.class, "carsText"));
        assertEquals("3 / 6", get(GameCanvas.class, "inputText"));

        press(FIRE); // best times
        waitFor(55, 3000);
        for (int i = 0; i < 4; i++) {
            press(RIGHT);
        }
        assertEquals(3, value("recordPage")); // four pages, no wrap
        press(LEFT);
        assertEquals(2, value("recordPage"));
        press(SOFT_RIGHT);
        waitFor(54, 3000);

        press(DOWN); // trophies
        press(FIRE);
        waitFor(53, 3000);
        press(DOWN);
        assertEquals(1, value("galleryTop"));
        press(UP);
        press(UP);
        assertEquals(18, value("galleryTop")); // 19 trophies, wrapping
        press(SOFT_RIGHT);
        waitFor(54, 3000);
        press(SOFT_RIGHT);
        waitFor(37, 3000);
        assertTrue(visited.toString(), visited.toString().endsWith(" 37 54 55 54 53 54 37"));
    }
}
