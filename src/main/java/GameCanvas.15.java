/*
 * Runs several menu screens of the game on a 128-pixel-square canvas: stage selection in a paged
 * grid of three entries per row, a per-row panel list of best times, name entry on an on-screen
 * keyboard, a blinking level-title view, and a checker that grants achievement bits. Each screen
 * handler takes a phase argument: 0 builds the static backdrop between beginScreen and endScreen,
 * 1 reads keyState and changes state or calls setLevel, and 2 repaints when needsRepaint or dirty
 * is set. All state is static and shared, so the handlers and the draw helpers talk through fields
 * such as careerRow, bonusTimer, needsRepaint and attackTable.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
implements Runnable {

    /**
     * Tests one achievement id and returns true only if it was not already locked and its
     * condition now holds; when it holds, bit id of counterE is also set. Ids 0..18 are handled;
     * any other id falls through the switch and returns false.
     */
    private static boolean checkAchievement(int id) {
        // An id that isLocked already reports is never re-checked, so the method returns false for
        // it even if the condition still holds.
        if (GameCanvas.isLocked(id)) {
            return false;
        }
        boolean achieved = false;
        switch (id) {
            case 0: {
                achieved = GameCanvas.isCellMarked(0, 0);
                break;
            }
            case 1: {
                // Cases 1 and 4 succeed as soon as any of indices 1..4 passes the test; index 0 is
                // skipped.
                for (int i = 1; i < 5; ++i) {
                    if (!GameCanvas.hasUnlockFlag(i)) continue;
                    achieved = true;
                    break;
                }
                break;
            }
            case 2: {
                achieved = GameCanvas.isFlagSet(1);
                break;
            }
            case 3: {
                achieved = Car.progressCount >= 3;
                break;
            }
            case 4: {
                for (int i = 1; i < 5; ++i) {
                    if (!GameCanvas.isDone(i)) continue;
                    achieved = true;
                    break;
                }
                break;
            }
            case 5: {
                int count = 0;
                // The loop header stops at the first row whose flag is unset, so later rows never
                // count; 4 qualifying rows means rows 0 to 3 all passed. Each row counts at most
                // once thanks to the inner break, e.g. a row with two marked type-1 entries still
                // adds 1.
                for (int i = 0; i < 4 && GameCanvas.isFlagSet(i); ++i) {
                    for (int j = 0; j < 3; ++j) {
                        if (GameCanvas.attackTable[7 * (i * 3 + j) + 2] != 1 || !GameCanvas.isCellMarked(i, j)) continue;
                        ++count;
                        break;
                    }
                }
                achieved = count >= 4;
                break;
            }
            case 6: {
                // The outer loop stops at the first index that isDone rejects; the inner loop
                // looks at both j = 0 and j = 1 and the first passing pair ends both loops.
                for (int i = 0; i < 5 && GameCanvas.isDone(i); ++i) {
                    for (int j = 0; j < 2; ++j) {
                        if (GameCanvas.countSetFlags(i, j) < 0) continue;
                        achieved = true;
                        break;
                    }
                    if (!achieved) continue;
                    break;
                }
                break;
            }
            case 7: {
                achieved = GameCanvas.score >= 50000;
                break;
            }
            case 8: {
                int count = 0;
                for (int i = 0; i < 4 && GameCanvas.isFlagSet(i); ++i) {
                    for (int j = 0; j < 3; ++j) {
                        if (GameCanvas.attackTable[7 * (i * 3 + j) + 2] != 2 || !GameCanvas.isCellMarked(i, j)) continue;
                        ++count;
                        break;
                    }
                }
                achieved = count >= 4;
                break;
            }
            case 9: {
                achieved = GameCanvas.isFlagSet(3);
                break;
            }
            case 10: {
                int count = 0;
                for (int i = 0; i < 4 && GameCanvas.isFlagSet(i); ++i) {
                    for (int j = 0; j < 3; ++j) {
                        if (GameCanvas.attackTable[7 * (i * 3 + j) + 2] != 0 || !GameCanvas.isCellMarked(i, j)) continue;
                        ++count;
                        break;
                    }
                }
                achieved = count >= 4;
                break;
            }
            case 11: {
                achieved = GameCanvas.score >= 100000;
                break;
            }
            case 12: {
                achieved = GameCanvas.isFlagSet(2);
                break;
            }
            case 13: {
                // Unlike case 6, indices that fail isDone are skipped rather than ending the
                // search, and the count threshold is 2.
                for (int i = 0; i < 5; ++i) {
                    if (!GameCanvas.isDone(i)) continue;
                    for (int j = 0; j < 2; ++j) {
                        if (GameCanvas.countSetFlags(i, j) < 2) continue;
                        achieved = true;
                        break;
                    }
                    if (!achieved) continue;
                    break;
                }
                break;
            }
            case 14: {
                achieved = GameCanvas.isCellMarked(0, 2);
                break;
            }
            case 15: {
                achieved = GameCanvas.isCellMarked(0, 1);
                break;
            }
            case 16: {
                achieved = GameCanvas.allCellsMarked();
                break;
            }
            case 17: {
                achieved = GameCanvas.allCellsMarked();
                break;
            }
            case 18: {
                achieved = true;
                // Starts true and is cleared by the first index 1..4 that is not done, so all four
                // must pass.
                for (int i = 1; i < 5; ++i) {
                    if (GameCanvas.isDone(i)) continue;
                    achieved = false;
                    break;
                }
                break;
            }
        }
        if (achieved) {
            int bit = id;
            if (!GameCanvas.isLocked(id)) {
                // Ids stay at 18 or less, so the shifted bit always fits in the int.
                counterE |= 1 << bit;
            }
        }
        return achieved;
    }

    /**
     * Maps achievement ids 0..18 to the consecutive text ids 376..394, i.e. 376 + index; any other
     * index yields 0.
     */
    private static int getTextId(int index) {
        switch (index) {
            case 0: {
                return 376;
            }
            case 1: {
                return 377;
            }
            case 2: {
                return 378;
            }
            case 3: {
                return 379;
            }
            case 4: {
                return 380;
            }
            case 5: {
                return 381;
            }
            case 6: {
                return 382;
            }
            case 7: {
                return 383;
            }
            case 8: {
                return 384;
            }
            case 9: {
                return 385;
            }
            case 10: {
                return 386;
            }
            case 11: {
                return 387;
            }
            case 12: {
                return 388;
            }
            case 13: {
                return 389;
            }
            case 14: {
                return 390;
            }
            case 15: {
                return 391;
            }
            case 16: {
                return 392;
            }
            case 17: {
                return 393;
            }
            case 18: {
                return 394;
            }
        }
        return 0;
    }

    /**
     * Stage-selection screen, driven by phase n. Phase 0 loads missing sprites and computes the
     * page range, phase 1 moves the selection or starts the chosen entry, and phase 2 draws
     * arrows, the page counter and the current row.
     */
    private static void updateScreen(int n) {
        if (n == 0) {
            // Without initialized2 the screen switches straight to level 58 and builds nothing.
            if (!initialized2) {
                GameCanvas.setLevel(58);
                return;
            }
            // Sprites are loaded only while their slot is null, each inside its own
            // openArchive/closeArchive pair, so re-entering the screen reuses them.
            if (GameCanvas.uiSprites[7] == null) {
                StringTable.openArchive("/11");
                GameCanvas.uiSprites[7] = loadLayer(7, true);
                StringTable.closeArchive();
            }
            if (GameCanvas.fontSprites[0] == null) {
                StringTable.openArchive("/9");
                GameCanvas.initMainLayer(0);
                StringTable.closeArchive();
            }
            // The two one-shot flags shift the starting selection: colDirty moves one column
            // right, hasItemA moves one row down and back to column 0. Both are cleared right
            // after so they apply only once.
            if (GameCanvas.colDirty) {
                ++bonusTimer;
            }
            if (GameCanvas.hasItemA) {
                ++careerRow;
                bonusTimer = 0;
            }
            GameCanvas.colDirty = false;
            GameCanvas.hasItemA = false;
            columnIndex = careerRow;
            columnCount = GameCanvas.attackTable.length / 7;
            // With 84 table ints there are 12 entries and 4 pages; with 77 ints, 11 entries give
            // 11 / 3 - 1 = 2.
            maxColumnIndex = columnCount / 3 + (columnCount % 3 == 0 ? 0 : -1);
            GameCanvas.beginScreen();
            GameCanvas.clearBackground();
            GameCanvas.drawScore();
            GameCanvas.activeLayers[0].setStyle(0);
            GameCanvas.uiSprites[7].prepareFrame(16);
            int frameHeight = GameCanvas.uiSprites[7].getFrameHeight(16);
            int spacing = frameHeight + 5;
            int totalWidth = frameHeight * 3 + 10;
            for (int col = 0; col < 3; ++col) {
                // Spreads three frames around 75: with a frame height of 20, spacing is 25 and
                // half the total width is 35, giving 40, 65 and 90. drawStageRow uses the same
                // formula so its text lines up.
                int localX = 75 + col % 3 * spacing - (totalWidth >> 1);
                GameCanvas.uiSprites[7].drawFrame(buffG, 16, 64, localX, 0);
            }
            GameCanvas.endScreen();
            needsRepaint = true;
        }
        if (n == 1) {
            int key = GameCanvas.findFirstReleasedSlot();
            // Cleared every input pass so each arrow highlight lasts only the frame of its key
            // press.
            isPrefDirty = false;
            isPrefReset = false;
            isPrefSaved = false;
            downArrowShown = false;
            // Keys 3 and 9 move the column within 0..2, keys 5 and 7 change page and reset the
            // column to 0, and each move sets the matching arrow flag.
            if (key == 3 || key == 3) {
                if (bonusTimer > 0) {
                    --bonusTimer;
                    isPrefSaved = true;
                }
            } else if (key == 9 || key == 9) {
                if (bonusTimer < 2) {
                    ++bonusTimer;
                    downArrowShown = true;
                }
            } else if (key == 5 || key == 5) {
                if (columnIndex > 0) {
                    careerRow = --columnIndex;
                    bonusTimer = 0;
                    isPrefDirty = true;
                }
            } else if (key == 7 || key == 7) {
                if (columnIndex < maxColumnIndex - 1) {
                    careerRow = ++columnIndex;
                    bonusTimer = 0;
                    isPrefReset = true;
                }
            } else if ((resourceBytes[13] < 0 || key == 13 || key == 6 || key == 6) && GameCanvas.isCellSet(careerRow, bonusTimer)) {
                if (!StringTable.isMuted(0)) {
                    StringTable.playSound(8);
                }
                int row = careerRow;
                int col = bonusTimer;
                if (GameCanvas.isCellFree(row, col)) {
                    achievedMask |= 1 << row * 3 + col;
                }
                GameCanvas.loadCarSettings();
                hintEnabled = false;
                GameCanvas.cellStates[0] = (byte)entrySize;
                GameCanvas.setLevel(28);
                GameCanvas.saveCareer();
            } else if (resourceBytes[14] < 0) {
                if (!StringTable.isMuted(0)) {
                    StringTable.playSound(9);
                }
                careerRow = 0;
                GameCanvas.setLevel(37);
            }
        }
        // The pipe evaluates both flags but the outcome matches an ordinary or: redraw if either
        // is set.
        if (n == 2 && (needsRepaint | dirty)) {
            GameCanvas.drawBackground();
            // Plain arrow frames 0 and 2 appear only when there is a page in that direction.
            if (columnIndex > 0) {
                GameCanvas.uiSprites[5].drawFrame(g, 0, 6, 64, 0);
            }
            if (columnIndex < maxColumnIndex - 1) {
                GameCanvas.uiSprites[5].drawFrame(g, 2, 122, 64, 0);
            }
            // One-based counter, e.g. "1/4" on the first of four pages.
            String strColumn = "" + (columnIndex + 1) + "/" + maxColumnIndex;
            GameCanvas.activeLayers[0].setStyle(1);
            GameCanvas.activeLayers[0].drawString(buffG, strColumn, 64, 7, 3);
            GameCanvas.drawStageRow();
            GameCanvas.drawSoftKeys(GameCanvas.isCellSet(careerRow, bonusTimer), true);
            needsRepaint = false;
        }
        if (n == 2) {
            // The pressed arrow frames 1 and 3 are drawn on top this frame, and needsRepaint makes
            // the next frame redraw the plain arrows, which ends the highlight.
            if (isPrefDirty || isPrefReset || isPrefSaved || downArrowShown) {
                needsRepaint = true;
            }
            if (isPrefDirty) {
                GameCanvas.uiSprites[5].drawFrame(g, 1, 6, 64, 0);
            }
            if (isPrefReset) {
                GameCanvas.uiSprites[5].drawFrame(g, 3, 122, 64, 0);
            }
        }
    }

    /**
     * Draws the current row: its title from the first entry's text id, then for each of the three
     * entries a highlight under the selected one, an icon label, a type label, and either a
     * frame-18 overlay or a "NEW" tag.
     */
    private static void drawStageRow() {
        GameCanvas.uiSprites[7].prepareFrame(16);
        int frameHeight = GameCanvas.uiSprites[7].getFrameHeight(16);
        int spacing = frameHeight + 5;
        int totalWidth = frameHeight * 3 + 10;
        // each stage entry takes 7 ints: [1] icon, [2] type, [6] title text id
        int rowStart = 7 * (3 * careerRow);
        int levelId = GameCanvas.attackTable[rowStart + 6];
        GameCanvas.activeLayers[0].setStyle(1);
        GameCanvas.activeLayers[0].drawText(g, StringTable.getText(levelId), 64, 19, 3);
        for (int col = 0; col < 3; ++col) {
            int tmpCol = col;
            int tmpI = 7 * (3 * careerRow + tmpCol);
            int tmpX = 75 + col % 3 * spacing - (totalWidth >> 1);
            int iconId = GameCanvas.attackTable[tmpI + 1];
            int typeId = 343;
            if (col == bonusTimer) {
                GameCanvas.uiSprites[7].drawFrame(buffG, 15, 64, tmpX, 0);
            }
            // Icon values 4, 5 and 1 choose their own text ids; every other value, including 0,
            // uses 361.
            if (iconId == 4) {
                iconId = 363;
            } else if (iconId == 5) {
                iconId = 362;
            } else if (iconId == 1) {
                iconId = 364;
            } else {
                iconId = 361;
            }
            GameCanvas.activeLayers[0].setStyle(0);
            GameCanvas.fontSprites[0].drawText(g, StringTable.getText(iconId), 64, tmpX + 6, 3);
            // Type values 0, 1 and 2 choose text ids; any other value keeps the default 343.
            switch (GameCanvas.attackTable[tmpI + 2]) {
                case 0: {
                    typeId = 342;
                    break;
                }
                case 1: {
                    typeId = 343;
                    break;
                }
                case 2: {
                    typeId = 341;
                    break;
                }
            }
            GameCanvas.activeLayers[0].setStyle(0);
            GameCanvas.fontSprites[0].drawText(g, StringTable.getText(typeId), 64, tmpX + 18, 3);
            // Entries that isCellSet rejects get the overlay and never the "NEW" tag; "NEW"
            // appears only for entries that both isCellSet and isCellFree accept.
            if (!GameCanvas.isCellSet(careerRow, col)) {
                GameCanvas.uiSprites[7].drawFrame(g, 18, 64, tmpX + (frameHeight >> 1), 0);
                continue;
            }
            if (!GameCanvas.isCellFree(careerRow, col)) continue;
            GameCanvas.activeLayers[0].setStyle(1);
            GameCanvas.fontSprites[0].drawText(g, "NEW", 105, tmpX + 12, 3);
        }
    }

    /**
     * Draws three stacked panels for row helpPage2, one per entry, each with its icon and type
     * labels and a best time or "..." placeholder.
     */
    private static void drawRowPanels() {
        // Panels are 25 high and 29 apart, starting at y = 35, 64 and 93, each with a 10-high
        // strip drawn over its top.
        int rowY = 35;
        for (int i = 0; i < 3; ++i) {
            int y = rowY;
            g.setColor(1710617);
            GameCanvas.fillClipRect(3, y, 122, 25);
            g.setColor(0);
            GameCanvas.fillClipRect(3, y, 122, 10);
            int col = i;
            int tmpI = 7 * (3 * helpPage2 + col);
            int iconId = GameCanvas.attackTable[tmpI + 1];
            int typeId = 343;
            if (iconId == 4) {
                iconId = 363;
            } else if (iconId == 5) {
                iconId = 362;
            } else if (iconId == 1) {
                iconId = 364;
            } else {
                iconId = 361;
            }
            GameCanvas.activeLayers[0].setStyle(1);
            GameCanvas.fontSprites[0].drawText(g, StringTable.getText(iconId), 96, y + 4, 3);
            switch (GameCanvas.attackTable[tmpI + 2]) {
                case 0: {
                    typeId = 342;
                    break;
                }
                case 1: {
                    typeId = 343;
                    break;
                }
                case 2: {
                    typeId = 341;
                    break;
                }
            }
            GameCanvas.activeLayers[0].setStyle(1);
            GameCanvas.fontSprites[0].drawText(g, StringTable.getText(typeId), 5, y + 4, 6);
            GameCanvas.activeLayers[0].setStyle(1);
            GameCanvas.fontSprites[0].drawText(g, StringTable.getText(398), 5, y + 18, 6);
            // A time is shown only when the entry passes isCellSet and its stored time is
            // positive.
            if (GameCanvas.isCellSet(helpPage2, col) && bestLapTimes[3 * helpPage2 + col] > 0) {
                GameCanvas.activeLayers[0].setStyle(3);
                GameCanvas.drawTime(bestLapTimes[3 * helpPage2 + col], 0, 77, y + 18, 6, false, 0);
            } else {
                GameCanvas.activeLayers[0].setStyle(3);
                GameCanvas.fontSprites[0].drawText(g, "...", 92, y + 18, 6);
            }
            rowY += 29;
        }
    }

    /**
     * Name-entry screen, driven by phase n. Phase 0 resets the text and cursor and draws the fixed
     * frames and keyboard, phase 1 moves the cursor and edits or accepts the name, and phase 2
     * redraws the cursor box, text and soft keys.
     */
    private static void handleNameEntry(int n) {
        int letterIndex;
        if (n == 0) {
            inputText = "";
            animFrame = 0;
            cursorPixelY = 28;
            columnWidth = 45;
            hudX2 = 0;
            hudY = 0;
            GameCanvas.beginScreen();
            GameCanvas.clearBackground();
            buffG.setColor(8490865);
            GameCanvas.drawRectangle(14, 3, 100, 14);
            GameCanvas.fontSprites[0].setStyle(1);
            GameCanvas.fontSprites[0].drawText(g, StringTable.getText(438), 64, 10, 3);
            GameCanvas.drawRectangle(14, 21, 100, 14);
            GameCanvas.drawRectangle(14, 43, 100, 65);
            int cellX = 0;
            int cellY = 0;
            GameCanvas.fontSprites[0].setStyle(0);
            // on-screen keyboard, six keys per row
            for (int i = 0; i < keyboardChars.length; ++i) {
                String str = "" + keyboardChars[i];
                // Wraps after six keys: key 7 lands at cellX 1, cellY 1, drawn at (46, 63).
                if (cellX >= 6) {
                    cellX = 0;
                    ++cellY;
                }
                int letterX = 34 + cellX * 12;
                int letterY = 51 + cellY * 12;
                // Space and newline have no glyph in the font, so they get sprite frames 41 and 40
                // instead of text.
                if (keyboardChars[i] == ' ') {
                    GameCanvas.uiSprites[5].drawFrame(g, 41, letterX, letterY, 0);
                } else if (keyboardChars[i] == '\n') {
                    GameCanvas.uiSprites[5].drawFrame(g, 40, letterX, letterY, 0);
                } else {
                    GameCanvas.fontSprites[0].drawText(g, str, letterX, letterY, 3);
                }
                ++cellX;
            }
            GameCanvas.endScreen();
            needsRepaint = true;
        }
        if (n == 1) {
            if (resourceBytes[13] < 0) {
                // Confirm with an empty name returns from the whole phase, so back and cursor keys
                // pressed in the same frame are ignored.
                if (inputText.length() <= 0) return;
                if (!StringTable.isMuted(0)) {
                    StringTable.playSound(8);
                }
                exitRequested = true;
                playerName = inputText;
                aiState = 0;
                aiTarget = 0;
                aiTimer = 0;
                // The starting aiDefense and aiAttack depend on hasSavedName: 3 without a saved
                // name, 2 with one.
                if (!hasSavedName) {
                    aiDefense = 3;
                    aiAttack = 3;
                } else {
                    aiDefense = 2;
                    aiAttack = 2;
                }
                GameCanvas.saveCareer();
                GameCanvas.setLevel(41);
            }
            if (resourceBytes[14] < 0) {
                if (!StringTable.isMuted(0)) {
                    StringTable.playSound(9);
                }
                GameCanvas.resetMenuCursor(0);
                GameCanvas.setLevel(12);
            }
            // Each move keeps the cursor fields in step: left or right changes animFrame by 1 and
            // the box by 12 pixels, up or down changes animFrame by 6 and the box by 12. For
            // example, hudX2 = 2 and hudY = 1 gives animFrame 8 and a box at (52, 57).
            if ((resourceBytes[7] < 0 || resourceBytes[7] < 0) && hudX2 < 5) {
                ++hudX2;
                ++animFrame;
                cursorPixelY += 12;
                needsRepaint = true;
            }
            if ((resourceBytes[5] < 0 || resourceBytes[5] < 0) && hudX2 > 0) {
                --hudX2;
                --animFrame;
                cursorPixelY -= 12;
                needsRepaint = true;
            }
            // Rows are capped at 4 and columns at 5, so animFrame stays within 0..29.
            if ((resourceBytes[9] < 0 || resourceBytes[9] < 0) && hudY < 4) {
                ++hudY;
                animFrame += 6;
                columnWidth += 12;
                needsRepaint = true;
            }
            if ((resourceBytes[3] < 0 || resourceBytes[3] < 0) && hudY > 0) {
                --hudY;
                animFrame -= 6;
                columnWidth -= 12;
                needsRepaint = true;
            }
            if (resourceBytes[6] < 0 || resourceBytes[6] < 0) {
                // Letters are appended only for indices 0..28 and only while the name is shorter
                // than 8 characters.
                if (inputText.length() < 8 && animFrame <= 28) {
                    inputText = inputText + keyboardChars[animFrame];
                }
                // key 29 deletes the last letter
                if (inputText.length() > 0 && animFrame == 29) {
                    letterIndex = inputText.length() - 1;
                    // The shared textBuffer is emptied first so earlier contents do not leak into
                    // the rebuilt name.
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(inputText);
                    textBuffer.deleteCharAt(letterIndex);
                    inputText = "" + textBuffer.toString();
                }
                needsRepaint = true;
            }
        }
        // The backdrop is restored first so the old cursor box disappears before the new one is
        // drawn.
        if (n == 2 && (needsRepaint | dirty)) {
            GameCanvas.drawBackground();
            buffG.setColor(8490865);
            GameCanvas.drawRectangle(cursorPixelY, columnWidth, 12, 12);
            GameCanvas.fontSprites[0].drawText(g, inputText, 64, 28, 3);
            GameCanvas.drawSoftKeys(inputText.length() > 0, true);
            needsRepaint = false;
        }
    }

    /**
     * Clears the middle band, from y 25 to 113, and draws the title of jumpTable[menuStep] wrapped
     * to 126 pixels and centred. A small ringed marker in the corner blinks with frameCounter.
     */
    private static void drawLevelSelect() {
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        GameCanvas.fillRectangle(0, 25, 128, 88);
        // The third field of each jumpTable entry is the text id of the title.
        levelName = StringTable.getText(jumpTable[menuStep][2]);
        GameCanvas.activeLayers[0].setStyle(0);
        GameCanvas.drawTextAligned(GameCanvas.insertLineBreaks(levelName, 0, 126), 64, 69, 3);
        // frameCounter % 12 is 6..11 in half of every 12 frames, so the marker shows for six
        // frames and hides for six.
        if (frameCounter % 12 > 5) {
            GameCanvas.activeLayers[0].setStyle(1);
            GameCanvas.fontSprites[0].drawText(buffG, "5", 119, 105, 3);
            g.setColor(16777215);
            g.drawArc(112, 97, 13, 13, 0, 360);
        }
    }

    /**
     * Throws any Throwable without declaring it: the cast to T is erased, and at a call site T is
     * inferred as RuntimeException, so checked exceptions pass the compiler. The declared return
     * type lets callers write throw rethrow(e), although the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
