/*
 * Dagger module that binds ArView to an ArRecordingPresenter and also includes ArBaseModule and
 * ArCommonModule.
 */
package com.cysavik.di.ar;

import android.os.Build;
import android.support.annotation.RequiresApi;

import com.cysavik.ar.ArRecordingPresenter;
import com.cysavik.ar.ArView;
import com.cysavik.di.ArCommonModule;

import dagger.Module;
import dagger.Provides;

@Module(
        includes = {
                ArBaseModule.class,
                ArCommonModule.class
        }
)
public final class ArModule {

    // Unscoped, so each injection of ArView builds a new ArRecordingPresenter; callers are marked
    // as needing API level JELLY_BEAN or above.
    @Provides
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public static ArView provideArRenderer() {
        return new ArRecordingPresenter();
    }
}
