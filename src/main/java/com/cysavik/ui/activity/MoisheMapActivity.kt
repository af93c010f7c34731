/*
 * Abstract base activity for a map screen that guides the user toward a destination supplied by a
 * subclass, computes the distance to it, picks a routing mode and can launch an AR screen for it.
 * Dagger injects a route presenter and a location tracker in onCreate. onPause releases the
 * tracker, resets the route and dismisses any popup. The location permission flow runs from the
 * explanatory dialog through the system request to onRequestPermissionsResult, which may show a
 * one-time popup. Results from launched screens with known codes are passed back to the caller
 * before the activity finishes.
 */
package com.cysavik.ui.activity

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.support.annotation.RequiresApi
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Toast
import com.cysavik.ar.ARState
import com.cysavik.ar.ShowMoisheActivity
import com.cysavik.cnsn.R
import com.cysavik.database2.ChatARObject
import com.cysavik.database2.Message
import com.cysavik.database2.User
import com.cysavik.map.MapUtils
import com.cysavik.map.ui.RoutePresenter
import com.cysavik.map.ui.RouteView
import com.cysavik.model.chat.CurrentUser
import com.cysavik.pref.TinyDbWrap
import com.cysavik.ui.MessageHelper
import com.cysavik.ui.view.popup.ActivityPopupWindow
import com.cysavik.ui.view.popup.CustomPopup
import com.cysavik.util.GoogleAnalyticsTracker
import com.cysavik.util.AppUtils
import dagger.android.AndroidInjection
import java.util.Locale
import javax.inject.Inject

/**
 * Subclasses provide the destination, the AR object, the owner and subjectKey, and the class
 * receives route callbacks as a RouteView.
 */
