/*
 * Supplies an empty EffectEngine list and a VideoExportPresenter. The annotation limits use to
 * Jelly Bean MR2 (API 18) and above.
 */
package com.cysavik.di2;

import android.os.Build.VERSION_CODES;
import android.support.annotation.RequiresApi;

import com.pribelio.data.EffectEngine;
import com.pribelio.presentation.VideoExportPresenter;

import dagger.Module;
import dagger.Provides;

import java.util.ArrayList;
import java.util.List;

@Module(includes = BaseModule2.class)
@RequiresApi(api = VERSION_CODES.JELLY_BEAN_MR2)
public final class ClipListModule {

    @Provides
    public static VideoExportPresenter provideClipPresenter(List<EffectEngine> clipList) {
        return new VideoExportPresenter();
    }

    /**
     * Each call returns a new, empty ArrayList that holds five elements before it grows, so
     * injections never share one list.
     */
    @Provides
    public static List<EffectEngine> provideClipList() {
        return new ArrayList<>(5);
    }
}
