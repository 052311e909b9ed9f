/*
 * Asks the Dart side to refresh the overlay over the current channel, doing nothing until a
 * channel has been attached; no reply is awaited.
 */
package app.usage;

import io.flutter.plugin.common.MethodChannel;

public final class OverlayRefresher implements Runnable {
    @Override
    public final void run() {
        MethodChannel chan = OverlayUtil.channel;
        if (chan != null) {
            chan.invokeMethod("refresh", null, null);
        }
    }
}
