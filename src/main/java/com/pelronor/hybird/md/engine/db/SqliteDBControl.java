package com.pelronor.hybird.md.engine.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelronor.BatchInsertLogic;
import com.pelronor.LogUtil;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述: SQLite数据库的相关控制
 */
public class SqliteDBControl implements DBControl {

    public static final String TAG = "MDDBHelper";
    /**
     * Holds the connection opened most recently. It is also stored in the map, and closeDatabase
     * does not clear it.
     */
    public SQLiteDatabase database;

    public AtomicInteger counter = new AtomicInteger(0);

    /**
     * Start time in milliseconds of the latest begin. There is one field for all databases, so a
     * begin on a second database overwrites it. Commit and rollback log the elapsed time and reset
     * it to 0.
     */
    public long transactionStart;

    //数据库操作实例容器
    public Map<String, SQLiteDatabase> databaseMap;

    public SqliteDBControl () {
        // Uses the map object from MDConstants instead of a new one, so instances built here see
        // each other's open connections.
        databaseMap = MDConstants.dbMap;
    }

    /**
     * 打开或创建数据库接口方法
     */
    @Override
    public boolean openDatabase(Context context, String param) throws JSONException, DataBaseOpenFailException {
        JSONObject paramJson = new JSONObject(param);
        String name = paramJson.optString("name");
        // optString gives an empty string for a missing key, so a missing name and an empty name
        // both end here with false.
        if(MDTextUtil.isEmpty(name)) {
            LogUtil.log("", 2, "数据库名称不能为空", 0);
            return false;
        }

        String path = paramJson.optString("path");

        // For an empty path, root is the app sdcard path plus a separator, and dbPath below is
        // that root plus name.
        String root = resolveDirectory(paramJson.optString("path"), context);
        String dbPath = resolveDbPath(name, paramJson.optString("path"), context);

        // The key comes from the resolved path before any asset copy. Later calls rebuild the same
        // path, not the copy location, so they find this entry.
        String key = hashKey(dbPath);
        if(databaseMap.containsKey(key)) {
            // An already open database is reused without copying or reopening, and the call
            // reports success.
            return true;
        }

        if(dbPath.startsWith("wgt://")) {
            dbPath = copyAssetToDatabase(name, context, "widget/" + dbPath.substring(6, dbPath.length()));
        }

        File file = new File(dbPath);

        if(!file.exists() && path.startsWith("wgt://")) {
            dbPath = copyAssetToDatabase(name, context, new File("widget/" + path.substring(6, path.length()), name).getPath());

            file = new File(dbPath);
        }

        // ensureFileExists returns true in every case, so this branch always runs after creating
        // root and an empty file if needed.
        if(ensureFileExists(dbPath, root)) {
            try {
                database = SQLiteDatabase.openOrCreateDatabase(file, null);
            } catch (Exception e) {
                // Any open failure becomes the checked DataBaseOpenFailException. The original
                // exception is not attached.
                throw new DataBaseOpenFailException();
            }

            if(database != null) {
                databaseMap.put(key, database);
                return true;
            }
        }
        return false;
    }

    /**
     * 初始化数据库文件路径
     */
    public final String resolveDbPath(String dbName, String path, Context context) {
        String root;
        // Same root rule as resolveDirectory, plus the file name. The separator check looks at the
        // given path, not at the resolved root.
        if(TextUtils.isEmpty(path)) {
            root = MDFileUtil.getAppSdcardPath() + File.separator;
        } else {
            root = MDModlueUtil.getRealFilePath(path, context);
            if(!path.endsWith(File.separator)){
                root += File.separator;
            }
        }
        return root + dbName;
    }

