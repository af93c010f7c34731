package com.cysavik.profile.presentation

import com.cysavik.database2.User
import com.cysavik.database2.WallPost
import com.cysavik.profile.usecase.LoadWallAction
import io.reactivex.functions.Consumer

/*
 * Result and error consumers of the profile use cases, each bound to the presenter whose view it
 * updates.
 */

/** Ignores any value. */
class NoOpConsumer private constructor() : Consumer<Any?> {
    override fun accept(t: Any?) {
    }

    companion object {
        @JvmField
        val INSTANCE = NoOpConsumer()
    }
}

/** Shows the saved birthday whatever value arrives. */
class HideProgressConsumer(private val presenter: ProfileChangingPresenter) : Consumer<Any?> {
    override fun accept(t: Any?) {
        presenter.mvpView?.updateBirthday()
    }
}

/** Shows the loaded wall posts. */
class WallPostsLoadedConsumer(private val presenter: ProfileChangingPresenter) : Consumer<Any?> {
    override fun accept(t: Any?) {
        val page = t as LoadWallAction.WallPage
        presenter.mvpView?.showPosts(page.posts)
    }
}

class WallPostsErrorConsumer(private val presenter: ProfileChangingPresenter) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        presenter.mvpView?.showError(t)
    }
}

/** An uploaded image, video or AR object became a wall post: loading ends and the post is shown. */
open class ContentUploadedConsumer(private val presenter: ProfileChangingPresenter) : Consumer<Any?> {
    override fun accept(t: Any?) {
        presenter.mvpView?.setLoading(false)
        if (t is WallPost) {
            presenter.mvpView?.showPost(t, true)
        }
    }
}

/** An upload failed: loading ends and the error is shown. */
open class ContentUploadErrorConsumer(private val presenter: ProfileChangingPresenter) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        presenter.mvpView?.setLoading(false)
        presenter.mvpView?.showError(t)
    }
}

class ImageUploadedConsumer(presenter: ProfileChangingPresenter) : ContentUploadedConsumer(presenter)

class ImageUploadErrorConsumer(presenter: ProfileChangingPresenter) : ContentUploadErrorConsumer(presenter)

class VideoUploadedConsumer(presenter: ProfileChangingPresenter) : ContentUploadedConsumer(presenter)

class VideoUploadErrorConsumer(presenter: ProfileChangingPresenter) : ContentUploadErrorConsumer(presenter)

class ArUploadedConsumer(presenter: ProfileChangingPresenter) : ContentUploadedConsumer(presenter)

class ArUploadErrorConsumer(presenter: ProfileChangingPresenter) : ContentUploadErrorConsumer(presenter)

/** The new avatar is set: loading ends and the saved user (with its new thumbnail) is shown. */
class PostAvatarConsumer(private val presenter: ProfileChangingPresenter) : Consumer<Any?> {
    override fun accept(t: Any?) {
        presenter.mvpView?.setLoading(false)
        if (t is User) presenter.mvpView?.updateUser(t)
    }
}

class PostAvatarErrorConsumer(private val presenter: ProfileChangingPresenter) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        presenter.mvpView?.setLoading(false)
        presenter.mvpView?.showError(t)
    }
}

/** Takes the post given at construction off the view once it is deleted; the emitted value is ignored. */
class RemovePostConsumer(private val presenter: ProfileChangingPresenter, private val post: WallPost) : Consumer<Any?> {
    override fun accept(t: Any?) {
        presenter.mvpView?.removePost(post)
    }
}

class RemovePostErrorConsumer private constructor() : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
    }

    companion object {
        @JvmField
        val INSTANCE = RemovePostErrorConsumer()
    }
}

/** Like and unlike results: errors are ignored, a done like refreshes the posts. */
object LikeNoOpConsumer : Consumer<Any?> {
    override fun accept(t: Any?) {
    }
}

object UnlikeNoOpConsumer : Consumer<Any?> {
    override fun accept(t: Any?) {
    }
}

class LikeDoneConsumer(private val presenter: WallPostDetailsPresenter) : Consumer<Any?> {
    override fun accept(t: Any?) {
        presenter.mvpView?.refreshPosts()
    }
}

class UnlikeDoneConsumer(private val presenter: WallPostDetailsPresenter) : Consumer<Any?> {
    override fun accept(t: Any?) {
        presenter.mvpView?.refreshPosts()
    }
}
