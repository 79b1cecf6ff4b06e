/*
 * Runs the game on its own thread: each pass of run() updates the title menu or the game according
 * to gameState, advances the frame counters, paints synchronously through tick() and sleeps so a
 * pass takes about 59 ms. Key events arrive on the platform's event thread and are latched into
 * key under the canvas lock; pollKey marks the key as read, and dropReleasedKey clears it at the
 * end of the frame once it has been released. paint() first draws into an off-screen buffer: the
 * loading bar, the title menu or battle.paint, with the dialog box on top. It then copies the
 * buffer to the screen and adds inversion, light, fade, the map-name banner, the pause shade and
 * the soft-key labels. The constructor reads the texts and the pools before it builds
 * BattleScreen, because that constructor takes the length of resourceIndex row 5; the other parts
 * and the fixed sprite sets follow. The loaders read text resources from the jar, and
 * readArray/writeArray carry arrays through save streams.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Canvas that runs the game: the game thread (about 17 frames a second), the latched key, the back
 * buffer, the title menu (gameState 100), the shared resources and the state the other parts share.
 * Resource formats: loadPools, loadSprites and loadTable read them; the README's Game data section.
 */
public class GameCanvas extends Canvas implements Runnable {
    // screen metrics and font
    public static short screenWidth;
    public static short screenHeight;
    /**
     * Font height plus 2, for example 14 gives 16; most layouts here step rows and insets by it.
     */
    public static int lineHeight;
    public static Font font;
    public static boolean hintEnabled = true;
    public static int rowHeight;
    public static int baseHeight;
    /**
     * One eighth of the screen width (240 gives 30); drawSoftKeys also uses it as the labels'
     * distance from each edge.
     */
    int cellSize;
    int softKeyWidth;
    int softkeyWidth;
    int sideWidth;
    int bottomBarHeight;
    int footerLine;
    int titleHeight;
    int topInset;
    int bottomInset;

    // lifecycle: 100 title menu, 101 in game, 102 leaving for the website (pauseApp then must not pause)
    public byte gameState = 100;
    /**
     * Checked once the launcher thread has finished: when true the game loop stops, otherwise the
     * title menu comes back.
     */
    public boolean websiteOpened;
    /**
     * Created only while null, so a second resume() does not start a second loop.
     */
    Thread thread;
    boolean running;
    /**
     * Set by pause() and cleared by resume(); while it is set, pause(int) keeps the loop asleep,
     * and paint only shades the last buffer.
     */
    boolean paused;
    /**
     * Runs WebsiteLauncher while gameState is 102; run() polls isAlive() to know when it has
     * ended.
     */
    Thread launcher;
    /**
     * Set when a new game starts; the next returnToMenu() only clears it and leaves the game
     * running.
     */
    boolean introToGame;
    /**
     * Set while the loading screen is painted, so the first game frame afterwards marks the whole
     * battle screen dirty (127).
     */
    boolean needsRedraw;
    boolean soundOn;
    /**
     * Back buffer at screen size, created lazily on the first paint.
     */
    Image buffer;
    /**
     * One 8-row strip of a single ARGB colour; shade[0] records which colour, and the strip is
     * rebuilt only when the colour changes.
     */
    int[] shade;
    Image shadeImage;
    /**
     * Pixel copy used for inversion, allocated once and reused every frame.
     */
    int[] screenRgb;

    // keys: the last raw key code stays until a clear call, or until it is released after being read
    int key;
    /**
     * True from press to release; pressKey sets it false, so an injected key is dropped at the end
     * of the frame that reads it.
     */
    boolean keyDown;
    /**
     * Set by pollKey; together with a released key, it lets dropReleasedKey clear key at the end
     * of the frame.
     */
    boolean keySeen;
    /**
     * The last pressed or injected code; clearMenu leaves it in place.
     */
    int lastAction;
    int choiceIndex = 1; // soft-key layout: 1 = -6 is the left soft key (skip/yes labels drawn as BS/DB do), 0 = -6 on the right
    /**
     * While true, paint skips the dialog box.
     */
    boolean inputBlocked = true;
    boolean inputLocked;
    int inputMode;
    boolean waitingInput;
    /**
     * Set by pickUnit; -1 means none.
     */
    int pendingSlot = -1;

    // the parts
    BattleScreen battle;
    /**
     * The same BattleScreen object as battle.
     */
    BattleScreen panel;
    /**
     * All five names refer to one GameMenuScreen object, created in the constructor.
     */
    GameMenuScreen menuScreen;
    GameMenuScreen manager;
    GameMenuScreen menu;
    GameMenuScreen world;
    GameMenuScreen renderer;
    /**
     * textRenderer, ui and game refer to one UiRenderer object.
     */
    UiRenderer textRenderer;
    UiRenderer ui;
    UiRenderer game;

    // frame counters and overlays
    int animTick;
    int tickCount;
    /**
     * Counts down once per pass; while above 0 during play, paint shows the map-name banner.
     */
    int transitionTimer;
    /**
     * 0 to 8; paint uses alpha fadeLevel*32 capped at 255, so 4 gives half black and 8 gives full
     * black.
     */
    int fadeLevel;
    /**
     * -1 turns the light overlay off; 0 darkens with black and any other value tints with white,
     * at alpha lightLevel*32 capped at 255.
     */
    byte lightMode = -1;
    byte lightLevel;
    /**
     * When set, paint XORs every pixel of the buffer with 0xFFFFFF before showing it.
     */
    boolean invert;
    int imageOverride;
    int screenMode;
    /**
     * -1 means no scene transition; updateTransition returns at once in that case.
     */
    int sceneState = -1;
    /**
     * Transition phase: 0 fading out, 1 holding at full black, 2 fading back in.
     */
    int sceneResult;
    int sceneFlag;
    /**
     * -1 means no loading screen; 0 to 100 fills the bar. Soft keys are hidden while it is not -1.
     */
    int loadProgress = -1;
    /**
     * Index into battle.scriptLines; 0 or an index out of range shows no tip.
     */
    int loadingTipIndex;
    int displayMode = 1;
    int pendingState = -1;
    Object pendingAction;

