// Stand-in for Flutter's generated GeneratedPluginRegistrant: this app has no Java plugins, so it only logs.
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(FlutterEngine engine) {
        Log.i("GeneratedPluginRegistrant", "no Java plugins to register with " + engine);
    }
}
