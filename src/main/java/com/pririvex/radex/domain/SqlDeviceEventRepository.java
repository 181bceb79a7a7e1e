/*
 * Each public method takes a database from DeviceEventDatabaseFactory, runs one query, insert or
 * delete, and closes the cursor and database in finally. Rows are mapped by SqlDeviceEventFactory,
 * so each query's column list must match its positional reads. store deletes the oldest rows
 * before inserting, and errors are rethrown through OperationException.wrap. close() closes the
 * factory.
 */
package com.pririvex.radex.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * SQLite store of device events, capped at MAX_ENTRIES rows. Each operation opens and closes the
 * helper's one shared database handle, so operations from different threads run one at a time.
 */
public class SqlDeviceEventRepository implements DeviceEventRepository {

    private static final String LOG_TAG = "SqlDeviceEventRep";

    private static final String TABLE = "device_event";

    /**
     * store trims the table to 999 rows before its insert, so it holds at most 1000 rows after a
     * store made through this class.
     */
    private static final int MAX_ENTRIES = 1000;

    private final DeviceEventDatabaseFactory databaseFactory;

    /**
     * The constructor is private, so this is the only way to build a repository, always on the
     * fixed table.
     */
    public static SqlDeviceEventRepository repositoryFor(
            Context context) {
        return new SqlDeviceEventRepository(context, TABLE);
    }

    private SqlDeviceEventRepository(
            Context context,
            String tableName) {
        this.databaseFactory = new DeviceEventDatabaseFactory(context, tableName);
    }

    /**
     * Returns the newest event by date; with an empty table the cursor has no current row, its
     * read throws, and the call ends in OperationException.
     */
    @Override
    public synchronized DeviceEvent lastEvent()
            throws DeviceEventRepository.OperationException {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = databaseFactory.getReadableDatabase();
            // Columns are listed in the order SqlDeviceEventFactory.eventFor reads them by index.
            cursor = database.query(
                databaseFactory.table(),
                new String[] {
                    "date",
                    "deviceName",
                    "eventType",
                    "message"
                },
                null,
                null,
                null,
                null,
                "date DESC");
            cursor.moveToFirst();
            return SqlDeviceEventFactory.eventFor(cursor);
        } catch (Exception ex) {
            throw DeviceEventRepository
                .OperationException.wrap(ex);
        } finally {
            // Closing the cursor before its database; both close helpers accept null for paths
            // where opening failed.
            close(cursor);
            close(database);
        }
    }

    /**
     * Returns every event newest first, or an empty list for an empty table; one unreadable row,
     * such as an unknown event type, fails the whole call.
     */
    @Override
    public synchronized List<DeviceEvent> events()
            throws DeviceEventRepository.OperationException {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = databaseFactory.getReadableDatabase();
            cursor = database.query(
                databaseFactory.table(),
                new String[] {
                    "date",
                    "deviceName",
                    "eventType",
                    "message"
                },
                null,
                null,
                null,
                null,
                "date DESC");
            List<DeviceEvent> events =
                new LinkedList<DeviceEvent>();
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                events.add(SqlDeviceEventFactory.eventFor(cursor));
            }
            return events;
        } catch (Exception ex) {
            throw DeviceEventRepository
                .OperationException.wrap(ex);
        } finally {
            close(cursor);
            close(database);
        }
    }

    @Override
    public synchronized void store(
            DeviceEvent event)
            throws DeviceEventRepository.OperationException {
        SQLiteDatabase database = null;
        try {
            try {
                // Opening is wrapped on its own, so the finally block only closes a handle that
                // was actually obtained.
                database = databaseFactory.getWritableDatabase();
            } catch (Exception ex) {
                throw DeviceEventRepository
                    .OperationException.wrap(ex);
            }
            try {
                // Trimming first keeps the table at or below MAX_ENTRIES once the new row is
                // inserted.
                clearOldEntries(database);
                ContentValues values =
                    SqlDeviceEventFactory.contentFor(event);
                database.insert(databaseFactory.table(), null, values);
            } catch (Exception ex) {
                throw DeviceEventRepository
                    .OperationException.wrap(ex);
            }
        } finally {
            close(database);
        }
    }

    @Override
    public synchronized void clear()
            throws DeviceEventRepository.OperationException {
        SQLiteDatabase database = null;
        try {
            try {
                database = databaseFactory.getWritableDatabase();
            } catch (Exception ex) {
                throw DeviceEventRepository
                    .OperationException.wrap(ex);
            }
            try {
                // With no where clause every row of the table is deleted.
                database.delete(databaseFactory.table(), null, null);
            } catch (Exception ex) {
                throw DeviceEventRepository
                    .OperationException.wrap(ex);
            }
        } finally {
            close(database);
        }
    }

    /**
     * Closes the factory rather than one handle; errors are logged and not thrown.
     */
    public void close() {
        try {
            databaseFactory.close();
        } catch (Exception ex) {
            Log.w(LOG_TAG, "Error closing database.", ex);
        }
    }

    // Deletes the oldest entries until the table is below MAX_ENTRIES.
    private void clearOldEntries(
            SQLiteDatabase database) {
        Cursor cursor = null;
        try {
            long entries = DatabaseUtils.queryNumEntries(
                    database,
                    databaseFactory.table());
            // Under the cap the method returns without querying.
            if (entries < MAX_ENTRIES) {
                return;
            }
            cursor = database.query(
                    databaseFactory.table(),
                    new String[]{
                            "_id"
                    },
                    null,
                    null,
                    null,
                    null,
                    "date ASC");
            // Deletes rows by id from the oldest date onward, counting down until the count is
            // below MAX_ENTRIES or the cursor is exhausted; for example 1002 rows lose their 3
            // oldest and leave 999.
            for (cursor.moveToFirst(); entries >= MAX_ENTRIES && !cursor.isAfterLast(); entries--) {
                database.delete(
                        databaseFactory.table(),
                        "_id=?",
                        new String[] { String.valueOf(cursor.getInt(0)) });
                cursor.moveToNext();
            }
        } finally {
            close(cursor);
        }
    }

    /**
     * Skips a null handle left by a failed open; close errors are only logged.
     */
    private void close(
            SQLiteDatabase database) {
        if (database == null) {
            return;
        }
        try {
            database.close();
        } catch (Exception ex) {
            Log.w(LOG_TAG, "Error closing database.", ex);
        }
    }

    /**
     * Skips a null cursor left by a failed query; close errors are logged so they cannot replace
     * an exception already being thrown.
     */
    private void close(
            Cursor cursor) {
        if (cursor == null) {
            return;
        }
        try {
            cursor.close();
        } catch (Exception ex) {
            Log.w(LOG_TAG, "Error closing cursor.", ex);
        }
    }

}
