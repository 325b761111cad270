import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GarageTest extends GameDriver {
    static boolean owned(int car) throws Exception {
        return (value("ownedCars") & 1 << car) != 0;
    }

    /** Waits until the shop dialog on screen 38 shows the given message type. */
    static void dialog(int type) throws Exception {
        waitFor(38, 3000);
        long end = System.currentTimeMillis() + 3000;
        while (value("dialogType") != type && System.currentTimeMillis() < end) {
            frames(1);
        }
        assertEquals(type, value("dialogType"));
    }

    @Test
    public void browsesOwnedLockedAndForSaleCarsAndBuysOneThroughTheShopDialog() throws Exception {
        toDemoOffer();
        declineDemo();
        // car 0 owned, car 3 unlocked but not owned, the others locked
        set(GameCanvas.class, "unlockFlags", Integer.valueOf(1 | 1 << 3));
        press(RIGHT);
        press(FIRE);
        waitFor(39, 3000);
        assertEquals(0, value("carCursor"));
        assertTrue(owned(0));

        press(RIGHT); // car 1, locked: the shop only says so
        press(FIRE);
        dialog(4);
        press(FIRE);
        waitFor(39, 3000);
        assertEquals(1, value("carCursor"));

        press(RIGHT);
        press(RIGHT); // car 3, for sale at 33000
        press(FIRE);
        dialog(3); // too little money
        press(FIRE);
        waitFor(39, 3000);

        set(GameCanvas.class, "playerMoney", Integer.valueOf(40000));
        press(FIRE);
        dialog(1); // buy this car? "no" goes back and keeps the money
        press(UP);
        press(FIRE);
        waitFor(39, 3000);
        assertEquals(40000, value("playerMoney"));
        assertFalse(owned(3));

        press(FIRE);
        dialog(1);
        press(FIRE); // yes
        dialog(2);
        assertEquals(7000, value("playerMoney"));
        assertTrue(owned(3));
        assertEquals(3, value("currentCar"));
        byte[] saved = record();
        assertEquals(7000, saved[63] & 0xff | (saved[64] & 0xff) << 8 | (saved[65] & 0xff) << 16);
        assertEquals(1 | 1 << 3, saved[6] & 31);
        press(FIRE);
        waitFor(39, 3000);
        assertEquals(3, value("carCursor"));

        for (int i = 0; i < 3; i++) {
            press(LEFT);
        }
        press(FIRE); // car 0 is owned: it becomes the selected car again
        frames(2);
        assertEquals(0, value("currentCar"));
        assertEquals(39, screen());
        press(SOFT_RIGHT);
        waitFor(37, 3000);
        assertTrue(visited.toString(), visited.toString().endsWith(" 37 39 38 39 38 39 38 39 38 39 37"));
    }
}
