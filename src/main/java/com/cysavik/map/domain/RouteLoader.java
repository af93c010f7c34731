/*
 * Turns a stream of device locations into a stream of routes toward one fixed destination.
 * buildObservable stores the request's destination and mode in fields. It passes each location
 * through a DistanceFilter, which drops fixes too close to the last accepted one. For each
 * accepted fix it calls the Directions API through fetchDirections. fetchDirections joins the
 * first route's step polylines into one point list and adds the last waypoint's place id and the
 * first leg's duration. The system properties read in directionsHost and fetchDirections can send
 * requests to another host with another key.
 */
package com.cysavik.map.domain;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.DirectionsApi;
import com.google.maps.DirectionsApiRequest;
import com.google.maps.GeoApiContext;
import com.google.maps.OkHttpRequestHandler;
import com.google.maps.PendingResult;
import com.google.maps.internal.ApiResponse;
import com.google.maps.internal.ExceptionsAllowedToRetry;
import com.google.gson.FieldNamingPolicy;
import com.google.maps.model.DirectionsLeg;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.DirectionsRoute;
import com.google.maps.model.DirectionsStep;
import com.google.maps.model.EncodedPolyline;
import com.cysavik.api.ApiService;
import com.cysavik.basemvp.BaseUseCase;
import com.cysavik.map.MapUtils;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

public final class RouteLoader extends BaseUseCase {

    private ApiService apiClient;
    /**
     * Destination and mode are overwritten by each buildObservable call and read later by
     * requestRoute. Every stream built by this instance therefore uses the values from the most
     * recent call.
     */
    private LatLng destination;
    private String mode;

    public RouteLoader(Scheduler subscribeScheduler, Scheduler observeScheduler, ApiService apiClient) {
        super(subscribeScheduler, observeScheduler);
        this.apiClient = apiClient;
    }

    @Override
    protected Flowable buildObservable(Object o) {
        // The argument must be a RouteRequest; any other type fails here with ClassCastException,
        // before any stream is built.
        final RouteRequest r = (RouteRequest) o;
        destination = r.destination;
        mode = r.mode;
        // A new DistanceFilter is made per call, so each stream starts with no remembered
        // location. flatMap subscribes to each route request as soon as it is made and merges
        // results as they finish. With overlapping requests, a result for an older location can
        // arrive after a newer one.
        return r.locationSource.observeOn(subscribeScheduler)
                .filter(new DistanceFilter(mode, destination.hashCode()))
                .flatMap((Function<Location, Publisher>) this::requestRoute);
    }

    /**
     * Passes a location only when it moved far enough from the last passed one.
     */
    private static final class DistanceFilter implements Predicate {

        private String mode;
        private int hash;
        /**
         * This is the last location that passed, not the last one seen. It is null before the
         * first call, so the first location always passes.
         */
        private Location lastLocation;

        public DistanceFilter(String mode, int hash) {
            this.mode = mode;
            this.hash = hash;
        }

        @Override
        public boolean test(Object o) throws Exception {
            Location currentLocation = (Location) o;

            if (lastLocation != null) {
                double delta = MapUtils.calculateDistance(lastLocation.getLatitude(), lastLocation.getLongitude(),
                        currentLocation.getLatitude(), currentLocation.getLongitude());
                // In driving mode the threshold is 20; in any other mode it is 10, in whatever
                // unit MapUtils.calculateDistance returns. mode must not be null, or equals
                // throws.
                int threshold = mode.equals("driving") ? 20 : 10;
                // Written as not-greater, so a delta equal to the threshold is rejected, and so is
                // a NaN delta. Example in walking mode: a move of 10 is dropped and lastLocation
                // stays put; a later fix 10.5 away from that same stored point passes.
                if (!(delta > threshold)) {
                    new StringBuilder("filter false hash ").append(hash);
                    return false;
                }
            }

            // Only accepted locations move the reference point. Small moves therefore add up until
            // their total distance from the last accepted fix exceeds the threshold.
            lastLocation = currentLocation;
            new StringBuilder("filter true ").append(Thread.currentThread().getName()).append(" hash ").append(hash);

            return true;
        }
    }

