package com.cysavik.ui.activity;

import static org.junit.Assert.assertEquals;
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

import com.cysavik.service.LocationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {

    private Application app;
    private LocationManager locationManager;

    /** The system binds the tracker to the app's own location service. */
    @Before
    public void bindToTheService() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
                service.onBind(new Intent(app, LocationService.class)));
    }

    private static Location at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** A location from the device reaches the screen with its distance to the target. */
    @Test
    public void locationsArriveWithTheDistanceToTheTarget() throws Exception {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        List<Location> locations = new CopyOnWriteArrayList<>();
        List<Float> distances = new CopyOnWriteArrayList<>();
        LocationTracker tracker = new LocationTracker();
        tracker.setTarget(52.5200, 13.4050, distances::add);
        tracker.connect(app, locations::add, e -> { throw new AssertionError(e); });
        Location here = at(52.5209, 13.4050);
        for (int i = 0; i < 400 && shadowOf(locationManager).getLocationUpdateListeners().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(locationManager).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(52.5209, locations.get(0).getLatitude(), 1e-9);
        float[] metres = new float[1];
        Location.distanceBetween(52.5209, 13.4050, 52.5200, 13.4050, metres);
        assertEquals(metres[0], distances.get(0), 0.5f);
        assertTrue(distances.get(0) > 90 && distances.get(0) < 110);

        tracker.disconnect(app);
    }
}
