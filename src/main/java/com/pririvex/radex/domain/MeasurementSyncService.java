/*
 * Polls a measuring device on a fixed schedule and stores each reading with a GPS position. It
 * hands the result or the error to a listener on the thread that built the service. `start`
 * creates a single-thread scheduler that runs `run` repeatedly. Each run reads the serial number,
 * location, reading and device appearance, stores the reading in the repository and then posts it.
 * Each kind of failure takes its own catch branch, which logs it and posts a matching listener
 * callback, so the scheduled task never ends by throwing.
 */
package com.pririvex.radex.domain;

import android.location.Location;
import android.util.Log;

import com.pririvex.radex.infra.Clock;
import com.pririvex.radex.infra.Time;
import com.pririvex.radex.infra.UIThread;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implements `Runnable` so the same instance can be handed to the scheduler.
 */
public class MeasurementSyncService implements Runnable {

    public interface Listener {
        void onMeasurementReceived(
            MeasurementSyncService syncService,
            String deviceName,
            String deviceSerial,
            Measurement measurement);

        void onMeasurementServiceError(
            MeasurementSyncService syncService,
            String deviceName,
            String deviceSerial,
            String errorMessage,
            Throwable error);

        void onLocationNotAvailable(MeasurementSyncService syncService);

        void onError(MeasurementSyncService syncService, String errorMessage, Throwable error);
    }

    private static class InvalidLocationException extends Exception {
    }

    private static final String LOG_TAG = "MeasurementSyncService";
    /**
     * Number of tries to get one reading before giving up for this run.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Delay before the first sync when no sync has yet succeeded.
     */
    private static final Time INITIAL_TASK_DELAY = Time.seconds(20);

    private final LocationService locationService;
    private final MeasurementRepository measurementRepository;
    private final UIThread uiThread;
    /**
     * `volatile` because `start` sets these on the caller's thread while the scheduler thread and
     * the UI thread read them.
     */
    private volatile MeasurementService measurementService;
    private volatile Listener listener;
    /**
     * Created anew in each `start` call and shut down by `stop`.
     */
    private ScheduledExecutorService executorService;
    /**
     * Wall-clock time of the last successful sync; 0 means none yet, which `initialDelay` uses to
     * pick its first delay.
     */
    private long lastSyncDate;
    /**
     * Set at the start of each run and read by `setup` in the same run.
     */
    private Location currentLocation;

    public MeasurementSyncService(
        LocationService locationService,
        MeasurementRepository measurementRepository) {

        this.locationService = locationService;
        this.measurementRepository = measurementRepository;
        // Captures the constructing thread, so every listener callback is posted to that thread.
        this.uiThread = UIThread.forCurrentThread();
    }

    /**
     * `syncPeriodMs` is both the gap between runs and the basis of the first delay.
     */
    public void start(
        Listener listener, MeasurementService measurementService, long syncPeriodMs) {

        this.listener = listener;
        this.measurementService = measurementService;
        this.executorService = Executors.newSingleThreadScheduledExecutor();

        scheduleDeviceSync(syncPeriodMs);
    }

    /**
     * Safe to call before `start`; it then does nothing.
     */
    public void stop() {
        shutdownExecutorService();
    }

    /**
     * `synchronized` keeps two runs from interleaving their use of `currentLocation` and
     * `lastSyncDate`.
     */
    @Override public synchronized void run() {
        MeasurementService measurementService = this.measurementService;

        // A stopped device gets no reading and no error callback; the run is only logged.
        if (measurementService.stopped()) {
            logSyncSkipped();
            return;
        }

        // Stays null if reading the serial number fails, so the device-error callbacks then
        // receive a null serial.
        String serialNumber = null;

        try {
            serialNumber = measurementService.serialNumber();
            initCurrentLocation();
            // The timestamp is taken before the reading and its retries, in whole seconds as the
            // cloud keeps it, so a backed-up copy equals its local row.
            final long measurementDate = Clock.now() / 1000 * 1000;
            // Retries only a missing reading; any other device error ends the run at once.
            final Measurement measurement = currentMeasurementOf(measurementService);
            logMeasurementReceived(measurement);
            // The device appearance goes into `deviceId` and the serial number into `deviceName`.
            setup(measurement, measurementService.appearance(), serialNumber, measurementDate);

            // The reading is posted only after it is stored, so a saving failure never reaches
            // `onMeasurementReceived`.
            measurementRepository.store(measurement);
            postMeasurement(measurementService.name(), serialNumber, measurement);

            // Updated only after storing and posting succeed, so a failed run does not move the
            // next first delay.
            lastSyncDate = Clock.now();
        } catch (InvalidLocationException e) {
            processLocationError(e);
        } catch (MeasurementService.SerialNumberNotAvailableException e) {
            processDeviceSerialError(measurementService, e);
        } catch (MeasurementService.MeasurementNotAvailableException e) {
            processMeasurementError(measurementService, serialNumber, e);
        } catch (MeasurementService.OperationException e) {
            processConnectionError(measurementService, serialNumber, e);
        } catch (MeasurementRepository.OperationException e) {
            processSavingError(e);
        } catch (Throwable e) {
            // Catches everything else, runtime errors included, so an unexpected failure does not
            // end the fixed-delay schedule, which stops for good once a run throws.
            processInternalError(e);
        }
    }

