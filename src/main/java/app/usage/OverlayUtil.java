/*
 * Static helpers for the overlay: stopping the overlay service, opening the main activity on an
 * earn route, and binding the "neo/overlay" method channel to the cached Flutter engine. The
 * channel and the engine it was built on are kept in static fields, so attachChannel builds a new
 * channel only when the cached engine instance changes. mainHandler lets the pollers and
 * refreshers run on the main thread.
 */
package app.usage;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nornebex.neo.MainActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import flutter.overlay.window.flutter_overlay_window.OverlayService;

import java.net.URLEncoder;

import io.flutter.plugin.common.MethodChannel;

public abstract class OverlayUtil {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static MethodChannel channel;
    public static FlutterEngine cachedEngine;
    public static boolean attached;

    public static void stopOverlay(Context context) {
        try {
            Intent overlayIntent = new Intent(context, OverlayService.class);
            context.stopService(overlayIntent);
        } catch (Throwable errorLog) {
            // Failures are logged and swallowed, so callers never see an exception.
            Log.e("NEO", "overlay stop failed", errorLog);
        }
    }

    public static void launchEarnScreen(Context context, String packageInfo, String earnRoute) {
        try {
            Intent launchIntent = new Intent(context, MainActivity.class);
            // NEW_TASK is needed because the context may not be an activity; REORDER_TO_FRONT
            // brings an existing MainActivity forward.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // A null or empty package leaves the route as is; otherwise the package is URL-encoded
            // into the query, e.g. "/earn" with "com.x y" becomes "/earn?a=com.x+y".
            String targetRoute = (packageInfo != null && packageInfo.length() != 0)
                    ? (earnRoute + "?a=" + URLEncoder.encode(packageInfo, "UTF-8"))
                    : earnRoute;
            launchIntent.putExtra("neo_route", targetRoute);
            context.startActivity(launchIntent);
        } catch (Throwable errorLog) {
            Log.e("NEO", "earn screen launch failed", errorLog);
        }
    }

    public static boolean attachChannel(Context context) {
        FlutterEngine engine = FlutterEngineCache.getInstance().get("myCachedEngine");
        if (engine == null) {
            // Returning false lets OverlayAttachPoller try again later.
            return false;
        }
        // Compared by identity, so a rebuilt engine gets a new channel and handler while the same
        // engine keeps the existing one.
        if (engine != cachedEngine) {
            MethodChannel newChannel = new MethodChannel(engine.getDartExecutor(), "neo/overlay");
            newChannel.setMethodCallHandler(new WatchChannelHandler(context, 1));
            channel = newChannel;
            cachedEngine = engine;
            Log.i("NEO", "overlay channel attached (neo/overlay)");
        }
        // A refresh is sent on every successful call, including when the channel was already
        // bound.
        MethodChannel current = channel;
        if (current != null) {
            current.invokeMethod("refresh", null, null);
        }
        return true;
    }
}
