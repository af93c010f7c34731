/*
 * Hosts the QR scanner screen: once camera permission is granted it builds a barcode detector
 * whose MultiProcessor feeds trackers made by BarcodeTrackerFactory, plus a back-facing camera
 * source that the preview starts in onResume and stops in onPause. Live detections arrive in
 * onBarcodeDetected and are acted on only when the code's box, shrunk by overlayInset, lies inside
 * the overlay square. Images picked from the gallery are decoded and run through the same
 * detector. Both paths end in handleBarcode, which resolves the value as a Firebase dynamic link
 * and either starts a chat through ChatStarter or shows the error popup. lastBarcode suppresses
 * repeat handling of the same value until a chat attempt finishes, a link lookup fails or the
 * popup is dismissed.
 */
package com.cysavik.qrcode.ui.scanner

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Point
import android.hardware.Camera
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.fenlelix.imagepicker.ui.GalleryActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.cysavik.cnsn.R
import com.cysavik.model.chat.CurrentUser
import com.cysavik.qrcode.ui.QRCodeDialog
import com.cysavik.qrcode.ui.scanner.camera.CameraSource
import com.cysavik.qrcode.ui.scanner.camera.CameraSourcePreview
import com.cysavik.qrcode.ui.scanner.camera.GraphicOverlay
import com.cysavik.ui.activity.BaseAppCompatActivity
import com.cysavik.ui.activity.LifecycleActivity
import com.cysavik.ui.view.AnimatedPopupWindow
import com.cysavik.util.GoogleAnalyticsTracker
import com.cysavik.util.AppUtils
import dagger.android.AndroidInjection
import java.io.IOException
import javax.inject.Inject

/**
 * Implements BarcodeCallback so the trackers created by BarcodeTrackerFactory can report
 * detections back through onBarcodeDetected.
 */
class QRCodeScannerActivity : LifecycleActivity(), BarcodeTracker.BarcodeCallback {

    companion object {
        internal const val TAG = "QRCodeScannerActivity"

        /**
         * Request codes matched in onRequestPermissionsResult and onActivityResult to tell the
         * camera request, the gallery pick and the storage permission request apart.
         */
        private const val PERMISSION_REQUEST_CAMERA = 2

        private const val RC_PICK_IMAGE = 153
        private const val RC_COOLER_PLS = 84
    }

    @Inject
    lateinit var qrCodeDialog: QRCodeDialog

    /**
     * Created in startCamera and shared by the live camera source and the gallery decode in
     * onActivityResult.
     */
    private lateinit var barcodeDetector: BarcodeDetector
    private lateinit var preview: CameraSourcePreview
    internal lateinit var qrOverlayView: QROverlayView
    private lateinit var graphicOverlay: GraphicOverlay<BarcodeGraphic>
    internal lateinit var progress: View
    /**
     * Null until startCamera runs, and reset to null if starting the preview throws IOException,
     * after which onResume skips the preview.
     */
    private var cameraSource: CameraSource? = null

