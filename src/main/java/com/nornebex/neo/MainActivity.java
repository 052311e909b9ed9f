/*
 * Links a Flutter UI to platform settings, permission checks, usage-stats queries and the
 * WatchService background service. Most setter calls write the value twice: into a static field of
 * WatchService, and into the neo_watch SharedPreferences. Some setters also copy the value onto
 * WatchService.sessionTracker when it is not null. Usage, app-list and file-reading work runs on
 * newly started threads, each given the call's result and a Handler on the main looper. A route
 * string from an intent reaches Dart in one of two ways: it is pushed as a route call once
 * routeChannel exists, or it is pulled with takeLaunchRoute.
 */
package com.nornebex.neo;

import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.media.session.MergedHelpers;

import coroutine.EventSource;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.EmptySet;

import app.usage.DayUsageTask;
import app.usage.RangeUsageTask;
import app.usage.SessionTracker;
import app.usage.UriReaderTask;
import app.usage.UsageQueryTask;
import app.usage.UsageWatcher;

import widget.WidgetHelper;

import app.usage.MethodCallHandler;

import kotlin.jvm.internal.Intrinsics;

/** MainActivity — host activity. Dispatches method-channel calls by name and
 *  answers each through its result; holds the route handed over by the
 *  launching intent until it is taken. The file-picker round trip stashes the
 *  pending result and completes it in onActivityResult on a worker thread. */
public final class MainActivity extends FlutterActivity {
    /**
     * Filled from the neo_route extra of the launching intent, or from a later intent that arrives
     * while routeChannel is still null. takeLaunchRoute returns it once and then sets it back to
     * null.
     */
    public String launchRoute;
    /**
     * Assigned in configureFlutterEngine and null before that. onNewIntent checks this null to
     * decide whether to push a route or keep it in launchRoute.
     */
    public MethodChannel routeChannel;
    /**
     * Result of a pickTextFile call that is still waiting for the picker. While it is non-null,
     * another pickTextFile gets the pick_busy error. It is reset to null when the picker cannot
     * start, and in onActivityResult before the reply is sent.
     */
    public MethodChannel.Result pendingPickResult;

