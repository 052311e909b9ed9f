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
    /**
     * Only ever holds the List passed to the constructor; onItemClick casts it back and indexes it
     * by the clicked position.
     */
    public final Object items;
    public final StartWidgetConfigActivity activity;

    public WidgetConfigItemListener(List list, StartWidgetConfigActivity startWidgetConfigActivity) {
        this.items = list;
        this.activity = startWidgetConfigActivity;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        int classInit = StartWidgetConfigActivity.classInit;
        String picked = (String) ((List) this.items).get(position);
        StartWidgetConfigActivity startWidgetConfigActivity = this.activity;
        int appWidgetId = startWidgetConfigActivity.appWidgetId;
        // apply() updates the in-memory preferences at once, so a read during the widget rebuild
        // below already sees the new choice.
        startWidgetConfigActivity.getSharedPreferences("neo_widgets", Context.MODE_PRIVATE).edit().putString("start_" + appWidgetId, picked).apply();
        AppWidgetManager.getInstance(startWidgetConfigActivity).updateAppWidget(appWidgetId, WidgetHelper.buildStartViews(startWidgetConfigActivity, appWidgetId));
        Intent putExtra = new Intent().putExtra("appWidgetId", startWidgetConfigActivity.appWidgetId);
        // Returning RESULT_OK with the widget id lets the host keep the configured widget.
        startWidgetConfigActivity.setResult(Activity.RESULT_OK, putExtra);
        startWidgetConfigActivity.finish();
    }
}
