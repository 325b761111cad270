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
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * FullCanvas comes from the Nokia UI API and extends the MIDP Canvas, so this class draws the
 * whole screen itself. Because the class is final it cannot be subclassed. Implementing Runnable
 * means it must define a public void run().
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * None of the arrays from here down to statsMenuItems have initializers, so each is null until
     * code assigns it. Indexing one before then throws NullPointerException.
     */
    // =====================================================================
    // Static fields
    // =====================================================================
    private static int[] mainMenuIds;
    private static int[] mainMenuIcons;
    private static int[] optionIds;
    private static int[] pauseMenuIds;
    private static int[] raceOptionIds;
    /**
     * Text ids of the help pages, shown one per page on screen 16; its length is also the page total
     * in the "n/total" label.
     */
    private static int[] helpPages;
    private static int[][] commandTable;
    private static int[] colorPalette;
    private static int[] colLookup;
    /**
     * trackCount starts at 3, below carCount's starting value of 5. Neither field is final, so
     * both can change at runtime, and no declaration here keeps trackCount at or under carCount.
     */
    // Variables
    private static int trackCount = 3;
    private static int carCount = 5;
    /**
     * These two-dimensional int arrays are arrays of row arrays, so their rows need not share a
     * length, and each row can be null until it is filled.
     */
    private static int[][] carIds;
    private static int[][] rewardRows;
    private static int[] toggleKeys;
    private static int[] unlockKeys;
    private static int[] finishKeys;
    /**
     * Key slots that must be pressed in this order on screen 39 while cheatsEnabled is set; each is
     * tested against keyState.
     */
    private static int[] moneyKeys;
    /**
     * Text ids of the two choices listed under the statistics panel on screen 54.
     */
    private static int[] statsMenuItems;
    /**
     * Unlike buffG, g is package-visible, so other classes in the package can draw through or
     * replace it. It starts null, so drawing through it before assignment throws
     * NullPointerException.
     */
    /**
     * Both Graphics fields are set to the Graphics passed to paint on every frame, so they are
     * only meaningful while runScreenLogic runs; beginOffscreen points both at backgroundGraphics
     * until endOffscreen restores them.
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
     * Per-frame snapshot of keyCounters taken at the start of paint, indexed by getKeyIndex slots
     * 0 to 14. A value above zero means held for that many frames; a value below zero means
     * released since the last frame.
     */
    /**
     * Key table indexed by key slot. Throughout the frame logic a negative entry means that key is
     * pressed.
     */
    /**
     * Per-key state indexed by key slot; a negative entry is read as a fresh press, as in the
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
    static byte[] keyState;
    /**
     * Live key counters, written by key events and aged by paint.
     */
    private static byte[] keyCounters;
    private static byte[] featureKeys;
    /**
     * Copied from stateChanged after each paint, so it is true during the frame that follows a
     * setState call.
     */
    private static boolean firstFrame;
    private static boolean stateChanged;
    /**
     * These explicit false, 0 and 0L values match the Java defaults. They take effect only at
     * class load, so a new session has to set them again itself.
     */
    /**
     * True while the canvas is hidden; run then skips its repaint request and paint draws nothing.
     */
    private static boolean isHidden = false;
    private static long currentTime;
    /**
     * Set by run before its loop starts; until then paint does nothing.
     */
    private static boolean loopStarted = false;
    private static int frameCounter = 0;
    private static int elapsedTicks = 0;
    /**
     * Reset in showNotify so the time spent hidden is not counted as elapsed time.
     */
    private static long lastPaintTime = 0L;
    /**
     * Running total of the milliseconds measured between painted frames.
     */
    private static long totalTime = 0L;
    /**
     * Holds the current state number given to setState; -1 stops run and ends the app.
     */
    /**
     * screenId selects the switch case. nextScreen holds the race screen to return to after the
     * pause menu. previousScreen is used as a screen number to return to from the quit prompt.
     */
    private static int screenId;
    /**
     * Previous state, recorded by setState and used by restorePreviousState.
     */
    private static int previousScreen;
    /**
     * Saved state that restoreSavedState returns to.
     */
    private static int savedScreen;
    private static int nextScreen;
    /**
     * Per-screen step counter. Multi-frame screens test it, do one step and increment it, so a
     * load sequence spreads over several frames.
     */
    private static byte screenStep;
    private static boolean needsUpdate;
    private static boolean dirty;
    static int frameStep;
    private static Graphics backgroundGraphics;
    private static Image backgroundImage;
    private static Graphics savedGraphics = null;
    private static long splashStart;
    private static Image splashImage;
    private static Image titleImage;
    /**
     * Selected row for each menu depth. Callers index it with menuDepth for the current menu and
     * menuDepth + 1 for a sub-list.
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
    private static boolean[] menuDirty;
    private static int[] menuStack;
    private static int menuDepth;
    private static int menuRow;
    /**
     * Entry 0 is the selected car, a row of carIds; entries 1 and 2 are read as the track and stage
     * indices into weatherZones and eventParams.
     */
    private static byte[] raceSelection;
    static int gameMode;
    /**
     * The array is created at class load with exactly three zeroed slots. Any index outside 0 to 2
     * throws ArrayIndexOutOfBoundsException.
     */
    private static int[] rankTargets = new int[3];
    private static int titleDelay;
    private static boolean raceWon;
    static boolean finished;
    static int[] scores;
    private static String creditsText;
    private static int creditsPos;
    private static int creditsTextId;
    private static int scrollY;
    static boolean quickRace;
    static boolean demoMode = false;
    /**
     * Visible row count of the option lists on screens 15 and 47. The score reveal reuses it as the
     * row last painted; -1 makes the next row differ from it, so that row gets drawn.
     */
    private static byte listRows;
    private static int cursorX;
    private static int cursorY;
    private static byte[][][] levelData;
    private static int[][][] eventParams;
    private static int[] carSpriteIds;
    private static boolean initialized;
    /**
     * useKmh, titleMusicDue, hasRival and stepIndex are among the few fields here that start at
     * a value other than the Java default.
     */
    /** Speed is shown as km/h when set, otherwise as mph */
    private static boolean useKmh = true;
    static boolean isPlaying;
    static int soundSetting;
    private static boolean titleMusicDue = true;
    private static boolean demoOffered = false;
    /**
     * stepProgress, pendingAmount and stepIndex form a per-frame countdown: pendingAmount holds the
     * units left, stepProgress counts toward stepLengths[stepIndex], then wraps as stepIndex advances.
     */
    private static int stepProgress;
    private static int pendingAmount;
    /**
     * Starts at 1, so advanceStream never reads stepLengths[0].
     */
    private static byte stepIndex = 1;
    static int gauge;
    static int gaugeMax;
    private static long finishPhase;
    /**
     * Bit flags naming HUD items to repaint (8 the lap number, 16 the rank, 32 the rank total,
     * 65536 the speed), which drawHud clears once each item is drawn; bits 0x20000 to 0x80000
     * carry one-frame race events.
     */
    static int hudFlags;
    /**
     * Rank drawn last time; when updateRace finds playerRank different it sets bit 16 of
     * hudFlags so only the rank is repainted.
     */
    private static int shownRank;
    private static int pendingCount;
    /**
     * sprites and fontSprites are package-visible arrays shared by reference. Code that holds one
     * sees any element another class replaces.
     */
    /**
     * Sprite slots that steps 14 to 16 address by index: 5 and 6 are fixed, and playerSlot comes
     * from loadCar in step 11.
     */
    static Sprite[] sprites;
    private static Sprite[] uiSprites;
    /**
     * Per slot, holds two signed bytes for each scale step: the x and y offset of that step's
     * image. scaledImages uses the same slot index.
     */
    private static byte[][] scaledOffsets;
    private static Image[][] scaledImages;
    private static int projectileCount;
    private static int cooldownTimer;
    /**
     * fontSprites has no initializer, so it is still null when the initializer of textFonts
     * reads it during class loading.
     */
    static Sprite[] fontSprites;
    private static Sprite hudSprite;
    private static int slowMotionTimer;
    private static boolean slowMotion;
    private static short[][] glyphMaps;
    private static short[][] glyphParamSets;
    private static String titleText;
    private static String subtitleText;
    private static String footerText;
    static int focalLength;
    private static int eyeHeight;
    private static int cameraPullback;
    private static int cameraAngle;
    private static int cameraPitch;
    private static int cameraSegment;
    private static int cameraZ;
    private static int cameraX;
    private static int cameraSway;
    private static int heightOffset;
    static int curveSum;
    static int heightSum;
    static int motionTimer;
    static int horizonY;
    /**
     * Seven level values read by step 3, which fills indexes 0 and 2 to 6. Step 7 sets the field
     * back to null, so any read after step 7 fails.
     */
    private static int[] header;
    private static Image backdropImage;
    private static int backdropY;
    private static int viewOffsetY;
    /**
     * bgColor and the other color fields hold 0xAARRGGBB with the alpha forced to opaque; bytes
     * 0x12, 0x34, 0x56 become 0xFF123456.
     */
    private static int bgColor;
    private static int groundColor;
    private static int fogColor;
    private static int fadeStart;
    /**
     * One row of 51 frames, one for each line width from 22 to 422 in steps of 8.
     */
    private static Image[][] roadImages;
    private static int roadsideColorEven;
    private static int roadsideColorOdd;
    /**
     * Read as a signed short in step 3; doubled and divided by laneTotal to get laneWidth.
     */
    /**
     * Half the road width in world units: the road pass uses roadHalfWidth << 1 as the full width,
     * and the projection shifts x by it so stored x values are the left road edge.
     */
    static int roadHalfWidth;
    static int shoulderWidth;
    /**
     * Taken from bits 4 to 6 of a packed byte, so it ranges from 0 to 7. It divides the doubled
     * road width (giving laneWidth) and the frame widths, so it must not be zero.
     */
    /**
     * Lane count used as the divisor when lanes are cut from the road; when the cut lanes reach this
     * count the road collapses to zero width.
     */
    static byte laneTotal;
    /**
     * For each frame, the frame's pixel width divided by laneTotal, with integer
     * truncation.
     */
    private static short[] stripLaneWidths;
    /**
     * laneWidth and firstLaneX are derived together in step 3; with roadHalfWidth 300 and
     * laneTotal 3, laneWidth is 200 and firstLaneX is 100 - 300 = -200.
     */
    static int laneWidth;
    static int firstLaneX;
    /**
     * Number of set bits among the low laneTotal bits of laneMask.
     */
    private static int activeCount;
    /**
     * Low four bits of the same packed byte that gives laneTotal, used here as a bit mask.
     */
    private static int laneMask;
    static int trackSegments;
    /**
     * curveDeltas, segmentSlopes and segmentLanes are parallel arrays with trackSegments elements, all
     * unpacked from the same 16-bit values.
     */
    static int[] curveDeltas;
    static int[] segmentSlopes;
    /**
     * Per-segment bits: bits 2-3 give the lanes removed from the left side and bits 4-5 the lanes
     * removed from the right side.
     */
    static byte[] segmentLanes;
    static int opponentCount;
    private static int shapeCount;
    private static byte[] partCounts;
    /**
     * For each shape, a list of part records whose first short is a type code from 0 to 3; the
     * record length depends on the type.
     */
    private static short[][][] partData;
    static short[][] obstacleShapes;
    private static int vergeKindCount;
    private static int[] vergeSpreads;
    private static int[][] vergeColors;
    private static byte[] vergeSides;
    private static short[][] objectFrames;
    static short[][] objectAnimations;
    private static int[] edgeStarts;
    static int[] objectWidths;
    /**
     * Only the first entryCount elements of entryIds are searched by indexOfEntry.
     */
    private static int entryCount;
    static int[] objectHit;
    private static int[] entrySegments;
    private static int[] entryIds;
    private static int objectCount;
    /**
     * After step 3, objectTypes and objectXs hold the level's own entries followed by the
     * entries that were set aside from level 0.
     */
    static byte[] objectTypes;
    static short[] objectXs;
    private static byte[] pendingTypes;
    private static short[] pendingSegments;
    private static short[] pendingXs;
    /**
     * One value for each segment. Step 3 overwrites the value at the segment of each level-0 entry
     * it merges with 4096 plus that entry's index in the merged tables.
     */
    /**
     * Per-segment roadside code: the top nibble picks the kind (0x3000 part list, 0x2000 wall
     * block, 0x1000 object; Car.scanTrack also reacts to 0x7000 jumps and 0x8000 hazards), bit
     * 0x800 mirrors it and the low 11 bits index its data (a jump's low 12 bits are its strength).
     */
    static short[] segmentEvents;
    /**
     * Per-segment flags: the top two bits select side-fill (0x80) or verge (0x40) drawing, 0x20 ends
     * the current run, bits 0-1 pick sides and the low nibble picks a verge kind.
     */
    static byte[] segmentFlags;
    private static int[] visibleSegments;
    static int[] viewXBase;
    static int[] viewDepthBase;
    static int[] viewYBase;
    static int[] viewXScale;
    static int[] viewDepthScale;
    static int[] viewYScale;
    private static int[] rowAngles;
    private static int[] rowScales;
    private static int[] rowTops;
    private static int[] rowClipLefts;
    private static int[] rowClipWidths;
    private static short[] drawCounts;
    /**
     * Per-row object lists whose lengths live in drawCounts; projection resets those lengths to
     * zero each frame.
     */
    private static Car[][] drawLists;
    private static short[] collidableCounts;
    private static Car[][] collidableLists;
    /**
     * Screen y of the highest road line drawn so far: the road pass restarts it at 113 and moves it
     * up, and the next frame's background stops at it.
     */
    private static int roadTop;
    /**
     * rowScreenX, rowScreenY and rowScreenWidth hold each projected row's left screen x, even screen
     * y and width; a width of 0 marks a row that was not projected.
     */
    private static int[] rowScreenX;
    private static int[] rowScreenY;
    private static int[] rowScreenWidth;
    private static int wallOffset;
    private static int leftShade;
    private static int rightShade;
    private static int wallTypeCount;
    private static int[] wallColors;
    private static short[] wallWidths;
    private static short[] wallHeights;
    private static int sideFillColorEven;
    private static int sideFillColorOdd;
    private static int bottomBandColor;
    private static int[] heightTargets;
    private static int[] focalTargets;
    private static int[] arcTargets;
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
    static Car rivalCar;
    private static Car[] trafficCars;
    /**
     * Zero-based race position; the HUD shows playerRank + 1.
     */
    /**
     * Player's zero-based place in the ranking; formatOrdinal turns 0 into "1 st".
     */
    static int playerRank;
    private static int countdownTimer;
    static int lapCount;
    static int rivalHeadStart;
    /**
     * Five rows of two ints, all zero at class load. The outer array and each row are allocated at
     * once, so no row is null.
     */
    /**
     * Five pairs per frame for the speed streaks: a random angle and a random length jitter.
     */
    private static int[][] streakPairs = new int[5][2];
    /**
     * Number of toggleKeys entries matched so far on the main menu.
     */
    private static int toggleKeyCount;
    /**
     * Same count for unlockKeys, and for finishKeys in the race (screen 42) and moneyKeys on screen
     * 39; advanced only while cheatsEnabled is set.
     */
    private static int cheatKeyCount;
    /**
     * Flipped each time the whole toggleKeys sequence has been entered.
     */
    private static boolean cheatsEnabled;
    static int bankedScore;
    static boolean hasRival = true;
    private static int bannerTimer;
    private static int bonusLaps;
    private static int missionType;
    private static int checkpointOffset;
    private static int objectiveCount;
    private static int missionRow;
    private static int[] checkpointHits;
    private static int checkpointMin;
    private static int checkpointMax;
    private static int checkpointSpeed;
    private static int collisionLimit;
    private static int timeLimit;
    private static int targetScore;
    private static int selectedTrack;
    /**
     * Whether the last race was won, copied from raceWon. Passed to applyRaceResult and
     * processRaceResult when screen 37 is entered with resultPending set; a new game sets it back
     * to false.
     */
    private static boolean pendingWin = false;
    /**
     * The array exists from class load, but its three Image slots start null and must be filled
     * before anything is drawn from them.
     */
    private static Image[] images = new Image[3];
    private static Sprite[] carSprites;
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
     * Shared scratch text; the price row on screen 39 reads it right after formatThousands to draw
     * the price.
     */
    /**
     * Scratch buffer shared by formatThousands and formatDate; each call clears it first, so a
     * caller must read the result before formatting anything else.
     */
    private static StringBuffer textBuffer = new StringBuffer();
    /**
     * Font sprite array that the menus draw text with; setPalette switches between the normal and
     * highlighted text colours. Its initializer runs while fontSprites is still null, so it starts
     * null and gets its value when loadFont assigns it.
     */
    private static Sprite[] textFonts = fontSprites;
    private static RecordStore recordStore;
    /**
     * The table holds 55 ints, which divide evenly into five runs of eleven. Each run begins with
     * a four-digit value, and a run starting at position k*11 ends at k*11+10.
     */
    private static int[] carStats = {2008, 1340, 330, 8, 310, 7, 25, 8500, 7, 19, 21, 2008, 1380, 360, 8, 279, 7, 25,
            7200, 7, 18, 15, 2008, 1380, 295, 12, 436, 7, 24, 7462, 7, 19, 15, 2004, 880, 340, 12, 340, 6, 22, 6952, 6,
            18, 15, 1995, 1100, 325, 12, 242, 7, 25, 8500, 7, 19, 15};
    /**
     * Text ids of the four stat labels that drawCarStats draws, indexed by stat row.
     */
    private static int[] statLabelIds = {426, 427, 428, 429};
    /**
     * Text ids of the units appended after a stat value in drawCarStats.
     */
    private static int[] statUnitIds = {335, 337};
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
    private static int[][] upgradeEffects = {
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
     * placing playerRank (0 to 2) chooses the column only in mode 0.
     */
    private static int[][] rewardTable = {{6700, 5600, 4000}, {8800, 7400, 5200}, {11000, 9700, 6800},
            {14000, 12000, 8500}};
    /**
     * The table's 54 ints split into six runs of nine, and the first value of the runs counts from
     * 0 to 5. Trailing slots that a run does not use are filled with -1, so any code that scans a
     * run has to treat -1 as empty.
     */
    private static int[] newsData = {0, 0, 1, 20, 2, 1, -1, -1, -1, 1, 0, 2, 30, 0, 1, -1, -1, -1, 2, 0, 0, 50, 2, 1,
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
    private static boolean urlSupported;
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
    private static byte[] lineBuffer;
    /**
     * Write position in outBuffer. Every write helper advances it, and it is reset to zero before
     * each image.
     */
    private static int outPos;
    /**
     * Offset in outBuffer where the current chunk's checksummed part starts; each CRC is computed
     * from here up to outPos.
     */
    private static int chunkStart;
    /**
     * These are the eight bytes that open every PNG file under the PNG standard. The first byte,
     * 0x89, is written as -119 because Java bytes are signed.
     */
    /**
     * The signature and chunk type arrays are copied into outBuffer as they are; step 7 never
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
    private static byte[] ihdrSettings = {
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
    private static boolean[] spritesToLoad;
    private static boolean firstLoad = true;
    private static int shakeTimer;
    /**
     * Strength of the pending screen shake; shake replaces it only when the new strength is at
     * least this value, or when shakeTimer has run out.
     */
    private static int shakeStrength;
    private static int raceTime;
    static int styleScore;
    private static int bonusEnergy;
    private static boolean raceUpdated;
    private static boolean raceSoundStarted;
    /**
     * Held-arrow flags; while set they make the screens repaint and draw the pressed arrow frames.
     */
    private static boolean movedUp;
    private static boolean movedDown;
    private static boolean movedLeft;
    private static boolean movedRight;
    private static boolean demoQuit;
    private static int[][] optionTextIds = { {
		342, 343, 341
	}, {
		361, 364, 363
	}
	};
    /**
     * boostActive, musicTrack and objectSlot are package-visible, unlike their private
     * neighbours, so other classes in the package can read and change them directly.
     */
    static boolean boostActive;
    private static int creditsSpeed = 1;
    private static boolean raceLoaded;
    private static boolean cupCompleted;
    private static boolean eventUnlocked;
    private static boolean inCountdown;
    static int musicTrack;
    private static boolean flybyDone = true;
    private static int elapsedTotal;
    private static int[][][] weatherZones;
    private static int[][] zoneCounts;
    private static int[] dustColors = {
		16777215, 13434879, 10092543
	};
    private static int[] rainColors = {
		13619151, 9408399, 12566463
	};
    /**
     * particleX, particleY, particleDrift, particleFall and particleColors are parallel arrays indexed by the
     * same particle slot.
     */
    private static int[] particleX = new int[18];
    private static int[] particleY = new int[18];
    private static byte[] particleColors = new byte[18];
    private static byte[] particleDrift = new byte[18];
    private static byte[] particleFall = new byte[18];
    private static int currentRoad;
    private static int particleSegment;
    private static int particleOffset;
    private static int weatherMode;
    private static int weatherDensity;
    private static byte[] stepLengths = {
		0, 10, 30, 40, 20, 60, 30, 30, 30, 50, 40, 50, 30, 40, 40, 50, 50, 50, 50, 50
	};
    /**
     * One bit per group, checked for groups 1 to 3 by countOpenGroups.
     */
    private static int openGroupBits;
    /**
     * openEventBits, doneEventBits and seenEventBits each hold one bit per grid cell at index row * 3
     * + col.
     */
    private static int openEventBits;
    /**
     * Holds one bit per stage entry at position row * 3 + column, set when an entry is chosen
     * while isEventNew reports it free.
     */
    private static int seenEventBits;
    private static int doneEventBits;
    /**
     * Achievement bits, one per id 0..18, set by checkAchievement.
     */
    private static int achievementBits;
    private static int dataKey;
    private static int nextGroup;
    /**
     * Holds the clock's start timestamp rather than a duration; getElapsedTime subtracts it from
     * the current time.
     */
    private static long clockStart;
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
    static int objectSlot;
    /**
     * Screen that the dialog on screen 38 changes to when it closes; screen 39 also keeps carCursor
     * when this is 38.
     */
    private static int returnScreen;
    private static int pendingScreen;
    private static boolean screenChangePending;
    private static boolean inTransition;
    private static int screenTicks;
    private static int elapsedSinceStart;
    /**
     * Frames since the reveal last redrew; divided by 3 it gives the row due next.
     */
    private static int animTicks;
    /**
     * On the achievement screen, the first row of the next page, or 0 when no further page remains.
     */
    private static int nextPageRow;
    private static boolean[] newAchievements;
    /**
     * Selected entry of the main menu grid, an index into mainMenuIds.
     */
    private static int mainMenuIndex;
    private static int cellX;
    private static int hudVisible;
    private static int[] dayTemplates = {
		2, 7, -1, 4, 8, -1, 0, 7, -1, 4, 8, -1, 0, -1, -1, 3, 7, -1, 3, 8, -1, 1, 7, -1, 1, 8, -1, 5,
		7, -1, 2
	};
    /**
     * Flat stage table of 7 ints per entry and three entries per row, so entry (row, col) starts
     * at 7 * (row * 3 + col).
     */
    private static int[] eventTable = {
		1, 3, 0, 349, -1, 4, 357, 1, 1, 1, 352, -1, 28, 357, 5, 4, 2, 351, -1, 9, 357, 1, 3, 1, 349,
		-1, 5, 358, 5, 4, 2, 351, -1, 9, 358, 1, 1, 0, 352, -1, 28, 358, 1, 3, 1, 349, -1, 4, 359, 1, 4, 0, 351,
		-1, 9, 359, 5, 1, 2, 352, -1, 28, 359, 1, 3, 2, 349, -1, 4, 360, 1, 1, 0, 352, -1, 28, 360, 5, 4, 1,
		351, -1, 9, 360
	};
    private static int[] trackInfo = {
		0, 342, 1, 343, 2, 341, 3, 341
	};
    private static int ownedCars;
    private static int flags2;
    private static int unlockFlags;
    private static int badgeFlags2;
    private static int milestoneFlags;
    /**
     * One bit per item number; an item counts as owned when ownedItems & (1 << item) is non-zero,
     * so item 2 uses bit value 4.
     */
    private static int ownedItems;
    private static String playerName;
    private static int aiState;
    private static int aiTimer;
    private static int aiTarget;
    private static int playerMoney;
    private static int reputation;
    private static int aiCooldown;
    private static int currentDay;
    private static int currentMonth;
    private static int currentYear;
    private static int lastStage;
    private static int careerStage;
    private static int newsType;
    private static boolean lastRaceWon;
    /**
     * When this is below 2, entering screen 38 sets showShopFirst, which screen 41 consumes once.
     */
    private static int aiGroup;
    private static boolean isAiLocked;
    private static int[] monthSchedule;
    private static boolean newsBuilt;
    /**
     * When set, entering screen 37 applies and processes the race result and saves the game once,
     * then clears the flag.
     */
    private static boolean resultPending;
    private static boolean hasSaveFlag;
    private static boolean careerStarted;
    private static boolean bossAlive;
    private static boolean isAiHidden;
    private static int hubCursor;
    /**
     * Pairs of (icon frame, text id); the text id of the chosen pair decides where screen 37 goes.
     */
    private static int[] menuItems;
    private static int[] hubMenuItems = {
		9, 366, 10, 316, 11, 399, 12, 398
	};
    private static int blinkPeriod;
    /**
     * Counts down by scaled ticks on screen 37; while blinkLoop is set it is reloaded by twice
     * blinkPeriod each time it drops below zero, otherwise it stops at 0.
     */
    private static int blinkTimer;
    private static boolean blinkLoop;
    /**
     * blinkInterval is a static final, so its initializer assigns it exactly once during class
     * initialization. The compiler rejects any later write to it.
     */
    private static final int blinkInterval = milliToFixed(500);
    /**
     * Per-button state: pressButton sets 1 while a button is held and 2 once it is released or its
     * time runs out.
     */
    private static int[] buttonStates;
    /**
     * Adds up elapsedTicks since the current press began; updateButtonPress releases the button
     * once this reaches 120.
     */
    private static long pressTime;
    private static int pressedButton = -1;
    /**
     * 1 while messageTimer counts down, 2 once it has run out; only in state 2 does a yes on
     * dialogType 1 open the next dialog.
     */
    private static int messageState;
    private static int messageTimer;
    private static String messageText;
    private static int pendingMessages;
    private static int messageCount;
    /**
     * Four ints per queued message (popup flag, 0, icon id, -1). Its 20 ints match the 10 strings
     * in messageTexts, so both hold five messages.
     */
    private static int[] messageParams;
    private static String[] messageTexts;
    /**
     * moneyAnimSpan, carLockTextIds and upgradeLockTextIds are also static finals. For the two
     * arrays, only the reference is fixed, so their elements can still be overwritten after
     * initialization.
     */
    private static final int moneyAnimSpan = 13568;
    private static final int[] carLockTextIds = new int[]
	{
		357, 358, 359, 359
	};
    private static final int[][] upgradeLockTextIds = { {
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
    private static int[] offerIndices;
    /**
     * 1 is a two-choice prompt; 2 to 5 show text only and close on confirm.
     */
    /**
     * The step that handleShopAction last settled on, from 0 to 5.
     */
    private static int dialogType;
    /**
     * Money shown on screen 38; each update it moves by moneyStep towards targetMoney until it
     * reaches it.
     */
    /**
     * The money value currently displayed; the purchase step subtracts prices from it rather than
     * from money.
     */
    private static int displayedMoney;
    private static int targetMoney;
    private static int moneyStep;
    private static boolean advanceFlag = true;
    /**
     * When set, handleShopAction takes the car purchase path; otherwise the upgrade or paint path.
     */
    private static boolean buyingCar;
    /**
     * Set on entering screen 38 while aiGroup is below 2; screen 41 then opens screen 38 once and
     * clears it. A new career starts at stage 2 when it is set, otherwise at stage 3.
     */
    private static boolean showShopFirst;
    /**
     * Choice on the type 1 dialog, 0 or 1; it goes back to 1 after an interruption.
     */
    private static int choiceIndex;
    /**
     * Triples per offer: item number first and a value at offset 2 that must be positive for the
     * item to be offered.
     */
    private static int[] shopItems = {
		0, -1, 300000, 1, -1, 300000, 2, -1, 75000
	};
    /**
     * Icon frame for each of the five item indexes 0 to 4.
     */
    private static int[] itemIcons = {
		4, 6, 8, 5, 7
	};
    private static int carCursor;
    private static int garageBackScreen;
    private static int paintChoice;
    /**
     * The paint index chosen for each of the five cars.
     */
    private static int[] carPaint;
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
    private static int currentCar;
    private static int[] statOrder = {
		2, 4, 9, 10
	};
    /**
     * Icon frame per upgrade slot 0 to 2; a slot whose frame is 6 draws no stars and no bar.
     */
    private static int[] upgradeIcons = {
		5, 7, 6
	};
    private static int[] upgradeNames = {
		421, 422, 423
	};
    /**
     * Holds the highest contiguous level bought; drawCarStats overwrites it as a side effect while
     * painting the shop state.
     */
    private static int upgradeLevel = -1;
    private static int upgradeIndex;
    private static boolean upgradeLocked = true;
    /**
     * Upgrade values for five items and three slots; created on first entry to screen 50 or 54.
     */
    // Bit mask of bought upgrade levels per car and category.
    private static int[][] purchasedUpgrades;
    private static int modeCount;
    private static int menuCursor;
    /**
     * Current choice in each of the two race setup rows: row 0 becomes selectedTrack and row 1
     * becomes gameMode.
     */
    private static int[] setupChoices;
    private static int menuLength;
    private static int galleryTop;
    /**
     * Cursor in the 19-entry trophy list on screen 53, which galleryTop follows as the top visible
     * entry; it wraps from 0 to 18 and from 18 to 0.
     */
    private static int galleryCursor;
    /**
     * Pressed scroll arrows on screen 53, drawn for one frame and then cleared.
     */
    private static boolean galleryUp;
    private static boolean galleryDown;
    /**
     * Combined as 3 * careerRow + careerCol to give the car index that unlockScreen tests.
     */
    private static int careerRow;
    /**
     * Selected column (0..2) within the current stage row; reset to 0 whenever
     * the row changes.
     */
    private static int careerCol;
    private static int optionCount = 8739;
    private static boolean cutsceneActive;
    /**
     * Pressed-arrow flags that update clears every frame, so a pressed frame shows only for the
     * frame of the key press.
     */
    /**
     * These four flags record which arrow was pressed this frame on the stage screen, so phase 2
     * can draw a pressed arrow once.
     */
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean upPressed;
    /**
     * Each of these four flags is set by a key event and cleared at the start of the next update,
     * so the pressed arrow is drawn for one update only.
     */
    private static boolean downPressed;
    private static int eventCount;
    private static int pageIndex;
    /**
     * Number of stage pages the counter shows; navigation stops at pageCount - 1.
     */
    private static int pageCount;
    /**
     * Best times, stored at index careerRow * 3 + careerCol. A stored 0 means no time has been
     * set yet.
     */
    /**
     * Created with 12 entries the first time an item is confirmed for a race on screen 39.
     */
    /**
     * Indexed like seenEventBits bits, 3 * row + column; a value of 0 or less means no time is
     * shown.
     */
    private static int[] bestLapTimes;
    private static int statsChoice;
    private static String netHost;
    private static String modesText;
    private static String carsText;
    /**
     * Page 0 to 3 of the records on screen 55; each page covers three records of seven values.
     */
    private static int recordPage;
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
     * Keyboard cursor column 0..5; keyRow below is the row 0..4, and keyIndex is kept equal to keyRow
     * * 6 + keyColumn as the index of the key under the cursor.
     */
    private static int keyColumn;
    private static int keyRow;
    /**
     * Pixel position of the cursor box: cursorBoxX = 28 + 12 * keyColumn and cursorBoxY = 45 + 12 *
     * keyRow, always 6 less than the key's drawing point on each axis.
     */
    private static int cursorBoxX = 28;
    private static int cursorBoxY = 45;
    private static int keyIndex;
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
    /**
     * When set, screen 41 clears the saved item choice and progress and goes to screen 58 in place
     * of the menus.
     */
    private static boolean tutorialActive;
    /**
     * Row of tutorialScript that drawHud is on; holding key slot 6 moves it to the next row.
     */
    private static int tutorialStep;
    private static boolean holdLine;
    /**
     * Set while a tutorialScript prompt of kind 0 or 2 is held; drawHud then clears the HUD bands,
     * blinks the HUD and draws only the items that the row's column 1 selects.
     */
    private static boolean holdMessage;
    private static int promptFrames;
    /**
     * Rows of the scripted prompt sequence: column 0 selects the step kind (0, 1 or 2), and column
     * 1 holds a segment number or a selector compared against 0, 1, 2 and 3.
     */
    /**
     * Rows indexed by tutorialStep. Column 1 is compared against 3 to decide whether the race screen
     * pauses its clock while holdLine is set.
     */
    private static int[][] tutorialScript = {
		{1, 0, 39}, {1, 0, 40}, {0, 0, 41}, {0, 1, 42}, {0, 1, 43}, {0, 2, 44}, {0, 2, 45},
		{1, 4, 47}, {1, 8, 49}, {1, 13, 48}, {1, 18, 50}
	};
    /**
     * promptText is the last static field and starts null. Concatenating it before assignment
     * yields the text "null" and does not throw.
     */
    private static String promptText;

    /*
     * Drives the game's timing, input and drawing on a Nokia full-screen canvas. A thread in run()
     * asks for a repaint about every 125 ms while the state number in screenId stays non-negative.
     * Each paint() measures elapsed time, copies per-key counters from keyCounters into keyState and
     * calls runScreenLogic. keyPressed and keyReleased update keyCounters from platform events: a positive
     * value counts frames held, and a negative value marks a release that is seen on the next frame.
     * hideNotify and showNotify pause and resume by toggling isHidden and clearing keys, and setting
     * screenId to -1 ends the loop and destroys the app.
     */

// Utility Methods

    // Replaces each "%sN" in the pattern with the N-th argument
    private static String formatMessage(String pattern, String[] args)
    {
        String result = "";
        // A pattern with no '%' is returned as the same object without building anything.
        if(pattern.indexOf('%') < 0)
            return pattern;
        // i marks the start of text not yet copied into result, and j is the search position; setting
        // j to -1 ends the loop.
        int i = 0;
        int j = 0;
        do
        {
            // With no further '%', or with '%' among the last two characters, the rest of the text
            // from i is appended as is and the loop stops.
            if((j = pattern.indexOf('%', j)) < 0 || j >= pattern.length() - 2)
            {
                result += pattern.substring(i);
                j = -1;
            } else
            {
                // A character other than 's' only prints a console message; the digit two places
                // on is still read as an index.
                if(pattern.charAt(j + 1) != 's')
                    System.out.println("Invalid string format pattern '" + pattern + "'");
                // Subtracting 48 turns '0'..'9' into 0..9, so only arguments 0 to 9 can be
                // reached. For example, "Lap %s1 of %s2" with {"x","3","5"} becomes "Lap 3 of 5".
                int argIndex = pattern.charAt(j + 2) - 48;
                // An index outside the array leaves the '%' sequence in the text: j moves on by
                // one, and the characters are copied later with the following text.
                if(argIndex >= 0 && argIndex < args.length)
                {
                    result += pattern.substring(i, j);
                    result += args[argIndex];
                    // Skips the three characters of "%sN" and moves the copy start past them.
                    j += 3;
                    i = j;
                } else
                {
                    j++;
                }
            }
        } while(j >= 0);
        return result;
    }

	private static String getFeatureText()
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
	 * setState(1) copies the old screenId into previousScreen, so previousScreen is reset to -1 afterwards to
	 * leave no previous state.
	 */
	GameCanvas()
	{
		keyState = new byte[15];
		keyCounters = new byte[15];
		returnScreen = -1;
		pendingScreen = -1;
		screenChangePending = false;
		inTransition = true;
		screenTicks = 0;
		elapsedSinceStart = 0;
		setState(1);
		previousScreen = -1;
		savedScreen = -1;
		nextScreen = -1;
		needsUpdate = true;
	}

	public final void hideNotify()
	{
		// A second hide while already paused does nothing, so pauseClock runs once per hide.
		if(isHidden)
		{
			return;
		}
		if (!isHidden)
		{
			pauseClock();
            isHidden = true;
            needsUpdate = true;
            // Clears keys so a key that is down when the canvas is hidden does not stay pressed.
            clearKeyStates();
			try
			{
				StringTable.stopSounds();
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
		if (isHidden)
		{
			// Clearing isHidden lets run request repaints again and lets paint draw.
			isHidden = false;
		}
	}

    static void quitGame()
    {
        // -1 fails the loop test in run, which then ends the thread and calls destroyApp.
        screenId = -1;
    }

    public final void run()
	{
		try
		{
			loopStarted = true;
			while (screenId >= 0)
			{
				lastUpdate = System.currentTimeMillis();
				if (!GameCanvas.isHidden)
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
			// Any exception in the loop stops the game the same way quitGame does.
			screenId = -1;
		}
		// Reached both on a normal stop and after an exception.
		GloftGT2M.instance.destroyApp(true);
	}

	public final void paint(Graphics g)
	{
		if (loopStarted && !isHidden)
		{
			currentTime = System.currentTimeMillis();
			elapsedTicks = (int)(currentTime - lastPaintTime);
			lastPaintTime = currentTime;
			totalTime = totalTime + elapsedTicks;
			// States 32 and 36 do not advance frameCounter.
			if (screenId != 32 && screenId != 36)
			{
				frameCounter++;
			}
			// Ages each key after taking its snapshot. A negative value, a release shown this
			// frame, is cleared to 0, so each release is seen once. A positive value counts up,
			// capped at 126 to stay within a byte.
			for (int i = 0; i < 15; i++)
			{
				GameCanvas.keyState[i] = keyCounters[i];
				if (keyCounters[i] != 0)
				{
					if (keyCounters[i] < 0)
					{
						keyCounters[i] = 0;
					} else if (keyCounters[i] < 126)
					{
						keyCounters[i]++;
						// Slots 13 and 14 (soft keys -6 and -7) are negated right after counting.
						// A press stored as 1 is copied as 1, then becomes -2, and the next frame
						// sees -2 as a release, so soft keys act once per press.
						if (i >= 13)
						{
							keyCounters[i] = (byte) -keyCounters[i];
						}
					}
				}
			}

			try
			{
				GameCanvas.g = g;
				buffG = g;
				directGraphics = DirectUtils.getDirectGraphics(g);
				runScreenLogic();
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
				screenId = -1;
			}
			dirty = false;
			// Moves the flag set by setState into firstFrame for the next frame, then clears it.
			firstFrame = stateChanged;
			stateChanged = false;
		}
	}

	protected final void keyPressed(int i)
	{
		byte key = getKeyIndex(i);

		// Repeated press events for a key already held are ignored, so its frame count keeps
		// going.
		if (keyCounters[key] > 0)
		{
			return;
		}
		
		// A release that paint has not yet aged is dropped, and the count starts again at 1.
		if (keyCounters[key] < 0)
		{
			keyCounters[key] = 0;
		}

		if (keyCounters[key] < 126)
		{
			keyCounters[key]++;
		}
	}

	 protected final void keyReleased(int i)
    {

        byte slot = getKeyIndex(i); 
        		
		// Negating keeps the held-frame count as the magnitude; a press and release between two
		// frames gives -1.
		if (keyCounters[slot] > 0)
        {
			keyCounters[slot] = (byte) -keyCounters[slot];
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
			keyCounters[i] = 0;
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
		previousScreen = screenId;
		screenId = i;
		// Until inCountdown is set, every state change resets screenStep to 0.
		if(!inCountdown)
        {
            screenStep = 0;
        }        
		needsUpdate = true;
		// stateChanged becomes firstFrame after this paint, marking the first frame of the new state.
		stateChanged = true;
		inTransition = true;
	}

	private static void setStateWithSaved(int i, int j)
	{
		setState(i);
		// Stored after setState, which leaves savedScreen unchanged, so restoreSavedState can later
		// return to j.
		savedScreen = j;
	}

	private static void restoreSavedState()
	{
		setState(savedScreen);
	}

	private static void restorePreviousState()
	{
		setState(previousScreen);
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
            String urlSupport = GloftGT2M.instance.getAppProperty("URL-SUPPORT");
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
        // mainMenuIds = { 3,4,5,7,8 } when FeatureCheck.isSupported(), else { 3,4,5,7 }
        if (FeatureCheck.isSupported()) {
            // Every call rebuilds all tables and resets the runtime fields below. Calling it again
            // in mid-game therefore throws away the current state. The table lengths depend on
            // FeatureCheck.isSupported(), so code that reads them should go by .length rather than
            // a fixed count.
            mainMenuIds = new int[5];
            mainMenuIds[0] = 3;
            mainMenuIds[1] = 4;
            mainMenuIds[2] = 5;
            mainMenuIds[3] = 7;
            mainMenuIds[4] = 8;
        } else {
            mainMenuIds = new int[4];
            mainMenuIds[0] = 3;
            mainMenuIds[1] = 4;
            mainMenuIds[2] = 5;
            mainMenuIds[3] = 7;
        }

        // mainMenuIcons = { 18,13,20,19,21,0,0 } when supported, else { 18,13,20,19 }
        if (FeatureCheck.isSupported()) {
            // Slots 5 and 6 are never assigned and keep Java's default of 0. In the other branch
            // those indices do not exist at all.
            mainMenuIcons = new int[7];
            mainMenuIcons[0] = 18;
            mainMenuIcons[1] = 13;
            mainMenuIcons[2] = 20;
            mainMenuIcons[3] = 19;
            mainMenuIcons[4] = 21;
        } else {
            mainMenuIcons = new int[4];
            mainMenuIcons[0] = 18;
            mainMenuIcons[1] = 13;
            mainMenuIcons[2] = 20;
            mainMenuIcons[3] = 19;
        }

        // optionIds = { 11, 355, 6, 13 }
        optionIds = new int[4];
        optionIds[0] = 11;
        optionIds[1] = 355;
        optionIds[2] = 6;
        optionIds[3] = 13;

        // urlSupported = checkUrlSupport(); pauseMenuIds = { 2,3,4,5,8,10 } if true, else {3,4,5,8,10}
        urlSupported = checkUrlSupport();
        if (urlSupported) {
            pauseMenuIds = new int[6];
            pauseMenuIds[0] = 2;
            pauseMenuIds[1] = 3;
            pauseMenuIds[2] = 4;
            pauseMenuIds[3] = 5;
            pauseMenuIds[4] = 8;
            pauseMenuIds[5] = 10;
        } else {
            pauseMenuIds = new int[5];
            pauseMenuIds[0] = 3;
            pauseMenuIds[1] = 4;
            pauseMenuIds[2] = 5;
            pauseMenuIds[3] = 8;
            pauseMenuIds[4] = 10;
        }

        // raceOptionIds = { 30, 33, 9 }
        raceOptionIds = new int[3];
        raceOptionIds[0] = 30;
        raceOptionIds[1] = 33;
        raceOptionIds[2] = 9;

        // helpPages = { 18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37 }
        helpPages = new int[20];
        helpPages[0] = 18;
        helpPages[1] = 19;
        helpPages[2] = 20;
        helpPages[3] = 21;
        helpPages[4] = 22;
        helpPages[5] = 23;
        helpPages[6] = 24;
        helpPages[7] = 25;
        helpPages[8] = 26;
        helpPages[9] = 27;
        helpPages[10] = 28;
        helpPages[11] = 29;
        helpPages[12] = 30;
        helpPages[13] = 31;
        helpPages[14] = 32;
        helpPages[15] = 33;
        helpPages[16] = 34;
        helpPages[17] = 35;
        helpPages[18] = 36;
        helpPages[19] = 37;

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

        // carIds 5×3, first column 0..4
        carIds = new int[5][3];
        // Only column 0 of each row is set; columns 1 and 2 stay 0.
        carIds[0][0] = 0;
        carIds[1][0] = 1;
        carIds[2][0] = 2;
        carIds[3][0] = 3;
        carIds[4][0] = 4;

        // rewardRows 6×3
        rewardRows = new int[6][3];
        rewardRows[0][0] = 42;
        rewardRows[0][1] = -1;
        rewardRows[0][2] = 0;
        rewardRows[1][0] = 46;
        rewardRows[1][1] = 2;
        rewardRows[1][2] = 1;
        rewardRows[2][0] = 437;
        rewardRows[2][1] = 4;
        rewardRows[2][2] = 3;
        rewardRows[3][0] = 435;
        rewardRows[3][1] = 6;
        rewardRows[3][2] = 5;
        rewardRows[4][0] = 436;
        rewardRows[4][1] = 8;
        rewardRows[4][2] = 7;
        rewardRows[5][0] = 48;
        rewardRows[5][1] = -1;
        rewardRows[5][2] = 9;

        // toggleKeys = { 11, 3, 2, 7, 9, 12 }
        toggleKeys = new int[6];
        toggleKeys[0] = 11;
        toggleKeys[1] = 3;
        toggleKeys[2] = 2;
        toggleKeys[3] = 7;
        toggleKeys[4] = 9;
        toggleKeys[5] = 12;

        // unlockKeys = { 11, 4 }
        unlockKeys = new int[2];
        unlockKeys[0] = 11;
        unlockKeys[1] = 4;

        // finishKeys = { 11, 10 }
        finishKeys = new int[2];
        finishKeys[0] = 11;
        finishKeys[1] = 10;

        // moneyKeys = { 11, 5 }
        moneyKeys = new int[2];
        moneyKeys[0] = 11;
        moneyKeys[1] = 5;

        // Reset runtime state
        Car.currentState = null;

        slowMotionTimer = 0;

        slowMotion = false;

        raceWon = false;

        finished = true;

        // All slots start as null. buildSpriteFrames dereferences sprites[spriteIndex], so that
        // slot must be loaded before it is called.
        sprites = new Sprite[9];

        uiSprites = new Sprite[9];
        fontSprites = new Sprite[1];

        // A single sample buffer shared by every Sprite, replaced on each call here.
        Sprite.sampleBuffer = new short[10000];

        raceSelection = new byte[4];

        initialized = true;

        useKmh = true;

        soundSetting = 1;

        scores = new int[12];

        cursorLevels = new int[10];

        menuDirty = new boolean[10];

        menuStack = new int[10];

        hasSelection = true;

        openGroupBits = 0;

        openEventBits = 0;

        seenEventBits = 0;
        doneEventBits = 0;
        achievementBits = 0;

        // Runs after the counters and bit masks above are zeroed, so any change it makes to them
        // is not undone by this reset.
        openGroup(0, true);

        toggleKeyCount = 0;

        cheatKeyCount = 0;

        cheatsEnabled = false;

        // Has to run before drawTextById, or drawNumber with a word id, calls
        // StringTable.getString.
        StringTable.loadTexts();
        statsMenuItems = new int[2];
        statsMenuItems[0] = 402;
        statsMenuItems[1] = 403;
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

            // encodeFrame turns the scaled pixels into image bytes. Sprite.encodedLength, read after
            // that call returns, gives how many bytes createImage should take.
            imgArray[i] = Image.createImage(
                    s.encodeFrame(
                            s.palettes[s.currentPalette],
                            false,
                            s.currentPalette,
                            scaled,
                            sw,
                            sh,
                            true,
                            0),
                    0,
                    Sprite.encodedLength);

            i++;
        }
        // Replaces any set built earlier for this slot.
        scaledOffsets[slot] = scaledOfs;
        scaledImages[slot] = imgArray;
    }

    // =====================================================================
    // Scaled frame renderer
    // =====================================================================

    // Draws the pre-scaled frame of `slot` for progress 0..4096; returns the step drawn
    static int drawSpriteFrame(int slot, int progress, int x, int y, int transform) {
        // The step index is (steps * progress - 1) >> 12. With 4 steps, progress 1024 picks step
        // 0, 1025 picks step 1, and 4096 picks step 3. Values are clamped to 1..4096 so the index
        // stays within the images.
        Image[] imgs = scaledImages[slot];
        int steps = imgs.length;
        if (progress > 4096) progress = 4096;
        if (progress < 1) progress = 1;
        int idx = (steps * progress - 1) >> 12;
        byte[] ofs = scaledOffsets[slot];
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
    // Filled triangle
    // =====================================================================

    static void drawFilledTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // Forwards to Sprite.fillTriangle with the shared Graphics g as the target.
        Sprite.fillTriangle(g, x1, y1, x2, y2, x3, y3);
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
        // Returns Sprite.textWidth as it is left once drawText has run.
        return Sprite.textWidth;
    }

    // =====================================================================
    // Text wrapping
    // =====================================================================

    // Finds the end of the line starting at `start` that fits `wrapWidth` pixels
    private static int findLineEnd(String text, int ignored, int start, int wrapWidth) {
        // Adds up the width of each word with measureLine, which leaves the result in
        // Sprite.textWidth, plus 4 pixels for each space between words. It returns the index of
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
                    width += Sprite.textWidth;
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
                    width += Sprite.textWidth;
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
            // A line ended by a newline already has its break: findLineEnd gives the index past it.
            if (breakEnd > pos && text.charAt(breakEnd - 1) == '\n') {
                breakEnd--;
            }
            // An unchanged position means the next word cannot fit even alone. The rest of the
            // text is then left unbroken and the loop ends.
            if (breakEnd == pos && text.charAt(breakEnd) != '\n') {
                breakEnd = len;
            }
            if (breakEnd < len) {
                result = result.substring(0, breakEnd) + '\n' + result.substring(breakEnd + 1);
            }
            pos = breakEnd + 1;
        }
        return result;
    }

    // =====================================================================
    // String renderer
    // =====================================================================

    private static void drawTextById(int textId, int x, int y, int alignment) {
        // StringTable.loadTexts in initTables must have run before this lookup.
        drawText(StringTable.getString(textId), x, y, alignment);
    }

    private static void drawText(String text, int x, int y, int alignment) {
        // fontSprites[0] must be loaded before any text is drawn; every text path in this class
        // goes through it.
        fontSprites[0].drawString(g, text, x, y, alignment);
    }

    private static void drawTextAligned(String text, int x, int y, int alignment) {
        fontSprites[0].drawString(g, text, x, y, alignment);
    }

    /*
     * Loads and releases level resources for a full-screen canvas. Record fields are read in a fixed
     * order from numbered resource streams through StringTable, while glyph lookup tables and sprite
     * layers are built, a loading sequence advances one numbered step per call, and level data is
     * dropped again afterwards. All state is held in static fields shared by these methods, so order
     * matters: loadMenuStep case 18 fills eventParams, and unloadMenu reads it and then clears it.
     * Small helpers write big-endian ints and chunks into outBuffer, compute CRC-32, blend colours and
     * pack a palette image into one byte array.
     */


    /**
     * Reads the record for carId from "/12" field by field, in stream order, and fills state
     * from it. It returns the byte that follows the skipped first byte, or -1 if a read before it
     * throws; a read that throws leaves state only partly filled, and the catch closes the pack.
     */
    private static int loadCar(int carId, Car state) {
        int result = -1;
        try {
            StringTable.open("/12");
            StringTable.seek(carId);
            state.placeAt(0, 0, 0, 0);
            StringTable.skip(1);
            result = StringTable.readUnsignedByte();
            StringTable.readUnsignedByte();
            // Shifting left by 12 makes a fixed-point value with 12 fraction bits.
            state.deceleration = StringTable.readShort() << 12;
            state.deceleration = carStats[currentCar * 11 + 10] << 12;
            state.acceleration = StringTable.toAcceleration(StringTable.readShort());
            // values are scaled to fixed point and converted by 10 / 36
            for (int i = 0; i < 4; i++) {
                int value = StringTable.readShort();
                if (i == 1) {
                    state.speedTable[1] = (carStats[currentCar * 11 + 2] << 12) * 10 / 36;
                } else {
                    // Converts to fixed point and scales by 10/36; for example, a raw 36 gives (36
                    // << 12) * 10 / 36 = 40960, which is 10.0 in this format. The product stays
                    // within int only while the raw value is below 52429.
                    state.speedTable[i] = (value << 12) * 10 / 36;
                }
            }
            // The value read when i is 2 is overwritten here, so slots 1 and 2 always match.
            state.speedTable[2] = state.speedTable[1];
            int count = StringTable.readUnsignedByte();
            // Index 0 is fixed at zero, so gear n's speed sits at index n; a count of 0 still
            // yields a one-element array.
            state.gearThresholds = new int[count + 1];
            state.gearThresholds[0] = 0;
            for (int i = 0; i < count; i++) {
                int value = StringTable.readShort();
                state.gearThresholds[i + 1] = (value << 12) * 10 / 36;
            }
            state.stats = new short[9];
            // Multiplication binds tighter than the shift, so this is byte * 40; a byte of 3 gives
            // 120.
            int offA = StringTable.readUnsignedByte() * 10 << 2;
            state.stats[0] = (short) offA;
            int offB = StringTable.readUnsignedByte() * 10 << 2;
            state.stats[1] = (short) offB;
            state.stats[2] = (short) (StringTable.readUnsignedByte() * 100);
            // The running value starts from the freshly read stats[2].
            state.steerInput = state.stats[2];
            state.stats[3] = (short) StringTable.readUnsignedByte();
            state.stats[4] = (short) (StringTable.readUnsignedByte() * 10);
            state.stats[5] = (short) (StringTable.readUnsignedByte() * 10);
            state.stats[6] = (short) StringTable.readUnsignedByte();
            state.stats[7] = (short) StringTable.readUnsignedByte();
            state.stats[8] = (short) StringTable.readUnsignedByte();
            int entries = StringTable.readUnsignedByte();
            // Only a type 0 state keeps the record tables, in static Car fields; other types
            // skip the same bytes, two 6-byte rows per entry, which is entries * 12.
            if (state.kind == 0) {
                Car.trackRows = entries;
                Car.trackFlags = new byte[entries * 6];
                Car.trackData = new byte[Car.trackRows * 6];
                // Rows are interleaved in the stream: 6 bytes for table A, then 6 bytes for table
                // B, for each row.
                for (int row = 0; row < Car.trackRows; row++) {
                    StringTable.readBytes(Car.trackFlags, row * 6, 6);
                    StringTable.readBytes(Car.trackData, row * 6, 6);
                }
            } else {
                StringTable.skip(entries * 6 << 1);
            }
            StringTable.skip(4);
            // Cars 3 and 4 get skinCount 2; every other car gets 5.
            state.skinCount = carId != 4 && carId != 3 ? 5 : 2;
            StringTable.close();
        } catch (Exception ex) {
            StringTable.close();
        }
        return result;
    }

    /**
     * Builds a reverse lookup from character code to position in charMap inside glyphMaps[0].
     * If charMap[3] is 65, then entry 65 becomes 3. When a code appears twice, the later position
     * wins. A code of 8365 or more throws, and the catch leaves the table partly filled.
     */
    private static void buildGlyphMap() {
        glyphMaps = new short[1][8365];
        glyphParamSets = new short[1][4];
        int idx = 0;
        try {
            for (; idx < 1; idx++) {
                glyphParamSets[idx][0] = 1;
                glyphParamSets[idx][1] = 4;
                glyphParamSets[idx][2] = 7;
                glyphParamSets[idx][3] = 2;
                int length = charMap.length;
                for (int k = 0; k < glyphMaps[idx].length; k++) {
                    glyphMaps[idx][k] = 0;
                }
                // reverse lookup: character code -> position in the map
                for (int k = 0; k < length; k++) {
                    // The cast to byte wraps positions above 127 to negative values.
                    glyphMaps[idx][charMap[k]] = (byte) k;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Requires buildGlyphMap to have run first, since the glyph map and parameters are taken
     * from its arrays, and fontSprites must already be allocated. Every frame except the last is
     * prepared.
     */
    private static void loadFont(int layer) {
        fontSprites[0] = new Sprite();
        fontSprites[0].load(StringTable.loadSpriteData(0), 0);
        fontSprites[0].glyphMap = glyphMaps[0];
        fontSprites[0].glyphParams = glyphParamSets[0];
        for (int i = 0; i < fontSprites[0].paletteCount - 1; i++) {
            fontSprites[0].prepareFrame(i, 0, -1, -1);
        }
        textFonts = fontSprites;
    }

    /**
     * With redraw set, builds frames for sprite slot i + 6 from each objectFrames pair, then prepares and
     * finishes the sprite named by the matching objectAnimations entry. Without redraw, it only marks the
     * rows named by objectFrames[i][0] and by a non-negative objectAnimations[i][0] in spritesToLoad. Null objectFrames entries
     * are passed over.
     */
    private static void prepareObjectSprites(boolean redraw) {
        for (int i = 0; i < objectFrames.length; i++) {
            if (objectFrames[i] != null) {
                short first = objectFrames[i][0];
                short second = objectFrames[i][1];
                if (redraw) {
                    buildSpriteFrames(i + 6, first, second, 3);
                } else {
                    spritesToLoad[first] = true;
                }
                short other;
                if (objectAnimations[i] != null && (other = objectAnimations[i][0]) >= 0 && !redraw) {
                    spritesToLoad[other] = true;
                }
            }
        }
        if (redraw) {
            for (int i = 0; i < objectFrames.length; i++) {
                Sprite sprite;
                // Only sprites that have a source get prepared and finished.
                if (objectAnimations[i] != null && objectAnimations[i][0] >= 0 && (sprite = sprites[objectAnimations[i][0]]).source != null) {
                    sprite.prepareFrame(0, 0, -1, -1);
                    sprite.prepare();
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
            byte[] pixels = (layer = loadSprite(8, false)).getPixels();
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
    static Sprite loadSprite(int index, boolean init) {
        Sprite layer;
        (layer = new Sprite()).load(StringTable.loadSpriteData(index), 0);
        if (init) {
            for (int i = 0; i < layer.paletteCount; i++) {
                layer.prepareFrame(i, 0, -1, -1);
            }
            layer.prepare();
        }
        return layer;
    }

    private static void storeUiSprite(int index, boolean init) {
        uiSprites[index] = loadSprite(index, init);
    }

    private static void storeSprite(int index, boolean init) {
        sprites[index] = loadSprite(index, init);
    }

    // performs one step of the loading sequence; true once loading is done
    private static boolean loadMenuStep(int step) {
        switch (step) {
            case 1:
                carSpriteIds = new int[carCount];
                System.gc();
                break;
            case 2:
                // Reads the first byte of each level's record, which becomes an index into
                // uiSprites in step 10.
                StringTable.open("/12");
                for (int i = 0; i < carCount; i++) {
                    int index = i;
                    StringTable.seek(carIds[index][0]);
                    carSpriteIds[index] = StringTable.readUnsignedByte();
                }
                StringTable.close();
                break;
            case 3:
                if (firstLoad) {
                    StringTable.open("/6");
                    StringTable.loadBlock(1, 0);
                    StringTable.close();
                }
                break;
            case 5:
                // The stream opened here stays open through steps 6, 8 and 10, which load layers
                // from it, and step 11 closes it.
                StringTable.open("/11");
                storeUiSprite(6, true);
                break;
            case 6:
                if (uiSprites[7] == null) {
                    uiSprites[7] = loadSprite(7, true);
                }
                break;
            case 8:
                if (uiSprites[8] == null) {
                    uiSprites[8] = loadSprite(8, true);
                }
                break;
            case 10:
                for (int i = 0; i < carSpriteIds.length; i++) {
                    // The null check means an index shared by several levels is loaded once.
                    if (uiSprites[carSpriteIds[i]] == null) {
                        storeUiSprite(carSpriteIds[i], false);
                    }
                }
                break;
            case 11:
                if (uiSprites[5] == null) {
                    try {
                        StringTable.open("/11");
                        uiSprites[5] = loadSprite(5, false);
                        StringTable.close();
                    } catch (Exception ex) {
                    }
                }
                // Shares the same array as uiSprites, so later changes to either are seen through
                // both.
                carSprites = uiSprites;
                buttonStates = new int[6];
                StringTable.close();
                break;
            case 12:
                if (firstLoad) {
                    fontSprites[0].prepare();
                }
                break;
            case 15:
                StringTable.open("/1");
                if (firstLoad) {
                    StringTable.loadResource(1);
                }
                StringTable.close();
                break;
            case 18:
                // One table set per speed level, each sized by the count byte at the start of that
                // level's record.
                levelData = new byte[trackCount][][];
                eventParams = new int[trackCount][][];
                weatherZones = new int[trackCount][][];
                zoneCounts = new int[trackCount][];
                StringTable.open("/2");
                for (int i = 0; i < trackCount; i++) {
                    StringTable.seek(i);
                    int count = StringTable.readUnsignedByte();
                    levelData[i] = new byte[count][1];
                    eventParams[i] = new int[count][10];
                    weatherZones[i] = new int[count][];
                    zoneCounts[i] = new int[count];
                    for (int j = 0; j < count; j++) {
                        // Columns are read in stream order 0, 6, 7, 8, 1, 2, 3, 4, 5, 9, which
                        // differs from their array order.
                        eventParams[i][j][0] = StringTable.readUnsignedByte();
                        eventParams[i][j][6] = StringTable.readShort();
                        eventParams[i][j][7] = StringTable.readShort();
                        eventParams[i][j][8] = StringTable.readShort();
                        eventParams[i][j][1] = StringTable.readUnsignedByte();
                        eventParams[i][j][2] = StringTable.readUnsignedByte();
                        eventParams[i][j][3] = StringTable.readShort();
                        eventParams[i][j][4] = StringTable.readUnsignedByte();
                        eventParams[i][j][5] = StringTable.readUnsignedByte();
                        eventParams[i][j][9] = StringTable.readUnsignedByte();
                        // Converts column 9 to fixed point scaled by 10/36, as loadCar does for
                        // speeds.
                        eventParams[i][j][9] = (eventParams[i][j][9] << 12) * 10 / 36;
                        int frames = StringTable.readUnsignedByte();
                        zoneCounts[i][j] = frames;
                        // Each frame takes three ints: a short, a byte and a short.
                        weatherZones[i][j] = new int[frames * 3];
                        for (int k = 0; k < frames; k++) {
                            weatherZones[i][j][k * 3] = StringTable.readShort();
                            weatherZones[i][j][k * 3 + 1] = StringTable.readUnsignedByte();
                            weatherZones[i][j][k * 3 + 2] = StringTable.readShort();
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
                    sprites[7] = loadSprite(7, true);
                    StringTable.close();
                }
                break;
            case 23:
                StringTable.open("/10");
                StringTable.requestSound(0);
                StringTable.requestSound(7);
                StringTable.requestSound(8);
                if (firstLoad) {
                    StringTable.requestSound(9);
                }
                StringTable.requestSound(-1);
                StringTable.close();
                break;
            case 26:
                // Clears the flag so the conditional loads in steps 3, 12, 15 and 23 are skipped
                // on a later run.
                firstLoad = false;
                return true;
            default:
                break;
        }
        return false;
    }

    private static void unloadMenu() {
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
        buttonStates = null;
        StringTable.resetSounds();
        StringTable.requestSound(0);
        StringTable.requestSound(7);
        StringTable.requestSound(8);
        // raceSelection[1] and raceSelection[2] pick the group and entry. These reads must come before
        // eventParams is cleared below.
        Car.healthScale = eventParams[raceSelection[1]][raceSelection[2]][5];
        int multiplier = 1;
        if (gameMode == 1 || gameMode == 2) {
            // Difficulties 1 and 2 scale the bonuses by 1000, so a stored 25 becomes 25000.
            multiplier = 1000;
        }
        rankTargets[0] = eventParams[raceSelection[1]][raceSelection[2]][6] * multiplier;
        rankTargets[1] = eventParams[raceSelection[1]][raceSelection[2]][7] * multiplier;
        rankTargets[2] = eventParams[raceSelection[1]][raceSelection[2]][8] * multiplier;
        levelData = null;
        eventParams = null;
        carSpriteIds = null;
        StringTable.loadRequestedSounds();
    }

    /*
     * Loads a level's resources and builds its tables in numbered stages: the caller passes successive
     * step numbers to loadRaceStep, and each step opens a StringTable resource, reads it in a fixed byte
     * order and fills the static fields that later steps and the rest of the program use. Because
     * every field is static, the steps talk to each other only through these fields, so their order
     * matters. For example, step 3 fills header, step 5 reads header[0], and step 7 reads header[0]
     * and header[4] and then clears header. Step 7 also turns a palette image into 51 animation frames
     * by writing small indexed PNG files into a byte buffer and decoding them. Step 26 is the only
     * step that returns false.
     */


    /**
     * Runs one loading stage and returns true, except for step 26, which returns false; step
     * numbers with no case also return true. Steps 11 and 12 keep a resource open between calls:
     * step 11 opens "/8", and step 12 must then be called nine times, once per slot, before that
     * resource is closed.
     */
    private static boolean loadRaceStep(int step) {
        switch (step) {
            case 1:
                // Prepares the first font sprite before anything else loads, and allocates the
                // slot flags that steps 9 to 12 set and read.
                fontSprites[0].prepare();
                spritesToLoad = new boolean[9];
                // Asks for garbage collection before the image loads start, so that memory freed
                // by the previous state can be reclaimed first.
                System.gc();
                StringTable.open("/7");
                StringTable.loadBlock(0, 0);
                StringTable.loadRequestedSounds();
                break;

            case 2:
                StringTable.open("/10");

                // The request list is passed to StringTable in this exact order before a single
                // loadRequestedSounds call. musicTrack is the only request that changes between
                // loads, and the -1 entries are sent as well.
                StringTable.requestSound(8);
                StringTable.requestSound(1);
                StringTable.requestSound(musicTrack);
                StringTable.requestSound(5);
                StringTable.requestSound(6);
                StringTable.requestSound(10);
                StringTable.requestSound(11);
                StringTable.requestSound(-1);
                StringTable.requestSound(-1);
                StringTable.requestSound(-1);
                StringTable.requestSound(-1);
                StringTable.requestSound(-1);
                StringTable.requestSound(-1);
                StringTable.requestSound(-1);
                StringTable.requestSound(12);
                StringTable.requestSound(13);
                StringTable.requestSound(-1);
                StringTable.loadRequestedSounds();
                // Arrays with six or seven elements, one for each racer or per-racer value; they
                // are created again on every load, so earlier values are lost.
                visibleSegments = new int[6];
                viewXBase = new int[7];
                viewDepthBase = new int[7];
                viewYBase = new int[7];
                viewXScale = new int[6];
                viewDepthScale = new int[6];
                viewYScale = new int[6];
                rowAngles = new int[6];
                rowScales = new int[7];
                rowTops = new int[6];
                rowClipLefts = new int[7];
                rowClipWidths = new int[7];
                drawCounts = new short[6];
                drawLists = new Car[6][10];
                collidableCounts = new short[6];
                collidableLists = new Car[6][10];
                rowScreenX = new int[7];
                rowScreenY = new int[7];
                rowScreenWidth = new int[7];
                roadTop = 113;
                break;
            case 3: {
                // Set while the first level record is read, and used later to skip that many
                // blocks before the entry table.
                int skippedBlocks = 0;
                try {
                    StringTable.open("/2");
                    StringTable.seek(selectedTrack);
                    int numLevels = StringTable.readUnsignedByte();
                    // Only the first level record is parsed in full; for the others, the same 14
                    // bytes of fixed fields and the variable parts are skipped.
                    for (int i = 0; i < numLevels; i++) {

                        if (i == 0) {
                            // 7 + 1 + 6 bytes here matches the 14 bytes skipped for the other
                            // records, so the stream stays in step either way.
                            StringTable.skip(7);
                            skippedBlocks = StringTable.readUnsignedByte();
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
                            pendingTypes = new byte[entryCount];
                            pendingSegments = new short[entryCount];
                            pendingXs = new short[entryCount];
                            for (int j = 0; j < entryCount; j++) {
                                pendingTypes[j] = (byte) StringTable.readUnsignedByte();
                                pendingSegments[j] = (short) StringTable.readUnsignedByte();
                                pendingXs[j] = (short) StringTable.readShort();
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
                    fogColor = value << 16 | (StringTable.readUnsignedByte() & 0xFF) << 8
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
                    roadsideColorEven = value << 16 | (StringTable.readUnsignedByte() & 0xFF) << 8
                            | StringTable.readUnsignedByte() & 0xFF | 0xFF000000;
                    value = StringTable.readUnsignedByte();
                    roadsideColorOdd = value << 16 | (StringTable.readUnsignedByte() & 0xFF) << 8
                            | StringTable.readUnsignedByte() & 0xFF | 0xFF000000;
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    roadHalfWidth = StringTable.readShort();
                    shoulderWidth = StringTable.readShort();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    byte gapByte = (byte) StringTable.readUnsignedByte();
                    // With a packed byte of 0x35, laneTotal becomes 3 and laneMask becomes
                    // 5 (binary 0101). Bits 0 to 2 of laneMask are 1, 0 and 1, so activeCount
                    // becomes 2.
                    laneTotal = (byte) ((gapByte & 112) >> 4);
                    laneMask = gapByte & 15;
                    // If laneTotal is zero, this division throws ArithmeticException. The
                    // catch at the end of step 3 absorbs it, and every field after this point
                    // keeps its previous value.
                    laneWidth = (roadHalfWidth << 1) / laneTotal;
                    firstLaneX = laneWidth / 2 - laneWidth * laneTotal / 2;
                    activeCount = 0;
                    for (int j = 0; j < laneTotal; j++) {
                        if ((laneMask >> j & 1) == 1) {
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
                    sideFillColorEven = value << 16 | (StringTable.readUnsignedByte() & 0xFF) << 8
                            | StringTable.readUnsignedByte() & 0xFF | 0xFF000000;
                    value = StringTable.readUnsignedByte();
                    sideFillColorOdd = value << 16 | (StringTable.readUnsignedByte() & 0xFF) << 8
                            | StringTable.readUnsignedByte() & 0xFF | 0xFF000000;
                    value = StringTable.readUnsignedByte();
                    bottomBandColor = value << 16 | (StringTable.readUnsignedByte() & 0xFF) << 8
                            | StringTable.readUnsignedByte() & 0xFF | 0xFF000000;
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    StringTable.readUnsignedByte();
                    wallOffset = StringTable.readShort();
                    StringTable.readUnsignedByte();
                    leftShade = StringTable.readUnsignedByte();
                    rightShade = StringTable.readUnsignedByte();
                    wallTypeCount = StringTable.readUnsignedByte();
                    // A size of zero sets the three wall arrays to null instead of making
                    // them empty, so code that reads them must check for null.
                    if (wallTypeCount == 0) {
                        wallColors = null;
                        wallWidths = null;
                        wallHeights = null;
                    } else {
                        // Each record is 7 bytes: three color bytes followed by two signed shorts.
                        wallColors = new int[wallTypeCount];
                        wallWidths = new short[wallTypeCount];
                        wallHeights = new short[wallTypeCount];
                        for (int j = 0; j < wallTypeCount; j++) {
                            value = StringTable.readUnsignedByte();
                            wallColors[j] = value << 16 | (StringTable.readUnsignedByte() & 0xFF) << 8
                                    | StringTable.readUnsignedByte() & 0xFF | 0xFF000000;
                            wallWidths[j] = (short) StringTable.readShort();
                            wallHeights[j] = (short) StringTable.readShort();
                        }

                    }
                    int objectTypeCount = StringTable.readShort();
                    int frame;
                    // A count of zero or less leaves the four object arrays as they were from any
                    // earlier load.
                    if ((objectTypeCount > 0)) {
                        edgeStarts = new int[objectTypeCount];
                        objectWidths = new int[objectTypeCount];
                        objectFrames = new short[objectTypeCount][];
                        objectAnimations = new short[objectTypeCount][];
                        for (int i = 0; i < objectTypeCount; i++) {
                            // 255 marks a missing reference
                            int frameSprite = StringTable.readUnsignedByte();
                            if (frameSprite == 255) {
                                frameSprite = -1;
                            }
                            frame = StringTable.readUnsignedByte();
                            if (frame == 255) {
                                frame = -1;
                            }
                            int animSprite = StringTable.readUnsignedByte();
                            if (animSprite == 255) {
                                animSprite = -1;
                            }
                            int animParam = StringTable.readUnsignedByte();
                            if (animParam == 255) {
                                animParam = -1;
                            }
                            // A frame pair is stored only when both values are present; otherwise
                            // objectFrames[i] stays null. The same rule applies to
                            // objectAnimations.
                            if ((frameSprite >= 0) && (frame >= 0)) {
                                objectFrames[i] = new short[2];
                                objectFrames[i][0] = (short) frameSprite;
                                objectFrames[i][1] = (short) frame;
                            }
                            if ((animSprite >= 0) && (animParam >= 0)) {
                                objectAnimations[i] = new short[3];
                                objectAnimations[i][0] = (short) animSprite;
                                objectAnimations[i][1] = (short) animParam;
                                // The third element starts at 0; it is the only element that is
                                // not read from the resource.
                                objectAnimations[i][2] = 0;
                            }
                            edgeStarts[i] = StringTable.readShort();
                            objectWidths[i] = StringTable.readShort();
                        }

                    }
                    shapeCount = StringTable.readShort();
                    if (shapeCount > 0) {
                        partCounts = new byte[shapeCount];
                        partData = new short[shapeCount][][];
                        obstacleShapes = new short[shapeCount][];
                        for (int j = 0; j < shapeCount; j++) {

                            int k = StringTable.readUnsignedByte();
                            if (k > 0) {
                                // k pairs of shorts, so the array holds 2k values.
                                obstacleShapes[j] = new short[k << 1];
                                for (int l = 0; l < obstacleShapes[j].length; l++) {
                                    obstacleShapes[j][l] = (short) StringTable.readShort();
                                }

                            }
                            k = StringTable.readUnsignedByte();
                            partCounts[j] = (byte) k;
                            partData[j] = new short[partCounts[j]][];
                            for (int l = 0; l < partCounts[j]; l++) {
                                byte partType = (byte) StringTable.readUnsignedByte();
                                // Type 0 holds three unsigned bytes, types 1 and 3 hold four
                                // shorts, and type 2 holds six shorts. Any other type code leaves
                                // the slot null and reads no further bytes for it.
                                if (partType == 0) {
                                    partData[j][l] = new short[4];
                                    partData[j][l][0] = partType;
                                    partData[j][l][1] = (short) StringTable.readUnsignedByte();
                                    partData[j][l][2] = (short) StringTable.readUnsignedByte();
                                    partData[j][l][3] = (short) StringTable.readUnsignedByte();
                                } else if (partType == 1) {
                                    partData[j][l] = new short[5];
                                    partData[j][l][0] = partType;
                                    partData[j][l][1] = (short) StringTable.readShort();
                                    partData[j][l][2] = (short) StringTable.readShort();
                                    partData[j][l][3] = (short) StringTable.readShort();
                                    partData[j][l][4] = (short) StringTable.readShort();
                                } else if (partType == 2) {
                                    partData[j][l] = new short[7];
                                    partData[j][l][0] = partType;
                                    partData[j][l][1] = (short) StringTable.readShort();
                                    partData[j][l][2] = (short) StringTable.readShort();
                                    partData[j][l][3] = (short) StringTable.readShort();
                                    partData[j][l][4] = (short) StringTable.readShort();
                                    partData[j][l][5] = (short) StringTable.readShort();
                                    partData[j][l][6] = (short) StringTable.readShort();
                                } else if (partType == 3) {
                                    partData[j][l] = new short[5];
                                    partData[j][l][0] = partType;
                                    partData[j][l][1] = (short) StringTable.readShort();
                                    partData[j][l][2] = (short) StringTable.readShort();
                                    partData[j][l][3] = (short) StringTable.readShort();
                                    partData[j][l][4] = (short) StringTable.readShort();
                                }
                            }
                        }

                    }
                    vergeKindCount = StringTable.readShort();
                    if ((vergeKindCount > 0)) {
                        vergeSpreads = new int[vergeKindCount];
                        vergeSides = new byte[vergeKindCount];
                        // Each point has an id, a type and two packed colors.
                        vergeColors = new int[vergeKindCount][2];
                        for (int i = 0; i < vergeKindCount; i++) {
                            vergeSpreads[i] = StringTable.readShort();
                            vergeSides[i] = (byte) StringTable.readUnsignedByte();
                            for (int j = 0; j < 2; j++) {
                                value = StringTable.readUnsignedByte();
                                vergeColors[i][j] = value << 16 | (StringTable.readUnsignedByte() & 0xFF) << 8
                                        | StringTable.readUnsignedByte() & 0xFF | 0xFF000000;
                            }

                        }

                    }
                    objectCount = StringTable.readShort();
                    if (objectCount > 0) {
                        // Each entry is a byte paired with a short; the level-0 entries set aside
                        // earlier are appended after these.
                        objectTypes = new byte[objectCount];
                        objectXs = new short[objectCount];
                        for (int i = 0; i < objectCount; i++) {
                            objectTypes[i] = (byte) StringTable.readUnsignedByte();
                            objectXs[i] = (short) StringTable.readShort();
                        }

                    }
                    // The number of extra racers depends on gameMode: 5, 0, 0, 5 or 1 for modes
                    // 0 to 4. Any other value keeps opponentCount from the previous load, and demo
                    // mode forces it to zero.
                    switch (gameMode) {
                        case 0:
                            opponentCount = 5;
                            break;
                        case 1:
                        case 2:
                            opponentCount = 0;
                            break;
                        case 3:
                            opponentCount = 5;
                            break;
                        case 4:
                            opponentCount = 1;
                            break;
                        default:
                            break;
                    }
                    if (demoMode) {
                        opponentCount = 0;
                    }
                    hasRival = opponentCount > 0;
                    // The table has opponentCount + 1 rows, but the loop below fills only the first
                    // opponentCount rows, so the last row stays all zeros.
                    Car.racerStats = new int[opponentCount + 1][];
                    for (int a = 0; a < opponentCount + 1; a++) {
                        Car.racerStats[a] = new int[3];
                    }
                    for (int a = 0; a < opponentCount; a++) {
                        if (a < 3) {
                            // The multiplication happens before the shift, so a Car.healthScale of 256
                            // gives (30 * 256) >> 7 = 60 for the first three racers and 40 for the
                            // others.
                            Car.racerStats[a][1] = 30 * Car.healthScale >> 7;
                        } else {
                            Car.racerStats[a][1] = 20 * Car.healthScale >> 7;
                        }
                        Car.racerStats[a][0] = Car.racerStats[a][1];
                        Car.racerStats[a][2] = a;
                    }
                    StringTable.readUnsignedByte();
                    // trackSegments is used here as a temporary while the skipped blocks are passed
                    // over; its real value is read straight after the loop.
                    for (int i = 0; i < skippedBlocks; i++) {
                        trackSegments = StringTable.readShort();
                        StringTable.skip(trackSegments * 5);
                    }
                    trackSegments = StringTable.readShort();
                    curveDeltas = new int[trackSegments];
                    segmentSlopes = new int[trackSegments];
                    segmentLanes = new byte[trackSegments];
                    for (int i = 0; i < trackSegments; i++) {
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
                        segmentSlopes[i] = (delta << 11) / 360;
                        segmentLanes[i] = (byte) (j & 63);
                    }

                    segmentEvents = new short[trackSegments];
                    GameCanvas.entryCount = 0;
                    int[] tempIds = new int[trackSegments];
                    int[] tempFrom = new int[trackSegments];
                    int[] entryAux = new int[trackSegments];
                    for (int i = 0; i < trackSegments; i++) {
                        short shortValue = (short) StringTable.readShort();
                        segmentEvents[i] = shortValue;
                    }

                    // This merge appends the level-0 entries that were set aside to the tables
                    // read above. If objectTypes is null because objectCount was zero, the copy throws,
                    // and the catch stops the rest of step 3.
                    if (pendingTypes != null) {
                        byte[] tmp = new byte[objectTypes.length
                                + pendingTypes.length];
                        short[] tmpShorts = new short[objectXs.length
                                + pendingXs.length];
                        System.arraycopy(objectTypes, 0, tmp, 0, objectTypes.length);
                        System.arraycopy(pendingTypes, 0, tmp, objectTypes.length, pendingTypes.length);
                        System.arraycopy(objectXs, 0, tmpShorts, 0, objectXs.length);
                        System.arraycopy(pendingXs, 0, tmpShorts, objectXs.length, pendingXs.length);
                        for (int i = 0; i < pendingTypes.length; i++) {
                            int fromSegment = pendingSegments[i];
                            // Marks the entry with 4096 and points it at its place in the merged
                            // table. With 10 entries of the level's own and i = 2, the value is
                            // 4108, and 4108 & 0x7ff = 12 is stored as its aux index.
                            segmentEvents[fromSegment] = (short) (4096 + objectTypes.length + i);
                            tempIds[GameCanvas.entryCount] = 0;
                            tempFrom[GameCanvas.entryCount] = fromSegment;
                            entryAux[GameCanvas.entryCount] = segmentEvents[fromSegment] & 0x7ff;
                            GameCanvas.entryCount++;
                        }

                        // The temporary arrays were sized for the worst case; these copies keep
                        // only the entryCount entries that were actually used.
                        objectHit = new int[GameCanvas.entryCount];
                        entrySegments = new int[GameCanvas.entryCount];
                        entryIds = new int[GameCanvas.entryCount];
                        for (int i = 0; i < GameCanvas.entryCount; i++) {
                            objectHit[i] = tempIds[i];
                            entrySegments[i] = tempFrom[i];
                            entryIds[i] = entryAux[i];
                        }

                        objectTypes = tmp;
                        objectXs = tmpShorts;
                        pendingTypes = null;
                        pendingSegments = null;
                        pendingXs = null;
                    }
                    segmentFlags = new byte[trackSegments];
                    for (int i = 0; i < trackSegments; i++) {
                        segmentFlags[i] = (byte) StringTable.readUnsignedByte();
                    }
                    // Six more elements than the object count; these arrays are allocated here but
                    // filled elsewhere.
                    scaledImages = new Image[objectTypeCount + 6][];
                    scaledOffsets = new byte[objectTypeCount + 6][];
                    // The three four-element tables are fixed values set on every load; index i of
                    // each table belongs with index i of the others.
                    heightTargets = new int[4];
                    heightTargets[0] = 300;
                    heightTargets[1] = 300;
                    heightTargets[2] = 280;
                    heightTargets[3] = 270;
                    focalTargets = new int[4];
                    focalTargets[0] = 75;
                    focalTargets[1] = 75;
                    focalTargets[2] = 120;
                    focalTargets[3] = 115;
                    arcTargets = new int[4];
                    arcTargets[0] = 0;
                    arcTargets[1] = 0;
                    arcTargets[2] = 10;
                    arcTargets[3] = 20;
                    StringTable.close();
                } catch (Exception exception) {
                }
                break;
            }

            case 5:
                StringTable.open("/4");
                // Needs header from step 3, and must run before step 7, which clears header.
                backdropImage = StringTable.loadImage(header[0]);
                StringTable.close();
                break;

            case 7: {
                StringTable.open("/8");
                roadImages = new Image[1][51];
                byte[][] rotatedImages = new byte[2][];
                byte[][] originalImages = new byte[2][];
                // Both elements refer to the same array. The buffer begins with a width byte and a
                // height byte, followed by 768 palette bytes (256 RGB triples) and then the pixel
                // rows.
                originalImages[0] = originalImages[1] = buildImage(header[0]);
                // widen each image to twice its width, mirroring the left half into the right half
                for (int a = 0; a < 2; a++) {
                    int halfWidth = originalImages[a][0] & 255;
                    int length = originalImages[a][1] & 255;
                    int width = halfWidth << 1;
                    rotatedImages[a] = new byte[770 + width * length];
                    rotatedImages[a][0] = (byte) width;
                    rotatedImages[a][1] = (byte) length;
                    // Copies the palette unchanged; the pixel area starts at offset 770 in both
                    // buffers.
                    System.arraycopy(originalImages[a], 2, rotatedImages[a], 2, 768);
                    int sourceOffset = 770;
                    int destOffset = 770;
                    // Copies each source row into the left half of its wider destination row.
                    for (int j = 0; j < length; j++) {
                        System.arraycopy(originalImages[a], sourceOffset, rotatedImages[a], destOffset, halfWidth);
                        sourceOffset += halfWidth;
                        destOffset += width;
                    }
                    int leftPos = 770;
                    int rightPos = 770 + width - 1;
                    // Copies the left half of each row, reversed, into the right half. For a width
                    // of 4, a row A B _ _ becomes A B B A. The two index updates then move each
                    // cursor to the matching point of the next row.
                    for (int i = 0; i < length; i++) {
                        for (int k = width >> 1; k != 0; k--) {
                            rotatedImages[a][rightPos--] = rotatedImages[a][leftPos++];
                        }
                        rightPos += width;
                        rightPos += width >> 1;
                        leftPos += width >> 1;
                    }
                }
                Image[][] images = roadImages;
                // header[4] divides the row calculation below, so it must not be zero.
                int frameCount = header[4];
                int[] colors = new int[256];
                for (int set = 0; set < 1; set++) {
                    int rows = rotatedImages[0][1] & 0xff;
                    int frameIndex = 0;
                    int lineWidth = 22;
                    // Widths run from 22 to 422 in steps of 8, which gives (422 - 22) / 8 + 1 = 51
                    // frames, matching the size of roadImages and stripLaneWidths.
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
                        lineBuffer = new byte[844];
                        // sample one source row in 8.8 fixed point, filling from both ends towards the middle
                        for (; right >= lineWidth / 2; right--) {
                            // right starts at lineWidth and stops at lineWidth / 2, so it runs
                            // lineWidth / 2 + 1 times and lineBuffer[k] equals
                            // lineBuffer[lineWidth - k]. The copy below then overwrites the entry
                            // at lineWidth.
                            lineBuffer[left++] = lineBuffer[right] = source[position >> 8];
                            position += stepSize;
                        }
                        // Duplicates the first line into the second, because every frame is two
                        // pixels high.
                        System.arraycopy(lineBuffer, 0, lineBuffer, lineWidth, lineWidth);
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
                        byte[] pixels = lineBuffer;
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
                        writeChunk(pngIhdrTag, 13);
                        writeInt(lineWidth);
                        writeInt(2);
                        writeBytes(ihdrSettings);
                        writeInt(computeCrc(outBuffer, chunkStart, outPos - chunkStart, 0));
                        writeChunk(pngPlteTag, reduced.length * 3);
                        for (int n = 0; n < reduced.length; n++) {
                            short color = reduced[n];
                            outBuffer[outPos++] = (byte) (((color & 0xf00) >>> 8) * 17);
                            outBuffer[outPos++] = (byte) (((color & 0xf0) >>> 4) * 17);
                            outBuffer[outPos++] = (byte) ((color & 0xf) * 17);
                        }
                        writeInt(computeCrc(outBuffer, chunkStart, outPos - chunkStart, 0));
                        writeChunk(pngTrnsTag, reduced.length);
                        for (int n = 0; n < reduced.length; n++) {
                            // One alpha byte per palette entry, expanded from 4 bits in the same
                            // way as the colors.
                            outBuffer[outPos++] = (byte) (((reduced[n] & 0xf000) >> 12) * 17);
                        }
                        writeInt(computeCrc(outBuffer, chunkStart, outPos - chunkStart, 0));
                        // zlib header and one stored block holding two filtered scanlines
                        int dataLength = (lineWidth << 1) + 2;
                        writeChunk(pngIdatTag, dataLength + 11);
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
                        writeInt(computeCrc(outBuffer, chunkStart, outPos - chunkStart, 0));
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
                lineBuffer = null;
                stripLaneWidths = new short[51];
                for (int a = 0; a < 51; a++) {
                    // Frames that failed to build stay null and keep a value of 0.
                    if (roadImages[0][a] != null) {
                        stripLaneWidths[a] = (short) (roadImages[0][a].getWidth() / laneTotal);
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
                prepareObjectSprites(false);
                break;

            case 9:
                // Steps 9 and 10 each mark a fixed slot so that step 12 stores its layer; they
                // need spritesToLoad from step 1.
                spritesToLoad[5] = true;
                break;

            case 10:
                spritesToLoad[6] = true;
                break;

            case 11:
                player = new Car(0);
                // Uses raceSelection[0] to choose the row of carIds; loadCar gives back the
                // player's slot, which is flagged below for step 12.
                playerSlot = loadCar(carIds[raceSelection[0]][0], player);
                // Places the player at the last segment with offset 1023; the
                // last-position fields are set to match so that no movement is seen on the first
                // update.
                player.segment = trackSegments - 1;
                player.offset = 1023;
                player.x = 0;
                player.prevSegment = player.segment;
                player.prevOffset = player.offset;
                player.prevX = player.x;
                player.speed = 0;
                Car.gearBand = 1;
                player.active = true;
                Car.trailAnim = -1;
                spritesToLoad[playerSlot] = true;
                trafficCars = new Car[2];
                for (int j = 0; j < 2; j++) {
                    trafficCars[j] = new Car(4);
                }
                if (hasRival) {
                    rivalCar = new Car(1);
                    rivalCar.copyFrom(player);
                    // The rival starts from the player's state with stats[5] halved.
                    rivalCar.stats[5] >>= 1;
                }
                currentSlot = 0;

                // Left open on purpose, because step 12 reads from it over its nine calls.
                StringTable.open("/8");
                break;

            case 12:
                // Each call handles one slot from 0 to 8. The ninth call wraps currentSlot back to
                // 0 and closes the resource; the earlier calls decrement screenStep
                // instead.
                if (spritesToLoad[currentSlot]) {
                    storeSprite(currentSlot, false);
                }
                if (++currentSlot >= 9) {
                    currentSlot = 0;
                    StringTable.close();
                } else {
                    screenStep--;
                }
                break;

            case 14:
                sprites[5].prepareFrame(0, 0, -1, -1);
                sprites[5].prepare();
                sprites[6].prepareFrame(0, 0, -1, -1);
                sprites[6].prepare();
                // Points the shared Car sprite references at the prepared slots; playerSlot
                // must already be set by step 11.
                hudSprite = sprites[6];
                Car.iconSprite = sprites[6];
                Car.playerSprite = sprites[playerSlot];
                Car.trailSprite = sprites[5];
                break;

            case 15:
                if (hasRival) {
                    int rngValue = StringTable.random(0, player.skinCount);
                    // Chooses a skin that differs from paintChoice by moving to the next one when
                    // they match, wrapping with modulo. With skinCount 4 and paintChoice 3, a
                    // draw of 3 becomes 0.
                    if (rngValue == paintChoice) {
                        rngValue = (rngValue + 1) % player.skinCount;
                    }
                    sprites[playerSlot].setPalette(rngValue);
                    buildSpriteFrames(0, playerSlot, 2, 5);
                    buildSpriteFrames(1, playerSlot, 3, 1);
                }
                break;

            case 16:
                // carPaint[currentCar] selects both the skin and the animation of the player's
                // sprite.
                sprites[playerSlot].setPalette(carPaint[currentCar]);
                sprites[playerSlot].prepareFrame(
                        carPaint[currentCar], 0, -1, -1);
                sprites[playerSlot].prepare();
                break;

            case 19:
                prepareObjectSprites(true);
                break;

            case 21:
                gaugeMax = 4096;
                break;

            case 22:
                StringTable.open("/11");
                // Needs the "/11" resource to be open only for this one call.
                storeUiSprite(6, true);
                StringTable.close();
                break;

            case 23:
                StringTable.loadRequestedSounds();
                break;

            case 24:
                finishLoading();
                // Ends the slot-flag phase; steps 9 to 12 fail after this point because they index
                // spritesToLoad.
                spritesToLoad = null;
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

    // Run before step 1 of a race load; screen 28 and unloadMenu have already cleared what it needs.
    // Before step 0 of the race load: screen 9 has already freed the menu and screen 28 cleared
    // raceLoaded, so nothing is left to prepare.
    private static void beginLoading() {
    }

    // Step 24: puts the loaded race in its start state and sets the stage objective, as a restart does.
    private static void finishLoading() {
        resetRace();
        initStage();
    }

    /*
     * Runs one race stage on a full-screen canvas, with all stage state held in static fields.
     * updateRace advances the player, the optional rival (rivalCar) and the AI cars, then recomputes
     * the rank, eases the camera values and applies the time-trial checkpoint rules. drawHud then
     * draws the HUD bands above and below the race area. It repaints only the items whose hudFlags
     * bits are set, and steps through a scripted prompt sequence from tutorialScript while tutorialActive is
     * true. unloadRace drops every per-stage array and disposes the cars, queuing Engine ids between
     * StringTable.resetSounds and StringTable.loadRequestedSounds.
     */


	//-------------------------------------------------------------------------
	
	/*
	 * Unload stage data
	 */
	private static void unloadRace()
	{
		header = null;
		
		// Waits 600 ms before the Engine reset while Engine reports id 5 or 6 playing, but only
		// when nextScreen is 42.
		if (nextScreen == 42 && (StringTable.isSoundPlaying(5) || StringTable.isSoundPlaying(6))) { try { Thread.sleep(600L); } catch (Exception exception) { } }
		
		StringTable.resetSounds();
		StringTable.requestSound(8);
		StringTable.requestSound(1);
		StringTable.requestSound(musicTrack);
		
		// Id 5 is queued only when hints are off, or items or demo mode are on.
		if (!pendingWin || quickRace || demoMode)
			StringTable.requestSound(5);
		
		StringTable.requestSound(6);
		StringTable.requestSound(10);
		StringTable.requestSound(11);
		StringTable.requestSound(12);
		StringTable.requestSound(13);
		StringTable.requestSound(-1);
		StringTable.requestSound(-1);
		StringTable.requestSound(-1);
		StringTable.requestSound(12);
		StringTable.requestSound(-1);
		StringTable.requestSound(-1);
		StringTable.requestSound(-1);
		StringTable.requestSound(-1);
		StringTable.requestSound(-1);
		visibleSegments = null;
		viewXBase = null;
		viewDepthBase = null;
		viewYBase = null;
		viewXScale = null;
		viewDepthScale = null;
		viewYScale = null;
		rowAngles = null;
		rowScales = null;
		rowTops = null;
		rowClipLefts = null;
		rowClipWidths = null;
		drawCounts = null;
		collidableCounts = null;
		// Inner arrays are nulled before the outer one so no row stays reachable through another
		// reference.
		if (drawLists != null)
		{
			int i;
			for (i = 0; i < drawLists.length; i++)
				drawLists[i] = null;
			drawLists = null;
		}
		if (collidableLists != null)
		{
			int i;
			for (i = 0; i < collidableLists.length; i++)
				collidableLists[i] = null;
			collidableLists = null;
		}
		rowScreenX = null;
		rowScreenY = null;
		rowScreenWidth = null;
		backdropImage = null;
		curveDeltas = null;
		segmentSlopes = null;
		segmentLanes = null;
		wallColors = null;
		wallWidths = null;
		wallHeights = null;
		edgeStarts = null;
		objectWidths = null;
		stripLaneWidths = null;
		if (objectFrames != null)
		{
			int i;
			for (i = 0; i < objectFrames.length; i++)
				objectFrames[i] = null;
			objectFrames = null;
		}
		if (objectAnimations != null)
		{
			int i;
			for (i = 0; i < objectAnimations.length; i++)
				objectAnimations[i] = null;
			objectAnimations = null;
		}
		objectTypes = null;
		objectXs = null;
		segmentEvents = null;
		segmentFlags = null;
		roadImages = null;
		partCounts = null;
		obstacleShapes = null;
		if (partData != null)
		{
			int i;
			for (i = 0; i < partData.length; i++)
			{
				if (partData[i] != null)
				{
					int k;
					for (k = 0; k < partData[i].length; k++)
						partData[i][k] = null;
					partData[i] = null;
				}
			}
			partData = null;
		}
		heightTargets = null;
		focalTargets = null;
		arcTargets = null;
		Car.iconSprite = null;
		Car.playerSprite = null;
		Car.trailSprite = null;
		hudSprite = null;
		if (player != null)
		{
			player.release();
			player = null;
		}
		// Without a rival rivalCar is left untouched here.
		if (hasRival && rivalCar != null)
		{
			rivalCar.release();
			rivalCar = null;
		}
		if (trafficCars != null)
		{
			int i;
			for (i = 0; i < trafficCars.length; i++)
			{
				if (trafficCars[i] != null)
				{
					trafficCars[i].release();
					trafficCars[i] = null;
				}
			}
			trafficCars = null;
		}
		if (Car.racerStats != null)
		{
			int i;
			for (i = 0; i < Car.racerStats.length; i++)
				Car.racerStats[i] = null;
			Car.racerStats = null;
		}
		if (scaledOffsets != null)
		{
			int i;
			for (i = 0; i < scaledOffsets.length; i++)
				scaledOffsets[i] = null;
			scaledOffsets = null;
		}
		if (scaledImages != null)
		{
			int i;
			for (i = 0; i < scaledImages.length; i++)
				scaledImages[i] = null;
			scaledImages = null;
		}
		// The queued ids are committed after the cars are disposed; the loop after it needs
		// sprites to hold at least 9 entries.
		StringTable.loadRequestedSounds();
		int i;
		for (i = 0; i < 9; i++)
			sprites[i] = null;
		vergeSpreads = null;
		vergeSides = null;
		vergeColors = null;
		Car.trackFlags = null;
		Car.trackData = null;
	}

	static void shake(int duration, int strength)
	{
		// A new shake wins when the current one has expired or its strength is not above the new
		// one; for example, with strength 3 a call with strength 2 is ignored until shakeTimer
		// reaches 0.
		if (shakeTimer <= 0 || shakeStrength <= strength)
		{
			shakeStrength = strength;
			shakeTimer = duration;
		}
	}
	
	/**
	 * Resets the graphics translation
	 */
	private static void resetOrigin()
	{
		g.translate(0, 0);
	}
	
	/**
	 * Clips the graphics clip to active area
	 */
	static void clipToRaceArea()
	{
		// Clips rows 25 to 112, the band between the 25-pixel top HUD and the bottom HUD that
		// starts at row 113.
		setClipBand(25, 88);
	}
	
	/**
	 * Sets the graphics clip to a full-width horizontal band - assumes that
	 * clipping rectangle is given in non-translated coordinate system.
	 */
	private static void setClipBand(int x, int y)
	{
		// The first argument is the top row and the second the band height; nothing changes once
		// savedScreen reaches 42.
		if (savedScreen < 42)
			g.setClip(0, x, 128, y);
	}
	
	/**
	 * Render stage HUD
	 */
	private static void drawHud()
	{
		g.setClip(0, 0, 128, 128);
		
		if (tutorialActive)
		{
			// Each call handles the current prompt step; key slot 6 moves to the next row and
			// restarts the promptFrames frame count used for blinking.
			switch (tutorialScript[tutorialStep][0])
			{
				case 0:
					drawTipBox();
					holdLine = true;
					holdMessage = true;
					
					if (keyState[6] > 0 || keyState[6] > 0)
					{
						tutorialStep++;
						holdLine = false;
						holdMessage = false;
						promptFrames = 0;
					}
					break;
				
				case 1:
					// Kind 1 waits until the player reaches the segment in column 1, or fires at
					// once when that column is 0; values above 3 also restart the race clock.
					if (tutorialScript[tutorialStep][1] == 0 || player.segment == tutorialScript[tutorialStep][1])
					{
						drawTipBox();
						holdLine = true;
						
						if (keyState[6] > 0 || keyState[6] > 0)
						{
							if (tutorialScript[tutorialStep][1] > 3)
								resumeClock();
							
							tutorialStep++;
							holdLine = false;
							promptFrames = 0;
						}
					}
					break;
				
				case 2:
					holdLine = true;
					holdMessage = true;
					
					if (keyState[6] > 0 || keyState[6] > 0)
					{
						tutorialStep++;
						holdLine = false;
						holdMessage = false;
						promptFrames = 0;
					}
					break;
			}
			// After the last row the script ends and needsUpdate forces a full HUD repaint.
			if (tutorialStep >= tutorialScript.length)
			{
				tutorialActive = false;
				holdLine = false;
				holdMessage = false;
				tutorialStep = 0;
				promptFrames = 0;
				needsUpdate = true;
			}
			else
			{
				promptFrames++;
			}
		}
		
		// Clear upper and lower area so we can draw UI text at particular areas
		resetOrigin();
		
		// The top band is cleared with bgColor and the bottom band with bottomBandColor whenever a full
		// repaint is due or a prompt is held.
		if ((needsUpdate && !finished) || (finished && demoMode) || holdMessage || (holdLine && tutorialScript[tutorialStep][1] > 3))
		{
			g.setColor(bgColor);
			fillClipRect(0, 0, 128, 25);
		}
		
		if ((needsUpdate && !finished) || (finished && demoMode) || holdMessage || (holdLine && tutorialScript[tutorialStep][1] > 3))
		{
			g.setColor(bottomBandColor);
			fillClipRect(0, 113, 128, 15);
			uiSprites[6].drawFrame(g, 3, 0, 128, 0);
		}
		
		if (finished && demoMode)
			return;
		
		// Blinking messages are hidden on every other phase
		if ((holdMessage == false && hudVisible == 0) || (holdMessage && promptFrames % 10 > 5) || (holdLine && tutorialScript[tutorialStep][1] > 3))
			return;
		
		if (tutorialActive)
			needsUpdate = true;
		
		// Selects one bit per frame, cycling with period 6; the lap waits for bit 4 and the rank
		// for bit 8, so frameCounter 14 gives 14 % 6 = 2, blink 4, and only the lap may repaint
		// that frame. Bit 64, added on a full repaint, lets every item draw at once.
		int blink = 1 << frameCounter % 6;
		setClipBand(0, 128);
		
		// A finished race outside demo mode just blacks out both HUD bands.
		if (finished && !demoMode)
		{
			g.setColor(0);
			fillClipRect(0, 0, 128, 25);
			fillClipRect(0, 113, 128, 15);
			return;
		}
		
		// Draw HUD frame
		if (needsUpdate && ((!holdMessage) || (holdMessage && tutorialScript[tutorialStep][1] == 2)))
		{
			blink |= 64;
			hudSprite.drawFrame(g, 7, 0, 12, 0);
			hudSprite.drawFrame(g, 14, 1, 13, 0);
			
			if (gameMode != 1)
			{
				if (!demoMode || (demoMode && holdMessage == true && tutorialScript[tutorialStep][1] == 2))
				{
					hudSprite.drawFrame(g, 7, 0, 0, 0);
					hudSprite.drawFrame(g, 13, 1, 1, 0);
					hudSprite.drawFrame(g, 8, 96, 1, 0);
					fontSprites[0].setPalette(0);
					drawText("LAP", 79, 3, 0);
					drawText("/" + lapCount, 105, 3, 0);
					hudSprite.drawFrame(g, 9, 96, 13, 0);
				}
			}
			// A full repaint marks every HUD item dirty through this preset mask.
			hudFlags = 328184;
			
			if (gameMode == 3)
				hudFlags |= 32;
		}
		
		// Best lap time
		if (needsUpdate && (!demoMode || (demoMode && holdMessage == true && tutorialScript[tutorialStep][1] == 2)))
		{
			if (gameMode != 1 && gameMode != 2)
			{
				fontSprites[0].setPalette(1);
				{
					int time, index;

					index = careerRow;
					
					// Three best-lap entries per career row; careerRow 2 with careerCol 1 reads
					// index 7, and a value of zero or less shows dashes.
					time = bestLapTimes[index * 3 + careerCol];
					
					if (time > 0)
						drawTime(time, 0, 13, 6, 6, true, 0);
					else
						drawText("--:--:--", 13, 6, 6);
				}
			}
			
			if (gameMode == 2)
			{
				fontSprites[0].setPalette(1);
				drawTime(bankedScore + scores[10], 0, 13, 18, 6, true, 0);
			}
		}
		
		// Draw current course time (normal) or remaining time (time attack)
		if (gameMode != 2)
		{
			if (!holdMessage || (holdMessage && tutorialScript[tutorialStep][1] == 2))
			{
				fontSprites[0].setPalette(0);
				if (gameMode == 1)
				{
					if (Car.clockStopped)
					{
						// Draw the full time limit
						drawTime(timeLimit, 0, 13, 18, 6, true, 0);
					}
					else
					{
						int y;
						raceTime = getElapsedTime();
						// Time attack counts down from timeLimit; with a limit of 60000 and 61000
						// elapsed, the negative result is drawn as 0.
						y = timeLimit - raceTime;
						
						// Draw remaining time (for time attack)
						if (y < 0)
							y = 0;
						drawTime(y, 0, 13, 18, 6, true, 0);
					}
				}
				else
				{
					if (Car.clockStopped)
					{
						// Draw zero time
						drawTime(0, 0, 13, 18, 6, true, 0);
					}
					else
					{
						raceTime = getElapsedTime();
						drawTime(raceTime, 0, 13, 18, 6, true, 0);
					}
				}
			}
		}
		
		// Notification area redraw
		if (hudFlags != 0 && (!demoMode || (demoMode && holdMessage == true && tutorialScript[tutorialStep][1] == 2)))
		{
			int index = 0;
			
			// Lap number
			if (gameMode != 1)
			{
				if ((hudFlags & 8) != 0 && (blink & (4 | 64)) != 0)
				{
					int lap;
					g.setColor(0xFF000000);
					fillClipRect(96 + 1, 1, 6, 9);
					fontSprites[index].setPalette(0);
					lap = player.lap;
					// The lap number is clamped to 1..lapCount, so lap 0 at the start and the
					// lap after finishing still show a valid value.
					lap = Math.max(lap, 1);
					lap = Math.min(lap, lapCount);
					drawText("" + lap, 96 + 1 + 2, 3, 0);
					hudFlags &= ~8;
				}
			}
			
			g.setColor(bgColor);
			
			// Rank
			if (gameMode != 1 && gameMode != 2)
			{
				if ((hudFlags & 16) != 0 && (blink & (8 | 64)) != 0)
				{
					g.setColor(0xFF000000);
					fillClipRect(89, 13, 6, 9);
					fontSprites[index].setPalette(1);
					{
						int rank;
						rank = playerRank + 1;
						drawText(rank + "", 89, 15, 0);
					}
					hudFlags &= ~16;
				}
			}
			
			// Number of ranks
			if (gameMode != 1 && gameMode != 2)
			{
				if ((hudFlags & 32) != 0 && (blink & (8 | 64)) != 0)
				{
					fillClipRect(89 + 7, 13, 6, 9);
					fontSprites[index].setPalette(1);
					{
						int rank;
						rank = opponentCount + 1;
						drawText("/" + rank, 89 + 7 - 1, 15, 0);
					}
					hudFlags &= ~32;
				}
			}
		}
		
		// Speed
		if (!holdMessage || (holdMessage && tutorialScript[tutorialStep][1] == 0))
		{
			if (needsUpdate)
				hudSprite.drawFrame(g, 10, 79 - 6, 124 - 11, 0);
			
			fontSprites[0].setPalette(0);
			
			g.setColor(0xFF456985);
			g.fillRect(81, 114, 20, 8);
			
			// Speed carries 12 fractional bits; it is scaled by 3.6 for km/h or 2.2 for mph before
			// the fraction is dropped, so a speed of 40960 reads 36 km/h or 22 mph.
			int speed = player.speed, value;
			if (speed == 0)
				value = 0;
			else
			{
				if (useKmh)
					value = (speed * 36 / 10) >> 12;
				else
					value = (speed * 22 / 10) >> 12;
			}
			drawNumber(value, -1, 0, 0, 99, 118, 10);
			if (needsUpdate)
				drawTextById((useKmh ? 27 : 28), 99 + 2, 118, 6);
			
			hudFlags &= ~65536;
		}
		
		// Progress bar
		if (!holdMessage || (holdMessage && tutorialScript[tutorialStep][1] == 1))
		{
			// Car.CHARGE_MAX must be nonzero; the fill is revealed from the right edge, so half
			// progress gives w = 24 and clips to x 104 to 127.
			int w = 48 * Car.charge / Car.CHARGE_MAX;
			hudSprite.drawFrame(g, 11, 79, 124, 0);
			g.setClip(128 - w, 124, w, 4);
			hudSprite.drawFrame(g, 12, 79, 124, 0);
			g.setClip(0, 0, 128, 128);
		}
		
		if (projectileCount > 0)
			projectileCount -= frameStep;
	}

	private static void updateRace(int dur) 
	{
		raceUpdated = true;
		
		// Cleared before update and updateCrash so newCrash reports only this frame's contact, which the
		// missionType 2 rule reads below.
		player.newCrash = false;
		player.update(dur);
		player.updateCrash(dur);

		if (hasRival)
		{
			rivalCar.updateAi(dur);
			rivalCar.updateCrash(dur);
		}

		player.scanTrack();

		// AI cars are updated only after the player's scanTrack, and the rival's scanTrack
		// and tryCollide run after them.
		for (int i = 0; i < trafficCars.length; i++)
		{
			if (trafficCars[i].active)
				trafficCars[i].tryCollide();
		}

		if (hasRival)
		{
			if (rivalCar.active)
			{
				rivalCar.scanTrack();
				rivalCar.tryCollide();
			}
		}

		// Current rank
		if (hasRival)
		{
			// In mode 4 the rank is 0 or 1: 1 when the inactive rival or an active rival
			// ahead leads.
			if (gameMode == 4 && !finished)
			{
				if (rivalCar.active)
				{
					playerRank = 0;

					if (rivalCar.distanceTo(player) > 0)
						playerRank++;
				}
				else 
				{	
					playerRank = 1;
				}
			}
			else
			{
				if (!finished)
				{
					if (gameMode == 0 || gameMode == 3)
					{
						playerRank = Car.racerStats[rivalCar.lane][2];

						if (rivalCar.active)
						{
							if (rivalCar.distanceTo(player) > 0)
								playerRank++;
						}
					}
					else
					{
						if (gameMode == 1)
						{
							// Difficulty 1 has no position: reaching rankTargets[0] puts playerRank
							// at rankTargets.length (3), otherwise 0.
							if (scores[11] >= rankTargets[0])
								playerRank = rankTargets.length;
							else
								playerRank = 0;
						}
						else if (gameMode == 2)
						{
							int dr = bankedScore;
							dr += scores[10];

							// Scans from the last threshold down; with thresholds {100, 200, 300}
							// and dr 250 it stops at i = 1, giving rank 1. When dr exceeds none,
							// playerRank keeps its previous value.
							for (int i = rankTargets.length - 1; i >= 0; i--)
							{
								if (dr > rankTargets[i])
								{
									playerRank = rankTargets.length - 1 - i;
									break;
								}
							}
						}
					}
				}
			}
		}
		else 
		{
			playerRank = 0;
		}

		if (shownRank != playerRank)
		{
			hudFlags |= 16;
			shownRank = playerRank;
		}

		horizonY = 68 + (viewOffsetY >> 1);

		// Eases cameraSway toward the player's scaled lateral velocity by a dur fraction clamped
		// to 0..4096 (one whole step); dur 1024 closes a quarter of the gap. The result is then
		// capped at ±150.
		cameraSway += ((Math.min(Math.max(dur, 0), 0x1000) * ((-player.steer >> 4) - cameraSway)) >> 12);
		if (Math.abs(cameraSway) > 150)
		{
			cameraSway = ((cameraSway >= 0) ? 1 : -1) * 150;
		}

		// heightOffset and cameraPitch use the same easing, five and three times faster
		// respectively.
		heightOffset += Math.min(Math.max(dur * 5, 0), 0x1000) * (player.airHeight - heightOffset) >> 12;

		if (flybyDone)
		{
			cameraSegment = player.segment;
			// The camera sits 640 + cameraPullback units behind the player; with offset 300 and
			// cameraPullback 0 cameraZ is -340, which the wrap below turns into 684 in the previous
			// segment.
			cameraZ = player.offset - (640 + cameraPullback);
		}

		// Camera lies in the previous segment
		if (cameraZ < 0)
		{
			cameraZ += 1024;
			// Stepping back from segment 0 wraps to the last of trackSegments segments.
			if (--cameraSegment < 0)
				cameraSegment += trackSegments;

			// Lateral camera offset: two cosine terms cover the part of the previous segment plus
			// the player's segment, while in the else branch one term scaled by offset is
			// enough.
			cameraAngle = -(curveDeltas[player.segment] * player.offset) >> 10;
			cameraX = player.x - (StringTable.cos(512 - cameraAngle) << 10 >> 12)
					- (StringTable.cos(512 - (cameraAngle + curveDeltas[player.segment])) * player.offset >> 12);
		}
		else
		{
			cameraAngle = curveDeltas[player.segment] * (1024 - player.offset) >> 10;
			cameraX = player.x - (StringTable.cos(512 - cameraAngle) * player.offset >> 12);
		}

		cameraX += cameraSway;

		cameraPitch += Math.min(Math.max(dur * 3, 0), 0x1000) * (segmentSlopes[cameraSegment] - cameraPitch) >> 12;

		backdropY = 25;

		if (gameMode == 4)
		{
			// In mode 4 the rival starts moving once it is within 80 units of the player,
			// taking the player's current speed.
			if (!rivalCar.active && Math.abs(player.distanceTo(rivalCar) >> 10) < 80)
			{
				rivalCar.active = true;
				rivalCar.speed = player.speed;
			}
		}

		if (gameMode == 3 && player.lap >= 1)
		{
			{
				int step;
				step = player.segment;

				switch (missionType)
				{
				case 2:
					// missionType 2 counts frames in which the player slides and collides.
					if (player.spinning && player.newCrash)
						objectiveCount++;
					break;

				case 4:

					// Entering the checkpoint window
					if (checkpointOffset != -1 && 
							step == checkpointTable[missionRow][checkpointOffset + 1] && 
							checkpointTable[missionRow][checkpointOffset] != -1)
					{
						formatMessage(StringTable.getString(29), new String[] { "" + checkpointTable[missionRow][checkpointOffset] });
					}

					// Move on to the next checkpoint window
					if (checkpointOffset != -1 && step > checkpointTable[missionRow][checkpointOffset + 2])
					{
						if (checkpointOffset + 3 < checkpointTable[missionRow].length)
						{
							checkpointOffset += 3;
							{
								if (checkpointTable[missionRow][checkpointOffset] != -1)
								{
									checkpointSpeed = kmhToSpeed(checkpointTable[missionRow][checkpointOffset]);
									bonusEnergy = 0;
								}
								else
								{
									checkpointSpeed = -1;
								}

								checkpointMin = checkpointTable[missionRow][checkpointOffset + 1];
								checkpointMax = checkpointTable[missionRow][checkpointOffset + 2];
							}
						}
						else
						{
							checkpointOffset = -1;
							checkpointMin = -1;
							checkpointMax = -1;
						}
					}

					// Within the checkpoint window at the required speed
					if (step >= checkpointMin && step < checkpointMax &&
							checkpointTable[missionRow][checkpointOffset] != -1)
					{
						// A hit is counted once per window, because the bounds are cleared right
						// after it.
						if (player.speed >= checkpointSpeed)
						{
							objectiveCount++;
							checkpointHits[checkpointOffset / 3]++;
							bonusEnergy += 256;
							checkpointMin = -1;
							checkpointMax = -1;
						}
					}
					break;
				}
			}

			// Passing the final lap records the completion check in raceWon; finished stays false
			// while quickRace is set.
			if (player.lap > lapCount)
			{
				raceWon = isStageComplete();
				
				if (!quickRace)
					finished = true;
			}
			else if (0L > 0L && System.currentTimeMillis() >= 0L)
			{
				raceWon = isStageComplete();
				if (!quickRace)
					finished = true;
			}
		}
	}

    /*
     * Draws one frame of a pseudo-3D road scene into the shared static Graphics screenGraphics.
     * drawScene first projects six road slices ahead of the camera into per-row tables, then reuses
     * them in later passes. Those passes draw the background and ground, the road surface and verges
     * from near to far, and the roadside shapes, walls and cars from far to near. When flybyDone is
     * set they also draw weather particles, speed streaks and a timed-mode bonus banner. All state
     * lives in static fields, so the projection pass must run before any pass that reads its tables.
     * roadTop and rowClipWidths[6] carry the previous frame's road top and clip width into the next
     * frame's background step.
     */


  /**
   * Builds the frame in fixed passes that share the per-row tables. Scales are 12-bit fixed point:
   * a world x maps to screen x as 64 + (x * scale >> 12), and a height to screen y as horizonY -
   * (y * scale >> 12).
   */
  private static void drawScene() {
    int projX = 0;
    int projZ = 0;
    int projY = 0;
    int roadSegment = cameraSegment;
    int angle = cameraAngle;
    // Pitch of the camera's segment relative to cameraPitch; it is updated per row as segments
    // advance.
    int pitch = segmentSlopes[roadSegment] - cameraPitch;
    int worldX = -cameraX;
    int worldZ = -cameraZ;
    int cameraHeight = -eyeHeight;
    // Lifts the eye by the player's altitude weighted by the player segment's pitch term (product
    // >> 12 keeps 12-bit fixed point).
    int lift = player.airHeight * StringTable.cos(512 - (segmentSlopes[player.segment] - cameraPitch)) >> 12;
    if (player.segment != cameraSegment) {
      // When the camera segment differs from the player's, a fixed 1024-unit lift at the camera
      // segment's pitch is added; << 10 >> 12 is that term times 1024 / 4096.
      lift += StringTable.cos(512 - (segmentSlopes[cameraSegment] - cameraPitch)) << 10 >> 12;
    }
    int worldY = cameraHeight - (lift + heightOffset);
    int roadWidth = roadHalfWidth << 1;

    // Project the six road slices ahead of the camera
    int row;
    // Each row stores its start point and step vector, then advances 1024 units along the road
    // (step << 10 >> 12 is step / 4 with steps on a 4096 scale).
    for (row = 0; row < 6; row++) {
      // Object counts and dirty flags for every row restart at zero before objects are gathered
      // for this frame.
      drawCounts[row] = 0;
      collidableCounts[row] = 0;
      int stepX = -StringTable.cos(512 - angle);
      rowAngles[row] = angle;
      int stepZ = StringTable.cos(angle) * StringTable.cos(pitch) >> 12;
      int stepY = StringTable.cos(512 - pitch);
      visibleSegments[row] = roadSegment;
      viewXBase[row] = worldX;
      viewDepthBase[row] = worldZ;
      viewYBase[row] = worldY;
      viewXScale[row] = stepX;
      viewDepthScale[row] = stepZ;
      viewYScale[row] = stepY;
      // The near point is taken at the left road edge, so all stored screen x values are left
      // edges rather than centres.
      int nearX = worldX - roadHalfWidth;
      int nearZ = worldZ;
      int nearY = worldY;
      worldX += stepX << 10 >> 12;
      worldZ += stepZ << 10 >> 12;
      worldY += stepY << 10 >> 12;
      projX = worldX - roadHalfWidth;
      projZ = worldZ;
      projY = worldY;
      // Rows default to invisible; only a row whose far end lies at z >= 500 gets a screen width
      // and scale.
      rowScreenWidth[row] = 0;
      rowScales[row] = 0;
      if (projZ >= 500) {
        // clip the near end of the slice against the near plane
        if (nearZ < 500) {
          // Clips the near end to z = 500 by linear interpolation: with nearZ 300, projZ 1300,
          // nearX 0, projX 1000, the new nearX is 1000 * 200 / 1000 = 200.
          nearX = (projX - nearX) * (500 - nearZ) / (projZ - nearZ) + nearX;
          nearY = (projY - nearY) * (500 - nearZ) / (projZ - nearZ) + nearY;
          nearZ = 500;
        }
        // Perspective scale focalLength / z in 12-bit fixed point; doubling z halves the scale.
        int scale = (focalLength << 12) / nearZ;
        int screenY = horizonY - (nearY * scale >> 12);
        int screenX = 64 + (nearX * scale >> 12);
        int screenWidth = roadWidth * scale >> 12;
        // Rounds screen y up to an even line to match the road drawer's two-line stepping: 57
        // becomes 58 and 58 stays 58.
        int evenY = screenY + 1 & ~1;
        // A width below 22 is widened to 22 around the same centre (width 10 moves x left by 6).
        // This also keeps (width - 22) >> 3, the strip image index, from going negative.
        if (screenWidth < 22) {
          screenX += screenWidth - 22 >> 1;
          screenWidth = 22;
        } else if (screenWidth > 422) {
          int excess = screenWidth - 422;
          screenX += (excess >> 1) + excess * cameraX / (roadHalfWidth << 1);
          screenWidth = 422;
        }
        rowScreenX[row] = screenX;
        rowScreenY[row] = evenY;
        rowScreenWidth[row] = screenWidth;
        rowScales[row] = scale;
      }
      roadSegment++;
      // Segment indices wrap at trackSegments, so the track is treated as a closed loop.
      if (roadSegment >= trackSegments) {
        roadSegment = 0;
      }
      // The next row's heading is the current one plus the next segment's curve delta, so curves
      // accumulate along the six slices.
      angle += curveDeltas[roadSegment];
      pitch = segmentSlopes[roadSegment] - cameraPitch;
    }
    // row is now 6: the far end of the last slice becomes entry 6, which the road and wall passes
    // read as strip + 1 for strip 5. It gets no near-plane clip and no 422 cap.
    if (projZ != 0) {
      int scale = (focalLength << 12) / projZ;
      int screenY = horizonY - (projY * scale >> 12);
      int screenX = 64 + (projX * scale >> 12);
      int screenWidth = roadWidth * scale >> 12;
      int evenY = screenY + 1 & ~1;
      viewXBase[row] = worldX;
      viewDepthBase[row] = worldZ;
      viewYBase[row] = worldY;
      if (screenWidth < 22) {
        screenX += screenWidth - 22 >> 1;
        screenWidth = 22;
      }
      rowScreenX[row] = screenX;
      rowScreenY[row] = evenY;
      rowScreenWidth[row] = screenWidth;
      rowScales[row] = scale;
    } else {
      rowScreenWidth[row] = 0;
    }

    // Background and ground below it
    if (rowClipWidths[6] > 0 || needsUpdate) {
      int height = backdropImage.getHeight();
      int bottom;
      // The image is cut at last frame's road top so it never covers road lines.
      if ((bottom = backdropY + height) > roadTop) {
        height = roadTop - backdropY;
        bottom = roadTop;
      }
      if (height > 0) {
        // The clip is narrowed to the image band, then restored to the play area from y 25 to 113.
        g.setClip(0, backdropY, 128, height);
        g.drawImage(backdropImage, 0, backdropY, 20);
        g.setClip(0, 25, 128, 88);
      }
      // Any gap between the image bottom and the road top is filled with groundColor.
      if (bottom < roadTop) {
        g.setColor(groundColor);
        g.fillRect(0, bottom, 128, roadTop - bottom);
      }
    }

    // Road surface, verges and side strips, near to far
    int prevLeftLanes = 0;
    int prevRightLanes = 0;
    int leftEdge = 0;
    int rightEdge = 0;
    int stripStarted = 0;
    int fillLeft = 0;
    int fillRight = 0;
    int stripSegment = cameraSegment;
    // Restarts the road top at 113, the bottom of the play area, before drawing upward.
    roadTop = 113;
    int topY = 113;
    int clipLeft = 0;
    int clipWidth = 128;
    int clipRight = 128;
    g.setColor(16711680);
    for (int strip = 0; strip < 6; strip++) {
      int leftDone = 0;
      int rightDone = 0;
      // Unprojected rows only advance the segment so later rows stay aligned with visibleSegments.
      if (rowScreenWidth[strip] == 0) {
        stripSegment++;
        if (stripSegment >= trackSegments) {
          stripSegment = 0;
        }
      } else {
        // Saves this row's top and clip window before side fills narrow it; the strip drawer and
        // the next frame read these.
        rowTops[strip] = topY;
        rowClipLefts[strip] = clipLeft;
        rowClipWidths[strip] = clipWidth;
        int x0 = rowScreenX[strip];
        int y0 = rowScreenY[strip];
        int w0 = rowScreenWidth[strip];
        int x1 = rowScreenX[strip + 1];
        int y1 = rowScreenY[strip + 1];
        int w1 = rowScreenWidth[strip + 1];
        int leftLanes = segmentLanes[stripSegment] >> 2 & 3;
        int rightLanes = segmentLanes[stripSegment] >> 4 & 3;
        int left0;
        int left1;
        int width0;
        int width1;
        // With no lanes removed the full projected span is kept; removed lanes cut whole lane
        // widths from each side.
        if (leftLanes <= 0 && rightLanes <= 0) {
          left0 = x0;
          left1 = x1;
          width0 = w0;
          width1 = w1;
        } else if (leftLanes + rightLanes >= laneTotal) {
          left0 = x0 + (w0 >> 1);
          left1 = x1 + (w1 >> 1);
          width0 = 0;
          width1 = 0;
        } else {
          // Example with laneTotal 4, w0 80, one lane cut on each side: lane0 20, left0 =
          // x0 + 20, width0 = 80 - 40 = 40.
          int lane0 = w0 / laneTotal;
          int lane1 = w1 / laneTotal;
          int cut0 = lane0 * leftLanes;
          int cut1 = lane1 * leftLanes;
          left0 = x0 + cut0;
          width0 = w0 - (cut0 + lane0 * rightLanes);
          left1 = x1 + cut1;
          width1 = w1 - (cut1 + lane1 * rightLanes);
        }
        // A change in lane cuts starts a new run, so side or verge edges are reinitialised.
        if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
          stripStarted = 0;
        }
        prevLeftLanes = leftLanes;
        prevRightLanes = rightLanes;
        byte flags = segmentFlags[stripSegment];
        // Only rows whose ends both lie inside the play band from y 25 to 113 are drawn.
        if (y0 >= 25 && y1 <= 113) {
          if ((flags & 0xc0) == 128) {
            // Sides to fill are chosen once per run from flag bits 0 and 1 and kept for later rows
            // of the run.
            if (stripStarted == 0) {
              fillLeft = (flags & 1) != 0 ? 1 : 0;
              fillRight = (flags & 2) != 0 ? 1 : 0;
            }
            // Alternating by segment parity gives the striped look along the road.
            int sideColor = (stripSegment & 1) == 0 ? sideFillColorEven : sideFillColorOdd;
            g.setColor(sideColor);
            int bottom = roadTop;
            // The left panel fills from the screen edge (or the clip edge) to the road's left edge
            // down to the road top, then moves clipLeft right. Farther rows therefore cannot paint
            // over it.
            if (fillLeft != 0) {
              int from;
              int to;
              if (left0 < left1) {
                from = left0;
                to = left1;
              } else {
                from = left1;
                to = left0;
                // When the edge moves left going away, this row's saved clip window is widened
                // leftward to match.
                if (left0 > clipLeft) {
                  rowClipWidths[strip] += rowClipLefts[strip] - to;
                  rowClipLefts[strip] = to;
                }
              }
              if (to > clipRight) {
                to = clipRight;
              }
              if (to > clipLeft) {
                // The first row and the start of a run fill from x 0 so no gap is left at the
                // screen edge.
                if (stripStarted == 0 || strip == 0) {
                  from = 0;
                }
                if (from < clipLeft) {
                  from = clipLeft;
                }
                g.fillRect(from, 25, to - from, bottom - 25);
                clipWidth += clipLeft - to;
                clipLeft = to;
              }
              leftDone = 1;
            }
            // Mirror of the left panel: it fills from the road's right edge to the screen or clip
            // edge and shrinks clipWidth.
            if (fillRight != 0) {
              int to = left0 + width0;
              int from;
              if ((from = left1 + width1) > to) {
                int swap = to;
                to = from;
                from = swap;
                if (swap < clipRight) {
                  rowClipWidths[strip] = from - rowClipLefts[strip];
                }
              }
              if (from < clipLeft) {
                from = clipLeft;
              }
              if (from < clipRight) {
                if (stripStarted == 0 || strip == 0) {
                  to = 128;
                }
                if (to > clipRight) {
                  to = clipRight;
                }
                g.fillRect(from, 25, to - from, bottom - 25);
                clipWidth = from - clipLeft;
              }
              rightDone = 1;
            }
            stripStarted = 1;
          }
          // clipRight is recomputed because both side panels may have changed clipLeft or
          // clipWidth.
          clipRight = clipLeft + clipWidth;
          // A near end above the far end means the slice faces away, such as past a crest; only
          // the row's top is recorded and nothing is drawn.
          if (y0 < y1) {
            if (y0 < topY) {
              topY = y0 + 1;
            }
            rowTops[strip] = topY;
          } else if (y0 >= y1) {
            // Drawing starts at the near row but never below roadTop - 2, so farther strips
            // cannot overwrite road already drawn.
            int lineY = y0;
            if (y0 >= roadTop) {
              lineY = roadTop - 2;
            } else if (lineY >= 113) {
              lineY = 111;
            }
            if (y1 < 25) {
              y1 = 25;
            }
            // Nothing is drawn when the strip has no height left or the clip window for this row
            // is closed.
            if (lineY >= y1 && rowClipWidths[strip] > 0) {
              int shade = (stripSegment & 1) == 0 ? roadsideColorEven : roadsideColorOdd;
              // Verge mode: a slanted band of the kind's colour extends beyond each road edge by a
              // spread scaled with perspective.
              if ((flags & 0xc0) == 64) {
                int kind = flags & 0xf;
                int edgeColor = vergeColors[kind][stripSegment & 1];
                int spread = vergeSpreads[kind];
                int farScale = rowScales[strip + 1];
                // At the start of a run the verge sides come from vergeSides bits and the
                // outer edges start at the near row's spread.
                if (stripStarted == 0) {
                  fillLeft = 0;
                  fillRight = 0;
                  byte sides = vergeSides[kind];
                  int nearSpread = spread * rowScales[strip] >> 12;
                  if ((sides & 1) != 0) {
                    leftEdge = left0 - nearSpread;
                    fillLeft = 1;
                  }
                  if ((sides & 2) != 0) {
                    rightEdge = left0 + width0 + nearSpread;
                    fillRight = 1;
                  }
                  stripStarted = 1;
                }
                // Spread at the far row, for example spread 200 with farScale 2048 gives 100
                // pixels.
                int farSpread = spread * farScale >> 12;
                int leftLimit = 0;
                // A road closed to zero width at both ends is covered across the full width with
                // the verge colour.
                if (width0 == 0 && width1 == 0) {
                  g.setColor(edgeColor);
                  g.fillRect(0, y1, 128, y0 - y1);
                  leftDone = 1;
                  rightDone = 1;
                } else {
                  // The left verge's outer boundary runs from the previous edge (near, bottom) to
                  // the new edge (far, top). The edge colour goes left of it, and shade goes
                  // between it and the road border plus 4.
                  if (fillLeft != 0) {
                    int oldEdge = leftEdge;
                    int newEdge;
                    leftEdge = newEdge = left1 - farSpread;
                    int color = edgeColor;
                    int fillColor = shade;
                    int limit = clipLeft;
                    int top = y1;
                    int bottom = y0;
                    int farBorder = left1 + 4;
                    int nearBorder = left0 + 4;
                    int topX = newEdge;
                    int bottomX = oldEdge;
                    int cutY = bottom;
                    int rectX;
                    int cornerY;
                    int innerX;
                    // Boundary leaning right going up. If its bottom is left of the clip limit,
                    // cutY is where it crosses the limit. Example top 40, bottom 60, topX 50,
                    // bottomX 10, limit 20: cutY = 40 + 20 * -30 / -40 + 1 = 56.
                    if (topX > bottomX) {
                      if (bottomX < limit) {
                        cutY = top + (bottom - top) * (limit - topX) / (bottomX - topX) + 1;
                        bottomX = limit;
                      }
                      rectX = bottomX;
                      cornerY = top;
                      innerX = topX;
                    } else {
                      if (topX < limit) {
                        topX = limit;
                      }
                      rectX = topX;
                      cornerY = bottom;
                      innerX = bottomX;
                    }
                    int max;
                    // Only drawn when the road border reaches past the clip limit; otherwise this
                    // verge is already hidden.
                    if ((max = Math.max(nearBorder, farBorder)) > limit) {
                      if (max > innerX) {
                        g.setColor(fillColor);
                        g.fillRect(rectX, top, max - rectX, bottom - top);
                      }
                      g.setColor(color);
                      if (innerX > limit) {
                        // drawFilledTriangle receives the three corner points of the slanted part of the
                        // band.
                        drawFilledTriangle(bottomX, cutY, topX, top, rectX, cornerY);
                      }
                      if (rectX > limit) {
                        g.fillRect(limit, top, rectX - limit, bottom - top);
                      }
                    }
                    leftDone = 1;
                    // The right verge's shade fill is kept from reaching left of this x.
                    leftLimit = Math.max(left0, left1);
                  }
                  // Mirror of the left verge against clipRight, with the road border minus 4 on
                  // the inner side.
                  if (fillRight != 0) {
                    int oldEdge = rightEdge;
                    int newEdge;
                    rightEdge = newEdge = left1 + width1 + farSpread;
                    int color = edgeColor;
                    int fillColor = shade;
                    int limit = clipRight;
                    int minLeft = leftLimit;
                    int top = y1;
                    int bottom = y0;
                    int farBorder = left1 + width1 - 4;
                    int nearBorder = left0 + width0 - 4;
                    int topX = newEdge;
                    int bottomX = oldEdge;
                    int cutY = bottom;
                    int rectX;
                    int innerX;
                    int cornerY;
                    if (topX < bottomX) {
                      if (bottomX > limit) {
                        cutY = top + (bottom - top) * (limit - topX) / (bottomX - topX) + 1;
                        bottomX = limit;
                      }
                      rectX = bottomX;
                      innerX = topX;
                      cornerY = top;
                    } else {
                      if (topX > limit) {
                        topX = limit;
                      }
                      rectX = topX;
                      innerX = bottomX;
                      cornerY = bottom;
                    }
                    int min;
                    if ((min = Math.min(nearBorder, farBorder)) < limit) {
                      if (min < innerX) {
                        g.setColor(fillColor);
                        if (min < minLeft) {
                          min = minLeft;
                        }
                        g.fillRect(min, top, rectX - min, bottom - top);
                      }
                      g.setColor(color);
                      if (innerX < limit) {
                        drawFilledTriangle(bottomX, cutY, topX, top, rectX, cornerY);
                      }
                      if (rectX < limit) {
                        g.fillRect(rectX, top, limit - rectX, bottom - top);
                      }
                    }
                    rightDone = 1;
                  }
                }
              }
              // When no side fill or verge handled a side, shade covers from the clip edge to the
              // road border, with 4 pixels of overlap.
              if (leftDone == 0) {
                int min = Math.min(Math.max(left0, left1) + 4, clipRight);
                if (clipLeft < min) {
                  g.setColor(shade);
                  g.fillRect(clipLeft, y1, min - clipLeft, y0 - y1);
                }
              }
              if (rightDone == 0) {
                int max = Math.max(Math.min(left0 + width0, left1 + width1) - 4, clipLeft);
                if (clipRight > max) {
                  g.setColor(shade);
                  g.fillRect(max, y1, clipRight - max, y0 - y1);
                }
              }
              // 16.16 fixed-point stepping of the road centre and width per scanline
              int stepX = (x1 - x0 << 16) / (y1 - y0 - 1);
              int stepW = (w1 - w0 << 16) / (y1 - y0 - 1);
              int lineX = (x0 << 16) + (lineY - y0) * stepX;
              int lineW = (w0 << 16) + (lineY - y0) * stepW;
              int doubleStepX = stepX << 1;
              int doubleStepW = stepW << 1;
              // Strips are drawn only while some lanes remain; a fully closed road just moves the
              // road top.
              if (leftLanes + rightLanes < laneTotal) {
                Image[] images = roadImages[0];
                while (lineY >= y1) {
                  int width;
                  int fullWidth = width = lineW >> 16;
                  width -= 22;
                  // Strip images are picked by width in 8-pixel bands above 22: widths 22-29 use
                  // image 0 and widths 30-37 use image 1.
                  int index = width >> 3;
                  // Centres the prebuilt image on the projected span when its width differs from
                  // the span.
                  int x = (lineX >> 16) - (images[index].getWidth() - fullWidth >> 1);
                  int offset = stripLaneWidths[index] * leftLanes;
                  int drawX;
                  int overflow;
                  if ((overflow = (drawX = x + offset) - rowClipLefts[strip]) < 0) {
                    offset -= overflow;
                    drawX = rowClipLefts[strip];
                  }
                  g.drawImage(images[index], drawX - offset, lineY, 20);
                  // Every second line is drawn, matching the even row y from projection.
                  lineY -= 2;
                  lineX -= doubleStepX;
                  lineW -= doubleStepW;
                }
                // The road top becomes the last line drawn, so farther strips start above it.
                roadTop = lineY + 2;
              } else {
                roadTop = y1;
              }
            }
          }
        }
        stripSegment++;
        if (stripSegment >= trackSegments) {
          stripSegment = 0;
        }
        // Flag 0x20 ends the run, so the next row picks fresh side and verge settings.
        if ((flags & 0x20) != 0) {
          stripStarted = 0;
        }
      }
    }
    // Entry 6 keeps the final clip window for the next frame's background check.
    rowClipLefts[6] = clipLeft;
    rowClipWidths[6] = clipWidth;

    if (flybyDone) {
      // Markers for every car in trafficCars, for the rival only while its lane is non-negative,
      // and for the player last.
      for (int car = 0; car < trafficCars.length; car++) {
        queueObject(trafficCars[car]);
      }
      if (hasRival && rivalCar.lane >= 0) {
        queueObject(rivalCar);
      }
      queueObject(player);
    }

    // Roadside shapes, walls and cars, far to near
    for (int slice = 5; slice >= 0; slice--) {
      int cell = visibleSegments[slice];
      int rowX = viewXBase[slice];
      int rowZ = viewDepthBase[slice];
      int rowY = viewYBase[slice];
      int rowScale = rowScales[slice];
      int fog;
      // Fog runs from 0 at fadeStart to 256 at z 6144; with fadeStart 2048 and rowZ 4096 it is
      // (2048 << 8) / 4096 = 128.
      if (rowZ > fadeStart) {
        fog = (rowZ - fadeStart << 8) / (6144 - fadeStart);
      } else {
        fog = 0;
      }
      short shape;
      // A shape is drawn only on segments that have one and only when the row starts past the near
      // plane.
      if ((shape = segmentEvents[cell]) != 0 && rowZ > 500) {
        if ((shape & 0xf000) == 12288 && slice != 0 && slice < 15) {
          boolean flip = (shape & 0x800) != 0;
          int shapeIndex = shape & 0x7ff;
          int shapeColor = 0;
          // partCounts holds each shape's part count; each part begins with an opcode in data[0].
          for (int part = 0; part < partCounts[shapeIndex]; part++) {
            short[] data;
            if ((data = partData[shapeIndex][part])[0] == 0) {
              // colour entry
              shapeColor = data[3] + (data[2] << 8) + (data[1] << 16);
            } else if (data[0] == 1) {
              // rectangle
              int right;
              int left;
              // Flipping mirrors the part's x offset about the row's x, so one shape serves both
              // sides.
              if (flip) {
                left = (right = -data[1] + rowX) - data[3];
              } else {
                right = (left = data[1] + rowX) + data[3];
              }
              int lowY;
              int highY = (lowY = data[2] + rowY) + data[4];
              int screenLeft = 64 + (left * rowScale >> 12);
              int screenRight = 64 + (right * rowScale >> 12);
              int screenTop = horizonY - (highY * rowScale >> 12);
              int screenBottom = horizonY - (lowY * rowScale >> 12);
              // Keeps collapsed rectangles at least one pixel wide.
              if (screenRight <= screenLeft) {
                screenRight = screenLeft + 1;
              }
              g.setColor(shapeColor);
              fillClipRect(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
            } else if (data[0] == 2) {
              // triangle whose corners may lie on later slices
              int rowA = slice + (data[2] >> 14);
              int rowB = slice + (data[4] >> 14);
              int rowC = slice + (data[6] >> 14);
              // All corners must fall on projected rows, and a zero scale marks a row that was not
              // projected.
              if (rowA < 6 && rowB < 6 && rowC < 6) {
                int scaleA = rowScales[rowA];
                int scaleB = rowScales[rowB];
                int scaleC = rowScales[rowC];
                if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                  int yA = (data[2] & 0x1fff) + viewYBase[rowA];
                  int yB = (data[4] & 0x1fff) + viewYBase[rowB];
                  int yC = (data[6] & 0x1fff) + viewYBase[rowC];
                  int xA;
                  int xB;
                  int xC;
                  if (flip) {
                    xA = -data[1] + viewXBase[rowA];
                    xB = -data[3] + viewXBase[rowB];
                    xC = -data[5] + viewXBase[rowC];
                  } else {
                    xA = data[1] + viewXBase[rowA];
                    xB = data[3] + viewXBase[rowB];
                    xC = data[5] + viewXBase[rowC];
                  }
                  int nMX1 = 64 + (xA * scaleA >> 12);
                  int nMX2 = 64 + (xB * scaleB >> 12);
                  int nMX3 = 64 + (xC * scaleC >> 12);
                  int nMZ1 = horizonY - (yA * scaleA >> 12);
                  int nMZ2 = horizonY - (yB * scaleB >> 12);
                  int nMZ3 = horizonY - (yC * scaleC >> 12);
                  g.setColor(shapeColor);
                  drawFilledTriangle(nMX1, nMZ1, nMX2, nMZ2, nMX3, nMZ3);
                }
              }
            } else if (data[0] == 3) {
              // line whose ends may lie on later slices
              int rowA = slice + (data[2] >> 14);
              int rowB = slice + (data[4] >> 14);
              // Lines may end on entry 6, the far end of the last slice, which triangles never
              // use.
              if (rowA <= 6 && rowB <= 6) {
                int scaleA = rowScales[rowA];
                int scaleB = rowScales[rowB];
                if (scaleA != 0 && scaleB != 0) {
                  int yA = (data[2] & 0x1fff) + viewYBase[rowA];
                  int yB = (data[4] & 0x1fff) + viewYBase[rowB];
                  int xA;
                  int xB;
                  if (flip) {
                    xA = -data[1] + viewXBase[rowA];
                    xB = -data[3] + viewXBase[rowB];
                  } else {
                    xA = data[1] + viewXBase[rowA];
                    xB = data[3] + viewXBase[rowB];
                  }
                  int nMX1 = 64 + (xA * scaleA >> 12);
                  int nMX2 = 64 + (xB * scaleB >> 12);
                  int nMZ1 = horizonY - (yA * scaleA >> 12);
                  int nMZ2 = horizonY - (yB * scaleB >> 12);
                  g.setColor(shapeColor);
                  g.drawLine(nMX1, nMZ1, nMX2, nMZ2);
                }
              }
            }
          }
        }
        // wall block with a shaded side face, on every slice but the farthest
        if ((shape & 0xf000) == 8192 && slice < 5) {
          boolean flip = (shape & 0x800) != 0;
          int wallType = shape & 0x7ff;
          // Offset from the row's left edge to the wall. Mirroring moves it to the opposite side
          // and subtracts the wall width so the near face keeps positive width.
          int shift = roadHalfWidth + wallOffset;
          short wallWidth = wallWidths[wallType];
          if (flip) {
            shift = -shift - wallWidth;
          }
          int rShift = shift + wallWidth;
          int nMX1 = 64 + ((rowX + shift) * rowScale >> 12);
          int nMX2 = 64 + ((rowX + rShift) * rowScale >> 12);
          int nMZ1 = horizonY - ((rowY + wallHeights[wallType]) * rowScale >> 12);
          int nMZ2 = horizonY - (rowY * rowScale >> 12);
          int nextScale = rowScales[slice + 1];
          int nextY = viewYBase[slice + 1];
          int nMZ12 = horizonY - ((nextY + wallHeights[wallType]) * nextScale >> 12);
          int nMZ22 = horizonY - (nextY * nextScale >> 12);
          int mainColor = wallColors[wallType];
          g.setColor(mainColor);
          // Front face at the near row, from rowY to rowY plus the wall's height.
          fillClipRect(nMX1, nMZ1, nMX2 - nMX1, nMZ2 - nMZ1);
          int nMX12 = 64 + ((viewXBase[slice + 1] + rShift) * nextScale >> 12);
          int nMX22 = 64 + ((viewXBase[slice + 1] + shift) * nextScale >> 12);
          // If the far right corner lies right of the near one, the right side face is visible.
          // Its colour comes from blendColor with rightShade; otherwise the left face uses
          // leftShade. Fog is then applied toward fogColor.
          if (nMX12 > nMX2) {
            int faceColor = blendColor(wallColors[wallType], 16777215, rightShade);
            if (fog != 0) {
              faceColor = blendColor(fogColor, faceColor, fog);
            }
            g.setColor(faceColor);
            // Two triangles make up the four-cornered side face.
            drawFilledTriangle(nMX2, nMZ1, nMX12, nMZ12, nMX2, nMZ2);
            drawFilledTriangle(nMX12, nMZ12, nMX2, nMZ2, nMX12, nMZ22);
          } else {
            int faceColor = blendColor(wallColors[wallType], 0, leftShade);
            if (fog != 0) {
              faceColor = blendColor(fogColor, faceColor, fog);
            }
            g.setColor(faceColor);
            drawFilledTriangle(nMX22, nMZ12, nMX1, nMZ1, nMX22, nMZ22);
            drawFilledTriangle(nMX1, nMZ1, nMX22, nMZ22, nMX1, nMZ2);
          }
        }
      }
      g.setColor(65280);
      if (slice < 6) {
        int nScale2 = rowScales[slice];
        int nScale3 = rowScales[slice] + rowScales[slice + 1] >> 1;
        if (nScale2 != 0) {
          int nMZ2;
          int nMZ3 = nMZ2 = viewYBase[slice];
          int nMZ4 = viewYBase[slice] + viewYBase[slice + 1] >> 1;
          // The marker is a triangle on the centre line offset by curveTable[0][cell]: two corners
          // 80 units either side at this row and one at the midpoint toward the next row.
          int nM2 = 80 + viewXBase[slice] + curveTable[0][cell];
          int nM3 = -80 + viewXBase[slice] + curveTable[0][cell];
          int nM4 = (viewXBase[slice] + viewXBase[slice + 1] >> 1) + curveTable[0][cell];
          int nMX2 = 64 + (nM2 * nScale2 >> 12);
          int nMX3 = 64 + (nM3 * nScale2 >> 12);
          int nMX4 = 64 + (nM4 * nScale3 >> 12);
          int nMZ2p = horizonY - (nMZ2 * nScale2 >> 12);
          int nMZ3p = horizonY - (nMZ3 * nScale2 >> 12);
          int nMZ4p = horizonY - (nMZ4 * nScale3 >> 12);
          // Slice 0 gets no marker triangle, but its objects are still drawn.
          if (slice > 0) {
            drawFilledTriangle(nMX2, nMZ2p, nMX3, nMZ3p, nMX4, nMZ4p);
          }
          if (slice <= 12) {
            Car[] cars = drawLists[slice];
            short count = drawCounts[slice];
            for (int k = 0; k < count; k++) {
              cars[k].draw();
              // Each kind-0 object whose screenX falls between the marker's two near corners
              // raises player.speed by 3% for this frame, for example 1000 to 1030.
              if (cars[k].kind == 0 && cars[k].screenX >= nMX3 && cars[k].screenX <= nMX2) {
                player.speed += 3 * player.speed / 100;
              }
            }
          }
        }
      }
    }

    // Particles, streaks and the bonus banner are drawn only in flybyDone.
    if (!flybyDone) {
      return;
    }

    // Weather particles for the current track zone
    int previousMode = weatherMode;
    byte track = raceSelection[1];
    byte stage = raceSelection[2];
    int[] zones;
    // Zone entries are triples: mode in the high bits with flags in the low byte, then a start lap
    // and a start segment.
    int zoneCount = (zones = weatherZones[track][stage]).length / 3;
    for (int zone = 0; zone < zoneCount; zone++) {
      // A zone applies from its start until the next zone's start, and the last zone has no end.
      // With zones starting at lap 1 seg 0 and lap 2 seg 10, lap 2 seg 5 selects the first.
      if ((player.lap > zones[zone * 3 + 1] || player.lap == zones[zone * 3 + 1] && player.segment >= zones[zone * 3 + 2]) && (zone == zoneCount - 1
          || player.lap < zones[3 * (zone + 1) + 1]
          || player.lap == zones[3 * (zone + 1) + 1] && player.segment < zones[3 * (zone + 1) + 2])) {
        weatherDensity = (weatherMode = zones[zone * 3]) & 0xff;
        weatherMode >>>= 8;
      }
    }
    if (weatherMode != 0) {
      // On a change of mode the ring offset restarts and all six particle rows are reseeded.
      if (previousMode != weatherMode && weatherMode != 0) {
        currentRoad = cameraSegment;
        particleSegment = cameraSegment;
        particleOffset = 0;
        for (int q = 0; q < 6; q++) {
          respawnParticleRow(q);
        }
      }
      if (weatherDensity != 0) {
        setClipBand(25, 88);
        // Entering a new segment rotates the six-row ring and reseeds the farthest row, so
        // particles appear to flow past.
        if ((currentRoad = cameraSegment) != particleSegment) {
          particleOffset = (particleOffset + 1) % 6;
          particleSegment = currentRoad;
          respawnParticleRow(5);
        }
        // Particle size shrinks with distance: 4, 3, 2, then 1 for the remaining rows.
        int particleSize = 5;
        for (int particleRow = 0; particleRow < 6; particleRow++) {
          if (--particleSize <= 0) {
            particleSize = 1;
          }
          setClipBand(25, 88);
          int rowHeight = viewYBase[particleRow];
          int rowScale = rowScales[particleRow];
          int rowLeft = rowScreenX[particleRow];
          // Slot base cycles with the ring offset: row 2 with offset 1 gives 18 % 15 = 3, so slots
          // 3 to 5.
          int firstSlot = (particleRow + particleOffset) * 6 % 15;
          for (int t = 0; t < 3; t++) {
            int slot = firstSlot + t;
            int screenX = 64 + (rowLeft + roadHalfWidth + particleX[slot] * rowScale >> 12);
            if (particleY[slot] < 0 || screenX < 0 || screenX > 128) {
              // Dead slots are reseeded only for the first weatherDensity * 3 / 4 of three. With
              // weatherDensity 2 only t = 0 respawns, so lower values thin the weather.
              if (t >= weatherDensity * 3 / 4) {
                continue;
              }
              respawnParticle(slot);
              screenX = 64 + (rowLeft + roadHalfWidth + particleX[slot] * rowScale >> 12);
            }
            int screenY = horizonY - ((rowHeight + particleY[slot] + heightOffset) * rowScale >> 12);
            // Particles move only on frames with raceUpdated set; mode 1 stops drifting sideways
            // once player.speed passes 50.
            if (raceUpdated) {
              if (weatherMode != 1 || player.speed <= 50) {
                particleX[slot] += particleDrift[slot] * 5;
              }
              particleY[slot] -= particleFall[slot] * 5;
            }
            // Points exactly at the screen centre column or horizon row are skipped, along with
            // those off screen.
            if (screenX != 64 && screenY != horizonY && screenX >= 0 && screenY >= 0 && screenX <= 128
                && screenY <= 128) {
              if (weatherMode == 2) {
                g.setColor(dustColors[particleColors[slot]]);
                g.fillRect(screenX, screenY, particleSize, particleSize);
              } else if (weatherMode == 1) {
                g.setColor(rainColors[particleColors[slot]]);
                g.drawLine(screenX, screenY, screenX + -particleSize, screenY + particleSize + 2);
              }
            }
          }
        }
      }
    }

    // Finishing, or being on the countdown screen (screenId 43), switches the streak effect off
    // for this and later frames.
    if (finished || screenId == 43) {
      boostActive = false;
      Car.clearTimer();
    }
    // Radial streaks from the screen centre
    if (boostActive || player.speed >= 329955) {
      // Angles and jitter are redrawn every frame, so the streaks flicker rather than persist.
      for (int i = 0; i < 5; i++) {
        streakPairs[i][0] = StringTable.random(0, 2048);
        streakPairs[i][1] = StringTable.random(0, 50);
      }
      setClipBand(25, 88);
      for (int streak = 0; streak < 5; streak++) {
        // & 0x7ff wraps the angle into the table. 512 minus the angle gives the horizontal factor
        // and the angle itself the vertical one.
        int dirX = StringTable.cosTable[512 - streakPairs[streak][0] & 0x7ff] << 2;
        int dirY = StringTable.cosTable[streakPairs[streak][0] & 0x7ff] << 2;
        // Each streak runs from radius 20 to radius (60 - viewOffsetY + jitter) / 10 around (64, 64 +
        // viewOffsetY); with viewOffsetY 0 and jitter 20 that is 8.
        int radius = (60 - viewOffsetY + streakPairs[streak][1]) / 10;
        g.setColor(16777215);
        g.drawLine(64 + (dirX * 20 >> 12), 64 + viewOffsetY + (dirY * 20 >> 12), 64 + (dirX * radius >> 12),
            64 + viewOffsetY + (dirY * radius >> 12));
      }
    }

    if (gameMode == 1) {
      // bonus time for each lap passed
      if (flybyDone && (player.segment > trackSegments / 2 || player.segment > 3 && player.lap > 1
          && player.lap <= lapCount) && bonusLaps == player.lap - 1) {
        timeLimit += 5000;
        bannerTimer = 15;
        bonusLaps++;
      }
      // The bonus banner shows for 15 frames after a lap bonus.
      if (bannerTimer > 0) {
        g.setColor(-12105913);
        g.fillRect(34, 37, 60, 14);
        g.setColor(-16711936);
        fontSprites[0].setPalette(2);
        drawText("+", 37, 44, 6);
        drawTime(5000, 0, 46, 44, 6, false, 0);
        bannerTimer--;
      } else {
        // Otherwise, when timeLimit is within 0 to 5000 of raceTime, a warning box shows the
        // remainder and sound 9 is restarted whenever it has stopped.
        int timeLeft = timeLimit - raceTime;
        if (timeLeft <= 5000 && timeLeft >= 0) {
          if (!StringTable.isSoundPlaying(9)) {
            StringTable.playSound(9);
          }
          g.setColor(-12105913);
          g.fillRect(34, 37, 60, 14);
          g.setColor(-16711936);
          fontSprites[0].setPalette(3);
          drawTime(timeLeft, 0, 64, 44, 3, false, 0);
        }
      }
    }
  }

    /*
     * Runs the static state of a racing game on a Nokia FullCanvas: it queues track objects for
     * drawing, resets the race and camera, and drives menus and option dialogs from key input. Road
     * objects go into per-segment draw lists, each sorted by depth, and some also go into collision
     * lists. Menus move through commandTable with a stack of row indexes kept in menuStack and
     * menuDepth. checkInput changes the per-slot values in cursorLevels and sets four direction
     * flags that showPrompt reads right after the call. A key counts as pressed when its keyState
     * entry is negative, and each beginOffscreen call must be followed by endOffscreen before drawing
     * to the screen again.
     */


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
    // A segment behind visibleSegments[0] wraps around the track of trackSegments segments: with
    // visibleSegments[0]=98, segment 2 and trackSegments=100, rel is -96+100=4.
    if ((rel = obj.segment - visibleSegments[0]) < 0) {
      rel += trackSegments;
    }
    if ((rel < 5 || rel == 5 && obj.offset < cameraZ) && obj.project(rel)) {
      int count = drawCounts[rel];
      Car[] list = drawLists[rel];
      int pos = 0;
      // each segment's list stays ordered by descending depth
      if (count < list.length) {
        // Stops at the first entry that is strictly shallower, so an object with a depth equal to
        // earlier entries goes after them.
        for (; pos < count && list[pos].offset >= obj.offset; pos++) {}
        // Moves the tail right by one to open slot pos. This stays in bounds because count <
        // list.length was checked above.
        for (; count > pos; count--) {
          list[count] = list[count - 1];
        }
        list[pos] = obj;
        drawCounts[rel]++;
      }
      if (obj.kind == 0 || obj.kind == 4) {
        collidableLists[rel][collidableCounts[rel]] = obj;
        collidableCounts[rel]++;
      }
    }
  }

  /**
   * Sets the whole race back to its start state: flags, opponents, the player, the camera, the
   * racer count, lap count, score and per-racer stats.
   */
  private static void resetRace() {
    raceSoundStarted = false;
    weatherMode = 0;
    focalLength = 75;
    eyeHeight = 1100;
    viewOffsetY = 0;
    raceWon = false;
    finished = false;
    styleScore = 0;
    for (int i = 0; i < 2; i++) {
      trafficCars[i].active = false;
    }
    if (hasRival) {
      rivalCar.active = false;
    }
    player.placeAt(0, trackSegments - 1, 1023, 0);
    player.speed = 0;
    Car.gearBand = 1;
    player.active = true;
    Car.trailAnim = -1;
    cameraAngle = 0;
    cameraPitch = 0;
    cameraSegment = player.segment;
    // The camera sits 640 depth units behind the player. A negative result borrows from the
    // previous segment, so a depth of 300 gives -340, then 684 one segment back, and segment 0
    // wraps to trackSegments-1.
    cameraZ = player.offset - 640;
    cameraX = player.x;
    cameraSway = 0;
    curveSum = 0;
    heightSum = 0;
    if (cameraZ < 0) {
      cameraZ += 1024;
      if (--cameraSegment < 0) {
        cameraSegment += trackSegments;
      }
    }
    horizonY = 68;
    gauge = gaugeMax / 4;
    countdownTimer = 0;
    cameraX = player.x;
    if (hasRival) {
      Car.setupRival();
    }
    // Mode 4 gives 1 racer, mode 1 gives none, mode 2 gives statLabelIds.length (3),
    // and any other value uses opponentCount.
    if (gameMode == 4) {
      playerRank = 1;
    } else if (gameMode == 1) {
      playerRank = 0;
    } else if (gameMode == 2) {
      playerRank = rankTargets.length;
    } else {
      playerRank = opponentCount;
    }
    finishPhase = 0L;
    lapCount = 3;
    for (int i = 0; i < scores.length; i++) {
      scores[i] = 0;
    }
    bankedScore = 0;
    // Only mode 4 sets the rival's head start in segments (Car.setupRival). Demo mode below
    // overrides every lap count with a single lap.
    if (gameMode == 4) {
      rivalHeadStart = 80;
      lapCount = 3;
    } else if (gameMode == 1) {
      lapCount = 3;
    }
    if (demoMode) {
      lapCount = 1;
    }
    projectileCount = 0;
    backdropY = 25;
    Car.stopClock();
    slowMotionTimer = 0;
    slowMotion = false;
    hudFlags = 0;
    // Keeps the racer count from the start so later code can compare against it.
    shownRank = playerRank;
    pendingCount = 1024;
    cameraPullback = 0;
    motionTimer = 0;
    heightOffset = 0;
    Car.boostCount = 0;
    Car.effectTimer = 0;
    // The first three racers get a base of 30*Car.healthScale>>7 and the others 20*Car.healthScale>>7; with
    // Car.healthScale 128 that gives 30 and 20. Column 0 copies column 1, and column 2 holds the racer's
    // index.
    for (int i = 0; i < opponentCount; i++) {
      if (i < 3) {
        Car.racerStats[i][1] = 30 * Car.healthScale >> 7;
      } else {
        Car.racerStats[i][1] = 20 * Car.healthScale >> 7;
      }
      Car.racerStats[i][0] = Car.racerStats[i][1];
      Car.racerStats[i][2] = i;
    }
    checkpointMin = -1;
    checkpointMax = -1;
  }

  /**
   * Puts the camera behind the player in the same way resetRace does, leaving race state alone. It
   * wraps back a segment when player.offset is under 640.
   */
  private static void resetCamera() {
    cameraAngle = 0;
    cameraPitch = 0;
    cameraSegment = player.segment;
    cameraZ = player.offset - 640;
    cameraX = player.x;
    cameraSway = 0;
    curveSum = 0;
    heightSum = 0;
    if (cameraZ < 0) {
      cameraZ += 1024;
      if (--cameraSegment < 0) {
        cameraSegment += trackSegments;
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
      menuDirty[i] = false;
    }
    menuDepth = 0;
    menuRow = 0;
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
    textFonts[0].setPalette(1);
    drawTextById(textId, 64, y, 3);
  }

  /**
   * Follows the target of the chosen slot from the current commandTable row. Column slotIndex+3
   * holds the next row, or -1 to go back one level, and column 0 of that row holds the state to
   * enter. For example, with menuRow 2 and slot 1, next is commandTable[2][4]; row 2 is
   * pushed onto menuStack and menuDepth goes up by one.
   */
  private static void handleCommand(int slotIndex) {
    // When StringTable.isSoundPlaying(0) is false, text set 8 is selected before the new state is
    // entered.
    if (!StringTable.isSoundPlaying(0)) {
      StringTable.playSound(8);
    }
    int next;
    if ((next = commandTable[menuRow][slotIndex + 3]) == -1) {
      popCommand();
      return;
    }
    int code = commandTable[next][0];
    // The current row is pushed before the state changes, so popCommand can come back to it.
    menuStack[menuDepth] = menuRow;
    // Code 41 is handled here. With careerStage of 3 or more, the event is played at most once
    // (newsBuilt guards it) and state 37 follows. Otherwise the crash and finish flags are set
    // and state 41 follows.
    if (code == 41) {
      quickRace = false;
      if (careerStage >= 3) {
        if (!newsBuilt) {
          isAiHidden = true;
          // isAiHidden is true only while processRaceResult runs.
          processRaceResult(lastRaceWon);
          isAiHidden = false;
          if (isAiLocked) {
            // messageParams keeps four entries per group, so aiGroup 2 writes index 8.
            int base = 4 * aiGroup;
            messageParams[base] = 2;
            pendingMessages = 0;
          }
          newsBuilt = true;
        }
        setState(37);
      } else {
        // quickRace was just cleared, so only demoMode decides resultPending here.
        if (!quickRace && !demoMode) {
          resultPending = true;
        }
        raceWon = true;
        firstFrame = true;
        finished = true;
        pendingWin = raceWon;
        setState(41);
      }
    } else {
      setState(code);
    }
    menuRow = next;
    menuDepth++;
  }

  /**
   * Pops the menu stack and does nothing at the root. It re-enters the state of the row that the
   * restored row's first slot (column 3) points to.
   */
  private static void popCommand() {
    if (menuDepth > 0) {
      menuDepth--;
      menuRow = menuStack[menuDepth];
      hasSelection = true;
      int slot = commandTable[menuRow][3];
      setState(commandTable[slot][0]);
    }
  }

  /**
   * Lets only the up (3) and down (9) keys change the value, with no wrap-around.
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
    movedUp = false;
    movedDown = false;
    movedLeft = false;
    movedRight = false;

    if (hasSelection && (keyState[6] < 0 || keyState[13] < 0)) {
      return true;
    } else {
      if ((left == 3 || left == 3)
          && (keyState[3] < 0 || keyState[3] < 0)) {
        // At 0 the value wraps to count-1 only when wrapAround is set; otherwise it stays, and
        // leftTriggered stays false.
        if (cursorLevels[slot] == 0) {
          if (wrapAround) {
            cursorLevels[slot] = count - 1;
            menuDirty[slot] = true;
            movedUp = true;
          }
        } else {
          cursorLevels[slot]--;
          menuDirty[slot] = true;
          movedUp = true;
        }
      }

      if ((up == 5 || up == 5)
          && (keyState[5] < 0 || keyState[5] < 0)) {
        if (cursorLevels[slot] == 0) {
          if (wrapAround) {
            cursorLevels[slot] = count - 1;
            menuDirty[slot] = true;
            movedLeft = true;
          }
        } else {
          cursorLevels[slot]--;
          menuDirty[slot] = true;
          movedLeft = true;
        }
      }

      if ((right == 9 || right == 9)
          && (keyState[9] < 0 || keyState[9] < 0)) {
        // At the top the value wraps to 0 only with wrapAround. With count 2, level 1 and no wrap,
        // pressing right changes nothing.
        if (cursorLevels[slot] == count - 1) {
          if (wrapAround) {
            cursorLevels[slot] = 0;
            menuDirty[slot] = true;
            movedDown = true;
          }
        } else {
          cursorLevels[slot]++;
          menuDirty[slot] = true;
          movedDown = true;
        }
      }

      if ((down == 7 || down == 7)
          && (keyState[7] < 0 || keyState[7] < 0)) {
        if (cursorLevels[slot] == count - 1) {
          if (wrapAround) {
            cursorLevels[slot] = 0;
            menuDirty[slot] = true;
            movedRight = true;
          }
        } else {
          cursorLevels[slot]++;
          menuDirty[slot] = true;
          movedRight = true;
        }
      }

      return false;
    }
  }

  private static void drawSoftKeys(boolean a, boolean b) {
    int activeSlots;
    // Frame 2 is used on screen 12, otherwise frame 1, drawn at (128,128). Flag a draws
    // frame 0 at (0,128).
    if (b) {
      if (screenId == 12) {
        activeSlots = 2;
      } else {
        activeSlots = 1;
      }

      uiSprites[6].drawFrame(g, activeSlots, 128, 128, 0);
    }

    if (a) {
      uiSprites[6].drawFrame(g, 0, 0, 128, 0);
    }
  }

  private static void drawFullImage() {
    // Loads image 0 from resource "/5" each time it is needed and releases the reference right
    // after drawing it, so no copy stays in memory between calls.
    if (titleImage == null) {
      try {
        StringTable.open("/5");
        titleImage = StringTable.loadImage(0);
        StringTable.close();
      } catch (Exception e) {}
    }
    g.drawImage(titleImage, 0, 0, 0);
    titleImage = null;
  }

  private static void setCursor(int x, int y) {
    cursorX = x;
    cursorY = y;
  }

  private static void setCursorRow(int y) {
    cursorX = 64;
    cursorY = y;
  }

  private static boolean toggleOption(int menu) {
    boolean changed = false;
    if (menu == 0) {
      if (keyState[6] < 0 || keyState[13] < 0) {
        // Switches soundSetting between 0 and 1, for example (1+1)%2 = 0.
        soundSetting = (soundSetting + 1) % 2;
        changed = true;
      }

      if (changed) {
        // Setting 0 clears the text set. Setting 1 loads set 0 on screen 15, otherwise set 7.
        if (soundSetting == 0) {
          StringTable.stopSounds();
        } else if (screenId == 15) {
          StringTable.stopSounds();
          StringTable.playSound(0);
        } else {
          StringTable.stopSounds();
          StringTable.playSound(7);
        }
      }
    } else if (menu == 1) {
      if (keyState[6] < 0 || keyState[13] < 0) {
        isPlaying = !isPlaying;
        changed = true;
      }

      if (changed && isPlaying) {
        StringTable.stopSounds();
        StringTable.playSound(8);
      }
    } else if (menu == 2) {
      // Menu 2 only moves to state 36. It leaves changed false, so no save happens.
      if ((keyState[6] < 0 || keyState[13] < 0) && screenId == 47) {
        StringTable.playSound(8);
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
      backgroundGraphics = backgroundImage.getGraphics();
    }

    // The current screen Graphics is kept in savedGraphics so endOffscreen can restore it. A
    // second begin before the end would overwrite it with the offscreen Graphics.
    savedGraphics = g;
    g = buffG = backgroundGraphics;
  }

  private static void endOffscreen() {
    g = buffG = savedGraphics;
    savedGraphics = null;
  }

  private static void drawOffscreen() {
    // Draws the saved background, and only once one has been made.
    if (backgroundImage != null) {
      g.drawImage(backgroundImage, 0, 0, 0);
    }
  }

  private static void drawCursor(int x, int y) {
    try {
      // uiSprites[5] is loaded from "/11" the first time it is needed; frame 15 is the cursor
      // icon.
      if (uiSprites[5] == null) {
        StringTable.open("/11");
        uiSprites[5] = loadSprite(5, true);
        StringTable.close();
      }
    } catch (Exception e) {}
    uiSprites[5].drawFrame(g, 15, x, y, 0);
  }

  /**
   * Shows a message with an optional two-choice selector and returns true when the player
   * confirms. When firstFrame is set, the background is built offscreen once, and it is redrawn only
   * when needsUpdate is set.
   */
  private static boolean showPrompt(int textId, int slotIndex, boolean allowAdjust) {
    int rowY = 81;
    // When firstFrame is set, the starting choice is 1 on screen 22 and 0 otherwise. When only dirty is set,
    // the choice goes back to 0 unless the screen is 22.
    if (firstFrame) {
      if (screenId == 22) {
        cursorLevels[slotIndex] = 1;
      } else {
        cursorLevels[slotIndex] = 0;
      }
    } else if (dirty) {
      if (screenId != 22) {
        cursorLevels[slotIndex] = 0;
      }
    }

    if (firstFrame) {
      beginOffscreen();
      clearBuffer();
      if (screenId != 13 && screenId != 19) {
        sprites[7].drawFrame(g, 0, 8, -9, 0);
      }
      if (screenId == 13) {
        drawHeading(13, 18);
      }
      // Text is placed at y 49 above the two choices, or at y 64 when there is no selector. 81 is
      // used only when firstFrame is false.
      rowY = 49;
      if (!allowAdjust) {
        rowY = 64;
      }

      textFonts[0].setPalette(0);
      drawTextAligned(insertLineBreaks(StringTable.getString(textId), 0, 108), 64, rowY, 3);
      drawSoftKeys(true, false);
      endOffscreen();
      needsUpdate = true;
    }

    if (needsUpdate) {
      drawOffscreen();
      if (allowAdjust) {
        // The upper arrow (frame 4) appears only when the choice can go down, and the lower arrow
        // (frame 6) only when it can go up.
        if (cursorLevels[slotIndex] > 0) {
          uiSprites[5].drawFrame(g, 4, 64, 75, 0);
        }

        if (cursorLevels[slotIndex] < 1) {
          uiSprites[5].drawFrame(g, 6, 64, 112, 0);
        }
      }

      setCursor(64, rowY + cursorLevels[slotIndex] * 15);
      if (allowAdjust) {
        // The cursor row is 86+15*level, so level 1 puts it at y 101, in line with text 51. The
        // chosen line uses frame 0 and the other uses frame 1.
        setCursorRow(86 + cursorLevels[slotIndex] * 15);
        drawCursor(64, cursorY);
        if (cursorLevels[slotIndex] == 0) {
          textFonts[0].setPalette(0);
        } else {
          textFonts[0].setPalette(1);
        }

        drawTextById(50, 64, 86, 3);
        if (cursorLevels[slotIndex] == 1) {
          textFonts[0].setPalette(0);
        } else {
          textFonts[0].setPalette(1);
        }

        drawTextById(51, 64, 101, 3);
      }

      needsUpdate = false;
    }

    if (!allowAdjust) {
      if (keyState[6] < 0 || keyState[13] < 0) {
        cursorLevels[slotIndex] = 0;
        return true;
      } else {
        return false;
      }
    } else {
      // Two choices, moved with left and right. A move paints the pressed arrow frame (5 or 7) and
      // asks for a full redraw on the next call.
      boolean done = checkOption(slotIndex, 2);
      if (movedUp) {
        uiSprites[5].drawFrame(g, 5, 64, 75, 0);
      }

      if (movedDown) {
        uiSprites[5].drawFrame(g, 7, 64, 112, 0);
      }

      if (movedUp || movedDown) {
        needsUpdate = true;
      }

      return done;
    }
  }

    /*
     * Advances and draws one frame of the game's current screen, chosen by the integer screenId.
     * Each screen is a case of a single switch that reads the shared static key, timer and menu state,
     * and uses screenStep as a step counter so that long work runs one step per frame. Screens
     * hand control to each other through setState, or through setStateWithSaved and restoreSavedState
     * when a loading screen (8) or unloading screen (9) runs between them. Menus share the
     * cursorLevels and menuDirty arrays, indexed by menu depth menuDepth. Race screens 43 (countdown)
     * and 42 (race) drive Car and the player object with a scaled time step.
     */


	/**
	 * Called once per frame. It first turns a pause request during a race into the pause screen,
	 * then runs the case for screenId, and finally clears raceUpdated.
	 */
	private void runScreenLogic() {
		// Frame time step, four times the elapsed ticks. Every timer below (cursor, cameraPullback,
		// motionTimer, countdownTimer, cooldownTimer) counts in these units.
		frameStep = elapsedTicks << 2;
		// The pause check only covers screens 42 to 45, and only while the race is unfinished or a
		// finished demo is still showing. It fires on dirty or on key 13.
		if (screenId >= 42 && screenId < 46 &&
				(!finished || finished && demoMode) &&
				(dirty || keyState[13] < 0)) {
			StringTable.playSound(8);
			// The screen is remembered so that screen 31 can return to it with
			// setState(nextScreen).
			nextScreen = screenId;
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
		
		switch (screenId) {
			case 0:
				// Screen 0 takes three frames. The first draws the header and resets sounds, the
				// second only waits, and the third moves to screen -1.
				if (screenStep == 0) {
					clearBuffer();
					StringTable.resetSounds();
					screenStep++;
					break;
				}
				if (screenStep == 1) {
					screenStep++;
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
				StringTable.open("/3");
				// Image 0 of pack "/3" is kept in splashImage until loading step 7 of screen 2 drops
				// it.
				splashImage = StringTable.loadImage(0);
				StringTable.close();
				setState(2);
				break;
			case 2: {
				long elapsed;
				// The difference is made absolute, so a clock that steps backwards still yields a
				// positive wait time.
				if ((elapsed = currentTime - splashStart) < 0L) {
					elapsed = -elapsed;
				}
				setClipBand(0, 128);
				// splashImage is centred, because anchor 3 is HCENTER | VCENTER. It is repainted on
				// the first step and again whenever dirty is set.
				if (screenStep == 0 || dirty) {
					g.setColor(0);
					fillClipRect(0, 0, 128, 128);
					g.drawImage(splashImage, 64, 64, 3);
					needsUpdate = false;
				}
				if (screenStep == 0) {
					// Timestamp for the step 5 wait. elapsed is measured from this moment.
					splashStart = currentTime;
					screenStep++;
					break;
				}
				if (screenStep == 1) {
					// Steps 1 to 4 each do one piece of setup per frame: tables, then resources
					// from "/6", the main layer from "/9", and layer 7 from "/8" together with the
					// career data.
					FeatureCheck.init(GloftGT2M.instance, GloftGT2M.display);
					initTables();
					buildGlyphMap();
					screenStep++;
					break;
				}
				if (screenStep == 2) {
					StringTable.open("/6");
					StringTable.loadResource(0);
					StringTable.loadBlock(1, 0);
					StringTable.close();
					screenStep++;
					break;
				}
				if (screenStep == 3) {
					StringTable.open("/9");
					loadFont(0);
					StringTable.close();
					screenStep++;
					break;
				}
				if (screenStep == 4) {
					StringTable.open("/8");
					storeSprite(7, true);
					StringTable.close();
					loadCareer();
					screenStep++;
					break;
				}
				// Step 5 waits until more than 750 ms have passed since step 0. Step 6 restamps
				// the time, so step 7 waits a further 1500 ms.
				if (screenStep == 5 && elapsed > 750L) {
					scrollY = 0;
					screenStep++;
					splashStart = currentTime;
					break;
				}
				if (screenStep == 6) {
					screenStep++;
					splashStart = currentTime;
					break;
				}
				if (screenStep == 7 && elapsed > 1500L) {
					splashImage = null;
					// The image is released before screen 8 loads, then the game goes on to screen
					// 10.
					setStateWithSaved(8, 10);
				}
				break;
			}
			case 4:
				(featureKeys = new byte[15])[0] = 0;
				featureKeys[3] = 21;
				featureKeys[9] = 32;
				featureKeys[5] = 23;
				featureKeys[7] = 24;
				featureKeys[6] = 25;
				featureKeys[3] = 21;
				featureKeys[5] = 23;
				featureKeys[6] = 25;
				featureKeys[7] = 24;
				featureKeys[9] = 32;
				featureKeys[11] = 0;
				featureKeys[13] = 25;
				featureKeys[14] = 26;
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
				titleImage = null;
				break;
			case 6: {
				byte offset = 0;
				// Every pressed slot overwrites offset, so the highest pressed slot wins. For
				// example, slots 3 and 7 both held give 24.
				for (int i = 0; i != featureKeys.length; i++) {
					if (keyState[i] < 0) {
						offset = featureKeys[i];
					}
				}
				// Keys 6 or 13 force code 25. Only when neither is held does key 14 force code 26.
				if (keyState[6] >= 0 && keyState[13] >= 0) {
					if (keyState[14] < 0) {
						offset = 26;
					}
				} else {
					offset = 25;
				}
				FeatureCheck.paint(g);
				// When handleKey reports true, the screen is finished: the key table is dropped
				// and loading goes on to screen 12.
				if (FeatureCheck.handleKey(offset)) {
					featureKeys = null;
					setStateWithSaved(8, 12);
				}
				// titleMusicDue acts as a one-shot flag. Setting it here lets the title screen
				// (11) start sound 0 once when it is next shown.
				titleMusicDue = true;
				break;
			}
			case 8:
				// Restores the main font layer if screen 4 has freed it, because the drawing below
				// needs fontSprites[0].
				if (fontSprites[0] == null) {
					StringTable.open("/9");
					loadFont(0);
					StringTable.close();
				}
				// When firstFrame is set, the header (and layer 7 when previousScreen is 2) are drawn
				// between beginOffscreen and endOffscreen. drawOffscreen then paints them each frame.
				if (firstFrame) {
					beginOffscreen();
					clearBuffer();
					if (previousScreen == 2) {
						sprites[7].drawFrame(g, 0, 8, 34, 0);
					}
					endOffscreen();
				}
				drawOffscreen();
				drawProgressBar(2, 123, screenStep);
				// Step 0 only draws and increments. From step 1 on, loadMenuStep does one unit of
				// loading per frame, and its true result means loading is done: layer 0 and the
				// keys are cleared and the saved target screen is restored.
				if (screenStep > 0 && loadMenuStep(screenStep)) {
					resetMenu(0);
					clearKeyStates();
					restoreSavedState();
					break;
				}
				screenStep++;
				break;
			case 9:
				backgroundImage = null;
				backgroundGraphics = null;
				// Releases level data and images, then continues to whatever screen was saved with
				// setStateWithSaved.
				unloadMenu();
				restoreSavedState();
				break;
			case 11:
				if (screenStep == 0) {
					if (titleMusicDue) {
						StringTable.playSound(0);
						titleMusicDue = false;
					}
					setClipBand(0, 128);
					drawFullImage();
					textFonts[0].setPalette(1);
					// The prompt blinks. It shows while the low nine bits of totalTime are at most
					// 255, which is half of each 512-unit cycle.
					if ((totalTime & 0x1ffL) <= 255L) {
						drawTextById(1, 64, 118, 33);
					}
					if (keyState[6] < 0) {
						if (!StringTable.isSoundPlaying(0)) {
							StringTable.playSound(8);
						}
						// Ammo is used here as a one-frame delay. After the press it is 4000, so
						// step 1 does not leave on that frame but zeroes it, and the switch to
						// screen 12 happens one frame later.
						titleDelay = 4000;
						screenStep++;
					}
					break;
				}
				if (titleDelay <= 0) {
					setState(12);
				}
				titleDelay = 0;
				break;
			case 13:
				// showPrompt shows prompt 368 as a two-way choice. Row 0 goes back to the menu,
				// and any other row opens screen 19.
				if (showPrompt(368, menuDepth, true)) {
					if (cursorLevels[menuDepth] == 0) {
						if (!StringTable.isSoundPlaying(0)) {
							StringTable.playSound(9);
						}
						popCommand();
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
				// With careerStage below 3 and lastStage at most 3, the last option is hidden and the
				// list starts lower. Rows are 14 px apart, so with 4 entries and one hidden, the
				// rows sit at y 50, 64 and 78.
				if (careerStage < 3 && lastStage <= 3) {
					listRows = (byte) (optionIds.length - 1);
					listTop = 50;
				} else {
					listRows = (byte) (optionIds.length);
					listTop = 40;
				}
				// The full list is redrawn only on screen entry or after a choice changed a
				// setting. The arrows and highlight depend on the selected row.
				if (needsUpdate || menuDirty[menuDepth]) {
					if (firstFrame) {
						cursorLevels[menuDepth] = 0;
						beginOffscreen();
						clearBuffer();
						drawLogo();
						drawHeading(5, 18);
						setClipBand(0, 128);
						drawSoftKeys(true, true);
						endOffscreen();
					}
					drawOffscreen();
					// arrow up above the list
					if (cursorLevels[menuDepth] > 0) {
						// The up arrow appears only when a row above exists, and the down arrow
						// only when a row below exists, given the visible count listRows.
						uiSprites[5].drawFrame(g, 4, 64, listTop - 14 + 2, 0);
					}
					// arrow down below the list
					if (cursorLevels[menuDepth] < listRows - 1) {
						uiSprites[5].drawFrame(g, 6, 64, listTop + listRows * 14, 0);
					}
					// highlight the active option
					setCursorRow(listTop + cursorLevels[menuDepth] * 14);
					drawCursor(cursorX, cursorY);
					fontSprites[0].setPalette(0);
					for (int i = 0; i < listRows; i++) {
						int suffixId = -1;
						// Entries with text ids 11 and 355 get a state word appended. The two
						// flags map to 14 and 15 in opposite directions.
						if (optionIds[i] == 11) {
							suffixId = soundSetting == 0 ? 14 : 15;
						}
						if (optionIds[i] == 355) {
							suffixId = isPlaying ? 15 : 14;
						}
						if (suffixId != -1) {
							drawText(StringTable.getString(optionIds[i]) + " " + StringTable.getString(suffixId),
									64, listTop + i * 14, 3);
						} else {
							drawTextById(optionIds[i], 64, listTop + i * 14, 3);
						}
					}
					needsUpdate = false;
					menuDirty[menuDepth] = false;
				}
				if (checkOption(menuDepth, listRows)) {
					// Confirming the last entry, or the entry whose text id is 6, is handled by
					// handleCommand. Every other entry toggles a setting through toggleOption.
					if (cursorLevels[menuDepth] == optionIds.length - 1
							|| optionIds[cursorLevels[menuDepth]] == 6) {
						handleCommand(cursorLevels[menuDepth]);
					} else {
						changed = toggleOption(cursorLevels[menuDepth]);
					}
				}
				if (movedUp) {
					// Pressed-arrow frames 5 and 7 are drawn each frame while movedUp or
					// movedDown is set, over the normal arrows drawn above.
					uiSprites[5].drawFrame(g, 5, 64, listTop - 14 + 2, 0);
				}
				if (movedDown) {
					uiSprites[5].drawFrame(g, 7, 64, listTop + listRows * 14, 0);
				}
				// A changed setting forces the list to redraw on the next frame so that the new
				// suffix appears.
				menuDirty[menuDepth] = menuDirty[menuDepth] || changed;
				if (keyState[14] < 0) {
					if (!StringTable.isSoundPlaying(0)) {
						StringTable.playSound(9);
					}
					popCommand();
				}
				break;
			}
			case 17: {
				// scrolling credits text
				if (!StringTable.isSoundPlaying(0)) {
					StringTable.playSound(0);
				}
				if (firstFrame) {
					// A fresh entry starts scrolling at speed 1. creditsSpeed is the scroll speed in
					// pixels per frame, from 0 to 3.
					creditsSpeed = 1;
				}
				if (needsUpdate) {
					g.setColor(0);
					fillClipRect(0, 0, 128, 128);
					drawSoftKeys(false, true);
					if (firstFrame) {
						// The credits text starts at string 56. creditsText holds the current
						// string, creditsPos is the index of its next unprinted character, and
						// scrollY is the scroll position.
						creditsTextId = 56;
						creditsPos = 0;
						creditsText = StringTable.getString(creditsTextId);
						scrollY = -1;
						beginOffscreen();
						setClipBand(0, 128);
						g.setColor(0);
						fillClipRect(0, 0, 128, 128);
						endOffscreen();
					}
					needsUpdate = false;
				}
				int scroll;
				// The 128 x 120 buffer is a ring of twelve 10 px text rows. For example, at scroll
				// 95 the row index is 9, so row 9 (y 90) is filled when the scroll first reaches
				// it.
				int line = (scroll = (scrollY + creditsSpeed) % 120) / 10;
				// A new text row is drawn only when the scroll crosses into a different 10 px row.
				// It is drawn into the buffer at that row, which then scrolls up from the bottom.
				if (scrollY / 10 != line) {
					// When the current string is used up, the next id is fetched. After string
					// 303, creditsTextId keeps growing on each row crossing, so about ten blank rows
					// scroll by before the exit check at 313 is passed.
					if (creditsPos >= creditsText.length() && ++creditsTextId <= 303) {
						creditsText = null;
						String text = StringTable.getString(creditsTextId);
						if (creditsTextId == 57) {
							// the version is appended to this line
							String version;
							// The MIDlet-Version property is appended to string 57, with "0.0.0"
							// used when it is absent or empty.
							if ((version = GloftGT2M.instance.getAppProperty("MIDlet-Version")) == null
									|| version.length() == 0) {
								version = "0.0.0";
							}
							text = text + " " + version;
						}
						creditsText = text;
						creditsPos = 0;
					}
					beginOffscreen();
					int lineY = line * 10;
					fillClipRect(0, lineY, 128, 10);
					if (creditsTextId <= 303) {
						int start;
						// Leading spaces are skipped so that a wrapped line does not begin with a
						// blank. findLineEnd then returns the end index of text that fits within
						// 118 px.
						for (start = creditsPos; start < creditsText.length() && creditsText.charAt(start) == ' '; start++) {}
						creditsPos = findLineEnd(creditsText, 0, start, 118);
						fontSprites[0].setPalette(0);
						drawText(creditsText.substring(start, creditsPos), 64, lineY, 17);
					}
					endOffscreen();
				}
				scrollY = scroll;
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
				drawHeading(7, 7);
				g.setColor(0);
				uiSprites[5].drawFrame(g, 4, 64, 27, 0);
				uiSprites[5].drawFrame(g, 6, 64, 119, 0);
				if (creditsTextId > 313 || keyState[14] < 0) {
					popCommand();
					// When the text runs out rather than key 14 being pressed, the menu depth goes
					// up with offset 10 and screen 17 is entered again.
					if (keyState[14] >= 0) {
						menuDepth++;
						menuRow = 10;
						setState(17);
					}
				}
				// Key 9 speeds the scroll up, and a step to 2 jumps to 3. Key 3 slows it by 2,
				// clamped at 0. For example, 3 becomes 1 and then 0.
				if (creditsSpeed < 3 && (keyState[9] < 0 || keyState[9] < 0)) {
					uiSprites[5].drawFrame(g, 7, 64, 119, 0);
					if (++creditsSpeed == 2) {
						creditsSpeed = 3;
					}
					break;
				}
				if (creditsSpeed > 0 && (keyState[3] < 0 || keyState[3] < 0)) {
					uiSprites[5].drawFrame(g, 5, 64, 27, 0);
					if ((creditsSpeed -= 2) < 0) {
						creditsSpeed = 0;
					}
					break;
				}
				// Holding key 6 sets the speed to 0, which stops the scroll while it is held.
				if (keyState[6] >= 0 && keyState[6] >= 0) {
					break;
				}
				creditsSpeed = 0;
				break;
			}
			case 19:
				// Career data is reset and then reloaded before prompt 369. The prompt is shown
				// with false as the third argument, unlike the other prompts.
				resetCareer();
				loadCareer();
				carCursor = 0;
				paintChoice = 0;
				if (showPrompt(369, menuDepth, false)) {
					StringTable.playSound(8);
					popCommand();
				}
				break;
			case 22:
				// Row 0 of prompt 372 leads to screen 39, and any other row leads to screen 38.
				if (showPrompt(372, menuDepth, true)) {
					if (cursorLevels[menuDepth] == 0) {
						setState(39);
						break;
					}
					setState(38);
				}
				break;
			case 26:
				// The result text is drawn once on entry, with the sounds stopped first. Sound 7
				// starts only when cupCompleted is set.
				if (needsUpdate) {
					StringTable.stopSounds();
					needsUpdate = false;
					setClipBand(0, 128);
					clearBuffer();
					drawSoftKeys(true, false);
					fontSprites[0].setPalette(1);
					drawTextById(0x153, 64, 34, 3);
					if (eventUnlocked) {
						drawTextAligned(textFonts[0].wrapText(StringTable.getString(0x1b0), 122), 64, 54, 3);
					}
					if (cupCompleted) {
						StringTable.playSound(7);
						if (careerRow < 3) {
							drawTextAligned(textFonts[0].wrapText(StringTable.getString(0x1af), 122), 64, 54, 3);
						}
						String itemList = StringTable.getString(0x1b1) + "\n" + StringTable.getString(0x1b2);
						// For careerRow 3 only the second line is listed, and the unlock text
						// drawn for rows below 3 is skipped.
						switch (careerRow) {
							case 3:
								itemList = StringTable.getString(0x1b2);
								break;
							default:
								break;
						}
						drawTextAligned(textFonts[0].wrapText(itemList, 122), 64, 89, 3);
					}
				}
				// The screen waits for key 6 or 13 before moving on.
				if (keyState[6] >= 0 && keyState[13] >= 0) {
					break;
				}
				if (!StringTable.isSoundPlaying(7)) {
					StringTable.playSound(8);
				}
				// The item flag is cleared only after row 3, column 2 has been reached.
				if (careerRow == 3 && careerCol == 2) {
					cupCompleted = false;
				}
				setState(48);
				break;
			case 28:
				// Race setup: the boost timer and charge are reset, and texts are chosen by
				// mode. Modes 2 and 3 keep the texts left by the previous race.
				Car.boostTimer = -1;
				Car.charge = 0;
				boostActive = false;
				raceLoaded = false;
				StringTable.stopSounds();
				titleText = StringTable.getString(getTrackNameId(selectedTrack));
				if (demoMode) {
					subtitleText = StringTable.getString(0x1a9);
					footerText = StringTable.getString(0x1a8);
				} else {
					switch (gameMode) {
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
				musicTrack = 2 + StringTable.random(0, 3);
				// Unloads the old level through screen 9 before entering screen 29.
				setStateWithSaved(9, 29);
				break;
			case 30:
				unloadRace();
				// After a finished career race with careerStage above 2, the route depends on
				// savedScreen. Otherwise, an unfinished race that was not quit goes back to screen
				// 12, item races go to 56, and the rest record the placing and show results.
				if (finished && !quickRace && careerStage > 2 && !demoMode) {
					if (savedScreen == 38) {
						setStateWithSaved(8, 38);
					} else {
						setStateWithSaved(8, 51);
					}
				} else {
					if (!finished && !demoQuit) {
						setStateWithSaved(8, 12);
					} else if (quickRace) {
						setStateWithSaved(8, 56);
					} else {
						if (!demoMode) {
							pendingWin = raceWon;
							advanceCareer(playerRank);
							resultPending = true;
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
						demoQuit = false;
						demoMode = false;
						tutorialActive = false;
						holdLine = false;
						holdMessage = false;
						tutorialStep = 0;
						promptFrames = 0;
					}
				}
				titleMusicDue = true;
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
				// The clock restarts before the race screen saved in nextScreen is restored.
				resumeClock();
				setState(nextScreen);
				clearKeyStates();
				break;
			case 33:
				if (needsUpdate) {
					// The sub-list one depth below the pause menu always starts on row 0.
					cursorLevels[menuDepth + 1] = 0;
					if (firstFrame) {
						int textId;
						// The heading depends on the pause-menu row that led here. Rows 2 to 5
						// have their own text, and any other value uses 13.
						switch (cursorLevels[menuDepth]) {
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
						beginOffscreen();
						clearBuffer();
						drawTextAligned(insertLineBreaks(StringTable.getString(textId), 0, 108), 64, 27, 3);
						drawSoftKeys(true, false);
						endOffscreen();
					}
					needsUpdate = false;
					// needsRepaint triggers the first list draw on the same frame.
					needsRepaint = true;
				}
				if (needsRepaint) {
					needsRepaint = false;
					drawOffscreen();
					if (cursorLevels[menuDepth + 1] > 0) {
						uiSprites[5].drawFrame(g, 4, 64, 44, 0);
					}
					if (cursorLevels[menuDepth + 1] < 1) {
						uiSprites[5].drawFrame(g, 6, 64, 89, 0);
					}
					for (int i = 0; i < 2; i++) {
						fontSprites[0].setPalette(1);
						if (i == cursorLevels[menuDepth + 1]) {
							drawCursor(64, 59 + i * 15);
							fontSprites[0].setPalette(0);
						}
						drawTextById(i == 0 ? 16 : 17, 64, 59 + i * 15, 3);
					}
					needsUpdate = false;
				}
				// Row 0 of this yes/no list goes back to the pause menu (32). Row 1 carries out
				// the action picked on the pause menu.
				if (checkOption(menuDepth + 1, 2)) {
					if (cursorLevels[menuDepth + 1] == 0) {
						StringTable.playSound(9);
						setState(32);
					} else {
						StringTable.playSound(8);
						try {
							// Waits 600 ms so that sound 8 can be heard before the screen changes.
							Thread.sleep(600L);
						} catch (Exception e) {
						}
						raceWon = false;
						finished = false;
						inCountdown = false;
						int choice = cursorLevels[menuDepth];
						// On larger screens the pause menu lacks one row, so the index is shifted
						// by 1 to keep one numbering. Choices are 2 restart, 3 quit with
						// demoQuit, 4 quit, and 5 title.
						if (!urlSupported) {
							choice++;
						}
						if (choice == 2) {
							if (demoMode) {
								tutorialActive = true;
								tutorialStep = 0;
								promptFrames = 0;
							}
							resetRace();
							initStage();
							setState(43);
						} else if (choice == 4) {
							resetMenu(0);
							setState(30);
						} else if (choice == 5) {
							setState(0);
						} else if (choice == 3) {
							demoQuit = true;
							setState(30);
						}
					}
				}
				// The list is redrawn while an arrow is pressed so that the pressed frames drawn
				// below are cleared again afterwards.
				if (movedUp || movedDown) {
					needsRepaint = true;
				}
				if (movedUp) {
					uiSprites[5].drawFrame(g, 5, 64, 44, 0);
				}
				if (movedDown) {
					uiSprites[5].drawFrame(g, 7, 64, 89, 0);
				}
				break;
			case 35:
				if (needsUpdate) {
					StringTable.stopSounds();
					// The retry prompt opens with row 1 selected. Row 0 goes to results (30), and
					// row 1 sets up the stage again and enters the countdown.
					cursorLevels[menuDepth] = 1;
					menuDirty[menuDepth] = true;
					needsUpdate = false;
				}
				if (menuDirty[menuDepth]) {
					setClipBand(0, 128);
					clearBuffer();
					uiSprites[5].drawFrame(g, 16, 64, 32, 0);
					drawSoftKeys(true, false);
					fontSprites[0].setPalette(1);
					drawTextAligned(fontSprites[0].wrapText(StringTable.getString(36), -1, -1, 108), 64, 45, 3);
					fontSprites[0].setPalette(0);
					for (int i = 0; i < 2; i++) {
						fontSprites[0].setPalette(1);
						if (i == cursorLevels[menuDepth]) {
							setCursorRow(70 + i * 15);
							drawCursor(cursorX, cursorY);
							fontSprites[0].setPalette(0);
						}
						drawTextById(i + 16, 64, 70 + i * 15, 3);
					}
					menuDirty[menuDepth] = false;
				}
				if (checkOption(menuDepth, 2)) {
					if (cursorLevels[menuDepth] == 0) {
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
					resetRace();
					setState(43);
				}
				break;
			case 36:
				// Two help pages. The frame and side arrows are composed once, and the page text
				// (strings 21 and 22) plus an "n/2" counter are redrawn on a page change or when
				// dirty is set.
				if (firstFrame) {
					cursorLevels[menuDepth + 1] = 0;
					needsRepaint = true;
					beginOffscreen();
					clearBuffer();
					drawHeading(9, 7);
					uiSprites[5].drawFrame(g, 0, 6, 58, 0);
					uiSprites[5].drawFrame(g, 2, 122, 58, 0);
					drawSoftKeys(false, true);
					endOffscreen();
				}
				if (needsRepaint | dirty) {
					drawOffscreen();
					fontSprites[0].setPalette(0);
					drawTextAligned(fontSprites[0].wrapText(StringTable.getString(21 + cursorLevels[menuDepth + 1]), -1, -1, 108), 64, 64, 3);
					fontSprites[0].setPalette(0);
					drawText((cursorLevels[menuDepth + 1] + 1) + "/" + 2, 64, 123, 3);
					needsRepaint = false;
				}
				if (movedLeft || movedRight) {
					needsRepaint = true;
				}
				if (movedLeft) {
					uiSprites[5].drawFrame(g, 1, 6, 58, 0);
				}
				if (movedRight) {
					uiSprites[5].drawFrame(g, 3, 122, 58, 0);
				}
				// checkInput moves the page index at depth menuDepth + 1 between 0 and 1.
				checkInput(menuDepth + 1, 2, 0, 0, 5, 7, true);
				if (keyState[14] < 0) {
					if (!StringTable.isSoundPlaying(0)) {
						StringTable.playSound(9);
					}
					restorePreviousState();
				}
				break;
			case 42:
				inCountdown = false;
				// While holdLine is set the race simulation is not advanced.
				if (!holdLine) {
					if (!finished && !raceSoundStarted && !StringTable.isSoundPlaying(-1) && !StringTable.isSoundPlaying(-1)) {
						StringTable.queueSound(-1);
						raceSoundStarted = true;
					}
					// The race view is clipped to y 25 to 112, between the header and footer
					// bands.
					g.setClip(0, 25, 128, 88);
					if (cheatsEnabled) {
						// key sequence that ends the race at once
						if (keyState[finishKeys[cheatKeyCount]] < 0) {
							cheatKeyCount++;
						} else if (anyKeyReleased()) {
							cheatKeyCount = 0;
						}
						if (cheatKeyCount == finishKeys.length) {
							cheatKeyCount = 0;
							player.lap = lapCount + 1;
							playerRank = 0;
							bankedScore = 50000;
							scores[11] = 0;
						}
					}
					if (!finished) {
						// finished latches true once the player's lap goes beyond lapCount.
						// It is never cleared here.
						finished = player.lap > lapCount;
					}
					if (slowMotionTimer > 0) {
						if ((slowMotionTimer -= frameStep) <= 0) {
							needsUpdate = true;
							slowMotion = false;
						} else {
							// While cursor is counting down, the step given to updateRace is a
							// third of the real one and slowMotion stops clearFrameEvents. For example,
							// a step of 48 becomes 16.
							frameStep /= 3;
							slowMotion = true;
						}
					}
					// cameraPullback decays by 200 units per 4096 of step and is clamped at 0.
					if (cameraPullback > 0 && (cameraPullback -= 200 * frameStep >> 12) < 0) {
						cameraPullback = 0;
					}
					updateRace(frameStep);
				}
				// With holdLine set, the clock pauses only when the tutorialScript row for tutorialStep has
				// a value above 3. Otherwise the scene is drawn unless a finished demo's player
				// has stopped.
				if (holdLine && tutorialScript[tutorialStep][1] > 3) {
					pauseClock();
				} else if (!finished || !demoMode || player.speed > 0) {
					drawScene();
				}
				if (motionTimer > 0) {
					if ((motionTimer -= frameStep) < 0) {
						motionTimer = 0;
					}
					int targetX;
					// Each value eases toward the lane's target in proportion to motionTimer /
					// 6000. For example, with the timer at 3000, a current 100 and a target 40,
					// the result is 70. At 0 each value snaps to its target.
					eyeHeight = (targetX = heightTargets[player.lane]) + (eyeHeight - targetX) * motionTimer / 6000;
					int targetY;
					focalLength = (targetY = focalTargets[player.lane]) + (focalLength - targetY) * motionTimer / 6000;
					int targetArc;
					viewOffsetY = (targetArc = arcTargets[player.lane]) + (viewOffsetY - targetArc) * motionTimer / 6000;
				}
				// In mode 1 the race ends once the timer value scores[11] exceeds timeLimit.
				if (gameMode == 1 && scores[11] > timeLimit) {
					finished = true;
				}
				if (finished) {
					pauseClock();
					if (finishPhase == 0L && !StringTable.isSoundPlaying(13)) {
						StringTable.queueSound(13);
					}
					// raceWon holds the mode's success test. It is placing 2 or better in mode 0,
					// reaching targetScore in mode 2, staying within timeLimit in mode 1, and
					// placing 0 in mode 4.
					if (gameMode == 0) {
						raceWon = playerRank <= 2;
						// A best time is stored only for career races, when the slot is unset (0)
						// or slower than raceTime.
						if (!quickRace && !demoMode && (bestLapTimes[careerRow * 3 + careerCol] == 0 || bestLapTimes[careerRow * 3 + careerCol] > raceTime)) {
							bestLapTimes[careerRow * 3 + careerCol] = raceTime;
						}
					} else if (gameMode == 2) {
						raceWon = bankedScore + scores[10] >= targetScore;
					} else if (gameMode == 1) {
						raceWon = scores[11] <= timeLimit;
						if (!quickRace && !demoMode && (bestLapTimes[careerRow * 3 + careerCol] == 0 || bestLapTimes[careerRow * 3 + careerCol] > raceTime)) {
							bestLapTimes[careerRow * 3 + careerCol] = raceTime;
						}
					} else if (gameMode == 4) {
						raceWon = playerRank == 0;
						if (!quickRace && !demoMode && (bestLapTimes[careerRow * 3 + careerCol] == 0 || bestLapTimes[careerRow * 3 + careerCol] > raceTime)) {
							bestLapTimes[careerRow * 3 + careerCol] = raceTime;
						}
					}
					if (opponentCount > 0) {
						// The frame drawn is 5 - opponentCount + opponentCount - playerRank, which
						// equals 5 - playerRank. Placing 1 shows frame 4.
						int frame = 5 - opponentCount;
						g.setColor(0);
						fillClipRect(0, 52, 128, 24);
						Car.iconSprite.drawFrame(g, frame + (opponentCount - playerRank), 64, 64, 0);
					}
					// finishPhase is used as a phase: 0 means rewards are not paid yet, 1 means paid,
					// and 2 means the end sound has played. This keeps rewards from being paid
					// twice.
					if (finishPhase == 0L) {
						if (gameMode == 4) {
							if (!quickRace && !demoMode && raceWon) {
								scores[0] = rewardTable[careerRow][0];
							}
						} else if (gameMode == 3) {
							if (!quickRace && !demoMode && raceWon) {
								scores[0] = rewardTable[careerRow][0];
							}
						} else if (gameMode == 0) {
							if (!quickRace && !demoMode && raceWon) {
								// Only mode 0 picks the reward column by placing. raceWon requires
								// playerRank of 2 or less there, so the index stays within the
								// three columns.
								scores[0] = rewardTable[careerRow][playerRank];
							}
						} else if (gameMode == 1) {
							if (!quickRace && !demoMode && raceWon) {
								scores[0] = rewardTable[careerRow][0];
							}
						} else if (gameMode == 2 && !quickRace && !demoMode && raceWon) {
							scores[0] = rewardTable[careerRow][0];
						}
						// On failure, the race results and the total in scores[9] are cleared.
						if (!raceWon) {
							Car.clearResults();
							scores[9] = 0;
						}
						if (!quickRace && !demoMode && raceWon) {
							scores[1] = scores[2];
							scores[5] = scores[6];
							// The total adds the base reward, three carried-over bonuses, and 200
							// more when scores[8] is 0. For example, 6700 + 100 + 50 + 200 + 0
							// gives 7050.
							scores[7] = scores[8] == 0 ? 200 : 0;
							scores[3] = scores[4];
							scores[9] = scores[0] + scores[1] + scores[5] + scores[7] + scores[3];
						}
						pendingWin = raceWon;
						if (!quickRace && !demoMode) {
							applyRaceResult(raceWon, scores[9]);
							advanceCareer(playerRank);
						}
						finishPhase = 1L;
					}
					if (player.speed == 0) {
						// The win or lose sound plays once, when the car has stopped.
						if (finishPhase < 2L) {
							StringTable.playSound(raceWon ? 5 : 6);
							finishPhase = 2L;
						}
						if (keyState[6] < 0) {
							if (!StringTable.isSoundPlaying(5) && !StringTable.isSoundPlaying(6)) {
								StringTable.playSound(8);
							}
							try {
								Thread.sleep(600L);
							} catch (Exception e) {
							}
							// Key 6 moves on after the car has stopped: success goes to results
							// (30), and failure goes to the retry prompt (35).
							if (raceWon) {
								setState(30);
								break;
							}
							setState(35);
							break;
						}
					}
				}
				if (gameMode == 1 && !finished) {
					// In mode 1 the live time is copied into scores[11] every frame until the
					// race ends, and the timeLimit test above reads it.
					scores[11] = raceTime;
				}
				drawHud();
				if (!slowMotion) {
					clearFrameEvents();
				}
				if (finished && player.speed == 0) {
					if (demoMode) {
						g.setClip(0, 0, 128, 128);
						g.setColor(0);
						fillRectangle(0, 25, 128, 88);
						drawTextAligned(insertLineBreaks(promptText = StringTable.getString(51), 0, 126), 64, 69, 3);
						// The demo end screen flashes a marker for 6 out of every 12 frames.
						if (frameCounter % 12 > 5) {
							textFonts[0].setPalette(1);
							fontSprites[0].drawString(buffG, "5", 119, 105, 3);
							g.setColor(16777215);
							g.drawArc(112, 97, 13, 13, 0, 360);
						}
					} else if ((totalTime & 0x1ffL) <= 255L) {
						g.setClip(0, 113, 128, 15);
						textFonts[0].setPalette(1);
						drawTextById(23, 64, 123, 33);
						g.setClip(0, 25, 128, 88);
					}
				}
				needsUpdate = false;
				if ((frameCounter & 7) == 0) {}
				break;
			case 43: {
				g.setClip(0, 25, 128, 88);
				// countdownTimer counts the countdown in step units. Steps 4 to 8 each wait for a
				// further 4800, ending at 28800.
				countdownTimer += frameStep;
				Car.tick(frameStep);
				int countdownFrame = -1;
				elapsedTotal += elapsedTicks;
				inCountdown = true;
				// In the demo flow with tutorialActive set, the countdown steps are replaced by a
				// timer reset, unless holdLine is clear and promptFrames is above 1.
				if (tutorialActive && (holdLine || promptFrames <= 1 || !tutorialActive)) {
					hudVisible = 0;
					resetTimer();
					Car.clockStopped = true;
					Car.resumePosition = 0;
				} else {
					switch (screenStep) {
						case 0:
							// Step 0 places the player at the start. With buyingCar set it also
							// saves that position as the resume point, clears bit 4 of flags2 and
							// saves the career.
							Car.currentPosition = Car.startPosition;
							needsUpdate = true;
							hudVisible = 1;
							bonusLaps = 0;
							Car.resumePosition = 0;
							if (buyingCar) {
								Car.resumePosition = Car.currentPosition;
								buyingCar = false;
								flags2 &= ~4;
								saveCareer();
							}
							screenStep++;
							// flybyDone is cleared for normal races, so step 3 plays the lead-in
							// again. Demos keep their value.
							if (!demoMode) {
								flybyDone = false;
							}
							break;
						case 1:
							resetTimer();
							Car.clockStopped = true;
							if (!flybyDone) {
								StringTable.playSound(1);
							}
							elapsedTotal = 0;
							eyeHeight = 300;
							screenStep++;
							break;
						case 2:
							screenStep++;
							countdownTimer = 0;
							break;
						case 3:
							eyeHeight = 300;
							if (!flybyDone) {
								// Without flybyDone, the segment index is cycled every frame until
								// elapsedTotal reaches 6000. Then resetCamera runs once and
								// flybyDone is set, so the next frame starts the countdown with
								// countdownTimer at 4800.
								if (elapsedTotal < 6000) {
									if (++cameraSegment >= trackSegments) {
										cameraSegment = 0;
									}
									break;
								}
								resetCamera();
								flybyDone = true;
								break;
							}
							screenStep++;
							countdownTimer = 4800;
							StringTable.queueSound(10);
							break;
						case 4:
							eyeHeight = 300;
							// countdownFrame picks the overlay frame (3 to 6) drawn at the centre
							// while each 4800-unit stage lasts. Value -1 means no overlay.
							countdownFrame = 3;
							if (countdownTimer > 9600) {
								StringTable.queueSound(10);
								screenStep++;
							}
							break;
						case 5:
							countdownFrame = 4;
							if (countdownTimer > 14400) {
								StringTable.queueSound(10);
								screenStep++;
							}
							break;
						case 6:
							countdownFrame = 5;
							if (countdownTimer > 19200) {
								StringTable.queueSound(11);
								screenStep++;
							}
							break;
						case 7:
							countdownFrame = 6;
							if (countdownTimer > 24000) {
								screenStep++;
							}
							break;
						case 8: {
							countdownFrame = -1;
							if (countdownTimer > 28800) {
								screenStep++;
							}
							StringTable.queueSound(musicTrack);
							player.speed = 0;
							player.lane = 1;
							int ratio;
							// ratio is (pendingCount - 1024) * 8, so the bonus applies for pendingCount
							// from 1280 to 1536. For example, 1408 gives 3072.
							if ((ratio = (pendingCount - 1024 << 12) / 512) >= 2048 && ratio <= 4096) {
								gauge = gaugeMax / 4;
								hudFlags |= 0x80000;
							}
							if (gameMode == 1) {
								resetTimer();
							}
							if (Car.clockStopped) {
								Car.resetClock();
								Car.clockStopped = false;
							}
							// The race proper starts. Keys are cleared so that a press held during
							// the countdown is not read as race input.
							setState(42);
							clearKeyStates();
							hudFlags |= 0x40000;
							screenStep++;
							break;
						}
						default:
							break;
					}
				}
				// The scene and countdown overlay are drawn under the same condition that skipped
				// the countdown steps, but inverted.
				if (!tutorialActive || !holdLine && promptFrames > 1 && tutorialActive) {
					drawScene();
				}
				// The player is kept still during the countdown.
				player.speed = 0;
				// The HUD (and, with tutorialActive, the demo's prompt script) runs on the
				// countdown too: hudVisible and step 0's needsUpdate are read there.
				drawHud();
				clearFrameEvents();
				g.setClip(0, 0, 128, 128);
				if ((!tutorialActive || !holdLine && promptFrames > 1 && tutorialActive) && countdownFrame != -1) {
					Car.iconSprite.drawFrame(g, countdownFrame, 64, 59, 0);
				}
				int previousSpeed = player.speed;
				int threshold = player.speedTable[1];
				// Speed moves toward 0 by a fraction of step * 3 / 4096, capped at the whole gap.
				// Bits 0x20000 and 0x40000 of hudFlags record crossing speedTable[1] upward or
				// downward.
				player.speed = player.speed + (Math.min(Math.max(frameStep * 3, 0), 4096) * (0 - player.speed) >> 12);
				if (previousSpeed < threshold && player.speed >= threshold) {
					hudFlags |= 0x20000;
				} else if (previousSpeed >= threshold && player.speed < threshold) {
					hudFlags |= 0x40000;
				}
				// The frame that switches to the race keeps needsUpdate from setState(42), so the
				// race's first frame draws the whole HUD.
				if (screenId == 43) {
					needsUpdate = false;
				}
				break;
			}
			case 44:
				// After the cooldown runs out, the player is placed again at the same lap, segment
				// and offset, Car's gearTimer, trailAnim and delay are reset, and the saved screen
				// resumes.
				if ((cooldownTimer -= frameStep) < 0) {
					player.placeAt(player.lap, player.segment, player.offset, 0);
					cameraX = player.x;
					player.active = false;
					player.steer = 0;
					Car.gearTimer = 0;
					Car.trailAnim = -1;
					Car.clearTimer();
					restoreSavedState();
				}
				break;
			case 45: {
				// The pressed key is read before drawing, and only keys 13 or 6 confirm. The text
				// shows only when FeatureCheck reports it is available.
				int key = findFirstReleasedSlot();
				clearBuffer();
				drawSoftKeys(true, false);
				String text = "";
				bossAlive = true;
				if (FeatureCheck.isAvailable()) {
					text = fontSprites[0].wrapText(getFeatureText(), -1, -1, 88);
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
					if (menuDepth > 0) {
						menuDepth = 0;
						menuRow = menuStack[menuDepth];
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
				// Quit prompt using strings 50 and 51. Row 0 returns to screen previousScreen, and row 1
				// goes to the title (0) after sound 8.
				if (firstFrame) {
					beginOffscreen();
					clearBuffer();
					sprites[7].drawFrame(g, 0, 8, -9, 0);
					uiSprites[5].drawFrame(g, 16, 64, 42, 0);
					fontSprites[0].setPalette(1);
					drawTextAligned(fontSprites[0].wrapText(StringTable.getString(311), -1, -1, 108), 64, 55, 3);
					drawSoftKeys(true, false);
					endOffscreen();
					needsUpdate = true;
				}
				if (needsUpdate) {
					cursorLevels[menuDepth] = 0;
					needsUpdate = false;
					needsRepaint = true;
				}
				if (needsRepaint) {
					drawOffscreen();
					for (int i = 0; i < 2; i++) {
						fontSprites[0].setPalette(1);
						if (i == cursorLevels[menuDepth]) {
							setCursorRow(80 + i * 15);
							drawCursor(cursorX, cursorY);
							fontSprites[0].setPalette(0);
						}
						drawTextById(i + 50, 64, 80 + i * 15, 3);
					}
					needsRepaint = false;
				}
				if (checkOption(menuDepth, 2)) {
					if (cursorLevels[menuDepth] == 0) {
						if (!StringTable.isSoundPlaying(0)) {
							StringTable.playSound(9);
						}
						setState(previousScreen);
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
				if (!movedUp && !movedDown) {
					break;
				}
				needsRepaint = true;
				break;
			case 47: {
				// Options sub-list at depth menuDepth + 1, with rows 14 px apart from y 55. Ids
				// 30 and 33 get a state word, id 9 is plain, and the rest are joined with string
				// 0.
				if (needsUpdate || menuDirty[menuDepth + 1]) {
					if (firstFrame) {
						cursorLevels[menuDepth + 1] = 0;
					}
					StringTable.open("/11");
					StringTable.close();
					listRows = (byte) raceOptionIds.length;
					setClipBand(0, 128);
					clearBuffer();
					drawHeading(5, 7);
					drawSoftKeys(true, true);
					setCursorRow(55 + cursorLevels[menuDepth + 1] * 14);
					drawCursor(cursorX, cursorY);
					if (cursorLevels[menuDepth + 1] > 0) {
						uiSprites[5].drawFrame(g, 4, 64, 43, 0);
					}
					if (cursorLevels[menuDepth + 1] < listRows - 1) {
						uiSprites[5].drawFrame(g, 6, 64, 55 + listRows * 14, 0);
					}
					fontSprites[0].setPalette(0);
					for (int i = 0; i < listRows; i++) {
						int suffixId = 0;
						if (raceOptionIds[i] == 30) {
							suffixId = soundSetting == 0 ? 31 : 32;
						}
						if (raceOptionIds[i] == 33) {
							suffixId = isPlaying ? 32 : 31;
						}
						if (raceOptionIds[i] == 9) {
							drawText(StringTable.getString(raceOptionIds[i]), 64, 55 + i * 14, 3);
						} else {
							drawText(StringTable.getString(raceOptionIds[i]) + " " + StringTable.getString(suffixId),
									64, 55 + i * 14, 3);
						}
					}
					needsUpdate = false;
					menuDirty[menuDepth + 1] = false;
				}
				// Moves the selection, and the result is not used. toggleOption then runs every
				// frame for the selected row, and a true result marks the list for redraw.
				checkOption(menuDepth + 1, listRows);
				if (movedUp) {
					uiSprites[5].drawFrame(g, 5, 64, 43, 0);
				}
				if (movedDown) {
					uiSprites[5].drawFrame(g, 7, 64, 55 + listRows * 14, 0);
				}
				menuDirty[menuDepth + 1] = menuDirty[menuDepth + 1] || toggleOption(cursorLevels[menuDepth + 1]);
				if (keyState[14] < 0) {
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
				if (firstFrame) {
					cursorLevels[menuDepth] = 1;
					beginOffscreen();
					clearBuffer();
					sprites[7].drawFrame(g, 0, 8, -9, 0);
					uiSprites[5].drawFrame(g, 16, 64, 42, 0);
					fontSprites[0].setPalette(1);
					drawTextAligned(fontSprites[0].wrapText(StringTable.getString(0x1a2), -1, -1, 108), 64, 55, 3);
					drawSoftKeys(true, false);
					endOffscreen();
					needsUpdate = true;
				}
				if (dirty) {
					cursorLevels[menuDepth] = 1;
				}
				if (needsUpdate) {
					drawOffscreen();
					for (int i = 0; i < 2; i++) {
						fontSprites[0].setPalette(1);
						if (i == cursorLevels[menuDepth]) {
							setCursorRow(80 + i * 15);
							drawCursor(cursorX, cursorY);
							fontSprites[0].setPalette(0);
						}
						drawTextById(i + 50, 64, 80 + i * 15, 3);
					}
					needsUpdate = false;
				}
				if (checkOption(menuDepth, 2)) {
					if (cursorLevels[menuDepth] == 0) {
						if (!StringTable.isSoundPlaying(0)) {
							StringTable.playSound(9);
						}
						tutorialActive = false;
						// Declining returns to screen 37 when previousScreen is 41, and to 48 otherwise.
						if (previousScreen == 41) {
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
						selectedTrack = StringTable.random(0, 3);
						raceSelection[0] = (byte) currentCar;
						gameMode = 0;
						demoMode = true;
						pendingWin = false;
						setState(28);
					}
					// The career is saved the first time this prompt is answered, whichever row is
					// chosen.
					if (!demoOffered) {
						demoOffered = true;
						saveCareer();
					}
				}
				if (!movedUp && !movedDown) {
					break;
				}
				needsUpdate = true;
				break;
			default:
				tick();
				break;
		}
		// raceUpdated is cleared at the end of every frame, after any screen has had the chance to
		// read it.
		raceUpdated = false;
	}

	/**
	 * Draws the logo, frame 0 of sprites[7], at the top of the screen being built.
	 */
	private static void drawLogo() {
		sprites[7].drawFrame(g, 0, 8, -9, 0);
	}

	/**
	 * Runs after the HUD on every race and countdown frame, except in slow motion. It takes the
	 * one-frame race events out of hudFlags: 0x20000 and 0x40000 (speed crossed speedTable[1]
	 * upward or downward, or the race started) and 0x80000 (start bonus).
	 */
	private static void clearFrameEvents() {
		hudFlags &= ~0xe0000;
	}

    /*
     * A full-screen canvas game that keeps all of its state in static fields, so every helper reads
     * and writes the same shared values. Particle slots are re-rolled in groups of three across
     * parallel arrays. Career progress is packed into bit masks that form a 4-by-3 grid of groups and
     * steps. A pausable millisecond clock times stages, and per-stage limits are read from
     * checkpointTable according to missionType. A progress bar is drawn onto bufferGraphics with a clip.
     */


    private static void respawnParticle(int idx) {
        // Mode 2 spreads a slot over X -1600..1600 and Y 120..1400, and mode 1 over a narrower
        // band; any other mode leaves the slot unchanged.
        if (weatherMode == 2) {
            particleX[idx] = StringTable.random(-1600, 1600);
            particleY[idx] = StringTable.random(120, 1400);
            particleDrift[idx] = 0;
            // The step is drawn again until it is nonzero, so a respawned particle is never left
            // without a step.
            while (particleDrift[idx] == 0) {
                particleDrift[idx] = (byte) StringTable.random(-2, 2);
            }
            particleFall[idx] = (byte) StringTable.random(1, 4);
            // The colour index is bounded by dustColors.length - 1, and in mode 1 by
            // rainColors.length - 1, so it can be used to index those tables.
            particleColors[idx] = (byte) StringTable.random(0, dustColors.length - 1);
        } else if (weatherMode == 1) {
            particleX[idx] = StringTable.random(-800, 800);
            particleY[idx] = StringTable.random(700, 1400);
            particleDrift[idx] = 0;
            while (particleDrift[idx] == 0) {
                particleDrift[idx] = (byte) StringTable.random(-3, -1);
            }
            particleFall[idx] = (byte) StringTable.random(20, 25);
            particleColors[idx] = (byte) StringTable.random(0, rainColors.length - 1);
        }
    }

    private static void respawnParticleRow(int row) {
        // For a non-negative row + particleOffset, 6k mod 15 is always 0, 3, 6, 9 or 12, so slot +
        // 2 stays within 0..14. For example, row 3 with offset 0 gives 18 % 15 = 3, and slots 3..5
        // are used.
        int slot = (row + particleOffset) * 6 % 15;
        int count = 0;
        while (count < 3) {
            // density 4 re-rolls all three slots, density 2 only the first, and density 1 none,
            // since 1 * 3 / 4 truncates to 0.
            if (count < weatherDensity * 3 / 4) {
                respawnParticle(slot + count);
            }
            count++;
        }
    }

    // Moves forward through the segment lengths in stepLengths by the pending amount
    private static void advanceStream() {
        if (stepIndex > stepLengths.length) return;
        // pendingAmount is the amount still to consume and stepProgress the offset already used in
        // the current segment. With stepLengths[1]=5 and stepLengths[2]=3, stepProgress 2 and a pending 4,
        // segment 1 uses 3, then stepProgress becomes 1 in segment 2. When the stream runs out, any
        // pending amount left over stays in pendingAmount.
        while (stepIndex < stepLengths.length && pendingAmount > 0) {
            int remaining = stepLengths[stepIndex] - stepProgress;
            if (pendingAmount >= remaining) {
                pendingAmount -= remaining;
                stepIndex++;
                stepProgress = 0;
            } else {
                stepProgress += pendingAmount;
                pendingAmount = 0;
            }
        }
    }

    // --- bit flag helpers ---
    private static boolean isGroupOpen(int flag) {
        return (openGroupBits & (1 << flag)) != 0;
    }

    private static int countOpenGroups() {
        int count = 0;
        int i = 1;
        // Counts only an unbroken run from flag 1. With flags 1 and 3 set the result is 1.
        while (i < 4 && isGroupOpen(i)) {
            count++;
            i++;
        }
        return count;
    }

    /**
     * Setting a flag also opens the first cell of that group's row. Unless partial is true,
     * columns 1 and 2 are opened as well.
     */
    private static void openGroup(int flag, boolean partial) {
        if (!isGroupOpen(flag)) {
            openGroupBits |= (1 << flag);
            openEvent(flag, 0);
        }
        if (!partial) {
            int i = 1;
            while (i < 3) {
                openEvent(flag, i);
                i++;
            }
        }
    }

    private static boolean isEventNew(int row, int col) {
        // Row 2, column 1 maps to bit 7. Rows 0..3 use bits 0..11.
        return (seenEventBits & (1 << (row * 3 + col))) == 0;
    }

    private static boolean isEventDone(int row, int col) {
        return (doneEventBits & (1 << (row * 3 + col))) != 0;
    }

    private static boolean allEventsDone() {
        int row = 0;
        // Returns true only when all 12 cells in rows 0..3 are marked.
        while (row < 4) {
            int col = 0;
            while (col < 3) {
                if (!isEventDone(row, col)) {
                    return false;
                }
                col++;
            }
            row++;
        }
        return true;
    }

    private static boolean isEventOpen(int row, int col) {
        return (openEventBits & (1 << (row * 3 + col))) != 0;
    }

    private static void openEvent(int row, int col) {
        if (!isEventOpen(row, col)) {
            openEventBits |= (1 << (row * 3 + col));
        }
    }

    private static void markEventDone(int row, int col) {
        if (!isEventDone(row, col)) {
            doneEventBits |= (1 << (row * 3 + col));
        }
    }

    private static boolean hasAchievement(int flag) {
        return (achievementBits & (1 << flag)) != 0;
    }

    // The owned cars: the mask that addOwnedCar sets and every load gives car 0.
    private static void setCarOwned(int flag) {
        ownedCars |= (1 << flag);
    }

    private static boolean isCarOwned(int flag) {
        return (ownedCars & (1 << flag)) != 0;
    }

    private static void advanceCareer(int action) {
        // Actions above 2 are ignored, and so is every action while pendingWin is false.
        if (action > 2 || !pendingWin) return;
        // Column 2 is the last step of a group. Finishing it unlocks the next group, partially,
        // and sets cupCompleted, but only when that group is below 4 and not yet flagged.
        if (careerCol == 2) {
            markEventDone(careerRow, careerCol);
            nextGroup = careerRow + 1;
            // When nextGroup is 4 or more, cupCompleted is set only if bit nextGroup of openGroupBits is
            // clear. An already flagged group below 4 changes nothing further.
            if (isGroupOpen(nextGroup) || nextGroup >= 4) {
                if (!isGroupOpen(nextGroup)) {
                    cupCompleted = true;
                }
            } else {
                cupCompleted = true;
                openGroup(nextGroup, true);
            }
        } else {
            markEventDone(careerRow, careerCol);
            // eventUnlocked is raised only when the next column is newly opened, not when it was
            // already set.
            if (!isEventOpen(careerRow, careerCol + 1)) {
                eventUnlocked = true;
                openEvent(careerRow, careerCol + 1);
            }
        }
        // Every accepted action reaches saveCareer, whichever branch ran.
        saveCareer();
    }

    // --- timer ---
    static void resetTimer() {
        pauseMark = 0L;
        clockStart = System.currentTimeMillis();
    }

    static int getElapsedTime() {
        if (pauseMark > 0L) {
            // While paused, the value is frozen at the pause moment.
            return (int)(pauseMark - clockStart);
        }
        return (int)(System.currentTimeMillis() - clockStart);
    }

    private static void pauseClock() {
        // Only the first pause is recorded, so repeated calls don't move the pause point.
        if (pauseMark == 0L) {
            pauseMark = System.currentTimeMillis();
        }
    }

    private static void resumeClock() {
        // Shifts the start forward by the paused span. With a start of 1000, a pause at 4000 and a
        // resume at 6000, the start becomes 3000, so at 7000 the elapsed time reads 4000.
        clockStart += System.currentTimeMillis() - pauseMark;
        pauseMark = 0L;
    }

    // Three times around raceTime: earlier ones before the given position, later ones after it
    private static int[] buildTimeTable(int count) {
        int[] out = new int[3];
        int baseCopy = raceTime;
        int start = raceTime;
        // For count 2 and raceTime 5000, two random drops fill out[1] and then out[0]. out[1] is
        // then overwritten with 5000, and out[2] becomes 5000 plus a random 100..1000.
        int cap = count > 3 ? 3 : count;
        int i = cap;
        while (i-- > 0) {
            start -= StringTable.random(120, 1000);
            out[i] = start;
        }
        // When count is 0, every slot is filled by the upward loop. When count is above 3, all
        // three slots lie below raceTime and raceTime itself is not stored.
        if (count > 0 && count <= 3) {
            out[count - 1] = baseCopy;
        }
        int acc = baseCopy;
        int idx = count;
        while (++idx <= 3) {
            acc += StringTable.random(100, 1000);
            out[idx - 1] = acc;
        }
        return out;
    }

    private static void initStage() {
        objectiveCount = 0;
        checkpointOffset = 0;
        raceWon = false;
        // missionType chooses which limit comes from the mission's row of checkpointTable, and the
        // stored seconds are turned into milliseconds. Type 1 reads the column for the career group
        // (careerRow) instead of checkpointOffset.
        switch (missionType) {
            case 1:
                timeLimit = checkpointTable[missionRow][careerRow] * 1000;
                break;
            case 2:
                collisionLimit = checkpointTable[missionRow][checkpointOffset];
                break;
            case 3:
                int sec = checkpointTable[missionRow][checkpointOffset];
                timeLimit = sec * 1000;
                break;
            case 4:
                checkpointSpeed = checkpointTable[missionRow][checkpointOffset];
                // Type 4 rows are read as triplets of speed, first and last segment, and checkpointHits gets one
                // entry per triplet.
                checkpointSpeed = kmhToSpeed(checkpointSpeed);
                checkpointMin = checkpointTable[missionRow][checkpointOffset + 1];
                checkpointMax = checkpointTable[missionRow][checkpointOffset + 2];
                checkpointHits = new int[(checkpointTable[missionRow].length / 3)];
                bonusEnergy = 0;
                break;
            case 5:
                targetScore = checkpointTable[missionRow][checkpointOffset] * 1000;
                break;
            default:
                break;
        }
        // An array kept from an earlier type-4 stage is also zeroed, so no hits carry over.
        if (checkpointHits != null) {
            int z = 0;
            int trapCount = checkpointHits.length;
            while (z < trapCount) {
                checkpointHits[z] = 0;
                z++;
            }
        }
    }

    private static boolean isStageComplete() {
        boolean result = false;
        // Only types 2 and 4 can finish here. For type 4, every checkpointHits entry must be nonzero
        // and the rank playerRank must be 0; an empty checkpointHits counts as all hit.
        switch (missionType) {
            case 2:
                if (objectiveCount < collisionLimit) {
                    result = true;
                }
                break;
            case 4:
                boolean allHit = true;
                int i = 0;
                while (i < checkpointHits.length) {
                    if (checkpointHits[i] == 0) {
                        allHit = false;
                        break;
                    }
                    i++;
                }
                if (!allHit || playerRank != 0) {
                    break;
                }
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    static int indexOfEntry(int key) {
        int idx = -1;
        int i = 0;
        while (i < entryCount) {
            // On duplicate ids the first index wins, and -1 means not found.
            if (entryIds[i] == key) {
                idx = i;
                break;
            }
            i++;
        }
        return idx;
    }

    private static void drawProgressBar(int x, int y, int value) {
        // The sprite is loaded once from archive "/11". A failed load is swallowed, and sprites[5]
        // stays null.
        if (uiSprites[5] == null) {
            try {
                StringTable.open("/11");
                uiSprites[5] = loadSprite(5, false);
                StringTable.close();
            } catch (Exception e) {
            }
        }
        if (value > 0) {
            int totalW = uiSprites[5].frameWidth(9);
            int totalH = uiSprites[5].frameHeight(9);
            uiSprites[5].drawFrame(buffG, 9, 2, 123, 0);
            Graphics g = buffG;
            // value runs on a scale of 26. The fill frame 10 is clipped over background frame 9 to
            // value * totalW / 26 wide, and the clip is then restored to the full 128 by 128
            // buffer.
            g.setClip(2, 123, 2 + value * totalW / 26, 123 + totalH);
            uiSprites[5].drawFrame(buffG, 10, 2, 123, 0);
            buffG.setClip(0, 0, 128, 128);
            fontSprites[0].setPalette(0);
            // Shows value as a percentage, so 13 prints 50%.
            drawText(value * 100 / 26 + "%",
                     66, 116, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    private static int milliToFixed(int ms) {
        // Converts milliseconds to seconds with 8 fractional bits, so 1500 becomes 384. ms << 8
        // overflows above roughly 8.3 million.
        return (ms << 8) / 1000;
    }

    private static int kmhToSpeed(int deg) {
        // Turns km/h into the cars' speed units, (km/h << 12) / 3.6 as the car loader and the HUD
        // speedometer use, so 150 becomes 170666.
        return (deg << 12) * 10 / 36;
    }

    private static void changeScreen(int level) {
        pendingScreen = level;
        screenChangePending = true;
        // Key states are cleared so that presses from before the level change aren't acted on.
        clearKeyStates();
    }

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


  // phase: 0 = enter, 1 = update, 2 = draw, 3 = leave
  private void handleMenuScreen(int phase) {
    // Screens without a case here do nothing; each case handles only the phases it tests for.
    switch (GameCanvas.screenId) {
      case 10: {
        // Builds a two-row prompt: it loads sprite 7 and uiSprite 5 on first use, draws the
        // message and soft keys, and saves the result so later frames only repaint the rows.
        if (phase == 0) {
          StringTable.open("/11");
          storeUiSprite(6, true);
          StringTable.close();
          if (sprites[7] == null) {
            StringTable.open("/8");
            sprites[7] = loadSprite(7, true);
            StringTable.close();
          }
          if (uiSprites[5] == null) {
            StringTable.open("/11");
            uiSprites[5] = loadSprite(5, true);
            StringTable.close();
          }
          // The cursor starts on row 1, the row that sets isPlaying to true.
          cursorLevels[menuDepth] = 1;
          setCursor(24, 70 + cursorLevels[menuDepth] * 15);
          beginOffscreen();
          clearBuffer();
          uiSprites[5].drawFrame(g, 16, 64, 32, 0);
          fontSprites[0].setPalette(1);
          drawTextAligned(fontSprites[0].wrapText(StringTable.getString(52), -1, -1,
              108), 64, 45, 3);
          drawSoftKeys(true, false);
          endOffscreen();
          needsRepaint = true;
        }
        if (phase == 1) {
          if (dirty) {
            cursorLevels[menuDepth] = 1;
          }
          // When checkOption(0, 2) returns true, soundSetting keeps the row index and isPlaying is
          // true only for row 1; screen 11 then reads them.
          if (checkOption(0, 2)) {
            soundSetting = cursorLevels[menuDepth];
            if (cursorLevels[menuDepth] == 1) {
              isPlaying = true;
            } else {
              isPlaying = false;
            }
            setState(11);
          }
          if (movedUp || movedDown) {
            needsRepaint = true;
          }
        }
        // && binds looser than |, so this reads phase == 2 && (needsRepaint | dirty).
        if (phase == 2 && needsRepaint | dirty) {
          drawOffscreen();
          // Row i sits at y = 70 + i * 15, so row 0 is at 70 and row 1 at 85; the selected row
          // gets the highlight and switches to style 0.
          for (int i = 0; i < 2; i++) {
            fontSprites[0].setPalette(1);
            if (i == cursorLevels[menuDepth]) {
              setCursorRow(70 + i * 15);
              drawCursor(cursorX, cursorY);
              fontSprites[0].setPalette(0);
            }
            drawTextById(i + 50, 64, 70 + i * 15, 3);
          }
          needsRepaint = false;
        }
        return;
      }
      case 12:
        mainMenuScreen(phase);
        return;
      case 16: {
        // Help pages start at page 0; frames 0 and 2 are the idle left and right arrows that the
        // draw phase overlays when an arrow is held.
        if (phase == 0) {
          cursorLevels[menuDepth] = 0;
          menuDirty[menuDepth] = true;
          beginOffscreen();
          clearBuffer();
          drawHeading(6, 7);
          uiSprites[5].drawFrame(g, 0, 6, 58, 0);
          uiSprites[5].drawFrame(g, 2, 122, 58, 0);
          drawSoftKeys(false, true);
          endOffscreen();
          needsRepaint = true;
        }
        if (phase == 1) {
          // checkInput moves cursorLevels[menuDepth] across helpPages.length pages; key 14 goes
          // back with the cancel sound unless muted.
          checkInput(menuDepth, helpPages.length, 0, 0, 5, 7, true);
          if (keyState[14] < 0) {
            if (!StringTable.isSoundPlaying(0)) {
              StringTable.playSound(9);
            }
            popCommand();
          }
        }
        if (phase == 2) {
          if (needsRepaint | dirty) {
            drawOffscreen();
            fontSprites[0].setPalette(0);
            // Page index 9 wraps to 78 pixels in place of 98.
            int width = 98;
            if (cursorLevels[menuDepth] == 9) {
              width -= 20;
            }
            drawTextAligned(fontSprites[0].wrapText(
                StringTable.getString(helpPages[cursorLevels[menuDepth]]), -1, -1,
                width), 64, 64, 3);
            fontSprites[0].setPalette(0);
            // The label is 1-based: page index 2 of ten pages shows "3/10".
            drawText((cursorLevels[menuDepth] + 1) + "/" + helpPages.length, 64, 123, 3);
            needsRepaint = false;
          }
          // Holding an arrow draws its pressed frame over the saved image and forces a repaint
          // next frame, which brings back the idle frame after release.
          if (movedLeft || movedRight) {
            needsRepaint = true;
          }
          if (movedLeft) {
            uiSprites[5].drawFrame(g, 1, 6, 58, 0);
          }
          if (movedRight) {
            uiSprites[5].drawFrame(g, 3, 122, 58, 0);
          }
        }
        return;
      }
      case 25:
        unlockScreen(phase);
        return;
      case 29:
        raceLoadingScreen(phase);
        return;
      case 32:
        pauseMenuScreen(phase);
        return;
      case 37:
        if (phase == 0) {
          quickRace = false;
          // The cursor starts at the first item only when coming from screens 8, 12, 41 or 58;
          // otherwise it keeps its last position.
          if (previousScreen == 8 || previousScreen == 12
              || previousScreen == 41 || previousScreen == 58) {
            hubCursor = 0;
          }
          menuItems = hubMenuItems;
          // The first blink lasts twice the interval; later reloads add 2 * blinkPeriod.
          blinkTimer = blinkInterval << 1;
          blinkLoop = true;
          blinkPeriod = blinkInterval;
          beginOffscreen();
          clearBuffer();
          if (uiSprites[7] == null) {
            StringTable.open("/11");
            uiSprites[7] = loadSprite(7, true);
            StringTable.close();
          }
          drawHeading(4, 7);
          int itemCount = menuItems.length / 2;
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
          endOffscreen();
          if (resultPending) {
            applyRaceResult(pendingWin, scores[9]);
            processRaceResult(pendingWin);
            saveCareer();
          }
          resultPending = false;
          titleImage = null;
          needsRepaint = true;
        }
        if (phase == 1) {
          int key = findFirstReleasedSlot();
          int ticks = milliToFixed(elapsedTicks);
          if ((blinkTimer -= ticks) < 0) {
            if (!blinkLoop) {
              blinkTimer = 0;
            } else {
              blinkTimer += blinkPeriod << 1;
            }
          }
          boolean changed;
          // Key 5 moves back and key 7 moves forward; at either end, or for other keys,
          // updateButtonPress decides whether a repaint is needed.
          if (key == 5) {
            if (hubCursor > 0) {
              hubCursor--;
              pressButton(2);
              changed = true;
            } else {
              changed = updateButtonPress();
            }
          } else if (key == 7) {
            // Subtraction binds before >>, so the limit is (length - 1) >> 1; eight entries (four
            // items) give 3, the last index.
            if (hubCursor < menuItems.length - 1 >> 1) {
              hubCursor++;
              pressButton(3);
              changed = true;
            } else {
              changed = updateButtonPress();
            }
          } else if ((key == 3 || key == 9) && GameCanvas.screenId == 37) {
            // Keys 3 and 9 jump between rows of the 2x2 grid: index 1 becomes 3 and 3 becomes 1.
            hubCursor = (hubCursor + 2) % 4;
            changed = true;
          } else {
            changed = updateButtonPress();
          }
          if (changed) {
            needsRepaint = true;
          }
          if (key == 13 || key == 6) {
            if (!StringTable.isSoundPlaying(0)) {
              StringTable.stopSounds();
              StringTable.playSound(8);
            }
            // The text id of the chosen pair, at odd position (hubCursor << 1) + 1, picks the next
            // screen; unknown ids do nothing.
            switch (menuItems[(hubCursor << 1) + 1]) {
              case 316:
                setState(39);
                garageBackScreen = 37;
                break;
              case 366:
                changeScreen(48);
                careerRow = 0;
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
            if (!StringTable.isSoundPlaying(0)) {
              StringTable.playSound(9);
            }
            // Back pops a menu level when one exists; at depth 0 it goes to screen 12.
            if (menuDepth > 0) {
              popCommand();
            } else {
              changeScreen(12);
            }
          }
        }
        if (phase == 2) {
          if (needsRepaint || dirty) {
            // Each slot shows its icon, the highlight frame 14 when selected, and its label 25
            // pixels below and 5 pixels left.
            drawOffscreen();
            Sprite icons = uiSprites[7];
            int itemCount = menuItems.length / 2;
            int slots = itemCount > 4 ? itemCount : 4;
            for (int i = 0; i < slots; i++) {
              int y = 37 + i / 2 * 50;
              int x = 35 + i % 2 * 59;
              if (hubCursor == i) {
                uiSprites[7].drawFrame(buffG, 14, x, y, 0);
              }
              int icon = menuItems[i << 1];
              icons.drawFrame(buffG, icon, x, y);
              textFonts[0].setPalette(0);
              int label = menuItems[(i << 1) + 1];
              textFonts[0].drawString(buffG, StringTable.getString(label),
                  x - 5, y + 25, 3);
            }
          }
          needsRepaint = false;
        }
        return;
      case 38:
        if (phase == 0) {
          if (aiGroup < 2) {
            showShopFirst = true;
          }
          buttonStates[0] = 2;
          buttonStates[1] = 2;
          hubCursor = 0;
          choiceIndex = 1;
          // Scans shopItems in steps of 3 and keeps the offset of every item whose value at offset
          // 2 is positive and whose bit is clear in ownedItems.
          int[] candidates = new int[shopItems.length / 3];
          int count = 0;
          for (int i = 0; i < shopItems.length; i += 3) {
            if (shopItems[i + 2] > 0) {
              int item = shopItems[i];
              if ((ownedItems & 1 << item) == 0) {
                candidates[count++] = i;
              }
            }
          }
          // Trims the candidates to their real count so offerIndices.length is the number of
          // offers.
          offerIndices = new int[count];
          System.arraycopy(candidates, 0, offerIndices, 0, count);
          buildCarList();
          // Shown and real money start equal, so no counting runs until the target changes.
          targetMoney = displayedMoney = playerMoney;
          if (returnScreen == 39) {
            buyingCar = true;
          } else {
            buyingCar = false;
          }
          handleShopAction(0);
          needsRepaint = true;
          titleImage = null;
        }
        // Leaving the screen drops both offer arrays; enter builds them again.
        if (phase == 3) {
          availableItems = null;
          offerIndices = null;
        }
        if (phase == 1) {
          int key = findFirstReleasedSlot();
          int ticks = milliToFixed(elapsedTicks);
          if (updateButtonPress()) {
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
            // once messageState is 2. Text-only types close on confirm.
            switch (dialogType) {
              case 1:
                if (choiceIndex == 0) {
                  if (!StringTable.isSoundPlaying(0)) {
                    StringTable.playSound(9);
                  }
                  changeScreen(returnScreen);
                  break;
                }
                StringTable.playSound(8);
                if (messageState == 2) {
                  handleShopAction(2);
                }
                break;
              case 2:
              case 3:
              case 4:
              case 5:
                StringTable.playSound(8);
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
              if (messageState == 1) {
                if ((messageTimer -= ticks) <= 0) {
                  messageTimer = 0;
                  messageState = 2;
                }
                needsRepaint = true;
              }
              break;
            default:
              break;
          }
        }
        if (phase == 2 && needsRepaint | dirty) {
          clearBuffer();
          drawSoftKeys(true, false);
          // Type 1 repeats the two-row prompt layout of screen 10; types 2 to 5 draw only the
          // wrapped text, centred at y 64.
          switch (dialogType) {
            case 1:
              uiSprites[5].drawFrame(g, 16, 64, 32, 0);
              textFonts[0].setPalette(1);
              drawTextAligned(messageText, 64, 45, 3);
              for (int i = 0; i < 2; i++) {
                textFonts[0].setPalette(1);
                if (i == choiceIndex) {
                  setCursorRow(70 + i * 15);
                  drawCursor(cursorX, cursorY);
                  textFonts[0].setPalette(0);
                }
                drawTextById(i + 50, 64, 70 + i * 15, 3);
              }
              break;
            case 2:
            case 3:
            case 4:
            case 5:
              textFonts[0].setPalette(1);
              drawTextAligned(messageText, 64, 64, 3);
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
        int itemType = itemTable[(carCursor << 2) + 1];
        if (phase == 0) {
          if (uiSprites[7] == null) {
            StringTable.open("/11");
            uiSprites[7] = loadSprite(7, true);
            StringTable.close();
          }
          // Keeps the browsed item when returnScreen is 38; otherwise browsing starts at the
          // selected item, and the type is read again for it.
          if (returnScreen != 38) {
            carCursor = currentCar;
          }
          itemType = itemTable[(carCursor << 2) + 1];
          needsRepaint = true;
        }
        if (phase == 1) {
          // a completed key sequence adds money
          if (cheatsEnabled) {
            // A press of the expected key advances the sequence, and any other key press starts it
            // over; a full run adds 500 money and saves right away.
            if (keyState[moneyKeys[cheatKeyCount]] < 0) {
              cheatKeyCount++;
            } else if (anyKeyReleased()) {
              cheatKeyCount = 0;
            }
            if (cheatKeyCount == moneyKeys.length) {
              cheatKeyCount = 0;
              setMoney(playerMoney + 500);
              saveCareer();
              needsRepaint = true;
            }
          }
          int key = findFirstReleasedSlot();
          // Arrow flags last only one update, so their pressed frames show for a single draw.
          leftPressed = false;
          rightPressed = false;
          upPressed = false;
          downPressed = false;
          if (key == 5) {
            if (carCursor > 0) {
              carCursor--;
              leftPressed = true;
            }
          } else if (key == 7) {
            // Browsing is limited to items 0 to 4 and does not wrap.
            if (carCursor < 4) {
              carCursor++;
              rightPressed = true;
            }
          } else if (key == 14) {
            if (!StringTable.isSoundPlaying(0)) {
              StringTable.playSound(9);
            }
            // Back goes to screen 56 while choosing for a race, otherwise to the screen stored in
            // garageBackScreen.
            if (quickRace) {
              changeScreen(56);
            } else {
              changeScreen(garageBackScreen);
            }
          } else if (key == 13 || key == 6) {
            // Picking another owned item makes it the selected one and stores it in saveData[0]
            // before saving.
            if (currentCar != carCursor && isCarOwned(itemType)) {
              if (!StringTable.isSoundPlaying(0)) {
                StringTable.playSound(8);
              }
              currentCar = carCursor;
              raceSelection[0] = (byte) carCursor;
              saveCareer();
              needsRepaint = true;
            } else if ((key != 6 || currentCar == carCursor || isCarOwned(itemType))
                && (key != 13 || hasUnlockFlag(itemType))) {
              if (currentCar == carCursor && quickRace) {
                if (!StringTable.isSoundPlaying(0)) {
                  StringTable.playSound(8);
                }
                if (bestLapTimes == null) {
                  bestLapTimes = new int[12];
                }
                setState(28);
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
            beginOffscreen();
            clearBuffer();
            drawMoneyPanel();
            if (carCursor > 0) {
              uiSprites[5].drawFrame(buffG, 0, 5, 25);
            }
            if (carCursor < 4) {
              uiSprites[5].drawFrame(buffG, 2, 123, 25);
            }
            // Frame 3 marks the selected item in the centre slot, frame 2 any other; the side
            // slots use frames 1 and 0 in the same way.
            if (carCursor == currentCar) {
              uiSprites[7].drawFrame(buffG, 3, 64, 12, 0);
            } else {
              uiSprites[7].drawFrame(buffG, 2, 64, 12, 0);
            }
            uiSprites[7].drawFrame(buffG, itemIcons[carCursor], 64, 12, 0);
            if (carCursor > 0) {
              if (carCursor - 1 == currentCar) {
                uiSprites[7].drawFrame(buffG, 1, 29, 12, 0);
              } else {
                uiSprites[7].drawFrame(buffG, 0, 29, 12, 0);
              }
              // Since itemIndex > 0 here, (itemIndex + 5 - 1) % 5 is simply itemIndex - 1; the
              // modulo keeps it in 0 to 4.
              uiSprites[7].drawFrame(buffG,
                  itemIcons[(carCursor + 5 - 1) % 5], 29, 12, 0);
            }
            if (carCursor < 4) {
              if (carCursor + 1 == currentCar) {
                uiSprites[7].drawFrame(buffG, 1, 99, 12, 0);
              } else {
                uiSprites[7].drawFrame(buffG, 0, 99, 12, 0);
              }
              uiSprites[7].drawFrame(buffG,
                  itemIcons[(carCursor + 1) % 5], 99, 12, 0);
            }
            int base = carCursor << 2;
            int type = itemTable[base + 1];
            int spriteSet = itemTable[base + 2];
            Sprite itemSprite = carSprites[spriteSet];
            // A locked item is painted with palette 1 for types 3 and 4, or palette 5 for other
            // types, and gets frame 18 over it; an unlocked item uses its chosen colour.
            if (!hasUnlockFlag(type)) {
              paintChoice = type != 4 && type != 3 ? 5 : 1;
            } else {
              paintChoice = carPaint[carCursor];
            }
            itemSprite.setPalette(paintChoice);
            itemSprite.drawFrame(buffG, 0, 69, 67);
            if (!hasUnlockFlag(type)) {
              uiSprites[7].drawFrame(buffG, 18, 69, 67);
            }
            textFonts[0].setPalette(0);
            int entry = carCursor << 2;
            int nameId = itemTable[entry];
            String name = StringTable.getString(nameId);
            // The name strip is filled to the measured text width, and frame 24 caps it at that x.
            textFonts[0].measureLine(name);
            int nameWidth = Sprite.textWidth;
            buffG.setColor(-12105913);
            buffG.fillRect(0, 38, nameWidth, 11);
            uiSprites[7].drawFrame(buffG, 24, nameWidth, 38, 0);
            fontSprites[0].drawString(g, StringTable.getString(nameId), 1, 40, 20);
            int entryType = itemTable[entry + 1];
            int price;
            // A price of -1 never shows, and an owned item hides its price.
            if ((price = itemTable[entry + 3]) != -1 && !isCarOwned(entryType)) {
              uiSprites[7].drawFrame(buffG, 21, 0, 50, 0);
              uiSprites[7].drawFrame(buffG, 17, 1, 52, 0);
              formatThousands(price, ',');
              textFonts[0].drawString(buffG, textBuffer.toString(), 10,
                  56, 6);
            }
            drawCarStats(currentCar);
            drawSoftKeys((currentCar != carCursor
                || currentCar == carCursor && quickRace)
                && isCarOwned(carCursor) || !hasUnlockFlag(carCursor), true);
            endOffscreen();
            needsRepaint = false;
          }
          drawOffscreen();
          if (hasUnlockFlag(carCursor) && !isCarOwned(carCursor)) {
            textFonts[0].setPalette(0);
            // totalTime & 0x1ff cycles through 0 to 511, and the text shows in the lower half:
            // totalTime 600 gives 88 and shows it, 400 hides it.
            if ((totalTime & 0x1ffL) <= 255L) {
              drawTextById(439, 64, 77, 3);
            }
          }
          if (leftPressed) {
            uiSprites[5].drawFrame(buffG, 1, 5, 25);
          }
          if (rightPressed) {
            uiSprites[5].drawFrame(buffG, 3, 123, 25);
          }
          if (leftPressed || rightPressed) {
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
          if (tutorialActive) {
            // A new game sets the saved item choice back to item 0 before resetProgress runs.
            raceSelection[0] = 0;
            resetProgress();
            pendingWin = false;
            setState(58);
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
        eventGridScreen(phase);
        return;
      case 50: {
        if (phase == 0) {
          if (uiSprites[8] == null) {
            StringTable.open("/11");
            uiSprites[8] = loadSprite(8, true);
            StringTable.close();
          }
          if (purchasedUpgrades == null) {
            purchasedUpgrades = new int[5][3];
          }
          // The colour cursor starts on the colour stored for the selected item, and the upgrade
          // cursor starts on slot 0.
          paintChoice = carPaint[currentCar];
          upgradeIndex = 0;
          beginOffscreen();
          clearBuffer();
          endOffscreen();
          needsRepaint = true;
        }
        if (phase == 1) {
          int key = findFirstReleasedSlot();
          leftPressed = false;
          rightPressed = false;
          upPressed = false;
          downPressed = false;
          // Keys 3 and 9 cycle the colour only on slot 2 and only for items other than 3 and 4;
          // from colour 0, key 3 gives (0 + 4) % 5 = 4.
          if (key == 3) {
            if (upgradeIndex == 2 && currentCar != 4 && currentCar != 3) {
              paintChoice = (paintChoice + 5 - 1) % 5;
              upPressed = true;
            }
          } else if (key == 9) {
            if (upgradeIndex == 2 && currentCar != 4 && currentCar != 3) {
              paintChoice = (paintChoice + 1) % 5;
              downPressed = true;
            }
          } else if (key == 5) {
            if (upgradeIndex > 0) {
              upgradeIndex--;
              leftPressed = true;
            }
          } else if (key == 7) {
            if (upgradeIndex < 2) {
              upgradeIndex++;
              rightPressed = true;
            }
          } else if (key == 14) {
            if (!StringTable.isSoundPlaying(0)) {
              StringTable.playSound(9);
            }
            changeScreen(garageBackScreen);
          } else if (key == 13 || key == 6) {
            // On the colour slot, confirming the colour already stored does nothing; on other
            // slots, confirming at upgradeLevel 2 or above does nothing. Every other case opens
            // screen 38.
            switch (upgradeIndex) {
              case 2:
                if (carPaint[currentCar] == paintChoice) {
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
          if (needsRepaint | dirty) {
            drawOffscreen();
            drawMoneyPanel();
            if (upgradeIndex > 0) {
              uiSprites[5].drawFrame(buffG, 0, 5, 25);
            }
            if (upgradeIndex < 2) {
              uiSprites[5].drawFrame(buffG, 2, 123, 25);
            }
            int current = upgradeIndex;
            uiSprites[8].drawFrame(buffG, 1, 64, 12, 0);
            uiSprites[8].drawFrame(buffG, upgradeIcons[current], 64, 12, 0);
            if (upgradeIcons[current] != 6) {
              uiSprites[8].drawFrame(buffG, 8, 64, 37, 0);
              drawUpgradeBar(current, 64, 37, true);
              upgradeLocked = drawUpgradeMarker(current, 59, 20);
            }
            if (upgradeIndex > 0) {
              // With upgradeIndex > 0, (upgradeIndex + 2) % 3 is the slot to the left; slot 1
              // gives 0.
              int previous = (upgradeIndex + 3 - 1) % 3;
              uiSprites[8].drawFrame(buffG, 0, 29, 12, 0);
              uiSprites[8].drawFrame(buffG, upgradeIcons[previous], 29, 12,
                  0);
              if (upgradeIcons[previous] != 6) {
                uiSprites[8].drawFrame(buffG, 8, 29, 37, 0);
                drawUpgradeBar(previous, 29, 37, false);
                drawUpgradeMarker(previous, 24, 20);
              }
            }
            if (upgradeIndex < 2) {
              int next = (upgradeIndex + 1) % 3;
              uiSprites[8].drawFrame(buffG, 0, 99, 12, 0);
              uiSprites[8].drawFrame(buffG, upgradeIcons[next], 99, 12, 0);
              if (upgradeIcons[next] != 6) {
                uiSprites[8].drawFrame(buffG, 8, 99, 37, 0);
                drawUpgradeBar(next, 99, 37, false);
                drawUpgradeMarker(next, 94, 20);
              }
            }
            textFonts[0].setPalette(0);
            textFonts[0].drawString(buffG,
                StringTable.getString(upgradeNames[upgradeIndex]), 67, 5, 3);
            int base = currentCar << 2;
            int type = itemTable[base + 1];
            int spriteSet = itemTable[base + 2];
            Sprite itemSprite = carSprites[spriteSet];
            itemSprite.setPalette(paintChoice);
            itemSprite.drawFrame(buffG, 0, 69, 67);
            // The colour slot draws the current colour in a white-outlined bar at y 102, with the
            // previous and next colours above and below for items other than 3 and 4.
            switch (upgradeIndex) {
              case 2:
                if (currentCar != 4 && currentCar != 3) {
                  uiSprites[5].drawFrame(buffG, 4, 64, 88);
                }
                if (currentCar != 4 && currentCar != 3) {
                  uiSprites[5].drawFrame(buffG, 6, 64, 120);
                }
                buffG.setColor(16777215);
                buffG.fillRect(20, 101, 88, 1);
                buffG.fillRect(20, 107, 88, 1);
                buffG.fillRect(19, 102, 1, 5);
                buffG.fillRect(108, 102, 1, 5);
                buffG.setColor(colorTable[currentCar][paintChoice]);
                buffG.fillRect(20, 102, 88, 5);
                if (currentCar != 4 && currentCar != 3) {
                  buffG.setColor(16777215);
                  buffG.fillRect(30, 91, 68, 1);
                  buffG.fillRect(30, 97, 68, 1);
                  buffG.fillRect(29, 92, 1, 5);
                  buffG.fillRect(98, 92, 1, 5);
                  buffG.setColor(
                      colorTable[currentCar][(paintChoice - 1 + 5) % 5]);
                  buffG.fillRect(30, 92, 68, 5);
                }
                if (currentCar != 4 && currentCar != 3) {
                  buffG.setColor(16777215);
                  buffG.fillRect(30, 111, 68, 1);
                  buffG.fillRect(30, 117, 68, 1);
                  buffG.fillRect(29, 112, 1, 5);
                  buffG.fillRect(98, 112, 1, 5);
                  buffG.setColor(
                      colorTable[currentCar][(paintChoice + 1) % 5]);
                  buffG.fillRect(30, 112, 68, 5);
                }
                // When isPurchased is false for the current colour, a price of 200 is
                // shown.
                if (!isPurchased(type, upgradeIndex, paintChoice)) {
                  drawPrice(200);
                }
                break;
              default:
                drawCarStats(currentCar);
                // The price is the cost of the next level, so it is hidden once upgradeLevel
                // reaches 2.
                if (upgradeLevel < 2) {
                  drawPrice(costTable[upgradeIndex * 3 + (upgradeLevel + 1)]);
                }
                break;
            }
            switch (upgradeIndex) {
              case 2: {
                int entry = currentCar << 2;
                boolean available = isPurchased(itemTable[entry + 1],
                    upgradeIndex, paintChoice);
                // This is the same as !available || itemColors[selectedItem] != colorIndex.
                drawSoftKeys(!available
                    || available && carPaint[currentCar] != paintChoice, true);
                break;
              }
              default:
                drawSoftKeys(upgradeLevel < 2, true);
                break;
            }
            needsRepaint = false;
          }
          if (leftPressed) {
            uiSprites[5].drawFrame(buffG, 1, 5, 25);
          }
          if (rightPressed) {
            uiSprites[5].drawFrame(buffG, 3, 123, 25);
          }
          if (upPressed) {
            uiSprites[5].drawFrame(buffG, 5, 64, 88);
          }
          if (downPressed) {
            uiSprites[5].drawFrame(buffG, 7, 64, 120);
          }
          if (leftPressed || rightPressed || upPressed
              || downPressed) {
            needsRepaint = true;
          }
        }
        return;
      }
      case 51:
        rankingScreen(phase);
        return;
      case 52:
        rewardScreen(phase);
        return;
      case 53: {
        if (phase == 0) {
          galleryCursor = 0;
          galleryTop = 0;
          textFonts[0].setPalette(0);
          beginOffscreen();
          clearBuffer();
          drawHeading(403, 7);
          int y = 27;
          for (int i = 0; i < 4; i++) {
            buffG.setColor(263172);
            fillRectangle(5, y, 118, 20);
            y += 22;
          }
          uiSprites[5].drawFrame(g, 4, 64, 20, 0);
          uiSprites[5].drawFrame(g, 6, 64, 120, 0);
          drawSoftKeys(false, true);
          endOffscreen();
          needsRepaint = true;
        }
        if (phase == 1) {
          int key = findFirstReleasedSlot();
          boolean moved;
          // Up and down wrap the cursor through 19 entries, 0 to 18, and the top row always
          // follows the cursor.
          if (galleryCursor < 0 || key != 13 && key != 6) {
            if (key == 3) {
              if (galleryCursor >= 0) {
                galleryUp = true;
                if (--galleryCursor < 0) {
                  galleryCursor = 18;
                }
                galleryTop = galleryCursor;
                moved = true;
              } else {
                moved = false;
              }
            } else if (key == 9) {
              galleryCursor++;
              galleryDown = true;
              if (galleryCursor >= 19) {
                galleryCursor = 0;
              }
              galleryTop = galleryCursor;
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
            if (!StringTable.isSoundPlaying(0)) {
              StringTable.playSound(9);
            }
            changeScreen(54);
          }
        }
        if (phase == 2) {
          if (needsRepaint || dirty) {
            drawOffscreen();
            int entry = galleryTop;
            int y = 27;
            textFonts[0].setPalette(0);
            // Four rows are drawn from listTop and wrap past 18: listTop 17 shows entries 17, 18,
            // 0 and 1.
            for (int i = 0; i < 4; i++) {
              if (hasAchievement(entry)) {
                uiSprites[5].drawFrame(g, 13, 12, y + 10, 0);
              } else {
                uiSprites[5].drawFrame(g, 14, 12, y + 10, 0);
              }
              drawTextAligned(textFonts[0].wrapText(
                  StringTable.getString(achievementTextId(entry)), 98), 24, y + 10, 6);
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
          if (galleryDown) {
            uiSprites[5].drawFrame(g, 7, 64, 120, 0);
          }
          // The pressed scroll arrows show for one frame; clearing them and requesting a repaint
          // brings back the idle arrows.
          if (galleryUp || galleryDown) {
            galleryDown = false;
            galleryUp = false;
            needsRepaint = true;
          }
        }
        return;
      }
      case 54: {
        if (phase == 0) {
          if (purchasedUpgrades == null) {
            purchasedUpgrades = new int[5][3];
          }
          // The mode count starts at 1 and adds one for each of modes 1 and 2 that
          // isEventOpen(0, i) reports, giving at most "3 / 3".
          int modes = 1;
          for (int i = 1; i < 3; i++) {
            if (isEventOpen(0, i)) {
              modes++;
            }
          }
          modesText = modes + " / " + 3;
          int unlocked = 0;
          for (int i = 0; i < 5; i++) {
            if (hasUnlockFlag(i)) {
              unlocked++;
            }
          }
          carsText = unlocked + " / " + 5;
          int medals = 0;
          // When everything is completed, the medals are 6; otherwise medal rank 1, 2 or 3 maps to
          // 1, 3 or 5, and any other rank to 0.
          if (allEventsDone()) {
            medals = 6;
          } else {
            switch (countOpenGroups()) {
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
          inputText = medals + " / " + 6;
          int racesWon = 0;
          // Counts the won races from the start of each open cup, stopping a cup at its first race
          // not won and stopping the scan at the first cup that is not open.
          for (int cup = 0; cup < 4 && isGroupOpen(cup); cup++) {
            for (int race = 0; race < 3 && isEventDone(cup, race); race++) {
              racesWon++;
            }
          }
          statsChoice = 0;
          beginOffscreen();
          clearBuffer();
          drawHeading(398, 7);
          g.setColor(0);
          fillClipRect(14, 21, 100, 72);
          g.setColor(16687616);
          fillClipRect(14, 16, 100, 5);
          textFonts[0].setPalette(0);
          uiSprites[5].drawFrame(buffG, 30, 42, 26, 0);
          textFonts[0].drawString(buffG, modesText, 42, 36, 3);
          uiSprites[5].drawFrame(buffG, 31, 82, 22, 0);
          textFonts[0].drawString(buffG,
              "" + playerMoney, 82, 36, 3);
          uiSprites[5].drawFrame(buffG, 28, 42, 55, 0);
          textFonts[0].drawString(buffG, carsText, 42, 70, 3);
          uiSprites[5].drawFrame(buffG, 29, 86, 55, 0);
          textFonts[0].drawString(buffG, inputText, 86, 70, 3);
          uiSprites[5].drawFrame(buffG, 32, 64, 76, 0);
          // progress bar over all 12 races
          buffG.setClip(20, 76, racesWon * 88 / 12, 2);
          // Only the clipped width of frame 33 shows: 6 wins give 6 * 88 / 12 = 44 pixels and a
          // label of 50 %.
          uiSprites[5].drawFrame(buffG, 33, 64, 76, 0);
          // The clip goes back to the whole 128x128 canvas so later drawing is not cut.
          buffG.setClip(0, 0, 128, 128);
          textFonts[0].drawString(buffG, StringTable.getString(398), 20, 86,
              6);
          textFonts[0].drawString(buffG, racesWon * 100 / 12 + " %", 87, 86, 3);
          drawSoftKeys(true, true);
          endOffscreen();
          needsRepaint = true;
        }
        if (phase == 1) {
          int key = findFirstReleasedSlot();
          if (key == 9) {
            statsChoice = (statsChoice + 1) % 2;
            needsRepaint = true;
          } else if (key == 3) {
            // Adding 2 before the modulo keeps the result non-negative: (0 - 1 + 2) % 2 = 1.
            statsChoice = (statsChoice - 1 + 2) % 2;
            needsRepaint = true;
          } else if (key == 14) {
            if (!StringTable.isSoundPlaying(0)) {
              StringTable.playSound(9);
            }
            changeScreen(37);
          } else if (key == 13 || key == 6) {
            if (!StringTable.isSoundPlaying(0)) {
              StringTable.playSound(8);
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
        if (phase == 2 && (needsRepaint || dirty)) {
          drawOffscreen();
          int y = 102;
          // The choices start at y 102, 12 pixels apart, and the chosen one gets a filled bar
          // behind it.
          for (int i = 0; i < statsMenuItems.length; i++) {
            if (i == statsChoice) {
              g.setColor(16687616);
              fillClipRect(14, y - 5, 100, 11);
              textFonts[0].setPalette(0);
            } else {
              textFonts[0].setPalette(1);
            }
            textFonts[0].drawString(buffG,
                StringTable.getString(statsMenuItems[i]), 64, y, 3);
            y += 12;
          }
          needsRepaint = false;
        }
        return;
      }
      case 55: {
        if (phase == 0) {
          recordPage = 0;
          beginOffscreen();
          clearBuffer();
          drawHeading(398, 7);
          drawSoftKeys(false, true);
          endOffscreen();
          needsRepaint = true;
        }
        if (phase == 1) {
          int key = findFirstReleasedSlot();
          leftPressed = false;
          rightPressed = false;
          // Records have four pages, 0 to 3, and do not wrap; back returns to the statistics
          // screen 54.
          if (key == 5) {
            if (recordPage > 0) {
              recordPage--;
              leftPressed = true;
            }
          } else if (key == 7) {
            if (recordPage < 3) {
              recordPage++;
              rightPressed = true;
            }
          } else if (key == 14) {
            if (!StringTable.isSoundPlaying(0)) {
              StringTable.playSound(9);
            }
            changeScreen(54);
          }
        }
        if (phase == 2) {
          if (needsRepaint || dirty) {
            drawOffscreen();
            if (recordPage > 0) {
              uiSprites[5].drawFrame(g, 0, 46, 29, 0);
            }
            if (recordPage < 3) {
              uiSprites[5].drawFrame(g, 2, 82, 29, 0);
            }
            g.setColor(5263183);
            fillClipRect(11, 13, 105, 12);
            // each page holds 3 entries of 7 values
            int base = 7 * (3 * recordPage);
            // The page title is the seventh value of the page's first record: page 2 has base 42
            // and reads recordTable[48].
            int titleId = eventTable[base + 6];
            textFonts[0].setPalette(1);
            textFonts[0].drawString(g, StringTable.getString(titleId), 63, 19, 3);
            // The page label is 1-based, so page 2 shows "3/4".
            String pageText = (recordPage + 1) + "/" + 4;
            textFonts[0].setPalette(1);
            textFonts[0].drawString(buffG, pageText, 64, 29, 3);
            drawRecordPage();
            needsRepaint = false;
          }
          if (leftPressed) {
            uiSprites[5].drawFrame(g, 1, 46, 29, 0);
          }
          if (rightPressed) {
            uiSprites[5].drawFrame(g, 3, 82, 29, 0);
          }
          if (leftPressed || rightPressed) {
            needsRepaint = true;
          }
        }
        return;
      }
      case 56:
        raceSetupMenu(phase);
        return;
      case 57:
        handleNameEntry(phase);
        break;
      default:
        break;
    }
  }

  // Starts a new career but keeps the name and the starting stage just entered; car 0 gets its
  // unlock flag back, as every load gives it.
  private static void resetProgress() {
    String name = playerName;
    int stage = careerStage;
    resetCareer();
    playerName = name;
    careerStage = lastStage = stage;
    setUnlockFlag(0);
  }

    /*
     * Runs a full-screen game canvas whose screens share static state and split their work by the
     * argument they receive. Phase 0 builds a screen's fixed layout into the buffer and sets
     * needsRepaint, phase 1 reads keyState and advances counters or changes state, and phase 2 redraws
     * when needsRepaint or dirty is set. tick() calls handleMenuScreen with phase 0 on the first tick
     * after a switch, with phases 1 and 2 every tick, and with phase 3 plus the switch when
     * screenChangePending is set. The screens here are a ranking table, a row-by-row score reveal, an
     * achievement list shown in pages, a loading title, an options list and a two-column main menu
     * that also watches two hidden key sequences.
     */


  /**
   * Runs one frame: phase 0 only on the first tick after a switch, then phases 1 and 2, and phase
   * 3 plus the switch only when screenChangePending is set.
   */
  private void tick() {
    if(inTransition) {
      inTransition = false;
      screenTicks = 0;
      elapsedSinceStart = 0;
      // The counters are reset before phase 0 runs, so the new state starts from screenTicks 0.
      handleMenuScreen(0);
    }

    handleMenuScreen(1);
    handleMenuScreen(2);

    if(screenChangePending) {
      handleMenuScreen(3);
      screenChangePending = false;
      inTransition = true;
      // The old screenId is kept in returnScreen and the pending pendingScreen takes its place;
      // inTransition makes the next tick run phase 0 for it.
      returnScreen = screenId;
      setState(pendingScreen);
      pendingScreen = -1;
    }

    screenTicks++;
    // screenTicks counts ticks since the last switch and elapsedSinceStart sums elapsedTicks over
    // the same ticks.
    elapsedSinceStart += elapsedTicks;
  }
  /**
   * Turns a zero-based place into a one-based ordinal label: 0 gives "1 st", 2 gives "3 rd" and 5
   * gives "6 th", since every value from 3 up takes "th".
   */
  private static String formatOrdinal(int place) {
    String prefix = "";
    switch(place) {
      case 0: return prefix + (place + 1) + " st";
      case 1: return prefix + (place + 1) + " nd";
      case 2: return prefix + (place + 1) + " rd";
      default: return prefix + (place + 1) + " th";
    }
  }
  /**
   * Results table. Difficulty 1 shows only the player, 2 shows headers without rows, 4 shows two
   * rows and other values three.
   */
  private void rankingScreen(int phase) {
    if(phase == 0) {
      if(pendingWin) {
        StringTable.playSound(5);
      }

      beginOffscreen();
      clearBuffer();
      drawHeading(41, 18);

      // The place heading is skipped for mode 1, where the player is the only row.
      if(gameMode != 1) {
        fontSprites[0].setPalette(0);
        drawText(formatOrdinal(playerRank), 64, 32, 3);
      }

      fontSprites[0].setPalette(1);
      drawText(StringTable.getString(401), 8, 54, 6);
      drawText(StringTable.getString(43), 103, 54, 3);

      if(gameMode == 1) {
        fontSprites[0].setPalette(1);
        drawText("1", 8, 64, 6);
        drawText(" " + playerName, 13, 64, 6);
        drawTime(raceTime, 0, 78, 64, 6, false, 0);
      } else if(gameMode != 2) {
        // Opponent times come from buildTimeTable for the player's one-based place and are indexed
        // by slot.
        int[] times = buildTimeTable(playerRank + 1);
        int count = 3;
        if(gameMode == 4) {
          count = 2;
        }

        boolean[] used = new boolean[12];
        for(int slot = 0; slot < count; slot++) {
          String label;
          String nameText;
          int timeValue;

          // The player's own row is drawn at its place in palette 1; every other slot gets a
          // random unused name from strings 406–417 in palette 0.
          if(playerRank == slot) {
            label = "" + (playerRank + 1);
            nameText = playerName;
            timeValue = raceTime;
            fontSprites[0].setPalette(1);
          } else {
            int index;
            // The rejection loop ends because at most three of the twelve names are ever taken.
            do {
              index = StringTable.random(0, 11);
            } while(used[index]);

            used[index] = true;
            label = "" + (slot + 1);
            nameText = StringTable.getString(index + 406);
            timeValue = times[slot];
            fontSprites[0].setPalette(0);
          }

          // Rows are 13 px apart starting at y 64, so slots 0–2 land at 64, 77 and 90.
          int rowY = 64 + slot * 13;
          drawText(label, 8, rowY, 6);
          drawText(nameText, 18, rowY, 6);
          drawTime(timeValue, 0, 78, rowY, 6, false, 0);
        }

        // A player placed below the shown rows gets one extra row 3 px lower, e.g. y 106 when
        // three rows are shown.
        if(playerRank >= count) {
          String label = "" + (playerRank + 1);
          String nameText = playerName;
          int timeValue = raceTime;
          fontSprites[0].setPalette(1);
          int row = 64 + count * 13 + 3;
          drawText(label, 8, row, 6);
          drawText(nameText, 18, row, 6);
          drawTime(timeValue, 0, 78, row, 6, false, 0);
        }
      }

      drawSoftKeys(true, false);
      endOffscreen();
      needsRepaint = true;
    }

    // Keys 6 and 13 both confirm; the screen goes to state 52 when pendingWin is set, otherwise
    // to 48.
    if(phase == 1 && (keyState[6] < 0 || keyState[13] < 0)) {
      if(pendingWin) {
        StringTable.stopSound(5);
      }
      StringTable.playSound(8);
      if(pendingWin) {
        setState(52);
      } else {
        setState(48);
      }
    }

    // The | operator binds tighter than &&, so this reads i1 == 2 && (needsRepaint | dirty).
    if(phase == 2 && needsRepaint|dirty) {
      drawOffscreen();
      needsRepaint = false;
    }
  }
  /**
   * Score reveal: rows of rewardRows appear one every three frames with their scores values,
   * then the countdown runs, and only then can confirm move to state 25.
   */
  private void rewardScreen(int phase) {
    if(phase == 0) {
      menuDirty[menuDepth] = true;
      listRows = -1;

      byte savedStep = stepIndex;
      int savedIndex = stepProgress;
      int savedSelection = pendingAmount;

      // The three countdown fields are saved before advanceStream and put back after it, so
      // whatever it leaves in them is discarded.
      advanceStream();

      stepIndex = savedStep;
      stepProgress = savedIndex;
      pendingAmount = savedSelection;

      StringTable.playSound(-1);
      beginOffscreen();
      clearBuffer();
      drawLogo();
      drawHeading(41, 18);
      fontSprites[0].setPalette(0);
      drawText(formatOrdinal(playerRank), 64, 32, 3);
      endOffscreen();
      needsRepaint = true;
    }

    if(phase == 1) {
      // Counting starts only after every row plus one more three-frame step has shown. Each frame
      // moves one unit from pendingAmount into stepProgress, e.g. stepProgress 4 with step 5 becomes 5,
      // then wraps to 0 and stepIndex rises by one.
      if(animTicks / 3 >= rewardRows.length + 1 && pendingAmount > 0 && stepIndex < stepLengths.length) {
        if(--pendingAmount >= 0) {
          stepProgress++;
        } else {
          stepProgress += 1 + pendingAmount;
        }

        byte step = stepLengths[stepIndex];
        if(stepProgress >= step) {
          if(stepIndex < stepLengths.length) {
            stepProgress -= step;
            stepIndex++;
            for(int i2 = 0; i2 < eventParams.length; i2++) {}
          } else {
            stepProgress = stepLengths[stepLengths.length - 1];
            pendingAmount = 0;
          }
        }
      }

      // Running off the end of stepLengths stops the countdown.
      if(stepIndex >= stepLengths.length) {
        pendingAmount = 0;
      }

      // Confirm is ignored until all rows are shown and the countdown has reached zero.
      if((keyState[6] < 0 || keyState[13] < 0) && (animTicks / 3 >= rewardRows.length + 1 && pendingAmount <= 0)) {
        StringTable.playSound(8);
        setState(25);
      }
    }

    if(phase == 2) {
      // A full redraw also restarts the reveal, because animTicks goes back to 0.
      if(needsRepaint|dirty) {
        drawOffscreen();
        animTicks = 0;
        needsRepaint = false;
      }

      int row;
      // Phase 2 runs every frame, but listRows makes each row paint once; e.g. animTicks 7
      // gives row 2, drawn at y 64.
      if((row = animTicks / 3) < rewardRows.length && listRows != row) {
        listRows = (byte)row;
        g.setColor(0);
        // Clears a 9 px band behind the row before drawing into it.
        g.fillRect(5, 40 + row * 12 - 2, 118, 9);

        // Rows whose text id is 48 are set in palette 1.
        if(rewardRows[row][0] == 48) {
          fontSprites[0].setPalette(1);
        } else {
          fontSprites[0].setPalette(0);
        }

        drawTextById(rewardRows[row][0], 18, 40 + row * 12, 20);
        fontSprites[0].setPalette(1);
        // Column 2 of a rewardRows row picks which scores counter that row shows.
        drawNumber(scores[rewardRows[row][2]], 309, 0, 0, 110, 40 + row * 12, 24);
      }

      // The transition starts only once the reveal has passed the last row and the countdown is
      // done.
      if(row >= rewardRows.length + 1 && pendingAmount <= 0) {
        drawSoftKeys(true, false);
      }

      animTicks++;
    }
  }
  /**
   * Result screen. Phase 0 picks the next state, applies car unlocks and records and saves newly
   * met achievements, phase 1 runs the countdown and pages on confirm, and phase 2 draws up to
   * three achievements per page.
   */
  private void unlockScreen(int phase) {
    if(phase == 0) {
      listRows = -1;
      screenStep = 0;
      listRows = -1;
      nextPageRow = 0;

      byte savedStep = stepIndex;
      int savedIndex = stepProgress;
      int savedSelection = pendingAmount;

      advanceStream();

      stepIndex = savedStep;
      stepProgress = savedIndex;
      pendingAmount = savedSelection;

      // With quickRace the screen always goes on to state 12; otherwise unlocks are applied and the
      // exit is state 26 or 48.
      if(quickRace) {
        nextScreen = 12;
      } else {
        pendingWin = raceWon;
        // Event index 2 sets unlock flag 1, 5 sets flag 2, and 8 sets both 3 and 4; e.g. careerRow 2
        // and careerCol 2 give 8.
        int eventIndex = 3 * careerRow + careerCol;
        String message = "private static void UnlockCar(int " + eventIndex + ")";
        System.out.println(message);
        if(eventIndex == 2) {
          setUnlockFlag(1);
        } else if(eventIndex == 5) {
          setUnlockFlag(2);
        } else if(eventIndex == 8) {
          setUnlockFlag(3);
          setUnlockFlag(4);
        }
        advanceCareer(careerCol);

        if(eventUnlocked || cupCompleted) {
          nextScreen = 26;
        } else {
          nextScreen = 48;
        }
      }

      StringTable.playSound(-1);
      newAchievements = new boolean[19];
      int anyBlocked = 0;

      // All 19 achievements are checked, and saveCareer runs once if any of them passed.
      for(int cell = 0; cell < 19; cell++) {
        if(checkAchievement(cell)) {
          anyBlocked = 1;
          newAchievements[cell] = true;
        }
      }

      if(anyBlocked != 0) {
        saveCareer();
      }

      beginOffscreen();
      clearBuffer();
      drawLogo();

      uiSprites[5].drawFrame(buffG, 23, 64, 42, 0);
      textFonts[0].setPalette(0);
      drawText(formatOrdinal(playerRank), 72, 26, 3);
      uiSprites[5].drawFrame(buffG, 31, 66, 32, 0);

      drawSoftKeys(true, false);
      endOffscreen();
      needsRepaint = true;
    }

    if(phase == 1) {
      // Same per-frame countdown as the reveal, but it runs from the first frame without waiting
      // for rows.
      if(--pendingAmount >= 0) {
        stepProgress++;
      } else {
        stepProgress += 1 + pendingAmount;
      }

      if(stepIndex < stepLengths.length) {
        byte step = stepLengths[stepIndex];
        if(stepProgress >= step) {
          if(stepIndex < stepLengths.length) {
            stepProgress -= step;
            stepIndex++;
            for(int i2 = 0; i2 < eventParams.length; i2++) {}
          } else {
            stepProgress = stepLengths[stepLengths.length - 1];
            pendingAmount = 0;
          }
        }
      }

      if(stepIndex >= stepLengths.length) {
        pendingAmount = 0;
      }

      if((keyState[6] < 0 || keyState[13] < 0) && pendingAmount <= 0) {
        StringTable.playSound(8);
        // While nextPageRow marks a further page, confirm only redraws. The last page releases the
        // screen's image, graphics and flags and moves to nextScreen.
        if(nextPageRow > 0) {
          needsRepaint = true;
        } else {
          backgroundImage = null;
          backgroundGraphics = null;
          newAchievements = null;
          setState(nextScreen);
        }
      }
    }

    if(phase == 2 && (needsRepaint|dirty)) {
      drawOffscreen();

      int y = 52;
      // The value of scores[9] heads the list.
      fontSprites[0].drawString(buffG, String.valueOf(scores[9]), 62, 45, 3);

      // Shows at most three entries per page, continuing from where the last page stopped
      int shownCount = 0;
      int startRow = nextPageRow;
      nextPageRow = 0;

      for(int row = startRow; row < 19; row++) {
        if(newAchievements[row]) {
          if(++shownCount > 3) {
            // Reaching a fourth entry stores its row for the next page; e.g. with entries at rows
            // 1, 4, 6 and 10, this page draws 1, 4 and 6 at y 52, 74 and 96, and nextPageRow
            // becomes 10.
            nextPageRow = row;
            break;
          }

          g.setColor(7566195);
          g.fillRect(0, y, 128, 20);

          uiSprites[5].drawFrame(buffG, 13, 6, y + 10, 0);

          // Achievement text is fitted to 98 px before it is drawn beside its icon.
          String text = textFonts[0].wrapText(StringTable.getString(achievementTextId(row)), 98);
          textFonts[0].drawString(buffG, text, 70, y + 10, 3);
          y += 22;
        }
      }

      needsRepaint = false;
    }
  }
  /**
   * Loading title: phase 1 calls loadRaceStep once per frame until it returns false, then waits for key
   * 6. Phase 2 shows a progress bar while loading and a blinking prompt afterwards.
   */
  private static void raceLoadingScreen(int phase) {
    if(phase == 0) {
      screenStep = 0;
      beginOffscreen();
      clearBuffer();

      uiSprites[5].drawFrame(g, 11, 64, 12, 0);
      fontSprites[0].setPalette(1);
      textFonts[0].drawString(buffG, subtitleText, 64, 12, 3);
      uiSprites[5].drawFrame(g, 11, 64, 32, 0);
      fontSprites[0].setPalette(0);
      fontSprites[0].drawString(g, titleText, 64, 32, 3);
      uiSprites[5].drawFrame(g, 12, 64, 77, 0);
      drawTextAligned(fontSprites[0].wrapText(footerText, -1, -1, 118), 64, 77, 3);

      endOffscreen();
      needsRepaint = true;
    }

    if(phase == 1) {
      if(screenStep == 0) {
        // beginLoading runs only on the first frame, while screenStep is still 0 from phase 0.
        beginLoading();
      }

      if(!raceLoaded) {
        // screenStep is both the step number passed to loadRaceStep and the value the progress bar
        // draws.
        if(!loadRaceStep(screenStep++)) {
          raceLoaded = true;
        }
      } else if(keyState[6] < 0) {
        StringTable.playSound(8);
        try {
          // Pauses this thread for 600 ms before the switch; an interrupt during the pause is
          // ignored.
          Thread.sleep(600L);
        } catch(Exception ex) {}

        backgroundImage = null;
        backgroundGraphics = null;
        setState(43);

        // The scores counters are zeroed as the screen is left, so the next run starts from
        // zero.
        for(int i = 0; i < scores.length; i++) {
          scores[i] = 0;
        }
      }
    }

    if(phase == 2) {
      drawOffscreen();
      // Parsed as (!raceLoaded) | dirty.
      if(!raceLoaded|dirty) {
        drawProgressBar(2, 123, screenStep);
      }

      // The prompt shows while the low nine bits of totalTime are 0–255, which is half of every
      // 512-count cycle, so it blinks.
      if(raceLoaded && (totalTime & 511L) <= 255L) {
        textFonts[0].setPalette(1);
        drawTextById(23, 64, 123, 33);
      }
    }
  }
  /**
   * Pause menu (screen 32): phase 1 handles back and selection, and phase 2 centres the entries
   * vertically with arrows above and below.
   */
  private void pauseMenuScreen(int phase) {
    if(phase == 0) {
      cursorLevels[menuDepth] = 0;
      if(!urlSupported) {
        cursorLevels[menuDepth] = 0;
      }

      beginOffscreen();
      clearBuffer();
      drawHeading(35, 7);
      drawSoftKeys(true, true);
      endOffscreen();
      needsRepaint = true;
    }

    if(phase == 1) {
      if(dirty) {
        cursorLevels[menuDepth] = 1;
      }

      if(keyState[14] < 0) {
        StringTable.playSound(9);
        setState(31);

      } else if(checkOption(menuDepth, pauseMenuIds.length)) {
        StringTable.playSound(8);

        int option = cursorLevels[menuDepth];
        // On larger screens the first entry maps to case 1, so case 0 is reached only when
        // urlSupported is set.
        if(!urlSupported) {
          option++;
        }

        switch(option) {
          case 0:
            String appProperty;
            if(!(appProperty = GloftGT2M.instance.getAppProperty("URL-SUPPORT")).toLowerCase().startsWith("http://")) {
              new StringBuffer().append("http://").append(appProperty);
            }

            // Starts a Loader and waits a second, ignoring any exception, then clears raceWon
            // and finished and returns to state 0.
            try {
              new Loader().start();
              Thread.sleep(1000L);
            } catch(Exception ex) {}

            raceWon = false;
            finished = false;
            setState(0);
            break;
          case 1:
            setState(31);
            break;
          case 2:
            // Pager.page is reset so state 33 opens at page 0.
            Pager.page = 0;
            setState(33);
            break;
          case 3:
            // In demo mode this entry goes to state 33 instead of 47.
            if(!demoMode) {
              setState(47);
            } else {
              setState(33);
            }
            break;
          case 4:
            setState(33);
            break;
          case 5:
            setState(33);
            break;
        }
      }
    }

    if(phase == 2) {
      if(needsRepaint|dirty) {
        drawOffscreen();
        // Arrows appear only when there are entries above or below the cursor.
        if(cursorLevels[menuDepth] > 0) {
          uiSprites[5].drawFrame(g, 4, 64, 18, 0);
        }

        if(cursorLevels[menuDepth] < pauseMenuIds.length - 1) {
          uiSprites[5].drawFrame(g, 6, 64, 120, 0);
        }

        int spacing = 15;
        if(urlSupported) {
          spacing -= 2;
        }

        // Centres the list: with four entries and spacing 15, startY is (128 - 75 + 30) >> 1 = 41,
        // and rows are centred at 47, 62, 77 and 92.
        int startY = (128 - spacing * (pauseMenuIds.length + 1) + 30) >> 1;
        if(urlSupported) {
          startY -= 2;
        }

        for(int k = 0; k < pauseMenuIds.length; k++) {
          if(k == cursorLevels[menuDepth]) {
            setCursorRow(startY + spacing * k + spacing / 2 - 1);
            drawCursor(cursorX, cursorY);
          }

          int optionId;
          // In demo mode, entry code 5 shows text 52 instead.
          if(demoMode && pauseMenuIds[k] == 5) {
            optionId = 52;
          } else {
            optionId = pauseMenuIds[k];
          }

          textFonts[0].setPalette(0);
          drawTextById(optionId, 63, startY + spacing * k + spacing / 2 - 1, 3);
        }

        StringTable.loadRequestedSounds();
        needsRepaint = false;
      }

      // While movedUp or movedDown is set, the list is redrawn every frame and the pressed
      // arrow frames 5 and 7 are drawn over the normal frames 4 and 6.
      if(movedUp || movedDown) {
        needsRepaint = true;
      }

      if(movedUp) {
        uiSprites[5].drawFrame(g, 5, 64, 18, 0);
      }

      if(movedDown) {
        uiSprites[5].drawFrame(g, 7, 64, 120, 0);
      }
    }
  }
  /**
   * Main menu: a two-column grid of icons plus full-width text entries, with mainMenuIndex as the
   * selection.
   */
  private static void mainMenuScreen(int phase) {
    if(phase == 0) {
      // Coming from state 8 plays sound 0 and resets the selection and progress.
      if(previousScreen == 8) {
        StringTable.playSound(0);
      }

      if(previousScreen == 8) {
        mainMenuIndex = 0;
        resetMenu(0);
      }

      cursorLevels[menuDepth] = 0;
      beginOffscreen();

      clearBuffer();
      sprites[7].drawFrame(g, 0, 8, -9, 0);
      fontSprites[0].setPalette(0);

      int posX = 32;
      int posY = 50;
      // Restricted devices draw one frame fewer.
      int itemCount = mainMenuIds.length;
      if(FeatureCheck.isSupported()) {
        itemCount--;
      }

      // Columns alternate, with x switching between 32 and 128 - 32 - 2 = 94, and every even index
      // starts a new row 35 px lower: (32,50), (94,50), (32,85) and so on.
      for(int i = 0; i < itemCount; i++) {
        if(i != 0) {
          if(i % 2 == 0) {
            posX = 32;
            posY += 35;
          } else {
            posX = 128 - posX - 2;
          }
        }

        uiSprites[5].drawFrame(g, 34, posX, posY, 0);
      }

      drawSoftKeys(true, true);
      endOffscreen();

      if(carPaint == null) {
        resetPaint();
      }

      needsRepaint = true;
    }

    if(phase == 1) {
      // Key sequences: the first toggles entry into the second, which unlocks everything
      if(keyState[toggleKeys[toggleKeyCount]] < 0) {
        toggleKeyCount++;
      } else if(anyKeyReleased()) {
        toggleKeyCount = 0;
      }

      if(toggleKeyCount == toggleKeys.length) {
        toggleKeyCount = 0;
        cheatsEnabled = !cheatsEnabled;
      }

      if(cheatsEnabled) {
        // Matching all of unlockKeys marks every cell in columns 0–3 and rows 0–2, sets the unlock
        // flag of each carIds row and saves.
        if(keyState[unlockKeys[cheatKeyCount]] < 0) {
          cheatKeyCount++;
        } else if(anyKeyReleased()) {
          cheatKeyCount = 0;
        }

        if(cheatKeyCount == unlockKeys.length) {
          cheatKeyCount = 0;
          for(int col = 0; col < 4; col++) {
            openGroup(col, false);
            for(int row = 0; row < 3; row++) {
              markEventDone(col, row);
            }
          }

          int[][] rows = carIds;
          for(int i = 0; i < rows.length; i++) {
            if(!hasUnlockFlag(rows[i][0])) {
              setUnlockFlag(rows[i][0]);
            }
          }

          saveCareer();
        }
      }

      int key = findFirstReleasedSlot();
      // Holding 13, or releasing 13 or 6, selects the current entry; any other release moves the
      // selection.
      if(keyState[13] >= 0 && key != 13 && key != 6 && key != 6) {
        // Key 3 moves back a row: entries 2 and 3 go up by two, and entries past 3 go up by one.
        if(key != 3 && key != 3) {
          // Key 9 moves forward: 0 and 1 jump by two, 2 jumps to 4 and 3 or more step by one, the
          // last two only if the target lies within mainMenuIds.
          if(key != 9 && key != 9) {
            if(key != 5 && key != 5) {
              if(key != 7 && key != 7) {
                if(key == 14) {
                  if(!StringTable.isSoundPlaying(0)) {
                    StringTable.playSound(8);
                  }

                  setState(46);
                }
              } else {
                // Key 7 steps forward up to entry 3, or 4 on restricted devices; key 5 steps back
                // down to 0.
                int limit = 3;
                if(FeatureCheck.isSupported()) {
                  limit++;
                }

                if(mainMenuIndex < limit) {
                  mainMenuIndex++;
                  needsRepaint = true;
                }
              }
            } else if(mainMenuIndex > 0) {
              mainMenuIndex--;
              needsRepaint = true;
            }
          } else if(mainMenuIndex < 2) {
            mainMenuIndex += 2;
            needsRepaint = true;
          } else if(mainMenuIndex >= 3 && mainMenuIndex + 1 < mainMenuIds.length) {
            mainMenuIndex++;
            needsRepaint = true;
          } else if(mainMenuIndex == 2 && mainMenuIndex + 2 < mainMenuIds.length) {
            mainMenuIndex += 2;
            needsRepaint = true;
          }
        } else if(mainMenuIndex >= 2 && mainMenuIndex <= 3) {
          mainMenuIndex -= 2;
          needsRepaint = true;
        } else if(mainMenuIndex > 3) {
          mainMenuIndex--;
          needsRepaint = true;
        }
      } else if(mainMenuIndex == 0) {
        if(!StringTable.isSoundPlaying(0)) {
          StringTable.playSound(8);
        }

        setState(56);
      } else {
        handleCommand(mainMenuIndex);
      }
    }

    if(phase == 2) {
      if(needsRepaint|dirty) {
        drawOffscreen();

        int posX = 32;
        int posY = 50;
        for(int i = 0; i < mainMenuIds.length; i++) {
          if(i != 0) {
            if(i % 2 == 0) {
              posX = 32;
              posY += 35;
            } else {
              posX = 128 - posX - 2;
            }
          }

          // Entries whose mainMenuIds is 8 or 9 are drawn as text rather than an icon and get no
          // highlight frame; the selected one uses palette 1 instead.
          if(i == mainMenuIndex && mainMenuIds[i] != 8 && mainMenuIds[i] != 9) {
            uiSprites[5].drawFrame(g, 35, posX, posY, 0);
          }

          if(mainMenuIds[i] != 8 && mainMenuIds[i] != 9) {
            uiSprites[5].drawFrame(g, mainMenuIcons[i], posX, posY - 6, 0);
            textFonts[0].setPalette(0);

            String label = StringTable.getString(mainMenuIds[i]);
            int labelY = posY + 8;
            int textX = posX;
            String text = label;
            buffG.setColor(16777215);

            textFonts[0].setPalette(0);
            textFonts[0].drawString(buffG, text, textX, labelY, 3);
          } else {
            // Text entries sit at posY - 10, and id 9 sits a further 10 px lower.
            int labelY = posY - 17 + 7;
            if(mainMenuIds[i] == 9) {
              labelY += 10;
            }

            if(i == mainMenuIndex) {
              textFonts[0].setPalette(1);
            } else {
              textFonts[0].setPalette(3);
            }

            textFonts[0].drawString(buffG, StringTable.getString(mainMenuIds[i]), 64, labelY, 3);
          }
        }
      }

      // Cleared even when nothing was redrawn.
      needsRepaint = false;
    }
  }
  /**
   * Tests a car's unlock flag, the bit that setUnlockFlag sets.
   */
  private static boolean hasUnlockFlag(int bit) {
    return (unlockFlags & 1 << bit) != 0;
  }

    /*
     * Keeps a racing career in static fields, saves it as one fixed-layout byte record in a record
     * store named "GT_Racing_2", and turns it into calendar-based news and race-result messages.
     * loadCareer reads that record, or writes a fresh one when none exists, then rebuilds the
     * per-day lane table for the current month. Most setters call saveCareer right away, so the
     * record tracks the fields. buildNewsMessage and processRaceResult look up the current day
     * (newsVar_3) in that lane table and queue text through queueMessage. The text formatters all
     * share textBuffer, so each call overwrites the previous result.
     */


	// Writes the career into a 157 byte record
	private static void saveCareer()
	{
		// Header bytes 0-2, 4-5 and 79-83 are always written. The body goes in only for a started
		// career, and any byte not written stays zero.
		byte[] obj = new byte[157];
		
		obj[0] = (byte) cellX;
		obj[1] = (byte) soundSetting;
		obj[2] = (byte) (useKmh ? 1 : 0);
		obj[81] = (byte) (initialized ? 1 : 0);
		obj[82] = (byte) (isPlaying ? 1 : 0);
		obj[83] = (byte) optionCount;
		obj[4] = (byte) lastStage;
		obj[5] = (byte) careerStage;
		obj[79] = (byte) (careerStarted ? 1 : 0);
		obj[80] = (byte) (bossAlive ? 1 : 0);
		
		// The loader reads the body only on this same test (itemPaintNum non-zero), so a career
		// that has not started saves and loads as header only.
		if (careerStage != 0)
		{
			writeIntLittleEndian(obj, 6, ownedCars);
			writeIntLittleEndian(obj, 7, flags2);
			writeIntLittleEndian(obj, 15, openGroupBits);
			writeIntLittleEndian(obj, 19, openEventBits);
			writeIntLittleEndian(obj, 23, seenEventBits);
			writeIntLittleEndian(obj, 27, doneEventBits);
			writeIntLittleEndian(obj, 31, achievementBits);
			writeIntLittleEndian(obj, 35, unlockFlags);
			writeIntLittleEndian(obj, 39, badgeFlags2);
			writeIntLittleEndian(obj, 43, milestoneFlags);
			writeIntLittleEndian(obj, 47, ownedItems);
			
			if (playerName != null)
			{
				// One length byte at offset 48 and the raw name bytes from offset 52 let the
				// loader rebuild a string of exactly that many bytes.
				obj[48] = (byte) playerName.length();
				try
				{
					byte[] nameBytes = playerName.getBytes();
					copyArray(nameBytes, 0, obj, 52, nameBytes.length);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			obj[60] = (byte) aiState;
			obj[61] = (byte) aiTimer;
			obj[62] = (byte) aiTarget;
			// Money is stored as four little-endian bytes at offsets 63 to 66, which is why the
			// next single byte is at 67.
			writeIntLittleEndian(obj, 63, playerMoney);
			obj[67] = (byte) reputation;
			obj[68] = (byte) aiCooldown;
			obj[69] = (byte) currentDay;
			obj[70] = (byte) currentMonth;
			writeIntLittleEndian(obj, 71, currentYear);
			obj[75] = (byte) newsType;
			obj[76] = (byte) (lastRaceWon ? 1 : 0);
			obj[77] = (byte) aiGroup;
			obj[78] = (byte) (isAiLocked ? 1 : 0);
			obj[3] = (byte) (demoOffered ? 1 : 0);
			obj[85] = (byte) (showShopFirst ? 1 : 0);
			obj[86] = (byte) (cutsceneActive ? 1 : 0);
			
			if (carPaint != null)
			{
				for (int i = 0; i < 5; i++)
				{
					obj[i + 87] = (byte) carPaint[i];
				}
			}
			
			obj[92] = (byte) currentCar;
			obj[93] = (byte) dataKey;
			
			// Allocated on demand so the loop below writes zeros instead of failing when no ranks
			// exist yet.
			if (bestLapTimes == null)
			{
				bestLapTimes = new int[12];
			}
			
			for (int i = 0; i < 12; i++)
			{
				// Each rank takes four bytes: rank 0 is at 94 and rank 11 at 138 to 141, just
				// before the class grid starts at 142.
				writeIntLittleEndian(obj, 94 + (i << 2), bestLapTimes[i]);
			}
			
			if (purchasedUpgrades != null)
			{
				for (int i = 0; i < 5; i++)
				{
					for (int j = 0; j < 3; j++)
					{
						// The 5x3 grid is stored row by row from 142, so entry [4][2] lands at 142
						// + 14 = 156, the last byte of the record.
						obj[142 + (i * 3 + j)] = (byte) purchasedUpgrades[i][j];
					}
				}
			}
		}
		
		byte[] data = obj;
		
		String storeKey = "GT_Racing_2";
		try
		{
			openStore(storeKey);
			
			// A fresh store's first record gets ID 1, so that record is overwritten when it exists
			// and added otherwise. Store errors are ignored, and closeStore runs in both cases.
			if (recordStore.getNumRecords() > 0)
			{
				recordStore.setRecord(1, data, 0, data.length);
			} else
			{
				recordStore.addRecord(data, 0, data.length);
			}
		} catch (RecordStoreException e)
		{
		}
		
		closeStore();
	}

	/**
	 * Resets the career to a new game and saves it. Stat bonuses are taken out of carStats
	 * first, so the table goes back to its base values.
	 */
	private static void resetCareer()
	{
		resetPaint();
		if (purchasedUpgrades == null)
		{
			purchasedUpgrades = new int[5][3];
		}
		
		for (int i = 0; i < 5; i++)
		{
			// carStats rows are 11 ints wide; for example, item 3 starts at index 33, and
			// statSlotOrder picks the column inside that row.
			int grid = i * 11;
			for (int j = 0; j < 3; j++)
			{
				if (j == 2)
				{
					continue;
				}
				// Walks the same ranks, from highestPurchased down to 0, that loadCareer passes
				// to applyUpgrade. Column 2 is skipped there too.
				int rank = highestPurchased(i, j);
				while (rank >= 0)
				{
					for (int slot = 0; slot < 4; slot++)
					{
						// Each upgradeEffects row packs 8 ints per rank and 2 per slot. For
						// example, rank 2, slot 1, column 0 reads index 16 + 2 + 0 = 18.
						int grade = upgradeEffects[i][(rank << 3) + (slot << 1) + j];
						carStats[grid + statOrder[slot]] -= grade;
					}
					rank--;
				}
			}
		}
		
		upgradeIndex = -1;
		for (int p = 0; p < 5; p++)
		{
			for (int q = 0; q < 3; q++)
			{
				purchasedUpgrades[p][q] = 0;
			}
			markPurchased(p, 2, carPaint[p]);
		}
		
		bossAlive = false;
		isAiHidden = false;
		useKmh = true;
		demoOffered = false;
		playerName = "";
		playerMoney = 0;
		targetMoney = 0;
		moneyStep = 0;
		scores[9] = 0;
		cutsceneActive = false;
		openGroupBits = 0;
		openEventBits = 0;
		seenEventBits = 0;
		doneEventBits = 0;
		achievementBits = 0;
		unlockFlags = 0;
		badgeFlags2 = 0;
		ownedItems = 0;
		openGroup(0, true);
		ownedCars = 1;
		dataKey = 1;
		lastStage = 0;
		careerStage = 0;
		cutsceneActive = false;
		for (int r = 0; r < 12; r++)
		{
			bestLapTimes[r] = 0;
		}
		currentCar = 0;
		careerRow = 0;
		careerCol = 0;
		// itemPaintNum is now 0, so this save writes only the header and leaves the body bytes
		// zero.
		saveCareer();
	}

	private static void appendDigits(int number)
	{
		// Pads a thousands group to three digits: 7 becomes "007" and 42 becomes "042". Values
		// from 0 to 999 are expected.
		if (number < 100)
			textBuffer.append('0');
		if (number < 10)
			textBuffer.append('0');
		textBuffer.append(number);
	}

	// Formats value with comma separated thousands into textBuffer
	private static void formatThousands(int value, char overflow)
	{
		String str;
		textBuffer.delete(0, textBuffer.length());
		// Traced for 1234567: millions 1 gives "1,", thousands 234 gives "234," and the rest gives
		// "567", so the result is "1,234,567". For 5007 it is "5,007", and 42 stays "42".
		int millions = value / 1000000;
		int millionsDigits = millions;
		if (millions != 0)
		{
			textBuffer.append(millions);
			textBuffer.append(',');
			value -= millionsDigits * 1000000;
		}
		int thousands = value / 1000;
		int thousandsDigits = thousands;
		if (thousands != 0 || millionsDigits != 0)
		{
			if (millionsDigits != 0)
			{
				appendDigits(thousands);
			} else
			{
				textBuffer.append(thousands);
			}
			textBuffer.append(',');
			value -= thousandsDigits * 1000;
		}
		if (thousandsDigits == 0 && millionsDigits == 0)
		{
			textBuffer.append(value);
		} else
		{
			appendDigits(value);
		}
		str = textBuffer.toString();
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(str);
	}

	private static void loadCareer()
	{
		// Defaults are set before reading, so these values stay in place when no record is found
		// or the read fails partway.
		playerMoney = 0;
		reputation = 0;
		aiCooldown = 0;
		currentDay = 0;
		// newsVar_3 and newsVar_2 are a zero-based day and month, shown as +1 by formatDate below,
		// and newsVariable is passed in the year position.
		currentMonth = 7;
		newsType = 0;
		currentYear = 8;
		lastStage = 0;
		careerStage = 0;
		lastRaceWon = true;
		ownedCars = 0;
		flags2 = 0;
		unlockFlags = 0;
		badgeFlags2 = 0;
		milestoneFlags = 0;
		ownedItems = 0;
		try
		{
			byte[] data = loadRecord("GT_Racing_2");
			if (data == null)
			{
				// First run: set up empty tables, apply the class-2 stat for each item, then save
				// so the next load finds a record.
				carPaint = new int[5];
				resetPaint();
				purchasedUpgrades = new int[5][3];
				for (int i = 0; i < 5; i++)
				{
					for (int j = 0; j < 3; j++)
					{
						purchasedUpgrades[i][j] = 0;
					}
					markPurchased(i, 2, carPaint[i]);
				}
				bestLapTimes = new int[12];
				for (int i = 0; i < 12; i++)
				{
					bestLapTimes[i] = 0;
				}
				saveCareer();
			} else
			{
				cellX = data[0];
				soundSetting = data[1];
				useKmh = data[2] == 1;
				demoOffered = data[3] == 1;
				lastStage = data[4];
				careerStage = data[5];
				careerStarted = data[79] == 1;
				bossAlive = data[80] == 1;
				if (careerStage != 0)
				{
					ownedCars = readInt(data, 6);
					flags2 = readInt(data, 7);
					openGroupBits = readInt(data, 15);
					openEventBits = readInt(data, 19);
					seenEventBits = readInt(data, 23);
					doneEventBits = readInt(data, 27);
					achievementBits = readInt(data, 31);
					unlockFlags = readInt(data, 35);
					badgeFlags2 = readInt(data, 39);
					milestoneFlags = readInt(data, 43);
					ownedItems = readInt(data, 47);
					playerName = new String();
					// The name length comes from byte 48, so the new String has exactly the bytes
					// that were saved.
					byte[] nameBuf = new byte[data[48]];
					byte[] dstBuf = nameBuf;
					copyArray(data, 52, dstBuf, 0, dstBuf.length);
					playerName = new String(nameBuf);
					aiState = data[60];
					aiTimer = data[61];
					aiTarget = data[62];
					playerMoney = readInt(data, 63);
					reputation = data[67];
					aiCooldown = data[68];
					currentDay = data[69];
					currentMonth = data[70];
					currentYear = readInt(data, 71);
					newsType = data[75];
					lastRaceWon = data[76] == 1;
					aiGroup = data[77];
					isAiLocked = data[78] == 1;
					initialized = data[81] == 1;
					isPlaying = data[82] == 1;
					optionCount = data[83];
					showShopFirst = data[85] == 1;
					cutsceneActive = data[86] == 1;
					carPaint = new int[5];
					purchasedUpgrades = new int[5][3];
					for (int i = 0; i < 5; i++)
					{
						carPaint[i] = data[i + 87];
						for (int j = 0; j < 3; j++)
						{
							purchasedUpgrades[i][j] = data[142 + i * 3 + j];
						}
						// Runs after this item's class row is restored, and re-applies ranks from
						// highestPurchased down to 0 for columns 0 and 1.
						for (int j = 0; j < 3; j++)
						{
							if (j != 2)
							{
								for (int k = highestPurchased(i, j); k >= 0; k--)
								{
									applyUpgrade(i, j, k);
								}
							}
						}
					}
					currentCar = data[92];
					dataKey = data[93];
					bestLapTimes = new int[12];
					for (int i = 0; i < 12; i++)
					{
						bestLapTimes[i] = readInt(data, 94 + (i << 2));
					}
				}
			}
		} catch (Exception ex)
		{
			// Any exception, such as a record too short for the offsets read, is reported here.
			// Fields already read keep their values.
			System.out.println("Unable to load career");
		}
		// Runs on every load: sets bit 0 of the player mask, item 0's unlock and rank bit 2, and
		// each of these saves the record again.
		addOwnedCar(0);
		setUnlockFlag(0);
		setRankMask(2);
		// Leaves the current date in textBuffer, as in "03/09/…" for day index 2 and month index
		// 8.
		formatDate(currentDay + 1, currentMonth + 1, currentYear);
		aiGroup = -1;
		buildMonthSchedule();
	}

	private static int getTrackNameId(int track)
	{
		// trackInfo holds two ints per track, and the second is the text ID; track 3 reads index
		// 7.
		return trackInfo[(track << 1) + 1];
	}

	// No event name texts exist, so text 0 stands in, as for the other news texts
	private static int getEventNameId(int eventId)
	{
		return 0;
	}

	private static boolean buildNewsMessage()
	{
		aiGroup = -1;
		// Only stages after 2 use the monthly lane table; earlier stages build their message from
		// an scores row.
		if (careerStage > 2)
		{
			// Two lane ints per day, so day index 5 reads entries 10 and 11.
			int dayIndex = currentDay << 1;
			int laneType = monthSchedule[dayIndex];
			int laneOffset = monthSchedule[dayIndex + 1];
			switch (laneType)
			{
			case 0:
			{
				// A type-0 entry points to an newsData row: [0] is the event ID, [3] the required
				// newsNUM and [4] to [8] the required item IDs, ended by a negative value.
				int requiredLevel = newsData[laneOffset + 3];
				int eventId = newsData[laneOffset];
				boolean eligible = false;
				// Eligible as soon as a listed item is selected. If the list ends after one or
				// more items that don't match, it stays ineligible.
				for (int slot = 4; slot <= 8; slot++)
				{
					int requiredItem = newsData[laneOffset + slot];
					if (requiredItem < 0)
					{
						// no requirement listed at all counts as eligible
						eligible = slot == 4;
						break;
					}
					if (ownsCar(requiredItem))
					{
						eligible = true;
						break;
					}
				}
				// Both branches format the same text; they differ only in the stage they store: 7
				// when eligible with enough newsNUM, otherwise 8.
				if (reputation >= requiredLevel && eligible)
				{
					careerStage = 7;
					String eventName = StringTable.getString(getEventNameId(eventId));
					String[] args = {playerName, eventName};
					formatMessage(StringTable.getString(0), args);
					aiGroup = 0;
				} else
				{
					careerStage = 8;
					String eventName = StringTable.getString(getEventNameId(eventId));
					String[] args = {playerName, eventName};
					formatMessage(StringTable.getString(0), args);
					aiGroup = 0;
				}
				return true;
			}
			case 1:
			{
				careerStage = 5;
				formatMessage(StringTable.getString(0), new String[]{playerName});
				aiGroup = 0;
				return true;
			}
			case 2:
				careerStage = 6;
				aiGroup = 0;
				return true;
			default:
				// Returns false for any lane type other than 0 to 2, which is the signal
				// processRaceResult loops on.
				return false;
			}
		}
		// scores rows are seven ints long; itemPaintNum 2 reads row 0 and its track ID at index
		// 2.
		int eventOffset = (careerStage - 2) * 7;
		int trackNameId = getTrackNameId(eventTable[eventOffset + 2]);
		String[] args = {playerName, StringTable.getString(trackNameId)};
		formatMessage(StringTable.getString(0), args);
		aiGroup = 0;
		return true;
	}

	private static void addResultMessage(int kind, int position, int track, boolean won)
	{
		// Kinds 3 and 4 queue text 341, and only on a win. Kind 5 queues the track name itself,
		// kind 6 uses the track name as the body, and any other kind queues nothing.
		String body = StringTable.getString(341);
		switch (kind)
		{
		case 3:
			if (won)
			{
				break;
			}
			return;
		case 4:
			if (won)
			{
				break;
			}
			return;
		case 5:
		{
			String trackName = StringTable.getString(getTrackNameId(track));
			String title;
			if (won && (position != 0 || track != 0))
			{
				title = StringTable.getString(0);
			} else
			{
				title = StringTable.getString(0);
			}
			queueMessage(-1, title, trackName, won);
			return;
		}
		case 6:
			body = StringTable.getString(getTrackNameId(track));
			break;
		default:
			return;
		}
		queueMessage(-1, StringTable.getString(0), body, won);
	}

	private static void buildMonthSchedule()
	{
		int counter;
		int subCode;
		// Days in the month from the zero-based month: index 1 gives 28, indexes 3, 5, 8 and 10
		// give 30, and the rest give 31.
		if (currentMonth != 1)
		{
			if (currentMonth == 3 || currentMonth == 5 || currentMonth == 8 || currentMonth == 10)
			{
				counter = 30;
			} else
			{
				counter = 31;
			}
		} else
		{
			counter = 28;
		}
		monthSchedule = new int[counter << 1];
		// License and tutorial rows are seven ints long and start at 21 + newsType * 70. With
		// newsType 1 the base is 91: the second license is at 98 and the first tutorial at 126.
		int unlockedSlots = 21 + newsType * 70;
		int licenseCount = 0;
		int tutorialCount = 0;
		int entryIndex = 0;
		int index = 0;
		while (index < monthSchedule.length)
		{
			int templateEntryId = dayTemplates[entryIndex++];
			subCode = 3;
			int offset = 0;
			// Template IDs 0 to 5 point to nine-int newsData rows, for example ID 2 to offset 18.
			// IDs 7 and 8 count only while newsType is below 2, and everything else becomes type 3
			// with offset 0.
			if (templateEntryId >= 0 && templateEntryId <= 5)
			{
				subCode = 0;
				offset = templateEntryId * 9;
			} else if (newsType < 2)
			{
				if (templateEntryId == 7)
				{
					subCode = 1;
					offset = unlockedSlots + licenseCount * 7;
					licenseCount++;
				} else if (templateEntryId == 8)
				{
					subCode = 2;
					offset = unlockedSlots + 35 + tutorialCount * 7;
					tutorialCount++;
				}
			}
			monthSchedule[index] = subCode;
			monthSchedule[index + 1] = offset;
			index += 2;
		}
	}

	private static void addOwnedCar(int bit)
	{
		// Each of these bit-mask setters saves the career as soon as the bit is set, so only bits
		// 0 to 31 are meaningful.
		ownedCars |= 1 << bit;
		saveCareer();
	}

	private static boolean ownsCar(int bit)
	{
		if ((ownedCars & 1 << bit) != 0)
		{
			return true;
		}
		return false;
	}

	private static void setUnlockFlag(int bit)
	{
		unlockFlags |= 1 << bit;
		saveCareer();
	}

	private static void setRankMask(int bit)
	{
		milestoneFlags |= 1 << bit;
		saveCareer();
	}

	private static boolean hasRankMask(int bit)
	{
		if ((milestoneFlags & 1 << bit) != 0)
		{
			return true;
		}
		return false;
	}

	private static void setMoney(int money)
	{
		playerMoney = money;
		// Caps money at seven digits: 9999500 plus 800 is stored as 9999999.
		if (money >= 10000000)
		{
			playerMoney = 9999999;
		}
		saveCareer();
	}

	private static void formatDate(int day, int month, int year)
	{
		textBuffer.delete(0, textBuffer.length());
		// Pads each part to two digits, so 3 becomes "03" while 12 stays "12".
		if (day < 10)
		{
			textBuffer.append("0");
		}
		textBuffer.append(day);
		textBuffer.append("/");
		if (month < 10)
		{
			textBuffer.append("0");
		}
		textBuffer.append(month);
		textBuffer.append("/");
		if (year < 10)
		{
			textBuffer.append("0");
		}
		textBuffer.append(year);
	}

	private static void applyRaceResult(boolean won, int reward)
	{
		if (careerStage > 2)
		{
			setMoney(playerMoney + reward);
			// newsNUM gains 2 only while it is below 50, capped at 50, and one more on a win,
			// capped at 100. For example, 49 goes to 51, is cut to 50, and a win brings it to 51.
			if (reputation < 50 && (reputation += 2) > 50)
			{
				reputation = 50;
			}
			if (won && ++reputation > 100)
			{
				reputation = 100;
			}
			if (reputation > 20 && !hasRankMask(0))
			{
				setRankMask(0);
			}
			if (reputation > 50 && !hasRankMask(1))
			{
				setRankMask(1);
			}
		}
		if (won)
		{
			switch (careerStage)
			{
			case 3:
				setUnlockFlag(4);
				break;
			case 4:
				setUnlockFlag(1);
				break;
			default:
				break;
			}
		}
		// Keeps the stage just finished in itemToolNum, which processRaceResult reads to pick its
		// messages.
		lastStage = careerStage;
		// This test holds only for stage 2, so a win there moves the career on to stage 3.
		if (careerStage >= 2 && careerStage <= 2 && won)
		{
			careerStage++;
		}
		lastRaceWon = won;
		saveCareer();
	}

	private static void processRaceResult(boolean won)
	{
		// Clears the message queue, so the next queueMessage allocates fresh arrays.
		messageParams = null;
		messageTexts = null;
		messageCount = 0;
		pendingMessages = 0;
		int dayIndex = currentDay << 1;
		int laneOffset = monthSchedule[dayIndex + 1];
		int track = eventTable[laneOffset + 2];
		switch (careerStage)
		{
		// Stage 3 sets flags 3 and 7, then falls through into the stage 4 handling.
		case 3:
			setUnlockFlag(3);
			setUnlockFlag(7);
		case 4:
		{
			if (lastStage > 1)
			{
				addResultMessage(careerStage - 1, 0, track, won);
			}
			buildNewsMessage();
			break;
		}
		default:
		{
			int previous = lastStage;
			// Maps the finished stage to its lane type: stage 5 to type 1, stage 6 to type 2, and
			// any other stage to type 3.
			int laneType = 3;
			if (previous == 5)
			{
				laneType = 1;
			} else if (previous == 6)
			{
				laneType = 2;
			}
			int wanted = laneType;
			int count = 0;
			// Counts matching days up to and including today. If the type appears on days 1 and 3
			// and today is day 4, the count is 2, and the position passed on is 1.
			for (int i = 0; i < monthSchedule.length && i <= currentDay << 1; i += 2)
			{
				if (monthSchedule[i] == wanted)
				{
					count++;
				}
			}
			addResultMessage(lastStage, count - 1, track, won);
			do
			{
				formatDate(currentDay + 1, currentMonth + 1, currentYear);
			} while (!buildNewsMessage());
			break;
		}
		}
		saveCareer();
	}

	private static void loadSelectedEvent()
	{
		// Event rows are seven ints long, three per group; group 1, index 2 starts at offset 35.
		int offset = 7 * (3 * careerRow + careerCol);
		missionType = eventTable[offset + 1];
		selectedTrack = eventTable[offset + 2];
		missionRow = eventTable[offset + 5];
		// Maps the event's type to a race mode: type 4 to mode 4, type 5 to mode 2, type 1 to mode
		// 1, and any other type to mode 0.
		if (missionType == 4)
		{
			gameMode = 4;
		} else if (missionType == 5)
		{
			gameMode = 2;
		} else if (missionType == 1)
		{
			gameMode = 1;
		} else
		{
			gameMode = 0;
		}
		initStage();
	}

	private static boolean updateButtonPress()
	{
		if (pressedButton != -1)
		{
			// Returns true while a press is still pending; once 120 units of frameDelta have added
			// up, the button is marked released.
			if ((pressTime += (long) elapsedTicks) >= 120L)
			{
				buttonStates[pressedButton] = 2;
				pressedButton = -1;
			}
			return true;
		}
		return false;
	}

	private static void pressButton(int button)
	{
		// Pressing the button already held does not restart its timer. Switching buttons releases
		// the old one at once.
		if (button != pressedButton)
		{
			if (pressedButton != -1)
			{
				buttonStates[pressedButton] = 2;
			}
			pressedButton = button;
			buttonStates[pressedButton] = 1;
			pressTime = 0L;
		}
	}

	private static void setMessageText(String text)
	{
		// Only the last assignments last: the state ends at 2 and the progress at 0, with the text
		// wrapped by font 0 to width 102.
		messageState = 1;
		messageTimer = 50;
		messageText = null;
		messageTimer = 0;
		messageState = 2;
		messageText = textFonts[0].wrapText(text, 102);
	}

	private static void queueMessage(int kind, String title, String body, boolean won)
	{
		// A win gets icon ID 339; otherwise -1 marks no icon.
		int iconId = won ? 339 : -1;
		String bodyText = body;
		String titleText = title;
		if (messageParams == null)
		{
			messageParams = new int[20];
			messageTexts = new String[10];
		}
		int paramIndex = 4 * messageCount;
		// The popup flag is 1 only when showNewsPopup and newsActive are both set. With the popup
		// off, newsActive is also cleared.
		if (blinkLoop && isAiLocked)
		{
			messageParams[paramIndex] = 1;
		} else
		{
			messageParams[paramIndex] = 0;
		}
		if (!blinkLoop)
		{
			isAiLocked = false;
		}
		messageParams[paramIndex + 1] = 0;
		messageParams[paramIndex + 3] = -1;
		messageParams[paramIndex + 2] = iconId;
		int textIndex = 2 * messageCount;
		messageTexts[textIndex] = titleText;
		messageTexts[textIndex + 1] = bodyText;
		messageCount++;
		pendingMessages++;
	}

    /*
     * Runs the car shop and race setup screens of a game drawn on a Nokia FullCanvas. All state lives
     * in static fields shared by every method: money, owned cars, paint choices, bought upgrade levels
     * and menu cursors. handleShopAction is a small state machine that can hop between its steps
     * before settling on one, which it stores in dialogType while setting needsRepaint so the next
     * paint shows the result. Purchases set bits in purchasedUpgrades, change money through setMoney
     * and are persisted through saveCareer. raceSetupMenu takes event codes and must get event 0
     * before any key or paint event, because event 0 allocates setupChoices.
     */


    /**
     * Draws the money box, loading sprite sheet 8 from pack "/11" the first time it is needed; any
     * exception during that load is ignored.
     */
    private static void drawMoneyPanel() {
        try {
            if (uiSprites[8] == null) {
                StringTable.open("/11");
                uiSprites[8] = loadSprite(8, true);
                StringTable.close();
            }
        } catch (Exception e) {}
        uiSprites[8].drawFrame(buffG, 3, 0, 0, 0);
        uiSprites[8].drawFrame(buffG, 2, 1, 2, 0);
        String text = "" + playerMoney;
        textFonts[0].setPalette(0);
        // The amount is drawn at x 25, after the frames drawn at the left edge.
        textFonts[0].drawString(buffG, text, 25, 5, 3);
    }

    // Runs the shop steps, starting at the given one, until a message is chosen.
    private static void handleShopAction(int action) {
        // Every Throwable, including the InterruptedException that Thread.sleep can raise, is
        // rethrown unchecked through rethrow, so the method declares no exceptions.
        try {
            while (true) {
                // Number of animation frames for the current speed setting; only step 2 uses it,
                // to size the money count-down step.
                int steps = framesPerSecond(elapsedTicks);
                switch (action) {
                    // Step 0 validates the chosen item and moves on: to 5 for paint that is
                    // already owned, to 4 for a locked item, to 3 when it costs more than the
                    // player has, otherwise to the yes/no prompt 1.
                    case 0:
                        {
                            int entry;
                            int price;
                            if (buyingCar) {
                                // Each car occupies four ints, so the cursor is shifted left by
                                // two; carCursor 2 gives entry 8 and price carData[11], which is
                                // 26000.
                                entry = carCursor << 2;
                                price = itemTable[entry + 3];
                            } else {
                                if (upgradeIndex == 2) {
                                    int carEntry = currentCar << 2;
                                    // Paint that is already owned skips pricing and goes straight
                                    // to step 5, which applies it for free.
                                    if (isPurchased(itemTable[carEntry + 1], upgradeIndex, paintChoice)) {
                                        action = 5;
                                        continue;
                                    }
                                }
                                entry = offerIndices[hubCursor];
                                if (upgradeIndex == 2) {
                                    // Every paint costs a flat 200, whatever the car or level.
                                    price = 200;
                                } else {
                                    // Price of the next level; with no level bought, upgradeLevel
                                    // is -1 and category 0 reads index 0 (4000), and with level 0
                                    // bought it reads index 1 (6000).
                                    price = costTable[upgradeIndex * 3 + (upgradeLevel + 1)];
                                }
                            }
                            // A car is locked until hasUnlockFlag accepts its id; upgrades follow
                            // upgradeLocked, while paint is never treated as locked.
                            if (buyingCar && !hasUnlockFlag(itemTable[entry + 1]) || !buyingCar && upgradeLocked && upgradeIndex != 2) {
                                // Feedback sounds are played only when channel 0 is idle, so an
                                // ongoing sound is not cut off.
                                if (!StringTable.isSoundPlaying(0)) {
                                    StringTable.playSound(9);
                                }
                                action = 4;
                                continue;
                            }
                            if (!StringTable.isSoundPlaying(0)) {
                                StringTable.playSound(8);
                            }
                            // A price equal to the money available is allowed.
                            action = price > playerMoney ? 3 : 1;
                            continue;
                        }
                    // Step 1 shows the confirmation prompt and sets confirmState; screen 38's "yes"
                    // then calls step 2.
                    case 1:
                        if (buyingCar) {
                            setMessageText(StringTable.getString(321));
                        } else {
                            setMessageText(StringTable.getString(322));
                        }
                        choiceIndex = 1;
                        break;
                    // Step 2 carries out the purchase, shows the success text, runs the unlock
                    // checks and plays the final sound.
                    case 2:
                        {
                            int itemId;
                            int price;
                            if (buyingCar) {
                                int entry = carCursor << 2;
                                itemId = itemTable[entry + 1];
                                price = itemTable[entry + 3];
                                setMessageText(StringTable.getString(318));
                                currentCar = carCursor;
                                // The bought car becomes the current car, and slot 0 of the save
                                // data records it.
                                raceSelection[0] = (byte) carCursor;
                                saveCareer();
                            } else {
                                int entry = offerIndices[hubCursor];
                                itemId = shopItems[entry];
                                price = shopItems[entry + 2];
                                setMessageText(StringTable.getString(319));
                            }
                            // Computed from the displayed amount; for example, with 30000 shown
                            // and a 26000 car, 4000 remains.
                            int remaining = displayedMoney - price;
                            if (buyingCar) {
                                setMoney(remaining);
                                setCarOwned(itemId);
                                buildCarList();
                                // Step for counting the shown money down to the new value
                                moneyStep = moneyAnimSpan / steps;
                                // The target is below the shown value after a purchase, so the
                                // step is negated and the display counts down.
                                if (remaining < displayedMoney) {
                                    moneyStep = -moneyStep;
                                }
                                targetMoney = remaining;
                                saveCareer();
                            } else {
                                switch (upgradeIndex) {
                                    case 2:
                                        {
                                            int left;
                                            // Ownership and funds are checked again, so a repeated
                                            // call charges nothing once the paint is owned; left
                                            // is assigned inside the condition.
                                            if (!isPurchased(currentCar, upgradeIndex, paintChoice) && (left = playerMoney - 200) >= 0) {
                                                setMoney(left);
                                                markPurchased(currentCar, upgradeIndex, paintChoice);
                                                carPaint[currentCar] = paintChoice;
                                                saveCareer();
                                                needsRepaint = true;
                                            }
                                            break;
                                        }
                                    default:
                                        {
                                            int left;
                                            // Levels run from 0 to 2, so nothing is bought once
                                            // level 2 is the highest; the price uses the same
                                            // index as step 0.
                                            if (upgradeLevel < 2 && (left = playerMoney - costTable[upgradeIndex * 3 + (upgradeLevel + 1)]) >= 0) {
                                                setMoney(left);
                                                markPurchased(currentCar, upgradeIndex, upgradeLevel + 1);
                                                applyUpgrade(currentCar, upgradeIndex, upgradeLevel + 1);
                                                saveCareer();
                                                needsRepaint = true;
                                            }
                                            break;
                                        }
                                }
                            }
                            // Each of the 19 unlock conditions is tested, and progress is saved
                            // once afterwards only if at least one changed.
                            boolean changed = false;
                            for (int i = 0; i < 19; i++) {
                                if (checkAchievement(i)) {
                                    changed = true;
                                }
                            }
                            if (changed) {
                                saveCareer();
                            }
                            hubCursor = 0;
                            // Pauses the calling thread for 600 ms before the closing sound.
                            Thread.sleep(600L);
                            StringTable.playSound(7);
                            break;
                        }
                    case 3:
                        setMessageText(StringTable.getString(320));
                        break;
                    case 4:
                        {
                            // Step 4 builds the lock message; the car texts are indexed from
                            // carCursor - 1, so carCursor 0 must not reach this branch.
                            if (buyingCar) {
                                setMessageText(StringTable.getString(419) + " " + StringTable.getString(carLockTextIds[carCursor - 1]));
                                break;
                            }
                            // The message names the next level to unlock; with levels 0 and 1
                            // bought, nextLevel is 2.
                            int nextLevel = highestPurchased(currentCar, upgradeIndex) + 1;
                            setMessageText(StringTable.getString(420) + " " + StringTable.getString(upgradeLockTextIds[upgradeIndex][nextLevel]));
                            break;
                        }
                    case 5:
                        // Step 5 applies paint that was already bought, with no charge, and saves
                        // the choice.
                        if (!buyingCar) {
                            setMessageText(StringTable.getString(430));
                            carPaint[currentCar] = paintChoice;
                            saveCareer();
                        }
                        break;
                    default:
                        break;
                }
                // Whichever step ended the loop is recorded, and needsRepaint makes the next paint
                // show its message.
                dialogType = action;
                needsRepaint = true;
                return;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Collects the priced cars that are not owned yet.
    private static void buildCarList() {
        // Stores carData offsets (multiples of four), not car ids. Cars with price 0 are skipped;
        // if car id 1 is owned, the list becomes offsets 8, 12 and 16.
        int[] found = new int[itemTable.length / 4];
        int count = 0;
        for (int entry = 0; entry < itemTable.length; entry += 4) {
            if (itemTable[entry + 3] > 0 && !isCarOwned(itemTable[entry + 1])) {
                found[count++] = entry;
            }
        }
        availableItems = new int[count];
        System.arraycopy(found, 0, availableItems, 0, count);
    }

    // Frames in one second at the given frame time in ms, at least 1.
    private static int framesPerSecond(int frameMs) {
        return frameMs > 0 && frameMs < 1000 ? 1000 / frameMs : 1;
    }

    // Formats a value in hundredths as "x.yy".
    private static String formatDecimal(int value) {
        // Values below 100, including zero and negatives, produce an empty string.
        if (value / 100 <= 0) {
            return "";
        }
        // A single-digit fraction is padded with a zero: 1234 gives "12.34" and 1205 gives
        // "12.05".
        int fraction = value % 100;
        String prefix = "";
        String digits;
        if (fraction / 10 > 0) {
            digits = prefix + fraction;
        } else {
            digits = prefix + "0" + fraction;
        }
        return value / 100 + "." + digits;
    }

    /**
     * Draws four stats in two columns of two rows. Each car's stats take 11 ints starting at car *
     * 11, and statOrder maps each row to a stat slot. Slot 4 is shown in hundredths through
     * formatDecimal. In state 50 a row shows the value after the next upgrade; in other states it
     * compares with the car under carCursor.
     */
    private static void drawCarStats(int car) {
        int x = 2;
        int arrowX = 50;
        int y = 88;
        buffG.setColor(16777215);
        buffG.fillRect(0, 85, 128, 1);
        int base = car * 11;
        for (int stat = 0; stat < 4; stat++) {
            // After the first two rows the layout moves to a second column 79 pixels to the right
            // and starts again at the top.
            if (stat != 0 && stat % 2 == 0) {
                x += 79;
                arrowX = x + 15;
                y = 88;
            }
            textFonts[0].setPalette(1);
            fontSprites[0].drawString(g, StringTable.getString(statLabelIds[stat]), x, y, 20);
            textFonts[0].setPalette(0);
            String valueText = "" + carStats[base + statOrder[stat]];
            if (statOrder[stat] == 4) {
                valueText = formatDecimal(carStats[base + statOrder[stat]]);
            }
            String unitText = " ";
            if (statOrder[stat] <= 4) {
                unitText += StringTable.getString(statUnitIds[stat]);
            }
            fontSprites[0].drawString(g, valueText + unitText, x, y + 8, 20);
            if (screenId == 50) {
                int upgraded;
                // Also stores the highest bought level in upgradeLevel. The effect index packs
                // eight values per level and two per stat, plus the category: level 1, stat 2,
                // category 1 gives 8 + 4 + 1 = 13. A preview is shown only if a next level exists
                // and it changes the stat.
                if ((upgradeLevel = highestPurchased(car, upgradeIndex)) < 2
                        && (upgraded = upgradeEffects[car][(upgradeLevel + 1 << 3) + (stat << 1) + upgradeIndex] + carStats[base + statOrder[stat]]) != carStats[base + statOrder[stat]]) {
                    int arrow = upgraded > carStats[base + statOrder[stat]] ? 36 : 38;
                    uiSprites[5].drawFrame(buffG, arrow, arrowX, y + 8);
                    String upgradedText = "" + upgraded;
                    if (statOrder[stat] == 4) {
                        upgradedText = formatDecimal(upgraded);
                    }
                    textFonts[0].setPalette(2);
                    fontSprites[0].drawString(g, upgradedText, arrowX + 6, y + 8, 20);
                }
            } else if (carCursor != currentCar) {
                int otherBase = carCursor * 11;
                int difference;
                if ((difference = carStats[otherBase + statOrder[stat]] - carStats[base + statOrder[stat]]) != 0) {
                    int arrow;
                    int style;
                    // For slot 4 the styles are swapped: a lower value gets style 2, the style an
                    // increase gets in the other slots.
                    if (difference > 0) {
                        if (statOrder[stat] == 4) {
                            arrow = 37;
                            style = 3;
                        } else {
                            arrow = 36;
                            style = 2;
                        }
                    } else if (statOrder[stat] == 4) {
                        arrow = 38;
                        style = 2;
                    } else {
                        arrow = 39;
                        style = 3;
                    }
                    uiSprites[5].drawFrame(buffG, arrow, arrowX, y + 8);
                    String otherText = "" + carStats[otherBase + statOrder[stat]];
                    if (statOrder[stat] == 4) {
                        otherText = formatDecimal(carStats[otherBase + statOrder[stat]]);
                    }
                    textFonts[0].setPalette(style);
                    fontSprites[0].drawString(g, otherText, arrowX + 6, y + 8, 20);
                }
            }
            y += 16;
        }
    }

    /**
     * Allocates the paint array on first use, then sets all five cars back to paint 0.
     */
    private static void resetPaint() {
        if (carPaint == null) {
            carPaint = new int[5];
        }
        carPaint[0] = 0;
        carPaint[1] = 0;
        carPaint[2] = 0;
        carPaint[3] = 0;
        carPaint[4] = 0;
    }

    /**
     * Adds the four stat changes of the given level and category to the stats block that starts at
     * car * 11.
     */
    private static void applyUpgrade(int car, int category, int level) {
        int base = car * 11;
        for (int stat = 0; stat < 4; stat++) {
            int effect = upgradeEffects[car][(level << 3) + (stat << 1) + category];
            carStats[base + statOrder[stat]] += effect;
        }
    }

    private static void markPurchased(int car, int category, int level) {
        // Sets one bit per level; level 2 ORs in 4, and marking the same level twice changes
        // nothing.
        purchasedUpgrades[car][category] |= 1 << level;
    }

    private static boolean isPurchased(int car, int category, int level) {
        if ((purchasedUpgrades[car][category] & 1 << level) != 0) {
            return true;
        }
        return false;
    }

    // Highest level bought in a row from the first, or -1 if none.
    private static int highestPurchased(int car, int category) {
        int level = -1;
        // Stops at the first gap, so with only bits 0 and 2 set the result is 0.
        for (int i = 0; i < 3 && isPurchased(car, category, i); i++) {
            level++;
        }
        return level;
    }

    private static void drawPrice(int amount) {
        uiSprites[7].drawFrame(buffG, 21, 0, 48, 0);
        uiSprites[7].drawFrame(buffG, 17, 1, 50, 0);
        // formatThousands writes the amount into the shared textBuffer, using a comma as separator.
        formatThousands(amount, ',');
        textFonts[0].setPalette(1);
        textFonts[0].drawString(buffG, textBuffer.toString(), 10, 54, 6);
    }

    /**
     * The bar's visible width grows by 10 pixels for each bought level, counted whether or not the
     * levels are contiguous. A clip rectangle reveals that much of the bar frame, and the clip is
     * then reset to the full 128 by 128 screen.
     */
    private static void drawUpgradeBar(int category, int x, int row, boolean highlighted) {
        int width = 0;
        for (int level = 0; level < 3; level++) {
            if (isPurchased(currentCar, category, level)) {
                width += 10;
            }
        }
        buffG.setClip(x - 17, 37, width, 8);
        if (highlighted) {
            uiSprites[8].drawFrame(buffG, 10, x, 37, 0);
        } else {
            uiSprites[8].drawFrame(buffG, 9, x, 37, 0);
        }
        buffG.setClip(0, 0, 128, 128);
    }

    /**
     * Draws the marker and returns true only when the current car's highest level meets what the
     * current tier asks for. Category 0 needs level 0 at tier 2, level 1 at tier 3 and level 2 at
     * the top tier. Category 1 needs levels 0, 1 and 2 at tiers 1, 2 and 3. Category 2 never gets
     * a marker.
     */
    private static boolean drawUpgradeMarker(int category, int x, int y) {
        switch (category) {
            case 0:
                {
                    int tier = countOpenGroups();
                    int level = highestPurchased(currentCar, category);
                    if (tier == 2 && level < 0) {
                        return false;
                    }
                    if (tier == 3 && level < 1) {
                        return false;
                    }
                    if (allEventsDone() && level < 2) {
                        return false;
                    }
                    break;
                }
            case 1:
                {
                    int tier = countOpenGroups();
                    int level = highestPurchased(currentCar, category);
                    if (tier == 1 && level < 0) {
                        return false;
                    }
                    if (tier == 2 && level < 1) {
                        return false;
                    }
                    if (tier == 3 && level < 2) {
                        return false;
                    }
                    break;
                }
            case 2:
                return false;
            default:
                break;
        }
        uiSprites[7].drawFrame(buffG, 18, x, 20);
        return true;
    }

    // Race setup menu: 0 opens it, 1 handles a key, 2 paints it, 3 closes it.
    private static void raceSetupMenu(int event) {
        if (event == 0) {
            menuCursor = 0;
            setupChoices = new int[2];
            for (int i = 0; i < 2; i++) {
                setupChoices[i] = 0;
            }
            modeCount = 1;
            // Counts one mode plus each of unlock ids 1 and 2 in group 0, stopping at the first
            // one that is locked; if only id 1 is unlocked, modeCount is 2.
            for (int i = 1; i < 3 && isEventDone(0, i); i++) {
                modeCount++;
            }
            optionCount = modeCount;
            beginOffscreen();
            clearBuffer();
            drawHeading(3, 18);
            drawSoftKeys(true, true);
            endOffscreen();
            needsRepaint = true;
        }
        if (event == 3) {
            setupChoices = null;
        }
        if (event == 1) {
            // The pressed flags are cleared first, so each flag covers only the key read here.
            int key = findFirstReleasedSlot();
            leftPressed = false;
            rightPressed = false;
            upPressed = false;
            downPressed = false;
            if (modeCount <= 1) {
                setupChoices[1] = setupChoices[0];
            }
            // Row 0 always offers three choices, while row 1 offers only the unlocked modes.
            if (menuCursor == 0) {
                optionCount = 3;
            } else {
                optionCount = modeCount;
            }
            // Key 3 moves up, 9 moves down, 5 selects the previous choice and 7 the next. Any
            // other key confirms if it is 13 or 6 or if key state 13 is negative; otherwise a
            // negative key state 14 triggers the error sound and hint 12.
            if (key != 3 && key != 3) {
                if (key != 9 && key != 9) {
                    if (key != 5 && key != 5) {
                        if (key != 7 && key != 7) {
                            if (keyState[13] >= 0 && key != 13 && key != 6 && key != 6) {
                                if (keyState[14] < 0) {
                                    if (!StringTable.isSoundPlaying(0)) {
                                        StringTable.playSound(9);
                                    }
                                    changeScreen(12);
                                }
                            } else {
                                if (!StringTable.isSoundPlaying(0)) {
                                    StringTable.playSound(8);
                                }
                                selectedTrack = setupChoices[0];
                                raceSelection[0] = (byte) currentCar;
                                quickRace = true;
                                // Mode 2 is stored as game mode 4.
                                if ((gameMode = setupChoices[1]) == 2) {
                                    gameMode = 4;
                                }
                                if (gameMode == 1) {
                                    // In mode 1 the time limit comes from gameParams[28], scaled
                                    // by 1000 (seconds to milliseconds), and the column depends on
                                    // the chosen track's text id; id 341 reads column 2.
                                    switch (optionTextIds[0][setupChoices[0]]) {
                                        case 341:
                                            timeLimit = checkpointTable[28][2] * 1000;
                                            break;
                                        case 342:
                                            timeLimit = checkpointTable[28][1] * 1000;
                                            break;
                                        case 343:
                                            timeLimit = checkpointTable[28][0] * 1000;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                pendingWin = false;
                                setState(39);
                            }
                        } else if (optionCount >= 2) {
                            // Wraps forward; with three choices, 2 goes to 0.
                            int next = (setupChoices[menuCursor] + 1) % optionCount;
                            setupChoices[menuCursor] = next;
                            rightPressed = true;
                            needsRepaint = true;
                        }
                    } else if (optionCount >= 2) {
                        // Adds optionCount before the modulo so the result stays non-negative;
                        // with three choices, 0 goes to 2.
                        int previous = (setupChoices[menuCursor] - 1 + optionCount) % optionCount;
                        setupChoices[menuCursor] = previous;
                        leftPressed = true;
                        needsRepaint = true;
                    }
                } else {
                    // With only two rows, down works only from row 0, and up works only from row
                    // 1; at the edge the method returns without setting any flag.
                    if (menuCursor >= 1) {
                        return;
                    }
                    menuCursor = (menuCursor + 1) % 2;
                    downPressed = true;
                }
            } else {
                if (menuCursor <= 0) {
                    return;
                }
                menuCursor = (menuCursor - 1 + 2) % 2;
                upPressed = true;
            }
        }
        if (event == 2) {
            // Redraws only after a change or when a full repaint is pending; the non-short-circuit
            // operator gives the same result here.
            if (needsRepaint | dirty) {
                drawOffscreen();
                if (menuCursor > 0) {
                    uiSprites[5].drawFrame(g, 4, 38, 29, 0);
                }
                if (menuCursor < 1) {
                    uiSprites[5].drawFrame(g, 6, 28, 102, 0);
                }
                int x = 54;
                int y = 48;
                for (int row = 0; row < 2; row++) {
                    if (row == menuCursor) {
                        // Row frames start at 24 + row * 2, and the highlighted version of each is
                        // the next frame.
                        uiSprites[5].drawFrame(g, 24 + (row << 1) + 1, x, y, 0);
                        if (optionCount >= 2) {
                            if (leftPressed) {
                                uiSprites[5].drawFrame(g, 1, x - 42, y, 0);
                            } else {
                                uiSprites[5].drawFrame(g, 0, x - 42, y, 0);
                            }
                            if (rightPressed) {
                                uiSprites[5].drawFrame(g, 3, x + 42 + 26, y, 0);
                            } else {
                                uiSprites[5].drawFrame(g, 2, x + 42 + 26, y, 0);
                            }
                        }
                    } else {
                        uiSprites[5].drawFrame(g, 24 + (row << 1), x, y, 0);
                    }
                    textFonts[0].setPalette(0);
                    textFonts[0].drawString(buffG, StringTable.getString(optionTextIds[row][setupChoices[row]]), x, y, 6);
                    // Each following row is drawn 5 pixels further left and 36 pixels lower.
                    x -= 5;
                    y += 36;
                }
                needsRepaint = false;
            }
            // While any pressed flag is set, every paint redraws the whole menu, until the next
            // key event clears the flags.
            if (leftPressed || rightPressed || upPressed || downPressed) {
                needsRepaint = true;
            }
            // The pressed up and down arrows are drawn over the normal ones after the full redraw.
            if (upPressed) {
                uiSprites[5].drawFrame(g, 5, 38, 29, 0);
            }
            if (downPressed) {
                uiSprites[5].drawFrame(g, 7, 28, 102, 0);
            }
        }
    }

    /*
     * Runs several menu screens of the game on a 128-pixel-square canvas: stage selection in a paged
     * grid of three entries per row, a per-row panel list of best times, name entry on an on-screen
     * keyboard, a blinking level-title view, and a checker that grants achievement bits. Each screen
     * handler takes a phase argument: 0 builds the static backdrop between beginOffscreen and endOffscreen,
     * 1 reads keyState and changes state or calls changeScreen, and 2 repaints when needsRepaint or dirty
     * is set. All state is static and shared, so the handlers and the draw helpers talk through fields
     * such as careerRow, careerCol, needsRepaint and eventTable.
     */


    /**
     * Tests one achievement id and returns true only if it was not already earned and its
     * condition now holds; when it holds, bit id of achievementBits is also set. Ids 0..18 are handled;
     * any other id falls through the switch and returns false.
     */
    private static boolean checkAchievement(int id) {
        // An id that hasAchievement already reports is never re-checked, so the method returns false for
        // it even if the condition still holds.
        if (GameCanvas.hasAchievement(id)) {
            return false;
        }
        boolean achieved = false;
        switch (id) {
            case 0: {
                achieved = GameCanvas.isEventDone(0, 0);
                break;
            }
            case 1: {
                // Cases 1 and 4 succeed as soon as any of indices 1..4 passes the test; index 0 is
                // skipped.
                for (int i = 1; i < 5; ++i) {
                    if (!GameCanvas.hasUnlockFlag(i)) continue;
                    achieved = true;
                    break;
                }
                break;
            }
            case 2: {
                achieved = GameCanvas.isGroupOpen(1);
                break;
            }
            case 3: {
                achieved = Car.boostCount >= 3;
                break;
            }
            case 4: {
                for (int i = 1; i < 5; ++i) {
                    if (!GameCanvas.isCarOwned(i)) continue;
                    achieved = true;
                    break;
                }
                break;
            }
            case 5: {
                int count = 0;
                // The loop header stops at the first row whose flag is unset, so later rows never
                // count; 4 qualifying rows means rows 0 to 3 all passed. Each row counts at most
                // once thanks to the inner break, e.g. a row with two marked type-1 entries still
                // adds 1.
                for (int i = 0; i < 4 && GameCanvas.isGroupOpen(i); ++i) {
                    for (int j = 0; j < 3; ++j) {
                        if (GameCanvas.eventTable[7 * (i * 3 + j) + 2] != 1 || !GameCanvas.isEventDone(i, j)) continue;
                        ++count;
                        break;
                    }
                }
                achieved = count >= 4;
                break;
            }
            case 6: {
                // The outer loop stops at the first index that isCarOwned rejects; the inner loop
                // looks at both j = 0 and j = 1 and the first passing pair ends both loops.
                for (int i = 0; i < 5 && GameCanvas.isCarOwned(i); ++i) {
                    for (int j = 0; j < 2; ++j) {
                        if (GameCanvas.highestPurchased(i, j) < 0) continue;
                        achieved = true;
                        break;
                    }
                    if (!achieved) continue;
                    break;
                }
                break;
            }
            case 7: {
                achieved = GameCanvas.playerMoney >= 50000;
                break;
            }
            case 8: {
                int count = 0;
                for (int i = 0; i < 4 && GameCanvas.isGroupOpen(i); ++i) {
                    for (int j = 0; j < 3; ++j) {
                        if (GameCanvas.eventTable[7 * (i * 3 + j) + 2] != 2 || !GameCanvas.isEventDone(i, j)) continue;
                        ++count;
                        break;
                    }
                }
                achieved = count >= 4;
                break;
            }
            case 9: {
                achieved = GameCanvas.isGroupOpen(3);
                break;
            }
            case 10: {
                int count = 0;
                for (int i = 0; i < 4 && GameCanvas.isGroupOpen(i); ++i) {
                    for (int j = 0; j < 3; ++j) {
                        if (GameCanvas.eventTable[7 * (i * 3 + j) + 2] != 0 || !GameCanvas.isEventDone(i, j)) continue;
                        ++count;
                        break;
                    }
                }
                achieved = count >= 4;
                break;
            }
            case 11: {
                achieved = GameCanvas.playerMoney >= 100000;
                break;
            }
            case 12: {
                achieved = GameCanvas.isGroupOpen(2);
                break;
            }
            case 13: {
                // Unlike case 6, indices that fail isCarOwned are skipped rather than ending the
                // search, and the count threshold is 2.
                for (int i = 0; i < 5; ++i) {
                    if (!GameCanvas.isCarOwned(i)) continue;
                    for (int j = 0; j < 2; ++j) {
                        if (GameCanvas.highestPurchased(i, j) < 2) continue;
                        achieved = true;
                        break;
                    }
                    if (!achieved) continue;
                    break;
                }
                break;
            }
            case 14: {
                achieved = GameCanvas.isEventDone(0, 2);
                break;
            }
            case 15: {
                achieved = GameCanvas.isEventDone(0, 1);
                break;
            }
            case 16: {
                achieved = GameCanvas.allEventsDone();
                break;
            }
            case 17: {
                achieved = GameCanvas.allEventsDone();
                break;
            }
            case 18: {
                achieved = true;
                // Starts true and is cleared by the first index 1..4 that is not done, so all four
                // must pass.
                for (int i = 1; i < 5; ++i) {
                    if (GameCanvas.isCarOwned(i)) continue;
                    achieved = false;
                    break;
                }
                break;
            }
        }
        if (achieved) {
            int bit = id;
            if (!GameCanvas.hasAchievement(id)) {
                // Ids stay at 18 or less, so the shifted bit always fits in the int.
                achievementBits |= 1 << bit;
            }
        }
        return achieved;
    }

    /**
     * Maps achievement ids 0..18 to the consecutive text ids 376..394, i.e. 376 + index; any other
     * index yields 0.
     */
    private static int achievementTextId(int index) {
        switch (index) {
            case 0: {
                return 376;
            }
            case 1: {
                return 377;
            }
            case 2: {
                return 378;
            }
            case 3: {
                return 379;
            }
            case 4: {
                return 380;
            }
            case 5: {
                return 381;
            }
            case 6: {
                return 382;
            }
            case 7: {
                return 383;
            }
            case 8: {
                return 384;
            }
            case 9: {
                return 385;
            }
            case 10: {
                return 386;
            }
            case 11: {
                return 387;
            }
            case 12: {
                return 388;
            }
            case 13: {
                return 389;
            }
            case 14: {
                return 390;
            }
            case 15: {
                return 391;
            }
            case 16: {
                return 392;
            }
            case 17: {
                return 393;
            }
            case 18: {
                return 394;
            }
        }
        return 0;
    }

    /**
     * Stage-selection screen, driven by phase n. Phase 0 loads missing sprites and computes the
     * page range, phase 1 moves the selection or starts the chosen entry, and phase 2 draws
     * arrows, the page counter and the current row.
     */
    private static void eventGridScreen(int n) {
        if (n == 0) {
            // Without demoOffered the screen switches straight to level 58 and builds nothing.
            if (!demoOffered) {
                GameCanvas.changeScreen(58);
                return;
            }
            // Sprites are loaded only while their slot is null, each inside its own
            // openArchive/closeArchive pair, so re-entering the screen reuses them.
            if (GameCanvas.uiSprites[7] == null) {
                StringTable.open("/11");
                GameCanvas.uiSprites[7] = loadSprite(7, true);
                StringTable.close();
            }
            if (GameCanvas.fontSprites[0] == null) {
                StringTable.open("/9");
                GameCanvas.loadFont(0);
                StringTable.close();
            }
            // The two one-shot flags shift the starting selection: eventUnlocked moves one column
            // right, cupCompleted moves one row down and back to column 0. Both are cleared right
            // after so they apply only once.
            if (GameCanvas.eventUnlocked) {
                ++careerCol;
            }
            if (GameCanvas.cupCompleted) {
                ++careerRow;
                careerCol = 0;
            }
            GameCanvas.eventUnlocked = false;
            GameCanvas.cupCompleted = false;
            pageIndex = careerRow;
            eventCount = GameCanvas.eventTable.length / 7;
            // With 84 table ints there are 12 entries and 4 pages; with 77 ints, 11 entries give
            // 11 / 3 - 1 = 2.
            pageCount = eventCount / 3 + (eventCount % 3 == 0 ? 0 : -1);
            GameCanvas.beginOffscreen();
            GameCanvas.clearBuffer();
            GameCanvas.drawLogo();
            GameCanvas.textFonts[0].setPalette(0);
            GameCanvas.uiSprites[7].prepareFrame(16);
            int frameHeight = GameCanvas.uiSprites[7].frameHeight(16);
            int spacing = frameHeight + 5;
            int totalWidth = frameHeight * 3 + 10;
            for (int col = 0; col < 3; ++col) {
                // Spreads three frames around 75: with a frame height of 20, spacing is 25 and
                // half the total width is 35, giving 40, 65 and 90. drawStageRow uses the same
                // formula so its text lines up.
                int localX = 75 + col % 3 * spacing - (totalWidth >> 1);
                GameCanvas.uiSprites[7].drawFrame(buffG, 16, 64, localX, 0);
            }
            GameCanvas.endOffscreen();
            needsRepaint = true;
        }
        if (n == 1) {
            int key = GameCanvas.findFirstReleasedSlot();
            // Cleared every input pass so each arrow highlight lasts only the frame of its key
            // press.
            leftPressed = false;
            rightPressed = false;
            upPressed = false;
            downPressed = false;
            // Keys 3 and 9 move the column within 0..2, keys 5 and 7 change page and reset the
            // column to 0, and each move sets the matching arrow flag.
            if (key == 3 || key == 3) {
                if (careerCol > 0) {
                    --careerCol;
                    upPressed = true;
                }
            } else if (key == 9 || key == 9) {
                if (careerCol < 2) {
                    ++careerCol;
                    downPressed = true;
                }
            } else if (key == 5 || key == 5) {
                if (pageIndex > 0) {
                    careerRow = --pageIndex;
                    careerCol = 0;
                    leftPressed = true;
                }
            } else if (key == 7 || key == 7) {
                if (pageIndex < pageCount - 1) {
                    careerRow = ++pageIndex;
                    careerCol = 0;
                    rightPressed = true;
                }
            } else if ((keyState[13] < 0 || key == 13 || key == 6 || key == 6) && GameCanvas.isEventOpen(careerRow, careerCol)) {
                if (!StringTable.isSoundPlaying(0)) {
                    StringTable.playSound(8);
                }
                int row = careerRow;
                int col = careerCol;
                if (GameCanvas.isEventNew(row, col)) {
                    seenEventBits |= 1 << row * 3 + col;
                }
                GameCanvas.loadSelectedEvent();
                pendingWin = false;
                GameCanvas.raceSelection[0] = (byte)currentCar;
                GameCanvas.changeScreen(28);
                GameCanvas.saveCareer();
            } else if (keyState[14] < 0) {
                if (!StringTable.isSoundPlaying(0)) {
                    StringTable.playSound(9);
                }
                careerRow = 0;
                GameCanvas.changeScreen(37);
            }
        }
        // The pipe evaluates both flags but the outcome matches an ordinary or: redraw if either
        // is set.
        if (n == 2 && (needsRepaint | dirty)) {
            GameCanvas.drawOffscreen();
            // Plain arrow frames 0 and 2 appear only when there is a page in that direction.
            if (pageIndex > 0) {
                GameCanvas.uiSprites[5].drawFrame(g, 0, 6, 64, 0);
            }
            if (pageIndex < pageCount - 1) {
                GameCanvas.uiSprites[5].drawFrame(g, 2, 122, 64, 0);
            }
            // One-based counter, e.g. "1/4" on the first of four pages.
            String strColumn = "" + (pageIndex + 1) + "/" + pageCount;
            GameCanvas.textFonts[0].setPalette(1);
            GameCanvas.textFonts[0].drawString(buffG, strColumn, 64, 7, 3);
            GameCanvas.drawStageRow();
            GameCanvas.drawSoftKeys(GameCanvas.isEventOpen(careerRow, careerCol), true);
            needsRepaint = false;
        }
        if (n == 2) {
            // The pressed arrow frames 1 and 3 are drawn on top this frame, and needsRepaint makes
            // the next frame redraw the plain arrows, which ends the highlight.
            if (leftPressed || rightPressed || upPressed || downPressed) {
                needsRepaint = true;
            }
            if (leftPressed) {
                GameCanvas.uiSprites[5].drawFrame(g, 1, 6, 64, 0);
            }
            if (rightPressed) {
                GameCanvas.uiSprites[5].drawFrame(g, 3, 122, 64, 0);
            }
        }
    }

    /**
     * Draws the current row: its title from the first entry's text id, then for each of the three
     * entries a highlight under the selected one, an icon label, a type label, and either a
     * frame-18 overlay or a "NEW" tag.
     */
    private static void drawStageRow() {
        GameCanvas.uiSprites[7].prepareFrame(16);
        int frameHeight = GameCanvas.uiSprites[7].frameHeight(16);
        int spacing = frameHeight + 5;
        int totalWidth = frameHeight * 3 + 10;
        // each stage entry takes 7 ints: [1] icon, [2] type, [6] title text id
        int rowStart = 7 * (3 * careerRow);
        int levelId = GameCanvas.eventTable[rowStart + 6];
        GameCanvas.textFonts[0].setPalette(1);
        GameCanvas.textFonts[0].drawString(g, StringTable.getString(levelId), 64, 19, 3);
        for (int col = 0; col < 3; ++col) {
            int eventOffset = 7 * (3 * careerRow + col);
            int tmpX = 75 + col % 3 * spacing - (totalWidth >> 1);
            int iconId = GameCanvas.eventTable[eventOffset + 1];
            int typeId = 343;
            if (col == careerCol) {
                GameCanvas.uiSprites[7].drawFrame(buffG, 15, 64, tmpX, 0);
            }
            // Icon values 4, 5 and 1 choose their own text ids; every other value, including 0,
            // uses 361.
            if (iconId == 4) {
                iconId = 363;
            } else if (iconId == 5) {
                iconId = 362;
            } else if (iconId == 1) {
                iconId = 364;
            } else {
                iconId = 361;
            }
            GameCanvas.textFonts[0].setPalette(0);
            GameCanvas.fontSprites[0].drawString(g, StringTable.getString(iconId), 64, tmpX + 6, 3);
            // Type values 0, 1 and 2 choose text ids; any other value keeps the default 343.
            switch (GameCanvas.eventTable[eventOffset + 2]) {
                case 0: {
                    typeId = 342;
                    break;
                }
                case 1: {
                    typeId = 343;
                    break;
                }
                case 2: {
                    typeId = 341;
                    break;
                }
            }
            GameCanvas.textFonts[0].setPalette(0);
            GameCanvas.fontSprites[0].drawString(g, StringTable.getString(typeId), 64, tmpX + 18, 3);
            // Entries that isEventOpen rejects get the overlay and never the "NEW" tag; "NEW"
            // appears only for entries that both isEventOpen and isEventNew accept.
            if (!GameCanvas.isEventOpen(careerRow, col)) {
                GameCanvas.uiSprites[7].drawFrame(g, 18, 64, tmpX + (frameHeight >> 1), 0);
                continue;
            }
            if (!GameCanvas.isEventNew(careerRow, col)) continue;
            GameCanvas.textFonts[0].setPalette(1);
            GameCanvas.fontSprites[0].drawString(g, "NEW", 105, tmpX + 12, 3);
        }
    }

    /**
     * Draws three stacked panels for row recordPage, one per entry, each with its icon and type
     * labels and a best time or "..." placeholder.
     */
    private static void drawRecordPage() {
        // Panels are 25 high and 29 apart, starting at y = 35, 64 and 93, each with a 10-high
        // strip drawn over its top.
        int rowY = 35;
        for (int i = 0; i < 3; ++i) {
            int y = rowY;
            g.setColor(1710617);
            GameCanvas.fillClipRect(3, y, 122, 25);
            g.setColor(0);
            GameCanvas.fillClipRect(3, y, 122, 10);
            int col = i;
            int eventOffset = 7 * (3 * recordPage + col);
            int iconId = GameCanvas.eventTable[eventOffset + 1];
            int typeId = 343;
            if (iconId == 4) {
                iconId = 363;
            } else if (iconId == 5) {
                iconId = 362;
            } else if (iconId == 1) {
                iconId = 364;
            } else {
                iconId = 361;
            }
            GameCanvas.textFonts[0].setPalette(1);
            GameCanvas.fontSprites[0].drawString(g, StringTable.getString(iconId), 96, y + 4, 3);
            switch (GameCanvas.eventTable[eventOffset + 2]) {
                case 0: {
                    typeId = 342;
                    break;
                }
                case 1: {
                    typeId = 343;
                    break;
                }
                case 2: {
                    typeId = 341;
                    break;
                }
            }
            GameCanvas.textFonts[0].setPalette(1);
            GameCanvas.fontSprites[0].drawString(g, StringTable.getString(typeId), 5, y + 4, 6);
            GameCanvas.textFonts[0].setPalette(1);
            GameCanvas.fontSprites[0].drawString(g, StringTable.getString(398), 5, y + 18, 6);
            // A time is shown only when the entry passes isEventOpen and its stored time is
            // positive.
            if (GameCanvas.isEventOpen(recordPage, col) && bestLapTimes[3 * recordPage + col] > 0) {
                GameCanvas.textFonts[0].setPalette(3);
                GameCanvas.drawTime(bestLapTimes[3 * recordPage + col], 0, 77, y + 18, 6, false, 0);
            } else {
                GameCanvas.textFonts[0].setPalette(3);
                GameCanvas.fontSprites[0].drawString(g, "...", 92, y + 18, 6);
            }
            rowY += 29;
        }
    }

    /**
     * Name-entry screen, driven by phase n. Phase 0 resets the text and cursor and draws the fixed
     * frames and keyboard, phase 1 moves the cursor and edits or accepts the name, and phase 2
     * redraws the cursor box, text and soft keys.
     */
    private static void handleNameEntry(int n) {
        int letterIndex;
        if (n == 0) {
            inputText = "";
            keyIndex = 0;
            cursorBoxX = 28;
            cursorBoxY = 45;
            keyColumn = 0;
            keyRow = 0;
            GameCanvas.beginOffscreen();
            GameCanvas.clearBuffer();
            buffG.setColor(8490865);
            GameCanvas.drawRectangle(14, 3, 100, 14);
            GameCanvas.fontSprites[0].setPalette(1);
            GameCanvas.fontSprites[0].drawString(g, StringTable.getString(438), 64, 10, 3);
            GameCanvas.drawRectangle(14, 21, 100, 14);
            GameCanvas.drawRectangle(14, 43, 100, 65);
            int cellX = 0;
            int cellY = 0;
            GameCanvas.fontSprites[0].setPalette(0);
            // on-screen keyboard, six keys per row
            for (int i = 0; i < keyboardChars.length; ++i) {
                String str = "" + keyboardChars[i];
                // Wraps after six keys: key 7 lands at cellX 1, cellY 1, drawn at (46, 63).
                if (cellX >= 6) {
                    cellX = 0;
                    ++cellY;
                }
                int letterX = 34 + cellX * 12;
                int letterY = 51 + cellY * 12;
                // Space and newline have no glyph in the font, so they get sprite frames 41 and 40
                // instead of text.
                if (keyboardChars[i] == ' ') {
                    GameCanvas.uiSprites[5].drawFrame(g, 41, letterX, letterY, 0);
                } else if (keyboardChars[i] == '\n') {
                    GameCanvas.uiSprites[5].drawFrame(g, 40, letterX, letterY, 0);
                } else {
                    GameCanvas.fontSprites[0].drawString(g, str, letterX, letterY, 3);
                }
                ++cellX;
            }
            GameCanvas.endOffscreen();
            needsRepaint = true;
        }
        if (n == 1) {
            if (keyState[13] < 0) {
                // Confirm with an empty name returns from the whole phase, so back and cursor keys
                // pressed in the same frame are ignored.
                if (inputText.length() <= 0) return;
                if (!StringTable.isSoundPlaying(0)) {
                    StringTable.playSound(8);
                }
                tutorialActive = true;
                playerName = inputText;
                aiState = 0;
                aiTarget = 0;
                aiTimer = 0;
                // The starting careerStage and lastStage depend on showShopFirst: 3 without a saved
                // name, 2 with one.
                if (!showShopFirst) {
                    careerStage = 3;
                    lastStage = 3;
                } else {
                    careerStage = 2;
                    lastStage = 2;
                }
                GameCanvas.saveCareer();
                GameCanvas.changeScreen(41);
            }
            if (keyState[14] < 0) {
                if (!StringTable.isSoundPlaying(0)) {
                    StringTable.playSound(9);
                }
                GameCanvas.resetMenu(0);
                GameCanvas.changeScreen(12);
            }
            // Each move keeps the cursor fields in step: left or right changes keyIndex by 1 and
            // the box by 12 pixels, up or down changes keyIndex by 6 and the box by 12. For
            // example, keyColumn = 2 and keyRow = 1 gives keyIndex 8 and a box at (52, 57).
            if ((keyState[7] < 0 || keyState[7] < 0) && keyColumn < 5) {
                ++keyColumn;
                ++keyIndex;
                cursorBoxX += 12;
                needsRepaint = true;
            }
            if ((keyState[5] < 0 || keyState[5] < 0) && keyColumn > 0) {
                --keyColumn;
                --keyIndex;
                cursorBoxX -= 12;
                needsRepaint = true;
            }
            // Rows are capped at 4 and columns at 5, so keyIndex stays within 0..29.
            if ((keyState[9] < 0 || keyState[9] < 0) && keyRow < 4) {
                ++keyRow;
                keyIndex += 6;
                cursorBoxY += 12;
                needsRepaint = true;
            }
            if ((keyState[3] < 0 || keyState[3] < 0) && keyRow > 0) {
                --keyRow;
                keyIndex -= 6;
                cursorBoxY -= 12;
                needsRepaint = true;
            }
            if (keyState[6] < 0 || keyState[6] < 0) {
                // Letters are appended only for indices 0..28 and only while the name is shorter
                // than 8 characters.
                if (inputText.length() < 8 && keyIndex <= 28) {
                    inputText = inputText + keyboardChars[keyIndex];
                }
                // key 29 deletes the last letter
                if (inputText.length() > 0 && keyIndex == 29) {
                    letterIndex = inputText.length() - 1;
                    // The shared textBuffer is emptied first so earlier contents do not leak into
                    // the rebuilt name.
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(inputText);
                    textBuffer.deleteCharAt(letterIndex);
                    inputText = "" + textBuffer.toString();
                }
                needsRepaint = true;
            }
        }
        // The backdrop is restored first so the old cursor box disappears before the new one is
        // drawn.
        if (n == 2 && (needsRepaint | dirty)) {
            GameCanvas.drawOffscreen();
            buffG.setColor(8490865);
            GameCanvas.drawRectangle(cursorBoxX, cursorBoxY, 12, 12);
            GameCanvas.fontSprites[0].drawString(g, inputText, 64, 28, 3);
            GameCanvas.drawSoftKeys(inputText.length() > 0, true);
            needsRepaint = false;
        }
    }

    /**
     * Clears the middle band, from y 25 to 113, and draws the title of tutorialScript[tutorialStep] wrapped
     * to 126 pixels and centred. A small ringed marker in the corner blinks with frameCounter.
     */
    private static void drawTipBox() {
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        GameCanvas.fillRectangle(0, 25, 128, 88);
        // The third field of each tutorialScript entry is the text id of the title.
        promptText = StringTable.getString(tutorialScript[tutorialStep][2]);
        GameCanvas.textFonts[0].setPalette(0);
        GameCanvas.drawTextAligned(GameCanvas.insertLineBreaks(promptText, 0, 126), 64, 69, 3);
        // frameCounter % 12 is 6..11 in half of every 12 frames, so the marker shows for six
        // frames and hides for six.
        if (frameCounter % 12 > 5) {
            GameCanvas.textFonts[0].setPalette(1);
            GameCanvas.fontSprites[0].drawString(buffG, "5", 119, 105, 3);
            g.setColor(16777215);
            g.drawArc(112, 97, 13, 13, 0, 360);
        }
    }

    /**
     * Throws any Throwable without declaring it: the cast to T is erased, and at a call site T is
     * inferred as RuntimeException, so checked exceptions pass the compiler. The declared return
     * type lets callers write throw rethrow(e), although the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
