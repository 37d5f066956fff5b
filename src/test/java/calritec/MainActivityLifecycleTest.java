/*
 * Drives MainActivity through Robolectric lifecycle steps, launch intents and permission
 * callbacks, and checks the calls it makes into the native core as recorded in the shared test
 * log. Each test starts the activity through the AppTest helpers with geofencing off and a SysAP
 * named Home. It then compares the log text taken after markLog, the pending JobScheduler jobs,
 * the dialogs shown or the layout's size. The geofencing tests rewrite settings.conf before start,
 * because what the activity does at start depends on that setting.
 */
package calritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;

import calritec.ui.MainLayout;

import com.eltator.pyramidui.PyramidUIJNI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Lifecycle, launch parameters and permissions. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityLifecycleTest extends AppTest {
    /**
     * Message of the location explanation dialog; dialogWith finds the dialog by this text, and a
     * null result means it was not shown.
     */
    private static final String LOCATION_TEXT = "Geofencing needs access to your location";

    @Before
    public void setUp() throws Exception {
        setUpApp("{\"GeoFencingEnabled\": false}", "{\"name\": \"Home\"}");
    }

    /**
     * Builds an explicit MainActivity intent with the given action, adding a data URI only when
     * data is non-null, as an open-sysap launch does.
     */
    private Intent intent(String action, String data) {
        Intent i = new Intent(app, MainActivity.class).setAction(action);
        return data != null ? i.setData(Uri.parse(data)) : i;
    }

    @Test
    public void pauseAndResumeReachTheCore() {
        ActivityController<MainActivity> c = start(null);
        // The mark is taken after start so the exact match below holds only the two calls made by
        // pause and resume; the null given to AppWillEnterForeground shows that no SysAP was
        // requested.
        markLog();
        c.pause();
        assertTrue(ToNative.IsSuspended());
        c.resume();
        assertEquals("AppDidEnterBackground()\nAppWillEnterForeground(null)\n", log());
    }

    @Test
    public void backGoesToTheBarcodeViewThenTheCoreThenFinishes() {
        MainActivity activity = start(null).get();
        try {
            // Puts a scanner view into the singleton layout's private field so the first back
            // press has a barcode view to close.
            java.lang.reflect.Field f = MainLayout.class.getDeclaredField("mBarcodeScannerView");
            f.setAccessible(true);
            f.set(MainLayout.getInstance(), new calritec.ui.barcode.BarcodeScannerView(activity));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        markLog();
        // The first press only removes the scanner view, so the core gets no onBackPressed and the
        // activity keeps running; the second press goes to the core and finishes the activity.
        activity.onBackPressed();
        assertNull(MainLayout.getInstance().getBarcodeScannerView());
        assertFalse(log().contains("onBackPressed"));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertEquals("onBackPressed()\n", log());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void configurationChangeLaysTheLayoutOutToTheDisplay() {
        ActivityController<MainActivity> c = start(null);
        // Copies the current configuration so that only the orientation differs.
        Configuration config = new Configuration(c.get().getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        c.configurationChange(config);
        android.graphics.Point size = new android.graphics.Point();
        c.get().getWindowManager().getDefaultDisplay().getSize(size);
        // After the change the layout's size equals the size of the default display on both axes.
        assertEquals(size.x, MainLayout.getInstance().getWidth());
        assertEquals(size.y, MainLayout.getInstance().getHeight());
    }

    @Test
    public void openSysapIntentConnectsToThatSysap() {
        // The UUID handed to the core is the path of the sysap-uuid URI without its leading slash.
        start(intent("open-sysap", "sysap-uuid:/1234"));
        assertTrue(log(), log().contains("AppWillEnterForeground(1234)"));
    }

    @Test
    public void pushExtrasConnectToTheSysapOnceAndANewIntentReplacesThem() {
        Intent push = new Intent(app, MainActivity.class).putExtra("type", "message").putExtra("sysap-uuid", "abcd");
        // Extras with type message and a sysap-uuid connect to that SysAP on the first
        // foregrounding only.
        ActivityController<MainActivity> c = start(push);
        assertTrue(log().contains("AppWillEnterForeground(abcd)"));
        markLog();
        // A plain pause and resume does not reuse the extras, so the core is told null.
        c.pause().resume();
        assertTrue(log(), log().contains("AppWillEnterForeground(null)"));
        markLog();
        // newIntent between pause and resume replaces the launch parameters, so the open-sysap
        // data is used on this resume.
        c.pause().newIntent(intent("open-sysap", "sysap-uuid:/5678")).resume();
        assertTrue(log(), log().contains("AppWillEnterForeground(5678)"));
        markLog();
        // Extras with a type other than message are ignored, even when a sysap-uuid is present.
        c.pause().newIntent(new Intent(app, MainActivity.class).putExtra("type", "other").putExtra("sysap-uuid", "x")).resume();
        assertTrue(log(), log().contains("AppWillEnterForeground(null)"));
    }

    @Test
    public void autherrorShowsTheResetDialogWhoseResetResetsTheWidget() {
        start(new Intent(app, MainActivity.class).putExtra("appParam", "autherror"));
        Dialog dialog = dialogWith("Reset the widget and log in again.");
        assertNotNull(dialog);
        markLog();
        // The positive button of the reset dialog leads to exactly one resetWidget call.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("resetWidget()\n", log());
    }

    @Test
    public void selectsysapMarksWidgetSettingsBeforeTheSwitchThenShowsThem() {
        start(new Intent(app, MainActivity.class).putExtra("appParam", "selectsysap"));
        String log = log();
        // Widget settings are marked as showing before the foreground call, and the reset, the
        // menu close and the settings view follow it in this order.
        assertTrue(log, log.contains("setWidgetSettingsIsShowing()\nAppWillEnterForeground(null)\n"
                + "resetWidget()\ncloseMainMenu(false)\nshowWidgetSettingsView()\n"));
    }

    private int[] pendingJobs() {
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // IDs of all pending jobs, in the order JobScheduler lists them.
        return js.getAllPendingJobs().stream().mapToInt(j -> j.getId()).toArray();
    }

    @Test
    public void geofencingAsksOnceForLocationAndAGrantSchedulesTheJob() throws Exception {
        write("settings.conf", "{\"GeoFencingEnabled\": true}");
        MainActivity activity = start(null).get();
        Dialog explanation = dialogWith(LOCATION_TEXT);
        assertNotNull(explanation);
        // The preference is written when the explanation is shown, and it is what keeps a later
        // start from asking again.
        assertTrue(app.getSharedPreferences("calritec.sp", 0).contains("didAskForLocationPermission"));
        click(explanation, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.REQUEST_CODE_REQUEST_PERMISSION_FOR_GEOFENCING, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        // A grant schedules job 50001 and enables the boot receiver; a later denial for the same
        // request leaves no pending job.
        activity.onRequestPermissionsResult(20004, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(50001, pendingJobs()[0]);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, FHBootReceiver.class)));
        activity.onRequestPermissionsResult(20004, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(0, pendingJobs().length);

        // Clears the dialog record so that dialogWith sees only what the second start shows.
        org.robolectric.shadows.ShadowDialog.reset();
        start(null);
        assertNull(dialogWith(LOCATION_TEXT));
    }

    @Test
    public void grantedLocationSchedulesTheJobAtStartAndDisabledGeofencingCancelsIt() throws Exception {
        write("settings.conf", "{\"GeoFencingEnabled\": true}");
        // With the permission already granted no explanation appears and start schedules the job
        // directly; a start after geofencing is switched off in settings.conf leaves no pending
        // job.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(null);
        assertNull(dialogWith(LOCATION_TEXT));
        assertEquals(50001, pendingJobs()[0]);
        write("settings.conf", "{\"GeoFencingEnabled\": false}");
        start(null);
        assertEquals(0, pendingJobs().length);
    }

    @Test
    public void uiToolkitPermissionRequestGetsZeroForGranted() {
        MainActivity activity = start(null).get();
        // The callback value set before each result is passed back unchanged with it: granted
        // becomes 0 and denied becomes 1.
        PyramidUIJNI.permissionResultFunc = 77;
        markLog();
        activity.onRequestPermissionsResult(30000, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        PyramidUIJNI.permissionResultFunc = 78;
        activity.onRequestPermissionsResult(30000, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("permissionResult(0, 77)\npermissionResult(1, 78)\n", log());
    }
}
