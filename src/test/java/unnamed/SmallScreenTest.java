package unnamed;

import static org.junit.Assert.assertTrue;

import game.HG;

import org.junit.Test;

/** The pause in a level on a screen 128 pixels high, where the mission's goals do not fit their panel. */
public class SmallScreenTest {
    /**
     * Two minutes caps the launch and every wait, so a wait that never ends fails the test rather
     * than hanging the run.
     */
    @Test(timeout = 120000)
    public void pausedTheGoalsThatDoNotFitStayCompactedAndThePauseOpens() {
        // Only at this 128-pixel height do the mission's goals outgrow their panel, even after
        // compacting.
        Phone.launch(new String[] { "--resizableDevice", "128", "128" }, false);
        Phone.start(false); // the phone is up: waits for the main menu
        HG.handleCommand(2, 106); // the campaign's level 6
        Phone.await("the mission intro", () -> HG.systemState == 0 && GameScreen.dialogOpen && GameScreen.dialogType == 1);
        Phone.pause(); // the goals, then again without the deadline and hint: still too tall, so they scroll
        // The panel still scrolls, which shows the pause opened with the goals compacted.
        assertTrue(GameScreen.infoLabel.contentHeight > GameScreen.infoLabel.height);
    }
}
