package app.usage;

import android.content.BroadcastReceiver;

import kotlin.jvm.internal.Ref;

import com.nornebex.neo.DayRolloverReceiver;

/**
 * Finishes the rollover; mode 0 reports a timeout, any other mode a finish signalled from Dart.
 */
public final class RolloverFinisher implements Runnable {
    /**
     * 0 finishes the rollover with reason "timeout". Any other value finishes it with reason
     * "dart".
     */
    public final int mode;
    public final Ref.BooleanRef finished;
    public final Ref.ObjectRef engine;
    public final BroadcastReceiver.PendingResult pendingResult;

    public RolloverFinisher(Ref.BooleanRef finished, Ref.ObjectRef engine, BroadcastReceiver.PendingResult pendingResult,
            int mode) {
        this.mode = mode;
        this.finished = finished;
        this.engine = engine;
        this.pendingResult = pendingResult;
    }

    @Override
    public final void run() {
        // Both modes pass the same finished flag, engine and pending result. Only the reason
        // string differs.
        switch (mode) {
            case 0: {
                DayRolloverReceiver.finishRollover(finished, engine, pendingResult, "timeout");
                return;
            }
            default: {
                DayRolloverReceiver.finishRollover(finished, engine, pendingResult, "dart");
                return;
            }
        }
    }
}
