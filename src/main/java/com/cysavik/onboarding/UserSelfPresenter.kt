/*
 * Presents loading of the current user. Two nested Consumer classes receive the loader's success
 * and error values and forward them to the attached UserSelfView. Only the success path also sets
 * the loaded flag. Detaching the view disposes the loader.
 */
package com.cysavik.onboarding

import com.cysavik.basemvp.BasePresenter
import com.cysavik.database2.User
import com.cysavik.domain_layer.chatter.suggest.SelfUserLoader
import io.reactivex.functions.Consumer

class UserSelfPresenter(val getUserSelfInteractor: SelfUserLoader)
    : BasePresenter<UserSelfView, Void>() {

    private val tag = UserSelfPresenter::class.java.simpleName

    private var loaded: Boolean = false

    override fun detachView() {
        super.detachView()
        getUserSelfInteractor.dispose()
    }

    class UserSelfLoadedConsumer<T>(private val presenter: UserSelfPresenter) : Consumer<Any> {
        @Throws(Exception::class)
        override fun accept(value: Any) {
            // The bare cast only asserts the value is a User. Any other type throws
            // ClassCastException before loaded is set.
            value as User
            presenter.loaded = true
            (presenter.mvpView as UserSelfView).onUserLoaded()
        }
    }

    class UserSelfErrorConsumer<T>(private val presenter: UserSelfPresenter) : Consumer<Any> {
        @Throws(Exception::class)
        override fun accept(value: Any) {
            val e = value as Throwable
            (presenter.mvpView as UserSelfView).showError(e)
        }
    }

}
