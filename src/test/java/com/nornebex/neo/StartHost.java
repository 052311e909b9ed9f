/*
 * Runs MainActivity under Robolectric from a plain main and replays a script of Dart-side steps,
 * printing each result so that a run can be compared as text. main runs the Play test through
 * JUnitCore. play reads and filters the script, launches the activity and points Java-to-Dart
 * traffic at toDart. For each line it calls a handler, lets time pass, adds usage events or
 * attaches an event sink, and after every line services() brings started services up and destroys
 * stopped ones. The services map and the package in front are the state that carries from line to
 * line.
 */
package com.nornebex.neo;

import static org.robolectric.Shadows.shadowOf;
import android.app.Application;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.Looper;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager;

/**
 * The app's start: MainActivity under Robolectric with the engine stand-in; plays the Dart side
 * from the file named by -Dneo.calls, a line each (# comments and blank lines skipped):
 *   CHANNEL METHOD [JSON]  a call to the handler on that channel; the reply is printed
 *   wait MS                lets MS milliseconds pass
 *   route R                (first line only) the launching intent's neo_route extra
 *   foreground PKG         PKG comes to the front (the app in front pauses, PKG resumes: usage events)
 *   listen CHANNEL         attaches an event sink that prints the events
 */
public final class StartHost {
    /**
     * The Robolectric runner builds the Android environment; the exit status is 0 only when the
     * run passed, and each failure's trace goes to stderr.
     */
    public static void main(String[] args) {
        org.junit.runner.Result run = new JUnitCore().run(Play.class);
        for (Failure f : run.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(run.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Play {
        /**
         * One controller per service class name, so a repeated start reuses the live service
         * instead of creating another.
         */
        private final Map<String, ServiceController<?>> services = new HashMap<>();
        private Application app;
        private FlutterEngine engine;
        /**
         * Null before the first foreground line; keeps the package whose pause is emitted before
         * the next resume.
         */
        private String front;

        @Test
        public void play() throws Exception {
            List<String> lines = new ArrayList<>();
            for (String l : Files.readAllLines(Paths.get(System.getProperty("neo.calls")))) {
                // Trimming and dropping blank and # lines comes before the route check, so a route
                // line may follow comments.
                if (!(l = l.trim()).isEmpty() && !l.startsWith("#")) {
                    lines.add(l);
                }
            }
            app = RuntimeEnvironment.getApplication();
            Intent launch = new Intent(app, MainActivity.class);
            if (!lines.isEmpty() && lines.get(0).startsWith("route ")) {
                // Only the first remaining line can be a route; substring(6) drops "route ".
                launch.putExtra("neo_route", lines.remove(0).substring(6));
            }
            engine = Robolectric.buildActivity(MainActivity.class, launch).setup().get().getFlutterEngine();
            // Every call Java sends toward Dart on the main engine now lands in toDart.
            engine.getDartExecutor().dartSide = Play::toDart;
            System.out.println("neo host: MainActivity started under Robolectric; engine stand-in, no Dart");
            for (String line : lines) {
                // At most three parts, so a JSON argument keeps its inner spaces: "neo/watch
                // setDayStartHour {"hour": 4}" gives channel, method and the JSON text.
                String[] p = line.split("\\s+", 3);
                if (p[0].equals("wait")) {
                    System.out.println(line);
                    pass(Long.parseLong(p[1]));
                } else if (p[0].equals("foreground")) {
                    if (front != null) {
                        usageEvent(UsageEvents.Event.ACTIVITY_PAUSED, front);
                    }
                    usageEvent(UsageEvents.Event.ACTIVITY_RESUMED, front = p[1]);
                    System.out.println(line);
                } else if (p[0].equals("listen")) {
                    listen(p[1]);
                } else {
                    // Any other first word is taken as a channel; with no third part the call
                    // carries null arguments.
                    System.out.println(line + " -> " + call(p[0], p[1], p.length > 2 ? json(new JSONTokener(p[2]).nextValue()) : null));
                }
                // Runs after every line, so services started by a call are up before the next
                // line.
                services();
            }
        }

        private void usageEvent(int type, String pkg) {
            // Each event is stamped with the current time and a class named after the package plus
            // ".Main".
            shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(
                    ShadowUsageStatsManager.EventBuilder.buildEvent().setEventType(type)
                            .setTimeStamp(System.currentTimeMillis()).setPackage(pkg).setClass(pkg + ".Main").build());
        }

        private void listen(String channel) {
            // Listens with null arguments; end of stream is ignored.
            engine.getDartExecutor().streamHandler(channel).onListen(null, new EventChannel.EventSink() {
                public void success(Object event) {
                    System.out.println("event " + channel + " " + show(event));
                }
                public void error(String code, String message, Object details) {
                    System.out.println("event " + channel + " error " + code + ": " + message);
                }
                public void endOfStream() {
                }
            });
            System.out.println("listen " + channel + " -> listening");
        }

        /** To the main engine's handler, else the overlay engine's. */
        private String call(String channel, String method, Object args) {
            MethodChannel.MethodCallHandler handler = engine.getDartExecutor().methodHandler(channel);
            FlutterEngine overlay = FlutterEngineCache.getInstance().get("myCachedEngine");
            // The overlay engine is asked only when the main engine has no handler on that
            // channel.
            if (handler == null && overlay != null) {
                handler = overlay.getDartExecutor().methodHandler(channel);
            }
            if (handler == null) {
                return "no handler on " + channel;
            }
            Reply r = new Reply();
            handler.onMethodCall(new MethodCall(method, args), r);
            r.await();
            // await gives up after 10 s, so an unanswered call prints a marker instead of
            // blocking; not implemented is checked before an error, and an error before the value.
            return !r.done ? "(no answer yet)" : r.notImplemented ? "not implemented"
                    : r.errorCode != null ? "error " + r.errorCode + ": " + r.errorMessage : show(r.value);
        }

        /** 100 ms steps: the wall clock (by sleeping), the main looper, then the watch service's worker. */
        private void pass(long ms) throws Exception {
            long wall = System.currentTimeMillis();
            for (long t = 0; t < ms; t += 100) {
                // Sleeping up to wall plus the step's end lets an overslept step shorten the next;
                // ms = 250 runs steps of 100, 100 and 50, ending near wall + 250.
                Thread.sleep(Math.max(0, wall + Math.min(t + 100, ms) - System.currentTimeMillis()));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - t)));
                ServiceController<?> watch = services.get(WatchService.class.getName());
                if (watch != null) {
                    // The worker has its own looper, so its tasks run only when it is idled here;
                    // the main looper is idled again to deliver what it posted.
                    shadowOf(((WatchService) watch.get()).worker.getLooper()).idle();
                }
                shadowOf(Looper.getMainLooper()).idle();
                services();
            }
        }

        /** Brings up started services, destroys stopped ones. */
        private void services() throws Exception {
            Intent i;
            // Stops first: a replaced overlay is stopped, then started again.
            while ((i = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<?> c = services.remove(i.getComponent().getClassName());
                if (c != null) {
                    c.destroy();
                    System.out.println("service down: " + i.getComponent().getClassName());
                }
            }
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                String name = i.getComponent().getClassName();
                ServiceController<?> c = services.get(name);
                if (c == null) {
                    // The class is loaded by name from the started intent and created once;
                    // startCommand then runs on every start, with flags 0 and start id 1.
                    c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
                    services.put(name, c);
                    System.out.println("service up: " + name);
                }
                c.startCommand(0, 1);
            }
            FlutterEngine overlay = FlutterEngineCache.getInstance().get("myCachedEngine");
            // The overlay engine is created by a service, so its Dart side is attached the first
            // time it shows up in the cache.
            if (overlay != null && overlay.getDartExecutor().dartSide == null) {
                overlay.getDartExecutor().dartSide = Play::toDart;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }

        /** Java to Dart: printed, answered with null. */
        private static void toDart(String channel, MethodCall call, MethodChannel.Result result) {
            System.out.println("dart <- " + channel + " " + call.method
                    + (call.arguments == null ? "" : " " + show(call.arguments)));
            // Every Java-to-Dart call is answered at once, so Java code waiting on Dart never
            // stalls.
            result.success(null);
        }

        /**
         * Converts parsed JSON to Maps and Lists recursively, as handlers expect; JSON null
         * becomes Java null and other values pass through.
         */
        private static Object json(Object v) throws Exception {
            if (v instanceof JSONObject) {
                Map<String, Object> m = new HashMap<>();
                for (Iterator<String> k = ((JSONObject) v).keys(); k.hasNext(); ) {
                    String key = k.next();
                    m.put(key, json(((JSONObject) v).get(key)));
                }
                return m;
            }
            if (v instanceof JSONArray) {
                List<Object> l = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) v).length(); i++) {
                    l.add(json(((JSONArray) v).get(i)));
                }
                return l;
            }
            return v == JSONObject.NULL ? null : v;
        }

        private static String show(Object v) {
            // Strings are quoted and maps and iterables printed as JSON; escaped slashes are
            // undone so paths and channel names print as written.
            Object j = v instanceof String ? JSONObject.quote((String) v) : v instanceof Map || v instanceof Iterable ? JSONObject.wrap(v) : v;
            return String.valueOf(j).replace("\\/", "/");
        }
    }
}
