/*
 * Dagger module that binds EditorPresenter, built from three loaders resolved elsewhere in the
 * graph, and includes ArBaseModule and ArCommonModule.
 */
package com.cysavik.di.ar;

import android.os.Build;
import android.support.annotation.RequiresApi;

import com.telrorix.bitmap.AnimationPresetsLoader;
import com.telrorix.bitmap.EffectListLoader;
import com.telrorix.presentation.main.EditorPresenter;
import com.cysavik.di.ArCommonModule;
import com.pribelio.effects.AnimationGroupLoader;

import dagger.Module;
import dagger.Provides;

@Module(
        includes = {
                ArBaseModule.class,
                ArCommonModule.class
        }
)
public final class EditorPresenterModule {
    // Unscoped, so every injection gets a new EditorPresenter; callers are marked as needing API
    // level JELLY_BEAN_MR2 or above.
    @Provides
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static EditorPresenter provideEditorPresenter(final AnimationGroupLoader project,
                                                         final AnimationPresetsLoader settings,
                                                         final EffectListLoader toolbox) {
        return new EditorPresenter(project, settings, toolbox);
    }
}
