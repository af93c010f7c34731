/*
 * Declares what a city tour screen offers its presenter: drawing and clearing a route polyline,
 * showing, updating and removing pins, reporting errors, toggling a button and showing update
 * progress.
 */
package com.cysavik.map.ui;

import com.baidu.mapapi.map.PolylineOptions;
import com.cysavik.basemvp.MvpView;
import com.cysavik.database2.PinModelBase;

import java.util.List;

public interface CityTourView extends MvpView {
    void showRoute(PolylineOptions polylineOptions, float v, String routeName, boolean animate);
    void clearRoute();
    void showPins(List<PinModelBase> pins, boolean animate);
    void updatePin(PinModelBase pin, boolean animate);
    void removePin(PinModelBase pin);
    void showError(Exception e);
    void handleError(Throwable t);
    void showExaminBtn(boolean show);
    void showRouteUpdating();
    void showPinsUpdating();
}
