package overlay;

/** Holds the callback that the touch overlay calls on an outside touch. */
public final class OverlayState {
    public final Object target;

    public OverlayState(Object target) {
        this.target = target;
    }
}
