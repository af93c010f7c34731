/*
 * Base fragment for an AR city tour map page that connects an injected presenter and location
 * tracker to a layout, view and reset logic that subclasses supply. On first run, onCreate builds
 * a tutorial popup, and customResume shows it 500 ms after it finds the map page current.
 * Dismissing the popup clears the back-press handler and runs the location-permission check. When
 * that check passes, the presenter receives the tracker's location stream and the subclass
 * connects to it. Touches forwarded by the nested pager go to the anchors (intercepted) or to the
 * map, and view teardown cancels the pending popup and releases presenter and tracker.
 */
package com.cysavik.map.ui

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.cysavik.cnsn.R
import com.cysavik.pref.TinyDbWrap
import com.cysavik.ui.activity.BaseAppCompatActivity
import com.cysavik.ui.activity.LocationTracker
import com.cysavik.ui.activity.NavigationActivity
import com.cysavik.ui.fragment.NavigationBaseFragment
import com.cysavik.ui.view.AnimatedPopupWindow
import com.cysavik.ui.view.NestedScrollViewPager
import com.cysavik.ui.view.popup.ActivityPopupWindow
import com.cysavik.util.GoogleAnalyticsTracker
import com.cysavik.util.AppUtils
import dagger.android.support.AndroidSupportInjection
import java.util.Locale
import javax.inject.Inject

/**
 * Subclasses supply the tag, layout, CityTourView and default-state reset; the ViewBoundListener
 * part lets the pager ask whether a touch belongs to this page.
 */
abstract class CityTourFragment : NavigationBaseFragment(), CityTourView, NestedScrollViewPager.ViewBoundListener {
    @Inject
    lateinit var mARCityPresenter: ARCityPresenter
    @Inject
    lateinit var mLocationDelegate: LocationTracker

    private lateinit var leftAnchor: View
    private lateinit var rightAnchor: View
    /**
     * Set by permissionDenied and consumed by the next check, which then returns without
     * requesting again.
     */
    private var permissionsDenied: Boolean = false
    /**
     * True while a gesture that did not start on an anchor is in progress; cleared on ACTION_UP.
     */
    private var actionMoveMap: Boolean = false
    /**
     * Non-null from initPopup until the popup is dismissed or paused; while set, customResume
     * shows it instead of checking permission.
     */
    private var tutorialPopup: PopupWindow? = null
    /**
     * Kept so onDestroyView can cancel the delayed show.
     */
    private var pendingPopupShow: Runnable? = null

    override fun onAttach(context: Context?) {
        // Injection happens before super.onAttach, so the presenter and tracker are set before any
        // later callback reads them.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getTAG()
        // The popup is built only while this stored flag is false; the flag is set once the popup
        // has been shown.
        if (!TinyDbWrap.getInstance().getBoolean("spdFDNfoeioMOIEkc42", false)) {
            initPopup()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        getTAG()
        val mainView = inflater.inflate(provideLayout(), container, false)
        leftAnchor = mainView.findViewById(R.id.left_anchor)
        rightAnchor = mainView.findViewById(R.id.right_anchor)
        // Back returns to the home page, then lets the subclass reset its state.
        mainView.findViewById<View>(R.id.back).setOnClickListener { _ ->
            val activity = getActivity() as NavigationActivity
            activity.selectPage(activity.homePage)
            setDefaultState()
        }

        return mainView
    }

    override fun getRecyclerView(): RecyclerView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter gets the subclass's view only once the view hierarchy exists.
        mARCityPresenter.attachView(provideView())
    }

