/*
 * Touch and usage counters shared by the touch callback, WatchCommand and the tick; writers lock
 * the instance.
 */
package app.usage;

public final class TimeStats {
    public volatile long touchCount;
    public volatile long lastTouch;
    public volatile long totalMillis;
    public volatile long lastActive;
}
