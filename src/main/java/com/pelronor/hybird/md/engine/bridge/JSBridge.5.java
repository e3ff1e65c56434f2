package com.pelronor.hybird.md.engine.bridge;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.webkit.CookieManager;
import android.widget.DatePicker;
import android.widget.TimePicker;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.pelronor.CacheManager;
import com.pelronor.PermissionHelper;
import com.pelronor.PromptBuilder;
import com.pelronor.RequestPermissionDialog;
import com.pelronor.LogUtil;
import com.pelronor.RestartUtil;
import com.pelronor.SharedPrefsHelper;
import com.pelronor.WinCloseListener;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.db.SqliteDBControl;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.ExecuteSqlReq;
import com.pelronor.hybird.md.engine.entity.ExecuteSqlRes;
import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.entity.UIDatePickerParam;
import com.pelronor.hybird.md.engine.entity.UIPromptParam;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.ui.mob.MobActivity;
import com.pelronor.hybird.md.engine.util.MDBuildConfigUtil;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDImageUtil;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.window.MDWindow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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
    public IPermission permissionCallback;
    public String imagePath;
    public Uri imageUri;
    public int mode = 0;
    public String deviceId;
    public AtomicReference<String> cachedDeviceId = new AtomicReference<>();
    public SqliteDBControl dbControl;


    public void openPicker(String options, final String callbackId) {
        UIDatePickerParam datePickerParam;
        if (!MDTextUtil.isEmpty(options)) {
            datePickerParam = MDGsonUtil.getInstance().fromJson(options, UIDatePickerParam.class);
        } else {
            datePickerParam = null;
        }
        final Map<String, Integer> dateMap = new HashMap<>();
        PromptBuilder.showDateTimePicker(datePickerParam, mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                monthOfYear = monthOfYear + 1;
                dateMap.put("year", year);
                dateMap.put("month", monthOfYear);
                dateMap.put("day", dayOfMonth);
                dateMap.put("hour", null);
                dateMap.put("minute", null);
                CallbackInfo callbackInfo = new CallbackInfo();
                callbackInfo.callbackId = callbackId;
                callbackInfo.data = MDGsonUtil.getInstance().toJson(dateMap);
                mdWebview.excuteCallback(callbackInfo);
            }
        }, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                dateMap.put("year", null);
                dateMap.put("month", null);
                dateMap.put("day", null);
                dateMap.put("hour", hourOfDay);
                dateMap.put("minute", minute);
                CallbackInfo callbackInfo = new CallbackInfo();
                callbackInfo.callbackId = callbackId;
                callbackInfo.data = MDGsonUtil.getInstance().toJson(dateMap);
                mdWebview.excuteCallback(callbackInfo);
            }
        }, new PromptBuilder.DateTimeSetListener() {
            @Override
            public void onDateTimeSet(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {
                monthOfYear = monthOfYear + 1;
                dateMap.put("year", year);
                dateMap.put("month", monthOfYear);
                dateMap.put("day", dayOfMonth);
                dateMap.put("hour", hourOfDay);
                dateMap.put("minute", minute);
                CallbackInfo callbackInfo = new CallbackInfo();
                callbackInfo.callbackId = callbackId;
                callbackInfo.data = MDGsonUtil.getInstance().toJson(dateMap);
                mdWebview.excuteCallback(callbackInfo);
            }
        });
    }




    public void openVideo(String json, String callbackid) {
        String path = resolveFilePath(callbackid, json);
        if (path == null) {
            excuteCallback(callbackid, null, "文件不存在 ");
            return;
        }
        openVideo2(path);
    }

    public void openWin(String args, final String callbackid) {
        if (MDConstants.ORIENTATION) {
            if (mContext instanceof OrientationSubmit) {
                ((OrientationSubmit) mContext).submit(MDConstants.orientationMap.get("appOrientation"));
            } else {
                return;
            }
        }
        LogUtil.log("", 1, "curent-----thread----:" + Thread.currentThread().getName(), 0);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final WindowParam windowParam = MDGsonUtil.getInstance().fromJson(args.toString(), WindowParam.class);
        if (MDTextUtil.isEmpty(windowParam.name) || MDTextUtil.isEmpty(windowParam.url)) {
            LogUtil.log("", 2, "name或者url为空", 0);
            return;
        }
        if (windowParam.name.equals("root")) {
            LogUtil.log("", 2, "window名字不能为root", 0);
            return;
        } else {
            MDConstants.orientationMap.put(windowParam.name, MDConstants.orientationMap.get("appOrientation"));
        }


        if (null != windowParam.pageParam) {
            windowParam.mdpageParams = windowParam.pageParam.toString();
        }

        windowParam.realUrl = MDWebPathUtil.getUrlNativePath(mContext, windowParam.url, mdWebview.getUrl());


        if (jsonObject != null && jsonObject.has("bounces")) {
            windowParam.windowBounces = windowParam.bounces;
        }

        addWinCloseListener(new WinCloseListener() {
            @Override
            public void onResult(String winName, String data) {
                if (winName.equals(windowParam.name)) {
                    handleCallback(buildResultJson(0, "上级页面返回参数", data), callbackid);
                }
            }
        });
        mdWebview.getWindow_2().openWindow(windowParam);
    }


    public void permissionAlert(String args, String callback) {
        UIAlertParam uiAlertParam;
        if (!MDTextUtil.isEmpty(args)) {
            uiAlertParam = MDGsonUtil.getInstance().fromJson(args, UIAlertParam.class);
        } else {
            uiAlertParam = null;
        }

        Activity topActivity = MDApplication.getStack().getTopActivity();
        if (topActivity != null && !topActivity.isFinishing()) {
            topActivity.isDestroyed();
        }
        MDApplication.getInstance();
        topActivity = MDApplication.getStack().getTopActivity();
        final RequestPermissionDialog dialog = new RequestPermissionDialog(topActivity);
        String strButton;
        List<String> list = uiAlertParam.buttons;
        if (list != null && list.size() == 1) {
            strButton = uiAlertParam.buttons.get(0);
        } else {
            strButton = "确定";
        }
        String message = null;
        if (MDTextUtil.isEmpty(uiAlertParam.msg)) {
            Object o = MDBuildConfigUtil.getBuildConfigValue(mContext, "PRIVACY_CONTENT");
            message = (String) o;
            if (MDTextUtil.isEmpty(message)) {
                return;
            }
            byte[] decodedBytes = Base64.decode(message.getBytes(), Base64.DEFAULT);
            message = new String(decodedBytes);
        } else {
            byte[] decodedBytes = Base64.decode(uiAlertParam.msg.getBytes(), Base64.DEFAULT);
            message = new String(decodedBytes);
        }

        boolean isHighLightPosButton;
        Object obj = MDBuildConfigUtil.getBuildConfigValue(mContext, "isHighLightPos");
        if (obj != null) {
            isHighLightPosButton = (boolean) obj;
        } else {
            isHighLightPosButton = true;
        }

        dialog.setTitleText(uiAlertParam.title).setButtonsHidden(true).setDismissible(uiAlertParam.cancelAble).setColoredButtons(isHighLightPosButton).setEnsureText(strButton).setHtmlContent(message).setListener(new RequestPermissionDialog.ButtonClickListener() {
            @Override
            public void onPositiveClick() {
                dialog.dismiss();
            }

            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onEnsureClick() {

            }
        }).show();
    }


    public void prompt(String params, final String callback) {
        final StringBuffer inputBuffer = new StringBuffer();
        UIPromptParam uiPromptParam;
        if (!MDTextUtil.isEmpty(params)) {
            uiPromptParam = MDGsonUtil.getInstance().fromJson(params, UIPromptParam.class);
        } else {
            uiPromptParam = null;
        }
        Activity topActivity = MDApplication.getStack().getTopActivity();
        if (topActivity != null && !topActivity.isFinishing()) {
            topActivity.isDestroyed();
        }

        MDWindow window = mdWebview.getWindow_2();
        MDApplication.getInstance();
        window.prompt(uiPromptParam, MDApplication.getStack().getTopActivity(), new PromptBuilder.PromptListener() {
            @Override
            public void onButtonClick(int index) {
                CallbackInfo info = new CallbackInfo();
                info.callbackId = callback;
                Map<String, Object> map = new HashMap<>();
                map.put("buttonIndex", index);
                map.put("text", inputBuffer.toString());
                info.data = MDGsonUtil.getInstance().toJson(map);
                mdWebview.excuteCallback(info);
            }
        }, new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                inputBuffer.delete(0, inputBuffer.length());
                inputBuffer.append(s.toString());
            }
        });

    }


    public void rebootApp(String params, String callback) {
        if (mContext instanceof MobActivity) {
            return;
        }
        RestartUtil.restartApp(mContext);
    }


    public void removeAllCookie(String params, String callback) {
        CookieManager.getInstance().removeSessionCookies(null);
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }


    public void removeEventListener(String params, String callback) {
        if (MDTextUtil.isEmpty(params)) {
            return;
        }
        HashMap<String, String> map = MDGsonUtil.jsonToMap(params);
        String eventName = map.get("name");
        if (MDTextUtil.isEmpty(eventName)) {
            return;
        }
        mdWebview.removeEvent(eventName);
    }

    public void removeLaunchView(String options, String callback) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
        Intent intent = new Intent("com.pelronor.manualclose");
        lbm.sendBroadcast(intent);

    }

    public void removePrefs(String key, String callback) {
        if (MDTextUtil.isEmpty(key)) {
            SharedPrefsHelper.getInstance(mContext).clear(mContext);
            return;
        }
        HashMap<String, String> map = MDJsonUtil.jsonToMap(key);
        if (map.size() == 0) {
            SharedPrefsHelper.getInstance(mContext).clear(mContext);
            return;
        }
        SharedPrefsHelper.getInstance(mContext).remove(mContext, map.get("key"));
    }

    public void removemPrefs(String key, String callback) {
        if (MDTextUtil.isEmpty(key)) {
            CacheManager.getInstance(mContext).clearScope(mContext, true);
            return;
        }
        HashMap<String, String> map = MDJsonUtil.jsonToMap(key);
        if (map.size() == 0) {
            CacheManager.getInstance(mContext).clearScope(mContext, true);
            return;
        }
        CacheManager.getInstance(mContext).removeScoped(mContext, map.get("key"), true);
    }


    public void requestGrantAndroidData(String params, String callback) {
        JSONObject jsonObject = new JSONObject();
        if (hasExternalStorageAccess(mContext)) {
            try {
                jsonObject.put("code", 0);
                excuteCallback(callback, jsonObject.toString(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            imagePath = callback;
            Uri initialUri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AAndroid%2Fdata");
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

            startActivityForResult(intent, 1006);
        }

    }

    public void requireApiPermiss(String json, final String callbackid) {
        if (MDTextUtil.isEmpty(json)) {
            MDModlueUtil.log("检测权限不能为空");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            String[] reqPermiss;
            JSONArray typeArray = jsonObject.optJSONArray("type");
            if (null == typeArray || typeArray.length() == 0) {
                JSONArray permissList = jsonObject.optJSONArray("permissList");
                reqPermiss = new String[permissList.length()];
                for (int index = 0; index < permissList.length(); index++) {
                    if (permissList.get(index) instanceof String) {
                        reqPermiss[index] = (String) permissList.get(index);
                    }
                }
            } else {
                List<String> perList = new ArrayList<>();
                for (int index = 0; index < typeArray.length(); index++) {
                    String[] typePerList = PermissionHelper.getInstance().getPermissionsForType(typeArray.getString(index), mContext);
                    if (null == typePerList) {
                        JSONObject jsonObjectHint = new JSONObject();
                        try {
                            jsonObjectHint.put("status", false);
                            jsonObjectHint.put("msg", "当前打包项目版本过低，请联系Acme开发人员升级项目版本");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        excuteCallback(callbackid, jsonObjectHint.toString(), null);
                        return;
                    }
                    perList.addAll(new ArrayList<String>(Arrays.asList(typePerList)));
                }
                reqPermiss = perList.toArray(new String[0]);
            }
            setPermiss(true, false, reqPermiss, new PermissionUtils.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("status", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    excuteCallback(callbackid, jsonObject.toString(), null);
                }

                @Override
                public void onPermissionDenied(String[] deniedPermissions) {
                    JSONObject jsonObject = new JSONObject();
                    JSONArray jsonArray = new JSONArray();
                    try {
                        for (int index = 0; index < deniedPermissions.length; index++) {
                            jsonArray.put(deniedPermissions[index]);
                        }
                        jsonObject.put("status", false);
                        jsonObject.put("permissList", jsonArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    excuteCallback(callbackid, jsonObject.toString(), null);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void resetDeviceIdAsync(String params, final String callBack) {
        final JSONObject jsonObject = new JSONObject();
        deviceId = "";
        SharedPrefsHelper.getInstance(mContext).remove(mContext, "spDeviceId");
        if (!TextUtils.isEmpty(deviceId)) {
            try {
                jsonObject.put("code", 0);
                jsonObject.put("deviceId", deviceId);
                excuteCallback(callBack, jsonObject.toString(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            final String savedId = SharedPrefsHelper.getInstance(mContext).get(mContext, "spDeviceId");
            setPermiss(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionUtils.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    String packageName = mContext.getPackageName();
                    String encodedData = new String(Base64.encode(packageName.getBytes(), Base64.NO_PADDING));
                    encodedData=encodedData.replaceAll("\n","");
                    String deviceidPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "." + encodedData;
                    File fileDirectory = new File(deviceidPath);
                    if (!fileDirectory.exists()) {
                        fileDirectory.mkdirs();
                    }
                    String deviceIdPath = deviceidPath + File.separator + "temp";
                    File file = new File(deviceIdPath);
                    try {
                        file.delete();
                        if (!file.getParentFile().exists()) {
                            file.getParentFile().mkdirs();
                        }
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (TextUtils.isEmpty(savedId)) {
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        try {
                            FileInputStream fis = new FileInputStream(file);
                            while ((bytesRead = fis.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        String encryDeviceId = outputStream.toString();
                        if (TextUtils.isEmpty(encryDeviceId)) {
                            String temp = buildDeviceFingerprint();
                            deviceId = temp;
                            SharedPrefsHelper.getInstance(mContext).put(mContext, "spDeviceId", temp);
                            decryptToFile(temp, file);

                        } else {
                            byte[] bytes = decryptAes(encryDeviceId);
                            if (bytes != null) {
                                String temp = new String(bytes);
                                deviceId = temp;
                                SharedPrefsHelper.getInstance(mContext).put(mContext, "spDeviceId", temp);
                            } else {
                                String temp = buildDeviceFingerprint();
                                deviceId = temp;
                                SharedPrefsHelper.getInstance(mContext).put(mContext, "spDeviceId", temp);
                                decryptToFile(temp, file);
                            }
                        }
                    } else {
                        deviceId = savedId;
                        decryptToFile(deviceId, file);
                    }
                    try {
                        jsonObject.put("code", 0);
                        jsonObject.put("deviceId", deviceId);
                        excuteCallback(callBack, jsonObject.toString(), null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPermissionDenied(String[] deniedPermissions) {
                    if (TextUtils.isEmpty(savedId)) {
                        String temp = buildDeviceFingerprint();
                        deviceId = temp;
                        SharedPrefsHelper.getInstance(mContext).put(mContext, "spDeviceId", temp);
                    } else {
                        deviceId = savedId;
                    }
                    try {
                        jsonObject.put("code", 0);
                        jsonObject.put("deviceId", deviceId);
                        excuteCallback(callBack, jsonObject.toString(), null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            });
        }

    }


    public void saveMediaToAlbum(String path, final String callbackId) {
        requestStorageOrMediaPermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                String imagepath = resolveFilePath(callbackId, path);
                if (imagepath == null) {
                    return;
                }
                File imageFile = new File(imagepath);
                MDImageUtil.saveImageToAlbum(imageFile, mContext);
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

    public void savePictureToAlbum(String args, final String callBackId) {
        try {
            JSONObject jsonObject = new JSONObject(args);
            String base64String = jsonObject.optString("base64");
            int quality = jsonObject.optInt("quality");
            String format = jsonObject.optString("format");
            String path = jsonObject.optString("path");
            final String realPath = MDModlueUtil.getRealFilePath(path, mContext);

            if (!TextUtils.isEmpty(base64String)) {
                setPermiss(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        new SavePicturePermissionListener(this, base64String, realPath, format, callBackId, quality));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void saveSplash(String path, String callback) {
        requestStorageOrMediaPermission(new SplashDownloadPermissionCallback(this, path, callback));
    }

    public String selectSql(String params, String callBack) {
        ExecuteSqlReq executeSqlReq = MDJsonUtil.fromJson(params, ExecuteSqlReq.class);
        ExecuteSqlRes executeSqlRes = new ExecuteSqlRes();
        try {
            List<Map<String, Object>> list = dbControl.queryList(executeSqlReq.getName(), executeSqlReq.getPath(), executeSqlReq.getSql(), this.mContext.getApplicationContext());
            executeSqlRes.setStatus(true);
            executeSqlRes.setData(MDJsonUtil.toJson(list));
        } catch (Exception ex) {
            executeSqlRes.setStatus(false);
            executeSqlRes.setMsg(ex.getMessage());
            ex.printStackTrace();
        }
        if (TextUtils.isEmpty(callBack)) {
            return executeSqlRes.toString();
        }
        excuteCallback(callBack, executeSqlRes.toString(), null);
        return null;
    }


    @Override
    public void sendEvent(String data, String callback) {
        if (MDTextUtil.isEmpty(data)) {
            return;
        }
        HashMap<String, String> map = MDGsonUtil.jsonToMap(data);
        String eventName = map.get("name");
        if (MDTextUtil.isEmpty(eventName)) {
            return;
        }
        if (MDConstants.SYSTEMEVENTES.contains(eventName)) {
            return;
        }
        String extra = map.get("extra");
        if (null != mdWebview) {
            if (mdWebview.getWindow_2() != null) {
                mdWebview.getWindow_2().dispatchEvnets(eventName, extra);
            } else {
                for (MDWebview webview : MDConstants.webviewList) {
                    webview.dispatchEvent(eventName, extra, mdWebview);
                }
            }
        }
    }




}
