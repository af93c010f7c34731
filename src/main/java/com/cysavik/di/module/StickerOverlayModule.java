package com.cysavik.di.module;

import com.cysavik.di.StickerPageFragmentModule;

import dagger.Module;

/**
 * The modules of StickerOverlayActivity's subcomponent: the core bindings and the sticker panel's
 * fragments (ChatStickersFragment and its pages).
 */
@Module(includes = {CoreModule.class, AttachmentsModule.class, StickerPageFragmentModule.class})
public abstract class StickerOverlayModule {
}
