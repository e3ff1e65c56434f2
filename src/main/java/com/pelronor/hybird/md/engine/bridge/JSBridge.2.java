package com.pelronor.hybird.md.engine.bridge;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import com.pelronor.ActivityHost;
import com.pelronor.DeviceInfoHelper;
import com.pelronor.HttpCallback;
import com.pelronor.HttpClientHelper;
import com.pelronor.PermissionHelper;
import com.pelronor.PromptBuilder;
import com.pelronor.SharedPrefsHelper;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.db.SqliteDBControl;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.entity.FrameAnimation;
import com.pelronor.hybird.md.engine.entity.MDDownload;
import com.pelronor.hybird.md.engine.entity.PermissonParams;
import com.pelronor.hybird.md.engine.entity.UIActionSheetParam;
import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.ui.mob.MobActivity;
import com.pelronor.hybird.md.engine.util.MDBuildConfigUtil;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.window.MDWindow;
import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSBridge extends MDModule implements INativieMethod {
    public Uri uri;
    public IPermission permissionCallback;
    public String tempValue;
    public LocationManager locationManager;
    public LocationListener locationListener;
    public String deviceId;
    public int mode = 0;
    public UIActionSheetParam actionSheetParam = null;
    public AtomicReference<String> cachedDeviceId = new AtomicReference<>();
    public SqliteDBControl dbControl;

    /** A device id together with the code of the source it was taken from. */
    public class DeviceIdInfo {
        public static final int CODE_ONE = 1;
        public static final int CODE_TWO = 2;
        public static final int CODE_THREE = 3;
        public static final int CODE_FOUR = 4;
        public static final int CODE_FIVE = 5;
        public static final int CODE_SIX = 6;
        public String id;
        public int code;

        public DeviceIdInfo(String id, int code) {
            this.id = id;
            this.code = code;
        }
    }

    public void checkApiPermiss(String param, final String callbackId) {
        if (MDTextUtil.isEmpty(param)) {
            MDModlueUtil.log("检测权限不能为空");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(param);
            JSONArray type = jsonObject.optJSONArray("type");
            JSONObject result = new JSONObject();
            String[] permiss;
            List<String> unPermissList;
            JSONArray permissList;
            if (type != null && type.length() != 0) {
                List<String> permissArray = new ArrayList<>();
                for (int index = 0; index < type.length(); index++) {
                    String jsonType = type.getString(index);
                    String[] permission = PermissionHelper.getInstance().getPermissionsForType(jsonType, mContext);
                    if (permission == null) {
                        result.put("code", -3);
                        result.put("msg", "当前打包项目版本太旧，不支持新版权限");
                        excuteCallback(callbackId, result.toString(), null);
                        return;
                    }
                    permissArray.addAll(new ArrayList(Arrays.asList(permission)));
                }
                permiss = permissArray.toArray(new String[0]);

                if (permissArray.size() == 0) {
                    result.put("code", -2);
                    result.put("msg", "平台权限未勾选，无法授权");
                    excuteCallback(callbackId, result.toString(), null);
                    return;
                }
            } else {
                permissList = jsonObject.optJSONArray("permissList");
                permiss = new String[permissList.length()];
                String permissContent = (String) MDBuildConfigUtil.getBuildConfigValue(mContext, MDConstants.PERMISSCONTENT);
                if (MDTextUtil.isEmpty(permissContent)) {
                    result.put("code", -3);
                    result.put("msg", "当前打包项目版本太旧，不支持新版权限");
                    excuteCallback(callbackId, result.toString(), null);
                    return;
                }
                String contentJson = new String(Base64.decode(permissContent, Base64.DEFAULT));
                PermissonParams permissonParams = MDGsonUtil.getInstance().fromJson(contentJson, PermissonParams.class);

                List<PermissonParams.permissonItem> unSelect = permissonParams.unSelect;
                for (int index = 0; index < permissList.length(); index++) {
                    Object permissJson = permissList.get(index);
                    if (permissJson instanceof String) {
                        String permissJosnStr = (String) permissJson;
                        boolean unSelectData = false;
                        for (PermissonParams.permissonItem item : unSelect) {
                            if (item.permissions.contains(permissJosnStr)) {
                                unSelectData = true;
                                break;
                            }
                        }
                        if (unSelectData) {
                            result.put("code", -2);
                            result.put("msg", "平台权限未勾选，无法授权");
                            excuteCallback(callbackId, result.toString(), null);
                            return;
                        }
                        permiss[index] = permissJosnStr;
                    }
                }
            }
            unPermissList = checkPermiss(permiss);
            permissList = new JSONArray();
            try {
                if (unPermissList.size() == 0) {
                    result.put("code", 0);
                } else {
                    for (int index = 0; index < unPermissList.size(); index++) {
                        permissList.put(unPermissList.get(index));
                    }
                    result.put("permissList", permissList);
                    result.put("code", -1);
                    result.put("msg", "平台权限已勾选，但是用户未授权");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            excuteCallback(callbackId, result.toString(), null);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public void checkGrayUpdate(String param, String callbackId) {
        if (MDTextUtil.isEmpty(param)) {
            handleCallback(buildResultJson(-1, "参数不能为空", ""), callbackId);
            return;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(param);
                String ticket = jsonObject.optString("ticket");
                if (mContext instanceof MDMainActivity) {
                    String micAppConfigInfo = MDModlueUtil.getMicAppConfigInfo(mContext);
                    ConfigInfo configInfo = MDConfigLoad.loadConfigInfo(mContext.getApplicationContext());
                    Map<String, String> headers = new HashMap<>();
                    if (!MDTextUtil.isEmpty(micAppConfigInfo)) {
                        JSONObject configAndroid = new JSONObject(micAppConfigInfo);
                        String channel = configAndroid.getJSONObject("android").getString("channel");
                        String updateUrl = configAndroid.getString("url");
                        boolean update = configAndroid.getBoolean("update");
                        String version = MDResourcesUtil.getPackageVersion();
                        if (configInfo != null && configInfo.appInfo != null) {
                            version = configInfo.appInfo.version;
                        }
                        if (update) {
                            headers.put("version", version);
                            headers.put("channel", channel);
                            headers.put("ticket", ticket);
                            if (mContext instanceof MDMainActivity) {
                                ((MDMainActivity) mContext).runMicroAppUpdate(updateUrl, headers, new ActivityHost() {
                                    @Override
                                    public void onEvent(int i, String s, String s1) {
                                        handleCallback(buildResultJson(i, s, ""), callbackId);
                                    }

                                    @Override
                                    public Activity getActivity() {
                                        return (MDMainActivity) mContext;
                                    }

                                    @Override
                                    public void onComplete() {
                                        handleCallback(buildResultJson(-4, "更新已取消", ""), callbackId);
                                    }
                                });
                            }
                        } else {
                            handleCallback(buildResultJson(-3, "config中更新未开启", ""), callbackId);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void checkMainWidgetUpdate(String param, String callbackId) {
        if (mContext instanceof MDMainActivity) {
            try {
                JSONObject jsonObject = new JSONObject(param);
                String ticket = jsonObject.optString("ticket");
                ((MDMainActivity) mContext).checkWidgetUpdate(ticket);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void clean() {
        super.clean();
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    public void cleanCookie(String paramStr, String callbackId) {
        CookieSyncManager.createInstance(mContext);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().removeSessionCookie();
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();

        if (mdWebview != null) {
            mdWebview.clearCache(true);
        }

        SharedPrefsHelper.getInstance(mContext).remove(mContext, "MDCookie");
    }

    public void closeApp(String param, String callbackId) {
        MDApplication.getInstance();
        MDApplication.getStack().finishAllActivities();
    }

    public String closeDatabase(String param, String callbackId) {
        HashMap<String, String> map = MDGsonUtil.jsonToMap(param);
        String name = map.get("name");
        String path = map.get("path");
        boolean status = dbControl.closeDatabase(name, path, mContext.getApplicationContext());
        Map<String, Boolean> maps = new HashMap<String, Boolean>();
        maps.put("status", status);
        String json = MDGsonUtil.getInstance().toJson(maps);
        if (TextUtils.isEmpty(callbackId)) {
            return json;
        }
        excuteCallback(callbackId, json, null);

        return null;
    }

    public void closeDatabaseAsyn(final String param, final String callbackId) {
        if (TextUtils.isEmpty(callbackId)) {
            MDModlueUtil.log("当前 api 不支持同步数据返回");
            return;
        }
        requestStorageOrMediaPermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                HashMap<String, String> map = MDGsonUtil.jsonToMap(param);
                String name = map.get("name");
                String path = map.get("path");
                boolean status = dbControl.closeDatabase(name, path, mContext.getApplicationContext());
                Map<String, Boolean> maps = new HashMap<String, Boolean>();
                maps.put("status", status);
                String json = MDGsonUtil.getInstance().toJson(maps);
                excuteCallback(callbackId, json, null);
            }
        });
    }

    public void closeFrame(String param, String callbackId) {
        String name = null;
        if (MDTextUtil.isEmpty(param)) {
            name = mdWebview.getName();
        } else {
            HashMap<String, String> map = MDGsonUtil.jsonToMap(param);
            name = map.get("name");
            if (MDTextUtil.isEmpty(name)) {
                return;
            }
        }
        MDWindow window = mdWebview.getWindow();
        window.closeFrame(name);
    }

    public void closeFrameGroup(String param, String callbackId) {
        String name = null;
        if (!MDTextUtil.isEmpty(param)) {
            HashMap<String, String> map = MDGsonUtil.jsonToMap(param);
            name = map.get("name");
            if (MDTextUtil.isEmpty(name)) {
                return;
            }
            MDWindow window = mdWebview.getWindow();
            window.closeFrameGroup(name);
        }
    }

    public void closeKeyboard(String param, String callbackId) {
        if (mContext == null) {
            return;
        }
        if (((MDMainActivity) mContext).getCurrentFocus() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(((MDMainActivity) mContext).getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void closeMApp(String param, String callbackId) {
        MDApplication.getInstance();
        Activity topActivity = MDApplication.getStack().getTopActivity();
        if (topActivity instanceof MobActivity) {
            topActivity.finish();
            MDApplication.getInstance();
            MDApplication.getStack().removeTopActivity();
        }
    }

    public void closeToWin(String param, String callbackId) {
        mdWebview.getWindow().popToWindow(param);
        try {
            if (!MDTextUtil.isEmpty(param)) {
                JSONObject jsonObject = new JSONObject(param);
                String winName = jsonObject.optString("effectName");
                String winResult = jsonObject.optString("effectResult");

                if (!MDTextUtil.isEmpty(winResult)) {
                    if (MDConstants.mIWinClose != null) {
                        MDConstants.mIWinClose.onWindowClose(winName, winResult);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void closeWin(String param, String callbackId) {
        WindowParam wimdowParam = null;
        if (!MDTextUtil.isEmpty(param)) {
            wimdowParam = MDGsonUtil.getInstance().fromJson(param, WindowParam.class);
        }
        mdWebview.getWindow().closeWindow(wimdowParam);
        try {
            if (!MDTextUtil.isEmpty(param)) {
                JSONObject jsonObject = new JSONObject(param);
                String winName = jsonObject.optString("effectName");
                String winResult = jsonObject.optString("effectResult");
                if (!MDTextUtil.isEmpty(winResult)) {
                    if (MDConstants.mIWinClose != null) {
                        MDConstants.mIWinClose.onWindowClose(winName, winResult);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void confirm(String param, final String callbackId) {
        UIAlertParam alertParam = null;
        if (!MDTextUtil.isEmpty(param)) {
            alertParam = MDGsonUtil.getInstance().fromJson(param, UIAlertParam.class);
        }
        Activity activity = MDApplication.getStack().getTopActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.isDestroyed();
        }
        MDWindow window = mdWebview.getWindow();
        MDApplication.getInstance();
        window.confirm(alertParam, MDApplication.getStack().getTopActivity(), new PromptBuilder.PromptListener() {

            @Override
            public void onButtonClick(int btnIndex) {
                CallbackInfo callback = new CallbackInfo();
                callback.callbackId = callbackId;
                Map<String, Integer> map = new HashMap<>();
                map.put("buttonIndex", btnIndex);
                callback.data = MDGsonUtil.getInstance().toJson(map);
                mdWebview.excuteCallback(callback);
            }
        });
    }

    // Fingerprint: source code of the id, Base64 of model/manufacturer/display, "|" and the upper-cased id
    public final String buildDeviceFingerprint() {
        DeviceIdInfo deviceIdInfo = getDeviceIdInfo();
        String extraInfo = Build.MODEL + "_" + Build.MANUFACTURER + "_" + Build.DISPLAY;
        String deviceInfo = new String(Base64.encode(extraInfo.getBytes(), Base64.NO_PADDING)).replaceAll("\n", "");
        if (!TextUtils.isEmpty(deviceIdInfo.id)) {
            deviceIdInfo.id = deviceIdInfo.id.toUpperCase();
        }
        deviceId = deviceIdInfo.code + deviceInfo + "|" + deviceIdInfo.id;
        return deviceId;
    }

    public String deviceId(String param, String callbackId) {
        final TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (mContext instanceof Activity) {
            setPermiss(new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionUtils.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    telephonyManager.getDeviceId();
                }

                @Override
                public void onPermissionDenied(String[] deniedPermissionArray) {
                }
            });
        }
        String imei = telephonyManager.getDeviceId();
        if (MDTextUtil.isEmpty(imei)) {
            return getDeviceId(param, callbackId);
        }
        return imei;
    }

    public String deviceName(String s, String s1) {
        return Settings.Secure.getString(mContext.getContentResolver(), "bluetooth_name");
    }

    public String devices(String s, String s1) {
        final JSONObject deviceInfo = new JSONObject();

        if (mContext instanceof Activity) {
            setPermiss(new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionUtils.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    try {
                        String imei = "";
                        if (Build.VERSION.SDK_INT >= 23) {

                            imei = manager.getImei();
                            deviceInfo.put("imei", imei);
                        }
                        DeviceInfoHelper.init(mContext);

                        String serial = Build.SERIAL;
                        String meid = "";
                        if (Build.VERSION.SDK_INT >= 26) {
                            meid = manager.getMeid();
                            deviceInfo.put("meid", meid);
                        }
                        String androidId = Settings.System.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                        deviceInfo.put("imsi", DeviceInfoHelper.getImsi());
                        deviceInfo.put("mac", JSBridge.getMacAddress2(mContext));
                        deviceInfo.put("serial", serial);
                        deviceInfo.put("androidId", androidId);

                    } catch (Exception e) {
                        try {
                            deviceInfo.put("error", "手机权限未授权！");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                @Override
                public void onPermissionDenied(String[] deniedPermissionArray) {
                }
            });
        }
        return deviceInfo.toString();
    }

    public void doFrameAnimation(String param, String callbackId) {
        if (!MDTextUtil.isEmpty(param)) {
            FrameAnimation animation = MDGsonUtil.getInstance().fromJson(param, FrameAnimation.class);
            mdWebview.getWindow().doFrameAnimation(animation, callbackId);
        }
    }

    public void download(final String param, final String callbackId) {
        requestStorageOrMediaPermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                if (MDTextUtil.isEmpty(param)) {
                    return;
                }
                final MDDownload downloadParams = MDJsonUtil.fromJson(param, MDDownload.class);
                if (MDTextUtil.isEmpty(downloadParams.url)) {
                    return;
                }
                if (MDTextUtil.isEmpty(downloadParams.savePath)) {
                    return;
                }
                String filePath = MDModlueUtil.getRealFilePath(downloadParams.savePath, mContext);
                final File file = new File(filePath);
                File pFile = file.getParentFile();
                if (!pFile.exists()) {
                    pFile.mkdirs();
                }

                final CallbackInfo callbackInfo = new CallbackInfo();
                callbackInfo.callbackId = callbackId;
                final com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
                if (downloadParams.allowUrlEncode) {
                    downloadParams.url = Uri.encode(downloadParams.url, "/?:=&#@+$");
                }

                HttpCallback httpCallback = new HttpCallback() {
                    @Override
                    public void onSuccess(Map<String, Object> map, String url) {
                        object.put("percent", 100);
                        object.put("savePath", file.toString());
                        object.put("state", 1);
                        callbackInfo.data = object.toString();
                        excuteCallback(callbackInfo);
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        object.put("state", 2);
                        callbackInfo.data = object.toString();
                        excuteCallback(callbackInfo);
                    }

                    @Override
                    public void onProgress(long current, long total) {
                        if (total == 0) {
                            return;
                        }
                        if (downloadParams.report) {
                            int percent = (int) (current * 100 / total);
                            if (percent == 100) {
                                return;
                            }
                            try {
                                object.put("fileSize", total);
                                object.put("percent", (int) percent);
                                object.put("state", 0);
                                object.put("savePath", file.toString());
                            } catch (com.alibaba.fastjson.JSONException e) {

                            }
                            callbackInfo.data = object.toString();
                            excuteCallback(callbackInfo);
                        }
                    }
                };
                HttpClientHelper.getInstance().downloadFile(downloadParams.url, file.getParentFile().getAbsolutePath(), file.getName(), downloadParams.url, httpCallback);
            }
        });
    }

    // First 16 bytes of the SHA-256 digest of the input
    public byte[] hashSha256Prefix(String input) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(input.getBytes());
        byte[] prefix = new byte[16];
        System.arraycopy(hash, 0, prefix, 0, 16);
        return prefix;
    }

    public void execScript(String param, String callbackId) {
        if (MDTextUtil.isEmpty(param)) {
            return;
        }
        HashMap<String, String> maps = MDGsonUtil.jsonToMap(param);
        String script = maps.get("script");
        if (MDTextUtil.isEmpty(script)) {
            return;
        }
        String frameId = maps.get("name");
        String winId = maps.get("frameName");
        if (MDTextUtil.isEmpty(frameId) && MDTextUtil.isEmpty(winId)) {
            return;
        }
        mdWebview.getWindow().execScript(frameId, winId, script);
    }

}
