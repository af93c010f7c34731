/*
 * Holds one post grid item's preview and add-new-post images. The nested listener binds a post to
 * this holder so that a click passes that post and the holder's current position to the adapter's
 * click listener.
 */
package com.cysavik.profile.presentation.ui.views

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import com.cysavik.cnsn.R
import com.cysavik.database2.WallPost
import com.cysavik.profile.presentation.adapters.ProfileTabAdapter

class PostViewHolder(itemView: View, private val clickListener: ProfileTabAdapter.PostClickListener)
    : RecyclerView.ViewHolder(itemView) {
    var previewImage: ImageView = itemView.findViewById<View>(R.id.preview) as ImageView
    var addNewPostImage: ImageView = itemView.findViewById<View>(R.id.add_new_post) as ImageView

    class PostClickListener(private val holder: PostViewHolder,
                            private val post: WallPost) : View.OnClickListener {
        override fun onClick(view: View?) {
            // The adapter position is read at click time, so it reflects any moves made after
            // binding. It may be RecyclerView.NO_POSITION while the item is being removed.
            holder.clickListener.onItemClick(post, holder.adapterPosition)
        }
    }
}
