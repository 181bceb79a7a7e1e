/*
 * Lets the user pick a Bluetooth device from a scan and stores its address as the chosen device.
 * The screen reports picks and start or stop presses here. A ScanDevicesOperation reports found
 * devices, completion and errors, which become screen updates and short toast messages. Only one
 * operation is held at a time: starting again destroys the old one before creating a new one, and
 * the activity destroys the current one when it is itself destroyed.
 */
package com.pririvex.radex.ui;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;

import com.pririvex.radex.domain.Event;
import com.pririvex.radex.domain.Option;
import com.pririvex.radex.ui.operations.ScanDevicesOperation;

public class DeviceSelectionActivity extends Activity
        implements
        DeviceSelectionScreen.Listener,
        ScanDevicesOperation.Listener {
    private DeviceSelectionScreen screen;
    private DeviceSelectionMessageDialog messageDialog;

    private ScanDevicesOperation operation;

    /**
     * The scanning menu item is created here with its progress view, and the scan starts once it
     * exists, so that an error or the end of the scan can update it.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        screen.initMenu(menu);
        screen.show(this);
        startScan();
        return true;
    }

    @Override public void onDeviceSelected(DeviceSelectionScreen screen, BluetoothDevice device) {
        updateAddress(device);
        finish();
    }

    /**
     * Stopping keeps the operation object, so a later start or onDestroy can still destroy it.
     */
    @Override public void onStopScan(DeviceSelectionScreen screen) {
        operation.stop();
        screen.setStopped();
    }

    @Override public void onStartScan(DeviceSelectionScreen screen) {
        operation.destroy();

        screen.reset();
        screen.setStarted();
        startScan();
    }

    @Override public void onDeviceFound(ScanDevicesOperation operation, BluetoothDevice device) {
        screen.add(device);
    }

    /**
     * An empty list at completion means nothing was found; this is reported as well as the scan
     * being marked stopped.
     */
    @Override public void onCompleted(ScanDevicesOperation operation) {
        screen.setStopped();
        if (screen.isEmpty()) messageDialog.showNothingFound();
    }

    @Override public void onError(ScanDevicesOperation operation, Throwable error) {
        messageDialog.showError();
        screen.setStopped();
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, DeviceSelectionActivity.class);
        context.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = new DeviceSelectionScreen(this);
        messageDialog = new DeviceSelectionMessageDialog(this);
    }

    @Override protected void onDestroy() {
        super.onDestroy();

        // operation is assigned only in startScan, which first runs from onCreateOptionsMenu.
        operation.destroy();
    }

    private void startScan() {
        operation = new ScanDevicesOperation();
        operation.start(this);
    }

    /**
     * Saves the address in the default shared preferences, then raises OPTIONS_CHANGED with the
     * DEVICE_ADDRESS key as its OPTION_KEY parameter.
     */
    private void updateAddress(BluetoothDevice device) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Option.DEVICE_ADDRESS.set(device.getAddress(), preferences);

        Event.OPTIONS_CHANGED.raise(this, Event.Parameter.OPTION_KEY.entry(Option.DEVICE_ADDRESS.key));
    }
}