    // game and menu state shared with the other parts
    byte menuMode = -1;
    boolean forceMessage;
    int menuId = 0;
    int dialogId = -1;
    int busyTicks;
    int statusCounter;
    int timeLimit;
    boolean tutorialPending;
    int[] counters = new int[12];
    Vector messages = new Vector();
    /**
     * The same Vector as messages.
     */
    Vector savedNotes = messages;
    int touchX;
    int touchY;
    byte fixedEncounterCount;
    byte encounterGroupSize;
    Vector cutsceneMaps = new Vector();
    Vector backdropMaps = new Vector();
    int scrollIndex;
    int scrollMax;
    short[] leftIcon;
    short[] rightIcon;
    boolean sideFlag;
    int subResult;
    int choiceCount;
    int[] levelCounts = new int[8];
    String[] creditLines = new String[0];
    boolean flagExit;
    int focusSlot = 4;
    int nextState;
    byte[] settings = new byte[4];
    byte heroIndex;
    byte sceneObjectIndex;
    Vector learnedSkills = new Vector();
    int menuIndex;
    boolean busy;
    int actionTimer;
    int waitCounter;
    Vector queuedActions = new Vector();
    byte[] stageFlags = new byte[8];
    int[] defaultViewId;
    String[] defaultViewArgs;
    byte[] saveBytes = new byte[0];
    byte[] saveFlags = new byte[16];
    int saveCounter;
    int saveSeed;

    // text arrays
    String[] texts;
    /**
     * Indices used here: 5 title entries, 6 and 7 the help and about pages, 8 soft-key rows, 10
     * level-up labels.
     */
    String[] strings;
    /**
     * One pair per line of strings[8], each written "left/right"; a missing or unparsable label id
     * becomes -1.
     */
    int[][] softKeys;

    // graphics pools
    Image[] images = new Image[256];
    /**
     * Set when an image fails to load, so drawSprite does not try again every frame.
     */
    boolean[] imageMissing = new boolean[256];
    /**
     * Two ints per module. The first packs column 0 in bits 24..31 (the image id), column 1 + 2048
     * in bits 12..23 and column 2 + 2048 in bits 0..11; the second packs columns 5, 3 and 4 at
     * shifts 24, 12 and 0.
     */
    int[] modules;
    int[] partInfo;
    /**
     * Per frame, one int per part: module in bits 20..30, x + 512 in bits 10..19, y + 512 in bits
     * 0..9. An optional last flag word has the top bits 10.
     */
    int[][] frames;
    int[][] tileParts;
    /**
     * Per object, its frame sequences, one per '|' cell after the info cell; spriteFrames and the
     * other names share it.
     */
    short[][][] objectFrames;
    short[][][] spriteFrames;
    short[][][] tileSprites;
    short[][][] animTable;
    short[][][] iconImages;
    /**
     * Per object, columns 0..3 of its info cell packed at shifts 0, 4, 10 and 16.
     */
    int[] objectInfo;
    int[] spriteInfo;
    int[] tileFlags;
    int[] itemValues;
    /**
     * One short array per line of /index.txt; a blank line gives null, so readers must check for
     * null.
     */
    short[][] resourceIndex;

    // sprite sets (Vector: [0] short[] image ids, [1] short[] frame sequence)
    Vector uiSprites = new Vector();
    /**
     * spriteList and borderImage are the same Vector as uiSprites.
     */
    Vector spriteList = uiSprites;
    Vector borderImage = uiSprites;
    Vector effectSprites = new Vector();
    Vector iconSprites = new Vector();
    Vector animList = new Vector();
    Vector itemSprites = new Vector();
    Vector mapSprites = new Vector();
    /**
     * The same Vector as mapSprites; battleOverlay below is likewise extraSprites.
     */
    Vector battleBackground = mapSprites;
    Vector extraSprites = new Vector();
    Vector battleOverlay = extraSprites;
    Vector heroSprites = new Vector();
    Vector hudSprites = new Vector();
    Vector worldSprites = new Vector();
    Vector damageDigits = new Vector();
    Vector healDigits = new Vector();
    Vector extraDigits = new Vector();
    Vector sideSprite = new Vector();
    Vector mapSprite = new Vector();
    Vector overlayList = new Vector();
    Vector glowSprites = new Vector();
    Vector titleSprites = new Vector();
    Vector titleEffects = new Vector();
    Vector titleFrames = new Vector();

    // data tables (Vector: 2 elements per row, String[] cells and int[] values)
    Vector equipTable = new Vector();
    /**
     * texts2, materialData and textTable are the same Vector as equipTable, and the later groups
     * alias in the same way, so a load into any name fills all of its group.
     */
    Vector texts2 = equipTable;
    Vector materialData = equipTable;
    Vector textTable = equipTable;
    Vector unitTable = new Vector();
    Vector dataTable = unitTable;
    Vector skillTable = new Vector();
    Vector units2 = skillTable;
    Vector tableRows = skillTable;
    Vector equipmentData = skillTable;
    Vector eventTable = new Vector();
    Vector itemTable = eventTable;
    Vector itemData = eventTable;
    Vector texts3 = eventTable;
    Vector effectTable = new Vector();

    // title menu: 0 start prompt, 1 entries, 2 save slots, 3 help/about page
    int titleStep;
    /**
     * 0..6 over the seven title entries; the last one exits.
     */
    int titleIndex;
    /**
     * 0 help, 1 about; it selects strings[6 + page] and titleEntries[3 + page].
     */
    int page;
    /**
     * Save slot chosen in the slot menu (0 or 1), and 0 for a new game; saveData writes to slot +
     * 1.
     */
    int slot;
    /**
     * True when the slot menu was opened from entry 2; it is passed to ui.updateState.
     */
    boolean slotErase;
    String[] titleEntries;
    /**
     * Wrapped lines of the open help or about page.
     */
    String[] pageLines;

