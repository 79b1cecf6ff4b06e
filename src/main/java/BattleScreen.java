/*
 * Runs the battle and map screen: it holds the hero and enemy boards, builds a speed-ordered turn
 * queue each round, updates every frame in updateBattleTurn and draws the field in paint. Each
 * frame, updateBattleTurn reads a phase code that getSlotValue packs into packedStats. It then
 * runs effect, popup, timer and turn updates and sets dirtyFlags, which tell paint to redraw and
 * the next frame to rebuild the draw list. Positions pass between tile grid, map pixels and screen
 * offset through toScreenPos, screenToIso and updateView, which share the viewData array.
 * Experience after a fight is shared out by initSlots, repeated tickSlots and finishSlots, and
 * processInput then steps through the level-ups. Many fields also have second names, and
 * syncAliases must run again whenever one of the original fields is given a new object.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor sets battleReady to true, and until resetBattleState clears it, updateBattleTurn
 * returns at once. So the per-frame methods only run after that method has created playerBoard,
 * scratchActor, scriptRunner and mapTimers. Most state sits in package or protected fields that
 * other classes read and write directly, several under extra names kept in step by syncAliases.
 */
public class BattleScreen {
    /**
     * Gives key polling, delays, ticks, sprite and text tables and the shared manager object;
     * nearly every draw, lookup and input call goes through it.
     */
    protected GameCanvas game;
    boolean ready = true;
    public final byte unitSlots;
    protected boolean skipTurn;
    protected boolean cancelled;
    protected byte queueTimer;
    protected byte turnCounter;
    protected byte roundNumber;
    protected byte delayTicks;
    protected byte confirmKey;
    /**
     * Floating numbers on screen. Each entry is a short[6] of {absolute value, ticks left, kind
     * 1-3, x, y, total ticks}; addPopup adds them and drawPopups counts them down and removes
     * them.
     */
    protected Vector popups;
    /**
     * Shared with flags and unlockFlags through syncAliases. A non-zero element 2 turns on the map
     * reward countdown in updateMapTimer and drawMapTimer. resetBattleState replaces it with a
     * zeroed array.
     */
    public byte[] unitTypes;
    /**
     * Experience given to each of the five party slots during runRound; a slot stops growing once
     * its value reaches progressTarget.
     */
    protected int[] slotProgress;
    protected int progressTarget;
    protected boolean done;
    protected byte currentSlot;
    protected boolean running;
    /**
     * Set by runRound when some slot gained a level. While it is set, paint shows the level-up
     * panel for currentSlot and processInput pages through the slots.
     */
    protected boolean hasPending;
    protected boolean resultShown;
    protected byte resultItem;
    protected byte resultState;
    /**
     * Entries are int[2] {x, y} in map pixels. updateDamageEntries moves them left one pixel per
     * call and replaces each one that reaches x = -60.
     */
    protected Vector damageEntries;
    protected byte targetSlot;
    /**
     * Parsed from row 3 of texts[4]. Element 0 is how many damage entries resetDamageEntries
     * creates; the other elements are map ids tested by isSelectedTarget.
     */
    protected byte[] sceneIds;
    protected boolean hasTarget;
    public final byte[] cursorTypes;
    /**
     * Unit ids in the five party slots, with 0 for an empty slot. The first activeSlots entries
     * are the fielded party; the rest are reserve slots that spawnUnitAt can move forward.
     */
    public byte[] slotUnits;
    boolean tutorialShown;
    protected byte selectedIndex;
    protected String label;
    protected byte mapIndex;
    public boolean showTimer;
    public boolean drawEnabled;
    public boolean tilesVisible;
    /**
     * Sixty {level, progress} pairs. advanceAnimation steps them, and drawResultPanel reads the
     * level in the row of the item it shows.
     */
    public short[][] eventTable;
    /**
     * One row per timed map reward: {minutes, item kind, item id, amount}. loadBattleTables parses
     * them and showNextMapEvent uses them in order.
     */
    public int[][] mapTimers;
    /**
     * Ticks left before the current reward row pays out; resetMapTimer and drawMapTimer both count
     * 17 ticks per second.
     */
    int timerValue;
    byte timerIndex;
    byte eventIndex;
    String eventText;
    byte cursorX;
    byte cursorY;
    byte stageIndex;
    int popupRadius;
    /**
     * startNewRound shows the stage line when this is 1 and then decrements it, so the line
     * appears only once.
     */
    byte unitCount;
    byte spawnCount;
    byte turnTimer;
    byte stepCount;
    /**
     * Zone rectangles as int[] {map id, tile x, tile y, tile width, tile height}. The entry for
     * currentMapId blocks the hero in findTargetUnit and is drawn as a grid of sprites by
     * drawBattleField.
     */
    Vector spawnList;
    /**
     * Random jitter offsets for the zone sprite grid. createRandomGrid makes a new grid only when
     * the zone needs a larger one, so the pattern stays still between frames.
     */
    byte[][] unitStates;
    /**
     * How many levels each slot gained in the current runRound; runRound shows the first non-zero
     * slot first.
     */
    byte[] slotCounters;
    /**
     * Eight stats per slot: initSlots stores vitals[2], vitals[3] and props[4] to props[9], and
     * finishSlots turns them into gains.
     */
    short[][] slotStats;
    byte dropTimer;
    /**
     * Rounds left before startNewRound clears dropTimer and panel effect 0.
     */
    byte pauseTimer;
    byte roundCounter;
    /**
     * Ticks until the next queued scripted event fires. -1 means the queue is idle; the feed runs
     * only while the value is 0 or more.
     */
    byte pendingEvent;
    byte eventDelay;
    /**
     * Scripted events. Each element is a Vector whose element 0 is a byte[] holding the event
     * code; codes 15 to 30 also carry text in element 1.
     */
    Vector eventQueue;
    boolean spawnAfterMove;
    /**
     * The party unit whose attrs[20] equals this gets speed 60000 in the next startNewRound, so it
     * acts first; the field is then set back to -1.
     */
    byte lastDamageId;
    byte lastCastId;
    boolean bonusActive;
    boolean extraTurn;
    boolean forceSpawn;
    byte comboCount;
    boolean waitingInput;
    byte animFrame;
    byte animStep;
    static boolean fastForward;
    boolean enemyPhase;
    byte enemyHpLimit;
    boolean hideHud;
    boolean swapPending;
    byte skillSlot;
    byte skillUses;
    byte pendingSkill;
    byte shakeAmount;
    public boolean mapVisible;
    protected byte mapDir;
    /**
     * How many leading slotUnits entries are fielded; countFilledSlots and spawnUnitAt look only
     * at these.
     */
    protected byte activeSlots;
    public byte maxPlayers;
    public byte maxEnemies;
    public static byte layerCount = 25;
    public boolean inputLocked;
    /**
     * While this is 1, a side that is wiped out restarts the fight through the panel's startBattle
     * instead of ending it, and the value drops to 0.
     */
    protected byte phaseIndex;
    public byte lastPhase;
    protected boolean introScrolling;
    protected int introOffset;
    protected boolean battleWon;
    protected boolean menuShown;
    protected boolean itemUsed;
    protected boolean soundOn;
    protected byte nextTurnDelay;
    /**
     * updateBattleTurn stops picking turns while this is -1; checkBattleEnd sets it to 0 on a win.
     */
    protected byte battleState;
    protected String helpText;
    /**
     * Counts down on each play tick while helpText is shown. Above 35 the text drops in from the
     * top; below 0 it slides out to the left.
     */
    protected short helpTimer;
    /**
     * turnReady gates pickNextUnit. turnIndex is the position in turnOrder (-1 starts a new
     * round), turnCount is the number of entries this round, and turnDelay is the ticks to wait
     * before the next pick.
     */
    protected boolean turnReady;
    protected byte turnIndex;
    protected byte turnCount;
    protected byte turnDelay;
    protected boolean startedScene;
    protected short[] layoutValues;
    /**
     * Markup characters. showNextMapEvent writes a highlighted name as ampChar, the digit 1, the
     * name, then starChar.
     */
    protected char openBracket;
    protected char closeBracket;
    protected char ampChar;
    protected char starChar;
    protected char newlineChar;
    protected char plusChar;
    protected char percentChar;
    protected char slashChar;
    protected char openParen;
    protected char closeParen;
    protected char colonChar;
    protected char questionChar;
    byte spinCount;
    long seed;
    protected byte shieldCount;
    /**
     * If this is negative when nextTurnDelay runs out, the unit at position -damage takes the next
     * turn in screenMode 2 instead of the queue moving on.
     */
    protected int damage;
    protected boolean spawnPending;
    /**
     * Copied from attrs[8] of the last unit the hero touched in findTargetUnit.
     */
    protected byte trapTile;
    protected boolean trapTriggered;
    protected byte flashCount;
    protected byte queueIndex;
    protected boolean soundMuted;
    protected boolean hasReward;
    protected boolean isTutorial;
    protected boolean autoPlay;
    protected boolean gameOver;
    protected byte actionKind;
    protected byte hintIndex;
    static byte spareA = 0;
    static byte spareB = 0;
    protected final byte tileMax;
    /**
     * Static. With value 1, the hero gets the same tile treatment as a moveType 1 actor: tiles
     * carrying certain codes stop blocking in checkBlockingUnit and checkTileHit.
     */
    protected static byte spawnMode = 0;
    protected static boolean inBattle = false;
    protected static byte mapLevel = 0;
    protected static boolean helpShown = false;
    protected static boolean pauseRequested = false;
    protected static byte lastKey = 0;
    protected static byte sideA;
    protected static byte sideB;
    protected short bonusValue;
    protected byte[] soundFrames;
    protected byte activeUnit;
    protected byte actionArg;
    protected byte skipCount;
    protected byte extraEnergy;
    protected byte anchorIndex;
    protected byte moveCount;
    protected byte lastRoll;
    protected boolean effectsOn;
    byte effectKind;
    byte fadeTimer;
    protected boolean scrollEnabled;
    byte menuIndex;
    protected byte screenMode;
    protected byte previousMode;
    protected boolean abortRequested;
    protected static int tileCenterX = 0;
    protected static int tileCenterY = 0;
    /**
     * Eight {x, y} screen positions, indexed by a unit's props[12]. setPlayerPosition fills
     * entries 0-5, with enemy positions 0-2 and party positions 3-5.
     */
    protected short[][] anchors;
    protected byte viewMode;
    protected byte autoMode;
    protected boolean resetRequested;
    protected byte attackCount;
    protected byte lastAttacker;
    protected short posX;
    protected short posY;
    protected short extentX;
    protected short extentY;
    protected byte hudX;
    protected byte hudY;
    protected byte hudStep;
    protected boolean cleared;
    /**
     * Draw list. updateBattleTurn clears and rebuilds it whenever dirtyFlags bit 2 is set: in
     * depth order on the map, grouped by side in battle.
     */
    protected Vector readyUnits;
    protected short[] tempShorts;
    protected String statusLine;
    /**
     * Static layout bytes. [0] picks the layout branch, [1] is the bit shift into tileGrid cells,
     * [6] to [9] are the coefficients of the tile-to-pixel projection, and [10], [11] are the cell
     * width and height in pixels.
     */
    protected static byte[] gridParams;
    /**
     * Collision and map cell size in pixels, width then height; the constructor and
     * setPlayerPosition also use it for fixed positions.
     */
    protected static byte[] tileSize = {24, 24};
    protected static int[] layerMasks;
    /**
     * Indexed by an odd number taken from a tileGrid cell. The low 4 bits mark solid quarters (15
     * means fully solid); bits 4-9 and 10-15 hold signed codes stored with 31 added.
     */
    protected static short[] tileFlags;
    protected short[][] slotIds;
    protected String[][] dialogLines;
    protected int[][] dialogRects;
    /**
     * Map cells, read as (cell >> gridParams[1]) & layerMasks[0] to find a tileFlags entry. It is
     * static, like its alias mapCells, so all instances share one grid.
     */
    protected static int[][] tileGrid;
    /**
     * Shared view scratch array: [0], [1] are the results of toScreenPos and stepInDirection, [2]
     * to [5] the visible tile range, [6], [7] the draw offset, [8], [9] the map size in pixels and
     * [10], [11] the map size in tiles.
     */
    protected short[] viewData;
    /**
     * Bit 1 asks for a field redraw and bit 2 for a draw-list rebuild. paint clears the field only
     * after a frame that reaches its end.
     */
    protected byte dirtyFlags;
    /**
     * {left, top, right, bottom} of the area the view centres in; starts as the full screen.
     */
    protected short[] viewBounds;
    public boolean battleReady;
    public boolean battleEnded;
    /**
     * One byte array per script index, sized by the constructor's slots argument and used through
     * getScriptByte; a null entry reads as 7.
     */
    protected byte[][] unitStatesArr;
    /**
     * [0] counts play ticks; [1] and [2] hold the packed values of getSlotValue.
     */
    protected int[] packedStats;
    final int maxTicks;
    protected byte damageBase;
    protected int spawnTick;
    /**
     * Element 0 is the active menu panel, which the turn code casts to GamePanel or CommandMenu;
     * the menu phases create it when needed.
     */
    Vector panels;
    /**
     * int[10] effect entries, laid out as described at addAnimationEntry.
     */
    Vector animations;
    /**
     * Sprite and animation of a one-shot effect. Once it has ended and is hidden, the play loop
     * replaces it with a looping effect at anchor 1.
     */
    byte lastSpawnId;
    byte lastSpawnSide;
    protected ItemDatabase playerBoard;
    Vector partyUnits;
    protected ItemDatabase enemyBoard;
    protected Actor[] actorPool;
    /**
     * One reusable actor that setupSpecialUnit sets up again for each use; the battle loop updates
     * it while it is visible.
     */
    protected Actor scratchActor;
    protected int nextActorId;
    protected MapRenderer mapRenderer;
    protected ScriptRunner scriptRunner;
    protected Vector unitList;
    protected Vector allUnits;
    protected Vector mapObjects;
    protected Vector mapDecorations;
    public Random random;
    public boolean skipBattle;
    /**
     * Grid steps for directions 0-3: +y, +x, -y, -x.
     */
    static byte[][] directions = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    public short startX;
    public short startY;
    public String[] scriptLines;
    public String[] labels;
    public String[] menuTexts;
    public String[] introLines;
    protected byte currentMapId;
    boolean suppressHud;
    protected byte pendingTile;
    protected byte lastTile;
    protected byte scrollPos;
    protected byte scrollTarget;
    protected boolean inScript;
    protected boolean actionDone;
    protected boolean menuOpen;
    protected byte frameIndex;
    protected byte subFrame;
    protected byte lineIndex;
    protected boolean introPlayed;
    protected boolean dialogShown;
    protected static byte lastWinner = 0;
    /**
     * Actors added by addUnitToSlot. attrs[7] holds their slot; -1 marks a released actor that is
     * neither updated nor drawn.
     */
    protected Vector spawnedUnits;
    boolean allSlotsFull;
    int stepMultiplier;
    boolean timeUp;
    boolean outOfTime;
    /**
     * This round's order of action as int[3] {speed, position, list index}, highest speed first.
     */
    Vector turnOrder;
    /**
     * Speed spread in percent. A unit's speed is scaled by 100 plus randomSigned(critChance), so
     * 20 gives up to 19% either way.
     */
    int critChance;
    boolean swapMode;
    byte swapTimer;
    public Image background;
    public int lastEventId;
    boolean showStatus;
    boolean tutorialActive;
    int flashTimer;
    boolean backgroundHidden;
    boolean scrollLeft;
    byte scrollSpeed;
    short scrollOffsetX;
    byte scrollTimer;
    byte scrollDir;
    boolean scrollReverse;
    byte scrollStep;
    /**
     * Battle position spacing from the screen size: 20% of the width, a tenth of the width and a
     * ninth of the height.
     */
    int marginX;
    int stepX;
    int rowHeight;
    /**
     * Highest attrs[5] among the units removed by spawnUnitAt's clear; the next slot-0 creation
     * uses it when no value is given.
     */
    int lastDropped;
    protected String saveName;
    /**
     * Static, and the same array object as stateStrings and saveSlotNames.
     */
    protected static String[] labelCache = new String[4];
    protected byte waitCount;
    boolean loaded;
    // Second names other classes use for the objects above; syncAliases() keeps them pointing at the same objects.
    GameCanvas canvas;
    GameCanvas screen;
    GameCanvas engine;
    ItemDatabase database;
    ItemDatabase battleData;
    ItemDatabase items;
    ItemDatabase itemDatabase;
    ItemDatabase enemies;
    ItemDatabase worldUnits;
    Actor playerActor;
    Vector actors;
    Vector actorList;
    Vector timedOps;
    Vector recordList;
    Vector heroes;
    short[] cameraParams;
    short[] camera;
    short[] mapMetrics;
    short[] viewOffsets;
    short[] screenBounds;
    String[] texts;
    String[] strings;
    short[][] objectIds;
    short[][] tileIndices;
    short[][] tilePos;
    short[][] questData;
    short[][] stats;
    byte[][] stageFlags;
    byte[] unitIds;
    byte[] flags;
    byte[] unlockFlags;
    byte[] partyIds;
    int[] counters;
    int[][] questProgress;
    String[][] labelTable;
    int[][] labelValues;
    /**
     * These static aliases follow whichever instance ran syncAliases last.
     */
    static int[][] mapCells;
    static byte[] mapHeader;
    static byte[] tileShifts;
    static String[] stateStrings = labelCache;
    static String[] saveSlotNames = labelCache;
    static byte[][] directionOffsets = directions;
    // Text markup characters under the names other classes read (same values as ampChar..questionChar above).
    char colorStart = '&';
    char colorCodes = '&';
    char prefix = '&';
    char colorEnd = '*';
    char messageText = '*';
    char suffix = '*';
    char lineBreak = '\n';
    char newline = '\n';
    char percentSign = '%';
    char bracketOpen = '[';
    char bracketClose = ']';
    char separator = '/';
    char levelName = '?';
    byte partySize = 3;
    boolean hideTop;
    static byte topHeight;
    static byte bottomHeight;
    static byte topMargin;
    static byte bottomMargin;
    static byte battleMode;
    static byte chapter;
    static byte encounterId;
    static byte enemyLevel;
    static byte lastEncounter;
    static byte lastStageType;
    static byte displayMode;
    static byte highlightMode;
    static byte appName;
    static byte menuTitle;
    static boolean campaignDone;
    static boolean campaignOpen;
    static boolean showGrid;
    static boolean tutorialDone;
    short cameraX;
    short cameraY;
    byte maxValue;
    byte level;
    byte actionType;
    byte blockState = -1;
    byte bonusLevel;
    Vector bonusList = new Vector();
    boolean isPaused;
    boolean skipCost;
    boolean unitActive;
    byte lastResult;
    byte playerUnitId;
    byte reserve;
    byte pendingStage;
    short pendingX;
    short pendingY;
    byte stageFlag;
    byte stageSeed;
    boolean busy;
    boolean introActive;
    boolean showHint;
    boolean showMessage;
    int messageDelay;
    Vector messageList = new Vector();
    boolean turnStarted;
    boolean turnPending;
    boolean turnBegun;
    boolean battleFled;
    String battleLog = "";
    boolean escapeAllowed;
    boolean escaped;
    boolean easyEscape;
    byte[] enemySlots;
    byte heroClass;
    boolean loadFailed;
    boolean scriptRunning;
    byte scriptStep;
    String mapName = "";
    String playerName = "";
    byte[][] routeData;
    short[] mapData;
    byte difficulty;
    int stepTotal;
    byte entranceIndex;
    byte exitIndex;
    boolean savedMapShown;
    boolean savedLightOn;
    boolean hasSubtitle;
    byte mode;
    long elapsed;
    boolean pendingDialog;
    int stateValue;
    boolean scriptBusy;
    boolean breakDialog;
    String confirmText = "";
    byte cursorDir;
    byte direction;
    byte cursorMode;
    byte cursorRow;
    int delayMs;
    boolean endOnTurn;
    boolean invertFlag;
    byte lastStage;
    byte lastUnitSceneY;
    boolean lockCursor;
    byte menuSlot;
    boolean moveQueued;
    short overrideX;
    short overrideY;
    byte pageNum;
    int pauseTime;
    byte pendingKey;
    byte pendingValue;
    String pendingText = "";
    boolean reloadMap;
    boolean skipDialog;
    byte startingLevel;
    boolean turnDone;
    boolean useAlt;

