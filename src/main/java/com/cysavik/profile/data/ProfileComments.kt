/*
 * Gson target that holds the list of comments read from a JSON "comments" field.
 */
package com.cysavik.profile.data

import com.google.gson.annotations.SerializedName
import com.cysavik.database2.Comment

class ProfileComments {
    @SerializedName("comments")
    lateinit var comments: List<Comment>
}
