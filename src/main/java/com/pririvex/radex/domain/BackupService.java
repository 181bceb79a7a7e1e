/*
 * Copies every UNSAVED local measurement to a backup repository, records the outcome in a
 * BackupSync log, marks the copied records SAVED and reports to a listener on the UI thread.
 * start(listener) must come before scheduleBackup, because it creates the executor that run is
 * submitted to; stop shuts that executor down. Because run is synchronized, two backups never
 * interleave, even if one is started directly rather than through the executor.
 */
package com.pririvex.radex.domain;

import android.util.Log;

import com.pririvex.radex.infra.UIThread;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackupService implements Runnable {
    private static final String LOG_TAG = "BackupService";

    private final MeasurementRepository localRepository;
    private final MeasurementRepository backupRepository;
    private final BackupSyncRepository syncRepository;
    private final UIThread uiThread;
    /**
     * Created by start; it is null before start, so scheduleBackup throws a NullPointerException
     * if called first.
     */
    private ExecutorService executorService;
    private Listener listener;

    public BackupService(MeasurementRepository localRepository, MeasurementRepository backupRepository, BackupSyncRepository syncRepository) {
        this.localRepository = localRepository;
        this.backupRepository = backupRepository;
        this.syncRepository = syncRepository;
        // Captured when the service is constructed, and used for every listener callback.
        this.uiThread = UIThread.forCurrentThread();
    }

    public void start(Listener listener) {
        this.listener = listener;
        executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * shutdownNow interrupts a backup that is running and discards queued ones; any later submit
     * is rejected by the executor.
     */
    public void stop() {
        if(executorService != null) {
            executorService.shutdownNow();
        }
    }

    public void scheduleBackup() {
        executorService.submit(this);
    }

    @Override
    public synchronized void run() {
        try {
            // Only records still UNSAVED are picked up, so records marked SAVED by an earlier run
            // are not sent again.
            List<Measurement> data = localRepository.measurementsFor(new StatusFilter(MeasurementStatus.UNSAVED), MeasurementSort.NONE);
            // The data is stored remotely before anything is marked SAVED. If store throws, no
            // status changes and the next run sends the same records again. If updateStatus fails
            // partway, the records not yet marked are sent again on the next run. An empty list
            // still goes through the whole path and logs a success with 0.
            backupRepository.store(data);
            updateSyncLog(data);

            for (Measurement measurement : data) {
                localRepository.updateStatus(measurement.id, MeasurementStatus.SAVED);
            }

            postSuccess();

        } catch (Exception e) {
            logError("Error data backup.", e);
            updateSyncLog("cannot backup data");
            postError(e);
        }
    }

    /**
     * A failure while writing the log is only logged, so it cannot turn a completed backup into a
     * reported error.
     */
    private void updateSyncLog(List<Measurement> data) {
        try {
            BackupSync log = BackupSync.success(data.size());
            syncRepository.store(log);

        } catch (Exception e) {
            logError("Error updating backup sync log.", e);
        }
    }

    private void updateSyncLog(String errorMessage) {
        try {
            BackupSync log = BackupSync.error(errorMessage);
            syncRepository.store(log);

        } catch (Exception e) {
            logError("Error updating backup sync log.", e);
        }
    }

    /**
     * The listener runs on uiThread rather than on the executor thread, and it receives this
     * service so that one listener can tell several services apart.
     */
    private void postSuccess() {
        uiThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onBackupCompleted(BackupService.this);
            }
        });
    }

    private void postError(final Exception error) {
        uiThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(BackupService.this, error);
            }
        });
    }

    private void logError(String message, Exception error) {
        if(Log.isLoggable(LOG_TAG, Log.WARN)) {
            Log.w(LOG_TAG, message, error);
        }
    }

    public interface Listener {
        void onBackupCompleted(BackupService service);
        void onError(BackupService service, Throwable error);
    }
}
