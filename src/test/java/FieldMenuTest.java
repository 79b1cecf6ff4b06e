import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The field menu: BattleScreen phase 6, GamePanel kind 2, driven by CommandMenu's key handling. */
public class FieldMenuTest {
    static { // the game's own screen: there the menu leaves the bottom of the field in view
        // This takes effect only if this class is the first in the JVM to start the emulator.
        Emu.device = new String[] {"--resizableDevice", "240", "320"};
    }

    @Before
    public void village() throws Exception {
        // Every test starts from a fresh game in the Village.
        MenuPlay.ready();
    }

    /** On the field its 菜单 label is drawn at the bottom left; the open menu draws its own 确定 there, alone. */
    @Test
    public void fieldLabelGoesUnderTheMenu() throws Exception {
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return Emu.menuBar();
            }
        }, 2000));
        MenuPlay.openMenu();
        Thread.sleep(200);
        assertFalse(Emu.menuBar());
    }

    @Test
    public void useHealingItem() throws Exception {
        MenuPlay.game.database.applyChange(1, 4, 2, 0); // 2 x 小药草 (heals 50), as a script's item op gives them
        PlayerData hero = MenuPlay.hero(1);
        // Lowering HP by 70 leaves room for the whole 50, so the result is exactly hp + 50.
        hero.counts[0] -= 70;
        int hp = hero.counts[0];
        MenuPlay.openMenu();
        Emu.key(53); // 道具 (entry type 0): the inventory
        assertEquals(MenuPlay.state(), 1, CommandMenu.mode);
        Emu.key(53); // its first page: consumables
        assertEquals(MenuPlay.state(), 6, CommandMenu.mode);
        Emu.key(53); // 小药草 -> pick a member
        assertEquals(MenuPlay.state(), 15, CommandMenu.mode);
        Emu.key(53); // 阿猫: the bar fills, the herb is used up
        // Mode returns to 6 only when the bar's fill ends, so HP is read after it.
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return CommandMenu.mode == 6;
            }
        }, 5000));
        assertEquals(hp + 50, hero.counts[0]);
        // Two were given and one was used.
        assertEquals(1, MenuPlay.count(1));
    }

    /** Equipment page (tab 1), weapons: pick the weapon, then the member. */
    static void equipWeapon() throws Exception {
        MenuPlay.openMenu();
        Emu.key(53); // inventory
        Emu.key(-4); // tab 1: equipment
        Emu.key(53); // weapons
        assertEquals(MenuPlay.state(), 9, CommandMenu.mode);
        Emu.key(53); // the first weapon -> pick a member
        assertEquals(MenuPlay.state(), 17, CommandMenu.mode);
        Emu.key(53); // 阿猫
    }

    @Test
    public void equipWeapon木剑() throws Exception {
        PlayerData hero = MenuPlay.hero(1);
        int attack = hero.values[4];
        // The list is emptied first so the new weapon is the first one listed, the one equipWeapon
        // picks.
        MenuPlay.game.database.itemList.removeAllElements();
        MenuPlay.game.database.applyChange(1, 0, 1, 0); // 木剑: weapon for class 0, Lv1, +5 attack, doubled for 阿猫
        equipWeapon();
        assertTrue(MenuPlay.dialogUp());
        String said = MenuPlay.message();
        MenuPlay.closeDialog();
        // The dialogue text is shown on failure.
        assertEquals(said, 1, hero.flags[14]);
        assertEquals(attack + 10, hero.values[4]);
        assertEquals(0, MenuPlay.owned(1, 0)); // it left the inventory
        assertEquals(MenuPlay.state(), 9, CommandMenu.mode);
    }

    @Test
    public void weaponOfAnotherClassIsRefused() throws Exception {
        PlayerData hero = MenuPlay.hero(1);
        byte weapon = hero.flags[14];
        int attack = hero.values[4];
        // The list is emptied so the class-1 staff is the weapon picked.
        MenuPlay.game.database.itemList.removeAllElements();
        MenuPlay.game.database.applyChange(2, 0, 1, 0); // 木杖: a weapon of class 1 (小白's)
        equipWeapon();
        assertTrue(MenuPlay.dialogUp());
        // Only the first three characters of strings[164] must appear, so the text around them may
        // vary.
        assertTrue(MenuPlay.message(), MenuPlay.message().indexOf(MenuPlay.game.strings[164].substring(0, 3)) >= 0);
        MenuPlay.closeDialog();
        assertEquals(weapon, hero.flags[14]);
        assertEquals(attack, hero.values[4]);
        assertEquals(1, MenuPlay.owned(2, 0));
    }

    @Test
    public void skillCardIntoSlot() throws Exception {
        PlayerData hero = MenuPlay.hero(1);
        assertEquals(0, hero.grid[3][0]);
        MenuPlay.game.database.applyChange(2, 3, 1, 0); // skill card 2 (fire, all attack), grade 0
        MenuPlay.openMenu();
        Emu.key(53); // inventory
        Emu.key(-4);
        Emu.key(-4); // tab 2: skill cards
        Emu.key(53); // all elements
        assertEquals(MenuPlay.state(), 12, CommandMenu.mode);
        Emu.key(53); // card 2: equip / details / leave
        assertTrue(MenuPlay.dialogUp());
        Emu.key(-4);
        Emu.key(53); // details: the card's page, nothing equipped
        assertEquals(MenuPlay.state(), 13, CommandMenu.mode);
        assertEquals(0, hero.grid[3][0]);
        Emu.key(-7);
        assertEquals(MenuPlay.state(), 12, CommandMenu.mode);
        Emu.key(53);
        assertTrue(MenuPlay.dialogUp());
        Emu.key(53); // equip
        assertEquals(MenuPlay.state(), 14, CommandMenu.mode);
        Emu.key(53); // 阿猫 -> his slots
        assertEquals(MenuPlay.state(), 16, CommandMenu.mode);
        MenuPlay.keys(-2, 3); // slot 3 (0, 1 and 2 hold his cards 1, 3 and 53)
        Emu.key(53);
        assertTrue(MenuPlay.dialogUp());
        MenuPlay.closeDialog();
        // The card went into slot 3, and slot 0 still holds card 1.
        assertEquals(2, hero.grid[3][0]);
        assertEquals(1, hero.grid[0][0]);
        assertEquals(0, MenuPlay.owned(2, 3));
        assertEquals(MenuPlay.state(), 12, CommandMenu.mode);
    }

    /** A paint's drawn strings (the MIDP base class does nothing, with a stack trace, for its other calls). */
    static class Strings extends javax.microedition.lcdui.Graphics {
        java.util.List<String> drawn = new java.util.ArrayList<String>();

        public void drawString(String text, int x, int y, int anchor) {
            drawn.add(text);
        }
    }

    /** A card tab's page is titled with its element's name (labels[19 + element], as the cards' descriptions
     * read it), not the label before it. */
    @Test
    public void cardTabIsTitledWithItsElement() throws Exception {
        MenuPlay.openMenu();
        Emu.key(53); // inventory
        Emu.key(-4);
        Emu.key(-4); // tab 2: skill cards
        MenuPlay.keys(-2, 2); // 全部, 火系, 水系
        Emu.key(53);
        assertEquals(MenuPlay.state(), 12, CommandMenu.mode);
        Strings g = new Strings();
        java.io.PrintStream err = System.err;
        // The base Graphics prints a stack trace for each call not overridden, so System.err is
        // silenced for the draw. It is restored in finally even if draw throws.
        System.setErr(new java.io.PrintStream(new java.io.ByteArrayOutputStream()));
        try {
            MenuPlay.panel().draw(g, 0);
        } finally {
            System.setErr(err);
        }
        String[] labels = MenuPlay.game.labels;
        // Down twice reaches 水系, element 1, titled labels[19 + 1] = labels[20]. labels[19] is the
        // label before it.
        assertTrue(g.drawn.toString(), g.drawn.contains(labels[20]) && !g.drawn.contains(labels[19]));
    }

    @Test
    public void formationIsLockedThenKeepsSomeoneInFront() throws Exception {
        BattleScreen game = MenuPlay.game;
        // While flags[1] is 0, the formation entry stays locked.
        game.flags[1] = 0;
        MenuPlay.openMenu();
        MenuPlay.keys(-2, 2); // 阵形 (entry type 2)
        Emu.key(53);
        assertTrue(MenuPlay.dialogUp()); // still locked: the game's message
        assertEquals(game.strings[98], MenuPlay.message());
        MenuPlay.closeDialog();
        assertEquals(MenuPlay.state(), 0, CommandMenu.mode);
        game.flags[1] = 1; // the Village switch's script unlocks it
        Emu.key(53);
        assertEquals(MenuPlay.state(), 19, CommandMenu.mode);
        // The copy shows that the refused swap left the formation unchanged.
        byte[] before = (byte[]) game.slotUnits.clone();
        Emu.key(53); // take front slot 0 (阿猫)
        Emu.key(-4); // reserve slot 3 (empty)
        Emu.key(53); // swap: nobody would stay in front
        assertTrue(MenuPlay.dialogUp());
        assertEquals(game.strings[176], MenuPlay.message());
        MenuPlay.closeDialog();
        assertArrayEquals(before, game.slotUnits);
        Emu.key(-3); // slot 2
        Emu.key(-3); // slot 1
        Emu.key(53); // take slot 1 (empty, in front)
        Emu.key(-1); // slot 0
        Emu.key(53); // swap 阿猫 into slot 1
        assertEquals(1, game.slotUnits[1]);
        assertEquals(0, game.slotUnits[0]);
        // The swap is undone because the game object is shared: later tests expect 阿猫 in slot 0.
        game.slotUnits[0] = 1;
        game.slotUnits[1] = 0;
    }

    /** Pixels of the given colour on the screen the game last drew. */
    static int pixels(int colour) {
        javax.microedition.lcdui.Image screen = MenuPlay.canvas.buffer;
        int[] rgb = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(rgb, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == colour) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void formationShowsAReserveSlotsInfoBox() throws Exception {
        MenuPlay.game.flags[1] = 1; // formation unlocked (the Village switch)
        MenuPlay.openMenu();
        MenuPlay.keys(-2, 2); // 阵形
        Emu.key(53);
        assertEquals(MenuPlay.state(), 19, CommandMenu.mode);
        // The wait gives any box time to be drawn before counting none.
        Thread.sleep(1500);
        assertEquals(0, pixels(0x2FE0F9)); // front slot 0: no box (the box is this cyan)
        Emu.key(-4); // reserve slot 3
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                // More than 1000 pixels means a drawn box, not stray pixels of that colour.
                return pixels(0x2FE0F9) > 1000;
            }
        }, 3000));
    }

    @Test
    public void firstOpeningOfANewGameShowsTheMenuList() throws Exception {
        MenuPlay.openMenu();
        assertEquals(MenuPlay.state(), 0, CommandMenu.mode);
        MenuPlay.keys(-2, 4); // 系统
        Emu.key(53);
        Emu.key(53); // 返回标题
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return MenuPlay.canvas.gameState == 100;
            }
        }, 3000));
        // From the title this starts a new game; its first menu opening must again show the list
        // (mode 0).
        MenuPlay.ready(); // a new game
        MenuPlay.openMenu(); // its first opening
        assertEquals(MenuPlay.state(), 0, CommandMenu.mode);
    }

    @Test
    public void messagesPageShowsTheChiefsWord() throws Exception {
        MenuPlay.openMenu(); // the chief's greeting on arrival in the Village posted a message
        MenuPlay.keys(-2, 3); // 消息
        Emu.key(53);
        assertEquals(MenuPlay.state(), 3, CommandMenu.mode);
        // In a new game only the greeting has been posted.
        assertEquals(1, MenuPlay.canvas.messages.size());
        assertTrue(((String) MenuPlay.canvas.messages.elementAt(0)).startsWith("1/村长的话/"));
    }

    @Test
    public void goldBoosterRunsTenBattlesAndIsNotUsedTwice() throws Exception {
        BattleScreen game = MenuPlay.game;
        // A turnTimer of 0 means no booster is running, so the first use starts one.
        game.turnTimer = 0;
        // Adding 2 minus the current count leaves exactly 2, whatever earlier tests left.
        game.database.applyChange(14, 5, 2 - MenuPlay.count(14), 0); // 2 x 金币卡 (gold booster, category 5 subtype 20)
        MenuPlay.openMenu();
        Emu.key(53); // inventory
        Emu.key(-2); // page 1: special items
        Emu.key(53);
        assertEquals(MenuPlay.state(), 7, CommandMenu.mode);
        Emu.key(53); // use it
        assertTrue(MenuPlay.dialogUp());
        MenuPlay.closeDialog();
        // One use sets ten battles and uses up one card.
        assertEquals(10, game.turnTimer);
        assertEquals(1, MenuPlay.count(14));
        Emu.key(53); // the second one: still running
        assertTrue(MenuPlay.dialogUp());
        // While a booster runs, a second is refused: the message names the 10 battles and the card
        // is kept.
        assertTrue(MenuPlay.message(), MenuPlay.message().indexOf("10") > 0);
        MenuPlay.closeDialog();
        assertEquals(1, MenuPlay.count(14));
    }

    @Test
    public void strengthFruitRaisesAttackForGood() throws Exception {
        PlayerData hero = MenuPlay.hero(1);
        int attack = hero.values[4];
        // Adding 1 minus the current count leaves exactly one fruit, so a count of 0 afterwards
        // proves it was used.
        MenuPlay.game.database.applyChange(8, 7, 1 - MenuPlay.count(8), 0); // 力量果: permanent attack +1..3 (category 7)
        MenuPlay.openMenu();
        Emu.key(53); // inventory
        MenuPlay.keys(-2, 2); // page 2: other items
        Emu.key(53);
        assertEquals(MenuPlay.state(), 8, CommandMenu.mode);
        Emu.key(53); // 力量果 -> pick a member
        assertEquals(MenuPlay.state(), 15, CommandMenu.mode);
        Emu.key(53); // 阿猫
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return CommandMenu.mode == 8;
            }
        }, 5000));
        // The gain is random, so only its range 1..3 is checked.
        int gain = hero.values[4] - attack;
        assertTrue("gain " + gain, gain >= 1 && gain <= 3);
        assertEquals(0, MenuPlay.count(8));
        hero.refreshStats(1); // stats are recomputed (equipping, levelling): the gain stays
        assertEquals(attack + gain, hero.values[4]);
    }
}