    /**
     * 执行查询，数据库未打开时返回 null
     */
    @Override
    public List<Map<String, Object>> queryList(String name, String path, String sql, Context context) throws Exception {
        List<Map<String, Object>> queryList = new ArrayList<>();
        String key = hashKey(resolveDbPath(name, path, context));
        // Returns null when the database is not open, and an empty list when it is open but the
        // query matches no rows.
        if(databaseMap.containsKey(key)) {
            // The SQL runs exactly as given, with no bound arguments.
            Cursor cursor = databaseMap.get(key).rawQuery(sql, null);
            while (cursor.moveToNext()) {
                Map<String, Object> resultMap = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    int type = cursor.getType(i);
                    switch (type) {
                        case Cursor.FIELD_TYPE_FLOAT:
                            resultMap.put(cursor.getColumnName(i), cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            resultMap.put(cursor.getColumnName(i), cursor.getLong(i));
                            break;
                        // NULL columns get no map entry, so a reader finds the key missing rather
                        // than mapped to null. BLOB columns match no case and are left out the
                        // same way.
                        case Cursor.FIELD_TYPE_NULL:

                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            resultMap.put(cursor.getColumnName(i), cursor.getString(i));
                            break;
                    }
                }
                queryList.add(resultMap);
            }
            cursor.close();
        } else {
            return null;
        }

        return queryList;
    }

    /**
     * 查询并生成JsonArray
     */
    public String queryJson(String name, String path, String sql, Context context) throws Exception {
        StringBuilder jsonBuilder = new StringBuilder();
        String key = hashKey(resolveDbPath(name, path, context));
        if(databaseMap.containsKey(key)) {
            Cursor cursor = databaseMap.get(key).rawQuery(sql, null);
            // True until the first row is written, so a comma goes before every row except the
            // first.
            boolean started = true;
            jsonBuilder.append("[");
            while (cursor.moveToNext()) {
                if(!started) {
                    jsonBuilder.append(",");
                }
                jsonBuilder.append("{");
                started = false;
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    int type = cursor.getType(i);
                    switch (type) {
                        case Cursor.FIELD_TYPE_FLOAT:
                            jsonBuilder.append("\"");
                            jsonBuilder.append(cursor.getColumnName(i));
                            jsonBuilder.append("\"");
                            jsonBuilder.append(":");
                            jsonBuilder.append(cursor.getDouble(i));
                            // A comma follows every column except the last. If the last column is
                            // NULL, the comma left after the previous column is removed further
                            // down.
                            if(i != cursor.getColumnCount() - 1) {
                                jsonBuilder.append(",");
                            }
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            jsonBuilder.append("\"");
                            jsonBuilder.append(cursor.getColumnName(i));
                            jsonBuilder.append("\"");
                            jsonBuilder.append(":");
                            jsonBuilder.append(cursor.getLong(i));
                            if(i != cursor.getColumnCount() - 1) {
                                jsonBuilder.append(",");
                            }
                            break;
                        case Cursor.FIELD_TYPE_NULL:

                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            // String values are trimmed and lose their newlines, then
                            // JSONObject.quote adds the quotes and escapes. Column names are
                            // written between quotes without escaping.
                            String value = cursor.getString(i) != null ? cursor.getString(i).trim() : "";
                            value = value.replace("\n", "");
                            jsonBuilder.append("\"");
                            jsonBuilder.append(cursor.getColumnName(i));
                            jsonBuilder.append("\"");
                            jsonBuilder.append(":");
                            jsonBuilder.append(JSONObject.quote(value));
                            if(i != cursor.getColumnCount() - 1) {
                                jsonBuilder.append(",");
                            }
                            break;
                    }
                }
                // Strips a trailing comma left by a NULL last column. For example, a=1 and b=NULL
                // gives {"a":1, which becomes {"a":1}. A row whose columns are all NULL ends in
                // "{" and becomes {}.
                if(jsonBuilder.substring(jsonBuilder.length() - 1).equals(",")) {
                    jsonBuilder.deleteCharAt(jsonBuilder.length() - 1);
                }
                jsonBuilder.append("}");
            }
            cursor.close();


            jsonBuilder.append("]");

            return jsonBuilder.toString();
        }

