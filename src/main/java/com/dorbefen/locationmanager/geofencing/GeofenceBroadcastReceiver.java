/*
 * Receives the broadcast that the geofencing PendingIntent fires and parses it into a
 * GeofencingEvent. It then starts a background task through BackgroundTaskManager and passes the
 * event and the task's id to a new GeofenceTransitionHandler.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;

/**
 * Takes the device's geofence transitions and hands each to a GeofenceTransitionHandler.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        new GeofenceTransitionHandler(context, event, taskId);
    }
}
