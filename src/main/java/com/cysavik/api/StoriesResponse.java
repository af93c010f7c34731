/*
 * Maps a stories reply from JSON through Gson. It exposes the story list and the server time,
 * which arrives as a double, through read-only getters.
 */
package com.cysavik.api;

import com.google.gson.annotations.SerializedName;
import com.cysavik.database2.StoryModel;

import java.util.List;

@SuppressWarnings("CanBeFinal")
public final class StoriesResponse {

    @SerializedName("server_time")
    private double serverTime;
    @SerializedName("stories")
    private List<StoryModel> stories;

    public List<StoryModel> getStories() {
        return stories;
    }

    public double getServerTime() {
        return serverTime;
    }
}
