/*
 * Wraps SystemClock.elapsedRealtime as a Kotlin no-argument function object, so code that takes a
 * Function0 can read the monotonic boot clock through the shared instance.
 */
package app.usage;

import android.os.SystemClock;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class ElapsedRealtimeSource extends FunctionReferenceImpl implements Function0 {
    public static final ElapsedRealtimeSource instance = new ElapsedRealtimeSource(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J", 0);

    @Override
    public final Object invoke() {
        // Boxes the millisecond count because Function0.invoke must return an Object.
        return Long.valueOf(SystemClock.elapsedRealtime());
    }

    public ElapsedRealtimeSource(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
