/*
 * MVP view contract for the profile posts screen, with one callback that asks the screen to
 * refresh its posts.
 */
package com.cysavik.profile.presentation.ui.views

import com.cysavik.basemvp.MvpView

interface ProfilePostsView : MvpView {
    fun refreshPosts()
}
