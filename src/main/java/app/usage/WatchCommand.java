package app.usage;

import android.os.SystemClock;
import android.util.Log;

import com.nornebex.neo.WatchService;

import flutter.overlay.window.flutter_overlay_window.OverlayService;

/**
 * Runnable that performs one WatchService action chosen by kind, so the work can be queued on a
 * handler. Kinds 0 and 3 stop the overlay, 1 marks activity, 2 flushes the session and the
 * coverage log, 4 closes the session on screen-off, and any other kind syncs the overlay flags.
 * Kind 4 is what TouchCallback kind 3 posts to the worker handler.
 */
public final class WatchCommand implements Runnable {
    public final int kind;
    public final WatchService service;

    public WatchCommand(WatchService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        WatchService watchService = service;
        switch (kind) {
            case 0:
                // stopOverlay
                watchService.stopOverlay();
                break;

            case 1:
                // mark activity now and reset the presence bank
                SessionTracker st = watchService.sessionTracker;
                long now = SystemClock.elapsedRealtime();
                // The window's lastSeenAt and the counters' lastActive become now, so the next
                // evaluate does not treat the user as idle.
                st.window.lastSeenAt = now;
                TimeStats stats = st.counters;
                synchronized (stats) {
                    // Only moves lastActive forward, keeping a later touch time.
                    if (now > stats.lastActive) {
                        stats.lastActive = now;
                    }
                }
                st.presence.reset(st.counters);
                break;

            case 2:
                // flushSession
                try {
                    // Each flush step has its own try, so a failed session write still lets the
                    // coverage save run.
                    watchService.recordSession(watchService.sessionTracker.window.takeSession(), true);
                } catch (Throwable e) {
                    Log.e("NEO", "final session flush failed", e);
                }
                try {
                    CoverageStore coverage = watchService.coverageLog;
                    synchronized (coverage) {
                        // Saves under the store's lock, and only when the store was loaded.
                        if (coverage.loaded) {
                            coverage.save();
                        }
                    }
                } catch (Throwable e) {
                    Log.e("NEO", "coverage flush failed", e);
                }
                break;

            case 3:
                // stopOverlay
                watchService.stopOverlay();
                break;

            case 4:
                // screen-off / force session close
                SessionTracker st2 = watchService.sessionTracker;
                String key = st2.window.key;
                Log.i("NEO", "screen off — closing session " + (key != null ? key : "-"));
                long now2 = SystemClock.elapsedRealtime();
                SessionWindow window = st2.window;
                // Taking the session empties the window, and lastSeenAt records the close time.
                ClosedSession closed = window.takeSession();
                window.lastSeenAt = now2;
                boolean wasShowing = st2.gateShowing;
                // Overlay state is cleared before recording, so the next evaluate sees nothing
                // showing. clearIntervene runs only if something was showing, after the session is
                // recorded.
                if (wasShowing) {
                    st2.gateShowing = false;
                    st2.state = null;
                }
                watchService.recordSession(closed, true);
                if (wasShowing) {
                    watchService.clearIntervene();
                }
                break;

            default:
                // mirror whether the overlay service is running
                watchService.overlayShown = OverlayService.isRunning;
                // gateHoldUntil is cleared only while the overlay runs and gateReady is set, which
                // WatchTask kind 0 does after startOverlay.
                if (watchService.overlayShown && watchService.gateReady) {
                    watchService.gateHoldUntil = 0L;
                }
                break;
        }
    }
}
