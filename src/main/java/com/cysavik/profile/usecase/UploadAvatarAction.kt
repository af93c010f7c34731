/*
 * Uploads the avatar image stored in Universal Image Loader's disk cache under the key "avatar".
 * The file is checked while the Flowable is built. UploadPhotoCallable runs at subscription, and
 * the User it returns goes to SaveUserConsumer1 before the subscriber sees it.
 */
package com.cysavik.profile.usecase

import com.nostra13.universalimageloader.core.ImageLoader
import com.cysavik.basemvp.BaseUseCase
import com.cysavik.database2.User
import com.cysavik.profile.data.SelfProfileRepository
import io.reactivex.Flowable
import io.reactivex.Scheduler

class UploadAvatarAction(
    private val selfProfileRepository: SelfProfileRepository,
    subscribeOn: Scheduler?,
    observeOn: Scheduler?) : BaseUseCase<User, String>(subscribeOn, observeOn) {
    private val tag: String = UploadAvatarAction::class.java.simpleName

    companion object {
        const val AVATAR_KEY = "avatar"
    }

    override fun buildObservable(key: String): Flowable<User> {
        val imageLoader = ImageLoader.getInstance()
        // The image must already be in the disk cache under AVATAR_KEY before this runs.
        val imageFile = imageLoader.diskCache[AVATAR_KEY]

        // A missing file throws right here from buildObservable, instead of arriving as an onError
        // event.
        if (imageFile.exists())
            return Flowable.fromCallable(SelfProfileRepository.UploadPhotoCallable(selfProfileRepository, imageFile))
                    .doOnNext(SelfProfileRepository.SaveUserConsumer1(selfProfileRepository))
        else
            throw Exception("file not exists")
    }

}
