package com.pelronor.hybird.md.engine.bridge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import com.github.gzuliyujiang.oaid.DeviceID;
import com.pelronor.SharedPrefsHelper;
import com.pelronor.RequestParam;
import com.pelronor.hybird.md.engine.db.SqliteDBControl;
import com.pelronor.hybird.md.engine.entity.AddressComponent;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.ExecuteSqlReq;
import com.pelronor.hybird.md.engine.entity.ExecuteSqlRes;
import com.pelronor.hybird.md.engine.entity.GetPrefsReq;
import com.pelronor.hybird.md.engine.entity.MDMedia;
import com.pelronor.hybird.md.engine.entity.UIActionSheetParam;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDImageUtil;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDSharedPreference;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.HttpClientHelper;
import com.pelronor.PreferenceStore;
import com.pelronor.LogUtil;
import com.pelronor.HttpCallback;
import com.pelronor.CallbackHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * js与原生交互桥
 */
public class JSBridge extends MDModule implements INativieMethod {

    public int mode = 0;
    public SqliteDBControl dbControl;
    public String pendingCallbackId;
    public LocationManager locationManager;
    public String deviceId;

    public CallbackHelper callbackHelper;
    public MDMedia media;
    public Uri imageUri;
    public String callbackId;
    public IPermission permissionCallback;
    public ProgressDialog progressDialog;
    public UIActionSheetParam actionSheetParam = null;

    /**
     * 执行SQL操作，调用SqliteDBControl来操作数据库，并返回操作结果
     *
     * @param data       操作参数
     * @param callbackId 回调接口
     * @return 操作结果
     */
    public String executeSql(String data, String callbackId) {
        ExecuteSqlReq req = MDJsonUtil.fromJson(data, ExecuteSqlReq.class);
        String msg;
        ExecuteSqlRes res = new ExecuteSqlRes();
        try {
            res.setStatus(dbControl.execSql(req.getName(), req.getPath(),
                    req.getSql(), mContext.getApplicationContext()));
        } catch (Exception e) {
            res.setStatus(false);
            res.setMsg(e.getMessage());
            e.printStackTrace();

        }
        msg = res.toString();
        if (TextUtils.isEmpty(callbackId)) {
            return msg;
        } else {
            excuteCallback(callbackId, msg, null);
            return null;
        }
    }

    /**
     * 根据设备的系统显示 ID (display ID) 计算摘要
     *
     * @return 摘要值
     * @throws NoSuchAlgorithmException 如果摘要算法不可用，抛出此异常
     */
    public byte[] getDisplayDigest() throws NoSuchAlgorithmException {
        return hashSha256Prefix(Build.DISPLAY);
    }

    /**
     * 跳转到app设置页面
     */
    public void forwardToSettings(String data, String callbackId) {
        // 创建一个意图（Intent），用于打开应用程序的详细设置页面
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
        intent.setData(uri);
        // 使用Context对象启动一个新的活动，以展示设置
        mContext.startActivity(intent);
        handleCallback(buildResultJson(0, "\u8df3\u8f6c\u6210\u529f", ""), callbackId);
    }

