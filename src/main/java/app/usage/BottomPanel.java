/*
 * Stateless subclass whose instances are all equal, share one hash and print a 168 dp height that
 * no field actually stores.
 */
package app.usage;

public final class BottomPanel extends android.support.v4.media.session.MergedHelpers {
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BottomPanel)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The constant hash matches the always-true equals.
        return Integer.hashCode(168);
    }

    @Override
    public final String toString() {
        return "BottomPanel(heightDp=168)";
    }
}
