/*
 * Bridges native geofencing code and the Android side: static methods here are called from native
 * code to run timers, read stored passwords and report changed locations, while the native
 * declarations let Java reach back into the native controller. Timers live in a static map keyed
 * by ids handed to native code, so creation, lookup of user data and destruction all go through
 * that shared map. Single-shot timers and location updates are routed through the
 * FHGeofenceManager instance and do nothing if no instance exists.
 */
package calritec.geofencing;

import android.os.Looper;

import calritec.BJTimer;
import calritec.FHApplication;
import calritec.MyLog;
import calritec.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class CalritecJNI {
    /**
     * Live repeating or one-shot BJTimers, keyed by the positive ids returned from createTimer,
     * removed only in destroyTimer.
     */
    private static HashMap<Long, BJTimer> m_TimerByID = new HashMap<>();

    public static void fetchAndUpdateDirtyLocationsAsyncFinished(int status) {
        FHGeofenceManager.notifyFetchAndUpdateDirtyLocationsAsyncFinished(status);
    }

    public static long createTimer(float interval, boolean repeat, long proc, long userData) {
        long fid;
        // Picks the smallest positive id not in use, so ids are reused after destroyTimer; with
        // ids 1, 2 and 4 live it returns 3, and 0 is never issued.
        for (fid = 1; m_TimerByID.containsKey(fid); fid++) {}

        MyLog.d("geofencing.CalritecJNI.createTimer(): id=" + fid + ", interval=" + interval + ", repeat=" + repeat + ", proc=" + proc + ", userData=" + userData);

        // Index 0 holds the native proc and index 1 the native user data; timerUserData reads
        // index 1.
        ArrayList<Long> array = new ArrayList<>();
        array.add(proc);
        array.add(userData);

        final long timerId = fid;
        BJTimer timer = new BJTimer(interval, repeat, array, new BJTimer.OnTimeoutListener() {
            @Override
            public void timeout(BJTimer timer) {
                @SuppressWarnings("unchecked")
                ArrayList<Long> array = (ArrayList<Long>) timer.userData();
                long proc = array.get(0);
                // The timer id, not the stored user data, goes to native code; native code can
                // fetch the user data with timerUserData(timerId).
                timerProc(proc, timerId);
            }
        });
        m_TimerByID.put(fid, timer);
        timer.start();

        return fid;
    }

    /**
     * Stops the timer before dropping it from the map so no further timeouts fire for this id.
     */
    public static void destroyTimer(long fid) {
        BJTimer timer = m_TimerByID.get(fid);
        if (timer != null) {
            timer.stop();
            m_TimerByID.remove(fid);
        } else if (fid != 0) // 0 is an accepted id that should be ignored
            MyLog.e("geofencing.CalritecJNI.destroyTimer(): invalid timer " + fid);
    }

    /**
     * Returns 0 when the id is unknown, for example after destroyTimer.
     */
    public static long timerUserData(long fid) {
        BJTimer timer = m_TimerByID.get(fid);
        if (timer != null) {
            @SuppressWarnings("unchecked")
            ArrayList<Long> array = (ArrayList<Long>) timer.userData();
            return array.get(1);
        }

        return 0;
    }

    public static void App_SingleShotTimer(long timeMilliSeconds, final long func, final long userPtr) {
        App_SingleShotTimer2(timeMilliSeconds, func, userPtr);
    }

    private static void App_SingleShotTimer2(long timeMilliSeconds, final long func, final long userPtr) {
        MyLog.d("goefencing.FreathomeJNI.App_SingleShotTimer: timeMilliSeconds=" + timeMilliSeconds + ", func=" + func + ", userPtr=" + userPtr);
        final FHGeofenceManager manager = FHGeofenceManager.getInstanceNoCreate();
        if (manager == null)
            return;

        // The delay is in milliseconds, and the callback runs later on whatever the manager posts
        // to.
        manager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The controller is checked when the delay ends, not when it is scheduled,
                    // since it can become invalid during the wait.
                    if (!manager.isControllerValid()) {
                        MyLog.w("SingleshotTimer timeout expired, but FHGeofenceService controller is no longer valid");
                        return;
                    }

                    MyLog.d("goefencing.FreathomeJNI.App_SingleShotTimer runnable, func=" + func + ", userPtr=" + userPtr);
                    singleShotTimerTimeout(func, userPtr);
                }
            },
            timeMilliSeconds);
    }

    /**
     * The ssid and the result cross the native boundary as byte arrays and are converted to and
     * from String around Utils.readPassword.
     */
    public static byte[] FHKeyChain_ReadPassword(byte[] ssid) {
        return Utils.stringToByteArray(Utils.readPassword(
                FHApplication.getInstance().getApplicationContext(),
                Utils.byteArrayToString(ssid), false));
    }

    private static native byte[] langStringByNameI(byte[] key);

    public static native void enableNativeCrashReports(byte[] file);

    public static native void geoFencingLog(byte[] text);

    public static native long createController(byte[] filesPath, byte[] model);

    public static native boolean fetchAndUpdateDirtyLocationsAsync(long controllerHandle, int networkType, boolean allowServer);

    public static native void setLocationState(long controllerHandle, byte[] uid, boolean entered);

    public static native void singleShotTimerTimeout(long func, long userPtr);

    public static native void timerProc(long proc, long userData);

    public static native int geoLocationCount();

    public static native FHGeoLocation geoLocationByIndex(int index);

    public static void App_LocationsModified() {
        FHGeofenceManager manager = FHGeofenceManager.getInstanceNoCreate();
        if (manager == null)
            return;

        // Work is done only on the main thread; calls from other threads are logged and dropped.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MyLog.e("App_LocationsModified not called on main thread!");
            return;
        }

        try {
            manager.locationsModified();
        } catch (FHGeofenceManager.PermissionError e) {
            MyLog.e("App_LocationsModified: Permission error, cannot use geofences.");
        }
    }


    static void geoFencingLog(String stringToLog) {
        geoFencingLog(Utils.stringToByteArray(stringToLog));
    }


    static String langStringByName(String name) {
        return Utils.byteArrayToString(langStringByNameI(Utils.stringToByteArray(name)));
    }
}
