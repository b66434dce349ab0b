package com.zenlelor.nusdk.livetuning;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.zenlelor.nusdk.file.UniteFiles;
import com.zenlelor.util.log.UtilLog;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for DB processing.
 */
class SQLDBManager {
    /**
     * File name used both by the internal-storage helper and by the storage-type path in
     * createOrOpenDB and removeDB.
     */
    public static final String DATABASE_NAME = "database.db";

    public static final int DATABASE_VERSION = 1;

    private static DataStorageHelperEx m_pSQLHelper = null;

    public static final String TAG = "SQLDBManager";

    /**
     * Creates or opens the DB in internal storage.
     *
     * @param iContext Application context
     */
    public static void createOrOpenDB(Context iContext) {
        // -1 always selects internal storage, because both storage checks in the overload are
        // false for it.
        createOrOpenDB(iContext, -1);
    }

    /**
     * Creates or opens the DB.
     *
     * @param iContext     Application context
     * @param iStorageType Storage type to save file.
     */
    public static void createOrOpenDB(Context iContext, int iStorageType) {

        // Get external storage state
        String state = Environment.getExternalStorageState();

        // Check to use external storage
        boolean bAvailableExternalStorage = (!UniteFiles.isPermissionDenied_SDCard(iContext) && Environment.MEDIA_MOUNTED.equals(state) && iStorageType != -1);

        // Storage types 299 and 301 take the storage-type path even when external storage is
        // unmounted or its permission is denied. Other values go there only when the card is
        // usable. For example, 302 with the card unmounted falls back to internal storage. Any
        // value outside 299..304 that reaches the storage-type path makes the SQLiteHelperEx
        // constructor throw IllegalArgumentException.
        boolean bPrivateStorageType = (iStorageType == UniteFiles.FILES_PRIVATE || iStorageType == UniteFiles.CACHE_PRIVATE);

        // Open or create DB.
        if (!bAvailableExternalStorage && !bPrivateStorageType) {

            // Create on internal storage
            m_pSQLHelper = new DataStorageHelperEx(iContext);
        } else {
            // Create on the given storage type
            m_pSQLHelper = new DataStorageHelperEx(iContext, DATABASE_NAME, iStorageType);
        }
    }

    /**
     * Delete specific row. ("files" table)
     *
     * @param iFile Deleting file name
     * @param iPack Pack name
     */
    public static void deleteFromFilesTable(String iFile, String iPack) {
        try {
            // Must run before this method opens its own handle, because getPacksTable_getID closes
            // the helper when it finishes. An unknown or null pack gives id 0, so the delete
            // matches only rows stored with pack_id 0.
            int _id = getPacksTable_getID(iPack);
            SQLiteDatabase targetDB = m_pSQLHelper.getWritableDatabase();
            targetDB.execSQL(FILES_TABLE_DELETE, new String[]{iFile, Integer.toString(_id)});
            m_pSQLHelper.close();
        } catch (SQLException exErr) {

        }
    }

