/*
 * Shows city-tour pins on a Baidu map inside a paged navigation screen, grouping nearby pins into
 * clusters and loading more pins as the camera moves. onCreateView creates the MapView and calls
 * onMapReady, which registers MapLoadedListener; once the map has loaded, that listener creates
 * the cluster manager with a PinsRender and sends map status changes and marker clicks to it.
 * Location fixes go through connectToLocationProvider to handleNewLocation, which places the
 * user's marker. Camera-idle events in PinsRender then ask mARCityPresenter for pins, and the
 * presenter answers through showPins, showRoute, showError and updatePin. When a pin is selected,
 * it is taken out of clustering and drawn as a stand-alone currentDestinationMarker with an info
 * window; clearRoute and clearSelectedPin put it back into the clusters.
 */
package com.cysavik.map.ui

import android.content.IntentSender
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.text.TextPaint
import android.util.Log
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.InfoWindow
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.Polyline
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.cysavik.api.ApiResultType
import com.cysavik.app.CysavikApp
import com.cysavik.ar.ARExamineCityTourActivity
import com.cysavik.cnsn.R
import com.cysavik.database2.ChinaPinModel
import com.cysavik.database2.PinModelBase
import com.cysavik.exception.FatalException
import com.cysavik.exception.FindRouteError
import com.cysavik.exception.LocationProviderNullException
import com.cysavik.exception.NonFatalException
import com.cysavik.map.MapUtils
import com.cysavik.map.domain.clusterutil.model.Cluster
import com.cysavik.map.domain.clusterutil.model.ClusterManager
import com.cysavik.map.domain.clusterutil.clustering.render.DefaultClusterRenderer
import com.cysavik.ui.activity.NavigationActivity
import com.cysavik.ui.MessageHelper
import com.cysavik.util.GoogleAnalyticsTracker
import com.cysavik.util.AppUtils
import com.cysavik.util.AppFonts
import com.cysavik.util.ids.ResourceIds

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

/**
 * Acts as the presenter's CityTourView (provideView returns this) and as the click listener for
 * both whole clusters and single clustered pins.
 */
