/*
 * Builds a profile screen that pages through a user's wall posts in a ViewPager, mirrors them in a
 * BannerLayout tab strip, and plays a sticker overlay when a post is liked or unliked.
 * onCreateView inflates the layout, wires the page-change listener, installs an empty
 * WallPostPagerAdapter and builds six ObjectAnimators for the overlay. The presenter then drives
 * the screen through the WallPostsView callbacks, mainly showPosts, which either updates posts in
 * place or rebuilds both the pager adapter and the tab adapter. Subclasses supply the profile user
 * id, own-profile flag and reset hook, and a ProfileFragment also gets a leading add-photo tab.
 */
package com.cysavik.profile.presentation.ui

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.telrorix.presentation.main.tabs.BannerLayout
import com.nostra13.universalimageloader.core.ImageLoader
import com.cysavik.cnsn.R
import com.cysavik.database2.WallPost
import com.cysavik.model.chat.CurrentUser
import com.cysavik.profile.presentation.adapters.ProfileTabAdapter
import com.cysavik.profile.presentation.adapters.WallPostPagerAdapter
import com.cysavik.profile.presentation.ui.post.WallPostView
import com.cysavik.profile.presentation.ui.views.HeaderView
import com.cysavik.profile.presentation.ui.views.UserBar
import com.cysavik.profile.presentation.ui.views.WallPostsView
import com.cysavik.ui.helper.SimpleAnimatorListener
import com.cysavik.ui.view.sticker.InnerStickerView
import com.cysavik.util.GoogleAnalyticsTracker
import com.cysavik.util.AppUtils
import com.cysavik.util.image.ImageOptions
import com.cysavik.util.ids.LikeManager

abstract class BaseProfileFragment : Fragment(), WallPostsView {

    abstract val isOwnProfile: Boolean
    abstract fun onPostsReset(posts: List<WallPost>)
    abstract val profileUserId: Long
    /**
     * Returned by canLike in both pager listeners, so a subclass can turn liking off for every
     * page by overriding it.
     */
    open val isLikeEnabled: Boolean
        get() = true

