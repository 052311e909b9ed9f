/*
 * Holds one package as an immutable record: its package name, display label and category. pkg and
 * category are compared and hashed directly, so they must be non-null. label may be null, and
 * toString then prints it as "label=null".
 */
package app.usage;

import kotlin.jvm.internal.Intrinsics;

/**
 * 패키지 한 건 — 패키지명, 표시 라벨, 분류.
 */
public final class Row {
    public final String pkg;
    public final String label;
    public final String category;

    public Row(String pkg, String label, String category) {
        this.pkg = pkg;
        this.label = label;
        this.category = category;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Row)) return false;
        Row o = (Row) other;
        return pkg.equals(o.pkg) && Intrinsics.areEqual(label, o.label) && category.equals(o.category);
    }

    /**
     * A null label hashes as 0, matching equals' null-tolerant label check.
     */
    @Override
    public int hashCode() {
        int h = pkg.hashCode();
        h = h * 31 + (label == null ? 0 : label.hashCode());
        return h * 31 + category.hashCode();
    }

    @Override
    public String toString() {
        return "Row(pkg=" + pkg + ", label=" + label + ", category=" + category + ")";
    }
}
