package game;

import unnamed.GameScreen;
import unnamed.GraphicsTable;
import unnamed.KeyInput;
import unnamed.Command;
import unnamed.MoreGamesBridge;
import unnamed.Sound;
import unnamed.Text;

/**
 * Class for background loading to avoid "application not responding" error.
 */
final class LoadingThread extends Thread
{
    /**
     * Parameter passed with the result command when loading is finished.
     */
    protected int param;

    /**
     * Contains a command which is passed to the command handler when load is finished.
     */
    protected int result;

    /** Current progress of loading this stage. */
    protected int progress = 0;

    /** Type of work performed. */
    protected int stage;

    protected LoadingThread(int stage, int param, int result)
    {
        this.stage = stage;
        this.param = param;
        this.result = result;
    }

    public final void run()
    {
        try
        {
            // Only stage 0 loads the base resources; every stage then runs the shared steps below.
            switch (stage)
            {
                case 0:
                    KeyInput.buildKeyMasks();
                    Text.init();
                    GraphicsTable.readGraphicsTable("/gt");
                    GraphicsTable.readGraphicsTable("/c");
                    GraphicsTable.readGraphicsTable("/f");
                    // Must be set before initUserMessage(), or its setPause(true) is ignored.
                    HG.baseResourcesAvailable = true;
                    if (HG.getUserMessageCode() != -1) HG.initUserMessage(HG.getUserMessageCode(), HG.isUserMessageFlag(), HG.isUserMessageSticky());
                    // A flagged message stops loading here, and sounds, menus and the stage itself
                    // are not loaded.
                    if (HG.isUserMessageFlag()) return;
                    Sound.loadSoundTable();
                    Sound.initPlayer();
                    MoreGamesBridge.init();
                    HG.logMessage("Loading: Language.updateGroups");
                    Text.loadGroups();
                    HG.logMessage("Loading: Menu.readMenuTable");
                    Command.readMenuTable();
                    break;
            }
            HG.logMessage("Loading: Game.onLoad");
            int command = GameScreen.enterState(stage);
            // The stage may replace the command issued when loading finishes.
            if (command != -1) result = command;

            HG.logMessage("Loading: Gfx.loadImages");
            GraphicsTable.loadImages(true);
            // Stage 3 loads no sounds.
            if (stage != 3)
            {
                HG.logMessage("Loading: Sound.loadSounds");
                Sound.loadSounds();
            }
            // The short sleep lets the full progress bar be painted before loading completes.
            progress = 100;
            HG.sleep(200l);
            GameScreen.finishLoading(stage);
            System.gc();
            HG.lastPaintCall = -1;
            HG.instance.startTime = System.currentTimeMillis();
        }
        catch (Throwable t)     // possible errors: references to nonexisting resources,
                                // VM failure (cannot allocate memory)
        {
            // -1 is ignored by handleCommand(), so a failed load issues no command.
            result = -1;
            HG.logError(t.getMessage());
            HG.handleError(t, "LoadingThread.run");
        }
    }
}
