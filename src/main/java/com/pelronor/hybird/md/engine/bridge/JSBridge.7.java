package com.pelronor.hybird.md.engine.bridge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriPermission;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.blankj.utilcode.util.ActivityUtils;
import com.alibaba.fastjson.JSON;
import com.pelronor.WinCloseListener;
import com.pelronor.hybird.md.engine.bridge.luban.Luban;
import com.pelronor.hybird.md.engine.db.SqliteDBControl;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.MDMedia;
import com.pelronor.hybird.md.engine.entity.UIActionSheetParam;
import com.pelronor.hybird.md.engine.entity.WindowAnimation;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.ui.mob.MobActivity;
import com.pelronor.hybird.md.engine.ui.mob.lunch.widget.WidgetParams;
import com.pelronor.hybird.md.engine.util.AppInfoUtil;
import com.pelronor.hybird.md.engine.util.LocationConverterUtil;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDImageUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.module.mdyhModule.JNIUtils;
import com.pelronor.DownloadCallback;
import com.pelronor.LogUtil;
import com.pelronor.CallbackHelper;
import com.pelronor.ReceiverRegistration;
import com.pelronor.mdmodule.R;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSBridge extends MDModule implements INativieMethod {
    public CallbackHelper callbackHelper;
    public IPermission permissionCallback;
    public String callbackId;
    public int mode = 0;
    public UIActionSheetParam actionSheetParam = null;
    public SqliteDBControl dbControl;
    public Uri imageUri;
    public File photoFile;//拍照存放的文件
    public File playFile;//录像存放的文件
    public ProgressDialog progressDialog;
    public MDMedia media;
    public String exportPath;

    public static String getMacAddress2(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo;
        wifiInfo = wifiManager.getConnectionInfo();
        String wifiMac = wifiInfo.getMacAddress();
        if (wifiMac != null && wifiMac.length() > 0) {
            wifiMac = wifiMac.replace(":", "");
        }
        return wifiMac;
    }


    /**
     * 关闭窗口时消息传回接收
     */
    public final void setWinCloseListener(WinCloseListener winCloseListener) {
        MDConstants.mIWinClose = winCloseListener;
    }


    /**
     * 录音文件路径，位于应用目录的 audio 文件夹下
     */
    public final String getAudioFilePath() {
        File audioDir = new File(MDFileUtil.getAppSdcardPath(), "audio");
        if (!audioDir.exists()) {
            audioDir.mkdirs();
        }
        return audioDir.getPath() + File.separator + getTimestamp() + ".amr";
    }


    /**
     * 录音
     */
    public final void startAudioRecord(String path) {
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);

        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Audio.Media.DATA, new File(path).getAbsolutePath());//把文件路径放到ContentValues中
            imageUri = mContext.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            imageUri = Uri.fromFile(new File(path));
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, 205);
    }


    //播放视频文件
    public final void openVideo2(String filename) {

        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_VIEW);



        boolean isPathHttp = filename.startsWith("http://") || filename.startsWith("https://");
        if (isPathHttp) {
            String s = MimeTypeMap.getFileExtensionFromUrl(filename);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(s);
            intent.setDataAndType(Uri.parse(filename), type);
        } else {
            if (Build.VERSION.SDK_INT >= 24) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider", new File(filename)), "video/*");
            } else {
                intent.setDataAndType(Uri.fromFile(new File(filename)), "video/*");
            }
        }
        mContext.startActivity(intent);
    }


    public final void pickVideo() {
        Intent intent1 = new Intent();
        intent1.setType("video/*");
        intent1.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent1, 203);
    }

    public final void captureVideo(int cameraFacing) {//打开录像功能
        //获取本地保存视频的路径
        playFile = new File(MDFileUtil.getVideoBaseFile(mContext), getTimestamp() + ".mp4");
        //启动系统摄像机
        Intent intent1 = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        //设置视频质量，非必要
        intent1.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

        Uri playURI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //把文件转为URI地址
            playURI = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider", playFile);
        } else {
            playURI = Uri.fromFile(playFile);//本地视频文件地址转为URI
        }
        intent1.putExtra("android.intent.extras.CAMERA_FACING", cameraFacing);//前置(1)/后置(0)
        intent1.putExtra(MediaStore.EXTRA_OUTPUT, playURI);
        startActivityForResult(intent1, 204);
    }

    public final void captureImage(String eventShowType, int cameraFacing) {
        try {

            File imageStorageDir = MDFileUtil.getPhotoBaseFile(mContext.getApplicationContext());
            String imageFileName = getTimestamp() + "." + eventShowType;
            photoFile = new File(imageStorageDir, imageFileName);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri imageURI;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //把文件转为URI地址
                imageURI = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider", photoFile);
            } else {
                imageURI = Uri.fromFile(photoFile);//本地图片文件地址转为URI
            }

            intent.putExtra("android.intent.extras.CAMERA_FACING", cameraFacing);//前置(1)/后置(0)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, 201);
        } catch (Exception e) {
            //打开相机失败后的处理
            e.printStackTrace();
            LogUtil.log("JSBridge", 1, "打开相机失败", 0);
        }
    }


    /**
     * 获取系统时间
     */
    public final String getTimestamp() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmsss", Locale.getDefault());
        return dateFormat.format(new Date());
    }


    public final void openWindow2(final String extra_string, final String controllerType, final WidgetParams widgetParams){
        Intent intent1 = new Intent(mContext, MobActivity.class);
        String makeupAssetId = getDeviceId(extra_string, controllerType);
        intent1.putExtra("identification", makeupAssetId);
        intent1.putExtra("paramsWhat", JSON.toJSONString(widgetParams));
        //不显示启动页
        intent1.putExtra("isShowSplashActivity", false);
        int enter, exit;
        enter = R.anim.up_from_in;
        exit = android.R.anim.fade_out;

        WindowAnimation windowAnimation = widgetParams.animation;
        if (windowAnimation != null) {

            String type = windowAnimation.getType();
            if (type != null && !type.equals("none")) {

                String aniType = windowAnimation.getSubType();
                switch (aniType) {
                    case "from_right":
                        enter = R.anim.right_from_out;
                        break;
                    case "from_top":
                        enter = R.anim.down;
                        break;
                    case "from_bottom":
                        enter = R.anim.up_from_in;
                        break;
                    case "from_left":
                        enter = R.anim.left_from_in;
                        break;
                    default:
                        enter = R.anim.up_from_in;
                        break;
                }
                ActivityUtils.startActivity(intent1, enter, exit);

            } else {
                ActivityUtils.startActivity(intent1);
            }

        } else {
            ActivityUtils.startActivity(intent1, enter, exit);
        }

        if (mContext instanceof MDMainActivity) {
            MDMainActivity activity = (MDMainActivity) this.mContext;
            String restart = "com.pelronor.micro.restart";
            if (!activity.broadcastReceiverMap.containsKey(restart)) {
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.mContext.getApplicationContext());
                IntentFilter intentFilter_mw_open = new IntentFilter();
                intentFilter_mw_open.addAction(restart);
                RestartReceiver receiver = new RestartReceiver();
                localBroadcastManager.registerReceiver(receiver, intentFilter_mw_open);
                ReceiverRegistration receiverRegistration = new ReceiverRegistration(intentFilter_mw_open, receiver);
                activity.broadcastReceiverMap.put(restart, receiverRegistration);
            }
        }

    }


    public void unZip(final String params, final String password){
        requestStoragePermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                Map<String, String> param = MDGsonUtil.jsonToMap(params);
                String sourcePath = param.get("sourcePath");
                String tarPath = param.get("tarPath");
                String fileName = param.get("fileName");
                new UnzipTask((MDMainActivity) mContext, sourcePath, tarPath, password, fileName).execute();
            }
        });
    }



    public class RestartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent3) {
            Intent intent1 = new Intent(JSBridge.this.mContext, MobActivity.class);
            String identification = intent3.getStringExtra("identification");
            intent1.putExtra("identification", identification);
            String paramsWhat = intent3.getStringExtra("paramsWhat");
            intent1.putExtra("paramsWhat", paramsWhat);
            intent1.putExtra("isShowSplashActivity", false);
            ActivityUtils.startActivity(intent1, R.anim.up_from_in, android.R.anim.fade_out);
        }
    }

    /**
     * 以JSON格式输出结果
     **/
    public final String buildResultJson(int code, String message, String result) {
        JSONObject qrResult = new JSONObject();
        try {
            qrResult.put("code", code);
            qrResult.put("msg", message);
            if (!MDTextUtil.isEmpty(result)) {
                qrResult.put("result", result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return qrResult.toString();
    }

    /**
     * 定位结果回调，需要时附加加密后的经纬度
     */
    public final void sendLocationCallback(String callbackId, Location location, boolean isEncrypted, String coorType, int maxCount, JSONArray lonArr, Set<String> lonSet) {
        if (location == null) {
            JSONObject result = new JSONObject();
            try {
                result.put("code", -1);
                result.put("status", false);
                excuteCallback(callbackId, result.toString(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }

        double latitude;
        double longitude;
        double WGS84lat = 0, WGS84lon = 0;
        JSONObject randomLocation = getRandomLocation();
        if (randomLocation != null) {
            LocationConverterUtil.LatLng bd09LatLng = new LocationConverterUtil.LatLng(randomLocation.optDouble("lat"), randomLocation.optDouble("lon"));
            LocationConverterUtil.LatLng wgs84LatLng = LocationConverterUtil.bd09ToWgs84(bd09LatLng);
            WGS84lon = wgs84LatLng.getLongitude();
            WGS84lat = wgs84LatLng.getLatitude();
            latitude = bd09LatLng.getLatitude();
            longitude = bd09LatLng.getLongitude();
        } else {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        if (WGS84lon == 0) {
            WGS84lon = location.getLongitude();
        }
        if (WGS84lat == 0) {
            WGS84lat = location.getLatitude();
        }

        if (randomLocation == null) {
            switch (coorType) {
                case "BD09":
                    LocationConverterUtil.LatLng bd90LatLng = LocationConverterUtil.wgs84ToBd09(new LocationConverterUtil.LatLng(latitude
                            , longitude));
                    latitude = bd90LatLng.getLatitude();
                    longitude = bd90LatLng.getLongitude();
                    break;
                case "GCJ02":
                    LocationConverterUtil.LatLng gacj02LatLng = LocationConverterUtil.wgs84ToGcj02(new LocationConverterUtil.LatLng(latitude
                            , longitude));
                    latitude = gacj02LatLng.getLatitude();
                    longitude = gacj02LatLng.getLongitude();
                    break;
            }
        }

        String lonStr = String.valueOf(longitude) + "," + String.valueOf(latitude);

        if (lonArr != null) {
            if (lonArr.length() < maxCount) {
                lonArr.put(lonStr);
                lonSet.add(lonStr);
            }
        }
        JSONObject result = new JSONObject();
        try {
            MDModlueUtil.log("位置改变：-------" + location.getProvider() + " : " + location.getLongitude() + " : " +
                    location.getLatitude());
            result.put("code", 0);
            result.put("lat", latitude);
            result.put("lon", longitude);
            result.put("WGS84lat", WGS84lat);
            result.put("WGS84lon", WGS84lon);
            result.put("timestamp", location.getTime());
            result.put("status", true);
            result.put("probability", 0);

            if (isEncrypted) {
                putEncryptedLocation(lonArr, lonSet, result, longitude, latitude);
            }

            excuteCallback(callbackId, result.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void putEncryptedLocation(JSONArray lonArr, Set<String> lonSet, JSONObject result, double longitude, double latitude) {
        JSONObject encryptObject = new JSONObject();
        try {
            String path = mContext.getFilesDir().getPath();
            String safePath = "/data/user/0/" + mContext.getPackageName() + "/files";

            String reason = "";
            String loc = String.valueOf(longitude) + "," + String.valueOf(latitude);

            if (lonArr != null && lonArr.length() > 0) {
                encryptObject.put("lonArr", lonArr);
            }
            int code = 0;
            if (!safePath.equals(path)) {
                reason = "应用地址异常:" + path;
                code = 2;

                result.put("probability", 1);
            }

            // 经纬度、错误码及原因
            String tem = "lon=" + String.valueOf(longitude) + "&lat=" + String.valueOf(latitude);
            tem = tem + "&code=" + code;
            tem = tem + "&reason=" + reason;

            String resultLocationStr = JNIUtils.encryptString(loc);
            String resultLocStr = JNIUtils.encryptString(tem);

            result.put("encryptloc", resultLocationStr.trim());
            result.put("encryptLocContent", resultLocStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void startActivityForResultCompat(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    public final void showLocationServiceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("开启位置服务");
        builder.setMessage("本应用需要开启位置服务，是否去设置界面开启位置服务？");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent1 = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent1);
            }
        });
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MDModlueUtil.log("定位服务未打开！");
            }
        });
        builder.show();
    }

    /**
     * 是否已持久化 Android/data 目录的访问授权
     */
    public boolean hasExternalStorageAccess(Context context) {
        List<UriPermission> persistedUriPermissions = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission permission : persistedUriPermissions) {
            String s = permission.getUri().toString();
            if (s.equals("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata")) {
                return true;
            }
        }
        return false;
    }


    public byte[] encryptAes(String encryData) {
        Cipher instance;
        try {
            instance = Cipher.getInstance("AES/ECB/PKCS5Padding");
            instance.init(1, new SecretKeySpec(getDisplayDigest(), "AES"));
            return instance.doFinal(encryData.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return null;
    }

    public byte[] decryptAes(String encryData) {
        Cipher instance;
        try {
            instance = Cipher.getInstance("AES/ECB/PKCS5Padding");
            instance.init(2, new SecretKeySpec(getDisplayDigest(), "AES"));
            return instance.doFinal(encryData.getBytes("ISO-8859-1"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public final void encryptToFile(String encryData, File file) {
        try {
            byte[] bytes = encryptAes(encryData);
            String param = new String(bytes, "ISO-8859-1");
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(param.getBytes());//写入数据
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public final String resolveFilePath(String callbackId, String param) {
        if (param == null) {
            excuteCallback(callbackId, null, "参数不能为空 ");
            LogUtil.log("", 2, "参数不能为空", 0);
            return null;
        }
        HashMap<String, String> hashMap = MDGsonUtil.jsonToMap(param);
        String photoPath = hashMap.get("path");
        if (!TextUtils.isEmpty(hashMap.get("url"))) {
            photoPath = hashMap.get("url");
        }
        if (MDTextUtil.isEmpty(photoPath)) {
            excuteCallback(callbackId, null, "参数不能为空 ");
            LogUtil.log("", 2, "参数不能为空", 0);
            return null;
        }
        return MDModlueUtil.getRealFilePath(photoPath, mContext);
    }

    public void callbackWithLatch(CountDownLatch countDownLatch, String content, String callbackId) {
        if (countDownLatch != null) {
            countDownLatch.countDown();
        }
        handleCallback(content, callbackId);
    }


    /**
     * 拍照结果回调；base64 模式下如需原图则先压缩原图再回调
     */
    public final void handlePhotoResult(boolean success, String dataPath, String originPath, String extraPath, String extraInfo) {
        JSONObject resultObject = new JSONObject();
        String base64Str;
        if (media.destinationType.equals("base64")) {
            File dataFile;
            if (dataPath != null && (dataFile = new File(dataPath)).exists()) {
                base64Str = MDImageUtil.encodeImageTo64(dataFile);
            } else {
                base64Str = null;
            }
            if (originPath != null && media.isGetOriginDate && new File(originPath).exists()) {
                compressImage(originPath, dataPath, base64Str);
                return;
            }
        } else {
            base64Str = null;
        }
        if (success) {
            try {
                if (!TextUtils.isEmpty(dataPath)) {
                    resultObject.put("data", dataPath);
                }
                if (!TextUtils.isEmpty(dataPath)) {
                    resultObject.put("base64Data", base64Str);
                }
                if (!TextUtils.isEmpty(originPath)) {
                    resultObject.put("originData", originPath);
                }
                if (!TextUtils.isEmpty(originPath)) {
                    resultObject.put("originBase64", null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            excuteCallback(callbackId, resultObject.toString(), null);
        } else {
            excuteCallback(callbackId, null, "获取照片出错");
        }
    }


    public final void compressImage(final String filePath, final String outfilePath, final String base64Str) {
        Luban.compress(mContext, new File(filePath), new File(outfilePath))
                .setMaxSize(4096)
                .setMaxWidth(0)
                .setMaxHeight(0)
                .putGear(4)
                .launch(new DownloadCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(File file) {
                        if (media.saveToPhotoAlbum) {
                            MDImageUtil.saveImageToAlbum(file, mContext);
                        }

                        JSONObject resultObject = new JSONObject();
                        try {
                            // Android 10 及以上，且 targetSdkVersion 大于等于30 时，删除原图
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppInfoUtil.isTargetOverOrThirty(mContext)) {
                                File originFile = new File(filePath);
                                if (!filePath.equals(file.getAbsolutePath())) {

                                    if (originFile.exists()) {
                                        originFile.delete();
                                    }
                                }
                            }
                            resultObject.put("code", 0);
                            resultObject.put("msg", "压缩完成");
                            resultObject.put("data", outfilePath);
                            resultObject.put("base64Data", base64Str);
                            resultObject.put("originData", file.getAbsolutePath());
                            String originBase64 = MDImageUtil.encodeImageTo64(file);
                            resultObject.put("originBase64", originBase64);
                            CallbackInfo callbackInfo = new CallbackInfo();
                            callbackInfo.callbackId = callbackId;
                            callbackInfo.data = resultObject.toString();
                            excuteCallbackOnMainThread(callbackInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        JSONObject resultObject = new JSONObject();
                        try {
                            resultObject.put("code", -1);
                            resultObject.put("msg", e.getLocalizedMessage());
                            CallbackInfo callbackInfo = new CallbackInfo();
                            callbackInfo.callbackId = callbackId;
                            callbackInfo.data = resultObject.toString();
                            excuteCallbackOnMainThread(callbackInfo);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                });
    }
}
