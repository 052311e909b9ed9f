/*
 * Start widget provider: every update rebuilds each listed widget's views through
 * WidgetHelper.buildStartViews, and deleting widgets drops each one's "start_" plus id entry from
 * the neo_widgets preferences.
 */
package com.nornebex.neo;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import widget.WidgetHelper;

/*
시작 위젯의 갱신과 삭제 — 화면은 WidgetHelper 가 그린다.
 */
public final class StartWidgetProvider extends AppWidgetProvider {

	@Override
	public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int id : appWidgetIds) {
			appWidgetManager.updateAppWidget(id, WidgetHelper.buildStartViews(context, id));
		}
	}

	@Override
	public final void onDeleted(Context context, int[] appWidgetIds) {
		for (int id : appWidgetIds) { // 지운 위젯의 고른 항목을 남기지 않는다
			context.getSharedPreferences("neo_widgets", Context.MODE_PRIVATE)
					.edit().remove("start_" + id).apply();
		}
	}
}
