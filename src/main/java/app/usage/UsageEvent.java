/*
 * Immutable usage event holding a package, a millisecond time and a kind. The time is also passed
 * to the SortableEntry base, and equality compares all three fields.
 */
package app.usage;

public final class UsageEvent extends SortableEntry {
    public final String pkg;
    public final long timeMs;
    public final SessionEventKind kind;

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return (other instanceof UsageEvent) && this.pkg.equals(((UsageEvent) other).pkg) && this.timeMs == ((UsageEvent) other).timeMs && this.kind == ((UsageEvent) other).kind;
    }

    @Override
    public final int hashCode() {
        int pkgHash = this.pkg.hashCode() * 31;
        // Uses the same 31-multiplier scheme, (pkg*31 + time)*31 + kind, where each term is that
        // field's hash.
        return this.kind.hashCode() + ((Long.hashCode(this.timeMs) + pkgHash) * 31);
    }

    @Override
    public final String toString() {
        // The string form labels the value "Ev", not the class name.
        return "Ev(pkg=" + this.pkg + ", timeMs=" + this.timeMs + ", kind=" + this.kind + ")";
    }

    public UsageEvent(String pkg, long timeMs, SessionEventKind kind) {
        super(timeMs);
        this.pkg = pkg;
        this.timeMs = timeMs;
        this.kind = kind;
    }
}
