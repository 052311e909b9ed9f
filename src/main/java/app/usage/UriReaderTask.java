package app.usage;

import android.net.Uri;
import android.os.Handler;


import com.nornebex.neo.MainActivity;


import continuation.ResultDelivery;
import io.flutter.plugin.common.MethodChannel;
import android.support.v4.media.session.MergedHelpers;
import utils.OverlayAction;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the whole URI as UTF-8 text and posts either the string (code 4) or the error (code 5) to
 * handler.
 */
public final class UriReaderTask implements Runnable {
    public final Handler handler;
    public final MainActivity activity;
    public final MethodChannel.Result callback;
    public final Uri uri;

    public UriReaderTask(Handler handler, MethodChannel.Result callback, MainActivity activity, Uri uri) {
        this.handler = handler;
        this.activity = activity;
        this.callback = callback;
        this.uri = uri;
    }

    @Override
    public final void run() {
        MethodChannel.Result onOutput = this.callback;
        Handler handler = this.handler;
        InputStream openInputStream;
        try {
            openInputStream = this.activity.getContentResolver().openInputStream(this.uri);
        } catch (Throwable t) {
            handler.post(new ResultDelivery(onOutput, t, 5));
            return;
        }

        String result;
        try {
            if (openInputStream == null) {
                // A null stream is turned into an error so the close path below never sees null on
                // success.
                throw new IllegalStateException("파일을 못 열었다");
            }
            // Starts at 8192 bytes at least, since available() may report 0.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(8192, openInputStream.available()));
            MergedHelpers.copyStream(openInputStream, out);
            byte[] data = out.toByteArray();
            // The 8388608-byte (8 MiB) limit is checked only after the full read.
            if (data.length > 8388608) {
                throw new IllegalStateException("파일이 너무 크다 (" + data.length + " bytes)");
            }
            result = new String(data, StandardCharsets.UTF_8);
        } catch (Throwable ex) {
            Throwable failure = ex;
            try {
                OverlayAction.closeFinally(openInputStream, ex);
            } catch (Throwable closeError) {
                failure = closeError;
            }
            handler.post(new ResultDelivery(onOutput, failure, 5));
            return;
        }
        try {
            // Success is posted only after close succeeds, and a close failure is reported as an
            // error.
            openInputStream.close();
            handler.post(new ResultDelivery(onOutput, result, 4));
        } catch (Throwable ex) {
            handler.post(new ResultDelivery(onOutput, ex, 5));
        }
    }
}
