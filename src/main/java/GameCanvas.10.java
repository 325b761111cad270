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

    private static int[] valueTable;
    private static int   speedLevel = 3;
    private static int   maxLevel  = 5;
    private static int[] offsetTable;
    static Graphics bufferGraphics = null;
    private static boolean running;
    private static boolean gameOver;
    private static boolean started = false;
    private static boolean ready   = false;
    private static int   frameCounter = 0;
    private static int   bestTime;
    private static byte  gameState;
    private static boolean isPlaying;
    private static Graphics backGraphics;
    private static Image backBuffer;
    private static Graphics overlayGraphics = null;
    private static long  lastFrameTime;
    private static Image overlayImage;
    private static Image splashImage;
    static int screenMode;
    private static boolean checkpointHit;
    static boolean demoMode = false;
    private static byte  menuState;
    private static int[][][] trackData;
    static boolean soundEnabled;
    private static int   menuIndex;
    private static int   menuSelection;
    /**
     * Starts at 1, so advanceStream never reads dataOut[0].
     */
    private static byte  segmentIndex = 1;
    static int currentLevel;
    private static long  startTime;
    static Sprite[] layers;
    private static Sprite[] sprites;
    private static byte[][] mapData;
    static Sprite[] textLayers;
    /**
     * Only the first entryCount elements of entryIds are searched by indexOfEntry.
     */
    private static int   entryCount;
    private static int[] entryIds;
    static int activeShots;
    private static int   carType;
    private static int   checkpointIndex;
    private static int   cutsceneTimer;
    private static int   missionIndex;
    private static int[] cellIndex;
    private static int   checkpointRow;
    private static int   checkpointSpan;
    private static int   angleTable;
    private static int   bgmVolume;
    private static int   timeLimit;
    private static int   timeTarget;
    private static boolean hintEnabled = false;
    private static int   baseTime;
    private static int   shotCount;
    private static boolean hasItemA;
    private static boolean colDirty;
    private static int[] dustColors;
    private static int[] frameYs;
    /**
     * particleX, particleY, dataTemp, dataChunk and dataBuffer are parallel arrays indexed by the
     * same particle slot.
     */
    private static int[] particleX;
    private static int[] particleY;
    private static byte[] dataBuffer;
    private static byte[] dataTemp;
    private static byte[] dataChunk;
    private static int   particleOffset;
    private static int   particleMode;
    private static int   particleDensity;
    private static byte[] dataOut;
    /**
     * One bit per group, checked for groups 1 to 3 by countSetFlags.
     */
    private static int   flagBits;
    /**
     * cellSetBits, cellMarkBits and achievedMask each hold one bit per grid cell at index row * 3
     * + col.
     */
    private static int   cellSetBits;
    private static int   achievedMask;
    private static int   cellMarkBits;
    private static int   counterE;
    private static int   dataKey;
    private static int   nextGroup;
    /**
     * Holds the clock's start timestamp rather than a duration; getElapsedTime subtracts it from
     * the current time.
     */
    private static long  elapsedMillis;
    /**
     * Zero means the clock is running; any other value is the moment it was paused.
     */
    private static long  pauseMark;
    private static int[][] checkpointTable;
    private static int   gridHeight;
    private static boolean isGridDirty;
    private static int   careerGroup;
    private static int   careerRow;

    private static void randomizeSlot(int idx) {
        // Mode 2 spreads a slot over X -1600..1600 and Y 120..1400, and mode 1 over a narrower
        // band; any other mode leaves the slot unchanged.
        if (particleMode == 2) {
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
        } else if (particleMode == 1) {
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
        int slot = (row + particleOffset) * 6 % 15;
        int count = 0;
        while (count < 3) {
            // density 4 re-rolls all three slots, density 2 only the first, and density 1 none,
            // since 1 * 3 / 4 truncates to 0.
            if (count < particleDensity * 3 / 4) {
                randomizeSlot(slot + count);
            }
            count++;
        }
    }

    // Moves forward through the segment lengths in dataOut by the pending amount
    private static void advanceStream() {
        if (segmentIndex > dataOut.length) return;
        // menuSelection is the amount still to consume and menuIndex the offset already used in
        // the current segment. With dataOut[1]=5 and dataOut[2]=3, menuIndex 2 and a pending 4,
        // segment 1 uses 3, then menuIndex becomes 1 in segment 2. When the stream runs out, any
        // pending amount left over stays in menuSelection.
        while (segmentIndex < dataOut.length && menuSelection > 0) {
            int remaining = dataOut[segmentIndex] - menuIndex;
            if (menuSelection >= remaining) {
                menuSelection -= remaining;
                segmentIndex++;
                menuIndex = 0;
            } else {
                menuIndex += menuSelection;
                menuSelection = 0;
            }
        }
    }

    // --- bit flag helpers ---
    private static boolean isFlagSet(int flag) {
        return (flagBits & (1 << flag)) != 0;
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
            flagBits |= (1 << flag);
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
            markCell(careerGroup, careerRow);
            nextGroup = careerGroup + 1;
            // When nextGroup is 4 or more, hasItemA is set only if bit nextGroup of flagBits is
            // clear. An already flagged group below 4 changes nothing further.
            if (isFlagSet(nextGroup) || nextGroup >= 4) {
                if (!isFlagSet(nextGroup)) {
                    hasItemA = true;
                }
            } else {
                hasItemA = true;
                markFlag(nextGroup, true);
            }
        } else {
            markCell(careerGroup, careerRow);
            // colDirty is raised only when the next column is newly opened, not when it was
            // already set.
            if (!isCellSet(careerGroup, careerRow + 1)) {
                colDirty = true;
                setCell(careerGroup, careerRow + 1);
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
        checkpointHit = false;
        // carType chooses which limit comes from the mission's row of checkpointTable, and the
        // stored seconds are turned into milliseconds. Type 1 reads the column for careerGroup
        // instead of checkpointIndex.
        switch (carType) {
            case 1:
                timeLimit = checkpointTable[missionIndex][careerGroup] * 1000;
                break;
            case 2:
                bgmVolume = checkpointTable[missionIndex][checkpointIndex];
                break;
            case 3:
                int sec = checkpointTable[missionIndex][checkpointIndex];
                timeLimit = sec * 1000;
                break;
            case 4:
                angleTable = checkpointTable[missionIndex][checkpointIndex];
                // Type 4 rows are read as triplets of angle, row and span, and cellIndex gets one
                // entry per triplet.
                angleTable = toAngleFixed(angleTable);
                checkpointRow = checkpointTable[missionIndex][checkpointIndex + 1];
                checkpointSpan = checkpointTable[missionIndex][checkpointIndex + 2];
                cellIndex = new int[(checkpointTable[missionIndex].length / 3)];
                shotCount = 0;
                break;
            case 5:
                timeTarget = checkpointTable[missionIndex][checkpointIndex] * 1000;
                break;
            default:
                break;
        }
        // An array kept from an earlier type-4 stage is also zeroed, so no hits carry over.
        if (cellIndex != null) {
            int z = 0;
            int cap2 = cellIndex.length;
            while (z < cap2) {
                cellIndex[z] = 0;
                z++;
            }
        }
    }

    private static boolean isStageComplete() {
        boolean result = false;
        // Only types 2 and 4 can finish here. For type 4, every cellIndex entry must be nonzero
        // and no shots may be active; an empty cellIndex counts as all hit.
        switch (carType) {
            case 2:
                if (cutsceneTimer < bgmVolume) {
                    result = true;
                }
                break;
            case 4:
                boolean allHit = true;
                int i = 0;
                while (i < cellIndex.length) {
                    if (cellIndex[i] == 0) {
                        allHit = false;
                        break;
                    }
                    i++;
                }
                if (!allHit || activeShots != 0) {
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
        if (sprites[5] == null) {
            try {
                StringTable.openArchive("/11");
                sprites[5] = loadLayer(5, false);
                StringTable.closeArchive();
            } catch (Exception e) {
            }
        }
        if (value > 0) {
            int totalW = sprites[5].frameWidth(9);
            int totalH = sprites[5].frameHeight(9);
            sprites[5].drawFrame(bufferGraphics, 9, 2, 123, 0);
            Graphics g = bufferGraphics;
            // value runs on a scale of 26. The fill frame 10 is clipped over background frame 9 to
            // value * totalW / 26 wide, and the clip is then restored to the full 128 by 128
            // buffer.
            g.setClip(2, 123, 2 + value * totalW / 26, 123 + totalH);
            sprites[5].drawFrame(bufferGraphics, 10, 2, 123, 0);
            bufferGraphics.setClip(0, 0, 128, 128);
            textLayers[0].selectFont(0);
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
