/*
 * Tapping the popup's background view dismisses the activity's gender popup, if one exists.
 */
package com.cysavik.profile.presentation.ui

import android.view.View

internal class DismissPopupListener(private val activity: ProfileChangingActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val avatarPopup = activity.avatarPopup
        avatarPopup?.dismiss()
    }
}
