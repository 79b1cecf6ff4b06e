import static org.junit.Assert.*;

import org.junit.Test;

/** Flee. 阿猫's third card is 逃跑 (type 15): key # on his command turn tries the 50 % flee roll
 *  (CommandMenu.saveGame); a failed try passes the turn, a successful one takes the party back to the field. */
public class BattleFleeTest {
    @Test
    public void fleeLeavesARandomBattle() throws Exception {
        FieldPlay.newGame();
        BattleScreen b = FieldPlay.b;
        GameCanvas c = FieldPlay.c;
        FieldPlay.toMeadow();
        FieldPlay.walk(-1, 56);
        FieldPlay.walk(-4, 72);
        Emu.waitFor(new Emu.Cond() { public boolean holds() { return FieldPlay.b.currentMapId == 0; } }, 3000);
        assertEquals(0, b.currentMapId);
        PlayerData hero = (PlayerData) b.playerBoard.units.elementAt(0);
        int tries = 0;
        // Each pass is one tap or one short wait. The loop stops once the battle map (0) is left
        // or the game leaves state 101, so 300 passes bound a long run of failed rolls.
        for (int i = 0; i < 300 && b.currentMapId == 0 && c.gameState == 101; i++) {
            if (b.screenMode == 2 && c.menuMode != 2) {
                // Refilling HP before each try keeps the hero alive however many tries fail.
                hero.counts[0] = hero.counts[2]; // failed tries let the enemies hit: keep the test off the defeat path
                tries++;
                Emu.key(35);
            } else if (c.menuMode != 44 && b.screenMode != 2 || c.menuMode == 2) { // a box (the failure message) is open
                Emu.key(-5);
            } else {
                Thread.sleep(100);
            }
        }
        assertTrue(tries > 0);
        // A successful flee returns to the Meadow (map 3) and stays in play (state 101).
        assertEquals(3, b.currentMapId);
        assertEquals(101, c.gameState);
        assertFalse(hero.isDead());
    }
}
