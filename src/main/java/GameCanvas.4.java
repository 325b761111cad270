/*
 * Loads and releases level resources for a full-screen canvas. Record fields are read in a fixed
 * order from numbered resource streams through StringTable, while glyph lookup tables and sprite
 * layers are built, a loading sequence advances one numbered step per call, and level data is
 * dropped again afterwards. All state is held in static fields shared by these methods, so order
 * matters: runLoadStep case 18 fills animationFrames, and unloadLevel reads it and then clears it.
 * Small helpers write big-endian ints and chunks into outBuffer, compute CRC-32, blend colours and
 * pack a palette image into one byte array.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Reads the record for levelIndex from "/12" field by field, in stream order, and fills state
     * from it. It returns the byte that follows the skipped first byte, or -1 if any read throws;
     * in that case the catch leaves state only partly filled.
     */
    private static int loadLevel(int levelIndex, Car state) {
        int result = -1;
        try {
            StringTable.open("/12");
            StringTable.seek(levelIndex);
            state.reset(0, 0, 0, 0);
            StringTable.skip(1);
            result = StringTable.readByte();
            StringTable.readByte();
            // Shifting left by 12 makes a fixed-point value with 12 fraction bits.
            state.speed = StringTable.readShort() << 12;
            state.speed = levelTable[entrySize * 11 + 10] << 12;
            state.tableValue = StringTable.lookupValue(StringTable.readShort());
            // values are scaled to fixed point and converted by 10 / 36
            for (int i = 0; i < 4; i++) {
                int value = StringTable.readShort();
                if (i == 1) {
                    state.speeds[1] = (levelTable[entrySize * 11 + 2] << 12) * 10 / 36;
                } else {
                    // Converts to fixed point and scales by 10/36; for example, a raw 36 gives (36
                    // << 12) * 10 / 36 = 40960, which is 10.0 in this format. The product stays
                    // within int only while the raw value is below 52429.
                    state.speeds[i] = (value << 12) * 10 / 36;
                }
            }
            // The value read when i is 2 is overwritten here, so slots 1 and 2 always match.
            state.speeds[2] = state.speeds[1];
            int count = StringTable.readByte();
            // Index 0 is fixed at zero, so gear n's speed sits at index n; a count of 0 still
            // yields a one-element array.
            state.gearSpeeds = new int[count + 1];
            state.gearSpeeds[0] = 0;
            for (int i = 0; i < count; i++) {
                int value = StringTable.readShort();
                state.gearSpeeds[i + 1] = (value << 12) * 10 / 36;
            }
            state.stats = new short[9];
            // Multiplication binds tighter than the shift, so this is byte * 40; a byte of 3 gives
            // 120.
            int offA = StringTable.readByte() * 10 << 2;
            state.stats[0] = (short) offA;
            int offB = StringTable.readByte() * 10 << 2;
            state.stats[1] = (short) offB;
            state.stats[2] = (short) (StringTable.readByte() * 100);
            // The running value starts from the freshly read stats[2].
            state.currentStat = state.stats[2];
            state.stats[3] = (short) StringTable.readByte();
            state.stats[4] = (short) (StringTable.readByte() * 10);
            state.stats[5] = (short) (StringTable.readByte() * 10);
            state.stats[6] = (short) StringTable.readByte();
            state.stats[7] = (short) StringTable.readByte();
            state.stats[8] = (short) StringTable.readByte();
            int entries = StringTable.readByte();
            // Only a type 0 state keeps the record tables, in static GameState fields; other types
            // skip the same bytes, two 6-byte rows per entry, which is entries * 12.
            if (state.type == 0) {
                Car.recordCount = entries;
                Car.recordsA = new byte[entries * 6];
                Car.recordsB = new byte[Car.recordCount * 6];
                // Rows are interleaved in the stream: 6 bytes for table A, then 6 bytes for table
                // B, for each row.
                for (int row = 0; row < Car.recordCount; row++) {
                    StringTable.readBytes(Car.recordsA, row * 6, 6);
                    StringTable.readBytes(Car.recordsB, row * 6, 6);
                }
            } else {
                StringTable.skip(entries * 6 << 1);
            }
            StringTable.skip(4);
            // Levels 3 and 4 get mode 2; every other index gets mode 5.
            state.mode = levelIndex != 4 && levelIndex != 3 ? 5 : 2;
            StringTable.close();
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Builds a reverse lookup from character code to position in charMap inside collisionBoxes[0].
     * If charMap[3] is 65, then entry 65 becomes 3. When a code appears twice, the later position
     * wins. A code of 8365 or more throws, and the catch leaves the table partly filled.
     */
    private static void initDecodeTables() {
        collisionBoxes = new short[1][8365];
        decodeParams = new short[1][4];
        int idx = 0;
        try {
            for (; idx < 1; idx++) {
                decodeParams[idx][0] = 1;
                decodeParams[idx][1] = 4;
                decodeParams[idx][2] = 7;
                decodeParams[idx][3] = 2;
                int length = charMap.length;
                for (int k = 0; k < collisionBoxes[idx].length; k++) {
                    collisionBoxes[idx][k] = 0;
                }
                // reverse lookup: character code -> position in the map
                for (int k = 0; k < length; k++) {
                    // The cast to byte wraps positions above 127 to negative values.
                    collisionBoxes[idx][charMap[k]] = (byte) k;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Requires initDecodeTables to have run first, since the glyph map and parameters are taken
     * from its arrays, and fontSprites must already be allocated. Every frame except the last is
     * prepared.
     */
    private static void initMainLayer(int layer) {
        fontSprites[0] = new Sprite();
        fontSprites[0].load(StringTable.loadSpriteData(0), 0);
        fontSprites[0].glyphMap = collisionBoxes[0];
        fontSprites[0].glyphParams = decodeParams[0];
        for (int i = 0; i < fontSprites[0].frameCount - 1; i++) {
            fontSprites[0].prepareFrame(i, 0, -1, -1);
        }
        activeLayers = fontSprites;
    }

    /**
     * With redraw set, builds frames for sprite slot i + 6 from each edgeA pair, then prepares and
     * finishes the sprite named by the matching edgeB entry. Without redraw, it only marks the
     * rows named by edgeA[i][0] and by a non-negative edgeB[i][0] in rowFlags. Null edgeA entries
     * are passed over.
     */
    private static void updateSprites(boolean redraw) {
        for (int i = 0; i < edgeA.length; i++) {
            if (edgeA[i] != null) {
                short first = edgeA[i][0];
                short second = edgeA[i][1];
                if (redraw) {
                    buildSpriteFrames(i + 6, first, second, 3);
                } else {
                    rowFlags[first] = true;
                }
                short other;
                if (edgeB[i] != null && (other = edgeB[i][0]) >= 0 && !redraw) {
                    rowFlags[other] = true;
                }
            }
        }
        if (redraw) {
            for (int i = 0; i < edgeA.length; i++) {
                Sprite sprite;
                // Only sprites that have a source get prepared and finished.
                if (edgeB[i] != null && (sprite = sprites[edgeB[i][0]]).source != null) {
                    sprite.prepareFrame(0, 0, -1, -1);
                    sprite.finish();
                }
            }
        }
    }

    /**
     * The caller must make sure outBuffer has room for the whole array at outPos.
     */
    private static void writeBytes(byte[] data) {
        System.arraycopy(data, 0, outBuffer, outPos, data.length);
        outPos += data.length;
    }

    /**
     * Writes big-endian, so 0x12345678 lands as the bytes 12 34 56 78.
     */
    private static void writeInt(int value) {
        outBuffer[outPos++] = (byte) (value >> 24);
        outBuffer[outPos++] = (byte) (value >> 16);
        outBuffer[outPos++] = (byte) (value >> 8);
        outBuffer[outPos++] = (byte) value;
    }

    private static void writeChunk(byte[] data, int value) {
        writeInt(value);
        // Points at the first payload byte, just after the 4-byte value, so the data's position
        // can be found afterwards.
        chunkStart = outPos;
        writeBytes(data);
    }

    // table-driven CRC-32 over length bytes starting at offset
    private static int computeCrc(byte[] bytes, int offset, int length, int unused) {
        // Starts with all bits set and inverts at the end, as CRC-32 does; an empty range returns
        // ~(-1) = 0.
        int crc = -1;
        while (true) {
            // Tests the old length before it is decremented, so the loop body runs exactly length
            // times.
            int remaining = length;
            length = remaining - 1;
            if (remaining == 0) {
                return ~crc;
            }
            crc = crcTable[(crc ^ bytes[offset++]) & 0xff] ^ crc >>> 8;
        }
    }

    // mixes two RGB colours by alpha in 0..256, result is opaque
    private static int blendColor(int colorA, int colorB, int alpha) {
        // The mask walks the red, green and blue bytes in turn, and shifts to zero after blue.
        int mask = 16711680;
        int result = -16777216;
        // Out-of-range alpha returns an input unchanged, with its own top byte, rather than a
        // forced opaque colour.
        if (alpha <= 0) {
            return colorB;
        }
        if (alpha >= 256) {
            return colorA;
        }
        for (; mask > 0; mask >>= 8) {
            // Each channel becomes (a * alpha + b * (256 - alpha)) >> 8; with alpha 128, red
            // values 200 and 100 give 150. For red the sum can turn negative, but masking after
            // the arithmetic shift still keeps the right byte.
            result |= (colorA & mask) * alpha + (colorB & mask) * (256 - alpha) >> 8 & mask;
        }
        return result;
    }

    // layout: width, height, 256 RGB palette entries, then the pixel indices
    private static byte[] buildImage(int index) {
        // Returns null if opening, loading or copying throws.
        byte[] data;
        try {
            // Palette rows are offset by one, so image index 0 uses palette 1.
            int frame = index + 1;
            StringTable.open("/8");
            Sprite layer;
            byte[] pixels = (layer = loadLayer(8, false)).getPixels();
            int width = layer.getWidth();
            int height = layer.getHeight();
            // For a 10 x 10 layer this is 2 + 768 + 100 = 870 bytes.
            data = new byte[2 + 256 * 3 + width * height];
            int pos = 0;
            // Width and height are stored as single bytes, so values above 255 are truncated.
            data[pos++] = (byte) width;
            data[pos++] = (byte) height;
            int count = layer.palettes[frame].length;
            int pad = 256 - count;
            int k = 0;
            while (count != 0) {
                data[pos++] = (byte) (layer.palettes[frame][k] >>> 16);
                data[pos++] = (byte) (layer.palettes[frame][k] >>> 8);
                data[pos++] = (byte) layer.palettes[frame][k];
                count--;
                k++;
            }
            // Unused palette slots are padded with black, so the pixels always start at offset
            // 770.
            for (; pad != 0; pad--) {
                data[pos++] = (byte) 0;
                data[pos++] = (byte) 0;
                data[pos++] = (byte) 0;
            }
            System.arraycopy(pixels, 0, data, 2 + 256 * 3, width * height);
            StringTable.close();
        } catch (Exception ex) {
            data = null;
        }
        return data;
    }

    /**
     * Reads from whichever stream StringTable has open, so callers open one first. With init set,
     * every frame is prepared and then finish is called.
     */
    static Sprite loadLayer(int index, boolean init) {
        Sprite layer;
        (layer = new Sprite()).load(StringTable.loadSpriteData(index), 0);
        if (init) {
            for (int i = 0; i < layer.frameCount; i++) {
                layer.prepareFrame(i, 0, -1, -1);
            }
            layer.finish();
        }
        return layer;
    }

    private static void cacheLayer(int index, boolean init) {
        uiSprites[index] = loadLayer(index, init);
    }

    private static void storeLayer(int index, boolean init) {
        sprites[index] = loadLayer(index, init);
    }

    // performs one step of the loading sequence; true once loading is done
    private static boolean runLoadStep(int step) {
        switch (step) {
            case 1:
                slotLayers = new int[maxLevel];
                System.gc();
                break;
            case 2:
                // Reads the first byte of each level's record, which becomes an index into
                // uiSprites in step 10.
                StringTable.open("/12");
                for (int i = 0; i < maxLevel; i++) {
                    int index = i;
                    StringTable.seek(mapGrid[index][0]);
                    slotLayers[index] = StringTable.readByte();
                }
                StringTable.close();
                break;
            case 3:
                if (!isDecoding) {
                    StringTable.open("/6");
                    StringTable.loadBlock(1, 0);
                    StringTable.close();
                }
                break;
            case 5:
                // The stream opened here stays open through steps 6, 8 and 10, which load layers
                // from it, and step 11 closes it.
                StringTable.open("/11");
                cacheLayer(6, true);
                break;
            case 6:
                if (uiSprites[7] == null) {
                    uiSprites[7] = loadLayer(7, true);
                }
                break;
            case 8:
                if (uiSprites[8] == null) {
                    uiSprites[8] = loadLayer(8, true);
                }
                break;
            case 10:
                for (int i = 0; i < slotLayers.length; i++) {
                    // The null check means an index shared by several levels is loaded once.
                    if (uiSprites[slotLayers[i]] == null) {
                        cacheLayer(slotLayers[i], false);
                    }
                }
                break;
            case 11:
                if (uiSprites[5] == null) {
                    try {
                        StringTable.open("/11");
                        uiSprites[5] = loadLayer(5, false);
                        StringTable.close();
                    } catch (Exception ex) {
                    }
                }
                // Shares the same array as uiSprites, so later changes to either are seen through
                // both.
                barSprites = uiSprites;
                animStates = new int[6];
                StringTable.close();
                break;
            case 12:
                if (isDecoding) {
                    fontSprites[0].finish();
                }
                break;
            case 15:
                StringTable.open("/1");
                if (isDecoding) {
                    StringTable.loadSection(1);
                }
                StringTable.close();
                break;
            case 18:
                // One table set per speed level, each sized by the count byte at the start of that
                // level's record.
                levelData = new byte[speedLevel][][];
                animationFrames = new int[speedLevel][][];
                frameData = new int[speedLevel][][];
                frameCounts = new int[speedLevel][];
                StringTable.open("/2");
                for (int i = 0; i < speedLevel; i++) {
                    StringTable.seek(i);
                    int count = StringTable.readByte();
                    levelData[i] = new byte[count][1];
                    animationFrames[i] = new int[count][10];
                    frameData[i] = new int[count][];
                    frameCounts[i] = new int[count];
                    for (int j = 0; j < count; j++) {
                        // Columns are read in stream order 0, 6, 7, 8, 1, 2, 3, 4, 5, 9, which
                        // differs from their array order.
                        animationFrames[i][j][0] = StringTable.readByte();
                        animationFrames[i][j][6] = StringTable.readShort();
                        animationFrames[i][j][7] = StringTable.readShort();
                        animationFrames[i][j][8] = StringTable.readShort();
                        animationFrames[i][j][1] = StringTable.readByte();
                        animationFrames[i][j][2] = StringTable.readByte();
                        animationFrames[i][j][3] = StringTable.readShort();
                        animationFrames[i][j][4] = StringTable.readByte();
                        animationFrames[i][j][5] = StringTable.readByte();
                        animationFrames[i][j][9] = StringTable.readByte();
                        // Converts column 9 to fixed point scaled by 10/36, as loadLevel does for
                        // speeds.
                        animationFrames[i][j][9] = (animationFrames[i][j][9] << 12) * 10 / 36;
                        int frames = StringTable.readByte();
                        frameCounts[i][j] = frames;
                        // Each frame takes three ints: a short, a byte and a short.
                        frameData[i][j] = new int[frames * 3];
                        for (int k = 0; k < frames; k++) {
                            frameData[i][j][k * 3] = StringTable.readShort();
                            frameData[i][j][k * 3 + 1] = StringTable.readByte();
                            frameData[i][j][k * 3 + 2] = StringTable.readShort();
                        }
                        // Skips a trailing block of readShort() * 4 bytes.
                        StringTable.skip(StringTable.readShort() << 2);
                    }
                }
                StringTable.close();
                break;
            case 22:
                if (sprites[7] == null) {
                    StringTable.open("/8");
                    sprites[7] = loadLayer(7, true);
                    StringTable.close();
                }
                break;
            case 23:
                StringTable.open("/10");
                StringTable.queueResource(0);
                StringTable.queueResource(7);
                StringTable.queueResource(8);
                if (isDecoding) {
                    StringTable.queueResource(9);
                }
                StringTable.queueResource(-1);
                StringTable.close();
                break;
            case 26:
                // Clears the flag so the conditional loads in steps 3, 12, 15 and 23 are skipped
                // on a later run.
                isDecoding = false;
                return true;
            default:
                break;
        }
        return false;
    }

    private static void unloadLevel() {
        try {
            // Pauses one second before releasing anything; an interruption only cuts the wait
            // short.
            Thread.sleep(1000L);
        } catch (Exception ex) {
        }
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        for (int i = 0; i < 9; i++) {
            sprites[i] = null;
        }
        for (int i = 0; i < 9; i++) {
            // uiSprites[5] is kept across unloads, so step 11 does not reload it later.
            if (i != 5) {
                uiSprites[i] = null;
            }
        }
        animStates = null;
        StringTable.releaseResources();
        StringTable.reloadResource(0);
        StringTable.reloadResource(7);
        StringTable.reloadResource(8);
        // cellStates[1] and cellStates[2] pick the group and entry. These reads must come before
        // animationFrames is cleared below.
        Car.levelParam = animationFrames[cellStates[1]][cellStates[2]][5];
        int multiplier = 1;
        if (difficulty == 1 || difficulty == 2) {
            // Difficulties 1 and 2 scale the bonuses by 1000, so a stored 25 becomes 25000.
            multiplier = 1000;
        }
        bonusCounts[0] = animationFrames[cellStates[1]][cellStates[2]][6] * multiplier;
        bonusCounts[1] = animationFrames[cellStates[1]][cellStates[2]][7] * multiplier;
        bonusCounts[2] = animationFrames[cellStates[1]][cellStates[2]][8] * multiplier;
        levelData = null;
        animationFrames = null;
        slotLayers = null;
        StringTable.cleanUp();
    }
}
