/*
 * Wraps the platform LocationManager as a LocationService, passing GPS and network fixes and
 * provider changes to one listener. start stores the listener and, if fine or coarse location
 * permission is granted, registers this object with both providers; stop unregisters it. The
 * platform callbacks below forward to the listener stored by start. location reads the last known
 * fix without waiting for updates.
 */
package com.pririvex.radex.domain;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

public class SystemLocationService implements LocationService, LocationListener {

    /**
     * Each provider reports at most once per 60,000 ms and only after a move of 10 m.
     */
    private static final long MIN_TIME_BW_UPDATES_MILLIS = 1000 * 60;

    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES_METERS = 10;

    private Context context;

    private final LocationManager manager;

    private LocationService.Listener listener;

    public SystemLocationService(Context context) {
        this.context = context;
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void start(LocationService.Listener listener) {
        this.listener = listener;
        if (manager != null) {
            // Without either permission no updates are requested, but the listener is still kept.
            if (
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
            ) {
                return;
            }
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES_MILLIS, MIN_DISTANCE_CHANGE_FOR_UPDATES_METERS, this);
            // Both providers report to this same object, so fixes from either reach
            // onLocationChanged, and removeUpdates in stop cancels both.
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES_MILLIS, MIN_DISTANCE_CHANGE_FOR_UPDATES_METERS, this);
        }
    }

    @Override
    public void stop() {
        if (manager != null) {
            manager.removeUpdates(this);
        }
    }

    /**
     * True if at least one of the two providers is on; false when no manager was obtained.
     */
    @Override
    public boolean enabled() {
        return manager != null && (
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        );
    }

    @Override
    public Location location() {
        if (
            ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            return null;
        }

        // Prefers the last GPS fix and falls back to the network one; returns null if neither has
        // a fix.
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    @Override
    public void onLocationChanged(Location location) {
        listener.onLocationChanged(this, location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    /**
     * Fires for each provider that turns on, so enabling both reports onEnabled twice.
     */
    @Override
    public void onProviderEnabled(String provider) {
        listener.onEnabled(this);
    }

    /**
     * Reports only once both providers are off; disabling one while the other stays on is silent.
     */
    @Override
    public void onProviderDisabled(String provider) {
        if (!enabled()) {
            listener.onDisabled(this);
        }
    }

}
