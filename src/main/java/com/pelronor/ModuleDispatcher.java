/*
 * Routes JavaScript calls from a web view to named native modules. attachWebView fills the modules
 * map, first with a JSBridge module and then with classes listed by MDConfigLoad, which are built
 * by reflection through a (Context, MDWebview) constructor. It then exposes a JsBridge2 object
 * whose dispatch looks up the module and hands it to executeModule. executeModule either runs the
 * call at once and returns its string result, or posts it to the UI thread and returns null.
 */
package com.pelronor;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.pelronor.hybird.md.engine.bridge.INativieMethod;
import com.pelronor.hybird.md.engine.bridge.JSBridge;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.ModuleInfo;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

/**
 * 通过 "mdDispatcher" 接口把 js 调用分发到已注册的模块
 */
public class ModuleDispatcher {
    public Context context;

    /**
     * Keyed by module name, so a later put under the same key replaces the earlier module.
     */
    public HashMap<String, MDModule> modules;

    /**
     * Stays null until attachWebView runs with a web view that is a WebView.
     */
    public JsBridge2 jsDispatcher;

    public MDWebview webView;

    public ModuleDispatcher(Context context, MDWebview webView) {
        this.context = context;
        this.webView = webView;
        modules = new HashMap<>();
    }

    /**
     * Uses the webView parameter, not the field, to build and register modules. Config modules are
     * registered after JSBridge, so a config entry that shares JSBridge's name replaces it.
     */
    public void attachWebView(final MDWebview webView) {
        MDModule jsBridge = new JSBridge(context, webView);
        modules.put(jsBridge.getModuleName(), jsBridge);
        loadModules(context, webView);
        if (webView instanceof WebView) {
            jsDispatcher = new JsBridge2() {
                // The annotation lets JavaScript call dispatch through the interface registered
                // below. An unknown module name yields null.
                @JavascriptInterface
                @Override
                public String dispatch(String moduleName, final String methodName, final String params, final String callbackId) {

                    MDModule mdModule = modules.get(moduleName);
                    if (mdModule != null) {
                        LogUtil.log("", LogUtil.TERMINAL,
                                webView.getName() + " ：" + moduleName + "." + methodName + params, LogUtil.LEVEL_VERBOSE);
                        return executeModule(mdModule, methodName, params, callbackId);
                    }
                    return null;
                }
            };
            webView.addJavascriptInterface(jsDispatcher, JsBridge2.INTERFACE_NAME);
        }
    }

    /**
     * Does nothing before attachWebView has created the dispatcher, and it drops the call's
     * result.
     */
    public void dispatchCall(String moduleName, String methodName, String args, String callbackID) {
        if (jsDispatcher != null) {
            jsDispatcher.dispatch(moduleName, methodName, args, callbackID);
        }
    }

    /**
     * Finds a method by its JavaScript name
     */
    public Method findModuleMethod(String moduleName, String methodName) {
        MDModule module = modules.get(moduleName);
        if (module != null) {
            try {
                // Only public methods, including inherited ones, that take exactly (String,
                // String) match. Otherwise the exception is printed and null is returned.
                return module.getClass().getMethod(methodName, new Class[]{String.class, String.class});
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * 调用js方法的返回类型
     */
    public Class<?> resolveReturnType(Method method) {
        return method.getReturnType();
    }

    public Object invokeModuleMethod(String moduleName, Method method, String data ,String callbackId) {
        MDModule module = modules.get(moduleName);
        try {
            // An unregistered module name gives a null target. That failure, like any exception
            // the method throws, is caught, printed and turned into null.
            return method.invoke(module, data, callbackId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * For INativieMethod modules, threadModel 1 runs the call on the caller's thread and returns
     * its string, and any other value posts it to the UI thread and returns null. Other modules
     * follow the same choice through getModuleExecuteInfo. The posted paths cast context to
     * Activity, so they need an Activity context.
     */
    public final String executeModule(final MDModule module, final String methodName, final String params, final String callbackID) {
        if (module instanceof INativieMethod) {
            final INativieMethod nativeMethod = (INativieMethod) module;
            if (nativeMethod.threadModel(methodName) == 1) {
                return nativeMethod.callNative(methodName, params, callbackID);
            } else {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeMethod.callNative(methodName, params, callbackID);
                    }
                });
            }
        } else {
            try {
                final ModuleExecuteInfo method = module.getModuleExecuteInfo(methodName);
                if (method.isSynchronous()) {
                    return method.invoke(module, params, callbackID);
                } else {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                method.invoke(module, params, callbackID);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Catches a failed lookup, a synchronous invoke that throws, or the cast, and the
                // caller then gets null.
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * A failed class lookup makes findModuleConstructor return null, so newInstance throws. The
     * catch prints the error and leaves that entry out without stopping the loop. Modules are
     * keyed by the config name, not by getModuleName.
     */
    public void loadModules(Context context, MDWebview webView) {
        List<ModuleInfo> moduleInfos = MDConfigLoad.getModuleInfo(context);
        String className = "";
        for (ModuleInfo info : moduleInfos) {
            className = info.className;
            if (TextUtils.isEmpty(className))
                continue;
            MDModule module = null;
            try {
                module = (MDModule) findModuleConstructor(className).newInstance(context, webView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (module != null) {
                modules.put(info.name, module);
            }
        }
    }
    public HashMap<String, MDModule> getModules() {
        return modules;
    }

    /**
     * Needs a public constructor taking (Context, MDWebview); on any failure it prints the error
     * and returns null.
     */
    public final Constructor<?> findModuleConstructor(String className) {
        Constructor<?> constructor = null;
        try {
            Class<?> moduleClass = Class.forName(className);
            constructor = moduleClass.getConstructor(new Class[] { Context.class, MDWebview.class });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return constructor;
    }
}
