package com.cysavik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.mapapi.model.LatLng;
import com.cysavik.TestServer;
import com.cysavik.ar.share.ShareChatterChooserActivity;
import com.cysavik.cnsn.R;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.GeoPoint;
import com.cysavik.database2.User;
import com.cysavik.service.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Baidu map variant: the place of a new geo-AR message is the user's own position; a received one is routed to. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ChinaMoisheActivityTest {

    /** Location allowed and on; the screen's tracker binds to the app's own location service. */
    public static LocationManager bindLocationService(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
                service.onBind(new Intent(app, LocationService.class)));
        return locationManager;
    }

    @Test
    public void approvingTheFixSendsItsPlaceWithTheArContentToTheChatPicker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = bindLocationService(app);

        // as the AR screen opens it for a new geo-AR message: its content, no place yet
        ChatARObject content = new ChatARObject();
        content.setTitle_text("look up");
        ChinaMoisheActivity activity = Robolectric.buildActivity(ChinaMoisheActivity.class,
                new Intent(app, ChinaMoisheActivity.class).putExtra("ar_content", content)).setup().get();
        assertEquals("Choose the place", ((TextView) activity.findViewById(R.id.top_title)).getText().toString());
        View approve = activity.findViewById(R.id.ar_send_msg);
        assertEquals(View.VISIBLE, approve.getVisibility());
        assertFalse("nothing to approve before a fix", approve.isEnabled());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9042);
        fix.setLongitude(116.4074);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        for (int i = 0; i < 200 && shadowOf(locationManager).getLocationUpdateListeners().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the user's marker is on the Baidu map", approve.isEnabled());

        com.cysavik.ui.fragment.chat.ChatRoomScreen.showsWord((android.widget.ImageView) approve, R.drawable.word_send);
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(approve);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(picker);
        assertEquals(ShareChatterChooserActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(1002, picker.requestCode);
        assertEquals("geo_ar", picker.intent.getStringExtra("w98r9w789r78w9e87r21"));
        GeoPoint point = picker.intent.getParcelableExtra("iorewpjpoerjtiojffig90i30u4t8re");
        assertEquals(39.9042, point.getLatitude(), 1e-6);
        assertEquals(116.4074, point.getLongitude(), 1e-6);
        assertEquals("look up", ((ChatARObject) picker.intent.getParcelableExtra("ar_content")).getTitle_text());
    }

    /** A received geo-AR message: the screen routes from the fix to its place and draws the line on the Baidu map. */
    @Test
    public void theRouteToTheMessagesPlaceIsDrawnOnTheMap() throws Exception {
        System.setProperty("cysavik.directions", "http://127.0.0.1:" + TestServer.get().port());
        System.setProperty("cysavik.directions.key", "AIza-test");
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = bindLocationService(app);

        // the extras MoisheLauncher.startChinaMoishe puts: the message's place, owner and AR content
        ChinaMoisheActivity activity = Robolectric.buildActivity(ChinaMoisheActivity.class,
                new Intent(app, ChinaMoisheActivity.class)
                        .putExtra("iorewpjpoerjtiojffig90i30u4t8re", new GeoPoint(null, 39.9163, 116.3972, "gate"))
                        .putExtra("afagadgadgczb", (Parcelable) new User(7L))
                        .putExtra("ar_content", new ChatARObject())).setup().get();
        SupportMapFragment map = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);

        Polyline route = null;
        // the device reports the fix every 2 s (the service's interval), as a GPS does, until the route is drawn
        for (long end = System.currentTimeMillis() + 20000, n = 0; route == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(39.9042);
            fix.setLongitude(116.4074);
            fix.setAccuracy(8f);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(++n * 2_000_000_000L);
            shadowOf(locationManager).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
            for (Overlay overlay : map.getBaiduMap().getOverlays()) {
                if (overlay instanceof Polyline) route = (Polyline) overlay;
            }
        }
        assertNotNull("no route on the map", route);
        assertEquals(2, route.getPoints().size());
        LatLng here = new LatLng(39.9042, 116.4074), there = new LatLng(39.9163, 116.3972);
        assertEquals(here.latitude, route.getPoints().get(0).latitude, 1e-4);
        assertEquals(here.longitude, route.getPoints().get(0).longitude, 1e-4);
        assertEquals(there.latitude, route.getPoints().get(1).latitude, 1e-4);
        assertEquals(there.longitude, route.getPoints().get(1).longitude, 1e-4);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_btn).getVisibility());
    }

    /**
     * Walking to a received geo-AR message's place: from 700 m away to 60 m away, a fix each 2 s (the service's
     * interval); the screen follows with the distance left and, within 100 m, offers Examine.
     */
    @Test
    public void walkingToThePlaceUpdatesTheDistanceAndOffersExamine() throws Exception {
        System.setProperty("cysavik.directions", "http://127.0.0.1:" + TestServer.get().port());
        System.setProperty("cysavik.directions.key", "AIza-test");
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = bindLocationService(app);
        ChinaMoisheActivity activity = Robolectric.buildActivity(ChinaMoisheActivity.class,
                new Intent(app, ChinaMoisheActivity.class)
                        .putExtra("iorewpjpoerjtiojffig90i30u4t8re", new GeoPoint(null, 39.9163, 116.3972, "gate"))
                        .putExtra("afagadgadgczb", (Parcelable) new User(7L))
                        .putExtra("ar_content", new ChatARObject())).setup().get();
        TextView distance = activity.findViewById(R.id.bottom_title);
        View examine = activity.findViewById(R.id.examine_btn);

        long n = 0;
        for (int metres = 700; metres >= 60; metres -= 80) {
            // the next fix, due north towards the place; it is reported until the screen shows it
            String shown = metres >= 100 ? String.format(java.util.Locale.US, "(%.1f km)", metres / 1000f) : "(" + metres + " m)";
            for (long end = System.currentTimeMillis() + 20000; !distance.getText().toString().contains(shown)
                    && System.currentTimeMillis() < end; Thread.sleep(20)) {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(39.9163 - metres / 111195.0);
                fix.setLongitude(116.3972);
                fix.setAccuracy(8f);
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(++n * 2_000_000_000L);
                shadowOf(locationManager).simulateLocation(fix);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(distance.getText() + " at " + metres + " m", distance.getText().toString().contains(shown));
            assertEquals(metres <= 100 ? View.VISIBLE : View.GONE, examine.getVisibility());
        }
        // at the place: the distance and Examine read apart, and Examine opens the AR view of the message
        com.cysavik.app.AppStartTest.show("china-moishe-near", activity);
        NavigationActivityTest.textsApart(activity.getWindow().getDecorView());
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(examine);
        assertEquals(com.cysavik.ar.ShowMoisheActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
