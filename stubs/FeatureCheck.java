/*
 * Stand-in for the optional publisher screen module the game calls (outside code that no registry
 * serves). It is always supported, so the fifth main-menu entry shows; it has no content of its
 * own to offer, paints the text it was given and closes on a soft key or fire (codes 25 and 26).
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class FeatureCheck {
    private static String text = "";

    public static void init(MIDlet midlet, Display display) {
    }

    public static boolean isSupported() {
        return true;
    }

    public static boolean isAvailable() {
        return false;
    }

    public static void setText(String s) {
        text = s;
    }

    public static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0xFFFFFF);
        g.drawString(text, 64, 60, Graphics.TOP | Graphics.HCENTER);
    }

    public static boolean handleKey(int code) {
        return code == 25 || code == 26;
    }
}