    /**
     * Enqueue custom events from DB.<br>
     * After enqueue, clear unite_events table.
     */
    public static void enqueueUniteEvents() {
        SQLiteDatabase sqliteDB = m_pSQLHelper.getReadableDatabase();
        Cursor cursor = sqliteDB.rawQuery(UNITE_EVENTS_TABLE_SELECT, null);

        while (cursor.moveToNext()) {
            // unite_events columns are id(0), eventID(1), type(2) and message(3).
            int type = cursor.getInt(2); // Note: 0 = parameter, 1 = eventname only.

            if (type == UniteEventManager.STRING_EVENT) {
                // Event with out parameter.
                UniteEventManager.sendCustomEvent(cursor.getString(1), cursor.getString(3));
            } else if (type == UniteEventManager.DICTIONARY_EVENT) {
                try {
                    // Build parameters.
                    Map<String, String> parameters = new HashMap<String, String>();
                    // With type 0, message must be a JSON object. A row that fails to parse sends
                    // nothing, but it is still removed by the clear below.
                    JSONObject params = new JSONObject(cursor.getString(3));

                    Iterator<String> paramsIt = params.keys();
                    while (paramsIt.hasNext()) {
                        String key = paramsIt.next();
                        String value = params.getString(key);

                        parameters.put(key, value);
                    }

                    // Enqueue custom event.
                    UniteEventManager.sendCustomEvent(cursor.getString(1), parameters);
                } catch (JSONException exErr) {
                    // JSON parse error.
                }
            }
        }
        cursor.close();
        // Closing the handle directly leaves the helper's cached reference closed. The next
        // getWritableDatabase sees it is not open and opens the file again.
        sqliteDB.close();

        // Clear table.
        sqliteDB = m_pSQLHelper.getWritableDatabase();
        // Clears every row, including rows that were skipped: unknown types and unparsable JSON.
        sqliteDB.execSQL(UNITE_EVENTS_TABLE_DELETE);
        m_pSQLHelper.close();
    }

    /**
     * SQL query manually
     *
     * @param iSQL
     * @return SQL query was correctly done: true
     */
    public static boolean executeSQL(String iSQL) {
        try {
            // The helper is left open here, unlike the other methods, so the handle stays cached
            // for later calls.
            SQLiteDatabase sqliteDB = m_pSQLHelper.getWritableDatabase();
            sqliteDB.execSQL(iSQL);
            return true;
        } catch (SQLException exErr) {
            // Only SQLException is turned into false. Other runtime exceptions propagate to the
            // caller.
            return false;
        }
    }

    /**
     * Generates JSON string from files table.<br>
     * The JSON format is:<br>
     * [{"file":"fileName","crc":"000000000"},{"file":"fileName","crc":"000000000"},...]
     *
     * @return JSON string.
     */
    public static String generateFileStringJSON() {
        // Generate JSON
        SQLiteDatabase sqliteDB = m_pSQLHelper.getWritableDatabase();
        // files columns are id(0), path(1), pack_id(2) and crc(3). An empty table yields "[]".
        Cursor cursor = sqliteDB.rawQuery(FILES_TABLE_ALL_SELECT, null);

        HashMap<String, String> map = new HashMap<String, String>();
        JSONArray jsonArray = new JSONArray();

        while (cursor.moveToNext()) {
            map.put("file", cursor.getString(1));
            // The CRC is emitted as a decimal string, e.g. 305419896 becomes "305419896", not a
            // JSON number.
            map.put("crc", Long.toString(cursor.getLong(3)));

            jsonArray.put(new JSONObject(map));
            // Reusing the map is possible because JSONObject(Map) copies the entries into the new
            // object.
            map.clear();
        }

        String _ret = jsonArray.toString();
        UtilLog.d(TAG, "generateFileJSON: " + _ret);

        cursor.close();

        sqliteDB.close();

        return _ret;
    }

    /**
     * Get a CRC from specific DB value.
     *
     * @param iFile File name.
     * @param iPack Pack in which this file is contained.
     * @return CRC value.
     */
    public static long getFilesDB_FileCRC(String iFile, String iPack) {
        long _ret = 0;

        // Must run before this method opens its own handle, because it closes the helper.
        int _id = getPacksTable_getID(iPack);

        SQLiteDatabase sqliteDB = m_pSQLHelper.getReadableDatabase();
        Cursor cursor = sqliteDB.rawQuery(FILES_TABLE_SELECT, new String[]{iFile, Integer.toString(_id)});

        if (cursor.getCount() == 0) {
            cursor.close();
            m_pSQLHelper.close();
            // A missing row and a stored CRC of 0 both return 0, so callers cannot tell them
            // apart.
            return 0; // No file in DB.
        }

        // Found a record.
        cursor.moveToNext();
        // Index 3 is crc. If several rows matched, only the first is read.
        _ret = cursor.getLong(3);

        cursor.close();
        m_pSQLHelper.close();

        return _ret;
    }

