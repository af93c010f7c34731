/*
 * Contract a profile screen's view implements for its presenter: updating user data, showing and
 * removing wall posts, loading and error states, and refreshing the name, birthday and gender
 * fields.
 */
package com.cysavik.profile.presentation.ui.views

import android.content.Intent
import com.cysavik.basemvp.MvpView
import com.cysavik.database2.User
import com.cysavik.database2.WallPost

interface UserProfileView : MvpView {

    fun updateUser(user: User)

    fun showPost(post: WallPost, shouldNotifyUser: Boolean)

    fun removePost(post: WallPost)

    fun showError(error: Throwable)

    fun showPosts(posts: List<WallPost>)

    fun setLoading(loading: Boolean)

    fun setUserProfile(intent: Intent)

    fun showUpdateUserError(error: Throwable)

    fun updateNameUi()

    fun updateBirthday()

    fun updateGender()
}
