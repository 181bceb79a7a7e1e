package com.pririvex.radex.infra;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Keeps the screen, and with it the app, awake while the activity's window is shown, until
 * destroy().
 */
public class PowerLock {
    private final Activity activity;

    public static PowerLock lockFor(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return new PowerLock(activity);
    }

    private PowerLock(Activity activity) {
        this.activity = activity;
    }

    public void destroy() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
