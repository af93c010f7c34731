package com.cysavik.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import android.database.sqlite.SQLiteDatabase;

import com.cysavik.TestServer;
import com.cysavik.app.CysavikApp;
import com.cysavik.database1.CountryDao;
import com.cysavik.database1.DaoSession;
import com.cysavik.database1.PhotoDao;
import com.cysavik.database1.PushInfoDao;
import com.cysavik.database1.SocketInfoDao;
import com.cysavik.database1.StickerPack;
import com.cysavik.pref.TinyDbWrap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

import stubserver.StubServer;

/**
 * Opening the first cache database (CacheDatabase) on a file of schema version 20 runs the
 * onUpgrade steps from case 20 on: sticker pack columns added, stickers reset, the tables of
 * versions 24 to 28 created.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheDatabaseTest {

    @Test
    public void version20FileIsUpgradedKeepingPacksAndDroppingStickerStructs() throws Exception {
        // case 23 syncs stickers from the server: it needs a signed-in user
        StubServer server = TestServer.get();
        String token = TestServer.signIn("+15550002901");
        TestDatabase.useThisTestsFile();

        // let go of the file the app's start opened, and leave one of version 20 in its place
        DaoSession started = CacheDatabase.getCallbacks();
        ((SQLiteDatabase) started.getDatabase()).close();
        Field session = CacheDatabase.class.getDeclaredField("daoSession");
        session.setAccessible(true);
        session.set(null, null);
        File file = CysavikApp.getInstance().getDatabasePath("cache_dao_additional");
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE 'STICKER_PACK' ('ID' INTEGER PRIMARY KEY ,'NAME' TEXT);");
        old.execSQL("CREATE TABLE 'STICKER_STRUCT' ('ID' INTEGER PRIMARY KEY ,'NAME' TEXT,'FRAMES' TEXT);");
        PushInfoDao.createTable(old, false);
        SocketInfoDao.createTable(old, false);
        CountryDao.createTable(old, false);
        PhotoDao.createTable(old, false);
        old.execSQL("INSERT INTO STICKER_PACK VALUES (9005, 'Cats')");
        old.execSQL("INSERT INTO STICKER_STRUCT VALUES (9006, 'cat', '[]')");
        old.setVersion(20);
        old.close();

        DaoSession upgraded = CacheDatabase.getCallbacks();

        assertNotSame(started, upgraded);
        assertEquals(29, ((SQLiteDatabase) upgraded.getDatabase()).getVersion());
        StickerPack pack = upgraded.getStickerPackDao().load(9005L);
        assertNotNull("the pack row survives the added columns", pack);
        assertEquals("Cats", pack.getName());
        assertEquals(0L, pack.getUpdated());
        assertEquals("stickers are reset", 0L, upgraded.getStickerStructDao().count());
        // the tables of the later versions exist and are empty
        assertEquals(0L, upgraded.getSuggestUserDao().count() + upgraded.getIceServerDao().count()
                + upgraded.getStickerCategoryDao().count() + upgraded.getAnimationDao().count()
                + upgraded.getAnimationGroupDao().count() + upgraded.getPostInfoDao().count());
    }
}
