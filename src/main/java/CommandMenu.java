/*
 * Runs the menus of a battle screen and turns key codes into purchases, sales, equipment changes,
 * stat items, slot swaps, a paid random draw, battle orders and the post-battle reward summary.
 * handleKey routes each key by menuKind, which setMenuKind sets, to handleSelectKey (1),
 * processInput (2) or tickAndHandleKey (3). Each of those switches on a mode or game.screenMode
 * value and moves to the next one by rebuilding the shared items list. Most list screens share the
 * static items Vector, with index as the selected row, cursorByte as the first visible row and
 * visibleRows as the window height, which scrollList keeps in step. The saved*, stored* and memo*
 * fields remember where to return when the back key (-7) rebuilds an earlier list, and setMenuKind
 * must run before keys are handled because menuKind 0 makes handleKey ignore input.
 */
import java.util.Vector;

public class CommandMenu {
    /**
     * Both references are static, so each new menu's constructor replaces them for every instance,
     * and all methods reach the battle state and canvas through them.
     */
    protected static BattleScreen game;
    protected static GameCanvas screen;
    /**
     * Short label shown for the current target or item. The setStatusFor* methods and
     * setStatusFromBytes set it, and it is cleared when a menu is backed out of or an order
     * finishes.
     */
    static String statusText = "";
    /**
     * Set to 7 after handleSelectKey handles a key, to 2 at the start of processInput, and back to
     * -1 by exitMenu.
     */
    protected static byte activeMode = -1;
    /**
     * saveGame checks this flag and refuses the action with a message when it is false;
     * startBattle sets it back to true.
     */
    protected static boolean active = true;

    protected static final int[] colors = {
            0xfa17ff,
            0xfa4cff,
            0xfa68ff,
            0xfb88ff,
            0xfdacff,
    };
    /**
     * Set by beginRound when its rollChance(15) succeeds; on that path the collected drop rewards
     * are not added to the inventory.
     */
    protected static boolean extraGranted = false;
    protected int cursor = 0;
    protected int cooldown = 0;
    protected int counter = 0;
    protected int phase = 0;
    protected boolean flag = false;
    protected byte scrollSteps = 0;
    protected byte animFrame = 0;

    protected static byte padding = 9;
    protected byte margin = 8;

    protected static byte spacing = 15;
    int pending = 0;
    protected byte keyRepeat = 0;

    protected static byte level = 5;
    protected static short pageIndex = 0;
    protected byte depth = 0;
    protected byte subMode = 0;
    protected static byte mode = 0;
    protected byte step = 0;
    protected byte previousMode = 0;
    protected byte ticks = 0;
    protected byte savedOffset = 0;

    protected byte selectedId = 0;
    protected byte swapIndex = 0;
    protected byte savedCursor = 0;
    protected byte savedPage = 0;
    protected byte savedPos = 0;
    protected byte savedIndex = 0;
    protected byte memoCursor = 0;
    protected byte memoIndex = 0;
    //字符串类型
    Vector menuLabels = new Vector();
    Vector statusEffects = new Vector();
    protected byte tempIndex = 0;
    //布尔
    protected boolean changed = false;

    protected byte extra = 0;
    protected byte modeFlag = 1;
    /**
     * buffer and selections name the same array.
     */
    protected static byte[] buffer = new byte[10];
    protected static byte[] selections = buffer;
    protected final short[] tileIds = {0, 0, 0, 0x005c, 0x005d, 0, 0x00cb, 0x00cc};
    /**
     * items and entryList start as the same Vector, and populateMenu reassigns both together when
     * it takes a list from collectUnitsOfType. Every scroll and confirm handler reads items; its
     * elements are byte arrays whose [0] holds an id, except in buildMenuEntries, where each
     * element is a Vector holding a one-byte id array and a label.
     */
    protected static Vector items = new Vector();
    protected static Vector entryList = items;
    protected Vector history = new Vector();
    protected Vector targets = new Vector();
    /**
     * Replaced with a fresh three-byte array by resetState.
     */
    protected byte[] slots;
    /**
     * First visible row of the current list; scrollList keeps the selected index between
     * cursorByte and cursorByte + visibleRows - 1.
     */
    protected byte cursorByte;
    /**
     * Number of rows the current list shows at once. Each list builder sets it, often as usable
     * height divided by row height plus a gap.
     */
    protected short visibleRows;
    /**
     * Selected row in items, or in targets while mode 2 scrolls the army list.
     */
    protected short index;
    //整型
    protected static int gridLeft = 0;
    protected static int gridTop = 0;
    protected static int gridRight = 0;
    protected static int subResult = 0;
    protected static int choiceCount = 0;
    protected static int bonusPoints = 0;
    protected static int lastTick = 0;
    protected static int hintX = 0;
    protected static int hintY = 0;
    protected static int titleY = 0;
    protected static int columnWidth = 0;
    protected static int usableHeight = 0;
    protected static int panelX = 0;
    protected static int panelY = 0;
    protected static int panelWidth = 0;
    protected static int panelHeight = 0;
    protected static int menuX = 0;
    protected static int menuY = 0;
    protected static int menuWidth = 0;
    protected static int menuHeight = 0;
    protected static int scrollOffset = 0;
    protected static int scrollLimit = 0;
    protected static int rowSpacing = 0;
    protected static int dialogX = 0;
    protected static int textTable = 0;
    protected static int infoX = 0;
    protected static int gapY = 0;
    protected static int itemTable = 0;
    protected static int forceRedraw = 0;
    protected static int titleHeight = 21;
    protected static int footerHeight = 30;
    //boolean类型
    boolean dirty = false;
    //字节型
    byte choiceIndex = 0;
    byte targetId = 0;
    byte rowIndex = 0;
    //int类型
    int extraCount = 0;
    byte storedId = 0;
    byte storedRow = 0;
    byte storedCursor = 0;
    short storedIndex = 0;
    protected byte ticksPerStep = 2;
    /**
     * Set by setMenuKind(3) from the screen width and height.
     */
    protected byte itemsPerRow = 4;
    protected byte rowHeightPx = 20;

    protected static final byte[][] moveOffsets = {
            {0, 0},
            {0, -17},
            {17, 0},
            {0, 17},
            {-17, 0},
            {0, -34}
    };

    protected byte startMode = 1;
    protected byte maxSlots = 5;
    protected byte partyLimit = 4;
    protected byte columnCount = 5;
    protected byte lineHeight = 18;
    protected byte pixelBase = 48;
    protected byte rankHint = 0;
    protected byte backRank = 0;
    protected byte pendingRank = 0;
    protected byte lastRank = 0;
    protected byte spareRank = 0;
    /**
     * Separate from game.damage. Cleared when command menus open or a won battle is processed, and
     * set to the screen width in beginRound.
     */
    protected short damage = 0;
    /**
     * Which unit.counts entry a stat item in mode 15 raises. It is 0 or 1 for growth type 4 items
     * and the item's sub type itself for type 7; values of 2 or more switch to a random amount.
     */
    protected byte targetSide = 0;
    protected int[] rowColors = {0xD42B11, 0xE34D07, 0xF27F0C, 0xFFCD1F, 0xF27F0C, 0xE34D07};
    /**
     * Gold earned from the last battle. beginRound computes and grants it, and screenMode 15
     * grants it once more.
     */
    protected int totalGold = 0;
    /**
     * Up to ten reward rows of {kind, id, count}, where a count of 0 marks a free row. kind picks
     * the name table in buildSummaryText and is passed to applyChange as the category.
     */
    protected byte[][] rewards = new byte[10][3];
    protected String titleText = "";
    protected String statusLine = "";
    protected static short turnCount = 0;
    protected short queuedIndex = 0;
    protected boolean confirmed = false;

    protected byte currentTile = 0;
    /**
     * Remembers which shortcut key armed a quick action: 0 for key 49, 1 for 55, 2 for 57, 3 for
     * 35, and -1 for none. Pressing the same key again sends key 53 to confirm.
     */
    protected static byte pendingAction = -1;
    protected byte selectedTile = 0;
    protected byte tileSlot = 0;
    protected byte menuSlot = 0;
    /**
     * Target kind of the pending order: 1 picks an enemy and 3 a hero, while 2 and 4 need no pick
     * and become actionArg -1 and -2.
     */
    protected static byte submitKind = 0;
    protected static String messageText = "";
    /**
     * messageScrolls is set when messageText is too wide for the screen; messageTimer is then its
     * horizontal offset, which tickAndHandleKey lowers by 3 per call.
     */
    protected boolean messageScrolls = false;
    protected int messageTimer = 0;
    protected short selectedTileId = 0;
    /**
     * slotPositions and animPoints name the same array, which handleSubmenuKey fills for submenu
     * type 7.
     */
    short[][] slotPositions;
    short[][] animPoints;
    protected byte menuKind = 0;
    /**
     * addStartingRewards passes the first two values to game.rollChance as chances, after adding
     * its bonus. game.colorCodes is a different field.
     */
    static final byte[] colorCodes = {60, 40, 1};


    /**
     * Stores the owner and its screen in the static fields, so every menu built before this one
     * also acts on this owner from now on.
     */
    public CommandMenu(BattleScreen owner) {
        game = owner;
        screen = owner.screen;
    }

    void updatePanel() {
        refreshMenu(0);
    }

    /**
     * Rebuilds six labels. Rows 0 to 2 come from game.strings[23] to [25], and rows 3 to 5 are the
     * names of the active unit's grid slots 0 to 2, left empty when a slot holds id 0.
     */
    void refreshMenu(int kind) {
        menuLabels.removeAllElements();
        for (int i = 0; i < 6; i++) {
            String name = "";
            String item;
            if (i >= 3) {
                name = appendEntryName(name, i - 3);
                item = name;
            } else {
                item = game.strings[23 + i];
            }
            menuLabels.addElement(item);
        }
    }

    /**
     * Looks up column 9 of the text table for the id in the given grid slot and appends that name;
     * an empty slot (id 0) returns the prefix unchanged.
     */
    private String appendEntryName(String prefix, int slot) {
        PlayerData unit = screen.menu.getUnit(game.activeUnit, game.database);
        if (unit.grid[slot][0] != 0) {
            String[] array = {""};
            GameCanvas.lookup(game.screen.textTable, unit.grid[slot][0], 9, 0, array, false);
            prefix = new StringBuffer().append(prefix).append("").append(array[0]).toString();
        }
        return prefix;
    }

    /**
     * Ignores the key while no menu kind is set, while game.panels is null, or while screen.menuId
     * is 0 or more. Animations are advanced before dispatch, and bit 0 of dirtyFlags is set after
     * every dispatched key.
     */
    void handleKey(int keyCode, int held) {
        if (menuKind == 0) {
            return;
        }

        if (game.panels == null) {
            return;
        }

        if (screen.menuId >= 0) {
            return;
        }

        screen.menu.updateAnimations();
        if (menuKind == 1) {
            handleSelectKey(keyCode, held);
        } else if (menuKind == 2) {
            processInput(keyCode, held);
        } else if (menuKind == 3) {
            tickAndHandleKey(keyCode, held);
        }

        game.dirtyFlags |= 1;
    }

    /**
     * Handles keys for menuKind 1. Mode 0 is the top list, mode 1 has three category tabs that
     * left and right switch, and mode 2 and modes 3 to 9 are lists where confirm buys or sells.
     * Mode 10 is the top list used when game.level is 4, where confirm pays for a random prize; x
     * and y stay 0 and are only passed on.
     */
    protected void handleSelectKey(int keyCode, int held) {
        int x = 0;
        int y = 0;
        switch (keyCode) {
            case -7:
                if (mode == 20) {
                    exitMenu();
                    return;
                }

                // From a list reached through the sell path (modes 3 to 9 with savedIndex 1), back
                // returns to the category tabs at the saved page. From any other inner mode it
                // rebuilds the start list in previousMode and restores the saved top-row position.
                if (mode != 0 && mode != 10) {
                    if (mode < 3 || mode > 9 || savedIndex != 1) {
                        mode = previousMode;
                        populateMenu(0);
                        cursorByte = savedPos;
                        index = savedIndex;
                    } else {
                        mode = 1;
                        addNumberedOptions(3);
                        cursorByte = savedCursor;
                        index = (short) savedPage;
                    }

                    screen.clearMenu();
                    break;
                }

                exitMenu();
                return;
            case -6:
            case -5:
            case 53:
                // Confirm is ignored on an empty list unless mode is 3, 18 or 19.
                if (items.size() > 0 || (mode == 3) || mode == 18 || mode == 19) {
                    switch (mode) {
                        case 0:
                            // Top row 1 opens the sell path, and savedIndex = 1 marks it so that
                            // both the back key and modes 3 to 9 sell. Other rows open a buy list
                            // chosen by game.level: level 0 gives mode 2 with populateMenu(5),
                            // while level 2, for example, gives mode 7 and populateMenu(3), which
                            // collects units of type 1.
                            savedPos = cursorByte;
                            savedIndex = (byte) index;
                            if (index == 1) {
                                clearSelection();
                                addNumberedOptions(3);
                                mode = 1;
                                break;
                            } else {
                                clearSelection();
                                if (game.level == 0) {
                                    mode = 2;
                                } else {
                                    mode = (byte) (game.level + 5);
                                }
                                subMode = 0;
                                if (mode == 2) {
                                    populateMenu(5);
                                    break;
                                } else {
                                    populateMenu(game.level + 1);
                                    break;
                                }
                            }
                        case 1:
                            // The tab in subMode picks the next list. Tab 0 collects inventory
                            // slots for option 11 + page into mode 3 + page, tab 1 collects
                            // entries of type page into mode 6 + page, and tab 2 collects category
                            // entries (all for page 0, else category page - 1) into mode 9.
                            savedCursor = cursorByte;
                            savedPage = (byte) index;
                            if (subMode == 0) {
                                clearSelection();
                                collectTileOptions(11 + savedPage);
                                mode = (byte) (3 + savedPage);
                                break;
                            } else if (subMode == 1) {
                                clearSelection();
                                collectByType(savedPage);
                                mode = (byte) (6 + savedPage);
                                break;
                            } else {
                                selectedTileId = index;
                                clearSelection();
                                if (savedPage == 0) {
                                    collectAllBuildings(0, false);
                                } else {
                                    collectBuildingsByTile(savedPage - 1, false);
                                }

                                mode = 9;
                                break;
                            }
                        case 2:
                            purchaseUnit(x, y);
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            // savedIndex 1 means the list was reached through the sell path, so
                            // confirm sells; otherwise it buys units.
                            if (savedIndex == 1) {
                                upgradeUnit(x, y);
                                break;
                            } else {
                                spawnUnits(x, y);
                                break;
                            }
                        case 10:
                            // The price is a table value divided by three: 200 for row 0, 500 for
                            // row 1 and 1000 for row 2. canAfford must pass, then the dialog must
                            // be confirmed and checkRoundLimit must accept the price before gold
                            // is taken and one playerUnitId is used up.
                            int price = (new int[]{600, 1500, 3000})[index] / 3;
                            if (game.database.canAfford(1, game.playerUnitId, 1)) {
                                if (DialogBox.getInstance(game).askConfirm(new StringBuffer().append(game.strings[240]).append(price).append(game.strings[126]).append(game.strings[241]).toString(), 2) && screen.menu.checkRoundLimit(price)) {
                                    ItemDatabase.gold -= price;
                                    game.database.applyChange(game.playerUnitId, 3, -1, 0);
                                    // The prize id and variant come from rollTileStats with
                                    // variant 0. Ids up to 40 get a suffix from strings[132 +
                                    // variant], and higher ids use strings[135].
                                    int[] prize = rollTileStats(index, 0);
                                    game.database.applyChange(prize[0], 3, 1, prize[1]);
                                    String[] label = {""};
                                    GameCanvas.lookup(screen.textTable, prize[0], 0, 0, label, false);
                                    label[0] = new StringBuffer().append(label[0]).append((prize[0] <= 40) ? game.strings[(132 + prize[1])] : game.strings[135]).toString();
                                    DialogBox.getInstance(game).showMessage(new StringBuffer().append(game.strings[242]).append(game.colorCodes).append(1).append(label[0]).append(game.messageText).toString(), null, 2);
                                }

                                break;
                            } else {
                                DialogBox.getInstance(game).showMessage(game.strings[243], null, 2);
                                break;
                            }
                        default:
                            break;
                    }

                    screen.clearMenu();
                    break;
                } else {
                    return;
                }
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                handleNavKey(keyCode);
                screen.clearMenu();
                break;
            default:
                break;
        }

        // Reached after the back-to-list path, any confirm and any movement key; the exit paths
        // have already returned.
        activeMode = 7;
        game.dirtyFlags |= 1;
    }

    /**
     * Returns {id, variant} for a random prize. kind 0 picks randomInt(1, 40) and variant 1 when
     * randomBelow(100) is 50 or more, else 0. kind 1 uses the same id range and splits a roll: up
     * to 10 gives 0, up to 66 gives 1, and above gives 2, so a roll of 40 yields 1. Other kinds
     * pick randomInt(1, 52), or randomInt(31, 52) for a non-zero variant, always with variant 2.
     */
    private int[] rollTileStats(int kind, int variant) {
        int[] stats;

        stats = new int[2];
        int roll = 0;
        if (kind == 0) {
            stats[0] = game.randomInt(1, 40);
            if (game.randomBelow(100) >= 50) {
                stats[1] = 1;
            }
        } else if (kind == 1) {
            stats[0] = game.randomInt(1, 40);
            roll = game.randomBelow(100);
            if (roll <= 10) {
                stats[1] = 0;
            } else if (roll <= 66) {
                stats[1] = 1;
            } else {
                stats[1] = 2;
            }
        } else {
            if (variant == 0) {
                stats[0] = game.randomInt(1, 52);
            } else {
                stats[0] = game.randomInt(31, 52);
            }
            stats[1] = 2;
        }
        // Id 41 is never returned, because a roll of 41 becomes 42.
        if (stats[0] == 41) {
            stats[0] = 42;
        }
        return stats;
    }

