/*
 * Base class for bridge modules: it holds a context and a webview and forwards view, event, key
 * and callback requests to the webview's window. The constructor creates a ModuleMethodHandler
 * over the module, which getModuleExecuteInfo uses to parse JSON call strings. Modules opt into
 * key, new-intent and activity-result delivery by registering themselves with the window, while
 * startActivityForResult registers the module itself before launching. Permission requests go
 * through PermissionUtils with a ModulePermissCheckCallback, whose retry calls the four-argument
 * setPermiss. That method drops permissions already recorded as denied, asks PermissionX for the
 * rest and persists new denials with a timestamp.
 */
package com.pelronor.hybird.md.engine.bridge;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.ExplainReasonCallback;
import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.permissionx.guolindev.callback.RequestCallback;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;
import com.pelronor.ModuleExecuteInfo;
import com.pelronor.ModuleMethodHandler;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.ui.BaseLoadedFinish;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDSharedPreference;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 模块抽象类
 */
public abstract class MDModule {

    protected Context    mContext;
    protected MDWebview  mdWebview;
    /**
     * Package-private so classes in this package can reach it; created once per module in the
     * constructor.
     */
    ModuleMethodHandler  moduleMethodHandler;
    private   String moduleName;

    public MDModule(Context mContext, MDWebview mdWebview) {
        this.mContext = mContext;
        this.mdWebview = mdWebview;
        moduleMethodHandler = new ModuleMethodHandler(this);
    }

    /**
     * Returns the permissions not yet granted, in input order, or an empty list when every one is
     * granted.
     */
    public List<String> checkPermiss(String[] permisss) {
        List<String> needPermissions = new ArrayList<>();
        for (int i = 0; i < permisss.length; i++) {
            if (!PermissionX.isGranted(mContext, permisss[i])) {
                needPermissions.add(permisss[i]);
            }
        }

        return needPermissions;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return mdWebview.getMdWindow().dispatchKeyEvent(event);
    }

    public void clean() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void onNewIntent(Intent intent) {}

    public  void excuteCallback(CallbackInfo callbackInfo){
        mdWebview.excuteCallback(callbackInfo);
    }

    public void excuteCallbackOnMainThread(CallbackInfo callbackInfo){
        mdWebview.excuteCallbackOnMainThread(callbackInfo);
    }

    public MDBrowser getMdBrowser() {
        return mdWebview.getMdBrowser();
    }

    /**
     * Returns null instead of parsing when the handler has been cleared.
     */
    public ModuleExecuteInfo getModuleExecuteInfo(String jsonStr) {
        if (moduleMethodHandler != null) {
            return moduleMethodHandler.parseExecuteInfo(jsonStr);
        }
        return null;
    }

    public String getModuleName(){
        return moduleName;
    }


    public void insertViewToCurWebview(View view, FrameLayout.LayoutParams layoutParams, String currentParentViewId) {
        mdWebview.getMdWindow().insertViewToWebview(view, layoutParams, currentParentViewId);
    }

    public void insertViewToCurWindow(View view, FrameLayout.LayoutParams layoutParams) {
        mdWebview.getMdWindow().insertViewToCurWindow(view, layoutParams);
    }

    public final void onDestroy() {
    }

    /**
     * 注册模块以接收 onNewIntent 回调
     *
     * @param module 模块实例
     */
    public void registerNewIntent(MDModule module) {
        mdWebview.getMdWindow().registerNewIntent(module);
    }

    /**
     * 注册模块以接收 onActivityResult 回调
     *
     * @param module 模块实例
     */
    public void registerAcitvityForResult(MDModule module) {
        mdWebview.getMdWindow().registerAcitvityForResult(module);
    }

    /**
     * 注册模块以接收按键事件
     *
     * @param module 模块实例
     */
    public void registerDispatchKeyEvent(MDModule module) {
        mdWebview.getMdWindow().registerDispatchKeyEvent(module);
    }

    public void removeViewFromCurWindow(View view) {
        mdWebview.getMdWindow().removeViewFromCurWindow(view);
    }

    /**
     * 发送Module内部事件
     *
     * @param eventsType   事件类型
     * @param eventsValues 事件内容
     */
    public void sendEvent(String eventsType, String eventsValues) {
        mdWebview.getMdWindow().dispatchEvent(eventsType, eventsValues);
    }

    /**
     * Window calls read mdWebview and mContext at call time, so rebinding through these setters
     * redirects every later forwarded call.
     */
    public void setContext(Context mContext) {
        this.mContext = mContext;
    }

    public void setMDWebview(MDWebview mdWebview) {
        this.mdWebview = mdWebview;
    }

    public void setModuleName(String moduleName){
        this.moduleName = moduleName;
    }

