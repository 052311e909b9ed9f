/*
 * Configuration screen for one dock widget. It reads the widget id from the launch intent, lists
 * the catalog as a multi-choice list with saved dock entries pre-checked, and keeps the chosen
 * items in selected in display order. renderOrder rebuilds the status text and one row of arrow
 * buttons per item whenever the choice or order changes, and swapItems exchanges two positions and
 * redraws. Click handling and saving are delegated to listener objects that receive this activity.
 */
package com.nornebex.neo;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

import app.usage.ConditionalClickListener;
import app.usage.DockItemClickListener;
import app.usage.SaveDockClickListener;
import app.usage.ShiftDockAction;
import app.usage.UsageWatcher;

import widget.WidgetHelper;

import kotlin.jvm.functions.Function0;

/*
홈 위젯 도크의 설정 화면 — 위젯에 띄울 항목을 고르고 그 순서를 정한다.
 */
public final class DockWidgetConfigActivity extends Activity {

	/**
	 * Stays INVALID_APPWIDGET_ID until onCreate reads the extra. Missing extras or a missing key
	 * also leave it invalid, and the activity then ends before any view is set.
	 */
	public int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	public final ArrayList selected = new ArrayList(); // 고른 항목, 위젯에 보일 순서

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(Activity.RESULT_CANCELED); // 안 고르고 나가면 위젯은 세워지지 않는다
		Intent intent = getIntent();
		widgetId = intent == null || intent.getExtras() == null ? AppWidgetManager.INVALID_APPWIDGET_ID
				: intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		setContentView(R.layout.widget_config_dock);
		List catalog = WidgetHelper.readCatalog(this);
		ListView list = findViewById(R.id.widget_config_list);
		TextView empty = findViewById(R.id.widget_config_hint);
		LinearLayout order = findViewById(R.id.widget_config_order);
		Button save = findViewById(R.id.widget_config_save);
		// With an empty catalog, save is disabled and no adapter is set, so the result stays
		// RESULT_CANCELED.
		if (catalog.isEmpty()) {
			empty.setText(getString(R.string.widget_config_empty));
			save.setEnabled(false);
			return;
		}

		// The pickThree result is filtered again against the stored entries, so the preset keeps
		// the order of valid but holds only items that are also in the saved dock.
		List valid = UsageWatcher.pickThree(WidgetHelper.readDockEntries(this, widgetId), catalog);
		ArrayList preset = new ArrayList();
		for (Object entry : valid) {
			// 저장된 도크 항목에 들어 있는 것만 고른 상태로 둔다
			ArrayList saved = WidgetHelper.readDockEntries(this, widgetId);
			if (saved != null && saved.contains(entry)) {
				preset.add(entry);
			}
		}
		selected.addAll(preset); // 같은 순 그대로 — 위젯이 띄우는 보는 순 보존
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter(this, R.layout.widget_config_row_check, catalog));
		// Checks are set by catalog position because the adapter shows the catalog in the same
		// order; for example, selected [B] with catalog [A, B, C] checks index 1.
		int i = 0;
		for (Object entry : catalog) {
			if (selected.contains(entry)) {
				list.setItemChecked(i, true);
			}
			i++;
		}

		renderOrder(empty, order);
		list.setOnItemClickListener(new DockItemClickListener(catalog, this, list, empty, order));
		save.setOnClickListener(new SaveDockClickListener(this));
	}

	public final void renderOrder(TextView status, LinearLayout order) {
		// When items are selected, they are joined with " · " and no count limit applies.
		status.setText(selected.isEmpty()
				? getString(R.string.widget_dock_config_hint)
				: getString(R.string.widget_dock_config_order,
						CollectionsKt.joinToString(selected, " · ", "", "", -1, "...", null)));

		order.removeAllViews();
		if (selected.size() < 2) {
			return; // 항목이 두 개 미만이면 바꿀 순서가 없다
		}

		int i = 0;
		for (Object item : selected) {
			LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			// The left arrow is disabled on the first row and the right arrow on the last. With
			// three items, row 0 has only ▶ enabled and row 2 has only ◀.
			row.addView(createButton("◀", i > 0, new ShiftDockAction(this, i, order, status, 0)));
			TextView name = new TextView(this);
			name.setText((i + 1) + ". " + item);
			name.setTextColor(getColor(R.color.widget_ink));
			name.setTextSize(16);
			name.setLayoutParams(new LinearLayout.LayoutParams(
					0, ViewGroup.LayoutParams.WRAP_CONTENT,
					1.0f));
			row.addView(name);
			row.addView(createButton("▶", i < selected.size() - 1, new ShiftDockAction(this, i, order, status, 1)));
			order.addView(row);
			i++;
		}
	}

	public final void swapItems(int a, int b, LinearLayout order, TextView status) {
		// Out-of-range indexes are ignored without a redraw, so a shift past either end does
		// nothing.
		if (a < 0 || b < 0 || a >= selected.size() || b >= selected.size()) {
			return;
		}

		Object tmp = selected.get(a);
		selected.set(a, selected.get(b));
		selected.set(b, tmp);
		renderOrder(status, order);
	}

	/**
	 * The enabled flag sets both the button state and the ink colour, and it is also passed to
	 * ConditionalClickListener with the action.
	 */
	public final Button createButton(String text, boolean enabled, Function0 action) {
		Button button = new Button(this);
		button.setText(text);
		button.setEnabled(enabled);
		button.setMinWidth(0);
		button.setMinimumWidth(0);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setTextColor(getColor(enabled ? R.color.widget_ink : R.color.widget_ink_soft));
		button.setTextSize(20);
		button.setOnClickListener(new ConditionalClickListener(enabled, action));
		button.setVisibility(View.VISIBLE);
		return button;
	}
}
