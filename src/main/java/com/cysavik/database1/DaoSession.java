package com.cysavik.database1;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Master of DAO of the "cache_dao_additional" database (stickers, effects, calls, posts):
 * knows all DAOs.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig stickerPackDaoConfig;
    private final DaoConfig stickerStructDaoConfig;
    private final DaoConfig stickerCategoryDaoConfig;
    private final DaoConfig suggestUserDaoConfig;
    private final DaoConfig pushInfoDaoConfig;
    private final DaoConfig iceServerDaoConfig;
    private final DaoConfig animationDaoConfig;
    private final DaoConfig animationGroupDaoConfig;
    private final DaoConfig postInfoDaoConfig;
    private final DaoConfig socketInfoDaoConfig;
    private final DaoConfig countryDaoConfig;
    private final DaoConfig photoDaoConfig;

    private final StickerPackDao stickerPackDao;
    private final StickerStructDao stickerStructDao;
    private final StickerCategoryDao stickerCategoryDao;
    private final SuggestUserDao suggestUserDao;
    private final PushInfoDao pushInfoDao;
    private final IceServerDao iceServerDao;
    private final AnimationDao animationDao;
    private final AnimationGroupDao animationGroupDao;
    private final PostInfoDao postInfoDao;
    private final SocketInfoDao socketInfoDao;
    private final CountryDao countryDao;
    private final PhotoDao photoDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        stickerPackDaoConfig = daoConfigMap.get(StickerPackDao.class).clone();
        stickerPackDaoConfig.initIdentityScope(type);

        stickerStructDaoConfig = daoConfigMap.get(StickerStructDao.class).clone();
        stickerStructDaoConfig.initIdentityScope(type);

        stickerCategoryDaoConfig = daoConfigMap.get(StickerCategoryDao.class).clone();
        stickerCategoryDaoConfig.initIdentityScope(type);

        suggestUserDaoConfig = daoConfigMap.get(SuggestUserDao.class).clone();
        suggestUserDaoConfig.initIdentityScope(type);

        pushInfoDaoConfig = daoConfigMap.get(PushInfoDao.class).clone();
        pushInfoDaoConfig.initIdentityScope(type);

        iceServerDaoConfig = daoConfigMap.get(IceServerDao.class).clone();
        iceServerDaoConfig.initIdentityScope(type);

        animationDaoConfig = daoConfigMap.get(AnimationDao.class).clone();
        animationDaoConfig.initIdentityScope(type);

        animationGroupDaoConfig = daoConfigMap.get(AnimationGroupDao.class).clone();
        animationGroupDaoConfig.initIdentityScope(type);

        postInfoDaoConfig = daoConfigMap.get(PostInfoDao.class).clone();
        postInfoDaoConfig.initIdentityScope(type);

        socketInfoDaoConfig = daoConfigMap.get(SocketInfoDao.class).clone();
        socketInfoDaoConfig.initIdentityScope(type);

        countryDaoConfig = daoConfigMap.get(CountryDao.class).clone();
        countryDaoConfig.initIdentityScope(type);

        photoDaoConfig = daoConfigMap.get(PhotoDao.class).clone();
        photoDaoConfig.initIdentityScope(type);

        stickerPackDao = new StickerPackDao(stickerPackDaoConfig, this);
        stickerStructDao = new StickerStructDao(stickerStructDaoConfig, this);
        stickerCategoryDao = new StickerCategoryDao(stickerCategoryDaoConfig, this);
        suggestUserDao = new SuggestUserDao(suggestUserDaoConfig, this);
        pushInfoDao = new PushInfoDao(pushInfoDaoConfig, this);
        iceServerDao = new IceServerDao(iceServerDaoConfig, this);
        animationDao = new AnimationDao(animationDaoConfig, this);
        animationGroupDao = new AnimationGroupDao(animationGroupDaoConfig, this);
        postInfoDao = new PostInfoDao(postInfoDaoConfig, this);
        socketInfoDao = new SocketInfoDao(socketInfoDaoConfig, this);
        countryDao = new CountryDao(countryDaoConfig, this);
        photoDao = new PhotoDao(photoDaoConfig, this);

        registerDao(StickerPack.class, stickerPackDao);
        registerDao(StickerStruct.class, stickerStructDao);
        registerDao(StickerCategory.class, stickerCategoryDao);
        registerDao(SuggestUser.class, suggestUserDao);
        registerDao(PushInfo.class, pushInfoDao);
        registerDao(IceServer.class, iceServerDao);
        registerDao(Animation.class, animationDao);
        registerDao(AnimationGroup.class, animationGroupDao);
        registerDao(PostInfo.class, postInfoDao);
        registerDao(SocketInfo.class, socketInfoDao);
        registerDao(Country.class, countryDao);
        registerDao(Photo.class, photoDao);
    }

    /** Empties the identity cache of every table; the database is not touched. */
    public void clear() {
        stickerPackDaoConfig.getIdentityScope().clear();
        stickerStructDaoConfig.getIdentityScope().clear();
        stickerCategoryDaoConfig.getIdentityScope().clear();
        suggestUserDaoConfig.getIdentityScope().clear();
        pushInfoDaoConfig.getIdentityScope().clear();
        iceServerDaoConfig.getIdentityScope().clear();
        animationDaoConfig.getIdentityScope().clear();
        animationGroupDaoConfig.getIdentityScope().clear();
        postInfoDaoConfig.getIdentityScope().clear();
        socketInfoDaoConfig.getIdentityScope().clear();
        countryDaoConfig.getIdentityScope().clear();
        photoDaoConfig.getIdentityScope().clear();
    }

    /** Deletes the rows of every table, one table after another, with no transaction of its own. */
    public void deleteAllData() {
        stickerPackDao.deleteAll();
        stickerStructDao.deleteAll();
        stickerCategoryDao.deleteAll();
        suggestUserDao.deleteAll();
        pushInfoDao.deleteAll();
        iceServerDao.deleteAll();
        animationDao.deleteAll();
        animationGroupDao.deleteAll();
        postInfoDao.deleteAll();
        socketInfoDao.deleteAll();
        countryDao.deleteAll();
        photoDao.deleteAll();
    }

    public StickerPackDao getStickerPackDao() {
        return stickerPackDao;
    }

    public StickerStructDao getStickerStructDao() {
        return stickerStructDao;
    }

    public StickerCategoryDao getStickerCategoryDao() {
        return stickerCategoryDao;
    }

    public SuggestUserDao getSuggestUserDao() {
        return suggestUserDao;
    }

    public PushInfoDao getPushInfoDao() {
        return pushInfoDao;
    }

    public IceServerDao getIceServerDao() {
        return iceServerDao;
    }

    public AnimationDao getAnimationDao() {
        return animationDao;
    }

    public AnimationGroupDao getAnimationGroupDao() {
        return animationGroupDao;
    }

    public PostInfoDao getPostInfoDao() {
        return postInfoDao;
    }

    public SocketInfoDao getSocketInfoDao() {
        return socketInfoDao;
    }

    public CountryDao getCountryDao() {
        return countryDao;
    }

    public PhotoDao getPhotoDao() {
        return photoDao;
    }

}
