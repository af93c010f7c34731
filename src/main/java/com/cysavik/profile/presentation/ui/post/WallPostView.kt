/*
 * Base view for one wall post that shows its like and comment totals alongside per-post counts of
 * new likes and comments kept in a locally cached PostInfo record. Attaching to the window binds
 * the presenter, draws both counts and installs a panel listener. That listener's like and unlike
 * handlers change the post's counts at once and then send the change through the presenter's like
 * use case. Reading newLikes or newComments reloads PostInfo from the cache, and clearNewLikes,
 * clearNewComments, refresh and bindWallPost then work on that loaded record. Subclasses must
 * supply wallPostPanel and imageUri.
 */
package com.cysavik.profile.presentation.ui.post

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.FrameLayout

import com.injection.view.binding.ViewBinder
import com.cysavik.app.CysavikApp
import com.cysavik.cache.CacheDatabase2
import com.cysavik.cache.CacheDatabase
import com.cysavik.database1.PostInfo
import com.cysavik.database2.WallPost
import com.cysavik.model.chat.CurrentUser
import com.cysavik.profile.presentation.LikeDoneConsumer
import com.cysavik.profile.presentation.LikeNoOpConsumer
import com.cysavik.profile.presentation.UnlikeDoneConsumer
import com.cysavik.profile.presentation.UnlikeNoOpConsumer
import com.cysavik.profile.presentation.WallPostDetailsPresenter
import com.cysavik.profile.presentation.ui.CommentsActivity
import com.cysavik.profile.presentation.ui.LikedUsersActivity
import com.cysavik.profile.presentation.ui.views.ProfilePostsView
import com.cysavik.profile.presentation.ui.views.WallPostPanel
import com.cysavik.profile.usecase.LikeUseCase
import com.cysavik.ui.activity.BaseAppCompatActivity

import javax.inject.Inject

/**
 * wallPost is a var because bindWallPost can swap the post shown by a reused view.
 */