    /**
     * Returns without calling the listener when checkApiPermiss is false, when every permission
     * was filtered, or when mContext is not a BaseLoadedFinish. When apiEnable is false, nothing
     * is filtered and the array is passed through unchanged.
     */
    public void setPermiss(boolean checkApiPermiss, boolean apiEnable, String[] permisss, final PermissionUtils.OnPermissionListener listener) {
        final String[] permissions;

        if (checkApiPermiss) {
            //判断是否被用户禁用过api权限，禁用过的话，过滤掉标签权限
            if (apiEnable) {
                // Same length as the input, so unused trailing slots stay null and slot 0 stays
                // null when every entry was filtered.
                permissions = new String[permisss.length];
                int index = 0;
                for (String permiss : permisss) {
                    // Permissions in apiPermissSet were denied by an earlier request (see the
                    // result callback below), so they are skipped instead of being asked for
                    // again.
                    if (!MDConstants.apiPermissSet.contains(permiss)) {
                        permissions[index] = permiss;
                        index++;
                    }
                }

                // An empty input or an empty slot 0 means nothing is left to request.
                if(permissions.length<1||MDTextUtil.isEmpty(permissions[0])){
                    //说明全都被过滤掉了
                    MDModlueUtil.log("当前权限被禁止申请："+permisss);
                    return;
                }else {
                    // Compacts to the first index entries to drop the null tail; for example,
                    // {A,B,C} with B previously denied gives {A,C,null}, index 2, and then {A,C}.
                    permisss = new String[index];
                    for(int i = 0;i<index;i++){
                        permisss[i] = permissions[i];
                    }
                }
            }
        }else {
            MDModlueUtil.log("无法获取权限，请手动调用requireApiPermiss()方法获取！");
            return;
        }
        BaseLoadedFinish baseLoadedFinish = null;
        if (mContext instanceof BaseLoadedFinish) {
            baseLoadedFinish=(BaseLoadedFinish)mContext;
        }
        // PermissionX is started from the context cast to BaseLoadedFinish, so a module bound to
        // any other context cannot request permissions here.
        if (baseLoadedFinish==null) {
            MDModlueUtil.log("activity类型转换异常------");
            return;
        }
        PermissionX.init(baseLoadedFinish)
                .permissions(permisss)
                .onForwardToSettings(new ForwardToSettingsCallback() {
                    @Override
                    public void onForwardToSettings(ForwardScope scope, List<String> deniedList) {
                        try {
                            // The dialog call is guarded so a failure to show the settings prompt
                            // is only logged and does not end the request flow.
                            scope.showForwardToSettingsDialog(deniedList, "您需要在设置中允许此权限才能使用该功能", "设置", "取消");
                        } catch (Exception e) {
                            MDModlueUtil.log("不支持弹出引导权限-----" + e.getLocalizedMessage());
                        }
                    }
                })
                .onExplainRequestReason(new ExplainReasonCallback() {
                    @Override
                    public void onExplainReason(ExplainScope scope, List<String> deniedList) {
                        scope.showRequestReasonDialog(deniedList, "该权限为功能使用必备权限，请开启权限后再使用", "申请", "取消");
                    }
                })
                .request(new RequestCallback() {
                    @Override
                    public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                        if (allGranted) {
                            listener.onPermissionGranted();
                        } else {
                            // Array sized to the list so toArray fills it in place.
                            String[] denidSet = new String[deniedList.size()];
                            listener.onPermissionDenied(deniedList.toArray(denidSet));

                            // 记录被拒绝的权限及拒绝时间并持久化
                            for (int i = 0; i < deniedList.size(); i++) {
                                MDConstants.apiPermissSet.add(deniedList.get(i));
                                long milliseconds = new Date().getTime();
                                MDConstants.apiPermissSetTime.put(deniedList.get(i), milliseconds + "");
                                MDSharedPreference sharedPreference = new MDSharedPreference(mContext);
                                String permissions = MDGsonUtil.getInstance().toJson(MDConstants.apiPermissSet);
                                String permissionsTime = MDGsonUtil.getInstance().toJson(MDConstants.apiPermissSetTime);
                                sharedPreference.saveData(mContext, "apiPermiss", permissions);
                                sharedPreference.saveData(mContext, "apiPermissTime", permissionsTime);
                            }
                        }
                    }
                });
    }

    /**
     * The module is registered with the window before the activity starts, so registration is in
     * place before any result can arrive.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        mdWebview.getMdWindow().registerFragmetForResult(this);
        mdWebview.getMdWindow().startActivityForResult(intent, requestCode);
    }

    public void updateViewLayout(View view, FrameLayout.LayoutParams layoutParams) {
        mdWebview.getMdWindow().updateViewLayout(view, layoutParams);
    }

    public void showPermissionDialog(String s, String s1) {}

    /**
     * Packs the three strings into a CallbackInfo and uses the object overload, which calls the
     * webview's excuteCallback rather than the main-thread variant.
     */
    public void excuteCallback(String callbackId, String data, String error) {
        CallbackInfo callback = new CallbackInfo();
        callback.callbackId = callbackId;
        callback.data = data;
        callback.error = error;
        excuteCallback(callback);
    }

    /**
     * Delegates the check to PermissionUtils. The ModulePermissCheckCallback either grants
     * directly or re-enters the four-argument setPermiss with both flags true.
     */
    public void setPermiss(String[] permisss, final PermissionUtils.OnPermissionListener listener) {
        PermissionUtils.setPermiss(mContext, permisss, listener, new ModulePermissCheckCallback(this,listener));
    }

    /**
     * Holds the webview through a WeakReference, so a pending listener does not keep the webview
     * reachable. Both callbacks are empty and requestTag is only stored.
     */
    public static class WeakWebviewPermissionListener implements PermissionUtils.OnPermissionListener {

        public WeakReference<MDWebview> webviewRef;
        public String                     requestTag;

        public WeakWebviewPermissionListener(MDWebview mdWebview, String requestTag) {
            this.webviewRef = new WeakReference<>(mdWebview);
            this.requestTag = requestTag;
        }

        @Override
        public void onPermissionDenied(String[] deniedPermissions) {

        }

        @Override
        public void onPermissionGranted() {

        }
    }
}
