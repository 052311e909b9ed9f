package coroutine;

import android.util.Log;

import extensions.ExtensionHandler;
import kotlin.Pair;
import kotlin.jvm.functions.Function1;

/**
 * [kind] 0: SessionTracker's log, 1: TimeBank's log, 3: turns a todo pair into the stored text
 * "name\u001fminutes" that WatchService reads back.
 */
public final class EventSource implements ExtensionHandler, Function1 {
    public final int kind;

    public EventSource(int kind) {
        this.kind = kind;
    }

    @Override
    public void handle(String message) {
        Log.i("NEO", (kind == 1 ? "bank: " : "tracker: ") + message);
    }

    @Override
    public Object invoke(Object todo) {
        Pair pair = (Pair) todo;
        return pair.getFirst() + "\u001f" + pair.getSecond();
    }
}
