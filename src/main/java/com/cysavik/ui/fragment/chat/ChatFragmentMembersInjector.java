package com.cysavik.ui.fragment.chat;

import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.service.download.DownloadClient;
import com.cysavik.util.chat.ChatImageLoader;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Dagger members injector for ChatFragment. It fills downloadClient, chatUtil and userSettings
 * from their providers.
 */
public final class ChatFragmentMembersInjector implements MembersInjector {
    private Provider<DownloadClient> downloaderProvider;
    private Provider<ChatImageLoader> chatUtilProvider;
    private Provider<NamedThreadPoolExecutor> userSettingsProvider;

    public ChatFragmentMembersInjector(Provider<DownloadClient> downloaderProvider, Provider<ChatImageLoader> chatUtilProvider, Provider<NamedThreadPoolExecutor> userSettingsProvider) {
        this.downloaderProvider = downloaderProvider;
        this.chatUtilProvider = chatUtilProvider;
        this.userSettingsProvider = userSettingsProvider;
    }

    public static MembersInjector create(Provider<DownloadClient> downloaderProvider, Provider<ChatImageLoader> chatUtilProvider, Provider<NamedThreadPoolExecutor> userSettingsProvider) {
        return new ChatFragmentMembersInjector(downloaderProvider, chatUtilProvider, userSettingsProvider);
    }

    @Override
    public final void injectMembers(Object o) {
        // The cast throws ClassCastException for anything other than a ChatFragment.
        ChatFragment chatFragment = (ChatFragment) o;
        chatFragment.downloadClient = (DownloadClient) this.downloaderProvider.get();
        chatFragment.chatUtil = (ChatImageLoader) this.chatUtilProvider.get();
        chatFragment.userSettings = (NamedThreadPoolExecutor) this.userSettingsProvider.get();
    }

    /**
     * Each static setter assigns one field without touching the others.
     */
    public static void setDownloadClient(ChatFragment instance, DownloadClient downloadClient ) {
        instance.downloadClient= downloadClient ;
    }
    public static void setChatUtil(ChatFragment instance, ChatImageLoader chatUtil ) {
        instance.chatUtil= chatUtil ;
    }
    public static void setUserSettings(ChatFragment instance, NamedThreadPoolExecutor userSettings ) {
        instance.userSettings= userSettings ;
    }
}
