/*
 * Holds one usage event as an immutable value: a kind code, a timestamp in ms, a package and a
 * class. equals and hashCode use all four fields, so events are equal only when every field
 * matches. Both use pkg and cls directly, so those two must be non-null for comparison or hashing
 * to work.
 */
package app.usage;

/**
 * 사용 이벤트 한 건 — 이벤트 종류, 시각(ms), 패키지, 클래스.
 */
public final class RawEvent {
    public final int kind;
    public final long atMs;
    public final String pkg;
    public final String cls;

    public RawEvent(int kind, long atMs, String pkg, String cls) {
        this.kind = kind;
        this.atMs = atMs;
        this.pkg = pkg;
        this.cls = cls;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RawEvent)) return false;
        RawEvent o = (RawEvent) other;
        return kind == o.kind && atMs == o.atMs && pkg.equals(o.pkg) && cls.equals(o.cls);
    }

    @Override
    public int hashCode() {
        int h = Integer.hashCode(kind);
        h = h * 31 + Long.hashCode(atMs);
        h = h * 31 + pkg.hashCode();
        return h * 31 + cls.hashCode();
    }

    @Override
    public String toString() {
        return "RawEvent(kind=" + kind + ", atMs=" + atMs + ", pkg=" + pkg + ", cls=" + cls + ")";
    }
}
