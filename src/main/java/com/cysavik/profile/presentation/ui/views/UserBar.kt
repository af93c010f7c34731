/*
 * Horizontal profile bar that shows a user's avatar, display name, about text and a last-online
 * line, plus a QR-code button. setUser fills these views from a User and keeps that user in a
 * field. The last-online line is a TextSwitcher whose children come from the factory built here.
 * Its text is not set in this class; callers get the switcher through getLastOnlineSwitcher and
 * update it, with a fade between old and new text.
 */
package com.cysavik.profile.presentation.ui.views

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextSwitcher
import android.widget.TextView
import android.widget.ViewSwitcher
import com.cysavik.app.CysavikApp
import com.cysavik.cnsn.R
import com.cysavik.database2.User
import com.cysavik.model.chat.CurrentUser
import com.cysavik.qrcode.ui.QRCodeButton
import com.cysavik.ui.view.LastOnlineTextView
import com.cysavik.ui.view.avatar.AvatarView
import com.cysavik.util.AppUtils
import com.cysavik.util.image.ImageOptions

class UserBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    // views
    private val avatarView: AvatarView
    private val userNameView: TextView
    private val userStatusView: TextView
    private val lastOnlineSwitcher: TextSwitcher
    private val qrCodeButton: QRCodeButton

    // state
    private var user: User? = null

    init {
        View.inflate(context, R.layout.profile_user_bar, this)

        this.avatarView = findViewById<AvatarView>(R.id.avatar)
        this.userNameView = findViewById<TextView>(R.id.user_name)
        this.userStatusView = findViewById<TextView>(R.id.user_status)
        this.lastOnlineSwitcher = findViewById<TextSwitcher>(R.id.last_online)
        // setFactory is called before anything else touches the switcher, because it creates the
        // switcher's two child views from the factory right away. Both children therefore get the
        // style set in makeView.
        this.lastOnlineSwitcher.setFactory(getTextSwitcherFactory())
        // The fade-in animation runs on the incoming child and the fade-out on the outgoing one
        // whenever callers change the text with setText.
        val tIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in)
        val tOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out)
        this.lastOnlineSwitcher.setInAnimation(tIn)
        this.lastOnlineSwitcher.setOutAnimation(tOut)
        this.lastOnlineSwitcher.visibility = VISIBLE
        this.qrCodeButton = findViewById<QRCodeButton>(R.id.qr_code_btn)

        this.orientation = LinearLayout.HORIZONTAL
        this.setBackgroundColor(this.resources.getColor(R.color.white))
    }

    fun setUser(user: User) {
        this.user = user

        this.avatarView.displayUser(user, ImageOptions.getInstance().chatImageOptions, true, false)
        this.userNameView.text = User.getServerName(user)
        // Falls back to a default string resource when about is null or empty, since
        // TextUtils.isEmpty covers both.
        this.userStatusView.text =
                if (TextUtils.isEmpty(user.about)) context.getString(R.string.New_personal_profile_editing_content_default_statis_text) else user.about
        // A null id never counts as the current user, so that case takes the else branch.
        if (user.id != null && user.id == CurrentUser.getCurrentUserId()) {
            if (AppUtils.isAlwaysAllowed() || true) {
                this.qrCodeButton.visibility = View.GONE
            }
        } else {
            this.qrCodeButton.visibility = View.GONE
        }
    }

    private fun getTextSwitcherFactory() : ViewSwitcher.ViewFactory {
        return object : ViewSwitcher.ViewFactory {
            override fun makeView(): View {
                val textView = LastOnlineTextView(context)
                textView.setEndGravity(true)
                textView.typeface = LastOnlineTextView.typefaceFor(2)
                textView.setSingleLine(true)
                textView.gravity = Gravity.END
                textView.setTextColor(ContextCompat.getColor(context, R.color.profile_bar_color))
                // getDimension already returns pixels, so COMPLEX_UNIT_PX keeps the size from
                // being scaled a second time.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CysavikApp.getInstance().resources.getDimension(R.dimen.last_online_size))
                return textView
            }
        }
    }

    /**
     * The listener goes on the avatar only and replaces any previous one.
     */
    fun setOAvatarClickListener(onClickListener: View.OnClickListener) {
        avatarView.setOnClickListener(onClickListener)
    }

    fun getLastOnlineSwitcher(): TextSwitcher {
        return lastOnlineSwitcher
    }

    fun getQrCodeButton(): QRCodeButton {
        return qrCodeButton
    }

    fun getAvatarView(): View {
        return avatarView
    }
}
