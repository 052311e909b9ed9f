/*
 * An OverlayAction value for showing an overlay, carrying a mode and an optional target package.
 * As in ReplaceMode, a null pkg compares through Intrinsics.areEqual and hashes as 0. There is no
 * restart field: it is fixed as false in hashCode and toString.
 */
package app.usage;

import kotlin.jvm.internal.Intrinsics;
import utils.OverlayAction;

/**
 * 오버레이 표시 — [mode] 와 대상 [pkg](없을 수 있음). restart 는 항상 false.
 */
public final class ShowMode extends OverlayAction {
    public final String mode;
    public final String pkg;

    public ShowMode(String mode, String pkg) {
        super();
        this.mode = mode;
        this.pkg = pkg;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ShowMode)) return false;
        ShowMode o = (ShowMode) other;
        return mode.equals(o.mode) && Intrinsics.areEqual(pkg, o.pkg);
    }

    @Override
    public int hashCode() {
        // The constant false adds the same amount to every hash, so equal mode and pkg still
        // produce equal hashes.
        return (mode.hashCode() * 31 + (pkg == null ? 0 : pkg.hashCode())) * 31 + Boolean.hashCode(false);
    }

    @Override
    public String toString() {
        return "Show(mode=" + mode + ", pkg=" + pkg + ", restart=false)";
    }
}
