/*
 * Holds a chat message's data as a greenDAO entity and maps JSON keys through Gson's
 * @SerializedName. Plain fields hold column values, and each *_rel_id field holds a foreign key.
 * The relation getters load the related object through the attached DaoSession and cache it
 * together with the key it was loaded for, and the receipt lists are queried once and kept until
 * reset. __setDaoSession must be called first for any getter that has to load, and for delete,
 * update and refresh; otherwise they throw DaoException.
 */
package com.cysavik.database2;

import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.cysavik.util.ReceiptsHolder;
import com.cysavik.util.ChatItem;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * Abstract and does not implement the Parcelable methods, so a concrete subclass must supply
 * describeContents and writeToParcel; delete, update and refresh cast this to Message, so they
 * work only when the runtime object is a Message.
 */
public abstract class MessageBase implements Parcelable, ReceiptsHolder, ChatItem, Cloneable {

    protected  Long internalId;
    @SerializedName("id")
    protected  String id;
    @SerializedName("type")
    protected  String type;
    /**
     * The JSON key "created" fills timestamp despite the differing name; as a primitive it stays 0
     * when the key is absent.
     */
    @SerializedName("created")
    protected  long timestamp;

    protected long clientCreationTime;
    /**
     * Each *_rel_id below is the key a relation getter loads by; the matching relation setter
     * overwrites it, so setting the id directly and setting the object are two ways to change the
     * same link.
     */
    protected  Long owner_rel_id;
    /**
     * Backs getTo/setTo rather than a field named after "to".
     */
    protected  Long system_mess_to_users_rel_id;
    protected  Long receiver_rel_id;
    @SerializedName("chat")
    protected  Long chat;
    @SerializedName("text")
    protected  String text;
    protected  boolean is_mine;
    protected  boolean is_status;
    protected  String local_path;
    /**
     * Boxed, so it can be null, unlike the primitive flags above.
     */
    protected  Integer status;
    @SerializedName("forward_id")
    protected  String forwardId;
    protected  Long audio_rel_id;
    protected  Long video_rel_id;
    protected  Long image_rel_id;
    /**
     * setSticker stores the sticker's getServer_id() here, not a getId() value, and getSticker
     * loads by this value.
     */
    protected  Long sticker_rel_id;
    @SerializedName("url")
    protected  String url;
    @SerializedName("responded")
    protected  boolean responded;
    @SerializedName("response")
    protected  Long response;
    protected  long size;
    /**
     * setAction fills this from Action.get_id().
     */
    protected  Long action_rel_id;
    protected  Long call_rel_id;
    /**
     * Key behind getLocation/setLocation.
     */
    protected  Long geo_rel_id;
    /**
     * Key behind getAr_object/setAr_object.
     */
    protected  Long ar_rel_id;

    /**
     * Transient, so Java serialization and Gson's default rules skip it; after deserialization or
     * a bare constructor it is null and the entity counts as detached.
     */
    protected transient DaoSession daoSession;
    protected transient MessageDao myDao;
    protected User owner;
    /**
     * Each *__resolvedKey records the key its cached object was loaded or set for; a getter
     * reloads only when this is null or differs from the current *_rel_id.
     */
    protected Long owner__resolvedKey;
    protected User to;
    protected Long to__resolvedKey;
    protected User receiver;
    protected Long receiver__resolvedKey;
    protected ChatAudio audio;
    protected Long audio__resolvedKey;
    protected ChatVideo video;
    protected Long video__resolvedKey;
    protected ChatImage image;
    protected Long image__resolvedKey;
    protected Sticker sticker;
    protected Long sticker__resolvedKey;
    protected Action action;
    protected Long action__resolvedKey;
    protected ChatCall call;
    protected Long call__resolvedKey;
    protected GeoPoint location;
    protected Long location__resolvedKey;
    protected ChatARObject ar_object;
    protected Long ar_object__resolvedKey;
    /**
     * Null means not yet queried; the reset methods set these back to null to force a new query.
     */
    protected List<Delivered> deliveredList;
    protected List<Read> readList;
    protected List<Played> playedList;

    /**
     * Leaves every field at its default, with no session and nothing loaded.
     */
    public MessageBase() {
    }

    public MessageBase(Long internalId) {
        this.internalId = internalId;
    }

