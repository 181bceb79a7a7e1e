/*
 * App settings kept in `SharedPreferences`, each constant pairing a key with a typed read and a
 * write. `of` returns the stored value or a default, cast to whatever type the caller expects.
 * `set` either writes into a caller's editor, so several settings can be batched, or opens its own
 * editor and commits at once.
 */
package com.pririvex.radex.domain;

import android.content.SharedPreferences;

public enum Option {
    /**
     * Stored as a boolean; `set` must get a `Boolean`, or the cast throws.
     */
    STARTUP_WARNING_SHOWN("warning.startup.shown") {
        @Override public <T> T of(SharedPreferences preferences) {
            return (T) (Boolean)
                preferences.getBoolean(key, DEFAULT_STARTUP_WARNING_SHOWN);
        }

        @Override public void set(Object value, SharedPreferences.Editor preferences) {
            preferences.putBoolean(key, (Boolean) value);
        }
    },
    /**
     * Defaults to null when no address has been saved.
     */
    DEVICE_ADDRESS("device.address") {

        @Override public <T> T of(SharedPreferences preferences) {
            return (T) preferences.getString(key, null);
        }

        @Override public void set(Object value, SharedPreferences.Editor preferences) {
            // A null value is written as a null string and not turned into the text "null".
            preferences.putString(key, value != null ? value.toString() : null);
        }
    },
    DEVICE_CONNECT_ON_START("device.connect.on.start") {

        @Override public <T> T of(SharedPreferences preferences) {
            return (T) (Boolean)
                preferences.getBoolean(key, DEFAULT_DEVICE_CONNECT_ON_START);
        }

        @Override public void set(Object value, SharedPreferences.Editor preferences) {
            preferences.putBoolean(key, (Boolean) value);
        }
    },
    MAP_SHOW_REMOTE_DATA("map.show.remote.data") {
        @Override public <T> T of(SharedPreferences preferences) {
            return (T) (Boolean)
                preferences.getBoolean(key, DEFAULT_MAP_SHOW_REMOTE_DATA);
        }

        @Override public void set(Object value, SharedPreferences.Editor preferences) {
            preferences.putBoolean(key, (Boolean) value);
        }
    },
    NOTIFICATION_SHOW("notification.show") {
        @Override public <T> T of(SharedPreferences preferences) {
            return (T) (Boolean)
                preferences.getBoolean(key, DEFAULT_NOTIFICATION_SHOW);
        }

        @Override public void set(Object value, SharedPreferences.Editor preferences) {
            preferences.putBoolean(key, (Boolean) value);
        }
    },
    DEVICE_BACKUP_AUTOMATICALLY("device.backup.automatically") {
        @Override public <T> T of(SharedPreferences preferences) {
            return (T) (Boolean)
                preferences.getBoolean(key, DEFAULT_DEVICE_BACKUP_AUTOMATICALLY);
        }

        @Override public void set(Object value, SharedPreferences.Editor preferences) {
            preferences.putBoolean(key, (Boolean) value);
        }
    },
    /**
     * Stored as a string of minutes but read back as a `Long` in milliseconds, for example "15"
     * gives 15 × 60000 = 900000.
     */
    DEVICE_SYNC_FREQUENCY("device.sync.frequency.min") {
        @Override public <T> T of(SharedPreferences preferences) {
            final String frequencyMin = preferences.getString(
                key, DEFAULT_DEVICE_SYNC_FREQUENCY.toString());

            try {
                return (T) (Long) (Long.parseLong(frequencyMin) * SYNC_TIME_FACTOR);
            } catch (Exception ignored) {
                return (T) (Long) (DEFAULT_DEVICE_SYNC_FREQUENCY * SYNC_TIME_FACTOR);
            }
        }

        @Override public void set(Object value, SharedPreferences.Editor preferences) {
            // Takes milliseconds and stores whole minutes, so 90000 ms is saved as "1", and any
            // part of a minute is lost.
            preferences.putString(key, Long.toString((Long) value / SYNC_TIME_FACTOR));
        }
    },
    APP_LANGUAGE_ID("app.language.id") {
        @Override public <T> T of(SharedPreferences preferences) {
            // Defaults to the empty string, never null.
            return (T) preferences.getString(key, "");
        }

        @Override public void set(Object languageId, SharedPreferences.Editor preferences) {
            preferences.putString(key, (String) languageId);
        }
    };

    public final String key;

    Option(String key) {
        this.key = key;
    }

    /**
     * The cast to `T` is unchecked, so asking for the wrong type shows up as a
     * `ClassCastException` at the caller's assignment, not here.
     */
    public abstract <T> T of(SharedPreferences preferences);

    public abstract void set(Object value, SharedPreferences.Editor preferences);

    /**
     * Uses a blocking `commit`, so the value is written to storage before this returns.
     */
    public void set(Object value, SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        set(value, editor);
        editor.commit();
    }

    /**
     * Matches an incoming preference key against this option's key, for example inside a
     * preference change callback.
     */
    public boolean is(String key) {
        return this.key.equals(key);
    }

    private static final boolean DEFAULT_STARTUP_WARNING_SHOWN = false;
    private static final boolean DEFAULT_DEVICE_CONNECT_ON_START = true;
    private static final boolean DEFAULT_MAP_SHOW_REMOTE_DATA = false;
    private static final boolean DEFAULT_NOTIFICATION_SHOW = false;
    private static final boolean DEFAULT_DEVICE_BACKUP_AUTOMATICALLY = false;
    /**
     * Milliseconds per minute: 1000 × 60 = 60000.
     */
    private static final long SYNC_TIME_FACTOR = 1000 * 60L;
    /**
     * Default sync frequency in minutes.
     */
    private static final Long DEFAULT_DEVICE_SYNC_FREQUENCY = 10L;

}
