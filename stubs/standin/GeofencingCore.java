// Stand-in for the native library fhgeofencingservice (the geofencing controller): Robolectric
// runs these in place of calritec.geofencing.CalritecJNI's native methods. Locations come from
// sysap.json; a fetch answers true and reports itself finished a second later; each call is
// written to <filesDir>/geofencing_service.log.
package standin;

import android.os.Handler;
import android.os.Looper;

import calritec.geofencing.CalritecJNI;
import calritec.geofencing.FHGeoLocation;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(value = CalritecJNI.class, isInAndroidSdk = false)
public class GeofencingCore {
    /** How long a fetch of the locations takes. */
    public static final long FETCH_MS = 1000;

    private static void log(String line) {
        Core.writeFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "geofencing_service.log"), line + "\n", true);
    }

    @Implementation
    protected static long createController(byte[] language, byte[] filesDir) {
        log("createController " + Core.str(language));
        return PyramidUICore.newHandle();
    }

    @Implementation
    protected static boolean fetchAndUpdateDirtyLocationsAsync(long controller, int operationId, boolean allowServer) {
        log("fetchAndUpdateDirtyLocationsAsync " + operationId + " allowServer=" + allowServer);
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> CalritecJNI.fetchAndUpdateDirtyLocationsAsyncFinished(operationId), FETCH_MS);
        return true;
    }

    @Implementation
    protected static void setLocationState(long controller, byte[] uid, boolean entered) {
        log("setLocationState " + Core.str(uid) + " " + entered);
    }

    @Implementation
    protected static int geoLocationCount() {
        return Core.locations(RuntimeEnvironment.getApplication().getFilesDir()).length();
    }

    @Implementation
    protected static FHGeoLocation geoLocationByIndex(int index) {
        return Core.location(RuntimeEnvironment.getApplication().getFilesDir(), index);
    }

    @Implementation
    protected static void geoFencingLog(byte[] text) {
        log(Core.str(text));
    }

    @Implementation
    protected static byte[] langStringByNameI(byte[] name) {
        return Core.bytes(Core.langString(Core.str(name)));
    }

    @Implementation protected static void enableNativeCrashReports(byte[] dir) { log("enableNativeCrashReports " + Core.str(dir)); }
    @Implementation protected static void singleShotTimerTimeout(long func, long userPtr) { log("singleShotTimerTimeout " + func + " " + userPtr); }
    @Implementation protected static void timerProc(long proc, long timerId) { log("timerProc " + proc + " " + timerId); }
}
