/*
 * Reads a content URI as UTF-8 text and hands the outcome back through the given handler as a
 * ResultDelivery: kind 4 carries the string and kind 5 the failure. The read is capped at 8388608
 * bytes. Failures while opening, reading, checking the size and closing are each posted as errors.
 */
package app.usage;

import android.net.Uri;
import android.os.Handler;


import com.nornebex.neo.MainActivity;


import continuation.ResultDelivery;
import io.flutter.plugin.common.MethodChannel;
import widget.WidgetHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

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
        InputStream openInputStream;
        try {
            openInputStream = this.activity.getContentResolver().openInputStream(this.uri);
        } catch (Throwable t) {
            // Opening failed, so there is no stream to close.
            handler.post(new ResultDelivery(callback, t, 5));
            return;
        }

        String result;
        try {
            // A null stream from the resolver is treated as a failure to open.
            if (openInputStream == null) {
                throw new IllegalStateException("파일을 못 열었다");
            }
            // Starts at 8192 bytes at least, since available() may report 0, and at most one byte
            // past the limit.
            ByteArrayOutputStream out = new ByteArrayOutputStream(
                    Math.max(8192, Math.min(openInputStream.available(), 8388609)));
            byte[] chunk = new byte[8192];
            // Size is checked before each read, so reading stops after the first chunk that takes
            // the buffer past 8388608 bytes, at most 8388608 + 8192 bytes.
            for (int n; out.size() <= 8388608 && (n = openInputStream.read(chunk)) != -1; ) {
                out.write(chunk, 0, n);
            }
            byte[] data = out.toByteArray();
            // Reading stops once past the 8388608-byte (8 MiB) limit, so a larger file is never
            // read whole.
            if (data.length > 8388608) {
                throw new IllegalStateException("파일이 너무 크다 (" + data.length + " bytes)");
            }
            // This String constructor replaces malformed UTF-8 sequences instead of throwing.
            result = new String(data, StandardCharsets.UTF_8);
        } catch (Throwable ex) {
            Throwable failure = ex;
            try {
                // If closing via closeFinally throws, that throwable is delivered instead of the
                // original failure.
                WidgetHelper.closeFinally(openInputStream, ex);
            } catch (Throwable closeError) {
                failure = closeError;
            }
            handler.post(new ResultDelivery(callback, failure, 5));
            return;
        }
        try {
            // The stream is closed before the success post, so a close failure reports an error
            // instead of the text.
            openInputStream.close();
            handler.post(new ResultDelivery(callback, result, 4));
        } catch (Throwable ex) {
            handler.post(new ResultDelivery(callback, ex, 5));
        }
    }
}
