/*
 * Drives a whole-APK update from a server version record. showUpdateDialog stores the record and
 * offers confirm, plus cancel for non-forced updates. Confirm fills in a download URL if the
 * record has none, then either reuses a cached APK whose MD5 matches or shows the progress dialog
 * and downloads into the fixed file from getApkFile. After the download it checks the MD5 and
 * starts the system installer. The version, progressDialog and apkUrl fields are shared between
 * the dialogs and the download callback, so version must be set, as showUpdateDialog does, before
 * showProgressDialog or download run.
 */
package com.pelronor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.pelronor.hybird.md.engine.entity.MDAppVersion;
import com.pelronor.hybird.md.engine.util.MDFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Map;

/**
 * app升级(apk升级)，只针对整个apk的升级，不包含资源包的升级
 */
public class AppUpdater {
    /**
     * Server version record, set by showUpdateDialog and read by showProgressDialog (isForce) and
     * by the download callback's MD5 check.
     */
    public MDAppVersion version;
    /**
     * Created by showProgressDialog. onSuccess and onFailure dismiss it without a null check, so
     * it must exist before a download finishes.
     */
    public ProgressDialog progressDialog;
    public Context context;
    /**
     * URL of the download in flight, kept so the progress dialog's cancel button can cancel that
     * same request.
     */
    public String apkUrl;
    public Map<String,String> headers;
    /**
     * Passed unchanged, with headers, to the global log listener by request.
     */
    public String sourceVersion="";
    /** Told onComplete() when the user cancels the update dialog. */
    public ActivityHost host;

    /**
     * Both URL builders prefix their result with this release base, which is passed through
     * UpdateHost.of.
     */
    public final String releaseBaseUrl = UpdateHost.of("https://app-update.example:9081/update/");
    public final String debugBaseUrl = "http://192.168.28.199:3000/update/";
    public final String releaseBaseUrlAlt = "https://app-update.example:9081/update/";
    public final String debugBaseUrlAlt = "http://192.168.31.32:3000/update/";
    public final String androidVersionPath = "android?version=";
    public final String statusPath = "status?type=0&version=";
    /**
     * Path segment placed between base and query. It stays empty until a builder receives a suffix
     * containing an underscore.
     */
    public String pathSuffix = "";
    /**
     * File name under MDFileUtil.getApkBaseFile(ctx). The three-argument constructor can replace
     * it.
     */
    public String apkFileName = "realse.apk";

    public AppUpdater(Context context){
        this.context = context;
    }

    /**
     * Keeps only the text after the first underscore as the segment, e.g. "app_shop" with version
     * "2.1" gives base + "shop/android?version=2.1". A suffix without an underscore reuses the
     * stored pathSuffix unchanged.
     */
    public String buildDownloadUrl(String pathSuffix,String version) {
        if (pathSuffix.contains("_")){
            this.pathSuffix = pathSuffix.substring(pathSuffix.indexOf("_") + 1);
        }
        return releaseBaseUrl+this.pathSuffix+"/"+androidVersionPath+version;
    }

    /**
     * Same segment rule as buildDownloadUrl, but with the status query appended. Both builders
     * write the shared pathSuffix, so calling one changes what the other uses.
     */
    public String buildStatusUrl(String pathSuffix,String version){
        if (pathSuffix.contains("_")){
            this.pathSuffix = pathSuffix.substring(pathSuffix.indexOf("_") + 1);
        }
        return releaseBaseUrl+this.pathSuffix+"/"+statusPath+version;
    }

    public AppUpdater(Context context,String sourceVersion){
        this.context = context;
        this.sourceVersion = sourceVersion;
    }

    public AppUpdater(Context context,String sourceVersion,String apkFileName){
        this.context = context;
        this.sourceVersion = sourceVersion;
        this.apkFileName = apkFileName;
    }

    /**
     * 获取当前版本名称
     */
    public final String getVersionName(Context ctx) {
        // Stays empty when package info can't be read, so isNewerVersion then reports a newer
        // version for any non-empty server version.
        String versionName = "";
        PackageInfo pinfo = getPackageInfo(ctx);
        if (pinfo != null) {
            versionName = pinfo.versionName;
        }
        return versionName;
    }

