/*
 * Bridges calls from web pages to native Android features. callNative passes a function name to
 * JSBridgeDispatcher, which invokes the matching public method here with a JSON parameter string
 * and a callbackId. Methods either return a string for a synchronous call or reply later through
 * excuteCallback, and many of them run their work inside a setPermiss or
 * requestStorageOrMediaPermission grant listener. Media capture keeps its state in fields (media,
 * callbackId, photoFile, playFile, exportPath) from the launching call until onActivityResult, and
 * PhotoTask finishes photo work off the main thread. Device identity is kept in memory, in
 * CacheManager and in an encrypted file on external storage.
 */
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
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import com.pelronor.ActivityHost;
import com.pelronor.DeviceInfoHelper;
import com.pelronor.PermissionHelper;
import com.pelronor.PromptBuilder;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.entity.FrameAnimation;
import com.pelronor.hybird.md.engine.entity.MDDownload;
import com.pelronor.hybird.md.engine.entity.PermissonParams;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.ui.mob.MobActivity;
import com.pelronor.hybird.md.engine.util.MDBuildConfigUtil;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.window.MDWindow;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import com.github.gzuliyujiang.oaid.DeviceID;
import com.pelronor.hybird.md.engine.entity.AddressComponent;
import com.pelronor.hybird.md.engine.entity.ExecuteSqlReq;
import com.pelronor.hybird.md.engine.entity.ExecuteSqlRes;
import com.pelronor.hybird.md.engine.entity.GetPrefsReq;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDImageUtil;
import com.pelronor.hybird.md.engine.util.MDSharedPreference;
import com.pelronor.PreferenceStore;
import com.pelronor.LogUtil;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Random;
import java.util.UUID;
import android.app.Dialog;
import android.content.ContentResolver;
import android.provider.MediaStore;
import android.view.View;
import androidx.core.content.FileProvider;
import com.google.gson.JsonElement;
import com.pelronor.AppInitializer;
import com.pelronor.CacheManager;
import com.pelronor.hybird.md.engine.entity.EmailBodyParam;
import com.pelronor.hybird.md.engine.ui.mob.lunch.widget.WidgetParams;
import com.pelronor.hybird.md.engine.util.MDUriUtils;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;
import com.pelronor.immersionbar.ImmersionUtils;
import com.pelronor.microapplication.MicroApplication;
import java.io.FileOutputStream;
import java.io.InputStream;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.DatePicker;
import android.widget.TimePicker;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.pelronor.RequestPermissionDialog;
import com.pelronor.WinCloseListener;
import com.pelronor.hybird.md.engine.entity.UIDatePickerParam;
import com.pelronor.hybird.md.engine.entity.UIPromptParam;
import android.app.Service;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Debug;
import android.util.ArrayMap;
import com.pelronor.ToastUtils;
import com.pelronor.hybird.md.engine.device.MDAudioManager;
import com.pelronor.hybird.md.engine.entity.SmsParam;
import com.pelronor.hybird.md.engine.entity.UIToastParam;
import com.pelronor.hybird.md.engine.util.BadgeUtil;
import com.pelronor.hybird.md.engine.util.MDBrightnessUtil;
import com.pelronor.hybird.md.engine.util.StatusBarUtils;
import com.pelronor.LocationCallback;
import java.util.Date;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.UriPermission;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.webkit.MimeTypeMap;
import com.blankj.utilcode.util.ActivityUtils;
import com.alibaba.fastjson.JSON;
import com.pelronor.hybird.md.engine.bridge.luban.Luban;
import com.pelronor.hybird.md.engine.entity.WindowAnimation;
import com.pelronor.hybird.md.engine.util.AppInfoUtil;
import com.pelronor.hybird.module.mdyhModule.JNIUtils;
import com.pelronor.DownloadCallback;
import com.pelronor.ReceiverRegistration;
import com.pelronor.mdmodule.R;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.telephony.SmsManager;
import com.pelronor.WidgetManager;
import com.pelronor.microapplication.entity.UnZipResult;
import com.pelronor.microapplication.utils.DefaultZip;
import com.pelronor.PluginResult;
import com.pelronor.ExtraDataHolder;
import java.lang.ref.WeakReference;

// Native module "md" that exposes device and UI functions to the web layer.
public class JSBridge extends MDModule implements INativieMethod{

    /**
     * Action for the local broadcast handled by RestartReceiver. openWidgetWindow registers that
     * receiver under this key in MDMainActivity.broadcastReceiverMap, and the map entry keeps it
     * from being registered twice.
     */
    public static final String ACTION_RESTART = "com.pelronor.micro.restart";
    /**
     * Key under which a StartAppReceiver registration sits in broadcastReceiverMap; the receiver
     * unregisters itself through this entry before it opens a micro app.
     */
    public static final String ACTION_START_NEW = "com.pelronor.micro.startnew";
    /**
     * Module name the constructor passes to setModuleName.
     */
    public static final String MODULE_NAME = "md";

    /**
     * Overwritten by every constructor call, so it holds the bridge created most recently;
     * startLocation hands it to CallbackHelper.start.
     */
    public static MDModule currentInstance;
    /**
     * Request codes given to startActivityForResult; onActivityResult switches on them.
     * REQUEST_CODE_ANDROID_DATA answers the folder picker that requestGrantAndroidData opens.
     */
    public static final int REQUEST_CODE_ANDROID_DATA = 1006;
    /**
     * onActivityResult and PhotoTask both treat 1007 as a return from a settings screen and run
     * permissionCallback again.
     */
    public static final int REQUEST_CODE_1007 = 1007;
    public static final int REQUEST_CODE_301 = 301;

    /**
     * PHOTO_TAKEN and PHOTO_SELECTED are not activity request codes: they tag the PluginResult
     * handed to PhotoTask and select its branch in doInBackground and onPostExecute.
     */
    public static final int PHOTO_TAKEN = 101;
    public static final int PHOTO_SELECTED = 102;
    public static final int REQUEST_CODE_103 = 103;
    /**
     * Camera, gallery, video and recorder request codes; each one matches a single case in
     * onActivityResult.
     */
    public static final int REQUEST_CODE_TAKE_PHOTO = 201;
    public static final int REQUEST_CODE_PICK_PHOTO = 202;
    public static final int REQUEST_CODE_RECORD_AUDIO = 205;
    public static final int REQUEST_CODE_RECORD_VIDEO = 204;
    public static final int REQUEST_CODE_PICK_VIDEO = 203;

    /**
     * SharedPreferences key under which getDeviceByUUId keeps the id it generated.
     */
    public static final String DEVICE_UUID = "deviceUuid";

    public Uri fileUri;
    /**
     * Stored by requestStorageOrMediaPermission so that a result with request code 1007 can call
     * it again.
     */
    public IPermission permissionCallback;
    /**
     * Created on the first granted startLocation and reused by every later call.
     */
    public CallbackHelper callbackHelper;
    /**
     * Only one progress dialog exists at a time: showProgress creates a new one when this is null
     * or not showing, and hideProgress dismisses it.
     */
    public ProgressDialog progressDialog;
    public int mode = 0;
    /**
     * Callback for the location calls. The CallbackHelper listener reads this field on each
     * update, so updates go to whichever startLocation call came last.
     */
    public String pendingCallbackId;
    public LocationManager locationManager;
    public Criteria criteria;
    public LocationListener locationListener;
    public double latitude;
    public double longitude;
    public String locationCallbackId;
    /**
     * Options from the last getMedia call. PhotoTask, handlePhotoResult and compressImage read its
     * destinationType, compression limits and album flag.
     */
    public MDMedia media;
    public MediaRecorder mediaRecorder;
    public MediaPlayer mediaPlayer;
    public File recordFile;
    public File outputFile;
    public String recordCallbackId;
    public String playCallbackId;
    public String mediaCallbackId;

    public UIActionSheetParam actionSheetParam = null;
    /**
     * Holds the id that getDeviceId found, so later calls return it without probing again.
     */
    public AtomicReference<String> cachedDeviceId = new AtomicReference<>();
    /**
     * Serves every database method here: open, close, execSql, queryList and transaction.
     */
    public SqliteDBControl dbControl;

    /**
     * Registers this bridge under the module name, creates its database helper and records it as
     * currentInstance.
     */
    public JSBridge(Context context, MDWebview webview) {
        super(context, webview);
        setModuleName(MODULE_NAME);
        dbControl = new SqliteDBControl();
        currentInstance = this;
    }

    /**
     * Asks for storage read and write and phone-state permissions in one request. On denial a
     * dialog names the missing permissions and the given callback is not called.
     */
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

