/*
 * Builds the backup sync log view: a list of past syncs, a label that takes the list's place when
 * there are none, and refresh and clear menu items. The activity calls initMenu and show before
 * any click can be routed, then pushes data in through syncs or clear. Menu clicks are matched by
 * identity against the captured items and forwarded to the listener. Each row shows a formatted
 * date and either a success line with the measurement count or the error text.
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
import com.pririvex.radex.domain.BackupSync;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

public class BackupSyncLogScreen {
    private Listener listener;
    private MenuItem refreshItem;
    private MenuItem clearItem;

    private final Activity context;
    private final TextView emptyLabel;
    private final SyncAdapter syncAdapter;
    private final ListView syncList;

    public BackupSyncLogScreen(Activity context) {
        this.context = context;
        context.setContentView(R.layout.activity_backup_sync_log);

        emptyLabel = context.findViewById(R.id.emptyLabel);

        syncAdapter = new SyncAdapter(context);
        syncList = context.findViewById(R.id.syncList);
        syncList.setAdapter(syncAdapter);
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
     * Items other than the two captured in initMenu are ignored; show must have been called first,
     * because until then the listener is null.
     */
    public void onMenuItemSelected(MenuItem item) {
        if (item == refreshItem) onRefreshItemClick();
        else if (item == clearItem) onClearItemClick();
    }

    /**
     * Replaces the whole list: the adapter is emptied first, and an empty collection hides the
     * list and shows the empty label instead of leaving an empty list on screen.
     */
    public void syncs(Collection<BackupSync> syncs) {
        syncAdapter.clear();
        if (!syncs.isEmpty()) {
            emptyLabel.setVisibility(View.GONE);
            syncList.setVisibility(View.VISIBLE);

            syncAdapter.addAll(syncs);
            syncAdapter.notifyDataSetChanged();
        } else {
            emptyLabel.setVisibility(View.VISIBLE);
            syncList.setVisibility(View.GONE);
        }
    }

    public void clear() {
        syncs(Collections.<BackupSync>emptyList());
    }

    protected void onRefreshItemClick() {
        listener.onRefresh(this);
    }

    protected void onClearItemClick() {
        listener.onClear(this);
    }

    public interface Listener {
        void onRefresh(BackupSyncLogScreen screen);
        void onClear(BackupSyncLogScreen screen);
    }

    private class SyncAdapter extends ArrayAdapter<BackupSync> {
        private SyncAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }

        /**
         * Builds each row from its own layout, so the date and the result appear in separate
         * labels.
         */
        @Override public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)
                    getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View syncRow = inflater.inflate(
                    R.layout.list_item_backup_sync, parent, false);

            BackupSync sync = getItem(position);

            TextView dateLabel = syncRow.findViewById(R.id.dateLabel);
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    context.getString(R.string.sync_date_template));
            // The sync's date is passed to Date as milliseconds since the epoch, then formatted
            // with the pattern from sync_date_template.
            dateLabel.setText(dateFormat.format(new Date(sync.date)));

            TextView resultLabel = syncRow.findViewById(R.id.resultLabel);
            // A null errorMessage marks success: for 12 measurements the success template receives
            // the text 12. Any non-null message is shown through the error template.
            resultLabel.setText(sync.errorMessage == null ?
                    context.getString(R.string.sync_backup_success_template,
                            Integer.toString(sync.measurements)) :
                    context.getString(R.string.sync_error_template, sync.errorMessage));

            return syncRow;
        }
    }
}
