/*
 * Gson target for a response whose "wall_items" array becomes a list of WallPost, with toString
 * printing that list.
 */
package com.cysavik.profile.data

import com.google.gson.annotations.SerializedName
import com.cysavik.database2.WallPost

data class WallPostsResponse(
        @SerializedName("wall_items")
        var wallItems: ArrayList<WallPost>
) {
    override fun toString(): String {
        return "WallPosts(wall_items=$wallItems)"
    }
}
