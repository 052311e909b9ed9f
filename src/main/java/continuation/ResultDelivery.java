package continuation;

import io.flutter.plugin.common.MethodChannel;

/** Answers a result on the thread it is posted to: kind 5 sends the throwable as an error, any other kind the value. */
public final class ResultDelivery implements Runnable {
    public final MethodChannel.Result result;
    public final Object value;
    public final int kind;

    public ResultDelivery(MethodChannel.Result result, Object value, int kind) {
        this.result = result;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 5) {
            result.error("read_failed", ((Throwable) value).getMessage(), null);
            return;
        }
        result.success(value);
    }
}
