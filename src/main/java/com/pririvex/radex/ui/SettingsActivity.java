/*
 * Shows the settings screen from the settings XML resource and keeps two of its entries' summaries
 * in step with their values. The nested updater rewrites a preference's summary on every change;
 * for the language entry it also applies the new language and recreates the activity. While the
 * screen is resumed, the activity listens to the default shared preferences. Switching remote map
 * data on shows a warning dialog, and every stored change raises an options-changed event carrying
 * the changed key.
 */
package com.pririvex.radex.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.pririvex.radex.R;
import com.pririvex.radex.domain.Event;
import com.pririvex.radex.domain.Option;

import java.util.Arrays;
import java.util.Locale;

public class SettingsActivity extends PreferenceActivity
                              implements SharedPreferences.OnSharedPreferenceChangeListener,
                                         SettingsMessageDialog.Listener {

    /**
     * Listens for user edits to a preference and shows the new value as its summary. List entries
     * show the entry label rather than the raw value.
     */
    public static class PreferenceSummaryUpdater implements Preference.OnPreferenceChangeListener {

        private SettingsActivity activity;

        public PreferenceSummaryUpdater(SettingsActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            boolean result = updateSummary(preference, value);
            if (result && preference.getKey().equals(Option.APP_LANGUAGE_ID.key)) {
                MainActivity.languageSet(activity, (String) value);
                activity.recreate();
            }
            return result;
        }

        /**
         * Registers itself as the change listener and sets the initial summary from the stored
         * string. When nothing is stored yet it uses an empty string, which matches no list entry
         * and leaves a list summary null.
         */
        public void bind(Preference preference) {
            preference.setOnPreferenceChangeListener(this);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
            String value = prefs.getString(preference.getKey(), "");
            updateSummary(preference, value);
        }

        /**
         * Always returns true, so every edit is accepted and persisted.
         */
        private boolean updateSummary(Preference preference, Object value) {
            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                updateListPreferenceSummary(preference, stringValue);
            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }

        /**
         * findIndexOfValue gives -1 when no entry value matches. The summary is then cleared to
         * null instead of showing the raw value.
         */
        private void updateListPreferenceSummary(Preference preference, String stringValue) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        }
    }

    /**
     * Launches the screen with an explicit intent from any context.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    /**
     * Created in onCreate before the change listener is registered in onResume, so it is set
     * whenever onSharedPreferenceChanged can run.
     */
    private SettingsMessageDialog messageDialog;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (Option.MAP_SHOW_REMOTE_DATA.is(key)) {
            Boolean loadRemoteData = Option.MAP_SHOW_REMOTE_DATA.of(sharedPreferences);
            if (loadRemoteData == Boolean.TRUE) {
                messageDialog.showDataOnMapWarning(this);
            }
        }
        // Raised for every changed key, including the remote-data key after its warning.
        Event.OPTIONS_CHANGED.raise(this, Event.Parameter.OPTION_KEY.entry(key));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The resource must be loaded first, because findPreference returns null for keys it does
        // not define.
        addPreferencesFromResource(R.xml.settings);
        messageDialog = new SettingsMessageDialog(this);
        PreferenceSummaryUpdater updater = new PreferenceSummaryUpdater(this);
        updater.bind(findPreference(Option.DEVICE_SYNC_FREQUENCY.key));
        updater.bind(findPreference(Option.APP_LANGUAGE_ID.key));
        // Overwrites and persists the language value with the device's current language each time
        // the screen is created. The change listener is not registered yet, so no options event is
        // raised for it. setValue also bypasses the updater, so the summary still reflects what
        // bind read.
        ListPreference preference = (ListPreference) findPreference(Option.APP_LANGUAGE_ID.key);
        String defaultLanguageId = Locale.getDefault().getLanguage();
        preference.setValue(defaultLanguageId);
        if (preference.getSummary() == null) {
            // Relies on languageIds and languageNames being parallel arrays in the same order, so
            // an id found at position i is named by languageNames[i].
            int index = Arrays.asList(getResources().getStringArray(R.array.languageIds)).indexOf(defaultLanguageId);
            // The device language may not be one of the supported languages
            if (index >= 0) {
                preference.setSummary(getResources().getStringArray(R.array.languageNames)[index]);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with onPause, so changes made while the screen is not in front
        // raise no warning or event here.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDataOnMapWarningShown(SettingsMessageDialog messageDialog) {
    }
}
