/*
 * Provides the five profile-editing actions. Each action gets the SelfProfileRepository, an RxJava
 * scheduler over the CommonPool executor for its work, and the Android main-thread scheduler for
 * its results. All methods are static, so the matching factories call them without a module
 * instance, and none is scoped, so each injection gets a new action.
 */
package com.cysavik.di;

import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.profile.data.SelfProfileRepository;
import com.cysavik.profile.usecase.ChangeBirthdayAction;
import com.cysavik.profile.usecase.ChangeGenderAction;
import com.cysavik.profile.usecase.ChangeNameAction;
import com.cysavik.profile.usecase.ChangeNicknameAction;
import com.cysavik.profile.usecase.UploadAvatarAction;

import dagger.Module;
import dagger.Provides;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Named;

/**
 * The class is package-private, so only code in com.cysavik.di can name it, and the factories in
 * that package call its static methods.
 */
@Module
final class ProfileChangingDependenciesModule {

    /**
     * Each call wraps the executor in a new Schedulers.from scheduler, but the threads still
     * belong to the one shared executor.
     */
    @Provides
    public static ChangeNameAction provideChangeName(SelfProfileRepository repository, @Named("CommonPool") NamedThreadPoolExecutor executor) {
        return new ChangeNameAction(repository, Schedulers.from(executor), AndroidSchedulers.mainThread());
    }

    @Provides
    public static ChangeNicknameAction provideChangeNickname(SelfProfileRepository repository, @Named("CommonPool") NamedThreadPoolExecutor executor) {
        return new ChangeNicknameAction(repository, Schedulers.from(executor), AndroidSchedulers.mainThread());
    }

    @Provides
    public static ChangeGenderAction provideChangeGender(SelfProfileRepository repository, @Named("CommonPool") NamedThreadPoolExecutor executor) {
        return new ChangeGenderAction(repository, Schedulers.from(executor), AndroidSchedulers.mainThread());
    }

    @Provides
    public static ChangeBirthdayAction provideChangeBirthday(SelfProfileRepository repository, @Named("CommonPool") NamedThreadPoolExecutor executor) {
        return new ChangeBirthdayAction(repository, Schedulers.from(executor), AndroidSchedulers.mainThread());
    }

    @Provides
    public static UploadAvatarAction provideUploadAvatar(SelfProfileRepository repository, @Named("CommonPool") NamedThreadPoolExecutor executor) {
        return new UploadAvatarAction(repository, Schedulers.from(executor), AndroidSchedulers.mainThread());
    }
}
