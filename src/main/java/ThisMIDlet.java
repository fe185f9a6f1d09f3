import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the canvas and runs the frame loop, one repaint per frame, frameTime ms apart.
 */
public final class ThisMIDlet extends MIDlet implements Runnable {
    public static ThisMIDlet instance;
    /**
     * True for one frame once a second.
     */
    public static boolean ticking = false;
    public GameCanvas canvas;
    public Display display;
    private boolean running = false;

    public final void startApp() {
        // A resume after pauseApp keeps the running game.
        if (instance != null) {
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        canvas = new GameCanvas();
        display.setCurrent(canvas);
        running = true;
        new Thread(this).start();
    }

    public final void run() {
        long second = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            ticking = now - second >= 1000L;
            if (ticking) {
                second = now;
            }
            canvas.refresh();
            canvas.serviceRepaints();
            try {
                // Before the first paint frameTime is still 0.
                Thread.sleep(canvas.frameTime > 0 ? canvas.frameTime : 50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        running = false;
        if (canvas.music != null) {
            canvas.music.stop();
        }
    }

    public static final void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
