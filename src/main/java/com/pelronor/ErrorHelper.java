package com.pelronor;

import com.alibaba.fastjson.JSONObject;

/**
 * The error object a page's callback receives: {"code":code,"msg":message}.
 */
public class ErrorHelper {

    public static String buildError(int code, String message) {
        JSONObject error = new JSONObject();
        error.put("code", code);
        error.put("msg", message);
        return error.toJSONString();
    }
}
