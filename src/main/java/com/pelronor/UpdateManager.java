/*
 * Checks a remote JSON file for a new loader version, offers it in a dialog, and downloads,
 * verifies and installs the APK; it also fetches the list of splash images. The update path runs
 * checkUpdate, then showUpdateDialog when the remote version string differs from the installed
 * versionName. From there it goes either to installApk for a matching cached file, or to
 * showProgressDialog plus downloadApk, whose callback checks the MD5 before installApk.
 * latestVersion, progressDialog and downloadUrl carry state between these steps, so checkUpdate
 * must have set latestVersion before the progress dialog is built. fetchSplash stands apart from
 * the update path.
 */
package com.pelronor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelronor.hybird.md.engine.entity.MDTestAppVersion;
import com.pelronor.hybird.md.engine.entity.SplashEntity;
import com.pelronor.hybird.md.engine.util.AppInfoUtil;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.SplashDownloadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;

public class UpdateManager {
    public Context context;
    /**
     * Name of the APK inside the directory from MDFileUtil.getApkBaseFile. The same name is used
     * to find an already downloaded package.
     */
    public String apkFileName = "loader.apk"; // 默认值为loader.apk

    public String getUpdateUrl() {
        return updateUrl;
    }
    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    /**
     * Reads the user and app ids from the app's metadata keys through AppInfoUtil and joins them
     * under baseUrl. For example, ids u1 and a1 give baseUrl +
     * "u1/a1/LoaderVersion/Android/update.json".
     */
    public String buildLoaderVersionUrl() {
        String userId = AppInfoUtil.getInstance().getMdKey(context, "MDUserUUID");
        String appId = AppInfoUtil.getInstance().getMdKey(context, "MDAppUUID");

        return baseUrl + userId + "/" + appId + "/" + loaderVersionPath;
    }

    public String buildAppVersionUrl(String userId, String appId) {

        return baseUrl + userId + "/" + appId + "/" + versionJsonPath;
    }
    /**
     * Field initialisers declared further down still run before any constructor body, so updateUrl
     * holds its default here and the longer constructors overwrite it.
     */
    public UpdateManager(Context context) {
        this.context = context;
    }
    public UpdateManager(Context context, String updateUrl) {
        this.context = context;
        this.updateUrl = updateUrl;
    }

    public UpdateManager(Context context, String updateUrl, String apkFileName) {
        this.context = context;
        this.updateUrl = updateUrl;
        this.apkFileName = apkFileName;
    }
    //从Json配置中获取文件版本信息
    public final String versionJsonPath = "AppVersion/Android/update.json";
    public String updateUrl = UpdateHost.of("https://service.example/update/LOADER_UPDATE/Android/update.json");


    public String loaderVersionPath = "LoaderVersion/Android/update.json";
    public ProgressDialog progressDialog;
    public MDTestAppVersion latestVersion;
    public String downloadUrl;


    public final File getApkFile(Context context) {
        File apkDir = MDFileUtil.getApkBaseFile(context);
        return new File(apkDir, apkFileName);
    }
    public void checkUpdate() {
        HttpClientHelper.getInstance().get(updateUrl, new HttpCallback() {
            @Override
            public void onSuccess(Map<String, Object> headers, String body) {
                if (!MDTextUtil.isEmpty(body)) {
                    // Parsed into latestVersion before the version check, because the later dialog
                    // and download steps read it from this field.
                    latestVersion = MDJsonUtil.fromJson(body, MDTestAppVersion.class);
                    // Any difference in the version string counts as an update, including an older
                    // remote version, since only equality is tested.
                    if (isVersionChanged(context.getApplicationContext(), latestVersion)) {
                        showUpdateDialog(context, latestVersion);
                    }
                }
            }

            // Network failures are ignored, and no dialog is shown.
            @Override
            public void onFailure(int errorCode, String errorMessage) {
            }

            @Override
            public void onProgress(long current, long total) {
            }
        });
    }

    public final boolean checkSignature(Context context) {
        boolean isTrue = true;
        String originalSignMD5 = "782428040ea0439acaf1fe39ae7cbdfe"; //获取到的原始签名md5
        String newSignMD5 = AppInfoUtil.getInstance().getSignMD5(context);
        // Compares the app's signature MD5 with the fixed value above. The result is true only on
        // exact string equality.
        if (!newSignMD5.equals(originalSignMD5)) {
            isTrue = false;
        }
        return isTrue;
    }


