/*
 * Declares the database operations that callers reach by database name and path: open from a JSON
 * parameter string, query into row maps, execute statements, drive transactions and close. After
 * opening, each call passes name and path again instead of holding a handle.
 */
package com.pelronor.hybird.md.engine.db;

import android.content.Context;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public interface DBControl {
    /**
     * 数据库操作相关 SQL 查询方法
     */
    List<Map<String, Object>> queryList(String name, String path, String sql, Context context) throws Exception;

    /**
     * 打开数据库方法，配置项参数数据库路径，数据库名称
     */
    boolean openDatabase(Context context, String param) throws JSONException, SqliteDBControl.DataBaseOpenFailException;

    /**
     * 关闭数据库
     */
    boolean closeDatabase(String name, String path, Context context);

    /**
     * 执行SQL语句，默认不需要返回结果
     * @param sql       SQL语句
     * @return          true 为执行成功，false 为数据库未打开
     */
    boolean execSql(String name, String path, String sql, Context context) throws Exception;

    /**
     * 事务操作：begin、commit、rollback
     */
    boolean transaction(String name, String path, String type, Context context);
}
