/*
 * Hosts one screen chosen by the integer required_action extra of the launching intent. Values 0
 * to 7 open the blacklist, information, admin assignment, data usage, feedback, notification
 * settings, chat or profile privacy fragment in root_layout, each pushed on the back stack with
 * its class name as tag. The fragment is created only on first launch; after recreation the
 * fragment manager restores it. Back presses try handleBackPressed, then a registered
 * BackListener, then pop the back stack. As ShareCallback, onShare applies a chosen chatter list
 * to the privacy fragment found by that tag.
 */
package com.cysavik.ui.activity

import android.os.Bundle
import android.support.v4.app.Fragment

import com.telrorix.presentation.post_proc.FinalType
import com.cysavik.ar.share.ShareCallback
import com.cysavik.cnsn.R
import com.cysavik.database2.ChatARObject
import com.cysavik.database2.GeoPoint
import com.cysavik.domain_layer.chatter.Chatter
import com.cysavik.model.chat.BackListener
import com.cysavik.profile.presentation.ui.ProfilePrivacySettingsFragment
import com.cysavik.ui.fragment.DataUsageFragment
import com.cysavik.ui.fragment.InformationFragment
import com.cysavik.ui.fragment.NotificationSettingsFragment
import com.cysavik.ui.fragment.blacklist.BlacklistFragment
import com.cysavik.ui.fragment.chat.AssignAdminFragment
import com.cysavik.ui.fragment.chat.ChatFragment
import com.cysavik.ui.fragment.chat.FeedbackFragment

import dagger.android.AndroidInjection

class MainSettingsActivity : LifecycleActivity(), ShareCallback {

    private var backPressListener: BackListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(layoutInflater.inflate(R.layout.activity_new_call, null))

        // Restored fragments come back through the fragment manager, so adding another one here
        // would stack a duplicate.
        if (savedInstanceState != null) {
            return
        }
        if (intent != null) {
            val bundle = intent.extras
            if (bundle != null) {
                // A missing key defaults to 0, the blacklist, and any value outside 0 to 7 adds no
                // fragment. Cases 0 and 2 replace the container's content, while the others add on
                // top of it.
                when (bundle.getInt("required_action", 0)) {
                    0 -> {
                        val fragment = BlacklistFragment()
                        supportFragmentManager.beginTransaction()
                                .replace(R.id.root_layout, fragment, BlacklistFragment::class.java.name)
                                .addToBackStack(BlacklistFragment::class.java.name)
                                .commit()
                    }
                    1 -> {
                        val fragment = InformationFragment()
                        supportFragmentManager.beginTransaction()
                                .add(R.id.root_layout, fragment, InformationFragment::class.java.name)
                                .addToBackStack(InformationFragment::class.java.name)
                                .commit()
                    }
                    2 -> {
                        val fragment = AssignAdminFragment()
                        // The whole extras bundle, required_action included, becomes the
                        // fragment's arguments; case 6 does the same.
                        fragment.arguments = bundle
                        supportFragmentManager.beginTransaction()
                                .replace(R.id.root_layout, fragment, AssignAdminFragment::class.java.name)
                                .addToBackStack(AssignAdminFragment::class.java.name)
                                .commit()
                    }
                    3 -> {
                        val fragment = DataUsageFragment()
                        supportFragmentManager.beginTransaction()
                                .add(R.id.root_layout, fragment, DataUsageFragment::class.java.name)
                                .addToBackStack(DataUsageFragment::class.java.name)
                                .commit()
                    }
                    4 -> {
                        val fragment = FeedbackFragment()
                        supportFragmentManager.beginTransaction()
                                .add(R.id.root_layout, fragment, FeedbackFragment::class.java.name)
                                .addToBackStack(FeedbackFragment::class.java.name)
                                .commit()
                    }
                    5 -> {
                        val fragment = NotificationSettingsFragment()
                        supportFragmentManager.beginTransaction()
                                .add(R.id.root_layout, fragment, NotificationSettingsFragment::class.java.name)
                                .addToBackStack(NotificationSettingsFragment::class.java.name)
                                .commit()
                    }
                    6 -> {
                        val fragment = ChatFragment()
                        fragment.arguments = bundle
                        supportFragmentManager.beginTransaction()
                                .add(R.id.root_layout, fragment, ChatFragment::class.java.name)
                                .addToBackStack(ChatFragment::class.java.name)
                                .commit()
                    }
                    7 -> {
                        // The tag is the class name, the same tag that onShare looks up.
                        val fragment = Fragment.instantiate(this, ProfilePrivacySettingsFragment::class.java.name)
                        supportFragmentManager.beginTransaction()
                                .add(R.id.root_layout, fragment, fragment.javaClass.name)
                                .addToBackStack(fragment.javaClass.name)
                                .commit()
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Copies required_action into the saved state, using 0 when the extra is absent.
        if (intent.extras != null) {
            outState.putInt("required_action", intent.extras!!.getInt("required_action", 0))
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Looks up the fragment by the tag set in case 5; when that screen is not present the
        // lookup is null and the result goes nowhere else.
        val fragment = supportFragmentManager.findFragmentByTag(NotificationSettingsFragment::class.java.name)
        fragment?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun hideProgress() {}

    override fun setOnBackPressedListener(backListener: BackListener?) {
        this.backPressListener = backListener
    }

    /**
     * Order matters: handleBackPressed wins if it returns true, then a listener set through
     * setOnBackPressedListener runs, and only after both is the back stack popped.
     */
    override fun onBackPressed() {
        if (handleBackPressed()) {
            return
        }
        val listener = backPressListener
        if (listener != null) {
            listener.doBack()
            return
        }
        popBackStack()
    }

    override fun onShare(type: FinalType?, arObject: ChatARObject?, selectedChoosableList: ArrayList<Chatter>, point: GeoPoint?, text: String?):Boolean {
        // Requires the privacy fragment to be attached under its class-name tag, since this cast
        // does not accept null.
        val fragment = supportFragmentManager.findFragmentByTag(ProfilePrivacySettingsFragment::class.java.name) as ProfilePrivacySettingsFragment
        // Back handling runs first; after it, the fragment's selection is cleared and rewritten
        // from the shared list.
        fragment.activity?.onBackPressed()
        fragment.clearSelection()
        // onlyFollowingSelected picks the mode: ONLY shows the count under selectedFollowers and
        // blanks myCysavikExpect, while EXCEPT does the reverse; with 3 chatters the counter
        // string is formatted with 3.
        if (fragment.onlyFollowingSelected) {
            fragment.checkOnlyFollowing.isChecked = true
            fragment.selectedFollowers.text = fragment.getString(R.string.privacy_settings_update_prd_privacy_settings_andr_users_counter, selectedChoosableList.size)
            fragment.myCysavikExpect.text = ""
            fragment.updatePrivacy(ProfilePrivacySettingsFragment.MODE.ONLY, selectedChoosableList)
        } else {
            fragment.checkMyCysavik.isChecked = true
            fragment.myCysavikExpect.text = fragment.getString(R.string.privacy_settings_update_prd_privacy_settings_andr_users_counter, selectedChoosableList.size)
            fragment.selectedFollowers.text = ""
            fragment.updatePrivacy(ProfilePrivacySettingsFragment.MODE.EXCEPT, selectedChoosableList)
        }
        // Always reports false to the caller.
        return false
    }
}
