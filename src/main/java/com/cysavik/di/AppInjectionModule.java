package com.cysavik.di;

import dagger.Module;
import dagger.android.AndroidInjectionModule;
import dagger.android.support.AndroidSupportInjectionModule;

/**
 * Only groups the Android injection modules and declares nothing of its own (AndroidInjectionModule
 * also declares the injector maps that the view injectors read).
 */
@Module(includes = {AndroidSupportInjectionModule.class, AndroidInjectionModule.class})
abstract class AppInjectionModule {
}
