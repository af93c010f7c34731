package com.cysavik.ui.fragment;

import com.cysavik.basemvp.Navigator;
import com.cysavik.ui.view.chat.ExtendedChatView;
import com.cysavik.ui.view.chat.chatlist.ChatListPresenterContract;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Dagger members injector that fills ChatListFragment.presenter from the provider.
 */
public final class PresenterMembersInjector implements MembersInjector<ChatListFragment> {
    private Provider<ChatListPresenterContract<ExtendedChatView, Navigator>> presenterProvider;

    @Override
    public final void injectMembers(ChatListFragment instance) {
        injectPresenter(instance, presenterProvider.get());
    }

    /**
     * Static, so it can be called without an injector instance. It assigns the given presenter as
     * passed.
     */
    public static void injectPresenter(ChatListFragment instance,
                                       ChatListPresenterContract<ExtendedChatView, Navigator> presenter) {
        instance.presenter = presenter;
    }
}
