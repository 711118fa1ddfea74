package unnamed;

import game.HG;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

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
        if (!started) {
            started = true;
            Headless.main(new String[] { "--usesystemclassloader", "game.HG", "--propertiesjad", "HG.jad" });
            await("sound prompt", new Cond() { public boolean holds() { return LoadingScreen.active && current() instanceof LoadingScreen; } });
            key(sound ? LSK : RSK);
        }
        await("main menu", new Cond() { public boolean holds() { return HG.getActiveMenu() != null && HG.getActiveMenu().isEnabled(0); } });
    }

    static Displayable current() {
        return HG.instance == null ? null : Display.getDisplay(HG.instance).getCurrent();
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
