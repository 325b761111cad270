/*
 * Runs the menu screens of a game drawn on a Nokia full-screen canvas, with one handler that
 * branches on the current screen id and on the phase it is called with. On enter, a screen loads
 * any sprites it still lacks from resource packs, draws its fixed parts and saves them as a
 * background image. On update, it reads one key, moves its cursor, changes shared state or
 * switches screens. On draw, it restores the saved background and repaints only when needsRepaint
 * or wasInterrupted is set. State shared between screens is held in static fields: a cursor per
 * menu depth, the owned-item bitmask, money, the selected item and the screen to return to.
 * Several screens pass the same phase on to their own update methods.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

  // phase: 0 = enter, 1 = update, 2 = draw, 3 = leave
  private void handleMenuScreen(int phase) {
    // Screens without a case here do nothing; each case handles only the phases it tests for.
    switch (GameCanvas.itemCount) {
      case 10: {
        // Builds a two-row prompt: it loads sprite 7 and uiSprite 5 on first use, draws the
        // message and soft keys, and saves the result so later frames only repaint the rows.
        if (phase == 0) {
          StringTable.openPack("/11");
          loadGraphics(6, true);
          StringTable.closePack();
          if (sprites[7] == null) {
            StringTable.openPack("/8");
            sprites[7] = loadSprite(7, true);
            StringTable.closePack();
          }
          if (uiSprites[5] == null) {
            StringTable.openPack("/11");
            uiSprites[5] = loadSprite(5, true);
            StringTable.closePack();
          }
          // The cursor starts on row 1, the row that sets confirmed to true.
          cursorLevels[cursorIndex] = 1;
          placeCursor(24, 70 + cursorLevels[cursorIndex] * 15);
          resetView();
          drawBackground();
          uiSprites[5].drawFrame(g, 16, 64, 32, 0);
          fontSprites[0].setStyle(1);
          drawWrappedText(fontSprites[0].wrapText(StringTable.getText(52), -1, -1,
              108), 64, 45, 3);
          drawSoftKeys(true, false);
          saveBackground();
          needsRepaint = true;
        }
        if (phase == 1) {
          if (dirty) {
            cursorLevels[cursorIndex] = 1;
          }
          // When handleChoiceInput(0, 2) returns true, answer keeps the row index and confirmed is
          // true only for row 1; screen 11 then reads them.
          if (handleChoiceInput(0, 2)) {
            currentScreen = cursorLevels[cursorIndex];
            if (cursorLevels[cursorIndex] == 1) {
              isPlaying = true;
            } else {
              isPlaying = false;
            }
            enterScreen(11);
          }
          if (introDone || debugMode) {
            needsRepaint = true;
          }
        }
        // && binds looser than |, so this reads phase == 2 && (needsRepaint | wasInterrupted).
        if (phase == 2 && needsRepaint | dirty) {
          restoreBackground();
          // Row i sits at y = 70 + i * 15, so row 0 is at 70 and row 1 at 85; the selected row
          // gets the highlight and switches to style 0.
          for (int i = 0; i < 2; i++) {
            fontSprites[0].setStyle(1);
            if (i == cursorLevels[cursorIndex]) {
              setHighlightRow(70 + i * 15);
              drawHighlight(cursorX, cursorY2);
              fontSprites[0].setStyle(0);
            }
            drawTextId(i + 50, 64, 70 + i * 15, 3);
          }
          needsRepaint = false;
        }
        return;
      }
      case 12:
        updateScreen12(phase);
        return;
      case 16: {
        // Help pages start at page 0; frames 0 and 2 are the idle left and right arrows that the
        // draw phase overlays when an arrow is held.
        if (phase == 0) {
          cursorLevels[cursorIndex] = 0;
          flags[cursorIndex] = true;
          resetView();
          drawBackground();
          drawTitle(6, 7);
          uiSprites[5].drawFrame(g, 0, 6, 58, 0);
          uiSprites[5].drawFrame(g, 2, 122, 58, 0);
          drawSoftKeys(false, true);
          saveBackground();
          needsRepaint = true;
        }
        if (phase == 1) {
          // handlePaging moves menuSelection[menuDepth] across helpPages.length pages; key 14 goes
          // back with the cancel sound unless muted.
          handlePaging(cursorIndex, frameWidths.length, 0, 0, 5, 7, true);
          if (resourceBytes[14] < 0) {
            if (!StringTable.isMuted(0)) {
              StringTable.playSound(9);
            }
            goBack();
          }
        }
        if (phase == 2) {
          if (needsRepaint | dirty) {
            restoreBackground();
            fontSprites[0].setStyle(0);
            // Page index 9 wraps to 78 pixels in place of 98.
            int width = 98;
            if (cursorLevels[cursorIndex] == 9) {
              width -= 20;
            }
            drawWrappedText(fontSprites[0].wrapText(
                StringTable.getText(frameWidths[cursorLevels[cursorIndex]]), -1, -1,
                width), 64, 64, 3);
            fontSprites[0].setStyle(0);
            // The label is 1-based: page index 2 of ten pages shows "3/10".
            drawSmallText(new StringBuffer().append(cursorLevels[cursorIndex] + 1)
                .append("/").append(frameWidths.length).toString(), 64, 123, 3);
            needsRepaint = false;
          }
          // Holding an arrow draws its pressed frame over the saved image and forces a repaint
          // next frame, which brings back the idle frame after release.
          if (isGridDirty || inTransition) {
            needsRepaint = true;
          }
          if (isGridDirty) {
            uiSprites[5].drawFrame(g, 1, 6, 58, 0);
          }
          if (inTransition) {
            uiSprites[5].drawFrame(g, 3, 122, 58, 0);
          }
        }
        return;
      }
      case 25:
        updateScreen25(phase);
        return;
      case 29:
        updateScreen29(phase);
        return;
      case 32:
        updateScreen32(phase);
        return;
      case 37:
        if (phase == 0) {
          demoMode = false;
          // The cursor starts at the first item only when coming from screens 8, 12, 41 or 58;
          // otherwise it keeps its last position.
          if (cursorY == 8 || cursorY == 12
              || cursorY == 41 || cursorY == 58) {
            aiBlockCount = 0;
          }
          aiXs = aiYs;
          // The first blink lasts twice the interval; later reloads add 2 * blinkPeriod.
          aiLevel = maxItems << 1;
          isAiDefeated = true;
          aiDir = maxItems;
          resetView();
          drawBackground();
          if (uiSprites[7] == null) {
            StringTable.openPack("/11");
            uiSprites[7] = loadSprite(7, true);
            StringTable.closePack();
          }
          drawTitle(4, 7);
          int itemCount = aiXs.length / 2;
          // At least four slot frames are drawn, even when menuItems holds fewer pairs.
          int slots = itemCount > 4 ? itemCount : 4;
          for (int i = 0; i < slots; i++) {
            // Two columns, 59 apart, and rows 50 apart: slot 0 is at (35, 37), 1 at (94, 37), 2 at
            // (35, 87) and 3 at (94, 87).
            int y = 37 + i / 2 * 50;
            int x = 35 + i % 2 * 59;
            uiSprites[7].drawFrame(buffG, 13, x, y, 0);
          }
          drawSoftKeys(true, true);
          saveBackground();
          if (isAiHidden) {
            applySetting(hintEnabled, eventData[9]);
            storeSetting(hintEnabled);
            saveGame();
          }
          isAiHidden = false;
          backgroundImage2 = null;
          needsRepaint = true;
        }
        if (phase == 1) {
          int key = readKey();
          int ticks = scaledTicks(elapsedTicks);
          if ((aiLevel -= ticks) < 0) {
            if (!isAiDefeated) {
              aiLevel = 0;
            } else {
              aiLevel += aiDir << 1;
            }
          }
          boolean changed;
          // Key 5 moves back and key 7 moves forward; at either end, or for other keys,
          // updateEffects decides whether a repaint is needed.
          if (key == 5) {
            if (aiBlockCount > 0) {
              aiBlockCount--;
              playScroll(2);
              changed = true;
            } else {
              changed = updateEffects();
            }
          } else if (key == 7) {
            // Subtraction binds before >>, so the limit is (length - 1) >> 1; eight entries (four
            // items) give 3, the last index.
            if (aiBlockCount < aiXs.length - 1 >> 1) {
              aiBlockCount++;
              playScroll(3);
              changed = true;
            } else {
              changed = updateEffects();
            }
          } else if ((key == 3 || key == 9) && GameCanvas.itemCount == 37) {
            // Keys 3 and 9 jump between rows of the 2x2 grid: index 1 becomes 3 and 3 becomes 1.
            aiBlockCount = (aiBlockCount + 2) % 4;
            changed = true;
          } else {
            changed = updateEffects();
          }
          if (changed) {
            needsRepaint = true;
          }
          if (key == 13 || key == 6) {
            if (!StringTable.isMuted(0)) {
              StringTable.stopSound();
              StringTable.playSound(8);
            }
            // The text id of the chosen pair, at odd position (menuIndex << 1) + 1, picks the next
            // screen; unknown ids do nothing.
            switch (aiXs[(aiBlockCount << 1) + 1]) {
              case 316:
                enterScreen(39);
                ammoCount = 37;
                break;
              case 366:
                changeScreen(48);
                careerIndex = 0;
                break;
              case 398:
                changeScreen(54);
                break;
              case 399:
                changeScreen(50);
                ammoCount = 37;
                break;
              default:
                break;
            }
          } else if (key == 14) {
            if (!StringTable.isMuted(0)) {
              StringTable.playSound(9);
            }
            // Back pops a menu level when one exists; at depth 0 it goes to screen 12.
            if (cursorIndex > 0) {
              goBack();
            } else {
              changeScreen(12);
            }
          }
        }
        if (phase == 2) {
          if (needsRepaint || dirty) {
            // Each slot shows its icon, the highlight frame 14 when selected, and its label 25
            // pixels below and 5 pixels left.
            restoreBackground();
            Sprite icons = uiSprites[7];
            int itemCount = aiXs.length / 2;
            int slots = itemCount > 4 ? itemCount : 4;
            for (int i = 0; i < slots; i++) {
              int y = 37 + i / 2 * 50;
              int x = 35 + i % 2 * 59;
              if (aiBlockCount == i) {
                uiSprites[7].drawFrame(buffG, 14, x, y, 0);
              }
              int icon = aiXs[i << 1];
              icons.paint(buffG, icon, x, y);
              activeLayers[0].setStyle(0);
              int label = aiXs[(i << 1) + 1];
              activeLayers[0].drawString(buffG, StringTable.getText(label),
                  x - 5, y + 25, 3);
            }
          }
          needsRepaint = false;
        }
        return;
      case 38:
        if (phase == 0) {
          if (aiGroup < 2) {
            hasSavedName = true;
          }
          animStates[0] = 2;
          animStates[1] = 2;
          aiBlockCount = 0;
          choiceIndex = 1;
          // Scans shopItems in steps of 3 and keeps the offset of every item whose value at offset
          // 2 is positive and whose bit is clear in ownedMask.
          int[] candidates = new int[levelXs.length / 3];
          int count = 0;
          for (int i = 0; i < levelXs.length; i += 3) {
            if (levelXs[i + 2] > 0) {
              int item = levelXs[i];
              if ((milestoneFlags2 & 1 << item) == 0) {
                candidates[count++] = i;
              }
            }
          }
          // Trims the candidates to their real count so offerIndices.length is the number of
          // offers.
          enemyOrder = new int[count];
          System.arraycopy(candidates, 0, enemyOrder, 0, count);
          prepareOffers();
          // Shown and real money start equal, so no counting runs until the target changes.
          levelCleared = animValue = aiHealth;
          if (cellY == 39) {
            bonusFlag = true;
          } else {
            bonusFlag = false;
          }
          openDialog(0);
          needsRepaint = true;
          backgroundImage2 = null;
        }
        // Leaving the screen drops both offer arrays; enter builds them again.
        if (phase == 3) {
          availableItems = null;
          enemyOrder = null;
        }
        if (phase == 1) {
          int key = readKey();
          int ticks = scaledTicks(elapsedTicks);
          if (updateEffects()) {
            needsRepaint = true;
          }
          // count the shown money towards the real amount
          if (animValue != levelCleared) {
            animValue += animStep;
            // Clamps an overshoot in either direction: shown 1000, target 1250 and step 100 give
            // 1100, 1200, then 1300 clamped to 1250.
            if (animStep < 0 && animValue <= levelCleared
                || animStep > 0 && animValue >= levelCleared) {
              animValue = levelCleared;
            }
            needsRepaint = true;
          }
          if (dirty) {
            choiceIndex = 1;
          }
          // Keys 3 and 9 move the choice between 0 and 1 without wrapping.
          if (key == 3) {
            if (choiceIndex > 0) {
              choiceIndex--;
              needsRepaint = true;
            }
          } else if (key == 9) {
            if (choiceIndex < 1) {
              choiceIndex++;
              needsRepaint = true;
            }
          } else if (key == 13 || key == 6) {
            // On dialog type 1, choice 0 returns to returnScreen; choice 1 opens dialog 2 only
            // once dialogState is 2. Text-only types close on confirm.
            switch (lastState) {
              case 1:
                if (choiceIndex == 0) {
                  if (!StringTable.isMuted(0)) {
                    StringTable.playSound(9);
                  }
                  changeScreen(cellY);
                  break;
                }
                StringTable.playSound(8);
                if (battlePhase == 2) {
                  openDialog(2);
                }
                break;
              case 2:
              case 3:
              case 4:
              case 5:
                StringTable.playSound(8);
                changeScreen(cellY);
                break;
              default:
                break;
            }
          }
          // While a dialog is in state 1, its timer counts down by scaled ticks and repaints each
          // frame; at zero it switches to state 2.
          switch (lastState) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
              if (battlePhase == 1) {
                if ((battleTimer -= ticks) <= 0) {
                  battleTimer = 0;
                  battlePhase = 2;
                }
                needsRepaint = true;
              }
              break;
            default:
              break;
          }
        }
        if (phase == 2 && needsRepaint | dirty) {
          drawBackground();
          drawSoftKeys(true, false);
          // Type 1 repeats the two-row prompt layout of screen 10; types 2 to 5 draw only the
          // wrapped text, centred at y 64.
          switch (lastState) {
            case 1:
              uiSprites[5].drawFrame(g, 16, 64, 32, 0);
              activeLayers[0].setStyle(1);
              drawWrappedText(battleText, 64, 45, 3);
              for (int i = 0; i < 2; i++) {
                activeLayers[0].setStyle(1);
                if (i == choiceIndex) {
                  setHighlightRow(70 + i * 15);
                  drawHighlight(cursorX, cursorY2);
                  activeLayers[0].setStyle(0);
                }
                drawTextId(i + 50, 64, 70 + i * 15, 3);
              }
              break;
            case 2:
            case 3:
            case 4:
            case 5:
              activeLayers[0].setStyle(1);
              drawWrappedText(battleText, 64, 64, 3);
              break;
            default:
              break;
          }
          needsRepaint = false;
        }
        return;
      case 39: {
        // itemTable has four ints per item, so itemIndex << 2 is its base: item 2 has base 8, type
        // at 9 and price at 11 (26000).
        int itemType = itemTable[(currentSlot2 << 2) + 1];
        if (phase == 0) {
          if (uiSprites[7] == null) {
            StringTable.openPack("/11");
            uiSprites[7] = loadSprite(7, true);
            StringTable.closePack();
          }
          // Keeps the browsed item when returnScreen is 38; otherwise browsing starts at the
          // selected item, and the type is read again for it.
          if (cellY != 38) {
            currentSlot2 = entrySize;
          }
          itemType = itemTable[(currentSlot2 << 2) + 1];
          needsRepaint = true;
        }
        if (phase == 1) {
          // a completed key sequence adds money
          if (gameOver3) {
            // A press of the expected key advances the sequence, and any other key press starts it
            // over; a full run adds 500 money and saves right away.
            if (resourceBytes[colorTable2[checkpointIndex]] < 0) {
              checkpointIndex++;
            } else if (anyKeyPressed()) {
              checkpointIndex = 0;
            }
            if (checkpointIndex == colorTable2.length) {
              checkpointIndex = 0;
              setMoney(aiHealth + 500);
              saveGame();
              needsRepaint = true;
            }
          }
          int key = readKey();
          // Arrow flags last only one update, so their pressed frames show for a single draw.
          isPrefDirty = false;
          isPrefReset = false;
          isPrefSaved = false;
          downArrowShown = false;
          if (key == 5) {
            if (currentSlot2 > 0) {
              currentSlot2--;
              isPrefDirty = true;
            }
          } else if (key == 7) {
            // Browsing is limited to items 0 to 4 and does not wrap.
            if (currentSlot2 < 4) {
              currentSlot2++;
              isPrefReset = true;
            }
          } else if (key == 14) {
            if (!StringTable.isMuted(0)) {
              StringTable.playSound(9);
            }
            // Back goes to screen 56 while choosing for a race, otherwise to the screen stored in
            // garageBackScreen.
            if (demoMode) {
              changeScreen(56);
            } else {
              changeScreen(ammoCount);
            }
          } else if (key == 13 || key == 6) {
            // Picking another owned item makes it the selected one and stores it in saveData[0]
            // before saving.
            if (entrySize != currentSlot2 && isOwned(itemType)) {
              if (!StringTable.isMuted(0)) {
                StringTable.playSound(8);
              }
              entrySize = currentSlot2;
              cellStates[0] = (byte) currentSlot2;
              saveGame();
              needsRepaint = true;
            } else if ((key != 6 || entrySize == currentSlot2 || isOwned(itemType))
                && (key != 13 || isUnlocked(itemType))) {
              if (entrySize == currentSlot2 && demoMode) {
                if (!StringTable.isMuted(0)) {
                  StringTable.playSound(8);
                }
                if (bestLapTimes == null) {
                  bestLapTimes = new int[12];
                }
                enterScreen(28);
              }
            } else {
              changeScreen(38);
            }
          }
        }
        if (phase == 2) {
          if (needsRepaint | dirty) {
            // A full redraw is saved as the background; frames without needsRepaint only restore
            // it and add the blinking text and pressed arrows.
            resetView();
            drawBackground();
            drawItemHeader();
            if (currentSlot2 > 0) {
              uiSprites[5].paint(buffG, 0, 5, 25);
            }
            if (currentSlot2 < 4) {
              uiSprites[5].paint(buffG, 2, 123, 25);
            }
            // Frame 3 marks the selected item in the centre slot, frame 2 any other; the side
            // slots use frames 1 and 0 in the same way.
            if (currentSlot2 == entrySize) {
              uiSprites[7].drawFrame(buffG, 3, 64, 12, 0);
            } else {
              uiSprites[7].drawFrame(buffG, 2, 64, 12, 0);
            }
            uiSprites[7].drawFrame(buffG, healthLevels[currentSlot2], 64, 12, 0);
            if (currentSlot2 > 0) {
              if (currentSlot2 - 1 == entrySize) {
                uiSprites[7].drawFrame(buffG, 1, 29, 12, 0);
              } else {
                uiSprites[7].drawFrame(buffG, 0, 29, 12, 0);
              }
              // Since itemIndex > 0 here, (itemIndex + 5 - 1) % 5 is simply itemIndex - 1; the
              // modulo keeps it in 0 to 4.
              uiSprites[7].drawFrame(buffG,
                  healthLevels[(currentSlot2 + 5 - 1) % 5], 29, 12, 0);
            }
            if (currentSlot2 < 4) {
              if (currentSlot2 + 1 == entrySize) {
                uiSprites[7].drawFrame(buffG, 1, 99, 12, 0);
              } else {
                uiSprites[7].drawFrame(buffG, 0, 99, 12, 0);
              }
              uiSprites[7].drawFrame(buffG,
                  healthLevels[(currentSlot2 + 1) % 5], 99, 12, 0);
            }
            int base = currentSlot2 << 2;
            int type = itemTable[base + 1];
            int spriteSet = itemTable[base + 2];
            Sprite itemSprite = barSprites[spriteSet];
            // A locked item is painted with palette 1 for types 3 and 4, or palette 5 for other
            // types, and gets frame 18 over it; an unlocked item uses its chosen colour.
            if (!isUnlocked(type)) {
              chosenOption = type != 4 && type != 3 ? 5 : 1;
            } else {
              chosenOption = menuCache[currentSlot2];
            }
            itemSprite.setPalette(chosenOption);
            itemSprite.paint(buffG, 0, 69, 67);
            if (!isUnlocked(type)) {
              uiSprites[7].paint(buffG, 18, 69, 67);
            }
            activeLayers[0].setStyle(0);
            int entry = currentSlot2 << 2;
            int nameId = itemTable[entry];
            String name = StringTable.getText(nameId);
            // The name strip is filled to the measured text width, and frame 24 caps it at that x.
            activeLayers[0].measure(name);
            int nameWidth = Sprite.getMeasuredWidth();
            buffG.setColor(-12105913);
            buffG.fillRect(0, 38, nameWidth, 11);
            uiSprites[7].drawFrame(buffG, 24, nameWidth, 38, 0);
            fontSprites[0].drawText(g, StringTable.getText(nameId), 1, 40, 20);
            int entryType = itemTable[entry + 1];
            int price;
            // A price of -1 never shows, and an owned item hides its price.
            if ((price = itemTable[entry + 3]) != -1 && !isOwned(entryType)) {
              uiSprites[7].drawFrame(buffG, 21, 0, 50, 0);
              uiSprites[7].drawFrame(buffG, 17, 1, 52, 0);
              formatNumber(price, ',');
              activeLayers[0].drawString(buffG, textBuffer.toString(), 10,
                  56, 6);
            }
            drawItemStats(entrySize);
            drawSoftKeys((entrySize != currentSlot2
                || entrySize == currentSlot2 && demoMode)
                && isOwned(currentSlot2) || !isUnlocked(currentSlot2), true);
            saveBackground();
            needsRepaint = false;
          }
          restoreBackground();
          if (isUnlocked(currentSlot2) && !isOwned(currentSlot2)) {
            activeLayers[0].setStyle(0);
            // gameTime & 0x1ff cycles through 0 to 511, and the text shows in the lower half:
            // gameTime 600 gives 88 and shows it, 400 hides it.
            if ((lastFrameTime & 0x1ffL) <= 255L) {
              drawTextId(439, 64, 77, 3);
            }
          }
          if (isPrefDirty) {
            uiSprites[5].paint(buffG, 1, 5, 25);
          }
          if (isPrefReset) {
            uiSprites[5].paint(buffG, 3, 123, 25);
          }
          if (isPrefDirty || isPrefReset) {
            needsRepaint = true;
          }
        }
        return;
      }
      case 41:
        if (phase == 1) {
          // Order matters: a missing name goes to screen 57 first, then a new-game request, then
          // the one-time shop visit, and only then the main menu.
          if (playerName == null || playerName.length() == 0) {
            changeScreen(57);
            return;
          }
          if (holdMessage) {
            // A new game sets the saved item choice back to item 0 before resetProgress runs.
            cellStates[0] = 0;
            resetProgress();
            hintEnabled = false;
            enterScreen(58);
            return;
          }
          if (hasSavedName) {
            hasSavedName = false;
            changeScreen(38);
            return;
          }
          changeScreen(37);
        }
        return;
      case 48:
        updateScreen48(phase);
        return;
      case 50: {
        if (phase == 0) {
          if (uiSprites[8] == null) {
            StringTable.openPack("/11");
            uiSprites[8] = loadSprite(8, true);
            StringTable.closePack();
          }
          if (flagBits == null) {
            flagBits = new int[5][3];
          }
          // The colour cursor starts on the colour stored for the selected item, and the upgrade
          // cursor starts on slot 0.
          chosenOption = menuCache[entrySize];
          inventorySlot = 0;
          resetView();
          drawBackground();
          saveBackground();
          needsRepaint = true;
        }
        if (phase == 1) {
          int key = readKey();
          isPrefDirty = false;
          isPrefReset = false;
          isPrefSaved = false;
          downArrowShown = false;
          // Keys 3 and 9 cycle the colour only on slot 2 and only for items other than 3 and 4;
          // from colour 0, key 3 gives (0 + 4) % 5 = 4.
          if (key == 3) {
            if (inventorySlot == 2 && entrySize != 4 && entrySize != 3) {
              chosenOption = (chosenOption + 5 - 1) % 5;
              isPrefSaved = true;
            }
          } else if (key == 9) {
            if (inventorySlot == 2 && entrySize != 4 && entrySize != 3) {
              chosenOption = (chosenOption + 1) % 5;
              downArrowShown = true;
            }
          } else if (key == 5) {
            if (inventorySlot > 0) {
              inventorySlot--;
              isPrefDirty = true;
            }
          } else if (key == 7) {
            if (inventorySlot < 2) {
              inventorySlot++;
              isPrefReset = true;
            }
          } else if (key == 14) {
            if (!StringTable.isMuted(0)) {
              StringTable.playSound(9);
            }
            changeScreen(ammoCount);
          } else if (key == 13 || key == 6) {
            // On the colour slot, confirming the colour already stored does nothing; on other
            // slots, confirming at upgradeLevel 2 or above does nothing. Every other case opens
            // screen 38.
            switch (inventorySlot) {
              case 2:
                if (menuCache[entrySize] == chosenOption) {
                  return;
                }
                break;
              default:
                if (inventoryCount < 2) {
                  break;
                }
                return;
            }
            changeScreen(38);
          }
        }
        if (phase == 2) {
          if (needsRepaint | dirty) {
            restoreBackground();
            drawItemHeader();
            if (inventorySlot > 0) {
              uiSprites[5].paint(buffG, 0, 5, 25);
            }
            if (inventorySlot < 2) {
              uiSprites[5].paint(buffG, 2, 123, 25);
            }
            int current = inventorySlot;
            uiSprites[8].drawFrame(buffG, 1, 64, 12, 0);
            uiSprites[8].drawFrame(buffG, enemyTypes[current], 64, 12, 0);
            if (enemyTypes[current] != 6) {
              uiSprites[8].drawFrame(buffG, 8, 64, 37, 0);
              drawUpgradeStars(current, 64, 37, true);
              canSwap = drawUpgradeBar(current, 59, 20);
            }
            if (inventorySlot > 0) {
              // With upgradeIndex > 0, (upgradeIndex + 2) % 3 is the slot to the left; slot 1
              // gives 0.
              int previous = (inventorySlot + 3 - 1) % 3;
              uiSprites[8].drawFrame(buffG, 0, 29, 12, 0);
              uiSprites[8].drawFrame(buffG, enemyTypes[previous], 29, 12,
                  0);
              if (enemyTypes[previous] != 6) {
                uiSprites[8].drawFrame(buffG, 8, 29, 37, 0);
                drawUpgradeStars(previous, 29, 37, false);
                drawUpgradeBar(previous, 24, 20);
              }
            }
            if (inventorySlot < 2) {
              int next = (inventorySlot + 1) % 3;
              uiSprites[8].drawFrame(buffG, 0, 99, 12, 0);
              uiSprites[8].drawFrame(buffG, enemyTypes[next], 99, 12, 0);
              if (enemyTypes[next] != 6) {
                uiSprites[8].drawFrame(buffG, 8, 99, 37, 0);
                drawUpgradeStars(next, 99, 37, false);
                drawUpgradeBar(next, 94, 20);
              }
            }
            activeLayers[0].setStyle(0);
            activeLayers[0].drawString(buffG,
                StringTable.getText(mapIds[inventorySlot]), 67, 5, 3);
            int base = entrySize << 2;
            int type = itemTable[base + 1];
            int spriteSet = itemTable[base + 2];
            Sprite itemSprite = barSprites[spriteSet];
            itemSprite.setPalette(chosenOption);
            itemSprite.paint(buffG, 0, 69, 67);
            // The colour slot draws the current colour in a white-outlined bar at y 102, with the
            // previous and next colours above and below for items other than 3 and 4.
            switch (inventorySlot) {
              case 2:
                if (entrySize != 4 && entrySize != 3) {
                  uiSprites[5].paint(buffG, 4, 64, 88);
                }
                if (entrySize != 4 && entrySize != 3) {
                  uiSprites[5].paint(buffG, 6, 64, 120);
                }
                buffG.setColor(16777215);
                buffG.fillRect(20, 101, 88, 1);
                buffG.fillRect(20, 107, 88, 1);
                buffG.fillRect(19, 102, 1, 5);
                buffG.fillRect(108, 102, 1, 5);
                buffG.setColor(colorTable[entrySize][chosenOption]);
                buffG.fillRect(20, 102, 88, 5);
                if (entrySize != 4 && entrySize != 3) {
                  buffG.setColor(16777215);
                  buffG.fillRect(30, 91, 68, 1);
                  buffG.fillRect(30, 97, 68, 1);
                  buffG.fillRect(29, 92, 1, 5);
                  buffG.fillRect(98, 92, 1, 5);
                  buffG.setColor(
                      colorTable[entrySize][(chosenOption - 1 + 5) % 5]);
                  buffG.fillRect(30, 92, 68, 5);
                }
                if (entrySize != 4 && entrySize != 3) {
                  buffG.setColor(16777215);
                  buffG.fillRect(30, 111, 68, 1);
                  buffG.fillRect(30, 117, 68, 1);
                  buffG.fillRect(29, 112, 1, 5);
                  buffG.fillRect(98, 112, 1, 5);
                  buffG.setColor(
                      colorTable[entrySize][(chosenOption + 1) % 5]);
                  buffG.fillRect(30, 112, 68, 5);
                }
                // When isUpgradeAvailable is false for the current colour, a price of 200 is
                // shown.
                if (!isUpgradeAvailable(type, inventorySlot, chosenOption)) {
                  drawPrice(200);
                }
                break;
              default:
                drawItemStats(entrySize);
                // The price is the cost of the next level, so it is hidden once upgradeLevel
                // reaches 2.
                if (inventoryCount < 2) {
                  drawPrice(costTable[inventorySlot * 3 + (inventoryCount + 1)]);
                }
                break;
            }
            switch (inventorySlot) {
              case 2: {
                int entry = entrySize << 2;
                boolean available = isUpgradeAvailable(itemTable[entry + 1],
                    inventorySlot, chosenOption);
                // This is the same as !available || itemColors[selectedItem] != colorIndex.
                drawSoftKeys(!available
                    || available && menuCache[entrySize] != chosenOption, true);
                break;
              }
              default:
                drawSoftKeys(inventoryCount < 2, true);
                break;
            }
            needsRepaint = false;
          }
          if (isPrefDirty) {
            uiSprites[5].paint(buffG, 1, 5, 25);
          }
          if (isPrefReset) {
            uiSprites[5].paint(buffG, 3, 123, 25);
          }
          if (isPrefSaved) {
            uiSprites[5].paint(buffG, 5, 64, 88);
          }
          if (downArrowShown) {
            uiSprites[5].paint(buffG, 7, 64, 120);
          }
          if (isPrefDirty || isPrefReset || isPrefSaved
              || downArrowShown) {
            needsRepaint = true;
          }
        }
        return;
      }
      case 51:
        updateScreen51(phase);
        return;
      case 52:
        updateScreen52(phase);
        return;
      case 53: {
        if (phase == 0) {
          galleryScroll = 0;
          comboCount2 = 0;
          activeLayers[0].setPalette(0);
          resetView();
          drawBackground();
          drawTitle(403, 7);
          int y = 27;
          for (int i = 0; i < 4; i++) {
            buffG.setColor(263172);
            drawPanel(5, y, 118, 20);
            y += 22;
          }
          uiSprites[5].drawFrame(g, 4, 64, 20, 0);
          uiSprites[5].drawFrame(g, 6, 64, 120, 0);
          drawSoftKeys(false, true);
          saveBackground();
          needsRepaint = true;
        }
        if (phase == 1) {
          int key = readKey();
          boolean moved;
          // Up and down wrap the cursor through 19 entries, 0 to 18, and the top row always
          // follows the cursor.
          if (galleryScroll < 0 || key != 13 && key != 6) {
            if (key == 3) {
              if (galleryScroll >= 0) {
                galleryUp = true;
                if (--galleryScroll < 0) {
                  galleryScroll = 18;
                }
                comboCount2 = galleryScroll;
                moved = true;
              } else {
                moved = false;
              }
            } else if (key == 9) {
              galleryScroll++;
              dialogOpen = true;
              if (galleryScroll >= 19) {
                galleryScroll = 0;
              }
              comboCount2 = galleryScroll;
              moved = true;
            } else {
              moved = false;
            }
          } else {
            moved = false;
          }
          if (moved) {
            needsRepaint = true;
          }
          if (key == 14) {
            if (!StringTable.isMuted(0)) {
              StringTable.playSound(9);
            }
            changeScreen(54);
          }
        }
        if (phase == 2) {
          if (needsRepaint || dirty) {
            restoreBackground();
            int entry = comboCount2;
            int y = 27;
            activeLayers[0].setStyle(0);
            // Four rows are drawn from listTop and wrap past 18: listTop 17 shows entries 17, 18,
            // 0 and 1.
            for (int i = 0; i < 4; i++) {
              if (isTrophyEarned(entry)) {
                uiSprites[5].drawFrame(g, 13, 12, y + 10, 0);
              } else {
                uiSprites[5].drawFrame(g, 14, 12, y + 10, 0);
              }
              drawWrappedText(activeLayers[0].clipText(
                  StringTable.getText(trophyTextId(entry)), 98), 24, y + 10, 6);
              y += 22;
              if (++entry >= 19) {
                entry = 0;
              }
            }
            drawSoftKeys(false, true);
            needsRepaint = false;
          }
          if (galleryUp) {
            uiSprites[5].drawFrame(g, 5, 64, 20, 0);
          }
          if (dialogOpen) {
            uiSprites[5].drawFrame(g, 7, 64, 120, 0);
          }
          // The pressed scroll arrows show for one frame; clearing them and requesting a repaint
          // brings back the idle arrows.
          if (galleryUp || dialogOpen) {
            dialogOpen = false;
            galleryUp = false;
            needsRepaint = true;
          }
        }
        return;
      }
      case 54: {
        if (phase == 0) {
          if (flagBits == null) {
            flagBits = new int[5][3];
          }
          // The mode count starts at 1 and adds one for each of modes 1 and 2 that
          // isModeCompleted(0, i) reports, giving at most "3 / 3".
          int modes = 1;
          for (int i = 1; i < 3; i++) {
            if (isModeCompleted(0, i)) {
              modes++;
            }
          }
          netUser = new StringBuffer().append("").append(modes).append(" / ")
              .append(3).toString();
          int unlocked = 0;
          for (int i = 0; i < 5; i++) {
            if (isUnlocked(i)) {
              unlocked++;
            }
          }
          netPassword = new StringBuffer().append("").append(unlocked).append(" / ")
              .append(5).toString();
          int medals = 0;
          // When everything is completed, the medals are 6; otherwise medal rank 1, 2 or 3 maps to
          // 1, 3 or 5, and any other rank to 0.
          if (isAllCompleted()) {
            medals = 6;
          } else {
            switch (medalRank()) {
              case 1:
                medals = 1;
                break;
              case 2:
                medals = 3;
                break;
              case 3:
                medals = 5;
                break;
              default:
                break;
            }
          }
          inputText = new StringBuffer().append("").append(medals).append(" / ")
              .append(6).toString();
          int racesWon = 0;
          // Counts the won races from the start of each open cup, stopping a cup at its first race
          // not won and stopping the scan at the first cup that is not open.
          for (int cup = 0; cup < 4 && isCupOpen(cup); cup++) {
            for (int race = 0; race < 3 && isRaceWon(cup, race); race++) {
              racesWon++;
            }
          }
          langIndex = 0;
          resetView();
          drawBackground();
          drawTitle(398, 7);
          g.setColor(0);
          fillBox(14, 21, 100, 72);
          g.setColor(16687616);
          fillBox(14, 16, 100, 5);
          activeLayers[0].setStyle(0);
          uiSprites[5].drawFrame(buffG, 30, 42, 26, 0);
          activeLayers[0].drawString(buffG, netUser, 42, 36, 3);
          uiSprites[5].drawFrame(buffG, 31, 82, 22, 0);
          activeLayers[0].drawString(buffG,
              new StringBuffer().append("").append(aiHealth).toString(), 82, 36, 3);
          uiSprites[5].drawFrame(buffG, 28, 42, 55, 0);
          activeLayers[0].drawString(buffG, netPassword, 42, 70, 3);
          uiSprites[5].drawFrame(buffG, 29, 86, 55, 0);
          activeLayers[0].drawString(buffG, inputText, 86, 70, 3);
          uiSprites[5].drawFrame(buffG, 32, 64, 76, 0);
          // progress bar over all 12 races
          buffG.setClip(20, 76, racesWon * 88 / 12, 2);
          // Only the clipped width of frame 33 shows: 6 wins give 6 * 88 / 12 = 44 pixels and a
          // label of 50 %.
          uiSprites[5].drawFrame(buffG, 33, 64, 76, 0);
          // The clip goes back to the whole 128x128 canvas so later drawing is not cut.
          buffG.setClip(0, 0, 128, 128);
          activeLayers[0].drawString(buffG, StringTable.getText(398), 20, 86,
              6);
          activeLayers[0].drawString(buffG, new StringBuffer()
              .append(racesWon * 100 / 12).append(" %").toString(), 87, 86, 3);
          drawSoftKeys(true, true);
          saveBackground();
          needsRepaint = true;
        }
        if (phase == 1) {
          int key = readKey();
          if (key == 9) {
            langIndex = (langIndex + 1) % 2;
            needsRepaint = true;
          } else if (key == 3) {
            // Adding 2 before the modulo keeps the result non-negative: (0 - 1 + 2) % 2 = 1.
            langIndex = (langIndex - 1 + 2) % 2;
            needsRepaint = true;
          } else if (key == 14) {
            if (!StringTable.isMuted(0)) {
              StringTable.playSound(9);
            }
            changeScreen(37);
          } else if (key == 13 || key == 6) {
            if (!StringTable.isMuted(0)) {
              StringTable.playSound(8);
            }
            // Choice 0 opens the records on screen 55, and choice 1 opens the trophy list on
            // screen 53.
            if (langIndex == 0) {
              changeScreen(55);
            } else {
              changeScreen(53);
            }
          }
        }
        if (phase == 2 && (needsRepaint || dirty)) {
          restoreBackground();
          int y = 102;
          // The choices start at y 102, 12 pixels apart, and the chosen one gets a filled bar
          // behind it.
          for (int i = 0; i < enemyTimers.length; i++) {
            if (i == langIndex) {
              g.setColor(16687616);
              fillBox(14, y - 5, 100, 11);
              activeLayers[0].setStyle(0);
            } else {
              activeLayers[0].setStyle(1);
            }
            activeLayers[0].drawString(buffG,
                StringTable.getText(enemyTimers[i]), 64, y, 3);
            y += 12;
          }
          needsRepaint = false;
        }
        return;
      }
      case 55: {
        if (phase == 0) {
          menuStep = 0;
          resetView();
          drawBackground();
          drawTitle(398, 7);
          drawSoftKeys(false, true);
          saveBackground();
          needsRepaint = true;
        }
        if (phase == 1) {
          int key = readKey();
          isPrefDirty = false;
          isPrefReset = false;
          // Records have four pages, 0 to 3, and do not wrap; back returns to the statistics
          // screen 54.
          if (key == 5) {
            if (menuStep > 0) {
              menuStep--;
              isPrefDirty = true;
            }
          } else if (key == 7) {
            if (menuStep < 3) {
              menuStep++;
              isPrefReset = true;
            }
          } else if (key == 14) {
            if (!StringTable.isMuted(0)) {
              StringTable.playSound(9);
            }
            changeScreen(54);
          }
        }
        if (phase == 2) {
          if (needsRepaint || dirty) {
            restoreBackground();
            if (menuStep > 0) {
              uiSprites[5].drawFrame(g, 0, 46, 29, 0);
            }
            if (menuStep < 3) {
              uiSprites[5].drawFrame(g, 2, 82, 29, 0);
            }
            g.setColor(5263183);
            fillBox(11, 13, 105, 12);
            // each page holds 3 entries of 7 values
            int base = 7 * (3 * menuStep);
            // The page title is the seventh value of the page's first record: page 2 has base 42
            // and reads recordTable[48].
            int titleId = cellRowsW[base + 6];
            activeLayers[0].setStyle(1);
            activeLayers[0].drawText(g, StringTable.getText(titleId), 63, 19, 3);
            // The page label is 1-based, so page 2 shows "3/4".
            String pageText = new StringBuffer().append("").append(menuStep + 1)
                .append("/").append(4).toString();
            activeLayers[0].setStyle(1);
            activeLayers[0].drawString(buffG, pageText, 64, 29, 3);
            drawRecordPage();
            needsRepaint = false;
          }
          if (isPrefDirty) {
            uiSprites[5].drawFrame(g, 1, 46, 29, 0);
          }
          if (isPrefReset) {
            uiSprites[5].drawFrame(g, 3, 82, 29, 0);
          }
          if (isPrefDirty || isPrefReset) {
            needsRepaint = true;
          }
        }
        return;
      }
      case 56:
        updateScreen56(phase);
        return;
      case 57:
        updateScreen57(phase);
        break;
      default:
        break;
    }
  }
}
