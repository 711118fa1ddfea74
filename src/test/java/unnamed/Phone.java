package unnamed;

import game.HG;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Runs game.HG in MicroEmulator's headless phone (one per test JVM) and presses its keys. */
final class Phone {
    static final int LSK = -6, RSK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    interface Cond {
        boolean holds();
    }

    private static boolean started;

    /** Starts the MIDlet and answers the sound prompt; returns once the main menu is open. */
    static synchronized void start(boolean sound) {
        launch(new String[0], sound);
        await("main menu", new Cond() { public boolean holds() { return HG.getActiveMenu() != null && HG.getActiveMenu().isEnabled(0); } });
    }

    /** Starts the MIDlet on a device given by MicroEmulator options (e.g. --resizableDevice W H) and answers the sound prompt. */
    static synchronized void launch(String[] device, boolean sound) {
        if (!started) {
            started = true;
            String[] args = new String[device.length + 4];
            System.arraycopy(device, 0, args, 0, device.length);
            System.arraycopy(new String[] { "--usesystemclassloader", "game.HG", "--propertiesjad", "HG.jad" }, 0, args, device.length, 4);
            Headless.main(args);
            await("sound prompt", new Cond() { public boolean holds() { return LoadingScreen.active && current() instanceof LoadingScreen; } });
            key(sound ? LSK : RSK);
        }
    }

    static Displayable current() {
        return HG.instance == null ? null : Display.getDisplay(HG.instance).getCurrent();
    }

    /** The strings the game draws on its screen now, one a line (HG.paint into a Graphics that records them). */
    static String shownText() {
        final StringBuffer sb = new StringBuffer();
        HG.paint(new Graphics() { // a screen-sized clip, so that text panels draw; the rest draws nothing
            public void drawString(String s, int x, int y, int anchor) { sb.append(s).append('\n'); }
            public Font getFont() { return Font.getDefaultFont(); }
            public int getClipWidth() { return GraphicsTable.screenWidth; }
            public int getClipHeight() { return GraphicsTable.screenHeight; }
            public void setFont(Font f) { }
            public void setColor(int rgb) { }
            public void setClip(int x, int y, int w, int h) { }
            public void clipRect(int x, int y, int w, int h) { }
            public void fillRect(int x, int y, int w, int h) { }
            public void drawRect(int x, int y, int w, int h) { }
            public void drawLine(int x, int y, int x2, int y2) { }
            public void drawImage(Image img, int x, int y, int anchor) { }
            public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) { }
        });
        return sb.toString();
    }

    /** Presses and releases a key on the phone's current screen, as the keypad does. */
    static void key(int code) {
        Displayable d = current();
        if (d instanceof LoadingScreen) {
            ((LoadingScreen) d).keyPressed(code);
        } else {
            ((MainCanvas) d).keyPressed(code);
            sleep(120);
            ((MainCanvas) d).keyReleased(code);
        }
        sleep(250);
    }

    static void keys(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    static void await(String what, Cond c) {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(50);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
