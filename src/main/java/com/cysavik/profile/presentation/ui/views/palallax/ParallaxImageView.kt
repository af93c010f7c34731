package com.cysavik.profile.presentation.ui.views.palallax

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.ImageView

/**
 * Image of an AR wall post that drifts slowly up and down while its post is selected
 * (startParallax) and settles back when deselected (stopParallax).
 */
class ParallaxImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ImageView(context, attrs, defStyleAttr) {

    private var animator: ValueAnimator? = null

    fun startParallax() {
        if (animator != null) return
        // One drift of a twentieth of the view's height takes 3 s, then runs back.
        val range = Math.max(height, 1) / 20f
        animator = ValueAnimator.ofFloat(-range, range).apply {
            duration = 3000
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { translationY = it.animatedValue as Float }
            start()
        }
    }

    fun stopParallax() {
        animator?.cancel()
        animator = null
        translationY = 0f
    }

    override fun onDetachedFromWindow() {
        stopParallax()
        super.onDetachedFromWindow()
    }
}
