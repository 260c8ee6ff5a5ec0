/*
 * Handles one geofencing event from Google Play Services. It logs and sounds the transition, adds
 * odometer, motion and battery extras to the triggering location, and posts that location on the
 * EventBus. It then builds a GeofenceEvent and a stored location for each triggering geofence
 * found in GeofenceDAO. All of this runs inside the constructor. Each path through persistLocation
 * ends by scheduling stopTaskDelayed, either directly or from the sync callback, so the background
 * task taskId is released.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.plugin.PluginLoader;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceTransitionHandler {
    /**
     * Background task id; it is released by stopBackgroundTask once handling is done.
     */
    private int taskId;
    private Context context;

    /**
     * Prefix prepended to this class's debug log lines.
     */
    public static String tag = Application.eadG("");

    /**
     * Handling runs synchronously here, so once constructed the object has no further use.
     */
    public GeofenceTransitionHandler(Context context, GeofencingEvent event, int taskId) {
        this.taskId = taskId;
        this.context = context;
        handleGeofenceEvent(event);
    }

    /**
     * Posting to the main looper runs the stop on the main thread after delay milliseconds,
     * whatever thread the caller is on. Each call schedules its own separate stop.
     */
    private void stopTaskDelayed(long delay) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(tag + Application.eadG(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }

    /**
     * Keeps any extras the location already carries and creates a Bundle only when there are none.
     */
    private void attachLocationExtras(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.eadG(""), Application.eadG(""));
        extras.putFloat(Application.eadG(""), config.getOdometer());
        // Passing a null receiver returns the current sticky battery broadcast without registering
        // anything.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Application.eadG("")));
        if (batteryIntent != null) {
            float level = batteryIntent.getIntExtra(Application.eadG(""), -1);
            float scale = batteryIntent.getIntExtra(Application.eadG(""), -1);
            // Both values are floats, so the division is not truncated: level 45 with scale 100
            // stores 0.45, a fraction rather than a percent.
            float batteryPct = level / scale;
            extras.putFloat(Application.eadG(""), batteryPct);
            int status = batteryIntent.getIntExtra(Application.eadG(""), -1);
            // A full battery counts as charging as well.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            extras.putBoolean(Application.eadG(""), isCharging);
        }
        // The extras are set back on the location so a newly created Bundle is actually attached.
        location.setExtras(extras);
    }

    private void handleGeofenceEvent(GeofencingEvent event) {
        String message = Application.eadG("");
        String notice  = "";
        // There is no default branch, so an unrecognised transition leaves notice empty and
        // message at its initial value.
        switch(event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                notice = Application.eadG("");
                message = Application.eadG("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                notice = Application.eadG("");
                message = Application.eadG("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                notice = Application.eadG("");
                message = Application.eadG("");
                break;
        }

        TSMediaPlayer.getInstance().debug(context, notice);
        StringBuilder sb = new StringBuilder();
        sb.append(TSLog.header(Application.eadG("") + message));
        // Adds one log row per triggering geofence, showing its request id.
        for (Geofence geofence : event.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        sb.append(Application.eadG(""));
        TSLog.logger.info(sb.toString());

        // Attach extras to the triggering location.
        Location location = event.getTriggeringLocation();
        attachLocationExtras(location);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(context);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);

        // Attach current isMoving and odometer to event Location.
        Bundle extras = location.getExtras();

        // attachLocationExtras always sets a Bundle, so extras is non-null here. The odometer is
        // written again alongside isMoving.
        extras.putBoolean(Application.eadG(""), config.getIsMoving());
        extras.putFloat(Application.eadG(""), config.getOdometer());

        // Post the triggering location, then persist each triggered Geofence as its own TSLocation, each with the same triggeringLocation
        EventBus.getDefault().post(new TSLocation(
                context,
                location,
                ActivityRecognitionService.getLastActivity(),
                locationManager.getCurrentLocationProvider()
        ));

        // Becomes true once persistLocation has been called, because that call then takes over
        // scheduling the task stop.
        boolean persisting = false;
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // A maxRecordsToPersist of zero skips every geofence, so no GeofenceEvent is posted
            // and the task is stopped below.
            if (config.getMaxRecordsToPersist() != 0) {
                TSGeofence tsgeofence = geofenceDAO.find(geofence.getRequestId());
                // A request id with no stored geofence is logged and skipped, and it does not set
                // persisting.
                if (tsgeofence == null) {
                    TSLog.logger.error(Application.eadG("") + geofence.getRequestId());
                    continue;
                }
                // Unlike the location posted above, this one is built without the current location
                // provider.
                TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());
                GeofenceEvent geofenceEvent = new GeofenceEvent(event, tsgeofence, tsLocation);
                // With several matching geofences, persistLocation runs once per geofence and so
                // schedules several stops.
                persistLocation(geofenceEvent.getLocation());
                persisting = true;
                EventBus.getDefault().post(geofenceEvent);
            }
        }
        // persistLocation ends the task; with nothing to persist, end it here.
        if (!persisting) {
            stopTaskDelayed(1000L);
        }
    }

    private void persistLocation(TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);
        // When config rejects persisting this location, the task stop is scheduled and nothing is
        // stored.
        if (!config.shouldPersist(tsLocation)) {
            stopTaskDelayed(1000L);
            return;
        }
        // A PersistEvent subscriber takes over persisting.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            // If the plugin is inactive, the location is only warned about: it is neither posted
            // nor written to the local store.
            if (PluginLoader.getInstance().isActive(context)) {
                PersistEvent event = new PersistEvent(context, tsLocation, config.getParams());
                EventBus.getDefault().post(event);
            } else {
                TSLog.logger.warn(TSLog.warn(Application.eadG("")));
            }
        } else {
            // Local storage needs both a non-zero maxDaysToPersist and the persist flag. Otherwise
            // control falls through to the stop at the end.
            if (config.getMaxDaysToPersist() != 0 && config.getPersist()) {
                if (BackgroundGeolocation.getLocationDAO(context).persist(tsLocation)) {
                    if (config.getAutoSync()) {
                        // With autoSync on, the stop is scheduled from onSuccess or onFailure
                        // instead.
                        BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                            @Override
                            public void onSuccess(List<LocationModel> response) {
                                stopTaskDelayed(1000L);
                            }
                            @Override
                            public void onFailure(String message) {
                                stopTaskDelayed(1000L);
                            }
                        });
                        // Returning here keeps the stop at the end from also running before sync
                        // finishes.
                        return;
                    }
                } else {
                    // A failed write is logged, and control then reaches the common stop below.
                    TSLog.logger.error(TSLog.error(Application.eadG("") + tsLocation));
                }
            }
        }

        // This stop is reached after the plugin post, a plugin warning, a failed write, or a
        // successful write without autoSync.
        stopTaskDelayed(1000L);
    }

}
