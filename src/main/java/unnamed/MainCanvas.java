/*
 * Full-screen canvas that hands painting to HG, passes key presses and releases to KeyInput, and
 * forwards hide and resize events to HG.
 */
package unnamed;

import game.HG;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The full-screen canvas: forwards painting, raw key codes and display events to HG. */
public final class MainCanvas extends Canvas {

    public MainCanvas() {
        setFullScreenMode(true);
    }

    protected final void paint(Graphics g) {
        HG.paint(g);
    }

    protected final void keyPressed(int keyCode) {
        KeyInput.postKey(keyCode, true);
    }

    protected final void keyReleased(int keyCode) {
        KeyInput.postKey(keyCode, false);
    }

    /**
     * Hiding the canvas always pauses the game.
     */
    protected final void hideNotify() {
        HG.setPause(true);
    }

    protected final void sizeChanged(int w, int h) {
        // Resize events that arrive before the base resources exist are dropped.
        if (HG.baseResourcesAvailable) {
            HG.handleSizeChanged(w, h);
        }
    }
}
