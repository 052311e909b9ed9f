// Stand-in for the window library's API 30 metrics helper: bounds and insets from WindowManager's current metrics.
package windowmetrics;

import android.app.Activity;
import android.graphics.Rect;

import insets.WindowInsetsState;

public final class Api30Bounds {
    public static final Api30Bounds instance = new Api30Bounds();

    private Api30Bounds() {
    }

    public static Rect currentBounds(Activity activity) {
        return activity.getWindowManager().getCurrentWindowMetrics().getBounds();
    }

    public WindowInsetsState currentInsets(Activity activity) {
        return new WindowInsetsState(activity.getWindowManager().getCurrentWindowMetrics().getWindowInsets());
    }
}
