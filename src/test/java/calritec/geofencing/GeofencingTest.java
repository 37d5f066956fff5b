/*
 * Exercises geofencing through its entry points: the boot broadcast, the background fetch job and
 * FHGeofenceService started with each action it handles. Each test begins with geofencing on, a
 * SysAP with three locations, the manager singleton cleared, every geofence from an earlier test
 * removed and location permission granted. The service turns locations into geofences, passes
 * enter and exit transitions to the controller and starts fetch operations numbered by the
 * manager. It stops itself only after the last fetch has finished or timed out. The tests follow
 * this through the registered geofences, geofencing_service.log and the service's stop state under
 * Robolectric's clock.
 */
package calritec.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import calritec.AppTest;
import calritec.FHBootReceiver;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Geofencing from its starts: boot, the job and the service's intents. */
@RunWith(RobolectricTestRunner.class)
public class GeofencingTest extends AppTest {
    /**
     * loc-none has radius 0 and yields no geofence, which leaves two fences for the three
     * locations.
     */
    private static final String SYSAP = "{\"name\": \"Home\", \"locations\": ["
            + "{\"uid\": \"loc-home\", \"name\": \"Home\", \"latitude\": 50.9, \"longitude\": 6.9, \"radius\": 150},"
            + "{\"uid\": \"loc-none\", \"name\": \"Nowhere\", \"latitude\": 0, \"longitude\": 0, \"radius\": 0},"
            + "{\"uid\": \"loc-office\", \"name\": \"Office\", \"latitude\": 50.7, \"longitude\": 7.1, \"radius\": 80}]}";
    private final Thread.UncaughtExceptionHandler mHandler = Thread.getDefaultUncaughtExceptionHandler();
    private ServiceController<FHGeofenceService> service;

    @Before
    public void setUp() throws Exception {
        setUpApp("{\"GeoFencingEnabled\": true}", SYSAP);
        // Clearing the singleton restarts the operation ids, which is why each test sees its first
        // fetch numbered 1.
        setStatic(FHGeofenceManager.class, "mInstance", null);
        // The registry is static and survives between tests, so each earlier registration is
        // removed through the client.
        for (PendingIntent pi : GeofencingClient.registeredGeofences().keySet()) {
            com.google.android.gms.location.LocationServices.getGeofencingClient(app).removeGeofences(pi);
        }
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(mHandler);
    }

    private String serviceLog() throws Exception {
        File f = new File(app.getFilesDir(), "geofencing_service.log");
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
    }

    /**
     * Reuses one service instance and hands it each new intent, so later assertions see the state
     * built up by earlier starts; tests set service to null to get a fresh instance.
     */
    private void startService(Intent intent) {
        if (service == null) service = Robolectric.buildService(FHGeofenceService.class, intent).create();
        else service.withIntent(intent);
        service.startCommand(0, 1);
    }

    /** The device boots after geofencing was set up once, which enabled the boot receiver. */
    private void boot() {
        // A disabled receiver gets no broadcast, so it is enabled before the boot broadcast is
        // sent.
        app.getPackageManager().setComponentEnabledSetting(new android.content.ComponentName(app, FHBootReceiver.class),
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, android.content.pm.PackageManager.DONT_KILL_APP);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    private boolean stopped() {
        return Shadows.shadowOf(service.get()).isStoppedBySelf();
    }

    /**
     * Builds a geofence_update intent carrying the transition and the triggering location ids
     * under the extra keys GeofencingEvent reads.
     */
    private static Intent event(int transition, String... uids) {
        return new Intent("geofence_update")
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_TRIGGERING_IDS, new ArrayList<>(Arrays.asList(uids)));
    }

