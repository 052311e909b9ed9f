package app.usage;

import android.content.BroadcastReceiver;
import android.os.Handler;

/**
 * Answers "done" and then finishes the rollover on the handler; any other call is not implemented.
 */
public final class DoneHandler implements j1.m_2 {
    public final Handler handler;
    public final z1.k_2 rolloverStore;
    public final z1.l_2 rolloverState;
    public final BroadcastReceiver.PendingResult pendingResult;

    public DoneHandler(Handler handler, z1.k_2 rolloverStore, z1.l_2 rolloverState,
            BroadcastReceiver.PendingResult pendingResult) {
        this.handler = handler;
        this.rolloverStore = rolloverStore;
        this.rolloverState = rolloverState;
        this.pendingResult = pendingResult;
    }

    @Override
    public final void onMethodCall(j1.l_2 call, j1.n_2 result) {
        // The caller gets its answer first. The finish runs later on the handler's thread with
        // mode 1, which reports "dart" as the reason.
        if (call.a.equals("done")) {
            ((i1.l_2) result).c(Boolean.TRUE);
            RolloverFinisher finisher = new RolloverFinisher(rolloverStore, rolloverState, pendingResult, 1);
            handler.post(finisher);
            return;
        }
        ((i1.l_2) result).a();
    }
}
