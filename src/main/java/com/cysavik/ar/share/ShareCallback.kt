/*
 * Callback for a share action: onShare gets the chosen output type, AR object, recipient chatters,
 * location and tag and returns a Boolean, and hideProgress ends the progress display.
 */
package com.cysavik.ar.share

import com.telrorix.presentation.post_proc.FinalType
import com.cysavik.database2.ChatARObject
import com.cysavik.database2.GeoPoint
import com.cysavik.domain_layer.chatter.Chatter
import java.util.ArrayList

interface ShareCallback {
    fun onShare(type: FinalType?, model: ChatARObject?, chatters: ArrayList<Chatter>, geoPoint: GeoPoint?, selectedTag: String?): Boolean
    fun hideProgress()
}
