/*
 * Assembles ProfileChangingPresenter from eight use-case objects resolved in the graph: wall
 * loading, sharing, post deletion, and changes to name, nickname, gender, birthday and avatar.
 * CoreModule is included so those dependencies can be satisfied.
 */
package com.cysavik.di.module;

import com.cysavik.profile.presentation.ProfileChangingPresenter;
import com.cysavik.profile.usecase.ChangeBirthdayAction;
import com.cysavik.profile.usecase.ChangeGenderAction;
import com.cysavik.profile.usecase.ChangeNameAction;
import com.cysavik.profile.usecase.ChangeNicknameAction;
import com.cysavik.profile.usecase.DeletePostUseCase;
import com.cysavik.profile.usecase.LoadWallAction;
import com.cysavik.profile.usecase.ShareUseCase;
import com.cysavik.profile.usecase.UploadAvatarAction;

import dagger.Module;
import dagger.Provides;

@Module(includes = CoreModule.class)
public final class ProfilePresenterModule {
    /**
     * Being non-static, this needs a ProfilePresenterModule instance in the component. It is
     * unscoped, so every injection gets a new presenter with freshly resolved use cases.
     */
    @Provides
    final ProfileChangingPresenter provideProfilePresenter(final LoadWallAction wallAction,
                                                           final ShareUseCase shareUseCase,
                                                           final DeletePostUseCase deleteUseCase,
                                                           final ChangeNameAction nameAction,
                                                           final ChangeNicknameAction nicknameAction,
                                                           final ChangeGenderAction genderAction,
                                                           final ChangeBirthdayAction birthdayAction,
                                                           final UploadAvatarAction avatarAction) {
        // Arguments are passed positionally in the parameter order. Each has a distinct type, so
        // any swapped pair fails to compile against ProfileChangingPresenter's constructor.
        return new ProfileChangingPresenter(wallAction, shareUseCase, deleteUseCase, nameAction, nicknameAction,
                genderAction, birthdayAction, avatarAction);
    }
}
