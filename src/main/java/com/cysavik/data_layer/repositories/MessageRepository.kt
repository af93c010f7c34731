/*
 * Fetches one message by id as a one-item Flowable.
 */
package com.cysavik.data_layer.repositories

import com.cysavik.api.ApiService
import com.cysavik.database2.Message
import io.reactivex.Flowable
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MessageRepository @Inject constructor(api: ApiService) : BaseRepository(api) {

    fun getMessage(id: String): Flowable<Message> {
        return api.getMessageAsync(id)
                .map(MessageTracker)
                .toFlowable()
    }

    companion object {
        private val TAG = MessageRepository::class.java.simpleName
    }
}
