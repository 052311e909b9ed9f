/*
 * Provides helpers for usage tracking and the Flutter event-stream handler. Static helpers parse
 * "yyyy-MM-dd" day keys, choose up to three packages, map overlay mode names to panel objects and
 * find the most recently resumed watched package. gapByDay splits a span of time across day keys
 * by calling parseDay for each key. As a StreamHandler, onListen stores a TaskCallback in the
 * static WatchService.eventListener, and onCancel clears it, so a newer onListen replaces the
 * previous sink.
 */
package app.usage;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MergedHelpers;

import io.flutter.plugin.common.EventChannel;

import com.nornebex.neo.WatchService;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import widget.WidgetHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * 사용시간 보조 — 날짜 키 파싱, 날짜별 시간 분배, 모드 → 오버레이 변환, 이벤트 리스너 등록/해제.
 */
public final class UsageWatcher implements EventChannel.StreamHandler {
    public static final UsageWatcher INSTANCE = new UsageWatcher();
    public static final int[] INTERVAL_OPTIONS = {5, 10, 15, 30};

    /** "yyyy-MM-dd" 날짜 키를 [zone] 기준 그날 0시(ms)로. 형식이 틀리면 null. */
    public static Long parseDay(String day, TimeZone zone) {
        // A fresh formatter is created on each call, so no formatter instance is shared between
        // threads.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(zone);
        // Non-lenient parsing rejects out-of-range fields such as month 13 or day 32 instead of
        // rolling them over; trailing text after a valid date is still ignored by
        // DateFormat.parse.
        format.setLenient(false);
        try {
            Date date = format.parse(day);
            if (date != null) {
                return date.getTime();
            }
        } catch (ParseException e) {
            // 형식이 틀리면 null
        }
        return null;
    }

    /** [preferred] 중 [available] 에 있는 것을 먼저, 모자라면 [available] 순서로 채워 최대 3개. */
    public static ArrayList<String> pickThree(ArrayList<String> preferred, List<String> available) {
        // available is converted to a set for the membership test, and picked.contains stops
        // duplicate entries in preferred from being added twice.
        Set availableSet = CollectionsKt.toSet(available);
        ArrayList<String> picked = new ArrayList<>();
        // A null preferred list counts as empty, so the result then comes only from available.
        for (String item : preferred == null ? (List<String>) (List) EmptyList.INSTANCE : preferred) {
            if (availableSet.contains(item) && !picked.contains(item) && picked.size() < 3) {
                picked.add(item);
            }
        }
        // With preferred [b, x, c] and available [a, b, c, d], the first loop picks b and c (x is
        // unavailable) and this loop adds a, giving [b, c, a]. The result has fewer than three
        // items only when available has fewer distinct items.
        for (String item : available) {
            if (picked.size() >= 3) {
                break;
            }
            if (!picked.contains(item)) {
                picked.add(item);
            }
        }
        return picked;
    }

    public static boolean isModal(String mode) {
        // The match is exact and case-sensitive; a null mode throws.
        return mode.equals("gate") || mode.equals("lowModal") || mode.equals("break");
    }

    /**
     * Modal modes and any unrecognised mode both map to the shared NoPanel.INSTANCE. The
     * other three modes get a new instance on each call.
     */
    public static MergedHelpers overlayFor(String mode) {
        if (!isModal(mode)) {
            if (mode.equals("gateStrip")) {
                return new TopPanel();
            }
            if (mode.equals("exit")) {
                return new BottomPanel();
            }
            if (mode.equals("low")) {
                return new EdgeBorder();
            }
        }
        return NoPanel.INSTANCE;
    }

