/*
 * Filter types that dispatch themselves to a handler of their own kind.
 */
package com.pririvex.radex.domain;

public interface MeasurementFilter<Handler extends MeasurementFilter.HandlerBase> {

    interface HandlerBase {
    }

    void accept(Handler handler);
}