    @Test
    public void locationsBecomeGeofencesRegisteredWithOnePendingIntent() throws Exception {
        startService(new Intent("geofence_locations_modified"));
        Map<PendingIntent, List<Geofence>> registered = GeofencingClient.registeredGeofences();
        assertEquals(1, registered.size());
        PendingIntent pi = registered.keySet().iterator().next();
        assertEquals("geofence_update", Shadows.shadowOf(pi).getSavedIntent().getAction());
        // A single PendingIntent, whose intent has the geofence_update action, covers all fences.
        assertEquals(3, (int) GeofencingClient.initialTriggers().get(pi));
        List<Geofence> fences = registered.get(pi);
        assertEquals(2, fences.size());
        assertEquals("Geofence[loc-home 50.9,6.9 r=150.0 transitions=3 expires=-1]", fences.get(0).toString());
        assertEquals("loc-office", fences.get(1).getRequestId());
        assertTrue(stopped());
        // Once registration is done the service leaves the foreground and removes its notification
        // before stopping.
        assertTrue(Shadows.shadowOf(service.get()).isForegroundStopped() && Shadows.shadowOf(service.get()).getNotificationShouldRemoved());

        // Rewriting sysap.json with only a zero-radius location leaves nothing to register.
        write("sysap.json", "{\"locations\": [{\"uid\": \"x\", \"radius\": 0}]}");
        FHGeofenceService first = service.destroy().get();
        service = null;
        startService(new Intent("geofence_locations_modified"));
        assertTrue(GeofencingClient.registeredGeofences().isEmpty());
        assertTrue(stopped());
        // The destroyed service's finished listener must not remain among the manager's listeners.
        List<WeakReference<?>> listeners = ReflectionHelpers.getField(FHGeofenceManager.getInstanceNoCreate(), "mListeners");
        for (WeakReference<?> listener : listeners) {
            assertNotSame(ReflectionHelpers.getField(first, "mFinishedListener"), listener.get());
        }
    }

    @Test
    public void enterAndExitReachTheControllerAndTheServiceWaitsForTheFetch() throws Exception {
        startService(event(Geofence.GEOFENCE_TRANSITION_ENTER, "loc-home", "loc-office"));
        // Each triggering id is set in the given order, and then one fetch is started without
        // server access.
        assertTrue(serviceLog(), serviceLog().contains("setLocationState loc-home true\nsetLocationState loc-office true\n"
                + "fetchAndUpdateDirtyLocationsAsync 1 allowServer=false\n"));
        assertFalse(stopped());
        // The second event arrives 500 ms in. At 600 ms after it the service still runs, and 500
        // ms later it has stopped, so the wait follows the later fetch, not the first.
        idleFor(500);
        startService(event(Geofence.GEOFENCE_TRANSITION_EXIT, "loc-home"));
        assertTrue(serviceLog(), serviceLog().endsWith("setLocationState loc-home false\nfetchAndUpdateDirtyLocationsAsync 2 allowServer=false\n"));
        idleFor(600);
        assertFalse(stopped());
        idleFor(500);
        assertTrue(stopped());
    }

    @Test
    public void aFetchWithAnIdAbove127KeepsTheServiceRunningUntilItFinishes() throws Exception {
        // 128 is the first id above 127; it must appear unchanged in the log and still hold the
        // service until its fetch finishes.
        ReflectionHelpers.setField(FHGeofenceManager.getOrCreateInstance(app), "mNextFetchAndUpdateOperationId", 128);
        startService(event(Geofence.GEOFENCE_TRANSITION_ENTER, "loc-home"));
        assertTrue(serviceLog(), serviceLog().endsWith("fetchAndUpdateDirtyLocationsAsync 128 allowServer=false\n"));
        assertFalse(stopped());
        idleFor(1000);
        assertTrue(stopped());
    }

    @Test
    public void eventsWithErrorsDwellOrNothingStartNoFetch() throws Exception {
        // A dwell transition, an error code and an intent without event data each stop the service
        // with no fetch; service is reset between them so each case runs in a new instance.
        startService(event(Geofence.GEOFENCE_TRANSITION_DWELL, "loc-home"));
        assertTrue(stopped());
        service = null;
        startService(event(Geofence.GEOFENCE_TRANSITION_ENTER, "loc-home").putExtra(GeofencingEvent.EXTRA_ERROR_CODE, 1000));
        assertTrue(stopped());
        service = null;
        startService(new Intent("geofence_update"));
        assertTrue(stopped());
        assertFalse(serviceLog(), serviceLog().contains("fetchAndUpdate"));
    }

