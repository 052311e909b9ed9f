/*
 * Drives SessionTracker.evaluate one TickIn at a time: a clock advanced by each step, wall time at
 * WALL plus that clock, and the window's lastTime kept at now so "p" stays in front. The tracker
 * starts with "p" gated, 1000 s of balance and its window keyed to "p"; tests set its fields
 * directly to reach a state, then check the TickOut decrements, overlay actions and closed
 * sessions. One test also calls TimeBank.onSession directly, and one splits a gap across a UTC
 * midnight with UsageWatcher.gapByDay.
 */
package app.usage;

import static org.junit.Assert.*;

import com.nornebex.neo.WatchService;

import coroutine.EventSource;

import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the watch service rests on, driven with TickIn values as WatchService.tick builds them. */
@RunWith(RobolectricTestRunner.class)
public class SessionTrackerTest {
    /**
     * Fixed wall-clock base, so wall time advances exactly with now.
     */
    static final long WALL = 1_700_000_000_000L;
    final SessionTracker t = new SessionTracker(new EventSource(0));
    /**
     * Sessions opened on the first tick start at this value, as the closed-session checks expect.
     */
    long now = 1_000_000;
    /**
     * Passed into every TickIn; tests flip them to change what the next tick reports.
     */
    boolean up, audio;

    {
        t.gatePackages = Set.of("p");
        t.remainingSeconds = 1000;
        t.window.key = "p";
    }

    /** One poll [step] ms after the last, the app still in front (as the service keeps the window). */
    TickOut tick(long step) {
        now += step;
        t.window.lastTime = now;
        return t.evaluate(new TickIn(now, WALL + now, true, audio, up, true, step));
    }

    /** A gate passed on the first tick, as `pass` does. */
    void passed() {
        tick(0);
        t.lastGate = "p";
    }

    @Test
    public void countdownCarriesSubSecondRemainders() {
        passed();
        // 700 ms is under a second, so nothing comes off and 700 ms is carried.
        assertEquals(0, tick(700).balanceDecremented);
        assertEquals(1, tick(700).balanceDecremented); // 1400 ms: 1 s off, 400 ms kept
        // 400 + 700 = 1100 ms: 1 s off and 100 ms carried, leaving 998 s.
        assertEquals(1, tick(700).balanceDecremented);
        assertEquals(998, t.remainingSeconds);
        assertEquals(2, tick(5000).balanceDecremented); // a stall counts as 2100 ms: 2100 + 100
        assertEquals(200, t.pendingMillis);
        t.remainingSeconds = 1;
        // 200 carried + 2100 = 2300 ms reports 2 s though only 1 s is left; the balance stops at
        // 0, not -1.
        TickOut out = tick(2100);
        assertEquals(2, out.balanceDecremented);
        assertEquals(0, t.remainingSeconds);
        assertEquals(new ShowMode("gate", "p"), out.overlay); // no balance: the full gate, passed or not
    }

    @Test
    public void gateBlocksAndClosesWhileTheStripLetsTheCountdownRun() {
        TickOut out = tick(0);
        // Before any pass the gate shows at once, and "p" is both the watched foreground app and
        // the one to intervene on.
        assertEquals(new ShowMode("gate", "p"), out.overlay);
        assertEquals("p", out.watchedForeground);
        assertEquals("p", out.needIntervene);
        up = true;
        // With up set the tick answers Mode.ALL, closes the session opened at the first tick
        // (1,000,000 to 1,000,700) and charges nothing.
        out = tick(700);
        assertEquals(Mode.ALL, out.overlay);
        assertEquals(new ClosedSession("p", 1_000_000, 1_000_700), out.closedIdle);
        assertEquals(0, out.balanceDecremented);
        t.gateStripped = true;
        out = tick(700);
        assertEquals(new ReplaceMode("gateStrip", "p"), out.overlay);
        assertTrue(out.clearIntervene);
        assertEquals(1, t.gateShownCount); // switching gate to gateStrip is not a new showing
        tick(700);
        // Under the strip the ticks charge the balance again, so a whole second comes off within
        // these ticks.
        assertEquals(1, tick(700).balanceDecremented);
        t.remainingSeconds = 0;
        // An empty balance replaces the strip with the full gate.
        assertEquals(new ReplaceMode("gate", "p"), tick(700).overlay);
        t.quietUntil = now + 10000;
        // While quietUntil is ahead of now nothing is shown and intervention is cleared.
        out = tick(700);
        assertSame(Mode.NONE, out.overlay);
        assertTrue(out.clearIntervene);
    }

