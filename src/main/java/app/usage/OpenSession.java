/*
 * Mutable in-progress session; each field is volatile, so writes become visible to other threads.
 */
package app.usage;

public final class OpenSession {
    public volatile String pkg;
    public volatile long startedAtElapsed;
    public volatile long lastSeenAtElapsed;
}
