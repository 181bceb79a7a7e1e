/*
 * Shows short toast messages for the two ways a device scan can end without a selection: a scan
 * error and a scan that found no devices.
 */
package com.pririvex.radex.ui;

import android.content.Context;
import android.widget.Toast;

import com.pririvex.radex.R;

public class DeviceSelectionMessageDialog {
    private final Context context;

    public DeviceSelectionMessageDialog(Context context) {
        this.context = context;
    }

    public void showError() {
        Toast.makeText(context,
                context.getString(R.string.error_scan_bt_message),
                Toast.LENGTH_SHORT).show();
    }

    public void showNothingFound() {
        Toast.makeText(context,
                context.getString(R.string.error_scan_empty_message),
                Toast.LENGTH_SHORT).show();
    }
}
