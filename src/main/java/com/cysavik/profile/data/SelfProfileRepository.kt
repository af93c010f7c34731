/*
 * Wraps profile-editing API calls as Callables that return the updated User, and Consumers that
 * write a received User into the local cache. Each Callable runs one ApiService request only when
 * call() is invoked, so the network work happens on whatever thread the caller schedules it on. A
 * consumer then casts the emitted value to User and hands it to saveUser. The five consumer
 * classes have identical bodies.
 */
package com.cysavik.profile.data

import com.cysavik.api.ApiService
import com.cysavik.api.exception.ApiException
import com.cysavik.cache.CacheDatabase2
import com.cysavik.database2.User
import io.reactivex.functions.Consumer
import java.io.File
import java.util.concurrent.Callable
import javax.inject.Singleton

@Singleton
class SelfProfileRepository(val mApi: ApiService) {
    private val simpleName: String = SelfProfileRepository::class.java.simpleName

    fun saveUser(user: User) {
        // This uses the DAO's update on the cached user row, unlike the wall-post caching in this
        // package, which uses insertOrReplace.
        val daoSession = CacheDatabase2.getCallbacks()
        daoSession.userDao.update(user)
    }

    // Uploads the image file, then sets the returned url as the avatar
    internal class UploadPhotoCallable(private val repository: SelfProfileRepository, private val file: File) : Callable<User> {
        /**
         * Two requests run in sequence: the "url" string from the upload response becomes the
         * argument to addAvatar, and the User returned by addAvatar is the result.
         */
        @Throws(ApiException::class)
        override fun call()= repository.mApi.addAvatar(repository.mApi.uploadImageFile(file.path).get("url").asString)
    }

    //changeFullName
    internal class ChangeFullNameCallable(private val repository: SelfProfileRepository, private val fullName: String?) : Callable<User> {
        /**
         * The name is passed through as given, null included, and the server's returned User
         * becomes the result.
         */
        @Throws(ApiException::class)
        override fun call()= repository.mApi.changeFullName(fullName)
    }

    //changeAbout
    internal class ChangeAboutCallable(private val repository: SelfProfileRepository, private val about: String?) : Callable<User> {
        @Throws(ApiException::class)
        override fun call() = repository.mApi.changeAbout(about)
    }

    /**
     * The emitted value is cast to User, so any other type throws ClassCastException before
     * anything is saved.
     */
    internal class SaveUserConsumer1(private val repository: SelfProfileRepository) : Consumer<Any> {
        override fun accept(o: Any) {
            repository.saveUser(o as User)
        }
    }

    /**
     * This has the same body as SaveUserConsumer1.
     */
    internal class SaveUserConsumer2(private val repository: SelfProfileRepository) : Consumer<Any> {
        override fun accept(o: Any) {
            repository.saveUser(o as User)
        }
    }

    internal class SaveUserConsumer3(private val repository: SelfProfileRepository) : Consumer<Any> {
        override fun accept(o: Any) {
            repository.saveUser(o as User)
        }
    }
    internal class SaveUserConsumer4(private val repository: SelfProfileRepository) : Consumer<Any> {
        override fun accept(o: Any) {
            repository.saveUser(o as User)
        }
    }

    internal class SaveUserConsumer5(private val repository: SelfProfileRepository) : Consumer<Any> {
        override fun accept(o: Any) {
            repository.saveUser(o as User)
        }
    }
}
