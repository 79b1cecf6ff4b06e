import javax.microedition.lcdui.Display;

/** Test helper: CatMID running in MicroEmulator's headless device (one per test JVM), driven by key codes. */
class Emu {
    static GameCanvas canvas;

    static synchronized GameCanvas start() throws InterruptedException {
        if (canvas == null) {
            Thread emulator = new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "CatMID"});
                }
            };
            emulator.setDaemon(true);
            emulator.start();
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
        if (midlet == null)
            return null;
        Object current = Display.getDisplay(midlet).getCurrent();
        return current instanceof GameCanvas ? (GameCanvas) current : null;
    }

    /** A tap: press, let the game thread see it for a few frames, release. */
    static void key(int code) throws InterruptedException {
        canvas.keyPressed(code);
        Thread.sleep(150);
        canvas.keyReleased(code);
        Thread.sleep(150);
    }

    interface Cond {
        boolean holds();
    }

    /** Waits up to ms for cond; returns whether it holds. */
    static boolean waitFor(Cond cond, int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 50) {
            if (cond.holds())
                return true;
            Thread.sleep(50);
        }
        return cond.holds();
    }
}
