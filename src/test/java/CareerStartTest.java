/*
 * Drives a new career from main-menu entry 1 through name entry (57) and the demo offer (58) to
 * the hub (37). It checks the stored name, the career stage, and that answering "no" marks the
 * offer as made while leaving demo mode off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerStartTest extends GameDriver {
    @Test
    public void nameEntryLeadsThroughTheDemoOfferToTheHub() throws Exception {
        toMainMenu(false);
        press(RIGHT);
        press(FIRE);
        waitFor(57, 3000);
        // An empty name is refused.
        press(SOFT_LEFT);
        // The three frames let the game act on the refused confirm before the screen is checked.
        frames(3);
        assertEquals(57, screen());
        // A, then B, on the on-screen keyboard.
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        press(SOFT_LEFT);
        waitFor(58, 3000);
        assertEquals("AB", get(GameCanvas.class, "playerName"));
        assertEquals(3, value("careerStage"));
        // Row 1 (yes) is preselected: up to "no".
        press(UP);
        press(FIRE);
        waitFor(37, 3000);
        frames(4);
        assertEquals(37, screen());
        // Screen 41 appears between each of these screens.
        assertTrue(visited.toString(), visited.toString().endsWith(" 12 41 57 41 58 37"));
        assertEquals(Boolean.TRUE, get(GameCanvas.class, "demoOffered"));
        assertEquals(Boolean.FALSE, get(GameCanvas.class, "demoMode"));
    }
}
