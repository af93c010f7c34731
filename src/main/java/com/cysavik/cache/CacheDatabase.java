/*
 * Opens the "cache_dao_additional" SQLite database once per process and migrates its schema. It
 * wraps the database in a static DaoSession shared by all tasks, then runs each subclass's
 * runInTransaction inside a session transaction. Setup happens in execute under the class lock
 * while the session is null, so concurrent tasks build only one session. getCallbacks runs an
 * empty task to force that setup. Opening is retried; a persisted failure counter then chooses
 * between exiting the process and deleting the database file.
 */
package com.cysavik.cache;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.StickerSyncTask;
import com.cysavik.database1.AnimationDao;
import com.cysavik.database1.AnimationGroupDao;
import com.cysavik.database1.DaoMaster;
import com.cysavik.database1.DaoSession;
import com.cysavik.database1.IceServerDao;
import com.cysavik.database1.PostInfoDao;
import com.cysavik.database1.PushInfoDao;
import com.cysavik.database1.StickerCategoryDao;
import com.cysavik.database1.StickerPackDao;
import com.cysavik.database1.StickerStructDao;
import com.cysavik.database1.SuggestUserDao;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CustomRuntimeException;
import com.cysavik.util.ids.StickerPackCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CacheDatabase extends CallbackTask {
	/**
	 * Shared by every instance and assigned only inside execute under the class lock; nothing here
	 * resets it once set.
	 */
	private static DaoSession daoSession;
	/**
	 * The opened database for this instance; the schema check in execute reads it after opening.
	 */
	private SQLiteDatabase database;

	/**
	 * Builds the session on first call by running a task with an empty body. If opening fails, the
	 * error is reported and null is returned.
	 */
	public static DaoSession getCallbacks() {
		if (daoSession == null) {
			CacheDatabase task = new CacheDatabase() {
				@Override
				public void runInTransaction() throws Throwable {
				}
			};
			try {
				task.execute();
			} catch (Throwable e) {
				CysavikApp.reportNonFatal(e);
			}
		}

		return daoSession;
	}

	@Override
	protected final void execute() throws Throwable {
		// Double-checked under the class lock, so only the first task to arrive opens and migrates
		// the database.
		synchronized (CacheDatabase.class) {
			if (daoSession == null) {
				// Lets the anonymous helper's onUpgrade pass versions out; newVersion staying 0
				// afterwards means no upgrade ran.
				final AtomicInteger oldVersionHolder = new AtomicInteger(0);
				final AtomicInteger newVersionHolder = new AtomicInteger(0);

				DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(CysavikApp.getInstance(), "cache_dao_additional", null) {
					@Override
					public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
						try {
							// A mismatch is only reported; the migration still runs.
							if (newVersion != 29) {
								CysavikApp.reportNonFatal(new CustomRuntimeException("Wrong new version of database: " + newVersion + " (29 expected)"));
							}
							new StringBuilder().append("upgrade oldVersion = ").append(oldVersion).append(", newVersion = ").append(newVersion);
							// each case falls through so that all later migrations are applied too
							switch (oldVersion) {
								// Example: oldVersion 21 runs addUpdatedColumn and resetStickers,
								// starts the sticker sync, then creates the tables of cases 24 to
								// 28. A version below 12 matches no case, so nothing is migrated.
								case 12:
								case 13:
								case 14:
								case 15:
									PushInfoDao.createTable(db, true);
								case 16:
									StickerStructDao.createTable(db, true);
								case 17:
									StickerPackDao.createTable(db, true);
								case 18:
								case 19:
								case 20:
									addStickerPackColumns(db);
								case 21:
									addUpdatedColumn(db);
								case 22:
									resetStickers(db);
								case 23: {
									// The sync is handed to the common pool and runs apart from
									// this migration; any failure to submit it is only printed.
									try {
										StickerSyncTask cloudTask = new StickerSyncTask();
										CysavikApp.getInstance().executeOnCommonPool(cloudTask);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								case 24: {
									try {
										// These tables are created without the if-not-exists flag,
										// so an existing table throws; that is reported and the
										// next case still runs.
										SuggestUserDao.createTable(db, false);
									} catch (Exception e) {
										CysavikApp.reportNonFatal(e);
									}
								}
								case 25: {
									try {
										IceServerDao.createTable(db, false);
									} catch (Exception e) {
										CysavikApp.reportNonFatal(e);
									}
								}
								case 26: {
									try {
										StickerCategoryDao.createTable(db, false);
									}catch (Exception e) {
										CysavikApp.reportNonFatal(e);
									}
								}
								case 27: {
									try {
										AnimationDao.createTable(db, false);
										AnimationGroupDao.createTable(db, false);
									}catch (Exception e) {
										CysavikApp.reportNonFatal(e);
									}
								}
								case 28: {
									try {
										PostInfoDao.createTable(db, false);
									}catch (Exception e) {
										CysavikApp.reportNonFatal(e);
									}
								}
							}
							// Set only after all migrations, so execute can choose the
							// transactional schema check.
							oldVersionHolder.set(oldVersion);
							newVersionHolder.set(newVersion);
							new StringBuilder().append("Additional onUpgrade, old=").append(oldVersion).append(", new").append(newVersion);
						} catch (Exception e) {
							CysavikApp.reportNonFatal(e);
						}
					}

					// Overriding with an empty body replaces SQLiteOpenHelper's default, which
					// throws on downgrade; a newer file opens unchanged.
					@Override
					public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
					}
				};

				final Throwable firstError;
				Throwable callbackError = null;
				database = null;

				// Up to three attempts, with a one-second sleep after each failure, the last one
				// included. Only SQLiteException is retried; other errors propagate at once.
				for (int retry = 0; retry < 3; retry++) {
					try {
						database = helper.getWritableDatabase();
						callbackError = null;
						break;
					} catch (SQLiteException e) {
						callbackError = e;
					}

					Thread.sleep(1000L);
				}

				// Copied into a final variable so the lambda can capture it.
				firstError = callbackError;

				if (database == null) {
					// Failure handling is posted, then the error is rethrown so this task fails
					// and daoSession stays null.
					TaskRunner.post(() -> handleOpenFailure(firstError));
					throw firstError;
				} else {
					// A successful open clears the persisted failure counter.
					TaskRunner.post(CacheDatabase::resetOpenFailureCount);
					try {
						daoSession = new DaoMaster(database).newSession();
					} catch (Throwable e) {
						// The database is closed and the error rethrown, leaving daoSession null
						// so a later task tries again.
						CysavikApp.reportNonFatal(new CustomRuntimeException("error in creating dao database = " + database + " database.isDbLockedByCurrentThread() " + database.isDbLockedByCurrentThread(), e));
						database.close();
						throw e;
					}

					// After an upgrade the schema check runs inside a session transaction;
					// otherwise it runs directly on the database.
					if (newVersionHolder.get() > 0) {
						Callable<Void> oldCallable = new Callable<Void>() {
							public Void call() throws Exception {
								int oldVersion = oldVersionHolder.get();
								int newVersion = newVersionHolder.get();

								ensureSchema(database);
								return null;
							}
						};
						daoSession.callInTxNoException(oldCallable);
					} else {
						ensureSchema(database);
					}
				}
			}
		}

		// Every task, the first included, runs its body inside callInTx. Exceptions reach
		// CallbackTask.run, which passes them to onError.
		daoSession.callInTx(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				try {
					runInTransaction();
				} catch (Exception | Error e) {
					throw e;
				} catch (Throwable t) {
					// unreachable, actually
				}

				return null;
			}
		});
	}

	/**
	 * Trace: counts 0, 1 and 2 are incremented to 1, 2 and 3, and each time the process exits.
	 * With the count at 3, the next failed launch deletes the file and throws.
	 */
	private static void handleOpenFailure(Throwable callbackError) {
		int openDbFailuresCount = TinyDbWrap.TinyDbHolder.getInstance().getInt("hhgdjdhsdjhfl", 0);

		if (openDbFailuresCount >= 3) {
			// too many failures, but app is only works with database. Db-file has to be removed.
			CysavikApp.getInstance().getDatabasePath("cache_dao_additional").delete();
			throw new IllegalStateException("Can't open database. File deleted", callbackError);
		} else {
			// first fail should be solved by restarting application
			TinyDbWrap.TinyDbHolder.getInstance().putInt("hhgdjdhsdjhfl", ++openDbFailuresCount);
			System.exit(0);
		}
	}

	private static void resetOpenFailureCount() {
		TinyDbWrap.TinyDbHolder.getInstance().putInt("hhgdjdhsdjhfl", 0);
	}

	/**
	 * Probes both tables by loading id 0. Any exception, such as a missing column, triggers the
	 * rebuild; a failure to create the table is ignored.
	 */
	private static void ensureSchema(SQLiteDatabase db) {
		try {
			//check existence of some columns
			daoSession.getStickerPackDao().load(0L);
			daoSession.getStickerStructDao().load(0L);
		} catch (Exception e) {
			//create incomplete DB
			e.printStackTrace();
			try {
				StickerPackDao.createTable(db, true);
			} catch (Exception e1) {

			}
			CacheDatabase.addStickerPackColumns(db);
			CacheDatabase.addUpdatedColumn(db);
			CacheDatabase.resetStickers(db);
		}
	}

	/**
	 * The seven STICKER_PACK statements share one try, so the first failure (for example an
	 * existing column) skips the rest. The STICKER_STRUCT column is still tried separately.
	 */
	static void addStickerPackColumns(SQLiteDatabase db) {
		try {
			db.execSQL(
					"ALTER TABLE 'STICKER_PACK'" + " ADD COLUMN '" + StickerPackDao.Properties.Short_description.columnName + "' TEXT ;"
			);
			db.execSQL(
					"ALTER TABLE 'STICKER_PACK'" + " ADD COLUMN '" + StickerPackDao.Properties.Description.columnName + "' TEXT ;"
			);
			db.execSQL(
					"ALTER TABLE 'STICKER_PACK'" + " ADD COLUMN '" + StickerPackDao.Properties.Available.columnName + "' INTEGER NOT NULL DEFAULT 0;"
			);
			db.execSQL(
					"ALTER TABLE 'STICKER_PACK'" + " ADD COLUMN '" + StickerPackDao.Properties.Default_pack.columnName + "' INTEGER NOT NULL DEFAULT 0;"
			);
			db.execSQL(
					"ALTER TABLE 'STICKER_PACK'" + " ADD COLUMN '" + StickerPackDao.Properties.Stickers_count.columnName + "' INTEGER NOT NULL DEFAULT 0;"
			);
			db.execSQL(
					"ALTER TABLE 'STICKER_PACK'" + " ADD COLUMN '" + StickerPackDao.Properties.Preview.columnName + "' TEXT ;"
			);
			db.execSQL(
					"ALTER TABLE 'STICKER_PACK'" + " ADD COLUMN '" + StickerPackDao.Properties.Position.columnName + "' INTEGER NOT NULL DEFAULT 0;"
			);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			db.execSQL(
					"ALTER TABLE 'STICKER_STRUCT'" + " ADD COLUMN '" + StickerStructDao.Properties.Group_id.columnName + "' INTEGER NOT NULL DEFAULT 0;"
			);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * A failure, such as the column already existing, is printed and ignored.
	 */
	static void addUpdatedColumn(SQLiteDatabase db) {
		try {
			db.execSQL(
					"ALTER TABLE 'STICKER_PACK'" + " ADD COLUMN '" + StickerPackDao.Properties.Updated.columnName + "' INTEGER NOT NULL DEFAULT 0;"
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes downloaded sticker files, all STICKER_STRUCT rows, the in-memory sticker maps and
	 * the stored sticker ordering. An exception at any step leaves the later steps undone.
	 */
	static void resetStickers(SQLiteDatabase db) {
		try {
			AppUtils.deleteRecursively(new File(Environment.getExternalStorageDirectory() + "/.cysavik/stickers/"));
			db.delete("STICKER_STRUCT", null, null);
			StickerPackCache stickerPackCache = StickerPackCache.CacheManager.getInstance();
			stickerPackCache.packs.clear();
			stickerPackCache.groups.clear();
			stickerPackCache.structs.clear();

			TinyDbWrap.TinyDbHolder.getInstance().setStickerOrder(null);
			TinyDbWrap.TinyDbHolder.getInstance().remove("lcvsdpqowjeiodpbvfpkzxjqw");
			TinyDbWrap.TinyDbHolder.getInstance().setStickerOrderB(null);

			stickerPackCache.packs = new HashMap();
			stickerPackCache.groups = new HashMap();
			stickerPackCache.structs = new HashMap();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Subclass body, run inside a transaction on the shared session.
	 */
	public abstract void runInTransaction() throws Throwable;

	/**
	 * Final, so every database task reports its errors the same way.
	 */
	@Override
	protected final void onError(Throwable t) {
		CysavikApp.reportNonFatal(t);
	}
}
