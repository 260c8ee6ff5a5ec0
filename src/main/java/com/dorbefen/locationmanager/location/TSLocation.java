/*
 * Wraps a platform Location with a random uuid, the activity and provider given, and the isMoving
 * and odometer values read from TSConfig at construction, so later config changes don't alter it.
 * toJson flattens this into the record that LocationDAO stores and sync uploads, with coordinates
 * under coords and any geofence that a GeofenceEvent attached.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location fix with the state of the library when it was taken.
 */
public class TSLocation {
    /**
     * One uuid per instance, so repeated toJson calls give the same uuid.
     */
    private final String uuid = UUID.randomUUID().toString();
    private final Location location;
    private final String activity;
    private final String provider;
    private final boolean isMoving;
    private final float odometer;
    private JSONObject geofence;

    public TSLocation(Context context, Location location, String activity) {
        this(context, location, activity, null);
    }

    public TSLocation(Context context, Location location, String activity, String provider) {
        TSConfig config = TSConfig.getInstance(context);
        this.location = location;
        this.activity = activity;
        this.provider = provider;
        // A snapshot: a changePace after construction isn't reflected in this fix.
        this.isMoving = config.getIsMoving();
        this.odometer = config.getOdometer();
    }

    /**
     * The geofence that a GeofenceEvent attached: identifier, action and extras; null when none.
     */
    public JSONObject getGeofence() {
        return geofence;
    }

    public void setGeofence(JSONObject geofence) {
        this.geofence = geofence;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONObject coords = new JSONObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            coords.put("speed", location.getSpeed());
            // The platform bearing is reported as heading.
            coords.put("heading", location.getBearing());
            coords.put("altitude", location.getAltitude());
            json.put("uuid", uuid);
            json.put("timestamp", location.getTime());
            json.put("is_moving", isMoving);
            json.put("odometer", odometer);
            json.put("coords", coords);
            // A null activity yields an empty activity object, because put drops a null value.
            json.put("activity", new JSONObject().put("type", activity));
            // org.json's put with a null value removes the key, so a null provider, or no attached
            // geofence, leaves that key out of the JSON.
            json.put("provider", provider);
            json.put("geofence", geofence);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return json;
    }
}
