/*
 * Shows bottom-anchored popups that let the user add profile content from the camera or the
 * gallery, launches the matching activity for a result, and routes what comes back to a
 * ContentSelectionListener. The host activity must pass its onActivityResult calls to this
 * delegate, and the request codes tie each result to its branch: 0x186 for the system camera, 6225
 * for the gallery and 1112 for the editor. On the system-camera path, openCamera stores the output
 * file in pendingImageUri and the 0x186 branch reads it back, so the result must reach the same
 * delegate instance. On newer devices a gallery pick is sent on to the post-processing editor with
 * code 1112, so its result comes back through this method a second time. The nested listener
 * classes only act on the optionsPopup and confirmPopup fields.
 */
package com.cysavik.profile.presentation

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.Toast
import com.telrorix.presentation.main.EditorView
import com.fenlelix.imagepicker.ui.GalleryActivity
import com.cysavik.api.storage.MediaStorage
import com.cysavik.app.CysavikApp
import com.cysavik.cnsn.R
import com.cysavik.database2.ChatARObject
import com.cysavik.database2.WallPost
import com.cysavik.profile.presentation.ui.ProfileChangingActivity
import com.cysavik.ui.MessageHelper
import com.cysavik.ui.activity.ActivityHost
import com.cysavik.ui.activity.BaseAppCompatActivity
import com.cysavik.ui.activity.EditorV2Activity
import com.cysavik.ui.fragment.editor.EditorV2Fragment
import com.cysavik.ui.view.AnimatedPopupWindow
import com.cysavik.util.GoogleAnalyticsTracker
import com.cysavik.util.AppUtils
import java.io.File

class AddContentDelegate {
    private val tag = "AddContentDelegate"
    /**
     * Set only by openCamera on the system-camera path and read by the 0x186 result branch;
     * nothing clears it afterwards.
     */
    private var pendingImageUri: Uri? = null

    /**
     * Each popup is kept in a field so later calls can check isShowing and the listener classes
     * can dismiss it; every show builds a new window and replaces the field.
     */
    var createContentPopup: AnimatedPopupWindow<ActivityHost>? = null
    var optionsPopup: AnimatedPopupWindow<ActivityHost>? = null
    var confirmPopup: AnimatedPopupWindow<ActivityHost>? = null
    var maxLimitPopup: AnimatedPopupWindow<ActivityHost>? = null

    @JvmOverloads
    fun showContentPopup(activity: AppCompatActivity, onCancel: Runnable? = null) {

        // Returns early while the content or options popup is visible, so repeated taps do not
        // stack windows.
        if (createContentPopup?.isShowing == true || optionsPopup?.isShowing == true) return

        val popupView = LayoutInflater.from(activity).inflate(R.layout.popup_create_content, null)
        // The activity must also implement ActivityHost, or this cast throws ClassCastException.
        createContentPopup = AnimatedPopupWindow(popupView, activity as ActivityHost, 0.toByte())
        // A tap anywhere on the popup's root view closes it.
        popupView.setOnClickListener { createContentPopup?.dismiss() }
        createContentPopup?.apply {
            isOutsideTouchable = true
            setShowAnimation()
            setHideAnimation()
        }
        popupView.apply {
            findViewById<View>(R.id.open_ar_editor).setOnClickListener {
                openCamera(this@AddContentDelegate, activity)
                createContentPopup?.dismiss()
                // The category is "User profile detailed" inside ProfileChangingActivity and "User
                // profile main" anywhere else; the gallery and cancel handlers use the same rule.
                GoogleAnalyticsTracker.sendEvent(
                        if (activity is ProfileChangingActivity) "User profile detailed" else "User profile main",
                        "Add option chosen",
                        "Camera"
                )
            }

            findViewById<View>(R.id.open_gallery).setOnClickListener {
                // The activity must be a BaseAppCompatActivity. The gallery opens only when this returns
                // true, but the popup is dismissed either way.
                if ((activity as BaseAppCompatActivity).checkAndRequestPermissions(arrayOf(READ_EXTERNAL_STORAGE), 0x74)) {
                    openGallery(activity)
                }
                createContentPopup?.dismiss()
                GoogleAnalyticsTracker.sendEvent(if (activity is ProfileChangingActivity) "User profile detailed" else "User profile main",
                        "Add option chosen", "Gallery")
            }
            // Both window modes are set after the listeners are attached and before showAtLocation
            // below.
            createContentPopup?.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            createContentPopup?.inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
            popupView.findViewById<View>(R.id.cancel).setOnClickListener {
                createContentPopup?.dismiss()
                // onCancel runs only for the Cancel button, not when the popup closes from an
                // outside touch or a tap on the root view.
                onCancel?.run()
                GoogleAnalyticsTracker.sendEvent(if (activity is ProfileChangingActivity) "User profile detailed" else "User profile main",
                        "Add option chosen", "Not now")
            }
        }
        // Anchored to the bottom of the activity's decor view with no offset.
        createContentPopup?.showAtLocation((activity as Activity).window.decorView, Gravity.BOTTOM, 0, 0)
    }

