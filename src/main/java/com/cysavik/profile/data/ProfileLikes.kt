/*
 * Gson target that holds the users read from a JSON "likes" array.
 */
package com.cysavik.profile.data

import com.google.gson.annotations.SerializedName
import com.cysavik.database2.User

class ProfileLikes {
    @SerializedName("likes")
    lateinit var likes: List<User>
}
