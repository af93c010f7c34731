/*
 * Equality key for dropping repeated stories. When this key's story has type "profile", keys are
 * equal if the owners are equal; for any other type, the stories themselves are compared. The hash
 * adds the owner and type hash codes, so neither may be null.
 */
package com.cysavik.domain_layer.stories;

import android.support.annotation.NonNull;

import com.cysavik.database2.StoryModel;

final class StoryOwnerKey {
    @NonNull
    private StoryModel story;

    public StoryOwnerKey(@NonNull StoryModel story) {
        this.story = story;
    }

    @Override
    public final int hashCode() {
        return story.getOwner().hashCode() + story.getType().hashCode();
    }

    @Override
    public final boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (getClass() != o.getClass()) {
            return false;
        }

        StoryOwnerKey other = (StoryOwnerKey) o;

        switch (story.getType()) {
            case "profile":
                return story.getOwner().equals(other.story.getOwner());
            default:
                return story.equals(other.story);
        }
    }
}
