// Stand-in for the Play services app's geofencing client: keeps the registered geofences per
// PendingIntent, as the services app would, and answers with completed Tasks.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private static final Map<PendingIntent, List<Geofence>> sRegistered = new LinkedHashMap<>();
    private static final Map<PendingIntent, Integer> sInitialTriggers = new LinkedHashMap<>();

    GeofencingClient() {
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (sRegistered) {
            List<Geofence> list = sRegistered.get(pendingIntent);
            if (list == null) sRegistered.put(pendingIntent, list = new ArrayList<>());
            list.addAll(request.getGeofences());
            sInitialTriggers.put(pendingIntent, request.getInitialTrigger());
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (sRegistered) {
            sRegistered.remove(pendingIntent);
            sInitialTriggers.remove(pendingIntent);
        }
        return Tasks.forResult(null);
    }

    /** What the services app holds now: each PendingIntent with its geofences. */
    public static Map<PendingIntent, List<Geofence>> registeredGeofences() {
        synchronized (sRegistered) {
            return new LinkedHashMap<>(sRegistered);
        }
    }

    /** The initial triggers each PendingIntent was registered with. */
    public static Map<PendingIntent, Integer> initialTriggers() {
        synchronized (sRegistered) {
            return new LinkedHashMap<>(sInitialTriggers);
        }
    }
}
