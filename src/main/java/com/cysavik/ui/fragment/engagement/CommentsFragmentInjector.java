/*
 * Dagger members injector for CommentsFragment. injectMembers casts the given object to
 * CommentsFragment and fills its three package-visible use-case fields from the providers passed
 * to the constructor, calling each provider's get once per injection. The three static methods
 * each set one field on a given fragment, for callers that already hold the value.
 */
package com.cysavik.ui.fragment.engagement;

import com.cysavik.profile.usecase.AddCommentUseCase;
import com.cysavik.profile.usecase.DeleteWallCommentAction;
import com.cysavik.profile.usecase.LoadPostCommentsAction;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CommentsFragmentInjector implements MembersInjector {
    private Provider<LoadPostCommentsAction> commentLoaderProvider;
    private Provider<AddCommentUseCase> commentSubmitterProvider;
    private Provider<DeleteWallCommentAction> commentDeleterProvider;

    public CommentsFragmentInjector(
            Provider<LoadPostCommentsAction> commentLoaderProvider,
            Provider<AddCommentUseCase> commentSubmitterProvider,
            Provider<DeleteWallCommentAction> commentDeleterProvider) {
        this.commentLoaderProvider = commentLoaderProvider;
        this.commentSubmitterProvider = commentSubmitterProvider;
        this.commentDeleterProvider = commentDeleterProvider;
    }

    @Override public final void injectMembers(Object object) {
        // An argument that is not a CommentsFragment fails here with ClassCastException.
        CommentsFragment instance = (CommentsFragment) object;

        instance.commentSubmitter = commentSubmitterProvider.get();
        instance.commentLoader = commentLoaderProvider.get();
        instance.commentDeleter = commentDeleterProvider.get();
    }

    public static void injectCommentSubmitter(CommentsFragment instance, AddCommentUseCase submitter) {
        instance.commentSubmitter = submitter;
    }

    public static void injectCommentLoader(CommentsFragment instance, LoadPostCommentsAction loader) {
        instance.commentLoader = loader;
    }

    public static void injectCommentDeleter(CommentsFragment instance, DeleteWallCommentAction deleter) {
        instance.commentDeleter = deleter;
    }
}
