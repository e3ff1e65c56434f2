package com.pelronor;

import com.pelronor.hybird.md.engine.bridge.MDModule;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Finds the methods of one module by their script name, once per name.
 */
public class ModuleMethodHandler {
    public final MDModule module;
    public final HashMap<String, ModuleExecuteInfo> methods = new HashMap<>();

    public ModuleMethodHandler(MDModule module) {
        this.module = module;
    }

    /**
     * Returns null when the module has no public method of that name taking (String, String).
     */
    public synchronized ModuleExecuteInfo parseExecuteInfo(String methodName) {
        ModuleExecuteInfo info = methods.get(methodName);
        if (info == null && methodName != null) {
            try {
                Method method = module.getClass().getMethod(methodName, String.class, String.class);
                info = new ModuleExecuteInfo(method);
                methods.put(methodName, info);
            } catch (NoSuchMethodException e) {
                return null;
            }
        }
        return info;
    }
}