    /**
     * Returns a value from min to max inclusive. The unsigned shift makes the draw non-negative
     * before the modulo, e.g. randomInt(4, 7) gives r % 4 + 4, so 4 to 7. max must be at least
     * min; with max equal to min - 1 the modulus is zero and the call throws ArithmeticException.
     */
    public int randomInt(int min, int max) {
        return (random.nextInt() >>> 1) % (max - min + 1) + min;
    }

    /**
     * Shares out experience after a fight. It takes stat snapshots, calls tickSlots until no slot
     * can grow, then looks for the first slot that gained a level. If there is one, it sets
     * hasPending and currentSlot so paint shows the level-up panel and processInput can page
     * through it. If no slot levelled, hasPending stays false and currentSlot stays 0.
     */
    void runRound(int target) {
        initSlots();
        this.progressTarget = target;
        // Runs to the end in one call. Each tickSlots pass moves every growing slot one step, and
        // only a pass that finds no active slot sets done.
        while (!done) {
            tickSlots();
        }
        currentSlot = 0;
        for (int slot = 0; slot < slotUnits.length; slot++) {
            if (slotCounters[slot] > 0) {
                hasPending = true;
                currentSlot = (byte) slot;
                return;
            }
        }
    }

    /**
     * Blocks the caller while level-ups are on show, polling keys every 50 ms and ticking the
     * canvas so the screen keeps painting. An accepted key moves currentSlot to the next slot with
     * a level-up. After the last one it clears hasPending and running and returns.
     */
    void processInput() {
        if (hasPending) {
            while (currentSlot < slotUnits.length) {
                int key = game.pollKey();
                // Only key codes 53 and -6 move on; any other key just lets the loop repaint.
                if (key == 53 || key == -6) {
                    game.clearKey();
                    int allDone = 1;
                    // Increment first so the search starts after the slot just shown.
                    currentSlot++;
                    for (int next = currentSlot; next < slotUnits.length; next++) {
                        if (slotCounters[next] > 0) {
                            currentSlot = (byte) next;
                            allDone = 0;
                            break;
                        }
                    }
                    if (allDone != 0) {
                        hasPending = false;
                        running = false;
                        return;
                    }
                }
                dirtyFlags |= 1;
                game.delay(50);
                game.tick();
            }
            // Reached only if currentSlot was already past the last slot on entry, since every
            // accepted key either finds a next slot or returns.
            hasPending = false;
        }
    }

    /**
     * One growth pass over the party slots. A slot is active while its unit's attrs[5] is below
     * playerBoard.levelCap and its progress is below progressTarget. An active unit first waits
     * out growDelay, then gains a tenth of experience[1] (at least 1), cut so the total handed to
     * the slot lands exactly on progressTarget. Example: experience[1] 250 gives a step of 25;
     * with progress 50 and target 60 the total reaches 75, so the step is cut by 15 to 10.
     */
    protected void tickSlots() {
        int active = 0;
        for (int slot = 0; slot < slotUnits.length; slot++) {
            if (slotUnits[slot] != 0) {
                PlayerData unit = game.manager.getUnitById(slotUnits[slot], playerBoard);
                // The slot's own progress stays above the target after the cut step, so the slot
                // is inactive from the next pass on.
                if (unit.attrs[5] < playerBoard.levelCap && slotProgress[slot] < progressTarget) {
                    active++;
                    // After a level-up the unit sits out two passes before it gains again.
                    if (unit.growDelay > 0) {
                        unit.growDelay--;
                    } else {
                        int step = unit.experience[1] / 10;
                        if (step == 0) {
                            step = 1;
                        }
                        slotProgress[slot] += step;
                        if (slotProgress[slot] > progressTarget) {
                            step -= slotProgress[slot] - progressTarget;
                        }
                        unit.experience[0] += step;
                        // A level-up also needs attrs[5] below 99, whatever levelCap is; each one
                        // adds to slotCounters for runRound to find.
                        if (unit.experience[0] >= unit.experience[1] && unit.attrs[5] < 99) {
                            slotCounters[slot]++;
                            unit.levelUp();
                            unit.growDelay = 2;
                        }
                    }
                }
            }
        }
        // When no slot can grow any more, the stat gains are worked out and runRound's loop ends.
        if (active == 0) {
            finishSlots();
            done = true;
        }
    }

    /**
     * Stores each filled slot's vitals[2], vitals[3] and props[4] to props[9] in slotStats so
     * finishSlots can turn them into gains. It then resets the per-round counters and flags.
     */
    void initSlots() {
        for (int slot = 0; slot < slotUnits.length; slot++) {
            if (slotUnits[slot] != 0) {
                PlayerData unit = game.manager.getUnitById(slotUnits[slot], playerBoard);
                slotStats[slot][0] = (short) unit.vitals[2];
                slotStats[slot][1] = (short) unit.vitals[3];
                // Stat index s of slotStats maps to props[s + 2], so indexes 2-7 cover props[4] to
                // props[9].
                for (int stat = 2; stat < slotStats[slot].length; stat++) {
                    slotStats[slot][stat] = unit.props[4 + stat - 2];
                }
            }
        }
        // New five-entry arrays match slotUnits, so counts from an earlier round are dropped.
        slotCounters = new byte[5];
        slotProgress = new int[5];
        done = false;
        hasPending = false;
    }

    /**
     * Replaces each snapshot with the gain since initSlots; e.g. vitals[2] of 120 before and 135
     * after stores 15. Empty slots keep whatever they held.
     */
    void finishSlots() {
        for (int slot = 0; slot < slotUnits.length; slot++) {
            if (slotUnits[slot] != 0) {
                PlayerData unit = game.manager.getUnitById(slotUnits[slot], playerBoard);
                slotStats[slot][0] = (short) (unit.vitals[2] - slotStats[slot][0]);
                slotStats[slot][1] = (short) (unit.vitals[3] - slotStats[slot][1]);
                for (int stat = 2; stat < slotStats[slot].length; stat++) {
                    slotStats[slot][stat] = (short) (unit.props[4 + stat - 2] - slotStats[slot][stat]);
                }
            }
        }
    }

    /**
     * Sets up fixed defaults, lays out the menu, sizes the view arrays, and reads scene, cutscene
     * and backdrop tables plus party limits from the text tables in game.texts. The slots argument
     * sets how many per-script byte rows unitStatesArr holds.
     */
    public BattleScreen(GameCanvas canvas, int slots) {
        // Fixed at 9, whatever slots is.
        this.unitSlots = 9;
        this.skipTurn = false;
        this.cancelled = false;
        this.queueTimer = 0;
        this.turnCounter = 0;
        this.roundNumber = 0;
        this.delayTicks = 0;
        this.confirmKey = 58;
        this.popups = new Vector();
        this.unitTypes = new byte[7];
        this.slotProgress = new int[5];
        this.progressTarget = 0;
        this.done = false;
        this.currentSlot = 0;
        this.running = false;
        this.hasPending = false;
        this.resultShown = false;
        this.resultItem = 0;
        this.resultState = 0;
        this.damageEntries = new Vector();
        this.targetSlot = 0;
        this.hasTarget = false;
        this.cursorTypes = new byte[]{54, 55, 56, 57, 58, 59, 60, 61};
        this.slotUnits = new byte[5];
        this.tutorialShown = false;
        this.selectedIndex = 0;
        this.label = "";
        this.mapIndex = 0;
        this.showTimer = false;
        this.drawEnabled = true;
        this.tilesVisible = true;
        this.eventTable = new short[60][2];
        this.timerValue = 0;
        this.timerIndex = 0;
        this.eventIndex = 0;
        this.eventText = "";
        this.cursorX = 3;
        this.cursorY = 3;
        this.stageIndex = -1;
        this.popupRadius = 5;
        this.unitCount = 0;
        this.spawnCount = 0;
        this.turnTimer = 0;
        this.stepCount = 0;
        this.spawnList = new Vector();
        this.slotCounters = new byte[5];
        this.slotStats = new short[5][8];
        this.dropTimer = 0;
        this.pauseTimer = 0;
        this.roundCounter = 0;
        this.pendingEvent = -1;
        this.eventDelay = 0;
        this.eventQueue = new Vector();
        this.spawnAfterMove = false;
        this.lastDamageId = -1;
        this.lastCastId = -1;
        this.bonusActive = false;
        this.extraTurn = false;
        this.forceSpawn = false;
        this.comboCount = 0;
        this.waitingInput = false;
        this.animFrame = 0;
        this.animStep = 0;
        this.fastForward = false;
        this.enemyPhase = true;
        this.enemyHpLimit = 35;
        this.hideHud = false;
        this.swapPending = false;
        this.skillSlot = -1;
        this.skillUses = 0;
        this.pendingSkill = -1;
        this.shakeAmount = 0;
        this.mapVisible = true;
        this.mapDir = -2;
        this.activeSlots = 3;
        this.maxPlayers = 2;
        this.maxEnemies = 1;
        this.inputLocked = false;
        this.phaseIndex = 0;
        this.lastPhase = -1;
        this.introScrolling = false;
        this.introOffset = 0;
        this.soundOn = true;
        this.nextTurnDelay = 0;
        this.battleState = 0;
        this.helpText = "";
        this.helpTimer = 0;
        this.turnReady = false;
        this.turnIndex = -1;
        this.turnCount = 0;
        this.turnDelay = 0;
        this.startedScene = false;
        this.layoutValues = new short[7];
        this.openBracket = '[';
        this.closeBracket = ']';
        this.ampChar = '&';
        this.starChar = '*';
        this.newlineChar = '\n';
        this.plusChar = '+';
        this.percentChar = '%';
        this.slashChar = '/';
        this.openParen = '\uff08';
        this.closeParen = '\uff09';
        this.colonChar = ':';
        this.questionChar = '?';
        this.spinCount = 0;
        this.seed = 0L;
        this.shieldCount = 0;
        this.damage = 0;
        this.spawnPending = false;
        this.trapTile = 0;
        this.trapTriggered = false;
        this.flashCount = 0;
        this.queueIndex = 0;
        this.soundMuted = false;
        this.hasReward = false;
        this.isTutorial = false;
        this.autoPlay = false;
        this.gameOver = false;
        this.actionKind = 0;
        this.hintIndex = 0;
        this.tileMax = 3;
        this.bonusValue = 0;
        this.activeUnit = -2;
        this.actionArg = -1;
        this.skipCount = 0;
        this.extraEnergy = 0;
        this.anchorIndex = 0;
        this.moveCount = 0;
        this.lastRoll = 0;
        this.effectsOn = false;
        this.effectKind = 0;
        this.fadeTimer = 0;
        this.scrollEnabled = false;
        this.menuIndex = 0;
        this.screenMode = -1;
        this.previousMode = -1;
        this.abortRequested = false;
        this.viewMode = 0;
        this.autoMode = 0;
        this.resetRequested = false;
        this.attackCount = 0;
        this.lastAttacker = -1;
        this.posX = 0;
        this.posY = 0;
        this.extentX = 0;
        this.extentY = 0;
        this.hudX = 0;
        this.hudY = 0;
        this.hudStep = 0;
        this.cleared = false;
        // All dirty bits are set so the first painted frame draws the field and the first update
        // rebuilds the draw list.
        this.dirtyFlags = 127;
        // Keeps updateBattleTurn idle until resetBattleState clears it.
        this.battleReady = true;
        this.battleEnded = false;
        this.packedStats = new int[3];
        this.maxTicks = 15000;
        this.damageBase = 0;
        this.spawnTick = 0;
        this.panels = new Vector();
        this.animations = new Vector();
        this.lastSpawnId = -1;
        this.lastSpawnSide = -1;
        this.partyUnits = new Vector();
        this.mapObjects = new Vector();
        this.mapDecorations = new Vector();
        this.random = new Random();
        this.skipBattle = false;
        this.currentMapId = -1;
        this.suppressHud = false;
        this.pendingTile = -1;
        this.lastTile = -1;
        this.frameIndex = 0;
        this.subFrame = 0;
        this.lineIndex = 0;
        this.introPlayed = false;
        this.dialogShown = false;
        this.spawnedUnits = new Vector();
        this.allSlotsFull = false;
        this.stepMultiplier = 1;
        this.timeUp = false;
        this.outOfTime = false;
        this.turnOrder = new Vector();
        this.critChance = 20;
        this.swapMode = false;
        this.swapTimer = 0;
        this.background = null;
        this.lastEventId = -1;
        this.showStatus = false;
        this.tutorialActive = false;
        this.flashTimer = 0;
        this.backgroundHidden = false;
        this.scrollLeft = false;
        this.scrollSpeed = 0;
        this.scrollOffsetX = 0;
        this.scrollTimer = 0;
        this.scrollDir = 0;
        this.scrollReverse = false;
        this.scrollStep = 4;
        // On a 240-wide screen marginX is 48 and stepX is 24; rowHeight is a ninth of the height,
        // e.g. 35 on a 320-high screen.
        this.marginX = GameCanvas.screenWidth * 20 / 100;
        this.stepX = GameCanvas.screenWidth / 10;
        this.rowHeight = GameCanvas.screenHeight / 9;
        this.lastDropped = 0;
        this.saveName = "gamesd";
        this.game = canvas;
        layoutScreen();
        this.viewData = new short[12];
        this.slotIds = new short[2][];
        this.viewBounds = new short[4];
        this.viewBounds[0] = 0;
        this.viewBounds[1] = 0;
        this.viewBounds[2] = GameCanvas.screenWidth;
        this.viewBounds[3] = GameCanvas.screenHeight;
        // With the default 24-pixel tiles, tileCenterX is 24 * 24 / 2 + 12 = 300; tileCenterY is
        // half the view height.
        tileCenterX = 24 * tileSize[0] / 2 + tileSize[0] / 2;
        tileCenterY = this.viewBounds[3] / 2;
        this.unitStatesArr = new byte[slots][];
        this.allUnits = new Vector();
        this.unitList = new Vector();
        this.readyUnits = new Vector();
        // Many later lookups use fixed row numbers in these lines, so the text table's line order
        // matters.
        this.scriptLines = UiRenderer.split(this.game.texts[8], '\n');
        String introText = this.game.texts[9];
        this.introLines = UiRenderer.wrapText(introText, GameCanvas.screenWidth - 20, true, 0, true);
        // Only the first two characters of rows 75, 76, 86 and 87 are parsed, so those rows must
        // start with two digits or parseInt throws and construction fails.
        this.game.fixedEncounterCount = (byte) Integer.parseInt(this.scriptLines[75].substring(0, 2));
        this.labels = UiRenderer.split(this.game.texts[1], '\n');
        this.menuTexts = UiRenderer.split(this.game.texts[2], '\n');
        this.game.encounterGroupSize = (byte) Integer.parseInt(this.scriptLines[76].substring(0, 2));
        // texts[8] is released once split; scriptLines keeps its lines.
        this.game.texts[8] = null;
        // Row 0 of texts[1] lists cutscene map ids; rows 2 and 3 of texts[4] list backdrop map ids
        // and scene ids, all separated by '/'. A parse error is swallowed and the remaining
        // entries are skipped, so sceneIds may be null or only partly filled.
        try {
            String[] cutscenes = UiRenderer.split(UiRenderer.split(this.game.texts[1], '\n')[0], '/');
            String[] sceneRows = UiRenderer.split(this.game.texts[4], '\n');
            String[] backdrops = UiRenderer.split(sceneRows[2], '/');
            String[] scenes = UiRenderer.split(sceneRows[3], '/');
            this.sceneIds = new byte[scenes.length];
            for (int i = 0; i < scenes.length; i++) {
                this.sceneIds[i] = (byte) Integer.parseInt(scenes[i]);
            }
            for (int i = 0; i < cutscenes.length; i++) {
                byte[] entry = new byte[1];
                entry[0] = (byte) Integer.parseInt(cutscenes[i]);
                this.game.cutsceneMaps.addElement(entry);
            }
            for (int i = 0; i < backdrops.length; i++) {
                byte[] entry = new byte[1];
                entry[0] = (byte) Integer.parseInt(backdrops[i]);
                this.game.backdropMaps.addElement(entry);
            }
        } catch (Exception e) {
        }
        this.maxPlayers = (byte) Integer.parseInt(this.scriptLines[86].substring(0, 2));
        this.maxEnemies = (byte) Integer.parseInt(this.scriptLines[87].substring(0, 2));
        // Seeded from the clock, so effects and rolls differ from run to run.
        this.random.setSeed(System.currentTimeMillis());
        syncAliases();
    }

    /**
     * Walks backwards so a removal does not shift entries still to be visited. Drops popups whose
     * tick count has reached 0 without drawing them.
     */
    void removeExpiredPopups() {
        if (popups != null && popups.size() != 0) {
            for (int i = popups.size() - 1; i >= 0; i--) {
                if (((short[]) popups.elementAt(i))[1] <= 0) {
                    popups.removeElementAt(i);
                }
            }
        }
    }

