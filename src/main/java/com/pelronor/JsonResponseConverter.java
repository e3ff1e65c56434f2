/*
 * Turns an OkHttp ResponseBody into a T by reading the whole body as a string and parsing it with
 * MDJsonUtil; a null class yields null without reading the body.
 */
package com.pelronor;

import okhttp3.ResponseBody;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;

import java.io.IOException;

public final class JsonResponseConverter<T> implements StrategyHolder<ResponseBody, T> {

    public Class<T> clazz;

    public JsonResponseConverter(Class<T> clz) {
        this.clazz = clz;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        if (clazz == null) {
            return null;
        }
        return MDJsonUtil.fromJson(value.string(), clazz);
    }
}
