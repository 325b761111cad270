/*
 * Boots to the main menu, checking the screens passed on the way (1, 2, 8, 10, 11, 12) and that
 * soundSetting is 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameDriver {
    @Test
    public void bootsThroughSplashLoaderAndSoundPromptToTheMainMenu() throws Exception {
        toMainMenu(false);
        assertTrue(visited.toString(), visited.toString().endsWith(" 1 2 8 10 11 12"));
        assertEquals(0, value("soundSetting"));
    }
}
