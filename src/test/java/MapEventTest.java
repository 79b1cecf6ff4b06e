import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: map events. The hero walks up to map characters in the Village and presses fire; their scripts run. */
public class MapEventTest {
    @Test
    public void choiceAndChestThroughKeys() throws Exception {
        J2Play.newGame();
        BattleScreen b = J2Play.b;
        assertEquals(2, b.currentMapId);
        assertEquals(4, J2Play.c.menuMode);
        // the villager at (5,8): down one row, left beside him, fire
        J2Play.walk(-2, 136);
        J2Play.walk(-3, 108);
        J2Play.talk(-3);
        assertTrue(J2Play.shown(), J2Play.shown().indexOf("今天") >= 0);
        Emu.key(-5);
        assertTrue(J2Play.shown(), J2Play.shown().indexOf("喜欢这个村子") >= 0);
        // the choice box: the second answer takes the script's choice branch 2
        Emu.key(-2);
        Emu.key(-5);
        assertTrue(J2Play.shown(), J2Play.shown().indexOf("住久了就会喜欢的") >= 0);
        J2Play.dismiss();

        // the teleport pad at (9,4): from (9,5) facing up; it sends the hero to the island (5,4)
        J2Play.walk(-4, 152);
        J2Play.walk(-1, 88);
        J2Play.talk(-1);
        J2Play.dismiss();
        assertEquals(5, b.playerBoard.flags[0]);
        assertEquals(4, b.playerBoard.flags[1]);

        // the chest at (3,3): item 3 (回复药) x2 and 100 gold, once; its state byte goes 1 -> 2
        int gold = ItemDatabase.gold;
        int potions = b.playerBoard.itemSlots[3][2];
        int chest = chestId(b);
        assertEquals(1, b.getScriptByte(-1, chest, 0, false));
        J2Play.walk(-3, 56);
        J2Play.talk(-1);
        assertTrue(J2Play.shown(), J2Play.shown().indexOf("100") >= 0);
        J2Play.dismiss();
        assertEquals(gold + 100, ItemDatabase.gold);
        assertEquals(potions + 2, b.playerBoard.itemSlots[3][2]);
        assertEquals(2, b.getScriptByte(-1, chest, 0, false));

        // opened once: a second look gives nothing
        J2Play.talk(-1);
        J2Play.dismiss();
        assertEquals(gold + 100, ItemDatabase.gold);
        assertEquals(potions + 2, b.playerBoard.itemSlots[3][2]);
    }

    static int chestId(BattleScreen b) {
        for (int i = 0; i < b.allUnits.size(); i++) {
            Actor a = (Actor) b.allUnits.elementAt(i);
            if (a.flags[0] == 3 && a.flags[1] == 3)
                return a.flags[13];
        }
        return -1;
    }
}
