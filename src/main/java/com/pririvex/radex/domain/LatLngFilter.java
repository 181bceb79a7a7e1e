package com.pririvex.radex.domain;

/**
 * Filter to measurements inside a map area: latitude1 and longitude1 are the north-east (upper)
 * bounds, latitude2 and longitude2 the south-west (lower) ones.
 */
public class LatLngFilter implements MeasurementFilter<LatLngFilter.Handler> {

    interface Handler extends HandlerBase {
        void handle(LatLngFilter filter);
    }

    public final double latitude1;
    public final double longitude1;
    public final double latitude2;
    public final double longitude2;

    public LatLngFilter(double latitude1, double longitude1, double latitude2, double longitude2) {
        this.latitude1 = latitude1;
        this.longitude1 = longitude1;
        this.latitude2 = latitude2;
        this.longitude2 = longitude2;
    }

    @Override public void accept(Handler handler) {
        handler.handle(this);
    }

    @Override public String toString() {
        return "LatLngFilter {" +
            "latitude1=" + latitude1 +
            ", longitude1=" + longitude1 +
            ", latitude2=" + latitude2 +
            ", longitude2=" + longitude2 +
            '}';
    }
}
