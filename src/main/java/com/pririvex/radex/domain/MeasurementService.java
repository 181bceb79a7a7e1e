/*
 * Contract for a connected measuring device. It is started with a listener, then queried for its
 * serial number, its current reading and its stored readings, and later stopped. Failures come out
 * as `OperationException`, and its two subclasses separate a missing serial number from a missing
 * reading, so callers can react to each.
 */
package com.pririvex.radex.domain;

import java.util.List;

public interface MeasurementService {

    interface Listener {
        void onConnected(MeasurementService service);

        void onError(MeasurementService service, Throwable error);
    }

    class OperationException extends Exception {

        public OperationException() {
        }

        public OperationException(String detailMessage) {
            super(detailMessage);
        }

        public OperationException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public OperationException(Throwable throwable) {
            super(throwable);
        }

        /**
         * Returns an existing `OperationException`, which includes both subclasses, unchanged and
         * wraps any other throwable as the cause.
         */
        public static OperationException wrap(Throwable throwable) {
            return throwable instanceof OperationException
                ?
                (OperationException) throwable
                :
                new OperationException(throwable);
        }
    }

    /**
     * Callers must catch these two subclasses before the base exception, because a base-class
     * catch placed first would take them.
     */
    class SerialNumberNotAvailableException extends OperationException {

    }

    class MeasurementNotAvailableException extends OperationException {

    }

    void clearMeasurements() throws OperationException;

    String name();

    /**
     * Connection results arrive on the listener through `onConnected` or `onError`.
     */
    void start(MeasurementService.Listener listener) throws OperationException;

    Measurement currentMeasurement() throws OperationException;

    List<Measurement> measurements() throws OperationException;

    String appearance();

    String serialNumber() throws OperationException;

    /**
     * The sync service checks this before each run and before reporting device errors.
     */
    boolean stopped();

    void stop();
}
