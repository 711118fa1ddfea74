/*
 * Creates the module class unnamed.u by name and forwards menu, update, layout, paint and key
 * calls to it through static methods. init must run first; until it has created the instance,
 * every forwarding call does nothing, and key handling instead clears HG.alive and returns false.
 * Errors while creating or loading the module go to HG.handleError rather than propagating.
 */
package unnamed;

import game.HG;

import javax.microedition.lcdui.Graphics;

public final class MoreGamesBridge {
    private static MoreGamesModule instance;
    private static boolean initialized;

    public static boolean isActive() {
        return false;
    }

    public static void init() {
        try {
            // A missing class, or one that does not implement MoreGamesModule, throws here and is
            // caught below, so instance stays null.
            MoreGamesBridge.instance = (MoreGamesModule) Class.forName("unnamed.u").newInstance();
            if (MoreGamesBridge.instance != null) {
                MoreGamesBridge.instance.load();
            }
            return;
        } catch (Throwable t) {
            HG.handleError(t, "MoreGames.<init>()");
            return;
        }
    }

    public static void addMenuItem(final Command command) {
        if (MoreGamesBridge.instance != null) {
            MoreGamesBridge.instance.addMenuItem(command);
        }
    }

    public static void update() {
        if (MoreGamesBridge.instance != null) {
            MoreGamesBridge.instance.update();
        }
    }

    public static void layout() {
        if (MoreGamesBridge.instance != null) {
            MoreGamesBridge.instance.layout();
        }
    }

    public static void paint(final Graphics graphics) {
        if (MoreGamesBridge.instance != null) {
            MoreGamesBridge.instance.paint(graphics);
        }
    }

    public static boolean handleKeyEvent(final int keyCode, final boolean held) {
        if (MoreGamesBridge.instance == null) {
            HG.alive = false;
            return false;
        }
        return MoreGamesBridge.instance.handleKey(keyCode);
    }

    public static boolean isKeyConsumed(final int keyCode) {
        return false;
    }

    static {
        MoreGamesBridge.instance = null;
        MoreGamesBridge.initialized = false;
    }
}
