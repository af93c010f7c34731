/*
 * Caches wall posts in the local database and reads them back. saveWallPost writes the child rows
 * first, then the post row last. The child rows are the comments and likes, then, depending on
 * type, the AR object's media and models, an image, or a video. wallPosts wraps a query for the
 * current user's posts in a Single. cachedPosts is an in-memory map from a Long key to a TreeSet
 * of posts, which getCachedWallPosts reads.
 */
package com.cysavik.profile.data

import com.cysavik.ar.game.ArContent
import com.cysavik.cache.CacheDatabase2
import com.cysavik.database2.WallPost
import com.cysavik.database2.WallPostDao
import com.cysavik.model.chat.CurrentUser
import io.reactivex.Single
import io.reactivex.functions.Consumer
import java.util.TreeSet
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Singleton

@Singleton
class WallPostRepository {

    /**
     * The map is keyed by the Long id passed to getCachedWallPosts, and nothing in this class adds
     * entries to it.
     */
    internal val cachedPosts = ConcurrentHashMap<Long, TreeSet<WallPost>>()

    // Stores the post together with its comments, likes and attached media
    fun saveWallPost(wallPost: WallPost) {
        CacheDatabase2.getCallbacks().commentsDao.insertOrReplace(wallPost.nonSafeComments)
        CacheDatabase2.getCallbacks().likesDao.insertOrReplace(wallPost.nonSafeLikes)
        // The type string picks the branch: AR, then IMAGE, and any other value, null included, is
        // stored as a video.
        wallPost.type.let {
            if (it == WallPost.TYPES.AR.toString()) {
                val chatARObject = wallPost.notSafeArObj
                // The media and model lists may be null, and each one is skipped when absent.
                if (chatARObject.nonSafeMedia != null) {
                    for (arMediaAttach in chatARObject.nonSafeMedia) {
                        // Each attachment stores its image or video row before the attachment row
                        // itself, and every non-IMAGE attachment is treated as video.
                        if (arMediaAttach.type == ArContent.Type.IMAGE.toString()) {
                            CacheDatabase2.getCallbacks().chatImageDao.insertOrReplace(arMediaAttach.nonSafeImage)
                        } else {
                            CacheDatabase2.getCallbacks().chatVideoDao.insertOrReplace(arMediaAttach.nonSafeVideo)
                        }
                        CacheDatabase2.getCallbacks().arMediaAttachDao.insertOrReplace(arMediaAttach)
                    }
                }
                if (chatARObject.nonSafeModels != null) {
                    chatARObject.nonSafeModels.forEach {
                        CacheDatabase2.getCallbacks().insertOrReplace(it)
                    }
                }
                // The AR object row is written only after its media and models.
                CacheDatabase2.getCallbacks().chatARObjectDao.insertOrReplace(chatARObject)
            } else if (it == WallPost.TYPES.IMAGE.toString()) {
                CacheDatabase2.getCallbacks().insertOrReplace(wallPost.nonSafeImage)
            } else {
                CacheDatabase2.getCallbacks().insertOrReplace(wallPost.nonSafeVideo)
            }
        }
        // The post row goes last, after the rows it refers to.
        CacheDatabase2.getCallbacks().wallPostDao.insertOrReplace(wallPost)
    }

    // Current user's posts, newest id first
    val wallPosts: Single<List<WallPost>>
        get() =
            Single.fromCallable(
                    CacheDatabase2.getCallbacks().wallPostDao.queryBuilder()
                            .where(WallPostDao.Properties.Owner_rel_id.`eq`(CurrentUser.getCurrentUserId()))
                            .orderDesc(WallPostDao.Properties.Id)::list
            ).doOnSuccess(WallPostsLogConsumer)

    /**
     * This is attached to wallPosts via doOnSuccess, and the value must be a List or the cast
     * throws.
     */
    internal object WallPostsLogConsumer : Consumer<Any> {
        override fun accept(o: Any) {
            val list = o as List<*>
            StringBuilder(" size ").append(list.size)
        }
    }

    /**
     * The lookup is deferred until call(). It returns a new mutable list in the set's iteration
     * order, or null when no entry exists for the id.
     */
    fun getCachedWallPosts(id: Long): Callable<List<WallPost>?> =
            Callable {
                cachedPosts[id]?.toMutableList()
            }

    // Orders posts by descending id
    internal object WallPostIdComparator : Comparator<WallPost> {
        override fun compare(wallPost: WallPost, wallPost2: WallPost): Int {
            // For ids 7 and 5, 5 < 7 gives -1, so 7 sorts first. Equal ids return 0, which a
            // TreeSet would count as the same element.
            val comesFirst = wallPost2.id < wallPost.id
            return if (comesFirst) {
                -1
            } else {
                if (wallPost2.id == wallPost.id) 0 else 1
            }
        }
    }
}
