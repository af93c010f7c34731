/*
 * Applies edits to the current user's own profile (name, status and gender). Each edit is checked
 * against the locally held user or the stored preferences, then the matching change use case runs,
 * and an analytics event is logged for each submitted change. changeName and changeStatus trim the
 * input first and send nothing when the result is unchanged or empty. changeName also rejects
 * names matching a bad-word pattern and asks the view to refresh the name field. The wall, share,
 * delete, birthday and avatar use cases are held as constructor properties. The private Consumer
 * classes bundle view callbacks, such as showing or removing posts and ending loading, bound to
 * the presenter passed in.
 */
package com.cysavik.profile.presentation

import android.text.TextUtils
import com.cysavik.basemvp.BasePresenter
import com.cysavik.cnsn.R
import com.cysavik.database2.User
import com.cysavik.database2.WallPost
import com.cysavik.model.chat.CurrentUser
import com.cysavik.pref.TinyDbWrap
import com.cysavik.profile.presentation.ui.views.UserProfileView
import com.cysavik.profile.usecase.ChangeBirthdayAction
import com.cysavik.profile.usecase.ChangeGenderAction
import com.cysavik.profile.usecase.ChangeNameAction
import com.cysavik.profile.usecase.ChangeNicknameAction
import com.cysavik.profile.usecase.DeletePostUseCase
import com.cysavik.profile.usecase.LoadWallAction
import com.cysavik.profile.usecase.ShareUseCase
import com.cysavik.profile.usecase.UploadAvatarAction
import com.cysavik.ui.MessageHelper
import com.cysavik.util.GoogleAnalyticsTracker
import io.reactivex.functions.Consumer
import java.util.regex.Pattern