    fun showMaxLimitPopup(activity: AppCompatActivity) {

        // Same guard as in showContentPopup, but it checks only this popup.
        if (maxLimitPopup?.isShowing == true) return

        val popupView = LayoutInflater.from(activity).inflate(R.layout.popup_max_limit, null)
        maxLimitPopup = AnimatedPopupWindow(popupView, activity as ActivityHost, 0.toByte())
        popupView.setOnClickListener { maxLimitPopup?.dismiss() }
        maxLimitPopup?.apply {
            isOutsideTouchable = true
            setShowAnimation()
            setHideAnimation()
        }
        popupView.apply {
            findViewById<View>(R.id.delete).setOnClickListener {
                // Delete opens ProfileChangingActivity unless the user is already on it; the popup
                // closes either way.
                if (activity !is ProfileChangingActivity) {
                    ProfileChangingActivity.launch(activity)
                }
                maxLimitPopup?.dismiss()
            }
            maxLimitPopup?.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            maxLimitPopup?.inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
            popupView.findViewById<View>(R.id.cancel).setOnClickListener {
                maxLimitPopup?.dismiss()
            }
        }
        maxLimitPopup?.showAtLocation((activity as Activity).window.decorView, Gravity.BOTTOM, 0, 0)
        // Sent only when the popup is actually shown, because an already visible popup returns
        // earlier.
        GoogleAnalyticsTracker.sendEvent("Profile popup", "Maximum items", "10")

    }


    /**
     * Dispatches on requestCode. A code that none of the branches match is ignored, and so is any
     * result code a branch does not accept.
     */
    fun onActivityResult(contentHandler: ContentSelectionListener, requestCode: Int, resultCode: Int, data: Intent?,
                         activity: Activity?) {
        when (requestCode) {
            0x12c -> {
                // Only result code 87237 counts as success here. A failure, including null data
                // hitting !!, shows a toast and is reported as non-fatal instead of crashing.
                if (resultCode == 87237) {
                    try {
                        contentHandler.onImageSelected(data!!.getParcelableExtra<Uri>("image-path"))
                    } catch (e: Exception) {
                        MessageHelper.showStringToast(R.string.error_choose_photo, Toast.LENGTH_LONG)
                        CysavikApp.reportNonFatal(e)
                    }

                }
            }
            // The camera wrote to the file chosen in openCamera, so the Uri comes from
            // pendingImageUri and not from data; if it is null, nothing happens.
            0x186 -> if (resultCode == Activity.RESULT_OK) pendingImageUri?.let {
                contentHandler.onImageSelected(it)
            }
            // Accepts 0xd2 as well as RESULT_OK. It needs a non-null activity because the editor
            // launch below uses it, and data!! throws if the result has no intent.
            6225 -> if ((resultCode == 0xd2 || resultCode == Activity.RESULT_OK) && activity != null) {
                val isVideo = data!!.getBooleanExtra("is_video", false)
                // Only the first picked item is used, and an empty list throws
                // IndexOutOfBoundsException.
                val uri = data.getParcelableArrayListExtra<Parcelable>("f987a9fds7987sdf9a87df8")[0] as Uri

                // Below JELLY_BEAN_MR2 the pick goes straight to the listener. Only the image path
                // is wrapped in try/catch; the video path is not.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (isVideo) {
                        contentHandler.onVideoSelected(uri)
                    } else {
                        try {
                            contentHandler.onImageSelected(uri)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            MessageHelper.showStringToastDefault(R.string.error_choose_photo)
                        }

                    }
                } else {
                    // 2 opens the editor for a video, 1 for an image
                    val type = if (isVideo) 2 else 1
                    // Uses request code 1112, so the editor's result returns to the 1112 branch
                    // below. The toast appears only when an image fails to open, never for a
                    // video.
                    val success = EditorView.openPostProcessingActivity(type, uri.path, false, activity, EditorV2Fragment.OpenFrom.PROFILE, 1112, true)
                    if (!success && type == 1) {
                        MessageHelper.postStringToastDefault(R.string.another_img)
                    }
                }

            }

