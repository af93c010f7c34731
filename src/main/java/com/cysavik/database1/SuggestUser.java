package com.cysavik.database1;

import com.cysavik.database2.User;

/**
 * Entity mapped to table "SUGGEST_USER": a person the server suggests to start a chat with,
 * shown above the chat list. Equality is by id, and a User with the same id counts as equal.
 */
public class SuggestUser {

    private Long id;
    private String name;
    private String avatar;

    public SuggestUser() {
    }

    public SuggestUser(Long id) {
        this.id = id;
    }

    public SuggestUser(Long id, String name, String avatar) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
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

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || id == null) {
            return false;
        }
        if (o.getClass() == SuggestUser.class) {
            return id.equals(((SuggestUser) o).id);
        }
        if (o instanceof User) {
            return id.equals(((User) o).getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
