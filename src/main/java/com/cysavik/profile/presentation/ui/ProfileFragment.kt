/*
 * Shows the signed-in user's own profile as a navigation tab. It combines a pager of wall posts, a
 * tab strip, a settings button and a user bar that opens profile editing. The injected
 * MyProfilePresenter is attached in onCreateView, loads posts in onViewCreated and is finished in
 * onDestroyView. Content picked through AddContentDelegate comes back in onActivityResult and is
 * uploaded by presenter use cases. Finished posts reach onContentUploaded, which inserts them at
 * the front of both adapters. Tab selection drives page select and deselect and a one-time hint
 * popup, and every start after a stop re-checks the shown posts for updates.
 */
package com.cysavik.profile.presentation.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import com.cysavik.app.CysavikApp
import com.cysavik.cnsn.R
import com.cysavik.database2.ChatARObject
import com.cysavik.database2.WallPost
import com.cysavik.exception.FatalException
import com.cysavik.model.chat.CurrentUser
import com.cysavik.pref.TinyDbWrap
import com.cysavik.profile.presentation.AddContentDelegate
import com.cysavik.profile.presentation.ProfilePresenter
import com.cysavik.profile.presentation.MyProfilePresenter
import com.cysavik.profile.presentation.ui.views.WallPostActionsView
import com.cysavik.profile.usecase.ShareUseCase
import com.cysavik.ui.MessageHelper
import com.cysavik.ui.NavigationTabCallback
import com.cysavik.ui.activity.ActivityHost
import com.cysavik.ui.activity.BaseAppCompatActivity
import com.cysavik.ui.activity.GeneralSettingsActivity
import com.cysavik.ui.activity.NavigationActivity
import com.cysavik.ui.view.AnimatedPopupWindow
import com.cysavik.util.GoogleAnalyticsTracker
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject

/**
 * The base fragment reads profileUserId and isOwnProfile, and here they always give the current
 * user's id and true.
 */
class ProfileFragment : BaseProfileFragment(), WallPostActionsView, NavigationTabCallback {

    @Inject
    lateinit var myProfilePresenter: MyProfilePresenter

    /**
     * Set by onSelected and onUnselected and exposed through isSelected.
     */
    private var selected = false
    /**
     * Stays false until the first onStop, so onStart skips the update check on the first start and
     * runs it on every later start.
     */
    private var wasStopped = false

    /**
     * Holds the add-content popups and parses the picker results they launch, so the same instance
     * must receive onActivityResult.
     */
    private val popupHelper = AddContentDelegate()

    override val profileUserId: Long
        get() = CurrentUser.getCurrentUserId()

