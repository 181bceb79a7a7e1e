/*
 * Shows one measurement's details and hands it back to the caller when the user asks to see its
 * location. The measurement travels in and out as a serializable extra under the same key.
 */
package com.pririvex.radex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pririvex.radex.domain.Measurement;

public class MeasurementInfoActivity extends Activity implements MeasurementInfoScreen.Listener {

    public static final String MEASUREMENT_PARAMETER = "measurement";
    public static final int SHOW_LOCATION_REQUESTED = 100;

    public static void start(Activity activity, int requestCode, Measurement measurement) {
        Intent intent = new Intent(activity, MeasurementInfoActivity.class);
        intent.putExtra(MEASUREMENT_PARAMETER, measurement);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onShowLocation(MeasurementInfoScreen screen) {
        // Finishes with result code SHOW_LOCATION_REQUESTED rather than RESULT_OK, so the caller's
        // onActivityResult has to test for that code.
        Intent intent = new Intent();
        intent.putExtra(MEASUREMENT_PARAMETER, measurement);
        setResult(SHOW_LOCATION_REQUESTED, intent);
        finish();
    }

    private MeasurementInfoScreen screen;
    private Measurement measurement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen's constructor sets the content view, so it must come before setup; show
        // registers this activity as listener after the rows are filled.
        screen = new MeasurementInfoScreen(this);
        measurement = (Measurement) getIntent().getSerializableExtra(MEASUREMENT_PARAMETER);
        setupScreen();
        screen.show(this);
    }

    private void setupScreen() {
        screen.setValue(measurement.doubleValue());
        screen.setDate(measurement.date);
        screen.setDeviceName(measurement.deviceName);
        screen.setLocation(measurement.latitude, measurement.longitude);
        screen.setStatus(measurement.status);
    }

}
