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
		resourceBytes = new byte[15];
		tempBytes = new byte[15];
		gridWidth = -1;
		gridHeight = -1;
		isGridDirty = false;
		inTransition = true;
		gridStartX = 0;
		elapsedSinceStart = 0;
		setState(1);
		bestTime = -1;
		cursorY = -1;
		nextScreen = -1;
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
        itemCount = -1;
    }

    public final void run()
	{
		try
		{
			paused = true;
			while (itemCount >= 0)
			{
				lastUpdate = System.currentTimeMillis();
				if (!GameCanvas.started)
				{
					repaint();
				}
				// Busy-waits with yield until 125 ms have passed since the tick began, giving at
				// most about 8 repaints a second; a tick that takes longer starts the next one at
				// once.
				while (System.currentTimeMillis() - lastUpdate < 125L) 
				{
					Thread.yield();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Any exception in the loop stops the game the same way resetCurrentState does.
			itemCount = -1;
		}
		// Reached both on a normal stop and after an exception.
		GloftGT2M.instance.destroyApp(true);
	}

	public final void paint(Graphics g)
	{
		if (paused && !started)
		{
			startTime = System.currentTimeMillis();
			elapsedTicks = (int)(startTime - lastPaintTime);
			lastPaintTime = startTime;
			lastFrameTime = lastFrameTime + elapsedTicks;
			// States 32 and 36 do not advance frameCounter.
			if (itemCount != 32 && itemCount != 36)
			{
				frameCounter++;
			}
			// Ages each key after taking its snapshot. A negative value, a release shown this
			// frame, is cleared to 0, so each release is seen once. A positive value counts up,
			// capped at 126 to stay within a byte.
			for (int i = 0; i < 15; i++)
			{
				GameCanvas.resourceBytes[i] = tempBytes[i];
				if (tempBytes[i] != 0)
				{
					if (tempBytes[i] < 0)
					{
						tempBytes[i] = 0;
					} else if (tempBytes[i] < 126)
					{
						tempBytes[i]++;
						// Slots 13 and 14 (soft keys -6 and -7) are negated right after counting.
						// A press stored as 1 is copied as 1, then becomes -2, and the next frame
						// sees -2 as a release, so soft keys act once per press.
						if (i >= 13)
						{
							tempBytes[i] = (byte) -tempBytes[i];
						}
					}
				}
			}

			try
			{
				GameCanvas.g = g;
				buffG = g;
				directGraphics = DirectUtils.getDirectGraphics(g);
				drawFrame();
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
				itemCount = -1;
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
		if (tempBytes[key] > 0)
		{
			return;
		}
		
		// A release that paint has not yet aged is dropped, and the count starts again at 1.
		if (tempBytes[key] < 0)
		{
			tempBytes[key] = 0;
		}

		if (tempBytes[key] < 126)
		{
			tempBytes[key]++;
		}
	}

	 protected final void keyReleased(int i)
    {

        byte bte = getKeyIndex(i); 
        		
		// Negating keeps the held-frame count as the magnitude; a press and release between two
		// frames gives -1.
		if (tempBytes[bte] > 0)
        {
			tempBytes[bte] = (byte) -tempBytes[bte];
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
			resourceBytes[i] = 0;
			tempBytes[i] = 0;
		}
	}

	private static boolean anyKeyReleased()
	{
		// Slot 0 is skipped because it collects -10 and unmapped keys.
		for (int i = 1; i < 15; i++)
		{
			if (resourceBytes[i] < 0)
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
		bestTime = itemCount;
		itemCount = i;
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
		cursorY = j;
	}

	private static void restoreSavedState()
	{
		setState(cursorY);
	}

	private static void restorePreviousState()
	{
		setState(bestTime);
	}

	private static void fillRectangle(int i, int j, int k, int l)
	{
		// Draws through the Graphics set by paint, so it only works during a paint call.
		buffG.fillRect(i, j, k, l);
	}

	private static void drawRectangle(int i, int j, int k, int l)
	{
		buffG.drawRect(i, j, k, l);
	}

	public static int findFirstPressedSlot()
	{
		for (int i = 0; i < 15; i++)
		{
			if (resourceBytes[i] > 0)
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
			if (resourceBytes[i] < 0)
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
