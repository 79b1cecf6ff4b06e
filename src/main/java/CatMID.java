/*
 * MIDlet entry point that keeps one GameCanvas as the current display, resuming it on start and
 * pausing it when the app is paused unless its gameState is 102; the static exit destroys the
 * MIDlet and notifies the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID
extends MIDlet {
    private GameCanvas screen = new GameCanvas();
    public static CatMID instance;

    public CatMID() {
	instance = this;
	Display.getDisplay(this).setCurrent(screen);
    }

    public void startApp() {
        if (screen == null) 
            screen = new GameCanvas();
        if (screen != null) {
            Display.getDisplay(this).setCurrent(screen);
	    screen.resume();
	}
    }

    public void pauseApp() {
	if (screen != null)
	    if (Display.getDisplay(this).getCurrent() == screen && screen.gameState != 102)
		screen.pause();
    }

    public void destroyApp(boolean unconditional) {}

    public static void exit() {
	instance.destroyApp(true);
	instance.notifyDestroyed();
	instance = null;
    }
}
