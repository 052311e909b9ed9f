package common;

import android.content.Context;
import android.widget.RemoteViews;

import widget.WidgetHelper;

/** What the foreground read found: an app in front, or none. */
public abstract class WatchEvent {
    public static RemoteViews buildDockViews(Context context, int widgetId) {
        return WidgetHelper.buildDockViews(context, widgetId);
    }

    public static void scheduleDayRollover(Context context) {
        WidgetHelper.scheduleDayRollover(context);
    }
}
