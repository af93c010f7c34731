/*
 * Posts to the user's own wall through the API and keeps the local wall and comment caches in
 * step, and supplies the small RxJava functions, predicates and consumers that reactive pipelines
 * chain together. postToWall builds a JSON body from the post type, sends it through
 * WallApiService, and saves the returned post into wallCacheSource on success. The nested helpers
 * map Retrofit responses to success flags, drop error notifications, and pass errors to a weakly
 * held UiCallback through reportError. Others wrap API or cached lists as LoadWallAction.WallPage,
 * or rewrite cached wall posts and comments through the CacheDatabase2 session. The error
 * reporters return each notification unchanged, so they only add side effects.
 */
package com.cysavik.profile.data

import com.google.gson.JsonObject
import com.cysavik.api.ApiService
import com.cysavik.api.UiCallback
import com.cysavik.api.WallApiService
import com.cysavik.cache.CacheDatabase2
import com.cysavik.database2.ChatARObject
import com.cysavik.database2.Comment
import com.cysavik.database2.WallPost
import com.cysavik.profile.usecase.LoadWallAction
import io.reactivex.Flowable
import io.reactivex.Notification
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.internal.util.NotificationLite
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.Comparator
import java.util.TreeSet
import java.util.concurrent.Callable
import javax.inject.Singleton
import de.greenrobot.dao.query.QueryBuilder
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.HttpException
import retrofit2.Response

@Singleton
class WallRepository(val wallApiService: WallApiService, val wallCacheSource: WallPostRepository) {
    /**
     * IMAGE, VIDEO and VIDEO_AR send an "attachment" object holding image_id or video_id; AR sends
     * the AR object's JSON as the attachment; any other type sends only "type". A null id is
     * written by Gson's addProperty as a JSON null, so IMAGE without imageId sends "image_id":
     * null.
     */
    fun postToWall(type: WallPost.TYPES, imageId: Long? = null, videoId: Long? = null, chatARObject: ChatARObject? = null): Single<WallPost> {
        val root = JsonObject()
        root.addProperty("type", type.toString())
        val attachment = JsonObject()
        when (type) {
            WallPost.TYPES.IMAGE -> {
                attachment.addProperty("image_id", imageId)
                root.add("attachment", attachment)
            }
            WallPost.TYPES.VIDEO -> {
                attachment.addProperty("video_id", videoId)
                root.add("attachment", attachment)
            }
            WallPost.TYPES.VIDEO_AR -> {
                attachment.addProperty("video_id", videoId)
                root.add("attachment", attachment)
            }
            WallPost.TYPES.AR -> {
                // For AR, chatARObject must be non-null; otherwise the call throws before any
                // request is built or sent.
                root.add("attachment", chatARObject!!.toJson(false))
            }
            else -> {
            }
        }

        // doOnSuccess saves the post before downstream subscribers receive it; a failed request
        // reaches them as an error and leaves the cache untouched.
        return wallApiService.postToSelfWall(ApiService.getAuthHeader(), root).doOnSuccess(Consumer<WallPost> { post -> wallCacheSource.saveWallPost(post) })
    }

    /**
     * Removes the cached wall post row for postId only when given true; false leaves the cache as
     * is, and a null input throws on the non-null assertion.
     */
    internal class WallPostDeleter(private val repository: WallRepository, private val postId: Long) : Consumer<Boolean> {
        override fun accept(successful: Boolean?) {
            if (successful!!) {
                val session = CacheDatabase2.getCallbacks()
                session.wallPostDao.deleteByKey(postId)
            }
        }
    }

    /**
     * True only for HTTP statuses 200 to 299, as Retrofit's isSuccessful defines it.
     */
    internal object SuccessMapper : Function<Response<*>, Boolean> {
        @Throws(Exception::class)
        override fun apply(response: Response<*>): Boolean? {
            return response.isSuccessful()
        }
    }

    /**
     * Reads the cached wall posts once and emits a single Boolean telling whether they differ from
     * the given ids.
     */
    internal class PostIdsFilter(private val repository: WallRepository) : Function<List<Long>, Flowable<Any>> {
        @Throws(Exception::class)
        override fun apply(postIds: List<Long>): Flowable<Any> {
            return repository.wallCacheSource.wallPosts.toFlowable().map(PostIdsMatcher(postIds)).flatMap(BooleanToSingle)
        }

