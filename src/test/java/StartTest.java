import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The start: MicroEmulator's headless device runs CatMID, whose startApp shows and runs its GameCanvas. */
public class StartTest {
    @Test
    public void startPauseResume() throws Exception {
        Thread emulator = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "CatMID"});
            }
        };
        emulator.setDaemon(true);
        emulator.start();
        for (int i = 0; i < 200 && (CatMID.instance == null || Display.getDisplay(CatMID.instance).getCurrent() == null); i++)
            Thread.sleep(50);
        CatMID midlet = CatMID.instance;
        assertNotNull(midlet);
        GameCanvas canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        for (int i = 0; i < 100 && canvas.thread == null; i++)
            Thread.sleep(50);
        assertTrue(canvas.thread.isAlive());
        assertEquals(100, canvas.gameState);

        midlet.pauseApp();
        assertTrue(canvas.paused);
        midlet.startApp();
        assertFalse(canvas.paused);
        assertTrue(canvas.thread.isAlive());
    }
}
