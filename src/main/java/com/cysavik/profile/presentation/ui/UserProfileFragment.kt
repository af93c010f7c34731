/*
 * Shows another user's profile. onCreate builds the user from the fragment arguments, either a
 * passed User or a cache lookup by id, and onCreateView wires the header, avatar, online-status
 * observer and the chat and call buttons around that user. Once the view exists, the injected
 * ProfilePresenter is attached and asked to load the user's wall. It reports back through
 * onPostsReset and the error callbacks, which switch between the empty state, the access-denied
 * view and a snackbar. The presenter is attached in onViewCreated and finished in onDestroyView,
 * so each view lifetime gets one attach and one finish.
 */
package com.cysavik.profile.presentation.ui

import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TextView
import com.nostra13.universalimageloader.core.ImageLoader
import com.cysavik.app.CysavikApp
import com.cysavik.cnsn.R
import com.cysavik.cache.CacheDatabase2
import com.cysavik.database2.User
import com.cysavik.database2.WallPost
import com.cysavik.exception.FatalException
import com.cysavik.profile.presentation.ProfilePresenter
import com.cysavik.profile.presentation.ui.views.UserBar
import com.cysavik.profile.presentation.ui.views.WallPostsView
import com.cysavik.profile.usecase.LoadWallAction
import com.cysavik.profile.viewmodel.OnlineStatusViewModel
import com.cysavik.profile.viewmodel.OnlineStatusViewModelFactory
import com.cysavik.ui.MessageHelper
import com.cysavik.ui.activity.BaseAppCompatActivity
import com.cysavik.ui.activity.ProfileActivity
import com.cysavik.util.GoogleAnalyticsTracker
import com.cysavik.util.AppUtils
import com.cysavik.util.LongPairStore
import com.cysavik.util.image.ImageOptions
import com.dalromex.CallUtils
import com.dalromex.consts.Consts
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject

class UserProfileFragment : BaseProfileFragment() {
    @Inject
    lateinit var profilePresenter: ProfilePresenter<WallPostsView>

    /**
     * Comes from either the passed user or the id argument; it is what profileUserId returns and
     * what the wall load and the chat use.
     */
    private var userId = 0L
    /**
     * Time in ms of the last accepted tap on chat, video or audio; 0 means no tap yet, so the
     * first tap always passes.
     */
    private var lastClickTime = 0L
    /**
     * When true, the chat button opens a chat through ProfileActivity; when false, it finishes the
     * host activity with a result instead.
     */
    private var fromChat = false
    /**
     * True when currentUser was read from the cache, in which case the chat path does not write it
     * back.
     */
    private var loadedFromDb = false

    /**
     * Stays false unless the arguments carry its key; it is handed to
     * OnlineStatusViewModelFactory.
     */
    private var forceOnlineStatus = false

