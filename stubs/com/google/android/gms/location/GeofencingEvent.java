// Stand-in for the Play services location library's geofencing event: the services app delivers
// a transition as extras of the registered PendingIntent's intent; this reads them back.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    /** Extras of a delivered event: error code (int), transition (int), triggering request ids. */
    public static final String EXTRA_ERROR_CODE = "gms.geofencing.error_code";
    public static final String EXTRA_TRANSITION = "gms.geofencing.transition";
    public static final String EXTRA_TRIGGERING_IDS = "gms.geofencing.triggering_ids";

    private final int mErrorCode;
    private final int mTransition;
    private final List<Geofence> mTriggering = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        mErrorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        mTransition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_TRIGGERING_IDS);
        if (ids != null) {
            for (String id : ids) {
                mTriggering.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null ? null : new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return mErrorCode != -1;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public int getGeofenceTransition() {
        return mTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return mTriggering;
    }
}
