package unnamed;

import game.HG;

public final class PlatformLauncher {
    private static boolean wasPlatformLayer;

    public static final void showOptions() {
        HG.getOption(7);
    }

    public static void openUrl(final String url) {
        if (url != null && url.length() > 0) {
            try {
                PlatformLauncher.wasPlatformLayer = HG.instance.platformRequest(url);
            } catch (Exception ex) {
                PlatformLauncher.wasPlatformLayer = false;
                HG.handleError(ex, "Device.doPlatformRequest()");
            }
        }
        if (PlatformLauncher.wasPlatformLayer) {
            HG.handleCommand(4100, 0);
        }
    }

    static {
        PlatformLauncher.wasPlatformLayer = false;
    }
}
