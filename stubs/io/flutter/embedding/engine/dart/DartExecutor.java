// Stand-in for the Flutter embedding's DartExecutor: routes channel calls between Java handlers and whoever plays Dart.
package io.flutter.embedding.engine.dart;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    /** Plays the Dart side: receives the calls that Java makes to Dart. */
    public interface DartSide {
        void receive(String channel, MethodCall call, MethodChannel.Result result);
    }

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }

    private static final MethodChannel.Result IGNORED = new MethodChannel.Result() {
        public void success(Object result) {
        }

        public void error(String errorCode, String errorMessage, Object errorDetails) {
        }

        public void notImplemented() {
        }
    };

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    public volatile DartSide dartSide;
    /** The last entrypoint asked for; no Dart runs. */
    public volatile DartEntrypoint entrypoint;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void executeDartEntrypoint(DartEntrypoint entrypoint, List<String> args) {
        this.entrypoint = entrypoint;
    }

    /** A null handler unregisters the channel. */
    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    /** Hands the call to dartSide (a null callback becomes one that ignores replies); dropped without one. */
    @Override
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result callback) {
        DartSide side = dartSide;
        if (side != null) {
            side.receive(channel, new MethodCall(method, arguments), callback == null ? IGNORED : callback);
        }
    }

    public MethodChannel.MethodCallHandler methodHandler(String channel) {
        return methodHandlers.get(channel);
    }

    public EventChannel.StreamHandler streamHandler(String channel) {
        return streamHandlers.get(channel);
    }

    /** Drops every registered handler (the engine's destroy). */
    public void clearHandlers() {
        methodHandlers.clear();
        streamHandlers.clear();
    }
}
