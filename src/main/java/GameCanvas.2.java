/*
 * Drives the game's timing, input and drawing on a Nokia full-screen canvas. A thread in run()
 * asks for a repaint about every 125 ms while the state number in bestTime stays non-negative.
 * Each paint() measures elapsed time, copies per-key counters from bufferBytes into keyState and
 * calls drawFrame. keyPressed and keyReleased update bufferBytes from platform events: a positive
 * value counts frames held, and a negative value marks a release that is seen on the next frame.
 * hideNotify and showNotify pause and resume by toggling started and clearing keys, and setting
 * bestTime to -1 ends the loop and destroys the app.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
// Utility Methods

    // Replaces each "%sN" in the pattern with the N-th argument
    private static String formatMessage(String s, String[] s1)
    {
        String s2 = "";
        // A pattern with no '%' is returned as the same object without building anything.
        if(s.indexOf('%') < 0)
            return s;
        // i marks the start of text not yet copied into s2, and j is the search position; setting
        // j to -1 ends the loop.
        int i = 0;
        int j = 0;
        do
        {
            // With no further '%', or with '%' as the last character, the rest of the text from i
            // is appended as is and the loop stops.
            if((j = s.indexOf('%', j)) < 0 || j == s.length() - 1)
            {
                s2 = (new StringBuffer()).append(s2).append(s.substring(i)).toString();
                j = -1;
            } else
            {
                // A character other than 's' only prints a console message; the digit two places
                // on is still read as an index.
                if(s.charAt(j + 1) != 's')
                    System.out.println((new StringBuffer()).append("Invalid string format pattern '").append(s).append("'").toString());
                // Subtracting 48 turns '0'..'9' into 0..9, so only arguments 0 to 9 can be
                // reached. For example, "Lap %s1 of %s2" with {"x","3","5"} becomes "Lap 3 of 5".
                int j1 = s.charAt(j + 2) - 48;
                // An index outside the array leaves the '%' sequence in the text: j moves on by
                // one, and the characters are copied later with the following text.
                if(j1 >= 0 && j1 < s1.length)
                {
                    s2 = (new StringBuffer()).append(s2).append(s.substring(i, j)).toString();
                    s2 = (new StringBuffer()).append(s2).append(s1[j1]).toString();
                    // Skips the three characters of "%sN" and moves the copy start past them.
                    j = j += 3;
                    i = j;
                } else
                {
                    j++;
                }
            }
        } while(j >= 0);
        return s2;
    }

	private static String getLocalizedText()
    {

        return StringTable.getString(354);
    }

// Variables
	private static int speedLevel = 3;
	private static int[] colorTable2;
	/**
	 * Both Graphics fields are set to the Graphics passed to paint on every frame, so they are
	 * only meaningful while drawFrame runs.
	 */
	static Graphics screenGraphics = null;
	private static Graphics bufferGraphics = null;
	private static DirectGraphics directGraphics = null;
	/**
	 * Start time of the current tick, which run uses to pace its loop.
	 */
	private static long frameStartTime;
	/**
	 * Per-frame snapshot of bufferBytes taken at the start of paint, indexed by getKeyIndex slots
	 * 0 to 14. A value above zero means held for that many frames; a value below zero means
	 * released since the last frame.
	 */
	static byte keyState[];
	/**
	 * Live key counters, written by key events and aged by paint.
	 */
	private static byte[] bufferBytes;
	private static byte frameData2[];
	/**
	 * Copied from gameOver2 after each paint, so it is true during the frame that follows a
	 * setState call.
	 */
	private static boolean running;
	private static boolean gameOver2;
	/**
	 * True while the canvas is hidden; run then skips its repaint request and paint draws nothing.
	 */
	private static boolean started = false;
	private static long currentTime;
	/**
	 * Set by run before its loop starts; until then paint does nothing.
	 */
	private static boolean ready = false;
	private static int frameCounter = 0;
	private static int elapsedTicks = 0;
	/**
	 * Reset in showNotify so the time spent hidden is not counted as elapsed time.
	 */
	private static long lastPaintTime = 0L;
	/**
	 * Running total of the milliseconds measured between painted frames.
	 */
	private static long keyState2 = 0L;
	/**
	 * Holds the current state number given to setState; -1 stops run and ends the app.
	 */
	private static int bestTime;
	/**
	 * Previous state, recorded by setState and used by restorePreviousState.
	 */
	private static int cursorY;
	/**
	 * Saved state that restoreSavedState returns to.
	 */
	private static int nextScreen;
	private static int cameraY;
	private static byte currentLevelIndex;
	private static boolean needsUpdate;
	private static boolean dirty;
	static int difficulty;
	private static byte pngChunkBuffer[] = {
		8, 3, 0, 0, 0
	};
	private static byte[] pngFooter = {
		0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
	};
	private static int[] crcTable;
	private static boolean[] rowFlags;
	private static boolean isDecoding = true;
	static int pngWidth;
	private static boolean frameDirty;
	private static boolean hasPalette;
	private static boolean hintShown;
	private static boolean bonusActive;
	private static boolean fastForward;
	private static boolean cameraLocked;
	private static boolean gridVisible;
	private static boolean confirmed;
	private static int[][] levelGrid = { {
		342, 343, 341
	}, {
		361, 364, 363
	}
	};
	private static int bitDepth = 1;
	private static boolean hasItemA;
	private static boolean colDirty;
	private static boolean introDone;
	private static boolean debugMode = true;
	private static int dustColors[] = {
		16777215, 13434879, 10092543
	};
	private static int frameYs[] = {
		13619151, 9408399, 12566463
	};
	private static int[] particleX = new int[18];
	private static int[] particleY = new int[18];
	private static byte[] dataBuffer = new byte[18];
	private static byte[] dataTemp = new byte[18];
	private static byte[] dataChunk = new byte[18];
	private static int cursorPosition;
	private static byte[] dataOut = {
		0, 10, 30, 40, 20, 60, 30, 30, 30, 50, 40, 50, 30, 40, 40, 50, 50, 50, 50, 50
	};
	private static int[][] checkpointTable = {
		{2}, {5}, {7}, {37, 0, 300}, {2}, {39, 0, 300}, {150, 0, 300}, {11}, {5}, {150, 0, 300}, {2},
		{19}, {40, 89, 100, 300, 90, 139, -1, -1, 140, 179, 150, 290}, {39, 0, 300}, {2}, {43, 0, 300},
		{200, 0, 300}, {27}, {5}, {200, 0, 300}, {2}, {35},
		{40, 89, 100, 300, 90, 139, -1, -1, 140, 179, 150, 290}, {42, 0, 300}, {95, 0, 300}, {5}, {300, 0, 300},
		{95, 0, 300}, {100, 90, 80, 70}
	};
	private static int gridWidth;
	private static int gridHeight;
	private static boolean isGridDirty;
	private static boolean inTransition;
	private static int gridStartX;
	private static int elapsedSinceStart;
	private static int cellSize;
	private static int[] cellRowsX = {
		2, 7, -1, 4, 8, -1, 0, 7, -1, 4, 8, -1, 0, -1, -1, 3, 7, -1, 3, 8, -1, 1, 7, -1, 1, 8, -1, 5,
		7, -1, 2
	};
	private static int[] attackTable = {
		1, 3, 0, 349, -1, 4, 357, 1, 1, 1, 352, -1, 28, 357, 5, 4, 2, 351, -1, 9, 357, 1, 3, 1, 349,
		-1, 5, 358, 5, 4, 2, 351, -1, 9, 358, 1, 1, 0, 352, -1, 28, 358, 1, 3, 1, 349, -1, 4, 359, 1, 4, 0, 351,
		-1, 9, 359, 5, 1, 2, 352, -1, 28, 359, 1, 3, 2, 349, -1, 4, 360, 1, 1, 0, 352, -1, 28, 360, 5, 4, 1,
		351, -1, 9, 360
	};
	private static int[] cellRowsW = {
		0, 342, 1, 343, 2, 341, 3, 341
	};
	private static boolean gameOver;
	private static boolean careerStarted;
	private static boolean bossAlive;
	private static boolean isAiHidden;
	private static int[] aiYs = {
		9, 366, 10, 316, 11, 399, 12, 398
	};
	private static final int maxItems = milliToFixed(500);
	private static long animTime;
	private static int activeAnim = -1;
	private static int[] levelStars;
	private static String[] levelNames;
	private static final int maxCostScale = 13568;
	private static final int[] bossStages = new int[]
	{
		357, 358, 359, 359
	};
	private static final int[][] itemLabelTable = { {
		358, 359, 360
	}, {
		357, 358, 359
	}
	};
	private static boolean advanceFlag = true;
	private static boolean bonusFlag;
	private static boolean hasSavedName;
	private static int[] levelXs = {
		0, -1, 300000, 1, -1, 300000, 2, -1, 75000
	};
	private static int[] healthLevels = {
		4, 6, 8, 5, 7
	};
	private static int ammoCount;
	private static int chosenOption;
	private static int[][] colorTable = {
		{15623765, 12303291, 15636736, 14492194, 14540253},
		{6728447, 10088191, 15628083, 0, 10061943}, {8947967, 10027008, 26112, 16755336, 12303291},
		{16777215, 5583667, 13421772, 8947865, 15649996}, {7829367, 16777062, 3403366, 10027008, 16777215}
	};
	private static int entrySize;
	private static int[] laneOffsets = {
		2, 4, 9, 10
	};
	private static int[] enemyTypes = {
		5, 7, 6
	};
	private static int[] mapIds = {
		421, 422, 423
	};
	private static int inventoryCount = -1;
	private static int inventorySlot;
	private static boolean canSwap = true;
	private static int comboCount2;
	private static boolean galleryUp;
	private static boolean dialogOpen;
	private static int careerRow;
	private static int bonusTimer;
	private static int careerIndex = 8739;
	private static boolean cutsceneActive;
	private static int columnCount;
	private static int columnIndex;
	private static int maxColumnIndex;
	private static int helpPage2;
	/**
	 * Characters offered for text entry: 26 letters, '.', '-', space and a newline, 30 entries in
	 * all.
	 */
	private static char[] keyboardChars = {
		'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 
		'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 
		'U', 'V', 'W', 'X', 'Y', 'Z', '.', '-', ' ', '\n'
	};
	private static String inputText = "";
	private static int hudX2;
	private static int hudY;
	private static int cursorPixelY = 28;
	private static int columnWidth = 45;
	private static int animFrame;
	private static short[][] curveTable = { {
		0, 0, 0, 0, 100, 200, 300, 400, 500, 400, 300, 200, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -100, -200, -300, -400, -500, -400, -300, -200, -100, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 200, 300, 400, 500, 400, 300, 200, 100, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -100, -200, -300, -400, -500, -400, -300, -200, -100, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 200, 300,
		400, 500, 400, 300, 200, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -100, -200,
		-300, -400, -500, -400, -300, -200, -100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 200, 300, 400, 500, 400, 300, 200, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -100, -200, -300, -400, -500, -400, -300, -200, -100, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 200, 300, 400, 500, 400,
		300, 200, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, -100, -200, -300, -400, -500, -400, -300, -200, -100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0
	}
	};
	private static boolean exitRequested;
	private static int menuStep;
	private static boolean holdLine;
	private static boolean holdMessage;
	private static int comboStreak;
	private static int[][] jumpTable = {
		{1, 0, 39}, {1, 0, 40}, {0, 0, 41}, {0, 1, 42}, {0, 1, 43}, {0, 2, 44}, {0, 2, 45},
		{1, 4, 47}, {1, 8, 49}, {1, 13, 48}, {1, 18, 50}
	};

	static
	{
		byte[] tagBytes = {73, 69, 78, 68};
		byte[] headerBytes = {8, 6, 0, 0, 0};
		byte[] zeroAlphaChunk = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
		byte[] fullAlphaChunk = {0, 0, 0, 1, 116, 82, 78, 83, -1, 64, -26, -40, 102};
		byte[] keyPairs = {0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8};
		int[][] flashColors = {{0, 0, 0, 0}, {15267864, 15267864, 15267864, 15267864}, {16293912, 16293912, 16293912, 16293912},
				{16259104, 16259104, 16259104, 16259104}};
		int[] offsetTriples = {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
				14, -20, 15};
		int[][] neighborLists = {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
		byte[][][] tierPairs = {{{30, 30}, {20, 20}, {10, 10}}, {{40, 40}, {60, 60}, {80, 80}},
				{{20, 20}, {30, 30}, {50, 50}}, {{20, 20}, {40, 40}, {60, 60}}, {{20, 20}, {30, 30}, {40, 40}},
				{{60, 60}, {80, 80}, {100, 100}}};
		int[] scoreSteps = {5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
	}

	/**
	 * setState(1) copies the old bestTime into cursorY, so cursorY is reset to -1 afterwards to
	 * leave no previous state.
	 */
	GameCanvas()
	{
		keyState = new byte[15];
		bufferBytes = new byte[15];
		gridWidth = -1;
		gridHeight = -1;
		isGridDirty = false;
		inTransition = true;
		gridStartX = 0;
		elapsedSinceStart = 0;
		setState(1);
		cursorY = -1;
		nextScreen = -1;
		cameraY = -1;
		needsUpdate = true;
	}

	public final void hideNotify()
	{
		// A second hide while already paused does nothing, so pauseClock runs once per hide.
		if(started)
		{
			return;
		}
		if (!started)
		{
			pauseClock();
            started = true;
            needsUpdate = true;
            // Clears keys so a key that is down when the canvas is hidden does not stay pressed.
            clearKeyStates();
			try
			{
				StringTable.onHide();
			}
			catch (Exception ex)
			{
			}
			return;
		}
	}

	public final void showNotify()
	{
		clearKeyStates();
		needsUpdate = true;
		dirty = true;
		clearKeyStates();
		// Measuring from now keeps the first frame after return from covering the whole hidden
		// span.
		lastPaintTime = System.currentTimeMillis();
		if (started)
		{
			// Clearing started lets run request repaints again and lets paint draw.
			started = false;
		}
	}

    static void resetCurrentState()
    {
        // -1 fails the loop test in run, which then ends the thread and calls destroyApp.
        bestTime = -1;
    }

    public final void run()
	{
		try
		{
			ready = true;
			while (bestTime >= 0)
			{
				frameStartTime = System.currentTimeMillis();
				if (!GameCanvas.started)
				{
					repaint();
				}
				// Busy-waits with yield until 125 ms have passed since the tick began, giving at
				// most about 8 repaints a second; a tick that takes longer starts the next one at
				// once.
				while (System.currentTimeMillis() - frameStartTime < 125L) 
				{
					Thread.yield();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Any exception in the loop stops the game the same way resetCurrentState does.
			bestTime = -1;
		}
		// Reached both on a normal stop and after an exception.
		GloftGT2M.instance.destroyApp(true);
	}

	public final void paint(Graphics g)
	{
		if (ready && !started)
		{
			currentTime = System.currentTimeMillis();
			elapsedTicks = (int)(currentTime - lastPaintTime);
			lastPaintTime = currentTime;
			keyState2 = keyState2 + elapsedTicks;
			// States 32 and 36 do not advance frameCounter.
			if (bestTime != 32 && bestTime != 36)
			{
				frameCounter++;
			}
			// Ages each key after taking its snapshot. A negative value, a release shown this
			// frame, is cleared to 0, so each release is seen once. A positive value counts up,
			// capped at 126 to stay within a byte.
			for (int i = 0; i < 15; i++)
			{
				GameCanvas.keyState[i] = bufferBytes[i];
				if (bufferBytes[i] != 0)
				{
					if (bufferBytes[i] < 0)
					{
						bufferBytes[i] = 0;
					} else if (bufferBytes[i] < 126)
					{
						bufferBytes[i]++;
						// Slots 13 and 14 (soft keys -6 and -7) are negated right after counting.
						// A press stored as 1 is copied as 1, then becomes -2, and the next frame
						// sees -2 as a release, so soft keys act once per press.
						if (i >= 13)
						{
							bufferBytes[i] = (byte) -bufferBytes[i];
						}
					}
				}
			}

			try
			{
				screenGraphics = g;
				bufferGraphics = g;
				directGraphics = DirectUtils.getDirectGraphics(g);
				drawFrame();
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
				bestTime = -1;
			}
			dirty = false;
			// Moves the flag set by setState into running for the next frame, then clears it.
			running = gameOver2;
			gameOver2 = false;
		}
	}

	protected final void keyPressed(int i)
	{
		byte key = getKeyIndex(i);

		// Repeated press events for a key already held are ignored, so its frame count keeps
		// going.
		if (bufferBytes[key] > 0)
		{
			return;
		}
		
		// A release that paint has not yet aged is dropped, and the count starts again at 1.
		if (bufferBytes[key] < 0)
		{
			bufferBytes[key] = 0;
		}

		if (bufferBytes[key] < 126)
		{
			bufferBytes[key]++;
		}
	}

	 protected final void keyReleased(int i)
    {

        byte bte = getKeyIndex(i); 
        		
		// Negating keeps the held-frame count as the magnitude; a press and release between two
		// frames gives -1.
		if (bufferBytes[bte] > 0)
        {
			bufferBytes[bte] = (byte) -bufferBytes[bte];
        }
	}
    
    private static byte getKeyIndex(int i)
    {

        // Key code -10 goes straight to slot 0.
        if(i == -10)
            return 0;
        
        try
        {
            // MIDP game actions come first. UP, LEFT, RIGHT, DOWN and FIRE map to slots 3, 5, 7, 9
            // and 6, the same slots as digit keys 2, 4, 6, 8 and 5, so both sets of keys act
            // alike.
            int j = ((Canvas) (GloftGT2M.canvas)).getGameAction(i);
            switch(j)
            {
            default:
                break;

            case 1:
                return 3;

            case 2:
                return 5;

            case 5:
                return 7;

            case 6:
                return 9;

            case 8:
                return 6;
            }
        }
        catch(Exception ex)
        {
        }
        // Reached for codes without a mapped game action, or if getGameAction throws. '0' to '9'
        // (48 to 57) map to slots 1 to 10, '*' to 11 and '#' to 12, and the soft keys -6 and -7 to
        // 13 and 14; anything else goes to slot 0.
        if(i == 1)
            return 3;
        if(i == 2)
            return 5;
        if(i == 5)
            return 7;
        if(i == 6)
            return 9;
        if(i == 35)
            return 12;
        if(i == 42)
            return 11;
        if(i == 48)
            return 1;
        if(i == 49)
            return 2;
        if(i == 50)
            return 3;
        if(i == 51)
            return 4;
        if(i == 52)
            return 5;
        if(i == 53)
            return 6;
        if(i == 54)
            return 7;
        if(i == 55)
            return 8;
        if(i == 56)
            return 9;
        if(i == 57)
            return 10;
        if(i == -6)
            return 13;
        if(i == -7)
            return 14;
        if(i == -6)
            return 13;
        if(i == -7)
            return 14;
        else
            return 0;
    }

	private static void clearKeyStates()
	{
		for (int i = 0; i < 15; i++)
		{
			keyState[i] = 0;
			bufferBytes[i] = 0;
		}
	}

	private static boolean anyKeyReleased()
	{
		// Slot 0 is skipped because it collects -10 and unmapped keys.
		for (int i = 1; i < 15; i++)
		{
			if (keyState[i] < 0)
			{
				return true;
			}
		}
		return false;
	}

	private static void setState(int i)
	{
		// Only one previous state is kept. Going from 1 to 5 to 7 and then calling
		// restorePreviousState returns to 5, and calling it again returns to 7.
		cursorY = bestTime;
		bestTime = i;
		// Until introDone is set, every state change resets currentLevelIndex to 0.
		if(!introDone)
        {
            currentLevelIndex = 0;
        }        
		needsUpdate = true;
		// gameOver2 becomes running after this paint, marking the first frame of the new state.
		gameOver2 = true;
		inTransition = true;
	}

	private static void setStateWithSaved(int i, int j)
	{
		setState(i);
		// Stored after setState, which leaves nextScreen unchanged, so restoreSavedState can later
		// return to j.
		nextScreen = j;
	}

	private static void restoreSavedState()
	{
		setState(nextScreen);
	}

	private static void restorePreviousState()
	{
		setState(cursorY);
	}

	private static void fillRectangle(int i, int j, int k, int l)
	{
		// Draws through the Graphics set by paint, so it only works during a paint call.
		bufferGraphics.fillRect(i, j, k, l);
	}

	private static void drawRectangle(int i, int j, int k, int l)
	{
		bufferGraphics.drawRect(i, j, k, l);
	}

	public static int findFirstPressedSlot()
	{
		for (int i = 0; i < 15; i++)
		{
			if (keyState[i] > 0)
			{
				return i;
			}
		}
		// 0 is returned both when nothing is held and when slot 0 is held.
		return 0;
	}

	private static int findFirstReleasedSlot()
	{
		for (int i = 0; i < 15; i++)
		{
			if (keyState[i] < 0)
			{
				return i;
			}
		}
		return 0;
	}

    private static int writeIntLittleEndian(byte[] b, int idx, int value)
    {
        int i = idx;
        // Writes the least significant byte first. For 0x01020304 at idx 0 the bytes are 04 03 02
        // 01 and 4 is returned, the index just past the value. The last shift keeps only the low 8
        // bits, so using >> or >>> there gives the same byte.
        b[i++] = (byte)(value);
        b[i++] = (byte)(value >>> 8);
        b[i++] = (byte)(value >>> 16);
        b[i++] = (byte)(value >> 24);
        return i;
    }
}
