/*
 * Checks that pressing fire on the demo offer reaches screen 29 by way of screens 41, 58, 28 and
 * 9, with demoMode and demoOffered both true and gameMode at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerDemoTest extends GameDriver {
    @Test
    public void acceptingTheDemoOfferLoadsADemoRace() throws Exception {
        toDemoOffer();
        press(FIRE);
        waitFor(29, 5000);
        frames(1);
        assertTrue(visited.toString(), visited.toString().endsWith(" 41 58 28 9 29"));
        assertEquals(Boolean.TRUE, get(GameCanvas.class, "demoMode"));
        assertEquals(Boolean.TRUE, get(GameCanvas.class, "demoOffered"));
        assertEquals(0, value("gameMode"));
    }
}
