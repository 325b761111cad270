import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FeatureEntryTest extends GameDriver {
    @Test
    public void fifthEntryShowsTheFeatureScreenAndComesBackToTheMenu() throws Exception {
        toMainMenu(false);
        press(DOWN);
        press(DOWN); // the fifth entry, below the four icons
        press(FIRE);
        waitFor(6, 3000);
        frames(2);
        press(FIRE);
        waitFor(12, 5000);
        frames(3);
        assertTrue(visited.toString(), visited.toString().endsWith(" 12 4 9 6 8 12"));
        // the font that screen 4 freed is back for the menu
        assertTrue(((Sprite[]) get(GameCanvas.class, "fontSprites"))[0] != null);
    }
}
