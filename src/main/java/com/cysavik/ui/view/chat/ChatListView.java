/*
 * MVP view contract for a list of Chatter subtypes: show a first page or append more, either
 * possibly null, report API errors, and answer whether more pages remain.
 */
package com.cysavik.ui.view.chat;

import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.cysavik.api.ApiResultType;
import com.cysavik.basemvp.MvpView;
import com.cysavik.domain_layer.chatter.Chatter;

import java.util.List;

public interface ChatListView<T extends Chatter> extends MvpView {
    @UiThread
    void showApiError(ApiResultType error);

    @UiThread
    void showChatters(@Nullable List<T> items);

    @UiThread
    void appendChatters(@Nullable List<T> moreItems);

    boolean hasMore();

}
