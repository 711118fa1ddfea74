/*
 * Passes a URL to the platform and, when HG.instance.platformRequest reports that the application
 * must exit first, issues command 4100 through HG.handleCommand.
 */
package unnamed;

import game.HG;

public final class PlatformLauncher {
    private static boolean mustExitFirst;

    public static final void showOptions() {
        HG.getOption(7);
    }

    public static void openUrl(final String url) {
        if (url != null && url.length() > 0) {
            try {
                PlatformLauncher.mustExitFirst = HG.instance.platformRequest(url);
            } catch (Exception ex) {
                PlatformLauncher.mustExitFirst = false;
                HG.handleError(ex, "Device.doPlatformRequest()");
            }
        }
        // The flag is static, so a null or empty URL acts on the previous call's answer.
        if (PlatformLauncher.mustExitFirst) {
            HG.handleCommand(4100, 0);
        }
    }

    static {
        PlatformLauncher.mustExitFirst = false;
    }
}
