package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.HG;

import org.junit.Test;

public class StartupTest {
    @Test
    public void soundPromptThenLoadingThenMainMenu() {
        Phone.start(true);
        assertTrue(HG.playSound);
        assertEquals("Play", Text.get(HG.getActiveMenu().getItem(0)[3]));
    }
}
