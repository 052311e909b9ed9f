package app.usage;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.nornebex.neo.WatchService;

import common.WatchEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Native method-call handler: kind 0 serves the day-rollover calls, any other kind the overlay calls.
 */
public final class WatchChannelHandler implements j1.m_2 {
    /**
     * Selects which calls this handler answers: 0 for the day-rollover calls, any other value for
     * the overlay calls.
     */
    public final int kind;
    public final Context context;

    public WatchChannelHandler(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    /**
     * Every branch answers the result exactly once and then returns. A method name that matches no
     * case falls out of its switch and is answered as not implemented.
     */
    @Override
    public final void onMethodCall(j1.l_2 call, j1.n_2 result) {
        Context context = this.context;
        switch (kind) {
            case 0: {
                switch (call.a) {
                    case "drainPending": {
                        List pending = android.support.v4.media.session.a_2.l(context);
                        ((i1.l_2) result).c(pending);
                        return;
                    }
                    case "setBalance": {
                        Integer seconds = (Integer) call.a("seconds");
                        // A missing seconds argument is passed on as 0.
                        android.support.v4.media.session.a_2.H(context, seconds != null ? seconds.intValue() : 0);
                        ((i1.l_2) result).c(Boolean.TRUE);
                        return;
                    }
                    case "drainPendingOpens": {
                        List pendingOpens = android.support.v4.media.session.a_2.m(context);
                        ((i1.l_2) result).c(pendingOpens);
                        return;
                    }
                    case "scheduleDayRollover": {
                        WatchEvent.scheduleDayRollover(context);
                        ((i1.l_2) result).c(Boolean.TRUE);
                        return;
                    }
                    default:
                        break;
                }
                ((i1.l_2) result).a();
                return;
            }
            default: {
                // Boxed once and reused as the snooze answer and as the graceSeconds entry of the
                // state map, so both are always 0.
                Integer zero = 0;
                switch (call.a) {
                    case "lowModalAck": {
                        // Clears the threshold both on the service and on the live tracker so the
                        // two agree. The tracker may not exist yet, hence the null check.
                        WatchService.lowModalThresholdSeconds = 0;
                        SessionTracker tracker = WatchService.sessionTracker;
                        if (tracker != null) {
                            tracker.lowModalThresholdSeconds = 0;
                        }
                        OverlayController.dismiss(context);
                        ((i1.l_2) result).c(Boolean.TRUE);
                        return;
                    }
                    case "exitAck": {
                        PendingAck ack = WatchService.pendingExitAck;
                        // With nothing pending, acknowledging is skipped, but the overlay is still
                        // dismissed and the call answered true.
                        if (ack != null) {
                            ack.acknowledge();
                        }
                        OverlayController.dismiss(context);
                        ((i1.l_2) result).c(Boolean.TRUE);
                        return;
                    }
                    case "snooze": {
                        // Snooze never grants time: it only logs and answers 0 seconds.
                        Log.i("NEO", "snooze refused \u2014 balance " + WatchService.balanceSeconds + "s, gate stays");
                        Log.i("NEO", "overlay snooze 0s granted natively (main isolate not needed)");
                        ((i1.l_2) result).c(zero);
                        return;
                    }
                    case "keepRun": {
                        Log.i("NEO", "gate: keep running activity \u2014 nothing granted");
                        try {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            // NEW_TASK is required when starting an activity from a context that
                            // is not an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } catch (Throwable e) {
                            // A failed home launch is only logged, so the overlay is still
                            // dismissed and the call still answered.
                            Log.e("NEO", "go home failed", e);
                        }
                        OverlayController.dismiss(context);
                        ((i1.l_2) result).c(Boolean.TRUE);
                        return;
                    }
                    case "emergencyPass": {
                        // With no emergency passes left, the overlay stays up and the call answers
                        // false.
                        if (WatchService.emergencyLeft <= 0) {
                            ((i1.l_2) result).c(Boolean.FALSE);
                            return;
                        }
                        Log.i("NEO", "overlay emergency pass tapped");
                        OverlayController.openApp(context, null, "/emergency");
                        OverlayController.dismiss(context);
                        ((i1.l_2) result).c(Boolean.TRUE);
                        return;
                    }
                    case "earn": {
                        // activity may be null. It is logged as "-" and passed to openApp
                        // unchanged.
                        String activity = (String) call.a("activity");
                        Log.i("NEO",
                                "overlay earn tapped \u2014 front on /earn (activity=" + (activity == null ? "-" : activity)
                                + ")");
                        // Same double clearing as in lowModalAck, so the low modal does not return
                        // while the user is on /earn.
                        WatchService.lowModalThresholdSeconds = 0;
                        SessionTracker tracker = WatchService.sessionTracker;
                        if (tracker != null) {
                            tracker.lowModalThresholdSeconds = 0;
                        }
                        android.support.v4.media.session.a_2.w(context, 10);
                        OverlayController.openApp(context, activity, "/earn");
                        OverlayController.dismiss(context);
                        ((i1.l_2) result).c(Boolean.TRUE);
                        return;
                    }
                    case "pass": {
                        android.support.v4.media.session.a_2.C();
                        OverlayController.dismiss(context);
                        ((i1.l_2) result).c(Boolean.TRUE);
                        return;
                    }
                    case "breakAck": {
                        PendingAck ack = WatchService.pendingBreakAck;
                        if (ack != null) {
                            ack.acknowledge();
                        }
                        OverlayController.dismiss(context);
                        ((i1.l_2) result).c(Boolean.TRUE);
                        return;
                    }
                    case "state": {
                        // mode must be non-null, since equals is called on it directly.
                        String mode = WatchService.mode;
                        // In the low and lowModal modes, the label and today's usage are not
                        // looked up and are sent as "" and 0.
                        boolean notLow = !mode.equals("low") && !mode.equals("lowModal");
                        long now = System.currentTimeMillis();
                        // An activity run counts only while it has a name and has not yet ended.
                        boolean runActive = WatchService.runActivity.length() > 0 && WatchService.runEndsAtMs > now;

                        String pkgLabel;
                        if (notLow) {
                            pkgLabel = WatchService.foregroundPkg;
                            // A null or empty package gives an empty label. A failed label lookup
                            // keeps the raw package name.
                            if (pkgLabel != null && pkgLabel.length() != 0) {
                                try {
                                    PackageManager packageManager = context.getPackageManager();
                                    pkgLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkgLabel,
                                            0)).toString();
                                } catch (Throwable e) {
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
                            // An empty watch set skips the usage query and reports 0.
                            if (watchedPackages.isEmpty()) {
                                todayUsedSeconds = 0;
                            } else {
                                try {
                                    UsageStatsManager manager =
                                            (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                                    // Local midnight today in the default time zone, so usage
                                    // covers only the current calendar day.
                                    Calendar startOfDay = Calendar.getInstance();
                                    startOfDay.set(Calendar.HOUR_OF_DAY, 0);
                                    startOfDay.set(Calendar.MINUTE, 0);
                                    startOfDay.set(Calendar.SECOND, 0);
                                    startOfDay.set(Calendar.MILLISECOND, 0);
                                    Map<String, UsageStats> usage = manager.queryAndAggregateUsageStats(
                                            startOfDay.getTimeInMillis(), System.currentTimeMillis());
                                    Iterator iterator = watchedPackages.iterator();
                                    long totalMs = 0L;
                                    while (iterator.hasNext()) {
                                        UsageStats stats = usage.get((String) iterator.next());
                                        // A watched package with no stats entry adds nothing to
                                        // the total.
                                        totalMs += stats != null ? stats.getTotalTimeInForeground() : 0L;
                                    }
                                    // Truncated to whole seconds, e.g. 125900 ms gives 125 s.
                                    todayUsedSeconds = (int) (totalMs / 1000);
                                } catch (Throwable e) {
                                    // Any failure reports 0 used seconds instead of failing the
                                    // whole state call.
                                    Log.e("NEO", "today usage read failed", e);
                                    todayUsedSeconds = 0;
                                }
                            }
                        } else {
                            todayUsedSeconds = 0;
                        }

                        Object todos;
                        if (!mode.equals("gate") && !mode.equals("gateStrip")) {
                            todos = q1.k_2.b;
                        } else {
                            Iterable todoPairs = (Iterable) WatchService.todos;
                            ArrayList todoList = new ArrayList<>(q1.e_2.I(todoPairs));
                            Iterator iterator = todoPairs.iterator();
                            while (iterator.hasNext()) {
                                p1.b_2[] entry = new p1.b_2[2];
                                p1.b_2 todo = (p1.b_2) iterator.next();
                                entry[0] = new p1.b_2("name", todo.b);
                                entry[1] = new p1.b_2("minutes", todo.c);
                                todoList.add(q1.n_2.O(entry));
                            }
                            todos = todoList;
                        }

                        // Copies exactly the first four choices, so the array must hold at least
                        // four entries.
                        int[] choices = BreakIntervals.choices;
                        ArrayList intervalChoices = new ArrayList<>(4);
                        for (int i = 0; i < 4; i++) {
                            intervalChoices.add(Integer.valueOf(choices[i]));
                        }

                        // Run fields go out empty or zero unless a run is active, so an ended run
                        // is never reported as running.
                        Map state = q1.n_2.O(new p1.b_2[] {
                                new p1.b_2("mode", mode),
                                new p1.b_2("balanceSeconds", WatchService.balanceSeconds),
                                new p1.b_2("pkgLabel", pkgLabel),
                                new p1.b_2("todayUsedSeconds", todayUsedSeconds),
                                new p1.b_2("dailyCapSeconds", WatchService.dailyCapSeconds),
                                new p1.b_2("earnRatePercent", WatchService.earnRatePercent),
                                new p1.b_2("fireChainMinutes", WatchService.fireChainMinutes),
                                new p1.b_2("fireChainUntilMs", WatchService.fireChainUntilMs),
                                new p1.b_2("goldenStartMinute", WatchService.goldenStartMinute),
                                new p1.b_2("goldenEndMinute", WatchService.goldenEndMinute),
                                new p1.b_2("justUsedSeconds", WatchService.justUsedSeconds),
                                new p1.b_2("remainingSeconds", WatchService.remainingSeconds),
                                new p1.b_2("lowModalThresholdSeconds", WatchService.lowModalThresholdSeconds),
                                new p1.b_2("todos", todos),
                                new p1.b_2("emergencyLeft", WatchService.emergencyLeft),
                                new p1.b_2("gateShowing", WatchService.gateShowing),
                                new p1.b_2("graceSeconds", zero),
                                new p1.b_2("breakIntervalMinutes", WatchService.breakIntervalMinutes),
                                new p1.b_2("breakIntervalChoices", intervalChoices),
                                new p1.b_2("breakElapsedMinutes", WatchService.breakElapsedMinutes),
                                new p1.b_2("breakElapsedSeconds", WatchService.breakElapsedSeconds),
                                new p1.b_2("todayOpens", WatchService.todayOpens),
                                new p1.b_2("runActivity", runActive ? WatchService.runActivity : ""),
                                new p1.b_2("runEarnMinutes", runActive ? WatchService.runEarnMinutes : 0),
                                new p1.b_2("runEndsAtMs", runActive ? WatchService.runEndsAtMs : 0L)
                        });
                        ((i1.l_2) result).c(state);
                        return;
                    }
                    case "cancelRun": {
                        // Clears the run both in memory and in the neo_watch preferences.
                        // run_cancel_pending tells the app side it still has to clear its own
                        // store. apply() writes to disk asynchronously.
                        WatchService.runActivity = "";
                        WatchService.runEarnMinutes = 0;
                        WatchService.runEndsAtMs = 0L;
                        SharedPreferences sharedPreferences = context.getSharedPreferences("neo_watch", 0);
                        sharedPreferences.edit().putString("run_name", "").putInt("run_earn_minutes", 0)
                                .putLong("run_ends_at", 0L).putBoolean("run_cancel_pending", true).apply();
                        Log.i("NEO", "activity run cancelled from gate \u2014 app will clear the store");
                        android.support.v4.media.session.a_2.C();
                        OverlayController.dismiss(context);
                        ((i1.l_2) result).c(Boolean.TRUE);
                        return;
                    }
                    case "setBreakInterval": {
                        Integer minutes = (Integer) call.a("minutes");
                        // A missing minutes argument is passed as 0. The answer is the service's
                        // interval read after the call, not the requested value.
                        android.support.v4.media.session.a_2.I(context, minutes != null ? minutes.intValue() : 0);
                        ((i1.l_2) result).c(WatchService.breakIntervalMinutes);
                        return;
                    }
                    default:
                        break;
                }
                ((i1.l_2) result).a();
                return;
            }
        }
    }
}
