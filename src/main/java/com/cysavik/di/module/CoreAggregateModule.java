package com.cysavik.di.module;

import com.cysavik.di.QrCodeUiModule;

import dagger.Module;

/**
 * Bundles CoreModule and QrCodeUiModule so that both are installed together.
 */
@Module(includes = {CoreModule.class, QrCodeUiModule.class})
public final class CoreAggregateModule {

}
