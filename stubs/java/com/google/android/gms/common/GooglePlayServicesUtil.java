// Stand-in for Google Play services common: the error dialog is a plain AlertDialog naming the code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlayServicesUtil {

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (error code " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
