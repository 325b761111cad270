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
    private static int[] cellIndex;
    private static int[] actionCodes;
    private static int[] frameCounts2;
    private static int[] menuCodes;
    private static int[] frameOffsets;
    private static int[] frameWidths;
    private static int[][] commandTable;
    private static int[] colorPalette;
    private static int[] colLookup;
    /**
     * speedLevel starts at 3, below maxLevel's starting value of 5. Neither field is final, so
     * both can change at runtime, and no declaration here keeps speedLevel at or under maxLevel.
     */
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
    private static int[] colorTable2;
    private static int[] enemyTimers;
    /**
     * Unlike buffG, g is package-visible, so other classes in the package can draw through or
     * replace it. It starts null, so drawing through it before assignment throws
     * NullPointerException.
     */
    static Graphics g = null;
    private static Graphics buffG = null;
    private static DirectGraphics directGraphics = null;
    private static long lastUpdate;
    static byte[] resourceBytes;
    private static byte[] tempBytes;
    private static byte[] readBytes;
    private static boolean running;
    private static boolean gameOver2;
    /**
     * These explicit false, 0 and 0L values match the Java defaults. They take effect only at
     * class load, so a new session has to set them again itself.
     */
    private static boolean started = false;
    private static long startTime;
    private static boolean paused = false;
    private static int frameCounter = 0;
    private static int elapsedTicks = 0;
    private static long lastPaintTime = 0L;
    private static long lastFrameTime = 0L;
    private static int itemCount;
    private static int bestTime;
    private static int cursorY;
    private static int nextScreen;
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
    private static int[] cursorLevels;
    private static boolean hasSelection;
    private static boolean[] flags;
    private static int[] menuTargets;
    private static int cursorIndex;
    private static int cursorOffset;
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
    private static boolean active = true;
    static boolean isPlaying;
    static int currentScreen;
    private static boolean isVibrationOn = true;
    private static boolean initialized2 = false;
    private static int menuIndex;
    private static int menuSelection;
    private static byte difficulty3 = 1;
    static int bonusPoints;
    static int bonusBase;
    private static long lastTick;
    static int cameraShake;
    private static int comboCount;
    private static int pendingCount;
    /**
     * sprites and fontSprites are package-visible arrays shared by reference. Code that holds one
     * sees any element another class replaces.
     */
    static Sprite[] sprites;
    private static Sprite[] uiSprites;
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
    private static int[] header;
    private static Image backgroundImage3;
    private static int hudX;
    private static int arcY;
    private static int bgColor;
    private static int groundColor;
    private static int highlightColor;
    private static int fadeStart;
    private static Image[][] animFrames;
    private static int pauseCursor;
    private static int borderColor;
    static int lateralOffset;
    static int startY;
    static byte currentDirection;
    private static short[] frameDurations;
    static int spawnX;
    static int offsetX;
    private static int activeCount;
    private static int fallSpeed;
    static int entryCount2;
    static int[] curveDeltas;
    static int[] rotationsY;
    static byte[] indexBits;
    static int activeLayer;
    private static int animationIndex;
    private static byte[] palette;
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
    private static int entryCount;
    static int[] fixedIds;
    private static int[] fixedFrom;
    private static int[] entryIds;
    private static int combo;
    static byte[] decodedSound;
    static short[] decodedShorts;
    private static byte[] musicData;
    private static short[] pendingIds;
    private static short[] pendingValues;
    static short[] graphicsShorts;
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
    private static GameState[][] cellLists;
    private static short[] cellDirty;
    private static GameState[][] cellsB;
    private static int dialogIndex;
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
    static GameState player;
    static GameState nextBgm;
    private static GameState[] bgmTracks;
    static int bgmVolume;
    private static int sfxStopIndex;
    static int finishSegment;
    static int segmentCount;
    /**
     * Five rows of two ints, all zero at class load. The outer array and each row are allocated at
     * once, so no row is null.
     */
    private static int[][] sfxPairs = new int[5][2];
    private static int elapsedTicks2;
    private static int checkpointIndex;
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
    private static boolean hintEnabled = false;
    /**
     * The array exists from class load, but its three Image slots start null and must be filled
     * before anything is drawn from them.
     */
    private static Image[] images = new Image[3];
    private static Sprite[] barSprites;
    private static boolean needsRepaint = false;
    /**
     * A single buffer is shared by the whole class. Its contents carry over from one use to the
     * next unless a caller clears it, for example with setLength(0), before appending.
     */
    private static StringBuffer textBuffer = new StringBuffer();
    /**
     * The expression reads a static field through a null-typed cast. Java resolves static access
     * by the declared type, so no NullPointerException is thrown. Because this initializer runs
     * during class load before anything assigns fontSprites, activeLayers starts null, not sharing
     * an array with fontSprites.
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
    private static int[] stageIds = {426, 427, 428, 429};
    private static int[] bonusIds = {335, 337};
    /**
     * The table holds twenty ints, which split into five runs of four. Within each run, the first
     * value rises by one from 344 to 348, the second and third both count from 0 to 4, and the
     * fourth is 0 in the first run and then grows.
     */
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
    private static int[] costTable = {4000, 6000, 8000, 4000, 6000, 8000};
    /**
     * The table has four rows of three. Each row falls from left to right, and each column rises
     * from top to bottom; for example, the first column runs 6700, 8800, 11000, 14000.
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
    private static char[] charBuffer = new char[15];
    private static byte[] outBuffer;
    private static byte[] decompressedBytes;
    private static int outPos;
    private static int chunkStart;
    /**
     * These are the eight bytes that open every PNG file under the PNG standard. The first byte,
     * 0x89, is written as -119 because Java bytes are signed.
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
    private static byte[] pngChunkBuffer;
    private static byte[] pngFooter;
    private static int[] crcTable;
    private static boolean[] rowFlags;
    private static boolean isDecoding;
    private static int chunkLength;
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
    private static int[][] levelGrid;
    /**
     * effectsActive, difficultyLevel and gridIndex are package-visible, unlike their private
     * neighbours, so other classes in the package can read and change them directly.
     */
    static boolean effectsActive;
    private static int bitDepth2;
    private static boolean confirmed;
    private static boolean hasItemA;
    private static boolean colDirty;
    private static boolean introDone;
    static int difficultyLevel;
    private static boolean debugMode;
    private static int elapsedTotal;
    private static int[][][] frameData;
    private static int[][] frameCounts;
    private static int[] dustColors;
    private static int[] frameYs;
    private static int[] particleX;
    private static int[] particleY;
    private static byte[] dataBuffer;
    private static byte[] dataTemp;
    private static byte[] dataChunk;
    private static int currentRoad;
    private static int dataLength;
    private static int dataCapacity;
    private static int cursorPosition;
    private static int dataFlags;
    private static byte[] dataOut;
    private static int counterA;
    private static int cellSetBits;
    private static int achievedMask;
    private static int cellMarkBits;
    private static int counterE;
    private static int dataKey;
    private static int dataSeed;
    private static long elapsedMillis;
    private static long pauseMark;
    private static int[][] checkpointTable;
    static int gridIndex;
    private static int gridWidth;
    private static int gridHeight;
    private static boolean isGridDirty;
    private static boolean inTransition;
    private static int gridStartX;
    private static int elapsedSinceStart;
    private static int animTicks;
    private static int gridEndY;
    private static boolean[] gridBlocked;
    private static int cellSize;
    private static int cellX;
    private static int cellY;
    private static int[] cellRowsX;
    private static int[] attackTable;
    private static int[] cellRowsW;
    private static int pathStart;
    private static int flags2;
    private static int badgeFlags;
    private static int badgeFlags2;
    private static int milestoneFlags;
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
    private static int aiGroup;
    private static boolean isAiLocked;
    private static int[] aiScores;
    private static boolean isAiVisible;
    private static boolean gameOver;
    private static boolean hasSaveFlag;
    private static boolean careerStarted;
    private static boolean bossAlive;
    private static boolean isAiHidden;
    private static int aiBlockCount;
    private static int[] aiXs;
    private static int[] aiYs;
    private static int aiDir;
    private static int aiLevel;
    private static boolean isAiDefeated;
    /**
     * maxItems is a blank static final, so Java requires it to be assigned exactly once during
     * class initialization. The compiler rejects any later write to it.
     */
    private static final int maxItems;
    private static int[] animStates;
    private static long animTime;
    private static int activeAnim;
    private static int battlePhase;
    private static int battleTimer;
    private static String battleText;
    private static int levelTime;
    private static int levelScore;
    private static int[] levelStars;
    private static String[] levelNames;
    /**
     * maxCostScale, bossStages and itemLabelTable are also blank finals. For the two arrays, only
     * the reference is fixed, so their elements can still be overwritten after initialization.
     */
    private static final int maxCostScale;
    private static final int[] bossStages;
    private static final int[][] itemLabelTable;
    private static int[] availableItems;
    private static int[] enemyOrder;
    private static int lastState;
    private static int animValue;
    private static int levelCleared;
    private static int animStep;
    private static boolean advanceFlag;
    private static boolean bonusFlag;
    private static boolean hasSavedName;
    private static int choiceIndex;
    private static int[] levelXs;
    private static int[] healthLevels;
    private static int currentSlot2;
    private static int ammoCount;
    private static int chosenOption;
    private static int[] menuCache;
    private static int[][] colorTable;
    private static int entrySize;
    private static int[] laneOffsets;
    private static int[] enemyTypes;
    private static int[] mapIds;
    private static int inventoryCount;
    private static int inventorySlot;
    private static boolean canSwap;
    private static int[][] flagBits;
    private static int menuSize;
    private static int menuCursor;
    private static int[] menuSelection2;
    private static int menuLength;
    private static int comboCount2;
    private static int galleryScroll;
    private static boolean galleryUp;
    private static boolean dialogOpen;
    private static int careerRow;
    private static int bonusTimer;
    private static int careerIndex;
    private static boolean cutsceneActive;
    private static boolean isPrefDirty;
    private static boolean isPrefReset;
    private static boolean isPrefSaved;
    private static boolean downArrowShown;
    private static int columnCount;
    private static int columnIndex;
    private static int maxColumnIndex;
    private static int[] bestLapTimes;
    private static int langIndex;
    private static String netHost;
    private static String netUser;
    private static String netPassword;
    private static int helpPage2;
    private static char[] keyboardChars;
    private static String inputText;
    private static int hudX2;
    private static int hudY;
    private static int cursorPixelY;
    private static int columnWidth;
    private static int animFrame;
    private static short[][] curveTable;
    private static boolean exitRequested;
    private static int menuStep;
    private static boolean holdLine;
    private static boolean holdMessage;
    private static int comboStreak;
    private static int[][] jumpTable;
    /**
     * levelName is the last static field and starts null. Concatenating it before assignment
     * yields the text "null" and does not throw.
     */
    private static String levelName;
}
