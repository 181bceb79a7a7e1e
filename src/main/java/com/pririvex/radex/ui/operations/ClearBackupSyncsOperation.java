/*
 * Empties the backup sync repository on an AsyncTask worker thread while a busy dialog is shown.
 * It then hides the dialog and reports success or the caught exception to a listener on the UI
 * thread. An AsyncTask can execute only once, so each instance serves a single run.
 */
package com.pririvex.radex.ui.operations;

import android.os.AsyncTask;

import com.pririvex.radex.domain.BackupSyncRepository;
import com.pririvex.radex.ui.BusyDialog;

public class ClearBackupSyncsOperation extends AsyncTask<Void, Void, Void> {

    public interface Listener {

        void onCompleted(ClearBackupSyncsOperation operation);

        void onError(ClearBackupSyncsOperation operation, Throwable error);
    }

    private final BackupSyncRepository repository;
    private final BusyDialog busyDialog;
    /**
     * Written on the worker thread and read in onPostExecute. AsyncTask makes the value visible
     * across that hand-off.
     */
    private Throwable error;
    private Listener listener;

    public ClearBackupSyncsOperation(BackupSyncRepository repository, BusyDialog busyDialog) {
        this.repository = repository;
        this.busyDialog = busyDialog;
    }

    /**
     * The listener must be set before execute, because onPostExecute calls it without a null
     * check.
     */
    public void start(Listener listener) {
        this.listener = listener;
        execute();
    }

    @Override
    protected void onPreExecute() {
        busyDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            repository.clear();
        } catch (Exception e) {
            error = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        busyDialog.hide();
        if (error == null) {
            listener.onCompleted(this);
        } else {
            listener.onError(this, error);
        }
    }
}
