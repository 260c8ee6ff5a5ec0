// Stand-in for Google Play services location, which no registry here serves: the members this
// project calls, with the same package and call shapes.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * The geofences that an app asks the device to watch.
 */
public class GeofencingRequest {
    final List<Geofence> geofences;

    private GeofencingRequest(List<Geofence> geofences) {
        this.geofences = geofences;
    }

    public static class Builder {
        private final List<Geofence> geofences = new ArrayList<Geofence>();

        public Builder addGeofences(List<Geofence> geofences) {
            this.geofences.addAll(geofences);
            return this;
        }

        /**
         * Builds even when empty; Play services throws.
         */
        public GeofencingRequest build() {
            return new GeofencingRequest(geofences);
        }
    }
}