    /**
     * Get pack spec from specific DB value.
     *
     * @param iPack Pack name.
     * @return If parameter is not correct or target pack does not exists, NULL is returned.
     */
    public static PackSpec getPacksTable_PackSpec(String iPack) {
        PackSpec _ret = null;

        SQLiteDatabase sqliteDB = m_pSQLHelper.getReadableDatabase();
        Cursor cursor = sqliteDB.rawQuery(PACKS_TABLE_SELECT, new String[]{iPack});

        if (cursor.getCount() == 0) {
            cursor.close();
            m_pSQLHelper.close();
            return null; // No pack in DB.
        }

        _ret = new PackSpec();

        // Found a record.
        sqliteDB = m_pSQLHelper.getReadableDatabase();

        try {
            cursor.moveToNext();
            // packs columns are id(0), pack_name(1) and ver(2).
            int _id = cursor.getInt(0);
            _ret.Version = cursor.getInt(2);

            Cursor filesCursor = sqliteDB.rawQuery(PACK_FILES_SELECT, new String[]{Integer.toString(_id)});

            // PACK_FILES_SELECT selects only path, so index 0 is the file path.
            for (int i = 0; i < filesCursor.getCount(); i++) {
                filesCursor.moveToNext();
                String filename = filesCursor.getString(0);

                _ret.Files.add(filename);
                UtilLog.d("C2DM_REGID", "FILE[" + i + "].path= " + filename);
            }
            filesCursor.close();
        } catch (Exception excErr) {
        }

        cursor.close();
        m_pSQLHelper.close();

        return _ret;
    }

    /**
     * Get the specific pack's ID.<br>
     * If specific pack does not exist, return 0.
     *
     * @param iPack Target pack name.
     * @return Target pack ID.
     */
    private static int getPacksTable_getID(String iPack) {
        if (null == iPack) {
            // A null name returns 0 without opening the DB. A name that is not found also returns
            // 0.
            return 0;
        }

        int _ret = 0;

        SQLiteDatabase sqliteDB = m_pSQLHelper.getReadableDatabase();
        Cursor cursor = sqliteDB.rawQuery(PACKS_TABLE_SELECT, new String[]{iPack});

        if (cursor.moveToNext()) {
            _ret = cursor.getInt(0);
        }

        cursor.close();
        // Closes the shared helper. Callers must therefore call this before obtaining their own
        // database handle.
        m_pSQLHelper.close();

        return _ret;
    }


    /**
     * Insert EVENT.
     *
     * @param iEventName Custom event name.
     * @param iType      Event type.
     * @param iEventJSON Event parameter in JSON string.
     */
    public static void insertUniteEvent(String iEventName, String iType, String iEventJSON) {
        SQLiteDatabase sqliteDB = m_pSQLHelper.getWritableDatabase();

        // iType is stored in an INT column. enqueueUniteEvents acts only on the values 0 and 1.
        sqliteDB.execSQL(UNITE_EVENTS_TABLE_INSERT, new String[]{iEventName, iType, iEventJSON});
        m_pSQLHelper.close();
    }

    /**
     * Create tables.
     */
    private static void onCreate(SQLiteDatabase iDB) {
        // Creation runs the upgrade path starting from version 0, so the table DDL exists in one
        // place only.
        onUpgrade(iDB, 0, 1);
    }

    /**
     * Upgrade DB by version.
     *
     * @param iDB         Target DB.
     * @param iOldVersion Old version.
     * @param iNewVersion This program's(target) DB' version.
     */
    private static void onUpgrade(SQLiteDatabase iDB, int iOldVersion, int iNewVersion) {
        int _version = iOldVersion;

        // Only the step from version 0 exists. It creates files, packs and unite_events, then
        // counts as version 1.
        if (_version == 0) {
            iDB.execSQL(FILES_TABLE_CREATE);
            iDB.execSQL(PACKS_TABLE_CREATE);
            iDB.execSQL(UNITE_EVENTS_TABLE_CREATE);

            _version = 1;
        }

        // An old version other than 0, or a target beyond 1, leaves the schema untouched and is
        // only logged.
        if (_version != iNewVersion) // Upgrade failure.
        {
            UtilLog.d(TAG, String.format("Unable to upgrade DB from %d to %d.", iOldVersion, iNewVersion));
        }

    }