class ARChinaCityTourFragment : CityTourFragment(), ClusterManager.ClusterClickListener<ChinaPinModel>,
         ClusterManager.ClusterItemClickListener<ChinaPinModel> {

    /**
     * Stays null until MapLoadedListener.onMapLoaded runs, so every use goes through a safe call;
     * it is internal so the nested listener class can assign it.
     */
    internal var mClusterManager: ClusterManager<ChinaPinModel>? = null
    private var mMapView: MapView? = null
    private var mBaiduMap: BaiduMap? = null
    /**
     * The user's location marker, created on the first location fix; my-location jumps, camera
     * framing and pin loading are all skipped while it is null.
     */
    private var sourceMarker: Marker? = null
    /**
     * The selected pin drawn outside the cluster manager; while it is non-null, that pin has been
     * removed from clustering and must be added back when the selection ends.
     */
    private var currentDestinationMarker: Marker? = null
    /**
     * The single route line on the map; each new route removes the previous one before it is
     * added.
     */
    private var mCurrentRoute: Polyline? = null
    private var startNavBtn: View? = null
    private var examineBtn: Button? = null
    private var bottomPanel: View? = null
    private var topPanel: View? = null
    private var bottomTitle: TextView? = null
    /**
     * Disposed in onDestroyView when it is non-null.
     */
    private var framesDisposable: Disposable? = null

    /**
     * Selects a city-wide load around the user for the next reload and a visible-bounds load
     * afterwards; setDefaultState sets it back to true.
     */
    private var firstLaunch: Boolean = true
    /**
     * Bounds at the last pin reload. Null makes the next camera idle reload unconditionally;
     * onCustomPause and setDefaultState clear it.
     */
    private var mOldLatLngBounds: LatLngBounds? = null
    /**
     * Refreshed on every map status change and compared against mOldLatLngBounds when the camera
     * stops.
     */
    private var mCurrentLatLngBounds: LatLngBounds? = null
    /**
     * Set by setDefaultState and cleared by the next location fix. While it is true, camera-idle
     * events load no pins, and the next fix recenters the camera.
     */
    private var mWrongSourceMarkerCoordinate: Boolean = false


    private val TAG = ARChinaCityTourFragment::class.java.simpleName


    /**
     * Holds the fragment so that cluster wiring can wait until the map has finished loading.
     */
    private class MapLoadedListener constructor(private val map: BaiduMap, private  val fragment: ARChinaCityTourFragment)
        : BaiduMap.OnMapLoadedCallback {

        override fun onMapLoaded() {
            /** Create root cluster manager **/
            fragment.mClusterManager = ClusterManager(fragment.context, map)

            /** Set PinsRender to cluster manager **/
            fragment.mClusterManager?.renderer = fragment.PinsRender()

            /** Route map status changes and marker clicks to cluster manager **/
            map.setOnMapStatusChangeListener(fragment.mClusterManager as BaiduMap.OnMapStatusChangeListener)
            map.setOnMarkerClickListener(fragment.mClusterManager as BaiduMap.OnMarkerClickListener)

            /** Set clusters and cluster items click listeners **/
            fragment.mClusterManager?.setOnClusterClickListener(fragment)
            // The fragment itself receives cluster and single-item clicks, through onClusterClick
            // and onClusterItemClick.
            fragment.mClusterManager?.setOnClusterItemClickListener(fragment)

        }
    }

    /**
     * Its superclass constructor reads context!!, getMap() and mClusterManager when the object is
     * built, so it must be created after the cluster manager is assigned and while the fragment is
     * attached, as onMapLoaded does.
     */
    internal inner class PinsRender constructor() : DefaultClusterRenderer<ChinaPinModel>(context!!.applicationContext, getMap(), mClusterManager), BaiduMap.OnMapStatusChangeListener {
        /**
         * seenState (0) and newState (-1) are icon-cache keys for single pins. Clusters always
         * hold at least 2 items (see shouldRenderAsCluster), so cluster-size keys never collide
         * with these two.
         */
        private var seenState = 0
        private val newState = -1
        /**
         * Cost units charged per cache entry in sizeOf: 144*72*8 = 82,944 for a single-pin icon
         * and 200*100*8 = 160,000 for a cluster icon.
         */
        private val singleItemCacheSize = 144 * 72 * 8
        private val clusterCacheSize = 200 * 100 * 8
        /**
         * The capacity is one eighth of the max heap, in the same units as sizeOf. For example, a
         * 256 MB heap gives 33,554,432 units, room for about 209 cluster icons.
         */
        val iconCache: LruCache<Int, BitmapDescriptor> = object : LruCache<Int, BitmapDescriptor>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
            override fun sizeOf(key: Int?, value: BitmapDescriptor): Int {
                // Positive keys are cluster sizes, while 0 and -1 are single-pin states; a null
                // key costs nothing.
                if (key == null) {
                    return 0
                }
                return if (key > 0) {
                    clusterCacheSize
                } else {
                    singleItemCacheSize
                }
            }
        }
        /**
         * Decoded once and reused as the background of every cluster icon.
         */
        private val groupBitmap = BitmapFactory.decodeResource(resources, R.drawable.marker_group_200)
        private val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

        init {
            // Centre alignment makes the x passed to drawText the middle of the label, not its
            // left edge.
            labelPaint.color = CysavikApp.getInstance().resources.getColor(R.color.app_color)
            labelPaint.textAlign = Paint.Align.CENTER
            labelPaint.textSize = AppUtils.dpToPx(16, context).toFloat()
            labelPaint.typeface = AppFonts.InstanceHolder.getInstance().regularTypeface
        }

        /**
         * The viewed flag chooses between the seen and new icons; the title is set only when the
         * pin has one.
         */
        override fun onBeforeClusterItemRendered(item: ChinaPinModel, markerOptions: MarkerOptions) {
            if (item.viewed) {
                markerOptions.icon(getIconDescriptor(seenState))
            } else {
                markerOptions.icon(getIconDescriptor(newState))
            }
            if (item.title != null) {
                markerOptions.title(item.title)
            }
        }

        /**
         * The icon is keyed by cluster size, so all clusters of the same size share one cached
         * bitmap.
         */
        override fun onBeforeClusterRendered(cluster: Cluster<ChinaPinModel>, markerOptions: MarkerOptions) {
            markerOptions.icon(getIconDescriptor(cluster.size))
        }

        /**
         * A group of one is drawn as its single pin rather than as a cluster badge.
         */
        override fun shouldRenderAsCluster(cluster: Cluster<ChinaPinModel>): Boolean {
            return cluster.size > 1
        }

        /**
         * Returns the cached descriptor when one exists. Otherwise it builds one, using the two
         * drawable icons for the -1 and 0 states and a drawn badge for any other value, and caches
         * it. getIconBitmapDescriptor also calls it with 0 or -1.
         */
        fun getIconDescriptor(clusterSize: Int): BitmapDescriptor? {
            var bitmapDescriptor: BitmapDescriptor? = iconCache.get(clusterSize)
            if (bitmapDescriptor == null) {
                when (clusterSize) {
                    newState -> bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.marker_new_144)
                    seenState -> bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.marker_seen_144)
                    else -> {
                        // Each cluster size gets its own bitmap, sized like the group background.
                        val iconBitmap = Bitmap.createBitmap(groupBitmap.width, groupBitmap.height, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(iconBitmap)
                        canvas.drawBitmap(groupBitmap, 0F, 0F, null)
                        // The label is centred horizontally, and its baseline sits at 37% of the
                        // height; for a 200 px tall background, the baseline is at y = 74.
                        val textX = (canvas.width * 0.50).toInt()
                        val textY = (groupBitmap.height * 0.37F).toInt()
                        // Caps the label. Size 42 shows "42", while 99 and anything larger, such
                        // as 150, both show "99+".
                        val sizeText = if (clusterSize > 99) 99 else clusterSize
                        canvas.drawText(if (sizeText == 99) "$sizeText+" else "$sizeText", textX.toFloat(), textY.toFloat(), labelPaint)
                        bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(iconBitmap)
                    }
                }
                // Each distinct key is built once and reused until the LRU evicts it or evictAll
                // runs on pause or destroy.
                iconCache.put(clusterSize, bitmapDescriptor)
            }

            return bitmapDescriptor
        }

        /**
         * Records the latest bounds and drops every cached pin that lies outside the visible area,
         * removing it from both the cluster manager and the presenter's cache so it can be added
         * again later.
         */
        override fun onMapStatusChange(status: MapStatus?) {
            Log.d(TAG, "VisibleRegion = " + status?.bound)
            mCurrentLatLngBounds = status?.bound
            /** Remove pins outside of camera bounds  **/
            (mARCityPresenter.cachedPins as HashMap<Long, ChinaPinModel>).values.forEach {
                // Tests against the map's current bound rather than the status argument; with no
                // map set, no pin is removed.
                mBaiduMap?.let { baiduMap ->
                    if (!baiduMap.mapStatus.bound.contains(it.position as LatLng)) {
                        Log.d(TAG, "removePin " + it.position)
                        mClusterManager?.removeItem(it)
                        mARCityPresenter.evictPin(it)
                    }
                }
            }
        }


        /**
         * Neither start callback does anything; reloading is decided only when the camera stops.
         */
        override fun onMapStatusChangeStart(status: MapStatus?) {

        }

        override fun onMapStatusChangeStart(status: MapStatus?, reason: Int) {
        }

        /**
         * When called, it first passes the zoom to the cluster manager as a truncated integer
         * (15.8 becomes 15), then decides whether to reload pins.
         */
        override fun onMapStatusChangeFinish(status: MapStatus?) {
            Log.d(TAG, "onCameraIdle firstLaunch = " + firstLaunch + " mWrongSourceMarkerCoordinate = " + mWrongSourceMarkerCoordinate  + " mOldLatLngBounds = " + mOldLatLngBounds + " mCurrentLatLngBounds = " + mCurrentLatLngBounds + " sourceMarker.getPosition() = " + if (sourceMarker != null) LatLng(sourceMarker?.position!!.latitude, sourceMarker?.position!!.longitude) else null)
            mClusterManager?.zoomHandler?.setZoom(status!!.zoom.toInt())


            // Reloads only once the user's marker exists and the state is not waiting for a fresh
            // fix after setDefaultState.
            if(sourceMarker != null && !mWrongSourceMarkerCoordinate) {
                // Check if camera moved more then on some distance
                val CAMERA_RELOAD_DISTANCE = 250
                var distanceHasChanged = false
                // Without earlier bounds (first idle, after a pause, or after a reset), the camera
                // always counts as having moved.
                if (mOldLatLngBounds != null) {
                    val distance: Float = MapUtils.distanceBetweenBounds(mOldLatLngBounds!!.northeast.latitude,
                            mOldLatLngBounds!!.northeast.longitude, mCurrentLatLngBounds!!.northeast.latitude,
                            mCurrentLatLngBounds!!.northeast.longitude, mOldLatLngBounds!!.southwest.latitude,
                            mOldLatLngBounds!!.southwest.longitude, mCurrentLatLngBounds!!.southwest.latitude,
                            mCurrentLatLngBounds!!.southwest.longitude)


                    if (distance > CAMERA_RELOAD_DISTANCE) {
                        distanceHasChanged = true
                    }
                } else distanceHasChanged = true

                // Old bounds are saved only when a reload happens, so later distances are measured
                // from the last load; several small pans add up until one crosses the threshold.
                if (distanceHasChanged) {
                    // save old location
                    mOldLatLngBounds = mCurrentLatLngBounds

                    /** If this is first launch - load pins in all city */
                    if (firstLaunch) {
                        // Cleared before loading, so every later reload uses the current bounds
                        // instead.
                        firstLaunch = false

                        sourceMarker?.let {
                            mARCityPresenter.loadPins(it.position.latitude, it.position.longitude)
                        }
                    /** Load pins only within current bounds **/
                    } else {
                        // Passes the visible rectangle to the presenter, south-west corner first,
                        // then north-east corner.
                        mCurrentLatLngBounds?.let { cameraPosition ->
                            mARCityPresenter.loadPinsInBounds(
                                    cameraPosition.southwest.latitude,
                                    cameraPosition.southwest.longitude,
                                    cameraPosition.northeast.latitude,
                                    cameraPosition.northeast.longitude
                            )
                        }
                    }
                }
            }
        }
    }


    /**
     * The MapView gets its onCreate before onMapReady, so the map is configured before the layout
     * is returned.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val rootView = inflater.inflate(R.layout.fragment_archinacitytour, container, false)
        mMapView = rootView.findViewById<com.baidu.mapapi.map.MapView>(R.id.baiduMapView)
        mMapView?.let {
            it.onCreate(activity, savedInstanceState)
            onMapReady(it.map)
        }

        // Does nothing until a first location fix has created sourceMarker; after that, it
        // animates back to the user at zoom 17.
        rootView.findViewById<View>(R.id.my_location).setOnClickListener {
            sourceMarker?.let {
                moveMapCamera(it.position, true)
            }
        }

        // The top panel starts transparent and the bottom panel invisible; later resume, loading
        // and route calls reveal them.
        topPanel = rootView.findViewById(R.id.top_panel)
        topPanel?.alpha = 0F

        bottomPanel = rootView.findViewById(R.id.bottom_panel)
        bottomPanel?.visibility = View.INVISIBLE

        // Opens the AR view for the selected pin. selectedPinCoords holds latitude at [0] and
        // longitude at [1], and the distance is truncated to whole metres. With no selected pin,
        // the click is reported as a fatal runtime error and ignored.
        examineBtn = rootView.findViewById<View>(R.id.examine_btn) as Button
        examineBtn?.let {
            it.setOnClickListener {
                if (mARCityPresenter.selectedPin == null) {
                    CysavikApp.reportRuntimeError(FatalException("examineBtn pin null onclick"))
                    return@setOnClickListener
                }
                ARExamineCityTourActivity.launch(activity!!,
                        mARCityPresenter.selectedPin.cachedArObj,
                        com.google.android.gms.maps.model.LatLng(mARCityPresenter.selectedPinCoords[0], mARCityPresenter.selectedPinCoords[1]), mARCityPresenter.selectedPin.id!!,
                        mARCityPresenter.distanceToSelectedPin.toInt(), mARCityPresenter.selectedPin.title)

                // The analytics label is the name of the pin's first AR model.
                GoogleAnalyticsTracker.sendEvent("AR city tour",
                        "Start camera mode",
                        mARCityPresenter.selectedPin.cachedArObj.ar_models[0].getNotSafeARModel().name)
            }
            it.setText(R.string.arcitytour_camerascreen_discover)
            // Stays hidden until updateNavigationInfo or showExaminBtn shows it.
            it.visibility = View.GONE
        }

        bottomTitle = rootView.findViewById<View>(R.id.bottom_title) as TextView
        startNavBtn = rootView.findViewById(R.id.start_btn)

        // Hands the selected pin's latitude and longitude to MapUtils.openNavigation and logs the
        // pin's first AR model name.
        startNavBtn?.setOnClickListener {
            MapUtils.openNavigation(context!!,
                    mARCityPresenter.selectedPinCoords[0], mARCityPresenter.selectedPinCoords[1])
            GoogleAnalyticsTracker.sendEvent("AR city tour",
                    "Start navigation",
                    mARCityPresenter.selectedPin.cachedArObj.ar_models[0].getNotSafeARModel().name)
        }

        return rootView
    }

    /**
     * The pager calls this. The MapView resumes only when the pager is full and the map page is
     * current, and the top panel slides into place after a 1 s delay.
     */
    override fun onCustomResume(activity: NavigationActivity) {
        super.onCustomResume(activity)

        customResume()

        // The activity is read from the fragment, while mapPage comes from the argument.
        val navigationActivity = getActivity() as NavigationActivity
        if (navigationActivity.isPagerFull && navigationActivity.currentPage == activity.mapPage) {
            topPanel?.animate()?.setStartDelay(1000)?.setDuration(200)?.translationY(0F)
            mMapView?.onResume()
        }
    }


    /**
     * When the pager is full, it pauses the map, disconnects location, and drops all pin state:
     * cached icons, clustered items and the presenter's cache. Clearing mOldLatLngBounds makes the
     * next camera idle reload; firstLaunch is not reset, so that reload uses the visible bounds.
     */
    override fun onCustomPause(activity: NavigationActivity) {
        super.onCustomPause(activity)
        val navigationActivity = getActivity() as NavigationActivity
        if (navigationActivity.isPagerFull) {
            mMapView?.onPause()
            mLocationDelegate.disconnect(context)

            mClusterManager?.let {
                (it.renderer as PinsRender).iconCache.evictAll()
                it.clearItems()
                mARCityPresenter.clearCache()
                mOldLatLngBounds = null
            }
            topPanel?.let {view ->
                view.animate().cancel()
                // The panel is moved up by one toolbar height and made transparent only when
                // leaving the map page, ready for the slide-in on resume.
                if (navigationActivity.currentPage != navigationActivity.mapPage) {
                    view.alpha = 0F
                    view.translationY = -resources.getDimensionPixelSize(R.dimen.toolbar_standard_size).toFloat()
                }
            }
        }
    }

    /**
     * Runs synchronously from onCreateView. Zoom 1 shows a wide view until the first fix animates
     * the camera to zoom 17, and the loaded callback defers cluster setup.
     */
    private fun onMapReady(map: BaiduMap?) {
        mBaiduMap = map
        mBaiduMap?.let {

            // Reserves 56 dp at the top and 40 dp at the bottom of the map view.
            it.setViewPadding(0, AppUtils.dpToPx(56, context), 0, AppUtils.dpToPx(40, context))
            it.setMapStatus(MapStatusUpdateFactory.zoomTo(1f))
            val mUiSettings = it.uiSettings
            mUiSettings.setCompassEnabled(true)
            it.setOnMapLoadedCallback(MapLoadedListener(it, this))
            it.setOnMapClickListener(object : BaiduMap.OnMapClickListener {
                // A tap on empty map ends any selection and its route; returning false from the
                // POI handler leaves POI taps unhandled here.
                override fun onMapClick(latLng: LatLng) {
                    clearSelectedPin()
                }

                override fun onMapPoiClick(mapPoi: MapPoi): Boolean {
                    return false
                }
            })
        }
    }

    /**
     * Used by PinsRender's constructor and by onClusterClick.
     */
    private fun getMap(): BaiduMap? {
        return mBaiduMap
    }

    override fun provideView(): CityTourView {
        return this
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The Baidu MapView keeps its own state, so the bundle is passed to it as well.
        mMapView?.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The renderer cast succeeds because MapLoadedListener always installs a PinsRender.
        mClusterManager?.let {
            (it.renderer as PinsRender).iconCache.evictAll()
        }

        if (framesDisposable != null) {
            framesDisposable!!.dispose()
        }
    }

    override fun onDestroy() {
        // The MapView is destroyed before the fragment's own teardown.
        mMapView?.onDestroy()
        super.onDestroy()
    }

    override fun provideLayout(): Int {
        return R.layout.fragment_archinacitytour
    }

    override fun getTAG(): String {
        return TAG
    }

    /**
     * Shows the "updating" panel while waiting. Each fix goes to handleNewLocation and each error
     * to handleError.
     */
    override fun connectToLocationProvider() {
        showPinsUpdating()
        mLocationDelegate.connect(context, Consumer { location ->
            handleNewLocation(location as Location)
        }, Consumer { error ->
            handleError(error)
        })
    }

    /**
     * Ends the selection, jumps to the user without animation, and sets the flags so that pin
     * loading pauses until the next fix and then starts over with a city-wide load. An exception
     * skips the remaining steps and is dropped.
     */
    override fun setDefaultState() {
        try {
            clearSelectedPin()

            sourceMarker?.let {
                moveMapCamera(it.position, false)
            }
            mOldLatLngBounds = null
            firstLaunch = true
            mWrongSourceMarkerCoordinate = true
        } catch (e: Exception) {
        }
    }

    /**
     * The first fix creates the marker and animates to it. Later fixes move the marker, and move
     * the camera only after a reset; clearing the flag afterwards re-enables camera-idle loading.
     */
    private fun handleNewLocation(location: Location) {
        if (sourceMarker == null) {
            createAndShowMyLocationMarker(location)
            showMyLocation(location, true)
        } else {
            showMyLocation(location, mWrongSourceMarkerCoordinate)
        }
        mWrongSourceMarkerCoordinate = false
        // The presenter keeps the fix for routing and for the straight-line fallback in showError.
        mARCityPresenter.currentLocation = location
    }

    /**
     * The marker is animated from the MY_LOCATION_ICONS frames and drawn at z-index 1.
     */
    private fun createAndShowMyLocationMarker(location: Location) {
        sourceMarker = mBaiduMap?.addOverlay(MarkerOptions()
                .zIndex(1)
                .position(LatLng(location.latitude, location.longitude))
                .period(3).icons(MapUtils.createIcons(ResourceIds.MY_LOCATION_ICONS) as ArrayList<BitmapDescriptor>)) as Marker
    }

    /**
     * Zoom 17 either way; the animated path takes 5000 ms.
     */
    private fun moveMapCamera(lng: LatLng, animate: Boolean) {
        val cameraPosition = MapStatus.Builder()
                .target(lng)
                .zoom(17f)
                .build()
        if (animate) {
            mBaiduMap?.animateMapStatus(MapStatusUpdateFactory.newMapStatus(cameraPosition), 5000)
        } else {
            mBaiduMap?.setMapStatus(MapStatusUpdateFactory.newMapStatus(cameraPosition))
        }
    }

    /**
     * Fits the camera to the user's position plus any given points. When includeMyLocation is
     * true, the selected pin's coordinates are added as well.
     */
    private fun moveMapCamera(latLngs: List<LatLng>?,
                              myLocation: LatLng,
                              includeMyLocation: Boolean) {
        val builder = LatLngBounds.Builder()
        builder.include(myLocation)
        latLngs?.let {
            for (position in it) {
                builder.include(position)
            }
        }
        if (includeMyLocation) {
            mARCityPresenter.selectedPinCoords
            builder.include(LatLng(mARCityPresenter.selectedPinCoords[0], mARCityPresenter.selectedPinCoords[1]))
        }
        /** Creating a LatLngBounds object containing all markers */
        val bounds = builder.build()
        val cu = MapStatusUpdateFactory.newLatLngBounds(bounds)
        mBaiduMap?.animateMapStatus(cu)
    }


    /**
     * Pins are converted to positions and framed together with the user; without a location
     * marker, the camera stays put.
     */
    private fun moveMapCamera(pins: List<PinModelBase<Any>>) {
        val latLngs = ArrayList<LatLng>()
        for (pin in pins) {
            latLngs.add((pin as ChinaPinModel).position)
        }

        sourceMarker?.let {
            moveMapCamera(latLngs, it.position, false)
        }
    }

    fun showMyLocation(location: Location, moveCamera: Boolean) {
        sourceMarker?.position = LatLng(location.latitude, location.longitude)
        if (moveCamera) {
            moveMapCamera(LatLng(location.latitude, location.longitude), true)
        }
    }

    /**
     * Only pins the presenter has not cached are added and cached, so repeated loads of
     * overlapping areas never add a pin twice. A single cluster() call runs after all adds. An
     * empty list changes nothing and moves no camera.
     */
    override fun showPins(pins: List<PinModelBase<Any>>?, moveCamera: Boolean) {
        Log.d(TAG, "showPins "
                + pins?.size)
        hidePinUpdating()
        /** Add all pin to Cluster Map **/
        if (pins!!.size > 0) {
            for (item in pins) {
                if (!mARCityPresenter.isPinCached(item)) {
                    Log.d(TAG, "addPin " + item.id!!)
                    mARCityPresenter.cachePin(item)
                    mClusterManager?.addItem(item as ChinaPinModel)
                }
            }
            mClusterManager?.cluster()

            if (moveCamera) {
                moveMapCamera(pins)
            }
        }
    }



    /**
     * The line is coloured with the API-level-appropriate lookup. showPlanner is true, so the
     * navigation button can appear beyond 400 m. The camera frames the route, the user and the
     * selected pin.
     */
    override fun showRoute(polyline: PolylineOptions?, distanceMeters: Float,
                           duration: String?, moveCamera: Boolean) {
        polyline?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                it.color(context!!.getColor(R.color.tab_main_navigation_bg_normal))
            } else {
                it.color(context!!.resources.getColor(R.color.tab_main_navigation_bg_normal))
            }
        }

        updateNavigationInfo(distanceMeters, duration, true)

        mCurrentRoute?.remove()
        // Replaces any earlier route so that only one line is ever shown.
        mCurrentRoute = mBaiduMap?.addOverlay(polyline) as Polyline

        if (moveCamera) {
            sourceMarker?.let {
                moveMapCamera(polyline?.points, it.position, true)
            }
        }
    }

    fun showRoute(polyline: com.google.android.gms.maps.model.PolylineOptions?, lat: Double, lng: Double,
                  distanceMeters: Float, duration: String?, moveCamera: Boolean) {
    }

    override fun showPinsUpdating() {
        startNavBtn?.visibility = View.GONE
        bottomPanel?.visibility = View.VISIBLE
        bottomTitle?.let {
            it.setText(R.string.arcitytour_mapscreen_updating)
        }
    }

    /**
     * Hides the panel only if it still shows the "updating" text, so a pin load does not hide
     * route information written meanwhile.
     */
    private fun hidePinUpdating() {
        if (bottomTitle?.text.toString() == getString(R.string.arcitytour_mapscreen_updating)) {
            bottomPanel?.visibility = View.GONE
        }
    }

    override fun showRouteUpdating() {
        startNavBtn?.visibility = View.GONE
        bottomPanel?.visibility = View.VISIBLE
        bottomTitle?.setText(R.string.arcitytour_mapscreen_newroute)
    }

    /**
     * A missing location provider re-runs the resume path. A routing failure draws a straight
     * two-point line from the current location to the selected pin, with the straight-line
     * distance and no planner button.
     */
    override fun showError(e: Exception?) {
        if (e is LocationProviderNullException) {
            val navigationActivity = getActivity() as NavigationActivity
            onCustomResume(navigationActivity)
        }
        else if (e is FindRouteError) {
            startNavBtn?.visibility = View.GONE
            if (e.isShowText) {
                MessageHelper.showStringToastDefault(R.string.create_routing_error)
            }

            // Width 18 in the same colour as normal routes.
            val polyline = PolylineOptions()
                    .width(18)
                    .color(resources.getColor(R.color.tab_main_navigation_bg_normal))
            val list = ArrayList<LatLng>(2)
            // Straight line from the current location to the selected pin
            for (i in 0..1) {
                if (i == 0) {
                    list.add(LatLng(mARCityPresenter.currentLocation.latitude, mARCityPresenter.currentLocation.longitude))
                } else {
                    list.add(LatLng(mARCityPresenter.selectedPinCoords[0], mARCityPresenter.selectedPinCoords[1]))
                }
            }
            polyline.points(list)

            mCurrentRoute?.remove()
            mCurrentRoute = mBaiduMap?.addOverlay(polyline) as Polyline

            // showPlanner is false, so beyond 400 m neither button shows, and within 400 m the
            // examine button appears.
            updateNavigationInfo(MapUtils.distanceMeters(mARCityPresenter.currentLocation.latitude,
                    mARCityPresenter.currentLocation.longitude, mARCityPresenter.selectedPinCoords[0],
                    mARCityPresenter.selectedPinCoords[1]), null, false)
        }
    }

    override fun showExaminBtn(condition: Boolean) {
        examineBtn?.visibility = if (condition) View.VISIBLE else View.GONE
    }

    fun showInfoWindow(pin: PinModelBase<Any>?) {
        val pinsRender = mClusterManager?.renderer as PinsRender
        val pinModel = pin as ChinaPinModel
        Log.d(TAG, "showInfoWindow " + pinModel)
        pinsRender.getMarker(pinModel)
    }

    /**
     * If a stand-alone marker exists, the selected pin goes back into the clusters before the
     * marker is removed, so the pin stays visible.
     */
    override fun clearRoute() {
        mCurrentRoute?.remove()
        startNavBtn?.visibility = View.GONE
        bottomPanel?.visibility = View.GONE

        if (currentDestinationMarker != null) {
            if (mARCityPresenter.selectedPin != null) {
                mClusterManager?.addItem(mARCityPresenter.selectedPin as ChinaPinModel)
                mClusterManager?.cluster()
            }
            currentDestinationMarker?.remove()
            currentDestinationMarker = null
        }
    }

    /**
     * Removing and re-clustering makes the renderer redraw the pin with its current viewed state.
     * If the pin is the selected one shown stand-alone, only its marker icon changes, and it is
     * not re-added, so it is never drawn twice.
     */
    override fun updatePin(b: PinModelBase<Any>?, showInfoAfter: Boolean) {
        Log.d(TAG, "updatePin " + b?.viewed)
        try {
            mClusterManager?.removeItem(b as ChinaPinModel)
            mClusterManager?.cluster()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (showInfoAfter && currentDestinationMarker != null) {
            currentDestinationMarker?.setIcon(getIconBitmapDescriptor(b as ChinaPinModel))
        }

        val isStandAlone = currentDestinationMarker != null && b == mARCityPresenter.selectedPin
        // The pin is re-added 50 ms later on the view's queue; with no view, it is not re-added.
        view?.postDelayed({
            if (!isStandAlone) {
                mClusterManager?.addItem(b as ChinaPinModel)
                mClusterManager?.cluster()
            }
        }, 50)
    }


    /**
     * A failed removal is reported as a non-fatal error instead of propagating.
     */
    override fun removePin(model: PinModelBase<Any>?) {
        try {
            mClusterManager?.removeItem(model as ChinaPinModel)
        } catch (ex: Exception) {
            CysavikApp.reportRuntimeError(NonFatalException(ex))
        }
    }

    /**
     * At 400 m or less, the examine button replaces navigation; for example, 350 shows examine.
     * Beyond that, for example at 1200, the navigation button shows only when showPlanner is true.
     * The panel text comes from getRouteInfo.
     */
    private fun updateNavigationInfo(distanceMeters: Float, duration: String?, showPlanner: Boolean) {

        if(distanceMeters <= 400) {
            examineBtn?.visibility = View.VISIBLE
            startNavBtn?.visibility = View.GONE
        } else {
            examineBtn?.visibility = View.GONE
            if (showPlanner) {
                startNavBtn?.visibility = View.VISIBLE
            } else {
                startNavBtn?.visibility = View.GONE
            }
        }

        bottomPanel?.visibility = View.VISIBLE
        bottomTitle?.let {
            it.setText(getRouteInfo(distanceMeters, duration))
        }
    }

    override fun handleError(e: Throwable?) {
        Log.d(TAG, "handleError " + e)
        // Play services location-settings errors: a resolvable one opens the system dialog with
        // request code 1, while an unfixable one shows a toast.
        if (e is ApiException) {
            val status = e.statusCode
            when (status) {
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->
                    // Location settings are not satisfied. But could be fixed by showing the user a dialog.
                    try {// Cast to a resolvable exception.
                        val resolvable = e as ResolvableApiException
                        // Show the dialog by calling startResolutionForResult(), and check the result
                        // in onActivityResult().
                        resolvable.startResolutionForResult(activity, 1)
                    } catch (sie: IntentSender.SendIntentException) {
                        // Ignore the error.
                    }

                LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE ->
                    // Location settings are not satisfied. However, we have no way to fix the
                    // settings so we won't show the dialog.

                    MessageHelper.showStringToastDefault(R.string.Location_settings_inadequate)
            }
        }

        // The app's own API errors show a network-error message for NETWORK_ERROR and a
        // no-connection message for every other type.
        if (e is com.cysavik.api.exception.ApiException) {
            when (e.getApiResultType()) {
                ApiResultType.NETWORK_ERROR -> MessageHelper.showNetworkError()
                else -> MessageHelper.showNoConnectionError()
            }
        }
    }

    private fun clearSelectedPin() {
        // Captured before clearRoute, which nulls the stand-alone marker.
        val hadDestinationMarker = currentDestinationMarker != null
        clearRoute()

        // When a pin is selected, the info window is hidden and the presenter drops the selection;
        // the examine button is hidden either way.
        mARCityPresenter.let {
            val selectedPin = it.selectedPin
            if (selectedPin != null) {
                val pinsRender = mClusterManager?.renderer as PinsRender
                val pinModel = selectedPin as ChinaPinModel
                Log.d(TAG, "hideInfoWindow " + pinModel)
                // Hides the info window while the selected pin had a stand-alone marker or the
                // renderer still has a marker for it.
                if (hadDestinationMarker || pinsRender.getMarker(pinModel) != null) {
                    mBaiduMap?.hideInfoWindow()
                }
                Log.d(TAG, "clearSelectedPin hideInfoWindow " + selectedPin)
                it.clearSelectedPin()
            }
        }
        showExaminBtn(false)
    }

    private fun getIconBitmapDescriptor(pinModel: ChinaPinModel): BitmapDescriptor? {
        // 0 and -1 match PinsRender's seenState and newState keys.
        return (mClusterManager?.renderer as PinsRender).getIconDescriptor(if (pinModel.viewed) 0 else -1)
    }

    /**
     * Animates the camera to fit every item in the cluster, then re-shows the selected pin's info
     * window, if any. Returning true marks the click as consumed.
     */
    override fun onClusterClick(cluster: Cluster<ChinaPinModel>): Boolean {
        /** Create the LatLngBounds object that now can encompass all the pins  */
        val boundsBuilder = LatLngBounds.Builder()
        for (item in cluster.items) {
            boundsBuilder.include(item.position)
        }

        /** Get the LatLngBounds  */
        val bounds = boundsBuilder.build()
        /** Animate camera to the bounds  */
        try {
            val map = getMap()
            map?.let {
                map.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        showInfoForCurrentDestinationMarker()
        return true
    }

    /**
     * clearRoute first returns any earlier selected pin to the clusters. If the presenter accepts
     * the new selection, the pin leaves clustering and is drawn as its own marker at z-index 1, so
     * reclustering cannot hide it while selected.
     */
    override fun onClusterItemClick(item: ChinaPinModel): Boolean {
        clearRoute()

        if (mARCityPresenter.selectPin(item)) {
            //move selected marker to Marker
            Log.d(TAG, "onClusterItemClick " + item.id!!)
            mClusterManager?.removeItem(item)



            val markerOptions = MarkerOptions()
                    .position(LatLng(item.lat, item.lng))
                    .zIndex(1)
                    .icon(getIconBitmapDescriptor(item))
                    .title(item.title)

            currentDestinationMarker = mBaiduMap?.addOverlay(markerOptions) as Marker

            showInfoForCurrentDestinationMarker()

            Log.d(TAG, "onClusterItemClick showInfoWindow " + currentDestinationMarker)

            GoogleAnalyticsTracker.sendEvent("AR city tour",
                    "Pin button clicked",
                    item.cachedArObj.ar_models[0].getNotSafeARModel().name)
        }
        // Returns false whether or not the presenter accepted the selection.
        return false
    }

    private fun showInfoForCurrentDestinationMarker() {
        // Posted to the main handler. It does nothing if no stand-alone marker exists when the
        // task runs; otherwise it shows only the title, placed 200 px above the marker position.
        CysavikApp.getInstance().mainHandler.post(object: Runnable {
            override fun run() {
                currentDestinationMarker?.let {
                    val inflater = LayoutInflater.from(context)
                    val infoWindow = inflater.inflate(R.layout.custom_info_contents, null)

                    val tvTitle = infoWindow.findViewById<TextView>(R.id.title)
                    val tvSubtitle = infoWindow.findViewById<TextView>(R.id.snippet)
                    tvSubtitle.visibility = View.GONE

                    tvTitle.text = it.title

                    mBaiduMap?.showInfoWindow(InfoWindow(infoWindow, it.position, -200))
                    Log.d(TAG, "showRoute showInfoWindow " + currentDestinationMarker)
                }

            }
        })
    }
}