    companion object {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)
        headerView = view.findViewById(R.id.headerView)
        userBar = view.findViewById(R.id.userBar)
        progress = view.findViewById(R.id.progress)
        stubView = view.findViewById(R.id.stub)
        stubTextView = view.findViewById(R.id.empty_holder)
        viewPager = view.findViewById(R.id.pager)
        // ViewPager treats a limit below 1 as 1, so the pages next to the current one are still
        // kept built.
        viewPager.setOffscreenPageLimit(0);
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Starts at 0 to match the pager's initial page, so only the page that was really left
            // gets deselected.
            private var lastPosition: Int = 0
            override fun onPageSelected(position: Int) {
                pagerAdapter!!.getPageView(position)?.select()
                if (lastPosition != position) {
                    pagerAdapter!!.getPageView(lastPosition)?.deselect()
                    lastPosition = position
                }
                // With the add-photo placeholder at tab 0, page n maps to tab n+1 (page 2 selects
                // tab 3). The tab adapter is only assigned in showPosts, so a page must not be
                // selected before that has run.
                if (editorProfileTabsAdapter!!.isPlaceholder()) {
                    tabs!!.selectItem(position + 1)
                } else {
                    tabs!!.selectItem(position)
                }

                // The event is only sent for other users' profiles, and its value is the 1-based
                // page number.
                if(profileUserId != CurrentUser.getCurrentUserId()) {
                    val item = pagerAdapter!!.getPost(position)
                    GoogleAnalyticsTracker.sendEvent("Friend profile", "Profile item shown", item?.simpleType, (position + 1).toLong())
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        tabs = view.findViewById(R.id.tabs)
        // An empty adapter so the pager has one before data arrives; showPosts replaces it on
        // every rebuild. This listener reports a like event for both checked states.
        pagerAdapter = WallPostPagerAdapter(activity!!, ArrayList<WallPost>(), object : WallPostView.WallPostActionListener {
            override fun onLikeChangedWithImage(checked: Boolean, likeUrl: String) {
                startLikeAnimation(checked, likeUrl)
                if(profileUserId != CurrentUser.getCurrentUserId()) {
                    GoogleAnalyticsTracker.sendEvent("Friend profile", "Like")
                }
            }

            override fun canLike(): Boolean {
                return isLikeEnabled
            }
            override fun onLikeChanged(checked: Boolean) {
                // Fades the tab strip out while the post is liked and back in when it is unliked.
                tabs!!.animate().alpha(if (checked) 0f else 1f)
            }
        }, isOwnProfile)
        viewPager!!.adapter = pagerAdapter
        likeView = view.findViewById(R.id.ui_like_item_view)
        // Keeps the sticker on its final frame while the slower fade-out runs.
        likeView!!.setIsStayOnLastFrame(true)
        likeShadowView = view.findViewById(R.id.ui_like_shadow_item_view2)
        likeBlurView = view.findViewById(R.id.ui_like_shadow_item_view)
        // Fade-ins last 300 ms and fade-outs 700 ms. Each cancel handler calls its end handler, so
        // a cancelled animation still leaves the views in their final visibility.
        fadeInAnimationLike = ObjectAnimator.ofFloat(likeView!!, "alpha", 0f, 1f)
        fadeInAnimationLike!!.duration = 300
        fadeInAnimationLike!!.addListener(object : SimpleAnimatorListener() {
            override fun onAnimationEnd(animation: Animator?) {
                likeView!!.visibility = View.VISIBLE
            }

            override fun onAnimationCancel(animation: Animator?) {
                onAnimationEnd(animation)
            }
        })
        fadeInAnimation = ObjectAnimator.ofFloat(likeBlurView!!, "alpha", 0f, 1f)
        fadeInAnimation!!.duration = 300
        fadeInAnimation!!.addListener(object : SimpleAnimatorListener() {
            override fun onAnimationEnd(animation: Animator?) {
                likeShadowView!!.visibility = View.VISIBLE
                likeBlurView!!.visibility = View.VISIBLE
            }

            override fun onAnimationCancel(animation: Animator?) {
                onAnimationEnd(animation)
            }
        })
        shadowFadeInAnimation = ObjectAnimator.ofFloat(likeShadowView!!, "alpha", 0f, 1f)
        shadowFadeInAnimation!!.duration = 300
        // At the end of this fade-out the sticker view is hidden and released, whether it finished
        // or was cancelled.
        fadeOutAnimationLike = ObjectAnimator.ofFloat(likeView!!, "alpha", 1f, 0f)
        fadeOutAnimationLike!!.duration = 700
        fadeOutAnimationLike!!.addListener(object : SimpleAnimatorListener() {
            override fun onAnimationEnd(animation: Animator?) {
                likeView!!.visibility = View.GONE
                likeView!!.release()
            }

            override fun onAnimationCancel(animation: Animator?) {
                onAnimationEnd(animation)
            }
        })
        // This listener hides both the blur and the shadow view; shadowFadeOutAnimation has no
        // listener and relies on it.
        fadeOutAnimation = ObjectAnimator.ofFloat(likeBlurView!!, "alpha", 1f, 0f)
        fadeOutAnimation!!.duration = 700
        fadeOutAnimation!!.addListener(object : SimpleAnimatorListener() {
            override fun onAnimationEnd(animation: Animator?) {
                likeBlurView!!.clearAnimation()
                likeShadowView!!.clearAnimation()
                likeShadowView!!.visibility = View.GONE
                likeBlurView!!.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator?) {
                onAnimationEnd(animation)
            }
        })
        shadowFadeOutAnimation = ObjectAnimator.ofFloat(likeShadowView!!, "alpha", 1f, 0f)
        shadowFadeOutAnimation!!.duration = 700
        return view
    }

    /**
     * Assigned in onCreateView, so every callback below requires that onCreateView has already
     * run.
     */
    protected lateinit  var headerView: HeaderView
    protected lateinit var userBar: UserBar
    protected lateinit var viewPager: ViewPager
    protected lateinit var progress: View
    protected lateinit var tabs: BannerLayout
    protected lateinit var stubView: ImageView
    protected lateinit var stubTextView: TextView

    /**
     * Replaced by a new adapter on each full rebuild in showPosts; the tab adapter is only created
     * there.
     */
    protected lateinit var pagerAdapter: WallPostPagerAdapter
    protected lateinit var editorProfileTabsAdapter: ProfileTabAdapter


    override fun onDestroy() {
        super.onDestroy()

        // Pauses every page view the adapter has cached and then drops them, so none outlives the
        // fragment.
        for (view in pagerAdapter!!.pageViews) {
            view.onPause()
        }
        pagerAdapter!!.pageViews.clear()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a result whose marker extra equals the expected constant is used; it carries a post
        // id and a new comment count for that post.
        if (data != null && data.getIntExtra("s0d98f0s98df098sd09f0dsdf", 0) == 3546) {
            updatePostCommentsCount(data.getLongExtra("asfdghjkl;fef24", 0), data.getIntExtra("iuvbjn;dsfdfg28", 0))
        }
    }


    /**
     * Errors are only printed; the timeout, network, fail and HTTP callbacks below do nothing.
     */
    override fun showError(throwable: Throwable) {
        throwable.printStackTrace()
    }

    override fun onTimeout() {

    }

    override fun onNetworkError() {

    }

    override fun onFail() {

    }

    override fun onHttpError(code: Int) {

    }

    override fun showPosts(wallPosts: List<WallPost>, actual: Boolean) {
        Log.i("MyProfileFragment", "MyProfileFragment showWallPosts size " + wallPosts.size + " actual " + actual)
        // A non-actual empty list is ignored while the pager already holds posts, so it cannot
        // wipe the shown posts.
        val showWallPostsInvalid = !actual && wallPosts.isEmpty() && pagerAdapter!!.count > 0
        // && binds tighter than ||, so this is invalid || (same content && non-empty). In that
        // branch posts are updated one by one only when actual; otherwise nothing changes.
        // Example: 3 posts shown, showPosts(empty, false) leaves the pager as it is.
        if (showWallPostsInvalid || pagerAdapter!!.hasSameContent(wallPosts) && wallPosts.size != 0) {
            if (actual) {
                for (wallPost in wallPosts) {
                    showPost(wallPost)
                }
            }
        } else {
            // Runs before the adapter is rebuilt and also before the early return to
            // onContentUploaded below.
            onPostsReset(wallPosts)

            // Exactly one new post at the head of a non-empty adapter is handed to onContentUploaded, and
            // the adapter is not rebuilt.
            if (this is ProfileFragment) {
                // A count of 0 falls through to a full rebuild: an empty pager that receives 1
                // post is rebuilt rather than handed to onContentUploaded.
                if (wallPosts.isNotEmpty() && wallPosts[0] != pagerAdapter!!.getPost(0)) {
                    if (wallPosts.size == pagerAdapter!!.count + 1) {
                        if (pagerAdapter!!.count != 0) {
                            this.onContentUploaded(wallPosts[0])
                            return
                        }
                    }
                }
            }
            // The old adapter's page-view cache is emptied and notified before the adapter is
            // replaced.
            pagerAdapter!!.pageViews.clear()
            pagerAdapter!!.notifyDataSetChanged()
            // The adapter receives the caller's list itself, cast to MutableList, rather than a
            // copy.
            pagerAdapter = WallPostPagerAdapter(activity!!, wallPosts as MutableList<WallPost>, object : WallPostView.WallPostActionListener {
                override fun onLikeChangedWithImage(checked: Boolean, likeUrl: String) {
                    startLikeAnimation(checked, likeUrl)
                    // Unlike the first listener, this one reports only likes, not unlikes.
                    if (checked) {
                        if(profileUserId != CurrentUser.getCurrentUserId()) {
                            GoogleAnalyticsTracker.sendEvent("Friend profile", "Like")
                        }
                    }
                }

                override fun canLike(): Boolean {
                    return isLikeEnabled
                }

                override fun onLikeChanged(checked: Boolean) {
                    tabs!!.animate().alpha(if (checked) 0f else 1f)
                }
            }, isOwnProfile)
            viewPager!!.adapter = pagerAdapter

            // On a ProfileFragment the tab list is one longer than the pager list. With 3 posts
            // there are 4 tabs, and tab i shows page i-1.
            var posts: List<WallPost> = wallPosts
            // On the own profile a leading placeholder item (id -1) serves as the add-photo tab
            if (this is ProfileFragment) {
                val mutableList = posts.toMutableList()
                val wallPostItem = WallPost(-1)
                wallPostItem.setType(WallPost.TYPES.IMAGE.toString())
                mutableList.add(0, wallPostItem)
                posts = mutableList
            }

            // A tap on tab 0 when it is the placeholder opens the add-photo popup if the pager
            // holds exactly 10 posts, and otherwise opens the gallery; other taps only select the
            // tab.
            editorProfileTabsAdapter = ProfileTabAdapter(posts, object : ProfileTabAdapter.PostClickListener {
                override fun onItemClick(post: WallPost, position: Int) {
                    GoogleAnalyticsTracker.sendEvent("User profile main", "Add button pressed")
                    tabs!!.selectItem(position)
                    // If the first item has a null id the click ends here; the placeholder always
                    // has id -1, so this only happens without it.
                    if (posts[0].id != null) {
                        if (posts[0].id == -1L) {
                            if (position == 0) {
                                if (pagerAdapter!!.count == 10) {
                                    (this@BaseProfileFragment as ProfileFragment).showAddPhotoPopup()
                                } else {
                                    (this@BaseProfileFragment as ProfileFragment).openGallery()
                                }
                            }
                        }
                    } else {
                        return
                    }
                }
            })

            tabs!!.setAdapter(editorProfileTabsAdapter)

            tabs!!.setOnItemStateChanged(object : BannerLayout.OnItemStateChangedListener {
                override fun onItemSelected(position: Int) {
                    // Without the placeholder, tabs map one-to-one to pages and are mirrored in
                    // RTL: with 5 posts, tab 1 opens page 3.
                    if (posts[0].id == null || posts[0].id != -1L) {
                        var position = if (AppUtils.isRtlDirection) pagerAdapter!!.count - position - 1 else position
                        viewPager!!.setCurrentItem(position, true)
                    } else {
                        // Tab 0 is the placeholder: the pager moves to page 0 in LTR or to index
                        // count in RTL before the add-photo action runs.
                        if (position == 0) {
                            val resultPosition = if (AppUtils.isRtlDirection) pagerAdapter!!.count - position else position
                            viewPager!!.setCurrentItem(resultPosition, true)
                            if (pagerAdapter!!.count == 10) {
                                (this@BaseProfileFragment as ProfileFragment).showAddPhotoPopup()
                            } else {
                                (this@BaseProfileFragment as ProfileFragment).openGallery()
                            }
                        } else {
                            // Real tabs skip the placeholder. With 4 posts (5 tabs), tab 2 opens
                            // page 1 in LTR and page 2 in RTL, and tab 4 opens page 0 in RTL.
                            val positionR = if (AppUtils.isRtlDirection) pagerAdapter!!.count - position else position - 1
                            viewPager!!.setCurrentItem(positionR, true)
                        }
                    }
                }
            })

            // With the placeholder and at least one real post, the strip starts on tab 1, the
            // first real post, and not on the add-photo tab.
            if (posts.size > 1) {
                if (posts[0].id != null) {
                    if (posts[0].id == -1L)
                        tabs!!.setCurrentItem(1)
                } else {
                    return
                }
            }
        }
    }

    override fun showPost(wallPost: WallPost) {
        Log.i("updateWallPostResp", "updateWallPost likes " + wallPost.nonSafeLikes.count + " comments " + wallPost.nonSafeComments.count)
        // The adapter replaces its copy of the post with this one.
        pagerAdapter!!.updatePost(wallPost)
    }

    override fun setLoading(loading: Boolean) {
        progress!!.visibility = if (loading) View.VISIBLE else View.GONE
    }

    override fun setRefreshing(refreshing: Boolean) {

    }

    override fun onResume() {
        super.onResume()

        // Refreshes only the page view currently shown; it does nothing if the adapter has no
        // cached view for it.
        pagerAdapter!!.getPageView(viewPager!!.currentItem)?.refresh()
    }

    override fun onPause() {
        super.onPause()

        pagerAdapter!!.getPageView(viewPager!!.currentItem)?.onResume()
    }

    fun onPostSelected(position: Int) {

    }

    fun updatePostCommentsCount(postId: Long, commentsCount: Int) {
        Log.d("MyProfileFragment", "postId=" + postId + " commentsCount=" + commentsCount)
        // If no post has this id, nothing changes. Otherwise its comment count is set and the post
        // is pushed back through updatePost.
        pagerAdapter!!.findPost(postId)?.let {
            it.comments.count =     commentsCount
            pagerAdapter!!.updatePost(it)
        }
    }

    /**
     * When the sticker finishes a cycle, this fades out the blur and shadow and attaches a
     * one-shot listener to the sticker fade-out. The permanent listener from onCreateView was
     * added first and so runs first, hiding and releasing the view; this one then stops the
     * sticker and removes itself, so listeners do not pile up across likes.
     */
    private class LikeCycleListener(val fragment: BaseProfileFragment) : InnerStickerView.OnCycleFinishedListener {
        override fun onCycleFinished() {
            fragment.fadeOutAnimation!!.start()
            fragment.shadowFadeOutAnimation!!.start()
            fragment.fadeOutAnimationLike!!.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    Log.d("FRR274", "OUT onAnimationEnd ${fragment.likeView.hashCode()}")

                    fragment.likeView!!.stop()
                    fragment.likeView!!.setVisibility(View.GONE)
                    fragment.fadeOutAnimationLike!!.removeListener(this)
                }

                override fun onAnimationCancel(animation: Animator) {
                    Log.d("FRR274", "OUT onAnimationCancel ${fragment.likeView.hashCode()}")
                    fragment.likeView!!.stop()
                    fragment.likeView!!.setVisibility(View.GONE)
                    fragment.fadeOutAnimationLike!!.removeListener(this)
                }

                override fun onAnimationStart(animation: Animator) {
                    Log.e("FRR274", "OUT onAnimationStart ${fragment.likeView.hashCode()}")
                }

            })
            fragment.fadeOutAnimationLike!!.start()
        }
    }

    /**
     * Nullable, and set in onCreateView together with the animators that target them.
     */
    private var likeView: InnerStickerView? = null
    private var likeShadowView: View? = null
    private var likeBlurView: ImageView? = null
    private var fadeInAnimationLike: ObjectAnimator? = null
    private var fadeInAnimation: ObjectAnimator? = null
    private var shadowFadeInAnimation: ObjectAnimator? = null
    private var fadeOutAnimationLike: ObjectAnimator? = null
    private var fadeOutAnimation: ObjectAnimator? = null
    private var shadowFadeOutAnimation: ObjectAnimator? = null

    /**
     * Shows the overlay for a like or an unlike and starts its animations.
     */
    private fun startLikeAnimation(isLike: Boolean, likeUrl: String) {
        // Cancel only notifies listeners of animators that are running. A fade-out still in
        // progress from an earlier like therefore runs its end handler at once (hiding and
        // releasing the views) before the new run starts.
        fadeInAnimation!!.cancel()
        shadowFadeInAnimation!!.cancel()
        fadeOutAnimation!!.cancel()
        shadowFadeOutAnimation!!.cancel()
        fadeOutAnimationLike!!.cancel()
        // Loads the post's like image into the blur view with the sticker display options.
        ImageLoader.getInstance().displayImage(likeUrl, likeBlurView, ImageOptions.getInstance().stickerOptions)
        if (isLike) {
            likeView!!.setMovie(LikeManager.getInstance().getLikeMovie())
        } else {
            likeView!!.setMovie(LikeManager.getInstance().getUnlikeMovie())
        }
        likeView!!.setIsUseGeneralCache(false)
        // A new cycle listener is set on each run, so the fade-out starts when this run's movie
        // completes a cycle.
        likeView!!.setFinishedCycleMovieListener(LikeCycleListener(this))
        fadeInAnimationLike!!.start()
        fadeInAnimation!!.start()
        shadowFadeInAnimation!!.start()
        // The three fade-ins start before the sticker plays, and their end handlers make the
        // overlay views visible.
        likeView!!.startAnimation()
    }

}
