package com.cysavik.database2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 
 * DAO for table "STICKER_PREDICTION_COUNTER".
*/
public class StickerPredictionCounterDao extends AbstractDao<StickerPredictionCounter, Long> {

    public static final String TABLENAME = "STICKER_PREDICTION_COUNTER";

    /**
     * Properties of entity StickerPredictionCounter.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property Sticker_id = new Property(1, Long.class, "sticker_id", false, "STICKER_ID");
        public final static Property Prediction_candidate_id = new Property(2, Long.class, "prediction_candidate_id", false, "PREDICTION_CANDIDATE_ID");
        public final static Property Count = new Property(3, int.class, "count", false, "COUNT");
    }


    public StickerPredictionCounterDao(DaoConfig config) {
        super(config);
    }
    
    public StickerPredictionCounterDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'STICKER_PREDICTION_COUNTER' (" + //
                "'ID' INTEGER PRIMARY KEY ," + // 0: id
                "'STICKER_ID' INTEGER," + // 1: sticker_id
                "'PREDICTION_CANDIDATE_ID' INTEGER," + // 2: prediction_candidate_id
                "'COUNT' INTEGER NOT NULL );"); // 3: count
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'STICKER_PREDICTION_COUNTER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, StickerPredictionCounter entity) {
        stmt.clearBindings();

        entity.onBeforeSave();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long sticker_id = entity.getSticker_id();
        if (sticker_id != null) {
            stmt.bindLong(2, sticker_id);
        }
 
        Long prediction_candidate_id = entity.getPrediction_candidate_id();
        if (prediction_candidate_id != null) {
            stmt.bindLong(3, prediction_candidate_id);
        }
        stmt.bindLong(4, entity.getCount());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public StickerPredictionCounter readEntity(Cursor cursor, int offset) {
        StickerPredictionCounter entity = new StickerPredictionCounter( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // sticker_id
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // prediction_candidate_id
            cursor.getInt(offset + 3) // count
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, StickerPredictionCounter entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSticker_id(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setPrediction_candidate_id(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setCount(cursor.getInt(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(StickerPredictionCounter entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(StickerPredictionCounter entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    protected List<String> deserializeStringList(String str) {
        ArrayList<String> list = new ArrayList<String>();
        if (str == null || str.length() == 0) {
            return list;
        }
        return new ArrayList<String>(Arrays.asList(str.split(";")));
    }

    protected String serializeStringList(List<String> list) {
        if (list == null || list.size() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            sb.append(s).append(";");
        }
        return sb.toString().substring(0, sb.length() - 1);
    }

}
