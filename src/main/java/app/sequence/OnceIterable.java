package app.sequence;

import app.sequence.b_2;
import app.sequence.e_2;

import d2.d_2;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public final class OnceIterable implements b_2 {
    public final AtomicReference ref;

    public OnceIterable(e_2 source) {
        this.ref = new AtomicReference(source);
    }

    @Override
    public final Iterator iterator() {
        b_2 inner = (b_2) this.ref.getAndSet(null);
        if (inner != null) {
            return inner.iterator();
        }
        d_2.l("This sequence can be consumed only once.");
        return null;
    }
}