    /**
     * Draws each popup with the digit set for its kind and uses up one tick. The elapsed-tick
     * argument is total minus remaining, e.g. 3 for a 10-tick popup with 7 left. A popup with one
     * tick left is drawn one last time and removed in the same pass.
     */
    void drawPopups(Graphics graphics) {
        if (popups != null && popups.size() != 0) {
            for (int i = popups.size() - 1; i >= 0; i--) {
                short[] popup = (short[]) popups.elementAt(i);
                if (popup[2] == 2) {
                    game.manager.drawPopupText(graphics, game.damageDigits, popup[3], popup[4],
                            popup[5] - popup[1], popup[0] + "", null);
                } else if (popup[2] == 1) {
                    game.manager.drawPopupText(graphics, game.healDigits, popup[3], popup[4],
                            popup[5] - popup[1], popup[0] + "", null);
                } else {
                    game.manager.drawPopupText(graphics, game.extraDigits, popup[3], popup[4],
                            popup[5] - popup[1], popup[0] + "", null);
                }
                if (popup[1] > 0) {
                    popup[1]--;
                }
                if (popup[1] <= 0) {
                    popups.removeElementAt(i);
                }
            }
        }
    }

    /**
     * kind 0 stores a heal number (kind 1, heal digits), kind 1 a damage number (kind 2, damage
     * digits), and any other kind uses the extra digit set (kind 3). The lifetime is the length of
     * the short[] at element 1 of that digit set, one draw per entry. Only the size of value is
     * kept.
     */
    void addPopup(int kind, short value, short x, short y) {
        if (kind == 0) {
            short[] popup = {(short) Math.abs(value), (short) ((short[]) game.healDigits.elementAt(1)).length, 1, x, y,
                    (short) ((short[]) game.healDigits.elementAt(1)).length};
            popups.addElement(popup);
        } else if (kind == 1) {
            short[] popup = {(short) Math.abs(value), (short) ((short[]) game.damageDigits.elementAt(1)).length, 2, x,
                    y, (short) ((short[]) game.damageDigits.elementAt(1)).length};
            popups.addElement(popup);
        } else {
            short[] popup = {(short) Math.abs(value), (short) ((short[]) game.extraDigits.elementAt(1)).length, 3, x,
                    y, (short) ((short[]) game.extraDigits.elementAt(1)).length};
            popups.addElement(popup);
        }
    }

    /**
     * Fills the list with sceneIds[0] entries at random positions, x from 0 to maxX and y from 0
     * to maxY; needs the sceneIds parsed by the constructor.
     */
    void resetDamageEntries(int maxX, int maxY) {
        damageEntries.removeAllElements();
        for (int i = 0; i < sceneIds[0]; i++) {
            addDamageEntry(0, maxX, maxY);
        }
    }

    /**
     * Matches currentMapId against sceneIds[1] onward. Element 0 is skipped because it holds the
     * entry count used by resetDamageEntries, not a map id.
     */
    boolean isSelectedTarget() {
        boolean found = false;
        for (int i = 1; i < sceneIds.length; i++) {
            if (currentMapId == sceneIds[i]) {
                found = true;
            }
        }
        return found;
    }

    void addDamageEntry(int minX, int maxX, int maxY) {
        int[] entry = new int[2];
        entry[0] = randomInt(minX, maxX);
        entry[1] = randomInt(0, maxY);
        damageEntries.addElement(entry);
    }

    /**
     * Moves each entry one pixel left. An entry that reaches x = -60 is replaced by a new one 50
     * to 200 pixels past the map's right edge (viewData[8]), at a random height down to
     * viewData[9], so the count stays the same.
     */
    void updateDamageEntries() {
        if (damageEntries.size() == 0) {
            return;
        }
        for (int i = 0; i < damageEntries.size(); i++) {
            ((int[]) damageEntries.elementAt(i))[0]--;
            if (((int[]) damageEntries.elementAt(i))[0] <= -60) {
                damageEntries.removeElementAt(i);
                addDamageEntry(viewData[8] + 50, viewData[8] + 200, viewData[9]);
                // Step back so the entry that moved into this index is processed; the new entry is
                // appended and is also moved later in this pass.
                i--;
            }
        }
    }

    /**
     * Draws animation 0 of the sprite at slotIds[1][targetSlot] at each entry, shifted by the view
     * offset and the renderer's shake; a targetSlot of -1 hides them all.
     */
    void drawDamageEntries(Graphics graphics) {
        if (damageEntries.size() == 0) {
            return;
        }
        if (targetSlot == -1) {
            return;
        }
        for (int i = 0; i < damageEntries.size(); i++) {
            int[] entry = (int[]) damageEntries.elementAt(i);
            game.drawSprite(graphics, game.spriteFrames[slotIds[1][targetSlot]][0],
                    entry[0] + mapRenderer.shakeX + viewData[6], entry[1] + mapRenderer.shakeY + viewData[7], 0, -1,
                    null);
        }
    }

    /**
     * Centres a 176-wide menu whose height is the screen height capped at 220, then copies that
     * rectangle into CommandMenu's panel, hint, title and column fields. On a 240x320 screen the
     * height is 220, menuX 32 and menuY 50.
     */
    void layoutScreen() {
        CommandMenu.menuWidth = 176;
        CommandMenu.menuHeight = GameCanvas.screenHeight > 220 ? (short) 220 : GameCanvas.screenHeight;
        CommandMenu.menuX = (short) ((GameCanvas.screenWidth - CommandMenu.menuWidth) / 2);
        CommandMenu.menuY = (short) ((GameCanvas.screenHeight - CommandMenu.menuHeight) / 2);
        CommandMenu.panelX = CommandMenu.menuX;
        CommandMenu.panelY = CommandMenu.menuY;
        CommandMenu.panelWidth = CommandMenu.menuWidth;
        CommandMenu.panelHeight = CommandMenu.menuHeight;
        CommandMenu.hintY = CommandMenu.menuX;
        CommandMenu.titleY = CommandMenu.menuY;
        CommandMenu.columnWidth = CommandMenu.menuWidth;
        CommandMenu.usableHeight = CommandMenu.menuHeight;
    }

    /**
     * Emits rising particle animations in a band along the bottom of the screen. kind 0 spans
     * marginX left of centre ±60 (12 to 132 on a 240-wide screen), kind 1 spans the whole width
     * with more particles, kind 2 spans ±30 around the hero. -1 emits nothing.
     */
    void spawnEffects(int kind) {
        if (kind == -1) {
            return;
        }
        int minX = 0;
        int maxX = 0;
        if (kind == 0) {
            minX = GameCanvas.screenWidth / 2 - marginX - 60;
            maxX = GameCanvas.screenWidth / 2 - marginX + 60;
        } else if (kind == 1) {
            maxX = GameCanvas.screenWidth;
        } else {
            minX = playerBoard.props[0] + viewData[6] - 30;
            maxX = playerBoard.props[0] + viewData[6] + 30;
        }
        // New particles appear only on every third animTick, 4-7 at a time, or 8-15 for kind 1.
        if (game.animTick % 3 == 0) {
            int count = randomInt(4, 7);
            if (kind == 1) {
                count = randomInt(8, 15);
            }
            for (int i = 0; i < count; i++) {
                int x = randomInt(minX, maxX);
                // The default band is 40 to 20 pixels above the bottom; kind 2 uses 20 to 5 pixels
                // above the hero instead.
                int y = randomInt(GameCanvas.screenHeight - 40, GameCanvas.screenHeight - 20);
                if (kind == 2) {
                    y = randomInt(playerBoard.props[1] + viewData[7] - 20, playerBoard.props[1] + viewData[7] - 5);
                }
                // A negative vertical speed of 10-12 pixels per update makes particles rise; each
                // lives 30 updates and loops its animation (mode 2) until then.
                int vy = -randomInt(10, 12);
                int frame = randomInt(0, 3);
                if (kind == 2) {
                    addAnimationEntry(turnCounter, 1, x, y, 2, vy, frame, 0, 30);
                } else {
                    addAnimationEntry(6, 5, x, y, 2, vy, frame, 0, 30);
                }
            }
        }
    }

    /**
     * Layout of an animations entry: [0] index into slotIds[1], [1] animation, [2] current frame
     * (-1 means hidden), [3], [4] position, [5] frame-speed multiplier starting at 1, [6] end
     * mode, [7] vertical speed, [8] draw layer, [9] updates left. A life of 0 or less means no
     * limit.
     */
    void addAnimationEntry(int sprite, int anim, int x, int y, int loopMode, int vy, int frame, int layer,
                           int life) {
        int[] entry = new int[10];
        entry[0] = sprite;
        entry[1] = anim;
        entry[2] = frame;
        entry[3] = x;
        entry[4] = y;
        entry[5] = 1;
        entry[6] = loopMode;
        entry[7] = vy;
        entry[8] = layer;
        entry[9] = life;
        animations.addElement(entry);
    }

    /**
     * Updates each visible entry once per call, walking backwards so removals are safe. It moves
     * the entry by its vertical speed, removes it when its life reaches 0, and otherwise advances
     * its frame. When the last frame has been shown, end mode 0 removes the entry, mode 1 hides it
     * (leaving it for removeMatchingEffects) and mode 2 loops back to frame 0.
     */
    void updateEffects() {
        for (int i = animations.size() - 1; i >= 0; i--) {
            int[] entry = (int[]) animations.elementAt(i);
            // Hidden entries (frame -1) are frozen: they neither move nor count down.
            if (entry[2] != -1) {
                short id = slotIds[1][entry[0]];
                // The frame period is the low 4 bits of spriteInfo times the entry's multiplier,
                // e.g. 3 and 2 give 6, so the frame advances on animTick values divisible by 6; a
                // period below 2 advances on every call.
                int speed = (game.spriteInfo[id] & 15) * entry[5];
                entry[4] += entry[7];
                // An entry whose life ends is removed before its frame is touched; continue keeps
                // the loop off the removed index.
                if (entry[9] > 0) {
                    entry[9]--;
                    if (entry[9] == 0) {
                        animations.removeElementAt(i);
                        continue;
                    }
                }
                if (speed < 2 || game.animTick % speed == 0) {
                    if (entry[2] + 1 < game.spriteFrames[id][entry[1]].length) {
                        entry[2]++;
                        int flags = -1;
                        // Bits 26-29 of the new frame's flags set the multiplier for the next
                        // step; a frame without flags resets it to 1.
                        if (entry[2] > 0) {
                            flags = game.getFrameFlags(game.spriteFrames[id][entry[1]][entry[2]]);
                        }
                        entry[5] = 1;
                        if (flags != -1) {
                            entry[5] = (byte) (flags >> 26 & 15);
                        }
                    } else if (entry[6] == 0) {
                        animations.removeElementAt(i);
                    } else if (entry[6] == 1) {
                        entry[2] = -1;
                    } else if (entry[6] == 2) {
                        entry[2] = 0;
                    }
                }
            }
        }
    }

    /**
     * Draws only visible entries whose layer [8] equals layer, in list order, passing clip on to
     * drawSprite.
     */
    void drawEffects(Graphics graphics, short[] clip, int layer) {
        for (int i = 0; i < animations.size(); i++) {
            int[] entry = (int[]) animations.elementAt(i);
            if (entry[2] != -1 && entry[8] == layer) {
                game.drawSprite(graphics, game.spriteFrames[slotIds[1][entry[0]]][entry[1]], entry[3], entry[4],
                        entry[2], -1, clip);
            }
        }
    }

