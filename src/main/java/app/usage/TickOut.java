/*
 * Holds the result of one tick as an immutable value: an optional closed idle session, the overlay
 * action, two flags, two optional package names, a balance decrement and a watched flag.
 * closedIdle, watchedForeground and needIntervene may be null; they are compared with
 * Intrinsics.areEqual and hashed as 0. overlay is called directly in equals and hashCode, so it
 * must be non-null. Its equality comes from the OverlayAction subclass; ShowMode and ReplaceMode,
 * for instance, compare by value.
 */
package app.usage;

import kotlin.jvm.internal.Intrinsics;
import utils.OverlayAction;

/**
 * 틱 처리 결과.
 */
public final class TickOut {
    /**
     * Null when this tick closed no idle session.
     */
    public final ClosedSession closedIdle;

    public final OverlayAction overlay;

    public final boolean pushRefresh;

    /**
     * May be null; compared and hashed null-tolerantly.
     */
    public final String watchedForeground;

    /**
     * May be null; compared and hashed null-tolerantly.
     */
    public final String needIntervene;

    public final boolean clearIntervene;

    public final int balanceDecremented;

    public final boolean isWatched;

    public TickOut(
            ClosedSession closedIdle,
            OverlayAction overlay,
            boolean pushRefresh,
            String watchedForeground,
            String needIntervene,
            boolean clearIntervene,
            int balanceDecremented,
            boolean isWatched) {
        this.closedIdle = closedIdle;
        this.overlay = overlay;
        this.pushRefresh = pushRefresh;
        this.watchedForeground = watchedForeground;
        this.needIntervene = needIntervene;
        this.clearIntervene = clearIntervene;
        this.balanceDecremented = balanceDecremented;
        this.isWatched = isWatched;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TickOut)) return false;
        TickOut o = (TickOut) other;
        // this.overlay.equals is called unguarded, so a TickOut built with a null overlay throws
        // when compared or hashed.
        return Intrinsics.areEqual(closedIdle, o.closedIdle)
                && overlay.equals(o.overlay)
                && pushRefresh == o.pushRefresh
                && Intrinsics.areEqual(watchedForeground, o.watchedForeground)
                && Intrinsics.areEqual(needIntervene, o.needIntervene)
                && clearIntervene == o.clearIntervene
                && balanceDecremented == o.balanceDecremented
                && isWatched == o.isWatched;
    }

    @Override
    public int hashCode() {
        // Nullable fields count as 0, matching the areEqual checks in equals.
        int h = (closedIdle == null ? 0 : closedIdle.hashCode());
        h = h * 31 + overlay.hashCode();
        h = h * 31 + Boolean.hashCode(pushRefresh);
        h = h * 31 + (watchedForeground == null ? 0 : watchedForeground.hashCode());
        h = h * 31 + (needIntervene == null ? 0 : needIntervene.hashCode());
        h = h * 31 + Boolean.hashCode(clearIntervene);
        h = h * 31 + Integer.hashCode(balanceDecremented);
        return h * 31 + Boolean.hashCode(isWatched);
    }

    @Override
    public String toString() {
        return "TickOut(closedIdle=" + closedIdle + ", overlay=" + overlay
                + ", pushRefresh=" + pushRefresh + ", watchedForeground=" + watchedForeground
                + ", needIntervene=" + needIntervene + ", clearIntervene=" + clearIntervene
                + ", balanceDecremented=" + balanceDecremented + ", isWatched=" + isWatched + ")";
    }
}
