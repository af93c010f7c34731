package com.cysavik.database2;

import android.os.Parcel;
import android.os.Parcelable;
import de.greenrobot.dao.DaoException;
import java.util.List;

/**
 * Entity mapped to table "ARMODEL_ATTACH".
 */
public class ARModelAttach implements Parcelable {

    protected Long id;
    protected Long ar_obj_id;
    protected Long ar_model_id;
    protected List<String> animations;

    /** Used to resolve relations */
    protected transient DaoSession daoSession;

    /** Used for active entity operations. */
    protected transient ARModelAttachDao myDao;

    protected ARModel ar_model;
    protected Long ar_model__resolvedKey;


    public ARModelAttach() {
    }

    public ARModelAttach(Long id) {
        this.id = id;
    }

    public ARModelAttach(Long id, Long ar_obj_id, Long ar_model_id, List<String> animations) {
        this.id = id;
        this.ar_obj_id = ar_obj_id;
        this.ar_model_id = ar_model_id;
        this.animations = animations;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getARModelAttachDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAr_obj_id() {
        return ar_obj_id;
    }

    public void setAr_obj_id(Long ar_obj_id) {
        this.ar_obj_id = ar_obj_id;
    }

    public Long getAr_model_id() {
        return ar_model_id;
    }

    public void setAr_model_id(Long ar_model_id) {
        this.ar_model_id = ar_model_id;
    }

    public List<String> getAnimations() {
        return animations;
    }

    public void setAnimations(List<String> animations) {
        this.animations = animations;
    }

    /** To-one relationship, resolved on first access. */
    public ARModel getAr_model() {
        Long __key = this.ar_model_id;
        if (ar_model__resolvedKey == null || !ar_model__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ARModel ar_modelNew = daoSession.getARModelDao().load(__key);
            synchronized (this) {
                ar_model = ar_modelNew;
                ar_model__resolvedKey = __key;
            }
        }
        return ar_model;
    }

    public void setAr_model(ARModel ar_model) {
        synchronized (this) {
            this.ar_model = ar_model;
            ar_model_id = ar_model == null ? null : ar_model.getId();
            ar_model__resolvedKey = ar_model_id;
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeValue(ar_obj_id);
        dest.writeValue(ar_model_id);
        dest.writeStringList(animations);
        dest.writeParcelable(ar_model, flags);
    }

    protected ARModelAttach(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        ar_obj_id = (Long) in.readValue(Long.class.getClassLoader());
        ar_model_id = (Long) in.readValue(Long.class.getClassLoader());
        animations = in.createStringArrayList();
        ar_model = in.readParcelable(ARModel.class.getClassLoader());
        ar_model__resolvedKey = ar_model == null ? null : ar_model_id;
    }

    public static final Creator<ARModelAttach> CREATOR = new Creator<ARModelAttach>() {
        @Override
        public ARModelAttach createFromParcel(Parcel in) {
            return new ARModelAttach(in);
        }

        @Override
        public ARModelAttach[] newArray(int size) {
            return new ARModelAttach[size];
        }
    };


    /** The model already attached, without a database load. */
    public ARModel getNotSafeARModel() {
        return ar_model;
    }

}
