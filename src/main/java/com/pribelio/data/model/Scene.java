/*
 * A Gson-mapped scene with its objects, animations and sounds. Its length in frames is computed
 * once and cached.
 */
package com.pribelio.data.model;

import android.util.SparseArray;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class Scene {
    @SerializedName("id") protected Long id;
    @SerializedName("name") protected String name;
    @SerializedName("objects") protected List<SceneObject> objects;
    @SerializedName("animations") protected List<SceneAnimation> animations;
    @SerializedName("sounds") protected List<SoundClip> sounds;

    private int cachedFrameCount;

    public final void setId(Long id) {
        this.id = id;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final List<SceneAnimation> getAnimations() { return animations; }

    public final List<SceneObject> getObjects() {
        return objects;
    }

    public final List<SoundClip> getSounds() {
        return sounds;
    }

    /**
     * Returns the scene length in frames of 33 ms, taken from the longest per-object animation chain.
     */
    public final int getFrameCount() {
        // A computed length of 0 is not cached, so it is worked out again on every call.
        if(cachedFrameCount != 0) {
            return cachedFrameCount;
        }
        SparseArray<Float> animationDurations = new SparseArray<>();

        // Sums start plus duration over each object's animations, keyed by the hash of the object
        // name; animations must be non-null.
        for (SceneAnimation a : animations) {
            int hash = a.object.hashCode();
            float existing = animationDurations.get(hash, 0f);
            existing += (a.start + a.duration);
            animationDurations.put(hash, existing);
        }

        float length = 0;
        for(int i = 0; i < animationDurations.size(); ++i) {
            float duration = animationDurations.get(animationDurations.keyAt(i));
            if (length < duration) {
                length = duration;
            }
        }
        // Treats the length as seconds. For example, animations (0, 2) and (2, 1.5) on one object
        // sum to 5.5, which gives 5500 / 33 = 166 frames after truncation.
        int frameCount = (int) (length * 1000) / 33;
        cachedFrameCount = frameCount;
        return frameCount;
    }
}
