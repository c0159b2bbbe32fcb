/*
 * Stand-in for the maker's outside "more games" overlay, a service that is not part of this program
 * and is not rebuilt here. It reports the overlay available, so the game's own menu row and screens
 * run; it draws a plain panel with the text handed to showDialog, and a confirm or back key closes it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class PlatformInfo {
    // The key codes that the canvas hands to isEnabled(int): 25 confirm, 26 back.
    private static final int KEY_CONFIRM = 25;
    private static final int KEY_BACK = 26;

    private static int width = 240;
    private static int height = 320;
    private static String text = "";
    private static boolean open;

    static void setup(MIDlet midlet, javax.microedition.lcdui.Display display, int w, int h) {
        width = w;
        height = h;
    }

    static boolean isEnabled() {
        return true;
    }

    static boolean hasMore() {
        return true;
    }

    static void showDialog(String message, int mode) {
        text = message == null ? "" : message;
        open = true;
    }

    /** Takes one key code; true once the overlay is closed. */
    static boolean isEnabled(int keyCode) {
        if (keyCode == KEY_CONFIRM || keyCode == KEY_BACK) {
            open = false;
        }
        return !open;
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.drawRect(8, height / 3, width - 17, height / 3);
        g.setFont(Font.getDefaultFont());
        g.drawString(text, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
    }
}
