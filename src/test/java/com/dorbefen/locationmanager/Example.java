/*
 * Runs the README scenario as one Robolectric test. It points the config at a local server with
 * autoSync, switches to geofences-only tracking with GPS enabled and a simulated fix, adds two
 * geofences, then plays the device sending an ENTER for one of them. It waits for the server to
 * receive a body, stops the library through the command queue, and prints the start position or
 * error, the geofence event's location, the bodies received and the enabled flag. The subscriber
 * collects the posted events and is unregistered in finally even if a step throws.
 */
package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.command.CommandTask;
import com.dorbefen.locationmanager.service.TrackingService;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The README's example: an app and the device, played under Robolectric. Run it with
 * mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        GeofenceTest.Subscriber subscriber = new GeofenceTest.Subscriber();
        EventBus.getDefault().register(subscriber);
        try (LocalServer server = new LocalServer()) {
            // The app: its server, then tracking in geofences-only mode, with two geofences.
            TSConfig config = TSConfig.getInstance(context);
            config.updateWithJSONObject(new JSONObject().put("url", server.url()).put("autoSync", true));
            ShadowLocationManager device = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
            device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            CommandTest.LocationResult started = new CommandTest.LocationResult();
            TrackingService.changeTrackingMode(context, 0, started);
            device.simulateLocation(GeofenceTest.location());
            shadowOf(Looper.getMainLooper()).idle();
            BackgroundGeolocation.getInstance(context).addGeofences(
                    Arrays.asList(GeofenceTest.geofence("home"), GeofenceTest.geofence("work")), new GeofenceTest.Result());

            // The device: an ENTER for "home", through the intent the library registered.
            GeofenceTest.sendEnter(context, "home", "home");
            // With autoSync on, the ENTER should end in an upload, so the first body received
            // marks the sync as done.
            Wait.until(() -> !server.bodies.isEmpty());

            // The app stops the library through the command queue.
            CommandTask.submit(context, new JSONArray("[\"\"]"));
            // The empty-string command stops the library, which shows as the enabled flag turning
            // false.
            Wait.until(() -> !config.getEnabled());

            // started holds either a location or an error code, so the print covers both outcomes.
            System.out.println("tracking started at: " + (started.location == null
                    ? "error " + started.error : started.location.toJson().getJSONObject("coords")));
            System.out.println("geofence event location: " + subscriber.geofenceEvents.get(0).getLocation().toJson().toString(2));
            System.out.println("server received: " + server.bodies);
            System.out.println("still enabled: " + config.getEnabled());
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
    }
}