    /**
     * Movement keys for menuKind 1. In mode 1, GameCanvas.stepValue moves subMode over three tabs;
     * a changed tab rebuilds the list with 6 rows for tab 2 and 3 otherwise, while an unchanged
     * tab scrolls the list instead.
     */
    protected void handleNavKey(int keyCode) {
        if (mode == 0 || mode == 10 || mode == 20) {
            scrollList(items, keyCode, 6, true);
        } else if (mode == 1) {
            byte previous = subMode;
            subMode = (byte) GameCanvas.stepValue(subMode, 3, keyCode, 5);
            if (previous != subMode) {
                clearSelection();
                addNumberedOptions((subMode == 2) ? 6 : 3);
            } else {
                scrollList(items, keyCode, 6, true);
            }
        } else if (mode == 2) {
            // In mode 2, left and right toggle subMode between 0 and 1 and refill the list with
            // populateMenu(5) or (6). The same key then reaches scrollList, which with flags 6
            // reacts only to up and down.
            if (keyCode == -3 || keyCode == 52) {
                --subMode;

                if (subMode < 0) {
                    subMode = 1;
                }

                populateMenu(5 + subMode);
            } else if (keyCode == -4 || keyCode == 54) {
                ++subMode;

                if (subMode > 1) {
                    subMode = 0;
                }

                populateMenu(5 + subMode);
            }
            scrollList(items, keyCode, 6, true);
        } else if (mode < 3 && mode > 9) {
        } else {
            scrollList(items, keyCode, 6, true);
        }
    }