    @Test
    public void tenMinutesWithoutPresenceCloseTheSession() {
        passed();
        tick(700);
        // 600,000 ms with no touch closes the session from its start at 1,000,000; none of that
        // time is charged, and the window stays on "p".
        TickOut out = tick(600_000);
        assertEquals(new ClosedSession("p", 1_000_000, now), out.closedIdle);
        assertEquals(0, out.balanceDecremented);
        assertEquals("p", t.window.key);
        t.counters.totalMillis = 1_800_000; // 30 min used, never touched: not idle
        out = tick(700);
        assertNull(out.closedIdle);
        // The session is kept open but restarted at this tick.
        assertEquals(now, t.window.startTime);
        t.counters.touchCount = 1;
        // With one touch on record, the session from the previous tick to this one is closed.
        assertEquals(new ClosedSession("p", now, now + 700), tick(700).closedIdle);
    }

    @Test
    public void lowModalArmsAt300AndSwapsTo60Once() {
        passed();
        t.remainingSeconds = 301;
        // At 301 s the plain low notice shows; at 300 s it becomes the modal and remembers 300.
        assertEquals(new ShowMode("low", "p"), tick(0).overlay);
        t.remainingSeconds = 300;
        assertEquals(new ShowMode("lowModal", "p"), tick(0).overlay);
        assertEquals(300, t.modalSeconds);
        t.remainingSeconds = 60;
        // Crossing 60 s re-arms the modal at 60.
        tick(0);
        assertEquals(60, t.modalSeconds);
        t.modalSeconds = 0; // lowModalAck
        // Once acknowledged, the modal does not come back at 60 s left; the plain low notice shows
        // instead.
        assertEquals(new ShowMode("low", "p"), tick(0).overlay);
        assertEquals(0, t.modalSeconds);
    }

    @Test
    public void timeBankBanksOnAudioAndOnStretchesTenMinutesApart() {
        TimeBank b = new TimeBank();
        TimeStats s = new TimeStats();
        s.lastActive = 1000;
        b.onSession(s, 1000, 700, true, true, false, null, false);
        b.onSession(s, 1700, 700, true, true, false, "gate", false);
        b.onSession(s, 6700, 5000, true, true, false, "low", false);
        assertEquals(2800, b.pendingBank);
        b.onSession(s, 7400, 700, true, true, false, null, true);
        // The last flag moves the pending 2800 ms plus this 700 ms into bankedTotal: 3500.
        assertEquals(3500, b.bankedTotal);
        b.onSession(s, 700_000, 700, true, true, false, null, false); // idle: nothing
        assertEquals(0, b.pendingBank);
        s.touchCount = 1;
        s.lastTouch = s.lastActive = 700_000;
        b.onSession(s, 700_000, 700, true, true, false, null, false); // first stretch: dropped
        s.touchCount = 2;
        s.lastTouch = s.lastActive = 760_000;
        b.onSession(s, 760_000, 700, true, true, false, null, false);
        // A touch 60 s after the last one counts: 3500 + 700 = 4200.
        assertEquals(4200, b.bankedTotal);
        b.onSession(s, 760_700, 700, true, true, false, null, false);
        s.touchCount = 3;
        s.lastTouch = s.lastActive = 1_360_001;
        b.onSession(s, 1_360_001, 700, true, true, false, null, false); // 600001 ms apart: dropped
        assertEquals(4200, b.bankedTotal);
        // Nothing stays pending after the dropped stretch.
        assertEquals(0, b.pendingBank);

        passed();
        t.breakMinutes = 5;
        // 299,300 + 700 ms of audio = 300,000 ms, five minutes, which matches breakMinutes.
        t.presence.bankedTotal = 299_300;
        audio = true;
        TickOut out = tick(700);
        assertTrue(t.breakArmed);
        // Reaching the break arms it, shows the break overlay and empties the bank.
        assertEquals(new ShowMode("break", "p"), out.overlay);
        assertEquals(0, t.presence.bankedTotal);
    }

    @Test
    public void gapByDaySplitsAcrossTheDaysEnd() {
        // Days start at midnight for this split, so 2024-03-10 begins at the parsed UTC midnight.
        WatchService.dayStartHour = 0;
        TimeZone utc = TimeZone.getTimeZone("UTC");
        long midnight = UsageWatcher.parseDay("2024-03-10", utc);
        Map<String, Long> gaps = UsageWatcher.INSTANCE.gapByDay(Set.of("2024-03-09"), midnight - 3_600_000,
                midnight + 3_900_000, utc);
        // The hour before midnight goes to 2024-03-09.
        assertEquals(Map.of("2024-03-09", 3_600_000L, "2024-03-10", 3_600_000L), gaps);
        gaps = UsageWatcher.INSTANCE.gapByDay(Set.of("2024-03-09"), midnight + 9_000_000, midnight + 3_900_000, utc);
        assertEquals(Map.of("2024-03-10", 3_600_000L), gaps); // a last look in the future counts from 0:00
    }
}
