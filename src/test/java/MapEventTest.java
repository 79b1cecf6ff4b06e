import static org.junit.Assert.*;

import org.junit.Test;

/** Map events. The hero walks up to map characters in the Village and presses fire; their scripts run.
 *  A box answered or cancelled is gone from the screen, a line without a speaker has no name box. */
public class MapEventTest {
    @Test
    public void choiceAndChestThroughKeys() throws Exception {
        FieldPlay.newGame();
        BattleScreen b = FieldPlay.b;
        assertEquals(2, b.currentMapId);
        assertEquals(4, FieldPlay.c.menuMode);
        // the villager at (5,8): down one row, left beside him, fire
        FieldPlay.walk(-2, 136);
        FieldPlay.walk(-3, 108);
        // Pixel count of the field before any box is up. The cancelled box below must bring it
        // back exactly.
        final int field = Emu.pixels(Emu.PANEL); // the field and its 菜单 bar
        FieldPlay.talk(-3);
        assertTrue(FieldPlay.shown(), FieldPlay.shown().indexOf("今天") >= 0);
        Emu.key(-5);
        assertTrue(FieldPlay.shown(), FieldPlay.shown().indexOf("喜欢这个村子") >= 0);
        // the choice box covers the bottom of the screen: no soft-key label over its answers
        int[] softKeys = FieldPlay.c.softKeys[FieldPlay.c.menuMode];
        // Both labels are negative, so neither soft key has a label drawn over the answers.
        assertTrue(softKeys[0] + "/" + softKeys[1], softKeys[0] < 0 && softKeys[1] < 0);
        // cancelled with the right soft key: the box is gone from the field
        Emu.key(-7);
        assertTrue("the cancelled choice box is gone", Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return Emu.pixels(Emu.PANEL) == field;
            }
        }, 1000));
        FieldPlay.talk(-3);
        Emu.key(-5);
        // the choice box: the second answer takes the script's choice branch 2
        Emu.key(-2);
        Emu.key(-5);
        assertTrue(FieldPlay.shown(), FieldPlay.shown().indexOf("住久了就会喜欢的") >= 0);
        FieldPlay.dismiss();

        // the inn at (14,3), the party hurt and no gold: 否, then 是 without the 100 gold; each box is gone
        PlayerData hero = (PlayerData) b.playerBoard.units.elementAt(0);
        // HP is lowered by 10 so a rest at the inn would show. The check after the loop proves
        // that neither answer healed.
        hero.counts[0] -= 10;
        int hp = hero.counts[0];
        // With less than 100 gold, the 是 answer cannot pay for the rest.
        assertTrue(ItemDatabase.gold < 100);
        FieldPlay.walk(-4, 232);
        FieldPlay.walk(-1, 72);
        // -7 is the right soft key, so 否 comes first. Then -5 (fire) answers 是.
        for (int answer : new int[] {-7, -5}) {
            FieldPlay.talk(-1);
            Emu.key(-5);
            // Pixels in the box fill prove the box is drawn before it is answered.
            assertTrue(Emu.pixels(BOX) > 0);
            assertFalse("the field's 菜单 label is not drawn under the box", Emu.menuBar());
            Emu.key(answer);
            assertTrue("the answered box is gone", Emu.waitFor(new Emu.Cond() {
                public boolean holds() {
                    return Emu.pixels(BOX) == 0;
                }
            }, 1000));
        }
        assertEquals(hp, hero.counts[0]);

        // the teleport pad at (9,4): from (9,5) facing up; it sends the hero to the island (5,4)
        FieldPlay.walk(-2, 88);
        FieldPlay.walk(-3, 152);
        FieldPlay.talk(-1);
        assertTrue(FieldPlay.shown(), FieldPlay.shown().indexOf("传送阵") >= 0);
        assertEquals("a line without a speaker: no name box", "", DialogBox.getInstance(b).title);
        FieldPlay.dismiss();
        assertEquals(5, b.playerBoard.flags[0]);
        assertEquals(4, b.playerBoard.flags[1]);

        // the chest at (3,3): item 3 (回复药) x2 and 100 gold, once; its state byte goes 1 -> 2
        int gold = ItemDatabase.gold;
        int potions = b.playerBoard.itemSlots[3][2];
        // The script id of the actor standing at (3,3), or -1 if there is none.
        int chest = chestId(b);
        assertEquals(1, b.getScriptByte(-1, chest, 0, false));
        FieldPlay.walk(-3, 56);
        FieldPlay.talk(-1);
        assertTrue(FieldPlay.shown(), FieldPlay.shown().indexOf("100") >= 0);
        FieldPlay.dismiss();
        assertEquals(gold + 100, ItemDatabase.gold);
        assertEquals(potions + 2, b.playerBoard.itemSlots[3][2]);
        assertEquals(2, b.getScriptByte(-1, chest, 0, false));

        // opened once: a second look gives nothing
        FieldPlay.talk(-1);
        FieldPlay.dismiss();
        assertEquals(gold + 100, ItemDatabase.gold);
        assertEquals(potions + 2, b.playerBoard.itemSlots[3][2]);
    }

    /** The fill of a centred box (DialogBox mode 2: UiRenderer.fillPanel style 1). */
    static final int BOX = 0x2FE0F9;

    static int chestId(BattleScreen b) {
        for (int i = 0; i < b.allUnits.size(); i++) {
            Actor a = (Actor) b.allUnits.elementAt(i);
            if (a.flags[0] == 3 && a.flags[1] == 3)
                return a.flags[13];
        }
        return -1;
    }
}
