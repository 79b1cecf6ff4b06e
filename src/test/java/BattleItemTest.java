import static org.junit.Assert.*;

import org.junit.Test;

/** An item used in battle (key * -> items -> 回复药 -> the hero) heals, is used up, and ends the hero's
 *  turn (CommandMenu.finishOrder leaves the unit's stepType 14; the unit then hands the turn on). */
public class BattleItemTest {
    @Test
    public void itemHealsAndEndsTheTurn() throws Exception {
        FieldPlay.newGame();
        final BattleScreen b = FieldPlay.b;
        FieldPlay.toMeadow();
        PlayerData hero = (PlayerData) b.playerBoard.units.elementAt(0);
        // The hero starts below full HP so the heal shows as a rise; adding one of item 3
        // (category 4) makes sure there is a potion to use.
        hero.counts[0] = 50;
        b.playerBoard.applyChange(3, 4, 1, 0);
        int potions = b.playerBoard.itemSlots[3][2];
        FieldPlay.walk(-1, 56);
        FieldPlay.walk(-4, 72);
        Emu.waitFor(new Emu.Cond() { public boolean holds() { return FieldPlay.b.currentMapId == 0; } }, 3000);
        assertEquals(0, b.currentMapId);
        // the hero's first command turn, read on through a battle opening message if one comes
        assertTrue(Emu.waitFor(new Emu.Cond() { public boolean holds() {
            // Pressing 53 only while input is not blocked confirms through any opening message;
            // screenMode 2 is the hero's command grid.
            if (!FieldPlay.c.inputBlocked)
                FieldPlay.c.pressKey(53);
            return b.screenMode == 2;
        } }, 8000));
        int hp = hero.counts[0];
        // * opens the items (screenMode 4), confirm picks the potion (11), and the next two
        // confirms choose the hero and use it.
        Emu.key(42);
        assertEquals(4, b.screenMode);
        Emu.key(-5);
        assertEquals(11, b.screenMode);
        Emu.key(-5);
        Emu.key(-5);
        assertEquals(potions - 1, b.playerBoard.itemSlots[3][2]);
        assertTrue(hero.counts[0] > hp);
        // the turn passes on: the enemies act or the next round reaches the hero's command grid again
        assertTrue(Emu.waitFor(new Emu.Cond() { public boolean holds() { return b.activeUnit < 3 || b.screenMode == 2; } }, 5000));
    }
}