    /**
     * The coordinates are copied into locals before the callable is built, so the request uses the
     * location and destination as they are when this location passes the filter.
     */
    private Publisher requestRoute(Location location) throws Exception {
        final double fromLat = location.getLatitude();
        final double fromLng = location.getLongitude();

        final double toLat = destination.latitude;
        final double toLng = destination.longitude;

        new StringBuilder("requestRoute destLat ").append(destination.hashCode()).append(" mode ").append(mode);
        // The blocking Directions call runs on subscribeScheduler only when flatMap subscribes; an
        // exception from fetchDirections reaches the merged stream as an error.
        return Single.fromCallable(() -> RouteLoader.fetchDirections(fromLat, fromLng, toLat, toLng))
                .subscribeOn(subscribeScheduler)
                .toFlowable();

    }

    public static final class RouteRequest {

        /**
         * These package-private fields are read directly by buildObservable.
         */
        Flowable<Location> locationSource;
        LatLng destination;
        String mode;

        /**
         * The destination coordinates become a Google Maps LatLng here; the filter compares mode
         * against "driving".
         */
        public RouteRequest(Flowable<Location> locationSource, double destLat, double destLng, String mode) {
            this.locationSource = locationSource;
            destination = new LatLng(destLat, destLng);
            this.mode = mode;
        }
    }

    /**
     * fetchDirections always sets path, possibly to an empty list. placeId stays null when the
     * response has no geocoded waypoints, and duration stays null when it has no routes or legs.
     */
    public static final class RouteResult {
        public String placeId;
        public List<LatLng> path;
        public String duration;
    }

