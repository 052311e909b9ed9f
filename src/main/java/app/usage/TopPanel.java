package app.usage;

/**
 * Stateless: all instances are equal and hash alike. toString reports a height of 64 dp.
 */
public final class TopPanel extends android.support.v4.media.session.MergedHelpers {
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TopPanel)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(64);
    }

    @Override
    public final String toString() {
        return "TopPanel(heightDp=64)";
    }
}