    /**
     * Must be set in onCreate; if the fragment has no arguments it stays unset, and onCreateView
     * throws on first access.
     */
    private lateinit var currentUser: User
    private lateinit var accessDeniedView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so that profilePresenter is ready when the
        // arguments block below uses it.
        AndroidSupportInjection.inject(this)
        super.onCreate(savedInstanceState)
        GoogleAnalyticsTracker.sendScreenView("Friend profile")
        arguments?.run {
            fromChat = getBoolean("bddsazfhrujfda")
            if (containsKey("asdvfgok23,df")) {
                forceOnlineStatus = getBoolean("asdvfgok23,df")
            }
            if (containsKey("sdfsfdsdfsdfkj25")) {
                val viewedStoryId = getLong("sdfsfdsdfsdfkj25")
                // The story id goes to the presenter's use case with a no-op consumer, so its
                // result is ignored.
                profilePresenter.setViewedStoryUseCase.subscribe(viewedStoryId, ProfilePresenter.EmptyConsumer.NO_OP)
            }
            // A passed User takes precedence over the id key; only without it is the user read
            // from CacheDatabase2 by id.
            if (containsKey("afagadgadgczb")) {
                currentUser = getParcelable("afagadgadgczb")
                System.out.println("UserProfileFragment " + currentUser.id)
                userId = currentUser.id
                loadedFromDb = false
            } else {
                userId = getLong("jqoievnzmnka")
                currentUser = CacheDatabase2.getCallbacks().userDao.load(userId)
                loadedFromDb = true
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        view.setPadding(0, 0, 0, 0)

        // Bots get the same header as other users, except that the action buttons stay hidden.
        if (currentUser.isBot) {
            headerView.apply {
                titleView.text = context.getString(R.string.welcome_headers_4)
                setSettingsBtnVisible(false)
                setBackBtnVisible(true)
                setActionBtnsVisible(false)
            }
        } else {
            headerView.apply {
                titleView.text = context.getString(R.string.welcome_headers_4)
                setSettingsBtnVisible(false)
                setBackBtnVisible(true)
                setActionBtnsVisible(true)
            }
        }

        headerView.setOnBackClickListener {
            activity?.onBackPressed()
        }

        // Kept as a field because onHttpError shows it later.
        accessDeniedView = view.findViewById<View>(R.id.access_denied)

        userBar.setUser(currentUser)
        // Opens AvatarDetailActivity for a result, with the current user in the extras under the
        // same key that onCreate reads.
        userBar.setOAvatarClickListener {
            val baseActivity = activity as BaseAppCompatActivity
            val user: User? = currentUser
            if (user == null) {
                CysavikApp.reportNonFatal(FatalException("AvatarDetailActivity User is NULLL!"))
                return@setOAvatarClickListener
            }
            val bundle = Bundle()
            bundle.putParcelable("afagadgadgczb", user)
            val intent = Intent(baseActivity, AvatarDetailActivity::class.java)
            intent.putExtras(bundle)
            baseActivity.startActivityForResult(intent, 300)
        }

        // forceOnlineStatus from the arguments goes to the view model; status.isOnline reports the
        // user's own online flag.
        val factory = OnlineStatusViewModelFactory(currentUser, forceOnlineStatus)
        // ViewModelProviders keeps one view model per fragment, so the factory's user and flag
        // only take effect when the view model is first created.
        val viewModel = ViewModelProviders.of(this, factory).get(OnlineStatusViewModel::class.java)
        // Observing with viewLifecycleOwner ties the observer to this view, so each onCreateView
        // adds a fresh observer that is dropped with the view.
        viewModel.status.observe(viewLifecycleOwner, android.arch.lifecycle.Observer { status ->
            if (status != null) {
                userBar.apply {
                    currentUser = status.user

                    if (!status.isOnline) {
                        // Requires an entry for the user id in LongPairStore, because !! throws if
                        // there is none. For example, a stored 1,000,000 ms and a current
                        // 1,700,000 ms give 700,000, which meets the 600,000 ms threshold, so the
                        // line is hidden and the observer returns early.
                        val timeFromLastFetch = System.currentTimeMillis() - LongPairStore.getInstance().get(currentUser.id)!!
                        if (timeFromLastFetch >= 10 * 60 * 1_000) { // 10 minutes
                            getLastOnlineSwitcher().visibility = GONE
                            userBar.setUser(status.user)
                            return@Observer
                        }
                    }
                    // debug messages are built but not written anywhere
                    UserBar::class.java.simpleName
                    "updateUserStatus isForce = " + status.isOnline
                    UserBar::class.java.simpleName
                    "updateUserStatus user online = " + currentUser.online + " last = " + currentUser.last_online

                    val onlineStatusText: String
                    // Tutors always show the plain online string; other users get the text built
                    // by AppUtils.
                    onlineStatusText = if (currentUser.isTutor) {
                        CysavikApp.getInstance().applicationContext.resources
                                .getString(R.string.online)
                    } else {
                        AppUtils.getOnlineStatusText(currentUser)
                    }
                    // An online status hides the last-online line rather than showing text.
                    if (!status.isOnline) {
                        getLastOnlineSwitcher().visibility = VISIBLE
                        val currentView = getLastOnlineSwitcher().currentView as TextView
                        // The text is set only when it differs, so repeated emissions with the
                        // same status leave the view untouched.
                        if (currentView.text.toString() != onlineStatusText) {
                            getLastOnlineSwitcher().setText(onlineStatusText)
                        }
                    } else {
                        getLastOnlineSwitcher().visibility = GONE
                    }

                    userBar.setUser(status.user)
                }
            }
        })

        headerView.setOnChatClickListener {
            // A 500 ms debounce shared by the chat, video and audio buttons. Taps at 1,000 and
            // 1,400 ms: the second is ignored because 400 is not over 500. A tap at 1,600 ms
            // passes and becomes the new reference time.
            if (lastClickTime == 0L || System.currentTimeMillis() - lastClickTime > 500L) {
                lastClickTime = System.currentTimeMillis()
                activity?.let { hostActivity ->
                    if (fromChat) {
                        // A user taken from the arguments is written to the cache before the chat
                        // opens; a user loaded from the cache is already stored.
                        if (!loadedFromDb) {
                            CacheDatabase2.getCallbacks().userDao.insertOrReplace(currentUser)
                        }
                        // The cast to ProfileActivity and the chat call share this try, so another
                        // host activity or a failing call ends in a non-fatal report and a toast.
                        try {
                            (activity as ProfileActivity).apply {
                                openOrCreateTwosomeChat(this@UserProfileFragment.userId, "", false, true, null)
                            }
                        } catch (e: Exception) {
                            CysavikApp.reportNonFatal(e)
                            MessageHelper.showStringToastDefault(R.string.something_wrong)
                        }
                    } else {
                        hostActivity.apply {
                            setResult(340)
                            finish()
                        }
                    }
                }
                // Sent for every accepted tap, whichever branch ran.
                GoogleAnalyticsTracker.sendEvent("Friend profile",
                        "Communication button",
                        "Message")
            }
        }

        headerView.setOnVideoCallClickListener {
            if (lastClickTime == 0L || System.currentTimeMillis() - lastClickTime > 500L) {
                lastClickTime = System.currentTimeMillis()
                // The host activity must be a BaseAppCompatActivity, or the cast throws.
                CallUtils.outgoingCall(currentUser, activity as BaseAppCompatActivity, Consts.ConferenceType.CONFERENCE_TYPE_VIDEO)
                GoogleAnalyticsTracker.sendEvent("Friend profile",
                        "Communication button",
                        "Video call")
            }
        }

        headerView.setOnAudioCallClickListener {
            if (lastClickTime == 0L || System.currentTimeMillis() - lastClickTime > 500L) {
                lastClickTime = System.currentTimeMillis()
                CallUtils.outgoingCall(currentUser, activity as BaseAppCompatActivity, Consts.ConferenceType.CONFERENCE_TYPE_AUDIO)
                GoogleAnalyticsTracker.sendEvent("Friend profile",
                        "Communication button",
                        "Audio call")
            }
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // attachView must come first because the wall params read mvpViewNotNull.
        profilePresenter.attachView(this)
        profilePresenter.getWallPostsUseCase.subscribeWithError(LoadWallAction.WallParams(userId, profilePresenter.mvpViewNotNull),
                ProfilePresenter.WallPostsLoadConsumer(profilePresenter),
                ProfilePresenter.LoadErrorConsumer(profilePresenter))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with attachView in onViewCreated.
        profilePresenter.onFinish()
    }

    override fun onPostsReset(wallPosts: List<WallPost>) {
        // Only the first post's type is reported, with value 1.
        if (wallPosts.isEmpty()) {
            showEmptyState(true)
        } else {
            showEmptyState(false)
            GoogleAnalyticsTracker.sendEvent("Friend profile",
                    "Profile item shown",
                    wallPosts[0].simpleType,
                    1L)
        }
    }

    /**
     * Shows or hides the stub image and the stub text together.
     */
    fun showEmptyState(show: Boolean) {
        if (show) {
            stubView.apply {
                visibility = VISIBLE
                setImageResource(R.drawable.background_another_profile)
            }
            stubTextView.apply {
                visibility = VISIBLE
                setText(this@UserProfileFragment.context?.getString(R.string.new_personal_profile_empty_profile_text))
            }
        } else {
            stubView.visibility = GONE
            stubTextView.visibility = GONE
        }
    }

    override fun onHttpError(error: Int) {
        // 403 is HTTP Forbidden. The wall is cleared, an image resource is loaded into the stub
        // view, the access-denied view is shown and the empty-profile text is hidden.
        if (error == 403) {
            GoogleAnalyticsTracker.sendScreenView("Friend profile blocked")
            //show access denied
            showPosts(ArrayList(), true)
            ImageLoader.getInstance().displayImage("drawable://2131230857",
                    stubView,
                    ImageOptions.getInstance().stickerOptions)
            accessDeniedView.visibility = VISIBLE
            stubTextView.visibility = GONE
        } else {
            // Any other code gets the generic network-failure snackbar.
            MessageHelper.showSnackbarDefault(view, R.string.error_network_fail)
        }
    }

    /**
     * Timeouts show the same message as non-403 HTTP errors.
     */
    override fun onTimeout() {
        MessageHelper.showSnackbarDefault(view, R.string.error_network_fail)
    }

    override fun onNetworkError() {
        MessageHelper.showSnackbarDefault(view, R.string.error_network_fail)
    }

    /**
     * Unlike the network cases, a general failure shows the something-wrong message.
     */
    override fun onFail() {
        MessageHelper.showSnackbarDefault(view, R.string.something_wrong)
    }

    override val profileUserId: Long
        get() = userId

    /**
     * Always false in this fragment.
     */
    override val isOwnProfile: Boolean
        get() = false

    /**
     * Updates only the user bar; currentUser and userId are not changed.
     */
    fun updateUser(user: User) {
        // debug message is built but not written anywhere
        "update user. Status is " + user.about
        userBar.setUser(user)
    }
}
