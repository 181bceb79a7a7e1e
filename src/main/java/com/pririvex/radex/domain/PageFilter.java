package com.pririvex.radex.domain;

/**
 * Filter to paginate measurements.
 */
public class PageFilter implements MeasurementFilter<PageFilter.Handler> {

    interface Handler extends HandlerBase {
        void handle(PageFilter filter);
    }

    /**
     * Offset of the page's first entry, not a page number.
     */
    public final long index;

    /**
     * Maximum number of entries per page.
     */
    public final long maxEntries;

    /**
     * Values are stored without checks; zero or negative values reach the handler as given.
     */
    public PageFilter(long index, long maxEntries) {
        this.index = index;
        this.maxEntries = maxEntries;
    }

    @Override public void accept(Handler handler) {
        handler.handle(this);
    }

    @Override public String toString() {
        return "PageFilter {" +
            "index=" + index +
            ", maxEntries=" + maxEntries +
            '}';
    }
}
