/*
 * Stream mapper that writes a user's birthday and gender to preferences as a side effect,
 * returning the same User unchanged.
 */
package com.cysavik.domain_layer.chatter.suggest

import com.cysavik.database2.User
import com.cysavik.pref.TinyDbWrap
import io.reactivex.functions.Function

object UserPrefsMapper : Function<User, User> {
    override fun apply(user: User): User {
        TinyDbWrap.getInstance().saveBirthday(user.birthday)
        TinyDbWrap.getInstance().saveGender(user.gender)
        return user
    }
}
