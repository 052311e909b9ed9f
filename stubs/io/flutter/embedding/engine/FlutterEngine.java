// Stand-in for the Flutter embedding's FlutterEngine: runs no Dart, only holds the executor that routes channel calls.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    public final FlutterJNI nativeBridge = new FlutterJNI();
    private final DartExecutor dartExecutor = new DartExecutor();
    private volatile boolean destroyed;

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public void destroy() {
        dartExecutor.clearHandlers();
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