    private var errorPopup: AnimatedPopupWindow<BaseAppCompatActivity>? = null
    /**
     * Compared only by displayValue, so a different Barcode object with the same text still counts
     * as a repeat.
     */
    private var lastBarcode: Barcode? = null
    /**
     * Shaved off each side of a barcode box before the containment test: a box (150,150,450,450)
     * is tested as (250,250,350,350), so a code may overhang the overlay square by up to 100 per
     * side.
     */
    private val overlayInset = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so qrCodeDialog is set before the margin assignment
        // and click handlers below use it.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_code_scannner)
        findViewById<View>(R.id.back).setOnClickListener { finish() }
        preview = findViewById(R.id.preview)
        graphicOverlay = findViewById(R.id.graphicOverlay)
        progress = findViewById(R.id.progress)
        qrOverlayView = findViewById(R.id.overlay_view)
        val controlContainer = findViewById<View>(R.id.desc)
        val vto = controlContainer.viewTreeObserver
        // Deferred to the first pre-draw, when the views have been measured and laid out, so the
        // overlay's geometry can be read.
        vto.addOnPreDrawListener(TopMarginListener(controlContainer, vto, this))
        qrCodeDialog.margin = AppUtils.dpToPx(35, this)
        findViewById<View>(R.id.my_qr_code_btn).setOnClickListener {
            qrCodeDialog.show(this@QRCodeScannerActivity)
            GoogleAnalyticsTracker.sendEvent("Scan QR", "My QR code button")
        }
        findViewById<View>(R.id.select_qr_code_btn).setOnClickListener {
            // When checkAndRequestPermissions returns false, the gallery is opened later from
            // onRequestPermissionsResult under RC_COOLER_PLS if the user grants access.
            if (checkAndRequestPermissions(arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE), RC_COOLER_PLS)) {
                openGallery()
                GoogleAnalyticsTracker.sendEvent("Scan QR", "Upload from gallery")
            }
        }

        // When rc is false the camera is started instead from onRequestPermissionsResult after a
        // grant; the dismiss listener passed here finishes the activity.
        val rc = checkAndRequestPermissions(arrayOf(android.Manifest.permission.CAMERA), PERMISSION_REQUEST_CAMERA, DialogInterface.OnDismissListener { finish() })
        if (rc) {
            startCamera()
        }
    }

    private fun openGallery() {
        val imagePicker = Intent(getActivity(), GalleryActivity::class.java)
        imagePicker.putExtra("sdfsdfsdfcoiokd19", true)
        imagePicker.putExtra("8fa7s87d9f8798ds7a9f87", false)
        // The picked image comes back in onActivityResult under RC_PICK_IMAGE.
        getActivity().startActivityForResult(imagePicker, RC_PICK_IMAGE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both resultCode 210 and RESULT_OK are accepted as a successful pick.
        if (requestCode == RC_PICK_IMAGE && (resultCode == 210 || resultCode == Activity.RESULT_OK) && getActivity() != null) {
            data?.let {
                val uri = data.getParcelableExtra<Uri>("sadfadfasdfsadf89sdf")
                Log.d(TAG, "onActivityResult uri $uri")
                val path = uri.path
                // decodeFile returns null when the file cannot be read or decoded as an image;
                // that case gets the same error text as a picture with no code in it.
                val bitmap = BitmapFactory.decodeFile(path)
                if (bitmap == null) {
                    showError(getString(R.string.global_search_scanqr_screen_non_cysavik_error), false)
                    GoogleAnalyticsTracker.sendEvent("Scan QR", "QR chosen", "Error")
                    return@let
                }
                val frame = Frame.Builder().setBitmap(bitmap).build()
                // Only the first detected barcode is used; the gallery path skips the overlay
                // containment test and the lastBarcode repeat check, and fromGallery only changes
                // the analytics label.
                val barcodeSet = barcodeDetector.detect(frame)
                if (barcodeSet.size() > 0) {
                    Log.d(TAG, "QRCODE content ${barcodeSet.valueAt(0).displayValue}")
                    val barcode = barcodeSet.valueAt(0)
                    handleBarcode(barcode, true)
                } else {
                    val message = getString(R.string.global_search_scanqr_screen_non_cysavik_error)
                    showError(message, false)
                    GoogleAnalyticsTracker.sendEvent("Scan QR", "QR chosen", "Error")
                }
            }
        }
    }

    @SuppressLint("InlinedApi")
    private fun startCamera() {
        val context = applicationContext
        // A barcode detector is created
        barcodeDetector = BarcodeDetector.Builder(context).build()
        val barcodeFactory = BarcodeTrackerFactory(graphicOverlay, this@QRCodeScannerActivity)
        // MultiProcessor asks barcodeFactory for a tracker for each distinct barcode the detector
        // reports across frames.
        barcodeDetector.setProcessor(MultiProcessor.Builder<Barcode>(barcodeFactory).build())

        // A detector that is not operational is still attached; the only extra handling is a
        // low-storage warning, and the camera source is built anyway.
        if (!barcodeDetector.isOperational) {
            // registerReceiver with a null receiver returns the current sticky
            // ACTION_DEVICE_STORAGE_LOW intent, so a non-null result means storage is low right
            // now.
            val hasLowStorage = registerReceiver(null, IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW)) != null
            if (hasLowStorage) {
                Toast.makeText(this@QRCodeScannerActivity, R.string.low_storage_space_description, Toast.LENGTH_LONG).show()
                Log.w(TAG, getString(R.string.low_storage_space_description))
            }
        }
        // startCamera only builds the source; the preview is started from onResume and
        // resumeScanning.
        cameraSource = CameraSource.Builder(applicationContext, barcodeDetector)
                .setBackFacing()
                .setDefaultPreviewSize()
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .setDefaultFps()
                .build()
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume; an unavailable result shows the services error dialog but the
        // camera preview is still started below.
        val code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext)
        if (code != ConnectionResult.SUCCESS) {
            val dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9001)
            dlg.show()
        }

        val source = cameraSource
        if (source != null) {
            try {
                // On IOException the source is stopped and dropped, so later resumes show no
                // preview until startCamera runs again.
                preview.start(source, graphicOverlay)
            } catch (e: IOException) {
                source.stop()
                cameraSource = null
            }

        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the preview but keeps cameraSource so onResume can restart it; preview.release
        // happens only in onDestroy.
        preview.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing the dialog and popup keeps their windows from outliving the activity.
        qrCodeDialog.dismiss()
        errorPopup?.dismiss()
        preview.release()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The storage result is handled first; a denial falls through to the camera check below,
        // which passes it to super because the request code differs.
        if(requestCode == RC_COOLER_PLS) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery()
                GoogleAnalyticsTracker.sendEvent("System permissions", "Photo gallery", "Yes")
                return
            } else {
                GoogleAnalyticsTracker.sendEvent("System permissions", "Photo gallery", "No")
            }
        }
        if (requestCode != PERMISSION_REQUEST_CAMERA) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }

        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera()
            GoogleAnalyticsTracker.sendEvent("System permissions", "Camera", "Yes")
            return
        } else {
            GoogleAnalyticsTracker.sendEvent("System permissions", "Camera", "No")
        }

        // The rationale flag is true after a plain denial and false once the user chose not to be
        // asked again, so only a plain denial finishes the screen here and the other case goes to
        // super.
        val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)
        val len = grantResults.size
        // An empty grantResults array happens when the request was interrupted; the log then
        // records the rationale flag instead of a result code.
        val resultCode = if (grantResults.isNotEmpty()) grantResults[0].toString() else "(empty) showRationale $showRationale"
        Log.e(TAG, "Permission not granted: results len = $len Result code = $resultCode")

        if (showRationale) {
            finish()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * May run off the UI thread, as the logged thread name shows, so showError and
     * openChatWithUser post their UI work with runOnUiThread.
     */
    override fun onBarcodeDetected(barcode: Barcode) {
        Log.d(TAG, "onBarcodeDetected ${barcode.displayValue} Thread ${Thread.currentThread()}")
        // Looks up the graphic drawn for this barcode to get its on-screen box; a barcode with no
        // matching graphic is ignored.
        graphicOverlay.getGraphics()
                .filter { barcode == it.getBarcode() }
                .forEach {
                    val box = it.getBoxRect()
                    if (qrOverlayView.rect.contains(box.left + overlayInset,
                                    box.top + overlayInset,
                                    box.right - overlayInset,
                                    box.bottom - overlayInset)) {
                        // A repeat of the last handled value returns from onBarcodeDetected
                        // entirely, skipping any remaining graphics.
                        if (lastBarcode != null && lastBarcode?.displayValue == barcode.displayValue) return
                        lastBarcode = barcode
                        Log.d(TAG, "CONTAINS !!! ${barcode.displayValue}")
                        handleBarcode(barcode, false)
                    }
                }
    }

    private fun handleBarcode(barcode: Barcode, fromGallery : Boolean) {
        try {
            // Any exception thrown while starting the lookup is caught below and reported with the
            // popup shown at the bottom of the window.
            FirebaseDynamicLinks.getInstance().getDynamicLink(Uri.parse(barcode.displayValue))
                    .addOnSuccessListener { data ->
                        data?.link?.let { link ->
                            if (link.host.contains(getString(R.string.cysavik))) {
                                AppUtils.vibrate()
                                // The user id is the link path without its leading slash, e.g.
                                // path "/12345" gives 12345; a non-numeric path leaves the let
                                // after vibrating and falls through to the generic error below.
                                val userId = data.link.path?.drop(1)?.toLongOrNull() ?: return@let
                                val currentUserId = CurrentUser.getCurrentUserId()
                                // Scanning one's own code shows the self-scan error instead of
                                // opening a chat.
                                if (userId != currentUserId) {
                                    openChatWithUser(userId)
                                    GoogleAnalyticsTracker.sendEvent("Scan QR", if (fromGallery) "QR chosen" else "QR code scanned", "Success")
                                } else {
                                    val message = getString(R.string.global_search_scanqr_screen_selfn_scan_error)
                                    showError(message)
                                    GoogleAnalyticsTracker.sendEvent("Scan QR", if (fromGallery) "QR chosen" else "QR code scanned", "Error")
                                }
                                // Returning here means the generic error below is reached only
                                // when there is no link, the host does not match or the id cannot
                                // be parsed.
                                return@addOnSuccessListener
                            }
                        }
                        val errorMsg = getString(R.string.global_search_scanqr_screen_non_cysavik_error)
                        showError(errorMsg)
                        GoogleAnalyticsTracker.sendEvent("Scan QR", if (fromGallery) "QR chosen" else "QR code scanned", "Wrong QR")
                    }
                    .addOnFailureListener {
                        // On lookup failure only lastBarcode is cleared and no popup appears, so
                        // the same code is handled again on its next detection.
                        Log.d(TAG, javaClass.simpleName)
                        clearLastBarcode()
                        GoogleAnalyticsTracker.sendEvent("Scan QR", if (fromGallery) "QR chosen" else "QR code scanned", "Error")
                    }
        } catch (e: Exception) {
            e.printStackTrace()
            val errorMsg = getString(R.string.global_search_scanqr_screen_non_cysavik_error)
            showError(errorMsg, true)
            GoogleAnalyticsTracker.sendEvent("Scan QR", if (fromGallery) "QR chosen" else "QR code scanned", "Error")
        }
    }

    /**
     * Only one popup at a time: a call made while one is showing is dropped. Scanning is paused
     * while the popup is up and resumed by its dismiss listener unless the activity is finishing.
     */
    private fun showError(message: String, showAtLocation: Boolean) = runOnUiThread {
        if (errorPopup?.isShowing == true) {
            return@runOnUiThread
        }
        pauseScanning()
        val descriptionPopUpView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_error, null)
        errorPopup = AnimatedPopupWindow(descriptionPopUpView, getActivity() as BaseAppCompatActivity)

        val display = getActivity().windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val width = size.x
        val height = size.y

        // The popup spans the display minus 30 dp in width and 40 dp in height.
        errorPopup?.width = width - AppUtils.dpToPx(30, this)
        errorPopup?.height = height - AppUtils.dpToPx(40, this)

        // Both branches clear the background; setBackgroundDrawable serves API levels below Jelly
        // Bean.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            descriptionPopUpView.setBackgroundDrawable(null)
        } else {
            descriptionPopUpView.background = null
        }
        descriptionPopUpView.setOnClickListener { errorPopup?.dismiss() }
        errorPopup?.isOutsideTouchable = true
        errorPopup?.setShowAnimation()
        errorPopup?.setHideAnimation()

        descriptionPopUpView.findViewById<View>(R.id.cancel).setOnClickListener {
            errorPopup?.dismiss()
        }
        val title = descriptionPopUpView.findViewById<TextView>(R.id.title)
        title.text = message

        errorPopup?.setOnDismissListener {
            if (!this.isFinishing) {
                clearLastBarcode()
                resumeScanning()
            }
        }

        errorPopup?.let {
            val rootView = getActivity().window
            // The gallery-decode errors in onActivityResult pass false and so go through
            // showSafely; every other caller uses showAtLocation.
            if (showAtLocation) {
                it.showAtLocation(rootView.decorView, Gravity.BOTTOM, 0, 0)
            } else {
                it.showSafely(rootView.decorView, Gravity.BOTTOM, 0, 0)
            }
        }
    }

    private fun showError(message: String) = showError(message, true)

    internal fun openChatWithUser(userId: Long) {
        // ChatStarter is posted to the UI thread because it changes the progress view and stops
        // the preview.
        runOnUiThread(ChatStarter(this, userId))
    }

    internal fun pauseScanning() {
        qrOverlayView.setScanning(false)
        preview.stop()
    }

    /**
     * Called only from the error popup's dismiss listener; it reuses cameraSource, which is null
     * if onResume dropped it.
     */
    internal fun resumeScanning() {
        preview.start(cameraSource)
        qrOverlayView.setScanning(true)
    }

    internal fun clearLastBarcode() {
        lastBarcode = null
    }
}
