/*
 * Builds the editor's effect engine and three loaders. Each loader runs its work on the CommonPool
 * executor and delivers results on the Android main thread.
 */
package com.cysavik.di;

import android.content.Context;
import android.util.DisplayMetrics;

import com.telrorix.bitmap.AnimationPresetsLoader;
import com.telrorix.bitmap.EffectListLoader;
import com.telrorix.engine.EditorConfig;
import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.util.AppUtils;
import com.pribelio.data.AnimationGroupRepository;
import com.pribelio.data.EffectEngine;
import com.pribelio.effects.AnimationGroupLoader;

import dagger.Module;
import dagger.Provides;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Named;

@Module
public final class ArCommonModule {

    /**
     * Static and unscoped, so a new engine is sized on each injection. Example: a 1080x1920 screen
     * with a 72-pixel status bar, where the two dpToPx calls give 168 and 144, yields an engine of
     * 1080 by 1920-72-168-144 = 1536.
     */
    @Provides
    public static EffectEngine provideEffectEngine(DisplayMetrics metrics, Context context) {
        // height left after the status bar, 56dp and 48dp
        return new EffectEngine(metrics.widthPixels,
                metrics.heightPixels - AppUtils.getStatusBarHeight(context) - AppUtils.dpToPx(56, context)
                        - AppUtils.dpToPx(48, context));
    }

    @Provides
    public final EffectListLoader provideEffectListLoader(@Named("CommonPool") NamedThreadPoolExecutor executor,
                                                          EditorConfig editorConfig) {
        // Schedulers.from wraps the named executor as an RxJava scheduler. EditorConfig goes
        // first, ahead of the work scheduler and the main-thread scheduler.
        return new EffectListLoader(editorConfig, Schedulers.from(executor), AndroidSchedulers.mainThread());
    }

    @Provides
    public final AnimationGroupLoader provideAnimationGroupLoader(@Named("CommonPool") NamedThreadPoolExecutor executor,
                                                                  AnimationGroupRepository repository) {
        // Uses the same scheduler pair, with the AnimationGroupRepository passed last.
        return new AnimationGroupLoader(Schedulers.from(executor), AndroidSchedulers.mainThread(), repository);
    }

    @Provides
    public final AnimationPresetsLoader provideAnimationPresetsLoader(@Named("CommonPool") NamedThreadPoolExecutor executor) {
        return new AnimationPresetsLoader(Schedulers.from(executor), AndroidSchedulers.mainThread());
    }
}
