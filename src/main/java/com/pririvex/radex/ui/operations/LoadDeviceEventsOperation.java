/*
 * Reads every device event from the repository on an AsyncTask worker thread while a busy dialog
 * is shown. It then hides the dialog and hands the list, or the caught exception, to a listener on
 * the UI thread. An AsyncTask can execute only once, so each instance loads once.
 */
package com.pririvex.radex.ui.operations;

import android.os.AsyncTask;

import com.pririvex.radex.domain.DeviceEvent;
import com.pririvex.radex.domain.DeviceEventRepository;
import com.pririvex.radex.ui.BusyDialog;

import java.util.List;

public class LoadDeviceEventsOperation extends AsyncTask<Void, Void, Void> {

    public interface Listener {

        void onCompleted(LoadDeviceEventsOperation operation, List<DeviceEvent> events);

        void onError(LoadDeviceEventsOperation operation, Throwable error);
    }

    private final DeviceEventRepository repository;
    private final BusyDialog busyDialog;
    private Throwable error;
    private Listener listener;
    /**
     * Filled on the worker thread. It stays null when the read fails, and it is passed to the
     * listener only on success.
     */
    private List<DeviceEvent> events;

    public LoadDeviceEventsOperation(DeviceEventRepository repository, BusyDialog busyDialog) {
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
            events = repository.events();
        } catch (Exception e) {
            error = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        busyDialog.hide();
        if (error == null) {
            listener.onCompleted(this, events);
        } else {
            listener.onError(this, error);
        }
    }
}