    /** 감시 대상 중 보이는 창이 있는 패키지 가운데 가장 늦게 resumed 된 것. 없으면 null. */
    public static ForegroundEvent latestWatchedVisible(Visible visible, Set<String> watched) {
        // Packages with an empty activity set or no resumedAtMs entry are skipped. Because equal
        // times do not replace the current pick, a tie is decided by the map's iteration order:
        // with a at 100, b at 250 and c at 250, whichever of b or c comes first wins.
        ForegroundEvent latest = null;
        for (Map.Entry<String, Set<String>> entry : visible.activities.entrySet()) {
            String pkg = entry.getKey();
            if (!entry.getValue().isEmpty() && watched.contains(pkg)) {
                Long resumedAt = visible.resumedAtMs.get(pkg);
                if (resumedAt != null) {
                    long resumedAtMs = resumedAt;
                    if (latest != null && resumedAtMs <= latest.atMs) {
                        continue;
                    }
                    latest = new ForegroundEvent(pkg, resumedAtMs);
                }
            }
        }
        return latest;
    }

    /**
     * [lastMs] 부터 (지금 - 5분)까지를 날짜 키별 ms 로 나눈다. 오늘 키는 0 으로 먼저 넣고
     * (단 lastMs 가 지금보다 5초 넘게 미래면 넣지 않고 오늘 0시부터 센다), [days] 키에도 겹친 만큼 더한다.
     */
    public LinkedHashMap<String, Long> gapByDay(Set<String> days, long lastMs, long nowMs, TimeZone zone) {
        // The day rolls over dayStartHour hours after midnight: with 4, a time of 02:30 still
        // belongs to the previous day's key. todayStart is midnight of that key's date, not the
        // shifted start.
        int dayStartHour = WidgetHelper.clampInt(WatchService.dayStartHour, 0, 23);
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(zone);
        String today = format.format(new Date(nowMs - dayStartHour * 3600000L));
        LinkedHashMap<String, Long> result = new LinkedHashMap<>();
        // lastMs <= 0 means there is no previous time. A lastMs more than 5000 ms ahead of nowMs
        // is treated as future, which omits the today key and counts from midnight of today's key
        // instead.
        boolean lastInFuture = lastMs > 0L && lastMs - nowMs > 5000L;
        if (!lastInFuture) {
            result.put(today, 0L);
        }
        Long todayStart = parseDay(today, zone);
        if (todayStart != null) {
            long fromMs = todayStart;
            // The last five minutes are left out. For example, with lastMs 0 and a current time of
            // 00:03 on the key's date, untilMs falls before todayStart, nothing is counted and the
            // result is {today: 0}.
            long untilMs = nowMs - 300000L;
            if (lastMs > 0L && !lastInFuture) {
                fromMs = lastMs;
            }
            if (untilMs > fromMs) {
                // today is always considered even when missing from days, and the set removes
                // duplicates, so a day listed twice is counted once.
                LinkedHashSet<String> allDays = new LinkedHashSet<>(MapsKt.mapCapacity(days.size() + 1));
                allDays.addAll(days);
                allDays.add(today);
                for (String day : allDays) {
                    Long dayStart = parseDay(day, zone);
                    if (dayStart != null) {
                        long dayStartMs = dayStart;
                        Calendar calendar = Calendar.getInstance(zone, Locale.US);
                        calendar.setTimeInMillis(dayStartMs);
                        // Adding one calendar day in the zone instead of 24 hours measures 23- and
                        // 25-hour daylight-saving days correctly.
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                        long dayEndMs = calendar.getTimeInMillis();
                        long start = Math.max(fromMs, dayStartMs);
                        long end = Math.min(untilMs, dayEndMs);
                        // If fromMs is 22:00 on the day before and untilMs is 01:00 today, with
                        // the previous day in days, that day gets 2 h and today gets 1 h.
                        if (end > start) {
                            Long prev = result.get(day);
                            // Amounts add to any existing entry, such as the 0 already stored for
                            // today.
                            result.put(day, end - start + (prev != null ? prev.longValue() : 0L));
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink sink) {
        // A main-looper handler makes the TaskCallback post each event to the sink on the main
        // thread.
        Handler handler = new Handler(Looper.getMainLooper());
        WatchService.eventListener = new TaskCallback(0, handler, sink);
    }

    @Override
    public void onCancel(Object arguments) {
        // After this, WatchService has no listener to pass events to.
        WatchService.eventListener = null;
    }
}
