package unnamed;

import javax.microedition.lcdui.Graphics;

/** The "more games" module, loaded by name through MoreGamesBridge. */
public interface MoreGamesModule {
    void load();

    void addMenuItem(Command menu);

    void update();

    void layout();

    void paint(Graphics g);

    boolean handleKey(int key);
}
