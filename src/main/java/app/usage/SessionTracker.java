/*
 * Per-tick decision logic for the watch service: each evaluate call takes a TickIn snapshot and
 * returns a TickOut. The TickOut says which session closed, which overlay to show, replace or
 * clear, and how many seconds were deducted. The tracker advances the foreground session window,
 * the touch and usage counters, the presence bank and the repeat tracker. It spends a
 * remaining-seconds budget while a watched package is in the foreground. Many fields are volatile
 * because TouchCallback and WatchCommand also read or write them outside evaluate.
 */
package app.usage;

import kotlin.collections.EmptySet;
import coroutine.EventSource;
import extensions.ExtensionHandler;
import kotlin.jvm.internal.Intrinsics;
import utils.OverlayAction;

import java.util.Set;

public final class SessionTracker {
    public final SessionWindow window;
    public final TimeStats counters;
    public final TimeBank presence;
    public final OpenSession repeatTracker;
    public final ExtensionHandler log;
    public boolean gateShowing;
    public String state;
    public long stateStartedAt;
    public volatile String gateSource;
    public volatile int gateShownCount;
    public volatile String lastGate;
    public String repeatKey;
    public long repeatStart;
    public String sheetKey;
    public long pendingMillis;
    public long lastTime;
    public volatile boolean breakArmed;
    public boolean highModalArmed;
    public boolean lowModalArmed;
    public boolean lastPresent;
    public volatile long quietUntil;
    public volatile long lastDismissedAt;
    public volatile long exitReportUntil;
    public volatile boolean gateStripped;
    public volatile Set gatePackages;
    public volatile int modalSeconds;
    public volatile int breakSinceMinutes;
    public volatile int pendingCount;
    public volatile int breakMinutes;
    public volatile int elapsedSeconds;
    public volatile int lastRemaining;
    public volatile int remainingSeconds;

    public SessionTracker(EventSource eventSource) {
        this.window = new SessionWindow();
        this.counters = new TimeStats();
        this.presence = new TimeBank();
        this.repeatTracker = new OpenSession();
        this.log = eventSource;
        // Starts with no watched packages, so nothing is gated until the set is replaced.
        this.gatePackages = EmptySet.INSTANCE;
        // Break interval in minutes; evaluate arms a break only when this is above 0.
        this.breakMinutes = 5;
        this.breakSinceMinutes = 5;
    }

    /**
     * Counts a showing only when entering gate or gateStrip from a non-gate state, so switching
     * between gate and gateStrip does not raise gateShownCount. Returns the source only for those
     * two modes with a non-null source.
     */
    public final String recordGate(String mode, String source, long now) {
        boolean wasGate = Intrinsics.areEqual(this.state, "gate") || Intrinsics.areEqual(this.state, "gateStrip");
        boolean isGate = mode.equals("gate") || mode.equals("gateStrip");
        if (isGate && !wasGate) {
            this.gateShownCount++;
            this.log.handle("gate showing #" + this.gateShownCount + " as " + mode);
        }
        // Any mode, gated or not, marks the overlay as showing and restarts the timer that
        // evaluate uses for its 3000 ms refresh window.
        this.gateShowing = true;
        this.state = mode;
        this.stateStartedAt = now;
        if (!isGate || source == null) {
            return null;
        }
        this.gateSource = source;
        return source;
    }

