/*
 * Converts between device event rows and DeviceEvent objects. eventFor reads columns by position
 * (date, deviceName, eventType, message), so the cursor's columns must be in that order;
 * contentFor stores the event type as its enum name.
 */
package com.pririvex.radex.domain;

import android.content.ContentValues;
import android.database.Cursor;

public class SqlDeviceEventFactory {

    public static DeviceEvent eventFor(
            Cursor cursor)
            throws Exception {
        long date = cursor.getLong(0);
        String deviceName = cursor.getString(1);
        // Enum.valueOf throws for a stored name that matches no DeviceEvent.Type constant or for a
        // null column.
        DeviceEvent.Type type =
            DeviceEvent.Type
                .valueOf(cursor.getString(2));
        String message = cursor.getString(3);
        return new DeviceEvent(
                date,
                deviceName,
                type,
                message);
    }

    public static ContentValues contentFor(
            DeviceEvent event) {
        ContentValues values = new ContentValues();
        values.put("date", event.date);
        values.put("deviceName", event.deviceName);
        values.put("eventType", event.type.name());
        values.put("message", event.message);
        return values;
    }

    private SqlDeviceEventFactory() { }

}
