/*
 * Entry point that drives the application lifecycle. The first startApp builds the single
 * GameCanvas and runs it on a new thread. Later calls put that canvas back on screen. destroyApp
 * may hand a stored request string to the platform before it ends.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftDRVR extends MIDlet {
    public static final long _id = -1L;
    public static GameCanvas canvas;
    public static GloftDRVR instance;

    public static GloftDRVR getInstance() {
        return instance;
    }

    public GloftDRVR() {
        instance = this;
    }

    public final void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
            canvas.refreshDisplay();
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean flag) {

        if (GameCanvas.exitMessage != null) {
            // Any failure from the platform request is ignored so that notifyDestroyed still runs.
            try {
                instance.platformRequest(GameCanvas.exitMessage);
            } catch (Exception ignored) {
            }
        }

        notifyDestroyed();
    }
}