    public final TickOut evaluate(TickIn tickIn) {
        long now = tickIn.nowElapsed;
        long wall = tickIn.nowWall;
        // The tick's overlayUp is taken as truth; a hidden overlay drops the remembered mode, so
        // the next wanted mode is shown fresh.
        this.gateShowing = tickIn.overlayUp;
        if (!tickIn.overlayUp) {
            this.state = null;
        }
        // screen just came on: count it as activity
        if (tickIn.screenOn && !this.lastPresent) {
            synchronized (this.counters) {
                // Only moves lastActive forward, keeping a later touch time already recorded.
                if (now > this.counters.lastActive) {
                    this.counters.lastActive = now;
                }
            }
        }
        this.lastPresent = tickIn.screenOn;
        String key = this.window.key;
        boolean watched = key != null && this.gatePackages.contains(key);
        boolean quiet = now < this.quietUntil;
        String current = this.state;
        boolean modal = current != null && UsageWatcher.isModal(current);
        TimeStats stats = this.counters;
        // idle: no activity for 10 minutes, unless never touched after 30 minutes of use
        boolean idle = !(stats.touchCount == 0 && stats.totalMillis >= 600000 * 3) && now - stats.lastActive > 600000;
        ClosedSession closedSession = null;
        SessionWindow sessionWindow = this.window;
        // While a modal is up or the user is idle, the open session is closed and returned. The
        // key is restored with zero times, so the branch below restarts timing at the next active
        // tick.
        if (modal || idle) {
            String keptKey = sessionWindow.key;
            closedSession = sessionWindow.takeSession();
            sessionWindow.lastSeenAt = now;
            sessionWindow.key = keptKey;
            sessionWindow.startTime = 0L;
            sessionWindow.lastTime = 0L;
        } else if (sessionWindow.key != null && sessionWindow.startTime == 0) {
            sessionWindow.startTime = now;
            sessionWindow.lastTime = now;
        }
        long previous = this.lastTime;
        // The first tick has no previous time and steps 0; after a stalled poll, a 5000 ms gap
        // counts as only 2100 ms below.
        long elapsed = previous == 0 ? 0L : now - previous;
        this.lastTime = now;
        // per-tick step, capped at 2100 ms
        long step = elapsed <= 0 ? 0L : (elapsed <= 2100L ? elapsed : 2100L);
        // Total usage grows for any watched package with the screen on, even while modal, idle or
        // in the dismissal cool-down.
        if (watched && tickIn.screenOn) {
            synchronized (this.counters) {
                if (step > 0) {
                    this.counters.totalMillis += step;
                }
            }
        }
        long dismissedAt = this.lastDismissedAt;
        // True within 24 h (86,400,000 ms) of a dismissal on the wall clock; a clock set back
        // before the dismissal does not count.
        boolean recentlyDismissed = dismissedAt > 0 && 0 <= (wall - dismissedAt) && (wall - dismissedAt) < 86400000;
        int deducted = 0;
        if (watched && step > 0 && tickIn.screenOn && !modal && !idle && !recentlyDismissed) {
            // Sub-second remainders carry over in pendingMillis: pending 400 plus a 700 ms step
            // gives 1100, which deducts 1 s and keeps 100 ms; the budget clamps at 0.
            long pending = this.pendingMillis + step;
            int seconds = (int) (pending / 1000);
            this.pendingMillis = pending % 1000;
            if (seconds > 0) {
                int left = this.remainingSeconds - seconds;
                this.remainingSeconds = left < 0 ? 0 : left;
                deducted = seconds;
            }
        }
        String gatedKey = watched ? key : null;
        String lastSheetKey = this.sheetKey;
        // newGatedKey is reported only when the tick enters a different watched package; it is
        // null when nothing changed or a watched package was left.
        String newGatedKey = Intrinsics.areEqual(gatedKey, lastSheetKey) ? null : gatedKey;
        if (!Intrinsics.areEqual(gatedKey, lastSheetKey)) {
            this.sheetKey = gatedKey;
            if (gatedKey != null) {
                // Entering a watched package clears the passed marker and re-arms the modals and
                // the break, so the gate is asked again.
                this.lastGate = null;
                this.presence.reset(this.counters);
                OpenSession openSession = this.repeatTracker;
                boolean sameSession;
                synchronized (openSession) {
                    // Returning to the same package within 10 minutes (600,000 ms) keeps the
                    // presence counter; otherwise it is zeroed.
                    sameSession = Intrinsics.areEqual(openSession.pkg, gatedKey) && now - openSession.lastSeenAtElapsed <= 600000;
                }
                if (!sameSession) {
                    synchronized (this.presence) {
                        this.presence.counter = 0;
                    }
                }
                this.breakArmed = false;
                this.highModalArmed = false;
                this.lowModalArmed = false;
                this.modalSeconds = 0;
                // Re-entering the same package within an hour keeps gateShownCount; a new package
                // or a stale window restarts the count.
                if (!gatedKey.equals(this.repeatKey) || this.repeatStart <= 0 || now - this.repeatStart > 3600000) {
                    this.repeatKey = gatedKey;
                    this.repeatStart = now;
                    this.gateShownCount = 0;
                    this.log.handle("repeat window reset for " + gatedKey);
                }
            } else {
                newGatedKey = null;
            }
        }
        // Passed holds once lastGate equals the foreground key; lastGate is cleared above on every
        // entry to a watched package.
        boolean passed = key != null && Intrinsics.areEqual(this.lastGate, key);
        this.lastRemaining = this.remainingSeconds;
        // Once the budget is spent, the low-time modal is disarmed.
        if (this.remainingSeconds <= 0) {
            this.modalSeconds = 0;
        } else if (watched && !quiet && passed) {
            int shownSeconds = this.modalSeconds;
            int remaining = this.remainingSeconds;
            Integer swapTo = null;
            // A 300 s modal still pending when the budget falls to 60 s or less is switched in
            // place to the 60 s one, rather than queuing a second modal.
            if (shownSeconds == 300 && !this.lowModalArmed && remaining <= 60) {
                this.lowModalArmed = true;
                swapTo = 60;
            }
            if (swapTo != null) {
                this.modalSeconds = swapTo;
                this.log.handle("low modal swapped to " + swapTo + "s in place at " + this.remainingSeconds + "s");
            } else if (this.modalSeconds == 0) {
                int left = this.remainingSeconds;
                int threshold = 0;
                if (left > 0) {
                    if (!this.lowModalArmed && left <= 60) {
                        threshold = 60;
                    } else if (!this.highModalArmed && 61 <= left && left < 301) {
                        threshold = 300;
                    }
                }
                if (threshold != 0) {
                    if (threshold == 300) {
                        this.highModalArmed = true;
                    }
                    if (threshold == 60) {
                        this.lowModalArmed = true;
                    }
                    this.modalSeconds = threshold;
                    this.log.handle("low modal armed at " + this.remainingSeconds + "s (threshold " + threshold + "s)");
                }
            }
        }
        this.presence.onSession(this.counters, now, tickIn.gapMs, watched, passed, quiet, this.state, tickIn.audioActive);
        // Whole seconds of the banked total, e.g. 125,400 ms gives 125.
        this.elapsedSeconds = (int) (this.presence.bankedTotal / 1000);
        if (!this.breakArmed) {
            TimeBank bank = this.presence;
            int breakMinutes = this.breakMinutes;
            long banked = bank.bankedTotal;
            // A break arms once banked presence reaches the interval, e.g. 5 minutes is 300,000
            // ms. The bank is reset for the next interval, and breakArmed stays set until
            // something clears it, as TouchCallback kind 0 does.
            if (breakMinutes > 0 && banked >= breakMinutes * 60000L) {
                bank.reset(this.counters);
                this.breakArmed = true;
                this.breakSinceMinutes = this.presence.addCount(this.breakMinutes);
                this.log.handle("break sheet armed (every " + this.breakMinutes + "m, since gate " + this.breakSinceMinutes + "m)");
            }
        }
        long lastDismissed = this.lastDismissedAt;
        int remaining = this.remainingSeconds;
        boolean exitReport = now < this.exitReportUntil;
        boolean modalDue = this.modalSeconds != 0;
        boolean breakDue = this.breakArmed;
        boolean lowDue = watched && !quiet && passed && this.remainingSeconds > 0;
        boolean strip = this.gateStripped;
        String wanted = null;
        boolean refresh = true;
        // pick the overlay to show; nothing within a day of a dismissal
        if (tickIn.canReadForeground) {
            if (lastDismissed > 0 && 0 <= (wall - lastDismissed) && (wall - lastDismissed) < 86400000) {
                wanted = null;
            } else if (exitReport) {
                wanted = "exit";
            } else if (key != null && watched && !quiet && remaining <= 0) {
                wanted = "gate";
            } else if (key != null && watched && !quiet) {
                if (!passed) {
                    wanted = strip ? "gateStrip" : "gate";
                } else if (modalDue) {
                    wanted = "lowModal";
                } else if (breakDue) {
                    wanted = "break";
                } else if (lowDue) {
                    wanted = "low";
                }
            }
        }
        boolean showing = this.gateShowing;
        OverlayAction action;
        String shownSource = null;
        boolean cleared = false;
        // Nothing wanted clears a showing overlay (NONE) or returns ALL; a new mode is shown; a
        // different mode replaces the current one; the same mode returns ALL.
        if (wanted == null) {
            if (showing) {
                this.gateShowing = false;
                this.state = null;
                action = Mode.NONE;
                cleared = true;
            } else {
                action = Mode.ALL;
            }
        } else if (!showing) {
            shownSource = recordGate(wanted, key, now);
            action = new ShowMode(wanted, key);
        } else if (!wanted.equals(this.state)) {
            this.gateShowing = false;
            shownSource = recordGate(wanted, key, now);
            action = new ReplaceMode(wanted, key);
            cleared = true;
        } else {
            action = Mode.ALL;
        }
        // Refresh is requested only while low or lowModal is showing, or during the first 3000 ms
        // of any other mode.
        if (!this.gateShowing) {
            refresh = false;
        } else {
            String shownMode = this.state;
            long shownAt = this.stateStartedAt;
            if (shownMode == null || (!shownMode.equals("low") && !shownMode.equals("lowModal") && (shownAt <= 0 || 0 > (now - shownAt) || (now - shownAt) >= 3000))) {
                refresh = false;
            }
        }
        return new TickOut(closedSession, action, refresh, newGatedKey, shownSource, cleared, deducted, watched);
    }
}
