/*
 * Wraps a sequence so it can be iterated only once. The first iterator call atomically takes and
 * clears the source, and every later call throws IllegalStateException, even when the calls come
 * from different threads.
 */
package app.sequence;

import kotlin.sequences.Sequence;


import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public final class OnceIterable implements Sequence {
    public final AtomicReference ref;

    public OnceIterable(Sequence source) {
        this.ref = new AtomicReference(source);
    }

    @Override
    public final Iterator iterator() {
        Sequence inner = (Sequence) this.ref.getAndSet(null);
        if (inner != null) {
            return inner.iterator();
        }
        throw new IllegalStateException("This sequence can be consumed only once.");
    }
}
