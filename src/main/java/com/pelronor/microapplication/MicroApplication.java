/*
 * Downloads, signature-checks and unpacks versioned zip resource packages into the app's private
 * files directory, and asks a remote endpoint whether a newer version exists. A single shared
 * instance holds the Application and a public key. openFE and openMainFE first report local
 * resource availability, then query the server and parse the reply with parseResponse. From there
 * they report no update, reuse an already unpacked version, unpack a zip left in staging, or hand
 * the MicResource back through onCheckRes. startDownloadPackage and startDownloadMainPackage chain
 * downloadResource, verify and unzipResourceFile, and each step starts only from the previous
 * step's success callback. The "swgt" tree holds one folder per resource id, "widget_main" holds
 * versions directly, and both use the "download" staging folder.
 */
package com.pelronor.microapplication;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okserver.download.DownloadListener;
import com.pelronor.microapplication.entity.CheckResourceResult;
import com.pelronor.microapplication.entity.MicResource;
import com.pelronor.microapplication.entity.UnZipResult;
import com.pelronor.microapplication.utils.DefaultZip;
import com.pelronor.microapplication.utils.HttpOperation;
import com.pelronor.microapplication.utils.LocalResourceUtil;
import com.pelronor.microapplication.utils.NormalZipUtils;
import com.pelronor.microapplication.utils.ZipVerify;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MicroApplication {


    /**
     * Created lazily in getInstance, and also passed to LocalResourceUtil.resourceAvailable by
     * openFE and openMainFE.
     */
    private static MicroApplication microApplication;
    /**
     * Fallback query address that openFE and openMainFE use when the caller passes a null or empty
     * URL.
     */
    private String queryUrl = "";
    /**
     * Key handed to ZipVerify when a downloaded zip is checked, and to
     * LocalResourceUtil.resourceAvailable; verify reads it only when a download finishes, so it
     * must be set by then.
     */
    private String publicKey;

    // 是否输出日志
    private static final boolean isShowLog  = true;

    /**
     * Status values sent through DownloadCallback.onUpdating, in the order WAITING, LOADING
     * (repeated with a Progress), DOWNLOAD_FINISH, then VERIFY_FINISH or VERIFY_FAIL.
     */
    public static final int WAITING  = 1;
    public static final int LOADING  = 2;
    public static final int PAUSE    = 3;
    public static final int ERROR    = 4;
    public static final int DOWNLOAD_FINISH = 5;
    public static final int VERIFY_FINISH = 6;
    public static final int VERIFY_FAIL = 7;


    /**
     * Source of getFilesDir for every resource path, and the context given to ZipVerify.
     */
    private Application application;

    /**
     * Private so that getInstance is the only way in, which means OkGo is initialised once with
     * the first Application it receives.
     */
    private MicroApplication(Application application) {
        this.application = application;
        // 初始化okgo
        OkGo.getInstance().init(application);
    }

    /**
     * Double-checked creation under the class lock. The Application passed on any call after the
     * first is ignored, and the first instance is returned.
     */
    public static MicroApplication getInstance(Application application) {
        if (microApplication == null) {
            synchronized (MicroApplication.class) {
                if (microApplication == null) {
                    microApplication = new MicroApplication(application);
                }
            }
        }
        return microApplication;
    }

    public Application getApplication() {
        return application;
    }

    /**
     * 设置公钥
     */
    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }





    /**
     * Step callback used internally by downloadResource and verify. Only the download step calls
     * onStart and onUpdating, and onUpdating receives the okgo Progress object.
     */
    public interface ResultCallback {
        void onStart();
        void onUpdating(int status, Object object);
        void onSuccess();
        void onFail(int errcode, String errMessage);
    }


    /**
     * Receives the unpack result on the worker thread started by unzipResourceFile: errcode 0 with
     * the unpacked directory, or 1004 with a null path.
     */
    public interface ZipListener {
        void onZipResponse(UnZipResult result);
    }


    /**
     * Caller-facing callback for the download methods. In the shown code onUpdateRes carries 0 on
     * success, 1002 for a download error, 1003 for a failed verification and 1004 for a failed
     * unpack.
     */
    public interface DownloadCallback {
        /**
         * 更新回调
         * @param status 当前状态
         * @param object 下载进度 Progress 或 null
         * @param updateMode 当前资源更新模式
         */
        void onUpdating(int status, Object object, int updateMode);

        /**
         * 更新结果回调
         * @param errcode 错误码
         * @param errMessage 错误信息
         * @param updateMode 资源更新模式
         * @param resourcePath 解压后的资源路径
         * @param resourceName 资源版本号
         */
        void onUpdateRes(int errcode, String errMessage, int updateMode, String resourcePath, String resourceName);
    }


    /**
     * Download flow for the main package, which is keyed by version alone. For appletId "a1" and
     * version "1.0.2", the file is downloaded to files/download/a1_1.0.2.zip.download, renamed to
     * a1_1.0.2.zip once verified, and unpacked to files/widget_main/1.0.2. On success the
     * version's config.json then receives the outer appInfo.
     */
    public void startDownloadMainPackage(final MicResource micResource, final DownloadCallback downloadCallback) {

        //小程序资源下载存放路径
        final String resourcePath = application.getFilesDir().getPath() + File.separator + "widget_main";
        //下载过程中资源存放路径
        final String resourceTempPath = application.getFilesDir().getPath() + File.separator + "download";

        //下载zip文件存放路径
        final String resourceDownloadPath = resourceTempPath + File.separator + micResource.getAppletId() + "_" + micResource.getVersion() + ".zip";
        //下载过程中重命名之前文件存放路径
        final String resotingVersionFilePath = resourceDownloadPath + ".download";

        //解压后文件存放路径
        final String unzipVersionFilePath = resourcePath + File.separator + micResource.getVersion();

        // The download goes to the ".download" name, so a zip that is incomplete or unverified
        // never carries the plain ".zip" name that openMainFE looks for before unpacking without a
        // download.
        downloadResource(micResource.getDownloadUrl(), resotingVersionFilePath, new ResultCallback() {
            @Override
            public void onStart() {
                downloadCallback.onUpdating(WAITING, null, micResource.getUpdateMode());
            }

            @Override
            public void onUpdating(int status, Object object) {
                // Only Progress payloads are forwarded, relabelled as LOADING.
                if (object instanceof Progress) {
                    downloadCallback.onUpdating(LOADING, object, micResource.getUpdateMode());
                }
            }

            @Override
            public void onSuccess() {
                // DOWNLOAD_FINISH is sent before verification starts. verify runs on a new thread,
                // so every callback after this one arrives from that thread or from the unzip
                // thread.
                downloadCallback.onUpdating(DOWNLOAD_FINISH, null, micResource.getUpdateMode());

                //开始校验
                verify(publicKey, resotingVersionFilePath, new ResultCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onUpdating(int status, Object object) {

                    }

                    @Override
                    public void onSuccess() {
                        downloadCallback.onUpdating(VERIFY_FINISH, null, micResource.getUpdateMode());

                        // The new name is bare, so the file stays in the download folder and ends
                        // up at resourceDownloadPath, which is the exact path unzipResourceFile
                        // reads next. The rename therefore has to come before the unpack.
                        LocalResourceUtil.rename(resotingVersionFilePath, micResource.getAppletId() + "_" + micResource.getVersion() + ".zip");
                        //开始解压资源包
                        unzipResourceFile( micResource.getVersion() + "", unzipVersionFilePath, resourceDownloadPath, new ZipListener() {
                            @Override
                            public void onZipResponse(UnZipResult result) {
                                // On unpack failure the staged zip is deleted (plus any "_temp"
                                // folder under resourcePath/appletId), so a later openMainFE finds
                                // no zip to reuse and returns the resource through onCheckRes for
                                // a fresh download.
                                if (result.getErrcode() == 1004) {
                                    //解压失败
                                    //清空 版本文件解压目录和zip包
                                    File versionFile = new File(resourcePath + File.separator + micResource.getAppletId() + File.separator + micResource.getVersion()+"_temp");
                                    File versionZipFile = new File(resourceTempPath + File.separator + micResource.getAppletId() + "_" + micResource.getVersion() + ".zip");
                                    if (versionFile.exists()) {
                                        LocalResourceUtil.deleteDir(versionFile);
                                    }

                                    if (versionZipFile.exists()) {
                                        LocalResourceUtil.deleteFile(versionZipFile);
                                    }
                                }

                                // After a successful unpack, the outer
                                // widget_main/widget/config.json's appInfo is copied into the new
                                // version's widget/config.json with its version replaced. Example:
                                // outer appInfo {"name":"x","version":"1.0.1"} and new version
                                // "1.0.2" leave the version config with appInfo
                                // {"name":"x","version":"1.0.2"}.
                                if (result.getErrcode() == 0) {

                                    // 成功后将外层配置的 appInfo 写入版本配置, 并更新其 version
                                    File versionConfigFile = new File(unzipVersionFilePath + File.separator + "widget" + File.separator + "config.json");
                                    File outsideConfigFile = new File( resourcePath + File.separator + "widget" + File.separator + "config.json");
                                    // Only the version config is tested for existence. A missing
                                    // outer config throws FileNotFoundException and a missing
                                    // "appInfo" key throws JSONException; both are only printed,
                                    // and success is still reported below.
                                    if (versionConfigFile.exists()) {

                                        try {
                                            String versionConfigJsonString = decodeInputStream(new FileInputStream(versionConfigFile));
                                            JSONObject versionConfigJsonObject = new JSONObject(versionConfigJsonString);


                                            String outsideJsonString = decodeInputStream(new FileInputStream(outsideConfigFile));
                                            JSONObject outsideJson = new JSONObject(outsideJsonString);
                                            JSONObject appInfo = outsideJson.getJSONObject("appInfo");
                                            appInfo.put("version", micResource.getVersion());
                                            versionConfigJsonObject.put("appInfo", appInfo);
                                            // Overwrites the version config with the compact JSON
                                            // text, encoded in the platform default charset (UTF-8
                                            // on Android).
                                            FileOutputStream fos = new FileOutputStream(versionConfigFile);
                                            fos.write(versionConfigJsonObject.toString().getBytes());
                                            fos.flush();
                                            fos.close();

                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }

                                // Reached for both outcomes. On failure the path is null and the
                                // error code is 1004; the version is always sent as a string.
                                downloadCallback.onUpdateRes(result.getErrcode(), result.getMsg(), micResource.getUpdateMode(), result.getPath(), micResource.getVersion() + "");
                            }
                        });
                    }

                    // Reports VERIFY_FAIL as a status first, then the verify error (1003) with a
                    // null path and version.
                    @Override
                    public void onFail(int errcode, String errMessage) {
                        downloadCallback.onUpdating(VERIFY_FAIL, null, micResource.getUpdateMode());
                        downloadCallback.onUpdateRes(errcode, errMessage, micResource.getUpdateMode(), null, null);
                    }
                });
            }


            // A download error goes straight to onUpdateRes with code 1002 and no status update;
            // verification and unpacking never start.
            @Override
            public void onFail(int errcode, String errMessage) {
                downloadCallback.onUpdateRes(errcode, errMessage, micResource.getUpdateMode(), null, null);
            }
        });
    }

    /**
     * Reads the whole stream into memory in 4196-byte chunks, closes the stream itself, decodes
     * the bytes as UTF-8 and removes every CR LF pair. If read throws, the IOException propagates
     * before either stream is closed.
     */
    public static String decodeInputStream(InputStream fis) throws IOException {


        int buflen = 4196;
        byte[] buf = new byte[buflen];
        int readlen;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();


        // read returns -1 at end of stream, which ends the loop; with a non-empty buffer it does
        // not return 0.
        while((readlen=fis.read(buf))>0){
            bos.write(buf,0,readlen);
        }

        bos.close();
        fis.close();
        byte[] bytes = bos.toByteArray();
        String s = new String(bytes, "utf-8");
        // replaceAll treats the pattern as a regex matching the two-character CR LF sequence, so a
        // lone "\n" line break is kept. For example, "a\r\nb\nc" becomes "ab\nc".
        s = s.replaceAll("\r\n", "");

        return s;
    }


    /**
     * Same download, verify and unpack chain as the main package, but under swgt/appletId/version
     * and with no config merge. For appletId "a1" and version "1.0.2", the zip is staged as
     * files/download/a1_1.0.2.zip.download and unpacked to files/swgt/a1/1.0.2.
     */
    public void startDownloadPackage(final MicResource micResource, final DownloadCallback downloadCallback) {

        //小程序资源下载存放路径
        final String resourcePath = application.getFilesDir().getPath() + File.separator + "swgt";
        //下载过程中资源存放路径
        final String resourceTempPath = application.getFilesDir().getPath() + File.separator + "download";

        //下载zip文件存放路径
        final String resourceDownloadPath = resourceTempPath + File.separator + micResource.getAppletId() + "_" + micResource.getVersion() + ".zip";

        //下载过程中重命名之前文件存放路径
        final String resotingVersionFilePath = resourceDownloadPath + ".download";

        //要解压的小程序文件路径
        final String appletPath = resourcePath + File.separator + micResource.getAppletId();

        //解压后文件存放路径
        final String unzipVersionFilePath = appletPath + File.separator + micResource.getVersion();

        downloadResource(micResource.getDownloadUrl(), resotingVersionFilePath, new ResultCallback() {
            @Override
            public void onStart() {
                downloadCallback.onUpdating(WAITING, null, micResource.getUpdateMode());
            }

            @Override
            public void onUpdating(int status, Object object) {
                if (object instanceof Progress) {
                    downloadCallback.onUpdating(LOADING, object, micResource.getUpdateMode());
                }
            }

            @Override
            public void onSuccess() {
                downloadCallback.onUpdating(DOWNLOAD_FINISH, null, micResource.getUpdateMode());

                //开始校验
                verify(publicKey, resotingVersionFilePath, new ResultCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onUpdating(int status, Object object) {

                    }

                    @Override
                    public void onSuccess() {
                        downloadCallback.onUpdating(VERIFY_FINISH, null, micResource.getUpdateMode());

                        // Renames within the download folder to a1_1.0.2-style naming before the
                        // unpack, which reads resourceDownloadPath.
                        LocalResourceUtil.rename(resotingVersionFilePath, micResource.getAppletId() + "_" + micResource.getVersion() + ".zip");
                        //开始解压资源包
                        unzipResourceFile(micResource.getVersion() + "", unzipVersionFilePath, resourceDownloadPath, new ZipListener() {
                            @Override
                            public void onZipResponse(UnZipResult result) {
                                // Here the deleted "_temp" folder is the same
                                // appletPath/version_temp directory that unzipResourceFile unpacks
                                // into, so a failed unpack leaves neither that folder nor the zip
                                // behind.
                                if (result.getErrcode() == 1004) {
                                    File f = new File(resourcePath + File.separator + micResource.getAppletId() + File.separator + micResource.getVersion()+"_temp");
                                    File zipFile = new File(resourceTempPath + File.separator + micResource.getAppletId() + "_" + micResource.getVersion() + ".zip");

                                    if (f.exists()) {
                                        LocalResourceUtil.deleteDir(f);
                                    }

                                    if (zipFile.exists()) {
                                        LocalResourceUtil.deleteFile(zipFile);
                                    }
                                }
                                // Unlike the main package flow, the unpacked config is left as
                                // shipped in the zip.
                                downloadCallback.onUpdateRes(result.getErrcode(), result.getMsg(), micResource.getUpdateMode(), result.getPath(), micResource.getVersion() + "");
                            }
                        });
                    }

                    @Override
                    public void onFail(int errcode, String errMessage) {
                        downloadCallback.onUpdating(VERIFY_FAIL, null, micResource.getUpdateMode());
                        downloadCallback.onUpdateRes(errcode, errMessage, micResource.getUpdateMode(), null, null);
                    }
                });
            }


            @Override
            public void onFail(int errcode, String errMessage) {
                downloadCallback.onUpdateRes(errcode, errMessage, micResource.getUpdateMode(), null, null);
            }
        });
    }


    /**
     * openFE and openMainFE call onResourceRes first, before any network call. One of onCheckRes
     * or onUpdateRes follows once the query completes.
     */
    public interface OpenFECallback {
        void onCheckRes(MicResource micResource);
        void onUpdateRes(int errcode, String errMessage, int updateMode, String resourceDir, String version);

        /**
         * 当前步骤的资源可用性
         */
        void onResourceRes(CheckResourceResult result);
    }



    /**
     * Update check for a per-resource package under swgt/resourceId. Results: onUpdateRes(0) with
     * no path when there is no update; onUpdateRes(0) with the directory when that version is
     * already unpacked; an unpack of a staged zip; onCheckRes with the MicResource when a download
     * is needed or loadType is 2; or 1001 on any query or parse failure.
     */
    public void openFE(String appletId, String widgetId, String ticket, String queryUrl, String channel, String channelVersion, final OpenFECallback openCallback) {

        // global路径
        final String resourcePath = application.getFilesDir().getPath() + File.separator + "swgt";
        // download路径
        final String resourceTempPath = application.getFilesDir().getPath() + File.separator + "download";

        String resourceId = "";
        // The resource id prefers a non-empty appletId. For example, appletId "" and widgetId "w9"
        // give "w9".
        if (appletId != null && !TextUtils.isEmpty(appletId)) {
            resourceId = appletId;
        } else {
            resourceId = widgetId;
        }
        // 校验本地资源可用性
        final CheckResourceResult checkResourceResult = LocalResourceUtil.resourceAvailable(publicKey , resourcePath + File.separator + resourceId, microApplication, resourceId, "1");
        openCallback.onResourceRes(checkResourceResult);

        HttpOperation inst = HttpOperation.getInstance();
        Map<String, String> params = new HashMap<String, String>();
        // Both raw ids are sent whichever one became resourceId.
        params.put("appletId", appletId);
        params.put("resourceId", widgetId);
        // 本地已经有的版本
        final String version = checkResourceResult.getResourceNum();
        params.put("version", version);
        params.put("ticket", ticket);
        params.put("channel", channel);
        params.put("channelVersion", channelVersion);

        // Reassigns the parameter, so the field value is used only for this call.
        if (queryUrl == null || TextUtils.isEmpty(queryUrl)) {
            queryUrl = this.queryUrl;
        }

        // Final copy so the anonymous callback can capture the chosen id.
        final String finalResourceId = resourceId;

        inst.asyncGet(queryUrl, params, new StringCallback() {
            @Override
            public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                if (response.isSuccessful()) {
                    try {
                        final MicResource micResource = parseResponse(response.body());
                        // parseResponse returns null when the reply has no "data" object or the
                        // version is not a plain file name.
                        if (micResource == null) {
                            openCallback.onUpdateRes(1001, null, 0, null, null);
                            return;
                        }

                        // loadType 为 2 时删除本地资源并交由回调处理
                        if (micResource.getLoadType() == 2) {
                            // Removes every local version of this resource before returning the
                            // MicResource, whether or not upgradeFlag is set.
                            LocalResourceUtil.deleteDir(resourcePath + File.separator + finalResourceId);
                            openCallback.onCheckRes(micResource);
                            return;
                        }


                        // No upgrade: success with a null directory, leaving the locally checked
                        // resource in use.
                        if (!micResource.isUpdateFlag()) {
                            openCallback.onUpdateRes(0, null, 0, null, null);
                        } else {

                            // Replaces any id from the server with the local resource id, so the
                            // paths built here and in startDownloadPackage match the directory
                            // checked above.
                            micResource.setAppletId(finalResourceId);

                            final String appletDir = resourcePath + File.separator + micResource.getAppletId();
                            final String downloadFileDir = appletDir  + File.separator + micResource.getVersion();

                            final String downloadFileZipPath = resourceTempPath + File.separator + micResource.getAppletId() + "_" + micResource.getVersion() + ".zip";


                            // 如果文件解压已经存在,不进行下载,删除资源
                            LocalResourceUtil.deleteDownloadResource(resourceTempPath, micResource.getAppletId(), ""+micResource.getVersion());

                            // That version is already unpacked, so it is reported as ready with
                            // its directory and nothing is downloaded.
                            if (LocalResourceUtil.isExistsDir(downloadFileDir)) {
                                openCallback.onUpdateRes(0 , null, 0, downloadFileDir, micResource.getVersion()+"");
                                return;
                            }
                            // The parent folder has to exist before unzipResourceFile renames its
                            // "_temp" directory into it.
                            LocalResourceUtil.createOrExistsDir(appletDir);

                            // The download methods give a staged file its plain ".zip" name only
                            // after verification, so a zip found here is unpacked without
                            // downloading again.
                            if (LocalResourceUtil.isFileExists(downloadFileZipPath)) {

                                unzipResourceFile(micResource.getVersion() + "", downloadFileDir, downloadFileZipPath, new ZipListener() {
                                    @Override
                                    public void onZipResponse(UnZipResult result) {
                                        if (result.getErrcode() == 1004) {
                                            File f = new File(resourcePath + File.separator + micResource.getAppletId() + File.separator + micResource.getVersion()+"_temp");
                                            File zipFile = new File(resourceTempPath + File.separator + micResource.getAppletId() + "_" + micResource.getVersion() + ".zip");

                                            if (f.exists()) {
                                                LocalResourceUtil.deleteDir(f);
                                            }

                                            if (zipFile.exists()) {
                                                LocalResourceUtil.deleteFile(zipFile);
                                            }
                                        }

                                        openCallback.onUpdateRes(result.getErrcode(), result.getMsg(), micResource.getUpdateMode(), result.getPath(), micResource.getVersion()+"");
                                    }
                                });
                            } else {

                                // No unpacked copy and no staged zip: the caller receives the
                                // MicResource (with appletId set) and can pass it to
                                // startDownloadPackage.
                                openCallback.onCheckRes(micResource);
                            }
                        }
                    } catch (JSONException e) {
                        // Malformed JSON is reported as 1001 with the HTTP status message.
                        openCallback.onUpdateRes(1001, response.message(), 0, null, null);
                        e.printStackTrace();
                    }
                } else {
                    openCallback.onUpdateRes(1001, response.message(), 0, null, null);
                }
            }

            @Override
            public void onError(com.lzy.okgo.model.Response<String> response) {
                // Network failures are also 1001, carrying the exception text.
                openCallback.onUpdateRes(1001, response.getException().toString(), 0, null, null);
            }
        });
    }


    /**
     * Main-package variant of openFE. The local check covers the whole widget_main directory,
     * versions are unpacked directly under widget_main/version, and a missing local version is
     * sent to the server as "0.0.0".
     */
    public void openMainFE(String appletId, String widgetId, String ticket, String queryUrl, String channel, String channelVersion, final OpenFECallback openCallback) {
        // global路径
        final String resourcePath = application.getFilesDir().getPath() + File.separator + "widget_main";
        // download路径
        final String resourceTempPath = application.getFilesDir().getPath() + File.separator + "download";

        String resourceId = "";
        if (appletId != null && !TextUtils.isEmpty(appletId)) {
            resourceId = appletId;
        } else {
            resourceId = widgetId;
        }
        // 校验本地资源可用性
        final CheckResourceResult checkResourceResult = LocalResourceUtil.resourceAvailable(publicKey , resourcePath, microApplication, resourceId, "1");
        openCallback.onResourceRes(checkResourceResult);

        HttpOperation inst = HttpOperation.getInstance();
        Map<String, String> params = new HashMap<String, String>();
        params.put("appletId", appletId);
        params.put("resourceId", widgetId);
        // 本地已经有的版本
        final String version = checkResourceResult.getResourceNum();
        // Examples: a local value "widget" or an empty/null value sends "0.0.0", while "1.2.0" is
        // sent as-is.
        if (version != null && !TextUtils.isEmpty(version) && TextUtils.equals(version, "widget")) {
            params.put("version", "0.0.0");
        } else if (!TextUtils.isEmpty(version)){
            params.put("version", version);
        } else {
            params.put("version", "0.0.0");
        }
        params.put("ticket", ticket);
        params.put("channel", channel);
        params.put("channelVersion", channelVersion);

        if (queryUrl == null || TextUtils.isEmpty(queryUrl)) {
            queryUrl = this.queryUrl;
        }

        final String finalResourceId = resourceId;

        inst.asyncGet(queryUrl, params, new StringCallback() {
            @Override
            public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                if (response.isSuccessful()) {
                    try {
                        final MicResource micResource = parseResponse(response.body());
                        if (micResource == null) {
                            openCallback.onUpdateRes(1001, null, 0, null, null);
                            return;
                        }

                        // loadType 为 2 时删除本地资源并交由回调处理
                        if (micResource.getLoadType() == 2) {
                            LocalResourceUtil.deleteDir(resourcePath + File.separator + finalResourceId);
                            openCallback.onCheckRes(micResource);
                            return;
                        }


                        if (!micResource.isUpdateFlag()) {
                            openCallback.onUpdateRes(0, null, 0, null, null);
                        } else {

                            micResource.setAppletId(finalResourceId);

                            // No resource-id level here, matching unzipVersionFilePath in
                            // startDownloadMainPackage.
                            final String versionDir = resourcePath + File.separator + micResource.getVersion();

                            final String downloadFileZipPath = resourceTempPath + File.separator + micResource.getAppletId() + "_" + micResource.getVersion() + ".zip";


                            // 如果文件解压已经存在,不进行下载,删除资源
                            LocalResourceUtil.deleteDownloadResource(resourceTempPath, micResource.getAppletId(), ""+micResource.getVersion());

                            if (LocalResourceUtil.isExistsDir(versionDir)) {
                                openCallback.onUpdateRes(0 , null, 0, versionDir, micResource.getVersion()+"");
                                return;
                            }
                            // Ensures widget_main exists so the unpacked "_temp" directory can be
                            // renamed into it.
                            LocalResourceUtil.createOrExistsDir(resourcePath);

                            if (LocalResourceUtil.isFileExists(downloadFileZipPath)) {

                                // This path unpacks without the appInfo merge that
                                // startDownloadMainPackage performs after its own unpack.
                                unzipResourceFile(micResource.getVersion() + "", versionDir, downloadFileZipPath, new ZipListener() {
                                    @Override
                                    public void onZipResponse(UnZipResult result) {
                                        // The zip is removed after a failed unpack, so the next
                                        // openMainFE call returns the resource through onCheckRes
                                        // for a fresh download.
                                        if (result.getErrcode() == 1004) {
                                            File f = new File(resourcePath + File.separator + micResource.getAppletId() + File.separator + micResource.getVersion()+"_temp");
                                            File zipFile = new File(resourceTempPath + File.separator + micResource.getAppletId() + "_" + micResource.getVersion() + ".zip");

                                            if (f.exists()) {
                                                LocalResourceUtil.deleteDir(f);
                                            }

                                            if (zipFile.exists()) {
                                                LocalResourceUtil.deleteFile(zipFile);
                                            }
                                        }

                                        openCallback.onUpdateRes(result.getErrcode(), result.getMsg(), micResource.getUpdateMode(), result.getPath(), micResource.getVersion()+"");
                                    }
                                });
                            } else {

                                openCallback.onCheckRes(micResource);
                            }
                        }
                    } catch (JSONException e) {
                        openCallback.onUpdateRes(1001, response.message(), 0, null, null);
                        e.printStackTrace();
                    }
                } else {
                    openCallback.onUpdateRes(1001, response.message(), 0, null, null);
                }
            }

            @Override
            public void onError(com.lzy.okgo.model.Response<String> response) {
                openCallback.onUpdateRes(1001, response.getException().toString(), 0, null, null);
            }
        });
    }


    /**
     * Delegates to LocalResourceUtil for the whole widget_main directory, without any resource id.
     */
    public CheckResourceResult checkMainkResource() {
        return LocalResourceUtil.resourceMainAvailable(application.getFilesDir().getPath() + File.separator + "widget_main");
    }

    /**
     * Removes the resource folder under swgt, including every unpacked version inside it.
     */
    public void deleteResourceDir (String resourceId) {
        // global路径
        final String resourcePath = application.getFilesDir().getPath() + File.separator + "swgt";
        LocalResourceUtil.deleteDir(resourcePath + File.separator + resourceId);
    }

    /**
     * Builds the path only; the directory may not exist.
     */
    public String getResourceDir (String resourceId) {
        // global路径
        final String resourcePath = application.getFilesDir().getPath() + File.separator + "swgt";
        return  resourcePath + File.separator + resourceId ;
    }


    /**
     * Unpacks on a new thread into resourceDir + "_temp". Only on success is that folder renamed
     * to newDirName and the zip deleted. The bare new name keeps the folder beside the temp dir,
     * so newDirName must equal resourceDir's last segment, and every caller passes the version.
     * Example: .../swgt/a1/1.0.2_temp becomes .../swgt/a1/1.0.2. The listener is called on this
     * worker thread.
     */
    public void unzipResourceFile(final String newDirName, final String resourceDir, final String zipResourceDir, final ZipListener zipListener) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isunzip = false;

                final String resourceTempDir = resourceDir + "_temp";

                // Clears a temp folder left by an earlier interrupted unpack so old files cannot
                // mix into the new one.
                if (LocalResourceUtil.isExistsDir(resourceTempDir)) {
                    LocalResourceUtil.deleteDir(resourceTempDir);
                }

                // Removes an existing copy of the target version so the final rename does not
                // collide with it.
                if (LocalResourceUtil.isExistsDir(resourceDir)) {
                    LocalResourceUtil.deleteDir(resourceDir);
                }

                InputStream is = null;

                try {
                    is = new FileInputStream(zipResourceDir);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // A missing zip is reported with the same 1004 code as a corrupt archive, and
                    // the target directory has already been deleted by this point.
                    UnZipResult unZipResult = new UnZipResult(1004, "解压失败", null);
                    zipListener.onZipResponse(unZipResult);
                    return;
                }

                // On API 24 and later DefaultZip reads the opened stream. On older releases
                // NormalZipUtils works from the path and success means a non-null return, while an
                // IOException leaves isunzip false. Either way the stream is closed below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    DefaultZip zip = new DefaultZip();
                    isunzip = zip.unzip(is, resourceTempDir);
                } else {
                    try {
                        isunzip =  NormalZipUtils.unzipFile(zipResourceDir, resourceTempDir) != null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The success result carries resourceDir, which is where the rename just placed
                // the files.
                if (isunzip) {
                    LocalResourceUtil.rename(resourceTempDir, newDirName);
                    // 解压成功删除下载的zip包
                    LocalResourceUtil.deleteFile(zipResourceDir);
                    UnZipResult unZipResult = new UnZipResult(0, null, resourceDir);
                    zipListener.onZipResponse(unZipResult);

                } else {
                    UnZipResult unZipResult = new UnZipResult(1004, "解压失败", null);
                    zipListener.onZipResponse(unZipResult);
                }
            }
        }).start();
    }

    /**
     * Expects JSON of the form
     * {"data":{"upgradeFlag":…,"versionInfo":{"version","loadType","url","fileSize","forceUpgrade"}}}.
     * forceUpgrade true gives updateMode 1, and false or absent gives 2. Without versionInfo, only
     * updateFlag is set. A body that is not a JSON object throws JSONException.
     */
    public MicResource parseResponse(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);

        MicResource micResource = new MicResource();

        String code = jsonObject.optString("code");
        String errors = jsonObject.optString("errors");

        JSONObject data = jsonObject.optJSONObject("data");
        if (data != null) {
            micResource.setUpdateFlag(data.optBoolean("upgradeFlag"));
            JSONObject versionInfo = data.optJSONObject("versionInfo");
            if (versionInfo != null) {
                String resVersion = versionInfo.optString("version");
                // The version becomes a directory name and part of zip file names, so values such
                // as "../x" or "a/1.0.2" make the whole reply rejected.
                if (!isPlainName(resVersion)) {
                    return null;
                }
                micResource.setVersion(resVersion);
                micResource.setLoadType(versionInfo.optInt("loadType"));
                micResource.setDownloadUrl(versionInfo.optString("url"));
                micResource.setSize(versionInfo.optLong("fileSize"));
                micResource.setUpdateMode(versionInfo.optBoolean("forceUpgrade") ? 1 : 2);
            }
        } else {
            return null;
        }

        return micResource;
    }


    /**
     * True only when the name has no parent component and is not "." or "..". For example, "1.0.2"
     * passes, while "a/1.0.2" fails because getName returns "1.0.2".
     */
    private static boolean isPlainName(String name) {
        return name != null && new File(name).getName().equals(name)
                && !".".equals(name) && !"..".equals(name);
    }


    /**
     * Adapts okserver DownloadListener events to ResultCallback: start to onStart, each progress
     * to onUpdating(LOADING, progress), error to onFail(1002), and finish to onSuccess. Remove
     * events are ignored.
     */
    public void downloadResource(String downloadUrl, String resourceDir, final ResultCallback resultCallback) {
        HttpOperation inst = HttpOperation.getInstance();
        inst.downLoadFile(downloadUrl, resourceDir, downloadUrl, new DownloadListener(resourceDir) {
            @Override
            public void onStart(Progress progress) {
                resultCallback.onStart();
            }

            @Override
            public void onProgress(Progress progress) {
                resultCallback.onUpdating(MicroApplication.LOADING, progress);
            }

            @Override
            public void onError(Progress progress) {
                // The failure message is the text of the exception stored on the Progress.
                resultCallback.onFail(1002, progress.exception.toString());
            }

            @Override
            public void onFinish(File file, Progress progress) {
                resultCallback.onSuccess();
            }

            @Override
            public void onRemove(Progress progress) {

            }
        });
    }


    /**
     * Checks the file with ZipVerify on a new thread and calls back on that thread: onSuccess if
     * the check passes, otherwise onFail(1003). onStart and onUpdating are never called.
     */
    public void verify(final String publicKey, final String filePath, final ResultCallback resultCallback) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                boolean verifyRes = ZipVerify.getInstance(application).verify(publicKey, filePath);
                if (verifyRes) {
                    resultCallback.onSuccess();
                } else {
                    resultCallback.onFail(1003, "解密失败");
                }

            }
        }).start();
    }

}
