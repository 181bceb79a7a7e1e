// Stand-in for Google Play services maps: a marker placed on a GoogleMap by addMarker.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final MarkerOptions options;

    // Made by GoogleMap.addMarker; not meant to be called by the app.
    public Marker(GoogleMap map, MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("marker position is null");
        }
        this.map = map;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    // Host's part: the real marker does not expose its icon.
    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    public void remove() {
        map.removeMarker(this);
    }
}