    /**
     * A sprite of -1 clears every effect, and the loop then finds nothing. Otherwise it removes
     * each entry with that sprite and animation, stepping back after a removal so the shifted
     * entry is checked.
     */
    void removeEffects(int sprite, int anim) {
        if (sprite == -1) {
            animations.removeAllElements();
        }
        for (int i = 0; i < animations.size(); i++) {
            int[] entry = (int[]) animations.elementAt(i);
            if (entry[0] == sprite && entry[1] == anim) {
                animations.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * Like removeEffects but removes only entries already hidden by end mode 1, and reports
     * whether any were found; the play loop uses this to learn that a one-shot effect has
     * finished.
     */
    boolean removeMatchingEffects(int sprite, int anim) {
        boolean removed = false;
        for (int i = 0; i < animations.size(); i++) {
            int[] entry = (int[]) animations.elementAt(i);
            if (entry[0] == sprite && entry[1] == anim && entry[2] == -1) {
                animations.removeElementAt(i);
                i--;
                removed = true;
            }
        }
        return removed;
    }

    /**
     * props[12] is the position index that repositionUnits, the turn order and the skill triggers
     * use. The unit's sprite is then rebuilt from the sprite id at slotIds[1][attrs[37]].
     */
    protected void placeUnit(Actor unit, int anim, int value) {
        unit.props[12] = (short) value;
        setUnitEffect(unit, slotIds[1][unit.attrs[37]], anim, value);
    }

    /**
     * Converts props[0], props[1] with screenToIso (clamped) into the grid position that setSprite
     * takes, passes extra + 1 and value as setSprite's last two arguments, then calls moveTo(0, 0,
     * 0).
     */
    void setUnitEffect(Actor unit, int slot, int value, int extra) {
        short[] pos = new short[2];
        screenToIso(unit.props[0], unit.props[1], pos, true);
        unit.setSprite(pos[0], pos[1], game.spriteFrames[slot], game.spriteInfo[slot], extra + 1, value);
        unit.moveTo(0, 0, 0);
    }

    /**
     * Counts, per part category, how often parts appear across all tiles of the unit's layers.
     * Each tile id lists packed words in tileParts. Bits 20-30 give a part index n, and the top
     * byte of partInfo[2n] is the category, e.g. part 5 reads partInfo[10] >> 24. counts must be
     * longer than the highest category.
     */
    protected void countUnitTiles(Actor unit, short[] counts) {
        for (int i = 0; i < unit.layers.length; i++) {
            for (int j = 0; j < unit.layers[i].length; j++) {
                for (int k = 0; k < game.tileParts[unit.layers[i][j]].length; k++) {
                    // A tile's last word is not counted when its top two bits are 1 and 0, which
                    // the arithmetic shift by 30 reads as -2.
                    if (k != game.tileParts[unit.layers[i][j]].length - 1
                            || game.tileParts[unit.layers[i][j]][k] >> 30 != -2) {
                        int idx = (game.tileParts[unit.layers[i][j]][k] >> 20 & 2047) << 1;
                        counts[game.partInfo[idx] >> 24 & 255]++;
                    }
                }
            }
        }
    }

    /**
     * The same tally as countUnitTiles, over a plain matrix of tile ids.
     */
    protected void countTiles(short[][] tiles, short[] counts) {
        for (int i = 0; i < tiles.length; i++) {
            for (int j = 0; j < tiles[i].length; j++) {
                for (int k = 0; k < game.tileParts[tiles[i][j]].length; k++) {
                    if (k != game.tileParts[tiles[i][j]].length - 1 || game.tileParts[tiles[i][j]][k] >> 30 != -2) {
                        int idx = (game.tileParts[tiles[i][j]][k] >> 20 & 2047) << 1;
                        counts[game.partInfo[idx] >> 24 & 255]++;
                    }
                }
            }
        }
    }

    /**
     * Collision test for moving self to (x, y). While a menu or dialog is open it returns null.
     * Inside the map it checks the hero's zone, then units (flag bit 1), then tiles (flag bit 2).
     * It returns self or the actor met when blocked, and null from the tile test when nothing
     * blocks.
     */
    Actor findTargetUnit(int x, int y, int w, int h, Actor self, boolean interact, Actor other, int flags) {
        if (game.menuId == -1 && game.dialogId == -1) {
            short left;
            short top;
            short right;
            short bottom;
            // When other is given, the box shrinks to the point (x, y) instead of self's hitbox.
            if (other != null) {
                left = 0;
                top = 0;
                right = 0;
                bottom = 0;
            } else {
                left = (short) self.hitbox[0];
                top = (short) self.hitbox[1];
                right = (short) self.hitbox[2];
                bottom = (short) self.hitbox[3];
            }
            short[] box = {(short) (x + left), (short) (y + top), (short) (x + right), (short) (y + bottom)};
            // A box reaching past any map edge returns self, so the edges act as walls.
            if (box[0] >= 0 && box[1] >= 0 && box[2] <= viewData[10] * tileSize[0]
                    && box[3] <= viewData[11] * tileSize[1]) {
                // The hero may not enter the current map's spawnList zone; overlapping it returns
                // self.
                if (self == playerBoard) {
                    int[] zone = null;
                    for (int i = 0; i < spawnList.size(); i++) {
                        if (currentMapId == ((int[]) spawnList.elementAt(i))[0]) {
                            zone = (int[]) spawnList.elementAt(i);
                            break;
                        }
                    }
                    if (zone != null && GameCanvas.intersects(box,
                            new short[]{(short) (zone[1] * gridParams[10]), (short) (zone[2] * gridParams[11]),
                                    (short) (zone[1] * gridParams[10] + zone[3] * gridParams[10]),
                                    (short) (zone[2] * gridParams[11] + zone[4] * gridParams[11])})) {
                        return self;
                    }
                }
                if ((flags & 1) != 0) {
                    if (self != playerBoard && playerBoard.hits(box)) {
                        return playerBoard;
                    }
                    // Other actors hit units only when interact is true and they have no queued
                    // moves; the hero is always checked first.
                    if (self != playerBoard && self.moveQueue.size() == 0) {
                        for (int i = 0; i < allUnits.size(); i++) {
                            Actor unit = (Actor) allUnits.elementAt(i);
                            if (unit.active && unit != playerBoard && unit != self && interact && unit.hits(box)
                                    && unit.layers != null) {
                                return unit;
                            }
                        }
                    }
                    // For the hero, the first active unit touched records the touch point,
                    // trapTile and spawnPending, whichever result follows.
                    if (self == playerBoard) {
                        for (int i = 0; i < allUnits.size(); i++) {
                            Actor unit = (Actor) allUnits.elementAt(i);
                            if (unit.active && unit != playerBoard && unit.hits(box)) {
                                spawnPending = true;
                                game.touchX = unit.props[0];
                                game.touchY = unit.props[1];
                                trapTile = unit.attrs[8];
                                // Without interact, the result is the unit, or self if the unit
                                // has no layers. With interact, a unit with layers is returned at
                                // once; one without layers is returned only if the hero's
                                // attrs[10] is 2 or more or its update(4, 0) succeeds, otherwise
                                // the scan goes on.
                                if (!interact || unit.layers != null) {
                                    if (!interact && unit.layers == null) {
                                        return self;
                                    }
                                    return unit;
                                }
                                if (self.attrs[10] >= 2) {
                                    return unit;
                                }
                                if (unit.update(4, 0)) {
                                    return unit;
                                }
                            }
                        }
                    }
                }
                return checkBlockingUnit(flags, w, h, x, y, self);
            }
            return self;
        }
        return null;
    }

    /**
     * Tile test, run only when flag bit 2 is set. It looks at the 2x2 block of cells nearest (x,
     * y): the cell holding the point and its neighbours on the side of the cell centre the point
     * lies towards. It returns self at the first cell that blocks the box, or null.
     */
    Actor checkBlockingUnit(int flags, int w, int h, int x, int y, Actor self) {
        int tileX = x / tileSize[0];
        int tileY = y / tileSize[1];
        byte offX = self.hitbox[0];
        byte offY = self.hitbox[1];
        byte offW = self.hitbox[2];
        byte offH = self.hitbox[3];
        short[] box = {(short) (x + offX), (short) (y + offY), (short) (x + offW), (short) (y + offH)};
        if ((flags & 2) != 0) {
            byte halfW = (byte) (tileSize[0] >> 1);
            byte halfH = (byte) (tileSize[1] >> 1);
            // With 24-pixel tiles, x = 30 lies left of its cell's centre 36, so columns 0 and 1
            // are checked from cellX 0; x = 40 lies right of it, so columns 1 and 2 are checked
            // from cellX 24.
            int dx = x - (tileX * tileSize[0] + halfW);
            int dy = y - (tileY * tileSize[1] + halfH);
            int colStep = -1;
            int rowStep = -1;
            int cellX = (tileX - 1) * tileSize[0];
            int cellY = (tileY - 1) * tileSize[1];
            if (dx > 0) {
                colStep++;
                cellX += tileSize[0];
            }
            if (dy > 0) {
                rowStep++;
                cellY += tileSize[1];
            }
            byte[][] offsets = {{0, 0}, {halfW, 0}, {halfW, halfH}, {0, halfH}};
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 2; col++) {
                    int cx = tileX + colStep + col;
                    if (cx >= 0 && cx < viewData[10]) {
                        int cy = tileY + rowStep + row;
                        if (cy >= 0 && cy < viewData[11]) {
                            short[] cell = {(short) (cellX + col * tileSize[0]), (short) cellY, 0, 0};
                            cell[2] = (short) (cell[0] + tileSize[0]);
                            cell[3] = (short) (cell[1] + tileSize[1]);
                            if (GameCanvas.intersects(box, cell)) {
                                // A cell whose masked value is 0 counts as solid; value v reads
                                // tileFlags[2v - 1], e.g. 3 reads tileFlags[5].
                                int flag = (tileGrid[cy][cx] >> gridParams[1] & layerMasks[0]) * 2;
                                if (flag < 2) {
                                    return self;
                                }
                                // A fully solid cell blocks, except that the hero in spawnMode 1,
                                // or any moveType 1 actor, passes cells whose code is 10, 11 or
                                // -11; that pass returns null at once and skips the remaining
                                // cells.
                                if ((tileFlags[flag - 1] & 15) == 15) {
                                    if (spawnMode == 1 && self == playerBoard || self.moveType == 1) {
                                        int code = (tileFlags[flag - 1] >> 4 & 63) - 31;
                                        if (code != 10 && code != 11 && code != -11) {
                                            return self;
                                        }
                                        return null;
                                    }
                                    return self;
                                }
                                // A partly solid cell blocks only if the box overlaps one of its
                                // marked quarters.
                                if ((tileFlags[flag - 1] & 15) != 0
                                        && checkTileHit(col, halfW, halfH, cellX, cellY, self, flag, null, box,
                                        offsets) != null) {
                                    return self;
                                }
                            }
                        }
                    }
                }
                // cellX is worked out per column from col, so only the row origin moves on.
                cellY += tileSize[1];
            }
        }
        return null;
    }

    /**
     * Each of the low 4 bits of the tile's flags marks one quarter of the cell as solid, in
     * offsets order: top-left, top-right, bottom-right, bottom-left. Each quarter is shrunk by 2
     * pixels on every side before the test, so a box that only grazes a quarter passes. Returns
     * self on a hit and null otherwise.
     */
    private Actor checkTileHit(int col, int w, int h, int x, int y, Actor self, int flag, Actor other, short[] box,
                               byte[][] offsets) {
        for (int dir = 0; dir < 4; dir++) {
            if ((tileFlags[flag - 1] >> dir & 1) != 0) {
                short[] edge = {(short) (x + col * tileSize[0] + offsets[dir][0] + 2),
                        (short) (y + offsets[dir][1] + 2), 0, 0};
                edge[2] = (short) (edge[0] + w - 4);
                edge[3] = (short) (edge[1] + h - 4);
                if (GameCanvas.intersects(box, edge)) {
                    // For a self with attrs[13] of 1, a hit turns the hero by one step toward the
                    // tile's code. The codes are clamped to -1..1. Even directions use the x code
                    // and odd ones the y code, and -1 wraps to 3; e.g. direction 0 with x code -3
                    // gives (0 - 1) % 4 = -1, so 3.
                    if (self.attrs[13] == 1 && other == null) {
                        int dxCode = (tileFlags[flag - 1] >> 4 & 63) - 31;
                        int dyCode = (tileFlags[flag - 1] >> 10 & 63) - 31;
                        if ((dxCode != 0 || dyCode != 0) && dxCode != 10) {
                            if (dxCode < -1) {
                                dxCode = -1;
                            } else if (dxCode > 1) {
                                dxCode = 1;
                            }
                            if (dyCode < -1) {
                                dyCode = -1;
                            } else if (dyCode > 1) {
                                dyCode = 1;
                            }
                            if (self.attrs[9] % 2 == 0) {
                                playerBoard.turnDirection = (byte) ((self.attrs[9] + dxCode) % 4);
                            } else {
                                playerBoard.turnDirection = (byte) ((self.attrs[9] + dyCode) % 4);
                            }
                            if (playerBoard.turnDirection < 0) {
                                playerBoard.turnDirection = 3;
                            }
                        }
                    }
                    // For the hero in spawnMode 1, or a moveType 1 actor, codes of 10 and up or
                    // below -1 make the quarter passable and clear the hero's turn direction to
                    // -1.
                    if (spawnMode == 1 && self == playerBoard || self.moveType == 1) {
                        int code = (tileFlags[flag - 1] >> 4 & 63) - 31;
                        if (code >= 10 || code < -1) {
                            playerBoard.turnDirection = -1;
                            return null;
                        }
                    }
                    return self;
                }
            }
        }
        return null;
    }

    /**
     * Moves (x, y) by distance grid steps in direction dir and converts the step to pixels with
     * the projection coefficients over gridParams[11], one integer division per term. The result
     * goes into viewData[0], [1], and that array is returned, so the next caller overwrites it.
     */
    short[] stepInDirection(int x, int y, int distance, int dir) {
        int dx = distance * directions[dir][0];
        int dy = distance * directions[dir][1];
        int sx = dx * gridParams[6] / gridParams[11] + dy * gridParams[9] / gridParams[11];
        int sy = dy * gridParams[8] / gridParams[11] + -dx * gridParams[7] / gridParams[11];
        viewData[0] = (short) (x + sx);
        viewData[1] = (short) (y + sy);
        return viewData;
    }

    /**
     * Converts a tile column and row to the pixel centre of that cell: x = g6*col + g9*row and y =
     * g8*row + g7*(columns - col - 1), then half a cell is added to each. With g6 = g8 = 24 and g7
     * = g9 = 0, tile (2, 3) maps to (60, 84). A null out writes into the shared viewData.
     */
    short[] toScreenPos(int tileX, int tileY, short[] out) {
        if (out == null) {
            out = viewData;
        }
        out[0] = (short) (gridParams[6] * tileX + gridParams[9] * tileY);
        out[1] = (short) (gridParams[8] * tileY + gridParams[7] * (viewData[10] - tileX - 1));
        // Layout 5 adds a further half-cell shift in x to every row.
        if (gridParams[0] == 5) {
            if (tileY % 2 == 0) {
            }
            out[0] += gridParams[10] >> 1;
        }
        out[0] += gridParams[10] >> 1;
        out[1] += gridParams[11] >> 1;
        return out;
    }

    /**
     * Counts positive ids among the first activeSlots slots (3 by default).
     */
    int countFilledSlots() {
        int count = 0;
        for (int i = 0; i < activeSlots; i++) {
            if (slotUnits[i] > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Maps a map pixel position back to column out[0] and row out[1] by solving the projection
     * equations of toScreenPos. With g6 = g8 = 24 and g7 = g9 = 0, (60, 84) gives (2, 3). A null
     * out writes into viewData.
     */
    short[] screenToIso(int sx, int sy, short[] out, boolean clamp) {
        if (out == null) {
            out = viewData;
        }
        int num = gridParams[7] * sx + gridParams[6] * sy - viewData[10] * gridParams[7] * gridParams[6];
        if (!clamp) {
            num *= tileSize[1];
        }
        // With clamp, a negative numerator gives -1 instead of a division that rounds toward 0, so
        // points left of or above the grid read as off the map. Without clamp, the numerators are
        // multiplied by the tile size first, scaling the result.
        if (num < 0 && clamp) {
            out[1] = -1;
        } else {
            out[1] = (short) (num / (gridParams[7] * gridParams[9] + gridParams[6] * gridParams[8]));
        }
        // Layout 5 removes the extra half-cell x shift that toScreenPos adds.
        if (gridParams[0] == 5) {
            if (out[1] % 2 == 0) {
            }
            sx -= gridParams[10] >> 1;
        }
        int numX = gridParams[8] * sx - gridParams[9] * sy + gridParams[9] * gridParams[7] * viewData[10];
        if (!clamp) {
            numX *= tileSize[0];
        }
        if (numX < 0 && clamp) {
            out[0] = -1;
        } else {
            out[0] = (short) (numX / (gridParams[6] * gridParams[8] + gridParams[9] * gridParams[7]));
        }
        return out;
    }

    /**
     * Moves the camera so (x, y) sits at the centre of viewBounds; with recenter, (x, y) is a tile
     * and is converted first. Returns false and changes nothing else when the offset did not move
     * and force is false. Otherwise it works out the visible tile range and marks a redraw.
     */
    boolean updateView(int x, int y, boolean recenter, boolean force) {
        if (recenter) {
            toScreenPos(x, y, viewData);
            x = viewData[0];
            y = viewData[1];
        }
        short oldX = viewData[6];
        short oldY = viewData[7];
        // On the map (viewMode below 2) the offset is clamped so the view never shows past the
        // edges. On a 240-wide view of a 480-wide map, hero x 50 gives 70, clamped to 0; hero x
        // 400 gives -280, clamped to -240.
        viewData[6] = (short) ((viewBounds[2] + viewBounds[0] >> 1) - x);
        if (viewMode < 2) {
            if (viewData[6] > viewBounds[0]) {
                viewData[6] = viewBounds[0];
            }
            if (viewBounds[2] - viewData[6] > viewData[8]) {
                viewData[6] = (short) (viewBounds[2] - viewData[8]);
            }
        }
        viewData[7] = (short) ((viewBounds[3] + viewBounds[1] >> 1) - y);
        if (viewMode < 2) {
            if (viewData[7] > viewBounds[1]) {
                viewData[7] = viewBounds[1];
            }
            if (viewBounds[3] - viewData[7] > viewData[9]) {
                viewData[7] = (short) (viewBounds[3] - viewData[9]);
            }
        }
        if (!force && oldX == viewData[6] && oldY == viewData[7]) {
            return false;
        }
        // Layouts below 2 draw only the visible tiles, rounded outward and clamped to the map,
        // e.g. offset -240 with 24-pixel cells gives columns 10 to 20. Other layouts cover the
        // whole map.
        if (gridParams[0] < 2) {
            viewData[2] = (short) ((viewBounds[0] - viewData[6]) / gridParams[10]);
            viewData[4] = (short) ((viewBounds[2] - viewData[6] + gridParams[10] - 1) / gridParams[10]);
            viewData[3] = (short) ((viewBounds[1] - viewData[7]) / gridParams[11]);
            viewData[5] = (short) ((viewBounds[3] - viewData[7] + gridParams[11] - 1) / gridParams[11]);
            if (viewData[2] < 0) {
                viewData[2] = 0;
            }
            if (viewData[3] < 0) {
                viewData[3] = 0;
            }
            if (viewData[5] > viewData[11]) {
                viewData[5] = viewData[11];
            }
            if (viewData[4] > viewData[10]) {
                viewData[4] = viewData[10];
            }
        } else {
            viewData[3] = 0;
            viewData[2] = 0;
            viewData[4] = viewData[10];
            viewData[5] = viewData[11];
        }
        dirtyFlags |= 1;
        return true;
    }

    // Inserts the unit into the draw list, kept ordered by its sort key.
    public boolean addToSortedList(Actor unit) {
        // Only on-screen units with layers are added; others return false. Calls between clears of
        // readyUnits build the list in drawing order.
        if (unit.isOnScreen(viewBounds) && unit.layers != null) {
            int kind = unit.spriteInfo >> 4 & 63;
            if (readyUnits.size() == 0) {
                readyUnits.addElement(unit);
            } else {
                int key = unit.sortKey(gridParams[0]);
                int lo = 0;
                int hi = readyUnits.size() - 1;
                int mid = (lo + hi) / 2;
                // Sprite kind 51 (bits 4-9 of spriteInfo) always goes to the end. Other keys at or
                // below the first element's key go first, and keys at or above the last element's
                // key go last.
                if (kind == 51) {
                    readyUnits.insertElementAt(unit, hi + 1);
                } else if (key <= ((Actor) readyUnits.elementAt(lo)).sortKey(gridParams[0])) {
                    readyUnits.insertElementAt(unit, lo);
                } else {
                    // Binary search between the ends; an equal key stops the search and the unit
                    // goes after the match.
                    if (key < ((Actor) readyUnits.elementAt(hi)).sortKey(gridParams[0])) {
                        int midKind = 0;
                        while (hi - lo > 1) {
                            int midKey = ((Actor) readyUnits.elementAt(mid)).sortKey(gridParams[0]);
                            midKind = ((Actor) readyUnits.elementAt(mid)).spriteInfo >> 4 & 63;
                            if (key == midKey) {
                                lo = mid;
                                break;
                            }
                            if (key > midKey) {
                                lo = mid;
                            } else {
                                hi = mid;
                            }
                            mid = (lo + hi) / 2;
                        }
                        // If the last element probed is of kind 51, the unit goes before lo
                        // instead of after it.
                        if (midKind == 51) {
                            readyUnits.insertElementAt(unit, lo);
                            return true;
                        }
                        readyUnits.insertElementAt(unit, lo + 1);
                        return true;
                    }
                    readyUnits.insertElementAt(unit, hi + 1);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Passes (x, y) to each unit with layers through update; the first that returns true takes it
     * and the rest are skipped. updateBattleTurn calls it with (-1, key) to pass on a key, and
     * with (0, 0) and (1, 0) when a scene starts.
     */
    public void handleTileTouch(int x, int y) {
        for (int i = 0; i < allUnits.size(); i++) {
            if (((Actor) allUnits.elementAt(i)).layers != null && ((Actor) allUnits.elementAt(i)).update(x, y)) {
                return;
            }
        }
    }

    /**
     * Calls update(-1, 0) on each spawned actor that still holds a slot; if none holds one,
     * allSlotsFull is set.
     */
    public void releaseUnits() {
        int changed = 0;
        for (int i = 0; i < spawnedUnits.size(); i++) {
            if (((Actor) spawnedUnits.elementAt(i)).attrs[7] != -1) {
                Actor unit = (Actor) spawnedUnits.elementAt(i);
                unit.update(-1, 0);
                changed = 1;
            }
        }
        if (changed == 0) {
            allSlotsFull = true;
        }
    }

    /**
     * Uses the first slotIds[1] entry whose sprite kind equals kind, falling back to index 0 if
     * none matches. It creates a type-2 actor there, stores slot in attrs[7] and adds it to
     * spawnedUnits. Only in viewMode 2 is the actor left unfixed.
     */
    protected void addUnitToSlot(int x, int y, int slot, int kind) {
        int index = 0;
        for (int i = 0; i < slotIds[1].length; i++) {
            short id = slotIds[1][i];
            if ((game.spriteInfo[id] >> 4 & 63) == kind) {
                index = i;
                break;
            }
        }
        Actor unit = new Actor(this);
        unit.setType(2);
        short id = slotIds[1][index];
        unit.setSprite(x, y, game.spriteFrames[id], game.spriteInfo[id], 0, 0);
        unit.attrs[7] = (byte) slot;
        if (viewMode != 2) {
            unit.fixed = true;
        }
        spawnedUnits.addElement(unit);
    }

    /**
     * Per-frame update. It returns true only while battleReady is set; every other path returns
     * false. It reads the phase code from getSlotValue slot 0 and runs the blocking intro crawl if
     * one is active. After updating effects it branches on the phase: 1-3 start scenes and set
     * phase 12, 4 is the play loop, 6 and 11 drive a GamePanel menu, and 12 plays a story cutscene
     * or the default dialog.
     */
    boolean updateBattleTurn(int key) {
        if (battleReady) {
            return true;
        }
        // Counts every call that gets past the battleReady check.
        packedStats[0]++;
        int action = getSlotValue(0, 0, false);
        // Scrolling intro text; either soft key skips it.
        while (introScrolling) {
            // A key skips the intro only when it matches choiceIndex: code -7 when choiceIndex is
            // 1, code -6 when it is 0.
            int pressed = game.pollKey();
            if (pressed != -7 || game.choiceIndex != 1) {
                if (pressed == -6 && game.choiceIndex == 0) {
                    introScrolling = false;
                    game.clearKey();
                }
            } else {
                introScrolling = false;
                game.clearKey();
            }
            // The text rises one pixel per 50 ms step. The crawl ends by itself once offset +
            // (lines + 2) * lineHeight + screenHeight reaches 0; e.g. 10 lines of 16 pixels on a
            // 320-high screen end at -512, at least 25.6 seconds.
            introOffset--;
            if (introOffset + ((introLines.length + 2) * GameCanvas.lineHeight + GameCanvas.screenHeight) <= 0) {
                introScrolling = false;
                introOffset = 0;
            }
            // However the intro ends, the game returns to the menu and the frame ends here.
            if (!introScrolling) {
                introOffset = 0;
                game.returnToMenu();
                return false;
            }
            game.delay(50);
            game.tick();
        }
        updateEffects();
        if (skipBattle) {
            skipBattle = false;
            game.clearKey();
        }
        // Case 2 falls through into cases 1 and 3, and case 1 into case 3. So each start code runs
        // its scene steps, and every path ends by writing phase 12 for the next frame.
        switch (action) {
            case 2:
                scriptRunner.setScene(0, true);
                handleTileTouch(0, 0);
            case 1:
                scriptRunner.setScene(1, true);
                handleTileTouch(1, 0);
                dirtyFlags |= 3;
            case 3:
                getSlotValue(0, 12, true);
                break;
            case 4:
                // The play loop: countdowns, help text, status message and damage entries first,
                // then the hero; if the hero's update returns true, the frame ends with none of
                // the rest.
                updateCountdown();
                updateMapTimer();
                if (!helpText.equals("")) {
                    // The help text is cleared once its right edge is more than 10 pixels past the
                    // left side of the screen; paint moves it 3 pixels left for each tick below 0.
                    helpTimer--;
                    if (helpTimer * 3 + GameCanvas.screenWidth / 2 < -GameCanvas.font.stringWidth(helpText) / 2 - 10) {
                        helpText = "";
                    }
                }
                if (mapRenderer != null && mapRenderer.fadeHeight == 0 && viewMode < 2) {
                    game.menuMode = 4;
                }
                showStatusMessage();
                updateDamageEntries();
                if (!playerBoard.update(-1, key)) {
                    if (viewMode == 2) {
                        // In battle, after emitting particles, a finished one-shot effect is
                        // swapped for a looping animation 2 of sprite 6 at anchor 1 on layer 1
                        // with no time limit.
                        if (effectsOn || scrollEnabled) {
                            spawnEffects(effectKind);
                            if (removeMatchingEffects(lastSpawnId, lastSpawnSide)) {
                                removeEffects(lastSpawnId, lastSpawnSide);
                                addAnimationEntry(6, 2, anchors[1][0] + viewData[6], anchors[1][1] + viewData[7], 2,
                                        0, 0, 1, -1);
                            }
                        }
                        applyToUnits((byte) -1, key);
                        removeExpiredPopups();
                        // swapMode lasts 11 ticks. Then it resets the hero's animation, clears
                        // screenMode and schedules the next turn one tick later.
                        if (swapMode) {
                            swapTimer++;
                        }
                        if (swapTimer > 10) {
                            swapTimer = 0;
                            swapMode = false;
                            playerBoard.resetAnimation();
                            screenMode = -1;
                            nextTurnDelay = 1;
                        }
                        // Turn flow stops once battleWon is set or battleState is -1. pickNextUnit
                        // only acts when turnReady is set, and nextTurnDelay hands over to the
                        // next turn when it reaches 0.
                        if (!battleWon && battleState != -1) {
                            pickNextUnit();
                            if (nextTurnDelay > 0) {
                                nextTurnDelay--;
                                // A negative damage value gives the turn to position -damage in
                                // screenMode 2 and is cleared; otherwise the queue moves on.
                                if (nextTurnDelay == 0) {
                                    if (damage < 0) {
                                        previousMode = -1;
                                        screenMode = 2;
                                        activeUnit = (byte) -damage;
                                        damage = 0;
                                    } else {
                                        advanceTurn();
                                    }
                                }
                            }
                        }
                    } else {
                        handleTileTouch(-1, key);
                    }
                    // One of the updates above may have set battleReady; stop before touching the
                    // field.
                    if (battleReady) {
                        return false;
                    }
                    if (viewMode == 2 && scratchActor.visible) {
                        scratchActor.update(-1, key);
                    }
                    releaseUnits();
                    if (!menuOpen && mapRenderer != null) {
                        mapRenderer.followTarget(playerBoard);
                    }
                    if (viewMode == 2 && GamePanel.activeMode == -1 && panels != null && panels.size() != 0) {
                        ((GamePanel) panels.elementAt(0)).handleKey(key, action);
                    }
                    break;
                }
                return false;
            case 5:
                return false;
            case 6:
                // The menu panel of kind 2 is created once. A pending tutorial switches it to mode
                // 4 the first time. The key is passed as both arguments.
                if (panels.size() == 0) {
                    GamePanel panel = new GamePanel(this);
                    panel.setMenuKind(2);
                    if (game.tutorialPending) {
                        game.tutorialPending = false;
                        GamePanel.mode = 4;
                        panel.buildMenuEntries();
                    }
                    panels.addElement(panel);
                }
                ((GamePanel) panels.elementAt(0)).handleKey(key, key);
                break;
            case 11:
                // The menu panel of kind 1 is created once; the phase code is passed with the key.
                if (panels.size() == 0) {
                    GamePanel panel = new GamePanel(this);
                    panel.setMenuKind(1);
                    panels.addElement(panel);
                }
                ((GamePanel) panels.elementAt(0)).handleKey(key, action);
                break;
            case 12:
                // Plays the cutscene sprite at slotIds[0][0]: frameIndex is the animation and
                // subFrame the frame within it, advanced at the sprite's speed times a per-frame
                // multiplier. Dialog 1's script runs once on entry.
                if (isStoryMap(currentMapId)) {
                    if (frameIndex < game.spriteFrames[slotIds[0][0]].length) {
                        if (frameIndex == 0 && !dialogShown) {
                            scriptRunner.runScript(dialogRects[1], 12, getScriptByte(-1, 1, 0, false),
                                    getScriptByte(-1, 0, 0, false), dialogLines[1], null);
                            dialogShown = true;
                        }
                        if (!introPlayed) {
                            short frameId = slotIds[0][0];
                            int speed = (game.spriteInfo[frameId] & 15) * stepMultiplier;
                            int flags = -1;
                            if (subFrame > 0) {
                                flags = game.getFrameFlags(game.spriteFrames[slotIds[0][0]][frameIndex][subFrame]);
                            }
                            stepMultiplier = 1;
                            if (flags != -1) {
                                stepMultiplier = (byte) (flags >> 26 & 15);
                            }
                            // After an animation's last frame, the newline-split lines of
                            // dialogLines[0][frameIndex] are shown one per frame before the next
                            // animation begins.
                            if (subFrame < game.spriteFrames[slotIds[0][0]][frameIndex].length - 1) {
                                if (speed < 2 || game.animTick % speed == 0) {
                                    subFrame++;
                                }
                            } else if (frameIndex < dialogLines[0].length) {
                                String[] lines = UiRenderer.split(dialogLines[0][frameIndex], '\n');
                                // An empty text, or one whose lines have all been shown, moves on
                                // to the next animation and ends this frame.
                                if (lines.length < 1 || lines == null || lineIndex >= lines.length
                                        || dialogLines[0][frameIndex].equals("")) {
                                    lineIndex = 0;
                                    frameIndex++;
                                    subFrame = 0;
                                    return false;
                                }
                                DialogBox.getInstance(this).showMessage(lines[lineIndex], null, 5);
                                lineIndex++;
                            } else {
                                frameIndex++;
                                subFrame = 0;
                            }
                        }
                    }
                    // The cutscene ends when the animations run out or key -7 is pressed. Dialog
                    // 2's script then runs and the cutscene counters return to the start.
                    if (frameIndex >= game.spriteFrames[slotIds[0][0]].length || game.pollKey() == -7 || introPlayed) {
                        introPlayed = false;
                        frameIndex = (byte) (game.spriteFrames[slotIds[0][0]].length - 1);
                        subFrame = 0;
                        lineIndex = 0;
                        dialogShown = false;
                        scriptRunner.runScript(dialogRects[2], 12, getScriptByte(-1, 1, 0, false),
                                getScriptByte(-1, 0, 0, false), dialogLines[2], null);
                        introPlayed = false;
                        frameIndex = 0;
                    }
                    dirtyFlags |= 1;
                    game.delay(100);
                    break;
                }
                // Maps that are not story maps run dialog 1's script once through
                // showDefaultDialog, which switches to phase 4.
                showDefaultDialog();
                break;
            default:
                break;
        }
        // The draw-list rebuild and canvas tick happen only in game state 101.
        if (game.gameState != 101) {
            return false;
        }
        if (dirtyFlags != 0) {
            // Bit 2 rebuilds readyUnits. On the map, the hero and all units go through
            // addToSortedList for depth order.
            if ((dirtyFlags & 2) != 0) {
                readyUnits.removeAllElements();
                if (viewMode < 2) {
                    addToSortedList(playerBoard);
                    resetUnitPositions();
                } else if (activeUnit < 3) {
                    // In battle the list is party then enemies while an enemy position (below 3)
                    // acts, and enemies then party otherwise, so the acting side comes last.
                    for (int i = 0; i < slotUnits.length; i++) {
                        if (slotUnits[i] != 0) {
                            PlayerData unit = game.manager.getUnitById(slotUnits[i], playerBoard);
                            readyUnits.addElement(unit);
                        }
                    }
                    for (int i = 0; i < enemyBoard.units.size(); i++) {
                        PlayerData unit = (PlayerData) enemyBoard.units.elementAt(i);
                        readyUnits.addElement(unit);
                    }
                } else {
                    for (int i = 0; i < enemyBoard.units.size(); i++) {
                        PlayerData unit = (PlayerData) enemyBoard.units.elementAt(i);
                        readyUnits.addElement(unit);
                    }
                    for (int i = 0; i < slotUnits.length; i++) {
                        if (slotUnits[i] != 0) {
                            PlayerData unit = game.manager.getUnitById(slotUnits[i], playerBoard);
                            readyUnits.addElement(unit);
                        }
                    }
                }
            }
            game.tick();
        }
        return false;
    }

    /**
     * Feeds queued scripted keys. While events are queued and pendingEvent is not -1, it clears
     * the real key and counts pendingEvent down. At 0 it converts the head event's code to a key,
     * re-arms pendingEvent with eventDelay and removes the event. With eventDelay 3 an event fires
     * every third call; other calls return 0.
     */
    int nextScriptedAction() {
        int result = 0;
        if (eventQueue.size() > 0 && pendingEvent >= 0) {
            game.clearKey();
            if (pendingEvent > 0) {
                pendingEvent--;
            }
            // When the last event has been used, pendingEvent becomes -1 and the feed stops until
            // something re-arms it.
            if (pendingEvent == 0) {
                result = actionCodeToKey(((byte[]) ((Vector) eventQueue.elementAt(0)).elementAt(0))[0]);
                pendingEvent = eventDelay;
                eventQueue.removeElementAt(0);
                if (eventQueue.size() == 0) {
                    pendingEvent = -1;
                }
            }
        }
        return result;
    }

    /**
     * Same timing as nextScriptedAction, but event codes 15 to 30 carry text in element 1 of the
     * event.
     */
    int nextScriptedDialog() {
        int result = 0;
        if (eventQueue.size() > 0 && pendingEvent >= 0) {
            game.clearKey();
            if (pendingEvent > 0) {
                pendingEvent--;
            }
            if (pendingEvent == 0) {
                Vector entry = (Vector) eventQueue.elementAt(0);
                byte kind = ((byte[]) entry.elementAt(0))[0];
                String text = "";
                if (kind >= 15 && kind <= 30) {
                    text = (String) entry.elementAt(1);
                }
                // Code 15 only shows its text and returns 0. Codes 16-30 show the text with key
                // index code - 16 and return that key, e.g. 21 shows index 5 and returns 53. Other
                // codes are plain keys.
                if (kind == 15) {
                    DialogBox.getInstance(this).showMessage(text, null, 2);
                } else {
                    if (kind >= 16 && kind <= 30) {
                        DialogBox.getInstance(this).showMessageWithKey(text, null, 13, kind - 16);
                        kind -= 16;
                    }
                    result = actionCodeToKey(kind);
                }
                pendingEvent = eventDelay;
                eventQueue.removeElementAt(0);
                if (eventQueue.size() == 0) {
                    pendingEvent = -1;
                }
            }
        }
        return result;
    }

    /**
     * Codes 0-9 give 48-57, 10 gives 42 and 11 gives 35, the MIDP Canvas KEY_NUM0 to KEY_NUM9,
     * KEY_STAR and KEY_POUND values. 12 gives -6, 13 and 14 give -7, and anything else gives 0,
     * the same value returned when there is no event.
     */
    int actionCodeToKey(byte code) {
        int key = 0;
        switch (code) {
            case 0:
                key = 48;
                break;
            case 1:
                key = 49;
                break;
            case 2:
                key = 50;
                break;
            case 3:
                key = 51;
                break;
            case 4:
                key = 52;
                break;
            case 5:
                key = 53;
                break;
            case 6:
                key = 54;
                break;
            case 7:
                key = 55;
                break;
            case 8:
                key = 56;
                break;
            case 9:
                key = 57;
                break;
            case 10:
                key = 42;
                break;
            case 11:
                key = 35;
                break;
            case 12:
                key = -6;
                break;
            case 13:
                key = -7;
                break;
            case 14:
                key = -7;
                break;
            default:
                break;
        }
        return key;
    }

    private void showStatusMessage() {
        if (game.statusCounter == 0) {
            DialogBox.getInstance(this).showMessage(game.ui.getLineText(4, 16), null, 2);
        }
    }

    /**
     * A positive game.timeLimit counts down one per tick, and reaching 0 sets outOfTime. From then
     * on every call shows scriptLines[55]. A limit of 0 never counts.
     */
    private void updateCountdown() {
        if (game.timeLimit > 0) {
            game.timeLimit--;
            if (game.timeLimit == 0) {
                outOfTime = true;
            }
        }
        if (outOfTime) {
            DialogBox.getInstance(this).showMessage(scriptLines[55], null, 2);
        }
    }

    /**
     * Writes phase 4 before running the script, so the next frame enters the play loop even if the
     * script throws; any exception is printed and dropped.
     */
    private void showDefaultDialog() {
        getSlotValue(0, 4, true);
        dirtyFlags |= 1;
        try {
            scriptRunner.runScript(dialogRects[1], 12, getScriptByte(-1, 1, 0, false), getScriptByte(-1, 0, 0, false),
                    dialogLines[1], null);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Linear search of the one-byte entries the constructor read from row 0 of texts[1].
     */
    boolean isStoryMap(int id) {
        for (int i = 0; i < game.cutsceneMaps.size(); i++) {
            if (id == ((byte[]) game.cutsceneMaps.elementAt(i))[0]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search of the one-byte entries the constructor read from row 2 of texts[4]; these
     * maps draw one backdrop sprite instead of tiles.
     */
    boolean usesStaticMap(byte id) {
        for (int i = 0; i < game.backdropMaps.size(); i++) {
            if (id == ((byte[]) game.backdropMaps.elementAt(i))[0]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves to the next queue position unless checkBattleEnd has ended the fight. Going past
     * turnCount sets -1, so pickNextUnit starts a new round.
     */
    public void advanceTurn() {
        if (checkBattleEnd()) {
            turnIndex++;
            if (turnIndex >= turnCount) {
                turnIndex = -1;
            }
            turnReady = true;
            pickNextUnit();
        }
    }

    /**
     * Returns true while each side still has a unit with vitals[0] above 0. Enemies are checked
     * first, so if both sides fall together the fight counts as won.
     */
    private boolean checkBattleEnd() {
        int allDead = 1;
        for (int i = 0; i < enemyBoard.units.size(); i++) {
            if (((PlayerData) enemyBoard.units.elementAt(i)).vitals[0] > 0) {
                allDead = 0;
                break;
            }
        }
        if (allDead != 0) {
            // An enemy wipe in phase 1 restarts the fight through the panel; otherwise it sets
            // battleWon and calls resetEnemyHp.
            if (phaseIndex == 1) {
                phaseIndex = 0;
                ((GamePanel) panels.elementAt(0)).startBattle();
            } else {
                battleWon = true;
                battleState = 0;
                resetEnemyHp();
            }
            return false;
        }
        int partyDead = 1;
        for (int i = 0; i < partyUnits.size(); i++) {
            if (((PlayerData) partyUnits.elementAt(i)).vitals[0] > 0) {
                partyDead = 0;
                break;
            }
        }
        // A party wipe outside phase 1 shows scriptLines[157] between two UI state resets and
        // returns to the menu.
        if (partyDead != 0) {
            inputLocked = false;
            if (phaseIndex == 1) {
                phaseIndex = 0;
                ((GamePanel) panels.elementAt(0)).startBattle();
                return false;
            }
            game.ui.resetState(1);
            DialogBox.getInstance(this).showMessage(scriptLines[157], null, 2);
            game.ui.resetState(0);
            game.returnToMenu();
            return false;
        }
        return true;
    }

    /**
     * Calls moveTo(0, 0, 10) on each living party unit.
     */
    void resetEnemyHp() {
        for (int i = 0; i < partyUnits.size(); i++) {
            PlayerData unit = (PlayerData) partyUnits.elementAt(i);
            if (!unit.isDead()) {
                unit.moveTo(0, 0, 10);
            }
        }
    }

    /**
     * Picks activeUnit when turnReady is set, applies that unit's start-of-turn status, runs the
     * low-health skill checks and the auto target, then clears turnReady. At the start of a round
     * it builds a new order and takes its first entry.
     */
    private void pickNextUnit() {
        if (!turnReady) {
            return;
        }
        if (turnIndex == -1) {
            startNewRound();
            turnIndex = 0;
            activeUnit = (byte) ((int[]) turnOrder.elementAt(0))[1];
        } else {
            // Between turns it first waits out turnDelay ticks, returning once for each.
            if (turnDelay > 0) {
                turnDelay--;
                return;
            }
            // Searches from turnIndex for a position that can act: 6 and above always can, enemy
            // positions 0-2 need vitals[0] not 0 and attrs[7] not -1, and party positions 3 and up
            // need vitals[0] above 0. Running off the end starts a new round by calling itself.
            int searching = 1;
            while (searching != 0) {
                activeUnit = (byte) ((int[]) turnOrder.elementAt(turnIndex))[1];
                if (activeUnit >= 6) {
                    searching = 0;
                } else if (activeUnit < 3) {
                    PlayerData unit = game.manager.getUnit(activeUnit, enemyBoard);
                    if (unit != null) {
                        if (unit.vitals[0] != 0 && unit.attrs[7] != -1) {
                            searching = 0;
                        } else {
                            searching = 1;
                        }
                    }
                } else {
                    PlayerData unit = game.manager.getUnit(activeUnit, playerBoard);
                    if (unit != null && unit.vitals[0] > 0) {
                        searching = 0;
                    }
                }
                if (searching != 0) {
                    turnIndex++;
                    if (turnIndex >= turnCount) {
                        searching = 0;
                    }
                }
            }
            if (turnIndex >= turnCount) {
                turnIndex = -1;
                turnReady = true;
                pickNextUnit();
                return;
            }
        }
        // Positions 3 to 6 set screenMode 0.
        if (activeUnit > 2 && activeUnit < 7) {
            screenMode = 0;
        }
        PlayerData unit;
        if (activeUnit > 2) {
            unit = game.manager.getUnit(activeUnit, playerBoard);
        } else {
            unit = game.manager.getUnit(activeUnit, enemyBoard);
        }
        if (dropTimer != 0) {
            GamePanel.statusText = scriptLines[261 + dropTimer - 21];
        }
        // Status 1 deals 7-10% of max vitals[2] (3% when attrs[20] is above 6) but never takes the
        // last point; e.g. max 200 with a roll of 8 deals 16, and with 10 left it deals 9.
        if (unit.attrs[56] == 1) {
            int dmg;
            if (unit.attrs[20] <= 6) {
                dmg = unit.vitals[2] * randomInt(7, 10) / 100;
            } else {
                dmg = unit.vitals[2] * 3 / 100;
            }
            if (unit.vitals[0] - dmg <= 0) {
                dmg = unit.vitals[0] - 1;
            }
            if (dmg > 0) {
                unit.applyDamage(unit, dmg, 0);
            }
        } else if (unit.attrs[56] == 2) {
            // Status 2 loses the turn: no unit acts, and the next turn comes one tick later.
            activeUnit = -2;
            screenMode = -1;
            nextTurnDelay = 1;
        } else if (unit.attrs[56] == 3) {
            // Status 3 forces an action against the first living unit of the other side, through
            // panel.applyItem with that unit's position.
            CommandMenu.statusText = scriptLines[304];
            GamePanel panel = (GamePanel) panels.elementAt(0);
            if (activeUnit > 2) {
                for (int i = 0; i < enemyBoard.units.size(); i++) {
                    if (!((PlayerData) enemyBoard.units.elementAt(i)).isDead()) {
                        panel.tileSlot = (byte) i;
                        break;
                    }
                }
                panel.applyItem(unit, ((PlayerData) enemyBoard.units.elementAt(panel.tileSlot)).props[12]);
            } else {
                for (int i = 0; i < partyUnits.size(); i++) {
                    if (!((PlayerData) partyUnits.elementAt(i)).isDead()) {
                        panel.tileSlot = (byte) i;
                        break;
                    }
                }
                panel.applyItem(unit, ((PlayerData) partyUnits.elementAt(panel.tileSlot)).props[12]);
            }
        }
        // Skill triggers are skipped while forceSpawn is set.
        if (!forceSpawn) {
            triggerLeftSkill();
            triggerRightSkill();
        }
        assignAttackTarget(unit);
        cleared = false;
        turnReady = false;
    }

    /**
     * Runs at most one enemy script per turn: that of the first enemy at position activeUnit with
     * attrs[58] and attrs[59] both positive, and with vitals[0] at or below attrs[58] percent of
     * vitals[2]. With attrs[58] of 30 and a maximum of 200, it fires at 60 or less.
     */
    private void triggerLeftSkill() {
        int i = 0;
        while (i < enemyBoard.units.size()) {
            PlayerData unit = (PlayerData) enemyBoard.units.elementAt(i);
            if (unit.attrs[58] <= 0 || unit.attrs[59] <= 0 || unit.props[12] != activeUnit
                    || unit.vitals[0] > unit.attrs[58] * unit.vitals[2] / 100) {
                i++;
                continue;
            }
            scriptRunner.runScript(dialogRects[unit.attrs[59]], 13, getScriptByte(-1, unit.attrs[59], 0, false),
                    getScriptByte(-1, 0, 0, false), dialogLines[unit.attrs[59]], unit);
            break;
        }
    }

    /**
     * The same low-health rule as triggerLeftSkill, applied to party units.
     */
    private void triggerRightSkill() {
        int i = 0;
        while (i < partyUnits.size()) {
            PlayerData unit = (PlayerData) partyUnits.elementAt(i);
            if (unit.attrs[58] <= 0 || unit.attrs[59] <= 0 || unit.props[12] != activeUnit
                    || unit.vitals[0] > unit.attrs[58] * unit.vitals[2] / 100) {
                i++;
                continue;
            }
            scriptRunner.runScript(dialogRects[unit.attrs[59]], 13, getScriptByte(-1, unit.attrs[59], 0, false),
                    getScriptByte(-1, 0, 0, false), dialogLines[unit.attrs[59]], unit);
            break;
        }
    }

    /**
     * Acts only while inputLocked is set. When a party position 3-5 acts, it targets the first
     * enemy that is alive and still holds a slot. If none qualifies, panel.tileSlot keeps its
     * earlier value.
     */
    void assignAttackTarget(PlayerData unit) {
        if (!inputLocked) {
            return;
        }
        screenMode = -1;
        if (activeUnit >= 3 && activeUnit < 6) {
            GamePanel panel = (GamePanel) panels.elementAt(0);
            for (int i = 0; i < enemyBoard.units.size(); i++) {
                if (!((PlayerData) enemyBoard.units.elementAt(i)).isDead()
                        && ((PlayerData) enemyBoard.units.elementAt(i)).attrs[7] != -1) {
                    panel.tileSlot = (byte) i;
                    break;
                }
            }
            panel.applyItem(unit, ((PlayerData) enemyBoard.units.elementAt(panel.tileSlot)).props[12]);
            return;
        }
    }

    /**
     * Rebuilds turnOrder for a new round. It shows the stage line once, counts down pauseTimer,
     * ticks every unit's timed statuses, and scores each living unit not under status 2 by
     * props[8] scaled by randomSigned(critChance). With critChance 20, speed 50 scores 40 to 59.
     */
    private void startNewRound() {
        // Shown only in the first round of a stage with no menu or dialog open; decrementing
        // unitCount stops it repeating.
        if (game.menuId == -1 && game.dialogId == -1 && stageIndex > 0 && unitCount == 1) {
            game.menuMode = 2;
            game.forceMessage = true;
            DialogBox.getInstance(this).showMessage(scriptLines[248 + stageIndex - 1], null, 2);
            game.forceMessage = false;
            unitCount--;
        }
        if (pauseTimer > 0) {
            pauseTimer--;
            if (pauseTimer == 0) {
                dropTimer = 0;
                ((CommandMenu) panels.elementAt(0)).clearEffect(0);
            }
        }
        byte count = 0;
        Vector vector = new Vector();
        turnOrder.removeAllElements();
        for (int i = 0; i < enemyBoard.units.size(); i++) {
            PlayerData unit = (PlayerData) enemyBoard.units.elementAt(i);
            if (unit.vitals[0] > 0 && unit.attrs[56] != 2) {
                int[] entry = new int[3];
                entry[0] = unit.props[8] * (100 + randomSigned(critChance)) / 100;
                entry[1] = unit.props[12];
                entry[2] = i;
                vector.addElement(entry);
                count++;
            }
            tickUnitStatus(unit);
        }
        int bonus = 0;
        // First-strike roll, made when spawnAfterMove is clear and autoMode is 0, or when
        // forceSpawn is set: chance 15 + 2 * (party leader's attrs[5] - first enemy's attrs[5]),
        // e.g. 12 against 10 gives 19%. A success adds 500 to every party speed. A failure sets
        // spawnAfterMove, which blocks later rolls until it is cleared.
        if (!spawnAfterMove && autoMode == 0 || forceSpawn) {
            int chance = 15 + (((PlayerData) partyUnits.elementAt(0)).attrs[5]
                    - ((PlayerData) enemyBoard.units.elementAt(0)).attrs[5]) * 2;
            if (chance > 0 && rollChance(chance)) {
                bonus = 500;
            }
            if (forceSpawn) {
                bonus = 500;
                spawnAfterMove = false;
            }
            if (bonus == 0) {
                spawnAfterMove = true;
                forceSpawn = false;
            }
        }
        for (int i = 0; i < partyUnits.size(); i++) {
            PlayerData unit = (PlayerData) partyUnits.elementAt(i);
            if (unit.vitals[0] > 0 && unit.attrs[56] != 2) {
                int[] entry = new int[3];
                int offset = 0;
                // The unit named by lastDamageId gets 60000 and acts first; the id is used once.
                if (lastDamageId == unit.attrs[20]) {
                    entry[0] = 60000;
                    lastDamageId = -1;
                } else {
                    entry[0] = (unit.props[8] + offset) * (100 + randomSigned(critChance)) / 100 + bonus;
                }
                entry[1] = unit.props[12];
                entry[2] = i;
                vector.addElement(entry);
                count++;
            }
            tickUnitStatus(unit);
        }
        // Order by speed, highest first.
        while (vector.size() > 0) {
            // Selection sort: a strict greater-than keeps the earlier entry on ties, and enemies
            // are added first, so enemies win ties with party units.
            int best = -1000;
            int bestSide = 0;
            int bestOrder = 0;
            int bestIdx = 0;
            for (int i = 0; i < vector.size(); i++) {
                if (((int[]) vector.elementAt(i))[0] > best) {
                    best = ((int[]) vector.elementAt(i))[0];
                    bestSide = ((int[]) vector.elementAt(i))[1];
                    bestIdx = ((int[]) vector.elementAt(i))[2];
                    bestOrder = i;
                }
            }
            vector.removeElementAt(bestOrder);
            int[] entry = new int[3];
            entry[0] = best;
            entry[1] = bestSide;
            entry[2] = bestIdx;
            turnOrder.addElement(entry);
        }
        turnCount = count;
        // Effects 29 and 30 delay the first pick by 6 ticks. Each living party member loses 3-8%
        // of max vitals[2] from vitals[0] (29) or of max vitals[3] from vitals[1] (30), always
        // keeping at least 1.
        if (dropTimer == 29 || dropTimer == 30) {
            turnDelay = 6;
            for (int i = 0; i < partyUnits.size(); i++) {
                PlayerData unit = (PlayerData) partyUnits.elementAt(i);
                if (unit.vitals[0] > 0) {
                    int amount = (dropTimer == 29 ? unit.vitals[2] : unit.vitals[3]) * randomInt(3, 8) / 100;
                    if (dropTimer == 29) {
                        if (unit.vitals[0] - amount <= 0) {
                            amount = unit.vitals[0] - 1;
                        }
                    } else if (unit.vitals[1] - amount <= 0) {
                        amount = unit.vitals[1] - 1;
                    }
                    unit.applyDamage(unit, amount, dropTimer == 29 ? 0 : 1);
                }
            }
        }
    }

    /**
     * Three timed statuses work the same way: a non-zero kind byte and a turn counter in the next
     * byte, lowered once per round and both cleared at 0. The attrs[53] status also clears panel
     * effect 1 when it ends.
     */
    private void tickUnitStatus(PlayerData unit) {
        if (unit.attrs[53] > 0) {
            unit.attrs[54]--;
            if (unit.attrs[54] == 0) {
                unit.attrs[53] = 0;
                unit.attrs[54] = 0;
                ((CommandMenu) panels.elementAt(0)).clearEffect(1);
            }
        }
        if (unit.attrs[56] > 0) {
            unit.attrs[57]--;
            if (unit.attrs[57] == 0) {
                unit.attrs[56] = 0;
                unit.attrs[57] = 0;
            }
        }
        if (unit.attrs[65] > 0) {
            unit.attrs[66]--;
            if (unit.attrs[66] == 0) {
                unit.attrs[65] = 0;
                unit.attrs[66] = 0;
            }
        }
    }

    /**
     * Passes (key, value) to party units in order and stops at the first whose update returns
     * true, then does the same for enemies; units without layers are skipped. The loop bodies are
     * empty; all the work happens in the conditions.
     */
    void applyToUnits(byte key, int value) {
        for (int i = 0; i < playerBoard.units.size()
                && (((PlayerData) playerBoard.units.elementAt(i)).layers == null
                || !((PlayerData) playerBoard.units.elementAt(i)).update(key, value)); i++) {
        }
        for (int i = 0; i < enemyBoard.units.size()
                && (((PlayerData) enemyBoard.units.elementAt(i)).layers == null
                || !((PlayerData) enemyBoard.units.elementAt(i)).update(key, value)); i++) {
        }
    }

    /**
     * Adds each unit in allUnits to the draw list through addToSortedList.
     */
    protected void resetUnitPositions() {
        for (int i = 0; i < allUnits.size(); i++) {
            addToSortedList((Actor) allUnits.elementAt(i));
        }
    }

    /**
     * Returns false only in free map play: phase 4, no result panel, hints on, not in battle, no
     * dialog, menu, busy ticks, panel mode or script, and inputMode not 1. drawBattleField shows
     * the hint line and map timer only when it returns false.
     */
    protected boolean shouldShowTutorial() {
        if (getSlotValue(0, 0, false) == 4 && !resultShown && GameCanvas.hintEnabled && viewMode != 2
                && game.dialogId <= -1 && game.menuId <= -1 && game.busyTicks <= 0 && GamePanel.activeMode <= -1
                && game.inputMode != 1 && !inScript) {
            return false;
        }
        return true;
    }

    /**
     * Prepares a new session. It replaces the flag, slot and event tables, clears per-script bytes
     * and packed state, sets phase 12, makes a new ScriptRunner, loads the map timer rows and
     * creates the hero board with a starting unit. Clearing battleReady here lets updateBattleTurn
     * run.
     */
    boolean resetBattleState() {
        ready = true;
        game.counters[8] = 0;
        game.counters[9] = 0;
        game.counters[10] = 0;
        game.counters[11] = 0;
        eventTable = new short[60][2];
        unitTypes = new byte[7];
        slotUnits = new byte[5];
        // The flag and slot arrays are new objects, so their aliases must be pointed at them
        // again.
        syncAliases();
        game.messages.removeAllElements();
        viewMode = 0;
        currentMapId = -1;
        spawnMode = 0;
        helpShown = false;
        for (int i = 0; i < unitStatesArr.length; i++) {
            unitStatesArr[i] = null;
        }
        for (int i = 0; i < packedStats.length; i++) {
            packedStats[i] = 0;
        }
        battleReady = false;
        // Phase 12 is written after packedStats is zeroed; the other order would wipe it.
        getSlotValue(0, 12, true);
        game.timeLimit = 0;
        createEffectRenderer();
        game.manager.clearScrollingTexts();
        // mapTimers must be loaded before resetMapTimer reads it.
        loadBattleTables();
        resetMapTimer();
        playerBoard = null;
        enemyBoard = null;
        playerBoard = new ItemDatabase(this);
        syncAliases();
        ItemDatabase.maxItems = 99;
        playerBoard.placeAt(1, 1);
        playerBoard.attrs[30] = 1;
        playerBoard.attrs[22] = 6;
        // The board starts with 5 of item 3 of kind 4, in the same (id, kind, amount) order that
        // showNextMapEvent uses.
        playerBoard.addItem(3, 4, 5, 0);
        scratchActor = new Actor(this);
        scratchActor.setType(0);
        scratchActor.detached = true;
        actorPool = new Actor[3];
        syncAliases();
        game.manager.createUnit(playerBoard.units, 1, 1, 0, 0, true, 3);
        scriptRunner.setScene(0, false);
        return true;
    }

    /**
     * Parses scriptLines[18]: rows split on '/' and fields on '%' into four-int rows, e.g.
     * "2%4%7%3/5%8%0%2" gives {2,4,7,3} and {5,8,0,2}. Short rows leave zeros; a row with more
     * than four fields throws. The timer then restarts at row 0.
     */
    private void loadBattleTables() {
        mapTimers = null;
        String[] rows = UiRenderer.split(scriptLines[18], '/');
        mapTimers = new int[rows.length][4];
        syncAliases();
        for (int i = 0; i < rows.length; i++) {
            String[] cells = UiRenderer.split(rows[i], '%');
            for (int j = 0; j < cells.length; j++) {
                mapTimers[i][j] = Integer.parseInt(cells[j]);
            }
        }
        timerValue = 0;
        timerIndex = 0;
    }

    /**
     * Counts down only while unitTypes[2] is non-zero, and stops at 0, where showNextMapEvent can
     * pay out.
     */
    void updateMapTimer() {
        if (unitTypes[2] == 0) {
            return;
        }
        if (timerValue > 0) {
            timerValue--;
        }
    }

    /**
     * Arms the countdown from the current row's minutes at 17 ticks per second, so 2 minutes is
     * 2040 ticks. Past the last row the timer is left unchanged.
     */
    void resetMapTimer() {
        if (timerIndex >= mapTimers.length) {
            return;
        }
        timerValue = mapTimers[timerIndex][0] * 60 * 17;
    }

    /**
     * Once the current row's countdown reaches 0, shows a reward message, grants the item through
     * playerBoard.addItem and arms the next row.
     */
    void showNextMapEvent() {
        if (timerIndex < mapTimers.length && timerValue <= 0) {
            String[] out = {""};
            String text = "";
            // Kinds 0-2 take the item name from equipmentData, 3 from materialData, and 4, 5 and 7
            // from itemData. Kinds 8 and 9 show the amount times 100 or times 10 with fixed texts.
            switch (mapTimers[timerIndex][1]) {
                case 0:
                case 1:
                case 2:
                    GameCanvas.lookupField(game.equipmentData, mapTimers[timerIndex][2], 0, 0, out, false);
                    text = scriptLines[88] + ampChar + 1 + out[0] + starChar + 'x' + mapTimers[timerIndex][3];
                    break;
                case 3:
                    GameCanvas.lookupField(game.materialData, mapTimers[timerIndex][2], 0, 0, out, false);
                    text = scriptLines[89] + ampChar + 1 + out[0] + starChar;
                    break;
                case 4:
                case 5:
                case 7:
                    GameCanvas.lookupField(game.itemData, mapTimers[timerIndex][2], 0, 0, out, false);
                    text = scriptLines[90] + ampChar + 1 + out[0] + starChar + 'x' + mapTimers[timerIndex][3];
                    break;
                case 8:
                    text = scriptLines[91] + ampChar + 1 + (mapTimers[timerIndex][3] * 100) + starChar
                            + scriptLines[116];
                    break;
                case 9:
                    text = scriptLines[91] + ampChar + 1 + (mapTimers[timerIndex][3] * 10) + starChar
                            + scriptLines[126];
                    break;
                // Any other kind shows an empty message but still grants the item.
                default:
                    break;
            }
            DialogBox.getInstance(this).showMessage(text, null, 2);
            playerBoard.addItem(mapTimers[timerIndex][2], mapTimers[timerIndex][1], mapTimers[timerIndex][3], 0);
            timerIndex++;
            resetMapTimer();
        }
    }

    /**
     * Drawn on the map while rows remain and unitTypes[2] is set. Minutes and seconds come from
     * the ticks at 17 per second, e.g. 2040 ticks is 2:00, with element 11 of the number sprites
     * drawn between them.
     */
    void drawMapTimer(Graphics graphics) {
        if (timerIndex < mapTimers.length && viewMode != 2 && unitTypes[2] != 0) {
            graphics.setColor(16711680);
            int minutes = timerValue / 17 / 60;
            int seconds = timerValue / 17 % 60;
            if (timerValue > 0) {
                game.manager.drawNumber(graphics, game.uiSprites, 0, 6, minutes, GameCanvas.screenWidth - 4 - 18, 5, 1,
                        1, 2, null);
                game.manager.drawNumber(graphics, game.uiSprites, 1, 6, 11, GameCanvas.screenWidth - 4 - 18, 5, 1, 0,
                        0, null);
                game.manager.drawNumber(graphics, game.uiSprites, 0, 6, seconds, GameCanvas.screenWidth - 4 - 12, 5, 1,
                        0, 2, null);
            } else {
                game.drawSpriteSet(graphics, game.uiSprites, GameCanvas.screenWidth, 5, 7, 4, null);
                // At 0 it draws one fixed sprite and two blinking ones, visible during three of
                // every seven steps of animTick / 2.
                if (game.animTick / 2 % 7 > 3) {
                    game.drawSpriteSet(graphics, game.uiSprites, GameCanvas.screenWidth, 5, 7, 5, null);
                    game.drawSpriteSet(graphics, game.uiSprites, GameCanvas.screenWidth, 5, 7, 10, null);
                }
            }
        }
    }

    /**
     * Creates a new ScriptRunner, rewinds the cutscene counters and drops all panels.
     */
    void createEffectRenderer() {
        scriptRunner = new ScriptRunner(this);
        frameIndex = 0;
        lineIndex = 0;
        subFrame = 0;
        panels.removeAllElements();
        GamePanel.activeMode = -1;
    }

    void clearDialogs() {
        if (panels != null) {
            panels.removeAllElements();
        }
        GamePanel.activeMode = -1;
        menuOpen = false;
        inScript = false;
    }

    /**
     * Releases and drops the map renderer. paint and the play loop check for null, so they stop
     * drawing and following the field.
     */
    boolean exitBattle() {
        if (mapRenderer != null) {
            mapRenderer.release();
        }
        mapRenderer = null;
        game.manager.resetGameState(this);
        game.cacheList(game.battleBackground, 2);
        game.cacheList(game.battleOverlay, 2);
        return true;
    }

    // Points every second name at the object its original holds. Call it after assigning an original; a class
    // that assigns a second name sets the original from it first (e.g. battle.playerBoard = battle.items;).
    void syncAliases() {
        // Order matters only in that each original must already hold its new object; chained
        // assignment gives all the aliases on a line the same reference.
        canvas = screen = engine = game;
        database = battleData = items = itemDatabase = playerBoard;
        enemies = worldUnits = enemyBoard;
        playerActor = scratchActor;
        actors = actorList = allUnits;
        unitList = readyUnits;
        timedOps = recordList = spawnList;
        heroes = partyUnits;
        cameraParams = camera = mapMetrics = viewOffsets = viewData;
        screenBounds = viewBounds;
        texts = strings = scriptLines;
        objectIds = tileIndices = slotIds;
        tilePos = anchors;
        questData = stats = eventTable;
        stageFlags = unitStatesArr;
        flags = unlockFlags = unitTypes;
        partyIds = unitIds = slotUnits;
        counters = packedStats;
        questProgress = mapTimers;
        labelTable = dialogLines;
        labelValues = dialogRects;
        mapCells = tileGrid;
        mapHeader = tileShifts = gridParams;
    }

    // Re-centres the view on the hero and has the draw list rebuilt on the next tick.
    void refreshView() {
        // force makes updateView recompute the visible range even when the offset has not changed.
        updateView(playerBoard.props[0], playerBoard.props[1], false, true);
        dirtyFlags |= 3;
    }

    // The name other classes call getSlotValue by.
    int stateValue(int slot, int value, boolean write) {
        return getSlotValue(slot, value, write);
    }

    /**
     * Returns Math.abs of a draw, reduced modulo limit when limit is positive; a limit of 0 or
     * less skips the modulo.
     */
    protected int randomBelow(int limit) {
        int value = Math.abs(random.nextInt());
        if (limit > 0) {
            value %= limit;
        }
        return value;
    }

    /**
     * The result takes the sign of the draw and lies strictly between -limit and limit, e.g. -19
     * to 19 for 20.
     */
    protected int randomSigned(int limit) {
        return random.nextInt() % limit;
    }

    /**
     * Draws one frame, picking one view in priority order: nothing while skipBattle is set, the
     * intro crawl, a story cutscene, then the field followed by the level-up panel, the result
     * panel, an active GamePanel, or on map 0 the panel plus spawned units. Early returns leave
     * dirtyFlags set, so the next frame redraws.
     */
    void paint(Graphics graphics) {
        try {
            if (skipBattle) {
                return;
            }
            // Caps each hero-board unit's vitals[0] at vitals[2] before drawing.
            if (playerBoard != null) {
                for (int i = 0; i < playerBoard.units.size(); i++) {
                    PlayerData unit = (PlayerData) playerBoard.units.elementAt(i);
                    if (unit.vitals[0] > unit.vitals[2]) {
                        unit.vitals[0] = unit.vitals[2];
                    }
                }
            }
            if (introScrolling) {
                game.menuMode = 1;
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(16777215);
                for (int i = 0; i < introLines.length; i++) {
                    // Anchor 17 is Graphics.HCENTER | Graphics.TOP. Lines start below the screen
                    // and rise with introOffset.
                    graphics.drawString(introLines[i], GameCanvas.screenWidth / 2,
                            GameCanvas.screenHeight + i * GameCanvas.lineHeight + introOffset, 17);
                }
                game.manager.drawLabel(graphics, GameCanvas.screenWidth - game.softKeyWidth,
                        GameCanvas.screenHeight - GameCanvas.lineHeight, 50, 16545536, null);
                return;
            }
            if (isStoryMap(currentMapId) && game.menuId == -1) {
                game.menuMode = 43;
                if (frameIndex < game.spriteFrames[slotIds[0][0]].length) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    if (frameIndex >= 0) {
                        if (slotIds[0].length >= 2) {
                            game.drawSprite(graphics, game.spriteFrames[slotIds[0][1]][0], GameCanvas.screenWidth / 2,
                                    GameCanvas.screenHeight / 2 - GameCanvas.lineHeight, subFrame, -1, null);
                        }
                        // Black bars cover the top and bottom. With height 320 and lineHeight 16
                        // the band is 64, giving a 48-pixel bar at the top and an 80-pixel bar
                        // from y 240.
                        int band = GameCanvas.screenHeight * 20 / 100;
                        game.drawSprite(graphics, game.spriteFrames[slotIds[0][0]][frameIndex],
                                GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - GameCanvas.lineHeight,
                                subFrame, -1, null);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, GameCanvas.screenWidth, band - GameCanvas.lineHeight);
                        graphics.fillRect(0, GameCanvas.screenHeight - band - GameCanvas.lineHeight,
                                GameCanvas.screenWidth, band + GameCanvas.lineHeight);
                    } else {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                }
                if (isStoryMap(currentMapId)) {
                    game.manager.drawLabel(graphics, GameCanvas.screenWidth - game.softKeyWidth,
                            GameCanvas.screenHeight - GameCanvas.lineHeight, 50, 14995073, null);
                }
                return;
            }
            // On map 0 the status overlay is on for screenMode above 2, except 8 and 9. Elsewhere
            // it follows whether a panel mode is active with a panel present. suppressHud turns it
            // off for one frame.
            if (currentMapId == 0) {
                if (screenMode > 2 && screenMode != 8 && screenMode != 9) {
                    showStatus = true;
                } else {
                    showStatus = false;
                }
            } else if (GamePanel.activeMode != -1) {
                if (panels != null && panels.size() != 0) {
                    showStatus = true;
                } else {
                    showStatus = false;
                }
            } else {
                showStatus = false;
            }
            if (suppressHud) {
                suppressHud = false;
                showStatus = false;
            }
            // The field is redrawn only while dirty bit 1 or 2 is set, the overlay is off and a
            // renderer exists.
            if ((dirtyFlags & 3) != 0 && !showStatus && mapRenderer != null) {
                drawBattleField(graphics);
            }
            if (hasPending && GamePanel.activeMode == -1 && viewMode != 2) {
                game.drawLevelUp(graphics, currentSlot);
                game.drawFrame(graphics, 0, 0, CommandMenu.menuX, CommandMenu.menuY, CommandMenu.menuWidth,
                        CommandMenu.menuHeight);
                return;
            }
            if (resultShown && GamePanel.activeMode == -1 && viewMode != 2) {
                dirtyFlags |= 1;
                game.ui.drawMenu(graphics, -2, 0, 0, CommandMenu.menuX, CommandMenu.menuY, CommandMenu.menuWidth,
                        CommandMenu.menuHeight, null, false);
                drawResultPanel(graphics, resultItem, resultState, CommandMenu.menuX, CommandMenu.menuY,
                        CommandMenu.menuWidth, CommandMenu.menuHeight);
                game.menuMode = 2;
                return;
            }
            if (GamePanel.activeMode != -1) {
                if (panels != null && panels.size() != 0) {
                    if (hasPending) {
                        game.drawLevelUp(graphics, currentSlot);
                        game.drawFrame(graphics, 0, 0, CommandMenu.menuX, CommandMenu.menuY,
                                CommandMenu.menuWidth, CommandMenu.menuHeight);
                        return;
                    }
                    switch (GamePanel.activeMode) {
                        case 2:
                            ((GamePanel) panels.elementAt(0)).draw(graphics, GamePanel.activeMode);
                            return;
                        case 3:
                            ((GamePanel) panels.elementAt(0)).draw(graphics, GamePanel.activeMode);
                            return;
                        case 7:
                            ((GamePanel) panels.elementAt(0)).draw(graphics, GamePanel.activeMode);
                            return;
                        default:
                            return;
                    }
                }
                return;
            }
            if (currentMapId == 0 && game.menuId == -1) {
                if (panels != null && panels.size() != 0) {
                    ((GamePanel) panels.elementAt(0)).draw(graphics, GamePanel.activeMode);
                }
                if (hasPending) {
                    game.drawLevelUp(graphics, currentSlot);
                    game.drawFrame(graphics, 0, 0, CommandMenu.menuX, CommandMenu.menuY,
                            CommandMenu.menuWidth, CommandMenu.menuHeight);
                    return;
                }
                for (int i = 0; i < spawnedUnits.size(); i++) {
                    if (((Actor) spawnedUnits.elementAt(i)).attrs[7] != -1) {
                        ((Actor) spawnedUnits.elementAt(i)).draw(graphics, null);
                    }
                }
            }
            // Only frames that get this far clear the dirty bits.
            dirtyFlags = 0;
        } catch (NullPointerException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Draws a 126x182 card centred in the given rectangle for material itemId: field 0 as the
     * title, field 8 wrapped as the first text, field 1 as the second heading, then a description
     * built from the item's eventTable level plus 1 and state.
     */
    void drawResultPanel(Graphics graphics, byte itemId, byte state, int x, int y, int w, int h) {
        game.menuMode = 39;
        int panelW = 126;
        int panelH = 182;
        int pad = 7;
        int panelX = x + w / 2 - panelW / 2;
        int panelY = y + h / 2 - panelH / 2;
        int titleH = 25;
        int lineH = GameCanvas.lineHeight * 2 + 6;
        int gap = 26;
        // The description area gets what is left. With lineHeight 16, lineH is 38 and the body 69
        // pixels, which fits (69 - 6) / 16 = 3 rows.
        int bodyH = panelH - pad * 2 - titleH - lineH - gap - 10;
        String[] title = {""};
        GameCanvas.lookupField(game.materialData, itemId, 0, 0, title, false);
        String[] body = {""};
        GameCanvas.lookupField(game.materialData, itemId, 1, 0, body, false);
        String[] sub = {""};
        GameCanvas.lookupField(game.materialData, itemId, 8, 0, sub, false);
        GameCanvas.lookupField(game.materialData, itemId, 2, 0, null, false);
        game.ui.fillPanel(graphics, panelX + 3, panelY + 3, panelW - 6, panelH - 6, 6);
        game.ui.drawFrame(graphics, panelX, panelY, panelW, panelH, 0, true);
        game.drawSpriteSet(graphics, game.uiSprites, GameCanvas.screenWidth / 2 - 33, panelY + pad + 6, 4, 0, null);
        UiRenderer.drawTextShadow(title[0], GameCanvas.screenWidth / 2, panelY + pad + 2, graphics, 16545536,
                2626337, 1, 17);
        String[] bodyLines = UiRenderer.wrapText(sub[0], panelW - 24 - 6, true, 0, true);
        DialogBox.getInstance(this).drawLines(graphics, bodyLines, panelX + 12 + 3, panelY + pad + titleH + 3, false,
                false);
        game.drawSpriteSet(graphics, game.uiSprites, GameCanvas.screenWidth / 2 - 35,
                panelY + pad + titleH + lineH + 8, 4, 1, null);
        UiRenderer.drawTextShadow(body[0], GameCanvas.screenWidth / 2, panelY + pad + titleH + lineH + 4, graphics,
                16545536, 2626337, 1, 17);
        int rows = (bodyH - 6) / GameCanvas.lineHeight;
        GamePanel.paintTextBox(graphics, GamePanel.buildDescription(itemId, eventTable[itemId][0] + 1, state, false, false),
                panelX + 12, panelY + pad + titleH + lineH + gap, panelW - 30, bodyH, 3, false, rows,
                new short[]{(short) (panelX + 12), (short) (panelY + pad + titleH + lineH + gap),
                        (short) (panelW - 24), (short) bodyH},
                false);
        // Arrows on both sides sway with animTick when several items can be paged in mode 13 or
        // screenMode 14.
        if ((GamePanel.mode == 13 || screenMode == 14) && GamePanel.items.size() > 1) {
            game.drawSpriteSet(graphics, game.uiSprites, CommandMenu.menuX - game.animTick / 2 % 4 + 13,
                    GameCanvas.screenHeight / 2, 7, 11, null);
            game.drawSpriteSet(graphics, game.uiSprites,
                    CommandMenu.menuX + CommandMenu.menuWidth + game.animTick / 2 % 4 - 13,
                    GameCanvas.screenHeight / 2, 7, 12, null);
        }
    }

    /**
     * Field pipeline: shake, then a black screen or colour flash if the renderer shows one.
     * Otherwise the backdrop (tile map, or one animated sprite on backdrop-only maps) on the map,
     * or drawFlash in battle. Then scene, popups, zone grid, stars, damage entries, hint line,
     * spawned units, map timer and help text, with the white flash, curtain and fade drawn last
     * over everything.
     */
    void drawBattleField(Graphics graphics) {
        mapRenderer.updateShake(graphics);
        if (!mapRenderer.drawBlackScreen(graphics) && !mapRenderer.drawColorFlash(graphics)) {
            if (viewMode < 2) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (!usesStaticMap(currentMapId)) {
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // A map narrower or shorter than the screen is centred, overriding
                    // updateView's offset; a 192-wide map on a 240-wide screen gets offset 24.
                    if (GameCanvas.screenWidth > viewData[8]) {
                        viewData[6] = (short) ((GameCanvas.screenWidth - viewData[8]) / 2);
                    }
                    if (GameCanvas.screenHeight > viewData[9]) {
                        viewData[7] = (short) ((GameCanvas.screenHeight - viewData[9]) / 2);
                    }
                    mapRenderer.renderMap(graphics);
                } else {
                    // Backdrop-only maps draw animation 0 of slotIds[1][7] and keep dirty bit 1
                    // set so the animation keeps redrawing.
                    if (GameCanvas.screenWidth > viewData[8]) {
                        viewData[6] = (short) ((GameCanvas.screenWidth - viewData[8]) / 2);
                    }
                    if (GameCanvas.screenHeight > viewData[9]) {
                        viewData[7] = (short) ((GameCanvas.screenHeight - viewData[9]) / 2);
                    }
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    short offsetX = viewData[6];
                    short offsetY = viewData[7];
                    game.drawSprite(graphics, game.spriteFrames[slotIds[1][7]][0], offsetX + mapRenderer.shakeX,
                            offsetY + mapRenderer.shakeY, game.animTick / 2, -1, null);
                    dirtyFlags |= 1;
                }
            } else {
                drawFlash(graphics);
            }
            mapRenderer.drawScene(graphics);
            drawPopups(graphics);
            // The zone for the current map is covered by sprites 85 pixels apart across and 40
            // down, one more than fits in each direction. A 10-cell, 24-pixel-wide zone gets 240 /
            // 85 = 2, so three sprites per row.
            int[] found = null;
            for (int i = 0; i < spawnList.size(); i++) {
                if (currentMapId == ((int[]) spawnList.elementAt(i))[0]) {
                    found = (int[]) spawnList.elementAt(i);
                    break;
                }
            }
            if (found != null && gridParams != null && viewData != null) {
                int stepW = 85;
                int stepH = 40;
                short[] none = null;
                int originX = found[1] * gridParams[10] + viewData[6];
                int originY = found[2] * gridParams[11] + viewData[7];
                int curY = originY;
                int cols = found[3] * gridParams[10] / stepW;
                int rowsN = found[4] * gridParams[11] / stepH;
                // The jitter grid is replaced only when too small, so each sprite keeps its offset
                // from frame to frame.
                if (unitStates == null || unitStates.length < rowsN + 2 || unitStates[0].length < cols + 2) {
                    unitStates = createRandomGrid(cols + 2, rowsN + 2);
                }
                for (int row = 0; row <= rowsN; row++) {
                    int rx = originX;
                    for (int col = 0; col <= cols; col++) {
                        // Each sprite moves by its jitter value j: 1.5 * j in x and j in y.
                        game.drawSpriteSet(graphics, game.uiSprites,
                                rx + unitStates[row][col] * 3 / 2 + mapRenderer.shakeX,
                                curY + unitStates[row][col] + mapRenderer.shakeY, 4, 3, none);
                        rx += stepW;
                    }
                    curY += stepH;
                }
            }
            mapRenderer.drawStars(graphics);
            drawDamageEntries(graphics);
            // The hint line scriptLines[189] appears only in free map play, with no fade or
            // command menu, while input is blocked.
            if (!shouldShowTutorial() && mapRenderer.fadeHeight == 0 && CommandMenu.activeMode == -1
                    && game.inputBlocked) {
                game.ui.drawBox(graphics, 0, GameCanvas.screenHeight - GameCanvas.lineHeight - 8,
                        game.softKeyWidth * 2 + 12, GameCanvas.lineHeight + 8, 0, 0, 4);
                graphics.setColor(14995073);
                graphics.drawString(scriptLines[189], 6, GameCanvas.screenHeight - GameCanvas.lineHeight - 4, 20);
            }
            // The white flash counter drops by one each drawn frame.
            if (mapRenderer.whiteFlashCount > 0) {
                mapRenderer.whiteFlashCount--;
            }
            for (int i = 0; i < spawnedUnits.size(); i++) {
                if (((Actor) spawnedUnits.elementAt(i)).attrs[7] != -1) {
                    ((Actor) spawnedUnits.elementAt(i)).draw(graphics, null);
                }
            }
            if (!shouldShowTutorial() && mapRenderer.fadeHeight == 0 && CommandMenu.activeMode == -1) {
                drawMapTimer(graphics);
            }
            if (!helpText.equals("") && GamePanel.activeMode == -1) {
                int shiftX = 0;
                int textX = GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(helpText) / 2;
                int shiftY = 0;
                if (textX < 5) {
                    textX = 5;
                }
                // Below 0 the text moves 3 pixels left per tick. Above 35 it is lifted by
                // (lineHeight + 14) * (35 - timer) / 5, e.g. -30 at timer 40 with lineHeight 16.
                // In between it rests 8 pixels from the top. Anchor 20 is Graphics.LEFT |
                // Graphics.TOP.
                if (helpTimer < 0) {
                    shiftX = helpTimer * 3;
                }
                if (helpTimer > 35) {
                    shiftY = (GameCanvas.lineHeight + 14) * (35 - helpTimer) / 5;
                }
                String[] text = {""};
                text[0] = helpText;
                graphics.setColor(14995073);
                graphics.drawString(text[0], textX + shiftX, shiftY + 8, 20);
            }
            if (mapRenderer.drawWhiteFlash(graphics)) {
            }
            mapRenderer.drawCurtain(graphics);
            mapRenderer.drawFade(graphics);
            return;
        }
    }

    /**
     * Each cell is randomSigned(10), a value from -9 to 9.
     */
    private byte[][] createRandomGrid(int cols, int rows) {
        byte[][] grid = new byte[rows][cols];
        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < grid[0].length; col++) {
                grid[row][col] = (byte) randomSigned(10);
            }
        }
        return grid;
    }

    /**
     * Battle backdrop. It clears to black, and while flashTimer counts down, even counts cover the
     * screen in a solid colour and end the frame; from 6, the flash shows at 4 and 2.
     */
    protected void drawFlash(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (flashTimer > 0) {
            flashTimer--;
        }
        if (flashTimer > 0 && flashTimer % 2 == 0) {
            graphics.setColor(16711680);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            return;
        }
        // Otherwise it draws the battle background unless it is hidden, shaken with the renderer.
        if (!backgroundHidden) {
            game.drawSpriteSet(graphics, game.battleBackground, GameCanvas.screenWidth / 2 + mapRenderer.shakeX,
                    GameCanvas.screenHeight / 2 + mapRenderer.shakeY, 0, -1, null);
        }
        // A scroll runs only while scrollEnabled is set, moving scrollOffsetX 40 pixels per tick,
        // left when reversed and right otherwise.
        if (scrollEnabled && scrollTimer > 0) {
            scrollTimer--;
            if (scrollReverse) {
                scrollOffsetX -= 40;
                if (scrollTimer == 0) {
                    scrollOffsetX = 0;
                }
            } else {
                scrollOffsetX += 40;
                if (scrollTimer == 0) {
                    scrollOffsetX = 0;
                    fadeTimer = 100;
                }
            }
            // When a scroll ends, scrollDir 0 shows the background and any other value hides it; a
            // forward scroll also starts a 100-tick black cover through fadeTimer.
            if (scrollTimer == 0) {
                if (scrollDir == 0) {
                    backgroundHidden = false;
                } else {
                    backgroundHidden = true;
                }
            }
        }
        if (fadeTimer > 0) {
            fadeTimer--;
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    /**
     * Arms drawFlash's scroll for ticks frames from offset and cancels any pending black cover.
     */
    void startScroll(int offset, int ticks, int dir, boolean reverse) {
        scrollOffsetX = (short) offset;
        scrollTimer = (byte) ticks;
        scrollDir = (byte) dir;
        this.scrollReverse = reverse;
        fadeTimer = 0;
    }

    /**
     * Reads or writes byte row of a per-script array; an index below 0 means the current script,
     * from slot 2 of getSlotValue. On a write, col is the value stored.
     */
    byte getScriptByte(int index, int row, int col, boolean write) {
        if (index < 0) {
            index = getSlotValue(2, 0, false);
        }
        // A missing array or a row out of range reads as 7; a write returns 0.
        byte[] bytes = unitStatesArr[index];
        if (bytes == null) {
            return 7;
        }
        if (row >= 0 && row < bytes.length) {
            if (bytes == null) {
                return 0;
            }
            if (write) {
                bytes[row] = (byte) col;
                return 0;
            }
            return bytes[row];
        }
        return 7;
    }

    // Slots 0-3 are packed bytes in packedStats[1], higher slots are packed shorts in packedStats[2].
    int getSlotValue(int slot, int value, boolean write) {
        // Java keeps only the low five bits of a shift count, so slot 4 uses bits 0-15 and slot 5
        // bits 16-31 of packedStats[2]. Slot 0 holds the phase code and slot 2 the current script
        // index.
        int result = 0;
        if (write) {
            // The old field is cleared before value is ORed in, e.g. slot 1 value 7 puts 1792 into
            // bits 8-15. value is not masked, so only values that fit the field stay inside it.
            if (slot < 4) {
                int shift = slot * 8;
                packedStats[1] &= ~(255 << shift);
                packedStats[1] |= value << shift;
            } else {
                int shift = slot * 16;
                packedStats[2] &= ~(65535 << shift);
                packedStats[2] |= value << shift;
            }
        } else if (slot < 4) {
            result = packedStats[1] >> slot * 8 & 255;
        } else {
            result = packedStats[2] >> slot * 16 & 65535;
        }
        return result;
    }

    /**
     * With useList, returns entry[2] of the first itemList entry that matches id and key, or 0 if
     * none does. Otherwise it reads itemSlots[id][2] and ignores key.
     */
    byte getCellValue(int id, boolean useList, int key) {
        byte value = 0;
        if (useList) {
            for (int i = 0; i < playerBoard.itemList.size(); i++) {
                byte[] entry = (byte[]) playerBoard.itemList.elementAt(i);
                if (id == entry[0] && key == entry[1]) {
                    return entry[2];
                }
            }
            return value;
        }
        value = playerBoard.itemSlots[id][2];
        return value;
    }

    /**
     * Builds the six battle positions around baseX, 296 with 24-pixel tiles. The middle positions
     * 1 and 4 sit marginX to the left and right of baseX. The upper ones are a further stepX out
     * and 9/10 of a row higher; the lower ones are 1.5 stepX out and a row lower. On a 240-wide
     * screen the x values are 224, 248, 212 and 368, 344, 380.
     */
    protected void setPlayerPosition(int slot, byte state) {
        int baseX = 24 * tileSize[0] / 2 + 8;
        int baseY = slot + 24 * tileSize[0] / 2 + tileSize[0] / 2;
        // Screens 208 pixels wide or less use a taller row of height / 7 + 4.
        if (GameCanvas.screenWidth <= 208) {
            rowHeight = GameCanvas.screenHeight / 7 + 4;
        }
        anchors = null;
        anchors = new short[8][2];
        syncAliases();
        int offX = marginX;
        int offY = stepX;
        int sign = 0;
        // Side 0 fills enemy positions 0-2, spreading to the left; side 1 fills party positions
        // 3-5, mirrored to the right.
        for (int side = 0; side < 2; side++) {
            if (side == 1) {
                sign = 3;
                offX = -marginX;
                offY = -stepX;
            }
            anchors[1 + sign][0] = (short) (baseX - offX);
            anchors[1 + sign][1] = (short) baseY;
            anchors[0 + sign][0] = (short) (anchors[1 + sign][0] - offY);
            anchors[0 + sign][1] = (short) (baseY - rowHeight * 9 / 10);
            anchors[2 + sign][0] = (short) (anchors[1 + sign][0] - offY * 15 / 10);
            anchors[2 + sign][1] = (short) (baseY + rowHeight);
        }
    }

    /**
     * slot 0 creates a unit of kind on the hero board. slot 1 removes the unit with id kind or,
     * for kind 0 or less, clears the whole party. A count of 0 falls back to the first unit's
     * attrs[5].
     */
    protected void spawnUnitAt(int kind, int count, int slot) {
        if (count == 0 && playerBoard.units.size() > 0) {
            count = ((PlayerData) playerBoard.units.elementAt(0)).attrs[5];
        }
        // If the board was empty, the value kept by the last clear is used instead, and is used
        // only once.
        if (slot == 0) {
            if (lastDropped > 0 && count == 0) {
                count = lastDropped;
            }
            game.manager.createUnit(playerBoard.units, kind, count, 0, 0, true, 3);
            lastDropped = 0;
        } else if (slot == 1) {
            // Removes the unit from its slot and the board. If no fielded slot is left filled, the
            // first filled reserve slot moves into slot 0.
            if (kind > 0) {
                PlayerData unit = game.manager.getUnitById(kind, playerBoard);
                for (int i = 0; i < slotUnits.length; i++) {
                    if (slotUnits[i] == kind) {
                        slotUnits[i] = 0;
                        break;
                    }
                }
                game.manager.setSlotValue(unit, -1, -1);
                playerBoard.units.removeElement(unit);
                int anyLeft = 0;
                for (int i = 0; i < activeSlots; i++) {
                    if (slotUnits[i] > 0) {
                        anyLeft = 1;
                    }
                }
                if (anyLeft == 0) {
                    for (int i = 0; i < slotUnits.length; i++) {
                        if (slotUnits[i] > 0) {
                            slotUnits[0] = slotUnits[i];
                            slotUnits[i] = 0;
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            // Clears every slot and keeps the highest attrs[5] of the removed units for the next
            // slot-0 creation.
            for (int i = 0; i < slotUnits.length; i++) {
                slotUnits[i] = 0;
            }
            for (int i = 0; i < playerBoard.units.size(); i++) {
                PlayerData unit = (PlayerData) playerBoard.units.elementAt(i);
                if (unit.attrs[5] > lastDropped) {
                    lastDropped = unit.attrs[5];
                }
                game.manager.setSlotValue(unit, -1, -1);
            }
            playerBoard.units.removeAllElements();
        }
    }

    /**
     * Moves every party and enemy unit to the position for its props[12]; needs the positions
     * built by setPlayerPosition.
     */
    public void repositionUnits() {
        for (int i = 0; i < partyUnits.size(); i++) {
            PlayerData unit = (PlayerData) partyUnits.elementAt(i);
            unit.props[0] = anchors[unit.props[12]][0];
            unit.props[1] = anchors[unit.props[12]][1];
        }
        for (int i = 0; i < enemyBoard.units.size(); i++) {
            PlayerData unit = (PlayerData) enemyBoard.units.elementAt(i);
            unit.props[0] = anchors[unit.props[12]][0];
            unit.props[1] = anchors[unit.props[12]][1];
        }
    }

    /**
     * Applies item key from itemData: field 1 is the category, 2 the effect, 3 a percentage and 4
     * a flat amount. It returns true in every case.
     */
    public boolean useItemOn(byte key, PlayerData unit, boolean consume) {
        int result = 0;
        int kindA = GameCanvas.lookupField(game.itemData, key, 1, 0, null, false);
        int kindB = GameCanvas.lookupField(game.itemData, key, 2, 0, null, false);
        int valueA = GameCanvas.lookupField(game.itemData, key, 3, 0, null, false);
        int valueB = GameCanvas.lookupField(game.itemData, key, 4, 0, null, false);
        // Category 4 restores. Effect 1 adds the flat amount to vitals[0], 2 adds the flat amount
        // plus a percentage of max vitals[2], 3 and 4 do the same for vitals[1] with max
        // vitals[3], and 8 adds a percentage of both. Example: effect 2 with 50 flat, 20% and max
        // 300 restores 110.
        if (kindA == 4) {
            switch (kindB) {
                case 1:
                    unit.vitals[0] += valueB;
                    result = valueB;
                    break;
                case 2:
                    result = valueB + unit.vitals[2] * valueA / 100;
                    unit.vitals[0] += result;
                    break;
                case 3:
                    unit.vitals[1] += valueB;
                    result = valueB;
                    break;
                case 4:
                    result = valueB + unit.vitals[3] * valueA / 100;
                    unit.vitals[1] += result;
                    break;
                case 8: {
                    int addHp = unit.vitals[2] * valueA / 100;
                    unit.vitals[0] += addHp;
                    result = unit.vitals[3] * valueA / 100;
                    unit.vitals[1] += result;
                    break;
                }
                default:
                    break;
            }
            // Both values are capped at their maximums; the popup still shows the amount before
            // the cap, for effect 8 the vitals[1] part.
            if (unit.vitals[0] > unit.vitals[2]) {
                unit.vitals[0] = unit.vitals[2];
            }
            if (unit.vitals[1] > unit.vitals[3]) {
                unit.vitals[1] = unit.vitals[3];
            }
            if (viewMode == 2) {
                addPopup(0, (short) result, (short) (unit.props[0] + viewData[6]),
                        (short) (unit.props[1] + viewData[7] - unit.height));
            }
            // consume takes one of the item from the hero board.
            if (consume) {
                playerBoard.addItem(key, 4, -1, 0);
            }
            unit.attrs[48] = 3;
        } else if (kindA == 5) {
            // Category 5 always takes one of the item; effect 20 starts a 10-count turnTimer
            // (percentage 0) or stepCount (percentage 1).
            playerBoard.addItem(key, 5, -1, 0);
            if (kindB == 20) {
                if (valueA == 0) {
                    turnTimer = 10;
                } else if (valueA == 1) {
                    stepCount = 10;
                }
            }
        }
        return true;
    }

    /**
     * Adds one point of progress to eventTable[index]. When progress reaches GamePanel.levelCost
     * of the current level, the level rises by one and progress resets to 0. At level 4 progress
     * is instead held at the cost.
     */
    public void advanceAnimation(int index) {
        eventTable[index][1]++;
        int limit = GamePanel.levelCost(eventTable[index][0]);
        if (eventTable[index][1] >= limit) {
            if (eventTable[index][0] == 4) {
                eventTable[index][1] = (short) limit;
                return;
            }
            eventTable[index][0]++;
            eventTable[index][1] = 0;
        }
    }

    /**
     * Sets up scratchActor for a special effect. It copies the position index, vitals[3] and grid
     * cell from actor, sets vitals[0] to 10, and uses the first sprite whose kind (spriteInfo bits
     * 4-9) equals bytes[14], falling back to sprite 0.
     */
    public void setupSpecialUnit(Actor actor, boolean atActor, byte[] bytes) {
        scratchActor.props[12] = actor.props[12];
        scratchActor.vitals[3] = actor.vitals[3];
        scratchActor.vitals[0] = 10;
        scratchActor.visible = true;
        scratchActor.detached = true;
        scratchActor.frameDelay = 6;
        scratchActor.gridX = actor.gridX;
        scratchActor.gridY = actor.gridY;
        int index = 0;
        byte kind = bytes[14];
        for (int i = 0; i < game.spriteInfo.length; i++) {
            if (kind == (game.spriteInfo[i] >> 4 & 63)) {
                index = i;
                break;
            }
        }
        int info = game.spriteInfo[index];
        short[][] frames = game.spriteFrames[index];
        short[] pos = new short[2];
        screenToIso(actor.props[0], actor.props[1], pos, true);
        scratchActor.setSprite(pos[0], pos[1], frames, info, kind, kind);
        scratchActor.attrs[22] = (byte) (game.spriteInfo[index] >> 10 & 63);
        // With atActor it sits on the actor and follows it. Otherwise it sits at position
        // anchorIndex, or, if that is negative, at position 1 or 4 depending on tilesVisible.
        if (atActor) {
            scratchActor.props[0] = actor.props[0];
            scratchActor.props[1] = actor.props[1];
            scratchActor.followsTarget = true;
        } else {
            if (anchorIndex < 0) {
                if (tilesVisible) {
                    scratchActor.props[0] = anchors[1][0];
                    scratchActor.props[1] = anchors[1][1];
                } else {
                    scratchActor.props[0] = anchors[4][0];
                    scratchActor.props[1] = anchors[4][1];
                }
            } else {
                scratchActor.props[0] = anchors[anchorIndex][0];
                scratchActor.props[1] = anchors[anchorIndex][1];
            }
            scratchActor.followsTarget = false;
        }
        // startedScene overrides both choices: marginX to the right of position 1.
        if (startedScene) {
            scratchActor.props[0] = (short) (anchors[1][0] + marginX);
            scratchActor.props[1] = anchors[1][1];
        }
        byte state = bytes[15];
        scratchActor.moveTo(0, 0, state);
        // Enemy positions (below 3) face direction 1; the rest face direction 3.
        if (scratchActor.props[12] < 3) {
            scratchActor.attrs[9] = 1;
        } else {
            scratchActor.attrs[9] = 3;
        }
    }

    /**
     * True with chance percent probability: a roll of 1 to 100 at or below chance. 0 or less never
     * succeeds and 100 or more always does.
     */
    boolean rollChance(int chance) {
        boolean result = false;
        if (randomInt(1, 100) <= chance) {
            result = true;
        }
        return result;
    }

    protected void loadLabels() {
        labelCache[0] = scriptLines[7] + scriptLines[8];
        labelCache[1] = scriptLines[7] + scriptLines[9];
        if (labelCache[2] == null) {
            labelCache[2] = scriptLines[16];
        }
        if (labelCache[3] == null) {
            labelCache[3] = scriptLines[16];
        }
    }

    /**
     * Draws two horizontal lines a lineHeight apart around the font's vertical centre, each drawn
     * waitCount pixels closer to the centre; waitCount of lineHeight / 2 makes them meet.
     */
    void drawDivider(Graphics graphics, int x, int y, int width) {
        int midY = y + GameCanvas.font.getHeight() / 2;
        graphics.setColor(13948116);
        int topY = midY - GameCanvas.lineHeight / 2 + waitCount;
        graphics.drawLine(x, topY, x + width, midY - GameCanvas.lineHeight / 2 + waitCount);
        int botY = midY + GameCanvas.lineHeight / 2 - waitCount;
        graphics.drawLine(x, botY, x + width, midY + GameCanvas.lineHeight / 2 - waitCount);
    }

    /**
     * Gives 12 times attack squared, reduced by defense percent: attack 10 and defense 25 give
     * 1200 * 75 / 100 = 900. A defense above 100 makes the result negative.
     */
    int expForLevel(int attack, int defense) {
        return (10 * attack * attack + 2 * attack * attack) * (100 - defense) / 100;
    }
}
