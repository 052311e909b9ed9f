/*
 * Tests WatchService under Robolectric by driving it from outside. Each test writes the watched
 * package and balance into the "neo_watch" preferences and adds usage events for GAME to the
 * shadow UsageStatsManager. It then moves time with pass/ticks, which run the main and worker
 * loopers and bring the stub OverlayService up or down the way Android would. Results are read
 * back through the neo/watch channel of a MainActivity engine, through WatchChannelHandler or
 * neo/overlay calls, and through WatchService's statics. clean resets those statics before and
 * after every test so that no state carries from one test to the next.
 */
package com.nornebex.neo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents.Event;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MotionEvent;

import app.usage.OverlayUtil;
import app.usage.SessionTracker;
import app.usage.WatchChannelHandler;

import flutter.overlay.window.flutter_overlay_window.OverlayService;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder;

import widget.WidgetHelper;

@RunWith(RobolectricTestRunner.class)
public class WatchServiceTest {
    /**
     * The only package written into the "watched" set, and the package of every synthetic usage
     * event.
     */
    static final String GAME = "com.example.game";
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start or by a test that builds the service itself; end destroys it only while
     * WatchService.running is true.
     */
    ServiceController<WatchService> ctl;
    /**
     * Controller for the stub overlay service; pass creates or destroys it in answer to start and
     * stop intents, and it is null while no overlay service runs.
     */
    ServiceController<OverlayService> overlayService;
    MethodCallHandler watch;

    @Before
    public void reset() {
        // Runs before the activity is built, so statics left by an earlier or failed test cannot
        // leak into this setup.
        clean();
        // A fresh MainActivity per test, whose engine supplies the neo/watch handler used by every
        // Reply.call(watch, …).
        watch = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor()
                .methodHandler("neo/watch");
    }

    @After
    public void end() {
        // Tests that already destroyed the service leave running false (see
        // startAndStopFlushTheSession), so it is not destroyed a second time.
        if (WatchService.running) ctl.destroy();
        clean();
    }

    /** The statics that outlive a test. */
    static void clean() {
        OverlayUtil.attached = false;
        OverlayUtil.cachedEngine = null;
        OverlayService.isRunning = false;
        FlutterEngineCache.getInstance().remove("myCachedEngine");
        WatchService.mode = "";
        WatchService.todayOpens = 0;
        WatchService.justUsedSeconds = 0;
        WatchService.eventListener = null;
    }

    /** A usage event of GAME now; waits a millisecond so the service's next read (up to its wall time) has it. */
    void event(int type) {
        long t = System.currentTimeMillis();
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(EventBuilder.buildEvent()
                .setPackage(GAME).setClass("Main").setEventType(type).setTimeStamp(t).build());
        while (System.currentTimeMillis() <= t) Thread.onSpinWait();
    }

    /**
     * Preferences are written with commit, so they are on disk before the service is created. The
     * ACTIVITY_RESUMED event puts GAME in the foreground for the first poll, and ticks(0) runs
     * only the work that is due at creation.
     */
    WatchService start(int balance) {
        app.getSharedPreferences("neo_watch", 0).edit().putStringSet("watched", Set.of(GAME))
                .putInt("balance_seconds", balance).commit();
        event(Event.ACTIVITY_RESUMED);
        ctl = Robolectric.buildService(WatchService.class).create();
        ticks(0);
        return ctl.get();
    }

    /** Lets n polls of 700 ms run (n = 0: only what is due now). */
    void ticks(int n) {
        // Makes n + 1 calls: pass(0) first, then n calls of pass(700). For example ticks(4)
        // advances 0 + 4 × 700 = 2800 ms.
        for (int i = 0; i <= n; i++) {
            pass(i == 0 ? 0 : 700);
        }
    }

