package com.pelronor.hybird.md.engine.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * The answer to executeSql and selectSql. toString gives the JSON the page receives, for example
 * {"status":true,"data":[{"id":1}]} or {"status":false,"msg":"no such table: t"}; data is JSON
 * text and goes in as JSON.
 */
public class ExecuteSqlRes {

    boolean status;
    String msg;
    String data;

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject(true);
        json.put("status", status);
        if (msg != null) {
            json.put("msg", msg);
        }
        if (data != null) {
            json.put("data", JSON.parse(data));
        }
        return json.toJSONString();
    }
}
