package com.almeren.client.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The agent's SQLite database. Each call names its table by the table's content Uri.
 */
class DatabaseAdapter {

    private static final String SCHEMA = "com.almeren.client.android";
    private static final String PREFIX = "placed_";

    static final SensorDataTable SENSORS = new SensorDataTable(SCHEMA, PREFIX);
    static final LocationTable LOCATIONS = new LocationTable(SCHEMA, PREFIX);
    static final EventTable EVENTS = new EventTable(SCHEMA, PREFIX);
    static final TableDescriptor METADATA = new TableDescriptor(SCHEMA, PREFIX, "metadata");

    /**
     * Version 2 added the location source column.
     */
    private static final int DATABASE_VERSION = 2;

    private final Helper helper;
    private SQLiteDatabase database;

    DatabaseAdapter(Context context) {
        helper = new Helper(context);
    }

    /**
     * Throws IllegalStateException when the database can't be opened.
     */
    void open() {
        try {
            // getWritableDatabase may create or upgrade the file here, which runs onCreate or
            // onUpgrade.
            database = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            throw new IllegalStateException(e);
        }
    }

    boolean isOpen() {
        return database != null && database.isOpen();
    }

    void close() {
        // Closing the helper closes the database it handed out. Clearing the field makes isOpen
        // report false.
        helper.close();
        database = null;
    }

    long insert(Uri uri, ContentValues values) {
        return database.insertOrThrow(tableOf(uri), null, values);
    }

    int bulkInsert(Uri uri, ContentValues[] values) {
        // Any insertOrThrow failure skips setTransactionSuccessful, so endTransaction rolls back
        // every row of the batch.
        database.beginTransaction();
        try {
            for (ContentValues row : values) {
                database.insertOrThrow(tableOf(uri), null, row);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // The count is the array length; when an insert fails, the exception propagates instead.
        return values.length;
    }

    int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return database.update(tableOf(uri), values, selection, selectionArgs);
    }

    int delete(Uri uri, String selection, String[] selectionArgs) {
        return database.delete(tableOf(uri), selection, selectionArgs);
    }

    Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.query(tableOf(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    private static String tableOf(Uri uri) {
        // The table name is the Uri's last path segment, so every content Uri must end with its
        // table name.
        return uri.getLastPathSegment();
    }

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, "placed_agent.db", null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SENSORS.createTableSql());
            db.execSQL(LOCATIONS.createTableSql());
            db.execSQL(EVENTS.createTableSql());
            // The metadata table has no descriptor subclass, so its columns are spelled out here.
            db.execSQL(METADATA.createTable(METADATA.getTableName())
                    .column(METADATA.getIdColumn(), "INTEGER", "PRIMARY KEY", "AUTOINCREMENT")
                    .column("key", "STRING")
                    .column("value", "STRING")
                    .toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrades from version 1 add the source column. A later version bump needs its own
            // guarded step after this one.
            if (oldVersion < 2) {
                db.execSQL(LOCATIONS.addSourceSql());
            }
        }
    }
}
