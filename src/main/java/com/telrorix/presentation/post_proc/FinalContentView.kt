/*
 * Callbacks for prepared content: opening a destination with optional object, recipients, location
 * and names, or receiving a finished file path and type.
 */
package com.telrorix.presentation.post_proc

import com.cysavik.database2.ChatARObject
import com.cysavik.database2.GeoPoint
import com.cysavik.domain_layer.chatter.Chatter

interface FinalContentView {
    fun openDestination(destination: ContentDestination, type: FinalType, object_: ChatARObject?, to_chatters: ArrayList<Chatter>?, point: GeoPoint?, first_name: String?, last_name: String?, asFile: Boolean)
    fun onContentPrepared(path: String, type: FinalType)
    fun onContentPreparedForPost(path: String, type: FinalType)
}
