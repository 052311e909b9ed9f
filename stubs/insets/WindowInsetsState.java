// Stand-in for the window library's insets value: the platform WindowInsets, or null when none exist.
package insets;

import android.view.WindowInsets;

public class WindowInsetsState {
    public final WindowInsets insets;

    public WindowInsetsState(WindowInsets insets) {
        this.insets = insets;
    }
}
