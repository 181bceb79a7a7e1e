package com.pririvex.radex.infra;

import java.util.concurrent.TimeUnit;

/**
 * A span of time in a given unit, e.g. Time.seconds(5).
 */
public class Time {
    public final long value;
    public final TimeUnit unit;

    public static Time seconds(long value) {
        return new Time(value, TimeUnit.SECONDS);
    }

    public Time(long value, TimeUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    public long toMillis() {
        return unit.toMillis(value);
    }

    /**
     * Sleeps for this span. An interrupt ends the sleep early and is swallowed.
     */
    public void sleepSafe() {
        try {
            unit.sleep(value);
        } catch (InterruptedException ignored) {
        }
    }
}
