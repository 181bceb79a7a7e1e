/*
 * Composite filter: accept hands the same handler to each contained filter in insertion order, so
 * one handler receives every condition in the set.
 */
package com.pririvex.radex.domain;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ComponentFilter implements MeasurementFilter<MeasurementFilter.HandlerBase> {
    private final List<MeasurementFilter> filters;

    public ComponentFilter(List<MeasurementFilter> filters) {
        // Copies the list it is given, so later changes to the caller's list do not affect this
        // filter; add still changes this filter's own copy.
        this.filters = new LinkedList<>(filters);
    }

    public ComponentFilter(MeasurementFilter... filters) {
        this(Arrays.asList(filters));
    }

    /**
     * Changes this filter and returns it, so calls can be chained.
     */
    public ComponentFilter add(MeasurementFilter filter) {
        filters.add(filter);
        return this;
    }

    @Override
    public void accept(HandlerBase handler) {
        for (MeasurementFilter filter : filters) {
            filter.accept(handler);
        }
    }
}
