/**
 * Runnable that asks the platform to open a fixed web page, flags the canvas, then exits the
 * MIDlet, ignoring any exception.
 */
class WebsiteLauncher implements Runnable {
    private final GameCanvas canvas;

    WebsiteLauncher(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        try {
            CatMID.instance.platformRequest("http://wap.games.example/?from=game");
            canvas.websiteOpened = true;
            CatMID.exit();
        } catch (Exception e) {
        }
    }
}