        // true when the posts differ from the given ids
        private class PostIdsMatcher(private val postIds: List<Long>) : Function<List<WallPost>, Boolean> {
            @Throws(Exception::class)
            override fun apply(posts: List<WallPost>): Boolean? {
                // Equal sizes fall through to a per-post check; any size mismatch is a difference.
                // For example, ids [1, 2] against cached ids 1 and 3 gives true, against 1 and 2
                // gives false. Only cached ids are looked up in the list, so cached ids 1 and 1
                // against [1, 2] also give false.
                if (posts.size == postIds!!.size) {
                    for (post in posts) {
                        if (!postIds.contains(post.id)) {
                            return true
                        }
                    }

                    return false
                }

                return true
            }
        }

        /**
         * Wraps the flag in a one-item Flowable so the flatMap above emits it unchanged.
         */
        private object BooleanToSingle : Function<Boolean, Flowable<Any>> {
            override fun apply(successful: Boolean): Flowable<Any> {
                return Flowable.just<Any>(successful)
            }
        }
    }

    /**
     * Lets onNext and onComplete notifications through and drops onError ones; NoErrorFilterAlt
     * and NoErrorFilterB apply the same test.
     */
    internal object NoErrorFilter : Predicate<Notification<*>> {
        @Throws(Exception::class)
        override fun test(n: Notification<*>): Boolean {
            return !n.isOnError
        }
    }

    /**
     * Unwraps a ProfileLikes body to its likes field.
     */
    internal object ResultBodyMapper : Function<ProfileLikes, Any> {
        @Throws(Exception::class)
        override fun apply(data: ProfileLikes): Any? {
            return data.likes
        }
    }

    /**
     * For an error notification, reports it through reportError only while the callback is still
     * referenced; with a null or cleared reference nothing is reported, not even the stack trace.
     * ErrorReporterRetry and ErrorReporterRetryAlt behave the same way.
     */
    internal class ErrorReporter(private val repository: WallRepository, private val callbackRef: WeakReference<UiCallback>?) : Function<Notification<*>, Notification<*>> {

        @Throws(Exception::class)
        override fun apply(q: Notification<*>): Notification<*> {
            val error = q.error
            if (error != null) {
                val callback = if (callbackRef != null) callbackRef.get() else null
                if (callback != null) {
                    WallRepository.reportError(error, callback)
                }
            }

            return q
        }
    }

    internal class ErrorReporterRetry(private val repository: WallRepository, private val callbackRef: WeakReference<UiCallback>?) : Function<Notification<*>, Notification<*>> {

        @Throws(Exception::class)
        override fun apply(q: Notification<*>): Notification<*> {
            val error = q.error
            if (error != null) {
                val callback = if (callbackRef != null) callbackRef.get() else null
                if (callback != null) {
                    WallRepository.reportError(error, callback)
                }
            }

            return q
        }
    }

    internal class ErrorReporterRetryAlt(private val repository: WallRepository, private val callbackRef: WeakReference<UiCallback>?) : Function<Notification<*>, Notification<*>> {

        @Throws(Exception::class)
        override fun apply(q: Notification<*>): Notification<*> {
            val error = q.error
            if (error != null) {
                val callback = if (callbackRef != null) callbackRef.get() else null
                if (callback != null) {
                    WallRepository.reportError(error, callback)
                }
            }

            return q
        }
    }

    internal object NoErrorFilterAlt : Predicate<Notification<*>> {
        @Throws(Exception::class)
        override fun test(n: Notification<*>): Boolean {
            return !n.isOnError
        }
    }

    internal object NoErrorFilterB : Predicate<Notification<*>> {
        @Throws(Exception::class)
        override fun test(n: Notification<*>): Boolean {
            return !n.isOnError
        }
    }

