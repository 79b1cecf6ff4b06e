/** Test helper for the map-event and battle tests: a player's moves, as GameCanvas key codes. */
class FieldPlay {
    static GameCanvas c;
    static BattleScreen b;

    static int phase() {
        return b.getSlotValue(0, 0, false);
    }

    static String shown() {
        String[] lines = DialogBox.wrappedLines;
        StringBuffer text = new StringBuffer();
        for (int i = 0; lines != null && i < lines.length; i++)
            text.append(lines[i]);
        return text.toString();
    }

    /** Boots the game, takes New game from the title, skips the intro and the opening: the Village. */
    static void newGame() throws InterruptedException {
        c = Emu.start();
        b = c.battle;
        Emu.key(-6);
        Emu.waitFor(new Emu.Cond() { public boolean holds() { return c.menuId == 0; } }, 3000);
        Thread.sleep(300);
        Emu.key(-5);
        // Alternates the right soft key and fire until the Village (map 2) is up in phase 4, the
        // walking phase; at most 40 keys, about 8 s.
        for (int i = 0; i < 40 && !(phase() == 4 && b.currentMapId == 2); i++) {
            Emu.key(i % 2 == 0 ? -7 : -5);
            Thread.sleep(200);
        }
        dismiss();
    }

    /** Confirms every open box until the field takes keys again (its soft key reads 菜单, menuMode 4). */
    static void dismiss() throws InterruptedException {
        for (int i = 0; i < 20 && c.menuMode != 4; i++) {
            Emu.key(-5);
            Thread.sleep(100);
        }
    }

    /** Walks the hero (direction key code) until its pixel x (horizontal keys) or y is target, or the stage
     *  changes: holds the key while far, then single steps (press and release within a frame = one 4 px step). */
    static void walk(int code, int target) throws InterruptedException {
        boolean horizontal = code == -3 || code == -4;
        // Up (-1) and left (-3) make the pixel coordinate smaller, so the distance left is (target
        // - pos) * sign whatever the direction.
        int sign = code == -3 || code == -1 ? -1 : 1;
        int map = b.currentMapId;
        c.keyPressed(code);
        // The held key is let go 12 px (three 4 px steps) short of the target so the hero does not
        // run past it. It is also let go when the map changes or the phase leaves 4. This lasts at
        // most about 6 s.
        for (int t = 0; t < 1500 && b.currentMapId == map && phase() == 4 && (target - pos(horizontal)) * sign > 12; t++)
            Thread.sleep(4);
        c.keyReleased(code);
        Thread.sleep(150);
        // At most 20 single taps. Each one waits up to 200 ms for the position to move before the
        // next, so a blocked step cannot run on.
        for (int t = 0; t < 20 && b.currentMapId == map && phase() == 4 && (target - pos(horizontal)) * sign > 0; t++) {
            int before = pos(horizontal);
            c.keyPressed(code);
            c.keyReleased(code);
            for (int w = 0; w < 40 && pos(horizontal) == before; w++)
                Thread.sleep(5);
            Thread.sleep(70);
        }
        Thread.sleep(100);
    }

    static int pos(boolean horizontal) {
        return horizontal ? b.playerBoard.values[0] : b.playerBoard.values[1];
    }

    /** Turns the hero (a short tap) and presses fire. */
    static void talk(int dir) throws InterruptedException {
        c.keyPressed(dir);
        Thread.sleep(70);
        c.keyReleased(dir);
        Thread.sleep(150);
        Emu.key(-5);
        Thread.sleep(300);
    }

    /** From the Village road: east through the exit at (19,7) to the Meadow, past its first-visit warning. */
    static void toMeadow() throws InterruptedException {
        walk(-4, 319);
        Emu.waitFor(new Emu.Cond() { public boolean holds() { return b.currentMapId == 3; } }, 3000);
        dismiss();
    }

    /** From the Meadow's entrance: to (16,5) below the wolf, talk to it; fire until the battle map loads. */
    static void fightWolf() throws InterruptedException {
        walk(-4, 264);
        walk(-1, 88);
        talk(-1);
        // Map 0 is the battle map; fightOut() runs only while it is loaded.
        for (int i = 0; i < 10 && b.currentMapId != 0; i++)
            Emu.key(-5);
    }

    /** Fire until the battle ends (the enemies beaten), the hero's HP kept full: off the defeat path. */
    static void fightOut() throws InterruptedException {
        PlayerData hero = (PlayerData) b.playerBoard.units.elementAt(0);
        for (int i = 0; i < 300 && b.currentMapId == 0; i++) {
            // HP is set back to the maximum on every pass, so the battle can only end in a win.
            hero.counts[0] = hero.counts[2];
            // Fire is held back only while screenMode is negative and menuMode is 44.
            if (b.screenMode >= 0 || c.menuMode != 44)
                Emu.key(-5);
            else
                Thread.sleep(100);
        }
    }
}
