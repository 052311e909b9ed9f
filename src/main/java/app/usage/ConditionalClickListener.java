/*
 * Wraps a Function0 as a click listener whose enabled flag is fixed when built, so a disabled
 * listener ignores every click until it is replaced.
 */
package app.usage;

import android.view.View;

import kotlin.jvm.functions.Function0;

/**
 * Runs the action on click only while enabled.
 */
public final class ConditionalClickListener implements View.OnClickListener {
    public final boolean enabled;
    public final Function0 action;

    public ConditionalClickListener(boolean enabled, Function0 action) {
        this.enabled = enabled;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        if (enabled) {
            // The action's return value is ignored.
            action.invoke();
        }
    }
}
