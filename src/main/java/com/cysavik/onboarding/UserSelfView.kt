/*
 * Declares the callbacks UserSelfPresenter's consumers invoke after a user load fails or succeeds.
 */
package com.cysavik.onboarding

import com.cysavik.basemvp.MvpView

interface UserSelfView: MvpView {

    fun showError(throwable: Throwable?)

    fun onUserLoaded()
}
