package com.zenlelor.nusdk.livetuning;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenlelor.nusdk.file.UniteFiles;
import com.zenlelor.util.log.UtilLog;

import java.io.File;

/**
 * SQLiteHelperEx is almost the same behavior as SQLiteOpenHelper.<br>
 * If you want to store your DB in external storage this class works.
 */
abstract class SQLiteHelperEx {
    /**
     * Version
     */
    private int m_iVersion = 0;

    /**
     * Applies only when the storage-type constructor is used. The wrapping constructor leaves the
     * file path null.
     */
    private int m_iStorageType = UniteFiles.FILES_PRIVATE;

    /**
     * Application context
     */
    private Context m_pContext = null;

    /**
     * Use for specifying DB file name
     */
    private String m_pDBPath = null;

    /**
     * SQLiteOpenHelper
     */
    private SQLiteOpenHelper m_pSQLHelper = null;

    /**
     * SQLiteDatabase
     */
    private SQLiteDatabase m_pDatabase = null;

    private static final String TAG = "SQLiteHelperEx";

    /**
     * Constructor
     */
    public SQLiteHelperEx(SQLiteOpenHelper iSQLHelper) {
        // In this mode every open and close is delegated to the wrapped helper, and the
        // storage-type fields are unused.
        m_pSQLHelper = iSQLHelper;
    }

    /**
     * Constructor
     *
     * @param iContext     Application context
     * @param iDBName      DB file name
     * @param iVersion     DB version
     * @param iStorageType Storage type (299 to 304)
     */
    public SQLiteHelperEx(Context iContext, String iDBName, int iVersion, int iStorageType) {
        // Version 0 is reserved for a new, empty file. getWritableDatabase treats it as "needs
        // onCreate".
        if (iVersion < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + iVersion);
        }
        // Accepts 299 to 304 inclusive. Any other value throws before anything is opened.
        if (iStorageType < UniteFiles.FILES_PRIVATE || iStorageType > UniteFiles.LIVE_TUNING_TEMP) {
            throw new IllegalArgumentException("The specified storage type is undefined.");
        }

