/*
 * Tracks the asynchronous operation started by a geofence transition intent, so the owning service
 * knows when it may stop. handleIntent checks permission and action, passes the GeofencingEvent to
 * FHGeofenceManager and keeps the returned operation id; -1 means no operation is tracked. A
 * FinishedListener, registered once with the manager, reacts to each fetch-and-update completion
 * by clearing or re-checking that id and asking the service to stop. The service is held weakly,
 * and onDestroy has to be called to take the listener off the manager.
 */
package calritec.geofencing;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;

import calritec.FHApplication;
import calritec.MyLog;

import java.lang.ref.WeakReference;

/*
This class gets the intents that indicate a geofence update, e.g. entering or exiting a location.
 */
class FHGeofenceUpdateGeofenceHandler {
    /**
     * Held weakly so that this handler does not keep a destroyed service reachable; once the
     * reference is cleared, maybeStopParentService does nothing.
     */
    private final WeakReference<FHGeofenceService> mParentService;
    /**
     * Added to the manager on the first geofence intent that passes validation, and removed only
     * in onDestroy.
     */
    private FinishedListener mFinishedListener = null;
    /**
     * Id of the latest operation started here, or -1. A newer event overwrites it, so only the
     * latest operation is waited for.
     */
    private int mMostRecentOperationId = -1;

    private static class FinishedListener implements FHGeofenceManager.OperationFinishedListener {
        final FHGeofenceUpdateGeofenceHandler mHandler;
        FinishedListener(FHGeofenceUpdateGeofenceHandler handler) {
            mHandler = handler;
        }
        @Override
        public void onFetchAndUpdateDirtyLocationsAsyncFinished(boolean isTimeout, boolean hasMorePendingMessages) {
            MyLog.d("FHGeofenceUpdateGeofenceHandler.notifyFetchAndUpdateDirtyLocationsAsyncFinishedMainThread(), isTimeout=" +
                    isTimeout + ", hasMorePendingMessages=" + hasMorePendingMessages);
            // The callback carries no operation id. So when the manager reports nothing else
            // pending, the id is cleared without asking the manager.
            if (!hasMorePendingMessages) {
                MyLog.d("FHGeofenceUpdateGeofenceHandler: Have no more pending operations.");
                mHandler.mMostRecentOperationId = -1;
                mHandler.maybeStopParentService();
            } else {
                // We still have pending operations. Check if we can stop the service now at least.
                final int mostRecentOperationId = mHandler.mMostRecentOperationId;
                final boolean hasPendingOperation = mHandler.checkAndUpdateHasPendingOperation();
                if (!hasPendingOperation) {
                    MyLog.d("FHGeofenceUpdateGeofenceHandler: Have pending operations, but most-recent " +
                            "operationId " + mostRecentOperationId + " is finished.");
                    mHandler.maybeStopParentService();
                }
            }
        }

        @Override
        public void onLocationsModifiedFinished() {
            // Ignore.
        }
    }

    FHGeofenceUpdateGeofenceHandler(FHGeofenceService parentService) {
        mParentService = new WeakReference<>(parentService);
    }

