// Stand-in for the flutter_overlay_window plugin's OverlayService: tracks running and caches the overlay engine.
package flutter.overlay.window.flutter_overlay_window;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

public class OverlayService extends Service {
    public static volatile boolean isRunning;

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        FlutterEngineCache cache = FlutterEngineCache.getInstance();
        if (cache.get("myCachedEngine") == null) {
            cache.put("myCachedEngine", new FlutterEngine(this));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This stub ignores the intent and shows nothing; the plugin's service attaches its
        // overlay view here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        super.onDestroy();
    }
}
