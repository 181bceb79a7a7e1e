/*
 * Shows a one-button alert warning about showing data on the map, then tells a listener when the
 * user presses OK. Each call builds and shows a fresh dialog on the given activity.
 */
package com.pririvex.radex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pririvex.radex.R;

public class SettingsMessageDialog {

    public interface Listener {

        void onDataOnMapWarningShown(SettingsMessageDialog messageDialog);
    }

    /**
     * An Activity is needed because the alert needs a window to attach to.
     */
    private final Activity context;

    public SettingsMessageDialog(Activity context) {
        this.context = context;
    }

    /**
     * Only the OK button notifies the listener. Dismissing the dialog another way, such as with
     * the back key, gives no callback.
     */
    public void showDataOnMapWarning(final Listener listener) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_data_on_map_title)
                .setMessage(R.string.dialog_data_on_map_message)
                .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDataOnMapWarningShown(SettingsMessageDialog.this);
                    }
                })
                .show();
    }
}