    /**
     * Runs one synchronous Directions request between the two points and builds a RouteResult from
     * it. Coordinates are sent as "lat,lng" strings made by joining doubles; for example, 52.5 and
     * 13.4 become "52.5,13.4".
     */
    private static RouteResult fetchDirections(double fromLat, double fromLng, double toLat, double toLng) throws Exception {

        // A new context is built and shut down on every call, so route requests share no
        // connection state.
        GeoApiContext.Builder builder = new GeoApiContext.Builder();
        // When the host property is set, requests go through HostHandlerBuilder instead of the
        // library's default handler.
        if (directionsHost() != null) {
            builder.requestHandlerBuilder(new HostHandlerBuilder(directionsHost()));
        }
        // The key property, when present, is used instead of the key from ApiService.
        GeoApiContext context = builder
                .apiKey(System.getProperty("cysavik.directions.key", ApiService.getGoogleMapsKey()))
                .build();

        DirectionsApiRequest request = DirectionsApi.getDirections(context, fromLat + "," + fromLng, toLat + "," + toLng);
        DirectionsResult result;
        try {
            result = request.await();
        } finally {
            context.shutdown();
        }
        // Points are appended leg by leg and step by step in response order, so the list traces
        // the first route from start to end.
        List<LatLng> directions = new ArrayList<LatLng>();
        // Only the first route is used; when there is none, the path stays empty.
        if (result.routes != null && result.routes.length > 0) {
            DirectionsRoute route = result.routes[0];
            if (route.legs != null) {
                for (int i = 0; i < route.legs.length; i++) {
                    DirectionsLeg leg = route.legs[i];
                    if (leg.steps != null) {
                        for (int j = 0; j < leg.steps.length; j++) {
                            DirectionsStep step = leg.steps[j];
                            // A step with sub-steps adds only its sub-steps' polylines, not its
                            // own, and a step without them adds its own polyline. Any step or
                            // sub-step without a polyline adds nothing.
                            if (step.steps != null && step.steps.length > 0) {
                                for (int k = 0; k < step.steps.length; k++) {
                                    DirectionsStep subStep = step.steps[k];
                                    EncodedPolyline points = subStep.polyline;
                                    if (points != null) {
                                        for (com.google.maps.model.LatLng coord : points.decodePath()) {
                                            directions.add(new LatLng(coord.lat, coord.lng));
                                        }
                                    }
                                }
                            } else {
                                EncodedPolyline points = step.polyline;
                                if (points != null) {
                                    for (com.google.maps.model.LatLng coord : points.decodePath()) {
                                        directions.add(new LatLng(coord.lat, coord.lng));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        RouteResult routeResult = new RouteResult();
        routeResult.path = directions;

        // The request has only an origin and a destination, so the last geocoded waypoint is the
        // destination's.
        if (result.geocodedWaypoints.length > 0) {
            routeResult.placeId = result.geocodedWaypoints[result.geocodedWaypoints.length - 1].placeId;
        }

        // Only the first leg's duration is reported. With no intermediate waypoints the route has
        // a single leg, so this covers the whole trip.
        if (result.routes.length > 0 && result.routes[0].legs.length > 0) {
            routeResult.duration = result.routes[0].legs[0].duration.humanReadable;
        }

        return routeResult;
    }

    /**
     * The directions setting: the system property cysavik.directions, a scheme, host and port such
     * as http://127.0.0.1:8000 that takes the place of Google's host. Null (unset) keeps Google's
     * host. cysavik.directions.key, when set, is sent instead of R.string.google_maps_key.
     */
    static String directionsHost() {
        return System.getProperty("cysavik.directions");
    }

    /** The library's own OkHttp handler, with every request sent to the given host instead. */
    private static final class HostHandlerBuilder implements GeoApiContext.RequestHandler.Builder {
        /**
         * Every timeout, rate and proxy setting from GeoApiContext.Builder is passed on to this
         * builder, so the replacement handler keeps the library's configuration.
         */
        private final OkHttpRequestHandler.Builder builder = new OkHttpRequestHandler.Builder();
        private final String host;

        HostHandlerBuilder(String host) {
            this.host = host;
        }

        @Override public void connectTimeout(long timeout, TimeUnit unit) { builder.connectTimeout(timeout, unit); }
        @Override public void readTimeout(long timeout, TimeUnit unit) { builder.readTimeout(timeout, unit); }
        @Override public void writeTimeout(long timeout, TimeUnit unit) { builder.writeTimeout(timeout, unit); }
        @Override public void queriesPerSecond(int maxQps) { builder.queriesPerSecond(maxQps); }
        @Override public void proxy(java.net.Proxy proxy) { builder.proxy(proxy); }
        @Override public void proxyAuthentication(String userName, String password) { builder.proxyAuthentication(userName, password); }

        @Override
        public GeoApiContext.RequestHandler build() {
            // The real handler is built once here; the wrapper below changes only the host
            // argument of each call.
            final GeoApiContext.RequestHandler handler = builder.build();
            return new GeoApiContext.RequestHandler() {
                @Override
                public <T, R extends ApiResponse<T>> PendingResult<T> handle(String hostName, String url, String userAgent,
                        Class<R> clazz, FieldNamingPolicy fieldNamingPolicy, long errorTimeout, Integer maxRetries,
                        ExceptionsAllowedToRetry exceptionsAllowedToRetry) {
                    // The hostName chosen by the library is ignored in favour of the configured
                    // host, and url, which carries path and query, is passed through unchanged.
                    return handler.handle(host, url, userAgent, clazz, fieldNamingPolicy, errorTimeout, maxRetries, exceptionsAllowedToRetry);
                }

                @Override
                public <T, R extends ApiResponse<T>> PendingResult<T> handlePost(String hostName, String url, String payload,
                        String userAgent, Class<R> clazz, FieldNamingPolicy fieldNamingPolicy, long errorTimeout,
                        Integer maxRetries, ExceptionsAllowedToRetry exceptionsAllowedToRetry) {
                    // POST requests get the same host swap, with the payload passed through
                    // unchanged.
                    return handler.handlePost(host, url, payload, userAgent, clazz, fieldNamingPolicy, errorTimeout, maxRetries, exceptionsAllowedToRetry);
                }

                @Override
                public void shutdown() {
                    // Shutting down the wrapper shuts down the wrapped handler, which the
                    // context.shutdown call in fetchDirections relies on.
                    handler.shutdown();
                }
            };
        }
    }
}
