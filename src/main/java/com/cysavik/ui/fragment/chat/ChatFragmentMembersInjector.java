/*
 * Each injectMembers call asks every provider for a fresh get, so whether the fragment receives a
 * shared instance or a new one depends on how those providers are bound. The static setters each
 * assign a single field directly, without going through a provider.
 */
package com.cysavik.ui.fragment.chat;

import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.service.download.DownloadClient;
import com.cysavik.util.chat.ChatImageLoader;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Dagger members injector for ChatFragment. It fills downloadClient, chatImageLoader and executor
 * from their providers.
 */
public final class ChatFragmentMembersInjector implements MembersInjector {
    private Provider<DownloadClient> downloaderProvider;
    private Provider<ChatImageLoader> chatImageLoaderProvider;
    private Provider<NamedThreadPoolExecutor> executorProvider;

    public ChatFragmentMembersInjector(Provider<DownloadClient> downloaderProvider, Provider<ChatImageLoader> chatImageLoaderProvider, Provider<NamedThreadPoolExecutor> executorProvider) {
        this.downloaderProvider = downloaderProvider;
        this.chatImageLoaderProvider = chatImageLoaderProvider;
        this.executorProvider = executorProvider;
    }

    /**
     * Same as the constructor. The providers are only stored here and are not called until
     * injectMembers runs.
     */
    public static MembersInjector create(Provider<DownloadClient> downloaderProvider, Provider<ChatImageLoader> chatImageLoaderProvider, Provider<NamedThreadPoolExecutor> executorProvider) {
        return new ChatFragmentMembersInjector(downloaderProvider, chatImageLoaderProvider, executorProvider);
    }

    @Override
    public final void injectMembers(Object o) {
        // Anything other than a ChatFragment fails this cast with ClassCastException.
        ChatFragment chatFragment = (ChatFragment) o;
        chatFragment.downloadClient = (DownloadClient) this.downloaderProvider.get();
        chatFragment.chatImageLoader = (ChatImageLoader) this.chatImageLoaderProvider.get();
        chatFragment.executor = (NamedThreadPoolExecutor) this.executorProvider.get();
    }

    public static void setDownloadClient(ChatFragment instance, DownloadClient downloadClient ) {
        instance.downloadClient= downloadClient ;
    }
    public static void setChatImageLoader(ChatFragment instance, ChatImageLoader chatImageLoader ) {
        instance.chatImageLoader= chatImageLoader ;
    }
    public static void setExecutor(ChatFragment instance, NamedThreadPoolExecutor executor ) {
        instance.executor= executor ;
    }
}
