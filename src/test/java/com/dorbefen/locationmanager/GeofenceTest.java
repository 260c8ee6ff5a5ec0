/*
 * Robolectric tests of geofences from end to end: adding and removing them in the store and on the
 * device, ENTER transitions delivered through the registered PendingIntent, the events posted on
 * the EventBus, storing and syncing to a local server, the builder's checks and the config's
 * persist modes. The shared helpers build each geofence and the fix at the same point, so an ENTER
 * always carries a location inside the geofence. Callback recorders use volatile fields because
 * tests poll them while the library may answer from another thread.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.PowerManager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofenceBroadcastReceiver;
import com.dorbefen.locationmanager.location.TSLocation;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Registered only by the tests that need events; the After method unregisters it each time.
     */
    private final Subscriber subscriber = new Subscriber();

    /**
     * Collects every TSLocation and GeofenceEvent posted on the default EventBus; copy-on-write
     * lists let the test read them while posts may arrive from other threads.
     */
    public static class Subscriber {
        public final List<TSLocation> locations = new CopyOnWriteArrayList<TSLocation>();
        public final List<GeofenceEvent> geofenceEvents = new CopyOnWriteArrayList<GeofenceEvent>();

        @Subscribe
        public void onLocation(TSLocation location) {
            locations.add(location);
        }

        @Subscribe
        public void onGeofence(GeofenceEvent event) {
            geofenceEvents.add(event);
        }
    }

    /**
     * Records PersistEvents so a test can check that none were posted.
     */
    public static class PersistSubscriber {
        public final List<PersistEvent> events = new CopyOnWriteArrayList<PersistEvent>();

        @Subscribe
        public void onPersist(PersistEvent event) {
            events.add(event);
        }
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(subscriber);
    }

    /**
     * Each geofence sits at the same point as location(), with radius 200 and entry notification,
     * so a transition built from location() is always from inside it.
     */
    static TSGeofence geofence(String identifier) throws TSGeofence.Exception {
        return new TSGeofence.Builder().setIdentifier(identifier).setLatitude(45.5).setLongitude(-73.6)
                .setRadius(200f).setNotifyOnEntry(true).build();
    }

    /**
     * A GPS fix with accuracy 10, timestamped now; CommandTest checks its latitude 45.5 and
     * longitude -73.6 after they pass through the library.
     */
    static Location location() {
        Location location = new Location("gps");
        location.setLatitude(45.5);
        location.setLongitude(-73.6);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Plays the device: sends an ENTER through the intent registered for the geofence. */
    static void sendEnter(Application context, String registered, String identifier) throws Exception {
        // registered picks the PendingIntent the library gave the geofencing client; identifier is
        // what the transition names, so the two can differ, as in the unknown-geofence test.
        PendingIntent pendingIntent = LocationServices.getGeofencingClient(context).getPendingIntent(registered);
        Intent transition = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new ArrayList<String>(Arrays.asList(identifier)))
                .putExtra(GeofencingEvent.EXTRA_LOCATION, location());
        // The extras use GeofencingEvent's keys, so the receiver can read the intent as a real
        // transition; idling the main looper lets the broadcast be handled before this returns.
        pendingIntent.send(context, 0, transition);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records onSuccess or onFailure; a test asserts on whichever field is set.
     */
    static class Result implements TSCallback {
        volatile String failure;
        volatile boolean success;

        @Override
        public void onSuccess() {
            success = true;
        }

        @Override
        public void onFailure(String error) {
            failure = error;
        }
    }

    /**
     * Takes the last wake lock the shadow saw created, which here comes from handling the ENTER,
     * and advances the main looper one second per poll until it is released.
     */
    private void releasesWakeLock() throws Exception {
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(wakeLock);
        Wait.until(() -> {
            // idleFor moves the looper clock forward, so delayed work that ends the task gets to
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !wakeLock.isHeld();
        });
    }

    @Test
    public void addGeofencesStoresAndRegistersThemWithTheReceiver() throws Exception {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        bgGeo.addGeofence(geofence("home"));
        Result result = new Result();
        // One geofence goes through addGeofence and two through addGeofences; each must then be in
        // the store with its own PendingIntent aimed at GeofenceBroadcastReceiver.
        bgGeo.addGeofences(Arrays.asList(geofence("work"), geofence("gym")), result);
        assertTrue(result.success);
        for (String identifier : Arrays.asList("home", "work", "gym")) {
            assertEquals(identifier, GeofenceDAO.getInstance(context).find(identifier).getIdentifier());
            PendingIntent pendingIntent = LocationServices.getGeofencingClient(context).getPendingIntent(identifier);
            assertEquals(GeofenceBroadcastReceiver.class.getName(),
                    shadowOf(pendingIntent).getSavedIntent().getComponent().getClassName());
        }
        // The radius comes back from the store unchanged.
        assertEquals(200f, GeofenceDAO.getInstance(context).find("home").getRadius(), 0f);
    }

    @Test
    public void enterIsPostedStoredSyncedAndTheTaskEnds() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // A url with autoSync makes the ENTER end in an upload.
            TSConfig.getInstance(context).updateWithJSONObject(
                    new JSONObject().put("url", server.url()).put("autoSync", true));
            BackgroundGeolocation.getInstance(context).addGeofence(geofence("home"));
            EventBus.getDefault().register(subscriber);

            sendEnter(context, "home", "home");

            // One ENTER yields exactly one location and one geofence event.
            assertEquals(1, subscriber.locations.size());
            assertEquals(1, subscriber.geofenceEvents.size());
            JSONObject json = subscriber.geofenceEvents.get(0).getLocation().toJson();
            assertEquals("home", json.getJSONObject("geofence").getString("identifier"));
            assertEquals("ENTER", json.getJSONObject("geofence").getString("action"));
            Wait.until(() -> server.bodies.size() == 1);
            JSONArray sent = new JSONObject(server.bodies.get(0)).getJSONArray("location");
            // The uploaded record carries the same uuid as the posted event, so the body holds
            // this location and no other.
            assertEquals(json.getString("uuid"), sent.getJSONObject(0).getString("uuid"));
            // Once synced, the stored location is deleted.
            Wait.until(() -> BackgroundGeolocation.getLocationDAO(context).all().isEmpty());
            releasesWakeLock();
        }
    }

    @Test
    public void enterWithoutAutoSyncKeepsTheLocationAndTheTaskEnds() throws Exception {
        // Without autoSync the location stays stored, with the geofence data in its JSON.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("autoSync", false));
        BackgroundGeolocation.getInstance(context).addGeofence(geofence("home"));

        sendEnter(context, "home", "home");

        List<LocationModel> stored = BackgroundGeolocation.getLocationDAO(context).all();
        assertEquals(1, stored.size());
        assertEquals("home", stored.get(0).json.getJSONObject("geofence").getString("identifier"));
        releasesWakeLock();
    }

    @Test
    public void enterForAnUnknownGeofencePostsNoEventStoresNothingAndTheTaskEnds() throws Exception {
        BackgroundGeolocation.getInstance(context).addGeofence(geofence("home"));
        EventBus.getDefault().register(subscriber);

        // The transition goes through home's intent but names nowhere, which matches no stored
        // geofence: a location is still posted, but no geofence event and nothing stored.
        sendEnter(context, "home", "nowhere");

        assertEquals(1, subscriber.locations.size());
        assertTrue(subscriber.geofenceEvents.isEmpty());
        assertTrue(BackgroundGeolocation.getLocationDAO(context).all().isEmpty());
        // Even when nothing is stored the task must end and drop its wake lock.
        releasesWakeLock();
    }

    @Test
    public void persistSubscriberWithAnUnverifiedPluginStoresNothing() throws Exception {
        PersistSubscriber persistSubscriber = new PersistSubscriber();
        // With a PersistEvent subscriber registered and no verified plugin, nothing is stored and
        // no PersistEvent is posted.
        EventBus.getDefault().register(persistSubscriber);
        try {
            BackgroundGeolocation.getInstance(context).addGeofence(geofence("home"));
            sendEnter(context, "home", "home");
            assertTrue(persistSubscriber.events.isEmpty());
            assertTrue(BackgroundGeolocation.getLocationDAO(context).all().isEmpty());
            releasesWakeLock();
        } finally {
            EventBus.getDefault().unregister(persistSubscriber);
        }
    }

    @Test
    public void removeGeofencesDropsThemFromStoreAndDevice() throws Exception {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        bgGeo.addGeofences(Arrays.asList(geofence("a"), geofence("b"), geofence("c")), new Result());
        GeofenceDAO dao = GeofenceDAO.getInstance(context);

        Result removed = new Result();
        // Removal deletes from the store and drops the PendingIntent; removing the same id again
        // fails because it no longer exists.
        bgGeo.removeGeofence("a", removed);
        assertTrue(removed.success);
        assertNull(dao.find("a"));
        assertNull(LocationServices.getGeofencingClient(context).getPendingIntent("a"));

        Result unknown = new Result();
        bgGeo.removeGeofence("a", unknown);
        assertNotNull(unknown.failure);

        // Only the listed id goes; c stays.
        bgGeo.removeGeofences(new ArrayList<String>(Collections.singletonList("b")), new Result());
        assertNull(dao.find("b"));
        assertNotNull(dao.find("c"));

        // An empty list removes every remaining geofence, from the store and from the device.
        bgGeo.removeGeofences(new ArrayList<String>(), new Result());
        assertTrue(dao.getIdentifiers().isEmpty());
        assertNull(LocationServices.getGeofencingClient(context).getPendingIntent("c"));
    }

    /**
     * Records the synced records or the failure, polled the same way as Result.
     */
    static class SyncResult implements TSSyncCallback {
        volatile List<LocationModel> records;
        volatile String failure;

        @Override
        public void onSuccess(List<LocationModel> records) {
            this.records = records;
        }

        @Override
        public void onFailure(String error) {
            failure = error;
        }
    }

    @Test
    public void syncPostsTheStoredLocationsAndDeletesThemOnlyOn2xx() throws Exception {
        try (LocalServer server = new LocalServer()) {
            TSConfig.getInstance(context).updateWithJSONObject(new JSONObject()
                    .put("url", server.url()).put("params", new JSONObject().put("device", "test")));
            BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
            for (int i = 0; i < 2; i++) {
                // Two locations written straight through the DAO are what each sync should send.
                BackgroundGeolocation.getLocationDAO(context).persist(new TSLocation(context, location(), "still"));
            }

            // A 500 must fail the sync and keep both records for the next try.
            server.status = 500;
            SyncResult refused = new SyncResult();
            bgGeo.sync(refused);
            Wait.until(() -> refused.failure != null);
            assertTrue(refused.failure, refused.failure.contains("500"));
            assertEquals(2, BackgroundGeolocation.getLocationDAO(context).all().size());

            server.status = 200;
            SyncResult synced = new SyncResult();
            bgGeo.sync(synced);
            Wait.until(() -> synced.records != null);
            assertEquals(2, synced.records.size());
            // bodies.get(1) is the second request, the one answered 200; its location array holds
            // both records and the configured params sit at the top level, as device shows.
            JSONObject body = new JSONObject(server.bodies.get(1));
            assertEquals(2, body.getJSONArray("location").length());
            assertEquals("test", body.getString("device"));
            // Only the 2xx answer deletes the sent records.
            assertTrue(BackgroundGeolocation.getLocationDAO(context).all().isEmpty());
        }
    }

    @Test
    public void builderRefusesAMissingIdentifierCoordinateOrRadius() throws Exception {
        // Each of the first four builders lacks one of identifier, latitude, longitude or radius,
        // and the last has radius 0, so all five must throw on build.
        List<TSGeofence.Builder> invalid = Arrays.asList(
                new TSGeofence.Builder().setLatitude(1).setLongitude(2.0).setRadius(10f),
                new TSGeofence.Builder().setIdentifier("x").setLongitude(2.0).setRadius(10f),
                new TSGeofence.Builder().setIdentifier("x").setLatitude(1).setRadius(10f),
                new TSGeofence.Builder().setIdentifier("x").setLatitude(1).setLongitude(2.0),
                new TSGeofence.Builder().setIdentifier("x").setLatitude(1).setLongitude(2.0).setRadius(0f));
        for (TSGeofence.Builder builder : invalid) {
            try {
                builder.build();
                // Reached only if build accepted an invalid builder.
                fail("built an invalid geofence");
            } catch (TSGeofence.Exception expected) {
            }
        }
    }

    @Test
    public void shouldPersistFollowsThePersistMode() throws Exception {
        TSConfig config = TSConfig.getInstance(context);
        TSLocation plain = new TSLocation(context, location(), "still");
        TSLocation geofence = new TSLocation(context, location(), "still");
        // The geofence data is all that sets this location apart from plain.
        geofence.setGeofence(new JSONObject().put("identifier", "home"));
        // Each persistMode with its expected result for a plain and a geofence location: 2 keeps
        // both, 1 only plain, -1 only geofence, 0 neither.
        int[] modes = {2, 1, -1, 0};
        boolean[][] expected = {{true, true}, {true, false}, {false, true}, {false, false}};
        for (int i = 0; i < modes.length; i++) {
            config.updateWithJSONObject(new JSONObject().put("persistMode", modes[i]));
            assertEquals("plain, mode " + modes[i], expected[i][0], config.shouldPersist(plain));
            assertEquals("geofence, mode " + modes[i], expected[i][1], config.shouldPersist(geofence));
        }
    }
}
