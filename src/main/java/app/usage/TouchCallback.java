package app.usage;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.nornebex.neo.WatchService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import sharing.ShareHost;

/**
 * Kotlin function object whose behaviour depends on kind, so one class serves several callbacks.
 * Kind 0 clears the break and restarts the presence bank, 1 records a touch, 2 ends the exit
 * report, 3 queues a screen-off session close on the worker handler. Any other kind returns the
 * share-provider authority. The target is cast per kind, so it must be a WatchService for kinds
 * 0–3 and a ShareHost otherwise.
 */
public final class TouchCallback implements Function0<Object> {
    public final int kind;
    public final Object target;

    public TouchCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                SessionTracker tracker = ((WatchService) this.target).sessionTracker;
                tracker.breakArmed = false;
                tracker.presence.reset(tracker.counters);
                return Unit.INSTANCE;
            }
            case 1: {
                WatchService svc = (WatchService) this.target;
                TimeStats stats = svc.sessionTracker.counters;
                long now = SystemClock.elapsedRealtime();
                // The lock keeps touchCount++ from losing a concurrent update; both times only
                // move forward.
                synchronized (stats) {
                    stats.touchCount++;
                    if (now > stats.lastTouch) {
                        stats.lastTouch = now;
                    }
                    // A touch also counts as activity, which evaluate checks in its 10-minute idle
                    // test.
                    if (now > stats.lastActive) {
                        stats.lastActive = now;
                    }
                }
                Log.i("NEO", "presence touch #" + svc.sessionTracker.counters.touchCount);
                return Unit.INSTANCE;
            }
            // Zeroing exitReportUntil ends the exit-report window, because evaluate shows "exit"
            // only while now is before it.
            case 2: {
                ((WatchService) this.target).sessionTracker.exitReportUntil = 0L;
                Log.i("NEO", "exit report dismissed by swipe");
                return Unit.INSTANCE;
            }
            case 3: {
                WatchService svc = (WatchService) this.target;
                Handler handler = svc.workerHandler;
                // An unset handler raises Kotlin's uninitialized-property error instead of
                // posting.
                if (handler == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("handler");
                    throw null;
                }
                // WatchCommand kind 4 closes the session and clears any showing overlay on the
                // worker thread.
                handler.post(new WatchCommand(svc, 4));
                return Unit.INSTANCE;
            }
            default: {
                ShareHost share = (ShareHost) this.target;
                Context context = share.context;
                // Uses the context when it is set, else the activity, e.g. package com.example.app
                // gives com.example.app.flutter.share_provider.
                return (context == null ? share.activity : context).getPackageName() + ".flutter.share_provider";
            }
        }
    }
}
