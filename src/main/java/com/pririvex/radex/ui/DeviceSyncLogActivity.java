/*
 * Shows the log of device connection events and lets the user reload or wipe it.
 * DeviceSyncLogScreen owns the views and menu and forwards refresh and clear requests. This
 * activity starts load or clear operations on the device event repository obtained from the
 * application, each with its own BusyDialog, and pushes their results back to the screen. A load
 * flag blocks new loads and clears while a load is running.
 */
package com.pririvex.radex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.pririvex.radex.domain.DeviceEvent;
import com.pririvex.radex.domain.DeviceEventRepository;
import com.pririvex.radex.domain.DomainProvider;
import com.pririvex.radex.ui.operations.ClearDeviceEventsOperation;
import com.pririvex.radex.ui.operations.LoadDeviceEventsOperation;

import java.util.List;

public class DeviceSyncLogActivity extends Activity
        implements DeviceSyncLogScreen.Listener,
        LoadDeviceEventsOperation.Listener,
        ClearDeviceEventsOperation.Listener {
    private DeviceSyncLogScreen screen;
    private DeviceEventRepository repository;

    /**
     * Set when a load begins and reset on its success or failure; a clear leaves it untouched.
     */
    private boolean refreshInProgress;

    public static void start(Context context) {
        Intent intent = new Intent(context, DeviceSyncLogActivity.class);
        context.startActivity(intent);
    }

    /**
     * Menu items must exist before the screen can match clicks, so the listener and the first load
     * come only after the menu is inflated.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        screen.initMenu(menu);
        screen.show(this);
        loadSyncs();
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        screen.onMenuItemSelected(item);
        return true;
    }

    @Override public void onRefresh(DeviceSyncLogScreen screen) {
        if (!refreshInProgress) loadSyncs();
    }

    @Override public void onClear(DeviceSyncLogScreen screen) {
        if (!refreshInProgress) clearEvents();
    }

    @Override public void onCompleted(LoadDeviceEventsOperation operation, List<DeviceEvent> result) {
        screen.syncs(result);
        refreshInProgress = false;
    }

    @Override public void onError(LoadDeviceEventsOperation operation, Throwable error) {
        refreshInProgress = false;
    }

    @Override public void onCompleted(ClearDeviceEventsOperation operation) {
        // A successful clear empties the screen directly instead of reloading.
        screen.clear();
    }

    @Override public void onError(ClearDeviceEventsOperation operation, Throwable error) { }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = new DeviceSyncLogScreen(this);

        repository = ((DomainProvider) getApplication()).deviceEventRepository();
    }

    private void loadSyncs() {
        refreshInProgress = true;
        new LoadDeviceEventsOperation(
                repository, new BusyDialog(this)).start(this);
    }

    private void clearEvents() {
        new ClearDeviceEventsOperation(
                repository, new BusyDialog(this)).start(this);
    }
}
