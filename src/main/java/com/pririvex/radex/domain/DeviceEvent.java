/*
 * Immutable record of something that happened on a measuring device. The factories stamp each
 * event with Clock.now() and choose its Type.
 */
package com.pririvex.radex.domain;

import com.pririvex.radex.infra.Clock;

public class DeviceEvent {
    public enum Type {CONNECTED, DISCONNECTED, MEASUREMENT_RECEIVED, ERROR}

    public static DeviceEvent connected(String deviceName) {
        return new DeviceEvent(Clock.now(), deviceName, Type.CONNECTED, null);
    }

    public static DeviceEvent disconnected(String deviceName) {
        return new DeviceEvent(Clock.now(), deviceName, Type.DISCONNECTED, null);
    }

    /**
     * message carries the reading for MEASUREMENT_RECEIVED and the error text for ERROR. It is
     * empty for connect and disconnect.
     */
    public static DeviceEvent measurementReceived(String deviceName, String details) {
        return new DeviceEvent(Clock.now(), deviceName, Type.MEASUREMENT_RECEIVED, details);
    }

    public static DeviceEvent error(String deviceName, String message) {
        return new DeviceEvent(Clock.now(), deviceName, Type.ERROR, message);
    }

    public final long date;
    public final String deviceName;
    public final Type type;
    public final String message;

    /**
     * Null name and message are stored as "", so toString and storage never see null in those
     * fields.
     */
    public DeviceEvent(long date, String deviceName, Type type, String message) {
        this.date = date;
        this.deviceName = (deviceName == null) ? "" : deviceName;
        this.type = type;
        this.message = (message == null) ? "" : message;
    }

    @Override
    public String toString() {
        return "DeviceEvent {" +
                "date=" + date +
                ", deviceName='" + deviceName + '\'' +
                ", type=" + type +
                ", message='" + message + '\'' +
                '}';
    }
}