    /**
     * Wraps the response's wallItems in a WallPage with the flag true, while ListToResult and
     * ListToResultEmpty wrap a plain list with false.
     */
    internal object ListWrapperToResult : Function<WallPostsResponse, LoadWallAction.WallPage> {
        @Throws(Exception::class)
        override fun apply(listWrapper: WallPostsResponse): LoadWallAction.WallPage? {
            return LoadWallAction.WallPage(listWrapper.wallItems, true)
        }
    }

    internal object ListToResult : Function<List<WallPost>, LoadWallAction.WallPage> {
        @Throws(Exception::class)
        override fun apply(posts: List<WallPost>): LoadWallAction.WallPage? {
            return LoadWallAction.WallPage(posts, false)
        }
    }

    internal object ListWrapperToResultAlt : Function<WallPostsResponse, LoadWallAction.WallPage> {
        @Throws(Exception::class)
        override fun apply(listWrapper: WallPostsResponse): LoadWallAction.WallPage? {
            return LoadWallAction.WallPage(listWrapper.wallItems, true)
        }
    }

    internal object ListToResultEmpty : Function<List<WallPost>, LoadWallAction.WallPage> {
        @Throws(Exception::class)
        override fun apply(posts: List<WallPost>): LoadWallAction.WallPage? {
            return LoadWallAction.WallPage(posts, false)
        }
    }

    /**
     * Clears every cached wall post row and then saves each post of the page, so an empty page
     * leaves the table empty. A null page throws after nothing has been deleted.
     */
    internal class WallPostsReplacer(private val repository: WallRepository) : Consumer<LoadWallAction.WallPage> {
        override fun accept(model: LoadWallAction.WallPage?) {
            val posts = model!!.posts
            val session = CacheDatabase2.getCallbacks()
            session.wallPostDao.deleteAll()
            for (post in posts) {
                repository.wallCacheSource.saveWallPost(post)
            }
        }
    }

    /**
     * Updates the in-memory cachedPosts map, keyed by owner_rel_id, of TreeSets ordered by
     * WallPostIdComparator.
     */
    internal class WallPostCacheUpdater(private val repository: WallRepository) : Consumer<LoadWallAction.WallPage> {
        override fun accept(model: LoadWallAction.WallPage?) {
            val cache = repository.wallCacheSource
            val posts = model!!.posts
            //for empty saved posts
            if (posts.size > 0) {
                // Only the first post's owner set is cleared: a page whose first post has owner 5
                // empties set 5, while posts of any other owner are added to their sets without
                // clearing them. An empty page clears nothing.
                val savedPosts = cache.cachedPosts.get(posts[0].owner_rel_id)
                savedPosts?.clear()
            }

            for (post in posts) {
                if (cache.cachedPosts.get(post.owner_rel_id) == null) {
                    // Sets are created on first use; because a TreeSet keeps one element per
                    // comparator-equal key, a post the comparator ties with an existing one is not
                    // added.
                    cache.cachedPosts.put(post.owner_rel_id, TreeSet<WallPost>(WallPostRepository.WallPostIdComparator))
                }
                cache.cachedPosts.get(post.owner_rel_id)!!.add(post)
            }
        }
    }

    /** Runs a wall request when invoked (on subscription, through InvokeFunctionCallable). */
    internal open class CallFunction(private val call: Call<ResponseBody>) : () -> Response<*> {
        /**
         * execute() blocks the calling thread, and a Retrofit Call can be executed only once, so
         * each instance can run its request a single time.
         */
        override fun invoke(): Response<*> = call.execute()
    }

    /**
     * PostLikeFunction, DeleteLikeFunction, DeleteWallPostFunction and CancelableCallFunction add
     * no behavior to CallFunction.
     */
    internal class PostLikeFunction(call: Call<ResponseBody>) : CallFunction(call)

    internal class DeleteLikeFunction(call: Call<ResponseBody>) : CallFunction(call)

    internal class DeleteWallPostFunction(call: Call<ResponseBody>) : CallFunction(call)

    internal class CancelableCallFunction(call: Call<ResponseBody>) : CallFunction(call)

