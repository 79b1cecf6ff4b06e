import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The shop (issue 17): the shopkeeper's script opens phase 11, GamePanel kind 1, driven by CommandMenu's keys. */
public class ShopTest {
    static { // the game's own screen: there the shop leaves the bottom of the field in view
        Emu.device = new String[] {"--resizableDevice", "240", "320"};
    }

    @Before
    public void village() throws Exception {
        J3Play.ready();
    }

    /** Stands before the shopkeeper (11,3) facing up and talks until the shop is open. */
    static void openShop() throws Exception {
        J3Play.game.database.placeAt(11, 4);
        J3Play.game.database.flags[9] = 2;
        Emu.key(53);
        for (int i = 0; i < 10 && J3Play.phase() != 11; i++) {
            Emu.key(53);
        }
        Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return J3Play.phase() == 11 && J3Play.panel() != null;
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
        int herbs = J3Play.count(1);
        openShop();
        Emu.key(53); // 购买: the item shop's list (小药草 10G first)
        assertEquals(J3Play.state(), 2, CommandMenu.mode);
        Emu.key(53); // 小药草: the number dialog, 1
        assertTrue(J3Play.dialogUp());
        J3Play.keys(-1, 2); // 3
        J3Play.closeDialog(); // OK
        assertEquals(500 - 10 * 3, ItemDatabase.gold);
        assertEquals(herbs + 3, J3Play.count(1));
    }

    @Test
    public void sellTwoPotionsAtATenth() throws Exception {
        ItemDatabase.gold = 100;
        J3Play.game.database.applyChange(3, 4, 5 - J3Play.count(3), 0); // 5 x 回复药 (50G)
        openShop();
        Emu.key(-2); // 出售
        Emu.key(53);
        assertEquals(J3Play.state(), 1, CommandMenu.mode);
        Emu.key(53); // page 0: consumables
        assertEquals(J3Play.state(), 3, CommandMenu.mode);
        while (((byte[]) CommandMenu.items.elementAt(J3Play.panel().index))[0] != 3) {
            Emu.key(-2);
        }
        Emu.key(53); // 回复药: the number dialog
        assertTrue(J3Play.dialogUp());
        Emu.key(-1); // 2
        J3Play.closeDialog();
        assertEquals(100 + 5 * 2, ItemDatabase.gold);
        assertEquals(3, J3Play.count(3));
    }

    @Test
    public void buyWithTooLittleGoldIsRefused() throws Exception {
        ItemDatabase.gold = 25;
        int herbs = J3Play.count(1);
        openShop();
        Emu.key(53);
        Emu.key(53); // 小药草
        assertTrue(J3Play.dialogUp());
        J3Play.keys(-1, 2); // 3 x 10G > 25G
        Emu.key(53);
        assertTrue(J3Play.dialogUp()); // the game's message
        assertTrue(J3Play.message(), J3Play.message().startsWith(J3Play.game.texts[85].substring(0, 3)));
        J3Play.closeDialog();
        assertEquals(25, ItemDatabase.gold);
        assertEquals(herbs, J3Play.count(1));
    }

    /** What the script op "shop, kind 4" does (ScriptRunner.runTimedOp case 1): the card exchange opens. */
    static void openExchange() throws Exception {
        BattleScreen game = J3Play.game;
        game.level = 4;
        game.panels.removeAllElements();
        J3Play.canvas.screenMode = 4;
        game.getSlotValue(0, 11, true);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return J3Play.panel() != null && CommandMenu.mode == 10;
            }
        }, 2000));
    }

    @Test
    public void cardExchangeUsesUpTheTicket() throws Exception {
        BattleScreen game = J3Play.game;
        int ticket = game.playerUnitId;
        assertEquals(41, ticket);
        ItemDatabase.gold = 500;
        game.database.itemList.removeAllElements();
        game.database.applyChange(ticket, 3, 1, 0); // 交换券, as an item op gives it
        openExchange();
        Emu.key(53); // tier 1: 600 / 3 = 200G
        assertTrue(J3Play.dialogUp());
        J3Play.closeDialog(); // yes
        assertTrue(J3Play.dialogUp()); // the card got
        assertTrue(J3Play.message(), J3Play.message().startsWith(game.strings[242].substring(0, 2)));
        J3Play.closeDialog();
        assertEquals(300, ItemDatabase.gold);
        assertEquals(0, J3Play.owned(ticket, 3));
        assertEquals(1, game.database.itemList.size()); // the new card
        Emu.key(53); // again, with no ticket left
        assertTrue(J3Play.dialogUp());
        assertEquals(game.strings[243], J3Play.message());
        J3Play.closeDialog();
        assertEquals(300, ItemDatabase.gold);
        Emu.key(-7); // leave the exchange
        game.level = 0;
    }
}
