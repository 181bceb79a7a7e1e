/*
 * Accessors through which callers obtain the shared location, measurement, device event, sync and
 * backup services and repositories.
 */
package com.pririvex.radex.domain;

public interface DomainProvider {
    LocationService locationService();

    MeasurementRepository localMeasurementRepository();

    MeasurementRepository remoteMeasurementRepository();

    MeasurementServiceFactory measurementServiceFactory();

    DeviceEventRepository deviceEventRepository();

    DeviceEventService deviceEventService();

    BackupSyncRepository backupSyncRepository();

    MeasurementSyncService measurementSyncService();

    BackupService backupService();
}
