/*
 * Runs the game on top of GameCanvas. initGame picks a language, reads the saved record and the
 * packed tables in bin.all, plays a timed splash, and then hands control to a phase machine built
 * on the mode and screenMode fields. setPhaseArgs only records a requested phase; syncGameState
 * later calls enterPhase, which tears down the running phase through exitPhase and starts the new
 * one through initPhaseByType, while updatePhase and drawPhase dispatch on screenMode every frame.
 * Dialogs, the clock and the retry prompt are overlay screens kept on a stack above the phase.
 * Inside a level, triggers read from the level data queue delayed commands, which routeCommand
 * hands either to objects or to dispatchCommand. Progress, lives, times and high scores go back to
 * the record store through writeSaveData.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * initGame stores this object in the static instance field. Most state lives in fields rather than
 * being passed along, so methods talk to each other by setting flags, stacks and lists that later
 * frames read.
 */
public final class MainCanvas extends GameCanvas {
    /**
     * One row per splash frame, read by updateLoading and drawLoading. Column 0 is the elapsed
     * splash time in milliseconds at which the frame ends, column 1 the background colour, column
     * 2 the image id or -1 for none, column 3 the caption string index and column 4 the caption
     * colour. With these times, frame 1 lasts until 3500 ms, frame 2 until 5500, frame 3 until
     * 7500 and frame 4 until 11000. The last row only marks the end and is not drawn.
     */
    public static final int[][] sceneTimings = {
        {0, 0, -1, 94, 0},
        {3500, 0, 6917, 37, 16777215},
        {5500, 0, 6919, 94, 16777215},
        {7500, 0, 6918, 38, 16777215},
        {11000, 0, 6920, 94, 0},
        {99999, 0, -1, 94, 0}
    };
    /**
     * Resource group loaded before the splash and unloaded after it, chosen by languageIndex.
     */
    public static final int[] splashSheets = {33, 34, 33, 33, 33, 33};
    /**
     * Image drawn in place of column 2 of sceneTimings on splash frame 4, chosen by languageIndex.
     * An entry of -1 keeps the table's image.
     */
    public static final int[] splashImages = {8448, 8704, 8448, 8448, 8448};
    /**
     * Number of drawable splash frames, one less than the row count because the final row is the
     * end marker. With six rows this is 5.
     */
    public static final int sceneCount = sceneTimings.length - 1;
    /**
     * Set once in initGame from the Enable-Cheats application property. When true, handleKey lets
     * the star key flip bit 0 of the player's flags and the 0 key complete the level.
     */
    public static boolean cheatsEnabled = false;
    /**
     * Stays -1 when the MoreGames_Impl property is absent. Otherwise initGame sets 0 to hide the
     * menu entry, 1 for a static information page, or 2 for a page that can open moreGamesUrl
     * through platformRequest.
     */
    public static int moreGamesMode = -1;
    public static String moreGamesUrl = null;
    public static MainCanvas instance;
    /**
     * Shared three-int buffer reused by object creation, language matching, camera averaging,
     * hitTest and the active-list rebuild. Each user fills it and reads it at once, because the
     * next user overwrites it.
     */
    public static int[] scratchVec = new int[3];
    /**
     * Rectangles stored as left, top, right, bottom for the intersection test in updateViewport.
     * viewBox is the visible area plus a margin, and areaBox is one trigger's area.
     */
    public static int[] viewBox = new int[4];
    public static int[] areaBox = new int[4];
    /**
     * Bit set read across the class: 0x100 fills layer 0 with backColor, 0x200 marks a cutscene,
     * 0x10000 pins the camera, 0x20000 stops object updates, 0x80000 stops phase updates, and
     * 0x100000 skips the world drawing in drawGame.
     */
    public int flags;
    public int backColor;
    public SpriteLayer spriteLayer;
    /**
     * World position the view follows. updateCamera recomputes it, and commands 23 and 25 set it
     * directly from tile coordinates.
     */
    public int cameraX;
    public int cameraY;
    /**
     * View position at the last active-list rebuild. resetPhaseState sets both to -1, so a view
     * more than 40 pixels from that point rebuilds the list on the first update.
     */
    public int lastViewX;
    public int lastViewY;
    /**
     * Added to the weighted object average in updateCamera and subtracted from the fallback
     * target, so the camera keeps a fixed shift from what it follows.
     */
    public int cameraOffsetX;
    public int cameraOffsetY;
    /**
     * Top-left corner of the view in projected screen coordinates, derived by updateView from
     * cameraX and cameraY.
     */
    public int viewX;
    public int viewY;
    public int viewW;
    public int viewH;
    /**
     * Screen rectangle the world is drawn into. beginLevel leaves 18 rows at the bottom for the
     * HUD.
     */
    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;
    /**
     * Set by drawLayer and read by queueDraw to decide whether an image is drawn at once or
     * queued.
     */
    public boolean drawingFront;
    public boolean drawingOverlay;
    /**
     * Deferred images, eight ints per entry: image id, x, y, depth, and the clip rectangle that
     * was current when the image was queued.
     */
    public IntList drawQueue = new IntList();
    public int shakeTarget;
    public int minWallThickness;
    /**
     * Smallest positive radius among the scene definitions read by readSceneDefs; 0 until one is
     * found.
     */
    public int minUnitRadius;
    /**
     * Phase currently running, while mode holds the phase requested. Values 17 to 21 carry bit
     * 0x10 and are menu-style phases. Level phases start at 39 and carry bit 0x20. The value 16
     * means no phase while a switch is in progress.
     */
    public static int screenMode = 16;
    public int mode = 16;
    /**
     * Arguments of the running phase and of the requested phase. syncGameState compares them by
     * identity, so passing a new array with the same mode restarts the phase.
     */
    public int[] sceneArgs = null;
    public int[] nextSceneArgs = null;
    public boolean loaded = false;
    /**
     * Current splash row; reaching sceneCount ends the splash.
     */
    public int animFrame = 0;
    /**
     * endPhaseTransition resets both for each level.
     */
    public boolean linkDialogShown;
    public boolean crateDialogShown;
    /**
     * Indexed by type id, with 94 slots. Unfilled slots stay null, so createObject returns null
     * for those types.
     */
    public SceneDef[] sceneDefs;
    /**
     * Next generated handle, restarted at 1000 by clearObjectLists. Level records are loaded with
     * their index as a fixed handle, and an index is below 256 because the record count is read as
     * one unsigned byte.
     */
    public int nextHandleId;
    /**
     * Every live object. activeObjects is the subset near the view that gets updated, drawn and
     * tested for contact.
     */
    public Vector objects = new Vector();
    /**
     * createObject stores a player-type object with type id 0 here, and any other player type in
     * secondObj.
     */
    public GameObject playerObj;
    public GameObject secondObj;
    public Vector activeObjects = new Vector();
    /**
     * Level record table from readBlobTable: dataOffsets[i] is where record i starts inside
     * dataBlob.
     */
    public short[] dataOffsets;
    public byte[] dataBlob;
    /**
     * String table of the chosen language. langStrings holds every language while one is being
     * chosen, each with its code at index 0 and its display name at index 1, and is null
     * afterwards.
     */
    public String[] strings;
    public String[][] langStrings;
    /**
     * Index of the chosen language, and also the cursor of the language menu. For indices 0 to 4,
     * initGame maps it to a language code.
     */
    public static int languageIndex;
    public boolean langReady;
    /**
     * Indexed by screen id: 0 opens a dialog, 1 the clock and 2 the retry prompt. In the flag
     * column, bit 1 hides the world and the phase while the screen is open, and bit 4 moves the
     * screen to the layer drawn after the phase.
     */
    private static final int[][] screenTable = {{0, 0, 0}, {4, 1, 1}, {1, 5, 0}};
    /**
     * Open screens as {id, flags, data} arrays, with the top one last. pendingStack holds {id,
     * args} requests that could not open yet and is served oldest first.
     */
    private Stack screenStack = new Stack();
    private Stack pendingStack = new Stack();
    /**
     * Dialog tables from readDialogTable: one key per group, and the start of each group's run in
     * the flat lineSpeakers and lineTexts lists.
     */
    private byte[] dialogKeys;
    private byte[] dialogLineStarts;
    /**
     * Indexed by speaker number: portrait image id and name.
     */
    private int[] speakerPortraits;
    private String[] speakerNames;
    private Vector lineSpeakers;
    private Vector lineTexts;
    /**
     * Index of the open dialog group.
     */
    private byte dialogGroup = -1;
    /**
     * Index of the current line in the flat line lists.
     */
    private byte dialogLine;
    /**
     * Bits of flags that this dialog set, so closeDialog clears exactly those.
     */
    private int dialogFlags;
    /**
     * Current line wrapped to the dialog width. lineStart to lineEnd is the page on screen.
     */
    private Vector lines;
    private byte lineStart;
    private byte lineEnd;
    /**
     * Play clock in milliseconds, shared by all levels of a run. elapsedBase is its value at the
     * last setElapsed, so the difference is the time spent since then.
     */
    public static long elapsedMs;
    public static long elapsedBase;
    /**
     * True while the clock screen is open. tickElapsed then stops counting and watches for the
     * close keys instead.
     */
    public boolean clockShown;
    /**
     * True when the player opened the clock during play, which shows soft key 10 on it.
     */
    public boolean waitingSwitch;
    /**
     * Height of the cutscene bars. It grows to 27 while letterboxOpening is true and shrinks to 0
     * otherwise.
     */
    public int letterboxHeight = 0;
    public boolean letterboxOpening = true;
    /**
     * Id of the running cutscene, or -1. endCutscene reports it to kind-2 triggers.
     */
    public int cutsceneId = -1;
    /**
     * True while the trigger tables exist, between initTriggers and releaseTriggers.
     * updateTriggers, runTriggers, updateViewport and the object hooks return early when it is
     * false.
     */
    public boolean initialized;
    /**
     * Trigger storage: triggerOffsets holds each trigger's header position in triggerData, and
     * commandOffsets holds each command's position in commandData.
     */
    private IntList triggerOffsets;
    private IntList triggerData;
    private IntList commandOffsets;
    private IntList commandData;
    /**
     * Unit ids of the objects created while triggers exist. Kind-3 triggers fire when their listed
     * ids are gone.
     */
    public IntList liveIds;
    /**
     * Set when an id leaves liveIds, so the next updateTriggers reruns kind-3 triggers once.
     */
    public boolean liveIdRemoved;
    /**
     * Centre of a trigger area chosen by command 20. Element 2 is -1 until a command sets it.
     */
    public int[] triggerPos;
    /**
     * Bit set changed by command 24 and tested by kind-6 triggers.
     */
    public int triggerBits;
    /**
     * Queue of messages shown one at a time, each for textTimer milliseconds, in textStyle.
     */
    public Vector textLines;
    public int textTimer;
    public int textStyle;
    /**
     * Delayed commands, five ints each: delay in milliseconds, target unit id or -1, command,
     * argument and value.
     */
    public IntList commandQueue = new IntList();
    /**
     * Slots 2 to 4 hold the command, target and value of the last command that reached the end of
     * dispatchCommand. Kind-2 triggers compare against them.
     */
    public int[] cmdArgs = new int[5];
    /**
     * Five countdowns started by command 8. runCommands dispatches command 5 with the slot number
     * when one runs out.
     */
    public int[] cooldowns = new int[5];
    /**
     * Total-time limits in milliseconds, used by getRank.
     */
    public static final int[] scoreThresholds = {0, 1200000, 1740000, 1799000};
    /**
     * Lives and play clock carried into the next level when modeType is 1, and saved with the
     * record.
     */
    public int savedLives = 3;
    public long savedTime = 0L;
    /**
     * Result of the last finished level as {stage, level time, total time}, or null.
     */
    public int[] lastResult;
    /**
     * Last result per stage, three ints per row.
     */
    public int[][] stageResults;
    /**
     * High-score rows kept in ascending order of total time, with savedNames in the same order.
     * addSavedLevel keeps at most 15.
     */
    public int[][] savedLevels = new int[0][3];
    public String[] savedNames = new String[0];
    /**
     * Per stage: {phase mode, stage index, two level resource arguments}. loadCurrentStage passes
     * everything after the mode as the phase arguments. stageGroups lists the resource groups each
     * stage loads.
     */
    public int[][] stageRecords;
    public int[][] stageGroups;
    public String[] stageNames;
    public String[] stageDesc;
    /**
     * savedLevel is the next stage to play and is saved. currentStage is the stage being played or
     * shown.
     */
    public byte savedLevel;
    public byte currentStage;
    /**
     * Menu arrays hold ids that serve both as string indexes for drawing and as actions for
     * handleMenuAction. isMenuItemVisible can hide some items.
     */
    public static int[] menuMain = {25, 26, 28, 17, 23, 24, 30, 15};
    public static int[] menuPause = {16, 27, 17, 23, 18, 15};
    public static int[] menuLose = {31, 19};
    public static int[] menuWin = {33, 19};
    public static int[] menuQuit = {32, 19};
    public static int[] menuGame = {20, 22, 19};
    /**
     * Menus that take their defaults from the menuDefaults row with the same index. pushMenu
     * matches them by array identity.
     */
    public static final int[][] menus = {
        menuGame,
        menuQuit,
        menuLose
    };
    /**
     * One row per entry of menus: the starting cursor, then the left and right soft key ids to
     * push, with -1 for none. A row with both keys -1 pushes no soft keys.
     */
    public static final int[][] menuDefaults = {{0, -1, 10}, {0, -1, -1}, {0, -1, -1}};
    /**
     * menuStack holds the visible items of each open menu and menuArgStack the unfiltered arrays.
     * The two are pushed and popped together.
     */
    public Stack menuStack = new Stack();
    public Stack menuArgStack = new Stack();
    public int menuIndex = 0;
    public int menuScroll = 0;
    /**
     * Item chosen by FIRE in handleMenuKey and acted on by syncGameState; -1 when nothing is
     * pending.
     */
    public int menuSelected = -1;
    /**
     * Saved cursor per menu depth, in five slots.
     */
    public Vector menuIndexes = new Vector();
    /**
     * Main menu music stage: showMainMenu sets 2, the first drawMainMenu sets 1, and
     * startMenuMusic then plays the music and sets 0.
     */
    public byte introPhase;
    /**
     * Per intro sequence: {animation id, milliseconds per frame}. phaseScripts rows are {frame,
     * caption string index or 94 for none, sound id or 38 for none}.
     */
    public int[][] phaseRanges;
    public int[][][] phaseScripts;
    /**
     * Sequence being played by playSequence, or -1.
     */
    public int curSequence = -1;
    public int phaseFrame = 0;
    public String phaseText;
    public int phaseTextX;
    /**
     * Image that drawHint shows beside the HUD. Command 19 sets it, and -1 means none.
     */
    public int hintIcon = -1;
    public char[] digitBuf = new char[1];
    /**
     * Counts pickups of type 2 modulo 5, so their sound plays on one pickup out of five.
     */
    public int pickupCount = 0;
    /**
     * startLives is the life count for modeType 0. levelsLeft is the count in the running level.
     */
    public int startLives = 3;
    public int levelsLeft = 3;
    public int curStageIndex;
    /**
     * Image ids indexed by row, then by column, for drawButtonImage.
     */
    public static short[][] buttonImages = {
        {7445, 7432, 7437, 7442, 7424},
        {7446, 7433, 7438, 7443, 7425},
        {7447, 7434, 7439, 7444, 7426}
    };
    /**
     * Nesting depth of the loading screen. While it is above 0, most updates, screen openings and
     * phase changes wait.
     */
    public int busyDepth;
    /**
     * Loading progress from 0 to 1000. setProgress only raises it.
     */
    public int loadProgress;
    /**
     * True while the pause menu is open over a level.
     */
    public boolean inMenu;
    public int[] menuItems;
    /**
     * True while the pause menu shows an information page instead of its items.
     */
    public boolean showingInfo;
    /**
     * Run type: 0 starts levels with startLives and a zero clock, 1 carries savedLives and
     * savedTime forward, and 2 makes loadCurrentStage play the stage before savedLevel.
     */
    public byte modeType = 0;
    /**
     * Snapshot {stage, level time, total time} taken by startResults and shown by
     * formatResultLine.
     */
    public int[] menuAux;
    /**
     * Results flags: gameOverShown shows the ending page, endingPending plays the ending on the
     * next update, and resultSoundPending plays the results sound once.
     */
    public boolean gameOverShown = false;
    public boolean endingPending = false;
    public boolean resultSoundPending = false;
    /**
     * Set when sound 37 starts. updateResults plays sound 2 once sound 37 is no longer playing.
     */
    public boolean unlockPending;
    /**
     * Wrapped text shared by the loading screen, information pages and the pause menu. Setting it
     * to null in one of them clears it for the others.
     */
    public Vector textPages;
    /**
     * First visible line of textPages, and the number of lines per page.
     */
    public int scrollLine;
    public int linesPerPage;
    /**
     * Action run by confirming an information page, or -1 for a plain page. infoReturnMode is the
     * phase that back returns to, and infoTitle is the title string index.
     */
    public int infoAction;
    public int infoReturnMode;
    public int infoTitle;
    /**
     * Name typed so far and its string copy. nameText stays set after entry so showHighScores can
     * insert it.
     */
    public StringBuffer nameBuffer;
    public String nameText;
    /**
     * Last digit key and the time of the last key press, used for multi-tap letter cycling and the
     * one-second commit.
     */
    public int lastDigitKey;
    public long lastKeyTime;
    public int maxNameLength;
    /**
     * Letter being cycled but not yet added; '\0' means none.
     */
    public char pendingChar;
    /**
     * Set when the last stage is finished within the time limit. It changes the high-score soft
     * key and is cleared on leaving the list.
     */
    public boolean finishedGame = false;
    /**
     * beginTargetSearch sets these. While pendingMove is true, checkEnemyContact deals no damage;
     * beginLevel clears it.
     */
    public GameObject targetObj = null;
    public boolean pendingMove = false;
    /**
     * Eight fixed-point coefficients. The first four project world x and y to the screen; the last
     * four map tile column and row to world coordinates.
     */
    public static final int[][] cameraMatrix = {{988430, 247815, -350022, 699809, 3861, -1367, 1931, 5453}};
    public static int[] cameraParams = cameraMatrix[0];

    public MainCanvas(MIDlet midlet) {
        super(midlet);
    }

    /**
     * Blocking start-up: chooses the language, reads the static tables, restores saved data, plays
     * the splash until updateLoading reports its end, resolves the more-games setting, and then
     * requests the main menu.
     */
    public final void initGame() throws IOException {
        super.initGame();
        String cheats;
        // Only the exact value on, after trimming, turns cheats on.
        if ((cheats = GameCanvas.m_midlet.getAppProperty("Enable-Cheats")) != null && cheats.trim().equals("on")) {
            cheatsEnabled = true;
        } else {
            cheatsEnabled = false;
        }

        System.out.println(new StringBuffer().append("cheats: ").append(cheatsEnabled).toString());
        instance = this;
        // Reads only the language byte from the saved record: a first byte of 12, then a boolean,
        // then the index. A missing record or a failure sets -1 so the language menu appears. A
        // record with another first byte leaves languageIndex unchanged.
        try {
            RecordStore store = RecordStore.openRecordStore("simpsons", true);
            byte[] record = null;
            if (store.getNumRecords() > 0) {
                record = store.getRecord(1);
            } else {
                languageIndex = -1;
            }

            store.closeRecordStore();
            if (null != record) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                if (12 == in.readByte()) {
                    in.readBoolean();
                    languageIndex = in.readByte();
                    in.close();
                }
            }
        } catch (Exception e) {
            languageIndex = -1;
            e.printStackTrace();
        }

        String forcedLocale;
        // A Force-Locale property of menu forces the language menu even when a language was saved.
        if ((forcedLocale = GameCanvas.m_midlet.getAppProperty("Force-Locale")) != null && forcedLocale.toLowerCase().trim().equals("menu")) {
            languageIndex = -1;
        }

        // With no language known, the menu opens on the first entry and loadLanguage waits until
        // the player confirms one.
        if (languageIndex == -1) {
            System.out.println("first load");
            languageIndex = 0;
            this.loadLanguage(new DataInputStream(this.getClass().getResourceAsStream("/Languages.bin")), true, "");
        } else {
            System.out.println(new StringBuffer().append("> loaded lang ").append(languageIndex).toString());
            // Indices 0 to 4 are turned into language codes for loadLanguage. Any other index
            // gives an empty code, which leaves the choice to the Force-Locale property inside
            // loadLanguage.
            String code = "";
            if (languageIndex == 0) {
                code = "en";
            } else if (languageIndex == 1) {
                code = "fr";
            } else if (languageIndex == 2) {
                code = "it";
            } else if (languageIndex == 3) {
                code = "de";
            } else if (languageIndex == 4) {
                code = "es";
            }

            this.loadLanguage(new DataInputStream(this.getClass().getResourceAsStream("/Languages.bin")), false, code);
        }

        System.gc();

        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Thread.yield();
        // Draws once before the heavy loading, while animFrame is 0, so drawLoading shows string 2
        // during it.
        this.repaintAndWait();
        GameCanvas.initResources();
        GameCanvas.loadResourceIndex(this.getClass().getResourceAsStream("/idx.all"));
        // The blocks of bin.all are read in file order, so this sequence must match the file. It
        // runs after loadLanguage because readStageRecords and readDialogTable look up strings.
        DataInputStream data = new DataInputStream(this.getClass().getResourceAsStream("/bin.all"));
        this.readFrameSets(data);
        this.readPhaseRanges(data);
        this.readStageRecords(data);
        // stageResults is sized to the stage count here, before loadSaveData may replace it with the
        // saved matrix.
        this.stageResults = new int[this.stageRecords.length][3];
        this.readDialogTable(data);
        this.readSceneDefs(data);
        data.close();
        // resetStage runs before loadSaveData, so a saved record overrides its defaults and a
        // missing one leaves them in place.
        this.resetStage();
        this.resetElapsed();
        this.loadSaveData();
        this.createTextLines();
        GameCanvas.loadResourceGroup(26);
        GameCanvas.loadResourceGroup(11);
        GameCanvas.loadResourceGroup(16);
        GameCanvas.loadResourceGroup(27);
        GameCanvas.loadResourceGroup(16);
        // splashSheets has six entries and is indexed by the chosen language.
        GameCanvas.loadResourceGroup(splashSheets[languageIndex]);
        GameCanvas.loadResources(false, 80, 100);
        // Splash loop. Only unpaused time is added, and m_timeNow is reset on every pass, so time
        // spent paused is not counted. For example, two passes of 30 ms and one paused 200 ms
        // sleep add 60 ms.
        this.m_timeNow = System.currentTimeMillis();
        long elapsed = 0L;

