/*
 * Holds one geofence: an identifier, a circle given by centre and radius, which of entry, exit and
 * dwell to report, a loitering delay and free-form extras. Fields are final, but the extras object
 * is shared with whoever passed it in. The public constructor accepts any values and is what
 * GeofenceDAO.find uses. Builder is the checked path: build throws TSGeofence.Exception for a
 * missing identifier, a missing coordinate, or a radius that is not above zero.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONObject;

/**
 * A circular region, watched for entry, exit and dwell.
 */
public class TSGeofence {
    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    private final JSONObject extras;

    /**
     * Fully qualified because this nested name shadows java.lang.Exception inside TSGeofence.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }

    /**
     * Stores the arguments as given, with no checks; extras is kept by reference.
     */
    public TSGeofence(String identifier, double latitude, double longitude, float radius, boolean notifyOnEntry,
                      boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay, JSONObject extras) {
        this.identifier = identifier;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.notifyOnEntry = notifyOnEntry;
        this.notifyOnExit = notifyOnExit;
        this.notifyOnDwell = notifyOnDwell;
        this.loiteringDelay = loiteringDelay;
        this.extras = extras;
    }

    public String getIdentifier() {
        return identifier;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public boolean getNotifyOnEntry() {
        return notifyOnEntry;
    }

    public boolean getNotifyOnExit() {
        return notifyOnExit;
    }

    public boolean getNotifyOnDwell() {
        return notifyOnDwell;
    }

    public int getLoiteringDelay() {
        return loiteringDelay;
    }

    public JSONObject getExtras() {
        return extras;
    }

    public static class Builder {
        private String identifier;
        /**
         * Boxed so that null means not set, which build rejects; the flags default to false, the
         * loitering delay to 0 and extras to an empty object.
         */
        private Double latitude;
        private Double longitude;
        private Float radius;
        private boolean notifyOnEntry;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        private int loiteringDelay;
        private JSONObject extras = new JSONObject();

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        /**
         * Takes a Double, so a null passed here is caught by build rather than by this call.
         */
        public Builder setLongitude(Double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public Builder setNotifyOnEntry(Boolean notifyOnEntry) {
            // The Boolean is unboxed on assignment, so passing null throws NullPointerException
            // here; the same holds for the other Boolean setters and setLoiteringDelay.
            this.notifyOnEntry = notifyOnEntry;
            return this;
        }

        public Builder setNotifyOnExit(Boolean notifyOnExit) {
            this.notifyOnExit = notifyOnExit;
            return this;
        }

        public Builder setNotifyOnDwell(Boolean notifyOnDwell) {
            this.notifyOnDwell = notifyOnDwell;
            return this;
        }

        public Builder setLoiteringDelay(Integer loiteringDelay) {
            this.loiteringDelay = loiteringDelay;
            return this;
        }

        public Builder setExtras(JSONObject extras) {
            this.extras = extras;
            return this;
        }

        public TSGeofence build() throws TSGeofence.Exception {
            // Checks run in order, so the first missing value decides the message.
            if (identifier == null) {
                throw new TSGeofence.Exception("A geofence needs an identifier");
            }
            if (latitude == null || longitude == null) {
                throw new TSGeofence.Exception("Geofence " + identifier + " needs a latitude and a longitude");
            }
            // Example: a radius of 0 or -5 is rejected, and 0.5 passes; no upper bound is checked.
            if (radius == null || radius <= 0) {
                throw new TSGeofence.Exception("Geofence " + identifier + " needs a radius above 0");
            }
            return new TSGeofence(identifier, latitude, longitude, radius, notifyOnEntry, notifyOnExit,
                    notifyOnDwell, loiteringDelay, extras);
        }
    }
}
