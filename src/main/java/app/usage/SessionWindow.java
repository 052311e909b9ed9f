/*
 * Holds the foreground package's open session in elapsed-clock milliseconds; takeSession empties
 * it and returns a ClosedSession when there was a real interval.
 */
package app.usage;

public final class SessionWindow {
    public String key;
    public long startTime;
    public long lastTime;
    public long lastSeenAt;

    public final ClosedSession takeSession() {
        String pkg = this.key;
        if (pkg != null) {
            long start = this.startTime;
            long end = this.lastTime;
            this.key = null;
            this.startTime = 0L;
            this.lastTime = 0L;
            // A zero start, or an end not after the start, yields null even though the window is
            // still cleared.
            if (start != 0L && end > start) {
                return new ClosedSession(pkg, start, end);
            }
        }
        return null;
    }
}
