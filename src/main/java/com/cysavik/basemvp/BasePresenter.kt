/*
 * Stores the view and router a presenter works with: attachView and setRouter set them, and
 * detachView clears both, so the router must be set again after reattaching.
 */
package com.cysavik.basemvp

abstract class BasePresenter<T : MvpView, Router> : Presenter2<T, Router> {
    @JvmField
    var router: Router? = null
    @JvmField
    var mvpView: T? = null
    override fun setRouter(router: Router?) {
        this.router = router
    }

    fun getMvpView(): T? {
        return mvpView
    }

    override fun attachView(mvpView: T) {
        this.mvpView = mvpView
    }

    override fun detachView() {
        mvpView = null
        router = null
    }

    val isViewAttached: Boolean
        get() = mvpView != null

    val mvpViewNotNull: T
        get() {
            // Unlike getMvpView, which returns null when detached, this getter throws
            // IllegalStateException.
            if (!isViewAttached)
                throw IllegalStateException("mvpView is not attached")
            return mvpView!!
        }

    class MvpViewNotAttachedException : RuntimeException("Please call Presenter.attachView(MvpView) before" + " requesting data to the Presenter")
}