    /**
     * Sets only column and key fields; the cached relation objects and resolved keys stay null, so
     * the first getter call for each relation must load and needs an attached session.
     */
    public MessageBase(Long internalId, String id, String type, long timestamp, long clientCreationTime, Long owner_rel_id, Long system_mess_to_users_rel_id, Long receiver_rel_id, Long chat, String text, boolean is_mine, boolean is_status, String local_path, Integer status, String forwardId, Long audio_rel_id, Long video_rel_id, Long image_rel_id, Long sticker_rel_id, String url, boolean responded, Long response, long size, Long action_rel_id, Long call_rel_id, Long geo_rel_id, Long ar_rel_id) {
        this.internalId = internalId;
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.clientCreationTime = clientCreationTime;
        this.owner_rel_id = owner_rel_id;
        this.system_mess_to_users_rel_id = system_mess_to_users_rel_id;
        this.receiver_rel_id = receiver_rel_id;
        this.chat = chat;
        this.text = text;
        this.is_mine = is_mine;
        this.is_status = is_status;
        this.local_path = local_path;
        this.status = status;
        this.forwardId = forwardId;
        this.audio_rel_id = audio_rel_id;
        this.video_rel_id = video_rel_id;
        this.image_rel_id = image_rel_id;
        this.sticker_rel_id = sticker_rel_id;
        this.url = url;
        this.responded = responded;
        this.response = response;
        this.size = size;
        this.action_rel_id = action_rel_id;
        this.call_rel_id = call_rel_id;
        this.geo_rel_id = geo_rel_id;
        this.ar_rel_id = ar_rel_id;
    }

    /**
     * Passing null detaches: myDao also becomes null, so delete/update/refresh throw, and any
     * relation or list not already cached throws on its next read.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getMessageDao() : null;
    }

    @Override
    public Long getInternalId() {
        return internalId;
    }

    public void setInternalId(Long internalId) {
        this.internalId = internalId;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getClientCreationTime() {
        return clientCreationTime;
    }

    public void setClientCreationTime(long clientCreationTime) {
        this.clientCreationTime = clientCreationTime;
    }

    public Long getOwner_rel_id() {
        return owner_rel_id;
    }

    public void setOwner_rel_id(Long owner_rel_id) {
        this.owner_rel_id = owner_rel_id;
    }

    public Long getSystem_mess_to_users_rel_id() {
        return system_mess_to_users_rel_id;
    }

    public void setSystem_mess_to_users_rel_id(Long system_mess_to_users_rel_id) {
        this.system_mess_to_users_rel_id = system_mess_to_users_rel_id;
    }

    public Long getReceiver_rel_id() {
        return receiver_rel_id;
    }

    public void setReceiver_rel_id(Long receiver_rel_id) {
        this.receiver_rel_id = receiver_rel_id;
    }

    @Override
    public Long getChat() {
        return chat;
    }

    public void setChat(Long chat) {
        this.chat = chat;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean getIs_mine() {
        return is_mine;
    }

    public void setIs_mine(boolean is_mine) {
        this.is_mine = is_mine;
    }

    public boolean getIs_status() {
        return is_status;
    }

    public void setIs_status(boolean is_status) {
        this.is_status = is_status;
    }

    public String getLocal_path() {
        return local_path;
    }

    public void setLocal_path(String local_path) {
        this.local_path = local_path;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getForwardId() {
        return forwardId;
    }

    public void setForwardId(String forwardId) {
        this.forwardId = forwardId;
    }

    public Long getAudio_rel_id() {
        return audio_rel_id;
    }

    public void setAudio_rel_id(Long audio_rel_id) {
        this.audio_rel_id = audio_rel_id;
    }

    public Long getVideo_rel_id() {
        return video_rel_id;
    }

    public void setVideo_rel_id(Long video_rel_id) {
        this.video_rel_id = video_rel_id;
    }

    public Long getImage_rel_id() {
        return image_rel_id;
    }

    public void setImage_rel_id(Long image_rel_id) {
        this.image_rel_id = image_rel_id;
    }

    public Long getSticker_rel_id() {
        return sticker_rel_id;
    }

    public void setSticker_rel_id(Long sticker_rel_id) {
        this.sticker_rel_id = sticker_rel_id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean getResponded() {
        return responded;
    }

    public void setResponded(boolean responded) {
        this.responded = responded;
    }

    public Long getResponse() {
        return response;
    }

    public void setResponse(Long response) {
        this.response = response;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Long getAction_rel_id() {
        return action_rel_id;
    }

    public void setAction_rel_id(Long action_rel_id) {
        this.action_rel_id = action_rel_id;
    }

    public Long getCall_rel_id() {
        return call_rel_id;
    }

    public void setCall_rel_id(Long call_rel_id) {
        this.call_rel_id = call_rel_id;
    }

    public Long getGeo_rel_id() {
        return geo_rel_id;
    }

    public void setGeo_rel_id(Long geo_rel_id) {
        this.geo_rel_id = geo_rel_id;
    }

    public Long getAr_rel_id() {
        return ar_rel_id;
    }

    public void setAr_rel_id(Long ar_rel_id) {
        this.ar_rel_id = ar_rel_id;
    }

    /**
     * Example: owner_rel_id is 5 and nothing is cached, so the user with key 5 is loaded and the
     * resolved key becomes 5; after setOwner_rel_id(7) the keys differ and the next call loads
     * user 7. With a null owner_rel_id the resolved key stays null, so every call goes to the DAO
     * again.
     */
    public User getOwner() {
        if (owner__resolvedKey == null || !owner__resolvedKey.equals(owner_rel_id)) {
            // Checked only when a load is needed; a cached owner whose key still matches is
            // returned even when detached.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            owner = daoSession.getUserDao().load(owner_rel_id);
            owner__resolvedKey = owner_rel_id;
        }
        return owner;
    }

