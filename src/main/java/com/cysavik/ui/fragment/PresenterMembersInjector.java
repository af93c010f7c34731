/*
 * Dagger members injector that sets a ChatListFragment's presenter from a provider.
 */
package com.cysavik.ui.fragment;

import com.cysavik.ui.view.chat.chatlist.ChatsPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PresenterMembersInjector implements MembersInjector<ChatListFragment> {
    private Provider<ChatsPresenter> presenterProvider;

    public PresenterMembersInjector(Provider<ChatsPresenter> presenterProvider) {
        this.presenterProvider = presenterProvider;
    }

    @Override
    public final void injectMembers(ChatListFragment instance) {
        // A new provider result is fetched on each injection, and whether it is shared depends on
        // the provider's scope.
        injectPresenter(instance, presenterProvider.get());
    }

    /**
     * This static helper allows the field to be assigned without a provider.
     */
    public static void injectPresenter(ChatListFragment instance,
                                       ChatsPresenter presenter) {
        instance.presenter = presenter;
    }
}
