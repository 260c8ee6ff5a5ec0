// Stand-in for Google Play services location, which no registry here serves: the members this
// project calls, with the same package and call shapes. The device's geofence monitoring is not rebuilt:
// whoever plays the device sends the transition intent with the extras named below.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * A geofence transition that the device reports in an intent.
 */
public class GeofencingEvent {
    /** int: GEOFENCE_TRANSITION_ENTER, _EXIT or _DWELL */
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    /** ArrayList of String: the request ids of the triggering geofences */
    public static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.EXTRA_REQUEST_IDS";
    /** Location: the triggering location */
    public static final String EXTRA_LOCATION = "com.google.android.gms.location.EXTRA_LOCATION";

    private final int transition;
    private final List<Geofence> triggeringGeofences = new ArrayList<Geofence>();
    private final Location triggeringLocation;

    private GeofencingEvent(Intent intent) {
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            for (String id : ids) {
                triggeringGeofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
        triggeringLocation = intent.getParcelableExtra(EXTRA_LOCATION, Location.class);
    }

    /**
     * A null intent throws here; Play services returns null for it.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
