/*
 * Full-screen black prompt asking whether sound should be on, with "Yes" drawn bottom-left and
 * "No" bottom-right. The constructor sets the static active flag; a key press of -6 or -7 stores
 * the answer in the static soundOn and clears active, and every other key leaves both flags
 * unchanged.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/** Start-up screen asking whether sound should be on; shown before any resource is loaded. */
public final class LoadingScreen extends Canvas {
    public static boolean active;
    public static boolean soundOn;

    public LoadingScreen(MIDlet m) {
        active = true;
        setFullScreenMode(true);
    }

    protected final void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        Font f = Font.getDefaultFont();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.setFont(f);
        // With a TOP anchor, y = (h - fontHeight) / 2 centres the line vertically; for h = 320 and
        // a 20-pixel font it is drawn at y = 150.
        g.drawString("Sound on?", w / 2, (h - f.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Yes", 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("No", w - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    protected final void keyPressed(int keyCode) {
        // -6 matches the "Yes" label and -7 the "No" label.
        if (keyCode == -6) {
            soundOn = true;
            active = false;
        } else if (keyCode == -7) {
            soundOn = false;
            active = false;
        }
    }
}
