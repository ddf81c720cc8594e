import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas and its thread. Of the game it runs only the URL menu: it loads the font,
 * feeds UrlMenuScreen one key a frame and ends the MIDlet when the menu is done.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static String exitMessage;
    public static Image backgroundImage2;
    public static BitmapFont textStyle;

    // The key pressed since the last frame, in UrlMenuScreen's codes; 0 for none.
    private int pressedKey;

    public GameCanvas() {
        // Full screen, so that the soft keys reach keyPressed.
        setFullScreenMode(true);
    }

    public void run() {
        // The font and its char map are entries 0 and 1 of "/2".
        SoundArchive.open("/2");
        textStyle = new BitmapFont();
        textStyle.loadFontBlob(SoundArchive.loadEntry(0));
        BitmapFont.charMap = SoundArchive.loadEntry(1);
        SoundArchive.close();

        UrlMenuScreen.start();
        UrlMenuScreen.resetMenu();
        // Shown only once the menu has started, since its paint needs it.
        Display.getDisplay(GloftDRVR.instance).setCurrent(this);

        boolean done = false;
        while (!done && exitMessage == null) {
            int key = pressedKey;
            pressedKey = 0;
            done = UrlMenuScreen.handleKey(key);
            refreshDisplay();
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
        }

        GloftDRVR.instance.destroyApp(true);
    }

    public void refreshDisplay() {
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics graphics) {
        BitmapFont.graphics = graphics;
        UrlMenuScreen.paint(graphics);
    }

    protected void keyPressed(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            pressedKey = keyCode - KEY_NUM0 + 1;
        } else if (keyCode == -6) {
            // Left soft key: confirm.
            pressedKey = 0x19;
        } else if (keyCode == -7) {
            // Right soft key: back.
            pressedKey = 0x1A;
        } else {
            switch (getGameAction(keyCode)) {
                case UP:
                    pressedKey = 0x15;
                    break;
                case DOWN:
                    pressedKey = 0x20;
                    break;
                case LEFT:
                    pressedKey = 0x17;
                    break;
                case RIGHT:
                    pressedKey = 0x18;
                    break;
                case FIRE:
                    pressedKey = 0x19;
                    break;
            }
        }
    }

    /** Draws a plain bar of current out of max at row y, over a cleared screen. */
    public static void drawProgressBar(int y, int max, int current) {
        Graphics graphics = BitmapFont.graphics;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(14, y, 100, 4);
        graphics.fillRect(14, y, 100 * current / max, 4);
    }
}
