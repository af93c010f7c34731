/*
 * Vertical compound view that inflates a title above two bubble views and, on every measure pass,
 * sets each bubble's right margin to a fraction of the view's own measured width. From outside,
 * callers can only set the title text.
 */
package com.cysavik.profile.presentation.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.cysavik.cnsn.R

class BubbleTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    // views
    private val titleView: TextView
    private val firstBubble: View
    private val secondBubble: View

    init {
        View.inflate(context, R.layout.bubble_text, this)
        this.titleView = findViewById<TextView>(R.id.title)
        this.firstBubble = findViewById(R.id.first_bubble)
        this.secondBubble = findViewById(R.id.second_bubble)
        this.orientation = LinearLayout.VERTICAL
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int
    ) {
        // Margins are computed after super.onMeasure, so measuredWidth holds this pass's width.
        // For example, a 500 px wide view gives the first bubble a 100 px right margin and the
        // second a 75 px one.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // right margins of the bubbles are fractions of the measured width
        val lp1 = firstBubble.layoutParams as LinearLayout.LayoutParams
        lp1.setMargins(lp1.leftMargin, lp1.topMargin, (measuredWidth * 0.2).toInt(),
                lp1.bottomMargin)
        // Reassigning layoutParams requests a new layout, which lets the changed margins take
        // effect.
        firstBubble.layoutParams = lp1

        val lp2 = secondBubble.layoutParams as LinearLayout.LayoutParams
        lp2.setMargins(lp2.leftMargin, lp2.topMargin, (measuredWidth * 0.15).toInt(),
                lp2.bottomMargin)
        secondBubble.layoutParams = lp2
    }

    fun setText(text: String) {
        titleView.text = text
    }

}
