/*
 * Immutable request for numberOfMeasurements records starting at blockNumber. Both values are
 * stored as given, with no range check, so zero or negative counts pass through unchanged.
 */
package com.pririvex.radex.domain.rd1212.protocol.messages;

/**
 * Asks for numberOfMeasurements records starting at block blockNumber.
 */
public class DataRequest implements Message {
    public final int blockNumber;
    public final int numberOfMeasurements;

    public DataRequest(int blockNumber, int numberOfMeasurements) {
        this.blockNumber = blockNumber;
        this.numberOfMeasurements = numberOfMeasurements;
    }

    @Override
    public String toString() {
        return "DataRequest {blockNumber=" + blockNumber + ", numberOfMeasurements=" + numberOfMeasurements + '}';
    }
}
