package common;

/** What the foreground read found: an app in front, or none. */
public abstract class WatchEvent {
}
