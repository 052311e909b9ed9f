/*
 * Sums the foreground time of a set of packages inside [start, end] on a worker thread and posts
 * the total in whole seconds through the handler. run calls totalMs, which reads session events
 * starting 12 hours before the window. MergedHelpers.sessionsFrom turns them into (package, start,
 * end) triples, and each matching session is capped and clipped before it is added. Success posts
 * a ResultDelivery with kind 2; any Throwable posts an ErrorReporter with kind 1.
 */
package app.usage;

import android.app.usage.UsageStatsManager;
import android.os.Handler;
import android.support.v4.media.session.MergedHelpers;

import continuation.ResultDelivery;
import kotlin.Triple;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Set;

/**
 * [start]~[end] 구간 안의 대상 패키지 포그라운드 시간을 백그라운드에서 합산해 초 단위로 handler 로 회신한다.
 */
public final class RangeUsageTask implements Runnable {

    public final Handler handler;

    public final MethodChannel.Result callback;

    public final UsageStatsManager usageManager;

    public final Set<String> packages;

    public final long start;

    public final long end;

    public RangeUsageTask(
            Handler handler,
            MethodChannel.Result callback,
            UsageStatsManager usageManager,
            Set<String> packages,
            long start,
            long end) {
        this.handler = handler;
        this.callback = callback;
        this.usageManager = usageManager;
        this.packages = packages;
        this.start = start;
        this.end = end;
    }

    @Override
    public void run() {
        try {
            long total = totalMs(usageManager, packages, start, end);
            // The millisecond total is truncated to seconds, so 90,500 ms becomes 90.
            handler.post(new ResultDelivery(callback, (int) (total / 1000L), 2));
        } catch (Throwable e) {
            handler.post(new ErrorReporter(callback, e, 1));
        }
    }

    /** Foreground ms of [pkgs] in [startMs, endMs], each session capped at 12 hours. */
    public static long totalMs(UsageStatsManager manager, Set<String> pkgs, long startMs, long endMs) {
        long total = 0L;
        // An empty or reversed window (endMs <= startMs) returns 0 without reading any events.
        if (endMs > startMs) {
            // 구간 시작 전에 열린 세션도 잡도록 12시간 앞부터 읽는다.
            ArrayList sessions = MergedHelpers.sessionsFrom(MergedHelpers.readSessionEvents(manager, startMs - 43200000L, endMs), startMs, endMs);
            for (Object item : sessions) {
                Triple session = (Triple) item;
                String pkg = (String) session.getFirst();
                long sessStart = (Long) session.getSecond();
                long sessEnd = (Long) session.getThird();
                if (pkgs.contains(pkg)) {
                    // 세션 한 건은 최대 12시간까지만 세고, 구간 밖은 잘라낸다.
                    long en = Math.min(sessEnd, sessStart + 43200000L);
                    // For a window from 10:00 to 11:00, a session from 09:30 to 10:20 gives en
                    // 10:20 and st 10:00, adding 20 minutes. A session from 08:00 to 23:00 is
                    // first capped at 20:00 and then cut to 11:00, adding 60 minutes.
                    long st = Math.max(sessStart, startMs);
                    if (en > endMs) {
                        en = endMs;
                    }
                    // Sessions that end before the window starts or have zero length leave st >=
                    // en and add nothing.
                    if (st < en) {
                        total += en - st;
                    }
                }
            }
        }
        return total;
    }
}
