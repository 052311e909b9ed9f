/*
 * Watch event carrying only a millisecond time; its equality, hash and text all derive from that
 * single value.
 */
package app.usage;

import common.WatchEvent;

public final class GoneEvent extends WatchEvent {
    public final long atMs;

    public GoneEvent(long atMs) {
        this.atMs = atMs;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GoneEvent)) {
            return false;
        }
        GoneEvent other = (GoneEvent) o;
        return atMs == other.atMs;
    }

    @Override
    public final int hashCode() {
        // Long.hashCode folds the high and low 32 bits together, so equal times hash alike.
        return Long.hashCode(atMs);
    }

    @Override
    public final String toString() {
        return "Gone(atMs=" + atMs + ")";
    }
}
