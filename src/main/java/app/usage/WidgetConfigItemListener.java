/*
 * appWidgetId is read from the activity at click time, so it must be set before any item is
 * tapped. The same id keys the stored preference, the widget update and the returned result.
 */
package app.usage;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.nornebex.neo.StartWidgetConfigActivity;

import java.util.List;

import widget.WidgetHelper;

// 시작 위젯 설정 화면에서 항목을 고르면 저장하고 위젯을 갱신한 뒤 설정 화면을 닫는다.
public final class WidgetConfigItemListener implements AdapterView.OnItemClickListener {
    public final Object items;
    public final StartWidgetConfigActivity activity;

    public WidgetConfigItemListener(List items, StartWidgetConfigActivity activity) {
        this.items = items;
        this.activity = activity;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // items is stored as Object and cast back to a List; position must index the same list the
        // adapter shows.
        String picked = (String) ((List) this.items).get(position);
        int appWidgetId = activity.appWidgetId;
        // The key is per widget, so id 42 stores under "start_42"; apply writes asynchronously.
        activity.getSharedPreferences("neo_widgets", Context.MODE_PRIVATE).edit().putString("start_" + appWidgetId, picked).apply();
        // Pushes freshly built views so the widget reflects the pick at once.
        AppWidgetManager.getInstance(activity).updateAppWidget(appWidgetId, WidgetHelper.buildStartViews(activity, appWidgetId));
        // The extra name "appWidgetId" matches the value of AppWidgetManager.EXTRA_APPWIDGET_ID.
        Intent data = new Intent().putExtra("appWidgetId", activity.appWidgetId);
        // Returning RESULT_OK with the widget id lets the host keep the configured widget.
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
