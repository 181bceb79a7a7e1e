/*
 * Contract for getting a `MeasurementService` for a device address, with failures wrapped in its
 * own checked exception.
 */
package com.pririvex.radex.domain;

public interface MeasurementServiceFactory {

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
         * Passes an existing `OperationException` through as it is, and wraps any other throwable
         * as the cause.
         */
        public static OperationException wrap(Throwable throwable) {
            return throwable instanceof OperationException
                ?
                (OperationException) throwable
                :
                new OperationException(throwable);
        }
    }

    MeasurementService serviceFor(String serviceAddress) throws OperationException;
}
