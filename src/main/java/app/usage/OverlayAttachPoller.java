/*
 * Polls for the cached Flutter engine so the overlay method channel can be attached, retrying
 * every 50 ms on OverlayUtil's main-thread handler. Each retry posts a fresh poller carrying the
 * accumulated delay, and polling gives up after 5000 ms.
 */
package app.usage;

import android.content.Context;
import android.util.Log;

public final class OverlayAttachPoller implements Runnable {
    public final Context context;
    public final long elapsedMs;

    public OverlayAttachPoller(Context ctx, long elapsed) {
        this.context = ctx;
        this.elapsedMs = elapsed;
    }

    @Override
    public final void run() {
        Context c = this.context;
        if (OverlayUtil.attachChannel(c)) {
            OverlayUtil.attached = false;
            return;
        }
        // Elapsed time is the sum of posted delays, not a clock reading; starting from 0, the
        // hundredth failed attempt reaches 5000 and stops.
        long elapsed = this.elapsedMs + 50;
        if (elapsed >= 5000) {
            OverlayUtil.attached = false;
            Log.e("NEO", "overlay channel not attached: engine absent after 5000ms");
        } else {
            OverlayUtil.mainHandler.postDelayed(new OverlayAttachPoller(c, elapsed), 50);
        }
    }
}
