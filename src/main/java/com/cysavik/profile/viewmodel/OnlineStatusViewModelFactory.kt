/*
 * Lets ViewModelProvider build an OnlineStatusViewModel from a given user and online flag. It
 * ignores the requested class and always returns that view model.
 */
package com.cysavik.profile.viewmodel

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import com.cysavik.database2.User

class OnlineStatusViewModelFactory(private val user: User,
                                   private val online: Boolean) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return OnlineStatusViewModel(user, online) as T
    }
}
