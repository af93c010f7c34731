package com.cysavik.domain_layer

import com.cysavik.basemvp.BaseUseCase
import com.cysavik.data_layer.repositories.MessageRepository
import io.reactivex.z

class MessageLoader constructor(subscribeScheduler: z, observeScheduler: z,
                                private val messageRepository: MessageRepository) :
    BaseUseCase<MessageLoader.Param>(subscribeScheduler, observeScheduler) {
    /**
     * Emits whatever the repository returns for this message id; nothing is mapped or cached here.
     */
    override fun buildObservable(parameter: Param) = messageRepository.getMessage(parameter.id)

    private val tag = MessageLoader::class.java.simpleName

    data class Param(val id: String)
}
