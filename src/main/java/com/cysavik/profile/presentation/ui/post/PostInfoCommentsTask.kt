/*
 * Runnable that saves the given PostInfo with postInfoDao.insertOrReplace; clearNewComments queues
 * it for background execution.
 */
package com.cysavik.profile.presentation.ui.post

import com.cysavik.cache.CacheDatabase
import com.cysavik.database1.PostInfo

internal class PostInfoCommentsTask(private val postInfo: PostInfo) : Runnable {
    override fun run() {
        val session = CacheDatabase.getCallbacks()
        session.postInfoDao.insertOrReplace(postInfo)
    }
}