    /**
     * Parses the same JSON twice: into MDRequest for method, flags and url, and through MDHttpUtil
     * into RequestParam for the query, form, header, body and certificate maps. An empty param or
     * url returns without any reply.
     */
    public void ajax(String param, final String callbackId) {
        if(MDTextUtil.isEmpty(param)) return;
        final MDRequest request = MDJsonUtil.fromJson(param, MDRequest.class);
        if(MDTextUtil.isEmpty(request.url)) return;

        RequestParam requestParam = MDHttpUtil.createRequestParam(param, mContext);

        final CallbackInfo info = new CallbackInfo();
        info.callbackId = callbackId;
        //需要对URL进行转码
        if("instance".equals(request.method)) {
            // The characters in the second argument stay literal and everything else is
            // percent-encoded; for example a space becomes %20 while "?" and "&" survive.
            request.url = Uri.encode(request.url, "/?:=&#@+$");
        }

        HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void onSuccess(Map<String, Object> headers, String body) {
                // The success JSON is built by hand so that a JSON body is embedded as a value
                // instead of a quoted string; for example the body ok with no braces yields
                // {"status":1,"body":"ok","headers":{}}.
                StringBuilder sb = new StringBuilder("{");

                try {
                    sb.append("\"status\":").append(1).append(",");
                    sb.append("\"body\":");
                    if (!TextUtils.isEmpty(body)) {
                        // A body starting with "{" or "[" is appended as it is, any other body is
                        // escaped and quoted, and an empty body becomes {}.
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
                    // Response headers are copied only when the request set returnAll; otherwise
                    // the headers field is an empty object.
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
                // A failure sends only the error built from the status and message; the data field
                // stays unset.
                info.error = ErrorHelper.buildError(status, message);
                excuteCallback(info);
            }

            @Override
            public void onProgress(long progress, long total) {
                // Skips the report when the total size is unknown (0), which also avoids dividing
                // by zero.
                if(total == 0L) return;
                // Progress reports go out only when report is set. They reuse the callbackId of
                // the final result and carry status 0 to tell them apart from the final status 1;
                // for example 512 of 2048 bytes gives progress 25.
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

        // requestParam may be null, and then every map and the body are passed as null.
        Map<String, String> queryParam = requestParam == null ? null : requestParam.getQueryParams();
        Map<String, String> formParam = requestParam == null ? null : requestParam.getFormParams();
        Map<String, String> headers = requestParam == null ? null : requestParam.getHeaders();
        String requestBody = requestParam == null ? null : requestParam.getRequestBody();
        Map<String, String> certificate = requestParam == null ? null : requestParam.getCertificate();

        // An empty method defaults to GET and each other supported method calls its own helper. A
        // method matching no branch sends nothing, and the callback is never invoked.
        if (MDTextUtil.isEmpty(request.method) || request.method.equalsIgnoreCase("get")) {
            HttpClientHelper.getInstance().requestText(request.dnsV4First, request.url, queryParam, headers, certificate, request.tag, request.timeout, request.cache, request.ignore_cert, httpCallback);
        } else if (request.method.equalsIgnoreCase("post")) {
            HttpClientHelper.getInstance().postForm(request.dnsV4First, request.url, formParam, headers, certificate, requestParam.getFileParams(), requestBody, request.tag, request.timeout, request.cache, request.ignore_cert, httpCallback);
        } else if (request.method.equalsIgnoreCase("put")) {
            HttpClientHelper.getInstance().requestPut(request.dnsV4First, request.url, queryParam, headers, certificate, request.tag, request.timeout, request.cache, request.ignore_cert, httpCallback);
        } else if (request.method.equalsIgnoreCase("delete")) {
            HttpClientHelper.getInstance().postJson(request.dnsV4First, request.url, queryParam, headers, certificate, request.tag, request.timeout, request.cache, request.ignore_cert, httpCallback);
        } else if (request.method.equalsIgnoreCase("head")) {
            HttpClientHelper.getInstance().requestJson(request.dnsV4First, request.url, queryParam, headers, certificate, request.tag, request.timeout, request.cache, request.ignore_cert, httpCallback);
        }
    }

    /**
     * With no param the question goes to this webview; with {"name":...} the window resolves the
     * named frame. A malformed param counts as having no back history, and the reply is
     * {"status":true} or {"status":false}.
     */
    public void canGoBack(String param, String callbackId) {
        boolean hasBack;
        if(MDTextUtil.isEmpty(param)) {
            hasBack = mdWebview.canGoBack();
        } else {
            try {
                JSONObject jo = new JSONObject(param);
                String name = jo.optString("name");
                hasBack = mdWebview.getMdWindow().canGoBack(name);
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

    /**
     * Mirrors canGoBack for forward history: an empty param asks this webview, a name asks the
     * window, and a parse failure reports false.
     */
    public void canGoForward(String param, String callbackId) {
        boolean hasForward = false;
        if(MDTextUtil.isEmpty(param)) {
            hasForward = mdWebview.canGoForward();
        } else {
            try {
                JSONObject jo = new JSONObject(param);
                String name = jo.optString("name");
                hasForward = mdWebview.getMdWindow().canGoForward(name);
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

    /**
     * Cancels the ajax request whose tag matches the tag in the param. Requests sent without a tag
     * cannot be cancelled here, and no reply is sent.
     */
    public void cancelAjax(String param, String callbackId) {
        if(MDTextUtil.isEmpty(param)) return;
        Map<String, String> paramMap = MDJsonUtil.jsonToMap(param);
        String tag = (String) paramMap.get("tag");
        if(MDTextUtil.isEmpty(tag)) return;
        HttpClientHelper.getInstance().cancelRequest(tag);
    }

    /**
     * download passes its url as the request tag, so cancelling with the same url reaches that
     * transfer.
     */
    public void cancelDownload(String param, String callbackId) {
        if(MDTextUtil.isEmpty(param)) return;
        Map<String, String> paramMap = MDJsonUtil.jsonToMap(param);
        String url = (String) paramMap.get("url");
        if(MDTextUtil.isEmpty(url)) return;
        HttpClientHelper.getInstance().cancelRequest(url);
    }

    /**
     * With no param the notification with id 0 is cancelled; otherwise the numeric id from the
     * param is used, and a missing or non-numeric id is only logged.
     */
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

    /**
     * Opens the dialer with the number filled in; ACTION_DIAL does not place the call. NEW_TASK
     * lets the intent start even when mContext is not an activity.
     */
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

    /**
     * Converts a BD09 lat/lon pair to WGS84 and replies with code 0, status true and
     * WGS84lat/WGS84lon. An unparsable param is rethrown as a RuntimeException.
     */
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

    /**
     * The sheet is shown only when at least one of buttons, cancel title, destructive title or
     * title is given. Destructive and cancel both report buttonIndex 0 and differ only in their
     * flags; list items report which + 1, so the first button is 1.
     */
    public void actionSheet(String param, final String callbackId) {
        if(!MDTextUtil.isEmpty(param)) {
            actionSheetParam = MDGsonUtil.getInstance().fromJson(param, UIActionSheetParam.class);
            if(actionSheetParam.buttons != null || actionSheetParam.cancelTitle != null || actionSheetParam.destructiveTitle != null || actionSheetParam.title != null) {
                // mContext must be a FragmentActivity; the fragment tag is the activity's simple
                // class name.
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
                                result.put("cancelClicked", false);
                                result.put("destructiveClicked", true);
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
                                result.put("cancelClicked", true);
                                result.put("destructiveClicked", false);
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

    /**
     * Registers callbackId for the named event on this webview after any event-specific setup
     * below; an empty param or name does nothing.
     */
    public void addEventListener(String param, String callbackId) {
        if(MDTextUtil.isEmpty(param)) return;
        Map<String, String> paramMap = MDGsonUtil.jsonToMap(param);
        String event = paramMap.get("name");
        if(MDTextUtil.isEmpty(event)) return;

        // Scroll thresholds live in static MDConstants fields, so they apply to every webview. A
        // missing extra resets the threshold to 0, and an unparsable extra keeps the old value.
        if(event.equals("scrolltotop")) {
            String threshold = paramMap.get("extra");
            if(MDTextUtil.isEmpty(threshold)) {
                MDConstants.THRESHOLDTOP =0;
            } else {
                try {
                    JSONObject jo = new JSONObject(threshold);
                    MDConstants.THRESHOLDTOP = jo.optInt("threshold");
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
                    MDConstants.THRESHOLDBOTTOM = jo.optInt("threshold");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if(event.equals("keyboardshow") || event.equals("keyboardhide")) {
            // Keyboard show and hide events need AndroidWorkaround installed on the activity
            // before they can be reported.
            AndroidWorkaround.assistActivity((Activity)mContext);
        }


        mdWebview.addEvent(event, callbackId);
    }

    /**
     * Shows the alert on the top activity of the app stack, or on mContext when that activity is
     * finishing or destroyed. No reply is sent.
     */
    public void alert(String param, String callbackId) {
        UIAlertParam alertParam = null;
        if(!MDTextUtil.isEmpty(param)) {
            alertParam = MDGsonUtil.getInstance().fromJson(param, UIAlertParam.class);
        }

        Activity ac = MDApplication.getInstance().getStack().getTopActivity();
        if(ac.isDestroyed() || ac.isFinishing()) {
            mdWebview.getMdWindow().alert(alertParam, mContext);
        } else {
            mdWebview.getMdWindow().alert(alertParam, MDApplication.getInstance().getStack().getTopActivity());
        }
    }

    /**
     * Synchronous: returns "true" or "false" for the package named by appBundle.
     */
    public String appIsInstalled(String param, String callbackId) {
        Map<String, String> paramMap = MDGsonUtil.jsonToMap(param);
        boolean result = AppCallbackParams.isAppInstalled((String)paramMap.get("appBundle"), mContext);
        return result + "";
    }

    /**
     * Picks the permission set by API level: API 23 to 32 asks for external storage read and
     * write, and API 33 or later asks for media image and video access, adding the user-selected
     * visual media permission from API 34. Denial shows a dialog and does not call the callback.
     */
    public final void requestStorageOrMediaPermission(IPermission permission){
        permissionCallback = permission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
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
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            // READ_MEDIA_VISUAL_USER_SELECTED exists from Android 14 on
            String[] PERMISSION_LIST = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            } : new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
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

    /**
     * Same shape as the other request helpers, for the phone-state permission alone.
     */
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

    /**
     * Moves frame "from" in front of frame "to"; "to" may be absent and is then passed as null.
     */
    public void bringFrameToFront(String param, String callbackId) {
        if(MDTextUtil.isEmpty(param)) return;
        Map<String, String> paramMap = MDGsonUtil.jsonToMap(param);
        String from = paramMap.get("from");
        if(MDTextUtil.isEmpty(from)) return;
        String to = paramMap.get("to");
        mdWebview.getMdWindow().bringFrameToFront(from, to);
    }

    @Override
    public String callNative(String functionName, String param, String callbackId) {
        // Every call from the page enters here. The dispatcher finds the method by its name and
        // returns that method's result string to the page.
        return JSBridgeDispatcher.dispatch(this, functionName, param, callbackId);
    }
    public Uri uri;
    public String tempValue;
    public String deviceId;

    /**
     * Replies with one of four codes: -3 when the build config or type mapping is too old, -2 when
     * a permission was not enabled for the app at build time, -1 with permissList when some
     * permissions are enabled but not granted, and 0 when all are granted.
     */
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
            // With a "type" array, PermissionHelper expands each type into platform permissions. A
            // type with no mapping ends the call with -3, and an empty combined list ends it with
            // -2.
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
                // Without types, the raw permission names are checked against the Base64-decoded
                // PERMISSCONTENT build value; any name that appears in an unSelect item ends the
                // call with -2.
                permissList = jsonObject.optJSONArray("permissList");
                if (permissList == null) permissList = new JSONArray();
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
                    // Entries that are not strings leave their slot in permiss null.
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
            // checkPermiss returns the permissions still not granted; the reply is then written
            // into the same result object that the early exits use.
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

    /**
     * The update runs only from MDMainActivity with a non-empty micro app config whose update flag
     * is true. Codes: -1 for an empty param, -3 when the update is disabled, -4 from onComplete,
     * and each runMicroAppUpdate event forwarded with its own code and message.
     */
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
                        // The version header comes from the loaded config's appInfo when present,
                        // otherwise from the package version.
                        String version = MDResourcesUtil.getPackageVersion();
                        if (configInfo != null && configInfo.appInfo != null) {
                            version = configInfo.appInfo.version;
                        }
                        if (update) {
                            // The update request carries the version, the channel from the
                            // config's android block and the caller's ticket as headers.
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

    /**
     * Forwards the ticket to the main activity's widget update check. Outside MDMainActivity
     * nothing happens, and no reply is sent either way.
     */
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
        // Also removes the listener registered on locationManager, so location updates stop when
        // the bridge is cleaned up.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Removes session and persistent cookies through the legacy CookieSyncManager, empties this
     * webview's cache and drops the MDCookie entry kept in CacheManager.
     */
    public void cleanCookie(String paramStr, String callbackId) {
        CookieSyncManager.createInstance(mContext);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().removeSessionCookie();
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();

        if (mdWebview != null) {
            mdWebview.clearCache(true);
        }

        CacheManager.getInstance(mContext).removeValue(mContext, "MDCookie");
    }

    /**
     * Finishes every activity on the application stack.
     */
    public void closeApp(String param, String callbackId) {
        MDApplication.getInstance();
        MDApplication.getStack().finishAllActivities();
    }

    /**
     * Synchronous when callbackId is empty and returns {"status":...}; otherwise it replies
     * through the callback and returns null. executeSql, selectSql, transaction and openDatabase
     * follow the same pattern.
     */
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

    /**
     * Callback-only variant: an empty callbackId is refused, and the database is closed only after
     * storage permission is granted.
     */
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

    /**
     * Without a param this frame closes itself by its own name; with a param, a missing name does
     * nothing.
     */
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
        MDWindow window = mdWebview.getMdWindow();
        window.closeFrame(name);
    }

    /**
     * Needs a non-empty name; an empty param or name does nothing.
     */
    public void closeFrameGroup(String param, String callbackId) {
        String name = null;
        if (!MDTextUtil.isEmpty(param)) {
            HashMap<String, String> map = MDGsonUtil.jsonToMap(param);
            name = map.get("name");
            if (MDTextUtil.isEmpty(name)) {
                return;
            }
            MDWindow window = mdWebview.getMdWindow();
            window.closeFrameGroup(name);
        }
    }

    /**
     * Hides the keyboard through the focused view's window token; without a focused view there is
     * no token and nothing happens.
     */
    public void closeKeyboard(String param, String callbackId) {
        if (mContext == null) {
            return;
        }
        if (((Activity) mContext).getCurrentFocus() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(((Activity) mContext).getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Only a micro app activity (MobActivity) on top of the stack is finished and removed; the
     * host activity is left alone.
     */
    public void closeMApp(String param, String callbackId) {
        MDApplication.getInstance();
        Activity topActivity = MDApplication.getStack().getTopActivity();
        if (topActivity instanceof MobActivity) {
            topActivity.finish();
            MDApplication.getInstance();
            MDApplication.getStack().removeTopActivity();
        }
    }

    /**
     * Pops back to the window named in the param, then passes effectName and effectResult to the
     * close listener that openWin registered, but only when effectResult is non-empty.
     */
    public void closeToWin(String param, String callbackId) {
        mdWebview.getMdWindow().popToWindow(param);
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

    /**
     * Closes the window described by the param, or passes null for an empty param, then notifies
     * the close listener the same way closeToWin does.
     */
    public void closeWin(String param, String callbackId) {
        WindowParam wimdowParam = null;
        if (!MDTextUtil.isEmpty(param)) {
            wimdowParam = MDGsonUtil.getInstance().fromJson(param, WindowParam.class);
        }
        mdWebview.getMdWindow().closeWindow(wimdowParam);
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

    /**
     * Shows a confirm dialog on the top activity and replies {"buttonIndex":n} for the pressed
     * button.
     */
    public void confirm(String param, final String callbackId) {
        UIAlertParam alertParam = null;
        if (!MDTextUtil.isEmpty(param)) {
            alertParam = MDGsonUtil.getInstance().fromJson(param, UIAlertParam.class);
        }
        Activity activity = MDApplication.getStack().getTopActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.isDestroyed();
        }
        MDWindow window = mdWebview.getMdWindow();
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
        // NO_PADDING drops the "=" padding, but Android's encoder still ends lines with a newline,
        // so newlines are stripped.
        String deviceInfo = new String(Base64.encode(extraInfo.getBytes(), Base64.NO_PADDING)).replaceAll("\n", "");
        if (!TextUtils.isEmpty(deviceIdInfo.id)) {
            deviceIdInfo.id = deviceIdInfo.id.toUpperCase();
        }
        // Example: code 2 with model, manufacturer and display X1, Y and Z encodes X1_Y_Z to
        // WDFfWV9a, and id abcdef becomes 2WDFfWV9a|ABCDEF. The result is also stored in the
        // deviceId field.
        deviceId = deviceIdInfo.code + deviceInfo + "|" + deviceIdInfo.id;
        return deviceId;
    }

    /**
     * Returns the IMEI when the telephony manager gives one, otherwise falls back to getDeviceId.
     * The permission request is started first, but this call does not wait for it.
     */
    public String deviceId(String param, String callbackId) {
        final TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (mContext instanceof Activity) {
            setPermiss(new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionUtils.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    try {
                        telephonyManager.getDeviceId();
                    } catch (SecurityException e) {
                    }
                }

                @Override
                public void onPermissionDenied(String[] deniedPermissionArray) {
                }
            });
        }
        String imei = null;
        try {
            imei = telephonyManager.getDeviceId();
        } catch (SecurityException e) { // Android 10+ refuses the IMEI to ordinary apps
        }
        if (MDTextUtil.isEmpty(imei)) {
            return getDeviceId(param, callbackId);
        }
        return imei;
    }

    /**
     * Reads the bluetooth_name secure setting, which may be null.
     */
    public String deviceName(String params, String callbackId) {
        return Settings.Secure.getString(mContext.getContentResolver(), "bluetooth_name");
    }

    /**
     * The grant listener fills imei (API 23+), meid (API 26+), imsi, mac, serial and androidId;
     * any exception stores an error field instead of the rest.
     */
    public String devices(String params, String callbackId) {
        final JSONObject deviceInfo = new JSONObject();

        if (mContext instanceof Activity) {
            setPermiss(new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionUtils.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    try {
                        String imei = "";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            imei = manager.getImei();
                            deviceInfo.put("imei", imei);
                        }
                        DeviceInfoHelper.init(mContext);

                        String serial = Build.SERIAL;
                        String meid = "";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            meid = manager.getMeid();
                            deviceInfo.put("meid", meid);
                        }
                        String androidId = Settings.System.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                        deviceInfo.put("imsi", DeviceInfoHelper.getImsi());
                        deviceInfo.put("mac", JSBridge.getMacAddress(mContext));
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
        // The string is taken when setPermiss returns, so it holds only what the grant listener
        // has written by then.
        return deviceInfo.toString();
    }

    /**
     * Passes the parsed animation and the callbackId to the window, which reports back through
     * that callback.
     */
    public void doFrameAnimation(String param, String callbackId) {
        if (!MDTextUtil.isEmpty(param)) {
            FrameAnimation animation = MDGsonUtil.getInstance().fromJson(param, FrameAnimation.class);
            mdWebview.getMdWindow().doFrameAnimation(animation, callbackId);
        }
    }

    /**
     * After storage permission, downloads url to savePath. An empty param, url or savePath returns
     * without a reply, and missing parent folders are created first.
     */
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
                // One JSON object is shared by every callback of this download, so later messages
                // keep fields written earlier, such as savePath and fileSize.
                final com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
                // allowUrlEncode percent-encodes the url while keeping the same reserved
                // characters that ajax keeps.
                if (downloadParams.allowUrlEncode) {
                    downloadParams.url = Uri.encode(downloadParams.url, "/?:=&#@+$");
                }

                HttpCallback httpCallback = new HttpCallback() {
                    @Override
                    public void onSuccess(Map<String, Object> map, String url) {
                        // Completion message: state 1, percent 100 and the saved path.
                        object.put("percent", 100);
                        object.put("savePath", file.toString());
                        object.put("state", 1);
                        callbackInfo.data = object.toString();
                        excuteCallback(callbackInfo);
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        // Failure message: state 2; the failure code and message are not included.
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
                            // Integer percentage, for example 1023 of 1024 bytes gives 99. A
                            // computed 100 is dropped so that only onSuccess reports 100.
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
                // The url is passed again as the request tag, which is what cancelDownload
                // matches.
                HttpClientHelper.getInstance().downloadFile(downloadParams.url, file.getParentFile().getAbsolutePath(), file.getName(), downloadParams.url, httpCallback);
            }
        });
    }

    // First 16 bytes of the SHA-256 digest of the input
    public byte[] hashSha256Prefix(String input) throws NoSuchAlgorithmException {
        // SHA-256 gives 32 bytes, and copying bytes 0 to 15 yields the 128-bit value that
        // encryptAes and decryptAes use as the AES key. The input is read with the platform
        // default charset.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(input.getBytes());
        byte[] prefix = new byte[16];
        System.arraycopy(hash, 0, prefix, 0, 16);
        return prefix;
    }

    /**
     * Needs a script and at least one of name (frame) or frameName (window); otherwise nothing
     * runs and no reply is sent.
     */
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
        mdWebview.getMdWindow().execScript(frameId, winId, script);
    }
    public Uri imageUri;
    /**
     * Callback for the current media request. getMedia sets it, and it is read when the camera,
     * gallery or compression result arrives, so a second getMedia before the first finishes sends
     * the first result to the new callback.
     */
    public String callbackId;

    /**
     * 执行SQL操作，调用SqliteDBControl来操作数据库，并返回操作结果
     *
     * @param data       操作参数
     * @param callbackId 回调接口
     * @return 操作结果
     */
    public String executeSql(String data, String callbackId) {
        // status comes from dbControl.execSql. Any exception sets status false with the exception
        // message in msg.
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
        // The key depends only on Build.DISPLAY, so the encrypted id file decrypts only where the
        // display build string is the same.
        return hashSha256Prefix(Build.DISPLAY);
    }

    /**
     * 跳转到app设置页面
     */
    public void forwardToSettings(String data, String callbackId) {
        // 创建一个意图（Intent），用于打开应用程序的详细设置页面
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: URI carrying the app's own name selects this app's details page.
        Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
        intent.setData(uri);
        // 使用Context对象启动一个新的活动，以展示设置
        mContext.startActivity(intent);
        // Replies with code 0 as soon as the activity has been started.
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
                    // The endpoint comes from the md.geocoder.url system property, with a fixed
                    // default. The location is sent as latitude,longitude, and the other
                    // parameters ask for JSON output with nearby places.
                    url = System.getProperty("md.geocoder.url", "http://api.map.baidu.com/geocoder/v2/");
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
                            // Parses result.formatted_address and the addressComponent fields,
                            // where street is street and street_number joined. Any missing key
                            // leads to onFailure with code -1 and the raw body as the message.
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
                            onFailure(-1, body);
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        // Errors go into info.error as {"msg":...}, not into data.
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
                HttpClientHelper.getInstance().postForm(false, url, mRequestParam.getParams(), mRequestParam.getHeaders(), null, mRequestParam.getFileParams(), mRequestParam.getBodyContent(), url, 6000L, false, false, callback);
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
        // Reports the active network's extra info, which on mobile networks usually names the APN.
        // With no active network the value is null, and buildResultJson leaves the result field
        // out.
        ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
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
        // Always writes appIcon.png under the app's sdcard folder and always replies with that
        // path, even when the icon could not be loaded.
        String savePath = MDFileUtil.getAppSdcardPath() + File.separator + "appIcon.png";
        File file = new File(savePath);
        file.getParentFile().mkdirs();
        ApplicationInfo info;
        try {
            info = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), 0);
            Drawable drawable = info.loadIcon(mContext.getPackageManager());
            Bitmap bitmap;
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                // A drawable that is not a bitmap, such as an adaptive icon, is drawn onto a new
                // ARGB_8888 bitmap at its intrinsic size.
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
            // Saved at compression quality 80.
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
        // Generates a 32-character hex id once (a UUID without dashes) and keeps it in
        // preferences, so later calls return the same value until the app data is cleared.
        JSONObject jsonObject = new JSONObject();
        MDSharedPreference sharedPre = new MDSharedPreference(mContext);
        String strUniqueID = sharedPre.getData(mContext, DEVICE_UUID);
        if (TextUtils.isEmpty(strUniqueID)) {
            strUniqueID = UUID.randomUUID().toString().replace("-", "");
            sharedPre.saveData(mContext, DEVICE_UUID, strUniqueID);
        }
        return strUniqueID;
    }

    /**
     * 通过oaid方式获取设备id
     *
     * @param data
     * @param callbackId 回调接口
     */
    public String getDeviceId(String data, String callbackId) {
        // A cached id short-circuits every later call.
        if (!TextUtils.isEmpty(cachedDeviceId.get())) {
            return cachedDeviceId.get();
        }
        // Without OAID support the id is found asynchronously after phone permission: the unique
        // id, then the Android ID, then a GUID, caching the first non-empty one and replying with
        // code 0, or code -2 when all are empty. The method itself returns whatever the cache
        // holds at that moment.
        if (!DeviceID.supportedOAID(mContext)) {
            MDModlueUtil.log("\u4e0d\u652f\u6301OAID\uff0c\u987b\u81ea\u884c\u751f\u6210GUID");
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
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
            // With OAID support the MD5 client id is cached and returned at once; this branch
            // sends no callback.
            cachedDeviceId.set(DeviceID.getClientIdMD5());
        }
        return cachedDeviceId.get();
    }


    /**
     * Resolves the id in this order: the in-memory deviceId field, the spDeviceId cache entry, the
     * encrypted temp file, then a new fingerprint. Every reply is {"code":0,"deviceId":...}.
     */
    public void getDeviceIdAsync(String data, String callbackId) {
        JSONObject jsonObject = new JSONObject();
        if (TextUtils.isEmpty(deviceId)) {
            CacheManager instance = CacheManager.getInstance(this.mContext);
            // The cached value is read before permission is requested, so both listeners work from
            // the same snapshot.
            String dId = instance.getValue(mContext, "spDeviceId");
            setPermiss(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionUtils.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    // The folder is a dot followed by the Base64 of the package name, at the root
                    // of external storage; for example package a.b gives .YS5i.
                    String packageName = mContext.getPackageName();
                    byte[] b = Base64.encode(packageName.getBytes(), Base64.NO_PADDING);
                    packageName = new String(b).replaceAll("\n", "");
                    String hiddenDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "." + packageName;
                    File hiddenDir = new File(hiddenDirPath);
                    if (!hiddenDir.exists()) {
                        hiddenDir.mkdirs();
                    }
                    String tempFilePath = hiddenDirPath + File.separator + "temp";

                    // A missing temp file is created empty so that the read below can run.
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
                    // With no cached id the file is decrypted. A readable id is cached; an empty
                    // or undecryptable file leads to a new fingerprint that is cached and written
                    // back encrypted.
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
                                CacheManager helper = CacheManager.getInstance(mContext);
                                helper.putValue(mContext, "spDeviceId", deviceId);
                            } else {
                                deviceId = buildDeviceFingerprint();
                                CacheManager helper = CacheManager.getInstance(mContext);
                                helper.putValue(mContext, "spDeviceId", deviceId);
                                encryptToFile(deviceId, tempFile);
                            }
                        } else {
                            deviceId = buildDeviceFingerprint();
                            CacheManager helper = CacheManager.getInstance(mContext);
                            helper.putValue(mContext, "spDeviceId", deviceId);
                            encryptToFile(deviceId, tempFile);
                        }
                    } else {
                        // A cached id wins and is rewritten to the file, keeping the file in step
                        // with the cache.
                        deviceId = dId;
                        encryptToFile(deviceId, tempFile);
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
                    // Without storage permission the file is skipped: the cached id is used, or a
                    // new fingerprint is built and cached.
                    if (TextUtils.isEmpty(dId)) {
                        deviceId = buildDeviceFingerprint();
                        CacheManager helper = CacheManager.getInstance(mContext);
                        helper.putValue(mContext, "spDeviceId", deviceId);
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
        // INCREMENTAL is the build's internal version string and RELEASE the user-visible Android
        // version.
        String displayName = Build.VERSION.INCREMENTAL;
        String version = Build.VERSION.RELEASE;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("versionDisplay", displayName);
            jsonObject.put("versionRelease", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        excuteCallback(callbackId, jsonObject.toString(), null);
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
        // With no name, all listeners of this webview are returned; with a name, the window looks
        // up listeners for that event in the given frame.
        HashMap<String, String> paramMap = MDGsonUtil.jsonToMap(data);
        String msg;
        String name = paramMap.get("name");
        if (MDTextUtil.isEmpty(name)) {
            // 未指定事件名时获取全部事件
            msg = mdWebview.getEventListeners();
        } else {
            String frameName = paramMap.get("frameName");
            // 根据事件名字获取指定的事件
            msg = mdWebview.getMdWindow().getEventListeners(name, frameName);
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
        // Replies code 0 when the webview took focus and -1 otherwise.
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
            // locType chooses the coordinate system of lat/lon (WGS84 by default), and
            // isEncryptLoc adds the encrypted fields.
            String locType = jsonObject.optString("locType", "WGS84");// WGS84,GCJ02,BD09
            boolean isEncryptLoc = jsonObject.optBoolean("isEncryptLoc");
            pendingCallbackId = callbackId;
            setPermiss(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, new PermissionUtils.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    int maxCount = 1;
                    JSONArray allPosInfo = new JSONArray();
                    HashSet<String> strLastLoc = new HashSet<>();
                    if (locationManager == null) {
                        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                    }
                    // Providers are tried only when GPS or network location is switched on;
                    // otherwise the user is asked to open location settings, and no reply is sent.
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        try {
                            // Removing test providers discards mock locations registered under
                            // these names; a failure, for example when none is registered, is only
                            // logged.
                            locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
                            locationManager.removeTestProvider(LocationManager.NETWORK_PROVIDER);
                        } catch (Exception e) {
                            MDModlueUtil.log("\u6a21\u62df\u4f4d\u7f6e\u5f02\u5e38-----" + e.getLocalizedMessage());
                        }
                        // delete_aiding_data clears the provider's assistance data before its last
                        // fix is read.
                        locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);
                        // Fallback order is GPS, then network, then passive; when all three give
                        // null the reply is code -1 with status false.
                        Location locGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (locGps != null) {
                            sendLocationCallback(callbackId, locGps, isEncryptLoc, locType, maxCount, allPosInfo, strLastLoc);
                        } else {
                            locationManager.sendExtraCommand(LocationManager.NETWORK_PROVIDER, "delete_aiding_data", null);
                            Location locNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (locNetwork != null) {
                                sendLocationCallback(callbackId, locNetwork, isEncryptLoc, locType, maxCount, allPosInfo, strLastLoc);
                            } else {
                                locationManager.sendExtraCommand(LocationManager.PASSIVE_PROVIDER, "delete_aiding_data", null);
                                Location locPassive = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                                if (locPassive != null) {
                                    sendLocationCallback(callbackId, locPassive, isEncryptLoc, locType, maxCount, allPosInfo, strLastLoc);
                                } else {
                                    sendLocationCallback(callbackId, null, isEncryptLoc, locType, maxCount, allPosInfo, strLastLoc);
                                }
                            }
                        }
                    } else {
                        showLocationServiceDialog();
                    }
                }

                @Override
                public void onPermissionDenied(String[] permissions) {
                    // Denial sends the same failure reply as a missing fix (code -1).
                    sendLocationCallback(callbackId, null, isEncryptLoc, locType, 1, null, null);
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
        // continueTimes sets how many fixes are wanted (default 1) and autoStop whether updates
        // stop by themselves; LocationPermissionListener receives these together with the
        // callback.
        try {
            JSONObject jsonObject = new JSONObject(data);
            int maxCount = jsonObject.optInt("continueTimes", 1);// 获取位置信息次数
            boolean autoStop = jsonObject.optBoolean("autoStop");// 自动停止
            String locType = jsonObject.optString("locType", "WGS84");// WGS84,GCJ02,BD09
            boolean isEncryptLoc = jsonObject.optBoolean("isEncryptLoc");
            pendingCallbackId = callbackId;
            setPermiss(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, new LocationPermissionListener(this, callbackId, isEncryptLoc, locType, maxCount, autoStop));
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
        // Stores callbackId and media in fields because the result only arrives later in
        // onActivityResult; a new call overwrites both.
        if (MDTextUtil.isEmpty(data)) {
            return;
        }
        this.callbackId = callbackId;
        MDMedia requestMedia = this.media = MDGsonUtil.getInstance().fromJson(data, MDMedia.class);
        setPermiss(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"}, new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                // mediaType is video or pic and sourceType is album or camera; any other value is
                // only logged, and no reply is sent.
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
            // Returns the stored value for key, or null when it is missing or the request cannot
            // be parsed.
            GetPrefsReq req = MDJsonUtil.fromJson(data, GetPrefsReq.class);
            CacheManager instance = CacheManager.getInstance(mContext);
            return instance.getValue(mContext, req.getKey());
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
        // Returns "true" once notFirstPermission has been saved as true, and "false" otherwise.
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
        // Synchronous: maps a scheme url to a local file path.
        Map map = MDGsonUtil.jsonToMap(data);
        String path = (String) map.get("url");
        return MDModlueUtil.getRealFilePath(path, mContext);
    }
    public String extraData;
    public String extraInfo;
    /**
     * Target file of the camera capture, set in captureImage and read back in onActivityResult.
     */
    public File photoFile;
    /**
     * Target file of a video recording, set by captureVideo and read in onActivityResult to get
     * its duration.
     */
    public File playFile;
    /**
     * Recording path chosen by startRecord; a system-recorder result is copied here.
     */
    public String exportPath;
    /**
     * Callback waiting for the Android/data folder grant, answered in onActivityResult.
     */
    public String grantCallbackId;
    public int counter = 0;

    /**
     * Copies filePath to <external storage>/<package>/file/<fileName> on a background thread and
     * replies on the main thread with the new path. Errors are only printed, and the caller then
     * gets no reply.
     */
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
                                // A fileName that leaves the folder, for example ../x, is rejected
                                // by comparing canonical paths before anything is written.
                                if (!file.getCanonicalPath().startsWith(fileDir.getCanonicalPath() + File.separator)) {
                                    throw new IOException("fileName resolves outside of " + sdCardExist);
                                }
                                if (file.exists()) {
                                    file.delete();
                                } else {
                                    file.createNewFile();
                                }

                                output = new FileOutputStream(file);
                                // Copies in 1 KB chunks until read returns 0 or less.
                                byte data[] = new byte[1024];
                                int count;
                                while ((count = input.read(data)) > 0) {
                                    output.write(data, 0, count);
                                }
                                output.close();
                                input.close();

                                JSONObject dataJson = new JSONObject();

                                // The reply path is the folder path, which ends with a slash,
                                // followed by fileName.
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
                        // Closes whatever is still open when an exception skipped the closes
                        // above.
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

    /**
     * Reads a scoped value; the true flag is the same one that setmPrefs and removemPrefs pass.
     */
    public String getmPrefs(String key, String callbackId) {
        GetPrefsReq param = MDJsonUtil.fromJson(key, GetPrefsReq.class);
        return CacheManager.getInstance(mContext).getScoped(mContext,param.getKey(),true);
    }

    /**
     * With no param this webview goes back; with a name the window navigates the named frame and
     * receives this webview as well.
     */
    public void goBack(String paramsJsonStr,String callbackId) {
        if(MDTextUtil.isEmpty(paramsJsonStr)){
            this.mdWebview.goBack();
        }else{
            try {
                JSONObject jsonObject = new JSONObject(paramsJsonStr);
                String name = jsonObject.optString("name");
                this.mdWebview.getMdWindow().goBack(name,this.mdWebview);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void goForward(String paramsJsonStr,String callbackId) {
        if(MDTextUtil.isEmpty(paramsJsonStr)){
            this.mdWebview.goForward();
        }else{
            try {
                JSONObject jsonObject = new JSONObject(paramsJsonStr);
                String name = jsonObject.optString("name");
                this.mdWebview.getMdWindow().goForward(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tries sources in order and tags the result with a DeviceIdInfo code. Without OAID support:
     * Android ID (2), serial unless "unknown" (3), Widevine id (4), unique id (5), else a random
     * UUID (6). With OAID support: the OAID (1), or a random UUID when the OAID is empty.
     */
    public DeviceIdInfo getDeviceIdInfo() {
        String deviceId = "";
        if(!DeviceID.supportedOAID(this.mContext)){
            deviceId = DeviceID.getAndroidID(mContext);
            if(!MDTextUtil.isEmpty(deviceId)){
                return new DeviceIdInfo(deviceId, DeviceIdInfo.CODE_ANDROID_ID);
            }else{
                deviceId = Build.SERIAL;
                if(!MDTextUtil.isEmpty(deviceId) && !deviceId.equals("unknown")){
                    return new DeviceIdInfo(deviceId, DeviceIdInfo.CODE_SERIAL);
                }else{
                    deviceId = DeviceID.getWidevineID();
                    if(!MDTextUtil.isEmpty(deviceId)){
                        return new DeviceIdInfo(deviceId, DeviceIdInfo.CODE_WIDEVINE_ID);
                    }else{
                        deviceId = DeviceID.getUniqueID(this.mContext);
                        if(!TextUtils.isEmpty(deviceId)){
                            return new DeviceIdInfo(deviceId, DeviceIdInfo.CODE_UNIQUE_ID);
                        }else {
                            deviceId = UUID.randomUUID().toString().replace("-","");
                            return new DeviceIdInfo(deviceId, DeviceIdInfo.CODE_RANDOM_UUID);
                        }
                    }
                }
            }
        }
        deviceId = DeviceID.getOAID();
        if(!TextUtils.isEmpty(deviceId)){
            String copyOAid = deviceId;
            // Removing spaces, dashes and zeros leaves nothing for an OAID made only of those
            // characters, and such an OAID is treated as missing.
            copyOAid = copyOAid.replaceAll(" ","");
            copyOAid = copyOAid.replaceAll("-","");
            copyOAid = copyOAid.replaceAll("0","");
            if(!TextUtils.isEmpty(copyOAid)){
                return new DeviceIdInfo(deviceId, DeviceIdInfo.CODE_OAID);
            }else{
                deviceId = UUID.randomUUID().toString().replace("-","");
                return new DeviceIdInfo(deviceId, DeviceIdInfo.CODE_RANDOM_UUID);
            }
        }else{
            deviceId = UUID.randomUUID().toString().replace("-","");
            return new DeviceIdInfo(deviceId, DeviceIdInfo.CODE_RANDOM_UUID);
        }
    }

    /**
     * Wraps a ready JSON string in a CallbackInfo with no error and sends it.
     */
    public void handleCallback(String data, String callbackId) {
        CallbackInfo info = new CallbackInfo();
        info.callbackId = callbackId;
        info.data = data;
        info.error = null;
        excuteCallback(info);

    }

    /**
     * type (default 0) goes to ImmersionUtils.hideBar; an unparsable param is rethrown as a
     * RuntimeException.
     */
    public void hideBar(String style,String callbackId) {
        try {
            JSONObject params = new JSONObject(style);
            int type = params.optInt("type",0);
            ImmersionUtils.ins().hideBar((Activity) mContext,type);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void hideProgress(String params,String callbackId) {
        final Dialog dialog = progressDialog;
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * The result returns as REQUEST_CODE_PICK_PHOTO.
     */
    public final void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_CODE_PICK_PHOTO);
    }

    /**
     * After storage permission, resolves appUri to a file path and hands it to installApk.
     */
    public void installApp(final String params,String callbackId) {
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

    /**
     * Reads the ADB setting; an absent setting counts as 0 and is returned as "false".
     */
    public String isAdbEnable(String params,String callbackId) {
        int isAdb = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        if (isAdb > 0) {
            return "true";
        }else{
            return "false";
        }
    }

    /**
     * Same check for the developer options switch.
     */
    public String isDeveloperModel(String paramsJsonStr,String callbackId) {
        int isDevModel = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        if (isDevModel > 0) {
            return "true";
        }else{
            return "false";
        }
    }

    /**
     * Returns "false" when neither GPS nor network location is on, and with isJumpSetting it also
     * opens location settings. An unparsable param means no jump.
     */
    public String locationServicesEnabled(String paramsJsonStr,String callbackId) {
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

    /**
     * After storage permission, builds a send-multiple intent with recipients, subject, body and
     * attachments; a failure to start it is only logged.
     */
    public void mail(final String params,String callbackId) {
        requestStorageOrMediaPermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                EmailBodyParam emailBodyParam = new EmailBodyParam();
                if(!MDTextUtil.isEmpty(params)){
                    emailBodyParam = MDGsonUtil.getInstance().fromJson(params,EmailBodyParam.class);
                }
                final EmailBodyParam pmodel = emailBodyParam;
                Intent Email = new Intent(Intent.ACTION_SEND_MULTIPLE);
                String[] Recipients = new String[pmodel.recipients == null ? 0 : pmodel.recipients.size()];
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

                for(int i=0;pmodel.attachments != null && i<pmodel.attachments.size();i++){
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        Email.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Attachments are resolved under the app's sdcard folder. From API 24 they
                        // are shared as FileProvider content URIs with read permission, earlier as
                        // file: URIs.
                        attachments.add(FileProvider.getUriForFile(mContext,mContext.getPackageName()+".fileProvider",new File(MDFileUtil.getAppSdcardPath()+"/"+ MDWebPathUtil.getFsPath(pmodel.attachments.get(i)))));
                    }else{
                        attachments.add(Uri.parse("file://"+MDFileUtil.getAppSdcardPath()+"/"+ MDWebPathUtil.getFsPath(pmodel.attachments.get(i))));
                    }
                }

                try {
                    //添加附件
                    Email.putParcelableArrayListExtra(Intent.EXTRA_STREAM,attachments);
                    Email.setType("*/*");
                    // The second setType replaces the first, so the intent goes out with type
                    // message/rfc822.
                    Email.setType("message/rfc822");
                    Intent.createChooser(Email, "Choose Email Client");
                    mContext.startActivity(Email);
                }catch (Exception e){
                    MDModlueUtil.log("mail--------------->"+e.getLocalizedMessage());
                }
            }
        });

    }

    /**
     * Moves the main activity's task to the background without finishing it; other contexts do
     * nothing.
     */
    public void moveTaskToBack(String paramsJsonStr,String callbackId) {
        if(mContext instanceof MDMainActivity){
            ( (MDMainActivity)mContext).moveTaskToBack(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than OK and CANCELED are ignored, and super is always called at the end.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_TAKE_PHOTO:
                    // Photo processing runs in PhotoTask off the main thread; the current media
                    // options and photoFile travel with the request inside a PluginResult.
                    PluginResult takenPhotoRequest = new PluginResult();
                    takenPhotoRequest.requestCode = PHOTO_TAKEN;
                    takenPhotoRequest.put("mdMedia",media);
                    takenPhotoRequest.put("takePhotoPath",photoFile);
                    new PhotoTask(mContext.getApplicationContext()).execute(takenPhotoRequest);
                    break;
                case REQUEST_CODE_PICK_PHOTO:
                    // The gallery URI is resolved to a path and both are passed on, because
                    // PhotoTask uses the URI on API 29+ with target SDK 30+ and the path
                    // otherwise.
                    String picPath = MDUriUtils.getPath(mContext, data.getData());
                    PluginResult selectedPhotoRequest = new PluginResult();
                    selectedPhotoRequest.requestCode = PHOTO_SELECTED;
                    selectedPhotoRequest.put("mdMedia",media);
                    selectedPhotoRequest.put("picPath",picPath);
                    selectedPhotoRequest.put("selectedImageUri",data.getData());
                    new PhotoTask(mContext.getApplicationContext()).execute(selectedPhotoRequest);
                    break;
                case REQUEST_CODE_PICK_VIDEO:  // 视频
                    String videoPath = MDUriUtils.getPath(mContext,data.getData());
                    // The duration in ms comes from preparing a MediaPlayer on the file; an
                    // unreadable file sends no reply.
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
                case REQUEST_CODE_RECORD_VIDEO: // 录像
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
                case REQUEST_CODE_RECORD_AUDIO:
                    // The system recorder's output is copied to the exportPath chosen by
                    // startRecord; no reply is sent here.
                    String realPath = MDUriUtils.getPath(mContext,data.getData());
                    copyFile(new File(realPath), new File(exportPath));
                    break;
                // Return from a settings screen: the stored permission callback runs again.
                case 1007:
                    if (null != permissionCallback) {
                        permissionCallback.onPermissionGranted();
                    }
                    break;
                case REQUEST_CODE_ANDROID_DATA:

                    JSONObject obj = new JSONObject();
                    if(resultCode == Activity.RESULT_OK){
                        // Takes a persistable grant for the chosen tree so that access survives
                        // restarts, then replies with code 0.
                        Uri uri = data.getData();
                        int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                        ContentResolver contentResolver = mContext.getContentResolver();
                        contentResolver.takePersistableUriPermission(uri, takeFlags);
                        try {
                            obj.put("code",0);
                            excuteCallback(grantCallbackId,obj.toString(),null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else {
                        try {
                            obj.put("code",-1);
                            excuteCallback(grantCallbackId,obj.toString(),null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED && !TextUtils.isEmpty(callbackId)) {
            // Cancellation replies with an error message only when a media callbackId is set;
            // every request code shares this reply.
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

    /**
     * Forwards the request, with this webview's name and this module, to
     * AppCallbackParams.openApp.
     */
    public void openApp(String paramsJsonStr,String callbackId) {
        if (MDTextUtil.isEmpty(paramsJsonStr)) {
            MDModlueUtil.log("参数不能为空！");
            return;
        }
        AppCallbackParams.openApp(paramsJsonStr,this.mdWebview.getName(),callbackId,this.mContext,this);
    }

    /**
     * A DataBaseOpenFailException replies with code -10 and returns "-10" in both modes; a JSON
     * error leaves the status false.
     */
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

    /**
     * Callback-only: after storage permission the database is opened and the reply is
     * {"status":...}, or code -1 when opening fails for lack of access.
     */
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

    /**
     * Needs name and url. Fills in a default background colour, copies pageParam into mdpageParams
     * as JSON text and resolves url against the current page url before opening.
     */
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

        this.mdWebview.getMdWindow().openFrame(mdWebview.getMdModleManager(),windowParam);
    }

    /**
     * Applies the same pageParam and url handling to the group and to each of its frames, then
     * opens it with this webview's name and the callback.
     */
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
        this.mdWebview.getMdWindow().openFrameGroup(mdWebview,windowParam,mdWebview.getName(),callbackId);
    }

    /**
     * Toggles the soft keyboard on only while a view has focus; mContext must be an
     * MDMainActivity.
     */
    public void openKeyboard(String params,String callbackId) {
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

    /**
     * Initialises the app-level helpers and sets the micro app public key from config; loadWidget
     * then finds or unpacks the package and opens it.
     */
    public void openMApp(String paramsJsonStr,String callbackId) {
        if(MDTextUtil.isEmpty(paramsJsonStr)){
            return;
        }

        AppInitializer.getInstance().init(MDApplication.getInstance());
        WidgetParams params = MDJsonUtil.fromJson(paramsJsonStr, WidgetParams.class);

        MicroApplication.getInstance(((Activity) mContext).getApplication())
                .setPublicKey(MDModlueUtil.getMicroAppPublicKey(mContext));

        loadWidget(paramsJsonStr,callbackId,params);

    }


    /**
     * All three listeners write into one map and reply with year, month, day, hour and minute,
     * using null for the parts the chosen picker does not set.
     */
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
                // Picker months are 0-based, so March arrives as 2 and is reported as 3.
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




    /**
     * Resolves url or path to a file and opens it in a video player; a missing param has already
     * been reported by resolveFilePath, so the extra error reply follows it.
     */
    public void openVideo(String json, String callbackid) {
        String path = resolveFilePath(callbackid, json);
        if (path == null) {
            excuteCallback(callbackid, null, "文件不存在 ");
            return;
        }
        openVideo2(path);
    }

    /**
     * When orientation control is on, the activity must accept orientation changes; otherwise no
     * window opens.
     */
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
        // Name and url are required and the name root is refused; the new window takes the app
        // orientation in orientationMap.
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


        // bounces is copied only when the key is present, so an absent key leaves windowBounces
        // untouched.
        if (jsonObject != null && jsonObject.has("bounces")) {
            windowParam.windowBounces = windowParam.bounces;
        }

        // Replaces the single static close listener. When closeWin or closeToWin later reports a
        // result for a window with this name, the opener's callback receives code 0 and that data.
        setWinCloseListener(new WinCloseListener() {
            @Override
            public void onWindowClose(String winName, String data) {
                if (winName.equals(windowParam.name)) {
                    handleCallback(buildResultJson(0, "上级页面返回参数", data), callbackid);
                }
            }
        });
        mdWebview.getMdWindow().openWindow(windowParam);
    }


    /**
     * The dialog message is Base64 HTML taken from msg, or from the PRIVACY_CONTENT build value
     * when msg is empty; when both are empty nothing is shown.
     */
    public void permissionAlert(String args, String callback) {
        UIAlertParam uiAlertParam;
        if (!MDTextUtil.isEmpty(args)) {
            uiAlertParam = MDGsonUtil.getInstance().fromJson(args, UIAlertParam.class);
        } else {
            uiAlertParam = new UIAlertParam();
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
        // A single given button supplies the confirm label; otherwise a default label is used.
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
        // The isHighLightPos build value decides the button colouring and defaults to true.
        Object obj = MDBuildConfigUtil.getBuildConfigValue(mContext, "isHighLightPos");
        if (obj != null) {
            isHighLightPosButton = (boolean) obj;
        } else {
            isHighLightPosButton = true;
        }

        // Only the confirm button is wired, and it just dismisses; no reply is sent.
        dialog.setTitleText(uiAlertParam.title).setButtonsHidden(true).setDismissible(uiAlertParam.cancelAble).setColoredButtons(isHighLightPosButton).setEnsureText(strButton).setHtmlContent(message).setListener(new RequestPermissionDialog.ButtonClickListener() {
            @Override
            public void onEnsureClick() {
                dialog.dismiss();
            }

            @Override
            public void onRefuseClick() {

            }

            @Override
            public void onGotoSettingsClick() {

            }
        }).show();
    }


    /**
     * The TextWatcher keeps inputBuffer equal to the current input, so the button callback can
     * include the typed text.
     */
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

        MDWindow window = mdWebview.getMdWindow();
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


    /**
     * Does nothing inside a micro app activity; otherwise restarts through AppCallbackParams.
     */
    public void rebootApp(String params, String callback) {
        if (mContext instanceof MobActivity) {
            return;
        }
        AppCallbackParams.restartApp(mContext);
    }


    /**
     * Uses the current cookie API; flush writes the emptied store to disk.
     */
    public void removeAllCookie(String params, String callback) {
        CookieManager.getInstance().removeSessionCookies(null);
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }


    /**
     * Removes the named event from this webview; an empty name does nothing.
     */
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

    /**
     * Sends a local broadcast that asks the launch screen to close.
     */
    public void removeLaunchView(String options, String callback) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
        Intent intent = new Intent("com.pelronor.manualclose");
        lbm.sendBroadcast(intent);

    }

    /**
     * An empty param or an empty JSON object clears every stored value; otherwise only key is
     * removed.
     */
    public void removePrefs(String key, String callback) {
        if (MDTextUtil.isEmpty(key)) {
            CacheManager.getInstance(mContext).clearAll(mContext);
            return;
        }
        HashMap<String, String> map = MDJsonUtil.jsonToMap(key);
        if (map.size() == 0) {
            CacheManager.getInstance(mContext).clearAll(mContext);
            return;
        }
        CacheManager.getInstance(mContext).removeValue(mContext, map.get("key"));
    }

    /**
     * Scoped counterpart of removePrefs.
     */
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


    /**
     * Replies code 0 when a persisted Android/data grant already exists; otherwise opens the
     * folder picker at Android/data, and onActivityResult answers through grantCallbackId.
     */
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
            grantCallbackId = callback;
            Uri initialUri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AAndroid%2Fdata");
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

            startActivityForResult(intent, REQUEST_CODE_ANDROID_DATA);
        }

    }

    /**
     * Resolves types or raw names like checkApiPermiss, then requests them. Replies status true,
     * or status false with the denied list; an unmapped type replies status false with an upgrade
     * hint.
     */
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
                if (permissList == null) permissList = new JSONArray();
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

    /**
     * Clears the in-memory and cached ids, then rebuilds one following the same steps as
     * getDeviceIdAsync.
     */
    public void resetDeviceIdAsync(String params, final String callBack) {
        final JSONObject jsonObject = new JSONObject();
        deviceId = "";
        CacheManager.getInstance(mContext).removeValue(mContext, "spDeviceId");
        if (!TextUtils.isEmpty(deviceId)) {
            try {
                jsonObject.put("code", 0);
                jsonObject.put("deviceId", deviceId);
                excuteCallback(callBack, jsonObject.toString(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Read after the removal above.
            final String savedId = CacheManager.getInstance(mContext).getValue(mContext, "spDeviceId");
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
                        // The file is deleted and recreated empty before it is read, so when no
                        // saved id remains a new fingerprint is built, cached and written
                        // encrypted.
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
                            CacheManager.getInstance(mContext).putValue(mContext, "spDeviceId", temp);
                            encryptToFile(temp, file);

                        } else {
                            byte[] bytes = decryptAes(encryDeviceId);
                            if (bytes != null) {
                                String temp = new String(bytes);
                                deviceId = temp;
                                CacheManager.getInstance(mContext).putValue(mContext, "spDeviceId", temp);
                            } else {
                                String temp = buildDeviceFingerprint();
                                deviceId = temp;
                                CacheManager.getInstance(mContext).putValue(mContext, "spDeviceId", temp);
                                encryptToFile(temp, file);
                            }
                        }
                    } else {
                        deviceId = savedId;
                        encryptToFile(deviceId, file);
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
                        CacheManager.getInstance(mContext).putValue(mContext, "spDeviceId", temp);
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


    /**
     * path or url is resolved; when it is missing, resolveFilePath has already reported the error
     * and this method stops.
     */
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

    /**
     * Only a non-empty base64 field starts the save; quality, format and the resolved path go to
     * SaveImagePermissionListener.
     */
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
                        new SaveImagePermissionListener(this, base64String, realPath, format, callBackId, quality));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the splash resource after storage permission through
     * SplashDownloadPermissionCallback.
     */
    public void saveSplash(String path, String callback) {
        requestStorageOrMediaPermission(new SplashDownloadPermissionCallback(this, path, callback));
    }

    /**
     * Rows from queryList are serialized to JSON text in data; any exception sets status false
     * with its message.
     */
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
        // Names in SYSTEMEVENTES are reserved and ignored. Other events go to the window, or to
        // every registered webview when this webview has no window.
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
            if (mdWebview.getMdWindow() != null) {
                mdWebview.getMdWindow().dispatchEvent(eventName, extra);
            } else {
                for (MDWebview webview : MDConstants.webviewList) {
                    webview.dispatchEvent(eventName, extra, webview);
                }
            }
        }
    }

    /**
     * Playback starts after storage permission in PlayAudioPermissionCallback.
     */
    public void startPlay(String params, String callbackId) {
        requestStorageOrMediaPermission(new PlayAudioPermissionCallback(this, callbackId, params));
    }


    /**
     * 停止播放语音
     */
    public void stopPlay(String params, String callbackId) {
        // Stops and releases the player and clears the field, so the next playback creates a new
        // one.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Continuous updates through CallbackHelper; each fix is sent as latitude, longitude and the
     * current time in ms.
     */
    public void startLocation(String params, String callbackId) {
        pendingCallbackId = callbackId;
        setPermiss(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                new PermissionUtils.OnPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        // The helper and its listener are created once; the listener reads
                        // pendingCallbackId each time, so updates follow the newest call.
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
                        if (!MDTextUtil.isEmpty(params)) {
                            try {
                                // autoStop keeps the helper's default only when the param sets it
                                // true, and a missing or false value disables it; filter is
                                // applied only when above 1.
                                JSONObject jsonObject = new JSONObject(params);

                                //autoStop
                                if (!jsonObject.optBoolean("autoStop")) {
                                    callbackHelper.setAutoStop(false);
                                }
                                //filter
                                if (jsonObject.optDouble("filter") > 1) {
                                    callbackHelper.setFilter(Float.valueOf(jsonObject.optString("filter")));
                                }

                                //accuracy
                                String accuracy = jsonObject.optString("accuracy");
                                if (!MDTextUtil.isEmpty(accuracy)) {
                                    // 10m and 100m map to accuracy 1, 1km and 3km to 2; other
                                    // values keep the helper's default.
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
                        // Started with the application context so the helper does not hold the
                        // activity.
                        callbackHelper.start(mContext.getApplicationContext(), currentInstance, pendingCallbackId);
                    }

                    @Override
                    public void onPermissionDenied(String[] deniedPermissions) {

                    }
                });

    }

    /**
     * Stops both the helper and any listener on locationManager.
     */
    public void stopLocation(String params, String callbackId) {
        if (callbackHelper != null) callbackHelper.stop();
        if (locationManager != null && locationListener != null){
            locationManager.removeUpdates(locationListener);
        }
    }

    public void startMethodTracing(String params, String callbackId) {
        // Writes the trace to a fixed path on external storage.
        Debug.startMethodTracing("/mnt/sdcard/test");
    }


    public void stopMethodTracing(String params, String callbackId) {
        Debug.stopMethodTracing();
    }

    /**
     * 录音
     */
    public void startRecord(final String params, final String callbackId) {
        // The default path is audio/<timestamp>.amr under the app folder. usesystem true launches
        // the system recorder and replies status true at once; otherwise the built-in recorder
        // starts after microphone permission. Invalid JSON replies status false.
        requestStorageOrMediaPermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                boolean systemRecorder = false;
                if (params != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(params);
                        if (TextUtils.isEmpty(jsonObject.optString("path"))) {
                            exportPath = getAudioFilePath();
                        } else {
                            exportPath = MDModlueUtil.getRealFilePath(jsonObject.optString("path"), mContext);
                        }

                        systemRecorder = jsonObject.optBoolean("usesystem");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        excuteCallback(callbackId, "{\"status\":false}", null);
                        return;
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
                            excuteCallback(callbackId, "{\"status\":true}", null);
                        }

                        @Override
                        public void onPermissionDenied(String[] deniedPermissions) {
                            excuteCallback(callbackId, "{\"status\":false}", null);
                        }
                    });
                    return;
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
    public void stopRecord(String params, String callbackId) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The recorder reports ms, which is integer-divided, for example 4500 ms becomes 4.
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
    public void setPlayMode(String params, String callbackId) {
        if (params == null) {
            excuteCallback(callbackId, null, "参数不能为空 ");
            LogUtil.log("", 2, "参数不能为空", 0);
            return;
        }
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Service.AUDIO_SERVICE);
        //切换语音

        int mode;
        try {
            JSONObject mPlayModel = new JSONObject(params);
            mode = mPlayModel.optInt("mode");
            // Mode 1 routes audio to the earpiece: speaker off, in-communication mode and the
            // volume keys bound to the call stream. Any other mode restores normal mode, unmutes
            // the microphone and turns the speaker on.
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

    /**
     * Mirrors bringFrameToFront, moving frame "from" behind frame "to".
     */
    public void sendFrameToBack(String params, String callbackId) {
        if (MDTextUtil.isEmpty(params)) return;
        HashMap<String, String> jsonObject = MDGsonUtil.jsonToMap(params);
        String fromUrl = jsonObject.get("from");
        if (MDTextUtil.isEmpty(fromUrl)) return;
        String toUrl = jsonObject.get("to");
        mdWebview.getMdWindow().sendFrameToBack(fromUrl, toUrl);
    }


    /**
     * A JSON object value is stored as its text. An empty value removes the key and returns "";
     * otherwise the stored value is returned.
     */
    public String setPrefs(String params, String callbackId) {
        String result = null;
        if (MDTextUtil.isEmpty(params)) {
            return result;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            int keyType = jsonObject.optInt("keyType");
            String key = jsonObject.optString("key");
            JSONObject valueJson = jsonObject.optJSONObject("value");
            if (valueJson != null) {
                result = valueJson.toString();
            } else {
                result = jsonObject.optString("value");
                if (MDTextUtil.isEmpty(result)) {
                    CacheManager.getInstance(mContext).removeValue(mContext, key);
                    return "";
                }
            }
            CacheManager.getInstance(mContext).putValue(mContext, key, result);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Sets RESULT_OK with the param as the extra "result" on the main activity; other contexts do
     * nothing.
     */
    public void setAppResult(String params, String callbackId) {
        if (MDTextUtil.isEmpty(params)) {
            MDModlueUtil.log("参数不能为空！");
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("result", params);
        if (mContext instanceof MDMainActivity) {
            ((MDMainActivity) mContext).setResult(Activity.RESULT_OK, intent);
        }
    }

    public void setWinAttr(String params, String callbackId) {
        if (!MDTextUtil.isEmpty(params)) {
            try {
                JSONObject jsonObject = new JSONObject(params);
                mdWebview.getMdWindow().setWinAttr(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the notification id as text, or "0" for an empty param.
     */
    public String sendLocalNotification(String params, String callbackId) {
        String notifyId = "0";
        if (MDTextUtil.isEmpty(params)) return notifyId;
        notifyId = String.valueOf(NotificationHelper.getInstance(mContext).sendNotification(params, mContext));
        return notifyId;
    }

    /**
     * Runs operation on the named database and replies {"status":...} using the sync-or-callback
     * pattern.
     */
    public String transaction(String params, String callbackId) {
        HashMap<String, String> jsonMap = MDGsonUtil.jsonToMap(params);
        String name = jsonMap.get("name");
        String path = jsonMap.get("path");//数据库名（改为name）  path->name
        String operation = jsonMap.get("operation");
        final boolean isSuc = dbControl.transaction(name, path, operation, mContext.getApplicationContext());
        Map<String, Boolean> resultMap = new HashMap<>();
        resultMap.put("status", isSuc);
        String result = MDGsonUtil.getInstance().toJson(resultMap);
        if (TextUtils.isEmpty(callbackId)) {
            return result;
        }
        excuteCallback(callbackId, result, null);
        return null;
    }

    /**
     * Light mode is applied first to learn which method the device supports, and that result is
     * then passed when applying dark or light.
     */
    public void setStatusBarStyle(String params, String callbackId) {
        if (MDTextUtil.isEmpty(params)) return;
        try {
            JSONObject jsonObject = new JSONObject(params);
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

    public void setAppIconBadge(String params, String callbackId) {
        try {
            JSONObject jsonObject = new JSONObject(params);
            String number = jsonObject.optString("number");
            if (number != null) {
                // number is parsed as an int badge count.
                int badgeCount = Integer.parseInt(number);
                BadgeUtil.setBadgeCount(mContext, badgeCount);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Passes both the parsed WindowParam and the raw JSON object to the window.
     */
    public void setFrameAttr(String params, String callbackId) {
        if (!MDTextUtil.isEmpty(params)) {
            WindowParam param = MDGsonUtil.getInstance().fromJson(params, WindowParam.class);
            //使用gson将json转换成对象后，原来的参数集合合并
            JsonElement jsonElement = param.pageParam;
            if (jsonElement != null) {
                param.mdpageParams = jsonElement.toString();
            }
            try {
                JSONObject jsonObject = new JSONObject(params);
                mdWebview.getMdWindow().setFrameAttr(param, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setFrameGroupAttr(String params, String callbackId) {
        if (!MDTextUtil.isEmpty(params)) {
            WindowParam param = MDGsonUtil.getInstance().fromJson(params, WindowParam.class);
            mdWebview.getMdWindow().setFrameGroupAttr(param);
        }
    }

    public void setFrameGroupIndex(String params, String callbackId) {
        if (!MDTextUtil.isEmpty(params)) {
            WindowParam param = MDGsonUtil.getInstance().fromJson(params, WindowParam.class);
            mdWebview.getMdWindow().setFrameGroupIndex(param);
        }

    }

    /**
     * 设置免于检测的权限
     */
    public void setNotRequireApiPermiss(String params, String callbackId) {

            // type 0 adds names with the current time in ms and saves the set under apiPermiss; 1
            // lists the set; 2 removes names and saves; any other type sends no reply.
            try {
                JSONObject jsonObject = new JSONObject(params);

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

    /**
     * Defaults are the colour #f0f0f0 and dark font.
     */
    public void setStatusBar(String params, String callbackId) {
        if (MDTextUtil.isEmpty(params)) {
            MDModlueUtil.log("setStatusBarColor参数为空！！！");
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(params);
            String statusBarColor = jsonObject.optString("statusBarColor", "#f0f0f0");
            boolean statusBarDarkFont = jsonObject.optBoolean("statusBarDarkFont", true);
            ImmersionUtils.ins().setStatusBar(mdWebview.getMdWindow(), statusBarColor, statusBarDarkFont);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setBrightness(String params, String callbackId) {
        // Replies with the brightness before the change as a fraction, for example 128 gives about
        // 0.502 (128/255), then applies value.
        Map<String, Float> result = new ArrayMap<>();
        int brightness = MDBrightnessUtil.getScreenBrightness(mContext);
        result.put("value", ((float) brightness) / 255);
        try {
            JSONObject jsonObject = new JSONObject(params);
            float value = (float) jsonObject.optDouble("value");
            MDBrightnessUtil.setScreenBrightness((Activity) mContext, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        excuteCallback(callbackId, MDJsonUtil.toJson(result), null);
    }

    /**
     * content defaults to a loading text and modal to true; a modal dialog cannot be cancelled by
     * back or by touching outside. A dialog already showing is left as it is.
     */
    public void showProgress(String params, String callbackId) {
        try {
            JSONObject jsonObject = new JSONObject(params);
            String text = jsonObject.optString("content", "加载中...");
            boolean modal = jsonObject.optBoolean("modal", true);
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = PromptBuilder.create(mContext);
                progressDialog.setCanceledOnTouchOutside(!modal);
                progressDialog.setMessage(text);
                progressDialog.setCancelable(!modal);
                // Skips show on a finishing activity, while the created dialog stays in the field.
                if (((Activity) mContext).isFinishing()) {
                    return;
                }
                progressDialog.show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * silent sends directly to every number after SEND_SMS permission and replies status true;
     * otherwise the messaging app opens for the first number with the text filled in, and no reply
     * is sent.
     */
    public void sms(String params, String callbackId) {
        SmsParam smsParam = null;
        if (!MDTextUtil.isEmpty(params)) {
            smsParam = MDGsonUtil.getInstance().fromJson(params, SmsParam.class);
        }
        if (smsParam == null || smsParam.numbers == null || smsParam.numbers.isEmpty()) {
            return;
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

    /**
     * A param that does not parse falls back to null options.
     */
    public void toast(String params, String callbackId) {
        UIToastParam uiToastParam = null;
        if (!MDTextUtil.isEmpty(params)) {
            try {
                uiToastParam = MDGsonUtil.getInstance().fromJson(params, UIToastParam.class);
            } catch (Exception e) {
                MDModlueUtil.log("参数异常！");
                uiToastParam = null;
            }
        }
        ToastUtils.show(uiToastParam);
    }

    /**
     * Static flag, shared by all webviews.
     */
    public void setWebviewJSStatus(String params, String callbackId) {
        if (MDTextUtil.isEmpty(params)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            boolean isContinusRunJS = jsonObject.optBoolean("isContinusRunJS", false);
            MDConstants.ISCONTINUERUNJS = isContinusRunJS;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scoped store; unlike setPrefs an empty value is stored, not removed.
     */
    public String setmPrefs(String params, String callbackId) {
        String result = null;
        if (MDTextUtil.isEmpty(params)) {
            return "";
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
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
    public void setScreenOrientation(String params, String callbackId) {
        // ORIENTATION is switched on before the param is checked, so openWin begins applying
        // orientation even when this call changes nothing.
        MDConstants.ORIENTATION = true;
        String key = mdWebview.getName();
        if (MDTextUtil.isEmpty(params)) {
            MDModlueUtil.log("屏幕方向不能为空！");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            String mOrientation = jsonObject.optString("orientation");

            if (!(mContext instanceof OrientationSubmit)) {
                return;
            }
            OrientationSubmit jsonStatusSubmit = (OrientationSubmit) mContext;
            // Each recognised value is saved for this webview's name in orientationMap and then
            // applied; any other string changes nothing.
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

    /**
     * Returns the Wi-Fi MAC with colons removed; null stays null.
     */
    public static String getMacAddress(Context context) {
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
        // Single static slot: each openWin replaces the previous listener.
        MDConstants.mIWinClose = winCloseListener;
    }


    /**
     * 录音文件路径，位于应用目录的 audio 文件夹下
     */
    public final String getAudioFilePath() {
        // Creates the audio folder on demand.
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
        // From API 24 the output goes through a MediaStore row whose DATA column holds the path,
        // because file: URIs cannot be shared there; the result returns as
        // REQUEST_CODE_RECORD_AUDIO.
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
        startActivityForResult(intent, REQUEST_CODE_RECORD_AUDIO);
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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider", new File(filename)), "video/*");
            } else {
                intent.setDataAndType(Uri.fromFile(new File(filename)), "video/*");
            }
        }
        mContext.startActivity(intent);
    }


    /**
     * The result returns as REQUEST_CODE_PICK_VIDEO.
     */
    public final void pickVideo() {
        Intent intent1 = new Intent();
        intent1.setType("video/*");
        intent1.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent1, REQUEST_CODE_PICK_VIDEO);
    }

    /**
     * Records to <video folder>/<timestamp>.mp4 with quality 1 (high) and the given camera facing;
     * the result returns as REQUEST_CODE_RECORD_VIDEO.
     */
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
        startActivityForResult(intent1, REQUEST_CODE_RECORD_VIDEO);
    }

    /**
     * The file extension is the requested encoding type. The camera writes to photoFile through a
     * write-granted URI, and a failure to launch is only logged.
     */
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
            startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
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
        // "sss" pads seconds to three digits, so a time of 12:05:07 ends the name with 1205007.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmsss", Locale.getDefault());
        return dateFormat.format(new Date());
    }


    /**
     * Starts MobActivity with the device id, the params as JSON and no splash. Animation type none
     * starts without a transition; otherwise subType picks the entry animation, with up_from_in as
     * the default.
     */
    public final void openWidgetWindow(final String paramsJson, final String callbackId, final WidgetParams widgetParams){
        Intent intent1 = new Intent(mContext, MobActivity.class);
        String identification = getDeviceId(paramsJson, callbackId);
        intent1.putExtra("identification", identification);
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

        // RestartReceiver is registered once per main activity; the map entry prevents a second
        // registration.
        if (mContext instanceof MDMainActivity) {
            MDMainActivity activity = (MDMainActivity) this.mContext;
            if (!activity.broadcastReceiverMap.containsKey(ACTION_RESTART)) {
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.mContext.getApplicationContext());
                IntentFilter intentFilter_mw_open = new IntentFilter();
                intentFilter_mw_open.addAction(ACTION_RESTART);
                RestartReceiver receiver = new RestartReceiver();
                localBroadcastManager.registerReceiver(receiver, intentFilter_mw_open);
                ReceiverRegistration receiverRegistration = new ReceiverRegistration(intentFilter_mw_open, receiver);
                activity.broadcastReceiverMap.put(ACTION_RESTART, receiverRegistration);
            }
        }

    }


    /**
     * After storage permission, unpacks sourcePath into tarPath in the background and replies code
     * 0 or -1.
     */
    public void unZip(final String params, final String callbackId){
        requestStorageOrMediaPermission(new IPermission() {
            @Override
            public void onPermissionGranted() {
                Map<String, String> param = MDGsonUtil.jsonToMap(params);
                String sourcePath = param.get("sourcePath");
                String tarPath = param.get("tarPath");
                String fileName = param.get("fileName");
                new UnzipTask(mContext, sourcePath, tarPath, callbackId, fileName).execute();
            }
        });
    }

    /**
     * 以JSON格式输出结果
     **/
    public final String buildResultJson(int code, String message, String result) {
        // For example buildResultJson(-3, "m", "") gives {"code":-3,"msg":"m"}; result is added
        // only when non-empty.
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
        // A null location replies code -1 with status false.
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

        // The WGS84 fields fall back to the raw fix when they are unset.
        if (WGS84lon == 0) {
            WGS84lon = location.getLongitude();
        }
        if (WGS84lat == 0) {
            WGS84lat = location.getLatitude();
        }

        if (randomLocation == null) {
            // BD09 and GCJ02 are converted from the raw WGS84 fix; any other value, including the
            // default WGS84, keeps the raw values.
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

        // lonArr collects up to maxCount "lon,lat" strings and lonSet mirrors them; both feed the
        // encrypted payload.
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
            // probability stays 0 unless putEncryptedLocation flags the files path.
            result.put("probability", 0);

            if (isEncrypted) {
                putEncryptedLocation(lonArr, lonSet, result, longitude, latitude);
            }

            excuteCallback(callbackId, result.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the app's files path with /data/user/0/<package>/files; a mismatch sets code 2, a
     * reason and probability 1. The "lon,lat" pair and a query-style string of lon, lat, code and
     * reason are encrypted by JNIUtils into encryptloc and encryptLocContent.
     */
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

    /**
     * Exposes startActivityForResult under a public name.
     */
    public void startActivityForResultCompat(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    /**
     * The positive button opens location settings in a new task; the negative one only logs.
     */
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
        // Compares each persisted URI permission with the tree URI for Android/data on the primary
        // volume.
        List<UriPermission> persistedUriPermissions = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission permission : persistedUriPermissions) {
            String s = permission.getUri().toString();
            if (s.equals("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata")) {
                return true;
            }
        }
        return false;
    }


    /**
     * AES/ECB/PKCS5Padding keyed by getDisplayDigest; any failure returns null.
     */
    public byte[] encryptAes(String encryData) {
        Cipher instance;
        try {
            instance = Cipher.getInstance("AES/ECB/PKCS5Padding");
            instance.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getDisplayDigest(), "AES"));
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
            instance.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getDisplayDigest(), "AES"));
            // The text is turned back into bytes via ISO-8859-1, one byte per char; any failure
            // returns null, which callers treat as an unreadable file.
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

    /**
     * Maps the cipher bytes to a String through ISO-8859-1 and overwrites file with it; I/O errors
     * are only printed.
     */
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


    /**
     * url takes priority over path. A null param or empty result reports an error through
     * callbackId and returns null.
     */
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

    /**
     * Counts down first so that a thread waiting on the latch is released, then sends content.
     */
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
        // In base64 mode the saved file is encoded. When original data is wanted and the original
        // exists, the reply is handed over to compressImage instead.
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
        // success true replies with data, base64Data and originData; false replies with an error.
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


    /**
     * Compresses originPath into outfilePath (max size 4096, no dimension limits) and replies on
     * the main thread with code 0, both paths and both base64 values, or with code -1 and the
     * error message.
     */
    public final void compressImage(final String filePath, final String outfilePath, final String base64Str) {
        Luban.compress(mContext, new File(filePath), new File(outfilePath))
                .setMaxSize(4096)
                .setMaxWidth(0)
                .setMaxHeight(0)
                .putGear(Luban.CUSTOM_GEAR)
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
                                // On API 29+ with target SDK 30+, the original is deleted when it
                                // differs from the output file.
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

    /**
     * Uses a 4 KB buffer; a missing source does nothing. Errors are printed, and both streams are
     * closed in finally.
     */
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


    /**
     * Finds the package folder by identifier, else by alias, and returns when neither is set; an
     * existing folder opens at once. Otherwise the config's apps list is searched, and the
     * matching zip is unpacked into <folder>/<version>; unzip failures show the missing-resource
     * dialog.
     */
    public final void loadWidget(final String paramsJson, final String callbackId, final WidgetParams widgetParams) {
        final MicroApplication maInstance = MicroApplication.getInstance(((Activity) mContext).getApplication());
        String appRootPath;
        String appRootPath2;
        boolean byIdentifier = false;
        if (!TextUtils.isEmpty(widgetParams.identifier)) {
            appRootPath = maInstance.getResourceDir(widgetParams.identifier);
            appRootPath2 = widgetParams.identifier;
            byIdentifier = true;
        } else if (!TextUtils.isEmpty(widgetParams.alias)) {
            appRootPath = maInstance.getResourceDir(widgetParams.alias);
            appRootPath2 = widgetParams.alias;
            byIdentifier = false;
        } else {
            return;
        }
        final File appDir = new File(appRootPath);
        if (!appDir.exists()) {
            try {
                final String micAppConfigInfo = MDModlueUtil.getMicAppConfigInfo(mContext);
                // Without a micro app config the window opens with no unpacking.
                if (TextUtils.isEmpty(micAppConfigInfo)) {
                    openWidgetWindow(paramsJson, callbackId, widgetParams);
                    return;
                }
                JSONObject jsonObject = new JSONObject(micAppConfigInfo);
                if (jsonObject.has("apps")) {
                    JSONArray apps = jsonObject.getJSONArray("apps");
                    boolean isfind = false;
                    for (int i = 0; i < apps.length(); i++) {
                        JSONObject app = apps.getJSONObject(i);
                        boolean isFind = false;
                        if (byIdentifier) {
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
                            // PATH_MODULE reads the zip from assets under widget/, PATH_LOADER
                            // reads the file directly, and otherwise MicroApplication unpacks it,
                            // verifying the signature first when verify is set.
                            if (MDConstants.PATH_MODULE) {
                                AssetManager am = mContext.getAssets();
                                InputStream inputStream = am.open("widget" + File.separator + mdePath);
                                boolean unzipState = new DefaultZip().unzip(inputStream, appRootPath + File.separator + version);
                                inputStream.close();
                                if (!unzipState) {
                                    showMissingResourceDialog((Activity) mContext);
                                    return;
                                }
                                openWidgetWindow(paramsJson, callbackId, widgetParams);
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
                                    openWidgetWindow(paramsJson, callbackId, widgetParams);
                                }
                            } else {
                                File mdeZipFile = new File(MDModlueUtil.getRealFilePath(pathfile, mContext));
                                if (mdeZipFile.exists()) {
                                    if (needVerify) {
                                        String pubkey = MDModlueUtil.getMicroAppPublicKey(mContext);
                                        String file = mdeZipFile.getAbsolutePath();
                                        UnzipResultCallback unzipResultCallback = new UnzipResultCallback(JSBridge.this, maInstance, version, appRootPath + File.separator + version, pathfile, paramsJson, callbackId, widgetParams);
                                        maInstance.verify(pubkey, file, unzipResultCallback);
                                    } else {
                                        maInstance.unzipResourceFile(version, appRootPath + File.separator + version, MDModlueUtil.getRealFilePath(pathfile, mContext), new MicroApplication.ZipListener() {
                                            @Override
                                            public void onZipResponse(UnZipResult unZipResult) {
                                                if (unZipResult.getErrcode() == 0) {
                                                    openWidgetWindow(paramsJson, callbackId, widgetParams);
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
                    // When no entry matches, the window still opens.
                    if (!isfind) {
                        openWidgetWindow(paramsJson, callbackId, widgetParams);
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
            openWidgetWindow(paramsJson, callbackId, widgetParams);
        }
    }

    /**
     * Dialog with one button that only dismisses it.
     */
    public void showMissingResourceDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("根据配置找不到相应的资源包\n请联系软件开发商");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * doInBackground copies or compresses the image and fills an ExtraDataHolder. onPostExecute
     * sends it unless compression is still pending, in which case the compression callback sends
     * it later.
     */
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
            // extraCount carries the request code so that onPostExecute knows which path produced
            // the holder.
            switch (cPluginResult.requestCode) {
                case PHOTO_TAKEN:
                    handleTakePhoto(cPluginResult, extraDataHolder);
                    break;
                case PHOTO_SELECTED:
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

        /**
         * Saves a re-encoded copy. compressMaxSize > 0 marks code 1 and compresses that copy;
         * otherwise code 0 with both paths.
         */
        public final void handleTakePhoto(PluginResult cPluginResult, ExtraDataHolder extraDataHolder) {
            File takePhotoPath = (File) cPluginResult.data.get("takePhotoPath");
            MDMedia tMedia = (MDMedia) cPluginResult.data.get("mdMedia");
            int picMode = PHOTO_TAKEN;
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

        /**
         * On API 29+ with target SDK 30+ the picked URI is copied into internal storage first.
         * Exceeding selectMaxSize ends with code -2 before any copy is made.
         */
        public final void handleSelectPhoto(PluginResult cPluginResult, ExtraDataHolder extraDataHolder) {
            String originPhotoPath;
            MDMedia tMedia = (MDMedia) cPluginResult.data.get("mdMedia");
            int picMode = PHOTO_SELECTED;
            extraDataHolder.extraCount = picMode;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppInfoUtil.isTargetOverOrThirty(context)) {
                Uri selectedImageUri = (Uri) cPluginResult.data.get("selectedImageUri");
                originPhotoPath = saveUriToFile(selectedImageUri, tMedia, context);
                if (originPhotoPath == null) {
                    extraDataHolder.put("error", "操作出错,请重试");
                    return;
                }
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

        /**
         * On success the input is deleted when it differs from the output, code 0 is set and the
         * holder is sent; on error code -1 is set and sent.
         */
        public final void compressPhoto(final String originPhotoPath, final String bigPicPath, final String photoPath, final MDMedia media, final ExtraDataHolder holder, int maxSize, int targetWidth, int targetHeight) {
            Luban.compress(mContext, new File(bigPicPath), new File(photoPath)).setMaxSize(maxSize).setMaxHeight(targetHeight).setMaxWidth(targetWidth).putGear(Luban.CUSTOM_GEAR).launch(new DownloadCallback() {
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

        /**
         * code 1 means compression is still running, and nothing is sent. code -2 sends only code
         * and msg; otherwise handlePhotoResult receives enabled, the paths and any error.
         */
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
                handlePhotoResult(extraDataHolder.enabled, savePath, originPath, null, error);
            } catch (Exception e) {
                MDModlueUtil.log("回调异常----" + e.getLocalizedMessage());
            }
        }

        /**
         * Any encoding other than jpg saves as png, for example webp becomes png here; the name is
         * the timestamp.
         */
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
            // The internal files folder needs no storage permission.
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
            // Only photo-tagged holders are sent; a null holder, which means no request, is
            // ignored.
            if (extraDataHolder != null) {
                switch (extraDataHolder.extraCount) {
                    case PHOTO_TAKEN:
                        sendResult(extraDataHolder);
                        break;
                    case PHOTO_SELECTED:
                        sendResult(extraDataHolder);
                        break;
                }
            }
        }
    }

    /**
     * Static and holding a weak reference, so the pending permission request does not keep the
     * webview alive.
     */
    public static class SmsPermissionListener implements PermissionUtils.OnPermissionListener {

        public WeakReference<MDWebview> webviewRef;
        public String callbackId;
        public SmsParam smsParam;

        public SmsPermissionListener(MDWebview webview, String callbackId, SmsParam smsParam) {
            this.webviewRef = new WeakReference<>(webview);
            this.callbackId = callbackId;
            this.smsParam = smsParam;
        }

        /**
         * Sends the text to each number without delivery tracking and replies status true; empty
         * text sends nothing but still replies true.
         */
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

    /**
     * Pairs an id with its source code; buildDeviceFingerprint puts the code first.
     */
    public class DeviceIdInfo {
        public static final int CODE_OAID = 1;
        public static final int CODE_ANDROID_ID = 2;
        public static final int CODE_SERIAL = 3;
        public static final int CODE_WIDEVINE_ID = 4;
        public static final int CODE_UNIQUE_ID = 5;
        public static final int CODE_RANDOM_UUID = 6;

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
        public Context activity;
        public String zipPath;
        public String targetDir;
        public String callbackId;
        public String password;

        public UnzipTask(Context activity, String zipPath, String targetDir, String callbackId, String password) {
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

            // A true result gives code 0 and anything else code -1; onPostExecute runs on the main
            // thread.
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
        public String paramsJson;
        public String callbackId;

        public StartAppReceiver(boolean autoOpen, String paramsJson, String callbackId) {
            this.autoOpen = autoOpen;
            this.paramsJson = paramsJson;
            this.callbackId = callbackId;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // With autoOpen it removes its own ACTION_START_NEW registration, so it fires only
            // once, then opens the micro app.
            if (autoOpen) {
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext.getApplicationContext());
                if (((MDMainActivity) mContext).broadcastReceiverMap.containsKey(ACTION_START_NEW)) {
                    localBroadcastManager.unregisterReceiver(((MDMainActivity) mContext).broadcastReceiverMap.get(ACTION_START_NEW).getReceiver());
                    ((MDMainActivity) mContext).broadcastReceiverMap.remove(ACTION_START_NEW);
                }
                openMApp(paramsJson, callbackId);
            }
        }
    }

    /**
     * 定义启动小应用广播类
     */
    public class RestartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Relaunches MobActivity with identification and paramsWhat taken from the broadcast,
            // without a splash and with the default entry animation.
            Intent appIntent = new Intent(mContext, MobActivity.class);
            appIntent.putExtra("identification", intent.getStringExtra("identification"));
            appIntent.putExtra("paramsWhat", intent.getStringExtra("paramsWhat"));
            appIntent.putExtra("isShowSplashActivity", false);
            ActivityUtils.startActivity(appIntent, R.anim.up_from_in, android.R.anim.fade_out);
        }
    }
}
