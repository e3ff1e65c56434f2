package com.pelronor.hybird.md.engine.bridge;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import androidx.fragment.app.FragmentActivity;
import com.pelronor.ActionSheetFragment;
import com.pelronor.AppCallbackParams;
import com.pelronor.ErrorHelper;
import com.pelronor.HttpCallback;
import com.pelronor.HttpClientHelper;
import com.pelronor.JSBridgeDispatcher;
import com.pelronor.MdJsExecutor;
import com.pelronor.NotificationHelper;
import com.pelronor.RequestParam;
import com.pelronor.CallbackHelper;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.db.SqliteDBControl;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.MDMedia;
import com.pelronor.hybird.md.engine.entity.MDRequest;
import com.pelronor.hybird.md.engine.entity.UIActionSheetParam;
import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.util.AndroidWorkaround;
import com.pelronor.hybird.md.engine.util.LocationConverterUtil;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDHttpUtil;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONException;
import org.json.JSONObject;

// Native module "md" that exposes device and UI functions to the web layer.
public class JSBridge extends MDModule implements INativieMethod{

    public static final String ACTION_RESTART = "com.pelronor.micro.restart";
    public static final String ACTION_START_NEW = "com.pelronor.micro.startnew";
    public static final String MODULE_NAME = "md";

    public static MDModule currentInstance;
    public static final int REQUEST_CODE_1006 = 1006;
    public static final int REQUEST_CODE_1007 = 1007;
    public static final int REQUEST_CODE_301 = 301;

    public static final int REQUEST_CODE_101 = 101;
    public static final int REQUEST_CODE_102 = 102;
    public static final int REQUEST_CODE_103 = 103;
    public static final int REQUEST_CODE_201 = 201;
    public static final int REQUEST_CODE_202 = 202;
    public static final int REQUEST_CODE_205 = 205;
    public static final int REQUEST_CODE_204 = 204;
    public static final int REQUEST_CODE_203 = 203;

    public static final String DEVICE_UUID = "deviceUuid";

    public Uri fileUri;
    public IPermission permissionCallback;
    public CallbackHelper callbackHelper;
    public ProgressDialog progressDialog;
    public int mode = 0;
    public String pendingCallbackId;
    public LocationManager locationManager;
    public Criteria criteria;
    public LocationListener locationListener;
    public double latitude;
    public double longitude;
    public String locationCallbackId;
    public MDMedia media;
    public MediaRecorder mediaRecorder;
    public MediaPlayer mediaPlayer;
    public File recordFile;
    public File outputFile;
    public String recordCallbackId;
    public String playCallbackId;
    public String mediaCallbackId;

    public UIActionSheetParam actionSheetParam = null;
    public AtomicReference<String> cachedDeviceId = new AtomicReference<>();
    public SqliteDBControl dbControl;

    public JSBridge(Context context, MDWebview webview) {
        super(context, webview);
        setModuleName(MODULE_NAME);
        dbControl = new SqliteDBControl();
        currentInstance = this;
    }

