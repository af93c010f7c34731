/*
 * Declares what the route presenter needs from its screen: drawing a polyline, showing loading and
 * empty-route states, and supplying the callback for the place lookup.
 */
package com.cysavik.map.ui;

import com.baidu.mapapi.map.PolylineOptions;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.PlaceBuffer;
import com.cysavik.basemvp.MvpView;

public interface RouteView extends MvpView {
    void showRoute(PolylineOptions polyline, boolean restartMap);
    void showRouteLoading();
    ResultCallback<PlaceBuffer> getPlaceCallback();
    void showRouteState(boolean firstTimeLoading, boolean restartMap);
}
