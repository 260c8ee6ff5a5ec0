/*
 * Fronts the library for the app: geofence calls store each region through GeofenceDAO and then
 * register it with the Play Services geofencing client, whose transitions arrive at
 * GeofenceBroadcastReceiver. Pace and stop only write flags into TSConfig. sync reads every stored
 * location from LocationDAO, POSTs them with TSConfig's url and params, and deletes what it sent.
 * Network work runs on one static single-thread executor that TSLog.uploadLog also uses, so syncs
 * and log uploads run in submission order and never at the same time. Commands call their
 * TSCallback on the caller's thread, while sync calls its TSSyncCallback on the executor thread.
 */
package com.dorbefen.locationmanager.adapter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofenceBroadcastReceiver;
import com.dorbefen.locationmanager.logger.TSLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's entry point: geofences, pace, stop, log and sync.
 */
public class BackgroundGeolocation {
    /** Commands, uploads and syncs run here, one at a time. */
    private static final ExecutorService threadPool = Executors.newSingleThreadExecutor();

    private final Context context;

    /**
     * Each call wraps the application context in a new instance; instances hold no other state, so
     * any two are interchangeable.
     */
    public static BackgroundGeolocation getInstance(Context context) {
        return new BackgroundGeolocation(context.getApplicationContext());
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    /**
     * Exposed so TSLog.uploadLog queues its upload on the same single thread as sync.
     */
    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    public static LocationDAO getLocationDAO(Context context) {
        return LocationDAO.getInstance(context);
    }

    public void addGeofence(TSGeofence geofence) {
        register(Collections.singletonList(geofence));
    }

    /**
     * onSuccess fires once register has handed the request to the geofencing client, without
     * waiting on the Task the client returns; an exception thrown by register skips the callback.
     */
    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        register(geofences);
        callback.onSuccess();
    }

    // Stores the geofences and has the device watch them, reporting to GeofenceBroadcastReceiver.
    private void register(List<TSGeofence> geofences) {
        // Each geofence is stored before the device request is built, so the store already holds
        // it while the registration is pending.
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        List<Geofence> requested = new ArrayList<Geofence>();
        for (TSGeofence geofence : geofences) {
            dao.persist(geofence);
            // Transition bits are OR'd from the three flags: entry plus exit gives ENTER (1) |
            // EXIT (2) = 3, and dwell adds 4.
            int transitions = (geofence.getNotifyOnEntry() ? Geofence.GEOFENCE_TRANSITION_ENTER : 0)
                    | (geofence.getNotifyOnExit() ? Geofence.GEOFENCE_TRANSITION_EXIT : 0)
                    | (geofence.getNotifyOnDwell() ? Geofence.GEOFENCE_TRANSITION_DWELL : 0);
            // The request id is the identifier, the same key GeofenceDAO uses as primary key and
            // removeGeofences passes to the client.
            requested.add(new Geofence.Builder()
                    .setRequestId(geofence.getIdentifier())
                    .setCircularRegion(geofence.getLatitude(), geofence.getLongitude(), geofence.getRadius())
                    .setTransitionTypes(transitions)
                    .setLoiteringDelay(geofence.getLoiteringDelay())
                    .build());
        }
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
        // all geofences report to one receiver; FLAG_MUTABLE lets Play Services fill in the
        // transition details that GeofencingEvent.fromIntent reads.
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        LocationServices.getGeofencingClient(context).addGeofences(
                new GeofencingRequest.Builder().addGeofences(requested).build(), pendingIntent);
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        // A missing identifier fails here without touching the store or the device.
        if (GeofenceDAO.getInstance(context).find(identifier) == null) {
            callback.onFailure("Geofence not found: " + identifier);
            return;
        }
        removeGeofences(Collections.singletonList(identifier), callback);
    }

    /**
     * Drops these geofences from the store and the device; an empty list drops all.
     */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // Empty means all: the list is replaced with every stored identifier, so the device
        // removal below covers exactly what was stored.
        if (identifiers.isEmpty()) {
            identifiers = dao.getIdentifiers();
        }
        for (String identifier : identifiers) {
            // Deleting an identifier that isn't stored deletes nothing, so unknown or repeated ids
            // don't fail.
            dao.destroy(identifier);
        }
        LocationServices.getGeofencingClient(context).removeGeofences(identifiers);
        callback.onSuccess();
    }

    /**
     * Only records the flag; TSLocation objects created afterwards copy it as is_moving.
     */
    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig.getInstance(context).setIsMoving(isMoving);
        callback.onSuccess();
    }

    /**
     * Only clears the enabled flag; registered geofences and stored locations stay as they are.
     */
    public void stop(TSCallback callback) {
        TSConfig.getInstance(context).setEnabled(false);
        callback.onSuccess();
    }

    /**
     * Clears the in-memory entries TSLog keeps for uploadLog; android.util.Log output is
     * unaffected.
     */
    public void destroyLog(TSCallback callback) {
        TSLog.destroyLog();
        callback.onSuccess();
    }

    /**
     * POSTs the stored locations, with the config's params, to the config's url; on success deletes them.
     */
    public void sync(final TSSyncCallback callback) {
        // Runs on the shared executor, so the callback is invoked on that thread, not the
        // caller's.
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                LocationDAO dao = getLocationDAO(context);
                TSConfig config = TSConfig.getInstance(context);
                // Records are read once; rows inserted during the upload are not in this list and
                // survive the delete below, which goes by id.
                List<LocationModel> records = dao.all();
                try {
                    // Round-tripping through a string copies the params, so adding location below
                    // doesn't write into the object TSConfig holds. Example: params {"user":"a"}
                    // with two records gives {"user":"a","location":[{...},{...}]}; a location key
                    // already in params is overwritten.
                    JSONObject body = new JSONObject(config.getParams().toString());
                    JSONArray locations = new JSONArray();
                    for (LocationModel record : records) {
                        locations.put(record.json);
                    }
                    body.put("location", locations);
                    // The delete follows the POST, so an upload that fails keeps every record for
                    // the next sync. With no records an empty array is still posted. An empty url
                    // makes new URL throw MalformedURLException, which is an IOException and so
                    // reaches onFailure.
                    post(config.getUrl(), body.toString());
                    dao.destroy(records);
                    callback.onSuccess(records);
                } catch (IOException | JSONException e) {
                    TSLog.logger.error(TSLog.error(e.toString()));
                    callback.onFailure(e.toString());
                }
            }
        });
    }

    /**
     * POSTs the JSON body to url; throws with the reason unless the answer is 2xx.
     */
    public static void post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The finally disconnects even when writing the body or checking the status throws.
        try {
            connection.setRequestMethod("POST");
            // setDoOutput must be set before getOutputStream for the request to carry a body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The stream is closed before the status is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Only 200 to 299 pass: 204 returns normally, while 404 throws "HTTP 404" followed by
            // the server's reason phrase.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
        } finally {
            connection.disconnect();
        }
    }
}
