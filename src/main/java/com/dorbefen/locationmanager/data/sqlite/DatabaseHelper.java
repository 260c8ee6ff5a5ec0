/*
 * Opens the SQLite file that holds two tables: geofences keyed by identifier, and locations keyed
 * by an autoincrementing id with each fix kept as JSON text. One helper is cached per application
 * context and shared by GeofenceDAO and LocationDAO, so both use the same database.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's database, one per app: its geofences and its stored locations.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "locationmanager.db";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper instance;

    private final Context context;

    static synchronized DatabaseHelper getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Compared by reference; a different application context replaces the cached helper.
        if (instance == null || instance.context != application) {
            instance = new DatabaseHelper(application);
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Booleans go in INTEGER columns as 0 or 1 and extras as JSON text, matching what
        // GeofenceDAO writes and reads back.
        db.execSQL("CREATE TABLE geofences (identifier TEXT PRIMARY KEY, latitude REAL, longitude REAL, radius REAL, "
                + "notifyOnEntry INTEGER, notifyOnExit INTEGER, notifyOnDwell INTEGER, loiteringDelay INTEGER, extras TEXT)");
        db.execSQL("CREATE TABLE locations (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
