/*
 * Builds the post-processing presenters. A FileResolvePresenter is created under a name qualifier
 * and then passed into a new FinalContentPresenter.
 */
package com.cysavik.di.module;

import android.os.Build;
import android.support.annotation.RequiresApi;

import com.telrorix.presentation.post_proc.FinalContentPresenter;
import com.telrorix.presentation.post_proc.FileResolvePresenter;
import com.cysavik.app.CysavikApp;

import dagger.Module;
import dagger.Provides;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Named;

@Module(includes = CoreModule.class)
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class PostProcModule {

  /**
   * The qualifier here must match the one on the consuming parameter, or Dagger would look for an
   * unqualified binding instead.
   */
  @Provides
  @Named("ActivityPrepareContentInteractor")
  public static FileResolvePresenter provideNamedInteractor() {
    // Background work is scheduled on CysavikApp's commonPool and results arrive on the Android
    // main thread. The app instance must already exist when this runs.
    return new FileResolvePresenter(
        Schedulers.from(CysavikApp.getInstance().commonPool),
        AndroidSchedulers.mainThread());
  }

  @Provides
  public static FinalContentPresenter providePostProcHelper(@Named("ActivityPrepareContentInteractor") final FileResolvePresenter interactor) {
    return new FinalContentPresenter(interactor);
  }

}
