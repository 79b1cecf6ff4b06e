import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The shop: the shopkeeper's script opens phase 11, GamePanel kind 1, driven by CommandMenu's keys. */
public class ShopTest {
    static { // the game's own screen: there the shop leaves the bottom of the field in view
        Emu.device = new String[] {"--resizableDevice", "240", "320"};
    }

    @Before
    public void village() throws Exception {
        MenuPlay.ready();
    }

    /** Stands before the shopkeeper (11,3) facing up and talks until the shop is open. */
    static void openShop() throws Exception {
        MenuPlay.game.database.placeAt(11, 4);
        // 2 turns the hero to face up, toward the shopkeeper.
        MenuPlay.game.database.flags[9] = 2;
        // One fire, then at most 10 more until phase 11. The wait below also needs the shop panel
        // to exist.
        Emu.key(53);
        for (int i = 0; i < 10 && MenuPlay.phase() != 11; i++) {
            Emu.key(53);
        }
        Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return MenuPlay.phase() == 11 && MenuPlay.panel() != null;
            }
        }, 2000);
    }

    /** The field's 菜单 label does not stay under the shop, where 确定 is drawn. */
    @Test
    public void fieldLabelGoesUnderTheShop() throws Exception {
        openShop();
        Thread.sleep(200);
        assertFalse(Emu.menuBar());
    }

    @Test
    public void buyThreeHerbs() throws Exception {
        ItemDatabase.gold = 500;
        int herbs = MenuPlay.count(1);
        openShop();
        Emu.key(53); // 购买: the item shop's list (小药草 10G first)
        assertEquals(MenuPlay.state(), 2, CommandMenu.mode);
        Emu.key(53); // 小药草: the number dialog, 1
        assertTrue(MenuPlay.dialogUp());
        // Each up raises the number by one: 1 -> 3.
        MenuPlay.keys(-1, 2); // 3
        MenuPlay.closeDialog(); // OK
        // Three herbs at 10G: 500 - 30 = 470.
        assertEquals(500 - 10 * 3, ItemDatabase.gold);
        assertEquals(herbs + 3, MenuPlay.count(1));
    }

    @Test
    public void sellTwoPotionsAtATenth() throws Exception {
        ItemDatabase.gold = 100;
        // The delta sets item 3's count to exactly 5.
        MenuPlay.game.database.applyChange(3, 4, 5 - MenuPlay.count(3), 0); // 5 x 回复药 (50G)
        openShop();
        Emu.key(-2); // 出售
        Emu.key(53);
        assertEquals(MenuPlay.state(), 1, CommandMenu.mode);
        Emu.key(53); // page 0: consumables
        assertEquals(MenuPlay.state(), 3, CommandMenu.mode);
        // Moves down the list until the selected entry is item 3. There is no limit, so item 3
        // must be in the list.
        while (((byte[]) CommandMenu.items.elementAt(MenuPlay.panel().index))[0] != 3) {
            Emu.key(-2);
        }
        Emu.key(53); // 回复药: the number dialog
        assertTrue(MenuPlay.dialogUp());
        Emu.key(-1); // 2
        MenuPlay.closeDialog();
        // 回复药 costs 50G and sells at a tenth, 5G each: 100 + 2 x 5 = 110.
        assertEquals(100 + 5 * 2, ItemDatabase.gold);
        assertEquals(3, MenuPlay.count(3));
    }

    @Test
    public void buyWithTooLittleGoldIsRefused() throws Exception {
        ItemDatabase.gold = 25;
        int herbs = MenuPlay.count(1);
        openShop();
        Emu.key(53);
        Emu.key(53); // 小药草
        assertTrue(MenuPlay.dialogUp());
        MenuPlay.keys(-1, 2); // 3 x 10G > 25G
        Emu.key(53);
        assertTrue(MenuPlay.dialogUp()); // the game's message
        // Only the first 3 characters of texts[85] are compared.
        assertTrue(MenuPlay.message(), MenuPlay.message().startsWith(MenuPlay.game.texts[85].substring(0, 3)));
        MenuPlay.closeDialog();
        assertEquals(25, ItemDatabase.gold);
        assertEquals(herbs, MenuPlay.count(1));
    }

    /** What the script op "shop, kind 4" does (ScriptRunner.runTimedOp case 1): the card exchange opens. */
    static void openExchange() throws Exception {
        BattleScreen game = MenuPlay.game;
        // level and screenMode are set before the call that opens phase 11. The test sets level
        // back to 0 at its end.
        game.level = 4;
        game.panels.removeAllElements();
        MenuPlay.canvas.screenMode = 4;
        game.getSlotValue(0, 11, true);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return MenuPlay.panel() != null && CommandMenu.mode == 10;
            }
        }, 2000));
    }

    @Test
    public void cardExchangeUsesUpTheTicket() throws Exception {
        BattleScreen game = MenuPlay.game;
        int ticket = game.playerUnitId;
        assertEquals(41, ticket);
        ItemDatabase.gold = 500;
        // With the item list emptied, the ticket is the only entry. After the exchange the new
        // card is the only one, so the size check holds.
        game.database.itemList.removeAllElements();
        game.database.applyChange(ticket, 3, 1, 0); // 交换券, as an item op gives it
        openExchange();
        // 500 - 200 = 300 gold after a yes.
        Emu.key(53); // tier 1: 600 / 3 = 200G
        assertTrue(MenuPlay.dialogUp());
        MenuPlay.closeDialog(); // yes
        assertTrue(MenuPlay.dialogUp()); // the card got
        assertTrue(MenuPlay.message(), MenuPlay.message().startsWith(game.strings[242].substring(0, 2)));
        MenuPlay.closeDialog();
        assertEquals(300, ItemDatabase.gold);
        assertEquals(0, MenuPlay.owned(ticket, 3));
        assertEquals(1, game.database.itemList.size()); // the new card
        // The second try is refused with strings[243], and the gold stays 300.
        Emu.key(53); // again, with no ticket left
        assertTrue(MenuPlay.dialogUp());
        assertEquals(game.strings[243], MenuPlay.message());
        MenuPlay.closeDialog();
        assertEquals(300, ItemDatabase.gold);
        Emu.key(-7); // leave the exchange
        // game is shared by every test in this JVM, so level is put back.
        game.level = 0;
    }
}
