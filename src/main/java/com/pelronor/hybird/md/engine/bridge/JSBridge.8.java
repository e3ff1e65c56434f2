package com.pelronor.hybird.md.engine.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.SmsManager;
import android.text.TextUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.blankj.utilcode.util.ActivityUtils;
import com.pelronor.WidgetManager;
import com.pelronor.hybird.md.engine.bridge.luban.Luban;
import com.pelronor.hybird.md.engine.db.SqliteDBControl;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.MDMedia;
import com.pelronor.hybird.md.engine.entity.SmsParam;
import com.pelronor.hybird.md.engine.entity.UIActionSheetParam;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.ui.mob.MobActivity;
import com.pelronor.hybird.md.engine.ui.mob.lunch.widget.WidgetParams;
import com.pelronor.hybird.md.engine.util.AppInfoUtil;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDImageUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.DownloadCallback;
import com.pelronor.mdmodule.R;
import com.pelronor.microapplication.MicroApplication;
import com.pelronor.microapplication.entity.UnZipResult;
import com.pelronor.microapplication.utils.DefaultZip;
import com.pelronor.PluginResult;
import com.pelronor.ExtraDataHolder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * h5调用原生API存放
 */
public class JSBridge extends MDModule implements INativieMethod {
    public String callbackId;
    public MDMedia media;
    public SqliteDBControl dbControl;
    public UIActionSheetParam actionSheetParam = null;
    public int mode = 0;
    public String extraText;

