/*
 * Feeds a RecyclerView with WallPost previews. Each row is inflated from holder_profile_preview
 * into a WallPostViewHolder that carries the item click listener. Binding picks the image source
 * from the post type. The posts list is public and mutable, but RecyclerView only shows changes to
 * it after the adapter is notified.
 */
package com.cysavik.profile.presentation.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.nostra13.universalimageloader.core.ImageLoader
import com.cysavik.cnsn.R
import com.cysavik.database2.WallPost
import com.cysavik.listeners.OnItemClickListener
import com.cysavik.profile.presentation.ui.views.WallPostViewHolder
import com.cysavik.util.image.ImageOptions

class ProfilePreviewAdapter(posts: List<WallPost>, private val clickListener: OnItemClickListener<WallPost>)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The constructor argument is copied by toMutableList, so later changes to the caller's list
     * do not reach the adapter.
     */
    var posts: MutableList<WallPost> = posts.toMutableList()

    override fun getItemCount(): Int {
        return posts.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates WallPostViewHolder; any
        // other holder type would throw ClassCastException.
        val postHolder = holder as WallPostViewHolder
        val post = posts[position]
        // The type is compared as a string against the enum names. AR posts get a fixed drawable
        // URI, IMAGE posts their preview URL, and every other type is treated as video and shows
        // its thumbnail.
        when (post.type) {
            WallPost.TYPES.AR.toString() ->
                ImageLoader.getInstance().displayImage("drawable://2131231462", postHolder.previewImage)
            WallPost.TYPES.IMAGE.toString() ->
                ImageLoader.getInstance().displayImage(post.image.preview, postHolder.previewImage, ImageOptions.getInstance().stubOptions)
            else ->
                ImageLoader.getInstance().displayImage(post.video.thumbnail, postHolder.previewImage, ImageOptions.getInstance().stubOptions)
        }
        // A new listener is set on each bind so the delete button acts on the post currently shown
        // in this recycled holder.
        postHolder.deleteImage.setOnClickListener(WallPostViewHolder.WallPostClickListener(postHolder, post))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.holder_profile_preview, parent, false)
        return WallPostViewHolder(view, clickListener)
    }
}