    protected fun customResume() {
        val mainActivity = getActivity() as NavigationActivity

        // Nothing happens unless the pager is full and the map page is the current one.
        if (mainActivity.isPagerFull() && mainActivity.getCurrentPage() == mainActivity.mapPage) {
            getTAG()
            GoogleAnalyticsTracker.sendScreenView("AR city tour map")
            // While a popup exists, the permission check is deferred to its dismiss listener.
            if (tutorialPopup != null && view != null) {
                val showPopup = Runnable {
                    // Checked again because the runnable runs 500 ms later, when onPause may have
                    // cleared the popup or the view may be gone.
                    if (tutorialPopup != null && view != null) {
                        (activity as NavigationActivity).setOnBackPressedListener {
                            tutorialPopup?.dismiss()
                        }

                        tutorialPopup?.apply {
                            isFocusable = true
                            showAtLocation(view, Gravity.BOTTOM, 0, 0)
                        }

                        // Persisting true makes later onCreate calls skip initPopup.
                        TinyDbWrap.getInstance().putBoolean("spdFDNfoeioMOIEkc42", true)
                    }
                }
                pendingPopupShow = showPopup
                view?.postDelayed(showPopup, 500)
            } else {
                checkPermissionsAndStartObtainLocation(mainActivity)
            }
        } else {
            getTAG()
        }
    }

