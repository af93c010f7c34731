/*
 * Lets the user choose who may see their profile from four checkbox options and saves the choice
 * through UpdatePrivacyUseCase. On view creation the saved mode and user id list are read from
 * TinyDbWrap and drawn by updateSelection. The two open options send an update at once; the two
 * list-based options open ShareFragment to pick users, and updatePrivacy takes the picked
 * chatters. Only a successful update changes selectedMode and storage; a failure redraws from the
 * last saved mode.
 */
package com.cysavik.profile.presentation.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.cysavik.ar.share.ShareFragment
import com.cysavik.cnsn.R
import com.cysavik.domain_layer.chatter.Chatter
import com.cysavik.pref.TinyDbWrap
import com.cysavik.profile.usecase.UpdatePrivacyUseCase
import com.cysavik.ui.MessageHelper
import com.cysavik.ui.activity.CreateNewChatActivity
import com.cysavik.util.GoogleAnalyticsTracker
import dagger.android.support.AndroidSupportInjection
import java.io.Serializable
import javax.inject.Inject

class ProfilePrivacySettingsFragment : Fragment(), View.OnClickListener {

    /**
     * Privacy modes; each mode string is the value stored and read back at start.
     */
    enum class MODE(val mode: String) {
        ALL("all"),
        CONTACTS("contacts"),
        EXCEPT("except"),
        ONLY("only");

        companion object
    }

    @Inject
    lateinit var updateProfilePrivacyUseCase: UpdatePrivacyUseCase

    private lateinit var checkEveryone: CheckBox
    private lateinit var checkAllCysavik: CheckBox
    lateinit var checkMyCysavik: CheckBox
    lateinit var checkOnlyFollowing: CheckBox
    lateinit var myCysavikExpect: TextView
    lateinit var selectedFollowers: TextView
    /**
     * Last mode confirmed by a successful update or restored from storage, not the option just
     * tapped.
     */
    private lateinit var selectedMode: MODE
    /**
     * User ids for the EXCEPT or ONLY list, restored from storage and replaced on each successful
     * update.
     */
    private val selectedUserIds = mutableListOf<Long>()

