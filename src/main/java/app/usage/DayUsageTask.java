/*
 * Reads per-package usage over the last days, converts each millisecond total to whole seconds and
 * posts the outcome back through the handler, so the channel result is answered on the handler's
 * thread rather than the thread running this task. A successful read posts a ResultDelivery
 * carrying the seconds map. Any Throwable posts an ErrorReporter with kind 0 instead, so each run
 * posts one reply either way.
 */
package app.usage;

import android.app.usage.UsageStatsManager;
import android.os.Handler;
import android.support.v4.media.session.MergedHelpers;

import continuation.ResultDelivery;
import kotlin.collections.MapsKt;
import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** 패키지별 사용시간([days] 기준)을 백그라운드에서 읽어 초 단위로 바꾸고 handler 로 회신한다. */
public final class DayUsageTask implements Runnable {

    public final Handler handler;

    public final MethodChannel.Result callback;

    public final UsageStatsManager usageManager;

    public final Set<String> packages;

    public final int days;

    public DayUsageTask(
            Handler handler,
            MethodChannel.Result callback,
            UsageStatsManager usageManager,
            Set<String> packages,
            int days) {
        this.handler = handler;
        this.callback = callback;
        this.usageManager = usageManager;
        this.packages = packages;
        this.days = days;
    }

    @Override
    public void run() {
        try {
            LinkedHashMap<String, Long> daily = MergedHelpers.usageByDay(usageManager, packages, days);
            // Sizing the map from daily.size() avoids rehashing during the copy, and LinkedHashMap
            // keeps daily's iteration order in the reply.
            LinkedHashMap<String, Integer> summary = new LinkedHashMap<String, Integer>(
                    MapsKt.mapCapacity(daily.size()));
            for (Map.Entry<String, Long> e : daily.entrySet()) {
                // Integer division truncates toward zero, so 1999 ms is reported as 1 s and 999 ms
                // as 0 s.
                summary.put(e.getKey(), (int) (e.getValue() / 1000L));
            }
            handler.post(new ResultDelivery(callback, summary, 1));
        } catch (Throwable e) {
            // Catching Throwable rather than Exception means errors raised by the usage reader
            // still produce a reply.
            handler.post(new ErrorReporter(callback, e, 0));
        }
    }
}