abstract class WallPostView(context: Context, var wallPost: WallPost
): FrameLayout(context, null, 0), ProfilePostsView {

    /**
     * Filled by ViewBinder.inject in init and first used in onAttachedToWindow.
     */
    @Inject
    protected lateinit var wallPostPresenter: WallPostDetailsPresenter

    /**
     * Never assigned here: a subclass must set it before the view is attached, or the first panel
     * call throws UninitializedPropertyAccessException.
     */
    protected lateinit var wallPostPanel: WallPostPanel
    /**
     * Set by select and deselect; no code in this class reads it.
     */
    var mSelected: Boolean = false
    /**
     * Last record loaded by newLikes or newComments. It is null before either has run or when the
     * cache has no row for this post, and then the clear and refresh steps that need it do
     * nothing.
     */
    private var postInfo: PostInfo? = null

    var wallPostActionListener: WallPostActionListener? = null

    /**
     * Within this class only onLikeChangedWithImage is called, from the like and unlike handlers.
     */
    interface WallPostActionListener {
        fun onLikeChanged(liked: Boolean)
        fun onLikeChangedWithImage(liked: Boolean, imageUri: String)
        fun canLike(): Boolean
    }

    /**
     * Runs during construction, before any subclass initializer, so the presenter is injected
     * before subclass code can reach it.
     */
    init {
        Log.d(javaClass.simpleName, "init ${hashCode()}")
        ViewBinder.inject(this)
        // Attaches the CacheDatabase2 session to the post entity given at construction, before its
        // likes and comments are read.
        wallPost.__setDaoSession(CacheDatabase2.getCallbacks())
    }



    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Log.d(javaClass.simpleName, "onAttachedToWindow ${wallPost.id} hashCode ${hashCode()}")
        wallPostPresenter.attachView(this)

        if (wallPost.comments != null) {
            val comments = wallPost.comments
            // The newComments argument reloads postInfo from the cache, so the panel gets the
            // current new-comments count.
            wallPostPanel.showComments(comments, newComments)
        }
        val likes = wallPost.likes
        wallPostPanel.showLikes(likes, newLikes)
        wallPostPanel.setLikesCommentsObserver(object : WallPostPanel.LikesCommentsListener {
            override fun onLikeClick() {
                wallPost.let { post ->
                    val likes = post.likes
                    // The count and flag change locally before the request is sent, so 5 likes
                    // shows as 6 at once. The request's outcome goes to the two consumers passed
                    // after the params.
                    likes.count++
                    likes.userLikes = true
                    wallPostPresenter.likeWallPostUseCase.subscribeWithError(LikeUseCase.LikeParams(post.id, true, post.owner_rel_id),
                            LikeNoOpConsumer, LikeDoneConsumer(wallPostPresenter))
                    wallPostActionListener?.onLikeChangedWithImage(true, imageUri);
                }
            }

            override fun onUnlikeClick() {
                wallPost.let { post ->
                    val likes = post.likes
                    // Mirror of onLikeClick: 6 becomes 5 and userLikes turns false before the
                    // unlike request is sent.
                    likes.count--
                    likes.userLikes = false
                    wallPostPresenter.likeWallPostUseCase.subscribeWithError(LikeUseCase.LikeParams(post.id, false, post.owner_rel_id),
                            UnlikeNoOpConsumer, UnlikeDoneConsumer(wallPostPresenter))
                    wallPostActionListener?.onLikeChangedWithImage(false, imageUri)
                }
            }

            override fun onLikesCountClick() {
                // The liked-users list is only opened for a nonzero shown count, and it is started
                // for a result.
                if (wallPostPanel.getLikesCount() != 0) {
                    val intent = Intent(activity as Context?, LikedUsersActivity::class.java)
                    Log.d(javaClass.simpleName, "wallPost.id ${wallPost.id}")
                    intent.putExtra("asfdghjkl;fef24", wallPost.id)
                    intent.putExtra("jqoievnzmnka", wallPost.owner.id)
                    activity?.startActivityForResult(intent, 300)
                }



                // This check runs whether or not the list was opened, so the owner's new likes are
                // cleared on any tap of the count.
                val currentUserId = CurrentUser.getCurrentUserId()
                wallPost.owner_rel_id?.let {
                    if (it == currentUserId) { //only for my posts
                        clearNewLikes(true)
                    }
                }

            }

            override fun onCommentClick() {

                // The comments screen opens first; for the owner's own post the new-comments label
                // is then blanked and the counter reset.
                CommentsActivity.start(activity as BaseAppCompatActivity, wallPost)

                val currentUserId = CurrentUser.getCurrentUserId()
                wallPost.owner_rel_id?.let {
                    if (it == currentUserId) { //only for my posts
                        clearNewComments(true)
                    }
                }

            }
        })
    }

    /**
     * Unselects the like button and lowers the shown number by parsing the label, so "7" becomes
     * "6". The label must hold a plain integer, or toInt throws NumberFormatException.
     */
    final override fun refreshPosts() {
        wallPostPanel.getLikesButton().isSelected = false
        wallPostPanel.getLikesCountView().text = "${wallPostPanel.getLikesCountView().text.toString().toInt() - 1}"
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Log.d(javaClass.simpleName, "onDetachedFromWindow ${hashCode()}")
        // dispose pending use case subscriptions before detaching the view
        wallPostPresenter.likeWallPostUseCase.dispose()
        wallPostPresenter.getCommentsUseCase.dispose()
        wallPostPresenter.likedUsersUseCase.dispose()
        wallPostPresenter.detachView()
    }

    /**
     * Casts the view's context directly, so the view must be created with an Activity context or
     * reading this throws ClassCastException.
     */
    val activity: Activity?
        get() {
            return context as Activity;
        }

    fun bindWallPost(wallPost: WallPost) {
        this.wallPost = wallPost
        // Changes postInfo only if a record was already loaded, copying the new post's totals into
        // it in memory.
        postInfo?.let { //refresh locally saved likes counters
            it.commentsCount = wallPost.comments.count
            it.likesCount = wallPost.likes.count
        }
        val likes = wallPost.likes
        wallPostPanel.showLikes(likes, newLikes)

        if (wallPost.comments != null) {
            val comments = wallPost.comments
            wallPostPanel.showComments(comments, newComments)
        }
    }

    open fun onPause() {
    }

    open fun onResume() {
    }

    open fun select() {
        mSelected = true
    }

    open fun deselect() {
        // hidePanel is false here, so the counters are reset and saved while the panel labels keep
        // their current text.
        mSelected = false
        val currentUserId = CurrentUser.getCurrentUserId()
        wallPost.owner_rel_id?.let {
            if (it == currentUserId) { //only for my posts
                clearNewComments(false)
                clearNewLikes(false)
            }
        }
    }

    /**
     * For the current user's own posts, the cached totals overwrite the post's counts before
     * redrawing. For example, likesCount 12 in PostInfo replaces 10 on the post.
     */
    open fun refresh() {
        val currentUserId = CurrentUser.getCurrentUserId()
        wallPost.owner_rel_id?.let {
            if (it == currentUserId) { //only for my posts
                postInfo?.let {
                    wallPost.comments?.let { c ->
                        c.count = it.commentsCount
                    }
                    wallPost.likes?.let { l ->
                        l.count = it.likesCount
                    }
                }
            }
        }
        wallPost.likes?.let {
            val likes = wallPost.likes
            wallPostPanel.showLikes(likes, newLikes)
        }

        wallPost.comments?.let {
            val comments = wallPost.comments
            wallPostPanel.showComments(comments, newComments)
        }
    }

    // counts of new likes/comments stored locally for this post
    val newLikes: Int
        get() {
            postInfo = CacheDatabase.getCallbacks().postInfoDao.load(wallPost.id)
            return postInfo?.newLikesCount ?: 0
        }

    val newComments: Int
        get() {
            postInfo = CacheDatabase.getCallbacks().postInfoDao.load(wallPost.id)
            return postInfo?.newCommentsCount ?: 0
        }

    /**
     * Zeroes the new-likes counter. With hidePanel true it also blanks the new-likes label and
     * shows the stored total, so likesCount 8 shows "8".
     */
    fun clearNewLikes(hidePanel: Boolean) {
        postInfo?.let {
            it.newLikesCount = 0
            if (hidePanel) {
                val likesCount = it.likesCount
                wallPostPanel.getNewLikesCountView().text = ""
                wallPostPanel.getLikesCountView().text = likesCount.toString()
            }
            // The write runs through the app's executeOnSingleThread rather than inline in this
            // call.
            CysavikApp.getInstance().executeOnSingleThread(PostInfoLikesTask(it))

        }
    }

    fun clearNewComments(hidePanel: Boolean) {
        postInfo?.let {
            Log.d(javaClass.getSimpleName(), "clearNewComments commentsCount ${it.commentsCount} new ${it.newCommentsCount}")
            // Same steps as clearNewLikes, applied to the comment counters and labels.
            it.newCommentsCount = 0
            if (hidePanel) {
                val commentsCount = it.commentsCount
                wallPostPanel.getNewCommentsCountView().text = ""
                wallPostPanel.getCommentsCountView().text = commentsCount.toString()
            }
            CysavikApp.getInstance().executeOnSingleThread(PostInfoCommentsTask((it))

            )
        }
    }

    /**
     * Supplied by each subclass and passed to onLikeChangedWithImage on every like or unlike.
     */
    abstract val imageUri : String

    companion object
}