    /**
     * Sets the cached object and both keys together, so the next getOwner returns this object
     * without touching the DAO, even when detached.
     */
    public void setOwner(User owner) {
        this.owner = owner;
        // If owner is null, or its id is still null, the resolved key becomes null and the next
        // getOwner ignores the cached object and loads again.
        owner_rel_id = owner == null ? null : owner.getId();
        owner__resolvedKey = owner_rel_id;
    }

    /**
     * Same caching rule as getOwner, keyed by system_mess_to_users_rel_id and loaded through the
     * user DAO.
     */
    public User getTo() {
        if (to__resolvedKey == null || !to__resolvedKey.equals(system_mess_to_users_rel_id)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            to = daoSession.getUserDao().load(system_mess_to_users_rel_id);
            to__resolvedKey = system_mess_to_users_rel_id;
        }
        return to;
    }

    public void setTo(User to) {
        this.to = to;
        system_mess_to_users_rel_id = to == null ? null : to.getId();
        to__resolvedKey = system_mess_to_users_rel_id;
    }

    /**
     * Same caching rule as getOwner, keyed by receiver_rel_id.
     */
    public User getReceiver() {
        if (receiver__resolvedKey == null || !receiver__resolvedKey.equals(receiver_rel_id)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            receiver = daoSession.getUserDao().load(receiver_rel_id);
            receiver__resolvedKey = receiver_rel_id;
        }
        return receiver;
    }

    public void setReceiver(User receiver) {
        this.receiver = receiver;
        receiver_rel_id = receiver == null ? null : receiver.getId();
        receiver__resolvedKey = receiver_rel_id;
    }

    /**
     * Loads through ChatAudioDao by audio_rel_id; the video, image, call, location and AR getters
     * below follow the same pattern with their own DAO and key.
     */
    public ChatAudio getAudio() {
        if (audio__resolvedKey == null || !audio__resolvedKey.equals(audio_rel_id)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            audio = daoSession.getChatAudioDao().load(audio_rel_id);
            audio__resolvedKey = audio_rel_id;
        }
        return audio;
    }

    public void setAudio(ChatAudio audio) {
        this.audio = audio;
        audio_rel_id = audio == null ? null : audio.getId();
        audio__resolvedKey = audio_rel_id;
    }

    public ChatVideo getVideo() {
        if (video__resolvedKey == null || !video__resolvedKey.equals(video_rel_id)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            video = daoSession.getChatVideoDao().load(video_rel_id);
            video__resolvedKey = video_rel_id;
        }
        return video;
    }

    public void setVideo(ChatVideo video) {
        this.video = video;
        video_rel_id = video == null ? null : video.getId();
        video__resolvedKey = video_rel_id;
    }

    public ChatImage getImage() {
        if (image__resolvedKey == null || !image__resolvedKey.equals(image_rel_id)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            image = daoSession.getChatImageDao().load(image_rel_id);
            image__resolvedKey = image_rel_id;
        }
        return image;
    }

    public void setImage(ChatImage image) {
        this.image = image;
        image_rel_id = image == null ? null : image.getId();
        image__resolvedKey = image_rel_id;
    }

    /**
     * Loads by sticker_rel_id, which setSticker fills from getServer_id(), so the lookup works
     * only if that value is the key StickerDao loads by.
     */
    public Sticker getSticker() {
        if (sticker__resolvedKey == null || !sticker__resolvedKey.equals(sticker_rel_id)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            sticker = daoSession.getStickerDao().load(sticker_rel_id);
            sticker__resolvedKey = sticker_rel_id;
        }
        return sticker;
    }

