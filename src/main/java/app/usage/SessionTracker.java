package app.usage;

import kotlin.collections.EmptySet;
import coroutine.EventSource;
import extensions.ExtensionHandler;
import kotlin.jvm.internal.Intrinsics;
import utils.OverlayAction;

import java.util.Set;

/**
 * Per-tick state machine that times the foreground app and picks which overlay to show. Fields
 * read from other threads are volatile. Read-modify-write updates on counters, presence and
 * repeatTracker happen under that object's monitor.
 */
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
        this.gatePackages = EmptySet.INSTANCE;
        this.breakMinutes = 5;
        this.breakSinceMinutes = 5;
    }

    /**
     * Counts a showing only when entering gate or gateStrip from a non-gate state, so switching
     * between gate and gateStrip does not raise gateShownCount. Returns the source only for those
     * two modes with a non-null str2.
     */
    public final String recordGate(String str, String str2, long j) {
        boolean z2 = Intrinsics.areEqual(this.state, "gate") || Intrinsics.areEqual(this.state, "gateStrip");
        boolean z3 = str.equals("gate") || str.equals("gateStrip");
        if (z3 && !z2) {
            this.gateShownCount++;
            this.log.handle("gate showing #" + this.gateShownCount + " as " + str);
        }
        this.gateShowing = true;
        this.state = str;
        this.stateStartedAt = j;
        if (!z3 || str2 == null) {
            return null;
        }
        this.gateSource = str2;
        return str2;
    }

    public final TickOut evaluate(TickIn tickIn) {
        long j = tickIn.nowElapsed;
        long j2 = tickIn.nowWall;
        this.gateShowing = tickIn.overlayUp;
        // A tick without the overlay up always forgets the mode, so the next overlay is treated as
        // a fresh show.
        if (!tickIn.overlayUp) {
            this.state = null;
        }
        // screen just came on: count it as activity
        if (tickIn.screenOn && !this.lastPresent) {
            TimeStats timeStats0 = this.counters;
            synchronized (timeStats0) {
                // lastActive only moves forward, so an out-of-order timestamp cannot make the app
                // look idle.
                if (j > timeStats0.lastActive) {
                    timeStats0.lastActive = j;
                }
            }
        }
        this.lastPresent = tickIn.screenOn;
        String str = this.window.key;
        boolean z = str != null && this.gatePackages.contains(str);
        boolean z2 = j < this.quietUntil;
        String str2 = this.state;
        boolean z3 = str2 != null && UsageWatcher.isModal(str2);
        TimeStats timeStats = this.counters;
        // idle: no activity for 10 minutes, unless never touched after 30 minutes of use
        boolean z4 = !(timeStats.touchCount == 0 && timeStats.totalMillis >= 600000 * 3) && j - timeStats.lastActive > 600000;
        ClosedSession closedSession = null;
        boolean z5 = z3 || z4;
        SessionWindow sessionWindow = this.window;
        // While gated or idle, the open session is closed and handed back. The key is kept with
        // startTime 0, so timing restarts on the next ungated tick.
        if (z5) {
            String str3 = sessionWindow.key;
            closedSession = sessionWindow.takeSession();
            sessionWindow.lastSeenAt = j;
            sessionWindow.key = str3;
            sessionWindow.startTime = 0L;
            sessionWindow.lastTime = 0L;
        } else if (sessionWindow.key != null && sessionWindow.startTime == 0) {
            sessionWindow.startTime = j;
            sessionWindow.lastTime = j;
        }
        long j3 = this.lastTime;
        // The first tick after start has lastTime 0 and counts as a zero step. A 5 s stall counts
        // as only 2100 ms.
        long j4 = j3 == 0 ? 0L : j - j3;
        this.lastTime = j;
        // per-tick step, capped at 2100 ms
        long coerceAtMost = j4 <= 0 ? 0L : (j4 <= 2100L ? j4 : 2100L);
        boolean z6 = z && tickIn.screenOn;
        if (z6) {
            TimeStats timeStats3 = this.counters;
            synchronized (timeStats3) {
                if (coerceAtMost > 0) {
                    timeStats3.totalMillis += coerceAtMost;
                }
            }
        }
        long j5 = this.lastDismissedAt;
        // A dismissal suppresses countdown for 24 h of wall time. A negative difference, from a
        // clock set back, does not count as recent.
        boolean z7 = j5 > 0 && 0 <= (j2 - j5) && (j2 - j5) < 86400000;
        int i = 0;
        // Sub-second remainders carry over in pendingMillis. For example, two 700 ms steps give
        // 1400 ms: 1 s is deducted and 400 ms is kept. remainingSeconds never drops below 0.
        if (z && coerceAtMost > 0 && tickIn.screenOn && !z3 && !z4 && !z7) {
            long j6 = this.pendingMillis + coerceAtMost;
            int i2 = (int) (j6 / 1000);
            this.pendingMillis = j6 % 1000;
            if (i2 > 0) {
                int i3 = this.remainingSeconds - i2;
                this.remainingSeconds = i3 < 0 ? 0 : i3;
                i = i2;
            }
        }
        String str4 = z ? str : null;
        String str5 = this.sheetKey;
        // Non-null only on the tick the gated key changes to a new non-null value.
        String str6 = Intrinsics.areEqual(str4, str5) ? null : str4;
        if (!Intrinsics.areEqual(str4, str5)) {
            this.sheetKey = str4;
            if (str4 != null) {
                this.lastGate = null;
                this.presence.reset(this.counters);
                OpenSession openSession = this.repeatTracker;
                boolean sameSession;
                synchronized (openSession) {
                    // The same package seen again within 10 minutes keeps its presence counter.
                    // Otherwise the counter restarts.
                    sameSession = Intrinsics.areEqual(openSession.pkg, str4) && j - openSession.lastSeenAtElapsed <= 600000;
                }
                if (!sameSession) {
                    TimeBank timeBank = this.presence;
                    synchronized (timeBank) {
                        timeBank.counter = 0;
                    }
                }
                this.breakArmed = false;
                this.highModalArmed = false;
                this.lowModalArmed = false;
                this.modalSeconds = 0;
                // The repeat window lasts one hour per package. A different package, an unset
                // start or an older start resets gateShownCount.
                if (!str4.equals(this.repeatKey) || this.repeatStart <= 0 || j - this.repeatStart > 3600000) {
                    this.repeatKey = str4;
                    this.repeatStart = j;
                    this.gateShownCount = 0;
                    this.log.handle("repeat window reset for " + str4);
                }
            } else {
                str6 = null;
            }
        }
        boolean z8 = str != null && Intrinsics.areEqual(this.lastGate, str);
        this.lastRemaining = this.remainingSeconds;
        if (this.remainingSeconds <= 0) {
            this.modalSeconds = 0;
        } else if (z && !z2 && z8) {
            int i4 = this.modalSeconds;
            int i5 = this.remainingSeconds;
            Integer num = null;
            // A 300 s modal already up is swapped in place to 60 s once at most 60 s remain.
            if (i4 == 300 && !this.lowModalArmed && i5 <= 60) {
                this.lowModalArmed = true;
                num = 60;
            }
            if (num != null) {
                this.modalSeconds = num;
                this.log.handle("low modal swapped to " + num + "s in place at " + this.remainingSeconds + "s");
            } else if (this.modalSeconds == 0) {
                int i6 = this.remainingSeconds;
                int threshold = 0;
                // At most 60 s left arms the 60 s modal, and 61 to 300 s arms the 300 s one. Each
                // arms once until the gated key changes.
                if (i6 > 0) {
                    if (!this.lowModalArmed && i6 <= 60) {
                        threshold = 60;
                    } else if (!this.highModalArmed && 61 <= i6 && i6 < 301) {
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
        this.presence.onSession(this.counters, j, tickIn.gapMs, z, z8, z2, this.state, tickIn.audioActive);
        this.elapsedSeconds = (int) (this.presence.bankedTotal / 1000);
        if (!this.breakArmed) {
            TimeBank timeBank3 = this.presence;
            int i7 = this.breakMinutes;
            long j7 = timeBank3.bankedTotal;
            // With the default 5 minutes this fires at 300000 ms banked. The bank is reset so the
            // next break needs another full period.
            if (i7 > 0 && j7 >= i7 * 60000L) {
                timeBank3.reset(this.counters);
                this.breakArmed = true;
                this.breakSinceMinutes = this.presence.addCount(this.breakMinutes);
                this.log.handle("break sheet armed (every " + this.breakMinutes + "m, since gate " + this.breakSinceMinutes + "m)");
            }
        }
        long j8 = this.lastDismissedAt;
        int i8 = this.remainingSeconds;
        int i9 = j < this.exitReportUntil ? 1 : 0;
        int i10 = this.modalSeconds != 0 ? 1 : 0;
        boolean z9 = this.breakArmed;
        int i11 = (!z || z2 || !z8 || this.remainingSeconds <= 0) ? 0 : 1;
        boolean z10 = this.gateStripped;
        String str7 = null;
        boolean z11 = true;
        // pick the overlay to show; nothing within a day of a dismissal
        if (tickIn.canReadForeground) {
            if (j8 > 0 && 0 <= (j2 - j8) && (j2 - j8) < 86400000) {
                str7 = null;
            } else if (i9 != 0) {
                str7 = "exit";
            } else if (str != null && z && !z2 && i8 <= 0) {
                str7 = "gate";
            } else if (str != null && z && !z2) {
                if (!z8) {
                    str7 = z10 ? "gateStrip" : "gate";
                } else if (i10 != 0) {
                    str7 = "lowModal";
                } else if (z9) {
                    str7 = "break";
                } else if (i11 != 0) {
                    str7 = "low";
                }
            }
        }
        boolean z12 = this.gateShowing;
        OverlayAction action;
        String str8 = null;
        boolean z13 = false;
        // No overlay wanted tears down a showing one. A different mode replaces the current one,
        // and the same mode leaves it untouched.
        if (str7 == null) {
            if (z12) {
                this.gateShowing = false;
                this.state = null;
                action = Mode.NONE;
                z13 = true;
            } else {
                action = Mode.ALL;
            }
        } else if (!z12) {
            str8 = recordGate(str7, str, j);
            action = new ShowMode(str7, str);
        } else if (!str7.equals(this.state)) {
            this.gateShowing = false;
            str8 = recordGate(str7, str, j);
            action = new ReplaceMode(str7, str);
            z13 = true;
        } else {
            action = Mode.ALL;
        }
        if (!this.gateShowing) {
            z11 = false;
        } else {
            String str9 = this.state;
            long j9 = this.stateStartedAt;
            // True only for low or lowModal, or for any other mode within its first 3000 ms.
            if (str9 == null || (!str9.equals("low") && !str9.equals("lowModal") && (j9 <= 0 || 0 > (j - j9) || (j - j9) >= 3000))) {
                z11 = false;
            }
        }
        return new TickOut(closedSession, action, z11, str6, str8, z13, i, z);
    }
}