    void pass(long ms) {
        // The clock moves first, so every looper idle below sees the polls that are now due.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
        // Polls run on the service's worker looper. The main looper is idled before the worker, to
        // deliver what was posted to it, and again after, to run what the worker posted back.
        shadowOf(ctl.get().worker.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // As Android does: the overlay service comes up when started and goes down when stopped.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            // Stopped intents are handled before started ones, so a stop followed by a start
            // within one pass ends with a fresh, running overlay controller.
            if (overlayService != null && i.getComponent().getClassName().equals(OverlayService.class.getName())) {
                overlayService.destroy();
                overlayService = null;
            }
        }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // The null check keeps a single controller, so repeated start intents do not create a
            // second overlay service.
            if (overlayService == null && i.getComponent().getClassName().equals(OverlayService.class.getName())) {
                overlayService = Robolectric.buildService(OverlayService.class).create();
            }
        }
    }

    List<Map> drain() {
        // Each call empties the pending list; the tests show that a second drain right after
        // returns nothing.
        return (List<Map>) Reply.call(watch, "drainPending").value;
    }

    static long length(Map session) {
        // Session length in milliseconds, from the endMs and startMs the service reports.
        return (Long) session.get("endMs") - (Long) session.get("startMs");
    }

    /** `start` (and BootReceiver) start the service, which reads its settings; `stop` flushes the open session. */
    @Test
    public void startAndStopFlushTheSession() {
        app.getSharedPreferences("neo_watch", 0).edit().putStringSet("watched", Set.of(GAME))
                .putInt("balance_seconds", 1000).commit();
        event(Event.ACTIVITY_RESUMED);
        // start answers TRUE and queues a service intent; the test builds the service from that
        // same intent.
        assertEquals(Boolean.TRUE, Reply.call(watch, "start").value);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(WatchService.class.getName(), intent.getComponent().getClassName());
        ctl = Robolectric.buildService(WatchService.class, intent).create().startCommand(0, 1);
        ticks(0);
        assertTrue(WatchService.running);
        assertNotNull(shadowOf(ctl.get()).getLastForegroundNotification());
        assertEquals(1000, WatchService.balanceSeconds);
        // The pass lifts the gate, so the following polls count as use.
        Reply.call(new WatchChannelHandler(ctl.get(), 1), "pass");
        ticks(4);
        // Discards anything recorded so far, so the drain after stop holds only the flushed
        // session.
        drain();
        Reply.call(watch, "stop");
        ctl.destroy();
        assertFalse(WatchService.running);
        List<Map> flushed = drain();
        assertEquals(1, flushed.size());
        assertEquals(GAME, flushed.get(0).get("pkg"));
        // The flushed open session covers 1400 ms of the 2800 ms that ticks(4) advanced.
        assertEquals(1400, length(flushed.get(0)));
        Intent stopped, last = null;
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) last = stopped;
        assertEquals(OverlayService.class.getName(), last.getComponent().getClassName());

        // Clears earlier starts, so the next started service is the one BootReceiver started.
        shadowOf(app).clearStartedServices();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(WatchService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Each poll takes the used seconds off the balance; leaving the app records the session once. */
    @Test
    public void watchingTakesUsedSecondsOffTheBalance() {
        List<Object> events = new ArrayList<>();
        // Listens on neo/events to check that a closed session is also pushed to the stream.
        Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor()
                .streamHandler("neo/events").onListen(null, new EventChannel.EventSink() {
                    public void success(Object e) { events.add(e); }
                    public void error(String c, String m, Object d) { }
                    public void endOfStream() { }
                });
        WatchService s = start(1000);
        // The resume event in start counts as the first open of the day, and it is also queued as
        // a pending open.
        assertEquals(1, WatchService.todayOpens);
        List<Map> opens = (List<Map>) Reply.call(watch, "drainPendingOpens").value;
        assertEquals(GAME, opens.get(0).get("pkg"));
        MethodCallHandler overlay = new WatchChannelHandler(s, 1);
        Reply.call(overlay, "pass");
        ticks(20); // the first poll after the pass still sees the gate; 19 x 700 ms count
        Map state = (Map) Reply.call(overlay, "state").value;
        // Worked numbers: 19 counted polls × 700 ms = 13 300 ms, giving 13 used seconds, and 1000
        // − 13 = 987 left.
        assertEquals(987, state.get("balanceSeconds"));
        assertEquals(987, state.get("remainingSeconds"));
        assertEquals(13, state.get("justUsedSeconds"));
        // The reduced balance is also persisted to preferences, not only held in memory.
        assertEquals(987, app.getSharedPreferences("neo_watch", 0).getInt("balance_seconds", 0));
        // Clears sessions recorded so far, so the next drain returns only the session that leaving
        // the app closes.
        drain();
        event(Event.ACTIVITY_PAUSED);
        ticks(1);
        List<Map> sessions = drain();
        assertEquals(1, sessions.size());
        // 12 600 ms equals 18 polls of 700 ms.
        assertEquals(12600, length(sessions.get(0)));
        // The same session map is the last event sent on neo/events.
        assertEquals(sessions.get(0), events.get(events.size() - 1));
        // The session is recorded once; a further drain finds nothing.
        assertTrue(drain().isEmpty());
    }

    /** Screen off closes the open session (receiver → worker); a touch outside counts as presence. */
    @Test
    public void screenOffClosesTheSessionAndTouchesCount() {
        WatchService s = start(1000);
        Reply.call(new WatchChannelHandler(s, 1), "pass");
        ticks(3);
        drain();
        // ACTION_OUTSIDE on the service's touch view counts as one presence touch.
        s.touchView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertEquals(1, WatchService.sessionTracker.counters.touchCount);
        // The device is made non-interactive before the broadcast, so the shadow PowerManager
        // agrees with the screen-off intent.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // pass(0) delivers the broadcast on the main looper and then runs the worker's follow-up
        // without moving time.
        pass(0);
        List<Map> sessions = drain();
        assertEquals(1, sessions.size());
        assertEquals(700, length(sessions.get(0)));
        assertTrue(drain().isEmpty());
    }

    /** The gate's overlay and its neo/overlay calls: state (gate, gateStrip), pass, break and exit acks. */
    @Test
    public void overlaysFollowTheModeAndAnswerTheirCalls() {
        // Creating the overlay service first puts "myCachedEngine" in the cache, so the
        // neo/overlay handler below can be looked up.
        overlayService = Robolectric.buildService(OverlayService.class).create();
        // Starting with a balance of 0 puts the service in gate mode.
        start(0);
        MethodCallHandler overlay = FlutterEngineCache.getInstance().get("myCachedEngine").getDartExecutor()
                .methodHandler("neo/overlay");
        Map state = (Map) Reply.call(overlay, "state").value;
        assertEquals("gate", state.get("mode"));
        assertEquals(true, state.get("gateShowing"));
        assertEquals(17, WidgetHelper.windowGravity);

        // Switches the gate surface to the strip and adds balance; after one tick the mode becomes
        // gateStrip.
        Reply.call(watch, "setGateSurfaceStrip", "strip", true);
        Reply.call(watch, "setBalance", "seconds", 1000);
        ticks(1);
        state = (Map) Reply.call(overlay, "state").value;
        assertEquals("gateStrip", state.get("mode"));
        assertEquals(true, state.get("gateShowing"));
        assertEquals(48, WidgetHelper.windowGravity);

        Reply.call(overlay, "pass");
        ticks(2);
        assertEquals("low", WatchService.mode);
        assertEquals(792, WidgetHelper.windowFlag);
        // Both requests answer 10: a request for 7 minutes leaves the interval at 10.
        assertEquals(10, Reply.call(overlay, "setBreakInterval", "minutes", 10).value);
        assertEquals(10, Reply.call(overlay, "setBreakInterval", "minutes", 7).value);

        SessionTracker t = WatchService.sessionTracker;
        // Arms the break directly instead of waiting out the interval; breakAck disarms it.
        t.breakArmed = true;
        ticks(1);
        assertEquals("break", WatchService.mode);
        Reply.call(overlay, "breakAck");
        assertFalse(t.breakArmed);
        // Long.MAX_VALUE keeps the exit report due no matter how far time advances; exitAck resets
        // it to 0.
        t.exitReportUntil = Long.MAX_VALUE;
        ticks(1);
        assertEquals("exit", WatchService.mode);
        Reply.call(overlay, "exitAck");
        assertEquals(0, t.exitReportUntil);
    }

    /** Each poll sees whether the overlay runs: a gate that exitAck or pass (at balance 0) closes comes back. */
    @Test
    public void aGateThatACallClosesComesBack() {
        // A balance of 600 with no pass keeps the service at the gate.
        MethodCallHandler overlay = new WatchChannelHandler(start(600), 1);
        ticks(1);
        // An exitAck while the gate shows closes it, but the next polls bring the gate and its
        // overlay back.
        Reply.call(overlay, "exitAck");
        ticks(2);
        assertEquals("gate", WatchService.mode);
        assertTrue(OverlayService.isRunning);
        Reply.call(watch, "setBalance", "seconds", 0);
        // With the balance at 0, a pass does not keep the gate away.
        Reply.call(overlay, "pass");
        ticks(2);
        assertEquals("gate", WatchService.mode);
        assertTrue(OverlayService.isRunning);
    }

    /** Leaving a watched app that spent balance brings up the exit report with its seconds; exitAck takes it down. */
    @Test
    public void leavingAUsedAppShowsTheExitReportUntilAcked() {
        WatchService s = start(1000);
        MethodCallHandler overlay = new WatchChannelHandler(s, 1);
        Reply.call(overlay, "pass");
        ticks(10);
        // Captured before leaving, so the exit report can be checked against these seconds.
        int used = WatchService.justUsedSeconds;
        assertTrue(used > 0);
        event(Event.ACTIVITY_PAUSED);
        ticks(2);
        Map state = (Map) Reply.call(overlay, "state").value;
        assertEquals("exit", state.get("mode"));
        assertEquals(used, state.get("justUsedSeconds"));
        assertEquals(80, WidgetHelper.windowGravity);
        Reply.call(overlay, "exitAck");
        ticks(2);
        // After the ack, the mode, the used seconds and the overlay service are all cleared.
        assertEquals("", WatchService.mode);
        assertEquals(0, WatchService.justUsedSeconds);
        assertFalse(OverlayService.isRunning);
    }

    /** Today's opens are the current day's, kept with their day: yesterday's are dropped, a restart keeps today's. */
    @Test
    public void todaysOpensStartAgainOnANewDayAndOutliveARestart() {
        // The stored day is a past one, so its count of 5 is dropped; the static is set to 5 too,
        // so the result cannot come from memory alone.
        app.getSharedPreferences("neo_watch", 0).edit().putString("today_opens_day", "2000-01-01").putInt("today_opens", 5).commit();
        WatchService.todayOpens = 5;
        start(1000);
        // 1 comes from the resume event in start.
        assertEquals(1, WatchService.todayOpens);
        ctl.destroy();
        // The static is zeroed, so the 2 below must come from today's count saved in preferences
        // plus the new resume.
        WatchService.todayOpens = 0;
        start(1000);
        assertEquals(2, WatchService.todayOpens);
    }

    /** Coming back to an app after more than 10 minutes restarts its presence counter (OpenSession's last sight). */
    @Test
    public void returningAfterTenMinutesRestartsThePresenceCounter() {
        start(1000);
        SessionTracker t = WatchService.sessionTracker;
        // Gives the presence counter a nonzero value, so the reset can be seen.
        t.presence.addCount(5);
        event(Event.ACTIVITY_PAUSED);
        ticks(1);
        event(Event.ACTIVITY_RESUMED);
        // 660 000 ms is 11 minutes, past the ten-minute limit, and this pass also counts the
        // return as a second open.
        pass(660000);
        assertEquals(2, WatchService.todayOpens);
        assertEquals(0, t.presence.counter);
    }
}
