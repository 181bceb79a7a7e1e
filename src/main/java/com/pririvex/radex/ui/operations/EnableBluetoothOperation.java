/*
 * Makes sure Bluetooth is on and reports the outcome to a listener. If the adapter is already
 * enabled, start completes at once on the caller's thread. Otherwise the object registers for
 * adapter state broadcasts and asks the adapter to enable. STATE_ON then posts completion and
 * STATE_OFF posts an error to the constructing thread. The receiver stays registered after a
 * result until destroy is called, so callers must call destroy to stop further callbacks.
 */
package com.pririvex.radex.ui.operations;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.pririvex.radex.infra.ContextTools;
import com.pririvex.radex.infra.UIThread;

public class EnableBluetoothOperation extends BroadcastReceiver implements Operation<EnableBluetoothOperation.Listener> {

    private static final String LOG_TAG = "EnableBluetoothOp";

    private final Context context;
    /**
     * Captured at construction, so broadcast results are posted back to the thread that created
     * the operation.
     */
    private final UIThread uiThread;
    private Listener listener;

    public interface Listener {

        void onCompleted(EnableBluetoothOperation operation);

        void onError(EnableBluetoothOperation operation, Throwable throwable);
    }

    public EnableBluetoothOperation(Context context) {
        this.context = context;
        this.uiThread = UIThread.forCurrentThread();
    }

    @Override
    public void start(Listener listener) {
        this.listener = listener;
        try {
            // Returns null on hardware without Bluetooth, which becomes the "not available" error.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            assertNoErrors(adapter != null, "Bluetooth is not available.");
            if (adapter.isEnabled()) {
                this.listener.onCompleted(this);
            } else {
                // Registered before enable() so the state broadcast that follows cannot be missed.
                // A false return from enable() throws into the catch.
                this.context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                assertNoErrors(adapter.enable(), "Error enabling Bluetooth.");
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
            // Unregisters the receiver but does not clear the UI thread posts, then reports the
            // error on the caller's thread.
            ContextTools.unregister(this.context, this);
            this.listener.onError(this, e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            onBluetoothStateChanged(intent);
        }
    }

    @Override
    public void destroy() {
        ContextTools.unregister(context, this);
        uiThread.clear();
    }

    private void onBluetoothStateChanged(Intent intent) {
        // A missing extra yields Integer.MIN_VALUE, which matches no case and is ignored.
        // TURNING_ON and TURNING_OFF are ignored too; for example, TURNING_ON then ON gives one
        // completion.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
        switch (state) {
            case BluetoothAdapter.STATE_ON:
                postCompleted();
                break;
            case BluetoothAdapter.STATE_OFF:
                postError();
                break;
        }
    }

    /**
     * Posts to the creating thread without unregistering, so a later OFF broadcast would still
     * post an error.
     */
    private void postCompleted() {
        uiThread.post(new Runnable() {
                          @Override
                          public void run() {
                              listener.onCompleted(EnableBluetoothOperation.this);
                          }
                      }
        );
    }

    private void postError() {
        uiThread.post(new Runnable() {
                          @Override
                          public void run() {
                              listener.onError(EnableBluetoothOperation.this, new Exception());
                          }
                      }
        );
    }

    private void assertNoErrors(boolean valid, String errorMessage) throws Exception {
        if (!valid) {
            throw new Exception(errorMessage);
        }
    }
}
