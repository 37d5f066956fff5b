/*
 * Runs as a started service that receives geofencing intents and sends each one, by its action,
 * either to a sub-handler created on first use or straight to the shared FHGeofenceManager. It
 * stops itself once nothing is left pending. On API 26 and later, every start first creates a
 * silent low-importance channel and enters the foreground with an ongoing notification. Each
 * sub-handler holds this service weakly and calls maybeStopGeofenceService when its tracked
 * operation finishes. The service also registers its own manager listener for modify-locations
 * completions. maybeStopGeofenceService stops only after both handlers and the manager's system
 * registration report idle, and stopGeofenceService tears the handlers down before leaving the
 * foreground.
 */
package calritec.geofencing;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import calritec.MyLog;
import calritec.R;
import calritec.Utils;

import java.util.Date;

// Foreground service that handles geofencing events and fetch/update requests, and stops
// itself once no operation is pending anymore.
public class FHGeofenceService extends Service {
    static {
        // Runs once, when the class is first initialized and before any instance exists; if the
        // library cannot be found, class initialization fails with an UnsatisfiedLinkError.
        System.loadLibrary("fhgeofencingservice");
    }

    // Used for communicating with the service.
    public static final String GEOFENCE_UPDATE_ACTION = "geofence_update";
    /**
     * Handled directly through onLocationsModifiedAction on the manager, with no sub-handler; its
     * completion arrives through mFinishedListener.
     */
    public static final String GEOFENCE_LOCATIONS_MODIFIED = "geofence_locations_modified";
    /**
     * Routed to the force-fetch handler, which starts an asynchronous fetch in the manager and
     * tracks its operation id.
     */
    public static final String GEOFENCE_FORCE_FETCH_AND_UPDATE = "geofence_force_fetch_and_update";

    // Just for debugging.
    private Date mLastStartupTimestamp = null;

    /**
     * Created on the first matching intent and reused by later starts, so its tracked operation id
     * survives between starts; it is reset to null only in stopGeofenceService.
     */
    private FHGeofenceUpdateGeofenceHandler mUpdateGeofenceHandler = null;
    /**
     * Same lifetime as mUpdateGeofenceHandler, but for force-fetch intents.
     */
    private FHGeofencingForceFetchAndUpdateHandler mForceFetchAndUpdateHandler = null;