    public GameCanvas() {
        // Set before getWidth and getHeight are read, so those report the full-screen size.
        setFullScreenMode(true);
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight() + 2;
        rowHeight = baseHeight = lineHeight;
        // The same width serves as the cell, soft-key and side widths.
        cellSize = softKeyWidth = softkeyWidth = sideWidth = screenWidth / 8;
        bottomBarHeight = bottomInset = lineHeight + 4;
        footerLine = titleHeight = topInset = lineHeight * 2 + 6;
        texts = loadTexts("/texts");
        strings = loadTexts("/strings");
        // The title menu reads titleEntries 0..7, with 7 used as the slot menu's back label, so
        // strings[5] needs at least eight lines.
        titleEntries = cut(strings[5], '\n');
        String[] rows = cut(strings[8], '\n');
        softKeys = new int[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            // For example "3/12" gives {3, 12}, and "5" gives {5, -1}.
            String[] pair = cut(rows[i], '/');
            softKeys[i] = new int[] {number(pair[0], -1), pair.length > 1 ? number(pair[1], -1) : -1};
        }
        // Must run before BattleScreen is built, because its constructor takes
        // resourceIndex[5].length.
        loadPools();
        battle = new BattleScreen(this, resourceIndex[5].length);
        panel = battle;
        menuScreen = manager = menu = world = renderer = new GameMenuScreen(this, battle);
        textRenderer = ui = game = new UiRenderer(this, battle);
        CommandMenu.screen = this;
        CommandMenu.game = battle;
        ui.loadFromStore();
        battle.loadLabels();
        menuScreen.loadDataTables();
        battle.playerBoard = new ItemDatabase(battle); // continue before any new game: loadGame's exitBattle empties it
        battle.syncAliases();
        battle.createEffectRenderer(); // and its map scripts run (UiRenderer.updateState's continue sets up the rest)
        // Each call empties its Vector first; a missing /sprites<id>.txt leaves it empty, and
        // drawSprites then draws nothing.
        loadSprites(2, uiSprites, false);
        loadSprites(11, damageDigits, false);
        loadSprites(15, healDigits, false);
        loadSprites(16, extraDigits, false);
        loadSprites(20, sideSprite, false);
        loadSprites(22, mapSprite, false);
        loadSprites(23, overlayList, false);
        loadSprites(24, glowSprites, false);
        Vector icons = new Vector();
        // The icons Vector is reused: the second load replaces its contents, so each icon's frame
        // sequence (element 1) is taken out first, and an empty array stands in when the file is
        // missing.
        loadSprites(25, icons, false);
        leftIcon = icons.size() < 2 ? new short[0] : (short[]) icons.elementAt(1);
        loadSprites(26, icons, false);
        rightIcon = icons.size() < 2 ? new short[0] : (short[]) icons.elementAt(1);
        // Loads the title sets only when titleSprites is empty.
        loadTitleSprites();
    }

    // ------------------------------------------------------------------ lifecycle and the frame

    public void resume() {
        // Also wakes a game thread that is waiting inside pause(int).
        paused = false;
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
        repaint();
    }

    public void pause() {
        paused = true;
        // Clearing the key here stops a held key from repeating forever after resume.
        key = 0; // a key held now is released while paused, and its release never arrives
        keyDown = false;
        repaint();
    }

