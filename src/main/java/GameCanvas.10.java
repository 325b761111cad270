/*
 * A full-screen canvas game that keeps all of its state in static fields, so every helper reads
 * and writes the same shared values. Particle slots are re-rolled in groups of three across
 * parallel arrays. Career progress is packed into bit masks that form a 4-by-3 grid of groups and
 * steps. A pausable millisecond clock times stages, and per-stage limits are read from
 * checkpointTable according to carType. A progress bar is drawn onto bufferGraphics with a clip.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    private static void randomizeSlot(int idx) {
        // Mode 2 spreads a slot over X -1600..1600 and Y 120..1400, and mode 1 over a narrower
        // band; any other mode leaves the slot unchanged.
        if (cursorPosition == 2) {
            particleX[idx] = StringTable.random(-1600, 1600);
            particleY[idx] = StringTable.random(120, 1400);
            dataTemp[idx] = 0;
            // The step is drawn again until it is nonzero, so a respawned particle is never left
            // without a step.
            while (dataTemp[idx] == 0) {
                dataTemp[idx] = (byte) StringTable.random(-2, 2);
            }
            dataChunk[idx] = (byte) StringTable.random(1, 4);
            // The colour index is bounded by dustColors.length - 1, and in mode 1 by
            // frameYs.length - 1, so it can be used to index those tables.
            dataBuffer[idx] = (byte) StringTable.random(0, dustColors.length - 1);
        } else if (cursorPosition == 1) {
            particleX[idx] = StringTable.random(-800, 800);
            particleY[idx] = StringTable.random(700, 1400);
            dataTemp[idx] = 0;
            while (dataTemp[idx] == 0) {
                dataTemp[idx] = (byte) StringTable.random(-3, -1);
            }
            dataChunk[idx] = (byte) StringTable.random(20, 25);
            dataBuffer[idx] = (byte) StringTable.random(0, frameYs.length - 1);
        }
    }

    private static void resetRow(int row) {
        // For a non-negative row + particleOffset, 6k mod 15 is always 0, 3, 6, 9 or 12, so slot +
        // 2 stays within 0..14. For example, row 3 with offset 0 gives 18 % 15 = 3, and slots 3..5
        // are used.
        int slot = (row + dataCapacity) * 6 % 15;
        int count = 0;
        while (count < 3) {
            // density 4 re-rolls all three slots, density 2 only the first, and density 1 none,
            // since 1 * 3 / 4 truncates to 0.
            if (count < dataFlags * 3 / 4) {
                randomizeSlot(slot + count);
            }
            count++;
        }
    }

    // Moves forward through the segment lengths in dataOut by the pending amount
    private static void advanceStream() {
        if (difficulty3 > dataOut.length) return;
        // menuSelection is the amount still to consume and menuIndex the offset already used in
        // the current segment. With dataOut[1]=5 and dataOut[2]=3, menuIndex 2 and a pending 4,
        // segment 1 uses 3, then menuIndex becomes 1 in segment 2. When the stream runs out, any
        // pending amount left over stays in menuSelection.
        while (difficulty3 < dataOut.length && menuSelection > 0) {
            int remaining = dataOut[difficulty3] - menuIndex;
            if (menuSelection >= remaining) {
                menuSelection -= remaining;
                difficulty3++;
                menuIndex = 0;
            } else {
                menuIndex += menuSelection;
                menuSelection = 0;
            }
        }
    }

    // --- bit flag helpers ---
    private static boolean isFlagSet(int flag) {
        return (counterA & (1 << flag)) != 0;
    }

    private static int countSetFlags() {
        int count = 0;
        int i = 1;
        // Counts only an unbroken run from flag 1. With flags 1 and 3 set the result is 1.
        while (i < 4 && isFlagSet(i)) {
            count++;
            i++;
        }
        return count;
    }

    /**
     * Setting a flag also opens the first cell of that group's row. Unless partial is true,
     * columns 1 and 2 are opened as well.
     */
    private static void markFlag(int flag, boolean partial) {
        if (!isFlagSet(flag)) {
            counterA |= (1 << flag);
            setCell(flag, 0);
        }
        if (!partial) {
            int i = 1;
            while (i < 3) {
                setCell(flag, i);
                i++;
            }
        }
    }

    private static boolean isCellFree(int row, int col) {
        // Row 2, column 1 maps to bit 7. Rows 0..3 use bits 0..11.
        return (achievedMask & (1 << (row * 3 + col))) == 0;
    }

    private static boolean isCellMarked(int row, int col) {
        return (cellMarkBits & (1 << (row * 3 + col))) != 0;
    }

    private static boolean allCellsMarked() {
        int row = 0;
        // Returns true only when all 12 cells in rows 0..3 are marked.
        while (row < 4) {
            int col = 0;
            while (col < 3) {
                if (!isCellMarked(row, col)) {
                    return false;
                }
                col++;
            }
            row++;
        }
        return true;
    }

    private static boolean isCellSet(int row, int col) {
        return (cellSetBits & (1 << (row * 3 + col))) != 0;
    }

    private static void setCell(int row, int col) {
        if (!isCellSet(row, col)) {
            cellSetBits |= (1 << (row * 3 + col));
        }
    }

    private static void markCell(int row, int col) {
        if (!isCellMarked(row, col)) {
            cellMarkBits |= (1 << (row * 3 + col));
        }
    }

    private static boolean isLocked(int flag) {
        return (counterE & (1 << flag)) != 0;
    }

    private static void setDone(int flag) {
        dataKey |= (1 << flag);
    }

    private static boolean isDone(int flag) {
        return (dataKey & (1 << flag)) != 0;
    }

    private static void advanceTurn(int action) {
        // Actions above 2 are ignored, and so is every action while hintEnabled is false.
        if (action > 2 || !hintEnabled) return;
        // Column 2 is the last step of a group. Finishing it unlocks the next group, partially,
        // and sets hasItemA, but only when that group is below 4 and not yet flagged.
        if (careerRow == 2) {
            markCell(galleryScroll, careerRow);
            dataSeed = galleryScroll + 1;
            // When nextGroup is 4 or more, hasItemA is set only if bit nextGroup of flagBits is
            // clear. An already flagged group below 4 changes nothing further.
            if (isFlagSet(dataSeed) || dataSeed >= 4) {
                if (!isFlagSet(dataSeed)) {
                    hasItemA = true;
                }
            } else {
                hasItemA = true;
                markFlag(dataSeed, true);
            }
        } else {
            markCell(galleryScroll, careerRow);
            // colDirty is raised only when the next column is newly opened, not when it was
            // already set.
            if (!isCellSet(galleryScroll, careerRow + 1)) {
                colDirty = true;
                setCell(galleryScroll, careerRow + 1);
            }
        }
        // Every accepted action reaches saveCareer, whichever branch ran.
        saveCareer();
    }

    // --- timer ---
    static void resetTimer() {
        pauseMark = 0L;
        elapsedMillis = System.currentTimeMillis();
    }

    static int getElapsedTime() {
        if (pauseMark > 0L) {
            // While paused, the value is frozen at the pause moment.
            return (int)(pauseMark - elapsedMillis);
        }
        return (int)(System.currentTimeMillis() - elapsedMillis);
    }

    private static void pauseClock() {
        // Only the first pause is recorded, so repeated calls don't move the pause point.
        if (pauseMark == 0L) {
            pauseMark = System.currentTimeMillis();
        }
    }

    private static void resumeClock() {
        // Shifts the start forward by the paused span. With a start of 1000, a pause at 4000 and a
        // resume at 6000, the start becomes 3000, so at 7000 the elapsed time reads 4000.
        elapsedMillis += System.currentTimeMillis() - pauseMark;
        pauseMark = 0L;
    }

    // Three times around baseTime: earlier ones before the given position, later ones after it
    private static int[] buildTimeTable(int count) {
        int[] out = new int[3];
        int baseCopy = baseTime;
        int start = baseTime;
        // For count 2 and baseTime 5000, two random drops fill out[1] and then out[0]. out[1] is
        // then overwritten with 5000, and out[2] becomes 5000 plus a random 100..1000.
        int cap = count > 3 ? 3 : count;
        int i = cap;
        while (i-- > 0) {
            start -= StringTable.random(120, 1000);
            out[i] = start;
        }
        // When count is 0, every slot is filled by the upward loop. When count is above 3, all
        // three slots lie below baseTime and baseTime itself is not stored.
        if (count > 0 && count <= 3) {
            out[count - 1] = baseCopy;
        }
        int acc = baseCopy;
        int idx = count;
        while (++idx <= 3) {
            acc += StringTable.random(100, 1000);
            out[idx - 1] = acc;
        }
        return out;
    }

    private static void initStage() {
        cutsceneTimer = 0;
        checkpointIndex = 0;
        crashed = false;
        // carType chooses which limit comes from the mission's row of checkpointTable, and the
        // stored seconds are turned into milliseconds. Type 1 reads the column for careerGroup
        // instead of checkpointIndex.
        switch (elapsedTicks2) {
            case 1:
                helpPage = checkpointTable[carLevel][galleryScroll] * 1000;
                break;
            case 2:
                bestTime2 = checkpointTable[carLevel][checkpointIndex];
                break;
            case 3:
                int sec = checkpointTable[carLevel][checkpointIndex];
                helpPage = sec * 1000;
                break;
            case 4:
                creditsTimer = checkpointTable[carLevel][checkpointIndex];
                // Type 4 rows are read as triplets of angle, row and span, and cellIndex gets one
                // entry per triplet.
                creditsTimer = toAngleFixed(creditsTimer);
                checkpointMax = checkpointTable[carLevel][checkpointIndex + 1];
                creditsScroll = checkpointTable[carLevel][checkpointIndex + 2];
                checkpointHits = new int[(checkpointTable[carLevel].length / 3)];
                bitDepth2 = 0;
                break;
            case 5:
                bonusValue = checkpointTable[carLevel][checkpointIndex] * 1000;
                break;
            default:
                break;
        }
        // An array kept from an earlier type-4 stage is also zeroed, so no hits carry over.
        if (checkpointHits != null) {
            int z = 0;
            int cap2 = checkpointHits.length;
            while (z < cap2) {
                checkpointHits[z] = 0;
                z++;
            }
        }
    }

    private static boolean isStageComplete() {
        boolean result = false;
        // Only types 2 and 4 can finish here. For type 4, every cellIndex entry must be nonzero
        // and no shots may be active; an empty cellIndex counts as all hit.
        switch (elapsedTicks2) {
            case 2:
                if (cutsceneTimer < bestTime2) {
                    result = true;
                }
                break;
            case 4:
                boolean allHit = true;
                int i = 0;
                while (i < checkpointHits.length) {
                    if (checkpointHits[i] == 0) {
                        allHit = false;
                        break;
                    }
                    i++;
                }
                if (!allHit || segmentCount != 0) {
                    break;
                }
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    static int indexOfEntry(int key) {
        int idx = -1;
        int i = 0;
        while (i < entryCount) {
            // On duplicate ids the first index wins, and -1 means not found.
            if (entryIds[i] == key) {
                idx = i;
                break;
            }
            i++;
        }
        return idx;
    }

    private static void drawProgressBar(int x, int y, int value) {
        // The sprite is loaded once from archive "/11". A failed load is swallowed, and sprites[5]
        // stays null.
        if (uiSprites[5] == null) {
            try {
                StringTable.openArchive("/11");
                uiSprites[5] = loadLayer(5, false);
                StringTable.closeArchive();
            } catch (Exception e) {
            }
        }
        if (value > 0) {
            int totalW = uiSprites[5].frameWidth(9);
            int totalH = uiSprites[5].frameHeight(9);
            uiSprites[5].drawFrame(buffG, 9, 2, 123, 0);
            Graphics g = buffG;
            // value runs on a scale of 26. The fill frame 10 is clipped over background frame 9 to
            // value * totalW / 26 wide, and the clip is then restored to the full 128 by 128
            // buffer.
            g.setClip(2, 123, 2 + value * totalW / 26, 123 + totalH);
            uiSprites[5].drawFrame(buffG, 10, 2, 123, 0);
            buffG.setClip(0, 0, 128, 128);
            fontSprites[0].selectFont(0);
            // Shows value as a percentage, so 13 prints 50%.
            drawText(new StringBuffer().append("").append(value * 100 / 26).append("%").toString(),
                     66, 116, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    private static int milliToFixed(int ms) {
        // Converts milliseconds to seconds with 8 fractional bits, so 1500 becomes 384. ms << 8
        // overflows above roughly 8.3 million.
        return (ms << 8) / 1000;
    }

    private static int toAngleFixed(int deg) {
        // Scales degrees so that a full turn of 360 becomes 25600, or 100 in 8.8 fixed point, and
        // 90 becomes 6400.
        return (deg << 8) * 10 / 36;
    }

    private static void setLevel(int level) {
        gridHeight = level;
        isGridDirty = true;
        // Key states are cleared so that presses from before the level change aren't acted on.
        clearKeyStates();
    }
}
