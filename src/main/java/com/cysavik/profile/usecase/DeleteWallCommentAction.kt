/*
 * Deletes one comment from a wall post. The delete call is created while the Flowable is built. It
 * is invoked only at subscription, through InvokeFunctionCallable and CancelableCallFunction.
 * CommentDeleter then maps its result into the single Boolean the subscriber receives.
 */
package com.cysavik.profile.usecase

import com.cysavik.api.ApiService
import com.cysavik.basemvp.BaseUseCase
import com.cysavik.profile.data.InvokeFunctionCallable
import com.cysavik.profile.data.WallRepository
import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.Single

class DeleteWallCommentAction(
        private val wallPostRepository: WallRepository,
        subscribeOn: Scheduler?,
        observeOn: Scheduler?):
        BaseUseCase<Boolean, Pair<Long, Long>>(subscribeOn, observeOn) {
    /**
     * The pair holds the post id first and the comment id second; swapping them sends the wrong
     * ids to the server.
     */
    override fun buildObservable(parameter: Pair<Long, Long>): Flowable<Boolean> {
        val postId = parameter.first
        val commentId = parameter.second

        val scalarResultCall = wallPostRepository.wallApiService.deleteComment(
                ApiService.getAuthHeader(),
                postId,
                commentId)

        return Single.fromCallable(InvokeFunctionCallable(
                WallRepository.CancelableCallFunction(scalarResultCall)))
                .map(WallRepository.CommentDeleter(commentId))
                .toFlowable()
    }
}
