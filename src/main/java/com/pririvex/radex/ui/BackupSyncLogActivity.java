/*
 * Shows the stored log of backup synchronizations and lets the user reload or wipe it.
 * BackupSyncLogScreen owns the views and menu and reports refresh or clear requests back here.
 * This activity answers by starting a load or clear operation against the repository taken from
 * the application, and the operation's callbacks pass the result on to the screen. The
 * refreshInProgress flag, shared across these callbacks, keeps a second load or a clear from
 * starting while a load is still running.
 */
package com.pririvex.radex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.pririvex.radex.domain.BackupSync;
import com.pririvex.radex.domain.BackupSyncRepository;
import com.pririvex.radex.domain.DomainProvider;
import com.pririvex.radex.ui.operations.ClearBackupSyncsOperation;
import com.pririvex.radex.ui.operations.LoadBackupSyncsOperation;

import java.util.List;

public class BackupSyncLogActivity extends Activity
        implements BackupSyncLogScreen.Listener,
        LoadBackupSyncsOperation.Listener,
        ClearBackupSyncsOperation.Listener {
    private BackupSyncLogScreen screen;
    /**
     * Set only when a load starts, and cleared when that load completes or fails; clears never set
     * it.
     */
    private boolean refreshInProgress;

    private BackupSyncRepository repository;

    public static void start(Context context) {
        Intent intent = new Intent(context, BackupSyncLogActivity.class);
        context.startActivity(intent);
    }

    /**
     * The screen must capture its menu items before it can route clicks, so the listener is
     * attached and the first load starts only after the menu is built.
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

    @Override public void onRefresh(BackupSyncLogScreen screen) {
        if (!refreshInProgress) loadSyncs();
    }

    @Override public void onClear(BackupSyncLogScreen screen) {
        if (!refreshInProgress) clearSyncs();
    }

    @Override public void onCompleted(LoadBackupSyncsOperation operation, List<BackupSync> result) {
        screen.syncs(result);
        refreshInProgress = false;
    }

    @Override public void onError(LoadBackupSyncsOperation operation, Throwable error) {
        refreshInProgress = false;
    }

    @Override public void onCompleted(ClearBackupSyncsOperation operation) {
        screen.clear();
    }

    @Override public void onError(ClearBackupSyncsOperation operation, Throwable error) { }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = new BackupSyncLogScreen(this);

        // Requires the application object to implement DomainProvider; otherwise this cast throws.
        repository = ((DomainProvider) getApplication()).backupSyncRepository();
    }

    private void loadSyncs() {
        refreshInProgress = true;
        new LoadBackupSyncsOperation(
                repository, new BusyDialog(this)).start(this);
    }

    private void clearSyncs() {
        new ClearBackupSyncsOperation(
                repository, new BusyDialog(this)).start(this);
    }
}
