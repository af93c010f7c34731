/*
 * Shows a Baidu map on which the user either confirms their current position for an AR message, or
 * is guided to a destination passed in the launching intent. onCreate restores saved state and
 * intent extras and sets up the panels and buttons for whichever of those two modes applies.
 * onResume gets the map, builds a Google API client, attaches the presenter and connects the
 * location delegate. Each fix then runs through handleNewLocation, which creates or moves the
 * markers and frames the camera. Presenter callbacks (showRoute, showRouteState, showRouteLoading)
 * redraw the polyline, update the bottom text and buttons, and can start AR once the user is
 * close; destination, lastLocation, routeLine and both markers are shared by all these paths.
 */
package com.cysavik.ui.activity

import android.content.Intent
import android.content.IntentSender
import android.graphics.BitmapFactory
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.InfoWindow
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.Polyline
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.map.SupportMapFragment
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.places.PlaceBuffer
import com.google.android.gms.location.places.Places
import com.cysavik.app.CysavikApp
import com.cysavik.ar.share.ShareChatterChooserActivity
import com.cysavik.cnsn.R
import com.cysavik.database2.ChatARObject
import com.cysavik.database2.GeoPoint
import com.cysavik.database2.User
import com.cysavik.map.MapUtils
import com.cysavik.pref.TinyDbWrap
import com.cysavik.ui.MessageHelper
import com.cysavik.ui.view.HelveticaTextView
import com.cysavik.util.GoogleAnalyticsTracker
import com.cysavik.util.AppUtils
import com.cysavik.util.ids.ResourceIds
import com.cysavik.util.ids.StickerFrameCache
import io.reactivex.functions.Consumer
import java.io.IOException
import java.text.DateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * The Google API client callbacks are implemented so the client built in onResume can register
 * this activity; all three callback bodies are empty.
 */