    /** Reads the comments of a query when invoked. */
    internal class CommentsQueryCallable(private val query: QueryBuilder<Comment>) : () -> List<Comment> {
        /**
         * Runs the greenDAO query synchronously on each invocation, so each call reads the current
         * rows.
         */
        override fun invoke(): List<Comment> = query.list()
    }

    /**
     * Returns the list given at construction on every call, as the same reference, not a copy.
     */
    internal class ListCallable(private val list: List<Long>) : Callable<List<Long>> {
        @Throws(Exception::class)
        override fun call(): List<Long> {
            return list
        }
    }

    internal object SuccessMapperAlt : Function<Response<*>, Boolean> {
        @Throws(Exception::class)
        override fun apply(response: Response<*>): Boolean? {
            return response.isSuccessful()
        }
    }

    /**
     * Maps a delete-comment response to its success flag; the local comment row is removed as a
     * side effect.
     */
    internal class CommentDeleter(private val commentId: Long) : Function<Response<*>, Boolean> {

        @Throws(Exception::class)
        override fun apply(response: Response<*>): Boolean? {
            val session = CacheDatabase2.getCallbacks()
            // The local row is removed only when the request was successful.
            if (response.isSuccessful()) {
                session.commentDao.deleteByKey(commentId)
            }
            return response.isSuccessful()
        }
    }

    internal object ResponseSuccessCheck : Function<Response<*>, Boolean> {
        @Throws(Exception::class)
        override fun apply(response: Response<*>): Boolean? {
            return response.isSuccessful()
        }
    }

    /**
     * Stamps postId onto every comment of the container, sorts that list in place by creation
     * time, earliest first, and returns the same list.
     */
    internal class CommentPostIdApplier(private val postId: Long) : Function<ProfileComments, List<Comment>> {
        @Throws(Exception::class)
        override fun apply(container: ProfileComments): List<Comment>? {
            for (comment in container.comments) {
                comment.setPostId(postId)
            }

            Collections.sort(container.comments, CommentPostIdComparator)
            return container.comments
        }

        // orders comments by their creation time
        private object CommentPostIdComparator : Comparator<Comment> {
            override fun compare(x: Comment, y: Comment): Int {
                // The difference is truncated to Int; Kotlin clamps out-of-range doubles to the
                // Int bounds, so the sign stays right for large gaps. For example, created 3000
                // against 1000 gives 2000, placing x after y, and a gap below 1 counts as equal,
                // so those comments keep their order in the stable sort.
                return (x.created.toDouble() - y.created.toDouble()).toInt()
            }
        }
    }

    internal object CommentSaver : Consumer<List<Comment>> {
        @Throws(Exception::class)
        override fun accept(comments: List<Comment>?) {
            val session = CacheDatabase2.getCallbacks()
            // Writes all comments in one transaction, replacing rows whose keys already exist.
            session.commentDao.insertOrReplaceInTx(comments)
        }
    }

    internal class CommentSorter : Function<List<Comment>, List<Comment>> {
        @Throws(Exception::class)
        override fun apply(comments: List<Comment>): List<Comment>? {
            // Sorts in place, earliest created first, by the same rule as CommentPostIdComparator,
            // and returns the same list.
            Collections.sort(comments, CommentListDescComparator)
            return comments
        }

        // orders comments by their creation time
        private object CommentListDescComparator : Comparator<Comment> {
            override fun compare(x: Comment, y: Comment): Int {
                return (x.created.toDouble() - y.created.toDouble()).toInt()
            }
        }
    }

    companion object {
        @JvmStatic
        fun reportError(error: Throwable, callback: UiCallback) {
            error.printStackTrace()
            if (error is HttpException) {
                val code = error.response()!!.code()
                val message = error.response()!!.message()
                // HTTP failures report their status code through onHttpError. Any other exception,
                // not only runtime errors, ends in onFail.
                callback.onHttpError(code)
            } else if (error is SocketTimeoutException) {
                // SocketTimeoutException is an IOException, so this branch has to come before the
                // IOException check; otherwise timeouts would reach onNetworkError.
                callback.onTimeout()
            } else if (error is IOException) {
                callback.onNetworkError()
            } else {
                val message = error.message
                callback.onFail()
            }
        }
    }
}
