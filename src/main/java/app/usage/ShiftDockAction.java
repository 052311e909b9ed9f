/*
 * Swaps a dock entry with a neighbour through the activity when invoked. Because it returns Unit
 * as a Function0, it can be handed to anything that takes a Function0, such as
 * ConditionalClickListener, to run the move later.
 */
package app.usage;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornebex.neo.DockWidgetConfigActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Moves the dock entry at index one place up (direction 0) or down (any other direction).
 */
public final class ShiftDockAction implements Function0<Object> {
    public final int direction;
    public final DockWidgetConfigActivity activity;
    public final int index;
    public final LinearLayout layout;
    public final TextView view;

    public ShiftDockAction(DockWidgetConfigActivity activity, int index, LinearLayout layout, TextView view,
            int direction) {
        this.direction = direction;
        this.activity = activity;
        this.index = index;
        this.layout = layout;
        this.view = view;
    }

    @Override
    public final Object invoke() {
        switch (direction) {
            case 0: {
                // Direction 0 pairs index with index - 1; for example, 2 with 1.
                activity.swapItems(index, index - 1, layout, view);
                return Unit.INSTANCE;
            }
            default: {
                // Any other direction pairs index with index + 1; for example, 2 with 3.
                activity.swapItems(index, index + 1, layout, view);
                return Unit.INSTANCE;
            }
        }
    }
}
