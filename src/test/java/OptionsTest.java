import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest extends GameDriver {
    static int cursor() throws Exception {
        int[] levels = (int[]) get(GameCanvas.class, "cursorLevels");
        return levels[value("menuDepth")];
    }

    @Test
    public void togglesAreSavedHelpPagesTurnAndDeleteCareerClearsTheRecord() throws Exception {
        toMainMenu(false);
        // a career far enough on for the options list to offer "delete career"
        set(GameCanvas.class, "careerStage", Integer.valueOf(3));
        set(GameCanvas.class, "playerMoney", Integer.valueOf(12345));
        press(DOWN);
        press(FIRE);
        waitFor(15, 3000);

        int sound = value("soundSetting");
        press(FIRE); // sound on <-> off, saved in byte 1
        frames(2);
        assertEquals(1 - sound, value("soundSetting"));
        assertEquals(1 - sound, record()[1]);
        press(DOWN);
        boolean second = flag("isPlaying");
        press(FIRE); // second toggle, saved in byte 82 (read back for a started career)
        frames(2);
        assertEquals(!second, flag("isPlaying"));
        assertEquals(second ? 0 : 1, record()[82]);

        press(DOWN);
        press(FIRE);
        waitFor(16, 3000);
        int pages = ((int[]) get(GameCanvas.class, "helpPages")).length;
        assertEquals(0, cursor());
        press(RIGHT);
        assertEquals(1, cursor());
        press(LEFT);
        press(LEFT); // wraps to the last page, "pages/pages"
        assertEquals(pages - 1, cursor());
        press(SOFT_RIGHT);
        waitFor(15, 3000);

        deleteCareer(); // the list starts again on its first row
        frames(3);
        assertEquals(0, value("playerMoney"));
        assertEquals(0, value("careerStage"));
        byte[] rec = record();
        assertEquals(0, rec[5]);
        assertEquals(0, rec[63]);
        // the sound setting came back through the load path
        assertEquals(1 - sound, value("soundSetting"));
        press(FIRE);
        waitFor(15, 3000);
        assertTrue(visited.toString(), visited.toString().endsWith(" 12 15 16 15 13 19 15"));
    }
}
