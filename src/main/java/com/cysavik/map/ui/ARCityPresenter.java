/*
 * Drives the AR city tour screen: it loads pins from the API off the main thread, keeps only those
 * with an AR model the app can show, and passes them to the view. It tracks a selected pin, asks
 * the route loader for a route to it and draws the result as a polyline. An LRU cache holds pins,
 * and each entry it drops is removed from the view. Selecting a pin needs a current location from
 * setCurrentLocation first, and a location provider for the route request.
 */
package com.cysavik.map.ui;

import android.location.Location;
import android.util.LruCache;

import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.cysavik.api.GetPinsCallable;
import com.cysavik.api.GetPinsNearCallable;
import com.cysavik.basemvp.BasePresenter;
import com.cysavik.database2.PinModelBase;
import com.cysavik.exception.FindRouteError;
import com.cysavik.exception.LocationProviderNullException;
import com.cysavik.map.MapUtils;
import com.cysavik.map.domain.PinSaver;
import com.cysavik.map.domain.ReverseGeocoder;
import com.cysavik.map.domain.RouteLoader;
import com.cysavik.map.domain.RouteLoader.RouteRequest;
import com.cysavik.map.domain.RouteLoader.RouteResult;
import com.cysavik.util.AppUtils;
import com.cysavik.util.ProgressObserver;

