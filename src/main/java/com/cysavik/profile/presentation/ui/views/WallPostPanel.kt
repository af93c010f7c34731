/*
 * Horizontal likes-and-comments panel for a wall post, with like and comment buttons and views for
 * total and new counts. All six click handlers share one timestamp, so a click within 600 ms of
 * the last handled click on any of these views is ignored. Handled clicks go to one optional
 * LikesCommentsListener. The like button also flips its selected state and adjusts the shown like
 * count itself, while showLikes and showComments set the counts from data.
 */
package com.cysavik.profile.presentation.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.cysavik.cnsn.R
import com.cysavik.database2.Comments
import com.cysavik.database2.Likes

class WallPostPanel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :  LinearLayout(context, attrs, defStyleAttr) {

    // flags
    private var lastClickTime: Long = 0;

    // views
    private val commentButton: View
    private val likesButton: View
    private val commentsCountView: TextView
    private val newCommentsCountView: TextView
    private val likesCountView: TextView
    private val newLikesCountView: TextView

    // listeners
    private var likesCommentsListener: LikesCommentsListener? = null

    interface LikesCommentsListener {
        fun onLikeClick()
        fun onUnlikeClick()
        fun onLikesCountClick()
        fun onCommentClick()
    }

    private companion object {
        // minimal interval between handled clicks
        const val DELAY_MILLIS = 600L
    }

    init {
        View.inflate(context, R.layout.panel_likes_comments, this)

        commentButton = findViewById<View>(R.id.commentBtn)
        likesButton = findViewById<View>(R.id.likesBtn)
        commentsCountView = findViewById<TextView>(R.id.comments_count)
        newCommentsCountView = findViewById<TextView>(R.id.new_comments_count)
        likesCountView = findViewById<TextView>(R.id.likes_count)
        newLikesCountView = findViewById<TextView>(R.id.new_likes_count)

        likesButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The comparison is strictly greater than. For example, if the last click was
                // handled at 1000, a click at 1500 is ignored and one at 1601 is handled.
                if (System.currentTimeMillis() - lastClickTime > DELAY_MILLIS) {
                    lastClickTime = System.currentTimeMillis();
                    // The selected state is the like state. It is toggled first, then the new
                    // state picks like or unlike and moves the count by one, so 4 becomes 5 on a
                    // like. The count is parsed from the view's text, which must already hold an
                    // integer, as set by showLikes.
                    likesButton.isSelected = !likesButton.isSelected
                    if (likesButton.isSelected) {
                        likesCommentsListener?.onLikeClick()
                        likesCountView.text = "${likesCountView.text.toString().toInt() + 1}"
                    } else {
                        likesCommentsListener?.onUnlikeClick()
                        likesCountView.text = "${likesCountView.text.toString().toInt() - 1}"
                    }
                }
            }
        })

        likesCountView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (System.currentTimeMillis() - lastClickTime > DELAY_MILLIS) {
                    lastClickTime = System.currentTimeMillis();
                    likesCommentsListener?.let {
                        it.onLikesCountClick()
                    }
                }
            }
        })

        newLikesCountView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (System.currentTimeMillis() - lastClickTime > DELAY_MILLIS) {
                    lastClickTime = System.currentTimeMillis();
                    likesCommentsListener?.let {
                        it.onLikesCountClick()
                    }
                }
            }
        })

        commentButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (System.currentTimeMillis() - lastClickTime > DELAY_MILLIS) {
                    lastClickTime = System.currentTimeMillis();
                    likesCommentsListener?.let {
                        it.onCommentClick()
                    }
                }
            }
        })

        commentsCountView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (System.currentTimeMillis() - lastClickTime > DELAY_MILLIS) {
                    lastClickTime = System.currentTimeMillis();
                    likesCommentsListener?.let {
                        it.onCommentClick()
                    }
                }
            }
        })

        newCommentsCountView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (System.currentTimeMillis() - lastClickTime > DELAY_MILLIS) {
                    lastClickTime = System.currentTimeMillis();
                    likesCommentsListener?.let {
                        it.onCommentClick()
                    }
                }
            }
        })

        this.orientation = LinearLayout.HORIZONTAL
    }

    fun setLikesCommentsObserver(likesCommentsObserver: LikesCommentsListener) {
        this.likesCommentsListener = likesCommentsObserver
    }

    fun showComments(comments: Comments, newCount: Int) {
        // The total view shows only the older comments, and the new ones appear separately as
        // "+n". For example, a count of 10 with newCount 3 shows 7 and +3. When newCount is zero
        // or less, the new-count view keeps whatever text it had.
        commentsCountView.text = "${comments.count - newCount}"
        if (newCount > 0) {
            newCommentsCountView.text = "+${newCount}"
        }
    }

    fun showLikes(likes: Likes, newCount: Int) {
        likesCountView.text = "${likes.count - newCount}"
        if (newCount > 0) {
            newLikesCountView.text = "+${newCount}"
        }
        // The like button's selection mirrors whether the current user likes the post; the like
        // click handler then toggles it.
        likesButton.isSelected = likes.userLikes
    }

    fun getLikesCount(): Int {
        // Reads back the displayed number, including local like and unlike changes, and throws
        // NumberFormatException if the text is not an integer.
        return likesCountView.text.toString().toInt()
    }

    fun getLikesButton(): View {
        return likesButton
    }

    fun getNewLikesCountView() : TextView {
        return newLikesCountView
    }

    fun getLikesCountView() : TextView {
        return likesCountView
    }

    fun getNewCommentsCountView() : TextView {
        return newCommentsCountView
    }

    fun getCommentsCountView(): TextView {
        return commentsCountView
    }
}
