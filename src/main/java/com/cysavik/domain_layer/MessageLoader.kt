/*
 * Use case that loads one message by its string id: the base class takes both schedulers, and
 * buildObservable hands the id from Param straight to the message repository.
 */
package com.cysavik.domain_layer

import com.cysavik.basemvp.BaseUseCase
import com.cysavik.data_layer.repositories.MessageRepository
import com.cysavik.database2.Message
import io.reactivex.Scheduler

class MessageLoader constructor(subscribeScheduler: Scheduler, observeScheduler: Scheduler,
                                private val messageRepository: MessageRepository) :
    BaseUseCase<Message, MessageLoader.Param>(subscribeScheduler, observeScheduler) {
    /**
     * The repository stream is returned unchanged, with no mapping or filtering here.
     */
    override fun buildObservable(parameter: Param) = messageRepository.getMessage(parameter.id)

    private val tag = MessageLoader::class.java.simpleName

    data class Param(val id: String)
}
