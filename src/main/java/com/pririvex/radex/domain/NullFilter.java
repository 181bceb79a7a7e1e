package com.pririvex.radex.domain;

/**
 * Carries no criteria; accept only dispatches to handle(NullFilter).
 */
public class NullFilter implements MeasurementFilter<NullFilter.Handler> {

    interface Handler extends HandlerBase {

        void handle(NullFilter filter);
    }

    @Override public void accept(Handler handler) {
        handler.handle(this);
    }
}