    /**
     * Buys items from the selected row. maxValue caps the quantity at 99 minus the count already
     * held in itemSlots[id][2], and a full stack shows a message and stops. game.damage holds the
     * unit price from column 6, and on dialog result 1 the total is price times
     * DialogBox.currentValue (30 × 4 = 120), taken only when adjustStat and checkRoundLimit both
     * accept it.
     */
    protected void purchaseUnit(int x, int y) {
        game.maxValue = (byte) (99 - game.database.itemSlots[((byte[]) items.elementAt(index))[0]][2]);
        if (game.maxValue == 0) {
            DialogBox.getInstance(game).showMessage(game.strings[82], null, 2);
            return;
        } else {
            game.damage = GameCanvas.lookup(game.screen.itemTable, ((byte[]) items.elementAt(index))[0], 6, 0, null, false);
            int category = GameCanvas.lookup(game.screen.itemTable, ((byte[]) items.elementAt(index))[0], 1, 0, null, false);
            DialogBox.getInstance(game).showMessage(game.strings[120], null, 7);
            switch (DialogBox.keyResult) {
                case 1:
                    if (game.scriptRunner.adjustStat(((byte[]) items.elementAt(index))[0], 4, DialogBox.currentValue, true)) {
                        int cost = game.damage * DialogBox.currentValue;
                        if (screen.menu.checkRoundLimit(cost)) {
                            ItemDatabase.gold -= cost;
                            game.database.applyChange(((byte[]) items.elementAt(index))[0], category, DialogBox.currentValue, 0);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Buys units: up to 9, at the unit price from column 12 of units2. applyChange is called once
     * per unit with a count of 1, so buying 3 makes three calls.
     */
    protected void spawnUnits(int x, int y) {
        game.maxValue = 9;
        game.damage = GameCanvas.lookup(game.screen.units2, ((byte[]) items.elementAt(index))[0], 12, 0, null, false);
        int category = GameCanvas.lookup(game.screen.units2, ((byte[]) items.elementAt(index))[0], 1, 0, null, false);
        DialogBox.getInstance(game).showMessage(game.strings[119], null, 6);
        switch (DialogBox.keyResult) {
            case 1:
                int cost = game.damage * DialogBox.currentValue;
                if (screen.menu.checkRoundLimit(cost)) {
                    ItemDatabase.gold -= cost;
                    for (int i = 0; i < DialogBox.currentValue; ++i) {
                        game.database.applyChange(((byte[]) items.elementAt(index))[0], category, 1, 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sells the selected entry, capped at the held count in entry[2]. The unit value comes from
     * itemTable column 6 for tab 0, units2 column 12 for tab 1, or a fixed 100 with category 3
     * otherwise. Each unit pays a tenth of that value, so a value of 250 gives 25 and selling 4
     * adds 100 gold; the list is then rebuilt the way its caller built it, so the counts are
     * current.
     */
    protected void upgradeUnit(int x, int y) {
        if (items.size() == 0) {
            return;
        }
        game.maxValue = ((byte[]) items.elementAt(index))[2];
        int i = 0;
        int requiredFreeSpaces = 0;
        if (subMode == 0) {
            i = GameCanvas.lookup(game.screen.itemTable, ((byte[]) items.elementAt(index))[0], 6, 0, null, false);
            requiredFreeSpaces = GameCanvas.lookup(game.screen.itemTable, ((byte[]) items.elementAt(index))[0], 1, 0, null, false);
        } else if (subMode == 1) {
            i = GameCanvas.lookup(game.screen.units2, ((byte[]) items.elementAt(index))[0], 12, 0, null, false);
            requiredFreeSpaces = GameCanvas.lookup(game.screen.units2, ((byte[]) items.elementAt(index))[0], 1, 0, null, false);
        } else {
            i = 100;
            requiredFreeSpaces = 3;
        }

        game.damage = i / 10;
        DialogBox.getInstance(game).showMessage(game.strings[121], null, 8);
        switch (DialogBox.keyResult) {
            case 1:
                int gain = game.damage * DialogBox.currentValue;
                ItemDatabase.gold += gain;
                game.database.applyChange(((byte[]) items.elementAt(index))[0], requiredFreeSpaces, -DialogBox.currentValue, ((byte[]) items.elementAt(index))[3]);
                short lastIndex = index;
                byte lastCursor = cursorByte;
                if (subMode == 0) {
                    clearSelection();
                    collectTileOptions(11 + savedPage);
                } else if (subMode == 1) {
                    clearSelection();
                    collectByType(savedPage);
                } else {
                    clearSelection();
                    if (savedPage == 0) {
                        collectAllBuildings(0, false);
                    } else {
                        collectBuildingsByTile(savedPage - 1, false);
                    }
                }

                // Restores the old position and then probes it with elementAt. When the sale
                // removed the last row the probe throws, and the catch moves index and cursor back
                // one row each, never below 0.
                try {
                    cursorByte = lastCursor;
                    index = lastIndex;
                    items.elementAt(index);
                    break;
                } catch (Exception e1) {
                    if (index > 0) {
                        --index;
                    }

                    if (cursorByte > 0) {
                        --cursorByte;
                    }

                    e1.printStackTrace();
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Collects item table rows whose column 1 is 4 and whose column 7 has bit 5 set, as {id,
     * column 6, column 1, 0}. Ids run from 1 while below itemTable.size() / 2.
     */
    void collectReadyUnits() {
        clearSelection();
        for (int i = 1; i < game.screen.itemTable.size() / 2; i++) {
            int num1 = GameCanvas.lookup(screen.itemTable, i, 7, 0, null, false);
            int object = GameCanvas.lookup(screen.itemTable, i, 1, 0, null, false);
            if (object == 4) {
                if (((num1 >> 5) & 1) == 1) {
                    byte[] entry = new byte[4];
                    entry[0] = (byte) i;
                    entry[1] = (byte) GameCanvas.lookup(screen.itemTable, i, 6, 0, null, false);
                    entry[2] = (byte) GameCanvas.lookup(screen.itemTable, i, 1, 0, null, false);
                    entry[3] = 0;
                    items.addElement(entry);
                }
            }
        }
    }

    /**
     * Builds the rows for submenu type 5 as Vectors of {byte[]{i}, label}. Row 2 is hidden once
     * levelCounts[4] reaches 6, row 3 once levelCounts[1] reaches 6, row 4 unless levelCounts[2]
     * is 0 and the campaign is open and not done, and row 5 unless levelCounts[7] is 0 and
     * unlockFlags[4] is 1. Rows 2 and 3 show their count plus 2, so a count of 3 shows 5.
     */
    void buildMenuEntries() {
        clearSelection();
        for (int i = 0; i < 7; i++) {
            Vector vector = new Vector();
            String label = game.menuTexts[i];
            byte[] array = new byte[1];
            if (i == 2 && screen.levelCounts[4] >= 6) {
                continue;
            }
            if (i == 3 && screen.levelCounts[1] >= 6) {
                continue;
            }
            if (i == 4 && (screen.levelCounts[2] > 0 || !BattleScreen.campaignOpen || BattleScreen.campaignDone)) {
                continue;
            }
            if (i == 5 && (screen.levelCounts[7] != 0 || game.unlockFlags[4] != 1)) {
                continue;
            }
            array[0] = (byte) i;
            if (i == 2) {
                label = new StringBuffer().append(label).append("").append(screen.levelCounts[4] + 2).append(game.menuTexts[9]).toString();
            } else if (i == 3) {
                label = new StringBuffer().append(label).append("").append(screen.levelCounts[1] + 2).append(game.menuTexts[9]).toString();
            }

            if (i == 6) {
                label = game.menuTexts[6];
            }
            vector.addElement(array);
            vector.addElement(label);
            items.addElement(vector);
        }
        // Rows that fit. With subResult 200, padding 9, margin 8 and rowHeight 16: (200 - 18 - 16
        // - 16 - 10 - 18) / 18 = 122 / 18 = 6.
        visibleRows = (short) ((subResult - padding * 2 - GameCanvas.rowHeight - margin * 2 - 10 - 18) / (GameCanvas.rowHeight + 2));
    }

    /**
     * Resets text and menu state, records the kind and fills the first list for it. handleKey
     * picks its handler from this kind, so this call has to come before key handling.
     */
    public void setMenuKind(int kind) {
        screen.textRenderer.resetState(1);
        resetState();
        menuKind = (byte) kind;
        if (menuKind == 1) {
            // Levels up to 4 start at the top list, and higher levels start in mode 20 with
            // populateMenu(game.level). previousMode keeps the start mode, which the back key in
            // handleSelectKey returns to.
            if (game.level <= 4) {
                mode = 0;
                populateMenu(0);
            } else {
                mode = 20;
                populateMenu(game.level);
            }
            previousMode = mode;
        } else if (menuKind == 2) {
            clearSelection();
            mode = 0;
            step = 0;
            subMode = 0;
            // Credits text is wrapped to the column width less 20 pixels. The loop keeps {labelId,
            // i} for i = 0, 1, 2, 3, 6 and 7; rows 4 and 5 get labelId 0 and are dropped, so six
            // rows remain and entry[1] is the type that handleSubmenuKey reads.
            screen.creditLines = UiRenderer.wrapText(screen.strings[3], columnWidth - 20, false, 0, true);
            screen.subResult = 0;
            for (int i = 0; i < 8; i++) {
                byte[] entry = new byte[2];
                if (i != 0) {
                    if (i == 1) {
                        entry[0] = 25;
                    } else if (i == 2) {
                        entry[0] = 36;
                    } else if (i == 3) {
                        entry[0] = 26;
                    } else if (i == 6) {
                        entry[0] = 28;
                    } else if (i == 7) {
                        entry[0] = 29;
                    }
                } else {
                    entry[0] = 24;
                }

                if (entry[0] > 0) {
                    entry[1] = (byte) i;
                    items.addElement(entry);
                }
            }
        } else if (menuKind == 3) {
            game.previousMode = -1;
            game.screenMode = -1;
            messageText = "";
            statusText = "";
            index = 0;
            visibleRows = 0;
            cursorByte = 0;
            // Icons per row follow the screen: 5 at width 320 and 6 at width 240 or 180. A height
            // below 220 forces 4 and below 204 forces 3, overriding the width, so a 240 × 200
            // screen gets 3.
            if (GameCanvas.screenWidth == 320) {
                itemsPerRow = 5;
            } else {
                if (GameCanvas.screenWidth == 240) {
                    itemsPerRow = 6;
                } else {
                    if (GameCanvas.screenWidth == 180) {
                        itemsPerRow = 6;
                    }
                }
            }
            if (GameCanvas.screenHeight < 220) {
                itemsPerRow = 4;
            }

            if (GameCanvas.screenHeight < 204) {
                itemsPerRow = 3;
            }
            layoutMenus();
            // Six animations start. Ids 0 and 1 start at y equal to the screen height, 2 and 3 at
            // y 0, and 4 and 5 one pixel above topHeight with the fifth argument negated; each
            // pair differs only in x (0 and -200, or 0 and 200).
            screen.menu.addAnimation(0, 0, GameCanvas.screenHeight, 0, 90, 5, 0, 2, 1, GameCanvas.screenWidth, null);
            screen.menu.addAnimation(1, -200, GameCanvas.screenHeight, 0, 90, 5, 0, 2, 1, GameCanvas.screenWidth, null);
            screen.menu.addAnimation(2, 0, 0, 0, 90, 5, 0, 4, 1, GameCanvas.screenWidth, null);
            screen.menu.addAnimation(3, -200, 0, 0, 90, 5, 0, 4, 1, GameCanvas.screenWidth, null);
            int num1 = BattleScreen.topHeight - 1;
            screen.menu.addAnimation(4, 0, num1, 0, 90, -5, 0, 4, 1, GameCanvas.screenWidth, null);
            screen.menu.addAnimation(5, 200, num1, 0, 90, -5, 0, 4, 1, GameCanvas.screenWidth, null);
            if (game.unlockFlags[3] > 0) {
                appendMessage(game.strings[30]);
            }
        }
    }

    /**
     * Empties the shared list and puts the selection on row 0; most list builders call it first so
     * that they append to an empty list.
     */
    void clearSelection() {
        index = 0;
        cursorByte = 0;
        items.removeAllElements();
    }

    /**
     * Goes back to the main list of menuKind 2 and restores the row that handleSubmenuKey
     * remembered.
     */
    void restoreSelection() {
        setMenuKind(2);
        index = (short) memoIndex;
        cursorByte = memoCursor;
    }

    /**
     * Fills items for a menu kind and resets the draw step and ticks. kind 0 gives three rows in
     * mode 10 when game.level is 4, else two rows, and returns before the row count is recomputed.
     * kind 20 gives three rows, kinds 5 and 6 collect item table rows, kinds 2 to 4 take a unit
     * list, and any other kind leaves the list empty.
     */
    void populateMenu(int kind) {
        screen.clearMenu();
        clearSelection();
        step = 0;
        ticks = 0;

        if (kind == 0) {
            if (game.level == 4) {
                mode = 10;
                addNumberedOptions(3);
                visibleRows = 3;
            } else {
                addNumberedOptions(2);
                visibleRows = 2;
            }

            return;
        }

        if (kind == 20) {
            addNumberedOptions(3);
        } else if (kind < 2 || kind > 4) {
            if (kind == 5 || kind == 6) {
                // Keeps rows whose column 1 equals kind - 1 and whose column 7 is 0; kind 6 also
                // skips rows with column 2 equal to 20. Each entry is {id, price from column 6,
                // column 1}.
                for (int i = 1; i < screen.itemTable.size(); i++) {
                    int num1 = GameCanvas.lookup(game.screen.itemTable, i, 1, 0, null, false);
                    int num2 = GameCanvas.lookup(game.screen.itemTable, i, 2, 0, null, false);
                    int num3 = GameCanvas.lookup(game.screen.itemTable, i, 7, 0, null, false);
                    if (kind == 6 && num2 == 20) {
                        continue;
                    }

                    if (num1 != kind - 1) {
                        continue;
                    }

                    if (num3 != 0) {
                        continue;
                    }
                    byte[] array = new byte[3];
                    array[0] = (byte) i;
                    array[1] = (byte) GameCanvas.lookup(screen.itemTable, i, 6, 0, null, false);
                    array[2] = (byte) num1;
                    items.addElement(array);
                }
            }
        } else {
            // Replaces the list object with the one returned for the leader's flags[5] and type
            // kind - 2, so entryList is reassigned to stay the same object.
            items = screen.menu.collectUnitsOfType(((PlayerData) game.database.units.elementAt(0)).flags[5], kind - 2);
            entryList = items;
        }

        // For kind 20 this overrides the 3 set by addNumberedOptions: usable height less title,
        // insets, padding and margin, divided by row height plus 2.
        visibleRows = (short) ((usableHeight - titleHeight - screen.topInset - screen.bottomInset - padding - margin) / (GameCanvas.rowHeight + 2));
    }

    /**
     * Moves index in list by one row and shifts cursorByte so the row stays visible. Bit 1 of
     * flags lets left and right act, bit 2 lets up and down act, and bit 4 allows wrapping;
     * callers pass 6 (vertical, wrapping) or 5 (horizontal, wrapping). Moving down needs at least
     * two rows. Example with 10 rows and 4 visible: index 3 and cursor 0 become index 4, which
     * reaches 0 + 4, so cursor becomes 1.
     */
    void scrollList(Vector list, int keyCode, int flags, boolean redraw) {
        if ((keyCode == -1 || keyCode == 50) && (flags & 2) != 0 || (keyCode == -3 || keyCode == 52) && (flags & 1) != 0) {
            --index;
            if (((flags & 4) == 0) & index < 0) {
                index = 0;
                return;
            }

            // Wrapping up from row 0 jumps to the last row and puts the window at the end of the
            // list. With fewer rows than visibleRows the window start goes negative and is clamped
            // to 0 below.
            if (index < 0) {
                index = (short) (list.size() - 1);
                cursorByte = (byte) (list.size() - visibleRows);
            }

            if (index - cursorByte < 0) {
                --cursorByte;
            }

            if (cursorByte < 0) {
                cursorByte = 0;
            }

            if (redraw) {
                screen.menu.redraw();
            }

            keyRepeat = 0;
        } else if (((keyCode == -2 || keyCode == 56) && (flags & 2) != 0 || (keyCode == -4 || keyCode == 54) && (flags & 1) != 0)
                && list.size() > 1) {
            ++index;

            if (((flags & 4) == 0) & index >= list.size()) {
                index = (short) (list.size() - 1);
                return;
            }
            if (redraw) {
                screen.menu.redraw();
            }

            keyRepeat = 0;
            // Wrapping down past the last row returns to the top of the list.
            if (index > list.size() - 1) {
                index = 0;
                cursorByte = 0;
            }

            if (index >= visibleRows + cursorByte) {
                ++cursorByte;
            }

            // Keeps the window from running past the end of the list, and pins it to 0 when the
            // whole list fits.
            if (list.size() > visibleRows) {
                if (cursorByte > list.size() - visibleRows) {
                    cursorByte = (byte) (list.size() - visibleRows);
                }
            } else {
                cursorByte = 0;
            }
        }
    }

    /**
     * Scrolls the window without moving index. Up lowers cursorByte to no less than 0; down raises
     * it only while cursorByte + visibleRows stays within the list, so 5 rows with 2 visible stop
     * at cursor 3.
     */
    void scrollPage(Vector list, int keyCode) {
        if (keyCode == 50 || keyCode == -1) {
            --cursorByte;
            if (cursorByte < 0) {
                cursorByte = 0;
            }
            screen.menu.redraw();

        } else if (keyCode == 56 || keyCode == -2) {
            if (list.size() > 1) {
                ++cursorByte;
                if (cursorByte + visibleRows > list.size()) {
                    --cursorByte;
                }
            }
            screen.menu.redraw();

        }
    }

    /**
     * Closes the menu. It resets the selection, clears the panel list and sets menuKind to 0 so
     * handleKey ignores later keys, then sets screen.nextState to 1.
     */
    void exitMenu() {
        screen.flagExit = false;
        screen.clearMenu();
        game.getSlotValue(0, screen.focusSlot, true);
        cursorByte = 0;
        index = 0;
        activeMode = -1;
        previousMode = 0;
        menuKind = 0;
        game.panels.removeAllElements();
        screen.nextState = 1;
        submitKind = 0;
    }

    /**
     * Confirm on the command grid of screenMode 2, chosen by game.actionKind. 0 starts picking an
     * enemy target in screenMode 8 with pageIndex 1, which later routes the confirm to applyItem.
     * 1 opens the order list at the unit's remembered page, 2 opens screenMode 4 unless
     * checkTurnPhase blocks it, and 3 to 5 use grid rows 0 to 2 directly.
     */
    protected void handleActionSelect() {
        phase = 0;
        switch (game.actionKind) {
            case 0:
                game.previousMode = 2;
                depth = 1;
                pageIndex = 1;
                selectNextUnit();
                game.screenMode = 8;
                break;
            case 1:
                game.screenMode = 3;

                openCommandMenu(game.screenMode);
                PlayerData unit = screen.menu.getUnit(game.activeUnit, game.database);
                visibleRows = (short) ((usableHeight - titleHeight - screen.bottomInset - screen.topInset - padding * 2) / (GameCanvas.rowHeight + 3));
                index = (short) unit.page;
                // Scrolls so the remembered row is visible. Page 7 with 5 visible rows gives
                // cursor 2, while a page no higher than visibleRows keeps cursor 0.
                cursorByte = (byte) ((index > visibleRows) ? (index - visibleRows) : 0);
                break;
            case 2:
                if (checkTurnPhase(-1)) {
                    screen.clearMenu();
                } else {
                    game.screenMode = 4;
                    openCommandMenu(game.screenMode);
                }
                break;
            case 3:
                openCommandMenu(3);
                // A blocked phase or an empty slot (id 0) stops here. index is set again after
                // selectAndOpen because openCommandMenu inside it resets index to 0, and the later
                // target confirm reads the row at index.
                if (checkTurnPhase(((byte[]) items.elementAt(0))[0])) {
                    screen.clearMenu();
                } else if (((byte[]) items.elementAt(0))[0] == 0) {
                    DialogBox.getInstance(game).showMessage(game.strings[300], null, 2);
                    screen.clearMenu();
                } else {
                    index = 0;
                    selectAndOpen(0);
                    index = 0;
                }
                break;
            case 4:
                openCommandMenu(3);
                if (checkTurnPhase(((byte[]) items.elementAt(1))[0])) {
                    screen.clearMenu();
                } else if (((byte[]) items.elementAt(1))[0] == 0) {
                    DialogBox.getInstance(game).showMessage(game.strings[300], null, 2);
                    screen.clearMenu();
                } else {
                    index = 1;
                    selectAndOpen(1);
                    index = 1;
                }
                break;
            case 5:
                openCommandMenu(3);
                if (checkTurnPhase(((byte[]) items.elementAt(2))[0])) {
                    screen.clearMenu();
                } else if (((byte[]) items.elementAt(2))[0] == 0) {
                    DialogBox.getInstance(game).showMessage(game.strings[300], null, 2);
                    screen.clearMenu();
                } else {
                    index = 2;
                    selectAndOpen(2);
                    index = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Submits the unit's encoded action against the given target id with slot -2, then clears the
     * pending order state and the list.
     */
    protected void applyItem(PlayerData unit, int target) {
        game.screenMode = -1;
        unit.slot = -2;
        byte[] array = unit.encode(unit);
        game.actionArg = (byte) target;
        unit.submit(unit.slot, game.actionArg, array, true);
        submitKind = 0;
        game.actionKind = 0;
        tileSlot = 0;
        clearSelection();
    }

    /**
     * Handles keys and animation for menuKind 2. cooldown counts down on each call and is set to
     * 15 while a key is held. Mode 22 is a timed draw: steps 0, 1 and 3 only advance ticks and
     * return, so keys are ignored while they run, while steps 2 and 5 fall through to the confirm
     * handling below.
     */
    protected void processInput(int keyCode, int held) {
        activeMode = 2;
        if (cooldown > 0) {
            --cooldown;
        }

        if (held != 0) {
            cooldown = 15;
        }

        if (mode == 22) {
            // Step 0 lasts 17 calls and step 1 lasts savedOffset + 1 calls.
            if (step == 0) {
                ++ticks;
                if (ticks > 16) {
                    step = 1;
                    ticks = 0;
                }
                return;
            } else if (step == 1) {
                ++ticks;
                if (ticks > savedOffset) {
                    ticks = 0;
                    step = 2;
                }
                return;
            } else {
                // Step 3 waits savedOffset + 1 calls and then draws with rollTileStats(index, 1);
                // for row 2 the id comes from randomInt(31, 52). The prize is added to the
                // inventory and announced, and step passes through 4 to 5, where confirm asks
                // whether to draw again.
                if (step == 3) {
                    ++ticks;
                    if (ticks > savedOffset) {
                        ticks = 0;
                        step = 4;
                        int[] prize = rollTileStats(index, 1);
                        storedRow = (byte) prize[0];
                        storedCursor = (byte) prize[1];
                        game.database.applyChange(prize[0], 3, 1, prize[1]);
                        String[] label = new String[]{""};
                        GameCanvas.lookup(screen.textTable, prize[0], 0, 0, label, false);
                        label[0] = new StringBuffer().append(label[0]).append((prize[0] <= 40) ? game.strings[(132 + prize[1])] : game.strings[135]).toString();
                        DialogBox.getInstance(game).showMessage(new StringBuffer().append(game.strings[245]).append(game.colorCodes).
                                append(1).append(label[0]).append(game.messageText).toString(), null, 2);
                        step = 5;
                    }
                    return;
                }
            }
        }

        switch (keyCode) {
            case -7:
                handleEscape(keyCode);
                break;
            case -6:
            case -5:
            case 53:
                // Confirm in menuKind 2. Mode numbers: 0 main list, 1 category tabs, 2 army list,
                // 5 options, 6 to 8 usable items, 9 to 11 entries for unit flag slots, 12 grid
                // entries and 13 their info. 14 and 16 choose a unit and grid slot, 15 a unit for
                // a stat item and 17 a unit for a flag entry. 18 is unit detail, 19 slot swap, 20
                // and 22 the draw, and 21 grid categories reached from unit detail.
                switch (mode) {
                    case 0:
                        handleSubmenuKey();
                        break;
                    case 1:
                        savedCursor = cursorByte;
                        savedPage = (byte) index;
                        // Same tab logic as handleSelectKey with the modes shifted: tab 0 opens 6
                        // + page, tab 1 opens 9 + page, and tab 2 opens 12.
                        if (subMode == 0) {
                            clearSelection();
                            collectTileOptions(11 + savedPage);
                            mode = (byte) (6 + savedPage);
                            break;
                        } else if (subMode == 1) {
                            clearSelection();
                            collectByType(savedPage);
                            mode = (byte) (9 + savedPage);
                            break;
                        } else {
                            selectedTileId = index;
                            clearSelection();
                            if (savedPage == 0) {
                                collectAllBuildings(0, false);
                            } else {
                                collectBuildingsByTile(savedPage - 1, false);
                            }

                            mode = 12;
                            break;
                        }
                    case 2:
                        // Opens unit detail for the army row. storedCursor and storedIndex keep
                        // the place, subMode keeps the row, and storedId starts on tab 0.
                        previousMode = mode;
                        mode = 18;
                        storedCursor = cursorByte;
                        storedIndex = index;
                        subMode = (byte) index;
                        storedId = 0;
                        savedOffset = 0;
                        choiceIndex = 0;
                        step = 0;
                        break;
                    case 3:
                        handleEscape(keyCode);
                        break;
                    case 5:
                        // The first confirm turns the option row into step = row + 1. Row 0
                        // activates the screen menu and row 3 runs the save prompt, while rows 1
                        // and 2 stay in step 2 or 3 until a second confirm. In step 2 that confirm
                        // passes pendingSlot to pickUnit and sets waitingInput.
                        if (step == 0) {
                            step = (byte) (index + 1);
                            screen.subResult = 0;
                            if (step == 1) {
                                step = 0;
                                screen.setMenuActive(true);
                            } else if (step == 4) {
                                screen.menuMode = 22;
                                step = 0;
                                promptSave();
                            }
                        } else if (step == 2) {
                            step = 0;
                            screen.waitingInput = true;
                            screen.pickUnit(screen.pendingSlot, -1);
                        } else if (step == 3) {
                            step = 0;
                        }
                        break;
                    case 6:
                    case 7:
                    case 8: {
                        if (items.size() == 0) {
                            break;
                        }
                        // Columns 1, 2 and 3 of the item table decide how the item is used. Type 4
                        // with column 2 up to 4 restores side 0 (column 2 up to 2) or side 1
                        // through unit choice in mode 15. Type 5 with column 2 of 20 starts a
                        // 10-round timer (turnTimer for column 3 = 0, stepCount for 1) and is
                        // refused while that timer runs. Type 6 only shows a message, and type 7
                        // uses column 2 as the side.
                        int growthRate = GameCanvas.lookup(screen.itemTable, ((byte[]) items.elementAt(index))[0], 1, 0, null, false);
                        int subType = GameCanvas.lookup(screen.itemTable, ((byte[]) items.elementAt(index))[0], 2, 0, null, false);
                        int variant = GameCanvas.lookup(screen.itemTable, ((byte[]) items.elementAt(index))[0], 3, 0, null, false);
                        previousMode = mode;
                        selectedTileId = (short) ((byte[]) items.elementAt(index))[0];
                        storedCursor = cursorByte;
                        storedIndex = index;
                        if (growthRate == 4) {
                            if (subType <= 4) {
                                targetSide = (byte) ((subType <= 2) ? 0 : 1);
                                screen.menu.redraw();
                                fillFromArmy(items);
                                mode = 15;
                            } else {
                                DialogBox.getInstance(game).showMessage(game.strings[166], null, 2);
                            }
                        } else if (growthRate == 5) {
                            if (subType == 20) {
                                if (variant == 0 && game.turnTimer > 0) {
                                    DialogBox.getInstance(game).showMessage(new StringBuffer().append(game.strings[299]).append(game.colorCodes).append(3).append(game.turnTimer).append(game.messageText).append(game.strings[302]).toString(), null, 2);
                                } else if (variant == 1 && game.stepCount > 0) {
                                    DialogBox.getInstance(game).showMessage(new StringBuffer().append(game.strings[299]).append(game.colorCodes).append(3).append(game.stepCount).append(game.messageText).append(game.strings[302]).toString(), null, 2);
                                } else {
                                    if (variant == 0) {
                                        game.turnTimer = 10;
                                    } else if (variant == 1) {
                                        game.stepCount = 10;
                                    }

                                    DialogBox.getInstance(game).showMessage(game.strings[106], null, 2);
                                    // The item is used up and the list rebuilt; restoreCursor
                                    // keeps the old row, or the last row if the list got shorter.
                                    game.database.applyChange(((byte[]) items.elementAt(index))[0],
                                            growthRate, -1, 0);
                                    clearSelection();
                                    collectTileOptions(11 + savedPage);
                                    restoreCursor(items, storedCursor, storedIndex);
                                }
                            } else {
                                DialogBox.getInstance(game).showMessage(game.strings[166], null, 2);
                            }
                        } else if (growthRate == 6) {
                            DialogBox.getInstance(game).showMessage(game.strings[169], null, 2);
                        } else if (growthRate == 7) {
                            targetSide = (byte) subType;
                            screen.menu.redraw();
                            fillFromArmy(items);
                            mode = 15;
                        }
                        break;
                    }
                    case 9:
                    case 10:
                    case 11: {
                        if (items.size() == 0) {
                            break;
                        }
                        // previousMode 18 means the list was opened from unit detail for targetId.
                        // In that case the entry is checked, its stat change is shown for
                        // confirmation, and it is applied to that unit's flags[14 + mode - 9].
                        // Otherwise the entry is remembered and the army list opens in mode 17.
                        if (previousMode == 18) {
                            PlayerData unit3 = screen.menu.getUnitById(targetId, game.database);
                            byte templateId = unit3.flags[14 + mode - 9];
                            int requirementResult = checkUnitRequirement(unit3, ((byte[]) items.elementAt(index))[0], null, mode - 9);
                            if (requirementResult == 0) {
                                String desc = describeUnit(unit3, (short) ((byte[]) items.elementAt(index))[0], mode - 9);
                                if (DialogBox.getInstance(game).askConfirm(new StringBuffer().append(desc).append(game.strings[301]).toString(), 2)) {
                                    applyUnitAction(unit3, templateId, ((byte[]) items.elementAt(index))[0], mode - 9, true);
                                }
                            } else if (requirementResult == 1) {
                                DialogBox.getInstance(game).showMessage(game.strings[164], null, 2);
                            } else if (requirementResult == 2) {
                                DialogBox.getInstance(game).showMessage(game.strings[165], null, 2);
                            }
                            break;
                        } else {
                            previousMode = mode;
                            storedCursor = cursorByte;
                            storedIndex = index;
                            selectedTileId = (short) ((byte[]) items.elementAt(index))[0];
                            screen.menu.redraw();
                            fillFromArmy(items);
                            mode = 17;
                            break;
                        }
                    }
                    case 12: {
                        if (items.size() == 0) {
                            break;
                        }
                        // The player's own unit id cannot be chosen here. After showChoice,
                        // screen.subResult 0 applies the entry and 1 opens mode 13.
                        if (((byte[]) items.elementAt(index))[0] == game.playerUnitId) {
                            DialogBox.getInstance(game).showMessage(game.strings[247], null, 2);
                            break;
                        } else {
                            String[] label = new String[]{""};
                            GameCanvas.lookup(screen.textTable, ((byte[]) items.elementAt(index))[0], 0, 0, label, false);
                            label[0] = new StringBuffer().append(label[0]).append((((byte[]) items.elementAt(index))[0] <= 40) ? game.strings[(132 +
                                            ((byte[]) items.elementAt(index))[3])] :
                                    game.strings[135]).toString();
                            DialogBox.getInstance(game).showChoice(label[0], 1);
                            if (screen.subResult == 0) {
                                // From unit detail, the entry goes straight into grid slot ticks
                                // of targetId, and the grid view returns at the saved offset.
                                // Otherwise the entry id and variant are stored and the army list
                                // opens in mode 14.
                                if (previousMode == 18) {
                                    PlayerData unitX = screen.menu.getUnitById(targetId, game.database);
                                    boolean orderResult = tryApplyOrder(unitX, ((byte[]) items.elementAt(index))[0], ((byte[]) items.elementAt(index))[3], ticks);
                                    if (orderResult) {
                                        DialogBox.getInstance(game).showMessage(game.strings[163], null, 2);
                                        mode = previousMode;
                                        loadUnitGrid(unitX);
                                        cursorByte = savedOffset;
                                        index = (short) ticks;
                                    }
                                } else {
                                    mode = 14;
                                    storedId = ((byte[]) items.elementAt(index))[0];
                                    storedRow = ((byte[]) items.elementAt(index))[3];
                                    storedCursor = cursorByte;
                                    storedIndex = index;
                                    screen.menu.redraw();
                                    fillFromArmy(items);
                                }
                            } else if (screen.subResult == 1) {
                                mode = 13;
                                screen.menu.redraw();
                            }
                            break;
                        }
                    }
                    case 13: {
                        if (((byte[]) items.elementAt(index))[0] == game.playerUnitId) {
                            DialogBox.getInstance(game).showMessage(game.strings[247], null, 2);
                            break;
                        } else if (previousMode == 18) {
                            PlayerData unitX = screen.menu.getUnitById(targetId, game.database);
                            boolean orderResult = tryApplyOrder(unitX, ((byte[]) items.elementAt(index))[0], ((byte[]) items.elementAt(index))[3], ticks);
                            if (orderResult) {
                                DialogBox.getInstance(game).showMessage(game.strings[163], null, 2);
                                mode = previousMode;
                                loadUnitGrid(unitX);
                                cursorByte = savedOffset;
                                index = (short) ticks;
                            }
                            break;
                        } else {
                            mode = 14;
                            storedId = ((byte[]) items.elementAt(index))[0];
                            storedRow = ((byte[]) items.elementAt(index))[3];
                            storedCursor = cursorByte;
                            storedIndex = index;
                            screen.menu.redraw();
                            fillFromArmy(items);
                            break;
                        }
                    }
                    case 14: {
                        // Picks the unit whose grid receives the stored entry and shows its grid
                        // rows in mode 16.
                        selectedId = ((byte[]) items.elementAt(index))[0];
                        PlayerData unit4 = screen.menu.getUnitById(selectedId, game.database);
                        visibleRows = (short) ((usableHeight - titleHeight - screen.topInset - screen.bottomInset - padding * 2) / (GameCanvas.rowHeight + 2));
                        loadUnitGrid(unit4);
                        previousMode = mode;
                        choiceIndex = 0;
                        mode = 16;
                        break;
                    }
                    case 15: {
                        // Applies the stat item in selectedTileId to the chosen unit. For sides 0
                        // and 1, effects 1 and 3 give column 4 as the amount. Effects 2 and 4 add
                        // a percentage of counts[2] or counts[3] taken from column 3: column 4 of
                        // 50, column 3 of 20 and counts[2] of 300 give 50 + 60 = 110.
                        PlayerData unit = screen.menu.getUnitById(((byte[]) items.elementAt(index))[0], game.database);
                        int growthRate2 = 0;
                        int applied = 0;
                        int effectType = GameCanvas.lookup(screen.itemTable, selectedTileId, 2, 0, null, false);
                        int minAmount = GameCanvas.lookup(screen.itemTable, selectedTileId, 3, 0, null, false);
                        int maxAmount = GameCanvas.lookup(screen.itemTable, selectedTileId, 4, 0, null, false);
                        if (targetSide < 2) {
                            if (effectType == 1) {
                                growthRate2 = maxAmount;
                            } else if (effectType == 2) {
                                growthRate2 = maxAmount + unit.counts[2] * minAmount / 100;
                            } else if (effectType == 3) {
                                growthRate2 = maxAmount;
                            } else if (effectType == 4) {
                                growthRate2 = maxAmount + unit.counts[3] * minAmount / 100;
                            }

                            // A stat already at its cap counts[2 + side] is refused, and otherwise
                            // the amount is cut to what is missing: 110 with 250 of 300 becomes
                            // 50. Side 2 and above takes randomInt(column 3, column 4) instead.
                            if (unit.counts[0 + targetSide] == unit.counts[2 + targetSide]) {
                                DialogBox.getInstance(game).showMessage(game.strings[168], null, 2);
                                break;
                            }

                            if (unit.counts[0 + targetSide] + growthRate2 > unit.counts[2 + targetSide]) {
                                growthRate2 = unit.counts[2 + targetSide] - unit.counts[0 + targetSide];
                            }

                        } else {
                            growthRate2 = game.randomInt(minAmount, maxAmount);
                        }

                        // Centres the rows vertically and places the number popup next to the
                        // selected row.
                        int offsetY = ((usableHeight - titleHeight - screen.topInset - screen.bottomInset - padding * 2 - ((23 + gapY) * visibleRows) + gapY) / 2);
                        game.addPopup(0, (short) growthRate2, (short) (hintY + 5 + 100), (short) (titleY + titleHeight + padding + ((index - cursorByte) * (23 + gapY)) + offsetY - 4 - 20));
                        // The step is one fifteenth of the amount, at least 1. For 50 the step is
                        // 3; on the 17th step applied would reach 51, so the last step is cut to
                        // 50 - 48 = 2.
                        int stepAmount = growthRate2 / 15;
                        if (stepAmount == 0) {
                            stepAmount = 1;
                        }

                        boolean running = true;
                        screen.clearMenu();

                        // Fill the stat bar in small steps; a key press finishes it at once.
                        while (running) {
                            game.updateEffects();
                            int interrupted = screen.pollKey();
                            applied += stepAmount;
                            if (applied > growthRate2) {
                                stepAmount = growthRate2 - (applied - stepAmount);
                                applied = growthRate2;
                                running = false;
                            }

                            // On a key, the step just counted is taken back and the whole
                            // remainder is added at once, so the total added still equals the
                            // amount.
                            if (interrupted != 0) {
                                applied -= stepAmount;
                                addUnitStat(unit, targetSide, growthRate2 - applied);
                                screen.clearMenu();
                                running = false;
                            } else {
                                addUnitStat(unit, targetSide, stepAmount);
                            }

                            if (applied >= growthRate2) {
                                running = false;
                            }

                            screen.pause(60);
                            screen.tick();
                        }

                        screen.tick();
                        // One of the item is used up only after the stat is raised; then the item
                        // list is rebuilt and the old position restored.
                        game.database.applyChange(selectedTileId, 4, -1, 0);
                        screen.pause(400);
                        screen.menu.redraw();
                        clearSelection();
                        collectTileOptions(11 + savedPage);
                        mode = previousMode;
                        resetPosition();
                        break;
                    }
                    case 16: {
                        PlayerData unit5 = screen.menu.getUnitById(selectedId, game.database);
                        // Puts the stored entry into the chosen grid slot. On success it returns
                        // to the rebuilt grid-entry list it came from.
                        boolean applied = tryApplyOrder(unit5, storedId, storedRow, index);
                        if (applied) {
                            DialogBox.getInstance(game).showMessage(game.strings[163], null, 2);
                            clearSelection();
                            if (savedPage == 0) {
                                collectAllBuildings(0, false);
                            } else {
                                collectBuildingsByTile(savedPage - 1, false);
                            }

                            mode = 12;
                            resetPosition();
                        }
                        break;
                    }
                    case 17: {
                        PlayerData unit6 = screen.menu.getUnitById(((byte[]) items.elementAt(index))[0], game.database);
                        // Replaces the chosen unit's flag slot with the remembered entry. A result
                        // of 0 means applied and returns to the rebuilt list, while 1 and 2 are
                        // the type and level refusals.
                        int compRecipe = applyUnitAction(unit6, unit6.flags[14 + savedPage], selectedTileId, savedPage, false);
                        if (compRecipe == 0) {
                            clearSelection();
                            collectByType(savedPage);
                            mode = previousMode;
                            resetPosition();
                        } else if (compRecipe == 1) {
                            DialogBox.getInstance(game).showMessage(game.strings[164], null, 2);
                        } else if (compRecipe == 2) {
                            DialogBox.getInstance(game).showMessage(game.strings[165], null, 2);
                        }
                        break;
                    }
                    case 18: {
                        // Step 0 picks a unit from targets and enters step 3 + storedId (3, 4 or
                        // 5). In step 4, confirm opens the list for flag slot choiceIndex in mode
                        // 9 + choiceIndex. In step 5, it remembers the grid row in ticks and the
                        // offset in savedOffset, then opens six category rows in mode 21.
                        if (step == 0) {
                            storedRow = (byte) index;
                            targetId = ((byte[]) targets.elementAt(index))[0];
                            step = (byte) (3 + storedId);
                            index = 0;
                            cursorByte = 0;
                            choiceIndex = 0;
                            savedOffset = 0;
                        } else {
                            previousMode = mode;
                            PlayerData unit7 = screen.menu.getUnitById(targetId, game.database);
                            if (step == 4) {
                                mode = (byte) (choiceIndex + 9);
                                selectedTileId = (short) unit7.flags[14 + choiceIndex];
                                screen.menu.redraw();
                                clearSelection();
                                collectByType(choiceIndex);
                            } else if (step == 5) {
                                ticks = (byte) index;
                                savedOffset = cursorByte;
                                clearSelection();
                                addNumberedOptions(6);
                                mode = 21;
                            }
                        }
                        break;
                    }
                    case 19:
                        // The first confirm marks storedId as the swap source, and confirming the
                        // same slot again cancels. A different slot exchanges the two slotUnits
                        // values by adding and subtracting, without a temporary variable. The same
                        // three lines undo the exchange when countFilledSlots then reports 0 or
                        // less, and dirtyFlags bit 1 is set after the attempt.
                        if (swapIndex == -1) {
                            swapIndex = storedId;
                            break;
                        } else if (swapIndex == storedId) {
                            swapIndex = -1;
                            break;
                        } else {
                            game.slotUnits[swapIndex] = (byte) (game.slotUnits[swapIndex] + game.slotUnits[storedId]);
                            game.slotUnits[storedId] = (byte) (game.slotUnits[swapIndex] - game.slotUnits[storedId]);
                            game.slotUnits[swapIndex] = (byte) (game.slotUnits[swapIndex] - game.slotUnits[storedId]);
                            if (game.countFilledSlots() <= 0) {
                                game.slotUnits[swapIndex] = (byte) (game.slotUnits[swapIndex] + game.slotUnits[storedId]);
                                game.slotUnits[storedId] = (byte) (game.slotUnits[swapIndex] - game.slotUnits[storedId]);
                                game.slotUnits[swapIndex] = (byte) (game.slotUnits[swapIndex] - game.slotUnits[storedId]);
                                DialogBox.getInstance(game).showMessage(game.strings[176], null, 2);
                            }
                            swapIndex = -1;
                            game.dirtyFlags |= 2;
                            break;
                        }
                    case 20:
                        // Starts the draw animation at step 0, with ticks and storedId reset.
                        mode = 22;
                        step = 0;
                        storedId = 0;
                        ticks = 0;
                        break;
                    case 21:
                        // Row 0 collects every grid entry, and other rows collect only category
                        // row - 1. The row and offset are kept for the back key, which returns to
                        // mode 21.
                        selectedTileId = index;
                        savedIndex = (byte) index;
                        savedPos = cursorByte;
                        clearSelection();
                        if (selectedTileId == 0) {
                            collectAllBuildings(0, false);
                        } else {
                            collectBuildingsByTile(selectedTileId - 1, false);
                        }
                        mode = 12;
                        break;
                    case 22:
                        if (step == 2) {
                            // The price is a table value over three: 333, 666 or 1666 for rows 0
                            // to 2. Paying moves on to step 3, which runs the timed draw.
                            int price = (new int[]{999, 1999, 4999})[index] / 3;
                            if (DialogBox.getInstance(game).askConfirm(new StringBuffer().append(game.strings[240]).append(game.colorCodes).append(2).append(price).append(game.strings[126]).append(game.messageText).append(game.strings[241]).toString(), 2) && screen.menu.checkRoundLimit(price)) {
                                ItemDatabase.gold -= price;
                                step = 3;
                            }
                        } else if (step == 5) {
                            // After a prize, confirming restarts the draw from step 0, and
                            // refusing returns to mode 20.
                            if (DialogBox.getInstance(game).askConfirm(new StringBuffer().append(game.strings[246]).append(game.colorCodes).append(2).append(game.strings[(232 + index)]).append(game.messageText).append(game.levelName).toString(), 2)) {
                                step = 0;
                                ticks = 0;
                                storedId = 0;
                            } else {
                                mode = 20;
                            }
                        }
                        break;
                    default:
                        break;
                }

                screen.clearMenu();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                handleMoveKey(keyCode);
                break;
            default:
                break;
        }
        game.dirtyFlags |= 1;
    }

    /**
     * Restores a saved position and clamps index to the last row, while cursorByte is restored as
     * given. On an empty list index becomes -1.
     */
    private void restoreCursor(Vector list, byte cursorValue, short indexValue) {
        cursorByte = cursorValue;
        index = indexValue;
        if (index >= list.size()) {
            index = (short) (list.size() - 1);
        }
    }

    /**
     * Puts item itemId with variant row into grid slot slot. Column 15 of the text table, when
     * above 0, must match unit.flags[20], and an id already held in another slot is refused. An
     * occupied slot is cleared before it is filled, and one copy leaves the inventory in both
     * cases. Returns whether the entry was placed.
     */
    private boolean tryApplyOrder(PlayerData unit, byte itemId, byte row, int slot) {
        byte[] entry = unit.grid[slot];
        int requiredFaction = GameCanvas.lookup(screen.textTable, itemId, 15, 0, null, false);
        if (requiredFaction > 0 && unit.flags[20] != requiredFaction) {
            DialogBox.getInstance(game).showMessage(game.strings[167], null, 2);
            return false;
        } else if (isUnitBlocked(unit, itemId, slot)) {
            DialogBox.getInstance(game).showMessage(game.strings[101], null, 2);
            return false;
        } else {
            if (entry[0] == 0) {
                screen.menu.fillUnitEntry(unit.grid, itemId, row, slot);
                game.database.applyChange(itemId, 3, -1, row);
            } else {
                screen.menu.clearUnitSlot(unit, slot);
                screen.menu.fillUnitEntry(unit.grid, itemId, row, slot);
                game.database.applyChange(itemId, 3, -1, row);
            }

            return true;
        }
    }

    /**
     * Reports a clash only when the id sits in a different slot; putting an id back into the slot
     * that already holds it passes.
     */
    private boolean isUnitBlocked(PlayerData unit, byte itemId, int slot) {
        if (unit.grid[slot][0] == itemId) {
            return false;
        }

        for (int i = 0; i < unit.grid.length; i++) {
            if (unit.grid[i][0] == itemId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets flags[14 + tileKind] to unitId when checkUnitRequirement returns 0. One copy leaves the
     * inventory, and the replaced id applyTo is given back when above 0; stats are then refreshed
     * and a message shown. Returns the requirement code so callers can show the refusal for 1 or
     * 2.
     */
    private int applyUnitAction(PlayerData data, int applyTo, int unitId, int tileKind, boolean moveScreen) {

        int requrements = checkUnitRequirement(data, unitId, null, tileKind);
        if (requrements == 0) {
            data.flags[14 + tileKind] = (byte) unitId;
            game.database.applyChange(unitId, tileKind, -1, 0);
            if (applyTo > 0) {
                game.database.applyChange(applyTo, tileKind, 1, 0);
            }

            data.refreshStats(data.flags[20]);
            if (moveScreen) {
                restoreMenuIfNeeded();
            }
            screen.tick();
            DialogBox.getInstance(game).showMessage(game.strings[163], null, 2);
        }
        return requrements;
    }

    /**
     * Returns to unit detail after a flag entry was chosen from a mode 9 to 11 list opened there.
     */
    private void restoreMenuIfNeeded() {
        if (previousMode == 18 && mode >= 9 && mode <= 11) {
            mode = previousMode;
        }
    }

    /**
     * Restores storedCursor and storedIndex. If the list shrank so the stored row is gone, both
     * move back one, so stored row 4 in a list of 4 becomes row 3; neither goes below 0.
     */
    private void resetPosition() {
        cursorByte = storedCursor;
        index = storedIndex;
        if (index >= items.size()) {
            --index;
            --cursorByte;
            if (index < 0) {
                index = 0;
            }
            if (cursorByte < 0) {
                cursorByte = 0;
            }
        }
    }

    /**
     * Raises stat tileKind by amount. Kinds 0 to 3 add to counts, capped at 9999, and kinds 2 and
     * 3 also add to values[15] or values[16]. Kind 4 and above adds to values[kind] and
     * values[kind + 13] with no cap, so kind 4 touches values[4] and values[17].
     */
    private void addUnitStat(PlayerData data, byte tileKind, int amount) {
        if (tileKind < 4) {
            data.counts[tileKind] += amount;
            if (tileKind >= 2) {
                data.values[15 + tileKind - 2] += amount;
            }

            if (data.counts[tileKind] > 9999) {
                data.counts[tileKind] = 9999;
            }

        } else {
            data.values[tileKind] += amount;
            data.values[15 + tileKind - 2] += amount;
        }
    }

    /**
     * Returns the refusal text when checkUnitRequirement fails, otherwise the stat change from the
     * unit's current flag slot entry to unitId.
     */
    String describeUnit(PlayerData data, short unitId, int tileKind) {
        String result = "";
        String[] out = new String[]{result};
        int check = checkUnitRequirement(data, unitId, out, tileKind);
        if (check == 0) {
            out[0] = describeStatChange(data.flags[14 + tileKind], unitId, data);
        }
        return out[0];

    }

    /**
     * Reads the required type (units2 column 2) and level (column 3). Slot kind 0 first checks the
     * type against flags[23] and returns 1 on a mismatch. Any kind returns 2 when the required
     * level exceeds flags[5], and 0 means allowed; desc, when given, receives the matching
     * message.
     */
    private int checkUnitRequirement(PlayerData data, int unitId, String[] desc, int tileKind) {
        int status = 0;
        int requiredType = GameCanvas.lookup(game.screen.units2, unitId, 2, 0, null, false);
        int requiredLevel = GameCanvas.lookup(game.screen.units2, unitId, 3, 0, null, false);
        if (tileKind == 0) {
            if (data.flags[23] != requiredType) {
                if (desc != null) {
                    desc[0] = game.strings[164];
                }
                status = 1;
            } else if (requiredLevel > data.flags[5]) {
                if (desc != null) {
                    desc[0] = game.strings[165];
                }
                status = 2;
            }
        } else if (requiredLevel > data.flags[5]) {
            if (desc != null) {
                desc[0] = game.strings[165];
            }
            status = 2;
        }
        return status;
    }

    /**
     * Compares the bonuses of the current id action with those of the new id unitId and lists each
     * changed stat as name, sign and size. Entries alternate endings so that two fit on a line:
     * the 1st, 3rd and later odd entries end with four spaces (a newline on screens narrower than
     * 240), and even ones with a newline. Deltas of +5 at stat 0 and -3 at stat 2 give
     * strings[143] +5, pad, strings[145] -3, newline.
     */
    private String describeStatChange(int action, int unitId, PlayerData data) {
        String result = "";
        String pad = "    ";
        if (GameCanvas.screenWidth < 240) {
            pad = "" + game.newline;
        }
        int count = 0;
        int[] currentBonus = computeBonus(action, data);
        int[] newBonus = computeBonus(unitId, data);
        for (int i = 0; i < currentBonus.length; i++) {
            int delta = newBonus[i] - currentBonus[i];
            if (delta != 0) {
                String symbol = "";
                if (delta > 0) {
                    symbol = "+";
                } else {
                    symbol = "-";
                }

                int abs = Math.abs(delta);
                if (count % 2 == 0) {
                    result = new StringBuffer().append(result).append(game.strings[143 + i]).append(game.colorCodes).append(2).append(symbol).append(abs).append(game.messageText).append(pad).toString();
                } else {
                    result = new StringBuffer().append(result).append(game.strings[143 + i]).append(game.colorCodes).append(2).append(symbol).append(abs).append(game.messageText).append(game.newline).toString();
                }
                ++count;
            }
        }

        return result;
    }

    /**
     * Eight bonus values from units2 columns 4 to 11, doubled when column 13 equals the unit's
     * flags[20], so a column value of 3 becomes 6.
     */
    private int[] computeBonus(int unitId, PlayerData data) {
        int[] result = new int[8];
        int faction = GameCanvas.lookup(game.screen.units2, unitId, 13, 0, null, false);
        int multiplier2 = 1;
        if (faction == data.flags[20]) {
            multiplier2 = 2;
        }
        for (int i = 0; i < result.length; i++) {
            result[i] = multiplier2 * GameCanvas.lookup(game.screen.units2, unitId, 4 + i, 0, null, false);
        }
        return result;
    }

    /**
     * Adds the unit's own grid row arrays, not copies, so items shows that unit's current slots.
     */
    void loadUnitGrid(PlayerData unit) {
        clearSelection();
        for (int i = 0; i < unit.grid.length; i++) {
            items.addElement(unit.grid[i]);
        }
    }

    /**
     * Fills v with one-byte entries for the non-empty slotUnits values and resets the selection
     * and any pending swap. It is used for both items and targets.
     */
    private void fillFromArmy(Vector v) {
        swapIndex = -1;
        v.removeAllElements();
        cursorByte = 0;
        index = 0;
        for (int i = 0; i < game.slotUnits.length; i++) {
            if (game.slotUnits[i] != 0) {
                byte[] entry = new byte[1];
                entry[0] = game.slotUnits[i];
                v.addElement(entry);
            }
        }
    }

    /**
     * Back key for menuKind 2. Most inner modes return to the list they came from and restore the
     * saved row, while the main list (mode 0), and mode 4 when screen.flagExit is set, close the
     * menu.
     */
    private void handleEscape(int keyCode) {
        switch (mode) {
            case 0:
                exitMenu();
                break;
            case 1:
            case 2:
            case 3:
            case 5:
                // In mode 5, back leaves step 2 by clearing the unit pick and step 3 by resetting
                // step; from step 0 it returns to the main list.
                if (mode == 5) {
                    if (step == 0) {
                        restoreSelection();
                    } else if (step == 2) {
                        screen.pickUnit(-1, -1);
                        screen.waitingInput = false;
                        step = 0;
                    } else if (step == 3) {
                        step = 0;
                    }
                } else {
                    restoreSelection();
                }
                break;
            case 4:
                if (screen.flagExit) {
                    screen.flagExit = false;
                    exitMenu();
                } else {
                    restoreSelection();
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                statusText = "";
                // Lists opened from unit detail return there: flag slot lists go to mode 18, and
                // the grid-entry list goes to the mode 21 categories at the saved row. Other lists
                // return to the tabs of mode 1.
                if (previousMode == 18 && mode >= 9 && mode <= 11) {
                    mode = previousMode;
                } else if (previousMode == 18 && mode == 12) {
                    clearSelection();
                    addNumberedOptions(6);
                    index = (short) savedIndex;
                    cursorByte = savedPos;
                    mode = 21;
                } else {
                    mode = 1;
                    clearSelection();
                    addNumberedOptions((subMode == 2) ? 6 : 3);
                    cursorByte = savedCursor;
                    index = (short) savedPage;
                }
                break;
            case 13:
                mode = 12;
                break;
            case 14:
                clearSelection();
                if (savedPage == 0) {
                    collectAllBuildings(0, false);
                } else {
                    collectBuildingsByTile(savedPage - 1, false);
                }
                cursorByte = storedCursor;
                index = storedIndex;
                mode = 12;
                break;
            case 15:
                mode = previousMode;
                clearSelection();
                collectTileOptions(11 + savedPage);
                screen.menu.redraw();
                cursorByte = storedCursor;
                index = storedIndex;
                break;
            case 16:
                mode = previousMode;
                screen.menu.redraw();
                fillFromArmy(items);
                break;
            case 17:
                mode = previousMode;
                screen.menu.redraw();
                clearSelection();
                collectByType(savedPage);
                cursorByte = storedCursor;
                index = storedIndex;
                break;
            case 18:
                // In step 0, back leaves unit detail for the army list (mode 2) at the saved row,
                // with step set to 1. Inside a tab it returns to tab choice on the remembered unit
                // row, reloading the grid rows when tab 2 was open.
                if (step == 0) {
                    step = 1;
                    mode = 2;
                    screen.menu.redraw();
                    cursorByte = storedCursor;
                    index = storedIndex;
                } else {
                    if (storedId == 2) {
                        loadUnitGrid(screen.menu.getUnitById(targetId, game.database));
                    }
                    index = storedRow;
                    step = 0;
                    savedOffset = 0;
                    choiceIndex = 0;
                }
                break;
            case 19:
                if (swapIndex >= 0) {
                    swapIndex = -1;
                } else {
                    restoreSelection();
                }
                break;
            case 20:
                restoreSelection();
                break;
            case 21: {
                PlayerData unit = screen.menu.getUnitById(targetId, game.database);
                mode = previousMode;
                loadUnitGrid(unit);
                cursorByte = savedOffset;
                index = (short) ticks;
                break;
            }
            // Leaving the draw returns to the three rows of mode 20.
            case 22:
                mode = 20;
                addNumberedOptions(3);
                storedId = 0;
                break;
            case 26:
                mode = 18;
                addNumberedOptions(6);
                storedId = ticks;
                break;
            default:
                break;
        }
        screen.clearMenu();
    }

    /**
     * Movement keys for menuKind 2. Plain lists scroll vertically with wrapping, mode 2 scrolls
     * the army list in targets without a redraw, and mode 13 scrolls horizontally.
     */
    protected void handleMoveKey(int keyCode) {
        switch (mode) {
            case 0:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 16:
            case 20:
            case 21:
            case 24:
            case 25:
            case 26:
                // In options step 3 the key also goes to GameCanvas.stepValue over
                // screen.choiceCount; in step 2, list scrolling is held while the unit pick runs.
                if (mode == 5 && step == 3) {
                    screen.subResult = GameCanvas.stepValue(screen.subResult, screen.choiceCount, keyCode, 2);
                }
                if (!(mode == 5 && step == 2)) {
                    scrollList(items, keyCode, 6, true);
                }
                break;
            case 1: {
                byte previousSub = subMode;
                subMode = (byte) GameCanvas.stepValue(subMode, 3, keyCode, 5);
                if (previousSub != subMode) {
                    clearSelection();
                    addNumberedOptions((subMode == 2) ? 6 : 3);
                } else {
                    scrollList(items, keyCode, 6, true);
                }
                break;
            }
            case 2:
                scrollList(targets, keyCode, 6, false);
                break;
            case 3: {
                byte previousSub = subMode;
                // Mode 3 steps subMode over the screen messages and resets the choice when the
                // message changes; otherwise the key moves the choice.
                subMode = (byte) GameCanvas.stepValue(subMode, screen.messages.size(), keyCode, 5);
                if (previousSub != subMode) {
                    screen.subResult = 0;
                } else {
                    screen.subResult = GameCanvas.stepValue(screen.subResult, screen.choiceCount, keyCode, 2);
                }
                break;
            }
            case 13:
                scrollList(items, keyCode, 5, true);
                break;
            case 14:
            case 15:
            case 17:
                scrollList(items, keyCode, 6, false);
                break;
            case 18:
                if (step == 0) {
                    // In unit detail step 0, index moves over the units and storedId over three
                    // tabs. Tab 2 loads the unit's grid rows into items, which resets index, so
                    // index is put back afterwards.
                    index = (short) (byte) GameCanvas.stepValue(index, game.database.units.size(), keyCode, 5);
                    short lastIndex = index;
                    storedId = (byte) GameCanvas.stepValue(storedId, 3, keyCode, 6);
                    if (storedId == 2) {
                        loadUnitGrid(screen.menu.getUnitById(((byte[]) targets.elementAt(index))[0], game.database));
                        index = lastIndex;
                    }
                } else if (step == 3) {
                    // Step 3 moves savedOffset over six cells in three rows of two: up and down
                    // move by 2, left and right by 1, wrapping modulo 6, so 5 moved down gives 7
                    // and then 1.
                    if (keyCode == 50 || keyCode == -1) {
                        savedOffset -= 2;
                    } else if (keyCode == 56 || keyCode == -2) {
                        savedOffset += 2;
                    } else if (keyCode == 52 || keyCode == -3) {
                        --savedOffset;
                    } else if (keyCode == 54 || keyCode == -4) {
                        ++savedOffset;
                    }
                    if (savedOffset < 0) {
                        savedOffset += 6;
                    } else if (savedOffset > 5) {
                        savedOffset -= 6;
                    }
                } else if (step == 4) {
                    choiceIndex = (byte) GameCanvas.stepValue(choiceIndex, 3, keyCode, 6);
                } else if (step == 5) {
                    scrollList(items, keyCode, 6, true);
                }
                break;
            case 19:
                // Slot swap cursor, where storedId 0 is a separate top position. From 0, down goes
                // to 2, left to 1 and right to 3. Elsewhere, left and right cycle through 1 to
                // slotUnits.length - 1, and up returns to 0.
                if (keyCode == 50 || keyCode == -1) {
                    storedId = 0;
                } else if (keyCode == 56 || keyCode == -2) {
                    if (storedId == 0) {
                        storedId = 2;
                    }
                } else if (keyCode == 52 || keyCode == -3) {
                    if (storedId == 0) {
                        storedId = 1;
                    } else {
                        --storedId;
                        if (storedId < 1) {
                            storedId = (byte) (game.slotUnits.length - 1);
                        }
                    }
                } else if (keyCode == 54 || keyCode == -4) {
                    if (storedId == 0) {
                        storedId = 3;
                    } else {
                        ++storedId;
                        if (storedId >= game.slotUnits.length) {
                            storedId = 1;
                        }
                    }
                }
                break;
            case 22:
                if (step == 2) {
                    storedId = adjustSlot(keyCode, storedId);
                }
                break;
            default:
                break;
        }
        screen.clearMenu();
    }

    /**
     * Opens the submenu for the main list row. entry[1] is the type, mode defaults to type + 1,
     * and memoIndex and memoCursor keep the row for restoreSelection. Types 2 and 7 need
     * unlockFlags[1] or unlockFlags[0] to equal 1; when locked, the main list is rebuilt at the
     * same row and a message shown.
     */
    protected void handleSubmenuKey() {
        memoIndex = (byte) index;
        memoCursor = cursorByte;
        byte type = ((byte[]) items.elementAt(index))[1];
        mode = (byte) (type + 1);
        switch (type) {
            case 0:
                addNumberedOptions(3);
                break;
            case 1:
                fillFromArmy(targets);
                break;
            case 2:
                if (game.unlockFlags[1] == 1) {
                    mode = 19;
                    swapIndex = -1;
                    storedId = 0;
                    break;
                } else {
                    setMenuKind(2);
                    index = (short) memoIndex;
                    cursorByte = memoCursor;
                    DialogBox.getInstance(game).showMessage(game.strings[98], null, 2);
                }
                break;
            case 3:
                mode = 3;
                break;
            case 4:
                mode = 24;
                break;
            case 5:
                mode = 4;
                buildMenuEntries();
                break;
            case 6:
                clearSelection();
                addNumberedOptions(4);
                mode = 5;
                break;
            case 7:
                if (game.unlockFlags[0] == 1) {
                    clearSelection();
                    mode = 20;
                    addNumberedOptions(3);
                    storedId = 0;
                    // Lays out six points, three above and three below the screen centre by
                    // usableHeight / 7. x is the centre plus columnWidth × (i - 1) / 4, so for
                    // columnWidth 200 the offsets are -50, 0 and 50. Columns 2 and 3 of each point
                    // hold the screen centre.
                    slotPositions = new short[6][5];
                    animPoints = slotPositions;
                    for (int i = 0; i < slotPositions.length / 2; i++) {
                        slotPositions[i][0] = (short) (GameCanvas.screenWidth / 2 + (columnWidth * (i - 1) * 1 / 4));
                        slotPositions[i][1] = (short) (GameCanvas.screenHeight / 2 - (usableHeight / 7));
                        slotPositions[i][2] = (short) (GameCanvas.screenWidth / 2);
                        slotPositions[i][3] = (short) (GameCanvas.screenHeight / 2);
                    }

                    for (int i = slotPositions.length / 2; i < slotPositions.length; i++) {
                        slotPositions[i][0] = slotPositions[i - slotPositions.length / 2][0];
                        slotPositions[i][1] = (short) (GameCanvas.screenHeight / 2 + (usableHeight / 7));
                        slotPositions[i][2] = (short) (GameCanvas.screenWidth / 2);
                        slotPositions[i][3] = (short) (GameCanvas.screenHeight / 2);
                    }
                    break;
                } else {
                    setMenuKind(2);
                    index = (short) memoIndex;
                    cursorByte = memoCursor;
                    DialogBox.getInstance(game).showMessage(game.strings[98], null, 2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * screen.inputLocked is true only while the confirmation is shown, and the data is saved only
     * on a yes.
     */
    private void promptSave() {
        screen.menuMode = 22;
        screen.inputLocked = true;
        if (DialogBox.getInstance(game).askConfirm(game.strings[208], 2)) {
            game.screen.saveData();
        }

        screen.inputLocked = false;
    }

    /**
     * Runs orders of type 15 (see tryExecuteOrder). When active, screenMode 13 first uses up one
     * of item 38 with the selected variant. Then rollChance(50) either moves the party and calls
     * startBattle, or shows a message and ends the turn with nextTurnDelay 1.
     */
    protected void saveGame() {
        if (active) {
            int chance = 50;
            if (game.screenMode == 13) {
                byte[] entry = (byte[]) items.elementAt(index);
                game.database.applyChange(38, 3, -1, entry[3]);
            }
            if (game.rollChance(chance)) {
                game.actionKind = 0;
                game.screen.resetDisplay();
                game.screenMode = -1;
                game.database.moveTo(0, 0, 16);
                int heroIndex = 0;
                // Fifteen script frames are ticked. On frames 12, 8 and 4 the next hero, if alive,
                // is moved to the same place, so at most the first three heroes move.
                for (int i = 15; i > 0; --i) {
                    if (i % 4 == 0) {
                        if (heroIndex < game.heroes.size()) {
                            PlayerData hero = (PlayerData) game.heroes.elementAt(heroIndex);
                            if (!hero.isDead()) {
                                hero.moveTo(0, 0, 16);
                            }
                        }
                        ++heroIndex;
                    }
                    game.scriptRunner.tickFrame(true);
                }
                game.menuOpen = false;
                pendingAction = -1;
                startBattle();
            } else {
                DialogBox.getInstance(game).showMessage(game.strings[109], null, 2);

                game.menuOpen = false;
                submitKind = 0;
                game.actionKind = 0;
                game.screenMode = -1;
                game.nextTurnDelay = 1;
                pendingAction = -1;
            }
        } else {
            game.menuOpen = false;
            pendingAction = -1;
            DialogBox.getInstance(game).showMessage(game.strings[19], null, 2);
        }
    }

    /**
     * Leaves battle state and returns to the scene. Every unit is reset, a dead one gets counts[0]
     * = 1, and one empty entry per unit is appended to items. A pending stage above 0 is entered
     * and then cleared; otherwise the start position is converted and lastTile is entered again.
     * Enemy data, drop timer and dialogs are then cleared.
     */
    protected void startBattle() {
        for (int i = 0; i < game.database.units.size(); i++) {
            PlayerData unit = (PlayerData) game.database.units.elementAt(i);
            unit.reset();
            unit.ready = false;
            unit.pos = 0;
            if (unit.isDead()) {
                unit.counts[0] = 1;
            }
            byte[] entry = new byte[1];
            items.addElement(entry);
        }
        short[] position = new short[2];
        game.bonusList.removeAllElements();
        if (game.pendingStage <= 0) {
            game.screenToIso(game.startX, game.startY, position, true);
            game.scriptRunner.enterScene(game.lastTile, position[0], position[1], game.database.flags[9]);
            game.toScreenPos(position[0], position[1], game.database.props);
        } else {
            game.scriptRunner.enterScene(game.pendingStage, game.pendingX, game.pendingY, game.database.flags[9]);
            game.pendingStage = 0;
        }
        BattleScreen.inBattle = false;
        game.activeUnit = -2;
        game.dropTimer = 0;
        game.skipCost = false;
        game.enemies = null;
        game.enemyBoard = null;
        game.syncAliases();
        screen.menu.clearScrollingTexts();
        screen.soundOn = true;
        game.actionKind = 0;
        GamePanel.needsRebuild = true;
        game.clearDialogs();
        active = true;
        game.screenMode = -1;
        screen.clearMenu();
        game.database.moveTo(game.stageSeed, game.stageSeed, 0);
    }

    /**
     * The status shows the unit's label, a space, its flags[5] and strings[100].
     */
    protected void setStatusForUnit(byte slot, Vector units) {
        statusText = new StringBuffer().append("").append(((PlayerData) units.elementAt(slot)).label).append(" ").append(((PlayerData) units.elementAt(slot)).flags[5]).append(game.strings[100]).toString();
    }

    /**
     * Uses column 1 of the text table for the entry id; an empty entry (id 0) leaves statusText as
     * it was.
     */
    protected void setStatusFromBytes(byte[] entry) {
        if (entry[0] == 0) {
            return;
        } else {
            String[] label = new String[]{""};
            GameCanvas.lookup(game.screen.textTable, entry[0], 1, 0, label, false);
            statusText = label[0];
        }
    }

    protected void setStatusForId(byte itemId) {
        String[] label = new String[]{""};
        GameCanvas.lookup(game.screen.itemTable, itemId, 0, 0, label, false);
        statusText = label[0];
    }

    /**
     * Appends text to the message. When the total width exceeds the screen width less 30, the
     * message scrolls from offset 40; otherwise it stays still.
     */
    void appendMessage(String text) {
        messageText = new StringBuffer().append(messageText).append(text).toString();
        int width = screen.menu.measureText(messageText);
        if ((width > GameCanvas.screenWidth - 30)) {
            messageScrolls = true;
            messageTimer = 40;
        } else {
            messageScrolls = false;
        }
    }

    /**
     * Keeps one effect row {id, state, rounds} per order id. An existing row moves to state 1 with
     * the new rounds, while a new row starts in state 0; either way the shared animation counters
     * restart.
     */
    void selectOrder(int orderId, int rounds) {
        for (int i = 0; i < statusEffects.size(); i++) {
            if (((byte[]) statusEffects.elementAt(i))[0] == orderId) {
                byte[] effect = (byte[]) statusEffects.elementAt(i);
                effect[1] = 1;
                effect[2] = (byte) rounds;
                scrollSteps = 0;
                animFrame = 0;
                return;
            }
        }

        byte[] effect = new byte[3];
        effect[0] = (byte) orderId;
        effect[2] = (byte) rounds;
        scrollSteps = (byte) 0;
        animFrame = (byte) 0;
        statusEffects.addElement(effect);
    }

    /**
     * animFrame is shared by all rows. It rises once per row not yet in state 2, and a row enters
     * state 2 when animFrame reaches the frame count of animTable row 21 + state.
     */
    void tickOrders() {
        for (int i = 0; i < statusEffects.size(); i++) {
            byte[] effect = (byte[]) statusEffects.elementAt(i);
            if (effect[1] != 2) {
                animFrame++;
                if (animFrame >= game.screen.animTable[game.slotIds[1][4]][21 + effect[1]].length) {
                    effect[1] = 2;
                }
            }
        }
    }

    /**
     * Removes every row with the id, or all rows for -1. i steps back after each removal so that
     * the row shifted into place is checked as well.
     */
    void clearEffect(int orderId) {
        for (int i = 0; i < statusEffects.size(); i++) {
            if (((byte[]) statusEffects.elementAt(i))[0] == orderId || orderId == -1) {
                statusEffects.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * Validates and starts an order row from a unit grid or an item. It reads [0] id (0 does
     * nothing), [2] type, [3] gold factor, [4] and [6] cost inputs, [5] group and [21] morale
     * need. Checks run in order, and the first failure shows a message and closes the item menu:
     * gold for type 14 (order[3] × 200, so 3 needs 600), type 12 while the caster is ready,
     * dropTimer 24 or 25 against order[6], morale below 100 unless skipCost, then counts[1]
     * against the cost. Type 15 goes to saveGame before the cost check.
     */
    protected void tryExecuteOrder(byte[] order, int slotIndex, PlayerData caster, int tileRow) {
        if (order[0] == 0) {
            return;
        }

        int cost = game.database.calcCost(caster.flags[5], order[4], order[6]);
        // slotIndex 1 and 2 are the item paths from screenModes 12 and 13, which cost nothing.
        if (slotIndex == 1 || slotIndex == 2) {
            cost = 0;
        }
        if (order[2] == 14 && ItemDatabase.gold < order[3] * 200) {
            DialogBox.getInstance(game).showMessage(game.strings[85], null, 2);
            pendingAction = -1;
            game.menuOpen = false;
            return;
        } else if (order[2] == 12 && caster.ready) {
            DialogBox.getInstance(game).showMessage(game.strings[160], null, 2);
            pendingAction = -1;
            game.menuOpen = false;
            return;
        } else if (game.dropTimer == 24 && (order[6] == 0 || order[6] == 2)) {
            DialogBox.getInstance(game).showMessage(game.strings[270], null, 2);
            pendingAction = -1;
            game.menuOpen = false;
            return;
        } else if (game.dropTimer == 25 && (order[6] == 1 || order[6] == 3)) {
            DialogBox.getInstance(game).showMessage(game.strings[271], null, 2);
            pendingAction = -1;
            game.menuOpen = false;
            return;
        } else if (order[21] == 1 && game.database.morale < 100 && !game.skipCost) {
            DialogBox.getInstance(game).showMessage(game.strings[29], null, 2);
            pendingAction = -1;
            game.menuOpen = false;
            return;
        } else if (order[2] == 15) {
            saveGame();
            return;
        } else if (caster.counts[1] < cost) {
            DialogBox.getInstance(game).showMessage(game.strings[107], null, 2);
            pendingAction = -1;
            game.menuOpen = false;
            return;
        } else if (order[2] == 12) {
            game.screenMode = -1;
            game.actionArg = 1;
            caster.slot = (byte) tileRow;
            ((GamePanel) game.panels.elementAt(0)).setOrderData(order);
            caster.submit(caster.slot, 1, order, true);
            return;
        } else {
            // Target kind: even types give 1 and odd types 2, type 14 is forced to 2, types 6 and
            // 7 give 3 and 4, and groups 6 and 7 add 2, so type 4 in group 6 gives 3, a hero
            // target. isDirectOrder repeats this to find kinds 2 and 4, which submit at once. Item
            // orders then use up one item from category 4 (slotIndex 1) or 3 (slotIndex 2).
            int kind = (order[2] % 2 == 0) ? 1 : 2;
            if (order[2] == 14) {
                kind = 2;
            }
            byte group = order[5];
            if (order[2] == 6) {
                kind = 3;
            } else if (order[2] == 7) {
                kind = 4;
            }

            if (group == 6 || group == 7) {
                kind += 2;
            }

            if (isDirectOrder(order)) {
                applyOrderEntry(order, tileRow);
                if (slotIndex > 0) {
                    game.database.applyChange(((byte[]) items.elementAt(index))[0], 5 - slotIndex, -1, ((byte[]) items.elementAt(index))[3]);
                }
                return;
            }
            handleOrderType(kind);
            return;
        }
    }

    /**
     * Starts target choice in screenMode 8 and saves the current mode. Kind 1 picks the first
     * living enemy and kind 3 the first living hero (tileSlot stays as it was when none is alive).
     * Kinds 2 and 4 set submitKind and append a prompt, while kinds 5 and 6, reachable through the
     * group bonus, only switch the mode.
     */
    private void handleOrderType(int kind) {
        messageText = "";
        if (kind == 1) {
            selectNextUnit();
        } else if (kind == 2) {
            submitKind = 2;
            appendMessage(game.strings[108]);
        } else {
            if (kind == 3) {
                submitKind = 3;
                for (int i = 0; i < game.heroes.size(); i++) {
                    if (!((PlayerData) game.heroes.elementAt(i)).isDead()) {
                        tileSlot = (byte) i;
                        game.previousMode = game.screenMode;
                        game.screenMode = 8;
                        return;
                    }
                }

                game.previousMode = game.screenMode;
                game.screenMode = 8;
                return;
            }

            if (kind == 4) {
                submitKind = 4;
                appendMessage(game.strings[197]);
            }
        }

        game.previousMode = game.screenMode;
        game.screenMode = 8;
    }

    /**
     * tileSlot keeps its old value when every enemy is dead.
     */
    private void selectNextUnit() {
        submitKind = 1;

        for (int i = 0; i < game.enemies.units.size(); i++) {
            if (!((PlayerData) game.enemies.units.elementAt(i)).isDead()) {
                tileSlot = (byte) i;
                break;
            }
        }
        setStatusForUnit(tileSlot, game.enemies.units);
    }

    /**
     * Sizes the bottom bar from the frame 9 bounds as (5 + bounds[1]) × 3, so 12 gives 51, and the
     * top bar as row height plus 2. It then repositions the player and units and sets dirtyFlags
     * to 3.
     */
    protected void layoutMenus() {
        spareRank = 10;
        short[] bounds = screen.menu.measureFrame(null, screen.spriteList, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 9, 0);
        screen.menu.measureFrame(null, screen.spriteList, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 4, 0);
        if (3 == 3) {
            BattleScreen.bottomHeight = (byte) ((5 + bounds[1]) * 3);
        } else {
            BattleScreen.bottomHeight = 55;
        }

        BattleScreen.topHeight = (byte) (GameCanvas.rowHeight + 2);
        BattleScreen.topMargin = BattleScreen.topHeight;
        BattleScreen.bottomMargin = BattleScreen.bottomHeight;
        game.setPlayerPosition(BattleScreen.topHeight, BattleScreen.bottomHeight);
        game.repositionUnits();
        game.dirtyFlags = 3;
    }

    protected void resetState() {
        depth = 0;
        pageIndex = 0;
        mode = 0;
        step = 0;
        previousMode = 0;
        slots = new byte[3];
        cursorByte = 0;
        visibleRows = 0;
        ticks = 0;
        index = 0;
    }

    /**
     * Processes a won battle and opens the result screen (screenMode 10). Units are reset as in
     * startBattle. Gold and game.progressTarget are summed per enemy and scaled by rates and
     * equipment bonuses, and drop rewards are rolled, merged and granted unless the 15 roll sets
     * extraGranted.
     */
    void beginRound() {
        step = 0;
        mode = 0;
        screen.textRenderer.resetState(1);
        game.slotCounters = new byte[5];
        game.initSlots();
        clearSelection();
        byte[] entry;
        for (int i = 0; i < game.database.units.size(); i++) {
            PlayerData temp = (PlayerData) game.database.units.elementAt(i);
            temp.reset();
            temp.ready = false;
            temp.pos = 0;

            if (temp.isDead()) {
                temp.counts[0] = 1;
            }
            entry = new byte[1];
            items.addElement(entry);
        }

        totalGold = 0;
        game.progressTarget = 0;
        int goldRate = 100;
        int bonusRate = 100;
        rewards = (byte[][]) null;
        rewards = new byte[10][3];
        addStartingRewards(0);
        for (int i = 0; i < game.enemies.units.size(); i++) {
            PlayerData enemy = (PlayerData) game.enemies.units.elementAt(i);
            // For each enemy with level flags[5], progress = (level - 1) × flags[26] / 6 +
            // flags[26] and gold = flags[25] + level. Level 7 with flags[26] of 12 and flags[25]
            // of 10 gives 24 and 17; elite enemies triple progress and multiply gold by 5/2,
            // giving 72 and 42.
            int baseGold = (enemy.flags[5] - 1) * enemy.flags[26] / 6 + enemy.flags[26];
            int unitGold = enemy.flags[25] + enemy.flags[5];
            if (enemy.elite) {
                baseGold *= 3;
                unitGold = unitGold * 5 / 2;
            }
            totalGold += unitGold;
            game.progressTarget += baseGold;
            addRewardsFrom(enemy);
        }

        int extraPercent = 0;
        mergeDuplicateRewards();
        int rewardCount = 0;
        if (game.rollChance(15)) {
            extraGranted = true;
        } else {
            for (int i = 0; i < rewards.length; i++) {
                if (rewards[i][0] != 0) {
                    ++rewardCount;
                    game.database.applyChange(rewards[i][1], rewards[i][0], rewards[i][2], 0);
                }
            }
        }

        // extraPercent is 0 at this point, so this step leaves totalGold unchanged.
        totalGold = totalGold * (100 + extraPercent) / 100;
        if (game.bonusLevel == 1) {
            goldRate += 400;
            bonusRate += 400;
        }

        if (game.stageIndex == 3 && game.reserve <= 0) {
            game.stageFlag = 2;
        }

        if (game.stageIndex == 2 && game.stageFlag == 0) {
            game.stageFlag = 2;
        }

        if (game.stageIndex >= 4 && game.stageIndex <= 8) {
            if (game.stageFlag == 0) {
                game.stageFlag = 2;
            }
        }

        if (game.slotUnits[game.slotUnits.length - 1] == 3) {
            goldRate += 20;
        } else if (game.slotUnits[game.slotUnits.length - 1] == 6) {
            bonusRate += 20;
        }

        if (game.turnTimer > 0) {
            --game.turnTimer;
            goldRate += 200;
        }

        if (game.stepCount > 0) {
            --game.stepCount;
            bonusRate += 200;
        }
        int goldPercent;
        int bonusPercent;
        // Rates are percentages of the base: with no bonuses gold uses 700 and progress 400, so 30
        // base gold becomes 210. bonusLevel 1 adds 400 to both, a last slot value of 3 or 6 adds
        // 20 to one of them, and each running timer adds 200 while using up one round.
        goldRate += 600;
        bonusRate += 300;
        goldPercent = goldRate + game.screen.menu.sumEquipBonus(5);
        bonusPercent = bonusRate + game.screen.menu.sumEquipBonus(6);
        totalGold = totalGold * goldPercent / 100;
        game.progressTarget = game.progressTarget * bonusPercent / 100;
        // When the stage rules set stageFlag to 2, progress is multiplied by 5, or by 10 for
        // stages 8 and 10, and a message is shown before the stage is cleared.
        if (game.stageIndex > 0 && game.stageFlag == 2) {
            if (game.stageIndex != 10 && game.stageIndex != 8) {
                game.progressTarget *= 5;
            } else {
                game.progressTarget *= 10;
            }
        }
        // At least 1 gold is always granted.
        if (totalGold <= 0) {
            totalGold = 1;
        }

        ItemDatabase.gold += totalGold;
        buildSummaryText(rewardCount);
        messageText = "";
        visibleRows = 2;
        index = 0;
        cursorByte = 0;
        game.slotProgress = new int[5];
        damage = GameCanvas.screenWidth;
        game.done = false;
        game.screen.resetDisplay();
        game.screenMode = 10;
        if (game.stageIndex > 0 && game.stageFlag == 2) {
            String genderText = "";
            if (game.stageIndex != 10 && game.stageIndex != 8) {
                genderText = game.strings[272];
            } else {
                genderText = game.strings[274];
            }
            DialogBox.getInstance(game).showMessage(new StringBuffer().append(game.strings[52]).append(game.colorCodes).append(2).append(genderText).append(game.messageText).toString(), null, 2);
            game.stageIndex = -1;
            game.stageFlag = 0;
        }
    }

    /**
     * Builds the summary: the gold line, then either one line per reward with its name and count,
     * or a no-reward line. Names come from units2 for kinds below 3, the text table for kind 3 and
     * the item table for 4 and above.
     */
    private void buildSummaryText(int rewardCount) {
        statusLine = "";
        statusLine = new StringBuffer().append(statusLine).append(game.strings[127]).append(game.colorCodes).append(2).append(totalGold).append(game.strings[126]).append(game.messageText).append(game.newline).toString();
        if (rewardCount > 0) {
            statusLine = new StringBuffer().append(statusLine).append(game.strings[90]).append(game.newline).toString();
            for (int i = 0; i < rewards.length; i++) {
                if (rewards[i][2] != 0) {
                    String[] label = new String[]{""};
                    if (rewards[i][0] < 3) {
                        GameCanvas.lookup(game.screen.units2, rewards[i][1], 0, 0, label, false);
                    } else if (rewards[i][0] == 3) {
                        GameCanvas.lookup(game.screen.textTable, rewards[i][1], 0, 0, label, false);
                    } else if (rewards[i][0] >= 4) {
                        GameCanvas.lookup(game.screen.itemTable, rewards[i][1], 0, 0, label, false);
                    }
                    statusLine = new StringBuffer().append(statusLine).append("").append(game.colorCodes).append(1).append(label[0]).append(game.messageText).append(game.colorCodes).append(2).append("  x ").append(rewards[i][2]).append(game.messageText).append(game.newline).toString();
                }
            }
        } else {
            statusLine = new StringBuffer().append(statusLine).append(game.strings[115]).append(game.newline).toString();
        }
    }

    /**
     * Folds later rows with the same kind and id into the first one, adding 1 per duplicate and
     * zeroing the copy. Rows {4,2,1}, {5,15,1}, {4,2,1} become {4,2,2}, {5,15,1}, {0,0,0}.
     */
    private void mergeDuplicateRewards() {
        for (int i = 0; i < rewards.length; i++) {
            if (rewards[i][2] != 0) {
                for (int j2 = i + 1; j2 < rewards.length; j2++) {
                    if (rewards[i][0] == rewards[j2][0] && rewards[i][1] == rewards[j2][1]) {
                        rewards[i][2]++;
                        rewards[j2][0] = 0;
                        rewards[j2][1] = 0;
                        rewards[j2][2] = 0;
                    }
                }
            }
        }
    }

    /**
     * Opens a battle list by kind and puts the selection on row 0. Kind 3 lists the active unit's
     * grid rows, 4 and 5 give 3 or 6 numbered rows, 6 lists ready units, and 11 and 12 list
     * inventory slots. Kind 13 lists filtered grid entries of category selectedTileId - 1, or all
     * categories for 0. visibleRows is computed with the footer height, then recomputed with the
     * title height for kinds 3 and 6.
     */
    void openCommandMenu(int kind) {
        clearSelection();
        damage = 0;
        phase = 0;
        screen.menu.redraw();
        mode = 0;
        submitKind = 0;
        selectedId = 0;
        visibleRows = (short) ((usableHeight - footerHeight - screen.topInset - screen.bottomInset - padding * 2) / (GameCanvas.rowHeight + 2));
        screen.textRenderer.resetState(1);
        if (kind == 3) {
            PlayerData unit = screen.menu.getUnit(game.activeUnit, game.database);
            visibleRows = (short) ((usableHeight - titleHeight - screen.topInset - screen.bottomInset - padding * 2) / (GameCanvas.rowHeight + 2));
            for (int i = 0; i < unit.grid.length; i++) {
                items.addElement(unit.grid[i]);
            }
        } else if (kind == 4) {
            addNumberedOptions(3);
        } else if (kind == 5) {
            addNumberedOptions(6);
        } else if (kind == 6) {
            step = 0;
            visibleRows = (short) ((usableHeight - titleHeight * 2 - screen.topInset - screen.bottomInset - padding * 2) / (GameCanvas.rowHeight + 2));
            collectReadyUnits();
        } else {
            if (kind != 11 && kind != 12) {
                if (kind == 13) {
                    if (selectedTileId == 0) {
                        collectAllBuildings(0, true);
                    } else {
                        collectBuildingsByTile(selectedTileId - 1, true);
                    }
                }
            } else {
                collectTileOptions(kind);
            }
        }

        cursorByte = 0;
        index = 0;
    }

    /**
     * Appends itemList rows with [1] = 3 whose text table column 2 equals tile. With filter on,
     * rows whose column 3 is 16 or 12 are left out.
     */
    private void collectBuildingsByTile(int tile, boolean filter) {
        for (int i = 0; i < game.database.itemList.size(); i++) {
            byte[] building = (byte[]) game.database.itemList.elementAt(i);
            if (building[1] == 3) {
                byte kind = (byte) GameCanvas.lookup(screen.textTable, building[0], 3, 0, null, false);
                if (!filter || kind != 16 && kind != 12) {
                    byte buildingTile = (byte) GameCanvas.lookup(screen.textTable, building[0], 2, 0, null, false);
                    if (buildingTile == tile) {
                        items.addElement(building);
                    }
                }

            }
        }
    }

    /**
     * Visits categories 0 to 4 in order, so the list is grouped by category.
     */
    void collectAllBuildings(int switchTile, boolean filter) {
        for (int tile = 0; tile < 5; tile++) {
            collectBuildingsByTile(tile, filter);
        }
    }

    /**
     * Appends every itemList row whose [1] equals type.
     */
    private void collectByType(int type) {
        for (int i = 0; i < game.database.itemList.size(); i++) {
            byte[] building = (byte[]) game.database.itemList.elementAt(i);
            if (building[1] == type) {
                items.addElement(building);
            }
        }
    }

    /**
     * Appends inventory slots with a positive count in [2]. Option 11 takes category 4 with a
     * non-zero id. Option 12 takes category 5, keeping only column 2 equal to 21 when viewMode is
     * 2. Option 13 takes category 6 with an id above 2, plus every category 7 slot.
     */
    private void collectTileOptions(int tile) {
        for (int i = 0; i < game.database.itemSlots.length; i++) {
            if (game.database.itemSlots[i][2] > 0) {
                if (tile == 11 && game.database.itemSlots[i][1] == (tile - 7) && game.database.itemSlots[i][0] != 0) {
                    items.addElement(game.database.itemSlots[i]);
                } else if (tile == 12 && game.database.itemSlots[i][1] == (tile - 7) && game.database.itemSlots[i][0] != 0) {
                    byte subType = (byte) GameCanvas.lookup(screen.itemTable, game.database.itemSlots[i][0], 2, 0, null, false);
                    if (subType == 21 || game.viewMode != 2) {
                        items.addElement(game.database.itemSlots[i]);
                    }
                }
                if (tile == 13 && ((((game.database.itemSlots[i][1] == (tile - 7) && game.database.itemSlots[i][0] > 2)) || (game.database.itemSlots[i][1] == 7)))) {
                    items.addElement(game.database.itemSlots[i]);
                }
            }
        }
    }

    /**
     * Rebuilds the list as count rows holding 0 to count - 1 and sets visibleRows to 3; callers
     * that need another height set it afterwards.
     */
    void addNumberedOptions(int count) {
        clearSelection();
        visibleRows = 3;
        for (int i = 0; i < count; i++) {
            byte[] entry = new byte[1];
            entry[0] = (byte) i;
            items.addElement(entry);
        }
    }

    /**
     * Fills reward rows 0 and 1. Row 0 is kind 4, id 1 + offset, given on a colorCodes[0] + bonus
     * roll or when forceSpawn is set. Leaders at levels 1 to 40 get offset 0 or 1 and those above
     * 40 get 1 or 2, and a 50 roll adds 3, so level 45 with offset 2 plus 3 gives id 6. Row 1 is
     * kind 5, id 14 + randomInt(0, 7), where 14 and 18 become 15.
     */
    void addStartingRewards(int bonus) {
        int offset = 0;
        PlayerData leader = (PlayerData) game.database.units.elementAt(0);
        if (game.rollChance(colorCodes[0] + bonus) || game.forceSpawn) {
            if (leader.flags[5] > 0 && leader.flags[5] <= 40) {
                offset = game.rollChance(50) ? 0 : 1;
            } else if (leader.flags[5] > 40) {
                offset = game.rollChance(50) ? 1 : 2;
            }

            if (game.rollChance(50)) {
                offset += 3;
            }
            rewards[0][0] = 4;
            rewards[0][1] = (byte) (1 + offset);
            rewards[0][2] = 1;
        }

        if (game.rollChance(colorCodes[1] + bonus)) {
            int roll = game.randomInt(0, 7);
            rewards[1][0] = 5;
            rewards[1][1] = (byte) (14 + roll);
            rewards[1][2] = 1;
            if (rewards[1][1] == 14 || rewards[1][1] == 18) {
                rewards[1][1] = 15;
            }
        }
    }

    /**
     * Only elite or boss units drop rewards. Drops are read until an id of 0, and each is rolled
     * with its own chance in [2]. A winning drop goes into the first free row with count 1 and is
     * not stored when all ten rows are taken.
     */
    void addRewardsFrom(PlayerData actor) {
        if (actor.elite || actor.boss) {
            for (int i = 0; i < actor.drops.length; i++) {
                if (actor.drops[i][0] == 0) {
                    break;
                }

                if (game.rollChance(actor.drops[i][2])) {
                    for (int j = 0; j < rewards.length; j++) {
                        if (rewards[j][2] == 0) {
                            rewards[j][0] = actor.drops[i][0];
                            rewards[j][1] = actor.drops[i][1];
                            rewards[j][2] = 1;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Per-call handler for menuKind 3, which first advances timers. A won battle counts
     * battleState past 20 and then runs beginRound; the help text clears when its timer ends; a
     * scrolling message moves 3 pixels and restarts at screen width less 40 once it has left the
     * left edge. Keys other than 48 are then ignored in screenMode -1, and also while activeUnit
     * is below 3 and battleState is not -1 outside screenMode 16. While battleState is above 0,
     * keys act only in screenMode 10.
     */
    protected void tickAndHandleKey(int keyCode, int held) {
        if (game.battleWon) {
            game.battleState++;
            if (game.battleState > 20) {
                game.battleWon = false;
                damage = 0;
                game.battleState = -1;
                beginRound();
            }
        }
        if (game.helpTimer > 0) {
            game.helpTimer--;
            if (game.helpTimer == 0) {
                game.helpText = "";
            }
        }
        if (messageScrolls && !messageText.equals("")) {
            messageTimer -= 3;
            int timerCopy = messageTimer;
            if (timerCopy + GameCanvas.font.stringWidth(messageText) < 0) {
                messageTimer = GameCanvas.screenWidth - 40;
            }
        }
        tickOrders();
        // A paused game goes straight back to the scene.
        if (game.isPaused) {
            startBattle();
            return;
        }
        if (game.screenMode == -1 && keyCode != 48) {
            return;
        }
        if (game.activeUnit < 3 && game.battleState != -1 && game.screenMode != 16 && keyCode != 48) {
            return;
        }
        if (game.battleState > 0 && game.screenMode != 10) {
            return;
        }
        switch (keyCode) {
            case -7:
                messageText = "";
                clearMessage();
                break;
            case -6:
            case -5:
            case 53: {
                PlayerData unit = screen.menu.getUnit(game.activeUnit, game.database);
                // Confirm by screenMode: 2 command grid, 3 orders, 4 and 5 category rows, 6
                // buying, 8 target choice, 9 hero choice for an item, 10 results, 11 to 13 item
                // lists, 15 bonus rewards.
                switch (game.screenMode) {
                    case 2:
                        handleActionSelect();
                        break;
                    case 3:
                        if (items.size() == 0) {
                            return;
                        }
                        pageIndex = 0;
                        tryExecuteOrder((byte[]) items.elementAt(index), 0, unit, index);
                        break;
                    case 4:
                        if (items.size() == 0) {
                            return;
                        }
                        if (index < 2) {
                            selectedTileId = index;
                            // Rows 0 and 1 open screenMode 11 or 12 (4 + 7 + row), and other rows
                            // show a message.
                            game.screenMode += 7 + index;
                            openCommandMenu(game.screenMode);
                        } else {
                            DialogBox.getInstance(game).showMessage(game.strings[92], null, 2);
                        }
                        break;
                    case 5:
                        if (items.size() == 0) {
                            return;
                        }
                        selectedTileId = index;
                        game.screenMode = 13;
                        openCommandMenu(game.screenMode);
                        break;
                    case 6: {
                        buySelected();
                        break;
                    }
                    case 8: {
                        messageText = "";
                        statusText = "";
                        PlayerData actor = screen.menu.getUnit(((int[]) game.turnOrder.elementAt(game.turnIndex))[1], game.database);
                        // The turn phase check uses the selected order id on the order page
                        // (pageIndex 0) and 0 on the target page.
                        if (pageIndex == 0) {
                            if (checkTurnPhase(((byte[]) items.elementAt(index))[0])) {
                                screen.clearMenu();
                                break;
                            }
                        } else if (checkTurnPhase(0)) {
                            screen.clearMenu();
                            break;
                        }
                        // menuOpen marks an order started from an item. The target id comes from
                        // submitKind, and one item is used up: from category 4 when it came from
                        // screenMode 12, otherwise from category 3 with its variant.
                        if (game.menuOpen) {
                            if (submitKind == 1) {
                                game.actionArg = (byte) ((PlayerData) game.enemies.units.elementAt(tileSlot)).values[12];
                            } else if (submitKind == 3) {
                                game.actionArg = (byte) ((PlayerData) game.heroes.elementAt(tileSlot)).values[12];
                            } else if (submitKind == 2) {
                                game.actionArg = -1;
                            } else if (submitKind == 4) {
                                game.actionArg = -2;
                            }
                            game.screenMode = -1;
                            menuSlot = 0;
                            byte[] encoded = actor.encode(actor);
                            if (game.previousMode == 12) {
                                setStatusForId(((byte[]) items.elementAt(index))[0]);
                                game.database.applyChange(((byte[]) items.elementAt(index))[0], 4, -1, 0);
                            } else {
                                game.unitActive = true;
                                setStatusFromBytes(encoded);
                                game.database.applyChange(((byte[]) items.elementAt(index))[0], 3, -1, ((byte[]) items.elementAt(index))[3]);
                            }
                            actor.submit(menuSlot, game.actionArg, encoded, true);
                        } else if (pageIndex == 0) {
                            if (submitKind == 1) {
                                game.actionArg = (byte) ((PlayerData) game.enemies.units.elementAt(tileSlot)).values[12];
                            } else if (submitKind == 3) {
                                game.actionArg = (byte) ((PlayerData) game.heroes.elementAt(tileSlot)).values[12];
                            } else if (submitKind == 2) {
                                game.actionArg = -1;
                            } else if (submitKind == 4) {
                                game.actionArg = -2;
                            }
                            items.removeAllElements();
                            for (int i = 0; i < actor.grid.length; i++) {
                                items.addElement(actor.grid[i]);
                            }
                            game.screenMode = -1;
                            menuSlot = indexOfId(actor.grid, ((byte[]) items.elementAt(index))[0]);
                            actor.slot = menuSlot;
                            byte[] encoded = actor.encode(actor);
                            setStatusFromBytes(encoded);
                            actor.submit(menuSlot, game.actionArg, encoded, true);
                        } else {
                            applyItem(actor, ((PlayerData) game.enemies.units.elementAt(tileSlot)).values[12]);
                        }
                        game.actionKind = 0;
                        clearSelection();
                        game.dirtyFlags |= 1;
                        break;
                    }
                    case 9:
                        messageText = "";
                        statusText = "";
                        // After buying (previousMode 6), the item is used without the check, the
                        // price in game.damage is charged, and game.damage becomes minus
                        // activeUnit. Otherwise a refused use shows a message and stops before
                        // game.reserve is lowered.
                        if (game.previousMode == 6) {
                            game.useItemOn(((byte[]) items.elementAt(index))[0], (PlayerData) game.heroes.elementAt(tileSlot), false);
                            finishOrder(15);
                            ItemDatabase.gold -= game.damage;
                            game.damage = -game.activeUnit;
                        } else {
                            if (!game.useItemOn(((byte[]) items.elementAt(index))[0], (PlayerData) game.heroes.elementAt(tileSlot), true)) {
                                DialogBox.getInstance(game).showMessage(game.strings[198], null, 2);
                                break;
                            }
                            finishOrder(15);
                        }
                        game.reserve--;
                        submitKind = 0;
                        break;
                    case 10: {
                        // Result screen. The first confirm only raises step. Later confirms first
                        // run tickSlots until game.done, then move mode to the next non-empty slot
                        // whose counter is still above 0. When none remains, mode is restored and
                        // the game enters screenMode 15 (stage 0) or returns to the scene.
                        ++step;
                        int finished = 0;
                        byte savedMode = mode;
                        if (step > 1) {
                            if (mode == 0) {
                                while (!game.done) {
                                    game.tickSlots();
                                }
                            }
                            ++mode;
                            if (mode > 0 && mode <= game.slotUnits.length) {
                                int allDone = 1;
                                for (int i = mode - 1; i < game.slotUnits.length; i++) {
                                    if (game.slotUnits[i] == 0) {
                                        ++mode;
                                    } else {
                                        if (game.slotCounters[i] > 0) {
                                            allDone = 0;
                                            break;
                                        }
                                        ++mode;
                                    }
                                }
                                if (allDone != 0) {
                                    finished = 1;
                                }
                            } else {
                                finished = 1;
                            }
                        }
                        if (finished != 0) {
                            mode = savedMode;
                            if (game.stageIndex == 0) {
                                game.screenMode = 15;
                                step = 0;
                                break;
                            }
                            startBattle();
                        }
                        break;
                    }
                    case 11:
                        // Uses the item now and, when tryBoardTile accepts it, points tileSlot at
                        // the first living hero.
                        if (items.size() == 0 || !tryBoardTile(true)) {
                            break;
                        }
                        tileSlot = 0;
                        while (((PlayerData) game.heroes.elementAt(tileSlot)).isDead()) {
                            tileSlot++;
                            if (tileSlot >= game.heroes.size()) {
                                tileSlot = 0;
                            }
                        }
                        setStatusForUnit(tileSlot, game.heroes);
                        break;
                    case 12: {
                        if (items.size() == 0) {
                            break;
                        }
                        game.menuOpen = true;
                        // Builds a one-row order from column 3 of the selected item and runs it as
                        // item path 1.
                        game.resultItem = (byte) GameCanvas.lookup(screen.itemTable, ((byte[]) items.elementAt(index))[0], 3, 0, null, false);
                        game.resultState = 0;
                        byte[][] cells = new byte[1][22];
                        screen.menu.fillUnitEntry(cells, game.resultItem, game.resultState, -1);
                        tryExecuteOrder(cells[0], 1, unit, 0);
                        break;
                    }
                    case 13: {
                        if (items.size() == 0) {
                            break;
                        }
                        String[] label = new String[]{""};
                        GameCanvas.lookup(screen.textTable, ((byte[]) items.elementAt(index))[0], 0, 0, label, false);
                        label[0] = new StringBuffer().append(label[0]).append((((byte[]) items.elementAt(index))[0] <= 40) ? game.strings[(132 + ((byte[]) items.elementAt(index))[3])] : game.strings[135]).toString();
                        // Choice 0 runs the selected entry as item path 2, and choice 1 shows its
                        // info in screenMode 14.
                        DialogBox.getInstance(game).showChoice(label[0], 0);
                        if (screen.subResult == 0) {
                            game.menuOpen = true;
                            game.resultItem = ((byte[]) items.elementAt(index))[0];
                            game.resultState = ((byte[]) items.elementAt(index))[3];
                            byte[][] cells = new byte[1][22];
                            screen.menu.fillUnitEntry(cells, game.resultItem, game.resultState, -1);
                            tryExecuteOrder(cells[0], 2, unit, 0);
                            break;
                        }
                        if (screen.subResult == 1) {
                            game.previousMode = game.screenMode;
                            game.screenMode = 14;
                            screen.menu.redraw();
                        }
                        break;
                    }
                    case 15: {
                        // Bonus screen after a stage-0 result. Rewards are rolled again with 40
                        // added to both chances, plus a 50 roll for kind 7, id 24 to 31, in row 3;
                        // they are granted together with totalGold a second time. The next confirm
                        // returns to the scene.
                        if (step == 0) {
                            rewards = (byte[][]) null;
                            rewards = new byte[10][3];
                            addStartingRewards(40);
                            if (game.rollChance(50)) {
                                int itemId = game.randomInt(24, 31);
                                rewards[3][0] = 7;
                                rewards[3][1] = (byte) itemId;
                                rewards[3][2] = 1;
                            }

                            mergeDuplicateRewards();
                            int count = 0;
                            for (int i = 0; i < rewards.length; i++) {
                                if (rewards[i][2] != 0) {
                                    ++count;
                                    game.database.applyChange(rewards[i][1], rewards[i][0], rewards[i][2], 0);
                                }
                            }

                            ItemDatabase.gold += totalGold;
                            statusLine = new StringBuffer().append(game.strings[127]).append(game.colorCodes).append(2).append(totalGold).append(game.strings[126]).append(game.messageText).append(game.newline).toString();
                            buildSummaryText(count);
                        }
                        ++step;
                        if (step > 1) {
                            startBattle();
                        }
                        break;
                    }
                    default:
                        break;
                }
                screen.clearMenu();
                break;
            }
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                handleKeyNav(keyCode);
                break;
            // Key 35 ('#') on the command grid uses grid row 2 directly and arms pendingAction 3;
            // pressed again while armed, it sends confirm instead.
            case 35:
                if (game.screenMode != 2 && game.screenMode != 8 && game.screenMode != 9) {
                    screen.clearMenu();
                    break;
                }
                if (pendingAction == 3) {
                    screen.pressKey(53);
                    pendingAction = -1;
                    break;
                }
                if (game.screenMode == 2) {
                    openCommandMenu(3);
                    if (checkTurnPhase(((byte[]) items.elementAt(2))[0])) {
                        screen.clearMenu();
                        break;
                    }
                    if (((byte[]) items.elementAt(2))[0] == 0) {
                        DialogBox.getInstance(game).showMessage(game.strings[300], null, 2);
                        screen.clearMenu();
                        break;
                    }
                    pendingAction = 3;
                    index = 2;
                    showSelectedInfo();
                    selectAndOpen(2);
                    index = 2;
                    screen.clearMenu();
                }
                break;
            // Key 42 ('*') on the command grid opens screenMode 4, as actionKind 2 does, unless
            // the turn phase blocks it.
            case 42:
                if (game.screenMode != 2) {
                    screen.clearMenu();
                    break;
                }
                if (checkTurnPhase(-1)) {
                    screen.clearMenu();
                    break;
                }
                game.actionKind = 2;
                game.screenMode = 4;
                openCommandMenu(game.screenMode);
                screen.clearMenu();
                break;
            // Key 48 ('0'), once unlockFlags[3] is set, assigns an attack target automatically
            // from the command grid and sets inputLocked; in any other mode it clears inputLocked.
            case 48:
                if (game.unlockFlags[3] > 0) {
                    if (game.screenMode == 2) {
                        game.inputLocked = true;
                        PlayerData unit = screen.menu.getUnit(game.activeUnit, game.database);
                        game.assignAttackTarget(unit);
                        game.actionKind = 0;
                    } else {
                        game.inputLocked = false;
                    }
                }
                screen.clearMenu();
                break;
            // Key 49 ('1') starts choosing an enemy target as actionKind 0 does and arms
            // pendingAction 0.
            case 49:
                if (game.screenMode != 2 && game.screenMode != 8 && game.screenMode != 9) {
                    screen.clearMenu();
                    break;
                }
                if (checkTurnPhase(0)) {
                    screen.clearMenu();
                    break;
                }
                if (pendingAction == 0) {
                    screen.pressKey(53);
                    pendingAction = -1;
                    break;
                }
                if (game.screenMode == 2) {
                    pendingAction = 0;
                    game.previousMode = 2;
                    game.actionKind = 0;
                    depth = 1;
                    pageIndex = 1;
                    selectNextUnit();
                    game.screenMode = 8;
                    screen.clearMenu();
                }
                break;
            // Key 51 ('3') opens the order list at the unit's remembered page, as actionKind 1
            // does.
            case 51:
                if (game.screenMode == 2) {
                    game.actionKind = 1;
                    game.screenMode = 3;
                    openCommandMenu(game.screenMode);
                    PlayerData unit = screen.menu.getUnit(game.activeUnit, game.database);
                    visibleRows = (short) ((usableHeight - titleHeight - screen.bottomInset - screen.topInset - padding * 2) / (GameCanvas.rowHeight + 3));
                    index = (short) unit.page;
                    cursorByte = (byte) ((index > visibleRows) ? (index - visibleRows) : 0);
                    screen.clearMenu();
                }
                break;
            // Key 55 ('7') uses grid row 0 directly and arms pendingAction 1.
            case 55:
                if (game.screenMode != 2 && game.screenMode != 8 && game.screenMode != 9) {
                    screen.clearMenu();
                    break;
                }
                if (pendingAction == 1) {
                    screen.pressKey(53);
                    pendingAction = -1;
                    break;
                }
                if (game.screenMode == 2) {
                    openCommandMenu(3);
                    if (checkTurnPhase(((byte[]) items.elementAt(0))[0])) {
                        screen.clearMenu();
                        break;
                    }
                    if (((byte[]) items.elementAt(0))[0] == 0) {
                        DialogBox.getInstance(game).showMessage(game.strings[300], null, 2);
                        screen.clearMenu();
                        break;
                    }
                    pendingAction = 1;
                    index = 0;
                    showSelectedInfo();
                    selectAndOpen(0);
                    index = 0;
                    screen.clearMenu();
                }
                break;
            // Key 57 ('9') uses grid row 1 directly and arms pendingAction 2.
            case 57:
                if (game.screenMode != 2 && game.screenMode != 8 && game.screenMode != 9) {
                    screen.clearMenu();
                    break;
                }
                if (pendingAction == 2) {
                    screen.pressKey(53);
                    pendingAction = -1;
                    break;
                }
                if (game.screenMode == 2) {
                    openCommandMenu(3);
                    if (checkTurnPhase(((byte[]) items.elementAt(1))[0])) {
                        screen.clearMenu();
                        break;
                    }
                    if (((byte[]) items.elementAt(1))[0] == 0) {
                        DialogBox.getInstance(game).showMessage(game.strings[300], null, 2);
                        screen.clearMenu();
                        break;
                    }
                    pendingAction = 2;
                    index = 1;
                    showSelectedInfo();
                    selectAndOpen(1);
                    index = 1;
                    screen.clearMenu();
                }
                break;
            default:
                break;
        }
    }

    /**
     * For actionKind 3 to 5, shows the description of grid row actionKind - 3 built from its id,
     * its event table entry plus 1 and its variant. An empty row or any other kind clears the
     * message.
     */
    void showSelectedInfo() {
        PlayerData unit = screen.menu.getUnit(game.activeUnit, game.database);
        if (game.actionKind > 2) {
            if (unit.grid[game.actionKind - 3][0] > 0) {
                String description = GamePanel.buildDescription(unit.grid[game.actionKind - 3][0],
                        game.eventTable[unit.grid[game.actionKind - 3][0]][0] + 1,
                        unit.grid[game.actionKind - 3][1], false, false);
                messageText = "";
                appendMessage(description);
            } else {
                messageText = "";
            }
        } else {
            messageText = "";
        }
    }

    /**
     * Submits the entry at once for the active unit in the given slot. submitKind 2 and 4 become
     * actionArg -1 and -2, and other kinds leave actionArg as it was.
     */
    private void applyOrderEntry(byte[] entry, int slot) {
        if (submitKind == 2) {
            game.actionArg = -1;
        } else if (submitKind == 4) {
            game.actionArg = -2;
        }

        submitKind = 0;
        PlayerData unit = screen.menu.getUnit(game.activeUnit, game.database);
        game.screenMode = -1;
        setStatusFromBytes(entry);
        unit.submit((byte) slot, game.actionArg, entry, true);
    }

    /**
     * Same kind computation as tryExecuteOrder. Kinds 2 and 4 need no target, so the kind is
     * stored in submitKind and true is returned.
     */
    private boolean isDirectOrder(byte[] entry) {
        boolean result = false;
        int type = (entry[2] % 2 == 0) ? 1 : 2;
        if (entry[2] == 14) {
            type = 2;
        }

        byte group = entry[5];
        if (entry[2] == 6) {
            type = 3;
        } else if (entry[2] == 7) {
            type = 4;
        }

        if (group == 6 || group == 7) {
            type += 2;
        }

        if (type == 2 || type == 4) {
            submitKind = (byte) type;
            result = true;
        }

        return result;
    }

    /**
     * Returns true and shows a message when the turn is locked to another phase. blockState -1
     * means no lock, and a match with expectedPhase passes. Lock 0 names strings[159], and other
     * locks show the text table column 9 name.
     */
    private boolean checkTurnPhase(int expectedPhase) {
        if (game.blockState == -1) {
            return false;
        }

        if (game.blockState == expectedPhase) {
            return false;
        }

        if (game.blockState == 0) {
            DialogBox.getInstance(game).showMessage(new StringBuffer().append(game.strings[158]).append(game.colorCodes).append(1).append(game.strings[159]).append(game.messageText).toString(), null, 2);
        } else {
            String[] label = new String[]{""};
            GameCanvas.lookup(screen.textTable, game.blockState, 9, 0, label, false);
            DialogBox.getInstance(game).showMessage(new StringBuffer().append(game.strings[158]).append(game.colorCodes).append(1).append(label[0]).append(game.messageText).toString(), null, 2);
        }
        return true;
    }

    /**
     * Runs grid row row as the quick action: actionKind becomes row + 3, the list is reloaded from
     * the active unit and the row executed. If that starts target choice, previousMode 2 makes
     * backing out return to the grid.
     */
    private void selectAndOpen(int row) {
        pageIndex = 0;
        game.actionKind = (byte) (row + 3);
        PlayerData unit = screen.menu.getUnit(game.activeUnit, game.database);
        openCommandMenu(3);
        tryExecuteOrder((byte[]) items.elementAt(row), 0, unit, row);
        if (game.screenMode == 8) {
            game.previousMode = 2;
        }
    }

    /**
     * Applies the selected item by its column 2 type. Types 5 and 6 set morale to 100 (type 5 is
     * refused when morale is already 100), and type 6 also sets skipCost; type 7 refreshes units,
     * and other types start a hero pick in screenMode 9. With useNow, one item is used up; without
     * it, game.damage is paid and screenMode 2 resumes. Returns false on a refusal and for types 5
     * and 6 when buying.
     */
    private boolean tryBoardTile(boolean useNow) {
        byte itemId = ((byte[]) items.elementAt(index))[0];
        int itemType = GameCanvas.lookup(screen.itemTable, itemId, 2, 0, null, false);
        GameCanvas.lookup(screen.itemTable, itemId, 1, 0, null, false);
        PlayerData unit = screen.menu.getUnit(game.activeUnit, game.database);
        if (itemType != 5 && itemType != 6) {
            if (itemType == 7) {
                game.screen.menu.refreshUnits(0);
                if (useNow) {
                    game.database.applyChange(itemId, 4, -1, 0);
                    finishOrder(15);
                } else {
                    game.screenMode = 2;
                    ItemDatabase.gold -= game.damage;
                }
                game.addAnimationEntry(5, 0, unit.values[0] + game.viewData[6], unit.values[1] + game.viewData[7], 0, 0, 0, 0, -1);
            } else {
                game.previousMode = game.screenMode;
                game.screenMode = 9;
                submitKind = 3;
            }
        } else {
            if (game.database.morale == 100 && itemType == 5) {
                DialogBox.getInstance(game).showMessage(game.strings[46], null, 2);
                return false;
            }
            if (!useNow) {
                game.database.morale = 100;
                if (itemType == 6) {
                    game.skipCost = true;
                }
                game.screenMode = 2;
                ItemDatabase.gold -= game.damage;
                game.addAnimationEntry(5, 0, unit.values[0] + game.viewData[6], unit.values[1] + game.viewData[7], 0, 0, 0, 0, -1);
                return false;
            } else {
                game.database.applyChange(itemId, 4, -1, 0);
                applyTileEffect(itemType - 5);
                game.addAnimationEntry(5, 0, unit.values[0] + game.viewData[6], unit.values[1] + game.viewData[7], 0, 0, 0, 0, -1);
            }
        }
        return true;
    }

    /**
     * Row of the grid that holds itemId, or -1 when no row does.
     */
    private byte indexOfId(byte[][] grid, byte itemId) {
        for (int i = 0; i < grid.length; i++) {
            if (grid[i][0] == itemId) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * Sets morale to 100, sets skipCost for flag 1, and finishes the order with 15.
     */
    void applyTileEffect(int flag) {
        game.database.morale = 100;
        if (flag == 1) {
            game.skipCost = true;
        }
        finishOrder(15);
    }

    /**
     * Ends the current order. The status is read from the selected entry before clearSelection
     * empties the list, and the active unit gets step type 14 with param as its extra value.
     */
    private void finishOrder(int param) {
        statusText = "";
        game.dirtyFlags = 1;
        game.screenMode = -1;
        game.lastResult = 0;
        setStatusForId(((byte[]) items.elementAt(index))[0]);
        PlayerData unit = screen.menu.getUnit(game.activeUnit, game.database);
        unit.slot = 0;
        unit.extraParam = (short) param;
        unit.stepType = 14;
        submitKind = 0;
        game.actionKind = 0;
        clearSelection();
    }

    /**
     * Buys the selected item when gold covers its column 6 price, which is kept in game.damage for
     * the charge taken later; maxValue is set to the item id. When tryBoardTile succeeds, the
     * first living hero is picked with previousMode 6, and that mode makes the screenMode 9
     * confirm charge the price.
     */
    protected void buySelected() {
        game.maxValue = ((byte[]) items.elementAt(index))[0];
        int price = GameCanvas.lookup(screen.itemTable, ((byte[]) items.elementAt(index))[0], 6, 0, null, false);
        game.damage = price;
        GameCanvas.lookup(screen.itemTable, ((byte[]) items.elementAt(index))[0], 1, 0, null, false);
        if (ItemDatabase.gold >= price) {
            if (tryBoardTile(false)) {
                game.previousMode = 6;
                tileSlot = 0;
                while (((PlayerData) game.heroes.elementAt(tileSlot)).isDead()) {
                    tileSlot++;
                    if (tileSlot >= game.heroes.size()) {
                        tileSlot = 0;
                    }
                }

                setStatusForUnit(tileSlot, game.heroes);
            }
        } else {
            DialogBox.getInstance(game).showMessage(game.strings[85], null, 2);
        }

    }

    /**
     * Movement for menuKind 3 by screenMode. The grid moves with adjustSlot and updates its
     * description. Modes 4 to 6 scroll vertically, and left and right cycle the three tabs (left
     * from 4 gives 6). Target choices cycle living enemies or heroes, and the result screen pages
     * with scrollPage at step 1.
     */
    protected void handleKeyNav(int keyCode) {
        if (game.screenMode == 2) {
            game.actionKind = adjustSlot(keyCode, game.actionKind);
            showSelectedInfo();
        }
        if (game.screenMode == 3 || game.screenMode == 16) {
            scrollList(items, keyCode, 6, true);
        }
        if (game.screenMode > 3 && game.screenMode <= 6) {
            scrollList(items, keyCode, 6, true);
            if (keyCode != 52 && keyCode != -3) {
                if (keyCode == 54 || keyCode == -4) {
                    game.screenMode++;
                    if (game.screenMode > 6) {
                        game.screenMode = 4;
                    }
                    openCommandMenu(game.screenMode);
                }
            } else {
                game.screenMode--;
                if (game.screenMode <= 3) {
                    game.screenMode = 6;
                }
                openCommandMenu(game.screenMode);
            }
        }
        if (game.screenMode == 8 && submitKind == 1) {
            cycleTarget(keyCode, game.enemies.units, 0);
        } else if (game.screenMode == 8 && submitKind == 3) {
            cycleTarget(keyCode, game.heroes, game.heroes.size());
        } else if (game.screenMode == 9 && submitKind == 3) {
            cycleTarget(keyCode, game.heroes, game.heroes.size());
        } else if (game.screenMode != 11 && game.screenMode != 12 && game.screenMode != 13) {
            if (game.screenMode == 10 && step == 1 && mode == 0) {
                scrollPage(items, keyCode);
            } else if (game.screenMode == 14) {
                scrollList(items, keyCode, 5, true);
            }
        } else {
            scrollList(items, keyCode, 6, true);
        }
        screen.clearMenu();
    }

    // Moves over a 3x2 grid of slots: up/down by a row, left/right within a row.
    private byte adjustSlot(int keyCode, byte slot) {
        // Slots 0 to 2 form the top row and 3 to 5 the bottom. Right wraps from 2 to 0 and from 5
        // to 3, left from 0 to 2 and from 3 to 5, and up or down always flips rows, so 4 becomes
        // 1.
        if (keyCode != 50 && keyCode != -1) {
            if (keyCode != 56 && keyCode != -2) {
                if (keyCode != 52 && keyCode != -3) {
                    if (keyCode == 54 || keyCode == -4) {
                        slot++;
                        if (slot == 3) {
                            slot = 0;
                        } else if (slot == 6) {
                            slot = 3;
                        }
                    }
                } else {
                    slot--;
                    if (slot == -1) {
                        slot = 2;
                    } else if (slot == 2) {
                        slot = 5;
                    }
                }
            } else {
                slot += 3;
                if (slot > 5) {
                    slot -= 6;
                }
            }
        } else {
            slot -= 3;
            if (slot < 0) {
                slot += 6;
            }
        }
        return slot;
    }

    /**
     * Moves tileSlot up or down among the first count units, wrapping and skipping dead ones, then
     * shows the new target in the status line; count 0 means the whole list.
     */
    private void cycleTarget(int keyCode, Vector units, int count) {
        if (count == 0) {
            count = units.size();
        }
        if (keyCode != 50 && keyCode != -1) {
            if (keyCode == 56 || keyCode == -2) {
                tileSlot++;
                if (tileSlot >= count) {
                    tileSlot = 0;
                }
                while (((PlayerData) units.elementAt(tileSlot)).isDead()) {
                    tileSlot++;
                    if (tileSlot >= count) {
                        tileSlot = 0;
                    }
                }
            }
        } else {
            tileSlot--;
            if (tileSlot < 0) {
                tileSlot = (byte) (count - 1);
            }
            while (((PlayerData) units.elementAt(tileSlot)).isDead()) {
                tileSlot--;
                if (tileSlot < 0) {
                    tileSlot = (byte) (count - 1);
                }
            }
        }
        setStatusForUnit(tileSlot, units);
    }

    /**
     * Back key for menuKind 3. Lists in screenModes 3 to 6 return to the command grid, except that
     * screenMode 6 at step 1 reopens itself at step 0. Target choices return to the mode saved in
     * previousMode and disarm any shortcut, and item lists 11 to 13 return to their category rows
     * (13 to 5, the others to 4).
     */
    protected void clearMessage() {
        if (game.screenMode >= 3 && game.screenMode <= 6) {
            if (game.screenMode == 6 && step == 1) {
                game.screenMode = 6;
                step = 0;
                openCommandMenu(game.screenMode);
            } else {
                game.screenMode = 2;
                clearSelection();
            }
        } else if (game.screenMode != 8 && game.screenMode != 9 && game.screenMode != 14) {
            if (game.screenMode != 10 && (game.screenMode == 11 || game.screenMode == 12 || game.screenMode == 13)) {
                if (game.screenMode == 13) {
                    game.screenMode = 5;
                } else {
                    game.screenMode = 4;
                }
                openCommandMenu(game.screenMode);
            }
        } else {
            game.menuOpen = false;
            game.screenMode = game.previousMode;
            game.previousMode = -1;
            pageIndex = 0;
            pendingAction = -1;
            if (game.screenMode > 2) {
                screen.textRenderer.resetState(1);
            }
        }
        statusText = "";
        submitKind = 0;
        screen.clearMenu();
    }
}
