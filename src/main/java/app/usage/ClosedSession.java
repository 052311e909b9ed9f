/*
 * Immutable value for a finished app session: a package name and its start and last-seen
 * timestamps, with value equality over all three fields.
 */
package app.usage;

import kotlin.jvm.internal.Intrinsics;

public final class ClosedSession {
    public final String pkg;
    public final long startedAtElapsed;
    public final long lastSeenAtElapsed;

    public ClosedSession(String pkg, long startedAtElapsed, long lastSeenAtElapsed) {
        this.pkg = pkg;
        this.startedAtElapsed = startedAtElapsed;
        this.lastSeenAtElapsed = lastSeenAtElapsed;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ClosedSession)) {
            return false;
        }
        ClosedSession closedSession = (ClosedSession) o;
        // Package names are compared with a null-tolerant equality, while both timestamps must
        // match exactly.
        if (!Intrinsics.areEqual(this.pkg, closedSession.pkg) || this.startedAtElapsed != closedSession.startedAtElapsed) {
            return false;
        }
        return this.lastSeenAtElapsed == closedSession.lastSeenAtElapsed;
    }

    @Override
    public final int hashCode() {
        // Uses the 31-multiplier scheme in field order, (pkg*31 + start)*31 + lastSeen, where each
        // term is that field's hash.
        int pkgHash = this.pkg.hashCode() * 31;
        return Long.hashCode(this.lastSeenAtElapsed) + ((Long.hashCode(this.startedAtElapsed) + pkgHash) * 31);
    }

    @Override
    public final String toString() {
        return "ClosedSession(pkg=" + this.pkg + ", startedAtElapsed=" + this.startedAtElapsed + ", lastSeenAtElapsed=" + this.lastSeenAtElapsed + ")";
    }
}
