/*
 * Binds to LocationService and fans its location stream out to three receivers: a consumer, an
 * optional PublishSubject from observeLocation, and an optional distance-to-target callback from
 * setTarget. The service's error stream is delivered on the main thread. connect or
 * connectWithMapper starts the bind. The chain is built only in onServiceConnected, so the
 * callbacks, mapper and composite must be stored first. Subscriptions are added to one
 * CompositeDisposable, which disconnect disposes along with unbinding.
 */
package com.cysavik.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;

import com.google.android.gms.maps.model.LatLng;
import com.cysavik.service.LocationService;
import com.cysavik.service.LocationSource;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

public final class LocationTracker {
  LocationSource locationService;
  boolean bound = false;
  /**
   * Set as soon as bindService is called, before onServiceConnected sets bound.
   */
  private boolean bindRequested = false;
  CompositeDisposable disposables;
  PublishSubject<Location> locationSubject;
  Consumer<Location> onLocation;
  private Consumer<Throwable> onError;
  /**
   * One-element buffer that distanceBetween fills with the distance in metres at index 0.
   */
  float[] distanceResult;
  Consumer<Float> onDistance;
  LatLng target;
  Function<Location, Location> locationMapper;

  public final void connectWithMapper(Context context, Consumer<Location> onLocation,
      Consumer<Throwable> onError, Function<Location, Location> locationMapper) {
    // The mapper must be stored before binding. It is read once when the service connects, so
    // changing it later does not affect the running chain.
    this.locationMapper = locationMapper;
    connect(context, onLocation, onError);
  }

  private ServiceConnection connection = new ServiceConnection() {

    @Override public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      bound = true;
      LocationService.LocationBinder binder = (LocationService.LocationBinder) iBinder;
      //get service
      locationService = binder.getService();
      // Without a mapper, each location passes through unchanged.
      Function<Location, Location> mapper =
          locationMapper != null ? locationMapper : this::passThrough;
      // Each mapped location first feeds the subject and the distance callback, then onLocation.
      disposables.add(locationService.getLocations()
          .map(mapper)
          .doOnNext(location -> {
            handleLocation(location);
          })
          .subscribe(onLocation));
      subscribeLocation();
    }

    private void handleLocation(Location location) throws Exception {
      if (locationSubject != null) {
        locationSubject.onNext(location);
      }
      // setTarget sets onDistance and target together, so a distance is computed only after
      // setTarget has been called.
      if (onDistance != null) {
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), target.latitude,
            target.longitude, distanceResult);
        onDistance.accept(distanceResult[0]);
      }
    }

    private Location passThrough(Location location) throws Exception {
      return location;
    }

    @Override public void onServiceDisconnected(ComponentName name) {
      bound = false;
      locationService = null;
    }
  };

  public final void connect(Context context, Consumer<Location> onLocation,
      Consumer<Throwable> onError) {
    new StringBuilder("connect mBound ").append(bound);
    // Only the unbound path stores the new callbacks and a new composite. When already bound, the
    // arguments are not stored and only another error subscription is added.
    if (!bound) {
      this.onLocation = onLocation;
      this.onError = onError;
      disposables = new CompositeDisposable();
      // BIND_AUTO_CREATE creates the service if it is not already running.
      context.bindService(new Intent(context, LocationService.class), connection,
          Context.BIND_AUTO_CREATE);
      bindRequested = true;
    } else {
      subscribeLocation();
    }
  }

  final void subscribeLocation() {
    // Needs locationService, so it can run only after the service has connected.
    disposables.add(locationService.getErrors().observeOn(AndroidSchedulers.mainThread()).subscribe(onError));
  }

  public final void setTarget(double latitude, double longitude,
      Consumer<Float> onDistance) {
    distanceResult = new float[1];
    target = new LatLng(latitude, longitude);
    this.onDistance = onDistance;
  }

  /**
   * Unbinds while bound or while a bind is pending, and always disposes. A disposed composite
   * cannot take new subscriptions; connect creates a new one only when not bound.
   */
  public final void disconnect(Context context) {
    new StringBuilder("disconnect mBound ").append(bound);
    if (bound || bindRequested) {
      //unbind context
      context.unbindService(connection);
      bound = false;
      bindRequested = false;
    }
    if (disposables != null && !disposables.isDisposed()) disposables.dispose();
  }

  public final Flowable<Location> observeLocation() {
    // Each call replaces the subject, so Flowables from earlier calls stop receiving locations.
    // DROP discards locations while the subscriber has no outstanding request.
    locationSubject = PublishSubject.create();
    return locationSubject.toFlowable(BackpressureStrategy.DROP);
  }
}
