// Stand-in for the cloud HTTP service the app backs up to (CLOUD_HOST/Dosimeter/index.php/api_controller):
// getAreaDataExt, getRowCount, insertData and deleteData over the JDK's HTTP server on this machine,
// served from its own in-memory store. Written from RemoteMeasurementRepository and JsonMeasurementFactory.
package com.pririvex.radex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CloudService {

    public static final String API_ROOT = "/Dosimeter/index.php/api_controller";

    private static final Map<String, Comparator<Row>> SORTS = new HashMap<>();

    static {
        Comparator<Row> value = Comparator.comparing(row -> row.value);
        Comparator<Row> date = Comparator.comparingLong(row -> row.time);
        SORTS.put("radiation_asc", value);
        SORTS.put("radiation_desc", value.reversed());
        SORTS.put("date_asc", date);
        SORTS.put("date_desc", date.reversed());
    }

    private final HttpServer server;
    private final List<Row> rows = new ArrayList<>();
    private long lastId;

    private CloudService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(API_ROOT + "/", this::handle);
        server.start();
    }

    /** Starts the service on the loopback address; port 0 takes a free one. */
    public static CloudService start(int port) throws IOException {
        return new CloudService(port);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        CloudService service = start(port);
        System.out.println("Cloud stand-in at " + service.url() + API_ROOT + " (-Dradex.cloud.host=" + service.url() + ")");
        Thread.currentThread().join();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for the app's radex.cloud.host. */
    public String url() {
        return "http://localhost:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** Stores one entry as insertData does; returns its id. */
    public synchronized long insert(String deviceId, String deviceName, long time, String value, double lat, double lng) {
        Row row = new Row(lastId + 1, deviceId, deviceName, time, new BigDecimal(value), lat, lng);
        for (Row stored : rows) {
            if (stored.sameEntry(row)) {
                throw new IllegalStateException("Duplicate entry '" + deviceId + "-" + deviceName + "-" + time
                        + "' for key 'measurement'");
            }
        }
        rows.add(row);
        return lastId = row.id;
    }

    /** The stored entries in insertion order, as getAreaDataExt writes them. */
    public synchronized List<JSONObject> rows() {
        List<JSONObject> result = new ArrayList<>();
        for (Row row : rows) {
            result.add(row.json());
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String action = exchange.getRequestURI().getPath().substring(API_ROOT.length() + 1);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            if (action.equals("getAreaDataExt") && method.equals("GET")) {
                body = area(query).toString();
            } else if (action.equals("getRowCount") && method.equals("GET")) {
                body = new JSONObject().put("count", selected(query).size()).toString();
            } else if (action.equals("insertData") && method.equals("POST")) {
                body = insert(read(exchange.getRequestBody())).toString();
            } else if (action.equals("deleteData") && method.equals("POST")) {
                status = delete(Long.parseLong(query.get("id"))) ? 200 : 404;
                body = "{\"deleted\":" + (status == 200) + "}";
            } else {
                status = 404;
                body = "{\"error\":\"no such action\"}";
            }
        } catch (IllegalStateException e) {
            status = 500;
            body = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (JSONException | NumberFormatException | NullPointerException e) {
            status = 400;
            body = "{\"error\":\"bad request\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONArray area(Map<String, String> query) throws JSONException {
        List<Row> selected = selected(query);
        Comparator<Row> sort = SORTS.get(query.get("sort"));
        if (sort != null) {
            selected.sort(sort.thenComparingLong(row -> row.id));
        }
        int from = (int) Math.min(longOf(query, "record_index", 0), selected.size());
        int to = (int) Math.min(from + longOf(query, "max_records", Integer.MAX_VALUE), selected.size());
        JSONArray result = new JSONArray();
        for (Row row : selected.subList(from, to)) {
            result.put(row.json());
        }
        return result;
    }

    private synchronized List<Row> selected(Map<String, String> query) {
        List<Row> result = new ArrayList<>();
        for (Row row : rows) {
            if (within(row.lat, query.get("lat1"), query.get("lat2"))
                    && within(row.lng, query.get("long1"), query.get("long2"))
                    && (!query.containsKey("device_name") || query.get("device_name").equals(row.deviceName))) {
                result.add(row);
            }
        }
        return result;
    }

    private synchronized JSONArray insert(String body) throws JSONException {
        JSONArray entries = new JSONArray(body);
        JSONArray ids = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            ids.put(insert(entry.getString("device_id"), entry.getString("device_name"),
                    entry.getLong("radiation_time"), entry.getString("radiation_value"),
                    entry.getDouble("lat"), entry.getDouble("long")));
        }
        return ids;
    }

    private synchronized boolean delete(long id) {
        return rows.removeIf(row -> row.id == id);
    }

    private static boolean within(double value, String low, String high) {
        return (low == null || Double.parseDouble(low) <= value) && (high == null || value <= Double.parseDouble(high));
    }

    private static long longOf(Map<String, String> query, String name, long otherwise) {
        return query.containsKey(name) ? Math.max(0, Long.parseLong(query.get(name))) : otherwise;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static final class Row {
        final long id;
        final String deviceId;
        final String deviceName;
        final long time;
        final BigDecimal value;
        final double lat;
        final double lng;

        Row(long id, String deviceId, String deviceName, long time, BigDecimal value, double lat, double lng) {
            this.id = id;
            this.deviceId = deviceId;
            this.deviceName = deviceName;
            this.time = time;
            this.value = value;
            this.lat = lat;
            this.lng = lng;
        }

        // The service's unique key: the same device, time, value and place.
        boolean sameEntry(Row other) {
            return deviceId.equals(other.deviceId) && deviceName.equals(other.deviceName) && time == other.time
                    && value.compareTo(other.value) == 0 && lat == other.lat && lng == other.lng;
        }

        JSONObject json() {
            try {
                return new JSONObject().put("id", id).put("device_id", deviceId).put("device_name", deviceName)
                        .put("radiation_time", time).put("radiation_value", value.toPlainString())
                        .put("lat", lat).put("long", lng);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
