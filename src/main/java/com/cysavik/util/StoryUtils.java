package com.cysavik.util;

import com.cysavik.database2.StoryModel;

import java.util.List;

/**
 * Story helpers for analytics labels.
 */
public final class StoryUtils {

    private StoryUtils() {
    }

    /** "new/total" of the stories strip, for example "3/5" when 3 of 5 stories are not played yet. */
    public static String describeStories(List<StoryModel> stories) {
        if (stories == null) {
            return "0/0";
        }
        int unplayed = 0;
        for (StoryModel story : stories) {
            if (story != null && !story.isCommonPlayed()) {
                unplayed++;
            }
        }
        return unplayed + "/" + stories.size();
    }
}
