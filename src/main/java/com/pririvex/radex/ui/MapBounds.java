/*
 * Keeps a map viewport widened by relative factors, so a caller can test whether a newer viewport
 * still lies inside the region already covered. update stores the widened bounds, and contains
 * checks both corners of another viewport against them.
 */
package com.pririvex.radex.ui;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class MapBounds {

    private final double latitudeFactor;
    private final double longitudeFactor;
    private LatLngBounds bounds;

    public MapBounds(double latitudeFactor, double longitudeFactor) {
        this.latitudeFactor = latitudeFactor;
        this.longitudeFactor = longitudeFactor;
    }

    public LatLngBounds bounds() {
        return bounds;
    }

    public void update(LatLngBounds bounds) {
        // Each corner moves outward by its own coordinate's size times the factor; for example,
        // north latitude 40 with factor 0.5 becomes 60, and a coordinate at 0 does not move. If
        // building the widened bounds throws, including on null input, the given bounds are stored
        // as they are.
        try {
            LatLng northeast = extendNorthEast(bounds.northeast);
            LatLng southwest= extendSouthWest(bounds.southwest);
            this.bounds = new LatLngBounds(southwest, northeast);
        } catch (Exception e) {
            this.bounds = bounds;
        }
    }

    /**
     * False until update has stored bounds.
     */
    public boolean contains(LatLngBounds other) {
        return this.bounds != null &&
                this.bounds.contains(other.southwest) &&
                this.bounds.contains(other.northeast);
    }

    @Override
    public String toString() {
        return "MapBounds {" +
                "latitudeFactor=" + latitudeFactor +
                ", longitudeFactor=" + longitudeFactor +
                ", bounds=" + bounds +
                '}';
    }

    private LatLng extendNorthEast(LatLng latLng) {
        double latitude = Math.min(latLng.latitude + Math.abs(latLng.latitude) * latitudeFactor, 90.0);
        double longitude = Math.min(latLng.longitude + Math.abs(latLng.longitude) * longitudeFactor, 179.999999);
        return new LatLng(latitude, longitude);
    }

    private LatLng extendSouthWest(LatLng latLng) {
        double latitude = Math.max(latLng.latitude - Math.abs(latLng.latitude) * latitudeFactor, -90.0);
        double longitude = Math.max(latLng.longitude - Math.abs(latLng.longitude) * longitudeFactor, -180.0);
        return new LatLng(latitude, longitude);
    }

}
