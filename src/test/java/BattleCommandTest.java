import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The battle commands in the wolf fight: a skill from the 技能 list after a plain attack, a heal
 * skill, auto battle turned on and off with key 0; then the fight lost and a new game's random fight fled.
 * One game runs for the whole class; the tests run in name order and each goes on from where the last one left it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleCommandTest {
    /**
     * Static because one game is shared by the ordered tests.
     */
    static BattleScreen b;
    static GameCanvas c;
    static PlayerData hero;

    /** Confirms boxes until the hero's command grid is up; returns whether it came. */
    static boolean toGrid(int tries) throws InterruptedException {
        for (int i = 0; i < tries && b.screenMode != 2; i++) {
            if (c.menuMode != 44)
                Emu.key(-5);
            else
                Thread.sleep(100);
        }
        return b.screenMode == 2;
    }

    /** Key 3 opens the 技能 list; down to row, fire picks it. */
    static void skill(int row) throws InterruptedException {
        // 51 is the key code of '3'; screen mode 3 is the skill list.
        Emu.key(51);
        assertEquals(3, b.screenMode);
        GamePanel panel = (GamePanel) b.panels.elementAt(0);
        // At most 8 steps down; if row isn't reached, fire picks the row it stopped on.
        for (int i = 0; i < 8 && panel.index != row; i++)
            Emu.key(-2);
        Emu.key(-5);
    }

    /** The power in percent that the card in the hero's skill row shows in its description (威力 n%). */
    static int shownPercent(int row) {
        byte[] card = hero.grid[row];
        String text = GamePanel.buildDescription(card[0], b.eventTable[card[0]][0] + 1, card[1], false, false);
        // The digits captured are those after texts[39], the colour start and a '2'.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(b.texts[39] + b.colorStart + "2(\\d+)%").matcher(text);
        assertTrue(text, m.find());
        return Integer.parseInt(m.group(1));
    }

    static int enemyHp() {
        int hp = 0;
        for (int i = 0; i < b.enemyBoard.units.size(); i++)
            hp += ((PlayerData) b.enemyBoard.units.elementAt(i)).counts[0];
        return hp;
    }

    @Test
    public void a_skillFromTheListAfterAnAttack() throws Exception {
        FieldPlay.newGame();
        b = FieldPlay.b;
        c = FieldPlay.c;
        FieldPlay.toMeadow();
        FieldPlay.fightWolf();
        assertEquals(0, b.currentMapId);
        hero = (PlayerData) b.playerBoard.units.elementAt(0);
        for (int i = 0; i < b.enemyBoard.units.size(); i++) { // the fight lasts the whole class
            PlayerData enemy = (PlayerData) b.enemyBoard.units.elementAt(i);
            // 5000 HP so that no enemy dies before the last test.
            enemy.counts[0] = enemy.counts[2] = 5000;
        }
        // a plain attack from the grid
        assertTrue(toGrid(100));
        assertEquals(0, b.actionKind);
        int before = enemyHp();
        Emu.key(-5);
        // Mode 8 follows the first fire; the second fire confirms the target.
        assertEquals(8, b.screenMode);
        Emu.key(-5);
        int attack = before - enemyHp();
        assertTrue(attack > 0);
        // 火击 (row 0) from the list, the next turn
        assertTrue(toGrid(100));
        // A full HP bar keeps the turn from being lost before the skill lands.
        hero.counts[0] = hero.counts[2];
        int mp = hero.counts[1];
        before = enemyHp();
        skill(0);
        assertEquals(8, b.screenMode);
        Emu.key(-5);
        assertTrue("MP " + mp + " -> " + hero.counts[1], hero.counts[1] < mp);
        // as hard as a plain attack at 100 %, harder in proportion above it (the wolf's defence taken off both)
        int percent = shownPercent(0), damage = before - enemyHp();
        assertTrue("damage " + damage + " at " + percent + "%, a plain attack " + attack,
                damage >= attack * Math.min(percent, 100) / 100 && damage <= attack * percent / 100 + 2);
    }

    @Test
    public void b_healSkillPicksAnAllyAndHeals() throws Exception {
        assertTrue(toGrid(100));
        // At half HP the heal shows and isn't all cut off by the cap.
        hero.counts[0] = hero.counts[2] / 2;
        int hp = hero.counts[0];
        int before = enemyHp();
        skill(1); // 火愈
        assertEquals(8, b.screenMode);
        assertEquals("an ally to pick", 3, ((GamePanel) b.panels.elementAt(0)).submitKind);
        Emu.key(-5);
        // Example: max 100, HP 50, values[6] 30, 120 % gives min(100, 50+36) = 86.
        assertEquals("magic attack x the shown percent", Math.min(hero.counts[2], hp + hero.values[6] * shownPercent(1) / 100),
                hero.counts[0]);
        assertEquals(before, enemyHp());
    }

    @Test
    public void c_key0TurnsAutoBattleOnAndOff() throws Exception {
        b.unlockFlags[3] = 1;
        assertTrue(toGrid(100));
        hero.counts[0] = hero.counts[2];
        // 48 is the key code of '0'.
        Emu.key(48);
        assertTrue(b.inputLocked);
        // While auto battle is on, the grid is not offered in 15 tries.
        assertFalse("the turns play themselves", toGrid(15));
        Emu.key(48);
        assertFalse(b.inputLocked);
        assertTrue("the grid is back", toGrid(30));
    }

    @Test
    public void d_fleeAfterALostFixedBattle() throws Exception {
        // With 1 HP the next enemy hit loses the fight; game state 101 holds while playing, 100 is
        // the title.
        hero.counts[0] = 1;
        for (int i = 0; i < 200 && c.gameState == 101; i++) {
            if (b.screenMode >= 0 || c.menuMode != 44)
                Emu.key(-5);
            else
                Thread.sleep(100);
        }
        assertEquals("the title", 100, c.gameState);
        // a new game; the first grass of the Meadow (see BattleFleeTest)
        FieldPlay.newGame();
        FieldPlay.toMeadow();
        FieldPlay.walk(-1, 56);
        FieldPlay.walk(-4, 72);
        Emu.waitFor(new Emu.Cond() { public boolean holds() { return FieldPlay.b.currentMapId == 0; } }, 3000);
        assertEquals(0, b.currentMapId);
        hero = (PlayerData) b.playerBoard.units.elementAt(0);
        // scriptLines[19] is the refusal text; it must never appear while fleeing.
        String refused = b.scriptLines[19];
        for (int i = 0; i < 300 && b.currentMapId == 0 && c.gameState == 101; i++) {
            assertTrue("flee refused", FieldPlay.shown().indexOf(refused) < 0);
            if (b.screenMode == 2 && c.menuMode != 2) {
                hero.counts[0] = hero.counts[2];
                // 35 is the key code of '#', pressed only from the grid with HP refilled.
                Emu.key(35);
            } else if (c.menuMode != 44 && b.screenMode != 2 || c.menuMode == 2) {
                Emu.key(-5);
            } else {
                Thread.sleep(100);
            }
        }
        // Map 3 means the flee brought him back to the field.
        assertEquals(3, b.currentMapId);
    }
}
