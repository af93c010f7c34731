/*
 * Builds and holds one greenDAO session over a single SQLiteDatabase. For every entity type it
 * copies the shared DaoConfig from the supplied map and gives the copy an identity scope of the
 * requested type. It then constructs the matching DAO from that copy and this session, and
 * registers the DAO under its entity class. Callers reach a DAO through its getter, or through the
 * generic entity methods of AbstractDaoSession, which find the DAO by the entity's class. The
 * per-entity configs are the shared state: each DAO caches loaded entities in its config's
 * identity scope, which clear() empties without touching the database, while deleteAllData()
 * empties every table through the DAOs.
 */
package com.cysavik.database2;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Master of DAO: knows all DAOs.
*/
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the configs taken from the constructor's map; each holds the identity
     * scope its DAO caches entities in, which is why clear() works through these fields rather
     * than through the DAOs.
     */
    private final DaoConfig stickerDaoConfig;
    private final DaoConfig chatToUsersDaoConfig;
    private final DaoConfig userFollowedDaoConfig;
    private final DaoConfig userLocalNameDaoConfig;
    private final DaoConfig userDaoConfig;
    private final DaoConfig phoneContactDaoConfig;
    private final DaoConfig chatAudioDaoConfig;
    private final DaoConfig chatVideoDaoConfig;
    private final DaoConfig chatImageDaoConfig;
    private final DaoConfig chatCallDaoConfig;
    private final DaoConfig stickerPredictionCounterDaoConfig;
    private final DaoConfig aRModelDaoConfig;
    private final DaoConfig aRModelAttachDaoConfig;
    private final DaoConfig aRMediaAttachDaoConfig;
    private final DaoConfig chatDaoConfig;
    private final DaoConfig readDaoConfig;
    private final DaoConfig deliveredDaoConfig;
    private final DaoConfig playedDaoConfig;
    private final DaoConfig actionDaoConfig;
    private final DaoConfig geoPointDaoConfig;
    private final DaoConfig chatARObjectDaoConfig;
    private final DaoConfig messageDaoConfig;
    private final DaoConfig stickerTagDaoConfig;
    private final DaoConfig pinModelDaoConfig;
    private final DaoConfig clusterModelDaoConfig;
    private final DaoConfig storyModelDaoConfig;
    private final DaoConfig likeDaoConfig;
    private final DaoConfig commentDaoConfig;
    private final DaoConfig likesDaoConfig;
    private final DaoConfig commentsDaoConfig;
    private final DaoConfig wallPostDaoConfig;

    /**
     * One DAO per entity, created once in the constructor and handed out unchanged by the getters,
     * so every caller of this session shares the same instance and with it the same identity
     * scope.
     */
    private final StickerDao stickerDao;
    private final ChatToUsersDao chatToUsersDao;
    private final UserFollowedDao userFollowedDao;
    private final UserLocalNameDao userLocalNameDao;
    private final UserDao userDao;
    private final PhoneContactDao phoneContactDao;
    private final ChatAudioDao chatAudioDao;
    private final ChatVideoDao chatVideoDao;
    private final ChatImageDao chatImageDao;
    private final ChatCallDao chatCallDao;
    private final StickerPredictionCounterDao stickerPredictionCounterDao;
    private final ARModelDao aRModelDao;
    private final ARModelAttachDao aRModelAttachDao;
    private final ARMediaAttachDao aRMediaAttachDao;
    private final ChatDao chatDao;
    private final ReadDao readDao;
    private final DeliveredDao deliveredDao;
    private final PlayedDao playedDao;
    private final ActionDao actionDao;
    private final GeoPointDao geoPointDao;
    private final ChatARObjectDao chatARObjectDao;
    private final MessageDao messageDao;
    private final StickerTagDao stickerTagDao;
    private final PinModelDao pinModelDao;
    private final ClusterModelDao clusterModelDao;
    private final StoryModelDao storyModelDao;
    private final LikeDao likeDao;
    private final CommentDao commentDao;
    private final LikesDao likesDao;
    private final CommentsDao commentsDao;
    private final WallPostDao wallPostDao;

    /**
     * The map must hold an entry for each of the 31 DAO classes below; a missing entry makes get()
     * return null and the following clone() throw a NullPointerException before any DAO is built.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // The superclass keeps the database for session-level work such as running a block of
        // calls in one transaction.
        super(db);
        
        // Cloning rather than using the map's config directly means two sessions built from the
        // same map do not share a cache: the scope set on the next line belongs to this copy
        // alone.
        stickerDaoConfig = daoConfigMap.get(StickerDao.class).clone();
        // The same scope type is applied to every copy; an active scope keeps at most one
        // in-memory object per primary key, so loading the same row twice through one DAO can hand
        // back the same object instead of a fresh one.
        stickerDaoConfig.initIdentityScope(type);
        
        chatToUsersDaoConfig = daoConfigMap.get(ChatToUsersDao.class).clone();
        chatToUsersDaoConfig.initIdentityScope(type);
        
        userFollowedDaoConfig = daoConfigMap.get(UserFollowedDao.class).clone();
        userFollowedDaoConfig.initIdentityScope(type);
        
        userLocalNameDaoConfig = daoConfigMap.get(UserLocalNameDao.class).clone();
        userLocalNameDaoConfig.initIdentityScope(type);
        
        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);
        
        phoneContactDaoConfig = daoConfigMap.get(PhoneContactDao.class).clone();
        phoneContactDaoConfig.initIdentityScope(type);
        
        chatAudioDaoConfig = daoConfigMap.get(ChatAudioDao.class).clone();
        chatAudioDaoConfig.initIdentityScope(type);
        
        chatVideoDaoConfig = daoConfigMap.get(ChatVideoDao.class).clone();
        chatVideoDaoConfig.initIdentityScope(type);
        
        chatImageDaoConfig = daoConfigMap.get(ChatImageDao.class).clone();
        chatImageDaoConfig.initIdentityScope(type);
        
        chatCallDaoConfig = daoConfigMap.get(ChatCallDao.class).clone();
        chatCallDaoConfig.initIdentityScope(type);
        
        stickerPredictionCounterDaoConfig = daoConfigMap.get(StickerPredictionCounterDao.class).clone();
        stickerPredictionCounterDaoConfig.initIdentityScope(type);
        
        aRModelDaoConfig = daoConfigMap.get(ARModelDao.class).clone();
        aRModelDaoConfig.initIdentityScope(type);
        
        aRModelAttachDaoConfig = daoConfigMap.get(ARModelAttachDao.class).clone();
        aRModelAttachDaoConfig.initIdentityScope(type);
        
        aRMediaAttachDaoConfig = daoConfigMap.get(ARMediaAttachDao.class).clone();
        aRMediaAttachDaoConfig.initIdentityScope(type);
        
        chatDaoConfig = daoConfigMap.get(ChatDao.class).clone();
        chatDaoConfig.initIdentityScope(type);
        
        readDaoConfig = daoConfigMap.get(ReadDao.class).clone();
        readDaoConfig.initIdentityScope(type);
        
        deliveredDaoConfig = daoConfigMap.get(DeliveredDao.class).clone();
        deliveredDaoConfig.initIdentityScope(type);
        
        playedDaoConfig = daoConfigMap.get(PlayedDao.class).clone();
        playedDaoConfig.initIdentityScope(type);
        
        actionDaoConfig = daoConfigMap.get(ActionDao.class).clone();
        actionDaoConfig.initIdentityScope(type);
        
        geoPointDaoConfig = daoConfigMap.get(GeoPointDao.class).clone();
        geoPointDaoConfig.initIdentityScope(type);
        
        chatARObjectDaoConfig = daoConfigMap.get(ChatARObjectDao.class).clone();
        chatARObjectDaoConfig.initIdentityScope(type);
        
        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(type);
        
        stickerTagDaoConfig = daoConfigMap.get(StickerTagDao.class).clone();
        stickerTagDaoConfig.initIdentityScope(type);
        
        pinModelDaoConfig = daoConfigMap.get(PinModelDao.class).clone();
        pinModelDaoConfig.initIdentityScope(type);
        
        clusterModelDaoConfig = daoConfigMap.get(ClusterModelDao.class).clone();
        clusterModelDaoConfig.initIdentityScope(type);
        
        storyModelDaoConfig = daoConfigMap.get(StoryModelDao.class).clone();
        storyModelDaoConfig.initIdentityScope(type);
        
        likeDaoConfig = daoConfigMap.get(LikeDao.class).clone();
        likeDaoConfig.initIdentityScope(type);
        
        commentDaoConfig = daoConfigMap.get(CommentDao.class).clone();
        commentDaoConfig.initIdentityScope(type);
        
        likesDaoConfig = daoConfigMap.get(LikesDao.class).clone();
        likesDaoConfig.initIdentityScope(type);
        
        commentsDaoConfig = daoConfigMap.get(CommentsDao.class).clone();
        commentsDaoConfig.initIdentityScope(type);
        
        wallPostDaoConfig = daoConfigMap.get(WallPostDao.class).clone();
        wallPostDaoConfig.initIdentityScope(type);
        
        // DAOs are built only after every config has its identity scope, because each DAO takes
        // its cache from the config it is given; passing this links each DAO back to the session
        // that owns it.
        stickerDao = new StickerDao(stickerDaoConfig, this);
        chatToUsersDao = new ChatToUsersDao(chatToUsersDaoConfig, this);
        userFollowedDao = new UserFollowedDao(userFollowedDaoConfig, this);
        userLocalNameDao = new UserLocalNameDao(userLocalNameDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);
        phoneContactDao = new PhoneContactDao(phoneContactDaoConfig, this);
        chatAudioDao = new ChatAudioDao(chatAudioDaoConfig, this);
        chatVideoDao = new ChatVideoDao(chatVideoDaoConfig, this);
        chatImageDao = new ChatImageDao(chatImageDaoConfig, this);
        chatCallDao = new ChatCallDao(chatCallDaoConfig, this);
        stickerPredictionCounterDao = new StickerPredictionCounterDao(stickerPredictionCounterDaoConfig, this);
        aRModelDao = new ARModelDao(aRModelDaoConfig, this);
        aRModelAttachDao = new ARModelAttachDao(aRModelAttachDaoConfig, this);
        aRMediaAttachDao = new ARMediaAttachDao(aRMediaAttachDaoConfig, this);
        chatDao = new ChatDao(chatDaoConfig, this);
        readDao = new ReadDao(readDaoConfig, this);
        deliveredDao = new DeliveredDao(deliveredDaoConfig, this);
        playedDao = new PlayedDao(playedDaoConfig, this);
        actionDao = new ActionDao(actionDaoConfig, this);
        geoPointDao = new GeoPointDao(geoPointDaoConfig, this);
        chatARObjectDao = new ChatARObjectDao(chatARObjectDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        stickerTagDao = new StickerTagDao(stickerTagDaoConfig, this);
        pinModelDao = new PinModelDao(pinModelDaoConfig, this);
        clusterModelDao = new ClusterModelDao(clusterModelDaoConfig, this);
        storyModelDao = new StoryModelDao(storyModelDaoConfig, this);
        likeDao = new LikeDao(likeDaoConfig, this);
        commentDao = new CommentDao(commentDaoConfig, this);
        likesDao = new LikesDao(likesDaoConfig, this);
        commentsDao = new CommentsDao(commentsDaoConfig, this);
        wallPostDao = new WallPostDao(wallPostDaoConfig, this);

        // Registration maps each entity class to its DAO, which is how the session's generic
        // insert, load, update and delete methods choose a DAO from the class of the object they
        // are given.
        registerDao(Sticker.class, stickerDao);
        registerDao(ChatToUsers.class, chatToUsersDao);
        registerDao(UserFollowed.class, userFollowedDao);
        registerDao(UserLocalName.class, userLocalNameDao);
        registerDao(User.class, userDao);
        registerDao(PhoneContact.class, phoneContactDao);
        registerDao(ChatAudio.class, chatAudioDao);
        registerDao(ChatVideo.class, chatVideoDao);
        registerDao(ChatImage.class, chatImageDao);
        registerDao(ChatCall.class, chatCallDao);
        registerDao(StickerPredictionCounter.class, stickerPredictionCounterDao);
        registerDao(ARModel.class, aRModelDao);
        registerDao(ARModelAttach.class, aRModelAttachDao);
        registerDao(ARMediaAttach.class, aRMediaAttachDao);
        registerDao(Chat.class, chatDao);
        registerDao(Read.class, readDao);
        registerDao(Delivered.class, deliveredDao);
        registerDao(Played.class, playedDao);
        registerDao(Action.class, actionDao);
        registerDao(GeoPoint.class, geoPointDao);
        registerDao(ChatARObject.class, chatARObjectDao);
        registerDao(Message.class, messageDao);
        registerDao(StickerTag.class, stickerTagDao);
        // The pin DAO is registered under PinModelBase, so generic session calls locate it by that
        // class.
        registerDao(PinModelBase.class, pinModelDao);
        registerDao(ClusterModel.class, clusterModelDao);
        registerDao(StoryModel.class, storyModelDao);
        registerDao(Like.class, likeDao);
        registerDao(Comment.class, commentDao);
        registerDao(Likes.class, likesDao);
        registerDao(Comments.class, commentsDao);
        registerDao(WallPost.class, wallPostDao);
    }
    
    /**
     * Empties every DAO's in-memory entity cache while leaving the database untouched, so later
     * loads read rows again and build new objects instead of returning ones held from earlier
     * queries; objects callers already hold keep their current field values and are no longer
     * tracked by the session.
     */
    public void clear() {
        stickerDaoConfig.getIdentityScope().clear();
        chatToUsersDaoConfig.getIdentityScope().clear();
        userFollowedDaoConfig.getIdentityScope().clear();
        userLocalNameDaoConfig.getIdentityScope().clear();
        userDaoConfig.getIdentityScope().clear();
        phoneContactDaoConfig.getIdentityScope().clear();
        chatAudioDaoConfig.getIdentityScope().clear();
        chatVideoDaoConfig.getIdentityScope().clear();
        chatImageDaoConfig.getIdentityScope().clear();
        chatCallDaoConfig.getIdentityScope().clear();
        stickerPredictionCounterDaoConfig.getIdentityScope().clear();
        aRModelDaoConfig.getIdentityScope().clear();
        aRModelAttachDaoConfig.getIdentityScope().clear();
        aRMediaAttachDaoConfig.getIdentityScope().clear();
        chatDaoConfig.getIdentityScope().clear();
        readDaoConfig.getIdentityScope().clear();
        deliveredDaoConfig.getIdentityScope().clear();
        playedDaoConfig.getIdentityScope().clear();
        actionDaoConfig.getIdentityScope().clear();
        geoPointDaoConfig.getIdentityScope().clear();
        chatARObjectDaoConfig.getIdentityScope().clear();
        messageDaoConfig.getIdentityScope().clear();
        stickerTagDaoConfig.getIdentityScope().clear();
        pinModelDaoConfig.getIdentityScope().clear();
        clusterModelDaoConfig.getIdentityScope().clear();
        storyModelDaoConfig.getIdentityScope().clear();
        likeDaoConfig.getIdentityScope().clear();
        commentDaoConfig.getIdentityScope().clear();
        likesDaoConfig.getIdentityScope().clear();
        commentsDaoConfig.getIdentityScope().clear();
        wallPostDaoConfig.getIdentityScope().clear();
    }
    
    /**
     * Runs a delete over each table in turn through its DAO, and greenDAO's deleteAll also clears
     * that DAO's identity scope. The calls run one after another with no transaction opened here,
     * so an exception partway leaves the tables before it emptied and the remaining ones
     * unchanged.
     */
    public void deleteAllData(){
        stickerDao.deleteAll();
        chatToUsersDao.deleteAll();
        userFollowedDao.deleteAll();
        userLocalNameDao.deleteAll();
        userDao.deleteAll();
        phoneContactDao.deleteAll();
        chatAudioDao.deleteAll();
        chatVideoDao.deleteAll();
        chatImageDao.deleteAll();
        chatCallDao.deleteAll();
        stickerPredictionCounterDao.deleteAll();
        aRModelDao.deleteAll();
        aRModelAttachDao.deleteAll();
        aRMediaAttachDao.deleteAll();
        chatDao.deleteAll();
        readDao.deleteAll();
        deliveredDao.deleteAll();
        playedDao.deleteAll();
        actionDao.deleteAll();
        geoPointDao.deleteAll();
        chatARObjectDao.deleteAll();
        messageDao.deleteAll();
        stickerTagDao.deleteAll();
        pinModelDao.deleteAll();
        clusterModelDao.deleteAll();
        storyModelDao.deleteAll();
        likeDao.deleteAll();
        commentDao.deleteAll();
        likesDao.deleteAll();
        commentsDao.deleteAll();
        wallPostDao.deleteAll();
    }

	/**
	 * The getters return the fields set in the constructor and never create a DAO, so a DAO taken
	 * from here shares this session's identity scope and is emptied by clear() like every other.
	 */
	public StickerDao getStickerDao() {
        return stickerDao;
    }

	public ChatToUsersDao getChatToUsersDao() {
        return chatToUsersDao;
    }

	public UserFollowedDao getUserFollowedDao() {
        return userFollowedDao;
    }

	public UserLocalNameDao getUserLocalNameDao() {
        return userLocalNameDao;
    }

	public UserDao getUserDao() {
        return userDao;
    }

	public PhoneContactDao getPhoneContactDao() {
        return phoneContactDao;
    }

	public ChatAudioDao getChatAudioDao() {
        return chatAudioDao;
    }

	public ChatVideoDao getChatVideoDao() {
        return chatVideoDao;
    }

	public ChatImageDao getChatImageDao() {
        return chatImageDao;
    }

	public ChatCallDao getChatCallDao() {
        return chatCallDao;
    }

	public StickerPredictionCounterDao getStickerPredictionCounterDao() {
        return stickerPredictionCounterDao;
    }

	public ARModelDao getARModelDao() {
        return aRModelDao;
    }

	public ARModelAttachDao getARModelAttachDao() {
        return aRModelAttachDao;
    }

	public ARMediaAttachDao getARMediaAttachDao() {
        return aRMediaAttachDao;
    }

	public ChatDao getChatDao() {
        return chatDao;
    }

	public ReadDao getReadDao() {
        return readDao;
    }

	public DeliveredDao getDeliveredDao() {
        return deliveredDao;
    }

	public PlayedDao getPlayedDao() {
        return playedDao;
    }

	public ActionDao getActionDao() {
        return actionDao;
    }

	public GeoPointDao getGeoPointDao() {
        return geoPointDao;
    }

	public ChatARObjectDao getChatARObjectDao() {
        return chatARObjectDao;
    }

	public MessageDao getMessageDao() {
        return messageDao;
    }

	public StickerTagDao getStickerTagDao() {
        return stickerTagDao;
    }

	public PinModelDao getPinModelDao() {
        return pinModelDao;
    }

	public ClusterModelDao getClusterModelDao() {
        return clusterModelDao;
    }

	public StoryModelDao getStoryModelDao() {
        return storyModelDao;
    }

	public LikeDao getLikeDao() {
        return likeDao;
    }

	public CommentDao getCommentDao() {
        return commentDao;
    }

	public LikesDao getLikesDao() {
        return likesDao;
    }

	public CommentsDao getCommentsDao() {
        return commentsDao;
    }

	public WallPostDao getWallPostDao() {
        return wallPostDao;
    }

}
