/*
 * Holds the game's shared static state and its low-level drawing helpers. initTables fills the
 * constant lookup tables, resets the runtime state and loads the string table, so it must run
 * before anything reads those arrays or draws a numbered string. The record-store helpers share
 * one static RecordStore field: loadRecord opens a store, reads record 1 and closes the store
 * again. buildSpriteFrames renders one sprite frame and caches a series of nearest-neighbour
 * scaled images with per-step offsets, which drawSpriteFrame later picks from by a progress value.
 * The time, number and text routines build their strings in the shared charBuffer, right to left,
 * and pass them to the first font sprite for drawing.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main game canvas: static tables, record store access, pre-scaled sprite frames
 * and text / number drawing.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    // =====================================================================
    // RMS helpers
    // =====================================================================

    private static int readInt(byte[] bytes, int offset) {
        // Reads four bytes as a little-endian int, lowest byte first; for example {0x10, 0x27, 0,
        // 0} gives 10000. The & 0xFF stops signed bytes from sign-extending over the higher bytes.
        return (bytes[offset++] & 0xFF)
                | ((bytes[offset++] & 0xFF) << 8)
                | ((bytes[offset++] & 0xFF) << 16)
                | ((bytes[offset] & 0xFF) << 24);
    }

    private static void copyArray(Object src, int srcPos, Object dest, int destPos, int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    /**
     * Does nothing when no store is open. A failed close is ignored, and the field is still
     * cleared, so the next openStore starts clean.
     */
    private static void closeStore() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException re) {
            // ignored
        }
        recordStore = null;
    }

    /**
     * The true argument creates the store if it is missing. The handle goes into the single static
     * field, so only one store can be open at a time, and each open needs a matching closeStore.
     */
    private static void openStore(String name) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    /**
     * Returns the bytes of record id 1, or null when the store is empty or any
     * RecordStoreException occurs. A deleted record 1 makes getRecord throw
     * InvalidRecordIDException, which is also a RecordStoreException. The store is closed on both
     * paths before returning.
     */
    private static byte[] loadRecord(String name) {
        byte[] data = null;
        try {
            openStore(name);
            if (recordStore.getNumRecords() > 0) {
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreException re) {
            data = null;
        }
        closeStore();
        return data;
    }

    // =====================================================================
    // URL support (JAD property "URL-SUPPORT")
    // =====================================================================

    private static boolean checkUrlSupport() {
        // A missing property comes back as null, so equals throws. The catch turns that into
        // false, which means only a property that is present and not "0" gives true.
        try {
            String urlSupport = ((MIDlet) GloftGT2M.instance).getAppProperty("URL-SUPPORT");
            boolean supported = !urlSupport.equals("0");
            return supported;
        } catch (Exception e) {
            return false;
        }
    }

    // =====================================================================
    // Static table builder and state reset
    // =====================================================================

    private static void initTables() {
        // cellIndex = { 3,4,5,7,8 } when FeatureCheck.isSupported(), else { 3,4,5,7 }
        if (FeatureCheck.isSupported()) {
            // Every call rebuilds all tables and resets the runtime fields below. Calling it again
            // in mid-game therefore throws away the current state. The table lengths depend on
            // FeatureCheck.isSupported(), so code that reads them should go by .length rather than
            // a fixed count.
            cellIndex = new int[5];
            cellIndex[0] = 3;
            cellIndex[1] = 4;
            cellIndex[2] = 5;
            cellIndex[3] = 7;
            cellIndex[4] = 8;
        } else {
            cellIndex = new int[4];
            cellIndex[0] = 3;
            cellIndex[1] = 4;
            cellIndex[2] = 5;
            cellIndex[3] = 7;
        }

        // actionCodes = { 18,13,20,19,21,0,0 } when supported, else { 18,13,20,19 }
        if (FeatureCheck.isSupported()) {
            // Slots 5 and 6 are never assigned and keep Java's default of 0. In the other branch
            // those indices do not exist at all.
            actionCodes = new int[7];
            actionCodes[0] = 18;
            actionCodes[1] = 13;
            actionCodes[2] = 20;
            actionCodes[3] = 19;
            actionCodes[4] = 21;
        } else {
            actionCodes = new int[4];
            actionCodes[0] = 18;
            actionCodes[1] = 13;
            actionCodes[2] = 20;
            actionCodes[3] = 19;
        }

        // frameCounts2 = { 11, 355, 6, 13 }
        frameCounts2 = new int[4];
        frameCounts2[0] = 11;
        frameCounts2[1] = 355;
        frameCounts2[2] = 6;
        frameCounts2[3] = 13;

        // isSmallScreen = checkUrlSupport(); menuCodes = { 2,3,4,5,8,10 } if true, else {3,4,5,8,10}
        isSmallScreen = checkUrlSupport();
        if (isSmallScreen) {
            menuCodes = new int[6];
            menuCodes[0] = 2;
            menuCodes[1] = 3;
            menuCodes[2] = 4;
            menuCodes[3] = 5;
            menuCodes[4] = 8;
            menuCodes[5] = 10;
        } else {
            menuCodes = new int[5];
            menuCodes[0] = 3;
            menuCodes[1] = 4;
            menuCodes[2] = 5;
            menuCodes[3] = 8;
            menuCodes[4] = 10;
        }

        // frameOffsets = { 30, 33, 9 }
        frameOffsets = new int[3];
        frameOffsets[0] = 30;
        frameOffsets[1] = 33;
        frameOffsets[2] = 9;

        // frameWidths = { 18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37 }
        frameWidths = new int[20];
        frameWidths[0] = 18;
        frameWidths[1] = 19;
        frameWidths[2] = 20;
        frameWidths[3] = 21;
        frameWidths[4] = 22;
        frameWidths[5] = 23;
        frameWidths[6] = 24;
        frameWidths[7] = 25;
        frameWidths[8] = 26;
        frameWidths[9] = 27;
        frameWidths[10] = 28;
        frameWidths[11] = 29;
        frameWidths[12] = 30;
        frameWidths[13] = 31;
        frameWidths[14] = 32;
        frameWidths[15] = 33;
        frameWidths[16] = 34;
        frameWidths[17] = 35;
        frameWidths[18] = 36;
        frameWidths[19] = 37;

        // commandTable — 19 rows with row 18 = { 4 } when supported, else 18 rows
        // Row 0: { 12, 10, 53, 0, 16, 8, 10, 18, 12 } when supported,
        //        else { 12, 10, 53, 0, 16, 8, 10, 12, 0 }
        if (FeatureCheck.isSupported()) {
            // Rows 1 to 5, 11, 13 and 17, and row 18 in the unsupported case, are never assigned
            // and stay null. Reading one of them without a null check throws NullPointerException.
            commandTable = new int[19][];
            commandTable[0] = new int[9];
            commandTable[0][0] = 12;
            commandTable[0][1] = 10;
            commandTable[0][2] = 53;
            commandTable[0][3] = 0;
            commandTable[0][4] = 16;
            commandTable[0][5] = 8;
            commandTable[0][6] = 10;
            commandTable[0][7] = 18;
            commandTable[0][8] = 12;
            commandTable[18] = new int[1];
            commandTable[18][0] = 4;
        } else {
            commandTable = new int[18][];
            commandTable[0] = new int[9];
            commandTable[0][0] = 12;
            commandTable[0][1] = 10;
            commandTable[0][2] = 53;
            commandTable[0][3] = 0;
            commandTable[0][4] = 16;
            commandTable[0][5] = 8;
            commandTable[0][6] = 10;
            // Index 8 of row 0 is left at its default of 0 in this branch.
            commandTable[0][7] = 12;
        }

        // Row 15: { 38 }
        commandTable[15] = new int[1];
        commandTable[15][0] = 38;
        // Row 6: { 40 }
        commandTable[6] = new int[1];
        commandTable[6][0] = 40;
        // Row 7: { -1 }
        commandTable[7] = new int[1];
        commandTable[7][0] = -1;
        // Row 8: { 15, 54, 53, 8, 777, 9, 12, 12 }
        commandTable[8] = new int[8];
        commandTable[8][0] = 15;
        commandTable[8][1] = 54;
        commandTable[8][2] = 53;
        commandTable[8][3] = 8;
        commandTable[8][4] = 777;
        commandTable[8][5] = 9;
        commandTable[8][6] = 12;
        commandTable[8][7] = 12;
        // Row 9: { 16, 54, 10 }
        commandTable[9] = new int[3];
        commandTable[9][0] = 16;
        commandTable[9][1] = 54;
        commandTable[9][2] = 10;
        // Row 10: { 17, 54, 10 }
        commandTable[10] = new int[3];
        commandTable[10][0] = 17;
        commandTable[10][1] = 54;
        commandTable[10][2] = 10;
        // Row 12: { 13, 10, 53, 8, 7, 14 }
        commandTable[12] = new int[6];
        commandTable[12][0] = 13;
        commandTable[12][1] = 10;
        commandTable[12][2] = 53;
        commandTable[12][3] = 8;
        commandTable[12][4] = 7;
        commandTable[12][5] = 14;
        // Row 14: { 19, 10, 10 }
        commandTable[14] = new int[3];
        commandTable[14][0] = 19;
        commandTable[14][1] = 10;
        commandTable[14][2] = 10;
        // Row 16: { 41, 0, 0, 0 }
        commandTable[16] = new int[4];
        // Entries 1 to 3 of this row keep their default of 0.
        commandTable[16][0] = 41;

        // colorPalette = { 5000, 2500, 1000 }
        colorPalette = new int[3];
        colorPalette[0] = 5000;
        colorPalette[1] = 2500;
        colorPalette[2] = 1000;

        // colLookup = { 10000, 20000, 50000 }
        colLookup = new int[3];
        colLookup[0] = 10000;
        colLookup[1] = 20000;
        colLookup[2] = 50000;

        // mapGrid 5×3, first column 0..4
        mapGrid = new int[5][3];
        // Only column 0 of each row is set; columns 1 and 2 stay 0.
        mapGrid[0][0] = 0;
        mapGrid[1][0] = 1;
        mapGrid[2][0] = 2;
        mapGrid[3][0] = 3;
        mapGrid[4][0] = 4;

        // collisionGrid 6×3
        collisionGrid = new int[6][3];
        collisionGrid[0][0] = 42;
        collisionGrid[0][1] = -1;
        collisionGrid[0][2] = 0;
        collisionGrid[1][0] = 46;
        collisionGrid[1][1] = 2;
        collisionGrid[1][2] = 1;
        collisionGrid[2][0] = 437;
        collisionGrid[2][1] = 4;
        collisionGrid[2][2] = 3;
        collisionGrid[3][0] = 435;
        collisionGrid[3][1] = 6;
        collisionGrid[3][2] = 5;
        collisionGrid[4][0] = 436;
        collisionGrid[4][1] = 8;
        collisionGrid[4][2] = 7;
        collisionGrid[5][0] = 48;
        collisionGrid[5][1] = -1;
        collisionGrid[5][2] = 9;

        // buttonIds = { 11, 3, 2, 7, 9, 12 }
        buttonIds = new int[6];
        buttonIds[0] = 11;
        buttonIds[1] = 3;
        buttonIds[2] = 2;
        buttonIds[3] = 7;
        buttonIds[4] = 9;
        buttonIds[5] = 12;

        // colOffsets = { 11, 4 }
        colOffsets = new int[2];
        colOffsets[0] = 11;
        colOffsets[1] = 4;

        // cellFlags = { 11, 10 }
        cellFlags = new int[2];
        cellFlags[0] = 11;
        cellFlags[1] = 10;

        // colorTable2 = { 11, 5 }
        colorTable2 = new int[2];
        colorTable2[0] = 11;
        colorTable2[1] = 5;

        // Reset runtime state
        Car.currentState = null;

        cursor = 0;

        isFiring = false;

        crashed = false;

        finished = true;

        // All slots start as null. buildSpriteFrames dereferences sprites[spriteIndex], so that
        // slot must be loaded before it is called.
        sprites = new Sprite[9];

        uiSprites = new Sprite[9];
        fontSprites = new Sprite[1];

        // A single sample buffer shared by every Sprite, replaced on each call here.
        Sprite.sampleBuffer = new short[10000];

        cellStates = new byte[4];

        initialized = true;

        active = true;

        currentScreen = 1;

        eventData = new int[12];

        cursorLevels = new int[10];

        flags = new boolean[10];

        menuTargets = new int[10];

        hasSelection = true;

        counterA = 0;

        cellSetBits = 0;

        achievedMask = 0;
        cellMarkBits = 0;
        counterE = 0;

        // Runs after the counters and bit masks above are zeroed, so any change it makes to them
        // is not undone by this reset.
        markFlag(0, true);

        elapsedTicks2 = 0;

        checkpointIndex = 0;

        gameOver3 = false;

        // Has to run before drawTextById, or drawNumber with a word id, calls
        // StringTable.getString.
        StringTable.load();
        enemyTimers = new int[2];
        enemyTimers[0] = 402;
        enemyTimers[1] = 403;
    }

    // =====================================================================
    // Builds `steps` scaled copies of a sprite frame for slot `slot`:
    //   spriteIndex = index in sprites[]
    //   frame       = frame of that sprite
    //   steps       = number of scale steps (step i has scale (i + 1) / steps)
    // =====================================================================

    private static void buildSpriteFrames(int slot, int spriteIndex, int frame, int steps) {
        // Sprite.pixelBuffer receives each scaled frame. At the last step the scale is 1.0, so the
        // buffer must hold at least fw * fh bytes.
        int[] bounds = new int[4];
        byte[] scaled = Sprite.pixelBuffer;
        Sprite s = sprites[spriteIndex];

        // Bounds come back as {left, top, right, bottom} for the frame drawn at the origin with no
        // transform. The frame width and height are derived from them.
        s.getFrameBounds(bounds, frame, 0, 0, 0);
        int fw = bounds[2] - bounds[0];
        int fh = bounds[3] - bounds[1];
        byte[] pixels = new byte[fw * fh];

        int i = 0;
        while (i < pixels.length) {
            pixels[i] = 0;
            i++;
        }

        // The negative offsets shift the frame so that its top-left corner lands on pixel (0, 0)
        // of the array.
        s.renderToBuffer(pixels, fw, fh, frame, -bounds[0], -bounds[1]); // dx = -x, dy = -y

        // Per step: x / y offset of the scaled frame, then its image
        byte[] scaledOfs = new byte[steps << 1];
        Image[] imgArray = new Image[steps];
        i = 0;
        while (i < steps) {
            // Shift binds more loosely than +, so this is ((i + 1) << 12) / steps. For steps = 4,
            // step 0 gives 1024 (a quarter size) and step 3 gives 4096 (full size).
            int f = (i + 1 << 12) / steps; // scale in 12-bit fixed point

            // For example, fw = 30 at f = 1024 gives 30720 >> 12 = 7 pixels. The clamps below keep
            // the tiniest steps at one pixel instead of an empty image.
            int sw = fw * f >> 12;
            int sh = fh * f >> 12;

            if (sw < 1) sw = 1;
            if (sh < 1) sh = 1;

            // The frame origin offset is scaled by the same factor, so each step stays anchored
            // where the full frame would be. For example, left = -12 at f = 1024 gives -3, and the
            // arithmetic shift rounds negative values down.
            scaledOfs[i << 1] = (byte) (bounds[0] * f >> 12);
            scaledOfs[(i << 1) + 1] = (byte) (bounds[1] * f >> 12);

            // Nearest-neighbour scaling around the frame centre
            for (int h = 0; h < sh; h++) {
                for (int w = 0; w < sw; w++) {
                    // Each destination pixel's distance from the scaled centre is divided by the
                    // scale and added to the source centre. For example, fw = 30, sw = 7, f =
                    // 1024, w = 0 gives -12288 / 1024 + 15 = 3. The clamps catch rounding that
                    // falls past an edge.
                    int mapX = (w - (sw >> 1) << 12) / f + (fw >> 1);
                    int mapY = (h - (sh >> 1) << 12) / f + (fh >> 1);
                    if (mapX < 0) mapX = 0;
                    if (mapX >= fw) mapX = fw - 1;
                    if (mapY < 0) mapY = 0;
                    if (mapY >= fh) mapY = fh - 1;
                    scaled[w + h * sw] = pixels[mapX + mapY * fw];
                }
            }

            // encodeFrame turns the scaled pixels into image bytes. Sprite.dataLength, read after
            // that call returns, gives how many bytes createImage should take.
            imgArray[i] = Image.createImage(
                    s.encodeFrame(
                            s.frameData[s.frameIndex],
                            false,
                            s.frameIndex,
                            scaled,
                            sw,
                            sh,
                            true,
                            0),
                    0,
                    Sprite.dataLength);

            i++;
        }
        // Replaces any set built earlier for this slot.
        labelBytes[slot] = scaledOfs;
        tileImages[slot] = imgArray;
    }

    // =====================================================================
    // Scaled frame renderer
    // =====================================================================

    // Draws the pre-scaled frame of `slot` for progress 0..4096; returns the step drawn
    static int drawSpriteFrame(int slot, int progress, int x, int y, int transform) {
        // The step index is (steps * progress - 1) >> 12. With 4 steps, progress 1024 picks step
        // 0, 1025 picks step 1, and 4096 picks step 3. Values above 4096 are clamped so the index
        // never passes the last image.
        Image[] imgs = tileImages[slot];
        int steps = imgs.length;
        if (progress > 4096) progress = 4096;
        int idx = (steps * progress - 1) >> 12;
        byte[] ofs = labelBytes[slot];
        int dx = x + ofs[idx * 2];
        int dy = y + ofs[idx * 2 + 1] + 2;
        Image img = imgs[idx];
        // The transform argument indexes Sprite.transforms, which supplies the value passed to
        // DirectGraphics.
        directGraphics.drawImage(img, dx, dy, 0, Sprite.transforms[transform]);
        return idx;
    }

    // =====================================================================
    // Fills a rectangle, cut down to the current clip area
    // =====================================================================

    private static void fillClipRect(int x, int y, int width, int height) {
        // Skips rectangles that lie wholly outside the clip and trims the rest to it. For example,
        // with a clip of 0..176, x = -10 and width 45 become x = 0 and width 35. Then x = 150 and
        // width 45 become width 26.
        int clipX = g.getClipX();
        int clipRight = clipX + g.getClipWidth();
        int clipY = g.getClipY();
        int clipBottom = clipY + g.getClipHeight();

        if (x >= clipRight || x + width < clipX
                || y >= clipBottom || y + height < clipY) {
            return;
        }

        if (x < clipX) {
            int skip = clipX - x;
            x += skip;
            width -= skip;
        }
        if (x + width >= clipRight) {
            width -= x + width - clipRight;
        }
        if (y < clipY) {
            int skip = clipY - y;
            y += skip;
            height -= skip;
        }
        if (y + height >= clipBottom) {
            height -= y + height - clipBottom;
        }

        g.fillRect(x, y, width, height);
    }

    // =====================================================================
    // Sprite render dispatch
    // =====================================================================

    static void drawSprite(int spriteIndex, int x, int y, int transform, int scaleMode, int toggle) {
        // Forwards to Sprite.paint with the shared screenGraphics as the target.
        Sprite.paint(g, spriteIndex, x, y, transform, scaleMode, toggle);
    }

    // =====================================================================
    // Timer display as "MM:SS:HH", optionally on a black 45×9 box
    // =====================================================================

    private static void drawTime(int timeMs, int ignored, int x, int y, int alignment,
                                  boolean drawBg, int ignoredParam) {
        // For example, 83456 ms gives 1 minute, 23456 / 1000 = 23 seconds and 456 / 10 = 45
        // hundredths, shown as "01:23:45". Minutes are clamped to 0..99 so that they always fit in
        // two digits.
        int minutes = timeMs / 60000;
        if (minutes < 0) minutes = 0;
        if (minutes > 99) minutes = 99;

        int seconds = (timeMs % 60000) / 1000;
        int hundredths = (timeMs % 1000) / 10;

        // Writes the eight characters right to left, ending at the last buffer index. The string
        // drawn is taken from cursor + 1 to the end.
        int cursor = charBuffer.length - 1;
        charBuffer[cursor--] = (char) (hundredths % 10 + 48);
        charBuffer[cursor--] = (char) (hundredths / 10 + 48);
        charBuffer[cursor--] = ':';
        charBuffer[cursor--] = (char) (seconds % 10 + 48);
        charBuffer[cursor--] = (char) (seconds / 10 + 48);
        charBuffer[cursor--] = ':';
        charBuffer[cursor--] = (char) (minutes % 10 + 48);
        charBuffer[cursor--] = (char) (minutes / 10 + 48);

        // Set to -1 both before and after the text is drawn, so both this draw and later draws
        // start from that value.
        Sprite.drawState = -1;

        if (drawBg) {
            g.setColor(0);

            int startX = x;
            int startY = y - 1;

            // The box is 45 by 9 starting one pixel above y. It is shifted left or up according to
            // the same anchor bits that are passed to drawText, so it sits under the text.
            if ((alignment & 8) != 0) startX -= 45;       // Graphics.RIGHT
            else if ((alignment & 1) != 0) startX -= 22;  // Graphics.HCENTER
            if ((alignment & 32) != 0) startY -= 9;       // Graphics.BOTTOM
            else if ((alignment & 2) != 0) startY -= 4;   // Graphics.VCENTER

            fillClipRect(startX, startY, 45, 9);
        }

        drawText(new String(charBuffer, cursor + 1, charBuffer.length - cursor - 1),
                x, y, alignment);
        Sprite.drawState = -1;
    }

    // =====================================================================
    // drawNumber: value followed by an optional string-table word
    // =====================================================================

    private static int drawNumber(int value, int decimalPlaces, int separator,
                                  int maxLength, int x, int y, int alignment) {
        // When decimalPlaces is 0 or more, it is used as a string-table id for a word placed after
        // the number, separated by a space. Digits are then written right to left. For ids 309 and
        // 26, a comma goes in after every third digit while more digits remain, so 12345 becomes
        // "12,345 " followed by the word.
        int digitCount = 0;
        boolean isNegative = value < 0;
        int absValue = Math.abs(value);

        int cursor = charBuffer.length - 1;

        if (decimalPlaces >= 0) {
            char[] wordChars = StringTable.getString(decimalPlaces).toCharArray();
            int wordLen = wordChars.length;
            cursor -= wordLen;
            System.arraycopy(wordChars, 0, charBuffer, cursor + 1, wordLen);
            charBuffer[cursor--] = ' ';
        }

        // The loop body runs before the exit test, so a value of 0 still produces one '0'. The
        // cursor < 0 test stops writing digits once the buffer start is reached.
        while (true) {
            digitCount++;
            charBuffer[cursor--] = (char) (absValue % 10 + 48);
            absValue /= 10;

            if (digitCount == 0) {
                charBuffer[cursor--] = '.';
            }
            // thousands separators for string ids 309 and 26
            if ((decimalPlaces == 309 || decimalPlaces == 26)
                    && digitCount % 3 == 0
                    && absValue != 0) {
                charBuffer[cursor--] = ',';
            }

            if (cursor < 0 || absValue <= 0) {
                break;
            }
        }

        // The minus sign is added after all digits, so it lands in front of them, as in "-250".
        if (isNegative) {
            charBuffer[cursor--] = '-';
        }

        String s = new String(charBuffer, cursor + 1, charBuffer.length - cursor - 1);
        drawText(s, x, y, alignment);
        // Returns Sprite.charWidth as it is left once drawText has run.
        return Sprite.charWidth;
    }

    // =====================================================================
    // Text wrapping
    // =====================================================================

    // Finds the end of the line starting at `start` that fits `wrapWidth` pixels
    private static int findLineEnd(String text, int ignored, int start, int wrapWidth) {
        // Adds up the width of each word with measureLine, which leaves the result in
        // Sprite.charWidth, plus 4 pixels for each space between words. It returns the index of
        // the last space before the word that goes past wrapWidth. For example, with wrapWidth 40
        // and "ab cd ef", where each word is 12 pixels, the widths run 12, 16, 28, 32 and then 44
        // at "ef", so it returns 5. If the first word alone overflows, it returns start.
        int pos = start;
        int len = text.length();
        boolean reading = true;
        int width = 0;
        int lastBreak = start;

        while (width < wrapWidth) {
            // end of text or newline
            if (pos == len || text.charAt(pos) == '\n') {
                if (reading) {
                    fontSprites[0].measureLine(text, start, pos);
                    width += Sprite.charWidth;
                }
                // At the end of the text or at a newline, it returns the last space if the final
                // word overflowed. Otherwise it returns the position, plus one when a newline is
                // present.
                return width >= wrapWidth ? lastBreak : pos + (pos < len ? 1 : 0);
            }
            if (reading) {
                if (text.charAt(pos) == ' ') {
                    // measure word from `start` to this space
                    fontSprites[0].measureLine(text, start, pos);
                    width += Sprite.charWidth;
                    if (width >= wrapWidth) {
                        return lastBreak;
                    }
                    lastBreak = pos;
                    reading = false;
                } else {
                    pos++;
                }
            } else {
                // Runs of spaces are skipped one at a time at 4 pixels each. The loop condition
                // can end the line in the middle of such a run, in which case lastBreak is
                // returned.
                if (text.charAt(pos) == ' ') {
                    // each space between words counts as 4 pixels
                    width += 4;
                    pos++;
                } else {
                    // start a new word at pos
                    start = pos;
                    reading = true;
                }
            }
        }
        return lastBreak;
    }

    // Wraps text to `maxWidth` pixels by replacing the character at each line end with '\n'
    private static String insertLineBreaks(String text, int ignored, int maxWidth) {
        // The wrapped copy keeps the same length as the original, because each break replaces one
        // character. That lets indices computed on text also be used on result.
        int len = text.length();
        String result = new String(text);
        int pos = 0;
        while (pos < len) {
            int breakEnd = findLineEnd(text, 0, pos, maxWidth);
            // An unchanged position means the next word cannot fit even alone. The rest of the
            // text is then left unbroken and the loop ends.
            if (breakEnd == pos && text.charAt(breakEnd) != '\n') {
                breakEnd = len;
            }
            if (breakEnd < len) {
                result = new StringBuffer()
                        .append(result.substring(0, breakEnd))
                        .append('\n')
                        .append(result.substring(breakEnd + 1))
                        .toString();
            }
            pos = breakEnd + 1;
        }
        return result;
    }

    // =====================================================================
    // String renderer
    // =====================================================================

    private static void drawTextById(int textId, int x, int y, int alignment) {
        // StringTable.load in initTables must have run before this lookup.
        drawText(StringTable.getString(textId), x, y, alignment);
    }

    private static void drawText(String text, int x, int y, int alignment) {
        // fontSprites[0] must be loaded before any text is drawn; every text path in this class
        // goes through it.
        fontSprites[0].drawText(g, text, x, y, alignment);
    }

    private static void drawTextAligned(String text, int x, int y, int alignment) {
        fontSprites[0].drawTextAligned(g, text, x, y, alignment);
    }
}
