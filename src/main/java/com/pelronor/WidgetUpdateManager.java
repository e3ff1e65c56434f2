/*
 * Finds a micro-app from the launching intent, picks its newest unpacked version on disk, and runs
 * a server check, with a download when needed, before MobActivity loads it. init parses the
 * WidgetParams and calls prepare, which sets versionDir. getWidgetDirPath, isPrepared and
 * getConfigInfo all work from that directory, and each setVersionDir clears the cached ConfigInfo
 * so the next read reloads config.json. checkPermission runs openFE on a worker thread, and its
 * callbacks may start download; answers reach the callback on the main thread through mainHandler.
 * stop sets stopped and empties the handler queue, and onLoadFailed repeats a check with the
 * callback and flag saved by the last one.
 */
package com.pelronor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.lzy.okgo.model.Progress;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.ui.mob.MobActivity;
import com.pelronor.hybird.md.engine.ui.mob.lunch.widget.WidgetParams;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.microapplication.MicroApplication;
import com.pelronor.microapplication.entity.CheckResourceResult;
import com.pelronor.microapplication.entity.MicResource;
import com.pelronor.microapplication.utils.LocalResourceUtil;

import java.io.File;
import java.io.FileInputStream;

/**
 * The launch model of a micro-app shown in MobActivity. The micro-app is named by the identifier
 * or alias of the WidgetParams in the "paramsWhat" extra; its resources live in
 * files/swgt/&lt;id&gt;/&lt;version&gt;/widget, where MicroApplication unzips them.
 */
public class WidgetUpdateManager implements LaunchModel {

    /**
     * attachFloatView and hideLoadingView find the loading fragment by this tag, so a second
     * attach is skipped.
     */
    private static final String LOADING_TAG = "widgetLoading";

    /**
     * Callback answers and progress updates are posted here, so results from the openFE and
     * download threads touch the callback and views only on the main thread; stop empties its
     * queue.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Application application;
    private MobActivity activity;
    private WidgetParams widgetParams;
    private String identifier;
    private String alias;
    private String widgetId;
    /**
     * A null value means no version was found, so getWidgetDirPath returns null and isPrepared
     * returns false.
     */
    private String versionDir;
    /**
     * getCachedConfigInfo serves this cache; setVersionDir resets it.
     */
    private ConfigInfo configInfo;
    private String launchUrl;
    private int launchMode = MODE_1;
    /**
     * Set by checkPermission and never cleared; isActive pairs it with stopped.
     */
    private boolean launched;
    private boolean stopped;
    private LoadingFragment loadingFragment;
    /**
     * Saved by each checkPermission so that the resume button offered by onLoadFailed can repeat
     * the same check.
     */
    private PermissionCallback lastCallback;
    private boolean lastActive;

    /**
     * Reads the micro-app named in the intent's "paramsWhat" and finds its newest local version.
     */
    public void init(Application application, MobActivity activity, Intent intent) throws Exception {
        this.application = application;
        this.activity = activity;
        // A null intent or a missing extra leaves widgetParams null, so identifier, alias and
        // widgetId stay null and prepare returns at once.
        String whatData = intent == null ? null : intent.getStringExtra("paramsWhat");
        if (!TextUtils.isEmpty(whatData)) {
            widgetParams = MDJsonUtil.fromJson(whatData, WidgetParams.class);
        }
        if (widgetParams != null) {
            identifier = widgetParams.identifier;
            alias = widgetParams.alias;
        }
        // 与 JSBridge.loadWidget 相同：identifier 优先
        widgetId = !TextUtils.isEmpty(identifier) ? identifier : alias;
        prepare();
    }

    @Override
    public void initWithIntent(Application application, Context context, Intent intent) throws Exception {
        // A context that is not a MobActivity passes null, and activity stays unset until
        // attachActivity supplies one.
        init(application, context instanceof MobActivity ? (MobActivity) context : null, intent);
    }