        while (!this.updateLoading(elapsed)) {
            if (GameCanvas.m_paused) {
                try {
                    Thread.sleep(200L);
                } catch (Exception e) {
                }
            } else {
                elapsed += System.currentTimeMillis() - this.m_timeNow;
            }

            this.m_timeNow = System.currentTimeMillis();
        }

        this.m_timeNow = this.currentTime();
        GameCanvas.unloadResourceGroup(27);
        GameCanvas.unloadResourceGroup(16);
        GameCanvas.unloadResourceGroup(splashSheets[languageIndex]);
        String impl = GameCanvas.m_midlet.getAppProperty("MoreGames_Impl");
        System.out.println(new StringBuffer().append("_impl: ").append(impl).toString());
        String uri = GameCanvas.m_midlet.getAppProperty("MoreGames_WAP_URI");
        System.out.println(new StringBuffer().append("_uri: ").append(uri).toString());
        // An unknown kind gives 0. wap gives 2 with a non-blank URI, else 0. wapstatic gives 2
        // with a URI, else 1. static gives 1. The URI is trimmed before it is stored.
        if (impl != null) {
            String kind;
            if (!(kind = impl.toLowerCase().trim()).equals("static") && !kind.equals("wap") && !kind.equals("wapstatic")) {
                moreGamesMode = 0;
                moreGamesUrl = null;
            } else if (kind.equals("wap")) {
                if (uri != null && !uri.trim().equals("")) {
                    moreGamesMode = 2;
                    moreGamesUrl = uri.trim();
                } else {
                    moreGamesMode = 0;
                    moreGamesUrl = null;
                }
            } else if (kind.equals("wapstatic")) {
                if (uri != null && !uri.trim().equals("")) {
                    moreGamesMode = 2;
                    moreGamesUrl = uri.trim();
                } else {
                    moreGamesMode = 1;
                    moreGamesUrl = null;
                }
            } else if (kind.equals("static")) {
                moreGamesMode = 1;
                moreGamesUrl = null;
            }
        }

