package app.usage;

import channel.PlatformChannel;

/**
 * Does nothing until a channel has been attached.
 */
public final class OverlayRefresher implements Runnable {
    @Override
    public final void run() {
        PlatformChannel chan = OverlayUtil.channel;
        if (chan != null) {
            chan.invokeMethod("refresh", null, null);
        }
    }
}
