/*
 * Builds the device event log view: a list of events, an empty label that takes the list's place
 * when there are none, and refresh and clear menu items. The activity captures the menu through
 * initMenu, attaches itself with show, then pushes events in with syncs or empties the view with
 * clear. Each row shows the event's formatted date, the device name and a result line chosen by
 * event type.
 */
package com.pririvex.radex.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvex.radex.R;
import com.pririvex.radex.domain.DeviceEvent;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

public class DeviceSyncLogScreen {
    private Listener listener;
    private MenuItem refreshItem;
    private MenuItem clearItem;

    private final Activity context;
    private final TextView emptyLabel;
    private final EventAdapter eventAdapter;
    private final ListView syncList;

    public DeviceSyncLogScreen(Activity context) {
        this.context = context;
        context.setContentView(R.layout.activity_device_sync_log);

        emptyLabel = context.findViewById(R.id.emptyLabel);

        eventAdapter = new EventAdapter(context);
        syncList = context.findViewById(R.id.syncList);
        syncList.setAdapter(eventAdapter);
    }

    public void initMenu(Menu menu) {
        context.getMenuInflater().inflate(R.menu.sync_log, menu);
        refreshItem = menu.findItem(R.id.refreshItem);
        clearItem = menu.findItem(R.id.clearItem);
    }

    public void show(Listener listener) {
        this.listener = listener;
    }

    /**
     * Matched by identity against the items found in initMenu, so any other item does nothing; a
     * matched click needs show to have set the listener.
     */
    public void onMenuItemSelected(MenuItem item) {
        if (item == refreshItem) onRefreshItemClick();
        else if (item == clearItem) onClearItemClick();
    }

    /**
     * Always empties the adapter first; an empty collection hides the list and shows the empty
     * label, and clear relies on this path.
     */
    public void syncs(Collection<DeviceEvent> events) {
        eventAdapter.clear();
        if (!events.isEmpty()) {
            emptyLabel.setVisibility(View.GONE);
            syncList.setVisibility(View.VISIBLE);

            eventAdapter.addAll(events);
            eventAdapter.notifyDataSetChanged();
        } else {
            emptyLabel.setVisibility(View.VISIBLE);
            syncList.setVisibility(View.GONE);
        }
    }

    public void clear() {
        syncs(Collections.<DeviceEvent>emptyList());
    }

    protected void onRefreshItemClick() {
        listener.onRefresh(this);
    }

    protected void onClearItemClick() {
        listener.onClear(this);
    }

    public interface Listener {
        void onRefresh(DeviceSyncLogScreen screen);
        void onClear(DeviceSyncLogScreen screen);
    }

    private class EventAdapter extends ArrayAdapter<DeviceEvent> {
        private EventAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }

        /**
         * Builds every row by inflating list_item_device_sync afresh and filling its three labels
         * from the event at position.
         */
        @Override public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)
                    getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View syncRow = inflater.inflate(
                    R.layout.list_item_device_sync, parent, false);

            DeviceEvent event = getItem(position);

            TextView dateLabel = syncRow.findViewById(R.id.dateLabel);
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    context.getString(R.string.sync_date_template));
            // event.date is read as milliseconds since the epoch and formatted with the
            // sync_date_template pattern.
            dateLabel.setText(dateFormat.format(new Date(event.date)));

            TextView deviceNameLabel = syncRow.findViewById(R.id.deviceNameLabel);
            // The device name is shown as stored on the event, with no fallback.
            deviceNameLabel.setText(event.deviceName);

            TextView resultLabel = syncRow.findViewById(R.id.resultLabel);
            resultLabel.setText(resultOf(event));

            return syncRow;
        }

        /**
         * Connect and disconnect events use fixed resource strings, while measurement and error
         * events fill their templates with event.message. Any other type falls back to a fixed
         * English text that is not taken from resources.
         */
        private String resultOf(DeviceEvent event) {
            switch (event.type) {
                case CONNECTED: return context.getString(R.string.sync_device_connected);
                case DISCONNECTED: return context.getString(R.string.sync_device_disconnected);
                case MEASUREMENT_RECEIVED:
                    return context.getString(R.string.sync_device_success_template, event.message);
                case ERROR:
                    return context.getString(R.string.sync_error_template, event.message);
                default:
                    return "Unsupported event type";
            }
        }
    }
}
