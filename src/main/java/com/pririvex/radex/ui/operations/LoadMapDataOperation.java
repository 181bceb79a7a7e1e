/*
 * Gathers measurements inside the map's visible bounds on an executor thread and posts them, with
 * a device serial, back to the constructing thread. Local measurements are always read; remote
 * ones are added only when requested. Both go into one set, so duplicates collapse according to
 * Measurement's equality. A repository that throws is logged and counts as empty, so onError is
 * reached only by failures outside those reads.
 */
package com.pririvex.radex.ui.operations;

import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;
import com.pririvex.radex.domain.LatLngFilter;
import com.pririvex.radex.domain.Measurement;
import com.pririvex.radex.domain.MeasurementRepository;
import com.pririvex.radex.domain.MeasurementSort;
import com.pririvex.radex.infra.UIThread;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class LoadMapDataOperation implements Runnable {

    public interface Listener {

        void onCompleted(LoadMapDataOperation operation, Set<Measurement> measurements, String deviceSerial);

        void onError(LoadMapDataOperation operation, Throwable error);
    }

    private static final String LOG_TAG = "LoadMapMeasurementsOp";

    private final MeasurementRepository localRepository;
    private final MeasurementRepository remoteRepository;
    private final UIThread uiThread;
    private Listener listener;
    private LatLngBounds bounds;
    private Set<Measurement> measurements;
    private boolean loadRemoteData;
    private Throwable error;
    private String deviceSerial;

    public LoadMapDataOperation(MeasurementRepository localRepository, MeasurementRepository remoteRepository) {
        this.localRepository = localRepository;
        this.remoteRepository = remoteRepository;
        // Captured at construction, so results are posted to the thread that created the
        // operation.
        this.uiThread = UIThread.forCurrentThread();
    }

    public void start(Listener listener, LatLngBounds bounds, boolean loadRemoteData, ExecutorService executor) {
        this.listener = listener;
        this.bounds = bounds;
        this.loadRemoteData = loadRemoteData;
        executor.submit(this);
    }

    @Override
    public void run() {
        try {
            // A fresh set on every run, so a reused instance does not carry over old measurements.
            measurements = new HashSet<>();
            measurements.addAll(measurementsOf(localRepository));
            // Taken before remote data is added, so it always comes from a local measurement.
            // HashSet order is arbitrary, so it is whichever local entry iterates first. It is
            // null when no local measurements fall inside the bounds.
            deviceSerial = measurements.isEmpty() ? null : measurements.iterator().next().deviceName;
            if (loadRemoteData) {
                measurements.addAll(measurementsOf(remoteRepository));
            }
        } catch (Throwable e) {
            error = e;
        } finally {
            // In finally, so the listener always hears back, even after an unexpected failure.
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
        if (error == null) {
            // The serial found in run() is passed as the deviceSerial argument.
            listener.onCompleted(this, measurements, deviceSerial);
        } else {
            listener.onError(this, error);
        }
    }

    private List<Measurement> measurementsOf(MeasurementRepository repository) {
        try {
            // Bounds map to the filter as north-east latitude and longitude, then south-west
            // latitude and longitude. No sort is requested because the results go into an
            // unordered set.
            return repository.measurementsFor(new LatLngFilter(
                    bounds.northeast.latitude,
                    bounds.northeast.longitude,
                    bounds.southwest.latitude,
                    bounds.southwest.longitude), MeasurementSort.NONE);
        } catch (Exception e) {
            // A failed read is logged and becomes an empty list, so one unavailable repository
            // does not stop the other's data from showing.
            Log.w(LOG_TAG, "Error obtaining map measurements.", e);
            return Collections.emptyList();
        }
    }
}
