/*
 * A View that forwards touches landing outside it to the callback held in OverlayState.target.
 */
package app.usage;

import android.view.MotionEvent;
import android.view.View;

import com.nornebex.neo.WatchService;

import overlay.OverlayState;

public final class TouchOverlayView extends View {
    public final OverlayState state;

    public TouchOverlayView(OverlayState state, WatchService service) {
        super(service);
        this.state = state;
    }

    @Override // android.view.View
    public final boolean onTouchEvent(MotionEvent event) {
        // 뷰 바깥을 터치했을 때
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            ((TouchCallback) this.state.target).invoke();
        }
        // Returning false leaves every event unconsumed, including the outside touch.
        return false;
    }
}
