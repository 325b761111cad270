/*
 * Types key sequences stored in GameCanvas tables on the main menu. unlockKeys does nothing until
 * toggleKeys turns cheatsEnabled on. After that it sets all 12 doneEventBits and the low five
 * unlockFlags bits and saves them, which the test reads back from the record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuSequenceTest extends GameDriver {
    /** The key that GameCanvas.getKeyIndex puts in the slot. */
    static int keyFor(int slot) {
        if (slot >= 1 && slot <= 10) {
            return '0' + slot - 1;
        }
        // Slot 4 gives '3'; slot 13 is soft left, and any slot outside 1..13 is soft right.
        return slot == 11 ? '*' : slot == 12 ? '#' : slot == 13 ? SOFT_LEFT : SOFT_RIGHT;
    }

    static void enter(String table) throws Exception {
        int[] slots = (int[]) get(GameCanvas.class, table);
        for (int i = 0; i < slots.length; i++) {
            press(keyFor(slots[i]));
        }
    }

    static int readInt(byte[] b, int at) {
        // Reads little-endian, low byte first, so bytes FF 0F 00 00 give 0xFFF. The top byte needs
        // no mask because shifting it by 24 drops its sign extension.
        return (b[at] & 255) | (b[at + 1] & 255) << 8 | (b[at + 2] & 255) << 16 | b[at + 3] << 24;
    }

    @Test
    public void toggleSequenceThenUnlockAllSavesTheCareer() throws Exception {
        toMainMenu(false);
        // a started career, so the save writes the career body
        set(GameCanvas.class, "careerStage", Integer.valueOf(3));
        assertFalse(flag("cheatsEnabled"));
        enter("unlockKeys"); // ignored while the toggle is off
        assertEquals(0, value("doneEventBits"));

        enter("toggleKeys");
        assertTrue(flag("cheatsEnabled"));
        enter("unlockKeys");
        frames(2);
        assertEquals(0xFFF, value("doneEventBits"));
        assertEquals(0x1F, value("unlockFlags") & 0x1F);
        byte[] rec = OptionsTest.record();
        // doneEventBits is stored from byte 27, and unlockFlags from byte 35.
        assertEquals(0xFFF, readInt(rec, 27));
        assertEquals(0x1F, readInt(rec, 35) & 0x1F);

        enter("toggleKeys");
        assertFalse(flag("cheatsEnabled"));
        assertEquals(12, screen());
    }
}
