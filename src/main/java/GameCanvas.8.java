/*
 * Runs the static state of a racing game on a Nokia FullCanvas: it queues track objects for
 * drawing, resets the race and camera, and drives menus and option dialogs from key input. Road
 * objects go into per-segment draw lists, each sorted by depth, and some also go into collision
 * lists. Menus move through commandTable with a stack of row indexes kept in menuTargets and
 * cursorIndex. checkInput changes the per-slot values in cursorLevels and sets four direction
 * flags that drawOptionRow reads right after the call. A key counts as pressed when its keyState
 * entry is negative, and each beginOffscreen call must be followed by endOffscreen before drawing
 * to the screen again.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

  /**
   * Adds an active object to the draw list of its segment, counted from the first visible segment.
   * Relative segments 0 to 4 are always taken, and segment 5 is taken only when the object's depth
   * is less than cameraZ. An object is left out of the draw list when that list is full, but it
   * still goes into the collision list when its type is 0 or 4.
   */
  private static void queueObject(Car obj) {
    if (!obj.active) {
      return;
    }
    int rel;
    // A segment behind visibleSegments[0] wraps around the track of entryCount2 segments: with
    // visibleSegments[0]=98, segment 2 and entryCount2=100, rel is -96+100=4.
    if ((rel = obj.segment - aiOffsets[0]) < 0) {
      rel += entryCount2;
    }
    if ((rel < 5 || rel == 5 && obj.depth < cameraZ) && obj.isVisible(rel)) {
      int count = cellCounts2[rel];
      Car[] list = cellLists[rel];
      int pos = 0;
      // each segment's list stays ordered by descending depth
      if (count < list.length) {
        // Stops at the first entry that is strictly shallower, so an object with a depth equal to
        // earlier entries goes after them.
        for (; pos < count && list[pos].depth >= obj.depth; pos++) {}
        // Moves the tail right by one to open slot pos. This stays in bounds because count <
        // list.length was checked above.
        for (; count > pos; count--) {
          list[count] = list[count - 1];
        }
        list[pos] = obj;
        cellCounts2[rel]++;
      }
      if (obj.type == 0 || obj.type == 4) {
        cellsB[rel][cellDirty[rel]] = obj;
        cellDirty[rel]++;
      }
    }
  }

  /**
   * Sets the whole race back to its start state: flags, opponents, the player, the camera, the
   * racer count, lives, score and per-racer stats.
   */
  private static void resetRace() {
    hasPalette = false;
    cursorPosition = 0;
    cameraY2 = 75;
    bulletX = 1100;
    arcY = 0;
    crashed = false;
    finished = false;
    pngWidth = 0;
    for (int i = 0; i < 2; i++) {
      bgmTracks[i].active = false;
    }
    if (hasRival) {
      nextBgm.active = false;
    }
    player.place(0, entryCount2 - 1, 1023, 0);
    player.speed = 0;
    Car.currentLap = 1;
    player.active = true;
    Car.leaderIndex = -1;
    bulletSpeed = 0;
    baseHeight = 0;
    currentSegment = player.segment;
    // The camera sits 640 depth units behind the player. A negative result borrows from the
    // previous segment, so a depth of 300 gives -340, then 684 one segment back, and segment 0
    // wraps to entryCount2-1.
    cameraZ = player.depth - 640;
    cameraX = player.lateral;
    lateralSpeed = 0;
    screenWidth = 0;
    hintCount = 0;
    if (cameraZ < 0) {
      cameraZ += 1024;
      if (--currentSegment < 0) {
        currentSegment += entryCount2;
      }
    }
    horizonY = 68;
    bonusPoints = bonusBase / 4;
    sfxStopIndex = 0;
    cameraX = player.lateral;
    if (hasRival) {
      Car.placeRival();
    }
    // Difficulty 4 gives 1 racer, difficulty 1 gives none, difficulty 2 gives stageIds.length (3),
    // and any other value uses activeLayer.
    if (difficulty == 4) {
      bgmVolume = 1;
    } else if (difficulty == 1) {
      bgmVolume = 0;
    } else if (difficulty == 2) {
      bgmVolume = bonusCounts.length;
    } else {
      bgmVolume = activeLayer;
    }
    lastTick = 0L;
    segmentCount = 3;
    for (int i = 0; i < eventData.length; i++) {
      eventData[i] = 0;
    }
    speedReadout = 0;
    // Only difficulty 4 sets a time limit. Demo mode below overrides every lives setting with a
    // single life.
    if (difficulty == 4) {
      finishSegment = 80;
      segmentCount = 3;
    } else if (difficulty == 1) {
      segmentCount = 3;
    }
    if (demoMode) {
      segmentCount = 1;
    }
    projectileCount = 0;
    hudX = 25;
    Car.resetAll();
    cursor = 0;
    isFiring = false;
    cameraShake = 0;
    // Keeps the racer count from the start so later code can compare against it.
    comboCount = bgmVolume;
    pendingCount = 1024;
    bulletY = 0;
    motionTimer = 0;
    heightOffset = 0;
    Car.overtakes = 0;
    Car.collisions = 0;
    // The first three racers get a base of 30*baseSpeed>>7 and the others 20*baseSpeed>>7; with
    // baseSpeed 128 that gives 30 and 20. Column 0 copies column 1, and column 2 holds the racer's
    // index.
    for (int i = 0; i < activeLayer; i++) {
      if (i < 3) {
        Car.racerStats[i][1] = 30 * Car.baseSpeed >> 7;
      } else {
        Car.racerStats[i][1] = 20 * Car.baseSpeed >> 7;
      }
      Car.racerStats[i][0] = Car.racerStats[i][1];
      Car.racerStats[i][2] = i;
    }
    helpPage = -1;
    bonusValue = -1;
  }

  /**
   * Puts the camera behind the player in the same way resetRace does, leaving race state alone. It
   * wraps back a segment when player.depth is under 640.
   */
  private static void resetCamera() {
    bulletSpeed = 0;
    baseHeight = 0;
    currentSegment = player.segment;
    cameraZ = player.depth - 640;
    cameraX = player.lateral;
    lateralSpeed = 0;
    screenWidth = 0;
    hintCount = 0;
    if (cameraZ < 0) {
      cameraZ += 1024;
      if (--currentSegment < 0) {
        currentSegment += entryCount2;
      }
    }
  }

  /**
   * Clears the cursor values and change flags of all 10 slots and empties the command stack.
   * hasSelection is set to true so the select keys end the next checkInput call.
   */
  private static void resetMenu(int menu) {
    for (int i = 0; i < 10; i++) {
      cursorLevels[i] = 0;
      flags[i] = false;
    }
    cursorIndex = 0;
    cursorOffset = 0;
    hasSelection = true;
  }

  private static void clearBuffer() {
    // Fills the whole 128x128 buffer with colour 0.
    buffG.setColor(0);
    buffG.fillRect(0, 0, 128, 128);
  }

  private static void drawHeading(int textId, int y) {
    // Headings use frame 1 of the first text layer, drawn at x 64, the middle of the 128-pixel
    // width.
    activeLayers[0].setFrame(1);
    drawTextById(textId, 64, y, 3);
  }

  /**
   * Follows the target of the chosen slot from the current commandTable row. Column slotIndex+3
   * holds the next row, or -1 to go back one level, and column 0 of that row holds the state to
   * enter. For example, with cursorOffset 2 and slot 1, next is commandTable[2][4]; row 2 is
   * pushed onto menuTargets and cursorIndex goes up by one.
   */
  private static void handleCommand(int slotIndex) {
    // When StringTable.isLoaded(0) is false, text set 8 is selected before the new state is
    // entered.
    if (!StringTable.isLoaded(0)) {
      StringTable.setTextSet(8);
    }
    int next;
    if ((next = commandTable[cursorOffset][slotIndex + 3]) == -1) {
      popCommand();
      return;
    }
    int code = commandTable[next][0];
    // The current row is pushed before the state changes, so popCommand can come back to it.
    menuTargets[cursorIndex] = cursorOffset;
    // Code 41 is handled here. With aiDefense of 3 or more, the event is played at most once
    // (isAiVisible guards it) and state 37 follows. Otherwise the crash and finish flags are set
    // and state 41 follows.
    if (code == 41) {
      hasItems = false;
      if (aiDefense >= 3) {
        if (!isAiVisible) {
          isAiHidden = true;
          // isAiHidden is true only while playEvent runs.
          playEvent(eventSeen);
          isAiHidden = false;
          if (isAiLocked) {
            // levelStars keeps four entries per group, so aiGroup 2 writes index 8.
            int base = 4 * aiGroup;
            levelStars[base] = 2;
            levelTime = 0;
          }
          isAiVisible = true;
        }
        setState(37);
      } else {
        // hasItems was just cleared, so only demoMode decides gameOver here.
        if (!hasItems && !demoMode) {
          gameOver = true;
        }
        crashed = true;
        running = true;
        finished = true;
        hintEnabled = crashed;
        setState(41);
      }
    } else {
      setState(code);
    }
    cursorOffset = next;
    cursorIndex++;
  }

  /**
   * Pops the menu stack and does nothing at the root. It re-enters the state of the row that the
   * restored row's first slot (column 3) points to.
   */
  private static void popCommand() {
    if (cursorIndex > 0) {
      cursorIndex--;
      cursorOffset = menuTargets[cursorIndex];
      hasSelection = true;
      int slot = commandTable[cursorOffset][3];
      setState(commandTable[slot][0]);
    }
  }

  /**
   * Lets only the left (3) and right (9) keys change the value, with no wrap-around.
   */
  private static boolean checkOption(int a, int b) {
    return checkInput(a, b, 3, 9, 0, 0, false);
  }

  /**
   * Returns true at once when selection is allowed and key 6 or 13 is pressed. Otherwise it moves
   * cursorLevels[slot] within 0..count-1 and returns false. Each direction argument turns its key
   * on only when it equals that key's index.
   */
  private static boolean checkInput(int slot, int count, int left, int right, int up, int down, boolean wrapAround) {
    // The flags are cleared first, so afterwards they show only the movements made by this call.
    hintShown = false;
    bonusActive = false;
    fastForward = false;
    cameraLocked = false;

    if (hasSelection && (resourceBytes[6] < 0 || resourceBytes[13] < 0)) {
      return true;
    } else {
      if ((left == 3 || left == 3)
          && (resourceBytes[3] < 0 || resourceBytes[3] < 0)) {
        // At 0 the value wraps to count-1 only when wrapAround is set; otherwise it stays, and
        // leftTriggered stays false.
        if (cursorLevels[slot] == 0) {
          if (wrapAround) {
            cursorLevels[slot] = count - 1;
            flags[slot] = true;
            hintShown = true;
          }
        } else {
          cursorLevels[slot]--;
          flags[slot] = true;
          hintShown = true;
        }
      }

      if ((up == 5 || up == 5)
          && (resourceBytes[5] < 0 || resourceBytes[5] < 0)) {
        if (cursorLevels[slot] == 0) {
          if (wrapAround) {
            cursorLevels[slot] = count - 1;
            flags[slot] = true;
            fastForward = true;
          }
        } else {
          cursorLevels[slot]--;
          flags[slot] = true;
          fastForward = true;
        }
      }

      if ((right == 9 || right == 9)
          && (resourceBytes[9] < 0 || resourceBytes[9] < 0)) {
        // At the top the value wraps to 0 only with wrapAround. With count 2, level 1 and no wrap,
        // pressing right changes nothing.
        if (cursorLevels[slot] == count - 1) {
          if (wrapAround) {
            cursorLevels[slot] = 0;
            flags[slot] = true;
            bonusActive = true;
          }
        } else {
          cursorLevels[slot]++;
          flags[slot] = true;
          bonusActive = true;
        }
      }

      if ((down == 7 || down == 7)
          && (resourceBytes[7] < 0 || resourceBytes[7] < 0)) {
        if (cursorLevels[slot] == count - 1) {
          if (wrapAround) {
            cursorLevels[slot] = 0;
            flags[slot] = true;
            cameraLocked = true;
          }
        } else {
          cursorLevels[slot]++;
          flags[slot] = true;
          cameraLocked = true;
        }
      }

      return false;
    }
  }

  private static void drawSelector(boolean a, boolean b) {
    int activeSlots;
    // Frame 2 is used when bestTime is 12, otherwise frame 1, drawn at (128,128). Flag a draws
    // frame 0 at (0,128).
    if (b) {
      if (bestTime == 12) {
        activeSlots = 2;
      } else {
        activeSlots = 1;
      }

      uiSprites[6].paint(g, activeSlots, 128, 128, 0);
    }

    if (a) {
      uiSprites[6].paint(g, 0, 0, 128, 0);
    }
  }

  private static void drawFullImage() {
    // Loads image 0 from resource "/5" each time it is needed and releases the reference right
    // after drawing it, so no copy stays in memory between calls.
    if (backgroundImage2 == null) {
      try {
        StringTable.open("/5");
        backgroundImage2 = StringTable.loadImage(0);
        StringTable.close();
      } catch (Exception e) {}
    }
    g.drawImage(backgroundImage2, 0, 0, 0);
    backgroundImage2 = null;
  }

  private static void setCursor(int x, int y) {
    cursorX = x;
    cursorY2 = y;
  }

  private static void setCursorRow(int y) {
    cursorX = 64;
    cursorY2 = y;
  }

  private static boolean toggleMenu(int menu) {
    boolean changed = false;
    if (menu == 0) {
      if (resourceBytes[6] < 0 || resourceBytes[13] < 0) {
        // Switches currentScreen between 0 and 1, for example (1+1)%2 = 0.
        currentScreen = (currentScreen + 1) % 2;
        changed = true;
      }

      if (changed) {
        // Screen 0 clears the text set. Screen 1 loads set 0 when bestTime is 15, otherwise set 7.
        if (currentScreen == 0) {
          StringTable.clearTextSet();
        } else if (bestTime == 15) {
          StringTable.clearTextSet();
          StringTable.setTextSet(0);
        } else {
          StringTable.clearTextSet();
          StringTable.setTextSet(7);
        }
      }
    } else if (menu == 1) {
      if (resourceBytes[6] < 0 || resourceBytes[13] < 0) {
        isPlaying = !isPlaying;
        changed = true;
      }

      if (changed && isPlaying) {
        StringTable.clearTextSet();
        StringTable.setTextSet(8);
      }
    } else if (menu == 2) {
      // Menu 2 only moves to state 36. It leaves changed false, so no save happens.
      if ((resourceBytes[6] < 0 || resourceBytes[13] < 0) && bestTime == 47) {
        StringTable.setTextSet(8);
        setState(36);
      }
    }

    // The career is saved only when menu 0 or 1 actually changed something.
    if (changed) {
      saveCareer();
    }

    return changed;
  }

  private static void beginOffscreen() {
    // The 128x128 offscreen image and its Graphics are created once and then reused.
    if (backgroundImage == null) {
      backgroundImage = Image.createImage(128, 128);
      overlayGraphics = backgroundImage.getGraphics();
    }

    // The current screen Graphics is kept in bufferGraphics2 so endOffscreen can restore it. A
    // second begin before the end would overwrite it with the offscreen Graphics.
    bufferGraphics2 = g;
    g = buffG = overlayGraphics;
  }

  private static void endOffscreen() {
    g = buffG = bufferGraphics2;
    bufferGraphics2 = null;
  }

  private static void drawOffscreen() {
    // Draws the saved background, and only once one has been made.
    if (backgroundImage != null) {
      g.drawImage(backgroundImage, 0, 0, 0);
    }
  }

  private static void drawIcon(int x, int y) {
    try {
      // uiSprites[5] is loaded from "/11" the first time it is needed; frame 15 is the cursor
      // icon.
      if (uiSprites[5] == null) {
        StringTable.open("/11");
        uiSprites[5] = loadSprite(5, true);
        StringTable.close();
      }
    } catch (Exception e) {}
    uiSprites[5].paint(g, 15, x, y, 0);
  }

  /**
   * Shows a message with an optional two-choice selector and returns true when the player
   * confirms. When running is set, the background is built offscreen once, and it is redrawn only
   * when needsUpdate is set.
   */
  private static boolean drawOptionRow(int textId, int slotIndex, boolean allowAdjust) {
    int rowY = 81;
    // When running, the starting choice is 1 if bestTime is 22 and 0 otherwise. When only dirty is
    // set, the choice goes back to 0 unless bestTime is 22.
    if (running) {
      if (bestTime == 22) {
        cursorLevels[slotIndex] = 1;
      } else {
        cursorLevels[slotIndex] = 0;
      }
    } else if (dirty) {
      if (bestTime != 22) {
        cursorLevels[slotIndex] = 0;
      }
    }

    if (running) {
      beginOffscreen();
      clearBuffer();
      if (bestTime != 13 && bestTime != 19) {
        sprites[7].paint(g, 0, 8, -9, 0);
      }
      if (bestTime == 13) {
        drawHeading(13, 18);
      }
      // Text is placed at y 49 above the two choices, or at y 64 when there is no selector. 81 is
      // used only when running is false.
      rowY = 49;
      if (!allowAdjust) {
        rowY = 64;
      }

      activeLayers[0].setFrame(0);
      drawTextAligned(insertLineBreaks(StringTable.getText(textId), 0, 108), 64, rowY, 3);
      drawSelector(true, false);
      endOffscreen();
      needsUpdate = true;
    }

    if (needsUpdate) {
      drawOffscreen();
      if (allowAdjust) {
        // The upper arrow (frame 4) appears only when the choice can go down, and the lower arrow
        // (frame 6) only when it can go up.
        if (cursorLevels[slotIndex] > 0) {
          uiSprites[5].paint(g, 4, 64, 75, 0);
        }

        if (cursorLevels[slotIndex] < 1) {
          uiSprites[5].paint(g, 6, 64, 112, 0);
        }
      }

      setCursor(64, rowY + cursorLevels[slotIndex] * 15);
      if (allowAdjust) {
        // The cursor row is 86+15*level, so level 1 puts it at y 101, in line with text 51. The
        // chosen line uses frame 0 and the other uses frame 1.
        setCursorRow(86 + cursorLevels[slotIndex] * 15);
        drawIcon(64, cursorY2);
        if (cursorLevels[slotIndex] == 0) {
          activeLayers[0].setFrame(0);
        } else {
          activeLayers[0].setFrame(1);
        }

        drawTextById(50, 64, 86, 3);
        if (cursorLevels[slotIndex] == 1) {
          activeLayers[0].setFrame(0);
        } else {
          activeLayers[0].setFrame(1);
        }

        drawTextById(51, 64, 101, 3);
      }

      needsUpdate = false;
    }

    if (!allowAdjust) {
      if (resourceBytes[6] < 0 || resourceBytes[13] < 0) {
        cursorLevels[slotIndex] = 0;
        return true;
      } else {
        return false;
      }
    } else {
      // Two choices, moved with left and right. A move paints the pressed arrow frame (5 or 7) and
      // asks for a full redraw on the next call.
      boolean done = checkOption(slotIndex, 2);
      if (hintShown) {
        uiSprites[5].paint(g, 5, 64, 75, 0);
      }

      if (bonusActive) {
        uiSprites[5].paint(g, 7, 64, 112, 0);
      }

      if (hintShown || bonusActive) {
        needsUpdate = true;
      }

      return done;
    }
  }
}