    /**
     * Points at the newest version directory under files/swgt/&lt;id&gt;, if any.
     */
    @Override
    public void prepare() {
        // With no application or id there is nothing to look in, so versionDir keeps its previous
        // value.
        if (application == null || TextUtils.isEmpty(widgetId)) {
            return;
        }
        File appDir = new File(MicroApplication.getInstance(application).getResourceDir(widgetId));
        // list() gives null when the directory is missing or unreadable, and an empty array when
        // nothing is unpacked; in both cases versionDir stays as it was.
        String[] list = appDir.list();
        if (list != null && list.length > 0) {
            // LocalResourceUtil chooses among the version directory names; an empty answer means
            // none qualified.
            String newest = LocalResourceUtil.getNewestResource(list);
            if (!TextUtils.isEmpty(newest)) {
                setVersionDir(appDir.getPath() + File.separator + newest);
            }
        }
    }

    @Override
    public boolean isPrepared() {
        // The version counts as prepared only when its widget subdirectory holds config.json, not
        // merely when the version directory exists.
        return getWidgetDirPath() != null && new File(getWidgetDirPath(), "config.json").exists();
    }

    private void setVersionDir(String dir) {
        // Clearing the cache makes the next getCachedConfigInfo reread config.json from the new
        // directory, so it does not serve the settings of the previous version.
        versionDir = dir;
        configInfo = null;
    }