        m_pDBPath = iDBName;
        m_iVersion = iVersion;
        m_iStorageType = iStorageType;
        m_pContext = iContext;
    }

    /**
     * Create tables and works.
     *
     * @param iDB
     */
    public abstract void onCreate(SQLiteDatabase iDB);

    /**
     * Upgrade table and works by version.
     *
     * @param iDB
     * @param iOldVersion
     * @param iNewVersion
     */
    public abstract void onUpgrade(SQLiteDatabase iDB, int iOldVersion, int iNewVersion);

    /**
     * Close DB.
     */
    public synchronized void close() {
        if (m_pDatabase != null) {
            if (m_pDatabase.isOpen()) {
                m_pDatabase.close();
            }
            // Dropping the reference makes the next open create a new handle instead of returning
            // a closed one.
            m_pDatabase = null;
        }
        if (m_pSQLHelper != null) {
            m_pSQLHelper.close();
        }
    }

    /**
     * <p>
     * Create and/or open a database. This will be the same object returned by
     * {@link #getWritableDatabase} unless some problem, such as a full disk,
     * requires the database to be opened read-only. In that case, a read-only
     * database object will be returned. If the problem is fixed, a future call
     * to {@link #getWritableDatabase} may succeed, in which case the read-only
     * database object will be closed and the read/write object will be
     * returned in the future.
     * </p>
     * <p/>
     * <p>
     * Database upgrade may take a long time, you should not call this method
     * from the application main thread, including from
     * {@link android.content.ContentProvider#onCreate ContentProvider.onCreate()}.
     * </p>
     *
     * @return a database object valid until {@link #getWritableDatabase}
     * or {@link #close} is called.
     * @throws android.database.sqlite.SQLiteException if the database cannot be opened
     */
    public synchronized SQLiteDatabase getReadableDatabase() {
        if (m_pSQLHelper != null) {
            // In wrapping mode the wrapped helper's writable database is returned.
            return m_pSQLHelper.getWritableDatabase();
        } else {
            if (m_pDatabase != null && m_pDatabase.isOpen()) {
                // Database is open.
                return m_pDatabase;
            }

            try {
                return getWritableDatabase();
            } catch (SQLiteException exErr) {
                // Without a file name the read-only fallback cannot locate the file, so the
                // original error propagates.
                if (m_pDBPath == null) {
                    throw exErr;
                }
                UtilLog.e(TAG, "Couldn't open " + m_pDBPath + " for writing (will try read-only):" + exErr);
            }

            SQLiteDatabase sqliteDB = null;
            try {
                // Open DB read-only.
                File file = UniteFiles.createFile(m_pContext, m_pDBPath, m_iStorageType);
                sqliteDB = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                // A read-only handle cannot be created or upgraded. A file at another version,
                // including a new file at 0, is rejected.
                if (sqliteDB.getVersion() != m_iVersion) {
                    throw new SQLiteException("Can't upgrade read-only database from version " + sqliteDB.getVersion() + " to " + m_iVersion + ": " + file.getName());
                }

                UtilLog.w(TAG, "Opened " + file.getName() + " in read-only mode");
                m_pDatabase = sqliteDB;

                return m_pDatabase;
            } finally {
                // On success the handle is the cached one and stays open. After a version mismatch
                // it is closed before the exception leaves.
                if (sqliteDB != null && sqliteDB != m_pDatabase) {
                    sqliteDB.close();
                }
            }
        }
    }

    /**
     * <p>
     * Create and/or open a database that will be used for reading and writing.
     * </p>
     * <p/>
     * <p>
     * Once opened successfully, the database is cached, so you can call this
     * method every time you need to write to the database. (Make sure to call
     * {@link #close} when you no longer need the database.) Errors such as bad
     * permissions or a full disk may cause this method to fail, but future
     * attempts may succeed if the problem is fixed.
     * </p>
     * <p/>
     * <p>
     * Database upgrade may take a long time, you should not call this method
     * from the application main thread, including from
     * {@link android.content.ContentProvider#onCreate ContentProvider.onCreate()}.
     * </p>
     *
     * @return a database object valid until {@link #close} is called.
     * @throws android.database.sqlite.SQLiteException if the database cannot be opened
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (m_pSQLHelper != null) {
            return m_pSQLHelper.getWritableDatabase();
        } else {
            // Check to use or open opened DB.
            if (m_pDatabase != null && m_pDatabase.isOpen() && !m_pDatabase.isReadOnly()) {
                // A cached read-only handle is not reused. The file is opened again for writing
                // and replaces it below.
                return m_pDatabase;
            }

            boolean bSuccess = false;
            SQLiteDatabase sqliteDB = null;

            try {
                File file = UniteFiles.createFile(m_pContext, m_pDBPath, m_iStorageType);
                sqliteDB = SQLiteDatabase.openOrCreateDatabase(file, null);
                int version = sqliteDB.getVersion();

                // Version is different.
                if (version != m_iVersion) {
                    // Create or upgrade and setVersion share one transaction. If onCreate or
                    // onUpgrade throws, the version stays unchanged and the same step runs again
                    // on the next open.
                    sqliteDB.beginTransaction();
                    try {
                        if (version == 0) {
                            onCreate(sqliteDB);
                        } else {
                            onUpgrade(sqliteDB, version, m_iVersion);
                        }
                        sqliteDB.setVersion(m_iVersion);
                        sqliteDB.setTransactionSuccessful();
                    } finally {
                        sqliteDB.endTransaction();
                    }
                }

                bSuccess = true;

                return sqliteDB;
            } finally {
                if (bSuccess) {
                    // The previous handle, possibly the read-only fallback, is closed only after
                    // the new one opened successfully.
                    if (m_pDatabase != null) {
                        m_pDatabase.close();
                    }
                    m_pDatabase = sqliteDB;
                } else if (sqliteDB != null) {
                    // A failed open or upgrade closes the new handle and keeps any earlier cached
                    // handle unchanged.
                    sqliteDB.close();
                }
            }
        }
    }
}
