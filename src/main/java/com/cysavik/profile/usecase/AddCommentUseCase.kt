/*
 * Posts a comment through the wall API and emits the server's Comment unchanged. When the post
 * belongs to the current user, it first raises that post's cached comment count by one.
 */
package com.cysavik.profile.usecase

import com.google.gson.JsonObject
import com.cysavik.api.ApiService
import com.cysavik.basemvp.BaseUseCase
import com.cysavik.cache.CacheDatabase
import com.cysavik.database2.Comment
import com.cysavik.model.chat.CurrentUser
import com.cysavik.profile.data.WallRepository
import io.reactivex.functions.Function
import io.reactivex.Flowable
import io.reactivex.Scheduler

class AddCommentUseCase(
    private val wallPostRepository: WallRepository,
    subscribeScheduler: Scheduler?,
    observeScheduler: Scheduler?
) : BaseUseCase<Comment, AddCommentUseCase.CommentParams>(subscribeScheduler, observeScheduler) {
    class CommentParams(val text:String, val postId:Long, val userId: Long)

    /**
     * Params must be non-null, or the !! throws. The request body is a JSON object that holds only
     * the text field.
     */
    override fun buildObservable(params: CommentParams?): Flowable<Comment> =
            wallPostRepository.wallApiService.postComment(ApiService.getAuthHeader(), params!!.postId, JsonObject().apply { addProperty("text", params.text) })
                    .map(CommentCountHandler(params))
                    .toFlowable()

    private class CommentCountHandler(val params: CommentParams): Function<Comment,Comment>{
        @Throws(Exception::class)
        override fun apply(comment: Comment): Comment {
            // Only the current user's post counter is touched. A cached count of 2 becomes 3, and
            // if load finds no row for postId it yields null and nothing is written.
            if(params.userId == CurrentUser.getCurrentUserId()){
                val postInfo = CacheDatabase.getCallbacks().postInfoDao.load(params.postId)

                postInfo?.apply {
                    commentsCount += 1
                    CacheDatabase.getCallbacks().postInfoDao.insertOrReplace(postInfo)
                }

            }
            return comment
        }

    }

}
