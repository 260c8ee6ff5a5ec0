package com.dorbefen.locationmanager.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.function.Consumer;

/**
 * Starts tracking and takes the current position.
 */
public class TrackingService {
    /** No location provider is enabled. */
    public static final int LOCATION_ERROR_UNAVAILABLE = 1;
    /** The provider gave no fix. */
    public static final int LOCATION_ERROR_TIMEOUT = 408;

    /**
     * Switches tracking to the mode (1 locations, 0 geofences only) and takes the current position.
     */
    public static void changeTrackingMode(Context context, int trackingMode, TSLocationCallback callback) {
        // The mode is saved before start runs, so it stands even when no fix or an error follows.
        TSConfig.getInstance(context).setTrackingMode(trackingMode);
        start(context, callback);
    }

    /**
     * Starts tracking in the configured mode and takes the current position.
     */
    public static void start(final Context context, final TSLocationCallback callback) {
        // Enabled is stored before the provider check, so it stays set even when the callback then
        // gets an error.
        TSConfig.getInstance(context).setEnabled(true);
        final String provider = TSLocationManager.getInstance(context).getCurrentLocationProvider();
        if (provider == null) {
            TSLog.logger.warn(TSLog.warn("No location provider is enabled"));
            callback.onError(LOCATION_ERROR_UNAVAILABLE);
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With a null CancellationSignal the request cannot be cancelled; the main executor runs
        // the result on the main thread.
        locationManager.getCurrentLocation(provider, null, context.getMainExecutor(), new Consumer<Location>() {
            @Override
            public void accept(Location location) {
                // The platform hands back null when it finds no fix, and that is reported as the
                // timeout code 408.
                if (location == null) {
                    callback.onError(LOCATION_ERROR_TIMEOUT);
                } else {
                    // The provider name goes with the fix, so the location's JSON shows it, e.g.
                    // "gps".
                    callback.onLocation(new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), provider));
                }
            }
        });
    }
}
