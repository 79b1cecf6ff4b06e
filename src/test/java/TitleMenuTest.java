import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start prompt, then the title menu (GameCanvas state 100) driven by
 * key codes: continue a slot (ui.updateState(false) -> GameMenuScreen.loadGame), new game, erase a slot with its
 * confirm; pause and resume.
 * One game runs for the whole class; the tests run in name order and each goes on from where the last one left it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
    static GameCanvas canvas;

    static String line(String text, int n) {
        return GameCanvas.cut(text, '\n')[n];
    }

    /** Waits for the DialogBox to show a message; returns its text (null if none came). */
    static String dialogText(int ms) throws InterruptedException {
        // A dialog counts as shown only once input is unblocked and wrapped lines exist. If the
        // wait times out, null is returned.
        Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return !canvas.inputBlocked && DialogBox.wrappedLines != null;
            }
        }, ms);
        String[] lines = DialogBox.wrappedLines;
        if (canvas.inputBlocked || lines == null) {
            return null;
        }
        StringBuffer text = new StringBuffer();
        // The lines are joined with no separator, so a wrapped message equals the single
        // strings[4] line it came from.
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    /** From the title menu (entry 0 selected): moves down to entry, then picks slot 0 in the slot list. */
    static void pickSlot0(int entry) throws InterruptedException {
        assertEquals(1, canvas.titleStep);
        // Key 56 ('8') moves down one entry and 53 ('5') selects. This only moves down, so
        // titleIndex must not already be past entry.
        for (int i = canvas.titleIndex; i < entry; i++) {
            Emu.key(56);
        }
        assertEquals(entry, canvas.titleIndex);
        Emu.key(53);
        assertEquals("the slot list", 2, canvas.titleStep);
        assertEquals(6, canvas.menuMode);
        assertEquals(0, canvas.scrollIndex);
        // Chooses slot 0. The dialog this opens is left for dialogText to wait for.
        canvas.keyPressed(53);
        canvas.keyReleased(53);
    }

    /** New game chosen: skips the intro and the opening (right soft key), reads on through the greeting. */
    static void toTheFirstStage() throws InterruptedException {
        Emu.key(-7);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return canvas.battle.currentMapId == 1 && canvas.battle.getSlotValue(0, 0, false) == 12;
            }
        }, 5000));
        Emu.key(-7);
        assertTrue("the first stage, the hero standing on it", Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                if (!canvas.inputBlocked) {
                    // Each time input is free, '5' is pressed to read the greeting on. The wait
                    // ends once input is blocked again on map 2.
                    canvas.pressKey(53);
                }
                return canvas.battle.currentMapId == 2 && canvas.battle.getSlotValue(0, 0, false) == 4
                        && canvas.inputBlocked && canvas.sceneState == -1;
            }
        }, 5000));
    }

    /** The slot names as stored (UiRenderer.saveToStore: the first record starts with the 4 stateStrings). */
    static String storedSlotName(int slot) throws Exception {
        // With create true, a missing store is made empty, and getRecord(1) then throws
        // InvalidRecordIDException.
        RecordStore store = RecordStore.openRecordStore(canvas.battle.saveName, true);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
        String name = null;
        // Slot n is the (3+n)th UTF string. For slot 0, three reads end on the same string as
        // stateStrings[2].
        for (int i = 0; i <= 2 + slot; i++) {
            name = in.readUTF();
        }
        return name;
    }

    @Test
    public void test1StartPromptThenContinueAnEmptySlot() throws Exception {
        canvas = Emu.start();
        assertEquals("the start prompt comes first", 0, canvas.titleStep);
        Emu.key(-7); // sound off
        assertFalse(canvas.soundOn);
        assertEquals("then the title menu", 1, canvas.titleStep);
        assertEquals(100, canvas.gameState);

        pickSlot0(1);
        assertEquals("an empty slot: its message", line(canvas.strings[4], 10), dialogText(2000));
        Emu.key(53);
        assertEquals("back on the title menu", 1, canvas.titleStep);
        assertEquals(100, canvas.gameState);
        assertEquals(0, canvas.menuId);

        // the back soft key leaves the slot list
        Emu.key(53);
        assertEquals(2, canvas.titleStep);
        Emu.key(-7);
        assertEquals(1, canvas.titleStep);
        assertEquals(100, canvas.gameState);
    }

    @Test
    public void test1bHelpPageStandsBelowTheLogo() throws Exception {
        // the help page (entry 3): its heading and box leave the logo (orange, at the top) whole
        assertEquals(1, canvas.titleStep);
        // The logo's pixel count is compared before and after the help page; any change means it
        // was drawn over.
        int logo = Emu.pixels(LOGO);
        assertTrue(logo > 0);
        // Bounded to 7 presses, so a menu that never reaches entry 3 fails the next assertion
        // instead of looping.
        for (int i = 0; i < 7 && canvas.titleIndex < 3; i++) {
            Emu.key(56);
        }
        Emu.key(53);
        assertEquals(3, canvas.titleStep);
        // Gives the help page time to be drawn before counting.
        Thread.sleep(200);
        int shown = Emu.pixels(LOGO);
        Emu.key(-7);
        assertEquals(1, canvas.titleStep);
        assertEquals("the logo's pixels left whole", logo, shown);
    }

    /** The logo's fill (tools/make_art.py). */
    static final int LOGO = 0xE08020;

    @Test
    public void test2NewGame() throws Exception {
        while (canvas.titleIndex > 0) {
            Emu.key(50);
        }
        Emu.key(53);
        assertEquals(101, canvas.gameState);
        assertEquals(-1, canvas.menuId);
        assertTrue(canvas.battle.introScrolling);
        toTheFirstStage();
        assertEquals(101, canvas.gameState);
        assertEquals(1, canvas.battle.database.members.size());
        PlayerData hero = (PlayerData) canvas.battle.database.members.elementAt(0);
        assertEquals("the hero 阿猫 (unit 1)", 1, hero.flags[20]);
    }

    @Test
    public void test3ContinueALostSave() throws Exception {
        // the game saves into the slot it was started in (the system menu calls saveData), then a title is left
        // whose slot name says "saved" while its record is gone
        canvas.saveData();
        assertTrue(BattleScreen.stateStrings[2].length() > 3);
        // Concatenation gives saveName + "1", the store deleted here. Slot 0's name in the
        // saveName store stays.
        RecordStore.deleteRecordStore(canvas.battle.saveName + 1);
        canvas.setMenuActive(true);
        assertEquals(100, canvas.gameState);
        assertEquals(1, canvas.titleStep);

        pickSlot0(1);
        assertEquals("the load failed message", line(canvas.strings[4], 2), dialogText(3000));
        Emu.key(53);
        assertEquals(100, canvas.gameState);
        assertEquals(1, canvas.titleStep);
        assertEquals(-1, canvas.loadProgress);
        assertTrue("the title is drawn with its background again", canvas.titleSprites.size() > 0);
    }

    @Test
    public void test4EraseASlot() throws Exception {
        // Relies on test3 having saved into slot 0.
        String saved = BattleScreen.stateStrings[2];
        assertTrue(saved.length() > 3);
        assertEquals(saved, storedSlotName(0));

        // erase slot 0, answer no: nothing changes
        pickSlot0(2);
        assertEquals("the erase question", line(canvas.strings[4], 6), dialogText(2000));
        Emu.key(-7);
        assertEquals(1, canvas.titleStep);
        assertEquals(saved, BattleScreen.stateStrings[2]);

        // again, answer yes: the slot is empty, also in the store
        pickSlot0(2);
        assertEquals(line(canvas.strings[4], 6), dialogText(2000));
        Emu.key(-6);
        assertEquals(1, canvas.titleStep);
        assertEquals(100, canvas.gameState);
        assertEquals(canvas.battle.texts[16], BattleScreen.stateStrings[2]);
        assertEquals(canvas.battle.texts[16], storedSlotName(0));

        // continuing it now says it is empty
        Emu.key(50);
        pickSlot0(1);
        assertEquals(line(canvas.strings[4], 10), dialogText(2000));
        Emu.key(53);
        assertEquals(100, canvas.gameState);
    }

    @Test
    public void test5NewGameAgainStartsAfresh() throws Exception {
        // after a game was played and a continue failed: a new game starts with the one hero at the entrance
        while (canvas.titleIndex > 0) {
            Emu.key(50);
        }
        Emu.key(53);
        toTheFirstStage();
        assertEquals(9, canvas.battle.database.flags[0]);
        assertEquals(7, canvas.battle.database.flags[1]);
        assertEquals(1, canvas.battle.database.members.size());
    }

    @Test
    public void test6PauseStopsTheGameWhereItIsAndResumeGoesOn() throws Exception {
        // the hero walks east (6 held); pauseApp stops him; the key is let go while paused, its release
        // never reaches the game: after startApp no key is held, he stands until 6 is pressed again
        assertEquals(2, canvas.battle.currentMapId);
        // Pressed but not released, so the key stays held while the game is paused.
        canvas.keyPressed(54);
        Thread.sleep(200);
        CatMID.instance.pauseApp();
        // Lets the last step finish before the position is read.
        Thread.sleep(150);
        int x = canvas.battle.database.values[0];
        Thread.sleep(500);
        assertEquals("paused: the game stands still", x, canvas.battle.database.values[0]);
        CatMID.instance.startApp();
        Thread.sleep(300);
        assertFalse(canvas.paused);
        // An unchanged x after resume shows the pause dropped the held key.
        assertEquals("resumed: no key held", x, canvas.battle.database.values[0]);
        canvas.keyPressed(54);
        Thread.sleep(200);
        canvas.keyReleased(54);
        assertEquals(2, canvas.battle.currentMapId);
        assertTrue("resumed: he walks on from there", canvas.battle.database.values[0] > x);
        assertEquals(7, canvas.battle.database.flags[1]);
    }
}
