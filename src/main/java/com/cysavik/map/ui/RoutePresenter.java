/*
 * Loads a route from the user's location to a target point through the route loader, resolves the
 * place id from the first result through the Places API, and pushes the polyline or route state to
 * the attached view. attach must come first: it attaches the view, connects the API client and
 * marks the next draw as a full refresh. startRouting starts a single request until onError or
 * resetRoute clears the routing flag, and each onNext turns the result's path into a polyline for
 * the view. resetRoute cancels any pending place request, disposes the loader and detaches the
 * view.
 */
package com.cysavik.map.ui;

import android.location.Location;

import com.baidu.mapapi.map.PolylineOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.cysavik.app.CysavikApp;
import com.cysavik.basemvp.BasePresenter;
import com.cysavik.map.MapUtils;
import com.cysavik.map.domain.RouteLoader;
import com.cysavik.util.AppUtils;
import com.cysavik.util.ProgressObserver;

import io.reactivex.Observable;

import java.util.List;

public final class RoutePresenter extends BasePresenter<RouteView, Void> {
    /**
     * Guards startRouting against overlapping requests; set when a request starts and cleared only
     * by onError and resetRoute.
     */
    boolean routing;
    public String routeName;
    GoogleApiClient apiClient;
    PendingResult<PlaceBuffer> placeRequest;
    /**
     * Limits the place lookup to the first result; resetRoute clears it so the next request looks
     * up again.
     */
    boolean placeResolved;
    boolean routeShown;
    /**
     * True from attach until the first route or state has been shown, so only that draw asks the
     * view to restart the map.
     */
    boolean needsFullRefresh;

    private RouteLoader routeDomain;

    public RoutePresenter(RouteLoader routeDomain) {
        this.routeDomain = routeDomain;
    }

    public final void attach(RouteView view, GoogleApiClient apiClient) {
        attachView(view);
        this.apiClient = apiClient;
        this.apiClient.connect();
        needsFullRefresh = true;
    }

    public final void startRouting(io.reactivex.Flowable<Location> myLocationObservable, double cLat, double cLng, String tmode) {

        new StringBuilder("startRouting ").append(routing);
        if (routing) {
            return;
        }
        routing = true;
        if(isViewAttached()){
            getMvpView().showRouteLoading();
        }
        routeDomain.executeWith(new RouteLoader.RouteRequest(myLocationObservable, cLat, cLng, tmode), new ProgressObserver() {
            @Override
            public void onNext(Object o) {
                RouteLoader.RouteResult routeResult = (RouteLoader.RouteResult) o;
                new StringBuilder("onNext ").append(Thread.currentThread().getName());

                if (!placeResolved) {
                    placeResolved = true;
                    String placeId = routeResult.placeId;

                    if (null != placeId) {
                        ResultCallback<PlaceBuffer> callback = getMvpView().getPlaceCallback();
                        try {
                            placeRequest = Places.GeoDataApi.getPlaceById(apiClient, placeId);
                            // The view's callback receives the place result asynchronously;
                            // placeRequest is kept so resetRoute can cancel it.
                            placeRequest.setResultCallback(callback);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // A failed place lookup is reported as non-fatal and does not stop the
                            // route from being drawn below.
                            CysavikApp.reportNonFatal(ex);
                        }
                    }
                }

                if (null != routeResult.path) {
                    new StringBuilder("Route points size : ").append(routeResult.path.size());
                    routeName = routeResult.duration;
                    AppUtils.checkThread();
                    // Each path element expands through MapUtils.toRoutePoints into points
                    // collected in order; blockingGet runs this on the current thread before the
                    // view is called.
                    final PolylineOptions polyline = Observable.fromIterable(routeResult.path)
                        .flatMap(MapUtils::toRoutePoints)
                        .toList()
                        .map(list -> toPolylineOptions(list))
                        .blockingGet();
                    getMvpView().showRoute(polyline, needsFullRefresh);
                    needsFullRefresh = false;
                } else {
                    // With no path the view gets firstTimeLoading true only the first time;
                    // routeShown then stays true until resetRoute.
                    getMvpView().showRouteState(!routeShown, needsFullRefresh);
                    routeShown = true;
                    needsFullRefresh = false;
                }
            }

            private PolylineOptions toPolylineOptions(List list) {
                return new PolylineOptions()
                    .width(12)
                    .points(list);
            }

            @Override
            public void onError(Throwable t) {
                super.onError(t);
                new StringBuilder("RouteProvider onError ").append(Thread.currentThread().getName());
                // Clearing the flag lets a later startRouting call retry after an error.
                routing = false;
                getMvpView().showRouteState(!routeShown, needsFullRefresh);
                routeShown = true;
                needsFullRefresh = false;
            }
        });
    }

    /**
     * routing, placeResolved and routeShown are cleared, but needsFullRefresh is set again only by
     * attach.
     */
    public final void resetRoute() {
        routing = false;
        placeResolved = false;
        routeShown = false;
        if (null != placeRequest) {
            placeRequest.cancel();
        }
        routeDomain.dispose();
        detachView();
    }

    public final String getRouteName() {
        return routeName;
    }
}
