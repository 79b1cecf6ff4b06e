import static org.junit.Assert.*;

import org.junit.Test;

/** A second battle after a won one: its enemies stand on their battle places and its rounds run
 *  (the first battle's panel and its finished victory countdown must not carry over). The first one's bonus
 *  round gives its rewards once. The beaten monster's tile
 *  is free; after the grass battle the hero stands on his tile's centre and walks on past the rocks. */
public class BattleAgainTest {
    @Test
    public void secondBattlePlacesEnemiesAndRuns() throws Exception {
        FieldPlay.newGame();
        final BattleScreen b = FieldPlay.b;
        GameCanvas c = FieldPlay.c;
        FieldPlay.toMeadow();
        // the first battle: the wolf at (16,4), won with fire; its opening roll gave the bonus round (8 % of fights)
        FieldPlay.fightWolf();
        assertEquals(0, b.currentMapId);
        b.stageIndex = 0;
        PlayerData hero = (PlayerData) b.playerBoard.units.elementAt(0);
        // HP is refilled every step so the hero can't lose while the first battle runs up to the
        // bonus screen (mode 15).
        for (int i = 0; i < 300 && b.screenMode != 15; i++) {
            hero.counts[0] = hero.counts[2];
            if (b.screenMode >= 0 || c.menuMode != 44)
                Emu.key(-5);
            else
                Thread.sleep(100);
        }
        // the bonus screen: the first fire draws and gives its rewards and gold, the second only leaves
        int before = ItemDatabase.gold;
        Emu.key(-5);
        int won = ItemDatabase.gold;
        assertTrue(won > before);
        Emu.key(-5);
        assertEquals(3, b.currentMapId);
        // A second fire must leave the gold unchanged, so the rewards are given only once.
        assertEquals("given once", won, ItemDatabase.gold);
        FieldPlay.dismiss();
        // the wolf is gone: up through its tile (16,4) and back
        FieldPlay.walk(-1, 56);
        // Row 3 is above the wolf's row 4, so he walked through its tile.
        assertEquals(3, b.playerBoard.flags[1]);
        FieldPlay.walk(-2, 88);
        // the second: the grass at (10,5), reached from (10,6)
        FieldPlay.walk(-2, 104);
        FieldPlay.walk(-3, 168);
        FieldPlay.walk(-1, 88);
        // Map 0 is the battle; the grass starts it.
        Emu.waitFor(new Emu.Cond() { public boolean holds() { return FieldPlay.b.currentMapId == 0; } }, 3000);
        assertEquals(0, b.currentMapId);
        for (int i = 0; i < b.enemyBoard.units.size(); i++) {
            PlayerData enemy = (PlayerData) b.enemyBoard.units.elementAt(i);
            // A coordinate of 0 would mean the enemy was never put on its battle place.
            assertTrue("enemy at " + enemy.values[0] + "," + enemy.values[1], enemy.values[0] > 0 && enemy.values[1] > 0);
        }
        // the rounds run up to the hero's command grid (a round-start message is confirmed on the way)
        for (int i = 0; i < 40 && b.screenMode != 2; i++) {
            if (c.menuMode != 44)
                Emu.key(-5);
            else
                Thread.sleep(200);
        }
        assertEquals(2, b.screenMode);
        FieldPlay.fightOut();
        assertEquals(3, b.currentMapId);
        FieldPlay.dismiss();
        // back on the centre of (10,6), where he touched the grass from; east along row 6 past the rocks at (13,5)
        assertEquals(168, b.playerBoard.values[0]);
        assertEquals(104, b.playerBoard.values[1]);
        // 264 = 16*16+8, column 16, past the rocks at column 13.
        FieldPlay.walk(-4, 264);
        assertEquals(264, b.playerBoard.values[0]);
    }
}
