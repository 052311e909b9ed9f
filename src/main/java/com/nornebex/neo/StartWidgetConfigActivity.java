/*
 * Configuration screen for a newly placed start widget: it reads the widget id from the launching
 * intent, lists WidgetHelper's catalog, and hands item taps to WidgetConfigItemListener together
 * with the catalog and this activity. The result stays cancelled unless that listener changes it.
 */
package com.nornebex.neo;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import app.usage.WidgetConfigItemListener;

import widget.WidgetHelper;

/*
시작 위젯의 설정 화면 — 위젯에 띄울 항목 하나를 고른다.
 */
public final class StartWidgetConfigActivity extends Activity {

	public int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(Activity.RESULT_CANCELED); // 안 고르고 나가면 위젯은 세워지지 않는다
		Intent intent = getIntent();
		// A missing intent and a missing extra both give INVALID_APPWIDGET_ID, which closes the
		// screen at once with the cancelled result.
		appWidgetId = intent == null ? AppWidgetManager.INVALID_APPWIDGET_ID
				: intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}
		List catalog = WidgetHelper.readCatalog(this);
		// With an empty catalog only a message is shown, so no item can be picked and the result
		// stays cancelled.
		if (catalog.isEmpty()) {
			TextView empty = new TextView(this);
			empty.setText(R.string.widget_config_empty);
			setContentView(empty);
			return;
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, catalog));
		list.setOnItemClickListener(new WidgetConfigItemListener(catalog, this));
		setContentView(list);
	}
}
