package com.pririvex.radex.infra;

import android.content.BroadcastReceiver;
import android.content.Context;

public class ContextTools {
    private ContextTools() {
    }

    /**
     * Unregisters the receiver; one that is not registered (never, or no longer) is ignored.
     */
    public static void unregister(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException notRegistered) {
            // nothing to unregister
        }
    }
}
