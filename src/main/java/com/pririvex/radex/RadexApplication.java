/*
 * Builds the app's shared services and repositories once, in onCreate, and hands them out through
 * accessors, and it also keeps the UI's current panel and a single-thread executor for UIState.
 * The construction order follows the dependencies: each service is created after the repositories
 * it takes. The device event service needs the event repository, sync needs location and local
 * storage, and backup needs the local, remote and backup-log repositories. Every accessor returns
 * null until onCreate has run.
 */
package com.pririvex.radex;

import android.app.Application;

import com.pririvex.radex.domain.BackupService;
import com.pririvex.radex.domain.BackupSyncRepository;
import com.pririvex.radex.domain.DeviceEventRepository;
import com.pririvex.radex.domain.DeviceEventService;
import com.pririvex.radex.domain.LocationService;
import com.pririvex.radex.domain.MeasurementRepository;
import com.pririvex.radex.domain.MeasurementServiceFactory;
import com.pririvex.radex.domain.MeasurementSyncService;
import com.pririvex.radex.domain.RD1212Factory;
import com.pririvex.radex.domain.RemoteMeasurementRepository;
import com.pririvex.radex.domain.SqlBackupSyncRepository;
import com.pririvex.radex.domain.SqlDeviceEventRepository;
import com.pririvex.radex.domain.SqlMeasurementRepository;
import com.pririvex.radex.domain.SystemLocationService;
import com.pririvex.radex.ui.UIState;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RadexApplication extends Application implements UIState {
    private LocationService locationService;
    private SqlMeasurementRepository localMeasurementRepository;
    private RemoteMeasurementRepository remoteMeasurementRepository;
    private SqlDeviceEventRepository deviceEventRepository;
    private SqlBackupSyncRepository backupSyncRepository;
    private MeasurementServiceFactory measurementServiceFactory;
    private MeasurementSyncService measurementSyncService;
    private DeviceEventService deviceEventService;
    private BackupService backupService;
    private ExecutorService executorService;

    /**
     * Held only in memory; onCreate sets it to MAP, so it starts there whenever the process is
     * created again.
     */
    private Panel currentPanel;

    @Override
    public void onCreate() {
        super.onCreate();

        locationService = new SystemLocationService(this);
        localMeasurementRepository = new SqlMeasurementRepository(this);
        remoteMeasurementRepository = new RemoteMeasurementRepository();
        deviceEventRepository = SqlDeviceEventRepository.repositoryFor(this);
        deviceEventService = new DeviceEventService(deviceEventRepository);
        backupSyncRepository = SqlBackupSyncRepository.repositoryFor(this);
        measurementServiceFactory = new RD1212Factory(this);
        measurementSyncService = new MeasurementSyncService(locationService, localMeasurementRepository);
        // The BackupService constructor calls UIThread.forCurrentThread(), and
        // Application.onCreate runs on the main thread.
        backupService = new BackupService(localMeasurementRepository, remoteMeasurementRepository, backupSyncRepository);
        // A single-thread executor runs submitted tasks one at a time, in the order they were
        // submitted.
        executorService = Executors.newSingleThreadExecutor();

        currentPanel = Panel.MAP;
    }

    public LocationService locationService() {
        return locationService;
    }

    /**
     * Typed as the MeasurementRepository interface, so callers cannot reach the SQL-specific
     * methods; this is the store that BackupService reads UNSAVED records from.
     */
    public MeasurementRepository localMeasurementRepository() {
        return localMeasurementRepository;
    }

    /**
     * The backup target that BackupService copies local measurements into.
     */
    public MeasurementRepository remoteMeasurementRepository() {
        return remoteMeasurementRepository;
    }

    public MeasurementServiceFactory measurementServiceFactory() {
        return measurementServiceFactory;
    }

    public DeviceEventRepository deviceEventRepository() {
        return deviceEventRepository;
    }

    public DeviceEventService deviceEventService() {
        return deviceEventService;
    }

    public BackupSyncRepository backupSyncRepository() {
        return backupSyncRepository;
    }

    public MeasurementSyncService measurementSyncService() {
        return measurementSyncService;
    }

    public BackupService backupService() {
        return backupService;
    }

    /**
     * The one executor shared through UIState, so work submitted from different screens is run in
     * sequence rather than in parallel.
     */
    @Override
    public ExecutorService executorService() {
        return executorService;
    }

    @Override
    public Panel currentPanel() {
        return currentPanel;
    }

    @Override
    public void currentPanel(Panel currentPanel) {
        this.currentPanel = currentPanel;
    }
}
