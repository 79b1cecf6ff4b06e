/** Test helper for the field menu, shop and save tests: plays the game by keys up to the village and into its menus. */
class MenuPlay {
    static GameCanvas canvas;
    static BattleScreen game;
    /** Phase of the game (BattleScreen.getSlotValue(0, 0): 4 = walking, 6 = field menu, 11 = shop). */
    static int phase() {
        return game.getSlotValue(0, 0, false);
    }

    static boolean booted() {
        return Emu.shown() != null;
    }

    /** Boots CatMID in Emu's device (Emu.rms: its RecordStores). */
    static GameCanvas boot() throws InterruptedException {
        try {
            Emu.start();
        } catch (NullPointerException slowBoot) { // Emu gives up after a minute; the boot goes on, wait below
        }
        // Polls for up to 30 s (600 x 50 ms).
        for (int i = 0; i < 600 && !booted(); i++) { // a slow boot (busy machine): wait on, don't boot twice
            Thread.sleep(50);
        }
        if (!booted()) {
            throw new IllegalStateException("CatMID did not show its GameCanvas");
        }
        // Emu.canvas is set too, so Emu's helpers act on the same canvas as this class.
        canvas = Emu.canvas = Emu.shown();
        Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return Emu.canvas.thread != null;
            }
        }, 5000);
        game = canvas.battle;
        return canvas;
    }

    /** Boots, starts a new game and skips the intro and opening: the hero stands in the village. */
    static void toVillage() throws InterruptedException {
        if (canvas == null) {
            boot();
            Emu.key(-6); // sound? yes
        }
        // 53 is the 5 key, used as fire throughout these tests.
        Emu.key(53); // 新游戏
        Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return canvas.gameState == 101;
            }
        }, 3000);
        game = canvas.battle;
        // On the Village, fire reads on through its dialogs; elsewhere the right soft key skips.
        // At most 60 keys.
        for (int i = 0; i < 60 && !walking(); i++) {
            Emu.key(game.currentMapId == 2 ? 53 : -7);
        }
        if (!walking()) {
            throw new IllegalStateException("no village: map " + game.currentMapId + " phase " + phase());
        }
    }

    /** The hero walking in the village: boots the first time, later backs out of any menu or dialog. */
    static void ready() throws InterruptedException {
        // gameState 100 is the title. There, and on the first call, a new game is started.
        if (canvas == null || canvas.gameState == 100) {
            if (canvas != null) {
                // Selects the first title entry so the fire key in toVillage() takes 新游戏.
                canvas.titleIndex = 0; // 新游戏
            }
            toVillage();
        }
        for (int i = 0; i < 20 && !walking(); i++) {
            if (canvas.gameState == 100) { // back on the title (a battle lost): -7 there would exit
                canvas.titleIndex = 0;
                toVillage();
            } else {
                // While input is not blocked a dialog is taking keys and fire reads it on.
                // Otherwise the right soft key backs out of a menu.
                Emu.key(canvas.inputBlocked ? -7 : 53);
            }
        }
    }

    static boolean walking() {
        // All three must hold: Village map, walking phase, and the field's menuMode 4.
        return game.currentMapId == 2 && phase() == 4 && canvas.menuMode == 4;
    }

    /** Left soft key on the map: the field menu. */
    static void openMenu() throws InterruptedException {
        Emu.key(-6);
        Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                // Waits for a panel to exist as well as phase 6, so keys sent next reach the menu.
                return phase() == 6 && game.panels.size() > 0;
            }
        }, 2000);
    }

    /** Taps key n times. */
    static void keys(int code, int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            Emu.key(code);
        }
    }

    static PlayerData hero(int id) {
        return canvas.menu.getUnitById(id, game.database);
    }

    /** Stacked count of item id (inventory kinds 4-7). */
    static int count(int id) {
        return game.database.itemSlots[id][2];
    }

    /** How many of item id of inventory kind 0-3 (equipment slot type, 3 = skill card) the party holds. */
    static int owned(int id, int kind) {
        int n = 0;
        for (int i = 0; i < game.database.itemList.size(); i++) {
            byte[] e = (byte[]) game.database.itemList.elementAt(i);
            // Each entry is {id, kind, count}. Matching entries are summed, so split stacks count
            // together.
            if (e[0] == id && e[1] == kind) {
                n += e[2];
            }
        }
        return n;
    }

    /** Waits for a DialogBox to be up (it blocks the game thread; the canvas takes keys meanwhile). */
    static boolean dialogUp() throws InterruptedException {
        return Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                return !canvas.inputBlocked;
            }
        }, 2000);
    }

    /** The text of the dialog box now (or last) shown, its lines joined. */
    static String message() {
        String[] lines = DialogBox.wrappedLines;
        StringBuffer b = new StringBuffer();
        for (int i = 0; lines != null && i < lines.length; i++) {
            b.append(lines[i]);
        }
        return b.toString();
    }

    /** Closes the open dialog with the fire key and waits until the game runs on. */
    static void closeDialog() throws InterruptedException {
        Emu.key(53);
        Emu.waitFor(new Emu.Cond() {
            public boolean holds() {
                // The canvas blocking input again means the dialog has closed.
                return canvas.inputBlocked;
            }
        }, 2000);
    }

    static GamePanel panel() {
        return game.panels.size() == 0 ? null : (GamePanel) game.panels.elementAt(0);
    }

    static String state() {
        GamePanel p = panel();
        return "phase " + phase() + " mode " + CommandMenu.mode + (p == null ? "" : " index " + p.index + " step "
                + p.step + " sub " + p.subMode) + " items " + CommandMenu.items.size();
    }
}
