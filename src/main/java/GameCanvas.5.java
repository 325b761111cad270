/*
 * Loads a level's resources and builds its tables in numbered stages: the caller passes successive
 * step numbers to runStep, and each step opens a StringTable resource, reads it in a fixed byte
 * order and fills the static fields that later steps and the rest of the program use. Because
 * every field is static, the steps talk to each other only through these fields, so their order
 * matters. For example, step 3 fills header, step 5 reads header[0], and step 7 reads header[0]
 * and header[4] and then clears header. Step 7 also turns a palette image into 51 animation frames
 * by writing small indexed PNG files into a byte buffer and decoding them. Step 26 is the only
 * step that returns false.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so runStep needs no instance, and a second load overwrites the first
 * load's state.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Runs one loading stage and returns true, except for step 26, which returns false; step
     * numbers with no case also return true. Steps 11 and 12 keep a resource open between calls:
     * step 11 opens "/8", and step 12 must then be called nine times, once per slot, before that
     * resource is closed.
     */
    private static boolean runStep(int step) {
        switch (step) {
            case 1:
                // Prepares the first font sprite before anything else loads, and allocates the
                // slot flags that steps 9 to 12 set and read.
                fontSprites[0].prepare();
                rowFlags = new boolean[9];
                // Asks for garbage collection before the image loads start, so that memory freed
                // by the previous state can be reclaimed first.
                System.gc();
                StringTable.open("/7");
                StringTable.requestImages(0, 0);
                StringTable.loadRequested();
                break;

            case 2:
                StringTable.open("/10");

                // The request list is passed to StringTable in this exact order before a single
                // loadRequested call. difficultyLevel is the only request that changes between
                // loads, and the -1 entries are sent as well.
                StringTable.requestImage(8);
                StringTable.requestImage(1);
                StringTable.requestImage(difficultyLevel);
                StringTable.requestImage(5);
                StringTable.requestImage(6);
                StringTable.requestImage(10);
                StringTable.requestImage(11);
                StringTable.requestImage(-1);
                StringTable.requestImage(-1);
                StringTable.requestImage(-1);
                StringTable.requestImage(-1);
                StringTable.requestImage(-1);
                StringTable.requestImage(-1);
                StringTable.requestImage(-1);
                StringTable.requestImage(12);
                StringTable.requestImage(13);
                StringTable.requestImage(-1);
                StringTable.loadRequested();
                // Arrays with six or seven elements, one for each racer or per-racer value; they
                // are created again on every load, so earlier values are lost.
                cellCounts = new int[6];
                distanceTable = new int[7];
                levelHeights = new int[7];
                gearTable = new int[7];
                pickupStates = new int[6];
                cosValues = new int[6];
                pickupFlags = new int[6];
                aiLapTimes = new int[6];
                aiSpeeds = new int[7];
                aiPositions = new int[6];
                aiDistances = new int[7];
                aiOffsets = new int[7];
                cellCounts2 = new short[6];
                cellLists = new Car[6][10];
                cellDirty = new short[6];
                cellsB = new Car[6][10];
                checkpointA = new int[7];
                checkpointB = new int[7];
                checkpointC = new int[7];
                dialogIndex = 113;
                break;
            case 3: {
                // Set while the first level record is read, and used later to skip that many
                // blocks before the entry table.
                int nr_entries = 0;
                try {
                    StringTable.open("/2");
                    StringTable.selectEntry(bonusValue);
                    int numLevels = StringTable.readUnsignedByte();
                    // Only the first level record is parsed in full; for the others, the same 14
                    // bytes of fixed fields and the variable parts are skipped.
                    for (int i = 0; i < numLevels; i++) {

                        if (i == 0) {
                            // 7 + 1 + 6 bytes here matches the 14 bytes skipped for the other
                            // records, so the stream stays in step either way.
                            StringTable.skip(7);
                            nr_entries = StringTable.readUnsignedByte();
                            StringTable.skip(6);
                        } else {
                            StringTable.skip(14);

                        }
                        // Skips a counted table of 5-byte items.
                        StringTable.skip(StringTable.readUnsignedByte() * 5);
                        int entryCount = StringTable.readShort();

                        // Each entry takes 4 bytes (a byte, a byte and a short), which is why
                        // skipping entryCount << 2 bytes matches reading the entries.
                        if (i != 0 || entryCount <= 0) {
                            StringTable.skip(entryCount << 2);
                        } else {
                            musicData = new byte[entryCount];
                            pendingIds = new short[entryCount];
                            pendingValues = new short[entryCount];
                            for (int j = 0; j < entryCount; j++) {
                                musicData[j] = (byte) StringTable.readUnsignedByte();
                                pendingIds[j] = (short) StringTable.readUnsignedByte();
                                pendingValues[j] = (short) StringTable.readShort();
                            }

                        }
                    }
                    // From here on the fields are read in a fixed sequence with no markers, so
                    // adding, removing or reordering a read shifts every field after it.
                    header = new int[7];
                    int value = StringTable.readUnsignedByte();
                    header[0] = value;
                    // These reads advance the stream past bytes whose values step 3 does not keep.
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    value = StringTable.readUnsignedByte();
                    bgColor = value << 16 | (StringTable.readUnsignedByte() & 0xFF) << 8
                            | StringTable.readUnsignedByte() & 0xFF | 0xFF000000;
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    value = StringTable.readUnsignedByte();
                    groundColor = value << 16 | (StringTable.readUnsignedByte() & 0xFF) << 8
                            | StringTable.readUnsignedByte() & 0xFF | 0xFF000000;
                    value = StringTable.readUnsignedByte();
                    highlightColor = value << 16 | (StringTable.readUnsignedByte() & 0xFF) << 8
                            | StringTable.readUnsignedByte() & 0xFF | 0xFF000000;
                    fadeStart = StringTable.readShort();
                    value = StringTable.readUnsignedByte();
                    header[2] = value;
                    value = StringTable.readUnsignedByte();
                    header[3] = value;
                    value = StringTable.readShort();
                    header[4] = value;
                    value = StringTable.readShort();
                    header[5] = value;
                    value = StringTable.readShort();
                    header[6] = value;
                    value = StringTable.readUnsignedByte();
                    pauseCursor = value << 16 | (StringTable.readUnsignedByte() & 0xFF) << 8
                            | StringTable.readUnsignedByte() & 0xFF | 0xFF000000;
                    value = StringTable.readUnsignedByte();
                    borderColor = value << 16 | (StringTable.readUnsignedByte() & 0xFF) << 8
                            | StringTable.readUnsignedByte() & 0xFF | 0xFF000000;
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    lateralOffset = StringTable.readShort();
                    startY = StringTable.readShort();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    byte gapByte = (byte) StringTable.readUnsignedByte();
                    // With a packed byte of 0x35, currentDirection becomes 3 and fallSpeed becomes
                    // 5 (binary 0101). Bits 0 to 2 of fallSpeed are 1, 0 and 1, so activeCount
                    // becomes 2.
                    currentDirection = (byte) ((gapByte & 112) >> 4);
                    fallSpeed = gapByte & 15;
                    // If currentDirection is zero, this division throws ArithmeticException. The
                    // catch at the end of step 3 absorbs it, and every field after this point
                    // keeps its previous value.
                    spawnX = (lateralOffset << 1) / currentDirection;
                    offsetX = spawnX / 2 - spawnX * currentDirection / 2;
                    activeCount = 0;
                    for (int j = 0; j < currentDirection; j++) {
                        if ((fallSpeed >> j & 1) == 1) {
                            activeCount++;
                        }
                    }
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readShort();
                    StringTable.readShort();
                    StringTable.readShort();
                    value = StringTable.readUnsignedByte();
                    colorA = value << 16 | (StringTable.readUnsignedByte() & 0xFF) << 8
                            | StringTable.readUnsignedByte() & 0xFF | 0xFF000000;
                    value = StringTable.readUnsignedByte();
                    colorB = value << 16 | (StringTable.readUnsignedByte() & 0xFF) << 8
                            | StringTable.readUnsignedByte() & 0xFF | 0xFF000000;
                    value = StringTable.readUnsignedByte();
                    colorC = value << 16 | (StringTable.readUnsignedByte() & 0xFF) << 8
                            | StringTable.readUnsignedByte() & 0xFF | 0xFF000000;
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    dialogState = StringTable.readShort();
                    StringTable.readUnsignedByte();
                    leftShade = StringTable.readUnsignedByte();
                    rightShade = StringTable.readUnsignedByte();
                    paletteSize = StringTable.readUnsignedByte();
                    // A size of zero sets the three checkpoint arrays to null instead of making
                    // them empty, so code that reads them must check for null.
                    if (paletteSize == 0) {
                        checkpointD = null;
                        objectHalfWidths = null;
                        objectHalfHeights = null;
                    } else {
                        // Each record is 7 bytes: three color bytes followed by two signed shorts.
                        checkpointD = new int[paletteSize];
                        objectHalfWidths = new short[paletteSize];
                        objectHalfHeights = new short[paletteSize];
                        for (int j = 0; j < paletteSize; j++) {
                            value = StringTable.readUnsignedByte();
                            checkpointD[j] = value << 16 | (StringTable.readUnsignedByte() & 0xFF) << 8
                                    | StringTable.readUnsignedByte() & 0xFF | 0xFF000000;
                            objectHalfWidths[j] = (short) StringTable.readShort();
                            objectHalfHeights[j] = (short) StringTable.readShort();
                        }

                    }
                    int step2 = StringTable.readShort();
                    int step3;
                    // A count of zero or less leaves the four object arrays as they were from any
                    // earlier load.
                    if ((step2 > 0)) {
                        edgeStarts = new int[step2];
                        carPositions = new int[step2];
                        edgeA = new short[step2][];
                        edgeB = new short[step2][];
                        for (int i = 0; i < step2; i++) {
                            // 255 marks a missing reference
                            int step4 = StringTable.readUnsignedByte();
                            if (step4 == 255) {
                                step4 = -1;
                            }
                            step3 = StringTable.readUnsignedByte();
                            if (step3 == 255) {
                                step3 = -1;
                            }
                            int step5 = StringTable.readUnsignedByte();
                            if (step5 == 255) {
                                step5 = -1;
                            }
                            int step6 = StringTable.readUnsignedByte();
                            if (step6 == 255) {
                                step6 = -1;
                            }
                            // A frame pair is stored only when both values are present; otherwise
                            // objectFrames[i] stays null. The same rule applies to
                            // objectAnimations.
                            if ((step4 >= 0) && (step3 >= 0)) {
                                edgeA[i] = new short[2];
                                edgeA[i][0] = (short) step4;
                                edgeA[i][1] = (short) step3;
                            }
                            if ((step5 >= 0) && (step6 >= 0)) {
                                edgeB[i] = new short[3];
                                edgeB[i][0] = (short) step5;
                                edgeB[i][1] = (short) step6;
                                // The third element starts at 0; it is the only element that is
                                // not read from the resource.
                                edgeB[i][2] = 0;
                            }
                            edgeStarts[i] = StringTable.readShort();
                            carPositions[i] = StringTable.readShort();
                        }

                    }
                    animationIndex = StringTable.readShort();
                    if (animationIndex > 0) {
                        palette = new byte[animationIndex];
                        partData = new short[animationIndex][][];
                        partOffsets = new short[animationIndex][];
                        for (int j = 0; j < animationIndex; j++) {

                            int k = StringTable.readUnsignedByte();
                            if (k > 0) {
                                // k pairs of shorts, so the array holds 2k values.
                                partOffsets[j] = new short[k << 1];
                                for (int l = 0; l < partOffsets[j].length; l++) {
                                    partOffsets[j][l] = (short) StringTable.readShort();
                                }

                            }
                            k = StringTable.readUnsignedByte();
                            palette[j] = (byte) k;
                            partData[j] = new short[palette[j]][];
                            for (int l = 0; l < palette[j]; l++) {
                                byte byte1 = (byte) StringTable.readUnsignedByte();
                                // Type 0 holds three unsigned bytes, types 1 and 3 hold four
                                // shorts, and type 2 holds six shorts. Any other type code leaves
                                // the slot null and reads no further bytes for it.
                                if (byte1 == 0) {
                                    partData[j][l] = new short[4];
                                    partData[j][l][0] = byte1;
                                    partData[j][l][1] = (short) StringTable.readUnsignedByte();
                                    partData[j][l][2] = (short) StringTable.readUnsignedByte();
                                    partData[j][l][3] = (short) StringTable.readUnsignedByte();
                                } else if (byte1 == 1) {
                                    partData[j][l] = new short[5];
                                    partData[j][l][0] = byte1;
                                    partData[j][l][1] = (short) StringTable.readShort();
                                    partData[j][l][2] = (short) StringTable.readShort();
                                    partData[j][l][3] = (short) StringTable.readShort();
                                    partData[j][l][4] = (short) StringTable.readShort();
                                } else if (byte1 == 2) {
                                    partData[j][l] = new short[7];
                                    partData[j][l][0] = byte1;
                                    partData[j][l][1] = (short) StringTable.readShort();
                                    partData[j][l][2] = (short) StringTable.readShort();
                                    partData[j][l][3] = (short) StringTable.readShort();
                                    partData[j][l][4] = (short) StringTable.readShort();
                                    partData[j][l][5] = (short) StringTable.readShort();
                                    partData[j][l][6] = (short) StringTable.readShort();
                                } else if (byte1 == 3) {
                                    partData[j][l] = new short[5];
                                    partData[j][l][0] = byte1;
                                    partData[j][l][1] = (short) StringTable.readShort();
                                    partData[j][l][2] = (short) StringTable.readShort();
                                    partData[j][l][3] = (short) StringTable.readShort();
                                    partData[j][l][4] = (short) StringTable.readShort();
                                }
                            }
                        }

                    }
                    levelIndex = StringTable.readShort();
                    if ((levelIndex > 0)) {
                        pointIds = new int[levelIndex];
                        checkpointData = new byte[levelIndex];
                        // Each point has an id, a type and two packed colors.
                        pointColors = new int[levelIndex][2];
                        for (int i = 0; i < levelIndex; i++) {
                            pointIds[i] = StringTable.readShort();
                            checkpointData[i] = (byte) StringTable.readUnsignedByte();
                            for (int j = 0; j < 2; j++) {
                                value = StringTable.readUnsignedByte();
                                pointColors[i][j] = value << 16 | (StringTable.readUnsignedByte() & 0xFF) << 8
                                        | StringTable.readUnsignedByte() & 0xFF | 0xFF000000;
                            }

                        }

                    }
                    combo = StringTable.readShort();
                    if (combo > 0) {
                        // Each entry is a byte paired with a short; the level-0 entries set aside
                        // earlier are appended after these.
                        decodedSound = new byte[combo];
                        decodedShorts = new short[combo];
                        for (int i = 0; i < combo; i++) {
                            decodedSound[i] = (byte) StringTable.readUnsignedByte();
                            decodedShorts[i] = (short) StringTable.readShort();
                        }

                    }
                    // The number of extra racers depends on difficulty: 5, 0, 0, 5 or 1 for levels
                    // 0 to 4. Any other value keeps activeLayer from the previous load, and demo
                    // mode forces it to zero.
                    switch (difficulty) {
                        case 0:
                            activeLayer = 5;
                            break;
                        case 1:
                        case 2:
                            activeLayer = 0;
                            break;
                        case 3:
                            activeLayer = 5;
                            break;
                        case 4:
                            activeLayer = 1;
                            break;
                        default:
                            break;
                    }
                    if (demoMode) {
                        activeLayer = 0;
                    }
                    hasRival = activeLayer > 0;
                    // The table has activeLayer + 1 rows, but the loop below fills only the first
                    // activeLayer rows, so the last row stays all zeros.
                    Car.rivalSettings = new int[activeLayer + 1][];
                    for (int a = 0; a < activeLayer + 1; a++) {
                        Car.rivalSettings[a] = new int[3];
                    }
                    for (int a = 0; a < activeLayer; a++) {
                        if (a < 3) {
                            // The multiplication happens before the shift, so a baseSpeed of 256
                            // gives (30 * 256) >> 7 = 60 for the first three racers and 40 for the
                            // others.
                            Car.rivalSettings[a][1] = 30 * Car.baseSpeed >> 7;
                        } else {
                            Car.rivalSettings[a][1] = 20 * Car.baseSpeed >> 7;
                        }
                        Car.rivalSettings[a][0] = Car.rivalSettings[a][1];
                        Car.rivalSettings[a][2] = a;
                    }
                    StringTable.readUnsignedByte();
                    // entryCount2 is used here as a temporary while the skipped blocks are passed
                    // over; its real value is read straight after the loop.
                    for (int i = 0; i < nr_entries; i++) {
                        entryCount2 = StringTable.readShort();
                        StringTable.skip(entryCount2 * 5);
                    }
                    entryCount2 = StringTable.readShort();
                    curveDeltas = new int[entryCount2];
                    rotationsY = new int[entryCount2];
                    indexBits = new byte[entryCount2];
                    for (int i = 0; i < entryCount2; i++) {
                        // two signed 5-bit fields and a 6-bit index packed in one value
                        int j = StringTable.readShort();
                        // Bits 11 to 15 and 6 to 10 are each sign-extended from 5 bits and scaled
                        // by 2048/360, with division that truncates toward zero. A field of 3
                        // gives 6144 / 360 = 17, and a field of 30 (meaning -2) gives -4096 / 360
                        // = -11.
                        int delta = j >> 11 & 31;
                        if (delta > 15) {
                            delta -= 32;
                        }
                        curveDeltas[i] = (delta << 11) / 360;
                        delta = j >> 6 & 31;
                        if (delta > 15) {
                            delta -= 32;
                        }
                        rotationsY[i] = (delta << 11) / 360;
                        indexBits[i] = (byte) (j & 63);
                    }

                    graphicsShorts = new short[entryCount2];
                    GameCanvas.entryCount = 0;
                    int[] tempIds = new int[entryCount2];
                    int[] tempFrom = new int[entryCount2];
                    int[] entryAux = new int[entryCount2];
                    for (int i = 0; i < entryCount2; i++) {
                        short shortValue = (short) StringTable.readShort();
                        graphicsShorts[i] = shortValue;
                    }

                    // This merge appends the level-0 entries that were set aside to the tables
                    // read above. If decodedSound is null because combo was zero, the copy throws,
                    // and the catch stops the rest of step 3.
                    if (musicData != null) {
                        byte[] tmp = new byte[decodedSound.length
                                + musicData.length];
                        short[] tmpShorts = new short[decodedShorts.length
                                + pendingValues.length];
                        System.arraycopy(decodedSound, 0, tmp, 0, decodedSound.length);
                        System.arraycopy(musicData, 0, tmp, decodedSound.length, musicData.length);
                        System.arraycopy(decodedShorts, 0, tmpShorts, 0, decodedShorts.length);
                        System.arraycopy(pendingValues, 0, tmpShorts, decodedShorts.length, pendingValues.length);
                        for (int i = 0; i < musicData.length; i++) {
                            int ifrom = pendingIds[i];
                            // Marks the entry with 4096 and points it at its place in the merged
                            // table. With 10 entries of the level's own and i = 2, the value is
                            // 4108, and 4108 & 0x7ff = 12 is stored as its aux index.
                            graphicsShorts[ifrom] = (short) (4096 + decodedSound.length + i);
                            tempIds[GameCanvas.entryCount] = 0;
                            tempFrom[GameCanvas.entryCount] = ifrom;
                            entryAux[GameCanvas.entryCount] = graphicsShorts[ifrom] & 0x7ff;
                            GameCanvas.entryCount++;
                        }

                        // The temporary arrays were sized for the worst case; these copies keep
                        // only the extraEntryCount entries that were actually used.
                        fixedIds = new int[GameCanvas.entryCount];
                        fixedFrom = new int[GameCanvas.entryCount];
                        entryIds = new int[GameCanvas.entryCount];
                        for (int i = 0; i < GameCanvas.entryCount; i++) {
                            fixedIds[i] = tempIds[i];
                            fixedFrom[i] = tempFrom[i];
                            entryIds[i] = entryAux[i];
                        }

                        decodedSound = tmp;
                        decodedShorts = tmpShorts;
                        musicData = null;
                        pendingIds = null;
                        pendingValues = null;
                    }
                    colorData = new byte[entryCount2];
                    for (int i = 0; i < entryCount2; i++) {
                        colorData[i] = (byte) StringTable.readUnsignedByte();
                    }
                    // Six more elements than the object count; these arrays are allocated here but
                    // filled elsewhere.
                    tileImages = new Image[step2 + 6][];
                    labelBytes = new byte[step2 + 6][];
                    // The three four-element tables are fixed values set on every load; index i of
                    // each table belongs with index i of the others.
                    keyCodes = new int[4];
                    keyCodes[0] = 300;
                    keyCodes[1] = 300;
                    keyCodes[2] = 280;
                    keyCodes[3] = 270;
                    keyTimers = new int[4];
                    keyTimers[0] = 75;
                    keyTimers[1] = 75;
                    keyTimers[2] = 120;
                    keyTimers[3] = 115;
                    bonusOffsets = new int[4];
                    bonusOffsets[0] = 0;
                    bonusOffsets[1] = 0;
                    bonusOffsets[2] = 10;
                    bonusOffsets[3] = 20;
                    StringTable.close();
                } catch (Exception exception) {
                }
                break;
            }

            case 5:
                StringTable.open("/4");
                // Needs header from step 3, and must run before step 7, which clears header.
                backgroundImage3 = StringTable.readImage(header[0]);
                StringTable.close();
                break;

            case 7: {
                StringTable.open("/8");
                animFrames = new Image[1][51];
                byte[][] rotatedImages = new byte[2][];
                byte[][] originalImages = new byte[2][];
                // Both elements refer to the same array. The buffer begins with a width byte and a
                // height byte, followed by 768 palette bytes (256 RGB triples) and then the pixel
                // rows.
                originalImages[0] = originalImages[1] = buildImage(header[0]);
                // widen each image to twice its width, mirroring the left half into the right half
                for (int a = 0; a < 2; a++) {
                    int briefings = originalImages[a][0] & 255;
                    int length = originalImages[a][1] & 255;
                    int width = briefings << 1;
                    rotatedImages[a] = new byte[770 + width * length];
                    rotatedImages[a][0] = (byte) width;
                    rotatedImages[a][1] = (byte) length;
                    // Copies the palette unchanged; the pixel area starts at offset 770 in both
                    // buffers.
                    System.arraycopy(originalImages[a], 2, rotatedImages[a], 2, 768);
                    int sourceOffset = 770;
                    int temp12 = 770;
                    // Copies each source row into the left half of its wider destination row.
                    for (int j = 0; j < length; j++) {
                        System.arraycopy(originalImages[a], sourceOffset, rotatedImages[a], temp12, briefings);
                        sourceOffset += briefings;
                        temp12 += width;
                    }
                    int temp13 = 770;
                    int temp14 = 770 + width - 1;
                    // Copies the left half of each row, reversed, into the right half. For a width
                    // of 4, a row A B _ _ becomes A B B A. The two index updates then move each
                    // cursor to the matching point of the next row.
                    for (int i = 0; i < length; i++) {
                        for (int k = width >> 1; k != 0; k--) {
                            rotatedImages[a][temp14--] = rotatedImages[a][temp13++];
                        }
                        temp14 += width;
                        temp14 += width >> 1;
                        temp13 += width >> 1;
                    }
                }
                Image[][] images = animFrames;
                // header[4] divides the row calculation below, so it must not be zero.
                int frameCount = header[4];
                int[] colors = new int[256];
                for (int set = 0; set < 1; set++) {
                    int rows = rotatedImages[0][1] & 0xff;
                    int frameIndex = 0;
                    int lineWidth = 22;
                    // Widths run from 22 to 422 in steps of 8, which gives (422 - 22) / 8 + 1 = 51
                    // frames, matching the size of animFrames and frameDurations.
                    while (lineWidth <= 422) {
                        byte[] source = rotatedImages[0];
                        int offset = 2;
                        int colorIndex = 0;
                        // Rebuilds the 256-entry ARGB palette from the RGB triples for every
                        // frame, with the alpha always opaque.
                        while (colorIndex < 256) {
                            int red = source[offset++] & 0xff;
                            int green = source[offset++] & 0xff;
                            int blue = source[offset++] & 0xff;
                            if (colorIndex == -1) {
                                colors[colorIndex++] = 0;
                                continue;
                            }
                            colors[colorIndex++] = 0xff000000 | red << 16 | green << 8 | blue;
                        }
                        // Picks one source row for this width. With rows 64 and frameCount 100,
                        // width 22 gives 256000 / 22 = 11636, then * 63 / 100 = 7330, and 7330 %
                        // 64 = 34.
                        int row = 256000 / lineWidth * (rows - 1) / frameCount % rows;
                        int sourceWidth = source[0] & 0xff;
                        int right = lineWidth;
                        int left = 0;
                        // 8.8 fixed-point step across the source for each output pixel; adding
                        // half a step makes the first sample land mid-pixel.
                        int stepSize = (sourceWidth << 8) / right;
                        int position = ((sourceWidth * row + 768 + 2) << 8) + (stepSize >> 1);
                        decompressedBytes = new byte[844];
                        // sample one source row in 8.8 fixed point, filling from both ends towards the middle
                        for (; right >= lineWidth / 2; right--) {
                            // right starts at lineWidth and stops at lineWidth / 2, so it runs
                            // lineWidth / 2 + 1 times and lineBuffer[k] equals
                            // lineBuffer[lineWidth - k]. The copy below then overwrites the entry
                            // at lineWidth.
                            decompressedBytes[left++] = decompressedBytes[right] = source[position >> 8];
                            position += stepSize;
                        }
                        // Duplicates the first line into the second, because every frame is two
                        // pixels high.
                        System.arraycopy(decompressedBytes, 0, decompressedBytes, lineWidth, lineWidth);
                        // reduce the palette to 4 bits per channel (ARGB 4444)
                        short[] reduced = new short[colors.length];
                        for (int n = 0; n < colors.length; n++) {
                            // For 0xFF336699 the result is 0xF369; expanding it below with * 17
                            // gives back 0x33, 0x66, 0x99 and an alpha of 255.
                            reduced[n] = (short) ((short) ((colors[n] & ~0xffffff) >> 28 << 12)
                                    | (short) ((colors[n] & 0xff0000) >> 20 << 8)
                                    | (short) ((colors[n] & 0xff00) >> 12 << 4) | (short) ((colors[n] & 0xff) >> 4));
                        }
                        Image[] frameRow = images[0];
                        int slot = frameIndex;
                        byte[] pixels = decompressedBytes;
                        if (outBuffer == null) {
                            outBuffer = new byte[4096];
                        }
                        // CRC-32 lookup table
                        if (crcTable == null) {
                            crcTable = new int[256];
                            for (int n = 0; n < 256; n++) {
                                int crc = n;
                                for (int bit = 8; bit > 0; bit--) {
                                    if ((crc & 1) == 1) {
                                        crc = crc >>> 1 ^ 0xedb88320;
                                    } else {
                                        crc >>>= 1;
                                    }
                                }
                                crcTable[n] = crc;
                            }
                        }
                        // build an indexed PNG in memory for this frame
                        outPos = 0;
                        writeBytes(pngSignature);
                        // Width is the current lineWidth and height is 2; each chunk ends with a
                        // CRC computed over its type and data from chunkStart.
                        beginChunk(pngIhdrTag, 13);
                        writeInt(lineWidth);
                        writeInt(2);
                        writeBytes(pngChunkBuffer);
                        writeInt(crc32(outBuffer, chunkStart, outPos - chunkStart, 0));
                        beginChunk(pngPlteTag, reduced.length * 3);
                        for (int n = 0; n < reduced.length; n++) {
                            short color = reduced[n];
                            outBuffer[outPos++] = (byte) (((color & 0xf00) >>> 8) * 17);
                            outBuffer[outPos++] = (byte) (((color & 0xf0) >>> 4) * 17);
                            outBuffer[outPos++] = (byte) ((color & 0xf) * 17);
                        }
                        writeInt(crc32(outBuffer, chunkStart, outPos - chunkStart, 0));
                        beginChunk(pngTrnsTag, reduced.length);
                        for (int n = 0; n < reduced.length; n++) {
                            // One alpha byte per palette entry, expanded from 4 bits in the same
                            // way as the colors.
                            outBuffer[outPos++] = (byte) (((reduced[n] & 0xf000) >> 12) * 17);
                        }
                        writeInt(crc32(outBuffer, chunkStart, outPos - chunkStart, 0));
                        // zlib header and one stored block holding two filtered scanlines
                        int dataLength = (lineWidth << 1) + 2;
                        beginChunk(pngIdatTag, dataLength + 11);
                        outBuffer[outPos++] = 120;
                        outBuffer[outPos++] = -38;
                        // The final stored-block marker is followed by LEN and its one's
                        // complement, each low byte first. LEN is at most 846, so it always fits
                        // the 16-bit field.
                        outBuffer[outPos++] = 1;
                        outBuffer[outPos++] = (byte) dataLength;
                        outBuffer[outPos++] = (byte) (dataLength >>> 8);
                        outBuffer[outPos++] = (byte) ~dataLength;
                        outBuffer[outPos++] = (byte) (~dataLength >>> 8);
                        int dataStart = outPos;
                        for (int line = 0; line < 2; line++) {
                            outBuffer[outPos++] = 0;
                            System.arraycopy(pixels, line * lineWidth, outBuffer, outPos, lineWidth);
                            outPos += lineWidth;
                        }
                        // Adler-32 of the uncompressed data
                        byte[] data = outBuffer;
                        int remaining = dataLength;
                        int index = dataStart;
                        long sum1 = 1L;
                        long sum2 = 0L;
                        while (remaining-- > 0) {
                            long next1 = sum1 + (data[index++] & 0xff);
                            long next2 = sum2 + next1;
                            // Taking the remainder on every byte keeps both sums below 65521; the
                            // result is written with sum2 in the high 16 bits.
                            sum1 = next1 % 65521L;
                            sum2 = next2 % 65521L;
                        }
                        writeInt((int) (sum2 << 16 | sum1));
                        writeInt(crc32(outBuffer, chunkStart, outPos - chunkStart, 0));
                        writeBytes(pngFooter);
                        // Gives other threads a turn between frames, because building all 51
                        // frames takes a while.
                        Thread.yield();
                        frameRow[slot] = Image.createImage(outBuffer, 0, outPos);
                        lineWidth += 8;
                        frameIndex++;
                        if (++row >= rows) {}
                    }
                }
                decompressedBytes = null;
                frameDurations = new short[51];
                for (int a = 0; a < 51; a++) {
                    // Frames that failed to build stay null and keep a value of 0.
                    if (animFrames[0][a] != null) {
                        frameDurations[a] = (short) (animFrames[0][a].getWidth() / currentDirection);
                    }
                }
                // Releases the image buffers and header; later code must not read header again.
                originalImages[1] = null;
                originalImages[0] = null;
                rotatedImages[1] = null;
                rotatedImages[0] = null;
                header = null;
                StringTable.close();
                break;
            }

            case 8:
                updateSprites(false);
                break;

            case 9:
                // Steps 9 and 10 each mark a fixed slot so that step 12 stores its layer; they
                // need rowFlags from step 1.
                rowFlags[5] = true;
                break;

            case 10:
                rowFlags[6] = true;
                break;

            case 11:
                player = new Car(0);
                // Uses cellStates[0] to choose the row of mapGrid; loadLevel gives back the
                // player's slot, which is flagged below for step 12.
                playerSlot = loadLevel(mapGrid[cellStates[0]][0], player);
                // Places the player at the last segment with segmentPosition 1023; the
                // last-position fields are set to match so that no movement is seen on the first
                // update.
                player.segment = entryCount2 - 1;
                player.segmentPosition = 1023;
                player.lateral = 0;
                player.lastSegment = player.segment;
                player.lastSegmentPosition = player.segmentPosition;
                player.lastLateral = player.lateral;
                player.speed = 0;
                Car.activeRacers = 1;
                player.isPlayer = true;
                Car.leaderIndex = -1;
                rowFlags[playerSlot] = true;
                bgmTracks = new Car[2];
                for (int j = 0; j < 2; j++) {
                    bgmTracks[j] = new Car(4);
                }
                if (hasRival) {
                    nextBgm = new Car(1);
                    nextBgm.copyFrom(player);
                    // The rival starts from the player's state with stats[5] halved.
                    nextBgm.stats[5] >>= 1;
                }
                currentSlot = 0;

                // Left open on purpose, because step 12 reads from it over its nine calls.
                StringTable.open("/8");
                break;

            case 12:
                // Each call handles one slot from 0 to 8. The ninth call wraps currentSlot back to
                // 0 and closes the resource; the earlier calls decrement currentLevelIndex
                // instead.
                if (rowFlags[currentSlot]) {
                    storeLayer(currentSlot, false);
                }
                if (++currentSlot >= 9) {
                    currentSlot = 0;
                    StringTable.close();
                } else {
                    currentLevelIndex--;
                }
                break;

            case 14:
                sprites[5].setAnimation(0, 0, -1, -1);
                sprites[5].prepare();
                sprites[6].setAnimation(0, 0, -1, -1);
                sprites[6].prepare();
                // Points the shared GameState sprite references at the prepared slots; playerSlot
                // must already be set by step 11.
                activeSprite = sprites[6];
                Car.effectSprite = sprites[6];
                Car.playerSprite = sprites[playerSlot];
                Car.shadowSprite = sprites[5];
                break;

            case 15:
                if (hasRival) {
                    int rngValue = StringTable.random(0, player.skinCount);
                    // Chooses a skin that differs from chosenOption by moving to the next one when
                    // they match, wrapping with modulo. With skinCount 4 and chosenOption 3, a
                    // draw of 3 becomes 0.
                    if (rngValue == chosenOption) {
                        rngValue = (rngValue + 1) % player.skinCount;
                    }
                    sprites[playerSlot].setSkin(rngValue);
                    buildSpriteFrames(0, playerSlot, 2, 5);
                    buildSpriteFrames(1, playerSlot, 3, 1);
                }
                break;

            case 16:
                // menuCache[entrySize] selects both the skin and the animation of the player's
                // sprite.
                sprites[playerSlot].setSkin(menuCache[entrySize]);
                sprites[playerSlot].setAnimation(
                        menuCache[entrySize], 0, -1, -1);
                sprites[playerSlot].prepare();
                break;

            case 19:
                updateSprites(true);
                break;

            case 21:
                bonusBase = 4096;
                break;

            case 22:
                StringTable.open("/11");
                // Needs the "/11" resource to be open only for this one call.
                cacheLayer(6, true);
                StringTable.close();
                break;

            case 23:
                StringTable.finish();
                break;

            case 24:
                finishLoading();
                // Ends the slot-flag phase; steps 9 to 12 fail after this point because they index
                // rowFlags.
                rowFlags = null;
                break;

            case 26:
                // The only step that returns false, which tells the caller that loading is
                // finished.
                return false;

            default:
                break;
        }
        return true;
    }

}
