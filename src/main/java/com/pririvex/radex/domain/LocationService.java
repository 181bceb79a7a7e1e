/*
 * Source of device location: enabled and location can be queried at any time, and changes in
 * position or enabled state go to the Listener given to start until stop.
 */
package com.pririvex.radex.domain;

import android.location.Location;

public interface LocationService {
    boolean enabled();

    Location location();

    void start(Listener listener);

    void stop();

    interface Listener {
        void onLocationChanged(LocationService service, Location location);

        void onEnabled(LocationService service);

        void onDisabled(LocationService service);
    }
}
