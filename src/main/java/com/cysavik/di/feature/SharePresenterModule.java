package com.cysavik.di.feature;

import dagger.Module;

/** Bindings of the AR share screen: its presenter and the chatter use cases it needs. */
@Module(includes = com.cysavik.di2.ShareModule.class)
public abstract class SharePresenterModule {
    private SharePresenterModule() {
    }
}
