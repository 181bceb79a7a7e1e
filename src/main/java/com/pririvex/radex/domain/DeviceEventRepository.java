/*
 * Storage contract for DeviceEvent records, with a store, a lookup of the latest event, a full
 * listing and a clear; each of them reports failures as the nested checked OperationException.
 */
package com.pririvex.radex.domain;

import java.util.List;

public interface DeviceEventRepository {
    void store(DeviceEvent event) throws OperationException;
    DeviceEvent lastEvent() throws OperationException;
    List<DeviceEvent> events() throws OperationException;
    void clear() throws OperationException;

    public static class OperationException extends Exception {
        /**
         * Returns an OperationException unchanged and wraps anything else as its cause, so
         * repeated wrapping never nests one OperationException inside another.
         */
        public static OperationException wrap(Throwable e) {
            return (e instanceof OperationException) ? (OperationException) e : new OperationException(e);
        }

        public OperationException() {
            super();
        }

        public OperationException(String message) {
            super(message);
        }

        public OperationException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public OperationException(Throwable throwable) {
            super(throwable);
        }
    }
}
