/*
 * Rebuilds the circular geofences registered with the Play services geofencing client from the
 * locations the native layer reports. The native count and per-index lookup feed a list of
 * Geofence objects, skipping null entries and those with radius 0. Existing geofences are removed
 * and the new ones added, both under one cached PendingIntent that starts FHGeofenceService with
 * its update action. Results arrive asynchronously through task listeners that log to both MyLog
 * and the native geofencing log and then run the caller's callback.
 */
package calritec.geofencing;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import calritec.MyLog;

import java.util.ArrayList;

class FHLocationManager {
    /**
     * Keeps the application context so the client and pending intent are tied to the app rather
     * than to the context passed in.
     */
    final private Context mApplicationContext;
    final private GeofencingClient mGeofencingClient;
    /**
     * Null until the first locationsModified call, then reused so removal and addition always
     * refer to the same PendingIntent.
     */
    private PendingIntent mGeofenceUpdatePendingIntent = null;

    FHLocationManager(Context context) {
        MyLog.d("Initializing geofencing client");
        mApplicationContext = context.getApplicationContext();
        mGeofencingClient = LocationServices.getGeofencingClient(mApplicationContext);
    }

    /**
     * Builds the intent once; request code 0 with FLAG_UPDATE_CURRENT yields the same
     * PendingIntent identity on each call. On Android O and later a foreground-service intent is
     * used, since background service starts are restricted there.
     */
    private PendingIntent makeGeofenceUpdatePendingIntent(Context context) {
        if (mGeofenceUpdatePendingIntent == null) {
            Intent intent = new Intent(context, FHGeofenceService.class);
            intent.setAction(FHGeofenceService.GEOFENCE_UPDATE_ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mGeofenceUpdatePendingIntent = PendingIntent.getForegroundService(
                        context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            else
                mGeofenceUpdatePendingIntent = PendingIntent.getService(
                        context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return mGeofenceUpdatePendingIntent;
    }

    @SuppressWarnings("MissingPermission")
    boolean locationsModified(final Runnable finishedCallback) throws FHGeofenceManager.PermissionError {
        // Geofences require the ACCESS_FINE_LOCATION permission, so PermissionError is thrown without it.

        if (ContextCompat.checkSelfPermission(mApplicationContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            MyLog.w("FHLocationManager.locationsModified(): Have no permission for ACCESS_FINE_LOCATION, cannot use geofences.");
            throw new FHGeofenceManager.PermissionError();
        }

        // Locations are fetched by index from 0 to count - 1, so count and geoLocationByIndex must
        // describe the same native list.
        final int count = CalritecJNI.geoLocationCount();
        MyLog.d("FHLocationManager.locationsModified(), new count=" + count);
        CalritecJNI.geoFencingLog("locationsModified, new count=" + count);

        ArrayList<Geofence> geofences = new ArrayList<>();
        // Reserve space for all locations, even though invalid ones (radius = 0) are skipped below.
        geofences.ensureCapacity(count);

        for (int i = 0; i < count; ++i) {
            FHGeoLocation location = CalritecJNI.geoLocationByIndex(i);
            if (location == null) {
                MyLog.e("Failed to create geolocation for index " + i);
                continue;
            }

            MyLog.d("Have GeoLocation uid=" + location.mUid + ", displayName=" + location.mDisplayName);
            CalritecJNI.geoFencingLog("Have GeoLocation uid=" + location.mUid + ", displayName=" + location.mDisplayName);

            // Radius 0 is compared exactly; any other value, including very small ones, is kept
            // and later narrowed to float.
            if (location.mRadius == 0.0) {
                MyLog.e("Invalid GeoLocation radius 0.0" +
                        " for uid=" + location + location.mUid + ", displayName=" + location.mDisplayName +
                        ". Ignoring this location.");
                CalritecJNI.geoFencingLog("Invalid GeoLocation radius 0.0" +
                        " for uid=" + location + location.mUid + ", displayName=" + location.mDisplayName +
                        ". Ignoring this location.");
                continue;
            }

            // The location uid becomes the request id, which is how transition events identify the
            // geofence that fired.
            geofences.add(new Geofence.Builder()
                    .setRequestId(location.mUid)
                    .setCircularRegion(location.mLatitude, location.mLongitude, (float) location.mRadius)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build());
        }

        // Must run before the removal below, which reads the cached field directly; on the first
        // call that field would otherwise still be null.
        PendingIntent pendingIntent = makeGeofenceUpdatePendingIntent(mApplicationContext);

        // Removes a possibly-existing set of geofences.
        mGeofencingClient.removeGeofences(mGeofenceUpdatePendingIntent)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        MyLog.d("Old geofences have been successfully removed from the geofencing client");
                        CalritecJNI.geoFencingLog("Old geofences have been successfully removed from the geofencing client");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        MyLog.e("Removing old geofences from the geofencing client failed, exception: " + e);
                        CalritecJNI.geoFencingLog("Removing old geofences from the geofencing client failed, exception: " + e);
                    }
                });

        // With no valid locations nothing is added, the method returns false and finishedCallback
        // is never run, though the removal above still clears old geofences.
        if (!geofences.isEmpty()) {
            // Both initial triggers make the client report right after adding whether the device
            // is already inside or outside each geofence.
            GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT)
                    .addGeofences(geofences)
                    .build();

            mGeofencingClient.addGeofences(geofencingRequest, pendingIntent)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            MyLog.d(count + " geofences added successfully to the geofencing client");
                            CalritecJNI.geoFencingLog(count + " geofences added successfully to the geofencing client");
                            // The callback is run from both the success and failure listeners, so
                            // after a true return it is invoked once whatever the outcome.
                            if (finishedCallback != null)
                                finishedCallback.run();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            MyLog.e("Adding " + count + " geofences to geofencing client failed, exception: " + e);
                            CalritecJNI.geoFencingLog("Adding " + count + " geofences to geofencing client failed, exception: " + e);

                            if (e instanceof ApiException) {
                                ApiException apiException = (ApiException) e;
                                MyLog.e("Adding " + count + " geofences to geofencing client failed, ApiException StatusCode: " +
                                        apiException.getStatusCode() + ", Message: " + apiException.getMessage());
                                CalritecJNI.geoFencingLog("Adding " + count + " geofences to geofencing client failed, ApiException StatusCode: " +
                                        apiException.getStatusCode() + ", Message: " + apiException.getMessage());
                                if (apiException.getStatusCode() == 1000) {
                                    MyLog.e("StatusCode is GEOFENCE_NOT_AVAILABLE. Maybe permission for location missing?");
                                    CalritecJNI.geoFencingLog("StatusCode is GEOFENCE_NOT_AVAILABLE. Maybe permission for location missing?");
                                }
                            }

                            if (finishedCallback != null)
                                finishedCallback.run();
                        }
                    });

            // True means an add request was issued and finishedCallback will be run when it
            // completes.
            return true;
        }

        return false;
    }
}
