/*
 * SQLite helper for device events; the database file is named after the table, so table "x" is
 * stored in "x.db". onCreate creates the table with date, deviceName, eventType and message
 * columns, matching the fields of DeviceEvent. onUpgrade drops that table and creates it again,
 * discarding every stored event. The table name is formatted straight into the SQL text.
 */
package com.pririvex.radex.domain;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DeviceEventDatabaseFactory extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which
     * deletes all stored device events.
     */
    private static final int VERSION = 1;
    private static final String NAME_TEMPLATE = "%s.db";
    private static final String TABLE_DDL_TEMPLATE = "CREATE TABLE %s (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, date INTEGER, deviceName TEXT, eventType TEXT, message TEXT)";
    private static final String DROP_TABLE_TEMPLATE = "DROP TABLE IF EXISTS %s";

    private final String table;

    public DeviceEventDatabaseFactory(Context context, String table) {
        super(context, String.format(NAME_TEMPLATE, table), null, VERSION);
        this.table = table;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(String.format(TABLE_DDL_TEMPLATE, table));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(String.format(DROP_TABLE_TEMPLATE, table));
        onCreate(db);
    }

    public String table() {
        return table;
    }
}