    public static boolean removeDB(Context iContext) {
        return removeDB(iContext, -1);
    }

    /**
     * Remove DB.
     *
     * @param iContext     Application context
     * @param iStorageType Storage type the DB was saved with.
     * @return Remove is successful: true
     */
    public static boolean removeDB(Context iContext, int iStorageType) {
        String state = Environment.getExternalStorageState();
        boolean bAvailableExternalStorage = (!UniteFiles.isPermissionDenied_SDCard(iContext) && Environment.MEDIA_MOUNTED.equals(state) && iStorageType != -1);
        boolean bPrivateStorageType = (iStorageType == UniteFiles.FILES_PRIVATE || iStorageType == UniteFiles.CACHE_PRIVATE);
        boolean ret = false;

        if (!bAvailableExternalStorage && !bPrivateStorageType) {
            ret = iContext.getDatabasePath(DATABASE_NAME).delete();
        } else {
            // The same file createOrOpenDB opened for this storage type (none if it is not available).
            File dbFile = UniteFiles.createFile(iContext, DATABASE_NAME, iStorageType);
            ret = dbFile != null && dbFile.delete();
        }

        return ret;
    }

    /**
     * Update table. ("files" table)
     *
     * @param iFileName File name
     * @param iPack     Pack name
     * @param iCRC      CRC
     */
    public static void updateFilesTable(String iFileName, String iPack, long iCRC) {
        // Must run before this method opens its own handle, because it closes the helper.
        int _id = getPacksTable_getID(iPack);

        SQLiteDatabase sqliteDB = m_pSQLHelper.getWritableDatabase();
        Cursor cursor = sqliteDB.rawQuery(FILES_TABLE_SELECT, new String[]{iFileName, Integer.toString(_id)});

        try {
            if (cursor.getCount() > 0) {
                // Updates the CRC of an existing (path, pack) row, otherwise inserts one. path is
                // UNIQUE across all packs. Inserting a path already stored under another pack_id
                // raises a constraint error, which is caught below.
                m_pSQLHelper.getWritableDatabase().execSQL(FILES_TABLE_UPDATE, new String[]{Long.toString(iCRC), iFileName, Integer.toString(_id)});
            } else {
                m_pSQLHelper.getWritableDatabase().execSQL(FILES_TABLE_INSERT, new String[]{iFileName, Integer.toString(_id), Long.toString(iCRC)});
            }
        } catch (Exception excErr) {
            excErr.printStackTrace();
        }

        cursor.close();
        m_pSQLHelper.close();

    }

    /**
     * Update table. ("packs" table)
     *
     * @param iPack    Pack name
     * @param iVersion Pack version.
     */
    public static void updatePacksTable(String iPack, int iVersion) {
        SQLiteDatabase sqliteDB = m_pSQLHelper.getWritableDatabase();
        Cursor cursor = sqliteDB.rawQuery(PACKS_TABLE_SELECT, new String[]{iPack});

        // pack_name is UNIQUE, so at most one row is updated.
        if (cursor.getCount() > 0) {
            m_pSQLHelper.getWritableDatabase().execSQL(PACKS_TABLE_UPDATE, new String[]{Integer.toString(iVersion), iPack});
        } else {
            // No exception handling here: an SQL error propagates to the caller.
            m_pSQLHelper.getWritableDatabase().execSQL(PACKS_TABLE_INSERT, new String[]{iPack, Integer.toString(iVersion)});
        }

        cursor.close();
        m_pSQLHelper.close();
    }


