/*
 * RecyclerView holder for a wall post item that keeps its preview and delete image views and the
 * listener that item clicks are reported to.
 */
package com.cysavik.profile.presentation.ui.views

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import com.cysavik.cnsn.R
import com.cysavik.database2.WallPost
import com.cysavik.listeners.OnItemClickListener

class WallPostViewHolder(
    itemView: View,
    private val clickListener: OnItemClickListener<WallPost>
) : RecyclerView.ViewHolder(itemView) {

    var previewImage: ImageView = itemView.findViewById(R.id.preview)
    var deleteImage: ImageView = itemView.findViewById(R.id.delete)

    /**
     * Binds a holder to one post, so a click on any view this listener is attached to reports that
     * post to the holder's listener.
     */
    class WallPostClickListener(
        private val viewHolder: WallPostViewHolder,
        private val post: WallPost
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            viewHolder.clickListener.onItemClick(post)
        }
    }
}
