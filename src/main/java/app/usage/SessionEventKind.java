/*
 * Event types: app open and close, screen off, device shutdown and startup.
 */
package app.usage;

public enum SessionEventKind {
    OPEN,
    CLOSE,
    SCREEN_OFF,
    DEVICE_SHUTDOWN,
    DEVICE_STARTUP
}
