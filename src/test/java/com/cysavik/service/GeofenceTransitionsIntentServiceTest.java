package com.cysavik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.GeoPoint;
import com.cysavik.database2.Message;
import com.cysavik.database2.User;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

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

    private static void handle(Intent intent) {
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, intent).create().handleIntent();
    }

    /** A stored geo-AR message from another user, an hour old and not yet viewed. */
    private static Message storedGeoMessage(long internalId) {
        User owner = new User(internalId);
        owner.setFull_name("Fence Owner");
        CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(owner);
        Message message = geoMessage(internalId, "geo_ar");
        message.setId("geo-" + internalId);
        message.setOwner(owner);
        message.setTimestamp(System.currentTimeMillis() - 3600000L);
        CacheDatabase2.getCallbacks().getMessageDao().insertOrReplace(message);
        return message;
    }

    /** The fence goes once its alert is shown, and once the message is viewed (action_remove). */
    @Test
    public void fenceIsRemovedAfterItsAlertAndOnceTheMessageIsViewed() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Message alerted = storedGeoMessage(4111L);
        Message viewed = storedGeoMessage(4112L);
        add(alerted);
        add(viewed);
        assertNotNull(registered(4111L));

        // Location Services report the user entering the first fence: the alert is posted
        handle(new Intent(app, GeofenceTransitionsIntentService.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new ArrayList<>(Collections.singletonList("4111"))));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("An AR message is waiting for you here", shadowOf(notifications).getNotification("geo-4111".hashCode())
                .extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        assertNull(registered(4111L));

        // the AR screen sends action_remove once the second message is viewed
        assertNotNull(registered(4112L));
        handle(new Intent(app, GeofenceTransitionsIntentService.class).setAction("action_remove").putExtra("message", viewed));
        assertNull(registered(4112L));
    }
}
