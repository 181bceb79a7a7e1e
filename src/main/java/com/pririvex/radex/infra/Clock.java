/*
 * Static wall-clock helpers; elapsedSince(t) is now() minus t, negative when t lies ahead.
 */
package com.pririvex.radex.infra;

/**
 * Wall-clock time in epoch milliseconds.
 */
public class Clock {
    private Clock() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long elapsedSince(long time) {
        return now() - time;
    }
}
