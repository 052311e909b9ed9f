/*
 * Stateless subclass whose instances are all equal, share one hash and print an 8 dp thickness
 * that no field stores.
 */
package app.usage;

public final class EdgeBorder extends android.support.v4.media.session.MergedHelpers {
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EdgeBorder)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // A fixed hash keeps every equal instance consistent.
        return Integer.hashCode(8);
    }

    @Override
    public final String toString() {
        return "EdgeBorder(thicknessDp=8)";
    }
}