    // Returns true, if there is an asynchronous operation in the FHGeofenceManager.
    boolean handleIntent(Intent intent, Context context) {
        MyLog.d("FHGeofenceUpdateGeofenceHandler.handleIntent(): intent="+intent);

        // These guards repeat the service's own checks so the handler stands on its own; each one
        // returns false, meaning there is nothing to wait for.
        if (!FHGeofenceHelper.hasLocationPermissions(context)) {
            MyLog.d("FHGeofenceUpdateGeofenceHandler.handleIntent: Have no location permissions, " +
                    "cannot use geofencing.");
            return false;
        }

        if (intent == null) {
            MyLog.d("FHGeofenceUpdateGeofenceHandler.handleIntent(): Null intent " +
                    "in onStartCommand, nothing to do");
            return false;
        }

        MyLog.d("FHGeofenceUpdateGeofenceHandler.handleIntent, intent action: "+
                intent.getAction()+", package="+intent.getPackage()+
                ", type="+intent.getType()+", dataString="+intent.getDataString()+
                ", extras="+intent.getExtras());

        if (!FHGeofenceService.GEOFENCE_UPDATE_ACTION.equals(intent.getAction())) {
            MyLog.w("FHGeofenceUpdateGeofenceHandler.handleIntent: "+
                    "Unexpected intent action "+intent.getAction());
            return false;
        }

        FHGeofenceManager geofenceManager = FHGeofenceManager.getOrCreateInstance(
                FHApplication.getInstance());
        // Registered even if this event turns out to start no operation, unlike the force-fetch
        // handler, which registers only after it gets an operation id.
        if (mFinishedListener == null) {
            mFinishedListener = new FinishedListener(this);
            geofenceManager.addListener(mFinishedListener);
        }
        MyLog.d("FHGeofenceUpdateGeofenceHandler.handleIntent: Have GEOFENCE_UPDATE_ACTION " +
                "intent, handling geofencing event.");

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        int newOperationId = -1;
        // A transition of -1 means the intent holds no geofencing event, so the manager is not
        // called and newOperationId stays -1.
        if (geofencingEvent.getGeofenceTransition() == -1) {
            MyLog.e("FHGeofenceUpdateGeofenceHandler.handleIntent: "+
                    "Intent is not a GeofencingEvent");
        } else {
            MyLog.d("FHGeofenceUpdateGeofenceHandler.handleIntent: Have geofencingEvent");
            newOperationId = geofenceManager.onGeofenceUpdateAction(geofencingEvent);
        }

        if (newOperationId != -1) {
            MyLog.d("FHGeofenceUpdateGeofenceHandler.handleIntent: Have new operationId="+
                    newOperationId);
            mMostRecentOperationId = newOperationId;
        } else {
            MyLog.d("FHGeofenceUpdateGeofenceHandler.handleIntent: No new operation was started.");
        }

        // A previous id can still count here. For example, if id 5 from an earlier event is still
        // pending and this event returned -1, the method still returns true.
        if (mMostRecentOperationId == -1) {
            MyLog.d("FHGeofenceUpdateGeofenceHandler.handleIntent: Have no most-recent operationId.");
            return false;
        } else {
            // Asking the manager again catches an operation that already finished, so the service
            // is not kept alive for it.
            if (!geofenceManager.isOperationPending(mMostRecentOperationId)) {
                MyLog.d("FHGeofenceUpdateGeofenceHandler.handleIntent: Most-recent operationId " +
                        mMostRecentOperationId + " is no longer pending.");
                mMostRecentOperationId = -1;
                return false;
            }
        }

        return true;
    }

    private void maybeStopParentService() {
        FHGeofenceService parentService = mParentService.get();
        if (parentService != null) {
            parentService.maybeStopGeofenceService();
        }
    }

    /*
    Can be called by FHGeofenceService to ask if an async operation is in progress.
     */
    boolean checkAndUpdateHasPendingOperation() {
        // Besides giving the answer, this clears the tracked id when the manager is gone or the
        // operation is done, so the next call returns false straight away.
        if (mMostRecentOperationId == -1) {
            // No operation is tracked.
            return false;
        }
        FHGeofenceManager geofenceManager =
                FHGeofenceManager.getInstanceNoCreate();
        if (geofenceManager == null) {
            mMostRecentOperationId = -1;
            return false;
        }
        if (!geofenceManager.isOperationPending(mMostRecentOperationId)) {
            mMostRecentOperationId = -1;
            return false;
        }
        return true;
    }

    /**
     * Removing the listener lets the manager drop its reference to this handler;
     * FHGeofenceService.stopGeofenceService calls this before dropping the handler.
     */
    void onDestroy() {
        if (mFinishedListener != null) {
            FHGeofenceManager geofenceManager =
                    FHGeofenceManager.getInstanceNoCreate();
            if (geofenceManager != null) {
                geofenceManager.removeListener(mFinishedListener);
            }
            mFinishedListener = null;
        }
    }
}
