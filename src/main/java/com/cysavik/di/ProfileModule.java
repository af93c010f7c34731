/*
 * Declares how the wall, post, comment, like, story, share, privacy and QR code helpers are built.
 * Each provider is static and returns a new object. It takes the thread pool bound under the name
 * CommonPool, wraps it with Schedulers.from into an RxJava scheduler, and passes that along with
 * the Android main-thread scheduler. None of the bindings carries a scope annotation, so Dagger
 * runs the method for each request.
 */
package com.cysavik.di;

import com.cysavik.api.ApiService;
import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.data_layer.StoryUpdatesManager;
import com.cysavik.data_layer.repositories.StoryRepository;
import com.cysavik.profile.data.WallRepository;
import com.cysavik.profile.usecase.AddCommentUseCase;
import com.cysavik.profile.usecase.DeleteWallCommentAction;
import com.cysavik.profile.usecase.DeletePostUseCase;
import com.cysavik.profile.usecase.LikeUseCase;
import com.cysavik.profile.usecase.LoadPostCommentsAction;
import com.cysavik.profile.usecase.LoadPostLikesAction;
import com.cysavik.profile.usecase.LoadWallAction;
import com.cysavik.profile.usecase.LoadWallPostAction;
import com.cysavik.profile.usecase.SetViewedStoryUseCase;
import com.cysavik.profile.usecase.ShareUseCase;
import com.cysavik.profile.usecase.UpdatePrivacyUseCase;
import com.cysavik.profile.usecase.WallPostsByIdsAction;
import com.cysavik.qrcode.encoding.QrCodeGenerator;

import dagger.Module;
import dagger.Provides;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Named;

@Module
public final class ProfileModule {

    @Provides
    public static LoadWallAction provideLoadWallAction(WallRepository wallRepository, @Named("CommonPool") NamedThreadPoolExecutor executor) {
        // Schedulers.from makes a new scheduler object on each call, and that scheduler dispatches
        // work onto whichever executor was injected. Being static, these methods are called by the
        // generated factories without a module instance.
        return new LoadWallAction(wallRepository, Schedulers.from(executor), AndroidSchedulers.mainThread());
    }

    @Provides
    public static LoadWallPostAction provideLoadWallPostAction(WallRepository wallRepository, @Named("CommonPool") NamedThreadPoolExecutor executor) {
        // Same wiring as the wall loader: repository first, then the pool scheduler, then the
        // main-thread scheduler.
        return new LoadWallPostAction(wallRepository, Schedulers.from(executor), AndroidSchedulers.mainThread());
    }

    @Provides
    public static SetViewedStoryUseCase provideSetViewedStoryUseCase(StoryRepository storyRepository,
                                                        @Named("CommonPool") NamedThreadPoolExecutor executor, StoryUpdatesManager storyUpdatesManager) {
        // The argument order differs from the method's own: the StoryUpdatesManager moves after
        // both schedulers in the constructor call.
        return new SetViewedStoryUseCase(storyRepository, Schedulers.from(executor), AndroidSchedulers.mainThread(), storyUpdatesManager);
    }

    @Provides
    public static ShareUseCase provideShareUseCase(ApiService apiService, WallRepository wallRepository, @Named("CommonPool") NamedThreadPoolExecutor executor) {
        // Needs both the ApiService and the WallRepository, passed in that order before the
        // schedulers.
        return new ShareUseCase(apiService, wallRepository, Schedulers.from(executor), AndroidSchedulers.mainThread());
    }

    @Provides
    public static DeletePostUseCase provideDeletePostUseCase(WallRepository wallRepository, @Named("CommonPool") NamedThreadPoolExecutor executor) {
        return new DeletePostUseCase(wallRepository, Schedulers.from(executor), AndroidSchedulers.mainThread());
    }

    @Provides
    public static LikeUseCase provideLikeUseCase(WallRepository wallRepository, @Named("CommonPool") NamedThreadPoolExecutor executor) {
        // The like, like-list, comment, comment-delete and comment-list helpers below all take
        // exactly the repository and the two schedulers.
        return new LikeUseCase(wallRepository, Schedulers.from(executor), AndroidSchedulers.mainThread());
    }

    @Provides
    public static LoadPostLikesAction provideLoadPostLikesAction(WallRepository wallRepository, @Named("CommonPool") NamedThreadPoolExecutor executor) {
        return new LoadPostLikesAction(wallRepository, Schedulers.from(executor), AndroidSchedulers.mainThread());
    }

    @Provides
    public static AddCommentUseCase provideAddCommentUseCase(WallRepository wallRepository, @Named("CommonPool") NamedThreadPoolExecutor executor) {
        return new AddCommentUseCase(wallRepository, Schedulers.from(executor), AndroidSchedulers.mainThread());
    }

    @Provides
    public static DeleteWallCommentAction provideDeleteWallCommentAction(WallRepository wallRepository, @Named("CommonPool") NamedThreadPoolExecutor executor) {
        return new DeleteWallCommentAction(wallRepository, Schedulers.from(executor), AndroidSchedulers.mainThread());
    }

    @Provides
    public static LoadPostCommentsAction provideLoadPostCommentsAction(WallRepository wallRepository, @Named("CommonPool") NamedThreadPoolExecutor executor) {
        return new LoadPostCommentsAction(wallRepository, Schedulers.from(executor), AndroidSchedulers.mainThread());
    }

    @Provides
    public static UpdatePrivacyUseCase provideUpdatePrivacyUseCase(ApiService apiService, @Named("CommonPool") NamedThreadPoolExecutor executor) {
        // Unlike the wall providers, this one gets an ApiService and no WallRepository.
        return new UpdatePrivacyUseCase(apiService, Schedulers.from(executor), AndroidSchedulers.mainThread());
    }

    @Provides
    public static WallPostsByIdsAction provideWallPostsByIdsAction(WallRepository wallRepository, @Named("CommonPool") NamedThreadPoolExecutor executor) {
        // Same repository-plus-schedulers wiring as the other wall helpers.
        return new WallPostsByIdsAction(wallRepository, Schedulers.from(executor), AndroidSchedulers.mainThread());
    }

    @Provides
    public static QrCodeGenerator provideQrCodeProvider(@Named("CommonPool") NamedThreadPoolExecutor executor) {
        // Takes no repository or service, only the two schedulers. The method is named
        // provideQrCodeProvider while it returns a QrCodeGenerator, and QrCodeProviderFactory
        // calls it by that name.
        return new QrCodeGenerator(Schedulers.from(executor), AndroidSchedulers.mainThread());
    }

}
