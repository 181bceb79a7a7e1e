// Stand-in for Google Play services maps: a marker placed on a GoogleMap by addMarker.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap map;
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;

    // Made by GoogleMap.addMarker; not meant to be called by the app.
    public Marker(GoogleMap map, MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("marker position is null");
        }
        this.map = map;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    // Host's part: the real marker does not expose its icon.
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void remove() {
        map.removeMarker(this);
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }

    @Override
    public String toString() {
        return "Marker{title=" + title + ", position=" + position + "}";
    }
}
