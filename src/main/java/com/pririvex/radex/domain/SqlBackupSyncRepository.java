/*
 * Each public method takes a database from BackupSyncDatabaseFactory, runs one query, insert or
 * delete, and closes the cursor and database in finally. Rows are mapped by SqlBackupSyncFactory,
 * and the column list of each query must match its positional reads. store trims the oldest rows
 * before inserting, and failures are rethrown through OperationException.wrap. close() closes the
 * factory itself.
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
 * SQLite store of backup sync records, capped at MAX_ENTRIES rows. Each operation opens and closes
 * the helper's one shared database handle, so operations from different threads run one at a time.
 */
public class SqlBackupSyncRepository implements BackupSyncRepository {

    private static final String LOG_TAG = "SqlBackupSyncRepository";

    private static final String TABLE = "backup_sync";

    /**
     * Because store trims to 999 rows before inserting, the table holds at most 1000 rows after a
     * store made through this class.
     */
    private static final int MAX_ENTRIES = 1000;

    private final BackupSyncDatabaseFactory databaseFactory;

    /**
     * The constructor is private, so repositories are created here with the fixed table name.
     */
    public static SqlBackupSyncRepository repositoryFor(
            Context context) {
        return new SqlBackupSyncRepository(context, TABLE);
    }

    private SqlBackupSyncRepository(
            Context context,
            String tableName) {
        this.databaseFactory = new BackupSyncDatabaseFactory(context, tableName);
    }

    /**
     * Returns the newest row by date; on an empty table moveToFirst leaves no current row, so the
     * cursor read in syncFor throws and the call ends in OperationException.
     */
    @Override
    public synchronized BackupSync lastSync()
            throws BackupSyncRepository.OperationException {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = databaseFactory.getReadableDatabase();
            // The column order here must match the positional reads in
            // SqlBackupSyncFactory.syncFor.
            cursor = database.query(
                databaseFactory.table(),
                new String[] {
                    "date",
                    "measurements",
                    "errorMessage"
                },
                null,
                null,
                null,
                null,
                "date DESC");
            cursor.moveToFirst();
            return SqlBackupSyncFactory.syncFor(cursor);
        } catch (Exception ex) {
            throw BackupSyncRepository.OperationException
                .wrap(ex);
        } finally {
            // The cursor is closed before its database; either may still be null if opening or the
            // query failed.
            close(cursor);
            close(database);
        }
    }

    /**
     * Returns all rows newest first, or an empty list when the table is empty; a row that fails to
     * map aborts the whole call.
     */
    @Override
    public synchronized List<BackupSync> syncs()
            throws BackupSyncRepository.OperationException {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = databaseFactory.getReadableDatabase();
            cursor = database.query(
                databaseFactory.table(),
                new String[] {
                    "date",
                    "measurements",
                    "errorMessage"
                },
                null,
                null,
                null,
                null,
                "date DESC");
            List<BackupSync> syncs =
                new LinkedList<BackupSync>();
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                syncs.add(SqlBackupSyncFactory.syncFor(cursor));
            }
            return syncs;
        } catch (Exception ex) {
            throw BackupSyncRepository.OperationException
                .wrap(ex);
        } finally {
            close(cursor);
            close(database);
        }
    }

    @Override
    public synchronized void store(
            BackupSync backupSync)
            throws BackupSyncRepository.OperationException {
        SQLiteDatabase database = null;
        try {
            try {
                // Opening the database is kept in its own try, so the finally block has a handle
                // to close only when opening succeeded.
                database = databaseFactory.getWritableDatabase();
            } catch (Exception ex) {
                throw BackupSyncRepository.OperationException
                    .wrap(ex);
            }
            try {
                // Trimming runs before the insert so the new row never takes the count above
                // MAX_ENTRIES.
                clearOldEntries(database);
                ContentValues values =
                    SqlBackupSyncFactory.contentFor(backupSync);
                database.insert(databaseFactory.table(), null, values);
            } catch (Exception ex) {
                throw BackupSyncRepository.OperationException
                    .wrap(ex);
            }
        } finally {
            close(database);
        }
    }

    @Override
    public synchronized void clear()
            throws BackupSyncRepository.OperationException {
        SQLiteDatabase database = null;
        try {
            try {
                database = databaseFactory.getWritableDatabase();
            } catch (Exception ex) {
                throw BackupSyncRepository.OperationException
                    .wrap(ex);
            }
            try {
                // A null where clause deletes every row of the table.
                database.delete(databaseFactory.table(), null, null);
            } catch (Exception ex) {
                throw BackupSyncRepository.OperationException
                    .wrap(ex);
            }
        } finally {
            close(database);
        }
    }

    /**
     * Closes the factory itself rather than a single handle; failures are only logged.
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
            // Below the cap nothing is queried or deleted.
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
            // Walks rows oldest first, deleting one per step until the count falls below
            // MAX_ENTRIES or the rows run out; with 1000 rows one row is deleted and the count
            // becomes 999.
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
     * A null handle means opening failed, so there is nothing to close; errors on close are
     * logged, not thrown.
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
     * A null cursor means the query never ran; close errors are logged and swallowed so they
     * cannot hide an earlier exception.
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
