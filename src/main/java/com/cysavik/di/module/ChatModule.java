package com.cysavik.di.module;

import com.cysavik.di.StickerPageFragmentModule;
import com.cysavik.di.StickerSearchFragmentModule;
import com.cysavik.di.StickerSearchListFragmentModule;
import dagger.Module;

/**
 * The modules of ChatActivity's subcomponent: the core bindings and the injectors of the fragments
 * and views it hosts.
 */
@Module(includes = {CoreModule.class, ChatFragmentModule.class, ChatInputModule.class, ChatViewModule.class, AttachmentsModule.class, AttachmentItemModule.class, StickerPageFragmentModule.class, StickerSearchFragmentModule.class, StickerSearchListFragmentModule.class})
public abstract class ChatModule {
}
