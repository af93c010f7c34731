package com.cysavik.util.chat;

import com.cysavik.database2.ChatCall;
import com.cysavik.database2.Message;

public final class ChatMessages$1 implements Runnable {
    final String val$callType;
    final Double val$duration;
    final Long val$id;
    final Long val$chatId;
    final String val$callStatus;

    public ChatMessages$1(Long id, String callType, String callStatus, Double duration, Long chatId) {
        this.val$id = id;
        this.val$callType = callType;
        this.val$callStatus = callStatus;
        this.val$duration = duration;
        this.val$chatId = chatId;
    }

    /**
     * Builds a call message whose call id and message id are both the given id, then sends it with
     * start type 1023. The call is always set, so preparation cannot fail for it.
     */
    @Override
    public final void run() {
        final Message message = new Message();
        message.setType("call");

        final ChatCall call = new ChatCall();
        call.setId(this.val$id);
        call.setCallType(this.val$callType);
        call.setCallStatus(this.val$callStatus);
        call.setDuration(this.val$duration.longValue());
        message.setCall(call);

        ChatMessages.prepareNewMessage(message, this.val$id, this.val$chatId);
        ChatMessages.startSendService(message, 1023);
    }
}
