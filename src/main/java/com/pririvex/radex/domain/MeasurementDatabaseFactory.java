/*
 * Opens an SQLite database of readings, where one name serves as both the file name "<name>.db"
 * and the table name. The table is created on first open with one column per `Measurement` field
 * plus an auto-increment `_id`. A schema version change drops and rebuilds the table.
 */
package com.pririvex.radex.domain;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MeasurementDatabaseFactory extends SQLiteOpenHelper {

    /**
     * Raising this number makes the platform call `onUpgrade` on existing databases, which throws
     * away every stored row.
     */
    private static final int VERSION = 1;
    private static final String DROP_TABLE_TEMPLATE = "DROP TABLE IF EXISTS %s";
    private static final String TABLE_DDL_TEMPLATE =
        "CREATE TABLE %s ("
            +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, "
            +
            "deviceId TEXT, "
            +
            "deviceName TEXT, "
            +
            "date INTEGER, "
            +
            "value INTEGER, "
            +
            "latitude REAL, "
            +
            "longitude REAL, "
            +
            "status TEXT"
            +
            ")";
    private static final String NAME_TEMPLATE = "%s.db";

    private final String table;

    /**
     * `name` goes unquoted into the SQL templates, so it must be a valid SQL identifier; for
     * example "local" gives the file local.db holding the table local.
     */
    public MeasurementDatabaseFactory(Context context, String name) {
        super(context, String.format(NAME_TEMPLATE, name), null, VERSION);
        this.table = name;
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL(String.format(TABLE_DDL_TEMPLATE, table));
    }

    /**
     * Drops and recreates the table whatever the old and new versions are, so no data survives an
     * upgrade.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int currentVersion, int newVersion) {
        db.execSQL(String.format(DROP_TABLE_TEMPLATE, table));
        onCreate(db);
    }

    public String table() {
        return table;
    }
}
