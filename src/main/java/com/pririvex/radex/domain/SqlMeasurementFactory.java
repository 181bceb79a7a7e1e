/*
 * Converts between measurement rows and Measurement objects: measurementFor reads one cursor row
 * by column position, and the two contentFor methods build the column values for an insert or for
 * a status-only update.
 */
package com.pririvex.radex.domain;

import android.content.ContentValues;
import android.database.Cursor;

public class SqlMeasurementFactory {

    private SqlMeasurementFactory() { }

    /**
     * Indexes 0 to 7 must match the projection order of the repository's query. Status is read
     * back by enum name, so valueOf throws on a stored name with no matching constant.
     */
    public static Measurement measurementFor(Cursor cursor) throws Exception {
        long id = cursor.getLong(0);
        String deviceId = cursor.getString(1);
        String deviceName = cursor.getString(2);
        long date = cursor.getLong(3);
        int value = cursor.getInt(4);
        double latitude = cursor.getDouble(5);
        double longitude = cursor.getDouble(6);
        MeasurementStatus status = MeasurementStatus.valueOf(cursor.getString(7));
        return new Measurement(id, deviceId, deviceName, date, value, latitude, longitude, status);
    }

    /**
     * The status argument is stored in place of the measurement's own, and no _id is put, so the
     * database assigns one.
     */
    public static ContentValues contentFor(Measurement measurement, MeasurementStatus status) {
        ContentValues content = new ContentValues();
        content.put("deviceId", measurement.deviceId);
        content.put("deviceName", measurement.deviceName);
        content.put("date", measurement.date);
        content.put("value", measurement.value);
        content.put("latitude", measurement.latitude);
        content.put("longitude", measurement.longitude);
        content.put("status", status.name());
        return content;
    }

    public static ContentValues contentFor(MeasurementStatus status) {
        ContentValues content = new ContentValues();
        content.put("status", status.name());
        return content;
    }

}
