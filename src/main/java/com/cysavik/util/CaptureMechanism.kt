/*
 * Lets the user replace the picture behind an image view. A tap opens a bottom popup offering
 * camera, gallery or cancel, and the chosen picker is started with request code 103.
 * onActivityResult takes that result, compresses the image and starts PhotoCropActivity with
 * request code 104; a successful crop reloads the view and calls onPhotoReady. The host activity
 * and ResultView are held weakly, and each step checks ResultView.isAlive first. photoUri names
 * the camera output file: it is read from TinyDbWrap at construction and written back by
 * savePhotoUri, so a recreated instance can still locate a pending camera photo.
 */
package com.cysavik.util

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import android.support.annotation.RequiresApi
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageSize
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware
import com.nostra13.universalimageloader.utils.ImageSizeUtils
import com.cysavik.api.storage.MediaStorage
import com.cysavik.app.CysavikApp
import com.cysavik.cnsn.R
import com.cysavik.pref.TinyDbWrap
import com.cysavik.ui.MessageHelper
import com.cysavik.ui.activity.ActivityHost
import com.cysavik.ui.activity.BaseAppCompatActivity
import com.cysavik.ui.activity.PhotoCropActivity
import com.cysavik.ui.view.AnimatedPopupWindow
import com.cysavik.ui.view.CustomImageView
import com.cysavik.ui.view.ViewPredicate
import java.io.File
import java.lang.ref.WeakReference

