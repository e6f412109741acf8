import javax.microedition.midlet.MIDlet;

/** The suite's entry point: the host starts, pauses and ends the game through it. */
public final class GameMIDlet extends MIDlet implements Runnable {
    private MainCanvas canvas;

    public final void startApp() {
        // startApp runs again after a pause. Reusing the canvas resumes the running game instead
        // of starting a second one.
        if (null != this.canvas) {
            this.canvas.showNotify();
            return;
        }
        this.canvas = new MainCanvas(this);
        // initGame waits in the language menu and runs the splash, so it must not hold the event
        // thread that delivers the keys it waits for
        new Thread(this).start();
    }

    public final void run() {
        try {
            this.canvas.initGame();
            this.canvas.startThread();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure during setup ends the MIDlet.
            this.notifyDestroyed();
        }
    }

    public final void pauseApp() {
        this.canvas.hideNotify();
    }

    public final void destroyApp(boolean unconditional) {
        GameCanvas.quitApp();
    }
}
