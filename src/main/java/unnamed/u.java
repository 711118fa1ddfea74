/*
 * Implements the more-games module. load reads key=value settings from the /mi resource, decoding
 * UTF-8 by hand, and lets Rand.resolve override any key. It then selects state 0 when a single URL
 * is configured, state 2 for a numbered game list plus an optional operator entry, or state -1
 * when no settings exist. addMenuItem turns that state into a menu entry, layout loads the
 * selected entry's description and image, paint draws one of two full-screen prompts chosen by
 * static flags, and handleKey either drives those prompts or steps through the list. load must run
 * before the other methods because it creates config.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class u implements MoreGamesModule {
    /**
     * One-based index into the list, kept between 1 and gameCount by handleKey, where gameCount
     * itself may be the operator entry.
     */
    private int selectedGame = 1;
    /**
     * -1 means no settings were read, 0 means single-URL mode, and 2 means list mode.
     */
    private int state = -1;
    private int gameCount = 0;
    private Image icons = null;
    private int iconWidth;
    private int iconHeight;
    private int margin;
    private int iconGap;
    private int textWidth;
    private int textHeight;
    /**
     * scrollTimer starts at 800 in layout and must fall to zero through update before scrollCount
     * grows.
     */
    private int scrollCount;
    private int scrollTimer;
    private String[] textLines = null;
    private Hashtable config = null;
    private int textID;
    private String url;
    private Image img = null;
    /**
     * Three background and text colour pairs, in the order game, operator and na, filled by load
     * from hex settings.
     */
    private int[] colors = new int[6];
    private boolean canDoPlatformRequest = true;
    /**
     * paint draws the exit prompt while this stays true, and handleKey key 7 clears it.
     */
    public static boolean showExitPrompt = true;
    public static boolean showMorePrompt = false;
    private static Image logo;

    public final void load() {
        try {
            // A missing logo is only printed, and loading continues.
            logo = Image.createImage("/logo/last.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // parseConfig puts its entries into this table, so it must exist before loadConfig runs.
        this.config = new Hashtable();
        if (!loadConfig()) {
            this.state = -1;
            return;
        }
        String value;
        // Without a configured name, the entry falls back to the fixed text id 65668.
        if ((value = getProperty("moregames.name")) == null) {
            this.textID = 65668;
        } else {
            this.textID = Text.toId(value, false);
        }
        // The value of moregames.url.jad.key names a second key that is resolved through Rand, and
        // moregames.url is used only when that gives null.
        this.url = Rand.resolve(getProperty("moregames.url.jad.key"));
        if (this.url == null) {
            this.url = getProperty("moregames.url");
        }
        // Any URL selects single-link mode and returns before games are counted or colours are
        // read.
        if (this.url != null) {
            this.state = 0;
            return;
        }
        // Counts consecutive moregames.game.N.name keys from N = 1 and stops at the first gap, so
        // games 1, 2 and 4 give a count of 2.
        for (int i = 0; getProperty("moregames.game." + ++i + ".name") != null; ++this.gameCount) {
        }
        // The operator entry takes the last index, which layout recognises when selectedGame
        // equals gameCount.
        if (getProperty("moregames.operator.name") != null) {
            ++this.gameCount;
        }
        if (getProperty("moregames.text.visit") != null) {
            getProperty("moregames.text.visit");
        }
        if (getProperty("moregames.text.back") != null) {
            getProperty("moregames.text.back");
        }
        // Only the exact value "true" allows platform requests; any other value turns them off.
        if (getProperty("moregames.device.platformrequest") != null) {
            this.canDoPlatformRequest = getProperty("moregames.device.platformrequest").equals("true");
        }
        getProperty("moregames.text.exitapp");
        // Values are hex digits without a prefix, so "FF0000" becomes 16711680; a malformed value
        // throws NumberFormatException out of load before state reaches 2.
        if ((value = getProperty("moregames.color.game.bg")) != null) {
            this.colors[0] = Integer.parseInt(value, 16);
        } else {
            this.colors[0] = 0;
        }
        if ((value = getProperty("moregames.color.game.desc")) != null) {
            this.colors[1] = Integer.parseInt(value, 16);
        } else {
            this.colors[1] = 16777215;
        }
        if ((value = getProperty("moregames.color.operator.bg")) != null) {
            this.colors[2] = Integer.parseInt(value, 16);
        } else {
            this.colors[2] = 0;
        }
        if ((value = getProperty("moregames.color.operator.desc")) != null) {
            this.colors[3] = Integer.parseInt(value, 16);
        } else {
            this.colors[3] = 16777215;
        }
        if ((value = getProperty("moregames.color.na.bg")) != null) {
            this.colors[4] = Integer.parseInt(value, 16);
        } else {
            this.colors[4] = 0;
        }
        if ((value = getProperty("moregames.color.na.desc")) != null) {
            this.colors[5] = Integer.parseInt(value, 16);
        } else {
            this.colors[5] = 16777215;
        }
        this.state = 2;
    }

    public final void addMenuItem(Command menu) {
        if (menu == null || this.state == -1) {
            return;
        }
        // With no URL and no games, the menu gets no entry.
        if (this.url == null && this.gameCount == 0) {
            return;
        }
        switch (menu.type) {
            case 0:
                int index;
                // Any positive menu value becomes position 1, while zero or a negative value is
                // passed on unchanged.
                if ((index = menu.getValue()) > 0) {
                    index = 1;
                }
                // The fifth field of the entry, 24577 or 24578, is the only thing that tells
                // single-URL mode from list mode.
                if (this.state == 0) {
                    menu.addItem(new int[]{202, 0, 0, this.textID, 24577, 0}, index);
                    break;
                }
                menu.addItem(new int[]{202, 0, 0, this.textID, 24578, 0}, index);
                break;
        }
    }

    public final boolean handleKey(int keyCode) {
        // While the static finished flag is set, only keys 7 and 9 respond: key 7 opens the URL,
        // both clear HG.alive, and every other key returns false with no effect.
        if (finished) {
            switch (keyCode) {
                case 7:
                    PlatformLauncher.openUrl(this.url);
                    break;
                    // click yes and open the browser

                case 9:
                    break;

                default:
                    return false;
            }
            HG.alive = false;
            return false;
        } else {
            switch (keyCode) {
                // With gameCount 3, key 3 on game 1 moves to 3 and key 4 on game 3 moves to 1;
                // layout then reloads the description and image.
                case 3:
                    // wrap around
                    if (this.selectedGame > 1) {
                        --this.selectedGame;
                    } else {
                        this.selectedGame = this.gameCount;
                    }
                    layout();
                    return true;
                case 4:
                    // wrap around
                    if (this.selectedGame < this.gameCount) {
                        ++this.selectedGame;
                    } else {
                        this.selectedGame = 1;
                    }
                    layout();
                    return true;
                // Clearing showExitPrompt before opening the URL stops paint from drawing the exit
                // prompt, and HG.alive is cleared whatever the platform answers.
                case 7:
                    HG.systemState = 10;
                    u.showExitPrompt = false;
                    PlatformLauncher.openUrl(this.url);
                    HG.alive = false;
                    break;
                // Only systemState changes here; the key is still reported as unhandled.
                case 9:
                    HG.systemState = 1;
                    return false;
            }

            return false;
        }
    }

    // splits the text into lines no wider than maxWidth, also breaking at '\n'
    private static String[] wrapText(String text, int maxWidth, Font font) {
        int start = 0;
        int counter = 0;
        Vector vector = new Vector();
        // The added '\n' forces the last partial line to be emitted; text that already ends in
        // '\n' therefore yields a trailing empty line.
        text = text + '\n';
        for (int i = 0; i < text.length(); ++i) {
            // char one by one
            if ((counter += font.charWidth(text.charAt(i))) < maxWidth && text.charAt(i) != '\n') {
                continue;
            }
            vector.addElement(new String(text.substring(start, i)));
            start = i;
            if (text.charAt(i) == '\n') {
                ++start;
            }
            counter = 0;
        }

        String[] lines = new String[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            lines[i] = (String) vector.elementAt(i);
        }
        return lines;
    }

    public static boolean finished = false;
    public final void paint(Graphics g) {
        // The exit prompt takes precedence over the more-games prompt, and when neither flag is
        // set nothing is drawn. The text block starts at a third of the leftover height, so a
        // 320-pixel screen with two 20-pixel lines puts the first line at y = 93.
        if (showExitPrompt) {
            g.setColor(0);
            g.fillRect(0, 0, GraphicsTable.screenWidth, GraphicsTable.screenHeight);
            g.drawImage(logo, (GraphicsTable.screenWidth - logo.getWidth()) >> 1, (GraphicsTable.screenHeight - logo.getHeight()) >> 1, 0);
            g.setColor(16777215);
            String[] exitText = wrapText("连接网络并退出游戏?", GraphicsTable.screenWidth - 20, g.getFont());
            for (int i = 0; i < exitText.length; i++) {
                g.drawString(exitText[i], GraphicsTable.screenWidth / 2, (GraphicsTable.screenHeight - exitText.length * g.getFont().getHeight()) / 3 + i * g.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
            // The two soft-key labels sit in the bottom-left and bottom-right corners.
            g.drawString("是", 0, GraphicsTable.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("否", GraphicsTable.screenWidth, GraphicsTable.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        } else if (showMorePrompt) {
            g.setColor(0);
            g.fillRect(0, 0, GraphicsTable.screenWidth, GraphicsTable.screenHeight);
            g.drawImage(logo, (GraphicsTable.screenWidth - logo.getWidth()) >> 1, (GraphicsTable.screenHeight - logo.getHeight()) >> 1, 0);
            g.setColor(16777215);
            String[] morePromptText = wrapText("更多精彩游戏尽在游戏频道games.example", GraphicsTable.screenWidth - 20, g.getFont());
            for (int i = 0; i < morePromptText.length; i++) {
                g.drawString(morePromptText[i], GraphicsTable.screenWidth / 2, (GraphicsTable.screenHeight - morePromptText.length * g.getFont().getHeight()) / 3 + i * g.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
            g.drawString("确定", 0, GraphicsTable.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("退出", GraphicsTable.screenWidth, GraphicsTable.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public final void update() {
        // The timer drops by 100 on each call while it is positive, so the 800 set by layout holds
        // scrolling back for eight calls. It also keeps dropping while no text is loaded.
        if (this.textLines == null || scrollTimer > 0) {
            scrollTimer -= 100;
            return;
        }
        // Scrolling advances only when the wrapped text is taller than the text area.
        if (this.textLines.length * GraphicsTable.getFontHeight(1) > textHeight) {
            ++this.scrollCount;
        }
    }

    public final void layout() {
        // The icon sheet is loaded once and holds six frames side by side; if it fails, the icon
        // size falls back to the font height, which also sets the side margins.
        if (this.icons == null) {
            try {
                this.icons = Image.createImage("/mg/softkeyicons.png");
                this.iconWidth = this.icons.getWidth() / 6;
                this.iconHeight = this.icons.getHeight();
            } catch (Exception e) {
                this.icons = null;
                this.iconHeight = 0;
                this.iconWidth = 0;
            }
        }
        if (this.icons == null) {
            this.iconWidth = this.iconHeight = GraphicsTable.getFontHeight(1);
        }
        this.margin = this.iconWidth;
        this.textWidth = GraphicsTable.screenWidth - 2 * margin;
        this.iconGap = 5;
        this.textHeight = GraphicsTable.screenHeight - (iconGap + iconHeight);
        Object desc = "";
        String gameName = getProperty("moregames.game." + this.selectedGame + ".name");
        // Text sources are tried in order: jarsize1 when there are no games, then the selected
        // game's description and image, then the operator entry when the last index is selected. A
        // game image widens iconGap to its height plus 10.
        if (this.gameCount == 0 && getProperty("moregames.text.jarsize1") != null) {
            desc = getProperty("moregames.text.jarsize1");
        } else if (gameName != null) {
            desc = this.config.get("moregames.game." + this.selectedGame + ".desc");
            try {
                this.img = Image.createImage("/mg/game" + this.selectedGame + ".png");
                this.iconGap = this.img.getHeight() + 10;
            } catch (Exception e) {
                this.img = null;
            }
        } else if (getProperty("moregames.operator.name") != null && this.selectedGame == this.gameCount) {
            // When platform requests are turned off, the nobrowser text replaces the operator
            // description.
            if (this.canDoPlatformRequest) {
                desc = this.config.get("moregames.operator.desc");
            } else {
                desc = this.config.get("moregames.text.nobrowser");
            }
            try {
                this.img = Image.createImage("/mg/operator.png");
                this.iconGap = 5;
            } catch (Exception e) {
                this.img = null;
            }
        }
        // This is recomputed because iconGap may have changed above.
        this.textHeight = GraphicsTable.screenHeight - (iconGap + iconHeight);
        // A null description from config keeps the previous textLines.
        if (desc != null) {
            this.textLines = Text.wrapText((String) desc, GraphicsTable.getFont(1), this.textWidth);
        }
        this.scrollCount = 0;
        this.scrollTimer = 800;
    }

    private boolean loadConfig() {
        try {
            // A missing resource makes available() throw; this is logged as a warning and load
            // treats it as having no settings.
            DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/mi"));
            // Once data is available, the method returns true even if parsing throws partway, and
            // entries parsed before the failure are kept.
            if (input.available() > 0) {
                try {
                    StringBuffer buff = new StringBuffer();
                    int ch;
                    while ((ch = u.readUtf8Char(input)) != -1) {
                        buff = buff.append((char) ch);
                    }
                    parseConfig(buff.toString());
                } catch (Exception ignored) {
                }
                input.close();
                return true;
            }
            input.close();
            return false;
        } catch (Exception e) {
            HG.logWarning("readConfig() mi-File not available");
        }
        return false;
    }

    // parses "key=value" lines ending in "\r\n"
    private void parseConfig(String s) {
        int index = 0;
        if (s == null) return;
        StringBuffer key = new StringBuffer();
        StringBuffer value = new StringBuffer();
        int newline;
        // Each line must end in "\r\n", since index jumps two characters past '\r'; a last line
        // without '\r' is ignored. The key is the text before the first '=' and the value runs to
        // '\r', so "a=b=c\r\n" stores key a with value "b=c". A repeated key overwrites the
        // earlier one.
        while ((newline = s.indexOf('\r', index)) != -1) {
            int equals;
            // When no '=' remains anywhere after index, parsing stops.
            if ((equals = s.indexOf('=', index)) == -1) {
                return;
            }
            if (equals > newline) { // a line without '=' holds no entry
                index = newline + 2;
                continue;
            }
            key = key.append(s.substring(index, equals++));
            value = value.append(s.substring(equals, newline));
            this.config.put(key.toString(), value.toString());
            key = new StringBuffer();
            value = new StringBuffer();
            index = newline + 2;
        }
    }

    private String getProperty(String key) {
        // A null or empty key yields null, and otherwise a value from Rand.resolve wins over the
        // file's entry.
        if (key == null || key.equals("")) {
            return null;
        }
        String value;
        if ((value = Rand.resolve(key)) != null) {
            return value;
        }
        return (String) this.config.get(key);
    }

    /**
     * Decodes one UTF-8 sequence of one to four bytes and returns -1 at end of stream, on a read
     * error, or when the stream ends inside a sequence.
     */
    private static int readUtf8Char(InputStream input) {
        int result = -1;
        boolean readChar = false;
        int tail = 0;
        int code = 0;
        if (input == null) {
            return -1;
        }
        try {
            int b;
            while (!readChar && (b = input.read()) != -1) {
                // Each continuation byte adds six bits from the top down: 0xC3 sets code to 0xC0
                // with one byte pending, and 0xA9 adds 0x29 to give 0xE9.
                if (tail > 0 && (b & 192) == 128) {
                    code |= (b & 63) << --tail * 6;
                    if (tail == 0) {
                        result = code;
                        readChar = true;
                    }
                } else {
                    // A stray continuation byte or an invalid lead byte matches no branch and is
                    // skipped, and a new lead byte abandons any unfinished sequence.
                    tail = code = 0;
                    if ((b & 128) == 0) {
                        result = b;
                        readChar = true;
                    } else if ((b & 224) == 192) {
                        tail = 1;
                        code = (b & 31) << 6;
                    } else if ((b & 240) == 224) {
                        tail = 2;
                        code = (b & 15) << 12;
                    } else if ((b & 248) == 240) {
                        tail = 3;
                        code = (b & 7) << 18;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return result;
    }
}
