package utils;

/** What a tick asks of the overlay: show, replace, take down, or leave it. */
public abstract class OverlayAction {
}
