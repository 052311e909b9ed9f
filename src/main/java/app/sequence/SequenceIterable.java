package app.sequence;

import java.util.Iterator;

import d2.b_2;
import d2.c_2;

public final class SequenceIterable implements Iterable {
    public final c_2 source;

    public SequenceIterable(c_2 source) {
        this.source = source;
    }

    @Override // java.lang.Iterable
    public final Iterator iterator() {
        return new b_2(this.source);
    }
}
