/*
 * Holds the location settings as static fields of SettingsManager, described by the PreferenceSpec
 * list, and keeps them in step with SharedPreferences. applySettings walks settingSpecs and
 * handles each writable key found in a JSON object: parseSetting coerces and clamps the value,
 * invokeSetter may pass it through a named static method, setFieldValue assigns the result to the
 * field named by the key, and writeSetting stages it on one editor that is applied at the end.
 * loadDefaults runs the same path with spec defaults, and buildSettingsJson reads stored entries
 * back through readSetting. validateSignature compares a digest built from the package name with a
 * manifest metadata value and reports a mismatch through showFailure to the log and EventBus. All
 * state is static and shared, and prefs must be set before any method that reads or edits it.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.control.LicenseChecker;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration manager for persisted settings.
 * Uses PreferenceSpec definitions to read, validate and store preferences.
 */
public class SettingsManager {
    // Encoded string constants
    public static final String STRING_CONSTANT_1 = Application.decode("");
    public static final String STRING_CONSTANT_2 = Application.decode("");
    public static final String STRING_CONSTANT_3 = Application.decode("");
    public static final String STRING_CONSTANT_4 = Application.decode("");
    public static final String STRING_CONSTANT_5 = Application.decode("");
    public static final String STRING_CONSTANT_6 = Application.decode("");
    public static final String STRING_CONSTANT_7 = Application.decode("");
    public static final String STRING_CONSTANT_8 = Application.decode("");

    private static final String PRIVATE_STRING_CONSTANT = Application.decode("");

    // Configured state
    private static boolean loaded = false;

    // Configuration storage
    private static SharedPreferences prefs;
    /**
     * Ordered specs that drive applySettings, loadDefaults and buildSettingsJson. Each key must
     * name both a preference entry and a static field of this class, because setFieldValue finds
     * the field by that key. Type codes used throughout: 0 String, 1 Integer, 2 Float, 3 Boolean,
     * 4 Long, 5 JSONObject stored as text, 6 JSONArray stored as text.
     */
    public static ArrayList<PreferenceSpec> settingSpecs = new ArrayList<>();
    /**
     * Keys seen in the JSON of the most recent applySettings call. The list is cleared at the
     * start of each call, and a key is added before its value is parsed, so a key whose parse
     * failed still appears.
     */
    public static ArrayList<String> loadedKeys = new ArrayList<>();
    /**
     * Written only through setReady; isStartedAndNotReady reads it together with isStarted.
     */
    private static boolean ready = false;
    /**
     * Set by markInitialized once validateSignature gets a message digest, before the comparison
     * result is known; ensureConfigured checks it.
     */
    private static boolean configLoaded = false;
    /**
     * Read by ensureConfigured: while false on a non-debuggable build, loadDefaults runs.
     */
    private static boolean registered = false;
    /**
     * Set by readApiKeyMetadata only when the manifest metadata entry is non-null.
     */
    private static boolean apiKeyFound = false;
    /**
     * When true, ensureConfigured runs validateSignature instead of the default-loading branch.
     */
    private static boolean hasSignature = false;
    /**
     * Cached from isDebuggable by validateSignature; when true, showFailure replaces both message
     * parts before logging and posting.
     */
    private static boolean isDebuggableApp = false;

    public static final Float DEFAULT_DISTANCE = 100.0F;

    // Limits and thresholds
    public static final float MAX_PERCENT = 100.0F;
    public static final int BATTERY_THRESHOLD = 75;
    public static final int STATE_ACTIVE = 1;
    public static final int DEFAULT_LOG_LEVEL = 5;
    public static final int DEFAULT_MAX_HISTORY = 3;
    public static final int MIN_MOTION_COUNT = 25;

    // Boxed defaults
    public static final Float DEFAULT_SPEED         = 10.0F;
    public static final Integer DEFAULT_RETRIES      = 60;
    public static final Float DEFAULT_MULTIPLIER    = 1.0F;
    public static final Integer DEFAULT_MOTION_COUNT  = 25;
    public static final Boolean DEFAULT_FLAG           = false;
    public static final Integer DEFAULT_MODE           = 0;
    public static final Integer DEFAULT_TIMEOUT_MS     = 60000;
    public static final Integer DEFAULT_ZERO           = 0;
    public static final String DEFAULT_TAG             = null;
    public static Boolean pendingState                 = false;
    /**
     * applySettings hands this and maxHistory to TSLog after every apply, so a JSON value for
     * either key changes logging at once.
     */
    public static Integer logLevel                     = 5;
    public static Integer maxHistory                   = 3;

