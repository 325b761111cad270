import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventGridTest extends GameDriver {
    static int field(String name) throws Exception {
        return ((Integer) get(GameCanvas.class, name)).intValue();
    }

    @Test
    public void hubOpensTheEventGridWhoseOpenEventLeadsToTheRaceSetup() throws Exception {
        toDemoOffer();
        declineDemo();
        press(FIRE);
        waitFor(48, 3000);
        frames(2);
        // 4 cups of 3 events; a new career opens cup 1's first event only, not yet played (NEW).
        assertEquals(4, field("pageCount"));
        assertEquals(1, field("openEventBits"));
        assertEquals(0, field("seenEventBits"));
        // Pages: right up to cup 4 and no further, left back to cup 1.
        for (int i = 0; i < 4; i++) {
            press(RIGHT);
        }
        assertEquals(3, field("careerRow"));
        press(LEFT);
        press(LEFT);
        press(LEFT);
        assertEquals(0, field("careerRow"));
        // A locked event is refused.
        press(DOWN);
        assertEquals(1, field("careerCol"));
        press(FIRE);
        frames(2);
        assertEquals(48, screen());
        // The open event starts: race setup, then loading.
        press(UP);
        press(FIRE);
        waitFor(29, 5000);
        frames(1);
        assertTrue(visited.toString(), visited.toString().endsWith(" 58 37 48 28 9 29"));
        assertEquals(1, field("seenEventBits"));
        int[] events = (int[]) get(GameCanvas.class, "eventTable");
        assertEquals(events[2], field("selectedTrack"));
        assertEquals(events[1], field("missionType"));
    }
}
