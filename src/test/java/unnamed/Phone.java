package unnamed;

import game.HG;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Runs game.HG in MicroEmulator's headless phone (one per test JVM) and presses its keys. */
final class Phone {
    /**
     * Raw key codes as the canvas receives them; digit keys are sent as their characters, such as
     * '0'.
     */
    static final int LSK = -6, RSK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    interface Cond {
        boolean holds();
    }

    /**
     * MicroEmulator is launched once per JVM; every later start only waits for the main menu.
     */
    private static boolean started;

    /** Starts the MIDlet and answers the sound prompt; returns once the main menu is open. */
    static synchronized void start(boolean sound) {
        launch(new String[0], sound);
        await("main menu", new Cond() { public boolean holds() { return HG.getActiveMenu() != null && HG.getActiveMenu().isOnStack(0); } });
    }

    /** Starts the MIDlet on a device given by MicroEmulator options (e.g. --resizableDevice W H) and answers the sound prompt. */
    static synchronized void launch(String[] device, boolean sound) {
        if (!started) {
            started = true;
            // The device options come first, then the fixed options naming the MIDlet and its jad.
            String[] args = new String[device.length + 4];
            System.arraycopy(device, 0, args, 0, device.length);
            System.arraycopy(new String[] { "--usesystemclassloader", "game.HG", "--propertiesjad", "HG.jad" }, 0, args, device.length, 4);
            Headless.main(args);
            await("sound prompt", new Cond() { public boolean holds() { return LoadingScreen.active && current() instanceof LoadingScreen; } });
            // The left soft key answers yes to sound, the right one no.
            key(sound ? LSK : RSK);
        }
    }

    static Displayable current() {
        // Null until the MIDlet has been created.
        return HG.instance == null ? null : Display.getDisplay(HG.instance).getCurrent();
    }

    /** The strings the game draws on its screen now, one a line (HG.paint into a Graphics that records them). */
    static String shownText() {
        final StringBuffer sb = new StringBuffer();
        HG.paint(new Graphics() { // a screen-sized clip, so that text panels draw; the rest draws nothing
            // One line per drawString call, in the order the game draws them.
            public void drawString(String s, int x, int y, int anchor) { sb.append(s).append('\n'); }
            public Font getFont() { return Font.getDefaultFont(); }
            public int getClipX() { return 0; }
            public int getClipY() { return 0; }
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

    /**
     * Presses a key on the phone's current screen, holds it for two of the game loop's frames as a finger does, and
     * returns once the loop has taken the release. In the game a press waits until the game takes input again.
     */
    static void key(int code) {
        // The loading screen gets the press alone, with no hold, release or wait for the loop.
        Displayable d = current();
        if (d instanceof LoadingScreen) {
            ((LoadingScreen) d).keyPressed(code);
            return;
        }
        // Only in play (both states 0) does a press wait for the cooldown; menus and pause take
        // keys at once.
        if (HG.systemState == 0 && HG.getState() == 0) {
            await("the game to take input", () -> GameScreen.inputCooldown <= 0);
        }
        ((MainCanvas) d).keyPressed(code);
        // The hold is timed from when the loop has taken the press.
        taken();
        final int now = HG.NOW;
        // 100 units of HG.NOW are the two frames of the hold. A paused or dead loop stops the
        // wait, since NOW may then stand still.
        await("the key held", () -> HG.NOW - now >= 100 || HG.systemState == 2 || !HG.alive);
        ((MainCanvas) d).keyReleased(code);
        taken();
    }

    /** Waits until the game's loop has taken the key presses and releases made so far. */
    static void taken() {
        // Both masks at 0 mean the last poll took every press and release; a dead game ends the
        // wait too.
        await("the keys taken", () -> keysPending("pressedMask") == 0 && keysPending("releasedMask") == 0 || !HG.alive);
    }

    /** KeyInput's mask of the presses or releases that its next poll takes. */
    private static int keysPending(String mask) {
        try {
            // The masks are private to KeyInput, so they are read by reflection.
            Field f = KeyInput.class.getDeclaredField(mask);
            f.setAccessible(true);
            return f.getInt(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Stops the phone's loop from running the game's ticks (HG.setPause) and waits until it has stopped. */
    static void pause() {
        HG.setPause(true);
        await("the pause", () -> HG.systemState == 2);
    }

    /** Lets the phone's loop run the game again and waits until it has left the pause. */
    static void resume() {
        HG.setPause(false);
        await("the end of the pause", () -> HG.systemState != 2);
    }

    static void keys(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    static void await(String what, Cond c) {
        // Fails after 20 seconds and checks every 10 ms, so a stuck flow shows which wait it hung
        // on.
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked, so callers need not declare it.
            throw new RuntimeException(e);
        }
    }
}
