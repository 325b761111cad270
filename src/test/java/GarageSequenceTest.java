import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GarageSequenceTest extends GameDriver {
    /** The phone key read into a key slot: '0'..'9' are slots 1..10, '*' is 11 and '#' is 12. */
    static int keyFor(int slot) {
        return slot == 11 ? '*' : slot == 12 ? '#' : '0' + slot - 1;
    }

    /** Presses the keys of a sequence table of GameCanvas, in order. */
    static void enter(String table) throws Exception {
        int[] slots = (int[]) get(GameCanvas.class, table);
        for (int i = 0; i < slots.length; i++) {
            press(keyFor(slots[i]));
        }
    }

    @Test
    public void theGarageSequenceAddsMoneyOnlyWhileTheMainMenuToggleIsOn() throws Exception {
        toDemoOffer();
        declineDemo();
        press(RIGHT);
        press(FIRE);
        waitFor(39, 3000);
        enter("moneyKeys"); // toggle off: nothing happens
        frames(2);
        assertEquals(0, value("playerMoney"));

        press(SOFT_RIGHT);
        waitFor(37, 3000);
        press(SOFT_RIGHT);
        waitFor(12, 3000);
        enter("toggleKeys");
        assertTrue(flag("cheatsEnabled"));
        for (int i = 0; i < 4; i++) {
            press(LEFT);
        }
        press(RIGHT); // career, already started: straight to the hub
        press(FIRE);
        waitFor(37, 3000);
        press(RIGHT);
        press(FIRE);
        waitFor(39, 3000);
        enter("moneyKeys");
        frames(2);
        assertEquals(500, value("playerMoney"));
        byte[] saved = GarageTest.record();
        assertEquals(500, saved[63] & 0xff | (saved[64] & 0xff) << 8);

        // another key in the middle starts the sequence over
        int[] slots = (int[]) get(GameCanvas.class, "moneyKeys");
        press(keyFor(slots[0]));
        press(keyFor(slots[0]) == '0' ? '9' : '0');
        for (int i = 1; i < slots.length; i++) {
            press(keyFor(slots[i]));
        }
        frames(2);
        assertEquals(500, value("playerMoney"));
        enter("moneyKeys");
        frames(2);
        assertEquals(1000, value("playerMoney"));
    }
}
