/*
 * Runs a Bluetooth LE scan for a fixed timeout and reports found devices to a listener. start
 * looks up the default adapter, starts the scan with this object as callback and schedules the
 * timeout on a UITimer. Setup failures go straight to onError. Each scan result is posted to the
 * UIThread before onDeviceFound, and when the timer fires the scan stops and onCompleted follows.
 */
package com.pririvex.radex.ui.operations;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.pririvex.radex.infra.UIThread;
import com.pririvex.radex.infra.UITimer;

/**
 * Performs scanning for BLE devices
 *
 */
public class ScanDevicesOperation implements
        Operation<ScanDevicesOperation.Listener>,
        BluetoothAdapter.LeScanCallback {

    public static interface Listener {

        void onDeviceFound(ScanDevicesOperation operation, BluetoothDevice device);

        void onCompleted(ScanDevicesOperation operation);

        void onError(ScanDevicesOperation operation, Throwable error);
    }

    private static final String LOG_TAG = "ScanDevicesOperation";
    /**
     * Delay passed to the UITimer before the scan is stopped and completion is reported.
     */
    private static final long SCAN_TIMEOUT = 10000;

    private final UIThread uiThread = UIThread.forCurrentThread();
    private final UITimer timer = UITimer.forCurrentThread();
    private BluetoothAdapter adapter;
    private Listener listener;

    @Override
    public void start(Listener listener) {

        this.listener = listener;

        try {

            adapter = BluetoothAdapter.getDefaultAdapter();
            // A null adapter means no Bluetooth; it is checked before startLeScan so that call
            // never dereferences null.
            assertNoErrors(adapter != null, "Bluetooth is not available.");
            // A false return is turned into an exception so it reaches onError the same way as a
            // missing adapter.
            assertNoErrors(adapter.startLeScan(this), "Error starting BLE scan.");
            scheduleScanTimeout();

        } catch(Exception error) {

            Log.w(LOG_TAG, error);
            this.listener.onError(this, error);
        }
    }

    public void stop() {

        // Guards against calls before start, or after getDefaultAdapter returned null.
        if (adapter != null) {
            adapter.stopLeScan(this);
        }
    }

    @Override
    public void destroy() {

        stop();
        uiThread.clear();
        timer.clear();
    }

    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

        uiThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceFound(ScanDevicesOperation.this, device);
            }
        });
    }

    private void scheduleScanTimeout() {

        timer.schedule(new Runnable() {
            @Override
            public void run() {
                // The scan is stopped before completion is reported.
                stop();
                listener.onCompleted(ScanDevicesOperation.this);
            }
        }, SCAN_TIMEOUT);
    }

    /**
     * Turns a false condition into an Exception with the given message, which the catch in start
     * forwards to onError.
     */
    private void assertNoErrors(boolean success, String errorMessage) throws Exception {

        if(!success) {
            throw new Exception(errorMessage);
        }
    }
}
