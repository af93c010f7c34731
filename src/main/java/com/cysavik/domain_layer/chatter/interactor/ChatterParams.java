/*
 * Mutable filter, refresh and current-chat settings shared by chatter queries.
 */
package com.cysavik.domain_layer.chatter.interactor;

public class ChatterParams {
    public String filter;
    public long requestId;
    public boolean forceRefresh;
    public Long currentChatId;
    public boolean excludeCurrentChat;
}
