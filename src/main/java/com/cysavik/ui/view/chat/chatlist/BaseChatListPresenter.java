/*
 * Shared presenter logic for chat-list screens: it loads the combined chat and user list through
 * GetChatterListInteractor, hands each result to the view through ChatListSubscriber, and pushes
 * filter text into ChatterFilterInteractor. initialLoadData runs a first load that also subscribes
 * to filtered updates. reloadChatList and refresh rerun the load without adding that subscription.
 * Subclasses supply getTag and may override onChatListLoaded and onChatListDisplayed, which
 * ChatListSubscriber calls for every result. detachView disposes the three interactors and clears
 * the router.
 */
package com.cysavik.ui.view.chat.chatlist;

import android.support.annotation.NonNull;

import com.cysavik.api.ApiResultType;
import com.cysavik.api.exception.ApiException;
import com.cysavik.app.CysavikApp;
import com.cysavik.basemvp.BasePresenter;
import com.cysavik.data_layer.repositories.Provider;
import com.cysavik.domain_layer.chatter.ChatterFilterInteractor;
import com.cysavik.domain_layer.chatter.ChatterInteractor;
import com.cysavik.domain_layer.chatter.ChatterListResult;
import com.cysavik.domain_layer.chatter.GetChatterListInteractor;
import com.cysavik.domain_layer.chatter.ChatterListParameter;
import com.cysavik.domain_layer.chatter.interactor.ChatterListParams;
import com.cysavik.domain_layer.chatter.suggest.ChatterListInteractor;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.view.chat.ChatListMvpView;
import com.cysavik.util.ProgressObserver;

import java.util.List;

public abstract class BaseChatListPresenter<T extends ChatListMvpView, Router> extends BasePresenter<T, Router>
        implements ChatListMvpPresenter<T, Router> {
    /**
     * Protected so subclasses can start their own requests: ChatsPresenter removes chats with
     * chatterInteractor, and ChatPickerPresenter runs its own reload through
     * getChatterListInteractor.
     */
    protected ChatterInteractor chatterInteractor;
    protected GetChatterListInteractor getChatterListInteractor;
    private ChatterFilterInteractor chatterFilter;

    public BaseChatListPresenter(ChatterInteractor chatterInteractor, GetChatterListInteractor getChatterListInteractor,
            ChatterFilterInteractor chatterFilter) {
        this.chatterInteractor = chatterInteractor;
        this.getChatterListInteractor = getChatterListInteractor;
        this.chatterFilter = chatterFilter;
    }

    @Override
    public void initialLoadData(boolean force) {
        // force goes on into ChatterListParameter; reloaded=false makes this the only path in this
        // class that also subscribes chatterFilter to filtered updates.
        loadChatList(force, false);
    }

    @Override
    public void detachView() {
        // Base teardown runs first, then each interactor this class holds is disposed. Router is
        // set to null, and ChatsPresenter's navigation helpers check for null before using it.
        super.detachView();
        getTag();
        chatterInteractor.dispose();
        getChatterListInteractor.dispose();
        chatterFilter.dispose();
        router = null;
    }

    @Override
    public final void filterChatList(@NonNull String filter) {
        CysavikApp.getInstance().logEvent(getTag() + " filterChatList filterStr = " + filter);
        // Filtering pushes onto the shared ChatterFilterInteractor subject instead of starting a new load.
        chatterFilter.filterSubject.onNext(filter);
    }

    public void reloadChatList() {
        // reloaded=true is reported to onChatListLoaded, and no second filter subscription is
        // added on top of the one from the first load.
        loadChatList(false, true);
    }

    /**
     * Chats and users both come from memory, then DB, then API, with the filter cleared. force
     * goes into the request. reloaded reaches onChatListLoaded; a first load (not reloaded) then
     * follows the chat and user changes, narrowed by filterChatList's text.
     */
    private void loadChatList(boolean force, boolean reloaded) {
        ChatterListParams chatListParams = new ChatterListParams(Provider.MEMORY_OR_DB_OR_API);
        chatListParams.filter = "";
        ChatterListParameter params = new ChatterListParameter(chatListParams,
                new ChatterListInteractor.Params(Provider.MEMORY_OR_DB_OR_API, false), force);
        // Results arrive in ChatListSubscriber, which chooses between setChatList and
        // updateChatList by result.provider.
        getChatterListInteractor.executeWith(params, new ChatListSubscriber(reloaded));
        if (!reloaded) {
            // The same params object is given to chatterFilter, and each filtered result's value
            // goes to updateChatList rather than setChatList.
            chatterFilter.subscribe(params, result -> getMvpView().updateChatList((List) ((ChatterListResult) result).value));
        }
    }

    @Override
    public boolean refresh() {
        // The list reloads unless both stored flags are true; a missing key counts as false and so
        // triggers the reload. The method returns true either way.
        if (!TinyDbWrap.TinyDbHolder.getInstance().getBoolean("0s98dfsd0f980sdf845", false)
                || !TinyDbWrap.TinyDbHolder.getInstance().getBoolean("9sdf98s098df09sa8df09844", false)) {
            reloadChatList();
        }
        return true;
    }

    protected abstract String getTag();

    /**
     * Hooks called from ChatListSubscriber.onNext: onChatListLoaded runs before the view list is
     * touched, and onChatListDisplayed runs afterwards, only while the view reports isActive. Both
     * are empty here.
     */
    protected void onChatListLoaded(boolean reloaded) {}

    protected void onChatListDisplayed() {}

    /**
     * Inner class, so it can reach the presenter's view and hooks; the only state it keeps is the
     * reloaded flag of the load that created it.
     */
    protected final class ChatListSubscriber extends ProgressObserver {
        private boolean reloaded;

        @Override
        public final void onNext(Object o) {
            ChatterListResult result = (ChatterListResult) o;
            BaseChatListPresenter.this.onChatListLoaded(reloaded);
            List chatterList = (List) result.value;
            // A null value is still passed on to setChatList or updateChatList; only the size log
            // is skipped.
            if (chatterList != null) {
                CysavikApp.getInstance().logEvent("SimpleDisposableSubscriberImpl start result.getChatterList().size = " + chatterList.size());
            }
            // Local results replace the list, anything else updates it
            switch (result.provider) {
                case DB:
                case MEMORY_OR_DB:
                case TEMP_CHAT_LIST_FROM_CACHE:
                    BaseChatListPresenter.this.getMvpView().setChatList(chatterList);
                    break;
                default:
                    BaseChatListPresenter.this.getMvpView().updateChatList(chatterList);
                    break;
            }
            BaseChatListPresenter.this.getTag();
            new StringBuilder("GetChatterListInteractor ").append(chatterList).append(" provider = ").append(result.provider);
            CysavikApp.getInstance().logEvent("SimpleDisposableSubscriberImpl finish");
            if (BaseChatListPresenter.this.getMvpView().isActive()) {
                BaseChatListPresenter.this.onChatListDisplayed();
            }
        }

        public ChatListSubscriber(boolean reloaded) {
            this.reloaded = reloaded;
        }

        @Override
        public final void onError(Throwable e) {
            // An ApiException brings its own ApiResultType to the view; any other throwable is
            // shown as COMMON_ERROR.
            if (e instanceof ApiException) {
                ApiException apiException = (ApiException) e;
                BaseChatListPresenter.this.getMvpView().showChatListError(apiException.getApiResultType());
                return;
            }
            BaseChatListPresenter.this.getMvpView().showChatListError(ApiResultType.COMMON_ERROR);
        }
    }
}