    public final void requestStorageAndPhonePermission(IPermission permission){
        String[] PERMISSION_LIST = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE
        };
        setPermiss(PERMISSION_LIST, new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                permission.onPermissionGranted();
            }
            @Override
            public void onPermissionDenied(String[] deniedPermissions) {
                showPermissionDialog("存储权限、手机权限", "");
            }
        });
    }

    public void ajax(String param, final String callbackId) {
        if(MDTextUtil.isEmpty(param)) return;
        final MDRequest request = MDJsonUtil.fromJson(param, MDRequest.class);
        if(MDTextUtil.isEmpty(request.url)) return;

        RequestParam requestParam = MDHttpUtil.createRequestParam(param, mContext);

        final CallbackInfo info = new CallbackInfo();
        info.callbackId = callbackId;
        //需要对URL进行转码
        if(request.method.equals("instance")) {
            request.url = Uri.encode(request.url, "/?:=&#@+$");
        }

        HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void onSuccess(Map<String, Object> headers, String body) {
                StringBuilder sb = new StringBuilder("{");

                try {
                    sb.append("\"status\":").append(1).append(",");
                    sb.append("\"body\":");
                    if (!TextUtils.isEmpty(body)) {
                        boolean isJSON = body.startsWith("{") || body.startsWith("[");
                        if (isJSON) {
                            sb.append(body);
                        } else {
                            sb.append("\"").append(MdJsExecutor.escapeJsString(body)).append("\"");
                        }
                    } else {
                        sb.append("{}");
                    }
                    sb.append(",");

                    com.alibaba.fastjson.JSONObject hs = new com.alibaba.fastjson.JSONObject();
                    if (request.returnAll && headers != null) {
                        for (Map.Entry<String, Object> item : headers.entrySet()) {
                            hs.put(item.getKey(), item.getValue());
                        }
                    }
                    sb.append("\"headers\":").append(hs.toString());
                } catch (com.alibaba.fastjson.JSONException e) {
                    e.printStackTrace();
                }

                sb.append("}");
                info.data = sb.toString();
                excuteCallback(info);
            }

            @Override
            public void onFailure(int status, String message) {
                info.error = ErrorHelper.buildError(status, message);
                excuteCallback(info);
            }

            @Override
            public void onProgress(long progress, long total) {
                if(total == 0L) return;
                if(request.report) {
                    com.alibaba.fastjson.JSONObject jo = new com.alibaba.fastjson.JSONObject();
                    try {
                        jo.put("status", 0);
                        jo.put("progress", (int)(progress * 100L / total));
                    } catch (com.alibaba.fastjson.JSONException e) {
                        e.printStackTrace();
                    }
                    info.data = jo.toString();
                    excuteCallback(info);
                }
            }
        };

        Map<String, String> queryParam = requestParam == null ? null : requestParam.getQueryParams();
        Map<String, String> formParam = requestParam == null ? null : requestParam.getFormParams();
        Map<String, String> headers = requestParam == null ? null : requestParam.getHeaders();
        String requestBody = requestParam == null ? null : requestParam.getRequestBody();
        String contentType = requestParam == null ? null : requestParam.getContentType();

        if (MDTextUtil.isEmpty(request.method) || request.method.equalsIgnoreCase("get")) {
            HttpClientHelper.getInstance().requestText(request.dnsV4First, request.url, queryParam, formParam, headers, request.tag, request.timeout, request.cache, request.ignore_cert, httpCallback);
        } else if (request.method.equalsIgnoreCase("post")) {
            HttpClientHelper.getInstance().postForm(request.dnsV4First, request.url, queryParam, formParam, headers, requestParam.getContentType(), requestBody, request.tag, request.timeout, request.cache, request.ignore_cert, httpCallback);
        } else if (request.method.equalsIgnoreCase("put")) {
            HttpClientHelper.getInstance().requestPut(request.dnsV4First, request.url, queryParam, formParam, headers, request.tag, request.timeout, request.cache, request.ignore_cert, httpCallback);
        } else if (request.method.equalsIgnoreCase("delete")) {
            HttpClientHelper.getInstance().postJson(request.dnsV4First, request.url, queryParam, formParam, headers, request.tag, request.timeout, request.cache, request.ignore_cert, httpCallback);
        } else if (request.method.equalsIgnoreCase("head")) {
            HttpClientHelper.getInstance().requestJson(request.dnsV4First, request.url, queryParam, formParam, headers, request.tag, request.timeout, request.cache, request.ignore_cert, httpCallback);
        }
    }

    public void canGoBack(String param, String callbackId) {
        boolean hasBack;
        if(MDTextUtil.isEmpty(param)) {
            hasBack = mdWebview.canGoBack();
        } else {
            try {
                JSONObject jo = new JSONObject(param);
                String name = jo.optString("name");
                hasBack = mdWebview.getWindow().canGoBack(name);
            } catch (JSONException e) {
                e.printStackTrace();
                hasBack = false;
            }
        }
        JSONObject resultJo = new JSONObject();
        try {
            resultJo.put("status", hasBack);
            excuteCallback(callbackId, resultJo.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void canGoForward(String param, String callbackId) {
        boolean hasForward = false;
        if(MDTextUtil.isEmpty(param)) {
            hasForward = mdWebview.canGoForward();
        } else {
            try {
                JSONObject jo = new JSONObject(param);
                String name = jo.optString("name");
                hasForward = mdWebview.getWindow().canGoForward(name);
            } catch (JSONException e) {
                e.printStackTrace();
                hasForward = false;
            }
        }
        JSONObject resultJo = new JSONObject();
        try {
            resultJo.put("status", hasForward);
            excuteCallback(callbackId, resultJo.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void cancelAjax(String param, String callbackId) {
        if(MDTextUtil.isEmpty(param)) return;
        Map<String, Object> paramMap = MDJsonUtil.jsonToMap(param);
        String tag = (String) paramMap.get("tag");
        if(MDTextUtil.isEmpty(tag)) return;
        HttpClientHelper.getInstance().cancelRequest(tag);
    }

    public void cancelDownload(String param, String callbackId) {
        if(MDTextUtil.isEmpty(param)) return;
        Map<String, Object> paramMap = MDJsonUtil.jsonToMap(param);
        String url = (String) paramMap.get("url");
        if(MDTextUtil.isEmpty(url)) return;
        HttpClientHelper.getInstance().cancelRequest(url);
    }

    public void cancelLocalNotification(String param, String callbackId) {
        if(MDTextUtil.isEmpty(param)) {
            NotificationHelper.getInstance(mContext).cancelNotification(0);
        } else {
            try {
                JSONObject jo = new JSONObject(param);
                int id = jo.getInt("id");
                NotificationHelper.getInstance(mContext).cancelNotification(id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void call(String param, String callbackId) {
        if(MDTextUtil.isEmpty(param)) {
            MDModlueUtil.log("参数不能为空！");
            return;
        }
        Map<String, String> map = MDGsonUtil.jsonToMap(param);
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + map.get("number")));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void bd09ToWgs84(String param, String callbackId) {
        try {
            JSONObject jsonObject = new JSONObject(param);
            LocationConverterUtil.LatLng bd09Lat = new LocationConverterUtil.LatLng(jsonObject.optDouble("lat"), jsonObject.optDouble("lon"));
            LocationConverterUtil.LatLng bd09ToWgs84 = LocationConverterUtil.bd09ToWgs84(bd09Lat);
            double lon = bd09ToWgs84.getLongitude();
            double lat = bd09ToWgs84.getLatitude();
            JSONObject data = new JSONObject();
            try {
                data.put("code", 0);
                data.put("WGS84lat", lat);
                data.put("WGS84lon", lon);
                data.put("status", true);
                excuteCallback(callbackId, data.toString(),null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void actionSheet(String param, final String callbackId) {
        if(!MDTextUtil.isEmpty(param)) {
            actionSheetParam = MDGsonUtil.getInstance().fromJson(param, UIActionSheetParam.class);
            if(actionSheetParam.buttons != null || actionSheetParam.cancelTitle != null || actionSheetParam.destructiveTitle != null || actionSheetParam.title != null) {
                ActionSheetFragment.builder(((FragmentActivity)mContext).getSupportFragmentManager())
                        .setContext(mContext)
                        .setTitle(actionSheetParam.title)
                        .setDestructiveTitle(actionSheetParam.destructiveTitle)
                        .setCancelTitle(actionSheetParam.cancelTitle)
                        .setTag(mContext.getClass().getSimpleName())
                        .setButtons(actionSheetParam.buttons)
                        .setDestructiveListener(new ActionSheetFragment.DestructiveListener() {
                            @Override
                            public void onDestructive() {
                                CallbackInfo info = new CallbackInfo();
                                info.callbackId = callbackId;
                                Map<String, Object> result = new HashMap<>();
                                result.put("cancelClicked", true);
                                result.put("destructiveClicked", false);
                                result.put("buttonIndex", 0);
                                info.data = MDGsonUtil.getInstance().toJson(result);
                                excuteCallback(info);
                            }
                        })
                        .setCancelListener(new ActionSheetFragment.CancelListener() {
                            @Override
                            public void onCancel() {
                                CallbackInfo info = new CallbackInfo();
                                info.callbackId = callbackId;
                                Map<String, Object> result = new HashMap<>();
                                result.put("cancelClicked", false);
                                result.put("destructiveClicked", true);
                                result.put("buttonIndex", 0);
                                info.data = MDGsonUtil.getInstance().toJson(result);
                                excuteCallback(info);
                            }
                        }
                ).setItemClickListener(new ActionSheetFragment.ItemClickListener() {
                    @Override
                    public void onItemClick2(int which) {
                        CallbackInfo info = new CallbackInfo();
                        info.callbackId = callbackId;
                        Map<String, Object> result = new HashMap<>();
                        result.put("cancelClicked", false);
                        result.put("destructiveClicked", false);
                        result.put("buttonIndex", which + 1);
                        info.data = MDGsonUtil.getInstance().toJson(result);
                        excuteCallback(info);
                    }
                }).show();
            }
        }
    }

    public void addEventListener(String param, String callbackId) {
        if(MDTextUtil.isEmpty(param)) return;
        Map<String, String> paramMap = MDGsonUtil.jsonToMap(param);
        String event = paramMap.get("name");
        if(MDTextUtil.isEmpty(event)) return;

        if(event.equals("scrolltotop")) {
            String threshold = paramMap.get("extra");
            if(MDTextUtil.isEmpty(threshold)) {
                MDConstants.THRESHOLDTOP =0;
            } else {
                try {
                    JSONObject jo = new JSONObject(threshold);
                    int t = jo.optInt("threshold");
                    MDConstants.THRESHOLDTOP = t;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if(event.equals("scrolltobottom")) {
            String threshold = paramMap.get("extra");
            if(MDTextUtil.isEmpty(threshold)) {
                MDConstants.THRESHOLDBOTTOM = 0;
            } else {
                try {
                    JSONObject jo = new JSONObject(threshold);
                    int t = jo.optInt("threshold");
                    MDConstants.THRESHOLDBOTTOM = t;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if(event.equals("keyboardshow") || event.equals("keyboardhide")) {
            AndroidWorkaround.assistActivity((Activity)mContext);
        }


        mdWebview.addEvent(event, callbackId);
    }

    public void alert(String param, String callbackId) {
        UIAlertParam alertParam = null;
        if(!MDTextUtil.isEmpty(param)) {
            alertParam = MDGsonUtil.getInstance().fromJson(param, UIAlertParam.class);
        }

        Activity ac = MDApplication.getInstance().getStack().getTopActivity();
        if(ac.isDestroyed() || ac.isFinishing()) {
            mdWebview.getWindow().alert(alertParam, mContext);
        } else {
            mdWebview.getWindow().alert(alertParam, MDApplication.getInstance().getStack().getTopActivity());
        }
    }

    public String appIsInstalled(String param, String callbackId) {
        Map<String, String> paramMap = MDGsonUtil.jsonToMap(param);
        boolean result = AppCallbackParams.isAppInstalled((String)paramMap.get("appBundle"), mContext);
        return result + "";
    }

    public final void requestStorageOrMediaPermission(IPermission permission){
        permissionCallback = permission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            String[] PERMISSION_LIST = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            setPermiss(PERMISSION_LIST, new PermissionUtils.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    permission.onPermissionGranted();
                }
                @Override
                public void onPermissionDenied(String[] deniedPermissions) {
                    showPermissionDialog("存储权限", "");
                }
            });
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
            String[] PERMISSION_LIST = {
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            };
            setPermiss(PERMISSION_LIST, new PermissionUtils.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    permission.onPermissionGranted();
                }
                @Override
                public void onPermissionDenied(String[] deniedPermissions) {
                    showPermissionDialog("存储权限", "");
                }
            });
        }
    }

    public final void requestPhoneStatePermission(IPermission permission){
        String[] PERMISSION_LIST = {
                Manifest.permission.READ_PHONE_STATE
        };
        setPermiss(PERMISSION_LIST, new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                permission.onPermissionGranted();
            }
            @Override
            public void onPermissionDenied(String[] deniedPermissions) {
                showPermissionDialog("手机权限", "");
            }
        });
    }

    public void bringFrameToFront(String param, String callbackId) {
        if(MDTextUtil.isEmpty(param)) return;
        Map<String, String> paramMap = MDGsonUtil.jsonToMap(param);
        String from = paramMap.get("from");
        if(MDTextUtil.isEmpty(from)) return;
        String to = paramMap.get("to");
        mdWebview.getWindow().bringFrameToFront(from, to);
    }

    @Override
    public String callNative(String functionName, String param, String callbackId) {
        return JSBridgeDispatcher.dispatch(this, functionName, param, callbackId);
    }
}
