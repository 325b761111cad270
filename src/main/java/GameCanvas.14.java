/*
 * Runs the car shop and race setup screens of a game drawn on a Nokia FullCanvas. All state lives
 * in static fields shared by every method: money, owned cars, paint choices, bought upgrade levels
 * and menu cursors. handleShopAction is a small state machine that can hop between its steps
 * before settling on one, which it stores in shopMessage while setting needsRedraw so the next
 * paint shows the result. Purchases set bits in purchasedUpgrades, change money through setMoney
 * and are persisted through saveProgress. raceSetupMenu takes event codes and must get event 0
 * before any key or paint event, because event 0 allocates menuSelection.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Draws the money box, loading sprite sheet 8 from pack "/11" the first time it is needed; any
     * exception during that load is ignored.
     */
    private static void drawMoneyPanel() {
        try {
            if (sprites[8] == null) {
                StringTable.openPack("/11");
                sprites[8] = loadSpriteSheet(8, true);
                StringTable.closePack();
            }
        } catch (Exception e) {}
        sprites[8].drawFrame(buffG, 3, 0, 0, 0);
        sprites[8].drawFrame(buffG, 2, 1, 2, 0);
        String text = new StringBuffer().append("").append(aiHealth).toString();
        activeLayers[0].setStyle(0);
        // The amount is drawn at x 25, after the frames drawn at the left edge.
        activeLayers[0].drawString(buffG, text, 25, 5, 3);
    }

    // Runs the shop steps, starting at the given one, until a message is chosen.
    private static void handleShopAction(int action) {
        // Every Throwable, including the InterruptedException that Thread.sleep can raise, is
        // rethrown unchecked through sneakyThrow, so the method declares no exceptions.
        try {
            while (true) {
                // Number of animation frames for the current speed setting; only step 2 uses it,
                // to size the money count-down step.
                int steps = stepsForSpeed(elapsedTicks);
                switch (action) {
                    // Step 0 validates the chosen item and moves on: to 5 for paint that is
                    // already owned, to 4 for a locked item, to 3 when it costs more than the
                    // player has, otherwise to 2.
                    case 0:
                        {
                            int entry;
                            int price;
                            if (hasSavedName) {
                                // Each car occupies four ints, so the cursor is shifted left by
                                // two; carCursor 2 gives entry 8 and price carData[11], which is
                                // 26000.
                                entry = ammoCount << 2;
                                price = itemTable[entry + 3];
                            } else {
                                if (inventorySlot == 2) {
                                    int carEntry = entrySize << 2;
                                    // Paint that is already owned skips pricing and goes straight
                                    // to step 5, which applies it for free.
                                    if (isPurchased(itemTable[carEntry + 1], inventorySlot, chosenOption)) {
                                        action = 5;
                                        continue;
                                    }
                                }
                                entry = enemyOrder[levelScore];
                                if (inventorySlot == 2) {
                                    // Every paint costs a flat 200, whatever the car or level.
                                    price = 200;
                                } else {
                                    // Price of the next level; with no level bought, upgradeLevel
                                    // is -1 and category 0 reads index 0 (4000), and with level 0
                                    // bought it reads index 1 (6000).
                                    price = costTable[inventorySlot * 3 + (inventoryCount + 1)];
                                }
                            }
                            // A car is locked until isCarAvailable accepts its id; upgrades follow
                            // upgradeLocked, while paint is never treated as locked.
                            if (hasSavedName && !isCarAvailable(itemTable[entry + 1]) || !hasSavedName && canSwap && inventorySlot != 2) {
                                // Feedback sounds are played only when channel 0 is idle, so an
                                // ongoing sound is not cut off.
                                if (!StringTable.isSoundPlaying(0)) {
                                    StringTable.playSound(9);
                                }
                                action = 4;
                                continue;
                            }
                            if (!StringTable.isSoundPlaying(0)) {
                                StringTable.playSound(8);
                            }
                            // A price equal to the money available is allowed.
                            action = price > aiHealth ? 3 : 2;
                            continue;
                        }
                    // Step 1 shows the confirmation prompt and sets confirmState; step 0 never
                    // hops here, so it is entered only when the caller passes 1.
                    case 1:
                        if (hasSavedName) {
                            showShopMessage(StringTable.getText(321));
                        } else {
                            showShopMessage(StringTable.getText(322));
                        }
                        choiceIndex = 1;
                        break;
                    // Step 2 carries out the purchase, shows the success text, runs the unlock
                    // checks and plays the final sound.
                    case 2:
                        {
                            int itemId;
                            int price;
                            if (hasSavedName) {
                                int entry = ammoCount << 2;
                                itemId = itemTable[entry + 1];
                                price = itemTable[entry + 3];
                                showShopMessage(StringTable.getText(318));
                                entrySize = ammoCount;
                                // The bought car becomes the current car, and slot 0 of the save
                                // data records it.
                                cellStates[0] = (byte) ammoCount;
                                saveProgress();
                            } else {
                                int entry = enemyOrder[levelScore];
                                itemId = healthLevels[entry];
                                price = healthLevels[entry + 2];
                                showShopMessage(StringTable.getText(319));
                            }
                            // Computed from the displayed amount; for example, with 30000 shown
                            // and a 26000 car, 4000 remains.
                            int remaining = animValue - price;
                            if (hasSavedName) {
                                setMoney(remaining);
                                unlockCar(itemId);
                                buildCarList();
                                // Step for counting the shown money down to the new value
                                animStep = maxCostScale / steps;
                                // The target is below the shown value after a purchase, so the
                                // step is negated and the display counts down.
                                if (remaining < animValue) {
                                    animStep = -animStep;
                                }
                                levelCleared = remaining;
                                saveProgress();
                            } else {
                                switch (inventorySlot) {
                                    case 2:
                                        {
                                            int left;
                                            // Ownership and funds are checked again, so a repeated
                                            // call charges nothing once the paint is owned; left
                                            // is assigned inside the condition.
                                            if (!isPurchased(entrySize, inventorySlot, chosenOption) && (left = aiHealth - 200) >= 0) {
                                                setMoney(left);
                                                markPurchased(entrySize, inventorySlot, chosenOption);
                                                menuCache[entrySize] = chosenOption;
                                                saveProgress();
                                                needsRepaint = true;
                                            }
                                            break;
                                        }
                                    default:
                                        {
                                            int left;
                                            // Levels run from 0 to 2, so nothing is bought once
                                            // level 2 is the highest; the price uses the same
                                            // index as step 0.
                                            if (inventoryCount < 2 && (left = aiHealth - costTable[inventorySlot * 3 + (inventoryCount + 1)]) >= 0) {
                                                setMoney(left);
                                                markPurchased(entrySize, inventorySlot, inventoryCount + 1);
                                                applyUpgrade(entrySize, inventorySlot, inventoryCount + 1);
                                                saveProgress();
                                                needsRepaint = true;
                                            }
                                            break;
                                        }
                                }
                            }
                            // Each of the 19 unlock conditions is tested, and progress is saved
                            // once afterwards only if at least one changed.
                            boolean changed = false;
                            for (int i = 0; i < 19; i++) {
                                if (checkUnlock(i)) {
                                    changed = true;
                                }
                            }
                            if (changed) {
                                saveProgress();
                            }
                            levelScore = 0;
                            // Pauses the calling thread for 600 ms before the closing sound.
                            Thread.sleep(600L);
                            StringTable.playSound(7);
                            break;
                        }
                    case 3:
                        showShopMessage(StringTable.getText(320));
                        break;
                    case 4:
                        {
                            // Step 4 builds the lock message; the car texts are indexed from
                            // carCursor - 1, so carCursor 0 must not reach this branch.
                            if (hasSavedName) {
                                showShopMessage(new StringBuffer().append(StringTable.getText(419)).append(" ").append(StringTable.getText(bossStages[ammoCount - 1]))
                                        .toString());
                                break;
                            }
                            // The message names the next level to unlock; with levels 0 and 1
                            // bought, nextLevel is 2.
                            int nextLevel = highestPurchased(entrySize, inventorySlot) + 1;
                            showShopMessage(new StringBuffer().append(StringTable.getText(420)).append(" ").append(StringTable.getText(itemLabelTable[inventorySlot][nextLevel])).toString());
                            break;
                        }
                    case 5:
                        // Step 5 applies paint that was already bought, with no charge, and saves
                        // the choice.
                        if (!hasSavedName) {
                            showShopMessage(StringTable.getText(430));
                            menuCache[entrySize] = chosenOption;
                            saveProgress();
                        }
                        break;
                    default:
                        break;
                }
                // Whichever step ended the loop is recorded, and needsRedraw makes the next paint
                // show its message.
                lastState = action;
                needsRepaint = true;
                return;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Collects the priced cars that are not owned yet.
    private static void buildCarList() {
        // Stores carData offsets (multiples of four), not car ids. Cars with price 0 are skipped;
        // if car id 1 is owned, the list becomes offsets 8, 12 and 16.
        int[] found = new int[itemTable.length / 4];
        int count = 0;
        for (int entry = 0; entry < itemTable.length; entry += 4) {
            if (itemTable[entry + 3] > 0 && !isCarOwned(itemTable[entry + 1])) {
                found[count++] = entry;
            }
        }
        availableItems = new int[count];
        System.arraycopy(found, 0, availableItems, 0, count);
    }

    // Formats a value in hundredths as "x.yy".
    private static String formatDecimal(int value) {
        // Values below 100, including zero and negatives, produce an empty string.
        if (value / 100 <= 0) {
            return "";
        }
        // A single-digit fraction is padded with a zero: 1234 gives "12.34" and 1205 gives
        // "12.05".
        int fraction = value % 100;
        String prefix = "";
        String digits;
        if (fraction / 10 > 0) {
            digits = new StringBuffer().append(prefix).append(fraction).toString();
        } else {
            digits = new StringBuffer().append(prefix).append("0").append(fraction).toString();
        }
        return new StringBuffer().append(value / 100).append(".").append(digits).toString();
    }

    /**
     * Draws four stats in two columns of two rows. Each car's stats take 11 ints starting at car *
     * 11, and statOrder maps each row to a stat slot. Slot 4 is shown in hundredths through
     * formatDecimal. In state 50 a row shows the value after the next upgrade; in other states it
     * compares with the car under carCursor.
     */
    private static void drawCarStats(int car) {
        int x = 2;
        int arrowX = 50;
        int y = 88;
        buffG.setColor(16777215);
        buffG.fillRect(0, 85, 128, 1);
        int base = car * 11;
        for (int stat = 0; stat < 4; stat++) {
            // After the first two rows the layout moves to a second column 79 pixels to the right
            // and starts again at the top.
            if (stat != 0 && stat % 2 == 0) {
                x += 79;
                arrowX = x + 15;
                y = 88;
            }
            activeLayers[0].setStyle(1);
            fontSprites[0].drawText(g, StringTable.getText(stageIds[stat]), x, y, 20);
            activeLayers[0].setStyle(0);
            String valueText = new StringBuffer().append("").append(carStats[base + mapIds[stat]]).toString();
            if (mapIds[stat] == 4) {
                valueText = formatDecimal(carStats[base + mapIds[stat]]);
            }
            String unitText = " ";
            if (mapIds[stat] <= 4) {
                unitText = new StringBuffer().append(unitText).append(StringTable.getText(bonusIds[stat])).toString();
            }
            fontSprites[0].drawText(g, new StringBuffer().append(valueText).append(unitText).toString(), x, y + 8, 20);
            if (nextScreen == 50) {
                int upgraded;
                // Also stores the highest bought level in upgradeLevel. The effect index packs
                // eight values per level and two per stat, plus the category: level 1, stat 2,
                // category 1 gives 8 + 4 + 1 = 13. A preview is shown only if a next level exists
                // and it changes the stat.
                if ((inventoryCount = highestPurchased(car, inventorySlot)) < 2
                        && (upgraded = upgradeEffects[car][(inventoryCount + 1 << 3) + (stat << 1) + inventorySlot] + carStats[base + mapIds[stat]]) != carStats[base + mapIds[stat]]) {
                    int arrow = upgraded > carStats[base + mapIds[stat]] ? 36 : 38;
                    sprites[5].drawSprite(buffG, arrow, arrowX, y + 8);
                    String upgradedText = new StringBuffer().append("").append(upgraded).toString();
                    if (mapIds[stat] == 4) {
                        upgradedText = formatDecimal(upgraded);
                    }
                    activeLayers[0].setStyle(2);
                    fontSprites[0].drawText(g, upgradedText, arrowX + 6, y + 8, 20);
                }
            } else if (ammoCount != entrySize) {
                int otherBase = ammoCount * 11;
                int difference;
                if ((difference = carStats[otherBase + mapIds[stat]] - carStats[base + mapIds[stat]]) != 0) {
                    int arrow;
                    int style;
                    // For slot 4 the styles are swapped: a lower value gets style 2, the style an
                    // increase gets in the other slots.
                    if (difference > 0) {
                        if (mapIds[stat] == 4) {
                            arrow = 37;
                            style = 3;
                        } else {
                            arrow = 36;
                            style = 2;
                        }
                    } else if (mapIds[stat] == 4) {
                        arrow = 38;
                        style = 2;
                    } else {
                        arrow = 39;
                        style = 3;
                    }
                    sprites[5].drawSprite(buffG, arrow, arrowX, y + 8);
                    String otherText = new StringBuffer().append("").append(carStats[otherBase + mapIds[stat]]).toString();
                    if (mapIds[stat] == 4) {
                        otherText = formatDecimal(carStats[otherBase + mapIds[stat]]);
                    }
                    activeLayers[0].setStyle(style);
                    fontSprites[0].drawText(g, otherText, arrowX + 6, y + 8, 20);
                }
            }
            y += 16;
        }
    }

    /**
     * Allocates the paint array on first use, then sets all five cars back to paint 0.
     */
    private static void resetPaint() {
        if (menuCache == null) {
            menuCache = new int[5];
        }
        menuCache[0] = 0;
        menuCache[1] = 0;
        menuCache[2] = 0;
        menuCache[3] = 0;
        menuCache[4] = 0;
    }

    /**
     * Adds the four stat changes of the given level and category to the stats block that starts at
     * carCursor * 11.
     */
    private static void applyUpgrade(int car, int category, int level) {
        int base = ammoCount * 11;
        for (int stat = 0; stat < 4; stat++) {
            int effect = upgradeEffects[car][(level << 3) + (stat << 1) + category];
            carStats[base + mapIds[stat]] += effect;
        }
    }

    private static void markPurchased(int car, int category, int level) {
        // Sets one bit per level; level 2 ORs in 4, and marking the same level twice changes
        // nothing.
        flagBits[car][category] |= 1 << level;
    }

    private static boolean isPurchased(int car, int category, int level) {
        if ((flagBits[car][category] & 1 << level) != 0) {
            return true;
        }
        return false;
    }

    // Highest level bought in a row from the first, or -1 if none.
    private static int highestPurchased(int car, int category) {
        int level = -1;
        // Stops at the first gap, so with only bits 0 and 2 set the result is 0.
        for (int i = 0; i < 3 && isPurchased(car, category, i); i++) {
            level++;
        }
        return level;
    }

    private static void drawPrice(int amount) {
        sprites[7].drawFrame(buffG, 21, 0, 48, 0);
        sprites[7].drawFrame(buffG, 17, 1, 50, 0);
        // formatNumber writes the amount into the shared numberBuffer, using a comma as separator.
        formatNumber(amount, ',');
        activeLayers[0].setStyle(1);
        activeLayers[0].drawString(buffG, textBuffer.toString(), 10, 54, 6);
    }

    /**
     * The bar's visible width grows by 10 pixels for each bought level, counted whether or not the
     * levels are contiguous. A clip rectangle reveals that much of the bar frame, and the clip is
     * then reset to the full 128 by 128 screen.
     */
    private static void drawUpgradeBar(int category, int x, int row, boolean highlighted) {
        int width = 0;
        for (int level = 0; level < 3; level++) {
            if (isPurchased(entrySize, category, level)) {
                width += 10;
            }
        }
        buffG.setClip(x - 17, 37, width, 8);
        if (highlighted) {
            sprites[8].drawFrame(buffG, 10, x, 37, 0);
        } else {
            sprites[8].drawFrame(buffG, 9, x, 37, 0);
        }
        buffG.setClip(0, 0, 128, 128);
    }

    /**
     * Draws the marker and returns true only when the current car's highest level meets what the
     * current tier asks for. Category 0 needs level 0 at tier 2, level 1 at tier 3 and level 2 at
     * the top tier. Category 1 needs levels 0, 1 and 2 at tiers 1, 2 and 3. Category 2 never gets
     * a marker.
     */
    private static boolean drawUpgradeMarker(int category, int x, int y) {
        switch (category) {
            case 0:
                {
                    int tier = getTier();
                    int level = highestPurchased(entrySize, category);
                    if (tier == 2 && level < 0) {
                        return false;
                    }
                    if (tier == 3 && level < 1) {
                        return false;
                    }
                    if (isTopTier() && level < 2) {
                        return false;
                    }
                    break;
                }
            case 1:
                {
                    int tier = getTier();
                    int level = highestPurchased(entrySize, category);
                    if (tier == 1 && level < 0) {
                        return false;
                    }
                    if (tier == 2 && level < 1) {
                        return false;
                    }
                    if (tier == 3 && level < 2) {
                        return false;
                    }
                    break;
                }
            case 2:
                return false;
            default:
                break;
        }
        sprites[7].drawSprite(buffG, 18, x, 20);
        return true;
    }

    // Race setup menu: 0 opens it, 1 handles a key, 2 paints it, 3 closes it.
    private static void raceSetupMenu(int event) {
        if (event == 0) {
            menuCursor = 0;
            menuSelection2 = new int[2];
            for (int i = 0; i < 2; i++) {
                menuSelection2[i] = 0;
            }
            menuSize = 1;
            // Counts one mode plus each of unlock ids 1 and 2 in group 0, stopping at the first
            // one that is locked; if only id 1 is unlocked, modeCount is 2.
            for (int i = 1; i < 3 && isUnlocked(0, i); i++) {
                menuSize++;
            }
            careerIndex = menuSize;
            prepareMenu();
            loadMenuImages();
            setMenuTitle(3, 18);
            setSoftKeys(true, true);
            startMenu();
            needsRepaint = true;
        }
        if (event == 3) {
            menuSelection2 = null;
        }
        if (event == 1) {
            // The pressed flags are cleared first, so each flag covers only the key read here.
            int key = readKey();
            downArrowShown = false;
            exitRequested = false;
            holdLine = false;
            holdMessage = false;
            if (menuSize <= 1) {
                menuSelection2[1] = menuSelection2[0];
            }
            // Row 0 always offers three choices, while row 1 offers only the unlocked modes.
            if (menuCursor == 0) {
                careerIndex = 3;
            } else {
                careerIndex = menuSize;
            }
            // Key 3 moves up, 9 moves down, 5 selects the previous choice and 7 the next. Any
            // other key confirms if it is 13 or 6 or if key state 13 is negative; otherwise a
            // negative key state 14 triggers the error sound and hint 12.
            if (key != 3 && key != 3) {
                if (key != 9 && key != 9) {
                    if (key != 5 && key != 5) {
                        if (key != 7 && key != 7) {
                            if (resourceBytes[13] >= 0 && key != 13 && key != 6 && key != 6) {
                                if (resourceBytes[14] < 0) {
                                    if (!StringTable.isSoundPlaying(0)) {
                                        StringTable.playSound(9);
                                    }
                                    showHint(12);
                                }
                            } else {
                                if (!StringTable.isSoundPlaying(0)) {
                                    StringTable.playSound(8);
                                }
                                bonusValue = menuSelection2[0];
                                cellStates[0] = (byte) entrySize;
                                demoMode = true;
                                // Mode 2 is stored as game mode 4.
                                if ((difficulty = menuSelection2[1]) == 2) {
                                    difficulty = 4;
                                }
                                if (difficulty == 1) {
                                    // In mode 1 the time limit comes from gameParams[28], scaled
                                    // by 1000 (seconds to milliseconds), and the column depends on
                                    // the chosen track's text id; id 341 reads column 2.
                                    switch (frameCounts[0][menuSelection2[0]]) {
                                        case 341:
                                            helpPage = checkpointTable[28][2] * 1000;
                                            break;
                                        case 342:
                                            helpPage = checkpointTable[28][1] * 1000;
                                            break;
                                        case 343:
                                            helpPage = checkpointTable[28][0] * 1000;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                hintEnabled = false;
                                setState(39);
                            }
                        } else if (careerIndex >= 2) {
                            // Wraps forward; with three choices, 2 goes to 0.
                            int next = (menuSelection2[menuCursor] + 1) % careerIndex;
                            menuSelection2[menuCursor] = next;
                            exitRequested = true;
                            needsRepaint = true;
                        }
                    } else if (careerIndex >= 2) {
                        // Adds optionCount before the modulo so the result stays non-negative;
                        // with three choices, 0 goes to 2.
                        int previous = (menuSelection2[menuCursor] - 1 + careerIndex) % careerIndex;
                        menuSelection2[menuCursor] = previous;
                        downArrowShown = true;
                        needsRepaint = true;
                    }
                } else {
                    // With only two rows, down works only from row 0, and up works only from row
                    // 1; at the edge the method returns without setting any flag.
                    if (menuCursor >= 1) {
                        return;
                    }
                    menuCursor = (menuCursor + 1) % 2;
                    holdMessage = true;
                }
            } else {
                if (menuCursor <= 0) {
                    return;
                }
                menuCursor = (menuCursor - 1 + 2) % 2;
                holdLine = true;
            }
        }
        if (event == 2) {
            // Redraws only after a change or when a full repaint is pending; the non-short-circuit
            // operator gives the same result here.
            if (needsRepaint | dirty) {
                drawMenuBackground();
                if (menuCursor > 0) {
                    sprites[5].drawFrame(g, 4, 38, 29, 0);
                }
                if (menuCursor < 1) {
                    sprites[5].drawFrame(g, 6, 28, 102, 0);
                }
                int x = 54;
                int y = 48;
                for (int row = 0; row < 2; row++) {
                    if (row == menuCursor) {
                        // Row frames start at 24 + row * 2, and the highlighted version of each is
                        // the next frame.
                        sprites[5].drawFrame(g, 24 + (row << 1) + 1, x, y, 0);
                        if (careerIndex >= 2) {
                            if (downArrowShown) {
                                sprites[5].drawFrame(g, 1, x - 42, y, 0);
                            } else {
                                sprites[5].drawFrame(g, 0, x - 42, y, 0);
                            }
                            if (exitRequested) {
                                sprites[5].drawFrame(g, 3, x + 42 + 26, y, 0);
                            } else {
                                sprites[5].drawFrame(g, 2, x + 42 + 26, y, 0);
                            }
                        }
                    } else {
                        sprites[5].drawFrame(g, 24 + (row << 1), x, y, 0);
                    }
                    activeLayers[0].setStyle(0);
                    activeLayers[0].drawString(buffG, StringTable.getText(frameCounts[row][menuSelection2[row]]), x, y, 6);
                    // Each following row is drawn 5 pixels further left and 36 pixels lower.
                    x -= 5;
                    y += 36;
                }
                needsRepaint = false;
            }
            // While any pressed flag is set, every paint redraws the whole menu, until the next
            // key event clears the flags.
            if (downArrowShown || exitRequested || holdLine || holdMessage) {
                needsRepaint = true;
            }
            // The pressed up and down arrows are drawn over the normal ones after the full redraw.
            if (holdLine) {
                sprites[5].drawFrame(g, 5, 38, 29, 0);
            }
            if (holdMessage) {
                sprites[5].drawFrame(g, 7, 28, 102, 0);
            }
        }
    }
}
