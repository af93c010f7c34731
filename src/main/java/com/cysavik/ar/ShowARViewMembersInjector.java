/*
 * Fills the chat image loader and view injector fields of ShowARViewImpl, either from Dagger
 * providers or from values passed to the static setters.
 */
package com.cysavik.ar;

import android.view.View;

import com.cysavik.util.chat.ChatImageLoader;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class ShowARViewMembersInjector implements MembersInjector<ShowARViewImpl> {
	private Provider<DispatchingAndroidInjector<View>> androidInjectorProvider;
	private Provider<ChatImageLoader> chatSenderProvider;

	/**
	 * The no-argument constructor leaves both providers null, so injectMembers on such an instance
	 * throws NullPointerException.
	 */
	public ShowARViewMembersInjector() {
	}

	public ShowARViewMembersInjector(
			Provider<DispatchingAndroidInjector<View>> androidInjectorProvider,
			Provider<ChatImageLoader> chatSenderProvider) {
		this.androidInjectorProvider = androidInjectorProvider;
		this.chatSenderProvider = chatSenderProvider;
	}

	@Override
	public final void injectMembers(ShowARViewImpl instance) {
		// The provider named chatSenderProvider supplies the chatMediaLoader field, and both
		// providers are queried anew on each call.
		instance.chatMediaLoader = chatSenderProvider.get();
		instance.androidInjector = androidInjectorProvider.get();
	}

    public static void injectAndroidInjector(
			ShowARViewImpl instance, DispatchingAndroidInjector<View> androidInjector) {
		instance.androidInjector = androidInjector;
	}

    public static void injectChatSender(
			ShowARViewImpl showARViewImpl, ChatImageLoader chatSender) {
		showARViewImpl.chatMediaLoader = chatSender;
	}
}
