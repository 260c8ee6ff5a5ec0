/*
 * Turns a Play Services transition into data on a TSLocation. The constructor maps the transition
 * code to ENTER, EXIT, DWELL or UNKNOWN and attaches the identifier, action and extras to the
 * given location, which the caller gets back through getLocation.
 */
package com.dorbefen.locationmanager.event;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A geofence transition: the location it happened at, with the geofence and action attached.
 */
public class GeofenceEvent {
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.location = location;
        String action;
        // Any code outside the three transitions, such as -1 from an event that carries an error,
        // becomes UNKNOWN.
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = "ENTER";
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = "EXIT";
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                action = "DWELL";
                break;
            default:
                action = "UNKNOWN";
        }
        try {
            // Mutates the passed location, so TSConfig.shouldPersist and toJson then treat it as a
            // geofence record.
            location.setGeofence(new JSONObject()
                    .put("identifier", geofence.getIdentifier())
                    .put("action", action)
                    .put("extras", geofence.getExtras()));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
    }

    public TSLocation getLocation() {
        return location;
    }
}
