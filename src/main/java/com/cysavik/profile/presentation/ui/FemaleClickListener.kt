/*
 * Stores gender "f" through the presenter, then dismisses the activity's gender popup if one
 * exists.
 */
package com.cysavik.profile.presentation.ui

import android.view.View

internal class FemaleClickListener(private val activity: ProfileChangingActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.presenter.changeGender("f")
        val avatarPopup = activity.avatarPopup
        avatarPopup?.dismiss()
    }
}
