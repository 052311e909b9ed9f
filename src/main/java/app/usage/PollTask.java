/*
 * Runs one WatchService tick and then reschedules itself on the service's worker handler 700 ms
 * later, forming the service's polling loop.
 */
package app.usage;

import android.os.Handler;
import android.util.Log;

import com.nornebex.neo.WatchService;

import kotlin.jvm.internal.Intrinsics;

public final class PollTask implements Runnable {
    public final WatchService service;

    public PollTask(WatchService watchService) {
        this.service = watchService;
    }

    @Override
    public final void run() {
        WatchService s = this.service;
        try {
            WatchService.tick(s);
        } catch (Throwable th) {
            Log.e("NEO", "poll failed", th);
        }
        Handler handler = s.workerHandler;
        // A handler that was never set raises Kotlin's uninitialized-property error, which ends
        // the loop.
        if (handler == null) {
            Intrinsics.throwUninitializedPropertyAccessException("handler");
            throw null;
        }
        handler.postDelayed(this, 700);
    }
}
