import static org.junit.Assert.*;

import org.junit.Test;

/** A battle lost. The hero, down to 1 HP, steps on a Meadow grass trigger (random encounter 11, group
 *  11-12); the enemies strike him down: the game-over message, then the title (GameCanvas.returnToMenu). */
public class BattleLostTest {
    @Test
    public void randomBattleLostReturnsToTitle() throws Exception {
        FieldPlay.newGame();
        BattleScreen b = FieldPlay.b;
        GameCanvas c = FieldPlay.c;
        FieldPlay.toMeadow();
        PlayerData hero = (PlayerData) b.playerBoard.units.elementAt(0);
        // With 1 HP any hit kills him, so the result does not hang on enemy damage.
        hero.counts[0] = 1;
        // the grass at (4,3): up the west edge to row 3, then east onto it
        FieldPlay.walk(-1, 56);
        FieldPlay.walk(-4, 72);
        Emu.waitFor(new Emu.Cond() { public boolean holds() { return FieldPlay.b.currentMapId == 0; } }, 3000);
        assertEquals(0, b.currentMapId);
        assertTrue(BattleScreen.encounterId == 11 || BattleScreen.encounterId == 12);

        // Read before the loop; the message counts as shown if it is on screen at any pass.
        String gameOver = b.scriptLines[157];
        boolean shown = false;
        // Taps through messages until play ends (state 101); the title is state 100.
        for (int i = 0; i < 200 && c.gameState == 101; i++) {
            if (FieldPlay.shown().indexOf(gameOver) >= 0)
                shown = true;
            if (b.screenMode >= 0 || c.menuMode != 44)
                Emu.key(-5);
            else
                Thread.sleep(100);
        }
        assertTrue(hero.isDead());
        assertTrue(shown);
        assertEquals(100, c.gameState);
    }
}
