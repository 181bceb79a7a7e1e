/*
 * Shows the main screen's feedback from one Activity: short toasts for errors and finished
 * actions, the Play services error dialog, and four alert dialogs. The alert methods take a
 * Listener and call it back only from their affirmative or neutral button, passing this helper
 * (and, for deletion, the measurement), so the caller acts only after the user agrees. Each dialog
 * or toast is built anew on every call and nothing is kept between calls, so the methods may be
 * called in any order.
 */
package com.pririvex.radex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pririvex.radex.R;
import com.pririvex.radex.domain.Measurement;

public class MainMessageDialog {

    /**
     * Callbacks for the alert dialogs. Each receives the helper that showed the dialog, and none
     * fires when a dialog is closed by its negative button or in any other way.
     */
    public static interface Listener {
        void onDeviceDisconnectConfirmed(MainMessageDialog dialog);
        void onLocalMeasurementDeletionConfirmed(MainMessageDialog dialog, Measurement measurement);
        void onStartupWarningShown(MainMessageDialog dialog);
        void onExitConfirmed(MainMessageDialog dialog);
    }

    /**
     * An Activity rather than a plain Context, because getErrorDialog takes an Activity and the
     * alert dialogs need an Activity window to attach to; it also serves for toasts and string
     * lookups.
     */
    private final Activity context;

    public MainMessageDialog(Activity context) {
        this.context = context;
    }

    public void showGooglePlayServicesNotAvailable(int code) {
        // Asks Play services for the dialog that matches the status code from the availability
        // check; 10 is the request code the Activity's onActivityResult receives if the user
        // starts the offered resolution.
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(code, context, 10);
        errorDialog.show();
    }

    public void showGoogleMapError() {
        // Every toast here uses LENGTH_SHORT and resolves its text from string resources at call
        // time, so messages follow the current locale.
        Toast.makeText(context, context.getString(R.string.error_map_message), Toast.LENGTH_SHORT).show();
    }

    public void showNetworkError() {
        Toast.makeText(context, context.getString(R.string.error_network_message), Toast.LENGTH_SHORT).show();
    }

    public void showBluetoothError() {
        Toast.makeText(context, context.getString(R.string.error_bluetooth_message), Toast.LENGTH_SHORT).show();
    }

    public void showBackupError() {
        Toast.makeText(context, context.getString(R.string.error_sync_server_message), Toast.LENGTH_SHORT).show();
    }

    public void showBackupCompleted() {
        Toast.makeText(context, context.getString(R.string.sync_server_ok_message), Toast.LENGTH_SHORT).show();
    }

    public void showLocationNotAvailable() {
        Toast.makeText(context, context.getString(R.string.no_location_message), Toast.LENGTH_SHORT).show();
    }

    public void showDeviceConnected(String deviceName) {
        // The device name fills the format argument of device_connected_message.
        Toast.makeText(context, context.getString(R.string.device_connected_message, deviceName), Toast.LENGTH_SHORT).show();
    }

    public void showDeviceDisconnected() {
        Toast.makeText(context, context.getString(R.string.device_disconnected_message), Toast.LENGTH_SHORT).show();
    }

    public void showDeviceConnectionError() {
        Toast.makeText(context, context.getString(R.string.error_device_connection_message), Toast.LENGTH_SHORT).show();
    }

    public void showDeviceDataSynchronized() {
        Toast.makeText(context, context.getString(R.string.sync_device_ok_message), Toast.LENGTH_SHORT).show();
    }

    public void showDeviceSyncNoLocation() {
        Toast.makeText(context, context.getString(R.string.error_sync_device_no_gps_message), Toast.LENGTH_SHORT).show();
    }

    public void showDeviceSyncError() {
        Toast.makeText(context, context.getString(R.string.error_sync_device_message), Toast.LENGTH_SHORT).show();
    }

    public void showLoadLocalDataError() {
        Toast.makeText(context, context.getString(R.string.error_load_local_data_message), Toast.LENGTH_SHORT).show();
    }

    public void showLoadRemoteDataError() {
        Toast.makeText(context, context.getString(R.string.error_load_remote_data_message), Toast.LENGTH_SHORT).show();
    }

    public void showBackupStarted() {
        Toast.makeText(context, context.getString(R.string.backup_started_message), Toast.LENGTH_SHORT).show();
    }

    public void showMeasurementDeleted() {
        Toast.makeText(context, context.getString(R.string.measurement_deleted_message), Toast.LENGTH_SHORT).show();
    }

    public void showNotImplemented() {
        Toast.makeText(context, context.getString(R.string.not_implemented_message), Toast.LENGTH_SHORT).show();
    }

    public void showErrorDeletingMeasure() {
        Toast.makeText(context, context.getString(R.string.error_delete_measure_message), Toast.LENGTH_SHORT).show();
    }

    /**
     * Only a neutral button is offered, and onStartupWarningShown fires only when it is pressed,
     * so a caller that waits on it to go on with startup gets no call if the dialog is cancelled
     * another way.
     */
    public void showStartupWarning(final Listener listener) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_startup_title)
                .setMessage(R.string.dialog_startup_message)
                .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onStartupWarningShown(
                                MainMessageDialog.this
                        );
                    }
                })
                .show();
    }

    public void confirmDeviceDisconnect(final Listener listener) {
        // A null listener on the No button just dismisses the dialog, so the disconnect callback
        // runs only on Yes.
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_device_disconnect_title)
                .setMessage(R.string.dialog_device_disconnect_message)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDeviceDisconnectConfirmed(
                                MainMessageDialog.this
                        );
                    }
                })
                .setNegativeButton(R.string.button_no, null)
                .show();
    }

    public void confirmLocalMeasurementDeletion(final Listener listener, final Measurement measurement) {
        // The message embeds the measurement's value, formatted to at most four decimals, and its
        // date through the shared date template, so the user sees which reading will be removed.
        String message = context.getString(
                R.string.dialog_measurement_deletion_message,
                MeasurementFormat.formatValue(measurement.doubleValue()),
                MeasurementFormat.formatDate(context.getString(R.string.measurement_date_template), measurement.date)
        );
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_measurement_deletion_title)
                .setMessage(message)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The measurement captured from the call is passed back, so the caller
                        // needs no separate record of which item was being confirmed.
                        listener.onLocalMeasurementDeletionConfirmed(
                                MainMessageDialog.this,
                                measurement
                        );
                    }
                })
                .setNegativeButton(R.string.button_no, null)
                .show();
    }

    public void confirmExit(final Listener listener) {
        // Same pattern as the disconnect confirmation, but with OK and Cancel buttons; Cancel
        // dismisses without calling onExitConfirmed.
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_exit_title)
                .setMessage(R.string.dialog_exit_message)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onExitConfirmed(
                                MainMessageDialog.this
                        );
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

}
