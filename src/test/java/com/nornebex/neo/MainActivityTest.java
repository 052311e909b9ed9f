/*
 * Builds MainActivity under Robolectric and calls its "neo/watch" handler directly through
 * Reply.call, then checks the replies, the WatchService statics, the SessionTracker that setUp
 * installs as the live tracker, the "neo_watch" preferences and the intents the activity starts.
 * Usage reads are fed through ShadowUsageStatsManager events, and the text picker is driven by
 * answering the activity's started request. After each test an empty preferences file is loaded,
 * putting the settings statics back before the next test reads them.
 */
package com.nornebex.neo;

import static com.nornebex.neo.WatchService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.usage.UsageEvents.Event;
import android.app.usage.UsageStatsManager;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.*;
import android.support.v4.media.session.MergedHelpers;
import app.usage.*;
import coroutine.EventSource;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.*;
import kotlin.Pair;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import widget.WidgetHelper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private MethodChannel.MethodCallHandler h;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The handler registered for the "neo/watch" channel, called directly rather than from
        // Dart.
        h = activity.getFlutterEngine().getDartExecutor().methodHandler("neo/watch");
        prefs = activity.getSharedPreferences("neo_watch", 0);
        // A fresh tracker in the static slot lets tests see which calls reach the live tracker.
        sessionTracker = new SessionTracker(new EventSource(0));
    }

    @After
    public void resetStatics() {
        sessionTracker = null;
        // Loading a preferences file with nothing in it puts the setting statics back to their
        // defaults.
        loadSettings(activity.getSharedPreferences("empty", 0));
        todos = List.of();
        todosLoaded = false;
        remainingSeconds = 0;
    }

    @Test
    public void startRegistersChannelsAndHandsOverRoutes() {
        var c = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("neo_route", "/todo")).setup();
        var dart = c.get().getFlutterEngine().getDartExecutor();
        var watch = dart.methodHandler("neo/watch");
        // The events channel's stream handler is the UsageWatcher singleton itself.
        assertSame(UsageWatcher.INSTANCE, dart.streamHandler("neo/events"));
        // An install call with no path argument is refused with "no_path".
        assertEquals("no_path", Reply.call(dart.methodHandler("neo/install"), "install").errorCode);
        assertEquals("/todo", Reply.call(watch, "takeLaunchRoute").value);
        // The launch route is handed over once, then null.
        assertNull(Reply.call(watch, "takeLaunchRoute").value);
        List<String> pushed = new ArrayList<>();
        dart.dartSide = (channel, call, result) -> pushed.add(channel + " " + call.method + " " + call.arguments);
        // A later intent with a route is pushed to Dart as a "route" call; an intent without one
        // pushes nothing.
        c.newIntent(new Intent().putExtra("neo_route", "/stats"));
        c.newIntent(new Intent());
        assertEquals(List.of("neo/watch route /stats"), pushed);
        // Pushed routes do not become the launch route.
        assertNull(Reply.call(watch, "takeLaunchRoute").value);
        assertTrue(Reply.call(watch, "noSuchCall").notImplemented);
        // Still not implemented, so dispatch matches the whole name and not only its hash.
        assertTrue(Reply.call(watch, "tUop").notImplemented); // same hashCode as "stop"
    }

    /** The statics as set, then as read back. */
    private void assertSettings(String expected) {
        // The first pass checks the statics as the calls set them; loading the empty file and then
        // prefs makes the second pass check that each value was also written to prefs.
        for (int i = 0; i < 2; i++) {
            assertEquals(expected, balanceSeconds + " " + watchedPackages + " " + gateSurfaceStrip + " "
                    + measuringStartedAt + " " + breakIntervalMinutes + " " + goldenStartMinute + " " + goldenEndMinute
                    + " " + emergencyLeft + " " + earnRatePercent + " " + dailyCapSeconds + " " + fireChainMinutes
                    + " " + fireChainUntilMs + " " + dayStartHour);
            loadSettings(activity.getSharedPreferences("empty", 0));
            loadSettings(prefs);
        }
    }

    @Test
    public void settingsReachPrefsStaticsAndLiveTracker() {
        var t = sessionTracker;
        // setBalance answers true.
        assertEquals(true, Reply.call(h, "setBalance", "seconds", 900).value);
        Reply.call(h, "setWatched", "packages", List.of("a.b", "c.d"));
        Reply.call(h, "setGateSurfaceStrip", "strip", true);
        Reply.call(h, "setMeasuringStartedAt", "startedAtMs", 1234L);
        Reply.call(h, "setBreakIntervalFromApp", "minutes", 15);
        Reply.call(h, "setGolden", "startMinute", 60, "endMinute", 120);
        Reply.call(h, "setEmergencyLeft", "left", 2);
        Reply.call(h, "setEarnRate", "percent", 70);
        Reply.call(h, "setDailyCap", "seconds", 3600);
        Reply.call(h, "setFire", "chainMinutes", 3, "chainUntilMs", 99L);
        Reply.call(h, "setDayStartHour", "hour", 4);
        long now = SystemClock.elapsedRealtime();
        // Robolectric's SystemClock stands still unless advanced, so these exact sums hold.
        Reply.call(h, "grantPass", "seconds", 120);
        // A pass sets quietUntil to now plus its 120 s.
        assertEquals(now + 120000, t.quietUntil);
        Reply.call(h, "snooze");
        // snooze replaces the pass with now + 60 s, even though that is earlier.
        assertEquals(now + 60000, t.quietUntil);
        // The same calls reach the live tracker: balance, watched set, strip flag, measuring start
        // as lastDismissedAt, and break minutes.
        assertEquals(List.of(900, 900, Set.of("a.b", "c.d"), true, 1234L, 15), List.of(remainingSeconds,
                t.remainingSeconds, t.gatePackages, t.gateStripped, t.lastDismissedAt, t.breakMinutes));
        assertSettings("900 [a.b, c.d] true 1234 15 60 120 2 70 3600 3 99 4");
    }

    @Test
    public void settingsBoundOutOfRangeAndMissingValues() {
        // Each call here leaves out a value or sends one out of range; the expected line shows
        // what is stored: a missing balance is 0, a missing list empty, negatives 0, the golden
        // end -1 when only the start is sent, and the earn rate at least 1.
        Reply.call(h, "setBalance");
        Reply.call(h, "setWatched");
        Reply.call(h, "setMeasuringStartedAt", "startedAtMs", -5L);
        Reply.call(h, "setGolden", "startMinute", 90);
        Reply.call(h, "setEmergencyLeft", "left", -1);
        Reply.call(h, "setEarnRate", "percent", 0);
        Reply.call(h, "setDailyCap", "seconds", -60);
        Reply.call(h, "setFire", "chainMinutes", -3, "chainUntilMs", -9L);
        // An out-of-range hour is answered with null and stored as 23.
        assertNull(Reply.call(h, "setDayStartHour", "hour", 30).value);
        // Break minutes stay at the default 5.
        assertSettings("0 [] false 0 5 90 -1 0 1 0 0 0 23");
        Reply.call(h, "setEarnRate");
        // A missing percent falls back to 50.
        assertEquals(50, earnRatePercent);
        long now = SystemClock.elapsedRealtime();
        Reply.call(h, "grantPass");
        // A pass with no seconds lasts 300 s.
        assertEquals(now + 300000, sessionTracker.quietUntil);
    }

    @Test
    public void breakIntervalTakesOnlyOfferedValues() {
        // With nothing stored the interval is 5.
        assertEquals(5, Reply.call(h, "breakInterval").value);
        Reply.call(h, "setBreakIntervalFromApp", "minutes", 30);
        Reply.call(h, "setBreakIntervalFromApp", "minutes", 7);
        // 30 is taken; 7 is refused and the tracker keeps 30.
        assertEquals(30, sessionTracker.breakMinutes);
        assertEquals(30, Reply.call(h, "breakInterval").value);
        prefs.edit().putInt("break_interval_minutes", 7).commit();
        // A 7 written straight to prefs is read back as 5, so reading checks the value too.
        assertEquals(5, Reply.call(h, "breakInterval").value);
    }

    @Test
    public void todosAndCatalogAreStoredForTheirReaders() {
        // Only entries with a non-empty string name and a positive numeric minutes survive, and
        // 2.9 truncates to 2; the empty name, zero minutes, numeric name and string minutes are
        // dropped.
        Reply.call(h, "setTodos", "todos", List.of(Map.of("name", "walk", "minutes", 10), Map.of("name", "", "minutes", 5),
                Map.of("name", "read", "minutes", 0), Map.of("name", "sq", "minutes", 2.9),
                Map.of("name", 7, "minutes", 3), Map.of("name", "x", "minutes", "5")));
        var kept = List.of(new Pair("walk", 10), new Pair("sq", 2));
        assertEquals(kept, todos);
        assertEquals("walk\u001f10\u001esq\u001f2", prefs.getString("today_todos", null));
        todos = List.of();
        loadSettings(prefs);
        // loadSettings rebuilds the same pairs from that text.
        assertEquals(kept, todos);
        Reply.call(h, "setActivityCatalog", "names", List.of("walk", "", "squat"));
        // Empty names are dropped from the catalog.
        assertEquals(List.of("walk", "squat"), WidgetHelper.readCatalog(activity));
    }

    @Test
    public void activityRunIsClearedWithoutRewardEndOrName() {
        String got = "";
        for (Object[] run : new Object[][] {{"walk", 10, 5000L}, {"walk", 0, 5000L}, {"walk", 10, 0L}, {"", 10, 5000L}}) {
            // Each round first stores a full run, so the clearing by the second call can be seen.
            Reply.call(h, "setActivityRun", "name", "walk", "earnMinutes", 10, "endsAtMs", 5000L);
            Reply.call(h, "setActivityRun", "name", run[0], "earnMinutes", run[1], "endsAtMs", run[2]);
            loadSettings(prefs);
            got += runActivity + " " + runEarnMinutes + " " + runEndsAtMs + ",";
        }
        // Only the full run is kept; zero minutes, a zero end or an empty name clears it to an
        // empty name and 0 0.
        assertEquals("walk 10 5000, 0 0, 0 0, 0 0,", got);
    }

    @Test
    public void permissionsAndSystemScreens() {
        String pkg = activity.getPackageName();
        for (boolean on : new boolean[] {false, true}) {
            // hasUsage follows the usage-stats app op, allowed versus default, and hasOverlay
            // follows the overlay setting.
            shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), pkg, on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
            ShadowSettings.setCanDrawOverlays(on);
            assertEquals(List.of(on, on), List.of(Reply.call(h, "hasUsage").value, Reply.call(h, "hasOverlay").value));
        }
        for (String call : new String[] {"openOverlay", "openAppInfo", "openUsage"}) {
            Reply.call(h, call);
            // Each settings screen is opened with a package: URI for this app.
            assertEquals(call + " package:" + pkg, call + " " + shadowOf(activity).getNextStartedActivity().getData());
        }
        // With no install source recorded the answer is false.
        assertEquals(false, Reply.call(h, "installedFromStore").value);
        for (String installer : new String[] {"com.android.vending", "com.other.store"}) {
            shadowOf(activity.getPackageManager()).setInstallSourceInfo(pkg, "x", installer);
            // Only the installer ending in "vending" counts as the store.
            assertEquals(installer.endsWith("vending"), Reply.call(h, "installedFromStore").value);
        }
        assertEquals(SystemClock.elapsedRealtime(), Reply.call(h, "elapsedRealtime").value);
    }

    private static ResolveInfo launchable(String pkg, String label, int category) {
        // A minimal launcher entry; category -1 is ApplicationInfo.CATEGORY_UNDEFINED, which
        // listApps shows as an empty category.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ApplicationInfo ai = ri.activityInfo.applicationInfo = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.category = category;
        return ri;
    }

    @Test
    public void openUsageFallsBackToTheGenericScreenThenFails() {
        // checkActivities makes starting an unresolvable intent throw, so openUsage fails with
        // "no_usage_settings" while nothing resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("no_usage_settings", Reply.call(h, "openUsage").errorCode);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.settings.USAGE_ACCESS_SETTINGS"), launchable("settings", "S", -1));
        // With the generic action resolvable the call succeeds, and the started intent has no
        // package data.
        assertTrue(Reply.call(h, "openUsage").done);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS null", started.getAction() + " " + started.getData());
    }

    private ShadowUsageStatsManager usm() {
        return shadowOf(activity.getSystemService(UsageStatsManager.class));
    }

    private static Map<String, Object> app(String pkg, String label, String category, long usedMs) {
        return Map.of("pkg", pkg, "label", label, "category", category, "usedMs", usedMs);
    }

    @Test
    public void usageReadsAnswerFromWorkers() {
        for (ResolveInfo ri : List.of(launchable("a.pkg", "Banana", -1), launchable("b.pkg", "apple", -1),
                launchable("c.pkg", "Cee", ApplicationInfo.CATEGORY_GAME))) {
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        }
        var usm = usm();
        // c.pkg's 5000 ms of foreground time puts it first.
        usm.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("c.pkg").setFirstTimeStamp(1).setLastTimeStamp(Long.MAX_VALUE / 2).setTotalTimeInForeground(5000).build());
        // Apps with equal use are ordered by label ignoring case, so "apple" comes before
        // "Banana"; CATEGORY_GAME shows as "Games", and this app's own package is listed too.
        assertEquals(List.of(app("c.pkg", "Cee", "Games", 5000), app("b.pkg", "apple", "", 0), app("a.pkg", "Banana", "", 0),
                app(activity.getPackageName(), "neo", "", 0)), Reply.call(h, "listApps").value);

        Reply.call(h, "setWatched", "packages", List.of("w.pkg"));
        Calendar day = Calendar.getInstance();
        // Midnight today, local time; one day back gives y, the start of yesterday.
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE), 0, 0, 0);
        String today = String.format("%tF", day);
        day.add(Calendar.DATE, -1);
        long y = day.getTimeInMillis();
        // The session opened before yesterday counts only from midnight, 600 s; the w.pkg session
        // opened at 10:00 ends when o.pkg comes forward 5 minutes later, 300 s; so yesterday
        // totals 900 and today 0.
        usm.addEvent("w.pkg", y - 600000, Event.ACTIVITY_RESUMED);
        usm.addEvent("w.pkg", y + 600000, Event.ACTIVITY_PAUSED);
        usm.addEvent("w.pkg", y + 36000000, Event.ACTIVITY_RESUMED);
        usm.addEvent("o.pkg", y + 36300000, Event.ACTIVITY_RESUMED);
        usm.addEvent("o.pkg", y + 38000000, Event.ACTIVITY_PAUSED);
        assertEquals(Map.of(String.format("%tF", day), 900, today, 0), Reply.call(h, "usageHistory", "days", 2).value);

        WatchService s = Robolectric.buildService(WatchService.class).get();
        // The service shares the activity's prefs, so the coverage it saves is what dailyCoverage
        // reads.
        s.prefs = prefs;
        CoverageStore cov = new CoverageStore(s);
        cov.coverage.put("2024-05-01", 3600000L);
        cov.dirty = true;
        cov.save();
        assertEquals(Map.of("2024-05-01", 3600000L), Reply.call(h, "dailyCoverage").value);
    }

    @Test
    public void usageBetweenClipsToTheRangeAndCapsSessionsAt12Hours() {
        // t is a fixed instant and hour is 3,600,000 ms.
        long t = 1000000000000L, hour = 3600000;
        Reply.call(h, "setWatched", "packages", List.of("w.pkg"));
        var usm = usm();
        usm.addEvent("w.pkg", t - hour / 2, Event.ACTIVITY_RESUMED);
        usm.addEvent("w.pkg", t + hour / 3, Event.ACTIVITY_PAUSED);
        usm.addEvent("o.pkg", t + hour, Event.ACTIVITY_RESUMED);
        usm.addEvent("o.pkg", t + 2 * hour, Event.ACTIVITY_PAUSED);
        usm.addEvent("w.pkg", t + 3 * hour, Event.ACTIVITY_RESUMED);
        usm.addEvent("w.pkg", t + 10 * hour, Event.ACTIVITY_RESUMED);
        usm.addEvent("w.pkg", t + 23 * hour, Event.ACTIVITY_PAUSED);
        // In [t, t + 4h] the session opened at t - 30 min counts from t to t + 20 min (1200 s),
        // the o.pkg hour is not watched, and the session opened at t + 3h runs to the range end
        // (3600 s): 4800 s.
        assertEquals(4800, Reply.call(h, "usageBetween", "fromMs", t, "toMs", t + 4 * hour).value);
        // The session resumed at t + 10h and paused at t + 23h is cut at 12 hours, t + 22h, so [t
        // + 20h, t + 24h] gets 7200 s, not 10800.
        assertEquals(7200, Reply.call(h, "usageBetween", "fromMs", t + 20 * hour, "toMs", t + 24 * hour).value);
        // A range whose end comes before its start gives 0.
        assertEquals(0, Reply.call(h, "usageBetween", "fromMs", t + 4 * hour, "toMs", t).value);
        usm.addEvent(null, t + 21 * hour, Event.ACTIVITY_RESUMED);
        usm.addEvent(null, System.currentTimeMillis() - hour, Event.ACTIVITY_RESUMED);
        // Events with no package make both reads fail with usage_read_failed; the second lies
        // within the days usageHistory reads.
        assertEquals("usage_read_failed", Reply.call(h, "usageBetween", "fromMs", t, "toMs", t + 24 * hour).errorCode);
        assertEquals("usage_read_failed", Reply.call(h, "usageHistory").errorCode);
    }

    /** A screen change inside an app (List pauses, Detail resumes, List stops) keeps its session: both reads count the whole visit. */
    @Test
    public void aTwoScreenVisitCountsWhole() {
        Reply.call(h, "setWatched", "packages", List.of("w.pkg"));
        Calendar day = Calendar.getInstance();
        // The day is set to 01:00 yesterday, so the visit lies within one day of the history.
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE) - 1, 1, 0, 0);
        long t = day.getTimeInMillis();
        var usm = usm();
        usm.addEvent("w.pkg", t, Event.ACTIVITY_RESUMED);
        usm.addEvent("w.pkg", t + 300000, Event.ACTIVITY_PAUSED);
        usm.addEvent("w.pkg", t + 300200, Event.ACTIVITY_RESUMED);
        usm.addEvent("w.pkg", t + 301000, Event.ACTIVITY_STOPPED);
        usm.addEvent("w.pkg", t + 1800000, Event.ACTIVITY_PAUSED);
        usm.addEvent("o.pkg", t + 1800100, Event.ACTIVITY_RESUMED);
        usm.addEvent("w.pkg", t + 1800600, Event.ACTIVITY_STOPPED);
        // From the first resume to the final pause is 1,800,000 ms, 1800 s; the pause, resume and
        // stop in between do not split it.
        assertEquals(1800, Reply.call(h, "usageBetween", "fromMs", t, "toMs", t + 3600000).value);
        assertEquals(1800, ((Map) Reply.call(h, "usageHistory", "days", 2).value).get(String.format("%tF", day)));
    }

    /** A range that ends after now counts an open session only up to now. */
    @Test
    public void aRangePastNowCountsOnlyToNow() {
        Reply.call(h, "setWatched", "packages", List.of("w.pkg"));
        long now = System.currentTimeMillis();
        usm().addEvent("w.pkg", now - 7200000, Event.ACTIVITY_RESUMED);
        // Counting up to now gives 7200 s; 7201 is allowed because the wall clock moves between
        // reading now and the call.
        int seconds = (Integer) Reply.call(h, "usageBetween", "fromMs", now - 7200000, "toMs", now + 3600000).value;
        assertTrue(seconds >= 7200 && seconds <= 7201);
    }

    @Test
    public void drainsAnswerOnceThenEmpty() {
        Map<String, Object> a = Map.of("pkg", "w.pkg", "startMs", 1000L, "endMs", 2000L), b = Map.of("pkg", "v.pkg", "atMs", 5L);
        MergedHelpers.queue(activity, "pending_sessions", a, true);
        MergedHelpers.queue(activity, "pending_sessions", a, false);
        MergedHelpers.queue(activity, "pending_opens", b, false);
        // drainPending returns both queued copies of a.
        assertEquals(List.of(a, a), Reply.call(h, "drainPending").value);
        // A second drain finds the list empty.
        assertEquals(List.of(), Reply.call(h, "drainPending").value);
        assertEquals(List.of(b), Reply.call(h, "drainPendingOpens").value);
        assertEquals(List.of(), Reply.call(h, "drainPendingOpens").value);
        prefs.edit().putBoolean("run_cancel_pending", true).commit();
        // The run-cancel flag is answered true once, then false.
        assertEquals(true, Reply.call(h, "drainRunCancel").value);
        assertEquals(false, Reply.call(h, "drainRunCancel").value);
    }

    private Reply pick(String uri, byte[] bytes) {
        return pick(uri, bytes == null ? null : new java.io.ByteArrayInputStream(bytes));
    }

    /** Picks [uri] holding [in]; no uri cancels. */
    private Reply pick(String uri, java.io.InputStream in) {
        // r is held so the first pick stays open while a second call is made.
        Reply r = new Reply();
        h.onMethodCall(new MethodCall("pickTextFile", null), r);
        // A pick while one is open is refused with "pick_busy".
        assertEquals("pick_busy", Reply.call(h, "pickTextFile").errorCode);
        var req = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is an ACTION_OPEN_DOCUMENT request with request code 8301.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT + 8301, req.intent.getAction() + req.requestCode);
        if (in != null) {
            // Registering the stream makes the uri readable; without it the read fails.
            shadowOf(activity.getContentResolver()).registerInputStream(Uri.parse(uri), in);
        }
        // No uri answers RESULT_CANCELED with no data; otherwise RESULT_OK carries the uri.
        shadowOf(activity).receiveResult(req.intent, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                uri == null ? null : new Intent().setData(Uri.parse(uri)));
        return r.await();
    }

    @Test
    public void pickTextFileReadsThePickedFileAsUtf8() {
        // Non-ASCII text comes back intact, so the bytes are decoded as UTF-8.
        assertEquals("걷기 10분", pick("content://d/a", "걷기 10분".getBytes(java.nio.charset.StandardCharsets.UTF_8)).value);
    }

    @Test
    public void pickTextFileCancelledUnreadableOrTooLarge() {
        Reply c = pick(null, (byte[]) null);
        // A cancelled pick answers success with null.
        assertTrue(c.done && c.value == null);
        // read_failed is the code ResultDelivery sends for a throwable; here the uri has no stream
        // behind it.
        assertEquals("read_failed", pick("content://d/none", (byte[]) null).errorCode);
        // Exactly 8,388,608 bytes (8 MiB) are read in full; one byte more is refused.
        assertEquals(8388608, ((String) pick("content://d/b", new byte[8388608]).value).length());
        assertEquals("read_failed", pick("content://d/b", new byte[8388609]).errorCode);
        // A file far past the limit is refused without being read whole.
        var big = new java.io.ByteArrayInputStream(new byte[16 << 20]);
        assertEquals("read_failed", pick("content://d/c", big).errorCode);
        // Bytes left in the stream show it was not read to the end.
        assertTrue(big.available() > 0);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on and no picker to resolve, the call answers "no_picker"; the same
        // answer a second time shows a failed start leaves no pick open.
        assertEquals("no_picker", Reply.call(h, "pickTextFile").errorCode);
        assertEquals("no_picker", Reply.call(h, "pickTextFile").errorCode);
    }
}