    /**
     * With fixed delay, each wait starts when the previous run ends, so a slow device read pushes
     * back later runs rather than piling them up.
     */
    private void scheduleDeviceSync(long syncPeriodMs) {
        long initialDelay = initialDelay(syncPeriodMs);

        executorService.scheduleWithFixedDelay(
            this, initialDelay, syncPeriodMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Example: with a 600000 ms period and 450000 ms since the last success, the first run waits
     * 150000 ms; if more than a period has passed, it runs at once (0). With no success yet, it
     * waits 20 s.
     */
    private long initialDelay(long syncPeriodMs) {
        return lastSyncDate == 0
            ?
            INITIAL_TASK_DELAY.toMillis()
            :
            Math.max(0, syncPeriodMs - Clock.elapsedSince(lastSyncDate));
    }

    private void initCurrentLocation() throws InvalidLocationException {
        currentLocation = locationService.location();

        if (currentLocation == null) {
            throw new InvalidLocationException();
        }
    }

    /**
     * Tries at most `MAX_ATTEMPTS` times with no pause between tries. Because the loop runs at
     * least once, `lastError` is never null when thrown, and the last failure is the one reported.
     */
    private Measurement currentMeasurementOf(MeasurementService measurementService)
        throws MeasurementService.OperationException {

        MeasurementService.MeasurementNotAvailableException lastError = null;

        for (int i = 0; i < MAX_ATTEMPTS; i++) {
            try {
                return measurementService.currentMeasurement();
            } catch (MeasurementService.MeasurementNotAvailableException e) {
                lastError = e;
            }
        }

        throw lastError;
    }

    /**
     * Location errors are reported even when the device is stopped, unlike the device errors
     * below.
     */
    private void processLocationError(Exception error) {
        logError("Location data not available.", error);
        postGpsNotAvailable();
    }

    /**
     * Errors raised after the device has stopped are dropped without logging or a callback.
     */
    private void processDeviceSerialError(MeasurementService measurementService, Exception error) {
        if (!measurementService.stopped()) {
            logError("Error obtaining device serial number data.", error);
            postDeviceError(measurementService.name(), null, "cannot obtain device serial number", error);
        }
    }

    private void processMeasurementError(MeasurementService measurementService, String serialNumber, Exception error) {
        if (!measurementService.stopped()) {
            logError("Error obtaining current measurement.", error);
            postDeviceError(measurementService.name(), serialNumber, "cannot obtain current measurement", error);
        }
    }

    private void processConnectionError(
        MeasurementService measurementService,
        String serialNumber,
        Exception error) {

        if (!measurementService.stopped()) {
            logError("Device connection error.", error);
            postDeviceError(measurementService.name(), serialNumber, "device connection error", error);
        }
    }

    private void processSavingError(Exception error) {
        logError("Error saving device measurements data.", error);
        postError("cannot save measurements", error);
    }

    private void processInternalError(Throwable error) {
        logError("Error obtaining device measurements data.", error);
        postError("internal error", error);
    }

    /**
     * `shutdownNow` also interrupts a run that is in progress.
     */
    private void shutdownExecutorService() {
        ScheduledExecutorService executorService = this.executorService;

        if (executorService != null) {
            executorService.shutdownNow();
        }
    }

    /**
     * Must run after `initCurrentLocation` has succeeded in the same run, because it reads
     * `currentLocation` without a null check.
     */
    private void setup(Measurement measurement, String deviceId, String serial, long date) {
        measurement.deviceId = deviceId;
        measurement.deviceName = serial;
        measurement.date = date;
        measurement.latitude = currentLocation.getLatitude();
        measurement.longitude = currentLocation.getLongitude();
    }

    /**
     * The listener is read when the posted task runs on the UI thread, not when it is posted, so a
     * listener set later by `start` receives it.
     */
    private void postMeasurement(final String deviceName, final String serialNumber,
        final Measurement measurement) {

        uiThread.post(new Runnable() {

            @Override public void run() {
                listener.onMeasurementReceived(
                    MeasurementSyncService.this, deviceName, serialNumber, measurement);
            }
        });
    }

    private void postGpsNotAvailable() {
        uiThread.post(new Runnable() {

            @Override public void run() {
                listener.onLocationNotAvailable(MeasurementSyncService.this);
            }
        });
    }

    private void postDeviceError(
        final String deviceName, final String serialNumber, final String cause, final Throwable error) {

        uiThread.post(new Runnable() {

            @Override public void run() {
                listener.onMeasurementServiceError(
                    MeasurementSyncService.this, deviceName, serialNumber, cause, error);
            }
        });
    }

    private void postError(final String errorMessage, final Throwable error) {
        uiThread.post(
            new Runnable() {

                @Override public void run() {
                    listener.onError(MeasurementSyncService.this, errorMessage, error);
                }
            });
    }

    /**
     * Runs only when debug logging is enabled for this tag, which avoids building the message
     * otherwise.
     */
    private void logSyncSkipped() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Sync skipped: measurement service stopped.");
        }
    }

    private void logMeasurementReceived(Measurement measurement) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, String.format("Device measurement obtained: %s.", measurement));
        }
    }

    /**
     * Logs at warn level, with the stack trace, when that level is enabled for the tag.
     */
    private void logError(String message, Throwable error) {
        if (Log.isLoggable(LOG_TAG, Log.WARN)) {
            Log.w(LOG_TAG, message, error);
        }
    }
}
