/*
 * Broadcast receiver that runs its TouchCallback only for the screen-off action and ignores any
 * other or null intent.
 */
package app.usage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class ScreenOffReceiver extends BroadcastReceiver {
    public final TouchCallback actions;

    public ScreenOffReceiver(TouchCallback callback) {
        this.actions = callback;
    }

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        // areEqual accepts a null action, so an intent without an action is simply skipped.
        if (Intrinsics.areEqual(action, "android.intent.action.SCREEN_OFF")) {
            this.actions.invoke();
        }
    }
}
