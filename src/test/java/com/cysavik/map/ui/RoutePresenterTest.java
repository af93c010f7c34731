package com.cysavik.map.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.di.module.MapModule;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Flowable;

/** The geo-AR message's route: the screen's presenter asks the directions stand-in for a route to the place. */
@RunWith(RobolectricTestRunner.class)
public class RoutePresenterTest {

    /** The screen's calls, in order: method name then arguments. */
    private final List<Object[]> calls = new ArrayList<>();

    /** Builds the presenter as the screen's injection does and attaches a recording screen. */
    private RoutePresenter presenter() {
        System.setProperty("cysavik.directions", "http://127.0.0.1:" + TestServer.get().port());
        System.setProperty("cysavik.directions.key", "AIza-test");
        RoutePresenter presenter = MapModule.provideMapPresenter(
                com.cysavik.di.services.MapModule.provideMapRepository(ApiService.getInstance()));
        presenter.attach((RouteView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{RouteView.class},
                (proxy, method, args) -> {
                    calls.add(new Object[]{method.getName(), args});
                    return null;
                }), new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).addApi(Places.GEO_DATA_API).build());
        return presenter;
    }

    private static Flowable<Location> at(double lat, double lng) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return Flowable.just(location);
    }

    /** Waits (idling the main looper) for the route to reach the screen and returns its points. */
    private List<LatLng> shownRoute() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] call : calls) {
                assertTrue("route failed", !call[0].equals("showRouteState"));
                if (call[0].equals("showRoute")) {
                    assertEquals(true, ((Object[]) call[1])[1]);
                    return ((PolylineOptions) ((Object[]) call[1])[0]).getPoints();
                }
            }
        }
        throw new AssertionError("no route shown: " + calls.size() + " calls");
    }

    private static void assertNear(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 1e-4);
        assertEquals(expected.longitude, actual.longitude, 1e-4);
    }

    @Test
    public void routeToThePlaceIsDrawnFromHereToThere() throws Exception {
        RoutePresenter presenter = presenter();
        presenter.startRouting(at(50.4501, 30.5234), 50.4547, 30.5238, "walking");
        List<LatLng> points = shownRoute();
        assertEquals("showRouteLoading", calls.get(0)[0]);
        assertEquals(2, points.size());
        assertNear(new LatLng(50.4501, 30.5234), points.get(0));
        assertNear(new LatLng(50.4547, 30.5238), points.get(1));
        assertEquals("1 min", presenter.getRouteName());
    }

    @Test
    public void placeNoRoadReachesGivesAnEmptyRouteNotAFailure() throws Exception {
        RoutePresenter presenter = presenter();
        presenter.startRouting(at(50.4501, 30.5234), 40.7128, -74.0060, "driving");
        assertTrue(shownRoute().isEmpty());
        assertNull(presenter.getRouteName());
    }
}