import io.reactivex.Single;
import io.reactivex.Observable;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ARCityPresenter extends BasePresenter<CityTourView, Void> {

    /**
     * Model names accepted for pins of type "point" in hasArModel.
     */
    private static final Set<String> museumModelNames;

    static {
        museumModelNames = new HashSet<>();
        museumModelNames.add("ar_museum_gamble");
        museumModelNames.add("ar_museum_juggler");
        museumModelNames.add("ar_museum_guitar_emo_fans");
        museumModelNames.add("ar_museum_cop_dance");
        museumModelNames.add("ar_museum_calisthenics");
        museumModelNames.add("ar_museum_gamble");
        museumModelNames.add("ar_museum_skater");
        museumModelNames.add("ar_museum_soccer_freestyler");
        museumModelNames.add("ar_museum_street_shuffle_dance");
        museumModelNames.add("ar_museum_tourist");
        museumModelNames.add("ar_museum_spinner");

    }

    /**
     * Counted in entries, since sizeOf returns 1 for each pin: caching a 1001st distinct id evicts
     * the least recently used pin.
     */
    private final int cacheSize = 1000;
    private PinSaver                             pinRepository;
    private ReverseGeocoder                           routeRepository;
    private RouteLoader                             routeProvider;
    private io.reactivex.disposables.CompositeDisposable              disposables;
    /**
     * Keyed by pin id. Eviction, remove, evictAll and replacement by put all reach entryRemoved,
     * so re-caching an id removes the old instance from the view.
     */
    LruCache<Long, PinModelBase> pinCache;
    /**
     * One scratch array reused by each MapUtils.distanceBetween call instead of allocating per
     * call.
     */
    private float[]                                   distanceBuffer = new float[1];
    private io.reactivex.Flowable<Location> locationProvider;
    /**
     * Set when a new route is requested and cleared after the first route with a path, so
     * showRoute receives true only for the first drawn path of each selection.
     */
    private boolean routing;
    Location    currentLocation;
    PinModelBase selectedPin;

    public ARCityPresenter(final PinSaver pinRepository, final ReverseGeocoder routeRepository,
                           final RouteLoader routeProvider) {
        this.pinRepository = pinRepository;
        this.routeRepository = routeRepository;
        this.routeProvider = routeProvider;
        this.disposables = new io.reactivex.disposables.CompositeDisposable();
        this.pinCache = new LruCache<Long, PinModelBase>(cacheSize) {
            @Override
            protected int sizeOf(final Long key, final PinModelBase value) {
                //we already have cache size limit as cache object count
                return 1;
            }

            @Override
            protected void entryRemoved(final boolean evicted, final Long key, final PinModelBase oldValue, final PinModelBase newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                if (isViewAttached() && oldValue != null) {
                    getMvpView().removePin(oldValue);
                }
            }
        };
    }

    /**
     * Stops pending pin loads and both loaders' work, then detaches the view.
     */
    public void destroy() {
        disposables.clear();
        routeRepository.dispose();
        routeProvider.dispose();
        detachView();
    }

    /**
     * A pin selected before the provider arrived is routed again; fitOnRoute true forces
     * setSelectedPin past its same-pin check, and the drawn route is not cleared.
     */
    public void setLocationProvider(final io.reactivex.Flowable<Location> locationProvider) {
        this.locationProvider = locationProvider;
        new StringBuilder("setLocationProvider currentDestination exist ").append(selectedPin != null);
        if (selectedPin != null) setSelectedPin(selectedPin, true, false);
    }

    public void setCurrentLocation(final Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    /**
     * The callable runs on the work scheduler and results come back on the main scheduler; the
     * list is split into single pins, filtered by hasArModel and collected again, so the view gets
     * one list with the initial flag true. The subscription sits in disposables so destroy can
     * cancel it.
     */
    public void loadPins(final double minLat, final double minLon) {
        getMvpView().showPinsUpdating();
        disposables.add(Single.<List<PinModelBase>>fromCallable((java.util.concurrent.Callable<List<PinModelBase>>) new GetPinsNearCallable(pinRepository.apiClient, minLat, minLon))
            .subscribeOn(pinRepository.workScheduler)
            .observeOn(pinRepository.mainScheduler)
            .toFlowable()
            .flatMapIterable(ARCityPresenter::asInitialIterable)
            .filter(this::hasArModel)
            .toList()
            .subscribe(this::onInitialPinsLoaded, this::onInitialLoadError));
    }

    private void onInitialPinsLoaded(List<PinModelBase> list) throws Exception {
        new StringBuilder("init pins ").append(list.size());
        getMvpView().showPins(list, true);
    }

    private void onInitialLoadError(final Throwable throwable) throws Exception {
        getMvpView().handleError(throwable);
    }

    /**
     * Non-point pins always pass; a point pin passes only when the name of its first AR model is
     * in museumModelNames. The name is read for every pin, so each needs at least one AR model,
     * and an exception here ends the load and reaches the error callback.
     */
    private boolean hasArModel(PinModelBase pinModelBase) {
        String modelName = pinModelBase.getCachedArObj().getAr_models().get(0).getNotSafeARModel().getName();
        boolean existModel = !"point".equals(pinModelBase.getType()) || museumModelNames.contains(modelName);
        new StringBuilder("existModel name = ").append(modelName).append(" exist = ").append(existModel);
        return existModel;
    }

    /**
     * Same pipeline as loadPins over a latitude and longitude box, ending in showPins with false.
     */
    public void loadPinsInBounds(final double latFrom, final double lonFrom, final double latTo, final double lonTo) {
        disposables.add(Single.<List<PinModelBase>>fromCallable((java.util.concurrent.Callable<List<PinModelBase>>) new GetPinsCallable(pinRepository.apiClient, latFrom, lonFrom, latTo, lonTo))
            .subscribeOn(pinRepository.workScheduler)
            .observeOn(pinRepository.mainScheduler)
            .toFlowable()
            .flatMapIterable(ARCityPresenter::asBoundsIterable)
            .filter(this::hasArModel)
            .toList()
            .subscribe(this::onBoundsPinsLoaded, this::onBoundsLoadError));
    }

    private void onBoundsPinsLoaded(List<PinModelBase> list) throws Exception {
        new StringBuilder("pins ").append(list.size());
        getMvpView().showPins(list, false);
    }

    private void onBoundsLoadError(final Throwable throwable) throws Exception {
        getMvpView().handleError(throwable);
    }

    public boolean selectPin(final PinModelBase pin) {
        return setSelectedPin(pin, false, true);
    }

    /**
     * Runs only when fitOnRoute is set or the pin differs from the selection, and returns false
     * otherwise. Example: a pin 600 m away keeps the examine button hidden and asks for a walking
     * route; at 350 m the button shows; at 1500 m the mode is driving.
     */
    boolean setSelectedPin(final PinModelBase pin, boolean fitOnRoute, boolean routeLineAnimation) {
        if (fitOnRoute || !pin.equals(selectedPin)) {
            routing = true;
            selectedPin = pin;
            // Cancels a route still loading for the previous pin before requesting a new one.
            routeProvider.dispose();
            getMvpView().showExaminBtn(false);

            float distance = MapUtils.distanceBetween(currentLocation.getLatitude(),
                currentLocation.getLongitude(),
                pin.getLat(), pin.getLng(),
                distanceBuffer);

            if (distance <= 400.0F) {
                getMvpView().showExaminBtn(true);
            }

            if (routeLineAnimation) {
                getMvpView().clearRoute();
            }

            if (locationProvider != null) {
                getMvpView().showRouteUpdating();
                RouteRequest request = new RouteRequest(locationProvider,
                    pin.getLat(), pin.getLng(),
                    distance < 1000 ? "walking" : "driving");
                // Each emission is a route result. errorReported makes only the first
                // FindRouteError of this request carry true.
                routeProvider.executeWith(request, new ProgressObserver() {
                    private boolean errorReported;

                    @Override
                    public void onNext(final Object o) {
                        RouteResult result = (RouteResult) o;
                        if (result.path != null) {
                            // Recomputed because currentLocation may have changed since the
                            // request.
                            float distance = MapUtils.distanceBetween(currentLocation.getLatitude(),
                                currentLocation.getLongitude(),
                                pin.getLat(), pin.getLng(),
                                distanceBuffer);
                            AppUtils.isAlwaysAllowed();
                            // Each path element is expanded into route points, collected into one
                            // list and turned into a polyline synchronously on the thread calling
                            // onNext.
                            PolylineOptions polyline = Observable
                                .fromIterable(result.path)
                                .flatMap(MapUtils::toRoutePoints)
                                .toList()
                                .map(this::buildPolyline)
                                .blockingGet();
                            getMvpView().showRoute(polyline, distance, result.duration, routing);
                            routing = false;
                        } else {
                            getMvpView().showError(new FindRouteError(!errorReported));
                            errorReported = true;
                        }
                    }

                    private PolylineOptions buildPolyline(List<LatLng> list) throws Exception {
                        // Pads a path of fewer than two points with the current location: one
                        // point becomes two, while an empty list ends with one.
                        if (list.size() < 2) {
                            list.add(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                        }
                        return new PolylineOptions()
                            .width(12)
                            .points(list);
                    }

                    @Override
                    public void onError(final Throwable t) {
                        super.onError(t);
                        new StringBuilder("RouteProvider onError ").append(Thread.currentThread().getName());
                        getMvpView().showError(new FindRouteError(!errorReported));
                        errorReported = true;
                    }
                });
            } else {
                // Still returns true and keeps selectedPin, so a later setLocationProvider routes
                // to it.
                getMvpView().showError(new LocationProviderNullException());
            }
            return true;
        }

        return false;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public double[] getSelectedPinCoords() {
        return new double[]{selectedPin.getLat(), selectedPin.getLng()};
    }

    public void cachePin(final PinModelBase pinModelBase) {
        pinCache.put(pinModelBase.getId(), pinModelBase);
    }

    /**
     * get counts as an access, so checking a pin also moves it to most recently used.
     */
    public boolean isPinCached(final PinModelBase pinModelBase) {
        return pinCache.get(pinModelBase.getId()) != null;
    }

    public void evictPin(final PinModelBase pinModelBase) {
        pinCache.remove(pinModelBase.getId());
    }

    /**
     * LruCache.snapshot returns a copy ordered from least to most recently used, so changing it
     * does not touch the cache.
     */
    public Map<Long, PinModelBase> getCachedPins() {
        return pinCache.snapshot();
    }

    public PinModelBase getSelectedPin() {
        return selectedPin;
    }

    /**
     * With a pin selected, the id is ignored and the selected pin is updated with the focused flag
     * true; otherwise the pin comes from the cache by id, and a cache miss does nothing.
     */
    public void selectPinById(final long id) {
        PinModelBase pin;
        boolean selectFocusedInstance = true;
        if (selectedPin != null) {
            pin = selectedPin;
        } else {
            pin = pinCache.get(id);
            selectFocusedInstance = false;
        }
        if (pin != null) {
            pin.setViewed(true);
            getMvpView().updatePin(pin, selectFocusedInstance);
            pinRepository.savePin(pin);
        }
    }

    public void clearSelectedPin() {
        routeProvider.dispose();
        selectedPin = null;
    }

    /**
     * Needs both currentLocation and selectedPin to be set.
     */
    public float getDistanceToSelectedPin() {
        return MapUtils.distanceBetween(
            currentLocation.getLatitude(),
            currentLocation.getLongitude(),
            selectedPin.getLat(),
            selectedPin.getLng(),
            distanceBuffer);
    }

    public void clearCache() {
        pinCache.evictAll();
    }

    /**
     * evictAll runs first so every cached pin is removed from an attached view; afterwards the
     * cache is null and the cache methods must not be called.
     */
    public void release() {
        pinCache.evictAll();
        pinCache = null;
        locationProvider = null;
    }

    @Override
    public void attachView(final CityTourView mapView) {
        super.attachView(mapView);
    }

    /**
     * Identity mappers that let flatMapIterable emit each list one pin at a time.
     */
    private static Iterable<PinModelBase> asBoundsIterable(final List<PinModelBase> list) throws Exception {
        return list;
    }

    private static Iterable<PinModelBase> asInitialIterable(final List<PinModelBase> list) throws Exception {
        return list;
    }
}
