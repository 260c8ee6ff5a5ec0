// Stand-in for Google Play services location, which no registry here serves: the members this
// project calls, with the same package and call shapes.
package com.google.android.gms.location;

import android.content.Context;

/**
 * The device's location services: one geofencing client for the device.
 */
public class LocationServices {
    private static final GeofencingClient geofencingClient = new GeofencingClient();

    /**
     * Ignores context and shares one client.
     */
    public static GeofencingClient getGeofencingClient(Context context) {
        return geofencingClient;
    }
}
