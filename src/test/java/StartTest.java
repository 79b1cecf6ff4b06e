import static org.junit.Assert.*;

import org.junit.Test;

/** The start: MicroEmulator's headless device runs CatMID, whose startApp shows and runs its GameCanvas. */
public class StartTest {
    @Test
    public void startPauseResume() throws Exception {
        final GameCanvas canvas = Emu.start();
        assertTrue(canvas.thread.isAlive());
        assertEquals(100, canvas.gameState);

        // Pausing, then calling startApp again, must clear paused and leave the game thread
        // running.
        CatMID.instance.pauseApp();
        assertTrue(canvas.paused);
        CatMID.instance.startApp();
        assertFalse(canvas.paused);
        assertTrue(canvas.thread.isAlive());
    }
}
