/*
 * Handles the back button by asking the hosting MainSettingsActivity to pop the given fragment,
 * doing nothing once detached.
 */
package com.cysavik.profile.presentation.ui

import android.view.View
import com.cysavik.ui.activity.MainSettingsActivity

internal class BackClickListener(private val fragment: ProfilePrivacySettingsFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        fragment.activity?.let {
            (it as MainSettingsActivity).popBackStack(fragment)
        }
    }

}
