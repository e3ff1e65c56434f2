package com.pelronor.hybird.md.engine.bridge;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.FileProvider;
import com.github.gzuliyujiang.oaid.DeviceID;
import com.google.gson.JsonElement;
import com.pelronor.AppCallbackParams;
import com.pelronor.AppInitializer;
import com.pelronor.CacheManager;
import com.pelronor.LogUtil;
import com.pelronor.PhotoRequest;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.db.SqliteDBControl;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.EmailBodyParam;
import com.pelronor.hybird.md.engine.entity.GetPrefsReq;
import com.pelronor.hybird.md.engine.entity.MDMedia;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.ui.mob.lunch.widget.WidgetParams;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.MDUriUtils;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;
import com.pelronor.immersionbar.ImmersionUtils;
import com.pelronor.microapplication.MicroApplication;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class JSBridge extends MDModule implements INativieMethod{

    public Uri imageUri;
    public IPermission permissionCallback;
    public ProgressDialog progressDialog;
    public String extraData;
    public String extraInfo;
    public MDMedia media;
    public File photoFile;
    public File playFile;
    public String callbackId;
    public String exportPath;
    public String imagePath;
    public int counter = 0;
    public SqliteDBControl dbControl;

    /** A device identifier together with the source it was obtained from. */
    public class DeviceIdInfo {
        public static final int MODE_1 = 1;
        public static final int MODE_2 = 2;
        public static final int MODE_3 = 3;
        public static final int MODE_4 = 4;
        public static final int MODE_5 = 5;
        public static final int MODE_6 = 6;
        public String id;
        public int mode;

        public DeviceIdInfo(String id, int mode) {
            this.id = id;
            this.mode = mode;
        }
    }

    public void getSystemFilePath(String jsonParams, final String callbackId){
        requestStorageOrMediaPermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Map jsonToMap = MDGsonUtil.jsonToMap(jsonParams);
                        String fileName = (String) jsonToMap.get("fileName");
                        FileOutputStream output = null;
                        InputStream input = null;
                        try {
                            String filePath = (String) jsonToMap.get("filePath");
                            input = MDModlueUtil.getPathStream(filePath,mContext);
                            String sdCardExist = Environment.getExternalStorageDirectory().getAbsolutePath();
                            if (null != sdCardExist) {
                                StringBuilder sb = new StringBuilder(sdCardExist);
                                sb.append(File.separator).append(mContext.getPackageName()).append(File.separator).append("file/");
                                sdCardExist = sb.toString();
                                File fileDir = new File(sdCardExist);
                                if (fileDir.exists()) {
                                    fileDir.delete();
                                } else {
                                    fileDir.mkdirs();
                                }

                                File file = new File(fileDir, fileName);
                                if (!file.getCanonicalPath().startsWith(fileDir.getCanonicalPath() + File.separator)) {
                                    throw new IOException("fileName resolves outside of " + sdCardExist);
                                }
                                if (file.exists()) {
                                    file.delete();
                                } else {
                                    file.createNewFile();
                                }

                                output = new FileOutputStream(file);
                                byte data[] = new byte[1024];
                                int count;
                                while ((count = input.read(data)) > 0) {
                                    output.write(data, 0, count);
                                }
                                output.close();
                                input.close();

                                JSONObject dataJson = new JSONObject();

                                dataJson.put("path", sdCardExist + fileName);

                                CallbackInfo info = new CallbackInfo();
                                info.callbackId = callbackId;
                                info.data = dataJson.toString();
                                info.error = null;
                                excuteCallbackOnMainThread(info);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            if (output != null) {
                                output.close();
                            }
                            if (input != null) {
                                input.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

            }
        });
    }

    public String getmPrefs(String key, String callbackId) {
        GetPrefsReq param = MDJsonUtil.fromJson(key, GetPrefsReq.class);
        return CacheManager.getInstance(mContext).getScoped(mContext,param.getKey(),true);
    }

    public void goBack(String paramsJsonStr,String cr) {
        if(MDTextUtil.isEmpty(paramsJsonStr)){
            this.mdWebview.goBack();
        }else{
            try {
                JSONObject jsonObject = new JSONObject(paramsJsonStr);
                String name = jsonObject.optString("name");
                this.mdWebview.getWindow().goBack(name,this.mdWebview);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void goForward(String paramsJsonStr,String cr) {
        if(MDTextUtil.isEmpty(paramsJsonStr)){
            this.mdWebview.goForward();
        }else{
            try {
                JSONObject jsonObject = new JSONObject(paramsJsonStr);
                String name = jsonObject.optString("name");
                this.mdWebview.getWindow().goForward(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public DeviceIdInfo getDeviceIdInfo() {
        String deviceId = "";
        if(!DeviceID.supportedOAID(this.mContext)){
            deviceId = DeviceID.getAndroidID(mContext);
            if(!MDTextUtil.isEmpty(deviceId)){
                return new DeviceIdInfo(deviceId, DeviceIdInfo.MODE_2);
            }else{
                deviceId = Build.SERIAL;
                if(!MDTextUtil.isEmpty(deviceId) && !deviceId.equals("unknown")){
                    return new DeviceIdInfo(deviceId, DeviceIdInfo.MODE_3);
                }else{
                    deviceId = DeviceID.getWidevineID();
                    if(!MDTextUtil.isEmpty(deviceId)){
                        return new DeviceIdInfo(deviceId, DeviceIdInfo.MODE_4);
                    }else{
                        deviceId = DeviceID.getUniqueID(this.mContext);
                        if(!TextUtils.isEmpty(deviceId)){
                            return new DeviceIdInfo(deviceId, DeviceIdInfo.MODE_5);
                        }else {
                            deviceId = UUID.randomUUID().toString().replace("-","");
                            return new DeviceIdInfo(deviceId, DeviceIdInfo.MODE_6);
                        }
                    }
                }
            }
        }
        deviceId = DeviceID.getOAID();
        if(!TextUtils.isEmpty(deviceId)){
            String copyOAid = deviceId;
            copyOAid = copyOAid.replaceAll(" ","");
            copyOAid = copyOAid.replaceAll("-","");
            copyOAid = copyOAid.replaceAll("0","");
            if(!TextUtils.isEmpty(copyOAid)){
                return new DeviceIdInfo(deviceId, DeviceIdInfo.MODE_1);
            }else{
                deviceId = UUID.randomUUID().toString().replace("-","");
                return new DeviceIdInfo(deviceId, DeviceIdInfo.MODE_6);
            }
        }else{
            deviceId = UUID.randomUUID().toString().replace("-","");
            return new DeviceIdInfo(deviceId, DeviceIdInfo.MODE_6);
        }
    }

    public void handleCallback(String data, String callbackId) {
        CallbackInfo info = new CallbackInfo();
        info.callbackId = callbackId;
        info.data = data;
        info.error = null;
        excuteCallback(info);

    }

    public void hideBar(String style,String cr) {
        try {
            JSONObject params = new JSONObject(style);
            int type = params.optInt("type",0);
            ImmersionUtils.ins().hideBar((MDMainActivity) mContext,type);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void hideProgress(String params,String cr) {
        final Dialog dialog = progressDialog;
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public final void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 202);
    }

    public void installApp(final String params,String cr) {
        requestStorageOrMediaPermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                Map m = MDGsonUtil.jsonToMap(params);

                String apkPath = (String) m.get("appUri");
                String realPath = MDModlueUtil.getRealFilePath(apkPath, mContext.getApplicationContext());

                AppCallbackParams.installApk(realPath,mContext);
            }
        });

    }

    public String isAdbEnable(String params,String cr) {
        int isAdb = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        if (isAdb > 0) {
            return "true";
        }else{
            return "false";
        }
    }

    public String isDeveloperModel(String paramsJsonStr,String cr) {
        int isDevModel = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        if (isDevModel > 0) {
            return "true";
        }else{
            return "false";
        }
    }

    public String locationServicesEnabled(String paramsJsonStr,String cr) {
        boolean isJumpSetting = false;
        try {
            JSONObject jsonObject = new JSONObject(paramsJsonStr);
            isJumpSetting = jsonObject.optBoolean("isJumpSetting");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // 判断GPS是否正常启动
        boolean gpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);


        if(!gpsEnable && !networkEnable){
            if(isJumpSetting){
                // 返回开启GPS导航设置界面
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mContext.startActivity(intent);
            }
            return "false";
        }else{
            return "true";
        }
    }

    public void mail(final String params,String cr) {
        requestStorageOrMediaPermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                EmailBodyParam emailBodyParam = null;
                if(!MDTextUtil.isEmpty(params)){
                    emailBodyParam = MDGsonUtil.getInstance().fromJson(params,EmailBodyParam.class);
                }
                final EmailBodyParam pmodel = emailBodyParam;
                Intent Email = new Intent(Intent.ACTION_SEND_MULTIPLE);
                String[] Recipients = new String[pmodel.recipients.size()];
                for(int i=0;i<Recipients.length;i++){
                    Recipients[i] = pmodel.recipients.get(i);
                }
                //收件人
                Email.putExtra(Intent.EXTRA_EMAIL, Recipients);
                //邮件内容
                Email.putExtra(Intent.EXTRA_TEXT,pmodel.body);
                //邮件标题
                Email.putExtra(Intent.EXTRA_SUBJECT, pmodel.subject);

                ArrayList<Uri> attachments = new ArrayList<>();

                for(int i=0;i<pmodel.attachments.size();i++){
                    if(Build.VERSION.SDK_INT >= 24){
                        Email.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        attachments.add(FileProvider.getUriForFile(mContext,mContext.getPackageName()+".fileProvider",new File(MDFileUtil.getAppSdcardPath()+"/"+ MDWebPathUtil.getFsPath(pmodel.attachments.get(i)))));
                    }else{
                        attachments.add(Uri.parse("file://"+MDFileUtil.getAppSdcardPath()+"/"+ MDWebPathUtil.getFsPath(pmodel.attachments.get(i))));
                    }
                }

                try {
                    //添加附件
                    Email.putParcelableArrayListExtra(Intent.EXTRA_STREAM,attachments);
                    Email.setType("*/*");
                    Email.setType("message/rfc822");
                    Intent.createChooser(Email, "Choose Email Client");
                    mContext.startActivity(Email);
                }catch (Exception e){
                    MDModlueUtil.log("mail--------------->"+e.getLocalizedMessage());
                }
            }
        });

    }

    public void moveTaskToBack(String paramsJsonStr,String cr) {
        if(mContext instanceof MDMainActivity){
            ( (MDMainActivity)mContext).moveTaskToBack(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 201:
                    PhotoRequest photoRequest201 = new PhotoRequest();
                    photoRequest201.type = 101;
                    photoRequest201.put("mdMedia",media);
                    photoRequest201.put("takePhotoPath",photoFile);
                    new PhotoTask(mContext.getApplicationContext()).execute(photoRequest201);
                    break;
                case 202:
                    String picPath = MDUriUtils.getPath(mContext, data.getData());
                    PhotoRequest photoRequest202 = new PhotoRequest();
                    photoRequest202.type = 102;
                    photoRequest202.put("mdMedia",media);
                    photoRequest202.put("picPath",picPath);
                    photoRequest202.put("selectedImageUri",data.getData());
                    new PhotoTask(mContext.getApplicationContext()).execute(photoRequest202);
                    break;
                case 203:  // 视频
                    String videoPath = MDUriUtils.getPath(mContext,data.getData());
                    MediaPlayer player = new MediaPlayer();
                    try {
                        player.setDataSource(videoPath);
                        player.prepare();
                        int duration = player.getDuration();
                        sendMediaResult(true,videoPath,duration,null);
                    } catch (Exception e) {
                        // ignored: no result is reported for an unreadable file
                    }

                    break;
                case 204: // 音频
                    MediaPlayer playerAudio = new MediaPlayer();
                    try {
                        playerAudio.setDataSource(playFile.getPath());
                        playerAudio.prepare();
                        int duration = playerAudio.getDuration();
                        sendMediaResult(true,playFile.getPath(),duration,null);
                    } catch (Exception e) {
                        // ignored: no result is reported for an unreadable file
                    }
                    break;
                case 205:
                    String realPath = MDUriUtils.getPath(mContext,data.getData());
                    copyFile(new File(realPath), new File(exportPath));
                    break;
                case 1007:
                    if (null != permissionCallback) {
                        permissionCallback.onPermissionGranted();
                    }
                    break;
                case 1006:

                    JSONObject obj = new JSONObject();
                    if(resultCode == Activity.RESULT_OK){
                        Uri uri = data.getData();
                        int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                        ContentResolver contentResolver = mContext.getContentResolver();
                        contentResolver.takePersistableUriPermission(uri, takeFlags);
                        try {
                            obj.put("code",0);
                            excuteCallback(imagePath,obj.toString(),null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else {
                        try {
                            obj.put("code",-1);
                            excuteCallback(imagePath,obj.toString(),null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED && !TextUtils.isEmpty(callbackId)) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("msg","用户取消");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            excuteCallback(callbackId, null, obj.toString());
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void openApp(String paramsJsonStr,String cr) {
        if (MDTextUtil.isEmpty(paramsJsonStr)) {
            MDModlueUtil.log("参数不能为空！");
            return;
        }
        AppCallbackParams.openApp(paramsJsonStr,this.mdWebview.getName(),cr,this.mContext,this);
    }

    public String openDatabase(String key, String callbackId) {
        String status = "false";
        try {
            boolean openDatabase = this.dbControl.openDatabase(mContext,key);
            if (openDatabase) {
                status = "true";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (SqliteDBControl.DataBaseOpenFailException e){
            e.printStackTrace();

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("code",-10);
                jsonObject.put("msg", "缺少数据库访问权限，请检查存储权限或尝试更换数据库位置");
                excuteCallback(callbackId,jsonObject.toString(),null);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return "-10";
        }
        Map<String, Object> jm = new HashMap<>();
        jm.put("status", Boolean.valueOf("true".equals(status)));
        String ms = MDGsonUtil.getInstance().toJson(jm);

        if(TextUtils.isEmpty(callbackId)){
            return ms;
        }else{
            CallbackInfo info = new CallbackInfo();
            info.callbackId = callbackId;
            info.data = ms;
            mdWebview.excuteCallback(info);
            return null;
        }
    }

    public void openDatabaseAsyn(final String params, final String callbackId) {

        if(TextUtils.isEmpty(callbackId)){
            MDModlueUtil.log("当前 api 不支持同步数据返回");
            return;
        }
        requestStorageOrMediaPermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                String status = "false";
                try {
                    boolean openDatabase = dbControl.openDatabase(mContext,params);
                    if (openDatabase) {
                        status = "true";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (SqliteDBControl.DataBaseOpenFailException e){
                    e.printStackTrace();

                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("code",-1);
                        jsonObject.put("msg", "缺少数据库访问权限，请检查存储权限或尝试更换数据库位置");
                        excuteCallback(callbackId,jsonObject.toString(),null);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    return;
                }

                Map<String, Object> jm = new HashMap<>();
                jm.put("status", Boolean.valueOf("true".equals(status)));
                String ms = MDGsonUtil.getInstance().toJson(jm);

                CallbackInfo info = new CallbackInfo();
                info.callbackId = callbackId;
                info.data = ms;
                mdWebview.excuteCallback(info);

            }
        });
    }

    public void openFrame(String param, String callbackId) {
        if(MDTextUtil.isEmpty(param)){
            return;
        }
        WindowParam windowParam = MDGsonUtil.getInstance().fromJson(param,WindowParam.class);

        if(MDTextUtil.isEmpty(windowParam.name) || MDTextUtil.isEmpty(windowParam.url)){
            LogUtil.log("", 2, "name或者url为空", 0);
            return;
        }

        if(MDTextUtil.isEmpty(windowParam.bgColor)){
            windowParam.bgColor = MDConstants.FRAME_BACKGROUNDCOLOR;
        }
        JsonElement pageParamJo = windowParam.pageParam;
        if(null != pageParamJo){
            windowParam.mdpageParams = pageParamJo.toString();
        }

        windowParam.realUrl = MDWebPathUtil.getUrlNativePath(mContext,windowParam.url,mdWebview.getUrl());

        this.mdWebview.getWindow().openFrame(mdWebview.getMdModleManager(),windowParam);
    }

    public void openFrameGroup(String params, String callbackId) {
        if(MDTextUtil.isEmpty(params)){
            return;
        }
        WindowParam windowParam = MDGsonUtil.getInstance().fromJson(params,WindowParam.class);
        JsonElement pageParamJo = windowParam.pageParam;
        if(null != pageParamJo){
            windowParam.mdpageParams = pageParamJo.toString();
        }

        ArrayList<WindowParam> frames = windowParam.frames;
        if(null != frames){
            for(WindowParam _windowParam : frames){
                _windowParam.realUrl = MDWebPathUtil.getUrlNativePath(mContext,_windowParam.url,mdWebview.getUrl());

                pageParamJo = _windowParam.pageParam;
                if(null != pageParamJo){
                    _windowParam.mdpageParams = pageParamJo.toString();
                }
            }
        }
        this.mdWebview.getWindow().openFrameGroup(mdWebview,windowParam,mdWebview.getName(),callbackId);
    }

    public void openKeyboard(String params,String cr) {
        if(mContext != null){
            View focusView = ((MDMainActivity) mContext).getCurrentFocus();
            if (focusView != null){
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if(imm != null){
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED ,0);
                }
            }
        }
    }

    public void openMApp(String paramsJsonStr,String cr) {
        if(MDTextUtil.isEmpty(paramsJsonStr)){
            return;
        }

        AppInitializer.getInstance().init(MDApplication.getInstance());
        WidgetParams params = MDJsonUtil.fromJson(paramsJsonStr, WidgetParams.class);

        MicroApplication.getInstance(((Activity) mContext).getApplication())
                .setPublicKey(MDModlueUtil.getMicroAppPublicKey(mContext));

        loadWidget(paramsJsonStr,cr,params);

    }
}
