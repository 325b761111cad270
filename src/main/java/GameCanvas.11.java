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
  private static int[] layoutTable;

  private static int[] frameTable;

  private static int[] offsetTable;

  private static int[] indexTable;

  private static int[] valueTable;

  /**
   * Text ids of the help pages, shown one per page on screen 16; its length is also the page total
   * in the "n/total" label.
   */
  private static int[] helpPages;

  private static int[] rangeTable;

  private static int[] stepTable;

  private static int smallStep = 3;

  private static int largeStep = 5;

  private static int[] widthTable;

  private static int[] limitTable;

  private static int[] orderTable;

  /**
   * Key codes that must be pressed in this order on screen 39 while cheatsEnabled is set; each is
   * tested against keyState.
   */
  private static int[] cheatSequence;

  /**
   * Text ids of the two choices listed under the statistics panel on screen 54.
   */
  private static int[] statsMenuItems;

  static Graphics graphics = null;

  private static Graphics screenGraphics = null;

  private static DirectGraphics directGraphics = null;

  /**
   * Per-key state indexed by key code; a negative entry is read as a fresh press, as in the
   * keyState[14] < 0 back test on screen 16.
   */
  static byte[] keyState;

  private static byte[] bufferBytes;

  private static byte[] storeBytes;

  private static boolean running;

  private static int frameCounter = 0;

  private static int elapsedTicks = 0;

  private static long gameTime = 0L;

  private static int currentScreen;

  private static int previousScreen;

  private static int nextScreen;

  private static boolean wasInterrupted;

  private static Graphics imageGraphics;

  private static Image offscreenImage;

  private static Graphics backgroundGraphics = null;

  private static long lastFrameTime;

  private static Image backgroundImage;

  /**
   * Cursor row kept for each menu depth and indexed by menuDepth, so a screen that is returned to
   * finds its old row.
   */
  private static int[] menuSelection;

  private static boolean[] menuInitialized;

  private static int menuDepth;

  private static int menuCount;

  private static byte[] saveData;

  static int frameStep;

  private static int idleTime;

  static int[] settings;

  private static int lastKey;

  static boolean selectingForRace;

  private static int highlightX;

  private static int highlightY;

  private static byte[][][] levelData;

  static boolean confirmed;

  static int answer;

  private static byte difficulty = 1;

  private static long startTime;

  static int activeTrack;

  static Sprite[] sprites;

  private static Sprite[] uiSprites;

  static Sprite[] fontSprites;

  private static Sprite activeSprite;

  private static short[][] trackTable;

  private static int cheatIndex;

  private static boolean cheatsEnabled;

  /**
   * Passed to applySetting and storeSetting when screen 37 is entered after a settings change; a
   * new game sets it back to false.
   */
  private static boolean settingOn = false;

  private static Sprite[] itemSprites;

  /**
   * Set by the update phase or by enter, and cleared by the draw phase once it has repainted, so a
   * static screen is not redrawn every frame.
   */
  private static boolean needsRepaint = false;

  /**
   * Shared scratch text; the price row on screen 39 reads it right after formatNumber to draw the
   * price.
   */
  private static StringBuffer textBuffer = new StringBuffer();

  /**
   * Font sprite array that the menus draw text with; setStyle switches between the normal and
   * highlighted text styles.
   */
  private static Sprite[] activeLayers = fontSprites;

  // per item: name text id, type, sprite set, price (-1 when free)
  private static int[] itemTable = new int[] { 344, 0, 0, 0, 345, 1, 1, 20000,
      346, 2, 2, 26000, 347, 3, 3, 33000, 348, 4, 4, 42000 };

  /**
   * Upgrade prices, three per upgrade slot, read as costTable[upgradeIndex * 3 + upgradeLevel +
   * 1]; slot 1 at level 0 gives index 4, which is 6000.
   */
  private static int[] costTable = new int[] { 4000, 6000, 8000, 4000, 6000,
      8000 };

  /**
   * Held-arrow flags; while set they make the screens repaint and draw the pressed arrow frames.
   */
  private static boolean keyUpHeld;

  private static boolean keyDownHeld;

  private static boolean keyLeftHeld;

  private static boolean keyRightHeld;

  /**
   * Screen that the dialog on screen 38 changes to when it closes; screen 39 also keeps itemIndex
   * when this is 38.
   */
  private static int returnScreen;

  private static int[] recordTable;

  /**
   * One bit per item number; an item counts as owned when ownedMask & (1 << item) is non-zero, so
   * item 2 uses bit value 4.
   */
  private static int ownedMask;

  private static String playerName;

  private static int money;

  /**
   * When this is below 2, entering screen 38 sets showShopFirst, which screen 41 consumes once.
   */
  private static int visitCount;

  /**
   * When set, entering screen 37 applies and stores the setting and saves the game once, then
   * clears the flag.
   */
  private static boolean settingsChanged;

  private static int menuIndex;

  /**
   * Pairs of (icon frame, text id); the text id of the chosen pair decides where screen 37 goes.
   */
  private static int[] menuItems;

  private static int[] mainMenuItems;

  private static int blinkPeriod;

  /**
   * Counts down by scaled ticks on screen 37; while blinkLoop is set it is reloaded by twice
   * blinkPeriod each time it drops below zero, otherwise it stops at 0.
   */
  private static int blinkTimer;

  private static boolean blinkLoop;

  private static final int blinkInterval;

  private static int[] panelStates;

  /**
   * 1 while dialogTimer counts down, 2 once it has run out; only in state 2 does a yes on dialog
   * type 1 open the next dialog.
   */
  private static int dialogState;

  private static int dialogTimer;

  private static String dialogText;

  private static int[] offerPrices;

  /**
   * Offsets into shopItems, each a multiple of 3, of the items still offered; built on entering
   * screen 38 and dropped on leaving it.
   */
  private static int[] offerIndices;

  /**
   * 1 is a two-choice prompt; 2 to 5 show text only and close on confirm.
   */
  private static int dialogType;

  /**
   * Money shown on screen 38; each update it moves by moneyStep towards targetMoney until it
   * reaches it.
   */
  private static int displayedMoney;

  private static int targetMoney;

  private static int moneyStep;

  private static boolean fromGarage;

  private static boolean showShopFirst;

  /**
   * Choice on the type 1 dialog, 0 or 1; it goes back to 1 after an interruption.
   */
  private static int dialogChoice;

  /**
   * Triples per offer: item number first and a value at offset 2 that must be positive for the
   * item to be offered.
   */
  private static int[] shopItems;

  /**
   * Icon frame for each of the five item indexes 0 to 4.
   */
  private static int[] itemIcons;

  private static int itemIndex;

  private static int garageBackScreen;

  private static int colorIndex;

  private static int[] itemColors;

  /**
   * Colour values indexed [item][colorIndex], with colorIndex in 0 to 4, used to fill the colour
   * swatches on screen 50.
   */
  private static int[][] colorValues;

  /**
   * Index of the item in use; screen 39 also writes it to saveData[0] before saving.
   */
  private static int selectedItem;

  /**
   * Icon frame per upgrade slot 0 to 2; a slot whose frame is 6 draws no stars and no bar.
   */
  private static int[] upgradeIcons;

  private static int[] upgradeNames;

  private static int upgradeLevel;

  private static int upgradeIndex;

  private static boolean upgradeBarShown;

  /**
   * Upgrade values for five items and three slots; created on first entry to screen 50 or 54.
   */
  private static int[][] itemUpgrades;

  private static int listTop;

  /**
   * Top visible entry of the 19-entry trophy list on screen 53; it wraps from 0 to 18 and from 18
   * to 0.
   */
  private static int listCursor;

  /**
   * Pressed scroll arrows on screen 53, drawn for one frame and then cleared.
   */
  private static boolean scrollUpShown;

  private static boolean scrollDownShown;

  private static int screenParam;

  /**
   * Pressed-arrow flags that update clears every frame, so a pressed frame shows only for the
   * frame of the key press.
   */
  private static boolean leftArrowPressed;

  private static boolean rightArrowPressed;

  private static boolean upArrowPressed;

  private static boolean downArrowPressed;

  /**
   * Created with 12 entries the first time an item is confirmed for a race on screen 39.
   */
  private static int[] raceSlots;

  private static int statsChoice;

  private static String modesText;

  private static String itemsText;

  private static String medalsText;

  /**
   * Page 0 to 3 of the records on screen 55; each page covers three records of seven values.
   */
  private static int recordPage;

  /**
   * When set, screen 41 clears the saved item choice and progress and goes to screen 58 in place
   * of the menus.
   */
  private static boolean newGameRequested;

  // phase: 0 = enter, 1 = update, 2 = draw, 3 = leave
  private void handleMenuScreen(int phase) {
    // Screens without a case here do nothing; each case handles only the phases it tests for.
    switch (currentScreen) {
      case 10: {
        // Builds a two-row prompt: it loads sprite 7 and uiSprite 5 on first use, draws the
        // message and soft keys, and saves the result so later frames only repaint the rows.
        if (phase == 0) {
          Resources.openPack("/11");
          loadGraphics(6, true);
          Resources.closePack();
          if (sprites[7] == null) {
            Resources.openPack("/8");
            sprites[7] = loadSprite(7, true);
            Resources.closePack();
          }
          if (uiSprites[5] == null) {
            Resources.openPack("/11");
            uiSprites[5] = loadSprite(5, true);
            Resources.closePack();
          }
          // The cursor starts on row 1, the row that sets confirmed to true.
          menuSelection[menuDepth] = 1;
          placeCursor(24, 70 + menuSelection[menuDepth] * 15);
          resetView();
          drawBackground();
          uiSprites[5].drawFrame(graphics, 16, 64, 32, 0);
          fontSprites[0].setStyle(1);
          drawWrappedText(fontSprites[0].wrapText(Resources.getText(52), -1, -1,
              108), 64, 45, 3);
          drawSoftKeys(true, false);
          saveBackground();
          needsRepaint = true;
        }
        if (phase == 1) {
          if (wasInterrupted) {
            menuSelection[menuDepth] = 1;
          }
          // When handleChoiceInput(0, 2) returns true, answer keeps the row index and confirmed is
          // true only for row 1; screen 11 then reads them.
          if (handleChoiceInput(0, 2)) {
            answer = menuSelection[menuDepth];
            if (menuSelection[menuDepth] == 1) {
              confirmed = true;
            } else {
              confirmed = false;
            }
            enterScreen(11);
          }
          if (keyUpHeld || keyDownHeld) {
            needsRepaint = true;
          }
        }
        // && binds looser than |, so this reads phase == 2 && (needsRepaint | wasInterrupted).
        if (phase == 2 && needsRepaint | wasInterrupted) {
          restoreBackground();
          // Row i sits at y = 70 + i * 15, so row 0 is at 70 and row 1 at 85; the selected row
          // gets the highlight and switches to style 0.
          for (int i = 0; i < 2; i++) {
            fontSprites[0].setStyle(1);
            if (i == menuSelection[menuDepth]) {
              setHighlightRow(70 + i * 15);
              drawHighlight(highlightX, highlightY);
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
          menuSelection[menuDepth] = 0;
          menuInitialized[menuDepth] = true;
          resetView();
          drawBackground();
          drawTitle(6, 7);
          uiSprites[5].drawFrame(graphics, 0, 6, 58, 0);
          uiSprites[5].drawFrame(graphics, 2, 122, 58, 0);
          drawSoftKeys(false, true);
          saveBackground();
          needsRepaint = true;
        }
        if (phase == 1) {
          // handlePaging moves menuSelection[menuDepth] across helpPages.length pages; key 14 goes
          // back with the cancel sound unless muted.
          handlePaging(menuDepth, helpPages.length, 0, 0, 5, 7, true);
          if (keyState[14] < 0) {
            if (!Resources.isMuted(0)) {
              Resources.playSound(9);
            }
            goBack();
          }
        }
        if (phase == 2) {
          if (needsRepaint | wasInterrupted) {
            restoreBackground();
            fontSprites[0].setStyle(0);
            // Page index 9 wraps to 78 pixels in place of 98.
            int width = 98;
            if (menuSelection[menuDepth] == 9) {
              width -= 20;
            }
            drawWrappedText(fontSprites[0].wrapText(
                Resources.getText(helpPages[menuSelection[menuDepth]]), -1, -1,
                width), 64, 64, 3);
            fontSprites[0].setStyle(0);
            // The label is 1-based: page index 2 of ten pages shows "3/10".
            drawSmallText(new StringBuffer().append(menuSelection[menuDepth] + 1)
                .append("/").append(helpPages.length).toString(), 64, 123, 3);
            needsRepaint = false;
          }
          // Holding an arrow draws its pressed frame over the saved image and forces a repaint
          // next frame, which brings back the idle frame after release.
          if (keyLeftHeld || keyRightHeld) {
            needsRepaint = true;
          }
          if (keyLeftHeld) {
            uiSprites[5].drawFrame(graphics, 1, 6, 58, 0);
          }
          if (keyRightHeld) {
            uiSprites[5].drawFrame(graphics, 3, 122, 58, 0);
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
          selectingForRace = false;
          // The cursor starts at the first item only when coming from screens 8, 12, 41 or 58;
          // otherwise it keeps its last position.
          if (previousScreen == 8 || previousScreen == 12
              || previousScreen == 41 || previousScreen == 58) {
            menuIndex = 0;
          }
          menuItems = mainMenuItems;
          // The first blink lasts twice the interval; later reloads add 2 * blinkPeriod.
          blinkTimer = blinkInterval << 1;
          blinkLoop = true;
          blinkPeriod = blinkInterval;
          resetView();
          drawBackground();
          if (uiSprites[7] == null) {
            Resources.openPack("/11");
            uiSprites[7] = loadSprite(7, true);
            Resources.closePack();
          }
          drawTitle(4, 7);
          int itemCount = menuItems.length / 2;
          // At least four slot frames are drawn, even when menuItems holds fewer pairs.
          int slots = itemCount > 4 ? itemCount : 4;
          for (int i = 0; i < slots; i++) {
            // Two columns, 59 apart, and rows 50 apart: slot 0 is at (35, 37), 1 at (94, 37), 2 at
            // (35, 87) and 3 at (94, 87).
            int y = 37 + i / 2 * 50;
            int x = 35 + i % 2 * 59;
            uiSprites[7].drawFrame(screenGraphics, 13, x, y, 0);
          }
          drawSoftKeys(true, true);
          saveBackground();
          if (settingsChanged) {
            applySetting(settingOn, settings[9]);
            storeSetting(settingOn);
            saveGame();
          }
          settingsChanged = false;
          backgroundImage = null;
          needsRepaint = true;
        }
        if (phase == 1) {
          int key = readKey();
          int ticks = scaledTicks(elapsedTicks);
          if ((blinkTimer -= ticks) < 0) {
            if (!blinkLoop) {
              blinkTimer = 0;
            } else {
              blinkTimer += blinkPeriod << 1;
            }
          }
          boolean changed;
          // Key 5 moves back and key 7 moves forward; at either end, or for other keys,
          // updateEffects decides whether a repaint is needed.
          if (key == 5) {
            if (menuIndex > 0) {
              menuIndex--;
              playScroll(2);
              changed = true;
            } else {
              changed = updateEffects();
            }
          } else if (key == 7) {
            // Subtraction binds before >>, so the limit is (length - 1) >> 1; eight entries (four
            // items) give 3, the last index.
            if (menuIndex < menuItems.length - 1 >> 1) {
              menuIndex++;
              playScroll(3);
              changed = true;
            } else {
              changed = updateEffects();
            }
          } else if ((key == 3 || key == 9) && currentScreen == 37) {
            // Keys 3 and 9 jump between rows of the 2x2 grid: index 1 becomes 3 and 3 becomes 1.
            menuIndex = (menuIndex + 2) % 4;
            changed = true;
          } else {
            changed = updateEffects();
          }
          if (changed) {
            needsRepaint = true;
          }
          if (key == 13 || key == 6) {
            if (!Resources.isMuted(0)) {
              Resources.stopSound();
              Resources.playSound(8);
            }
            // The text id of the chosen pair, at odd position (menuIndex << 1) + 1, picks the next
            // screen; unknown ids do nothing.
            switch (menuItems[(menuIndex << 1) + 1]) {
              case 316:
                enterScreen(39);
                garageBackScreen = 37;
                break;
              case 366:
                changeScreen(48);
                screenParam = 0;
                break;
              case 398:
                changeScreen(54);
                break;
              case 399:
                changeScreen(50);
                garageBackScreen = 37;
                break;
              default:
                break;
            }
          } else if (key == 14) {
            if (!Resources.isMuted(0)) {
              Resources.playSound(9);
            }
            // Back pops a menu level when one exists; at depth 0 it goes to screen 12.
            if (menuDepth > 0) {
              goBack();
            } else {
              changeScreen(12);
            }
          }
        }
        if (phase == 2) {
          if (needsRepaint || wasInterrupted) {
            // Each slot shows its icon, the highlight frame 14 when selected, and its label 25
            // pixels below and 5 pixels left.
            restoreBackground();
            Sprite icons = uiSprites[7];
            int itemCount = menuItems.length / 2;
            int slots = itemCount > 4 ? itemCount : 4;
            for (int i = 0; i < slots; i++) {
              int y = 37 + i / 2 * 50;
              int x = 35 + i % 2 * 59;
              if (menuIndex == i) {
                uiSprites[7].drawFrame(screenGraphics, 14, x, y, 0);
              }
              int icon = menuItems[i << 1];
              icons.paint(screenGraphics, icon, x, y);
              activeLayers[0].setStyle(0);
              int label = menuItems[(i << 1) + 1];
              activeLayers[0].drawString(screenGraphics, Resources.getText(label),
                  x - 5, y + 25, 3);
            }
          }
          needsRepaint = false;
        }
        return;
      case 38:
        if (phase == 0) {
          if (visitCount < 2) {
            showShopFirst = true;
          }
          panelStates[0] = 2;
          panelStates[1] = 2;
          menuIndex = 0;
          dialogChoice = 1;
          // Scans shopItems in steps of 3 and keeps the offset of every item whose value at offset
          // 2 is positive and whose bit is clear in ownedMask.
          int[] candidates = new int[shopItems.length / 3];
          int count = 0;
          for (int i = 0; i < shopItems.length; i += 3) {
            if (shopItems[i + 2] > 0) {
              int item = shopItems[i];
              if ((ownedMask & 1 << item) == 0) {
                candidates[count++] = i;
              }
            }
          }
          // Trims the candidates to their real count so offerIndices.length is the number of
          // offers.
          offerIndices = new int[count];
          System.arraycopy(candidates, 0, offerIndices, 0, count);
          prepareOffers();
          // Shown and real money start equal, so no counting runs until the target changes.
          targetMoney = displayedMoney = money;
          if (returnScreen == 39) {
            fromGarage = true;
          } else {
            fromGarage = false;
          }
          openDialog(0);
          needsRepaint = true;
          backgroundImage = null;
        }
        // Leaving the screen drops both offer arrays; enter builds them again.
        if (phase == 3) {
          offerPrices = null;
          offerIndices = null;
        }
        if (phase == 1) {
          int key = readKey();
          int ticks = scaledTicks(elapsedTicks);
          if (updateEffects()) {
            needsRepaint = true;
          }
          // count the shown money towards the real amount
          if (displayedMoney != targetMoney) {
            displayedMoney += moneyStep;
            // Clamps an overshoot in either direction: shown 1000, target 1250 and step 100 give
            // 1100, 1200, then 1300 clamped to 1250.
            if (moneyStep < 0 && displayedMoney <= targetMoney
                || moneyStep > 0 && displayedMoney >= targetMoney) {
              displayedMoney = targetMoney;
            }
            needsRepaint = true;
          }
          if (wasInterrupted) {
            dialogChoice = 1;
          }
          // Keys 3 and 9 move the choice between 0 and 1 without wrapping.
          if (key == 3) {
            if (dialogChoice > 0) {
              dialogChoice--;
              needsRepaint = true;
            }
          } else if (key == 9) {
            if (dialogChoice < 1) {
              dialogChoice++;
              needsRepaint = true;
            }
          } else if (key == 13 || key == 6) {
            // On dialog type 1, choice 0 returns to returnScreen; choice 1 opens dialog 2 only
            // once dialogState is 2. Text-only types close on confirm.
            switch (dialogType) {
              case 1:
                if (dialogChoice == 0) {
                  if (!Resources.isMuted(0)) {
                    Resources.playSound(9);
                  }
                  changeScreen(returnScreen);
                  break;
                }
                Resources.playSound(8);
                if (dialogState == 2) {
                  openDialog(2);
                }
                break;
              case 2:
              case 3:
              case 4:
              case 5:
                Resources.playSound(8);
                changeScreen(returnScreen);
                break;
              default:
                break;
            }
          }
          // While a dialog is in state 1, its timer counts down by scaled ticks and repaints each
          // frame; at zero it switches to state 2.
          switch (dialogType) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
              if (dialogState == 1) {
                if ((dialogTimer -= ticks) <= 0) {
                  dialogTimer = 0;
                  dialogState = 2;
                }
                needsRepaint = true;
              }
              break;
            default:
              break;
          }
        }
        if (phase == 2 && needsRepaint | wasInterrupted) {
          drawBackground();
          drawSoftKeys(true, false);
          // Type 1 repeats the two-row prompt layout of screen 10; types 2 to 5 draw only the
          // wrapped text, centred at y 64.
          switch (dialogType) {
            case 1:
              uiSprites[5].drawFrame(graphics, 16, 64, 32, 0);
              activeLayers[0].setStyle(1);
              drawWrappedText(dialogText, 64, 45, 3);
              for (int i = 0; i < 2; i++) {
                activeLayers[0].setStyle(1);
                if (i == dialogChoice) {
                  setHighlightRow(70 + i * 15);
                  drawHighlight(highlightX, highlightY);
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
              drawWrappedText(dialogText, 64, 64, 3);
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
        int itemType = itemTable[(itemIndex << 2) + 1];
        if (phase == 0) {
          if (uiSprites[7] == null) {
            Resources.openPack("/11");
            uiSprites[7] = loadSprite(7, true);
            Resources.closePack();
          }
          // Keeps the browsed item when returnScreen is 38; otherwise browsing starts at the
          // selected item, and the type is read again for it.
          if (returnScreen != 38) {
            itemIndex = selectedItem;
          }
          itemType = itemTable[(itemIndex << 2) + 1];
          needsRepaint = true;
        }
        if (phase == 1) {
          // a completed key sequence adds money
          if (cheatsEnabled) {
            // A press of the expected key advances the sequence, and any other key press starts it
            // over; a full run adds 500 money and saves right away.
            if (keyState[cheatSequence[cheatIndex]] < 0) {
              cheatIndex++;
            } else if (anyKeyPressed()) {
              cheatIndex = 0;
            }
            if (cheatIndex == cheatSequence.length) {
              cheatIndex = 0;
              setMoney(money + 500);
              saveGame();
              needsRepaint = true;
            }
          }
          int key = readKey();
          // Arrow flags last only one update, so their pressed frames show for a single draw.
          leftArrowPressed = false;
          rightArrowPressed = false;
          upArrowPressed = false;
          downArrowPressed = false;
          if (key == 5) {
            if (itemIndex > 0) {
              itemIndex--;
              leftArrowPressed = true;
            }
          } else if (key == 7) {
            // Browsing is limited to items 0 to 4 and does not wrap.
            if (itemIndex < 4) {
              itemIndex++;
              rightArrowPressed = true;
            }
          } else if (key == 14) {
            if (!Resources.isMuted(0)) {
              Resources.playSound(9);
            }
            // Back goes to screen 56 while choosing for a race, otherwise to the screen stored in
            // garageBackScreen.
            if (selectingForRace) {
              changeScreen(56);
            } else {
              changeScreen(garageBackScreen);
            }
          } else if (key == 13 || key == 6) {
            // Picking another owned item makes it the selected one and stores it in saveData[0]
            // before saving.
            if (selectedItem != itemIndex && isOwned(itemType)) {
              if (!Resources.isMuted(0)) {
                Resources.playSound(8);
              }
              selectedItem = itemIndex;
              saveData[0] = (byte) itemIndex;
              saveGame();
              needsRepaint = true;
            } else if ((key != 6 || selectedItem == itemIndex || isOwned(itemType))
                && (key != 13 || isUnlocked(itemType))) {
              if (selectedItem == itemIndex && selectingForRace) {
                if (!Resources.isMuted(0)) {
                  Resources.playSound(8);
                }
                if (raceSlots == null) {
                  raceSlots = new int[12];
                }
                enterScreen(28);
              }
            } else {
              changeScreen(38);
            }
          }
        }
        if (phase == 2) {
          if (needsRepaint | wasInterrupted) {
            // A full redraw is saved as the background; frames without needsRepaint only restore
            // it and add the blinking text and pressed arrows.
            resetView();
            drawBackground();
            drawItemHeader();
            if (itemIndex > 0) {
              uiSprites[5].paint(screenGraphics, 0, 5, 25);
            }
            if (itemIndex < 4) {
              uiSprites[5].paint(screenGraphics, 2, 123, 25);
            }
            // Frame 3 marks the selected item in the centre slot, frame 2 any other; the side
            // slots use frames 1 and 0 in the same way.
            if (itemIndex == selectedItem) {
              uiSprites[7].drawFrame(screenGraphics, 3, 64, 12, 0);
            } else {
              uiSprites[7].drawFrame(screenGraphics, 2, 64, 12, 0);
            }
            uiSprites[7].drawFrame(screenGraphics, itemIcons[itemIndex], 64, 12, 0);
            if (itemIndex > 0) {
              if (itemIndex - 1 == selectedItem) {
                uiSprites[7].drawFrame(screenGraphics, 1, 29, 12, 0);
              } else {
                uiSprites[7].drawFrame(screenGraphics, 0, 29, 12, 0);
              }
              // Since itemIndex > 0 here, (itemIndex + 5 - 1) % 5 is simply itemIndex - 1; the
              // modulo keeps it in 0 to 4.
              uiSprites[7].drawFrame(screenGraphics,
                  itemIcons[(itemIndex + 5 - 1) % 5], 29, 12, 0);
            }
            if (itemIndex < 4) {
              if (itemIndex + 1 == selectedItem) {
                uiSprites[7].drawFrame(screenGraphics, 1, 99, 12, 0);
              } else {
                uiSprites[7].drawFrame(screenGraphics, 0, 99, 12, 0);
              }
              uiSprites[7].drawFrame(screenGraphics,
                  itemIcons[(itemIndex + 1) % 5], 99, 12, 0);
            }
            int base = itemIndex << 2;
            int type = itemTable[base + 1];
            int spriteSet = itemTable[base + 2];
            Sprite itemSprite = itemSprites[spriteSet];
            // A locked item is painted with palette 1 for types 3 and 4, or palette 5 for other
            // types, and gets frame 18 over it; an unlocked item uses its chosen colour.
            if (!isUnlocked(type)) {
              colorIndex = type != 4 && type != 3 ? 5 : 1;
            } else {
              colorIndex = itemColors[itemIndex];
            }
            itemSprite.setPalette(colorIndex);
            itemSprite.paint(screenGraphics, 0, 69, 67);
            if (!isUnlocked(type)) {
              uiSprites[7].paint(screenGraphics, 18, 69, 67);
            }
            activeLayers[0].setStyle(0);
            int entry = itemIndex << 2;
            int nameId = itemTable[entry];
            String name = Resources.getText(nameId);
            // The name strip is filled to the measured text width, and frame 24 caps it at that x.
            activeLayers[0].measure(name);
            int nameWidth = Sprite.getMeasuredWidth();
            screenGraphics.setColor(-12105913);
            screenGraphics.fillRect(0, 38, nameWidth, 11);
            uiSprites[7].drawFrame(screenGraphics, 24, nameWidth, 38, 0);
            fontSprites[0].drawText(graphics, Resources.getText(nameId), 1, 40, 20);
            int entryType = itemTable[entry + 1];
            int price;
            // A price of -1 never shows, and an owned item hides its price.
            if ((price = itemTable[entry + 3]) != -1 && !isOwned(entryType)) {
              uiSprites[7].drawFrame(screenGraphics, 21, 0, 50, 0);
              uiSprites[7].drawFrame(screenGraphics, 17, 1, 52, 0);
              formatNumber(price, ',');
              activeLayers[0].drawString(screenGraphics, textBuffer.toString(), 10,
                  56, 6);
            }
            drawItemStats(selectedItem);
            drawSoftKeys((selectedItem != itemIndex
                || selectedItem == itemIndex && selectingForRace)
                && isOwned(itemIndex) || !isUnlocked(itemIndex), true);
            saveBackground();
            needsRepaint = false;
          }
          restoreBackground();
          if (isUnlocked(itemIndex) && !isOwned(itemIndex)) {
            activeLayers[0].setStyle(0);
            // gameTime & 0x1ff cycles through 0 to 511, and the text shows in the lower half:
            // gameTime 600 gives 88 and shows it, 400 hides it.
            if ((gameTime & 0x1ffL) <= 255L) {
              drawTextId(439, 64, 77, 3);
            }
          }
          if (leftArrowPressed) {
            uiSprites[5].paint(screenGraphics, 1, 5, 25);
          }
          if (rightArrowPressed) {
            uiSprites[5].paint(screenGraphics, 3, 123, 25);
          }
          if (leftArrowPressed || rightArrowPressed) {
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
          if (newGameRequested) {
            // A new game sets the saved item choice back to item 0 before resetProgress runs.
            saveData[0] = 0;
            resetProgress();
            settingOn = false;
            enterScreen(58);
            return;
          }
          if (showShopFirst) {
            showShopFirst = false;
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
            Resources.openPack("/11");
            uiSprites[8] = loadSprite(8, true);
            Resources.closePack();
          }
          if (itemUpgrades == null) {
            itemUpgrades = new int[5][3];
          }
          // The colour cursor starts on the colour stored for the selected item, and the upgrade
          // cursor starts on slot 0.
          colorIndex = itemColors[selectedItem];
          upgradeIndex = 0;
          resetView();
          drawBackground();
          saveBackground();
          needsRepaint = true;
        }
        if (phase == 1) {
          int key = readKey();
          leftArrowPressed = false;
          rightArrowPressed = false;
          upArrowPressed = false;
          downArrowPressed = false;
          // Keys 3 and 9 cycle the colour only on slot 2 and only for items other than 3 and 4;
          // from colour 0, key 3 gives (0 + 4) % 5 = 4.
          if (key == 3) {
            if (upgradeIndex == 2 && selectedItem != 4 && selectedItem != 3) {
              colorIndex = (colorIndex + 5 - 1) % 5;
              upArrowPressed = true;
            }
          } else if (key == 9) {
            if (upgradeIndex == 2 && selectedItem != 4 && selectedItem != 3) {
              colorIndex = (colorIndex + 1) % 5;
              downArrowPressed = true;
            }
          } else if (key == 5) {
            if (upgradeIndex > 0) {
              upgradeIndex--;
              leftArrowPressed = true;
            }
          } else if (key == 7) {
            if (upgradeIndex < 2) {
              upgradeIndex++;
              rightArrowPressed = true;
            }
          } else if (key == 14) {
            if (!Resources.isMuted(0)) {
              Resources.playSound(9);
            }
            changeScreen(garageBackScreen);
          } else if (key == 13 || key == 6) {
            // On the colour slot, confirming the colour already stored does nothing; on other
            // slots, confirming at upgradeLevel 2 or above does nothing. Every other case opens
            // screen 38.
            switch (upgradeIndex) {
              case 2:
                if (itemColors[selectedItem] == colorIndex) {
                  return;
                }
                break;
              default:
                if (upgradeLevel < 2) {
                  break;
                }
                return;
            }
            changeScreen(38);
          }
        }
        if (phase == 2) {
          if (needsRepaint | wasInterrupted) {
            restoreBackground();
            drawItemHeader();
            if (upgradeIndex > 0) {
              uiSprites[5].paint(screenGraphics, 0, 5, 25);
            }
            if (upgradeIndex < 2) {
              uiSprites[5].paint(screenGraphics, 2, 123, 25);
            }
            int current = upgradeIndex;
            uiSprites[8].drawFrame(screenGraphics, 1, 64, 12, 0);
            uiSprites[8].drawFrame(screenGraphics, upgradeIcons[current], 64, 12, 0);
            if (upgradeIcons[current] != 6) {
              uiSprites[8].drawFrame(screenGraphics, 8, 64, 37, 0);
              drawUpgradeStars(current, 64, 37, true);
              upgradeBarShown = drawUpgradeBar(current, 59, 20);
            }
            if (upgradeIndex > 0) {
              // With upgradeIndex > 0, (upgradeIndex + 2) % 3 is the slot to the left; slot 1
              // gives 0.
              int previous = (upgradeIndex + 3 - 1) % 3;
              uiSprites[8].drawFrame(screenGraphics, 0, 29, 12, 0);
              uiSprites[8].drawFrame(screenGraphics, upgradeIcons[previous], 29, 12,
                  0);
              if (upgradeIcons[previous] != 6) {
                uiSprites[8].drawFrame(screenGraphics, 8, 29, 37, 0);
                drawUpgradeStars(previous, 29, 37, false);
                drawUpgradeBar(previous, 24, 20);
              }
            }
            if (upgradeIndex < 2) {
              int next = (upgradeIndex + 1) % 3;
              uiSprites[8].drawFrame(screenGraphics, 0, 99, 12, 0);
              uiSprites[8].drawFrame(screenGraphics, upgradeIcons[next], 99, 12, 0);
              if (upgradeIcons[next] != 6) {
                uiSprites[8].drawFrame(screenGraphics, 8, 99, 37, 0);
                drawUpgradeStars(next, 99, 37, false);
                drawUpgradeBar(next, 94, 20);
              }
            }
            activeLayers[0].setStyle(0);
            activeLayers[0].drawString(screenGraphics,
                Resources.getText(upgradeNames[upgradeIndex]), 67, 5, 3);
            int base = selectedItem << 2;
            int type = itemTable[base + 1];
            int spriteSet = itemTable[base + 2];
            Sprite itemSprite = itemSprites[spriteSet];
            itemSprite.setPalette(colorIndex);
            itemSprite.paint(screenGraphics, 0, 69, 67);
            // The colour slot draws the current colour in a white-outlined bar at y 102, with the
            // previous and next colours above and below for items other than 3 and 4.
            switch (upgradeIndex) {
              case 2:
                if (selectedItem != 4 && selectedItem != 3) {
                  uiSprites[5].paint(screenGraphics, 4, 64, 88);
                }
                if (selectedItem != 4 && selectedItem != 3) {
                  uiSprites[5].paint(screenGraphics, 6, 64, 120);
                }
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(20, 101, 88, 1);
                screenGraphics.fillRect(20, 107, 88, 1);
                screenGraphics.fillRect(19, 102, 1, 5);
                screenGraphics.fillRect(108, 102, 1, 5);
                screenGraphics.setColor(colorValues[selectedItem][colorIndex]);
                screenGraphics.fillRect(20, 102, 88, 5);
                if (selectedItem != 4 && selectedItem != 3) {
                  screenGraphics.setColor(16777215);
                  screenGraphics.fillRect(30, 91, 68, 1);
                  screenGraphics.fillRect(30, 97, 68, 1);
                  screenGraphics.fillRect(29, 92, 1, 5);
                  screenGraphics.fillRect(98, 92, 1, 5);
                  screenGraphics.setColor(
                      colorValues[selectedItem][(colorIndex - 1 + 5) % 5]);
                  screenGraphics.fillRect(30, 92, 68, 5);
                }
                if (selectedItem != 4 && selectedItem != 3) {
                  screenGraphics.setColor(16777215);
                  screenGraphics.fillRect(30, 111, 68, 1);
                  screenGraphics.fillRect(30, 117, 68, 1);
                  screenGraphics.fillRect(29, 112, 1, 5);
                  screenGraphics.fillRect(98, 112, 1, 5);
                  screenGraphics.setColor(
                      colorValues[selectedItem][(colorIndex + 1) % 5]);
                  screenGraphics.fillRect(30, 112, 68, 5);
                }
                // When isUpgradeAvailable is false for the current colour, a price of 200 is
                // shown.
                if (!isUpgradeAvailable(type, upgradeIndex, colorIndex)) {
                  drawPrice(200);
                }
                break;
              default:
                drawItemStats(selectedItem);
                // The price is the cost of the next level, so it is hidden once upgradeLevel
                // reaches 2.
                if (upgradeLevel < 2) {
                  drawPrice(costTable[upgradeIndex * 3 + (upgradeLevel + 1)]);
                }
                break;
            }
            switch (upgradeIndex) {
              case 2: {
                int entry = selectedItem << 2;
                boolean available = isUpgradeAvailable(itemTable[entry + 1],
                    upgradeIndex, colorIndex);
                // This is the same as !available || itemColors[selectedItem] != colorIndex.
                drawSoftKeys(!available
                    || available && itemColors[selectedItem] != colorIndex, true);
                break;
              }
              default:
                drawSoftKeys(upgradeLevel < 2, true);
                break;
            }
            needsRepaint = false;
          }
          if (leftArrowPressed) {
            uiSprites[5].paint(screenGraphics, 1, 5, 25);
          }
          if (rightArrowPressed) {
            uiSprites[5].paint(screenGraphics, 3, 123, 25);
          }
          if (upArrowPressed) {
            uiSprites[5].paint(screenGraphics, 5, 64, 88);
          }
          if (downArrowPressed) {
            uiSprites[5].paint(screenGraphics, 7, 64, 120);
          }
          if (leftArrowPressed || rightArrowPressed || upArrowPressed
              || downArrowPressed) {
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
          listCursor = 0;
          listTop = 0;
          activeLayers[0].setPalette(0);
          resetView();
          drawBackground();
          drawTitle(403, 7);
          int y = 27;
          for (int i = 0; i < 4; i++) {
            screenGraphics.setColor(263172);
            drawPanel(5, y, 118, 20);
            y += 22;
          }
          uiSprites[5].drawFrame(graphics, 4, 64, 20, 0);
          uiSprites[5].drawFrame(graphics, 6, 64, 120, 0);
          drawSoftKeys(false, true);
          saveBackground();
          needsRepaint = true;
        }
        if (phase == 1) {
          int key = readKey();
          boolean moved;
          // Up and down wrap the cursor through 19 entries, 0 to 18, and the top row always
          // follows the cursor.
          if (listCursor < 0 || key != 13 && key != 6) {
            if (key == 3) {
              if (listCursor >= 0) {
                scrollUpShown = true;
                if (--listCursor < 0) {
                  listCursor = 18;
                }
                listTop = listCursor;
                moved = true;
              } else {
                moved = false;
              }
            } else if (key == 9) {
              listCursor++;
              scrollDownShown = true;
              if (listCursor >= 19) {
                listCursor = 0;
              }
              listTop = listCursor;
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
            if (!Resources.isMuted(0)) {
              Resources.playSound(9);
            }
            changeScreen(54);
          }
        }
        if (phase == 2) {
          if (needsRepaint || wasInterrupted) {
            restoreBackground();
            int entry = listTop;
            int y = 27;
            activeLayers[0].setStyle(0);
            // Four rows are drawn from listTop and wrap past 18: listTop 17 shows entries 17, 18,
            // 0 and 1.
            for (int i = 0; i < 4; i++) {
              if (isTrophyEarned(entry)) {
                uiSprites[5].drawFrame(graphics, 13, 12, y + 10, 0);
              } else {
                uiSprites[5].drawFrame(graphics, 14, 12, y + 10, 0);
              }
              drawWrappedText(activeLayers[0].clipText(
                  Resources.getText(trophyTextId(entry)), 98), 24, y + 10, 6);
              y += 22;
              if (++entry >= 19) {
                entry = 0;
              }
            }
            drawSoftKeys(false, true);
            needsRepaint = false;
          }
          if (scrollUpShown) {
            uiSprites[5].drawFrame(graphics, 5, 64, 20, 0);
          }
          if (scrollDownShown) {
            uiSprites[5].drawFrame(graphics, 7, 64, 120, 0);
          }
          // The pressed scroll arrows show for one frame; clearing them and requesting a repaint
          // brings back the idle arrows.
          if (scrollUpShown || scrollDownShown) {
            scrollDownShown = false;
            scrollUpShown = false;
            needsRepaint = true;
          }
        }
        return;
      }
      case 54: {
        if (phase == 0) {
          if (itemUpgrades == null) {
            itemUpgrades = new int[5][3];
          }
          // The mode count starts at 1 and adds one for each of modes 1 and 2 that
          // isModeCompleted(0, i) reports, giving at most "3 / 3".
          int modes = 1;
          for (int i = 1; i < 3; i++) {
            if (isModeCompleted(0, i)) {
              modes++;
            }
          }
          modesText = new StringBuffer().append("").append(modes).append(" / ")
              .append(3).toString();
          int unlocked = 0;
          for (int i = 0; i < 5; i++) {
            if (isUnlocked(i)) {
              unlocked++;
            }
          }
          itemsText = new StringBuffer().append("").append(unlocked).append(" / ")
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
          medalsText = new StringBuffer().append("").append(medals).append(" / ")
              .append(6).toString();
          int racesWon = 0;
          // Counts the won races from the start of each open cup, stopping a cup at its first race
          // not won and stopping the scan at the first cup that is not open.
          for (int cup = 0; cup < 4 && isCupOpen(cup); cup++) {
            for (int race = 0; race < 3 && isRaceWon(cup, race); race++) {
              racesWon++;
            }
          }
          statsChoice = 0;
          resetView();
          drawBackground();
          drawTitle(398, 7);
          graphics.setColor(0);
          fillBox(14, 21, 100, 72);
          graphics.setColor(16687616);
          fillBox(14, 16, 100, 5);
          activeLayers[0].setStyle(0);
          uiSprites[5].drawFrame(screenGraphics, 30, 42, 26, 0);
          activeLayers[0].drawString(screenGraphics, modesText, 42, 36, 3);
          uiSprites[5].drawFrame(screenGraphics, 31, 82, 22, 0);
          activeLayers[0].drawString(screenGraphics,
              new StringBuffer().append("").append(money).toString(), 82, 36, 3);
          uiSprites[5].drawFrame(screenGraphics, 28, 42, 55, 0);
          activeLayers[0].drawString(screenGraphics, itemsText, 42, 70, 3);
          uiSprites[5].drawFrame(screenGraphics, 29, 86, 55, 0);
          activeLayers[0].drawString(screenGraphics, medalsText, 86, 70, 3);
          uiSprites[5].drawFrame(screenGraphics, 32, 64, 76, 0);
          // progress bar over all 12 races
          screenGraphics.setClip(20, 76, racesWon * 88 / 12, 2);
          // Only the clipped width of frame 33 shows: 6 wins give 6 * 88 / 12 = 44 pixels and a
          // label of 50 %.
          uiSprites[5].drawFrame(screenGraphics, 33, 64, 76, 0);
          // The clip goes back to the whole 128x128 canvas so later drawing is not cut.
          screenGraphics.setClip(0, 0, 128, 128);
          activeLayers[0].drawString(screenGraphics, Resources.getText(398), 20, 86,
              6);
          activeLayers[0].drawString(screenGraphics, new StringBuffer()
              .append(racesWon * 100 / 12).append(" %").toString(), 87, 86, 3);
          drawSoftKeys(true, true);
          saveBackground();
          needsRepaint = true;
        }
        if (phase == 1) {
          int key = readKey();
          if (key == 9) {
            statsChoice = (statsChoice + 1) % 2;
            needsRepaint = true;
          } else if (key == 3) {
            // Adding 2 before the modulo keeps the result non-negative: (0 - 1 + 2) % 2 = 1.
            statsChoice = (statsChoice - 1 + 2) % 2;
            needsRepaint = true;
          } else if (key == 14) {
            if (!Resources.isMuted(0)) {
              Resources.playSound(9);
            }
            changeScreen(37);
          } else if (key == 13 || key == 6) {
            if (!Resources.isMuted(0)) {
              Resources.playSound(8);
            }
            // Choice 0 opens the records on screen 55, and choice 1 opens the trophy list on
            // screen 53.
            if (statsChoice == 0) {
              changeScreen(55);
            } else {
              changeScreen(53);
            }
          }
        }
        if (phase == 2 && (needsRepaint || wasInterrupted)) {
          restoreBackground();
          int y = 102;
          // The choices start at y 102, 12 pixels apart, and the chosen one gets a filled bar
          // behind it.
          for (int i = 0; i < statsMenuItems.length; i++) {
            if (i == statsChoice) {
              graphics.setColor(16687616);
              fillBox(14, y - 5, 100, 11);
              activeLayers[0].setStyle(0);
            } else {
              activeLayers[0].setStyle(1);
            }
            activeLayers[0].drawString(screenGraphics,
                Resources.getText(statsMenuItems[i]), 64, y, 3);
            y += 12;
          }
          needsRepaint = false;
        }
        return;
      }
      case 55: {
        if (phase == 0) {
          recordPage = 0;
          resetView();
          drawBackground();
          drawTitle(398, 7);
          drawSoftKeys(false, true);
          saveBackground();
          needsRepaint = true;
        }
        if (phase == 1) {
          int key = readKey();
          leftArrowPressed = false;
          rightArrowPressed = false;
          // Records have four pages, 0 to 3, and do not wrap; back returns to the statistics
          // screen 54.
          if (key == 5) {
            if (recordPage > 0) {
              recordPage--;
              leftArrowPressed = true;
            }
          } else if (key == 7) {
            if (recordPage < 3) {
              recordPage++;
              rightArrowPressed = true;
            }
          } else if (key == 14) {
            if (!Resources.isMuted(0)) {
              Resources.playSound(9);
            }
            changeScreen(54);
          }
        }
        if (phase == 2) {
          if (needsRepaint || wasInterrupted) {
            restoreBackground();
            if (recordPage > 0) {
              uiSprites[5].drawFrame(graphics, 0, 46, 29, 0);
            }
            if (recordPage < 3) {
              uiSprites[5].drawFrame(graphics, 2, 82, 29, 0);
            }
            graphics.setColor(5263183);
            fillBox(11, 13, 105, 12);
            // each page holds 3 entries of 7 values
            int base = 7 * (3 * recordPage);
            // The page title is the seventh value of the page's first record: page 2 has base 42
            // and reads recordTable[48].
            int titleId = recordTable[base + 6];
            activeLayers[0].setStyle(1);
            activeLayers[0].drawText(graphics, Resources.getText(titleId), 63, 19, 3);
            // The page label is 1-based, so page 2 shows "3/4".
            String pageText = new StringBuffer().append("").append(recordPage + 1)
                .append("/").append(4).toString();
            activeLayers[0].setStyle(1);
            activeLayers[0].drawString(screenGraphics, pageText, 64, 29, 3);
            drawRecordPage();
            needsRepaint = false;
          }
          if (leftArrowPressed) {
            uiSprites[5].drawFrame(graphics, 1, 46, 29, 0);
          }
          if (rightArrowPressed) {
            uiSprites[5].drawFrame(graphics, 3, 82, 29, 0);
          }
          if (leftArrowPressed || rightArrowPressed) {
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
