/*
 * Loads one page of measurements and the total match count on a background executor, and hands the
 * outcome back through the UIThread obtained when the object is built. start stores the listener,
 * both filters, the sort order and an optional busy dialog, then submits this Runnable. run
 * performs both repository queries off that thread and keeps any Throwable instead of throwing it.
 * The counts, list, error and dialog live in fields that the worker writes and the posted callback
 * reads.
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

/**
 * Performs loading remote measurement data
 *
 */
public class LoadRemoteDataOperation implements Runnable {

    /**
     * Both callbacks are invoked from a runnable posted to the UIThread, never directly from the
     * worker.
     */
    public interface Listener {

        void onCompleted(
                LoadRemoteDataOperation operation,
                List<Measurement> measurements,
                long totalMeasurements);

        void onError(LoadRemoteDataOperation operation, Throwable error);
    }

    private final UIThread uiThread;
    private final MeasurementRepository repository;
    private MeasurementFilter contentFilter;
    private MeasurementFilter pageFilter;
    private MeasurementSort sortOrder;
    private BusyDialog busyDialog;
    private Listener listener;
    private Throwable error;
    private List<Measurement> measurements;
    private long totalMeasurements;

    /**
     * The UIThread is taken from the current thread, so construct this on the thread that should
     * receive callbacks and dialog updates.
     */
    public LoadRemoteDataOperation(MeasurementRepository repository) {
        this.repository = repository;
        uiThread = UIThread.forCurrentThread();
    }

    /**
     * This method starts loading remote measurement data
     *
     * @param listener       Operation listener. It is notified when operation completes
     * @param contentFilter  Measurement content filter
     * @param pageFilter     Measurement page filter
     * @param sortOrder      Measurement sort order
     * @param busyDialog     Busy dialog
     * @param backgroundExecutor Executor for running this operation
     */
    public void start(
            Listener listener,
            MeasurementFilter contentFilter,
            MeasurementFilter pageFilter,
            MeasurementSort sortOrder,
            BusyDialog busyDialog,
            ExecutorService backgroundExecutor) {

        this.listener = listener;
        this.contentFilter = contentFilter;
        this.pageFilter = pageFilter;
        this.sortOrder = sortOrder;
        this.busyDialog = busyDialog;
        // Submits this object itself, so run executes on the executor's thread and start returns
        // at once.
        backgroundExecutor.submit(this);
    }

    @Override
    public void run() {

        // Called before the queries so the dialog is up while they run; any waiting happens on the
        // worker.
        showBusyDialog();
        try {
            // The count uses the content filter while the page uses the page filter, so the total
            // covers all matches rather than just the returned page.
            totalMeasurements = repository.totalMeasurements(contentFilter);
            measurements = repository.measurementsFor(pageFilter, sortOrder);
        } catch (Throwable e) {
            // Catching Throwable captures errors as well as exceptions, so the listener still
            // hears back.
            error = e;
        } finally {
            // Placed in finally so a result is posted after both success and failure.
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

    private void result() {

        // Hidden before notifying, so the listener never sees the dialog still shown.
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
        // The show call is posted to the UIThread, and the worker then waits here, so the queries
        // start only after this returns.
        busyDialog.awaitShown();
    }

    private void hideBusyDialog() {

        if (busyDialog != null) {
            busyDialog.hide();
            // Clearing the reference makes any later hide call a no-op.
            busyDialog = null;
        }
    }

}
