/*
 * Horizontal header bar that inflates a layout holding a back button, a title and four other
 * buttons: settings, video call, audio call and chat. Callers toggle button visibility and attach
 * click listeners per button. The view keeps no state beyond its inflated children and does not
 * handle clicks itself.
 */
package com.cysavik.profile.presentation.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.cysavik.cnsn.R

class HeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :  LinearLayout(context, attrs, defStyleAttr) {

    // views
    private val backButton: View
    /**
     * Public, unlike the buttons, so callers can reach the title view directly as well as through
     * setTitleText.
     */
    val titleView: TextView
    private val settingsButton: View
    private val videoCallButton: View
    private val audioCallButton: View
    private val chatButton: View

    init {
        View.inflate(context, R.layout.profile_header_view, this)

        backButton = findViewById<View>(R.id.back)
        titleView = findViewById<TextView>(R.id.profile_title)
        settingsButton = findViewById<View>(R.id.settings)
        videoCallButton = findViewById<View>(R.id.video_call)
        audioCallButton = findViewById<View>(R.id.audio_call)
        chatButton = findViewById<View>(R.id.chat)

        this.orientation = LinearLayout.HORIZONTAL
        this.setBackgroundResource(R.drawable.shape_header)
    }

    fun setSettingsBtnVisible(visible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden button frees its space in the horizontal row and
        // the other children shift over.
        settingsButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setActionBtnsVisible(visible: Boolean) {
        // The video call, audio call and chat buttons always share one visibility, so there is no
        // way here to show only some of them.
        videoCallButton.visibility = if (visible) View.VISIBLE else View.GONE
        audioCallButton.visibility = if (visible) View.VISIBLE else View.GONE
        chatButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setBackBtnVisible(visible: Boolean) {
        backButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setTitleText(text: String) {
        titleView.text = text
    }

    /**
     * Each listener setter replaces any listener previously set on that button.
     */
    fun setOnBackClickListener(clickListener: View.OnClickListener) {
        backButton.setOnClickListener(clickListener)
    }

    fun setOnSettingsClickListener(clickListener: View.OnClickListener) {
        settingsButton.setOnClickListener(clickListener)
    }

    fun setOnAudioCallClickListener(clickListener: View.OnClickListener) {
        audioCallButton.setOnClickListener(clickListener)
    }

    fun setOnVideoCallClickListener(clickListener: View.OnClickListener) {
        videoCallButton.setOnClickListener(clickListener)
    }

    fun setOnChatClickListener(clickListener: View.OnClickListener) {
        chatButton.setOnClickListener(clickListener)
    }
}
