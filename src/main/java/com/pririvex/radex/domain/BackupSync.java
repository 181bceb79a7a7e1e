/*
 * Immutable record of one backup attempt, stamped with Clock.now(). On success it holds the number
 * of measurements sent and a null error message; on error it holds a count of 0 and the message.
 */
package com.pririvex.radex.domain;

import com.pririvex.radex.infra.Clock;

public class BackupSync {
    public final long date;
    public final int measurements;
    public final String errorMessage;

    public static BackupSync success(int measurements) {
        return new BackupSync(Clock.now(), measurements, null);
    }

    public static BackupSync error(String errorMessage) {
        return new BackupSync(Clock.now(), 0, errorMessage);
    }

    public BackupSync(long date, int measurements, String errorMessage) {
        this.date = date;
        this.measurements = measurements;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "BackupSync {" +
                "date=" + date +
                ", measurements=" + measurements +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }
}
