/*
 * Static helpers for an Android app's home-screen widgets, its overlay window settings and its
 * embedded Flutter engine. The widget path reads entries from the "neo_widgets" preferences and
 * marks a catalog entry active when the running watch service does not list it. It then draws each
 * cell into a bitmap and attaches a pending intent that opens the main activity on a route. Other
 * helpers read manifest metadata into an engine configuration, turn a network-policy XML resource
 * into a JSON array, pass window metrics to the engine, and schedule a daily rollover alarm.
 * Public static fields hold overlay window settings, which setFlag writes.
 */
package widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.nornebex.neo.DayRolloverReceiver;
import com.nornebex.neo.DockWidgetConfigActivity;
import com.nornebex.neo.DockWidgetProvider;
import com.nornebex.neo.MainActivity;
import com.nornebex.neo.R;
import com.nornebex.neo.StartWidgetProvider;
import com.nornebex.neo.WatchService;
import com.nornebex.neo.StartWidgetConfigActivity;

import overlay.OverlayState;

import coroutine.ContinuationState;
import coroutine.CoroutineMarkers;
import coroutine.FailureResult;
import coroutine.IncompleteState;
import coroutine.StateBox;
import coroutine.SuspensionException;

import coroutinescope.ScopedCoroutine;

import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;


import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import insets.InsetsBuilder;
import insets.InsetsBuilder29;
import insets.InsetsBuilder30;
import insets.InsetsBuilder34;
import insets.WindowInsetsState;

import windowmetrics.Api30Bounds;

import kotlin.Pair;
import kotlin.Result;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.EmptySet;

import app.usage.UsageWatcher;
import app.usage.WidgetRenderer;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.TypeIntrinsics;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.text.StringsKt;

import mapping.IntArrayMap;

import search.BinarySearch;

import kotlin.coroutines.CoroutineContext;

import app.imagedecode.ImageMetadata;

import config.EngineConfig;

import io.flutter.embedding.engine.FlutterEngine;
import engine.MetadataKey;

/**
 * Shared static state and helpers; subclasses supply the four abstract members at the end, none of
 * which the static code here calls.
 */
public abstract class WidgetHelper {
    /**
     * Height and width start at -1 until a caller assigns a size.
     */
    public static int windowHeight = -1;
    public static int windowWidth = -1;
    /**
     * Starts with the value setFlag picks for "flagNotFocusable" or "defaultFlag".
     */
    public static int windowFlag = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    public static int windowGravity = Gravity.CENTER;
    public static OverlayState overlayState;
    public static String overlayTitle = "Overlay is activated";
    public static String overlayContent = "Tap to edit settings or disable";
    public static String positionMode = "none";
    public static int visibility;
    public static boolean enabled;

