/*
 * Declares the shared state of a full-screen Nokia canvas that is also a Runnable: every field is
 * static, so one set of values is seen by all instances and by whatever code runs through run().
 * The fields hold drawing targets (Graphics, DirectGraphics, Images), timing values, menu and
 * cursor state, level, AI and checkpoint data, decoding buffers, and fixed lookup tables. Static
 * initializers run once per class load, top to bottom, so fields with literal values reset only
 * when the class reloads. A field's initializer can only see earlier fields' values, which matters
 * for the field that reads fontSprites. Restarting a game therefore has to reassign these fields
 * in code.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * FullCanvas comes from the Nokia UI API and extends the MIDP Canvas, so this class draws the
 * whole screen itself. Because the class is final it cannot be subclassed. Implementing Runnable
 * means it must define a public void run().
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * None of the arrays from here down have initializers, so each is null until code assigns it.
     * Indexing one before then throws NullPointerException.
     */
    // =====================================================================
    // Static fields
    // =====================================================================
    private static int[] cellIndex;
    private static int[] actionCodes;
    private static int[] frameCounts2;
    private static int[] menuCodes;
    private static int[] frameOffsets;
    /**
     * Text ids of the help pages, shown one per page on screen 16; its length is also the page total
     * in the "n/total" label.
     */
    private static int[] frameWidths;
    private static int[][] commandTable;
    private static int[] colorPalette;
    private static int[] colLookup;
    /**
     * speedLevel starts at 3, below maxLevel's starting value of 5. Neither field is final, so
     * both can change at runtime, and no declaration here keeps speedLevel at or under maxLevel.
     */
    // Variables
    private static int speedLevel = 3;
    private static int maxLevel = 5;
    /**
     * These two-dimensional int arrays are arrays of row arrays, so their rows need not share a
     * length, and each row can be null until it is filled.
     */
    private static int[][] mapGrid;
    private static int[][] collisionGrid;
    private static int[] buttonIds;
    private static int[] colOffsets;
    private static int[] cellFlags;
    /**
     * Key codes that must be pressed in this order on screen 39 while cheatsEnabled is set; each is
     * tested against keyState.
     */
    private static int[] colorTable2;
    /**
     * Text ids of the two choices listed under the statistics panel on screen 54.
     */
    private static int[] enemyTimers;
    /**
     * Unlike buffG, g is package-visible, so other classes in the package can draw through or
     * replace it. It starts null, so drawing through it before assignment throws
     * NullPointerException.
     */
    /**
     * Both Graphics fields are set to the Graphics passed to paint on every frame, so they are
     * only meaningful while drawFrame runs.
     */
    /**
     * Every fill and text call in this class draws here, so it must be set before any of them run.
     */
    /**
     * Target of every draw call in drawScene; it must be set before drawScene runs.
     */
    static Graphics g = null;
    private static Graphics buffG = null;
    /**
     * Used only by drawSpriteFrame, because drawing an image with a transform needs the
     * DirectGraphics interface.
     */
    private static DirectGraphics directGraphics = null;
    /**
     * Start time of the current tick, which run uses to pace its loop.
     */
    private static long lastUpdate;
    /**
     * Per-frame snapshot of bufferBytes taken at the start of paint, indexed by getKeyIndex slots
     * 0 to 14. A value above zero means held for that many frames; a value below zero means
     * released since the last frame.
     */
    /**
     * Key table indexed by key slot. Throughout the frame logic a negative entry means that key is
     * pressed.
     */
    /**
     * Per-key state indexed by key code; a negative entry is read as a fresh press, as in the
     * keyState[14] < 0 back test on screen 16.
     */
    /**
     * The screens treat a negative entry as a press at that index: 6 and 13 confirm, and 14 leaves
     * the options and main menus.
     */
    /**
     * Per-key input state; the handlers here treat a negative entry as a press, using indices such
     * as 13 and 6 for confirm, 14 for back and 3, 5, 7, 9 for directions.
     */
    static byte[] resourceBytes;
    /**
     * Live key counters, written by key events and aged by paint.
     */
    private static byte[] tempBytes;
    private static byte[] readBytes;
    /**
     * Copied from gameOver2 after each paint, so it is true during the frame that follows a
     * setState call.
     */
    private static boolean running;
    private static boolean gameOver2;
    /**
     * These explicit false, 0 and 0L values match the Java defaults. They take effect only at
     * class load, so a new session has to set them again itself.
     */
    /**
     * True while the canvas is hidden; run then skips its repaint request and paint draws nothing.
     */
    private static boolean started = false;
    private static long startTime;
    /**
     * Set by run before its loop starts; until then paint does nothing.
     */
    private static boolean paused = false;
    private static int frameCounter = 0;
    private static int elapsedTicks = 0;
    /**
     * Reset in showNotify so the time spent hidden is not counted as elapsed time.
     */
    private static long lastPaintTime = 0L;
    /**
     * Running total of the milliseconds measured between painted frames.
     */
    private static long lastFrameTime = 0L;
    /**
     * Holds the current state number given to setState; -1 stops run and ends the app.
     */
    /**
     * currentScreen selects the switch case. pausedScreen holds the race screen to return to after
     * the pause menu. cursorY is used as a screen number to return to from the quit prompt.
     */
    private static int itemCount;
    /**
     * Previous state, recorded by setState and used by restorePreviousState.
     */
    private static int bestTime;
    /**
     * Saved state that restoreSavedState returns to.
     */
    private static int cursorY;
    private static int nextScreen;
    /**
     * Per-screen step counter. Multi-frame screens test it, do one step and increment it, so a
     * load sequence spreads over several frames.
     */
    private static byte currentLevelIndex;
    private static boolean needsUpdate;
    private static boolean dirty;
    static int particleCount;
    private static Graphics overlayGraphics;
    private static Image backgroundImage;
    private static Graphics bufferGraphics2 = null;
    private static long elapsedTime;
    private static Image backImage;
    private static Image backgroundImage2;
    /**
     * Selected row for each menu depth. Callers index it with cursorIndex for the current menu and
     * cursorIndex + 1 for a sub-list.
     */
    /**
     * Cursor row kept for each menu depth and indexed by menuDepth, so a screen that is returned to
     * finds its old row.
     */
    private static int[] cursorLevels;
    private static boolean hasSelection;
    /**
     * Per menu depth, set when that menu's list must be redrawn on the next frame.
     */
    private static boolean[] flags;
    private static int[] menuTargets;
    private static int cursorIndex;
    private static int cursorOffset;
    /**
     * Only entries 1 and 2 are read here, as the track and stage indices into frameData.
     */
    private static byte[] cellStates;
    static int difficulty;
    /**
     * The array is created at class load with exactly three zeroed slots. Any index outside 0 to 2
     * throws ArrayIndexOutOfBoundsException.
     */
    private static int[] bonusCounts = new int[3];
    private static int ammo;
    private static boolean crashed;
    static boolean finished;
    static int[] eventData;
    private static String currentPath;
    private static int coins;
    private static int boardRow;
    private static int boardColumn;
    static boolean hasItems;
    static boolean demoMode = false;
    /**
     * Row last painted by the score reveal; -1 makes the next row differ from it, so that row gets
     * drawn.
     */
    private static byte difficulty2;
    private static int cursorX;
    private static int cursorY2;
    private static byte[][][] levelData;
    private static int[][][] animationFrames;
    private static int[] slotLayers;
    private static boolean initialized;
    /**
     * active, isVibrationOn, hasRival and difficulty3 are among the few fields here that start at
     * a value other than the Java default.
     */
    /** Speed is shown as km/h when set, otherwise as mph */
    private static boolean active = true;
    static boolean isPlaying;
    static int currentScreen;
    private static boolean isVibrationOn = true;
    private static boolean initialized2 = false;
    /**
     * menuIndex, menuSelection and difficulty3 form a per-frame countdown: menuSelection holds the
     * units left, menuIndex counts toward dataOut[difficulty3], then wraps as difficulty3 advances.
     */
    private static int menuIndex;
    private static int menuSelection;
    /**
     * Starts at 1, so advanceStream never reads dataOut[0].
     */
    private static byte difficulty3 = 1;
    static int bonusPoints;
    /**
     * Bit flags naming HUD items to repaint: 8 is the lap number, 16 the rank, 32 the rank total
     * and 65536 the speed; renderFrame clears each bit once that item is drawn.
     */
    static int bonusBase;
    private static long lastTick;
    static int cameraShake;
    /**
     * Rank drawn last time; when updateRace finds bgmVolume different it sets bit 16 of
     * cameraShake so only the rank is repainted.
     */
    private static int comboCount;
    private static int pendingCount;
    /**
     * sprites and fontSprites are package-visible arrays shared by reference. Code that holds one
     * sees any element another class replaces.
     */
    /**
     * Sprite slots that steps 14 to 16 address by index: 5 and 6 are fixed, and playerSlot comes
     * from loadLevel in step 11.
     */
    static Sprite[] sprites;
    private static Sprite[] uiSprites;
    /**
     * Per slot, holds two signed bytes for each scale step: the x and y offset of that step's
     * image. tileImages uses the same slot index.
     */
    private static byte[][] labelBytes;
    private static Image[][] tileImages;
    private static int projectileCount;
    private static int cooldownTimer;
    /**
     * fontSprites has no initializer, so it is still null when the initializer of activeLayers
     * reads it during class loading.
     */
    static Sprite[] fontSprites;
    private static Sprite activeSprite;
    private static int cursor;
    private static boolean isFiring;
    private static short[][] collisionBoxes;
    private static short[][] decodeParams;
    private static String titleText;
    private static String subtitleText;
    private static String footerText;
    static int cameraY2;
    private static int bulletX;
    private static int bulletY;
    private static int bulletSpeed;
    private static int baseHeight;
    private static int currentSegment;
    private static int cameraZ;
    private static int cameraX;
    private static int lateralSpeed;
    private static int heightOffset;
    static int screenWidth;
    static int hintCount;
    static int motionTimer;
    static int horizonY;
    /**
     * Seven level values read by step 3, which fills indexes 0 and 2 to 6. Step 7 sets the field
     * back to null, so any read after step 7 fails.
     */
    private static int[] header;
    private static Image backgroundImage3;
    private static int hudX;
    private static int arcY;
    /**
     * bgColor and the other color fields hold 0xAARRGGBB with the alpha forced to opaque; bytes
     * 0x12, 0x34, 0x56 become 0xFF123456.
     */
    private static int bgColor;
    private static int groundColor;
    private static int highlightColor;
    private static int fadeStart;
    /**
     * One row of 51 frames, one for each line width from 22 to 422 in steps of 8.
     */
    private static Image[][] animFrames;
    private static int pauseCursor;
    private static int borderColor;
    /**
     * Read as a signed short in step 3; doubled and divided by currentDirection to get spawnX.
     */
    /**
     * Half the road width in world units: the road pass uses lateralOffset << 1 as the full width,
     * and the projection shifts x by it so stored x values are the left road edge.
     */
    static int lateralOffset;
    static int startY;
    /**
     * Taken from bits 4 to 6 of a packed byte, so it ranges from 0 to 7. It divides spawnX and the
     * frame widths, so it must not be zero.
     */
    /**
     * Lane count used as the divisor when lanes are cut from the road; when the cut lanes reach this
     * count the road collapses to zero width.
     */
    static byte currentDirection;
    /**
     * For each frame, the frame's pixel width divided by currentDirection, with integer
     * truncation.
     */
    private static short[] frameDurations;
    /**
     * spawnX and offsetX are derived together in step 3; with lateralOffset 300 and
     * currentDirection 3, spawnX is 200 and offsetX is 100 - 300 = -200.
     */
    static int spawnX;
    static int offsetX;
    /**
     * Number of set bits among the low currentDirection bits of fallSpeed.
     */
    private static int activeCount;
    /**
     * Low four bits of the same packed byte that gives currentDirection, used here as a bit mask.
     */
    private static int fallSpeed;
    static int entryCount2;
    /**
     * curveDeltas, rotationsY and indexBits are parallel arrays with entryCount2 elements, all
     * unpacked from the same 16-bit values.
     */
    static int[] curveDeltas;
    static int[] rotationsY;
    /**
     * Per-segment bits: bits 2-3 give the lanes removed from the left side and bits 4-5 the lanes
     * removed from the right side.
     */
    static byte[] indexBits;
    static int activeLayer;
    private static int animationIndex;
    private static byte[] palette;
    /**
     * For each part, a list of records whose first short is a type code from 0 to 3; the record
     * length depends on the type.
     */
    private static short[][][] partData;
    static short[][] partOffsets;
    private static int levelIndex;
    private static int[] pointIds;
    private static int[][] pointColors;
    private static byte[] checkpointData;
    private static short[][] edgeA;
    static short[][] edgeB;
    private static int[] edgeStarts;
    static int[] carPositions;
    /**
     * Only the first entryCount elements of entryIds are searched by indexOfEntry.
     */
    private static int entryCount;
    static int[] fixedIds;
    private static int[] fixedFrom;
    private static int[] entryIds;
    private static int combo;
    /**
     * After step 3, decodedSound and decodedShorts hold the level's own entries followed by the
     * entries that were set aside from level 0.
     */
    static byte[] decodedSound;
    static short[] decodedShorts;
    private static byte[] musicData;
    private static short[] pendingIds;
    private static short[] pendingValues;
    /**
     * One value for each entry. Step 3 overwrites the value of each level-0 entry it merges with
     * 4096 plus that entry's index in the merged tables.
     */
    /**
     * Per-segment roadside code: the top nibble picks the kind (0x3000 part list, 0x2000 wall
     * block), bit 0x800 mirrors it and the low 11 bits index its data.
     */
    static short[] graphicsShorts;
    /**
     * Per-segment flags: the top two bits select side-fill (0x80) or verge (0x40) drawing, 0x20 ends
     * the current run, bits 0-1 pick sides and the low nibble picks a verge kind.
     */
    static byte[] colorData;
    private static int[] cellCounts;
    static int[] distanceTable;
    static int[] levelHeights;
    static int[] gearTable;
    static int[] pickupStates;
    static int[] cosValues;
    static int[] pickupFlags;
    private static int[] aiLapTimes;
    private static int[] aiSpeeds;
    private static int[] aiPositions;
    private static int[] aiDistances;
    private static int[] aiOffsets;
    private static short[] cellCounts2;
    /**
     * Per-row object lists whose lengths live in cellCounts2; projection resets those lengths to
     * zero each frame.
     */
    private static Car[][] cellLists;
    private static short[] cellDirty;
    private static Car[][] cellsB;
    /**
     * Screen y of the highest road line drawn so far: the road pass restarts it at 113 and moves it
     * up, and the next frame's background stops at it.
     */
    private static int dialogIndex;
    /**
     * checkpointA, checkpointB and checkpointC hold each projected row's left screen x, even screen
     * y and width; a width of 0 marks a row that was not projected.
     */
    private static int[] checkpointA;
    private static int[] checkpointB;
    private static int[] checkpointC;
    private static int dialogState;
    private static int leftShade;
    private static int rightShade;
    private static int paletteSize;
    private static int[] checkpointD;
    private static short[] objectHalfWidths;
    private static short[] objectHalfHeights;
    private static int colorA;
    private static int colorB;
    private static int colorC;
    private static int[] keyCodes;
    private static int[] keyTimers;
    private static int[] bonusOffsets;
    private static int playerSlot;
    private static int currentSlot;
    /**
     * The player's racer state, created in step 11 and placed at the last segment's final
     * position.
     */
    static Car player;
    /**
     * Exists only when hasRival is true; it starts as a copy of player with stats[5] halved.
     */
    static Car nextBgm;
    private static Car[] bgmTracks;
    /**
     * Zero-based race position; the HUD shows bgmVolume + 1.
     */
    /**
     * Player's zero-based place in the ranking; formatOrdinal turns 0 into "1 st".
     */
    static int bgmVolume;
    private static int sfxStopIndex;
    static int finishSegment;
    static int segmentCount;
    /**
     * Five rows of two ints, all zero at class load. The outer array and each row are allocated at
     * once, so no row is null.
     */
    /**
     * Five pairs per frame for the speed streaks: a random angle and a random length jitter.
     */
    private static int[][] sfxPairs = new int[5][2];
    /**
     * Number of toggleKeys entries matched so far on the main menu.
     */
    private static int elapsedTicks2;
    /**
     * Same count for colOffsets, advanced only while gameOver3 is set.
     */
    private static int checkpointIndex;
    /**
     * Flipped each time the whole toggleKeys sequence has been entered.
     */
    private static boolean gameOver3;
    static int speedReadout;
    static boolean hasRival = true;
    private static int bannerTimer;
    private static int checkpoint;
    private static int carType;
    private static int checkpointIndex2;
    private static int cutsceneTimer;
    private static int carLevel;
    private static int[] checkpointHits;
    private static int checkpointMin;
    private static int checkpointMax;
    private static int creditsScroll;
    private static int creditsTimer;
    private static int bestTime2;
    private static int helpPage;
    private static int bonusValue;
    /**
     * Passed to applySetting and storeSetting when screen 37 is entered after a settings change; a
     * new game sets it back to false.
     */
    private static boolean hintEnabled = false;
    /**
     * The array exists from class load, but its three Image slots start null and must be filled
     * before anything is drawn from them.
     */
    private static Image[] images = new Image[3];
    private static Sprite[] barSprites;
    /**
     * Set by the update phase or by enter, and cleared by the draw phase once it has repainted, so a
     * static screen is not redrawn every frame.
     */
    /**
     * Set when a screen's phase 2 must redraw; phase 2 clears it after drawing.
     */
    private static boolean needsRepaint = false;
    /**
     * A single buffer is shared by the whole class. Its contents carry over from one use to the
     * next unless a caller clears it, for example with setLength(0), before appending.
     */
    /**
     * Shared scratch text; the price row on screen 39 reads it right after formatNumber to draw the
     * price.
     */
    /**
     * Scratch buffer shared by formatThousands and formatDate; each call clears it first, so a
     * caller must read the result before formatting anything else.
     */
    private static StringBuffer textBuffer = new StringBuffer();
    /**
     * The expression reads a static field through a null-typed cast. Java resolves static access
     * by the declared type, so no NullPointerException is thrown. Because this initializer runs
     * during class load before anything assigns fontSprites, activeLayers starts null, not sharing
     * an array with fontSprites.
     */
    /**
     * fontSprites has no initializer, so this starts as null and gets a value only when
     * initMainLayer assigns it.
     */
    /**
     * Font sprite array that the menus draw text with; setStyle switches between the normal and
     * highlighted text styles.
     */
    /**
     * Filled in from fonts while the class initializes, when fonts still holds null; later
     * assignments to fonts are not seen through this field.
     */
    /**
     * Assigned once during static initialisation from fontSprites and read as activeLayers[0] for
     * setStyle calls throughout the screens.
     */
    private static Sprite[] activeLayers = ((GameCanvas) null).fontSprites;
    private static RecordStore recordStore;
    /**
     * The table holds 55 ints, which divide evenly into five runs of eleven. Each run begins with
     * a four-digit value, and a run starting at position k*11 ends at k*11+10.
     */
    private static int[] levelTable = {2008, 1340, 330, 8, 310, 7, 25, 8500, 7, 19, 21, 2008, 1380, 360, 8, 279, 7, 25,
            7200, 7, 18, 15, 2008, 1380, 295, 12, 436, 7, 24, 7462, 7, 19, 15, 2004, 880, 340, 12, 340, 6, 22, 6952, 6,
            18, 15, 1995, 1100, 325, 12, 242, 7, 25, 8500, 7, 19, 15};
    /**
     * Text ids of the four stat labels that drawCarStats draws, indexed by stat row.
     */
    private static int[] stageIds = {426, 427, 428, 429};
    /**
     * Text ids of the units appended after a stat value in drawCarStats.
     */
    private static int[] bonusIds = {335, 337};
    /**
     * The table holds twenty ints, which split into five runs of four. Within each run, the first
     * value rises by one from 344 to 348, the second and third both count from 0 to 4, and the
     * fourth is 0 in the first run and then grows.
     */
    // per item: name text id, type, sprite set, price (-1 when free)
    // Four entries per car: the second is the car id, the fourth its price.
    private static int[] itemTable = {344, 0, 0, 0, 345, 1, 1, 20000, 346, 2, 2, 26000, 347, 3, 3, 33000, 348, 4, 4,
            42000};
    /**
     * The table has five rows of 24 ints. Each row divides into three runs of eight, and every run
     * ends with the value 8.
     */
    private static int[][] animationTable = {
            {10, 0, -12, 0, 0, 0, 0, 8, 24, 0, -11, 0, 0, 2, 0, 8, 18, 0, -11, 0, 0, 1, 0, 8},
            {13, 0, -25, 0, 0, 0, 0, 8, 13, 0, -20, 0, 0, 2, 0, 8, 14, 0, -23, 0, 0, 0, 0, 8},
            {20, 0, -30, 0, 0, 1, 0, 8, 21, 0, -30, 0, 0, 1, 0, 8, 21, 0, -30, 0, 0, 0, 0, 8},
            {13, 0, -29, 0, 0, 0, 0, 8, 13, 0, -28, 0, 0, 2, 0, 8, 14, 0, -29, 0, 0, 0, 0, 8},
            {20, 0, -25, 0, 0, 0, 0, 8, 21, 0, -25, 0, 0, 2, 0, 8, 21, 0, -25, 0, 0, 1, 0, 8}};
    /**
     * The six entries are the same three values repeated, so positions i and i+3 always hold equal
     * numbers.
     */
    /**
     * Upgrade prices, three per upgrade slot, read as costTable[upgradeIndex * 3 + upgradeLevel +
     * 1]; slot 1 at level 0 gives index 4, which is 6000.
     */
    /**
     * Three prices per upgrade category, indexed category * 3 + level; for example, category 1 at
     * level 2 is index 5, which is 8000.
     */
    private static int[] costTable = {4000, 6000, 8000, 4000, 6000, 8000};
    /**
     * The table has four rows of three. Each row falls from left to right, and each column rises
     * from top to bottom; for example, the first column runs 6700, 8800, 11000, 14000.
     */
    /**
     * Reward table, indexed as [careerRow][column]. Column 0 is used by every race mode, and the
     * placing bgmVolume (0 to 2) chooses the column only in mode 0.
     */
    private static int[][] priceTable = {{6700, 5600, 4000}, {8800, 7400, 5200}, {11000, 9700, 6800},
            {14000, 12000, 8500}};
    /**
     * The table's 54 ints split into six runs of nine, and the first value of the runs counts from
     * 0 to 5. Trailing slots that a run does not use are filled with -1, so any code that scans a
     * run has to treat -1 as empty.
     */
    private static int[] enemyTable = {0, 0, 1, 20, 2, 1, -1, -1, -1, 1, 0, 2, 30, 0, 1, -1, -1, -1, 2, 0, 0, 50, 2, 1,
            3, 4, -1, 3, 0, 1, 80, -1, -1, -1, -1, -1, 4, 0, 2, 60, 3, 4, -1, -1, -1, 5, 0, 0, 90, 2, -1, -1, -1, -1};
    /**
     * The entries are int character codes, so each one's position in the array is distinct from
     * its value. The code 367 appears twice in a row, so a forward search by value stops at the
     * first of the pair, and the second is reachable only by its index.
     */
    private static int[] charMap = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 33, 35, 38, 37, 39, 34, 96, 180, 171, 187,
            40, 41, 60, 62, 42, 43, 44, 45, 46, 47, 92, 124, 58, 59, 61, 63, 186, 64, 65, 66, 67, 68, 69, 70, 71, 72,
            73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 105, 114, 192, 224, 193, 225, 194,
            226, 195, 227, 196, 228, 197, 229, 199, 231, 200, 232, 201, 233, 202, 234, 203, 235, 204, 236, 205, 237,
            206, 238, 207, 239, 209, 241, 210, 242, 211, 243, 212, 244, 213, 245, 214, 246, 217, 249, 218, 250, 219,
            251, 220, 252, 169, 95, 304, 161, 191, 223, 286, 287, 285, 346, 347, 260, 261, 280, 281, 262, 263, 321,
            322, 323, 324, 377, 378, 379, 380, 268, 269, 344, 345, 352, 353, 381, 382, 350, 351, 270, 271, 282, 283,
            327, 328, 356, 357, 366, 367, 367, 221, 253, 1040, 1072, 1041, 1073, 1042, 1074, 1043, 1075, 1044, 1076,
            1045, 1077, 1025, 1105, 1046, 1078, 1047, 1079, 1048, 1080, 1049, 1081, 1050, 1082, 1051, 1083, 1052, 1084,
            1053, 1085, 1054, 1086, 1055, 1087, 1056, 1088, 1057, 1089, 1058, 1090, 1059, 1091, 1060, 1092, 1061, 1093,
            1062, 1094, 1063, 1095, 1064, 1096, 1065, 1097, 1066, 1098, 1067, 1099, 1068, 1100, 1069, 1101, 1070, 1102,
            1071, 1103, 305, 170, 8364, 36, 163, 8363, 8211};
    private static boolean isSmallScreen;
    /**
     * The buffer holds exactly fifteen chars. Any write at index 15 or above throws
     * ArrayIndexOutOfBoundsException, so longer text cannot be copied into it whole.
     */
    /**
     * Shared scratch buffer for drawTime and drawNumber. Both fill it backwards from the last
     * index, so two draws must not overlap in time.
     */
    private static char[] charBuffer = new char[15];
    /**
     * Scratch buffer of 4096 bytes, reused for every generated PNG. At the widest frame,
     * everything before the end chunk takes about 1950 bytes.
     */
    private static byte[] outBuffer;
    /**
     * Holds two scanlines of up to 422 bytes each, hence 844 bytes. It exists only while step 7
     * runs.
     */
    private static byte[] decompressedBytes;
    /**
     * Write position in pngBuffer. Every write helper advances it, and it is reset to zero before
     * each image.
     */
    private static int outPos;
    /**
     * Offset in pngBuffer where the current chunk's checksummed part starts; each CRC is computed
     * from here up to pngLength.
     */
    private static int chunkStart;
    /**
     * These are the eight bytes that open every PNG file under the PNG standard. The first byte,
     * 0x89, is written as -119 because Java bytes are signed.
     */
    /**
     * The signature and chunk type arrays are copied into pngBuffer as they are; step 7 never
     * changes them.
     */
    private static byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
    /**
     * IHDR, PLTE, tRNS and IDAT are the four-byte PNG chunk type codes, written here as ASCII
     * bytes. PNG chunk types are case-sensitive, so a match needs all four bytes to be equal
     * exactly.
     */
    private static byte[] pngIhdrTag = {73, 72, 68, 82};
    private static byte[] pngPlteTag = {80, 76, 84, 69};
    private static byte[] pngTrnsTag = {116, 82, 78, 83};
    private static byte[] pngIdatTag = {73, 68, 65, 84};
    /**
     * Written straight after the width and height of the 13-byte header chunk, so it must supply
     * that chunk's remaining five bytes.
     */
    private static byte[] pngChunkBuffer = {
		8, 3, 0, 0, 0
	};
    private static byte[] pngFooter = {
		0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
	};
    /**
     * Must hold 256 entries before computeCrc runs, because each lookup index is masked to one
     * byte.
     */
    /**
     * Built on first use in step 7 and then kept for every later frame and load.
     */
    private static int[] crcTable;
    /**
     * Nine slot flags that exist from step 1 to step 24. Step 12 stores the layer of each flagged
     * slot, and step 24 sets the array to null again.
     */
    private static boolean[] rowFlags;
    private static boolean isDecoding = true;
    private static int chunkLength;
    /**
     * Height priority of the pending message; showMessage replaces a message only when its height
     * is at least this value, or when chunkLength has run out.
     */
    private static int chunkOffset;
    private static int baseTime;
    static int pngWidth;
    private static int bonusEnergy;
    private static boolean frameDirty;
    private static boolean hasPalette;
    private static boolean hintShown;
    private static boolean bonusActive;
    private static boolean fastForward;
    private static boolean cameraLocked;
    private static boolean gridVisible;
    private static int[][] levelGrid = { {
		342, 343, 341
	}, {
		361, 364, 363
	}
	};
    /**
     * effectsActive, difficultyLevel and gridIndex are package-visible, unlike their private
     * neighbours, so other classes in the package can read and change them directly.
     */
    static boolean effectsActive;
    private static int bitDepth2 = 1;
    private static boolean confirmed;
    private static boolean hasItemA;
    private static boolean colDirty;
    /**
     * Held-arrow flags; while set they make the screens repaint and draw the pressed arrow frames.
     */
    private static boolean introDone;
    static int difficultyLevel;
    private static boolean debugMode = true;
    private static int elapsedTotal;
    private static int[][][] frameData;
    private static int[][] frameCounts;
    private static int[] dustColors = {
		16777215, 13434879, 10092543
	};
    private static int[] frameYs = {
		13619151, 9408399, 12566463
	};
    /**
     * particleX, particleY, dataTemp, dataChunk and dataBuffer are parallel arrays indexed by the
     * same particle slot.
     */
    private static int[] particleX = new int[18];
    private static int[] particleY = new int[18];
    private static byte[] dataBuffer = new byte[18];
    private static byte[] dataTemp = new byte[18];
    private static byte[] dataChunk = new byte[18];
    private static int currentRoad;
    private static int dataLength;
    private static int dataCapacity;
    private static int cursorPosition;
    private static int dataFlags;
    private static byte[] dataOut = {
		0, 10, 30, 40, 20, 60, 30, 30, 30, 50, 40, 50, 30, 40, 40, 50, 50, 50, 50, 50
	};
    /**
     * One bit per group, checked for groups 1 to 3 by countSetFlags.
     */
    private static int counterA;
    /**
     * cellSetBits, cellMarkBits and achievedMask each hold one bit per grid cell at index row * 3
     * + col.
     */
    private static int cellSetBits;
    /**
     * Holds one bit per stage entry at position row * 3 + column, set when an entry is chosen
     * while isCellFree reports it free.
     */
    private static int achievedMask;
    private static int cellMarkBits;
    /**
     * Achievement bits, one per id 0..18, set by checkAchievement.
     */
    private static int counterE;
    private static int dataKey;
    private static int dataSeed;
    /**
     * Holds the clock's start timestamp rather than a duration; getElapsedTime subtracts it from
     * the current time.
     */
    private static long elapsedMillis;
    /**
     * Zero means the clock is running; any other value is the moment it was paused.
     */
    private static long pauseMark;
    private static int[][] checkpointTable = {
		{2}, {5}, {7}, {37, 0, 300}, {2}, {39, 0, 300}, {150, 0, 300}, {11}, {5}, {150, 0, 300}, {2},
		{19}, {40, 89, 100, 300, 90, 139, -1, -1, 140, 179, 150, 290}, {39, 0, 300}, {2}, {43, 0, 300},
		{200, 0, 300}, {27}, {5}, {200, 0, 300}, {2}, {35},
		{40, 89, 100, 300, 90, 139, -1, -1, 140, 179, 150, 290}, {42, 0, 300}, {95, 0, 300}, {5}, {300, 0, 300},
		{95, 0, 300}, {100, 90, 80, 70}
	};
    static int gridIndex;
    private static int gridWidth;
    private static int gridHeight;
    private static boolean isGridDirty;
    private static boolean inTransition;
    private static int gridStartX;
    private static int elapsedSinceStart;
    /**
     * Frames since the reveal last redrew; divided by 3 it gives the row due next.
     */
    private static int animTicks;
    /**
     * On the achievement screen, the first row of the next page, or 0 when no further page remains.
     */
    private static int gridEndY;
    private static boolean[] gridBlocked;
    /**
     * Selected entry of the main menu grid, an index into cellIndex.
     */
    private static int cellSize;
    private static int cellX;
    /**
     * Screen that the dialog on screen 38 changes to when it closes; screen 39 also keeps itemIndex
     * when this is 38.
     */
    private static int cellY;
    private static int[] cellRowsX = {
		2, 7, -1, 4, 8, -1, 0, 7, -1, 4, 8, -1, 0, -1, -1, 3, 7, -1, 3, 8, -1, 1, 7, -1, 1, 8, -1, 5,
		7, -1, 2
	};
    /**
     * Flat stage table of 7 ints per entry and three entries per row, so entry (row, col) starts
     * at 7 * (row * 3 + col).
     */
    private static int[] attackTable = {
		1, 3, 0, 349, -1, 4, 357, 1, 1, 1, 352, -1, 28, 357, 5, 4, 2, 351, -1, 9, 357, 1, 3, 1, 349,
		-1, 5, 358, 5, 4, 2, 351, -1, 9, 358, 1, 1, 0, 352, -1, 28, 358, 1, 3, 1, 349, -1, 4, 359, 1, 4, 0, 351,
		-1, 9, 359, 5, 1, 2, 352, -1, 28, 359, 1, 3, 2, 349, -1, 4, 360, 1, 1, 0, 352, -1, 28, 360, 5, 4, 1,
		351, -1, 9, 360
	};
    private static int[] cellRowsW = {
		0, 342, 1, 343, 2, 341, 3, 341
	};
    private static int pathStart;
    private static int flags2;
    private static int badgeFlags;
    private static int badgeFlags2;
    private static int milestoneFlags;
    /**
     * One bit per item number; an item counts as owned when ownedMask & (1 << item) is non-zero, so
     * item 2 uses bit value 4.
     */
    private static int milestoneFlags2;
    private static String playerName;
    private static int aiState;
    private static int aiTimer;
    private static int aiTarget;
    private static int score;
    private static int aiSpeed;
    private static int aiCooldown;
    private static int aiAggro;
    private static int aiPatrol;
    private static int aiFlee;
    private static int aiAttack;
    private static int aiDefense;
    private static int aiHealth;
    private static boolean eventSeen;
    /**
     * When this is below 2, entering screen 38 sets showShopFirst, which screen 41 consumes once.
     */
    private static int aiGroup;
    private static boolean isAiLocked;
    private static int[] aiScores;
    private static boolean isAiVisible;
    private static boolean gameOver;
    private static boolean hasSaveFlag;
    private static boolean careerStarted;
    private static boolean bossAlive;
    /**
     * When set, entering screen 37 applies and stores the setting and saves the game once, then
     * clears the flag.
     */
    private static boolean isAiHidden;
    private static int aiBlockCount;
    /**
     * Pairs of (icon frame, text id); the text id of the chosen pair decides where screen 37 goes.
     */
    private static int[] aiXs;
    private static int[] aiYs = {
		9, 366, 10, 316, 11, 399, 12, 398
	};
    private static int aiDir;
    /**
     * Counts down by scaled ticks on screen 37; while blinkLoop is set it is reloaded by twice
     * blinkPeriod each time it drops below zero, otherwise it stops at 0.
     */
    private static int aiLevel;
    private static boolean isAiDefeated;
    /**
     * maxItems is a blank static final, so Java requires it to be assigned exactly once during
     * class initialization. The compiler rejects any later write to it.
     */
    private static final int maxItems = milliToFixed(500);
    /**
     * Per-button state: pressButton sets 1 while a button is held and 2 once it is released or its
     * time runs out.
     */
    private static int[] animStates;
    /**
     * Adds up frameDelta since the current press began; updateButtonPress releases the button once
     * this reaches 120.
     */
    private static long animTime;
    private static int activeAnim = -1;
    /**
     * 1 while dialogTimer counts down, 2 once it has run out; only in state 2 does a yes on dialog
     * type 1 open the next dialog.
     */
    private static int battlePhase;
    private static int battleTimer;
    private static String battleText;
    private static int levelTime;
    private static int levelScore;
    /**
     * Four ints per queued message (popup flag, 0, icon id, -1). Its 20 ints match the 10 strings
     * in messageTexts, so both hold five messages.
     */
    private static int[] levelStars;
    private static String[] levelNames;
    /**
     * maxCostScale, bossStages and itemLabelTable are also blank finals. For the two arrays, only
     * the reference is fixed, so their elements can still be overwritten after initialization.
     */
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
    private static int[] availableItems;
    /**
     * Offsets into shopItems, each a multiple of 3, of the items still offered; built on entering
     * screen 38 and dropped on leaving it.
     */
    private static int[] enemyOrder;
    /**
     * 1 is a two-choice prompt; 2 to 5 show text only and close on confirm.
     */
    /**
     * The step that handleShopAction last settled on, from 0 to 5.
     */
    private static int lastState;
    /**
     * Money shown on screen 38; each update it moves by moneyStep towards targetMoney until it
     * reaches it.
     */
    /**
     * The money value currently displayed; the purchase step subtracts prices from it rather than
     * from money.
     */
    private static int animValue;
    private static int levelCleared;
    private static int animStep;
    private static boolean advanceFlag = true;
    private static boolean bonusFlag;
    /**
     * Chooses between the car purchase path and the upgrade or paint path in handleShopAction.
     */
    private static boolean hasSavedName;
    /**
     * Choice on the type 1 dialog, 0 or 1; it goes back to 1 after an interruption.
     */
    private static int choiceIndex;
    /**
     * Triples per offer: item number first and a value at offset 2 that must be positive for the
     * item to be offered.
     */
    private static int[] levelXs = {
		0, -1, 300000, 1, -1, 300000, 2, -1, 75000
	};
    /**
     * Icon frame for each of the five item indexes 0 to 4.
     */
    private static int[] healthLevels = {
		4, 6, 8, 5, 7
	};
    private static int currentSlot2;
    private static int ammoCount;
    private static int chosenOption;
    /**
     * The paint index chosen for each of the five cars.
     */
    private static int[] menuCache;
    /**
     * Colour values indexed [item][colorIndex], with colorIndex in 0 to 4, used to fill the colour
     * swatches on screen 50.
     */
    private static int[][] colorTable = {
		{15623765, 12303291, 15636736, 14492194, 14540253},
		{6728447, 10088191, 15628083, 0, 10061943}, {8947967, 10027008, 26112, 16755336, 12303291},
		{16777215, 5583667, 13421772, 8947865, 15649996}, {7829367, 16777062, 3403366, 10027008, 16777215}
	};
    /**
     * Index of the item in use; screen 39 also writes it to saveData[0] before saving.
     */
    private static int entrySize;
    private static int[] laneOffsets = {
		2, 4, 9, 10
	};
    /**
     * Icon frame per upgrade slot 0 to 2; a slot whose frame is 6 draws no stars and no bar.
     */
    private static int[] enemyTypes = {
		5, 7, 6
	};
    private static int[] mapIds = {
		421, 422, 423
	};
    /**
     * Holds the highest contiguous level bought; drawCarStats overwrites it as a side effect while
     * painting the shop state.
     */
    private static int inventoryCount = -1;
    private static int inventorySlot;
    private static boolean canSwap = true;
    /**
     * Upgrade values for five items and three slots; created on first entry to screen 50 or 54.
     */
    // Bit mask of bought upgrade levels per car and category.
    private static int[][] flagBits;
    private static int menuSize;
    private static int menuCursor;
    /**
     * Current choice in each of the two race setup rows: row 0 becomes selectedTrack and row 1
     * becomes gameMode.
     */
    private static int[] menuSelection2;
    private static int menuLength;
    private static int comboCount2;
    /**
     * Top visible entry of the 19-entry trophy list on screen 53; it wraps from 0 to 18 and from 18
     * to 0.
     */
    private static int galleryScroll;
    /**
     * Pressed scroll arrows on screen 53, drawn for one frame and then cleared.
     */
    private static boolean galleryUp;
    private static boolean dialogOpen;
    /**
     * Combined as 3 * careerRow + careerCol to give the car index that unlockScreen tests.
     */
    private static int careerRow;
    /**
     * Selected column (0..2) within the current stage row, despite its name; reset to 0 whenever
     * the row changes.
     */
    private static int bonusTimer;
    private static int careerIndex = 8739;
    private static boolean cutsceneActive;
    /**
     * Pressed-arrow flags that update clears every frame, so a pressed frame shows only for the
     * frame of the key press.
     */
    /**
     * These four flags record which arrow was pressed this frame on the stage screen, so phase 2
     * can draw a pressed arrow once.
     */
    private static boolean isPrefDirty;
    private static boolean isPrefReset;
    private static boolean isPrefSaved;
    /**
     * Each of these four flags is set by a key event and cleared at the start of the next one, so
     * the pressed arrow is drawn until another key arrives.
     */
    private static boolean downArrowShown;
    private static int columnCount;
    private static int columnIndex;
    /**
     * Number of stage pages the counter shows; navigation stops at maxColumnIndex - 1.
     */
    private static int maxColumnIndex;
    /**
     * Best times, stored at index careerRow * 3 + bonusTimer. A stored 0 means no time has been
     * set yet.
     */
    /**
     * Created with 12 entries the first time an item is confirmed for a race on screen 39.
     */
    /**
     * Indexed like achievedMask bits, 3 * row + column; a value of 0 or less means no time is
     * shown.
     */
    private static int[] bestLapTimes;
    private static int langIndex;
    private static String netHost;
    private static String netUser;
    private static String netPassword;
    private static int helpPage2;
    /**
     * Characters offered for text entry: 26 letters, '.', '-', space and a newline, 30 entries in
     * all.
     */
    /**
     * Key labels of the name-entry keyboard, laid out six per row; index 29 acts as delete rather
     * than as a letter.
     */
    private static char[] keyboardChars = {
		'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 
		'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 
		'U', 'V', 'W', 'X', 'Y', 'Z', '.', '-', ' ', '\n'
	};
    private static String inputText = "";
    /**
     * Keyboard cursor column 0..5; hudY below is the row 0..4, and animFrame is kept equal to hudY
     * * 6 + hudX2 as the index of the key under the cursor.
     */
    private static int hudX2;
    private static int hudY;
    /**
     * Pixel position of the cursor box: cursorPixelY = 28 + 12 * hudX2 and columnWidth = 45 + 12 *
     * hudY, always 6 less than the key's drawing point on each axis.
     */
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
    /**
     * Page 0 to 3 of the records on screen 55; each page covers three records of seven values.
     */
    private static int menuStep;
    private static boolean holdLine;
    /**
     * When set, screen 41 clears the saved item choice and progress and goes to screen 58 in place
     * of the menus.
     */
    private static boolean holdMessage;
    private static int comboStreak;
    /**
     * Rows of the scripted prompt sequence: column 0 selects the step kind (0, 1 or 2), and column
     * 1 holds a segment number or a selector compared against 0, 1, 2 and 3.
     */
    /**
     * Rows indexed by menuStep. Column 1 is compared against 3 to decide whether the race screen
     * pauses its clock while holdLine is set.
     */
    private static int[][] jumpTable = {
		{1, 0, 39}, {1, 0, 40}, {0, 0, 41}, {0, 1, 42}, {0, 1, 43}, {0, 2, 44}, {0, 2, 45},
		{1, 4, 47}, {1, 8, 49}, {1, 13, 48}, {1, 18, 50}
	};
    /**
     * levelName is the last static field and starts null. Concatenating it before assignment
     * yields the text "null" and does not throw.
     */
    private static String levelName;
}