        // Same not-open result as queryList: null instead of a JSON array.
        return null;
    }

    @Override
    public boolean execSql(String name, String path, String sql, Context context) throws Exception {
        String key = hashKey(resolveDbPath(name, path, context));
        if(databaseMap.containsKey(key)) {
            // Errors from execSQL reach the caller. False means only that the database was not
            // found in the map.
            databaseMap.get(key).execSQL(sql);
            return true;
        }

        return false;
    }

    @Override
    public boolean transaction(String name, String path, String type, Context context) {

        String key = hashKey(resolveDbPath(name, path, context));
        if(databaseMap.containsKey(key)) {
            SQLiteDatabase db = databaseMap.get(key);
            if("begin".equals(type)) {
                // onClear runs before the transaction begins, for the same name and path the later
                // commit or rollback uses.
                BatchInsertLogic.getInstance().onClear(name, path);
                db.beginTransaction();
                transactionStart = System.currentTimeMillis();
            } else if("commit".equals(type)) {
                // onFlush gets db while the transaction is still open, so whatever it writes
                // through db is part of this commit.
                BatchInsertLogic.getInstance().onFlush(name, path, db);
                db.setTransactionSuccessful();
                db.endTransaction();
                MDModlueUtil.log("执行一次事务时长 --- " + (System.currentTimeMillis() - transactionStart));
                transactionStart = 0;
            } else if("rollback".equals(type)) {
                // onFlush also runs on rollback, before endTransaction without
                // setTransactionSuccessful. Anything it writes through db is rolled back with the
                // rest.
                BatchInsertLogic.getInstance().onFlush(name, path, db);
                db.endTransaction();
                MDModlueUtil.log("执行一次事务时长 --- " + (System.currentTimeMillis() - transactionStart));
                transactionStart = 0;
            } else {
                // An unknown type string does nothing and returns false, the same result as a
                // database that is not open.
                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * 关闭数据库
     */
    @Override
    public  boolean closeDatabase(String name, String path, Context context) {

        // Closes the connection and removes it from the shared map, so a later openDatabase with
        // the same name and path opens it again.
        String key = hashKey(resolveDbPath(name, path, context));
        if(databaseMap.containsKey(key)) {
            databaseMap.get(key).close();
            databaseMap.remove(key);
            return true;
        }
        return false;
    }


    public boolean ensureFileExists (String path, String root) {
        File file = new File(path);

        // Creates the root directories when root is non-empty. A failed createNewFile is only
        // printed, and the method still returns true.
        if(!MDTextUtil.isEmpty(root)) {
            File mkRoot = new File(root);
            if(!mkRoot.exists()) {
                mkRoot.mkdirs();
            }
        }

        if(!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Copies the asset into the app's databases directory under name, but only when that file does
     * not exist yet, so an existing copy is never replaced. The path is returned even when the
     * copy failed.
     */
    public String copyAssetToDatabase(String name, Context context, String assetPath) {
        String dbPath = "/data/data/" + context.getPackageName() + "/databases/" + name;
        String dbParentPath = "/data/data/" + context.getPackageName()
                + "/databases/";
        File dbPathFile = new File(dbParentPath);
        File dbFile = new File(dbPath);
        // A directory that did not exist cannot hold the file, so this branch always creates the
        // file and copies. The else branch copies only for a missing file.
        if (!dbPathFile.exists()) {
            try {
                dbPathFile.mkdirs();
                if (!dbFile.exists()) {
                    dbFile.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(dbPath);
                InputStream inputStream = context.getAssets().open(assetPath);
                // Copies in 1024-byte chunks until read returns -1.
                byte[] buffer = new byte[1024];
                int count = 0;
                while ((count = inputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, count);
                }
                inputStream.close();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            if (!dbFile.exists()) {
                try {
                    dbFile.createNewFile();
                    FileOutputStream fos = new FileOutputStream(dbPath);
                    InputStream is = context.getAssets().open(assetPath);
                    byte[] buffer = new byte[1024];
                    int count = 0;
                    while ((count = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                    }
                    is.close();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return dbPath;
    }

    /**
     * 数据库创建建立根路径
     */
    public final String resolveDirectory(String path, Context context) {
        String root;
        if(TextUtils.isEmpty(path)) {
            root = MDFileUtil.getAppSdcardPath() + File.separator;
        } else {
            root = MDModlueUtil.getRealFilePath(path, context);
            if(!path.endsWith(File.separator)){
                root += File.separator;
            }
        }
        return root;
    }

    /**
     * Returns the decimal String.hashCode of the path, so two paths with equal hash codes share
     * one map entry.
     */
    public final String hashKey(String key) {
        return String.valueOf(key.hashCode());
    }


    /**
     * Carries no message or cause. Callers can tell only that opening failed.
     */
    public static class DataBaseOpenFailException extends Exception {}
}
