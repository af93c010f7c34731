package com.cysavik.database1;

/**
 * Entity mapped to table "PHOTO": one photo of the user's profile gallery. position orders the
 * gallery; a deleted photo keeps its row with is_deleted set.
 */
public class Photo {

    private Long id;
    private int position;
    private boolean is_deleted;

    public Photo() {
    }

    public Photo(Long id) {
        this.id = id;
    }

    public Photo(Long id, int position, boolean is_deleted) {
        this.id = id;
        this.position = position;
        this.is_deleted = is_deleted;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean getIs_deleted() {
        return is_deleted;
    }

    public void setIs_deleted(boolean is_deleted) {
        this.is_deleted = is_deleted;
    }
}
