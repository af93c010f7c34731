/*
 * Bound service that streams fused location fixes and settings failures to clients as RxJava
 * Flowables. onCreate sets up a high-accuracy request (every 2 s, fastest 1 s), the two
 * PublishSubjects and a single-thread scheduler. Updates start only when a client calls
 * getErrors(). A passed settings check there starts requestLocationUpdates with a callback feeding
 * locationSubject, and a failure is pushed to errorSubject; getLocations() only exposes the
 * stream. Bind and unbind keep a count and the last unbind time, which a once-a-minute task reads
 * to stop the service when idle. onDestroy stops updates and the executor.
 */
package com.cysavik.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.subjects.PublishSubject;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service for location updates.
 * bind
 * call getErrors() to receive errors
 * call getLocations() to receive location updates
 * unbind
 */
@SuppressLint("MissingPermission")
public class LocationService extends Service implements LocationSource {

    public static final String LOG_TAG = "LocationService";

    private final IBinder binder = new LocationBinder();

    private FusedLocationProviderClient fusedLocationClient;
    private SettingsClient settingsClient;
    private LocationRequest locationRequest;
    private LocationSettingsRequest settingsRequest;
    private LocationCallback locationCallback;
    /**
     * PublishSubject keeps nothing, so a subscriber sees only events emitted after it subscribed.
     */
    private PublishSubject<Throwable> errorSubject;
    PublishSubject<Location> locationSubject;
    String lastUpdateTime;
    /**
     * Changed by binder callbacks on the main thread and read by the idle check on the executor
     * thread, hence atomic.
     */
    AtomicInteger bindCount = new AtomicInteger();
    private ScheduledExecutorService executor;
    long lastUnbindTime;
    /**
     * Created on the first bind and kept until onDestroy, so later binds do not schedule more idle
     * checks.
     */
    private ScheduledFuture idleCheckFuture;

    /**
     * Class used for the client Binder.
     */
    public final class LocationBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        bindCount.incrementAndGet();
        if (idleCheckFuture == null) {
            // Stops the service once it has been unbound for more than a minute
            idleCheckFuture = executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public final void run() {
                    // Example: the last client unbinds at T just after a tick. The next tick at
                    // T+60 s sees about 60000 ms, not above the limit, so the stop comes at T+120
                    // s. An idle service therefore stops between one and two minutes after the
                    // last unbind.
                    if (bindCount.get() == 0 && Math.abs(System.currentTimeMillis() - lastUnbindTime) > 60_000) {
                        LocationService.this.stopSelf();
                    }
                }
            }, 0, 1, TimeUnit.MINUTES);
        }
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        bindCount.incrementAndGet();
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bindCount.decrementAndGet();
        // Stamped on every unbind; the idle check measures from the latest one.
        lastUnbindTime = System.currentTimeMillis();
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationSubject = PublishSubject.create();
        errorSubject = PublishSubject.create();
        // This thread runs the idle check and the settings-check listeners.
        executor = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Location_service"));
        lastUpdateTime = "";

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        settingsClient = LocationServices.getSettingsClient(this);

        // Only the most recent location of each result is emitted.
        locationCallback = new LocationCallback() {
            @Override
            public final void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                locationSubject.onNext(locationResult.getLastLocation());
                lastUpdateTime = DateFormat.getTimeInstance().format(new Date());
            }
        };

        // Create the location request to start receiving updates
        locationRequest = new LocationRequest();
        locationRequest.setInterval(2000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        settingsRequest = builder.build();
    }

    /**
     * Each call starts a fresh settings check. On success, updates are requested again with the
     * same callback, which replaces the earlier request rather than adding a second one.
     */
    @Override
    public final Flowable<Throwable> getErrors() {
        // Begin by checking if the device has the necessary location settings.
        settingsClient.checkLocationSettings(settingsRequest)
                .addOnSuccessListener(executor, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public final void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        new StringBuilder().append("All location settings are satisfied. ").append(Thread.currentThread().getName()).toString();

                        // Because the main looper is given, onLocationResult runs on the main
                        // thread even though this listener runs on the executor.
                        fusedLocationClient.requestLocationUpdates(locationRequest,
                                locationCallback, Looper.getMainLooper());

                    }
                })
                .addOnFailureListener(executor, new OnFailureListener() {
                    @Override
                    public final void onFailure(@NonNull Exception e) {
                        errorSubject.onNext(e);
                    }
                });
        // BUFFER keeps every undelivered item for slow subscribers, without a bound.
        return errorSubject.toFlowable(BackpressureStrategy.BUFFER);
    }

    @Override
    public final Flowable<Location> getLocations() {
        return locationSubject.toFlowable(BackpressureStrategy.BUFFER);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops location delivery before the executor goes; shutdownNow interrupts the idle check
        // if it is running.
        fusedLocationClient.removeLocationUpdates(locationCallback);
        if (idleCheckFuture != null) {
            idleCheckFuture.cancel(true);
        }
        executor.shutdownNow();
    }

}
