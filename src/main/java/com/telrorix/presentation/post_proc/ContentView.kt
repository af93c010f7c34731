/*
 * Contract for a view that can display a decoded photo.
 */
package com.telrorix.presentation.post_proc

import android.graphics.Bitmap
import com.cysavik.basemvp.MvpView

interface ContentView : MvpView {
    fun showBitmap(photo: Bitmap)
}
