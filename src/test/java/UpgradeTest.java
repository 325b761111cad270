/*
 * Drives the upgrades screen (50) from the hub through a locked engine level, a paid engine level,
 * a paid paint and a free switch back to an owned paint. It checks money, bought levels, paint and
 * the shown stats after each step. Dialogs are awaited through GarageTest.dialog, and each closing
 * fire returns to 50.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpgradeTest extends GameDriver {
    /** The four stats the garage shows for car 0. */
    static int[] stats() throws Exception {
        // statOrder holds indices into carStats, and entry i picks the value shown as stat i.
        int[] table = (int[]) get(GameCanvas.class, "carStats");
        int[] offsets = (int[]) get(GameCanvas.class, "statOrder");
        int[] stats = new int[4];
        for (int i = 0; i < 4; i++) {
            stats[i] = table[offsets[i]];
        }
        return stats;
    }

    @Test
    public void buysAnEngineLevelAndAPaintAndAppliesAnOwnedPaintForFree() throws Exception {
        toDemoOffer();
        declineDemo();
        set(GameCanvas.class, "playerMoney", Integer.valueOf(10000));
        set(GameCanvas.class, "ownedCars", Integer.valueOf(1 | 2 | 4)); // cars 0, 1 and 2 owned
        press(DOWN); // hub entry "upgrades"
        press(FIRE);
        waitFor(50, 3000);
        assertEquals(0, value("upgradeIndex"));
        press(FIRE); // the first level asks for cup 2 to be open
        GarageTest.dialog(4);
        // cups 1 and 2 open
        set(GameCanvas.class, "openGroupBits", Integer.valueOf(value("openGroupBits") | 2 | 4));
        press(FIRE);
        waitFor(50, 3000);
        frames(2);

        int[] before = stats();
        int[] effects = ((int[][]) get(GameCanvas.class, "upgradeEffects"))[0];
        press(FIRE);
        GarageTest.dialog(1);
        press(FIRE);
        GarageTest.dialog(2);
        // The engine level costs 4000, so 10000 drops to 6000.
        assertEquals(10000 - 4000, value("playerMoney"));
        assertEquals(1, ((int[][]) get(GameCanvas.class, "purchasedUpgrades"))[0][0]);
        int[] after = stats();
        for (int i = 0; i < 4; i++) {
            // An upgradeEffects row keeps two entries per stat, and stat i gains the entry at i <<
            // 1 (0, 2, 4, 6).
            assertEquals(before[i] + effects[i << 1], after[i]);
        }
        press(FIRE);
        waitFor(50, 3000);

        press(RIGHT);
        press(RIGHT); // paint
        press(DOWN);
        assertEquals(1, value("paintChoice"));
        press(FIRE);
        GarageTest.dialog(1);
        press(FIRE);
        GarageTest.dialog(2);
        // The paint costs 200, taken from the 6000 left after the engine.
        assertEquals(6000 - 200, value("playerMoney"));
        assertEquals(1, ((int[]) get(GameCanvas.class, "carPaint"))[0]);
        press(FIRE);
        waitFor(50, 3000);

        press(RIGHT);
        press(RIGHT);
        press(UP); // back to paint 0, owned from the start
        press(FIRE);
        // Dialog 5 shows instead of the two buy dialogs because paint 0 is owned, so money stays
        // at 5800.
        GarageTest.dialog(5);
        assertEquals(0, ((int[]) get(GameCanvas.class, "carPaint"))[0]);
        assertEquals(5800, value("playerMoney"));
        press(FIRE);
        waitFor(50, 3000);
        press(SOFT_RIGHT);
        waitFor(37, 3000);
        assertTrue(visited.toString(), visited.toString().endsWith(" 37 50 38 50 38 50 38 50 38 50 37"));
    }
}
