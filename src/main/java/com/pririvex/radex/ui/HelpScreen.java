/*
 * Sets up the help layout and loads a localized HTML help page from the app's assets into a web
 * view.
 */
package com.pririvex.radex.ui;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TwoLineListItem;

import com.pririvex.radex.R;

import java.util.Locale;

public class HelpScreen {
    private Listener listener;

    private final Activity context;
    private final WebView infoLabel;
    private final TwoLineListItem emailLabel;
    private final TwoLineListItem phoneLabel;

    public HelpScreen(Activity context) {
        this.context = context;
        context.setContentView(R.layout.activity_help);

        infoLabel = context.findViewById(R.id.infoLabel);
        emailLabel = context.findViewById(R.id.emailLabel);
        phoneLabel = context.findViewById(R.id.phoneLabel);

        init();
    }

    public void show(Listener listener) {
        this.listener = listener;
    }

    private void init() {
        initInfoLabel();
    }

    /**
     * The page name comes from the default locale's language code, so a German locale loads
     * radiation_help.de.html; an empty code falls back to the en page.
     */
    private void initInfoLabel() {
        String lang = Locale.getDefault().getLanguage();
        if (lang.compareTo("") == 0) lang = "en";
        infoLabel.loadUrl("file:///android_asset/radiation_help."+lang+".html");
    }

    public interface Listener {
    }
}
