/*
 * Makes sure WiFi is usable and reports the outcome to a listener. If WiFi is connected, or its
 * radio is already enabled, start completes at once on the caller's thread. Otherwise the object
 * registers itself as a receiver for network state broadcasts and switches WiFi on. A later
 * CONNECTED state completes it, and FAILED or BLOCKED reports an error; both are posted to the
 * thread that constructed it. destroy unregisters the receiver and drops pending posts.
 */
package com.pririvex.radex.ui.operations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.pririvex.radex.infra.ContextTools;
import com.pririvex.radex.infra.UIThread;

public class ConnectNetworkOperation extends BroadcastReceiver implements Operation<ConnectNetworkOperation.Listener> {

    private static final String LOG_TAG = "ConnectNetworkOperation";

    private final Context context;
    private final UIThread uiThread;
    private Listener listener;

    public interface Listener {

        void onCompleted(ConnectNetworkOperation operation);

        void onError(ConnectNetworkOperation operation, Throwable throwable);
    }

    public ConnectNetworkOperation(Context context) {
        this.context = context;
        // Captured at construction, so broadcast results go back to the thread that created the
        // operation.
        this.uiThread = UIThread.forCurrentThread();
    }

    @Override
    public void start(Listener listener) {
        this.listener = listener;

        try {
            ConnectivityManager connManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // getNetworkInfo can return null on devices without WiFi. That case, like a
            // disconnected one, falls through to enabling the radio.
            if (wifiInfo != null && wifiInfo.isConnected()) {
                this.listener.onCompleted(this);
                return;
            }

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            assertNoErrors(wifiManager != null, "WiFi is not available.");

            // An enabled but not yet connected radio already counts as success here; there is no
            // wait for a connection.
            if (wifiManager.isWifiEnabled()) {
                this.listener.onCompleted(this);
            } else {
                // The receiver is registered before WiFi is switched on so the resulting state
                // broadcast cannot be missed. A false return from setWifiEnabled throws into the
                // catch below.
                context.registerReceiver(this, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
                assertNoErrors(wifiManager.setWifiEnabled(true), "Error enabling WiFi.");
            }

        } catch (Exception e) {
            // Every failure path ends here. It logs, undoes the registration and pending posts
            // through destroy, then reports the error on the caller's thread.
            Log.w(LOG_TAG, e);
            destroy();
            this.listener.onError(this, e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            onNetworkStateChanged(intent);
        }
    }

    @Override
    public void destroy() {
        ContextTools.unregister(context, this);
        uiThread.clear();
    }

    private void onNetworkStateChanged(Intent intent) {
        // Null info is ignored. Intermediate states such as connecting or authenticating are also
        // ignored and keep the receiver waiting; for example, CONNECTING then CONNECTED gives
        // exactly one completion.
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (networkInfo == null) {
            return;
        }
        NetworkInfo.DetailedState state = networkInfo.getDetailedState();
        if (state == NetworkInfo.DetailedState.CONNECTED) {
            postCompleted();
        } else if (state == NetworkInfo.DetailedState.FAILED || state == NetworkInfo.DetailedState.BLOCKED) {
            postError();
        }
    }

    private synchronized void postCompleted() {
        // Unregisters before posting, so later broadcasts are no longer delivered to this receiver
        // and cannot post a second result.
        ContextTools.unregister(context, this);
        uiThread.post(new Runnable() {
                          @Override
                          public void run() {
                              listener.onCompleted(ConnectNetworkOperation.this);
                          }
                      }
        );
    }

    private synchronized void postError() {
        ContextTools.unregister(context, this);
        uiThread.post(new Runnable() {
                          @Override
                          public void run() {
                              // The reported exception carries no message or detail about which
                              // state ended the attempt.
                              listener.onError(ConnectNetworkOperation.this, new Exception());
                          }
                      }
        );
    }

    /**
     * Throws a checked exception with the given message, which start's catch turns into an onError
     * call.
     */
    private void assertNoErrors(boolean valid, String errorMessage) throws Exception {
        if (!valid) {
            throw new Exception(errorMessage);
        }
    }
}
