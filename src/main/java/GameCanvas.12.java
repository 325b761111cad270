/*
 * Runs a full-screen game canvas whose screens share static state and split their work by the
 * argument they receive. Phase 0 builds a screen's fixed layout into the buffer and sets
 * needsRepaint, phase 1 reads keyState and advances counters or changes state, and phase 2 redraws
 * when needsRepaint or dirty is set. tick() calls updateScreen2 with phase 0 on the first tick
 * after a switch, with phases 1 and 2 every tick, and with phase 3 plus the switch when
 * isGridDirty is set. The screens here are a ranking table, a row-by-row score reveal, an
 * achievement list shown in pages, a loading title, an options list and a two-column main menu
 * that also watches two hidden key sequences.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field is static, so the screen methods and tick() share values only through these fields.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

  /**
   * Runs one frame: phase 0 only on the first tick after a switch, then phases 1 and 2, and phase
   * 3 plus the switch only when isGridDirty is set.
   */
  private void tick() {
    if(inTransition) {
      inTransition = false;
      gridStartX = 0;
      elapsedSinceStart = 0;
      // The counters are reset before phase 0 runs, so the new state starts from gridStartX 0.
      updateScreen2(0);
    }

    updateScreen2(1);
    updateScreen2(2);

    if(isGridDirty) {
      updateScreen2(3);
      isGridDirty = false;
      inTransition = true;
      // The old bestTime is kept in gridWidth and the pending gridHeight takes its place;
      // inTransition makes the next tick run phase 0 for it.
      gridWidth = bestTime;
      bestTime = gridHeight;
      gridHeight = -1;
      setState(bestTime);
    }

    gridStartX++;
    // gridStartX counts ticks since the last switch and elapsedSinceStart sums elapsedTicks over
    // the same ticks.
    elapsedSinceStart += elapsedTicks;
  }
  /**
   * Turns a zero-based place into a one-based ordinal label: 0 gives "1 st", 2 gives "3 rd" and 5
   * gives "6 th", since every value from 3 up takes "th".
   */
  private static String formatOrdinal(int i1) {
    String prefix = "";
    switch(i1) {
      case 0: return prefix + (i1 + 1) + " st";
      case 1: return prefix + (i1 + 1) + " nd";
      case 2: return prefix + (i1 + 1) + " rd";
      default: return prefix + (i1 + 1) + " th";
    }
  }
  /**
   * Results table. Difficulty 1 shows only the player, 2 shows headers without rows, 4 shows two
   * rows and other values three.
   */
  private void rankingScreen(int i1) {
    if(i1 == 0) {
      if(hintEnabled) {
        StringTable.playSound(5);
      }

      drawBackground();
      clearOverlay();
      drawHeader(41, 18);

      // The place heading is skipped for difficulty 1, where the player is the only row.
      if(difficulty != 1) {
        fontSprites[0].setPalette(0);
        drawText(formatOrdinal(bgmVolume), 64, 32, 3);
      }

      fontSprites[0].setPalette(1);
      drawText(StringTable.getString(401), 8, 54, 6);
      drawText(StringTable.getString(43), 103, 54, 3);

      if(difficulty == 1) {
        fontSprites[0].setPalette(1);
        drawText("1", 8, 64, 6);
        drawText(new StringBuffer().append(" ").append(playerName).toString(), 13, 64, 6);
        drawTime(baseTime, 0, 78, 64, 6, false, 0);
      } else if(difficulty != 2) {
        // Opponent times come from buildTimeTable for the player's one-based place and are indexed
        // by slot.
        int[] times = buildTimeTable(bgmVolume + 1);
        int count = 3;
        if(difficulty == 4) {
          count = 2;
        }

        boolean[] used = new boolean[12];
        for(int slot = 0; slot < count; slot++) {
          String label;
          String nameText;
          int timeValue;

          // The player's own row is drawn at its place in palette 1; every other slot gets a
          // random unused name from strings 406–417 in palette 0.
          if(bgmVolume == slot) {
            label = new StringBuffer().append("").append(bgmVolume + 1).toString();
            nameText = playerName;
            timeValue = baseTime;
            fontSprites[0].setPalette(1);
          } else {
            int index;
            // The rejection loop ends because at most three of the twelve names are ever taken.
            do {
              index = StringTable.randomInt(0, 11);
            } while(used[index]);

            used[index] = true;
            label = new StringBuffer().append("").append(slot + 1).toString();
            nameText = StringTable.getString(index + 406);
            timeValue = times[slot];
            fontSprites[0].setPalette(0);
          }

          // Rows are 13 px apart starting at y 64, so slots 0–2 land at 64, 77 and 90.
          int rowY = 64 + slot * 13;
          drawText(label, 8, rowY, 6);
          drawText(nameText, 18, rowY, 6);
          drawTime(timeValue, 0, 78, rowY, 6, false, 0);
        }

        // A player placed below the shown rows gets one extra row 3 px lower, e.g. y 106 when
        // three rows are shown.
        if(bgmVolume >= count) {
          String label = new StringBuffer().append("").append(bgmVolume + 1).toString();
          String nameText = playerName;
          int timeValue = baseTime;
          fontSprites[0].setPalette(1);
          int row = 64 + count * 13 + 3;
          drawText(label, 8, row, 6);
          drawText(nameText, 18, row, 6);
          drawTime(timeValue, 0, 78, row, 6, false, 0);
        }
      }

      setTransition(true, false);
      finishFrame();
      needsRepaint = true;
    }

    // Keys 6 and 13 both confirm; the screen goes to state 52 when hintEnabled is set, otherwise
    // to 48.
    if(i1 == 1 && (resourceBytes[6] < 0 || resourceBytes[13] < 0)) {
      if(hintEnabled) {
        StringTable.stopSound(5);
      }
      StringTable.playSound(8);
      if(hintEnabled) {
        setState(52);
      } else {
        setState(48);
      }
    }

    // The | operator binds tighter than &&, so this reads i1 == 2 && (needsRepaint | dirty).
    if(i1 == 2 && needsRepaint|dirty) {
      clearScreen();
      needsRepaint = false;
    }
  }
  /**
   * Score reveal: rows of collisionGrid appear one every three frames with their eventData values,
   * then the countdown runs, and only then can confirm move to state 25.
   */
  private void levelSelectScreen(int i1) {
    if(i1 == 0) {
      flags[cursorIndex] = true;
      difficulty2 = -1;

      byte savedDifficulty = difficulty3;
      int savedIndex = menuIndex;
      int savedSelection = menuSelection;

      // The three countdown fields are saved before advanceStream and put back after it, so
      // whatever it leaves in them is discarded.
      advanceStream();

      difficulty3 = savedDifficulty;
      menuIndex = savedIndex;
      menuSelection = savedSelection;

      StringTable.playSound(-1);
      drawBackground();
      clearOverlay();
      drawScore();
      drawHeader(41, 18);
      fontSprites[0].setPalette(0);
      drawText(formatOrdinal(bgmVolume), 64, 32, 3);
      finishFrame();
      needsRepaint = true;
    }

    if(i1 == 1) {
      // Counting starts only after every row plus one more three-frame step has shown. Each frame
      // moves one unit from menuSelection into menuIndex, e.g. menuIndex 4 with step 5 becomes 5,
      // then wraps to 0 and difficulty3 rises by one.
      if(animTicks / 3 >= collisionGrid.length + 1 && menuSelection > 0 && difficulty3 < dataOut.length) {
        if(--menuSelection >= 0) {
          menuIndex++;
        } else {
          menuIndex += 1 + menuSelection;
        }

        byte step = dataOut[difficulty3];
        if(menuIndex >= step) {
          if(difficulty3 < dataOut.length) {
            menuIndex -= step;
            difficulty3++;
            for(int i2 = 0; i2 < animationFrames.length; i2++) {}
          } else {
            menuIndex = dataOut[dataOut.length - 1];
            menuSelection = 0;
          }
        }
      }

      // Running off the end of dataOut stops the countdown.
      if(difficulty3 >= dataOut.length) {
        menuSelection = 0;
      }

      // Confirm is ignored until all rows are shown and the countdown has reached zero.
      if((resourceBytes[6] < 0 || resourceBytes[13] < 0) && (animTicks / 3 >= collisionGrid.length + 1 && menuSelection <= 0)) {
        StringTable.playSound(8);
        setState(25);
      }
    }

    if(i1 == 2) {
      // A full redraw also restarts the reveal, because animTicks goes back to 0.
      if(needsRepaint|dirty) {
        clearScreen();
        animTicks = 0;
        needsRepaint = false;
      }

      int row;
      // Phase 2 runs every frame, but difficulty2 makes each row paint once; e.g. animTicks 7
      // gives row 2, drawn at y 64.
      if((row = animTicks / 3) < collisionGrid.length && difficulty2 != row) {
        difficulty2 = (byte)row;
        g.setColor(0);
        // Clears a 9 px band behind the row before drawing into it.
        g.fillRect(5, 40 + row * 12 - 2, 118, 9);

        // Rows whose text id is 48 are set in palette 1.
        if(collisionGrid[row][0] == 48) {
          fontSprites[0].setPalette(1);
        } else {
          fontSprites[0].setPalette(0);
        }

        drawTextById(collisionGrid[row][0], 18, 40 + row * 12, 20);
        fontSprites[0].setPalette(1);
        // Column 2 of a collisionGrid row picks which eventData counter that row shows.
        drawNumber(eventData[collisionGrid[row][2]], 309, 0, 0, 110, 40 + row * 12, 24);
      }

      // The transition starts only once the reveal has passed the last row and the countdown is
      // done.
      if(row >= collisionGrid.length + 1 && menuSelection <= 0) {
        setTransition(true, false);
      }

      animTicks++;
    }
  }
  /**
   * Result screen. Phase 0 picks the next state, applies car unlocks and records and saves newly
   * met achievements, phase 1 runs the countdown and pages on confirm, and phase 2 draws up to
   * three achievements per page.
   */
  private void unlockScreen(int i1) {
    if(i1 == 0) {
      difficulty2 = -1;
      currentLevelIndex = 0;
      difficulty2 = -1;
      gridEndY = 0;

      byte savedDifficulty = difficulty3;
      int savedIndex = menuIndex;
      int savedSelection = menuSelection;

      advanceStream();

      difficulty3 = savedDifficulty;
      menuIndex = savedIndex;
      menuSelection = savedSelection;

      // With hasItems the screen always goes on to state 12; otherwise unlocks are applied and the
      // exit is state 26 or 48.
      if(hasItems) {
        nextScreen = 12;
      } else {
        hintEnabled = crashed;
        // Car index 2 sets unlock flag 1, 5 sets flag 2, and 8 sets both 3 and 4; e.g. careerRow 2
        // and careerCol 2 give 8.
        int carIndex = 3 * careerRow + comboStreak;
        String message = new StringBuffer().append("private static void UnlockCar(int ").append(carIndex).append(")").toString();
        System.out.println(message);
        if(carIndex == 2) {
          setUnlockFlag(1);
        } else if(carIndex == 5) {
          setUnlockFlag(2);
        } else if(carIndex == 8) {
          setUnlockFlag(3);
          setUnlockFlag(4);
        }
        setHintMode(hintEnabled);

        if(debugMode || hasItemA) {
          nextScreen = 26;
        } else {
          nextScreen = 48;
        }
      }

      StringTable.playSound(-1);
      gridBlocked = new boolean[19];
      int anyBlocked = 0;

      // All 19 achievements are checked, and saveCareer runs once if any of them passed.
      for(int cell = 0; cell < 19; cell++) {
        if(checkAchievement(cell)) {
          anyBlocked = 1;
          gridBlocked[cell] = true;
        }
      }

      if(anyBlocked != 0) {
        saveCareer();
      }

      drawBackground();
      clearOverlay();
      drawScore();

      uiSprites[5].drawFrame(buffG, 23, 64, 42, 0);
      activeLayers[0].setPalette(0);
      drawText(formatOrdinal(bgmVolume), 72, 26, 3);
      uiSprites[5].drawFrame(buffG, 31, 66, 32, 0);

      setTransition(true, false);
      finishFrame();
      needsRepaint = true;
    }

    if(i1 == 1) {
      // Same per-frame countdown as the reveal, but it runs from the first frame without waiting
      // for rows.
      if(--menuSelection >= 0) {
        menuIndex++;
      } else {
        menuIndex += 1 + menuSelection;
      }

      byte step = dataOut[difficulty3];
      if(menuIndex >= step) {
        if(difficulty3 < dataOut.length) {
          menuIndex -= step;
          difficulty3++;
          for(int i2 = 0; i2 < animationFrames.length; i2++) {}
        } else {
          menuIndex = dataOut[dataOut.length - 1];
          menuSelection = 0;
        }
      }

      if(difficulty3 >= dataOut.length) {
        menuSelection = 0;
      }

      if((resourceBytes[6] < 0 || resourceBytes[13] < 0) && menuSelection <= 0) {
        StringTable.playSound(8);
        // While bonusTimer marks a further page, confirm only redraws. The last page releases the
        // screen's image, graphics and flags and moves to nextScreen.
        if(gridEndY > 0) {
          needsRepaint = true;
        } else {
          backgroundImage = null;
          overlayGraphics = null;
          gridBlocked = null;
          setState(nextScreen);
        }
      }
    }

    if(i1 == 2 && (needsRepaint|dirty)) {
      clearScreen();

      int y = 52;
      // The value of eventData[9] heads the list.
      fontSprites[0].drawString(buffG, String.valueOf(eventData[9]), 62, 45, 3);

      // Shows at most three entries per page, continuing from where the last page stopped
      int shownCount = 0;
      int startRow = gridEndY;
      gridEndY = 0;

      for(int row = startRow; row < 19; row++) {
        if(gridBlocked[row]) {
          if(++shownCount > 3) {
            // Reaching a fourth entry stores its row for the next page; e.g. with entries at rows
            // 1, 4, 6 and 10, this page draws 1, 4 and 6 at y 52, 74 and 96, and bonusTimer
            // becomes 10.
            gridEndY = row;
            break;
          }

          g.setColor(7566195);
          g.fillRect(0, y, 128, 20);

          uiSprites[5].drawFrame(buffG, 13, 6, y + 10, 0);

          // Achievement text is fitted to 98 px before it is drawn beside its icon.
          String text = activeLayers[0].fitText(StringTable.getString(getTextId(row)), 98);
          activeLayers[0].drawTextBlock(buffG, text, 70, y + 10, 3);
          y += 22;
        }
      }

      needsRepaint = false;
    }
  }
  /**
   * Loading title: phase 1 calls runStep once per frame until it returns false, then waits for key
   * 6. Phase 2 shows a progress bar while loading and a blinking prompt afterwards.
   */
  private static void titleScreen(int i1) {
    if(i1 == 0) {
      currentLevelIndex = 0;
      drawBackground();
      clearOverlay();

      uiSprites[5].drawFrame(g, 11, 64, 12, 0);
      fontSprites[0].setPalette(1);
      activeLayers[0].drawString(buffG, subtitleText, 64, 12, 3);
      uiSprites[5].drawFrame(g, 11, 64, 32, 0);
      fontSprites[0].setPalette(0);
      fontSprites[0].drawString(g, titleText, 64, 32, 3);
      uiSprites[5].drawFrame(g, 12, 64, 77, 0);
      drawRectangle(fontSprites[0].wrapText(footerText, -1, -1, 118), 64, 77, 3);

      finishFrame();
      needsRepaint = true;
    }

    if(i1 == 1) {
      if(currentLevelIndex == 0) {
        // beginLoading runs only on the first frame, while loadIndex is still 0 from phase 0.
        beginLoading();
      }

      if(!confirmed) {
        // loadIndex is both the step number passed to runStep and the value the progress bar
        // draws.
        if(!runStep(currentLevelIndex++)) {
          confirmed = true;
        }
      } else if(resourceBytes[6] < 0) {
        StringTable.playSound(8);
        try {
          // Pauses this thread for 600 ms before the switch; an interrupt during the pause is
          // ignored.
          Thread.sleep(600L);
        } catch(Exception ex) {}

        backgroundImage = null;
        overlayGraphics = null;
        setState(43);

        // The eventData counters are zeroed as the screen is left, so the next run starts from
        // zero.
        for(int i = 0; i < eventData.length; i++) {
          eventData[i] = 0;
        }
      }
    }

    if(i1 == 2) {
      clearScreen();
      // Parsed as (!confirmed) | dirty.
      if(!confirmed|dirty) {
        drawProgressBar(2, 123, currentLevelIndex);
      }

      // The prompt shows while the low nine bits of keyState2 are 0–255, which is half of every
      // 512-count cycle, so it blinks.
      if(confirmed && (lastFrameTime & 511L) <= 255L) {
        activeLayers[0].setPalette(1);
        drawTextById(23, 64, 123, 33);
      }
    }
  }
  /**
   * Options list: phase 1 handles back and selection, and phase 2 centres the entries vertically
   * with arrows above and below.
   */
  private void optionsScreen(int i1) {
    if(i1 == 0) {
      cursorLevels[cursorIndex] = 0;
      if(!isSmallScreen) {
        cursorLevels[cursorIndex] = 0;
      }

      drawBackground();
      clearOverlay();
      drawHeader(35, 7);
      setTransition(true, true);
      finishFrame();
      needsRepaint = true;
    }

    if(i1 == 1) {
      if(dirty) {
        cursorLevels[cursorIndex] = 1;
      }

      if(resourceBytes[14] < 0) {
        StringTable.playSound(9);
        setState(31);

      } else if(isIndexInRange(cursorIndex, menuCodes.length)) {
        StringTable.playSound(8);

        int option = cursorLevels[cursorIndex];
        // On larger screens the first entry maps to case 1, so case 0 is reached only when
        // isSmallScreen is set.
        if(!isSmallScreen) {
          option++;
        }

        switch(option) {
          case 0:
            String appProperty;
            if(!(appProperty = ((MIDlet)GloftGT2M.instance).getAppProperty("URL-SUPPORT")).toLowerCase().startsWith("http://")) {
              new StringBuffer().append("http://").append(appProperty);
            }

            // Starts a Loader and waits a second, ignoring any exception, then clears hintShown
            // and finished and returns to state 0.
            try {
              new Loader().start();
              Thread.sleep(1000L);
            } catch(Exception ex) {}

            crashed = false;
            finished = false;
            setState(0);
            break;
          case 1:
            setState(31);
            break;
          case 2:
            // Pager.page is reset so state 33 opens at page 0.
            Pager.page = 0;
            setState(33);
            break;
          case 3:
            // In demo mode this entry goes to state 33 instead of 47.
            if(!demoMode) {
              setState(47);
            } else {
              setState(33);
            }
            break;
          case 4:
            setState(33);
            break;
          case 5:
            setState(33);
            break;
        }
      }
    }

    if(i1 == 2) {
      if(needsRepaint|dirty) {
        clearScreen();
        // Arrows appear only when there are entries above or below the cursor.
        if(cursorLevels[cursorIndex] > 0) {
          uiSprites[5].drawFrame(g, 4, 64, 18, 0);
        }

        if(cursorLevels[cursorIndex] < menuCodes.length - 1) {
          uiSprites[5].drawFrame(g, 6, 64, 120, 0);
        }

        int spacing = 15;
        if(isSmallScreen) {
          spacing -= 2;
        }

        // Centres the list: with four entries and spacing 15, startY is (128 - 75 + 30) >> 1 = 41,
        // and rows are centred at 47, 62, 77 and 92.
        int startY = (128 - spacing * (menuCodes.length + 1) + 30) >> 1;
        if(isSmallScreen) {
          startY -= 2;
        }

        for(int k = 0; k < menuCodes.length; k++) {
          if(k == cursorLevels[cursorIndex]) {
            moveCursor(startY + spacing * k + spacing / 2 - 1);
            drawCursorAt(cursorX, cursorY2);
          }

          int optionId;
          // In demo mode, entry code 5 shows text 52 instead.
          if(demoMode && menuCodes[k] == 5) {
            optionId = 52;
          } else {
            optionId = menuCodes[k];
          }

          activeLayers[0].setPalette(0);
          drawTextById(optionId, 63, startY + spacing * k + spacing / 2 - 1, 3);
        }

        StringTable.flush();
        needsRepaint = false;
      }

      // While upHighlight or bonusActive is set, the list is redrawn every frame and the pressed
      // arrow frames 5 and 7 are drawn over the normal frames 4 and 6.
      if(hintShown || bonusActive) {
        needsRepaint = true;
      }

      if(hintShown) {
        uiSprites[5].drawFrame(g, 5, 64, 18, 0);
      }

      if(bonusActive) {
        uiSprites[5].drawFrame(g, 7, 64, 120, 0);
      }
    }
  }
  /**
   * Main menu: a two-column grid of icons plus full-width text entries, with cellSize as the
   * selection.
   */
  private static void mainMenuScreen(int i1) {
    if(i1 == 0) {
      // Coming from state 8 plays sound 0 and resets the selection and progress.
      if(cursorY == 8) {
        StringTable.playSound(0);
      }

      if(cursorY == 8) {
        cellSize = 0;
        resetProgress(0);
      }

      cursorLevels[cursorIndex] = 0;
      drawBackground();

      clearOverlay();
      sprites[7].drawFrame(g, 0, 8, -9, 0);
      fontSprites[0].setPalette(0);

      int posX = 32;
      int posY = 50;
      // Restricted devices draw one frame fewer.
      int itemCount = cellIndex.length;
      if(Device.isRestricted()) {
        itemCount--;
      }

      // Columns alternate, with x switching between 32 and 128 - 32 - 2 = 94, and every even index
      // starts a new row 35 px lower: (32,50), (94,50), (32,85) and so on.
      for(int i = 0; i < itemCount; i++) {
        if(i != 0) {
          if(i % 2 == 0) {
            posX = 32;
            posY += 35;
          } else {
            posX = 128 - posX - 2;
          }
        }

        uiSprites[5].drawFrame(g, 34, posX, posY, 0);
      }

      setTransition(true, true);
      finishFrame();

      if(menuCache == null) {
        resetOwnedCounts();
      }

      needsRepaint = true;
    }

    if(i1 == 1) {
      // Key sequences: the first toggles entry into the second, which unlocks everything
      if(resourceBytes[buttonIds[elapsedTicks2]] < 0) {
        elapsedTicks2++;
      } else if(anyKeyReleased()) {
        elapsedTicks2 = 0;
      }

      if(elapsedTicks2 == buttonIds.length) {
        elapsedTicks2 = 0;
        gameOver3 = !gameOver3;
      }

      if(gameOver3) {
        // Matching all of colOffsets marks every cell in columns 0–3 and rows 0–2, sets the unlock
        // flag of each mapGrid row and saves.
        if(resourceBytes[colOffsets[checkpointIndex]] < 0) {
          checkpointIndex++;
        } else if(anyKeyReleased()) {
          checkpointIndex = 0;
        }

        if(checkpointIndex == colOffsets.length) {
          checkpointIndex = 0;
          for(int col = 0; col < 4; col++) {
            markFlag(col, false);
            for(int row = 0; row < 3; row++) {
              markCell(col, row);
            }
          }

          int[][] rows = mapGrid;
          for(int i = 0; i < rows.length; i++) {
            if(!hasUnlockFlag(rows[i][0])) {
              setUnlockFlag(rows[i][0]);
            }
          }

          saveCareer();
        }
      }

      int key = findFirstReleasedSlot();
      // Holding 13, or releasing 13 or 6, selects the current entry; any other release moves the
      // selection.
      if(resourceBytes[13] >= 0 && key != 13 && key != 6 && key != 6) {
        // Key 3 moves back a row: entries 2 and 3 go up by two, and entries past 3 go up by one.
        if(key != 3 && key != 3) {
          // Key 9 moves forward: 0 and 1 jump by two, 2 jumps to 4 and 3 or more step by one, the
          // last two only if the target lies within cellIndex.
          if(key != 9 && key != 9) {
            if(key != 5 && key != 5) {
              if(key != 7 && key != 7) {
                if(key == 14) {
                  if(!StringTable.isPlaying(0)) {
                    StringTable.playSound(8);
                  }

                  setState(46);
                }
              } else {
                // Key 7 steps forward up to entry 3, or 4 on restricted devices; key 5 steps back
                // down to 0.
                int limit = 3;
                if(Device.isRestricted()) {
                  limit++;
                }

                if(cellSize < limit) {
                  cellSize++;
                  needsRepaint = true;
                }
              }
            } else if(cellSize > 0) {
              cellSize--;
              needsRepaint = true;
            }
          } else if(cellSize < 2) {
            cellSize += 2;
            needsRepaint = true;
          } else if(cellSize >= 3 && cellSize + 1 < cellIndex.length) {
            cellSize++;
            needsRepaint = true;
          } else if(cellSize == 2 && cellSize + 2 < cellIndex.length) {
            cellSize += 2;
            needsRepaint = true;
          }
        } else if(cellSize >= 2 && cellSize <= 3) {
          cellSize -= 2;
          needsRepaint = true;
        } else if(cellSize > 3) {
          cellSize--;
          needsRepaint = true;
        }
      } else if(cellSize == 0) {
        if(!StringTable.isPlaying(0)) {
          StringTable.playSound(8);
        }

        setState(56);
      } else {
        selectItem(cellSize);
      }
    }

    if(i1 == 2) {
      if(needsRepaint|dirty) {
        clearScreen();

        int posX = 32;
        int posY = 50;
        for(int i = 0; i < cellIndex.length; i++) {
          if(i != 0) {
            if(i % 2 == 0) {
              posX = 32;
              posY += 35;
            } else {
              posX = 128 - posX - 2;
            }
          }

          // Entries whose cellIndex is 8 or 9 are drawn as text rather than an icon and get no
          // highlight frame; the selected one uses palette 1 instead.
          if(i == cellSize && cellIndex[i] != 8 && cellIndex[i] != 9) {
            uiSprites[5].drawFrame(g, 35, posX, posY, 0);
          }

          if(cellIndex[i] != 8 && cellIndex[i] != 9) {
            uiSprites[5].drawFrame(g, actionCodes[i], posX, posY - 6, 0);
            activeLayers[0].setPalette(0);

            String label = StringTable.getString(cellIndex[i]);
            int labelY = posY + 8;
            int textX = posX;
            String text = label;
            buffG.setColor(16777215);

            activeLayers[0].setPalette(0);
            activeLayers[0].drawString(buffG, text, textX, labelY, 3);
          } else {
            // Text entries sit at posY - 10, and id 9 sits a further 10 px lower.
            int labelY = posY - 17 + 7;
            if(cellIndex[i] == 9) {
              labelY += 10;
            }

            if(i == cellSize) {
              activeLayers[0].setPalette(1);
            } else {
              activeLayers[0].setPalette(3);
            }

            activeLayers[0].drawString(buffG, StringTable.getString(cellIndex[i]), 64, labelY, 3);
          }
        }
      }

      // Cleared even when nothing was redrawn.
      needsRepaint = false;
    }
  }
}