class ProfileChangingPresenter(
        val getWallPostsUseCase: LoadWallAction,
        val profileUploadContentUseCase: ShareUseCase,
        val removePostUseCase: DeletePostUseCase,

        val changeSelfNameUseCase: ChangeNameAction,
        val changeSelfStatusUseCase: ChangeNicknameAction,
        val changeSelfGenderUseCase: ChangeGenderAction,
        val changeSelfBirthdayUseCase: ChangeBirthdayAction,

        val changeSelfAvatarUseCase: UploadAvatarAction) : BasePresenter<UserProfileView, Void>() {


    private val TAG = ProfileChangingPresenter::class.java.simpleName

    fun changeName(newName: CharSequence, arBadWords:Array<String>) {
        val txt = trimText(newName);
        val user = CurrentUser.getCurrentUser();
        // If no current user is present, the ?. call yields null, which never equals the text, so
        // the change goes ahead.
        if (user?.name != txt) {
            // An unchanged or empty name falls through to updateNameUi below without sending
            // anything.
            if (!txt.isEmpty()) {
                // Join the invalid words into one alternation pattern
                val patternBuilder = StringBuilder(".*")
                // Example: ["foo","bar"] builds ".*foo|bar"; each word is inserted as regex
                // syntax, not quoted, so metacharacters in it keep their regex meaning.
                var firstFlag = true;
                for (badWord in arBadWords) {
                    if (firstFlag) {
                        firstFlag = false;
                    } else {
                        patternBuilder.append("|");
                    }
                    patternBuilder.append(badWord)
                }
                val pattern = Pattern.compile(patternBuilder.toString(), Pattern.CASE_INSENSITIVE)
                val matcher = pattern.matcher(txt)
                // find() succeeds when any word occurs anywhere in the name, ignoring case; for
                // example, "MyFOOname" matches the pattern above.
                val matchFound = matcher.find()
                if (matchFound) {
                    // A rejected name is never sent; the view refreshes the name field and a toast
                    // explains the rejection.
                    mvpViewNotNull.updateNameUi()
                    MessageHelper.showStringToastDefault(R.string.invalid_name)
                    return
                }
                // Success needs no UI work; on failure the view refreshes the name field.
                changeSelfNameUseCase.subscribeWithError(txt, NameNoOpConsumer.instance,
                        Consumer { _ -> mvpViewNotNull.updateNameUi() });
                // The event value is the new name's length in characters, not the name itself.
                GoogleAnalyticsTracker.sendEvent("User profile detailed", "Name changed", null, txt.length.toLong())
                return;
            }
        }
        mvpViewNotNull.updateNameUi();
    }

    fun changeStatus(newStatus: CharSequence) {
        val txt = trimText(newStatus);
        val user = CurrentUser.getCurrentUser();
        // Unlike changeName, an unchanged or empty status returns without touching the view.
        if (user?.about != txt) {
            if (!TextUtils.isEmpty(txt)) {
                // Success is silent; any failure is shown as a network error.
                changeSelfStatusUseCase.subscribeWithError(txt, StatusNoOpConsumer.instance,
                        Consumer { _ -> MessageHelper.showNetworkError() });
                GoogleAnalyticsTracker.sendEvent("User profile detailed", "Status changed", null, txt.length.toLong())
                return;
            }
        }
    }

    // Strips leading and trailing whitespace and control characters
    private fun trimText(str: CharSequence): String {
        // Example: "\t Bob \n" becomes "Bob"; inner spaces stay.
        return str.toString().trim { it <= ' ' }
    }

    fun changeGender(gender: String) {
        val pref = TinyDbWrap.getInstance();
        // The stored preference is the reference value, so picking the current gender sends
        // nothing and logs no event.
        if (pref.getGender() == gender) {
            return;
        }

        // The view redraws the gender on both outcomes; a failure also shows a network error.
        changeSelfGenderUseCase.subscribeWithError(gender, Consumer { _ -> mvpViewNotNull.updateGender() },
                Consumer { _ ->
                    mvpViewNotNull.updateGender()
                    MessageHelper.showNetworkError()
                });
        // Logged for every submitted change, regardless of how the request ends.
        GoogleAnalyticsTracker.sendEvent("User profile detailed", "Gender selected", gender);
    }

    /**
     * Stateless do-nothing consumer; the private constructor leaves instance as the only way to
     * get one.
     */
    private class NoOpConsumer private constructor() : Consumer<Any> {
        companion object {

            val instance = NoOpConsumer()
        }

        override fun accept(t: Any) {
        }
    }

    /**
     * Stateless do-nothing consumer with one shared instance in its companion.
     */
    private class GenderNoOpConsumer : Consumer<Any> {
        companion object {

            val instance = GenderNoOpConsumer()
        }

        override fun accept(t: Any) {

        }
    }

    /**
     * Do-nothing success consumer passed by changeName, since a successful rename needs no view
     * update.
     */
    private class NameNoOpConsumer : Consumer<Any> {
        companion object {

            val instance = NameNoOpConsumer()
        }

        override fun accept(t: Any) {
        }
    }

    /**
     * Do-nothing success consumer passed by changeStatus.
     */
    private class StatusNoOpConsumer : Consumer<Any> {
        companion object {

            val instance = StatusNoOpConsumer()
        }

        override fun accept(t: Any) {
        }
    }

    /**
     * Stateless do-nothing consumer with one shared instance in its companion.
     */
    private class StatusErrorNoOpConsumer : Consumer<Any> {
        companion object {

            val instance = StatusErrorNoOpConsumer()
        }

        override fun accept(t: Any) {
        }
    }



    /**
     * Refreshes the birthday shown by the view for any emitted value.
     */
    private class HideProgressConsumer(val presenter: ProfileChangingPresenter) : Consumer<Any> {
        override fun accept(t: Any) {
            presenter.mvpViewNotNull.updateBirthday();
        }

    }

    /**
     * Pushes a loaded User to the view.
     */
    private class ProfileLoadedConsumer(val presenter: ProfileChangingPresenter) : Consumer<User> {
        override fun accept(t: User) {
            presenter.mvpViewNotNull.updateUser(t)
        }

    }

    /**
     * Hands a profile-load failure to the view's showUpdateUserError.
     */
    private class ProfileLoadErrorConsumer(val presenter: ProfileChangingPresenter) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            presenter.mvpViewNotNull.showUpdateUserError(t)
        }
    }

    /**
     * Captures the post at construction, so the view removes that post whatever value the request
     * emits.
     */
    private class RemovePostConsumer(val presenter: ProfileChangingPresenter, val post: WallPost) : Consumer<Any> {
        override fun accept(t: Any) {
            presenter.mvpViewNotNull.removePost(post)
        }

    }

    /**
     * Shared consumer that reports any value passed to it as a toast with fixed literal text.
     */
    private class RemovePostErrorConsumer private constructor() : Consumer<Any> {
        companion object {
            val instance = RemovePostErrorConsumer()
        }

        override fun accept(t: Any) {
            MessageHelper.showToast("remove not completed");
        }
    }

    /**
     * Shows only the page's posts; the hasMore flag is not passed on.
     */
    private class WallPostsLoadedConsumer(val presenter: ProfileChangingPresenter) : Consumer<LoadWallAction.WallPage> {
        override fun accept(t: LoadWallAction.WallPage) {
            presenter.mvpViewNotNull.showPosts(t.posts)
        }
    }

    /**
     * Hands a wall-load failure to the view's showError.
     */
    private class WallPostsErrorConsumer(val presenter: ProfileChangingPresenter) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            presenter.mvpViewNotNull.showError(t)
        }
    }

    /**
     * Ends loading, then passes the emitted post to showPost with true.
     */
    private class PostUpdatedConsumer(val presenter: ProfileChangingPresenter) : Consumer<WallPost> {
        override fun accept(t: WallPost) {
            presenter.mvpViewNotNull.setLoading(false)
            presenter.mvpViewNotNull.showPost(t, true)
        }
    }

    /**
     * Prints the error, ends loading and shows the generic network error.
     */
    private class PostUpdateErrorConsumer(val presenter: ProfileChangingPresenter) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            t.printStackTrace()
            presenter.mvpViewNotNull.setLoading(false)
            MessageHelper.showNetworkError()
        }
    }

    /**
     * Same steps as PostUpdatedConsumer: ends loading and shows the emitted post with
     * showPost(post, true).
     */
    private class PostRemovedConsumer(val presenter: ProfileChangingPresenter) : Consumer<WallPost> {
        override fun accept(t: WallPost) {
            presenter.mvpViewNotNull.setLoading(false)
            presenter.mvpViewNotNull.showPost(t, true)
        }
    }

    /**
     * Same steps as PostUpdateErrorConsumer.
     */
    private class PostRemoveErrorConsumer(val presenter: ProfileChangingPresenter) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            t.printStackTrace()
            presenter.mvpViewNotNull.setLoading(false)
            MessageHelper.showNetworkError()
        }
    }

    /**
     * Same steps as PostUpdatedConsumer, applied to the avatar result.
     */
    private class PostAvatarConsumer(val presenter: ProfileChangingPresenter) : Consumer<WallPost> {
        override fun accept(t: WallPost) {
            presenter.mvpViewNotNull.setLoading(false)
            presenter.mvpViewNotNull.showPost(t, true)
        }
    }

    /**
     * Ends loading, prints the error, then shows the generic network error.
     */
    private class PostAvatarErrorConsumer(val presenter: ProfileChangingPresenter) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            presenter.mvpViewNotNull.setLoading(false)
            t.printStackTrace()
            MessageHelper.showNetworkError()
        }
    }


}
