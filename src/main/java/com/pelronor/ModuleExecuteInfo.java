package com.pelronor;

import com.pelronor.hybird.md.engine.bridge.MDModule;

import java.lang.reflect.Method;

/**
 * A module method a page can call: public, taking (params, callbackId). One that returns a value
 * is synchronous: the dispatcher runs it on the bridge thread and hands its String back to the
 * page. One that returns nothing answers through a callback and runs on the UI thread.
 */
public class ModuleExecuteInfo {
    public final Method method;

    public ModuleExecuteInfo(Method method) {
        this.method = method;
    }

    public boolean isSynchronous() {
        return method.getReturnType() != void.class;
    }

    public String invoke(MDModule module, String params, String callbackId) throws Exception {
        Object result = method.invoke(module, params, callbackId);
        return result == null ? null : String.valueOf(result);
    }
}
