/*
 * Keeps measurements in a SQLite table and reads them back through filters and sorts. Each query
 * is built by the nested QueryBuilder, which visits the given filter and turns it into a WHERE
 * clause, its arguments, an ORDER BY and a LIMIT. Rows are mapped to and from Measurement by
 * SqlMeasurementFactory. store first trims the oldest rows so the table stays under a fixed row
 * cap, then inserts the batch as UNSAVED. Status changes and deletions target single rows by _id.
 */
package com.pririvex.radex.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Each operation opens the helper's one shared database handle and closes it in finally, so
 * operations from different threads run one at a time; any failure reaches callers wrapped as
 * OperationException.
 */
public class SqlMeasurementRepository implements MeasurementRepository {

    private static final String LOG_TAG = "SqlMeasurementRep";

    private static final String TABLE = "measurement";

    /**
     * Row cap for the table, enforced by clearOldEntries before each batch insert.
     */
    private static final long MAX_ENTRIES = 1000000;

    private final MeasurementDatabaseFactory databaseFactory;

    public SqlMeasurementRepository(Context context) {
        this.databaseFactory = new MeasurementDatabaseFactory(context, TABLE);
    }

    /**
     * Counts only the rows matching the selection; a PageFilter's limit and any sort are not
     * passed, so the total covers all pages.
     */
    @Override
    public synchronized long totalMeasurements(MeasurementFilter filter) throws OperationException {
        SQLiteDatabase database = null;
        try {
            database = databaseFactory.getReadableDatabase();
            QueryBuilder builder = new QueryBuilder().with(filter).build();
            return DatabaseUtils.queryNumEntries(database, databaseFactory.table(), builder.selection(), builder.selectionArgs());
        }
        catch (Exception cause) {
            throw OperationException.wrap(cause);
        }
        finally {
            close(database);
        }
    }

