/*
 * Pages through wall posts in a ViewPager, building one WallPostView per post up front in the
 * constructor rather than on demand. The view class depends on the post type and on the device API
 * level. instantiateItem attaches the prebuilt view and wires the action listener, and destroyItem
 * detaches the view and clears the listener. posts and pageViews are kept index-aligned, and the
 * helper methods read, compare or patch posts by that index or by id.
 */
package com.cysavik.profile.presentation.adapters

import android.app.Activity
import android.os.Build
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import com.cysavik.database2.WallPost
import com.cysavik.profile.presentation.ui.post.ARPostView
import com.cysavik.profile.presentation.ui.post.ImagePostView
import com.cysavik.profile.presentation.ui.post.OnePlusVideoPostView
import com.cysavik.profile.presentation.ui.post.VideoPostView
import com.cysavik.profile.presentation.ui.post.WallPostView

class WallPostPagerAdapter(
        private val activity: Activity,
        var posts: MutableList<WallPost>,
        private val actionListener: WallPostView.WallPostActionListener,
        val editable: Boolean
) : PagerAdapter() {

    /**
     * Entry i is the view for posts[i].
     */
    val pageViews: MutableList<WallPostView> = ArrayList()

    init {
        posts.forEach {
            // pageViews.size is passed as the position, so each view is appended at the end.
            createPage(pageViews.size, it, editable)
        }
    }

    fun createPage(position: Int, post: WallPost, editable: Boolean) {
        "createViewHolder wallPost.id ${post.id} type ${post.type}"
        val wallPostView: WallPostView = when (post.type) {
            WallPost.TYPES.AR.toString() -> ARPostView(activity, post)
            WallPost.TYPES.IMAGE.toString() -> ImagePostView(activity, post)
            // API 15 devices get a separate video view
            else -> if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) VideoPostView(activity, post) else OnePlusVideoPostView(activity, post, editable)
        }
        // Only the view placed at index 0 starts out selected.
        if (position == 0) {
            wallPostView.mSelected = true
        }
        // Inserting anywhere but the end shifts later views and breaks the alignment with posts
        // unless posts gets the same insert.
        pageViews.add(position, wallPostView)
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val view = pageViews.get(position)
        // The listener is attached only while the page is in the container and is set to null
        // again in destroyItem.
        view.wallPostActionListener = actionListener
        collection.addView(view)
        return view
    }

    override fun getCount(): Int {
        return pageViews.size
    }

    /**
     * indexOf uses equals. A view missing from pageViews yields -1, which is mapped to
     * POSITION_NONE so the pager removes it on notifyDataSetChanged; any other index is returned
     * unchanged.
     */
    override fun getItemPosition(obj: Any) =
            pageViews.indexOf(obj).also { "getItemPosition index = $it class = ${obj.toString()}" }.takeIf { it != -1 }
                    ?: PagerAdapter.POSITION_NONE


    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        // The guard skips positions beyond a shrunken pageViews. The view argument is ignored, and
        // the view at that position is removed instead.
        if (pageViews.size > 0 && position < pageViews.size) {
            pageViews.get(position).wallPostActionListener = null
            collection.removeView(pageViews.get(position))
        }
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Identity comparison works because instantiateItem returns the view itself as the page
        // key.
        return view === obj
    }

    /**
     * Posts are compared pairwise in order using WallPost equality, and any size difference gives
     * false. Two empty lists count as having the same content.
     */
    fun hasSameContent(wallPosts: List<WallPost>): Boolean {
        if (posts.size == wallPosts.size) {
            wallPosts.indices.forEach {
                "checkEquals content ${posts[it].id} income ${wallPosts[it].id}"
                if (posts[it] != wallPosts[it]) {
                    return false
                }
            }
            return true
        }
        return false
    }

    /**
     * Only comments and likes are copied onto the first post whose id matches, and then its page
     * view is rebound. Two null ids also match here, unlike in findPost. Nothing happens if no
     * post matches.
     */
    fun updatePost(updatedPost: WallPost) {
        posts.indices.forEach {
            val post = posts[it]
            if (post.id == updatedPost.id) {
                post.comments = updatedPost.comments
                post.likes = updatedPost.likes
                pageViews[it]?.bindWallPost(post)
                return
            }
        }
    }

    fun getPost(position:Int):WallPost?{
        // A negative position passes this check and then throws from the list access.
        if(posts.size > position)
            return posts[position]
        return null
    }

    fun getPageView(position:Int):WallPostView?{
        // A negative position also passes this check and throws from pageViews.get.
        if(position < pageViews.size)
            return pageViews.get(position)
        return null
    }

    fun findPost(postId: Long): WallPost? {
        posts.forEach {
            // Posts with a null id are skipped, and the first match is returned.
            if(it.id != null && it.id == postId ){
                return it
            }
        }
        return null
    }
}
