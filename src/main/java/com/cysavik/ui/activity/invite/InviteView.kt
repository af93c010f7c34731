/*
 * Callbacks the invite presenter uses to deliver search results and states.
 */
package com.cysavik.ui.activity.invite

import com.cysavik.basemvp.MvpView
import com.cysavik.database2.User

interface InviteView : MvpView {
    fun showUsers(users: MutableList<User>, text: String)
    fun showEmptyState()
    fun hideLoading()
}
