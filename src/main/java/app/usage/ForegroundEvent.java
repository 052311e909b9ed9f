/*
 * Immutable watch event recording that a package came to the foreground at a millisecond time. Two
 * events are equal only when both the package and the time match.
 */
package app.usage;

import common.WatchEvent;

import java.util.Objects;

public final class ForegroundEvent extends WatchEvent {
    public final String pkg;
    public final long atMs;

    public ForegroundEvent(String pkg, long atMs) {
        super();
        this.pkg = pkg;
        this.atMs = atMs;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ForegroundEvent)) {
            return false;
        }
        ForegroundEvent other = (ForegroundEvent) o;
        if (!Objects.equals(pkg, other.pkg)) {
            return false;
        }
        return atMs == other.atMs;
    }

    @Override
    public final int hashCode() {
        // The hash is 31 times the package hash plus the time hash. For example, a package hash of
        // 2 and atMs 5 give 2 * 31 + 5 = 67.
        int result = pkg.hashCode() * 31;
        return Long.hashCode(atMs) + result;
    }

    @Override
    public final String toString() {
        return "Foreground(pkg=" + pkg + ", atMs=" + atMs + ")";
    }
}
