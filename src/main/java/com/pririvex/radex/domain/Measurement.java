/*
 * Holds one dose reading: who took it, when, its raw value, where and whether it was saved. The
 * four comparators give sorted orders by date or value, and `doubleValue` turns the stored integer
 * into a two-decimal number. Equality and hashing use the same six fields and leave out `id` and
 * `status`, so an unsaved reading and its stored row count as equal.
 */
package com.pririvex.radex.domain;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;

public class Measurement implements Serializable {

    /**
     * Compares with `<` and `==` rather than subtracting, so two far-apart `long` dates cannot
     * overflow into the wrong sign.
     */
    public static final Comparator<Measurement> DATE_ASC_COMPARATOR = new Comparator<Measurement>() {
        @Override public int compare(Measurement one, Measurement another) {
            return one.date < another.date ? -1 : one.date == another.date ? 0 : 1;
        }
    };

    /**
     * Swaps the two arguments of the ascending test, so later dates sort first.
     */
    public static final Comparator<Measurement> DATE_DESC_COMPARATOR = new Comparator<Measurement>() {
        @Override public int compare(Measurement one, Measurement another) {
            return another.date < one.date ? -1 : another.date == one.date ? 0 : 1;
        }
    };

    /**
     * Orders by the raw integer value, which gives the same order as `doubleValue`.
     */
    public static final Comparator<Measurement> VALUE_ASC_COMPARATOR = new Comparator<Measurement>() {
        @Override public int compare(Measurement one, Measurement another) {
            return one.value < another.value ? -1 : one.value == another.value ? 0 : 1;
        }
    };

    public static final Comparator<Measurement> VALUE_DESC_COMPARATOR = new Comparator<Measurement>() {
        @Override public int compare(Measurement one, Measurement another) {
            return another.value < one.value ? -1 : another.value == one.value ? 0 : 1;
        }
    };

    /**
     * Fields are public and mutable, and callers such as the sync service fill them in after
     * construction.
     */
    public long id;
    public String deviceId;
    public String deviceName;
    public long date;
    public int value;
    public double latitude;
    public double longitude;
    public MeasurementStatus status;

    public Measurement(
        long id,
        String deviceId,
        String deviceName,
        long date,
        int value,
        double latitude,
        double longitude,
        MeasurementStatus status) {
        this.id = id;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.date = date;
        this.value = value;
        this.latitude = latitude;
        this.longitude = longitude;
        this.status = status;
    }

    /**
     * Builds a bare reading with id 0, no device, a 0,0 position and status `UNSAVED`, which the
     * caller completes later.
     */
    public Measurement(long date, int value) {
        this(0, null, null, date, value, 0, 0, MeasurementStatus.UNSAVED);
    }

    public Measurement() {
    }

    /**
     * Reads `value` as hundredths and rounds half up to two places, for example 1234 gives 12.34
     * and 5 gives 0.05.
     */
    public double doubleValue() {
        return new BigDecimal(this.value / 100d).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Returns false when either name is null, so two readings that both lack a name do not match.
     */
    public boolean sameName(String deviceName) {
        return this.deviceName != null
            &&
            deviceName != null
            &&
            this.deviceName.equals(deviceName);
    }

    /**
     * `getClass` is used instead of `instanceof`, so a subclass instance never equals a plain
     * `Measurement`. Doubles are compared with `Double.compare`, so NaN equals NaN and 0.0 differs
     * from -0.0.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Measurement that = (Measurement) o;

        if (date != that.date) return false;
        if (Double.compare(that.latitude, latitude) != 0) return false;
        if (Double.compare(that.longitude, longitude) != 0) return false;
        if (value != that.value) return false;
        if (deviceId != null ? !deviceId.equals(that.deviceId) : that.deviceId != null)
            return false;
        if (deviceName != null ? !deviceName.equals(that.deviceName) : that.deviceName != null)
            return false;

        return true;
    }

    /**
     * Hashes exactly the fields that `equals` compares, so equal readings always hash alike, as
     * hash-based collections require.
     */
    @Override public int hashCode() {
        int result;
        long temp;
        result = deviceId != null ? deviceId.hashCode() : 0;
        result = 31 * result + (deviceName != null ? deviceName.hashCode() : 0);
        result = 31 * result + (int) (date ^ (date >>> 32));
        result = 31 * result + value;
        temp = Double.doubleToLongBits(latitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override public String toString() {
        return "Measurement {" +
            "id=" + id +
            ", deviceId='" + deviceId + '\'' +
            ", deviceName='" + deviceName + '\'' +
            ", date=" + date +
            ", value=" + value +
            ", latitude=" + latitude +
            ", longitude=" + longitude +
            ", status=" + status +
            '}';
    }
}
