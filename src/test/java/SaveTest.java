import static org.junit.Assert.*;

import org.junit.Test;

/** Save and continue: the system menu's save (GameMenuScreen.saveGame, RecordStore "gamesd"+slot) and the
 * title's continue (UiRenderer.updateState -> GameMenuScreen.loadGame), across a restart of the emulator (two JVM runs
 * with MicroEmulator's file RecordStores) and in the same run after the system menu's return to the title. The
 * continued game shows the field with no menu open, and the hero's and the actors' boxes stop him as in a new game.
 * An empty / lost slot and erasing: TitleMenuTest (the title's side). */
public class SaveTest {
    /** Field menu -> 系统 (the 5th entry) -> entry n of the system list. */
    static void systemEntry(int n) throws Exception {
        MenuPlay.openMenu();
        // Four downs select the 5th entry, 系统.
        MenuPlay.keys(-2, 4);
        Emu.key(53);
        // Mode 5 is the system list. The message shows the menu state if it is not.
        assertEquals(MenuPlay.state(), 5, CommandMenu.mode);
        MenuPlay.keys(-2, n);
        Emu.key(53);
    }

    /** The saved things a continue must bring back: position, gold, switches, items, the hero's values. */
    static String saved() {
        BattleScreen game = MenuPlay.game;
        PlayerData hero = MenuPlay.hero(1);
        return "map " + game.currentMapId + " at " + game.database.flags[0] + "," + game.database.flags[1] + " gold "
                + ItemDatabase.gold + " switch " + game.flags[1] + " items " + MenuPlay.count(4) + " lv " + hero.flags[5]
                + " hp " + hero.counts[0] + "/" + hero.counts[2] + " exp " + hero.experience[0] + " card " + hero.grid[0][0];
    }

    /** The hero walks north (held key) until something stops him: his pixel y then. From (11,6) the shopkeeper at
     * (11,3) stops him at 68, where his box and the shopkeeper's (a third of a tile, 5 px, each way) meet, as in a new
     * game (NewGameWalkTest); with no boxes he walks through to the border wall. */
    static int north() throws Exception {
        MenuPlay.canvas.keyPressed(-1);
        // y starts at -1, so at least one 400 ms sample is taken. The loop stops when y did not
        // change over one sample, or after 6 s.
        for (int t = 0, y = -1; t < 6000 && y != MenuPlay.game.database.values[1]; t += 400) {
            y = MenuPlay.game.database.values[1];
            Thread.sleep(400);
        }
        MenuPlay.canvas.keyReleased(-1);
        Thread.sleep(150);
        return MenuPlay.game.database.values[1];
    }

    /** Fire before the shopkeeper (where north() stops him): his script opens the shop, phase 11. */
    static int talk() throws Exception {
        for (int i = 0; i < 10 && MenuPlay.phase() != 11; i++) {
            Emu.key(53);
        }
        return MenuPlay.phase();
    }

    /** Out of the shop, from the village road (17,7) east (held key) into the exit at (19,6-8): the map id then (3
     * the Meadow, still 2 if the exit did nothing). */
    static int east() throws Exception {
        MenuPlay.ready();
        MenuPlay.game.database.placeAt(17, 7);
        MenuPlay.canvas.keyPressed(-4);
        for (int t = 0; t < 6000 && MenuPlay.game.currentMapId == 2; t += 100) {
            Thread.sleep(100);
        }
        MenuPlay.canvas.keyReleased(-4);
        return MenuPlay.game.currentMapId;
    }

