import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameCanvas, shows it and runs its thread. GameCanvas reads the three
 * statics and calls destroyApp(true) when its loop ends.
 */
public class GloftGT2M extends MIDlet {
    static GloftGT2M instance;
    static GameCanvas canvas;
    static Display display;

    public GloftGT2M() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            display = Display.getDisplay(this);
            canvas = new GameCanvas();
            display.setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
