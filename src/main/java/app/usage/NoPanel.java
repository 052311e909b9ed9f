/*
 * Stateless subclass reached through the single shared INSTANCE field.
 */
package app.usage;

public final class NoPanel extends android.support.v4.media.session.MergedHelpers {
    public static final NoPanel INSTANCE = new NoPanel();
}
