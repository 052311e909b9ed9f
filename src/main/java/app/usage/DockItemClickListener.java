/*
 * Handles a tap on a dock configuration row by editing the activity's selection in place, setting
 * the row's check mark to match and redrawing the order display. New picks are appended, so the
 * order of taps becomes the dock order.
 */
package app.usage;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nornebex.neo.DockWidgetConfigActivity;
import com.nornebex.neo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Toggles a tapped app in the dock selection, which holds at most three apps.
 */
public final class DockItemClickListener implements AdapterView.OnItemClickListener {
    public final Object items;
    public final DockWidgetConfigActivity activity;
    public final ListView listView;
    public final TextView statusText;
    public final LinearLayout statusLayout;

    public DockItemClickListener(List items, DockWidgetConfigActivity activity, ListView listView,
            TextView statusText, LinearLayout statusLayout) {
        this.items = items;
        this.activity = activity;
        this.listView = listView;
        this.statusText = statusText;
        this.statusLayout = statusLayout;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The stored Object is the List passed to the constructor, cast back; position indexes it
        // directly.
        String item = (String) ((List) items).get(position);
        // This is the activity's own list, so the save handler reads these edits.
        ArrayList selected = activity.selected;
        boolean contains = selected.contains(item);
        if (contains) {
            selected.remove(item);
            listView.setItemChecked(position, false);
        } else if (selected.size() >= 3) {
            // A fourth pick is refused: the row is forced unchecked to match the unchanged
            // selection.
            listView.setItemChecked(position, false);
            Toast.makeText(activity, activity.getString(R.string.widget_config_full), Toast.LENGTH_SHORT).show();
        } else {
            selected.add(item);
            listView.setItemChecked(position, true);
        }
        activity.renderOrder(statusText, statusLayout);
    }
}
