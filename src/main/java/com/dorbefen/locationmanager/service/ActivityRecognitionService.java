package com.dorbefen.locationmanager.service;

/**
 * The device's motion activity. The device's activity recognition is not rebuilt here, so none is
 * recorded and the activity stays "unknown".
 */
public class ActivityRecognitionService {
    /**
     * Final, so every TSLocation that TrackingService builds carries this same activity.
     */
    private static final String activity = "unknown";

    /**
     * The last motion activity recorded.
     */
    public static String getLastActivity() {
        return activity;
    }
}
