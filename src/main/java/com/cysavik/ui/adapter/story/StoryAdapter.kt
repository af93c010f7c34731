/*
 * Shows a list of StoryModel items as NoticeAvatarView rows and reports taps through clickSubject.
 * setStories diffs the new list against the current one with StoryDiffCallback, swaps in the new
 * list, and then dispatches the computed changes. RecyclerView then animates inserts, removals and
 * changed rows instead of redrawing everything. Each bound row pushes a ClickStoryData with its
 * model and bind-time position to subscribers.
 */
package com.cysavik.ui.adapter.story

import android.content.Context
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cysavik.cnsn.R
import com.cysavik.database2.StoryModel
import com.cysavik.ui.view.avatar.NoticeAvatarView
import io.reactivex.subjects.PublishSubject

class StoryAdapter(context: Context) : RecyclerView.Adapter<StoryAdapter.StoryViewHolder>() {
    /**
     * Emits one ClickStoryData per tap; as a PublishSubject it delivers only to observers already
     * subscribed when the tap happens.
     */
    val clickSubject = PublishSubject.create<ClickStoryData>()

    private val inflater = LayoutInflater.from(context)
    private var stories = emptyList<StoryModel>()

    override fun onBindViewHolder(holder: StoryViewHolder, position: Int) {
        val model = stories[position]
        holder.avatarView.bind(model)
        // The listener is replaced on every bind, so a recycled view reports the model it was
        // bound to last.
        holder.itemView.setOnClickListener {
            clickSubject.onNext(ClickStoryData(model, position))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoryViewHolder {
        val view = inflater.inflate(R.layout.item_notice_view, parent, false)
        return StoryViewHolder(view)
    }

    override fun getItemCount(): Int {
        return stories.size
    }

    fun setStories(stories: List<StoryModel>) {
        // The diff runs against the old list before it is replaced, and updates are dispatched
        // afterwards, so getItemCount already returns the new size when RecyclerView applies them.
        // Example: old [A, B] and new [A, C, B] give one insertion at position 1.
        val result = DiffUtil.calculateDiff(StoryDiffCallback(stories, this.stories))
        this.stories = stories
        result.dispatchUpdatesTo(this)
    }

    data class ClickStoryData(val storyModel: StoryModel, val position: Int)

    class StoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The root view of item_notice_view must be a NoticeAvatarView, or this cast throws
         * ClassCastException when a row is created.
         */
        val avatarView: NoticeAvatarView = itemView as NoticeAvatarView
    }

    inner class StoryDiffCallback(private val newStories: List<StoryModel>, private val oldStories: List<StoryModel>) : DiffUtil.Callback() {
        override fun getOldListSize() = oldStories.size

        override fun getNewListSize() = newStories.size

        /**
         * Items match when StoryModel's equals says so. For matched items, a differing
         * previousCommonPlayed is the only thing that marks the row as changed and gets it
         * rebound.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldStories[oldItemPosition] == newStories[newItemPosition]

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldStories[oldItemPosition].previousCommonPlayed == newStories[newItemPosition].previousCommonPlayed
    }
}
