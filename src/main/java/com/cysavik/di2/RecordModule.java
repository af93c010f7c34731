/*
 * Builds the post-processing presenter from a record interactor, an AR share interactor, a named
 * file-resolve presenter and a share use case. The record interactor and the file-resolve
 * presenter are made here, each with a scheduler over the app's commonPool executor plus the
 * Android main-thread scheduler. ARShareInteractor and ShareUseCase are not provided here;
 * ChatterModule and ProfileModule are included. The annotation restricts use to API 18 and up.
 */
package com.cysavik.di2;

import android.os.Build.VERSION_CODES;
import android.support.annotation.RequiresApi;

import com.telrorix.presentation.post_proc.PostProcPresenter;
import com.telrorix.presentation.post_proc.FileResolvePresenter;
import com.telrorix.presentation.post_proc.RecordInteractor;
import com.cysavik.app.CysavikApp;
import com.cysavik.ar.share.ARShareInteractor;
import com.cysavik.di.ProfileModule;
import com.cysavik.domain_layer.chatter.ChatterModule;
import com.cysavik.profile.usecase.ShareUseCase;

import dagger.Module;
import dagger.Provides;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Named;

@RequiresApi(api = VERSION_CODES.JELLY_BEAN_MR2)
@Module(includes = {
        BaseModule2.class,
        ChatterModule.class,
        ProfileModule.class
})
public final class RecordModule {

    // Arguments reach PostProcPresenter positionally: record interactor, AR share interactor,
    // content presenter, share use case.
    @Provides
    public static PostProcPresenter provideRecordPresenter(
            RecordInteractor interactor,
            ARShareInteractor arShareInteractor,
            @Named("FragmentPrepareContentInteractor") FileResolvePresenter prepareContentInteractor,
            ShareUseCase shareUseCase
    ) {
        return new PostProcPresenter(
                interactor,
                arShareInteractor,
                prepareContentInteractor,
                shareUseCase
        );
    }

    @Provides
    public static RecordInteractor provideRecordInteractor() {
        return new RecordInteractor(Schedulers.from(CysavikApp.getInstance().commonPool), AndroidSchedulers.mainThread());
    }

    // This qualifier string must exactly match the one on provideRecordPresenter's parameter. With
    // any other string Dagger finds no binding for that parameter and the graph fails to compile.
    @Provides
    @Named("FragmentPrepareContentInteractor")
    public static FileResolvePresenter provideContentInteractor() {
        return new FileResolvePresenter(Schedulers.from(CysavikApp.getInstance().commonPool), AndroidSchedulers.mainThread());
    }

}
