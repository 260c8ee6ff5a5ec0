package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

/**
 * Picks the platform location provider that the library uses.
 */
public class TSLocationManager {
    private final LocationManager locationManager;

    public static TSLocationManager getInstance(Context context) {
        // A new wrapper on each call.
        return new TSLocationManager(context);
    }

    private TSLocationManager(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The enabled provider in use, GPS before network; null when neither is enabled.
     */
    public String getCurrentLocationProvider() {
        // GPS is checked first, so network is chosen only while GPS is disabled.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                return provider;
            }
        }
        return null;
    }
}