            1112 -> {
                // Result 3542 carries an AR object and 204 carries a wall post. Any other code, or
                // a null data intent, is ignored.
                if (resultCode == 3542 && data != null) {
                    val object3D = data.getParcelableExtra<ChatARObject>("result_ar_obj")
                    contentHandler.onArObjectSelected(object3D)
                } else if (resultCode == 204 && data != null) {
                    val wallPost = data.getParcelableExtra<WallPost>("alguigiuojpkpd27")
                    contentHandler.onWallPostSelected(wallPost)
                }
            }
        }
    }

    /**
     * Every callback is invoked from onActivityResult, on whatever thread the host calls it.
     */
    interface ContentSelectionListener {

        fun onImageSelected(imageUri: Uri)

        fun onArObjectSelected(object3D: ChatARObject)

        fun onWallPostSelected(wallPost: WallPost)

        fun onVideoSelected(uri: Uri)
    }

    /**
     * Runs the action first, then dismisses confirmPopup.
     */
    class InvokeAndDismissListener(private val delegate: AddContentDelegate, private val action: () -> Unit) : View.OnClickListener {
        override fun onClick(v: View) {
            action.invoke()
            delegate.confirmPopup?.dismiss()
        }
    }

    class DismissPopupListener(private val delegate: AddContentDelegate) : View.OnClickListener {
        override fun onClick(v: View) {
            delegate.confirmPopup?.dismiss()
        }
    }

    class DismissOptionsCancelListener(private val delegate: AddContentDelegate) : View.OnClickListener {
        override fun onClick(v: View) {
            delegate.optionsPopup?.dismiss()
        }
    }

    class DismissConfirmListener(private val delegate: AddContentDelegate) : View.OnClickListener {
        override fun onClick(v: View) {
            delegate.confirmPopup?.dismiss()
        }
    }

    class GalleryOptionListener(private val delegate: AddContentDelegate, private val activity: AppCompatActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            // Same permission gate as the gallery button in showContentPopup: the gallery opens
            // only when the check returns true, and optionsPopup is dismissed either way.
            if ((activity as BaseAppCompatActivity).checkAndRequestPermissions(arrayOf(READ_EXTERNAL_STORAGE), 0x74)) {
                openGallery(activity)
            }
            delegate.optionsPopup?.dismiss()
        }
    }

    class CameraOptionListener(private val delegate: AddContentDelegate, private val activity: AppCompatActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            openCamera(delegate, activity)
            delegate.optionsPopup?.dismiss()
        }
    }

    class DismissOptionsListener(private val delegate: AddContentDelegate) : View.OnClickListener {
        override fun onClick(v: View) {
            delegate.optionsPopup?.dismiss()
        }
    }

    companion object {

        @JvmStatic
        fun openCamera(delegate: AddContentDelegate, activity: AppCompatActivity) {
            // Older devices use the system camera instead of the AR editor
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // The file name is the current time in milliseconds followed by "a.jpg", so names
                // differ between captures taken in different milliseconds.
                val file = File(MediaStorage.getImageDir(), System.currentTimeMillis().toString() + "a.jpg")
                // pendingImageUri stores the plain file Uri, while the camera receives the Uri
                // from AppUtils.getUriForFileCompat for the same file.
                delegate.pendingImageUri = Uri.fromFile(file)

                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, AppUtils.getUriForFileCompat(file))

                try {
                    // If no app can handle the capture, a toast is shown and pendingImageUri stays
                    // set.
                    activity.startActivityForResult(intent, 0x186)
                } catch (e: ActivityNotFoundException) {
                    MessageHelper.showStringToast(R.string.no_appropriate_apps, Toast.LENGTH_LONG)
                }

            } else {
                val intent: Intent
                // On newer devices the AR editor opens with code 1112, so its AR-object or
                // wall-post result lands in the 1112 branch of onActivityResult.
                intent = Intent(activity, EditorV2Activity::class.java)
                intent.putExtra("s786f98sd90f8a70s9df7a0978sf", EditorV2Fragment.OpenFrom.PROFILE.name)
                activity.startActivityForResult(intent, 1112)
            }
        }

        @JvmStatic
        fun openGallery(activity: AppCompatActivity) {
            // The result comes back with code 6225 and is handled by that branch of
            // onActivityResult.
            val intent = Intent(activity, GalleryActivity::class.java)
            intent.putExtra("sdfsdfsdfcoiokd19", false)
            intent.putExtra("8fa7s87d9f8798ds7a9f87", true)
            intent.putExtra("w8er97w89r879w8e7r9w8e7r8", true)
            activity.startActivityForResult(intent, 6225)
        }
    }
}