    public static final int MODE_NONE = 0;
    public static final int INITIAL_COUNT = 0;

    // Storage strings
    public static final String EMPTY_A = "";
    public static final String EMPTY_B = "";
    public static final String EMPTY_C = "";
    public static final String EMPTY_D = "";
    public static final String EMPTY_E = "";
    public static final String EMPTY_F = "";
    public static final int UNSET_VALUE = -1;

    // Timing
    public static final long TIMEOUT_MS = 10000L;
    public static final long DEFAULT_INTERVAL_MS = 10000L;
    public static final long INTERVAL_MS = 1000L;
    public static final long FASTEST_INTERVAL_MS = 1000L;
    public static final long NO_DELAY = 0L;
    public static final long SAMPLE_INTERVAL_MIN = 5L;
    public static final int NO_ID = -1;
    public static final int DISABLED_VALUE = -1;

    // Boolean defaults
    public static final boolean ENABLED_DEFAULT = true;
    public static final boolean SYNC_DEFAULT = true;
    public static final boolean STATIONARY_DEFAULT = true;
    public static final boolean DEBUG_MODE = false;
    public static final boolean AUTO_START = false;
    public static final boolean DISABLED_DEFAULT = false;
    public static final boolean STOPPED_DEFAULT = false;
    public static final boolean PAUSED_DEFAULT = false;
    public static final boolean VERBOSE_DEFAULT = false;
    public static final boolean CHARGING_DEFAULT = false;
    public static final boolean FOREGROUND_DEFAULT = false;

    // Operational flags
    public static Boolean isRunning;
    public static Boolean isForeground;
    public static Boolean allowBackground;
    public static Boolean isStationary;
    public static Boolean isCharging;
    public static Boolean isEnabledRemote;
    public static Boolean isWifiEnabled;
    public static Boolean batterySaver;
    public static Boolean isConfigured;
    public static Boolean syncEnabled;
    public static Boolean autoSync;
    public static Boolean verbose;
    public static Boolean debug;
    public static Boolean isPaused;
    public static Boolean pendingStop;
    public static Boolean isStarted;
    public static Boolean isCacheEnabled;
    public static Boolean isMotionDetected;
    public static Boolean isProviderEnabled;
    public static Boolean disableDistanceScaling;
    // Forced to true on Android 8.0 (API 26) and newer
    public static Boolean forcedOnApi26;

    // Application identifiers
    public static String deviceId;
    public static String organizationId;
    public static String displayName;
    public static String applicationId;
    public static String version;
    public static String platform;
    public static String userAgent;
    public static String serverUrl;
    public static String authToken;
    public static String refreshToken;
    public static String accountId;
    public static String logLevelName;
    public static String versionTag;
    public static String hostAddress;
    public static String urlKey;

    public static ArrayList<Integer> activityTypes;
    public static JSONArray geofences;

    public static Integer heartbeatCount;
    public static Long lastHeartbeat;
    public static Float speedThreshold;
    public static Long startTime;
    public static Long elapsedTimeMs;
    public static Integer motionCount;

    // Location
    public static Float baseDistance;
    public static Float powerMultiplier;
    public static Float accuracyThreshold;
    public static Integer desiredAccuracy;
    public static Integer locationProvider;

    public static Integer notificationPriority;

    public static Integer maxPendingCount;
    public static Integer stopDetectionDelay;
    public static Long lastLocationTime;
    public static Long lastUpdateTime;

    public static Integer httpTimeout;
    public static Integer httpMethod;
    public static Integer maxRecordsCount;
    public static Integer maxRetryAttempts;
    public static Integer syncRetryCount;
    public static Integer geofenceRadius;
    public static Long activityRecognitionInterval;

    public static JSONObject extrasJson;
    public static JSONObject headersJson;
    public static JSONObject configJson;

    /**
     * On API 26 or newer the field is overwritten with true before it is returned, so the stored
     * flag matters only on older releases. There it must already be assigned, because unboxing a
     * null Boolean throws NullPointerException.
     */
    private static boolean isForcedOnApi26() {
        if (Build.VERSION.SDK_INT >= 26) {
            forcedOnApi26 = true;
        }
        return forcedOnApi26;
    }

    private static boolean isStationary() {
        return isStationary;
    }

    private static long getLastHeartbeat() {
        return lastHeartbeat;
    }

    /**
     * Turns an empty token into null so callers test a single absent case. The field itself must
     * be non-null, since isEmpty is called on it.
     */
    private static String getRefreshToken() {
        return !refreshToken.isEmpty() ? refreshToken : null;
    }

    private static JSONObject getHeadersJson() {
        return headersJson;
    }

