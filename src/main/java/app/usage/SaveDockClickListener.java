/*
 * Reads the activity's selection and widget id and writes one joined string to the neo_widgets
 * preferences. It then asks AppWidgetManager to replace that widget's views with ones built by
 * WidgetHelper before returning the id to the caller.
 */
package app.usage;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.nornebex.neo.DockWidgetConfigActivity;

import kotlin.collections.CollectionsKt;
import widget.WidgetHelper;

import java.util.ArrayList;

/**
 * Stores the non-empty dock selection, refreshes the widget and finishes the configuration with success.
 */
public final class SaveDockClickListener implements View.OnClickListener {
    public final DockWidgetConfigActivity activity;

    public SaveDockClickListener(DockWidgetConfigActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int widgetId = activity.widgetId;
        // toList copies the activity's list before filtering.
        Iterable selection = CollectionsKt.toList(activity.selected);
        SharedPreferences.Editor editor = activity.getSharedPreferences("neo_widgets", Context.MODE_PRIVATE).edit();
        // There is one key per widget; for example, widget id 7 gives dock_7.
        String key = "dock_" + widgetId;
        ArrayList nonEmpty = new ArrayList<>();
        for (Object item : selection) {
            if (((String) item).length() > 0) {
                nonEmpty.add(item);
            }
        }
        // Entries are joined with the U+001F separator and no prefix or suffix. Limit -1 means no
        // truncation, so the ellipsis text is never used, and an empty selection stores an empty
        // string.
        editor.putString(key, CollectionsKt.joinToString(nonEmpty, "\u001f", "", "", -1, "...", null)).apply();
        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        int updatedId = activity.widgetId;
        manager.updateAppWidget(updatedId, WidgetHelper.buildDockViews(activity, updatedId));
        // A widget configuration activity must return RESULT_OK with the widget id for the widget
        // to be kept.
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("appWidgetId", activity.widgetId));
        activity.finish();
    }
}