    /**
     * Set on click to tell which list-based option opened the share screen: true for
     * only_following, false for my_cysavik.
     */
    var onlyFollowingSelected: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so the use case is set before any other lifecycle
        // step.
        AndroidSupportInjection.inject(this)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_profile_privacy_settings, container, false)

        view.findViewById<View>(R.id.back).setOnClickListener(BackClickListener(this))

        val title = view.findViewById<View>(R.id.title) as TextView
        title.text = resources.getString(R.string.privacy_settings_update_prd_privacy_settings_screen_title)

        checkEveryone = view.findViewById<CheckBox>(R.id.everyone)
        checkAllCysavik = view.findViewById<CheckBox>(R.id.all_cysavik)
        checkMyCysavik = view.findViewById<CheckBox>(R.id.my_cysavik)
        checkOnlyFollowing = view.findViewById<CheckBox>(R.id.only_following)
        myCysavikExpect = view.findViewById<TextView>(R.id.expected_users_count)
        selectedFollowers = view.findViewById<TextView>(R.id.follow_users_count)

        view.findViewById<View>(R.id.check_everyone).setOnClickListener(this)
        view.findViewById<View>(R.id.check_all_cysavik).setOnClickListener(this)
        view.findViewById<View>(R.id.check_my_cysavik).setOnClickListener(this)
        view.findViewById<View>(R.id.check_only_following).setOnClickListener(this)

        // Nothing saved yields ALL through the "all" default; any unrecognised stored string falls
        // to ONLY.
        selectedMode = when (TinyDbWrap.TinyDbHolder.getInstance().getString("sdflisdsd[PSADLSDSD48", "all")) {
            "all" -> MODE.ALL
            "contacts" -> MODE.CONTACTS
            "except" -> MODE.EXCEPT
            else -> MODE.ONLY
        }

        // A null list leaves the in-memory ids untouched; otherwise they are replaced by a copy of
        // the stored ones.
        TinyDbWrap.TinyDbHolder.getInstance().getLongList(";;posdfas[fowvw]dp,[g49")?.let {
            selectedUserIds.clear()
            selectedUserIds.addAll(ArrayList(it))
        }


        updateSelection()

        return view
    }

    override fun onDestroy() {
        super.onDestroy()

        updateProfilePrivacyUseCase.dispose()
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The box is checked at once, before the server answers; a failed update reverts it
            // through updateSelection in the error handler.
            R.id.check_everyone -> {
                clearSelection()
                checkEveryone.isChecked = true

                updatePrivacy(MODE.ALL, null)
            }
            R.id.check_all_cysavik -> {
                clearSelection()
                checkAllCysavik.isChecked = true

                updatePrivacy(MODE.CONTACTS, null)
            }
            // The checkboxes stay as they are here; only the share screen is opened, with
            // isMyCysavikModal true.
            R.id.check_my_cysavik -> {
                onlyFollowingSelected = false

                openShareScreen(true)
            }
            R.id.check_only_following -> {
                onlyFollowingSelected = true

                openShareScreen(false)
            }
        }
    }

    /**
     * Unchecks all four options and blanks both counters, so the caller can then check exactly
     * one.
     */
    fun clearSelection() {
        checkEveryone.isChecked = false
        checkAllCysavik.isChecked = false
        checkMyCysavik.isChecked = false
        checkOnlyFollowing.isChecked = false

        myCysavikExpect.text = ""
        selectedFollowers.text = ""
    }

    /**
     * Rebuilds the checkboxes from selectedMode and selectedUserIds; for example EXCEPT with 3
     * stored ids checks my_cysavik and fills its counter with 3 while the other counter stays
     * blank.
     */
    private fun updateSelection() {
        clearSelection()

        when (selectedMode) {
            ProfilePrivacySettingsFragment.MODE.ALL -> {
                checkEveryone.isChecked = true
            }
            ProfilePrivacySettingsFragment.MODE.CONTACTS -> {
                checkAllCysavik.isChecked = true
            }
            ProfilePrivacySettingsFragment.MODE.EXCEPT -> {
                checkMyCysavik.isChecked = true
                myCysavikExpect.text = getString(R.string.privacy_settings_update_prd_privacy_settings_andr_users_counter, selectedUserIds.size)
            }
            ProfilePrivacySettingsFragment.MODE.ONLY -> {
                checkOnlyFollowing.isChecked = true
                selectedFollowers.text = getString(R.string.privacy_settings_update_prd_privacy_settings_andr_users_counter, selectedUserIds.size)
            }
        }
    }

    /**
     * Builds the arguments for ShareFragment; isMyCysavikModal chooses the screen title, the
     * button3 text for my_cysavik and the button4 text for only_following.
     */
    private fun openShareScreen(isMyCysavikModal: Boolean) {
        val args = Bundle()
        args.putInt("adfadgadgazv", 4)
        args.putSerializable("sdfsfdsdfadk89a8duf", CreateNewChatActivity.OpenFrom.SETTINGS)
        args.putBoolean("asdfgdfgl;oiuytre26", isMyCysavikModal)
        args.putString("fasdhfadsfhiasdf18", if (isMyCysavikModal) getString(R.string.privacy_settings_update_prd_privacy_settings_button3) else getString(R.string.privacy_settings_update_prd_privacy_settings_button4))

        // Pass the previously chosen users only when reopening the list for the mode already in effect
        if (isMyCysavikModal && selectedMode == MODE.EXCEPT || !isMyCysavikModal && selectedMode == MODE.ONLY) {
            // An empty id list is left out of the arguments rather than passed as empty.
            if (selectedUserIds.isNotEmpty()) {
                args.putSerializable("olmnjfuwysfb", selectedUserIds as Serializable)
            }
        }

        // Replacing root_layout and adding to the back stack lets back navigation return to this
        // screen; fragmentManager!! throws if the fragment is detached.
        val fragment = ShareFragment.instantiate(activity, ShareFragment::class.java.name, args)
        fragmentManager!!
                .beginTransaction()
                .setCustomAnimations(R.anim.fade_in_short, 0)
                .replace(R.id.root_layout, fragment)
                .addToBackStack(ShareFragment::class.java.simpleName)
                .commit()
    }

    /**
     * Sends the new mode and chatter list; null chatters, as from the ALL and CONTACTS clicks,
     * ends with an empty stored id list.
     */
    fun updatePrivacy(mode: MODE, chatters: List<Chatter>?) {
        updateProfilePrivacyUseCase.subscribeWithError(UpdatePrivacyUseCase.PrivacyParams(mode, chatters),
                io.reactivex.functions.Consumer<Any?> {
                    selectedMode = mode

                    TinyDbWrap.TinyDbHolder.getInstance().putString("sdflisdsd[PSADLSDSD48", selectedMode.mode)

                    selectedUserIds.clear()
                    // Keeps the other user's id of each chatter; for example two chatters give two
                    // ids, saved just below.
                    chatters?.map { chatter -> chatter.otherUserThrowNonFatalCrash.id }?.let {
                        selectedUserIds.addAll(it)
                    }

                    TinyDbWrap.TinyDbHolder.getInstance().putLongList(";;posdfas[fowvw]dp,[g49", selectedUserIds)

                    var labelName: String = ""
                    when (selectedMode) {
                        MODE.ALL -> labelName = "Everyone"
                        MODE.CONTACTS -> labelName = "All my Examplechat contacts"
                        MODE.EXCEPT -> labelName = "My contacts except"
                        MODE.ONLY -> labelName = "My following contacts"
                    }

                    GoogleAnalyticsTracker.sendEvent("Global settings",
                            "Profile privacy settings changed",
                            labelName)
                },
                io.reactivex.functions.Consumer<Throwable> {
                    it.printStackTrace()
                    // updateSelection calls getString, which needs the fragment attached, so the
                    // redraw and message are skipped once it has left.
                    if (isAdded) {
                        updateSelection()
                        MessageHelper.showNoConnectionError()
                    }
                })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
