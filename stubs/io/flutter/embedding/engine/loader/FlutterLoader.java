// Stand-in for the Flutter embedding's FlutterLoader: only checks that initialization was started first.
package io.flutter.embedding.engine.loader;

import android.content.Context;

public class FlutterLoader {
    private volatile boolean started;

    public void startInitialization(Context applicationContext) {
        started = true;
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
        if (!started) {
            throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
        }
    }

    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