    /**
     * Returns matching rows in the builder's order and page. An empty result gives an empty list,
     * since moveToFirst fails and isAfterLast is already true.
     */
    @Override
    public synchronized List<Measurement> measurementsFor(MeasurementFilter filter, MeasurementSort sort) throws OperationException {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = databaseFactory.getReadableDatabase();
            QueryBuilder builder = new QueryBuilder().with(filter).with(sort).build();
            // This projection order is the index order that SqlMeasurementFactory.measurementFor
            // reads.
            cursor = database.query(
                databaseFactory.table(),
                new String[] { "_id", "deviceId", "deviceName", "date", "value", "latitude", "longitude", "status" },
                builder.selection(), builder.selectionArgs(), null, null, builder.orderBy(), builder.limit()
            );
            List<Measurement> measurements = new LinkedList<>();
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                measurements.add(SqlMeasurementFactory.measurementFor(cursor));
            }
            return measurements;
        }
        catch (Exception cause) {
            throw OperationException.wrap(cause);
        }
        finally {
            close(cursor);
            close(database);
        }
    }

    /**
     * clearOldEntries runs first on the same handle, so room for the whole batch is made before
     * any row is added; each row is inserted as UNSAVED whatever status it carries.
     */
    @Override
    public synchronized void store(Collection<Measurement> measurements) throws OperationException {
        SQLiteDatabase database = null;
        try {
            database = databaseFactory.getWritableDatabase();
            clearOldEntries(database, measurements.size());
            for (Measurement measurement : measurements) {
                ContentValues content = SqlMeasurementFactory.contentFor(measurement, MeasurementStatus.UNSAVED);
                database.insert(databaseFactory.table(), null, content);
            }
        }
        catch (Exception cause) {
            throw OperationException.wrap(cause);
        }
        finally {
            close(database);
        }
    }

    /**
     * Takes no lock itself; the lock is taken by the collection overload it delegates to.
     */
    @Override
    public void store(Measurement... measurements) throws OperationException {
        store(Arrays.asList(measurements));
    }

    /**
     * Only the status column is written; an id with no row updates nothing and raises no error.
     */
    @Override
    public synchronized void updateStatus(long id, MeasurementStatus status) throws OperationException {
        SQLiteDatabase database = null;
        try {
            database = databaseFactory.getWritableDatabase();
            database.update(
                databaseFactory.table(),
                SqlMeasurementFactory.contentFor(status),
                "_id=?",
                new String[] { String.valueOf(id) }
            );
        }
        catch (Exception cause) {
            throw OperationException.wrap(cause);
        }
        finally {
            close(database);
        }
    }

    @Override
    public synchronized void delete(long id) throws OperationException {
        SQLiteDatabase database = null;
        try {
            database = databaseFactory.getWritableDatabase();
            database.delete(
                databaseFactory.table(),
                "_id=?",
                new String[] { String.valueOf(id) }
            );
        }
        catch (Exception cause) {
            throw OperationException.wrap(cause);
        }
        finally {
            close(database);
        }
    }

    @Override
    public synchronized void clear() throws OperationException {
        SQLiteDatabase database = null;
        try {
            database = databaseFactory.getWritableDatabase();
            database.delete(databaseFactory.table(), null, null);
        }
        catch (Exception cause) {
            throw OperationException.wrap(cause);
        }
        finally {
            close(database);
        }
    }

    /**
     * Closes the helper itself, unlike the per-operation close calls; errors are logged, not
     * thrown.
     */
    public void close() {
        try {
            databaseFactory.close();
        }
        catch (Exception cause) {
            Log.w(LOG_TAG, "Error closing database.", cause);
        }
    }

    // Deletes the oldest entries so that a bulk of new ones fits below MAX_ENTRIES.
    private void clearOldEntries(SQLiteDatabase database, int bulkSize) {
        Cursor cursor = null;
        // With MAX_ENTRIES of 1,000,000 and a bulk of 10, maxEntries is 999,990; at 999,989 rows
        // or fewer nothing is deleted.
        long maxEntries = MAX_ENTRIES - bulkSize;
        try {
            long entriesCount = DatabaseUtils.queryNumEntries(database, databaseFactory.table());
            if (entriesCount < maxEntries) {
                return;
            }
            cursor = database.query(
                databaseFactory.table(),
                new String[] { "_id" },
                null, null, null, null, "date ASC"
            );
            // Deletes one row per step from the oldest date, counting down until the count drops
            // below maxEntries: from 999,995 rows it deletes 6, leaving 999,989, so the 10 inserts
            // reach 999,999.
            for (cursor.moveToFirst(); entriesCount >= maxEntries && !cursor.isAfterLast(); --entriesCount, cursor.moveToNext()) {
                database.delete(
                    databaseFactory.table(),
                    "_id=?",
                    new String[] { String.valueOf(cursor.getInt(0)) }
                );
            }
        }
        finally {
            // There is no catch here, so a query or delete error propagates to store and is
            // wrapped there.
            close(cursor);
        }
    }

    /**
     * Accepts null so finally blocks can call it when obtaining the handle failed.
     */
    private void close(SQLiteDatabase database) {
        if (database == null) {
            return;
        }
        try {
            database.close();
        }
        catch (Exception cause) {
            Log.w(LOG_TAG, "Error closing database.", cause);
        }
    }

    private void close(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        try {
            cursor.close();
        }
        catch (Exception cause) {
            Log.w(LOG_TAG, "Error closing cursor.", cause);
        }
    }

    /**
     * Turns a MeasurementFilter and a MeasurementSort into arguments for SQLiteDatabase.query.
     * Call with() as needed, then build(), and only then read selection, selectionArgs, orderBy
     * and limit.
     */
    public static class QueryBuilder
        implements DeviceNameFilter.Handler, LatLngFilter.Handler, NullFilter.Handler, PageFilter.Handler, StatusFilter.Handler {

        /**
         * MeasurementSort.NONE has no entry, so its lookup yields null and the query gets no ORDER
         * BY.
         */
        private static final Map<MeasurementSort, String> SORT_ORDER = new HashMap<MeasurementSort, String>() {{
            put(MeasurementSort.VALUE_ASC, "value ASC");
            put(MeasurementSort.VALUE_DESC, "value DESC");
            put(MeasurementSort.DATE_ASC, "date ASC");
            put(MeasurementSort.DATE_DESC, "date DESC");
        }};

        /**
         * Collects every filter given to with(); build visits it with this builder as the handler.
         */
        private final ComponentFilter filter = new ComponentFilter();

        private MeasurementSort sort = MeasurementSort.NONE;

        private StringBuilder selection;

        private List<String> selectionArgs;

        private String orderBy;

        private String limit;

        public QueryBuilder with(MeasurementFilter filter) {
            this.filter.add(filter);
            return this;
        }

        public QueryBuilder with(MeasurementSort sort) {
            this.sort = sort;
            return this;
        }

        public String selection() {
            return selection.toString();
        }

        public String[] selectionArgs() {
            return selectionArgs.toArray(new String[selectionArgs.size()]);
        }

        public String orderBy() {
            return orderBy;
        }

        public String limit() {
            return limit;
        }

        /**
         * Resets every output before visiting, so calling build twice does not duplicate
         * conditions. The getters read fields that stay null until build has run.
         */
        public QueryBuilder build() {
            selection = new StringBuilder();
            selectionArgs = new LinkedList<>();
            orderBy = null;
            limit = null;
            initParameters();
            initSort();
            return this;
        }

        @Override
        public void handle(DeviceNameFilter filter) {
            // Each condition starts with a space and is joined with AND after the first: a device
            // name filter then a status filter give " deviceName=? AND status=?" with args [name,
            // "UNSAVED"].
            if (selection.length() > 0) {
                selection.append(" AND");
            }
            selection.append(" deviceName=?");
            selectionArgs.add(filter.deviceName);
        }

        @Override
        public void handle(LatLngFilter filter) {
            if (selection.length() > 0) {
                selection.append(" AND");
            }
            // latitude1 and longitude1 are inclusive upper bounds and latitude2 and longitude2
            // lower ones; latitude1 50 with latitude2 40 keeps latitudes from 40 to 50.
            selection.append(" latitude<=? AND latitude>=? AND longitude<=? AND longitude>=?");
            selectionArgs.add(String.valueOf(filter.latitude1));
            selectionArgs.add(String.valueOf(filter.latitude2));
            selectionArgs.add(String.valueOf(filter.longitude1));
            selectionArgs.add(String.valueOf(filter.longitude2));
        }

        @Override
        public void handle(NullFilter filter) { }

        @Override
        public void handle(PageFilter filter) {
            // SQLite reads this as offset,count: index 20 and maxEntries 10 give "20,10", skipping
            // 20 rows and returning up to 10. A later PageFilter replaces an earlier one.
            limit = String.format("%s,%s", filter.index, filter.maxEntries);
        }

        @Override
        public void handle(StatusFilter filter) {
            if (selection.length() > 0) {
                selection.append(" AND");
            }
            selection.append(" status=?");
            // Matched by enum name, the same form contentFor writes.
            selectionArgs.add(filter.status.name());
        }

        @Override
        public String toString() {
            return (
                "QueryBuilder {" +
                "filter=" + filter +
                ", sort=" + sort +
                ", selection=" + selection +
                ", selectionArgs=" + selectionArgs +
                ", orderBy='" + orderBy + '\'' +
                ", limit='" + limit + '\'' +
                '}'
            );
        }

        private void initParameters() {
            filter.accept(this);
        }

        private void initSort() {
            orderBy = SORT_ORDER.get(sort);
        }

    }

}
