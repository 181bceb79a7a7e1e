/*
 * Opens the help page; all content comes from HelpScreen, which sets the layout and loads the
 * localized text, with this activity passed in as its listener.
 */
package com.pririvex.radex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class HelpActivity extends Activity implements
        HelpScreen.Listener {
    private HelpScreen screen;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, HelpActivity.class);
        activity.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = new HelpScreen(this);

        screen.show(this);
    }
}
