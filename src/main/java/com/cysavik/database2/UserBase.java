/*
 * Holds the raw user record: the fields carry Gson @SerializedName keys for JSON mapping, and
 * there are plain getters and setters for each one. It is abstract and declares the same
 * interfaces as User, but it implements none of their methods, so a concrete subclass such as User
 * supplies the chat, parcel and display behaviour. Subclasses reach the fields directly because
 * they are protected.
 */
package com.cysavik.database2;

import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.ui.adapter.chat.Choosable;

import java.io.Serializable;

/**
 * Abstract, so the Parcelable, Chatter and Choosable methods must come from a subclass.
 */
public abstract class UserBase implements Parcelable, Chatter, Choosable, Serializable, Cloneable {

    /**
     * Boxed, so it can be null, for example after the no-argument constructor. Code that unboxes
     * it or calls equals on it needs it set.
     */
    @SerializedName("id")
    protected Long id;

    /**
     * Primitive, so it defaults to 0 when absent from the JSON or the constructor call.
     */
    @SerializedName("quickblox_id")
    protected long quickblox_id;

    @SerializedName("type")
    protected String type;

    @SerializedName("creation_time")
    protected String creation_time;

    @SerializedName("username")
    protected String username;

    @SerializedName("first_name")
    protected String first_name;

    @SerializedName("last_name")
    protected String last_name;

    protected String custom_name;

    @SerializedName("full_name")
    protected String full_name;

    @SerializedName("email")
    protected String email;

    @SerializedName("avatar")
    protected String avatar;

    @SerializedName("avatar_thumbnail")
    protected String avatar_thumbnail;

    /**
     * Primitive booleans like this one default to false when missing from the JSON.
     */
    @SerializedName("blacklisted")
    protected boolean blacklisted;

    @SerializedName("about")
    protected String about;

    @SerializedName("phone")
    protected String phone;

    @SerializedName("online")
    protected boolean online;

    /**
     * Primitive long that defaults to 0 when absent.
     */
    @SerializedName("last_online")
    protected long last_online;

    /**
     * Like custom_name, it has no explicit JSON key annotation.
     */
    protected String local_id;

    @SerializedName("channel")
    protected boolean channel;

    @SerializedName("bot")
    protected boolean bot;

    @SerializedName("suggestion")
    protected boolean suggestion;


    /**
     * Boxed Long, so "not known" can be kept as null rather than 0.
     */
    @SerializedName("birthday")
    protected Long birthday;

    @SerializedName("gender")
    protected String gender;

    /**
     * Leaves every field at its Java default: null references, 0 and false.
     */
    public UserBase() {
        super();
    }

    /**
     * Sets only the id; all other fields keep their defaults.
     */
    public UserBase(final Long id) {
        this.id = id;
    }

    /**
     * Copies every argument into the field of the same name, in declaration order, without checks
     * or copying.
     */
    public UserBase(final Long id,
                final long quickblox_id,
                final String type,
                final String creation_time,
                final String username,
                final String first_name,
                final String last_name,
                final String custom_name,
                final String full_name,
                final String email,
                final String avatar,
                final String avatar_thumbnail,
                final boolean blacklisted,
                final String about,
                final String phone,
                final boolean online,
                final long last_online,
                final String local_id,
                final boolean channel,
                final boolean bot,
                final boolean suggestion,
                final Long birthday,
                final String gender) {
        this.id = id;
        this.quickblox_id = quickblox_id;
        this.type = type;
        this.creation_time = creation_time;
        this.username = username;
        this.first_name = first_name;
        this.last_name = last_name;
        this.custom_name = custom_name;
        this.full_name = full_name;
        this.email = email;
        this.avatar = avatar;
        this.avatar_thumbnail = avatar_thumbnail;
        this.blacklisted = blacklisted;
        this.about = about;
        this.phone = phone;
        this.online = online;
        this.last_online = last_online;
        this.local_id = local_id;
        this.channel = channel;
        this.bot = bot;
        this.suggestion = suggestion;
        this.birthday = birthday;
        this.gender = gender;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getQuickblox_id() {
        return this.quickblox_id;
    }

    public void setQuickblox_id(long quickblox_id) {
        this.quickblox_id = quickblox_id;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreation_time() {
        return this.creation_time;
    }

    public void setCreation_time(String creation_time) {
        this.creation_time = creation_time;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirst_name() {
        return this.first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return this.last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getCustom_name() {
        return this.custom_name;
    }

    public void setCustom_name(String custom_name) {
        this.custom_name = custom_name;
    }

    public String getFull_name() {
        return this.full_name;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatar() {
        return this.avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAvatar_thumbnail() {
        return this.avatar_thumbnail;
    }

    public void setAvatar_thumbnail(String avatar_thumbnail) {
        this.avatar_thumbnail = avatar_thumbnail;
    }

    /**
     * Boolean getters here use the get prefix rather than is, matching the field names.
     */
    public boolean getBlacklisted() {
        return this.blacklisted;
    }

    public void setBlacklisted(boolean blacklisted) {
        this.blacklisted = blacklisted;
    }

    public String getAbout() {
        return this.about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean getOnline() {
        return this.online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public long getLast_online() {
        return this.last_online;
    }

    public void setLast_online(long last_online) {
        this.last_online = last_online;
    }

    public String getLocal_id() {
        return this.local_id;
    }

    public void setLocal_id(String local_id) {
        this.local_id = local_id;
    }

    public boolean getChannel() {
        return this.channel;
    }

    public void setChannel(boolean channel) {
        this.channel = channel;
    }

    public boolean getBot() {
        return this.bot;
    }

    public void setBot(boolean bot) {
        this.bot = bot;
    }

    public boolean getSuggestion() {
        return this.suggestion;
    }

    public void setSuggestion(boolean suggestion) {
        this.suggestion = suggestion;
    }

    /**
     * May return null when no birthday was supplied.
     */
    @Nullable
    public Long getBirthday() {
        return this.birthday;
    }

    public void setBirthday(Long birthday) {
        this.birthday = birthday;
    }

    @Nullable
    public String getGender() {
        return this.gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * Empty hook that does nothing here; subclasses may override it to adjust fields before the
     * record is stored.
     */
    public void onBeforeSave() {
    }
}
