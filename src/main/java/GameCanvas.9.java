/*
 * Advances and draws one frame of the game's current screen, chosen by the integer currentScreen.
 * Each screen is a case of a single switch that reads the shared static key, timer and menu state,
 * and uses currentLevelIndex as a step counter so that long work runs one step per frame. Screens
 * hand control to each other through setState, or through setStateWithSaved and restoreSavedState
 * when a loading screen (8) or unloading screen (9) runs between them. Menus share the
 * cursorLevels and flags arrays, indexed by menu depth cursorIndex. Race screens 43 (countdown)
 * and 42 (race) drive GameState and the player object with a scaled time step.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Game canvas; runScreenLogic updates and draws the screen selected by currentScreen.
public final class GameCanvas extends  FullCanvas implements Runnable {

	/**
	 * Called once per frame. It first turns a pause request during a race into the pause screen,
	 * then runs the case for currentScreen, and finally clears frameDirty.
	 */
	private void runScreenLogic() {
		// Frame time step, four times the elapsed ticks. Every timer below (cursor, bulletY,
		// motionTimer, moveTimer, cooldownTimer) counts in these units.
		particleCount = elapsedTicks << 2;
		// The pause check only covers screens 42 to 45, and only while the race is unfinished or a
		// finished demo is still showing. It fires on dirty or on key 13.
		if (itemCount >= 42 && itemCount < 46 &&
				(!finished || finished && demoMode) &&
				(dirty || resourceBytes[13] < 0)) {
			StringTable.playSound(8);
			// The screen is remembered so that screen 31 can return to it with
			// setState(pausedScreen).
			nextScreen = itemCount;
			if (!dirty) {
				// The clock is frozen only for a key pause. When dirty triggers the pause it is
				// left running.
				pauseClock();
			}
			setState(32);
			// Keys are cleared so the press that opened the pause menu does not also act inside
			// it.
			clearKeyStates();
		}
		
		switch (itemCount) {
			case 0:
				// Screen 0 takes three frames. The first draws the header and resets sounds, the
				// second only waits, and the third moves to screen -1.
				if (currentLevelIndex == 0) {
					drawHeader();
					StringTable.resetSounds();
					currentLevelIndex++;
					break;
				}
				if (currentLevelIndex == 1) {
					currentLevelIndex++;
					break;
				}
				setState(-1);
				break;
			case 1:
				g.setColor(0);
				// All fills and draws in this method assume a 128 x 128 screen.
				fillClipRect(0, 0, 128, 128);
				// The thread yields once after the black fill and before the pack is read.
				Thread.yield();
				StringTable.openPack("/3");
				// Image 0 of pack "/3" is kept in backImage until loading step 7 of screen 2 drops
				// it.
				backImage = StringTable.loadImage(0);
				StringTable.closePack();
				setState(2);
				break;
			case 2: {
				long elapsed;
				// The difference is made absolute, so a clock that steps backwards still yields a
				// positive wait time.
				if ((elapsed = startTime - elapsedTime) < 0L) {
					elapsed = -elapsed;
				}
				setClipBand(0, 128);
				// backImage is centred, because anchor 3 is HCENTER | VCENTER. It is repainted on
				// the first step and again whenever dirty is set.
				if (currentLevelIndex == 0 || dirty) {
					g.setColor(0);
					fillClipRect(0, 0, 128, 128);
					g.drawImage(backImage, 64, 64, 3);
					needsUpdate = false;
				}
				if (currentLevelIndex == 0) {
					// Timestamp for the step 5 wait. elapsed is measured from this moment.
					elapsedTime = startTime;
					currentLevelIndex++;
					break;
				}
				if (currentLevelIndex == 1) {
					// Steps 1 to 4 each do one piece of setup per frame: tables, then resources
					// from "/6", the main layer from "/9", and layer 7 from "/8" together with the
					// career data.
					FeatureCheck.init(GloftGT2M.instance, GloftGT2M.display);
					initTables();
					initDecodeTables();
					currentLevelIndex++;
					break;
				}
				if (currentLevelIndex == 2) {
					StringTable.openPack("/6");
					StringTable.loadResource(0);
					StringTable.loadResourcePair(1, 0);
					StringTable.closePack();
					currentLevelIndex++;
					break;
				}
				if (currentLevelIndex == 3) {
					StringTable.openPack("/9");
					initMainLayer(0);
					StringTable.closePack();
					currentLevelIndex++;
					break;
				}
				if (currentLevelIndex == 4) {
					StringTable.openPack("/8");
					storeLayer(7, true);
					StringTable.closePack();
					loadCareer();
					currentLevelIndex++;
					break;
				}
				// Step 5 waits until more than 750 ms have passed since step 0. Step 6 restamps
				// the time, so step 7 waits a further 1500 ms.
				if (currentLevelIndex == 5 && elapsed > 750L) {
					boardColumn = 0;
					currentLevelIndex++;
					elapsedTime = startTime;
					break;
				}
				if (currentLevelIndex == 6) {
					currentLevelIndex++;
					elapsedTime = startTime;
					break;
				}
				if (currentLevelIndex == 7 && elapsed > 1500L) {
					backImage = null;
					// The image is released before screen 8 loads, then the game goes on to screen
					// 10.
					setStateWithSaved(8, 10);
				}
				break;
			}
			case 4:
				(readBytes = new byte[15])[0] = 0;
				readBytes[3] = 21;
				readBytes[9] = 32;
				readBytes[5] = 23;
				readBytes[7] = 24;
				readBytes[6] = 25;
				readBytes[3] = 21;
				readBytes[5] = 23;
				readBytes[6] = 25;
				readBytes[7] = 24;
				readBytes[9] = 32;
				readBytes[11] = 0;
				readBytes[13] = 25;
				readBytes[14] = 26;
				hasSaveFlag = true;
				// Font sprite 0 is freed here. Screen 8 reloads it from "/9" when it finds the
				// slot null.
				fontSprites[0].release();
				fontSprites[0] = null;
				saveCareer();
				FeatureCheck.setText(StringTable.getString(2));
				// Runs screen 9 (unload) before going on to screen 6, and drops the second
				// background image.
				setStateWithSaved(9, 6);
				backgroundImage2 = null;
				break;
			case 6: {
				byte offset = 0;
				// Every pressed slot overwrites offset, so the highest pressed slot wins. For
				// example, slots 3 and 7 both held give 24.
				for (int i = 0; i != readBytes.length; i++) {
					if (resourceBytes[i] < 0) {
						offset = readBytes[i];
					}
				}
				// Keys 6 or 13 force code 25. Only when neither is held does key 14 force code 26.
				if (resourceBytes[6] >= 0 && resourceBytes[13] >= 0) {
					if (resourceBytes[14] < 0) {
						offset = 26;
					}
				} else {
					offset = 25;
				}
				FeatureCheck.paint(g);
				// When handleKey reports true, the screen is finished: the key table is dropped
				// and loading goes on to screen 12.
				if (FeatureCheck.handleKey(offset)) {
					readBytes = null;
					setStateWithSaved(8, 12);
				}
				// isVibrationOn acts as a one-shot flag. Setting it here lets the title screen
				// (11) start sound 0 once when it is next shown.
				isVibrationOn = true;
				break;
			}
			case 8:
				// Restores the main font layer if screen 4 has freed it, because the drawing below
				// needs fontSprites[0].
				if (fontSprites[0] == null) {
					StringTable.openPack("/9");
					initMainLayer(0);
					StringTable.closePack();
				}
				// When running is set, the header (and layer 7 when cursorY is 2) are drawn
				// between prepareCanvas and endDraw. drawBackground then paints them each frame.
				if (running) {
					prepareCanvas();
					drawHeader();
					if (bestTime == 2) {
						sprites[7].drawFrame(g, 0, 8, 34, 0);
					}
					endDraw();
				}
				drawBackground();
				drawProgressBar(2, 123, currentLevelIndex);
				// Step 0 only draws and increments. From step 1 on, runLoadStep does one unit of
				// loading per frame, and its true result means loading is done: layer 0 and the
				// keys are cleared and the saved target screen is restored.
				if (currentLevelIndex > 0 && runLoadStep(currentLevelIndex)) {
					clearLayer(0);
					clearKeyStates();
					restoreSavedState();
					break;
				}
				currentLevelIndex++;
				break;
			case 9:
				backgroundImage = null;
				overlayGraphics = null;
				// Releases level data and images, then continues to whatever screen was saved with
				// setStateWithSaved.
				unloadLevel();
				restoreSavedState();
				break;
			case 11:
				if (currentLevelIndex == 0) {
					if (isVibrationOn) {
						StringTable.playSound(0);
						isVibrationOn = false;
					}
					setClipBand(0, 128);
					drawTitleScreen();
					activeLayers[0].setPalette(1);
					// The prompt blinks. It shows while the low nine bits of keyState2 are at most
					// 255, which is half of each 512-unit cycle.
					if ((lastFrameTime & 0x1ffL) <= 255L) {
						drawTextById(1, 64, 118, 33);
					}
					if (resourceBytes[6] < 0) {
						if (!StringTable.isSoundPlaying(0)) {
							StringTable.playSound(8);
						}
						// Ammo is used here as a one-frame delay. After the press it is 4000, so
						// step 1 does not leave on that frame but zeroes it, and the switch to
						// screen 12 happens one frame later.
						ammo = 4000;
						currentLevelIndex++;
					}
					break;
				}
				if (ammo <= 0) {
					setState(12);
				}
				ammo = 0;
				break;
			case 13:
				// checkEntry shows prompt 368 as a two-way choice. Row 0 goes back to the menu,
				// and any other row opens screen 19.
				if (checkEntry(368, cursorIndex, true)) {
					if (cursorLevels[cursorIndex] == 0) {
						if (!StringTable.isSoundPlaying(0)) {
							StringTable.playSound(9);
						}
						returnToMenu();
					} else {
						if (!StringTable.isSoundPlaying(0)) {
							StringTable.playSound(8);
						}
						setState(19);
					}
				}
				break;
			case 15: {
				boolean changed = false;
				int listTop;
				// With aiDefense below 3 and aiAttack at most 3, the last option is hidden and the
				// list starts lower. Rows are 14 px apart, so with 4 entries and one hidden, the
				// rows sit at y 50, 64 and 78.
				if (aiDefense < 3 && aiAttack <= 3) {
					difficulty2 = (byte) (frameCounts2.length - 1);
					listTop = 50;
				} else {
					difficulty2 = (byte) (frameCounts2.length);
					listTop = 40;
				}
				// The full list is redrawn only on screen entry or after a choice changed a
				// setting. The arrows and highlight depend on the selected row.
				if (needsUpdate || flags[cursorIndex]) {
					if (running) {
						cursorLevels[cursorIndex] = 0;
						prepareCanvas();
						drawHeader();
						drawScore();
						drawBorder(5, 18);
						setClipBand(0, 128);
						drawPanel(true, true);
						endDraw();
					}
					drawBackground();
					// arrow up above the list
					if (cursorLevels[cursorIndex] > 0) {
						// The up arrow appears only when a row above exists, and the down arrow
						// only when a row below exists, given the visible count difficulty2.
						uiSprites[5].drawFrame(g, 4, 64, listTop - 14 + 2, 0);
					}
					// arrow down below the list
					if (cursorLevels[cursorIndex] < difficulty2 - 1) {
						uiSprites[5].drawFrame(g, 6, 64, listTop + difficulty2 * 14, 0);
					}
					// highlight the active option
					drawCursorRow(listTop + cursorLevels[cursorIndex] * 14);
					drawCursorIcon(cursorX, cursorY2);
					fontSprites[0].setPalette(0);
					for (int i = 0; i < difficulty2; i++) {
						int suffixId = -1;
						// Entries with text ids 11 and 355 get a state word appended. The two
						// flags map to 14 and 15 in opposite directions.
						if (frameCounts2[i] == 11) {
							suffixId = currentScreen == 0 ? 14 : 15;
						}
						if (frameCounts2[i] == 355) {
							suffixId = isPlaying ? 15 : 14;
						}
						if (suffixId != -1) {
							drawText(new StringBuffer().append(StringTable.getString(frameCounts2[i]))
									.append(" ").append(StringTable.getString(suffixId)).toString(),
									64, listTop + i * 14, 3);
						} else {
							drawTextById(frameCounts2[i], 64, listTop + i * 14, 3);
						}
					}
					needsUpdate = false;
					flags[cursorIndex] = false;
				}
				if (isSelectionConfirmed(cursorIndex, difficulty2)) {
					// Confirming the last entry, or the entry whose text id is 6, is handled by
					// selectOption. Every other entry toggles a setting through applyChoice.
					if (cursorLevels[cursorIndex] == frameCounts2.length - 1
							|| frameCounts2[cursorLevels[cursorIndex]] == 6) {
						selectOption(cursorLevels[cursorIndex]);
					} else {
						changed = applyChoice(cursorLevels[cursorIndex]);
					}
				}
				if (hintShown) {
					// Pressed-arrow frames 5 and 7 are drawn each frame while hintShown or
					// bonusActive is set, over the normal arrows drawn above.
					uiSprites[5].drawFrame(g, 5, 64, listTop - 14 + 2, 0);
				}
				if (bonusActive) {
					uiSprites[5].drawFrame(g, 7, 64, listTop + difficulty2 * 14, 0);
				}
				// A changed setting forces the list to redraw on the next frame so that the new
				// suffix appears.
				flags[cursorIndex] = flags[cursorIndex] || changed;
				if (resourceBytes[14] < 0) {
					if (!StringTable.isSoundPlaying(0)) {
						StringTable.playSound(9);
					}
					returnToMenu();
				}
				break;
			}
			case 17: {
				// scrolling credits text
				if (!StringTable.isSoundPlaying(0)) {
					StringTable.playSound(0);
				}
				if (running) {
					// A fresh entry starts scrolling at speed 1. bitDepth is the scroll speed in
					// pixels per frame, from 0 to 3.
					bitDepth2 = 1;
				}
				if (needsUpdate) {
					g.setColor(0);
					fillClipRect(0, 0, 128, 128);
					drawPanel(false, true);
					if (running) {
						// The credits text starts at string 56. currentPath holds the current
						// string, coins is the index of its next unprinted character, and
						// boardColumn is the scroll position.
						boardRow = 56;
						coins = 0;
						currentPath = StringTable.getString(boardRow);
						boardColumn = -1;
						prepareCanvas();
						setClipBand(0, 128);
						g.setColor(0);
						fillClipRect(0, 0, 128, 128);
						endDraw();
					}
					needsUpdate = false;
				}
				int scroll;
				// The 128 x 120 buffer is a ring of twelve 10 px text rows. For example, at scroll
				// 95 the row index is 9, so row 9 (y 90) is filled when the scroll first reaches
				// it.
				int line = (scroll = (boardColumn + bitDepth2) % 120) / 10;
				// A new text row is drawn only when the scroll crosses into a different 10 px row.
				// It is drawn into the buffer at that row, which then scrolls up from the bottom.
				if (boardColumn / 10 != line) {
					// When the current string is used up, the next id is fetched. After string
					// 303, boardRow keeps growing on each row crossing, so about ten blank rows
					// scroll by before the exit check at 313 is passed.
					if (coins >= currentPath.length() && ++boardRow <= 303) {
						currentPath = null;
						String text = StringTable.getString(boardRow);
						if (boardRow == 57) {
							// the version is appended to this line
							String version;
							// The MIDlet-Version property is appended to string 57, with "0.0.0"
							// used when it is absent or empty.
							if ((version = ((MIDlet) GloftGT2M.instance).getAppProperty("MIDlet-Version")) == null
									|| version.length() == 0) {
								version = "0.0.0";
							}
							text = new StringBuffer().append(text).append(" ").append(version).toString();
						}
						currentPath = text;
						coins = 0;
					}
					prepareCanvas();
					int lineY = line * 10;
					fillClipRect(0, lineY, 128, 10);
					if (boardRow <= 303) {
						int start;
						// Leading spaces are skipped so that a wrapped line does not begin with a
						// blank. findLineEnd then returns the end index of text that fits within
						// 118 px.
						for (start = coins; start < currentPath.length() && currentPath.charAt(start) == ' '; start++) {}
						coins = findLineEnd(currentPath, 0, start, 118);
						fontSprites[0].setPalette(0);
						drawText(currentPath.substring(start, coins), 64, lineY, 17);
					}
					endDraw();
				}
				boardColumn = scroll;
				// The visible 80 px window (y 33 to 112) shows the 80 buffer rows ending just
				// before scroll. Below scroll 80 this wraps: at scroll 30, buffer rows 70 to 119
				// fill y 33 to 82, and rows 0 to 29 fill y 83 to 112.
				if (scroll < 80) {
					setClipBand(33, 80 - scroll);
					g.drawImage(backgroundImage, 0, 33 - scroll - 40, 0);
				}
				int min = Math.min(scroll, 80);
				setClipBand(113 - min, min);
				g.drawImage(backgroundImage, 0, 113 - scroll, 0);
				setClipBand(0, 128);
				drawBorder(7, 7);
				g.setColor(0);
				uiSprites[5].drawFrame(g, 4, 64, 27, 0);
				uiSprites[5].drawFrame(g, 6, 64, 119, 0);
				if (boardRow > 313 || resourceBytes[14] < 0) {
					returnToMenu();
					// When the text runs out rather than key 14 being pressed, the menu depth goes
					// up with offset 10 and screen 17 is entered again.
					if (resourceBytes[14] >= 0) {
						cursorIndex++;
						cursorOffset = 10;
						setState(17);
					}
				}
				// Key 9 speeds the scroll up, and a step to 2 jumps to 3. Key 3 slows it by 2,
				// clamped at 0. For example, 3 becomes 1 and then 0.
				if (bitDepth2 < 3 && (resourceBytes[9] < 0 || resourceBytes[9] < 0)) {
					uiSprites[5].drawFrame(g, 7, 64, 119, 0);
					if (++bitDepth2 == 2) {
						bitDepth2 = 3;
					}
					break;
				}
				if (bitDepth2 > 0 && (resourceBytes[3] < 0 || resourceBytes[3] < 0)) {
					uiSprites[5].drawFrame(g, 5, 64, 27, 0);
					if ((bitDepth2 -= 2) < 0) {
						bitDepth2 = 0;
					}
					break;
				}
				// Holding key 6 sets the speed to 0, which stops the scroll while it is held.
				if (resourceBytes[6] >= 0 && resourceBytes[6] >= 0) {
					break;
				}
				bitDepth2 = 0;
				break;
			}
			case 19:
				// Career data is reset and then reloaded before prompt 369. The prompt is shown
				// with false as the third argument, unlike the other prompts.
				resetCareer();
				loadCareer();
				currentSlot2 = 0;
				chosenOption = 0;
				if (checkEntry(369, cursorIndex, false)) {
					StringTable.playSound(8);
					returnToMenu();
				}
				break;
			case 22:
				// Row 0 of prompt 372 leads to screen 39, and any other row leads to screen 38.
				if (checkEntry(372, cursorIndex, true)) {
					if (cursorLevels[cursorIndex] == 0) {
						setState(39);
						break;
					}
					setState(38);
				}
				break;
			case 26:
				// The result text is drawn once on entry, with the sounds stopped first. Sound 7
				// starts only when hasItemA is set.
				if (needsUpdate) {
					StringTable.stopSounds();
					needsUpdate = false;
					setClipBand(0, 128);
					drawHeader();
					drawPanel(true, false);
					fontSprites[0].setPalette(1);
					drawTextById(0x153, 64, 34, 3);
					if (colDirty) {
						drawTextAligned(activeLayers[0].wrapText(StringTable.getString(0x1b0), 122), 64, 54, 3);
					}
					if (hasItemA) {
						StringTable.playSound(7);
						if (careerRow < 3) {
							drawTextAligned(activeLayers[0].wrapText(StringTable.getString(0x1af), 122), 64, 54, 3);
						}
						String itemList = new StringBuffer().append(StringTable.getString(0x1b1)).append("\n")
								.append(StringTable.getString(0x1b2)).toString();
						// For careerRow 3 only the second line is listed, and the unlock text
						// drawn for rows below 3 is skipped.
						switch (careerRow) {
							case 3:
								itemList = StringTable.getString(0x1b2);
								break;
							default:
								break;
						}
						drawTextAligned(activeLayers[0].wrapText(itemList, 122), 64, 89, 3);
					}
				}
				// The screen waits for key 6 or 13 before moving on.
				if (resourceBytes[6] >= 0 && resourceBytes[13] >= 0) {
					break;
				}
				if (!StringTable.isSoundPlaying(7)) {
					StringTable.playSound(8);
				}
				// The item flag is cleared only after row 3, column 2 has been reached.
				if (careerRow == 3 && bonusTimer == 2) {
					hasItemA = false;
				}
				setState(48);
				break;
			case 28:
				// Race setup: follow target and event count are reset, and texts are chosen by
				// mode. Modes 2 and 3 keep the texts left by the previous race.
				Car.followIndex = -1;
				Car.eventCount = 0;
				effectsActive = false;
				confirmed = false;
				StringTable.stopSounds();
				titleText = StringTable.getString(getStageValue(bonusValue));
				if (demoMode) {
					subtitleText = StringTable.getString(0x1a9);
					footerText = StringTable.getString(0x1a8);
				} else {
					switch (difficulty) {
						case 0:
							subtitleText = StringTable.getString(0x169);
							footerText = StringTable.getString(0x15d);
							break;
						case 1:
							subtitleText = StringTable.getString(0x16c);
							footerText = StringTable.getString(0x160);
							break;
						case 4:
							subtitleText = StringTable.getString(0x16b);
							footerText = StringTable.getString(0x15f);
							break;
						default:
							break;
					}
				}
				// Random sound id that the countdown (screen 43, step 8) queues when the race
				// begins.
				difficultyLevel = 2 + StringTable.randomInt(0, 3);
				// Unloads the old level through screen 9 before entering screen 29.
				setStateWithSaved(9, 29);
				break;
			case 30:
				storeResults();
				// After a finished career race with aiDefense above 2, the route depends on
				// nextScreen. Otherwise, an unfinished race that was not quit goes back to screen
				// 12, item races go to 56, and the rest record the placing and show results.
				if (finished && !hasItems && aiDefense > 2 && !demoMode) {
					if (cursorY == 38) {
						setStateWithSaved(8, 38);
					} else {
						setStateWithSaved(8, 51);
					}
				} else {
					if (!finished && !gridVisible) {
						setStateWithSaved(8, 12);
					} else if (hasItems) {
						setStateWithSaved(8, 56);
					} else {
						if (!demoMode) {
							hintEnabled = crashed;
							recordPlacing(bgmVolume);
							gameOver = true;
						}
						if (demoMode) {
							setStateWithSaved(8, 37);
						} else {
							setStateWithSaved(8, 48);
						}
					}
					// Leaving a demo resets every demo-related flag and counter so that the next
					// normal race starts clean.
					if (demoMode) {
						gridVisible = false;
						demoMode = false;
						exitRequested = false;
						holdLine = false;
						holdMessage = false;
						menuStep = 0;
						comboStreak = 0;
					}
				}
				isVibrationOn = true;
				needsUpdate = true;
				break;
			case 31:
				// If dirty is set again while resuming, the pause menu is shown again instead of
				// returning to the race.
				if (dirty) {
					StringTable.resetSounds();
					setState(32);
					clearKeyStates();
					break;
				}
				// The clock restarts before the race screen saved in pausedScreen is restored.
				resumeClock();
				setState(nextScreen);
				clearKeyStates();
				break;
			case 33:
				if (needsUpdate) {
					// The sub-list one depth below the pause menu always starts on row 0.
					cursorLevels[cursorIndex + 1] = 0;
					if (running) {
						int textId;
						// The heading depends on the pause-menu row that led here. Rows 2 to 5
						// have their own text, and any other value uses 13.
						switch (cursorLevels[cursorIndex]) {
							case 2:
								textId = 13;
								break;
							case 3:
								textId = 53;
								break;
							case 4:
								textId = 14;
								break;
							case 5:
								textId = 15;
								break;
							default:
								textId = 13;
								break;
						}
						prepareCanvas();
						drawHeader();
						drawTextAligned(insertLineBreaks(StringTable.getString(textId), 0, 108), 64, 27, 3);
						drawPanel(true, false);
						endDraw();
					}
					needsUpdate = false;
					// needsRepaint triggers the first list draw on the same frame.
					needsRepaint = true;
				}
				if (needsRepaint) {
					needsRepaint = false;
					drawBackground();
					if (cursorLevels[cursorIndex + 1] > 0) {
						uiSprites[5].drawFrame(g, 4, 64, 44, 0);
					}
					if (cursorLevels[cursorIndex + 1] < 1) {
						uiSprites[5].drawFrame(g, 6, 64, 89, 0);
					}
					for (int i = 0; i < 2; i++) {
						fontSprites[0].setPalette(1);
						if (i == cursorLevels[cursorIndex + 1]) {
							drawCursorIcon(64, 59 + i * 15);
							fontSprites[0].setPalette(0);
						}
						drawTextById(i == 0 ? 16 : 17, 64, 59 + i * 15, 3);
					}
					needsUpdate = false;
				}
				// Row 0 of this yes/no list goes back to the pause menu (32). Row 1 carries out
				// the action picked on the pause menu.
				if (isSelectionConfirmed(cursorIndex + 1, 2)) {
					if (cursorLevels[cursorIndex + 1] == 0) {
						StringTable.playSound(9);
						setState(32);
					} else {
						StringTable.playSound(8);
						try {
							// Waits 600 ms so that sound 8 can be heard before the screen changes.
							Thread.sleep(600L);
						} catch (Exception e) {
						}
						crashed = false;
						finished = false;
						introDone = false;
						int choice = cursorLevels[cursorIndex];
						// On larger screens the pause menu lacks one row, so the index is shifted
						// by 1 to keep one numbering. Choices are 2 restart, 3 quit with
						// gridVisible, 4 quit, and 5 title.
						if (!isSmallScreen) {
							choice++;
						}
						if (choice == 2) {
							if (demoMode) {
								exitRequested = true;
								menuStep = 0;
								comboStreak = 0;
							}
							loadStageSetup();
							initStage();
							setState(43);
						} else if (choice == 4) {
							clearLayer(0);
							setState(30);
						} else if (choice == 5) {
							setState(0);
						} else if (choice == 3) {
							gridVisible = true;
							setState(30);
						}
					}
				}
				// The list is redrawn while an arrow is pressed so that the pressed frames drawn
				// below are cleared again afterwards.
				if (hintShown || bonusActive) {
					needsRepaint = true;
				}
				if (hintShown) {
					uiSprites[5].drawFrame(g, 5, 64, 44, 0);
				}
				if (bonusActive) {
					uiSprites[5].drawFrame(g, 7, 64, 89, 0);
				}
				break;
			case 35:
				if (needsUpdate) {
					StringTable.stopSounds();
					// The retry prompt opens with row 1 selected. Row 0 goes to results (30), and
					// row 1 sets up the stage again and enters the countdown.
					cursorLevels[cursorIndex] = 1;
					flags[cursorIndex] = true;
					needsUpdate = false;
				}
				if (flags[cursorIndex]) {
					setClipBand(0, 128);
					drawHeader();
					uiSprites[5].drawFrame(g, 16, 64, 32, 0);
					drawPanel(true, false);
					fontSprites[0].setPalette(1);
					drawTextAligned(fontSprites[0].wrapTextRange(StringTable.getString(36), -1, -1, 108), 64, 45, 3);
					fontSprites[0].setPalette(0);
					for (int i = 0; i < 2; i++) {
						fontSprites[0].setPalette(1);
						if (i == cursorLevels[cursorIndex]) {
							drawCursorRow(70 + i * 15);
							drawCursorIcon(cursorX, cursorY2);
							fontSprites[0].setPalette(0);
						}
						drawTextById(i + 16, 64, 70 + i * 15, 3);
					}
					flags[cursorIndex] = false;
				}
				if (isSelectionConfirmed(cursorIndex, 2)) {
					if (cursorLevels[cursorIndex] == 0) {
						if (!StringTable.isSoundPlaying(0)) {
							StringTable.playSound(9);
						}
						setState(30);
						break;
					}
					StringTable.playSound(8);
					try {
						Thread.sleep(600L);
					} catch (Exception e) {
					}
					loadStageSetup();
					setState(43);
				}
				break;
			case 36:
				// Two help pages. The frame and side arrows are composed once, and the page text
				// (strings 21 and 22) plus an "n/2" counter are redrawn on a page change or when
				// dirty is set.
				if (running) {
					cursorLevels[cursorIndex + 1] = 0;
					needsRepaint = true;
					prepareCanvas();
					drawHeader();
					drawBorder(9, 7);
					uiSprites[5].drawFrame(g, 0, 6, 58, 0);
					uiSprites[5].drawFrame(g, 2, 122, 58, 0);
					drawPanel(false, true);
					endDraw();
				}
				if (needsRepaint | dirty) {
					drawBackground();
					fontSprites[0].setPalette(0);
					drawTextAligned(fontSprites[0].wrapTextRange(StringTable.getString(21 + cursorLevels[cursorIndex + 1]), -1, -1, 108), 64, 64, 3);
					fontSprites[0].setPalette(0);
					drawText(new StringBuffer().append(cursorLevels[cursorIndex + 1] + 1).append("/").append(2).toString(), 64, 123, 3);
					needsRepaint = false;
				}
				if (fastForward || cameraLocked) {
					needsRepaint = true;
				}
				if (fastForward) {
					uiSprites[5].drawFrame(g, 1, 6, 58, 0);
				}
				if (cameraLocked) {
					uiSprites[5].drawFrame(g, 3, 122, 58, 0);
				}
				// drawSelector moves the page index at depth cursorIndex + 1 between 0 and 1.
				drawSelector(cursorIndex + 1, 2, 0, 0, 5, 7, true);
				if (resourceBytes[14] < 0) {
					if (!StringTable.isSoundPlaying(0)) {
						StringTable.playSound(9);
					}
					restorePreviousState();
				}
				break;
			case 42:
				introDone = false;
				// While holdLine is set the race simulation is not advanced.
				if (!holdLine) {
					if (!finished && !hasPalette && !StringTable.isSoundPlaying(-1) && !StringTable.isSoundPlaying(-1)) {
						StringTable.queueSound(-1);
						hasPalette = true;
					}
					// The race view is clipped to y 25 to 112, between the header and footer
					// bands.
					g.setClip(0, 25, 128, 88);
					if (gameOver3) {
						// key sequence that ends the race at once
						if (resourceBytes[cellFlags[checkpointIndex]] < 0) {
							checkpointIndex++;
						} else if (anyKeyReleased()) {
							checkpointIndex = 0;
						}
						if (checkpointIndex == cellFlags.length) {
							checkpointIndex = 0;
							player.lap = finishSegment + 1;
							bgmVolume = 0;
							speedReadout = 50000;
							eventData[11] = 0;
						}
					}
					if (!finished) {
						// finished latches true once the player's lap goes beyond finishSegment.
						// It is never cleared here.
						finished = player.lap > finishSegment;
					}
					if (cursor > 0) {
						if ((cursor -= particleCount) <= 0) {
							needsUpdate = true;
							isFiring = false;
						} else {
							// While cursor is counting down, the step given to updateRace is a
							// third of the real one and isFiring stops updateSprites. For example,
							// a step of 48 becomes 16.
							particleCount /= 3;
							isFiring = true;
						}
					}
					// bulletY decays by 200 units per 4096 of step and is clamped at 0.
					if (bulletY > 0 && (bulletY -= 200 * particleCount >> 12) < 0) {
						bulletY = 0;
					}
					updateRace(particleCount);
				}
				// With holdLine set, the clock pauses only when the jumpTable row for menuStep has
				// a value above 3. Otherwise the scene is drawn unless a finished demo's player
				// has stopped.
				if (holdLine && jumpTable[menuStep][1] > 3) {
					pauseClock();
				} else if (!finished || !demoMode || player.speed > 0) {
					drawScene();
				}
				if (motionTimer > 0) {
					if ((motionTimer -= particleCount) < 0) {
						motionTimer = 0;
					}
					int targetX;
					// Each value eases toward the lane's target in proportion to motionTimer /
					// 6000. For example, with the timer at 3000, a current 100 and a target 40,
					// the result is 70. At 0 each value snaps to its target.
					bulletX = (targetX = keyCodes[player.lane]) + (bulletX - targetX) * motionTimer / 6000;
					int targetY;
					cameraY2 = (targetY = keyTimers[player.lane]) + (cameraY2 - targetY) * motionTimer / 6000;
					int targetArc;
					arcY = (targetArc = bonusOffsets[player.lane]) + (arcY - targetArc) * motionTimer / 6000;
				}
				// In mode 1 the race ends once the timer value eventData[11] exceeds helpPage.
				if (difficulty == 1 && eventData[11] > bestTime2) {
					finished = true;
				}
				if (finished) {
					pauseClock();
					if (lastTick == 0L && !StringTable.isSoundPlaying(13)) {
						StringTable.queueSound(13);
					}
					// crashed holds the mode's success test. It is placing 2 or better in mode 0,
					// reaching targetScore in mode 2, staying within helpPage in mode 1, and
					// placing 0 in mode 4.
					if (difficulty == 0) {
						crashed = bgmVolume <= 2;
						// A best time is stored only for career races, when the slot is unset (0)
						// or slower than baseTime.
						if (!hasItems && !demoMode && (bestLapTimes[careerRow * 3 + bonusTimer] == 0 || bestLapTimes[careerRow * 3 + bonusTimer] > baseTime)) {
							bestLapTimes[careerRow * 3 + bonusTimer] = baseTime;
						}
					} else if (difficulty == 2) {
						crashed = speedReadout + eventData[10] >= helpPage;
					} else if (difficulty == 1) {
						crashed = eventData[11] <= bestTime2;
						if (!hasItems && !demoMode && (bestLapTimes[careerRow * 3 + bonusTimer] == 0 || bestLapTimes[careerRow * 3 + bonusTimer] > baseTime)) {
							bestLapTimes[careerRow * 3 + bonusTimer] = baseTime;
						}
					} else if (difficulty == 4) {
						crashed = bgmVolume == 0;
						if (!hasItems && !demoMode && (bestLapTimes[careerRow * 3 + bonusTimer] == 0 || bestLapTimes[careerRow * 3 + bonusTimer] > baseTime)) {
							bestLapTimes[careerRow * 3 + bonusTimer] = baseTime;
						}
					}
					if (activeLayer > 0) {
						// The frame drawn is 5 - activeLayer + activeLayer - bgmVolume, which
						// equals 5 - bgmVolume. Placing 1 shows frame 4.
						int frame = 5 - activeLayer;
						g.setColor(0);
						fillClipRect(0, 52, 128, 24);
						Car.overlaySprite.drawFrame(g, frame + (activeLayer - bgmVolume), 64, 64, 0);
					}
					// lastTick is used as a phase: 0 means rewards are not paid yet, 1 means paid,
					// and 2 means the end sound has played. This keeps rewards from being paid
					// twice.
					if (lastTick == 0L) {
						if (difficulty == 4) {
							if (!hasItems && !demoMode && crashed) {
								eventData[0] = priceTable[careerRow][0];
							}
						} else if (difficulty == 3) {
							if (!hasItems && !demoMode && crashed) {
								eventData[0] = priceTable[careerRow][0];
							}
						} else if (difficulty == 0) {
							if (!hasItems && !demoMode && crashed) {
								// Only mode 0 picks the reward column by placing. crashed requires
								// bgmVolume of 2 or less there, so the index stays within the
								// three columns.
								eventData[0] = priceTable[careerRow][bgmVolume];
							}
						} else if (difficulty == 1) {
							if (!hasItems && !demoMode && crashed) {
								eventData[0] = priceTable[careerRow][0];
							}
						} else if (difficulty == 2 && !hasItems && !demoMode && crashed) {
							eventData[0] = priceTable[careerRow][0];
						}
						// On failure, the race results and the total in eventData[9] are cleared.
						if (!crashed) {
							Car.clearResults();
							eventData[9] = 0;
						}
						if (!hasItems && !demoMode && crashed) {
							eventData[1] = eventData[2];
							eventData[5] = eventData[6];
							// The total adds the base reward, three carried-over bonuses, and 200
							// more when eventData[8] is 0. For example, 6700 + 100 + 50 + 200 + 0
							// gives 7050.
							eventData[7] = eventData[8] == 0 ? 200 : 0;
							eventData[3] = eventData[4];
							eventData[9] = eventData[0] + eventData[1] + eventData[5] + eventData[7] + eventData[3];
						}
						hintEnabled = crashed;
						if (!hasItems && !demoMode) {
							addProgress(crashed, eventData[9]);
							recordPlacing(bgmVolume);
						}
						lastTick = 1L;
					}
					if (player.speed == 0) {
						// The win or lose sound plays once, when the car has stopped.
						if (lastTick < 2L) {
							StringTable.playSound(crashed ? 5 : 6);
							lastTick = 2L;
						}
						if (resourceBytes[6] < 0) {
							if (!StringTable.isSoundPlaying(5) && !StringTable.isSoundPlaying(6)) {
								StringTable.playSound(8);
							}
							try {
								Thread.sleep(600L);
							} catch (Exception e) {
							}
							// Key 6 moves on after the car has stopped: success goes to results
							// (30), and failure goes to the retry prompt (35).
							if (crashed) {
								setState(30);
								break;
							}
							setState(35);
							break;
						}
					}
				}
				if (difficulty == 1 && !finished) {
					// In mode 1 the live time is copied into eventData[11] every frame until the
					// race ends, and the helpPage test above reads it.
					eventData[11] = baseTime;
				}
				updateHud();
				if (!isFiring) {
					updateSprites();
				}
				if (finished && player.speed == 0) {
					if (demoMode) {
						g.setClip(0, 0, 128, 128);
						g.setColor(0);
						fillRectangle(0, 25, 128, 88);
						drawTextAligned(insertLineBreaks(levelName = StringTable.getString(51), 0, 126), 64, 69, 3);
						// The demo end screen flashes a marker for 6 out of every 12 frames.
						if (frameCounter % 12 > 5) {
							activeLayers[0].setPalette(1);
							fontSprites[0].drawString(buffG, "5", 119, 105, 3);
							g.setColor(16777215);
							g.drawArc(112, 97, 13, 13, 0, 360);
						}
					} else if ((lastFrameTime & 0x1ffL) <= 255L) {
						g.setClip(0, 113, 128, 15);
						activeLayers[0].setPalette(1);
						drawTextById(23, 64, 123, 33);
						g.setClip(0, 25, 128, 88);
					}
				}
				needsUpdate = false;
				if ((frameCounter & 7) == 0) {}
				break;
			case 43: {
				g.setClip(0, 25, 128, 88);
				// moveTimer counts the countdown in step units. Steps 4 to 8 each wait for a
				// further 4800, ending at 28800.
				sfxStopIndex += particleCount;
				Car.update(particleCount);
				int countdownFrame = -1;
				elapsedTotal += elapsedTicks;
				introDone = true;
				// In the demo flow with exitRequested set, the countdown steps are replaced by a
				// timer reset, unless holdLine is clear and comboStreak is above 1.
				if (exitRequested && (holdLine || comboStreak <= 1 || !exitRequested)) {
					cellY = 0;
					resetTimer();
					Car.timerRunning = true;
					Car.resumePosition = 0;
				} else {
					switch (currentLevelIndex) {
						case 0:
							// Step 0 places the player at the start. With bonusFlag set it also
							// saves that position as the resume point, clears bit 4 of flags2 and
							// saves the career.
							Car.currentPosition = Car.startPosition;
							needsUpdate = true;
							cellY = 1;
							checkpoint = 0;
							Car.resumePosition = 0;
							if (bonusFlag) {
								Car.resumePosition = Car.currentPosition;
								bonusFlag = false;
								flags2 &= ~4;
								saveCareer();
							}
							currentLevelIndex++;
							// debugMode is cleared for normal races, so step 3 plays the lead-in
							// again. Demos keep their value.
							if (!demoMode) {
								debugMode = false;
							}
							break;
						case 1:
							resetTimer();
							Car.timerRunning = true;
							if (!debugMode) {
								StringTable.playSound(1);
							}
							elapsedTotal = 0;
							bulletX = 300;
							currentLevelIndex++;
							break;
						case 2:
							currentLevelIndex++;
							sfxStopIndex = 0;
							break;
						case 3:
							bulletX = 300;
							if (!debugMode) {
								// Without debugMode, the segment index is cycled every frame until
								// elapsedTotal reaches 6000. Then advanceSegment runs once and
								// debugMode is set, so the next frame starts the countdown with
								// moveTimer at 4800.
								if (elapsedTotal < 6000) {
									if (++currentSegment >= entryCount2) {
										currentSegment = 0;
									}
									break;
								}
								advanceSegment();
								debugMode = true;
								break;
							}
							currentLevelIndex++;
							sfxStopIndex = 4800;
							StringTable.queueSound(10);
							break;
						case 4:
							bulletX = 300;
							// countdownFrame picks the overlay frame (3 to 6) drawn at the centre
							// while each 4800-unit stage lasts. Value -1 means no overlay.
							countdownFrame = 3;
							if (sfxStopIndex > 9600) {
								StringTable.queueSound(10);
								currentLevelIndex++;
							}
							break;
						case 5:
							countdownFrame = 4;
							if (sfxStopIndex > 14400) {
								StringTable.queueSound(10);
								currentLevelIndex++;
							}
							break;
						case 6:
							countdownFrame = 5;
							if (sfxStopIndex > 19200) {
								StringTable.queueSound(11);
								currentLevelIndex++;
							}
							break;
						case 7:
							countdownFrame = 6;
							if (sfxStopIndex > 24000) {
								currentLevelIndex++;
							}
							break;
						case 8: {
							countdownFrame = -1;
							if (sfxStopIndex > 28800) {
								currentLevelIndex++;
							}
							StringTable.queueSound(difficultyLevel);
							player.speed = 0;
							player.lane = 1;
							int ratio;
							// ratio is (stageRaw - 1024) * 8, so the bonus applies for stageRaw
							// from 1280 to 1536. For example, 1408 gives 3072.
							if ((ratio = (pendingCount - 1024 << 12) / 512) >= 2048 && ratio <= 4096) {
								bonusPoints = bonusBase / 4;
								cameraShake |= 0x80000;
							}
							if (difficulty == 1) {
								resetTimer();
							}
							if (Car.timerRunning) {
								Car.finishTimer();
								Car.timerRunning = false;
							}
							// The race proper starts. Keys are cleared so that a press held during
							// the countdown is not read as race input.
							setState(42);
							clearKeyStates();
							cameraShake |= 0x40000;
							currentLevelIndex++;
							break;
						}
						default:
							break;
					}
				}
				// The scene and countdown overlay are drawn under the same condition that skipped
				// the countdown steps, but inverted.
				if (!exitRequested || !holdLine && comboStreak > 1 && exitRequested) {
					drawScene();
				}
				// The player is kept still during the countdown.
				player.speed = 0;
				updateSprites();
				g.setClip(0, 0, 128, 128);
				if ((!exitRequested || !holdLine && comboStreak > 1 && exitRequested) && countdownFrame != -1) {
					Car.overlaySprite.drawFrame(g, countdownFrame, 64, 59, 0);
				}
				int previousSpeed = player.speed;
				int threshold = player.speedLimits[1];
				// Speed moves toward 0 by a fraction of step * 3 / 4096, capped at the whole gap.
				// Bits 0x20000 and 0x40000 of cameraShake record crossing speedLimits[1] upward or
				// downward.
				player.speed = player.speed + (Math.min(Math.max(particleCount * 3, 0), 4096) * (0 - player.speed) >> 12);
				if (previousSpeed < threshold && player.speed >= threshold) {
					cameraShake |= 0x20000;
				} else if (previousSpeed >= threshold && player.speed < threshold) {
					cameraShake |= 0x40000;
				}
				needsUpdate = false;
				break;
			}
			case 44:
				// After the cooldown runs out, the player is placed again at the same lap, segment
				// and offset, segment tracking is reset, and the saved screen resumes.
				if ((cooldownTimer -= particleCount) < 0) {
					player.place(player.lap, player.segment, player.offset, 0);
					cameraX = player.trackPos;
					player.active = false;
					player.steer = 0;
					Car.segmentCount = 0;
					Car.segmentIndex = -1;
					Car.resetSegments();
					restoreSavedState();
				}
				break;
			case 45: {
				// The pressed key is read before drawing, and only keys 13 or 6 confirm. The text
				// shows only when FeatureCheck reports it is available.
				int key = getPressedKey();
				drawHeader();
				drawPanel(true, false);
				String text = "";
				bossAlive = true;
				if (FeatureCheck.isAvailable()) {
					text = fontSprites[0].wrapTextRange(getLocalizedText(), -1, -1, 88);
				}
				fontSprites[0].setPalette(0);
				drawTextAligned(text, 64, 64, 3);
				if (key != 13 && key != 6 && key != 6) {
					break;
				}
				if (!FeatureCheck.isAvailable()) {
					bossAlive = true;
				}
				// On confirm the menu stack goes back to the root. Screen 4 runs only the first
				// time a career starts and only while the feature is available. Otherwise screen
				// 12 opens.
				if (bossAlive) {
					if (cursorIndex > 0) {
						cursorIndex = 0;
						cursorOffset = menuTargets[cursorIndex];
						hasSelection = true;
						if (!careerStarted && FeatureCheck.isAvailable()) {
							setState(4);
						} else {
							setState(12);
						}
					} else {
						setState(12);
					}
					careerStarted = true;
					bossAlive = false;
					break;
				}
				bossAlive = true;
				break;
			}
			case 46:
				// Quit prompt using strings 50 and 51. Row 0 returns to screen cursorY, and row 1
				// goes to the title (0) after sound 8.
				if (running) {
					prepareCanvas();
					drawHeader();
					sprites[7].drawFrame(g, 0, 8, -9, 0);
					uiSprites[5].drawFrame(g, 16, 64, 42, 0);
					fontSprites[0].setPalette(1);
					drawTextAligned(fontSprites[0].wrapTextRange(StringTable.getString(311), -1, -1, 108), 64, 55, 3);
					drawPanel(true, false);
					endDraw();
					needsUpdate = true;
				}
				if (needsUpdate) {
					cursorLevels[cursorIndex] = 0;
					needsUpdate = false;
					needsRepaint = true;
				}
				if (needsRepaint) {
					drawBackground();
					for (int i = 0; i < 2; i++) {
						fontSprites[0].setPalette(1);
						if (i == cursorLevels[cursorIndex]) {
							drawCursorRow(80 + i * 15);
							drawCursorIcon(cursorX, cursorY2);
							fontSprites[0].setPalette(0);
						}
						drawTextById(i + 50, 64, 80 + i * 15, 3);
					}
					needsRepaint = false;
				}
				if (isSelectionConfirmed(cursorIndex, 2)) {
					if (cursorLevels[cursorIndex] == 0) {
						if (!StringTable.isSoundPlaying(0)) {
							StringTable.playSound(9);
						}
						setState(bestTime);
					} else {
						if (!StringTable.isSoundPlaying(0)) {
							StringTable.playSound(8);
							try {
								Thread.sleep(600L);
							} catch (Exception e) {
							}
						}
						setState(0);
					}
				}
				// While an arrow is pressed, the list is redrawn on the next frame as well.
				if (!hintShown && !bonusActive) {
					break;
				}
				needsRepaint = true;
				break;
			case 47: {
				// Options sub-list at depth cursorIndex + 1, with rows 14 px apart from y 55. Ids
				// 30 and 33 get a state word, id 9 is plain, and the rest are joined with string
				// 0.
				if (needsUpdate || flags[cursorIndex + 1]) {
					if (running) {
						cursorLevels[cursorIndex + 1] = 0;
					}
					StringTable.openPack("/11");
					StringTable.closePack();
					difficulty2 = (byte) frameOffsets.length;
					setClipBand(0, 128);
					drawHeader();
					drawBorder(5, 7);
					drawPanel(true, true);
					drawCursorRow(55 + cursorLevels[cursorIndex + 1] * 14);
					drawCursorIcon(cursorX, cursorY2);
					if (cursorLevels[cursorIndex + 1] > 0) {
						uiSprites[5].drawFrame(g, 4, 64, 43, 0);
					}
					if (cursorLevels[cursorIndex + 1] < difficulty2 - 1) {
						uiSprites[5].drawFrame(g, 6, 64, 55 + difficulty2 * 14, 0);
					}
					fontSprites[0].setPalette(0);
					for (int i = 0; i < difficulty2; i++) {
						int suffixId = 0;
						if (frameOffsets[i] == 30) {
							suffixId = currentScreen == 0 ? 31 : 32;
						}
						if (frameOffsets[i] == 33) {
							suffixId = isPlaying ? 32 : 31;
						}
						if (frameOffsets[i] == 9) {
							drawText(StringTable.getString(frameOffsets[i]), 64, 55 + i * 14, 3);
						} else {
							drawText(new StringBuffer().append(StringTable.getString(frameOffsets[i])).append(" ")
									.append(StringTable.getString(suffixId)).toString(), 64, 55 + i * 14, 3);
						}
					}
					needsUpdate = false;
					flags[cursorIndex + 1] = false;
				}
				// Moves the selection, and the result is not used. applyChoice then runs every
				// frame for the selected row, and a true result marks the list for redraw.
				isSelectionConfirmed(cursorIndex + 1, difficulty2);
				if (hintShown) {
					uiSprites[5].drawFrame(g, 5, 64, 43, 0);
				}
				if (bonusActive) {
					uiSprites[5].drawFrame(g, 7, 64, 55 + difficulty2 * 14, 0);
				}
				flags[cursorIndex + 1] = flags[cursorIndex + 1] || applyChoice(cursorLevels[cursorIndex + 1]);
				if (resourceBytes[14] < 0) {
					if (!StringTable.isSoundPlaying(0)) {
						StringTable.playSound(9);
					}
					// Key 14 returns to the pause menu.
					setState(32);
				}
				break;
			}
			case 58:
				// Demo offer, with row 1 preselected and also forced back to row 1 whenever dirty
				// is set.
				if (running) {
					cursorLevels[cursorIndex] = 1;
					prepareCanvas();
					drawHeader();
					sprites[7].drawFrame(g, 0, 8, -9, 0);
					uiSprites[5].drawFrame(g, 16, 64, 42, 0);
					fontSprites[0].setPalette(1);
					drawTextAligned(fontSprites[0].wrapTextRange(StringTable.getString(0x1a2), -1, -1, 108), 64, 55, 3);
					drawPanel(true, false);
					endDraw();
					needsUpdate = true;
				}
				if (dirty) {
					cursorLevels[cursorIndex] = 1;
				}
				if (needsUpdate) {
					drawBackground();
					for (int i = 0; i < 2; i++) {
						fontSprites[0].setPalette(1);
						if (i == cursorLevels[cursorIndex]) {
							drawCursorRow(80 + i * 15);
							drawCursorIcon(cursorX, cursorY2);
							fontSprites[0].setPalette(0);
						}
						drawTextById(i + 50, 64, 80 + i * 15, 3);
					}
					needsUpdate = false;
				}
				if (isSelectionConfirmed(cursorIndex, 2)) {
					if (cursorLevels[cursorIndex] == 0) {
						if (!StringTable.isSoundPlaying(0)) {
							StringTable.playSound(9);
						}
						exitRequested = false;
						// Declining returns to screen 37 when cursorY is 41, and to 48 otherwise.
						if (bestTime == 41) {
							setState(37);
						} else {
							setState(48);
						}
					} else {
						if (!StringTable.isSoundPlaying(0)) {
							StringTable.playSound(8);
						}
						// Accepting sets up a demo race in mode 0 with a random stage, then enters
						// race setup (28).
						bonusValue = StringTable.randomInt(0, 3);
						cellStates[0] = (byte) entrySize;
						difficulty = 0;
						demoMode = true;
						hintEnabled = false;
						setState(28);
					}
					// The career is saved the first time this prompt is answered, whichever row is
					// chosen.
					if (!initialized2) {
						initialized2 = true;
						saveCareer();
					}
				}
				if (!hintShown && !bonusActive) {
					break;
				}
				needsUpdate = true;
				break;
			default:
				updateOtherScreens();
				break;
		}
		// frameDirty is cleared at the end of every frame, after any screen has had the chance to
		// read it.
		frameDirty = false;
	}
}
