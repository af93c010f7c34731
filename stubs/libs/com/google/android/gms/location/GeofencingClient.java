// Stand-in for Play services location (com.google.android.gms.location): keeps the added geofences (one registry per process; nothing watches them here).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private static GeofencingClient instance;
    private final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private final Map<String, PendingIntent> intents = new LinkedHashMap<>();

    static synchronized GeofencingClient get(Context context) {
        if (instance == null) instance = new GeofencingClient();
        return instance;
    }

    public synchronized Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        for (Geofence g : request.getGeofences()) {
            geofences.put(g.getRequestId(), g);
            intents.put(g.getRequestId(), intent);
        }
        return Task.forResult(null);
    }

    public synchronized Task<Void> removeGeofences(List<String> requestIds) {
        for (String id : requestIds) {
            geofences.remove(id);
            intents.remove(id);
        }
        return Task.forResult(null);
    }

    public synchronized Task<Void> removeGeofences(PendingIntent intent) {
        for (String id : new ArrayList<>(intents.keySet())) {
            if (intents.get(id) == intent) {
                geofences.remove(id);
                intents.remove(id);
            }
        }
        return Task.forResult(null);
    }

    /** The geofences now registered. */
    public synchronized List<Geofence> getGeofences() {
        return new ArrayList<>(geofences.values());
    }
}
