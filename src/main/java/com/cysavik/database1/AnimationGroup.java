package com.cysavik.database1;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Entity mapped to table "ANIMATION_GROUP": a server group of video effects. The animations come
 * with the group from the server; for a group read from the database they are loaded from the
 * ANIMATION table by group id on first use.
 */
public class AnimationGroup {

    @SerializedName("id")
    private Long id;
    @SerializedName("name")
    private String name;
    @SerializedName("animations")
    private List<Animation> animations;

    private transient DaoSession daoSession;

    public AnimationGroup() {
    }

    public AnimationGroup(Long id) {
        this.id = id;
    }

    public AnimationGroup(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The group's animations, each carrying this group's id. */
    public List<Animation> getAnimations() {
        if (animations == null && daoSession != null && id != null) {
            animations = daoSession.getAnimationDao().queryBuilder()
                    .where(AnimationDao.Properties.GroupId.eq(id)).list();
        }
        if (animations != null && id != null) {
            for (Animation animation : animations) {
                if (animation.getGroupId() == null) animation.setGroupId(id);
            }
        }
        return animations;
    }

    public void setAnimations(List<Animation> animations) {
        this.animations = animations;
    }

    /** Drops the loaded list so the next getAnimations reads the table again. */
    public synchronized void resetAnimations() {
        animations = null;
    }
}
