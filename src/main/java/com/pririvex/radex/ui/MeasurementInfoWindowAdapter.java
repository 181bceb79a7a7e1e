/*
 * Supplies the body of the map's info window as a freshly inflated layout whose text is the
 * marker's title.
 */
package com.pririvex.radex.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.pririvex.radex.R;

public class MeasurementInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private final LayoutInflater inflater;

    public MeasurementInfoWindowAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the map's default window frame and makes it ask getInfoContents for
        // the inside.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View view = this.inflater.inflate(R.layout.marker_measurement, null);
        TextView textView = view.findViewById(R.id.text);
        textView.setText(marker.getTitle());
        return view;
    }

}
