import static org.junit.Assert.*;

import org.junit.Test;

/**
 * New game from the title, the intro skipped with the soft key under its label, the opening,
 * the first stage with the hero; walking with the keys, an actor and a wall stop him, the camera follows, the exit
 * loads the other stage at its entrance and the way back works, also a step off the road's middle line,
 * and the field's 菜单 label is drawn after it. Driven by key codes into GameCanvas.
 */
public class NewGameWalkTest {
    static GameCanvas canvas;

    static BattleScreen battle() {
        return canvas.battle;
    }

    static int phase() {
        return canvas.battle.getSlotValue(0, 0, false);
    }

    /** The hero standing on the map, no dialog or scene change under way; a dialog that comes up is read on with 5. */
    static boolean onMap(int mapId, int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 100) {
            // Standing means all of these hold: the stage wanted, phase 4, input blocked (no
            // dialog), no scene change and no loading.
            if (battle().currentMapId == mapId && phase() == 4 && canvas.inputBlocked && canvas.sceneState == -1
                    && canvas.loadProgress == -1) {
                return true;
            }
            // Each pass counts as 100 ms even when it presses a key, so ms is a limit on passes
            // rather than on time.
            if (!canvas.inputBlocked) {
                Emu.key(53);
            } else {
                Thread.sleep(100);
            }
        }
        return false;
    }

    /** Holds a key until the hero stands still (blocked) or reaches stage untilMap (-2: none). */
    static void hold(int code, final int untilMap, int ms) throws InterruptedException {
        canvas.keyPressed(code);
        int lastX = -1;
        int lastY = -1;
        int still = 0;
        // Stops after 8 unchanged samples (400 ms still), on reaching untilMap, or after ms. -2
        // never matches a map id.
        for (int t = 0; t < ms && still < 8 && battle().currentMapId != untilMap; t += 50) {
            Thread.sleep(50);
            int x = battle().database.values[0];
            int y = battle().database.values[1];
            // The first sample compares with -1, so it never counts as still.
            still = x == lastX && y == lastY ? still + 1 : 0;
            lastX = x;
            lastY = y;
        }
        canvas.keyReleased(code);
        Thread.sleep(150);
    }

    static int heroX() {
        return battle().database.flags[0];
    }

    static int heroY() {
        return battle().database.flags[1];
    }

    /** Taps a direction key (one frame's step, 4 px) until the hero's pixel y is y. */
    static void stepToY(int y) throws InterruptedException {
        // y must lie a whole number of 4 px steps from the start, or the loop does not end.
        while (battle().database.values[1] != y) {
            final int from = battle().database.values[1];
            // Pixel y grows downward: 8 (56) steps down and 2 (50) steps up.
            int code = from < y ? 56 : 50;
            canvas.keyPressed(code);
            canvas.keyReleased(code);
            Emu.waitFor(new Emu.Cond() {
                public boolean holds() {
                    return battle().database.values[1] != from;
                }
            }, 1000);
        }
    }

    @Test
    public void newGameToTheFirstStageWalkAndChangeStage() throws Exception {
        canvas = Emu.start();
        Emu.key(-6); // start prompt: sound on
        assertEquals(100, canvas.gameState);
        Emu.key(53); // title: new game (first entry)
        assertEquals(101, canvas.gameState);
        assertTrue("the intro text scrolls", battle().introScrolling);

        // the intro's skip label is drawn over the right soft key: the left one does not skip, the right one does
        Emu.key(-6);
        assertTrue(battle().introScrolling);
        Emu.key(-7);
        assertTrue("the right soft key skips the intro", Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return !battle().introScrolling;
            }
        }, 1000));
        assertEquals("the new game goes on into the game", 101, canvas.gameState);

        // the opening (level 1) plays, then the first stage (level 2) with the hero at its entrance (9,7)
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return battle().currentMapId == 1;
            }
        }, 5000));
        // Still on map 1 after 500 ms, so the opening is ended by the skip key and not by itself.
        Thread.sleep(500);
        assertEquals("the opening plays", 1, battle().currentMapId);
        Emu.key(-7); // its skip label is on the right too
        assertTrue("the first stage after the opening", onMap(2, 3000));
        assertEquals(9, heroX());
        assertEquals(7, heroY());

        // viewData[6] is added to the hero's pixel x to give his screen x, so it falls as the
        // camera scrolls east.
        int cameraStart = battle().viewData[6];

        // 6 two tiles east, then 2 north: the shopkeeper standing at (11,3) stops him at (11,4)
        canvas.keyPressed(54);
        Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return heroX() == 11;
            }
        }, 2000);
        canvas.keyReleased(54);
        Thread.sleep(150);
        hold(50, -2, 3000);
        assertEquals(11, heroX());
        assertEquals("an actor stops him", 4, heroY());
        // back down onto the road, a step (4 px) short of its middle line (y 120)
        stepToY(116);
        assertEquals(7, heroY());

        // the right arrow walks east along the road; the exit (19,7) loads the Meadow at its entrance (1,7)
        hold(-4, 3, 6000);
        assertTrue(onMap(3, 10000));
        assertEquals(1, heroX());
        assertEquals(7, heroY());

        // 6 a few steps east, then 4 back west: the Meadow's exit (0,7) loads the Village at (18,7)
        hold(54, -2, 300);
        assertTrue(heroX() > 1);
        stepToY(124); // a step below the middle line this time
        canvas.keyPressed(52); // released while the exit fades out: on arrival he stands still
        Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return canvas.sceneState != -1;
            }
        }, 4000);
        // Released once the scene change has started (sceneState left -1).
        canvas.keyReleased(52);
        assertTrue(onMap(2, 10000));
        assertEquals(18, heroX());
        assertEquals(7, heroY());
        assertTrue("the 菜单 label after a stage change without a dialogue", Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return Emu.menuBar();
            }
        }, 1000));

        // 8: down from the road until the wall at the bottom (row 14) stops him at row 13
        hold(56, -2, 4000);
        assertEquals(18, heroX());
        assertEquals(13, heroY());
        assertTrue("the camera followed the hero east", battle().viewData[6] < cameraStart);
        int screenX = battle().database.values[0] + battle().viewData[6];
        // screenX must be within the screen width (0 excluded), or the camera lags behind.
        assertTrue("the hero is on the screen", screenX > 0 && screenX < GameCanvas.screenWidth);
        // 2 walks up again
        hold(50, -2, 300);
        assertTrue(heroY() < 13);
    }
}
