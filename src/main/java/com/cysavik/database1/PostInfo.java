package com.cysavik.database1;


/**
 * Entity mapped to table "POST_INFO": the like and comment counts last seen for one wall post, and how many of them are new.
 */
public class PostInfo {

    private Long id;
    private int likesCount;
    private int commentsCount;
    private int newLikesCount;
    private int newCommentsCount;

    public PostInfo() {
    }

    public PostInfo(Long id) {
        this.id = id;
    }

    public PostInfo(Long id, int likesCount, int commentsCount, int newLikesCount, int newCommentsCount) {
        this.id = id;
        this.likesCount = likesCount;
        this.commentsCount = commentsCount;
        this.newLikesCount = newLikesCount;
        this.newCommentsCount = newCommentsCount;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public int getNewLikesCount() {
        return newLikesCount;
    }

    public void setNewLikesCount(int newLikesCount) {
        this.newLikesCount = newLikesCount;
    }

    public int getNewCommentsCount() {
        return newCommentsCount;
    }

    public void setNewCommentsCount(int newCommentsCount) {
        this.newCommentsCount = newCommentsCount;
    }

    /** Hook run by the DAO just before the values are bound for a save. */
    public void onBeforeSave() {
    }

}
