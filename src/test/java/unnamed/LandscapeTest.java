package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import game.HG;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Started on a screen wider than high, the game shows a message and any key ends it. */
public class LandscapeTest {
    @Test
    public void wideScreenShowsTheMessageAndAnyKeyEndsTheGame() {
        // A 320 x 240 screen is wider than it is high.
        Phone.launch(new String[] { "--resizableDevice", "320", "240" }, true);
        Phone.await("the message", new Phone.Cond() { public boolean holds() { return Phone.shownText().endsWith("\nPress any key to exit.\n"); } });
        assertEquals(320, Phone.current().getWidth());
        String shown = Phone.shownText();
        assertTrue(shown, shown.startsWith("This game can only be played in portrait mode.\n"));
        assertTrue(HG.alive);
        assertNull(HG.getActiveMenu()); // loading stopped before the menus
        Phone.key(Phone.FIRE);
        Phone.await("the game to end", new Phone.Cond() {
            // The game has ended only when HG is no longer alive and no longer the current MIDlet.
            public boolean holds() { return !HG.alive && MIDletBridge.getCurrentMIDlet() != HG.instance; }
        });
    }
}
