/*
 * A one-argument callback whose behaviour depends on kind, with first and second holding that
 * kind's context. In kind 0, UsageWatcher.onListen installs it as WatchService.eventListener; it
 * receives a Map and posts a WatchTask of kind 2 to the handler, which feeds the event sink. Any
 * other kind treats its argument as a kotlin Result and, on failure, finalises the share state and
 * replies with an error. It always returns Unit.
 */
package app.usage;

import android.os.Handler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Result;
import share.ShareState;
import sharing.ShareContext;

import java.util.Map;

/**
 * [kind] 0: 받은 Map 을 handler 스레드에서 이벤트 싱크로 넘긴다. 그 밖: 공유 실패를 호출자에게 알린다.
 */
public final class TaskCallback implements Function1<Object, Object> {
    public final int kind;

    public final Object first;

    public final Object second;

    public TaskCallback(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object invoke(Object resultObj) {
        switch (kind) {
            case 0: {
                final Handler handler = (Handler) first;
                final EventChannel.EventSink localSink = (EventChannel.EventSink) second;
                Map map = (Map) resultObj;
                // Posting instead of calling the sink directly keeps sink calls on the handler's
                // looper, whichever thread invoked this.
                handler.post(new WatchTask(2, localSink, map));
                return Unit.INSTANCE;
            }
            default: {
                final ShareContext ctx = (ShareContext) first;
                final MethodChannel.Result result = (MethodChannel.Result) second;
                // Only a Result.Failure yields an exception; any other value counts as success and
                // leaves ex null, so nothing is replied here.
                Throwable ex = resultObj instanceof Result.Failure ? ((Result.Failure) resultObj).exception : null;
                if (ex != null) {
                    ShareState st = (ShareState) ctx.state;
                    // The share state is marked done and its value cleared before the error reply
                    // is sent, so the state is already final when the caller is answered.
                    st.done.set(true);
                    st.value = null;
                    result.error("Share failed", ex.getMessage(), ex);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
