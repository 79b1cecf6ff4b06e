import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped data, read through the game's own loaders: texts, tables, sprite sets, level files. */
public class DataTest {
    static GameCanvas c;

    @BeforeClass
    public static void boot() throws Exception {
        c = Emu.start();
    }

    @Test
    public void textsAndTables() {
        // At least 305 lines, so index 304 exists; these tests read up to 300.
        assertTrue(c.battle.scriptLines.length >= 305);
        assertEquals("10", c.battle.scriptLines[75].substring(0, 2));
        assertNotNull(c.battle.scriptLines[289]);
        assertTrue(c.ui.getLineText(4, 2).length() > 0);
        Vector[] tables = new Vector[5];
        for (int t = 0; t < 5; t++) {
            tables[t] = new Vector();
            c.loadTable(t, tables[t]);
            assertTrue(tables[t].size() >= 4);
        }
        String[] name = {""};
        // Arguments: table, row, column, the value returned for a row out of range (-3 below), and
        // a holder that receives a text column.
        GameCanvas.lookupField(tables[1], 1, 0, 0, name, false);
        assertEquals("阿猫", name[0]);
        assertEquals(0, GameCanvas.lookupField(tables[1], 1, 1, 0, null, false)); // hero 1: class 0
        assertEquals(1, GameCanvas.lookupField(tables[1], 2, 1, 0, null, false)); // hero 2: class 1
        assertEquals(0, GameCanvas.lookupField(tables[2], 1, 2, 0, null, false)); // wooden sword: class 0
        assertEquals(50, GameCanvas.lookupField(tables[3], 1, 4, 0, null, false)); // herb heals 50
        assertEquals(16, GameCanvas.lookupField(tables[0], 41, 3, 0, null, false)); // the ticket card
        assertEquals(-3, GameCanvas.lookupField(tables[3], 999, 4, -3, null, false)); // out of range: default
    }

    /** Texts at the indexes the code reads for a place, held against words the game uses elsewhere for the same thing. */
    @Test
    public void eachPlaceReadsItsOwnText() {
        String[] t = c.battle.scriptLines;
        for (int i = 0; i < 3; i++) // card draw: the tier's description (GamePanel.paintTextMenu)
            assertTrue(t[235 + i], t[235 + i].indexOf(t[187]) >= 0); // 卡片
        assertTrue(t[244], t[244].indexOf(t[187]) >= 0); // card draw: pick one of the cards
        assertEquals(t[186], t[151]); // the field menu's card box: equip (装备), details
        assertEquals(t[153], t[130]); // 说明
        assertTrue(t[129], t[106].startsWith(t[129])); // the battle's card box: use (使用了。)
        assertEquals(t[72], t[116]); // the win page's experience total: 经验
        assertTrue(t[300], t[300].indexOf(t[16]) >= 0); // an empty card slot in battle: 空
        assertTrue(t[19], t[19].indexOf(t[109].substring(0, 2)) >= 0); // a refused flee: 逃跑
        for (int i = 0; i < 10; i++) // a random battle's mission (stageIndex 1..10), as its reward message names it
            assertTrue(t[248 + i], t[248 + i].startsWith(t[52].substring(0, 2))); // 挑战
        Vector cards = new Vector();
        c.loadTable(0, cards);
        Vector names = new Vector(); // the status and slot lists name a card by column 1
        for (int row = 1; row < cards.size() / 2; row++) {
            String[] name = {""};
            GameCanvas.lookupField(cards, row, 1, 0, name, false);
            // A repeated name would make two cards look the same in the status and slot lists.
            assertFalse(name[0], names.contains(name[0]));
            names.addElement(name[0]);
            // its element (column 2) is one of the five the card tabs list and labels[19 + element] names
            assertTrue(name[0], GameCanvas.lookupField(cards, row, 2, 0, null, false) < 5);
        }
    }

    @Test
    public void everySpriteSetDraws() {
        // 18 and 19 are not in the list and are not checked; a new set needs its id here.
        int[] ids = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 20, 21, 22, 23, 24};
        for (int i = 0; i < ids.length; i++) {
            Vector set = new Vector();
            c.loadSprites(ids[i], set, true);
            Image img = Image.createImage(240, 320);
            Graphics g = img.getGraphics();
            // The background is a colour the sprites are taken not to use, so any other pixel
            // proves something was drawn.
            g.setColor(0x123456);
            g.fillRect(0, 0, 240, 320);
            c.drawSprites(g, set, 120, 160, 0, -1, null);
            int[] rgb = new int[240 * 320];
            img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
            boolean drawn = false;
            for (int p = 0; p < rgb.length && !drawn; p++)
                drawn = (rgb[p] & 0xffffff) != 0x123456;
            assertTrue("sprite set " + ids[i] + " draws", drawn);
        }
    }

    @Test
    public void levelsLoad() {
        BattleScreen b = c.battle;
        // The levels below load with this fresh board as the party, holding one unit made by
        // createUnit.
        b.playerBoard = new ItemDatabase(b);
        b.syncAliases();
        c.menuScreen.createUnit(b.playerBoard.units, 1, 1, 0, 0, true, 3);
        assertEquals(4, c.resourceIndex[5].length);
        assertTrue(c.menuScreen.loadLevel(1, b, false)); // the opening: its pages' lines
        assertEquals(3, b.labelTable[0].length);
        assertTrue(c.menuScreen.loadLevel(2, b, false));
        assertEquals("猫村", b.mapName);
        // The village map is 15 rows of 20 cells.
        assertEquals(15, BattleScreen.mapCells.length);
        assertEquals(20, BattleScreen.mapCells[0].length);
        assertEquals(0, b.objectIds[1][0]); // the hero's sprite
        assertTrue(b.labelTable.length > 10); // the village's scripts
        assertTrue(c.menuScreen.loadLevel(3, b, false));
        assertEquals("原野", b.mapName);
        // Level 0 is the battle and builds its enemies from the static encounterId, so it is set
        // first.
        BattleScreen.encounterId = 11;
        assertTrue(c.menuScreen.loadLevel(0, b, false));
        assertTrue(b.enemies.units.size() > 0); // the encounter's enemies were built
    }
}
