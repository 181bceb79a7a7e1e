/*
 * Loads one page of measurements and the total count matching a broader filter on an executor
 * thread. It posts the result back to the thread that constructed it. When a busy dialog is given,
 * the worker first has it shown on the UI thread and waits until it appears. The dialog is hidden
 * again when the result is delivered.
 */
package com.pririvex.radex.ui.operations;

import com.pririvex.radex.domain.Measurement;
import com.pririvex.radex.domain.MeasurementFilter;
import com.pririvex.radex.domain.MeasurementRepository;
import com.pririvex.radex.domain.MeasurementSort;
import com.pririvex.radex.infra.UIThread;
import com.pririvex.radex.ui.BusyDialog;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class LoadLocalDataOperation implements Runnable {

    public interface Listener {

        void onCompleted(LoadLocalDataOperation operation, List<Measurement> measurements, long totalMeasurements);

        void onError(LoadLocalDataOperation operation, Throwable error);
    }

    private final MeasurementRepository repository;
    private final UIThread uiThread;
    private Listener listener;
    private MeasurementFilter contentFilter;
    private MeasurementFilter pageFilter;
    private MeasurementSort sortOrder;
    private BusyDialog busyDialog;
    private List<Measurement> measurements;
    private Throwable error;
    private long totalMeasurements;

    public LoadLocalDataOperation(MeasurementRepository repository) {
        this.repository = repository;
        // Captured at construction, so results go to the thread that created the operation,
        // normally the UI thread.
        this.uiThread = UIThread.forCurrentThread();
    }

    /**
     * The content filter drives only the total count and the page filter drives the rows returned.
     * For example, a count of 250 can arrive with a page of 50 rows. A null busyDialog runs the
     * load without any dialog.
     */
    public void start(Listener listener, MeasurementFilter contentFilter, MeasurementFilter pageFilter, MeasurementSort sortOrder, BusyDialog busyDialog, ExecutorService executor) {
        this.listener = listener;
        this.contentFilter = contentFilter;
        this.pageFilter = pageFilter;
        this.sortOrder = sortOrder;
        this.busyDialog = busyDialog;
        executor.submit(this);
    }

    @Override
    public void run() {
        // Blocks the worker until the dialog is shown, so it is visible before the queries start.
        showBusyDialog();
        try {
            totalMeasurements = repository.totalMeasurements(contentFilter);
            measurements = repository.measurementsFor(pageFilter, sortOrder);
        } catch (Throwable e) {
            this.error = e;
        } finally {
            // In finally, so a result is always posted and the busy dialog is always hidden, even
            // on failure.
            postResult();
        }
    }

    private void postResult() {
        uiThread.post(new Runnable() {
            @Override
            public void run() {
                result();
            }
        });
    }

    /**
     * Runs on the creating thread. If the count succeeds but the page query throws, only onError
     * is called.
     */
    private void result() {
        hideBusyDialog();
        if (error == null) {
            listener.onCompleted(this, measurements, totalMeasurements);
        } else {
            listener.onError(this, error);
        }
    }

    private void showBusyDialog() {
        if (busyDialog == null) {
            return;
        }
        uiThread.post(new Runnable() {
            @Override
            public void run() {
                busyDialog.show();
            }
        });
        busyDialog.awaitShown();
    }

    private void hideBusyDialog() {
        if (busyDialog != null) {
            // Clearing the field after hiding means a second call does nothing.
            busyDialog.hide();
            busyDialog = null;
        }
    }
}