    override val isOwnProfile: Boolean
        get() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes first because myProfilePresenter is lateinit and would throw if any
        // later lifecycle code read it unset.
        AndroidSupportInjection.inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)

        // Attached here, before loadPosts runs in onViewCreated, so the presenter has a view when
        // results arrive.
        myProfilePresenter.attachView(this)

        headerView.apply {
            setSettingsBtnVisible(true)
            setBackBtnVisible(false)
            setActionBtnsVisible(false)
        }
        headerView.setOnSettingsClickListener {
            GeneralSettingsActivity.start(activity)
        }
        userBar.setOnClickListener {
            activity?.let {
                ProfileChangingActivity.launch(it)
            }
        }

        CurrentUser.getCurrentUser()?.let {
            userBar.setUser(it)
        }

        // Whenever a second page exists, the pager opens on page 1 instead of page 0. For example,
        // with count 3 and current 0 it moves to 1, and with count 1 it stays at 0.
        if (pagerAdapter.count > 1 && viewPager.currentItem == 0) {
            viewPager.currentItem = 1
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        myProfilePresenter.loadPosts()
    }

    override fun onStart() {
        super.onStart()
        if (wasStopped) {
            val posts: List<WallPost> = pagerAdapter.posts
            // Re-checks the already shown posts for updates after returning to the screen
            if (posts.isNotEmpty()) {
                val postsIds = posts.mapTo(ArrayList(posts.size)) { it.id }
                // Results go to UpdateCheckConsumer on the presenter, and errors are only printed.
                myProfilePresenter.checkProfileUpdatesUseCase.subscribeWithError(
                        postsIds,
                        MyProfilePresenter.UpdateCheckConsumer(myProfilePresenter),
                        MyProfilePresenter.ErrorLoggingConsumer.errorPrinter
                )
            }
        }
        // The same page-1 rule as in onCreateView, applied again on every start.
        if (pagerAdapter.count > 1 && viewPager.currentItem == 0) {
            viewPager.currentItem = 1
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on the app's main handler one second after each resume. If no current user is set,
        // the bar keeps what it showed before.
        CysavikApp.getInstance().mainHandler.postDelayed({
            CurrentUser.getCurrentUser()?.let {
                userBar.setUser(it)
            }
        }, 1000)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        wasStopped = true
        // Closes the QR dialog so it does not stay open across a stop.
        userBar.getQrCodeButton().qrCodeDialog.dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Ends the presenter's use of this view; the next onCreateView attaches it again.
        myProfilePresenter.onFinish()
    }

    companion object {
        /**
         * Callable from Java as ProfileFragment.reset() and has no effect.
         */
        @JvmStatic
        fun reset() {
        }
    }

    override fun onContentUploaded(wallPost: WallPost) {
        val adapter = pagerAdapter
        try {
            // The posts list may be read-only, and then add throws. The error is reported, and the
            // list is replaced by a new mutable copy of the earlier contents, with the new post
            // added at the front.
            adapter.posts.add(0, wallPost)
        } catch (e: UnsupportedOperationException) {
            CysavikApp.reportRuntimeError(FatalException("ProfilePagerAdapter ${adapter.posts} size ${adapter.posts.size}"))
            adapter.posts = ArrayList(adapter.posts)
            adapter.posts.add(0, wallPost)
        }

        // Builds the page for position 0 with the adapter's editable flag. The notify call then
        // makes the pager re-read its pages.
        adapter.createPage(0, wallPost, adapter.editable)
        adapter.notifyDataSetChanged()

        val tabAdapter = editorProfileTabsAdapter
        // With a placeholder at index 0, the new post goes right after it: [placeholder, A]
        // becomes [placeholder, new, A]. Without one, the post becomes index 0.
        if (tabAdapter.isPlaceholder()) {
            tabAdapter.posts.add(1, wallPost)
            tabAdapter.notifyItemInserted(1)
        } else {
            tabAdapter.posts.add(0, wallPost)
            tabAdapter.notifyItemInserted(0)
        }
        // Uses a Handler on the calling thread's looper and moves the pager to item 1 after 200
        // ms.
        Handler().postDelayed({
            viewPager.currentItem = 1
        }, 200)
        // The list is now non-empty, so this hides the empty-profile stub.
        onPostsReset(pagerAdapter.posts)
    }

    override fun showMaxItemsMessage() {
        val view = view
        // The view is null once it has been destroyed, and then no snackbar is shown.
        if (view != null) {
            MessageHelper.showSnackbarDefault(view, R.string.new_personal_profile_user_pp_max_items_popup_text)
        }
    }

    override fun onSelected(activity: NavigationActivity?) {
        selected = true
        GoogleAnalyticsTracker.sendScreenView("User profile main")
        // getPageView can return null for a page that has not been built, and then nothing is
        // selected.
        val pageView = pagerAdapter.getPageView(viewPager.currentItem)
        if (pageView != null) {
            pageView.select()
        }
        // The first-create hint is shown only once
        if (!TinyDbWrap.getInstance().getBoolean("sdfiop'[p,ocpvpeomf50", false)) {
            // The 500 ms delay lets the tab settle, and isAdded stops the popup from being built
            // once the fragment is detached.
            Handler().postDelayed({
                if (isAdded) {
                    val delegate = popupHelper
                    val hostActivity = this@ProfileFragment.activity as AppCompatActivity
                    val firstCreatePopup = delegate.optionsPopup
                    // The hint is only built when neither the hint popup nor the create-content
                    // popup is already showing.
                    if (firstCreatePopup == null || !firstCreatePopup.isShowing) {
                        val addContentPopup = delegate.createContentPopup
                        if (addContentPopup == null || !addContentPopup.isShowing) {
                            val popupView = LayoutInflater.from(hostActivity)
                                    .inflate(R.layout.popup_first_create_content, null)
                            // The host activity must implement ActivityHost, or this cast throws.
                            delegate.optionsPopup = AnimatedPopupWindow(popupView, hostActivity as ActivityHost)
                            popupView.setOnClickListener { delegate.optionsPopup?.dismiss() }
                            delegate.optionsPopup?.isOutsideTouchable = true
                            delegate.optionsPopup?.setShowAnimation()
                            delegate.optionsPopup?.setHideAnimation()
                            popupView.findViewById<View>(R.id.open_ar_editor)
                                    .setOnClickListener { AddContentDelegate.openCamera(delegate, hostActivity) }
                            popupView.findViewById<View>(R.id.open_gallery)
                                    .setOnClickListener { AddContentDelegate.openGallery(hostActivity) }
                            delegate.optionsPopup?.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                            delegate.optionsPopup?.inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
                            popupView.findViewById<View>(R.id.cancel)
                                    .setOnClickListener { delegate.optionsPopup?.dismiss() }
                            delegate.optionsPopup?.showAtLocation(
                                    (hostActivity as Activity).window.decorView, Gravity.BOTTOM, 0, 0)
                            // The flag is written only after the popup is shown. If it was skipped
                            // because another popup was up, the hint is tried again on the next
                            // selection.
                            TinyDbWrap.getInstance().putBoolean("sdfiop'[p,ocpvpeomf50", true)
                        }
                    }
                }
            }, 500)
        }
    }

    override fun onUnselected(navigationActivity: NavigationActivity) {
        selected = false
        val pageView = pagerAdapter.getPageView(viewPager.currentItem)
        if (pageView != null) {
            pageView.deselect()
        }
    }

    fun isSelected() = selected

    override fun onCustomResume(navigationActivity: NavigationActivity) {
    }

    override fun onCustomPause(navigationActivity: NavigationActivity) {
    }

    /**
     * true shows the stub image and the entry-button text, and false hides both.
     */
    override fun setRefreshing(refreshing: Boolean) {
        if (refreshing) {
            stubView.visibility = View.VISIBLE
            stubView.setImageResource(R.drawable.background_profile)
            stubTextView.apply {
                visibility = View.VISIBLE
                text = this@ProfileFragment.context?.getString(R.string.new_personal_profile_entry_pp_button)
            }
        } else {
            stubView.visibility = View.GONE
            stubTextView.visibility = View.GONE
        }
    }

    override fun onPostsReset(wallPosts: List<WallPost>) {
        // An empty wall shows the stub, and any post hides it.
        if (wallPosts.isEmpty()) {
            setRefreshing(true)
        } else {
            setRefreshing(false)
        }
    }

    fun openGallery() {
        // Uses request code 115. The popup opens only when the check returns true; otherwise this
        // call does nothing more.
        if ((activity as BaseAppCompatActivity)
                        .checkAndRequestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 115)) {
            val activity = activity as AppCompatActivity
            popupHelper.showContentPopup(activity, Runnable {
                // Switches to page 1 only when the tabs adapter holds more than one item.
                if (editorProfileTabsAdapter.itemCount > 1) {
                    viewPager.setCurrentItem(1, true)
                }
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is handed to popupHelper, which uses requestCode and resultCode to decide
        // which listener method, if any, to call.
        popupHelper.onActivityResult(object : AddContentDelegate.ContentSelectionListener {
            override fun onImageSelected(uri: Uri) {
                val presenter = myProfilePresenter
                // Loading is shown before the upload starts. Images and videos use different
                // success and error consumer pairs.
                presenter.mvpViewNotNull.setLoading(true)
                presenter.profileUploadContentUseCase.subscribeWithError(
                        ShareUseCase.ShareParams(WallPost.TYPES.IMAGE, uri, true),
                        MyProfilePresenter.ArPostSuccessConsumer(presenter),
                        MyProfilePresenter.ArPostErrorConsumer(presenter)
                )
            }

            override fun onVideoSelected(uri: Uri) {
                val presenter = myProfilePresenter
                presenter.mvpViewNotNull.setLoading(true)
                presenter.profileUploadContentUseCase.subscribeWithError(
                        ShareUseCase.ShareParams(WallPost.TYPES.VIDEO, uri, true),
                        MyProfilePresenter.ArPostSuccessAltConsumer(presenter),
                        MyProfilePresenter.ArPostErrorAltConsumer(presenter)
                )
            }

            override fun onArObjectSelected(arObject: ChatARObject) {
                // AR objects are posted through the presenter rather than the upload use case.
                myProfilePresenter.postArToWall(arObject)
            }

            override fun onWallPostSelected(wallPost: WallPost) {
                // A post that already exists is inserted directly, without uploading.
                this@ProfileFragment.onContentUploaded(wallPost)
            }
        }, requestCode, resultCode, data, activity)
    }

    fun deletePost(postId: Long) {
        // MainActivity passes the id of a post liked or commented on elsewhere: the wall is loaded
        // again with its new counts. The presenter has no delete use case of its own.
        myProfilePresenter.loadPosts()
    }

    fun scrollToPost(postId: Long) {
        val position = pagerAdapter.getItemPosition(postId)
        // Jumps without animation to whatever position the adapter reports for the id.
        viewPager.setCurrentItem(position, false)
    }

    fun openComments(postId: Long) {
        scrollToPost(postId)
        // The scroll always happens, but comments open only if the post is found in the pager
        // adapter.
        val post = pagerAdapter.findPost(postId)
        if (post != null) {
            CommentsActivity.start(activity as BaseAppCompatActivity, post)
        }
    }

    fun showAddPhotoPopup() {
        val activity = activity as AppCompatActivity
        // Shows the delegate's max-limit popup on the host activity, which must be an
        // AppCompatActivity.
        popupHelper.showMaxLimitPopup(activity)
    }
}