    /**
     * This listener stays registered with the manager until the service is destroyed. Finished
     * modify-locations operations re-check whether the service can stop. Fetch completions are
     * left to the handlers' own listeners.
     */
    private final FHGeofenceManager.OperationFinishedListener mFinishedListener = new FHGeofenceManager.OperationFinishedListener() {
        @Override
        public void onFetchAndUpdateDirtyLocationsAsyncFinished(boolean isTimeout, boolean hasMorePendingMessages) {
            // Handled by the listeners of the sub-handlers.
        }

        @Override
        public void onLocationsModifiedFinished() {
            // This call may still return without stopping, because maybeStopGeofenceService also
            // waits for both handlers and for system registration.
            maybeStopGeofenceService();
        }
    };
    /**
     * Keeps every onStartCommand from adding the listener again, and tells onDestroy whether there
     * is anything to remove.
     */
    private boolean mFinishedListenerIsRegistered = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The tag is assigned through the class, so it changes the tag for every MyLog caller in
        // the process, not only for this service.
        MyLog.LOG_TAG = "f@h_geo";
        MyLog.setDebugFromFlags(this);
        Utils.readIsDebugVersionFromConfig(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.d("FHGeofenceService.onDestroy()");
        mLastStartupTimestamp = null;
        // getInstanceNoCreate means teardown never creates a manager just to remove a listener
        // from it.
        FHGeofenceManager manager = FHGeofenceManager.getInstanceNoCreate();
        if (mFinishedListenerIsRegistered && manager != null) {
            manager.removeListener(mFinishedListener);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        MyLog.d("FHGeofenceService.onStartCommand(), app 'com.abb.calritec', versionCode 179, git hash 9d0f146");
        // Records only the first start of this instance; later starts leave the value as it is,
        // and onDestroy clears it.
        if (mLastStartupTimestamp == null) {
            mLastStartupTimestamp = new Date();
        }
        MyLog.d("FHGeofenceService.onStartCommand: intent=" + intent+", flags="+
                flags+", startId="+startId);
        // Runs on every start; creating a channel with an id that already exists is allowed and
        // only updates its name and description.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                String name = getString(R.string.geofencing_notification_channel_name);
                String description = getString(R.string.geofencing_notification_channel_description);
                // This id must match the one given to the notification builder below, or the
                // foreground notification has no channel to post to.
                NotificationChannel channel = new NotificationChannel(
                        "f@h_geofencing_low", name, NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(description);
                channel.setSound(null, null);
                channel.enableLights(false);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }
        }

        // This comes before the permission and null-intent checks, so on these versions every
        // start posts the notification, even a start that stops again at once.
        if (Build.VERSION.SDK_INT >= 26) {
            Notification notification = new NotificationCompat.Builder(this, "f@h_geofencing_low")
                    .setContentTitle(getString(R.string.geofencing_foreground_notification_title))
                    .setContentText(getString(R.string.geofencing_foreground_notification_text))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setDefaults(0)
                    .setSound(null)
                    .setOngoing(true)
                    .build();
            MyLog.d("FHGeofenceService.onStartCommand: Starting foreground.");
            // stopForeground(true) in stopGeofenceService removes this notification again.
            startForeground(40002, notification);
        }

        if (!FHGeofenceHelper.hasLocationPermissions(this)) {
            // Without location permissions geofencing cannot be used, so stop the service.
            MyLog.d("FHGeofenceService.onStartCommand: Have no location permissions, " +
                    "cannot use geofencing. Stopping service again.");
            // Stops directly instead of through maybeStopGeofenceService, so pending handler
            // operations cannot keep the service running.
            stopGeofenceService();
            // Every path returns START_NOT_STICKY, so if the process is killed, the system does
            // not recreate the service until a new start intent arrives.
            return START_NOT_STICKY;
        }

        // A null intent has no action, but an earlier start may still be busy, so the service
        // stops only if nothing is pending.
        if (intent == null) {
            MyLog.d("FHGeofenceService.onStartCommand: Null intent " +
                    "in onStartCommand, nothing to do");
            maybeStopGeofenceService();
            return START_NOT_STICKY;
        }

        MyLog.d("FHGeofenceService.onStartCommand, intent action: "+
                intent.getAction()+", package="+intent.getPackage()+
                ", type="+intent.getType()+", dataString="+intent.getDataString()+
                ", extras="+intent.getExtras());

        // Unlike the teardown paths, this creates the manager if needed, because every action
        // below uses it.
        FHGeofenceManager geofenceManager = FHGeofenceManager.getOrCreateInstance(getApplication());

        if (!mFinishedListenerIsRegistered) {
            geofenceManager.addListener(mFinishedListener);
            mFinishedListenerIsRegistered = true;
        }

        // Any exception from dispatch is logged instead of crashing the service; the stop check
        // follows because the failed dispatch may have started nothing.
        try {
            handleIntentInternal(intent, geofenceManager);
        } catch (Exception e) {
            MyLog.e("FHGeofenceService.onStartCommand: Caught unexpected exception "+
                    "while trying to handle intent: "+e);
            maybeStopGeofenceService();
        }

        return START_NOT_STICKY;
    }