    public final JSONObject getRandomLocation() {
        try {
            String myArray = null;
            if (MDTextUtil.isEmpty(myArray)) {
                return null;
            }
            JSONArray jsonArray = new JSONArray(myArray);
            int size = jsonArray.length() - 1;
            if (size > 0) {
                Random random = new Random();
                // 从JSON数组中生成一个随机的索引
                int randomIndex = random.nextInt(size);
                // 获取该索引对应的JSON对象
                JSONObject randomJsonObject = jsonArray.getJSONObject(randomIndex);
                double longitude = randomJsonObject.getDouble("lon");
                // 从JSON数组中生成一个随机的索引
                randomIndex = random.nextInt(size);
                // 获取该索引对应的JSON对象
                randomJsonObject = jsonArray.getJSONObject(randomIndex);
                double latitude = randomJsonObject.getDouble("lat");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("lon", longitude);
                jsonObject.put("lat", latitude);
                return jsonObject;
            } else {
                System.out.println("The JSON array is empty.");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 根据经纬度获取位置
     *
     * @param data       json格式数据，参数：latitude-纬度，longitude-经度
     * @param callbackId 回调接口
     */
    public void getAddress(String data, String callbackId) {
        // 获取权限
        setPermiss(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                String url = "";
                // 实例化一个RequestParam对象，用于存放请求参数
                RequestParam mRequestParam = new RequestParam();
                try {
                    // 从传入的data中提取纬度和经度信息
                    JSONObject jsonObject = new JSONObject(data);
                    url = "http://api.map.baidu.com/geocoder/v2/";
                    mRequestParam.addParam("location", jsonObject.optDouble("latitude") + "," + jsonObject.optDouble("longitude"));
                    mRequestParam.addParam("ak", "YOUR_BAIDU_MAP_AK");
                    mRequestParam.addParam("output", "json");
                    mRequestParam.addParam("pois", "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // 创建一个HttpCallback对象，用于处理请求的回调
                HttpCallback callback = new HttpCallback() {
                    @Override
                    public void onSuccess(Map<String, Object> map, String body) {
                        // 解析返回的JSON数据
                        try {
                            JSONObject data = new JSONObject(body);
                            Map m = new HashMap();
                            m.put("address", data.getJSONObject("result").getString("formatted_address"));
                            AddressComponent addressComponent = new AddressComponent();
                            JSONObject result = data.getJSONObject("result").getJSONObject("addressComponent");
                            addressComponent.country = result.getString("country");
                            addressComponent.province = result.getString("province");
                            addressComponent.city = result.getString("city");
                            addressComponent.district = result.getString("district");
                            addressComponent.street = result.getString("street") + result.getString("street_number");
                            m.put("component", addressComponent);
                            CallbackInfo info = new CallbackInfo();
                            info.callbackId = callbackId;
                            info.data = MDGsonUtil.getInstance().toJson(m);
                            mdWebview.excuteCallback(info);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        Map map = new HashMap();
                        map.put("msg", msg);
                        CallbackInfo info = new CallbackInfo();
                        info.callbackId = callbackId;
                        info.error = MDJsonUtil.toJson(map);
                        excuteCallback(info);
                    }

                    @Override
                    public void onProgress(long current, long total) {
                    }
                };
                // 使用HttpClientHelper的实例来发送请求
                HttpClientHelper.getInstance().postForm(false, url, mRequestParam.getHeaders(), mRequestParam.getParams(), mRequestParam.getFileParams(), null, mRequestParam.getBodyContent(), url, 6000L, false, false, callback);
            }

            @Override
            public void onPermissionDenied(String[] deniedPermissions) {
            }
        });
    }

    /**
     * 获取APN信息
     *
     * @param data
     * @param callbackId 回调接口
     */
    public void getApn(String data, String callbackId) {
        ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService("connectivity");
        NetworkInfo netInfo = connMgr.getActiveNetworkInfo(); // 获取活动网络
        String ssid = netInfo != null ? netInfo.getExtraInfo() : null;
        String msg = buildResultJson(0, "\u83b7\u53d6\u6210\u529f", ssid);
        handleCallback(msg, callbackId);
    }

    /**
     *  获取app图标，图片保存在app的sd卡目录下面，名称为：appIcon.png
     *
     * @param data
     * @param callbackId 回调接口
     */
    public void getAppIcon(final String data, final String callbackId) {
        String savePath = MDFileUtil.getAppSdcardPath() + File.separator + "appIcon.png";
        File file = new File(savePath);
        ApplicationInfo info;
        try {
            info = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), 0);
            Drawable drawable = info.loadIcon(mContext.getPackageManager());
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            MDImageUtil.saveCompressBitmap(bitmap, file, 80);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("url", savePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        excuteCallback(callbackId, jsonObject.toString(), null);
    }

    /**
     * 根据UUID生成设备id
     *
     * @param data
     * @param callbackId 回调接口
     */
    public String getDeviceByUUId(String data, String callbackId) {
        JSONObject jsonObject = new JSONObject();
        MDSharedPreference sharedPre = new MDSharedPreference(mContext);
        String strUniqueID = sharedPre.getData(mContext, "deviceUuid");
        if (TextUtils.isEmpty(strUniqueID)) {
            strUniqueID = UUID.randomUUID().toString().replace("-", "");
            sharedPre.saveData(mContext, "deviceUuid", strUniqueID);
        }
        return strUniqueID;
    }

    public AtomicReference<String> cachedDeviceId = new AtomicReference<>();

    /**
     * 通过oaid方式获取设备id
     *
     * @param data
     * @param callbackId 回调接口
     */
    public String getDeviceId(String data, String callbackId) {
        if (!TextUtils.isEmpty(cachedDeviceId.get())) {
            return cachedDeviceId.get();
        }
        if (!DeviceID.supportedOAID(mContext)) {
            MDModlueUtil.log("\u4e0d\u652f\u6301OAID\uff0c\u987b\u81ea\u884c\u751f\u6210GUID");
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService("phone");
            if (mContext instanceof Activity)
                setPermiss(new String[]{"android.permission.READ_PHONE_STATE"}, new PermissionUtils.OnPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        String androidID = DeviceID.getUniqueID(mContext);
                        if (!TextUtils.isEmpty(androidID)) {
                            cachedDeviceId.set(androidID);
                            handleCallback(buildResultJson(0, "\u83b7\u53d6getDeviceId", androidID), callbackId);
                            return;
                        }
                        androidID = DeviceID.getAndroidID(mContext);
                        if (!MDTextUtil.isEmpty(androidID)) {
                            cachedDeviceId.set(androidID);
                            handleCallback(buildResultJson(0, "\u83b7\u53d6androidID", androidID), callbackId);
                        } else {
                            String getGUID = DeviceID.getGUID(mContext);
                            if (!MDTextUtil.isEmpty(getGUID)) {
                                cachedDeviceId.set(getGUID);
                                handleCallback(buildResultJson(0, "\u83b7\u53d6GUID", getGUID), callbackId);
                            } else {
                                handleCallback(buildResultJson(-2, "\u8bbe\u5907\u552f\u4e00\u7801\u83b7\u53d6\u5931\u8d25", ""), callbackId);
                            }
                        }
                    }

                    @Override
                    public void onPermissionDenied(String[] deniedPermissions) {
                        showPermissionDialog("\u7535\u8bdd\u6743\u9650", "");
                    }
                });
        } else {
            cachedDeviceId.set(DeviceID.getClientIdMD5());
        }
        return cachedDeviceId.get();
    }


    public void getDeviceIdAsync(String data, String callbackId) {
        JSONObject jsonObject = new JSONObject();
        if (TextUtils.isEmpty(deviceId)) {
            SharedPrefsHelper instance = SharedPrefsHelper.getInstance(this.mContext);
            String dId = instance.getString(mContext, "spDeviceId");
            setPermiss(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionUtils.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    String packageName = mContext.getPackageName();
                    byte[] b = Base64.encode(packageName.getBytes(), Base64.NO_PADDING);
                    packageName = new String(b).replaceAll("\n", "");
                    String hiddenDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "." + packageName;
                    File hiddenDir = new File(hiddenDirPath);
                    if (!hiddenDir.exists()) {
                        hiddenDir.mkdirs();
                    }
                    String tempFilePath = hiddenDirPath + File.separator + "temp";

                    File tempFile = new File(tempFilePath);
                    if (!tempFile.exists()) {
                        if (!tempFile.getParentFile().exists()) {
                            tempFile.getParentFile().mkdirs();
                        }
                        try {
                            tempFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (TextUtils.isEmpty(dId)) {
                        // 读取临时文件中保存的设备id
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int length;
                        try {
                            FileInputStream fileInputStream = new FileInputStream(tempFile);
                            while ((length = fileInputStream.read(buffer)) != -1) {
                                byteArrayOutputStream.write(buffer, 0, length);
                            }
                            fileInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        String internalFileContent = byteArrayOutputStream.toString();
                        if (!TextUtils.isEmpty(internalFileContent)) {
                            byte[] bytes = decryptAes(internalFileContent);
                            if (bytes != null) {
                                deviceId = new String(bytes);
                                SharedPrefsHelper helper = SharedPrefsHelper.getInstance(mContext);
                                helper.putString(mContext, "spDeviceId", deviceId);
                            } else {
                                deviceId = buildDeviceFingerprint();
                                SharedPrefsHelper helper = SharedPrefsHelper.getInstance(mContext);
                                helper.putString(mContext, "spDeviceId", deviceId);
                                decryptToFile(deviceId, tempFile);
                            }
                        } else {
                            deviceId = buildDeviceFingerprint();
                            SharedPrefsHelper helper = SharedPrefsHelper.getInstance(mContext);
                            helper.putString(mContext, "spDeviceId", deviceId);
                            decryptToFile(deviceId, tempFile);
                        }
                    } else {
                        deviceId = dId;
                        decryptToFile(deviceId, tempFile);
                    }
                    try {
                        jsonObject.put("code", 0);
                        jsonObject.put("deviceId", deviceId);
                        excuteCallback(callbackId, jsonObject.toString(), null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPermissionDenied(String[] deniedPermissions) {
                    if (TextUtils.isEmpty(dId)) {
                        deviceId = buildDeviceFingerprint();
                        SharedPrefsHelper helper = SharedPrefsHelper.getInstance(mContext);
                        helper.putString(mContext, "spDeviceId", deviceId);
                    } else {
                        deviceId = dId;
                    }
                    try {
                        jsonObject.put("code", 0);
                        jsonObject.put("deviceId", deviceId);
                        excuteCallback(callbackId, jsonObject.toString(), null);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            try {
                jsonObject.put("code", 0);
                jsonObject.put("deviceId", deviceId);
                excuteCallback(callbackId, jsonObject.toString(), null);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取设备信息
     *
     * @param data
     * @param callbackId 回调接口
     */
    public void getDeviceInfo(String data, String callbackId) {
        String displayName = Build.VERSION.INCREMENTAL;
        String version = Build.VERSION.RELEASE;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("versionDisplay", displayName);
            jsonObject.put("versionRelease", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取事件集合
     *
     * @param data       参数（json格式）
     *                   {
     *                   "name":"",     //事件名称
     *                   "frameName":"" //框架名称
     *                   }
     * @param callbackId 回调接口
     */
    public String getEventList(String data, String callbackId) {
        HashMap<String, String> obj = MDGsonUtil.jsonToMap(data);
        String msg;
        String name = obj.get("name");
        if (MDTextUtil.isEmpty(name)) {
            // 未指定事件名时获取全部事件
            msg = mdWebview.getEventListeners();
        } else {
            String frameName = obj.get("frameName");
            // 根据事件名字获取指定的事件
            msg = mdWebview.getWindow().getEventsLisener(name, frameName);
        }
        if (TextUtils.isEmpty(callbackId)) {
            return msg;
        } else {
            excuteCallback(callbackId, msg, null);
            return null;
        }
    }

    /**
     * 获取焦点
     *
     * @param data
     * @param callbackId 回调接口
     */
    public void getFocus(String data, String callbackId) {
        JSONObject jsonObject = new JSONObject();
        boolean isFocus = mdWebview.requestFocus();
        try {
            jsonObject.put("code", isFocus ? 0 : -1);
            excuteCallback(callbackId, jsonObject.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取最后一次的位置
     *
     * @param data
     * @param callbackId 回调接口
     */
    public void getLastKnownLocation(String data, String callbackId) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String locType = jsonObject.optString("locType", "WGS84");// WGS84,GCJ02,BD09
            boolean isEncryptLoc = jsonObject.optBoolean("isEncryptLoc");
            pendingCallbackId = callbackId;
            setPermiss(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, new PermissionUtils.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    int getLocationId = 1;
                    JSONArray allPosInfo = new JSONArray();
                    HashSet<String> strLastLoc = new HashSet<>();
                    if (locationManager == null) {
                        locationManager = (LocationManager) mContext.getSystemService("location");
                    }
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        try {
                            locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
                            locationManager.removeTestProvider(LocationManager.NETWORK_PROVIDER);
                        } catch (Exception e) {
                            MDModlueUtil.log("\u6a21\u62df\u4f4d\u7f6e\u5f02\u5e38-----" + e.getLocalizedMessage());
                        }
                        locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);
                        Location locGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (locGps != null) {
                            sendLocationCallback(callbackId, locGps, isEncryptLoc, locType, getLocationId, allPosInfo, strLastLoc);
                        } else {
                            locationManager.sendExtraCommand(LocationManager.NETWORK_PROVIDER, "delete_aiding_data", null);
                            Location locNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (locNetwork != null) {
                                sendLocationCallback(callbackId, locNetwork, isEncryptLoc, locType, getLocationId, allPosInfo, strLastLoc);
                            } else {
                                locationManager.sendExtraCommand(LocationManager.PASSIVE_PROVIDER, "delete_aiding_data", null);
                                Location locPassive = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                                if (locPassive != null) {
                                    sendLocationCallback(callbackId, locPassive, isEncryptLoc, locType, getLocationId, allPosInfo, strLastLoc);
                                }
                            }
                        }
                    } else {
                        showLocationServiceDialog();
                    }
                }

                @Override
                public void onPermissionDenied(String[] permissions) {
                }

            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 定位
     *
     * @param data
     * @param callbackId 回调接口
     */
    public void getLocation(String data, String callbackId) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            int getLocationId = jsonObject.optInt("continueTimes", 1);// 获取位置信息次数
            boolean autoStop = jsonObject.optBoolean("autoStop");// 自动停止
            String locType = jsonObject.optString("locType", "WGS84");// WGS84,GCJ02,BD09
            boolean isEncryptLoc = jsonObject.optBoolean("isEncryptLoc");
            pendingCallbackId = callbackId;
            setPermiss(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, new LocationPermissionListener(this, callbackId, isEncryptLoc, locType, getLocationId, autoStop));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开相册或摄像设备获取图片或视频
     *
     * @param data       json格式数据
     * @param callbackId 回调接口
     */
    public void getMedia(String data, String callbackId) {
        if (MDTextUtil.isEmpty(data)) {
            return;
        }
        this.callbackId = callbackId;
        MDMedia requestMedia = this.media = MDGsonUtil.getInstance().fromJson(data, MDMedia.class);
        setPermiss(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"}, new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                if (requestMedia.mediaType.equals("video")) {
                    if (requestMedia.sourceType.equals("album")) {
                        pickVideo();
                    } else if (requestMedia.sourceType.equals("camera")) {
                        captureVideo(requestMedia.cameraId);
                    } else {
                        LogUtil.log("", 2, "\u4e0d\u652f\u6301\u7c7b\u578b:" + requestMedia.sourceType, 0);
                    }
                } else if (requestMedia.mediaType.equals("pic")) {
                    if (requestMedia.sourceType.equals("album")) {
                        openImagePicker();
                    } else if (requestMedia.sourceType.equals("camera")) {
                        captureImage(requestMedia.encodingType, requestMedia.cameraId);
                    } else {
                        LogUtil.log("", 2, "\u4e0d\u652f\u6301\u7c7b\u578b:" + requestMedia.sourceType, 0);
                    }
                } else {
                    LogUtil.log("", 2, "\u4e0d\u652f\u6301\u7c7b\u578b:" + requestMedia.mediaType, 0);
                }
            }

            @Override
            public void onPermissionDenied(String[] deniedPermissions) {
            }
        });

    }

    /**
     * 根据key获取存储的字符串
     */
    public String getPrefs(String data, String callbackId) {
        try {
            GetPrefsReq req = MDJsonUtil.fromJson(data, GetPrefsReq.class);
            SharedPrefsHelper instance = SharedPrefsHelper.getInstance(mContext);
            return instance.getString(mContext, req.getKey());
        } catch (Exception e) {
            MDModlueUtil.log("\u83b7\u53d6\u5b58\u50a8\u6570\u636e\u5f02\u5e38----" + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * 获取当前应用的授权状态
     *
     * @param data
     * @param callbackId 回调接口
     */
    public String getPrivacyGrantStatus(String data, String callbackId) {
        return new PreferenceStore(mContext).getValue("notFirstPermission", Boolean.FALSE).toString();
    }

    /**
     * 根据url获取指定文件的真实路径
     *
     * @param data       json格式数据，参数格式
     *                   {
     *                   "url":""
     *                   }
     * @param callbackId 回调接口
     */
    public String getSchemeURLRealPath(String data, String callbackId) {
        Map map = MDGsonUtil.jsonToMap(data);
        String path = (String) map.get("url");
        return MDModlueUtil.getRealFilePath(path, mContext);
    }
}
