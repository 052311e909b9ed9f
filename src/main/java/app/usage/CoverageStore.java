/*
 * Holds per-key long coverage values and a last-seen wall time, backed by the owner's
 * SharedPreferences. load fills the map once from stored coverage and reads the timestamp. save
 * always writes the timestamp but rewrites coverage only while dirty is set, then clears dirty.
 * Both throw when owner.prefs is null.
 */
package app.usage;

import android.content.SharedPreferences;
import android.support.v4.media.session.MergedHelpers;

import com.nornebex.neo.WatchService;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;



import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public final class CoverageStore {
    public long lastSeenWall;
    public boolean dirty;
    public long lastTickAt;
    public boolean loaded;
    public final WatchService owner;
    public final ElapsedRealtimeSource elapsed;
    public final TimeZone zone;
    public final Function0 clock;
    /**
     * Insertion-ordered map from String keys to Number values; save persists each entry under
     * "cov_" plus its key.
     */
    public final LinkedHashMap coverage;

    public CoverageStore(WatchService owner) {
        this.owner = owner;
        this.elapsed = ElapsedRealtimeSource.instance;
        this.zone = TimeZone.getDefault();
        this.clock = ClockSource.CURRENT_TIME;
        this.coverage = new LinkedHashMap<>();
    }

    // 저장된 커버리지와 마지막 확인 시각을 한 번만 불러온다.
    public void load() {
        // This guard makes load idempotent, so stored entries are put into the map only once.
        if (this.loaded) {
            return;
        }
        this.loaded = true;
        this.coverage.putAll(MergedHelpers.storedCoverage(owner));
        SharedPreferences sharedPreferences = owner.prefs;
        if (sharedPreferences != null) {
            this.lastSeenWall = sharedPreferences.getLong("coverage_last_seen_wall", 0L);
        } else {
            // Throws UninitializedPropertyAccessException when the owner has no preferences yet.
            Intrinsics.throwUninitializedPropertyAccessException("store");
            throw null;
        }
    }

    // 마지막 확인 시각을 저장하고, 변경이 있었으면 커버리지도 함께 기록한다.
    public void save() {
        Map map;
        if (this.dirty) {
            map = new LinkedHashMap(this.coverage);
        } else {
            map = null;
        }
        SharedPreferences sharedPreferences = owner.prefs;
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit().putLong("coverage_last_seen_wall", this.lastSeenWall);
            if (map != null) {
                Set set = map.entrySet();
                Iterator it = set.iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    // Each entry gets its own key; for example, key "home" with value 42 is stored
                    // as "cov_home" = 42.
                    editor.putLong("cov_" + ((String) entry.getKey()), ((Number) entry.getValue()).longValue());
                }
            }
            editor.apply();
            // apply commits asynchronously, and dirty is cleared as soon as the write is queued.
            this.dirty = false;
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("store");
        throw null;
    }
}
