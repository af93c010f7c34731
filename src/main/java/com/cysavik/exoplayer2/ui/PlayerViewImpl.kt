/*
 * Extends the ExoPlayer PlayerView with its three standard constructors, and adds one method that
 * swaps the background of the child view found by the exo_shutter id.
 */
package com.cysavik.exoplayer2.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.View
import com.google.android.exoplayer2.ui.PlayerView
import com.cysavik.cnsn.R

class PlayerViewImpl : PlayerView {
    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}


    fun setShutterView(background: Drawable) {
        val shutterView = findViewById<View>(R.id.exo_shutter)
        // View.setBackground exists only from API 16. On older devices the call does nothing, and
        // a layout without a shutter view also leaves it a no-op.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            shutterView?.background = background
        }
    }
}