    @Test
    public void forcedFetchAndOtherActions() throws Exception {
        // Among the actions tested here, only the forced fetch runs with allowServer=true.
        startService(new Intent("geofence_force_fetch_and_update"));
        assertTrue(serviceLog().contains("fetchAndUpdateDirtyLocationsAsync 1 allowServer=true\n"));
        assertFalse(stopped());
        idleFor(500);
        startService(new Intent("geofence_force_fetch_and_update"));
        idleFor(600);
        assertFalse(stopped());
        idleFor(500);
        assertTrue(stopped());
        // Background-fetch, unknown and null intents all stop the service at once.
        for (Intent other : new Intent[] {new Intent("geofence_background_fetch"), new Intent("something_else"), null}) {
            service = null;
            startService(other);
            assertTrue(stopped());
        }
    }

    @Test
    public void withoutLocationPermissionTheServiceStopsAndTheJobDoesNotRun() throws Exception {
        // Without the permission the service stops at once, the job refuses to start and nothing
        // is fetched.
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startService(new Intent("geofence_force_fetch_and_update"));
        assertTrue(Shadows.shadowOf(service.get()).isForegroundStopped() && Shadows.shadowOf(service.get()).getNotificationShouldRemoved());
        assertTrue(stopped());
        assertFalse(Robolectric.buildService(FHGeofenceBackgroundFetchJob.class).create().get().onStartJob(null));
        assertFalse(serviceLog().contains("fetchAndUpdate"));

        // Clears earlier starts so that getNextStartedService shows only what boot starts; without
        // the permission boot starts nothing and schedules no job.
        Shadows.shadowOf(app).clearStartedServices();
        boot();
        assertNull(Shadows.shadowOf(app).getNextStartedService());
        assertTrue(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().isEmpty());
    }

    @Test
    public void bootSchedulesTheJobWhichFetchesAndFinishes() throws Exception {
        boot();
        assertEquals("geofence_locations_modified", Shadows.shadowOf(app).getNextStartedService().getAction());
        // Job 50001 repeats every 1800000 ms, which is 30 minutes, and needs any network.
        android.app.job.JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(50001);
        assertEquals(1800000, job.getIntervalMillis());
        assertEquals(android.app.job.JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());

        FHGeofenceBackgroundFetchJob fetchJob = Robolectric.buildService(FHGeofenceBackgroundFetchJob.class).create().get();
        // onStartJob returns true while the fetch is still running, and the job is marked finished
        // once the fetch completes, within 1000 ms here.
        assertTrue(fetchJob.onStartJob(null));
        assertFalse(Shadows.shadowOf(fetchJob).getIsJobFinished());
        idleFor(1000);
        assertTrue(Shadows.shadowOf(fetchJob).getIsJobFinished());
    }

    /**
     * Replaces the native fetch with one that reports a started fetch and never finishes it.
     */
    @Implements(value = CalritecJNI.class, isInAndroidSdk = false)
    public static class FetchNeverFinishes {
        @Implementation
        protected static boolean fetchAndUpdateDirtyLocationsAsync(long controller, int operationId, boolean allowServer) {
            return true;
        }
    }

    @Test
    @Config(shadows = FetchNeverFinishes.class)
    public void aFetchThatNeverFinishesTimesOutAfterFiveMinutes() {
        startService(new Intent("geofence_force_fetch_and_update"));
        // The service holds on through 299999 ms and has stopped at 300000 ms, five minutes after
        // the fetch began.
        idleFor(299999);
        assertFalse(stopped());
        idleFor(1);
        assertTrue(stopped());
    }
}
