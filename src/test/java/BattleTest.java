import static org.junit.Assert.*;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** A battle won. 小白 joins in the Village, the party walks to the Meadow and talks to the wolf:
 *  the fixed encounter 1 loads level 0; fire picks attack and its target each turn until the enemies fall. */
public class BattleTest {
    @Test
    public void fixedBattleWonGivesExperienceAndLevels() throws Exception {
        FieldPlay.newGame();
        BattleScreen b = FieldPlay.b;
        GameCanvas c = FieldPlay.c;
        // 小白 at (8,11) joins
        FieldPlay.walk(-3, 136);
        FieldPlay.walk(-2, 168);
        FieldPlay.talk(-2);
        FieldPlay.dismiss();
        assertEquals(2, b.playerBoard.units.size());
        PlayerData hero = (PlayerData) b.playerBoard.units.elementAt(0);
        // The level (flags[5]) and experience are read now to compare after the win.
        int level = hero.flags[5];
        int exp = hero.experience[0];
        // to the Meadow by the exit at (19,7)
        FieldPlay.walk(-1, 120);
        FieldPlay.toMeadow();
        // the wolf at (16,4): from (16,5) facing up
        FieldPlay.fightWolf();
        assertEquals(0, b.currentMapId);
        assertEquals(2, b.viewMode);
        assertEquals(2, b.enemyBoard.units.size());
        assertEquals(2, b.partyUnits.size());

        boolean commandGrid = false;
        // The loop ends when the battle map (0) is left; 300 passes bound a battle that never
        // ends.
        for (int i = 0; i < 300 && b.currentMapId == 0; i++) {
            // cardInfoLine runs only on the first command turn. It moves down and back up, so the
            // cursor is on attack again for the confirms that follow.
            if (b.screenMode == 2 && !commandGrid && c.menuMode != 2)
                cardInfoLine(c, b);
            if (b.screenMode == 2)
                commandGrid = true;
            // Confirm picks attack and its target each turn and closes messages. With no screen up
            // (screenMode < 0) and menuMode 44, it only waits.
            if (b.screenMode >= 0 || c.menuMode != 44)
                Emu.key(-5);
            else
                Thread.sleep(100);
        }
        assertTrue(commandGrid);
        assertEquals(3, b.currentMapId);
        assertTrue(hero.vitals[0] > 0);
        // On failure the message reports the experience and level reached.
        assertTrue("exp " + hero.experience[0] + " level " + hero.flags[5], hero.flags[5] > level);
        assertTrue(hero.experience[0] != exp || hero.flags[5] > level);
        FieldPlay.dismiss();
        assertEquals(4, FieldPlay.phase());
    }

    /** On the command grid, down moves to the first card slot: its description runs along the top line, drawn
     *  without the text markup (&1 ... *) the description carries. */
    static void cardInfoLine(GameCanvas c, BattleScreen b) throws Exception {
        Emu.key(-2);
        // A '&' in messageText shows the raw description with its markup has been loaded before
        // the drawn line is checked.
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return CommandMenu.messageText.indexOf('&') >= 0;
            }
        }, 2000));
        final Vector drawn = new Vector();
        J2SEMutableImage image = new J2SEMutableImage(240, 320);
        Graphics2D awt = ((BufferedImage) image.getImage()).createGraphics();
        awt.setClip(0, 0, 240, 320);
        // Only drawString is recorded; the rest of the frame still draws into a 240x320 image.
        b.paint(new J2SEDisplayGraphics(awt, image) { // the battle frame as GameCanvas.paint draws it, its strings noted
            public void drawString(String text, int x, int y, int anchor) {
                drawn.addElement(text);
            }
        });
        boolean shown = false;
        for (int i = 0; i < drawn.size(); i++) {
            String text = (String) drawn.elementAt(i);
            // Only the line holding the type label is checked, and it must hold neither markup
            // character.
            if (text.indexOf(b.texts[11]) >= 0) { // 类型：
                shown = true;
                assertTrue(text, text.indexOf('&') < 0 && text.indexOf('*') < 0);
            }
        }
        assertTrue(shown);
        Emu.key(-1); // back to attack
    }
}
