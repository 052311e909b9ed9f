/*
 * onSession credits foreground time into pendingBank, which later either moves into bankedTotal or
 * is zeroed. Audio playback moves pending time at once. Otherwise settleStretch decides when a new
 * touchCount value appears: it banks if consecutive lastTouch values are at most 600000 ms apart.
 * settleStretch takes no lock of its own and runs under the lock only when called from onSession.
 */
package app.usage;

import coroutine.EventSource;
import extensions.ExtensionHandler;

// 사용 시간을 대기 적립분으로 모았다가 오디오 재생이나 스트레칭 확인 시 적립한다.
public final class TimeBank {
    public final ExtensionHandler log = new EventSource(1);
    /**
     * A value of -1 means no stretch has been settled since creation or reset.
     */
    public long lastStretchStart = -1;
    public volatile int counter;
    public volatile long pendingBank;
    public volatile long bankedTotal;
    public long lastSettledAt;

    public synchronized int addCount(int i) {
        this.counter += i;
        return this.counter;
    }

    // 조건을 만족하면 경과 시간(최대 2100ms)을 대기 적립분에 더한다.
    public synchronized void onSession(TimeStats sample, long now, long deltaMs, boolean foreground, boolean gatePassed, boolean paused, String overlay, boolean audioPlaying) {
        long stretchEndAt = sample.touchCount;
        // There is no violation when touchCount is 0 and totalMillis reaches 1,800,000, when
        // lastActive is within 600000 ms of now, or when audio is playing.
        boolean violation = !((stretchEndAt == 0L && sample.totalMillis >= 3 * 600000L) || now - sample.lastActive <= 600000L) && !audioPlaying;
        if (foreground && gatePassed && !paused && (overlay == null || (!overlay.equals("gate") && !overlay.equals("lowModal") && !overlay.equals("break"))) && !violation) {
            long pendingBank = this.pendingBank;
            long candidate;
            // The delta is clamped to 0..2100: for example, 5000 adds 2100, 800 adds 800 and -3
            // adds 0.
            if (deltaMs <= 0L) {
                candidate = 0L;
            } else {
                candidate = 2100L;
                if (deltaMs <= 2100L) {
                    candidate = deltaMs;
                }
            }
            this.pendingBank = pendingBank + candidate;
        }
        // Audio credits everything pending immediately, before stretch settling runs.
        if (audioPlaying && this.pendingBank > 0) {
            this.bankedTotal += this.pendingBank;
            log.handle("bank +" + this.pendingBank + "ms vouched (audio) total=" + this.bankedTotal + "ms");
            this.pendingBank = 0L;
        }
        settleStretch(sample);
    }

    /*
     * 새 스트레칭이 끝났을 때 한 번만 정산한다. 직전 스트레칭과의 간격이 10분 이내면
     * 대기 적립분을 적립하고, 아니면 버린다.
     * */
    public void settleStretch(TimeStats stretchSession) {
        long stretchEndAt = stretchSession.touchCount;
        // Each new touchCount value settles only once; equal or smaller values are ignored.
        if (stretchEndAt <= this.lastSettledAt) {
            return;
        }
        long stretchStartAt = stretchSession.lastTouch;
        long previous = this.lastStretchStart;
        long gap = -1L;
        if (previous != -1L) {
            gap = stretchStartAt - previous;
        }
        // With no earlier stretch the gap stays -1 and pending time is dropped; for example,
        // starts at 1,000,000 then 1,450,000 give a gap of 450,000, so the time is banked.
        if (previous != -1L && gap <= 600000L) {
            this.bankedTotal += this.pendingBank;
            log.handle("bank +" + this.pendingBank + "ms vouched (stretch " + gap + "ms) total=" + this.bankedTotal + "ms");
        } else {
            log.handle("bank -" + this.pendingBank + "ms dropped (stretch " + gap + "ms) total=" + this.bankedTotal + "ms");
        }
        this.pendingBank = 0L;
        this.lastStretchStart = stretchStartAt;
        this.lastSettledAt = stretchEndAt;
    }

    // 적립 상태를 모두 초기화한다.
    public synchronized void reset(TimeStats session) {
        this.bankedTotal = 0L;
        this.pendingBank = 0L;
        // Marking the current touchCount as settled keeps the stretch already recorded from being
        // settled again after reset.
        this.lastSettledAt = session.touchCount;
        this.lastStretchStart = -1L;
    }
}
