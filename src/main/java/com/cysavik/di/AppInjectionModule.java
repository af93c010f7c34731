package com.cysavik.di;

import com.c.a.a.c;

import dagger.Module;
import dagger.android.AndroidInjectionModule;
import dagger.android.support.AndroidSupportInjectionModule;

/**
 * Only groups the Android injection modules with c and declares nothing of its own.
 */
@Module(includes = {AndroidSupportInjectionModule.class, AndroidInjectionModule.class, c.class})
abstract class AppInjectionModule {
}
