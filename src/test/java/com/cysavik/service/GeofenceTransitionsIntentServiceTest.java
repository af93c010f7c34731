package com.cysavik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.GeoPoint;
import com.cysavik.database2.Message;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionsIntentServiceTest {

    private static Message geoMessage(long internalId, String type) {
        GeoPoint point = new GeoPoint(internalId, 50.45, 30.52, "here");
        CacheDatabase2.getCallbacks().getGeoPointDao().insertOrReplace(point);
        Message message = new Message(internalId);
        message.setType(type);
        message.setLocation(point);
        return message;
    }

    private static void add(Message message) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GeofenceTransitionsIntentService.class)
                .setAction("action_add").putExtra("message", message);
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, intent).create().handleIntent();
    }

    private static Geofence.CircleGeofence registered(long internalId) {
        for (Geofence g : LocationServices.getGeofencingClient(RuntimeEnvironment.getApplication()).getGeofences()) {
            if (g.getRequestId().equals(String.valueOf(internalId))) return (Geofence.CircleGeofence) g;
        }
        return null;
    }

    @Test
    public void geoArMessageGetsA5kmGeofenceOnlyWithFineLocation() {
        Application app = RuntimeEnvironment.getApplication();
        add(geoMessage(4101L, "geo_ar"));
        assertEquals(null, registered(4101L));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        add(geoMessage(4102L, "geo_ar"));
        Geofence.CircleGeofence fence = registered(4102L);
        assertEquals(5000f, fence.radius, 0f);
        assertEquals(50.45, fence.latitude, 1e-9);
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, fence.transitionTypes);

        // another kind of message gets none
        add(geoMessage(4103L, "text"));
        assertFalse(registered(4103L) != null);
    }
}
