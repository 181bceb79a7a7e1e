/*
 * Converts between backup sync rows and BackupSync objects. syncFor reads columns by position
 * (date, measurements, errorMessage), so the cursor must be queried with those columns in that
 * order, while contentFor writes the same fields under their column names.
 */
package com.pririvex.radex.domain;

import android.content.ContentValues;
import android.database.Cursor;

public class SqlBackupSyncFactory {

    public static BackupSync syncFor(
            Cursor cursor)
            throws Exception {
        long date = cursor.getLong(0);
        int measurements = cursor.getInt(1);
        String errorMessage = cursor.getString(2);
        return new BackupSync(date, measurements, errorMessage);
    }

    public static ContentValues contentFor(
            BackupSync backupSync) {
        ContentValues values = new ContentValues();
        values.put("date", backupSync.date);
        values.put("measurements", backupSync.measurements);
        values.put("errorMessage", backupSync.errorMessage);
        return values;
    }

    private SqlBackupSyncFactory() { }

}