        System.out.println(new StringBuffer().append("MG mode: ").append(moreGamesMode).toString());
        System.out.println(new StringBuffer().append("MG url: ").append(moreGamesUrl).toString());
        // The splash is over: the loop's first syncGameState enters the main menu
        this.setPhaseArgs(17, null);
    }

    /**
     * Saves on exit. Leaving from the results phase first moves savedLevel past the finished
     * stage, so the saved progress includes it.
     */
    public final void destroyGame() {
        if (18 == screenMode) {
            this.advanceStage();
        }

        this.writeSaveData();
        this.releaseTextLines();
        GameCanvas.stopSounds(true);
        super.destroyGame();
    }

    /**
     * Reopens the pause menu after a system pause during play. togglePause does nothing when
     * canPause refuses, so menu phases are left as they are.
     */
    public final synchronized void resumeGame() {
        super.resumeGame();
        if (instance != null && !inMenu) {
            this.togglePause();
        }
    }

    /**
     * Record layout: byte 12, the GameCanvas settings, savedLevel, then the fields of
     * readSaveState. A record with another first byte is ignored. Any failure stops reading
     * silently, which can leave the fields read so far updated.
     */
    public final void loadSaveData() {
        try {
            RecordStore store = RecordStore.openRecordStore("simpsons", true);
            byte[] record = null;

            try {
                if (store.getNumRecords() > 0) {
                    record = store.getRecord(1);
                }
            } catch (Exception e) {
            }

            store.closeRecordStore();
            if (null != record) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                if (12 == in.readByte()) {
                    GameCanvas.readSettings(in);
                    this.savedLevel = in.readByte();
                    this.readSaveState(in);
                }

                in.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes the layout that loadSaveData reads. The store is deleted and recreated so the new
     * record is the only one and gets record id 1, the id both loaders ask for.
     */
    public final void writeSaveData() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeByte(12);
            GameCanvas.writeSettings(out);
            out.writeByte(this.savedLevel);
            this.writeSaveState(out);
            byte[] record = bytes.toByteArray();

            try {
                RecordStore.deleteRecordStore("simpsons");
            } catch (Exception e) {
            }

            RecordStore store;
            (store = RecordStore.openRecordStore("simpsons", true)).addRecord(record, 0, record.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Creates the sprite layer when none exists. endLevel releases it and sets the field to null.
     */
    public final void ensureOverlay() {
        if (null == this.spriteLayer) {
            this.spriteLayer = new SpriteLayer();
        }
    }

    /**
     * Reads a count and that many definitions, then the shared block. Definitions with type id -1
     * or 94 are read to keep the stream in step but are not stored; they still count toward
     * minUnitRadius.
     */
    public final void readSceneDefs(DataInputStream in) throws IOException {
        this.sceneDefs = new SceneDef[94];
        short count = in.readShort();

        for (int i = 0; i < count; ++i) {
            SceneDef def;
            (def = new SceneDef()).read(in);
            if (-1 != def.typeId && 94 != def.typeId) {
                this.sceneDefs[def.typeId] = def;
            }
            // Collision sweeps step by no more than the smallest radius, so no unit skips over another
            if (def.radius > 0 && (0 == this.minUnitRadius || def.radius < this.minUnitRadius)) {
                this.minUnitRadius = def.radius;
            }
        }

        SceneDef.readShared(in);
    }

    /**
     * Throws for type ids outside 0 to 93 and returns null for empty slots.
     */
    public final SceneDef getSceneDef(int type) {
        return this.sceneDefs[type];
    }

    /**
     * Used at the start of each phase so generated handles restart at 1000. Unlike clearObjects,
     * it keeps the player references.
     */
    public final void clearObjectLists() {
        this.objects.removeAllElements();
        this.nextHandleId = 1000;
        this.activeObjects.removeAllElements();
    }

    /**
     * Used by exitPhase. It drops the player references but leaves nextHandleId unchanged.
     */
    public final void clearObjects() {
        this.objects.removeAllElements();
        this.activeObjects.removeAllElements();
        this.playerObj = null;
        this.secondObj = null;
    }

    /**
     * Linear search that returns the first object in creation order with that unit id, or null.
     */
    public final GameObject findObjectById(int id) {
        for (int i = 0; i < this.objects.size(); ++i) {
            GameObject obj;
            if ((obj = (GameObject)this.objects.elementAt(i)).unitId == id) {
                return obj;
            }
        }

        return null;
    }

    /**
     * Returns the first object of that type in creation order, or null.
     */
    public final GameObject findObjectByTypeId(int type) {
        for (int i = 0; i < this.objects.size(); ++i) {
            GameObject obj;
            if ((obj = (GameObject)this.objects.elementAt(i)).unitType.typeId == type) {
                return obj;
            }
        }

        return null;
    }

    /**
     * Builds an object from the definition for its type, adds it to both lists, registers it with
     * the trigger bookkeeping and fills the player slots. With fixedHandle false, the next
     * generated handle is used; with true, the given handle is used, as level records do.
     */
    public final GameObject createObject(int type, boolean fixedHandle, int handle) {
        SceneDef def;
        if ((def = this.getSceneDef(type)) == null) {
            return null;
        }

        if (!fixedHandle) {
            handle = this.nextHandleId++;
        }

        GameObject obj = new GameObject(def, handle);
        this.objects.addElement(obj);
        this.activeObjects.addElement(obj);
        this.onObjectAdded(obj);
        if (obj.unitType.isPlayer()) {
            if (0 == obj.unitType.typeId) {
                this.playerObj = obj;
            } else {
                this.secondObj = obj;
            }
        }

        // Sound 25 is skipped while the loading screen is up, so objects created during level
        // loading stay silent.
        if (36 == type && this.busyDepth <= 0) {
            GameCanvas.playSound(25);
        }

        return obj;
    }

    /**
     * A null position creates nothing and returns null.
     */
    public final GameObject createObjectWithArgs(int type, boolean fixedHandle, int handle, int[] position) {
        if (null == position) {
            return null;
        }

        GameObject obj;
        if ((obj = this.createObject(type, fixedHandle, handle)) != null) {
            obj.syncPosition(position);
            // A falling unit starts its fall once it has a place in the world
            obj.resetFall();
        }

        return obj;
    }

    /**
     * Copies the source's position into scratchVec with read mode 0, then creates the new object
     * there.
     */
    public final GameObject createObjectCopy(int type, boolean fixedHandle, int handle, GameObject source) {
        source.readPosition(scratchVec, 0);
        return this.createObjectWithArgs(type, fixedHandle, handle, scratchVec);
    }

    /**
     * Packs the coordinates into scratchVec. createObjectWithArgs uses them before anything else
     * can overwrite the buffer.
     */
    public final GameObject createObjectAtPos(int type, boolean fixedHandle, int handle, int x, int y, int z) {
        scratchVec[0] = x;
        scratchVec[1] = y;
        scratchVec[2] = z;
        return this.createObjectWithArgs(type, fixedHandle, handle, scratchVec);
    }

    /**
     * Creates a short-lived object. Sound 14 for type 75 plays even when no object could be
     * created.
     */
    public final GameObject createAndPlaceObject(int type, boolean fixedHandle, int handle, int[] position) {
        GameObject obj = this.createObjectWithArgs(type, fixedHandle, handle, position);
        if (null != obj) {
            // schedules removal once the object's current state has run out
            this.pushCommand(obj.getStateDuration(obj.getState()), -1, 0, obj.unitId, 0);
        }

        if (75 == type) {
            GameCanvas.playSound(14);
        }

        return obj;
    }

    /**
     * Losing either player object counts as a failed level. returnToMenu(false) runs first and
     * takes a life, then both player references are cleared. Removal also reports the object to
     * the trigger bookkeeping.
     */
    public final void removeObject(GameObject obj) {
        if (null == obj) {
            return;
        }

        if (obj == this.playerObj || obj == this.secondObj) {
            this.returnToMenu(false);
            this.playerObj = null;
            this.secondObj = null;
        }

        this.objects.removeElement(obj);
        this.activeObjects.removeElement(obj);
        this.onObjectRemoved(obj);
    }

    /**
     * Requires both player objects. The new secondary object drops any link it held, and ability 3
     * moves to the new primary object.
     */
    public final void swapPrimaryObjects() {
        GameObject previous = this.playerObj;
        this.playerObj = this.secondObj;
        this.secondObj = previous;
        if (this.secondObj.linkedUnit != null) {
            this.secondObj.releaseLink();
        }

        this.playerObj.setAbility(3, true);
        this.secondObj.setAbility(3, false);
    }

    /**
     * Reads up to 255 records, each a length byte followed by that many bytes, and packs them into
     * one array; the trailing short is read and ignored. For lengths 10 and 4, the offsets are 0
     * and 10 and the blob is 14 bytes long.
     */
    public final void readBlobTable(DataInputStream in) throws IOException {
        int count = in.readUnsignedByte();
        this.dataOffsets = new short[count];
        byte[][] chunks = new byte[count][];
        short offset = 0;

        for (int i = 0; i < count; ++i) {
            int length = in.readUnsignedByte();
            this.dataOffsets[i] = offset;
            chunks[i] = new byte[length];
            in.readFully(chunks[i]);
            offset += length;
        }

        this.dataBlob = new byte[offset];

        for (int i = 0; i < count; ++i) {
            System.arraycopy(chunks[i], 0, this.dataBlob, this.dataOffsets[i], chunks[i].length);
        }

        in.readShort();
    }

    /**
     * Called by endLevel.
     */
    public final void clearBlob() {
        this.dataOffsets = null;
        this.dataBlob = null;
    }

    /**
     * Loads level record index using the index as its fixed handle, or returns null when the
     * record makes no object.
     */
    public final GameObject loadObjectAt(int index) {
        return this.readObjectRecord(index, index);
    }

    /**
     * Record layout: type byte; tile column and row shorts, turned into world coordinates; heading
     * byte; camera weight; a flags short that is OR'ed into the object; then optional parts chosen
     * by the definition's flags. An unknown type reads nothing more and gives null.
     */
    private GameObject readObjectRecord(int index, int handle) {
        GameObject obj = null;

        try {
            DataInputStream in;
            (in = new DataInputStream(new ByteArrayInputStream(this.dataBlob))).skip(this.dataOffsets[handle]);
            int type = in.readUnsignedByte();
            SceneDef def = this.getSceneDef(type);
            if (null != def) {
                short tileX = in.readShort();
                short tileY = in.readShort();
                int x = tileToX(tileX, tileY);
                int y = tileToY(tileX, tileY);
                // The heading byte is multiplied by 51472, so a byte of 2 gives 102944.
                int angle = in.readUnsignedByte() * 51472;
                byte weight = in.readByte();
                short extraFlags = in.readShort();
                if ((obj = this.createObjectAtPos(type, true, handle, x, y, 0)) != null) {
                    obj.setHeading(angle);
                    obj.cameraWeight = weight;
                    obj.flags |= extraFlags;
                    // With definition flag 2, a nonzero byte announces an int, which is skipped,
                    // followed by a drop type.
                    if ((def.flags & 2) != 0 && in.readByte() != 0) {
                        in.readInt();
                        obj.dropType = in.readByte();
                    }

                    // With definition flag 4, a count of extras follows. Kind 0 is a path and kind
                    // 1 bounds; other kinds read nothing.
                    if ((def.flags & 4) != 0) {
                        byte extraCount = in.readByte();

                        for (int i = 0; i < extraCount; ++i) {
                            byte extraKind = in.readByte();
                            if (0 == extraKind) {
                                obj.readPath(in);
                            } else if (1 == extraKind) {
                                obj.readBounds(in);
                            }
                        }
                    }
                }
            }

            in.close();
        } catch (Exception e) {
        }

        // An object created before a read error is still returned, set up as far as reading got.
        return obj;
    }

    /**
     * Walks from the end so that removing an element does not shift an unvisited one. Every object
     * with that id is removed.
     */
    public final void removeObjectsById(int id) {
        for (int i = this.objects.size() - 1; i >= 0; --i) {
            GameObject obj;
            if ((obj = (GameObject)this.objects.elementAt(i)).unitId == id) {
                this.removeObject(obj);
            }
        }
    }

    /**
     * Reads every language's string table from the stream, picks one, and blocks until one is
     * chosen. A Force-Locale of auto-xx offers xx only as a fallback; any other value except menu
     * supplies its first two letters as the code. chooseFromMenu clears the code so the menu
     * appears, and a non-empty requested code overrides the property.
     */
    public final void loadLanguage(DataInputStream in, boolean chooseFromMenu, String requested) throws IOException {
        String locale = GameCanvas.m_midlet.getAppProperty("Force-Locale");
        if (null == locale) {
            locale = "auto-";
        }

        String fallback = "";
        String code = "";
        // For auto-fr, code stays empty and fallback becomes fr. A value shorter than seven
        // characters leaves fallback empty.
        if (locale.startsWith("auto-")) {
            code = fallback;
            try {
                fallback = locale.substring(5, 7);
            } catch (Exception e) {
                fallback = "";
            }
        } else if (!locale.equals("menu")) {
            try {
                code = locale.substring(0, 2);
            } catch (Exception e) {
                code = "";
            }
        }

        // File layout: a short count, then for each language an int that is skipped and a string
        // array whose first two entries are the code and the display name.
        this.langStrings = new String[in.readShort()][];

        for (int i = 0; i < this.langStrings.length; ++i) {
            in.readInt();
            this.langStrings[i] = GameCanvas.readStringArray(in);
        }

        in.close();
        if (chooseFromMenu) {
            code = "";
            this.langReady = false;
        } else if (!requested.equals("")) {
            code = requested;
        }

        System.out.println(new StringBuffer().append("END Language Code = ").append(code).toString());
        // scratchVec[0] takes the exact match and scratchVec[1] the last fallback match seen
        // before it; the exact match wins. For languages en, fr, de with code de and fallback fr,
        // the result is 2; with code xx it is 1. When neither matches, langReady keeps its earlier
        // value, so the menu may appear.
        if (code.length() > 0) {
            scratchVec[0] = -1;
            scratchVec[1] = -1;

            for (int i = 0; i < this.langStrings.length; ++i) {
                if (this.langStrings[i][0].equals(code)) {
                    scratchVec[0] = i;
                    break;
                }

                if (this.langStrings[i][0].equals(fallback)) {
                    scratchVec[1] = i;
                }
            }

            if (scratchVec[0] < 0) {
                scratchVec[0] = scratchVec[1];
            }

            if (scratchVec[0] >= 0) {
                this.langReady = true;
                languageIndex = scratchVec[0];
            }
        }

        // wait until the player has picked a language from the menu
        while (!this.langReady) {
            this.repaintAndWait();

            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }

        // Setting langStrings to null also turns off handleLangKey and drawLanguageMenu.
        this.strings = this.langStrings[languageIndex];
        this.langStrings = null;
    }

    /**
     * UP and DOWN wrap around the list, so with five languages UP from 0 gives 4. FIRE confirms,
     * which releases the wait loop in loadLanguage.
     */
    public final void handleLangKey(int keyCode) {
        if (null == this.langStrings) {
            return;
        }

        switch (this.getGameAction(keyCode)) {
            case Canvas.UP:
                languageIndex = (languageIndex - 1 + this.langStrings.length) % this.langStrings.length;
                return;
            case Canvas.DOWN:
                languageIndex = (languageIndex + 1) % this.langStrings.length;
                break;
            case Canvas.FIRE:
                this.langReady = true;
                return;
            default:
                break;
        }
    }

    /**
     * Draws the list centred vertically, one row of font height plus 4 per language. The selected
     * row gets an 80-pixel filled bar with its text in the other colour. Nothing is drawn until
     * the first language has been read.
     */
    public final void drawLanguageMenu(DrawContext g) {
        if (null == this.langStrings) {
            return;
        }

        if (null == this.langStrings[0]) {
            return;
        }

        int x = g.getClipX();
        int y = g.getClipY();
        int width = g.clipWidth;
        int height = g.clipHeight;
        g.color = 0;
        g.fillRect(x, y, width, height);
        int rowHeight = GameCanvas.fontHeight(0) + 4;
        int top = height / 2 - this.langStrings.length * rowHeight / 2;

        for (int i = 0; i < this.langStrings.length; ++i) {
            if (i == languageIndex) {
                g.color = 16777215;
                g.fillRect(x + (width - 80) / 2, y + top + i * rowHeight, 80, rowHeight);
            }

            GameCanvas.drawString(g, this.langStrings[i][1], 0, x + width / 2, y + top + i * rowHeight + rowHeight / 2, Graphics.HCENTER | Graphics.VCENTER, i == languageIndex ? 0 : 16777215);
        }
    }

    /**
     * Returns null for an index outside the table instead of throwing.
     */
    public final String getString(int index) {
        if (index >= 0 && index < this.strings.length) {
            return this.strings[index];
        }
        return null;
    }

    /**
     * Loads the shared game resource groups. Setting loaded makes enterPhase do this only once.
     */
    public final void loadMenuAssets() {
        System.gc();
        GameCanvas.loadResourceGroup(3);
        GameCanvas.loadResourceGroup(18);
        GameCanvas.loadResourceGroup(4);
        GameCanvas.loadResourceGroup(7);
        GameCanvas.loadResourceGroup(19);
        GameCanvas.loadResourceGroup(14);
        GameCanvas.loadResourceGroup(1);
        GameCanvas.loadResourceGroup(23);
        GameCanvas.loadResourceGroup(5);
        GameCanvas.loadResourceGroup(6);
        GameCanvas.loadResourceGroup(21);
        GameCanvas.loadResourceGroup(15);
        GameCanvas.loadResourceGroup(12);
        GameCanvas.loadResourceGroup(10);
        GameCanvas.loadResourceGroup(24);
        GameCanvas.loadResourceGroup(22);
        GameCanvas.loadResourceGroup(8);
        GameCanvas.loadResourceGroup(29);
        GameCanvas.loadResourceGroup(20);
        GameCanvas.loadResourceGroup(17);
        GameCanvas.loadResourceGroup(9);
        GameCanvas.loadResourceGroup(30);
        GameCanvas.loadResourceGroup(32);
        GameCanvas.loadResources(true, 50, 900);
        this.loaded = true;
    }

    /**
     * Does nothing while the loading screen is up. Level phases, whose mode lacks bit 0x10, show a
     * loading screen titled by stageNames[args[0]] and load the shared assets the first time.
     * screenMode stays 16 until initPhaseByType has finished, so updatePhase stays idle in the
     * meantime.
     */
    public final void enterPhase(int nextMode, int[] args) {
        if (this.busyDepth > 0) {
            return;
        }

        this.exitPhase();
        screenMode = 16;
        if (0 == (nextMode & 0x10)) {
            this.beginBusy(this.stageNames[args[0]], this.stageDesc[args[0]]);
            if (!this.loaded) {
                this.loadMenuAssets();
            }
        }

        this.resetPhaseState();
        this.mode = nextMode;
        this.sceneArgs = args;
        this.nextSceneArgs = args;
        this.initPhaseByType(nextMode);
        screenMode = nextMode;
        // endBusy(true) marks loading as complete but keeps the screen, which updateBusy closes
        // when the player confirms.
        if (0 == (nextMode & 0x10)) {
            this.endBusy(true);
        }
    }

    /**
     * Only records the request. syncGameState applies it on a later frame, once no interactive
     * screen is on top.
     */
    public final void setPhaseArgs(int nextMode, int[] args) {
        this.mode = nextMode;
        this.nextSceneArgs = args;
    }

    /**
     * Returns to a clean state for a new phase: ends any cutscene, clears flags, the camera and
     * the view, closes all screens, empties messages and queued commands, and pops soft-key sets
     * until none is left.
     */
    public final void resetPhaseState() {
        super.resetPhaseState();
        this.endCutscene();
        this.flags = 0;
        this.clipX = 0;
        this.clipY = 0;
        this.cameraX = 0;
        this.cameraY = 0;
        this.lastViewX = -1;
        this.lastViewY = -1;
        this.cameraOffsetX = 0;
        this.cameraOffsetY = 0;
        this.viewW = this.clipW = GameCanvas.GAME_WIDTH;
        this.viewH = this.clipH = GameCanvas.GAME_HEIGHT;
        this.clearScreens();
        this.clearTextLines();
        // clearCommands runs after endCutscene, so the report that endCutscene just queued is
        // discarded here.
        this.clearCommands();

        while (null != this.popSoftkeys()) {
        }

        this.inMenu = false;
    }

    /**
     * Handles restart at 1000 before each phase builds its content. Mode values without a case
     * start nothing.
     */
    public final void initPhaseByType(int type) {
        this.clearObjectLists();
        switch (type) {
            case 17:
                this.showMainMenu();
                return;
            case 18:
                this.startResults();
                return;
            case 19:
                this.startInfo();
                return;
            case 20:
                this.startNameInput();
                return;
            case 21:
                this.showHighScores();
                break;
            case 39:
                this.beginLevel();
                return;
            default:
                break;
        }
    }

    /**
     * Runs the teardown for the running phase, then empties the draw queue and the object lists.
     */
    public final void exitPhase() {
        switch (screenMode) {
            case 17:
                this.popMenu();
                break;
            case 18:
                this.endResults();
                break;
            case 19:
                this.endInfo();
                break;
            case 20:
                this.endNameInput();
                break;
            case 21:
                this.endHighScores();
                break;
            case 39:
                this.endLevel();
                break;
            default:
                break;
        }

        this.drawQueue.clear();
        this.clearObjects();
    }

    /**
     * Runs only when the requested and the running phase agree. The loading screen takes over
     * while it is up. The main menu gets its input through handleMenuKey, so its update only
     * starts the music.
     */
    public final void updatePhase(int dt) {
        if (this.mode != screenMode) {
            return;
        }

        if (this.busyDepth > 0) {
            this.updateBusy();
            return;
        }

        switch (screenMode) {
            case 17:
                this.startMenuMusic();
                return;
            case 18:
                this.updateResults();
                return;
            case 19:
                this.updateInfo();
                return;
            case 20:
                this.updateNameEntry();
                return;
            case 21:
                this.updateHighScores();
                break;
            case 39:
                this.updateGameplay(dt);
                return;
            default:
                break;
        }
    }

    /**
     * The loading screen replaces the phase drawing while it is up.
     */
    public final void drawPhase(DrawContext g) {
        if (this.busyDepth > 0) {
            this.drawBusy(g);
            return;
        }

        switch (screenMode) {
            case 17:
                this.drawMainMenu(g);
                return;
            case 18:
                this.drawResults(g);
                return;
            case 19:
                this.drawInfo(g);
                return;
            case 20:
                this.drawNameInput(g);
                return;
            case 21:
                this.drawHighScores(g);
                break;
            case 39:
                this.drawGameplay(g);
                return;
            default:
                break;
        }
    }

    /**
     * Fills a bar of the given height along the top, and along the bottom unless a dialog is the
     * top screen.
     */
    public final void drawBar(DrawContext g, int height) {
        g.color = 0;
        g.fillRect(g.getClipX(), g.getClipY(), g.clipWidth, height);
        if (0 != this.topScreenId()) {
            g.fillRect(g.getClipX(), g.getClipY() + g.clipHeight - height, g.clipWidth, height);
        }
    }

    /**
     * Draws a 4-pixel frame centred on x from top to bottom and fills the thumb. Nothing is drawn
     * when the text cannot scroll either way.
     */
    public final void drawScrollBar(DrawContext g, int x, int top, int bottom, int thumbTop, int thumbBottom, boolean visible, boolean canScrollUp, boolean canScrollDown) {
        if (!canScrollUp && !canScrollDown) {
            return;
        }

        int left = x - 2;
        g.color = 16764006;
        g.drawRect(left, top, 4, bottom - top);
        g.fillRect(left, thumbTop, 4, thumbBottom - thumbTop);
    }

    /**
     * Runs when the player leaves the loading screen. For a level, it resets menu cursors and
     * dialog flags and shows the in-game soft keys, whose id 12 lets the left soft key pause.
     * Every phase then shows the clock for 1500 ms.
     */
    public final void endPhaseTransition() {
        if (39 == screenMode) {
            this.clearMenuIndexes();
            this.linkDialogShown = false;
            // Past the first stage the crate dialog counts as already shown.
            this.crateDialogShown = this.currentStage > 0;
            this.pushSoftkeys(12, 14);
        }

        this.repaintAndWait();
        this.waitAndClose(1500);
        System.gc();
    }

    /**
     * Ends a level. On success it shows the clock, then goes to results for phases with bit 0x20,
     * or straight to the next stage otherwise. On failure it takes a life; with lives left the
     * retry prompt opens, otherwise the run goes to results, after resetting the stage unless
     * modeType is 0. The remaining lives are then stored according to modeType.
     */
    public final void returnToMenu(boolean completed) {
        if (39 == screenMode) {
            this.popSoftkeys();
        }

        if (this.inCutscene()) {
            this.endCutscene();
        }

        if (completed) {
            this.waitAndClose(1500);
            if (0 != (0x20 & screenMode)) {
                this.setPhaseArgs(18, null);
            } else {
                this.advanceStage();
                this.writeSaveData();
            }
        } else {
            // With levelsLeft at 1, a failure leaves 0, isOutOfLives is true and results follow.
            // With 3, it leaves 2 and the retry prompt opens.
            this.levelsLeft = Math.max(0, this.levelsLeft - 1);
            if (!this.isOutOfLives(this.levelsLeft)) {
                this.switchScreen(2, new Object[0]);
            } else {
                if (0 != this.modeType) {
                    this.resetStage();
                }

                this.setPhaseArgs(18, null);
            }
        }

        switch (this.modeType) {
            case 0:
                this.startLives = this.levelsLeft;
                break;
            case 1:
                this.savedLives = this.levelsLeft;
                this.savedTime = this.getElapsed();
                break;
            default:
                break;
        }

        this.clearMenuIndexes();
    }

    /**
     * True while any screen is open or waiting to open.
     */
    public final boolean hasPendingScreens() {
        if (this.screenStack.empty() && this.pendingStack.empty()) {
            return false;
        }
        return true;
    }

    /**
     * Queues a request that updateScreens retries every frame.
     */
    public final void pushScreen(int id, Object[] args) {
        this.pendingStack.push(new Object[]{new Integer(id), args});
    }

    /**
     * Opens a screen at once when canEnterScreen allows it, and queues it otherwise. The screen's
     * open handler runs before the entry is pushed. A dialog whose key matches no group is
     * dropped, as is an unknown id. Keys are cleared so the press that opened the screen does not
     * act on it.
     */
    public final void switchScreen(int id, Object[] args) {
        if (!this.canEnterScreen(id)) {
            this.pushScreen(id, args);
            return;
        }

        Object[] entry = new Object[3];
        // Each screenTable row holds the screen flags, the key mode to set on entry, and the key
        // mode to restore on exit. A key mode of 0 leaves the current one unchanged.
        int screenFlags = screenTable[id][0];
        switch (id) {
            case 0:
                if (!this.startDialog(args)) {
                    return;
                }
                break;
            case 1:
                this.onClockOpen(args);
                break;
            case 2:
                this.onPromptOpen(args);
                break;
            default:
                return;
        }

        entry[0] = new Integer(id);
        entry[1] = new Integer(screenFlags);
        entry[2] = null;
        this.screenStack.push(entry);
        if (0 != screenTable[id][1]) {
            this.transitionMode = screenTable[id][1];
        }

        this.clearKeys();
    }

    /**
     * Id of the top screen, or -1 when none is open.
     */
    public final int topScreenId() {
        if (this.screenStack.empty()) {
            return -1;
        }
        return (Integer)((Object[])this.screenStack.peek())[0];
    }

    /**
     * True when any open screen, not only the top one, has flag 1. drawGame then skips the world
     * and the phase.
     */
    public final boolean anyScreenBlocks() {
        for (int i = 0; i < this.screenStack.size(); ++i) {
            if (0 != (((Integer)((Object[])this.screenStack.elementAt(i))[1]).intValue() & 1)) {
                return true;
            }
        }

        return false;
    }

    public final boolean topScreenInteractive() {
        // Returns true only when the top screen lacks flag 2. While it does, updateGame and drawGame
        // hold the world still.
        if (!this.screenStack.empty() && (((Integer)((Object[])this.screenStack.peek())[1]).intValue() & 2) == 0) {
            return true;
        }
        return false;
    }

    /**
     * A screen waits while loading is in progress or while a screen with the same id is open. A
     * screen with flag 4 also has a nonzero flag word, so the second test makes it wait until the
     * stack is empty. For example, the clock waits until an open dialog closes.
     */
    private boolean canEnterScreen(int id) {
        if (this.busyDepth > 0) {
            return false;
        }

        for (int i = 0; i < this.screenStack.size(); ++i) {
            int screenFlags = (Integer)((Object[])this.screenStack.elementAt(i))[1];
            if (id == ((Integer)((Object[])this.screenStack.elementAt(i))[0]).intValue()) {
                return false;
            }

            if (0 != (4 & screenTable[id][0]) && (0 == (screenFlags & 2) || 0 != screenTable[id][0])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Passes input to the top screen only, then opens at most one waiting screen, the oldest, if
     * it can open now. Nothing runs while the pause menu is open.
     */
    public final void updateScreens(int dt) {
        if (this.inMenu) {
            return;
        }

        switch (this.topScreenId()) {
            case 0:
                this.updateDialogKeys(dt);
                break;
            case 1:
                this.tickElapsed(dt);
                break;
            case 2:
                this.updatePromptKeys(dt);
                break;
            default:
                break;
        }

        if (this.pendingStack.empty()) {
            return;
        }

        Object[] next;
        int id = (Integer)(next = (Object[])this.pendingStack.elementAt(0))[0];
        if (this.canEnterScreen(id)) {
            this.switchScreen(id, (Object[])next[1]);
            this.pendingStack.removeElementAt(0);
        }
    }

    private void drawScreenLayer(DrawContext g, int id, Object data) {
        switch (id) {
            case 0:
                this.drawDialog(g);
                return;
            case 1:
                this.drawClock(g);
                return;
            case 2:
                this.drawPrompt(g);
                break;
            default:
                break;
        }
    }

    /**
     * Layer 1 takes screens without flag 4 and layer 4 those with it; any other layer takes none.
     */
    public final boolean screenFlagMatch(int screenFlags, int layer) {
        switch (layer) {
            case 1:
                if (0 == (screenFlags & 4)) {
                    return true;
                }

                return false;
            case 4:
                if (0 != (screenFlags & 4)) {
                    return true;
                }

                return false;
            default:
                return false;
        }
    }

    /**
     * With a stack of a dialog and then the prompt, layer 1 starts at the prompt because it has
     * flag 1, so the dialog beneath it is not drawn.
     */
    public final void drawScreens(DrawContext g, int layer) {
        int size = this.screenStack.size();
        if (0 == size) {
            return;
        }

        int start;
        // start drawing from the topmost screen that hides everything below it
        for (start = size - 1; start > 0; --start) {
            int screenFlags = (Integer)((Object[])this.screenStack.elementAt(start))[1];
            if (this.screenFlagMatch(screenFlags, layer) && 0 != (screenFlags & 1)) {
                break;
            }
        }

        for (; start < size; ++start) {
            Object[] entry = (Object[])this.screenStack.elementAt(start);
            if (this.screenFlagMatch((Integer)entry[1], layer)) {
                this.drawScreenLayer(g, ((Integer)entry[0]).intValue(), entry[2]);
            }
        }
    }

    /**
     * Popping an empty stack does nothing.
     */
    public final void popScreen() {
        this.runScreenExit(this.screenStack.empty() ? null : (Object[])this.screenStack.pop());
    }

    /**
     * Restores the key mode stored for the screen when it is nonzero, then runs the screen's close
     * handler.
     */
    public final void runScreenExit(Object[] entry) {
        if (null == entry) {
            return;
        }

        int id = (Integer)entry[0];
        if (0 != screenTable[id][2]) {
            this.transitionMode = screenTable[id][2];
        }

        switch (id) {
            case 0:
                this.closeDialog();
                return;
            case 1:
                this.onClockClose();
                return;
            case 2:
                this.onPromptClose();
                break;
            default:
                break;
        }
    }

    /**
     * Closes the topmost screen with that id wherever it sits in the stack, running its close
     * handler first.
     */
    public final void removeScreen(int id) {
        for (int i = this.screenStack.size() - 1; i >= 0; --i) {
            Object[] entry = (Object[])this.screenStack.elementAt(i);
            if (id == ((Integer)entry[0]).intValue()) {
                this.runScreenExit(entry);
                this.screenStack.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Drops waiting requests, then closes the open screens from the top down, so every close
     * handler runs.
     */
    public final void clearScreens() {
        this.pendingStack.removeAllElements();
        while (!this.screenStack.empty()) {
            this.popScreen();
        }
    }

    /**
     * Layout: a short speaker count, then for each speaker an int index, a portrait short and a
     * name string index. Then a short group count, and for each group a key byte, a short line
     * count, and for each line a speaker int and a text string index. Counts are held as bytes.
     */
    public final void readDialogTable(DataInputStream in) throws IOException {
        byte count = (byte)in.readShort();
        this.speakerPortraits = new int[count];
        this.speakerNames = new String[count];

        for (byte n = 0; n < count; ++n) {
            int index = in.readInt();
            this.speakerPortraits[index] = in.readShort();
            this.speakerNames[index] = this.getString(in.readInt());
        }

        byte groups = (byte)in.readShort();
        this.dialogKeys = new byte[groups];
        this.dialogLineStarts = new byte[groups + 1];
        this.lineSpeakers = new Vector();
        this.lineTexts = new Vector();

        for (int group = 0; group < groups; ++group) {
            this.dialogKeys[group] = in.readByte();
            // Groups of 3 and 2 lines give starts 0, 3 and 5.
            byte lineCount = (byte)in.readShort();
            if (0 == group) {
                this.dialogLineStarts[group] = 0;
            }

            // dialogLineStarts[g] to dialogLineStarts[g + 1] is the range of lines for group g.
            this.dialogLineStarts[group + 1] = (byte)(this.dialogLineStarts[group] + lineCount);

            for (byte n = 0; n < lineCount; ++n) {
                this.lineSpeakers.addElement(new Integer(in.readInt()));
                this.lineTexts.addElement(this.getString(in.readInt()));
            }
        }
    }

    /**
     * args[0] is the dialog key, and args[1] is nonzero for a silent dialog. Opening pins the
     * camera and stops object updates, the first line of the group is shown, and sound 1 plays
     * unless the dialog is silent. A failure while starting closes the top screen and refuses the
     * dialog.
     */
    public final boolean startDialog(Object[] args) {
        // Only one dialog may be active at a time, and dialogGroup is -1 when none is open.
        if (this.dialogGroup != -1) {
            return false;
        }

        this.dialogFlags = 0;
        byte key = (byte)((Integer)args[0]).intValue();
        boolean silent = 0 != ((Integer)args[1]).intValue();
        this.dialogGroup = -1;

        for (int i = 0; i < this.dialogKeys.length; ++i) {
            if (this.dialogKeys[i] == key) {
                this.dialogGroup = (byte)i;
                break;
            }
        }

        if (-1 == this.dialogGroup) {
            return false;
        }

        try {
            this.flags |= 0x10000;
            this.flags |= 0x20000;
            this.dialogFlags |= 0x30000;
            this.lineStart = 0;
            this.lineEnd = 0;
            if (this.advanceDialog(this.dialogLineStarts[this.dialogGroup]) && !silent) {
                GameCanvas.playSound(1);
            }

            return true;
        } catch (Exception e) {
            this.popScreen();
            return false;
        }
    }

    /**
     * The soft keys close the dialog. FIRE pages forward and moves to the next line after the last
     * page; DOWN only pages within the current line; UP pages back. Keys are left uncleared when
     * the right soft key closes group 3, so that press stays visible to the checks that follow in
     * updateGame.
     */
    public final void updateDialogKeys(int dt) {
        if (this.dialogGroup == -1) {
            return;
        }

        if (!this.isKeyPressed(-6) && !this.isKeyPressed(-7)) {
            if (!this.isActionPressed(Canvas.FIRE) && !this.isActionPressed(Canvas.DOWN)) {
                if (this.isActionPressed(Canvas.UP)) {
                    this.scrollDialog(false, false);
                    this.clearKeys();
                }

                return;
            }

            this.scrollDialog(true, !this.isActionPressed(Canvas.DOWN));
            this.clearKeys();
            return;
        }

        if (!this.isKeyPressed(-7) || 3 != this.dialogGroup) {
            this.clearKeys();
        }

        this.popScreen();
    }

    /**
     * Draws the current page of the line, a scroll bar when the line needs more than one page, and
     * the speaker's portrait. With a 12-pixel font a page holds 49/12 = 4 lines. Ten lines round
     * up to 12 for the bar scale, so the first page's thumb covers 4*48/12 = 16 of 48 pixels.
     */
    public final void drawDialog(DrawContext g) {
        if (this.dialogGroup == -1) {
            return;
        }

        GameCanvas.drawImage(g, 5645, 101, 167);
        int lineHeight = GameCanvas.fontHeight(0);

        for (int line = this.lineStart; line < this.lineEnd; ++line) {
            GameCanvas.drawString(g, (String)this.lines.elementAt(line), 0, 41, 143 + lineHeight * (line - this.lineStart), Graphics.TOP | Graphics.LEFT, 0);
        }

        int pageLines = 49 / lineHeight;
        int total = ((this.lines.size() - 1) / pageLines + 1) * pageLines;
        if (pageLines < this.lines.size()) {
            g.color = 8750469;
            g.fillRect(166, 145, 4, 48);
            int thumbTop = this.lineStart * 48 / total;
            g.color = 0;
            g.fillRect(166, 145 + thumbTop, 4, (this.lineStart + pageLines) * 48 / total - thumbTop);
        }

        GameCanvas.drawImage(g, this.speakerPortraits[((Integer)this.lineSpeakers.elementAt(this.dialogLine)).intValue()], -4, 209);
    }

    /**
     * Queues command 4 with the dialog key for target -1. dispatchCommand has no case for 4, so it
     * records the values and runs kind-2 triggers, which lets level scripts react to the end of a
     * given dialog. The flags the dialog set are then cleared.
     */
    public final void closeDialog() {
        if (this.dialogGroup == -1) {
            return;
        }

        this.pushCommand(0, -1, 4, this.dialogKeys[this.dialogGroup], 0);
        this.dialogGroup = -1;
        this.lines = null;
        this.flags &= ~this.dialogFlags;
    }

    /**
     * Wraps the current line to 123 pixels and shows its first page.
     */
    public final void showDialogLines() {
        if (this.dialogGroup == -1) {
            return;
        }

        this.lineStart = 0;
        this.lineEnd = 0;
        this.lines = GameCanvas.wrapText((String)this.lineTexts.elementAt(this.dialogLine), 0, 123);
        this.scrollDialog(true, true);
    }

    public final void scrollDialog(boolean forward, boolean advance) {
        if (this.dialogGroup == -1) {
            return;
        }

        if (this.lines != null) {
            if (forward && (this.lineEnd != this.lines.size() || advance)) {
                this.lineStart = this.lineEnd;
                this.lineEnd = (byte)Math.min(this.lines.size(), this.lineStart + 49 / GameCanvas.fontHeight(0));
            } else if (!forward && 0 != this.lineStart) {
                this.lineEnd = this.lineStart;
                this.lineStart = (byte)Math.max(0, this.lineEnd - 49 / GameCanvas.fontHeight(0));
            }
        }

        if (advance && this.lineStart == this.lineEnd) {
            this.advanceDialog((byte)(this.dialogLine + 1));
        }
    }

    /**
     * Past the last line of the group, the dialog screen closes, and closeDialog runs through
     * runScreenExit.
     */
    public final boolean advanceDialog(byte index) {
        this.dialogLine = index;
        if (this.dialogLine < this.dialogLineStarts[this.dialogGroup + 1]) {
            this.showDialogLines();
            return true;
        }

        this.popScreen();
        return false;
    }

    public final void resetElapsed() {
        elapsedMs = 0L;
        elapsedBase = 0L;
    }

    /**
     * Counts time only while the clock is hidden. While it is shown, the right soft key or the
     * clear key closes it instead.
     */
    public final void tickElapsed(int dt) {
        if (!this.clockShown) {
            elapsedMs += dt;
            return;
        }

        if (this.isKeyPressed(-7) || this.isKeyPressed(-8)) {
            this.clearKeys();
            this.removeScreen(1);
        }
    }

    /**
     * Sets both the clock and the base, so getElapsedDelta starts again from 0.
     */
    public final void setElapsed(long time) {
        elapsedMs = time;
        elapsedBase = time;
    }

    public final long getElapsed() {
        return elapsedMs;
    }

    public final long getElapsedDelta() {
        return elapsedMs - elapsedBase;
    }

    /**
     * Formats milliseconds as hh:mm:ss with at least two digits per part; negative times give
     * 00:00:00. For 3725000 ms: 3725 s, then 62 min and 5 s, then 1 h and 2 min, giving 01:02:05.
     */
    public final String formatTime(long time) {
        long[] parts;
        (parts = new long[3])[2] = Math.max(0L, time) / 1000L;

        for (int i = 1; i >= 0; --i) {
            parts[i] = parts[i + 1] / 60L;
            parts[i + 1] %= 60L;
        }

        String text = "";

        for (int i = 0; i < 3; ++i) {
            if (text.length() > 0) {
                text = new StringBuffer().append(text).append(":").toString();
            }

            if (parts[i] < 10L) {
                text = new StringBuffer().append(text).append("0").toString();
            }

            text = new StringBuffer().append(text).append(new Long(parts[i]).toString()).toString();
        }

        return text;
    }

    /**
     * Blocks the caller while the clock screen is up, polling every 20 ms for up to remaining
     * milliseconds. It returns early once the clock is not the top screen, either because a key
     * closed it or because it could not open.
     */
    public final void waitAndClose(int remaining) {
        this.clearKeys();
        this.switchScreen(1, new Object[]{new Integer(1500)});
        this.transition(1);
        this.transitionMode = 0;
        this.repaintAndWait();

        for (; remaining > 0; remaining -= 20) {
            try {
                Thread.sleep(20L);
                this.tickElapsed(20);
            } catch (Exception e) {
            }

            if (1 != this.topScreenId()) {
                break;
            }
        }

        this.removeScreen(1);
        this.transitionMode = 1;
        this.repaintAndWait();
    }

    /**
     * Soft key 10 appears only when the player opened the clock.
     */
    public final void onClockOpen(Object[] args) {
        this.pushSoftkeys(-1, this.waitingSwitch ? 10 : -1);
        this.clockShown = true;
    }

    public final void onClockClose() {
        this.popSoftkeys();
        this.waitingSwitch = false;
        this.clockShown = false;
    }

    /**
     * Shows the time left as 1799000 ms minus the play clock. formatTime turns a passed limit into
     * zeros.
     */
    public final void drawClock(DrawContext g) {
        g.color = 0;
        g.fillRect(65, 210, 26, 10);
        GameCanvas.drawImage(g, 5642, 78, 220);
        GameCanvas.drawString(g, this.formatTime(1799000L - elapsedMs), 3, 69, 83, Graphics.HCENTER | Graphics.VCENTER, 16764006);
    }

    /**
     * Retry prompt opened after a lost life. It shows soft key 3 and plays sound 6.
     */
    public final void onPromptOpen(Object[] args) {
        this.pushSoftkeys(3, -1);
        GameCanvas.playSound(6);
    }

    public final void onPromptClose() {
        this.popSoftkeys();
    }

    /**
     * Confirming reloads the current stage. loadCurrentStage builds a new argument array, so
     * syncGameState restarts the level even though the mode is unchanged.
     */
    public final void updatePromptKeys(int dt) {
        if (this.isActionPressed(Canvas.FIRE) || this.isKeyPressed(-6)) {
            this.clearKeys();
            this.popScreen();
            this.loadCurrentStage();
        }
    }

    /**
     * Shows the stage name, an image, and string 71 filled in with the number of lives left.
     */
    public final void drawPrompt(DrawContext g) {
        g.color = 0;
        g.fillRect(0, 0, GameCanvas.GAME_WIDTH, GameCanvas.GAME_HEIGHT);
        GameCanvas.drawLines(g, GameCanvas.wrapText(this.stageNames[this.currentStage], 3, GameCanvas.GAME_WIDTH), 3, 88, 0, Graphics.TOP | Graphics.HCENTER, 16764006);
        GameCanvas.drawImage(g, 5641, 88, 86);
        GameCanvas.drawLines(g, GameCanvas.wrapText(GameCanvas.formatString(this.getString(71), new Object[]{new Integer(this.levelsLeft)}), 3, GameCanvas.GAME_WIDTH), 3, 88, 180, Graphics.HCENTER | Graphics.VCENTER, 16764006);
    }

    /**
     * Marks the cutscene, starts the bars growing from 0 and pushes empty soft keys.
     */
    public final void startCutscene(int id) {
        this.cutsceneId = id;
        this.flags |= 0x200;
        this.letterboxHeight = 0;
        this.letterboxOpening = true;
        this.pushSoftkeys(-1, -1);
    }

    /**
     * Queues command 9 with the cutscene id, which reaches kind-2 triggers through dispatchCommand
     * just as closeDialog's report does. resetPhaseState calls this even when no cutscene is
     * running.
     */
    public final void endCutscene() {
        this.flags &= ~0x200;
        this.pushCommand(0, -1, 9, this.cutsceneId, 0);
        this.cutsceneId = -1;
        this.popSoftkeys();
    }

    public final void closeLetterbox() {
        this.letterboxOpening = false;
    }

    public final boolean inCutscene() {
        if (512 == (0x200 & this.flags)) {
            return true;
        }
        return false;
    }

    /**
     * Moves the bars by 25 pixels per second, but by at least one pixel per update, up to 27. At
     * dt 100 they grow 2 pixels; at dt 20, one. Returns whether a cutscene is running.
     */
    private boolean updateLetterbox(int dt) {
        if (!this.inCutscene()) {
            return false;
        }

        if (this.letterboxOpening) {
            if (this.letterboxHeight < 27) {
                this.letterboxHeight += Math.max(25 * dt / 1000, 1);
            }

            if (this.letterboxHeight > 27) {
                this.letterboxHeight = 27;
            }
        } else {
            if (this.letterboxHeight > 0) {
                this.letterboxHeight -= Math.max(25 * dt / 1000, 1);
            }

            // The cutscene ends itself once the cover has shrunk back to 0. closeLetterbox only
            // reverses the direction.
            if (this.letterboxHeight <= 0) {
                this.letterboxHeight = 0;
                this.endCutscene();
            }
        }

        return true;
    }

    public final void drawLetterboxIfNeeded(DrawContext g) {
        if (!this.inCutscene()) {
            return;
        }

        this.drawLetterbox(g);
    }

    public final void drawLetterbox(DrawContext g) {
        this.drawBar(g, this.letterboxHeight);
    }

    /**
     * Fresh trigger tables for a level. triggerPos[2] of -1 marks that no position has been set
     * yet.
     */
    public final void initTriggers() {
        this.triggerBits = 0;
        this.triggerOffsets = new IntList();
        this.triggerData = new IntList();
        this.commandOffsets = new IntList();
        this.commandData = new IntList();
        this.liveIds = new IntList();
        this.initialized = true;
        this.triggerPos = new int[3];
        this.triggerPos[2] = -1;
    }

    public final void releaseTriggers() {
        this.triggerPos = null;
        this.triggerOffsets = null;
        this.triggerData = null;
        this.commandOffsets = null;
        this.commandData = null;
        this.liveIds = null;
        this.initialized = false;
    }

    /**
     * Each trigger is a kind byte with its parameters, then a short command count and the
     * commands. Kind 2 holds a command, a target and a value; kind 3 a list of ids; kinds 4 and 5
     * an area and two object ids; kind 6 a bit mask. Other kinds, such as 1, which fires at level
     * start, have none.
     */
    public final void readTriggers(DataInputStream in) throws IOException {
        int count = in.readUnsignedByte();

        for (int trigger = 0; trigger < count; ++trigger) {
            // base is where this trigger's header starts in triggerData. Its parameters always
            // begin at base + 4, and checkTrigger and updateViewport read them at those fixed
            // offsets.
            int base = this.triggerData.size;
            this.triggerData.grow(4);
            byte kind;
            switch (kind = in.readByte()) {
                case 2:
                    this.triggerData.add(in.readUnsignedByte());
                    this.triggerData.add(in.readInt());
                    this.triggerData.add(in.readInt());
                    break;
                case 3: {
                    int idCount = in.readUnsignedByte();
                    this.triggerData.add(idCount);
                    for (int i = 0; i < idCount; ++i) {
                        this.triggerData.add(in.readUnsignedByte());
                    }
                    break;
                }
                case 4:
                case 5: {
                    short tileX = in.readShort();
                    short tileY = in.readShort();
                    this.triggerData.add(tileToX(tileX, tileY));
                    this.triggerData.add(tileToY(tileX, tileY));
                    // Width and height bytes are doubled and shifted by 12, so a byte of 3 gives 6
                    // << 12 = 24576.
                    this.triggerData.add(in.readUnsignedByte() * 2 << 12);
                    this.triggerData.add(in.readUnsignedByte() * 2 << 12);
                    this.triggerData.add(in.readUnsignedByte());
                    this.triggerData.add(in.readUnsignedByte());
                    break;
                }
                case 6:
                    this.triggerData.add(in.readInt());
                    break;
                default:
                    break;
            }

            short cmdCount = in.readShort();

            for (int cmd = 0; cmd < cmdCount; ++cmd) {
                // commandOffsets stores, for each command, its start offset in commandData. A
                // trigger owns the contiguous run of commandOffsets entries from cmdCount before the
                // current end up to the end.
                this.commandOffsets.add(this.commandData.size);
                byte cmdKind = in.readByte();
                this.commandData.add(cmdKind);
                // Command parameters: 1 a success byte; 3, 4, 14 and 15 an id; 5, 6, 12 and 13 a
                // counted list of bytes; 7, 8 and 20 one unsigned byte; 9 and 10 a counted list of
                // shorts; 11 a delayed command; 16, 17 and 21 a short and a byte; 18 a position;
                // 19 several fields and a list of shorts; 22 a sound; 24 bits and an operation.
                switch (cmdKind) {
                    case 1:
                        this.commandData.add(in.readByte());
                        break;
                    case 3:
                    case 4:
                    case 14:
                    case 15:
                        this.commandData.add(in.readByte());
                        break;
                    case 5:
                    case 6:
                    case 12:
                    case 13: {
                        int argCount = in.readUnsignedByte();
                        this.commandData.add(argCount);
                        for (int i = 0; i < argCount; ++i) {
                            this.commandData.add(in.readUnsignedByte());
                        }
                        break;
                    }
                    case 7:
                        this.commandData.add(in.readUnsignedByte());
                        break;
                    case 8:
                        this.commandData.add(in.readUnsignedByte());
                        break;
                    case 9:
                    case 10: {
                        int argCount = in.readUnsignedByte();
                        this.commandData.add(argCount);
                        for (int i = 0; i < argCount; ++i) {
                            this.commandData.add(in.readShort());
                        }
                        break;
                    }
                    case 11: {
                        this.commandData.add(in.readInt());
                        int target = in.readUnsignedByte();
                        // In the file, 255 means no target object. It is stored as -1 so that
                        // routeCommand hands the command to dispatchCommand instead of to an
                        // object.
                        this.commandData.add(255 == target ? -1 : target);
                        this.commandData.add(in.readUnsignedByte());
                        this.commandData.add(in.readInt());
                        this.commandData.add(in.readInt());
                        break;
                    }
                    case 16:
                    case 17:
                    case 21:
                        this.commandData.add(in.readShort());
                        this.commandData.add(in.readByte());
                        break;
                    case 18: {
                        short tileX = in.readShort();
                        short tileY = in.readShort();
                        this.commandData.add(in.readInt());
                        this.commandData.add(tileToX(tileX, tileY));
                        this.commandData.add(tileToY(tileX, tileY));
                        // The short is shifted by 12 into the same fixed-point scale as the area
                        // sizes.
                        this.commandData.add(in.readShort() << 12);
                        break;
                    }
                    case 19: {
                        this.commandData.add(in.readByte());
                        this.commandData.add(in.readUnsignedByte());
                        this.commandData.add(in.readInt());
                        this.commandData.add(in.readByte());
                        int argCount = in.readUnsignedByte();
                        this.commandData.add(argCount);
                        for (int i = 0; i < argCount; ++i) {
                            this.commandData.add(in.readShort());
                        }
                        break;
                    }
                    case 20:
                        this.commandData.add(in.readUnsignedByte());
                        break;
                    case 22:
                        this.commandData.add(in.readByte());
                        break;
                    case 24:
                        this.commandData.add(in.readInt());
                        this.commandData.add(in.readByte());
                        break;
                    default:
                        break;
                }
            }

            // header: kind, state bits, first command, end of commands
            this.triggerOffsets.add(base);
            this.triggerData.data[base + 0] = kind;
            this.triggerData.data[base + 1] = 0;
            this.triggerData.data[base + 2] = this.commandOffsets.size - cmdCount;
            this.triggerData.data[base + 3] = this.commandOffsets.size;
        }
    }

    /**
     * Unit id -1 is not registered.
     */
    public final void onObjectAdded(GameObject obj) {
        if (!this.initialized) {
            return;
        }

        if (obj.unitId != -1) {
            this.liveIds.addUnique(obj.unitId);
        }
    }

    /**
     * Only types with definition flag 0x10 leave liveIds when removed.
     */
    public final void onObjectRemoved(GameObject obj) {
        if (!this.initialized) {
            return;
        }

        if (0 != (obj.unitType.flags & 0x10) && obj.unitId != -1) {
            this.liveIdRemoved |= this.liveIds.remove(obj.unitId);
        }
    }

    /**
     * Order per frame: kind 3 when an id has gone since the last frame, then kinds 4 and 5 for
     * area crossings.
     */
    public final void updateTriggers() {
        if (!this.initialized) {
            return;
        }

        if (this.liveIdRemoved) {
            this.liveIdRemoved = false;
            this.runTriggers((byte)3);
        }

        this.runTriggers((byte)4);
        this.runTriggers((byte)5);
    }

    /**
     * Fires each trigger of that kind whose state word is 0, so a trigger that has fired, was
     * disabled, or lies outside the view margin is skipped. The fired bit is set before the
     * commands run, so a command that runs triggers of the same kind cannot fire this one again.
     */
    public final void runTriggers(byte kind) {
        if (!this.initialized) {
            return;
        }

        for (int i = 0; i < this.triggerOffsets.size; ++i) {
            int base = this.triggerOffsets.data[i];
            if (this.triggerData.data[base + 0] == kind && this.triggerData.data[base + 1] == 0 && this.checkTrigger(base)) {
                this.triggerData.data[base + 1] = 1;
                int first = this.triggerData.data[base + 2];
                int end = this.triggerData.data[base + 3];

                for (int cmd = first; cmd < end; ++cmd) {
                    this.runTriggerCmd(this.commandOffsets.data[cmd]);
                }
            }
        }
    }

    /**
     * Kind 1 fires every time it is checked. Kind 2 fires when the last dispatched command, target
     * and value equal its three parameters. Kind 6 fires when every bit of its mask is set: mask 5
     * fires with bits 7 but not with bits 4.
     */
    public final boolean checkTrigger(int base) {
        int[] data;
        int kind = (data = this.triggerData.data)[base + 0];
        int arg = base + 4;
        switch (kind) {
            case 1:
                return true;
            case 2:
                if (data[arg + 0] == this.cmdArgs[2] && data[arg + 1] == this.cmdArgs[3] && data[arg + 2] == this.cmdArgs[4]) {
                    return true;
                }
                return false;
            case 3: {
                if (null == this.liveIds) {
                    return false;
                }

                int idCount = data[arg];
                for (int i = 0; i < idCount; ++i) {
                    int id = data[arg + 1 + i];
                    // Kind 3 fires only when every listed id has left liveIds. An empty list
                    // fires at once.
                    if (-1 != this.liveIds.indexOf(id)) {
                        return false;
                    }
                }
                return true;
            }
            case 4:
            case 5: {
                int left = data[arg + 0];
                int top = data[arg + 1];
                int width = data[arg + 2];
                int height = data[arg + 3];
                int objectId = data[arg + 4];
                int exclude = data[arg + 5];
                Vector active;
                int size = (active = this.activeObjects).size();
                for (int i = 0; i < size; ++i) {
                    GameObject obj = (GameObject)active.elementAt(i);
                    // An objectId of 255 matches any active object, and an object whose id equals
                    // exclude is always ignored. With a specific id, the scan stops at the first
                    // matching object whether or not it crossed the border.
                    if ((255 == objectId || obj.unitId == objectId) && obj.unitId != exclude) {
                        int[] last = obj.lastPosition;
                        int[] pos = obj.position;
                        boolean wasInside = last[0] >= left && last[1] >= top && last[0] < left + width && last[1] < top + height;
                        boolean isInside = pos[0] >= left && pos[1] >= top && pos[0] < left + width && pos[1] < top + height;
                        // kind 4 fires on entering the area, kind 5 on leaving it
                        if (kind == 4 ? isInside && !wasInside : !isInside && wasInside) {
                            return true;
                        }

                        if (255 != objectId) {
                            return false;
                        }
                    }
                }
                return false;
            }
            case 6:
                if (data[arg] == (this.triggerBits & data[arg])) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Runs one command from commandData. Errors are swallowed per command, so the remaining
     * commands of a trigger still run.
     */
    public final void runTriggerCmd(int base) {
        try {
            int[] data;
            int kind = (data = this.commandData.data)[base + 0];
            int arg = base + 1;
            switch (kind) {
                // 1 ends the level, successfully when its byte is nonzero. 3 and 4 set a layer
                // state to 0 or 1; 9 and 10 do the same for groups, and 14 and 15 for tiles.
                case 1:
                    this.returnToMenu(0 != data[arg + 0]);
                    break;
                case 3:
                case 4:
                    this.spriteLayer.setLayerState(data[arg + 0], 3 == kind ? (byte)0 : (byte)1);
                    break;
                // 5 loads level records by index.
                case 5: {
                    int count = data[arg + 0];
                    for (int i = 0; i < count; ++i) {
                        int index = data[arg + 1 + i];
                        // When a level record cannot be turned into an object, its index leaves
                        // liveIds. This can complete the id set that a kind-3 trigger waits for,
                        // so those triggers are re-run.
                        if (null == this.loadObjectAt(index) && this.liveIds.remove(index)) {
                            this.runTriggers((byte)3);
                        }
                    }
                    break;
                }
                case 6: {
                    int count = data[arg + 0];
                    for (int i = 0; i < count; ++i) {
                        this.removeObjectsById(data[arg + 1 + i]);
                    }
                    break;
                }
                // 7 and 8 open the dialog with that key, with its sound.
                case 7:
                case 8:
                    this.switchScreen(0, new Object[]{new Integer(data[arg + 0]), new Integer(0)});
                    break;
                case 9:
                case 10: {
                    int count = data[arg + 0];
                    for (int i = 0; i < count; ++i) {
                        int group = data[arg + 1 + i];
                        this.spriteLayer.setGroupState(group, 9 == kind ? (byte)0 : (byte)1);
                    }
                    break;
                }
                // 11 queues a command with a delay, or routes it at once when the delay is
                // negative.
                case 11:
                    if (data[arg + 0] < 0) {
                        this.routeCommand(data[arg + 1], data[arg + 2], data[arg + 3], data[arg + 4]);
                        break;
                    }

                    this.pushCommand(data[arg + 0], data[arg + 1], data[arg + 2], data[arg + 3], data[arg + 4]);
                    break;
                case 12:
                case 13: {
                    int count = data[arg + 0];
                    for (int i = 0; i < count; ++i) {
                        int trigger = data[arg + 1 + i];
                        if (12 == kind) {
                            // Command 12 clears bit 0 so the trigger can fire again, and command
                            // 13 sets it so the trigger stays silent. The argument is a trigger
                            // number, which is mapped through triggerOffsets to its header.
                            this.triggerData.data[this.triggerOffsets.data[trigger] + 1] &= ~1;
                        } else {
                            this.triggerData.data[this.triggerOffsets.data[trigger] + 1] |= 1;
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                    this.spriteLayer.setTileState(data[arg + 0], 14 == kind ? (byte)0 : (byte)1);
                    break;
                // These kinds are read by readTriggers but do nothing here.
                case 16:
                case 17:
                case 21:
                    break;
                case 18:
                    break;
                // 20 stores the centre of another trigger's area. That trigger must be of kind 4
                // or 5 for slots 4 to 7 to hold an area.
                case 20: {
                    int trigger = this.triggerOffsets.data[data[arg]];
                    this.triggerPos[0] = this.triggerData.data[trigger + 4 + 0] + this.triggerData.data[trigger + 4 + 2] / 2;
                    this.triggerPos[1] = this.triggerData.data[trigger + 4 + 1] + this.triggerData.data[trigger + 4 + 3] / 2;
                    this.triggerPos[2] = 0;
                    break;
                }
                case 22:
                    GameCanvas.playSound(data[arg + 0]);
                    break;
                // 24 clears, sets or flips bits for operation 0, 1 or 2, then runs kind-6
                // triggers, so a mask completed by the change fires at once.
                case 24: {
                    int bits = data[arg + 0];
                    switch (data[arg + 1]) {
                        case 0:
                            this.triggerBits &= ~bits;
                            break;
                        case 1:
                            this.triggerBits |= bits;
                            break;
                        case 2:
                            this.triggerBits ^= bits;
                            break;
                        default:
                            break;
                    }

                    this.runTriggers((byte)6);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a box around the view centre that extends by tileToX and tileToY of the screen size
     * plus 80 on each side. Each area trigger outside the box gets state bit 1, so runTriggers
     * skips it; an area that intersects again has the bit cleared.
     */
    public final void updateViewport(int centerX, int centerY) {
        if (!this.initialized) {
            return;
        }

        viewBox[0] = tileToX(centerX, centerY) - tileToX(GameCanvas.GAME_WIDTH + 80, 0);
        viewBox[1] = tileToY(centerX, centerY) - tileToY(0, GameCanvas.GAME_HEIGHT + 80);
        viewBox[2] = tileToX(centerX, centerY) + tileToX(GameCanvas.GAME_WIDTH + 80, 0);
        viewBox[3] = tileToY(centerX, centerY) + tileToY(0, GameCanvas.GAME_HEIGHT + 80);

        for (int i = 0; i < this.triggerOffsets.size; ++i) {
            int base = this.triggerOffsets.data[i];
            int[] data;
            switch ((data = this.triggerData.data)[base + 0]) {
                case 4:
                case 5:
                    areaBox[0] = data[base + 4 + 0];
                    areaBox[1] = data[base + 4 + 1];
                    areaBox[2] = areaBox[0] + data[base + 4 + 2];
                    areaBox[3] = areaBox[1] + data[base + 4 + 3];
                    if (GameCanvas.rectsIntersect(viewBox, areaBox)) {
                        data[base + 1] &= ~2;
                        break;
                    }

                    data[base + 1] |= 2;
                    break;
                default:
                    break;
            }
        }
    }

    public final void createTextLines() {
        this.textLines = new Vector();
    }

    public final void releaseTextLines() {
        this.textLines = null;
    }

    /**
     * Also stops the timer.
     */
    public final void clearTextLines() {
        if (this.textLines != null) {
            this.textLines.removeAllElements();
        }

        this.textTimer = 0;
    }

    public final void showText(String text) {
        this.showTextStyled(text, 0);
    }

    /**
     * Appends the message. Every call restarts the timer at 1000 ms, which also extends the
     * message already on screen. Ignored before createTextLines has run.
     */
    public final void showTextStyled(String text, int style) {
        if (null == this.textLines) {
            return;
        }

        this.textStyle = style;
        this.textLines.addElement(text);
        this.textTimer = 1000;
    }

    /**
     * When the timer runs out, the front message is dropped and the next one, if any, gets another
     * 1000 ms.
     */
    public final void updateTextTimer(int dt) {
        if (this.textTimer <= 0) {
            return;
        }

        this.textTimer -= dt;
        if (this.textTimer > 0) {
            return;
        }

        if (!this.textLines.isEmpty()) {
            this.textLines.removeElementAt(0);
        }

        if (!this.textLines.isEmpty()) {
            this.textTimer = 1000;
        }
    }

    /**
     * Messages are drawn only while no interactive screen is on top.
     */
    public final void drawText(DrawContext g) {
        if (this.textLines != null && !this.textLines.isEmpty()) {
            if (!this.topScreenInteractive()) {
                this.drawTextLine(g, (String)this.textLines.elementAt(0), this.textStyle);
            }
        }
    }

    /**
     * Style bit 2 puts the message 37 pixels below messageY, bit 1 puts it 40 pixels above the
     * bottom, and otherwise it sits at messageY.
     */
    public final void drawTextLine(DrawContext g, String text, int style) {
        int x = g.getClipX() + GameCanvas.GAME_WIDTH / 2;
        int y;
        if (0 != (style & 2)) {
            y = g.getClipY() + GameCanvas.messageY + 37;
        } else if (0 != (style & 1)) {
            y = g.getClipY() + GameCanvas.GAME_HEIGHT - 40;
        } else {
            y = g.getClipY() + GameCanvas.messageY;
        }

        GameCanvas.drawStringOutlined(g, text, 0, x, y, Graphics.BASELINE | Graphics.HCENTER, 16765952, 0);
    }

    /**
     * A delay of 0 runs on the next runCommands.
     */
    public final void pushCommand(int delay, int target, int command, int arg, int value) {
        this.commandQueue.add(delay);
        this.commandQueue.add(target);
        this.commandQueue.add(command);
        this.commandQueue.add(arg);
        this.commandQueue.add(value);
    }

    /**
     * Target -1 goes to dispatchCommand. A target that no longer exists drops the command by
     * reporting success.
     */
    public final boolean routeCommand(int target, int command, int arg, int value) {
        if (target == -1) {
            return this.dispatchCommand(command, arg, value);
        }

        GameObject obj;
        if ((obj = this.findObjectById(target)) != null) {
            return obj.handleCommand(command, arg, value);
        }

        return true;
    }

    /**
     * A command's delay is reduced each frame until it is 0 or less; the command then runs on the
     * next frame and stays queued while its handler returns false. With delay 30 and 20 ms frames,
     * the delay reads 10, then -10, and the command runs on the third frame. Removal does not
     * advance i, because the next entry slides into its place.
     */
    public final void runCommands(int dt) {
        int i = 0;

        while (i < this.commandQueue.size) {
            int[] data;
            int delay;
            if ((delay = (data = this.commandQueue.data)[i + 0]) > 0) {
                data[i + 0] = delay - dt;
            } else if (this.routeCommand(data[i + 1], data[i + 2], data[i + 3], data[i + 4])) {
                this.commandQueue.removeSlots(5, i);
                continue;
            }

            i += 5;
        }

        // A cooldown slot sends command 5 with its slot number to dispatchCommand when it runs
        // out.
        for (int slot = 0; slot < this.cooldowns.length; ++slot) {
            if (this.cooldowns[slot] > 0) {
                this.cooldowns[slot] -= dt;
                if (this.cooldowns[slot] <= 0) {
                    this.routeCommand(-1, 5, slot, 0);
                }
            }
        }
    }

    public final void clearCommands() {
        this.commandQueue.clear();

        for (int i = 0; i < this.cooldowns.length; ++i) {
            this.cooldowns[i] = 0;
        }
    }

    /**
     * Commands with their own case return early. Only 27 and commands without a case record their
     * values in cmdArgs and run kind-2 triggers, which is how commands 4, 5 and 9 reach the level
     * scripts.
     */
    public final boolean dispatchCommand(int command, int target, int value) {
        switch (command) {
            // 0 removes the object with that unit id; 1 starts a cutscene when value is 0 and
            // closes its bars otherwise; 6 opens a dialog.
            case 0:
                this.removeObject(this.findObjectById(target));
                return true;
            case 1:
                if (0 == value) {
                    this.startCutscene(target);
                } else {
                    this.closeLetterbox();
                }

                return true;
            case 6:
                this.switchScreen(0, new Object[]{new Integer(target), new Integer(0)});
                return true;
            // 7 loads a record and gives it the partner's position array itself, so both objects
            // then share one position.
            case 7: {
                GameObject obj = this.loadObjectAt(target);
                // A record that makes no object, or a partner that is gone, leaves nothing to join.
                GameObject partner = value >= 0 ? this.findObjectById(value) : null;
                if (null != obj && null != partner) {
                    obj.position = partner.position;
                }

                return true;
            }
            // 8 starts cooldown slot target with value milliseconds.
            case 8:
                this.cooldowns[target] = value;
                return true;
            case 10:
                this.showText(this.getString(target));
                return true;
            case 18:
                this.beginTargetSearch();
                return true;
            // 19 takes the first frame of the object's animation for state 18 as the hint icon;
            // otherwise the icon is cleared.
            case 19: {
                GameObject obj = this.findObjectById(target);
                if (null != obj) {
                    int animation = obj.getStateFrameSet(18);
                    if (-1 != animation) {
                        this.hintIcon = this.getAnimationFrames(animation)[0][0];
                        return true;
                    }
                }

                this.hintIcon = -1;
                return true;
            }
            case 20:
                this.swapPrimaryObjects();
                return true;
            case 21:
                this.switchScreen(target, new Object[]{new Integer(value)});
                return true;
            case 22:
                this.removeScreen(target);
                return true;
            // 23 and 25 pin the camera at a tile position, and 23 also stops object updates. 24
            // and 26 release them with the same pairing.
            case 23:
            case 25:
                this.cameraX = tileToX(target, value);
                this.cameraY = tileToY(target, value);
                this.flags |= 0x10000;
                if (23 == command) {
                    this.flags |= 0x20000;
                }

                return true;
            case 24:
            case 26:
                this.flags &= ~0x10000;
                if (24 == command) {
                    this.flags &= ~0x20000;
                }

                return true;
            case 27:
                this.transitionMode = target;
                break;
            default:
                break;
        }

        this.cmdArgs[2] = command;
        this.cmdArgs[3] = target;
        this.cmdArgs[4] = value;
        this.runTriggers((byte)2);
        return true;
    }

    /**
     * Stores the result both as the last result and in the current stage's row, then saves.
     */
    public final void setLastResult(int[] values) {
        if (null == this.lastResult) {
            this.lastResult = new int[3];
        }

        for (int i = 0; i < 3; ++i) {
            this.lastResult[i] = values[i];
            this.stageResults[this.currentStage][i] = values[i];
        }

        this.writeSaveData();
    }

    /**
     * Merges the new row into the list, kept in ascending order of element 2, and returns its
     * position; on equal times the older entry stays first. For times 50 and 70, a new 60 gives
     * 50, 60, 70 and returns 1. When 15 rows are kept and the new time is not below the last one,
     * it is left out.
     */
    public final int addSavedLevel(String name, int[] values) {
        int inserted = 0;
        int[][] entries;
        String[] names = new String[(entries = new int[Math.min(15, this.savedLevels.length + 1)][3]).length];
        int source = 0;

        for (int i = 0; i < entries.length; ++i) {
            if (source < this.savedLevels.length && (values[2] >= this.savedLevels[source][2] || source < i)) {
                entries[i] = this.savedLevels[source];
                names[i] = this.savedNames[source];
                ++source;
            } else {
                entries[i] = values;
                names[i] = name;
                inserted = i;
            }
        }

        this.savedLevels = entries;
        this.savedNames = names;
        return inserted;
    }

    /**
     * Returns an all-zero triple when no level has been finished.
     */
    public final int[] getLastResult() {
        if (null != this.lastResult) {
            return this.lastResult;
        }

        return new int[3];
    }

    /**
     * The field order must match writeSaveState.
     */
    public final void readSaveState(DataInputStream in) throws IOException {
        this.savedLives = in.readInt();
        this.savedTime = in.readLong();
        this.lastResult = GameCanvas.readIntArray(in);
        this.savedLevels = GameCanvas.readIntMatrix(in);
        this.savedNames = GameCanvas.readStringArray(in);
        this.stageResults = GameCanvas.readIntMatrix(in);
    }

    public final void writeSaveState(DataOutputStream out) throws IOException {
        out.writeInt(this.savedLives);
        out.writeLong(this.savedTime);
        GameCanvas.writeIntArray(out, this.getLastResult());
        GameCanvas.writeIntMatrix(out, this.savedLevels);
        GameCanvas.writeStringArray(out, this.savedNames);
        GameCanvas.writeIntMatrix(out, this.stageResults);
    }

    public final void resetSave() {
        this.savedLives = 3;
        this.savedTime = 0L;
    }

    public final boolean isOutOfLives(int lives) {
        if (0 == lives) {
            return true;
        }
        return false;
    }

    /**
     * Out of lives gives 4, the table length. Otherwise it is the highest index whose threshold
     * the play clock exceeds: 1500000 ms gives 1, and exactly 1200000 gives 0.
     */
    public final int getRank() {
        if (this.isOutOfLives(this.levelsLeft)) {
            return scoreThresholds.length;
        }

        long elapsed = this.getElapsed();

        for (int i = scoreThresholds.length - 1; i >= 0; --i) {
            if (elapsed > scoreThresholds[i]) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Layout per stage: a kind int, name and description string indexes, two ints, and a
     * short-counted list of resource groups. The phase mode is 39 plus the kind.
     */
    public final void readStageRecords(DataInputStream in) throws IOException {
        short count = in.readShort();
        this.stageRecords = new int[count][];
        this.stageGroups = new int[count][];
        this.stageNames = new String[count];
        this.stageDesc = new String[count];

        for (int i = 0; i < count; ++i) {
            int kind = in.readInt();
            this.stageNames[i] = this.getString(in.readInt());
            this.stageDesc[i] = this.getString(in.readInt());
            this.stageRecords[i] = new int[4];
            this.stageRecords[i][0] = 39 + kind;
            this.stageRecords[i][1] = i;
            this.stageRecords[i][2] = in.readInt();
            this.stageRecords[i][3] = in.readInt();
            this.stageGroups[i] = new int[in.readShort()];

            for (int j = 0; j < this.stageGroups[i].length; ++j) {
                this.stageGroups[i][j] = in.readInt();
            }
        }
    }

    public final void resetStage() {
        this.savedLevel = 0;
        this.currentStage = 0;
        this.lastResult = null;
    }

    /**
     * Marks the stage after the current one as next and requests it.
     */
    public final void advanceStage() {
        this.savedLevel = (byte)(this.currentStage + 1);
        this.loadCurrentStage();
    }

    /**
     * Turns savedLevel into a phase request; modeType 2 plays the stage before it. Past the last
     * stage, a run inside 1799000 ms goes to name entry titled by string 50, which continues to
     * the high scores, and a slower run goes back to the main menu. A record {39, 2, 7, 9}
     * requests phase 39 with arguments {2, 7, 9}.
     */
    public final void loadCurrentStage() {
        this.currentStage = this.savedLevel;
        if (2 == this.modeType) {
            this.currentStage--;
        }

        if (this.currentStage >= this.stageRecords.length) {
            if (elapsedMs < 1799000L) {
                this.finishedGame = true;
                this.setPhaseArgs(20, new int[]{50, 21});
                return;
            }

            this.setPhaseArgs(17, null);
            return;
        }

        int[] record;
        int nextMode = (record = this.stageRecords[this.currentStage])[0];
        int[] args = new int[record.length - 1];
        System.arraycopy(record, 1, args, 0, args.length);
        this.setPhaseArgs(nextMode, args);
    }

    public final void showMainMenu() {
        this.setMenu(menuMain);
        this.introPhase = 2;
    }

    public final void popMenu() {
        this.popMenuLevel();
    }

    /**
     * Draws the top menu centred in the box, scrolled so the cursor stays visible. For a 48-pixel
     * box, a 16-pixel font and six items, three rows fit; with the cursor on 4 and scroll 0,
     * scroll becomes 2 and rows 2 to 4 are drawn. Arrows mark hidden items above and below, and
     * string 48 appears as a hint when the cursor is on a sound item.
     */
    public final void drawMenu(DrawContext g, int x, int y, int width, int height) {
        int[] items = (int[])this.menuStack.peek();
        int lineHeight = GameCanvas.fontHeight(3);
        int visible;
        int top = y + (height - (visible = Math.min(height / lineHeight, items.length)) * lineHeight) / 2;
        this.menuScroll = Math.min(this.menuIndex, Math.max(this.menuScroll, this.menuIndex - visible + 1));
        int last = this.menuScroll + Math.min(visible, items.length - this.menuScroll) - 1;
        g.translate(0, top - this.menuScroll * lineHeight);

        for (int item = this.menuScroll; item <= last; ++item) {
            String text = this.getString(items[item]);
            int itemY = item * lineHeight;
            GameCanvas.drawStringOutlined(g, text, 3, x + width / 2, itemY, Graphics.TOP | Graphics.HCENTER, 16764006, 0);
            if (item == this.menuIndex) {
                int textWidth = GameCanvas.stringWidth(3, text);
                int left;
                int right = (left = x + (width - textWidth) / 2) + textWidth;
                GameCanvas.drawImage(g, 6658, left - GameCanvas.spriteWidth(6658) * 2, itemY + lineHeight / 2);
                GameCanvas.drawImage(g, 6657, right + GameCanvas.spriteWidth(6657) * 2, itemY + lineHeight / 2);
            }
        }

        g.translate(0, -top + this.menuScroll * lineHeight);
        if (this.menuScroll > 0) {
            GameCanvas.drawImage(g, 6659, x + width / 2, y);
        }

        if (last < items.length - 1) {
            GameCanvas.drawImage(g, 6656, x + width / 2, y + height);
        }

        switch (items[this.menuIndex]) {
            case -1:
            case 20:
            case 21: {
                int hintX = GameCanvas.GAME_WIDTH / 2;
                int hintY = this.inMenu ? 82 : 182;
                GameCanvas.drawLinesOutlined(g, GameCanvas.wrapText(this.getString(48), 0, GameCanvas.GAME_WIDTH), 0, hintX, hintY, Graphics.HCENTER | Graphics.VCENTER, 16765952, 0);
                break;
            }
            default:
                break;
        }
    }

    /**
     * A playing intro sequence takes the whole screen. The first draw moves introPhase from 2 to
     * 1, so startMenuMusic starts the music only after the menu has been drawn. The top menu has a
     * plain background, and submenus show string 17 as a title.
     */
    public final void drawMainMenu(DrawContext g) {
        if (this.isSequencePlaying()) {
            this.drawSequence(g);
            return;
        }

        if (this.introPhase == 2) {
            this.introPhase = 1;
        }

        g.color = 0;
        g.fillRect(0, 0, GameCanvas.GAME_WIDTH, GameCanvas.GAME_HEIGHT);
        if (1 == this.menuStack.size()) {
            g.color = 96685;
            g.fillRect(0, 0, GameCanvas.GAME_WIDTH, GameCanvas.GAME_HEIGHT);
        } else {
            GameCanvas.drawLines(g, GameCanvas.wrapText(this.getString(17), 2, 159), 2, 87, 4, Graphics.TOP | Graphics.HCENTER, 16764006);
            g.color = 16764006;
            g.drawLine(8, 36, 167, 36);
        }

        this.drawMenu(g, 0, 0, GameCanvas.GAME_WIDTH, GameCanvas.GAME_HEIGHT);
    }

    /**
     * Plays the menu music once per showMainMenu, and not over music that is already playing.
     */
    public final void startMenuMusic() {
        if (this.introPhase == 1) {
            this.introPhase = 0;
            if (!GameCanvas.isSoundPlaying(0)) {
                GameCanvas.playSound(0);
            }
        }
    }

    /**
     * The cursor moves freely and is clamped to the current menu at the end. FIRE only records the
     * choice for syncGameState. The clear key backs out through the first of resume, exit and back
     * found in the menu, and in the main menu the right soft key acts as back while it shows id
     * 10. getGameAction can throw for key codes it does not know, which is ignored.
     */
    public final void handleMenuKey(int keyCode) {
        int[] items = (int[])this.menuStack.peek();
        if (null == items) {
            return;
        }

        try {
            int action = this.getGameAction(keyCode);
            if (!this.showingInfo) {
                switch (action) {
                    case Canvas.UP:
                        --this.menuIndex;
                        break;
                    case Canvas.DOWN:
                        ++this.menuIndex;
                        break;
                    case Canvas.FIRE:
                        this.menuSelected = items[this.menuIndex];
                        break;
                    default:
                        break;
                }
            }
        } catch (IllegalArgumentException e) {
        }

        if (keyCode == -8) {
            if (this.menuHasItem(16)) {
                this.handleMenuAction(16);
            } else if (this.menuHasItem(15)) {
                this.handleMenuAction(15);
            } else if (this.menuHasItem(19)) {
                this.handleMenuAction(19);
            }
        } else if (!this.inMenu && keyCode == -7 && this.m_softkeyIds[1] == 10 && this.menuHasItem(19)) {
            this.handleMenuAction(19);
        }

        int[] current = (int[])this.menuStack.peek();
        this.menuIndex = Math.max(0, this.menuIndex);
        this.menuIndex = Math.min(this.menuIndex, current.length - 1);
    }

    /**
     * Item 20 is shown while sound is on and 21 while it is off. The swap is written into every
     * open menu and into menuGame.
     */
    public final void updateSoundItem() {
        int from = 0;
        int to = 0;
        if (!GameCanvas.isSoundOn()) {
            from = 20;
            to = 21;
        }

        if (GameCanvas.isSoundOn()) {
            from = 21;
            to = 20;
        }

        this.replaceMenuItem(from, to);
        this.replaceItem(from, to, menuGame);
    }

    /**
     * Item 25 appears only when the saved stage is after the first and before the end. Item 30 is
     * hidden when moreGamesMode is 0.
     */
    public final boolean isMenuItemVisible(int item) {
        switch (item) {
            case 25:
                if (this.savedLevel > 0 && this.savedLevel < this.stageRecords.length) {
                    return true;
                }
                return false;
            case 30:
                if (moreGamesMode != 0) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    public final boolean menuHasItem(int item) {
        int[] items = (int[])this.menuStack.peek();

        for (int i = 0; i < items.length; ++i) {
            if (items[i] == item) {
                return true;
            }
        }

        return false;
    }

    /**
     * Performs a menu item. Several items only record a phase request through setPhaseArgs, so
     * they take effect on a later frame.
     */
    public final void handleMenuAction(int action) {
        switch (action) {
            // 15 asks for confirmation: in the pause menu through the quit menu, and otherwise
            // through an information page whose action 15 quits the application.
            case 15:
                if (this.inMenu) {
                    this.pushMenu(menuQuit);
                    return;
                }

                this.setPhaseArgs(19, new int[]{40, 41, action});
                return;
            case 16:
                this.clearKeys();
                this.togglePause();
                return;
            // 17 opens the sound and language menu; from the pause menu it has no language item.
            case 17:
                if (!this.inMenu) {
                    menuGame = new int[]{20, 22, 19};
                } else {
                    menuGame = new int[]{20, 19};
                }
                // The rebuilt array takes the table's place, so it keeps its defaults.
                menus[0] = menuGame;

                this.pushMenu(menuGame);
                this.updateSoundItem();
                return;
            case 18:
                this.pushMenu(menuLose);
                return;
            case 19:
                this.popMenuLevel();
                return;
            // 20 and 21 toggle sound. When sound is turned on, a sound plays as feedback: the
            // music in the main menu and sound 1 in the pause menu.
            case 20:
            case 21:
                GameCanvas.toggleSound();
                this.updateSoundItem();
                if (GameCanvas.isSoundOn()) {
                    if (!this.inMenu) {
                        GameCanvas.playSound(0);
                        return;
                    }

                    GameCanvas.playSound(1);
                    return;
                }
                break;
            // 22 reopens the language menu and then rereads every table of bin.all, because the
            // stage names and the dialog table hold strings of the old language. Stage results are
            // reset to zeros.
            case 22:
                try {
                    System.gc();
                    this.loadLanguage(new DataInputStream(this.getClass().getResourceAsStream("/Languages.bin")), true, "");
                    DataInputStream data = new DataInputStream(this.getClass().getResourceAsStream("/bin.all"));
                    this.readFrameSets(data);
                    this.readPhaseRanges(data);
                    this.readStageRecords(data);
                    this.stageResults = new int[this.stageRecords.length][3];
                    this.readDialogTable(data);
                    this.readSceneDefs(data);
                    data.close();
                    System.gc();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 23:
                if (this.inMenu) {
                    this.showingInfo = true;
                    this.showInfo(23, 34);
                    return;
                }

                this.setPhaseArgs(19, new int[]{23, 34});
                return;
            case 24:
                this.setPhaseArgs(19, new int[]{24, 35});
                return;
            // 25 continues from savedLevel with carried lives and time.
            case 25:
                this.modeType = 1;
                this.loadCurrentStage();
                return;
            // 26 starts a new game, asking first when a saved stage would be lost.
            case 26:
                this.modeType = 1;
                if (this.savedLevel > 0 && this.savedLevel < this.stageRecords.length) {
                    this.setPhaseArgs(19, new int[]{40, 42, action});
                    return;
                }

                this.startNewGame((byte)0);
                return;
            // 27 opens the restart menu, whose item 33 restarts the stage from the pause menu.
            case 27:
                if (this.inMenu) {
                    this.pushMenu(menuWin);
                    return;
                }
                break;
            // 28 shows the high scores. Clearing nameText keeps showHighScores from inserting a
            // result.
            case 28:
                this.nameText = null;
                this.setPhaseArgs(21, null);
                break;
            // 30 shows a page that can open the link in mode 2, and a static page otherwise.
            case 30:
                if (moreGamesMode == 2) {
                    System.out.println("requesting wap scene");
                    this.setPhaseArgs(19, new int[]{30, 46, action});
                    return;
                }

                System.out.println("requesting static scene");
                this.setPhaseArgs(19, new int[]{30, 39});
                return;
            // 31 closes the pause menu and returns to the main menu; 32 quits the application.
            case 31:
                this.togglePause();
                this.setPhaseArgs(17, null);
                this.clearMenuIndexes();
                return;
            case 32:
                GameCanvas.quitApp();
                return;
            case 33:
                this.togglePause();
                this.popSoftkeys();
                this.loadCurrentStage();
                this.clearMenuIndexes();
                return;
            default:
                break;
        }
    }

    /**
     * Resets progress, clock, lives and stage results, plays intro sequence 0, which blocks until
     * it ends or is skipped, and requests the first stage.
     */
    public final void startNewGame(byte unused) {
        GameCanvas.stopSounds(true);
        this.resetStage();
        this.resetElapsed();
        this.resetSave();
        this.stageResults = new int[this.stageRecords.length][3];
        GameCanvas.unloadResourceGroup(16);
        GameCanvas.loadResources(false, 0, 0);
        this.playSequence(0);
        this.loadCurrentStage();
    }

    public final void replaceMenuItem(int from, int to) {
        for (int i = 0; i < this.menuStack.size(); ++i) {
            this.replaceItem(from, to, (int[])this.menuStack.elementAt(i));
        }
    }

    /**
     * Replaces items in place, so every holder of that array sees the change.
     */
    public final void replaceItem(int from, int to, int[] items) {
        for (int i = 0; i < items.length; ++i) {
            if (items[i] == from) {
                items[i] = to;
            }
        }
    }

    /**
     * Counts the visible items and, when visible is given, copies them in order. pushMenu calls it
     * once to size the array and again to fill it.
     */
    public final int filterMenuItems(int[] items, int[] visible) {
        int count = 0;

        for (int i = 0; i < items.length; ++i) {
            if (this.isMenuItemVisible(items[i])) {
                if (visible != null) {
                    visible[count] = items[i];
                }

                ++count;
            }
        }

        return count;
    }

    /**
     * Resets every saved cursor to the first item.
     */
    public final void clearMenuIndexes() {
        for (int i = 0; i < this.menuIndexes.size(); ++i) {
            this.menuIndexes.setElementAt(new Integer(0), i);
        }
    }

    /**
     * Starts a new menu stack. The cursor slots are sized to five, and empty slots are set to 0
     * before the first push stores into slot 0.
     */
    public final void setMenu(int[] items) {
        this.menuStack.removeAllElements();
        this.menuScroll = 0;
        this.menuIndexes.setSize(5);

        for (int i = 0; i < this.menuIndexes.size(); ++i) {
            if (null == this.menuIndexes.elementAt(i)) {
                this.menuIndexes.setElementAt(new Integer(0), i);
            }
        }

        this.pushMenu(items);
        this.textPages = null;
    }

    /**
     * Saves the cursor for the current depth, pushes the visible items and restores the cursor
     * last used at the new depth; a menu from the menus table starts at its default instead and
     * may push soft keys. At depth 1, the cursor goes to slot 1 and slot 2 is read. The win, lose
     * and quit menus also set their explanation text.
     */
    public final void pushMenu(int[] items) {
        this.menuIndexes.setElementAt(new Integer(this.menuIndex), this.menuStack.size());
        int[] visible = new int[this.filterMenuItems(items, null)];
        this.filterMenuItems(items, visible);
        this.menuStack.push(visible);
        this.menuArgStack.push(items);
        this.menuScroll = 0;
        this.menuIndex = (Integer)this.menuIndexes.elementAt(this.menuStack.size());
        int i = 0;

        while (i < menus.length) {
            // Menus are matched by array identity, not by contents. An array rebuilt with equal
            // items gets the defaults of the menus table only once it is put in its place.
            if (items != menus[i]) {
                ++i;
                continue;
            }

            this.menuIndex = menuDefaults[i][0];
            if (menuDefaults[i][1] != -1 || menuDefaults[i][2] != -1) {
                this.pushSoftkeys(menuDefaults[i][1], menuDefaults[i][2]);
            }
            break;
        }

        if (menuWin == items) {
            this.setInfoText(this.getString(43));
        }

        if (menuLose == items) {
            this.setInfoText(this.getString(44));
        }

        if (menuQuit == items) {
            this.setInfoText(this.getString(41));
        }
    }

    /**
     * Reverse of pushMenu: stores the cursor at the current depth, pops both stacks, pops soft
     * keys for menus that pushed them, and restores the cursor of the depth below.
     */
    public final void popMenuLevel() {
        this.menuIndexes.setElementAt(new Integer(this.menuIndex), this.menuStack.size());
        int[] items = (int[])this.menuArgStack.peek();
        this.menuStack.pop();
        this.menuArgStack.pop();
        this.menuScroll = 0;
        int i = 0;

        while (i < menus.length) {
            if (items != menus[i]) {
                ++i;
                continue;
            }

            if (menuDefaults[i][1] != -1 || menuDefaults[i][2] != -1) {
                this.popSoftkeys();
            }
            break;
        }

        this.menuIndex = (Integer)this.menuIndexes.elementAt(this.menuStack.size());
        this.textPages = null;
    }

    /**
     * Asks the platform to open moreGamesUrl and then quits. A failure is printed and the game
     * stays open.
     */
    public final void openMoreGames() {
        try {
            System.out.println(new StringBuffer().append("platform request for: ").append(moreGamesUrl).toString());
            GameCanvas.m_midlet.platformRequest(moreGamesUrl);
            GameCanvas.quitApp();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Layout per sequence: two ints, then a short-counted list of three-int script rows.
     */
    public final void readPhaseRanges(DataInputStream in) throws IOException {
        short count = in.readShort();
        this.phaseRanges = new int[count][2];
        this.phaseScripts = new int[count][][];

        for (int i = 0; i < count; ++i) {
            this.phaseRanges[i][0] = in.readInt();
            this.phaseRanges[i][1] = in.readInt();
            short steps = in.readShort();
            this.phaseScripts[i] = new int[steps][3];

            for (int j = 0; j < this.phaseScripts[i].length; ++j) {
                this.phaseScripts[i][j][0] = in.readInt();
                this.phaseScripts[i][j][1] = in.readInt();
                this.phaseScripts[i][j][2] = in.readInt();
            }
        }
    }

    public final boolean isSequencePlaying() {
        if (-1 != this.curSequence) {
            return true;
        }
        return false;
    }

    /**
     * Blocks while the sequence plays in 50 ms ticks, advancing a frame every phaseRanges[1] ms
     * until the animation's frames run out or FIRE is pressed. On each new frame, the first script
     * row for that frame sets a caption and plays a sound. Index -1 only loads and unloads the
     * resources.
     */
    public final void playSequence(int index) {
        GameCanvas.loadResourceGroup(11);
        GameCanvas.loadResources(false, 0, 0);
        GameCanvas.stopSounds(true);
        this.curSequence = index;
        if (-1 == this.curSequence) {
            return;
        }

        this.phaseText = null;
        this.phaseTextX = 0;
        int textTime = -1;
        this.clearKeys();
        int frameTimer = 0;
        this.phaseFrame = 0;

        while (this.phaseFrame < this.getAnimationFrames(this.phaseRanges[this.curSequence][0])[0].length) {
            this.repaintAndWait();

            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }

            frameTimer += 50;
            // long captions scroll, short ones stay centred for a while
            if (-1 == textTime) {
                this.phaseTextX -= 8;
            } else {
                textTime += 50;
                if (textTime >= 1200) {
                    this.phaseText = null;
                }
            }

            if (frameTimer >= this.phaseRanges[this.curSequence][1]) {
                frameTimer = 0;
                ++this.phaseFrame;

                for (int step = 0; step < this.phaseScripts[this.curSequence].length; ++step) {
                    if (this.phaseFrame == this.phaseScripts[this.curSequence][step][0]) {
                        if (94 != this.phaseScripts[this.curSequence][step][1]) {
                            this.phaseText = this.getString(this.phaseScripts[this.curSequence][step][1]);
                            int textWidth;
                            // A caption wider than the screen starts at the right edge and scrolls
                            // 8 pixels per tick. A narrower one is centred on x 88 and cleared
                            // after 1200 ms.
                            if ((textWidth = GameCanvas.stringWidth(0, this.phaseText)) > GameCanvas.GAME_WIDTH) {
                                this.phaseTextX = GameCanvas.GAME_WIDTH;
                                textTime = -1;
                            } else {
                                this.phaseTextX = 88 - textWidth / 2;
                                textTime = 0;
                            }
                        }

                        if (38 != this.phaseScripts[this.curSequence][step][2]) {
                            GameCanvas.playSound(this.phaseScripts[this.curSequence][step][2]);
                        }
                        break;
                    }
                }
            }

            this.clearInputFrame();
            if (this.isActionPressed(Canvas.FIRE)) {
                this.clearKeys();
                break;
            }
        }

        this.curSequence = -1;
        GameCanvas.unloadResourceGroup(11);
    }

    public final void drawSequence(DrawContext g) {
        g.color = 0;
        g.fillRect(0, 0, g.clipWidth, g.clipHeight);
        GameCanvas.drawImage(g, this.getAnimationFrames(this.phaseRanges[this.curSequence][0])[0][this.phaseFrame], g.clipWidth / 2, g.clipHeight / 2);
        if (null != this.phaseText) {
            GameCanvas.drawStringOutlined(g, this.phaseText, 0, this.phaseTextX, 198, Graphics.VCENTER, 16777215, 0);
        }
    }

    /**
     * Without a player, only the HUD strip is blanked. The health bar is clipped to 47 pixels
     * times health over maximum health, so 30 of 60 shows 23 pixels. The lives count is drawn as
     * one character, '0' plus levelsLeft.
     */
    public final void drawHud(DrawContext g) {
        if (null == this.playerObj) {
            g.color = 0;
            g.fillRect(0, 202, GameCanvas.GAME_WIDTH, 18);
            return;
        }

        GameCanvas.drawImage(g, 5640, 88, 211);
        g.color = 0;
        g.fillRect(0, 200, GameCanvas.GAME_WIDTH, 2);
        g.setClip(54, 0, 47 * this.playerObj.health / this.playerObj.unitType.maxHealth, GameCanvas.GAME_HEIGHT);
        GameCanvas.drawImage(g, 5636, 77, 210);
        g.setClip(0, 0, GameCanvas.GAME_WIDTH, GameCanvas.GAME_HEIGHT);
        GameCanvas.drawImage(g, 41 == this.playerObj.unitType.typeId ? 5635 : 5639, 113, 210);
        GameCanvas.drawImage(g, 6409, 125, 211);
        this.digitBuf[0] = (char)(48 + this.levelsLeft);
        g.font = GameCanvas.getFont(3);
        g.color = 16764006;
        g.drawChars(this.digitBuf, 0, this.digitBuf.length, 129, 210 - GameCanvas.fontHeight(3) / 2, Graphics.TOP | Graphics.LEFT);
        this.drawHint(g);
    }

    /**
     * Hidden while screens are open or waiting, and during a cutscene.
     */
    public final void drawHint(DrawContext g) {
        if (-1 != this.hintIcon && !this.hasPendingScreens()) {
            if (-1 != this.cutsceneId) {
                return;
            }

            GameCanvas.drawImage(g, 2179, 125, 197);
            GameCanvas.drawImage(g, this.hintIcon, 152, 193);
        }
    }

    /**
     * Fills filled pixels from the left when the bar is wider than tall, otherwise from the top,
     * and the rest in backColor.
     */
    public final void drawProgressBar(DrawContext g, int x, int y, int width, int height, int filled, int fillColor, int backColor) {
        if (width > height) {
            g.color = fillColor;
            g.fillRect(x, y, filled, height);
            g.color = backColor;
            g.fillRect(x + filled, y, width - filled, height);
            return;
        }

        g.color = fillColor;
        g.fillRect(x, y, width, filled);
        g.color = backColor;
        g.fillRect(x, y + filled, width, height - filled);
    }

    /**
     * Builds a level. sceneArgs[1] names the sprite layer, and sceneArgs[2] the entry in
     * Levels.bin holding the record table and the triggers. Lives and clock come from modeType,
     * then kind-1 triggers run and the camera is placed before progress reaches 1000.
     */
    public final void beginLevel() {
        cameraParams = cameraMatrix[0];
        this.clipX = 0;
        this.clipY = 0;
        this.clipW = GameCanvas.GAME_WIDTH;
        this.clipH = GameCanvas.GAME_HEIGHT - 18;
        this.pendingMove = false;
        this.hintIcon = -1;
        this.viewW = this.clipW;
        this.viewH = this.clipH;
        this.flags |= 0x1001;
        this.curStageIndex = this.currentStage;

        for (int i = 0; i < this.stageGroups[this.curStageIndex].length; ++i) {
            GameCanvas.loadResourceGroup(this.stageGroups[this.curStageIndex][i]);
        }

        GameCanvas.loadResources(true, 100, 700);
        this.initTriggers();
        this.ensureOverlay();
        this.spriteLayer.load(this.sceneArgs[1]);
        this.setProgress(800);

        // A failure while reading level data is ignored, leaving the tables filled as far as they
        // were read.
        try {
            DataInputStream in = GameCanvas.openResourceEntry("/Levels.bin", this.sceneArgs[2]);
            this.readBlobTable(in);
            this.setProgress(850);
            this.readTriggers(in);
            in.close();
        } catch (Exception e) {
        }

        this.setProgress(900);
        this.pickupCount = 0;
        switch (this.modeType) {
            case 0:
                this.levelsLeft = this.startLives;
                this.setElapsed(0L);
                break;
            case 1:
                this.levelsLeft = this.savedLives;
                this.setElapsed(this.savedTime);
                break;
            default:
                break;
        }

        this.runTriggers((byte)1);
        this.setProgress(950);
        this.updateCamera(true);
        this.updateView(0, false);
        this.setProgress(1000);
    }

    /**
     * Releases what beginLevel loaded. curStageIndex keeps the stage whose groups were loaded,
     * even if currentStage has changed since.
     */
    public final void endLevel() {
        for (int i = 0; i < this.stageGroups[this.curStageIndex].length; ++i) {
            GameCanvas.unloadResourceGroup(this.stageGroups[this.curStageIndex][i]);
        }

        this.clearBlob();
        this.releaseTriggers();
        this.spriteLayer.release();
        this.spriteLayer = null;
    }

    /**
     * Per frame in a level: enemy contact, then pickups touching either player, then triggers and
     * the clock. Pickup types 2 and 3 heal the player by their own health value and are queued for
     * removal. Other objects with ability 15 in state 1 leave liveIds and are queued too.
     * pickupCount cycles 1, 2, 3, 4, 0, so sound 35 plays on the first of every five type-2
     * pickups.
     */
    public final void updateGameplay(int dt) {
        this.checkEnemyContact(dt);
        Vector active;
        int size = (active = this.activeObjects).size();

        for (int i = 0; i < size; ++i) {
            GameObject obj;
            if ((obj = (GameObject)active.elementAt(i)) != this.playerObj && obj != this.secondObj) {
                boolean touchesPlayer = obj.overlapsWith(this.playerObj);
                boolean touchesSecond = null == this.secondObj ? false : obj.overlapsWith(this.secondObj);
                if (touchesPlayer || touchesSecond) {
                    switch (obj.unitType.typeId) {
                        case 2: {
                            this.playerObj.adjustHealth(obj.health, false);
                            this.pickupCount = (this.pickupCount + 1) % 5;
                            if (1 == this.pickupCount) {
                                GameCanvas.playSound(35);
                            }
                            break;
                        }
                        case 3: {
                            this.playerObj.adjustHealth(obj.health, false);
                            GameCanvas.playSound(5);
                            break;
                        }
                        default:
                            if (obj.hasAbility(15) && 1 == obj.getState()) {
                                this.onObjectRemoved(obj);
                                break;
                            }
                            continue;
                    }

                    this.pushCommand(0, -1, 0, obj.unitId, 0);
                }
            }
        }

        this.updateTriggers();
        this.tickElapsed(dt);
    }

    public final void drawGameplay(DrawContext g) {
        if (!GameCanvas.m_paused) {
            this.drawHud(g);
        }
    }

    public final void drawButtonImage(DrawContext g, int x, int y, int column, int row) {
        GameCanvas.drawImage(g, buttonImages[row][column], x, y);
    }

    /**
     * Alternates every 200 ms of m_timeNow.
     */
    public final boolean blinkPhase() {
        if (this.m_timeNow / 200L % 2L != 0L) {
            return true;
        }
        return false;
    }

    /**
     * Only the outermost call sets up the screen: it stops sounds, wraps the description for
     * paging and resets progress. linesPerPage is 92 divided by the font height, which is 7 for a
     * 13-pixel font.
     */
    public final void beginBusy(String title, String description) {
        if (this.busyDepth++ == 0) {
            GameCanvas.stopSounds(false);
            this.scrollLine = 0;
            this.linesPerPage = 92 / GameCanvas.fontHeight(3);
            if (description != null) {
                this.textPages = GameCanvas.wrapText(description, 3, 160);
            } else {
                this.textPages = null;
            }

            this.loadProgress = 0;
        }

        this.transitionMode = 1;
        this.setProgress(0);
    }

    public final void endBusy(boolean keepScreen) {
        this.setProgress(1000);
        if (!keepScreen) {
            this.endBusyScreen();
        }
    }

    /**
     * Progress never goes down, and each accepted value repaints, so the bar moves during blocking
     * loads.
     */
    public final void setProgress(int progress) {
        if (this.busyDepth > 0 && progress >= this.loadProgress) {
            this.loadProgress = progress;
            this.repaintAndWait();
        }
    }

    /**
     * UP pages back; DOWN, FIRE or the left soft key page forward. Once loading is complete,
     * confirming on the last page, or pressing the right soft key while it shows id 4, closes the
     * screen and runs endPhaseTransition.
     */
    public final void updateBusy() {
        this.m_timeLast = 0L;
        boolean lastPage = true;
        if (null != this.textPages) {
            if (this.scrollLine + this.linesPerPage < this.textPages.size()) {
                lastPage = false;
            }

            if (this.isActionPressed(Canvas.UP)) {
                this.scrollLine = this.scrollLine - this.linesPerPage >= 0 ? this.scrollLine - this.linesPerPage : 0;
            } else if (this.isActionPressed(Canvas.DOWN) || this.isActionPressed(Canvas.FIRE) || this.isKeyPressed(-6)) {
                this.scrollLine = lastPage ? this.scrollLine : this.scrollLine + this.linesPerPage;
            }
        }

        if (this.loadProgress >= 1000) {
            this.setSoftkeys(lastPage ? 3 : 6, null != this.textPages && this.linesPerPage < this.textPages.size() ? 4 : -1);
            if (lastPage && (this.isActionPressed(Canvas.FIRE) || this.isKeyPressed(-6)) || this.m_softkeyIds[1] == 4 && this.isKeyPressed(-7)) {
                super.resetPhaseState();
                this.endBusyScreen();
                this.endPhaseTransition();
            }
        }
    }

    /**
     * Only the outermost close clears the text and the soft keys.
     */
    public final void endBusyScreen() {
        if (--this.busyDepth == 0) {
            this.textPages = null;
            this.transitionMode = 1;
            this.setSoftkeys(-1, -1);
        }
    }

    /**
     * The description's scroll bar appears only after loading. Before that, string 70 and a bar
     * filled to 168 times progress over 1000 pixels are shown, which is 84 pixels at 500.
     */
    public final void drawBusy(DrawContext g) {
        g.color = 0;
        g.fillRect(0, 0, GameCanvas.GAME_WIDTH, GameCanvas.GAME_HEIGHT);
        GameCanvas.drawLines(g, GameCanvas.wrapText(this.stageNames[this.currentStage], 2, 167), 2, 87, 4, Graphics.TOP | Graphics.HCENTER, 16764006);
        g.color = 16764006;
        g.drawLine(4, 85, 171, 85);
        if (null != this.textPages && !this.textPages.isEmpty()) {
            int lineHeight = GameCanvas.fontHeight(3);

            for (int i = this.scrollLine; i < Math.min(this.textPages.size(), this.scrollLine + this.linesPerPage); ++i) {
                GameCanvas.drawString(g, (String)this.textPages.elementAt(i), 3, 84, 91 + (i - this.scrollLine) * lineHeight, Graphics.HCENTER, 16764006);
            }

            int total = ((this.textPages.size() - 1) / this.linesPerPage + 1) * this.linesPerPage;
            if (1000 == this.loadProgress) {
                this.drawScrollBar(g, 170, 94, 180, 94 + this.scrollLine * 86 / total, 94 + (this.scrollLine + this.linesPerPage) * 86 / total, true, this.scrollLine > 0, this.scrollLine + this.linesPerPage <= this.textPages.size() - 1);
            }
        }

        if (1000 != this.loadProgress) {
            GameCanvas.drawString(g, this.getString(70), 0, 88, 188, Graphics.TOP | Graphics.HCENTER, 16764006);
            this.drawProgressBar(g, 4, 209, 168, 7, 168 * this.loadProgress / 1000, 16764006, GameCanvas.blendColor(0, 16764006, 0, 255, 128));
        }
    }

    public final void togglePause() {
        this.togglePauseMenu(menuPause);
    }

    /**
     * Pausing needs a level phase, no loading screen and no interactive screen on top.
     */
    public final boolean canPause() {
        if (0 == (screenMode & 0x10) && this.busyDepth <= 0 && !this.topScreenInteractive()) {
            return true;
        }
        return false;
    }

    /**
     * Opening stops sounds, pushes soft key 10 on the right and builds the menu. Closing pops the
     * menu level and the soft keys.
     */
    public final void togglePauseMenu(int[] items) {
        if (!this.canPause()) {
            return;
        }

        this.textPages = null;
        this.menuItems = items;
        this.inMenu = !this.inMenu;
        if (this.inMenu) {
            GameCanvas.stopSounds(false);
            this.pushSoftkeys(-1, 10);
            this.setMenu(this.menuItems);
            return;
        }

        this.popMenuLevel();
        this.popSoftkeys();
    }

    /**
     * An information page opened from the pause menu closes on back and scrolls otherwise.
     */
    public final void updatePauseMenu() {
        if (this.showingInfo) {
            if (this.isBackPressed()) {
                this.endInfo();
                this.showingInfo = false;
            }

            this.scrollInfo();
            return;
        }

        this.startMenuMusic();
    }

    /**
     * A submenu at depth 2 blacks out the world. String 47 is shown above the panel only when no
     * explanation text is set.
     */
    public final void drawPauseMenu(DrawContext g) {
        if (!this.inMenu) {
            return;
        }

        if (this.showingInfo) {
            this.drawInfo(g);
            return;
        }

        if (2 == this.menuStack.size()) {
            g.color = 0;
            g.fillRect(0, 0, GameCanvas.GAME_WIDTH, GameCanvas.GAME_HEIGHT);
        }

        g.color = 11083;
        g.fillRect(0, 154, GameCanvas.GAME_WIDTH, 66);
        if (null == this.textPages) {
            Vector hint = GameCanvas.wrapText(this.getString(47), 3, 168);

            for (int i = 0; i < hint.size(); ++i) {
                GameCanvas.drawStringOutlined(g, (String)hint.elementAt(i), 3, 88, 149 + (i - hint.size() + 1) * GameCanvas.fontHeight(3), Graphics.BOTTOM | Graphics.HCENTER, 16764006, 0);
            }
        }

        this.drawMenu(g, 4, 163, 168, 48);
        if (null != this.textPages) {
            for (int i = 0; i < this.textPages.size(); ++i) {
                GameCanvas.drawStringOutlined(g, (String)this.textPages.elementAt(i), 0, 88, 16 + i * GameCanvas.fontHeight(0), Graphics.TOP | Graphics.HCENTER, 16764006, 0);
            }
        }
    }

    /**
     * Decides how the run continues. With lives left, modeType becomes 1, so lives and time carry
     * over, and savedLevel moves past this stage. Out of lives, it becomes 0 and the ending page
     * shows at once. The snapshot in menuAux feeds the result lines and setLastResult.
     */
    public final void startResults() {
        GameCanvas.loadResourceGroup(22);
        GameCanvas.loadResourceGroup(32);
        GameCanvas.loadResources(false, 0, 0);
        boolean outOfLives = this.isOutOfLives(this.levelsLeft);
        this.gameOverShown = outOfLives;
        this.pushSoftkeys(3, -1);
        if (!outOfLives) {
            this.modeType = 1;
        } else {
            this.modeType = 0;
        }

        if (0 != this.modeType) {
            this.savedLevel = (byte)(this.currentStage + 1);
        }

        this.menuAux = new int[]{this.currentStage, (int)this.getElapsedDelta(), (int)this.getElapsed()};
        if (!this.gameOverShown) {
            this.resultSoundPending = true;
        } else {
            this.playResultSound();
        }

        this.unlockPending = false;
    }

    public final void endResults() {
        this.popSoftkeys();
        GameCanvas.unloadResourceGroup(32);
        GameCanvas.unloadResourceGroup(22);
    }

    /**
     * Confirming on the last stage first plays the ending, if inside the time limit, and shows the
     * ending page. The next confirm with lives left saves the result and advances, which past the
     * last stage leads to name entry or the main menu. Without lives it returns to the main menu.
     */
    public final void updateResults() {
        if (this.unlockPending && GameCanvas.findPlayingSound() != 37) {
            this.unlockPending = false;
            GameCanvas.playSound(2);
        }

        if (this.endingPending) {
            if (this.getElapsed() <= 1799000L) {
                this.playSequence(1);
            }

            this.endingPending = false;
            this.gameOverShown = true;
            this.clearKeys();
            this.pushSoftkeys(3, -1);
            this.playResultSound();
        }

        if (this.resultSoundPending) {
            GameCanvas.playSound(36);
            this.resultSoundPending = false;
        }

        if (this.isKeyPressed(-6) || this.isActionPressed(Canvas.FIRE)) {
            if (this.currentStage + 1 >= this.stageRecords.length && !this.gameOverShown) {
                this.endingPending = true;
                this.popSoftkeys();
                return;
            }

            this.gameOverShown = false;
            if (!this.isOutOfLives(this.levelsLeft)) {
                this.setLastResult(this.menuAux);
                this.advanceStage();
                return;
            }

            this.setPhaseArgs(17, null);
        }
    }

    /**
     * A stage index past the end is shown as stage 0.
     */
    public final void drawResults(DrawContext g) {
        if (this.isSequencePlaying()) {
            this.drawSequence(g);
            return;
        }

        if (this.gameOverShown) {
            this.drawEnding(g);
            return;
        }

        g.color = 0;
        g.fillRect(0, 0, GameCanvas.GAME_WIDTH, GameCanvas.GAME_HEIGHT);
        byte stage = this.currentStage < this.stageRecords.length ? this.currentStage : (byte)0;
        Vector title;
        (title = GameCanvas.wrapText(this.stageNames[stage], 3, GameCanvas.GAME_WIDTH)).addElement(this.getString(62));
        GameCanvas.drawLines(g, title, 3, 88, 0, Graphics.TOP | Graphics.HCENTER, 16764006);
        g.color = 16764006;
        g.drawLine(0, 51, GameCanvas.GAME_WIDTH, 51);
        GameCanvas.drawImage(g, 5643, 88, 101);

        for (int i = 0; i < 3; ++i) {
            GameCanvas.drawString(g, this.formatResultLine(i), 3, 88, 148 + i * (GameCanvas.fontHeight(3) + 2), Graphics.TOP | Graphics.HCENTER, 16764006);
        }
    }

    /**
     * Text chosen by rank, filled in with the minutes beyond 1799000 ms, where 0 becomes 1. A
     * clock of 1919000 ms gives 2.
     */
    public final void drawEnding(DrawContext g) {
        g.color = 0;
        g.fillRect(0, 0, GameCanvas.GAME_WIDTH, GameCanvas.GAME_HEIGHT);
        int rank = this.getRank();
        int minutes;
        if ((minutes = (int)((this.getElapsed() - 1799000L) / 60000L)) == 0) {
            minutes = 1;
        }

        GameCanvas.drawLines(g, GameCanvas.wrapText(GameCanvas.formatString(this.getString(65 + rank), new Object[]{new Integer(minutes)}), 1, GameCanvas.GAME_WIDTH), 1, 88, 0, Graphics.TOP | Graphics.HCENTER, 16764006);
        GameCanvas.drawImage(g, rank < 3 ? 8192 : 8193, 88, 135);
        GameCanvas.drawString(g, this.formatResultLine(2), 0, 88, 211, Graphics.HCENTER | Graphics.VCENTER, 16764006);
    }

    public final String formatResultLine(int line) {
        String format = this.getString(63 + line - 1);
        switch (line) {
            case 1:
                return GameCanvas.formatString(format, new Object[]{new Integer(this.menuAux[line] / 1000 / 60)});
            case 2:
                return GameCanvas.formatString(format, new Object[]{new Integer(this.menuAux[line] / 1000 / 60)});
            default:
                return "";
        }
    }

    /**
     * Inside the time limit with lives left, sound 37 plays and unlockPending follows it with
     * sound 2; otherwise sound 3 plays.
     */
    public final void playResultSound() {
        if (this.getElapsed() <= 1799000L && !this.isOutOfLives(this.levelsLeft)) {
            this.unlockPending = true;
            GameCanvas.playSound(37);
            return;
        }

        GameCanvas.playSound(3);
    }

    /**
     * sceneArgs holds the title string, the text string, an optional action and an optional return
     * phase, which defaults to 17. Text 35 has the MIDlet-Version property, or 1.0, filled in.
     */
    public final void startInfo() {
        if (35 != this.sceneArgs[1]) {
            this.setInfoText(this.getString(this.sceneArgs[1]));
        } else {
            String version = GameCanvas.m_midlet.getAppProperty("MIDlet-Version");
            if (null == version) {
                version = "1.0";
            }

            this.setInfoText(GameCanvas.formatString(this.getString(this.sceneArgs[1]), new Object[]{version}));
        }

        if (this.sceneArgs.length > 2) {
            this.infoAction = this.sceneArgs[2];
        } else {
            this.infoAction = -1;
        }

        if (this.sceneArgs.length > 3) {
            this.infoReturnMode = this.sceneArgs[3];
        } else {
            this.infoReturnMode = 17;
        }

        this.infoTitle = this.sceneArgs[0];
        this.updateInfoSoftkeys();
    }

    /**
     * Shows a page inside the pause menu without a phase change.
     */
    public final void showInfo(int title, int text) {
        this.infoTitle = title;
        this.setInfoText(this.getString(text));
        this.infoAction = -1;
        this.infoReturnMode = 17;
        this.updateInfoSoftkeys();
        this.clearKeys();
    }

    /**
     * Pages with an action show two confirm keys. Plain pages show a scroll key only when the text
     * is longer than one page.
     */
    public final void updateInfoSoftkeys() {
        if (-1 != this.infoAction) {
            this.pushSoftkeys(8, 9);
            return;
        }

        this.pushSoftkeys(this.textPages.size() > this.linesPerPage ? 6 : -1, 10);
    }

    /**
     * Wraps the text to 151 pixels. linesPerPage is 151 divided by the font height, which is 11
     * for a 13-pixel font.
     */
    public final void setInfoText(String text) {
        if (null == text) {
            this.textPages = null;
            return;
        }

        this.scrollLine = 0;
        this.linesPerPage = 151 / GameCanvas.fontHeight(0);
        this.textPages = GameCanvas.wrapText(text, 0, 151);
    }

    public final void endInfo() {
        this.textPages = null;
        this.popSoftkeys();
    }

    /**
     * 26 leaves the information phase directly before starting a new game; 28 clears the
     * high-score list; 49 toggles sound and returns.
     */
    public final void runInfoAction(int action) {
        switch (action) {
            case 15:
                GameCanvas.quitApp();
                return;
            case 26:
                this.enterPhase(17, null);
                this.startNewGame((byte)0);
                return;
            case 28:
                this.savedLevels = new int[0][0];
                this.savedNames = new String[0];
                this.setPhaseArgs(21, null);
                return;
            case 30:
                this.openMoreGames();
                break;
            case 49:
                GameCanvas.toggleSound();
                this.setPhaseArgs(this.infoReturnMode, null);
                return;
            default:
                break;
        }
    }

    /**
     * Back returns to infoReturnMode. On an action page, FIRE or the left soft key runs the
     * action; plain pages scroll.
     */
    public final void updateInfo() {
        if (this.isBackPressed()) {
            this.setPhaseArgs(this.infoReturnMode, null);
        }

        if (-1 != this.infoAction) {
            if (this.isActionPressed(Canvas.FIRE) || this.isKeyPressed(-6)) {
                this.runInfoAction(this.infoAction);
            }

            return;
        }

        this.scrollInfo();
    }

    public final boolean isBackPressed() {
        if (!this.isKeyPressed(-7) && !this.isKeyPressed(-8)) {
            return false;
        }
        return true;
    }

    /**
     * UP goes to the start of the previous page: with 5 lines per page, 7 goes to 0 and 10 goes to
     * 5. DOWN moves a page on only if lines remain beyond it, and hides the scroll key once the
     * last page is reached.
     */
    public final void scrollInfo() {
        if (this.isActionPressed(Canvas.UP)) {
            this.scrollLine = Math.max(0, this.linesPerPage * (this.scrollLine / this.linesPerPage - 1));
            if (this.scrollLine + this.linesPerPage < this.textPages.size()) {
                this.setSoftkey(0, 6);
                return;
            }
        } else if (this.isActionPressed(Canvas.DOWN) || this.isActionPressed(Canvas.FIRE) || this.isKeyPressed(-6)) {
            int next;
            if ((next = this.scrollLine + this.linesPerPage < this.textPages.size() ? this.scrollLine + this.linesPerPage : this.scrollLine) + this.linesPerPage >= this.textPages.size()) {
                this.setSoftkey(0, -1);
            }

            if (next != this.scrollLine) {
                this.scrollLine = next;
            }
        }
    }

    /**
     * Action pages centre their lines around y 118, while plain pages start at y 43. The scroll
     * bar scale rounds the line count up to whole pages.
     */
    public final void drawInfo(DrawContext g) {
        g.color = 0;
        g.fillRect(0, 0, GameCanvas.GAME_WIDTH, GameCanvas.GAME_HEIGHT);
        GameCanvas.drawLines(g, GameCanvas.wrapText(this.getString(this.infoTitle), 2, 170), 2, 88, 4, Graphics.TOP | Graphics.HCENTER, 16764006);
        g.color = 16764006;
        g.drawLine(3, 36, 173, 36);
        if (null == this.textPages) {
            return;
        }

        int lineHeight = GameCanvas.fontHeight(0);
        int end = Math.min(this.textPages.size(), this.scrollLine + this.linesPerPage);
        int top = 118 - end * lineHeight / 2;

        for (int i = this.scrollLine; i < end; ++i) {
            if (-1 != this.infoAction) {
                GameCanvas.drawString(g, (String)this.textPages.elementAt(i), 0, 83, top + (i - this.scrollLine) * lineHeight, Graphics.TOP | Graphics.HCENTER, 16764006);
            } else {
                GameCanvas.drawString(g, (String)this.textPages.elementAt(i), 0, 8, 43 + (i - this.scrollLine) * lineHeight, Graphics.TOP | Graphics.LEFT, 16764006);
            }
        }

        int total = ((this.textPages.size() - 1) / this.linesPerPage + 1) * this.linesPerPage;
        if (this.linesPerPage < this.textPages.size()) {
            g.color = 0;
            g.fillRect(162, 47, 5, 131);
            int thumbTop = this.scrollLine * 131 / total;
            g.color = 16764006;
            g.fillRect(162, 47 + thumbTop, 5, (this.scrollLine + this.linesPerPage) * 131 / total - thumbTop);
        }
    }

    /**
     * Names hold up to eight characters.
     */
    public final void startNameInput() {
        this.pendingChar = '\0';
        this.nameBuffer = new StringBuffer();
        this.nameText = this.nameBuffer.toString();
        this.maxNameLength = 8;
        this.pushSoftkeys(3, 7);
    }

    public final void endNameInput() {
        this.nameBuffer = null;
        this.popSoftkeys();
    }

    /**
     * The left soft key or FIRE confirms, except that a FIRE arriving together with key 5 is left
     * to typing; a non-empty name then moves to the phase in sceneArgs[1]. Back removes the
     * pending letter first, then the last committed one.
     */
    public final void updateNameEntry() {
        if (!this.isKeyPressed(-6) && (!this.isActionPressed(Canvas.FIRE) || this.isKeyPressed(Canvas.KEY_NUM5))) {
            if (this.isKeyPressed(-7) || this.isKeyPressed(-8)) {
                if ('\0' != this.pendingChar) {
                    this.pendingChar = '\0';
                } else if (this.nameBuffer.length() > 0) {
                    this.nameBuffer.deleteCharAt(this.nameBuffer.length() - 1);
                    this.nameText = this.nameBuffer.toString();
                }
            }
        } else {
            this.commitPendingChar();
            if (this.nameText.length() > 0) {
                this.setPhaseArgs(this.sceneArgs[1], null);
            }
        }

        // a character still being cycled is accepted after a second without key presses
        if ((int)(this.currentTime() - this.lastKeyTime) >= 1000) {
            this.commitPendingChar();
        }
    }

    /**
     * Adds the pending letter when there is room, and returns whether one was added.
     */
    public final boolean commitPendingChar() {
        if (this.nameBuffer.length() < this.maxNameLength && '\0' != this.pendingChar) {
            this.nameBuffer.append(this.pendingChar);
            this.nameText = this.nameBuffer.toString();
            this.pendingChar = '\0';
            return true;
        }

        return false;
    }

    /**
     * Multi-tap: string 51 plus the digit lists a key's letters. Pressing the same key while its
     * letter is pending moves to the next letter and wraps around; for a key whose letters are
     * ABC, three presses give C and a fourth gives A. Another key commits the pending letter and
     * starts its own first letter.
     */
    public final void handleNameKey(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9: {
                String letters = this.getString(51 + (keyCode - Canvas.KEY_NUM0));
                if (keyCode == this.lastDigitKey && '\0' != this.pendingChar && 1 < letters.length()) {
                    int index = letters.indexOf(this.pendingChar);
                    this.pendingChar = letters.charAt(-1 == index ? 0 : (index + 1) % letters.length());
                } else {
                    this.commitPendingChar();
                    if (this.nameBuffer.length() < this.maxNameLength) {
                        this.pendingChar = letters.charAt(0);
                    }
                }

                this.lastDigitKey = keyCode;
                this.lastKeyTime = this.currentTime();
                break;
            }
            default:
                break;
        }
    }

    /**
     * The pending letter is drawn after the committed text, in another colour.
     */
    public final void drawNameInput(DrawContext g) {
        g.color = 0;
        g.fillRect(0, 0, GameCanvas.GAME_WIDTH, GameCanvas.GAME_HEIGHT);
        GameCanvas.drawLines(g, GameCanvas.wrapText(this.getString(this.sceneArgs[0]), 1, 162), 1, 88, 88, Graphics.BOTTOM | Graphics.HCENTER, 16764006);
        g.color = 0;
        g.fillRect(16, 95, 142, 20);
        g.color = 16777215;
        g.drawRect(16, 95, 142, 20);
        GameCanvas.drawString(g, this.nameText, 1, 31, 105, Graphics.VCENTER | Graphics.LEFT, 16764006);
        if ('\0' != this.pendingChar) {
            GameCanvas.drawString(g, String.valueOf(this.pendingChar), 1, 31 + GameCanvas.stringWidth(1, this.nameText), 105, Graphics.VCENTER | Graphics.LEFT, 5890143);
        }
    }

    /**
     * Coming from name entry, the last result is inserted under the typed name and saved. nameText
     * is then cleared so the result is inserted once.
     */
    public final void showHighScores() {
        this.menuIndex = 0;
        if (null != this.nameText) {
            this.addSavedLevel(this.nameText, this.getLastResult());
            this.nameText = null;
            this.writeSaveData();
        }

        this.pushSoftkeys(this.savedNames.length > 0 ? 13 : -1, this.finishedGame ? 11 : 10);
    }

    public final void endHighScores() {
        this.menuIndex = 0;
        this.menuScroll = 0;
        this.popSoftkeys();
    }

    /**
     * Back returns to the main menu. UP and DOWN page by five rows. The left soft key asks to
     * clear the list through an information page that returns here.
     */
    public final void updateHighScores() {
        if (this.isKeyPressed(-7) || this.isKeyPressed(-8)) {
            this.finishedGame = false;
            this.setPhaseArgs(17, null);
        }

        if (this.isActionPressed(Canvas.UP) && this.menuIndex >= 5) {
            this.menuIndex -= 5;
            return;
        }

        if (this.isActionPressed(Canvas.DOWN) && this.menuIndex + 5 < this.savedNames.length) {
            this.menuIndex += 5;
            return;
        }

        if (this.isKeyPressed(-6) && this.savedNames.length > 0) {
            this.setPhaseArgs(19, new int[]{40, 45, 28, 21});
        }
    }

    /**
     * Shows five rows starting at menuIndex. Times lose their first three characters, so 01:02:05
     * shows as 02:05.
     */
    public final void drawHighScores(DrawContext g) {
        g.color = 0;
        g.fillRect(0, 0, GameCanvas.GAME_WIDTH, GameCanvas.GAME_HEIGHT);
        GameCanvas.drawLines(g, GameCanvas.wrapText(this.getString(61), 2, 170), 2, 88, 4, Graphics.TOP | Graphics.HCENTER, 16764006);
        g.color = 16764006;
        g.drawLine(3, 36, 173, 36);

        for (int i = this.menuIndex; i < Math.min(this.menuIndex + 5, this.savedNames.length); ++i) {
            GameCanvas.drawString(g, new StringBuffer().append(Integer.toString(i + 1)).append(". ").append(this.savedNames[i]).toString(), 3, 3, 43 + (i - this.menuIndex) * 26, Graphics.TOP | Graphics.LEFT, 16764006);
            GameCanvas.drawString(g, this.formatTime(this.savedLevels[i][2]).substring(3), 3, 165, 43 + (i - this.menuIndex) * 26, Graphics.TOP | Graphics.RIGHT, 16764006);
        }

        if (5 < this.savedNames.length) {
            g.color = 0;
            g.fillRect(168, 47, 5, 130);
            int pages = 1 + (this.savedNames.length - 1) / 5;
            int page = this.menuIndex / 5;
            g.color = 16764006;
            g.fillRect(168, 47 + 130 * page / pages, 5, 130 / pages);
        }
    }

    /**
     * Skipped while the player cannot attack or a target search is pending.
     */
    public final void checkEnemyContact(int dt) {
        if (!GameObject.canAttack(this.playerObj)) {
            return;
        }

        if (this.pendingMove) {
            return;
        }

        this.applyEnemyContact();
    }

    /**
     * Each enemy that is close enough, lacks status 8 and has no delay left hits the player. The
     * enemy then waits 1500 ms, the player 500 ms, and the damage is the enemy type's contact
     * damage.
     */
    public final void applyEnemyContact() {
        Vector active;
        int size = (active = this.activeObjects).size();

        for (int i = 0; i < size; ++i) {
            GameObject obj;
            if ((obj = (GameObject)active.elementAt(i)).unitType.isEnemy() && !obj.hasStatus(8)
                    && GameCanvas.approxLength(this.playerObj.position[0] - obj.position[0], this.playerObj.position[1] - obj.position[1]) <= 98304 && 0 == obj.delay) {
                obj.delay = 1500;
                this.playerObj.delay = 500;
                obj.flags |= 8;
                this.playerObj.adjustHealth(-obj.unitType.contactDamage, true);
            }
        }
    }

    /**
     * The four header slots were reserved by grow(4) before the trigger's parameters were read.
     * They are filled only now because the command range is known only after the commands are
     * read. Slot 0 is the kind and slot 1 holds state bits: bit 0 means fired or disabled, and bit
     * 1 means the trigger's area is outside the view margin. Slots 2 and 3 give the range of this
     * trigger's entries in commandOffsets.
     */
    public final void beginTargetSearch() {
        // Sets pendingMove, which stops contact damage in checkEnemyContact, and records the first
        // object of type 14, or null, as targetObj. beginLevel clears pendingMove again.
        this.pendingMove = true;
        this.targetObj = this.findObjectByTypeId(14);
    }

    /**
     * Frame update: open screens first, then the world when nothing blocks it, the pause and clock
     * keys, the phase or the pause menu, delayed commands, messages, and finally the camera and
     * the active list.
     */
    public final void updateGame(int dt) {
        if (0 == this.busyDepth) {
            this.updateScreens(dt);
        }

        if (!this.inMenu && 0 == this.busyDepth && !this.topScreenInteractive() && 0 == (0x10 & screenMode)) {
            this.updateLetterbox(dt);
            this.updateObjects(dt);
        }

        // Pause toggles on the clear key in a level, on the left soft key while it shows id 12, or
        // on the right soft key in the pause menu while it shows id 10. Inside a menu that has a
        // back item, the key goes back instead.
        if (39 == screenMode && this.isKeyPressed(-8) && !this.topScreenInteractive() && 0 == this.busyDepth || !this.inMenu && this.isKeyPressed(-6) && this.m_softkeyIds[0] == 12
                || !this.showingInfo && this.inMenu && this.isKeyPressed(-7) && this.m_softkeyIds[1] == 10) {
            this.clearKeys();
            if (this.inMenu && this.menuHasItem(19)) {
                this.handleMenuAction(19);
            } else {
                this.togglePause();
            }
        }

        // The right soft key during play, outside cutscenes, opens the clock.
        if (0 == this.busyDepth && 39 == screenMode && !this.inMenu && !this.topScreenInteractive() && -1 == this.cutsceneId && this.isKeyPressed(-7)) {
            this.clearKeys();
            this.waitingSwitch = true;
            this.switchScreen(1, new Object[0]);
        }

        // Either the pause menu runs, or, while no interactive screen is on top and flag 0x80000
        // is clear, the phase runs and then the delayed commands, which also wait during loading.
        if (this.inMenu) {
            this.updatePauseMenu();
        } else if (!this.topScreenInteractive() && (this.flags & 0x80000) == 0) {
            this.updatePhase(dt);
            if (0 == this.busyDepth) {
                this.runCommands(dt);
            }
        }

        this.updateTextTimer(dt);
        if (!this.inMenu) {
            this.updateCamera(false);
            this.updateView(dt, true);
            // rebuild the active object list once the view has moved far enough
            if (Math.abs(this.viewX - this.lastViewX) > 40 || Math.abs(this.viewY - this.lastViewY) > 40) {
                this.activeObjects.removeAllElements();
                int centerX = this.viewX + GameCanvas.GAME_WIDTH / 2;
                int centerY = this.viewY + GameCanvas.GAME_HEIGHT / 2;
                int size = this.objects.size();

                // Objects whose type has flag 0x40 stay active everywhere. The others are active
                // within 80 pixels beyond the screen edges and otherwise get object flag 0x40. An
                // object 200 pixels right of centre on a screen 176 pixels wide is 112 pixels
                // beyond the edge, so it is left out.
                for (int i = 0; i < size; ++i) {
                    GameObject obj = (GameObject)this.objects.elementAt(i);
                    if (0 != (obj.unitType.flags & 0x40)) {
                        this.activeObjects.addElement(obj);
                    } else {
                        obj.readPosition(scratchVec, 1);
                        int dx = Math.abs(scratchVec[0] - centerX) - GameCanvas.GAME_WIDTH / 2;
                        int dy = Math.abs(scratchVec[1] - centerY) - GameCanvas.GAME_HEIGHT / 2;
                        if (dx <= 80 && dy <= 80) {
                            obj.flags &= ~0x40;
                            this.activeObjects.addElement(obj);
                        } else {
                            obj.flags |= 0x40;
                        }
                    }
                }

                this.updateViewport(centerX, centerY);
                this.lastViewX = this.viewX;
                this.lastViewY = this.viewY;
            }
        }
    }

    /**
     * Menu choices and phase changes are applied here, once per frame, rather than inside key
     * handling. A phase change waits while an interactive screen is on top.
     */
    public final void syncGameState(int dt) {
        if (-1 != this.menuSelected) {
            this.handleMenuAction(this.menuSelected);
            this.menuSelected = -1;
        }

        if (!this.topScreenInteractive() && (this.mode != screenMode || this.sceneArgs != this.nextSceneArgs)) {
            this.enterPhase(this.mode, this.nextSceneArgs);
        }
    }

    /**
     * The size is taken before the loop, so objects added during updates wait for the next frame.
     */
    public final void updateObjects(int dt) {
        if ((this.flags & 0x20000) != 0) {
            return;
        }

        Vector active;
        int size = (active = this.activeObjects).size();

        for (int i = 0; i < size; ++i) {
            ((GameObject)active.elementAt(i)).update(dt);
        }
    }

    /**
     * While the camera is pinned, only forced calls move it. Weights of 2 at x 100 and 1 at x 400
     * give (200 + 400) / 3 = 200. With no weighted objects, the target stays where it was.
     */
    public final void updateCamera(boolean force) {
        if (!force && (this.flags & 0x10000) != 0) {
            return;
        }

        int targetX = this.cameraX - this.cameraOffsetX;
        int targetY = this.cameraY - this.cameraOffsetY;
        int totalWeight = 0;
        scratchVec[0] = 0;
        scratchVec[1] = 0;
        int size = this.objects.size();

        // weighted average of all objects the camera follows
        for (int i = 0; i < size; ++i) {
            GameObject obj;
            byte weight;
            if ((weight = (obj = (GameObject)this.objects.elementAt(i)).cameraWeight) != 0) {
                totalWeight += weight;
                scratchVec[0] += weight * obj.position[0];
                scratchVec[1] += weight * obj.position[1];
            }
        }

        if (totalWeight != 0) {
            targetX = scratchVec[0] / totalWeight;
            targetY = scratchVec[1] / totalWeight;
        }

        this.cameraX = targetX + this.cameraOffsetX;
        this.cameraY = targetY + this.cameraOffsetY;
    }

    public final void recenterCamera() {
        this.updateCamera(true);
        this.updateView(0, true);
    }

    /**
     * Places the view so the projected camera point sits at its centre.
     */
    public final void updateView(int dt, boolean onlyIfMoved) {
        int x = projectX(this.cameraX, this.cameraY, 0) - this.viewW / 2;
        int y = projectY(this.cameraX, this.cameraY, 0) - this.viewH / 2;
        if (x != this.viewX || y != this.viewY || !onlyIfMoved) {
            this.viewX = x;
            this.viewY = y;
        }
    }

    public final void setOffset(int x, int y) {
        this.cameraOffsetX = x;
        this.cameraOffsetY = y;
    }

    /**
     * Advances at most one splash row per call, once the elapsed time reaches the current row's
     * end time. It repaints while rows remain and starts the music on row 4. Returns true when the
     * splash is over.
     */
    public final boolean updateLoading(long elapsed) {
        if (elapsed >= sceneTimings[this.animFrame][0]) {
            ++this.animFrame;
        }

        if (this.animFrame < sceneCount) {
            this.repaintAndWait();
        }

        if (4 == this.animFrame && !GameCanvas.isSoundPlaying(0)) {
            GameCanvas.playSound(0);
        }

        if (this.animFrame >= sceneCount) {
            return true;
        }
        return false;
    }

    /**
     * Row 0 shows string 2 while loading. Other rows show the row's caption at the bottom and its
     * image centred above it. The last row also shows a backdrop image, the language's splash
     * image, and string 36 below that image.
     */
    public final void drawLoading(DrawContext g) {
        g.color = sceneTimings[this.animFrame][1];
        g.fillRect(g.getClipX(), g.getClipY(), g.clipWidth, g.clipHeight);
        if (0 == this.animFrame) {
            GameCanvas.drawString(g, this.getString(2), 0, g.clipWidth / 2, g.clipHeight / 2, Graphics.HCENTER | Graphics.VCENTER, 16777215);
            return;
        }

        if (this.animFrame == sceneCount - 1) {
            GameCanvas.drawImage(g, 4096, 88, GameCanvas.HALF_GAME_HEIGHT);
        }

        Vector caption = GameCanvas.wrapText(this.getString(sceneTimings[this.animFrame][3]), 0, GameCanvas.GAME_WIDTH);
        int captionHeight = GameCanvas.fontHeight(0) * caption.size();
        GameCanvas.drawLines(g, caption, 0, 88, GameCanvas.GAME_HEIGHT, Graphics.BOTTOM | Graphics.HCENTER, sceneTimings[this.animFrame][4]);
        int image = sceneTimings[this.animFrame][2];
        if (4 == this.animFrame && -1 != splashImages[languageIndex]) {
            image = splashImages[languageIndex];
        }

        int x = g.getClipX() + g.clipWidth / 2;
        int y = g.getClipY() + (g.clipHeight - captionHeight) / 2;
        GameCanvas.drawImage(g, image, x, y);
        if (4 == this.animFrame) {
            Vector notice = GameCanvas.wrapText(this.getString(36), 3, GameCanvas.GAME_WIDTH);
            GameCanvas.spriteBounds(image, x, y, GameCanvas.spriteBox);
            GameCanvas.drawLinesOutlined(g, notice, 3, 88, GameCanvas.spriteBox[3] + GameCanvas.fontHeight(3) / 4, Graphics.HCENTER, 16764006, 0);
        }
    }

    /**
     * Draw order: language menu, splash, then the world when not loading, layer-1 screens, the
     * phase unless a screen hides it, layer-4 screens, messages, bars and the pause menu. Returns
     * false for frames drawn before the game is ready or while a phase change is pending.
     */
    public final boolean drawGame(DrawContext g) {
        if (!this.langReady) {
            this.drawLanguageMenu(g);
            return false;
        }

        if (this.animFrame < sceneCount) {
            this.drawLoading(g);
            return false;
        }

        if (this.busyDepth == 0 && 0 == (this.flags & 0x100000)) {
            if (!this.topScreenInteractive() && screenMode != this.mode) {
                return false;
            }

            if (!this.anyScreenBlocks()) {
                this.applyView(g);
                this.drawLayer(g, 0, true, false);
                this.drawLayer(g, 1, true, false);
                this.drawLayer(g, 3, true, true);
                this.drawLayer(g, 4, true, false);
                this.restoreView(g);
            }

            this.drawScreens(g, 1);
        }

        if (!this.anyScreenBlocks()) {
            this.drawPhase(g);
        }

        this.drawScreens(g, 4);
        this.drawText(g);
        this.drawLetterboxIfNeeded(g);
        if (this.inMenu) {
            this.drawPauseMenu(g);
        }

        return true;
    }

    /**
     * Draws the sprite layer and every active object for one layer; objects hand their images to
     * queueDraw. Queued images are drawn, sorted by depth, only in the front overlay pass, which
     * is layer 3 in drawGame. Returns null in every case.
     */
    public final IntList drawLayer(DrawContext g, int layer, boolean drawingFront, boolean drawingOverlay) {
        this.drawingFront = drawingFront;
        this.drawingOverlay = drawingOverlay;
        this.drawQueue.clear();
        if (layer == 0 && (this.flags & 0x100) != 0) {
            g.color = this.backColor;
            g.fillRect(this.viewX, this.viewY, this.clipW, this.clipH);
        }

        if (this.spriteLayer != null) {
            this.spriteLayer.draw(g, (byte)layer);
        }

        Vector active;
        int size = (active = this.activeObjects).size();

        for (int i = 0; i < size; ++i) {
            ((GameObject)active.elementAt(i)).draw(g, (byte)layer);
        }

        if (drawingFront && drawingOverlay) {
            for (int i = 0; i < this.drawQueue.size; i += 8) {
                this.drawQueuedImage(g, this.drawQueue, i);
            }
        }

        return null;
    }

    /**
     * Draws at once on a front pass without overlay. In the overlay pass, entries are kept sorted
     * by depth, with a new one placed after equal depths. Depths 5 and 9 with a new 7 put the new
     * entry at slot 8, between them.
     */
    public final void queueDraw(DrawContext g, int image, int x, int y, int depth) {
        if (this.drawingFront && !this.drawingOverlay) {
            GameCanvas.drawImage(g, image, x, y);
            return;
        }

        int at = this.drawQueue.size;
        // keep queued images sorted by depth
        if (this.drawingOverlay) {
            for (at = 0; at < this.drawQueue.size && this.drawQueue.data[at + 3] <= depth; at += 8) {
            }
        }

        this.drawQueue.insertSlots(8, at);
        this.drawQueue.data[at++] = image;
        this.drawQueue.data[at++] = x;
        this.drawQueue.data[at++] = y;
        this.drawQueue.data[at++] = depth;
        this.drawQueue.data[at++] = g.getClipX();
        this.drawQueue.data[at++] = g.getClipY();
        this.drawQueue.data[at++] = g.clipWidth;
        this.drawQueue.data[at] = g.clipHeight;
    }

    /**
     * Draws with the clip saved at queue time, intersected with the current one, then restores the
     * clip.
     */
    public final void drawQueuedImage(DrawContext g, IntList queue, int index) {
        int x = g.getClipX();
        int y = g.getClipY();
        int width = g.clipWidth;
        int height = g.clipHeight;
        g.clipRect(queue.data[index + 4], queue.data[index + 5], queue.data[index + 6], queue.data[index + 7]);
        GameCanvas.drawImage(g, queue.data[index + 0], queue.data[index + 1], queue.data[index + 2]);
        g.setClip(x, y, width, height);
    }

    /**
     * Only the two labels are drawn, at fixed bottom corners.
     */
    public final void drawDialogBox(DrawContext g, int x, int y, int width, int height, String left, String right, boolean leftActive, boolean rightActive) {
        if (null != left) {
            GameCanvas.drawString(g, left, 0, 2, 221, Graphics.BOTTOM | Graphics.LEFT, 16764006);
        }

        if (null != right) {
            GameCanvas.drawString(g, right, 0, 174, 221, Graphics.BOTTOM | Graphics.RIGHT, 16764006);
        }
    }

    /**
     * Returns the first active object other than self that has requiredFlag, lacks excludedFlag
     * and collides with the point; otherwise the sprite layer when it blocks the point; otherwise
     * null.
     */
    public final Object findObjectAt(int x, int y, int z, boolean checkLayer, boolean checkObjects, GameObject self, int requiredFlag, int excludedFlag) {
        if (checkObjects) {
            Vector active;
            int size = (active = this.activeObjects).size();

            for (int i = 0; i < size; ++i) {
                GameObject obj;
                if ((obj = (GameObject)active.elementAt(i)) != self && obj.hasStatus(requiredFlag) && !obj.hasStatus(excludedFlag) && obj.collidesWithCircle(x, y, z)) {
                    return obj;
                }
            }
        }

        if (checkLayer && this.spriteLayer != null && this.spriteLayer.isBlocked(x, y, z)) {
            return this.spriteLayer;
        }

        return null;
    }

    /**
     * Returns the first active object other than self that has requiredFlag, lacks excludedFlag
     * and overlaps self, or null.
     */
    public final Object findOverlapping(GameObject self, int requiredFlag, int excludedFlag) {
        Vector active;
        int size = (active = this.activeObjects).size();

        for (int i = 0; i < size; ++i) {
            GameObject obj;
            if ((obj = (GameObject)active.elementAt(i)) != self && obj.hasStatus(requiredFlag) && !obj.hasStatus(excludedFlag) && obj.overlapsWith(self)) {
                return obj;
            }
        }

        return null;
    }

    /**
     * Half-open test against the view rectangle.
     */
    public final boolean isOnScreen(int x, int y) {
        if (x >= this.viewX && x < this.viewX + this.viewW && y >= this.viewY && y < this.viewY + this.viewH) {
            return true;
        }
        return false;
    }

    public final boolean isPointOnScreen(int[] position) {
        return this.isOnScreen(projectXOf(position), projectYOf(position));
    }

    /**
     * For shape 0, the four points are +x, -x, +y and -y at the radius. For shapes 1 and 2, they
     * are the four corners of radius by halfHeight. Returns false for objects without ability 1.
     */
    public final boolean hitTest(GameObject obj) {
        if (obj.hasAbility(1)) {
            // test the centre and the four extreme points of the object's shape
            for (int i = 0; i < 5; ++i) {
                obj.readPosition(scratchVec, 0);
                if (i > 0) {
                    int axis = (i - 1) / 2;
                    int side = (i - 1) % 2;
                    switch (obj.unitType.shapeType) {
                        case 0:
                            scratchVec[0] += obj.unitType.radius * (1 - axis) * (1 - 2 * side);
                            scratchVec[1] += obj.unitType.radius * axis * (1 - 2 * side);
                            break;
                        case 1:
                        case 2:
                            scratchVec[0] += obj.unitType.radius * (1 - 2 * axis);
                            scratchVec[1] += obj.unitType.halfHeight * (1 - 2 * side);
                            break;
                        default:
                            break;
                    }
                }

                if (this.isPointOnScreen(scratchVec)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Fixed-point projection with the first four coefficients. z is shifted down by 12 and
     * subtracted from y, so objects higher up appear higher on screen.
     */
    public static final int projectX(int x, int y, int z) {
        return GameCanvas.fromFixed(GameCanvas.fixedMul(x, cameraParams[0]) + GameCanvas.fixedMul(y, cameraParams[2]));
    }

    public static final int projectY(int x, int y, int z) {
        return GameCanvas.fromFixed(GameCanvas.fixedMul(x, cameraParams[1]) + GameCanvas.fixedMul(y, cameraParams[3])) - (z >> 12);
    }

    public static final int projectXOf(int[] position) {
        return projectX(position[0], position[1], position[2]);
    }

    public static final int projectYOf(int[] position) {
        return projectY(position[0], position[1], position[2]);
    }

    /**
     * Converts a tile column and row to world coordinates with the last four coefficients.
     */
    public static final int tileToX(int column, int row) {
        return GameCanvas.fixedMul(GameCanvas.toFixed(column), cameraParams[4]) + GameCanvas.fixedMul(GameCanvas.toFixed(row), cameraParams[6]);
    }

    public static final int tileToY(int column, int row) {
        return GameCanvas.fixedMul(GameCanvas.toFixed(column), cameraParams[5]) + GameCanvas.fixedMul(GameCanvas.toFixed(row), cameraParams[7]);
    }

    /**
     * Undoes applyView; the two must be called in pairs.
     */
    public final void restoreView(DrawContext g) {
        g.translate(this.viewX - this.clipX, this.viewY - this.clipY);
        g.setClip(0, 0, GameCanvas.GAME_WIDTH, GameCanvas.GAME_HEIGHT);
    }

    /**
     * Clips to the world rectangle and translates so world view coordinates land inside it.
     */
    public final void applyView(DrawContext g) {
        g.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
        g.translate(this.clipX - this.viewX, this.clipY - this.viewY);
    }

    /**
     * Routes keys: the language menu while it is up, then the menu and name-entry handlers by
     * phase, then the cheat keys.
     */
    public final void handleKey(int keyCode) {
        if (!this.langReady) {
            this.handleLangKey(keyCode);
            return;
        }

        if (screenMode == 17 || this.inMenu) {
            this.handleMenuKey(keyCode);
        }

        if (screenMode == 20) {
            this.handleNameKey(keyCode);
        }

        if (cheatsEnabled) {
            switch (keyCode) {
                case Canvas.KEY_STAR:
                    if ((screenMode & 0x10) == 0 && null != this.playerObj) {
                        this.playerObj.flags ^= 1;
                        return;
                    }
                    break;
                case Canvas.KEY_NUM0:
                    if ((screenMode & 0x10) == 0 && 0 == this.busyDepth) {
                        this.returnToMenu(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
