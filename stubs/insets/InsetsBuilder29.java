// Stand-in for the window library's API 29 insets builder: builds empty platform WindowInsets.
package insets;

import android.view.WindowInsets;

public class InsetsBuilder29 extends InsetsBuilder {
    @Override
    public WindowInsetsState build() {
        return new WindowInsetsState(new WindowInsets.Builder().build());
    }
}
