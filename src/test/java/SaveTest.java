import static org.junit.Assert.*;

import org.junit.Test;

/** Save and continue (issue 18): the system menu's save (GameMenuScreen.saveGame, RecordStore "gamesd"+slot) and the
 * title's continue (UiRenderer.updateState -> GameMenuScreen.loadGame), across a restart of the emulator (two JVM runs
 * with MicroEmulator's file RecordStores). An empty / lost slot and erasing: TitleMenuTest (the title's side). */
public class SaveTest {
    /** Field menu -> 系统 (the 5th entry) -> entry n of the system list. */
    static void systemEntry(int n) throws Exception {
        J3Play.openMenu();
        J3Play.keys(-2, 4);
        Emu.key(53);
        assertEquals(J3Play.state(), 5, CommandMenu.mode);
        J3Play.keys(-2, n);
        Emu.key(53);
    }

    /** The saved things a continue must bring back: position, gold, switches, items, the hero's values. */
    static String saved() {
        BattleScreen game = J3Play.game;
        PlayerData hero = J3Play.hero(1);
        return "map " + game.currentMapId + " at " + game.database.flags[0] + "," + game.database.flags[1] + " gold "
                + ItemDatabase.gold + " switch " + game.switches[1] + " items " + J3Play.count(4) + " lv " + hero.flags[5]
                + " hp " + hero.counts[0] + "/" + hero.counts[2] + " exp " + hero.scores[0] + " card " + hero.grid[0][0];
    }

    /** A second JVM (the emulator restarted): "save" plays a new game, changes it and saves it to slot 1 from the
     * system menu; "load" continues slot 1 from the title. Both print saved() on a line "J3 ...". */
    public static void main(String[] args) throws Exception {
        try {
            play(args[0]);
        } finally {
            System.exit(0); // also when a step failed: the test then sees no "J3" line
        }
    }

    static void play(String what) throws Exception {
        J3Play.fileRms = true;
        if (what.equals("save")) {
            J3Play.ready();
            BattleScreen game = J3Play.game;
            game.database.applyChange(1234 - ItemDatabase.gold, 8, 0, 0);
            game.database.applyChange(300, 9, 0, 0);
            game.database.applyChange(4, 4, 3 - J3Play.count(4), 0);
            game.switches[1] = 1;
            game.database.placeAt(12, 5);
            J3Play.hero(1).counts[0] -= 20;
            systemEntry(3);
            J3Play.dialogUp();
            J3Play.closeDialog();
            Emu.waitFor(new Emu.Cond() {
                public boolean holds() {
                    return BattleScreen.stateStrings[2].length() > 3;
                }
            }, 2000);
        } else {
            final GameCanvas canvas = J3Play.boot();
            Emu.key(-6);
            Emu.key(-2); // 继续游戏
            Emu.key(53);
            Emu.key(53); // slot 1
            Emu.waitFor(new Emu.Cond() {
                public boolean holds() {
                    return canvas.gameState == 101 && canvas.menuMode == 4;
                }
            }, 8000);
        }
        System.out.println("J3 " + saved());
    }

    static String run(java.io.File home, String what) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), "SaveTest", what);
        pb.redirectErrorStream(true);
        Process p = pb.start();
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream(), "UTF-8"));
        String line, result = null;
        while ((line = in.readLine()) != null) {
            if (line.startsWith("J3 ")) {
                result = line;
            }
        }
        p.waitFor();
        return result;
    }

    @Test
    public void aSaveOutlivesTheEmulator() throws Exception {
        java.io.File home = java.nio.file.Files.createTempDirectory("j3home").toFile();
        String before = run(home, "save");
        assertNotNull(before);
        assertTrue(before, before.indexOf("gold 1234 switch 1 items 3") > 0);
        assertEquals(before, run(home, "load"));
    }
}