class ChinaMoisheActivity : MoisheMapActivity(), GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Created once in addMarkers, and only when a destination exists; the marker click listener
     * shows an info window only while this is non-null.
     */
    private var destinationMarker: Marker? = null
    private var currentLatLng: LatLng? = null
    private var topPanel: LinearLayout? = null
    private var arSendView: ImageView? = null
    /**
     * Icon frame lists loaded in updateMapSettings: the user marker uses navigationIcons when a
     * destination is set and defaultIcons otherwise, while the destination marker always uses
     * defaultIcons.
     */
    private var navigationIcons: ArrayList<BitmapDescriptor>? = null
    private var defaultIcons: ArrayList<BitmapDescriptor>? = null
    /**
     * Inflated in onResume only when location permission is held; buildInfoWindow reads it, and
     * reading a lateinit property before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var infoWindowView: View
    private var snippetView: TextView? = null
    private var titleView: TextView? = null
    private var topTitleView: HelveticaTextView? = null
    private var bottomTitleView: HelveticaTextView? = null
    private var backView: ImageView? = null
    private var bottomPanel: LinearLayout? = null
    /**
     * Built on the first onResume and reused on later resumes, so the presenter always receives
     * the same client.
     */
    private var apiClient: GoogleApiClient? = null
    /**
     * AR payload taken from saved state or the intent, and passed on unchanged with the chosen
     * point, either as a result or to the share chooser.
     */
    private var arContent: ChatARObject? = null

    /**
     * Assigned only when the intent carries the matching extra; the owner getter reads it, so that
     * extra must be present before owner is used.
     */
    private lateinit var user: User
    /**
     * A non-zero value makes the send button return the chosen point to the caller with setResult;
     * zero makes it open the share chooser instead.
     */
    private var sourceId: Long = 0
    /**
     * Snippet line of the destination info window, set from the place name or from the last
     * reverse-geocoded address line.
     */
    private var address: String? = null
    /**
     * Holds "locality, country" for the info window title; buildInfoWindow returns null while this
     * is empty.
     */
    private var addressBuilder: StringBuilder? = null

    private var myLocationButton: Button? = null
    private var examineButton: Button? = null
    private var startButton: Button? = null
    /**
     * Keeps the pending AR task from being posted to the handler more than once.
     */
    private var routeScheduled = false

    /**
     * Set when moveCameraToMarkers starts a zoom animation so that a second one is not started;
     * onPause clears it.
     */
    private var cameraAnimating: Boolean = false

    /**
     * Set to true on every resume so that the first fix after resuming recentres the camera
     * exactly once.
     */
    private var firstLocation = false

    private val tag: String = ChinaMoisheActivity::class.java.simpleName

    private var mapFragment: SupportMapFragment? = null

    private var baiduMap: BaiduMap? = null

    /**
     * The single route polyline on the map; each route callback removes the old one before adding
     * a new one, and onStop clears it.
     */
    private var routeLine: Polyline? = null

    /**
     * Created by addMarkers on the first usable fix; later fixes only change its position and
     * icons.
     */
    private var userMarker: Marker? = null

    /**
     * Null means location-picking mode. Otherwise the screen is in navigation mode toward this
     * point, restored from saved state and then overridden by the intent extra if one is present.
     */
    private var destination: LatLng? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reuses a map fragment that survived recreation instead of adding a second one into the
        // same container.
        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment
        if (mapFragment == null) {
            var fragment = SupportMapFragment.newInstance()
            supportFragmentManager
                    .beginTransaction().add(R.id.map, fragment)
                    .commit()
            mapFragment = fragment
        }

        // An empty lastUpdatedText marks the first fix since creation; handleNewLocation relies on
        // it to call addMarkers. A value restored from the bundle overrides this.
        lastUpdatedText = ""
        needHandleLocation = true
        // Saved state is read before the intent extras, so a destination or AR content found in
        // the intent replaces the restored value.
        if (savedInstanceState != null) {
            if (savedInstanceState.keySet().contains(requestingUpdatesKey)) {
                needHandleLocation = savedInstanceState.getBoolean(requestingUpdatesKey)
            }
            if (savedInstanceState.keySet().contains(locationKey)) {
                lastLocation = savedInstanceState.getParcelable(locationKey)
            }
            if (savedInstanceState.keySet().contains(lastUpdatedKey)) {
                lastUpdatedText = savedInstanceState.getString(lastUpdatedKey)
            }
            if (savedInstanceState.keySet().contains(destinationKey)) {
                destination = savedInstanceState.getParcelable(destinationKey)
            }
            if (savedInstanceState.keySet().contains("ar_content")) {
                arContent = savedInstanceState.getParcelable("ar_content")
            }
        }

        StringBuilder("updateValuesFromBundle() needHandleLocation = ").append(needHandleLocation!!)

        val intent = intent
        val extras = intent.extras
        if (extras != null) {
            // The GeoPoint fields are nullable and are asserted non-null when the destination is
            // built from them.
            if (extras.containsKey("iorewpjpoerjtiojffig90i30u4t8re")) {
                val point: GeoPoint = this.intent.getParcelableExtra("iorewpjpoerjtiojffig90i30u4t8re")
                destination = LatLng(point.latitude!!, point.longitude!!)
            }
            if (extras.containsKey("ar_content")) {
                arContent = extras.getParcelable("ar_content")
            }
            if (extras.containsKey("afagadgadgczb")) {
                user = extras.getParcelable("afagadgadgczb")
            }
            if (extras.containsKey("rtjkdjhsfh")) {
                sourceId = extras.getLong("rtjkdjhsfh")
            }
        }

        topPanel = findViewById<View>(R.id.top_panel) as LinearLayout
        bottomPanel = findViewById<View>(R.id.bottom_panel) as LinearLayout
        topTitleView = topPanel?.findViewById<View>(R.id.top_title) as HelveticaTextView
        bottomTitleView = bottomPanel?.findViewById<View>(R.id.bottom_title) as HelveticaTextView
        arSendView = topPanel?.findViewById<View>(R.id.ar_send_msg) as ImageView
        backView = topPanel?.findViewById<View>(R.id.back) as ImageView

        myLocationButton = findViewById<View>(R.id.my_location) as Button
        examineButton = findViewById<View>(R.id.examine_btn) as Button
        startButton = findViewById<View>(R.id.start_btn) as Button
        // Hands the destination to MapUtils.openNavigation and records the current distance, cut
        // to a whole number by toLong.
        startButton?.setOnClickListener {
            destination?.apply {
                MapUtils.openNavigation(this@ChinaMoisheActivity, latitude, longitude)
            }
            GoogleAnalyticsTracker.sendEvent("AR moishe navigation", "Start navigation", null, distance.toLong())
        }
        // Hidden at start; isNearDestination shows it once the user is within nearRadius.
        examineButton?.visibility = View.GONE

        // Navigation mode: the examine button opens AR at the destination and the send icon stays
        // hidden.
        if (destination != null) {
            examineButton?.setOnClickListener {
                GoogleAnalyticsTracker.sendEvent("AR moishe navigation", "Start camera mode")
                startMoisheAr(destination)
            }
            topTitleView?.setText(R.string.discover_geo_ar)
            arSendView?.visibility = View.INVISIBLE
            backView?.setOnClickListener { onBackPressed() }
        } else {
            arSendView?.visibility = View.VISIBLE
            // Picking mode: the point sent is the user marker's current position, which may have
            // been updated by later fixes.
            arSendView?.setOnClickListener(View.OnClickListener {
                val point = GeoPoint()
                point.latitude = userMarker?.position?.latitude!!
                point.longitude = userMarker?.position?.longitude!!
                // Example: with sourceId 42 the point and AR content go back to the caller with
                // result code 6336 and the activity finishes; with 0 the share chooser opens and
                // its result is awaited under request code 1002.
                if (sourceId != 0L) {
                    val backIntent = Intent()
                    backIntent.putExtra("iorewpjpoerjtiojffig90i30u4t8re", point)
                    backIntent.putExtra("ar_content", arContent)
                    backIntent.putExtra("rtjkdjhsfh", sourceId)
                    setResult(6336, backIntent)
                    finish()
                } else {
                    val intent = Intent(this@ChinaMoisheActivity, ShareChatterChooserActivity::class.java)
                    intent.putExtra("iorewpjpoerjtiojffig90i30u4t8re", point)
                    intent.putExtra("ar_content", arContent)
                    intent.putExtra("w98r9w789r78w9e87r21", "geo_ar")
                    startActivityForResult(intent, 1002)
                }
                GoogleAnalyticsTracker.sendEvent("AR message mode", "AR moishe location approved")
            })
            // Stays disabled until addMarkers enables it after the first fix, so the click handler
            // never reads a missing userMarker.
            arSendView?.isEnabled = false
            backView?.setImageDrawable(resources.getDrawable(R.drawable.spet_back_editor))
            backView?.setOnClickListener { onBackPressed() }
            topTitleView?.setText(R.string.ar_approve)
        }
    }


    override fun onResume() {
        super.onResume()
        // The map is fetched again on each resume from the fragment's map view.
        baiduMap = mapFragment?.getMapView()?.map

        // The info window view and map settings are set up only when location permission is held.
        if (hasLocationPermission()) {
            infoWindowView = layoutInflater.inflate(R.layout.custom_info_contents, null)
            titleView = infoWindowView.findViewById<View>(R.id.title) as TextView
            snippetView = infoWindowView.findViewById<View>(R.id.snippet) as TextView

            updateMapSettings()
        }

        arLoading = false

        firstLocation = true
        // enableAutoManage ties the client's connection to this activity's lifecycle, so it is not
        // connected or disconnected by hand here.
        if (apiClient == null) {
            apiClient = GoogleApiClient.Builder(activity)
                    .enableAutoManage(this, 0, this)
                    .addApi(Places.GEO_DATA_API)
                    .addApi(Places.PLACE_DETECTION_API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build()

        }
        // The presenter is attached again on every resume together with the client.
        mMoishePresenter.attach(this, apiClient)
        // Tracking starts only if it is enabled and permission is held. Otherwise, if tracking is
        // enabled but permission is missing, the permission dialog is shown.
        if (needHandleLocation!! && hasLocationPermission()) {
            if (baiduMap != null) {
                updateMapSettings()

                // onStop removes the route line, so returning with a known location and a
                // destination triggers a new distance and route request here.
                if (destination != null && lastLocation != null && routeLine == null) {
                    updateDistance(destination!!.latitude, destination!!.longitude)
                }
            }
            // Fixes and errors are routed to the companion handlers, with this activity passed in
            // explicitly.
            locationDelegate.connect(this, Consumer { handleNewLocation(this@ChinaMoisheActivity, it as Location) },
                    Consumer { handleLocationError(this@ChinaMoisheActivity, it as Throwable) })
            if (destination != null) {
                GoogleAnalyticsTracker.sendScreenView("AR moishe navigation")
                // The delegate reports the distance to the destination each time it changes; that
                // value is stored only while tracking is enabled.
                locationDelegate.setTarget(destination!!.latitude, destination!!.longitude, Consumer {
                    val distanceToDestination: Float? = it
                    if (needHandleLocation == true) {
                        distance = distanceToDestination!!
                        val last = lastLocation
                        if (last != null) {
                            // A new route is requested only when the user is more than 500 m from
                            // the first point of the drawn route. Example: 620 m away triggers
                            // updateDistance, while 300 m keeps the current line.
                            if (routeLine != null) {
                                val routePoint = routeLine?.points?.get(0)!!
                                val meters = MapUtils.distanceBetween(routePoint.latitude, routePoint.longitude,
                                        last.latitude, last.longitude)
                                if (meters > 500) {
                                    updateDistance(destination!!.latitude, destination!!.longitude)
                                }
                            }
                        }
                    }
                    // The popup is shown only while the stored preference flag is false and no
                    // popup is already open.
                    if (!TinyDbWrap.getInstance().getBoolean("dlkjagfjhrsjhf39", false) && popup == null) {
                        showPopup()
                    }
                })
            } else {
                GoogleAnalyticsTracker.sendScreenView("AR moishe location")
            }
            // Returning here skips the permission branch below.
            return
        } else {
            // When tracking is disabled and permission is missing, nothing is shown.
            if (!hasLocationPermission()) {
                if (needHandleLocation == true) {
                    showLocationPermissionDialog()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Clearing the flag lets the next camera fit start a zoom animation again.
        cameraAnimating = false
    }

    override fun onStop() {
        super.onStop()
        // The polyline is removed when the activity stops; onResume then sees a null routeLine and
        // recomputes the route.
        if (routeLine != null) {
            routeLine?.remove()
            routeLine = null
        }
    }

    /**
     * Can run twice in one onResume, at the permission check and at the tracking check; each run
     * replaces the listeners and reloads both icon lists.
     */
    private fun updateMapSettings() {
        baiduMap?.apply {
            if (destination != null) {
                // The 55 dp top padding leaves room for the top panel; the 40 dp bottom padding
                // for the distance panel is added only in navigation mode.
                setViewPadding(0, AppUtils.dpToPx(55, baseContext), 0, AppUtils.dpToPx(40, baseContext))
            } else {
                setViewPadding(0, AppUtils.dpToPx(55, baseContext), 0, AppUtils.dpToPx(0, baseContext))
            }
            // The built-in location layer is off because the user is shown by this activity's own
            // animated marker.
            isMyLocationEnabled = false
            uiSettings.apply {
                isCompassEnabled = true
            }
            // Returning false keeps the map's default marker handling; buildInfoWindow yields a
            // window only for the destination marker.
            setOnMarkerClickListener { marker ->
                if (destinationMarker != null) {
                    baiduMap?.showInfoWindow(buildInfoWindow(marker))
                }
                false
            }
            setOnMapClickListener(object : BaiduMap.OnMapClickListener {
                override fun onMapPoiClick(mapPoi: MapPoi): Boolean {
                    return false
                }

                // Any tap on the map reopens the destination info window if that marker exists.
                override fun onMapClick(latLng: LatLng) {
                    destinationMarker?.let {
                        baiduMap?.showInfoWindow(buildInfoWindow(it))
                    }
                }

            })

            // If tracking was turned off (for example by a settings error), a tap turns it back on
            // and, in navigation mode, moves the marker to the last fix and requests a new route.
            // If tracking is already on, a tap moves the marker and refits the camera.
            myLocationButton?.setOnClickListener {
                if (needHandleLocation == false) {
                    needHandleLocation = true
                    if (destination != null) {
                        lastLocation?.apply {
                            userMarker?.position = LatLng(latitude, longitude)
                            updateDistance(destination!!.latitude, destination!!.longitude)
                        }
                    }
                } else {
                    lastLocation?.apply {
                        userMarker?.apply {
                            position = LatLng(latitude, longitude)
                            moveCameraToMarkers()
                        }

                    }
                }
            }
        }
        // The casts require MapUtils.loadIcons to return ArrayList instances.
        navigationIcons = MapUtils.loadIcons(ResourceIds.navigationIds) as ArrayList<BitmapDescriptor>
        defaultIcons = MapUtils.loadIcons(ResourceIds.listIds) as ArrayList<BitmapDescriptor>
    }

    override fun showRouteLoading() {
        // Shows the route-building text and hides the start button until showRoute or
        // showRouteState decides its visibility.
        bottomTitleView?.text = getString(R.string.arcitytour_mapscreen_newroute)
        startButton?.visibility = View.GONE
    }

    /**
     * Without a last fix nothing happens. The bounds include the user position, the destination
     * and every route point, and are applied with 100 dp padding before the zoom is adjusted.
     */
    private fun moveCameraToMarkers() {
        lastLocation?.apply {
            val currentZoom = baiduMap?.mapStatus?.zoom
            StringBuilder("moveCameraToMarkers ").append(currentZoom)

            val boundsBuilder = LatLngBounds.Builder()
            boundsBuilder.include(LatLng(latitude, longitude))
            if (destination != null) {
                boundsBuilder.include(destination)
                if (routeLine != null) {
                    (routeLine?.points as List<LatLng>).forEach {
                        boundsBuilder.include(it)
                    }
                }
            }
            val padding = AppUtils.dpToPx(100, baseContext)
            var bounds = boundsBuilder.build()
            var cu = MapStatusUpdateFactory.newLatLngBounds(bounds, padding, padding)
            baiduMap?.let { map ->
                map.setMapStatus(cu)
                // Example: in picking mode, after the bounds fit, zoom 21 differs from 17 by 4, so
                // a 1000 ms animation to 17 starts. When far from the destination at zoom 18, the
                // map jumps to zoom 17 centred on the user. Zoom 15 is left unchanged.
                if ((destination == null || distance < nearRadius) && Math.abs(map.mapStatus.zoom - 17f) > 2f && !cameraAnimating) {
                    map.animateMapStatus(MapStatusUpdateFactory.zoomTo(17f), 1000)
                    cameraAnimating = true
                } else if (map.mapStatus.zoom > 17f) {
                    val update = MapStatusUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 17f)
                    map.setMapStatus(update)
                }
            }
        }
    }

    /**
     * Does nothing without a last fix. Creates the user marker and the destination marker if they
     * are missing, then fits the camera.
     */
    private fun addMarkers() {
        lastLocation?.apply {
            baiduMap?.apply {
                currentLatLng = LatLng(latitude, longitude)
                val mapMarkerOptions = MarkerOptions()
                        .position(currentLatLng).period(3)
                        .draggable(false)
                if (destination != null) {
                    mapMarkerOptions.icons(navigationIcons)
                } else {
                    mapMarkerOptions.icons(defaultIcons)
                }
                // In picking mode, the data store's done flag lets this "unique" event be sent
                // only while the flag is unset.
                if (destination == null) {
                    val dataStore = CysavikApp.getInstance().getDataStore()
                    if (!dataStore.isDone()) {
                        dataStore.setDone()
                        GoogleAnalyticsTracker.sendEvent("AR moishe editor", "Location screen shown (unique)")
                    }
                }
                // An existing user marker is kept as is; only the first call creates it.
                if (userMarker == null) {
                    userMarker = baiduMap?.addOverlay(mapMarkerOptions) as Marker
                }

                // The first placed marker makes the send button usable, which the click handler in
                // onCreate depends on.
                arSendView?.isEnabled = true
                destination?.apply {
                    // The destination marker is created only once, and its creation triggers the
                    // first route and distance request.
                    if (destinationMarker == null) {
                        val destinationOptions = MarkerOptions()
                                .position(destination).draggable(false)
                                .title(getString(R.string.destination))
                                .period(3)
                                .icons(defaultIcons)
                        destinationMarker = baiduMap?.addOverlay(destinationOptions) as Marker
                        updateDistance(latitude, longitude)
                    }
                }
                moveCameraToMarkers()
            }

        }
    }


    /**
     * Uses only the first place in the buffer: the destination is reverse-geocoded for the title,
     * and the place name becomes the snippet.
     */
    override fun getPlaceCallback(): ResultCallback<PlaceBuffer> {
        return ResultCallback<PlaceBuffer> { places ->
            val status = places.status
            if (status.isSuccess && places.count > 0) {
                val place = places.get(0)
                val geocoder = Geocoder(getApplicationContext(), Locale.getDefault())

                // A fresh builder on each callback keeps titles from piling up across calls.
                addressBuilder = StringBuilder()
                try {
                    if (destination != null) {
                        val addresses: List<Address> = geocoder.getFromLocation(
                                destination!!.latitude, destination!!.longitude, 1)
                        if (addresses.isNotEmpty()) {
                            if (addresses[0].locality != null) {
                                val locality = addresses[0].locality
                                if (!TextUtils.isEmpty(locality)) {
                                    addressBuilder?.append(locality)
                                    addressBuilder?.append(", ")
                                }
                            }
                            if (addresses[0].countryName != null) {
                                val country = addresses[0].countryName
                                if (!TextUtils.isEmpty(country)) {
                                    addressBuilder?.append(country)
                                }
                            }
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                address = place.getName().toString()
                if (!TextUtils.isEmpty(address)) {
                    baiduMap?.showInfoWindow(buildInfoWindow(destinationMarker))
                }
                StringBuilder("Place found: ").append(place.getName())
            }

            // The buffer is released whether or not the lookup succeeded.
            places.release()
        }
    }

    /**
     * Draws a straight fallback line instead of a computed route, optionally showing an error
     * toast first.
     */
    override fun showRouteState(needShowError: Boolean, needUpdate: Boolean) {
        if (needShowError) {
            MessageHelper.showStringToastDefault(R.string.create_routing_error)
        }
        val lastLocation = lastLocation

        val options = PolylineOptions().width(18)
                .color(resources.getColor(R.color.tab_main_navigation_bg_normal))
        val routePoints = java.util.ArrayList<LatLng?>(2)
        // i = 0 adds the user position when a fix exists and otherwise the destination; i = 1
        // always adds the destination. With no fix, both points are the destination.
        for (i in 0..1) {
            if (i == 0 && lastLocation != null) {
                routePoints.add(LatLng(lastLocation.latitude, lastLocation.longitude))
            } else {
                routePoints.add(destination)
            }
        }
        options.points(routePoints)
        // The old line is removed first so that only one polyline is on the map.
        if (routeLine != null) {
            routeLine?.remove()
        }
        routeLine = baiduMap?.addOverlay(options) as Polyline
        // isNearDestination is called here for its side effects as well: it may show the examine
        // button or start AR.
        if (!isNearDestination()) {
            examineButton?.visibility = View.GONE
        }
        startButton?.visibility = View.GONE
        bottomTitleView?.text = formatDistance(false)


        val geocoder = Geocoder(getApplicationContext(), Locale.getDefault())
        addressBuilder = StringBuilder()
        // The camera is refit before geocoding, so framing does not wait on the geocoder.
        if (needUpdate) {
            moveCameraToMarkers()
        }
        try {
            if (destination != null) {
                val addresses: List<Address> = geocoder.getFromLocation(
                        destination!!.latitude, destination!!.longitude, 1)
                if (addresses.isNotEmpty()) {
                    val fetchedAddress = addresses[0]
                    // The last address line becomes the snippet. The locality is then cut from its
                    // end.
                    if (fetchedAddress.getAddressLine(fetchedAddress.getMaxAddressLineIndex()) != null) {
                        val addressLine = fetchedAddress.getAddressLine(fetchedAddress.getMaxAddressLineIndex())
                        if (!TextUtils.isEmpty(addressLine)) {
                            address = addressLine
                        }
                    }
                    if (fetchedAddress.locality != null) {
                        val locality = fetchedAddress.locality
                        if (!TextUtils.isEmpty(locality)) {
                            addressBuilder?.append(locality)
                            addressBuilder?.append(", ")
                            // Cut the locality and its separator from the end of the address line
                            if (address != null && address!!.lastIndexOf(locality!!) >= 2) {
                                // Example: for "Street 5, Town, Land" with locality "Town",
                                // lastIndexOf gives 10, and substring(0, 8) leaves "Street 5"; the
                                // at-least-2 check keeps the end index from going negative.
                                address = address!!.substring(0, address!!.lastIndexOf(locality) - 2)
                            }
                        }
                    }
                    if (fetchedAddress.countryName != null) {
                        val country = fetchedAddress.countryName
                        if (!TextUtils.isEmpty(country)) {
                            addressBuilder?.append(country)
                        }
                    }
                }
                // The info window is shown only if a non-empty address was obtained.
                if (!TextUtils.isEmpty(address)) {
                    baiduMap?.showInfoWindow(buildInfoWindow(destinationMarker))
                }
            }
        } catch (exc: Exception) {
            exc.printStackTrace()
        }
    }

    /**
     * Replaces any drawn polyline with the presenter's route and colours it, using
     * Context.getColor on API 23 and above and the resources call below that.
     */
    override fun showRoute(route: PolylineOptions, needUpdate: Boolean) {
        StringBuilder("drawRoute ").append(baiduMap != null)
        if (baiduMap != null) {
            if (routeLine != null) {
                routeLine?.remove()
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                route.color(getColor(R.color.tab_main_navigation_bg_normal))
            } else {
                route.color(resources.getColor(R.color.tab_main_navigation_bg_normal))
            }
            routeLine = baiduMap?.addOverlay(route) as Polyline
            // Text and buttons change only once the destination marker exists. With a route name
            // and the user not near, the start button is shown; without a route name, both buttons
            // are hidden.
            if (destinationMarker != null) {
                bottomTitleView?.text = formattedDistance
                if (mMoishePresenter.getRouteName() != null) {
                    if (!isNearDestination()) {
                        examineButton?.visibility = View.GONE
                        startButton?.visibility = View.VISIBLE
                    }
                } else {
                    examineButton?.visibility = View.GONE
                    startButton?.visibility = View.GONE
                }
                StringBuilder("onLocationResult() mDistance = ").append(distance)
            }
            if (needUpdate) {
                moveCameraToMarkers()
            }
            // A pending AR launch stored by isNearDestination is posted once, 4000 ms later.
            if (pendingTask != null && !routeScheduled) {
                routeScheduled = true
                handler!!.postDelayed(pendingTask, 4000)
            }
        }
    }


    /**
     * Also toggles the buttons and may launch AR. Example: within accuracyRadius with AR not yet
     * launched, 12 s after creation the launch is stored as pendingTask for showRoute to post; 30
     * s after creation AR starts right away.
     */
    private fun isNearDestination(): Boolean {
        return if (distance <= nearRadius) {
            examineButton?.visibility = View.VISIBLE
            startButton?.visibility = View.GONE
            if (!arLaunched && distance <= accuracyRadius) {
                if (System.currentTimeMillis() - createdTime < 20000) {
                    if (pendingTask == null) {
                        pendingTask = Runnable { startMoisheAr(destination) }
                    }
                } else {
                    startMoisheAr(destination)
                }
            }
            true
        } else {
            false
        }
    }

    /**
     * Returns null for any marker other than the destination marker, or while the title is empty
     * or there is no destination; the window is anchored at the destination with a -250 vertical
     * offset.
     */
    private fun buildInfoWindow(marker: Marker?): InfoWindow? {
        if (marker == destinationMarker) {
            return if (destination != null && !TextUtils.isEmpty(addressBuilder)) {
                titleView?.text = addressBuilder
                snippetView?.text = address
                InfoWindow(infoWindowView, destination, -250)
            } else {
                null
            }
        }
        return null
    }

    /**
     * The activity's class name serves as the subject key.
     */
    override val subjectKey: String
        get() = tag

    /**
     * The cast to T is unchecked, so callers must ask for LatLng or get a ClassCastException where
     * the value is used.
     */
    override fun <T : Any?> getDestination(): T? {
        return destination as T
    }

    /**
     * Reads the lateinit user, which is set only from the intent extra.
     */
    override val owner: User
        get() = user

    override val arObject: ChatARObject?
        get() = arContent

    override fun onConnected(bundle: Bundle?) {

    }

    override fun onConnectionSuspended(cause: Int) {

    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }

    companion object {

        /**
         * Runs for each fix. It stores the fix, shows its accuracy in picking mode, updates the
         * marker icons, and then creates or moves the markers.
         */
        fun handleNewLocation(activity: ChinaMoisheActivity, location: Location) {
            StringBuilder("handleNewLocation ").append(location).append(" ").append(Thread.currentThread().name)
            activity.lastLocation = location
            if (activity.destination == null && activity.bottomTitleView != null) {
                // Example: an accuracy of 12.4 is formatted by %.0f as "12", followed by the
                // metres label.
                activity.bottomTitleView?.text = String.format("%s: %.0f " + activity.getString(R.string.distance_m),
                        activity.getString(R.string.accuracy), location.accuracy)
            }
            val options = BitmapFactory.Options()
            options.inSampleSize = if (StickerFrameCache.getInstance().isSmallScreen) 2 else 0

            if (activity.destination != null) {
                activity.userMarker?.setIcons(activity.navigationIcons)
            } else {
                activity.userMarker?.setIcons(activity.defaultIcons)
            }
            if (activity.userMarker != null) {
                // An empty timestamp means this is the first fix since creation, so addMarkers
                // also places the destination marker and fits the camera.
                if (activity.lastUpdatedText!!.isEmpty()) {
                    activity.addMarkers()
                } else {
                    if (activity.needHandleLocation == true) {
                        // The marker follows fixes only while tracking is enabled; with tracking
                        // off it stays where it is.
                        activity.userMarker?.position = activity.lastLocation?.latitude?.let {
                            activity.lastLocation?.longitude?.let { longitude ->
                                LatLng(it,
                                        longitude)
                            }
                        }
                        // Only the first fix after each resume refits the camera, so later fixes
                        // do not keep moving the view.
                        if (activity.firstLocation) {
                            activity.firstLocation = false
                            activity.moveCameraToMarkers()
                        }
                    }
                }
            } else {
                activity.addMarkers()
            }

            // Setting the timestamp last makes later fixes take the move path instead of
            // addMarkers.
            activity.lastUpdatedText = DateFormat.getTimeInstance().format(Date())
        }

        /**
         * Only ApiException is handled: RESOLUTION_REQUIRED opens the system settings dialog with
         * request code 1, and SETTINGS_CHANGE_UNAVAILABLE shows a toast and stops tracking. In
         * both cases addMarkers then runs with whatever fix is already stored.
         */
        fun handleLocationError(activity: ChinaMoisheActivity, throwable: Throwable) {
            StringBuilder("handleError ").append(throwable)
            if (throwable is ApiException) {
                when (throwable.statusCode) {
                    // Location settings are not satisfied, but could be fixed by showing the user a dialog.
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                        val rae = throwable as ResolvableApiException
                        rae.startResolutionForResult(activity, 1)
                    } catch (sie: IntentSender.SendIntentException) {
                        // Ignore the error.
                    }

                    // Location settings are not satisfied and there is no way to fix them here.
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                        MessageHelper.showStringToastDefault(R.string.Location_settings_inadequate)
                        // With tracking off, the my-location button's first tap turns it back on.
                        activity.needHandleLocation = false
                    }
                }
                activity.addMarkers()
            }
        }
    }
}
