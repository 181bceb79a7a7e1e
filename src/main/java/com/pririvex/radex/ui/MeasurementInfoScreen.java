/*
 * Binds the measurement detail layout to an Activity. The constructor sets the content view and
 * looks up five two-line rows, the setters write formatted text into each row's second line, and a
 * click on the location row is passed to the Listener given to show.
 */
package com.pririvex.radex.ui;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.widget.TwoLineListItem;

import com.pririvex.radex.R;
import com.pririvex.radex.domain.MeasurementStatus;

public class MeasurementInfoScreen {

    public static interface Listener {
        void onShowLocation(MeasurementInfoScreen screen);
    }

    private final Activity context;
    private final TwoLineListItem valueLabel;
    private final TwoLineListItem dateLabel;
    private final TwoLineListItem deviceLabel;
    private final TwoLineListItem locationLabel;
    private final TwoLineListItem statusLabel;
    /**
     * Set only by show, so show must run before a location click is handled.
     */
    private Listener listener;

    public MeasurementInfoScreen(Activity context) {
        this.context = context;
        this.context.setContentView(R.layout.activity_measurement_info);
        this.valueLabel = context.findViewById(R.id.valueLabel);
        this.dateLabel = context.findViewById(R.id.dateLabel);
        this.deviceLabel = context.findViewById(R.id.deviceLabel);
        this.locationLabel = context.findViewById(R.id.locationLabel);
        this.statusLabel = context.findViewById(R.id.statusLabel);
        init();
    }

    public void show(Listener listener) {
        this.listener = listener;
    }

    public void setValue(double value) {
        // The value is formatted to at most four decimals and then placed into the value template.
        valueLabel.getText2().setText(context.getString(
                R.string.measurement_value_template,
                MeasurementFormat.formatValue(value)
        ));
    }

    public void setDate(long date) {
        dateLabel.getText2().setText(MeasurementFormat.formatDate(
                context.getString(R.string.measurement_date_template),
                date
        ));
    }

    public void setDeviceName(String deviceName) {
        deviceLabel.getText2().setText(deviceName);
    }

    public void setLocation(double latitude, double longitude) {
        // FORMAT_DEGREES writes each coordinate as plain decimal degrees rather than in the
        // minutes or seconds forms.
        locationLabel.getText2().setText(context.getString(
                R.string.measurement_location_template,
                Location.convert(latitude, Location.FORMAT_DEGREES),
                Location.convert(longitude, Location.FORMAT_DEGREES)
        ));
    }

    public void setStatus(MeasurementStatus status) {
        // Any status other than SAVED, including null, shows the unsaved text.
        statusLabel.getText2().setText(context.getString(status == MeasurementStatus.SAVED ? R.string.measurement_info_status_saved : R.string.measurement_info_status_unsaved));
    }

    protected void locationClick() {
        listener.onShowLocation(this);
    }

    private void init() {
        initListeners();
    }

    private void initListeners() {
        // Only the location row takes clicks; they go through locationClick to the listener.
        locationLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationClick();
            }
        });
    }

}
