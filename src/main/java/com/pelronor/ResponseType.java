/*
 * Kinds of response a request can produce, with PARSED for a body already turned into an object.
 */
package com.pelronor;

/**
 * 响应的类型标识
 */
public enum ResponseType {
    STRING,
    JSON_OBJECT,
    JSON_ARRAY,
    OK_HTTP_RESPONSE,
    BITMAP,
    PREFETCH,
    PARSED  //已经解析如对象类型的
}
