/*
 * Abstract base activity that turns local and system broadcasts into named events on the fragment
 * manager's dispatchEvent, and runs a one-time start-up sequence when the page reports it has
 * finished loading. onCreate registers both receivers and onDestroy unregisters them, so
 * broadcasts reach this activity only between those two calls. The first
 * "com.pelronor.html.loadingfinish" broadcast calls handleSplashFinish. That method can close the
 * splash, then checks the device whitelist and the app signature. A failed check shows a dialog
 * that cannot be dismissed except by its button, which finishes the activity. Lifecycle callbacks
 * also send "resume" and "pause" events.
 */
package com.pelronor.hybird.md.engine.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.pelronor.DebugLog;
import com.pelronor.hybird.md.engine.entity.AppInfo;
import com.pelronor.hybird.md.engine.entity.AppSetting;
import com.pelronor.hybird.md.engine.ui.dialog.CustomTextView;
import com.pelronor.hybird.md.engine.ui.mob.MobActivity;
import com.pelronor.hybird.md.engine.util.ActivityUtils;
import com.pelronor.hybird.md.engine.util.AppInfoUtil;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.window.MDActivity;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseLoadedFinish extends MDActivity {

    /**
     * Starts false and is set on the first loading-finish broadcast, so handleSplashFinish runs at
     * most once per activity instance and later loading-finish broadcasts are ignored.
     */
    private boolean isFirst;
    /**
     * Receives the system connectivity broadcast and forwards it as an "offline" or "online"
     * event, with a JSON payload holding the current connection type.
     */
    private BroadcastReceiver connectionReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                String connectionType = MDNativeUtils.getConnectionType(getApplicationContext());
                JSONObject params = new JSONObject();
                try {
                    params.put("connectionType", connectionType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only the exact string "none" counts as offline; for example "none" dispatches
                // ("offline", {"connectionType":"none"}), while any other type, such as "wifi",
                // dispatches "online".
                if (connectionType.equals("none")) {
                    BaseLoadedFinish.this.getMdFragmentManager().dispatchEvent("offline", params.toString());
                } else {
                    BaseLoadedFinish.this.getMdFragmentManager().dispatchEvent("online", params.toString());
                }
            }
        }
    };

    /**
     * Handles app-local broadcasts sent through LocalBroadcastManager, so it sees
     * CONNECTIVITY_ACTION only when that action is sent locally, not the system broadcast handled
     * above.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.pelronor.html.loadingfinish")) {
                if (!isFirst) {
                    isFirst = true;
                    handleSplashFinish();
                }
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                String connectionType = MDNativeUtils.getConnectionType(getApplicationContext());
                JSONObject params = new JSONObject();
                try {
                    params.put("connectionType", connectionType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (connectionType.equals("none")) {
                    BaseLoadedFinish.this.getMdFragmentManager().dispatchEvent("offline", params.toString());
                } else {
                    BaseLoadedFinish.this.getMdFragmentManager().dispatchEvent("online", params.toString());
                }
            } else if (action.equals("com.pelronor.manualclose")) {
                //发送关屏广播
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(
                        "com.pelronor.splashfinish"));
            } else if (action.equals("com.pelronor.gloable.event")) {
                String event = intent.getStringExtra("event");
                String eventData = intent.getStringExtra("eventData");
                // A global event intent carries its event name and data as extras; if either is
                // null or empty, nothing is dispatched.
                if (!TextUtils.isEmpty(event) && !TextUtils.isEmpty(eventData)) {
                    BaseLoadedFinish.this.getMdFragmentManager().dispatchEvent(event, eventData);
                }
            }
        }
    };

    /**
     * 启动主页面
     */
    private void startActivity() {
        // Opens the launcher activity class with the "isTem" extra set to true, then uses the same
        // loading_no_anim resource for both the enter and exit transitions.
        Intent intent = new Intent(this, ActivityUtils.getLancherActivityClass());
        intent.putExtra("isTem", true);
        startActivity(intent);
        int animId = MDResourcesUtil.getResAnimID("loading_no_anim");
        overridePendingTransition(animId, animId);

    }

    @Override
    public void finish() {

        super.finish();


    }

    /**
     * 欢迎页关屏后需要执行的方法
     */
    public void handleSplashFinish() {
        /**
         * 获取配置文件并执行操作
         */
        AppSetting appSetting = MDConfigLoad.loadConfigInfo(getApplicationContext()).appSetting;
        // The config is loaded again on every call; the splash is closed only when autoLaunch is
        // true, and the broadcast is limited to this app's own package.
        if (appSetting != null && appSetting.autoLaunch){
            //关闭开屏
            Intent intent = new Intent();
            intent.setPackage(MDNativeUtils.getPackageName(getApplicationContext()));
            intent.setAction("com.pelronor.splashfinish");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
        // Both checks always run in turn, and neither stops the other, so a device that fails both
        // gets two dialogs.
        checkWhileList();
        checkSignInfo();
    }

    /**
     * 检查应用签名
     */
    private void checkSignInfo() {
        // Runs only when PATH_REALSE is true and never for MobActivity. The check passes only when
        // appInfo exists, signInfo is non-empty and signInfo exactly equals the MD5 returned by
        // getSignMD5. A missing appInfo or an empty signInfo counts as a failure.
        if (MDConstants.PATH_REALSE) {
            if (!(this instanceof MobActivity)) {
                AppInfo info = MDConfigLoad.loadConfigInfo(getApplicationContext()).appInfo;
                boolean flag = false;
                if (info != null) {
                    String signInfo = info.signInfo;

                    if (!TextUtils.isEmpty(signInfo)) {
                        String realSignInfo = AppInfoUtil.getInstance().getSignMD5(getApplicationContext());
                        if (signInfo.equals(realSignInfo)) {
                            flag = true;
                        }

                    }
                }
                if (!flag) {
                    showCancelDialog("提示", "应用验证签名失败");
                }
            }
        }
    }

    /**
     * 检验白名单
     */
    private void checkWhileList() {
        final AppSetting appSetting = MDConfigLoad.loadConfigInfo(getApplicationContext()).appSetting;
        // A missing or empty whitelist means no restriction. A non-empty list must contain this
        // device's UUID, or the blocking dialog is shown.
        if (appSetting != null && appSetting.whitelist != null && appSetting.whitelist.size() != 0) {
            JsonArray whiteList = appSetting.whitelist;
            if (whiteList != null && whiteList.size() > 0) {
                if (isInWhiteList(whiteList)) {
                    return;
                }

            }
            showCancelDialog("提示", "本手机没有该APP的使用权限");


        }
    }

    /**
     * 判断当前设备是否在白名单中
     */
    public boolean isInWhiteList(JsonArray whiteList) {
        // Compares the device UUID with each element's string value by exact, case-sensitive
        // equality and returns on the first match; an empty array returns false.
        String uuid = MDNativeUtils.getUUIDString(this);
        int len = whiteList.size();
        for (int i = 0; i < len; i++) {
            String value = whiteList.get(i).getAsString();
            if (uuid.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 发布模式下关闭调试日志
     */
    private void setDebug() {
        // Only in release mode, this switches off the static DebugLog flag; nothing in this class
        // turns it back on.
        if (MDConstants.PATH_REALSE) {
            DebugLog.enabled = false;
        }
    }

    /**
     * The first argument becomes the title and the second the message. The dialog cannot be
     * cancelled by a touch outside it or by the back key, so its one button, which calls finish(),
     * is the only way to close it.
     */
    private void showCancelDialog(String msg, String content) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, 5);
        dialog.setTitle(msg);
        dialog.setMessage(content);
        dialog.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        // creating the AlertDialog object
        // and assigning the AlertDialog connected to Builder
        Dialog alertDialog = dialog.create();
        /**把对话框外面设为不能取消**/
        alertDialog.setCanceledOnTouchOutside(false);
        /**设置对话框按返回键不会取消对话框**/
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One local filter covers all four actions handled by broadcastReceiver; it must match the
        // LocalBroadcastManager unregister call in onDestroy.
        final IntentFilter splashFinishFilter = new IntentFilter();
        splashFinishFilter.addAction("com.pelronor.html.loadingfinish");
        splashFinishFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        splashFinishFilter.addAction("com.pelronor.manualclose");
        splashFinishFilter.addAction("com.pelronor.gloable.event");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver,
                splashFinishFilter);
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The connectivity change is a system broadcast, so this receiver is registered with the context.
        registerReceiver(connectionReceiver, intentFilter);
        // isShowSplashActivity is inherited from MDActivity; when it is true, the launcher
        // activity is opened on top at creation.
        if (isShowSplashActivity) {
            startActivity();
        }
    }

    @Override
    public void onDestroy() {
        // Both receivers are unregistered before super.onDestroy, each where onCreate registered it.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
        unregisterReceiver(connectionReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent after super.onResume with no payload, so pages learn the activity is in the
        // foreground again.
        this.getMdFragmentManager().dispatchEvent("resume", null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The "pause" event is sent from onStop, not onPause, so it fires only once the activity
        // is no longer visible.
        this.getMdFragmentManager().dispatchEvent("pause", null);
    }

    /**
     * Public variant that shows a caller-supplied CustomTextView as the body. It is also
     * non-cancelable, but the caller's listener alone decides what the button does; unlike the
     * private version, it does not call finish itself.
     */
    public void showCancelDialog(String title, CustomTextView view, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        dialog.setTitle(title);

        dialog.setView(view);
        dialog.setNegativeButton("确定", listener);
        // creating the AlertDialog object
        // and assigning the AlertDialog connected to Builder
        Dialog alertDialog = dialog.create();
        /**把对话框外面设为不能取消**/
        alertDialog.setCanceledOnTouchOutside(false);
        /**设置对话框按返回键不会取消对话框**/
        alertDialog.setCancelable(false);
        alertDialog.show();
    }


}
