/*
 * Backs the profile tab grid. Each post is bound into a PostViewHolder, which shows either the
 * post's preview image or, for the placeholder post with id -1, an add-new-post image instead. Row
 * clicks go through PostViewHolder.PostClickListener, and the holder receives the adapter's
 * PostClickListener callback when onCreateViewHolder builds it. isPlaceholder lets callers check
 * whether the list starts with that placeholder.
 */
package com.cysavik.profile.presentation.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.nostra13.universalimageloader.core.ImageLoader
import com.cysavik.cnsn.R
import com.cysavik.database2.WallPost
import com.cysavik.profile.presentation.ui.views.PostViewHolder
import com.cysavik.util.image.ImageOptions

class ProfileTabAdapter(posts: List<WallPost>, private val listener: PostClickListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    var posts: MutableList<WallPost> = posts.toMutableList()

    override fun getItemCount(): Int {
        return posts.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val postHolder = holder as PostViewHolder
        val post = posts[position]
        // Both images are reset on every bind because holders are recycled; otherwise a holder
        // that last showed the placeholder would keep the add image visible for a real post.
        postHolder.addNewPostImage.visibility = View.GONE
        postHolder.previewImage.visibility = View.VISIBLE
        // The click listener is rebuilt per bind so it refers to the post now in this holder,
        // including the placeholder.
        postHolder.itemView.setOnClickListener(PostViewHolder.PostClickListener(postHolder, post))
        when (post.type) {
            WallPost.TYPES.AR.toString() -> {
                ImageLoader.getInstance().displayImage("drawable://2131231462", postHolder.previewImage, ImageOptions.getInstance().stubOptions)
            }
            WallPost.TYPES.IMAGE.toString() -> {
                // id -1 marks the "add new post" placeholder
                if (post.id != null && post.id == -1L) {
                    postHolder.previewImage.visibility = View.GONE
                    postHolder.addNewPostImage.visibility = View.VISIBLE
                } else {
                    postHolder.previewImage.visibility = View.VISIBLE
                    ImageLoader.getInstance().displayImage(post.image.preview, postHolder.previewImage, ImageOptions.getInstance().stubOptions)
                }
            }
            else -> {
                // Any type other than AR or IMAGE is treated as video, and its thumbnail is
                // loaded.
                ImageLoader.getInstance().displayImage(post.video.thumbnail, postHolder.previewImage, ImageOptions.getInstance().stubOptions)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.holder_profile_tab, parent, false)
        return PostViewHolder(view, listener)
    }

    /**
     * Only the first post is checked, so a placeholder at any other index is not reported; an
     * empty list makes posts[0] throw IndexOutOfBoundsException.
     */
    fun isPlaceholder(): Boolean {
        val id = posts[0].id
        return id != null && id == -1L
    }

    /**
     * Implemented by the adapter's owner and handed to every PostViewHolder created in
     * onCreateViewHolder.
     */
    interface PostClickListener {
        fun onItemClick(post: WallPost, position: Int)
    }
}