abstract class  MoisheMapActivity
    : LifecycleActivity(),
    RouteView {

    // Supplies the route name for formatDistance, starts routing in updateDistance and is reset in
    // onPause.
    @Inject
    lateinit var mMoishePresenter: RoutePresenter

    // Disconnected in onPause; its observed location stream is the routing origin in
    // updateDistance.
    @Inject
    lateinit var locationDelegate: LocationTracker

    // Assigned only by updateDistance, so reading it before the first distance update throws.
    private lateinit var navigationMode: String
    @JvmField
    var  lastUpdatedText: String? = ""
    // Must be non-null by the time onSaveInstanceState runs, because it is force-unwrapped there.
    @JvmField
    protected var needHandleLocation: Boolean? = null
    // updateDistance force-unwraps this, so a fix must be stored before distances are computed.
    @JvmField
    protected var lastLocation: Location? = null
    @JvmField
    protected var popup: ActivityPopupWindow<*>? = null
    // Metres, as formatDistance divides by 1000 to get kilometres.
    @JvmField
    protected var distance: Float = 0.toFloat()
    @JvmField
    protected var createdTime: Long = 0
    // Bound to the main looper in onCreate; onDestroy removes pendingTask from it.
    var handler: Handler? = null
    @JvmField
    var pendingTask:Runnable? = null
    // Set on the first AR launch; while true, startMoisheAr ignores further calls.
    @JvmField
    var arLoading = false
    // Limits the permission dialog to one showing per activity instance.
    private var canShowPermissionDialog = true
    @JvmField
    protected var arLaunched = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection precedes super.onCreate so the injected fields exist before any lifecycle code
        // uses them.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)
        handler = Handler(Looper.getMainLooper())
        createdTime = System.currentTimeMillis()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        locationDelegate.disconnect(this)
        mMoishePresenter.resetRoute()
        if (popup != null && popup!!.isShowing) {
            popup!!.dismiss()
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // Throws if needHandleLocation was never assigned.
        savedInstanceState.putBoolean(requestingUpdatesKey, needHandleLocation!!)
        savedInstanceState.putParcelable(locationKey, lastLocation)
        savedInstanceState.putString(lastUpdatedKey, lastUpdatedText)
        // Asks the subclass for the destination as Parcelable so the bundle can store it; a null
        // destination is stored as null.
        savedInstanceState.putParcelable(destinationKey, getDestination<Parcelable>())
        savedInstanceState.putParcelable(arContentKey, arObject)
        super.onSaveInstanceState(savedInstanceState)
    }

    // The caller chooses T, so a subclass returning an incompatible type fails only where the
    // value is used.
    abstract fun <T> getDestination(): T?

    abstract val arObject: ChatARObject?

    abstract val owner: User

    // Keys for the saved-state bundle written in onSaveInstanceState.
    @JvmField
    val locationKey = "location"
    @JvmField
    val lastUpdatedKey = "last-updated-time-string"
    @JvmField
    val destinationKey = "destination"
    @JvmField
    val requestingUpdatesKey = "requesting-location-updates"
    private val latitudeKey = "latitude-string"
    private val longitudeKey = "longtitude-string"

    abstract val subjectKey: String


    override fun onDestroy() {
        // Drops a queued task so it cannot run on the main looper after the activity is gone.
        if(pendingTask != null && handler != null){
            handler!!.removeCallbacks(pendingTask)
        }
        super.onDestroy()
    }

    @JvmField
    val nearRadius = 100f
    @JvmField
    val accuracyRadius = 20f
    // Routes longer than this many metres use driving mode in updateDistance.
    private val drivingDistance = 1000f//1000m
    private val unusedCode = 1972

    // Cancelling the dialog or pressing the negative button finishes the activity. The positive
    // button requests fine location with code 108 and passes a dismiss listener that also
    // finishes.
    protected fun showLocationPermissionDialog() {
        if (!canShowPermissionDialog) {
            return
        }
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setCancelable(true)
        alertDialogBuilder.setOnCancelListener { finish() }
        // set dialog message
        alertDialogBuilder.setMessage(R.string.location_access)

        alertDialogBuilder.setPositiveButton(R.string.sharevk_ok
        ) { dialog, which ->

            checkAndRequestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_REQUEST_STARTED.toByte().toInt(),
                DialogInterface.OnDismissListener { finish() })

            GoogleAnalyticsTracker.sendEvent("GPS permission cysavik", "Clicked", "Ok")
        }

        alertDialogBuilder.setNegativeButton(R.string.location_access_no
        ) { dialog, id ->
            finish()
            GoogleAnalyticsTracker.sendEvent("GPS permission cysavik", "Clicked", "No thank you")
        }


        val alertDialog = alertDialogBuilder.create()

        // show it
        alertDialog.show()
        // Cleared after showing, so later calls return at once.
        canShowPermissionDialog = false
    }

    // Code 1 with OK shows a no-signal toast 60 dp from the top, and with CANCELED stops location
    // handling and finishes. Code 1002 forwards only result 77. Any other code forwards 228
    // without data and 300, 320 or 1002 with data. For example, an AR_REQUEST returning 320 ends
    // up in the last branch.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1 -> when (resultCode) {
                Activity.RESULT_OK -> {
                    MessageHelper.showStringToastAt(R.string.location_nosignal,Toast.LENGTH_LONG ,Gravity.TOP,AppUtils.dpToPx(60,baseContext))
                }
                Activity.RESULT_CANCELED -> {
                    needHandleLocation = false
                    finish()
                }
            }
            1002 -> if (resultCode == 77) {
                setResult(resultCode, data)
                finish()
            }
            else -> when (resultCode) {
                228 -> {
                    setResult(resultCode)
                    finish()
                }
                300, 320, 1002 -> {
                    setResult(resultCode, data)
                    finish()
                }
            }
        }
    }

    protected fun hasLocationPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An empty grantResults means the request was interrupted. On a grant, the receiving popup
        // appears once unless the stored flag is set or a popup already exists. On a denial the
        // activity finishes only if the system would still show a rationale; after a permanent
        // denial it stays open.
        if (requestCode == LOCATION_REQUEST_STARTED) {
            if (grantResults.size == 0) {
                // cancelled
                GoogleAnalyticsTracker.sendEvent("GPS permission system", "Clicked", "Don’t allow")

            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // request success
                GoogleAnalyticsTracker.sendEvent("GPS permission system", "Clicked", "Allow")

                if (!TinyDbWrap.getInstance().getBoolean(SHOULD_KNOW_ABOUT_MOISHE_GEO_AR_RECEIVING, false) && popup == null) {
                    showPopup()
                }

            } else {
                // request fail!
                GoogleAnalyticsTracker.sendEvent("GPS permission system", "Clicked", "Don’t allow")
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    finish()
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // Distance text with the route name in front.
    protected val formattedDistance: String
        get() {
            return formatDistance(true)
        }

    // Distances under 100 m are whole metres and longer ones are kilometres with one decimal, both
    // formatted with Locale.US so the separator is a dot. For example, 85 m gives name, "(85 " and
    // the metre unit, and 1234 m gives "(1.2 " and the kilometre unit. name carries its own
    // trailing space and is empty when isShowName is false or there is no route name.
    protected fun formatDistance(isShowName: Boolean): String {
        var formattedDistance: String
        val distanceKm = distance / 1000f

        val name = if (mMoishePresenter.getRouteName() != null && isShowName)
            String.format("%s ", mMoishePresenter.getRouteName())
        else
            ""

        if (distanceKm < 0.1) {
            formattedDistance = "%s(%s " + getString(R.string.distance_m) + ")"
            formattedDistance = String.format(formattedDistance, name,
                    String.format(Locale.US, "%.0f", distanceKm * 1000f))
        } else {
            formattedDistance = "%s(%s " + getString(R.string.distance_km) + ")"
            formattedDistance = String.format(formattedDistance, name,
                    String.format(Locale.US, "%.1f", distanceKm))
        }
        return formattedDistance
    }

    fun showPopup() {

        // The owner of the content never sees the receiver hint.
        if(CurrentUser.getCurrentUser() == owner) {
            return
        }

        if(getDestination<Any>() != null) {
            // Dismissing the popup stores the flag that stops onRequestPermissionsResult from
            // showing it again.
            popup = CustomPopup(this, object : CustomPopup.PopupHost {

                override fun getContainer(): ViewGroup {
                    return layoutInflater.inflate(R.layout.popup_moishe_receiver,
                            null) as ViewGroup
                }

                override fun onDismiss() {
                    TinyDbWrap.getInstance().putBoolean(SHOULD_KNOW_ABOUT_MOISHE_GEO_AR_RECEIVING, true)
                }

                override fun getText(): String? {
                    return resources.getString(R.string.ar_popup_string_scheme,
                            resources.getString(R.string.moishe_recive_geoar_popup_row1),
                            resources.getString(R.string.moishe_recive_geoar_popup_row2),
                            resources.getString(R.string.moishe_recive_geoar_popup_row3),
                            resources.getString(R.string.moishe_recive_geoar_popup_row4))
                }

                override fun getDelay(): Long {
                    return 0
                }
            })
            // Hands display to the popup itself, with the zero delay from getDelay.
            popup!!.onPreShow()
        }
    }

    // Packs the AR object, the load state, the destination and the owner, then starts the AR
    // screen with code 300 so its result reaches onActivityResult. A null destination launches
    // nothing.
    protected fun startMoisheAr(destination: Parcelable?) {
        if (destination != null && !arLoading) {
            arLoading = true

            val arData = Bundle()
            arData.putParcelable(arContentKey, arObject)
            arData.putString("ieriogjoiegj4i9hti0yh9mglfk", ARState.SHOWING_LOAD_AR_MOISHE_MESSAGE.name)
            arData.putParcelable("sd8f9s87df98778fd14", destination)
            arData.putParcelable("afagadgadgczb", owner)

            val intent = Intent(baseContext, ShowMoisheActivity::class.java)
            intent.putExtras(arData)
            startActivityForResult(intent, AR_REQUEST)
            arLaunched = true
        }
    }

    companion object MoisheLauncher {
        /**
         * Shared by both launch paths, so either screen's result arrives with request code 300.
         */
        const val AR_REQUEST = 300
        private const val SHOULD_KNOW_ABOUT_MOISHE_GEO_AR_RECEIVING = "dlkjagfjhrsjhf39"
        private const val LOCATION_REQUEST_STARTED = 108
        private const val arContentKey = "ar_content"

        /**
         * Below API 16 only an error toast is shown. Otherwise it prepares the AR launch and opens
         * ChinaMoisheActivity with the message's location, owner and AR object.
         */
        @RequiresApi(15)
        fun startChinaMoishe(message: Message, activity: Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                AppUtils.prepareArLaunch()
                val intent = Intent(activity, ChinaMoisheActivity::class.java)
                intent.putExtra("iorewpjpoerjtiojffig90i30u4t8re", message.location)
                intent.putExtra("afagadgadgczb", message.owner as Parcelable)
                intent.putExtra(arContentKey,
                        message.ar_object)
                activity.startActivityForResult(intent, AR_REQUEST)
            } else {
                MessageHelper.showStringToastDefault(R.string.error)
            }
        }
    }

    // Requires lastLocation to be set. Driving mode is chosen only above 1000 m; for example, 1500
    // m gives driving and 800 m gives walking. Routing starts from the tracker's observed
    // locations toward the given coordinates.
    fun updateDistance(latitude: Double, longitude: Double) {
        distance = MapUtils.distanceBetween(lastLocation!!.latitude,
                lastLocation!!.longitude, latitude, longitude)
        // long distances are routed for driving, everything else for walking
        if (!(distance < 50) && distance > drivingDistance) {
            navigationMode = getString(R.string.navigation_mode_driving)
        } else {
            navigationMode = getString(R.string.navigation_mode_walking)
        }
        mMoishePresenter.startRouting(
                locationDelegate.observeLocation(),
                latitude,
                longitude,
                navigationMode)
    }

}
