/*
 * Runs the launch screen: it shows a background picked from cached, time-limited splash entries,
 * walks the user through a privacy dialog and runtime permission requests, then clears the cache
 * directory and opens MDMainActivity. Control passes along one chain: onCreate, checkPermission,
 * the optional privacy dialog (initDiolog), inspectPermission, PermissionUtils or PermissionX,
 * loadAppFile, CacheClearTask, checkApkWidgetUpdate, the optional ApkCheckTask, and finally skip.
 * A granted or a denied permission result both continue down the same chain, so the launch stops
 * early through the privacy dialog's exit button, a failed widget preparation, or an isTem extra
 * set to true. State is shared through static fields here and in MDConstants (cached splash
 * drawable, splash entity list, refused-permission set) and through preferences such as
 * notFirstPermission, apiPermiss and apiPermissTime.
 */
package com.pelronor.hybird.md.engine.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.gzuliyujiang.oaid.DeviceID;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.ExplainReasonCallback;
import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.permissionx.guolindev.callback.RequestCallback;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;
import com.pelronor.UIAlertDialogBuilder;
import com.pelronor.WidgetManager;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.entity.SplashEntity;
import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.util.MDBuildConfigUtil;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.util.MDSharedPreference;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.WidgetStorage;
import com.pelronor.PreferenceStore;
import com.pelronor.RequestPermissionDialog;
import com.pelronor.BackgroundWarningManager;
import com.pelronor.LogUtil;
import com.pelronor.PromptBuilder;
import com.pelronor.FileUtils2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends FragmentActivity {

    private static final int permissionRequestWaht = 1;


    /**
     * Maps a priority level to the splash entries of that level whose image file exists and whose
     * time window contains the current time. onCreate replaces it with an empty map on every
     * launch, and getSplash fills it.
     */
    private static Map<Integer, List<SplashEntity>> splashMap;
    /**
     * Set to true by skip once MDMainActivity has been started.
     */
    private static AtomicBoolean isSkip = new AtomicBoolean(false);
    @SuppressLint("HandlerLeak")
    static Handler handler = new Handler();
    /**
     * Shared-preference key under which the JSON array of splash entries is read in getSplash.
     */
    public static String splashKey = "SPLASHKEY";
    public static final String SPLASH = "splash";
    /**
     * Name of the build-config flag, not its value. When the flag is absent, both checkPermission
     * and the refuse handler treat the privacy dialog as forced (true).
     */
    private String isPrivacyForce = "isPrivacyForce";
    Dialog permissDialog;
    private PermissionUtils.OnPermissionListener permissionListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied after super.onCreate but before setContentView, so the splash style
        // is in place when the layout is first drawn.
        setTheme(MDResourcesUtil.getResStyleID("splashTheme"));
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        LinearLayout layout = new LinearLayout(this.getApplicationContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        splashMap = new HashMap<Integer, List<SplashEntity>>();
        // getSplash stores a decoded drawable in MDConstants.splashDrawable. A later launch in the
        // same process reuses it and skips parsing the JSON and decoding the file again.
        Drawable dw = MDConstants.splashDrawable;
        if (dw == null) {
            dw = getSplash();
        }
        if (MDResourcesUtil.getResDrawableID(SPLASH) > 0) {
            layout.setBackgroundResource(MDResourcesUtil.getResDrawableID(SPLASH));
        } else {
            layout.setBackgroundResource(MDResourcesUtil.getResDrawableID(SPLASH));
        }
        // A splash drawable, when one was found, replaces the resource background set just above.
        if (dw != null) {
            layout.setBackground(dw);
        }
        this.setContentView(layout);

        // SplashHandler holds the activity only through a WeakReference, so the static handler
        // field does not keep a destroyed splash screen alive.
        handler = new SplashHandler(this);

        // Whether permissions are granted or denied, the listener calls loadAppFile, so the launch
        // goes on either way.
        permissionListener = new PermissionUtils.OnPermissionListener() {

            @Override
            public void onPermissionGranted() {
                LogUtil.log("", 1, "onPermissionGranted", 0);
                loadAppFile();
            }

            @Override
            public void onPermissionDenied(String[] deniedPermissions) {
                for (String deniedPermission : deniedPermissions) {
                }
                loadAppFile();
            }
        };

        // Everything after onCreate starts here: the finish receiver is registered, then either
        // the privacy dialog or the permission check follows.
        checkPermission();
    }


    /**
     * Takes any message and, while the activity is still reachable, hands it to
     * checkApkWidgetUpdate to continue toward the main screen.
     */
    public static class SplashHandler extends Handler{
        public WeakReference<SplashActivity> activityWeakReference;
        public SplashHandler(SplashActivity activity) {
            activityWeakReference=new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(activityWeakReference.get()!=null){
                checkApkWidgetUpdate(activityWeakReference.get());
            }
        }
    }

    /**
     * Deletes the app cache directory off the main thread, then continues to checkApkWidgetUpdate
     * on the main thread whether or not the deletion succeeded.
     */
    public static class CacheClearTask extends AsyncTask<Void, Void, Boolean> {
        public WeakReference<SplashActivity> activityRef;
        public CacheClearTask(SplashActivity activity){
            activityRef=new WeakReference<>(activity);
        }
        @Override
        public Boolean doInBackground(Void... voids) {
            return FileUtils2.deleteDirectory(MDApplication.getContext().getCacheDir().getPath());
        }

        @Override
        public void onPostExecute(Boolean deleted) {
            super.onPostExecute(deleted);
            checkApkWidgetUpdate(activityRef.get());
        }
    }

    /**
     * Another screen can close the splash by sending "com.pelronor.splashfinish" locally; the
     * no-animation transition avoids a visible exit effect.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.pelronor.splashfinish")) {
                SplashActivity.this.finish();
                int animID = MDResourcesUtil.getResAnimID("loading_no_anim");
                SplashActivity.this.overridePendingTransition(animID, animID);
            }
        }
    };

    private void checkPermission() {
        //广播接收者
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.getApplicationContext());
        IntentFilter intentFilter = new IntentFilter("com.pelronor.splashfinish");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        // PRIVACY_CONTENT holds Base64 text that initDiolog decodes into HTML. When it is empty,
        // no privacy dialog is shown at all.
        String content = (String) MDBuildConfigUtil.getBuildConfigValue(this, "PRIVACY_CONTENT");
        try {
            PreferenceStore preferenceStore = new PreferenceStore(SplashActivity.this);
            Object object = MDBuildConfigUtil.getBuildConfigValue(this, isPrivacyForce);
            // The privacy dialog counts as forced unless the build config explicitly provides
            // false.
            boolean isForcePrivacy = true;
            if (object != null) {
                isForcePrivacy = (Boolean) MDBuildConfigUtil.getBuildConfigValue(this, isPrivacyForce);
            }
            // Both branches read the same notFirstPermission preference. The dialog appears only
            // when that flag is false and the content is not empty; otherwise the flow goes
            // straight to inspectPermission.
            boolean isForceAgainPrivacy = false;
            boolean isNoForceAgainPrivacy = false;
            if (!isForcePrivacy) {
                isForceAgainPrivacy = preferenceStore.getBoolean("notFirstPermission");
            }
            if (isForcePrivacy) {
                isNoForceAgainPrivacy = preferenceStore.getBoolean("notFirstPermission", false);
            }
            if (!isForceAgainPrivacy && !isNoForceAgainPrivacy && !MDTextUtil.isEmpty(content)) {
                initDiolog(content);
            } else {
                inspectPermission();
            }
        } catch (Exception e) {
            inspectPermission();
        }
    }

    /**
     * Shows the non-dismissible privacy dialog with agree and disagree buttons. Agreeing stores
     * notFirstPermission as true so later launches skip the dialog.
     */
    public void initDiolog(String content) {
        // The bytes are turned into a String with the platform default charset before being set as
        // HTML content.
        byte[] decode = Base64.decode(content.getBytes(), Base64.DEFAULT);
        String stringHtml = new String(decode);
        RequestPermissionDialog dialog = new RequestPermissionDialog(SplashActivity.this);
        // Button colouring defaults to true and is turned off only when the isHighLightPos
        // build-config value is present and false.
        boolean isHighLightPos = true;
        Object obj = MDBuildConfigUtil.getBuildConfigValue(SplashActivity.this, "isHighLightPos");
        if (obj != null) {
            isHighLightPos = (Boolean) obj;
        }
        dialog.setButtonsHidden(false).setDismissible(false)
                .setPositiveText("同意")
                .setNegativeText("不同意")
                .setHtmlContent(stringHtml)
                .setColoredButtons(isHighLightPos).setListener(new RequestPermissionDialog.ButtonClickListener() {
                    @Override
                    public void onGotoSettingsClick() {
                        (new PreferenceStore(SplashActivity.this)).putBoolean("notFirstPermission", true);
                        dialog.dismiss();
                        inspectPermission();
                    }

                    @Override
                    public void onRefuseClick() {
                        (new PreferenceStore(SplashActivity.this)).putBoolean("notFirstPermission", false);
                        boolean isForcePrivacy = true;
                        if (MDBuildConfigUtil.getBuildConfigValue(SplashActivity.this, isPrivacyForce) != null) {
                            isForcePrivacy = (Boolean) MDBuildConfigUtil.getBuildConfigValue(SplashActivity.this, isPrivacyForce);
                        }
                        // When privacy is forced, refusing opens a second alert. Its exit button
                        // closes both dialogs and finishes the splash, while its back button
                        // closes only the alert and leaves the privacy dialog open for another
                        // choice.
                        if (isForcePrivacy) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                            builder.setMessage(getString(MDResourcesUtil.getResStringID("permission_refuse")));
                            builder.setCancelable(false);
                            builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    dialogInterface.dismiss();
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                            builder.setPositiveButton("返回", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    dialogInterface.dismiss();
                                }
                            });
                            builder.create().show();
                        } else {
                            dialog.dismiss();
                            inspectPermission();
                        }
                    }

                    @Override
                    public void onEnsureClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Reached only after the privacy step has been settled or skipped, so device-ID registration
     * and the emulator check run no earlier than that.
     */
    private void inspectPermission() {
        DeviceID.register(MDApplication.getInstance());
        MDApplication.getInstance().checkIsRunningInEmulator();

        boolean isAutoCheck = true;
        try {
            // When autoCheckPermiss is missing, unboxing null throws. The exception is logged and
            // isAutoCheck stays true, so the permission request goes ahead; only an explicit false
            // skips it.
            isAutoCheck = (Boolean) MDBuildConfigUtil.getBuildConfigValue(this, "autoCheckPermiss");
            if (!isAutoCheck) {
                loadAppFile();
                return;
            }
        } catch (Exception e) {
            MDModlueUtil.log("inspectPermission----" + e.getLocalizedMessage());
        }

        // Before API 23 (M), permissions are granted at install time, so there is nothing to
        // request at runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            loadAppFile();
            return;
        }
        String[] permissionArray;
        // On API 34 and above the media-read permissions, including the user-selected one, replace
        // the storage permissions. Below that, storage, phone state and GET_TASKS are requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            //兼容androdi14部分权限自动申请
            permissionArray = new String[]{"android.permission.READ_MEDIA_IMAGES",
                    "android.permission.READ_MEDIA_VIDEO",
                    "android.permission.READ_MEDIA_VISUAL_USER_SELECTED",
                    "android.permission.READ_PHONE_STATE"
            };

        } else {
            permissionArray = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.READ_PHONE_STATE",
                    "android.permission.GET_TASKS"
            };
        }

        // The copy into list and then into arr gives an array with the same four entries in the
        // same order as permissionArray.
        List<String> list = new ArrayList<>();
        for (String s : permissionArray) {
            list.add(s);
        }
        String[] arr = new String[list.size()];
        list.toArray(arr);

        // With isTem set, no request is made at all and the chain stops here.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("isTem", false)) {
        } else {
            // PermissionUtils decides what still has to be requested. Having nothing to ask for,
            // or failing, goes straight to loadAppFile, while onSuccess hands the permissions it
            // returns to setPermiss with both filters enabled.
            PermissionUtils.setPermiss(SplashActivity.this, arr, permissionListener, new PermissionUtils.PermissCheckCallback() {
                @Override
                public void noNeedPermis() {
                    loadAppFile();
                }

                @Override
                public void onFail() {
                    loadAppFile();
                }

                @Override
                public void onSuccess(String[] permissArr) {
                    setPermiss(true, true, permissArr, permissionListener);
                }
            });
        }
    }

    /**
     * Holds a strong reference to the activity. Widget preparation runs in the background, and its
     * Boolean result decides between opening the main screen and finishing the splash.
     */
    public static class ApkCheckTask extends AsyncTask<Void, Void, Boolean> {

        public SplashActivity activity;
        public ApkCheckTask(SplashActivity activity){
            this.activity=activity;
        }
        @Override
        public Boolean doInBackground(Void... voids) {
            return WidgetManager.prepareDefaultWidget(activity);
        }

        @Override
        public void onPostExecute(Boolean prepared) {
            if (prepared) {
               skip(activity);
            } else {
                activity.finish();
            }
        }
    }

    /**
     * The widget preparation step runs only when MDConstants.PATH_REALSE is true; otherwise the
     * main screen opens directly.
     */
    private static void checkApkWidgetUpdate(SplashActivity activity) {
        if (MDConstants.PATH_REALSE) {
            new ApkCheckTask(activity).execute();
        } else {
            skip(activity);
        }
    }

    private boolean hasMustPermiss(String[] array) {
        HashSet<String> permissionArray = new HashSet<>();
        for (String permiss : array) {
            permissionArray.add(permiss);
        }
        String[] NORMAL_PERMISSION = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_TASKS};
        for (int i = 0; i < NORMAL_PERMISSION.length; i++) {
            if (permissionArray.contains(NORMAL_PERMISSION[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the foreground cancels the last warning queued by BackgroundWarningManager;
        // onPause binds this activity to that manager as it leaves the foreground.
        BackgroundWarningManager.getInstance().cancelLastWarning();
    }

    @Override
    public void onPause() {
        super.onPause();
        BackgroundWarningManager.getInstance().bindActivity(this);
    }

    /**
     * Returns a drawable for the highest-priority splash that is currently active and already on
     * disk, or null if there is none. As a side effect it stores all parsed entries in
     * MDConstants.splashEntities, whether or not they are shown.
     */
    private Drawable getSplash() {
        long currentTimeMillis = System.currentTimeMillis();
        MDSharedPreference sharedPreference = new MDSharedPreference(this);
        String jsonArrayString = sharedPreference.getData(this, splashKey);
        if (MDTextUtil.isEmpty(jsonArrayString)) {
            return null;
        }
        Drawable result = null;
        try {
            JSONArray jsonArray = new JSONArray(jsonArrayString);
            File splashFile = MDFileUtil.getSplashPath(this);
            JSONObject jsonObject;
            Set<Integer> splashLevelSet = new HashSet<>();
            Random random = new Random();
            List<SplashEntity> allSplashEntityList = new ArrayList<>();
            String splashName;
            // Every parsed entry goes into allSplashEntityList. Only entries that have an md5,
            // whose file exists and whose time window contains now are put into splashMap.
            for (int i = 0; i < jsonArray.length(); i++) {
                List<SplashEntity> splashEntityList = new ArrayList<>();
                jsonObject = jsonArray.optJSONObject(i);
                if (jsonObject != null) {
                    SplashEntity splashEntity = MDJsonUtil.fromJson(jsonObject.toString(), SplashEntity.class);
                    allSplashEntityList.add(splashEntity);
                    if (!MDTextUtil.isEmpty(splashEntity.getImage_md5())) {
                        splashName = ".png";
                        if (!MDTextUtil.isEmpty(splashEntity.getImage_url())) {
                            // The file extension is taken from the last dot of the image URL. For
                            // example, a URL ending in "a.jpg" gives ".jpg", so the file looked up
                            // is "<md5>.jpg"; without a URL the extension defaults to ".png".
                            String extension = splashEntity.getImage_url().substring(splashEntity.getImage_url().lastIndexOf("."));
                            if (!MDTextUtil.isEmpty(extension)) {
                                splashName = extension;
                            }
                        }
                        File file = new File(splashFile, splashEntity.getImage_md5() + splashName);
                        // 0: not downloaded, 1: downloaded
                        splashEntity.setDownloadStatus(SplashEntity.DOWNLOADING);
                        if (file.exists()) {
                            splashEntity.setDownloadStatus(SplashEntity.DOWNLOAD_FINISH);
                            // start_time and end_time are in seconds, while currentTimeMillis is
                            // in milliseconds. A start of 1000 seconds is therefore compared as
                            // 1,000,000 ms, and both ends of the window are inclusive.
                            if (currentTimeMillis >= splashEntity.start_time * 1000L && currentTimeMillis <= splashEntity.end_time * 1000L) {
                                if (splashMap != null) {
                                    if (splashMap.size() > 0 && splashMap.containsKey(splashEntity.level)) {
                                        // The per-iteration list begins with whatever was already
                                        // stored for this level and then gets the new entry.
                                        // Putting it back under the same key makes splashMap hold
                                        // every active entry of that level.
                                        splashEntityList.addAll(splashMap.get(splashEntity.level));
                                    }
                                } else {
                                    splashMap = new HashMap<Integer, List<SplashEntity>>();
                                }
                                splashEntityList.add(splashEntity);
                                splashMap.put(splashEntity.level, splashEntityList);
                                splashLevelSet.add(splashEntity.level);
                            }
                        }
                    }
                }
            }

            MDConstants.splashEntities = allSplashEntityList;

            List<Integer> splashLevelList = new ArrayList<>(splashLevelSet);
            // The levels come back in descending order, so index 0 holds the largest level. For
            // example, levels {1, 5, 3} become [5, 3, 1], and level 5 is used.
            Integer[] splashLevelSortArray = bubbleSort(splashLevelList);  //根据优先级由高到低排序数组
            if (splashLevelSortArray.length > 0) {
                List<SplashEntity> splashEntityList = splashMap.get(splashLevelSortArray[0]); //获取最高优先级的启动图列表
                int index = 0;
                if (splashEntityList != null && splashEntityList.size() > 1) {
                    // With three entries at the top level, nextInt(3) picks index 0, 1 or 2 with
                    // equal chance. A single entry is always index 0.
                    index = random.nextInt(splashEntityList.size());//如果大于1，随机取出一张图展示
                }
                splashName = ".png";
                if (!MDTextUtil.isEmpty(splashEntityList.get(index).getImage_url())) {
                    String extension = splashEntityList.get(index).getImage_url().substring(splashEntityList.get(index).getImage_url().lastIndexOf("."));
                    if (!MDTextUtil.isEmpty(extension)) {
                        splashName = extension;
                    }
                }
                // The file name is built again in the same way as in the loop (md5 plus URL
                // extension), so it points at the same file that passed the exists check.
                File fileElement = new File(splashFile, splashEntityList.get(index).getImage_md5() + splashName);
                result = fileToDrawable(fileElement.getAbsolutePath());
                if (result != null) {
                    MDConstants.splashDrawable = result;
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return result;
    }

    /**
     * Returns a new array sorted from largest to smallest and leaves the list unchanged. For
     * example, [1, 5, 3]: the first pass swaps 1 with 5 and then 1 with 3, giving [5, 3, 1], and
     * the second pass makes no swap. An empty list gives an empty array, because size - 1 is -1
     * and the loops never run.
     */
    public static Integer[] bubbleSort(List<Integer> numbers) {
        Integer[] numArray = numbers.toArray(new Integer[numbers.size()]);
        int size = numArray.length;
        Integer temp;
        for (int i = 0; i < size - 1; i++) {
            for (int j = 0; j < size - 1 - i; j++) {
                if (numArray[j] < numArray[j + 1]) {  // 交换两数的位置
                    temp = numArray[j];
                    numArray[j] = numArray[j + 1];
                    numArray[j + 1] = temp;
                }
            }
        }
        return numArray;
    }

    @SuppressLint("ResourceAsColor")
    private void showPermissionDialog() {
        if (permissDialog == null) {
            UIAlertParam uap = new UIAlertParam();
            uap.title = "权限申请";
            uap.cancelAble = false;
            uap.msg = "电话权限、存储权限为必备权限，请全部开通才能正常使用APP";
            uap.buttons = new ArrayList<>();
            uap.buttons.add("取消");
            uap.buttons.add("申请");
            permissDialog = new UIAlertDialogBuilder(uap, SplashActivity.this, new PromptBuilder.PromptListener() {

                @Override
                public void onButtonClick(int buttonIndex) {
                    if (buttonIndex == 1) {
                        loadAppFile();

                    } else {
                        inspectPermission();
                    }
                    permissDialog.dismiss();
                }
            }).create();
        }
        if (!permissDialog.isShowing()) {
            permissDialog.show();
        }
    }

    /**
     * The no-animation transition uses the same loading_no_anim resource as the finish broadcast,
     * so neither way of leaving the splash shows an exit effect.
     */
    private static void skip(SplashActivity activity) {
        Intent intent = new Intent(activity, MDMainActivity.class);
        activity.startActivity(intent);
        isSkip.set(true);
        int animID = MDResourcesUtil.getResAnimID("loading_no_anim");
        activity.overridePendingTransition(animID, animID);
        activity.finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so the user cannot leave the splash screen with it; every
        // other key is handled as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before the field holding it is set to null below, because
        // unregisterReceiver needs the same instance.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.getApplicationContext());
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        super.onDestroy();
        permissionListener = null;
        broadcastReceiver = null;
        // Setting the static handler and the listeners to null, and passing null to
        // PermissionUtils, leaves no reference from longer-lived objects to this destroyed
        // activity.
        handler = null;
        PermissionUtils.setOnPermissionListener(null);
    }


    private void loadAppFile() {
        try {
            boolean isTem = false;
            // An isTem extra set to true makes the chain end here, without clearing the cache or
            // opening the main screen.
            if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("isTem", false)) {
                isTem = true;
            }
            if (isTem) {
                return;
            }
            // Cache clearing is the last step on the permission side; its onPostExecute leads to
            // widget preparation and then to the main screen.
            new CacheClearTask(this).execute();
        } catch (Exception e) {
            MDModlueUtil.log("SplashActivity接收intent字段异常!!!!");
        }
    }

    /**
     * BitmapFactory.decodeFile returns null for a file it cannot decode, and the BitmapDrawable is
     * built from whatever it returned.
     */
    public Drawable fileToDrawable(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        Drawable drawable = new BitmapDrawable(bitmap);
        return drawable;
    }

    /**
     * In app-loader mode, a failed widget sync returns null before any config is loaded. In all
     * other cases the config is loaded from the application context.
     */
    public ConfigInfo handleLoadConfigInfo() {
        if (MDConstants.ISAPPLOADER) {  //appLoader模式
            if (!WidgetStorage.syncWidgets()) {
                return null;
            }
            return MDConfigLoad.loadConfigInfo(getApplicationContext());
        } else {
            return MDConfigLoad.loadConfigInfo(getApplicationContext());
        }
    }

    /**
     * checkApiPermiss false aborts with a log line only. apiEnable true removes permissions
     * already refused earlier, as recorded in MDConstants.apiPermissSet, before anything is
     * requested.
     */
    public void setPermiss(boolean checkApiPermiss, boolean apiEnable, String[] permiss, PermissionUtils.OnPermissionListener listener) {
        if (!checkApiPermiss) {
            MDModlueUtil.log("无法获取权限，请手动调用requireApiPermiss()方法获取！");
            return;
        }
        if (apiEnable) {
            // drop permissions that were already refused before
            String[] result = new String[permiss.length];
            // Kept permissions are packed at the front of result, and resultPos counts them. For
            // example, [A, B, C] with B already refused gives result [A, C, null] and resultPos 2,
            // so newPermiss becomes [A, C].
            int resultPos = 0;
            for (int i = 0; i < permiss.length; i++) {
                String key = permiss[i];
                if (!MDConstants.apiPermissSet.contains(key)) {
                    result[resultPos] = key;
                    resultPos++;
                }
            }
            // The length test comes first so that an empty input never reads result[0]. result[0]
            // stays null exactly when every entry was filtered out, which is the other case this
            // check tests.
            if (permiss.length < 1 || MDTextUtil.isEmpty(result[0])) {
                MDModlueUtil.log("当前权限被禁止申请：" + permiss);
                return;
            }
            String[] newPermiss = new String[resultPos];
            for (int i = 0; i < resultPos; i++) {
                newPermiss[i] = result[i];
            }
            permiss = newPermiss;
        }

        // PermissionX shows a settings dialog for permissions that can no longer be requested, and
        // a reason dialog when it can request them again; the final result goes to the listener.
        PermissionX.init(this).permissions(permiss).onForwardToSettings(new ForwardToSettingsCallback() {

            @Override
            public void onForwardToSettings(ForwardScope scope, List<String> deniedList) {
                try {
                    scope.showForwardToSettingsDialog(deniedList, "您需要在设置中允许此权限才能使用该功能", "设置", "取消");
                } catch (Exception e) {
                    MDModlueUtil.log("onForwardToSettings------- " + e.getLocalizedMessage());
                }
            }
        }).onExplainRequestReason(new ExplainReasonCallback() {

            @Override
            public void onExplainReason(ExplainScope scope, List<String> deniedList) {
                scope.showRequestReasonDialog(deniedList, "该权限为功能使用必备权限，请开启权限后再使用", "申请", "取消");
            }
        }).request(new RequestCallback() {

            @Override
            public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                if (allGranted) {
                    listener.onPermissionGranted();
                } else {
                    // The listener is told about the denials before they are recorded. The
                    // recording below then adds each denied permission to the refused set.
                    final String[] denieArray = new String[deniedList.size()];
                    listener.onPermissionDenied(deniedList.toArray(denieArray));
                    for (int i = 0; i < deniedList.size(); i++) {
                        // Every denied permission is remembered with the time it was denied, and
                        // both maps are persisted under "apiPermiss" and "apiPermissTime". The
                        // apiEnable filter then skips these on later requests.
                        MDConstants.apiPermissSet.add(deniedList.get(i));
                        long time = new Date().getTime();
                        // The time is stored as a decimal string of epoch milliseconds, for
                        // example "1700000000000".
                        MDConstants.apiPermissSetTime.put(deniedList.get(i), time + "");
                        MDSharedPreference mdSharedPreference = new MDSharedPreference(SplashActivity.this);
                        String jsonSet = MDGsonUtil.getInstance().toJson(MDConstants.apiPermissSet);
                        String jsonSetTime = MDGsonUtil.getInstance().toJson(MDConstants.apiPermissSetTime);
                        mdSharedPreference.saveData(SplashActivity.this, "apiPermiss", jsonSet);
                        mdSharedPreference.saveData(SplashActivity.this, "apiPermissTime", jsonSetTime);
                    }
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded to PermissionUtils so it can complete requests it started through
        // its own setPermiss call.
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
