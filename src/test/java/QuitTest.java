/*
 * Presses back on the main menu twice to reach the quit prompt (screen 46) and tries both of its
 * answers.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitTest extends GameDriver {
    @Test
    public void backOnTheMainMenuAsksAndYesEndsTheGame() throws Exception {
        toMainMenu(false);
        press(SOFT_RIGHT);
        waitFor(46, 3000);
        press(FIRE);
        waitFor(12, 3000);
        press(SOFT_RIGHT);
        waitFor(46, 3000);
        // Down leaves the row that led back to 12; fire there goes to screen 0, then -1.
        press(DOWN);
        press(FIRE);
        waitFor(-1, 5000);
        assertTrue(visited.toString(), visited.toString().endsWith(" 12 46 12 46 0 -1"));
    }
}
