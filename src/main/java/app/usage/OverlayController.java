package app.usage;

import android.content.Context;

/** The overlay's answers as WatchChannelHandler names them: dismiss and openApp, done by OverlayUtil. */
public final class OverlayController {
    public static void dismiss(Context context) {
        OverlayUtil.stopOverlay(context);
    }

    public static void openApp(Context context, String pkg, String route) {
        OverlayUtil.launchEarnScreen(context, pkg, route);
    }
}
