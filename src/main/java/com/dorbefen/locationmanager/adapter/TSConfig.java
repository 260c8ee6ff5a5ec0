/*
 * Holds the library's settings and state in one JSONObject that is loaded from SharedPreferences
 * on construction and written back whole after each change. One instance is cached per application
 * context. Getters read with a default, so a missing key or a value that can't be coerced gives
 * the default; for example, a config without trackingMode returns 1. Setters and
 * updateWithJSONObject change the in-memory object and then save. Reads and writes are
 * synchronized on the instance.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's configuration and state, one per app, kept in SharedPreferences as JSON.
 */
public class TSConfig {
    private static final String PREFS_NAME = "TSConfig";
    private static final String PREFS_KEY = "config";

    /**
     * persistMode values read by shouldPersist; any other value, such as 0, keeps nothing.
     */
    public static final int PERSIST_MODE_ALL = 2;
    public static final int PERSIST_MODE_LOCATION = 1;
    public static final int PERSIST_MODE_GEOFENCE = -1;

    private static TSConfig instance;

    private final Context context;
    private final JSONObject config;

    public static synchronized TSConfig getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Compared by reference, so a different application context gets a fresh instance that
        // rereads the preferences.
        if (instance == null || instance.context != application) {
            instance = new TSConfig(application);
        }
        return instance;
    }

    private TSConfig(Context context) {
        this.context = context;
        JSONObject saved;
        try {
            // A missing key parses "{}", giving an empty config so every getter returns its
            // default; unparseable stored JSON is logged and also starts empty.
            saved = new JSONObject(getPreferences().getString(PREFS_KEY, "{}"));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            saved = new JSONObject();
        }
        this.config = saved;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Unsynchronized; callers hold the lock. org.json throws here when it rejects the value, such
     * as a NaN number, and the key then keeps its old value.
     */
    private void put(String key, Object value) {
        try {
            config.put(key, value);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
    }

    private void save() {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        getPreferences().edit().putString(PREFS_KEY, config.toString()).apply();
    }

    /**
     * Each setter saves the whole config, so several changes cost one save when they go through
     * updateWithJSONObject.
     */
    private synchronized void set(String key, Object value) {
        put(key, value);
        save();
    }

    /**
     * Merges the given keys into the config and saves it once.
     */
    public synchronized void updateWithJSONObject(JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Values are copied over one by one; keys absent from json keep their current values,
            // and nothing is removed.
            put(key, json.opt(key));
        }
        save();
    }

    public synchronized Boolean getIsMoving() {
        return config.optBoolean("isMoving", false);
    }

    public void setIsMoving(boolean isMoving) {
        set("isMoving", isMoving);
    }

    public synchronized Boolean getEnabled() {
        return config.optBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        set("enabled", enabled);
    }

    /**
     * 1: locations, 0: geofences only.
     */
    public synchronized Integer getTrackingMode() {
        return config.optInt("trackingMode", 1);
    }

    public void setTrackingMode(int trackingMode) {
        set("trackingMode", trackingMode);
    }

    public synchronized Float getOdometer() {
        // Stored as a double and narrowed to float, so a missing odometer reads 0.0.
        return (float) config.optDouble("odometer", 0);
    }

    /**
     * -1: no limit.
     */
    public synchronized Integer getMaxRecordsToPersist() {
        return config.optInt("maxRecordsToPersist", -1);
    }

    public synchronized Integer getMaxDaysToPersist() {
        return config.optInt("maxDaysToPersist", 1);
    }

    public synchronized Boolean getPersist() {
        return config.optBoolean("persist", true);
    }

    public synchronized Boolean getAutoSync() {
        return config.optBoolean("autoSync", true);
    }

    public synchronized String getUrl() {
        return config.optString("url", "");
    }

    public synchronized JSONObject getParams() {
        // Returns the object held inside the config when present, so changing it alters the live
        // config without saving; sync copies it before adding keys.
        JSONObject params = config.optJSONObject("params");
        return params == null ? new JSONObject() : params;
    }

    /**
     * Whether the config's persistMode keeps this record: 2 all, 1 plain locations, -1 geofence records, 0 none.
     */
    public synchronized boolean shouldPersist(TSLocation location) {
        // A location carries a geofence only after a GeofenceEvent attached one. Example: mode 1
        // keeps a plain fix and drops a geofence transition; mode -1 does the reverse.
        boolean isGeofence = location.getGeofence() != null;
        switch (config.optInt("persistMode", PERSIST_MODE_ALL)) {
            case PERSIST_MODE_ALL:
                return true;
            case PERSIST_MODE_LOCATION:
                return !isGeofence;
            case PERSIST_MODE_GEOFENCE:
                return isGeofence;
            default:
                return false;
        }
    }

    /**
     * The plugin registered for the event, 0 when none.
     */
    public synchronized int getPluginForEvent(String event) {
        JSONObject plugins = config.optJSONObject("plugins");
        return plugins == null ? 0 : plugins.optInt(event, 0);
    }

    public synchronized void setPluginForEvent(int plugin, String event) {
        // Changes the stored plugins object in place, or starts a new one on the first
        // registration, and set then saves the whole config. Example: setPluginForEvent(3,
        // "location") stores {"location":3}, after which getPluginForEvent("location") returns 3.
        JSONObject plugins = config.optJSONObject("plugins");
        if (plugins == null) {
            plugins = new JSONObject();
        }
        try {
            plugins.put(event, plugin);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        set("plugins", plugins);
    }
}
