package com.pelronor.hybird.md.engine.bridge;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Debug;
import android.text.TextUtils;
import android.util.ArrayMap;
import com.google.gson.JsonElement;
import com.pelronor.SharedPrefsHelper;
import com.pelronor.ToastUtils;
import com.pelronor.JSBridgeDispatcher;
import com.pelronor.hybird.md.engine.db.SqliteDBControl;
import com.pelronor.hybird.md.engine.device.MDAudioManager;
import com.pelronor.hybird.md.engine.entity.SmsParam;
import com.pelronor.hybird.md.engine.entity.UIToastParam;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.BadgeUtil;
import com.pelronor.hybird.md.engine.util.MDBrightnessUtil;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDSharedPreference;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.util.StatusBarUtils;
import com.pelronor.immersionbar.ImmersionUtils;
import com.pelronor.LogUtil;
import com.pelronor.PromptBuilder;
import com.pelronor.CallbackHelper;
import com.pelronor.LocationCallback;
import com.pelronor.NotificationHelper;
import com.pelronor.CacheManager;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSBridge extends MDModule implements INativieMethod {
    public static MDModule currentInstance;

    public CallbackHelper callbackHelper;

    public String pendingCallbackId;

    public int mode = AudioManager.MODE_NORMAL;

    public MediaPlayer mediaPlayer;

    public String exportPath;   //录音路径

    public IPermission permissionCallback;

    public LocationManager locationManager;

    public LocationListener locationListener;

    public Uri imageUri;

    public ProgressDialog progressDialog;

    public SqliteDBControl dbControl;

    public void startPlay(String c, String callbackId) {
        requestStorageOrMediaPermission(new PlayAudioPermissionCallback(this, callbackId, c));
    }


    /**
     * 停止播放语音
     */
    public void stopPlay(String c, String callbackId) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void startLocation(String c, String callbackId) {
        pendingCallbackId = callbackId;
        setPermiss(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                new PermissionUtils.OnPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        if (callbackHelper == null) {
                            callbackHelper = new CallbackHelper(new LocationCallback() {
                                @Override
                                public void onLocationChanged(Location location) {
                                    if (null != location) {
                                        double latitude = location.getLatitude();
                                        double longitude = location.getLongitude();
                                        JSONObject jsonObject = new JSONObject();
                                        try {
                                            jsonObject.put("latitude", latitude);
                                            jsonObject.put("longitude", longitude);
                                            jsonObject.put("timestamp", System.currentTimeMillis());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        excuteCallback(pendingCallbackId, jsonObject.toString(), null);
                                    }
                                }
                            });
                        }
                        if (!MDTextUtil.isEmpty(c)) {
                            try {
                                JSONObject jsonObject = new JSONObject(c);

                                //autoStop
                                if (!jsonObject.optBoolean("autoStop")) {
                                    callbackHelper.setAutoStop(false);
                                }
                                //filter
                                if (jsonObject.optDouble("filter") > (double) 1) {
                                    callbackHelper.setFilter(Float.valueOf(jsonObject.optString("filter")));
                                }

                                //accuracy
                                String accuracy = jsonObject.optString("accuracy");
                                if (!MDTextUtil.isEmpty(accuracy)) {
                                    switch (accuracy) {
                                        case "10m":
                                            callbackHelper.setAccuracy(1);
                                            break;
                                        case "100m":
                                            callbackHelper.setAccuracy(1);
                                            break;
                                        case "1km":
                                            callbackHelper.setAccuracy(2);
                                            break;
                                        case "3km":
                                            callbackHelper.setAccuracy(2);
                                            break;
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        callbackHelper.start(mContext.getApplicationContext(), currentInstance, pendingCallbackId);
                    }

                    @Override
                    public void onPermissionDenied(String[] deniedPermissions) {

                    }
                });

    }

    public void stopLocation(String c, String callbackId) {
        if (callbackHelper != null) callbackHelper.stop();
        if (locationManager != null && locationListener != null){
            locationManager.removeUpdates(locationListener);
        }
    }

    public void startMethodTracing(String c, String callbackId) {
        Debug.startMethodTracing("/mnt/sdcard/test");
    }


    public void stopMethodTracing(String c, String callbackId) {
        Debug.stopMethodTracing();
    }

    /**
     * 录音
     */
    public void startRecord(final String c, final String callbackId) {
        requestStorageOrMediaPermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                boolean systemRecorder = false;
                if (c != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(c);
                        if (TextUtils.isEmpty(jsonObject.optString("path"))) {
                            exportPath = getAudioFilePath();
                        } else {
                            exportPath = MDModlueUtil.getRealFilePath(jsonObject.optString("path"), mContext);
                        }

                        systemRecorder = jsonObject.optBoolean("usesystem");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    exportPath = getAudioFilePath();
                }
                if (systemRecorder) {
                    startAudioRecord(exportPath);
                } else {
                    setPermiss(new String[]{Manifest.permission.RECORD_AUDIO}, new PermissionUtils.OnPermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            MDAudioManager.getInstance().startRecord(exportPath);
                        }

                        @Override
                        public void onPermissionDenied(String[] deniedPermissions) {
                        }
                    });
                }
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("status", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                excuteCallback(callbackId, jsonObject.toString(), null);
            }
        });
    }

    /**
     * 停止录音
     */
    public void stopRecord(String c, String callbackId) {
        JSONObject jsonObject = new JSONObject();
        try {
            long duration = MDAudioManager.getInstance().stopReord();
            jsonObject.put("path", MDAudioManager.getInstance().getCurrentFilePath());
            jsonObject.put("duration", duration / 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //重置位空
        MDAudioManager.getInstance().setCurrentFilePath();
        excuteCallback(callbackId, jsonObject.toString(), null);
    }


    /**
     * 录播切换
     * 切换的部分
     */
    public void setPlayMode(String mString, String callbackId) {
        if (mString == null) {
            excuteCallback(callbackId, null, "参数不能为空 ");
            LogUtil.log("", 2, "参数不能为空", 0);
            return;
        }
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Service.AUDIO_SERVICE);
        //切换语音

        int mode;
        try {
            JSONObject mPlayModel = new JSONObject(mString);
            mode = mPlayModel.optInt("mode");
            if (mode == 1) {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                ((Activity) mContext).setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            } else {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setMicrophoneMute(false);
                audioManager.setSpeakerphoneOn(true);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void sendFrameToBack(String c, String callbackId) {
        if (MDTextUtil.isEmpty(c)) return;
        HashMap<String, String> jsonObject = MDGsonUtil.jsonToMap(c);
        String fromUrl = jsonObject.get("from");
        if (MDTextUtil.isEmpty(fromUrl)) return;
        String toUrl = jsonObject.get("to");
        mdWebview.getWindow().sendFrameToBack(fromUrl, toUrl);
    }


    public String setPrefs(String mString, String callbackId) {
        String result = null;
        if (MDTextUtil.isEmpty(mString)) {
            return result;
        }
        try {
            JSONObject jsonObject = new JSONObject(mString);
            int keyType = jsonObject.optInt("keyType");
            String key = jsonObject.optString("key");
            JSONObject valueJson = jsonObject.optJSONObject("value");
            if (valueJson != null) {
                result = valueJson.toString();
            } else {
                result = jsonObject.optString("value");
                if (MDTextUtil.isEmpty(result)) {
                    SharedPrefsHelper.getInstance(mContext).removeValue(mContext, key);
                    return "";
                }
            }
            SharedPrefsHelper.getInstance(mContext).putValue(mContext, key, result);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    public void setAppResult(String c, String callbackId) {
        if (MDTextUtil.isEmpty(c)) {
            MDModlueUtil.log("参数不能为空！");
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("result", c);
        if (mContext instanceof MDMainActivity) {
            ((MDMainActivity) mContext).setResult(Activity.RESULT_OK, intent);
        }
    }

    public void setWinAttr(String c, String callbackId) {
        if (!MDTextUtil.isEmpty(c)) {
            try {
                JSONObject jsonObject = new JSONObject(c);
                mdWebview.getWindow().setWinAttr(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String sendLocalNotification(String c, String callbackId) {
        String notifyId = "0";
        if (MDTextUtil.isEmpty(c)) return notifyId;
        notifyId = String.valueOf(NotificationHelper.getInstance(mContext).sendNotification(c, mContext));
        return notifyId;
    }

    public String transaction(String c, String callbackId) {
        HashMap<String, String> jsonMap = MDGsonUtil.jsonToMap(c);
        String path = jsonMap.get("name");
        String name = jsonMap.get("path");//数据库名（改为name）  path->name
        String operation = jsonMap.get("operation");
        final boolean isSuc = dbControl.transaction(path, name, operation, mContext.getApplicationContext());
        Map<String, Boolean> resultMap = new HashMap<>();
        resultMap.put("status", isSuc);
        String result = MDGsonUtil.getInstance().toJson(resultMap);
        if (TextUtils.isEmpty(callbackId)) {
            return result;
        }
        excuteCallback(callbackId, result, null);
        return null;
    }

    public void setStatusBarStyle(String c, String callbackId) {
        MDTextUtil.isEmpty(c);
        try {
            JSONObject jsonObject = new JSONObject(c);
            String style = jsonObject.optString("style", "light");
            //保证可用
            int currentStyle = StatusBarUtils.StatusBarLightMode(((Activity) mContext));
            if ("dark".equals(style)) {
                StatusBarUtils.StatusBarDarkMode(((Activity) mContext), currentStyle);
            } else {
                StatusBarUtils.StatusBarLightMode(((Activity) mContext), currentStyle);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setAppIconBadge(String c, String callbackId) {
        try {
            JSONObject jsonObject = new JSONObject(c);
            String number = jsonObject.optString("number");
            if (number != null) {
                int badgeCount = Integer.parseInt(number);
                BadgeUtil.setBadgeCount(mContext, badgeCount);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setFrameAttr(String c, String callbackId) {
        if (!MDTextUtil.isEmpty(c)) {
            WindowParam param = MDGsonUtil.getInstance().fromJson(c, WindowParam.class);
            //使用gson将json转换成对象后，原来的参数集合合并
            JsonElement jsonElement = param.pageParam;
            if (jsonElement != null) {
                param.mdpageParams = jsonElement.toString();
            }
            try {
                JSONObject jsonObject = new JSONObject(c);
                mdWebview.getWindow().setFrameAttr(param, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setFrameGroupAttr(String c, String callbackId) {
        if (!MDTextUtil.isEmpty(c)) {
            WindowParam param = MDGsonUtil.getInstance().fromJson(c, WindowParam.class);
            mdWebview.getWindow().setFrameGroupAttr(param);
        }
    }

    public void setFrameGroupIndex(String c, String callbackId) {
        if (!MDTextUtil.isEmpty(c)) {
            WindowParam param = MDGsonUtil.getInstance().fromJson(c, WindowParam.class);
            mdWebview.getWindow().setFrameGroupIndex(param);
        }

    }

    /**
     * 设置免于检测的权限
     */
    public void setNotRequireApiPermiss(String mString, String callbackId) {

            try {
                JSONObject jsonObject = new JSONObject(mString);

                //获取类型，0--添加，1--获取,2--删除
                int type = jsonObject.optInt("type");
                //获取权限列表
                JSONArray permissList = jsonObject.optJSONArray("permissList");
                JSONObject result;
                MDSharedPreference sp;
                switch (type) {
                    case 0:
                        //添加
                        for (int i = 0; i < permissList.length(); i++) {
                            if (permissList.get(i) instanceof String) {
                                MDConstants.apiPermissSet.add((String) permissList.get(i));
                                long timeNow = (new Date()).getTime();
                                MDConstants.apiPermissSetTime.put((String) permissList.get(i), timeNow + "");
                            }
                        }
                        String objToString = MDGsonUtil.getInstance().toJson(MDConstants.apiPermissSet);
                        sp = new MDSharedPreference(mContext);
                        sp.saveData(mContext, "apiPermiss", objToString);
                        result = new JSONObject();
                        result.put("status", true);
                        excuteCallback(callbackId, result.toString(), null);
                        break;
                    case 1:
                        //查询
                        JSONArray jsonArray = new JSONArray();
                        result = new JSONObject();
                        if (MDConstants.apiPermissSet != null && MDConstants.apiPermissSet.size()>0) {
                            for (String name : MDConstants.apiPermissSet) {
                                jsonArray.put(name);
                            }
                        }
                        result.put("status", true);
                        result.put("permissList", jsonArray);
                        excuteCallback(callbackId, result.toString(), null);
                        break;
                    case 2:
                        //删除

                        for (int i = 0; i < permissList.length(); i++) {
                            if (permissList.get(i) instanceof String) {
                                if (MDConstants.apiPermissSet.contains((String) permissList.get(i))) {
                                    MDConstants.apiPermissSet.remove((String) permissList.get(i));
                                    MDConstants.apiPermissSetTime.remove(permissList.get(i));
                                }
                            }
                        }
                        String objToString1 = MDGsonUtil.getInstance().toJson(MDConstants.apiPermissSet);
                        sp = new MDSharedPreference(mContext);
                        sp.saveData(mContext, "apiPermiss", objToString1);
                        result = new JSONObject();
                        result.put("status", true);
                        excuteCallback(callbackId, result.toString(), null);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }

    public void setStatusBar(String c, String callbackId) {
        if (MDTextUtil.isEmpty(c)) {
            MDModlueUtil.log("setStatusBarColor参数为空！！！");
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(c);
            String statusBarColor = jsonObject.optString("statusBarColor", "#f0f0f0");
            boolean statusBarDarkFont = jsonObject.optBoolean("statusBarDarkFont", true);
            ImmersionUtils.ins().setStatusBar(mdWebview.getWindow(), statusBarColor, statusBarDarkFont);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setBrightness(String c, String callbackId) {
        Map<String, Float> result = new ArrayMap<>();
        int brightness = MDBrightnessUtil.getScreenBrightness(mContext);
        result.put("value", ((float) brightness) / 255);
        try {
            JSONObject jsonObject = new JSONObject(c);
            float value = (float) jsonObject.optDouble("value");
            MDBrightnessUtil.setScreenBrightness((Activity) mContext, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        excuteCallback(callbackId, MDJsonUtil.toJson(result), null);
    }

    public void showProgress(String c, String callbackId) {
        try {
            JSONObject jsonObject = new JSONObject(c);
            String text = jsonObject.optString("content", "加载中...");
            boolean modal = jsonObject.optBoolean("modal", true);
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = PromptBuilder.create(mContext);
                progressDialog.setCanceledOnTouchOutside(!modal);
                progressDialog.setMessage(text);
                progressDialog.setCancelable(!modal);
                if (((Activity) mContext).isFinishing()) {
                    return;
                }
                progressDialog.show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sms(String c, String callbackId) {
        SmsParam smsParam = null;
        if (!MDTextUtil.isEmpty(c)) {
            smsParam = MDGsonUtil.getInstance().fromJson(c, SmsParam.class);
        }
        boolean shouldGetFeedback = smsParam.silent;
        if (shouldGetFeedback) {//直接发信息
            PermissionUtils.requestPermissions(mContext, 1, new String[]{Manifest.permission.SEND_SMS}, new SmsPermissionListener(mdWebview, callbackId, smsParam),
                    null);
        } else {//唤起系统短信
            Uri uri = Uri.parse("smsto:" + smsParam.numbers.get(0));//第一个参数号码
            Intent it = new Intent(Intent.ACTION_SENDTO, uri);
            it.putExtra("sms_body", smsParam.text);//第二个参数短信内容
            mContext.startActivity(it);
        }
    }

    public void toast(String c, String callbackId) {
        UIToastParam uiToastParam = null;
        if (!MDTextUtil.isEmpty(c)) {
            try {
                uiToastParam = MDGsonUtil.getInstance().fromJson(c, UIToastParam.class);
            } catch (Exception e) {
                MDModlueUtil.log("参数异常！");
                uiToastParam = null;
            }
        }
        ToastUtils.show(uiToastParam);
    }

    public void setWebviewJSStatus(String c, String callbackId) {
        if (MDTextUtil.isEmpty(c)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(c);
            boolean isContinusRunJS = jsonObject.optBoolean("isContinusRunJS", false);
            MDConstants.ISCONTINUERUNJS = isContinusRunJS;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String setmPrefs(String mString, String callbackId) {
        String result = null;
        if (MDTextUtil.isEmpty(mString)) {
            return "";
        }
        try {
            JSONObject jsonObject = new JSONObject(mString);
            int keyType = jsonObject.optInt("keyType");
            String key = jsonObject.optString("key");
            JSONObject valueJson = jsonObject.optJSONObject("value");
            if (valueJson != null) {
                result = valueJson.toString();
            } else {
                result = jsonObject.optString("value");
            }
            CacheManager.getInstance(mContext).putScoped(mContext, key, result, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 按方法名返回其线程模型
     *
     * @param methodName 注解方法名
     */
    @Override
    public int threadModel(String methodName) {
        return JSBridgeDispatcher.getArity(methodName);
    }

    /**
     * 重置屏幕方向
     */
    public void setScreenOrientation(String c, String callbackId) {
        MDConstants.ORIENTATION = true;
        String key = mdWebview.getName();
        if (MDTextUtil.isEmpty(c)) {
            MDModlueUtil.log("屏幕方向不能为空！");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(c);
            String mOrientation = jsonObject.optString("orientation");

            if (!(mContext instanceof OrientationSubmit)) {
                return;
            }
            OrientationSubmit jsonStatusSubmit = (OrientationSubmit) mContext;
            switch (mOrientation) {
                case "portrait":
                    //竖屏
                    MDConstants.orientationMap.put(key, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    jsonStatusSubmit.submit(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case "landscapeLeft":
                    MDConstants.orientationMap.put(key, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    jsonStatusSubmit.submit(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    //横屏左
                    break;
                case "portraitUpsideDown":
                    //竖屏翻转180度
                    MDConstants.orientationMap.put(key, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    jsonStatusSubmit.submit(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case "landscapeRight":
                    //横屏右
                    MDConstants.orientationMap.put(key, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    jsonStatusSubmit.submit(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                case "unknown":
                    //由物理感应器决定显示
                    MDConstants.orientationMap.put(key, ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    jsonStatusSubmit.submit(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    break;
                case "landscape":
                    //横屏
                    MDConstants.orientationMap.put(key, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    jsonStatusSubmit.submit(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


}