    public void setSticker(Sticker sticker) {
        this.sticker = sticker;
        sticker_rel_id = sticker == null ? null : sticker.getServer_id();
        sticker__resolvedKey = sticker_rel_id;
    }

    public Action getAction() {
        if (action__resolvedKey == null || !action__resolvedKey.equals(action_rel_id)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            action = daoSession.getActionDao().load(action_rel_id);
            action__resolvedKey = action_rel_id;
        }
        return action;
    }

    /**
     * Uses get_id() as the key, so getAction reloads unless that value matches what was stored.
     */
    public void setAction(Action action) {
        this.action = action;
        action_rel_id = action == null ? null : action.get_id();
        action__resolvedKey = action_rel_id;
    }

    public ChatCall getCall() {
        if (call__resolvedKey == null || !call__resolvedKey.equals(call_rel_id)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            call = daoSession.getChatCallDao().load(call_rel_id);
            call__resolvedKey = call_rel_id;
        }
        return call;
    }

    public void setCall(ChatCall call) {
        this.call = call;
        call_rel_id = call == null ? null : call.getId();
        call__resolvedKey = call_rel_id;
    }

    public GeoPoint getLocation() {
        if (location__resolvedKey == null || !location__resolvedKey.equals(geo_rel_id)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            location = daoSession.getGeoPointDao().load(geo_rel_id);
            location__resolvedKey = geo_rel_id;
        }
        return location;
    }

    /**
     * Writes geo_rel_id, the key getLocation compares against location__resolvedKey.
     */
    public void setLocation(GeoPoint location) {
        this.location = location;
        geo_rel_id = location == null ? null : location.getId();
        location__resolvedKey = geo_rel_id;
    }

    public ChatARObject getAr_object() {
        if (ar_object__resolvedKey == null || !ar_object__resolvedKey.equals(ar_rel_id)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ar_object = daoSession.getChatARObjectDao().load(ar_rel_id);
            ar_object__resolvedKey = ar_rel_id;
        }
        return ar_object;
    }

    /**
     * A null ar_object clears ar_rel_id, so the next getAr_object goes to the DAO again.
     */
    public void setAr_object(ChatARObject ar_object) {
        this.ar_object = ar_object;
        ar_rel_id = ar_object == null ? null : ar_object.getId();
        ar_object__resolvedKey = ar_rel_id;
    }

    /**
     * Synchronized so concurrent first calls do not run the query twice. Once loaded, the list is
     * kept as is: rows inserted later do not show up until resetDeliveredList is called.
     */
    @Override
    public synchronized List<Delivered> getDeliveredList() {
        if (deliveredList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // Queried by internalId, not the server id.
            deliveredList = daoSession.getDeliveredDao()._queryMessage_DeliveredList(internalId);
        }
        return deliveredList;
    }

    /**
     * The next getDeliveredList queries again, and needs an attached session to do so.
     */
    public synchronized void resetDeliveredList() {
        deliveredList = null;
    }

    /**
     * Same load-once rule as getDeliveredList, through ReadDao.
     */
    @Override
    public synchronized List<Read> getReadList() {
        if (readList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            readList = daoSession.getReadDao()._queryMessage_ReadList(internalId);
        }
        return readList;
    }

    public synchronized void resetReadList() {
        readList = null;
    }

    /**
     * Same load-once rule, through PlayedDao.
     */
    @Override
    public synchronized List<Played> getPlayedList() {
        if (playedList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            playedList = daoSession.getPlayedDao()._queryMessage_PlayedList(internalId);
        }
        return playedList;
    }

    public synchronized void resetPlayedList() {
        playedList = null;
    }

    /**
     * Needs myDao from __setDaoSession; the cast throws ClassCastException if this object is not a
     * Message.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete((Message) this);
    }

    /**
     * The setters here change only in-memory fields; nothing, including a changed *_rel_id,
     * reaches the database until this or another DAO write runs.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update((Message) this);
    }

    /**
     * Reloads this entity's fields through the DAO, so unsaved in-memory changes are overwritten.
     * If that changes a *_rel_id, the next relation getter sees the key mismatch and reloads; the
     * receipt lists stay cached until reset.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh((Message) this);
    }

    /**
     * Does nothing here; a subclass can override it.
     */
    public void onBeforeSave() {
    }

}