    /**
     * 显示进度条Dialog
     */
    public final void showProgressDialog(Context ctx) {
        // Horizontal style with the default maximum of 100 matches the percentages the download
        // callback sets.
        progressDialog = new ProgressDialog(ctx, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Neither outside touches nor back close it. The only way out is the cancel button, which
        // is added only for non-forced updates.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        if (!version.data.isForce) {
            progressDialog.setButton(AlertDialog.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Cancels the request by the stored apkUrl after the dialog is gone.
                    HttpClientHelper.getInstance().cancelRequest(apkUrl);
                }
            });
        }
        progressDialog.show();
    }

    public String getSourceVersion(){
        return sourceVersion;
    }

    /**
     * 判断当前版本与服务器返回版本号是否一致
     *
     * @return 存在新版本返回true，否则返回false
     */
    public final boolean isNewerVersion(Context ctx, MDAppVersion version) {
        // Uses equality only: any server string that differs from the installed versionName counts
        // as newer. For example, server "1.0.0" against installed "1.0.1" returns true.
        boolean ret = true;
        String serverVersion = version.data.version;

            if (serverVersion.equals(getVersionName(ctx))) {
                ret = false;
            }

        return ret;
    }

    public void setSourceVersion(String sourceVersion){
        this.sourceVersion = sourceVersion;
    }

    public final PackageInfo getPackageInfo(Context ctx) {
        // Stays null, after printing the stack trace, if the package manager can't find this app's
        // own package.
        PackageInfo pinfo = null;
        try {
            pinfo = ctx.getPackageManager().getPackageInfo(ctx
                    .getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pinfo;
    }

    public final void showUpdateDialog(final Context ctx, final MDAppVersion version) {
        // Stored so that showProgressDialog and the download callback can read isForce and md5
        // later.
        this.version = version;
        AlertDialog.Builder build = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        build.setTitle("发现新版本");
        build.setMessage(version.data.message);
        // Forced updates get no cancel button, and further down the dialog is also made
        // uncancellable by back.
        if (!version.data.isForce) {
            build.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Only the user-cancel path notifies the host, and it is skipped when host is
                    // null.
                    if (host != null) {
                        host.onComplete();
                    }
                }
            });
        }
        build.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // With no customUrl, one is built from pathSuffix and the server version and
                // written back into the record, so later reads see it. Both branches then either
                // install a verified cached APK or download.
                if (TextUtils.isEmpty(version.data.customUrl)) {
                    version.data.customUrl = buildDownloadUrl(pathSuffix,version.data.version);
                    // needsDownload deletes a stale or unverifiable cached file before returning
                    // true.
                    if (!needsDownload(context, version)) {
                        installApk(context, getApkFile(context));
                    } else {
                        showProgressDialog(context);
                        download(context, version.data.customUrl);
                    }

                } else {
                    if (!needsDownload(context, version)) {
                        installApk(context, getApkFile(context));
                    } else {
                        showProgressDialog(context);
                        download(context, version.data.customUrl);
                    }
                }

            }
        });
        AlertDialog dialog = build.create();
        dialog.setCanceledOnTouchOutside(false);
        if (version.data.isForce)
            dialog.setCancelable(false);

        dialog.show();
    }

    public void setHeaders(Map<String,String> headers){
        this.headers = headers;
    }

    /**
     * Does nothing unless AppGlobals.logListener is set. The argument is forwarded and is not
     * stored in the host field.
     */
    public void request(final ActivityHost host) {
        if (AppGlobals.logListener!=null){
            AppGlobals.logListener.forward(host,true,sourceVersion,headers);
        }
    }

    /**
     * Returns false only when the cached APK exists, both MD5 strings are non-empty, and they
     * match. A mismatch or a missing hash deletes the file first, so the download starts fresh.
     */
    public final boolean needsDownload(Context ctx, MDAppVersion version) {
        File file = getApkFile(ctx);
        if (file.exists()) {
            String fileMd5 = computeMd5(file);
            if (!TextUtils.isEmpty(fileMd5) && !TextUtils.isEmpty(version.data.md5)) {
                if (!md5Matches(fileMd5, version.data.md5)) {//不相等则重新下载
                    file.delete();
                    return true;
                }
            } else {
                file.delete();
                return true;
            }
        } else
            return true;
        return false;
    }

    public final File getApkFile(Context ctx) {
        return new File(MDFileUtil.getApkBaseFile(ctx), apkFileName);
    }

    public final void download(final Context ctx, final String url) {
        apkUrl = url;
        final File file = getApkFile(ctx);
        // Downloads straight into the cached APK path used by needsDownload and installApk.
        HttpClientHelper.getInstance().downloadToFile(url, file, new HttpCallback() {
            @Override
            public void onSuccess(Map<String, Object> headers, String result) {
                progressDialog.dismiss();
                // Installs without a check when no expected MD5 is known. On a mismatch it deletes
                // the file, so needsDownload won't reuse it.
                if (version != null && version.data != null && !TextUtils.isEmpty(version.data.md5)
                        && !md5Matches(computeMd5(file), version.data.md5)) {
                    file.delete();
                    Toast.makeText(context.getApplicationContext(), "下载出错", Toast.LENGTH_LONG).show();
                    return;
                }
                installApk(ctx, file);
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                progressDialog.dismiss();
                Toast.makeText(context.getApplicationContext(), "下载出错", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onProgress(long currentSize, long totalSize) {
                if (progressDialog != null) {
                    // Integer percentage computed by multiplying before dividing: 3,500,000 of
                    // 7,000,000 bytes gives 50. Dividing first would give 0 until the download
                    // completes.
                    progressDialog.setProgress((int) (currentSize * 100 / totalSize));
                }
            }
        });
    }

    public final void installApk(Context ctx, File file) {
        Intent intent = new Intent();
        //执行动作
        intent.setAction(Intent.ACTION_VIEW);
        // Lets the installer read the content URI set below.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Required because ctx may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //执行的数据类型
        if (file.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(
                        ctx
                        ,  ctx.getPackageName() +".fileProvider",file);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");//android 7.0
            }else{
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");// 设置最终的数据
            }
        }
        ctx.startActivity(intent);
    }

    /**
     * computeMd5 drops leading zeros, so both sides are stripped of them and compared
     * case-insensitively; expected "0A1F" matches computed "a1f". A null on either side counts as
     * a mismatch.
     */
    private static boolean md5Matches(String actual, String expected) {
        if (actual == null || expected == null) {
            return false;
        }
        String a = actual.replaceFirst("^0+", "");
        String e = expected.trim().replaceFirst("^0+", "");
        return a.equalsIgnoreCase(e);
    }

    //获取MD5
    public final String computeMd5(File file) {

        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // Maps the whole file read-only and digests it in a single update call.
            MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(byteBuffer);
            // Signum 1 keeps the digest positive. toString(16) then gives lowercase hex without
            // leading zeros, which md5Matches allows for.
            BigInteger bi = new BigInteger(1, md5.digest());
            return bi.toString(16);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a missing file or a mapping error, returns null. needsDownload
            // treats that as unverifiable, and md5Matches as a mismatch.
            return null;
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
