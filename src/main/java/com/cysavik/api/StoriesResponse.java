package com.cysavik.api;

import com.google.gson.a.c;
import com.cysavik.database2.StoryModel;

import java.util.List;

@SuppressWarnings("CanBeFinal")
public final class StoriesResponse {

    /**
     * Server time is kept as the raw double, without conversion.
     */
    @c(a = "server_time")
    private double serverTime;
    @c(a = "stories")
    private List<StoryModel> stories;

    public List<StoryModel> getStories() {
        return stories;
    }

    public double getServerTime() {
        return serverTime;
    }
}
