/*
 * Exercises the day-rollover alarm, the boot receiver and the APK install channel under
 * Robolectric, driving MainActivity's method channels through Reply and then checking the shadow
 * alarm manager, started services and activities, and lines logged under the "NEO" tag. Broadcasts
 * and posted callbacks run only when the main looper is idled, so each step that sends something
 * idles before it asserts. Rollover tests fire the scheduled alarm's PendingIntent and then reach
 * the headless engine through the RolloverFinisher backstop left in the main queue. The watch list
 * that the tests and receivers share is the "watched" string set in the "neo_watch" preferences.
 */
package com.nornebex.neo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.os.Message;
import app.usage.RolloverFinisher;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RolloverInstallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow lets tests peek at scheduled alarms, or pop them so that only alarms set again
     * afterwards remain.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    private static MethodCallHandler channel(String name) {
        // Each call sets up a new MainActivity and so a new engine, and returns whatever handler
        // its executor holds for that name, which can be null.
        return Robolectric.buildActivity(MainActivity.class).setup().get()
                .getFlutterEngine().getDartExecutor().methodHandler(name);
    }

    private void watch(String... pkgs) {
        // commit writes synchronously, so a receiver that reads the set right after sees it.
        app.getSharedPreferences("neo_watch", 0).edit().putStringSet("watched", Set.of(pkgs)).commit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fires the pending rollover alarm as the system would. */
    private void fire() throws Exception {
        // getNextScheduledAlarm removes the alarm from the shadow list, so after firing, the count
        // holds only the alarm the receiver set again.
        alarms.getNextScheduledAlarm().operation.send();
        idle();
    }

    /** The headless engine, reached through the 20 s backstop the receiver posts. */
    private static FlutterEngine rolloverEngine() {
        // Reads the queue's private head message by reflection and walks the linked list through
        // each message's next field.
        Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        for (; m != null; m = ReflectionHelpers.getField(m, "next")) {
            if (m.getCallback() instanceof RolloverFinisher) {
                return (FlutterEngine) ((RolloverFinisher) m.getCallback()).engine.element;
            }
        }
        // No finisher queued means the receiver started no engine, as when nothing is watched.
        return null;
    }

    private static List<String> logs(String prefix) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NEO")) {
            // Matches by prefix and keeps duplicates, so a count of one proves a single report.
            if (item.msg.startsWith(prefix)) out.add(item.msg);
        }
        return out;
    }

    @Test
    public void dayRolloverAlarmIsTheNextStartHourOnEitherSide() {
        TimeZone zone = TimeZone.getDefault();
        // In UTC the hour taken from epoch millis is the local hour; the default zone is put back
        // in finally so other tests keep theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            MethodCallHandler watch = channel("neo/watch");
            // Hours since the epoch mod 24; at 10:30 UTC this gives 10.
            int hour = (int) (System.currentTimeMillis() / 3_600_000L % 24);
            // This hour has started (tomorrow's), the next one has not (today's, or tomorrow's 0:00).
            for (int h : new int[] {hour, (hour + 1) % 24}) {
                Reply.call(watch, "setDayStartHour", "hour", h);
                long before = System.currentTimeMillis();
                // In the second pass the first alarm is still scheduled because peek does not
                // remove it, so a count of one shows that rescheduling replaces the alarm.
                assertEquals(true, Reply.call(watch, "scheduleDayRollover").value);
                assertEquals(1, alarms.getScheduledAlarms().size());
                long at = alarms.peekNextScheduledAlarm().triggerAtTime;
                // Time of day in UTC must be exactly h hours; for h = 11 that is 39,600,000 ms.
                assertEquals(h * 3_600_000L, at % 86_400_000L);
                // Strictly after the call and under a day ahead: tomorrow at this hour for h =
                // hour, within the hour for h = hour + 1.
                assertTrue(at > before && at - 86_400_000L <= System.currentTimeMillis());
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void rolloverRunsDartEntryAndEndsOnDone() throws Exception {
        watch("com.example.game");
        Reply.call(channel("neo/watch"), "scheduleDayRollover");
        fire();
        assertEquals(1, alarms.getScheduledAlarms().size());
        FlutterEngine engine = rolloverEngine();
        assertEquals("dayRolloverMain", engine.getDartExecutor().entrypoint.dartEntrypointFunctionName);
        MethodCallHandler watch = engine.getDartExecutor().methodHandler("neo/watch");
        // The headless engine's watch channel offers draining but not grantPass.
        assertEquals(List.of(), Reply.call(watch, "drainPendingOpens").value);
        assertTrue(Reply.call(watch, "grantPass").notImplemented);
        MethodCallHandler rollover = engine.getDartExecutor().methodHandler("neo/rollover");
        assertTrue(Reply.call(rollover, "other").notImplemented);
        assertEquals(true, Reply.call(rollover, "done").value);
        idle();
        assertTrue(engine.isDestroyed());
        // Going past the 20 s backstop must not add a second report after Dart already finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(List.of("day rollover done (dart)"), logs("day rollover done"));
    }

    @Test
    public void rolloverChecksActionAndWatchListAndFinishesOnceAfterTimeout() throws Exception {
        Reply.call(channel("neo/watch"), "scheduleDayRollover");
        fire(); // nothing watched: only the next alarm
        assertNull(rolloverEngine());
        assertEquals(1, alarms.getScheduledAlarms().size());
        watch("com.example.game");
        // Drops the rescheduled alarm so the next assertion sees only what the actionless
        // broadcast sets.
        alarms.getNextScheduledAlarm();
        app.sendBroadcast(new Intent(app, DayRolloverReceiver.class));
        idle();
        // An explicit broadcast without the alarm's action neither reschedules nor starts an
        // engine.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        Reply.call(channel("neo/watch"), "scheduleDayRollover");
        fire();
        FlutterEngine engine = rolloverEngine();
        MethodCallHandler rollover = engine.getDartExecutor().methodHandler("neo/rollover");
        // With no done report, the backstop destroys the engine once 20 s have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(engine.isDestroyed());
        // A report after the timeout is still answered true but logs nothing more.
        assertEquals(true, Reply.call(rollover, "done").value); // late report
        idle();
        assertEquals(List.of("day rollover done (timeout)"), logs("day rollover done"));
    }

    @Test
    public void bootStartsWatchServiceWhenWatched() {
        watch("com.example.game");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(WatchService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void bootReceiverChecksActionAndWatchList() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        watch("com.example.game");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED).setClass(app, BootReceiver.class));
        idle();
        // Neither a boot with nothing watched nor a PACKAGE_REPLACED sent straight to the receiver
        // starts a service.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        idle();
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void installCommitsSessionWhoseStatusReachesReceiver() throws Exception {
        File apk = File.createTempFile("neo", ".apk");
        // Zip local-header bytes, enough for the install call to accept the file.
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        assertEquals(true, Reply.call(channel("neo/install"), "install", "path", apk.getPath()).value);
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        int id = installer.getAllSessions().get(0).getSessionId();
        // The installer answers through the committed sender, filling in the status.
        PendingIntent sender = PendingIntent.getBroadcast(app, id, new Intent(app, ApkInstall$StatusReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        sender.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        idle();
        assertEquals(1, logs("install: 사용자가 깔았다").size());
    }

    @Test
    public void installErrorsAndReceiverStatuses() {
        MethodCallHandler install = channel("neo/install");
        assertEquals("no_path", Reply.call(install, "install").errorCode);
        // A missing file fails without leaving a session open.
        assertEquals("install_failed", Reply.call(install, "install", "path", "/nonexistent/neo.apk").errorCode);
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertTrue(Reply.call(install, "uninstall").notImplemented);
        Intent status = new Intent(app, ApkInstall$StatusReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION);
        app.sendBroadcast(status);
        idle();
        // A pending-user-action status with no EXTRA_INTENT starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        // putExtra returns the same intent, so this resend is the earlier broadcast plus the
        // confirm intent.
        app.sendBroadcast(status.putExtra(Intent.EXTRA_INTENT, new Intent("confirm")));
        idle();
        Intent confirm = shadowOf(app).getNextStartedActivity();
        assertEquals("confirm", confirm.getAction());
        // The confirm activity is started from a receiver context, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((confirm.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        app.sendBroadcast(new Intent(app, ApkInstall$StatusReceiver.class));
        idle();
        // A status broadcast with no extras is logged as a failed install.
        assertEquals(1, logs("install: 안 깔렸다 status=1").size());
    }
}
