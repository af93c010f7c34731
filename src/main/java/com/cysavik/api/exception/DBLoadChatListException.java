/*
 * Every constructor types this exception as DB_LOAD_CHAT_LIST_EXCEPTION; the Throwable form keeps
 * the underlying error in getOtherException() rather than as the standard cause.
 */
package com.cysavik.api.exception;

import com.cysavik.api.ApiResultType;

public class DBLoadChatListException extends ApiException {


    public DBLoadChatListException(){
        super(ApiResultType.DB_LOAD_CHAT_LIST_EXCEPTION);
    }

    public DBLoadChatListException(String detailMessage) {
        super(detailMessage, ApiResultType.DB_LOAD_CHAT_LIST_EXCEPTION);
    }

    public DBLoadChatListException(Throwable e) {
        super(e, ApiResultType.DB_LOAD_CHAT_LIST_EXCEPTION);
    }
}
