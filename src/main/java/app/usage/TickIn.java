/*
 * Holds one tick's inputs as an immutable value: two timestamps, four state flags and the tick
 * gap. Every field takes part in equals, hashCode and toString, so two snapshots with the same
 * seven values are interchangeable, for example as map keys.
 */
package app.usage;

/**
 * 틱 입력 스냅샷.
 */
public final class TickIn {
    public final long nowElapsed;
    public final long nowWall;
    public final boolean screenOn;
    public final boolean audioActive;
    public final boolean overlayUp;
    public final boolean canReadForeground;
    /** 이번 틱 간격(ms). */
    public final long gapMs;

    /**
     * Values are stored exactly as given, with no range checks, so a zero or negative gapMs passes
     * through unchanged.
     */
    public TickIn(
            long nowElapsed,
            long nowWall,
            boolean screenOn,
            boolean audioActive,
            boolean overlayUp,
            boolean canReadForeground,
            long gapMs) {
        this.nowElapsed = nowElapsed;
        this.nowWall = nowWall;
        this.screenOn = screenOn;
        this.audioActive = audioActive;
        this.overlayUp = overlayUp;
        this.canReadForeground = canReadForeground;
        this.gapMs = gapMs;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TickIn)) return false;
        TickIn o = (TickIn) other;
        // Adding or removing a field means updating this comparison, hashCode and toString
        // together, or equal snapshots could hash differently.
        return nowElapsed == o.nowElapsed
                && nowWall == o.nowWall
                && screenOn == o.screenOn
                && audioActive == o.audioActive
                && overlayUp == o.overlayUp
                && canReadForeground == o.canReadForeground
                && gapMs == o.gapMs;
    }

    @Override
    public int hashCode() {
        // Each field is folded in declaration order with multiplier 31, so equal snapshots always
        // produce equal hashes.
        int h = Long.hashCode(nowElapsed);
        h = h * 31 + Long.hashCode(nowWall);
        h = h * 31 + Boolean.hashCode(screenOn);
        h = h * 31 + Boolean.hashCode(audioActive);
        h = h * 31 + Boolean.hashCode(overlayUp);
        h = h * 31 + Boolean.hashCode(canReadForeground);
        return h * 31 + Long.hashCode(gapMs);
    }

    @Override
    public String toString() {
        return "TickIn(nowElapsed=" + nowElapsed + ", nowWall=" + nowWall
                + ", screenOn=" + screenOn + ", audioActive=" + audioActive
                + ", overlayUp=" + overlayUp + ", canReadForeground=" + canReadForeground
                + ", gapMs=" + gapMs + ")";
    }
}
