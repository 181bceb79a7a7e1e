/*
 * Converts between the server's JSON and Measurement. measurementsFor reads an array of records,
 * and any entry that is missing a field or has a bad number is skipped rather than failing the
 * whole list. dataFor writes a single measurement as a one-element array, and countFor reads the
 * "count" field of a JSON object. Times are sent in seconds and kept in milliseconds. The output
 * holds no id, and its value and coordinates are written as strings.
 */
package com.pririvex.radex.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonMeasurementFactory {
    public static List<Measurement> measurementsFor(String json) throws Exception {
        JSONArray data = new JSONArray(json);
        List<Measurement> measurements = new ArrayList<>(data.length());

        for (int i = 0, n = data.length(); i < n; i++) {
            // getJSONObject throws if an element is not an object, and that exception propagates
            // out of the call, unlike a bad field inside an entry, which only drops that entry.
            Measurement measurement = measurementFor(data.getJSONObject(i));
            if(measurement != null) {
                measurements.add(measurement);
            }
        }
        return measurements;
    }

    public static String dataFor(Measurement measurement) throws Exception {
        JSONArray data = new JSONArray();
        data.put(jsonFor(measurement));
        return data.toString();
    }

    public static long countFor(String json) throws Exception {
        JSONObject extras = new JSONObject(json);
        return extras.getLong("count");
    }

    /**
     * Private, so the class is used only through its static methods.
     */
    private JsonMeasurementFactory() {
        super();
    }

    /**
     * Returns null instead of throwing, which is how measurementsFor knows to skip an entry.
     */
    private static Measurement measurementFor(JSONObject json) {
        try {
            long id = json.getLong("id");
            String deviceId = json.getString("device_id");
            String deviceName = json.getString("device_name");
            // Seconds become milliseconds: 1700000000 becomes 1700000000000. The multiplication is
            // done in long arithmetic because getLong returns a long.
            long date = 1000 * json.getLong("radiation_time");
            double value = Double.parseDouble(json.getString("radiation_value"));
            double latitude = json.getDouble("lat");
            double longitude = json.getDouble("long");

            // The value is kept in hundredths, rounded: value * 100 is not exact in binary
            // floating point, e.g. "0.29" gives 28.999..., which must come back as 29.
            return new Measurement(id, deviceId, deviceName, date, (int) Math.round(value * 100), latitude, longitude, MeasurementStatus.SAVED);

        } catch (Exception e) {
            // JSONException, NumberFormatException
            return null;
        }
    }

    private static JSONObject jsonFor(Measurement measurement) throws Exception {
        JSONObject object = new JSONObject();
        object.put("device_id", measurement.deviceId);
        object.put("device_name", measurement.deviceName);
        // Integer division drops the sub-second part: 1700000000999 ms is sent as 1700000000.
        object.put("radiation_time", measurement.date/1000);
        object.put("radiation_value", String.valueOf(measurement.doubleValue()));
        object.put("lat", String.valueOf(measurement.latitude));
        object.put("long", String.valueOf(measurement.longitude));
        return object;
    }
}