    private fun checkPermissionsAndStartObtainLocation(activity: NavigationActivity) {
        getTAG()
        // A denial skips exactly one check, so the request is not reissued right away.
        if (permissionsDenied) {
            permissionsDenied = false
            return
        }
        // When this returns true, the presenter gets the tracker's stream before the subclass
        // connects; the dismiss listener sends the user back to the previous page.
        if (activity.checkAndRequestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 111, PermissionDismissListener(activity))) {
            getTAG()
            mARCityPresenter.setLocationProvider(mLocationDelegate.observeLocation())
            connectToLocationProvider()
        } else {
            getTAG()
        }
    }

    abstract fun connectToLocationProvider()

    override fun onCustomPause(activity: NavigationActivity) {
        getTAG()
        getNavigationActivity()!!.isPagerFull()
    }

    abstract fun getTAG(): String

    abstract fun provideLayout(): Int

    abstract fun provideView(): CityTourView

    abstract fun setDefaultState()

    override fun onStart() {
        super.onStart()
        getTAG()
    }

    override fun onResume() {
        super.onResume()
        getTAG()
    }

    override fun onPause() {
        super.onPause()
        getTAG()
        // Dismissing fires the dismiss listener, which also runs the permission check and clears
        // the reference.
        if (tutorialPopup?.isShowing == true) {
            tutorialPopup?.dismiss()
            tutorialPopup = null
        }
    }

    override fun onStop() {
        super.onStop()
        getTAG()
    }

    override fun onDestroyView() {
        getTAG()
        // Removing the runnable keeps it from running against a destroyed view.
        pendingPopupShow?.let { view?.removeCallbacks(it) }
        pendingPopupShow = null
        super.onDestroyView()
        mARCityPresenter.destroy()
        mLocationDelegate.disconnect(context)
    }

    override fun onDestroy() {
        super.onDestroy()
        getTAG()
        mLocationDelegate.disconnect(context)
        mARCityPresenter.release()
    }

    /**
     * Reused buffer for getLocationOnScreen on every touch event.
     */
    private val coords = IntArray(2)

    /**
     * Touches inside an anchor with no map drag in progress return INTERCEPT, and only DOWN/UP are
     * forwarded to the root view. All other touches are forwarded and return DISABLED. For
     * example, a DOWN outside the anchors sets actionMoveMap, so a later MOVE over an anchor still
     * goes to the map until UP.
     */
    override fun performMotionEvent(event: MotionEvent): NestedScrollViewPager.ViewBoundListener.STATE {
        if (isAdded && isResumed) {
            if (event.action == MotionEvent.ACTION_UP) {
                actionMoveMap = false
            }
            var inBounds = false
            // The right anchor is tested first; the left one only on a miss.
            rightAnchor.apply {
                getLocationOnScreen(coords)
                inBounds = AppUtils.isPointInRect(event.rawX, event.rawY, coords, width, height)
            }

            if (!inBounds) {
                leftAnchor.apply {
                    getLocationOnScreen(coords)
                    inBounds = AppUtils.isPointInRect(event.rawX, event.rawY, coords, width, height)
                }
            }
            getTAG()
            if (inBounds && !actionMoveMap) {
                actionMoveMap = false
                if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_UP) {
                    view!!.dispatchTouchEvent(event)
                }
                return NestedScrollViewPager.ViewBoundListener.STATE.INTERCEPT
            } else {
                if (event.action != MotionEvent.ACTION_UP) {
                    actionMoveMap = true
                }
                view!!.dispatchTouchEvent(event)
                return NestedScrollViewPager.ViewBoundListener.STATE.DISABLED
            }
        }
        // A page that is detached or not resumed forwards nothing.
        return NestedScrollViewPager.ViewBoundListener.STATE.DISABLED
    }

    private fun initPopup() {
        val inflater = activity!!.layoutInflater
        val layout = inflater.inflate(R.layout.popup_moishe, null) as LinearLayout
        tutorialPopup = createPopupWindow(layout, getActivity() as BaseAppCompatActivity).apply {
            contentView = layout
            // Dismissal removes the back handler, runs the permission check and drops the popup
            // reference.
            setOnDismissListener {
                (this@CityTourFragment.activity as BaseAppCompatActivity).setOnBackPressedListener(null)
                checkPermissionsAndStartObtainLocation(this@CityTourFragment.activity as NavigationActivity)
                clearPopupRef()
            }
        }

        (layout.findViewById(R.id.deprecated_text) as TextView).text = getString(R.string.arcitytour_tutorialpopup_title)
        val infoArray = arrayOf(getString(R.string.arcitytour_tutorialpopup_row1),
                getString(R.string.arcitytour_tutorialpopup_row2),
                getString(R.string.arcitytour_tutorialpopup_row3))
        (layout.findViewById(R.id.popup_text) as TextView).text = String.format("%s\n%s\n%s", *infoArray)

        (layout.findViewById(R.id.close) as TextView).apply {
            text = getString(R.string.arcitytour_tutorialpopup_buttom)
            setOnClickListener {
                tutorialPopup?.dismiss()
            }
        }
    }

    fun createPopupWindow(popupInviteLayout: ViewGroup, activity: BaseAppCompatActivity): ActivityPopupWindow<*> {
        // Lollipop and newer get the animated popup; older versions get the plain one.
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> return AnimatedPopupWindow<BaseAppCompatActivity>(popupInviteLayout, activity)
        }
        return ActivityPopupWindow(popupInviteLayout, activity)
    }

    /**
     * Distances under 100 are shown whole with the metre string, others divided by 1000 to one
     * decimal with the kilometre string. For example, 85 with band "A" gives "A (85 …)", and 1234
     * gives "(1.2 …)".
     */
    protected fun getRouteInfo(distance: Float, bandName: String?): String {
        val textLength: String?

        val bandPart = if (bandName != null) String.format("%s ", bandName) else ""
        if (distance / 1000.0f < 0.1) {
            textLength = "%s(%s " + getString(R.string.distance_m) + ")"
            return String.format(textLength, bandPart, String.format(Locale.US, "%.0f", distance / 1000.0f * 1000.0f))
        } else {
            textLength = "%s(%s " + getString(R.string.distance_km) + ")"
            return String.format(textLength, bandPart, String.format(Locale.US, "%.1f", distance / 1000.0f))
        }

    }

    /**
     * Clears the skip flag and logs the Allow click.
     */
    fun permissionGranted() {
        getTAG()
        permissionsDenied = false
        GoogleAnalyticsTracker.sendEvent("GPS permission system", "Clicked", "Allow")
    }

    /**
     * Arms the one-time skip in the next permission check and logs the refusal.
     */
    fun permissionDenied() {
        getTAG()
        permissionsDenied = true
        GoogleAnalyticsTracker.sendEvent("GPS permission system", "Clicked", "Don\u2019t allow")
    }

    private fun clearPopupRef() {
        tutorialPopup = null
    }

    fun setPinViewed(id: Long) {
        mARCityPresenter.selectPinById(id)
    }

    fun disconnect() {
        mLocationDelegate.disconnect(context)
    }
}