    /**
     * unite_events.type : 0 is EVENTNAME+PARAMETER, 1 is EVENTNAME only.
     */
    private static final String FILES_TABLE_CREATE = "CREATE TABLE files( " + "id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT, " + "path TEXT UNIQUE NOT NULL, " + "pack_id INTEGER, " + "crc BIGINT NOT NULL " + ")";

    private static final String FILES_TABLE_DELETE = "DELETE FROM files WHERE path=? AND pack_id=?";

    private static final String FILES_TABLE_ALL_SELECT = "SELECT * FROM files";

    private static final String FILES_TABLE_SELECT = "SELECT * FROM files WHERE path=? AND pack_id=?";

    private static final String FILES_TABLE_UPDATE = "UPDATE files SET crc=? WHERE path=? AND pack_id=?";

    private static final String FILES_TABLE_INSERT = "INSERT INTO files(path, pack_id, crc) VALUES (?, ?, ?)";

    private static final String PACKS_TABLE_CREATE = "CREATE TABLE packs( " + "id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT, " + "pack_name TEXT UNIQUE NOT NULL, " + "ver INTEGER NOT NULL " + ")";

    private static final String PACKS_TABLE_SELECT = "SELECT * FROM packs WHERE pack_name=?";

    private static final String PACKS_TABLE_UPDATE = "UPDATE packs SET ver=? WHERE pack_name=?";

    private static final String PACKS_TABLE_INSERT = "INSERT INTO packs(pack_name, ver) VALUES (?, ?)";

    private static final String PACK_FILES_SELECT = "SELECT path FROM files WHERE pack_id=?";

    private static final String UNITE_EVENTS_TABLE_CREATE = "CREATE TABLE unite_events( " + "id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT, " + "eventID TEXT NOT NULL, " + "type INT NOT NULL, " + "message TEXT NOT NULL " + ")";

    private static final String UNITE_EVENTS_TABLE_INSERT = "INSERT INTO unite_events(eventID, type, message) VALUES(?, ?, ?)";

    private static final String UNITE_EVENTS_TABLE_SELECT = "SELECT * FROM unite_events";

    private static final String UNITE_EVENTS_TABLE_DELETE = "DELETE FROM unite_events";

    public static class DataStorageHelper extends SQLiteOpenHelper {

        /**
         * Constructor
         *
         * @param iAC
         */
        public DataStorageHelper(Context iAC) {
            super(iAC, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * SQLiteOpenHelper's implementation
         *
         * @param iDB
         */
        @Override
        public void onCreate(SQLiteDatabase iDB) {
            SQLDBManager.onCreate(iDB);
        }

        /**
         * SQLiteOpenHelper's implementation
         *
         * @param iDB
         * @param iOldVersion
         * @param iNewVersion
         */
        @Override
        public void onUpgrade(SQLiteDatabase iDB, int iOldVersion, int iNewVersion) {
            SQLDBManager.onUpgrade(iDB, iOldVersion, iNewVersion);
        }
    }

    /**
     * Chooses its backing in the constructor: either a wrapped SQLiteOpenHelper for internal
     * storage, or a file resolved by storage type.
     */
    public static class DataStorageHelperEx extends SQLiteHelperEx {

        /**
         * Constructor
         *
         * @param iAC
         */
        DataStorageHelperEx(Context iAC) {
            super(new DataStorageHelper(iAC));
        }

        /**
         * Constructor
         */
        DataStorageHelperEx(Context iAC, String iDBPath, int iStorageType) {
            super(iAC, iDBPath, DATABASE_VERSION, iStorageType);
        }

        @Override
        public void onCreate(SQLiteDatabase iDB) {
            SQLDBManager.onCreate(iDB);
        }

        @Override
        public void onUpgrade(SQLiteDatabase iDB, int iOldVersion, int iNewVersion) {
            SQLDBManager.onUpgrade(iDB, iOldVersion, iNewVersion);
        }
    }

}
