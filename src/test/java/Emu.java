import javax.microedition.lcdui.Display;

/** Test helper: CatMID running in MicroEmulator's headless device (one per test JVM), driven by key codes. */
class Emu {
    static GameCanvas canvas;
    /** The device the next start runs on: MicroEmulator's default (176x220) unless a test sets another. */
    static String[] device = {};
    /** MicroEmulator's RecordStores: "memory", or "file" (under user.home/.microemulator, kept for a second JVM run). */
    static String rms = "memory";

    static synchronized GameCanvas start() throws InterruptedException {
        // One emulator per JVM: later calls return the same canvas, so a device set after the
        // first start has no effect.
        if (canvas == null) {
            // Headless.main runs on its own daemon thread so the caller keeps control and the JVM
            // can exit when the tests end.
            Thread emulator = new Thread() {
                public void run() {
                    String[] args = {"--rms", rms, "--appclassloader", "system", "CatMID"};
                    // Device options come first, then the fixed ones; FieldMenuTest's 3 device
                    // strings plus these 5 make 8 arguments.
                    String[] all = new String[device.length + args.length];
                    System.arraycopy(device, 0, all, 0, device.length);
                    System.arraycopy(args, 0, all, device.length, args.length);
                    org.microemu.app.Headless.main(all);
                }
            };
            emulator.setDaemon(true);
            emulator.start();
            // The loop allows up to 1200 x 50 ms = 60 s for the canvas to show, then up to 100 x
            // 50 ms = 5 s for its game thread to start.
            for (int i = 0; i < 1200 && (canvas = shown()) == null; i++)
                Thread.sleep(50);
            for (int i = 0; i < 100 && canvas.thread == null; i++)
                Thread.sleep(50);
        }
        return canvas;
    }

    /** The GameCanvas of the running MIDlet (MicroEmulator's current one; at times it makes CatMID twice). */
    static GameCanvas shown() {
        javax.microedition.midlet.MIDlet midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        // Null until a MIDlet is current; start polls until a GameCanvas appears.
        if (midlet == null)
            return null;
        Object current = Display.getDisplay(midlet).getCurrent();
        return current instanceof GameCanvas ? (GameCanvas) current : null;
    }

    /** A tap: press, let the game thread see it for a few frames, release. On a busy machine it is held until the
     * game thread has read it, and the tap ends when that thread sleeps again (its frame's work done). */
    static void key(int code) throws InterruptedException {
        canvas.keyPressed(code);
        Thread.sleep(150);
        // Each wait is capped at 3 s, so a key the game never reads is still released.
        waitFor(new Cond() {
            public boolean holds() {
                return canvas.keySeen;
            }
        }, 3000);
        canvas.keyReleased(code);
        Thread.sleep(150);
        waitFor(new Cond() {
            public boolean holds() {
                // TIMED_WAITING marks the game thread sleeping between frames; a null thread
                // counts as idle.
                return canvas.thread == null || canvas.thread.getState() == Thread.State.TIMED_WAITING;
            }
        }, 3000);
    }

    /** How many pixels of colour rgb the game's back buffer holds (what the game drew, under the soft keys). */
    static int pixels(int rgb) {
        return pixels(rgb, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /** How many pixels of colour rgb the back buffer holds in the rectangle x, y, w, h. */
    static int pixels(int rgb, int x, int y, int w, int h) {
        // The rectangle must lie inside the buffer, or getRGB rejects it.
        int[] argb = new int[w * h];
        canvas.buffer.getRGB(argb, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < argb.length; i++)
            if ((argb[i] & 0xFFFFFF) == rgb)
                n++;
        return n;
    }

    /** Whether the back buffer shows the field's 菜单 bar at the bottom left (BattleScreen.drawBattleField): its
     *  rectangle mostly in the panel colour (UiRenderer.fillPanel style 0). */
    static boolean menuBar() {
        int w = canvas.softKeyWidth * 2 + 12;
        int h = GameCanvas.lineHeight + 8;
        // The bar counts as shown when over half its pixels are the panel colour. For example, w
        // 100 and h 30 need more than 1500.
        return pixels(PANEL, 0, GameCanvas.screenHeight - h, w, h) > w * h / 2;
    }

    /** The fill of the field's bar and of the DialogBox menus and dialogue panels (UiRenderer.fillPanel style 0). */
    static final int PANEL = 0x4A4FBE;

    interface Cond {
        boolean holds();
    }

    /** Waits up to ms for cond; returns whether it holds. */
    static boolean waitFor(Cond cond, int ms) throws InterruptedException {
        // Polls every 50 ms, with a last check after time runs out, so a condition met at the
        // deadline still counts.
        for (int t = 0; t < ms; t += 50) {
            if (cond.holds())
                return true;
            Thread.sleep(50);
        }
        return cond.holds();
    }
}
