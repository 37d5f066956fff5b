/*
 * Starts a forced fetch-and-update in FHGeofenceManager for the owning service and tracks the
 * returned operation id until the manager reports it finished. handleIntent checks permission and
 * action. The nested FinishedListener clears or re-checks the id on each fetch completion and asks
 * the service whether it can stop. onDestroy removes that listener. The value -1 means no
 * operation is tracked, and the service is held only weakly.
 */
package calritec.geofencing;

import android.content.Context;
import android.content.Intent;

import calritec.FHApplication;
import calritec.MyLog;

import java.lang.ref.WeakReference;

/*
This class gets the intents that indicate a "fetch and update dirty locations" action.
 */
class FHGeofencingForceFetchAndUpdateHandler {
    private final WeakReference<FHGeofenceService> mParentService;
    private FinishedListener mFinishedListener = null;
    /**
     * Last id returned by onForceFetchAndUpdateAction, or -1; a repeated forced fetch replaces it,
     * so only the newest operation is waited for.
     */
    private int mMostRecentOperationId = -1;

    private static class FinishedListener implements FHGeofenceManager.OperationFinishedListener {
        final FHGeofencingForceFetchAndUpdateHandler mHandler;
        FinishedListener(FHGeofencingForceFetchAndUpdateHandler handler) {
            mHandler = handler;
        }
        @Override
        public void onFetchAndUpdateDirtyLocationsAsyncFinished(boolean isTimeout, boolean hasMorePendingMessages) {
            MyLog.d("FHGeofencingForceFetchAndUpdateHandler.notifyFetchAndUpdateDirtyLocationsAsyncFinishedMainThread(), isTimeout=" +
                    isTimeout + ", hasMorePendingMessages=" + hasMorePendingMessages);
            // The callback carries no operation id, so hasMorePendingMessages decides between
            // clearing the id outright and asking the manager about it.
            if (!hasMorePendingMessages) {
                MyLog.d("FHGeofencingForceFetchAndUpdateHandler: Have no more pending operations.");
                mHandler.mMostRecentOperationId = -1;
                mHandler.maybeStopParentService();
            } else {
                // We still have pending operations. Check if we can stop the service now at least.
                final int mostRecentOperationId = mHandler.mMostRecentOperationId;
                final boolean hasPendingOperation = mHandler.checkAndUpdateHasPendingOperation();
                if (!hasPendingOperation) {
                    MyLog.d("FHGeofencingForceFetchAndUpdateHandler: Have pending operations, but most-recent " +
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

    FHGeofencingForceFetchAndUpdateHandler(FHGeofenceService parentService) {
        mParentService = new WeakReference<>(parentService);
    }

    // Returns true, if there is an asynchronous operation in the FHGeofenceManager.
    boolean handleIntent(Intent intent, Context context) {
        MyLog.d("FHGeofencingForceFetchAndUpdateHandler.handleIntent(): intent="+intent);

        if (!FHGeofenceHelper.hasLocationPermissions(context)) {
            MyLog.d("FHGeofencingForceFetchAndUpdateHandler.handleIntent: Have no location permissions, " +
                    "cannot use geofencing.");
            return false;
        }

        if (intent == null) {
            MyLog.d("FHGeofencingForceFetchAndUpdateHandler.handleIntent(): Null intent " +
                    "in onStartCommand, nothing to do");
            return false;
        }

        MyLog.d("FHGeofencingForceFetchAndUpdateHandler.handleIntent, intent action: "+
                intent.getAction()+", package="+intent.getPackage()+
                ", type="+intent.getType()+", dataString="+intent.getDataString()+
                ", extras="+intent.getExtras());

        if (!FHGeofenceService.GEOFENCE_FORCE_FETCH_AND_UPDATE.equals(intent.getAction())) {
            MyLog.w("FHGeofencingForceFetchAndUpdateHandler.handleIntent: Unexpected intent action "+intent.getAction());
            return false;
        }

        FHGeofenceManager geofenceManager = FHGeofenceManager.getOrCreateInstance(
                FHApplication.getInstance());
        MyLog.d("FHGeofencingForceFetchAndUpdateHandler.handleIntent: Have " +
                "GEOFENCE_FORCE_FETCH_AND_UPDATE intent, handling geofencing event.");
        // When this is -1, the method returns before registering a listener or changing the
        // tracked id. An earlier pending id is not reported here, but the service's stop check
        // still consults it through checkAndUpdateHasPendingOperation.
        int newOperationId = geofenceManager.onForceFetchAndUpdateAction();
        if (newOperationId == -1) {
            MyLog.d("FHGeofencingForceFetchAndUpdateHandler.handleIntent: No async operation was started.");
            return false;
        }
        MyLog.d("FHGeofencingForceFetchAndUpdateHandler.handleIntent: Have new operationId=" + newOperationId);

        // Registered once, and only after a real operation exists, so the manager never holds this
        // listener for a handler that never started anything.
        if (mFinishedListener == null) {
            mFinishedListener = new FinishedListener(this);
            geofenceManager.addListener(mFinishedListener);
        }
        mMostRecentOperationId = newOperationId;

        return true;
    }

    private void maybeStopParentService() {
        FHGeofenceService parentService = mParentService.get();
        if (parentService != null) {
            parentService.maybeStopGeofenceService();
        }
    }

    boolean checkAndUpdateHasPendingOperation() {
        // Besides giving the answer, this clears the id when the manager is gone or the operation
        // is done, so later calls return false at once.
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
     * Called from FHGeofenceService.stopGeofenceService; it removes the listener so the manager no
     * longer calls into this handler or holds it.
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
