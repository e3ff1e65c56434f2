/*
 * Collects parsed INSERT statements per database and package and replays them as multi-row INSERT
 * ... SELECT ... UNION ALL SELECT statements. Callers pass raw SQL to parseInsert, hand each
 * non-null entry to addStatement, then call flushBatches with an open database. flushBatches cuts
 * each prefix group into batchSize chunks via splitRanges and runs one statement per chunk through
 * executeRange. Pending entries live in the shared batches map until their key is flushed.
 */
package com.pelronor;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 批量插入逻辑
 *
 */
public class BatchInsertLogic {
    public static final boolean DEBUG = false;
    public static BatchInsertLogic instance;
    public int batchSize = 400;
    /**
     * Outer key is buildKey(dbPath, packageName) and inner key is an entry's prefix, so only
     * inserts whose leading text matches exactly share a list.
     */
    public Map<String, Map<String, List<InsertEntry>>> batches = new HashMap<>();

    public static BatchInsertLogic getInstance() {
        if (instance == null) {
            synchronized (BatchInsertLogic.class) {
                if (instance == null) {
                    instance = new BatchInsertLogic();
                }
            }
        }
        return instance;
    }

    public InsertEntry parseInsert(String sql) {
        InsertEntry insertEntry = null;
        if (TextUtils.isEmpty(sql)) {
            return null;
        }
        //过滤非插入语句
        if (!sql.startsWith("insert into") && !sql.startsWith("INSERT INTO")) {
            return null;
        }

        // The lowercase keyword is tried first and the uppercase form only when it is absent, so
        // mixed-case spellings are not found.
        int valuesKeywordIndex = sql.indexOf("values");
        if (valuesKeywordIndex < 0) {
            valuesKeywordIndex = sql.indexOf("VALUES");
        }

        // Example: "INSERT INTO t (a,b) VALUES (1,'x')" gives prefix "INSERT INTO t (a,b) " and
        // values "1,'x'", the text between the first '(' and the last ')' after the keyword.
        insertEntry = new InsertEntry();
        insertEntry.prefix = sql.substring(0, valuesKeywordIndex);
        insertEntry.values = sql.substring(valuesKeywordIndex + 6);
        insertEntry.values = insertEntry.values.substring(
                insertEntry.values.indexOf("(") + 1,
                insertEntry.values.lastIndexOf(")"));
        insertEntry.valid = true;

        return insertEntry;
    }

    /**
     * 添加批量执行统计
     */
    public final void addStatement(String dbPath, String packageName, InsertEntry entry) {
        // The first statement for this key creates its map.
        Map<String, List<InsertEntry>> statementList = batches.get(buildKey(dbPath, packageName));
        if (statementList == null) {
            statementList = new HashMap<>();
            batches.put(buildKey(dbPath, packageName), statementList);
        }
        // Equal prefixes append to one list in insertion order, which is the order their rows are
        // replayed.
        List<InsertEntry> statements = statementList.get(entry.prefix);
        if (statements == null) {
            statements = new ArrayList<>();
        }
        statements.add(entry);
        statementList.put(entry.prefix, statements);
    }

    public final String buildKey(String dbPath, String packageName) {
        return dbPath + packageName;
    }

    /**
     * 批量执行
     */
    public final void flushBatches(String dbPath, String packageName, SQLiteDatabase sqLiteDatabase) {
        long startTime = System.currentTimeMillis();
        // This local map shadows the field and holds only the groups for this database and
        // package.
        Map<String, List<InsertEntry>> batches = this.batches.get(buildKey(dbPath, packageName));
        // Nothing was added for this database.
        if (batches == null) {
            return;
        }
        Set<String> keys = batches.keySet();
        for (String key : keys) {
            if (batches.get(key) == null || batches.get(key).size() == 0) {
                continue;
            }
            List<InsertEntry> entries = batches.get(key);
            // Example: 900 entries with batchSize 400 give ranges 0-399, 400-799 and 800-899, so
            // three statements run.
            List<Pair<Integer, Integer>> ranges = splitRanges(entries.size(), batchSize);
            for (Pair<Integer, Integer> range : ranges) {
                StringBuilder  prefix = new StringBuilder().append(key);
                executeRange(sqLiteDatabase, prefix, entries, range.first, range.second);
            }
        }
        long endTime = System.currentTimeMillis();
        LogUtil.log("StatementInsertLogic",
                1,
                "批量执行时长 " + (endTime - startTime) + "  count = 0", 1);
        // Empties this key's groups so a later flush does not insert them again; the now empty
        // inner map stays in the field.
        batches.clear();
    }

    /**
     * 批量执行触发，此处不做处理
     */
    public void onFlush(String dbPath, String packageName, SQLiteDatabase sqLiteDatabase) {
    }

    /**
     * 将集合拆分成多个Range的形式
     */
    public final List<Pair<Integer, Integer>> splitRanges(int total, int maxBatchSize) {
        List<Pair<Integer, Integer>> ranges = new ArrayList<>();
        int start;
        if (total <= maxBatchSize) {
            // Covers one partial chunk; an empty group would give (0, -1), which flushBatches
            // avoids by skipping empty lists.
            ranges.add(new Pair<>(0, total - 1));
        } else {
            int groupCount = total / maxBatchSize;
            for (start = 0; start < groupCount; start++) {
                ranges.add(new Pair(start * maxBatchSize, (start + 1) * maxBatchSize - 1));
            }
            // 不足一批的剩余部分
            if (total % maxBatchSize != 0) {
                ranges.add(new Pair<>(groupCount * maxBatchSize, total - 1));
            }
        }
        return ranges;
    }

    /**
     * 根据range获取批量执行构造的SQL语句，并执行一次批量执行
     */
    public final void executeRange(SQLiteDatabase sqLiteDatabase, StringBuilder prefix, List<InsertEntry> entries, int start, int end) {
        //遍历范围内的数据项，将它们构建为批量插入的sql语句块
        for (int i = start; i <= end; i++) {
            InsertEntry entry = entries.get(i);
            // The first row follows the prefix as SELECT and later rows add UNION ALL SELECT,
            // giving e.g. "INSERT INTO t (a,b)  SELECT 1,'x' UNION ALL SELECT 2,'y'".
            if (i == start) {
                prefix.append(" SELECT ");
            } else if (i <= entries.size() - 1) {
                prefix.append(" UNION ALL SELECT ");
            }
            prefix.append(entry.values);
        }
        //执行批量插入的SQL语句块
        sqLiteDatabase.execSQL(prefix.toString());
        //清空构造的SQL语句块
        prefix.setLength(0);
    }

    /**
     * 批量执行清除，此处不做处理
     */
    public void onClear(String dbPath, String packageName) {
    }

    public boolean shouldRetry(String dbPath, String packageName, String sql, SQLiteDatabase sqLiteDatabase) {
        return false;
    }

    /**
     * Holds one parsed insert; parseInsert fills prefix and values and marks it valid, while
     * columns is not set in this class.
     */
    public static class InsertEntry {
        public String[] columns;
        public String prefix;
        public String values;
        public boolean valid = false;
    }
}
