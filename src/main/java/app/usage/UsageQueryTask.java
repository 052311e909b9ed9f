/*
 * Loads usage entries for the activity as of the current wall-clock time. It posts the list
 * through the handler as ResultDelivery kind 3, or any failure as ErrorReporter kind 2, so the
 * MethodChannel result is answered on the handler's thread.
 */
package app.usage;

import android.os.Handler;
import android.support.v4.media.session.MergedHelpers;

import com.nornebex.neo.MainActivity;

import continuation.ResultDelivery;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;

public final class UsageQueryTask implements Runnable {
    public final Handler handler;
    public final MethodChannel.Result callback;
    public final MainActivity activity;

    public UsageQueryTask(Handler handler, MethodChannel.Result callback, MainActivity activity) {
        this.handler = handler;
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            // currentTimeMillis is wall-clock time, unlike the elapsed clock used by the session
            // code.
            ArrayList installed = MergedHelpers.loadEntries(this.activity, System.currentTimeMillis());
            handler.post(new ResultDelivery(callback, installed, 3));
        } catch (Throwable t) {
            handler.post(new ErrorReporter(callback, t, 2));
        }
    }
}
