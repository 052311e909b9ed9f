/*
 * Adapts a Kotlin sequence to a Java Iterable so it can drive for-each loops; each call delegates
 * to the sequence's iterator.
 */
package app.sequence;

import java.util.Iterator;

import kotlin.sequences.Sequence;

public final class SequenceIterable implements Iterable {
    public final Sequence source;

    public SequenceIterable(Sequence source) {
        this.source = source;
    }

    @Override // java.lang.Iterable
    public final Iterator iterator() {
        return this.source.iterator();
    }
}
