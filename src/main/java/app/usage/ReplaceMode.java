/*
 * An OverlayAction value carrying a mode string and an optional target package. Two values are
 * equal when their modes are equal and their pkg values match null-tolerantly through
 * Intrinsics.areEqual. hashCode counts a null pkg as 0 to stay consistent with that rule, while
 * mode must be non-null.
 */
package app.usage;

import kotlin.jvm.internal.Intrinsics;
import utils.OverlayAction;

/** 오버레이 교체 — [mode] 와 대상 [pkg](없을 수 있음). */
public final class ReplaceMode extends OverlayAction {
    public final String mode;
    public final String pkg;

    public ReplaceMode(String mode, String pkg) {
        super();
        this.mode = mode;
        this.pkg = pkg;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ReplaceMode)) return false;
        ReplaceMode o = (ReplaceMode) other;
        return mode.equals(o.mode) && Intrinsics.areEqual(pkg, o.pkg);
    }

    @Override
    public int hashCode() {
        return mode.hashCode() * 31 + (pkg == null ? 0 : pkg.hashCode());
    }

    @Override
    public String toString() {
        return "Replace(mode=" + mode + ", pkg=" + pkg + ")";
    }
}
