// Stand-in for Google Play services location, which no registry here serves: the members this
// project calls, with the same package and call shapes. It keeps the registrations, nothing more:
// the device's monitoring is not rebuilt, and whoever plays the device fires a registration's intent.
package com.google.android.gms.location;

import android.app.PendingIntent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's geofence registrations: request id to the intent it sends on a transition.
 */
public class GeofencingClient {
    private final Map<String, PendingIntent> registrations = new HashMap<String, PendingIntent>();

    /**
     * Returns no Task, unlike Play services, and stores without any permission check.
     */
    public synchronized void addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence geofence : request.geofences) {
            registrations.put(geofence.getRequestId(), pendingIntent);
        }
    }

    public synchronized void removeGeofences(List<String> requestIds) {
        for (String requestId : requestIds) {
            registrations.remove(requestId);
        }
    }

    /**
     * The intent registered for the geofence, null when none: what the device sends on its transitions.
     */
    public synchronized PendingIntent getPendingIntent(String requestId) {
        return registrations.get(requestId);
    }
}