    /** Routes one call by its method name; unknown names are answered as not implemented. */
    public static void handleMethodCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        // Shared empty fallbacks: set is used when no watched set is stored, and list when a list
        // argument is missing.
        Set set = EmptySet.INSTANCE;
        List list = EmptyList.INSTANCE;
        String method = call.method;
        // Each case matches on the name's hashCode and then confirms with equals. A different name
        // that shares a hash fails equals and gets notImplemented, as does any name that matches
        // no case.
        switch (method.hashCode()) {
            case -1939079041:
                // Replies with whatever MergedHelpers.drainPending returns for this activity.
                if (method.equals("drainPending")) {
                    result.success(MergedHelpers.drainPending(activity));
                    break;
                }
                result.notImplemented();
                break;
            case -1891050035:
                if (method.equals("drainRunCancel")) {
                    SharedPreferences prefs = activity.getSharedPreferences("neo_watch", Context.MODE_PRIVATE);
                    boolean cancelPending = false;
                    // Reads run_cancel_pending and clears it in the same step. Only the first call
                    // after the flag was set sees true; later calls get false until something sets
                    // the flag again.
                    if (prefs.getBoolean("run_cancel_pending", false)) {
                        prefs.edit().putBoolean("run_cancel_pending", false).apply();
                        cancelPending = true;
                    }
                    result.success(Boolean.valueOf(cancelPending));
                    break;
                }
                result.notImplemented();
                break;
            case -1660487654:
                if (method.equals("setBalance")) {
                    Integer seconds = (Integer) call.argument("seconds");
                    // A missing seconds argument becomes 0. Nothing is clamped here, so a negative
                    // value goes to MergedHelpers.setBalance as it is.
                    MergedHelpers.setBalance(activity, seconds != null ? seconds.intValue() : 0);
                    result.success(true);
                    break;
                }
                result.notImplemented();
                break;
            case -1467448438:
                if (method.equals("pickTextFile")) {
                    if (activity.pendingPickResult != null) {
                        // Only one picker at a time.
                        result.error("pick_busy", "\uc774\ubbf8 \uace0\ub974\ub294 \uc911\uc774\ub2e4", null);
                    } else {
                        // The result is stored before the picker starts so that onActivityResult
                        // can answer it. This call is deliberately left unanswered here.
                        activity.pendingPickResult = result;
                        Intent pick = new Intent("android.intent.action.OPEN_DOCUMENT");
                        pick.addCategory("android.intent.category.OPENABLE");
                        pick.setType("*/*");
                        try {
                            // Request code 8301 is the value onActivityResult matches to recognise
                            // this picker round trip.
                            activity.startActivityForResult(pick, 8301);
                        } catch (ActivityNotFoundException e) {
                            // When no activity can handle the picker intent, the stored result is
                            // released so the next pickTextFile is not refused as busy.
                            activity.pendingPickResult = null;
                            result.error("no_picker", "\ud30c\uc77c \uace0\ub974\uae30 \ud654\uba74\uc774 \uc5c6\ub2e4", null);
                        }
                    }
                    break;
                }
                result.notImplemented();
                break;
            case -1288114522:
                if (method.equals("openOverlay")) {
                    // Opens the system screen for this package's draw-over-other-apps permission
                    // and replies null at once, without waiting for the user. hasOverlay reads the
                    // outcome afterwards.
                    Intent overlay = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                            Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(overlay);
                    result.success(null);
                } else {
                    result.notImplemented();
                }
                break;
            case -1219974323:
                if (method.equals("grantPass")) {
                    Integer seconds = (Integer) call.argument("seconds");
                    // Without a seconds argument, 300 is used, so a bare grantPass passes 300
                    // seconds to MergedHelpers.grantPass.
                    MergedHelpers.grantPass(activity, seconds != null ? seconds.intValue() : 300);
                    result.success(true);
                    break;
                }
                result.notImplemented();
                break;
            case -1047340523:
                if (method.equals("setBreakIntervalFromApp")) {
                    Integer minutes = (Integer) call.argument("minutes");
                    // Defaults to 5 when minutes is missing. The value is not checked against
                    // UsageWatcher.INTERVAL_OPTIONS at this point.
                    MergedHelpers.setBreakInterval(activity, minutes != null ? minutes.intValue() : 5);
                    result.success(true);
                    break;
                }
                result.notImplemented();
                break;
            case -991099707:
                if (method.equals("openAppInfo")) {
                    try {
                        // Any Throwable from building or starting this intent is caught and
                        // returned as the no_app_info error, carrying the throwable's message.
                        Intent appInfo = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(appInfo);
                        result.success(null);
                    } catch (Throwable th) {
                        result.error("no_app_info", th.getMessage(), null);
                    }
                } else {
                    result.notImplemented();
                }
                break;
            case -897610266:
                if (method.equals("snooze")) {
                    // Same call as grantPass but with a fixed 60 seconds; any arguments are
                    // ignored.
                    MergedHelpers.grantPass(activity, 60);
                    result.success(true);
                    break;
                }
                result.notImplemented();
                break;
            case -820288133:
                if (method.equals("setDailyCap")) {
                    Integer capArg = (Integer) call.argument("seconds");
                    int caps = capArg != null ? capArg.intValue() : 0;
                    // Negative caps are raised to 0, and a missing argument also gives 0. For
                    // example, seconds of -30 stores 0 in both WatchService.dailyCapSeconds and
                    // daily_cap_seconds.
                    if (caps < 0) {
                        caps = 0;
                    }
                    WatchService.dailyCapSeconds = caps;
                    SharedPreferences prefs = activity.getSharedPreferences("neo_watch", Context.MODE_PRIVATE);
                    prefs.edit().putInt("daily_cap_seconds", caps).apply();
                    result.success(true);
                    break;
                }
                result.notImplemented();
                break;
            case -629994437:
                if (method.equals("setMeasuringStartedAt")) {
                    // Read as Number because the Flutter standard codec delivers a whole number as
                    // Integer when it fits in 32 bits and as Long when it does not. Millisecond
                    // timestamps need the Long form.
                    Number startedArg = (Number) call.argument("startedAtMs");
                    long started = startedArg != null ? startedArg.longValue() : 0;
                    if (started < 0) {
                        started = 0;
                    }
                    WatchService.measuringStartedAt = started;
                    SessionTracker tracker = WatchService.sessionTracker;
                    // When WatchService.sessionTracker is null, only the static field and the
                    // preference get the new start time.
                    if (tracker != null) {
                        // The tracker's lastDismissedAt is moved to the same start time, so the
                        // tracker and the stored start agree.
                        tracker.lastDismissedAt = started;
                    }
                    SharedPreferences prefs = activity.getSharedPreferences("neo_watch", Context.MODE_PRIVATE);
                    prefs.edit().putLong("measuring_started_at", started).apply();
                    result.success(true);
                    break;
                }
                result.notImplemented();
                break;
            case -261152985:
                if (method.equals("usageBetween")) {
                    Number fromArg = (Number) call.argument("fromMs");
                    long fromMs = fromArg != null ? fromArg.longValue() : 0;
                    Number toArg = (Number) call.argument("toMs");
                    long toMs = toArg != null ? toArg.longValue() : 0;
                    // usagestats is the name of the platform's UsageStatsManager service.
                    UsageStatsManager usm = (UsageStatsManager) activity.getSystemService("usagestats");
                    SharedPreferences prefs = activity.getSharedPreferences("neo_watch", Context.MODE_PRIVATE);
                    // The watched set comes from the preferences written by setWatched, not from
                    // WatchService.watchedPackages. It falls back to the empty set when nothing is
                    // stored.
                    Set<String> stored = prefs.getStringSet("watched", set);
                    Set watched = stored != null ? stored : set;
                    Handler ui = new Handler(Looper.getMainLooper());
                    // The query runs on a new thread. RangeUsageTask is given the main-looper
                    // Handler and the result, and this branch returns without replying.
                    new Thread(new RangeUsageTask(ui, result, usm, watched, fromMs, toMs)).start();
                    break;
                }
                result.notImplemented();
                break;
            case -195337492:
                if (method.equals("setWatched")) {
                    List pkgsArg = (List) call.argument("packages");
                    List pkgs = pkgsArg != null ? pkgsArg : list;
                    // Turning the list into a set drops duplicate package names. The same set
                    // object then goes to WatchService.watchedPackages, to the tracker's
                    // gatePackages and to the preferences.
                    Set<String> s = CollectionsKt.toSet(pkgs);
                    WatchService.watchedPackages = s;
                    SessionTracker tracker = WatchService.sessionTracker;
                    if (tracker != null) {
                        tracker.gatePackages = s;
                    }
                    SharedPreferences prefs = activity.getSharedPreferences("neo_watch", Context.MODE_PRIVATE);
                    prefs.edit().putStringSet("watched", s).apply();
                    result.success(true);
                    break;
                }
                result.notImplemented();
                break;
            case 3540994:
                if (method.equals("stop")) {
                    Intent svc = new Intent(activity, WatchService.class);
                    // Stops WatchService; the reply is true whether or not the service was
                    // running.
                    activity.stopService(svc);
                    result.success(true);
                    break;
                }
                result.notImplemented();
                break;
            case 109757538:
                if (method.equals("start")) {
                    Intent svc = new Intent(activity, WatchService.class);
                    // startForegroundService exists only from API 26 on.
                    activity.startForegroundService(svc);
                    result.success(true);
                    break;
                }
                result.notImplemented();
                break;
            case 131566375:
                if (method.equals("hasUsage")) {
                    AppOpsManager appOps = (AppOpsManager) activity.getSystemService("appops");
                    int op;
                    // From API 29 unsafeCheckOpNoThrow is called, and before that checkOpNoThrow.
                    // Both return the current mode instead of throwing.
                    if (Build.VERSION.SDK_INT >= 29) {
                        op = appOps.unsafeCheckOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), activity.getPackageName());
                    } else {
                        op = appOps.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), activity.getPackageName());
                    }
                    // Only MODE_ALLOWED counts as granted; MODE_DEFAULT and the others read as not
                    // granted.
                    boolean granted = op == AppOpsManager.MODE_ALLOWED;
                    result.success(Boolean.valueOf(granted));
                    break;
                }
                result.notImplemented();
                break;
            case 241060875:
                if (method.equals("setGolden")) {
                    Integer startArg = (Integer) call.argument("startMinute");
                    // A missing bound becomes -1. Both minutes are saved as given, with no range
                    // check and no check that start comes before end.
                    int startMinute = startArg != null ? startArg.intValue() : -1;
                    Integer endArg = (Integer) call.argument("endMinute");
                    int endMinute = endArg != null ? endArg.intValue() : -1;
                    WatchService.goldenStartMinute = startMinute;
                    WatchService.goldenEndMinute = endMinute;
                    SharedPreferences prefs = activity.getSharedPreferences("neo_watch", Context.MODE_PRIVATE);
                    prefs.edit().putInt("golden_start_minute", startMinute).putInt("golden_end_minute", endMinute).apply();
                    result.success(true);
                    break;
                }
                result.notImplemented();
                break;
            case 667366116:
                if (method.equals("breakInterval")) {
                    SharedPreferences prefs = activity.getSharedPreferences("neo_watch", Context.MODE_PRIVATE);
                    // Defaults to 5 when nothing is stored. If the stored value is not in
                    // UsageWatcher.INTERVAL_OPTIONS, the reply is 5 while the preference keeps the
                    // other value.
                    int interval = prefs.getInt("break_interval_minutes", 5);
                    // A stored value outside the allowed set falls back to 5.
                    int valid = ArraysKt.contains(UsageWatcher.INTERVAL_OPTIONS, interval) ? interval : 5;
                    result.success(Integer.valueOf(valid));
                    break;
                }
                result.notImplemented();
                break;
            case 878258730:
                if (method.equals("drainPendingOpens")) {
                    result.success(MergedHelpers.drainPendingOpens(activity));
                    break;
                }
                result.notImplemented();
                break;
            case 882415539:
                if (method.equals("usageHistory")) {
                    Integer daysArg = (Integer) call.argument("days");
                    // Defaults to 7 days when days is missing. As with usageBetween, the watched
                    // set is read from preferences and DayUsageTask runs on its own thread; this
                    // branch sends no reply.
                    int days = daysArg != null ? daysArg.intValue() : 7;
                    UsageStatsManager usm = (UsageStatsManager) activity.getSystemService("usagestats");
                    SharedPreferences prefs = activity.getSharedPreferences("neo_watch", Context.MODE_PRIVATE);
                    Set<String> stored = prefs.getStringSet("watched", set);
                    Set watched = stored != null ? stored : set;
                    Handler ui = new Handler(Looper.getMainLooper());
                    new Thread(new DayUsageTask(ui, result, usm, watched, days)).start();
                    break;
                }
                result.notImplemented();
                break;
            case 941099094:
                if (method.equals("hasOverlay")) {
                    // Reports whether this app may draw over other apps, the permission whose
                    // screen openOverlay opens.
                    boolean canDraw = Settings.canDrawOverlays(activity);
                    result.success(Boolean.valueOf(canDraw));
                } else {
                    result.notImplemented();
                }
                break;
            case 964857633:
                if (method.equals("dailyCoverage")) {
                    result.success(MergedHelpers.storedCoverage(activity));
                    break;
                }
                result.notImplemented();
                break;
            case 965671738:
                if (method.equals("setActivityRun")) {
                    String nameArg = (String) call.argument("name");
                    String nm = nameArg != null ? nameArg : "";
                    Integer earnArg = (Integer) call.argument("earnMinutes");
                    int earn = earnArg != null ? earnArg.intValue() : 0;
                    Number endsArg = (Number) call.argument("endsAtMs");
                    long endsAt = endsArg != null ? endsArg.longValue() : 0;
                    // A run needs both a reward and an end time; otherwise it is cleared.
                    boolean valid = earn > 0 && endsAt > 0;
                    // When the run is not valid the name is emptied, and the next two lines test
                    // the name's length, so earn minutes and end time become 0 as well. For
                    // example, earnMinutes 20 without endsAtMs stores no name, 0 and 0. A valid
                    // reward and end time given with a blank name are zeroed the same way.
                    WatchService.runActivity = valid ? nm : "";
                    WatchService.runEarnMinutes = WatchService.runActivity.length() == 0 ? 0 : earn;
                    WatchService.runEndsAtMs = WatchService.runActivity.length() == 0 ? 0 : endsAt;
                    SharedPreferences prefs = activity.getSharedPreferences("neo_watch", Context.MODE_PRIVATE);
                    // All three run values go through one editor, so they are applied together.
                    prefs.edit().putString("run_name", WatchService.runActivity).putInt("run_earn_minutes", WatchService.runEarnMinutes).putLong("run_ends_at", WatchService.runEndsAtMs).apply();
                    result.success(true);
                    break;
                }
                result.notImplemented();
                break;
            case 1166265334:
                if (method.equals("setEmergencyLeft")) {
                    Integer leftArg = (Integer) call.argument("left");
                    int left = leftArg != null ? leftArg.intValue() : 0;
                    // Negative counts are raised to 0; a missing argument also gives 0.
                    if (left < 0) {
                        left = 0;
                    }
                    WatchService.emergencyLeft = left;
                    SharedPreferences prefs = activity.getSharedPreferences("neo_watch", Context.MODE_PRIVATE);
                    prefs.edit().putInt("emergency_left", left).apply();
                    result.success(true);
                    break;
                }
                result.notImplemented();
                break;
            case 1180899162:
                if (method.equals("setEarnRate")) {
                    Integer percentArg = (Integer) call.argument("percent");
                    // A missing percent defaults to 50. The value is then passed to
                    // WidgetHelper.clampInt with bounds 1 and 100, and that return value is stored
                    // in both places.
                    int percent = percentArg != null ? percentArg.intValue() : 50;
                    int coerced = WidgetHelper.clampInt(percent, 1, 100);
                    WatchService.earnRatePercent = coerced;
                    SharedPreferences prefs = activity.getSharedPreferences("neo_watch", Context.MODE_PRIVATE);
                    prefs.edit().putInt("earn_rate_percent", coerced).apply();
                    result.success(true);
                    break;
                }
                result.notImplemented();
                break;
            case 1296311158:
                if (method.equals("scheduleDayRollover")) {
                    WidgetHelper.scheduleDayRollover(activity);
                    result.success(true);
                } else {
                    result.notImplemented();
                }
                break;
            case 1345089584:
                if (method.equals("listApps")) {
                    Handler ui = new Handler(Looper.getMainLooper());
                    // UsageQueryTask gets the activity itself, not a UsageStatsManager or the
                    // watched set, and runs on a new thread. This branch does not reply.
                    new Thread(new UsageQueryTask(ui, result, activity)).start();
                    break;
                }
                result.notImplemented();
                break;
            case 1405247915:
                if (method.equals("setTodos")) {
                    List todosArg = (List) call.argument("todos");
                    List<Map> entries = todosArg != null ? todosArg : list;
                    List<Pair> todos = new ArrayList<Pair>();
                    // Each entry is read as a map. It is kept only if name is a non-empty String
                    // and minutes is a Number whose intValue is above 0. For example, name Read
                    // with minutes 30.5 is kept as 30, while minutes 0 or a missing name drops the
                    // entry.
                    for (Map e : entries) {
                        Object nameObj = e.get("name");
                        String name = nameObj instanceof String ? (String) nameObj : null;
                        Pair t = null;
                        if (name != null) {
                            Object minObj = e.get("minutes");
                            Number minNum = minObj instanceof Number ? (Number) minObj : null;
                            if (minNum != null) {
                                int minutes = minNum.intValue();
                                if (name.length() != 0 && minutes > 0) {
                                    t = new Pair(name, Integer.valueOf(minutes));
                                }
                            }
                        }
                        if (t != null) {
                            todos.add(t);
                        }
                    }
                    WatchService.todos = todos;
                    WatchService.todosLoaded = true;
                    SharedPreferences prefs = activity.getSharedPreferences("neo_watch", Context.MODE_PRIVATE);
                    // Entries are joined with the record separator character.
                    String todosEncoded = CollectionsKt.joinToString(todos, "\u001e", "", "", -1, "...", new EventSource(3));
                    prefs.edit().putString("today_todos", todosEncoded).apply();
                    // Widgets are refreshed after the preference write has been queued, so they
                    // can read the new today_todos string.
                    WidgetHelper.updateAllWidgets(activity);
                    result.success(true);
                    break;
                }
                result.notImplemented();
                break;
            case 1531518799:
                if (method.equals("takeLaunchRoute")) {
                    // Replies with the stored route, which is null if none arrived, and then
                    // clears it so a second call gets null.
                    result.success(activity.launchRoute);
                    activity.launchRoute = null;
                } else {
                    result.notImplemented();
                }
                break;
            case 1537066359:
                if (method.equals("openUsage")) {
                    // Try the app-specific usage access screen first, then the generic one.
                    Intent[] candidates = {
                        new Intent("android.settings.USAGE_ACCESS_SETTINGS", Uri.parse("package:" + activity.getPackageName())),
                        new Intent("android.settings.USAGE_ACCESS_SETTINGS")
                    };
                    // The candidates are tried in order, and the loop stops at the first that
                    // starts. Only ActivityNotFoundException moves on to the next one. If neither
                    // starts, the reply is the no_usage_settings error.
                    List<Intent> intents = CollectionsKt.listOf(candidates);
                    boolean launched = false;
                    if (!intents.isEmpty()) {
                        Iterator it = intents.iterator();
                        while (it.hasNext()) {
                            Intent intent = (Intent) it.next();
                            try {
                                activity.startActivity(intent);
                                launched = true;
                                break;
                            } catch (ActivityNotFoundException e) {
                                continue;
                            }
                        }
                    }
                    if (launched) {
                        result.success(null);
                    } else {
                        result.error("no_usage_settings", "usage access settings screen missing", null);
                    }
                } else {
                    result.notImplemented();
                }
                break;
            case 1538175304:
                if (method.equals("setActivityCatalog")) {
                    List namesArg = (List) call.argument("names");
                    List<String> names = namesArg != null ? namesArg : list;
                    // The catalog is saved in the neo_widgets preferences, not neo_watch, and no
                    // WatchService field is changed.
                    SharedPreferences prefs = activity.getSharedPreferences("neo_widgets", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    List<String> filtered = new ArrayList<String>();
                    for (String n : names) {
                        if (n.length() > 0) filtered.add(n);
                    }
                    // Names are joined with the unit separator character.
                    edit.putString("catalog", CollectionsKt.joinToString(filtered, "\u001f", "", "", -1, "...", null)).apply();
                    WidgetHelper.updateAllWidgets(activity);
                    result.success(true);
                    break;
                }
                result.notImplemented();
                break;
            case 1854594301:
                if (method.equals("installedFromStore")) {
                    boolean ok = false;
                    try {
                        PackageManager pm = activity.getPackageManager();
                        int sdk = Build.VERSION.SDK_INT;
                        String installer;
                        // From API 30 the installer comes from getInstallSourceInfo, and before
                        // that from getInstallerPackageName.
                        if (sdk >= 30) {
                            installer = pm.getInstallSourceInfo(activity.getPackageName()).getInstallingPackageName();
                        } else {
                            installer = pm.getInstallerPackageName(activity.getPackageName());
                        }
                        // The installer is only checked from API 35 on.
                        boolean checkInstaller = sdk >= 35;
                        // Below API 35, ok becomes true whatever the installer is. From API 35 on,
                        // only the installer name compared here gives true. Any Throwable leaves
                        // ok false and is not passed to the caller.
                        if (Intrinsics.areEqual(installer, "com.android.vending") || !checkInstaller) {
                            ok = true;
                        }
                    } catch (Throwable th) {
                    }
                    result.success(ok);
                    break;
                }
                result.notImplemented();
                break;
            case 1921033900:
                if (method.equals("setDayStartHour")) {
                    Integer hourArg = (Integer) call.argument("hour");
                    int hour = hourArg != null ? hourArg.intValue() : 0;
                    // The stored hour is what WidgetHelper.clampInt returns for bounds 0 and 23.
                    // Unlike the other setters, this one replies null instead of true.
                    WatchService.dayStartHour = WidgetHelper.clampInt(hour, 0, 23);
                    SharedPreferences prefs = activity.getSharedPreferences("neo_watch", Context.MODE_PRIVATE);
                    prefs.edit().putInt("day_start_hour", WatchService.dayStartHour).apply();
                    result.success(null);
                    break;
                }
                result.notImplemented();
                break;
            case 1970065240:
                if (method.equals("setGateSurfaceStrip")) {
                    Boolean stripArg = (Boolean) call.argument("strip");
                    boolean strip = stripArg != null ? stripArg.booleanValue() : false;
                    // Like setWatched, the value is copied to the tracker when one exists and
                    // saved under gate_surface_strip.
                    WatchService.gateSurfaceStrip = strip;
                    SessionTracker tracker = WatchService.sessionTracker;
                    if (tracker != null) {
                        tracker.gateStripped = strip;
                    }
                    SharedPreferences prefs = activity.getSharedPreferences("neo_watch", Context.MODE_PRIVATE);
                    prefs.edit().putBoolean("gate_surface_strip", strip).apply();
                    result.success(true);
                    break;
                }
                result.notImplemented();
                break;
            case 1984570808:
                if (method.equals("setFire")) {
                    Integer chainArg = (Integer) call.argument("chainMinutes");
                    int chain = chainArg != null ? chainArg.intValue() : 0;
                    Number untilArg = (Number) call.argument("chainUntilMs");
                    long until = untilArg != null ? untilArg.longValue() : 0;
                    // Negative chain minutes and negative end times are each raised to 0
                    // separately; a missing value is also 0.
                    if (chain < 0) {
                        chain = 0;
                    }
                    WatchService.fireChainMinutes = chain;
                    if (until < 0) {
                        until = 0;
                    }
                    WatchService.fireChainUntilMs = until;
                    SharedPreferences prefs = activity.getSharedPreferences("neo_watch", Context.MODE_PRIVATE);
                    prefs.edit().putInt("fire_chain_minutes", WatchService.fireChainMinutes).putLong("fire_chain_until_ms", WatchService.fireChainUntilMs).apply();
                    result.success(true);
                    break;
                }
                result.notImplemented();
                break;
            case 2039817991:
                if (method.equals("elapsedRealtime")) {
                    // elapsedRealtime counts milliseconds since boot, including deep sleep, so
                    // changes to the wall clock do not affect it.
                    result.success(Long.valueOf(SystemClock.elapsedRealtime()));
                } else {
                    result.notImplemented();
                }
                break;
            default:
                // Any name that matches no case is answered as not implemented.
                result.notImplemented();
                break;
        }
    }

    /** Registers the app's channels on the main engine: neo/watch, neo/install and neo/events. */
    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        // super runs first, so the engine's default setup, including plugin registration, is done
        // before the app's channels are added.
        super.configureFlutterEngine(flutterEngine);
        // Keeping the neo/watch channel in routeChannel lets onNewIntent push routes to Dart. The
        // neo/install channel gets a handler built with 1 instead of 0.
        routeChannel = new MethodChannel(flutterEngine.getDartExecutor(), "neo/watch");
        routeChannel.setMethodCallHandler(new MethodCallHandler(this, 0));
        new MethodChannel(flutterEngine.getDartExecutor(), "neo/install").setMethodCallHandler(new MethodCallHandler(this, 1));
        // UsageWatcher.INSTANCE is the only stream handler set on neo/events.
        new EventChannel(flutterEngine.getDartExecutor(), "neo/events").setStreamHandler(UsageWatcher.INSTANCE);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes pass through super and are otherwise ignored here.
        if (requestCode == 8301) {
            MethodChannel.Result pending = pendingPickResult;
            // A null pending result means no pickTextFile is waiting, so the picker's outcome is
            // dropped.
            if (pending != null) {
                // Cleared before replying or starting the reader, so a new pickTextFile may begin
                // while the previous file is still being read.
                pendingPickResult = null;
                // Any result code but RESULT_OK, or no data, counts as cancelled.
                Uri picked = (resultCode != RESULT_OK || data == null) ? null : data.getData();
                if (picked == null) {
                    pending.success(null);  // Cancelled: reply with null.
                    return;
                }
                Handler ui = new Handler(Looper.getMainLooper());
                // UriReaderTask holds the pending result and the picked Uri and runs on a new
                // thread; no reply is sent from here.
                new Thread(new UriReaderTask(ui, pending, this, picked)).start();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The route is read before super.onCreate, which sets up the engine and its channels, so
        // launchRoute is already filled when Dart can ask for it.
        Intent intent = getIntent();
        launchRoute = intent != null ? intent.getStringExtra("neo_route") : null;
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent.
        setIntent(intent);
        String route = intent.getStringExtra("neo_route");
        // When the channel exists, the route is sent as a route call with no reply callback, and
        // launchRoute is left as it was.
        if (route != null) {
            MethodChannel channel = routeChannel;
            if (channel != null) {
                channel.invokeMethod("route", route, null);
            } else {
                // No channel yet: keep the route until takeLaunchRoute asks for it.
                launchRoute = route;
            }
        }
    }
}
