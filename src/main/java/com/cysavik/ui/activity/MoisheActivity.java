/*
 * Shows a map screen in one of two modes, chosen by whether a destination point arrives in the
 * launch intent or the saved state. Without a destination, the user's current position is shown as
 * a marker, and the send button either returns that point with the AR content or forwards it to a
 * chooser. With a destination, the screen shows a destination marker, a two-point route line, a
 * distance label and navigate or examine buttons. onResume builds the Places client, attaches the
 * presenter and connects the location delegate, whose callbacks handleNewLocation, handleError and
 * onDistanceChanged drive updateMarkers, moveCameraToMarkers and updateDistance. Route results
 * come back through showRouteLoading and showRouteState, which draw the polyline and fill the text
 * that MarkerInfoWindowAdapter shows. onStop releases both stickers and removes the polyline, so
 * the next resume and location update rebuild them.
 */
package com.cysavik.ui.activity;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.cysavik.app.CysavikApp;
import com.cysavik.ar.share.ShareChatterChooserActivity;
import com.cysavik.cnsn.R;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.GeoPoint;
import com.cysavik.database2.User;
import com.cysavik.map.MapUtils;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.view.HelveticaTextView;
import com.cysavik.ui.view.sticker.ResizableSticker;
import com.cysavik.ui.view.sticker.StickerView;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.ids.ResourceIds;
import com.cysavik.util.ids.StickerFrameCache;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Receives Play services connection callbacks, map camera, info window and map-ready events, and
 * the route and data callbacks declared by MoisheMapActivity.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class MoisheActivity extends MoisheMapActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {
    private static final String TAG = "MoisheActivity";
    private static int REQUEST_CODE = 100;
    private Button myLocationButton;
    private Button examineButton;
    private ImageView arSendButton;
    private ImageView backButton;
    private LinearLayout topPanel;
    private LinearLayout bottomPanel;
    private Button startButton;
    private GoogleApiClient googleApiClient;
    private HelveticaTextView topTitle;
    private HelveticaTextView bottomTitle;
    /**
     * Written only by updateMarkers, from lastLocation at the time the location marker options are
     * built.
     */
    private LatLng markerLatLng;
    private ResizableSticker myLocationSticker;
    private ResizableSticker destinationSticker;
    private Marker myLocationMarker;
    private Marker destinationMarker;
    private MapFragment mapFragment;

    /**
     * Null until the first showRouteState, and again after onStop. Its first point is the user
     * position when it was drawn, which onDistanceChanged uses to decide when to redraw it.
     */
    private Polyline routePolyline;

    /**
     * Set from the Places result name or from the last geocoded address line, and shown as the
     * destination info window snippet.
     */
    private String placeName;
    /**
     * Holds "city, country" from the geocoder. When it is empty, the info window adapter returns
     * null, so the map falls back to its default window.
     */
    private StringBuilder addressText;
    /**
     * Limits the zoom-to-17 animation in moveCameraToMarkers to once per resume; onPause clears
     * it.
     */
    private boolean cameraZoomed;
    /**
     * Set in onResume so that the first position update after a resume refits the camera exactly
     * once.
     */
    private boolean firstLocationPending;
    private GoogleMap googleMap;
    private User user;
    private ChatARObject arContent;
    /**
     * A non-null value selects navigation mode everywhere in this class.
     */
    private LatLng destinationLatLng;
    /**
     * Stays 0 when the extra is absent. approveLocation uses that 0 to choose between returning a
     * result and opening the chooser.
     */
    private long chatId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, the fragment manager may already hold the map fragment, so it is
        // reused rather than adding a second map into R.id.map.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        if (mapFragment == null) {
            mapFragment = MapFragment.newInstance();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.map, mapFragment);
            fragmentTransaction.commit();
        }

        // googleMap is set later in onMapReady. Until then it stays null, and onResume skips
        // setupMap.
        mapFragment.getMapAsync(this);
        lastUpdatedText = "";
        needHandleLocation = true;

        // Saved state is read before the intent extras, so extras present in the intent override
        // the restored destination and AR content.
        if (savedInstanceState != null) {
            if (savedInstanceState.keySet().contains(requestingUpdatesKey)) {
                needHandleLocation = savedInstanceState.getBoolean(requestingUpdatesKey);
            }

            if (savedInstanceState.keySet().contains(locationKey)) {
                lastLocation = savedInstanceState.getParcelable(locationKey);
            }

            if (savedInstanceState.keySet().contains(lastUpdatedKey)) {
                lastUpdatedText = savedInstanceState.getString(lastUpdatedKey);
            }

            if (savedInstanceState.keySet().contains(destinationKey)) {
                destinationLatLng = savedInstanceState.getParcelable(destinationKey);
            }

            if (savedInstanceState.keySet().contains("ar_content")) {
                arContent = savedInstanceState.getParcelable("ar_content");
            }
        }

        new StringBuilder("updateValuesFromBundle() needHandleLocation = ").append(needHandleLocation);

        // Intent extras carry the destination point as a GeoPoint, the AR content, the owner and
        // the chat id. Each one is read only if its key is present.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("iorewpjpoerjtiojffig90i30u4t8re")) {
                GeoPoint point = getIntent().getParcelableExtra("iorewpjpoerjtiojffig90i30u4t8re");
                destinationLatLng = new LatLng(point.getLatitude(), point.getLongitude());
            }

            if (bundle.containsKey("ar_content")) {
                arContent = bundle.getParcelable("ar_content");
            }
            if (bundle.containsKey("afagadgadgczb")) {
                user = bundle.getParcelable("afagadgadgczb");
            }
            if (bundle.containsKey("rtjkdjhsfh")) {
                chatId = bundle.getLong("rtjkdjhsfh");
            }
        }
        topPanel = (LinearLayout) findViewById(R.id.top_panel);
        bottomPanel = (LinearLayout) findViewById(R.id.bottom_panel);
        topTitle = (HelveticaTextView) topPanel.findViewById(R.id.top_title);
        bottomTitle = (HelveticaTextView) bottomPanel.findViewById(R.id.bottom_title);
        arSendButton = (ImageView) topPanel.findViewById(R.id.ar_send_msg);
        backButton = (ImageView) topPanel.findViewById(R.id.back);
        myLocationButton = (Button) findViewById(R.id.my_location);
        examineButton = (Button) findViewById(R.id.examine_btn);
        startButton = (Button) findViewById(R.id.start_btn);
        startButton.setOnClickListener(this::startNavigation);
        // Hidden until showRouteState finds the destination within nearRadius.
        examineButton.setVisibility(View.GONE);

        // Destination mode hides the send button. Approval mode shows it disabled until
        // updateMarkers has placed the location marker.
        if (destinationLatLng != null) {
            examineButton.setOnClickListener(this::startCameraMode);
            topTitle.setText(R.string.discover_geo_ar);
            arSendButton.setVisibility(View.INVISIBLE);
            backButton.setOnClickListener(this::goBack);
        } else {
            arSendButton.setVisibility(View.VISIBLE);
            arSendButton.setOnClickListener(this::approveLocation);
            // approveLocation reads myLocationMarker, so the button must stay disabled until that
            // marker exists.
            arSendButton.setEnabled(false);
            backButton.setImageDrawable(getResources().getDrawable(R.drawable.spet_back_editor));
            backButton.setOnClickListener(this::closeScreen);
            topTitle.setText(R.string.ar_approve);
        }
    }

    private void startNavigation(View view) {
        // The analytics value is distance truncated to whole units, for example 1234.7 becomes
        // 1234.
        MapUtils.openNavigation(this, destinationLatLng.latitude, destinationLatLng.longitude);
        GoogleAnalyticsTracker.sendEvent("AR moishe navigation", "Start navigation", null, Long.valueOf((long)distance));
    }

    private void startCameraMode(View view) {
        GoogleAnalyticsTracker.sendEvent("AR moishe navigation", "Start camera mode");
        startMoisheAr(destinationLatLng);
    }

    private void goBack(View view) {
        onBackPressed();
    }

    private void approveLocation(View view) {
        // The approved point is the marker's position, not lastLocation. In approval mode, the
        // marker moves only in handleNewLocation or onMyLocationClick.
        GeoPoint value = new GeoPoint();
        value.setLatitude(myLocationMarker.getPosition().latitude);
        value.setLongitude(myLocationMarker.getPosition().longitude);
        // With a chat id, the point, content and chat id go back to the caller with result code
        // 6336 and the screen closes. Otherwise the chooser is started with request code 1002 and
        // the extra value "geo_ar".
        if (chatId != 0) {
            Intent resIntent = new Intent();
            resIntent.putExtra("iorewpjpoerjtiojffig90i30u4t8re", value);
            resIntent.putExtra("ar_content", arContent);
            resIntent.putExtra("rtjkdjhsfh", chatId);
            MoisheActivity.this.setResult(6336, resIntent);
            finish();
        } else {
            Intent intent = new Intent(this, ShareChatterChooserActivity.class);
            intent.putExtra("iorewpjpoerjtiojffig90i30u4t8re", value);
            intent.putExtra("ar_content", arContent);
            intent.putExtra("w98r9w789r78w9e87r21", "geo_ar");
            startActivityForResult(intent, 1002);
        }
        GoogleAnalyticsTracker.sendEvent("AR message mode", "AR moishe location approved");
    }

    private void closeScreen(View view) {
        onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // firstLocationPending is raised on every resume, so the next position update refits the
        // camera.
        arLoading = false;
        firstLocationPending = true;
        // Built only once per instance. enableAutoManage ties the client's connect and disconnect
        // to this activity's lifecycle.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(getActivity())
                    .enableAutoManage(this, 0, this)
                    .addApi(Places.GEO_DATA_API)
                    .addApi(Places.PLACE_DETECTION_API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        mMoishePresenter.attach(this, googleApiClient);
        // onStop nulls destinationSticker, so it is recreated here when the screen returns in
        // destination mode.
        if (destinationLatLng != null && destinationSticker == null) {
            initDestinationSticker();
        }
        // Without location permission, nothing is connected and the permission dialog is shown
        // instead, as long as tracking is still wanted.
        if (needHandleLocation && hasLocationPermission()) {
            if (googleMap != null) {
                setupMap();
                // The polyline is null after onStop, so if a position and destination are already
                // known, updateDistance is called again here rather than waiting for a new update.
                if (lastLocation != null && destinationLatLng != null && routePolyline == null) {
                    updateDistance(destinationLatLng.latitude, destinationLatLng.longitude);
                }
            }
            // Connects again on every resume, with handleNewLocation for positions and handleError
            // for failures.
            locationDelegate.connect(this, this::handleNewLocation, this::handleError);

            if (destinationLatLng != null) {
                GoogleAnalyticsTracker.sendScreenView("AR moishe navigation");
                // Only destination mode registers a target; onDistanceChanged then receives the
                // distance updates.
                locationDelegate.setTarget(destinationLatLng.latitude, destinationLatLng.longitude, this::onDistanceChanged);
            } else {
                GoogleAnalyticsTracker.sendScreenView("AR moishe location");
            }

        } else if (!hasLocationPermission() && needHandleLocation) {
            showLocationPermissionDialog();
        }
    }

    private void onDistanceChanged(Float newDistance) throws Exception {
        if (needHandleLocation) {
            // distance is stored only while tracking is on, so it stays frozen after handleError
            // clears needHandleLocation.
            distance = newDistance;
            if (lastLocation != null && routePolyline != null) {
                // The polyline's first point is lastLocation at the moment showRouteState drew
                // it. This therefore measures movement since the last route was built.
                LatLng first = routePolyline.getPoints().get(0);
                // rebuild the route once the user has moved far from its start
                if (MapUtils.distanceBetween(first.latitude, first.longitude, lastLocation.getLatitude(), lastLocation.getLongitude()) > 500) {
                    // For example, a route drawn at point A, with the user now 600 m from A, gives
                    // 600 > 500, so the route is requested again from the current position.
                    updateDistance(destinationLatLng.latitude, destinationLatLng.longitude);
                }
            }
        }

        // The popup is shown while the stored flag is false (false is also the default when the
        // key is absent) and no popup object exists yet.
        if (!TinyDbWrap.TinyDbHolder.getInstance().getBoolean("dlkjagfjhrsjhf39", false) && popup == null) {
            showPopup();
        }
    }

    private void initDestinationSticker() {
        destinationSticker = new ResizableSticker(getBaseContext());
        destinationSticker.setMovie(ResourceIds.MOISHE_PIN_MOVIE);
        // Uses a sample size of 2 on small screens, 0 otherwise, for the animated marker frames.
        destinationSticker.setInSampleSize(StickerFrameCache.getInstance().smallScreen ? 2 : 0);
        destinationSticker.startAnimation();
        // Each loaded frame is applied as the marker icon. A frame that arrives before
        // destinationMarker exists is dropped by onDestinationIconLoaded.
        addDisposable(destinationSticker.init()
                .subscribe(this::onDestinationIconLoaded));
    }

    private void onDestinationIconLoaded(StickerView.CachedFrame cachedFrame) throws Exception {
        if (destinationMarker != null && cachedFrame.bitmap != null) {
            destinationMarker.setIcon(BitmapDescriptorFactory.fromBitmap(cachedFrame.bitmap));
        }
    }

    /**
     * Called from both onMapReady and onResume. Every call re-applies the same settings and
     * listeners, so repeating it has no added effect.
     */
    private void setupMap() {
        if (destinationLatLng != null) {
            // Top padding is 55 dp in both modes. The 40 dp bottom padding applies only in
            // destination mode.
            googleMap.setPadding(0, AppUtils.dpToPx(55, getBaseContext()), 0, AppUtils.dpToPx(40, getBaseContext()));
        } else {
            googleMap.setPadding(0, AppUtils.dpToPx(55, getBaseContext()), 0, AppUtils.dpToPx(0, getBaseContext()));
        }

        // The built-in location layer is off, because the location is drawn as myLocationMarker
        // with a sticker icon.
        googleMap.setMyLocationEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
        googleMap.setIndoorEnabled(true);
        googleMap.setOnCameraIdleListener(this);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setOnMarkerClickListener(this::onMarkerTapped);
        googleMap.setOnMapClickListener(this::onMapTapped);
        myLocationButton.setOnClickListener(this::onMyLocationClick);
        googleMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
    }


    /**
     * Any marker tap re-opens the destination info window. Returning false keeps the map's default
     * tap handling, which centers on the tapped marker and opens its window.
     */
    private boolean onMarkerTapped(Marker marker) {
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        if (destinationMarker != null) {
            destinationMarker.showInfoWindow();
        }
        return false;
    }

    /**
     * A map tap normally closes an open info window. This re-opens the destination's window,
     * keeping it visible.
     */
    private void onMapTapped(LatLng latLng) {
        if (destinationMarker != null) {
            destinationMarker.showInfoWindow();
        }
    }

    private void onMyLocationClick(View v) {
        // needHandleLocation is false only after handleError received SETTINGS_CHANGE_UNAVAILABLE.
        // The first click turns tracking back on and recomputes the distance; later clicks snap
        // the marker to the position and refit the camera.
        if (!needHandleLocation) {
            needHandleLocation = true;
            if (destinationLatLng != null && lastLocation != null) {
                if (myLocationMarker != null) {
                    myLocationMarker.setPosition(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                }
                updateDistance(destinationLatLng.latitude, destinationLatLng.longitude);
            }
        } else if (lastLocation != null && myLocationMarker != null) {
            myLocationMarker.setPosition(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
            moveCameraToMarkers();
        }
    }

    /**
     * Does nothing until a position is known. The bounds always include that position, plus the
     * destination and every route point in destination mode.
     */
    private void moveCameraToMarkers() {
        if (lastLocation != null) {
            new StringBuilder("moveCameraToMarkers ").append(googleMap.getCameraPosition().zoom);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));

            if (destinationLatLng != null) {
                builder.include(destinationLatLng);
                if (this.routePolyline != null) {
                    for (LatLng latLng : this.routePolyline.getPoints()) {
                        builder.include(latLng);
                    }
                }
            }
            LatLngBounds bounds = builder.build();
            // Fitting bounds with 100 dp padding around a single point (approval mode) zooms very
            // close, which the zoom rule below then pulls back.
            int padding = AppUtils.dpToPx(100, getBaseContext()); // offset from edges of the map in pixels
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));

            // Example: the bounds give zoom 21, |21-17| = 4 > 2, and no zoom has happened yet this
            // resume, so the camera animates to 17 over 1000 ms. If the zoom is 18.5, the
            // difference of 1.5 selects the else branch, and because 18.5 > 17 the camera snaps to
            // 17, centered on the user, not on the destination.
            if ((destinationLatLng == null || (destinationLatLng != null && distance < nearRadius)) &&
                    Math.abs(googleMap.getCameraPosition().zoom - 17) > 2 && !cameraZoomed) {
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(17), 1000, null);
                cameraZoomed = true;
            } else {
                if (googleMap.getCameraPosition().zoom > 17) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 17));
                }
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Without permission, setupMap is left to onResume once permission is granted.
        googleMap = map;
        if (hasLocationPermission()) {
            setupMap();
        }
    }

    /**
     * Called for the first position update after create, and by handleError. It creates markers
     * only when they are missing, so later calls do not move an existing location marker.
     */
    private void updateMarkers() {
        if (lastLocation != null && googleMap != null) {
            markerLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(markerLatLng);
            if (destinationLatLng != null) {
                markerOptions.draggable(false);

            } else {
                markerOptions.draggable(false);

                // The data store flag makes this analytics event fire once per install, not once
                // per screen visit.
                if (!CysavikApp.getInstance().getDataStore().isDone()) {
                    CysavikApp.getInstance().getDataStore().setDone();
                    GoogleAnalyticsTracker.sendEvent("AR moishe editor", "Location screen shown (unique)");
                }
            }

            if (myLocationMarker == null) {
                myLocationMarker = googleMap.addMarker(markerOptions);
            }
            arSendButton.setEnabled(true);

            // The destination marker is created once. Its icon comes from the sticker, so the
            // sticker is created first if onResume has not done so.
            if (destinationLatLng != null && destinationMarker == null) {

                if (destinationSticker == null) {
                    initDestinationSticker();
                }

                MarkerOptions destinationOptions = new MarkerOptions();
                destinationOptions.position(destinationLatLng);
                destinationOptions.draggable(false);
                destinationOptions.title(getString(R.string.destination));
                destinationMarker = googleMap.addMarker(destinationOptions);
                // Creating the destination marker is followed by one updateDistance call for it.
                updateDistance(destinationLatLng.latitude, destinationLatLng.longitude);
            }
            moveCameraToMarkers();
        }
    }


    @Override
    public final ResultCallback<PlaceBuffer> getPlaceCallback() {
        return this::onPlaceResult;
    }

    private void onPlaceResult(PlaceBuffer places) {
        // Both the failure path and the success path release the buffer before returning.
        if (!places.getStatus().isSuccess()) {
            // Request did not complete successfully
            places.release();
            return;
        }
        // Get the Place object from the buffer.

        if (places.getCount() > 0) {
            final Place place = places.get(0);

            Geocoder geocoder;
            List<Address> addresses;
            geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
            addressText = new StringBuilder();
            try {
                // The geocoder is queried for the destination coordinates, not for the place's own
                // location. For example, locality Paris and country France give "Paris, France"; a
                // locality alone leaves a trailing ", ".
                addresses = geocoder.getFromLocation(destinationLatLng.latitude, destinationLatLng.longitude, 1);

                if (addresses.size() > 0) {

                    if (addresses.get(0).getLocality() != null) {
                        String cityName = addresses.get(0).getLocality();
                        if (!TextUtils.isEmpty(cityName)) {
                            addressText.append(cityName);
                            addressText.append(", ");
                        }
                    }

                    if (addresses.get(0).getCountryName() != null) {
                        String countryName = addresses.get(0).getCountryName();
                        if (!TextUtils.isEmpty(countryName)) {
                            addressText.append(countryName);
                        }
                    }
                }

            } catch (IOException ERROR) {
                // On geocoder I/O failure, addressText stays empty, so the custom info window is
                // not shown.
                ERROR.printStackTrace();
            }

            placeName = place.getName().toString();
            if (!TextUtils.isEmpty(placeName)) {
                // showInfoWindow makes the map call MarkerInfoWindowAdapter.getInfoWindow, which
                // reads placeName and addressText.
                destinationMarker.showInfoWindow();
            }
            new StringBuilder("Place found: ").append(place.getName());

        }
        places.release();
    }

    private void handleNewLocation(Location location) {
        new StringBuilder("handleNewLocation ").append(location).append(" ").append(Thread.currentThread().getName());
        lastLocation = location;
        if (this.destinationLatLng == null) {
            // In approval mode, the bottom label shows accuracy rounded by %.0f, so 12.6 is shown
            // as 13.
            bottomTitle.setText(String.format("%s: %.0f " + getString(R.string.distance_m), getString(R.string.accuracy), location.getAccuracy()));
        }

        // Created once per start, because onStop nulls it. Destination mode uses the navigator
        // animation, approval mode the pin animation.
        if (myLocationSticker == null) {
            myLocationSticker = new ResizableSticker(getBaseContext());
            if (destinationLatLng != null) {
                myLocationSticker.setMovie(ResourceIds.MOISHE_NAVIGATOR_MOVIE);
            } else {
                myLocationSticker.setMovie(ResourceIds.MOISHE_PIN_MOVIE);
            }
            myLocationSticker.setInSampleSize(StickerFrameCache.getInstance().smallScreen ? 2 : 0);
            myLocationSticker.startAnimation();

            addDisposable(myLocationSticker.init()
                    .subscribe(this::onMyLocationIconLoaded));
        }

        // lastUpdatedText is "" after onCreate and is set only at the end of this method. So the
        // first fix after creation always goes through updateMarkers, which builds the markers,
        // the route request and the camera fit.
        if (myLocationMarker == null || lastUpdatedText.isEmpty()) {
            updateMarkers();
        } else if (needHandleLocation) {
            LatLng newPos = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            myLocationMarker.setPosition(newPos);
            // After each resume, only the first such update refits the camera; later updates just
            // move the marker.
            if (firstLocationPending) {
                firstLocationPending = false;
                moveCameraToMarkers();
            }
        }

        // Setting this makes the text non-empty, so later updates take the lighter marker-move
        // branch.
        lastUpdatedText = DateFormat.getTimeInstance().format(new Date());
    }

    private void onMyLocationIconLoaded(StickerView.CachedFrame cachedFrame) throws Exception {
        if (myLocationMarker != null && cachedFrame.bitmap != null) {
            myLocationMarker.setIcon(BitmapDescriptorFactory.fromBitmap(cachedFrame.bitmap));
        }
    }

    /**
     * Only ApiException is handled; any other throwable is ignored beyond the discarded log text.
     */
    private void handleError(Throwable e) {
        new StringBuilder("handleError ").append(e);
        if (e instanceof ApiException) {

            ApiException apiException = (ApiException)e;
            switch (apiException.getStatusCode()) {

                // The location settings cannot be changed here, so tracking is switched off.
                // onMyLocationClick can switch it back on.
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    MessageHelper.showStringToastDefault(R.string.Location_settings_inadequate);
                    needHandleLocation = false;
                    break;

                // Opens the system resolution dialog with request code 1. A failure to send that
                // intent is ignored.
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    try {
                        ((ResolvableApiException) e).startResolutionForResult(this, 1);
                    } catch (IntentSender.SendIntentException sie) {
                        // Ignore the error.
                    }
                    break;

            }
            // Even after an error, markers are placed from the last known position, if there is
            // one.
            updateMarkers();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lets moveCameraToMarkers run its one-time zoom animation again after the next resume.
        cameraZoomed = false;
    }

    @Override
    protected void onStop() {
        // Releasing and nulling the stickers and the polyline here is what makes onResume,
        // handleNewLocation and the next route update rebuild them.
        super.onStop();
        if (myLocationSticker != null) {
            myLocationSticker.release();
            myLocationSticker = null;
        }

        if (destinationSticker != null) {
            destinationSticker.release();
            destinationSticker = null;
        }

        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
        }
    }

    @Override
    public final void showRouteLoading() {
        // While a route is loading, the start button is hidden; showRouteState shows it again when
        // the user is far away.
        bottomTitle.setText(getString(R.string.arcitytour_mapscreen_newroute));
        startButton.setVisibility(View.GONE);
    }

    @Override
    public final void showRouteState(boolean routeFailed, boolean routeCreated) {
        if (routeFailed) {
            MessageHelper.showStringToastDefault(R.string.create_routing_error);
        }
        // The line always has two points, from lastLocation to the destination, whatever the route
        // flags say. A failed route only adds the error toast.
        Object lineOptions = new PolylineOptions();
        ((PolylineOptions) lineOptions).width(18);
        ((PolylineOptions) lineOptions).color(getResources().getColor(R.color.tab_main_navigation_bg_normal));
        ((PolylineOptions) lineOptions).add(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
        ((PolylineOptions) lineOptions).add(destinationLatLng);

        // The previous line is removed first, so at most one route polyline is on the map.
        if (routePolyline != null) {
            routePolyline.remove();
        }

        routePolyline = googleMap.addPolyline((PolylineOptions) lineOptions);

        boolean close = false;
        // Within nearRadius, the examine button replaces the start button. Within accuracyRadius,
        // AR may also launch on its own if it has not been launched yet.
        if (distance <= nearRadius) {
            close = true;
            examineButton.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.GONE);
            if (!arLaunched && distance <= accuracyRadius) {

                // right after opening the screen the AR launch is deferred
                if (System.currentTimeMillis() - createdTime < 20000) {
                    if (pendingTask == null) {
                        pendingTask = this::launchCameraMode;
                    }
                } else {
                    startMoisheAr(destinationLatLng);
                }

            }
        }

        if (!close) {
            examineButton.setVisibility(View.GONE);
        }
        // Farther than nearRadius the start button offers navigation to the destination.
        this.startButton.setVisibility(close ? View.GONE : View.VISIBLE);
        // The false argument is passed to formatDistance, and the result is shown as the bottom
        // label in both the near and the far case.
        bottomTitle.setText(formatDistance(false));

        Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
        List<Address> addresses;
        addressText = new StringBuilder();
        // The camera is refit only when the flag says a route was created. The geocoding below
        // runs either way.
        if (routeCreated) {
            moveCameraToMarkers();
        }
        try {
            addresses = geocoder.getFromLocation(destinationLatLng.latitude, destinationLatLng.longitude, 1);

            if (addresses.size() > 0) {

                // The last address line becomes placeName, then has the city and the rest of the
                // line trimmed off below.
                if(addresses.get(0).getAddressLine(addresses.get(0).getMaxAddressLineIndex()) != null) {
                    String addressLine = addresses.get(0).getAddressLine(addresses.get(0).getMaxAddressLineIndex());
                    if (!TextUtils.isEmpty(addressLine)) {
                        placeName = addressLine;
                    }
                }

                if (addresses.get(0).getLocality() != null) {
                    String cityName = addresses.get(0).getLocality();
                    if (!TextUtils.isEmpty(cityName)) {
                        addressText.append(cityName);
                        addressText.append(", ");
                        // For example, "12 Main St, Springfield, IL, USA" with city Springfield
                        // has lastIndexOf 12, so placeName becomes substring(0, 10), which is "12
                        // Main St". The >= 2 check keeps the end index from going negative when
                        // the city starts the string.
                        if (placeName.lastIndexOf(cityName) >= 2) {
                            placeName = placeName.substring(0, placeName.lastIndexOf(cityName) - 2);
                        }
                    }
                }

                if (addresses.get(0).getCountryName() != null) {
                    String countryName = addresses.get(0).getCountryName();
                    if (!TextUtils.isEmpty(countryName)) {
                        addressText.append(countryName);
                    }
                }
            }

            if (!TextUtils.isEmpty(placeName)) {
                destinationMarker.showInfoWindow();
            }

        } catch (Exception ERROR) {
            ERROR.printStackTrace();
        }
    }

    private void launchCameraMode() {
        startMoisheAr(destinationLatLng);
    }

    @Override
    public final void showRoute(com.baidu.mapapi.map.PolylineOptions options, boolean routeCreated) {
    }

    @Override
    public void onCameraIdle() {

    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Only a tap on the location marker's info window triggers updateDistance, and only in
        // destination mode.
        if (destinationLatLng != null && marker.equals(myLocationMarker)) {
            updateDistance(destinationLatLng.latitude, destinationLatLng.longitude);
        }
    }

    /**
     * The accessors below give the presenter this screen's AR content, destination, owner and TAG
     * as the subject key.
     */
    @Override
    public final ChatARObject getArObject() {
        return arContent;
    }

    @Override
    public final Object getDestination() {
        return destinationLatLng;
    }

    @Override
    @NotNull
    public final User getOwner() {
        return user;
    }

    @Override
    @NotNull
    public final String getSubjectKey() {
        return TAG;
    }

    /**
     * One inflated view is reused for every call. Returning null from both methods makes the map
     * draw its default info window.
     */
    private final class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private TextView titleView;
        private TextView snippetView;

        private MarkerInfoWindowAdapter() {
            // Inflated with a null parent because the map, not a layout, hosts the returned view.
            contentView = getLayoutInflater().inflate(R.layout.custom_info_contents, null);
        }

        private final View contentView;

        @Override
        public View getInfoWindow(Marker marker) {
            titleView = ((TextView) contentView.findViewById(R.id.title));
            snippetView = ((TextView) contentView.findViewById(R.id.snippet));

            // A custom window is returned only for the destination marker in destination mode, and
            // only when addressText is non-empty. Its title is city and country, and its snippet
            // is placeName.
            if (marker.equals(destinationMarker)) {
                if (destinationLatLng != null) {
                    if (!TextUtils.isEmpty(addressText)) {
                        titleView.setText(addressText);
                    } else {
                        return null;
                    }
                    snippetView.setText(placeName);
                } else {
                    return null;
                }
            } else {
                return null;
            }

            return contentView;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }
}
