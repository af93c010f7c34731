/*
 * Tapping a wall post in the profile grid opens a bottom popup asking whether to delete it. The
 * popup is kept in the activity's mediaPicker.confirmPopup, so a second tap while it shows does
 * nothing. Its delete button runs a DeletePostAction for the tapped post and closes the popup. The
 * cancel button, the background view and outside touches only close it.
 */
package com.cysavik.profile.presentation.ui

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import com.cysavik.cnsn.R
import com.cysavik.database2.WallPost
import com.cysavik.listeners.OnItemClickListener
import com.cysavik.ui.activity.ActivityHost
import com.cysavik.ui.view.AnimatedPopupWindow

internal class ItemClickListener<T>(private val activity: ProfileChangingActivity) : OnItemClickListener<T> {

    override fun onItemClick(item: T) {
        // Items must be WallPost; any other T makes this cast throw ClassCastException.
        val preview = item as WallPost
        val mediaPicker = activity.mediaPicker
        val deleteAction: () -> Unit = DeletePostAction(activity, preview)
        // Shows the delete confirmation popup unless it is already visible
        val confirmPopup = mediaPicker.confirmPopup
        if (confirmPopup == null || !confirmPopup.isShowing()) {
            // The max-limit layout is reused as the confirmation view, with its title hidden.
            val popupView = LayoutInflater.from(activity).inflate(R.layout.popup_max_limit, null)
            popupView.findViewById<View>(R.id.title).visibility = View.GONE
            mediaPicker.confirmPopup = AnimatedPopupWindow<ActivityHost>(popupView, activity)
            popupView.setOnClickListener { mediaPicker.confirmPopup?.dismiss() }
            mediaPicker.confirmPopup?.isOutsideTouchable = true
            mediaPicker.confirmPopup?.onPreShow()
            mediaPicker.confirmPopup?.setShowAnimation()
            popupView.findViewById<View>(R.id.delete).setOnClickListener {
                // The removal is subscribed first, then the popup closes.
                deleteAction()
                mediaPicker.confirmPopup?.dismiss()
            }
            mediaPicker.confirmPopup?.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            mediaPicker.confirmPopup?.inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
            popupView.findViewById<View>(R.id.cancel).setOnClickListener { mediaPicker.confirmPopup?.dismiss() }
            mediaPicker.confirmPopup?.showAtLocation(activity.window.decorView, Gravity.BOTTOM, 0, 0)
        }
    }
}