    /** On the title menu (its first entry selected): 继续游戏, slot 1; waits until the field takes keys. */
    static void continueSlot1() throws Exception {
        Emu.key(-2); // 继续游戏
        Emu.key(53);
        Emu.key(53); // slot 1
        Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return MenuPlay.canvas.gameState == 101 && MenuPlay.canvas.menuMode == 4;
            }
        }, 8000);
    }

    /** A second JVM (the emulator restarted): "save" plays a new game, changes it and saves it to slot 1 from the
     * system menu; "load" continues slot 1 from the title. Both print saved(), where north() stops him and the phase
     * talk() opens and
     * the map east() takes him to on a line "RESULT ...". */
    public static void main(String[] args) throws Exception {
        try {
            play(args[0]);
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        } finally {
            // Without the exit the JVM could stay up, and run() would wait on it forever.
            System.exit(0); // also when a step failed: the test then sees no "RESULT" line
        }
    }

    static void play(String what) throws Exception {
        // File RecordStores keep the slot after this JVM exits, so a second JVM can load it.
        Emu.rms = "file";
        if (what.equals("save")) {
            MenuPlay.ready();
            BattleScreen game = MenuPlay.game;
            // The deltas bring gold to exactly 1234 and item 4's count to 3, whatever they were.
            // The test checks both values.
            game.database.applyChange(1234 - ItemDatabase.gold, 8, 0, 0);
            game.database.applyChange(300, 9, 0, 0);
            game.database.applyChange(4, 4, 3 - MenuPlay.count(4), 0);
            game.flags[1] = 1;
            game.database.placeAt(11, 6);
            // HP is lowered below its maximum, so the loaded hp has to come from the save and not
            // from a fresh hero.
            MenuPlay.hero(1).counts[0] -= 20;
            systemEntry(3);
            MenuPlay.dialogUp();
            MenuPlay.closeDialog();
            Emu.waitFor(new Emu.Cond() {
                public boolean holds() {
                    return BattleScreen.stateStrings[2].length() > 3;
                }
            }, 2000);
        } else {
            MenuPlay.boot();
            Emu.key(-6);
            continueSlot1();
        }
        // Read before ready(), which may press keys.
        String state = saved();
        MenuPlay.ready();
        // The parts run left to right, and the order matters. north() leaves him before the
        // shopkeeper, talk() needs him there, and east() backs out of the shop.
        System.out.println("RESULT " + state + " walks north to y " + north() + " and talks: phase " + talk()
                + ", east to map " + east());
    }

    static String run(java.io.File home, String what) throws Exception {
        // Both runs get the same user.home (a fresh temporary directory), so the load run finds
        // the file RecordStores the save run wrote.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), "SaveTest", what);
        // stderr is merged into stdout, so reading one stream cannot stall the child on a full
        // stderr pipe.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream(), "UTF-8"));
        String line, result = null;
        StringBuilder all = new StringBuilder();
        // All output is read before waitFor(). A later RESULT line replaces an earlier one.
        while ((line = in.readLine()) != null) {
            all.append(line).append('\n');
            if (line.startsWith("RESULT ")) {
                result = line;
            }
        }
        p.waitFor();
        // Returns null then; the caller's assertNotNull fails, and the output has been printed
        // above it.
        if (result == null) {
            System.err.println("SaveTest " + what + " printed no RESULT line:\n" + all);
        }
        return result;
    }

    @Test
    public void aSaveOutlivesTheEmulator() throws Exception {
        java.io.File home = java.nio.file.Files.createTempDirectory("j3home").toFile();
        String before = run(home, "save");
        assertNotNull(before);
        // The index is greater than 0 because the line starts with "RESULT ".
        assertTrue(before, before.indexOf("gold 1234 switch 1 items 3") > 0);
        assertTrue(before, before.endsWith("walks north to y 68 and talks: phase 11, east to map 3"));
        // The whole line must match, including where walking stops and the map east() reaches.
        assertEquals(before, run(home, "load"));
    }

    @Test
    public void aContinueInTheSameRunShowsTheFieldAndActorsStopTheHero() throws Exception {
        MenuPlay.ready();
        MenuPlay.game.database.placeAt(11, 6);
        String state = saved();
        systemEntry(3); // 记录
        MenuPlay.dialogUp();
        MenuPlay.closeDialog();
        MenuPlay.ready();
        systemEntry(0); // 返回标题
        assertEquals(100, MenuPlay.canvas.gameState);
        continueSlot1();
        // The continued game must show the same map, position, gold, switch, items and hero values
        // that were saved.
        assertEquals(state, saved());
        assertEquals("no menu open", "phase 4 panels 0",
                "phase " + MenuPlay.phase() + " panels " + MenuPlay.game.panels.size());
        MenuPlay.ready(); // reads on through the welcome back
        assertEquals("the shopkeeper stops him as in a new game", 68, north());
    }
}
