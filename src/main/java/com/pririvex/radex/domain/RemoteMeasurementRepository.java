/*
 * Reads, counts, stores and deletes measurements through a remote HTTP service under CLOUD_HOST.
 * Read calls turn filters and sort into a query string with QueryBuilder, fetch it with a GET in
 * dataFor and hand the body to JsonMeasurementFactory for parsing. Stores POST one JSON body per
 * measurement, and delete POSTs the id in the URL, each with its own status check. Every request
 * makes a new DefaultHttpClient. Exceptions from the public methods reach callers wrapped by
 * OperationException.wrap, while updateStatus and clear always throw.
 */
package com.pririvex.radex.domain;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RemoteMeasurementRepository implements MeasurementRepository {

    /**
     * The system property radex.cloud.host points the app at another service, e.g.
     * "http://localhost:8080".
     */
    private static final String CLOUD_HOST = System.getProperty("radex.cloud.host", "https://dosimeter-cloud.example");

    /**
     * Path prefix shared by all four endpoint URLs below, placed between CLOUD_HOST and the
     * endpoint name.
     */
    private static final String WEBAPP_API_ROOT = "/Dosimeter/index.php/api_controller";
    /**
     * The %s takes the whole output of QueryBuilder.build(), for example
     * "device_name=R+1&sort=date_desc".
     */
    private static final String MEASUREMENTS_URL_TEMPLATE = CLOUD_HOST
            + WEBAPP_API_ROOT + "/getAreaDataExt?%s";
    private static final String COUNT_URL_TEMPLATE = CLOUD_HOST
            + WEBAPP_API_ROOT + "/getRowCount?%s";
    private static final String STORE_MEASUREMENT_URL_TEMPLATE = CLOUD_HOST
            + WEBAPP_API_ROOT + "/insertData";
    /**
     * The %s takes the measurement id, formatted as a plain decimal by String.format.
     */
    private static final String DELETE_MEASUREMENT_URL_TEMPLATE = CLOUD_HOST
            + WEBAPP_API_ROOT + "/deleteData?id=%s";

    /**
     * Only this exact status counts as success in assertNoErrors; in assertNoStoringErrors a
     * duplicate-entry body is also accepted.
     */
    private static final int HTTP_OK = 200;

    /**
     * Builds the query from the filter alone, with no sort entry, fetches the count endpoint and
     * parses the body with JsonMeasurementFactory.countFor; network and parse errors both come out
     * as OperationException.
     */
    @Override
    public long totalMeasurements(
            MeasurementFilter filterSpec)
            throws OperationException {
        try {
            String data = dataFor(String.format(COUNT_URL_TEMPLATE,
                    new QueryBuilder()
                            .with(filterSpec)
                            .build()));
            return JsonMeasurementFactory.countFor(data);
        } catch (Exception ex) {
            throw OperationException.wrap(ex);
        }
    }

    @Override
    public List<Measurement> measurementsFor(
            MeasurementFilter filterSpec,
            MeasurementSort sort)
            throws OperationException {
        try {
            // The filter entries are added before the sort, so any sort parameter is last in the
            // query string.
            String data = dataFor(String.format(MEASUREMENTS_URL_TEMPLATE,
                    new QueryBuilder()
                            .with(filterSpec)
                            .with(sort)
                            .build()));
            return JsonMeasurementFactory.measurementsFor(data);
        } catch (Exception ex) {
            throw OperationException.wrap(ex);
        }
    }

    /**
     * Sends one POST per measurement in iteration order; the first failure throws and stops the
     * loop, so measurements already sent stay on the server, and an empty collection sends
     * nothing.
     */
    @Override
    public void store(
            Collection<Measurement> measurements)
            throws OperationException {
        for (Measurement measurement : measurements) {
            insert(measurement);
        }
    }

    @Override
    public void store(
            Measurement... measurements)
            throws OperationException {
        store(Arrays.asList(measurements));
    }

    /**
     * Always throws; the remote service has no status update here.
     */
    @Override
    public void updateStatus(
            long id,
            MeasurementStatus status)
            throws OperationException {
        throw new OperationException("Unsupported operation.");
    }

    /**
     * The id travels in the query string and the POST has no body; an assertNoErrors failure is
     * also caught below and passed through OperationException.wrap.
     */
    @Override
    public void delete(
            long measurementId)
            throws OperationException {
        try {
            HttpClient client = new DefaultHttpClient();
            String deleteUrl = String.format(
                    DELETE_MEASUREMENT_URL_TEMPLATE,
                    measurementId);
            HttpPost request = new HttpPost(deleteUrl);
            HttpResponse response = client.execute(request);
            assertNoErrors(response);
        } catch (Exception ex) {
            throw OperationException.wrap(ex);
        }
    }

    @Override
    public void clear()
            throws OperationException {
        throw new OperationException("Unsupported operation.");
    }

    /**
     * Returns the whole response body as text without looking at the status code; the callers'
     * JSON parsing is what turns an unexpected body into an error.
     */
    private String dataFor(
            String measurementUrl)
            throws Exception {
        HttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet(measurementUrl);
        HttpResponse response = client.execute(request);
        return EntityUtils.toString(response.getEntity());
    }

    private void insert(
            Measurement measurement)
            throws OperationException {
        try {
            // The measurement is turned into JSON by JsonMeasurementFactory and sent as the
            // request body.
            String postData = JsonMeasurementFactory.dataFor(measurement);
            StringEntity params = new StringEntity(postData);
            params.setContentType("application/json;charset=UTF-8");
            HttpClient client = new DefaultHttpClient();
            HttpPost request = new HttpPost(STORE_MEASUREMENT_URL_TEMPLATE);
            request.setEntity(params);
            HttpResponse response = client.execute(request);
            assertNoStoringErrors(response);
        } catch (Exception ex) {
            throw OperationException.wrap(ex);
        }
    }

    private void assertNoErrors(
            HttpResponse httpResponse)
            throws OperationException {
        StatusLine status = httpResponse.getStatusLine();
        if (status.getStatusCode() != HTTP_OK) {
            throw new OperationException(
                    String.format(
                            "Server error. HTTP response: %s %s",
                            status.getStatusCode(),
                            status.getReasonPhrase()));
        }
    }

    /**
     * A non-200 status still counts as success when the body reports a duplicate entry, so sending
     * an already stored measurement again does not fail the store; the body is only read when the
     * status is not 200.
     */
    private void assertNoStoringErrors(
            HttpResponse httpResponse)
            throws OperationException {
        StatusLine status = httpResponse.getStatusLine();
        if (status.getStatusCode() != HTTP_OK
                && !duplicatedEntry(httpResponse)) {
            throw new OperationException(
                    String.format(
                            "Error storing measurements. HTTP response: %s %s",
                            status.getStatusCode(),
                            status.getReasonPhrase()));
        }
    }

    private boolean duplicatedEntry(
            HttpResponse response) {
        // Any failure while reading the body gives false, which makes the caller throw its storing
        // error.
        try {
            String data = EntityUtils.toString(response.getEntity());
            return data.contains("Duplicate entry");
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Visitor that turns filters into name=value query entries: build passes this builder to the
     * collected filters, the matching handle methods append entries, and the entries are joined
     * with "&".
     */
    public static class QueryBuilder implements
            LatLngFilter.Handler,
            DeviceNameFilter.Handler,
            PageFilter.Handler,
            NullFilter.Handler {

        /**
         * Server sort keys for each MeasurementSort; a sort missing from this map, such as NONE,
         * adds no sort entry.
         */
        private static final Map<MeasurementSort, String> SORT_ORDER =
                new HashMap<MeasurementSort, String>() {{
                    put(MeasurementSort.VALUE_ASC, "radiation_asc");
                    put(MeasurementSort.VALUE_DESC, "radiation_desc");
                    put(MeasurementSort.DATE_ASC, "date_asc");
                    put(MeasurementSort.DATE_DESC, "date_desc");
                }};

        /**
         * Collects every filter given to with(MeasurementFilter); build hands this builder to it
         * so the matching handle methods run.
         */
        private final ComponentFilter filter = new ComponentFilter();
        private MeasurementSort sort = MeasurementSort.NONE;
        /**
         * Created fresh by each build, so the handle methods are meant to run only inside build;
         * before the first build it is null.
         */
        private List<String> entries;

        public QueryBuilder with(
                MeasurementFilter filterSpec) {
            filter.add(filterSpec);
            return this;
        }

        public QueryBuilder with(
                MeasurementSort sort) {
            this.sort = sort;
            return this;
        }

        /**
         * Example: a device name filter of "R 1" with DATE_DESC gives
         * "device_name=R+1&sort=date_desc"; with no entries the result is the empty string.
         */
        public String build() {
            entries = new LinkedList<String>();
            addFilterEntries();
            addSortEntry();
            int count = 0;
            StringBuilder builder = new StringBuilder();
            for (String entry : entries) {
                // The separator goes before every entry except the first, so there is no leading
                // or trailing "&".
                builder.append((count++ > 0 ? "&" : "") + entry);
            }
            return builder.toString();
        }

        @Override
        public void handle(
                LatLngFilter filter) {
            // The server's lat1 and long1 receive the filter's second corner, and lat2 and long2
            // its first.
            entries.add(entryFor("lat1", filter.latitude2));
            entries.add(entryFor("lat2", filter.latitude1));
            entries.add(entryFor("long1", filter.longitude2));
            entries.add(entryFor("long2", filter.longitude1));
        }

        @Override
        public void handle(
                DeviceNameFilter filter) {
            entries.add(entryFor("device_name", filter.deviceName));
        }

        @Override
        public void handle(
                PageFilter filter) {
            // Paging is sent as a starting record index and a maximum record count.
            entries.add(entryFor("record_index", filter.index));
            entries.add(entryFor("max_records", filter.maxEntries));
        }

        @Override
        public void handle(
                NullFilter filter) { }

        private void addFilterEntries() {
            filter.accept(this);
        }

        /**
         * Runs after addFilterEntries, which puts the sort entry last.
         */
        private void addSortEntry() {
            String sortEntry = SORT_ORDER.get(sort);
            if (sortEntry != null) {
                entries.add(entryFor("sort", sortEntry));
            }
        }

        private String entryFor(
                String parameterName,
                Object parameterValue) {
            // String.valueOf turns a null value into the text "null" rather than failing.
            String value = String.valueOf(parameterValue);
            try {
                // Only the value is encoded, so a value such as "a&b" becomes "a%26b" and cannot
                // split the query; parameter names are used as given.
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                // UTF-8 is always available; the raw value is kept otherwise
            }
            return String.format(
                    "%s=%s",
                    parameterName,
                    value);
        }

    }

}
