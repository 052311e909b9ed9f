package android.support.v4.media.session;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Size;

import app.usage.LabelOrderComparator;
import app.usage.RangeUsageTask;
import app.usage.Row;
import app.usage.SessionEventKind;
import app.usage.SessionTracker;
import app.usage.UsageEvent;
import app.usage.UsageWatcher;
import app.usage.UsedTimeComparator;

import com.nornebex.neo.WatchService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers that the channels and the watch service share; also the base of the overlay layouts
 * (TopPanel, BottomPanel, EdgeBorder, NoPanel).
 */
public abstract class MergedHelpers {
    /** The sessions that WatchService recorded, once. */
    public static List drainPending(Context context) {
        return drain(context, "pending_sessions");
    }

    /** The opens of watched apps that WatchService counted, once. */
    public static List drainPendingOpens(Context context) {
        return drain(context, "pending_opens");
    }

    /** Appends one entry to the list stored under [key]; [now] writes it at once. */
    public static synchronized void queue(Context context, String key, Map entry, boolean now) {
        SharedPreferences prefs = context.getSharedPreferences("neo_watch", Context.MODE_PRIVATE);
        try {
            JSONArray list = new JSONArray(prefs.getString(key, "[]"));
            list.put(new JSONObject(entry));
            SharedPreferences.Editor edit = prefs.edit().putString(key, list.toString());
            if (now) {
                edit.commit();
            } else {
                edit.apply();
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized List drain(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("neo_watch", Context.MODE_PRIVATE);
        ArrayList out = new ArrayList();
        try {
            JSONArray list = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                LinkedHashMap entry = new LinkedHashMap();
                for (Iterator<String> it = item.keys(); it.hasNext(); ) {
                    String name = it.next();
                    Object value = item.get(name);
                    entry.put(name, value instanceof Number ? (Object) ((Number) value).longValue() : value);
                }
                out.add(entry);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs.edit().remove(key).apply();
        return out;
    }

    /** The balance in seconds, for WatchService and the live tracker, stored. */
    public static void setBalance(Context context, int seconds) {
        WatchService.balanceSeconds = seconds;
        WatchService.remainingSeconds = seconds;
        SessionTracker tracker = WatchService.sessionTracker;
        if (tracker != null) {
            tracker.remainingSeconds = seconds;
        }
        context.getSharedPreferences("neo_watch", Context.MODE_PRIVATE).edit().putInt("balance_seconds", seconds).apply();
    }

    /** A pass: no gate and no countdown for [seconds] from now. */
    public static void grantPass(Context context, int seconds) {
        SessionTracker tracker = WatchService.sessionTracker;
        if (tracker != null) {
            tracker.quietUntil = SystemClock.elapsedRealtime() + seconds * 1000L;
        }
    }

    /** The break interval; only a value of UsageWatcher.INTERVAL_OPTIONS is taken. */
    public static void setBreakInterval(Context context, int minutes) {
        if (!ArraysKt.contains(UsageWatcher.INTERVAL_OPTIONS, minutes)) {
            return;
        }
        WatchService.breakIntervalMinutes = minutes;
        SessionTracker tracker = WatchService.sessionTracker;
        if (tracker != null) {
            tracker.breakMinutes = minutes;
        }
        context.getSharedPreferences("neo_watch", Context.MODE_PRIVATE).edit().putInt("break_interval_minutes", minutes).apply();
    }

    /** The gate of the open app is passed, so its countdown starts. */
    public static void passGate() {
        SessionTracker tracker = WatchService.sessionTracker;
        if (tracker != null) {
            tracker.lastGate = tracker.window.key;
        }
    }

    /** The stored coverage, day key → ms, as CoverageStore saves it under "cov_" keys. */
    public static Map<String, Long> storedCoverage(Context context) {
        TreeMap<String, Long> coverage = new TreeMap<>();
        for (Map.Entry<String, ?> e : context.getSharedPreferences("neo_watch", Context.MODE_PRIVATE).getAll().entrySet()) {
            if (e.getKey().startsWith("cov_") && e.getValue() instanceof Long) {
                coverage.put(e.getKey().substring(4), (Long) e.getValue());
            }
        }
        return coverage;
    }

    /** Foreground ms of [pkgs] on each of the last [days] calendar days, oldest first. */
    public static LinkedHashMap<String, Long> usageByDay(UsageStatsManager manager, Set<String> pkgs, int days) {
        LinkedHashMap<String, Long> byDay = new LinkedHashMap<>();
        Calendar day = Calendar.getInstance();
        long now = day.getTimeInMillis();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DATE, 1 - days);
        for (int i = 0; i < days; i++) {
            long start = day.getTimeInMillis();
            String key = String.format(Locale.US, "%tF", day);
            day.add(Calendar.DATE, 1);
            byDay.put(key, RangeUsageTask.totalMs(manager, pkgs, start, Math.min(day.getTimeInMillis(), now)));
        }
        return byDay;
    }

    /**
     * The usage events between [start] and [end] that open or close a session, by time. A screen
     * that leaves the front pauses (a stop follows only once it is hidden), so a pause closes.
     */
    public static ArrayList readSessionEvents(UsageStatsManager manager, long start, long end) {
        ArrayList events = new ArrayList();
        UsageEvents query = manager.queryEvents(start, end);
        UsageEvents.Event event = new UsageEvents.Event();
        while (query.getNextEvent(event)) {
            SessionEventKind kind;
            switch (event.getEventType()) {
                case UsageEvents.Event.ACTIVITY_RESUMED:
                    kind = SessionEventKind.OPEN;
                    break;
                case UsageEvents.Event.ACTIVITY_PAUSED:
                    kind = SessionEventKind.CLOSE;
                    break;
                case UsageEvents.Event.SCREEN_NON_INTERACTIVE:
                    kind = SessionEventKind.SCREEN_OFF;
                    break;
                case UsageEvents.Event.DEVICE_SHUTDOWN:
                    kind = SessionEventKind.DEVICE_SHUTDOWN;
                    break;
                case UsageEvents.Event.DEVICE_STARTUP:
                    kind = SessionEventKind.DEVICE_STARTUP;
                    break;
                default:
                    continue;
            }
            events.add(new UsageEvent(event.getPackageName(), event.getTimeStamp(), kind));
        }
        Collections.sort(events, new UsedTimeComparator(1));
        return events;
    }

    /**
     * Sessions (package, start, end) built from the events: an open runs until its app leaves the
     * front (a close not followed within 2 s by another of its own screens opening), another app
     * opens, the screen goes off or the device stops; one still open ends at [end], or now (the
     * wall clock, as usageByDay reads it) if that is sooner.
     * Only sessions that overlap [start, end] are kept, unclipped.
     */
    public static ArrayList sessionsFrom(List events, long start, long end) {
        ArrayList sessions = new ArrayList();
        String openPkg = null;
        long openAt = 0L;
        long closedAt = -1L;
        for (Object item : events) {
            UsageEvent e = (UsageEvent) item;
            boolean sameApp = e.pkg.equals(openPkg);
            boolean ownScreen = sameApp && e.kind == SessionEventKind.OPEN && (closedAt < 0 || e.timeMs - closedAt <= 2000L);
            if (ownScreen || sameApp && e.kind == SessionEventKind.CLOSE) {
                closedAt = e.kind == SessionEventKind.CLOSE ? e.timeMs : -1L;
                continue;
            }
            if (openPkg != null && e.kind != SessionEventKind.CLOSE) {
                long endAt = closedAt >= 0 ? closedAt : e.timeMs;
                if (endAt > start && openAt < end) {
                    sessions.add(new Triple(openPkg, openAt, endAt));
                }
                openPkg = null;
            }
            if (e.kind == SessionEventKind.OPEN && openPkg == null) {
                openPkg = e.pkg;
                openAt = e.timeMs;
                closedAt = -1L;
            }
        }
        long endAt = closedAt >= 0 ? closedAt : Math.min(end, Calendar.getInstance().getTimeInMillis());
        if (openPkg != null && endAt > start && openAt < end) {
            sessions.add(new Triple(openPkg, openAt, endAt));
        }
        return sessions;
    }

    /** The bitmap scaled to [size]; unchanged without a size or when it already has it. */
    public static Bitmap scaledTo(Bitmap bitmap, Size size) {
        if (bitmap == null || size == null
                || (bitmap.getWidth() == size.getWidth() && bitmap.getHeight() == size.getHeight())) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, size.getWidth(), size.getHeight(), true);
    }

    /** The launchable apps with label, category and the last week's time used, most used first. */
    public static ArrayList loadEntries(Context context, long nowMs) {
        PackageManager pm = context.getPackageManager();
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        Map<String, UsageStats> used = manager.queryAndAggregateUsageStats(nowMs - 7 * 86400000L, nowMs);
        LinkedHashMap<String, Row> rows = new LinkedHashMap<>();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            ApplicationInfo app = info.activityInfo.applicationInfo;
            CharSequence category = ApplicationInfo.getCategoryTitle(context, app.category);
            rows.putIfAbsent(app.packageName, new Row(app.packageName, String.valueOf(app.loadLabel(pm)),
                    category == null ? "" : category.toString()));
        }
        ArrayList entries = new ArrayList();
        for (Row row : rows.values()) {
            UsageStats stats = used.get(row.pkg);
            entries.add(MapsKt.mapOf(new Pair("pkg", row.pkg), new Pair("label", row.label),
                    new Pair("category", row.category),
                    new Pair("usedMs", stats == null ? 0L : stats.getTotalTimeInForeground())));
        }
        Collections.sort(entries, new LabelOrderComparator(new UsedTimeComparator(0)));
        return entries;
    }
}
