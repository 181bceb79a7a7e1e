/*
 * Wraps a dialog that holds an indeterminate progress bar, styled with the BusyDialog theme, which
 * callers can show, dismiss and poll for visibility.
 */
package com.pririvex.radex.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.pririvex.radex.R;

public class BusyDialog {
    private final Dialog dialog;
    private final ProgressBar progressBar;

    public BusyDialog(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogContent = inflater.inflate(R.layout.dialog_busy, null);

        progressBar = dialogContent.findViewById(R.id.progressBar);
        progressBar.setIndeterminate(true);

        dialog = new Dialog(context, R.style.BusyDialog);
        dialog.setContentView(dialogContent);
    }

    public void show() {
        dialog.show();
    }

    public void hide() {
        dialog.dismiss();
    }

    public boolean shown() {
        return dialog.isShowing();
    }

    /**
     * Blocks the calling thread, checking every 100 ms, until the dialog reports that it is
     * showing. There is no timeout, and exceptions from sleep are ignored, so an interruption does
     * not end the wait.
     */
    public void awaitShown() {
        while (!shown()) {
            try {
                Thread.sleep(100);
            } catch (Exception ignored) { }
        }
    }
}
