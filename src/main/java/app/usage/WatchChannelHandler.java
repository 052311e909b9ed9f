/*
 * Serves Flutter method calls by reading and writing static fields on WatchService and delegating
 * to MergedHelpers, WidgetHelper and OverlayUtil, so it keeps no state beyond its context and
 * kind. The rollover kind hands pending data back to Dart, stores a balance and schedules the next
 * rollover. The overlay kind acknowledges prompts, grants or refuses passes, cancels an activity
 * run and answers state with a full snapshot map; most of its actions stop the overlay and reply
 * true. Unknown method names in either kind reply notImplemented.
 */
package app.usage;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.nornebex.neo.WatchService;

import android.support.v4.media.session.MergedHelpers;


import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import widget.WidgetHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Native method-call handler: kind 0 serves the day-rollover calls, any other kind the overlay calls.
 */
public final class WatchChannelHandler implements MethodChannel.MethodCallHandler {
    public final int kind;
    /**
     * Used for preferences, system services, package lookups and starting activities.
     */
    public final Context context;

    public WatchChannelHandler(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    /**
     * Every path replies through result exactly once: either a success value, or notImplemented
     * for unlisted names.
     */
    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Context context = this.context;
        switch (kind) {
            case 0: {
                switch (call.method) {
                    case "drainPending": {
                        // The helper's list is sent back to Dart as the reply without change.
                        List pending = MergedHelpers.drainPending(context);
                        result.success(pending);
                        return;
                    }
                    case "setBalance": {
                        // A missing seconds argument becomes 0 instead of failing the call.
                        Integer seconds = (Integer) call.argument("seconds");
                        MergedHelpers.setBalance(context, seconds != null ? seconds.intValue() : 0);
                        result.success(Boolean.TRUE);
                        return;
                    }
                    case "drainPendingOpens": {
                        // Same pattern as drainPending, for the list of pending opens.
                        List pendingOpens = MergedHelpers.drainPendingOpens(context);
                        result.success(pendingOpens);
                        return;
                    }
                    case "scheduleDayRollover": {
                        // Replies true once the helper has scheduled the next rollover.
                        WidgetHelper.scheduleDayRollover(context);
                        result.success(Boolean.TRUE);
                        return;
                    }
                    default:
                        break;
                }
                // Only reached through the inner default, that is, for a method name this kind
                // does not list.
                result.notImplemented();
                return;
            }
            default: {
                // One boxed zero serves as both the snooze reply and the reported graceSeconds.
                Integer zero = 0;
                switch (call.method) {
                    case "lowModalAck": {
                        // Resets both places that hold the low-modal count; the tracker may be
                        // null and is then skipped.
                        WatchService.lowModalThresholdSeconds = 0;
                        SessionTracker tracker = WatchService.sessionTracker;
                        if (tracker != null) {
                            tracker.modalSeconds = 0;
                        }
                        OverlayUtil.stopOverlay(context);
                        result.success(Boolean.TRUE);
                        return;
                    }
                    case "exitAck": {
                        // The exit callback left by the service runs first if present. With none,
                        // the overlay still stops and true is still returned.
                        Function0 ack = WatchService.pendingExitAck;
                        if (ack != null) {
                            ack.invoke();
                        }
                        OverlayUtil.stopOverlay(context);
                        result.success(Boolean.TRUE);
                        return;
                    }
                    case "snooze": {
                        // Nothing changes here: no time is granted, the overlay is left up and the
                        // reply is 0, matching the two log lines.
                        Log.i("NEO", "snooze refused \u2014 balance " + WatchService.balanceSeconds + "s, gate stays");
                        Log.i("NEO", "overlay snooze 0s granted natively (main isolate not needed)");
                        result.success(zero);
                        return;
                    }
                    case "keepRun": {
                        Log.i("NEO", "gate: keep running activity \u2014 nothing granted");
                        try {
                            // Shows the home screen; FLAG_ACTIVITY_NEW_TASK is required when
                            // starting an activity from a context that is not an activity.
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } catch (Throwable e) {
                            Log.e("NEO", "go home failed", e);
                        }
                        OverlayUtil.stopOverlay(context);
                        result.success(Boolean.TRUE);
                        return;
                    }
                    case "emergencyPass": {
                        // With zero or fewer emergency passes left, the reply is false and the
                        // overlay stays open.
                        if (WatchService.emergencyLeft <= 0) {
                            result.success(Boolean.FALSE);
                            return;
                        }
                        Log.i("NEO", "overlay emergency pass tapped");
                        // Opens the /emergency route with no activity name, then closes the
                        // overlay; emergencyLeft is not changed here.
                        OverlayUtil.launchEarnScreen(context, null, "/emergency");
                        OverlayUtil.stopOverlay(context);
                        result.success(Boolean.TRUE);
                        return;
                    }
                    case "earn": {
                        // This argument is optional; null is logged as a dash and passed to the
                        // earn screen as null.
                        String activity = (String) call.argument("activity");
                        Log.i("NEO",
                                "overlay earn tapped \u2014 front on /earn (activity=" + (activity == null ? "-" : activity)
                                + ")");
                        // Same low-modal reset as lowModalAck, after which grantPass receives 10
                        // before the earn screen opens.
                        WatchService.lowModalThresholdSeconds = 0;
                        SessionTracker tracker = WatchService.sessionTracker;
                        if (tracker != null) {
                            tracker.modalSeconds = 0;
                        }
                        MergedHelpers.grantPass(context, 10);
                        OverlayUtil.launchEarnScreen(context, activity, "/earn");
                        OverlayUtil.stopOverlay(context);
                        result.success(Boolean.TRUE);
                        return;
                    }
                    case "pass": {
                        // Delegates passing the gate to the helper, then closes the overlay like
                        // the other acknowledgements.
                        MergedHelpers.passGate();
                        OverlayUtil.stopOverlay(context);
                        result.success(Boolean.TRUE);
                        return;
                    }
                    case "breakAck": {
                        // Mirrors exitAck, using the pending break callback instead.
                        Function0 ack = WatchService.pendingBreakAck;
                        if (ack != null) {
                            ack.invoke();
                        }
                        OverlayUtil.stopOverlay(context);
                        result.success(Boolean.TRUE);
                        return;
                    }
                    case "state": {
                        String mode = WatchService.mode;
                        // notLow is false only in the low and lowModal modes; there, the label and
                        // today's usage are reported as empty and 0 without any lookup.
                        boolean notLow = !mode.equals("low") && !mode.equals("lowModal");
                        long now = System.currentTimeMillis();
                        // An activity run counts only while it has a name and has not yet ended.
                        boolean runActive = WatchService.runActivity.length() > 0 && WatchService.runEndsAtMs > now;

                        String pkgLabel;
                        if (notLow) {
                            pkgLabel = WatchService.foregroundPkg;
                            // A null or empty foreground package yields an empty label; otherwise
                            // the installed app's display label replaces the package name.
                            if (pkgLabel != null && pkgLabel.length() != 0) {
                                try {
                                    PackageManager packageManager = context.getPackageManager();
                                    // Flag 0 requests the application info with no extra data.
                                    pkgLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkgLabel,
                                            0)).toString();
                                } catch (Throwable e) {
                                    // pkgLabel still holds the package name at this point, so the
                                    // reply falls back to it.
                                    Log.i("NEO", "app label lookup failed for " + pkgLabel + " \u2014 using package name");
                                }
                            } else {
                                pkgLabel = "";
                            }
                        } else {
                            pkgLabel = "";
                        }

                        int todayUsedSeconds;
                        if (notLow) {
                            Set watchedPackages = WatchService.watchedPackages;
                            // With no watched packages, the usage service is not queried at all.
                            if (watchedPackages.isEmpty()) {
                                todayUsedSeconds = 0;
                            } else {
                                try {
                                    UsageStatsManager manager =
                                            (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                                    // Midnight today in the default time zone: the current time
                                    // with hour, minute, second and millisecond zeroed.
                                    Calendar startOfDay = Calendar.getInstance();
                                    startOfDay.set(Calendar.HOUR_OF_DAY, 0);
                                    startOfDay.set(Calendar.MINUTE, 0);
                                    startOfDay.set(Calendar.SECOND, 0);
                                    startOfDay.set(Calendar.MILLISECOND, 0);
                                    // Stats aggregated from midnight to now, keyed by package
                                    // name; a watched package missing from the map adds 0.
                                    Map<String, UsageStats> usage = manager.queryAndAggregateUsageStats(
                                            startOfDay.getTimeInMillis(), System.currentTimeMillis());
                                    Iterator iterator = watchedPackages.iterator();
                                    long totalMs = 0L;
                                    while (iterator.hasNext()) {
                                        UsageStats stats = usage.get((String) iterator.next());
                                        totalMs += stats != null ? stats.getTotalTimeInForeground() : 0L;
                                    }
                                    // Milliseconds are truncated to whole seconds; for example,
                                    // 125,900 ms gives 125.
                                    todayUsedSeconds = (int) (totalMs / 1000);
                                } catch (Throwable e) {
                                    // Any failure while querying is logged and reported as 0
                                    // seconds rather than failing the call.
                                    Log.e("NEO", "today usage read failed", e);
                                    todayUsedSeconds = 0;
                                }
                            }
                        } else {
                            todayUsedSeconds = 0;
                        }

                        Object todos;
                        // To-dos are sent only in gate and gateStrip modes; every other mode gets
                        // an empty list.
                        if (!mode.equals("gate") && !mode.equals("gateStrip")) {
                            todos = EmptyList.INSTANCE;
                        } else {
                            Iterable todoPairs = WatchService.todos;
                            // Presized to the pair count, or to 10 when the iterable is not a
                            // Collection.
                            ArrayList todoList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(todoPairs, 10));
                            Iterator iterator = todoPairs.iterator();
                            while (iterator.hasNext()) {
                                Pair[] entry = new Pair[2];
                                Pair todo = (Pair) iterator.next();
                                // Each pair becomes a two-key map; for example, (read, 20) gives
                                // {name: read, minutes: 20}.
                                entry[0] = new Pair("name", todo.getFirst());
                                entry[1] = new Pair("minutes", todo.getSecond());
                                todoList.add(MapsKt.mapOf(entry));
                            }
                            todos = todoList;
                        }

                        // The first four interval options are boxed into a list for the channel;
                        // INTERVAL_OPTIONS must hold at least four entries or the loop throws.
                        int[] choices = UsageWatcher.INTERVAL_OPTIONS;
                        ArrayList intervalChoices = new ArrayList<>(4);
                        for (int i = 0; i < 4; i++) {
                            intervalChoices.add(Integer.valueOf(choices[i]));
                        }

                        // Keys are the names Dart reads. graceSeconds is always 0, and when no run
                        // is active the run fields become empty, 0 and 0L.
                        Map state = MapsKt.mapOf(new Pair[] {
                                new Pair("mode", mode),
                                new Pair("balanceSeconds", WatchService.balanceSeconds),
                                new Pair("pkgLabel", pkgLabel),
                                new Pair("todayUsedSeconds", todayUsedSeconds),
                                new Pair("dailyCapSeconds", WatchService.dailyCapSeconds),
                                new Pair("earnRatePercent", WatchService.earnRatePercent),
                                new Pair("fireChainMinutes", WatchService.fireChainMinutes),
                                new Pair("fireChainUntilMs", WatchService.fireChainUntilMs),
                                new Pair("goldenStartMinute", WatchService.goldenStartMinute),
                                new Pair("goldenEndMinute", WatchService.goldenEndMinute),
                                new Pair("justUsedSeconds", WatchService.justUsedSeconds),
                                new Pair("remainingSeconds", WatchService.remainingSeconds),
                                new Pair("lowModalThresholdSeconds", WatchService.lowModalThresholdSeconds),
                                new Pair("todos", todos),
                                new Pair("emergencyLeft", WatchService.emergencyLeft),
                                new Pair("gateShowing", WatchService.gateShowing),
                                new Pair("graceSeconds", zero),
                                new Pair("breakIntervalMinutes", WatchService.breakIntervalMinutes),
                                new Pair("breakIntervalChoices", intervalChoices),
                                new Pair("breakElapsedMinutes", WatchService.breakElapsedMinutes),
                                new Pair("breakElapsedSeconds", WatchService.breakElapsedSeconds),
                                new Pair("todayOpens", WatchService.todayOpens),
                                new Pair("runActivity", runActive ? WatchService.runActivity : ""),
                                new Pair("runEarnMinutes", runActive ? WatchService.runEarnMinutes : 0),
                                new Pair("runEndsAtMs", runActive ? WatchService.runEndsAtMs : 0L)
                        });
                        result.success(state);
                        return;
                    }
                    case "cancelRun": {
                        // Clears the run in memory, then writes the same empty values to neo_watch
                        // with run_cancel_pending set to true, which the log says tells the app to
                        // clear its own store.
                        WatchService.runActivity = "";
                        WatchService.runEarnMinutes = 0;
                        WatchService.runEndsAtMs = 0L;
                        SharedPreferences sharedPreferences = context.getSharedPreferences("neo_watch", Context.MODE_PRIVATE);
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background.
                        sharedPreferences.edit().putString("run_name", "").putInt("run_earn_minutes", 0)
                                .putLong("run_ends_at", 0L).putBoolean("run_cancel_pending", true).apply();
                        Log.i("NEO", "activity run cancelled from gate \u2014 app will clear the store");
                        // As in pass, the gate is then passed and the overlay closed.
                        MergedHelpers.passGate();
                        OverlayUtil.stopOverlay(context);
                        result.success(Boolean.TRUE);
                        return;
                    }
                    case "setBreakInterval": {
                        Integer minutes = (Integer) call.argument("minutes");
                        // A missing minutes argument becomes 0.
                        MergedHelpers.setBreakInterval(context, minutes != null ? minutes.intValue() : 0);
                        // Replies with the interval the service holds after the helper returns,
                        // not with the requested value.
                        result.success(WatchService.breakIntervalMinutes);
                        return;
                    }
                    default:
                        break;
                }
                // Any overlay method name not matched above ends here.
                result.notImplemented();
                return;
            }
        }
    }
}
