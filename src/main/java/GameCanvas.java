import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public byte gameState = 100;
    public boolean websiteOpened;
    Thread thread;
    boolean running;
    boolean paused;
    int key;
    Image buffer;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public void resume() {
        paused = false;
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
        repaint();
    }

    public void pause() {
        paused = true;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                repaint();
                serviceRepaints();
            }
            long wait = 59 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        if (buffer == null)
            buffer = Image.createImage(getWidth(), getHeight());
        Graphics bg = buffer.getGraphics();
        bg.setColor(0);
        bg.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int code) {
        key = code;
    }
}
