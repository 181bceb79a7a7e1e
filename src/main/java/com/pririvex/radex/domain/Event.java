/*
 * Broadcast events, each tied to one Intent action. CONNECTION_STATE_CHANGED uses the platform's
 * connectivity-change action, and OPTIONS_CHANGED builds its action from the class name. raise
 * sends a broadcast with the given parameters attached as Serializable extras, keyed by
 * Parameter.name. Receivers use add to register the action in an IntentFilter, is to match an
 * incoming Intent, and Parameter.of to read an extra back.
 */
package com.pririvex.radex.domain;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.Serializable;

public enum Event {
    CONNECTION_STATE_CHANGED("android.net.conn.CONNECTIVITY_CHANGE"),
    OPTIONS_CHANGED;

    public static class ParameterEntry {
        public final Parameter parameter;
        public final Serializable value;

        public ParameterEntry(Parameter parameter, Serializable value) {
            this.parameter = parameter;
            this.value = value;
        }

        public Intent bind(Intent intent) {
            parameter.bind(value, intent);
            return intent;
        }
    }

    public enum Parameter {
        DEVICE_ID("device.id"),
        DEVICE_NAME("device.name"),
        OPTION_KEY("option.key");

        public final String name;

        Parameter(String name) {
            this.name = name;
        }

        public void bind(Serializable parameter, Intent intent) {
            intent.putExtra(name, parameter);
        }

        @SuppressWarnings("unchecked")
        public <T extends Serializable> T of(Intent intent) {
            return (T) intent.getSerializableExtra(name);
        }

        public ParameterEntry entry(Serializable value) {
            return new ParameterEntry(this, value);
        }
    }

    public final String action;

    Event(String action) {
        this.action = action;
    }

    Event() {
        // The action comes from the class and constant name, e.g.
        // "com.pririvex.radex.domain.Event.OPTIONS_CHANGED". Renaming either changes it.
        action = Event.class.getName() + "." + name();
    }

    public Intent intent() {
        return new Intent(action);
    }

    /**
     * Parameters are bound in order, and putExtra replaces an existing key, so if two entries
     * share a Parameter the later value wins.
     */
    public void raise(Context context, ParameterEntry... parameters) {
        Intent event = intent();
        for (ParameterEntry parameter : parameters) {
            parameter.bind(event);
        }
        context.sendBroadcast(event);
    }

    public IntentFilter add(IntentFilter filter) {
        filter.addAction(action);
        return filter;
    }

    /**
     * If the incoming Intent has no action, equals(null) is false, so such an Intent never
     * matches.
     */
    public boolean is(Intent event) {
        return action.equals(event.getAction());
    }
}
