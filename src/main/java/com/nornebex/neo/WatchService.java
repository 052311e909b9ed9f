/*
 * onCreate loads the stored settings into the statics, seeds a SessionTracker from them, goes
 * foreground and starts a worker HandlerThread that gets a WatchCommand and a PollTask; onDestroy
 * undoes this in reverse. Each tick finds the front watched app from usage events, moves the
 * tracker's window and repeat tracker, evaluates, and applies the TickOut. Closed sessions go to
 * the pending_sessions queue and the event listener, counted opens to today_opens and
 * pending_opens, and overlay changes are posted to the main handler. The statics are volatile so
 * values written on one thread are seen on others.
 */
package com.nornebex.neo;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.media.session.MergedHelpers;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import app.usage.BottomPanel;
import app.usage.ClosedSession;
import app.usage.CoverageStore;
import app.usage.EdgeBorder;
import app.usage.ForegroundEvent;
import app.usage.GoneEvent;
import app.usage.OpenSession;
import app.usage.OverlayAttachPoller;
import app.usage.OverlayRefresher;
import app.usage.OverlayUtil;
import app.usage.PollTask;
import app.usage.RawEvent;
import app.usage.ReplaceMode;
import app.usage.ScreenOffReceiver;
import app.usage.SessionTracker;
import app.usage.SessionWindow;
import app.usage.ShowMode;
import app.usage.TickIn;
import app.usage.TickOut;
import app.usage.TopPanel;
import app.usage.TouchCallback;
import app.usage.TouchOverlayView;
import app.usage.UsageWatcher;
import app.usage.Visible;
import app.usage.WatchCommand;
import app.usage.WatchTask;
import app.usage.WidgetRenderer;

import common.WatchEvent;
import coroutine.EventSource;
import flutter.overlay.window.flutter_overlay_window.OverlayService;
import overlay.OverlayState;
import widget.WidgetHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.EmptyList;
import kotlin.collections.EmptySet;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Foreground service that times the watched apps: every 700 ms on its worker thread it reads the
 * foreground app, runs the SessionTracker and acts on its TickOut (sessions, opens, balance,
 * overlays, coverage). The statics hold the settings and the live values that the channels read.
 */
public final class WatchService extends Service {
    /**
     * Set to true only at the end of onCreate and to false as the first step of onDestroy.
     */
    public static volatile boolean running;
    /**
     * Replaced on each onCreate and nulled in onDestroy; tick and the MergedHelpers setters do
     * nothing to the tracker while it is null.
     */
    public static volatile SessionTracker sessionTracker;
    /**
     * recordSession invokes it with each session map after queuing it; null means nobody is
     * listening.
     */
    public static volatile Function1 eventListener;
    /**
     * startOverlay sets this for mode "exit" and pendingBreakAck for mode "break"; onDestroy
     * clears both.
     */
    public static volatile Function0 pendingExitAck;
    public static volatile Function0 pendingBreakAck;

    /**
     * loadSettings assigns a new set here; the tracker keeps the set it was given in onCreate.
     */
    public static volatile Set watchedPackages = EmptySet.INSTANCE;
    public static volatile List todos = EmptyList.INSTANCE;
    public static volatile boolean todosLoaded;
    /**
     * Mirrors the tracker's remaining seconds; tick writes it back to balance_seconds only on
     * ticks that spent balance.
     */
    public static volatile int balanceSeconds;
    public static volatile int dailyCapSeconds;
    public static volatile long measuringStartedAt;
    public static volatile int goldenStartMinute = -1;
    public static volatile int goldenEndMinute = -1;
    public static volatile int emergencyLeft;
    public static volatile int earnRatePercent = 50;
    /**
     * tick moves the wall clock back by this many hours before taking the day key, so with 4 a
     * moment at 03:30 still counts for the previous date.
     */
    public static volatile int dayStartHour;
    public static volatile boolean gateSurfaceStrip;
    public static volatile int fireChainMinutes;
    public static volatile long fireChainUntilMs;
    public static volatile String runActivity = "";
    public static volatile int runEarnMinutes;
    public static volatile long runEndsAtMs;
    public static volatile int breakIntervalMinutes = 5;

    /**
     * Empty means no overlay mode; tick clears it on any poll where no overlay is shown or held,
     * and startOverlay reads it to pick the layout.
     */
    public static volatile String mode = "";
    public static volatile String foregroundPkg;
    public static volatile int remainingSeconds;
    /**
     * Seconds of balance spent in the current or just-left watched stretch, kept for the exit
     * report.
     */
    public static volatile int justUsedSeconds;
    public static volatile int lowModalThresholdSeconds;
    public static volatile boolean gateShowing;
    public static volatile int breakElapsedMinutes;
    public static volatile int breakElapsedSeconds;
    public static volatile int todayOpens;

