/*
 * A vertical bar that switches between a blocked layout and an unblocked layout; the unblocked
 * layout has an add-user button, two alternative hint views and a learn-more toggle.
 * setBlacklisted sets the whole visible state and records it in blacklisted. The learnMore click
 * listener only swaps between the two hints and its own label, and it tracks which hint is showing
 * through learnMore's selected flag. The LayoutTransition set in init animates these visibility
 * changes.
 */
package com.cysavik.ui.view.chat

import android.animation.LayoutTransition
import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.cysavik.cnsn.R

class BarNewContact @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    @JvmField
    var blacklisted: Boolean = false
    private val hint1: TextView
    private val hint2: View
    private val changeBlacklisted: TextView
    private var addUser: View
    private val learnMore: TextView

    init {
        View.inflate(context, R.layout.bar_add_blacklist, this)

        orientation = VERTICAL
        layoutTransition = LayoutTransition()
        setBackgroundColor(ContextCompat.getColor(context, R.color.ban_bar))

        // The `!!` calls make construction fail at once if bar_add_blacklist lacks any of these
        // ids.
        hint1 = findViewById<TextView>(R.id.hint1)!!
        hint2 = findViewById<View>(R.id.hint2)!!
        changeBlacklisted = findViewById<TextView>(R.id.change_blacklisted)!!
        addUser = findViewById<View>(R.id.add_user)!!
        learnMore = findViewById<TextView>(R.id.lean_more)!!
        learnMore.setOnClickListener {
            // Unselected means hint1 is showing. The first tap shows hint2 with the collapse
            // label, the next tap restores hint1 with the first label, and the flag is flipped
            // after each swap.
            if (learnMore.isSelected) {
                hint1.visibility = VISIBLE
                hint2.visibility = GONE
                learnMore.text = context.getString(R.string.privacy_settings_update_prd_add_user_dialog_screen_button1)
            } else {
                hint1.visibility = GONE
                hint2.visibility = VISIBLE
                learnMore.text = context.getString(R.string.privacy_settings_update_prd_tap_min_button)
            }
            learnMore.isSelected = !learnMore.isSelected

        }
    }

    /**
     * The false branch collapses the hint back to hint1 and resets learnMore's selected state
     * and label.
     */
    fun setBlacklisted(isBlacklisted: Boolean) {
        // The blocked state hides addUser, learnMore and hint2 and leaves only hint1, showing the
        // unblock title; learnMore's selected flag is left as it was.
        if (isBlacklisted) {
            blacklisted = true
            changeBlacklisted.setBackgroundResource(R.drawable.selector_shape_blue)
            changeBlacklisted.text = resources.getText(R.string.unblacklisted)
            addUser.visibility = GONE
            hint1.visibility = VISIBLE
            hint1.text = context.getString(R.string.privacy_settings_update_prd_unblock_module_title)
            learnMore.visibility = GONE
            hint2.visibility = GONE
        } else {
            blacklisted = false
            changeBlacklisted.setBackgroundResource(R.drawable.selector_shape_red)
            changeBlacklisted.text = resources.getText(R.string.blacklisted)
            addUser.visibility = VISIBLE
            learnMore.visibility = VISIBLE
            learnMore.isSelected = false
            learnMore.text = context.getString(R.string.privacy_settings_update_prd_add_user_dialog_screen_button1)
            hint1.visibility = VISIBLE
            hint2.visibility = GONE
            hint1.text = context.getString(R.string.privacy_settings_update_prd_add_user_screen_title)
        }
    }
}
