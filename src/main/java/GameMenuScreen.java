/*
 * Loads levels, saves and restores games, and draws several kinds of sprites and text for a MIDP
 * game screen, working on state held by the GameCanvas and BattleScreen passed to the constructor.
 * loadLevel first clears the previous map through resetGameState and then parses a packed map
 * resource. For level 0 it also sets up a battle, creating enemies with createUnit and placing
 * every unit with assignUnitsToSlots. startStage wraps loadLevel and then turns the bits of each
 * map cell into world objects and actors. saveGame and loadGame write and read one record in a
 * fixed field order, and loadGame calls startStage before it reads the actors that belong to the
 * new map. The drawing helpers decode packed module and frame integers from the canvas to
 * position, clip and rotate images, and updateAnimations moves a small list of scrolling text
 * entries on each call.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Keeps little state of its own. Apart from the scroll fields and the scrolling-text list, its
 * methods read and rewrite fields of the canvas and battle objects, and several reach an instance
 * again through canvas.menuScreen.
 */
public class GameMenuScreen {

    /**
     * Source of screen size, font, sprite lists, data tables and the packed module and frame
     * arrays that every drawing helper decodes.
     */
    GameCanvas canvas;
    /**
     * The world that the level, save and unit methods act on. loadLevel and startStage also take a
     * world parameter, but most of their side effects still go through this field.
     */
    BattleScreen battle;

    // Sine lookup table
    public static short[] sinTable = null;
    /**
     * Number of entries in sinTable. initSinTable derives halfAngle and quarterAngle from it, so
     * 360 gives 180 and 90.
     */
    public static int angleCount = 360;
    public static int halfAngle = 0;
    public static int quarterAngle = 0;

    // Scroll state for menu lists
    protected short dragOffset = 0;
    /**
     * Counts updateScroll calls made while dragOffset is 0. Auto-scroll starts once it passes 15,
     * and only resetScroll clears it.
     */
    protected int stuckCount = 0;
    /**
     * Pixel height of the whole list, lineHeight times the item count, recomputed on every
     * updateScroll call. The offset wraps once it has moved 10 pixels past this height.
     */
    protected short scrollThreshold = 0;
    protected short unusedShort = 0;
    protected short unusedShort2 = 0;

    // Scrolling text entries
    Vector pendingAnims = new Vector();

    /**
     * Starts true and is set to true again whenever clearScrollingTexts empties the list.
     */
    boolean dirty = true;

    /**
     * Each construction calls initSinTable again, which rebuilds the static table shared by every
     * instance.
     */
    public GameMenuScreen(GameCanvas canvas, BattleScreen battle) {
        this.canvas = canvas;
        this.battle = battle;
        initSinTable();
    }

    /** Pre-calculate sine table (scaled by 1024) for angleCount degrees */
    public static final void initSinTable()
    {
        // With angleCount 360, halfAngle is 180 and quarterAngle is 90.
        halfAngle = angleCount >> 1;
        quarterAngle = halfAngle >> 1;
        sinTable = new short[angleCount];
        // Integer approximation of degrees per radian: 360*10000/2/31415 = 57, with the fraction
        // dropped, so each loop step advances by about one degree.
        int stepScale = angleCount * 10000 / 2 / 31415;
        // position and velocity form an integer oscillator scaled by stepScale. A starting
        // velocity of 1024*57 = 58368 lifts position to 1024 on the first step, which is the
        // amplitude the table is scaled to.
        int velocity = 1024 * stepScale;
        int position = 0;

        for(int angle = 0; angle < angleCount; ++angle) {
            // Trace: angle 0 stores 0, and position becomes 58368/57 = 1024. Angle 1 then stores
            // 1024/57 = 17, close to 1024*sin(1 degree) = 17.9. Subtracting each sample from
            // velocity is the discrete form of acceleration = -value, which keeps the sequence
            // sinusoidal.
            int value = position / stepScale;
            sinTable[angle] = (short)value;
            velocity -= value;
            position += velocity / stepScale;
        }
        // Indexes 180 and 270 are overwritten with the exact values 0 and -1024 after the
        // recurrence. Because these indexes are fixed, angleCount must be at least 271.
        sinTable[180] = 0;
        sinTable[270] = -1024;
    }

    // UI layout
    void drawMenuButtons(Graphics g, int y, String[] labels) {
        // Every button takes the width of the first label plus 4 pixels of padding on each side,
        // so the row lays out evenly only when no later label is wider.
        int buttonWidth = GameCanvas.font.stringWidth(labels[0]) + 4 + 4;
        int buttonHeight = GameCanvas.lineHeight + 4 + 2;
        int gap = 5;
        // Centers button 1 on the screen with button 0 to its left. For example, screen width 176
        // and button width 40 give startX 23 and buttons at 23, 68 and 113, with the middle one
        // spanning 68 to 108 around 88.
        int startX = GameCanvas.screenWidth / 2 - buttonWidth / 2 - gap - buttonWidth;

        for(int i = 0; i < labels.length; ++i) {
            // The button whose index equals canvas.scrollIndex gets the highlight fill and border
            // values, and the others get 0. Each label is drawn at the button's horizontal middle
            // with anchor 17 (HCENTER|TOP).
            this.canvas.textRenderer.drawBox(g, startX + i * (buttonWidth + gap), y, buttonWidth, buttonHeight, i == this.canvas.scrollIndex ? -1 : 0, i == this.canvas.scrollIndex ? 3734783 : 0, 0);
            UiRenderer.drawTextShadow(labels[i], startX + i * (buttonWidth + gap) + buttonWidth / 2, y + 4, g, 16545536, 2626337, 1, 17);
        }
    }


