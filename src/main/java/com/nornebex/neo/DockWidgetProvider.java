/*
 * Redraws each requested dock widget from views built by WidgetHelper, and removes a deleted
 * widget's dock_<id> entry from the neo_widgets preferences.
 */
package com.nornebex.neo;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import widget.WidgetHelper;

/*
도크 위젯의 갱신과 삭제 — 화면은 WidgetHelper 가 그린다.
 */
public final class DockWidgetProvider extends AppWidgetProvider {

	@Override
	public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		int length = appWidgetIds.length;
		for (int i = 0; i < length; i++) {
			appWidgetManager.updateAppWidget(appWidgetIds[i],
					WidgetHelper.buildDockViews(context, appWidgetIds[i]));
		}
	}

	@Override
	public final void onDeleted(Context context, int[] appWidgetIds) {
		for (int i : appWidgetIds) { // 지운 위젯의 도크 설정을 남기지 않는다
			// The key follows the widget id, so widget 42 loses dock_42; apply writes the change
			// asynchronously.
			context.getSharedPreferences("neo_widgets", Context.MODE_PRIVATE)
					.edit().remove("dock_" + i).apply();
		}
	}
}
