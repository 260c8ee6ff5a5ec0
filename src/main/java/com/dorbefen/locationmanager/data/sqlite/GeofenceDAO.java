/*
 * Maps TSGeofence objects to rows of the geofences table and back. persist writes every field,
 * with booleans as 0 or 1 and extras as JSON text; find rebuilds a TSGeofence from those columns
 * and parses the text back into JSON. getIdentifiers and destroy serve the removal calls in
 * BackgroundGeolocation. Each instance only wraps the shared DatabaseHelper.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored geofences.
 */
public class GeofenceDAO {
    private static final String TABLE = "geofences";

    private final DatabaseHelper helper;

    public static GeofenceDAO getInstance(Context context) {
        return new GeofenceDAO(DatabaseHelper.getInstance(context));
    }

    private GeofenceDAO(DatabaseHelper helper) {
        this.helper = helper;
    }

    /**
     * Stores the geofence, in place of any with its identifier.
     */
    public void persist(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("latitude", geofence.getLatitude());
        values.put("longitude", geofence.getLongitude());
        values.put("radius", geofence.getRadius());
        values.put("notifyOnEntry", geofence.getNotifyOnEntry());
        values.put("notifyOnExit", geofence.getNotifyOnExit());
        values.put("notifyOnDwell", geofence.getNotifyOnDwell());
        values.put("loiteringDelay", geofence.getLoiteringDelay());
        // getExtras must not be null; the builder defaults it to an empty object.
        values.put("extras", geofence.getExtras().toString());
        // Identifier is the primary key, so this conflict strategy deletes the old row and inserts
        // the new one, resetting every column.
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The stored geofence with this identifier, null when absent.
     */
    public TSGeofence find(String identifier) {
        // Binding the identifier as an argument keeps it a literal; at most one row matches
        // because identifier is the primary key.
        Cursor cursor = helper.getReadableDatabase().query(TABLE, null, "identifier = ?", new String[] {identifier}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Columns are looked up by name, so what must match is the constructor's argument
            // order, not the table's column order; any nonzero integer reads as true.
            return new TSGeofence(
                    cursor.getString(cursor.getColumnIndexOrThrow("identifier")),
                    cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                    cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                    cursor.getFloat(cursor.getColumnIndexOrThrow("radius")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("notifyOnEntry")) != 0,
                    cursor.getInt(cursor.getColumnIndexOrThrow("notifyOnExit")) != 0,
                    cursor.getInt(cursor.getColumnIndexOrThrow("notifyOnDwell")) != 0,
                    cursor.getInt(cursor.getColumnIndexOrThrow("loiteringDelay")),
                    new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("extras"))));
        } catch (JSONException e) {
            // Stored extras that aren't valid JSON are logged, and the geofence is reported as
            // absent.
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            return null;
        } finally {
            // Runs on every path, including the early null return.
            cursor.close();
        }
    }

    public List<String> getIdentifiers() {
        List<String> identifiers = new ArrayList<String>();
        // No order is requested, so identifiers come back in whatever order SQLite returns.
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] {"identifier"}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                identifiers.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return identifiers;
    }

    public void destroy(String identifier) {
        // Removes the row if present; an unknown identifier deletes nothing and raises no error.
        helper.getWritableDatabase().delete(TABLE, "identifier = ?", new String[] {identifier});
    }
}