    public String getWidgetId() {
        return widgetId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * The micro-app's widget directory (the one holding config.json), without a trailing
     * separator; null before a version is found.
     */
    public String getWidgetDirPath() {
        if (versionDir == null) {
            return null;
        }
        return versionDir + File.separator + "widget";
    }

    /**
     * The micro-app's own cache directory, beside the main app's cache/main.
     */
    public String getCachePath() {
        // application is set only by init, so calling this earlier throws.
        return application.getCacheDir().getPath() + File.separator + widgetId;
    }

    /**
     * The micro-app's own file directory, beside the main app's file/main.
     */
    public String getSdcardPath() {
        // The id is appended with no separator, so the path relies on MDFileUtil.getSdcardPath
        // ending in one.
        return MDFileUtil.getSdcardPath() + widgetId;
    }

    /**
     * Reads config.json of the widget directory, with the entry page set by setLaunchUrl if any;
     * null when there is none or it cannot be read.
     */
    public ConfigInfo getConfigInfo() {
        String dir = getWidgetDirPath();
        if (dir == null) {
            return null;
        }
        File file = new File(dir, "config.json");
        if (!file.exists()) {
            return null;
        }
        try {
            // The file's text passes through MDConfigLoad.decodeInputStream before gson parses it.
            String json = MDConfigLoad.decodeInputStream(new FileInputStream(file));
            // Each call rereads the file and replaces the cache, unlike getCachedConfigInfo.
            configInfo = MDGsonUtil.getInstance().fromJson(json, ConfigInfo.class);
            // The override is applied on each read, so a url set after a read takes effect only on
            // the next read.
            if (configInfo != null && !TextUtils.isEmpty(launchUrl)) {
                configInfo.defaultSrc = launchUrl;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any read or parse failure clears the cache and yields null, which finishCheck
            // reports as onGranted.
            configInfo = null;
        }
        return configInfo;
    }

    public ConfigInfo getCachedConfigInfo() {
        // A null result is not cached, so a missing or broken config.json is read again on every
        // call.
        if (configInfo == null) {
            return getConfigInfo();
        }
        return configInfo;
    }

    @Override
    public ConfigInfo getConfig() {
        return getCachedConfigInfo();
    }

    /**
     * Checks the server for a newer version of the micro-app (microAppConfig.url +
     * "/client/widget/verify"), downloads it when there is one, and answers on the main thread in
     * the way MobActivity handles the callback: onResult(TYPE_GRANTED, active) to load the local
     * version, onDenied() while a download runs (the loading view is attached), onResult(
     * TYPE_UNKNOWN, active) to load a version just downloaded, and onGranted() when nothing can be
     * loaded.
     */
    public void checkPermission(final PermissionCallback callback, final boolean active) {
        lastCallback = callback;
        lastActive = active;
        // A new check clears an earlier stop so that its answers are delivered again.
        stopped = false;
        launched = true;
        JsonObject microAppConfig = application == null ? null : MDModlueUtil.getMicroAppJSON(application);
        // With no server url or no id there is nothing to verify, so the local version is reported
        // at once, or onGranted is called if it has no config.
        if (microAppConfig == null || !microAppConfig.has("url") || TextUtils.isEmpty(widgetId)) {
            finishCheck(callback, PermissionCallback.TYPE_GRANTED, active);
            return;
        }
        final MicroApplication microApplication = MicroApplication.getInstance(application);
        // The key is set on the shared instance before openFE runs on it.
        microApplication.setPublicKey(MDModlueUtil.getMicroAppPublicKey(application));
        final String queryUrl = microAppConfig.get("url").getAsString() + "/client/widget/verify";
        String channel = null;
        // channel stays null when the android block or its channel entry is absent.
        JsonObject androidJson = microAppConfig.getAsJsonObject("android");
        if (androidJson != null && androidJson.has("channel")) {
            channel = androidJson.get("channel").getAsString();
        }
        String channelVersion = null;
        try {
            // The app's versionName is sent as the channel version; if it cannot be read, null is
            // passed instead.
            channelVersion = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String finalChannel = channel;
        final String finalChannelVersion = channelVersion;
        // openFE checks the local resources synchronously (it may unpack a bundled zip), so it
        // runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                microApplication.openFE(identifier, alias, null, queryUrl, finalChannel, finalChannelVersion, new MicroApplication.OpenFECallback() {
                    @Override
                    public void onResourceRes(CheckResourceResult result) {
                        // A successful local check uses the path openFE reports, and otherwise the
                        // directory scan of prepare runs again; neither branch answers the
                        // callback.
                        if (result.getResult() == CheckResourceResult.CHECKRESOURCESUCCESS) {
                            setVersionDir(result.getResourcePath());
                        } else {
                            prepare();
                        }
                    }

                    @Override
                    public void onCheckRes(MicResource micResource) {
                        // A newer version exists, so download takes over answering the callback.
                        download(microApplication, micResource, callback, active);
                    }

                    @Override
                    public void onUpdateRes(int errcode, String errMessage, int updateMode, String resourceDir, String version) {
                        // The reported directory is used only when errcode is 0; either way the
                        // check ends with TYPE_GRANTED and loads whatever versionDir now holds.
                        if (errcode == 0 && resourceDir != null) {
                            setVersionDir(resourceDir);
                        }
                        finishCheck(callback, PermissionCallback.TYPE_GRANTED, active);
                    }
                });
            }
        }).start();
    }

    private void download(MicroApplication microApplication, MicResource micResource, final PermissionCallback callback, final boolean active) {
        // loadType 2 has removed the local copy, so only the download can be loaded.
        if (micResource.getLoadType() == 2) {
            setVersionDir(null);
        }
        // The handler runs posts in order, so onDenied, which attaches the loading view, runs
        // before any progress update posted later; it is skipped if stop ran first.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!stopped) {
                    callback.onDenied();
                }
            }
        });
        microApplication.startDownloadPackage(micResource, new MicroApplication.DownloadCallback() {
            @Override
            public void onUpdating(int status, final Object object, int updateMode) {
                // Only Progress objects carry sizes; other status objects are ignored.
                if (object instanceof Progress) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Progress progress = (Progress) object;
                            // A totalSize of 0 is skipped, so updateProgress never gets an unknown
                            // total; a null fragment means the loading view is not attached or was
                            // hidden.
                            if (loadingFragment != null && loadingFragment.progressBar != null && progress.totalSize > 0) {
                                loadingFragment.updateProgress(progress.currentSize, progress.totalSize);
                            }
                        }
                    });
                }
            }

            @Override
            public void onUpdateRes(int errcode, String errMessage, int updateMode, String resourcePath, String resourceName) {
                // A finished download is reported as TYPE_UNKNOWN so the new version is loaded; a
                // failed one falls back to TYPE_GRANTED with the current versionDir, which is null
                // after loadType 2.
                if (errcode == 0 && resourcePath != null) {
                    setVersionDir(resourcePath);
                    finishCheck(callback, PermissionCallback.TYPE_UNKNOWN, active);
                } else {
                    finishCheck(callback, PermissionCallback.TYPE_GRANTED, active);
                }
            }
        });
    }

    /**
     * Reports the result on the main thread, or onGranted() (load failed) when no config.json can
     * be read.
     */
    private void finishCheck(final PermissionCallback callback, final int state, final boolean active) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // stop removes only posts already queued, so this check drops answers posted
                // afterwards by a thread still running.
                if (stopped) {
                    return;
                }
                // getConfigInfo rereads config.json from the final versionDir, so the answer
                // reflects the directory just chosen.
                if (getConfigInfo() == null) {
                    callback.onGranted();
                } else {
                    callback.onResult(state, active);
                }
            }
        });
    }

    /**
     * A close button for the top corner of the micro-app.
     */
    public View createFloatView(final MobActivity activity) {
        ImageButton close = new ImageButton(activity);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setBackgroundColor(0x33000000);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button finishes the whole hosting activity.
                activity.finish();
            }
        });
        return close;
    }

    /**
     * Shows the loading view (download progress, resume button) in the container; once only.
     */
    public void attachFloatView(MobActivity activity, FrameLayout container) {
        // isFinishing keeps the fragment from being committed into an activity that is closing.
        if (activity == null || container == null || activity.isFinishing()) {
            return;
        }
        Fragment existing = activity.getSupportFragmentManager().findFragmentByTag(LOADING_TAG);
        // When the view is already attached, for example on a repeated check, the existing
        // fragment stays and loadingFragment is left unchanged.
        if (existing != null) {
            return;
        }
        loadingFragment = LoadingFragment.newInstance();
        // The alias is shown when present, otherwise the id.
        loadingFragment.setSubContent(!TextUtils.isEmpty(alias) ? alias : widgetId);
        activity.getSupportFragmentManager().beginTransaction()
                .add(container.getId(), loadingFragment, LOADING_TAG)
                .commitNowAllowingStateLoss();
    }

    public void hideLoadingView(MobActivity activity) {
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        Fragment existing = activity.getSupportFragmentManager().findFragmentByTag(LOADING_TAG);
        if (existing != null) {
            // Removal is committed later, but loadingFragment is cleared at once so that later
            // progress posts skip it.
            activity.getSupportFragmentManager().beginTransaction().remove(existing).commitAllowingStateLoss();
        }
        loadingFragment = null;
    }

    /**
     * Offers the resume button of the loading view, which runs the check again.
     */
    public void onLoadFailed() {
        // The resume listener is set only when a loading view with a resume button exists and a
        // check has run before.
        if (loadingFragment != null && loadingFragment.resumeButton != null && lastCallback != null) {
            loadingFragment.setResumeListener(new LoadingFragment.ResumeListener() {
                @Override
                public void onResume() {
                    // checkPermission resets stopped, so the repeated check delivers its answers
                    // again.
                    checkPermission(lastCallback, lastActive);
                }
            });
        }
    }

    @Override
    public void show(PermissionCallback callback, boolean active) {
        checkPermission(callback, active);
    }

    /**
     * Drops the answers of a check still running.
     */
    @Override
    public void stop() {
        stopped = true;
        // Every pending post is removed, including onDenied and progress updates.
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void destroy() {
        // After the stop, late results from a running thread are dropped, and then the held
        // references are released.
        stop();
        loadingFragment = null;
        lastCallback = null;
        activity = null;
    }

    @Override
    public void attachActivity(Activity activity) {
        // Activities of other types are ignored, and the previous reference is kept.
        if (activity instanceof MobActivity) {
            this.activity = (MobActivity) activity;
        }
    }

    @Override
    public void attachFragmentActivity(FragmentActivity activity) {
        attachActivity(activity);
    }

    @Override
    public void attachToContainer(FragmentActivity activity, ViewGroup root) {
        attachActivity(activity);
        // The loading view goes only into a FrameLayout root of a MobActivity.
        if (activity instanceof MobActivity && root instanceof FrameLayout) {
            attachFloatView((MobActivity) activity, (FrameLayout) root);
        }
    }

    @Override
    public View createView(FragmentActivity activity) {
        // Hosts that are not a MobActivity get no close button.
        return activity instanceof MobActivity ? createFloatView((MobActivity) activity) : null;
    }

    @Override
    public void setLaunchUrl(String url) {
        // Takes effect on the next getConfigInfo read; a config already cached keeps its entry
        // page until then.
        launchUrl = url;
    }

    @Override
    public boolean isLaunched() {
        return launched;
    }

    @Override
    public String getLaunchType() {
        return "widget";
    }

    @Override
    public boolean isActive() {
        // True from the first check until stop, and true again after any new check.
        return launched && !stopped;
    }

    @Override
    public void setLaunchMode(int mode) {
        launchMode = mode;
    }
}
