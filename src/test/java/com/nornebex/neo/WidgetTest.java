package com.nornebex.neo;

import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Builds a new MainActivity each call and returns the neo/watch handler of its engine.
     */
    private static MethodCallHandler watch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get()
                .getFlutterEngine().getDartExecutor().methodHandler("neo/watch");
    }

    private void catalog() {
        // A catalog of four names in this order, at positions 0 to 3 in the config lists.
        app.getSharedPreferences("neo_widgets", 0).edit().putString("catalog", "Walk dog\u001fRead\u001fStretch\u001fWrite").commit();
    }

    /** Taps a view of the widget and returns the activity intent it started. */
    private Intent tap(int widgetId, int viewId) {
        // The click fires the view's pending intent; idling the main looper lets the started
        // activity be recorded before it is read.
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private String route(int widgetId, int viewId) {
        Intent intent = tap(widgetId, viewId);
        // Every cell and root tap must open MainActivity; only the route extra differs.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("neo_route");
    }

    private void assertDock(int id, String... routes) {
        // Checks all four cells in order: each one must have a drawable and lead to its expected
        // route.
        int[] cells = {R.id.widget_dock_cell1, R.id.widget_dock_cell2, R.id.widget_dock_cell3, R.id.widget_dock_cell4};
        for (int i = 0; i < 4; i++) {
            assertNotNull(((ImageView) widgets.getViewFor(id).findViewById(cells[i])).getDrawable());
            assertEquals(routes[i], route(id, cells[i]));
        }
    }

    @Test
    public void dockWidgetDrawsThreePicksMoreTileAndGear() {
        int id = widgets.createWidget(DockWidgetProvider.class, R.layout.widget_dock);
        // With no catalog, all four cells fall back to "/start".
        assertDock(id, "/start", "/start", "/start", "/start");
        Reply.call(watch(), "setActivityCatalog", "names", List.of("Walk dog", "", "Read", "Stretch", "Write"));
        // The empty name is skipped, spaces are sent as '+', and the fourth cell stays "/start"
        // whatever the picks are.
        assertDock(id, "/start?a=Walk+dog", "/start?a=Read", "/start?a=Stretch", "/start");
        Intent gear = tap(id, R.id.widget_dock_gear);
        assertEquals(DockWidgetConfigActivity.class.getName(), gear.getComponent().getClassName());
        assertEquals(id, gear.getIntExtra(EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void pickThreeKeepsStoredOrderAndFillsFromCatalogPerWidget() {
        catalog();
        int a = widgets.createWidget(DockWidgetProvider.class, R.layout.widget_dock);
        int b = widgets.createWidget(DockWidgetProvider.class, R.layout.widget_dock);
        // Widget a's stored picks repeat Write and name Gone, which is not in the catalog. The
        // result keeps Write once, drops Gone, and fills the remaining slots from the catalog in
        // order: Write, Walk dog, Read.
        app.getSharedPreferences("neo_widgets", 0).edit().putString("dock_" + a, "Write\u001fGone\u001fWrite").commit();
        Reply.call(watch(), "setTodos", "todos", List.of());
        assertDock(a, "/start?a=Write", "/start?a=Walk+dog", "/start?a=Read", "/start");
        // Widget b has no stored picks, so it takes the first three catalog names.
        assertDock(b, "/start?a=Walk+dog", "/start?a=Read", "/start?a=Stretch", "/start");
    }

    @Test
    public void dockConfigPicksOrdersAndSaves() {
        catalog();
        int id = widgets.createWidget(DockWidgetProvider.class, R.layout.widget_dock);
        DockWidgetConfigActivity config = Robolectric.buildActivity(DockWidgetConfigActivity.class,
                new Intent().putExtra(EXTRA_APPWIDGET_ID, id)).setup().get();
        ListView list = config.findViewById(R.id.widget_config_list);
        // Clicks Write, Read, Walk dog, then Stretch. The fourth pick is refused with the "full"
        // toast and stays unchecked.
        for (int position : new int[] {3, 1, 0, 2}) list.performItemClick(null, position, position);
        assertEquals(config.getString(R.string.widget_config_full), ShadowToast.getTextOfLatestToast());
        assertFalse(list.isItemChecked(2));
        list.performItemClick(null, 3, 3); // off again
        // Unchecking Write frees a slot, so Stretch is accepted, giving Read, Walk dog, Stretch.
        list.performItemClick(null, 2, 2);
        assertEquals(List.of("Read", "Walk dog", "Stretch"), config.selected);
        LinearLayout order = config.findViewById(R.id.widget_config_order);
        ((ViewGroup) order.getChildAt(2)).getChildAt(0).performClick(); // last one up
        // Moving the third row up swaps Stretch and Walk dog, and the hint lists the new order.
        assertEquals("순서: Read · Stretch · Walk dog", ((TextView) config.findViewById(R.id.widget_config_hint)).getText().toString());
        config.findViewById(R.id.widget_config_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(EXTRA_APPWIDGET_ID, -1));
        assertTrue(config.isFinishing());
        // Saving stores the order, so the dock shows it and keeps "/start" in the last cell.
        assertDock(id, "/start?a=Read", "/start?a=Stretch", "/start?a=Walk+dog", "/start");
    }

    @Test
    public void dockConfigPresetShiftsAtEndsAndDeleteDropsEntries() {
        catalog();
        app.getSharedPreferences("neo_widgets", 0).edit().putString("dock_7", "Write\u001fGone\u001fRead").commit();
        DockWidgetConfigActivity config = Robolectric.buildActivity(DockWidgetConfigActivity.class,
                new Intent().putExtra(EXTRA_APPWIDGET_ID, 7)).setup().get();
        // Gone is dropped from the stored picks and the stored order is kept; the checked rows are
        // Write (3) and Read (1).
        assertEquals(List.of("Write", "Read"), config.selected);
        ListView list = config.findViewById(R.id.widget_config_list);
        assertTrue(list.isItemChecked(3) && list.isItemChecked(1) && !list.isItemChecked(0));
        LinearLayout order = config.findViewById(R.id.widget_config_order);
        ((ViewGroup) order.getChildAt(0)).getChildAt(0).performClick();
        ((ViewGroup) order.getChildAt(1)).getChildAt(2).performClick();
        // Moving the first row up and using the last row's third control both leave the order
        // unchanged at the ends.
        assertEquals(List.of("Write", "Read"), config.selected);
        app.getSharedPreferences("neo_widgets", 0).edit().putString("start_7", "Read").commit();
        for (Class<?> provider : new Class<?>[] {DockWidgetProvider.class, StartWidgetProvider.class}) {
            // Deleting widget 7 at both providers removes dock_7 and start_7, so only the catalog
            // remains.
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, provider)
                    .putExtra(EXTRA_APPWIDGET_ID, 7));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("neo_widgets", 0).getAll().keySet().equals(java.util.Set.of("catalog")));
    }

    @Test
    public void startWidgetDrawsPickFromConfig() {
        catalog();
        int id = widgets.createWidget(StartWidgetProvider.class, R.layout.widget_start);
        // With no pick stored, the start widget opens plain "/start".
        assertEquals("/start", route(id, R.id.widget_start_root));
        StartWidgetConfigActivity config = Robolectric.buildActivity(StartWidgetConfigActivity.class,
                new Intent().putExtra(EXTRA_APPWIDGET_ID, id)).setup().get();
        // The start config shows a bare ListView as the content's first child, with one row per
        // catalog name.
        ListView list = (ListView) ((ViewGroup) config.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(4, list.getCount());
        // One click saves the pick and finishes with RESULT_OK; there is no separate save step.
        list.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(EXTRA_APPWIDGET_ID, -1));
        assertTrue(config.isFinishing());
        assertEquals("/start?a=Walk+dog", route(id, R.id.widget_start_root));
    }

    @Test
    public void configScreensWithoutCatalogOrWidgetId() {
        DockWidgetConfigActivity dock = Robolectric.buildActivity(DockWidgetConfigActivity.class,
                new Intent().putExtra(EXTRA_APPWIDGET_ID, 3)).setup().get();
        // With no catalog, the dock config shows the empty hint and disables save.
        assertEquals(dock.getString(R.string.widget_config_empty), ((TextView) dock.findViewById(R.id.widget_config_hint)).getText().toString());
        assertFalse(dock.findViewById(R.id.widget_config_save).isEnabled());
        StartWidgetConfigActivity start = Robolectric.buildActivity(StartWidgetConfigActivity.class,
                new Intent().putExtra(EXTRA_APPWIDGET_ID, 3)).setup().get();
        View content = ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        // The start config shows a TextView in place of the list, and its result stays
        // RESULT_CANCELED.
        assertEquals(start.getString(R.string.widget_config_empty), ((TextView) content).getText().toString());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(start).getResultCode());
        for (Class<? extends Activity> c : List.of(DockWidgetConfigActivity.class, StartWidgetConfigActivity.class)) {
            // Without a widget id, both config activities finish at once with RESULT_CANCELED.
            Activity a = Robolectric.buildActivity(c).setup().get();
            assertTrue(a.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        }
    }
}
