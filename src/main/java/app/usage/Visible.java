package app.usage;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Map;
import java.util.Set;

/**
 * 화면에 떠 있는 창 — 패키지 → 활성 액티비티 클래스 집합, 패키지 → 창이 resumed 된 시각.
 */
public final class Visible {
    /**
     * A package can appear here without a key in resumedAtMs. latestWatchedVisible skips such
     * packages.
     */
    public final Map<String, Set<String>> activities;   // pkg -> 활성 액티비티 클래스 집합
    public final Map<String, Long> resumedAtMs;         // pkg -> 창이 resumed 된 시각(ms)

    public Visible(Map<String, Set<String>> activities, Map<String, Long> resumedAtMs) {
        this.activities = activities;
        this.resumedAtMs = resumedAtMs;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Visible)) return false;
        Visible o = (Visible) other;
        if (!Intrinsics.areEqual(activities, o.activities)) return false;
        return Intrinsics.areEqual(resumedAtMs, o.resumedAtMs);
    }

    @Override
    public int hashCode() {
        return activities.hashCode() * 31 + resumedAtMs.hashCode();
    }

    @Override
    public String toString() {
        return "Visible(activities=" + activities + ", resumedAtMs=" + resumedAtMs + ")";
    }

    /**
     * Shared instance with both maps empty. latestWatchedVisible returns null for it because there
     * are no entries to scan.
     */
    public static final Visible EMPTY = new Visible((Map) MapsKt.emptyMap(), (Map) MapsKt.emptyMap());
}
