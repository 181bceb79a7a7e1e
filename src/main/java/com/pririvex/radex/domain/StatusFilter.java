/*
 * Keeps measurements with one status; accept hands this filter to the handler's matching handle
 * overload, which in the SQL query builder adds a status=? condition.
 */
package com.pririvex.radex.domain;

public class StatusFilter implements MeasurementFilter<StatusFilter.Handler> {

    public final MeasurementStatus status;

    public StatusFilter(MeasurementStatus status) {
        this.status = status;
    }

    @Override
    public void accept(Handler visitor) {
        visitor.handle(this);
    }

    @Override
    public String toString() {
        return "StatusFilter {status=" + status + '}';
    }

    interface Handler extends MeasurementFilter.HandlerBase {

        void handle(StatusFilter filter);

    }

}
