/*
 * Drives the menus of one emulated phone by key presses and checks each screen as flattened text
 * built by screen(). The focus and the options and highscore records carry over from one test to
 * the next. The key-buffer test pauses the phone's loop and calls the canvas key handlers
 * directly, reading HG's private buffer through reflection. Exiting from the prompt ends the game,
 * which is why the exit test must come last in name order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.HG;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The menu flows on one phone, as a user presses the keys. Every test starts and ends on the
 * main menu with "Play" focused; the exit prompt ends the game, so the methods run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuFlowsTest {
    /**
     * The main menu has a null title, and StringBuffer.append writes it as "null".
     */
    private static final String MAIN = "null: Play | More games | Options | Highscores | Help | About | Exit";

    /** What the active menu shows: its title, then the text of every item. */
    private static String screen() {
        // Flattens the menu: title and colon, then each item's lines, with " | " before each later
        // item's first line and a space between lines of one item; the main menu gives "null: Play
        // | More games | ...".
        Command m = HG.getActiveMenu();
        StringBuffer sb = new StringBuffer().append(m.getTitle()).append(':');
        for (int i = 0; i < m.getItemCount(); i++) {
            int[] item = m.getItem(i);
            String[] lines = m.getItemText(i);
            // Items with ids 201 to 203 show the text of their item[3] string id instead of
            // getItemText.
            if (item[0] >= 201 && item[0] <= 203) {
                lines = new String[] { Text.get(item[3]) };
            }
            // An item with null text adds nothing.
            for (int k = 0; lines != null && k < lines.length; k++) {
                sb.append(k == 0 && sb.charAt(sb.length() - 1) == ':' ? " " : k == 0 ? " | " : " ").append(lines[k].trim());
            }
        }
        return sb.toString();
    }

    private static int[] slider(int n) {
        // Item 2n+1: n = 0 gives item 1 and n = 1 gives item 3, whose [5] the tests read as the
        // slider's value.
        return HG.getActiveMenu().getItem(2 * n + 1); // label, slider, label, slider
    }

    private static byte[] record(int rec) throws Exception {
        // The buffer is sized by available(), and readFully throws EOFException if fewer bytes
        // arrive.
        DataInputStream in = Rand.openInput(rec);
        byte[] b = new byte[in.available()];
        in.readFully(b);
        return b;
    }

    /**
     * The DOWN presses count from the current focus, then FIRE opens the item and its title is
     * checked.
     */
    private static void open(int down, String title) {
        for (int i = 0; i < down; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        assertTrue(screen(), screen().startsWith(title + ":"));
    }

    @Test
    public void flow1StartUpShowsTheMainMenuWithMusicOn() {
        Phone.launch(new String[0], true); // the sound prompt, answered "yes"
        Phone.await("the splash and loading bar", new Phone.Cond() {
            public boolean holds() { return HG.getSplash() != null && Phone.shownText().indexOf("Loading...") >= 0; }
        });
        Phone.start(true);
        assertTrue(HG.playSound);
        assertEquals(MAIN, screen());
        open(2, "Options"); // sound chosen: music at full volume, effects off
        assertEquals(100, slider(0)[5]);
        assertEquals(0, slider(1)[5]);
        Phone.key(Phone.RSK);
        // Back on Options in the main menu; two UPs return the focus to Play.
        Phone.keys(new int[] { Phone.UP, Phone.UP });
    }

    @Test
    public void flow2EveryItemOpensAndRightSoftKeyGoesBack() {
        Phone.start(true);
        String[] titles = { "Play", "Options", "Highscores", "Help", "About" };
        // The counts add up, because going back with the right soft key leaves the focus on the
        // item just opened.
        int[] downs = { 0, 2, 1, 1, 1 }; // More games and Exit end the game: the exit prompt test and the window
        for (int i = 0; i < titles.length; i++) {
            open(downs[i], titles[i]);
            Phone.key(Phone.RSK);
            assertEquals(MAIN, screen());
        }
        Phone.keys(new int[] { Phone.DOWN, Phone.DOWN }); // Exit, then around to Play
        open(0, "Play");
        assertTrue(screen(), screen().indexOf("Campaign") > 0);
        Phone.key(Phone.RSK);
    }

    @Test
    public void flow3OptionsSaveKeepsAndCancelRestores() throws Exception {
        Phone.start(true);
        open(2, "Options");
        // Two LEFTs take music from 100 to 80, a step of 10.
        Phone.keys(new int[] { Phone.LEFT, Phone.LEFT });
        assertEquals(80, slider(0)[5]);
        Phone.key(Phone.LSK); // Save
        assertEquals(MAIN, screen());
        byte[] saved = record(0);
        // The options record is 9 bytes, with music at offset 5 and effects at offset 6.
        assertEquals(9, saved.length);
        assertEquals(80, saved[1 + 4]);
        assertEquals(0, saved[1 + 5]);

        open(0, "Options");
        assertEquals(80, slider(0)[5]);
        // DOWN reaches the effects slider; its first RIGHT step sets effects to 10 and music to 0.
        Phone.keys(new int[] { Phone.DOWN, Phone.RIGHT });
        assertEquals(10, slider(1)[5]);
        assertEquals(0, slider(0)[5]); // music and effects are exclusive
        Phone.key(Phone.RSK); // Cancel
        assertEquals(MAIN, screen());
        // Cancel writes nothing: the stored record is the same byte for byte.
        assertEquals(new String(saved), new String(record(0)));
        open(0, "Options");
        assertEquals(80, slider(0)[5]);
        assertEquals(0, slider(1)[5]);
        Phone.key(Phone.RSK);
        Phone.keys(new int[] { Phone.UP, Phone.UP });
    }

    @Test
    public void flow4HighscoresResetHelpAndAbout() throws Exception {
        Phone.start(true);
        GameScreen.fewestDays = 30; // as if the campaign had been won in 30 days
        SaveManager.writeHighscore();
        open(3, "Highscores");
        assertTrue(screen(), screen().indexOf("Fewest days: 30") > 0);
        Phone.key(Phone.LSK);
        assertEquals("null: Reset the highscores? | Yes | No", screen());
        Phone.key(Phone.FIRE); // Yes
        assertEquals("Highscores: Campaign | Campaign not completed yet. | Free play | No free play records yet.", screen());
        // After the reset, record 1 starts with the int -1.
        assertEquals(-1, new DataInputStream(Rand.openInput(1)).readInt());
        assertEquals(-1, HG.getActiveMenu().leftSoftCommand); // nothing left to reset
        Phone.key(Phone.RSK); // the reset rebuilt the main menu: "Play" is focused

        open(4, "Help");
        String help = screen();
        String[] keys = { "Arrow keys, ", "Centre key, 5:", "Left soft key:", "Right soft key:", "#:", "*:", "0:" };
        for (int i = 0; i < keys.length; i++) {
            assertTrue(help, help.indexOf(" " + keys[i]) > 0);
        }
        Phone.key(Phone.RSK);
        open(1, "About");
        assertTrue(screen(), screen().endsWith("| 1.0.0"));
        Phone.key(Phone.RSK);
        // Five UPs take the focus from About back to Play.
        Phone.keys(new int[] { Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP });
    }

    @Test
    public void flow4KeyLetGoAndPressedAgainBeforeTheLoopLooksIsASecondPress() throws Exception {
        Phone.start(true);
        Phone.pause(); // in the pause each digit pressed goes into HG's key buffer
        MainCanvas canvas = (MainCanvas) Phone.current();
        canvas.keyPressed('2');
        Phone.taken();
        canvas.keyReleased('2');
        canvas.keyPressed('2');
        Phone.taken();
        canvas.keyReleased('2');
        // Each press is released before the next, with Phone.taken() between them, so the buffer
        // must record two presses and not one held key.
        Phone.taken();
        Field buffer = HG.class.getDeclaredField("keyBuffer");
        buffer.setAccessible(true);
        // keyBuffer is a private static field, so it is read through reflection with a null
        // target.
        long typed = buffer.getLong(null);
        // Resuming before the assertion leaves the loop running even when the check fails.
        Phone.resume();
        // The expected value holds the digit 2 twice, once for each press.
        assertEquals(0x22, typed);
    }

    @Test
    public void flow5ExitPromptLeftSoftKeyOpensTheAddressAndEndsTheGame() {
        Phone.start(true);
        final Vector shown = new Vector();
        // Collects the text of every message the emulator shows, including the one raised after
        // the game ends.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                shown.addElement(text);
            }
        });
        // UP from Play wraps the focus around to Exit.
        Phone.keys(new int[] { Phone.UP, Phone.FIRE }); // Exit
        String prompt = Phone.shownText(); // the more-games prompt: text, then the soft keys OK and Exit
        assertTrue(prompt, prompt.startsWith("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f") && prompt.endsWith("\n\u786e\u5b9a\n\u9000\u51fa\n"));
        Phone.key(Phone.LSK);
        Phone.await("the game to end", new Phone.Cond() {
            public boolean holds() { return !HG.alive && MIDletBridge.getCurrentMIDlet() != HG.instance; }
        });
        // The message may arrive after the game has ended, so this waits for it separately.
        Phone.await("the address", new Phone.Cond() { public boolean holds() { return shown.size() > 0; } });
        assertTrue((String) shown.elementAt(0), ((String) shown.elementAt(0)).endsWith(": http://localhost/moregames"));
    }
}