    public final void showUpdateDialog(final Context context, final MDTestAppVersion version) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("发现版本");
        builder.setMessage(version.msg);
        // A forced update gets no cancel button and, below, cannot be dismissed with back.
        // Touching outside the dialog is blocked in both cases.
        if (!version.forceUpdate) {
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (!TextUtils.isEmpty(version.downUrl)) {
                    // Uses the manager's own context rather than the dialog's. A cached APK whose
                    // MD5 matches is installed directly without downloading.
                    if (!needsDownload(UpdateManager.this.context, version)) {
                        installApk(UpdateManager.this.context, getApkFile(UpdateManager.this.context));
                    } else {
                        showProgressDialog(UpdateManager.this.context);
                        downloadApk(UpdateManager.this.context, version.downUrl);
                    }
                } else {
                    LogUtil.log("", LogUtil.LOGCAT, "版本更新,下载地址为空", LogUtil.LEVEL_VERBOSE);
                }
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        if (version.forceUpdate) {
            dialog.setCancelable(false);
        }
        dialog.show();
    }

    public final void showProgressDialog(Context context) {
        progressDialog = new ProgressDialog(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);

        // Reads latestVersion, so this must run after checkUpdate has parsed a version. The cancel
        // button sits in the positive slot and cancels the request by the URL stored in
        // downloadApk.
        if (!latestVersion.forceUpdate) {
            progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if(!TextUtils.isEmpty(downloadUrl)) {
                        HttpClientHelper.getInstance().cancelRequest(downloadUrl);
                    }
                }
            });
        }

        progressDialog.show();
    }

    // 本地已有安装包且MD5一致时无需重新下载，否则删除旧包
    public final boolean needsDownload(Context context, MDTestAppVersion version) {
        File apkFile = getApkFile(context);
        if (apkFile.exists()) {
            String localFileMD5 = calculateMd5(apkFile);
            if(!TextUtils.isEmpty(localFileMD5) && !TextUtils.isEmpty(version.md5)) {
                // A suffix test on the local hex digest, so a full 32-character expected value
                // must match exactly.
                if(localFileMD5.endsWith(version.md5)) {
                    return false;
                }
            }

            // A missing expected MD5 or a failed local hash also reaches this point, so in those
            // cases the file is deleted and downloaded again.
            apkFile.delete();
            return true;
        }
        return true;
    }

    public final void downloadApk(final Context context, String url) {
        final File apkFile = getApkFile(context);
        // Stored so the progress dialog's cancel button can cancel this request.
        downloadUrl = url;
        HttpClientHelper.getInstance().downloadToFile(url, apkFile, new HttpCallback() {
            @Override
            public void onSuccess(Map<String, Object> headers, String body) {
                progressDialog.dismiss();
                // The progress dialog is closed before verification. A file that fails the MD5
                // check is deleted and an error toast is shown instead of installing.
                if (latestVersion != null && isMd5Mismatch(apkFile, latestVersion.md5)) {
                    apkFile.delete();
                    Toast.makeText(UpdateManager.this.context.getApplicationContext(), "下载出错", Toast.LENGTH_LONG).show();
                    return;
                }
                installApk(context, apkFile);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                progressDialog.dismiss();
                Toast.makeText(UpdateManager.this.context.getApplicationContext(), "下载出错", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onProgress(long current, long total) {
                if(progressDialog!=null) {
                    // Percentage for the dialog's bar, computed in long arithmetic before the
                    // cast. For example, 512000 of 2048000 bytes gives 25.
                    progressDialog.setProgress((int) (current * 100 / total));
               }
            }
        });
    }

    /**
     * An empty expected MD5 skips verification and reports no mismatch. A null or empty actual
     * digest, as when hashing failed, counts as a mismatch.
     */
    private boolean isMd5Mismatch(File file, String expectedMd5) {
        if (TextUtils.isEmpty(expectedMd5)) {
            return false;
        }
        String actualMd5 = calculateMd5(file);
        return TextUtils.isEmpty(actualMd5) || !actualMd5.endsWith(expectedMd5);
    }

    public final void installApk(Context context, File apkFile) {
        Intent installIntent = new Intent();
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.setAction(Intent.ACTION_VIEW);
        Uri apkUri;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) { // Android 7.0 及以上版本
            installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String authority = context.getPackageName() + ".fileProvider";
            apkUri = FileProvider.getUriForFile(context, authority, apkFile);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else { // Android 7.0 以下版本
            installIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        context.startActivity(installIntent);
    }



    /**
     * Returns null only when the package manager does not know this app's own package; the callers
     * map that to "" or 0.
     */
    public final PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;

        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), 0);

            return pi;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pi;
    }

    public final String getVersionName(Context context) {
        PackageInfo pi = getPackageInfo(context);
        return pi != null ? pi.versionName : "";
    }

    public final int getVersionCode(Context context) {
        PackageInfo pi = getPackageInfo(context);
        return pi != null ? pi.versionCode : 0;
    }


    public final boolean isVersionChanged(Context context, MDTestAppVersion version) {
        return !version.version.equals(getVersionName(context));
    }


    public final String calculateMd5(File file) {
        MappedByteBuffer byteBuffer;

        String md5 = null;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            // Maps the whole file read-only rather than streaming it. Any failure, such as a
            // missing file, is caught and leaves md5 null.
            byteBuffer = inputStream.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest md5Digest = MessageDigest.getInstance("MD5");
            md5Digest.update(byteBuffer);
            // Signum 1 keeps the digest positive, and %032x pads the leading zeros back. So a
            // digest starting with 0x00 still yields 32 hex characters.
            BigInteger digestValue = new BigInteger(1, md5Digest.digest());
            md5 = String.format("%032x", digestValue);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return md5;
    }

    public final String baseUrl = UpdateHost.of("https://service.example/mdlife/file/mdCloud/User_Upload/");
    public String hostUrl = UpdateHost.of("https://service.example");
    public String splashPath = "/splash/getClientSplashList";


    /**
     * A non-empty url replaces hostUrl as the request base, but relative image paths below are
     * still prefixed with hostUrl.
     */
    public void fetchSplash(String url,Map<String, String> params,Context context) {
        String splashUrl = hostUrl + splashPath;
        if(!MDTextUtil.isEmpty(url)) {
            splashUrl=url+splashPath;
        }
        HttpClientHelper.getInstance().getWithParams(splashUrl, params, null, null, new HttpCallback() {
            @Override
            public void onSuccess(Map<String, Object> header, String body) {
                 ArrayList<SplashEntity> splashEntities=new ArrayList<SplashEntity>();
                JSONObject jsonObject = MDJsonUtil.parseStrToJSONObj(body);
                // A body that does not parse as a JSON object is dropped without logging.
                if(jsonObject==null)return;
                    boolean success = jsonObject.getBoolean("success");
                    String msg = jsonObject.getString("msg");
                    if (success) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        if (jsonArray != null && jsonArray.size() > 0) {
                            for(int i=0;i<=jsonArray.size()-1;i++){
                                SplashEntity splashEntity=MDJsonUtil.fromJson(jsonArray.getJSONObject(i).toString(),SplashEntity.class);
                                // Image URLs without an http or https scheme are treated as paths
                                // on hostUrl, e.g. "/img/a.png" becomes hostUrl + "/img/a.png".
                                if(splashEntity.getImage_url()!=null && !splashEntity.getImage_url().startsWith("http://") && ! splashEntity.getImage_url().startsWith("https://")) {
                                    splashEntity.setImage_url(hostUrl+splashEntity.getImage_url());
                                }
                                splashEntities.add(splashEntity);
                            }
                            // The list is saved before the images are fetched, and saved again
                            // when the download callback reports, whatever its result.
                            SplashDownloadUtil.saveSplash(context,splashEntities);
                            if (splashEntities.size()>0) {
                                try {
                                    SplashDownloadUtil.downloadSplashImg(UpdateManager.this.context, splashEntities, new SplashDownloadUtil.DownloadResultCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            MDModlueUtil.log("启动图下载状态----" + success);
                                            SplashDownloadUtil.saveSplash(context,splashEntities);
                                        }
                                    });
                                } catch (NoSuchAlgorithmException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // A successful response with a missing or empty data array clears the
                            // saved splash entries.
                            SplashDownloadUtil.clearSplash(context);
                        }
                    } else {
                        MDModlueUtil.log("获取动态启动图失败：-----"+msg);
                    }
            }

            @Override
            public void onFailure(int code, String message) {
                // Request failures only log the code and message; the saved splash data is left as
                // it was.
                MDModlueUtil.log("获取动态启动图失败：----"+"errorCode：--"+"【"+code+"】-----"+"errorMessage："+"【"+message+"】");
            }

            @Override
            public void onProgress(long current, long total) {

            }
        });

    }
}