    private static String getVersionTag() {
        return versionTag;
    }

    private static Integer getGeofenceRadius() {
        return geofenceRadius;
    }

    private static String getHostAddress() {
        // A null host falls back to a constant from Application.decode; any non-null value,
        // including an empty one, is returned as it is.
        return hostAddress == null ? Application.decode("") : hostAddress;
    }

    private static String getDeviceId() {
        return deviceId;
    }

    private static Integer getMaxPendingCount() {
        return maxPendingCount;
    }

    private static boolean isSyncEnabled() {
        return syncEnabled;
    }

    private static String getAccountId() {
        // Same empty-to-null mapping as getRefreshToken; accountId must be non-null.
        return !accountId.isEmpty() ? accountId : null;
    }

    private static Integer getStopDetectionDelay() {
        return stopDetectionDelay;
    }

    private static long getLastLocationTime() {
        return lastLocationTime;
    }

    /**
     * Accepts either of two constant names, ignoring case. Any other value is logged and replaced
     * in the field itself, so later calls return the corrected name without warning again.
     */
    private static String getLogLevelName() {
        // Validate and normalize log level name
        if (!logLevelName.equalsIgnoreCase(Application.decode(""))
                && !logLevelName.equalsIgnoreCase(Application.decode(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + logLevelName));
            logLevelName = Application.decode("");
        }
        return logLevelName;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getMaxHistory() {
        return maxHistory;
    }

    private static int getMaxRetryAttempts() {
        return maxRetryAttempts;
    }

    private static int getMaxRecordsCount() {
        return maxRecordsCount;
    }

    private static Integer getHttpTimeout() {
        return httpTimeout;
    }

    private static Integer getDesiredAccuracy() {
        return desiredAccuracy;
    }

    private static String getPlatform() {
        return platform;
    }

    private static String getOrganizationId() {
        return organizationId;
    }

    private static String getUserAgent() {
        return userAgent;
    }

    private static Integer getMotionCount() {
        return motionCount;
    }

    private static String getDisplayName() {
        // An empty displayName falls back to organizationId, which may itself be null.
        return !displayName.isEmpty() ? displayName : organizationId;
    }

    /**
     * For a positive distance with scaling enabled, returns baseDistance * (1 + powerMultiplier *
     * factor), where factor is distance / 5 rounded to the nearest whole number. Example:
     * baseDistance 10, multiplier 1, distance 12 gives floor(2.4 + 0.5) = 2, so 10 + 10 * 1 * 2 =
     * 30.
     */
    private static float computeDistance(float distance) {
        if (!(distance <= 0.0F) && !isDistanceScalingDisabled()) {
            // Round to the nearest multiple of 5, then scale back down
            float roundedDistance = (float) (Math.floor(distance / 5.0 + 0.5) * 5.0 / 5.0);

            // Enforce minimum threshold
            float factor = roundedDistance < 0.0F ? 0.0F : roundedDistance;

            // Apply multiplier and base distance
            return baseDistance + baseDistance * powerMultiplier * factor;
        }
        // Reached for zero or negative distances and whenever scaling is disabled; baseDistance
        // and powerMultiplier are unboxed, so both must be assigned.
        return baseDistance;
    }

    private static long getStartTime() {
        return startTime;
    }

    /**
     * Reflects only the most recent applySettings call, because loadedKeys is cleared at its
     * start.
     */
    private static Boolean wasKeyLoaded(String key) {
        return loadedKeys.contains(key);
    }

    /**
     * Reads the stored value for a spec and falls back to the spec default when the key is absent.
     * Types 0 to 4 use the typed SharedPreferences getters. Types 5 and 6 read text and parse it.
     * A ClassCastException, raised when the stored type or the boxed default type does not match,
     * is logged and the spec default is returned. A type code outside 0 to 6 leaves result null.
     */
    private static Object readSetting(PreferenceSpec specification) {
        Object result = null;

        try {
            String defaultValue;

            // Handle different data types
            switch (specification.type) {
                case 0: // string
                    // The default goes through toString, so a non-String default is accepted for a
                    // string spec; a null default stays null.
                    defaultValue = specification.defaultValue == null
                            ? null : specification.defaultValue.toString();

                    return prefs.getString(specification.key, defaultValue);

                case 1: // integer
                    // The default is cast and unboxed, so integer specs need a non-null Integer
                    // default; the float, boolean and long cases follow the same rule with their
                    // own types.
                    return prefs.getInt(specification.key, (Integer) specification.defaultValue);

                case 2: // float
                    return prefs.getFloat(specification.key, (Float) specification.defaultValue);

                case 3: // boolean
                    return prefs.getBoolean(specification.key, (Boolean) specification.defaultValue);

                case 4: // long
                    return prefs.getLong(specification.key, (Long) specification.defaultValue);

                case 5:
                    // JSON object handling
                    defaultValue = specification.defaultValue.toString();
                    try {
                        // Stored text that does not parse is logged and replaced by an empty
                        // object, not by the spec default.
                        return new JSONObject(prefs.getString(specification.key, defaultValue));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + specification.key));
                        e.printStackTrace();
                        return new JSONObject();
                    }

                case 6:
                    // JSON array handling
                    defaultValue = specification.defaultValue.toString();
                    try {
                        // Same rule as the object case: unparseable stored text yields an empty
                        // array after logging.
                        return new JSONArray(prefs.getString(specification.key, defaultValue));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + specification.key));
                        e.printStackTrace();
                        return new JSONArray();
                    }
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + specification.key +
                    Application.decode("")));
            result = specification.defaultValue;
        }

        return result;
    }

    /**
     * Passes a value through an optional private static method of this class before setFieldValue
     * stores it. A null value is first replaced by the spec default. The method is looked up by
     * setterName with a single parameter of the spec's boxed class for types 0, 1, 2 and 4 only.
     * Other types skip the lookup and return the value unchanged. Reflection errors are logged and
     * yield null.
     */
    private static Object invokeSetter(Object value, PreferenceSpec specification) {
        // Use default value if none provided
        value = value == null ? specification.defaultValue : value;

        // No setter defined - return input value
        if (specification.setterName == null) {
            return value;
        }

        Method setter = null;

        try {
            // Find the appropriate setter method based on type
            switch (specification.type) {
                // getDeclaredMethod matches parameter types exactly; for example,
                // setLocationProvider(Integer) is found for a type 1 spec, while a method taking a
                // primitive int is not.
                case 0:
                    setter = SettingsManager.class.getDeclaredMethod(specification.setterName, String.class);
                    break;

                case 1:
                    setter = SettingsManager.class.getDeclaredMethod(specification.setterName, Integer.class);
                    break;

                case 2:
                    setter = SettingsManager.class.getDeclaredMethod(specification.setterName, Float.class);
                    break;

                case 4:
                    setter = SettingsManager.class.getDeclaredMethod(specification.setterName, Long.class);
                    break;
            }

            // Invoke the setter if found, otherwise return the value
            if (setter != null) {
                // The receiver argument is ignored for static methods; the method's return value
                // becomes what setFieldValue stores.
                return setter.invoke(SettingsManager.class, value);
            }

            return value;

        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }

        // Reached only after a reflection failure, in which case the caller receives null.
        return null;
    }

    /**
     * Reads the raw JSON value, maps JSON null to the spec default and coerces types 1 to 4 with
     * the JSONObject typed getters, which also accept numeric strings such as "15". On a coercion
     * failure it logs the value and returns the default. Afterwards, a spec with a minValue has
     * lower numbers raised to that minimum. Types 0, 5 and 6 keep the raw object.
     */
    private static Object parseSetting(JSONObject json, PreferenceSpec specification) throws JSONException {
        // Get the raw value from JSON
        Object value = json.get(specification.key);
        Object minValue = null;

        // Handle null value
        if (value.equals(null)) {
            return specification.defaultValue;
        }

        try {
            // Parse based on specification type
            switch (specification.type) {
                case 1:
                    value = json.getInt(specification.key);
                    break;

                case 2:
                    // Narrowed to float so it matches a Float minValue and the Float fields and
                    // preference entries.
                    value = (float) json.getDouble(specification.key);
                    break;

                case 3:
                    value = json.getBoolean(specification.key);
                    break;

                case 4:
                    value = json.getLong(specification.key);
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            // Log warning and fall back to default value
            TSLog.logger.warn(TSLog.warn(
                    Application.decode("") +
                            specification.key + Application.decode("") +
                            value +
                            Application.decode("") +
                            specification.defaultValue + Application.decode("")));

            return specification.defaultValue;
        }

        if (specification.minValue == null) {
            return value;
        }

        // Apply minimum value constraints
        boolean belowMinimum;
        switch (specification.type) {
            case 1:
                belowMinimum = (Integer) value < (Integer) specification.minValue;
                break;

            case 2:
                belowMinimum = (Float) value < (Float) specification.minValue;
                break;

            case 4:
                belowMinimum = (Long) value < (Long) specification.minValue;
                break;

            // Strings, booleans and JSON values are never clamped.
            default:
                belowMinimum = false;
                break;
        }
        if (belowMinimum) {
            minValue = specification.minValue;
        }

        // If minimum value was applied, log a warning
        if (minValue != null) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") +
                    specification.key + Application.decode("") +
                    value + Application.decode("") +
                    minValue));
            value = minValue;
        }

        return value;
    }

    /**
     * Updates the field and persists it under a constant key. apply updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private static void setLastHeartbeat(long lastHeartbeat) {
        SettingsManager.lastHeartbeat = lastHeartbeat;
        // Save to preferences
        SharedPreferences.Editor editor = SettingsManager.prefs.edit();
        editor.putLong(Application.decode(""), SettingsManager.lastHeartbeat);
        editor.apply();
    }

    /**
     * Both the field and the staged preference change are set before apply, so readers of either
     * see the new flag.
     */
    private static void setSyncEnabled(Boolean shouldSync) {
        SharedPreferences.Editor editor = SettingsManager.prefs.edit();
        syncEnabled = shouldSync;
        editor.putBoolean(Application.decode(""), shouldSync);
        editor.apply();
    }

    private static void setSpeedThreshold(Float speedThreshold) {
        SettingsManager.speedThreshold = speedThreshold;
        // Save to preferences
        SharedPreferences.Editor editor = SettingsManager.prefs.edit();
        editor.putFloat(Application.decode(""), SettingsManager.speedThreshold);
        editor.apply();
    }

    /**
     * Updates only the field; persistence comes from writeSetting in applySettings or
     * loadDefaults.
     */
    private static void setLocationProvider(Integer locationProvider) {
        SettingsManager.locationProvider = locationProvider;
    }

    /**
     * Mirrors readSetting's type codes, so a stored value reads back with the same getter. JSON
     * types are stored as their text form. Values for types 1 to 4 are unboxed and must be
     * non-null. Changes are only staged; the caller applies the editor.
     */
    private static void writeSetting(Object value, PreferenceSpec specification, SharedPreferences.Editor editor) {
        switch (specification.type) {
            case 0:
                editor.putString(specification.key, value == null ? null : value.toString());
                break;

            case 1:
                editor.putInt(specification.key, (Integer) value);
                break;

            case 2:
                editor.putFloat(specification.key, (Float) value);
                break;

            case 3:
                editor.putBoolean(specification.key, (Boolean) value);
                break;

            case 4:
                editor.putLong(specification.key, (Long) value);
                break;

            case 5:
            case 6:
                editor.putString(specification.key, value.toString());
                break;
        }
    }

    /**
     * Builds a boxed message with TSLog.header and TSLog.boxRow, logs it at info level and posts a
     * SettingsFailureEvent on the default EventBus for subscribers. On a debuggable app both parts
     * are replaced first, so the event carries the replaced text.
     */
    private static void showFailure(String errorMessage, String details) {
        // Debuggable apps report a different message
        if (isDebuggableApp) {
            errorMessage = Application.decode("");
            details = Application.decode("");
        }

        String formattedMessage = TSLog.header(errorMessage) + TSLog.boxRow(details);

        // Log the error
        Log.i(Application.decode(""), formattedMessage);

        // Post an event for the failure
        EventBus.getDefault().post(new SettingsFailureEvent(errorMessage, details));
    }

    // Applies every writable setting present in the given JSON and persists it
    private static void applySettings(JSONObject json) {
        // Cleared first so the list describes only this JSON.
        loadedKeys.clear();
        // One editor serves the whole pass; nothing is persisted until the apply below, so all
        // written values land together.
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < settingSpecs.size(); i++) {
            PreferenceSpec specification = settingSpecs.get(i);
            // Read-only specs and keys absent from the JSON are skipped, and both their field and
            // stored value stay unchanged.
            if (!specification.readOnly && json.has(specification.key)) {
                try {
                    loadedKeys.add(specification.key);
                    Object value = parseSetting(json, specification);
                    // The field receives whatever invokeSetter returns, while the preference entry
                    // receives the parsed value.
                    setFieldValue(invokeSetter(value, specification), specification);
                    writeSetting(value, specification, editor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Read after all specs have been applied, so log settings in the same JSON take effect
        // here.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());
        editor.apply();
        // Set even when some specs failed; isInitialized reports this flag.
        loaded = true;
    }

    private static void setReady(boolean ready) {
        SettingsManager.ready = ready;
    }

    private static boolean checkSignature(Context context) {
        return validateSignature(context);
    }

    private static String getAppVersion() {
        return version;
    }

    // Maps an accuracy setting to a location priority code
    private static Integer toLocationPriority(Integer accuracy) {
        int value = accuracy;
        Integer result;
        // Trace: accuracy -2, -1 or 0 gives 100; 10 gives 102; 100 gives 104; 1000 or 3000 gives
        // 105; any other value, such as 50, gives 102. A null argument throws NullPointerException
        // when it is unboxed.
        if (value != -2 && value != -1 && value != 0) {
            int priority;
            if (value != 10) {
                if (value == 100) {
                    priority = 104;
                } else if (value == 1000 || value == 3000) {
                    priority = 105;
                } else {
                    priority = 102;
                }
            } else {
                priority = 102;
            }
            result = priority;
        } else {
            result = 100;
        }
        return result;
    }

    private static void setBaseDistance(float distance) {
        baseDistance = distance;
    }

    /**
     * With hasSignature set, runs validateSignature and ignores its result; a failure is still
     * reported through showFailure. Otherwise, on a non-debuggable build where any of
     * configLoaded, registered or apiKeyFound is false, loadDefaults resets missing or
     * non-persistent settings. A debuggable build without hasSignature does neither.
     */
    private static void ensureConfigured(Context context) {
        if (hasSignature) {
            validateSignature(context);
        } else if (!isDebuggable(context) && (!configLoaded || !registered || !apiKeyFound)) {
            loadDefaults();
        }
    }

    /**
     * Assigns the value to the static field whose name equals the spec key. Field.set ignores its
     * object argument for static fields. A missing or inaccessible field is logged, and the method
     * returns without throwing.
     */
    private static void setFieldValue(Object value, PreferenceSpec specification) {
        try {
            Field field = SettingsManager.class.getDeclaredField(specification.key);
            field.set(field, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + specification.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + specification.key));
            e.printStackTrace();
        }
    }

    private static void setServerUrl(String serverUrl) {
        SettingsManager.serverUrl = serverUrl;
        // Save URL to preferences
        SharedPreferences.Editor editor = SettingsManager.prefs.edit();
        editor.putString(Application.decode(""), SettingsManager.serverUrl);
        editor.apply();
    }

    private static void setDebug(boolean debug) {
        SettingsManager.debug = debug;
        SharedPreferences.Editor editor = SettingsManager.prefs.edit();
        editor.putBoolean(Application.decode(""), debug);
        editor.apply();
    }

    private static boolean isProviderEnabled() {
        return isProviderEnabled;
    }

    private static String getApplicationId() {
        return applicationId;
    }

    // Values -2..2 are kept as they are; anything else is returned unchanged
    private static Integer normalizePriority(Integer priority) {
        int mapped;
        switch (priority) {
            case -2:
                mapped = -2;
                break;
            case -1:
                mapped = -1;
                break;
            case 0:
                mapped = 0;
                break;
            case 1:
                mapped = 1;
                break;
            case 2:
                mapped = 2;
                break;
            default:
                return priority;
        }
        return mapped;
    }

    /**
     * Reads a string entry from this package's manifest meta-data. It returns null when the entry
     * is absent or the package lookup fails, and it sets apiKeyFound only on a non-null result.
     */
    private static String readApiKeyMetadata(Context context) {
        String packageName = context.getPackageName();
        String apiKey;

        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            apiKey = applicationInfo.metaData.getString(Application.decode(""));

            if (apiKey == null) {
                return null;
            }

            apiKeyFound = true;
            return apiKey;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static void setUrlKey(String urlKey) {
        SettingsManager.urlKey = urlKey;
    }

    private static void setVerbose(boolean verbose) {
        SettingsManager.verbose = verbose;
        SharedPreferences.Editor editor = SettingsManager.prefs.edit();
        editor.putBoolean(Application.decode(""), verbose);
        editor.apply();
    }

    /**
     * Both flags must be assigned; isStarted is unboxed.
     */
    private static boolean isStartedAndNotReady() {
        return isStarted && !ready;
    }

    private static Float getSpeedThreshold() {
        return speedThreshold;
    }

    private static Integer getNotificationPriority() {
        return notificationPriority;
    }

    /**
     * Removes characters matching one pattern and splits on another, then maps each recognized
     * name, ignoring case, to code 0, 1, 2, 8 or 7. Unrecognized names are logged and skipped, so
     * the result can be empty. Duplicates are kept in input order; for example, an input naming
     * the second and fifth recognized names yields [1, 7].
     */
    private static ArrayList<Integer> parseActivityTypes(String requestedTypes) {
        ArrayList<Integer> filteredTypes = new ArrayList<>();

        String cleanedInput = requestedTypes.replaceAll(Application.decode(""), "");
        String[] typeArray = cleanedInput.split(Application.decode(""));

        // Process each requested activity type
        for (String activityType : Arrays.asList(typeArray)) {
            final int activityCode;

            if (activityType.equalsIgnoreCase(Application.decode(""))) {
                activityCode = 0;
            } else if (activityType.equalsIgnoreCase(Application.decode(""))) {
                activityCode = 1;
            } else if (activityType.equalsIgnoreCase(Application.decode(""))) {
                activityCode = 2;
            } else if (activityType.equalsIgnoreCase(Application.decode(""))) {
                activityCode = 8;
            } else if (activityType.equalsIgnoreCase(Application.decode(""))) {
                activityCode = 7;
            } else {
                TSLog.logger.warn(TSLog.error(Application.decode("") + activityType));
                continue;
            }

            filteredTypes.add(activityCode);
        }

        return filteredTypes;
    }

    /**
     * Reads an int constant from ApplicationInfo by reflection and tests it against this app's
     * flags bitmask. Passing the Field object to getInt is ignored for a static field. Any lookup
     * failure returns false, and only the reflection failures are logged.
     */
    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        Field debugFlagField;
        int appFlags;
        int debugFlag;

        try {
            debugFlagField = ApplicationInfo.class.getDeclaredField(Application.decode(""));

            // Get application flags and the flag value read from the field
            appFlags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
            debugFlag = debugFlagField.getInt(debugFlagField);

            return (appFlags & debugFlag) != 0;
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (PackageManager.NameNotFoundException e) {
            // Package not found, but we don't log this exception
        }

        return false;
    }

    private static JSONObject getExtrasJson() {
        return extrasJson;
    }

    private static boolean isAllowBackground() {
        return allowBackground;
    }

    /**
     * Delegates to LicenseChecker; this class keeps no license state of its own.
     */
    public static boolean isLicensed(Context context) {
        return LicenseChecker.isLicensed(context);
    }

    /**
     * Requires both fields to be assigned, since both are unboxed; a timeout of 0 makes the result
     * false.
     */
    private static boolean isRemoteAndTimed() {
        return isEnabledRemote && httpTimeout != 0;
    }

    private static Integer getHttpMethod() {
        return httpMethod;
    }

    public static void checkLicense(Context context) {
        LicenseChecker.checkLicense(context);
    }

    private static JSONArray getGeofences() {
        return geofences;
    }

    private static String getAuthToken() {
        return authToken;
    }

    /**
     * Caches the debuggable flag, then reads the manifest value. Without it, the failure title and
     * the package text are replaced before reporting. With it, a digest of the package name plus
     * two constants is formatted and compared, ignoring case. A match returns true with no report.
     * Every other path calls showFailure with the title and package text and returns false.
     */
    private static boolean validateSignature(Context context) {
        isDebuggableApp = isDebuggable(context);

        // Get package and signature info
        String packageName = context.getPackageName();
        String providedSignature = readApiKeyMetadata(context);
        String failureTitle;

        if (providedSignature == null) {
            failureTitle = Application.decode("");
            packageName = Application.decode("");
        } else {
            MessageDigest messageDigest = null;
            try {
                messageDigest = MessageDigest.getInstance(Application.decode(""));
            } catch (Exception e) {
                // No digest available: report the failure below
            }

            if (messageDigest != null) {
                // configLoaded is set as soon as a digest is available, so a later mismatch still
                // counts as loaded for ensureConfigured.
                markInitialized();

                try {
                    String combinedString = packageName + Application.decode("") + Application.decode("");
                    byte[] hashBytes = messageDigest.digest(combinedString.getBytes(Application.decode("")));

                    // The number placed inside the format pattern is twice the digest length, for
                    // example 64 for a 32-byte digest. BigInteger with signum 1 treats the bytes
                    // as a non-negative magnitude.
                    String formattedHash = String.format(Application.decode("") + (hashBytes.length * 2) + Application.decode(""),
                            new BigInteger(1, hashBytes));

                    // Compare with provided signature
                    if (formattedHash.equalsIgnoreCase(providedSignature)) {
                        return true;
                    }
                } catch (Exception e) {
                    // An encoding or formatting error is logged and falls through to the failure
                    // report below.
                    TSLog.logger.error(TSLog.error(Application.decode("")));
                }
            }
            failureTitle = Application.decode("");
        }

        showFailure(failureTitle, packageName);
        return false;
    }

    private static boolean isVerbose() {
        return verbose;
    }

    private static boolean isPendingState() {
        return pendingState;
    }

    private static boolean isWifiEnabled() {
        return isWifiEnabled;
    }

    private static long getElapsedTimeMs() {
        return elapsedTimeMs;
    }

    /**
     * Includes only keys already stored in prefs, so defaults that were never written are left
     * out. Float entries go through their string form: 0.1f becomes 0.1 in the JSON, while
     * widening the float directly would give 0.10000000149011612.
     */
    private static JSONObject buildSettingsJson() {
        // Create a new JSON object for settings
        JSONObject settingsJson = new JSONObject();

        // Add each setting to the JSON object
        for (int i = 0; i < settingSpecs.size(); i++) {
            PreferenceSpec specification = settingSpecs.get(i);

            // Skip settings that are not stored in preferences
            if (!prefs.contains(specification.key)) {
                continue;
            }

            // Get the value and normalize floating-point values
            Object value = readSetting(specification);
            if (specification.type == 2) {
                value = Double.valueOf(value.toString());
            }

            // Add to the JSON object
            try {
                settingsJson.put(specification.key, value);
            } catch (JSONException e) {
                e.printStackTrace();
                // A failed put drops only this key, and the rest of the object is still built.
                TSLog.logger.error(TSLog.error(Application.decode("") + specification.key +
                        Application.decode("")), e);
            }
        }

        return settingsJson;
    }

    private static Integer getHeartbeatCount() {
        return heartbeatCount;
    }

    private static Integer getLocationProvider() {
        return locationProvider;
    }

    private static float getAccuracyThreshold() {
        return accuracyThreshold;
    }

    private static Integer getSyncRetryCount() {
        return syncRetryCount;
    }

    private static boolean isReady() {
        return ready;
    }

    private static boolean isForeground() {
        return isForeground;
    }

    private static boolean isDistanceScalingDisabled() {
        return disableDistanceScaling;
    }

    private static boolean isCharging() {
        return isCharging;
    }

    private static boolean isRunning() {
        return isRunning;
    }

    private static long getActivityRecognitionInterval() {
        return activityRecognitionInterval;
    }

    private static float getBaseDistance() {
        return baseDistance;
    }

    private static String getServerUrl() {
        return serverUrl;
    }

    private static float getPowerMultiplier() {
        return powerMultiplier;
    }

    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }

    private static boolean isMotionDetected() {
        return isMotionDetected;
    }

    private static String getUrlKey() {
        return urlKey;
    }

    private static boolean isDebug() {
        return debug;
    }

    private static void reset() {
    }

    private static JSONObject getConfigJson() {
        return configJson;
    }

    /**
     * Reports the flag set by applySettings, not configLoaded, which markInitialized sets.
     */
    public static boolean isInitialized() {
        return loaded;
    }

    private static long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Compares against a constant, ignoring case; serverUrl must be non-null.
     */
    private static boolean isServerUrlDefault() {
        return serverUrl.equalsIgnoreCase(Application.decode(""));
    }

    private static boolean isPaused() {
        return isPaused;
    }

    /**
     * Collects a header, the stored settings as JSON indented by two spaces, and a footer into one
     * info log entry. A JSONException drops only the settings body.
     */
    private static void logStatus() {
        StringBuffer logBuilder = new StringBuffer(4096);

        // Add header
        logBuilder.append(TSLog.header(Application.decode("")));

        // Add settings JSON
        try {
            logBuilder.append(buildSettingsJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Add footer
        logBuilder.append(Application.decode(""));

        // Log the status
        TSLog.logger.info(logBuilder.toString());
    }

    private static boolean isAutoSync() {
        return autoSync;
    }

    // Resets every setting that is missing or not persistent to its default value
    private static void loadDefaults() {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < settingSpecs.size(); i++) {
            PreferenceSpec specification = settingSpecs.get(i);
            // A key missing from prefs is reset. A stored key whose spec is not persistent is
            // reset on every call. Stored persistent keys keep their values. Unlike applySettings,
            // read-only specs are included, and loadedKeys and TSLog are left untouched.
            if (!prefs.contains(specification.key) || !specification.persist) {
                setFieldValue(invokeSetter(specification.defaultValue, specification), specification);
                writeSetting(specification.defaultValue, specification, editor);
            }
        }
        editor.apply();
    }

    private static boolean isPendingStop() {
        return pendingStop;
    }

    /**
     * Sets only configLoaded; the flag behind isInitialized is set by applySettings.
     */
    private static void markInitialized() {
        configLoaded = true;
    }

    private static boolean isBatterySaver() {
        return batterySaver;
    }

    private static boolean isConfigured() {
        return isConfigured;
    }

    private static boolean isCacheEnabled() {
        return isCacheEnabled;
    }
}
