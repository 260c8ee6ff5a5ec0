/*
 * Robolectric tests of the command queue, starting tracking, persisted config and log upload.
 * submitAndAwaitStop enables the library, submits a JSON array of commands and waits until the
 * config reports it disabled, so each test relies on the queue ending with a command that stops
 * the library. loggedError searches the library's log tag for an error whose message and throwable
 * class match. LocationResult records whichever callback method is called.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.command.CommandTask;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private void submitAndAwaitStop(String commands) throws Exception {
        TSConfig config = TSConfig.getInstance(context);
        config.setEnabled(true);
        CommandTask.submit(context, new JSONArray(commands));
        // Blocks until the enabled flag turns false, which the tests take as the queue having
        // reached its stop command.
        Wait.until(() -> !config.getEnabled());
    }

    private static boolean loggedError(String text, String throwable) {
        // The throwable is matched by the end of its class name, so a simple name such as
        // CommandException matches in whatever package it sits; a null name skips that check.
        return ShadowLog.getLogsForTag(TSLog.TAG).stream().anyMatch(item -> item.type == Log.ERROR
                && item.msg.contains(text) && (throwable == null || item.throwable.getClass().getName().endsWith(throwable)));
    }

    @Test
    public void submittedCommandStopsTheLibrary() throws Exception {
        // A lone empty-string command is enough to stop the library and end the wait.
        submitAndAwaitStop("[\"\"]");
    }

    @Test
    public void unknownAndMalformedCommandsAreLoggedAndTheQueueGoesOn() throws Exception {
        ShadowLog.clear();
        // The unknown command comes first; the empty command after it still runs, which shows the
        // queue went on past the error.
        submitAndAwaitStop("[[\"no-such-command\"], [\"\"]]");
        assertTrue(loggedError("no-such-command", "CommandException"));
        // An empty array is a command with no name; it is logged as an error containing [ERROR]
        // and the queue again continues to the stop command.
        submitAndAwaitStop("[[], [\"\"]]");
        assertTrue(loggedError("[ERROR]", "CommandException"));
    }

    static class LocationResult implements TSLocationCallback {
        /**
         * location and error stay null until the matching callback runs, so a test can tell which
         * path was taken.
         */
        TSLocation location;
        Integer error;

        @Override
        public void onLocation(TSLocation location) {
            this.location = location;
        }

        @Override
        public void onError(Integer error) {
            this.error = error;
        }
    }

    @Test
    public void startTrackingHandsOverTheCurrentPositionOrAnError() throws Exception {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadow = shadowOf(locationManager);
        // With GPS enabled a provider is available; simulateLocation then feeds the fix to the
        // pending getCurrentLocation request, which is why gps comes back as the provider.
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = GeofenceTest.location();

        LocationResult started = new LocationResult();
        TrackingService.start(context, started);
        shadow.simulateLocation(fix);
        // getCurrentLocation delivers on the main executor, so the callback runs only once the
        // main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(45.5, started.location.toJson().getJSONObject("coords").getDouble("latitude"), 0);
        assertEquals("gps", started.location.toJson().getString("provider"));

        LocationResult switched = new LocationResult();
        // Mode 0 is geofences only; no new fix is simulated here, yet the test expects the request
        // to be answered with the same longitude.
        TrackingService.changeTrackingMode(context, 0, switched);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-73.6, switched.location.toJson().getJSONObject("coords").getDouble("longitude"), 0);
        TSConfig config = TSConfig.getInstance(context);
        assertTrue(config.getEnabled());
        // changeTrackingMode stores the mode and start re-enables the library before any position
        // is taken.
        assertEquals(0, (int) config.getTrackingMode());

        // With both providers off no provider is found, so start reports
        // LOCATION_ERROR_UNAVAILABLE at once and never requests a fix.
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LocationResult unavailable = new LocationResult();
        TrackingService.start(context, unavailable);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(unavailable.location);
        assertEquals(TrackingService.LOCATION_ERROR_UNAVAILABLE, (int) unavailable.error);
    }

    @Test
    public void paceAndConfigOutliveTheInstance() throws Exception {
        GeofenceTest.Result result = new GeofenceTest.Result();
        // changePace(true) sets the moving state, which the reread config must still show.
        BackgroundGeolocation.getInstance(context).changePace(true, result);
        assertTrue(result.success);
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("url", "http://127.0.0.1/locations").put("autoSync", false));

        // A config rebuilt from preferences keeps pace, url and autoSync; the raw check below
        // reads the JSON saved under the config key of the TSConfig preferences file.
        TSConfig reread = ChecksTest.rereadConfig(context);
        assertTrue(reread.getIsMoving());
        assertEquals("http://127.0.0.1/locations", reread.getUrl());
        assertFalse(reread.getAutoSync());
        JSONObject saved = new JSONObject(context.getSharedPreferences("TSConfig", Context.MODE_PRIVATE).getString("config", "{}"));
        assertTrue(saved.getBoolean("isMoving"));
    }

    @Test
    public void logIsUploadedUntilDestroyedAndServerErrorsFail() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // nanoTime makes the line unique to this run, so finding it in an upload cannot match
            // an older entry.
            String line = "upload me " + System.nanoTime();
            TSLog.logger.info(line);

            GeofenceTest.Result uploaded = new GeofenceTest.Result();
            TSLog.uploadLog(context, server.url(), SQLQuery.create(), uploaded);
            Wait.until(() -> uploaded.success);
            assertTrue(server.bodies.get(0).contains(line));

            // After destroyLog the next upload still succeeds but must no longer contain the line.
            BackgroundGeolocation.getInstance(context).destroyLog(new GeofenceTest.Result());
            GeofenceTest.Result afterDestroy = new GeofenceTest.Result();
            TSLog.uploadLog(context, server.url(), SQLQuery.create(), afterDestroy);
            Wait.until(() -> afterDestroy.success);
            assertFalse(server.bodies.get(1).contains(line));

            // A 500 from the server turns into onFailure with a message naming the status.
            server.status = 500;
            GeofenceTest.Result refused = new GeofenceTest.Result();
            TSLog.uploadLog(context, server.url(), SQLQuery.create(), refused);
            Wait.until(() -> refused.failure != null);
            assertTrue(refused.failure.contains("500"));
        }
    }
}