    /** Maps a flag name to the overlay window flags. */
    public static void setFlag(String name) {
        // Names are matched case-insensitively, and the groups are separate ifs, not else-ifs. The
        // name lists do not overlap, so at most one group matches, and an unknown name leaves
        // windowFlag unchanged.
        if (name.equalsIgnoreCase("flagNotFocusable") || name.equalsIgnoreCase("defaultFlag")) {
            windowFlag = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        if (name.equalsIgnoreCase("flagNotTouchable") || name.equalsIgnoreCase("clickThrough")) {
            // Click-through combines four flags, so the window takes neither focus nor touches and
            // may be laid out past the screen limits.
            windowFlag = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }
        // The last group is written as an early return, so any name outside it keeps whatever an
        // earlier branch set.
        if (!name.equalsIgnoreCase("flagNotTouchModal") && !name.equalsIgnoreCase("focusPointer")) {
            return;
        }
        // FLAG_NOT_TOUCH_MODAL replaces the previous flags instead of adding to them. Without
        // FLAG_NOT_FOCUSABLE the window can take focus, while touches outside it go to the windows
        // behind.
        windowFlag = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    }

    /**
     * Returns a Pair of Float (width, height) in dp, taken from the widget's minimum-width and
     * maximum-height options. A zero or missing value falls back to defaultW or 72: for example,
     * minWidth 0 with maxHeight 110 gives (defaultW, 110). Any throwable, such as a missing
     * options bundle, yields (defaultW, 72).
     */
    public static Pair getWidgetSize(Context context, int widgetId, float defaultW) {
        try {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            Bundle opts = widgetManager.getAppWidgetOptions(widgetId);
            int minWidth = opts.getInt("appWidgetMinWidth", 0);
            int maxHeight = opts.getInt("appWidgetMaxHeight", 0);
            float w = minWidth > 0 ? (float) minWidth : defaultW;
            float h = maxHeight > 0 ? (float) maxHeight : 72.0f;
            return new Pair(w, h);
        } catch (Throwable th) {
            return new Pair(defaultW, 72.0f);
        }
    }

    /** Opens the start screen, optionally preselecting the given entry. */
    public static PendingIntent buildLaunchIntent(Context context, int requestCode, String entry) {
        try {
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // A null or empty entry opens the plain "/start" route. Otherwise the entry is
            // form-encoded into parameter a, so "Read book" becomes "/start?a=Read+book".
            intent.putExtra("neo_route",
                    entry != null && entry.length() != 0 ? "/start?a=" + URLEncoder.encode(entry, "UTF-8") : "/start");
            // Distinct data keeps the pending intents of different cells apart.
            intent.setData(Uri.parse("neo://widget/" + requestCode + "/" + Uri.encode(entry == null ? "" : entry)));
            // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent already held by
            // the system. FLAG_IMMUTABLE states the mutability that newer Android releases require
            // pending intents to declare.
            return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Throwable th) {
            // rethrow lets a checked exception, such as the encoding exception URLEncoder
            // declares, escape unwrapped.
            throw rethrow(th);
        }
    }

    /**
     * Runs the two-argument block at once on the caller's thread, with receiver and coroutine as
     * its arguments, and then tries to complete the coroutine with its result. It returns the
     * COROUTINE_SUSPENDED marker when the block suspended or completion is still waiting.
     * Otherwise it returns the final state, or throws the failure that state holds.
     */
    public static final Object runUndispatched(ScopedCoroutine coroutine, ScopedCoroutine receiver,
            Function2 block) {
        try {
            Object completingWaiting = CoroutineMarkers.completingWaiting;
            Object result;
            try {
                // Checks, through Kotlin's type intrinsics, that block really has arity two before
                // it is invoked.
                TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2);
                result = block.invoke(receiver, coroutine);
            } catch (SuspensionException e) {
                Throwable reason = e.reason;
                FailureResult failure = new FailureResult(reason, false);
                // Loops only while tryComplete reports completingRetry, meaning the state moved
                // under it. When the result is done or waiting, afterCompletion is skipped; for
                // any other state it runs. Every exit from this loop throws reason.
                while (true) {
                    Object state = coroutine.tryComplete(ContinuationState.stateUpdater.get(coroutine), failure);
                    if (state != CoroutineMarkers.completingDone && state != completingWaiting) {
                        if (state == CoroutineMarkers.completingRetry) {
                            continue;
                        }
                        coroutine.afterCompletion(state);
                    }
                    throw reason;
                }
            } catch (Throwable th) {
                // Any other throwable becomes a FailureResult, so it goes through the same
                // completion path as a normal result.
                result = new FailureResult(th, false);
            }
            Object outcome = IntrinsicsKt.getCOROUTINE_SUSPENDED();
            // A suspended block skips completion here, and the marker is returned unchanged.
            if (result != outcome) {
                Object state = coroutine.makeCompletingOnce(result);
                // completingWaiting means completion cannot finish yet, so the suspended marker is
                // returned instead of a value.
                if (state != completingWaiting) {
                    coroutine.onCompletedUndispatched();
                    // A failed final state is rethrown to the caller, not returned.
                    if (state instanceof FailureResult) {
                        throw ((FailureResult) state).exception;
                    }
                    StateBox box;
                    // A StateBox is unwrapped to its inner incomplete state when it has one; any
                    // other state is returned as is.
                    if (state instanceof StateBox) {
                        box = (StateBox) state;
                    } else {
                        box = null;
                    }
                    if (box != null) {
                        IncompleteState inner = box.state;
                        if (inner != null) {
                            return inner;
                        }
                    }
                    outcome = state;
                }
            }
            return outcome;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Returns false for a null prefix or when data is shorter than the prefix, and true for an
     * empty prefix. For example, {1,2,3} against {1,2} gives true. data itself must not be null.
     */
    public static boolean startsWith(byte[] data, byte[] prefix) {
        if (prefix != null && data.length >= prefix.length) {
            for (int i = 0; i < prefix.length; i++) {
                if (data[i] != prefix[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only a boxed Result.Failure throws, with its stored exception; every other value passes
     * silently.
     */
    public static final void throwOnFailure(Object value) {
        try {
            if (value instanceof Result.Failure) {
                throw ((Result.Failure) value).exception;
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Rebuilds every placed start widget and then every dock widget. The first failure is logged
     * and ends the pass, so widgets after it keep their old views.
     */
    public static void updateAllWidgets(MainActivity activity) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(activity);

            ComponentName start = new ComponentName(activity, StartWidgetProvider.class);
            int[] startIds = mgr.getAppWidgetIds(start);
            for (int id : startIds) {
                mgr.updateAppWidget(id, buildStartViews(activity, id));
            }

            ComponentName dock = new ComponentName(activity, DockWidgetProvider.class);
            int[] dockIds = mgr.getAppWidgetIds(dock);
            for (int id : dockIds) {
                mgr.updateAppWidget(id, buildDockViews(activity, id));
            }
        } catch (Throwable t) {
            Log.w("NEO", "widget update failed", t);
        }
    }

    /**
     * Builds the dock layout: a ruled strip, three entry cells, a fourth "more" cell and a gear
     * that opens configuration.
     */
    public static RemoteViews buildDockViews(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_dock);
        // readDockEntries returns null for a dock that was never configured, and pickThree
        // combines that with the catalog. The loop below reads only indexes 0 to 2.
        ArrayList entries = UsageWatcher.pickThree(readDockEntries(context, widgetId), readCatalog(context));
        Set active = activeCatalogEntries(context);
        Pair size = getWidgetSize(context, widgetId, 320.0F);
        float widthDp = ((Number) size.getFirst()).floatValue();
        float heightDp = ((Number) size.getSecond()).floatValue();
        // Four cells share the width left after 34 dp of padding. A width of 320 dp gives (320 -
        // 34) / 4 = 71.5 dp; a width of 100 dp gives 16.5, raised to 48. A height of 72 dp gives a
        // cell height of 58.
        float cellWidth = clamp((widthDp - 16.0F - 18.0F) / 4.0F, 48.0F, 120.0F);
        float cellHeight = clamp(heightDp - 14.0F, 44.0F, 110.0F);
        float rulesWidth = WidgetRenderer.dpToPx(context, 8.0F);
        // The strip is 8 dp wide and 10 dp taller than a cell. Values are converted to pixels
        // before the bitmap is created, and the fractions are truncated.
        float rulesHeight = WidgetRenderer.dpToPx(context, cellHeight + 10.0F);
        Bitmap rules = Bitmap.createBitmap((int) rulesWidth, (int) rulesHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rules);
        float radius = WidgetRenderer.dpToPx(context, 14.0F);
        Path path = new Path();
        path.addRoundRect(new RectF(0.0F, 0.0F, rulesWidth, rulesHeight), radius, radius, Path.Direction.CW);
        // The clip comes before the fill, so the background color and the ruled lines stay inside
        // the rounded corners.
        canvas.clipPath(path);
        canvas.drawColor(-131588);
        WidgetRenderer.drawRuledLines(canvas, rulesWidth, rulesHeight, WidgetRenderer.dpToPx(context, 13.0F), 0.0F, 0.0F);
        views.setImageViewBitmap(R.id.widget_dock_rules, rules);
        Iterator iterator = CollectionsKt.listOf(new Integer[]{R.id.widget_dock_cell1, R.id.widget_dock_cell2,
                R.id.widget_dock_cell3}).iterator();
        int index = 0;
        while (iterator.hasNext()) {
            int cellId = ((Number) iterator.next()).intValue();
            // Indexes past the end of the list give null, which renders the "more" tile that opens
            // the plain start route.
            String entry = (String) (index >= 0 && index < entries.size() ? entries.get(index) : null);
            // Request codes are widgetId * 10 + 100 + index, so widget 7 gets 170, 171 and 172,
            // and its fourth cell gets 7 * 10 + 199 = 269. The data URI from buildLaunchIntent
            // also differs for each cell.
            int requestCode = index + 100 + widgetId * 10;
            if (entry == null) {
                views.setImageViewBitmap(cellId, WidgetRenderer.INSTANCE.renderMoreTile(context, cellWidth, cellHeight));
                views.setOnClickPendingIntent(cellId, buildLaunchIntent(context, requestCode, null));
            } else {
                boolean isActive = active.contains(entry);
                float w = WidgetRenderer.dpToPx(context, cellWidth);
                float h = WidgetRenderer.dpToPx(context, cellHeight);
                Bitmap cell = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);
                Canvas cellCanvas = new Canvas(cell);
                float cornerRadius = WidgetRenderer.dpToPx(context, 12.0F);
                RectF bounds = new RectF(0.0F, 0.0F, w, h);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(-133916);
                cellCanvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
                // When no art loads for the entry's icon, the cell shows only its background and
                // label.
                Bitmap icon = WidgetRenderer.INSTANCE.loadArt(context, WidgetRenderer.iconFor(entry));
                if (icon != null) {
                    // Art fills the top of the cell, from 6 dp in on each side and 5 dp down to
                    // 62% of the height, and is drawn differently when the entry is active.
                    WidgetRenderer.drawArt(cellCanvas, icon,
                            new RectF(WidgetRenderer.dpToPx(context, 6.0F), WidgetRenderer.dpToPx(context, 5.0F),
                                    w - WidgetRenderer.dpToPx(context, 6.0F), h * 0.62F), isActive);
                }
                int labelColor = isActive ? -7706043 : -10863848;
                // The label is centred horizontally at 88% of the height and limited to the cell
                // width less 8 dp. The active and inactive colours differ.
                WidgetRenderer.drawLabel(cellCanvas, context, entry, w / 2, h * 0.88F, 11.5F, labelColor,
                        w - WidgetRenderer.dpToPx(context, 8.0F));
                // Active cells also get a check badge 10 dp in from the top-right corner.
                if (isActive) {
                    WidgetRenderer.drawCheckBadge(cellCanvas, context, w - WidgetRenderer.dpToPx(context, 10.0F),
                            WidgetRenderer.dpToPx(context, 10.0F), 7.0F);
                }
                views.setImageViewBitmap(cellId, cell);
                views.setOnClickPendingIntent(cellId, buildLaunchIntent(context, requestCode, entry));
            }
            index++;
        }
        // The fourth cell is always the "more" tile, whatever the entry list holds.
        views.setImageViewBitmap(R.id.widget_dock_cell4, WidgetRenderer.INSTANCE.renderMoreTile(context, cellWidth, cellHeight));
        views.setOnClickPendingIntent(R.id.widget_dock_cell4, buildLaunchIntent(context, widgetId * 10 + 199, null));
        Intent intent = new Intent(context, DockWidgetConfigActivity.class);
        intent.putExtra("appWidgetId", widgetId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The per-widget data URI and request code widgetId + 5000 keep each widget's
        // configuration intent, and the appWidgetId extra it carries, separate from the cell
        // intents and from other widgets.
        intent.setData(Uri.parse("neo://widget-config/" + widgetId));
        PendingIntent configIntent = PendingIntent.getActivity(context, widgetId + 5000, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_dock_gear, configIntent);
        return views;
    }

    /**
     * Builds a single-cell widget that shows the entry saved for it under "start_<id>" by
     * saveStartRoute.
     */
    public static RemoteViews buildStartViews(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_start);
        String entry = context.getSharedPreferences("neo_widgets", Context.MODE_PRIVATE).getString("start_" + widgetId, null);
        // An unconfigured widget is never active, so activeCatalogEntries is not read for it.
        boolean isActive = entry != null && activeCatalogEntries(context).contains(entry);
        Pair size = getWidgetSize(context, widgetId, 72.0F);
        float widthDp = ((Number) size.getFirst()).floatValue();
        float heightDp = ((Number) size.getSecond()).floatValue();
        // The square uses the smaller of width and height, clamped to 56–120 dp, less 6 dp. A 72 ×
        // 110 dp widget gives 72 - 6 = 66 dp, and a 40 × 40 dp widget gives 56 - 6 = 50 dp.
        float side = WidgetRenderer.dpToPx(context, clamp(Math.min(widthDp, heightDp), 56.0F, 120.0F) - 6.0F);
        int sidePx = (int) side;
        Bitmap art = Bitmap.createBitmap(sidePx, sidePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(art);
        float radius = WidgetRenderer.dpToPx(context, 13.0F);
        Path path = new Path();
        path.addRoundRect(new RectF(0.0F, 0.0F, side, side), radius, radius, Path.Direction.CW);
        canvas.clipPath(path);
        canvas.drawColor(-131588);
        // Unlike the dock strip, the ruled lines here are inset by 6 dp on two sides.
        WidgetRenderer.drawRuledLines(canvas, side, side, WidgetRenderer.dpToPx(context, 13.0F),
                WidgetRenderer.dpToPx(context, 6.0F), WidgetRenderer.dpToPx(context, 6.0F));
        String label;
        if (entry == null) {
            // Without a saved entry the label is the R.string.widget_pick text, but the tap still
            // opens the plain "/start" route.
            label = context.getString(R.string.widget_pick);
        } else {
            label = entry;
        }
        Bitmap icon = WidgetRenderer.INSTANCE.loadArt(context, WidgetRenderer.iconFor(entry));
        if (icon != null) {
            WidgetRenderer.drawArt(canvas, icon,
                    new RectF(WidgetRenderer.dpToPx(context, 8.0F), WidgetRenderer.dpToPx(context, 7.0F),
                            side - WidgetRenderer.dpToPx(context, 8.0F), 0.6F * side), isActive);
        }
        int labelColor = isActive ? -7706043 : -10863848;
        WidgetRenderer.drawLabel(canvas, context, label, side / 2, 0.86F * side, 12.5F, labelColor,
                side - WidgetRenderer.dpToPx(context, 10.0F));
        if (isActive) {
            WidgetRenderer.drawCheckBadge(canvas, context, side - WidgetRenderer.dpToPx(context, 12.0F),
                    WidgetRenderer.dpToPx(context, 12.0F), 8.0F);
        }
        views.setImageViewBitmap(R.id.widget_start_art, art);
        // The whole root is clickable, using widgetId itself as the request code.
        views.setOnClickPendingIntent(R.id.widget_start_root, buildLaunchIntent(context, widgetId, entry));
        return views;
    }

    /** Passes the activity's window size and density to the engine. */
    public static void updateDisplayMetrics(Context context, FlutterEngine engine) {
        try {
            // Walks ContextWrapper bases to reach an Activity; when there is none, nothing is sent
            // to the engine.
            Activity activity = findActivity(context);
            if (activity != null) {
                int sdk = Build.VERSION.SDK_INT;
                Rect bounds;
                // API 30 and above take the bounds from the activity's window; older releases use
                // the display's real size with origin 0,0.
                if (sdk >= 30) {
                    bounds = Api30Bounds.currentBounds(activity);
                } else {
                    Display defaultDisplay = ((WindowManager) activity.getSystemService("window")).getDefaultDisplay();
                    Point point = new Point();
                    defaultDisplay.getRealSize(point);
                    bounds = new Rect(0, 0, point.x, point.y);
                }
                WindowInsetsState insets;
                if (sdk >= 30) {
                    if (sdk < 30) {
                        throw new Exception("Incompatible SDK version");
                    }
                    insets = Api30Bounds.instance.currentInsets(activity);
                } else {
                    insets = (sdk >= 34 ? new InsetsBuilder34() : sdk >= 30 ? new InsetsBuilder30()
                            : sdk >= 29 ? new InsetsBuilder29() : new InsetsBuilder()).build();
                }
                int left = bounds.left;
                int top = bounds.top;
                int right = bounds.right;
                int bottom = bounds.bottom;
                // Inverted bounds throw IllegalArgumentException, which rethrow passes on to the
                // caller.
                if (left <= right) {
                    if (top <= bottom) {
                        float width = new Rect(left, top, right, bottom).width();
                        float height = new Rect(left, top, right, bottom).height();
                        float density = context.getResources().getDisplayMetrics().density;
                        // Width and height are pixel sizes from the bounds, and density comes from
                        // the context's display metrics.
                        engine.nativeBridge.updateDisplayMetrics(0, width, height, density);
                        return;
                    }
                    throw new IllegalArgumentException("top must be less than or equal to bottom, top: " + top + ", bottom: " + bottom);
                }
                throw new IllegalArgumentException("Left must be less than or equal to right, left: " + left + ", right: " + right);
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Returns the stored catalog as a list, or an empty list when the key is missing or empty.
     */
    public static List readCatalog(Context context) {
        String catalog = context.getSharedPreferences("neo_widgets", Context.MODE_PRIVATE).getString("catalog", null);
        if (catalog == null || catalog.length() == 0) {
            return EmptyList.INSTANCE;
        }
        // Entries are separated by the unit separator character.
        Iterable parts = StringsKt.split(catalog, new String[]{"\u001f"}, false, 0);
        ArrayList list = new ArrayList<>();
        for (Object part : parts) {
            if (((String) part).length() > 0) {
                list.add(part);
            }
        }
        return list;
    }

    /**
     * Closes in the style of Kotlin's use block; a null closeable is ignored.
     */
    public static final void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        if (closeable != null) {
            // Without an earlier failure, an exception from close propagates to the caller.
            if (cause == null) {
                closeable.close();
                return;
            }
            try {
                closeable.close();
            } catch (Throwable closeError) {
                // With an earlier failure, the close error is attached to it as suppressed and not
                // thrown, so the caller goes on to throw the original cause.
                cause.addSuppressed(closeError);
            }
        }
    }

    /**
     * Limits value to [min, max]; for example, clamp(16.5, 48, 120) gives 48. An inverted range
     * throws, and a NaN value passes through because both comparisons are false.
     */
    public static float clamp(float value, float min, float max) {
        if (min > max) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max
                    + " is less than minimum " + min + ".");
        }
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Integer form of clamp; scheduleDayRollover uses it to keep the hour in 0–23, so 25 becomes
     * 23 and -1 becomes 0.
     */
    public static int clampInt(int value, int min, int max) {
        if (min > max) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max
                    + " is less than minimum " + min + ".");
        }
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * An int[] is widened into a new long array, a long[] is returned as the same array object,
     * and anything else, including null, gives null.
     */
    public static long[] toLongArray(Serializable serializable) {
        if (serializable instanceof int[]) {
            int[] ints = (int[]) serializable;
            long[] longs = new long[ints.length];
            for (int i = 0; i < ints.length; i++) {
                longs[i] = ints[i];
            }
            return longs;
        }
        if (serializable instanceof long[]) {
            return (long[]) serializable;
        }
        return null;
    }

    /**
     * Splits and filters the same way as readCatalog, but a missing key returns null instead of an
     * empty list. A stored empty string therefore yields an empty list, which is different from an
     * unset key.
     */
    public static ArrayList readDockEntries(Context context, int widgetId) {
        String stored = context.getSharedPreferences("neo_widgets", Context.MODE_PRIVATE).getString("dock_" + widgetId, null);
        if (stored == null) {
            return null;
        }
        Iterable parts = StringsKt.split(stored, new String[]{"\u001f"}, false, 0);
        ArrayList list = new ArrayList<>();
        for (Object part : parts) {
            if (((String) part).length() > 0) {
                list.add(part);
            }
        }
        return list;
    }

    /** Catalog entries that the running watch service does not list; empty while it is not running. */
    public static Set activeCatalogEntries(Context context) {
        // Todo names are taken from the first element of each pair. A catalog entry is active
        // while it is missing from that set.
        List catalog = readCatalog(context);
        // An empty catalog or a stopped watch service both give the empty set.
        if (!catalog.isEmpty()) {
            if (WatchService.running) {
                Iterable todos = WatchService.todos;
                ArrayList names = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(todos, 10));
                Iterator iterator = todos.iterator();
                while (iterator.hasNext()) {
                    names.add((String) ((Pair) iterator.next()).getFirst());
                }
                Set todoNames = CollectionsKt.toSet(names);
                ArrayList remaining = new ArrayList<>();
                Iterator catalogIterator = catalog.iterator();
                while (catalogIterator.hasNext()) {
                    Object entry = catalogIterator.next();
                    if (!todoNames.contains(entry)) {
                        remaining.add(entry);
                    }
                }
                return CollectionsKt.toSet(remaining);
            }
        }
        return EmptySet.INSTANCE;
    }

    /**
     * Follows base contexts recursively until it reaches an Activity. A null context, a wrapper
     * whose chain ends in null, or any other context gives null.
     */
    public static Activity findActivity(Context context) {
        if (context == null) {
            return null;
        }
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextWrapper) {
            return findActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    /** Returns the index of the key, or the bitwise complement of the insertion point. */
    public static final int indexOfKey(IntArrayMap map, Object key, int hash) {
        // An empty map returns -1, which is ~0, the insertion point at the start.
        int size = map.size;
        if (size == 0) {
            return -1;
        }
        int index;
        try {
            // The hashes must be sorted over the first size slots. An index error from a size that
            // no longer matches the arrays is reported as concurrent modification.
            index = BinarySearch.search(map.hashes, size, hash);
        } catch (IndexOutOfBoundsException e) {
            throw new ConcurrentModificationException();
        }
        // A negative search result already encodes the insertion point for a hash that is absent.
        // A hit whose key matches is returned directly.
        if (index < 0 || Intrinsics.areEqual(key, map.keys[index])) {
            return index;
        }
        int end;
        // Equal hashes may hold different keys, so the run is scanned forward and then backward.
        // end stops just past the run, so a new key is inserted after its collisions. For example,
        // hashes [3,5,5,8] with no matching key for hash 5 give end 3, and the result is ~3 = -4.
        for (end = index + 1; end < size && map.hashes[end] == hash; end++) {
            if (Intrinsics.areEqual(key, map.keys[end])) {
                return end;
            }
        }
        for (int i = index - 1; i >= 0 && map.hashes[i] == hash; i--) {
            if (Intrinsics.areEqual(key, map.keys[i])) {
                return i;
            }
        }
        return ~end;
    }

    /**
     * Reads a boolean from the manifest meta-data. A failed package lookup is logged, and it,
     * missing meta-data or a missing key all give false.
     */
    public static boolean isContentSizingEnabled(Context context) {
        Context applicationContext = context.getApplicationContext();
        Bundle metaDataBundle = null;
        try {
            PackageManager packageManager = applicationContext.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            metaDataBundle = applicationInfo.metaData;
        } catch (PackageManager.NameNotFoundException exception) {
            Log.e("ContentSizingFlag", "Could not get metadata", exception);
        }
        if (metaDataBundle != null) {
            return metaDataBundle.getBoolean("io.flutter.embedding.android.EnableContentSizing", false);
        }
        return false;
    }

    /**
     * Returns an immutable one-element list, which may hold null.
     */
    public static List singletonList(Object value) {
        return Collections.singletonList(value);
    }

    public static EngineConfig loadEngineConfig(Context context) {
        ApplicationInfo applicationInfo;
        try {
            // Looks up this app's own package; a lookup failure is rethrown unchecked.
            applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        Bundle metaData = applicationInfo.metaData;
        String networkPolicy = null;
        String aotSharedLibraryName;
        if (metaData == null) {
            aotSharedLibraryName = null;
        } else {
            String value = metaData.getString(MetadataKey.first.key, null);
            // The primary meta-data key wins, and the fallback key is read only when it is absent.
            aotSharedLibraryName = value == null ? metaData.getString(MetadataKey.firstFallback.key) : value;
        }
        Bundle thirdMetaData = applicationInfo.metaData;
        if (thirdMetaData != null) {
            thirdMetaData.getString(MetadataKey.third.key, null);
        }
        Bundle fourthMetaData = applicationInfo.metaData;
        if (fourthMetaData != null) {
            fourthMetaData.getString(MetadataKey.fourth.key, null);
        }
        Bundle secondMetaData = applicationInfo.metaData;
        String flutterAssetsDir;
        if (secondMetaData == null) {
            flutterAssetsDir = null;
        } else {
            String value = secondMetaData.getString(MetadataKey.second.key, null);
            // Same primary-then-fallback lookup, for the assets directory.
            flutterAssetsDir = value == null ? secondMetaData.getString(MetadataKey.secondFallback.key) : value;
        }
        Bundle policyMetaData = applicationInfo.metaData;
        if (policyMetaData != null) {
            // The policy is given as an XML resource id; 0 or a missing value leaves networkPolicy
            // null.
            int policyResource = policyMetaData.getInt("io.flutter.network-policy", 0);
            if (policyResource > 0) {
                JSONArray array = new JSONArray();
                try (XmlResourceParser xml = context.getResources().getXml(policyResource)) {
                    // The first next() moves the parser past the document start before the loop
                    // reads event types.
                    xml.next();
                    // Only top-level domain-config elements start a parse; nested ones are handled
                    // by the recursion.
                    for (int eventType = xml.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml.next()) {
                        if (eventType == XmlPullParser.START_TAG && xml.getName().equals("domain-config")) {
                            parseDomainConfig(xml, array, false);
                        }
                    }
                    // The result is a JSON array of [domain, includeSubdomains,
                    // cleartextPermitted] triples, stored as a string.
                    networkPolicy = array.toString();
                } catch (IOException | XmlPullParserException e) {
                    // An unreadable policy leaves the network policy unset.
                }
            }
        }
        String nativeLibraryDir = applicationInfo.nativeLibraryDir;
        Bundle registerMetaData = applicationInfo.metaData;
        // Automatic plugin registration is on unless the meta-data sets the key to false.
        boolean autoRegister = registerMetaData != null
                ? registerMetaData.getBoolean("io.flutter.automatically-register-plugins", true) : true;
        return new EngineConfig(aotSharedLibraryName, flutterAssetsDir, networkPolicy, nativeLibraryDir, autoRegister);
    }

    /** Appends [domain, includeSubdomains, cleartextPermitted] for each domain of a domain-config element. */
    public static void parseDomainConfig(XmlResourceParser parser, JSONArray array, boolean inheritedCleartext)
            throws IOException, XmlPullParserException {
        // The element's own cleartextTrafficPermitted attribute overrides the inherited value, and
        // nested configurations inherit it in turn. An outer element with true and an inner one
        // without the attribute records the inner domains with true.
        boolean cleartextPermitted = parser.getAttributeBooleanValue(null, "cleartextTrafficPermitted", inheritedCleartext);
        while (true) {
            int next = parser.next();
            if (next == XmlPullParser.START_TAG) {
                if (parser.getName().equals("domain")) {
                    boolean includeSubdomains = parser.getAttributeBooleanValue(null, "includeSubdomains", false);
                    // A domain element must contain text and then its end tag; otherwise
                    // IllegalStateException is thrown.
                    parser.next();
                    if (parser.getEventType() == XmlPullParser.TEXT) {
                        // Surrounding whitespace is trimmed from the domain text.
                        String domain = parser.getText().trim();
                        JSONArray entry = new JSONArray();
                        entry.put(domain);
                        entry.put(includeSubdomains);
                        entry.put(cleartextPermitted);
                        array.put(entry);
                        parser.next();
                        if (parser.getEventType() == XmlPullParser.END_TAG) {
                            continue;
                        }
                        throw new IllegalStateException("Expected end of domain tag");
                    }
                    throw new IllegalStateException("Expected text");
                }
                if (parser.getName().equals("domain-config")) {
                    // The recursive call returns at the nested element's end tag, and parsing then
                    // continues at this level.
                    parseDomainConfig(parser, array, cleartextPermitted);
                    continue;
                }
                // Skip any other element up to its end tag.
                String name = parser.getName();
                for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_TAG || parser.getName() != name; eventType = parser.next()) {
                }
                continue;
            }
            // An end tag seen at this level closes this domain-config and ends the call.
            if (next == XmlPullParser.END_TAG) {
                return;
            }
        }
    }

    /**
     * Integer is widened, Long is returned as is, and any other type, including null, gives null.
     */
    public static Long toLong(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        return null;
    }

    public static CoroutineContext combine(CoroutineContext.Element element, CoroutineContext value) {
        // In coroutine context addition, elements of value replace elements of element that have
        // the same key.
        return element.plus(value);
    }

    /** Reads size and rotation of the first image track. */
    public static void readImageTrack(ImageMetadata metadata, MediaExtractor extractor) {
        try {
            int trackCount = extractor.getTrackCount();
            int rotation = 0;
            // Only the first track whose mime type starts with "image/" is used; rotation defaults
            // to 0 when that track has no "rotation-degrees".
            for (int track = 0; track < trackCount; track++) {
                MediaFormat trackFormat = extractor.getTrackFormat(track);
                String mime = trackFormat.getString("mime");
                if (mime != null && mime.startsWith("image/")) {
                    if (trackFormat.containsKey("rotation-degrees")) {
                        rotation = trackFormat.getInteger("rotation-degrees");
                    }
                    int width = metadata.sourceHeight;
                    int height = metadata.sourceWidth;
                    if (rotation != 90 && rotation != 270) {
                        int swap = height;
                        height = width;
                        width = swap;
                    }
                    // The fields are written only when an image track exists, so with none the
                    // metadata stays untouched.
                    metadata.width = width;
                    metadata.height = height;
                    metadata.rotation = rotation;
                    return;
                }
            }
        } catch (Exception e) {
            // Any exception is logged, and the metadata keeps its earlier values.
            Log.e("MediaMetadataReader", "Failed to decode HEIF image using MediaExtractor", e);
        }
    }

    public static void registerGeneratedPlugins(FlutterEngine engine) {
        try {
            Class[] parameterTypes = {FlutterEngine.class};
            // Calls the static registerWith(FlutterEngine) through reflection, with a null
            // receiver. Any failure, from a missing method to an exception inside registration, is
            // logged and not thrown.
            GeneratedPluginRegistrant.class.getDeclaredMethod("registerWith", parameterTypes).invoke(null, engine);
        } catch (Exception e) {
            Log.e("GeneratedPluginsRegister",
                    "Tried to automatically register plugins with FlutterEngine (" + engine
                    + ") but could not find or invoke the GeneratedPluginRegistrant.");
            Log.e("GeneratedPluginsRegister", "Received exception while registering", e);
        }
    }

    public static void saveStartRoute(StartWidgetConfigActivity context, int widgetId, String route) {
        // Writes under the key buildStartViews reads. apply() saves asynchronously, and a null
        // route removes the key.
        context.getSharedPreferences("neo_widgets", Context.MODE_PRIVATE)
                .edit()
                .putString("start_" + widgetId, route)
                .apply();
    }

    /** Sets an alarm for the next start of the day as configured by day_start_hour. */
    public static void scheduleDayRollover(Context context) {
        final Context app;
        int startHour;
        long firstTrigger;
        long now;
        Calendar cal;
        Intent rolloverIntent;
        PendingIntent intent;
        android.app.AlarmManager mgr;
        app = context.getApplicationContext();
        now = System.currentTimeMillis();
        SharedPreferences sharedPreferences = app.getSharedPreferences("neo_watch", Context.MODE_PRIVATE);
        // The stored hour is clamped to 0–23, so 30 becomes 23.
        startHour = clampInt(sharedPreferences.getInt("day_start_hour", 0), 0, 23);
        cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, startHour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // If today's start time is now or already past, the alarm moves to tomorrow. With an hour
        // of 6, 09:30 gives tomorrow 06:00, 05:00 gives today 06:00, and exactly 06:00:00.000
        // gives tomorrow.
        if (cal.getTimeInMillis() <= now) {
            cal.add(Calendar.DATE, 1);
        }
        firstTrigger = cal.getTimeInMillis();
        rolloverIntent = new Intent(app, DayRolloverReceiver.class).setAction("com.nornebex.neo.DAY_ROLLOVER");
        // The fixed request code and identical intent let a later call replace this alarm instead
        // of adding a second one.
        intent = PendingIntent.getBroadcast(app, 8501, rolloverIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            mgr = app.getSystemService(android.app.AlarmManager.class);
            // A one-shot RTC_WAKEUP alarm allowed to fire while the device is idle. Any failure is
            // logged, and no alarm is set.
            mgr.setAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, firstTrigger, intent);
            Log.i("NEO", "day rollover alarm set for " + firstTrigger);
        } catch (Throwable t) {
            Log.e("NEO", "day rollover alarm failed", t);
        }
    }

    public abstract Object createState();

    public abstract WidgetHelper withHandler(String name, Function1 handler);

    public abstract void setInteractive(boolean interactive);

    public abstract void setVisibleState(boolean visible);

    /** Throws a checked throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The generic cast is erased, so a checked throwable is thrown with no declaration. The
        // declared return type lets callers write "throw rethrow(th)"; the method never returns.
        throw (T) thrown;
    }
}