    /**
     * Returns true when cost is at most the shared static gold total, so an equal amount passes.
     * Otherwise it shows message text 85 through the dialog box and returns false without changing
     * gold.
     */
    boolean checkRoundLimit(int cost) {
        if(cost > ItemDatabase.gold) {
            DialogBox.getInstance(battle).showMessage(this.battle.texts[85], null, 2);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Edits the unit's three equipment bytes flags[14..16]. Index -1 strips everything and returns
     * -1. Any other index selects one byte: value > 0 stores it (cast to byte) and value <= 0
     * clears it. The old byte is returned sign-extended, so a stored 200 comes back as -56.
     */
    int setSlotValue(PlayerData unit, int index, int value) {
        byte previous = -1;
        int i;
        if(index == -1) {
            // return every equipped item and grid entry to the inventory
            for(i = 0; i < 3; ++i) {
                // Each occupied byte goes back to the inventory, with the slot number i as the
                // second addItem argument and count 1, before it is zeroed.
                if(unit.flags[14 + i] != 0) {
                    this.battle.items.addItem(unit.flags[14 + i], i, 1, 0);
                    unit.flags[14 + i] = 0;
                }
            }

            for(i = 0; i < unit.grid.length; ++i) {
                // Each grid row with a nonzero item id is returned and replaced through
                // clearUnitSlot, reached via canvas.menuScreen rather than this.
                if(unit.grid[i][0] != 0) {
                    canvas.menuScreen.clearUnitSlot(unit, i);
                }
            }
        } else if(value > 0) {
            previous = unit.flags[14 + index];
            unit.flags[14 + index] = (byte)value;
        } else {
            previous = unit.flags[14 + index];
            unit.flags[14 + index] = 0;
        }
        return previous;
    }

    /**
     * Tears down the current map before another is loaded. The unit, actor, star color and
     * animation lists are emptied. The map tiles, and the six sprite lists when any animations are
     * loaded, go to the canvas cache routines with mode 2. All map arrays are then nulled.
     * System.gc runs before the caching and again at the end so the freed arrays can be reclaimed.
     */
    void resetGameState(BattleScreen world) {
        world.unitList.removeAllElements();
        world.actorList.removeAllElements();
        world.items.starColors.removeAllElements();
        battle.animations.removeAllElements();
        System.gc();
        this.canvas.cacheTiles(world.mapData, 2);

        try {
            // The six sprite lists are handed to cacheList only when animList is non-empty. An
            // exception from any call is printed and skips the remaining calls in the block.
            if(this.canvas.animList.size() > 0) {
                this.canvas.cacheList(this.canvas.heroSprites, 2);
                this.canvas.cacheList(this.canvas.extraSprites, 2);
                this.canvas.cacheList(this.canvas.animList, 2);
                this.canvas.cacheList(this.canvas.uiSprites, 2);
                this.canvas.cacheList(this.canvas.effectSprites, 2);
                this.canvas.cacheList(this.canvas.mapSprites, 2);
            }
        } catch (Exception e) { e.printStackTrace(); }

        world.mapData = null;
        BattleScreen.mapHeader = null;
        BattleScreen.layerMasks = null;
        BattleScreen.tileFlags = null;
        world.labelTable = (String[][])null;
        world.labelValues = (int[][])null;
        BattleScreen.mapCells = (int[][])null;
        // gridParams, dialogLines, dialogRects and tileGrid are other names for the arrays just
        // nulled. They are reassigned and syncAliases is called so that none of them keeps the old
        // map alive.
        BattleScreen.gridParams = BattleScreen.mapHeader;
        world.dialogLines = world.labelTable; world.dialogRects = world.labelValues; BattleScreen.tileGrid = BattleScreen.mapCells; world.syncAliases();
        System.gc();
    }

    /**
     * Returns false without reading anything when the level index falls outside resourceIndex[5].
     * Otherwise it resets script state, clears the old map, parses the level file and returns
     * true, even if parsing threw, because errors are only printed. reload only selects cache mode
     * 3 instead of 1 at the end.
     */
    boolean loadLevel(int levelIndex, BattleScreen world, boolean reload) {
        this.battle.playerName = "";
        this.battle.routeData = (byte[][])null;
        this.battle.eventQueue.removeAllElements();
        this.battle.scriptRunning = false;
        this.battle.statusLine = "";
        this.battle.scriptStep = 0;
        this.canvas.pendingAction = null;
        resetGameState(world);
        this.canvas.tickCount = 0;
        if(this.canvas.resourceIndex[5] != null && levelIndex >= 0 && levelIndex < this.canvas.resourceIndex[5].length) {
            // Level n is read from the resource /resmap<n>.bin, so level 3 comes from
            // /resmap3.bin.
            String path = "/resmap" + levelIndex + ".bin";
            // The loading screen is shown only in display mode 1 or higher with no pending state
            // change. Progress is raised to at least 10, and a tip index from randomInt(275, 285)
            // is chosen unless one is already set.
            if(this.canvas.displayMode >= 1 && this.canvas.pendingState == -1) {
                if(this.canvas.loadProgress < 10) {
                    this.canvas.loadProgress = 10;
                }
                if(this.canvas.loadingTipIndex == 0) {
                    this.canvas.loadingTipIndex = this.battle.randomInt(275, 285);
                }
                this.canvas.drawLoadingScreen();
            }

            System.gc();
            InputStream resource = this.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(resource);

            try {
                try {
                    // Stream fields are read strictly in this order: map name, tile index array,
                    // label strings, label values, a 12-byte header, five layer masks, tile flags,
                    // two object id lists, the label table count and its rows, then the cell grid.
                    // Reading any field out of order shifts every field after it.
                    world.mapName = stream.readUTF();
                    world.mapData = (short[])GameCanvas.readArray(stream, 0, 2);
                    String[] labels = (String[])GameCanvas.readArray(stream, 0, 0);
                    int[] values = (int[])GameCanvas.readArray(stream, 0, 1);
                    // mapHeader must be allocated and aliased before stream.read fills it. Bytes
                    // 10 and 11 are copied into tileSize as the cell width and height that
                    // spawnMapObject later multiplies by.
                    BattleScreen.mapHeader = new byte[12];
                    BattleScreen.gridParams = BattleScreen.mapHeader; world.syncAliases();
                    stream.read(BattleScreen.mapHeader);
                    BattleScreen.tileSize[0] = BattleScreen.mapHeader[10];
                    BattleScreen.tileSize[1] = BattleScreen.mapHeader[11];
                    BattleScreen.layerMasks = (int[])GameCanvas.readArray(stream, 5, 1);
                    // A zero count leaves tileFlags null, as resetGameState set it. Otherwise
                    // count*2 shorts follow.
                    short animCount = stream.readShort();
                    if(animCount > 0) {
                        BattleScreen.tileFlags = (short[])GameCanvas.readArray(stream, animCount * 2, 2);
                    }

                    for(int layer = 0; layer < 2; ++layer) {
                        short idCount = stream.readShort();
                        world.objectIds[layer] = new short[idCount];

                        for(int i = 0; i < idCount; ++i) {
                            // readByte is signed, so ids 128 to 255 arrive negative and adding 256
                            // restores them; -1 becomes 255.
                            world.objectIds[layer][i] = (short)stream.readByte();
                            if(world.objectIds[layer][i] < 0) {
                                world.objectIds[layer][i] += 256;
                            }
                        }
                    }

                    short labelCount = stream.readShort();
                    // Sized one larger than the count because row 0 holds the labels and values
                    // read earlier. Rows 1 to labelCount are filled after the level 0 setup.
                    world.labelTable = new String[labelCount + 1][];
                    world.labelValues = new int[labelCount + 1][];
                    world.dialogLines = world.labelTable; world.dialogRects = world.labelValues; world.syncAliases();
                    // Row 0 must be in place before the level 0 block, which reads the encounter
                    // description from labelTable[0].
                    world.labelTable[0] = labels;
                    // Level 0 is the battle map. This block resets battle bookkeeping, decides
                    // whether escaping is allowed, picks the encounter and fills enemySlots.
                    if(levelIndex == 0) {
                        GamePanel.mode = 3;
                        this.battle.escapeAllowed = true;
                        this.battle.escaped = false;
                        // The base chance is 15, or 60 once after easyEscape is set. Half the
                        // party's type 1 equipment bonus is added, so a bonus of 20 gives 15 + 10
                        // = 25. When rollChance returns true, escapeAllowed is turned off.
                        int chance = 15;
                        if(this.battle.easyEscape) {
                            chance = 60;
                            this.battle.easyEscape = false;
                        }

                        if(this.battle.rollChance(chance + this.battle.canvas.menuScreen.sumEquipBonus(1) / 2)) {
                            this.battle.escapeAllowed = false;
                        }

                        // stageIndex stays -1 unless rollOpeningEvent runs, which happens only
                        // when actionType is 0.
                        this.battle.stageIndex = -1;
                        if(this.battle.actionType == 0) {
                            this.battle.unitCount = 1;
                            rollOpeningEvent();
                        }

                        this.battle.cursorX = 3;
                        this.battle.cursorY = 3;
                        CommandMenu.selections = new byte[10];
                        CommandMenu.buffer = CommandMenu.selections;
                        this.battle.battleLog = "";
                        this.battle.turnCount = 0;
                        this.battle.comboCount = 0;
                        this.battle.autoPlay = false;
                        this.battle.actionArg = -1;
                        world.enemySlots = (byte[])null;
                        // enemySlots holds three (id, extra) byte pairs. The extra byte becomes
                        // the level when actionType is 1 and the elite flag otherwise.
                        world.enemySlots = new byte[6];
                        // Ids up to fixedEncounterCount are used as they are, and higher ids are
                        // redrawn within their group. With 10 fixed ids and group size 4, id 17
                        // gives group (17 - 11) / 4 = 1 and a new id of 15 plus randomBelow(4).
                        if(BattleScreen.encounterId > this.canvas.fixedEncounterCount) {
                            // pick a random encounter from the same group
                            int group = (BattleScreen.encounterId - this.canvas.fixedEncounterCount - 1) / this.canvas.encounterGroupSize;
                            BattleScreen.encounterId = (byte)(this.canvas.fixedEncounterCount + 1 + group * this.canvas.encounterGroupSize + this.battle.randomBelow(this.canvas.encounterGroupSize));
                        }

                        for(int i = 0; i < world.enemySlots.length; ++i) {
                            // Each slot byte is line i of the label chosen by encounterId, parsed
                            // as an integer. A missing or non-numeric line throws, and the catch
                            // below then ends parsing.
                            world.enemySlots[i] = (byte)Integer.parseInt(this.canvas.textRenderer.getLineOf(world.labelTable[0][BattleScreen.encounterId], i));
                        }
                    }

                    world.labelValues[0] = values;

                    for(int i = 0; i < labelCount; ++i) {
                        world.labelTable[i + 1] = (String[])GameCanvas.readArray(stream, 0, 0);
                        world.labelValues[i + 1] = (int[])GameCanvas.readArray(stream, 0, 1);
                    }

                    // Both grid sizes are single signed bytes, so columns and rows must stay below
                    // 128 to be read correctly.
                    byte columns = stream.readByte();
                    byte rows = stream.readByte();
                    BattleScreen.mapCells = new int[rows][];
                    BattleScreen.tileGrid = BattleScreen.mapCells; world.syncAliases();

                    for(int i = 0; i < rows; ++i) {
                        // Each row holds columns ints. The bits of each cell carry the object,
                        // actor and script ids that startStage extracts with the mapHeader shifts
                        // and layerMasks.
                        BattleScreen.mapCells[i] = (int[])GameCanvas.readArray(stream, columns, 1);
                    }
                    // Pixel extent of the map, derived from header bytes 6 to 9. For example, 10
                    // columns, 8 rows, header[6] = 16 and header[9] = 8 give metric 8 = 10*16 +
                    // 8*8 = 224. Metrics 10 and 11 keep the raw column and row counts.
                    world.mapMetrics[8] = (short)(columns * BattleScreen.mapHeader[6] + rows * BattleScreen.mapHeader[9]);
                    world.mapMetrics[9] = (short)(rows * BattleScreen.mapHeader[8] + columns * BattleScreen.mapHeader[7]);
                    world.mapMetrics[10] = (short)columns;
                    world.mapMetrics[11] = (short)rows;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs even when parsing failed, because the inner catch only prints.
                stream.close();
                // Maps for which usesStaticMap is true drop the current renderer here. startStage
                // creates a new one when it finds the field null.
                if(this.battle.usesStaticMap((byte)levelIndex) && this.battle.mapRenderer != null) {
                    this.battle.mapRenderer.release();
                    this.battle.mapRenderer = null;
                }

                // Battle setup after parsing: flags are reset, a fresh enemy database is built and
                // up to three enemies are created. All units are then placed, and unused tiles are
                // pruned.
                if(levelIndex == 0) {
                    this.battle.battleWon = false;
                    this.battle.gameOver = false;
                    this.battle.battleFled = false;
                    this.battle.battleState = 0;
                    this.battle.swapMode = true;
                    if(this.battle.mapRenderer != null) this.battle.mapRenderer.release();
                    this.battle.mapRenderer = null;
                    // The enemy database is replaced and aliased as enemyBoard before createUnit
                    // adds to its members.
                    this.battle.enemies = new ItemDatabase(this.battle);
                    this.battle.enemyBoard = this.battle.enemies; this.battle.syncAliases();
                    this.battle.bonusActive = false;

                    for(int slot = 0; slot < 3; ++slot) {
                        // A zero id leaves that slot empty. Slot s reads bytes 2s and 2s+1.
                        if(world.enemySlots[slot * 2] != 0) {
                            if(this.battle.actionType == 1) {
                                this.canvas.menuScreen.createUnit(this.battle.enemies.members, world.enemySlots[slot * 2], world.enemySlots[slot * 2 + 1], 0, 1, true, slot);
                            } else {
                                // Enemy level is the global enemyLevel plus randomInt(-2, 2). When
                                // the hero (first party member, level in flags[5]) is below
                                // enemyLevel, the level is based on the hero's level plus
                                // randomInt(-1, 2) instead. The result is raised to at least 1.
                                int level = BattleScreen.enemyLevel + this.battle.randomInt(-2, 2);
                                byte heroLevel = ((PlayerData)this.battle.items.members.elementAt(0)).flags[5];
                                if(heroLevel < BattleScreen.enemyLevel) {
                                    level = ((PlayerData)this.battle.items.members.elementAt(0)).flags[5] + this.battle.randomInt(-1, 2);
                                }

                                if(level < 1) {
                                    level = 1;
                                }

                                // An extra byte of 1 makes the unit elite and switches bonusActive
                                // on.
                                if(world.enemySlots[slot * 2 + 1] == 1) {
                                    this.battle.bonusActive = true;
                                }

                                this.canvas.menuScreen.createUnit(this.battle.enemies.members, world.enemySlots[slot * 2], level, world.enemySlots[slot * 2 + 1], 0, true, slot);
                            }
                        }
                    }

                    assignUnitsToSlots();
                    // mark the frames in use so unused tiles can be dropped
                    short[] used = new short[this.canvas.images.length];

                    // used holds one counter per canvas image. Units and the hero object mark
                    // their images, and each mapData entry whose counter stays zero becomes -1
                    // before cacheTiles runs. Every mapData value must therefore be a valid image
                    // index.
                    int i;
                    for(i = 0; i < this.battle.items.members.size(); ++i) {
                        PlayerData unit = (PlayerData)this.battle.items.members.elementAt(i);
                        // Party members whose id equals one of the last two partyIds, the ones
                        // assignUnitsToSlots moves off screen, are not counted.
                        if(unit.spriteFrames != null && unit.flags[20] != this.battle.partyIds[this.battle.partyIds.length - 1] && unit.flags[20] != this.battle.partyIds[this.battle.partyIds.length - 2]) {
                            world.countUnitTiles((PlayerData)this.battle.items.members.elementAt(i), used);
                        }
                    }

                    for(i = 0; i < this.battle.enemies.members.size(); ++i) {
                        world.countUnitTiles((PlayerData)this.battle.enemies.members.elementAt(i), used);
                    }

                    // The hero's object is the first id of the layer 1 object list.
                    world.countTiles(this.canvas.objectFrames[this.battle.objectIds[1][0]], used);
                    for(i = 0; i < world.mapData.length; ++i) {
                        if(used[world.mapData[i]] == 0) {
                            world.mapData[i] = -1;
                        }
                    }
                }

                // Fills any empty sprite lists and tables, then caches the new tiles with mode 3
                // for a reload or 1 otherwise.
                this.loadLevelResources();
                this.canvas.cacheTiles(world.mapData, reload ? 3 : 1);
                // A loading screen started earlier (progress not -1) is drawn once at 100 and then
                // reset. This also clears the tip, so the next load picks a new one.
                if(this.canvas.loadProgress != -1) {
                    this.canvas.loadProgress = 100;
                    this.canvas.drawLoadingScreen();
                    this.canvas.loadingTipIndex = 0;
                    this.canvas.loadProgress = -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The menu is cleared whenever the index was in range, whether or not the stream
            // parsed.
            this.canvas.clearMenu();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Places enemies in battle positions 0 to 2. One enemy takes the middle position 1, two take 0
     * and 2, and more take 0, 1, 2 in list order. The party then follows the same pattern: one
     * unit goes to 4, two go to 3 and 5, and more go to 3 plus their index.
     */
    private void assignUnitsToSlots() {
        PlayerData unit;
        if(this.battle.enemies.members.size() == 1) {
            unit = (PlayerData)this.battle.enemies.members.elementAt(0);
            this.battle.placeUnit(unit, unit.flags[20], 1);
        } else {
            int i;
            if(this.battle.enemies.members.size() == 2) {
                unit = (PlayerData)this.battle.enemies.members.elementAt(0);
                this.battle.placeUnit(unit, unit.flags[20], 0);
                unit = (PlayerData)this.battle.enemies.members.elementAt(1);
                this.battle.placeUnit(unit, unit.flags[20], 2);
            } else {
                for(i = 0; i < this.battle.enemies.members.size(); ++i) {
                    unit = (PlayerData)this.battle.enemies.members.elementAt(i);
                    this.battle.placeUnit(unit, unit.flags[20], i);
                }
            }
        }

        // partyUnits is rebuilt from the first partySize party ids, skipping zero ids.
        this.battle.partyUnits.removeAllElements();

        int i;
        for(i = 0; i < this.battle.partySize; ++i) {
            if(this.battle.partyIds[i] != 0) {
                unit = this.canvas.menuScreen.getUnitById(this.battle.partyIds[i], this.battle.items);
                this.battle.partyUnits.addElement(unit);
            }
        }

        if(this.battle.partyUnits.size() == 1) {
            unit = (PlayerData)this.battle.partyUnits.elementAt(0);
            this.battle.placeUnit(unit, unit.flags[20], 4);
        } else if(this.battle.partyUnits.size() == 2) {
            unit = (PlayerData)this.battle.partyUnits.elementAt(0);
            this.battle.placeUnit(unit, unit.flags[20], 3);
            unit = (PlayerData)this.battle.partyUnits.elementAt(1);
            this.battle.placeUnit(unit, unit.flags[20], 5);
        } else {
            // This branch reads partySize entries from partyUnits. When neither one nor two units
            // were found, each of the first partySize ids must be set and must resolve to a unit.
            for(i = 0; i < this.battle.partySize; ++i) {
                unit = (PlayerData)this.battle.partyUnits.elementAt(i);
                this.battle.placeUnit(unit, unit.flags[20], 3 + i);
            }
        }

        // the last two party entries are kept off screen
        for(i = this.battle.partyIds.length - 2; i < this.battle.partyIds.length; ++i) {
            // The last two party ids are placed in position 6 and moved to -1000, -1000 so they
            // stay off screen. A null lookup leaves nothing to place.
            unit = this.canvas.menuScreen.getUnitById(this.battle.partyIds[i], this.battle.items);
            if(unit != null) {
                this.battle.placeUnit(unit, unit.flags[20], 6);
                unit.values[0] = -1000;
                unit.values[1] = -1000;
            }
        }

    }

    /**
     * Sums equipment bonuses of one stat type over every grid row of every party member. Columns
     * 11 to 13 of the equipment row name up to three stat types, and column 14 gives the bonus.
     * Grid byte 1 is added to the bonus for each match.
     */
    int sumEquipBonus(int statType) {
        int total = 0;

        for(int i = 0; i < this.battle.items.members.size(); ++i) {
            PlayerData unit = (PlayerData)this.battle.items.members.elementAt(i);

            for(int slot = 0; slot < unit.grid.length; ++slot) {
                if(unit.grid[slot][0] != 0) {
                    int[] stats = new int[3];
                    stats[0] = GameCanvas.lookupField(this.battle.canvas.equipTable, unit.grid[slot][0], 11, 0, null, false);
                    stats[1] = GameCanvas.lookupField(this.battle.canvas.equipTable, unit.grid[slot][0], 12, 0, null, false);
                    stats[2] = GameCanvas.lookupField(this.battle.canvas.equipTable, unit.grid[slot][0], 13, 0, null, false);
                    int bonus = GameCanvas.lookupField(this.battle.canvas.equipTable, unit.grid[slot][0], 14, 0, null, false);
                    if(bonus > 0) {
                        for(int k = 0; k < stats.length; ++k) {
                            // A stat code matches when it equals statType or statType + 7, and
                            // codes above 7 count only while grid byte 1 is 0 or less. Example:
                            // statType 1, codes {1, 8, 0}, bonus 5. With byte 1 = 0, both of the
                            // first two codes match for a total of 10. With byte 1 = 2, only code
                            // 1 matches and adds 7.
                            if((stats[k] <= 7 || unit.grid[slot][1] <= 0) && (statType == stats[k] || statType == stats[k] - 7)) {
                                total += bonus + unit.grid[slot][1];
                            }
                        }
                    }
                }
            }
        }
        return total;
    }

    /**
     * Returns the pixel width of text without its markup. The widths of each '&' and the character
     * after it, and of each '*' and newline, are removed, then one pixel is added per remaining
     * character. For "a&b" this gives width("a&b") - width("&") - width("b") + 3 - 2, which is
     * width("a") + 1 when character widths add up.
     */
    int measureText(String text) {
        int markupWidth = 0;
        int markupChars = 0;

        for(int i = 0; i < text.length(); ++i) {
            if(text.charAt(i) == '&') {
                int stringWidth = GameCanvas.font.stringWidth(String.valueOf(text.charAt(i)));
                // Reads the character after '&', so '&' must never be the last character of text.
                markupWidth += stringWidth + GameCanvas.font.stringWidth(String.valueOf(text.charAt(i + 1)));
                markupChars += 2;
            } else if(text.charAt(i) == '*' || text.charAt(i) == '\n') {
                markupWidth += GameCanvas.font.stringWidth(String.valueOf(text.charAt(i)));
                ++markupChars;
            }
        }
        return GameCanvas.font.stringWidth(text) - markupWidth + text.length() - markupChars;
    }

    /**
     * Sets reserve to 5 and may choose an opening event. A roll of 1 to 100 is lowered by a third
     * of the type 7 equipment bonus. A result of 8 or less picks stageIndex 0, 9 to 25 picks
     * randomInt(1, 10), and anything higher leaves the -1 set by loadLevel. For example, a bonus
     * of 30 turns a roll of 18 into 8, which gives stage 0.
     */
    private void rollOpeningEvent() {
        this.battle.reserve = 5;
        int roll = this.battle.randomInt(1, 100) - this.battle.canvas.menuScreen.sumEquipBonus(7) / 3;
        this.battle.stageFlag = 0;
        if(roll <= 8) {
            this.battle.stageIndex = 0;
        } else if(roll > 8 && roll <= 25) {
            this.battle.stageIndex = (byte)this.battle.randomInt(1, 10);
        }
    }

    /**
     * Each sprite list is loaded only while it is empty, so repeated level loads reuse what is
     * already in memory. World map resources follow when currentMapId is 0, and data tables always
     * come last.
     */
    protected void loadLevelResources() {
        if(this.canvas.uiSprites.size() == 0) {
            this.canvas.loadSprites(2, this.canvas.uiSprites, false);
        }

        if(this.canvas.animList.size() == 0) {
            this.canvas.loadSprites(5, this.canvas.animList, false);
        }

        if(this.canvas.iconSprites.size() == 0) {
            this.canvas.loadSprites(4, this.canvas.iconSprites, false);
        }

        if(this.canvas.itemSprites.size() == 0) {
            this.canvas.loadSprites(6, this.canvas.itemSprites, false);
        }

        if(this.canvas.hudSprites.size() == 0) {
            this.canvas.loadSprites(10, this.canvas.hudSprites, false);
        }

        if(this.battle.currentMapId == 0) {
            this.loadWorldResources();
        }

        this.loadDataTables();
    }

    /**
     * Effect, UI and world sprites are loaded only when their lists are empty. The map and extra
     * sprite lists are loaded on every call, followed by the hero class sprites.
     */
    private void loadWorldResources() {
        if(this.canvas.effectSprites.size() == 0) {
            this.canvas.loadSprites(3, this.canvas.effectSprites, false);
        }

        if(this.canvas.uiSprites.size() == 0) {
            this.canvas.loadSprites(2, this.canvas.uiSprites, false);
        }

        if(this.canvas.worldSprites.size() == 0) {
            this.canvas.loadSprites(17, this.canvas.worldSprites, false);
        }

        this.canvas.loadSprites(8, this.canvas.mapSprites, false);
        this.canvas.loadSprites(21, this.canvas.extraSprites, false);
        this.addSkillItems(false);
    }

    /**
     * Chooses the hero sprite set by heroClass 0 to 3, and any other class loads nothing. The
     * cache flag is passed straight to loadSprites.
     */
    private void addSkillItems(boolean cache) {
        switch(this.battle.heroClass) {
            case 0:
                this.canvas.loadSprites(9, this.canvas.heroSprites, cache);
                break;
            case 1:
                this.canvas.loadSprites(12, this.canvas.heroSprites, cache);
                break;
            case 2:
                this.canvas.loadSprites(13, this.canvas.heroSprites, cache);
                break;
            case 3:
                this.canvas.loadSprites(14, this.canvas.heroSprites, cache);
                break;
            default:
                break;
        }
    }

    /**
     * Each of the five tables is loaded only while empty. After the equipment table loads, rows 1
     * to size()/2 - 1 are scanned, and the first row whose column 3 equals 16 sets playerUnitId.
     * Without such a row the id keeps its old value.
     */
    protected void loadDataTables() {
        if(this.canvas.equipTable.size() == 0) {
            this.canvas.loadTable(0, this.canvas.equipTable);

            for(int row = 1; row < this.canvas.equipTable.size() / 2; ++row) {
                if(GameCanvas.lookupField(this.canvas.equipTable, row, 3, 0, null, false) == 16) {
                    this.battle.playerUnitId = (byte)row;
                    break;
                }
            }
        }

        if(this.canvas.unitTable.size() == 0) {
            this.canvas.loadTable(1, this.canvas.unitTable);
        }

        if(this.canvas.skillTable.size() == 0) {
            this.canvas.loadTable(2, this.canvas.skillTable);
        }

        if(this.canvas.eventTable.size() == 0) {
            this.canvas.loadTable(3, this.canvas.eventTable);
        }

        if(this.canvas.effectTable.size() == 0) {
            this.canvas.loadTable(4, this.canvas.effectTable);
        }

    }

    /**
     * Switches to a stage: updates map ids and view mode, loads the level, finds scene markers,
     * places the hero, builds world objects or actors from the cell grid and resets the map
     * renderer. Returns false after showing an error when loadLevel rejects the stage index. An x
     * below 0 keeps the hero where it is, which loadGame relies on.
     */
    public boolean startStage(int targetStage, int x, int y, int facing, boolean isWorldMap)
    {
        // The transition timer starts only when moving from a view mode below 2 to a nonzero stage
        // for which isStoryMap is false.
        if (battle.viewMode < 2 && targetStage != 0 && !battle.isStoryMap((byte)targetStage))
            canvas.transitionTimer = 20;
        canvas.needsRedraw = true;
        // lastTile keeps the previous map id before currentMapId changes. viewMode is 2 for stage
        // 0 and 0 for any other, and it is copied to lastStageType.
        battle.lastTile = battle.currentMapId;
        battle.currentMapId = (byte)targetStage;
        if (targetStage == 0) {
            battle.viewMode = 2;
        } else {
            battle.viewMode = 0;
        }
        canvas.sceneObjectIndex = 0;
        BattleScreen.lastStageType = battle.viewMode;
        if(!loadLevel(targetStage, battle, true))
        {
            String[] args = new String[] {"" + targetStage};
            // The error text is template 9 filled with the stage number.
            DialogBox.getInstance(battle).showMessage(canvas.textRenderer.formatTemplate(canvas.strings[9], args), null, 2);
            battle.loadFailed = true;
            return false;
        }
        // The marker lookups need the new layer 1 object list, so they run only after loadLevel
        // succeeds. Each returns a position in that list, or -1.
        canvas.sceneObjectIndex = readSceneByte(52);
        battle.exitIndex = -1;
        if (targetStage != 0)
        {
            battle.exitIndex = readSceneByte(62);
        }
        if (battle.isSelectedTarget())
            battle.resetDamageEntries(battle.mapMetrics[8], battle.mapMetrics[9]);
        if (battle.currentMapId != 0)
        {
            // Entering a nonzero map restores the light and map visibility values that saveGame or
            // loadGame stored.
            battle.effectsOn = battle.savedLightOn;
            battle.mapVisible = battle.savedMapShown;
        }
        if (targetStage == 0)
        {
            battle.entranceIndex = readSceneByte(53);
        }
        BattleScreen.tileSize[0] = BattleScreen.mapHeader[10];
        BattleScreen.tileSize[1] = BattleScreen.mapHeader[11];
        battle.stateValue(2, targetStage, true);
        battle.counters[2] = 0;
        // Only non-story maps other than 0 that have at least one layer 1 object get the hero
        // sprite. heroIndex picks which object of that list it uses.
        if(battle.currentMapId != 0 && !battle.isStoryMap(battle.currentMapId) && battle.objectIds[1].length > 0)
        {
            short heroId = battle.objectIds[1][canvas.heroIndex];
            // With a position, the sprite is set there and turned to facing. With x below 0, only
            // the frames and info are swapped, keeping the position read from a save.
            if (x >= 0)
            {
                battle.items.setSprite(x, y, canvas.objectFrames[heroId], canvas.objectInfo[heroId], 0, heroId);
                battle.items.moveTo(facing, facing, 0);
            } else {
                battle.items.spriteFrames = canvas.objectFrames[heroId];
                battle.items.spriteInfo = canvas.objectInfo[heroId];
                battle.items.sync();
                battle.items.setHitbox(); // read before this stage set the tile size
            }
        }
        // On the world map only objects are built. Each cell's object field, (cell >>
        // mapHeader[2]) & layerMasks[1], is a 1-based index into objectIds[0], and bits 16 to 23
        // of that object's info give the kind spawnMapObject uses. For example, shift 8 and mask
        // 255 turn cell 0x0305 into index 3, the third id.
        if (isWorldMap) {
            battle.mapObjects.removeAllElements();
            battle.mapDecorations.removeAllElements();
            for (int row = 0; row < BattleScreen.mapCells.length; ++row) {
                for (int col = 0; col < BattleScreen.mapCells[row].length; ++col) {
                    int objectId = BattleScreen.mapCells[row][col] >> BattleScreen.mapHeader[2] & BattleScreen.layerMasks[1];
                    if (objectId > 0) {
                        int kind = battle.canvas.objectInfo[battle.objectIds[0][objectId - 1]] >> 16 & 255;
                        if (kind <= 2) {
                            spawnMapObject(kind, col, row, objectId - 1);
                        }
                    }
                }
            }
        }
        else
        {
            // The first visit to a stage creates its flag array, with one byte per label value row
            // plus one, all set to 1, and reports state 2. Later visits keep the array and report
            // state 1.
            if(battle.stageFlags[targetStage] == null)
            {
                battle.stageFlags[targetStage] = new byte[battle.labelValues.length + 1];
                for(int i = 0; i < battle.stageFlags[targetStage].length; ++i)
                {
                    battle.stageFlags[targetStage][i] = 1;
                }
                battle.stateValue(0, 2, true);
            } else {
                battle.stateValue(0, 1, true);
            }
            // create characters
            if(battle.currentMapId != 0)
            {
                battle.mapObjects.removeAllElements();
                battle.mapDecorations.removeAllElements();
                for (int row = 0; row < BattleScreen.mapCells.length; ++row) {
                    for (int col = 0; col < BattleScreen.mapCells[row].length; ++col) {
                        // Besides the object field, each cell carries an actor field (shift
                        // mapHeader[3], layerMasks[2]) and a script field (shift mapHeader[4],
                        // layerMasks[3]). A cell with either field set creates an actor.
                        int actorId = BattleScreen.mapCells[row][col] >> BattleScreen.mapHeader[3] & BattleScreen.layerMasks[2];
                        int objectId = BattleScreen.mapCells[row][col] >> BattleScreen.mapHeader[2] & BattleScreen.layerMasks[1];
                        if (objectId > 0) {
                            int kind = battle.canvas.objectInfo[battle.objectIds[0][objectId - 1]] >> 16 & 255;
                            if (kind <= 2) {
                                spawnMapObject(kind, col, row, objectId - 1);
                            }
                        }

                        int script = BattleScreen.mapCells[row][col] >> BattleScreen.mapHeader[4] & BattleScreen.layerMasks[3];
                        if (actorId > 0 || script > 0) {
                            int info = 0;
                            short[][] frames = (short[][])null;
                            int type = 1;
                            if (actorId > 0) {
                                // The actor field is a 1-based index into the layer 1 id list. The
                                // id found replaces it and selects the info and frames.
                                actorId = battle.objectIds[1][actorId - 1];
                                info = canvas.objectInfo[actorId];
                                frames = canvas.objectFrames[actorId];
                            }

                            // Bits 4 to 9 of the info are the object type. Actors without frames,
                            // such as script-only cells, or with type 50 become type 2, and the
                            // rest become type 1.
                            if (frames == null || (info >> 4 & 63) == 50) {
                                type = 2;
                            }

                            Actor actor = new Actor(battle);
                            actor.setType(type);
                            actor.init(col, row, frames, info, script, actorId);
                            battle.actorList.addElement(actor);
                        }
                    }
                }
            }
        }

        // The renderer survives between stages unless loadLevel released it, and it is reset on
        // every call.
        if(battle.mapRenderer == null) battle.mapRenderer = new MapRenderer(battle);
        battle.mapRenderer.resetState();
        battle.refreshView();
        // Stage 0 gets a panel of menu kind 3 only when no panel exists yet, so returning to it
        // does not stack panels.
        if (battle.currentMapId == 0 && battle.panels.size() == 0)
        {
            GamePanel panel = new GamePanel(battle);
            panel.setMenuKind(3);
            battle.panels.addElement(panel);
        }
        battle.items.flags[13] = 1;
        if (battle.currentMapId != 0)
        {
        }
        return true;
    }

    /**
     * Builds a type 2 actor for a map object and centers it in its cell. With 16 by 16 cells,
     * column 3 and row 2 give the point (56, 40). Its bounds are the union of all parts of the
     * first frame of its first sequence, taken around that point.
     */
    private void spawnMapObject(int kind, int col, int row, int index) {
        Actor actor = new Actor(this.battle);
        short id = this.battle.objectIds[0][index];
        int info = this.canvas.objectInfo[id];
        short[][] frames = this.canvas.objectFrames[id];
        actor.setType(2);
        actor.init(0, 0, frames, info, 0, id);
        actor.bounds = new short[4];
        actor.values[0] = (short)(col * BattleScreen.mapHeader[10] + BattleScreen.mapHeader[10] / 2);
        actor.values[1] = (short)(row * BattleScreen.mapHeader[11] + BattleScreen.mapHeader[11] / 2);
        actor.flags[7] = 0;
        short[] firstFrame = actor.spriteFrames[0];
        this.battle.canvas.menuScreen.getFrameBounds(actor.values[0], actor.values[1], firstFrame[0], actor.bounds, -1);
        // Kind 1 or any other kind builds the actor but adds it to neither list.
        if(kind == 0) {
            this.battle.mapObjects.addElement(actor);
        } else if(kind == 2) {
            this.battle.mapDecorations.addElement(actor);
        }

    }

    /**
     * Returns the position, not the id, of the first layer 1 object whose info type (bits 4 to 9,
     * range 0 to 63) equals type, or -1 when none matches.
     */
    byte readSceneByte(int type) {
        for(int i = 0; i < this.battle.objectIds[1].length; ++i) {
            short id = this.battle.objectIds[1][i];
            if((this.canvas.objectInfo[id] >> 4 & 63) == type) {
                return (byte)i;
            }
        }
        return -1;
    }

    /**
     * Restarts auto-scroll: the offset returns to 0 and the wait count starts over.
     */
    void resetScroll() {
        this.dragOffset = 0;
        this.stuckCount = 0;
    }

    /** Auto-scrolls a list whose item count exceeds the visible count */
    public void updateScroll(int totalItems, int available_ItemCount, int savedOffset) {
        // Only lists longer than the visible count move. Calls made while the offset is 0 are
        // counted, and once the count passes 15 every call moves the text 2 pixels up. When the
        // offset passes the list height plus 10, it jumps to savedOffset. For example, lineHeight
        // 12 and 5 items give a height of 60, so the jump comes at -72, after 36 moves.
        if(totalItems > available_ItemCount) {
            if(this.dragOffset == 0) {
                ++this.stuckCount;
            }
            this.scrollThreshold = (short)(GameCanvas.lineHeight * totalItems);
            if(this.stuckCount > 15) {
                this.dragOffset -= 2;
            }
            if(this.dragOffset < -(this.scrollThreshold + 10)) {
                this.dragOffset = (short)savedOffset;
            }
        } else {
            // A list that fits is pinned at offset 0, but stuckCount is not cleared here.
            this.dragOffset = 0;
        }

    }

    /**
     * Paints the lines as a list inset 10 pixels from the left and 6 from the top, with 20 pixels
     * taken off the width and 15 off the height, highlighting canvas.scrollIndex. The clip and
     * flag parameters are not passed on.
     */
    void drawLines(Graphics g, int x, int y, int width, int height, short[] clip, String[] lines, boolean flag) {
        DialogBox.getInstance(this.battle).paintList(g, x + 10, y + 6, width - 20, height - 15, lines, this.canvas.scrollIndex, null);
    }

    /**
     * Sets menuMode 18 while drawing a centered prompt box 75 pixels tall and 160 wide, or 116
     * wide on screens narrower than 176. Text 4 is centered 15 pixels above the middle with anchor
     * 17 (HCENTER|TOP). Texts 5 and 6 sit on the bottom line at the left and right edges with
     * anchor 20 (LEFT|TOP), so the right one is shifted left by softkeyWidth.
     */
    void drawStartPrompt(Graphics g) {
        canvas.menuMode = 18;
        int w = 160;
        if (GameCanvas.screenWidth < 176) w = 116;
        int h = 75;
        canvas.textRenderer.drawBox(g, GameCanvas.screenWidth/2-w/2, GameCanvas.screenHeight/2 - h/2, w, h, 1, 0, 4);
        UiRenderer.drawTextShadow(battle.texts[4], GameCanvas.screenWidth/2, GameCanvas.screenHeight/2 -15,
                                    g, 14995073, 2626337, 1, 17);

        UiRenderer.drawTextShadow(battle.texts[5], GameCanvas.screenWidth/2-w/2+5, GameCanvas.screenHeight/2+h/2 - GameCanvas.lineHeight - 3,
                                    g, 16777215, 2626337, 1, 20);
        UiRenderer.drawTextShadow(battle.texts[6], GameCanvas.screenWidth/2+w/2-5 - canvas.softkeyWidth, GameCanvas.screenHeight/2+h/2 - GameCanvas.lineHeight - 3,
                                    g, 16777215, 2626337, 1, 20);
    }

    /**
     * Draws one module centered on (x, y), clipped to the clip rectangle and to maxX, maxY.
     * modules holds two ints per module. The first packs the image index in bits 24 to 31 and the
     * source x and y in two 12-bit fields biased by 2048. The second packs the transform in bits
     * 24 to 31 and the width and height in 12-bit fields. An x field of 2058 gives srcX 10.
     */
    void drawSprite(Graphics g, int module, int x, int y, short[] clip, int offsetX, int maxX, int maxY)
    {
        int index = module << 1;
        Image image;
        // A positive imageOverride replaces the module's own image for every module drawn.
        if(this.canvas.imageOverride > 0) {
            image = this.canvas.images[this.canvas.imageOverride];
        } else {
            image = this.canvas.images[this.canvas.modules[index] >> 24 & 255];
        }
        int srcX = (this.canvas.modules[index] >> 12 & 4095) - 2048 + offsetX;
        int srcY = (this.canvas.modules[index] & 4095) - 2048;
        int transform = this.canvas.modules[index + 1] >> 24 & 255;
        int srcW = this.canvas.modules[index + 1] >> 12 & 4095;
        int srcH = this.canvas.modules[index + 1] & 4095;
        int drawW = srcW;
        int drawH = srcH;
        if(image == null) return;
        int width = image.getWidth();
        int height = image.getHeight();
        // Transforms 1 and 3 rotate by 90 and 270 degrees, so the drawn width and height swap.
        if(transform == 1 || transform == 3) {
            drawW = srcH;
            drawH = srcW;
        }

        int drawX = x - (drawW >> 1);
        int drawY = y - (drawH >> 1);
        int left = drawX;
        int top = drawY;
        int right = drawW + left;
        int bottom = drawH + top;
        // Returns early when the sprite does not overlap the clip rectangle at all. Otherwise the
        // drawn rectangle shrinks to the overlap.
        if(clip != null) {
            short clipLeft = (short)Math.max(left, clip[0]);
            if((short)Math.min(right, clip[2]) <= clipLeft) {
                return;
            }

            short clipTop = (short)Math.max(top, clip[1]);
            if((short)Math.min(bottom, clip[3]) <= clipTop) {
                return;
            }

            if(left < clip[0]) {
                left = clip[0];
            }

            if(top < clip[1]) {
                top = clip[1];
            }

            if(right > clip[2]) {
                right = clip[2];
            }

            if(bottom > clip[3]) {
                bottom = clip[3];
            }
        }

        if(right > left && bottom > top) {
            // Besides fitting the clip, the rectangle must start left of maxX and above maxY and
            // must end right of and below 0.
            if(left < maxX && top < maxY) {
                if(right > 0 && bottom > 0) {
                    // Source coordinates outside the image are trimmed, and the drawing position
                    // is shifted by the same amount, so only real pixels are addressed.
                    if(srcX < 0) {
                        srcW += srcX;
                        drawX -= srcX;
                        srcX = 0;
                    }

                    if(srcY < 0) {
                        srcH += srcY;
                        drawY -= srcY;
                        srcY = 0;
                    }

                    if(srcX + srcW > width) {
                        srcW = width - srcX;
                    }

                    if(srcY + srcH > height) {
                        srcH = height - srcY;
                    }

                    // The clip limits output to the module rectangle while the whole image is
                    // drawn offset, so that the source region lands at drawX, drawY. Anchor 0x10|4
                    // is TOP|LEFT. The full-screen clip is restored afterwards.
                    g.setClip(left, top, right - left, bottom - top);
                    DirectGraphics directGraphics = transform == 0 ? null : DirectUtils.getDirectGraphics(g);

                    switch(transform) {
                        case 0:
                            g.drawImage(image, drawX - srcX, drawY - srcY, 0x10 | 4);
                            break;
                        case 1:
                            // For rotations and flips, the offset comes from where the source
                            // region ends up in the transformed image; for 180 degrees it is the
                            // distance from the region's far edges to the image's right and
                            // bottom. 90, 180 and 270 are rotation angles, and 8192 and 16384 are
                            // the DirectGraphics horizontal and vertical flip flags.
                            directGraphics.drawImage(image, drawX - srcY, drawY - (width - srcX - srcW), 0x10 | 4, 90);
                            break;
                        case 2:
                            directGraphics.drawImage(image, drawX - (image.getWidth() - srcX - srcW), drawY - (image.getHeight() - srcY - srcH), 0x10 | 4, 180);
                            break;
                        case 3:
                            directGraphics.drawImage(image, drawX - (height - srcY - srcH), drawY - srcX, 0x10 | 4, 270);
                            break;
                        case 4:
                            directGraphics.drawImage(image, drawX - (image.getWidth() - srcX - srcW), drawY - srcY, 0x10 | 4, 8192);
                            break;
                        case 5:
                            directGraphics.drawImage(image, drawX - srcX, drawY - (image.getHeight() - srcY - srcH), 0x10 | 4, 16384);
                            break;
                        default:
                            break;
                    }

                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }

            }
        }
    }

    /**
     * Restores a save slot. It shows a loading screen, releases the title graphics, leaves the
     * battle, then reads the first non-empty record of the store named saveName plus the slot
     * number. Fields are read in exactly the order saveGame writes them, so the two methods must
     * change together. Returns true only when startStage succeeded and every field after it was
     * read.
     */
    boolean loadGame(int slot) {
        this.canvas.textRenderer.clearCache();
        this.canvas.loadProgress = 1;
        this.canvas.loadingTipIndex = this.battle.randomInt(275, 289);
        this.canvas.drawLoadingScreen();
        this.canvas.cacheList(this.canvas.titleSprites, 2);
        this.canvas.cacheList(this.canvas.titleEffects, 2);
        this.canvas.cacheList(this.canvas.titleFrames, 2);
        this.battle.exitBattle();
        boolean loaded = false;
        try {
            this.battle.loaded = true;
            // Opening with true creates the store when the slot was never saved. An empty store
            // yields no record, and the method returns false.
            RecordStore store = RecordStore.openRecordStore(this.battle.saveName + slot, true);
            for(int id = 1; id < store.getNextRecordID(); ++id) {
                // Only the first record with data is read, and the break after it ends the scan.
                if(store.getRecordSize(id) > 0) {
                    byte[] record = store.getRecord(id);
                    if(record != null) {
                        ByteArrayInputStream bytes = new ByteArrayInputStream(record, 0, record.length);
                        DataInputStream in = new DataInputStream(bytes);
                        try {
                            this.battle.counters = (int[])GameCanvas.readArray(in, 0, 1);
                            this.battle.packedStats = this.battle.counters; this.battle.syncAliases();
                            this.canvas.savedNotes.removeAllElements();
                            // List lengths were written as single bytes and are read back signed,
                            // so each list must stay under 128 entries to load correctly.
                            byte noteCount = in.readByte();
                            for(int i = 0; i < noteCount; ++i) {
                                this.canvas.savedNotes.addElement(in.readUTF());
                            }
                            byte questCount = in.readByte();
                            this.battle.questProgress = new int[questCount][4];
                            this.battle.mapTimers = this.battle.questProgress; this.battle.syncAliases();
                            for(int i = 0; i < this.battle.questProgress.length; ++i) {
                                this.battle.questProgress[i] = (int[])GameCanvas.readArray(in, 0, 1);
                            }
                            this.battle.recordList.removeAllElements();
                            byte recordCount = in.readByte();
                            for(int i = 0; i < recordCount; ++i) {
                                int[] entry = (int[])GameCanvas.readArray(in, 0, 1);
                                this.battle.recordList.addElement(entry);
                            }
                            // partyIds and flags are read into the existing arrays, whose lengths
                            // must match those that were saved.
                            in.read(this.battle.partyIds);
                            in.read(this.battle.flags);
                            this.canvas.heroIndex = in.readByte();
                            GameCanvas.hintEnabled = in.readBoolean();
                            for(int i = 0; i < this.battle.stageFlags.length; ++i) {
                                byte length = in.readByte();
                                if(length == 0) {
                                    this.battle.stageFlags[i] = null;
                                } else {
                                    this.battle.stageFlags[i] = new byte[length];
                                    in.read(this.battle.stageFlags[i]);
                                }
                            }
                            this.battle.savedMapShown = in.readBoolean();
                            this.battle.savedLightOn = in.readBoolean();
                            this.battle.stepTotal = in.readInt();
                            this.battle.difficulty = in.readByte();
                            BattleScreen.enemyLevel = in.readByte();
                            for(int i = 0; i < this.battle.questData.length; ++i) {
                                this.battle.questData[i] = (short[])GameCanvas.readArray(in, 0, 2);
                            }
                            this.battle.loadFailed = false;
                            // The hero database is rebuilt and aliased as playerBoard before its
                            // own fields and members are read.
                            this.battle.items = new ItemDatabase(this.battle);
                            this.battle.playerBoard = this.battle.items; this.battle.syncAliases();
                            this.battle.items.readFrom(in);
                            this.battle.items.members.removeAllElements();
                            byte memberCount = in.readByte();
                            for(int i = 0; i < memberCount; ++i) {
                                PlayerData unit = new PlayerData(this.battle);
                                unit.readFrom(in);
                                this.battle.items.members.addElement(unit);
                            }
                            ItemDatabase.gold = in.readInt();
                            BattleScreen.chapter = in.readByte();
                            BattleScreen.tutorialDone = in.readBoolean();
                            BattleScreen.helpShown = in.readBoolean();
                            this.battle.items.formation = in.readByte();
                            this.battle.items.elapsedTime = in.readInt();
                            BattleScreen.lastEncounter = in.readByte();
                            BattleScreen.encounterId = in.readByte();
                            this.battle.viewMode = in.readByte();
                            this.battle.currentMapId = in.readByte();
                            byte skillCount = in.readByte();
                            this.canvas.learnedSkills.removeAllElements();
                            for(int i = 0; i < skillCount; ++i) {
                                byte[] skill = new byte[3];
                                in.read(skill);
                                this.canvas.learnedSkills.addElement(skill);
                            }
                            int markCount = in.readInt();
                            this.battle.items.itemList = new Vector(markCount);
                            for(int i = 0; i < markCount; ++i) {
                                byte[] mark = new byte[4];
                                in.read(mark);
                                this.battle.items.itemList.addElement(mark);
                            }
                            // Sixty slot rows of four bytes each, matching saveGame's loop over
                            // itemSlots.
                            this.battle.items.itemSlots = new byte[60][4];
                            for(int i = 0; i < this.battle.items.itemSlots.length; ++i) {
                                in.read(this.battle.items.itemSlots[i]);
                            }
                            // The stage is loaded with x -1, which keeps the hero position just
                            // read, and as a world map, so no actors are created from the grid.
                            // loadLevel emptied actorList, so each saved actor read below lands at
                            // index i.
                            if(startStage(this.battle.currentMapId, -1, -1, 0, true)) {
                                short actorCount = in.readShort();
                                for(int i = 0; i < actorCount; ++i) {
                                    Actor actor = new Actor(this.battle);
                                    this.battle.actorList.addElement(actor);
                                    ((Actor)this.battle.actorList.elementAt(i)).readFrom(in);
                                    // Actors with a sprite id of 0 or more take their frames from
                                    // canvas.objectFrames and are resynced.
                                    if(((Actor)this.battle.actorList.elementAt(i)).spriteId >= 0) {
                                        ((Actor)this.battle.actorList.elementAt(i)).spriteFrames = this.canvas.objectFrames[((Actor)this.battle.actorList.elementAt(i)).spriteId];
                                        ((Actor)this.battle.actorList.elementAt(i)).sync();
                                    }
                                }
                                this.canvas.lightMode = in.readByte();
                                this.canvas.lightLevel = in.readByte();
                                // Lighting is first set to mode -1 and level 0, then to the saved
                                // values.
                                this.canvas.setLighting(-1, 0);
                                this.canvas.setLighting(this.canvas.lightMode, this.canvas.lightLevel);
                                int savedState = in.readInt();
                                short[] pixel = new short[2];
                                // The camera targets the tile in front of the hero. That tile is
                                // the hero's position from flags 0 and 1 plus the directionOffsets
                                // row for its facing in flags 9, converted to screen pixels.
                                int tileX = this.battle.items.flags[0] + BattleScreen.directionOffsets[this.battle.items.flags[9]][0];
                                int tileY = this.battle.items.flags[1] + BattleScreen.directionOffsets[this.battle.items.flags[9]][1];
                                this.battle.toScreenPos(tileX, tileY, pixel);
                                this.battle.cameraX = pixel[0];
                                this.battle.cameraY = pixel[1];
                                this.battle.updateView(this.battle.cameraX, this.battle.cameraY, false, true);
                                // The sorted draw list is rebuilt with the hero first and then
                                // every actor, and the saved state value is reapplied last.
                                this.battle.unitList.removeAllElements();
                                this.battle.addToSortedList(this.battle.items);
                                for(int i = 0; i < this.battle.actorList.size(); ++i) {
                                    this.battle.addToSortedList((Actor)this.battle.actorList.elementAt(i));
                                }
                                this.battle.stateValue(0, savedState, true);
                                loaded = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        in.close();
                        break;
                    }
                }
            }
            store.closeRecordStore();
            return loaded;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loaded;
    }

    /**
     * Writes the whole game into the slot's record store as one byte array. A write error is
     * printed, and whatever bytes were written so far are still stored. Only a failure while
     * opening the store or putting the record leaves the result false. Field order must match
     * loadGame exactly.
     */
    boolean saveGame(int slot) {
        this.canvas.clearMenu();
        boolean saved = false;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            try {
                GameCanvas.writeArray(out, this.battle.counters, 1);
                out.writeByte(this.canvas.savedNotes.size());
                for(int i = 0; i < this.canvas.savedNotes.size(); ++i) {
                    out.writeUTF((String)this.canvas.savedNotes.elementAt(i));
                }
                out.writeByte(this.battle.questProgress.length);
                for(int i = 0; i < this.battle.questProgress.length; ++i) {
                    GameCanvas.writeArray(out, this.battle.questProgress[i], 1);
                }
                out.writeByte(this.battle.recordList.size());
                for(int i = 0; i < this.battle.recordList.size(); ++i) {
                    GameCanvas.writeArray(out, (int[])this.battle.recordList.elementAt(i), 1);
                }
                out.write(this.battle.partyIds);
                out.write(this.battle.flags);
                out.writeByte(this.canvas.heroIndex);
                out.writeBoolean(GameCanvas.hintEnabled);
                for(int i = 0; i < this.battle.stageFlags.length; ++i) {
                    if(this.battle.stageFlags[i] == null) {
                        out.writeByte(0);
                    } else {
                        out.writeByte(this.battle.stageFlags[i].length);
                        out.write(this.battle.stageFlags[i]);
                    }
                }
                // The live map visibility and light flags are copied into their saved fields
                // before being written. startStage then restores these same values when a later
                // nonzero stage is entered.
                this.battle.savedMapShown = this.battle.mapVisible;
                this.battle.savedLightOn = this.battle.effectsOn;
                out.writeBoolean(this.battle.savedMapShown);
                out.writeBoolean(this.battle.savedLightOn);
                out.writeInt(this.battle.stepTotal);
                out.writeByte(this.battle.difficulty);
                out.writeByte(BattleScreen.enemyLevel);
                for(int i = 0; i < this.battle.questData.length; ++i) {
                    GameCanvas.writeArray(out, this.battle.questData[i], 2);
                }
                // The hero's moveTo is called with its facing from flags 9 and two zeros before
                // its data is written.
                this.battle.items.moveTo(this.battle.items.flags[9], 0, 0);
                this.battle.items.writeTo(out);
                out.writeByte(this.battle.items.members.size());
                for(int i = 0; i < this.battle.items.members.size(); ++i) {
                    ((PlayerData)this.battle.items.members.elementAt(i)).writeTo(out);
                }
                out.writeInt(ItemDatabase.gold);
                out.writeByte(BattleScreen.chapter);
                out.writeBoolean(BattleScreen.tutorialDone);
                out.writeBoolean(BattleScreen.helpShown);
                out.writeByte(this.battle.items.formation);
                out.writeInt(this.battle.items.elapsedTime);
                out.writeByte(BattleScreen.lastEncounter);
                out.writeByte(BattleScreen.encounterId);
                out.writeByte(this.battle.viewMode);
                out.writeByte(this.battle.currentMapId);
                out.writeByte(this.canvas.learnedSkills.size());
                for(int i = 0; i < this.canvas.learnedSkills.size(); ++i) {
                    out.write((byte[])this.canvas.learnedSkills.elementAt(i));
                }
                out.writeInt(this.battle.items.itemList.size());
                for(int i = 0; i < this.battle.items.itemList.size(); ++i) {
                    out.write((byte[])this.battle.items.itemList.elementAt(i));
                }
                for(int i = 0; i < this.battle.items.itemSlots.length; ++i) {
                    out.write(this.battle.items.itemSlots[i]);
                }
                out.writeShort(this.battle.actorList.size());
                for(int i = 0; i < this.battle.actorList.size(); ++i) {
                    ((Actor)this.battle.actorList.elementAt(i)).writeTo(out);
                }
                out.writeByte(this.canvas.lightMode);
                out.writeByte(this.canvas.lightLevel);
                out.writeInt(this.battle.stateValue(0, 0, false));
                // Slot s writes saveSlotNames[s + 1], so slot 1 writes index 2. The entry is
                // cleared first and then set to fixed text followed by the first party member's
                // level from flags[5].
                BattleScreen.saveSlotNames[2 + slot - 1] = "";
                String label = "\u8bb0\u5f55 \u4eba\u7269\uff1a" + ((PlayerData)this.battle.items.members.elementAt(0)).flags[5] + "\u7ea7";
                BattleScreen.saveSlotNames[2 + slot - 1] = label;
            } catch (Exception e) {
                e.printStackTrace();
            }
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(this.battle.saveName + slot, true);
            try {
                // The finally block closes the store even when putRecord throws, and the exception
                // then skips saved = true.
                UiRenderer.putRecord(store, data);
            } finally {
                store.closeRecordStore();
            }
            saved = true;
        } catch (Exception e) {}
        return saved;
    }

    /**
     * Draws text as a popup, one character per part of the current animation frame. anim must hold
     * the frame sequence at index 1, and tick modulo its length picks the frame, so the ticks
     * cycle through it. Characters beyond the part count are not drawn.
     */
    void drawPopupText(Graphics g, Vector anim, int x, int y, int tick, String text, short[] clip) {
        if(anim.size() < 2) {
            return;
        }
        short[] sequence = (short[])anim.elementAt(1);
        int step = tick % sequence.length;
        int[] frameIds = {sequence[step]};
        int[] parts = this.canvas.frames[frameIds[0]];
        if(parts.length <= 0) {
            return;
        }
        // one frame part per character of the text
        for(int i = 0; i < parts.length && i < text.length(); ++i) {
            // Frame parts pack the module index in bits 20 to 30 and the x and y offsets in two
            // 10-bit fields biased by 512. An x field of 522 moves the character 10 pixels right.
            int module = parts[i] >> 20 & 0x7ff;
            int dx = (parts[i] >> 10 & 0x3ff) - 512;
            int dy = (parts[i] & 0x3ff) - 512;
            int moduleIndex = module << 1;
            int charWidth = this.canvas.modules[moduleIndex + 1] >> 12 & 0xfff;
            int style = 0;
            // Characters whose module comes from image 0 use style 1, and the rest use style 0.
            if((this.canvas.modules[moduleIndex] >> 24 & 0xff) == 0) {
                style = 1;
            }
            // Each character is shifted left by half the text's total width plus 7; two characters
            // 8 pixels wide shift by 8 + 7 = 15.
            drawDigits(g, x + dx - charWidth * text.length() / 2 - 7, y + dy, "" + text.charAt(i), false, clip, style, charWidth);
        }
    }

    /**
     * Draws digits and a few symbols from animList frames, one glyph per charWidth. Digits map to
     * glyphs 0 to 9, '+', '-', '*', '%' and '/' to 10 to 14, and three CJK characters to 15 to 17.
     * Any other character whose code minus 48 falls in 0 to 17 is drawn as that glyph, and the
     * rest only advance x. Centered text starts half its width left of x.
     */
    protected void drawDigits(Graphics g, int x, int y, String text, boolean centered, short[] clip, int style, int charWidth) {
        if(centered) {
            x -= text.length() * charWidth / 2;
        }
        for(int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            int glyph = ch - 48;
            switch(ch) {
                case '%':
                    glyph = 13;
                    break;
                case '*':
                    glyph = 12;
                    break;
                case '+':
                    glyph = 10;
                    break;
                case '-':
                    glyph = 11;
                    break;
                case '/':
                    glyph = 14;
                    break;
                case '\u4e2d':
                    glyph = 17;
                    break;
                case '\u547d':
                    glyph = 16;
                    break;
                case '\u672a':
                    glyph = 15;
                    break;
                default:
                    break;
            }
            if(glyph >= 0 && glyph <= 17) {
                this.canvas.drawFrame(g, this.canvas.animList, x, y, style, glyph, null);
                x += charWidth;
            } else {
                x += charWidth;
            }
        }
    }

    /**
     * Returns the width and height of one frame part, or of the whole frame when part is negative.
     * A null sequence falls back to element 1 of anim. Returns null when that element is missing,
     * the frame has no parts, or part exceeds the last index.
     */
    short[] measureFrame(short[] sequence, Vector anim, int x, int y, int tick, int part) {
        short[] bounds = {0, 0, 0, 0};
        if(sequence == null) {
            if(anim.size() < 2) {
                return null;
            }
            sequence = (short[])anim.elementAt(1);
        }
        int step = tick % sequence.length;
        int[] frameIds = {sequence[step]};
        int[] parts = this.canvas.frames[frameIds[0]];
        if(parts.length <= 0) {
            return null;
        }
        if(part > parts.length - 1) {
            return null;
        }
        getFrameBounds(x, y, frameIds[0], bounds, part); // the union of the selected parts
        // Bounds from (45, 37) to (55, 44) give {10, 7}. When no selected part has a non-negative
        // value, bounds stays at zeros and {0, 0} is returned.
        return new short[]{(short)(bounds[2] - bounds[0]), (short)(bounds[3] - bounds[1])};
    }

    /**
     * Writes the rectangle left, top, right, bottom of a module centered on (x, y). A 10 by 7
     * module at (50, 40) gives {45, 37, 55, 44}.
     */
    void getModuleBounds(int x, int y, int module, short[] out) {
        int index = module << 1;
        int width = this.canvas.modules[index + 1] >> 12 & 0xfff;
        int height = this.canvas.modules[index + 1] & 0xfff;
        out[0] = (short)(x - (width >> 1));
        out[1] = (short)(y - (height >> 1));
        out[2] = (short)(out[0] + width);
        out[3] = (short)(out[1] + height);
    }

    /**
     * Parts with a negative value are skipped. The first selected part writes out directly and
     * later ones widen it, so out keeps the caller's values when no part is selected. Any negative
     * part argument selects every part.
     */
    void getFrameBounds(int x, int y, int frame, short[] out, int part) {
        short[] partBounds = {0, 0, 0, 0};
        int found = 0;
        int[] parts = this.canvas.frames[frame];
        if(parts.length <= 0) {
            return;
        }
        // union of the bounds of all selected parts
        for(int i = 0; i < parts.length; ++i) {
            if((part < 0 || i == part) && parts[i] >= 0) {
                int module = parts[i] >> 20 & 0x7ff;
                int dx = (parts[i] >> 10 & 0x3ff) - 512;
                int dy = (parts[i] & 0x3ff) - 512;
                if(found == 0) {
                    getModuleBounds(x + dx, y + dy, module, out);
                    found = 1;
                } else {
                    getModuleBounds(x + dx, y + dy, module, partBounds);
                    if(out[0] > partBounds[0]) {
                        out[0] = partBounds[0];
                    }
                    if(out[1] > partBounds[1]) {
                        out[1] = partBounds[1];
                    }
                    if(out[2] < partBounds[2]) {
                        out[2] = partBounds[2];
                    }
                    if(out[3] < partBounds[3]) {
                        out[3] = partBounds[3];
                    }
                }
            }
        }
    }

    /**
     * In mode 0, draws the absolute value of value digit by digit, zero-padded to minDigits. Other
     * modes draw a single frame whose index is value. The sign is never drawn.
     */
    void drawNumber(Graphics g, Vector anim, int mode, int spacing, int value, int x, int y, int style, int align, int minDigits, short[] clip) {
        int number = value;
        int digitCount = 1;
        int abs = Math.abs(number);
        if(mode == 0) {
            int limit = 10;
            // Counts digits by raising a power-of-ten limit at most eight times, so at most nine
            // digits are produced. For 4567 the limit passes 10, 100 and 1000, giving four digits.
            // With minDigits 6 the array gets two leading zeros, giving 004567.
            for(int i = 0; i < 8 && abs >= limit; ++i) {
                if(limit >= 10) {
                    limit *= 10;
                }
                ++digitCount;
            }
            if(minDigits > digitCount) {
                digitCount = minDigits;
            }
            int[] digits = new int[digitCount];
            for(int i = digits.length - 1; i >= 0; --i) {
                digits[i] = abs % 10;
                abs /= 10;
            }
            // Align 0 draws left to right starting at x. Otherwise the number ends at x, with
            // digit i at x - (spacing + 1) * (count - i); three digits with spacing 5 land at x -
            // 18, x - 12 and x - 6.
            if(align == 0) {
                for(int i = 0; i < digits.length; ++i) {
                    this.canvas.drawFrame(g, anim, x + (spacing + 1) * i, y, style, digits[i], clip);
                }
            } else {
                for(int i = 0; i < digits.length; ++i) {
                    this.canvas.drawFrame(g, anim, x - (spacing + 1) * (digits.length - i), y, style, digits[i], clip);
                }
            }
        } else {
            this.canvas.drawFrame(g, anim, x, y, style, value, clip);
        }
    }

    /**
     * Restarts the animation of every party member that has sprite frames, then refreshes the
     * first panel with argument 1; that panel must be a CommandMenu. Enemies are reset too unless
     * includeEnemies is 0.
     */
    void refreshUnits(int includeEnemies) {
        for(int i = 0; i < this.battle.items.members.size(); ++i) {
            if(((PlayerData)this.battle.items.members.elementAt(i)).spriteFrames != null) {
                ((PlayerData)this.battle.items.members.elementAt(i)).resetAnimation();
            }
        }
        ((CommandMenu)this.battle.panels.elementAt(0)).refreshMenu(1);
        if(includeEnemies == 0) {
            return;
        }
        for(int i = 0; i < this.battle.enemies.members.size(); ++i) {
            if(((PlayerData)this.battle.enemies.members.elementAt(i)).spriteFrames != null) {
                ((PlayerData)this.battle.enemies.members.elementAt(i)).resetAnimation();
            }
        }
    }

    /**
     * Builds a unit from unitTable row id, raises it to the given level and appends it to target.
     * position goes into values[12], which getUnit matches on. Ids of 9 and below also take the
     * first zero party id slot. With no zero slot the id is not added, and nothing prevents the
     * same id appearing twice.
     */
    void createUnit(Vector target, int id, int level, int elite, int ally, boolean flag, int position) {
        if(id <= 9) {
            for(int i = 0; i < this.battle.partyIds.length; ++i) {
                if(this.battle.partyIds[i] == 0) {
                    this.battle.partyIds[i] = (byte)id;
                    break;
                }
            }
        }
        PlayerData unit = new PlayerData(this.battle);
        unit.elite = elite != 0;
        unit.boss = ally != 0;
        String[] name = {""};
        GameCanvas.lookupField(this.battle.canvas.unitTable, id, 0, 0, name, false);
        if(!unit.elite) {
            unit.label = name[0];
        } else if(id <= 21) {
            unit.label = this.canvas.textRenderer.getLineOf(this.canvas.strings[4], 18 + id - 10);
        } else {
            unit.label = name[0];
        }
        unit.flags[20] = (byte)id;
        // Units start at level 1. Table columns 1, 16, 15, 14 and 17 fill the listed flags and
        // values before parseTables runs.
        unit.flags[5] = 1;
        unit.flags[23] = (byte)GameCanvas.lookupField(this.battle.canvas.unitTable, id, 1, 0, null, false);
        unit.flags[37] = (byte)GameCanvas.lookupField(this.battle.canvas.unitTable, id, 16, 0, null, false);
        unit.flags[58] = (byte)GameCanvas.lookupField(this.battle.canvas.unitTable, id, 15, 0, null, false);
        unit.flags[59] = (byte)GameCanvas.lookupField(this.battle.canvas.unitTable, id, 14, 0, null, false);
        unit.values[14] = (short)GameCanvas.lookupField(this.battle.canvas.unitTable, id, 17, 0, null, false);
        unit.values[12] = (short)position;
        unit.parseTables();
        String[] skills = {""};
        GameCanvas.lookupField(this.battle.canvas.unitTable, id, 10, 0, skills, false);
        byte skillCount = 0;
        // Column 10 lists skill ids separated by '/', and each one is placed in the first free
        // grid row from row 0. flags[42] ends up as the number of ids parsed, or 0 when the column
        // is empty.
        if(!skills[0].equals("")) {
            String[] skillIds = UiRenderer.split(skills[0], '/');
            unit.flags[42] = (byte)skillIds.length;
            for(int i = 0; i < skillIds.length; ++i) {
                byte skill = (byte)Integer.parseInt(skillIds[i]);
                fillUnitEntry(unit.grid, skill, (byte)0, -1);
                skillCount++;
            }
        }
        unit.flags[42] = skillCount;
        unit.refreshStats(id);
        // Current vitals start at their maxima.
        unit.vitals[0] = unit.vitals[2];
        unit.vitals[1] = unit.vitals[3];
        unit.experience[0] = 0;
        unit.experience[1] = this.battle.expForLevel(unit.flags[5], unit.values[14]);
        // raise the new unit up to the requested level
        for(; level > 1; --level) {
            unit.experience[0] = unit.experience[1];
            unit.levelUp();
        }
        target.addElement(unit);
    }

    /**
     * Draws labels[index + 1] centered on x. The unused and clip parameters are not read.
     */
    void drawLabel(Graphics g, int x, int y, int index, int unused, short[] clip) {
        String label = this.battle.labels[index + 1];
        int left = x - GameCanvas.font.stringWidth(this.battle.labels[index + 1]) / 2;
        this.canvas.textRenderer.drawGradientText(label, left, y, g, 0, 3, 20, true, -1);
    }

    /**
     * Queues a scrolling text entry as 14 ints: x and y, margin, speed, style, anchor, text id,
     * width, left edge, then either the clip rectangle in 9 to 12 or -1 in 9 when there is none,
     * and finally kind in 13.
     */
    void addAnimation(int kind, int x, int y, int left, int margin, int speed, int style, int anchor, int textId, int width, short[] clip) {
        int[] entry = new int[14];
        entry[0] = x;
        entry[1] = y;
        entry[2] = margin;
        entry[3] = speed;
        entry[4] = style;
        entry[5] = anchor;
        entry[6] = textId;
        entry[7] = width;
        entry[8] = left;
        if(clip != null) {
            entry[9] = clip[0];
            entry[10] = clip[1];
            entry[11] = clip[2];
            entry[12] = clip[3];
        } else {
            entry[9] = -1;
        }
        entry[13] = kind;
        this.pendingAnims.addElement(entry);
    }

    /**
     * Moves each entry by its speed and wraps it around its area from left to left + width,
     * widened by margin on both sides. With left 10, width 100, margin 20 and speed -2, an entry
     * reaching -10 or less jumps to 130. Moving right, an entry reaching 130 jumps to -10. A speed
     * of 0 is handled by the rightward test.
     */
    void updateAnimations() {
        if(this.pendingAnims.size() == 0) {
            return;
        }
        // move each entry and wrap it around when it leaves its area
        for(int i = 0; i < this.pendingAnims.size(); ++i) {
            int[] entry = (int[])this.pendingAnims.elementAt(i);
            entry[0] += entry[3];
            if(entry[3] < 0) {
                if(entry[0] <= entry[8] - entry[2]) {
                    entry[0] = entry[8] + entry[7] + entry[2];
                }
            } else if(entry[0] >= entry[8] + entry[7] + entry[2]) {
                entry[0] = entry[8] - entry[2];
            }
        }
    }

    void clearScrollingTexts() {
        this.dirty = true;
        this.pendingAnims.removeAllElements();
    }

    /**
     * Returns the item in the grid row to the inventory, passing 3 as the second argument, count 1
     * and the row's byte 1. The row is then replaced by a new zeroed 22-byte array.
     */
    public void clearUnitSlot(PlayerData unit, int slot)
    {
        this.battle.items.addItem(unit.grid[slot][0], 3, 1, unit.grid[slot][1]);
        unit.grid[slot] = null;
        unit.grid[slot] = new byte[22];
    }

    /**
     * Writes an entry into the first grid row, at or after slot, whose byte 0 is 0 or less; a
     * negative slot starts at 0. Bytes 2 to 6 come from equipment columns 3, 5, 6, 7 and 2. Byte
     * 21 is set when the type byte is 8 to 11, and byte 12 finally takes column 10. When no row is
     * free nothing is written.
     */
    public void fillUnitEntry(byte[][] grid_entry, byte unit_code, byte unit_colorspec, int slot)
    {
        if(slot < 0) {
            slot = 0;
        }

        for(int i = slot; i < grid_entry.length; ++i) {
            if(grid_entry[i][0] <= 0) {
                if(unit_code != 0) {
                    grid_entry[i][0] = unit_code;
                    grid_entry[i][1] = unit_colorspec;
                    grid_entry[i][2] = (byte)GameCanvas.lookupField(this.battle.canvas.equipTable, unit_code, 3, 0, null, false);
                    grid_entry[i][3] = (byte)GameCanvas.lookupField(this.battle.canvas.equipTable, unit_code, 5, 0, null, false);
                    grid_entry[i][4] = (byte)GameCanvas.lookupField(this.battle.canvas.equipTable, unit_code, 6, 0, null, false);
                    grid_entry[i][5] = (byte)GameCanvas.lookupField(this.battle.canvas.equipTable, unit_code, 7, 0, null, false);
                    grid_entry[i][6] = (byte)GameCanvas.lookupField(this.battle.canvas.equipTable, unit_code, 2, 0, null, false);
                    if(grid_entry[i][2] >= 8 && grid_entry[i][2] <= 11) {
                        grid_entry[i][21] = (byte)1;
                    }
                    // Column 4 of the equipment row selects an effect row whose column 1 is a
                    // '/'-separated list.
                    byte effectId = (byte)GameCanvas.lookupField(this.battle.canvas.equipTable, unit_code, 4, 0, null, false);
                    String[] effect = new String[]{""};
                    GameCanvas.lookupField(this.battle.canvas.effectTable, effectId, 1, 0, effect, false);
                    if(!effect[0].equals("")) {
                        String[] parts = UiRenderer.split(effect[0], '/');

                        try {
                            // A first part that is a plain number goes to byte 9. If parsing
                            // fails, the part is read as four '%'-separated numbers into bytes 9,
                            // 16, 17 and 19, as in "3%4%5%6".
                            grid_entry[i][9] = (byte)Integer.parseInt(parts[0]);
                        } catch (Exception e) {
                            e.printStackTrace();
                            String[] values = UiRenderer.split(parts[0], '%');
                            grid_entry[i][9] = (byte)Integer.parseInt(values[0]);
                            grid_entry[i][16] = (byte)Integer.parseInt(values[1]);
                            grid_entry[i][17] = (byte)Integer.parseInt(values[2]);
                            grid_entry[i][19] = (byte)Integer.parseInt(values[3]);
                        }

                        int entryIndex = 0;

                        // Each later part holds three '%'-separated numbers, stored from byte 10
                        // in steps of three: the first in 10 to 12, the second in 13 to 15 and the
                        // third in 16 to 18.
                        for(int k = 1; k < parts.length; ++k) {
                            String[] values = UiRenderer.split(parts[k], '%');
                            grid_entry[i][10 + entryIndex * 3] = (byte)Integer.parseInt(values[0]);
                            grid_entry[i][10 + entryIndex * 3 + 1] = (byte)Integer.parseInt(values[1]);
                            grid_entry[i][10 + entryIndex * 3 + 2] = (byte)Integer.parseInt(values[2]);
                            ++entryIndex;
                        }
                    }
                    // Written after the effect parts, so it replaces the third number of the first
                    // extra part.
                    grid_entry[i][12] = (byte)GameCanvas.lookupField(this.battle.canvas.equipTable, unit_code, 10, 0, null, false);
                    return;
                }
                grid_entry[i][0] = 126;
            }
        }
    }

    /**
     * Returns the first member whose values[12], the position set by createUnit, equals tile, or
     * null.
     */
    protected PlayerData getUnit(int tile, ItemDatabase database)
    {
        for(int i = 0; i < database.members.size(); ++i) {
            if(((PlayerData)database.members.elementAt(i)).values[12] == tile) {
                return (PlayerData)database.members.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Returns the first member whose id in flags[20] equals id, or null.
     */
    protected PlayerData getUnitById(int id, ItemDatabase database)
    {
        for(int i = 0; i < database.members.size(); ++i) {
            if(((PlayerData)database.members.elementAt(i)).flags[20] == id) {
                return (PlayerData)database.members.elementAt(i);
            }
        }

        return null;
    }

    /**
     * Lists the skill rows of one type whose requirement is at or just above the given level, as
     * three-byte entries (row, column 9, type). For type 0, a level of 65 or more is treated as
     * 60.
     */
    public Vector collectUnitsOfType(byte level, int type) {
        Vector result = new Vector();
        int[][] levels = new int[4][2];
        if(type == 0 && level >= 65) {
            level = 60;
        }
        // per tier: highest required level reached and the next one above it
        for(int row = 1; row < this.canvas.skillTable.size() / 2 - 1; ++row) {
            // For each tier (column 2, which must be 0 to 3), the first pass records the last
            // requirement at or below the level in table order and the first requirement above it.
            // Tier 1 rows requiring 5, 10 and 15 at level 12 record 10 and 15, so both of those
            // rows are returned. Rows 1 to size()/2 - 2 are scanned.
            int required = GameCanvas.lookupField(this.battle.canvas.skillTable, row, 3, 0, null, false);
            int tier = GameCanvas.lookupField(this.battle.canvas.skillTable, row, 2, 0, null, false);
            if(type == GameCanvas.lookupField(this.battle.canvas.skillTable, row, 1, 0, null, false)) {
                if(required <= level) {
                    levels[tier][0] = required;
                }

                if(required > level && levels[tier][1] == 0) {
                    levels[tier][1] = required;
                }
            }
        }

        for(int row = 1; row < this.canvas.skillTable.size() / 2 - 1; ++row) {
            int required = GameCanvas.lookupField(this.battle.canvas.skillTable, row, 3, 0, null, false);
            int tier = GameCanvas.lookupField(this.battle.canvas.skillTable, row, 2, 0, null, false);
            GameCanvas.lookupField(this.battle.canvas.skillTable, row, 13, 0, null, false);
            if(type == GameCanvas.lookupField(this.battle.canvas.skillTable, row, 1, 0, null, false) && (required == levels[tier][0] || required == levels[tier][1])) {
                byte[] entry = new byte[3];
                entry[0] = (byte)row;
                entry[1] = (byte)GameCanvas.lookupField(this.canvas.skillTable, row, 9, 0, null, false);
                entry[2] = (byte)GameCanvas.lookupField(this.canvas.skillTable, row, 1, 0, null, false);
                result.addElement(entry);
            }
        }
        return result;
    }

    // ---- the names other classes call these methods by (one-line delegates) ----

    PlayerData createEntity(int tile, ItemDatabase database) {
        // Same lookup as getUnit: matches the position stored in values[12].
        return getUnit(tile, database);
    }

    PlayerData getEntityByIndex(int id, ItemDatabase database) {
        // Same lookup as getUnitById: matches the id stored in flags[20].
        return getUnitById(id, database);
    }

    void redraw() {
        // Only resets the scroll offset and wait count; nothing is painted.
        resetScroll();
    }
}
