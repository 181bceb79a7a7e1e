/*
 * Wraps a measurement as a clustering item fixed at its coordinates, with a flag for whether it is
 * the user's own.
 */
package com.pririvex.radex.ui;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.pririvex.radex.domain.Measurement;

public class MeasurementMarker implements ClusterItem {

    public final Measurement measurement;
    public final boolean my;
    public final LatLng position;

    public MeasurementMarker(Measurement measurement, boolean my) {
        this.measurement = measurement;
        this.my = my;
        this.position = new LatLng(measurement.latitude, measurement.longitude);
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        // No title or snippet is given here; marker titles are set by the renderer through
        // MarkerOptions.
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

}
