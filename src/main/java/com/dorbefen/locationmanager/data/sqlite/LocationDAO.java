/*
 * Stores each TSLocation as its toJson text in the locations table and reads the rows back as
 * LocationModel objects, oldest first by id, for BackgroundGeolocation.sync. sync then deletes
 * exactly the rows it uploaded.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored locations, oldest first, kept until they are synced.
 */
public class LocationDAO {
    private static final String TABLE = "locations";

    private final DatabaseHelper helper;

    public static LocationDAO getInstance(Context context) {
        return new LocationDAO(DatabaseHelper.getInstance(context));
    }

    private LocationDAO(DatabaseHelper helper) {
        this.helper = helper;
    }

    /**
     * True when the location is stored.
     */
    public boolean persist(TSLocation location) {
        ContentValues values = new ContentValues();
        values.put("json", location.toJson().toString());
        // insert returns -1 on failure instead of throwing, and that becomes false.
        return helper.getWritableDatabase().insert(TABLE, null, values) != -1;
    }

    public List<LocationModel> all() {
        List<LocationModel> records = new ArrayList<LocationModel>();
        // Ascending autoincrement ids give insertion order, so the upload lists fixes in the order
        // they were stored.
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] {"id", "json"}, null, null, null, null, "id ASC");
        try {
            while (cursor.moveToNext()) {
                records.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(1))));
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        } finally {
            cursor.close();
        }
        return records;
    }

    public void destroy(List<LocationModel> records) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // One transaction makes the deletes commit together or not at all; an empty list commits
        // nothing.
        db.beginTransaction();
        try {
            for (LocationModel record : records) {
                // Deletes by id, so rows stored since the list was read are kept.
                db.delete(TABLE, "id = ?", new String[] {String.valueOf(record.id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
