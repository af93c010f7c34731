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

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Builds ProfileChangingPresenter for Dagger-generated code. It holds the module and eight
 * use-case providers. On each request it resolves every provider in order and passes the results
 * to the module's provider method.
 */
public final class ProfilePresenterFactory implements Factory<ProfileChangingPresenter> {
  /**
   * Unlike the static-provider factories in this package, this one needs a module instance,
   * because provideProfilePresenter is called on that object.
   */
  private final ProfilePresenterModule module;

  /**
   * Resolved only inside get(), so a new wall-loading action is requested each time a presenter is
   * built, unless the graph scopes it.
   */
  private final Provider<LoadWallAction> loadWallActionProvider;

  private final Provider<ShareUseCase> shareUseCaseProvider;

  private final Provider<DeletePostUseCase> deletePostUseCaseProvider;

  private final Provider<ChangeNameAction> changeNameActionProvider;

  private final Provider<ChangeNicknameAction> changeNicknameActionProvider;

  private final Provider<ChangeGenderAction> changeGenderActionProvider;

  private final Provider<ChangeBirthdayAction> changeBirthdayActionProvider;

  private final Provider<UploadAvatarAction> uploadAvatarActionProvider;

  /**
   * Only stores the references. Nothing is resolved until get() runs, so building the factory
   * never triggers use-case construction.
   */
  private ProfilePresenterFactory(
      ProfilePresenterModule module,
      Provider<LoadWallAction> loadWallActionProvider,
      Provider<ShareUseCase> shareUseCaseProvider,
      Provider<DeletePostUseCase> deletePostUseCaseProvider,
      Provider<ChangeNameAction> changeNameActionProvider,
      Provider<ChangeNicknameAction> changeNicknameActionProvider,
      Provider<ChangeGenderAction> changeGenderActionProvider,
      Provider<ChangeBirthdayAction> changeBirthdayActionProvider,
      Provider<UploadAvatarAction> uploadAvatarActionProvider) {
    this.module = module;
    this.loadWallActionProvider = loadWallActionProvider;
    this.shareUseCaseProvider = shareUseCaseProvider;
    this.deletePostUseCaseProvider = deletePostUseCaseProvider;
    this.changeNameActionProvider = changeNameActionProvider;
    this.changeNicknameActionProvider = changeNicknameActionProvider;
    this.changeGenderActionProvider = changeGenderActionProvider;
    this.changeBirthdayActionProvider = changeBirthdayActionProvider;
    this.uploadAvatarActionProvider = uploadAvatarActionProvider;
  }

  /**
   * Each call resolves all eight providers and builds a new presenter from them.
   */
  @Override
  public ProfileChangingPresenter get() {
    // The providers are called in argument order, from load-wall through upload-avatar. A provider
    // that throws stops the chain before the module is called.
    return Preconditions.checkNotNull(
            module.provideProfilePresenter(
                loadWallActionProvider.get(),
                shareUseCaseProvider.get(),
                deletePostUseCaseProvider.get(),
                changeNameActionProvider.get(),
                changeNicknameActionProvider.get(),
                changeGenderActionProvider.get(),
                changeBirthdayActionProvider.get(),
                uploadAvatarActionProvider.get()),
            "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * The single public entry point for the generated graph. The arguments are passed to the private
   * constructor in the same order as the presenter's dependencies.
   */
  public static ProfilePresenterFactory create(
      ProfilePresenterModule module,
      Provider<LoadWallAction> loadWallActionProvider,
      Provider<ShareUseCase> shareUseCaseProvider,
      Provider<DeletePostUseCase> deletePostUseCaseProvider,
      Provider<ChangeNameAction> changeNameActionProvider,
      Provider<ChangeNicknameAction> changeNicknameActionProvider,
      Provider<ChangeGenderAction> changeGenderActionProvider,
      Provider<ChangeBirthdayAction> changeBirthdayActionProvider,
      Provider<UploadAvatarAction> uploadAvatarActionProvider) {
    return new ProfilePresenterFactory(
        module,
        loadWallActionProvider,
        shareUseCaseProvider,
        deletePostUseCaseProvider,
        changeNameActionProvider,
        changeNicknameActionProvider,
        changeGenderActionProvider,
        changeBirthdayActionProvider,
        uploadAvatarActionProvider);
  }
}
