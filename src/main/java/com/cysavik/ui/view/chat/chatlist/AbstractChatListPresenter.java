package com.cysavik.ui.view.chat.chatlist;

import com.cysavik.api.ApiResultType;
import com.cysavik.api.exception.ApiException;
import com.cysavik.basemvp.BasePresenter;
import com.cysavik.data_layer.repositories.Provider;
import com.cysavik.domain_layer.chatter.ChatterFilterInteractor;
import com.cysavik.domain_layer.chatter.ChatterListParameter;
import com.cysavik.domain_layer.chatter.ChatterListResult;
import com.cysavik.domain_layer.chatter.ChatterListUpdatesInteractor;
import com.cysavik.domain_layer.chatter.GetChatterListInteractor;
import com.cysavik.domain_layer.chatter.interactor.ChatterListParams;
import com.cysavik.domain_layer.chatter.suggest.ChatterListInteractor;
import com.cysavik.ui.view.chat.ChatListView;
import com.cysavik.ui.view.chat.ChatMvpContract;

import java.util.List;

/**
 * Chat list presenter for pickers (forward, share). A reload loads the chatters once and hands
 * them to the view; the update interactor then keeps the view up to date with the list narrowed
 * to the current filter text.
 */
public abstract class AbstractChatListPresenter<V extends ChatListView, Router> extends BasePresenter<V, Router>
        implements ChatMvpContract.ChatListBaseContract<V, Router> {
    protected final GetChatterListInteractor listInteractor;
    protected final ChatterListUpdatesInteractor updateInteractor;
    protected final ChatterFilterInteractor filterInteractor;
    private boolean subscribedToUpdates;

    public AbstractChatListPresenter(GetChatterListInteractor listInteractor,
                                     ChatterListUpdatesInteractor updateInteractor,
                                     ChatterFilterInteractor filterInteractor) {
        this.listInteractor = listInteractor;
        this.updateInteractor = updateInteractor;
        this.filterInteractor = filterInteractor;
    }

    protected abstract String getTag();

    @Override
    public void reloadChats(boolean force) {
        ChatterListParams source = new ChatterListParams(force ? Provider.API_FIRST_PAGE : Provider.MEMORY_OR_DB_OR_API);
        source.forceRefresh = force;
        source.filter = "";
        ChatterListParameter parameter = new ChatterListParameter(source,
                new ChatterListInteractor.Params(Provider.MEMORY_OR_DB_OR_API, false));
        listInteractor.subscribeWithError(parameter, this::onChattersLoaded, e -> onLoadError((Throwable) e));
        if (!subscribedToUpdates) {
            subscribedToUpdates = true;
            updateInteractor.subscribe(parameter, this::onChattersUpdated);
        }
    }

    @Override
    public void filterChats(String filter) {
        new StringBuilder(String.valueOf(getTag())).append(" filterChats ").append(filter);
        updateInteractor.filterSubject.onNext(filter);
    }

    @Override
    public void detachView() {
        listInteractor.dispose();
        filterInteractor.dispose();
        updateInteractor.dispose();
        subscribedToUpdates = false;
        super.detachView();
    }

    @SuppressWarnings("unchecked")
    private void onChattersLoaded(Object o) {
        V view = getMvpView();
        if (view != null) {
            view.showChatters((List) ((ChatterListResult) o).value);
        }
    }

    @SuppressWarnings("unchecked")
    private void onChattersUpdated(Object o) {
        V view = getMvpView();
        if (view != null) {
            view.appendChatters((List) ((ChatterListResult) o).value);
        }
    }

    private void onLoadError(Throwable e) {
        V view = getMvpView();
        if (view == null) {
            return;
        }
        if (e instanceof ApiException) {
            view.showApiError(((ApiException) e).getApiResultType());
        } else {
            view.showApiError(ApiResultType.COMMON_ERROR);
        }
    }
}
