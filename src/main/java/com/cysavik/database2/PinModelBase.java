package com.cysavik.database2;

import com.google.gson.annotations.SerializedName;
import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "PIN_MODEL".
 */
public class PinModelBase<T> {

    @SerializedName("id")
    protected Long id;
    @SerializedName("lat")
    protected double lat;
    @SerializedName("lng")
    protected double lng;
    @SerializedName("title")
    protected String title;
    @SerializedName("type")
    protected String type;
    @SerializedName("viewed")
    protected boolean viewed;
    protected Long ar_obj_id;
    protected Long geo_rel_id;

    /** Used to resolve relations */
    protected transient DaoSession daoSession;

    /** Used for active entity operations. */
    protected transient PinModelDao myDao;

    protected ChatARObject ar_object;
    protected Long ar_object__resolvedKey;

    protected GeoPoint location;
    protected Long location__resolvedKey;


    public PinModelBase() {
    }

    public PinModelBase(Long id) {
        this.id = id;
    }

    public PinModelBase(Long id, double lat, double lng, String title, String type, boolean viewed, Long ar_obj_id, Long geo_rel_id) {
        this.id = id;
        this.lat = lat;
        this.lng = lng;
        this.title = title;
        this.type = type;
        this.viewed = viewed;
        this.ar_obj_id = ar_obj_id;
        this.geo_rel_id = geo_rel_id;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getPinModelDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getViewed() {
        return viewed;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    public Long getAr_obj_id() {
        return ar_obj_id;
    }

    public void setAr_obj_id(Long ar_obj_id) {
        this.ar_obj_id = ar_obj_id;
    }

    public Long getGeo_rel_id() {
        return geo_rel_id;
    }

    public void setGeo_rel_id(Long geo_rel_id) {
        this.geo_rel_id = geo_rel_id;
    }

    /** To-one relationship, resolved on first access. */
    public ChatARObject getAr_object() {
        Long __key = this.ar_obj_id;
        if (ar_object__resolvedKey == null || !ar_object__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ChatARObject ar_objectNew = daoSession.getChatARObjectDao().load(__key);
            synchronized (this) {
                ar_object = ar_objectNew;
                ar_object__resolvedKey = __key;
            }
        }
        return ar_object;
    }

    public void setAr_object(ChatARObject ar_object) {
        synchronized (this) {
            this.ar_object = ar_object;
            ar_obj_id = ar_object == null ? null : ar_object.getId();
            ar_object__resolvedKey = ar_obj_id;
        }
    }

    /** To-one relationship, resolved on first access. */
    public GeoPoint getLocation() {
        Long __key = this.geo_rel_id;
        if (location__resolvedKey == null || !location__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GeoPoint locationNew = daoSession.getGeoPointDao().load(__key);
            synchronized (this) {
                location = locationNew;
                location__resolvedKey = __key;
            }
        }
        return location;
    }

    public void setLocation(GeoPoint location) {
        synchronized (this) {
            this.location = location;
            geo_rel_id = location == null ? null : location.getId();
            location__resolvedKey = geo_rel_id;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /** Hook run by the DAO just before the values are bound for a save. */
    public void onBeforeSave() {
    }

    /**
     * The pin's coordinates in the position type of the map that shows it; each map's subclass
     * builds it from lat and lng. A bare row has none.
     */
    public T getPosition() {
        return null;
    }

    /** The AR object already attached to this pin, without a database load. */
    public ChatARObject getCachedArObj() {
        return ar_object;
    }

    /** Equality is by id. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PinModelBase)) {
            return false;
        }
        Long other = ((PinModelBase) o).id;
        return id != null && id.equals(other);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
