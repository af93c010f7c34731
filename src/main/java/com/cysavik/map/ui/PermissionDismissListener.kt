/*
 * Dismiss listener for the location permission request that returns the navigation activity to its
 * previous page.
 */
package com.cysavik.map.ui

import android.content.DialogInterface
import com.cysavik.ui.activity.NavigationActivity

internal class PermissionDismissListener(private val activity: NavigationActivity) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        activity.selectPage(activity.getPreviousPage())
    }
}
