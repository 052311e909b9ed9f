/*
 * Wraps System.currentTimeMillis as a Kotlin zero-argument function object, so code can hold the
 * clock as a Function0 whose invoke returns a boxed Long.
 */
package app.usage;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

// System.currentTimeMillis 를 가리키는 함수 참조.
public final class ClockSource extends FunctionReferenceImpl implements Function0 {
    @Override
    public final Object invoke() {
        return System.currentTimeMillis();
    }

    /**
     * Shared instance; "currentTimeMillis()J" is the JVM descriptor for a method with no arguments
     * returning long.
     */
    public static final ClockSource CURRENT_TIME = new ClockSource(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);

    public ClockSource(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
