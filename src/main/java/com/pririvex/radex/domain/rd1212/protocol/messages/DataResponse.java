/*
 * Immutable message holding one stored record. The constructor keeps all four values exactly as
 * given, including dataValid. Callers must check that flag themselves before they use time or
 * doseRate.
 */
package com.pririvex.radex.domain.rd1212.protocol.messages;

/**
 * One stored record: time in device seconds, dose rate in hundredths of μSv/h.
 */
public class DataResponse implements Message {
    public final boolean dataValid;
    /**
     * A long, unlike the int fields, so a seconds count wider than an int still fits.
     */
    public final long time;
    public final int doseRate;
    public final int periodCode;

    public DataResponse(boolean dataValid, long time, int doseRate, int periodCode) {
        this.dataValid = dataValid;
        this.time = time;
        this.doseRate = doseRate;
        this.periodCode = periodCode;
    }

    @Override
    public String toString() {
        return "DataResponse {dataValid=" + dataValid + ", time=" + time + ", doseRate=" + doseRate + ", periodCode=" + periodCode + '}';
    }
}