    public SharedPreferences prefs;
    public Handler workerHandler;
    public final CoverageStore coverageLog = new CoverageStore(this);
    /**
     * tick clears it when it posts a ShowMode overlay; a ReplaceMode leaves it as it is.
     */
    public volatile boolean gateReady = true;
    public volatile boolean overlayShown;
    /**
     * Elapsed-realtime deadline: until then tick counts the overlay as up even if overlayShown is
     * still false.
     */
    public volatile long gateHoldUntil;
    /**
     * Zero means no tick has run yet, so the first gap passed to the tracker is 0.
     */
    public long lastTickAt;
    /**
     * Wall-clock end of the last usage-event query; zero makes the first query reach 3 hours back.
     */
    public long eventsReadUntil;
    public boolean lastWatched;
    public String opensDay;
    /**
     * Per package, the activity class names that were resumed and not yet paused or stopped.
     */
    public final Map<String, Set<String>> visibleActivities = new LinkedHashMap<>();
    /**
     * Per package, the timestamp of its latest resume event, read together with the visible sets.
     */
    public final Map<String, Long> resumedAt = new HashMap<>();
    public HandlerThread worker;
    public ScreenOffReceiver screenOffReceiver;
    public TouchOverlayView touchView;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("neo_watch", Context.MODE_PRIVATE);
        // Settings are loaded before the tracker is built, so the tracker starts from the stored
        // balance, interval, strip flag and dismissal time.
        loadSettings(prefs);
        SessionTracker tracker = new SessionTracker(new EventSource(0));
        tracker.gatePackages = watchedPackages;
        tracker.remainingSeconds = balanceSeconds;
        tracker.breakMinutes = breakIntervalMinutes;
        tracker.gateStripped = gateSurfaceStrip;
        tracker.lastDismissedAt = measuringStartedAt;
        // Published before any work is posted, so the first tick already finds a tracker.
        sessionTracker = tracker;
        NotificationManager notifications = getSystemService(NotificationManager.class);
        // The channel has to exist before startForeground posts a notification on it.
        notifications.createNotificationChannel(new NotificationChannel("neo_watch", "neo", NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, "neo_watch")
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm).setContentTitle("neo").build());
        worker = new HandlerThread("neo-watch");
        worker.start();
        workerHandler = new Handler(worker.getLooper());
        screenOffReceiver = new ScreenOffReceiver(new TouchCallback(3, this));
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        try {
            // A window that only watches touches outside itself: any touch counts as presence.
            touchView = new TouchOverlayView(new OverlayState(new TouchCallback(1, this)), this);
            // Adding the view can throw, for example without overlay permission; the failure is
            // only logged and touchView stays null, which onDestroy checks.
            getSystemService(WindowManager.class).addView(touchView, new WindowManager.LayoutParams(1, 1,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT));
        } catch (Throwable e) {
            Log.w("NEO", "touch overlay not added", e);
            touchView = null;
        }
        running = true;
        // Both posts go to the same looper, so the WatchCommand runs before the first PollTask.
        workerHandler.post(new WatchCommand(this, 1));
        workerHandler.post(new PollTask(this));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is ignored; the system may recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // Pending polls are dropped first so no tick runs during teardown; the WatchCommand then
        // runs on the calling thread.
        workerHandler.removeCallbacksAndMessages(null);
        new WatchCommand(this, 2).run();
        worker.quitSafely();
        unregisterReceiver(screenOffReceiver);
        if (touchView != null) {
            getSystemService(WindowManager.class).removeView(touchView);
        }
        stopOverlay();
        // With the tracker gone, tick and the static helpers stop touching tracker state.
        sessionTracker = null;
        pendingExitAck = null;
        pendingBreakAck = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Reads the settings that the app stored in the neo_watch preferences. */
    public static void loadSettings(SharedPreferences p) {
        // Every key falls back to the same default its field starts with, so a missing key
        // restores the initial value.
        watchedPackages = new LinkedHashSet<>(p.getStringSet("watched", EmptySet.INSTANCE));
        balanceSeconds = p.getInt("balance_seconds", 0);
        dailyCapSeconds = p.getInt("daily_cap_seconds", 0);
        measuringStartedAt = p.getLong("measuring_started_at", 0L);
        goldenStartMinute = p.getInt("golden_start_minute", -1);
        goldenEndMinute = p.getInt("golden_end_minute", -1);
        emergencyLeft = p.getInt("emergency_left", 0);
        earnRatePercent = p.getInt("earn_rate_percent", 50);
        dayStartHour = p.getInt("day_start_hour", 0);
        gateSurfaceStrip = p.getBoolean("gate_surface_strip", false);
        fireChainMinutes = p.getInt("fire_chain_minutes", 0);
        fireChainUntilMs = p.getLong("fire_chain_until_ms", 0L);
        runActivity = p.getString("run_name", "");
        runEarnMinutes = p.getInt("run_earn_minutes", 0);
        runEndsAtMs = p.getLong("run_ends_at", 0L);
        breakIntervalMinutes = p.getInt("break_interval_minutes", 5);
        String stored = p.getString("today_todos", null);
        if (stored != null) {
            // Records as EventSource(3) writes them: "name\u001fminutes", joined by \u001e.
            ArrayList list = new ArrayList();
            for (String record : stored.split("\u001e")) {
                // The last separator splits name from minutes, so a record like name plus 30 gives
                // Pair(name, 30); a record with no separator or an empty name is skipped, and a
                // non-numeric minutes part makes Integer.valueOf throw out of loadSettings.
                int sep = record.lastIndexOf('\u001f');
                if (sep > 0) {
                    list.add(new Pair(record.substring(0, sep), Integer.valueOf(record.substring(sep + 1))));
                }
            }
            todos = list;
            todosLoaded = true;
        }
    }

    /** One poll: reads the foreground app, runs the tracker and acts on what it returns. */
    public static void tick(WatchService s) {
        SessionTracker tracker = sessionTracker;
        if (tracker == null) {
            return;
        }
        // Elapsed time drives the tracker and the window, which keeps them clear of wall-clock
        // changes; wall time is used for usage events and day keys.
        long now = SystemClock.elapsedRealtime();
        long wall = System.currentTimeMillis();
        AppOpsManager appOps = s.getSystemService(AppOpsManager.class);
        // Without usage access the front stays null, so the window is left alone this tick and
        // only evaluate runs.
        boolean canRead = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                s.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        boolean screenOn = s.getSystemService(PowerManager.class).isInteractive();
        boolean audio = s.getSystemService(AudioManager.class).isMusicActive();
        new WatchCommand(s, 5).run();
        boolean overlayUp = s.overlayShown || now < s.gateHoldUntil;
        if (!overlayUp) {
            // As the tracker forgets its state: no overlay runs, so no mode is up.
            mode = "";
        }
        SessionWindow window = tracker.window;
        WatchEvent front = canRead ? s.readForeground(wall) : null;
        if (front instanceof ForegroundEvent) {
            String pkg = ((ForegroundEvent) front).pkg;
            // A new front package closes the previous window's session and restarts the window at
            // this tick.
            if (!pkg.equals(window.key)) {
                s.recordSession(window.takeSession(), false);
                window.key = pkg;
                window.startTime = now;
            }
            window.lastTime = now;
            window.lastSeenAt = now;
        } else if (front instanceof GoneEvent) {
            // No watched app is visible: the open session is closed but the window keeps its key.
            s.recordSession(window.takeSession(), false);
            window.lastSeenAt = now;
        }
        // Normally about the poll interval, such as 700 ms; larger after the worker was delayed.
        long gap = s.lastTickAt == 0L ? 0L : now - s.lastTickAt;
        s.lastTickAt = now;
        TickOut out = tracker.evaluate(new TickIn(now, wall, screenOn, audio, overlayUp, canRead, gap));
        if (front instanceof ForegroundEvent) {
            // After evaluate, which compares the app's last sight before this tick (10-minute rule).
            String pkg = ((ForegroundEvent) front).pkg;
            OpenSession open = tracker.repeatTracker;
            // The update happens under the tracker's own lock, so a reader that locks it sees the
            // package and its times together.
            synchronized (open) {
                if (!pkg.equals(open.pkg)) {
                    open.pkg = pkg;
                    open.startedAtElapsed = now;
                }
                open.lastSeenAtElapsed = now;
            }
        }
        // closedIdle may be null, which recordSession ignores.
        s.recordSession(out.closedIdle, false);
        // Today's opens, of the day as dayStartHour starts it, kept with their day.
        String day = String.format(Locale.US, "%tF", wall - dayStartHour * 3600000L);
        if (!day.equals(s.opensDay)) {
            s.opensDay = day;
            // The count is restored from prefs only when they hold the same day, so a restart
            // keeps today's count and a new day starts at 0.
            todayOpens = day.equals(s.prefs.getString("today_opens_day", null)) ? s.prefs.getInt("today_opens", 0) : 0;
        }
        if (out.watchedForeground != null) {
            todayOpens++;
            s.prefs.edit().putString("today_opens_day", day).putInt("today_opens", todayOpens).apply();
            MergedHelpers.queue(s, "pending_opens",
                    MapsKt.mapOf(new Pair("pkg", out.watchedForeground), new Pair("atMs", wall)), false);
        }
        if (out.balanceDecremented > 0) {
            balanceSeconds = tracker.remainingSeconds;
            s.prefs.edit().putInt("balance_seconds", balanceSeconds).apply();
        }
        if (out.isWatched) {
            // On the first watched tick after an unwatched one the count restarts, e.g. 0 + 1;
            // later watched ticks keep adding what evaluate spent.
            justUsedSeconds = (s.lastWatched ? justUsedSeconds : 0) + out.balanceDecremented;
        } else if (s.lastWatched && justUsedSeconds > 0 && screenOn) {
            // Left a watched app that spent balance: the exit report comes up with its seconds, for 10 s.
            tracker.exitReportUntil = now + 10000L;
        } else if (now >= tracker.exitReportUntil) {
            // Reached when the report window has passed, or at once when the app was left with the
            // screen off or nothing spent.
            justUsedSeconds = 0;
        }
        s.lastWatched = out.isWatched;
        // Live tracker values copied into the statics that the channels read.
        remainingSeconds = tracker.remainingSeconds;
        lowModalThresholdSeconds = tracker.modalSeconds;
        breakElapsedSeconds = tracker.elapsedSeconds;
        breakElapsedMinutes = tracker.elapsedSeconds / 60;
        foregroundPkg = window.key;
        if (out.needIntervene != null) {
            Log.i("NEO", "gate up for " + out.needIntervene);
        }
        if (out.clearIntervene) {
            s.clearIntervene();
        }
        gateShowing = tracker.gateShowing;
        // ShowMode also clears gateReady before posting WatchTask 0; ReplaceMode posts WatchTask 1
        // only.
        if (out.overlay instanceof ShowMode) {
            mode = ((ShowMode) out.overlay).mode;
            s.gateReady = false;
            OverlayUtil.mainHandler.post(new WatchTask(0, s, ((ShowMode) out.overlay).pkg));
        } else if (out.overlay instanceof ReplaceMode) {
            mode = ((ReplaceMode) out.overlay).mode;
            OverlayUtil.mainHandler.post(new WatchTask(1, s, ((ReplaceMode) out.overlay).pkg));
        }
        if (out.pushRefresh) {
            OverlayUtil.mainHandler.post(new OverlayRefresher());
        }
        // Called every tick; keepCoverage itself limits saving to once a minute.
        s.keepCoverage(now);
    }

    /** The latest resumed watched app that still has a visible activity, from the usage events. */
    public WatchEvent readForeground(long wall) {
        // From the second call on, each query starts where the previous one ended.
        long from = eventsReadUntil == 0L ? wall - 3 * 3600000L : eventsReadUntil;
        UsageEvents events = getSystemService(UsageStatsManager.class).queryEvents(from, wall);
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.getNextEvent(event)) {
            RawEvent raw = new RawEvent(event.getEventType(), event.getTimeStamp(), event.getPackageName(),
                    String.valueOf(event.getClassName()));
            // Every event creates an empty set for its package, even an event that changes
            // nothing.
            Set<String> open = visibleActivities.computeIfAbsent(raw.pkg, k -> new LinkedHashSet<>());
            if (raw.kind == UsageEvents.Event.ACTIVITY_RESUMED) {
                open.add(raw.cls);
                resumedAt.put(raw.pkg, raw.atMs);
            } else if (raw.kind == UsageEvents.Event.ACTIVITY_PAUSED || raw.kind == UsageEvents.Event.ACTIVITY_STOPPED) {
                open.remove(raw.cls);
            }
        }
        eventsReadUntil = wall;
        ForegroundEvent front = UsageWatcher.latestWatchedVisible(new Visible(visibleActivities, resumedAt), watchedPackages);
        // No visible watched app yields a GoneEvent stamped with this wall time.
        return front != null ? front : new GoneEvent(wall);
    }

    /** Adds the time since the last look to each day's coverage, once a minute, and saves it. */
    public void keepCoverage(long now) {
        CoverageStore coverage = coverageLog;
        synchronized (coverage) {
            coverage.load();
            // Less than 60 s of elapsed time since the last save leaves the store unchanged,
            // though it was still loaded.
            if (coverage.lastTickAt != 0L && now - coverage.lastTickAt < 60000L) {
                return;
            }
            long wall = (Long) coverage.clock.invoke();
            // The per-day amounts that gapByDay returns for the span from lastSeenWall to now are
            // added to each day key.
            Map<String, Long> gaps = UsageWatcher.INSTANCE.gapByDay(coverage.coverage.keySet(), coverage.lastSeenWall, wall, coverage.zone);
            for (Map.Entry<String, Long> e : gaps.entrySet()) {
                Long before = (Long) coverage.coverage.get(e.getKey());
                coverage.coverage.put(e.getKey(), (before != null ? before : 0L) + e.getValue());
            }
            // The next span starts 5 minutes before this run: a run at 10:00 followed by one at
            // 10:01 counts from 09:55.
            coverage.lastSeenWall = wall - 300000L;
            coverage.lastTickAt = (Long) coverage.elapsed.invoke();
            coverage.dirty = true;
            coverage.save();
        }
    }

    /** Stores a closed session for drainPending and hands it to the neo/events listener. */
    public void recordSession(ClosedSession session, boolean flush) {
        if (session == null) {
            return;
        }
        // The current wall minus elapsed offset converts elapsed times to wall ms: wall 1,000,000
        // and elapsed 400,000 give 600,000, so an elapsed start of 390,000 becomes 990,000.
        long offset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        Map entry = MapsKt.mapOf(new Pair("pkg", session.pkg), new Pair("startMs", session.startedAtElapsed + offset),
                new Pair("endMs", session.lastSeenAtElapsed + offset));
        // flush makes queue commit at once instead of applying in the background.
        MergedHelpers.queue(this, "pending_sessions", entry, flush);
        Function1 listener = eventListener;
        if (listener != null) {
            listener.invoke(entry);
        }
    }

    /** Shows the overlay of the current mode, laid out as UsageWatcher.overlayFor picks. */
    public void startOverlay(String pkg) {
        MergedHelpers layout = UsageWatcher.overlayFor(mode);
        WidgetHelper.windowWidth = -1;
        // Height is 64 dp for TopPanel, 168 dp for BottomPanel and -1 otherwise; width is always
        // -1.
        WidgetHelper.windowHeight = layout instanceof TopPanel ? (int) WidgetRenderer.dpToPx(this, 64)
                : layout instanceof BottomPanel ? (int) WidgetRenderer.dpToPx(this, 168) : -1;
        WidgetHelper.windowGravity = layout instanceof TopPanel ? Gravity.TOP : layout instanceof BottomPanel ? Gravity.BOTTOM : Gravity.CENTER;
        WidgetHelper.setFlag(layout instanceof EdgeBorder ? "clickThrough" : "defaultFlag");
        if (mode.equals("exit")) {
            pendingExitAck = new TouchCallback(2, this);
        } else if (mode.equals("break")) {
            pendingBreakAck = new TouchCallback(0, this);
        }
        Log.i("NEO", "overlay " + mode + " over " + pkg + " as " + layout);
        // For the next 3 s tick treats the overlay as up, so mode is not cleared before the
        // service reports it shown.
        gateHoldUntil = SystemClock.elapsedRealtime() + 3000L;
        startService(new Intent(this, OverlayService.class));
        // The attach poller is posted only while OverlayUtil.attached is false, so repeated calls
        // do not stack pollers.
        if (!OverlayUtil.attached) {
            OverlayUtil.attached = true;
            OverlayUtil.mainHandler.post(new OverlayAttachPoller(this, 0));
        }
    }

    public void stopOverlay() {
        OverlayUtil.stopOverlay(this);
        // The flag drops at once; the 3 s hold from startOverlay can still keep tick treating the
        // overlay as up.
        overlayShown = false;
    }

    /** Takes the intervention down: no mode, no gate, no overlay. */
    public void clearIntervene() {
        // The statics clear at once on the calling thread; the rest of the teardown runs later
        // from the main handler.
        mode = "";
        gateShowing = false;
        OverlayUtil.mainHandler.post(new WatchCommand(this, 0));
    }
}