    public final void sendMediaResult(boolean result, String path, int duration, String callbackId) {
        JSONObject data = new JSONObject();
        if (result) {
            try {
                if (!TextUtils.isEmpty(path)) {
                    data.put("data", path);
                }
                if (!TextUtils.isEmpty(path)) {
                    data.put("duration", duration);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            excuteCallback(this.callbackId, data.toString(), null);
        } else {
            excuteCallback(this.callbackId, null, "获取照片出错");
        }
    }

    public final void copyFile(File sourceFile, File targetFile) {

        if (null == sourceFile || !sourceFile.exists()) {
            return;
        }
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(sourceFile);
            fos = new FileOutputStream(targetFile);
            int len = 0;
            byte[] buf = new byte[1024 * 4];
            while ((len = fis.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != fis) {
                    fis.close();
                }
                if (null != fos) {
                    fos.close();
                }
            } catch (Exception e) {
            }
        }
    }


    public final void loadWidget(final String url, final String title, final WidgetParams para) {
        final MicroApplication maInstance = MicroApplication.getInstance(((Activity) mContext).getApplication());
        String appRootPath;
        String appRootPath2;
        boolean b = false;
        if (!TextUtils.isEmpty(para.identifier)) {
            appRootPath = maInstance.getResourceDir(para.identifier);
            appRootPath2 = para.identifier;
            b = true;
        } else if (!TextUtils.isEmpty(para.alias)) {
            appRootPath = maInstance.getResourceDir(para.alias);
            appRootPath2 = para.alias;
            b = false;
        } else {
            return;
        }
        final File appDir = new File(appRootPath);
        if (!appDir.exists()) {
            try {
                final String micAppConfigInfo = MDModlueUtil.getMicAppConfigInfo(mContext);
                if (TextUtils.isEmpty(micAppConfigInfo)) {
                    openWindow2(url, title, para);
                    return;
                }
                JSONObject jsonObject = new JSONObject(micAppConfigInfo);
                if (jsonObject.has("apps")) {
                    JSONArray apps = jsonObject.getJSONArray("apps");
                    boolean isfind = false;
                    for (int i = 0; i < apps.length(); i++) {
                        JSONObject app = apps.getJSONObject(i);
                        boolean isFind = false;
                        if (b) {
                            isFind = app.optString("identifier").equals(appRootPath2);
                        } else {
                            isFind = app.optString("alias").equals(appRootPath2);
                        }
                        if (isFind) {
                            isfind = true;
                            String pathfile = app.optString("path");
                            String version = app.optString("version");
                            boolean needVerify = app.optBoolean("verify");
                            String mdePath = MDModlueUtil.getRealFilePath(pathfile, mContext);
                            if (MDConstants.PATH_MODULE) {
                                AssetManager am = mContext.getAssets();
                                InputStream inputStream = am.open("widget" + File.separator + mdePath);
                                boolean unzipState = new DefaultZip().unzip(inputStream, appRootPath + File.separator + version);
                                inputStream.close();
                                if (!unzipState) {
                                    showMissingResourceDialog((Activity) mContext);
                                    return;
                                }
                                openWindow2(url, title, para);
                            } else if (MDConstants.PATH_LOADER) {
                                File mdeZipFile = new File(mdePath);
                                if (mdeZipFile.exists()) {
                                    InputStream inputStream = new FileInputStream(mdeZipFile);
                                    boolean unzipState = new DefaultZip().unzip(inputStream, appRootPath + File.separator + version);
                                    inputStream.close();
                                    if (!unzipState) {
                                        showMissingResourceDialog((Activity) mContext);
                                        return;
                                    }
                                    openWindow2(url, title, para);
                                }
                            } else {
                                File mdeZipFile = new File(MDModlueUtil.getRealFilePath(pathfile, mContext));
                                if (mdeZipFile.exists()) {
                                    if (needVerify) {
                                        String pubkey = MDModlueUtil.getMicroAppPublicKey(mContext);
                                        String file = mdeZipFile.getAbsolutePath();
                                        UnzipResultCallback unzipResultCallback = new UnzipResultCallback(JSBridge.this, maInstance, version, appRootPath, pathfile, url, title, para);
                                        maInstance.verify(pubkey, file, unzipResultCallback);
                                    } else {
                                        maInstance.unzipResourceFile(version, appRootPath + File.separator + version, MDModlueUtil.getRealFilePath(pathfile, mContext), new MicroApplication.ZipListener() {
                                            @Override
                                            public void onZipResponse(UnZipResult unZipResult) {
                                                if (unZipResult.getErrcode() == 0) {
                                                    openWindow2(url, title, para);
                                                } else {
                                                    showMissingResourceDialog((Activity) mContext);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                    if (!isfind) {
                        openWindow2(url, title, para);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showMissingResourceDialog((Activity) mContext);
            } catch (IOException e) {
                e.printStackTrace();
                showMissingResourceDialog((Activity) mContext);
            }
        } else {
            openWindow2(url, title, para);
        }
    }

    public void showMissingResourceDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("根据配置找不到相应的资源包\\n请联系软件开发商");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
    }

    public IPermission permissionCallback;
    public Uri imageUri;

    public class PhotoTask extends AsyncTask<PluginResult, String, ExtraDataHolder> {
        public Context context;

        public PhotoTask(Context context) {
            this.context = context;
        }

        @Override
        public ExtraDataHolder doInBackground(PluginResult... params) {
            PluginResult cPluginResult = params[0];
            if (cPluginResult == null) {
                return null;
            }
            ExtraDataHolder extraDataHolder = new ExtraDataHolder();
            switch (cPluginResult.requestCode) {
                case 101:
                    handleTakePhoto(cPluginResult, extraDataHolder);
                    break;
                case 102:
                    handleSelectPhoto(cPluginResult, extraDataHolder);
                    break;
                case 1007:
                    if (null != permissionCallback) {
                        permissionCallback.onPermissionGranted();
                    }
                    break;
            }
            return extraDataHolder;
        }

        public final void handleTakePhoto(PluginResult cPluginResult, ExtraDataHolder extraDataHolder) {
            File takePhotoPath = (File) cPluginResult.data.get("takePhotoPath");
            MDMedia tMedia = (MDMedia) cPluginResult.data.get("mdMedia");
            int picMode = 101;
            extraDataHolder.extraCount = picMode;
            String imageFilePath = this.savePhotoToFile(takePhotoPath, tMedia);
            if (imageFilePath != null) {
                if (tMedia.compressMaxSize > 0) {
                    extraDataHolder.put("code", 1);
                    compressPhoto(takePhotoPath.getAbsolutePath(), imageFilePath, imageFilePath, tMedia, extraDataHolder, tMedia.compressMaxSize, tMedia.targetWidth, tMedia.targetHeight);
                } else {
                    extraDataHolder.enabled = true;
                    extraDataHolder.put("code", 0);
                    extraDataHolder.put("msg", "图片获取成功");
                    extraDataHolder.put("originPhotoPath", takePhotoPath.getAbsolutePath());
                    extraDataHolder.put("savePhotoPath", imageFilePath);
                    if (tMedia.saveToPhotoAlbum) {
                        MDImageUtil.saveImageToAlbum(takePhotoPath, context);
                    }
                }
            } else {
                extraDataHolder.put("error", "操作出错,请重试");
            }
        }

        public final void handleSelectPhoto(PluginResult cPluginResult, ExtraDataHolder extraDataHolder) {
            String originPhotoPath;
            MDMedia tMedia = (MDMedia) cPluginResult.data.get("mdMedia");
            int picMode = 102;
            extraDataHolder.extraCount = picMode;
            if (Build.VERSION.SDK_INT >= 29 && AppInfoUtil.isTargetOverOrThirty(context)) {
                Uri selectedImageUri = (Uri) cPluginResult.data.get("selectedImageUri");
                originPhotoPath = saveUriToFile(selectedImageUri, tMedia, context);
            } else {
                originPhotoPath = cPluginResult.data.get("picPath").toString();
            }
            if (tMedia.selectMaxSize > 0) {
                File originPhotoFile = new File(originPhotoPath);
                if (MDImageUtil.limitMaxSize(originPhotoFile, tMedia.selectMaxSize)) {
                    extraDataHolder.enabled = true;
                    extraDataHolder.put("code", -2);
                    extraDataHolder.put("msg", "图片大小超过最大限制");
                    return;
                }
            }
            File originFile = new File(originPhotoPath);
            String imageFilePath = this.savePhotoToFile(originFile, tMedia);
            if (imageFilePath != null) {
                if (tMedia.compressMaxSize > 0) {
                    extraDataHolder.put("code", 1);
                    compressPhoto(originPhotoPath, imageFilePath, imageFilePath, tMedia, extraDataHolder, tMedia.compressMaxSize, tMedia.targetWidth, tMedia.targetHeight);
                } else {
                    extraDataHolder.enabled = true;
                    extraDataHolder.put("code", 0);
                    extraDataHolder.put("msg", "图片获取成功");
                    extraDataHolder.put("originPhotoPath", originPhotoPath);
                    extraDataHolder.put("savePhotoPath", imageFilePath);
                    if (tMedia.saveToPhotoAlbum) {
                        MDImageUtil.saveImageToAlbum(new File(imageFilePath), context);
                    }
                }
            } else {
                extraDataHolder.put("error", "操作出错,请重试");
            }
        }

        public final void compressPhoto(final String originPhotoPath, final String bigPicPath, final String photoPath, final MDMedia media, final ExtraDataHolder holder, int maxSize, int targetWidth, int targetHeight) {
            Luban.a(mContext, new File(bigPicPath), new File(photoPath)).c(maxSize).b(targetHeight).d(targetWidth).a(4).a(new DownloadCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(File file) {
                    if (media.saveToPhotoAlbum) {
                        MDImageUtil.saveImageToAlbum(file, context);
                    }
                    File bigPhoto = new File(bigPicPath);
                    if (!bigPicPath.equals(file.getAbsolutePath()) && bigPhoto.exists()) {
                        bigPhoto.delete();
                    }
                    holder.enabled = true;
                    holder.put("code", 0);
                    holder.put("msg", "压缩完成");
                    holder.put("originPhotoPath", originPhotoPath);
                    holder.put("savePhotoPath", file.getAbsolutePath());
                    sendResult(holder);
                }

                @Override
                public void onError(Throwable e) {
                    holder.enabled = false;
                    holder.put("code", -1);
                    holder.put("msg", e.getLocalizedMessage());
                    sendResult(holder);
                }
            });
        }

        public final void sendResult(ExtraDataHolder extraDataHolder) {
            try {
                Object codeObj = extraDataHolder.extras.get("code");
                int code = codeObj == null ? 0 : Integer.valueOf(codeObj.toString());
                if (code == 1) {
                    return;
                }

                Object msgObj = extraDataHolder.extras.get("msg");
                String msg = msgObj == null ? null : msgObj.toString();

                if (code == -2) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("code", code);
                        data.put("msg", msg);
                        excuteCallback(callbackId, data.toString(), null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                Object originPathObj = extraDataHolder.extras.get("originPhotoPath");
                Object savePathObj = extraDataHolder.extras.get("savePhotoPath");
                String savePath = savePathObj == null ? null : savePathObj.toString();
                String originPath = originPathObj == null ? null : originPathObj.toString();
                Object errorObj = extraDataHolder.extras.get("error");
                String error = errorObj == null ? null : errorObj.toString();
                handleImageResult(extraDataHolder.enabled, savePath, originPath, null, error);
            } catch (Exception e) {
                MDModlueUtil.log("回调异常----" + e.getLocalizedMessage());
            }
        }

        public final String savePhotoToFile(File originFile, MDMedia tMedia) {
            File dir = MDFileUtil.getPhotoCompressBaseFile(context);
            String mode = "jpg";
            if (!tMedia.encodingType.equals("jpg")) {
                mode = "png";
            }
            File imageFile = new File(dir, getTimestamp() + "." + mode);
            boolean result = MDImageUtil.savePhotoImage(originFile, imageFile, tMedia.quality, tMedia.targetWidth, tMedia.targetHeight);
            if (result) {
                return imageFile.getPath();
            }
            return null;
        }

        /**
         * 将Uri对应的图片保存到指定文件
         *
         * @param imageUri Uri
         * @param tMedia   MDMedia
         * @param context  Context
         * @return 文件路径
         */
        public final String saveUriToFile(Uri imageUri, MDMedia tMedia, Context context) {
            File dir = context.getFilesDir(); // Internal Storage directory
            // 构建文件路径
            File imageFile = new File(dir, getTimestamp() + "." + getImageExtension(tMedia.encodingType));
            boolean result = MDImageUtil.saveImageFromUri(context, imageUri, imageFile);
            if (result) {
                return imageFile.getAbsolutePath();
            }
            return null;
        }

        /**
         * 根据提供的编码类型返回对应的图片文件扩展名。
         * 如果编码类型为空或无效，则默认返回"jpg"。
         *
         * @param encodingType 图片编码类型，可以是"jpg"、"png"或"webp"，不区分大小写
         * @return 对应的文件扩展名，如"jpg"、"png"或"webp"，默认返回"jpg"
         */
        public String getImageExtension(String encodingType) {
            // 检查编码类型是否为空或无效
            if (null == encodingType || encodingType.isEmpty()) {
                return "jpg";
            }

            String extension = "jpg"; // 默认扩展名

            switch (encodingType.toLowerCase()) {
                case "jpg":
                case "jpeg":
                    extension = "jpg";
                    break;
                case "png":
                    extension = "png";
                    break;
                case "webp":
                    extension = "webp";
                    break;
                default:
                    // 如果未匹配到任何已知的编码类型，保持默认值
                    break;
            }
            return extension;
        }

        @Override
        public void onPostExecute(ExtraDataHolder extraDataHolder) {
            if (extraDataHolder != null) {
                switch (extraDataHolder.extraCount) {
                    case 101:
                        sendResult(extraDataHolder);
                        break;
                    case 102:
                        sendResult(extraDataHolder);
                        break;
                }
            }
        }
    }

    public static class SmsPermissionListener implements PermissionUtils.OnPermissionListener {

        public WeakReference<MDWebview> webviewRef;
        public String callbackId;
        public SmsParam smsParam;

        public SmsPermissionListener(MDWebview webview, String callbackId, SmsParam smsParam) {
            this.webviewRef = new WeakReference<>(webview);
            this.callbackId = callbackId;
            this.smsParam = smsParam;
        }

        public final void sendSms(MDWebview webview, String callbackId, SmsParam smsParam) {
            if (!TextUtils.isEmpty(smsParam.text)) {
                SmsManager smsManager = SmsManager.getDefault();
                int size = smsParam.numbers.size();
                for (int i = 0; i < size; i++) {
                    String number = smsParam.numbers.get(i);
                    smsManager.sendTextMessage(number, null, smsParam.text, null, null);
                }
            }
            Map<String, Boolean> result = new HashMap<>();
            result.put("status", true);
            CallbackInfo callbackInfo = new CallbackInfo();
            callbackInfo.callbackId = callbackId;
            callbackInfo.data = MDGsonUtil.getInstance().toJson(result);
            webview.excuteCallback(callbackInfo);
        }

        @Override
        public void onPermissionGranted() {
            sendSms(webviewRef.get(), callbackId, smsParam);
        }

        @Override
        public void onPermissionDenied(String[] permission) {
        }
    }

    public class DeviceIdInfo {
        public static final int MODE_1 = 1;
        public static final int MODE_2 = 2;
        public static final int MODE_3 = 3;
        public static final int MODE_4 = 4;
        public static final int MODE_5 = 5;
        public static final int MODE_6 = 6;

        public String id;
        public int code;

        public DeviceIdInfo(String id, int code) {
            this.id = id;
            this.code = code;
        }
    }

    /**
     * 解压文件
     */
    public class UnzipTask extends AsyncTask<Void, Void, Boolean> {
        public MDMainActivity activity;
        public String zipPath;
        public String targetDir;
        public String callbackId;
        public String password;

        public UnzipTask(MDMainActivity activity, String zipPath, String targetDir, String callbackId, String password) {
            this.activity = activity;
            this.zipPath = zipPath;
            this.targetDir = targetDir;
            this.callbackId = callbackId;
            this.password = password;
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            // 解压文件
            return WidgetManager.unzipToDirectory(activity, zipPath, targetDir, password);
        }

        @Override
        public void onPostExecute(Boolean result) {
            // 在UI线程中回调结果
            int code;
            String msg;

            if (result) {
                code = 0;
                msg = "解压完成";
            } else {
                code = -1;
                msg = "解压失败";
            }

            JSONObject data = new JSONObject();
            try {
                data.put("code", code);
                data.put("msg", msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            excuteCallback(callbackId, data.toString(), null);
        }
    }

    /**
     * 动态注册打开小应用广播类
     */
    public class StartAppReceiver extends BroadcastReceiver {
        public boolean autoOpen;
        public String appId;
        public String appUrl;

        public StartAppReceiver(boolean autoOpen, String appId, String appUrl) {
            this.autoOpen = autoOpen;
            this.appId = appId;
            this.appUrl = appUrl;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (autoOpen) {
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext.getApplicationContext());
                if (((MDMainActivity) mContext).broadcastReceiverMap.containsKey("com.pelronor.micro.startnew")) {
                    localBroadcastManager.unregisterReceiver(((MDMainActivity) mContext).broadcastReceiverMap.get("com.pelronor.micro.startnew").getReceiver());
                    ((MDMainActivity) mContext).broadcastReceiverMap.remove("com.pelronor.micro.startnew");
                }
                openMApp(appId, appUrl);
            }
        }
    }

    /**
     * 定义启动小应用广播类
     */
    public class RestartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent appIntent = new Intent(mContext, MobActivity.class);
            appIntent.putExtra("identification", intent.getStringExtra("identification"));
            appIntent.putExtra("paramsWhat", intent.getStringExtra("paramsWhat"));
            appIntent.putExtra("isShowSplashActivity", false);
            ActivityUtils.startActivity(appIntent, R.anim.up_from_in, android.R.anim.fade_out);
        }
    }
}
