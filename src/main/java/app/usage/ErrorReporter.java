/*
 * Reports a failed usage read to a Flutter channel result as error code "usage_read_failed", with
 * the throwable's message, which may be null, and no details. Kind 0 is posted by DayUsageTask and
 * kind 1 by RangeUsageTask, but every kind, including unknown ones, sends the same error, so kind
 * does not change the reply.
 */
package app.usage;

import io.flutter.plugin.common.MethodChannel;

/** 사용량 읽기 실패를 "usage_read_failed" 에러로 호출자에게 회신한다. */
public final class ErrorReporter implements Runnable {
    public final int kind;

    public final MethodChannel.Result result;

    public final Throwable e;

    public ErrorReporter(MethodChannel.Result result, Throwable e, int kind) {
        this.kind = kind;
        this.result = result;
        this.e = e;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                final String msg = e.getMessage();
                result.error("usage_read_failed", msg, null);
                return;
            }
            case 1: {
                final String msg = e.getMessage();
                result.error("usage_read_failed", msg, null);
                return;
            }
            default: {
                final String msg = e.getMessage();
                result.error("usage_read_failed", msg, null);
            }
        }
    }
}
