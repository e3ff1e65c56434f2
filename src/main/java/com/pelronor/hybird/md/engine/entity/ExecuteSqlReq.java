package com.pelronor.hybird.md.engine.entity;

/**
 * A page's SQL request (executeSql, selectSql): the database name and path it was opened with,
 * and the statement.
 */
public class ExecuteSqlReq {

    String name;
    String path;
    String sql;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getSql() {
        return sql;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }
}
