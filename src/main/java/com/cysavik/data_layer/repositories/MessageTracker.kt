package com.cysavik.data_layer.repositories

import com.cysavik.database2.Message
import com.cysavik.model.chat.MessageProcessor
import io.reactivex.functions.Function

// Hands each fetched message to the chat message processor and passes it on unchanged.
internal object MessageTracker : Function<Message, Message> {

    override fun apply(message: Message): Message {
        // This runs inside map, so an exception from processing reaches subscribers as an error.
        // Notification, sound, push and history flags are reset first.
        MessageProcessor.getInstance().processMessages(MessageProcessor.MessageBatch(message)
                .resetNotification()
                .resetSound()
                .resetPush()
                .resetFromHistory())

        return message
    }

}
