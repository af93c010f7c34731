/*
 * Reads a User with plain Gson, scales its last-online and birthday times to milliseconds, and
 * stores any privacy settings in the TinyDbWrap store rather than on the user. The followed-user
 * repository is then refreshed from the database with the parsed user before it is returned.
 */
package com.cysavik.api.adapter;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.cysavik.data_layer.repositories.FollowedUserRepository;
import com.cysavik.database2.User;
import com.cysavik.pref.TinyDbWrap;

import java.util.ArrayList;
import java.util.List;

public final class UserDeserializer implements JsonDeserializer {
    private final Gson gson = new Gson();

    @Override
    public final Object deserialize(JsonElement json, java.lang.reflect.Type typeOfT, com.google.gson.JsonDeserializationContext context) throws JsonParseException {
        return parseUser(json);
    }

    private User parseUser(JsonElement json) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        User user = this.gson.fromJson(jsonObject, User.class);
        // server times are in seconds, stored as milliseconds
        if (user.getLast_online() != 0) {
            user.setLast_online(user.getLast_online() * 1000);
        }
        if (user.getBirthday() != null) {
            user.setBirthday(Long.valueOf(user.getBirthday().longValue() * 1000));
        }
        // privacy_mode is stored as a string. The user list is read only when privacy_mode is
        // present too; a null list leaves the stored id list unchanged, an empty one clears it.
        if (jsonObject.has("privacy_mode")) {
            TinyDbWrap.TinyDbHolder.getInstance().putString("sdflisdsd[PSADLSDSD48", jsonObject.get("privacy_mode").getAsString());
            if (jsonObject.has("privacy_mode_users")) {
                List<User> userList = this.gson.fromJson(jsonObject.getAsJsonArray("privacy_mode_users"), new TypeToken<ArrayList<User>>() {
                }.getType());
                if (userList != null) {
                    List<Long> ids = new ArrayList<>();
                    // Only each privacy user's id is kept, in list order.
                    for (User privacyUser : userList) {
                        ids.add(privacyUser.getId());
                    }
                    TinyDbWrap.TinyDbHolder.getInstance().putLongList(";;posdfas[fowvw]dp,[g49", ids);
                }
            }
        }
        // This runs on every parse, including users nested in messages and in UsersResponse.
        FollowedUserRepository.getInstance().refreshFromDb(user);
        return user;
    }
}