    /**
     * Dispatches on the action. For the two handler-backed actions, the service stays alive only
     * if the handler reports a running asynchronous operation. For modify-locations, it waits on
     * mFinishedListener. Every branch that starts nothing ends with a stop check.
     */
    private void handleIntentInternal(Intent intent, FHGeofenceManager geofenceManager) {
        if (GEOFENCE_UPDATE_ACTION.equals(intent.getAction())) {
            MyLog.d("FHGeofenceService.onStartCommand: Have "+
                    "GEOFENCE_UPDATE_ACTION intent, received a geofencing event from "+
                    "the system - starting to handle it.");
            if (mUpdateGeofenceHandler == null) {
                mUpdateGeofenceHandler = new FHGeofenceUpdateGeofenceHandler(this);
            }
            // handleIntent returns true only while the handler tracks a pending operation id; the
            // handler's own listener then calls maybeStopGeofenceService later.
            boolean hasAsyncOperation = mUpdateGeofenceHandler.handleIntent(intent, getApplicationContext());
            if (!hasAsyncOperation) {
                MyLog.d("FHGeofenceService.onStartCommand: No async operation was started " +
                        "by geofencing event. Checking if we can stop the service.");
                maybeStopGeofenceService();
            }
        } else if (GEOFENCE_FORCE_FETCH_AND_UPDATE.equals(intent.getAction())) {
            MyLog.d("FHGeofenceService.onStartCommand: Have "+
                    "GEOFENCE_FORCE_FETCH_AND_UPDATE intent, starting fetch and update.");
            if (mForceFetchAndUpdateHandler == null) {
                mForceFetchAndUpdateHandler = new FHGeofencingForceFetchAndUpdateHandler(this);
            }
            boolean hasAsyncOperation = mForceFetchAndUpdateHandler.handleIntent(intent, getApplicationContext());
            if (!hasAsyncOperation) {
                MyLog.d("FHGeofenceService.onStartCommand: No async operation was started " +
                        "by GEOFENCE_FORCE_FETCH_AND_UPDATE intent. Checking if we can stop the service.");
                maybeStopGeofenceService();
            }
        } else if (GEOFENCE_LOCATIONS_MODIFIED.equals(intent.getAction())) {
            MyLog.d("FHGeofenceService.onStartCommand: Have "+
                    "GEOFENCE_LOCATIONS_MODIFIED intent, calling locationsModified().");
            try {
                // false means no modify operation began, so there is no completion to wait for
                // from this intent, and the stop check has to run here.
                final boolean started =
                        geofenceManager.onLocationsModifiedAction();
                if (!started) {
                    MyLog.d("FHGeofenceService.onStartCommand: " +
                            "locationsModified() did not do anything. Checking if " +
                            "we can stop the service.");
                    maybeStopGeofenceService();
                }
            } catch (FHGeofenceManager.PermissionError e) {
                MyLog.w("FHGeofenceService.onStartCommand(): Have no permission to use " +
                        "geofences. Checking if we can stop the service.");
                maybeStopGeofenceService();
            }
        } else if ("geofence_background_fetch".equals(intent.getAction())) {
            // This is an obsolete alarm that may be registered from an earlier app version.
            MyLog.i("FHGeofenceService.onStartCommand(): Received obsolete "+
                    "geofence_background_fetch intent from a previous app version. " +
                    "Removing from AlarmManager.");
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // cancel removes alarms whose PendingIntent matches this one: same request code,
                // and an intent equal in action, data, type, component and categories, with extras
                // ignored.
                PendingIntent pendingIntent = PendingIntent.getService(
                        getApplicationContext(), 0 /* requestCode */,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.cancel(pendingIntent);
            } else {
                MyLog.e("FHGeofenceService.onStartCommand(): Have null AlarmManager, " +
                        "not removing obsolete alarm.");
            }
            MyLog.d("FHGeofenceService.onStartCommand(): Checking of we can stop the service.");
            maybeStopGeofenceService();
        } else {
            // Unknown actions, including a null action, end up here, since equals on the constant
            // returns false for null.
            MyLog.w("FHGeofenceService.onStartCommand(): Unexpected start command " +
                    intent.getAction() + ", not doing anything. Checking if we can stop " +
                    "the service.");
            maybeStopGeofenceService();
        }
    }

    /**
     * Tears down without checking for pending work. Each handler removes its manager listener and
     * is dropped, so a later start creates fresh handlers with no tracked id. The service's own
     * listener stays registered until onDestroy.
     */
    public void stopGeofenceService() {
        if (mUpdateGeofenceHandler != null) {
            mUpdateGeofenceHandler.onDestroy();
            mUpdateGeofenceHandler = null;
        }
        if (mForceFetchAndUpdateHandler != null) {
            mForceFetchAndUpdateHandler.onDestroy();
            mForceFetchAndUpdateHandler = null;
        }

        // The boolean removeNotification parameter of stopForeground() makes the
        // notification disappear. We want that, so we set it to true, meaning "remove notification".
        stopForeground(true);

        // Stop the service here.
        stopSelf();
    }

    // Stop the service if no pending operations are left.
    void maybeStopGeofenceService() {
        // The checks run in order and return at the first busy one.
        // checkAndUpdateHasPendingOperation also clears a handler's id once its operation is no
        // longer pending, so later calls see that handler as idle.
        MyLog.d("FHGeofenceService.maybeStopGeofenceService()");

        // The sub-handlers track their own pending state, so ask them directly.
        if (mUpdateGeofenceHandler != null && mUpdateGeofenceHandler.checkAndUpdateHasPendingOperation()) {
            MyLog.d("FHGeofenceService.maybeStopGeofenceService(): update handler still busy");
            return;
        }
        if (mForceFetchAndUpdateHandler != null && mForceFetchAndUpdateHandler.checkAndUpdateHasPendingOperation()) {
            MyLog.d("FHGeofenceService.maybeStopGeofenceService(): forcefetchandupdate handler still busy");
            return;
        }

        // If no manager exists, nothing can be registering to the system, and the service stops.
        FHGeofenceManager manager = FHGeofenceManager.getInstanceNoCreate();
        if (manager != null) {
            if (manager.isRegisteringGeofencesToSystem()) {
                MyLog.d("FHGeofenceService.maybeStopGeofenceService(): is registering to system still busy");
                return;
            }
        }

        MyLog.d("Stopping geofencing service.");
        stopGeofenceService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients talk to the service only through start intents
        // carrying the action constants above.
        return null;
    }
}