class CaptureMechanism(activity: BaseAppCompatActivity,
                       resultView: ResultView,
                       private val displayOptions: DisplayImageOptions?,
                       private val imageView: CustomImageView?,
                       private val imageUrl: String?,
                       private val PERMISSION_REQUEST: Int) {

    /**
     * Held weakly so this object does not keep a finished activity alive; every use null-checks
     * the reference.
     */
    private val activityRef: WeakReference<BaseAppCompatActivity> = WeakReference(activity)
    /**
     * Kept so a tap while it is showing does not open a second one; a fresh popup is built on each
     * tap otherwise.
     */
    private var popup: AnimatedPopupWindow<ActivityHost>? = null
    /**
     * launchCamera sets it to true and launchGallery sets it to false. onActivityResult reads it
     * to send the gallery-upload event only when the last launch was the gallery.
     */
    private var cameraPending = false //true if camera is pending
    /**
     * When true, a successful crop reloads imageUrl into imageView with displayOptions before
     * onPhotoReady.
     */
    private var shouldReload = true
    /**
     * Used when a camera result arrives with no data URI. launchCamera replaces it with the new
     * output file's URI.
     */
    private var photoUri: Uri = Uri.parse(TinyDbWrap.getInstance().getString("ngdksajkhkjsnj"))
    private val resultViewRef: WeakReference<ResultView> = WeakReference(resultView)

    /**
     * Enables sending of analytics.
     */
    @JvmField
    var analyticsEnabled = false
    /**
     * When its test returns true for the tapped view, no popup opens; when it is null or returns
     * false, the popup opens. Either way the "Change avatar" event is still sent if analytics is
     * on.
     */
    @JvmField
    var interceptor: ViewPredicate? = null

    init {
        // With a null imageView no listener is installed, so the popup never opens from here,
        // though launchCamera can still be called directly.
        imageView?.setOnClickListener { view ->
            if (interceptor?.test(view) != true) {
                val activity = activityRef.get()
                if (activity != null && (popup == null || !popup!!.isShowing)) {
                    val layout = LayoutInflater.from(activity as Context).inflate(R.layout.popup_create_content, null)
                    popup = AnimatedPopupWindow(layout, activity as ActivityHost)
                    // Tapping the popup's background closes it.
                    layout.setOnClickListener { popup?.dismiss() }
                    popup?.isOutsideTouchable = true
                    popup?.setShowAnimation()
                    popup?.setHideAnimation()
                    //now find the child holders
                    val openCameraView = layout.findViewById<TextView>(R.id.open_ar_editor)
                    openCameraView.setOnClickListener {
                        // The camera starts only when checkAndRequestPermissions returns true.
                        // Otherwise nothing is launched here, and the popup still closes.
                        if (activity.checkAndRequestPermissions(permissions, PERMISSION_REQUEST)) {
                            launchCamera(103)
                        }
                        popup?.dismiss()
                        if (analyticsEnabled) {
                            GoogleAnalyticsTracker.sendEvent("User profile detailed", "Change avatar option", "Camera")
                        }
                    }
                    val openGalleryView = layout.findViewById<TextView>(R.id.open_gallery)
                    openGalleryView.setOnClickListener {
                        // Uses the same request code as the camera, so both pickers share the 103
                        // branch of onActivityResult.
                        launchGallery(103)
                        popup?.dismiss()

                        if (analyticsEnabled) {
                            GoogleAnalyticsTracker.sendEvent("User profile detailed", "Change avatar option", "Gallery")
                        }
                    }
                    //deal with popup's focus
                    popup?.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    // The popup has no text input, so it does not ask for the keyboard.
                    popup?.inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
                    layout.findViewById<View>(R.id.cancel).setOnClickListener {
                        popup?.dismiss()
                        if (analyticsEnabled) {
                            GoogleAnalyticsTracker.sendEvent("User profile detailed", "Change avatar option", "Not now")
                        }
                    }
                    //show the profile image selection popup
                    val window = (activity as Activity).window
                    // Anchored to the activity's decor view at the bottom edge with no offset.
                    popup?.showAtLocation(window.decorView, Gravity.BOTTOM, 0, 0)
                }
            }
            if (analyticsEnabled) {
                GoogleAnalyticsTracker.sendEvent("User profile detailed", "Change avatar")
            }
        }
    }


    /**
     * Returns the result view only for RESULT_OK while the view is still alive. A dead or
     * collected view, or RESULT_CANCELED, gives null silently. Any other code, such as
     * RESULT_FIRST_USER (1), shows an error toast before returning null.
     */
    private fun resolveResultView(resultCode: Int): ResultView? {
        var resultView = resultViewRef.get()
        if (resultView == null || !resultView.isAlive()) {
            return null
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            return null
        } else if (resultCode == Activity.RESULT_OK) {
            return resultView
        }
        MessageHelper.showStringToast(R.string.error_choose_photo, 1)
        return null
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): ActivityResult {
        when (requestCode) {
            // picked from camera or gallery
            103 -> {
                // A null result ends handling with CANCEL before anything is launched.
                var resultView = resolveResultView(resultCode)
                        ?: return ActivityResult.CANCEL
                // When the camera has written to EXTRA_OUTPUT, it may return no data URI, so the
                // remembered photoUri is used. A gallery pick returns the chosen image in
                // data.data.
                val imageAssetUri = if (data == null || data.data == null) {
                    photoUri
                } else {
                    data.data
                }
                try {
                    val intent = Intent(resultView.getActivity(), PhotoCropActivity::class.java)
                    // The crop screen receives the compressed copy under photoUriKey, not the
                    // picked URI itself.
                    val newUri = AppUtils.compressUriImage(imageAssetUri)
                    intent.putExtra(photoUriKey, newUri)
                    val metrics = resultView.getActivity().resources.displayMetrics
                    // The target size comes from the image view's measured size, capped by the
                    // screen size. It is null when imageView is null, and the "target_size" extra
                    // is then null too.
                    val targetSize = imageView?.let { ImageSizeUtils.defineTargetSizeForView(ImageViewAware(it), ImageSize(metrics.widthPixels, metrics.heightPixels)) }
                            ?.let { TargetSize(it.width, it.height) }
                    intent.putExtra("s98df0s98df", 1920)
                    intent.putExtra("target_size", targetSize)
                    // Gives the host a chance to add its own extras before the crop screen starts
                    // with code 104.
                    resultView.prepareCropIntent(intent)
                    resultView.startActivityForResult(intent, 104)

                    // cameraPending is false here only if the last launch was the gallery.
                    if (analyticsEnabled && !cameraPending) {
                        GoogleAnalyticsTracker.sendEvent("User profile detailed", "Change avatar gallery upload");
                    }
                    return ActivityResult.OK
                } catch (e: Exception) {
                    // On failure the error is reported and a toast is shown, and no crop screen is
                    // started.
                    CysavikApp.reportRuntimeError(CustomRuntimeException("Error prepare photo", e))
                    MessageHelper.showStringToast(R.string.error_choose_photo, 1)
                }

            }
            // returned from cropping
            104 -> {
                // As in the 103 branch, a cancelled or dead result view returns CANCEL without
                // reloading anything.
                var resultView = resolveResultView(resultCode)
                        ?: return ActivityResult.CANCEL
                try {
                    if (shouldReload) {
                        ImageLoader.getInstance().displayImage(imageUrl, imageView, displayOptions)
                    }
                    resultView.onPhotoReady()
                } catch (e: Exception) {
                    CysavikApp.reportRuntimeError(CustomRuntimeException("Error prepare photo", e))
                    MessageHelper.showStringToast(R.string.error_choose_photo, 1)
                }

                return ActivityResult.OK
            }
            else -> return ActivityResult.NOT_SUPPORTED
        }
        return ActivityResult.OK
    }

    /**
     * Creates an output file in MediaStorage's image directory, named with the current time in
     * milliseconds followed by "cm.jpg". It records that file in photoUri and asks a camera app to
     * write there.
     */
    fun launchCamera(requestCode: Int) {
        this.cameraPending = true

        val resultView = resultViewRef.get()
        if (resultView == null || !resultView.isAlive()) {
            return
        }

        val imagesFolder = MediaStorage.getImageDir()
        var image = File(imagesFolder, "" + System.currentTimeMillis() + "cm.jpg")
        // photoUri keeps the plain file URI for onActivityResult, while the camera app receives
        // the form returned by AppUtils.getUriForFileCompat.
        photoUri = Uri.fromFile(image)
        val intent = Intent("android.media.action.IMAGE_CAPTURE")
        intent.putExtra(MediaStore.EXTRA_OUTPUT, AppUtils.getUriForFileCompat(image))
        try {
            resultView.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            // If no camera app exists and the activity is already gone, the toast is skipped.
            if (AppUtils.isActivityGone(resultView.getActivity())) {
                return
            }
            MessageHelper.showStringToast(R.string.no_appropriate_apps, 1)
        }
    }

    /**
     * Writes under the same key the constructor reads, so the next instance starts with this URI.
     */
    fun savePhotoUri() {
        TinyDbWrap.getInstance().putString("ngdksajkhkjsnj", photoUri.toString())
    }

    /**
     * Opens a picker over external images, filtered to image MIME types, and toasts when no app
     * can handle it.
     */
    private fun launchGallery(requestCode: Int) {
        this.cameraPending = false

        val resultView = resultViewRef.get()
        if (resultView == null || !resultView.isAlive()) {
            return
        }

        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        try {
            resultView.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            MessageHelper.showStringToast(R.string.no_appropriate_apps, 1)
        }

    }


    /**
     * Implemented by the hosting screen. It starts the picker and crop activities, may add extras
     * to the crop intent, gets getActivity for context and metrics, and receives onPhotoReady
     * after a successful crop. isAlive is checked before each of these uses.
     */
    interface ResultView {

        fun startActivityForResult(intent: Intent, requestCode: Int)

        fun onPhotoReady()

        fun getActivity(): Activity

        fun prepareCropIntent(intent: Intent)

        fun isAlive(): Boolean
    }

    /**
     * The crop screen reads "target_size" as a Parcelable ImageSize; this ImageSize carries its
     * width and height through the intent.
     */
    class TargetSize(width: Int, height: Int) : ImageSize(width, height), Parcelable {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(width)
            dest.writeInt(height)
        }

        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<TargetSize> {
                // Reads width before height, the same order writeToParcel uses.
                override fun createFromParcel(source: Parcel) = TargetSize(source.readInt(), source.readInt())
                override fun newArray(size: Int) = arrayOfNulls<TargetSize>(size)
            }
        }
    }

    /**
     * OK when a 103 or 104 result was handled, CANCEL when the result view was dead or the user
     * cancelled, and NOT_SUPPORTED for any other request code.
     */
    enum class ActivityResult {
        OK, CANCEL, NOT_SUPPORTED
    }

    companion object {
        @JvmStatic
        var photoUriKey = "photo_uri"

        private val actionCamera = 1
        private val actionGallery = 2

        @RequiresApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
        private val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
    }
}