    /**
     * One pass per frame until running is cleared by an exit choice or by the end of the website
     * launch.
     */
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (gameState == 100) {
                updateTitle();
            } else if (gameState == 101) {
                // The game reads the latched key once per frame; statusCounter counts frames of
                // play.
                battle.updateBattleTurn(pollKey());
                statusCounter++;
            } else if (!launcher.isAlive()) {
                running = !websiteOpened;
                gameState = 100;
            }
            animTick++;
            if (transitionTimer > 0) {
                transitionTimer--;
            }
            tick();
            // Frame budget of 59 ms (about 17 frames a second): 20 ms of work sleeps 39 ms, and
            // work over budget still sleeps 1 ms.
            long wait = 59 - (System.currentTimeMillis() - start);
            pause((int) (wait > 0 ? wait : 1));
        }
    }

    /** Repaints now (blocking loops on the game thread call it once per step). */
    void tick() {
        // The transition steps before the repaint so this frame shows the new fade; the key is
        // dropped only after the frame has drawn and read it.
        updateTransition();
        repaint();
        serviceRepaints();
        dropReleasedKey();
    }

    /** Sleeps ms milliseconds; while the game is paused it waits there for resume. */
    void pause(int ms) {
        // After the sleep, it waits in 100 ms steps while paused; an interrupt ends the wait early
        // and is otherwise ignored.
        try {
            Thread.sleep(ms);
            while (paused && running) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
        }
    }

    /** Leaves the game for the title menu; the new game's intro leads into the game instead. */
    void returnToMenu() {
        // A new game's intro ends through this call; clearing the flag sends only the next call to
        // the title.
        if (introToGame) {
            introToGame = false;
            return;
        }
        gameState = 100;
        titleStep = 1;
        menuId = 0;
        CommandMenu.active = true; // a battle left by a defeat lets the next one flee again
        clearMenu();
        // Reloads the title sets that selectTitleEntry released when the game started.
        loadTitleSprites();
    }

    /** Opens (true) the title menu from the game's system menu. */
    void setMenuActive(boolean active) {
        // With false, only menuId becomes -1 and the title menu stays closed.
        if (active) {
            introToGame = false;
            battle.clearDialogs(); // the field menu this was chosen in
            returnToMenu();
        } else {
            menuId = -1;
        }
    }

    /** Saves the game into the slot it was continued from (slot 1 for a new game), and the slot names. */
    void saveData() {
        // slot 0 is written as save 1 and slot 1 as save 2; ui.saveToStore follows.
        menuScreen.saveGame(slot + 1);
        ui.saveToStore();
    }

    /** Redraws everything; save true saves the game first. */
    void refreshCanvas(boolean save) {
        if (save) {
            saveData();
        }
        // 127 sets all seven dirty bits, so the whole battle screen is drawn again.
        battle.dirtyFlags = 127;
        tick();
    }

    /** Blanks the back buffer (the world redraws over it when it is next dirty). */
    void clearScreen() {
        // Only fills the buffer; nothing is shown until the next paint.
        Graphics bg = buffer.getGraphics();
        bg.setColor(0);
        bg.fillRect(0, 0, screenWidth, screenHeight);
    }

    /** Drops the key and redraws the whole world. */
    void resetDisplay() {
        clearMenu();
        battle.dirtyFlags = 127;
    }

    void pickUnit(int slot, int arg) {
        pendingSlot = slot;
    }

    void setLighting(int mode, int level) {
        lightMode = (byte) mode;
        lightLevel = (byte) level;
    }

    /** Scene change fade (ScriptRunner.enterScene): fade out, hold until the scene is loaded, fade in. */
    void updateTransition() {
        // Example: from sceneResult 0, fadeLevel climbs 0..8 over eight ticks and the ninth sets
        // 1. The screen holds black until sceneResult becomes 2, then falls to 0 over eight ticks,
        // and the next tick resets the transition.
        if (sceneState == -1) {
            return;
        }
        if (sceneResult == 0) {
            if (fadeLevel < 8) {
                fadeLevel++;
            } else {
                sceneResult = 1;
            }
        } else if (sceneResult == 2 && fadeLevel > 0) {
            fadeLevel--;
        } else if (sceneResult != 1) {
            fadeLevel = 0;
            sceneState = -1;
            sceneResult = 0;
        }
    }

    // ------------------------------------------------------------------ keys

    protected synchronized void keyPressed(int code) {
        // synchronized because these events come from the platform thread while the game thread
        // polls; a press during pause only resumes and is not latched.
        if (paused) {
            resume();
            return;
        }
        key = code;
        lastAction = code;
        keyDown = true;
        keySeen = false;
    }

    protected synchronized void keyReleased(int code) {
        // Only marks the release; the key itself stays until dropReleasedKey sees it was read.
        keyDown = false;
    }

    synchronized int pollKey() {
        // Marks the key as read, so it is dropped at the end of the frame if it is already
        // released.
        keySeen = true;
        return key;
    }

    synchronized void clearMenu() {
        // Drops only the latched key; keyDown, keySeen and lastAction keep their values.
        key = 0;
    }

    /**
     * Acts like a press that is already released, so the game sees the code for one frame.
     */
    synchronized void pressKey(int code) {
        key = code;
        lastAction = code;
        keyDown = false;
        keySeen = false;
    }

    /** A key that was released after the game read it is dropped at the end of the frame. */
    synchronized void dropReleasedKey() {
        // A key pressed and released before any poll is kept until a poll marks it as read, so
        // short taps are not lost.
        if (keySeen && !keyDown) {
            key = 0;
        }
    }

    /**
     * Moves value by a key: flags 2 up/down, 1 left/right, 4 wrap around (else clamp to 0..count-1).
     */
    static int stepValue(int value, int count, int key, int flags) {
        // Keys -1/50 are up, -2/56 down, -3/52 left and -4/54 right. For example, value 0 with
        // count 7 and up gives 6 with flags 6 (wrap) and 0 with flags 2 (clamp); any other key
        // returns value unchanged.
        if ((key == -1 || key == 50) && (flags & 2) != 0 || (key == -3 || key == 52) && (flags & 1) != 0) {
            value--;
        } else if ((key == -2 || key == 56) && (flags & 2) != 0 || (key == -4 || key == 54) && (flags & 1) != 0) {
            value++;
        } else {
            return value;
        }
        if ((flags & 4) != 0) {
            return value < 0 ? count - 1 : value >= count ? 0 : value;
        }
        return value < 0 ? 0 : value >= count ? count - 1 : value;
    }

    static boolean intersects(short[] a, short[] b) {
        // Strict comparisons: boxes that only share an edge, such as {0,0,10,10} and {10,0,20,10},
        // do not intersect.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    // ------------------------------------------------------------------ title menu (gameState 100)

    void updateTitle() {
        int k = pollKey();
        if (titleStep == 3) {
            menuScreen.updateScroll(pageLines.length, pageRows(), 0);
            scrollIndex = Math.min(-menuScreen.dragOffset / lineHeight, Math.max(0, scrollMax - 1));
        }
        if (k == 0) {
            return;
        }
        // The key is consumed at once, so each press acts once.
        clearMenu();
        boolean select = k == 53 || k == -5 || k == -6;
        if (titleStep == 0) {
            // The start prompt accepts only the soft keys: -6 starts with sound on, -7 with sound
            // off.
            if (k == -6 || k == -7) {
                soundOn = k == -6;
                titleStep = 1;
            }
        } else if (titleStep == 1) {
            if (select) {
                selectTitleEntry();
            } else if (k == -7) {
                running = false;
                CatMID.exit();
            } else {
                // Flags 6 give up/down keys with wrap-around over the seven entries.
                titleIndex = stepValue(titleIndex, 7, k, 6);
            }
        } else if (titleStep == 2) {
            // Index 2 is the third button, labelled titleEntries[7], which goes back.
            if (k == -7 || select && scrollIndex == 2) {
                titleStep = 1;
            } else if (select) {
                titleStep = 1;
                slot = menuIndex = scrollIndex;
                // The game counts as entered only when updateState returns 1 and the state has
                // switched to 101.
                if (ui.updateState(slotErase) == 1 && gameState == 101) {
                    menuId = -1;
                    menuMode = -1;
                    statusCounter = 0;
                    battle.battleReady = false; // as resetBattleState does for a new game: the world runs
                }
                // Any loading screen is closed whatever the outcome of the load.
                loadProgress = -1;
                if (gameState == 100) {
                    loadTitleSprites(); // a failed load (GameMenuScreen.loadGame) released them
                }
            } else {
                // Flags 3 let both up/down and left/right move over 0..2, clamped.
                scrollIndex = stepValue(scrollIndex, 3, k, 3);
            }
        } else {
            if (k == -7 || select) {
                titleStep = 1;
            } else {
                // Flags 5 let left/right switch between the two pages with wrap-around.
                openPage(stepValue(page, 2, k, 5));
            }
        }
    }

    void selectTitleEntry() {
        switch (titleIndex) {
            case 0:
                // Title sets are released as the game starts; returnToMenu or a failed load brings
                // them back.
                cacheList(titleSprites, 2);
                cacheList(titleEffects, 2);
                cacheList(titleFrames, 2);
                battle.resetBattleState();
                // A new game saves to slot 1 until a slot is chosen.
                slot = 0;
                statusCounter = 0;
                introToGame = true;
                battle.introScrolling = true;
                menuId = -1;
                menuMode = -1;
                gameState = 101;
                break;
            case 1:
            case 2:
                slotErase = titleIndex == 2;
                scrollIndex = 0;
                titleStep = 2;
                break;
            case 3:
            case 4:
                // Entry 3 opens page 0 (help) and entry 4 page 1 (about).
                openPage(titleIndex - 3);
                titleStep = 3;
                break;
            case 5:
                // The loop then waits in state 102 until the launcher thread finishes.
                gameState = 102;
                launcher = new Thread(new WebsiteLauncher(this));
                launcher.start();
                break;
            default:
                // Entry 6 (and any other index) quits the application.
                running = false;
                CatMID.exit();
                break;
        }
    }

    /** Help (0) or about (1) text; it scrolls by itself (GameMenuScreen.updateScroll) a line at a time. */
    void openPage(int which) {
        page = which;
        pageLines = UiRenderer.wrapText(strings[6 + page], screenWidth - 40, true, 0, true);
        // For example 20 lines with 9 visible rows gives scrollMax 12; a page that fits gives 0.
        scrollMax = pageLines.length > pageRows() ? pageLines.length - pageRows() + 1 : 0;
        scrollIndex = 0;
        menuScreen.resetScroll();
    }

    /** Text rows the help/about page shows at once. */
    int pageRows() {
        // For example height 320 and lineHeight 16 give (160 - 15) / 16 = 9 rows.
        return (screenHeight / 2 - 15) / lineHeight;
    }

    void paintTitle(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawSprites(g, titleSprites, screenWidth / 2, screenHeight / 2, animTick, -1, null);
        drawSprites(g, titleEffects, screenWidth / 2, screenHeight / 2, animTick, -1, null);
        drawSprites(g, titleFrames, screenWidth / 2, screenHeight / 4, animTick, -1, null);
        if (titleStep == 0) {
            menuScreen.drawStartPrompt(g);
            return;
        }
        // Picks the soft-key row: 0 for the entries, 6 for the slots, 3 for a page.
        menuMode = (byte) (titleStep == 1 ? 0 : titleStep == 2 ? 6 : 3);
        int x = screenWidth / 6;
        int w = screenWidth - x * 2;
        if (titleStep == 1) {
            // Places the seven-row box just above the bottom bar.
            int y = screenHeight - bottomBarHeight - lineHeight * 7 - 8;
            textRenderer.drawBox(g, x, y - 6, w, lineHeight * 7 + 12, 0, 0, 0);
            for (int i = 0; i < 7; i++) {
                if (i == titleIndex) {
                    textRenderer.fillPanel(g, x + 6, y + i * lineHeight, w - 12, lineHeight, 1);
                }
                UiRenderer.drawTextShadow(titleEntries[i], screenWidth / 2, y + i * lineHeight + 1, g,
                        i == titleIndex ? 16777215 : 14995073, 2626337, 1, 17);
            }
        } else if (titleStep == 2) {
            int y = screenHeight - bottomBarHeight - lineHeight * 6 - 16;
            textRenderer.drawBox(g, x, y - 6, w, lineHeight * 4 + 12, 0, 0, 0);
            menuScreen.drawMenuButtons(g, y + lineHeight * 4 + 12,
                    new String[] {BattleScreen.stateStrings[0], BattleScreen.stateStrings[1], titleEntries[7]});
            // Two slots of two lines each, stateStrings[i] over stateStrings[2 + i]; when
            // scrollIndex is 2 no slot is highlighted.
            for (int i = 0; i < 2; i++) {
                if (i == scrollIndex) {
                    textRenderer.fillPanel(g, x + 6, y + i * lineHeight * 2, w - 12, lineHeight * 2, 1);
                }
                UiRenderer.drawTextShadow(BattleScreen.stateStrings[i], screenWidth / 2, y + i * lineHeight * 2 + 1, g,
                        14995073, 2626337, 1, 17);
                UiRenderer.drawTextShadow(BattleScreen.stateStrings[2 + i], screenWidth / 2,
                        y + i * lineHeight * 2 + lineHeight + 1, g, 16777215, 2626337, 1, 17);
            }
        } else {
            int y = screenHeight / 4 + 24 + lineHeight; // the heading above the box clears the logo (40 px high)
            int h = screenHeight / 2;
            textRenderer.drawBox(g, 10, y, screenWidth - 20, h, 0, 0, 0);
            UiRenderer.drawTextShadow(titleEntries[3 + page], screenWidth / 2, y - lineHeight - 4, g, 16777215, 2626337, 1, 17);
            menuScreen.drawLines(g, 10, y, screenWidth - 20, h, null, pageLines, false);
        }
    }

    void loadTitleSprites() {
        if (titleSprites.size() == 0) {
            loadSprites(0, titleSprites, false);
            loadSprites(1, titleEffects, false);
            loadSprites(7, titleFrames, false);
        }
    }

    // ------------------------------------------------------------------ painting

    protected void paint(Graphics g) {
        if (buffer == null) {
            buffer = Image.createImage(screenWidth, screenHeight);
        }
        // While paused the buffer is left as it was, and only its shaded copy is shown.
        if (!paused) {
            Graphics bg = buffer.getGraphics();
            bg.setClip(0, 0, screenWidth, screenHeight);
            // The loading screen comes first; needsRedraw then forces a full redraw of the next
            // game frame.
            if (loadProgress != -1) {
                paintLoading(bg);
                needsRedraw = true;
            } else if (gameState != 101) {
                paintTitle(bg);
            } else {
                if (needsRedraw) {
                    needsRedraw = false;
                    battle.dirtyFlags = 127;
                }
                battle.paint(bg);
            }
            bg.setClip(0, 0, screenWidth, screenHeight);
            if (!inputBlocked) {
                DialogBox.getInstance(battle).paint(bg);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (invert) {
            if (screenRgb == null) {
                screenRgb = new int[screenWidth * screenHeight];
            }
            buffer.getRGB(screenRgb, 0, screenWidth, 0, 0, screenWidth, screenHeight);
            for (int i = 0; i < screenRgb.length; i++) {
                screenRgb[i] ^= 0xFFFFFF;
            }
            g.drawRGB(screenRgb, 0, screenWidth, 0, 0, screenWidth, screenHeight, false);
        } else {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (lightMode >= 0) {
            // For example lightLevel 4 gives alpha 128, a half-strength tint.
            shadeScreen(g, (lightMode == 0 ? 0 : 0xFFFFFF) | Math.min(255, lightLevel * 32) << 24);
        }
        if (fadeLevel > 0) {
            shadeScreen(g, Math.min(255, fadeLevel * 32) << 24);
        }
        // The banner is drawn on the screen, not into the buffer, so it covers the fade.
        if (transitionTimer > 0 && gameState == 101) {
            int w = font.stringWidth(battle.mapName) + 24;
            textRenderer.drawBox(g, (screenWidth - w) / 2, lineHeight, w, lineHeight + 8, 0, 0, 0);
            UiRenderer.drawTextShadow(battle.mapName, screenWidth / 2, lineHeight + 4, g, 16777215, 2626337, 1, 17);
        }
        if (paused) {
            // Half-alpha black (0x80) over everything while paused.
            shadeScreen(g, 0x80000000);
        }
        if (loadProgress == -1) {
            drawSoftKeys(g);
        }
    }

    /** Draws the colour argb (alpha in the top byte) over the whole screen. */
    void shadeScreen(Graphics g, int argb) {
        // Alpha 0 draws nothing and does not rebuild the strip.
        if (argb >>> 24 == 0) {
            return;
        }
        // The strip is rebuilt only when the colour changes, because shade[0] holds the current
        // one.
        if (shade == null || shade[0] != argb) {
            shade = new int[screenWidth * 8];
            for (int i = 0; i < shade.length; i++) {
                shade[i] = argb;
            }
            shadeImage = Image.createRGBImage(shade, screenWidth, 8, true);
        }
        // The strip is tiled every 8 rows; the last tile is cut off by the clip at the screen's
        // edge.
        for (int y = 0; y < screenHeight; y += 8) {
            g.drawImage(shadeImage, 0, y, Graphics.TOP | Graphics.LEFT); // an ARGB image blends (MicroEmulator's drawRGB replaces the pixels)
        }
    }

    /** Soft-key labels of the soft-key mode menuMode (strings[8]); layout 0 swaps the sides. */
    void drawSoftKeys(Graphics g) {
        if (menuMode < 0 || menuMode >= softKeys.length) {
            return;
        }
        // Layout 1 puts element 0 on the left and element 1 on the right; layout 0 swaps them.
        int left = softKeys[menuMode][choiceIndex == 0 ? 1 : 0];
        int right = softKeys[menuMode][choiceIndex == 0 ? 0 : 1];
        if (left >= 0) {
            menuScreen.drawLabel(g, cellSize, screenHeight - lineHeight, left, 0, null);
        }
        if (right >= 0) {
            menuScreen.drawLabel(g, screenWidth - cellSize, screenHeight - lineHeight, right, 0, null);
        }
        // Restores the full clip for whatever draws next.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /** Shows the loading screen now (called on the game thread while a level or a game loads). */
    void drawLoadingScreen() {
        // serviceRepaints makes paint run before the caller goes on with its loading work.
        repaint();
        serviceRepaints();
    }

    void paintLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int w = screenWidth * 2 / 3;
        int x = (screenWidth - w) / 2;
        int y = screenHeight * 2 / 3;
        g.setColor(14995073);
        g.drawRect(x, y, w, 6);
        // For example w 160 and loadProgress 50 fill (157 * 50) / 100 = 78 px; values are clamped
        // to 0..100.
        g.fillRect(x + 2, y + 2, (w - 3) * Math.max(0, Math.min(100, loadProgress)) / 100, 3);
        if (loadingTipIndex > 0 && loadingTipIndex < battle.scriptLines.length) {
            String[] tip = UiRenderer.wrapText(battle.scriptLines[loadingTipIndex], screenWidth - 20, true, 0, true);
            for (int i = 0; i < tip.length; i++) {
                UiRenderer.drawTextShadow(tip[i], screenWidth / 2, y + 14 + i * lineHeight, g, 16777215, 2626337, 1, 17);
            }
        }
    }

    // ------------------------------------------------------------------ sprites and panels

    /** Draws frame seq[tick % length] of a sprite set; part -1 draws all parts, else only that part. */
    void drawSprites(Graphics g, Vector set, int x, int y, int tick, int part, short[] clip) {
        // A set needs both its image ids and its frame sequence; only the sequence is drawn.
        if (set.size() < 2) {
            return;
        }
        drawSprite(g, (short[]) set.elementAt(1), x, y, tick, part, clip);
    }

    /** Draws frame seq[tick % length] of a frame sequence; part -1 draws all parts, else only that part. */
    void drawSprite(Graphics g, short[] seq, int x, int y, int tick, int part, short[] clip) {
        if (seq.length == 0) {
            return;
        }
        // For example tick 10 on a four-frame sequence draws seq[2].
        int[] parts = frames[seq[tick % seq.length]];
        for (int i = 0; i < parts.length; i++) {
            // A flag word has its top bit set, so it is negative and is never drawn as a part.
            if ((part < 0 || i == part) && parts[i] >= 0) {
                // Offsets are stored with +512, so a stored 509 means -3 px.
                int module = parts[i] >> 20 & 0x7ff;
                // The module's first word carries its image id in the top byte.
                int image = modules[module << 1] >> 24 & 255;
                // Images load on first use, and a failed load is tried only once.
                if (images[image] == null && !imageMissing[image]) {
                    loadImage(image);
                }
                menuScreen.drawSprite(g, module, x + (parts[i] >> 10 & 0x3ff) - 512, y + (parts[i] & 0x3ff) - 512,
                        clip, 0, screenWidth, screenHeight);
            }
        }
    }

    /** Frame flag word (last word with bits 31..30 == 10) of a frame, or -1. */
    int getFrameFlags(short frameId) {
        int[] parts = frames[frameId];
        // An arithmetic shift by 30 gives -2 only for the top bits 10; for example 0x94000000 >>
        // 30 is -2, while the top bits 11 give -1.
        if (parts.length > 0 && parts[parts.length - 1] >> 30 == -2) {
            return parts[parts.length - 1];
        }
        return -1;
    }

    /** Panel border drawn after the panel's content: style and corners as in UiRenderer.drawFrame. */
    void drawFrame(Graphics g, int style, int corners, int x, int y, int w, int h) {
        textRenderer.drawFrame(g, x, y, w, h, style, corners != 0);
    }

    /** Panel title: style 0 label titleId centred at x, style 1 icon iconId then the label left-aligned at x. */
    void drawTitle(Graphics g, int style, int titleId, int iconId, int x, int y) {
        if (style == 0) {
            menuScreen.drawLabel(g, x, y + 3, titleId, 0, null);
        } else {
            drawSprites(g, iconSprites, x + 8, y + 3 + lineHeight / 2, iconId, -1, null);
            String label = battle.labels[titleId + 1];
            menuScreen.drawLabel(g, x + 18 + font.stringWidth(label) / 2, y + 3, titleId, 0, null);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /** Scroll arrow at (x, y): dir 0 up, 1 down; it bobs with the frame counter. */
    void drawArrow(Graphics g, int x, int y, int dir) {
        // d cycles 0, 1, 2, changing every two frames.
        int d = animTick / 2 % 3;
        g.setColor(16777215);
        if (dir == 0) {
            g.fillTriangle(x - 5, y + 3 - d, x + 5, y + 3 - d, x, y - 2 - d);
        } else {
            g.fillTriangle(x - 5, y - 3 + d, x + 5, y - 3 + d, x, y + 2 + d);
        }
    }

    /** Level-up panel of party slot: name, level and the gains BattleScreen collected (labels strings[10]). */
    void drawLevelUp(Graphics g, int slot) {
        int x = CommandMenu.panelX;
        int y = CommandMenu.panelY;
        int w = CommandMenu.panelWidth;
        int h = CommandMenu.panelHeight;
        textRenderer.fillPanel(g, x, y, w, h, 0);
        // names[0] is the heading, names[1] the level prefix, and names[2] onward name the stat
        // gains.
        String[] names = cut(strings[10], '\n');
        PlayerData unit = menuScreen.getUnitById(battle.slotUnits[slot], battle.database);
        UiRenderer.drawTextShadow(names[0], x + w / 2, y + 6, g, 16777215, 2626337, 1, 17);
        UiRenderer.drawTextShadow(unit.label + " " + names[1] + unit.flags[5], x + w / 2, y + 6 + lineHeight, g,
                14995073, 2626337, 1, 17);
        // Two gains per row: gain 3, for example, goes to row y + 10 + 3 * lineHeight, in the
        // right half.
        for (int i = 0; i < battle.slotStats[slot].length && i + 2 < names.length; i++) {
            int row = y + 10 + (i / 2 + 2) * lineHeight;
            int col = x + 10 + i % 2 * (w - 20) / 2;
            UiRenderer.drawTextShadow(names[i + 2] + " +" + battle.slotStats[slot][i], col, row, g, 16777215, 2626337, 1, 20);
        }
    }

    // ------------------------------------------------------------------ resources

    /** The whole UTF-8 text of a resource, '\r' dropped and one final newline cut; null if missing. */
    String readText(String name) {
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            // Reads until read returns 0 or -1.
            while ((n = in.read(chunk)) > 0) {
                bytes.write(chunk, 0, n);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            StringBuffer sb = new StringBuffer(text.length());
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) != '\r') {
                    sb.append(text.charAt(i));
                }
            }
            // Cutting the final newline stops cut from producing an empty last row: "a\nb\n" gives
            // ["a", "b"].
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n') {
                sb.setLength(sb.length() - 1);
            }
            return sb.toString();
        } catch (IOException e) {
            return null;
        }
    }

    /** prefix0.txt, prefix1.txt, ... up to the first missing one. */
    String[] loadTexts(String prefix) {
        Vector list = new Vector();
        String text;
        // Stops at the first missing number, so files after a gap are never read.
        while ((text = readText(prefix + list.size() + ".txt")) != null) {
            list.addElement(text);
        }
        String[] result = new String[list.size()];
        list.copyInto(result);
        return result;
    }

    /** Splits text at every separator (empty parts kept). */
    static String[] cut(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int idx;
        // Empty parts are kept: "a,,b" gives ["a", "", "b"], and "" gives [""], so the result
        // always has at least one element.
        while ((idx = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, idx));
            start = idx + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    static int number(String text, int def) {
        try {
            // Surrounding spaces are ignored; text that is not a number returns def.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static int[] numbers(String text) {
        // A blank text gives an empty array; otherwise unparsable cells become 0, so "1,,3" gives
        // [1, 0, 3].
        if (text.trim().length() == 0) {
            return new int[0];
        }
        String[] parts = cut(text, ',');
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = number(parts[i], 0);
        }
        return result;
    }

    static short[] shorts(String text) {
        int[] values = numbers(text);
        short[] result = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            // Narrowing cast: 70000 becomes 4464.
            result[i] = (short) values[i];
        }
        return result;
    }

    /** modules, frames, objects, the resource index and the default script. */
    void loadPools() {
        String[] rows = cut(readText("/modules.txt"), '\n');
        modules = new int[rows.length * 2];
        for (int i = 0; i < rows.length; i++) {
            int[] m = numbers(rows[i]);
            // Each row needs at least six numbers; for example offsets -10 and -20 are stored as
            // 2038 and 2028.
            modules[i * 2] = m[0] << 24 | (m[1] + 2048) << 12 | m[2] + 2048;
            modules[i * 2 + 1] = m[5] << 24 | m[3] << 12 | m[4];
        }
        partInfo = modules;
        rows = cut(readText("/frames.txt"), '\n');
        frames = new int[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            // A row is "module,x,y,module,x,y,...;flag"; triples that are not complete are
            // ignored.
            String[] split = cut(rows[i], ';');
            int[] p = numbers(split[0]);
            int count = p.length / 3;
            frames[i] = new int[count + (split.length > 1 ? 1 : 0)];
            for (int j = 0; j < count; j++) {
                frames[i][j] = p[j * 3] << 20 | (p[j * 3 + 1] + 512) << 10 | p[j * 3 + 2] + 512;
            }
            if (split.length > 1) {
                // Only the low 4 bits of the flag go into bits 26..29, under the top bit.
                frames[i][count] = 0x80000000 | (number(split[1], 0) & 15) << 26;
            }
        }
        tileParts = frames;
        rows = cut(readText("/objects.txt"), '\n');
        objectFrames = new short[rows.length][][];
        objectInfo = new int[rows.length];
        for (int i = 0; i < rows.length; i++) {
            String[] split = cut(rows[i], '|');
            int[] info = numbers(split[0]);
            // The info cell needs at least four numbers.
            objectInfo[i] = info[0] | info[1] << 4 | info[2] << 10 | info[3] << 16;
            objectFrames[i] = new short[split.length - 1][];
            for (int j = 1; j < split.length; j++) {
                objectFrames[i][j - 1] = shorts(split[j]);
            }
        }
        spriteFrames = tileSprites = animTable = iconImages = objectFrames;
        spriteInfo = tileFlags = itemValues = objectInfo;
        rows = cut(readText("/index.txt"), '\n');
        resourceIndex = new short[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            resourceIndex[i] = rows[i].trim().length() == 0 ? null : shorts(rows[i]);
        }
        String script = readText("/defaultscript.txt");
        // Without a default script, defaultViewId and defaultViewArgs are both empty.
        rows = script == null ? new String[] {""} : cut(script, '\n');
        defaultViewId = numbers(rows[0]);
        defaultViewArgs = new String[rows.length - 1];
        // Every line after the first becomes one argument string.
        System.arraycopy(rows, 1, defaultViewArgs, 0, rows.length - 1);
    }

    /** Table id (/table<id>.txt) into dest: per row its String[] cells, then the int[] values. */
    void loadTable(int id, Vector dest) {
        String[] rows = cut(readText("/table" + id + ".txt"), '\n');
        for (int i = 0; i < rows.length; i++) {
            // Each row is split on tabs; cells that are not numbers get the value 0, and the text
            // is kept alongside.
            String[] cells = cut(rows[i], '\t');
            int[] values = new int[cells.length];
            for (int j = 0; j < cells.length; j++) {
                values[j] = number(cells[j], 0);
            }
            dest.addElement(cells);
            dest.addElement(values);
        }
    }

    /** Cell (row, col) of a table as int (def when out of range); out[0] gets the cell's text. */
    static int lookupField(Vector table, int row, int col, int def, String[] out, boolean flag) {
        // Row r lives at elements 2r (text) and 2r + 1 (values), so row 3 needs at least eight
        // elements.
        if (row < 0 || row * 2 + 1 >= table.size()) {
            return def;
        }
        int[] values = (int[]) table.elementAt(row * 2 + 1);
        if (col < 0 || col >= values.length) {
            return def;
        }
        if (out != null) {
            // out receives the cell's text only when the cell exists.
            out[0] = ((String[]) table.elementAt(row * 2))[col];
        }
        return values[col];
    }

    /** Sprite set id (/sprites<id>.txt) into dest, replacing its contents, and loads its images. */
    void loadSprites(int id, Vector dest, boolean cache) {
        // Emptied first, so a missing file leaves an empty set rather than the old one.
        dest.removeAllElements();
        String text = readText("/sprites" + id + ".txt");
        if (text == null) {
            return;
        }
        String[] rows = cut(text, '\n');
        short[] imageIds = shorts(rows[0]);
        dest.addElement(imageIds);
        dest.addElement(shorts(rows.length > 1 ? rows[1] : ""));
        // cache true reloads every image (mode 3); otherwise only absent ones load.
        cacheTiles(imageIds, cache ? 3 : 1);
    }

    /** Images by id: mode 1 load if absent, 3 load again, 2 release; ids < 0 are skipped. */
    void cacheTiles(short[] ids, int mode) {
        for (int i = 0; ids != null && i < ids.length; i++) {
            if (ids[i] >= 0) {
                if (mode == 2) {
                    // Mode 2 only clears the slot; imageMissing is left as it was.
                    images[ids[i]] = null;
                } else if (mode == 3 || images[ids[i]] == null) {
                    loadImage(ids[i]);
                }
            }
        }
    }

    void loadImage(int id) {
        try {
            images[id] = Image.createImage("/img" + id + ".png");
        } catch (IOException e) {
            // Marks the id missing so drawSprite does not try it again.
            imageMissing[id] = true;
        }
    }

    /** Mode 2 releases a sprite set: its images and its contents (it is loaded again when empty). */
    void cacheList(Vector set, int mode) {
        // Any mode other than 2 does nothing.
        if (mode == 2 && set.size() > 0) {
            cacheTiles((short[]) set.elementAt(0), 2);
            set.removeAllElements();
        }
    }

    /** kind 0 String[], 1 int[], 2 short[]; count > 0 elements, or a short count read first when 0. */
    static Object readArray(DataInputStream in, int count, int kind) throws IOException {
        // With count 0, the length comes from a short in the stream, as writeArray writes it.
        int n = count > 0 ? count : in.readShort();
        if (kind == 0) {
            String[] result = new String[n];
            for (int i = 0; i < n; i++) {
                result[i] = in.readUTF();
            }
            return result;
        } else if (kind == 1) {
            int[] result = new int[n];
            for (int i = 0; i < n; i++) {
                result[i] = in.readInt();
            }
            return result;
        }
        short[] result = new short[n];
        for (int i = 0; i < n; i++) {
            result[i] = in.readShort();
        }
        return result;
    }

    /** Writes what readArray(in, 0, kind) reads: a short count, then the elements (null: count 0). */
    static void writeArray(DataOutputStream out, Object array, int kind) throws IOException {
        if (array == null) {
            // A null array is read back by readArray as an empty array, not as null.
            out.writeShort(0);
        } else if (kind == 0) {
            String[] a = (String[]) array;
            out.writeShort(a.length);
            for (int i = 0; i < a.length; i++) {
                out.writeUTF(a[i]);
            }
        } else if (kind == 1) {
            int[] a = (int[]) array;
            out.writeShort(a.length);
            for (int i = 0; i < a.length; i++) {
                out.writeInt(a[i]);
            }
        } else {
            short[] a = (short[]) array;
            out.writeShort(a.length);
            for (int i = 0; i < a.length; i++) {
                out.writeShort(a[i]);
            }
        }
    }

    // ------------------------------------------------------------------ the callers' other names (delegates)

    void clearKey() {
        // Drops only the latched key, like clearMenu.
        clearMenu();
    }

    void clearInput() {
        clearMenu();
    }

    void processTurn() {
        clearMenu();
    }

    void endFrame() {
        tick();
    }

    void delay(int ms) {
        pause(ms);
    }

    /**
     * lookup and readTable below both return lookupField's result unchanged.
     */
    static int lookup(Vector table, int row, int col, int def, String[] out, boolean flag) {
        return lookupField(table, row, col, def, out, flag);
    }

    static int readTable(Vector table, int row, int col, int def, String[] out, boolean flag) {
        return lookupField(table, row, col, def, out, flag);
    }

    /**
     * Overloads with a Vector argument draw a sprite set; the short[] versions draw a single frame
     * sequence.
     */
    void drawFrame(Graphics g, Vector set, int x, int y, int tick, int part, short[] clip) {
        drawSprites(g, set, x, y, tick, part, clip);
    }

    void drawSpriteSet(Graphics g, Vector set, int x, int y, int tick, int part, short[] clip) {
        drawSprites(g, set, x, y, tick, part, clip);
    }

    void drawSprite(Graphics g, Vector set, int x, int y, int tick, int part, short[] clip) {
        drawSprites(g, set, x, y, tick, part, clip);
    }

    void drawSpriteSheet(Graphics g, short[] seq, int x, int y, int tick, int part, short[] clip) {
        drawSprite(g, seq, x, y, tick, part, clip);
    }
}
