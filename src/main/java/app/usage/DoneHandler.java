/*
 * Handles the rollover channel: a done call gets true back at once, and the rollover is then
 * finished on the handler's thread. The shared flag, engine and pending result pass unchanged to
 * the finisher.
 */
package app.usage;

import android.content.BroadcastReceiver;
import android.os.Handler;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Ref;

/**
 * Answers "done" and then finishes the rollover on the handler; any other call is not implemented.
 */
public final class DoneHandler implements MethodChannel.MethodCallHandler {
    public final Handler handler;
    public final Ref.BooleanRef finished;
    public final Ref.ObjectRef engine;
    public final BroadcastReceiver.PendingResult pendingResult;

    public DoneHandler(Handler handler, Ref.BooleanRef finished, Ref.ObjectRef engine,
            BroadcastReceiver.PendingResult pendingResult) {
        this.handler = handler;
        this.finished = finished;
        this.engine = engine;
        this.pendingResult = pendingResult;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("done")) {
            result.success(Boolean.TRUE);
            // Mode 1 selects the branch that reports the finish as coming from Dart.
            RolloverFinisher finisher = new RolloverFinisher(finished, engine, pendingResult, 1);
            // Posting instead of running inline lets the reply go out before the rollover
            // finishes.
            handler.post(finisher);
            return;
        }
        result.notImplemented();
    }
}
