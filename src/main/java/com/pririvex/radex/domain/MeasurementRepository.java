/*
 * Storage contract for readings: query with a filter and sort, count, store, delete one, clear
 * all, and change one row's status. Every failure comes out as the nested checked
 * `OperationException`.
 */
package com.pririvex.radex.domain;

import java.util.Collection;
import java.util.List;

public interface MeasurementRepository {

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
         * Hands back the throwable itself when it already is this exception, so repeated wrapping
         * does not nest causes; anything else becomes its cause.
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
     * The filter is typed raw, so any `MeasurementFilter` kind can be passed, and the
     * implementation decides which ones it handles.
     */
    List<Measurement> measurementsFor(MeasurementFilter filter, MeasurementSort sort)
        throws OperationException;

    long totalMeasurements(MeasurementFilter filter) throws OperationException;

    void store(Collection<Measurement> measurements) throws OperationException;

    void store(Measurement... measurements) throws OperationException;

    void delete(long id) throws OperationException;

    void clear() throws OperationException;

    /**
     * Sets the status of the row with the given id, for example marking it `SAVED`.
     */
    void updateStatus(long id, MeasurementStatus status) throws OperationException;
}
